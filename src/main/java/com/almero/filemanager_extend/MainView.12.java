package com.almero.filemanager_extend;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import com.almero.filemanager_extend.mtphost.MtpManager;
import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.search.view.SearchInMain;
import com.almero.filemanager_extend.view.CustomListView;
import com.almero.filemanager_extend.view.adapter.AttrRefreshHandler;
import java.util.ArrayList;
import java.util.List;

public class MainView extends FileBrowserActivity implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener, NfcAdapter.CreateBeamUrisCallback, OptionMenuActor.CompleteAsyncTaskListener{
    public int mCollectionMode = 0;
    public static int mCurrentMode = -1;
    private boolean mIsExistPaste = false;
    private boolean mIsPasteSearch =false;
    private boolean mIsCut = false;
    private List<FileItem> mCutList;
    private List<String> mDispCutList;
    private List<FileItem> mPastedList;
    private OptionMenuActor mMenuActor;
    private List<FileItem> mZipList;
    private Menu mMenu;
    private GridView mGridview;
    private CustomListView mListview;

    public MtpManager mtpManager;

    private SearchInMain searchInMain;

    private String mBundleSelected;

    private class ModeCallbackList implements AbsListView.MultiChoiceModeListener {
        private ArrayList<String> actionList = new ArrayList<String>();
        private ArrayAdapter<String> actionTitleAdapter;
        private LayoutInflater actioninflater;
        private TextView tvdummy;
        private Spinner spTitle;

        private ActionMode mActionMode;
        private int rememberCurrentMode;

        private boolean gotoMainMode;
        private boolean needToUpdate;
        private boolean mNeedUpdateTitle;
        private boolean mDisableClickSound;

        @Override
        public void onItemCheckedStateChanged(final ActionMode mode, int position, long id, boolean checked) {
            if (position >= 0) {
                // Positions index straight into getFileList(), so the file list must not change
                // while the action mode is open.
                FileItem item = getFileList().get(position);

                spTitle.dismiss();

                if(checked) {
                    int idx = mSelectedList.indexOf(item);

                    // Add the item only if it is not selected yet
                    if (idx < 0) {
                        item.setSelectItem(true);
                        mSelectedList.add(item);
                        mSelectedIndex.add(position);
                    }
                } else {
                    int idx = mSelectedList.indexOf(item);

                    // Remove the item if it was selected
                    if (idx != -1) {
                        item.setSelectItem(false);
                        // mSelectedList and mSelectedIndex are parallel lists, so both are trimmed
                        // at the same idx. Because idx is an int, ArrayList.remove(int) removes by
                        // position, not the Integer value.
                        mSelectedList.remove(idx);
                        mSelectedIndex.remove(idx);
                    }
                }

                final int checkedCount = mSelectedList.size();
                mCheckedStates.put(position, checked);
                // mNeedUpdateTitle is false during bulk checking, so the title and share item are
                // rebuilt once, on the last row, and not on every row.
                if(checkedCount > 0 && mNeedUpdateTitle) {
                    actionList.clear();
                    actionList.add("dummy");
                    actionList.add(String.format(getString(R.string.n_selected), checkedCount));
                    spTitle.setSelection(2);

                    actionTitleAdapter.notifyDataSetChanged();

                    tvdummy.setText(String.format(getString(R.string.n_selected), checkedCount));
                    setShareMenuItem(mActionMode);
                }else if (checkedCount == 0) {
                    // Unchecking the last selected row ends the action mode, which clears the
                    // selection state in onDestroyActionMode.
                    mode.finish();
                }
            }
        }

        @Override
        public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
            rememberCurrentMode = mCurrentMode;
            // 2: multi-select mode
            changeCurrentMode(2, false);

            mSelectedList.clear();
            mSelectedIndex.clear();
            mNeedUpdateTitle =true;

