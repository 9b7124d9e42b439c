/*
 * A ContentProvider that keeps favourite folders as (_id, _path) rows in the "favorites" table of
 * favorites.db. The SQLiteOpenHelper creates the table on the first database access, not when the
 * provider starts. query, insert, delete and update hand their selection and values straight to
 * SQLiteDatabase and never look at the Uri, so every Uri under AUTHORITY reaches the same single
 * table.
 */
package com.almero.filemanager_extend;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The favourite folders, one row (_id, _path) a folder, kept in the app's own SQLite database.
 */
public class FavoritesProvider extends ContentProvider {
    public static final String AUTHORITY = "com.almero.filemanager_extend.favorites";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites");
    /**
     * Column order for queries: index 0 is the row id and index 1 is the folder path.
     */
    public static final String[] FAVORITE_PROJECTION_DETAIL = { "_id", "_path" };

    /**
     * Folders under the external storage root that a settings reset makes the favourites, where
     * they exist.
     */
    public static final String[] DEFAULT_PATH = { "/DCIM", "/Pictures", "/Movies", "/Music", "/Download", "/Documents" };

    /**
     * The single table behind every Uri this provider answers.
     */
    private static final String TABLE = "favorites";
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // The schema version is 1. SQLiteOpenHelper runs the inner onCreate lazily, on the first
        // getReadableDatabase or getWritableDatabase call.
        mHelper = new SQLiteOpenHelper(getContext(), "favorites.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // With AUTOINCREMENT, ids only grow and are not reused after a delete. _path has
                // no UNIQUE constraint, so the same folder can be stored twice.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _path TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // There is no grouping. A null projection returns both columns, and a null sortOrder
        // leaves the order to SQLite.
        return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the row could not be written.
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        // After a failed insert the returned Uri ends in -1.
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every favourite. The return value is the number of rows
        // removed.
        return mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns how many rows matched the selection and were changed.
        return mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
