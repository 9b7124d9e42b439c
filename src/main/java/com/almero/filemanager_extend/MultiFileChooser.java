/*
 * Lets the user browse internal, microSD and OTG storage and tick several files, then hands their
 * file Uris back to the caller. Each directory change goes through updateListfromDir_async. It
 * starts an AsyncUpdateListfromDir task, which asks the global file manager for the new listing
 * off the UI thread. On the UI thread, the task's onPostExecute then refills mFileList and
 * mOnlyFileList, rebuilds mSelectedList from mCheckedStates and redraws the path label and action
 * bar title. mCheckedStates, the list view's checked positions and mFileList share the same
 * position numbering, so every navigation clears the selection first. The progress circle's
 * visibility doubles as the "loading" flag that the touch, key, click and menu handlers test
 * before acting.
 */
package com.almero.filemanager_extend;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import stubs.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.StyleSpan;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.filemanager_extend.dialog.SkyWheelSortingPicker;
import com.almero.filemanager_extend.dialog.SkyWheelSortingPickerDialog;
import com.almero.filemanager_extend.dialog.SkyWheelSortingPickerHelper;
import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.view.CustomCheckBox;
import com.almero.filemanager_extend.view.CustomToast;
import com.almero.filemanager_extend.view.ScrollTextView;
import com.almero.filemanager_extend.view.adapter.MultiCheckAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * mGlobal, mListAdapter, mMultiCheckListener, mScrollListener, LIST_MODE and setViewMode are not
 * declared here and come from FileBrowserActivity. The activity is its own item-click listener for
 * the list, click listener for the buttons and touch listener for the list and the path label.
 */
public class MultiFileChooser extends FileBrowserActivity implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener {
    private static final String TAG = "Filemanager";
    /**
     * Read once when the activity is constructed. Both initActionBar and the title click listener
     * test this snapshot, so the internal-memory entry of the root spinner never reflects a later
     * change in that storage's state.
     */
    private final String inMemoryState = Environment.getExternalStorageState();

    private ListView mListview;
    private GridView mGridview;
    private ScrollTextView mTvPath;
    private TextView mTvEmpty;
    private ImageView mIvEmpty;
    private ImageButton mPreviousBtn;
    private ImageButton mHomeBtn;
    private Spinner mSpRootDir;
    private Spinner mSpAllSelect;
    private ImageButton mClearBtn;
    private TextView mTvdummy;

    /**
     * Current listing in display order. Its positions are the keys of mCheckedStates and the
     * positions checked in mListview, so all three have to describe the same listing.
     */
    private List<FileItem> mFileList;
    /**
     * Files chosen so far, kept without duplicates by indexOf checks. completeChoose turns them
     * into the returned Uris, and its emptiness decides what the action bar title shows.
     */
    private List<FileItem> mSelectedList;
    /**
     * Only the plain files of the current listing, with no directories. The title click listener
     * compares its size with mSelectedList to decide whether to offer "select all" or "deselect
     * all".
     */
    private List<FileItem> mOnlyFileList;
    /**
     * Labels of the root spinner. A trailing "dummy" entry is kept selected at rest, so picking a
     * real label changes the selection and fires mRootDirSpinnerListener.
     */
    private ArrayList<String> mActionListRootDir;
    private ArrayAdapter<String> mActionTitleAdapterRootDir; // 선택사항에 대한 리스트.
    /**
     * Labels of the select-all spinner, which uses the same resting "dummy" entry as the root
     * spinner.
     */
    private ArrayList<String> mActionListAllSelect;
    private ArrayAdapter<String> mActionTitleAdapterAllSelect; // 선택사항에 대한 리스트.

    private Toast mExitToast;
    /**
     * Set when the top-level toast is shown. While it is true, the back key reaches
     * super.onKeyDown instead of procedureBackkey. Any touch resets it in dispatchTouchEvent.
     */
    private boolean mExitConfirm = false;

    private Menu menu;
    private AlertDialog m_sortDlg = null;
    /**
     * Shown for the whole of each load. isUpdatingFileList reads its visibility, so it acts as the
     * loading flag.
     */
    private RelativeLayout mProgCircle = null;
    /**
     * Set by MENU_REFRESH and cleared in the next onPostExecute, so the "refreshed" toast appears
     * once per refresh.
     */
    private boolean mIsRefresh = false;

    private ApplicationExecutor applicationExecutor;

    private String mInputExtension;
    private String mInputMimetype;

    private ActionBar mActionBar;

    /**
     * Checked state by list position, created in setListAdapter and passed to the adapter. Both
     * the activity and the key listener write to this same instance.
     */
    private SparseBooleanArray mCheckedStates;

