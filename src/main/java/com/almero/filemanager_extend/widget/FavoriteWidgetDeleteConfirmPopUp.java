/*
 * Activity with no title bar that shows a single alert saying a favorite folder could not be
 * found, naming the folder given by the TARGET_FOLDER_NAME extra. The name is read from the launch
 * intent first and is then replaced by the saved instance state when the activity is recreated,
 * and it is saved again in each onSaveInstanceState. onCreate builds and shows the dialog. Tapping
 * OK, touching outside the dialog or any other dismissal finishes the activity.
 */
package com.almero.filemanager_extend.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Window;

import com.almero.filemanager_extend.R;
import com.almero.filemanager_extend.RecycleUtils;

public class FavoriteWidgetDeleteConfirmPopUp extends Activity {
    public static final String TARGET_FOLDER_NAME = "TARGET_FOLDER_NAME";
    private String mTargetFolderName;

    private Dialog mPopupDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        initIntent();

        // On recreation the saved value replaces the one read from the intent, since both use the
        // same key.
        if (savedInstanceState != null) {
            mTargetFolderName = savedInstanceState.getString(TARGET_FOLDER_NAME);
        }

        initPopupList();
    }

    @Override
    protected void onDestroy() {
        if (mPopupDialog != null) {
            mPopupDialog = null;
        }

        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(TARGET_FOLDER_NAME, mTargetFolderName);

        super.onSaveInstanceState(outState);
    }

    private void initIntent() {
        mTargetFolderName = getIntent().getStringExtra(TARGET_FOLDER_NAME);
    }

    private void initPopupList() {
        // The themed wrapper gives the dialog the light device-default style whatever the
        // activity's theme is. The message string is a format with one argument for the folder
        // name, and a null name comes out as the text null.
        mPopupDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light))
                .setTitle(R.string.path_not_found)
                .setMessage(String.format(getString(R.string.cannot_find_folder_favorites), mTargetFolderName))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    // The button has no action of its own; AlertDialog dismisses itself on click,
                    // and that fires the dismiss listener below.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();

        // Touching outside cancels the dialog, and a cancel also dismisses it, so this path
        // finishes the activity as well.
        mPopupDialog.setCanceledOnTouchOutside(true);

        // closing the dialog also closes this activity
        mPopupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                FavoriteWidgetDeleteConfirmPopUp.this.finish();
            }
        });
        mPopupDialog.show();
    }
}
