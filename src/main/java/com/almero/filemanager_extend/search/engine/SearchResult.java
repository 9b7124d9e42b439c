package com.almero.filemanager_extend.search.engine;

import java.util.List;

/**
 * Search status plus the result list. The list is stored by reference; a STATUS_SEARCHING result
 * gets a copy taken when the worker thread published.
 */
public class SearchResult {
    public static final int STATUS_SEARCHING = 1;
    public static final int STATUS_COMPLETE_SEARCH = 2;

    private final List<FileItem> searchedFileList;
    private final int searchStatus;
    private final boolean isCanceled;

    public SearchResult(int searchStatus, List<FileItem> searchedFileList, boolean isCanceled) {
        this.searchedFileList = searchedFileList;
        this.searchStatus = searchStatus;
        this.isCanceled = isCanceled;
    }

    public boolean isProgressing() {
        return searchStatus == STATUS_SEARCHING;
    }

    public boolean isCompleteSearch() {
        return searchStatus == STATUS_COMPLETE_SEARCH;
    }

    public List<FileItem> getSearchedFileList() {
        return searchedFileList;
    }

    public boolean isCanceled() {
        return isCanceled;
    }
}