            if(mBundleSelected != null && mBundleSelected.length() > 0) {
                mSelectedList.clear();
                mSelectedIndex.clear();

                // mBundleSelected holds ";"-separated row positions, e.g. "0;3" checks rows 0 and
                // 3. A piece that is not a number makes parseInt throw, and a repeated position
                // adds the same item twice.
                String[] ids = mBundleSelected.split(";");
                // Cleared so the saved selection is restored only once.
                mBundleSelected = null;

                for(int j=0; j<getFileList().size(); j++) {
                    mCheckedStates.put(j, false);
                    for(int i=0; i<ids.length; i++) {
                        if(Integer.parseInt(ids[i]) == j) {
                            mCheckedStates.put(j, true);
                            mSelectedList.add(getFileList().get(j));
                            mSelectedIndex.add(j);
                        }
                    }
                }

                // The restored selection is only shown through the list view, so the grid is
                // hidden here.
                mListview.setVisibility(View.VISIBLE);
                mGridview.setVisibility(View.GONE);
                mListAdapter.setMultiCheckStates(mCheckedStates);
                mListAdapter.notifyDataSetChanged();
            }

            //Release Paste-related
            mPastedList.clear();
            mZipList.clear();
            mCutList.clear();
            mDispCutList.clear();

            releaseNewItem();
            mIsCut = false;
            mIsExistPaste = false;
            mIsPasteSearch = false;

            actioninflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View layout = actioninflater.inflate(R.layout.multimode_title_layout, (ViewGroup) findViewById(R.id.root_multimode));
            tvdummy = (TextView)layout.findViewById(R.id.dummy_text);
            tvdummy.setFocusable(true);
            spTitle = (Spinner)layout.findViewById(R.id.spinner_multimode);
            spTitle.setVisibility(View.INVISIBLE);