    /**
     * These list types pick which file manager call doInBackground makes. Only
     * LIST_TYPE_SELECTED_DIR uses the path argument.
     */
    public final static int LIST_TYPE_INTERNAL_MEM_HOME = 0;
    public final static int LIST_TYPE_EXTERNAL_MEM_HOME = 1;
    public final static int LIST_TYPE_OTG_MEM_HOME = 2;
    public final static int LIST_TYPE_CURR_DIR = 3;
    public final static int LIST_TYPE_SELECTED_DIR = 4;
    public final static int LIST_TYPE_PREVIOUS_DIR = 5;
    public final static int LIST_TYPE_PARENT_DIR = 6;
    /**
     * Menu ids start at Menu.FIRST and go up by one. onPrepareOptionsMenu relies on there being
     * exactly these three items when it checks menu.size().
     */
    public static final int MENU_DONE = Menu.FIRST;
    public static final int MENU_SORTINGOPTION = Menu.FIRST+1;
    public static final int MENU_REFRESH = Menu.FIRST+2;
    // 마운트상태를 체크하는 브로드캐스터 리시버
    BroadcastReceiver mBRSdcard = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unmounted, removed and eject lead to a recheck; on eject the storage still reads as
            // mounted, so the unmounted that follows is the one that leaves it.
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) { // 마운트됨

            } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                // Any of the three leave-type events triggers the same check, which only acts if
                // the current directory lies on a storage that is no longer mounted.
                checkMediaState();
            } else if (action.equals(Intent.ACTION_MEDIA_REMOVED)) {
                checkMediaState();
            } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                checkMediaState();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        final Intent intent = this.getIntent();
        mInputExtension = intent.getStringExtra("extension");
        mInputMimetype = intent.getType();

        if (null != mInputMimetype) {
            mInputMimetype = mInputMimetype.substring(0,
                    mInputMimetype.indexOf("/"));
            if (mInputMimetype.equals("*")) {
                mInputMimetype = null;
            }
        }

        // Handles item clicks on directory rows. See ApplicationExecutor.
        applicationExecutor = new ApplicationExecutor();

        mActionBar = getActionBar();

        mTvPath = (ScrollTextView) findViewById(R.id.path);
        mTvPath.setOnTouchListener(this);

        mTvEmpty = (TextView) findViewById(R.id.empty_text);
        mIvEmpty = (ImageView) findViewById(R.id.empty_image);
        mPreviousBtn = (ImageButton) findViewById(R.id.topbtn);
        mHomeBtn = (ImageButton) findViewById(R.id.homebtn);
        mPreviousBtn.setOnClickListener(this);
        mHomeBtn.setOnClickListener(this);

        mFileList = new ArrayList<FileItem>();
        mSelectedList = new ArrayList<FileItem>();
        mOnlyFileList = new ArrayList<FileItem>();

        // The order matters. initProgCircle has to precede any load, because onPreExecute shows
        // the circle. initActionBar creates mTvdummy and mClearBtn, which changeActionTitle needs.
        // initListview creates mCheckedStates, which the restore loop below writes to.
        initProgCircle();
        initActionBar();
        initListview();
        initGridview();

        setViewMode(LIST_MODE);

        // Draws the label and button states for whatever directory the file manager currently
        // holds. onPostExecute calls refreshPath again once the first load has finished.
        refreshPath();

        mExitToast = new CustomToast(getApplicationContext(),
                R.string.top_level_directory, Toast.LENGTH_LONG);

        // The restored checks are tied to positions. After the CURR_DIR reload, onPostExecute
        // turns them back into mSelectedList, so they map to the same files only when the reloaded
        // listing has the same order.
        if (savedInstanceState != null) {
            // restore dir and chooser state
            Bundle bundleRestore = savedInstanceState.getBundle("SAVE_DATA");
            final boolean[] savedCheckedStates = bundleRestore
                    .getBooleanArray("CHECKED_STATES");

            for (int i = 0; i < savedCheckedStates.length; i++) {
                if (savedCheckedStates[i]) {
                    mCheckedStates.put(i, true);
                }
            }
            // The saved directory is pushed onto the file manager's path stack before the
            // current-directory load that follows.
            mGlobal.getFileManager().pushPathStack(
                    bundleRestore.getString("CURRENT_DIR"), true);
            updateListfromDir_async(LIST_TYPE_CURR_DIR, null);
        } else { // restore dir and chooser state end
            // A fresh start opens the internal memory home.
            updateListfromDir_async(LIST_TYPE_INTERNAL_MEM_HOME, null);
        }
    }

    /**
     * If the current directory lies on the microSD card or the OTG storage and that storage is no
     * longer mounted, the selection is dropped and the root spinner is set to position 0. That
     * fires mRootDirSpinnerListener, which loads the home whose label sits at position 0. This is
     * internal memory when it was mounted at creation.
     */
    private void checkMediaState() {
        String microSDState = Environment.get2ndExternalStorageState();
        String microSDPath = Environment.get2ndExternalStorageDirectory()
                .getPath();
        String otgMemoryState = null;
        String otgStoragePath = null;
        if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
            otgMemoryState = Environment.getOTGStorageState();
            otgStoragePath = Environment.getOTGStorageDirectory().getPath();
        }

        String currentPath = mGlobal.getFileManager().getCurrentDir();
        // A prefix test done by hand; the length check keeps substring from throwing. For example,
        // current "/storage/sdcard1/DCIM" with microSD path "/storage/sdcard1" matches.
        if (currentPath.length() >= microSDPath.length()
                && currentPath.substring(0, microSDPath.length()).equals(
                microSDPath)) {
            if (!Environment.MEDIA_MOUNTED.equals(microSDState)) {
                if (!mSelectedList.isEmpty())
                    mSelectedList.clear();
                mSpRootDir.setSelection(LIST_TYPE_INTERNAL_MEM_HOME);
            }
        } else if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
            if (currentPath.length() >= otgStoragePath.length()
                    && currentPath.substring(0, otgStoragePath.length()).equals(
                    otgStoragePath)) {
                if (!Environment.MEDIA_MOUNTED.equals(otgMemoryState)) {
                    if (!mSelectedList.isEmpty())
                        mSelectedList.clear();
                    mSpRootDir.setSelection(LIST_TYPE_INTERNAL_MEM_HOME);
                }
            }
        }
    }

    /**
     * Drops view and list references, then recycles the adapter and the window's view tree.
     * Because mFileList becomes null, an AsyncUpdateListfromDir that finishes later skips its
     * onPostExecute body.
     */
    @Override
    protected void onDestroy() {

        if (mTvPath != null) {
            mTvPath = null;
        }

        if (mTvEmpty != null) {
            mTvEmpty = null;
        }

        if (mIvEmpty != null) {
            mIvEmpty = null;
        }

        if (mPreviousBtn != null) {
            mPreviousBtn = null;
        }

        if (mHomeBtn != null) {
            mHomeBtn = null;
        }

        if (mListview != null) {
            mListview = null;
        }

        // recycle is called before the reference is dropped, since after this point nothing else
        // can reach the adapter.
        if (mListAdapter != null) {
            mListAdapter.recycle();
            mListAdapter = null;
        }

        if (mCheckedStates != null) {
            mCheckedStates = null;
        }

        if (mFileList != null) {
            mFileList.clear();
            mFileList = null;
        }

        if (mSelectedList != null) {
            mSelectedList.clear();
            mSelectedList = null;
        }

        if (mOnlyFileList != null) {
            mOnlyFileList.clear();
            mOnlyFileList = null;
        }

        if (mActionListRootDir != null) {
            mActionListRootDir.clear();
            mActionListRootDir = null;
        }

        if (mActionListAllSelect != null) {
            mActionListAllSelect.clear();
            mActionListAllSelect = null;
        }

        if (mActionBar != null) {
            mActionBar = null;
        }

        if (mExitToast != null) {
            mExitToast = null;
        }

        if (mGlobal != null) {
            mGlobal = null;
        }

        if (menu != null) {
            menu = null;
        }

        if (m_sortDlg != null) {
            m_sortDlg = null;
        }

        if (applicationExecutor != null) {
            applicationExecutor = null;
        }

        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        System.gc();
        super.onDestroy();
    }

    /**
     * Rechecks the media state before registering, to catch an unmount that happened while the
     * receiver was unregistered in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkMediaState();
        registerReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume, so the receiver is live only while the activity
        // is in the foreground.
        unregisterReceiver(mBRSdcard);
    }

    /**
     * Saves one flag per position of the current listing plus the current directory. A checked
     * directory position is saved as false, so only file checks survive. For example, [dirA, f1,
     * f2] with positions 0 and 1 checked gives [false, true, false].
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // fix checked state
        final boolean[] savedCheckedStates = new boolean[mFileList.size()];

        for (int i = 0; i < mFileList.size(); i++) {
            if (mFileList.get(i).isFile() && mCheckedStates.get(i)) {
                savedCheckedStates[i] = true;
            } else {
                savedCheckedStates[i] = false;
            }
        }

        Bundle bundle = new Bundle();
        bundle.putBooleanArray("CHECKED_STATES", savedCheckedStates);
        bundle.putString("CURRENT_DIR", mGlobal.getFileManager()
                .getCurrentDir());
        outState.putBundle("SAVE_DATA", bundle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle arg0) {
        super.onRestoreInstanceState(arg0);
    }

    @Override
    protected void setListAdapter() {
        // The adapter is built over the mFileList instance itself. onPostExecute refills that same
        // list in place and then calls notifyDataSetChanged, rather than creating a new adapter.
        mListAdapter = new MultiCheckAdapter(this,
                R.layout.list_item_main_chooser, mFileList);
        mCheckedStates = new SparseBooleanArray();
        mListAdapter.setMultiCheckStates(mCheckedStates);
    }

    @Override
    protected void setGridAdapter() {
        // DO NOTHING !
    }

    /**
     * Needs both mListview and mListAdapter, so initListview calls it only after the list view is
     * bound. If either is missing, no multi-check listener is kept.
     */
    @Override
    protected void setMultiCheckListener() {
        if ((mListview != null) && (mListAdapter != null)) {
            mMultiCheckListener = new MultiCheckListener(this, mListview,
                    mListAdapter);
            mMultiCheckListener.init();
        } else {
            mMultiCheckListener = null;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        CustomCheckBox cb = (CustomCheckBox) buttonView;
        final FileItem fi = mFileList.get(cb.getIndex());
        if (!fi.isDirectory()) {
            mCheckedStates.put(cb.getIndex(), isChecked);
            if (mListview.isItemChecked(cb.getIndex()) != isChecked) {
                mListview.setItemChecked(cb.getIndex(), isChecked);
            }
            if (isChecked) {
                if (mSelectedList.indexOf(fi) == -1) {
                    mSelectedList.add(fi);
                    changeActionTitle();
                }
            } else {// isChecked == false
                if (mSelectedList.indexOf(fi) != -1) {
                    mSelectedList.remove(fi);
                    changeActionTitle();
                }
            }
        }
    }

    /**
     * Media broadcasts carry a file: data Uri. An IntentFilter without the "file" scheme would not
     * match them.
     */
    private void registerReceiver() {
        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        mediaFilter.addDataScheme("file");

        registerReceiver(mBRSdcard, mediaFilter);
    }

    /**
     * With nothing selected, the title names the storage whose home is a prefix of the current
     * path, and the label stays unchanged if none matches. Otherwise it shows the count. For
     * example, 3 selected gives n_selected formatted with 3, hides the home icon and shows the
     * clear button.
     */
    private void changeActionTitle() {

        if (mSelectedList.isEmpty()) {
            final String curPath = mGlobal.getFileManager().getCurrentDir();
            if (curPath.startsWith(mGlobal.getFileManager()
                    .getExternalHomeDir())) {
                mTvdummy.setText(this.getString(R.string.microsd));
            } else if (curPath.startsWith(mGlobal.getFileManager()
                    .getInternalHomeDir())) {
                mTvdummy.setText(this.getString(R.string.internal_memory));
            } else if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
                if (curPath.startsWith(mGlobal.getFileManager()
                        .getOTGHomeDir())) {
                    mTvdummy.setText(this.getString(R.string.otg_storage));
                }
            }
            mActionBar.setDisplayShowHomeEnabled(true);
            mActionBar.setIcon(R.drawable.shortcut_filemanager);
            mClearBtn.setVisibility(View.GONE);
        } else {
            mTvdummy.setText(String.format(
                    this.getString(R.string.n_selected), mSelectedList.size()));
            mActionBar.setDisplayShowHomeEnabled(false);
            mClearBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the path label by replacing the storage home in the current path with its localized
     * form. Outside a home directory, the last path segment is bolded. For example,
     * "/storage/sdcard0/Music/Rock" under internal home "/storage/sdcard0" becomes the
     * internal_pathform text followed by "/Music/Rock", with "Rock" in bold.
     */
    private void refreshPath() {
        String labelPath = new String();

        final String curPath = mGlobal.getFileManager().getCurrentDir();
        if (curPath.startsWith(mGlobal.getFileManager().getExternalHomeDir())) {
            labelPath = replaceStr(
                    curPath,
                    mGlobal.getFileManager().getExternalHomeDir(),
                    String.format(this.getString(R.string.external_pathform),
                            mGlobal.getFileManager().getExternalHomeDir()));
        } else if (curPath.startsWith(mGlobal.getFileManager()
                .getInternalHomeDir())) {
            labelPath = replaceStr(
                    curPath,
                    mGlobal.getFileManager().getInternalHomeDir(),
                    String.format(this.getString(R.string.internal_pathform),
                            mGlobal.getFileManager().getInternalHomeDir()));
        } else if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
            if (curPath.startsWith(mGlobal.getFileManager().getOTGHomeDir())) {
                labelPath = replaceStr(
                        curPath,
                        mGlobal.getFileManager().getOTGHomeDir(),
                        String.format(this.getString(R.string.otg_pathform),
                                mGlobal.getFileManager().getOTGHomeDir()));
            }
        }

        if (mGlobal.getFileManager().isInternalHomeDir()
                || mGlobal.getFileManager().isExternalHomeDir()
                || mGlobal.getFileManager().isOTGHomeDir()) {
            mTvPath.setText(labelPath);
        } else {
            SpannableStringBuilder sps = new SpannableStringBuilder(labelPath);
            // The span starts just after the last "/" of the label, so only the final folder name
            // is bolded.
            sps.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    labelPath.lastIndexOf("/") + 1,
                    labelPath.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTvPath.setText(sps);
        }
        // enable / disable backdir button & homedir button
        if (mGlobal.getFileManager().isInternalHomeDir()
                || mGlobal.getFileManager().isExternalHomeDir()
                || mGlobal.getFileManager().isOTGHomeDir()) {
            mPreviousBtn.setEnabled(false);
            mHomeBtn.setVisibility(View.GONE);
        } else {
            mPreviousBtn.setEnabled(true);
            mHomeBtn.setEnabled(true);
            mHomeBtn.setVisibility(View.VISIBLE);
        }

        mTvPath.pauseScroll();
        mTvPath.startScroll();
    }

    /**
     * The action bar shows a custom view. A text label serves as the visible control, and the two
     * spinners stay invisible. The label's click listener opens them with performClick, so only
     * their drop-down lists are ever seen.
     */
    private void initActionBar() {
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        mActionListRootDir = new ArrayList<String>();
        mActionListAllSelect = new ArrayList<String>();

        if (Environment.MEDIA_MOUNTED.equals(inMemoryState)) {
            mActionListRootDir.add(this.getString(R.string.internal_memory));
        }

        // Secondary and OTG storage are skipped on the build model "almero_sdk_addon".
        if (true != Build.MODEL.equals("almero_sdk_addon")) {
            String exMemoryState = Environment.get2ndExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(exMemoryState)) {
                mActionListRootDir.add(this.getString(R.string.microsd));
            }

            if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
                String otgMemoryState = Environment.getOTGStorageState();
                if (Environment.MEDIA_MOUNTED.equals(otgMemoryState)) {
                    mActionListRootDir.add(this.getString(R.string.otg_storage));
                }
            }
        }

        mActionListRootDir.add("dummy0");
        mActionListRootDir.add("dummy1");
        mActionListRootDir.add("dummy");

        mActionListAllSelect.add(this.getString(R.string.select_all));
        mActionListAllSelect.add(this.getString(R.string.deselect_all));
        mActionListAllSelect.add("dummy");

        final LayoutInflater actioninflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = actioninflater.inflate(
                R.layout.multimode_title_layout_multichooser,
                (ViewGroup) findViewById(R.id.root_multimode));

        mClearBtn = (ImageButton) layout.findViewById(R.id.clear_btn);
        mClearBtn.setOnClickListener(this);

        mTvdummy = (TextView) layout.findViewById(R.id.dummy_text);
        mSpRootDir = (Spinner) layout.findViewById(R.id.spinner_root_dir);
        mSpRootDir.setVisibility(View.INVISIBLE);
        mSpAllSelect = (Spinner) layout.findViewById(R.id.spinner_all_selsect);
        mSpAllSelect.setVisibility(View.INVISIBLE);
        mActionTitleAdapterRootDir = new ArrayAdapter<String>(this,
                R.layout.spinner_text_layout, mActionListRootDir);
        mActionTitleAdapterAllSelect = new ArrayAdapter<String>(this,
                R.layout.spinner_text_layout, mActionListAllSelect);
        mActionTitleAdapterRootDir
                .setDropDownViewResource(R.layout.spinner_text_layout);
        mActionTitleAdapterAllSelect
                .setDropDownViewResource(R.layout.spinner_text_layout);
        mSpRootDir.setAdapter(mActionTitleAdapterRootDir);
        mSpAllSelect.setAdapter(mActionTitleAdapterAllSelect);

        mTvdummy.setVisibility(View.VISIBLE);
        mTvdummy.setFocusable(true);

        mTvdummy.setText(this.getString(R.string.internal_memory));

        mTvdummy.setOnClickListener(mTvDummyClickListener);
        mSpRootDir.setOnItemSelectedListener(mRootDirSpinnerListener);
        mSpAllSelect.setOnItemSelectedListener(mAllSelectSpinnerListener);

        mActionBar.setCustomView(layout);
        // Starting on "dummy" means that any real pick is a selection change. If selecting "dummy"
        // fires a listener, that listener ignores it.
        mSpRootDir.setSelection(mActionListRootDir.indexOf("dummy"));
        mSpAllSelect.setSelection(mActionListAllSelect.indexOf("dummy"));
    }

    /**
     * The progress layer consumes every touch, so the list beneath it cannot be used during a
     * load.
     */
    private void initProgCircle() {
        mProgCircle = (RelativeLayout) findViewById(R.id.progcircle);
        mProgCircle.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * setListAdapter runs first, because it creates both the adapter and mCheckedStates.
     * CHOICE_MODE_MULTIPLE lets the list view keep its own per-position checks, which the code
     * mirrors into mCheckedStates.
     */
    private void initListview() {
        setListAdapter();

        mListview = (ListView) findViewById(R.id.listview_main);
        mListview.setAdapter(mListAdapter);
        mListview.setOnItemClickListener(this);
        mListview.setOnTouchListener(this);
        mListview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListview.setOnScrollListener(mScrollListener);
        mListview.setOnKeyListener(mMultiFileViewKeyListener);
        mListview.setDivider(this.getResources().getDrawable(
                R.drawable.pt_list_divider_holo_light));
        setMultiCheckListener();
        mListAdapter.setOnChangedCheckStateListener(mMultiCheckListener);
    }

    private void initGridview() {
        mGridview = (GridView) findViewById(R.id.gridview_main);
        mGridview.setVisibility(View.GONE);
    }

    /**
     * The menu is kept in a field so the load task can disable and re-enable its items. clear()
     * avoids duplicate items when the menu is recreated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        menu.clear();
        menu.add(0, MENU_DONE, 0, this.getString(R.string.ok))
                .setIcon(R.drawable.actionbar_icon_attach_w)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, MENU_SORTINGOPTION, 0,
                this.getString(R.string.sorting_options))
                .setIcon(R.drawable.actionbar_icon_array_w)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, MENU_REFRESH, 0, this.getString(R.string.refresh))
                .setIcon(R.drawable.actionbar_icon_refresh_w)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // While loading, or while files are selected, only MENU_DONE stays. With no load and an
        // empty selection, sorting and refresh are added back when only one item remains.
        if(this.isUpdatingFileList()){
            // A size of 3 means both optional items are present. The size tests keep the items
            // from being removed twice or added twice. For example, selecting a file leaves 1
            // item, and deselecting everything brings back 3.
            if(menu.size()==3){
                menu.removeItem(MENU_SORTINGOPTION);
                menu.removeItem(MENU_REFRESH);
            }
        }

        if(!this.isUpdatingFileList() && mSelectedList.size()==0) {
            if(menu.size()==1) {
                menu.add(0, MENU_SORTINGOPTION, 0,
                        this.getString(R.string.sorting_options))
                        .setIcon(R.drawable.actionbar_icon_array_w)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                menu.add(0, MENU_REFRESH, 0, this.getString(R.string.refresh))
                        .setIcon(R.drawable.actionbar_icon_refresh_w)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }else{
            if(menu.size()==3) {
                menu.removeItem(MENU_SORTINGOPTION);
                menu.removeItem(MENU_REFRESH);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While loading, no item action runs; the call goes straight to super.
        if (this.isUpdatingFileList()) {
            return super.onOptionsItemSelected(item);
        } else {
            switch (item.getItemId()) {
                case MENU_DONE:
                completeChoose();

                break;
                case MENU_SORTINGOPTION:
                    final int sortOption1 = mGlobal.getSettingDB()
                            .getProperty_SortingOption1();
                    int sortOption2 = mGlobal.getSettingDB()
                            .getProperty_SortingOption2();

                    // For main types 1 and 2, the dialog shows the sub-type inverted, and
                    // onSortSet inverts it back before storing. For example, a stored main type 1
                    // with sub-type 0 opens the dialog at 1, and picking 1 there stores 0 again.
                    if (isInverseSubtype(sortOption1)) {
                        if (sortOption2 == 0)
                            sortOption2 = 1;
                        else
                            sortOption2 = 0;
                    }

                    m_sortDlg = new SkyWheelSortingPickerDialog(this,
                            SortPickerListener, sortOption1, sortOption2, SkyWheelSortingPickerHelper.SORT_DLG_TYPE_NORMAL);
                    m_sortDlg.show();
                    break;

                case MENU_REFRESH:
                    mIsRefresh = true;
                    updateListfromDir_async(LIST_TYPE_CURR_DIR, null);
                    break;
            }

            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * True only for main types 1 and 2. Types 0 and 3, and any other value, give false.
     */
    private boolean isInverseSubtype(int mainType) {
        boolean isInverse = false;
        switch (mainType) {
            case 0:
                isInverse = false;
                break;
            case 1:
                isInverse = true;
                break;
            case 2:
                isInverse = true;
                break;
            case 3:
                isInverse = false;
                break;
            default:
                break;
        }
        return isInverse;
    }

    /**
     * Rebinding the adapter and invalidating its data redraws the rows for the new configuration.
     * invalidateOptionsMenu rebuilds the menu, and menu.close() dismisses a menu left open.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        invalidateOptionsMenu();
        mListview.setAdapter(mListAdapter);
        mListAdapter.notifyDataSetInvalidated();
        menu.close();
    }

    /**
     * Only directory rows navigate on click. File rows are checked through the checkbox and the
     * multi-check listener instead.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
                            long id) {
        if (mFileList.get(position).isDirectory()) {
            applicationExecutor.execute(mFileList.get(position));
        }
    }

    public void onClick(View v) {

        // Clicks are ignored during a load. The selection is cleared before any button acts,
        // because each button either leaves the listing or unchecks everything.
        if (!isUpdatingFileList()) {
            mSelectedList.clear();
            mCheckedStates.clear();

            switch (v.getId()) {
                case R.id.clear_btn: // clear_btn(dummy)
                    deselectAll();
                    break;

                case R.id.homebtn:
                    procedureHomeDir();
                    break;

                // The up button and any other unrecognized view id go to the parent directory.
                case R.id.topbtn:
                default:
                    procedureParentDir();
                    break;
            }
        }

    }

    /**
     * Replaces every occurrence of old_str, not only a leading one. For example, "/a/b" with "/a"
     * and "X": the match at 0 appends "X", from_idx becomes 2, no further match is found, and "/b"
     * is appended, giving "X/b". When nothing matches, from_idx stays 0 and content is returned
     * unchanged.
     */
    private String replaceStr(String content, String old_str, String new_str) {
        StringBuffer sb = new StringBuffer();
        int from_idx = 0;
        int to_idx = 0;
        while ((to_idx = content.indexOf(old_str, from_idx)) >= 0) {
            sb.append(content.substring(from_idx, to_idx));
            sb.append(new_str);
            from_idx = to_idx + old_str.length();
        }

        // from_idx is still 0 only when no match was found, because a match always moves it past
        // the matched text.
        if (from_idx == 0)
            sb.append(content);
        else if (from_idx < content.length())
            sb.append(content.substring(from_idx));

        return sb.toString();
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent evt) {
        switch (keycode) {
            // While loading, back is swallowed. When mExitConfirm is already true, the case falls
            // through to super.onKeyDown, so a second back press at a home directory does the
            // default back action.
            case KeyEvent.KEYCODE_BACK:
                if (!isUpdatingFileList()) {
                    if (!mExitConfirm) {
                        procedureBackkey(true);
                        return true;
                    }
                } else
                    return true;
        }

        return super.onKeyDown(keycode, evt);
    }

    /**
     * Any touch cancels the exit toast and resets the confirm flag, so the two back presses must
     * come without a touch in between.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mExitToast.cancel();
        mExitConfirm = false;
        return super.dispatchTouchEvent(ev);
    }

    /**
     * At a storage home, the first back press only shows the toast and arms mExitConfirm.
     * Elsewhere, back goes to the previous directory from the file manager's history, not
     * necessarily the parent.
     */
    private void procedureBackkey(boolean isBackkey) {
        if (mGlobal.getFileManager().isInternalHomeDir()
                || mGlobal.getFileManager().isExternalHomeDir()
                || mGlobal.getFileManager().isOTGHomeDir()) {
            if (!mExitConfirm && isBackkey) {
                mExitToast.show();
                mExitConfirm = true;
            }
        } else {
            mCheckedStates.clear();
            mSelectedList.clear();

            updateListfromDir_async(LIST_TYPE_PREVIOUS_DIR, null);
        }
    }

    /**
     * Does nothing at a storage home. Otherwise, doInBackground computes the parent from the
     * current directory with File.getParent.
     */
    private void procedureParentDir() {
        if (mGlobal.getFileManager().isInternalHomeDir()
                || mGlobal.getFileManager().isExternalHomeDir()
                || mGlobal.getFileManager().isOTGHomeDir()) {
        } else {
            mCheckedStates.clear();
            mSelectedList.clear();

            updateListfromDir_async(LIST_TYPE_PARENT_DIR, null);
        }
    }

    /**
     * Checks all selected files for existence before building anything, so one missing file aborts
     * the whole result with a toast. An empty selection shows "select files" and the activity
     * stays open. The launching intent itself is reused as the result, with the file Uris under
     * "UriList".
     */
    private void completeChoose() {
        if (!isUpdatingFileList()) {
            for (FileItem file : mSelectedList) {
                if (!file.exists()) {
                    new CustomToast(this, R.string.no_exist_file,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            final Intent intent = getIntent();

            final ArrayList<Uri> uris = new ArrayList<Uri>();
            for (FileItem file : mSelectedList) {
                uris.add(Uri.fromFile(file.getFile()));
            }
            if (uris.size() == 0) {
                new CustomToast(this, R.string.select_files, Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            intent.putParcelableArrayListExtra("UriList", uris);
            setResult(RESULT_OK, intent);

            this.finish();
        }
    }

    private void procedureHomeDir() {
        String path = mGlobal.getFileManager().getCurrentDir();

        // The selection is cleared even when no home prefix matches below and no load starts.
        mCheckedStates.clear();
        mSelectedList.clear();

        // The microSD home is tested first and by prefix, as in changeActionTitle, so one that
        // lies under the internal home is still its own. The others use contains.
        if (path.startsWith(mGlobal.getFileManager().getExternalHomeDir())) {
            updateListfromDir_async(LIST_TYPE_EXTERNAL_MEM_HOME, null);
        } else if (path.contains(mGlobal.getFileManager().getInternalHomeDir())) {
            updateListfromDir_async(LIST_TYPE_INTERNAL_MEM_HOME, null);
        } else if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
            if (path.contains(mGlobal.getFileManager().getOTGHomeDir()))
                updateListfromDir_async(LIST_TYPE_OTG_MEM_HOME, null);
        }
    }

    /**
     * Unlike the deselect-all spinner entry, this clears mCheckedStates instead of writing false
     * for every position.
     */
    private void deselectAll() {
        mSelectedList.clear();
        mCheckedStates.clear();

        for (int i = 0; i < mFileList.size(); i++) {
            mListview.setItemChecked(i, false);
        }
        changeActionTitle();
    }

    /**
     * During a load, every touch on the list or path label is consumed. On the path label, a press
     * stops the automatic scroll and installs ScrollingMovementMethod so the text can be dragged.
     * Release sets the view selected again, which a TextView marquee needs in order to run.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean retValue = false;
        if(isUpdatingFileList()){
            retValue = true;
            return retValue;
        }
        switch (v.getId()) {
            case R.id.listview_main:
                // List touches are handed to the multi-check listener, and its return value
                // decides whether the list view still sees the event.
                retValue = mMultiCheckListener.onTouch(v, event);
                break;
            case R.id.path:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ScrollTextView) v).pauseScroll();
                    v.setSelected(false);
                    ((ScrollTextView) v)
                            .setMovementMethod(new ScrollingMovementMethod());
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setSelected(true);
                }
                break;
            default:
                break;
        }
        return retValue;
    }

    public ListView getListView() {
        return mListview;
    }

    /**
     * Position-based counterpart of onCheckedChanged. It updates only mSelectedList and the title,
     * not mCheckedStates or the list view, and it does not skip directory rows.
     */
    public void setSelectedList(int position, boolean bChecked) {
        final FileItem fi = mFileList.get(position);
        if (bChecked) {
            if (mSelectedList.indexOf(fi) == -1) {
                mSelectedList.add(fi);
            }
        }
        else {
            if (mSelectedList.indexOf(fi) != -1) {
                mSelectedList.remove(fi);
            }
        }
        changeActionTitle();
    }


    /**
     * True from onPreExecute until onPostExecute hides the circle.
     */
    public boolean isUpdatingFileList() {
        return mProgCircle.getVisibility() == View.VISIBLE;
    }

    /**
     * Each call makes a new task instance. Only LIST_TYPE_SELECTED_DIR passes a real path; the
     * others pass "", which doInBackground ignores. An unknown list type starts nothing.
     */
    public void updateListfromDir_async(int listType, String path){
        switch(listType){
            case LIST_TYPE_INTERNAL_MEM_HOME:
                AsyncUpdateListfromDir updateListForInternalHome = new AsyncUpdateListfromDir(LIST_TYPE_INTERNAL_MEM_HOME);
                updateListForInternalHome.execute("");
                break;
            case LIST_TYPE_EXTERNAL_MEM_HOME:
                AsyncUpdateListfromDir updateListForExternalHome = new AsyncUpdateListfromDir(LIST_TYPE_EXTERNAL_MEM_HOME);
                updateListForExternalHome.execute("");
                break;
            case LIST_TYPE_OTG_MEM_HOME:
                AsyncUpdateListfromDir updateListForOTGHome = new AsyncUpdateListfromDir(LIST_TYPE_OTG_MEM_HOME);
                updateListForOTGHome.execute("");
                break;
            case LIST_TYPE_CURR_DIR:
                AsyncUpdateListfromDir updateListForCurrDir = new AsyncUpdateListfromDir(LIST_TYPE_CURR_DIR);
                updateListForCurrDir.execute("");
                break;
            case LIST_TYPE_SELECTED_DIR:
                AsyncUpdateListfromDir updateListForSelectedDir = new AsyncUpdateListfromDir(LIST_TYPE_SELECTED_DIR);
                updateListForSelectedDir.execute(path);
                break;
            case LIST_TYPE_PREVIOUS_DIR:
                AsyncUpdateListfromDir updateListForPreviousDir = new AsyncUpdateListfromDir(LIST_TYPE_PREVIOUS_DIR);
                updateListForPreviousDir.execute("");
                break;
            case LIST_TYPE_PARENT_DIR:
                AsyncUpdateListfromDir updateListForParentDir = new AsyncUpdateListfromDir(LIST_TYPE_PARENT_DIR);
                updateListForParentDir.execute("");
                break;

        }
    }

    /**
     * doInBackground only calls the file manager. All view, menu and shared list updates happen in
     * onPreExecute and onPostExecute on the UI thread.
     */
    public class AsyncUpdateListfromDir extends AsyncTask<String, Void, Void> {

        /**
         * Listing returned by the file manager, copied into mFileList in onPostExecute.
         */
        private List<FileItem> mList;
        private List<FileItem> mTempList;
        private String mPath;
        private int mListType;
        // Taken when the task is made: onDestroy nulls the activity's mGlobal while
        // doInBackground may still be running.
        private final Global mGlobal = MultiFileChooser.this.mGlobal;

        public AsyncUpdateListfromDir(int listType){

            mListType = listType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgCircle.setVisibility(View.VISIBLE);
            if(menu != null){
                if (menu.findItem(MENU_DONE) != null) {
                    menu.findItem(MENU_DONE).setEnabled(false);
                }
                if (menu.findItem(MENU_SORTINGOPTION) != null) {
                    menu.findItem(MENU_SORTINGOPTION).setEnabled(false);
                }
                if (menu.findItem(MENU_REFRESH) != null) {
                    menu.findItem(MENU_REFRESH).setEnabled(false);
                }
            }
            mListAdapter.stopAttrRefreshHandler();
        }

        @Override
        protected Void doInBackground(String... strings) {
            mTempList = new ArrayList<FileItem>();
            switch(mListType){
                case LIST_TYPE_INTERNAL_MEM_HOME:
                    mList = mGlobal.getFileManager().setInternalMemoryHomeDir();
                    break;
                case LIST_TYPE_EXTERNAL_MEM_HOME:
                    mList = mGlobal.getFileManager().setExternalMemoryHomeDir();
                    break;
                case LIST_TYPE_OTG_MEM_HOME:
                    mList = mGlobal.getFileManager().setOTGMemoryHomeDir();
                    break;
                case LIST_TYPE_CURR_DIR:
                    mList = mGlobal.getFileManager().refreshCurDirFileList();
                    break;
                case LIST_TYPE_SELECTED_DIR:
                    mPath = strings[0];
                    mList = mGlobal.getFileManager().goSelectedDir(mPath, false);
                    break;
                case LIST_TYPE_PREVIOUS_DIR:
                    mList = mGlobal.getFileManager().goPreviousDir();
                    break;
                case LIST_TYPE_PARENT_DIR:
                    mList = mGlobal.getFileManager().goSelectedDir( (new File(mGlobal.getFileManager().getCurrentDir())).getParent() , true);
                    break;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // mFileList is null only after onDestroy, so a task that finishes late changes
            // nothing.
            if(mFileList != null) {
                mFileList.clear();
                mFileList.addAll(mList);

                // Rebuilt from the new listing so that the select-all choice in the title listener
                // compares against the current files.
                mOnlyFileList.clear();
                for (FileItem f : mFileList) {
                    if (f.isFile())
                        mOnlyFileList.add(f);
                }


                if (mIsRefresh) {
                    new CustomToast(getApplicationContext(),
                            R.string.refreshed, Toast.LENGTH_SHORT).show();
                    mIsRefresh = false;
                }

                // The circle is hidden before invalidateOptionsMenu, so the menu rebuild sees that
                // loading has finished.
                mProgCircle.setVisibility(View.INVISIBLE);

                if (mFileList.size() != 0) {
                    mTvEmpty.setVisibility(View.INVISIBLE);
                    mIvEmpty.setVisibility(View.INVISIBLE);
                    mListview.setVisibility(View.VISIBLE);
                } else {
                    mTvEmpty.setVisibility(View.VISIBLE);
                    mIvEmpty.setVisibility(View.VISIBLE);
                    mListview.setVisibility(View.GONE);
                }
                mListAdapter.startAttrRefreshHandler();
                mListAdapter.notifyDataSetChanged();
                // Each load scrolls back to the first row.
                mListview.setSelectionFromTop(0, 0);

                if (menu != null) {
                    if (menu.findItem(MENU_DONE) != null) {
                        menu.findItem(MENU_DONE).setEnabled(true);
                    }
                    if (menu.findItem(MENU_SORTINGOPTION) != null) {
                        menu.findItem(MENU_SORTINGOPTION).setEnabled(true);
                    }
                    if (menu.findItem(MENU_REFRESH) != null) {
                        menu.findItem(MENU_REFRESH).setEnabled(true);
                    }
                }
                invalidateOptionsMenu();
                // Turns checked positions back into mSelectedList. After navigation mCheckedStates
                // has been cleared, so this only adds items for a restored state or for a reload
                // that kept the checks, such as a sort.
                for (int i = 0; i < mFileList.size(); i++) {
                    if (mCheckedStates.get(i)) {
                        final FileItem fi = mFileList.get(i);
                        if (mSelectedList.indexOf(fi) == -1) {
                            mSelectedList.add(fi);
                        }
                    }
                }
                // refreshPath and changeActionTitle run last, after the file manager has moved and
                // the selection has been rebuilt.
                refreshPath();
                changeActionTitle();
            }
        }
    }

    /**
     * Target of list item clicks. Only directories are acted on. The selection is cleared first,
     * then a readable directory is loaded by its file name, and an unreadable one only shows a
     * toast.
     */
    private class ApplicationExecutor {

        private void execute(FileItem currItem) {
            if (currItem == null)
                return;

            if (currItem.isDirectory() == true) {
                mCheckedStates.clear();
                mSelectedList.clear();
                if (currItem.canRead())
                    updateListfromDir_async(LIST_TYPE_SELECTED_DIR, currItem.getFileName());
                else
                    new CustomToast(MultiFileChooser.this,
                            R.string.cannot_read_folder, Toast.LENGTH_SHORT)
                            .show();
            }
        }
    }

    // Root directory spinner item selection listener.
    private AdapterView.OnItemSelectedListener mRootDirSpinnerListener = new AdapterView.OnItemSelectedListener() {
        // Ignores the resting "dummy" entry. A real pick clears the selection and loads that
        // storage's home. refreshPath runs before the load finishes, and onPostExecute calls it
        // again once the move is done.
        @Override
        public void onItemSelected(AdapterView<?> parentView, View view,
                                   int position, long id) {

            if (!mSpRootDir.getSelectedItem().equals("dummy")) {

                mSelectedList.clear();
                mCheckedStates.clear();

                if (mSpRootDir.getSelectedItem().equals(
                        MultiFileChooser.this.getString(R.string.internal_memory))) {
                    updateListfromDir_async(LIST_TYPE_INTERNAL_MEM_HOME, null);
                    refreshPath();
                } else if (mSpRootDir.getSelectedItem().equals(
                        MultiFileChooser.this.getString(R.string.microsd))) {
                    updateListfromDir_async(LIST_TYPE_EXTERNAL_MEM_HOME, null);
                    refreshPath();
                } else if (mSpRootDir.getSelectedItem().equals(
                        MultiFileChooser.this.getString(R.string.otg_storage))) {
                    if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
                        updateListfromDir_async(LIST_TYPE_OTG_MEM_HOME, null);
                        refreshPath();
                    }
                }

                // The title listener rebuilt the list with only mounted storage labels, so it is
                // padded back to four entries ending in "dummy". For example, [internal, microsd]
                // becomes [internal, microsd, dummy0, dummy] and the selection moves to index 3,
                // ready for the next pick.
                if (mActionListRootDir.size() == 1) {
                    mActionListRootDir.add("dummy1");
                    mActionListRootDir.add("dummy0");
                    mActionListRootDir.add("dummy");
                } else if (mActionListRootDir.size() == 2) {
                    mActionListRootDir.add("dummy0");
                    mActionListRootDir.add("dummy");
                } else if (mActionListRootDir.size() == 3) {
                    mActionListRootDir.add("dummy");
                }

                mActionTitleAdapterRootDir.notifyDataSetChanged();
                mSpRootDir.setSelection(mActionListRootDir.indexOf("dummy"));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    };

    // Select all / deselect all spinner item selection listener.
    private AdapterView.OnItemSelectedListener mAllSelectSpinnerListener = new AdapterView.OnItemSelectedListener() {
        // Also ignores "dummy". Deselect writes false for every position. Select checks only file
        // rows and adds them once each, using indexOf to find each row's position.
        @Override
        public void onItemSelected(AdapterView<?> parentView, View view,
                                   int position, long id) {

            if (!mSpAllSelect.getSelectedItem().equals("dummy")) {

                if (mSpAllSelect.getSelectedItem().equals(
                        MultiFileChooser.this.getString(R.string.deselect_all))) {
                    mSelectedList.clear();

                    for (int i = 0; i < mFileList.size(); i++) {
                        mListview.setItemChecked(i, false);
                        mCheckedStates.put(i, false);
                    }
                } else if (mSpAllSelect.getSelectedItem().equals(
                        MultiFileChooser.this.getString(R.string.select_all))) {
                    mSelectedList.clear();
                    for (FileItem f : mFileList) {
                        if (f.isFile()) {
                            int index = mFileList.indexOf(f);
                            mListview.setItemChecked(index, true);
                            mCheckedStates.put(index, true);
                            if (mSelectedList.indexOf(f) == -1)
                                mSelectedList.add(f);
                        }
                    }

                }

                // The title listener left a single label in the list. Appending "dummy" and
                // selecting it, which is index 1, returns the spinner to rest so that picking the
                // same option again fires this listener.
                mActionListAllSelect.add("dummy");

                mSpAllSelect.setSelection(mActionListAllSelect.indexOf("dummy"));
                changeActionTitle();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    /**
     * Stores the chosen main type and undoes the dialog's inversion for types 1 and 2. It then
     * reloads the current directory so the listing appears in the new order.
     */
    private SkyWheelSortingPickerDialog.OnSortSetListener SortPickerListener = new SkyWheelSortingPickerDialog.OnSortSetListener() {
        public void onSortSet(SkyWheelSortingPicker view, int mainType,
                              int subType) {
            mGlobal.getSettingDB().setProperty_SortingOption1(mainType);
            if (isInverseSubtype(mainType)) {
                if (subType == 0)
                    mGlobal.getSettingDB().setProperty_SortingOption2(1);
                else
                    mGlobal.getSettingDB().setProperty_SortingOption2(0);
            } else
                mGlobal.getSettingDB().setProperty_SortingOption2(subType);
            updateListfromDir_async(LIST_TYPE_CURR_DIR, null);
        }
    };

    /**
     * With nothing selected, the click rebuilds the root list from the current mount states
     * (internal memory uses the creation-time snapshot) and opens that spinner; during a load it
     * does nothing. With a selection, the all-select list becomes one option. For example, 5 files
     * with 2 selected offers "select all", and 5 of 5 selected offers "deselect all".
     */
    private View.OnClickListener mTvDummyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mSelectedList.isEmpty()) {
                if(isUpdatingFileList()){
                    //progress job is doing. so, block SpinnerItem;
                    return ;
                }else{
                    mActionListRootDir.clear();
                    if (Environment.MEDIA_MOUNTED.equals(inMemoryState))
                        mActionListRootDir
                                .add(MultiFileChooser.this
                                        .getString(R.string.internal_memory));

                    if (true != Build.MODEL.equals("almero_sdk_addon")) {
                        String exMemoryState = Environment
                                .get2ndExternalStorageState();
                        if (Environment.MEDIA_MOUNTED.equals(exMemoryState))
                            mActionListRootDir
                                    .add(MultiFileChooser.this
                                            .getString(R.string.microsd));
                        if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
                            String otgMemoryState = Environment
                                    .getOTGStorageState();
                            if (Environment.MEDIA_MOUNTED.equals(otgMemoryState))
                                mActionListRootDir
                                        .add(MultiFileChooser.this
                                                .getString(R.string.otg_storage));
                        }
                    }
                    mSpRootDir.performClick();
                }

            } else {
                if (mOnlyFileList.size() > mSelectedList.size()) {
                    mActionListAllSelect.clear();
                    mActionListAllSelect.add(MultiFileChooser.this.getString(R.string.select_all));
                } else if (mOnlyFileList.size() == mSelectedList.size()) {
                    mActionListAllSelect.clear();
                    mActionListAllSelect.add(MultiFileChooser.this.getString(R.string.deselect_all));
                }
                mSpAllSelect.performClick();
            }
        }
    };

    /**
     * ENTER toggles on key up and DPAD_CENTER on key down, so each press toggles the focused row
     * once. Only mCheckedStates and the adapter are updated, not mSelectedList. Returning false
     * lets the list view handle the key as well.
     */
    private View.OnKeyListener mMultiFileViewKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    final boolean savedChecked = mCheckedStates.get(mListview
                            .getSelectedItemPosition());
                    mCheckedStates.put(mListview.getSelectedItemPosition(),
                            savedChecked == true ? false : true);
                    mListAdapter.notifyDataSetChanged();
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    final boolean savedChecked = mCheckedStates.get(mListview
                            .getSelectedItemPosition());
                    mCheckedStates.put(mListview.getSelectedItemPosition(),
                            savedChecked == true ? false : true);
                    mListAdapter.notifyDataSetChanged();
                }
            }
            return false;
        }
    };
}
