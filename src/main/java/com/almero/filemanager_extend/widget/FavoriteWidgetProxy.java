/*
 * Broadcast receiver that handles taps from the favorites widget. A grid-item tap carries the
 * favorite's _id and _path. If the folder still exists, the file manager's main activity opens at
 * that path. If it does not, the row is deleted from the favorites provider, a popup names the
 * missing folder, all widgets are told to refresh, and the app's settings store reloads its
 * favorite list. A tap with no path or a negative id just opens the main activity, and a title tap
 * opens the menu activity with a flag asking for the favorite list. Each launch names its
 * component explicitly and ignores ActivityNotFoundException.
 */
package com.almero.filemanager_extend.widget;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.almero.filemanager_extend.FavoritesProvider;
import com.almero.filemanager_extend.Global;
import com.almero.filemanager_extend.SettingDB;

import java.io.File;

public class FavoriteWidgetProxy extends BroadcastReceiver {

    private static final String ACTION_FAVORITE_UPDATE = "com.almero.filemanager_extend.FileManager.FAVORITE_UPDATE";

    public static final String FILEMANAGER_PACKAGE = "com.almero.filemanager_extend";
    public static final String FILEMANAGER_LAUNCHER_CLASS = "com.almero.filemanager_extend.MainView";
    public static final String FILEMANAGER_LAUNCHER_CLASS_MENU = "com.almero.filemanager_extend.MainMenu";


    /**
     * Extra keys sent to the launched file-manager activities.
     */
    private static final String EXTRA_GOTO_FAVORITE_LIST = "com.almero.filemanager_extend.FileManager.GOTO_FAVORITE_LIST";
    private static final String EXTRA_GOTO_TARGET_PATH = "com.almero.filemanager_extend.FileManager.GOTO_TARGET_PATH";


    @Override
    public void onReceive(Context context, Intent intent) {
        if(FavoriteWidgetService.ACTION_LAUNCH_FILEMANAGER.equals(intent.getAction())) {
            // The default -1 marks a missing id, which fails the id >= 0 check below.
            final int id = intent.getIntExtra("_id", -1);
            final String path = intent.getStringExtra("_path");

            // Requires both a non-empty path and a non-negative id; otherwise the app opens with
            // no target.
            if (path != null && path.length() > 0 && id >= 0) {

                File f = new File(path);

                if (!f.exists()) {

                    // the favorite folder is gone: drop it and tell the user
                    final ContentResolver resolver = context.getContentResolver();
                    // Deletes the row with that _id; for example, id 7 gives the selection _id =
                    // 7.
                    resolver.delete(FavoritesProvider.CONTENT_URI, "_id = "+id, null);

                    // Passes only the last segment, so /sdcard/Music gives Music. For a path with
                    // no slash, lastIndexOf returns -1 and the whole path is passed.
                    displayNotFoundDialogActivity(context, path.substring(path.lastIndexOf("/")+1));

                    // Caught by FavoriteWidgetProvider, which rebuilds every widget instance so
                    // the deleted folder drops out of the grid.
                    context.sendBroadcast(new Intent(FavoriteWidgetProvider.FAVORITE_APPWIDGET_UPDATE));

                    // Requires the application object to be a Global, or the cast throws
                    // ClassCastException.
                    Global g = (Global)context.getApplicationContext();
                    if(g != null){
                        SettingDB mDB = g.getSettingDB();
                        if(mDB != null){
                            mDB.updateFavoriteListFromDB();
                        }

                    }

                } else {

                    gotoFileManagerApplication(context, path);

                }

            } else {

                gotoFileManagerApplication(context);
            }

        } else if(FavoriteWidgetService.ACTION_GOTO_FAVORITE_LIST.equals(intent.getAction())) {

            gotoFileManagerFavoriteList(context);
        }
    }

    private void gotoFileManagerFavoriteList(Context context) {
        Intent intent = new Intent();
        intent.setClassName(FILEMANAGER_PACKAGE, FILEMANAGER_LAUNCHER_CLASS_MENU);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK is required because a receiver's context is not an activity. CLEAR_TOP brings
        // an existing instance forward instead of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.putExtra(EXTRA_GOTO_FAVORITE_LIST, true);

        // A missing activity is swallowed, so the tap simply does nothing.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Opens the main activity with no extras.
     */
    private void gotoFileManagerApplication(Context context) {
        Intent intent = new Intent();
        intent.setClassName(FILEMANAGER_PACKAGE, FILEMANAGER_LAUNCHER_CLASS);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    private void gotoFileManagerApplication(Context context, String path) {
        Intent intent = new Intent();
        intent.setClassName(FILEMANAGER_PACKAGE, FILEMANAGER_LAUNCHER_CLASS);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Target folder handed to the main activity.
        intent.putExtra(EXTRA_GOTO_TARGET_PATH, path);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    private void displayNotFoundDialogActivity(Context context, String targetFolderName){
        Intent intent = new Intent(context, FavoriteWidgetDeleteConfirmPopUp.class);
        intent.putExtra(FavoriteWidgetDeleteConfirmPopUp.TARGET_FOLDER_NAME, targetFolderName);
        // NO_HISTORY drops the popup once the user leaves it, and EXCLUDE_FROM_RECENTS keeps it
        // off the recents list. NEW_TASK is required from a receiver context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }
}
