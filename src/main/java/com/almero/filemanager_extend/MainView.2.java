package com.almero.filemanager_extend;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.drm.DrmManagerClient;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.almero.filemanager_extend.mtphost.MtpManager;
import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.search.view.SearchInMain;
import com.almero.filemanager_extend.share.FileShare;
import com.almero.filemanager_extend.view.CustomListView;
import com.almero.filemanager_extend.view.CustomToast;
import com.almero.filemanager_extend.view.ScrollTextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Main file browser screen. It switches between browsing, search and search-result modes,
 * optionally limited to one collection type. It also handles paste requests passed in the launch
 * intent and offers the shown files over NFC Beam.
 */
public class MainView
extends FileBrowserActivity
implements
AdapterView.OnItemClickListener,
View.OnClickListener,
View.OnTouchListener,
NfcAdapter.CreateBeamUrisCallback,
OptionMenuActor.CompleteAsyncTaskListener
{
	// Modes: -1 none, 0 browser, 1 search, 2 search result
	public static int mCurrentMode = -1;
	public static int mPreviousMode = -1;

	// Collection modes: 0 none, 1 image, 2 movie, 3 music, 4 doc, 5 apk, 7 search
	public int mCollectionMode = 0;

	private OptionMenuActor mMenuActor;
	public MtpManager mtpManager;
	private DrmManagerClient mDrmManagerClient;
	private SearchInMain searchInMain;

	private List<FileItem> mFileList;
	private List<FileItem> mSearchList;
	private List<FileItem> mSelectedList;
	private List<FileItem> mSelectedCopyList;
	private List<FileItem> mSelectedZipList;
	private List<FileItem> mSelectedUnZipList;
	private ArrayList<Integer> mSelectedIndex;
	private List<FileItem> mPastedList;
	private List<FileItem> mCutList;
	private List<FileItem> mZipList;
	private List<String> mDispCutList;

	private int mOrientation = 0;
	private int mOldOrientation = 0;

	private TextView mCollectionTitle;
	private TextView mTvEmpty;
	private ImageView mIvEmpty;
	private ScrollTextView mTvPath;
	private CustomListView mListview;
	private GridView mGridview;

	private Spinner mSpTitle;
	private TextView mTvdummy;
	private ImageButton mPreviousBtn;
	private ImageButton mHomeBtn;
	private ActionBar mActionBar;
	private Toast mExitToast;
	private Toast mNoApplicationToast;
	private Menu mMenu;

	private AlertDialog m_sortDlg = null;
	private AlertDialog m_unzipDlg = null;
	private AlertDialog m_newFolderDlg = null;
	private AlertDialog m_zipDlg = null;
	private AlertDialog progress_dlg;
	private FileItem newlyCreatedFileItem;

	private EditText mUnzipFolderEditText;
	private EditText mNewFolderEditText;
	private EditText mZipNameEditText;

	private ApplicationExecutor applicationExecutor;
	private ApplicationExecutorMTP mApplicationExecutorMTP;
	private ModeCallbackList mModeCallbackList;
	private ModeCallbackGrid mModeCallbackGrid;
	private CopyThread mCopyThread;

	private boolean mNeedUpdateFileList = false;
	private CompressionThread zipThread;

	private SparseBooleanArray mCheckedStates;
	private String mBundleSelected;

	private String mMtpDevMainStorageName = new String();
	private boolean mFromFavorites = false;

	private boolean mIsExistPaste = false;

	private boolean mIsPasteSearch = false;
	private boolean mIsCut = false;

	private MtpHostThread mtpHostThread;

	private boolean isStartedbyCable = false;
	private NfcAdapter mNfcAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		// Strict mode is enabled only for debuggable builds, so release builds never log or
		// drop-box these violations.
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.penaltyDropBox()
			.penaltyLog()
			.build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectActivityLeaks()
					.detectLeakedClosableObjects()
					.detectLeakedRegistrationObjects()
					.detectLeakedSqlLiteObjects()
					.penaltyDropBox()
					.penaltyLog()
			.build());
		}

		// The policies are set before super.onCreate so that they also cover the base class setup.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		Configuration config = getResources().getConfiguration();
		// Both start at the current orientation, so no orientation change is seen at first.
		mOldOrientation = mOrientation = config.orientation;

		mDrmManagerClient = new DrmManagerClient(getApplicationContext());
		mtpManager = mGlobal.getMtpManager();
		searchInMain = new SearchInMain();
		applicationExecutor = new ApplicationExecutor();
		mApplicationExecutorMTP = new ApplicationExecutorMTP();

		mMenuActor = new OptionMenuActor(this);

		mActionBar = getActionBar();

		mTvPath = (ScrollTextView)findViewById(R.id.path);
		mTvPath.setOnTouchListener(this);

		mTvEmpty = (TextView)findViewById(R.id.empty_text);
		mIvEmpty = (ImageView)findViewById(R.id.empty_image);
		mPreviousBtn = (ImageButton)findViewById(R.id.topbtn);
		mHomeBtn = (ImageButton)findViewById(R.id.homebtn);

		mPreviousBtn.setOnClickListener(this);
		mHomeBtn.setOnClickListener(this);

		mCurrentMode = -1;

		mFileList = new ArrayList<FileItem>();
		mSearchList = new ArrayList<FileItem>();
		mSelectedList = new ArrayList<FileItem>();
		mSelectedCopyList = new ArrayList<FileItem>();
		mSelectedZipList = new ArrayList<FileItem>();
		mSelectedUnZipList = new ArrayList<FileItem>();
		mSelectedIndex = new ArrayList<Integer>();
		mPastedList = new ArrayList<FileItem>();
		mCutList = new ArrayList<FileItem>();
		mZipList = new ArrayList<FileItem>();
		mDispCutList = new ArrayList<String>();

		// The thumbnail cache is cleared on every creation, including recreation after a
		// configuration change.
		ThumbnailCreator.removeAllBitmapCached();

		//---------------------------------------------------------------
		// if saved instance state is valid,
		// restore the file list and the search results.
		if(savedInstanceState != null){
			// On recreation the browse list is rebuilt from the file manager's current directory.
			// The search results come back from what onSaveInstanceState stored in mGlobal.
			List<FileItem> list = mGlobal.getFileManager().refreshCurDirFileList();
			for (FileItem fileItem : list) {
				mFileList.add(fileItem);
			}
			mSearchList.addAll(mGlobal.restoreSearchList());

			// These are the index string written by onSaveInstanceState, e.g. "2;5;". The key is
			// absent unless the activity was in search-result mode with a selection.
			mBundleSelected = savedInstanceState.getString("BUNDLE_SELECTED");
		}

		// The adapters are attached before the views and the MTP host are set up, because those
		// steps work on the lists filled above.
		setListAdapter();
		setGridAdapter();

		Intent intent = getIntent();

		startMtpHost(intent, savedInstanceState);

		initActionBar(intent);

		refreshPath();

		initProgCircle();

		initListview();

		initGridview();

		initMenuActor();

		//------------------------------------------------------------------
		{
			mExitToast = new CustomToast(getApplicationContext(), R.string.top_level_directory, Toast.LENGTH_LONG);
			mNoApplicationToast = new CustomToast(getApplicationContext(), R.string.no_available_file, Toast.LENGTH_SHORT);
		}

		// This must run before the setMenuId calls below, which configure the search for the
		// requested collection.
		searchInMain.onCreate(savedInstanceState, this);


		// start from collection panel.
		String collection = intent.getStringExtra("com.almero.filemanager_extend.FileManager.GOTO_GOLLECTION_LIST");
		// An unknown or missing collection value falls back to plain browsing (mode 0).
		if("image".equals(collection)) {
			mCollectionMode = 1;
			mCollectionTitle.setText(R.string.images);
			searchInMain.setMenuId(R.id.search_images_menu);
			mTvEmpty.setText(R.string.no_contents);
			mIvEmpty.setImageResource(R.drawable.icon_non_photo);
		} else if ("movie".equals(collection)) {
			mCollectionMode = 2;
			mCollectionTitle.setText(R.string.movies);
			searchInMain.setMenuId(R.id.search_movies_menu);
			mTvEmpty.setText(R.string.no_contents);
			mIvEmpty.setImageResource(R.drawable.icon_non_video);
		} else if ("music".equals(collection)) {
			mCollectionMode = 3;
			mCollectionTitle.setText(R.string.music);
			searchInMain.setMenuId(R.id.search_music_menu);
			mTvEmpty.setText(R.string.no_contents);
			mIvEmpty.setImageResource(R.drawable.icon_non_music);
		} else if ("doc".equals(collection)) {
			mCollectionMode = 4;
			mCollectionTitle.setText(R.string.documents);
			searchInMain.setMenuId(R.id.search_docs_menu);
			mTvEmpty.setText(R.string.no_contents);
			mIvEmpty.setImageResource(R.drawable.icon_non_file);
		}
		else if ("apk".equals(collection)) {
			mCollectionMode = 5;
			mCollectionTitle.setText(R.string.apk);
			searchInMain.setMenuId(R.id.search_customize_menu);
			mTvEmpty.setText(R.string.no_contents);
			mIvEmpty.setImageResource(R.drawable.icon_non_apk);
		}else if ("search".equals(collection)) {
			mCollectionMode = 7;
			searchInMain.setMenuId(R.id.search_all_item_menu);
		} else {
			mCollectionMode = 0;
			mTvEmpty.setText(R.string.empty_folder);
			mIvEmpty.setImageResource(R.drawable.no_folder_icon);
		}

		mFromFavorites = intent.getBooleanExtra("fromFavorites", false);
		if(mCollectionMode != 0) {
			mTvdummy.setVisibility(View.INVISIBLE);
			mCollectionTitle.setVisibility(View.VISIBLE);
			// The top area stays visible only for collection 7 (search). The other collections
			// hide it.
			if (mCollectionMode != 7)
				findViewById(R.id.top_area).setVisibility(View.GONE);
		}

		// Saved state is restored only in plain browsing. Collection screens always start fresh.
		if(savedInstanceState != null && mCollectionMode == 0) {
			Bundle map = savedInstanceState.getBundle("save");

			if(map != null) {
				int currentmode = map.getInt("currentmode");
				// The saved previous mode becomes the current mode here. The saved current mode is
				// then applied through changeCurrentMode.
				mCurrentMode = map.getInt("previousmode");
				mIsExistPaste = map.getBoolean("existpaste");
				mIsPasteSearch = map.getBoolean("existpastesearch");
				mIsCut = map.getBoolean("cut");

				if(mIsExistPaste) {
					// The pending paste selection is rebuilt from the items' selected flags.
					// mIsPasteSearch decides whether those flags are read from the search results
					// or the browse list.
					if(mIsPasteSearch) {
						for(FileItem tmpItem : mSearchList) {
							if(tmpItem.isSelectedItem()){
								mSelectedList.add(tmpItem);
							}
						}
					} else {
						for(FileItem tmpItem : mFileList) {
							if(tmpItem.isSelectedItem()){
								mSelectedList.add(tmpItem);
							}
						}
					}
				}

				//View recovery
				if(currentmode != 2 || mCurrentMode != 1) {
					changeCurrentMode(currentmode, true);
				}
			}
		} else {
			if (mtpManager.getMtpModeSelected() == true){
				mtpManager.setTarDevice(mMtpDevMainStorageName);
			}
			changeCurrentMode(0, true);
		}


		// This is cleared after the initial load, so the changeCurrentMode call in onResume does
		// not reload the list again.
		mNeedUpdateFileList = false;

		findViewById(R.id.searchResultView).setOnTouchListener(this);

		if (intent != null) {
			boolean gotoFavoriteList = intent.getBooleanExtra("com.almero.filemanager_extend.FileManager.GOTO_FAVORITE_LIST", false);
			// The extra is reset on this intent object, so a later read of the same intent does
			// not reopen favorites.
			intent.putExtra("com.almero.filemanager_extend.FileManager.GOTO_FAVORITE_LIST", false);
			if(gotoFavoriteList) {
				Intent iFavorites = new Intent(this, FavoritesView.class);
				iFavorites.putExtra("path", "");
				startActivityForResult(iFavorites,1);
			} else {
				String path = intent.getStringExtra("com.almero.filemanager_extend.FileManager.GOTO_TARGET_PATH");
				// a target path that no longer exists skips the paste handling below
				boolean pathMissing = false;
				if(path != null && path.length() > 0)
				{
					intent.putExtra("com.almero.filemanager_extend.FileManager.GOTO_TARGET_PATH", "");
					if(new File(path).exists())
					{
						// When launched by cable, the target path is not loaded.
						if(isStartedbyCable){
							//do not execute
						}else{
							updateListfromDir_async(4, new FileItem(new File(path)));
						}
					}
					else
					{
						pathMissing = true;
					}
				}

				// Paste handling runs unless the target path was missing. It is also skipped when
				// the OTG feature is on, the target is the OTG root, and OTG storage is not
				// mounted.
				if (!pathMissing
						&& (!Global.getFeature(0)
						|| !Environment.getOTGStorageDirectory().getAbsolutePath().equals(path)
						|| Environment.MEDIA_MOUNTED.equals(Environment.getOTGStorageState()))){

					String str = intent.getStringExtra("com.almero.filemanager_extend.FileManager.GOTO_PASTE_VIEW");
					if(str != null && str.length() > 0)
					{
						int tarDirListType = intent.getIntExtra("com.almero.filemanager_extend.FileManager.LIST_TYPE", 0);

						// This replaces the empty list created above with the list carried in the
						// intent.
						mSelectedList = intent.getParcelableArrayListExtra("list");
						if(str.equals("cut")){
							cutProc();
							mIsExistPaste = true;
							updateListfromDir_async(tarDirListType, null);
						}
						else if(str.equals("copy")){
							copyProc();
							mIsExistPaste = true;
							updateListfromDir_async(tarDirListType, null);
						}
					}
				}
			}
		}

		if (intent != null) {
			// After this, getIntent returns null, so none of the launch extras above can be
			// handled twice.
			setIntent(null);
		}
		mNfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
		//check if NFC is available
		if (mNfcAdapter != null) {
			// This activity supplies the URIs on demand through createBeamUris.
			mNfcAdapter.setBeamPushUrisCallback(this, this);
		}

	}

	/**
	 * When the current directory lies on unmounted removable storage, this ends any action mode
	 * and resets the title spinner to entry 0. The microSD card is checked first, and OTG storage
	 * only if the path is not on the card.
	 */
	private void checkMediaState() {
		String exMemoryState = Environment.get2ndExternalStorageState();
		String microSDPath = Environment.get2ndExternalStorageDirectory().getPath();
		String otgMemoryState = null, otgStoragePath = null;
		if(Global.getFeature(0) == true) {
			otgMemoryState = Environment.getOTGStorageState();
			otgStoragePath = Environment.getOTGStorageDirectory().getPath();
		}
		String currentPath = mGlobal.getFileManager().getCurrentDir();

		// view mode 0: grid, 1: list
		int viewtype = getViewMode();

		// The length check keeps substring from throwing when the current path is shorter than the
		// storage root.
		if ((currentPath.length() >= microSDPath.length())
				&& (currentPath.substring(0, microSDPath.length()).equals(microSDPath))) {
			if (!Environment.MEDIA_MOUNTED.equals(exMemoryState)) {
				if(mCurrentMode == 0){
					mSpTitle.setSelection(0);
				}
				else if (mCurrentMode == 1){
					if(viewtype == 0)
					{
						mModeCallbackGrid.finishAllActionMode();
					}
					else if (viewtype == 1)
					{
						mModeCallbackList.finishAllActionMode();
					}
					// Only search mode (1) also collapses the expanded search menu item.
					mMenu.findItem(2).collapseActionView();
					mSpTitle.setSelection(0);
				}else if(mCurrentMode == 2){
					if(viewtype == 0)
					{
						mModeCallbackGrid.finishAllActionMode();
					}
					else if (viewtype == 1)
					{
						mModeCallbackList.finishAllActionMode();
					}
					mSpTitle.setSelection(0);
				}
			}
		} else if ( Global.getFeature(0) 
				&& (currentPath.length() >= otgStoragePath.length())
				&& (currentPath.substring(0, otgStoragePath.length()).equals(otgStoragePath))
				&& !Environment.MEDIA_MOUNTED.equals(otgMemoryState)) {
			if(mCurrentMode == 0){
				mSpTitle.setSelection(0);

			}
			else if (mCurrentMode == 1){
				if(viewtype == 0)
				{
					mModeCallbackGrid.finishAllActionMode();
				}
				else if (viewtype == 1)
				{
					mModeCallbackList.finishAllActionMode();
				}
				mMenu.findItem(2).collapseActionView();
				mSpTitle.setSelection(0);
			}else if(mCurrentMode == 2){

				if(viewtype == 0)
				{
					mModeCallbackGrid.finishAllActionMode();
				}
				else if (viewtype == 1)
				{
					mModeCallbackList.finishAllActionMode();
				}
				mSpTitle.setSelection(0);
			}
		}
	}

	@Override
	protected void onDestroy() {

		mMenuActor.doDestroy();
		mMenuActor = null;

		// Background work is told the activity is gone before the fields it may reach are cleared
		// below.
		if(mCopyThread != null)
		{
			mCopyThread.parentDestroyed();
		}

		if(mtpHostThread != null)
		{
			mtpHostThread.stopCopyThread();
			mtpHostThread.parentDestroyed();
		}

		if(mTvPath != null)
		{
			mTvPath = null;
		}
		if(mTvEmpty != null)
		{
			mTvEmpty = null;
		}
		if(mIvEmpty != null)
		{
			mIvEmpty = null;
		}
		if(mPreviousBtn != null)
		{
			mPreviousBtn = null;
		}
		if(mHomeBtn != null)
		{
			mHomeBtn = null;
		}
		if(mListview != null)
		{
			mListview = null;
		}
		if(mGridview != null)
		{
			mGridview = null;
		}
		if(mListAdapter != null)
		{
			// The refresh handler is stopped before recycling, so no refresh runs on a recycled
			// adapter.
			mListAdapter.stopAttrRefreshHandler();
			mListAdapter.recycle();
			mListAdapter = null;
		}
		if(mGridAdapter != null)
		{
			mGridAdapter.stopAttrRefreshHandler();
			mGridAdapter.recycle();
			mGridAdapter = null;
		}
		if(mFileList != null)
		{
			mFileList.clear();
			mFileList = null;
		}
		if(mSearchList != null)
		{
			mSearchList.clear();
			mSearchList = null;
		}
		if(mSelectedList != null)
		{
			mSelectedList.clear();
			mSelectedList = null;
		}
		if(mSelectedCopyList != null)
		{
			mSelectedCopyList.clear();
			mSelectedCopyList = null;
		}
		if(mSelectedZipList != null)
		{
			mSelectedZipList.clear();
			mSelectedZipList = null;
		}
		if(mSelectedUnZipList != null)
		{
			mSelectedUnZipList.clear();
			mSelectedUnZipList = null;
		}
		if(mSelectedIndex != null)
		{
			mSelectedIndex.clear();
			mSelectedIndex = null;
		}
		if(mCutList != null)
		{
			mCutList.clear();
			mCutList = null;
		}
		if(mDispCutList != null)
		{
			mDispCutList.clear();
			mDispCutList = null;
		}
		if(mZipList != null)
		{
			mZipList.clear();
			mZipList = null;
		}
		if(mActionBar != null)
		{
			mActionBar = null;
		}
		if(mExitToast != null)
		{
			mExitToast = null;
		}
		if(mNoApplicationToast != null)
		{
			mNoApplicationToast = null;
		}
		if(mGlobal != null)
		{
			mGlobal = null;
		}
		if(mMenu != null)
		{
			mMenu = null;
		}
		if(newlyCreatedFileItem != null)
		{
			newlyCreatedFileItem = null;
		}
		if(mDrmManagerClient != null)
		{
			mDrmManagerClient.release();
			mDrmManagerClient = null;
		}
		if(searchInMain != null)
		{
			searchInMain.onDestroy();
			searchInMain = null;
		}
		if(applicationExecutor != null)
		{
			applicationExecutor = null;
		}
		if(mApplicationExecutorMTP != null)
		{
			mApplicationExecutorMTP = null;
		}
		if(mModeCallbackList != null)
		{
			mModeCallbackList = null;
		}
		if(mModeCallbackGrid != null)
		{
			mModeCallbackGrid = null;
		}
		if(zipThread != null)
		{
			zipThread.stopCompression();
			zipThread.removeHandler();
			zipThread = null;
		}
		if(mCheckedStates != null)
		{
			mCheckedStates = null;
		}

		if(mNfcAdapter != null)
		{
			mNfcAdapter = null;
		}

		if(mUnzipFolderEditText != null)
		{
			mUnzipFolderEditText = null;
		}
		if(mNewFolderEditText != null)
		{
			mNewFolderEditText = null;
		}
		if(mZipNameEditText != null)
		{
			mZipNameEditText = null;
		}

		if(m_sortDlg != null)
		{
			m_sortDlg.dismiss();
			m_sortDlg = null;
		}
		if(m_unzipDlg != null)
		{
			m_unzipDlg.dismiss();
			m_unzipDlg = null;
		}

		if(m_newFolderDlg != null)
		{
			m_newFolderDlg.dismiss();
			m_newFolderDlg = null;
		}
		if(m_zipDlg != null)
		{
			m_zipDlg.dismiss();
			m_zipDlg = null;
		}
		if(progress_dlg != null)
		{
			progress_dlg.dismiss();
			progress_dlg = null;
		}
		// This receiver is registered in onResume but is unregistered only here, not in onPause.
		if(MtpHostUSBStatusReceiver != null)
		{
			unregisterReceiver(MtpHostUSBStatusReceiver);
		}

		if(mtpManager != null)
		{
			// delete MtpHost tmp files
			mtpManager.removeMtpHostTmpFile();
			mtpManager.removeListener();
			mtpManager.stopImportFile();

			mtpManager = null;
		}
		
		// View bitmaps are released before the explicit collection request and before
		// super.onDestroy.
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		System.gc();
		super.onDestroy();
	}


	@Override
	protected void onResume() {

		super.onResume();
		// On returning, the current mode is re-applied, reloading the list only if
		// mNeedUpdateFileList is set. checkMediaState then runs in case storage was removed
		// meanwhile.
		changeCurrentMode(mCurrentMode, mNeedUpdateFileList);
		checkMediaState();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry file: URIs. Without a data scheme, this filter would match none
		// of them.
		filter.addDataScheme("file");
		// This is paired with the unregisterReceiver call in onPause.
		registerReceiver(mBRSdcard, filter);
		
		refreshDialogIME();
		mtpManager.addListener();

		IntentFilter MptHostFilter = new IntentFilter();
		MptHostFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
		registerReceiver(MtpHostUSBStatusReceiver, MptHostFilter);

	}

	@Override
	protected void onPause() {

		super.onPause();
		unregisterReceiver(mBRSdcard);

		// The share popup is static, so it is dismissed and cleared when the screen leaves the
		// foreground.
		if(FileShare.mSharePopup != null)
		{
			FileShare.mSharePopup.dismiss();
			FileShare.mSharePopup = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBundle("save", saveState());
		mGlobal.saveSearchList(mSearchList);

		// keep the selected item indexes of the search result across recreation
		if(mCurrentMode == 2){
			String selected = "";
			if(mSelectedList.size() > 0){
				List<FileItem> fileList = getFileList();
				for(int i = 0; i < mSelectedList.size(); i++){

					FileItem fi = mSelectedList.get(i);

					for( int j = 0; j< fileList.size(); j++){
						if(fi.equals(fileList.get(j))){
							selected = selected + j + ";";
						}
					}
				}
				// Nothing is written when the selection is empty, so onCreate then reads null.
				outState.putString("BUNDLE_SELECTED", selected);
			}
		}

		super.onSaveInstanceState(outState);
	}

	private Bundle saveState() {
		Bundle bundle = new Bundle();

		// Under these keys onCreate restores previousmode as the current mode and passes
		// currentmode to changeCurrentMode.
		bundle.putInt("currentmode", mCurrentMode);
		bundle.putInt("previousmode", mPreviousMode);
		bundle.putBoolean("existpaste", mIsExistPaste);
		bundle.putBoolean("existpastesearch", mIsPasteSearch);
		bundle.putBoolean("cut", mIsCut);

		if(mCurrentMode == 1)
			bundle.putInt("KEY_MENU_ID", searchInMain.getMenuId()); // file type search 시 어떤 메뉴가 선택되어 있었는지...

		return bundle;
	}
}
