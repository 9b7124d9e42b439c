/*
 * Connects the search UI to SearchFilter. Query and filter callbacks update the shared filter, and
 * each accepted query change cancels the running SearchAsyncTask and starts a fresh one. The task
 * runs SearchFilter.filtering on a worker thread, sends copied partial lists to IRefresh through
 * onProgressUpdate, and hands over the finished list in onPostExecute. Search mode decides whether
 * queries start tasks: pausing keeps the filter options, while closing resets them.
 */
package com.almero.filemanager_extend.search.engine;

import android.os.AsyncTask;

import com.almero.filemanager_extend.Global;
import com.almero.filemanager_extend.search.view.ExtManager;
import com.almero.filemanager_extend.search.view.SearchInMain;

import java.util.ArrayList;
import java.util.List;

public class SearchModeHandler {
    private boolean isSearchMode;
    /**
     * cancelSearch replaces this with a fresh instance because an AsyncTask can be executed only
     * once, and search always cancels before executing.
     */
    private AsyncTask<String, Void, SearchResult> searchAsyncTask = new SearchAsyncTask();
    private final SearchFilter searchFilter;
    private final IRefresh refresh;
    private String rememberQuery = "";

    public SearchModeHandler(IRefresh refresh, Global global, ExtManager extLoader) {
        this.refresh = refresh;
        searchFilter = new SearchFilter(extLoader, global);
    }

    public void openSearchMode() {
        isSearchMode = true;
    }

    public void pauseSearchMode() {
        isSearchMode = false;
    }

    public void closeSearchMode() {
        isSearchMode = false;
        searchFilter.reset();
    }

    /**
     * A set skip flag swallows exactly one text change. filtering checks the same flag, so a flag
     * set after this point skips that run instead.
     */
    public boolean onQueryTextChange(String query) {
        if (searchFilter.getIgnoreFirstSearch()) {
            searchFilter.setIgnoreFirstSearch(false);
        } else {
            search(query);
        }
        return true;
    }

    /**
     * Submitting adds nothing, because a search already follows every text change.
     */
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    public void changeFilter(int filterValue) {
        searchFilter.setFilterValue(filterValue);
        searchFilter.resetCustomOption();
    }

    /**
     * Stores the custom options and name text without starting a search. The next query change
     * uses them.
     */
    public void changeFilter(int filterValue, String nameContainEdit,
                             String filterType, int spinner, boolean isRecursive) {
        searchFilter.setFilterValue(filterValue);
        searchFilter.setCustomFilterOption(filterType, spinner, isRecursive);
        rememberQuery = nameContainEdit;
    }

    public String getSearchFilterFileType() {
        return searchFilter.getFileType();
    }

    public int getSpinnerValue() {
        return searchFilter.getSpinnerValue();
    }

    public boolean isRecursive() {
        return searchFilter.isRecursive();
    }

    public boolean isCustomFilter() {
        return searchFilter.isCustomFilter();
    }

    public void setCollectionMode(int collection) {
        searchFilter.setCollectionMode(collection);
    }

    public int getCollectionMode() {
        return searchFilter.getCollectionMode();
    }

    public String getRememberQuery() {
        return rememberQuery;
    }

    public String getCustomPathString() {
        return searchFilter.getCustomPathString();
    }

    public void setIgnoreFirstSearch(boolean ignore) {
        searchFilter.setIgnoreFirstSearch(ignore);
    }

    public boolean getIgnoreFirstSearch() {
        return searchFilter.getIgnoreFirstSearch();
    }

    /**
     * cancel(true) may interrupt the worker thread. The replacement task lets search execute
     * again.
     */
    public void cancelSearch() {
        if (searchAsyncTask!=null) {
            searchAsyncTask.cancel(true);
        }
        searchAsyncTask = new SearchAsyncTask();
    }

    /**
     * Cancels even outside search mode, so a running search stops after a pause. refresh must be a
     * SearchInMain here or the cast throws.
     */
    private void search(String query) {
        cancelSearch();
        if (isSearchMode) {
            rememberQuery = query;
            ((SearchInMain)refresh).refreshPath();
            searchAsyncTask.execute(query);
        }
    }

    public class SearchAsyncTask extends AsyncTask<String, Void, SearchResult> {
        private final List<FileItem> searchedFileList = new ArrayList<FileItem>();
        private boolean isCanceled = false;
        // The worker thread copies the list at each publish, so the UI thread never reads the list
        // it keeps appending to.
        private volatile List<FileItem> publishedFileList = new ArrayList<FileItem>();
        private final PublishProgress publishProgress = new PublishProgress(this);

        protected SearchAsyncTask() {
        }

        protected SearchResult doInBackground(String... querys) {
            // The first publish sends an empty list, so the view clears before results arrive.
            publishProgress.doPublishProgress();
            searchedFileList.clear();

            // filtering appends straight to searchedFileList, and the final result shares that
            // list rather than a copy.
            searchFilter.filtering(publishProgress, searchedFileList, querys[0]);
            return new SearchResult(SearchResult.STATUS_COMPLETE_SEARCH, searchedFileList, isCanceled);
        }

        protected void onCancelled(){
            isCanceled = true;
        }

        protected void onPostExecute(SearchResult result) {
            // onCancelled sets this flag only after the background work ends. Progress updates
            // that were already queued check isCancelled(), which cancel sets at once.
            if (!isCanceled) {
                refresh.refresh(result);
                refresh.refreshAttr();
            }
        }

        protected void onProgressUpdate(Void... values) {
            if (!isCancelled()) {
                // Progress results carry the copy taken when the worker thread published.
                refresh.refresh(new SearchResult(SearchResult.STATUS_SEARCHING, publishedFileList, isCanceled));
            }
        }

        /**
         * Lets SearchFilter, which is not an AsyncTask subclass, trigger the protected
         * publishProgress through this handle alone.
         */
        class PublishProgress {
            private final SearchAsyncTask searchAsyncTask;

            PublishProgress(SearchAsyncTask searchAsyncTask) {
                this.searchAsyncTask = searchAsyncTask;
            }
            public void doPublishProgress() {
                searchAsyncTask.publishedFileList = new ArrayList<FileItem>(searchAsyncTask.searchedFileList);
                searchAsyncTask.publishProgress();
            }
        }
    }


}
