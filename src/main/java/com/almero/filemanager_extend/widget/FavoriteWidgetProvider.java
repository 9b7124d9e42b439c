/*
 * App widget provider that draws a grid of favorite folders taken from the favorites content
 * provider. A FAVORITE_APPWIDGET_UPDATE broadcast makes performUpdate post work to one background
 * HandlerThread, which all instances share through static fields. That work lists every widget id
 * of this provider and runs onUpdate. onUpdate builds one RemoteViews per id with getWidgetView.
 * getWidgetView wires the title to open the favorite list, binds the grid to FavoriteWidgetService
 * with the widget id encoded in the intent data, and shows either the grid or an empty message
 * depending on the favorites query. Taps on the title and on grid items go as broadcasts to
 * FavoriteWidgetProxy.
 */
package com.almero.filemanager_extend.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.RemoteViews;

import com.almero.filemanager_extend.FavoritesProvider;
import com.almero.filemanager_extend.R;

public class FavoriteWidgetProvider extends AppWidgetProvider {
    public static final String TAG = "FavoriteWidgetProvider";

    public static final String FAVORITE_APPWIDGET_UPDATE = "com.almero.filemanager_extend.FileManager.FAVORITE_APPWIDGET_UPDATE";

    /**
     * Shared by all provider instances and created once, by whichever constructor runs first.
     */
    private static Handler sWorkerQueue;
    private static HandlerThread sWorkerThread;

    /**
     * Context from the latest performUpdate call, read later by the Runnable on the worker thread.
     */
    private Context mContext;

    /**
     * The first instance starts the HandlerThread; later instances share it and its queue.
     */
    public FavoriteWidgetProvider() {
        if (sWorkerThread == null) {
            sWorkerThread = new HandlerThread("FavoriteWidgetProvider-worker");
            sWorkerThread.start();
            sWorkerQueue = new Handler(sWorkerThread.getLooper());
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // The custom action is handled here and still passed to super, which ignores actions it
        // does not recognise.
        if(FAVORITE_APPWIDGET_UPDATE.equals(action)){
            performUpdate(context);
        }

        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int k=0; k<appWidgetIds.length; k++) {
            // Ids equal to -1 are skipped; every other id gets freshly built views.
            if (appWidgetIds[k] != -1) {
                appWidgetManager.updateAppWidget(appWidgetIds[k], getWidgetView(context, appWidgetManager, appWidgetIds[k]));
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private RemoteViews getWidgetView(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.favorite_widget);

        Intent intentF = new Intent(context, FavoriteWidgetProxy.class);
        intentF.setAction(FavoriteWidgetService.ACTION_GOTO_FAVORITE_LIST);

        // Request code 0 with FLAG_UPDATE_CURRENT means all widgets share this PendingIntent. The
        // title intent has an action and the item template below has none, so they resolve to two
        // distinct PendingIntents.
        PendingIntent launchIntentF = PendingIntent.getBroadcast(context, 0, intentF, PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.widget_title_layout, launchIntentF);

        final ContentResolver resolver = context.getContentResolver();
        // This query is used only for its row count, to choose between the grid and the empty
        // message. The grid's own rows are loaded separately by the service's factory.
        Cursor c = resolver.query(FavoritesProvider.CONTENT_URI, FavoritesProvider.FAVORITE_PROJECTION_DETAIL, null, null, null);

        if (c != null) {

            Intent intent = new Intent(context, FavoriteWidgetService.class);
            // The widget id travels in the URI's scheme-specific part, for example content:42 for
            // id 42, which FavoriteFactory parses back. Because the data differs, each widget's
            // adapter intent is also distinct.
            intent.setData(Uri.fromParts("content", String.valueOf(appWidgetId), null));
            views.setRemoteAdapter(R.id.favorites_grid, intent);
            // Makes the grid's factory reload through onDataSetChanged so the cells match the
            // current rows.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.favorites_grid);

            if (c.getCount() > 0) {

                Intent launchIntent = new Intent(context, FavoriteWidgetProxy.class);
                // Template for item taps. Each cell's fill-in intent supplies the launch action
                // and the _id and _path extras.
                PendingIntent launchPendingIntent = PendingIntent.getBroadcast(context, 0, launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                views.setPendingIntentTemplate(R.id.favorites_grid, launchPendingIntent);

                views.setViewVisibility(R.id.no_favorite_folders, View.GONE);
                views.setViewVisibility(R.id.favorites_grid, View.VISIBLE);

            } else {

                views.setViewVisibility(R.id.no_favorite_folders, View.VISIBLE);
                views.setViewVisibility(R.id.favorites_grid, View.GONE);
            }

            c.close();

        } else {

            // A null cursor is treated the same as having no favorites.
            views.setViewVisibility(R.id.no_favorite_folders, View.VISIBLE);
            views.setViewVisibility(R.id.favorites_grid, View.GONE);
        }

        return views;
    }

    private void performUpdate(final Context ctx) {
        // Stored in a field that the posted Runnable reads. A later call on the same instance
        // overwrites it.
        mContext = ctx;
        sWorkerQueue.removeMessages(0);

        // refresh all widget instances on the worker thread
        sWorkerQueue.post(new Runnable() {

            @Override
            public void run() {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);

                // Covers every widget instance of this provider, not only the ids named in the
                // broadcast.
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(getComponentName(mContext));

                onUpdate(mContext, appWidgetManager, appWidgetIds);
            }
        });
    }

    /**
     * Names this provider so its widget ids can be listed.
     */
    static ComponentName getComponentName(Context context) {
        return new ComponentName(context, FavoriteWidgetProvider.class);
    }
}
