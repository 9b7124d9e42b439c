/*
 * RemoteViewsService that supplies the cells of the favorites widget's grid. Each adapter intent
 * must carry data whose scheme-specific part is the widget id. A factory is created for each
 * request and holds an open cursor over the favorites provider; the cursor is reopened in onCreate
 * and onDataSetChanged and closed in onDestroy. getViewAt turns each row into a folder icon
 * labelled with the last path segment, using a separate layout for position 0, and attaches a
 * fill-in intent carrying the launch action plus the row's _id and _path. The provider's click
 * template then routes that intent to FavoriteWidgetProxy.
 */
package com.almero.filemanager_extend.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.almero.filemanager_extend.FavoritesProvider;
import com.almero.filemanager_extend.R;

public class FavoriteWidgetService extends RemoteViewsService {

    public static final String ACTION_LAUNCH_FILEMANAGER = "com.almero.filemanager_extend.widget.ACTION_LAUNCHER";

    public static final String ACTION_GOTO_FAVORITE_LIST = "com.almero.filemanager_extend.widget.ACTION_GOTO_FAVORITE_LIST";

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Without data there is no widget id to parse, so no factory is created.
        if(intent == null || intent.getData() == null) {
            return null;
        }

        return new FavoriteFactory(getApplicationContext(), intent);
    }


    class FavoriteFactory implements RemoteViewsFactory {

        private int mWidgetId;

        private Cursor mFavorites;

        private Context mContext;

        public FavoriteFactory(Context context, Intent intent) {
            mContext = context.getApplicationContext();
            // Parses the id from a value such as content:42; non-numeric text throws
            // NumberFormatException.
            mWidgetId = Integer.valueOf(intent.getData().getSchemeSpecificPart());
        }

        @Override
        public int getCount() {
            // Returns zero when the query gave null or the cursor has been reset.
            return mFavorites == null ? 0 : mFavorites.getCount();
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids; with hasStableIds false, the host does not rely on them
            // across reloads.
            return position;
        }

        @Override
        public RemoteViews getLoadingView() {
            return new RemoteViews(mContext.getPackageName(), R.layout.favorite_widget_griditem);
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews itemView = null;

            // An out-of-range position, for example after the cursor shrank, yields a null view.
            if (position < mFavorites.getCount() && mFavorites.moveToPosition(position)) {
                final int id = mFavorites.getInt(mFavorites.getColumnIndex("_id"));
                final String path = mFavorites.getString(mFavorites.getColumnIndex("_path"));

                // A row with no path gives a null view for that cell.
                if (path == null || path.length() <= 0) {
                    return null;
                }

                // The first cell has its own layout; together with the regular one, this is why
                // getViewTypeCount returns 2.
                if (position == 0) {
                    itemView = new RemoteViews(mContext.getPackageName(), R.layout.favorite_widget_griditem_for_first_position);
                } else {
                    itemView = new RemoteViews(mContext.getPackageName(), R.layout.favorite_widget_griditem);
                }

                // label is the last path segment
                String shortcutName = null;
                int n = path.lastIndexOf("/");
                // Only a slash after index 0 sets a label, so /sdcard/Music gives Music. A path
                // like /Music, with its slash at index 0, or one with no slash at all leaves the
                // label null.
                if (n > 0) {
                    shortcutName = path.substring(n+1);
                } else {
                    shortcutName = null;
                }

                itemView.setImageViewResource(R.id.thumb, R.drawable.icon_folder_widget);
                itemView.setTextViewText(R.id.label, shortcutName);

                // Merged into the provider's pending-intent template, so the broadcast that
                // reaches FavoriteWidgetProxy carries this action and both extras.
                final Intent fillin = new Intent(FavoriteWidgetService.ACTION_LAUNCH_FILEMANAGER).putExtra("_id", id).putExtra("_path", path);
                itemView.setOnClickFillInIntent(R.id.grid_item, fillin);
            }

            return itemView;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public void onCreate() {
            loadFavorites();
        }

        @Override
        public void onDestroy() {
            resetFavorites();
        }

        @Override
        public void onDataSetChanged() {
            loadFavorites();
        }

        private void loadFavorites() {
            // Closes any previous cursor before querying again, so only one stays open.
            resetFavorites();

            final ContentResolver resolver = mContext.getContentResolver();

            mFavorites = resolver.query(
                    FavoritesProvider.CONTENT_URI, FavoritesProvider.FAVORITE_PROJECTION_DETAIL,
                    null, null, null);
        }

        /**
         * Nulling the field makes getCount report zero afterwards.
         */
        private void resetFavorites() {
            if (mFavorites != null) {
                mFavorites.close();
                mFavorites = null;
            }
        }

    }

}
