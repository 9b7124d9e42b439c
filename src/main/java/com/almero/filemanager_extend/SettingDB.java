/*
 * Keeps the file manager's display settings in a private SharedPreferences file, and keeps the
 * favorites list in the FavoritesProvider content table. Each setter writes one key and commits it
 * at once through the single editor made in the constructor. Each getter reads its key with its
 * own default, so a category that was never set still has a view and a sort order. Favorite paths
 * go through setProperty_Favoritelist into updateFavoriteDB, which inserts new paths, deletes
 * stored paths that are not in the list, and broadcasts a widget update. setInit writes the
 * defaults, including favorites seeded from the external storage folders that exist.
 */
package com.almero.filemanager_extend;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class SettingDB{
    /**
     * Name of the app-private preferences file. getSharedPreferences returns the same file for
     * this name, so a value written by one SettingDB instance is read by any other instance in the
     * app.
     */
    private static final String PREFERENCES_NAME = "filemanager_settings";
    /**
     * Keys for the general file browser screen; option1 holds the sort field and option2 holds the
     * sort direction.
     */
    final public static String KEY_VIEW_OPTION = "view_option";
    final public static String KEY_SORTING_OPTION1 = "sorting_option1";
    final public static String KEY_SORTING_OPTION2 = "sorting_option2";
    final public static String KEY_DETAIL = "detail";
    final public static String KEY_FILE_EXTENSION = "file_extension";
    final public static String KEY_HIDDEN = "hidden";
    final public static String KEY_MOVE_MICROSD = "move_microsd";

    /**
     * The favorites, image, movie, music, document and APK screens each have their own view key
     * and two sort keys, on the same option1/option2 pattern as the general keys.
     */
    final public static String KEY_FAV_VIEW_OPTION = "fav_view_option";
    final public static String KEY_FAV_SORTING_OPTION1 = "fav_sorting_option1";
    final public static String KEY_FAV_SORTING_OPTION2 = "fav_sorting_option2";
    
    final public static String KEY_IMG_VIEW_OPTION = "img_view_option";
    final public static String KEY_IMG_SORTING_OPTION1 = "img_sorting_option1";
    final public static String KEY_IMG_SORTING_OPTION2 = "img_sorting_option2";
    
    final public static String KEY_MOVIE_VIEW_OPTION = "movie_view_option";
    final public static String KEY_MOVIE_SORTING_OPTION1 = "movie_sorting_option1";
    final public static String KEY_MOVIE_SORTING_OPTION2 = "movie_sorting_option2";
    
    final public static String KEY_MUSIC_VIEW_OPTION = "music_view_option";
    final public static String KEY_MUSIC_SORTING_OPTION1 = "music_sorting_option1";
    final public static String KEY_MUSIC_SORTING_OPTION2 = "music_sorting_option2";
    
    final public static String KEY_DOC_VIEW_OPTION = "doc_view_option";
    final public static String KEY_DOC_SORTING_OPTION1 = "doc_sorting_option1";
    final public static String KEY_DOC_SORTING_OPTION2 = "doc_sorting_option2";
    
    final public static String KEY_APK_VIEW_OPTION = "apk_view_option";
    final public static String KEY_APK_SORTING_OPTION1 = "apk_sorting_option1";
    final public static String KEY_APK_SORTING_OPTION2 = "apk_sorting_option2";
    
    
    
    /**
     * Values stored under every *_VIEW_OPTION key.
     */
    final public static int VIEWOPTION_ICON = 0;
    final public static int VIEWOPTION_LIST = 1;
    
    /**
     * Values stored under the *_SORTING_OPTION1 keys, which choose the field to sort on.
     */
    final public static int SORTING1_NAME = 0;
    final public static int SORTING1_DATE = 1;
    final public static int SORTING1_SIZE = 2;
    final public static int SORTING1_TYPE = 3;
    
    /**
     * Values stored under the *_SORTING_OPTION2 keys. The is...AscendingSort methods compare only
     * with 0, so any other stored value reads as descending.
     */
    final public static int SORTING2_ASCENDING = 0;
    final public static int SORTING2_DESCENDING = 1;
    private SharedPreferences mSp;
    /**
     * One editor is shared by all setters. Each setter commits right after its put, so no change
     * is left pending for a later call.
     */
    private SharedPreferences.Editor editor;
    private Context mContext = null;
    
    public SettingDB(Context context) {
        mContext = context;
        // MODE_PRIVATE limits the file to this app. The editor is taken once here and reused for
        // the life of the object.
        mSp = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        editor = mSp.edit();
    }
    
    @Override
    protected void finalize() throws Throwable {
       super.finalize();
    }
    
    public void setProperty_ViewOption(int option) {
        editor.putInt(KEY_VIEW_OPTION, option);
        // commit() writes synchronously and blocks the calling thread until the value is saved.
        // The same put-then-commit pattern repeats in every setter below.
        editor.commit();
    }
    
    public int getProperty_ViewOption() {
        // When the key was never written, the default 0 gives icon view for the general browser.
        return mSp.getInt(KEY_VIEW_OPTION, 0);    //0: icon, 1: list
    }
    
    public void setProperty_SortingOption1(int option) {
        editor.putInt(KEY_SORTING_OPTION1, option);
        editor.commit();
    }
    
    public int getProperty_SortingOption1() {
        return mSp.getInt(KEY_SORTING_OPTION1, 0); // 0: name, 1: date, 2: size, 3: type
    }
    
    public void setProperty_SortingOption2(int option) {
        editor.putInt(KEY_SORTING_OPTION2, option);
        editor.commit();
    }
    
    public int getProperty_SortingOption2() {
        return mSp.getInt(KEY_SORTING_OPTION2, 0);  //0: ascending, 1: descending
    }

    public void setProperty_Detail(boolean check) {
        editor.putBoolean(KEY_DETAIL, check);
        editor.commit();
    }
    
    public boolean getProperty_Detail() {
        // Details default to true (shown) when the key has never been written.
        return mSp.getBoolean(KEY_DETAIL, true);
    }
    
    public void setProperty_FileExtension(boolean check) {
        editor.putBoolean(KEY_FILE_EXTENSION, check);
        editor.commit();
    }
    
    public boolean getProperty_FileExtensionValue() {
        return mSp.getBoolean(KEY_FILE_EXTENSION, false);      //true show or false hidden
    }
    
    public void setProperty_Hidden(boolean check) {
        editor.putBoolean(KEY_HIDDEN, check);
        editor.commit();
    }
    
    public boolean getProperty_Hidden() {
        return mSp.getBoolean(KEY_HIDDEN, false);      //true show or false hidden
    }
    
    public void setProperty_MoveMicrosd(boolean check) {
        editor.putBoolean(KEY_MOVE_MICROSD, check);
        editor.commit();
    }
    
    public boolean getProperty_MoveMicrosd() {
        // setInit does not touch this flag, so it keeps its last stored value after a reset.
        return mSp.getBoolean(KEY_MOVE_MICROSD, false);
    }    

    public void setProperty_Favoritelist(ArrayList<String> list) {
        // The favorites list is not kept in preferences. It is synchronized into the content
        // provider table instead.
        updateFavoriteDB(list);
    }
    
    public void setProperty_FavViewOption(int option) {
        editor.putInt(KEY_FAV_VIEW_OPTION, option);
        editor.commit();
    }
    
    public int getProperty_FavViewOption() {
        // Unlike the general browser, favorites default to list view (1).
        return mSp.getInt(KEY_FAV_VIEW_OPTION, 1);    //0: icon, 1: list
    }
    
    public void setProperty_FavSortingOption1(int option) {
        editor.putInt(KEY_FAV_SORTING_OPTION1, option);
        editor.commit();
    }
    
    public int getProperty_FavSortingOption1() {
        return mSp.getInt(KEY_FAV_SORTING_OPTION1, 0); // 0: name, 1: date, 2: size, 3: type
    }
    
    public void setProperty_FavSortingOption2(int option) {
        editor.putInt(KEY_FAV_SORTING_OPTION2, option);
        editor.commit();
    }
    
    public int getProperty_FavSortingOption2() {
        return mSp.getInt(KEY_FAV_SORTING_OPTION2, 0);  //0: ascending, 1: descending
    }

    
    public void setProperty_ImgViewOption(int option) {
        editor.putInt(KEY_IMG_VIEW_OPTION, option);
        editor.commit();
    }
    
    public int getProperty_ImgViewOption() {
        return mSp.getInt(KEY_IMG_VIEW_OPTION, 0);    //0: icon, 1: list
    }
    
    public void setProperty_ImgSortingOption1(int option) {
        editor.putInt(KEY_IMG_SORTING_OPTION1, option);
        editor.commit();
    }
    
    public int getProperty_ImgSortingOption1() {
        // Image, movie, music, document and APK screens default to sort field 1 (date) and
        // direction 1 (descending). The favorites and general screens default to 0 (name,
        // ascending).
        return mSp.getInt(KEY_IMG_SORTING_OPTION1, 1); // 0: name, 1: date, 2: size, 3: type
    }
    
    public void setProperty_ImgSortingOption2(int option) {
        editor.putInt(KEY_IMG_SORTING_OPTION2, option);
        editor.commit();
    }
    
    public int getProperty_ImgSortingOption2() {
        return mSp.getInt(KEY_IMG_SORTING_OPTION2, 1);  //0: ascending, 1: descending
    }
    
    
    
    public void setProperty_MovieViewOption(int option) {
        editor.putInt(KEY_MOVIE_VIEW_OPTION, option);
        editor.commit();
    }
    
    public int getProperty_MovieViewOption() {
        return mSp.getInt(KEY_MOVIE_VIEW_OPTION, 1);    //0: icon, 1: list
    }
    
    public void setProperty_MovieSortingOption1(int option) {
        editor.putInt(KEY_MOVIE_SORTING_OPTION1, option);
        editor.commit();
    }
    
    public int getProperty_MovieSortingOption1() {
        return mSp.getInt(KEY_MOVIE_SORTING_OPTION1, 1); // 0: name, 1: date, 2: size, 3: type
    }
    
    public void setProperty_MovieSortingOption2(int option) {
        editor.putInt(KEY_MOVIE_SORTING_OPTION2, option);
        editor.commit();
    }
    
    public int getProperty_MovieSortingOption2() {
        return mSp.getInt(KEY_MOVIE_SORTING_OPTION2, 1);  //0: ascending, 1: descending
    }
    
    
    
    public void setProperty_MusicViewOption(int option) {
        editor.putInt(KEY_MUSIC_VIEW_OPTION, option);
        editor.commit();
    }
    
    public int getProperty_MusicViewOption() {
        return mSp.getInt(KEY_MUSIC_VIEW_OPTION, 1);    //0: icon, 1: list
    }
    
    public void setProperty_MusicSortingOption1(int option) {
        editor.putInt(KEY_MUSIC_SORTING_OPTION1, option);
        editor.commit();
    }
    
    public int getProperty_MusicSortingOption1() {
        return mSp.getInt(KEY_MUSIC_SORTING_OPTION1, 1); // 0: name, 1: date, 2: size, 3: type
    }
    
    public void setProperty_MusicSortingOption2(int option) {
        editor.putInt(KEY_MUSIC_SORTING_OPTION2, option);
        editor.commit();
    }
    
    public int getProperty_MusicSortingOption2() {
        return mSp.getInt(KEY_MUSIC_SORTING_OPTION2, 1);  //0: ascending, 1: descending
    }
    
    
    
    public void setProperty_DocViewOption(int option) {
        editor.putInt(KEY_DOC_VIEW_OPTION, option);
        editor.commit();
    }
    
    public int getProperty_DocViewOption() {
        return mSp.getInt(KEY_DOC_VIEW_OPTION, 1);    //0: icon, 1: list
    }
    
    public void setProperty_DocSortingOption1(int option) {
        editor.putInt(KEY_DOC_SORTING_OPTION1, option);
        editor.commit();
    }
    
    public int getProperty_DocSortingOption1() {
        return mSp.getInt(KEY_DOC_SORTING_OPTION1, 1); // 0: name, 1: date, 2: size, 3: type
    }
    
    public void setProperty_DocSortingOption2(int option) {
        editor.putInt(KEY_DOC_SORTING_OPTION2, option);
        editor.commit();
    }
    
    public int getProperty_DocSortingOption2() {
        return mSp.getInt(KEY_DOC_SORTING_OPTION2, 1);  //0: ascending, 1: descending
    }


    

    public void setProperty_ApkViewOption(int option) {
        editor.putInt(KEY_APK_VIEW_OPTION, option);
        editor.commit();
    }
    
    public int getProperty_ApkViewOption() {
        return mSp.getInt(KEY_APK_VIEW_OPTION, 1);    //0: icon, 1: list
    }
    
    public void setProperty_ApkSortingOption1(int option) {
        editor.putInt(KEY_APK_SORTING_OPTION1, option);
        editor.commit();
    }
    
    public int getProperty_ApkSortingOption1() {
        return mSp.getInt(KEY_APK_SORTING_OPTION1, 1); // 0: name, 1: date, 2: size, 3: type
    }
    
    public void setProperty_ApkSortingOption2(int option) {
        editor.putInt(KEY_APK_SORTING_OPTION2, option);
        editor.commit();
    }
    
    public int getProperty_ApkSortingOption2() {
        return mSp.getInt(KEY_APK_SORTING_OPTION2, 1);  //0: ascending, 1: descending
    }
    

    
    public void updateFavoriteListFromDB() {
    }
    
    /**
     * Sorts by the general sort settings, not the favorites settings. When the sort field is
     * SORTING1_TYPE (3), index 0 (the SORTING1_NAME value) is passed instead. So a type-ordered
     * general setting sorts favorites by name, while date (1) or size (2) is passed through
     * unchanged.
     */
    private void sortFavoritesList(ArrayList<String> strList) {
        if (strList != null) {
            if (getProperty_SortingOption1() == SORTING1_TYPE) {
                FavoritesView.StringSort.sort(strList, isAscendingSort(), 0);
            } else {
                FavoritesView.StringSort.sort(strList, isAscendingSort(), getSortTypeIndex());
            }
        }
    }
    
    /**
     * Makes the provider table match the list in two passes. First, each list path that is not yet
     * stored is inserted. Then the table is read again and each row whose path is not in the list
     * is deleted. For example, stored {A,B} and list {B,C} insert C and then delete A. A null or
     * empty list skips both passes and deletes every row. Both branches end with the same widget
     * broadcast.
     */
    private void updateFavoriteDB(ArrayList<String> list) {
        if (list != null && list.size() > 0) {
            String[] PROJECTION_DETAIL = {
                    "_id", "_path"
            };
            ContentResolver resolver = mContext.getContentResolver();
            // A full cursor scan runs for every list path, so the cost grows with list length
            // times table size.
            Cursor cursor = resolver.query(FavoritesProvider.CONTENT_URI, PROJECTION_DETAIL, null, null, null);
            
            // The cursor check in the loop condition skips the whole insert pass when the query
            // returns no cursor.
            for (int i = 0; i < list.size() && cursor != null; i++) {
                String path = list.get(i);
                boolean isExist = false; 
                // Add the path to the favorites DB if it is not stored yet
                if (cursor.getCount() > 0) {
                    // Rewinds before each scan, because the previous path's scan left the cursor
                    // past the last row.
                    cursor.moveToFirst();
                    int cIndex = cursor.getColumnIndex("_path");
                    do {
                        String temp = cursor.getString(cIndex);
                        // The match is exact and case-sensitive, so paths that differ only in case
                        // or in a trailing slash count as different entries.
                        if (path.equals(temp)) {
                            isExist = true;
                        }
                    } while(cursor.moveToNext());
                }
                
                if (!isExist) {
                    ContentValues values = new ContentValues();
                    values.put("_path", path);
                    // Only path is supplied; _id is left for the provider to assign.
                    favoriteInsert(values);
                }
            }
            
            if (cursor != null) 
                cursor.close();

            // Queried again so the rows inserted above are included in the removal check. Those
            // rows match the list, so they are kept.
            cursor = resolver.query(FavoritesProvider.CONTENT_URI, PROJECTION_DETAIL, null, null, null);
            // Remove the stored paths that are not in the list
            if (cursor != null) {
                cursor.moveToFirst();
                
                while(true) {
                    boolean isExist = false;
                    String cursorPath = cursor.getString(cursor.getColumnIndex("_path"));
                    
                    // Linear search of the list for each stored row, the mirror of the insert
                    // pass.
                    for (int i = 0; i < list.size(); i++) {
                        String listPath = list.get(i);
                        if (listPath.equals(cursorPath)) {
                            isExist = true;
                        }
                    }
                    
                    if (!isExist) {
                        // The current position is passed so that favoriteDelete reads the _id of
                        // this same row.
                        favoriteDelete(cursor, cursor.getPosition());
                    }
                    
                    // The loop ends, and the cursor is closed, once moveToNext finds no further
                    // row.
                    boolean hasMore = cursor.moveToNext();
                    if (!hasMore) {
                        cursor.close();
                        break;
                    }
                }
            }
            
            if (cursor != null) 
                cursor.close();
            
            // Tells the favorites app widget to refresh after the table changed.
            Intent intent = new Intent ("com.almero.filemanager_extend.FileManager.FAVORITE_APPWIDGET_UPDATE");
            mContext.sendBroadcast(intent);
        } else {
            // A null or empty list clears the table outright, without querying it first.
            dbDeleteAll();
            Intent intent = new Intent ("com.almero.filemanager_extend.FileManager.FAVORITE_APPWIDGET_UPDATE");
            mContext.sendBroadcast(intent);
        }
    }
    
    private int favoriteInsert(ContentValues values) {
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = resolver.insert(FavoritesProvider.CONTENT_URI, values);
        // parseId reads the new row id from the last path segment of the returned Uri. The callers
        // here ignore the result.
        return (int)ContentUris.parseId(uri);
        
    }
    
    /**
     * The cursor is moved to the given position before _id is read, so the caller's current row is
     * the one deleted. Each delete sends its own widget update broadcast, in addition to the one
     * sent when updateFavoriteDB finishes.
     */
    private void favoriteDelete(Cursor cursor, int position) {
        cursor.moveToPosition(position);
        int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
        // Deletes by _id, so only this row is removed even if another row stores the same path.
        mContext.getContentResolver().delete(FavoritesProvider.CONTENT_URI, "_id=" + rowId, null);
        
        Intent intent = new Intent ("com.almero.filemanager_extend.FileManager.FAVORITE_APPWIDGET_UPDATE");
        mContext.sendBroadcast(intent);
    }
    
    private void dbDeleteAll() {
        mContext.getContentResolver().delete(FavoritesProvider.CONTENT_URI, null, null);
    }

    /**
     * Each DEFAULT_PATH entry is appended to the external storage root. Only paths that currently
     * exist are kept, for example root + entry is added only if that directory is present. Because
     * updateFavoriteDB replaces the stored list, the result overwrites the favorites, and if no
     * default path exists all favorites are cleared.
     */
    private void initFavorites() {
        ArrayList<String> paths = new ArrayList<String>();
        
        for (int index = 0 ; index < FavoritesProvider.DEFAULT_PATH.length; index++) {
            // Each entry is appended to the root with no separator added, so an entry has to carry
            // its own leading slash to name a subfolder.
            String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath() + FavoritesProvider.DEFAULT_PATH[index];
            File file = new File(defaultPath);
            if (file.exists()) {
                paths.add(defaultPath);
            }
        }
        updateFavoriteDB(paths);
        paths.clear();
    }
    
    /**
     * Returns a new list with every stored path, in the order the provider's query returns the
     * rows (no sort order is given).
     */
    public ArrayList<String> getProperty_Favoritelist() {
        ArrayList<String> paths = new ArrayList<String>();
        
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = cr.query(FavoritesProvider.CONTENT_URI, null,
                null, null, null);
       
        // moveToNext starts from before the first row and visits each row once. An empty table
        // gives an empty list.
        while (c.moveToNext()) {
            String path = c.getString(c.getColumnIndex("_path"));
            paths.add(path);
        }
        
        c.close();
        
        return paths;
    }
    
    /**
     * Does the same read as above, but appends to the caller's list without clearing it. Entries
     * already in the list stay, and a path in both places appears twice.
     */
    public void getProperty_Favoritelist(ArrayList<String> paths) {
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = cr.query(FavoritesProvider.CONTENT_URI, null,
                null, null, null);
       
        while (c.moveToNext()) {
            String path = c.getString(c.getColumnIndex("_path"));
            paths.add(path);
        }
        
        c.close();
    }
    
    /**
     * Only SORTING2_ASCENDING (0) gives true. For example, the stored default 0 gives true, and 1
     * or any other value gives false.
     */
    public boolean isAscendingSort() {
        int option = getProperty_SortingOption2();
        return option == SORTING2_ASCENDING? true : false;
    }
    
    /**
     * Returns the raw option1 value, which is one of the SORTING1_* constants when it was written
     * by this class's setters.
     */
    public int getSortTypeIndex() {
        return getProperty_SortingOption1();
    }
    
    /**
     * Applies the same 0-means-ascending rule to the favorites keys. Because their default is 0,
     * unset favorites read as ascending.
     */
    public boolean isFavAscendingSort() {
        int option = getProperty_FavSortingOption2();
        return (option == SORTING2_ASCENDING ? true : false);
    }
    
    public int getFavSortTypeIndex() {
        return getProperty_FavSortingOption1();
    }
    
    
    /**
     * The image, movie, music, document and APK sort directions default to 1, so when they are
     * unset these methods return false.
     */
    public boolean isImgAscendingSort() {
        int option = getProperty_ImgSortingOption2();
        return (option == SORTING2_ASCENDING ? true : false);
    }
    
    public int getImgSortTypeIndex() {
        return getProperty_ImgSortingOption1();
    }
    
    
    public boolean isMovieAscendingSort() {
        int option = getProperty_MovieSortingOption2();
        return (option == SORTING2_ASCENDING ? true : false);
    }
    
    public int getMovieSortTypeIndex() {
        return getProperty_MovieSortingOption1();
    }
    
    
    public boolean isMusicAscendingSort() {
        int option = getProperty_MusicSortingOption2();
        return (option == SORTING2_ASCENDING ? true : false);
    }
    
    public int getMusicSortTypeIndex() {
        return getProperty_MusicSortingOption1();
    }
    
    
    public boolean isDocAscendingSort() {
        int option = getProperty_DocSortingOption2();
        return (option == SORTING2_ASCENDING ? true : false);
    }
    
    public int getDocSortTypeIndex() {
        return getProperty_DocSortingOption1();
    }
    
    
    public boolean isApkAscendingSort() {
        int option = getProperty_ApkSortingOption2();
        return (option == SORTING2_ASCENDING ? true : false);
    }
    
    public int getApkSortTypeIndex() {
        return getProperty_ApkSortingOption1();
    }
    
    
    /**
     * Resets every screen's view and sort settings and the three display flags. The
     * move-to-microSD flag is left as stored. Each setter commits on its own, so if the reset is
     * interrupted partway, some groups are reset and others are not.
     */
    public void setInit() {    
        setProperty_ViewOption(VIEWOPTION_ICON);
        setProperty_SortingOption1(SORTING1_NAME);
        setProperty_SortingOption2(SORTING2_ASCENDING);
        setProperty_Detail(true);
        setProperty_FileExtension(false);
        setProperty_Hidden(false);

        // Replaces the whole favorites table with the default folders that exist, and broadcasts a
        // widget update, before the favorites view and sort keys are written.
        initFavorites();
        setProperty_FavViewOption(VIEWOPTION_LIST); 
        setProperty_FavSortingOption1(SORTING1_NAME);
        setProperty_FavSortingOption2(SORTING2_ASCENDING);
        
        setProperty_ImgViewOption(VIEWOPTION_ICON);
        setProperty_ImgSortingOption1(SORTING1_DATE);
        setProperty_ImgSortingOption2(SORTING2_DESCENDING);
        
        setProperty_MovieViewOption(VIEWOPTION_LIST);
        setProperty_MovieSortingOption1(SORTING1_DATE);
        setProperty_MovieSortingOption2(SORTING2_DESCENDING);
        
        setProperty_MusicViewOption(VIEWOPTION_LIST);
        setProperty_MusicSortingOption1(SORTING1_DATE);
        setProperty_MusicSortingOption2(SORTING2_DESCENDING);
        
        setProperty_DocViewOption(VIEWOPTION_LIST);
        setProperty_DocSortingOption1(SORTING1_DATE);
        setProperty_DocSortingOption2(SORTING2_DESCENDING);
        
        setProperty_ApkViewOption(VIEWOPTION_LIST);
        setProperty_ApkSortingOption1(SORTING1_DATE);
        setProperty_ApkSortingOption2(SORTING2_DESCENDING);
    }
}
