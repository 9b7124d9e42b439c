/*
 * Connects the main file list screen to a SearchModeHandler: it sets up the action bar search
 * view, the filter menu items and the progress and empty-result widgets, and it gets search
 * results back through the IRefresh callbacks. onCreate must run first to build the handler and
 * find the views, and onCreateOptionsMenu then stores the menu that most later methods use without
 * a null check. Choosing a filter item calls changeFilter on the handler and pushes the query into
 * the search view. The custom item instead opens SearchCustomActivity, and its answer comes back
 * through onActivityResult into processCustomResult. rememberOptionMenuId records the last chosen
 * filter item so that restoreSearchMode can apply it again.
 */
package com.almero.filemanager_extend.search.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.filemanager_extend.Global;
import com.almero.filemanager_extend.MainView;
import com.almero.filemanager_extend.R;
import com.almero.filemanager_extend.search.engine.IRefresh;
import com.almero.filemanager_extend.search.engine.SearchFilter;
import com.almero.filemanager_extend.search.engine.SearchModeHandler;
import com.almero.filemanager_extend.search.engine.SearchResult;
import com.almero.filemanager_extend.view.CustomToast;
import com.almero.filemanager_extend.view.ScrollTextView;

public class SearchInMain implements IRefresh {
    /**
     * Request code used to open SearchCustomActivity; onActivityResult acts only on this code.
     */
    private static final int ACTIVITY_ID_FOR_RETURN = 987000;

    /**
     * Key under which rememberOptionMenuId is read back from the nested "save" bundle in onCreate.
     */
    public static final String KEY_MENU_ID = "KEY_MENU_ID";

    private MainView mainView;
    private SearchModeHandler searchMode;
    /**
     * Id of the last filter item applied through changeSearchMenu; -1 means none yet, and
     * restoreSearchMode then falls back to the all-items filter.
     */
    private int rememberOptionMenuId = -1;
    /**
     * Given from outside through setMenuId; -1 means no collection mode, and the value
     * search_customize_menu makes the screen an APK collection search with the custom filter fixed
     * to type "apk".
     */
    private int mCollectionModeMenuId = -1;
    /**
     * Can only become true while mainView is in COLLECTION_SEARCH; while false, collapsing the
     * search view finishes the activity instead of going back to main mode.
     */
    private boolean mDontFinishCollectionSearch = false;

    /* Find View */
    private CustomSearchView searchViewInActionBar;
    private TextView noItemFoundText;
    private ImageView noItemFoundImage;
    private TextView searchingText;
    private ProgressBar searchProgressBar;
    /**
     * Menu from the latest onCreateOptionsMenu or onPrepareOptionsMenu; it is null before either
     * runs.
     */
    private Menu mMenu;
    private ScrollTextView mTvPath = null;

    /**
     * Built lazily when a search completes, and dropped on close and on the silent empty-result
     * path so the next completion makes a new one.
     */
    private Toast searchResultToast;

    public void onCreate(Bundle savedInstanceState, MainView mainView) {
        this.mainView = mainView;
        // The handler gets this object as its IRefresh, so its results come back into refresh and
        // refreshAttr.
        this.searchMode = new SearchModeHandler(this, this.mainView.getGlobal(), new ExtManager(this.mainView.getResources()));
        this.searchViewInActionBar = new CustomSearchView(this.mainView, this.searchMode);
        this.searchProgressBar = (ProgressBar) this.mainView.findViewById(R.id.searchProgressBar);
        this.searchingText = (TextView)this.mainView.findViewById(R.id.searchProgressBarText);
        this.noItemFoundText = (TextView) this.mainView.findViewById(R.id.noItemFoundText);
        this.noItemFoundImage = (ImageView) this.mainView.findViewById(R.id.noItemFoundImage);
        this.mTvPath = (ScrollTextView)mainView.findViewById(R.id.path);

        if (savedInstanceState != null) {
            // Expects the saved state to hold a nested "save" bundle. A remembered id other than
            // -1 flags the search view for restore, and onPrepareOptionsMenu later acts on that
            // flag.
            rememberOptionMenuId = savedInstanceState.getBundle("save").getInt(SearchInMain.KEY_MENU_ID, -1);
            if (rememberOptionMenuId != -1) {
                this.searchViewInActionBar.setRestore(true);
            }
        }
    }
    public int getMenuId() {
        return rememberOptionMenuId;
    }
    /**
     * Only stored here; openSearchMode, closeSearchMode, the menu setup and refresh read it later.
     */
    public void setMenuId(int MenuId){

        mCollectionModeMenuId = MenuId;
    }

