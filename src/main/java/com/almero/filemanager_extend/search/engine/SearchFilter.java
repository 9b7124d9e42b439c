/*
 * Keeps the search options (category filter, custom extension list, storage scope, recursion,
 * collection mode and a skip-once flag) and walks the file system to collect FileItem entries for
 * a query. filtering picks the root directories from those options. filterWithCustomOption lists
 * each root and descends into subdirectories, and fileTypeCheck decides whether a matching entry
 * joins the caller's list. Each category's extension list is read once in the constructor as one
 * comma-joined string, which fileTypeCheck splits again for each entry. Progress is pushed through
 * the task's PublishProgress after each directory and each extension match, so the list grows
 * while the walk runs.
 */
package com.almero.filemanager_extend.search.engine;

import android.os.Build;
import stubs.Environment;

import com.almero.filemanager_extend.Global;
import com.almero.filemanager_extend.MainView;
import com.almero.filemanager_extend.R;
import com.almero.filemanager_extend.search.view.ExtManager;
import com.almero.filemanager_extend.search.view.SearchCustomActivity;

import java.io.File;
import java.util.List;

public class SearchFilter {
    public static final int SEARCH_FILTER_ALL= 0;
    public static final int SEARCH_FILTER_IMAGE = 1;
    public static final int SEARCH_FILTER_MUSIC = 2;
    public static final int SEARCH_FILTER_MOVIE = 3;
    public static final int SEARCH_FILTER_DOC = 4;
    public static final int SEARCH_FILTER_CUSTOM = 5;
    /**
     * Comma-joined extension lists built by commaSeparatedString. An empty string here makes
     * fileTypeCheck skip the type test and add every name match when the query is non-empty.
     */
    private final String IMAGES_EXT;
    private final String MOVIES_EXT;
    private final String MUSIC_EXT;
    private final String DOCS_EXT;

    private String fileType = "";
    private boolean isRecursive = true;
    // 0: 전체, 1: 내장 메모리, 2: 외장 메모리, 3: OTG, 4: 현재 폴더
    private int spinnerValue;
    private int filterValue;
    /**
     * -1 means no collection mode. Any other value sends non-custom searches in filtering to the
     * storage home directories instead of the current directory.
     */
    private int mCollectionMode = -1;

    // 다음 검색을 한 번 무시한다.
    private boolean mIgnoreFirstSearch = false;

    private final Global global;

    /**
     * Loads the four category lists from extLoader once, so later changes to what extLoader
     * returns are not seen by this instance.
     */
    SearchFilter(ExtManager extLoader, Global global) {
        this.global = global;
        filterValue = SEARCH_FILTER_ALL;
        IMAGES_EXT = commaSeparatedString(extLoader.loadExtImages());
        MOVIES_EXT = commaSeparatedString(extLoader.loadExtMovies());
        MUSIC_EXT = commaSeparatedString(extLoader.loadExtMusic());
        DOCS_EXT = commaSeparatedString(extLoader.loadExtDocs());
    }

    /**
     * mCollectionMode and mIgnoreFirstSearch are left as they are, so they survive closing search
     * mode.
     */
    void reset() {
        filterValue = SEARCH_FILTER_ALL;
        fileType = "";
        spinnerValue = -1;
        isRecursive = true;
    }

    /**
     * In APK collection mode the custom defaults become extension "apk", all-directories scope and
     * recursive. Otherwise they take reset's values.
     */
    void resetCustomOption() {
        if (mCollectionMode == MainView.COLLECTION_APK) {
            fileType = "apk";
            spinnerValue = SearchCustomActivity.SEARCH_IN_ALL_DIR;
            isRecursive = true;
        } else {
            fileType = "";
            spinnerValue = -1;
            isRecursive = true;
        }
    }

    void setFilterValue(int filterValue) {
        this.filterValue = filterValue;
    }

    void setCustomFilterOption(String fileType, int spinner, boolean isRecursive) {
        this.fileType = fileType;
        this.spinnerValue = spinner;
        this.isRecursive = isRecursive;
    }

    String getFileType() {
        return fileType;
    }

    int getSpinnerValue() {
        return spinnerValue;
    }

    boolean isRecursive() {
        return isRecursive;
    }

    void setCollectionMode(int collection) {
        mCollectionMode = collection;
    }

    int getCollectionMode() {
        return mCollectionMode;
    }

    void setIgnoreFirstSearch(boolean ignore) {
        mIgnoreFirstSearch = ignore;
    }

    boolean getIgnoreFirstSearch() {
        return mIgnoreFirstSearch;
    }

