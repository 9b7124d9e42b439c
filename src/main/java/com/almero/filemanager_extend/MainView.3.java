package com.almero.filemanager_extend;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.almero.filemanager_extend.mtphost.MtpManager;
import com.almero.filemanager_extend.search.view.SearchInMain;
import com.almero.filemanager_extend.view.CustomListView;
import com.almero.filemanager_extend.view.ScrollTextView;
import com.almero.filemanager_extend.view.adapter.AttrRefreshHandler;
import com.almero.filemanager_extend.view.adapter.PasteStgListAdapter;
import java.util.ArrayList;
import java.util.Set;

public class MainView extends FileBrowserActivity
                       implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener,
                       NfcAdapter.CreateBeamUrisCallback, OptionMenuActor.CompleteAsyncTaskListener {
    /**
     * Static, so the mode is shared by every instance, and it is -1 until set. In mode 1,
     * refreshPath does nothing and the menu shows the filter action.
     */
    public static int mCurrentMode = -1;
    /**
     * Mode 7 (search collection) is also checked in onNavigateUp, onCreateOptionsMenu and
     * remakeMenu.
     */
    public int mCollectionMode = 0; // 0 : Browser, 1 : Image, 2 : Video, 3 : Music, 4 : Document, 5 : Apk
    public boolean mReturnToCollection = false;
    private boolean mExitConfirm = false;
    private GridView mGridview;
    private CustomListView mListview;
    private ModeCallbackGrid mModeCallbackGrid;
    private ModeCallbackList mModeCallbackList;
    public MtpManager mtpManager;
    private ImageButton mPreviousBtn;
    private ImageButton mHomeBtn;
    private Spinner mSpTitle;
    private TextView mTvdummy;
    private ScrollTextView mTvPath;
    private RelativeLayout mProgCircle = null;
    private TextView mCollectionTitle;
    private Set<String> devices;
    /**
     * Both storage names are filled only when one or two MTP devices are present.
     */
    private String mMtpDevMainStorageName  = new String();
    private String mMtpDevSubStorageName  = new String();
    private AlertDialog.Builder pasteTargetDialog;
    private PasteStgListAdapter<String> pasteTargetAdt;
    private ArrayList<String> mActionList;
    private boolean mByTargetPath = false;
    private boolean mIsExistPaste = false;
    private boolean mIsCut = false;
    protected ButtonsKeyListener mButtonsKeyListener;
    private Menu mMenu;
    private OptionMenuActor mMenuActor;
    private ActionBar mActionBar;
    private boolean isStartedbyCable = false;
    private MenuItem mSearchMenuItem;
    private ArrayList<String> pasteTarList = new ArrayList<String>();
    private SearchInMain searchInMain;
    private int dafaultMtpDev;

    private void getViewmode() {
        int mViewOption = mGlobal.getSettingDB().getProperty_ViewOption();
        switch (mCollectionMode) {
            case 0:
                break;
            case 1:
                mViewOption = mGlobal.getSettingDB().getProperty_ImgViewOption();
                break;
            case 2:
                mViewOption = mGlobal.getSettingDB().getProperty_MovieViewOption();
                break;
            case 3:
                mViewOption = mGlobal.getSettingDB().getProperty_MusicViewOption();;
                break;
            case 4:
                mViewOption = mGlobal.getSettingDB().getProperty_DocViewOption();
                break;
            case 5:
                mViewOption = mGlobal.getSettingDB().getProperty_ApkViewOption();
                break;
        }

        // Any option value other than 0 or 1 leaves the current view mode unchanged. Collection
        // modes outside 1..5 use the browser option.
        if(mViewOption == 0) {
            setViewMode(0);
        } else if(mViewOption == 1) {
            setViewMode(1);
        }
    }

    private void refreshPath(){
        // Nothing to refresh while in drag-select mode
        if(mCurrentMode == 1) return;
        String lablePath = new String();

        String curPath ;
        if(mtpManager.getMtpModeSelected()){
            curPath = mtpManager.getPathStack();
        } else {
            curPath = mGlobal.getFileManager().getCurrentDir();
        }
        // The first matching root wins, so the order of these checks matters. If no root matches,
        // lablePath stays empty and the storage label keeps its old text.
        if(curPath.startsWith(mGlobal.getFileManager().getExternalHomeDir())) {
            lablePath = replaceStr(curPath, mGlobal.getFileManager().getExternalHomeDir(), String.format(getString(R.string.external_pathform), mGlobal.getFileManager().getExternalHomeDir()));
            mTvdummy.setText(getString(R.string.microsd));
        } else if(curPath.startsWith(mGlobal.getFileManager().getInternalHomeDir())) {
            lablePath = replaceStr(curPath, mGlobal.getFileManager().getInternalHomeDir(), String.format(getString(R.string.internal_pathform), mGlobal.getFileManager().getInternalHomeDir()));
            mTvdummy.setText(getString(R.string.internal_memory));
        } else if (curPath.startsWith(mGlobal.getFileManager().getOTGHomeDir())){
            lablePath = replaceStr(curPath, mGlobal.getFileManager().getOTGHomeDir(), String.format(getString(R.string.otg_pathform), mGlobal.getFileManager().getOTGHomeDir()));
            mTvdummy.setText(getString(R.string.otg_storage));
        } else if (curPath.startsWith(mMtpDevMainStorageName)){
            lablePath = curPath;
            mTvdummy.setText(mMtpDevMainStorageName);
        } else if (curPath.startsWith(mMtpDevSubStorageName)){
            lablePath = curPath;
            mTvdummy.setText(mMtpDevSubStorageName);
        }

        if(mGlobal.getFileManager().isInternalHomeDir() || mGlobal.getFileManager().isExternalHomeDir() || mGlobal.getFileManager().isOTGHomeDir()) {
            mTvPath.setText(lablePath);
        } else {
            // Bold the last path segment
            SpannableStringBuilder sps = new SpannableStringBuilder(lablePath);
            // Bolds from just after the last slash to the end. For "/x/Music" the span covers
            // 3..8, which is "Music". With no slash, lastIndexOf gives -1, so the whole label is
            // bold.
            sps.setSpan(new StyleSpan(Typeface.BOLD), lablePath.lastIndexOf("/")+1,lablePath.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTvPath.setText(sps);
        }

        // Back and Home are offered everywhere except at a local storage root or at the top of the
        // MTP path stack (one entry). At a root, Back is only disabled while Home is removed from
        // the layout.
        if( !(  mGlobal.getFileManager().isInternalHomeDir()     ||
                mGlobal.getFileManager().isExternalHomeDir()     ||
                mGlobal.getFileManager().isOTGHomeDir()         ||
                (  mtpManager.getMtpModeSelected()     &&
                        mtpManager.getPathStackSize() == 1)
        )
        ){
            mPreviousBtn.setEnabled(true);
            mHomeBtn.setEnabled(true);
            mHomeBtn.setVisibility(View.VISIBLE);
        }else {
            mPreviousBtn.setEnabled(false);
            mHomeBtn.setVisibility(View.GONE);
        }

        mTvPath.pauseScroll();
        mTvPath.startScroll();
    }

    @Override
    public boolean onNavigateUp() {
        // Leaving a collection entered from the browser goes back to it instead of closing the
        // activity. The Up event is always reported as handled.
        if(mReturnToCollection) {
            switchCollection(false);
            // 7 : search collection
            if(mCollectionMode == 7 && mExitConfirm ){
                mSearchMenuItem.expandActionView();
            }
        } else {
            finish();
        }
        return true;
    }

    private void initActionBar(Intent intent) {
        mByTargetPath = false;
        String path = intent.getStringExtra("com.almero.filemanager_extend.FileManager.GOTO_TARGET_PATH");
        if(path != null && path.length() > 0) mByTargetPath = true;

        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        // Up is not shown when the activity was opened for a target path or by a cable connection.
        if(!mByTargetPath && !isStartedbyCable) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        mActionList = new ArrayList<String>();
        final String inMemoryState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(inMemoryState)) {
            mActionList.add(getString(R.string.internal_memory));
        }

        // On this model only internal memory is checked, and microSD and OTG are never listed.
        if(!Build.MODEL.equals("almero_sdk_addon")) {
            String exMemoryState = Environment.get2ndExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(exMemoryState)) {
                mActionList.add(getString(R.string.microsd));
            }

            /* CHECK FEATURE */
            if( Global.getFeature(0) ){
                String otgMemoryState = Environment.getOTGStorageState();
                if (Environment.MEDIA_MOUNTED.equals(otgMemoryState)) {
                    mActionList.add(getString(R.string.otg_storage));
                }
            }
        }

        devices = mtpManager.getMtpDescList().keySet();
        // Only exactly one or two MTP devices are listed. With more, none are added and the
        // storage names keep their previous values. Main and sub follow the key set's iteration
        // order.
        if(devices.size() == 1) {
            mMtpDevMainStorageName = (String) devices.toArray()[0];
            mActionList.add(mMtpDevMainStorageName);
            // The default MTP index is the first device's position after the mounted local
            // storages, for example 2 when internal memory and microSD are both mounted.
            dafaultMtpDev = mActionList.indexOf(mMtpDevMainStorageName);
        } else if (devices.size() == 2) {
            mMtpDevMainStorageName = (String) devices.toArray()[0];
            mMtpDevSubStorageName = (String) devices.toArray()[1];
            mActionList.add(mMtpDevMainStorageName);
            mActionList.add(mMtpDevSubStorageName);
            dafaultMtpDev = mActionList.indexOf(mMtpDevMainStorageName);
        }

        pasteTargetDialog = new AlertDialog.Builder(this);
        pasteTargetDialog.setTitle(R.string.choose_target_device);
        // The adapter takes the storage names known now, and the label tap passes updated names
        // through setMtpDevName.
        pasteTargetAdt = new PasteStgListAdapter<String>(MainView.this, R.layout.paste_storage_dialog_item, pasteTarList, mMtpDevMainStorageName,mMtpDevSubStorageName);

        // Pad the spinner list with placeholder entries
        if(mActionList.size() == 1 ) {
            mActionList.add("dummy0");
            mActionList.add("dummy1");
            mActionList.add("dummy2");
        } else if(mActionList.size() == 2 ) {
            mActionList.add("dummy0");
            mActionList.add("dummy1");
        }

        if(mActionList.size() == 3 ) {
            mActionList.add("dummy0");
        }
        mActionList.add("dummy");

        LayoutInflater actioninflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = actioninflater.inflate(R.layout.multimode_title_layout, (ViewGroup)findViewById(R.id.root_multimode));

        mTvdummy = (TextView)layout.findViewById(R.id.dummy_text);
        mSpTitle = (Spinner) layout.findViewById(R.id.spinner_multimode);
        mCollectionTitle =(TextView)layout.findViewById(R.id.collection_title);

        mSpTitle.setVisibility(View.INVISIBLE);
        ArrayAdapter<String> actionTitleAdapter = new ArrayAdapter<String>(this, R.layout.spinner_text_layout, mActionList);
        actionTitleAdapter.setDropDownViewResource(R.layout.spinner_text_layout);
        mSpTitle.setAdapter(actionTitleAdapter);

        mTvdummy.setVisibility(View.VISIBLE);
        mTvdummy.setFocusable(true);
        // With no MTP device, dafaultMtpDev was not set above, so the label falls back to internal
        // memory.
        if(mtpManager.getMtpModeSelected() && !devices.isEmpty()){
            mTvdummy.setText(mActionList.get(dafaultMtpDev));
        } else {
            mTvdummy.setText(getString(R.string.internal_memory));
        }
        mTvdummy.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Taps are ignored while the file list is loading or scrolling.
                if(!isUpdatingFileList() && !mIsScrolling) {
                    mActionList.clear();

                    // inMemoryState is the value captured when the action bar was built, while
                    // microSD and OTG state are read again on every tap.
                    if (Environment.MEDIA_MOUNTED.equals(inMemoryState)) {
                        mActionList.add(getString(R.string.internal_memory));
                    }

                    if(!Build.MODEL.equals("almero_sdk_addon")) {
                        String exMemoryState = Environment.get2ndExternalStorageState();
                        if (Environment.MEDIA_MOUNTED.equals(exMemoryState)) {
                            mActionList.add(getString(R.string.microsd));
                        }

                        /* CHECK FEATURE */
                        if( Global.getFeature(0) ){
                            String otgMemoryState = Environment.getOTGStorageState();
                            if (Environment.MEDIA_MOUNTED.equals(otgMemoryState)) {
                                mActionList.add(getString(R.string.otg_storage));
                            }
                        }
                    }

                    devices = mtpManager.getMtpDescList().keySet();
                    if(devices.size() == 1) {
                        mMtpDevMainStorageName = (String) devices.toArray()[0];
                        mActionList.add(mMtpDevMainStorageName);
                        pasteTargetAdt.setMtpDevName(mMtpDevMainStorageName,"");
                    } else if (devices.size() == 2) {
                        mMtpDevMainStorageName = (String) devices.toArray()[0];
                        mMtpDevSubStorageName = (String) devices.toArray()[1];
                        mActionList.add(mMtpDevMainStorageName);
                        mActionList.add(mMtpDevSubStorageName);
                        pasteTargetAdt.setMtpDevName(mMtpDevMainStorageName, mMtpDevSubStorageName);
                    }

                    // Thumbnail creation and attribute publishing stop while the storage dropdown
                    // is open, and onItemSelected turns both back on.
                    ThumbnailCreator.setCancel(true);
                    AttrRefreshHandler.setNotPublish(true);
                    // The spinner itself stays invisible, and this label tap opens its dropdown.
                    mSpTitle.performClick();
                }
            }
        });

        mSpTitle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                ThumbnailCreator.setCancel(false);
                AttrRefreshHandler.setNotPublish(false);
                try {
                    // list types: 0 internal, 1 microSD, 2 OTG, 12 / 13 MTP devices
                    if (position == 0 && !mActionList.get(position).equals("dummy")) {
                        updateListfromDir_async(0, null);
                    } else if (position >= 1 && !mActionList.get(position).equals("dummy")
                            && mActionList.get(position).equals(getString(R.string.microsd))) {
                        updateListfromDir_async(1, null);
                    } else if (   position >= 1 &&
                            !mActionList.get(position).equals("dummy")) {
                        if (mActionList.get(position).equals(getString(R.string.otg_storage)) && Global.getFeature(0)) {
                            updateListfromDir_async(2, null);
                        }
                    }

                    if (position >= 1 &&
                            !mActionList.get(position).equals("dummy")) {
                        if (!mActionList.get(position).equals(getString(R.string.microsd))) {
                            if (!mActionList.get(position).equals(getString(R.string.otg_storage))) {
                                String select = mActionList.get(position);
                                if (select.equals(mMtpDevMainStorageName)) {
                                    updateListfromDir_async(12, null);
                                } else if (select.equals(mMtpDevSubStorageName)) {
                                    updateListfromDir_async(13, null);
                                }
                            }
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                    // Returning here skips the padding, the move back to "dummy" and the menu
                    // refresh below.
                    e.printStackTrace();
                    return;
                }
                // Same padding as in initActionBar. The label tap clears the list without padding
                // it, so the padding is restored here before the selection is parked.
                if(mActionList.size() == 1 ) {
                    mActionList.add("dummy0");
                    mActionList.add("dummy1");
                    mActionList.add("dummy2");
                } else if(mActionList.size() == 2 ) {
                    mActionList.add("dummy0");
                    mActionList.add("dummy1");
                }

                if(mActionList.size() == 3 ) {
                    mActionList.add("dummy0");
                }
                mActionList.add("dummy");
                // Parking the spinner on the trailing "dummy" entry makes the next real pick count
                // as a change, because Spinner reports onItemSelected only when the selection
                // changes. Selecting the dummy position itself loads nothing.
                mSpTitle.setSelection(mActionList.indexOf("dummy"));
                // In MTP mode the menu is rebuilt instead of the path label being refreshed.
                if(mtpManager.getMtpModeSelected()){
                    invalidateOptionsMenu();
                } else {
                    refreshPath();
                }
                remakeMenu(mMenu);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        mActionBar.setCustomView(layout);
        // In MTP mode the spinner starts on the first MTP device. Otherwise it starts parked on
        // "dummy", which loads nothing.
        if(mtpManager.getMtpModeSelected() ) {
            mSpTitle.setSelection(dafaultMtpDev);
        } else {
            mSpTitle.setSelection(mActionList.indexOf("dummy"));
        }
    }

    private void initProgCircle() {
        mProgCircle = (RelativeLayout)findViewById(R.id.progcircle);
        mProgCircle.setOnTouchListener(new View.OnTouchListener() {

            // Consumes every touch so the views under the progress overlay receive none while it
            // is shown.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    private void initListview() {
        mModeCallbackList = new ModeCallbackList();
        mButtonsKeyListener= new ButtonsKeyListener();
        mListview = (CustomListView)findViewById(R.id.listview_main);
        mListview.setAdapter(mListAdapter);
        mListview.setOnItemClickListener(this);
        mListview.setOnTouchListener(this);
        mListview.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        mListview.setMultiChoiceModeListener(mModeCallbackList);
        mListview.setOnKeyListener(mButtonsKeyListener);
        mListview.setOnScrollListener(mScrollListener);
        mListview.setDivider(this.getResources().getDrawable(R.drawable.pt_list_divider_holo_light));
        setMultiCheckListener();
        mListAdapter.setOnChangedCheckStateListener(mMultiCheckListener);


        // View mode 0 shows the grid and 1 shows the list, and each init hides the view that is
        // not in use.
        if(getViewMode() == 0) mListview.setVisibility(View.GONE);
    }

    private void initGridview() {
        mModeCallbackGrid = new ModeCallbackGrid();
        mGridview = (GridView)findViewById(R.id.gridview_main);
        mGridview.setAdapter(mGridAdapter);
        mGridview.setOnItemClickListener(this);
        mGridview.setOnTouchListener(this);
        mGridview.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

        mGridview.setMultiChoiceModeListener(mModeCallbackGrid);
        mGridview.setOnScrollListener(mScrollListener);
        int mode = getViewMode();
        if(mode == 1) mGridview.setVisibility(View.GONE);
    }

    private void initMenuActor() {
        mMenuActor.setOnCompleteMakeNewFolderListener(mCompleteNewFolderListenr);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        // Cleared first so repeated calls rebuild the menu instead of adding duplicate items. The
        // ids added here are the ones remakeMenu looks up.
        mMenu.clear();

        getMenuInflater().inflate(R.menu.search_menu, mMenu);

        mSearchMenuItem = mMenu.add(0, 2, 0, getString(R.string.search)).setIcon(R.drawable.ic_menu_search_holo_light);
        mSearchMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // No search view is attached while the file list is loading.
        if (isUpdatingFileList()) {
            mSearchMenuItem.setActionView(null);
        } else {
            mSearchMenuItem.setActionView(searchInMain.getSearchViewInActionBar());
        }
        mMenu.add(0, 3, 0, getString(R.string.new_folder)).setIcon(R.drawable.actionbar_icon_newfolder_w);

        mMenu.add(0, 4, 0, getString(R.string.paste)).setIcon(R.drawable.actionbar_icon_paste_w);
        mMenu.add(0, 5, 0, getString(R.string.cancel_copy));
        mMenu.add(0, 6, 0, getString(R.string.cancel_cut));

        mMenu.add(0, 7, 0, getString(R.string.search));
        mMenu.add(0, 8, 0, getString(R.string.favorites)).setIcon(R.drawable.actionbar_icon_favorit_w).setVisible(false);
        mMenu.add(0, 9, 0, getString(R.string.new_folder)).setIcon(R.drawable.actionbar_icon_newfolder_w);
        mMenu.add(0, 10, 0, getString(R.string.view_options));
        mMenu.add(0, 11, 0, getString(R.string.sorting_options));
        mMenu.add(0, 12, 0, getString(R.string.capacity));
        mMenu.add(0, 13, 0, getString(R.string.refresh));
        mMenu.add(0, 14, 0, getString(R.string.settings));

        if(mCurrentMode == 1){
            mMenu.findItem(R.id.action_filter).setVisible(true);
        } else {
            mMenu.findItem(R.id.action_filter).setVisible(false);
        }
        searchInMain.onCreateOptionsMenu(mMenu);
        // The top area is hidden for collection modes other than the browser and the search
        // collection, unless the view returns to a collection.
        if(mCollectionMode != 0 && !mReturnToCollection && mCollectionMode != 7){
            findViewById(R.id.top_area).setVisibility(View.GONE);
        }
        remakeMenu(mMenu);
        return super.onCreateOptionsMenu(mMenu);
    }
    // Menu ids: 2 search (action view), 3 new folder button, 4 paste, 5 cancel copy, 6 cancel cut,
    // 7 search, 8 favorites, 9 new folder, 10 view options, 11 sorting, 12 capacity, 13 refresh, 14 settings
    public void remakeMenu(Menu menu){
        if(menu != null){
            // While loading, every item except the search action (id 2) is hidden.
            if(isUpdatingFileList()){
                for(int cnt =0; cnt < menu.size(); cnt++) {
                    MenuItem item = menu.getItem(cnt);
                    if (item.getItemId() != 2)
                        item.setVisible(false);
                }
            } else {
                if (menu != null) {
                    if (mCurrentMode == 0) {
                        menu.findItem(R.id.action_filter).setVisible(false);
                        // With a pending paste, new folder (3) and paste (4) become action buttons
                        // and search moves to the overflow entry (7). Only the cancel entry for
                        // the pending kind, cut or copy, is shown.
                        if (mIsExistPaste) {
                            // New folder is not offered on an MTP camera.
                            if( mtpManager.getMtpModeSelected() && mtpManager.isCamera() ){
                                menu.findItem(3).setVisible(false);
                            }else{
                                menu.findItem(3).setVisible(true);
                            }
                            menu.findItem(9).setVisible(false);
                            menu.findItem(2).setVisible(false);
                            menu.findItem(7).setVisible(true);
                            menu.findItem(2).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                            menu.findItem(3).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                            menu.findItem(4).setVisible(true);
                            menu.findItem(4).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                            if (mIsCut) {
                                menu.findItem(5).setVisible(false);
                                menu.findItem(6).setVisible(true);
                            } else {
                                menu.findItem(5).setVisible(true);
                                menu.findItem(6).setVisible(false);
                            }

                        } else {
                            menu.findItem(3).setVisible(false);
                            menu.findItem(9).setVisible(true);

                            // The search action is not offered while browsing an MTP device.
                            if (mtpManager.getMtpModeSelected()) {
                                menu.findItem(2).setVisible(false);
                            } else {
                                menu.findItem(2).setVisible(true);
                            }
                            menu.findItem(7).setVisible(false);
                            menu.findItem(2).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                            menu.findItem(3).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                            menu.findItem(4).setVisible(false);
                            menu.findItem(4).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

                            menu.findItem(5).setVisible(false);
                            menu.findItem(6).setVisible(false);
                        }
                        if (mCollectionMode != 0){
                            menu.findItem(9).setVisible(false);
                        }
                        menu.findItem(8).setVisible(false);

                        menu.findItem(10).setVisible(true);
                        menu.findItem(11).setVisible(true);
                        menu.findItem(12).setVisible(true);
                        menu.findItem(13).setVisible(true);
                        menu.findItem(14).setVisible(true);

                    } else if (mCurrentMode == 1) {
                        menu.findItem(R.id.action_filter).setVisible(true);
                        menu.findItem(4).setVisible(false);
                        menu.findItem(5).setVisible(false);
                        menu.findItem(6).setVisible(false);
                        menu.findItem(7).setVisible(false);
                        menu.findItem(8).setVisible(false);
                        menu.findItem(9).setVisible(false);
                        menu.findItem(3).setVisible(false);
                        menu.findItem(10).setVisible(false);
                        menu.findItem(11).setVisible(false);
                        menu.findItem(12).setVisible(false);
                        menu.findItem(13).setVisible(false);
                        menu.findItem(14).setVisible(false);
                    }

                    // The search collection hides both search entries in every mode.
                    if (mCollectionMode == 7) {
                        menu.findItem(2).setVisible(false);
                        menu.findItem(7).setVisible(false);
                    }
                }
            }
        }
    }

}