    /**
     * Only drops references. refresh and refreshAttr check mainView for null, so result callbacks
     * that arrive after this leave the list alone.
     */
    public void onDestroy() {
        if (mainView != null) {
            mainView = null;
        }
        if (searchMode != null) {
            searchMode = null;
        }
        if (searchViewInActionBar != null) {
            searchViewInActionBar = null;
        }
        if (searchingText != null) {
            searchingText =  null;
        }
        if (noItemFoundText != null) {
            noItemFoundText = null;
        }
        if (noItemFoundImage != null) {
            noItemFoundImage = null;
        }
        if (mTvPath != null) {
            mTvPath = null;
        }
    }

    public CustomSearchView getSearchViewInActionBar() {
        return searchViewInActionBar;
    }

    /**
     * In APK collection mode, the handler's collection mode is set before opening, and the first
     * search is flagged as ignored after opening. The remembered query is then replayed into the
     * view, and the path label is refreshed.
     */
    public void openSearchMode() {
        if (mCollectionModeMenuId == R.id.search_customize_menu) {
            searchMode.setCollectionMode(MainView.COLLECTION_APK);
        }
        searchMode.openSearchMode();
        if (mCollectionModeMenuId == R.id.search_customize_menu) {
           searchMode.setIgnoreFirstSearch(true);
        }
        searchViewInActionBar.onQueryTextChange(searchMode.getRememberQuery());
        searchViewInActionBar.setFocusable();
        refreshPath();
        // Applies the custom filter with an empty name, type "apk", all directories and recursion
        // on, so the collection screen lists APK files at once.
        if (mCollectionModeMenuId != -1 && mCollectionModeMenuId == R.id.search_customize_menu) {
            searchMode.setIgnoreFirstSearch(true);
            processCustomResult("", "apk", SearchCustomActivity.SEARCH_IN_ALL_DIR, true);

        }
    }

    /**
     * Reopens search and applies the last filter again. If none was remembered, all items is
     * chosen. The custom filter is rebuilt from the query, type, spinner and recursion stored in
     * the handler. Any other item is selected again with isRestore true, so the remembered query
     * is used instead of the view's current text.
     */
    public void restoreSearchMode() {
            searchMode.openSearchMode();

        if (rememberOptionMenuId == -1) {
            onOptionsItemSelected(mMenu.findItem(R.id.search_all_item_menu), true);
        } else {
            if (rememberOptionMenuId == R.id.search_customize_menu) {
                processCustomResult(searchMode.getRememberQuery(), searchMode.getSearchFilterFileType(), searchMode.getSpinnerValue(),
                        searchMode.isRecursive());
            } else {
                onOptionsItemSelected(mMenu.findItem(rememberOptionMenuId), true);
            }
        }
        refreshPath();
    }

    /**
     * Hides the empty-result and progress widgets before the handler pauses, so none of them stays
     * on screen.
     */
    public void pauseSearchMode() {
        this.noItemFoundText.setVisibility(View.INVISIBLE);
        this.noItemFoundImage.setVisibility(View.INVISIBLE);
        this.searchProgressBar.setVisibility(View.INVISIBLE);
        this.searchingText.setVisibility(View.INVISIBLE);

        this.searchMode.pauseSearchMode();
    }