    /**
     * Appends to targetList, which the caller owns, and clears nothing. A non-custom filter with
     * an empty query returns without searching, and a set skip flag consumes this call.
     */
    void filtering(SearchModeHandler.SearchAsyncTask.PublishProgress publishProgress, List<FileItem> targetList, String query) {
        // A custom filter runs even with an empty query, so its extension list alone can produce
        // results. Category filters need some query text.
        if (filterValue==SEARCH_FILTER_CUSTOM || !query.equals("")) {
            if (mIgnoreFirstSearch) {
                mIgnoreFirstSearch = false;
            } else if (mCollectionMode != -1 && filterValue != SearchFilter.SEARCH_FILTER_CUSTOM) {
                String type = "";
                if (filterValue == SearchFilter.SEARCH_FILTER_ALL) {
                    type = "";
                } else if (filterValue == SearchFilter.SEARCH_FILTER_IMAGE) {
                    type = IMAGES_EXT;
                } else if (filterValue == SearchFilter.SEARCH_FILTER_DOC) {
                    type = DOCS_EXT;
                } else if (filterValue == SearchFilter.SEARCH_FILTER_MOVIE) {
                    type = MOVIES_EXT;
                } else if (filterValue == SearchFilter.SEARCH_FILTER_MUSIC) {
                    type = MUSIC_EXT;
                } else if (filterValue == SearchFilter.SEARCH_FILTER_CUSTOM) {
                    type = fileType;
                }
                // Each home is searched only when its storage reports MEDIA_MOUNTED. Internal
                // storage goes first, so its results come first in targetList.
                String inMemoryState = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(inMemoryState)) {
                    filterWithCustomOption(publishProgress, targetList, global.getFileManager().getInternalHomeDir(),
                            query, type, isRecursive);
                }
                // On the device model named here only internal storage is searched. Otherwise
                // secondary external storage follows and then, if the OTG feature flag is on, OTG
                // storage.
                if (!Build.MODEL.equals("almero_sdk_addon")) {
                    String exMemoryState = Environment.get2ndExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equals(exMemoryState)) {
                        filterWithCustomOption(publishProgress, targetList, global.getFileManager().getExternalHomeDir(),
                                query, type, isRecursive);
                    }
                    if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
                        String otgMemoryState = Environment.getOTGStorageState();
                        if (Environment.MEDIA_MOUNTED.equals(otgMemoryState)) {
                            filterWithCustomOption(publishProgress, targetList, global.getFileManager().getOTGHomeDir(),
                                    query, type, isRecursive);
                        }
                    }
                }
            } else if (filterValue == SearchFilter.SEARCH_FILTER_ALL) {
                // Outside collection mode, category filters search the current directory and all
                // subdirectories, ignoring the stored scope and isRecursive.
                filterWithCustomOption(publishProgress, targetList, global.getFileManager().getCurrentDir(), query, "", true);
            } else if (filterValue == SearchFilter.SEARCH_FILTER_IMAGE) {
                filterWithCustomOption(publishProgress, targetList, global.getFileManager().getCurrentDir(), query, IMAGES_EXT, true);
            } else if (filterValue == SearchFilter.SEARCH_FILTER_DOC) {
                filterWithCustomOption(publishProgress, targetList, global.getFileManager().getCurrentDir(), query, DOCS_EXT, true);
            } else if (filterValue == SearchFilter.SEARCH_FILTER_MOVIE) {
                filterWithCustomOption(publishProgress, targetList, global.getFileManager().getCurrentDir(), query, MOVIES_EXT, true);
            } else if (filterValue == SearchFilter.SEARCH_FILTER_MUSIC) {
                filterWithCustomOption(publishProgress, targetList, global.getFileManager().getCurrentDir(), query, MUSIC_EXT, true);
            } else if (filterValue == SearchFilter.SEARCH_FILTER_CUSTOM) {
                // Custom searches use the stored scope and recursion. A spinnerValue matching no
                // case searches nothing.
                switch (spinnerValue) {
                    // Internal storage is searched without condition. External and OTG homes are
                    // added only when the file manager reports them present, with no mounted-state
                    // check.
                    case SearchCustomActivity.SEARCH_IN_ALL_DIR:
                        filterWithCustomOption(publishProgress, targetList, global.getFileManager().getInternalHomeDir(), query, fileType, isRecursive);
                        if (global.getFileManager().isExistExternalHome()) {
                            filterWithCustomOption(publishProgress, targetList, global.getFileManager().getExternalHomeDir(), query, fileType, isRecursive);
                        }
                        if (global.getFileManager().isExistOTGHome()) {
                            filterWithCustomOption(publishProgress, targetList, global.getFileManager().getOTGHomeDir(), query, fileType, isRecursive);
                        }
                        break;
                    case SearchCustomActivity.SEARCH_IN_INTERNAL:
                        filterWithCustomOption(publishProgress, targetList, global.getFileManager().getInternalHomeDir(), query, fileType, isRecursive);
                        break;
                    case SearchCustomActivity.SEARCH_IN_MICRO_SD:
                        filterWithCustomOption(publishProgress, targetList, global.getFileManager().getExternalHomeDir(), query, fileType, isRecursive);
                        break;
                    case SearchCustomActivity.SEARCH_IN_OTG_STORAGE:
                        if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
                            filterWithCustomOption(publishProgress, targetList, global.getFileManager().getOTGHomeDir(), query, fileType, isRecursive);
                        }
                        break;
                    case SearchCustomActivity.SEARCH_IN_CUR_ONLY:
                        filterWithCustomOption(publishProgress, targetList, global.getFileManager().getCurrentDir(), query, fileType, isRecursive);
                        break;
                }

            }
        }
    }

    /**
     * Depth-first walk. Entries whose names contain the query, ignoring case (any name for an
     * empty query), go to fileTypeCheck. Subdirectories are entered when isRecursive holds,
     * whether or not their own names match.
     */
    private void filterWithCustomOption(SearchModeHandler.SearchAsyncTask.PublishProgress publishProgress, List<FileItem> searchedFileList, String dir, String query, String fileType, boolean isRecursive) {
        File root_dir = new File(dir);
        // A hidden root is skipped unless the hidden-files setting is on. The same rule applies to
        // each child below.
        if (!root_dir.isHidden()||global.getSettingDB().getProperty_Hidden()) {
            File[] list = root_dir.listFiles();
            // listFiles returns null when dir is not a directory or can't be listed, so such a
            // root yields no entries but still publishes progress.
            if (list != null && root_dir.canRead()) {
                for (File check : list) {
                    if (check.isHidden()&&!global.getSettingDB().getProperty_Hidden()) {
                        continue;
                    }
                    String name = check.getName();
                    if (check.isFile() && (query.equals("") || name.toLowerCase().contains(query.toLowerCase()))) {
                        // 파일인 경우
                        fileTypeCheck(publishProgress, searchedFileList, query, check, fileType);
                    } else if (check.isDirectory()) {
                        // A matching directory is offered as a result before its contents are
                        // walked, so it comes before its descendants in the list.
                        if (query.equals("") || name.toLowerCase().contains(query.toLowerCase())) {
                            fileTypeCheck(publishProgress, searchedFileList, query, check, fileType);
                        }
                        // Children of "/" are never descended into, so a walk rooted at "/" looks
                        // one level deep.
                        if (isRecursive && check.canRead() && !dir.equals("/")) {
                            filterWithCustomOption(publishProgress, searchedFileList, check.getAbsolutePath(), query, fileType, isRecursive);
                        }
                    }
                }
            }
        }
        // Runs once per visited directory after its subtree, so the deepest directories publish
        // first. Each call copies the whole list so far.
        publishProgress.doPublishProgress();
    }

    /**
     * With a non-empty fileType, check is added when its FileItem extension equals one of the
     * comma-separated entries, ignoring case, and each addition publishes progress. With no
     * fileType, entries are added only for a non-empty query, so a custom search with neither
     * query nor extensions returns nothing.
     */
    private void fileTypeCheck(SearchModeHandler.SearchAsyncTask.PublishProgress publishProgress, List<FileItem> searchedFileList, String query, File check, String fileType) {
        if (fileType != null && fileType.length() > 0) {

            String[] fileTypes = fileType.split(",");

            for (String fType : fileTypes) {
                FileItem fileItem = new FileItem(check);
                if (fileItem.getExt().toLowerCase().equals(fType.toLowerCase())) {
                    searchedFileList.add(fileItem);
                    publishProgress.doPublishProgress();
                }
            }

        } else {
            if (!query.equals("")) {
                FileItem fileItem = new FileItem(check);
                if(check.isDirectory() && global.getSettingDB().getProperty_Favoritelist().contains(check.getAbsolutePath())) {
                    fileItem.setFavoritesDir(true);
                }
                searchedFileList.add(fileItem);
            }
        }
    }

    /**
     * Puts no separator after the last item: {"mp3","ogg","wav"} gives "mp3,ogg,wav", one item
     * comes back unchanged, and an empty array gives "".
     */
    private String commaSeparatedString(String[] exts) {
        StringBuilder strBuilder = new StringBuilder();
        for (int i=0; i<exts.length; i++) {
            strBuilder.append(exts[i]);
            if (i < exts.length - 1) {
                strBuilder.append(",");
            }
        }
        return strBuilder.toString();
    }

    public boolean isCustomFilter() {
        return filterValue == SEARCH_FILTER_CUSTOM;
    }

    /**
     * Label for the custom search scope. Returns "" for non-custom filters, unknown spinner
     * values, and spinner 3 when the OTG storage feature is false.
     */
    public String getCustomPathString() {

        String originPath;
        if (filterValue == SearchFilter.SEARCH_FILTER_CUSTOM) {
            switch (spinnerValue) {
                case SearchCustomActivity.SEARCH_IN_ALL_DIR:
                    originPath = global.getString(R.string.all_directories);
                    break;
                case SearchCustomActivity.SEARCH_IN_INTERNAL:
                    originPath = global.getFileManager().getInternalHomeDir();
                    break;
                case SearchCustomActivity.SEARCH_IN_MICRO_SD:
                    originPath = global.getFileManager().getExternalHomeDir();
                    break;
                case SearchCustomActivity.SEARCH_IN_OTG_STORAGE:
                    if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
                        originPath = global.getFileManager().getOTGHomeDir();
                    } else {
                        originPath = "";
                    }
                    break;
                case SearchCustomActivity.SEARCH_IN_CUR_ONLY:
                    originPath = global.getFileManager().getCurrentDir();
                    break;
                default:
                    originPath = "";
            }
        } else {
            originPath = "";
        }
        return originPath;
    }
}