            tvdummy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Taps are ignored while rows are being drag-selected or the list is
                    // scrolling.
                    if(mMultiCheckListener.isDragable() || mIsScrolling){
                        return;
                    }
                    // The dropdown offers one action: "select all" while some rows are unchecked,
                    // otherwise "deselect all".
                    if(getFileList().size() > mSelectedList.size()) {
                        actionList.clear();
                        actionList.add(getString(R.string.select_all));
                    } else if(getFileList().size() == mSelectedList.size()) {
                        actionList.clear();
                        actionList.add(getString(R.string.deselect_all));
                    }
                    // Thumbnail creation and attribute refresh are paused while the dropdown is
                    // open, and resumed in onItemSelected.
                    ThumbnailCreator.setCancel(true);
                    AttrRefreshHandler.setNotPublish(true);
                    spTitle.performClick();
                }
            });

            actionTitleAdapter = new ArrayAdapter<String>(MainView.this, R.layout.spinner_text_layout, actionList);
            actionTitleAdapter.setDropDownViewResource(R.layout.spinner_text_layout);
            spTitle.setAdapter(actionTitleAdapter);
            spTitle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    ThumbnailCreator.setCancel(false);
                    AttrRefreshHandler.setNotPublish(false);
                    // Guards against a selection index beyond the current action list.
                    if(actionList.size() > arg2) {
                        if(actionList.get(arg2).equals(getString(R.string.deselect_all))) {
                            mode.finish();
                        } else if(actionList.get(arg2).equals(getString(R.string.select_all))) {
                            // The lists are emptied first because each setItemChecked call goes
                            // back through onItemCheckedStateChanged, which adds the row again.
                            // The click sound is muted and only the last row updates the title.
                            mSelectedList.clear();
                            mSelectedIndex.clear();
                            mDisableClickSound = true;

                            for(int index = 0; index < getFileList().size(); index++) {
                                if(index == getFileList().size() - 1) {
                                    mNeedUpdateTitle = true;
                                } else {
                                    mNeedUpdateTitle =false;
                                }
                                mListview.setItemChecked(index, true);
                            }
                            mDisableClickSound = false;
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            mode.setCustomView(layout);

            // A selection restored from mBundleSelected gets its count title right away.
            if(mSelectedList.size() > 0) {
                actionList.clear();
                actionList.add("dummy");
                actionList.add(String.format(getString(R.string.n_selected), mSelectedList.size()));
                spTitle.setSelection(2);

                actionTitleAdapter.notifyDataSetChanged();

                tvdummy.setText(String.format(getString(R.string.n_selected), mSelectedList.size()));
            }

            mActionMode =mode;

            mListview.setSelector(R.drawable.list_selector_bg);
            mListview.setIgnoreClick(true);
            mMultiCheckListener.init();
            mListview.setDivider(getResources().getDrawable(R.drawable.pt_list_divider_holo_light_multi));

            return true;
        }

        /**
         * Rebuilds the selection after a configuration change from the saved positions.
         */
        public void onConfigurationChanged(int orientation) {
            mActionMode.invalidate();
            mSelectedList.clear();

            int index_size = mSelectedIndex.size();
            // Cloned before clearing because the setItemChecked calls below add to mSelectedIndex
            // again through onItemCheckedStateChanged.
            ArrayList<Integer> indexList = (ArrayList<Integer>)mSelectedIndex.clone();
            mSelectedIndex.clear();

            // Re-check the previously selected items; only the last one updates the title
            mDisableClickSound = true;
            for(int index=0; index<index_size; index++) {
                if(index == index_size-1) {
                    mNeedUpdateTitle =true;
                } else {
                    mNeedUpdateTitle =false;
                }
                mListview.setItemChecked(indexList.get(index), true);
            }
            mDisableClickSound = false;

            mListAdapter.notifyDataSetChanged();
        }

        public void finishAllActionMode() {
            // Resetting to 0 makes onDestroyActionMode return to mode 0, not to the mode saved on
            // entry.
            rememberCurrentMode = 0;
            if(mActionMode != null)
                mActionMode.finish();
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // gotoMainMode forces a return to mode 0. needToUpdate is used once and then reset, so
            // the next exit does not refresh again.
            rememberCurrentMode = gotoMainMode == true ?  0 : rememberCurrentMode;
            changeCurrentMode(rememberCurrentMode, needToUpdate);
            needToUpdate = false;
            // 1: search mode
            if(rememberCurrentMode == 1) {
                searchInMain.setRestore(true);
            } else {
                searchInMain.dontFinishCollectionSearch(true);
                // Outside search mode, the action view of the options menu item with id 2 is
                // collapsed.
                mMenu.findItem(2).collapseActionView();
            }
            gotoMainMode = false;

            invalidateOptionsMenu();
            mCheckedStates.clear();
            mSelectedList.clear();
            mListview.setSelector(R.drawable.list_selector);
            mListview.setIgnoreClick(false);
            mListview.setDivider(getResources().getDrawable(R.drawable.pt_list_divider_holo_light));
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if(mMenu != null) mMenu.close();
            menu.clear();
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.list_select_menu,menu);

            // Unzip is shown only when exactly one ".zip" file is selected, and zip is hidden in
            // that case.
            if(!(mSelectedList.size() == 1 && mSelectedList.get(0).getExt().equalsIgnoreCase("zip"))) {
                menu.findItem(R.id.unzip).setVisible(false);
            }

            if(mSelectedList.size() == 1 && mSelectedList.get(0).getExt().equalsIgnoreCase("zip")) {
                menu.findItem(R.id.zip).setVisible(false);
            }

            if(mSelectedList.size() > 0) {
                int favoDisableCnt = 0;
                int favoFolderCnt = 0;
                int folderCnt = 0;

                // Any plain file, or a mix of favorites folders and other folders, hides the
                // favorites item. The loop stops at the first such case. For example, two
                // favorites folders plus one plain folder give favoFolderCnt 2 and folderCnt 1, so
                // the item is hidden.
                for(FileItem tmpItem : mSelectedList) {
                    if(!tmpItem.isDirectory()) {
                        favoDisableCnt++;
                        break;
                    }

                    if(tmpItem.isFavoritesDir()) {
                        favoFolderCnt++;
                    } else {
                        folderCnt++;
                    }

                    if(favoFolderCnt > 0 && folderCnt > 0) {
                        favoDisableCnt++;
                        break;
                    }
                }

                if(favoDisableCnt > 0) {
                    menu.findItem(R.id.favorites).setVisible(false);
                } else {
                    menu.findItem(R.id.favorites).setVisible(false);

                    // The item is shown only when every selected item is a favorites folder
                    // ("remove") or every one is a plain folder ("add").
                    if(mSelectedList.size() == favoFolderCnt) {
                        menu.findItem(R.id.favorites).setVisible(true).setTitle(R.string.remove_from_favorites);
                    } else if(mSelectedList.size() == folderCnt) {
                        menu.findItem(R.id.favorites).setVisible(true).setTitle(R.string.add_to_favorites);
                    }
                }

                // In MTP mode, zip, unzip and favorites are never offered. A camera device also
                // loses cut and rename.
                if(mtpManager.getMtpModeSelected()) {
                    menu.findItem(R.id.zip).setVisible(false);
                    menu.findItem(R.id.unzip).setVisible(false);
                    menu.findItem(R.id.favorites).setVisible(false);
                    if (mtpManager.isCamera()) {
                        menu.findItem(R.id.cut).setVisible(false);
                        menu.findItem(R.id.rename).setVisible(false);
                    }
                }
            }

            setShareMenuItem(mode);

            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Collection mode 7 is the search collection; it stays in its own mode
            switch(item.getItemId()){
                case R.id.share:
                    mMenuActor.action(3, mSelectedList);
                    if(mCollectionMode == 7) {
                        gotoMainMode = false;
                    } else {
                        gotoMainMode = true;
                    }

                    mode.finish();
                    break;

                case R.id.delete:
                    mMenuActor.action(4, mSelectedList);
                    if(mCollectionMode == 7) {
                        gotoMainMode = false;
                    } else {
                        gotoMainMode = true;
                    }
                    mode.finish();
                    break;

                case R.id.cut:
                    // Cut and copy always return to mode 0. The paste target is set up before
                    // finish() resets the mode, and an active collection is then switched away.
                    cutProc();
                    gotoMainMode = true;
                    initPasteTargetAdt();
                    mode.finish();

                    if(mCollectionMode != 0) {
                        switchCollection(true);
                    }
                    break;

                case R.id.copy:
                    copyProc();
                    gotoMainMode = true;
                    initPasteTargetAdt();
                    mode.finish();

                    if(mCollectionMode != 0) {
                        switchCollection(true);
                    }
                    break;

                case R.id.rename:
                    mMenuActor.action(5, mSelectedList);
                    if(mCollectionMode == 7) {
                        gotoMainMode = false;
                    } else {
                        gotoMainMode = true;
                    }

                    mode.finish();
                    break;

                case R.id.zip:
                    displayZipDialog();
                    gotoMainMode = true;
                    mode.finish();
                    break;

                case R.id.unzip:
                    displayUnZipDialog();
                    gotoMainMode = true;
                    mode.finish();
                    break;

                case R.id.favorites:
                    if(item.getTitle().equals(getString(R.string.remove_from_favorites))) {
                        delFavoritesProc();
                    } else {
                        addFavoritesProc();
                    }

                    if(mCollectionMode == 7) {
                        gotoMainMode = false;
                    } else {
                        gotoMainMode = true;
                        // Only favorites changes ask changeCurrentMode to refresh on exit.
                        needToUpdate = true;
                    }

                    mode.finish();
                    break;

                // Details does not finish the action mode, so the selection stays active.
                case R.id.details:
                    mMenuActor.action(0, mSelectedList);
                    if(mCollectionMode == 7) {
                        gotoMainMode = false;
                    } else {
                        gotoMainMode = true;
                    }
                    break;
            }
            return false;
        }
    }

    /**
     * Row positions of the selected items, kept in step with mSelectedList.
     */
    private ArrayList<Integer> mSelectedIndex;
    private List<FileItem> mSelectedList;
    /**
     * Checked state per row position, shared with mListAdapter.
     */
    private SparseBooleanArray mCheckedStates;


}
