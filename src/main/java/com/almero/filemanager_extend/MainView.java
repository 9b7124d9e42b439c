package com.almero.filemanager_extend;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.drm.DrmManagerClient;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.filemanager_extend.dialog.SkyWheelSortingPicker;
import com.almero.filemanager_extend.dialog.SkyWheelSortingPickerDialog;
import com.almero.filemanager_extend.dialog.SkyWheelSortingPickerHelper;
import com.almero.filemanager_extend.mtphost.MtpManager;
import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.search.view.SearchInMain;
import com.almero.filemanager_extend.view.CustomListView;
import com.almero.filemanager_extend.view.ScrollTextView;
import com.almero.filemanager_extend.view.adapter.PasteStgListAdapter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Main browser screen. It covers local storage, the media collections, search, multi-select and
 * MTP host browsing. It also handles SD-card and USB-detach broadcasts.
 */
public class MainView extends FileBrowserActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
View.OnTouchListener,
NfcAdapter.CreateBeamUrisCallback,
OptionMenuActor.CompleteAsyncTaskListener{
	private static final String BUNDLE_SELECTED = "BUNDLE_SELECTED";

    /* Message define */
    public static final int COUNT_UPDATE       	= 0;
    /**
     * GET_OBJECT_LIST and PROGRESS_DISMISS both equal 3. They can only be told apart by which
     * handler receives the message.
     */
    public static final int FILENAME_UPDATE    	= 2;
    public static final int GET_OBJECT_LIST    	= 3;
    public static final int PROGRESS_UPDATE    	= 1;
    public static final int PROGRESS_DISMISS   	= 3;
    public static final int NO_FILES	    	= 4;
    public static final int OVERWRITE_DIALOG   	= 6;
    public static final int NO_SPACE_LEFT   	= 7;
    public static final int MTP_OVERWRITE_DIALOG   	= 9;
    public static final int SAME_ITEM	    	= 5;
    public static final int NAME_MAX	    	= 64;
    public static final int LIST_UPDATE	    	= 8;
    public static final int MTP_PROGRESS_RENEW = 10;
    public static final int MTP_PROGRESS_DISMISS = 11;

    /**
     * Compile-time constant, so the compiler can drop any branch gated on it being false.
     */
    public static final boolean MTP_HOST_FEATURE = true;

    /* File Directory */
    public static final int LIST_TYPE_OTG_MEM_HOME 		= 2;
    /**
     * Storage roots take 0 to 2, with OTG at 2. Navigation requests take 3 to 6 and collections 7
     * to 11. A switch over list types relies on these values not overlapping.
     */
    public static final int LIST_TYPE_INTERNAL_MEM_HOME = 0;
    public static final int LIST_TYPE_EXTERNAL_MEM_HOME = 1;

    public static final int LIST_TYPE_CURR_DIR 			= 3;
    public static final int LIST_TYPE_SELECTED_DIR 		= 4;
    public static final int LIST_TYPE_PREVIOUS_DIR 		= 5;
    public static final int LIST_TYPE_PARENT_DIR 		= 6;

    public static final int LIST_TYPE_COLLECTION_IMAGE 	= 7;
    public static final int LIST_TYPE_COLLECTION_MOVIE 	= 8;
    public static final int LIST_TYPE_COLLECTION_MUSIC 	= 9;
    public static final int LIST_TYPE_COLLECTION_DOC   	= 10;
    public static final int LIST_TYPE_COLLECTION_APK   	= 11;

    /**
     * MTP list types 12 to 17 are the MTP-side counterparts of the local navigation types 3 to 6.
     * The MTP side adds main and sub storage homes.
     */
    public static final int LIST_TYPE_MTP_MAIN_HOME 	= 12;
    public static final int LIST_TYPE_MTP_SUB_HOME 		= 13;
    public static final int LIST_TYPE_MTP_CURR_DIR 		= 14;
    public static final int LIST_TYPE_MTP_PARENT_DIR 	= 15;
    public static final int LIST_TYPE_MTP_PREVIOUS_DIR 	= 16;
    public static final int LIST_TYPE_MTP_SELECTED_DIR 	= 17;

    /**
     * A separate message space for the wait, zip and unzip progress handlers. These values overlap
     * the public message defines above, so they are only meaningful to those handlers.
     */
    private static final int START_WAITPROGRESS          = 0;
    private static final int END_WAITPROGRESS            = 1;
    private static final int START_THREAD                = 2;
    private static final int ERROR_STOP_THREAD           = 5;
    private static final int DO_UNZIP                    = 7;
    private static final int ICONINDEX_UPDATE       	= 4;
    private static final int UNZIP_EXIST              = 8;
    private static final int LOST_ZIPFILE                = 6;

    /**
     * Static, so the mode is shared by every instance and survives this activity being recreated.
     * -1 means no mode has been set yet.
     */
    public static int mCurrentMode = -1; // Main, Search, Multi-select, Favorites
    public static int mPreviousMode = -1;

    public final static int MAIN_MODE                   = 0;
    public final static int SEARCH_MODE                 = 1;
    public final static int MULTI_MODE                  = 2;
    public final static int FAVORITES_MODE              = 3;

    public final static int COLLECTION_NONE             = 0;
    public final static int COLLECTION_IMAGE            = 1;
    public final static int COLLECTION_MOVIE            = 2;
    public final static int COLLECTION_MUSIC            = 3;
    public final static int COLLECTION_DOC              = 4;
    public final static int COLLECTION_APK              = 5;
    /**
     * There is no collection with value 6. Any table indexed by collection mode must allow for
     * that gap.
     */
    public final static int COLLECTION_SEARCH           = 7;

    public final static int COPY_DEVICE_TO_HOST         = 0;
    public final static int COPY_HOST_TO_DEVICE         = 1;
    public final static int COPY_DEVICE_TO_DEVICE       = 2;

    /**
     * 1024 * 1024 * 10 = 10,485,760 bytes. The L suffixes keep the whole product in long
     * arithmetic.
     */
    private static final long AVAIL_MB = (1024L* 1024L) * 10L; //10MB

    // timer Message
    private static final int TIMER_HANDLER_MSG_END_TRANSFER = 0;
    /**
     * Timer handler messages. DETACH_DEV is sent from the USB detach receiver.
     */
    private static final int TIMER_HANDLER_MSG_COPY_HOST_TO_DEV = 1;
    private static final int TIMER_HANDLER_MSG_COPY_DEV_TO_HOST = 2;
    private static final int TIMER_HANDLER_MSG_COPY_DEV_TO_DEV = 3;
    private static final int TIMER_HANDLER_MSG_DETACH_DEV = 4;

    // option menu action constants
	public static final int MENU_SEARCH                = 2;
	public static final int MENU_NEWFOLDER_2           = 3;
	public static final int MENU_PASTE                 = 4;
	public static final int MENU_CANCEL_COPY           = 5;
	public static final int MENU_CANCEL_CUT            = 6;
	public static final int MENU_SEARCH_2              = 7;
	public static final int MENU_FAVORITES             = 8;
	public static final int MENU_NEWFOLDER             = 9;
	public static final int MENU_VIEWOPTION            = 10;
	public static final int MENU_SORTINGOPTION         = 11;
	public static final int MENU_CAPACITY              = 12;
	public static final int MENU_REFRESH               = 13;
	public static final int MENU_SETTINGS              = 14;

	public final static int FAVORITES_ACTIVITY = 1;
	public final static int ZIPFILEVIEW_ACTIVITY = 2;
	public final static int SETTINGS_ACTIVITY = 3;


	/**
	 * Static list, so the activities it holds are kept past this activity's own lifetime until
	 * they are removed.
	 */
	public static ArrayList<Activity> ActivityList = new ArrayList<Activity>();
	private static final String KEY_CURRENTMODE = "currentmode";
	private static final String KEY_PREVIOUSMODE = "previousmode";
	private static final String KEY_PASTESEARCH = "existpastesearch";
	private static final String KEY_EXISTPASTE = "existpaste";
	private static final String KEY_CUT = "cut";


	private static final String TAG = "Filemanager";

	private static final String EXTRA_GOTO_FAVORITE_LIST = "com.almero.filemanager_extend.FileManager.GOTO_FAVORITE_LIST";
	public static final String EXTRA_GOTO_TARGET_PATH = "com.almero.filemanager_extend.FileManager.GOTO_TARGET_PATH";
	static final String EXTRA_COLLECTION_VIEW = "com.almero.filemanager_extend.FileManager.GOTO_GOLLECTION_LIST";
	static final String EXTRA_PASTE_VIEW = "com.almero.filemanager_extend.FileManager.GOTO_PASTE_VIEW";
	static final String EXTRA_PASTE_VIEW_LIST_TYPE = "com.almero.filemanager_extend.FileManager.LIST_TYPE";

	public static final String String_key = "save";

	private ProgressDialog DeleteProgDlg;
	private ApplicationExecutor applicationExecutor;
	private ArrayList<String> mActionList;
	private ApplicationExecutorMTP mApplicationExecutorMTP;
	private String mBundleSelected;
	protected ButtonsKeyListener mButtonsKeyListener;
	private SparseBooleanArray mCheckedStates;
	private TextView mCollectionTitle;
	public String mCopySrcDeviceName;
	public int mCopySrcStorageId;
	private CopyThread mCopyThread;
	private int mCurrentModeWhenKeyDown;
	private List<FileItem> mCutList;
	private List<String> mDispCutList;
	private DrmManagerClient mDrmManagerClient;
	private Toast mExitToast;
	private List<FileItem> mFileList;
	private ImageButton mHomeBtn;
	private ImageView mIvEmpty;
	private AsyncUpdateListfromDir mListUpdater;
	private CustomListView mListview;
	private Menu mMenu;
	private OptionMenuActor mMenuActor;
	private ModeCallbackGrid mModeCallbackGrid;
	private ModeCallbackList mModeCallbackList;
	private EditText mNewFolderEditText;
	private Button mNewFolderPositiveBtn;
	private NfcAdapter mNfcAdapter;
	private Toast mNoApplicationToast;
	private List<FileItem> mPastedList;
	private ImageButton mPreviousBtn;
	private List<FileItem> mSearchList;
	private MenuItem mSearchMenuItem;
	private List<FileItem> mSelectedCopyList;
	private ArrayList<Integer> mSelectedIndex;
	private List<FileItem> mSelectedList;
	private List<FileItem> mSelectedUnZipList;
	private List<FileItem> mSelectedZipList;
	private Handler mTimerHandelr;
	private TextView mTvEmpty;
	private ScrollTextView mTvPath;
	private EditText mUnzipFolderEditText;
	private List<FileItem> mZipList;
	private EditText mZipNameEditText;
	private String mZipedFilePath;
	private PasteStgListAdapter<String> pasteTargetAdt;
	private AlertDialog.Builder pasteTargetDialog;
	private AlertDialog progress_dlg;
	private ProgressBar progressbar;
	private SearchInMain searchInMain;

	public int mCollectionMode = 0;
	public boolean mReturnToCollection = false;
	private ActionBar mActionBar;
	private Spinner mSpTitle;
	private int mOrientation = 0;
	private int mOldOrientation = 0;
	private boolean mExitConfirm = false;

	private AlertDialog m_sortDlg = null;
	private AlertDialog m_unzipDlg = null;
	private AlertDialog m_newFolderDlg = null;
	private AlertDialog m_zipDlg = null;
	private CompressionThread zipThread;
	private RelativeLayout mProgCircle = null;
	private boolean mIsRefresh = false;
	private boolean mNeedUpdateFileList = false;
	private TextView mTvdummy;
	public MtpManager mtpManager;
	private int mReturnPosition = 0;
	private FileItem mExecutorMTPFileItem;
	private String mMTPDevicePathName;
	private String mMTPDeviceSDPathName;
	private String mMtpDevMainStorageName = new String();
	private String mMtpDevSubStorageName = new String();
	private int dafaultMtpDev;
	private Set<String> devices;
	private boolean mFromFavorites = false;
	private boolean mByTargetPath = false;


    /*
     * SD Card Mount or Un-mount process BroadcastReceiver
     */
    BroadcastReceiver mBRSdcard = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
    		// This runs before the action check, so every media broadcast refreshes the paste
    		// targets, not just a mount.
    		setPasteTarList();//SD Card가 추가되면 Paste list도 update 해주어야 한다.

            String action = intent.getAction();
            if(action.equals(Intent.ACTION_MEDIA_MOUNTED)){
            }else if(action.equals(Intent.ACTION_MEDIA_UNMOUNTED)){
            	// Only an unmount triggers a media-state check; mounted, removed and eject events
            	// only refresh the paste list.
            	checkMediaState();
            }else if(action.equals(Intent.ACTION_MEDIA_REMOVED)){
            }else if(action.equals(Intent.ACTION_MEDIA_EJECT)){
            }
		}
    };

	/**
	 * Stores the picked sort order and then reloads the current directory. Plain browsing and each
	 * collection keep their own pair of sort settings.
	 */
	private SkyWheelSortingPickerDialog.OnSortSetListener SortPickerListener = new SkyWheelSortingPickerDialog.OnSortSetListener() {
        public void onSortSet(SkyWheelSortingPicker view, int mainType, int subType) {
            // With no collection active, the general browse sort settings are written.
            if (mCollectionMode == COLLECTION_NONE) {
                mGlobal.getSettingDB().setProperty_SortingOption1(mainType);
                // For sort types the helper marks as inverse, the subtype is flipped before
                // storing: 0 becomes 1 and anything else becomes 0. Every branch below repeats
                // this mapping, so they must be changed together.
                if (SkyWheelSortingPickerHelper.isInverseSortSubtype(mainType)) {
                    if (subType == 0) {
                        mGlobal.getSettingDB().setProperty_SortingOption2(1);
                    } else {
                        mGlobal.getSettingDB().setProperty_SortingOption2(0);
                    }
                } else {
                    mGlobal.getSettingDB().setProperty_SortingOption2(subType);
                }
            }
            // COLLECTION_NONE and COLLECTION_SEARCH match no case here. Search mode therefore
            // saves no sort setting at all.
            switch (mCollectionMode) {
            case COLLECTION_APK:
                mGlobal.getSettingDB().setProperty_ApkSortingOption1(mainType);
                if (SkyWheelSortingPickerHelper.isInverseSortSubtype(mainType)) {
                    if (subType == 0) {
                        mGlobal.getSettingDB().setProperty_ApkSortingOption2(1);
                    } else {
                        mGlobal.getSettingDB().setProperty_ApkSortingOption2(0);
                    }
                } else {
                    mGlobal.getSettingDB().setProperty_ApkSortingOption2(subType);
                }
                break;
            case COLLECTION_DOC:
                mGlobal.getSettingDB().setProperty_DocSortingOption1(mainType);
                if (SkyWheelSortingPickerHelper.isInverseSortSubtype(mainType)) {
                    if (subType == 0) {
                        mGlobal.getSettingDB().setProperty_DocSortingOption2(1);
                    } else {
                        mGlobal.getSettingDB().setProperty_DocSortingOption2(0);
                    }
                } else {
                    mGlobal.getSettingDB().setProperty_DocSortingOption2(subType);
                }
                break;
            case COLLECTION_MUSIC:
                mGlobal.getSettingDB().setProperty_MusicSortingOption1(mainType);
                if (SkyWheelSortingPickerHelper.isInverseSortSubtype(mainType)) {
                    if (subType == 0) {
                        mGlobal.getSettingDB().setProperty_MusicSortingOption2(1);
                    } else {
                        mGlobal.getSettingDB().setProperty_MusicSortingOption2(0);
                    }
                } else {
                    mGlobal.getSettingDB().setProperty_MusicSortingOption2(subType);
                }
                break;
            case COLLECTION_MOVIE:
                mGlobal.getSettingDB().setProperty_MovieSortingOption1(mainType);
                if (SkyWheelSortingPickerHelper.isInverseSortSubtype(mainType)) {
                    if (subType == 0) {
                        mGlobal.getSettingDB().setProperty_MovieSortingOption2(1);
                    } else {
                        mGlobal.getSettingDB().setProperty_MovieSortingOption2(0);
                    }
                } else {
                    mGlobal.getSettingDB().setProperty_MovieSortingOption2(subType);
                }
                break;
            case COLLECTION_IMAGE:
                mGlobal.getSettingDB().setProperty_ImgSortingOption1(mainType);
                if (SkyWheelSortingPickerHelper.isInverseSortSubtype(mainType)) {
                    if (subType == 0) {
                        mGlobal.getSettingDB().setProperty_ImgSortingOption2(1);
                    } else {
                        mGlobal.getSettingDB().setProperty_ImgSortingOption2(0);
                    }
                } else {
                    mGlobal.getSettingDB().setProperty_ImgSortingOption2(subType);
                }
                break;
            }
			// Reloads from the MTP device or from local storage, whichever is active. This needs
			// mtpManager to be non-null.
			if (mtpManager.getMtpModeSelected()) {
                updateListfromDir_async(LIST_TYPE_MTP_CURR_DIR, null);
			} else {
			    updateListfromDir_async(LIST_TYPE_CURR_DIR, null);
			}
        }
    };

	private boolean mUnzipFileExists = false;

	/*
	 * Enables the OK button of the new folder dialog only when a name is entered
	 */
	TextWatcher newNameTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// This checks the field's current text rather than s, so it always reflects the
			// dialog's own box. An empty name disables OK.
			if (mNewFolderEditText.getText().length() > 0) {
				mNewFolderPositiveBtn.setEnabled(true);
			} else {
				mNewFolderPositiveBtn.setEnabled(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private ProgressHandler progresshandler = new ProgressHandler();
	private boolean mIsExistPaste = false;
	private boolean mIsPasteSearch = false;
	private boolean mIsCut = false;

	private WaitProgressHandler waitHandler = new WaitProgressHandler();

	private ZipProgressHandler zipProgresshandler = new ZipProgressHandler();

	private GridView mGridview;
	private boolean mOKButtonSelected = false;

	OptionMenuActor.CompleteMakeNewFolderListener mCompleteNewFolderListenr = new OptionMenuActor.CompleteMakeNewFolderListener() {

		// Marks the new folder so it is shown as newly created, appends it to the list and scrolls
		// to it. Any previous mark is cleared first, so at most one item carries the flag.
		@Override
		public void completeNewFolder(FileItem newFileItem) {
			if(newlyCreatedFileItem != null && newlyCreatedFileItem.isNewlyCreated()) {
				newlyCreatedFileItem.setNewlyCreated(false);
			}
			if (newFileItem != null) {
				newFileItem.setNewlyCreated(true);
				newlyCreatedFileItem = newFileItem;
				mFileList.add(newlyCreatedFileItem);
			}
			mTvEmpty.setVisibility(View.INVISIBLE);
			mIvEmpty.setVisibility(View.INVISIBLE);
			int viewMode = getViewMode();
			// 1: list view, 0: grid view
			if (viewMode == 1) {
				mListview.setVisibility(View.VISIBLE);
				mGridview.setVisibility(View.GONE);
				// The list view puts the new item at the top. When newFileItem is null, indexOf
				// returns -1.
				mListview.setSelectionFromTop(mFileList.indexOf(newFileItem), 0);

				mListAdapter.startAttrRefreshHandler();
			} else if (viewMode == 0) {
				mListview.setVisibility(View.GONE);
				mGridview.setVisibility(View.VISIBLE);
				// The grid is positioned one cell before the new item rather than on it.
				mGridview.setSelection(mFileList.indexOf(newFileItem)-1);
			}
		}
	};

	private View lastCustomViewforAction = null;
	private long mCopyFileSize = 0;
	private int fileNum = 0;

	private int count_paste = 0;
	private TextView tvCountPaste;
	private TextView tvNamePaste;
	
	private FileItem newlyCreatedFileItem;
	
	/* For MTP Host Funtionality */	
	private boolean isStartedbyCable = false;
	private Handler mHandler = new Handler();
	private ArrayList<String> pasteTarList = new ArrayList<String>();
	/**
	 * On USB detach, ends any timer-driven transfer state and stops the MTP copy thread. If MTP
	 * browsing was active, it also shuts the MTP host down and falls back to local storage.
	 */
	BroadcastReceiver MtpHostUSBStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
				// The end message is sent and the copy thread stopped before the MTP check, so
				// both happen even when MTP browsing is not selected.
				mTimerHandelr.sendEmptyMessage(TIMER_HANDLER_MSG_DETACH_DEV);
				mtpHostThread.stopCopyThread();
				if(mtpManager.getMtpModeSelected()){
					// This progress dialog stays up until the delayed runnable dismisses it.
					DeleteProgDlg = ProgressDialog.show(MainView.this, "", getString(R.string.mtp_shutdown), true);

					Runnable runnable = new Runnable() {
							public void run() {
								if(mtpManager != null){
									mtpManager.closeMtpHost();
								}
								DeleteProgDlg.dismiss();
                                ActivityManager am = (ActivityManager) MainView.this
                                        .getSystemService(Context.ACTIVITY_SERVICE);
                                // Only the topmost task is requested, so task.get(0) is the
                                // foreground task.
                                List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);
                                String activityName = task.get(0).topActivity.getClassName();
                                task.get(0).baseActivity.getClassName();

                                // A prefix match on this package: any of the app's own activities
                                // in front counts. The user is then told about the unexpected end
                                // and the current directory is reloaded. Otherwise the view resets
                                // to internal memory home.
                                if (activityName.contains("com.almero.filemanager_extend.")) {
                                    Toast.makeText(getApplicationContext(),
                                            R.string.mtp_unexpected_end,
                                            Toast.LENGTH_SHORT).show();
                                    updateListfromDir_async(LIST_TYPE_CURR_DIR, null);
                                } else {
                                    updateListfromDir_async(LIST_TYPE_INTERNAL_MEM_HOME, null);
                                }
							}
						};
					// The shutdown runs after a one-second delay, so the progress dialog is shown
					// before closeMtpHost runs on this handler's thread.
					mHandler.postDelayed(runnable, 1000);
				}
			}
		}
	};

	private MtpHostThread mtpHostThread;
	private boolean mtpStop = false;
	private boolean mIsMTPCopying = false;
	private ProgressDialog mMTPCopyWaitProgDlg = null;

}