    public void closeSearchMode() {
        this.noItemFoundText.setVisibility(View.INVISIBLE);
        this.noItemFoundImage.setVisibility(View.INVISIBLE);
        this.searchProgressBar.setVisibility(View.INVISIBLE);
        this.searchingText.setVisibility(View.INVISIBLE);

        // After closing, the checked filter goes back to all items. The collection item is used
        // instead when one other than the custom item was given. isRestore is false, so the view's
        // own text is kept.
        this.searchMode.closeSearchMode();
        if (this.mMenu != null) {
            if (mCollectionModeMenuId == -1 || mCollectionModeMenuId == R.id.search_customize_menu ) {
                onOptionsItemSelected(mMenu.findItem(R.id.search_all_item_menu), false);
            }else
                onOptionsItemSelected(mMenu.findItem(mCollectionModeMenuId), false);
        }

        // Dropping the toast makes the next completed search build a fresh one.
        if (this.searchResultToast != null) {
            this.searchResultToast = null;
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored first, because setupSearchView and the filter handlers look items up through
        // mMenu.
        this.mMenu = menu;

        this.setupSearchView(menu);
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        this.mMenu = menu;

        // In collection mode, the handler's collection mode is reset to 0 and no title is
        // highlighted here.
        if (mCollectionModeMenuId != -1) {
            searchMode.setCollectionMode(0);
        } else {
           // The active filter's title is highlighted, all items when none was picked yet.
            setMenuTitleColor(menu.findItem(rememberOptionMenuId != -1 ? rememberOptionMenuId : R.id.search_all_item_menu));
        }
        // The restore flag set in onCreate replays the saved filter once and is then cleared, so
        // later menu preparations don't apply it again.
        if (this.searchViewInActionBar.isRestore() == true) {
            restoreSearchMode();
            this.searchViewInActionBar.setRestore(false);
        }

        return false;
    }

    public void invalidateOptionsMenu() {
        // Only in APK collection mode does the filter button get the custom icon back.
        if (mCollectionModeMenuId == R.id.search_customize_menu) {
            mMenu.findItem(R.id.action_filter).setIcon(R.drawable.actionbar_icon_my_profile_w);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item, boolean isRestore) {
        // A null item can come from findItem with an id that is not in the menu, such as -1;
        // nothing changes then.
        if (item == null) {
            return true;
        }
        // Each media filter changes the handler's filter and then updates the menu and query.
        // isRestore picks the remembered query over the text currently in the view. The custom
        // item does not change the filter here; it opens SearchCustomActivity, and the filter is
        // applied in onActivityResult. Unknown ids return false.
        switch (item.getItemId()) {
            case R.id.search_all_item_menu:
                this.searchMode.changeFilter(SearchFilter.SEARCH_FILTER_ALL);
                this.changeSearchMenu(item, R.drawable.actionbar_icon_view_all_w, mainView.getString(R.string.search),
                        isRestore ? searchMode.getRememberQuery() : this.searchViewInActionBar.getQuery().toString());
                return true;
            case R.id.search_images_menu:
                this.searchMode.changeFilter(SearchFilter.SEARCH_FILTER_IMAGE);
                this.changeSearchMenu(item, R.drawable.actionbar_icon_picture_w, mainView.getString(R.string.search),
                        isRestore ? searchMode.getRememberQuery() : this.searchViewInActionBar.getQuery().toString());
                return true;
            case R.id.search_music_menu:
                this.searchMode.changeFilter(SearchFilter.SEARCH_FILTER_MUSIC);
                this.changeSearchMenu(item, R.drawable.actionbar_icon_song_w, mainView.getString(R.string.search),
                        isRestore ? searchMode.getRememberQuery() : this.searchViewInActionBar.getQuery().toString());
                return true;
            case R.id.search_movies_menu:
                this.searchMode.changeFilter(SearchFilter.SEARCH_FILTER_MOVIE);
                this.changeSearchMenu(item, R.drawable.actionbar_icon_video_w, mainView.getString(R.string.search),
                        isRestore ? searchMode.getRememberQuery() : this.searchViewInActionBar.getQuery().toString());
                return true;
            case R.id.search_docs_menu:
                this.searchMode.changeFilter(SearchFilter.SEARCH_FILTER_DOC);
                this.changeSearchMenu(item, R.drawable.actionbar_icon_file_w, mainView.getString(R.string.search),
                        isRestore ? searchMode.getRememberQuery() : this.searchViewInActionBar.getQuery().toString());
                return true;

            case R.id.search_customize_menu:
                mainView.startActivityForResult(newIntent(SearchCustomActivity.class), ACTIVITY_ID_FOR_RETURN);
                return true;
        }

        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_ID_FOR_RETURN :
                // On OK, the first-search skip is cleared so the custom search really runs. On
                // cancel, the skip is set, and the previous filter is restored without searching
                // again.
                if (resultCode == mainView.RESULT_OK) {
                    String nameContainEdit =  data.getStringExtra("nameContainEdit");
                    String filterType     =  data.getStringExtra("fileTypeEdit");
                    // The default of -1 makes processCustomResult throw if the spinner extra is
                    // missing.
                    int spinner           =  data.getIntExtra("spinner", -1);
                    boolean isRecursive         =  data.getBooleanExtra("isRecursive", false);

                    this.searchMode.setIgnoreFirstSearch(false);
                    processCustomResult(nameContainEdit, filterType, spinner, isRecursive);
                    searchViewInActionBar.setFocusable();
                } else {
                    this.searchMode.setIgnoreFirstSearch(true);
                    restoreSearchMode();
                }
                break;
        }
    }

    @Override
    public void refreshAttr() {
        if (mainView != null)
           mainView.updateListAttr();
    }


    // 검색 결과에 따라 목록과 진행 표시, 결과 표시를 갱신한다.
    @Override
    public void refresh(final SearchResult searchResult) {
        // A canceled search only hides the progress widgets and leaves the list as it is. This is
        // checked before mainView because onDestroy doesn't clear these views.
        if (searchResult.isCanceled() == true) {
            this.searchProgressBar.setVisibility(View.GONE);
            this.searchingText.setVisibility(View.GONE);
            return ;
        }

        if (this.mainView == null) return ;

        // 화면 리스트 갱신
        this.mainView.updateListfromSearch(searchResult.getSearchedFileList());

        // The list is updated even outside search mode, but the widgets and the toast change only
        // in search mode.
        if (this.mainView.isSearchMode()) {
            this.noItemFoundText.setVisibility(View.GONE);
            this.noItemFoundImage.setVisibility(View.GONE);

            // While searching, the progress widgets sit in the center of an empty list and move to
            // the bottom once rows appear. They become visible only when the search view holds
            // text.
            if (searchResult.isProgressing()) {
                if (searchResult.getSearchedFileList().isEmpty()) {
                    moveToCenterSearchingWidgets();
                } else {
                    moveToBottomSearchingWidgets();
                }

                String searchText = this.searchViewInActionBar.getSearchText().toString();
                if (searchText != null && searchText.length() > 0) {
                    this.searchProgressBar.setVisibility(View.VISIBLE);
                    this.searchingText.setVisibility(View.VISIBLE);
                }
            } else {
                this.searchProgressBar.setVisibility(View.GONE);
                this.searchingText.setVisibility(View.GONE);
            }

            // 검색의 종료
            if (searchResult.isCompleteSearch()) {
                if (this.searchResultToast == null) {
                    this.searchResultToast = new CustomToast(this.mainView.getApplicationContext());
                }

                if (searchResult.getSearchedFileList().isEmpty()) {
                        // With an empty remembered query, no toast is shown. The empty image
                        // appears when text is typed or a custom filter is active, except in APK
                        // collection custom mode with no text. For example, an APK collection with
                        // no text and zero hits keeps the image hidden. The toast is then dropped
                        // and the method returns.
                        if(searchMode.getRememberQuery().equals("")) {
                            String searchText = this.searchViewInActionBar.getSearchText().toString();
                            if (searchText != null && (searchText.length() > 0 || searchMode.isCustomFilter())) {
                                if ((searchText.length() > 0 || mCollectionModeMenuId != R.id.search_customize_menu)){
                                    this.noItemFoundText.setVisibility(View.VISIBLE);
                                    this.noItemFoundImage.setVisibility(View.VISIBLE);
                                }else{
                                    this.noItemFoundText.setVisibility(View.INVISIBLE);
                                    this.noItemFoundImage.setVisibility(View.INVISIBLE);
                                }

                            } else {
                                this.noItemFoundText.setVisibility(View.INVISIBLE);
                                this.noItemFoundImage.setVisibility(View.INVISIBLE);
                            }
                        this.searchResultToast = null;
                        return;
                    }
                    this.searchResultToast.setText(this.mainView.getString(R.string.no_found));
                    String searchText = this.searchViewInActionBar.getSearchText().toString();
                    // Because && binds tighter than ||, this reads as non-empty text, or a custom
                    // filter.
                    if (searchText != null && searchText.length() > 0 || searchMode.isCustomFilter()) {
                        if ((searchText.length() > 0 || mCollectionModeMenuId != R.id.search_customize_menu)){
                            this.noItemFoundText.setVisibility(View.VISIBLE);
                            this.noItemFoundImage.setVisibility(View.VISIBLE);
                        }else{
                            this.noItemFoundText.setVisibility(View.INVISIBLE);
                            this.noItemFoundImage.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        this.noItemFoundText.setVisibility(View.INVISIBLE);
                        this.noItemFoundImage.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // The count is formatted into n_found; for example, 12 hits gives the n_found
                    // text with 12.
                    this.searchResultToast.setText(String.format(this.mainView.getString(R.string.n_found),
                            searchResult.getSearchedFileList().size()));
                }
                this.searchResultToast.show();
            }
        }
    }


    public void setRestore(boolean b) {
        searchViewInActionBar.setRestore(b);
    }

    public void hideKeyboard() {
        searchViewInActionBar.hideKeyboard();
    }


    /**
     * Turns the bottom rule off (value 0) and vertical centering on for both widgets.
     * setLayoutParams applies the changed rules again.
     */
    private void moveToCenterSearchingWidgets() {
        RelativeLayout.LayoutParams textParam = (RelativeLayout.LayoutParams)searchingText.getLayoutParams();
        textParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        textParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        searchingText.setLayoutParams(textParam);

        RelativeLayout.LayoutParams progressParam = (RelativeLayout.LayoutParams)searchProgressBar.getLayoutParams();
        progressParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        progressParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        searchProgressBar.setLayoutParams(progressParam);
    }

    /**
     * The reverse of moveToCenterSearchingWidgets: each widget is pinned to the parent's bottom,
     * and centering is removed.
     */
    private void moveToBottomSearchingWidgets() {
        RelativeLayout.LayoutParams textParam = (RelativeLayout.LayoutParams)searchingText.getLayoutParams();
        textParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        textParam.addRule(RelativeLayout.CENTER_VERTICAL, 0);
        searchingText.setLayoutParams(textParam);

        RelativeLayout.LayoutParams progressParam = (RelativeLayout.LayoutParams)searchProgressBar.getLayoutParams();
        progressParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        progressParam.addRule(RelativeLayout.CENTER_VERTICAL, 0);
        searchProgressBar.setLayoutParams(progressParam);
    }

    private void processCustomResult(String nameContainEdit, String filterType, int spinner, boolean isRecursive) {
        // A negative index, such as the -1 default when the spinner extra is missing, throws
        // instead of searching.
        if (spinner < 0) {
            throw new RuntimeException("spinner index is invalid : " + spinner);
        }
        // The name text becomes the query, and the hint comes from getQueryHintForCustom.
        searchMode.changeFilter(SearchFilter.SEARCH_FILTER_CUSTOM, nameContainEdit, filterType, spinner, isRecursive);
        this.changeSearchMenu(mMenu.findItem(R.id.search_customize_menu), R.drawable.actionbar_icon_my_profile_w, getQueryHintForCustom(nameContainEdit, filterType), nameContainEdit);
    }

    private String getQueryHintForCustom(String nameContainEdit, String filterType) {
        // With no name and some types, the hint counts the comma-separated types. For example,
        // "apk,pdf,txt" splits into 3, which is formatted into n_file_types. Trailing empty pieces
        // are dropped by split, so "apk," counts as 1.
        if (nameContainEdit.equals("") && !filterType.equals("")) {
            return String.format(this.mainView.getString(R.string.n_file_types), filterType.split(",").length);
        }

        return mainView.getString(R.string.search);
    }

    private Intent newIntent(Class<?> startClass) {
        Intent intent = new Intent(this.mainView, startClass);

        // The custom screen gets the current directory, the view's query text and the handler's
        // current file types, and in APK collection mode a flag too.
        intent.putExtra("currentDir", (this.mainView.getGlobal()).getFileManager().getCurrentDir());
        intent.putExtra("currentSearchText", this.searchViewInActionBar.getQuery().toString());
        intent.putExtra("fileTypeEdit", searchMode.getSearchFilterFileType());

       if (mCollectionModeMenuId == R.id.search_customize_menu) {
           intent.putExtra("isCollectionAPK",true);
       }

        return intent;
    }

    /**
     * Checks the item, sets the filter button icon, records the item id in rememberOptionMenuId,
     * sets the hint and highlights the title before updating the query.
     */
    private void changeSearchMenu(MenuItem item, int icon, String queryHint, String query) {
        item.setChecked(true);

        this.mMenu.findItem(R.id.action_filter).setIcon(icon);
        this.rememberOptionMenuId = item.getItemId();
        this.searchViewInActionBar.setQueryHint(queryHint);

        setMenuTitleColor(item);

        // 쿼리가 바뀌지 않은 경우에는 onQueryTextChange를 직접 호출해 검색을 다시 수행한다.
        if (TextUtils.equals(query, this.searchViewInActionBar.getQuery().toString())) {
                // Both branches submit the same query. With the skip flag on, the flag is set to
                // true again after setQuery so it still holds when onQueryTextChange runs on the
                // next line.
                if (searchMode.getIgnoreFirstSearch() == true) {
                    this.searchViewInActionBar.setQuery(query, true);
                    searchMode.setIgnoreFirstSearch(true);
                } else {
                    this.searchViewInActionBar.setQuery(query, true);
                }
                this.searchViewInActionBar.onQueryTextChange(query);
            } else {
                // A changed query is only submitted through setQuery; onQueryTextChange is not
                // called directly.
                this.searchViewInActionBar.setQuery(query, true);
            }
    }

	public void dontFinishCollectionSearch(boolean value) {
		// Ignored unless the screen is in COLLECTION_SEARCH mode.
		if (mainView.mCollectionMode == MainView.COLLECTION_SEARCH){
			mDontFinishCollectionSearch = value;
		}
	}

	public boolean getDontFinishCollectionSearch() {
		return mDontFinishCollectionSearch;
	}
    private void setupSearchView(Menu menu) {
        // A restored view keeps its hint and iconified state; only a fresh one is set up.
        if (this.searchViewInActionBar.isRestore() == false) {
            this.searchViewInActionBar.setQueryHint(mainView.getString(R.string.search));
            this.searchViewInActionBar.setIconifiedByDefault(true);
            this.searchViewInActionBar.setSubmitButtonEnabled(false);
        }
        // APK collection mode fixes the custom filter and skips its first search. Any other
        // collection id is selected as a normal filter, and with -1 findItem gives null, so
        // nothing changes.
        if (mCollectionModeMenuId == R.id.search_customize_menu) {
            mMenu.findItem(R.id.action_filter).setIcon(R.drawable.actionbar_icon_my_profile_w);

            searchMode.setCollectionMode(MainView.COLLECTION_APK);
            setMenuTitleColor(menu.findItem(R.id.search_customize_menu));
            searchMode.changeFilter(SearchFilter.SEARCH_FILTER_CUSTOM);
            searchMode.setIgnoreFirstSearch(true);
        }else onOptionsItemSelected(mMenu.findItem(mCollectionModeMenuId), false);

        // Expanding enters search mode only from modes other than search and multi, and clears the
        // don't-finish flag. Collapsing finishes a collection search unless that flag is set;
        // otherwise it cancels the search and returns to main mode. In both cases the menu is
        // rebuilt at once and invalidated again 50 ms later. Returning true lets the expand or
        // collapse go ahead.
        menu.findItem(MainView.MENU_SEARCH).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem arg0) {
                // 검색 아이콘을 누르면 불려질 것이다.

                if (MainView.mCurrentMode != MainView.SEARCH_MODE &&
                    MainView.mCurrentMode != MainView.MULTI_MODE) {

                    mainView.changeCurrentMode(MainView.SEARCH_MODE, false);
                    mainView.remakeMenu(mMenu);
                    mDontFinishCollectionSearch = false;
                    // 50ms 후 메뉴를 한 번 더 갱신한다.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mainView.invalidateOptionsMenu();
                        }
                    }, 50);
                }

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem arg0) {
                // 검색을 취소하면 불려질 것이다.
                if (mainView.mCollectionMode == MainView.COLLECTION_SEARCH && ! mDontFinishCollectionSearch) {
                   mainView.finish();
              }else {
                   searchMode.cancelSearch();
                   mainView.changeCurrentMode(MainView.MAIN_MODE, false);
                   mainView.remakeMenu(mMenu);
                   // 50ms 후 메뉴를 한 번 더 갱신한다.
                   new Handler().postDelayed(new Runnable() {
                       @Override
                       public void run() {
                           mainView.invalidateOptionsMenu();
                       }
                   }, 50);
               }
                 return true;

            }
        });
    }

    private void setMenuTitleColor(MenuItem selectedItem) {
        // All six filter titles are reset to the normal color before the selected one is painted,
        // so only one stays highlighted. A null selection leaves them all normal.
        int normalColor = mainView.getResources().getColor(R.color.search_in_main_normal);
        int selectedColor = mainView.getResources().getColor(R.color.search_in_main_selected);

        changeMenuTitleColor(mMenu.findItem(R.id.search_all_item_menu), normalColor);
        changeMenuTitleColor(mMenu.findItem(R.id.search_images_menu), normalColor);
        changeMenuTitleColor(mMenu.findItem(R.id.search_music_menu), normalColor);
        changeMenuTitleColor(mMenu.findItem(R.id.search_movies_menu), normalColor);
        changeMenuTitleColor(mMenu.findItem(R.id.search_docs_menu), normalColor);
        changeMenuTitleColor(mMenu.findItem(R.id.search_customize_menu), normalColor);

        if (selectedItem != null) {
            changeMenuTitleColor(selectedItem, selectedColor);
        }
    }

    private void changeMenuTitleColor(MenuItem item, int color) {
        // The span is rebuilt from the plain title text, so earlier color spans are replaced and
        // not stacked. The condensed title keeps the plain string.
        String titleString = item.getTitle().toString();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(titleString);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(color), 0, titleString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setTitle(spannableStringBuilder);
        item.setTitleCondensed(titleString);
    }

    public void refreshPath() {
        String curPath;

        // A collection search without a custom filter always shows the fixed all-directories
        // label.
        if(mainView.mCollectionMode == MainView.COLLECTION_SEARCH &&  !searchMode.isCustomFilter()) {
            mTvPath.setText(R.string.all_directories_recursive);
        }else {
            // Otherwise the path comes from the custom filter or from the current directory, and
            // home directories are shown by their storage name.
            if (searchMode.isCustomFilter() == true) {
                curPath = searchMode.getCustomPathString();
            }else curPath = mainView.getGlobal().getFileManager().getCurrentDir();

            if (curPath.equals(mainView.getGlobal().getFileManager().getInternalHomeDir()) == true) {
                mTvPath.setText(mainView.getString(R.string.internal_memory) + getRecursiveString());
            } else if (curPath.equals(mainView.getGlobal().getFileManager().getExternalHomeDir()) == true) {
                mTvPath.setText(mainView.getString(R.string.microsd) + getRecursiveString());
            } else if (curPath.startsWith(mainView.getString(R.string.all_directories)) == true) {
                mTvPath.setText(mainView.getString(R.string.all_directories) + getRecursiveString());
            } else if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)
                    && curPath.equals(mainView.getGlobal().getFileManager().getOTGHomeDir()) == true) {
                mTvPath.setText(mainView.getString(R.string.otg_storage) + getRecursiveString());
            } else {
                // Other paths show only their last segment plus the recursion suffix; for example,
                // "/storage/x/Download" shows "Download (" followed by the recursive label and
                // ")".
                mTvPath.setText(makeCurrentDirNameOnly(curPath) + getRecursiveString());
            }
        }
        // Pausing and then starting restarts the scroll so the new text scrolls from the start.
        mTvPath.pauseScroll();
        mTvPath.startScroll();
    }

    private String getRecursiveString() {
        StringBuilder strBuilder = new StringBuilder();
        // Builds " (" + label + ")". The recursive label is used unless a custom filter turned
        // recursion off.
        strBuilder.append(" (");

        // 기본값은 항상 recursive 이므로, 커스터마이즈일 때만 not recursive 일 수 있다.
        boolean isRecursive = true;
        if( searchMode.isCustomFilter() == true) {
            isRecursive = searchMode.isRecursive();
        }
        strBuilder.append((isRecursive) ? mainView.getString(R.string.recursive) : mainView.getString(R.string.not_recursive));
        strBuilder.append(")");
        return strBuilder.toString();
    }

    private String makeCurrentDirNameOnly(String curPath) {
        // Everything after the last '/'. A path with no '/', or one ending in '/', gives an empty
        // name.
        return curPath.lastIndexOf('/') >= 0 ? curPath.substring(curPath.lastIndexOf('/') + 1) : "";
    }

    public String getSearchKeyword() {
        // Returns the text now in the view, which can differ from the handler's remembered query.
        return searchViewInActionBar.getQuery().toString();
    }
}
