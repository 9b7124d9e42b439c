/*
 * Drives the file browser screen. It lists internal, microSD and OTG storage, five media
 * collections and the storages of attached MTP devices, and lets the user open, select, copy, cut,
 * paste, zip, unzip and mark favorites. AsyncUpdateListfromDir loads each listing in the
 * background and refills mFileList, which both adapters share, on the main thread. Local pastes
 * run on CopyThread and MTP transfers on the looper thread MtpHostThread, and both report to
 * ProgressHandler on the main thread. Zip and unzip run on CompressionThread, with
 * ZipProgressHandler and WaitProgressHandler driving their dialogs. The static mCurrentMode and
 * mPreviousMode decide which list is shown and which menu items appear; changeCurrentMode is the
 * single place that moves between main, search and multi-select modes, and a copy or cut only
 * records the selection until pasteProc runs in the target folder.
 */
package com.almero.filemanager_extend;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.drm.DrmManagerClient;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.mtp.MtpObjectInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import stubs.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.text.style.StyleSpan;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import com.almero.filemanager_extend.search.engine.SingleMediaScanner;
import com.almero.filemanager_extend.search.view.SearchInMain;
import com.almero.filemanager_extend.share.FileShare;
import com.almero.filemanager_extend.view.CustomCheckBox;
import com.almero.filemanager_extend.view.ExSpinner;
import com.almero.filemanager_extend.view.CustomListView;
import com.almero.filemanager_extend.view.CustomToast;
import com.almero.filemanager_extend.view.ScrollTextView;
import com.almero.filemanager_extend.view.adapter.AttrRefreshHandler;
import com.almero.filemanager_extend.view.adapter.GridAdapter;
import com.almero.filemanager_extend.view.adapter.MultiCheckAdapter;
import com.almero.filemanager_extend.view.adapter.PasteStgListAdapter;
import com.almero.filemanager_extend.zip.ZipEntryLoader;
import com.almero.filemanager_extend.zip.ZipItem;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipException;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * The activity is the listener for its own views. Item clicks go to ApplicationExecutor or to
 * ApplicationExecutorMTP, depending on whether the row carries MTP object info. The up and home
 * buttons go to onClick, and touches go to onTouch. NFC Beam asks createBeamUris for the files to
 * send. OptionMenuActor calls complete when one of its background actions ends, and that reloads
 * the folder on screen.
 */
public class MainView extends FileBrowserActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
View.OnTouchListener,
NfcAdapter.CreateBeamUrisCallback,
OptionMenuActor.CompleteAsyncTaskListener{
	/**
	 * Saved-state key for the selected row positions of multi-select mode. onSaveInstanceState
	 * writes them as text such as "2;5;", and onCreate reads them back into mBundleSelected. The
	 * next action mode created parses that string once and clears it.
	 */
	private static final String BUNDLE_SELECTED = "BUNDLE_SELECTED";

    /* Message define */
    public static final int COUNT_UPDATE       	= 0;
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

    public static final boolean MTP_HOST_FEATURE = true;

    /* File Directory */
    public static final int LIST_TYPE_OTG_MEM_HOME 		= 2;
    /**
     * List types passed to updateListfromDir_async and then to AsyncUpdateListfromDir. Values 0 to
     * 2 are the storage roots, 3 to 6 move within local storage, 7 to 11 load a media collection
     * and 12 to 17 browse an MTP device. Each value picks one branch in doInBackground, and
     * updateListfromDir_async switches the manager's MTP mode on for 12 to 17 and off for 0 to 6
     * before the task starts.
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

    public static final int LIST_TYPE_MTP_MAIN_HOME 	= 12;
    public static final int LIST_TYPE_MTP_SUB_HOME 		= 13;
    public static final int LIST_TYPE_MTP_CURR_DIR 		= 14;
    public static final int LIST_TYPE_MTP_PARENT_DIR 	= 15;
    public static final int LIST_TYPE_MTP_PREVIOUS_DIR 	= 16;
    public static final int LIST_TYPE_MTP_SELECTED_DIR 	= 17;

    /**
     * What codes for WaitProgressHandler. END_WAITPROGRESS carries its outcome in arg1, which is
     * START_THREAD, ERROR_STOP_THREAD or LOST_ZIPFILE. Those three values only need to differ from
     * each other, not from the what codes they travel with.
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
     * Static, so it outlives a single activity instance, and ButtonsKeyListener reads it as
     * MainView.mCurrentMode. onCreate resets it to -1 so that the first changeCurrentMode call is
     * seen as a real change of mode. It is written only by changeCurrentMode and by the restore
     * path in onCreate.
     */
    public static int mCurrentMode = -1; // Main, Search, Multi-select, Favorites
    public static int mPreviousMode = -1;

    /**
     * Values of mCurrentMode and mPreviousMode. saveState stores them as plain ints, so changing
     * these numbers changes which mode a recreated activity restores.
     */
    public final static int MAIN_MODE                   = 0;
    public final static int SEARCH_MODE                 = 1;
    public final static int MULTI_MODE                  = 2;
    public final static int FAVORITES_MODE              = 3;

    /**
     * Values of mCollectionMode, chosen in onCreate from the collection extra. The value 6 is not
     * used. 7 is the search collection: it keeps the path bar visible, and after share, delete,
     * rename, favorites or details it stays in its own mode instead of going to main mode.
     */
    public final static int COLLECTION_NONE             = 0;
    public final static int COLLECTION_IMAGE            = 1;
    public final static int COLLECTION_MOVIE            = 2;
    public final static int COLLECTION_MUSIC            = 3;
    public final static int COLLECTION_DOC              = 4;
    public final static int COLLECTION_APK              = 5;
    public final static int COLLECTION_SEARCH           = 7;

    /**
     * Message codes for MtpHostThread.mtpHandler that select the direction of a transfer. The list
     * of FileItem objects to move travels in Message.obj.
     */
    public final static int COPY_DEVICE_TO_HOST         = 0;
    public final static int COPY_HOST_TO_DEVICE         = 1;
    public final static int COPY_DEVICE_TO_DEVICE       = 2;

    /**
     * 10 MiB, which is 10,485,760 bytes. A local paste is refused when free space is already below
     * this margin or would drop below it after the copy, and both MTP size checks use the same
     * margin.
     */
    private static final long AVAIL_MB = (1024L* 1024L) * 10L; //10MB

    // timer Message
    private static final int TIMER_HANDLER_MSG_END_TRANSFER = 0;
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

	/**
	 * Request codes for startActivityForResult. onActivityResult passes any other request code on
	 * to searchInMain.
	 */
	public final static int FAVORITES_ACTIVITY = 1;
	public final static int ZIPFILEVIEW_ACTIVITY = 2;
	public final static int SETTINGS_ACTIVITY = 3;


	/**
	 * Static list to which startMtpHost adds each created instance.
	 */
	public static ArrayList<Activity> ActivityList = new ArrayList<Activity>();
	/**
	 * Keys inside the bundle that saveState builds and that onCreate reads back under String_key.
	 */
	private static final String KEY_CURRENTMODE = "currentmode";
	private static final String KEY_PREVIOUSMODE = "previousmode";
	private static final String KEY_PASTESEARCH = "existpastesearch";
	private static final String KEY_EXISTPASTE = "existpaste";
	private static final String KEY_CUT = "cut";


	private static final String TAG = "Filemanager";

	/**
	 * Intent extras read by onCreate and initActionBar. After being read, the favorites extra and
	 * the target path extra are overwritten, so the same request is not acted on twice. The paste
	 * extra holds "cut" or "copy", and the items come as a parcelable list under "list".
	 */
	private static final String EXTRA_GOTO_FAVORITE_LIST = "com.almero.filemanager_extend.FileManager.GOTO_FAVORITE_LIST";
	public static final String EXTRA_GOTO_TARGET_PATH = "com.almero.filemanager_extend.FileManager.GOTO_TARGET_PATH";
	static final String EXTRA_COLLECTION_VIEW = "com.almero.filemanager_extend.FileManager.GOTO_GOLLECTION_LIST";
	static final String EXTRA_PASTE_VIEW = "com.almero.filemanager_extend.FileManager.GOTO_PASTE_VIEW";
	static final String EXTRA_PASTE_VIEW_LIST_TYPE = "com.almero.filemanager_extend.FileManager.LIST_TYPE";

	public static final String String_key = "save";

	private ProgressDialog mShutdownProgDlg;
	private ApplicationExecutor applicationExecutor;
	private ArrayList<String> mActionList;
	private ApplicationExecutorMTP mApplicationExecutorMTP;
	/**
	 * Position string restored from BUNDLE_SELECTED. The first action mode created after a restore
	 * consumes it and sets it to null.
	 */
	private String mBundleSelected;
	protected ButtonsKeyListener mButtonsKeyListener;
    /**
     * Checked state per row position, shared with mListAdapter.
     */
    // Checked State Map
	private SparseBooleanArray mCheckedStates;
	private TextView mCollectionTitle;
	/**
	 * Device name and storage id of the MTP source, recorded by copyProc and cutProc when the
	 * selection is made. The current storage may have changed by the time a device-to-device paste
	 * runs, so they are kept here.
	 */
	public String mCopySrcDeviceName;
	public int mCopySrcStorageId;
	private CopyThread mCopyThread;
	/**
	 * Mode at the moment Enter went down. ButtonsKeyListener toggles a row on key-up only if
	 * multi-select mode was already active at key-down, so the press that opens the mode does not
	 * also toggle a row.
	 */
	private int mCurrentModeWhenKeyDown;
	/**
	 * Items cut and not yet pasted. When the paste finishes, deleteCutProc deletes them from their
	 * source.
	 */
	private List<FileItem> mCutList;
	/**
	 * Paths of the cut items as strings, returned by getCutList: the absolute path for local
	 * items, and the device path stack plus the name for MTP items. CopyThread removes a skipped
	 * item from this list and from mCutList.
	 */
	private List<String> mDispCutList;
	private DrmManagerClient mDrmManagerClient;
	private Toast mExitToast;
	private List<FileItem> mFileList;
	private ImageButton mHomeBtn;
	private ImageView mIvEmpty;
	/**
	 * Most recently started listing task. Its onPostExecute and onCancelled set this back to null.
	 */
	private AsyncUpdateListfromDir mListUpdater;
    // List View
	private CustomListView mListview;
	private Menu mMenu;
	private OptionMenuActor mMenuActor;
	private ModeCallbackGrid mModeCallbackGrid;
	private ModeCallbackList mModeCallbackList;
	private EditText mNewFolderEditText;
	private Button mNewFolderPositiveBtn;
	private NfcAdapter mNfcAdapter;
	private Toast mNoApplicationToast;
	/**
	 * Items written by the last local paste or device-to-host paste. Each run rebuilds it, and
	 * every reload of the listing clears it.
	 */
	private List<FileItem> mPastedList;
	private ImageButton mPreviousBtn;
	private List<FileItem> mSearchList;
	private MenuItem mSearchMenuItem;
	/**
	 * Copy of the selection taken at copy or cut time. pasteProc, the progress dialogs and the
	 * overwrite dialogs all read it, and it is cleared when a paste finishes or its target dialog
	 * is cancelled.
	 */
	private List<FileItem> mSelectedCopyList;
	/**
	 * Row positions in the same order as mSelectedList, kept by the list callbacks so that
	 * onConfigurationChanged can check the same rows again. Items are removed from both lists at
	 * the same index, which keeps the two lists aligned.
	 */
	private ArrayList<Integer> mSelectedIndex;
    // Selected item list
	private List<FileItem> mSelectedList;
	/**
	 * Copy of the selection taken when the unzip dialog opens. Ending the action mode clears
	 * mSelectedList right after the dialog opens, so the archive list would otherwise be gone.
	 */
	private List<FileItem> mSelectedUnZipList;
    //Zip
	private List<FileItem> mSelectedZipList;
	/**
	 * Created in startMtpHost on the main thread. See TimerHandler.
	 */
	private Handler mTimerHandler;
	private TextView mTvEmpty;
	private ScrollTextView mTvPath;
	private EditText mUnzipFolderEditText;
	/**
	 * Holds the new archive after a zip completes, so updateList can scroll to it. Every reload of
	 * the listing clears it.
	 */
	private List<FileItem> mZipList;
	private EditText mZipNameEditText;
	/**
	 * Path of the newest archive, read by the media scanner client once it has connected.
	 */
	private String mZipedFilePath;
	private PasteStgListAdapter<String> pasteTargetAdt;
	private AlertDialog.Builder pasteTargetDialog;
	private AlertDialog progress_dlg;
	private ProgressBar progressbar;
	private SearchInMain searchInMain;
    // 0 : Browser, 1 : Image, 2 : Video, 3 : Music, 4 : Document, 5 : Apk
	public int mCollectionMode = COLLECTION_NONE;
	/**
	 * True while a collection screen is showing ordinary folders. Opening a folder or choosing a
	 * paste target turns it on, and switchCollection(false) goes back to the collection list.
	 */
	public boolean mReturnToCollection = false;
	private ActionBar mActionBar;
	private Spinner mSpTitle;
	/**
	 * Orientation seen last. onConfigurationChanged compares the new value with mOldOrientation
	 * and rebuilds the list adapter only when it has changed.
	 */
	private int mOrientation = 0;
	private int mOldOrientation = 0;
	/**
	 * Set by procedureBackkey when one more Back press should leave the screen. dispatchTouchEvent
	 * clears it on any touch.
	 */
	private boolean mExitConfirm = false;

	/**
	 * Dialogs kept so that onDestroy can dismiss them and refreshDialogIME can tell whether a zip
	 * or unzip dialog is open.
	 */
	private AlertDialog m_sortDlg = null;
	private AlertDialog m_unzipDlg = null;
	private AlertDialog m_newFolderDlg = null;
	private AlertDialog m_zipDlg = null;
	/**
	 * Zip or unzip worker. GetFileNumHandler or WaitProgressHandler starts it, and onDestroy stops
	 * it and removes its handler.
	 */
	private CompressionThread zipThread;
	/**
	 * Busy overlay. Its visibility is the flag that isUpdatingFileList reports, so menus, buttons,
	 * back handling and touches all treat a visible circle as a listing in progress.
	 */
	private RelativeLayout mProgCircle = null;
	/**
	 * Makes the next finished listing show the "refreshed" toast.
	 */
	private boolean mIsRefresh = false;
	/**
	 * Tells onResume to reload the listing. It is set after returning from favorites, settings or
	 * the zip viewer and after opening the image viewer, and changeCurrentMode clears it.
	 */
	private boolean mNeedUpdateFileList = false;
    // Text view for dummy
	private TextView mTvdummy;
	public MtpManager mtpManager;
	/**
	 * First visible row, saved before the image viewer opens. The next listing restores it once
	 * and then sets it back to 0.
	 */
	private int mReturnPosition = 0;
	/**
	 * Device file that was tapped, kept so the large-file dialog can start the copy after the user
	 * confirms.
	 */
	private FileItem mExecutorMTPFileItem;
	private String mMTPDevicePathName;
	private String mMTPDeviceSDPathName;
	/**
	 * Names of the first and second MTP storages, taken in the key order of the manager's
	 * description map. They stay empty strings when no device is attached.
	 */
	private String mMtpDevMainStorageName = new String();
	private String mMtpDevSubStorageName = new String();
	/**
	 * Index of the first MTP storage in mActionList. It is selected at start-up when MTP mode is
	 * on.
	 */
	private int defaultMtpDev;
	private Set<String> devices;
	private boolean mFromFavorites = false;
	/**
	 * True when the screen was opened with a target path. In that case, and when it was started by
	 * the cable, the action bar has no up arrow.
	 */
	private boolean mByTargetPath = false;


    /*
     * SD Card Mount or Un-mount process BroadcastReceiver
     */
    BroadcastReceiver mBRSdcard = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
    		setPasteTarList();//SD Card가 추가되면 Paste list도 update 해주어야 한다.

            // Only an unmount leads to further work here: checkMediaState then leaves a folder on
            // a card that has gone. The other three actions are still registered, so that the
            // paste target list above is rebuilt for them as well.
            String action = intent.getAction();
            if(action.equals(Intent.ACTION_MEDIA_MOUNTED)){
            }else if(action.equals(Intent.ACTION_MEDIA_UNMOUNTED)){
            	checkMediaState();
            }else if(action.equals(Intent.ACTION_MEDIA_REMOVED)){
            }else if(action.equals(Intent.ACTION_MEDIA_EJECT)){
            }
		}
    };

	/**
	 * Receives the chosen sort pair. For main types whose subtype is inverted, the subtype is
	 * stored flipped: 0 is stored as 1 and any other value as 0. Opening the dialog flips it back,
	 * so a user who picked 0 sees 0 again. The plain browser writes the general pair and each
	 * media collection writes its own; the search collection stores nothing. The listing then
	 * reloads so the new order shows.
	 */
	private SkyWheelSortingPickerDialog.OnSortSetListener SortPickerListener = new SkyWheelSortingPickerDialog.OnSortSetListener() {
        public void onSortSet(SkyWheelSortingPicker view, int mainType, int subType) {
            if (mCollectionMode == COLLECTION_NONE) {
                mGlobal.getSettingDB().setProperty_SortingOption1(mainType);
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
			// Reloads from the same kind of source, device or local, so changing the sort order
			// does not leave MTP mode.
			if (mtpManager.getMtpModeSelected()) {
                updateListfromDir_async(LIST_TYPE_MTP_CURR_DIR, null);
			} else {
			    updateListfromDir_async(LIST_TYPE_CURR_DIR, null);
			}
        }
    };

	/**
	 * Written by the background check in the unzip dialog and read by the runnable that check
	 * posts to the main thread. It is reset before each check.
	 */
	private boolean mUnzipFileExists = false;

	/*
	 * Enables the OK button of the new folder dialog only when a name is entered
	 */
	TextWatcher newNameTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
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

	/**
	 * These handlers are created while the activity object is constructed on the main thread, so
	 * their messages are handled on the main thread. The worker threads only post or send to them.
	 */
	private ProgressHandler progresshandler = new ProgressHandler();
	private boolean mIsExistPaste = false;
	private boolean mIsPasteSearch = false;
	// false is copy and true is cut
	private boolean mIsCut = false;

	/**
	 * Shows and hides the wait spinner around the unzip checks, and starts the unzip worker once
	 * its size count is ready.
	 */
	private WaitProgressHandler waitHandler = new WaitProgressHandler();

	/**
	 * Receives progress, names and results from CompressionThread.
	 */
	private ZipProgressHandler zipProgresshandler = new ZipProgressHandler();
    // Grid view
	private GridView mGridview;
	// Set once OK is chosen so the dismiss listener skips the cancel handling
	private boolean mOKButtonSelected = false;

	/**
	 * Called by OptionMenuActor once a new folder exists. The previous new item loses its mark
	 * first, so at most one item carries the newly created mark. The new item is appended to the
	 * end of mFileList, not sorted in, and the views are revealed even if the folder was empty
	 * before.
	 */
	OptionMenuActor.CompleteMakeNewFolderListener mCompleteNewFolderListener = new OptionMenuActor.CompleteMakeNewFolderListener() {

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
			if (viewMode == LIST_MODE) {
				mListview.setVisibility(View.VISIBLE);
				mGridview.setVisibility(View.GONE);
				// Scrolls so the new row is at the top of the list.
				mListview.setSelectionFromTop(mFileList.indexOf(newFileItem), 0);

				mListAdapter.startAttrRefreshHandler();
			} else if (viewMode == GRID_MODE) {
				mListview.setVisibility(View.GONE);
				mGridview.setVisibility(View.VISIBLE);
				mGridview.setSelection(mFileList.indexOf(newFileItem)-1);
			}
		}
	};

	/**
	 * Action bar custom view. It is saved when multi-select mode hides it and put back when main
	 * mode returns.
	 */
	private View lastCustomViewforAction = null;
	/**
	 * Total bytes of the paste, used as the divisor of the percentage that CopyThread reports.
	 */
	private long mCopyFileSize = 0;
	/**
	 * Item count shown as the second number of the progress counter, for a paste, a zip or an
	 * unzip.
	 */
	private int fileNum = 0;

	/**
	 * Number of files pasted in the current local run, shown in the completion toast.
	 */
	private int count_paste = 0;
	private TextView tvCountPaste;
	private TextView tvNamePaste;
	
	/**
	 * The item that carries the newly created mark. releaseNewItem clears it on the next reload.
	 */
	private FileItem newlyCreatedFileItem;
	
	/* For MTP Host Funtionality */	
	private boolean isStartedbyCable = false;
	/**
	 * Main-thread handler used to delay the MTP shutdown after a device is detached.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Storage names offered as paste targets. pasteTargetAdt shares this same list object, so
	 * setPasteTarList changes what the dialog shows.
	 */
	private ArrayList<String> pasteTarList = new ArrayList<String>();
	/**
	 * On a USB detach, the queued MTP copy state is dropped and the copy thread is told to stop.
	 * If the screen was in MTP mode, a shutdown dialog shows for one second, then the host
	 * connection is closed and the screen goes back to a local listing.
	 */
	BroadcastReceiver MtpHostUSBStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
				mTimerHandler.sendEmptyMessage(TIMER_HANDLER_MSG_DETACH_DEV);
				mtpHostThread.stopCopyThread();
				if(mtpManager.getMtpModeSelected()){
					mShutdownProgDlg = ProgressDialog.show(MainView.this, "", getString(R.string.mtp_shutdown), true);

					Runnable runnable = new Runnable() {
							public void run() {
								if(mtpManager != null){
									mtpManager.closeMtpHost();
								}
								mShutdownProgDlg.dismiss();
                                ActivityManager am = (ActivityManager) MainView.this
                                        .getSystemService(Context.ACTIVITY_SERVICE);
                                // Looks at the top activity of the top task. If its class name has
                                // this app's package prefix, the user is told that the connection
                                // ended and the current local folder reloads; otherwise the
                                // listing goes back to internal memory.
                                List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);
                                String activityName = task.get(0).topActivity.getClassName();
                                task.get(0).baseActivity.getClassName();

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
					// The one-second delay keeps the shutdown dialog visible before the host
					// closes.
					mHandler.postDelayed(runnable, 1000);
				}
			}
		}
	};

	/**
	 * Looper thread that performs every MTP copy. See MtpHostThread.
	 */
	private MtpHostThread mtpHostThread;
	/**
	 * Stop flag shared by the copy loops of MtpHostThread and by its stopCopyThread. Each new
	 * transfer command clears it before starting.
	 */
	private boolean mtpStop = false;
	/** MTP Feature **/
	private boolean mIsMTPCopying = false;
	/**
	 * Wait dialog shown when a paste is queued behind a running MTP transfer. TimerHandler
	 * dismisses it.
	 */
	private ProgressDialog mMTPCopyWaitProgDlg = null;
	/** Turns thumbnail creation and attribute publishing back on when a title dropdown closes. */
	private PopupWindow.OnDismissListener mDropdownDismissListener = new PopupWindow.OnDismissListener() {
		public void onDismiss() {
			ThumbnailCreator.setCancel(false);
			AttrRefreshHandler.setNotPublish(false);
		}
	};

	/**
	 * Builds the screen in a fixed order. The adapters come first, then the MTP thread and its
	 * mode flag, then the action bar, which creates mTvdummy and mCollectionTitle, and only then
	 * the path, lists and collection setup that use those views. A saved state restores lists,
	 * modes and the selection. Without one, the intent decides whether to open favorites, a target
	 * folder or a pending paste.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		// Strict mode runs only in debuggable builds, where it logs thread and VM policy
		// violations.
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectAll()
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

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		Configuration config = getResources().getConfiguration();
		// Both orientation fields start equal, so the first configuration change to another
		// orientation rebuilds the list adapter.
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

		// The static mode may still hold the value of an earlier instance, so it is reset before
		// any mode change.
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

		// Drops thumbnails cached by an earlier instance.
		ThumbnailCreator.removeAllBitmapCached();

		//---------------------------------------------------------------
		// if saved instance state is valid,
		// restore the file list and the search results.
		if(savedInstanceState != null){
			// On recreation the listing is read again from the file manager's current folder, and
			// the search results come back from mGlobal. Both lists therefore exist before the
			// adapters are built over them.
			List<FileItem> list = mGlobal.getFileManager().refreshCurDirFileList();
			for (FileItem fileItem : list) {
				mFileList.add(fileItem);
			}
			mSearchList.addAll(mGlobal.restoreSearchList());

			mBundleSelected = savedInstanceState.getString(BUNDLE_SELECTED);
		}

		// The adapters are built over mFileList here, before initListview and initGridview attach
		// them to the views.
		setListAdapter();
		setGridAdapter();

		Intent intent = getIntent();

		// Starts the MTP thread and sets isStartedbyCable and the MTP mode flag; initActionBar
		// reads both next.
		startMtpHost(intent, savedInstanceState);

		initActionBar(intent);

		// Uses mTvdummy, which initActionBar has just created.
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

		searchInMain.onCreate(savedInstanceState, this);


		// start from collection panel.
		String collection = intent.getStringExtra(EXTRA_COLLECTION_VIEW);
		// The collection extra picks the mode, the title, the search menu and the empty-state text
		// and image. "search" keeps the default empty text, and any other value, or none, means
		// plain browsing.
		if("image".equals(collection)) {
			mCollectionMode = COLLECTION_IMAGE;
			mCollectionTitle.setText(R.string.images);
			searchInMain.setMenuId(R.id.search_images_menu);
			mTvEmpty.setText(R.string.no_contents);
			mIvEmpty.setImageResource(R.drawable.icon_non_photo);
		} else if ("movie".equals(collection)) {
			mCollectionMode = COLLECTION_MOVIE;
			mCollectionTitle.setText(R.string.movies);
			searchInMain.setMenuId(R.id.search_movies_menu);
			mTvEmpty.setText(R.string.no_contents);
			mIvEmpty.setImageResource(R.drawable.icon_non_video);
		} else if ("music".equals(collection)) {
			mCollectionMode = COLLECTION_MUSIC;
			mCollectionTitle.setText(R.string.music);
			searchInMain.setMenuId(R.id.search_music_menu);
			mTvEmpty.setText(R.string.no_contents);
			mIvEmpty.setImageResource(R.drawable.icon_non_music);
		} else if ("doc".equals(collection)) {
			mCollectionMode = COLLECTION_DOC;
			mCollectionTitle.setText(R.string.documents);
			searchInMain.setMenuId(R.id.search_docs_menu);
			mTvEmpty.setText(R.string.no_contents);
			mIvEmpty.setImageResource(R.drawable.icon_non_file);
		}
		else if ("apk".equals(collection)) {
			mCollectionMode = COLLECTION_APK;
			mCollectionTitle.setText(R.string.apk);
			searchInMain.setMenuId(R.id.search_customize_menu);
			mTvEmpty.setText(R.string.no_contents);
			mIvEmpty.setImageResource(R.drawable.icon_non_apk);
		}else if ("search".equals(collection)) {
			mCollectionMode = COLLECTION_SEARCH;
			searchInMain.setMenuId(R.id.search_all_item_menu);
		} else {
			mCollectionMode = COLLECTION_NONE;
			mTvEmpty.setText(R.string.empty_folder);
			mIvEmpty.setImageResource(R.drawable.no_folder_icon);
		}

		mFromFavorites = intent.getBooleanExtra("fromFavorites", false);
		// Collection screens show their title instead of the storage label, and all except search
		// hide the path bar.
		if(mCollectionMode != COLLECTION_NONE) {
			mTvdummy.setVisibility(View.INVISIBLE);
			mCollectionTitle.setVisibility(View.VISIBLE);
			if (mCollectionMode != COLLECTION_SEARCH)
				findViewById(R.id.top_area).setVisibility(View.GONE);
		}

		// A saved state is applied only in the plain browser. mCurrentMode is set to the saved
		// previous mode so that changeCurrentMode records it as mPreviousMode. For example, saved
		// current MULTI_MODE and previous MAIN_MODE give mCurrentMode MAIN_MODE; the call then
		// sets previous to MAIN_MODE and current to MULTI_MODE.
		if(savedInstanceState != null && mCollectionMode == COLLECTION_NONE) {
			Bundle map = savedInstanceState.getBundle(String_key);

			if(map != null) {
				int currentmode = map.getInt(KEY_CURRENTMODE);
				mCurrentMode = map.getInt(KEY_PREVIOUSMODE);
				mIsExistPaste = map.getBoolean(KEY_EXISTPASTE);
				mIsPasteSearch = map.getBoolean(KEY_PASTESEARCH);
				mIsCut = map.getBoolean(KEY_CUT);

				// A pending paste gets its selection back from the items still marked as selected.
				// They are taken from the search list if the copy was made from search results.
				if(mIsExistPaste) {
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
				if(currentmode != MULTI_MODE || mCurrentMode != SEARCH_MODE) {
					// Skipped when multi-select was entered from search, which leaves the restored
					// search mode in mCurrentMode.
					changeCurrentMode(currentmode, true);
				}
			}
		} else {
			// Fresh start: in MTP mode the manager is pointed at the first device storage before
			// main mode shows it.
			if (mtpManager.getMtpModeSelected() == true){
				mtpManager.setTarDevice(mMtpDevMainStorageName);
			}
			changeCurrentMode(MAIN_MODE, true);
		}


		// Drops any reload request made during setup, so onResume only shows the list.
		mNeedUpdateFileList = false;

		findViewById(R.id.searchResultView).setOnTouchListener(this);

		if (intent != null) {
			boolean gotoFavoriteList = intent.getBooleanExtra(EXTRA_GOTO_FAVORITE_LIST, false);
			// Cleared so that a later read of this intent does not open favorites again.
			intent.putExtra(EXTRA_GOTO_FAVORITE_LIST, false);
			if(gotoFavoriteList) {
				Intent iFavorites = new Intent(this, FavoritesView.class);
				iFavorites.putExtra("path", "");
				startActivityForResult(iFavorites,FAVORITES_ACTIVITY);
			} else {
				String path = intent.getStringExtra(EXTRA_GOTO_TARGET_PATH);
				// a target path that no longer exists skips the paste handling below
				boolean pathMissing = false;
				// A target path that exists is opened unless the screen was started by the cable.
				// The extra is blanked as soon as it is read.
				if(path != null && path.length() > 0)
				{
					intent.putExtra(EXTRA_GOTO_TARGET_PATH, "");
					if(new File(path).exists())
					{
						if(isStartedbyCable){
							//do not execute
						}else{
							updateListfromDir_async(LIST_TYPE_SELECTED_DIR, new FileItem(new File(path)));
						}
					}
					else
					{
						pathMissing = true;
					}
				}

				// The paste extras are handled unless the target path no longer exists, or the
				// target is the OTG root while OTG is not mounted. With no target path at all,
				// path is null, equals(null) is false, and the check passes.
				if (!pathMissing
						&& (!Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)
						|| !Environment.getOTGStorageDirectory().getAbsolutePath().equals(path)
						|| Environment.MEDIA_MOUNTED.equals(Environment.getOTGStorageState()))){

					String str = intent.getStringExtra(EXTRA_PASTE_VIEW);
					if(str != null && str.length() > 0)
					{
						int tarDirListType = intent.getIntExtra(EXTRA_PASTE_VIEW_LIST_TYPE, 0);

						// The selection comes from the intent. cutProc or copyProc then take their
						// copy of it, and the target listing loads with the paste already pending.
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
			// The intent has been used up, so later getIntent calls return null.
			setIntent(null);
		}
		// When the device has NFC, Beam asks createBeamUris for the files to send.
		mNfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
		//check if NFC is available
		if (mNfcAdapter != null) {
			mNfcAdapter.setBeamPushUrisCallback(this, this);
		}

	}

	/**
	 * Runs on resume and on every unmount. When the current folder lies under the microSD root,
	 * tested as a string prefix, and the card is no longer mounted, the screen leaves any search
	 * or multi-select state and selects spinner position 0, the first storage entry. The OTG root
	 * is handled the same way when that feature is on; a folder on a mounted storage is left
	 * alone.
	 */
	private void checkMediaState() {
		String exMemoryState = Environment.get2ndExternalStorageState();
		String microSDPath = Environment.get2ndExternalStorageDirectory().getPath();
		String otgMemoryState = null, otgStoragePath = null;
		if(Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE) == true) {
			otgMemoryState = Environment.getOTGStorageState();
			otgStoragePath = Environment.getOTGStorageDirectory().getPath();
		}
		String currentPath = mGlobal.getFileManager().getCurrentDir();

		// view mode 0: grid, 1: list
		int viewtype = getViewMode();

		// The length test keeps substring from reading past the end of a shorter path.
		if ((currentPath.length() >= microSDPath.length())
				&& (currentPath.substring(0, microSDPath.length()).equals(microSDPath))) {
			if (!Environment.MEDIA_MOUNTED.equals(exMemoryState)) {
				if(mCurrentMode == MAIN_MODE){
					mSpTitle.setSelection(0);
				}
				else if (mCurrentMode == SEARCH_MODE){
					if(viewtype == GRID_MODE)
					{
						mModeCallbackGrid.finishAllActionMode();
					}
					else if (viewtype == LIST_MODE)
					{
						mModeCallbackList.finishAllActionMode();
					}
					mMenu.findItem(MENU_SEARCH).collapseActionView();
					mSpTitle.setSelection(0);
				}else if(mCurrentMode == MULTI_MODE){
					if(viewtype == GRID_MODE)
					{
						mModeCallbackGrid.finishAllActionMode();
					}
					else if (viewtype == LIST_MODE)
					{
						mModeCallbackList.finishAllActionMode();
					}
					mSpTitle.setSelection(0);
				}
			}
		} else if ( Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE) 
				&& (currentPath.length() >= otgStoragePath.length())
				&& (currentPath.substring(0, otgStoragePath.length()).equals(otgStoragePath))
				&& !Environment.MEDIA_MOUNTED.equals(otgMemoryState)) {
			if(mCurrentMode == MAIN_MODE){
				mSpTitle.setSelection(0);

			}
			else if (mCurrentMode == SEARCH_MODE){
				if(viewtype == GRID_MODE)
				{
					mModeCallbackGrid.finishAllActionMode();
				}
				else if (viewtype == LIST_MODE)
				{
					mModeCallbackList.finishAllActionMode();
				}
				mMenu.findItem(MENU_SEARCH).collapseActionView();
				mSpTitle.setSelection(0);
			}else if(mCurrentMode == MULTI_MODE){

				if(viewtype == GRID_MODE)
				{
					mModeCallbackGrid.finishAllActionMode();
				}
				else if (viewtype == LIST_MODE)
				{
					mModeCallbackList.finishAllActionMode();
				}
				mSpTitle.setSelection(0);
			}
		}
	}

	/**
	 * Tears down in dependency order. The workers are told to stop and lose their handler first.
	 * Then views, adapters, lists and dialogs are released, and finally the MTP manager drops its
	 * temporary files, its listener and any running import.
	 */
	@Override
	protected void onDestroy() {

		// mMenuActor becomes null here, so nothing later in this method may use it.
		mMenuActor.doDestroy();
		mMenuActor = null;

		if(mCopyThread != null)
		{
			// Sets the stop flag and drops the thread's handler, so it posts no further progress.
			mCopyThread.parentDestroyed();
		}

		if(mtpHostThread != null)
		{
			// Stops any transfer and ends the thread's message loop.
			mtpHostThread.stopCopyThread();
			mtpHostThread.parentDestroyed();
		}
		// Both threads post runnables that read their handler field when they run, and that field is
		// now null, so what they queued before is dropped.
		progresshandler.removeCallbacksAndMessages(null);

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
		// Background tasks test mGlobal for null to learn that the activity is gone.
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
		// Registered in onResume but not unregistered in onPause, so it is released here.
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
		
		// Recycles the whole view tree, then requests a garbage collection.
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		System.gc();
		super.onDestroy();
	}


	@Override
	protected void onResume() {

		// Reapplies the current mode, reloading when onActivityResult or the image viewer asked
		// for it, and leaves a removed card before registering for media and USB detach
		// broadcasts.
		super.onResume();
		changeCurrentMode(mCurrentMode, mNeedUpdateFileList);
		checkMediaState();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry a file URI, so without this data scheme the filter would not
		// match them.
		filter.addDataScheme("file");
		registerReceiver(mBRSdcard, filter);
		
		refreshDialogIME();
		// The manager's listener is added on every resume.
		mtpManager.addListener();

		IntentFilter mtpHostFilter = new IntentFilter();
		mtpHostFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
		registerReceiver(MtpHostUSBStatusReceiver, mtpHostFilter);

	}

	@Override
	protected void onPause() {

		super.onPause();
		// Only the media receiver is unregistered here; the USB receiver stays registered until
		// onDestroy. An open share popup is dismissed and its static reference cleared.
		unregisterReceiver(mBRSdcard);

		if(FileShare.mSharePopup != null)
		{
			FileShare.mSharePopup.dismiss();
			FileShare.mSharePopup = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The bundle keeps modes and paste flags. The search results are not in the bundle; they
		// are handed to mGlobal, where onCreate reads them back.
		outState.putBundle(String_key, saveState());
		mGlobal.saveSearchList(mSearchList);

		// keep the selected item indexes of the search result across recreation
		if(mCurrentMode == MULTI_MODE){
			// Positions are written as "index;" for each selected item, found by equals in the
			// list on screen: items at positions 2 and 5 give "2;5;". An item that equals several
			// rows adds each of those positions.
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
				outState.putString(BUNDLE_SELECTED, selected);
			}
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Modes and paste flags for recreation. In search mode the id of the chosen search menu is
	 * added as well.
	 */
	private Bundle saveState() {
		Bundle bundle = new Bundle();

		bundle.putInt(KEY_CURRENTMODE, mCurrentMode);
		bundle.putInt(KEY_PREVIOUSMODE, mPreviousMode);
		bundle.putBoolean(KEY_EXISTPASTE, mIsExistPaste);
		bundle.putBoolean(KEY_PASTESEARCH, mIsPasteSearch);
		bundle.putBoolean(KEY_CUT, mIsCut);

		if(mCurrentMode == SEARCH_MODE)
			bundle.putInt("KEY_MENU_ID", searchInMain.getMenuId()); // file type search 시 어떤 메뉴가 선택되어 있었는지...

		return bundle;
	}

    /**
     * Picks the stored view option for the current collection, or the general one for the browser
     * and the search collection, and applies it only if it is one of the two known modes.
     */
    private void loadViewMode() {
        int viewOption = mGlobal.getSettingDB().getProperty_ViewOption();
        switch (mCollectionMode) {
            case COLLECTION_NONE:
                break;
            case COLLECTION_IMAGE:
                viewOption = mGlobal.getSettingDB().getProperty_ImgViewOption();
                break;
            case COLLECTION_MOVIE:
                viewOption = mGlobal.getSettingDB().getProperty_MovieViewOption();
                break;
            case COLLECTION_MUSIC:
                viewOption = mGlobal.getSettingDB().getProperty_MusicViewOption();;
                break;
            case COLLECTION_DOC:
                viewOption = mGlobal.getSettingDB().getProperty_DocViewOption();
                break;
            case COLLECTION_APK:
                viewOption = mGlobal.getSettingDB().getProperty_ApkViewOption();
                break;
        }

        if(viewOption == GRID_MODE) {
            setViewMode(GRID_MODE);
        } else if(viewOption == LIST_MODE) {
            setViewMode(LIST_MODE);
        }
    }

    /**
     * Builds the path label and the storage label from the current local path or MTP path stack.
     * The storage root is replaced by a formatted name. For example, with internal root /r and
     * folder /r/DCIM, every "/r" in the path becomes the internal pathform text. The last segment
     * is bold unless the folder is a storage root, and the up and home buttons work only below a
     * root.
     */
    private void refreshPath(){
        // Search mode shows no path
        if(mCurrentMode == SEARCH_MODE) return;
        String labelPath = new String();

        String curPath ;
        if(mtpManager.getMtpModeSelected()){
            curPath = mtpManager.getPathStack();
        } else {
            curPath = mGlobal.getFileManager().getCurrentDir();
        }
        // The first matching root wins, so the order of these checks matters. If no root matches,
        // labelPath stays empty and the storage label keeps its old text.
        if(curPath.startsWith(mGlobal.getFileManager().getExternalHomeDir())) {
            labelPath = replaceStr(curPath, mGlobal.getFileManager().getExternalHomeDir(), String.format(getString(R.string.external_pathform), mGlobal.getFileManager().getExternalHomeDir()));
            mTvdummy.setText(getString(R.string.microsd));
        } else if(curPath.startsWith(mGlobal.getFileManager().getInternalHomeDir())) {
            labelPath = replaceStr(curPath, mGlobal.getFileManager().getInternalHomeDir(), String.format(getString(R.string.internal_pathform), mGlobal.getFileManager().getInternalHomeDir()));
            mTvdummy.setText(getString(R.string.internal_memory));
        } else if (curPath.startsWith(mGlobal.getFileManager().getOTGHomeDir())){
            labelPath = replaceStr(curPath, mGlobal.getFileManager().getOTGHomeDir(), String.format(getString(R.string.otg_pathform), mGlobal.getFileManager().getOTGHomeDir()));
            mTvdummy.setText(getString(R.string.otg_storage));
        } else if (curPath.startsWith(mMtpDevMainStorageName)){
            labelPath = curPath;
            mTvdummy.setText(mMtpDevMainStorageName);
        } else if (curPath.startsWith(mMtpDevSubStorageName)){
            labelPath = curPath;
            mTvdummy.setText(mMtpDevSubStorageName);
        }

        if(mGlobal.getFileManager().isInternalHomeDir() || mGlobal.getFileManager().isExternalHomeDir() || mGlobal.getFileManager().isOTGHomeDir()) {
            mTvPath.setText(labelPath);
        } else {
            // Bold the last path segment
            SpannableStringBuilder sps = new SpannableStringBuilder(labelPath);
            // Bold runs from just after the last slash to the end. A label without any slash makes
            // lastIndexOf return -1, so the whole label is bold.
            sps.setSpan(new StyleSpan(Typeface.BOLD), labelPath.lastIndexOf("/")+1,labelPath.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTvPath.setText(sps);
        }

        // A storage root, or an MTP path stack of depth one, counts as the top: the up button is
        // disabled and the home button hidden.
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

        // Restarts the scrolling for the new text.
        mTvPath.pauseScroll();
        mTvPath.startScroll();
    }

    /**
     * While a collection shows folders, Up goes back to the collection list, and the search
     * collection opens its search view again. Otherwise Up closes the screen.
     */
    @Override
    public boolean onNavigateUp() {
        if(mReturnToCollection) {
            switchCollection(false);
            // 7 : search collection
            if(mCollectionMode == COLLECTION_SEARCH && mExitConfirm ){
                mSearchMenuItem.expandActionView();
            }
        } else {
            finish();
        }
        return true;
    }

    /**
     * Builds the storage spinner list: internal memory if mounted, then microSD and OTG except on
     * one build model, then one or two MTP storages. The list is padded with entries labelled
     * dummy until it has at least five. One real entry gets three plus a final "dummy", two get
     * two plus one, three get one plus one, and four get only the final one. The final "dummy" is
     * the resting selection, so picking any real entry is a change the spinner reports.
     */
    private void initActionBar(Intent intent) {
        mByTargetPath = false;
        String path = intent.getStringExtra(EXTRA_GOTO_TARGET_PATH);
        if(path != null && path.length() > 0) mByTargetPath = true;

        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        if(!mByTargetPath && !isStartedbyCable) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        mActionList = new ArrayList<String>();
        final String inMemoryState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(inMemoryState)) {
            mActionList.add(getString(R.string.internal_memory));
        }

        // On that build model the microSD and OTG entries are left out altogether.
        if(!Build.MODEL.equals("almero_sdk_addon")) {
            String exMemoryState = Environment.get2ndExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(exMemoryState)) {
                mActionList.add(getString(R.string.microsd));
            }

            /* CHECK FEATURE */
            if( Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE) ){
                String otgMemoryState = Environment.getOTGStorageState();
                if (Environment.MEDIA_MOUNTED.equals(otgMemoryState)) {
                    mActionList.add(getString(R.string.otg_storage));
                }
            }
        }

        // Only one or two MTP storages are offered; with more than two, no device names are added.
        devices = mtpManager.getMtpDescList().keySet();
        if(devices.size() == 1) {
            mMtpDevMainStorageName = (String) devices.toArray()[0];
            mActionList.add(mMtpDevMainStorageName);
            defaultMtpDev = mActionList.indexOf(mMtpDevMainStorageName);
        } else if (devices.size() == 2) {
            mMtpDevMainStorageName = (String) devices.toArray()[0];
            mMtpDevSubStorageName = (String) devices.toArray()[1];
            mActionList.add(mMtpDevMainStorageName);
            mActionList.add(mMtpDevSubStorageName);
            defaultMtpDev = mActionList.indexOf(mMtpDevMainStorageName);
        }

        pasteTargetDialog = new AlertDialog.Builder(this);
        pasteTargetDialog.setTitle(R.string.choose_target_device);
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

        // mTvdummy is the visible label. The spinner itself stays invisible and is opened by
        // clicking the label.
        mTvdummy = (TextView)layout.findViewById(R.id.dummy_text);
        mSpTitle = (Spinner) layout.findViewById(R.id.spinner_multimode);
        mCollectionTitle =(TextView)layout.findViewById(R.id.collection_title);

        mSpTitle.setVisibility(View.INVISIBLE);
        ((ExSpinner) mSpTitle).setOnDismissListener(mDropdownDismissListener);
        ArrayAdapter<String> actionTitleAdapter = new ArrayAdapter<String>(this, R.layout.spinner_text_layout, mActionList);
        actionTitleAdapter.setDropDownViewResource(R.layout.spinner_text_layout);
        mSpTitle.setAdapter(actionTitleAdapter);

        mTvdummy.setVisibility(View.VISIBLE);
        mTvdummy.setFocusable(true);
        // With no MTP device, defaultMtpDev was not set above, so the label falls back to internal
        // memory.
        if(mtpManager.getMtpModeSelected() && !devices.isEmpty()){
            mTvdummy.setText(mActionList.get(defaultMtpDev));
        } else {
            mTvdummy.setText(getString(R.string.internal_memory));
        }
        // Rebuilds the entries from the current mount and device state before opening the list,
        // but only when no listing is loading and no scroll is running. The internal memory entry
        // uses the mount state read when the action bar was built. No padding is added here; that
        // happens after the next selection.
        mTvdummy.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(!isUpdatingFileList() && !mIsScrolling) {
                    mActionList.clear();

                    if (Environment.MEDIA_MOUNTED.equals(inMemoryState)) {
                        mActionList.add(getString(R.string.internal_memory));
                    }

                    if(!Build.MODEL.equals("almero_sdk_addon")) {
                        String exMemoryState = Environment.get2ndExternalStorageState();
                        if (Environment.MEDIA_MOUNTED.equals(exMemoryState)) {
                            mActionList.add(getString(R.string.microsd));
                        }

                        /* CHECK FEATURE */
                        if( Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE) ){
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
                        // The paste target adapter is given the current storage names as well.
                        pasteTargetAdt.setMtpDevName(mMtpDevMainStorageName,"");
                    } else if (devices.size() == 2) {
                        mMtpDevMainStorageName = (String) devices.toArray()[0];
                        mMtpDevSubStorageName = (String) devices.toArray()[1];
                        mActionList.add(mMtpDevMainStorageName);
                        mActionList.add(mMtpDevSubStorageName);
                        pasteTargetAdt.setMtpDevName(mMtpDevMainStorageName, mMtpDevSubStorageName);
                    }

                    // Thumbnail creation and attribute publishing stop while the storage dropdown
                    // is open, and its closing, chosen or not, turns both back on.
                    ThumbnailCreator.setCancel(true);
                    AttrRefreshHandler.setNotPublish(true);
                    mSpTitle.performClick();
                }
            }
        });

        // Loads the chosen storage, then pads the list again and moves the selection back to
        // "dummy". Entries are told apart only by their label, so a local label must not equal an
        // MTP storage name. After a choice, MTP mode rebuilds the menu through
        // invalidateOptionsMenu while local mode refreshes the path at once, and remakeMenu runs
        // in both cases.
        mSpTitle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The dropdown has closed, so the paused thumbnail and attribute work resumes.
                ThumbnailCreator.setCancel(false);
                AttrRefreshHandler.setNotPublish(false);
                try {
                    // list types: 0 internal, 1 microSD, 2 OTG, 12 / 13 MTP devices. Entries are
                    // told by their label, since internal memory is left out when it is not
                    // mounted.
                    if (mActionList.get(position).equals(getString(R.string.internal_memory))) {
                        updateListfromDir_async(LIST_TYPE_INTERNAL_MEM_HOME, null);
                    } else if (!mActionList.get(position).equals("dummy")
                            && mActionList.get(position).equals(getString(R.string.microsd))) {
                        updateListfromDir_async(LIST_TYPE_EXTERNAL_MEM_HOME, null);
                    } else if (!mActionList.get(position).equals("dummy")) {
                        if (mActionList.get(position).equals(getString(R.string.otg_storage)) && Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
                            updateListfromDir_async(LIST_TYPE_OTG_MEM_HOME, null);
                        }
                    }

                    // An entry that is none of the local labels is compared with the two MTP
                    // storage names; a name that matches neither loads nothing.
                    if (!mActionList.get(position).equals("dummy")) {
                        if (!mActionList.get(position).equals(getString(R.string.microsd))) {
                            if (!mActionList.get(position).equals(getString(R.string.otg_storage))) {
                                String select = mActionList.get(position);
                                if (select.equals(mMtpDevMainStorageName)) {
                                    updateListfromDir_async(LIST_TYPE_MTP_MAIN_HOME, null);
                                } else if (select.equals(mMtpDevSubStorageName)) {
                                    updateListfromDir_async(LIST_TYPE_MTP_SUB_HOME, null);
                                }
                            }
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    return;
                }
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
                // Going back to "dummy" lets the same storage be chosen again later.
                mSpTitle.setSelection(mActionList.indexOf("dummy"));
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
        // MTP mode starts on the first device storage; otherwise the spinner starts on the resting
        // "dummy" entry.
        if(mtpManager.getMtpModeSelected() ) {
            mSpTitle.setSelection(defaultMtpDev);
        } else {
            mSpTitle.setSelection(mActionList.indexOf("dummy"));
        }
    }

    /**
     * The overlay returns true for every touch, so nothing behind it reacts while a listing loads.
     */
    private void initProgCircle() {
        mProgCircle = (RelativeLayout)findViewById(R.id.progcircle);
        mProgCircle.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Builds the list view with modal multi-choice, so a long press starts ModeCallbackList. The
     * multi-check listener needs both mListview and mListAdapter, so it is created after the view
     * has its adapter and is then handed to that adapter.
     */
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


        if(getViewMode() == GRID_MODE) mListview.setVisibility(View.GONE);
    }

    /**
     * The grid shares the item click and scroll listeners with the list, uses ModeCallbackGrid for
     * multi-select, and has no key listener.
     */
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
        if(mode == LIST_MODE) mGridview.setVisibility(View.GONE);
    }

    private void initMenuActor() {
        mMenuActor.setOnCompleteMakeNewFolderListener(mCompleteNewFolderListener);
    }

    /**
     * Adds every item once and leaves their visibility to remakeMenu. While a listing loads, the
     * search item gets no action view, so search cannot be opened mid-update. searchInMain then
     * adds and adjusts its own items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        mMenu.clear();

        getMenuInflater().inflate(R.menu.search_menu, mMenu);

        mSearchMenuItem = mMenu.add(0, MENU_SEARCH, 0, getString(R.string.search)).setIcon(R.drawable.ic_menu_search_holo_light);
        mSearchMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        if (isUpdatingFileList()) {
            mSearchMenuItem.setActionView(null);
        } else {
            mSearchMenuItem.setActionView(searchInMain.getSearchViewInActionBar());
        }
        mMenu.add(0, MENU_NEWFOLDER_2, 0, getString(R.string.new_folder)).setIcon(R.drawable.actionbar_icon_newfolder_w);

        mMenu.add(0, MENU_PASTE, 0, getString(R.string.paste)).setIcon(R.drawable.actionbar_icon_paste_w);
        mMenu.add(0, MENU_CANCEL_COPY, 0, getString(R.string.cancel_copy));
        mMenu.add(0, MENU_CANCEL_CUT, 0, getString(R.string.cancel_cut));

        mMenu.add(0, MENU_SEARCH_2, 0, getString(R.string.search));
        mMenu.add(0, MENU_FAVORITES, 0, getString(R.string.favorites)).setIcon(R.drawable.actionbar_icon_favorit_w).setVisible(false);
        mMenu.add(0, MENU_NEWFOLDER, 0, getString(R.string.new_folder)).setIcon(R.drawable.actionbar_icon_newfolder_w);
        mMenu.add(0, MENU_VIEWOPTION, 0, getString(R.string.view_options));
        mMenu.add(0, MENU_SORTINGOPTION, 0, getString(R.string.sorting_options));
        mMenu.add(0, MENU_CAPACITY, 0, getString(R.string.capacity));
        mMenu.add(0, MENU_REFRESH, 0, getString(R.string.refresh));
        mMenu.add(0, MENU_SETTINGS, 0, getString(R.string.settings));

        if(mCurrentMode == SEARCH_MODE){
            mMenu.findItem(R.id.action_filter).setVisible(true);
        } else {
            mMenu.findItem(R.id.action_filter).setVisible(false);
        }
        searchInMain.onCreateOptionsMenu(mMenu);
        // Collection screens that are not showing folders, except search, keep the path bar
        // hidden.
        if(mCollectionMode != COLLECTION_NONE && !mReturnToCollection && mCollectionMode != COLLECTION_SEARCH){
            findViewById(R.id.top_area).setVisibility(View.GONE);
        }
        remakeMenu(mMenu);
        return super.onCreateOptionsMenu(mMenu);
    }
    // Menu ids: 2 search (action view), 3 new folder button, 4 paste, 5 cancel copy, 6 cancel cut,
    // 7 search, 8 favorites, 9 new folder, 10 view options, 11 sorting, 12 capacity, 13 refresh, 14 settings
    public void remakeMenu(Menu menu){
        // While a listing loads, every item except search is hidden. In main mode a pending paste
        // puts paste and the second new folder item in the action bar, moves search to its
        // overflow copy and shows the cancel item for copy or cut; without one, new folder and
        // search return and the paste items hide. A camera device hides the pasting new folder
        // item, collections hide new folder, and the search collection hides both search items.
        if(menu != null){
            if(isUpdatingFileList()){
                for(int cnt =0; cnt < menu.size(); cnt++) {
                    MenuItem item = menu.getItem(cnt);
                    if (item.getItemId() != MENU_SEARCH)
                        item.setVisible(false);
                }
            } else {
                if (menu != null) {
                    if (mCurrentMode == MAIN_MODE) {
                        menu.findItem(R.id.action_filter).setVisible(false);
                        if (mIsExistPaste) {
                            if( mtpManager.getMtpModeSelected() && mtpManager.isCamera() ){
                                menu.findItem(MENU_NEWFOLDER_2).setVisible(false);
                            }else{
                                menu.findItem(MENU_NEWFOLDER_2).setVisible(true);
                            }
                            menu.findItem(MENU_NEWFOLDER).setVisible(false);
                            menu.findItem(MENU_SEARCH).setVisible(false);
                            menu.findItem(MENU_SEARCH_2).setVisible(true);
                            menu.findItem(MENU_SEARCH).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                            menu.findItem(MENU_NEWFOLDER_2).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                            menu.findItem(MENU_PASTE).setVisible(true);
                            menu.findItem(MENU_PASTE).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                            if (mIsCut) {
                                menu.findItem(MENU_CANCEL_COPY).setVisible(false);
                                menu.findItem(MENU_CANCEL_CUT).setVisible(true);
                            } else {
                                menu.findItem(MENU_CANCEL_COPY).setVisible(true);
                                menu.findItem(MENU_CANCEL_CUT).setVisible(false);
                            }

                        } else {
                            menu.findItem(MENU_NEWFOLDER_2).setVisible(false);
                            menu.findItem(MENU_NEWFOLDER).setVisible(true);

                            if (mtpManager.getMtpModeSelected()) {
                                menu.findItem(MENU_SEARCH).setVisible(false);
                            } else {
                                menu.findItem(MENU_SEARCH).setVisible(true);
                            }
                            menu.findItem(MENU_SEARCH_2).setVisible(false);
                            menu.findItem(MENU_SEARCH).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                            menu.findItem(MENU_NEWFOLDER_2).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                            menu.findItem(MENU_PASTE).setVisible(false);
                            menu.findItem(MENU_PASTE).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

                            menu.findItem(MENU_CANCEL_COPY).setVisible(false);
                            menu.findItem(MENU_CANCEL_CUT).setVisible(false);
                        }
                        if (mCollectionMode != COLLECTION_NONE){
                            menu.findItem(MENU_NEWFOLDER).setVisible(false);
                        }
                        menu.findItem(MENU_FAVORITES).setVisible(false);

                        menu.findItem(MENU_VIEWOPTION).setVisible(true);
                        menu.findItem(MENU_SORTINGOPTION).setVisible(true);
                        menu.findItem(MENU_CAPACITY).setVisible(true);
                        menu.findItem(MENU_REFRESH).setVisible(true);
                        menu.findItem(MENU_SETTINGS).setVisible(true);

                    } else if (mCurrentMode == SEARCH_MODE) {
                        menu.findItem(R.id.action_filter).setVisible(true);
                        menu.findItem(MENU_PASTE).setVisible(false);
                        menu.findItem(MENU_CANCEL_COPY).setVisible(false);
                        menu.findItem(MENU_CANCEL_CUT).setVisible(false);
                        menu.findItem(MENU_SEARCH_2).setVisible(false);
                        menu.findItem(MENU_FAVORITES).setVisible(false);
                        menu.findItem(MENU_NEWFOLDER).setVisible(false);
                        menu.findItem(MENU_NEWFOLDER_2).setVisible(false);
                        menu.findItem(MENU_VIEWOPTION).setVisible(false);
                        menu.findItem(MENU_SORTINGOPTION).setVisible(false);
                        menu.findItem(MENU_CAPACITY).setVisible(false);
                        menu.findItem(MENU_REFRESH).setVisible(false);
                        menu.findItem(MENU_SETTINGS).setVisible(false);
                    }

                    if (mCollectionMode == COLLECTION_SEARCH) {
                        menu.findItem(MENU_SEARCH).setVisible(false);
                        menu.findItem(MENU_SEARCH_2).setVisible(false);
                    }
                }
            }
        }
    }

	/**
	 * Runs each time the menu is about to show and repeats the main-mode paste logic. In MTP mode
	 * it also hides favorites and search, and on camera devices new folder. In the search
	 * collection the search view is expanded unless searchInMain was asked not to finish the
	 * collection search.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    super.onPrepareOptionsMenu(menu);
	    if (mCurrentMode == MAIN_MODE) {
	    	if (mIsExistPaste) {
	    		menu.findItem(MENU_PASTE).setVisible(true);
	     		menu.findItem(MENU_PASTE).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	    		if (mIsCut) {	
	    			menu.findItem(MENU_CANCEL_COPY).setVisible(false);
	    			menu.findItem(MENU_CANCEL_CUT).setVisible(true);

	    		}else {
	    			menu.findItem(MENU_CANCEL_COPY).setVisible(true);
	    			menu.findItem(MENU_CANCEL_CUT).setVisible(false);

	    		}
	    	}else {
	    		menu.findItem(MENU_PASTE).setVisible(false);
	     		menu.findItem(MENU_PASTE).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

	     		menu.findItem(MENU_CANCEL_COPY).setVisible(false);
	     		menu.findItem(MENU_CANCEL_CUT).setVisible(false);

	     		// New folder is offered in the browser and in folders reached from a collection.
	     		if ((mCollectionMode == COLLECTION_NONE) || mReturnToCollection) {	
	        		menu.findItem(MENU_NEWFOLDER).setVisible(true);
					menu.findItem(MENU_FAVORITES).setVisible(false);
				} else {	
	        		menu.findItem(MENU_NEWFOLDER).setVisible(false);
					menu.findItem(MENU_FAVORITES).setVisible(false);
				}

			}

		    if (mtpManager.getMtpModeSelected()) {	
		    	menu.findItem(MENU_FAVORITES).setVisible(false);
		    	menu.findItem(MENU_SEARCH).setVisible(false);
				if (mtpManager.isCamera())
		    		menu.findItem(MENU_NEWFOLDER).setVisible(false);
			}
	    }

	    searchInMain.onPrepareOptionsMenu(menu);
	    if (mCollectionMode == COLLECTION_SEARCH && !searchInMain.getDontFinishCollectionSearch()){
	    	mSearchMenuItem.expandActionView();
	    }

	    return true;
	}

	@Override
	public void invalidateOptionsMenu() {
		super.invalidateOptionsMenu();
		searchInMain.invalidateOptionsMenu();
	}

	/**
	 * Handles this screen's items, then offers every item to searchInMain as well. searchInMain's
	 * answer decides the return value.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case MENU_NEWFOLDER_2:	
		case MENU_NEWFOLDER:
			mMenuActor.action(OptionMenuActor.ACTION_NEWFOLDER, null);
			break;
		case MENU_PASTE:

			// Pasting onto a camera-type device is not offered; only a toast is shown.
			if (mtpManager.getMtpModeSelected() && mtpManager.isCamera()){
				new CustomToast(getApplicationContext(), 
								R.string.ptp_not_supported,
								Toast.LENGTH_SHORT).show();
			}
			else{
				pasteProc();
			    remakeMenu(mMenu);
			}
			break;

		case MENU_CANCEL_COPY:
		case MENU_CANCEL_CUT:
			cancelPasteProc();
			break;

		case MENU_SEARCH_2:
			mSearchMenuItem.expandActionView();
			break;

		case MENU_FAVORITES:
			Intent iFavorites = new Intent(this, FavoritesView.class);
			iFavorites.putExtra("path", "");
			iFavorites.putExtra("fromMainView", true);
			startActivityForResult(iFavorites,  FAVORITES_ACTIVITY);
			break;
		case MENU_VIEWOPTION:
			displayViewOptionDialog();
			break;
		// Reads the sort pair of the current collection, defaulting to the general browser pair.
		case MENU_SORTINGOPTION:
			int setSortOption = 0;
			int setSubOption = 0;

			setSortOption = mGlobal.getSettingDB().getProperty_SortingOption1();
			setSubOption = mGlobal.getSettingDB().getProperty_SortingOption2();

			// sort options of the current collection
			switch (mCollectionMode) {
			case COLLECTION_IMAGE:
				setSortOption = mGlobal.getSettingDB().getProperty_ImgSortingOption1();
				setSubOption = mGlobal.getSettingDB().getProperty_ImgSortingOption2();
				break;
			case COLLECTION_MOVIE:
				setSortOption = mGlobal.getSettingDB().getProperty_MovieSortingOption1();
				setSubOption = mGlobal.getSettingDB().getProperty_MovieSortingOption2();
				break;
			case COLLECTION_MUSIC:
				setSortOption = mGlobal.getSettingDB().getProperty_MusicSortingOption1();
				setSubOption = mGlobal.getSettingDB().getProperty_MusicSortingOption2();
				break;
			case COLLECTION_DOC:
				setSortOption = mGlobal.getSettingDB().getProperty_DocSortingOption1();
				setSubOption = mGlobal.getSettingDB().getProperty_DocSortingOption2();
				break;
			case COLLECTION_APK:
				setSortOption = mGlobal.getSettingDB().getProperty_ApkSortingOption1();
				setSubOption = mGlobal.getSettingDB().getProperty_ApkSortingOption2();
				break;
			default:
				break;
			}

			// Inverted subtypes are flipped back for display, the reverse of what
			// SortPickerListener stores: a stored 0 shows as 1 and any other value as 0.
			if (SkyWheelSortingPickerHelper.isInverseSortSubtype(setSortOption)) {
				setSubOption = (setSubOption == 0) ? 1 : 0;
			}

			m_sortDlg = 
			new SkyWheelSortingPickerDialog(this, SortPickerListener, setSortOption, setSubOption, 0);
			m_sortDlg.show();

			break;

		case MENU_CAPACITY:
			mMenuActor.action(OptionMenuActor.ACTION_CAPACITY, null);
			break;

		case MENU_REFRESH:

			// Makes the finished listing confirm itself with a toast.
			mIsRefresh = true;

			if (mtpManager.getMtpModeSelected()) {
				updateListfromDir_async(LIST_TYPE_MTP_CURR_DIR, null);
			}else{
				updateListfromDir_async(LIST_TYPE_CURR_DIR, null);
			}
			break;

		case MENU_SETTINGS:
			mMenuActor.action(OptionMenuActor.ACTION_SETTINGS, null);
			break;

		default:
			break;
		}
 		if (searchInMain.onOptionsItemSelected(item, false))
			return true;
		else
			return super.onOptionsItemSelected(item);

	}

	/**
	 * Offers icon view and list view. The chosen index is used directly as the view mode, so icon
	 * view must stay at 0, the grid mode, and list view at 1. The new mode is applied first and
	 * then saved, for the current collection or for the browser.
	 */
	private void displayViewOptionDialog() { 
		String[] items = { getString(R.string.icon_view), getString(R.string.list_view) }; 

		new AlertDialog.Builder(this) 
		.setTitle(R.string.view_options) 
		.setSingleChoiceItems(items, getViewMode(),new DialogInterface.OnClickListener() {
 
				public void onClick(DialogInterface dialog, int which) { 
					dialog.dismiss(); 

					changeViewMode(which);

					int settingViewOption = getViewMode();

					// store the view option of the current collection
					switch (mCollectionMode) {
					case COLLECTION_IMAGE:
						if (settingViewOption == GRID_MODE)
							mGlobal.getSettingDB().setProperty_ImgViewOption(GRID_MODE);
						else if (settingViewOption == LIST_MODE)
							mGlobal.getSettingDB().setProperty_ImgViewOption(LIST_MODE);
						break;
					case COLLECTION_MOVIE:
						if (settingViewOption == GRID_MODE)
							mGlobal.getSettingDB().setProperty_MovieViewOption(GRID_MODE);
						else if (settingViewOption == LIST_MODE)
							mGlobal.getSettingDB().setProperty_MovieViewOption(LIST_MODE);
						break;
					case COLLECTION_MUSIC:
						if (settingViewOption == GRID_MODE)
							mGlobal.getSettingDB().setProperty_MusicViewOption(GRID_MODE);
						else if (settingViewOption == LIST_MODE)
							mGlobal.getSettingDB().setProperty_MusicViewOption(LIST_MODE);
						break;
					case COLLECTION_DOC:
						if (settingViewOption == GRID_MODE)
							mGlobal.getSettingDB().setProperty_DocViewOption(GRID_MODE);
						else if (settingViewOption == LIST_MODE)
							mGlobal.getSettingDB().setProperty_DocViewOption(LIST_MODE);
						break;
					case COLLECTION_APK:
						if (settingViewOption == GRID_MODE)
							mGlobal.getSettingDB().setProperty_ApkViewOption(GRID_MODE);
						else if (settingViewOption == LIST_MODE)
							mGlobal.getSettingDB().setProperty_ApkViewOption(LIST_MODE);
						break;
					default:
						if (settingViewOption == GRID_MODE)
							mGlobal.getSettingDB().setProperty_ViewOption(GRID_MODE);
						else if (settingViewOption == LIST_MODE)
							mGlobal.getSettingDB().setProperty_ViewOption(LIST_MODE);
						break;
					}
			} 
		}).show(); 
	}

  	@Override
  	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  	// Favorites and the zip viewer may return a folder path, which is pushed onto the file
	  	// manager's path stack. The listing itself reloads later in onResume because
	  	// mNeedUpdateFileList is set. A request code not handled here belongs to searchInMain.
	  	switch (requestCode) {
		  	case FAVORITES_ACTIVITY:
		  		if (resultCode == RESULT_OK) {
  					String filePath = data.getExtras().getString("path");
  					applicationExecutor.exeFavorites(filePath);
				}
				mNeedUpdateFileList = true;
		  		break;
		  	case ZIPFILEVIEW_ACTIVITY:
  				if (resultCode == RESULT_OK) {
	  				String filePath = data.getExtras().getString("path");
  					applicationExecutor.exeFavorites(filePath);
  					mNeedUpdateFileList = true;
				} else {
					mNeedUpdateFileList = false;
				}
  				break;
	  		case OptionMenuActor.ACTION_SETTINGS_RESULT_CODE:
				mNeedUpdateFileList = true;
				break;
			default:
				searchInMain.onActivityResult(requestCode, resultCode, data);
				break;
	  	}
  	}

	private void showIME(EditText et) {
		InputMethodManager imm =
			(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
		imm.showSoftInput(et, 0);
	}

	private void hideIME(IBinder mToken) {    
			InputMethodManager imm = 
				(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
			imm.hideSoftInputFromWindow(mToken, 0);
	}

	// re-shows the keyboard of an open zip or unzip dialog after a delay
	private void refreshDialogIME() {
		// Only a dialog whose edit field is enabled gets the keyboard back; the unzip folder field
		// is enabled only while its checkbox is on. The field is checked for null again after the
		// one-second delay, because onDestroy clears it.
		if (m_unzipDlg != null && mUnzipFolderEditText.isEnabled()) {
			hideIME(mUnzipFolderEditText.getWindowToken());
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (mUnzipFolderEditText != null) {
						showIME(mUnzipFolderEditText);
					}
				}
			}, 1000);
		}
		if (m_zipDlg != null && mZipNameEditText.isEnabled()) {
			hideIME(mZipNameEditText.getWindowToken());
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (mZipNameEditText != null) {
						showIME(mZipNameEditText);
					}
				}
			}, 1000);
		}
	}

	/**
	 * true shows folders inside a collection; false goes back to the collection list and cancels
	 * any pending paste. The search collection does not reload here. Instead it sets mExitConfirm,
	 * which onNavigateUp uses to open the search view again.
	 */
	private void switchCollection(boolean gotoBrowser) {
		mReturnToCollection = gotoBrowser;
		if (mReturnToCollection) {
			updateListfromDir_async(LIST_TYPE_CURR_DIR, null);
		} else {
			cancelPasteProc();
			if (mCollectionMode == COLLECTION_SEARCH)
				mExitConfirm = true;
			else {
				updateListfromDir_async(LIST_TYPE_CURR_DIR, null);
				mExitConfirm = false;
			}
		}
	}

	/**
	 * The list adapter uses a different row layout for each orientation, so it is rebuilt on a
	 * real change and given the same mCheckedStates, which keeps the multi-select check marks. In
	 * multi-select mode the active callback then redraws its action mode.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		mOrientation = newConfig.orientation;

		if (mOldOrientation != mOrientation) {
			if (mListAdapter != null) {
				mListAdapter.stopAttrRefreshHandler();
			}

			if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
				// Built over getFileList(), so search results stay on screen when the orientation
				// changes in search mode.
				mListAdapter = new MultiCheckAdapter(this, R.layout.list_item_main, getFileList());
			}
			else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				mListAdapter = new MultiCheckAdapter(this, R.layout.list_item_main_land, getFileList());
			}

			mListAdapter.setMultiCheckStates(mCheckedStates);
			mListview.setAdapter(mListAdapter);
			mListAdapter.notifyDataSetInvalidated();

			mOldOrientation = mOrientation;
		}

		refreshDialogIME();
		if (mCurrentMode == MAIN_MODE)
			invalidateOptionsMenu();
		else if (mCurrentMode == MULTI_MODE) {
			if (getViewMode() == GRID_MODE) {
				mModeCallbackGrid.onConfigurationChanged(mOrientation);
			}
			else if (getViewMode() == LIST_MODE) {
				mModeCallbackList.onConfigurationChanged(mOrientation);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Rows from an MTP device carry object info and go to the MTP executor; local rows go
			// to the local executor.
			FileItem item = getFileList().get(position);

			if(item.getMtpObjInfo() == null)
				applicationExecutor.execute(item);
			else
				mApplicationExecutorMTP.execute(item);
	}

	public void onClick(View v){
		// Ignored while a listing is loading.
		if (isUpdatingFileList())
			return;

		switch (v.getId()) {
		case R.id.homebtn:
			procedureHomeDir();
			break;
		
		case R.id.topbtn:
			procedureParentDir();
			break;
		}

	}

	/**
	 * Switches between grid and list. Attribute refresh moves to the adapter now shown, the pasted
	 * and zip highlights and the new-folder mark are dropped, and the empty-state views follow the
	 * size of the current list.
	 */
	private void changeViewMode(int viewMode) {
		setViewMode(viewMode);

		mListAdapter.stopAttrRefreshHandler();
		mGridAdapter.stopAttrRefreshHandler();

		mPastedList.clear();
		mZipList.clear();
		releaseNewItem();

		if (viewMode == LIST_MODE) {
			mListAdapter.startAttrRefreshHandler();
			mListAdapter.notifyDataSetChanged();
		}
		else if (viewMode == GRID_MODE) {
			mGridAdapter.startAttrRefreshHandler();
			mGridAdapter.notifyDataSetChanged();
		}

		if (mFileList.size() != 0) {
			mTvEmpty.setVisibility(View.INVISIBLE);
			mIvEmpty.setVisibility(View.INVISIBLE);
			if (viewMode == LIST_MODE) {
				mListview.setVisibility(View.VISIBLE);
				mGridview.setVisibility(View.GONE);
			}
			else if (viewMode == GRID_MODE) {
				mListview.setVisibility(View.GONE);
				mGridview.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (mCurrentMode == SEARCH_MODE) {
				mTvEmpty.setVisibility(View.INVISIBLE);
				mIvEmpty.setVisibility(View.INVISIBLE);
			}
			else {
				mTvEmpty.setVisibility(View.VISIBLE);
				mIvEmpty.setVisibility(View.VISIBLE);
			}
			mListview.setVisibility(View.GONE);
			mGridview.setVisibility(View.GONE);
		}

		refreshPath();
	}

	/**
	 * Starts the listing task for a list type, and only while mGlobal still exists. A collection
	 * screen that is not showing folders ignores aListMode and loads its own collection; the
	 * search collection loads nothing here. Otherwise local types switch MTP mode off and MTP
	 * types switch it on before the task starts, so its callbacks see the right mode. Only the two
	 * selected-folder types pass item to the task.
	 */
	public void updateListfromDir_async(int aListMode, FileItem item) {
		if (mGlobal != null) {
			if (mListUpdater != null) {
				mListUpdater = null;
			}

			//collection mode variable setting
			if ((mCollectionMode != COLLECTION_NONE) && mReturnToCollection) {
				mTvdummy.setVisibility(View.VISIBLE);
				mCollectionTitle.setVisibility(View.INVISIBLE);
				findViewById(R.id.top_area).setVisibility(View.VISIBLE);
				mTvEmpty.setText(R.string.empty_folder);
				mIvEmpty.setImageResource(R.drawable.no_folder_icon);
			}
			if ((mCollectionMode != COLLECTION_NONE) && (!mReturnToCollection)) {
				mTvdummy.setVisibility(View.INVISIBLE);
				mCollectionTitle.setVisibility(View.VISIBLE);
				if (mCollectionMode != COLLECTION_SEARCH)
					findViewById(R.id.top_area).setVisibility(View.GONE);
				mTvEmpty.setText(R.string.no_contents);
				switch (mCollectionMode) {
				case COLLECTION_IMAGE:
					mIvEmpty.setImageResource(R.drawable.icon_non_photo);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_COLLECTION_IMAGE);
					mListUpdater.execute();
					break;
				case COLLECTION_MOVIE:
					mIvEmpty.setImageResource(R.drawable.icon_non_video);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_COLLECTION_MOVIE);
					mListUpdater.execute();
					break;
				case COLLECTION_MUSIC:
					mIvEmpty.setImageResource(R.drawable.icon_non_music);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_COLLECTION_MUSIC);
					mListUpdater.execute();
					break;
				case COLLECTION_DOC:
					mIvEmpty.setImageResource(R.drawable.icon_non_file);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_COLLECTION_DOC);
					mListUpdater.execute();
					break;
				case COLLECTION_APK:
					mIvEmpty.setImageResource(R.drawable.icon_non_apk);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_COLLECTION_APK);
					mListUpdater.execute();
					break;
				default:
					break;
				}
			}
			else{
				// 0 to 6 list local storage, 12 to 17 list an MTP device
				switch (aListMode) {
				case LIST_TYPE_INTERNAL_MEM_HOME: 	
					mtpManager.setMtpModeSelected(false);

					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_INTERNAL_MEM_HOME);
					mListUpdater.execute();
					break;
				case LIST_TYPE_EXTERNAL_MEM_HOME:
					mtpManager.setMtpModeSelected(false);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_EXTERNAL_MEM_HOME);
					mListUpdater.execute();
					break;
				case LIST_TYPE_OTG_MEM_HOME:
					mtpManager.setMtpModeSelected(false);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_OTG_MEM_HOME);
					mListUpdater.execute();
					break;
				case LIST_TYPE_CURR_DIR:
					mtpManager.setMtpModeSelected(false);

					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_CURR_DIR);
					mListUpdater.execute();
					break;
				case LIST_TYPE_SELECTED_DIR:
					mtpManager.setMtpModeSelected(false);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_SELECTED_DIR);
					mListUpdater.execute(item);
					break;
				case LIST_TYPE_PREVIOUS_DIR:
					mtpManager.setMtpModeSelected(false);

					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_PREVIOUS_DIR);
					mListUpdater.execute();
					break;
				case LIST_TYPE_PARENT_DIR:
					mtpManager.setMtpModeSelected(false);

					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_PARENT_DIR);
					mListUpdater.execute();
					break;

				case LIST_TYPE_MTP_MAIN_HOME:
					mtpManager.setMtpModeSelected(true);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_MTP_MAIN_HOME);
					mListUpdater.execute();
					break;
				case LIST_TYPE_MTP_SUB_HOME:
					mtpManager.setMtpModeSelected(true);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_MTP_SUB_HOME);
					mListUpdater.execute();
					break;
				case LIST_TYPE_MTP_CURR_DIR:
					mtpManager.setMtpModeSelected(true);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_MTP_CURR_DIR);
					mListUpdater.execute();
					break;
				case LIST_TYPE_MTP_PARENT_DIR:
					mtpManager.setMtpModeSelected(true);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_MTP_PARENT_DIR);
					mListUpdater.execute();
					break;
				case LIST_TYPE_MTP_PREVIOUS_DIR:
					mtpManager.setMtpModeSelected(true);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_MTP_PREVIOUS_DIR);
					mListUpdater.execute();
					break;

				case LIST_TYPE_MTP_SELECTED_DIR:
					mtpManager.setMtpModeSelected(true);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_MTP_SELECTED_DIR);
					mListUpdater.execute(item);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Restarts attribute loading for the list; grid mode is left as it is.
	 */
	public void updateListAttr () {	
		if (getViewMode() == LIST_MODE)
			mListAdapter.startAttrRefreshHandler();
	}

	/**
	 * Replaces the search results with a new list and rebinds both adapters to it. Results that
	 * arrive after search mode has ended are ignored. In search mode the empty-state image never
	 * shows; an empty result only hides the list and the grid.
	 */
	public void updateListfromSearch(List<FileItem> list) {
		if (mCurrentMode != SEARCH_MODE)
			return;

		mListAdapter.stopAttrRefreshHandler();
		mGridAdapter.stopAttrRefreshHandler();

		if (!mSearchList.isEmpty()) {
			mSearchList.clear();
		}
		mSearchList.addAll(list);

		mListAdapter.setList(mSearchList);
		mGridAdapter.setList(mSearchList);

		mPastedList.clear();
		mZipList.clear();
		releaseNewItem();

		int settingViewOption = getViewMode();

		if (mSearchList.size() != 0) {
			mTvEmpty.setVisibility(View.INVISIBLE);
			mIvEmpty.setVisibility(View.INVISIBLE);
			if (settingViewOption == LIST_MODE) {
				mListview.setVisibility(View.VISIBLE);
				mGridview.setVisibility(View.GONE);
			}
			else if (settingViewOption == GRID_MODE) {
				mListview.setVisibility(View.GONE);
				mGridview.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (mCurrentMode == SEARCH_MODE) {
				mTvEmpty.setVisibility(View.INVISIBLE);
				mIvEmpty.setVisibility(View.INVISIBLE);
			}
			else {
				mTvEmpty.setVisibility(View.VISIBLE);
				mIvEmpty.setVisibility(View.VISIBLE);
			}
			mListview.setVisibility(View.GONE);
			mGridview.setVisibility(View.GONE);
		}

		if (settingViewOption == LIST_MODE) {
			mListAdapter.notifyDataSetChanged();
			mListview.setSelectionFromTop(0, 0);
		}
		else if (settingViewOption == GRID_MODE) {
			mGridAdapter.startAttrRefreshHandler();
			mGridAdapter.notifyDataSetChanged();
		}

		refreshPath();
	}

	/**
	 * Replaces every occurrence of old_str in content. For content "/r/a/r", old_str "/r" and
	 * new_str "X", the result is "X/aX". With no match, from_idx stays 0 and content comes back
	 * unchanged.
	 */
	private String replaceStr(String content, String old_str, String new_str) {
		int to_idx;
		int from_idx = 0;
		StringBuffer sb = new StringBuffer();

		while (true) {
			to_idx = content.indexOf(old_str, from_idx);
			if (to_idx < 0)
				break;

			sb.append(content.substring(from_idx, to_idx));
			sb.append(new_str);
			from_idx = to_idx + old_str.length();
		}

		// A match at the very end leaves from_idx equal to the length, so nothing more is
		// appended.
		if (from_idx == 0)
			sb.append(content);
		else if (from_idx < content.length())
			sb.append(content.substring(from_idx));

		return sb.toString();
	}

    /**
     * Back is handled here unless the previous press already armed the exit; other keys go to the
     * default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retval = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                {
                    if (!isUpdatingFileList()) {
                        // When the previous press set mExitConfirm and the mode is not 7, the key
                        // goes on to super.onKeyDown. Otherwise the back key is consumed here, and
                        // it is also consumed while the file list is still updating. A press that
                        // sets mExitConfirm shows the toast that asks for a second press.
                        if (mExitConfirm && mCollectionMode != COLLECTION_SEARCH) {
                            break;
                        }
                        procedureBackkey(true);
                        if (mExitConfirm && mCollectionMode != COLLECTION_SEARCH) {
                            mExitToast.show();
                        }
                    }
                    return retval;
                }
            default:
                break;
        }
        retval = super.onKeyDown(keyCode, event);
        return retval;
    }

    /**
     * At a storage root in the search collection, releasing Back while mExitConfirm is set opens
     * the search view instead of passing the key on.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (!(mGlobal.getFileManager().isInternalHomeDir()
                    || mGlobal.getFileManager().isExternalHomeDir()
                    || mGlobal.getFileManager().isOTGHomeDir())
                    || mCollectionMode != COLLECTION_SEARCH) {
                    break;
                } else if (mExitConfirm) {
                    // Expand SearchView when Upper directory is Top directory of Storage Device 
                    mSearchMenuItem.expandActionView();
                    return true;
                }
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * Any touch cancels the exit toast and disarms the two-press exit, so only Back presses with
     * no touch between them leave the screen.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mExitToast.cancel();
        mExitConfirm = false;
        return super.dispatchTouchEvent(ev);
    }
    
    /**
     * Clears the newly created mark of the last new folder and redraws the adapter on screen.
     * Nothing happens if the mark was already cleared.
     */
    private void releaseNewItem() {
        if(newlyCreatedFileItem != null) {
            if(newlyCreatedFileItem.isNewlyCreated()) {
                newlyCreatedFileItem.setNewlyCreated(false);
                if(getViewMode() == GRID_MODE){
                    mGridAdapter.notifyDataSetChanged();
                } else if(getViewMode() == LIST_MODE){
                    mListAdapter.notifyDataSetChanged();
                }
                newlyCreatedFileItem = null;
            }
        }
    }

    /**
     * Below a storage root and the MTP root, Back goes to the previous folder of the current
     * source, following the history. mExitConfirm is then set only for a collection screen that is
     * not showing folders, and cleared otherwise. At the top, a collection's folder view goes back
     * to the collection list, and anything else arms the exit.
     */
    private void procedureBackkey(boolean isBackkey) {
        if (!(mGlobal.getFileManager().isInternalHomeDir()
            || mGlobal.getFileManager().isExternalHomeDir()
            || mGlobal.getFileManager().isOTGHomeDir())
            && !mtpManager.isRootDir()) {
            if(mtpManager.getMtpModeSelected()) {
                updateListfromDir_async(LIST_TYPE_MTP_PREVIOUS_DIR, null);
            }else {
                updateListfromDir_async(LIST_TYPE_PREVIOUS_DIR, null);
            }
            
            mGridview.setSelection(0);

            if (mReturnToCollection) {
                mExitConfirm = false;
            } else if (mCollectionMode != COLLECTION_NONE) {
                mExitConfirm = true;
            } else  {
                mExitConfirm = false;
            }
        } else {
            if (mReturnToCollection) {
                switchCollection(false);
            } else {
                mExitConfirm = true;
            }
        }
    }

    /**
     * Moves to the real parent folder, unlike procedureBackkey, which follows the history. At a
     * root nothing loads, but the grid still scrolls to the top.
     */
    private void procedureParentDir() {
        if (!(mGlobal.getFileManager().isInternalHomeDir()
            || mGlobal.getFileManager().isExternalHomeDir()
            || mGlobal.getFileManager().isOTGHomeDir())
            && !mtpManager.isRootDir()) {
            if(mtpManager.getMtpModeSelected()) {
                updateListfromDir_async(LIST_TYPE_MTP_PARENT_DIR, null);
            }else {
                updateListfromDir_async(LIST_TYPE_PARENT_DIR, null);
            }
                
        }
        mGridview.setSelection(0);
    }

    /**
     * In MTP mode the home is chosen by the text of the storage label. Locally, the first root
     * that the current path contains wins, tested in the order internal, microSD, OTG.
     */
    private void procedureHomeDir() {
        String path = mGlobal.getFileManager().getCurrentDir();
        if (mtpManager.getMtpModeSelected()) {
            String name = mTvdummy.getText().toString();
            if (name.equals(mMtpDevMainStorageName)) {
                updateListfromDir_async(LIST_TYPE_MTP_MAIN_HOME, null);
            } else if (name.equals(mMtpDevSubStorageName)) {
                updateListfromDir_async(LIST_TYPE_MTP_SUB_HOME, null);
            }
        } else if (path.contains(mGlobal.getFileManager().getInternalHomeDir())) {
            updateListfromDir_async(LIST_TYPE_INTERNAL_MEM_HOME, null);
        } else if (path.contains(mGlobal.getFileManager().getExternalHomeDir())) {
            updateListfromDir_async(LIST_TYPE_EXTERNAL_MEM_HOME, null);
        } else if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE) && path.contains(mGlobal.getFileManager().getOTGHomeDir())) {
            updateListfromDir_async(LIST_TYPE_OTG_MEM_HOME, null);
        }
    }

    
    /**
     * Stores a checkbox change in mCheckedStates and mirrors it into the list view only when the
     * two differ, so the list's own callback is not called again for the same change.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        CustomCheckBox customCheckBox = (CustomCheckBox)buttonView;
        mCheckedStates.put(customCheckBox.getIndex(), isChecked);
        
        if(mListview.isItemChecked(customCheckBox.getIndex()) != isChecked) {
            mListview.setItemChecked(customCheckBox.getIndex(), isChecked);
        }
    }

    /**
     * Share starts hidden and stays hidden in MTP mode. It is shown when the selection holds no
     * folders, or when a single visible folder directly contains at least one file. A selection of
     * one file and one folder leaves it hidden.
     */
    public void setShareMenuItem(ActionMode actionMode){
        actionMode.getMenu().findItem(R.id.share).setVisible(false);

        if(mtpManager.getMtpModeSelected()){
            return;
        }

        int count = 0;
        boolean isFound =false;

        if(mSelectedList.size() > 0){
            for(count = 0; count < mSelectedList.size(); count++){
                if(mSelectedList.get(count).getFile().isDirectory()){
                    isFound = true;
                    break;
                }
            }
            if(!isFound){
                actionMode.getMenu().findItem(R.id.share).setVisible(true);
            }
        }

        if(mSelectedList.size() == 1){
            if(mSelectedList.get(0).getFile().isDirectory() && !mSelectedList.get(0).getFile().isHidden() ){
                isFound = false;
                File[] filelist = mSelectedList.get(0).getFile().listFiles();
                for(count = 0; filelist != null && count < filelist.length; count ++){
                    if(filelist[count].isFile()){
                        isFound = true;
                        break;
                    }
                }
                
                if(isFound){
                    actionMode.getMenu().findItem(R.id.share).setVisible(true);
                }
            }
        }
    }

    /**
     * Gives Beam the files to send: one file, the visible files directly inside one selected
     * folder, or several files. More than 800 items, any folder among several items, or an empty
     * folder sends nothing.
     */
    @Override
    public Uri[] createBeamUris(NfcEvent event) {
        Uri[] uris = null;
        FileItem fileItem;
        List<FileItem> fileItems;
        if (mSelectedList == null)
            return uris;

        if (mSelectedList.size() <= 0)
            return uris;

        if (mSelectedList.size() > 800) {
            // The toast is shown from onPostExecute, which runs on the main thread whichever
            // thread called this method.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }
                @Override
                protected void onPostExecute(Void result) {
                    CustomToast toast = new CustomToast(MainView.this,R.string.exceed_max_count,Toast.LENGTH_LONG);
                    toast.show();
                    super.onPostExecute(result);
                }
            }.execute();
            return uris;
        }

        if (mSelectedList.size() ==  1) {
            fileItem = mSelectedList.get(0);
            // Send entire file list if single directory is selected
            if (fileItem.isDirectory()) {
                fileItems = getDirFileList(fileItem.getFile().getAbsolutePath());
                if(fileItems == null || fileItems.size() == 0)
                    return uris;

                if (fileItems.size() > 800) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            return null;
                        }
                        @Override
                        protected void onPostExecute(Void result) {
                            CustomToast toast = new CustomToast(MainView.this,R.string.exceed_max_count,Toast.LENGTH_LONG);
                            toast.show();
                            super.onPostExecute(result);
                        }
                    }.execute();
                } else {
                    uris = makeUrlList(fileItems);
                }
            } else {
                // Send single file URI
                uris = new Uri[] { Uri.fromFile(fileItem.getFile()) };
            }
        }
        else {
            for(int i = 0 ; i < mSelectedList.size(); i ++) {
                if (mSelectedList.get(i).isDirectory())
                    return null;
            }
            fileItems = mSelectedList;
            uris = makeUrlList(fileItems);
        }

        return uris;
    }

    /**
     * Lists the non-hidden regular files directly inside path, without going into subfolders. A
     * folder that does not exist or cannot be read gives an empty list, and the result is
     * read-only.
     */
    private static List<FileItem> getDirFileList(String path) {
        FileItem item;
        File file = new File(path);
        List<FileItem> dirFileList = new ArrayList<FileItem>();
 
        if (!file.exists() || !file.canRead())
            return Collections.unmodifiableList(dirFileList);

        for (File tmpFile : file.listFiles()) {

            if (tmpFile.isHidden())
                continue;

            item = new FileItem(tmpFile);
            if(!tmpFile.isDirectory() ){
                dirFileList.add(item);
            }
        }
        return Collections.unmodifiableList(dirFileList);
    }
 
    /**
     * One file URI for each item, in list order.
     */
    private static Uri[] makeUrlList(List<FileItem> fileItems) {
        Uri[] UriArray = new Uri[fileItems.size()];
 
        FileItem fileItem;
        for (int i = 0; i < fileItems.size(); i++) {
            fileItem = fileItems.get(i);
            UriArray[i] = Uri.fromFile(fileItem.getFile());
        }
        return UriArray;
    }  

    /**
     * Asks for an archive name and a destination. The destinations are the storage roots, shown by
     * label, plus each distinct parent folder of the selection that is not itself a root, and the
     * parent of the first item is preselected. The name defaults to the first free "Zip NN" in the
     * current folder. OK checks the name, refuses a file that already exists and passes the work
     * to CompressionThread.
     */
    private void displayZipDialog() {
        int titleId = R.string.zip_name;
        int value = 1;
        String tempFilename;
        String name;

        Button positiveBtn;
        Button negativeBtn;

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.zip_name_dlg, (ViewGroup)findViewById(R.id.root_rename));

        TextView tvMessage = (TextView)layout.findViewById(R.id.message_rename);
        mZipNameEditText = (EditText)layout.findViewById(R.id.input_rename);
        final Spinner spSaveto = (Spinner)layout.findViewById(R.id.spinner_savefolder);
        negativeBtn = (Button)layout.findViewById(R.id.negativeBtn_rename);
        positiveBtn = (Button)layout.findViewById(R.id.positiveBtn_rename);

        // Copied because ending the action mode clears mSelectedList while this dialog is open.
        mSelectedZipList.clear();
        mSelectedZipList.addAll(mSelectedList);

        ArrayList<String> adapterList = new ArrayList<String>();
        adapterList.add(getString(R.string.internal_toplevel));
        if (Environment.MEDIA_MOUNTED.equals(Environment.get2ndExternalStorageState()))
            adapterList.add(getString(R.string.microsd_toplevel));

        if(Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)){
            if (Environment.MEDIA_MOUNTED.equals(Environment.getOTGStorageState()))
                adapterList.add(getString(R.string.otg_storage_toplevel));
        }
        
        String tmpPath;
        for(FileItem tmpItem : mSelectedZipList){
            tmpPath = tmpItem.getFile().getParent();

            if(!adapterList.contains(tmpPath)
                && !tmpPath.equals(mGlobal.getFileManager().getInternalHomeDir())
                && !tmpPath.equals(mGlobal.getFileManager().getExternalHomeDir())
                && !tmpPath.equals(mGlobal.getFileManager().getOTGHomeDir())){
                adapterList.add(tmpPath);
            }
        }
        ArrayAdapter<String> apSaveto = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, adapterList);

        spSaveto.setAdapter(apSaveto);

        String selectedPath = mSelectedZipList.get(0).getFile().getParent();
        if(selectedPath.equals(mGlobal.getFileManager().getInternalHomeDir())){
            spSaveto.setSelection(adapterList.indexOf(getString(R.string.internal_toplevel)));
        } else if (selectedPath.equals(mGlobal.getFileManager().getExternalHomeDir())){
            spSaveto.setSelection(adapterList.indexOf(getString(R.string.microsd_toplevel)));
        } else if (selectedPath.equals(mGlobal.getFileManager().getOTGHomeDir())) {
            spSaveto.setSelection(adapterList.indexOf(getString(R.string.otg_storage_toplevel)));
        } else {
            spSaveto.setSelection(adapterList.indexOf(selectedPath));
        }

        tvMessage.setText(R.string.insert_zip_name);
        tempFilename = "Zip";
        
        // Find the first "Zip NN" name not yet taken in the current directory
        name = String.format(tempFilename + " " + (new DecimalFormat("00")).format(value));
        // Counts up from 01 with two-digit padding. If "Zip 01.zip" and "Zip 02.zip" exist, the
        // name becomes "Zip 03"; past 99 the number grows to three digits.
        do {
            File fileTemp = new File(mGlobal.getFileManager().getCurrentDir() + "/" + name + ".zip");
            if(!fileTemp.exists()){
                break;           
            }
            value++;
            name = String.format(tempFilename + " " + (new DecimalFormat("00")).format(value));
        } while ( true );
        
        mZipNameEditText.setText(name);
        mZipNameEditText.setSelection(mZipNameEditText.length());

        m_zipDlg = new AlertDialog.Builder(this)
        .setTitle(titleId)
        .setView(layout)
        .create();

        m_zipDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        m_zipDlg.show();

        // Both filters apply to what is typed in the name field.
        mZipNameEditText.setFilters(new InputFilter[]{mGlobal.getFileManager().fileNameFilter,new FileNameFilter(this)});
        
        negativeBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                m_zipDlg.dismiss();
                m_zipDlg = null;
            }
        });

        positiveBtn.setOnClickListener(new Button.OnClickListener() {
            String path;
            String zipName;

            public void onClick(View v) {
                path = (String)spSaveto.getSelectedItem();

                // Root labels are turned back into real paths; any other entry already is a path.
                if(path.equals(getString(R.string.internal_toplevel))){
                    path = mGlobal.getFileManager().getInternalHomeDir();     
                } else if(path.equals(getString(R.string.microsd_toplevel))){
                    path = mGlobal.getFileManager().getExternalHomeDir();
                } else if(path.equals(getString(R.string.otg_storage_toplevel))){
                    path = mGlobal.getFileManager().getOTGHomeDir();
                }
                zipName = Global.trimFolderName(mZipNameEditText.getText().toString());
                
                // Any value other than the four handled negative codes counts as a valid name.
                int retNameValue = mGlobal.isValidName(path, mZipNameEditText.getText().toString());

                if(retNameValue == -1){
                    new CustomToast(MainView.this, getString(R.string.input_name), Toast.LENGTH_SHORT).show();
                } else if(retNameValue == -2){
                    new CustomToast(MainView.this, getString(R.string.input_file_name), Toast.LENGTH_SHORT).show();
                } else if(retNameValue == -3){
                    new CustomToast(MainView.this, getString(R.string.cant_start_with_dot), Toast.LENGTH_SHORT).show();
                } else if(retNameValue == -4){
                    new CustomToast(MainView.this, getString(R.string.cant_end_with_dot), Toast.LENGTH_SHORT).show();
                } else {        
                    // The trimmed name gets ".zip" appended. If a file of that name already
                    // exists, a toast is shown and the dialog stays open, so this dialog does not
                    // write over an existing file.
                    File testFile = new File(path + File.separator + zipName + ".zip");
                    if(testFile.exists()){
                        new CustomToast(MainView.this, String.format(getString(R.string.file_already_exist), zipName), Toast.LENGTH_SHORT).show();
                    } else {                
                        hideIME(v.getWindowToken());
                        // The thread is only built here. createZipProgressDlg counts the files
                        // first, and GetFileNumHandler starts the thread once the count is ready.
                        zipThread = new CompressionThread(mGlobal, mSelectedZipList, testFile, zipProgresshandler, CompressionThread.COMPRESSION_ZIP);
                        progress_dlg = createZipProgressDlg(CompressionThread.COMPRESSION_ZIP);

                        m_zipDlg.dismiss();
                        m_zipDlg = null;
                    }
                }
            }
        });
    }

	public void removeThumbnail(String path) {
	}
	
	/**
	 * With the checkbox off, the archive is extracted into the current folder after a background
	 * check for clashing root entries. With it on, it goes into a new folder whose name must pass
	 * isValidName; there -5 means the name already exists.
	 */
	private void displayUnZipDialog() {
		
		LayoutInflater inflater = 
			(LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.unzip_name_dlg, (ViewGroup)findViewById(R.id.root_rename));
		
		TextView message = (TextView)layout.findViewById(R.id.message_rename);
		EditText zipName = (EditText)layout.findViewById(R.id.input_rename);
		final CheckBox newFolderCheck = (CheckBox)layout.findViewById(R.id.checkbox_createNewFolder);
		mUnzipFolderEditText = (EditText)layout.findViewById(R.id.input_folder);
		Button negativeBtn = (Button)layout.findViewById(R.id.negativeBtn_rename);
		Button positiveBtn = (Button)layout.findViewById(R.id.positiveBtn_rename);
		
		
        mUnzipFolderEditText.setEnabled(false);

		message.setText(R.string.extract_to);
		int titleId = R.string.extract;
		String name = this.getString(R.string.current_folder);
				
		zipName.setText(name);
		
		mSelectedUnZipList.clear();
		// Copied because ending the action mode clears mSelectedList.
		mSelectedUnZipList.addAll(mSelectedList);
		
        newFolderCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mUnzipFolderEditText.setEnabled(isChecked);
				
				if(isChecked)
				{
					// Proposes the archive name without its extension: "photos.zip" gives
					// "photos".
					String zipName = mSelectedUnZipList.get(0).getFileName();
					mUnzipFolderEditText.setText(zipName.substring(0,zipName.lastIndexOf(".")));
					mUnzipFolderEditText.setSelection(0, mUnzipFolderEditText.length());
					mUnzipFolderEditText.requestFocus();
					
					InputMethodManager mInputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    	mInputManager.showSoftInput(mUnzipFolderEditText, InputMethodManager.SHOW_IMPLICIT);
				}else
					mUnzipFolderEditText.setText("");
			}
		});
						
		m_unzipDlg = (new AlertDialog.Builder(this))
				.setTitle(titleId)
				.setView(layout)
				.create();
		
		mUnzipFolderEditText.setFilters(new InputFilter[] {
				mGlobal.getFileManager().fileNameFilter
				, new FileNameFilter(this)});
		negativeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				m_unzipDlg.dismiss();
				m_unzipDlg = null;
			}
		});
		
		positiveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(newFolderCheck.isChecked())
				{
					String newName = Global.trimFolderName(mUnzipFolderEditText.getText().toString());
					int retNameValue = mGlobal.isValidName(mGlobal.getFileManager().getCurrentDir(),
							mUnzipFolderEditText.getText().toString());
					
					if(retNameValue == -1)
					{
						new CustomToast(MainView.this, 
								MainView.this.getString(R.string.input_name), 
								Toast.LENGTH_SHORT).show();
						
					}else if(retNameValue == -2)
					{
						new CustomToast(MainView.this, 
								MainView.this.getString(R.string.input_file_name), 
								Toast.LENGTH_SHORT).show();
						
					}else if(retNameValue == -3)
					{
						new CustomToast(MainView.this, 
								MainView.this.getString(R.string.cant_start_with_dot), 
								Toast.LENGTH_SHORT).show();
						
					}else if(retNameValue == -4)
					{
						new CustomToast(MainView.this, 
								MainView.this.getString(R.string.cant_end_with_dot), 
								Toast.LENGTH_SHORT).show();
						
					}else if(retNameValue == -5)
					{
						new CustomToast(MainView.this, 
								String.format(MainView.this.getString(R.string.file_already_exist), newName),
								Toast.LENGTH_SHORT).show();
					}
					else
					{
						m_unzipDlg.dismiss();
						m_unzipDlg = null;
						
						DoUnzipProcess(newName);
					}
				}else
				{
					mUnzipFileExists = false;
					
					// Check in the background whether a root entry of any selected archive already exists in the current folder
					new Thread(new Runnable() {
					     public void run() {
					         waitHandler.post(new Runnable() {
				                 public void run() {
					                 
				                     Message msg = waitHandler.obtainMessage();
				                     msg.what = START_WAITPROGRESS;
				                     msg.obj = getString(R.string.waiting);
				                     msg.sendToTarget();
				                 }
					         });
					         try {
								for (int j = 0; j < mSelectedUnZipList.size(); j++) {
				                	 ZipEntryLoader mZipLoader = null;
								
										mZipLoader = new ZipEntryLoader(mGlobal
									                , new File(mSelectedUnZipList.get(j)
									                .getFile().toString()));
									
									List<ZipItem> list = mZipLoader.getRootDirList();
									
									for(int i = 0; i < list.size(); i++)
									{
										File file = new File(mGlobal.getFileManager().getCurrentDir() + "/" + list.get(i).getFullpathName());
										
										if(file.exists())
										{
											mUnzipFileExists = true;
											break;
										}
									}

									if (mUnzipFileExists)
										break;	
								
								}
								
								waitHandler.post(new Runnable() {
			 		                 public void run() {
			 			                 
			 		                     Message msg = waitHandler.obtainMessage();
			 		                  
			 							if(mUnzipFileExists)
			 							{
			 								msg.what = UNZIP_EXIST;
			 							}
			 							else
			 							{
			 								msg.what = DO_UNZIP;
			 							}
			 		                     
			 		                     msg.sendToTarget();
			 		                 }
			 			         });
							}
							catch (ZipException e) {
								e.printStackTrace();
								
								waitHandler.post(new Runnable() {
			 		                 public void run() {
			 			                 
			 		                     Message msg = waitHandler.obtainMessage();
			                            msg.what = END_WAITPROGRESS;
			                            msg.arg1 = LOST_ZIPFILE;
			                            msg.sendToTarget();
			 		                 }
			 			         });
							}
							catch (IOException e) {
								e.printStackTrace();
								// An archive that cannot be read at all, such as one gone since it
								// was selected, is reported the same way.
								waitHandler.post(new Runnable() {
									public void run() {
										waitHandler.obtainMessage(END_WAITPROGRESS, LOST_ZIPFILE, 0).sendToTarget();
									}
								});
							}
	    					     }
							}).start();
					
					// The dialog closes at once; the result arrives later through waitHandler.
					m_unzipDlg.dismiss();
					m_unzipDlg = null;
				}
			}
		});	
		
		m_unzipDlg.show();
	}

	/**
	 * Marks each selected folder as a favorite, appends its path to the stored list, saves the
	 * list and reports how many were added.
	 */
	private void addFavoritesProc() {
		if (0 < mSelectedList.size()) {
			int count = 0;
			ArrayList<String> favoList = mGlobal.getSettingDB().getProperty_Favoritelist();
			for (FileItem tmpItem : mSelectedList) {
				tmpItem.setFavoritesDir(true);
				favoList.add(tmpItem.getFile().getAbsolutePath());
				count++;
			}
			mGlobal.getSettingDB().setProperty_Favoritelist(favoList);
			new CustomToast(MainView.this, String.format(getString(R.string.n_folder_favorites), count), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Removes one stored occurrence of each selected path and reports the count.
	 */
	private void delFavoritesProc() {
		if (0 < mSelectedList.size()) {
			int count = 0;
			ArrayList<String> favoList = mGlobal.getSettingDB().getProperty_Favoritelist();
			for (FileItem item : mSelectedList) {
				item.setFavoritesDir(false);
				favoList.remove(item.getFile().getAbsolutePath());
				count++;
			}
			mGlobal.getSettingDB().setProperty_Favoritelist(favoList);
			new CustomToast(MainView.this, String.format(getString(R.string.n_deleted_favorites), count), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Keeps a copy of the selection for pasting, and records whether it came from search results
	 * and which MTP storage was current, for a later device-to-device copy.
	 */
	private void copyProc() {
		mSelectedCopyList.clear();
		mSelectedCopyList.addAll(mSelectedList);
		
		if (mPreviousMode == SEARCH_MODE) 
			mIsPasteSearch = true;
		else
			mIsPasteSearch = false;

		mCopySrcStorageId = mtpManager.getStorageId();
		mCopySrcDeviceName = mtpManager.getDeviceName();
	}
	
	/**
	 * Like copyProc, but also records the items in mCutList and mDispCutList and sets mIsCut, so
	 * the finished paste deletes the sources.
	 */
	private void cutProc() {
		if (mPreviousMode == SEARCH_MODE) 
			mIsPasteSearch = true;
		else
			mIsPasteSearch = false;
					
		mIsCut = true;
		mSelectedCopyList.clear();
		mCutList.clear();
		
		for (FileItem cutList : mSelectedList) {
			mSelectedCopyList.add(cutList);
			mCutList.add(cutList);
		}
		
		setDispCutList(mCutList);
		mCopySrcStorageId = mtpManager.getStorageId();
		mCopySrcDeviceName = mtpManager.getDeviceName();
	}
	
	/**
	 * Deletes cut sources after a paste. The first item decides the kind: MTP items are removed on
	 * the device as one batch, and local items one at a time, with each deletion that returns 0
	 * also dropping the item from the list on screen.
	 */
	private void deleteCutProc() {
		if (0 < mCutList.size()) {
			if (mCutList.get(0).getMtpObjInfo() != null) {
				mtpManager.removeObject(mCutList);
			}
			else {
				for (FileItem item : mCutList) {
					if (0 == mGlobal.getFileManager().deleteTarget(item)) {
						for (FileItem delItem : getFileList()) {
							if (delItem.equals(item)) {
								getFileList().remove(delItem);
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Deletes only host-side files; a list of MTP items is left alone. It runs after a
	 * device-to-device transfer to remove the temporary host copies.
	 */
	private void deleteFileProc(List<FileItem> itemList) {
		if (0 < itemList.size()) {
			if (itemList.get(0).getMtpObjInfo() == null) {
				for (FileItem item : itemList) {
					mGlobal.getFileManager().deleteTarget(item);
				}
			}
		}
	}
	
	/**
	 * Local items are listed by their absolute path, MTP items by the device path stack plus their
	 * name.
	 */
	private void setDispCutList(List<FileItem> cutList) {
		mDispCutList.clear();
		
		for (int i=0; i < cutList.size(); i++) {
			FileItem item =  cutList.get(i);
			
			if (item.getFile() != null)
				mDispCutList.add(item.getFile().getAbsolutePath());
			else if (item.getMtpObjInfo() != null)
				mDispCutList.add(mtpManager.getPathStack() + "/" + item.getFileName());
		}
	}
	
	private void displaySameItemDialog() {
		
		new AlertDialog.Builder(this)
			.setTitle(R.string.paste_error).setMessage(R.string.cannot_paste_sameitem)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
				}
	    	}).show();
	}
	
	private void displayNoSpaceDialog(int titleID, int msgId) {
		
		new AlertDialog.Builder(this)
			.setTitle(titleID).setMessage(msgId)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
				}
	    	}).show();
	}
	
	/**
	 * Central mode switch. It rebinds both adapters to the list the new mode shows: the search
	 * results for search mode, and for multi-select the list of the mode it came from. It opens,
	 * pauses or closes searchInMain for the transition and records the old mode in mPreviousMode
	 * only on a real change. Main mode is then redrawn, or reloaded when needUpdateFileList is
	 * set; multi-select hides the action bar view.
	 */
	public void changeCurrentMode(int changeMode, boolean needUpdateFileList) {
		mNeedUpdateFileList = false;
		loadViewMode();
		
		if (changeMode == SEARCH_MODE) {
			// Entering search from another mode starts with an empty result list; staying in
			// search keeps the results.
			if (mCurrentMode != SEARCH_MODE)
				mSearchList.clear();
	
			mListAdapter.setList(mSearchList);
			mGridAdapter.setList(mSearchList);	
		} else {
			if (changeMode == MULTI_MODE) {
				if (mCurrentMode == SEARCH_MODE) {
					mListAdapter.setList(mSearchList);
					mGridAdapter.setList(mSearchList);
				} else if (mCurrentMode == MAIN_MODE) {
					mListAdapter.setList(mFileList);
					mGridAdapter.setList(mFileList);
				} else if (mCurrentMode == FAVORITES_MODE) {
					mListAdapter.setList(mFileList);
					mGridAdapter.setList(mFileList);
				}
			} else {
				mListAdapter.setList(mFileList);
				mGridAdapter.setList(mFileList);
			}			

		}

		// Leaving search: going into multi-select only pauses search, so its results stay for the
		// return; any other target closes it.
		if (mCurrentMode == SEARCH_MODE && changeMode != SEARCH_MODE) {
			if (changeMode == MULTI_MODE)
				searchInMain.pauseSearchMode();
			else
				searchInMain.closeSearchMode();
			
			mPreviousBtn.setVisibility(View.VISIBLE);
			
			if (!mGlobal.getFileManager().isInternalHomeDir() && !mGlobal.getFileManager().isExternalHomeDir() && !mGlobal.getFileManager().isOTGHomeDir())
				mHomeBtn.setVisibility(View.VISIBLE);
			else
				mHomeBtn.setVisibility(View.GONE);
			
			if (mCollectionMode == COLLECTION_NONE) findViewById(R.id.top_area).setVisibility(View.VISIBLE);
			
		} else if (mCurrentMode != SEARCH_MODE && changeMode == SEARCH_MODE) {
			// Entering search hides the navigation buttons. Coming back from multi-select in the
			// plain browser restores the paused search instead of opening a new one.
			if (mCollectionMode == COLLECTION_NONE || mCollectionMode == COLLECTION_SEARCH) findViewById(R.id.top_area).setVisibility(View.VISIBLE);
			
			mPreviousBtn.setVisibility(View.GONE);
			mHomeBtn.setVisibility(View.GONE);
			
			if (mCollectionMode == COLLECTION_NONE && mCurrentMode == MULTI_MODE)
				searchInMain.restoreSearchMode();
			else
				searchInMain.openSearchMode();
			
		} else if (mCurrentMode == MULTI_MODE && changeMode != SEARCH_MODE) {
			// Leaving multi-select for main mode closes any search state and brings back the
			// navigation and the path bar.
			searchInMain.closeSearchMode();
			
			mPreviousBtn.setVisibility(View.VISIBLE);
			
			if (!mGlobal.getFileManager().isInternalHomeDir() && !mGlobal.getFileManager().isExternalHomeDir() && !mGlobal.getFileManager().isOTGHomeDir())
				mHomeBtn.setVisibility(View.VISIBLE);
			else
				mHomeBtn.setVisibility(View.GONE);
		
			findViewById(R.id.top_area).setVisibility(View.VISIBLE);
		}
		
		// Applying the same mode again keeps mPreviousMode, so getFileList still knows where
		// multi-select started.
		if (mCurrentMode != changeMode) {
			mPreviousMode = mCurrentMode;
		}
		mCurrentMode = changeMode;

		if (mCurrentMode == MAIN_MODE) {
			if (lastCustomViewforAction != null)
				mActionBar.setCustomView(lastCustomViewforAction);

			// If microSD was unmounted while the current folder is on it, spinner position 0 is
			// selected. The check is skipped on the build model that has no microSD entry.
			if (!Build.MODEL.equals("almero_sdk_addon")) {
				String exMemoryState = Environment.get2ndExternalStorageState();
				if (mActionList.size() >= 2) {
					if (!Environment.MEDIA_MOUNTED.equals(exMemoryState) && mActionList.get(1).equals(this.getString(R.string.microsd))) {
						String curPath = mGlobal.getFileManager().getCurrentDir();
						if (curPath.startsWith(mGlobal.getFileManager().getExternalHomeDir())) {
							mSpTitle.setSelection(0);
						}	
					}
				}
			}			
			
			// With needUpdateFileList set, the list reloads from the right source. Otherwise the
			// current list is only redrawn and the empty state worked out again; in MTP mode an
			// empty list does not show the empty-state views.
			if (needUpdateFileList) {
				if (mtpManager.getMtpModeSelected())
					updateListfromDir_async(LIST_TYPE_MTP_CURR_DIR, null);
				else
					updateListfromDir_async(LIST_TYPE_CURR_DIR, null);
			}
			else {
				int viewMode = getViewMode();

				if (mFileList.size() != 0) {
					mTvEmpty.setVisibility(View.INVISIBLE);
					mIvEmpty.setVisibility(View.INVISIBLE);
					
					if (viewMode == LIST_MODE) {
						mListview.setVisibility(View.VISIBLE);
						mGridview.setVisibility(View.GONE);
						
					} else if (viewMode == GRID_MODE) {
						mListview.setVisibility(View.GONE);
						mGridview.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (mCurrentMode == SEARCH_MODE) {
						mTvEmpty.setVisibility(View.INVISIBLE);
						mIvEmpty.setVisibility(View.INVISIBLE);
					}
					else if (!mtpManager.getMtpModeSelected()) {
						mTvEmpty.setVisibility(View.VISIBLE);
						mIvEmpty.setVisibility(View.VISIBLE);
					}
					
					mListview.setVisibility(View.GONE);
					mGridview.setVisibility(View.GONE);
				}
				
				if (viewMode == LIST_MODE) {
					mListAdapter.startAttrRefreshHandler();
					mListAdapter.notifyDataSetChanged();
				} else if (viewMode == GRID_MODE) {
					mGridAdapter.startAttrRefreshHandler();
					mGridAdapter.notifyDataSetChanged();
				}
				
				refreshPath();
			}

		} else if (mCurrentMode == MULTI_MODE) {
			// The action bar custom view is saved once and removed while the action mode is open.
			if (lastCustomViewforAction == null)
				lastCustomViewforAction = mActionBar.getCustomView();
			
			mActionBar.setCustomView(null);
			findViewById(R.id.top_area).setVisibility(View.GONE);
		}
	}
	
	public boolean isSearchMode() {
		return ((mCurrentMode == SEARCH_MODE) ? true : false);
	}
	
	/**
	 * Pair of free sizes sent to TimerHandler in one message for a queued device-to-device paste.
	 */
	private class AvailSize {
		public long mDevAvailSize;
		public long mHostAvailSize;
			 
		public AvailSize(long mHostAvailSize, long mDevAvailSize) {
			super();
			this.mHostAvailSize = mHostAvailSize;
			this.mDevAvailSize = mDevAvailSize;
		}
		
	}
	
	/**
	 * Pastes mSelectedCopyList into the current folder. Free space comes from the storage holding
	 * that folder, or from the device in MTP mode. Local sources are measured here and must leave
	 * AVAIL_MB free: with 50 MB free and 45 MB to copy, 5 MB would remain, so the paste is
	 * refused. A host-to-device copy goes to MtpHostThread and a local copy to a new CopyThread;
	 * device sources are measured in a background task first. The refusals return early and leave
	 * the paste pending.
	 */
	private void pasteProc() {
		if(mSelectedCopyList.size() > 0){
			long totalPasteSize = 0L;
			long availSize = CapacityView.GetAvailableExternalMemorySize();
			boolean can_not_move_here = false;
			if(mGlobal.getFileManager().getCurrentDir().contains(mGlobal.getFileManager().getExternalHomeDir())) {
				availSize = CapacityView.GetAvailable2ndExternalMemorySize();
			} else if(Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE) && 
					mGlobal.getFileManager().getCurrentDir().contains(mGlobal.getFileManager().getOTGHomeDir())) {
				availSize = CapacityView.GetAvailableOTGMemorySize();
			}
			if(mtpManager.getMtpModeSelected()){
				availSize = mtpManager.getCurMtpUsbDevice().getFreeSpace();
			}

			mListAdapter.stopAttrRefreshHandler();
			mGridAdapter.stopAttrRefreshHandler();
			
			FileItem sampleItem = mSelectedCopyList.get(0); 
			// A local source is recognised by having a File; MTP sources carry object info
			// instead.
			if(sampleItem.getFile() != null){
				for(int i = 0 ; i < mSelectedCopyList.size() ; i ++) {
					FileItem fileItem = mSelectedCopyList.get(i);
					if(fileItem.isFile())
						totalPasteSize += fileItem.getSize();
					else if(fileItem.isDirectory()) {
						totalPasteSize += mGlobal.getFileManager().getDirSize(fileItem.getFile().getAbsolutePath());
					}
					// The target folder is the source itself or lies inside it, such as pasting
					// a folder into a subfolder of it. It only blocks a cut; a copy still proceeds.
					if( !mtpManager.getMtpModeSelected() && 
						(mGlobal.getFileManager().getCurrentDir() + "/").startsWith(fileItem.getFile().getAbsolutePath() + "/") ) {
						can_not_move_here = true;
					}
				} 
				if ( availSize < AVAIL_MB || (availSize- totalPasteSize) < AVAIL_MB ) {
					new CustomToast(MainView.this,
							String.format(getString(R.string.memory_not_sufficient)),
					Toast.LENGTH_LONG).show();
					return;
				} 

				if(mtpManager.getMtpModeSelected()) {
					// While an MTP copy is still running, the wait dialog is shown and the request
					// is handed to mTimerHandler instead of starting a second transfer.
					if(mIsMTPCopying){
						mMTPCopyWaitProgDlg = ProgressDialog.show(MainView.this, "",getString(R.string.waiting), true);
				    	mTimerHandler.sendEmptyMessage(TIMER_HANDLER_MSG_COPY_HOST_TO_DEV);	
					} else{ 
						progress_dlg = createMtpHostToDeviceCopyProgressDlg(); 
						progress_dlg.show();
						Message msg = new Message();
						msg.what = COPY_HOST_TO_DEVICE;
						msg.obj = mSelectedCopyList;
						mtpHostThread.mtpHandler.sendMessage(msg);
					} 
			    }
				else {
					if(can_not_move_here && mIsCut) {
						new CustomToast(MainView.this,String.format(getString(R.string.cannot_paste_sameitem)),Toast.LENGTH_LONG).show();
						return;
					}
					progress_dlg = createCopyProgressDlg();
					progress_dlg.show();
					mCopyThread = new CopyThread(mSelectedCopyList, progresshandler);
					mCopyThread.start();
					mIsPasteSearch = false;
				}
			}else if ( sampleItem.getMtpObjInfo() != null ){
				if(mtpManager.getMtpModeSelected()) {
					 long hostAvailSize = CapacityView.GetAvailableExternalMemorySize();
					 long devAvailSize = availSize;
					if(mIsMTPCopying) {
						mMTPCopyWaitProgDlg = ProgressDialog.show(MainView.this, "", getString(R.string.waiting), true);
						Message msg = new Message();
						msg.what = TIMER_HANDLER_MSG_COPY_DEV_TO_DEV;
						msg.obj = new AvailSize(hostAvailSize,devAvailSize);
						mTimerHandler.sendMessage(msg);
					}else{
						AsyncCalculateMTPCopyDevToDevFileSize asyncCalFileSize = new AsyncCalculateMTPCopyDevToDevFileSize(hostAvailSize,devAvailSize);
						asyncCalFileSize.execute(); 	
					} 
				} else{ 
					if(mIsMTPCopying){
						mMTPCopyWaitProgDlg = ProgressDialog.show(MainView.this, "", getString(R.string.waiting), true);
						Message msg = new Message();
						msg.what = TIMER_HANDLER_MSG_COPY_DEV_TO_HOST;
						msg.obj = availSize;
						mTimerHandler.sendMessage(msg);
					} else{
						AsyncCalculateMTPCopyDevToHostFileSize asyncCalFileSize = new AsyncCalculateMTPCopyDevToHostFileSize(availSize);
						asyncCalFileSize.execute(); 	
					} 
				} 
		    } 
		}
		mIsExistPaste = false;
	}

	/**
	 * Drops the pending paste and its cut marks. If a paste was pending, a toast names which kind
	 * was cancelled. The adapter on screen is then redrawn so the cut marks disappear.
	 */
	private void cancelPasteProc() {
		mIsPasteSearch = false;
		if(mCutList != null) {
			mCutList.clear();
		}
		if(mDispCutList != null) {
			mDispCutList.clear();
		}
		if(mPastedList != null) {
			mPastedList.clear();
		}
		if(mIsExistPaste){ 
			if(mIsCut) { 
				mIsCut = false;
	        	new CustomToast(MainView.this,R.string.cut_canceld,Toast.LENGTH_SHORT).show();
			}else
	        	new CustomToast(MainView.this,R.string.copy_canceld,Toast.LENGTH_SHORT).show();
        }
		mIsExistPaste = false;		
		int viewMode = getViewMode();
		if ( viewMode ==  LIST_MODE){
			mListAdapter.notifyDataSetChanged();
		} else if ( viewMode ==  GRID_MODE){
			mGridAdapter.notifyDataSetChanged();
		} 
        remakeMenu(mMenu);
	}

	/**
	 * Builds the local paste dialog and works out mCopyFileSize, folders by getDirSize and files
	 * by length; CopyThread divides by this total for its percentage. Cancel, Back and every
	 * dismissal stop the copy and clear the cut flag, including the dismissal ProgressHandler
	 * performs once the paste is complete.
	 */
	private AlertDialog createCopyProgressDlg() 
	{
	    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    View layout = inflater.inflate(R.layout.paste_dlg, (ViewGroup) findViewById(R.id.root_paste));
	    progressbar = (ProgressBar) layout.findViewById(R.id.progress_paste_dlg);
	    tvCountPaste = (TextView) layout.findViewById(R.id.msg_count_paste_dlg);
	    tvNamePaste = (TextView)layout.findViewById(R.id.name_paste_dlg);  	
	    fileNum = mSelectedCopyList.size();
	    mCopyFileSize = 0L;
	    progressbar.setProgress(0);
	    
	    for (FileItem tmpItem : mSelectedCopyList) {
		        if(tmpItem.isDirectory()){
		             mCopyFileSize += mGlobal.getFileManager().getDirSize(tmpItem.getFile().getAbsolutePath());
	            }else{
	            	if(tmpItem.getFile().isFile()){
	            		mCopyFileSize += tmpItem.getFile().length();
	            	}
	            }
	        }
	    tvCountPaste.setText(String.format("%d/%d", 0, fileNum));
	 
	    AlertDialog pasteDlg = new AlertDialog.Builder(this)
	    .setTitle(R.string.paste)
	    .setView(layout)
	    .setCancelable(true)
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which){ 
	    	mCopyThread.stopCopyThread();
		 	if(mIsCut){ 
				mIsCut = false;
		 	}
		 }
		}).create();
		pasteDlg.setCanceledOnTouchOutside(false);
		pasteDlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
		@Override
		public void onDismiss(DialogInterface arg0) { 
	    	mCopyThread.stopCopyThread();
			if(mIsCut){ 
				mIsCut = false;
			 }
		}});
		return pasteDlg;
	}
	
	/**
	 * On a background thread, counts the entries of the first selected archive and adds up their
	 * uncompressed sizes; the unzip menu allows only one archive. The total goes to the thread for
	 * its percentage, and WaitProgressHandler then starts the thread on the main thread. newName
	 * null extracts into the current folder, otherwise into a subfolder with that name.
	 */
	private void DoUnzipProcess(String newName) {
		File destDir;
		if(newName != null) {
		    destDir = new File(mGlobal.getFileManager().getCurrentDir() + "/" + newName);
		} else {
		    destDir = new File(mGlobal.getFileManager().getCurrentDir());
		}
		zipThread=new CompressionThread(mGlobal,mSelectedUnZipList,destDir,zipProgresshandler,CompressionThread.COMPRESSION_UNZIP);
	    new Thread(new Runnable() {
			@Override
			public void run() { 
			waitHandler.post(new Runnable()
			    {
				public void run()
				    {
				    Message msg =  waitHandler.obtainMessage();
				    msg.what = START_WAITPROGRESS;
				    msg.obj = getString(R.string.waiting);
				    msg.sendToTarget();
				    }
			    });
		
			    boolean isUnZippingNormal=false;
			    try {
				    // count the entries of the archive and sum up their sizes
				    int fileCount=0 ; 
				    long fileSize  = 0;  
				    // Only the first archive is counted, and fileNum is set to its entry count.
				    ZipFile zipFile=new ZipFile(mSelectedUnZipList.get(0).getFile());
				    Enumeration<ZipArchiveEntry> enumZipEntry = zipFile.getEntries();  
				    ZipArchiveEntry zipEntry = null;
				    while(enumZipEntry.hasMoreElements()){
				    	zipEntry = enumZipEntry.nextElement();
				    	fileSize += zipEntry.getSize(); 
				    	fileCount++;
				    }
				    zipFile.close();
				    fileNum = fileCount;
				    zipThread.setFileSize(fileSize);
				    isUnZippingNormal=true;
			    } catch (ZipException e1) {
				    e1.printStackTrace();
				    waitHandler.post(new Runnable(){
					public void run()
					    { 
					    Message msg =  waitHandler.obtainMessage();
					    msg.what =END_WAITPROGRESS;
					    msg.arg1=LOST_ZIPFILE;
					    msg.sendToTarget();
					    }
				    });
			    }
			    catch (IOException e1){
				    e1.printStackTrace();
			    }
	
			    if(isUnZippingNormal){
				    waitHandler.post(new Runnable(){
					    public void run()
					    {
				    Message msg =  waitHandler.obtainMessage();
				    msg.what = END_WAITPROGRESS;
				    msg.arg1 = START_THREAD;
				    msg.sendToTarget();
					    } 
				   });
			    }else{
				    waitHandler.post(new Runnable(){
					public void run()
					    {
						Message msg =  waitHandler.obtainMessage();
						msg.what = END_WAITPROGRESS;
						msg.arg1 = ERROR_STOP_THREAD;
						msg.sendToTarget();
					    } 
				   });
			    } 
			}		
		    }).start(); 
	}
	
	/**
	 * createZipProgressDlg creates it on the main thread, so its message arrives there when
	 * counting is done. It hides the busy circle, shows the progress dialog and starts the zip
	 * thread.
	 */
	class GetFileNumHandler extends Handler
	{
		@Override
	    public void handleMessage(Message msg) {
	    super.handleMessage(msg);
	    	mProgCircle.setVisibility(View.INVISIBLE);
	    	
	    	if (progress_dlg != null) {
	    		progress_dlg.show();
	    	}
	    	zipThread.start();
	    } 
	}
	/**
	 * Counts the files to be zipped into fileNum on its own thread, then signals the handler with
	 * an empty message.
	 */
	class GetFileNumThread extends Thread
	{
		Handler mHandler;
		List<FileItem> mList = new ArrayList<FileItem>();
		public GetFileNumThread(Handler hl,List<FileItem> list)
		{
			mHandler = hl;
			mList.addAll(list);
		}
		@Override
		public void run() {  
			super.run();
			fileNum = getTotalFileNumInZip(mList);
			 mHandler.sendMessage(new Message());
		}
	}

	/**
	 * Builds the zip or unzip progress dialog. For zip, the busy circle shows while
	 * GetFileNumThread counts, and the dialog appears only when counting ends. For unzip, the
	 * dialog shows at once. Cancel and every dismissal ask the thread to stop.
	 */
	private AlertDialog createZipProgressDlg(int option) {
		View layout = LayoutInflater.from(this).inflate(R.layout.paste_dlg, null);
		TextView msg = (TextView) layout.findViewById(R.id.msg_paste_dlg);
		progressbar = (ProgressBar) layout.findViewById(R.id.progress_paste_dlg);
	    tvCountPaste = (TextView) layout.findViewById(R.id.msg_count_paste_dlg);
	    tvNamePaste = (TextView)layout.findViewById(R.id.name_paste_dlg);
				
		String dlgTitle= new String(); 
	    if(option==CompressionThread.COMPRESSION_ZIP){
		dlgTitle = getString(R.string.zip);
		msg.setText(R.string.zipping);
	    }
	    else if(option==CompressionThread.COMPRESSION_UNZIP){
		dlgTitle = getString(R.string.extract);
		msg.setText(R.string.extracting);
	    }
	
	    progress_dlg = new AlertDialog.Builder(this)
		.setTitle(dlgTitle)
		.setView(layout)
		.setCancelable(true)
 	    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
		@Override
		public void onClick(DialogInterface dialog, int which)
		    {
		    	if(zipThread!=null)
		    		{
		    		zipThread.stopCompression();
		    		}
		    }
		}).create();
	    progress_dlg.setCanceledOnTouchOutside(false);
	    progress_dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){ 
			@Override
			public void onDismiss(DialogInterface dialog) {
	    		if(zipThread!=null)
	    			{
		    		zipThread.stopCompression();
	    			}
			}});

	    if(option==CompressionThread.COMPRESSION_ZIP){
	    	mProgCircle.setVisibility(View.VISIBLE);
	    	GetFileNumHandler fileNumHandler = new GetFileNumHandler();
	    	GetFileNumThread fileNumThread = new GetFileNumThread( fileNumHandler,mSelectedZipList);
	    	fileNumThread.start();
	    } else
	    	progress_dlg.show();
	    
	    return progress_dlg;
	}

	/**
	 * Confirms opening a large device file; OK starts the copy with its own progress dialog.
	 */
	private AlertDialog createRunLargeFileDlg() {
		AlertDialog runLargeFileDlg = new AlertDialog.Builder(this)
		.setTitle(R.string.run_large_file_title)
		.setMessage(R.string.run_large_file_msg)
	    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
	    @Override
		public void onClick(DialogInterface dialog, int which){ 
	       	new AsyncMtpCopyFileForExecute(mExecutorMTPFileItem,true).execute();
	    }})
	    .setCancelable(true)	    
	    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	    }).create();
		return runLargeFileDlg;
	}
	/**
	 * Asks what to do when a pasted name already exists, while CopyThread waits paused. OK
	 * overwrites this item and resumes. Cancel skips the item, or stops the whole paste if "apply
	 * to all" is checked. The checkbox also decides whether later clashes ask again, and closing
	 * the dialog without a button acts like Cancel.
	 */
	private AlertDialog createOverwriteDlg() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    View layout = inflater.inflate(R.layout.overwrite_error_dlg, (ViewGroup) findViewById(R.id.root_error_dlg));
	    final CheckBox ctCheck = (CheckBox) layout.findViewById(R.id.checkbox_error_dlg);
	    
	    // The "apply to all" checkbox is hidden when fewer than two items are pasted.
	    if(mSelectedCopyList.size()<2){
	    	ctCheck.setVisibility(View.INVISIBLE);
	    }
	    // This is reset for every new dialog, so a dismiss that follows OK or Cancel does not
	    // repeat the cancel handling.
	    mOKButtonSelected = false;
	    AlertDialog overwriteDlg = new AlertDialog.Builder(this)
	    	.setTitle(R.string.check_name)
	    	.setView(layout)
	    	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){	
				mCopyThread.displayDlg(!ctCheck.isChecked()); 
				mCopyThread.pauseCopyThread(false); 
			    mOKButtonSelected = true;
			}})
	    	.setCancelable(true)	    
	    	.setNegativeButton(R.string.cancel,	new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){ 
				mCopyThread.displayDlg(!ctCheck.isChecked()); 
			    mOKButtonSelected = true;
			    if(ctCheck.isChecked()){
		    	mCopyThread.stopCopyThread();
			    }
			    else {
		    	mCopyThread.nextItemCopyThread(true);
		    	mCopyThread.pauseCopyThread(false); 
			    }
			}}).create();
	    overwriteDlg.setCanceledOnTouchOutside(false);
	    overwriteDlg.setOnDismissListener(new DialogInterface.OnDismissListener(){ 
			@Override
			public void onDismiss(DialogInterface dialog) { 
			    if(!mOKButtonSelected)
		    		{
					mCopyThread.displayDlg(!ctCheck.isChecked()); 
			    if(ctCheck.isChecked()){
			    	mCopyThread.stopCopyThread();
			    }
			    else {  
			    	mCopyThread.nextItemCopyThread(true); 
			    	mCopyThread.pauseCopyThread(false); 
			    }
		    		}
			}}); 
		return overwriteDlg;
	}

	/**
	 * Any touch resumes thumbnail and attribute work. While pressed, the path label stops its
	 * automatic scroll and can be scrolled by hand. Touching the list, grid or search results
	 * hides the search keyboard, and in multi-select the list hands its touches to the multi-check
	 * listener, whose answer is returned. Every touch is consumed while a listing loads.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Resume thumbnail creation and attribute refresh
		ThumbnailCreator.setCancel(false);
		AttrRefreshHandler.setNotPublish(false);
		boolean bRet = false;

		// Consume touches while the file list is being updated
		if(isUpdatingFileList())
			return true;

		switch (v.getId()) {
				case R.id.path:
						if(event.getAction() == MotionEvent.ACTION_DOWN) {
								((ScrollTextView)v).pauseScroll();
								v.setSelected(false);
								((ScrollTextView)v).setMovementMethod(new ScrollingMovementMethod());
						}
						if(event.getAction() == MotionEvent.ACTION_UP) {
								v.setSelected(true);
						}
						break;

				default:
					break;
		}

		// Hide the search keyboard when the list, grid or search results are touched
		if ((v instanceof GridView || v instanceof ListView || v.getId() == R.id.searchResultView) && 
						searchInMain != null) {
				searchInMain.hideKeyboard();
		}

		if(v instanceof ListView){
				if ( mCurrentMode == MULTI_MODE ) {		// multi-select mode: let the check listener handle the touch
						bRet = mMultiCheckListener.onTouch(v, event);
				}
		}
		return bRet;
	}
	/**
	 * These return the live lists, not copies.
	 */
	public List<FileItem> getPastedList(){
		return mPastedList;
	}
	public List<String> getCutList(){
		return mDispCutList;
	}
	public List<FileItem> getZipList(){
		return mZipList;
	}
	/**
	 * Each folder adds element 1 of getDirFileNum, and each plain file adds one.
	 */
	public int getTotalFileNumInZip(List<FileItem> list){
		int retTotal =0;
		for(FileItem tmpItem : list){
			if(tmpItem.getFile().isDirectory()){
				retTotal += mGlobal.getFileManager().getDirFileNum(tmpItem.getFile())[1];
			}
			else{
				
				retTotal++;
			}
		}
		return retTotal;
	}

	// Refreshes the file views and selects the first item of the zip list
	public void updateList(){		
		if(null == mFileList)		
			return;		
		// Finds the row of the first zip item; with none, index ends at mFileList.size(). The grid
		// is scrolled 50 ms later through waitHandler, after the adapter has been told to redraw.
		int index = 0;		
		for ( index = 0 ; index < mFileList.size() ; index ++){		
			FileItem tmpFile = mFileList.get(index);		
			if(mZipList.size() > 0 && tmpFile.getFile().getAbsolutePath().equals(mZipList.get(0).getFile().getAbsolutePath())){		
				break;		
			}		
		}		
		
		int viewMode = getViewMode();
		
		if ( viewMode ==  LIST_MODE){		
			mListAdapter.startAttrRefreshHandler();		
			mListAdapter.notifyDataSetChanged();		
			mListview.setSelection(index);		
		} else if ( viewMode ==  GRID_MODE){		
			mGridAdapter.startAttrRefreshHandler();		
			mGridAdapter.notifyDataSetChanged();		
			Message msg = waitHandler.obtainMessage();		
			msg.what = ICONINDEX_UPDATE;		
			msg.arg1 = index;		
			// select the grid item with a short delay
			waitHandler.sendMessageDelayed(msg,50);		
		}		

		if ( mFileList.size() != 0) {
			mTvEmpty.setVisibility(View.INVISIBLE);
			mIvEmpty.setVisibility(View.INVISIBLE);
			
			if(viewMode ==  LIST_MODE){
				mListview.setVisibility(View.VISIBLE);
				mGridview.setVisibility(View.GONE);
			} else if(viewMode ==  GRID_MODE){
				mListview.setVisibility(View.GONE);
				mGridview.setVisibility(View.VISIBLE);
			}
		} else {
			mTvEmpty.setVisibility(View.VISIBLE);
			mIvEmpty.setVisibility(View.VISIBLE);
			mListview.setVisibility(View.GONE);
			mGridview.setVisibility(View.GONE);
		}
		
		refreshPath();

		if(mCollectionMode != COLLECTION_NONE && mReturnToCollection){
			mTvdummy.setVisibility(View.VISIBLE);
			mCollectionTitle.setVisibility(View.INVISIBLE);
			findViewById(R.id.top_area).setVisibility(View.VISIBLE);
			mTvEmpty.setText(R.string.empty_folder);
			mIvEmpty.setImageResource(R.drawable.no_folder_icon);
		}
	} 
	/**
	 * A visible busy circle means a listing is loading.
	 */
	public boolean isUpdatingFileList()
	{   
			return mProgCircle.getVisibility() == View.VISIBLE;
	}
	public void stopAttrRefresh()
	{
		if(mListAdapter != null)
			mListAdapter.stopAttrRefreshHandler();
		if(mGridAdapter != null)
			mGridAdapter.stopAttrRefreshHandler();
	    }	

	/** Disable ActionBar view while task in progress  */
	private void disableActionInProgress() {
		if(mSearchMenuItem != null) {
			mSearchMenuItem.setActionView(null);
		}
	}
	
	/** Revive ActionBar view after task in progress */
	private void enableActionAfterProgress() {
		
		if(mSearchMenuItem != null) {
			mSearchMenuItem.setActionView(searchInMain.getSearchViewInActionBar());
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	////                                      Functions     						           ////
	////////////////////////////////////////////////////////////////////////////////////////////////
	private List<FileItem> getFileList()
	{
		// Search mode shows search results, multi-select shows the list of the mode it began in,
		// and every other mode shows the folder list.
		if ( mCurrentMode == SEARCH_MODE )
		{
			return mSearchList;
		}
		else if ( mCurrentMode == MULTI_MODE )
		{
			if ( mPreviousMode == SEARCH_MODE )
			{
				return mSearchList;
			}
			else
			{
				return mFileList;
			}
		}
		else
		{
			return mFileList;
		}
	}
	
	private void setReturnPosition()
	{
		// Saved before the image viewer opens, and restored by the next listing.
		if ( getViewMode() == GRID_MODE )
		{
			mReturnPosition = mGridview.getFirstVisiblePosition();
		}
		else if ( getViewMode() == LIST_MODE )
		{
			mReturnPosition = mListview.getFirstVisiblePosition();
		}
	}
	////////////////////////////////////////////////////////////////////////////////////////////////
	////                              Override Functions      				               ////
	////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void complete(int asyncType, File target)
	{		
		// Reloads after an OptionMenuActor action only when the folder list is on screen, directly
		// or under a multi-select that started from it.
		if ( mCurrentMode == MAIN_MODE || 
				( mCurrentMode == MULTI_MODE && mPreviousMode == MAIN_MODE) )
		{
			if ( mtpManager != null )
			{
				if ( mtpManager.getMtpModeSelected())
					updateListfromDir_async(LIST_TYPE_MTP_CURR_DIR, null);
				else
					updateListfromDir_async(LIST_TYPE_CURR_DIR, null);
			}
		}
	}

	@Override
	protected void setListAdapter()
	{
		// The row layout depends on the orientation. A new mCheckedStates is created here and
		// handed to the adapter, so every later adapter must be given this same array.
		if ( mOrientation == Configuration.ORIENTATION_PORTRAIT )
			mListAdapter = new MultiCheckAdapter(this, R.layout.list_item_main, mFileList);
		else if ( mOrientation == Configuration.ORIENTATION_LANDSCAPE )
			mListAdapter = new MultiCheckAdapter(this, R.layout.list_item_main_land, mFileList);
		
		mCheckedStates = new SparseBooleanArray();
		mListAdapter.setMultiCheckStates(mCheckedStates);
	}
	
	@Override
	protected void setGridAdapter()
	{
		mGridAdapter = new GridAdapter(this, R.layout.grid_item_main, mFileList);
	}
	
	@Override
	protected void setMultiCheckListener()
	{
		// Needs both the list and its adapter. initListview calls this again once the list exists.
		if ( mListview != null && mListAdapter != null )
			mMultiCheckListener = new MultiCheckListener(this, mListview, mListAdapter);
		else
			mMultiCheckListener = null;
	}

	private void startMtpHost(Intent intent, Bundle savedInstanceState)
	{
		// Registers the instance, starts the looper thread for MTP copies as a daemon, and creates
		// TimerHandler on the main thread. Only a fresh start reads the MtpHostStarted extra,
		// which turns MTP mode on and marks the screen as opened by the cable; a recreated screen
		// keeps the manager's mode.
		ActivityList.add(this);
		
		mtpManager = mGlobal.getMtpManager();

		mtpHostThread = new MtpHostThread(progresshandler);
		mtpHostThread.setDaemon(true);
		mtpHostThread.start();

		mTimerHandler = new TimerHandler();
		
		if(savedInstanceState == null)
		{
			if(getIntent().getBooleanExtra("MtpHostStarted", false))
			{
				mtpManager.setMtpModeSelected(true);
				isStartedbyCable = true;
			}
			else
			{
				isStartedbyCable = false;
				mtpManager.setMtpModeSelected(false);
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	////                              Menu
	////////////////////////////////////////////////////////////////////////////////////////////////
	private void setPasteTarList()
	{
		// Builds the paste targets from the spinner entries, leaving out those labelled dummy. For
		// a camera device, the device itself and all MTP storages are removed. In both branches
		// "current folder" is added only in the plain browser, when the current folder is not a
		// root and more than one other target exists.
		pasteTarList.clear();

		for( int i = 0; i < mActionList.size(); i++ )
		{
			String targetStorage = mActionList.get(i);

			if(!targetStorage.contains("dummy"))
				pasteTarList.add(targetStorage);
		}

		if( mtpManager.isCamera() )
		{
			pasteTarList.remove(mtpManager.getCurMtpUsbDevice().getDeviceDesc());

			Iterator<String> iter = mtpManager.getMtpDescList().keySet().iterator();

			while(iter.hasNext())
				pasteTarList.remove(iter.next());

			if( !mtpManager.getMtpModeSelected() && !(mGlobal.getFileManager().isInternalHomeDir()) && !(mGlobal.getFileManager().isExternalHomeDir()) && !(mGlobal.getFileManager().isOTGHomeDir()) && (mCollectionMode == COLLECTION_NONE) ) 
				if(pasteTarList.size() > 1 )
					pasteTarList.add(getResources().getString(R.string.current_folder));
		}
		else
		{
			if( !(mGlobal.getFileManager().isInternalHomeDir()) && !(mGlobal.getFileManager().isExternalHomeDir()) && !(mGlobal.getFileManager().isOTGHomeDir()) && !mGlobal.getMtpManager().isRootDir() && (mCollectionMode == COLLECTION_NONE) ) 
				if(pasteTarList.size() > 1 )
					pasteTarList.add(getResources().getString(R.string.current_folder));
		}
	}

	private void initPasteTargetAdt()
	{
		// Called after copy or cut. Cancelling the target dialog drops the whole paste with a
		// toast. With exactly one target the paste becomes pending at once, and in MTP mode with
		// internal memory as that target the internal root loads. Otherwise the dialog lists the
		// targets; the chosen storage loads, while "current folder" only updates the menu.
		pasteTargetDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface arg0)
			{
				if ( mIsCut )
				{
					mIsCut = false;
					Toast.makeText(getApplicationContext(), R.string.cut_canceld, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(getApplicationContext(), R.string.copy_canceld, Toast.LENGTH_SHORT).show();
				}
				mSelectedCopyList.clear();
				mCutList.clear();
				if ( mDispCutList.size() > 0 )
				{
					mDispCutList.clear();
					mListAdapter.notifyDataSetChanged();
					mGridAdapter.notifyDataSetChanged();
				}
						
				mDispCutList.clear();
				mIsExistPaste = false;
				invalidateOptionsMenu();
			}

		});

		setPasteTarList();

		if ( pasteTarList.size() == 1 )
		{
			mIsExistPaste = true;
			if(pasteTarList.get(0).equals(getString(R.string.internal_memory))
					&& mtpManager.getMtpModeSelected())
			{
				updateListfromDir_async(LIST_TYPE_INTERNAL_MEM_HOME, null);
			}
			
			if ( mIsExistPaste )
			{
				if ( mIsCut )
				{
					new CustomToast(this, String.format(
							getString(R.string.n_file_cut), mCutList.size()),
							Toast.LENGTH_SHORT).show();
				} else
				{
					new CustomToast(this, String.format(
							getString(R.string.n_file_copy), mSelectedCopyList.size()),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
		else
		{
			pasteTargetDialog.setAdapter(pasteTargetAdt,
					new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int select)
						{
							mIsExistPaste = true;
							String pasteTarget = pasteTarList.get(select);

							if( mCollectionMode != COLLECTION_NONE )
							{
								mReturnToCollection = true;						
							}

							if ( mIsExistPaste )
							{
								if ( mIsCut )
								{
									new CustomToast(MainView.this, String.format(
											getString(R.string.n_file_cut), mCutList.size()),
											Toast.LENGTH_SHORT).show();
								} else
								{
									new CustomToast(MainView.this, String.format(
											getString(R.string.n_file_copy), mSelectedCopyList.size()),
											Toast.LENGTH_SHORT).show();
								}
							}							

							// A storage target loads only if it is still mounted; OTG and MTP
							// targets load without a check.
							if ( pasteTarget.equals(getString(R.string.internal_memory)) && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
							{
								updateListfromDir_async(LIST_TYPE_INTERNAL_MEM_HOME, null);	
							}
							else if ( pasteTarget.equals(getString(R.string.microsd)) && Environment.get2ndExternalStorageState().equals(Environment.MEDIA_MOUNTED))
							{
								updateListfromDir_async(LIST_TYPE_EXTERNAL_MEM_HOME, null);
							}
							else if ( pasteTarget.equals(getString(R.string.otg_storage)))
							{
								updateListfromDir_async(LIST_TYPE_OTG_MEM_HOME, null);
							}
							else if ( pasteTarget.equals(getString(R.string.current_folder)))
							{
								remakeMenu(mMenu);
							}
							else if ( pasteTarget.equals(mMtpDevMainStorageName) )
							{
								updateListfromDir_async(LIST_TYPE_MTP_MAIN_HOME, null);
							}
							else if ( pasteTarget.equals(mMtpDevSubStorageName) )
							{
								updateListfromDir_async(LIST_TYPE_MTP_SUB_HOME, null);
							}
						}
					}).show();
		}
	}
	
	private AlertDialog createMtpDeviceToHostCopyProgressDlg()
	{
		// Device-to-host paste dialog; the total is the sum of the manager's size for each object.
		// Cancel stops the transfer and shows a cancel notice for 1.4 seconds, and every dismissal
		// also stops the thread and clears the cut flag.
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
		final View layout = layoutInflater.inflate(R.layout.paste_dlg, (ViewGroup)findViewById(R.id.root_paste));
		
		progressbar = (ProgressBar) layout.findViewById(R.id.progress_paste_dlg);
		tvCountPaste = (TextView) layout.findViewById(R.id.msg_count_paste_dlg);
		tvNamePaste = (TextView) layout.findViewById(R.id.name_paste_dlg);

        fileNum = mSelectedCopyList.size();
        
        mCopyFileSize = 0;
        progressbar.setProgress(0);

		for (FileItem tmpItem : mSelectedCopyList)
		{
			mCopyFileSize += mtpManager.getFileSize(tmpItem);
		}
        
        tvCountPaste.setText(String.format("%d/%d", 0, fileNum));
        
        AlertDialog pasteDlg = new AlertDialog.Builder(this)
        .setTitle(R.string.paste)
        .setView(layout)
        .setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener()
        {
        	public void onClick(DialogInterface arg0, int arg1) 
        	{        	
        		mtpHostThread.stopCopyThread();
        		mIsCut = false;

        		final ProgressDialog dialog=ProgressDialog.show(MainView.this, 
        				getString(R.string.mtp_cancel), 
        				getString(R.string.mtp_copy_cancel));

        		final Handler handler = new Handler();            
        		handler.postDelayed(new Runnable() {
        			public void run() {
        				dialog.dismiss(); 
        			}
        		}, 1400);
        	}
        }).create();

        pasteDlg.setCanceledOnTouchOutside(false);
        pasteDlg.setCancelable(true);
        pasteDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

        	public void onDismiss(DialogInterface dialog)
        	{
        		mtpHostThread.stopCopyThread();
				mIsCut = false;        		
        	}
        });

        progressbar.setProgress(0);

        return pasteDlg;		
	}

	private AlertDialog createMtpHostToDeviceCopyProgressDlg()
	{
		// Same dialog for host-to-device and device-to-device copies; MtpHostThread works out the
		// byte total itself.
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
		final View layout = layoutInflater.inflate(R.layout.paste_dlg, (ViewGroup)findViewById(R.id.root_paste));
		
		progressbar = (ProgressBar) layout.findViewById(R.id.progress_paste_dlg);
		tvCountPaste = (TextView) layout.findViewById(R.id.msg_count_paste_dlg);
		tvNamePaste = (TextView) layout.findViewById(R.id.name_paste_dlg);

        fileNum = mSelectedCopyList.size();

        tvCountPaste.setText(String.format("%d/%d", 0, fileNum));
        
        AlertDialog pasteDlg = new AlertDialog.Builder(this)
        .setTitle(R.string.paste)
        .setView(layout)
        .setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener()
        {
        	public void onClick(DialogInterface arg0, int arg1) 
        	{        	
        		mtpHostThread.stopCopyThread();
        		mIsCut = false;

        		final ProgressDialog dialog=ProgressDialog.show(MainView.this, 
        				getString(R.string.mtp_cancel), 
        				getString(R.string.mtp_copy_cancel));

        		final Handler handler = new Handler();            
        		handler.postDelayed(new Runnable() {
        			public void run() {
        				dialog.dismiss(); 
        			}
        		}, 1400);
        	}
        }).create();

        pasteDlg.setCanceledOnTouchOutside(false);
        pasteDlg.setCancelable(true);
        pasteDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

        	public void onDismiss(DialogInterface dialog)
        	{
        		mtpHostThread.stopCopyThread();
				mIsCut = false;        		
        	}
        });

        progressbar.setProgress(0);

        return pasteDlg;		
	}

	private AlertDialog createMtpOverwriteDlg(String objectName)
	{
		// MTP overwrite prompt for objectName, answered the same way as the local one. OK also
		// sets mOKButtonSelected, which makes copyHostToDevice remove the existing object before
		// exporting. With a single item the checkbox is hidden.
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
		final View layout = layoutInflater.inflate(R.layout.overwrite_error_dlg, (ViewGroup)findViewById(R.id.root_error_dlg));
		final TextView tv = (TextView)layout.findViewById(R.id.msg_error_dlg);
		tv.setText(getString(R.string.mtp_same_filename, objectName));

		final CheckBox ctCheck = (CheckBox) layout.findViewById(R.id.checkbox_error_dlg);
		ctCheck.setVisibility(View.VISIBLE);

		if(mSelectedCopyList.size() == 1)
			ctCheck.setVisibility(View.GONE);

		mOKButtonSelected = false;

		final AlertDialog overwriteDlg = new AlertDialog.Builder(this)
		.setTitle(R.string.check_name)
		.setView(layout)
		.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1) 
			{
				mtpHostThread.displayDlg(!(ctCheck.isChecked()));
				mtpHostThread.pauseCopyThread(false);
				mOKButtonSelected = true;
			}
		})
		.setCancelable(true)
		.setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1) 
			{
				mtpHostThread.displayDlg(!(ctCheck.isChecked()));      			

				if (ctCheck.isChecked() == true)
				{
					mtpHostThread.stopCopyThread();
				}
				else
				{
					mtpHostThread.nextItemCopyThread(true);
					mtpHostThread.pauseCopyThread(false);
				}
			}
		}).create();

		overwriteDlg.setCanceledOnTouchOutside(false);
		overwriteDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

			public void onDismiss(DialogInterface arg0) 
			{
				if (!mOKButtonSelected)
				{
					mtpHostThread.displayDlg(!(ctCheck.isChecked()));      			

					if (ctCheck.isChecked() == true)
					{
						mtpHostThread.stopCopyThread();
					}
					else
					{
						mtpHostThread.nextItemCopyThread(true);
						mtpHostThread.pauseCopyThread(false);
					}
				}
			}
		});

		return overwriteDlg;
	}

	private AlertDialog createMtpCopyFileForExeProgressDlg(String name)
	{
		// Progress dialog for copying one large device file before opening it. The counter is
		// hidden, and the bar follows onProgressUpdate.
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
		final View layout = layoutInflater.inflate(R.layout.paste_dlg, (ViewGroup)findViewById(R.id.root_paste));

		progressbar = (ProgressBar) layout.findViewById(R.id.progress_paste_dlg);
		tvCountPaste = (TextView) layout.findViewById(R.id.msg_count_paste_dlg);
		tvNamePaste = (TextView) layout.findViewById(R.id.name_paste_dlg);
		tvNamePaste.setText(name);
		tvCountPaste.setVisibility(View.INVISIBLE);

		AlertDialog pasteDlg = new AlertDialog.Builder(this)
		.setTitle(R.string.run_large_file_title)
		.setView(layout)
		.setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1) 
			{        	
				mtpHostThread.stopCopyThread();
				mIsCut = false;

				final ProgressDialog dialog=ProgressDialog.show(MainView.this, 
						getString(R.string.mtp_cancel), 
						getString(R.string.mtp_copy_cancel));

				final Handler handler = new Handler();            
				handler.postDelayed(new Runnable() {
					public void run() {
						dialog.dismiss(); 
					}
				}, 1400);
			}
		}).create();

		pasteDlg.setCanceledOnTouchOutside(false);
		pasteDlg.setCancelable(true);
		pasteDlg.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				mtpHostThread.stopCopyThread();
				mIsCut = false;        		
			}
		});
        
		progressbar.setProgress(0);

		return pasteDlg;		
	}
    
    /**
     * Opens a local item. Folders are entered. Files go to a viewer chosen by DRM type, image,
     * archive or MIME type, and when no viewer accepts the file, mNoApplicationToast shows.
     */
    private class ApplicationExecutor
    {
        private FileItem mFileItem;

        private void execute(FileItem item)
        {
            mFileItem = item;

            // Unless a cut is pending, opening an item empties the cut display list.
            if(!mIsCut)
                mDispCutList.clear();

            if(mFileItem.isDirectory())
            {
                if(mFileItem.canRead())
                {
                    // Collapses search before entering the folder, and inside a collection
                    // switches to folder view.
                    searchInMain.dontFinishCollectionSearch(true);

                    mMenu.findItem(MENU_SEARCH).collapseActionView();
                    if(mCollectionMode != COLLECTION_NONE)
                    {
                        mReturnToCollection = true;
                    }
                    updateListfromDir_async(LIST_TYPE_SELECTED_DIR, mFileItem);
                }
                else
                {
                    (new CustomToast(MainView.this, R.string.cannot_read_folder, Toast.LENGTH_SHORT)).show();
                }
            }
            else
            {
                if(!mFileItem.exists())
                {
                    (new CustomToast(MainView.this, R.string.no_exist_file, Toast.LENGTH_SHORT)).show();
                    return;
                }
                
                Intent intent = new Intent();
                Uri mUri = Uri.fromFile(mFileItem.getFile());
                String mimetype = null;

                // DRM files are opened with the MIME type the DRM client reports for the file's
                // content.
                if(mDrmManagerClient.canHandle(mFileItem.getFile().getAbsolutePath(),null))
                {
                    mimetype = mDrmManagerClient.getOriginalMimeType(mFileItem.getFile().getAbsolutePath());
                    intent.setAction(android.content.Intent.ACTION_VIEW).setDataAndType(mUri, mimetype);
                    try
                    {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException exception)
                    {
                        mNoApplicationToast.show();
                    }
                }
                else
                {
                    if(mFileItem.isImageFile())
                    {
                        // Images under a hidden path open directly with a generic image type;
                        // other images are scanned first.
                        if(mFileItem.haveHiddenPath())
                        {
                            intent.setAction(android.content.Intent.ACTION_VIEW).setDataAndType(mUri, "image/*");
                            try
                            {
                                startActivity(intent);
                            }
                            catch (ActivityNotFoundException exception)
                            {
                                mNoApplicationToast.show();
                            }
                        }
                        else
                        {
                            // Scan the file first so that the viewer is opened with its media content URI
                            new MediaScannerConnection.MediaScannerConnectionClient() {
                                // The instance initializer connects at once; this anonymous object
                                // is both the scan client and the owner of the connection.
                                private MediaScannerConnection msc = null; {
                                    msc = new MediaScannerConnection(MainView.this.getApplicationContext(), this);
                                    msc.connect();
                                }

                                public void onMediaScannerConnected() {
                                    msc.scanFile(mFileItem.getFile().getAbsolutePath(), null);
                                }

                                // After the scan, the scroll position is saved, the viewer opens
                                // with the content URI, and onResume is asked to reload.
                                public void onScanCompleted(String path, Uri uri) {
                                    try {
                                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW).setData(uri);
                                        intent.putExtra("SingleItemOnly", false);
                                        intent.putExtra("mediaTypes", 1);

                                        setReturnPosition();
                                        startActivity(intent);
                                        mNeedUpdateFileList = true;
                                    } catch (ActivityNotFoundException e) {
                                        mNoApplicationToast.show();
                                    }
                                    msc.disconnect();
                                }
                            };
                        }
                    }
                    else if(mFileItem.getExt().equalsIgnoreCase("zip"))
                    {
                        // Archives open in ZipFileView, whose result can lead into a folder.
                        intent = new Intent(MainView.this, ZipFileView.class);
                        intent.putExtra("zip", mFileItem.getFile().getAbsolutePath());
                        startActivityForResult(intent, ZIPFILEVIEW_ACTIVITY);
                    }
                    else if(mFileItem.getExt().equalsIgnoreCase("psf") ||
                            mFileItem.getExt().equalsIgnoreCase("dhf"))
                    {
                        // These two extensions get no type, only the normalized URI.
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        intent.setDataAndTypeAndNormalize(mUri, "");
                        try
                        {
                            startActivity(intent);
                        }
                        catch (ActivityNotFoundException exception)
                        {
                            mNoApplicationToast.show();
                        }
                    }
                    else
                    {
                        mimetype = mFileItem.getMimeType();
                        if(mimetype != null && mimetype != "")
                        {
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(mUri, mimetype);
                            try
                            {
                                mNeedUpdateFileList = false;
                                startActivity(intent);
                            }
                            catch (ActivityNotFoundException exception)
                            {
                                mNoApplicationToast.show();
                            }
                        }
                        else
                        {
                            mNoApplicationToast.show();
                        }
                    }
                }
            }
        }

        /**
         * Only sets the file manager's folder; the listing follows in onResume.
         */
        private void exeFavorites(String path)
        {
            mGlobal.getFileManager().pushPathStack(path, true);
        }
    }

    private class ApplicationExecutorMTP
    {
        /**
         * Device folders are browsed. A device file is copied to the host to be opened, provided
         * the host has more free space than the file. Files over 700 MB, 734,003,200 bytes, ask
         * first and show a progress dialog.
         */
        private void execute(FileItem item)
        {
            mExecutorMTPFileItem = item;

            if(!mIsCut)
                mDispCutList.clear();

            if (mExecutorMTPFileItem.getMtpObjInfo() == null)
                return;

            if (mExecutorMTPFileItem.isDirectory()) {
                updateListfromDir_async(LIST_TYPE_MTP_SELECTED_DIR, mExecutorMTPFileItem);
            } else {
                long fileSize = mExecutorMTPFileItem.getSize();
                long availSize = CapacityView.GetAvailableExternalMemorySize();

                if(availSize > fileSize)
                {
                    if(fileSize > 700 * 1024 * 1024)
                    {
                        AlertDialog dlg = createRunLargeFileDlg();
                        dlg.show();
                    } else {
                        AsyncMtpCopyFileForExecute task = new AsyncMtpCopyFileForExecute(item, false);
                        task.execute();
                    }
                }
                else
                {
                    (new CustomToast(MainView.this, String.format(getString(R.string.memory_not_sufficient)), Toast.LENGTH_LONG)).show();
                }
            }
        }
    }

    /**
     * Loads one listing in the background and installs it on the main thread. doInBackground
     * writes mList and onPostExecute reads it; AsyncTask runs these in that order and makes the
     * write visible, so no lock is needed.
     */
    public class AsyncUpdateListfromDir extends AsyncTask<FileItem, Void, Void> {
        private String mPath;
        private List<FileItem> mList;
        private int mListType;

        public AsyncUpdateListfromDir(int listType) {
            mListType = listType;
        }

        /**
         * A cancelled load tells the file manager to stop, hides the circle and asks the next
         * resume to reload.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            mGlobal.getFileManager().setRefreshFileListCancel(true);
            mProgCircle.setVisibility(View.INVISIBLE);
            mNeedUpdateFileList = true;
            mListUpdater = null;
        }
        
        /**
         * Hides the search view and shows the busy circle, which blocks input and makes
         * isUpdatingFileList true, and stops attribute loading until the new list is in.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            disableActionInProgress();
            mProgCircle.setVisibility(View.VISIBLE);
            mListAdapter.stopAttrRefreshHandler();
            mGridAdapter.stopAttrRefreshHandler();

            mGlobal.getFileManager().setRefreshFileListCancel(false);
            ThumbnailCreator.setCancel(false);
            AttrRefreshHandler.setNotPublish(false);
        }

        @Override
        protected Void doInBackground(FileItem... params) {
            FileItem item;
            // Local types change the file manager's current folder as a side effect. The MTP types
            // pass the manager the direction values it takes, and the selected-folder types read
            // params[0]. An unknown type leaves mList null, which gives an empty listing.
            switch(mListType)
            {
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
                    item = params[0];
                    mPath = item.getFile().getAbsolutePath();
                    mList = mGlobal.getFileManager().goSelectedDir(mPath, true);
                    break;
                case LIST_TYPE_PREVIOUS_DIR:
                    mList = mGlobal.getFileManager().goPreviousDir();
                    break;
                case LIST_TYPE_PARENT_DIR:
                    // The parent of the current folder is entered the same way as a selected
                    // folder.
                    mList = mGlobal.getFileManager().goSelectedDir(new File(mGlobal.getFileManager().getCurrentDir()).getParent(), true);
                    break;
                case LIST_TYPE_COLLECTION_IMAGE:
                    mList = mGlobal.getFileManager().refreshImageFileList(MainView.this);
                    break;
                case LIST_TYPE_COLLECTION_MOVIE:
                    mList = mGlobal.getFileManager().refreshMovieFileList(MainView.this);
                    break;
                case LIST_TYPE_COLLECTION_MUSIC:
                    mList = mGlobal.getFileManager().refreshMusicFileList(MainView.this);
                    break;
                case LIST_TYPE_COLLECTION_DOC:
                    mList = mGlobal.getFileManager().refreshDocFileList(MainView.this);
                    break;
                case LIST_TYPE_COLLECTION_APK:
                    mList = mGlobal.getFileManager().refreshAPKFileList(MainView.this);
                    break;
                case LIST_TYPE_MTP_MAIN_HOME:
                    mList = mtpManager.getRootObject(mMtpDevMainStorageName);
                    break;
                case LIST_TYPE_MTP_SUB_HOME:
                    mList = mtpManager.getRootObject(mMtpDevSubStorageName);
                    break;
                case LIST_TYPE_MTP_CURR_DIR:
                    mList = mtpManager.getChildObject(null, 4);
                    break;
                case LIST_TYPE_MTP_PARENT_DIR:
                    mList = mtpManager.getChildObject(null, 2);
                    break;
                case LIST_TYPE_MTP_PREVIOUS_DIR:
                    mList = mtpManager.getChildObject(null, 2);
                    break;
                case LIST_TYPE_MTP_SELECTED_DIR:
                    item = params[0];
                    mList = mtpManager.getChildObject(item, 1);
                    break;
            }
            return null;
        }

        /**
         * Does nothing after onDestroy, when mListAdapter is null. Otherwise mFileList is refilled
         * in place because both adapters hold that list, the highlights are dropped, the menu
         * comes back, and the saved scroll position is applied once.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            if(mListAdapter != null)
            {
                if(!mFileList.isEmpty())
                    mFileList.clear();
                if(mList != null)
                    mFileList.addAll(mList);
                mPastedList.clear();
                mZipList.clear();
                releaseNewItem();

                enableActionAfterProgress();
                mProgCircle.setVisibility(View.INVISIBLE);
                remakeMenu(mMenu);

                int viewMode = getViewMode();

                if(mFileList.size() != 0)
                {

                    mTvEmpty.setVisibility(View.INVISIBLE);
                    mIvEmpty.setVisibility(View.INVISIBLE);
                    if(viewMode == LIST_MODE)
                    {
                        mListview.setVisibility(View.VISIBLE);
                        mGridview.setVisibility(View.GONE);
                    }
                    else if(viewMode == GRID_MODE)
                    {
                        mListview.setVisibility(View.GONE);
                        mGridview.setVisibility(View.VISIBLE);
                    }
                }
                else
                {

                    if(mCurrentMode==SEARCH_MODE){
                        mTvEmpty.setVisibility(View.INVISIBLE);
                        mIvEmpty.setVisibility(View.INVISIBLE);
                    }else{
                     mTvEmpty.setVisibility(View.VISIBLE);
                    mIvEmpty.setVisibility(View.VISIBLE);
                    }
                    mListview.setVisibility(View.GONE);
                    mGridview.setVisibility(View.GONE);
                }
                if(viewMode == LIST_MODE)
                {
                    mListAdapter.startAttrRefreshHandler();
                    mListAdapter.notifyDataSetChanged();
                    mListview.setSelectionFromTop(mReturnPosition, 0);
                }
                else if(viewMode == GRID_MODE)
                {
                    mGridAdapter.startAttrRefreshHandler();
                    mGridAdapter.notifyDataSetChanged();
                    mGridview.setSelection(mReturnPosition);
                }
                mReturnPosition = 0;

                refreshPath();

                if(mIsRefresh)
                {
                    (new CustomToast(getApplicationContext(), R.string.refreshed, Toast.LENGTH_SHORT)).show();
                    mIsRefresh = false;
                }
                mListUpdater = null;
            }
        }
    }
    
    /**
     * Copies one device file into the host temporary folder and opens the copy. Large files show a
     * progress bar fed through copyPublishProgress; small ones show a plain wait dialog.
     */
    public class AsyncMtpCopyFileForExecute extends AsyncTask<Void, Integer, File> {
        private ProgressDialog mDialog;
        private AlertDialog mProgressDlg;
        private FileItem mItem;
        private boolean mIsLargeFile;
        
        public AsyncMtpCopyFileForExecute(FileItem item, boolean isLargeFile){
            mItem = item;
            mIsLargeFile = isLargeFile;
        }
        
        /**
         * Public wrapper around the protected publishProgress, so code that is handed this task
         * can report progress.
         */
        public void copyPublishProgress(int value) {
            publishProgress(value);
        }
        
        @Override
        protected void onPreExecute() {
            mListAdapter.stopAttrRefreshHandler();
            mGridAdapter.stopAttrRefreshHandler();
            
            if(mIsLargeFile){
                mProgressDlg = createMtpCopyFileForExeProgressDlg(mItem.getFileName());
                mProgressDlg.show();
            } else {
                mDialog = ProgressDialog.show(MainView.this,"",getString(R.string.waiting));
            }
        }
        
        @Override
        protected File doInBackground(Void... arg0) {
            // Wait until a running MTP copy has finished
            while(mIsMTPCopying) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }        
            return mtpManager.importFileForExecute(mItem.getMtpObjInfo(),
                                        MtpManager.mtpHostDir, AsyncMtpCopyFileForExecute.this, mIsLargeFile);
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
            if(mIsLargeFile)
                progressbar.setProgress(values[0]);
        }
        
        @Override
        protected void onPostExecute(File file) {
            if(mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
            
            if(mProgressDlg != null) {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            }
            
            // A null result means the copy produced no file, and nothing opens.
            if(file != null)
            {
                FileItem newItem = new FileItem(file);
                applicationExecutor.execute(newItem);
            }
        }
    }
    
    /**
     * First step of a device-to-device paste. It adds up the source sizes, requires AVAIL_MB to
     * remain on both the host and the target device, then imports every source into the host copy
     * folder. onPostExecute sends the host copies to MtpHostThread as COPY_DEVICE_TO_DEVICE, which
     * exports and then deletes them. With 30 MB free on the host and 25 MB of sources, 5 MB would
     * remain, so the host warning shows.
     */
    public class AsyncCalculateMTPCopyDevToDevFileSize extends AsyncTask<Void, Void, Boolean> {
        
        private long[] mInfoArray = new long[3];
        private List<FileItem> mCopyFileList;
        private ProgressDialog mWaitProgDlg;
        private List<FileItem> mCopiedFileList;
        private long mHostAvailSize;
        private long mDevAvailSize;
        
        public AsyncCalculateMTPCopyDevToDevFileSize(long hostAvailSize, long devAvailSize) {
            mHostAvailSize = hostAvailSize;
            mDevAvailSize = devAvailSize;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mCopyFileList = new ArrayList<FileItem>();
            mCopiedFileList = new ArrayList<FileItem>();
            
            mWaitProgDlg = ProgressDialog.show(MainView.this,"",getString(R.string.waiting),true);
            mCopyFileList.addAll(mSelectedCopyList);
        }
        
        @Override
        protected Boolean doInBackground(Void... arg0) {
            ArrayList<MtpObjectInfo> objectArrayList = new ArrayList<MtpObjectInfo>();
            for(FileItem obj : mCopyFileList){
                objectArrayList.add(obj.getMtpObjInfo());
            }
            // Element 2 of the filled array is read as the total size, as copyDeviceToHost also
            // does.
            mtpManager.getObjectListInfo(objectArrayList, mInfoArray);
            
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            Boolean retVal = true;
            
            // Both sides must keep at least 10 MB free after the copy
            if((mHostAvailSize - mInfoArray[2] < AVAIL_MB) || (mDevAvailSize - mInfoArray[2] < AVAIL_MB)) {
                publishProgress();
                retVal = false;
            } else {
                File dest = new File(MtpManager.mtpHostCopyDir);
                
                // The imports need the folder, whether it was made now or existed before. A failed
                // import stops the loop, and the result false skips the send.
                if(dest.mkdir() || dest.isDirectory()) {
                    for(FileItem tmpItem : mCopyFileList){
                        if(isCancelled())
                            return false;

                        boolean state = mtpManager.importDevToDevFile(tmpItem.getMtpObjInfo(), MtpManager.mtpHostCopyDir, mCopySrcDeviceName, mCopySrcStorageId);
                        
                        if(state) {
                            FileItem item = new FileItem(new File(MtpManager.mtpHostCopyDir, tmpItem.getFileName()));
                            mCopiedFileList.add(item);
                        } else {
                            retVal = false;
                            break;
                        }
                    }
                }
            }
            return retVal;
        }
        
        @Override
        protected void onProgressUpdate(Void... values) {
            // A shortage on the host is reported before a shortage on the device.
            if(mHostAvailSize - mInfoArray[2] < AVAIL_MB)
            {
                new AlertDialog.Builder(MainView.this).setTitle(R.string.Insufficient_capacity).
                setMessage(R.string.Insufficient_capacity_internal_memory).setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) { }
                }).show();
            } else if(mDevAvailSize - mInfoArray[2] < AVAIL_MB){
                new AlertDialog.Builder(MainView.this).setTitle(R.string.Insufficient_capacity).
                setMessage(R.string.Insufficient_capacity_connected_device).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) { }
                }).show();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The activity has been destroyed, so the dialogs are left alone.
            if(mGlobal == null)
                return;
            
            if(mWaitProgDlg != null) {
                mWaitProgDlg.dismiss();
            }
            
            if(result) {
                progress_dlg = createMtpHostToDeviceCopyProgressDlg();
                progress_dlg.show();
                Message msg = new Message(); 
                msg.what = COPY_DEVICE_TO_DEVICE;                     
                msg.obj = mCopiedFileList;  
                mtpHostThread.mtpHandler.sendMessage(msg);
            }
        }
    }
    
    /**
     * Device-to-host paste: measures the sources in the background and, if the host keeps AVAIL_MB
     * free, starts the copy on MtpHostThread.
     */
    public class AsyncCalculateMTPCopyDevToHostFileSize extends AsyncTask<Void, Void, Void> {
        private long[] mInfoArray = new long[3];
        private List<FileItem> mCopyFileList;
        private ProgressDialog mWaitProgDlg;
        private long mAvailSize;
        
        public AsyncCalculateMTPCopyDevToHostFileSize(long availSize){
            mAvailSize = availSize;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mCopyFileList = new ArrayList<FileItem>();
            mWaitProgDlg = ProgressDialog.show(MainView.this,"",getString(R.string.waiting),true);
            
            mCopyFileList.addAll(mSelectedCopyList);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            ArrayList<MtpObjectInfo> objectArrayList = new ArrayList<MtpObjectInfo>();
            for(FileItem obj : mCopyFileList){
                objectArrayList.add(obj.getMtpObjInfo());
            }
            mtpManager.getObjectListInfo(objectArrayList, mInfoArray);
            
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            if(mGlobal == null)
                return;
            
            mWaitProgDlg.dismiss();
            if(mAvailSize - mInfoArray[2] < AVAIL_MB) {
                (new CustomToast(MainView.this, String.format(getString(R.string.memory_not_sufficient)), Toast.LENGTH_LONG)).show();
            } else {
                progress_dlg = createMtpDeviceToHostCopyProgressDlg();
                progress_dlg.show();
                
                Message msg = new Message(); 
                msg.what = COPY_DEVICE_TO_HOST;                     
                msg.obj = mSelectedCopyList;  
                mtpHostThread.mtpHandler.sendMessage(msg); 
            }
        }
    }
    
    /**
     * Keyboard toggling in multi-select list mode. Enter toggles the focused row on key-up, and
     * only if multi-select was active at key-down; D-pad center toggles on key-down. It returns
     * false, so the list still handles the key itself.
     */
    private class ButtonsKeyListener implements View.OnKeyListener {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (MainView.mCurrentMode) {
                    case MULTI_MODE:
                        if (MULTI_MODE == mCurrentModeWhenKeyDown) {
                            boolean flag = mCheckedStates.get(mListview.getSelectedItemPosition());
                            mListview.setItemChecked(mListview.getSelectedItemPosition(), flag ? false : true);
                        }
                    default:
                        break;
                    }
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    mCurrentModeWhenKeyDown = MainView.mCurrentMode;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && MainView.mCurrentMode == MULTI_MODE) {
                    boolean flag = mCheckedStates.get(mListview.getSelectedItemPosition());
                    mListview.setItemChecked(mListview.getSelectedItemPosition(), flag ? false : true);
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    mCurrentModeWhenKeyDown = MainView.mCurrentMode;
                }
            }
            return false;
        }
    }

    /**
     * Copies mCopyFilelist into the current folder on its own thread. The main thread steers it
     * through plain flags: stop, pause while the overwrite dialog is open, skip the item, and
     * whether clashes still ask. Progress and results reach the screen only as runnables posted to
     * handler, which parentDestroyed sets to null.
     */
    private class CopyThread extends Thread {
        private static final int BUFFER = 2048;
        private Handler handler;
        private long size;
        private int bufferCount = 0;
        private int read;
        private boolean mStop = false;
        private boolean mPause = false;
        private boolean mDisplayDlg = true;
        private boolean mNextItem = false;
        private List<FileItem> mCopyFilelist;
        private int file_count = 0;
        private boolean mNeedToFinish = false;

        public CopyThread(List<FileItem> list, Handler h) {
            handler = h;
            mCopyFilelist = new ArrayList<FileItem>();
            mCopyFilelist.addAll(list);
        }

        public void stopCopyThread() {
            mStop = true;
        }

        public void displayDlg(boolean display) {
            mDisplayDlg = display;
        }

        public void pauseCopyThread(boolean pause) {
            mPause = pause;
        }

        public void nextItemCopyThread(boolean nextItem) {
            mNextItem = nextItem;
        }

        public void parentDestroyed() {
            mStop = true;
            handler = null;
        }

        /**
         * For each item: stop if the source is gone, stop if the target folder lies inside it, and
         * for a cut stop if source and target are the same path. A name clash posts the overwrite
         * dialog and pauses until it is answered. The item is then skipped or copied, a copy is
         * announced with LIST_UPDATE, and PROGRESS_DISMISS ends the run unless the activity has
         * gone.
         */
        public void run() {

            size = 0;
            count_paste = 0;
            file_count = 0;
            mPastedList.clear();
            for (final FileItem tmpItem : mCopyFilelist) {
                // A stop request is used up here and ends the loop.
                if(mStop) {
                    mStop = false;
                    break;
                }

                if(!tmpItem.getFile().exists()){                    
                    if(mIsCut){                     
                        mIsCut = false;
                    }
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Message msg = handler.obtainMessage();
                                msg.what = NO_FILES;
                                msg.sendToTarget();
                            }
                        });
                    }
                    return;
                }else if((mGlobal.getFileManager().getCurrentDir() + "/").startsWith(tmpItem.getFile().getAbsolutePath() + "/")){
                    // the target directory lies inside the item being copied
                    if(mIsCut){
                        mIsCut = false;
                    }
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Message msg = handler.obtainMessage();
                                msg.what = SAME_ITEM;
                                msg.sendToTarget();
                            }
                        });
                    }
                    return;
                }else if(mIsCut) {
                    String targetName = tmpItem.getFile().getAbsolutePath();
                    String desName = mGlobal.getFileManager().getCurrentDir() + "/" + tmpItem.getFileName();
                    if (desName.equals(targetName)) {
                        mIsCut = false;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Message msg = handler.obtainMessage();
                                    msg.what = SAME_ITEM;
                                    msg.sendToTarget();
                                }
                            });
                        }
                        return;
                    }
                }

                if (mDisplayDlg) {
                    // ask for confirmation and wait when a file with the same name already exists
                    String[] allFile = new File(mGlobal.getFileManager().getCurrentDir()).list();
                    for (String fileName : allFile) {
                        if (fileName.equals(tmpItem.getFile().getName())) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Message msg = handler.obtainMessage();
                                        msg.what = OVERWRITE_DIALOG;
                                        msg.sendToTarget();
                                    }
                                });
                            }
                            // Pauses after posting the dialog. The dialog's answer clears the
                            // pause, and the wait loop below holds this item until then.
                            pauseCopyThread(true);
                        }
                    }
                }

                // Runs once per item: it only repeats while paused, and every path after the pause
                // ends with break.
                while (true) {
                    if (mStop) {
                        break;
                    }

                    if (mPause) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Message msg = handler.obtainMessage();
                                msg.what = FILENAME_UPDATE;
                                msg.arg1 = file_count;
                                msg.obj = tmpItem.getFile().getName();
                                msg.sendToTarget();

                            }
                        });
                    }
                    file_count++;

                    // A skipped item is removed from the cut lists so it is not deleted, and its
                    // size counts as done so the percentage still reaches the end.
                    if (mNextItem) {
                        mNextItem = false;

                        mCutList.remove(tmpItem);
                        mDispCutList.remove(tmpItem.getFile().getAbsolutePath());
                        size += mGlobal.getFileManager().getDirSize(
                                tmpItem.getFile().getAbsolutePath());
                        break;
                    } else {
                        if (copyToDirectory(tmpItem.getFile().getAbsolutePath(),
                                mGlobal.getFileManager().getCurrentDir(), 
                                handler) >= 0) {
                            // mGlobal is null once the activity has been destroyed; the thread
                            // then stops without sending the final message.
                            if(mGlobal == null){
                                mNeedToFinish = true;
                                break;
                            }

                            // The copied name can differ from the source name when characters were
                            // replaced, so the new item's path is built the same way as the
                            // copy's.
                            String checkedName = CheckIllegalChar(tmpItem.getFile().getAbsolutePath(), 
                                    mGlobal.getFileManager().getCurrentDir());

                            final String dstPath = mGlobal.getFileManager().getCurrentDir() + checkedName;
                            final FileItem newItem = new FileItem(new File(dstPath));
                            mPastedList.add(newItem);
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Message msg = handler.obtainMessage();
                                        msg.what = LIST_UPDATE;
                                        msg.obj = newItem;
                                        msg.sendToTarget();
                                    }
                                });
                            }
                            count_paste++;

                        }else{
                            if(mGlobal == null){
                                mNeedToFinish = true;
                                break;
                            }
                        }
                        break;
                    }
                }

                if(mNeedToFinish){
                    break;
                }
                if(mStop) {
                    mStop = false;
                    break;
                }
            }
            if(!mNeedToFinish){
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Message msg = handler.obtainMessage();
                            msg.what = PROGRESS_DISMISS;
                            msg.arg1 = count_paste;
                            msg.sendToTarget();
                        }
                    });
                }
            }else{
                mNeedToFinish = false;
            }
        }
        // Replaces characters that are not allowed in file names on the external storage with '_'
        private String CheckIllegalChar(String old, String newDir) {
            // Keeps the leading slash of the last segment. Only targets under the external home
            // folder are checked: each byte after that slash that is a control byte, 0 to 31, or
            // one of the nine listed values becomes 95. Bytes of multibyte characters are negative
            // in Java and pass unchanged, and the name is rebuilt only if something changed.
            String file_name = old.substring(old.lastIndexOf("/"), old.length());
            if(newDir.startsWith(mGlobal.getFileManager().getExternalHomeDir())){
                byte[] fileName = file_name.getBytes();
                byte temp;
                boolean specialCharacter = false;
                for(int i =1;i<fileName.length;i++){
                    temp = fileName[i];
                    if(temp >= 0 && temp <= 31 || temp == 60 || temp == 62 || temp == 58
                            || temp == 47 || temp == 92 || temp == 124 || temp == 63 
                            || temp == 42 || temp == 34){
                        fileName[i] = 95;
                        specialCharacter = true;
                    }
                }
                if(specialCharacter){
                    file_name =  new String(fileName);
                }
            }
            return file_name;
        }
        /**
         * Copies one file or a folder tree into newDir and returns 0 or -1. Files are streamed
         * 2048 bytes at a time, with progress posted every second buffer; folders are created and
         * their children copied one by one. A cut deletes each source file once its copy is
         * flushed, and each folder after its children.
         */
        public int copyToDirectory(String old, String newDir, final Handler handler) {
            // read, size and bufferCount are shared across the recursive calls, and size keeps adding up
            // over the whole run.
            read = 0;
            File old_file = new File(old);
            File temp_dir = new File(newDir);
            FileOutputStream copy = null;
            FileInputStream old_file_stream = null;
            BufferedOutputStream bout = null;
            BufferedInputStream bin = null;
            byte[] data = new byte[BUFFER];


            if(mStop){
                return -1;
            }

            if(!old_file.canRead() ){
                return -1;
            }

            if (old_file.isFile() && temp_dir.isDirectory() && temp_dir.canWrite()) {
                String file_name = null;

                file_name = CheckIllegalChar(old, newDir);

                File dest_file = new File(newDir + file_name);
                // Copying a file onto itself counts as success and does not touch it.
                if(old.equals(dest_file.getAbsolutePath())){
                    return 0;
                }

                try {
                    copy = new FileOutputStream(dest_file);
                    old_file_stream = new FileInputStream(old_file);

                    bout = new BufferedOutputStream(copy);

                    bin = new BufferedInputStream(old_file_stream);

                    bufferCount = 1;

                    while (mStop != true && (read = bin.read(data, 0, BUFFER)) != -1) {
                        bout.write(data, 0, read);
                        size += read;

                        // report progress on every second buffer
                        if ((bufferCount % 2) == 0) {
                            if (this.handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Message msg = handler.obtainMessage();
                                        msg.what = PROGRESS_UPDATE;
                                        // size counts the bytes of the whole paste, so 1,000,000
                                        // bytes of a 4,000,000-byte total gives 25. The product is
                                        // computed in long before the cast to int.
                                        msg.arg1 = (int) (size * 100 / mCopyFileSize);
                                        msg.sendToTarget();
                                    }
                                });    
                            }
                        }

                        bufferCount++;
                    }

                    // A failed final write goes to the IOException below before the source is
                    // deleted.
                    bout.flush();
                    // Only a completed copy that was not stopped removes the source, and a media
                    // scan is requested for the old path.
                    if(mIsCut && !mStop) {
                        old_file.delete();
                        new SingleMediaScanner(mGlobal, old_file.getAbsolutePath(), true);
                    }

                    // A stopped copy deletes its partial file and ends the whole paste.
                    if (mStop) {
                        if (dest_file != null) {
                            dest_file.delete();
                        }

                        if (this.handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Message msg = handler.obtainMessage();
                                    msg.what = PROGRESS_DISMISS;
                                    msg.arg1 = count_paste;
                                    msg.sendToTarget();
                                }
                            });
                        }
                        return -1;
                    } else {
                        if (mGlobal != null) {     
                            new SingleMediaScanner(mGlobal, dest_file.getAbsolutePath(), false);
                        } else {
                            return -1;
                        }
                    }

                } catch (FileNotFoundException e) {
                    return -1;
                } catch (IOException e) {
                    if (this.handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Message msg = handler.obtainMessage();
                                msg.what = NO_SPACE_LEFT;
                                msg.sendToTarget();
                            }
                        });
                    }
                    dest_file.delete();
                    stopCopyThread();
                    return -1;
                } finally {
                    try {
                        if (bout != null) {
                            bout.flush();
                        }
                        if (bin != null) {
                            bin.close();
                        }
                        if (bout != null) {
                            bout.close();
                        }
                        if (copy != null) {
                            copy.close();
                        }
                        if (old_file_stream != null) {
                            old_file_stream.close();
                        }
                    } catch (IOException ioe) {
                    }
                }
            } else if (old_file.isDirectory() && temp_dir.isDirectory() && temp_dir.canWrite()) {

                // Folders: the target folder is made if needed, then each child is copied into it.
                String[] str = old_file.list();
                String new_path = new StringBuilder().append(newDir)
                        .append(old.substring(old.lastIndexOf("/"), old.length()))
                        .toString();

                int len = str.length;
                File f = new File(new_path);
                if (!f.exists()) {
                    if (!f.mkdir()) {
                        return -1;
                    }
                }

                for (int n = 0; n < len; n++) {
                    copyToDirectory(new StringBuilder().append(old).append("/").append(str[n]).toString(),
                            new_path, handler);
                }

                // File.delete removes a folder only when it is empty, so a folder with a child
                // that was not moved stays in place.
                if(mIsCut) {
                    old_file.delete();
                }
            } else if (!temp_dir.canWrite()) {
                return -1;
            }
            return 0;
        }
    }

	/**
	 * Multi-select for the grid. Creation switches to MULTI_MODE and remembers the mode to return
	 * to, and destruction returns to it, or to main mode when an action set gotoMainMode. The
	 * action mode's title is a label over an invisible spinner that offers select all or deselect
	 * all.
	 */
	private class ModeCallbackGrid implements AbsListView.MultiChoiceModeListener {
		
		private ArrayList<String> actionList = new ArrayList<String>();
		private ArrayAdapter<String> actionTitleAdapter;
		private ActionMode mActionMode;
		private Spinner spTitle;
		private TextView tvdummy;
		private LayoutInflater actioninflater;
		private boolean mDisableClickSound;
		private int rememberCurrentMode;
		private boolean mNeedUpdateTitle;
		private boolean needToUpdate;
		private boolean gotoMainMode;
		
		public void onConfigurationChanged(int newConfiguration) {
			mActionMode.invalidate();
			return;
		}
				
		/**
		 * Makes the ending action mode return to main mode; used when the storage under it goes
		 * away.
		 */
		public void finishAllActionMode() {	
			rememberCurrentMode = MAIN_MODE;
			if (mActionMode != null){
	           	mActionMode.finish();   	
			}	
		}
		
		@Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        	rememberCurrentMode = MainView.mCurrentMode;
        	changeCurrentMode(MULTI_MODE, false);
        	mSelectedList.clear();
        	mNeedUpdateTitle = true;
        	
        	// After recreation, the saved positions are selected again.
        	if (mBundleSelected != null && mBundleSelected.length() > 0) {
        		mSelectedList.clear();
        		mSelectedIndex.clear();
        		
        		String[] selected = mBundleSelected.split(";");
        		mBundleSelected = null;
        		
        		for (int i = 0; i < getFileList().size(); i++) {
        			mCheckedStates.put(i, false);
        			for (int j = 0; j < selected.length; j++) {
        				if (Integer.parseInt(selected[j]) == i) {
        					mSelectedList.add(getFileList().get(i));
        					mSelectedIndex.add(i);
        				}
        			}
        		}
        		
        		mGridview.setVisibility(View.VISIBLE);
        		mListview.setVisibility(View.GONE);
        	}
        	
        	// Starting a selection cancels any pending paste and its highlights.
        	mPastedList.clear();
        	mZipList.clear();
    		mCutList.clear();
    		mDispCutList.clear();
			releaseNewItem();

    		mIsCut = false;
    		mIsExistPaste = false;
            mIsPasteSearch = false;

            
        	// title 표시
            actioninflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		View layout = actioninflater.inflate(R.layout.multimode_title_layout, (ViewGroup)findViewById(R.id.root_multimode));
    		tvdummy = (TextView)layout.findViewById(R.id.dummy_text);
    		tvdummy.setFocusable(true);
    		spTitle = (Spinner)layout.findViewById(R.id.spinner_multimode);
    		spTitle.setVisibility(View.INVISIBLE);
    		((ExSpinner) spTitle).setOnDismissListener(mDropdownDismissListener);
    		// The popup offers select all while something is unchecked and deselect all when
    		// everything is checked. A click during scrolling does nothing.
    		tvdummy.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View arg0) {
    				if (!mIsScrolling) {
	    				if (getFileList().size() > mSelectedList.size()) {
	    					actionList.clear();
	    					actionList.add(getString(R.string.select_all));
	
	    				} else if (getFileList().size() == mSelectedList.size()) {
	    					actionList.clear();
	    					actionList.add(getString(R.string.deselect_all));
	    				}
	    				
	    				// Thumbnail creation is cancelled while the popup is open; its closing,
	    				// chosen or not, turns it back on.
	    				ThumbnailCreator.setCancel(true);
	        			AttrRefreshHandler.setNotPublish(true);
	    				
	    				spTitle.performClick();   // popup spinner list
    				}
    			}
        	});
    		
    		actionTitleAdapter = new ArrayAdapter<String>(MainView.this, R.layout.spinner_text_layout, actionList);
    		actionTitleAdapter.setDropDownViewResource(R.layout.spinner_text_layout);
    		spTitle.setAdapter(actionTitleAdapter);
    		
    		// spinner click 수행
    		spTitle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    			@Override
    			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    				ThumbnailCreator.setCancel(false);
    				
    				// A position beyond the current entries is ignored.
    				if (actionList.size() <= position)
    					return;
    				
    				// Deselect all just ends the mode. Select all checks every item with the click
    				// sound off and updates the title only for the last item.
    				if (actionList.get(position).equals(getString(R.string.deselect_all))) {
    					mode.finish();    					
    				} else if (actionList.get(position).equals(getString(R.string.select_all))) {
        				mSelectedList.clear();
    					mDisableClickSound = true;   // select와 deselect all action 수행시 action 효과음 불필요하므로
        				for (int i = 0; i < getFileList().size(); i++) {
        					if (i == (getFileList().size()-1))   // select all 마지막에서만 title update를 필요하게 하기 위함
        						mNeedUpdateTitle = true;
        					else
        						mNeedUpdateTitle = false;
        					mGridview.setItemChecked(i, true);
        				}
        				mDisableClickSound = false;
    				}    									
    			}
    			@Override
    			public void onNothingSelected(AdapterView<?> arg0) {
    			}
    		});
    		
    		mode.setCustomView(layout);
    		
    		if (mSelectedList.size() > 0) {
    			actionList.clear();
    			actionList.add("dummy");
    			actionList.add(String.format(getString(R.string.n_selected), mSelectedList.size()));
    			spTitle.setSelection(2);
    			actionTitleAdapter.notifyDataSetChanged();        			
    			tvdummy.setText(String.format(getString(R.string.n_selected), mSelectedList.size()));
        	}
            
    		mActionMode = mode;
    		
            return true;
        }
        
        @Override
        public void onDestroyActionMode(ActionMode mode) { 
        	// Returns to the remembered mode unless an action asked for main mode. A return to
        	// search restores it; otherwise the search view collapses.
        	rememberCurrentMode = gotoMainMode == true ? MAIN_MODE:rememberCurrentMode;
        	changeCurrentMode(rememberCurrentMode, needToUpdate);
        	needToUpdate = false;
        	if (rememberCurrentMode == SEARCH_MODE) {
        		searchInMain.setRestore(true);
        	} else {
        		searchInMain.dontFinishCollectionSearch(true);
        		mMenu.findItem(MENU_SEARCH).collapseActionView();
        	}
        	
        	gotoMainMode = false;
            
            invalidateOptionsMenu();

        	mCheckedStates.clear();
        	mSelectedList.clear();
        }
        
        /**
         * Rebuilds the action items for the selection: unzip only for exactly one zip, and zip for
         * anything else. Favorites shows only when every selected item is a folder and either all
         * are favorites, for remove, or none are, for add; the first file or the first mix hides
         * it. In MTP mode zip, unzip and favorites are hidden, and camera devices also lose cut
         * and rename.
         */
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        	if (mMenu != null) {
        		mMenu.close();
        	}
        	
            menu.clear();
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.list_select_menu, menu);
            if (mSelectedList.size() != 1 || !mSelectedList.get(0).getExt().equalsIgnoreCase("zip")) {
            	menu.findItem(R.id.unzip).setVisible(false);
            }
            if (mSelectedList.size() == 1 && mSelectedList.get(0).getExt().equalsIgnoreCase("zip")) {
            	menu.findItem(R.id.zip).setVisible(false);
            }
            
            if (mSelectedList.size() > 0) {
            	int favoDisableCnt = 0;
            	int favoFolderCnt = 0;
            	int folderCnt = 0;
            	for (FileItem tmpItem : mSelectedList) {
            		if (!tmpItem.isDirectory()) {
            			favoDisableCnt++;
            			break;
            		}
            		
            		if (tmpItem.isFavoritesDir()) {  // 즐겨찾기가 설정된 폴더이면
            			favoFolderCnt++;   // 즐겨찾기가 설정된 폴더 갯수
            		} else {
            			folderCnt++;  // 즐겨찾기가 설정안된 폴더 갯수
            		}
            	
            		
            		if (favoFolderCnt > 0 && folderCnt > 0) {  // 즐겨찾기가 설정된 폴더와 설정안된 폴더가 혼재하면 즐겨찾기 disable 처리
            			favoDisableCnt++;
            			break;
            		}
            	}
            	
            	if (favoDisableCnt > 0) {
            		menu.findItem(R.id.favorites).setVisible(false);
            	} else {
            		menu.findItem(R.id.favorites).setVisible(false);

            		if (mSelectedList.size() == favoFolderCnt) {
            			menu.findItem(R.id.favorites).setVisible(true).setTitle(R.string.remove_from_favorites);
            		} else if (mSelectedList.size() == folderCnt) {
            			menu.findItem(R.id.favorites).setVisible(true).setTitle(R.string.add_to_favorites);
            		}
            	}
            	
            	if (mtpManager.getMtpModeSelected()) {
                	menu.findItem(R.id.zip).setVisible(false);
                	menu.findItem(R.id.unzip).setVisible(false);
                	menu.findItem(R.id.favorites).setVisible(false);
                	if (mtpManager.isCamera() == true) {
                		menu.findItem(R.id.cut).setVisible(false);
                		menu.findItem(R.id.rename).setVisible(false);
                	}
                }
            }
            setShareMenuItem(mode);
            return false;
        }

        /**
         * gotoMainMode decides where the ending mode goes. Share, delete, rename and favorites
         * stay in the search collection and go to main mode elsewhere. Copy, cut, zip and unzip
         * always go to main mode, and copy and cut also switch a collection to folder view.
         * Details leaves the action mode open.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	        switch (item.getItemId()) {
	        	case R.id.share:
	        		mMenuActor.action(OptionMenuActor.ACTION_SHARE, mSelectedList);
	        		gotoMainMode = mCollectionMode == COLLECTION_SEARCH?false:true;
        			mode.finish();
	        		break;
	        		
	        	case R.id.delete:
	        		mMenuActor.action(OptionMenuActor.ACTION_DELETE, mSelectedList);
	        		gotoMainMode = mCollectionMode == COLLECTION_SEARCH?false:true;
        			mode.finish();
	        		break;
	        		
	        	case R.id.cut:
	        		cutProc();
        			gotoMainMode = true;
        			initPasteTargetAdt();
        			mode.finish();
        			if (mCollectionMode != COLLECTION_NONE) {
        				switchCollection(true);	
        			}
	        		break;
	        		
	        	case R.id.copy:
	        		copyProc();
        			gotoMainMode = true;
        			initPasteTargetAdt();
        			mode.finish();
        			if (mCollectionMode != COLLECTION_NONE) {
        				switchCollection(true);
        			}
	        		break;
	        		
	        	case R.id.rename:
	        		mMenuActor.action(OptionMenuActor.ACTION_RENAME, mSelectedList);
	        		gotoMainMode = mCollectionMode == COLLECTION_SEARCH?false:true;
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
	        		if (item.getTitle().equals(getString(R.string.remove_from_favorites))) {
	        			delFavoritesProc();
	        		} else {
	        			addFavoritesProc();
	        		}
	        		gotoMainMode = mCollectionMode == COLLECTION_SEARCH?false:true;
	        		if (gotoMainMode) {
	        			needToUpdate = true;
	        		}
	        		mode.finish();
	        		break;

	        	case R.id.details:
	        		mMenuActor.action(OptionMenuActor.ACTION_DETAIL, mSelectedList);
	        		gotoMainMode = mCollectionMode == COLLECTION_SEARCH?false:true;
	        		break;
	        		
	        	default:
	        		break;
	        }
            return false;
        }           

        /**
         * Keeps mSelectedList in step with the grid's check marks, ignoring an item already in it.
         * The title shows the grid's own checked count and is rebuilt only when mNeedUpdateTitle
         * allows it.
         */
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {              	
        	int checkedCount = mGridview.getCheckedItemCount();
     	   
        	FileItem item = getFileList().get(position);
        	if (checked) {
        		int idx = mSelectedList.indexOf(item);
        		if (idx < 0) {
        			item.setSelectItem(true);
        			mSelectedList.add(item);
        		}
        	} else {
        		int idx = mSelectedList.indexOf(item);
				if (idx != -1) {
					item.setSelectItem(false);
					mSelectedList.remove(idx);
				}
	        }
        	
    		if (checkedCount > 0 && mNeedUpdateTitle) {
    			actionList.clear();
    			actionList.add("dummy");
    			actionList.add(String.format(getString(R.string.n_selected), checkedCount));
    			spTitle.setSelection(2);
    			actionTitleAdapter.notifyDataSetChanged();        			
    			tvdummy.setText(String.format(getString(R.string.n_selected), checkedCount));
    			mActionMode.invalidate();
        	}
    		
    		if (!mDisableClickSound) {
    			mGridview.playSoundEffect(SoundEffectConstants.CLICK);
    		}
        }
    }   

    /**
     * Multi-select for the list, like ModeCallbackGrid. It also tracks positions in mSelectedIndex
     * and check marks in mCheckedStates, gives the list its multi-select look, and ends the mode
     * when the last item is unchecked.
     */
    private class ModeCallbackList implements AbsListView.MultiChoiceModeListener {
        private ArrayList<String> actionList = new ArrayList<String>();
        private ArrayAdapter<String> actionTitleAdapter;
        private LayoutInflater actioninflater;
        private TextView tvdummy;
        private ExSpinner spTitle;

        private ActionMode mActionMode;
        private int rememberCurrentMode;

        private boolean gotoMainMode;
        private boolean needToUpdate;
        private boolean mNeedUpdateTitle;
        private boolean mDisableClickSound;

        @Override
        public void onItemCheckedStateChanged(final ActionMode mode, int position, long id, boolean checked) {
            // Negative positions are ignored, and the title's dropdown is closed before the counts
            // change.
            if (position >= 0) {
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
                        mSelectedList.remove(idx);
                        mSelectedIndex.remove(idx);
                    }
                }

                final int checkedCount = mSelectedList.size();
                mCheckedStates.put(position, checked);
                // mNeedUpdateTitle is false during bulk checking, so the title and action items are
                // rebuilt once, on the last row, and not on every row.
                if(checkedCount > 0 && mNeedUpdateTitle) {
                    actionList.clear();
                    actionList.add("dummy");
                    actionList.add(String.format(getString(R.string.n_selected), checkedCount));
                    spTitle.setSelection(2);

                    actionTitleAdapter.notifyDataSetChanged();

                    tvdummy.setText(String.format(getString(R.string.n_selected), checkedCount));
                    mActionMode.invalidate();
                }else if (checkedCount == 0) {
                    mode.finish();
                }
            }
        }

        @Override
        public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
            rememberCurrentMode = mCurrentMode;
            // 2: multi-select mode
            changeCurrentMode(MULTI_MODE, false);

            mSelectedList.clear();
            mSelectedIndex.clear();
            mNeedUpdateTitle =true;

            // Restores the saved positions and redraws the list with their check marks.
            if(mBundleSelected != null && mBundleSelected.length() > 0) {
                mSelectedList.clear();
                mSelectedIndex.clear();

                String[] ids = mBundleSelected.split(";");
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
            spTitle = (ExSpinner)layout.findViewById(R.id.spinner_multimode);
            spTitle.setVisibility(View.INVISIBLE);
            spTitle.setOnDismissListener(mDropdownDismissListener);

            tvdummy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Ignored while a drag selection or a scroll is running.
                    if(mMultiCheckListener.isDragable() || mIsScrolling){
                        return;
                    }
                    if(getFileList().size() > mSelectedList.size()) {
                        actionList.clear();
                        actionList.add(getString(R.string.select_all));
                    } else if(getFileList().size() == mSelectedList.size()) {
                        actionList.clear();
                        actionList.add(getString(R.string.deselect_all));
                    }
                    // Thumbnail creation and attribute refresh are paused while the dropdown is
                    // open, and resumed when it closes, chosen or not.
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
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    ThumbnailCreator.setCancel(false);
                    AttrRefreshHandler.setNotPublish(false);
                    if(actionList.size() > position) {
                        if(actionList.get(position).equals(getString(R.string.deselect_all))) {
                            mode.finish();
                        } else if(actionList.get(position).equals(getString(R.string.select_all))) {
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

            if(mSelectedList.size() > 0) {
                actionList.clear();
                actionList.add("dummy");
                actionList.add(String.format(getString(R.string.n_selected), mSelectedList.size()));
                spTitle.setSelection(2);

                actionTitleAdapter.notifyDataSetChanged();

                tvdummy.setText(String.format(getString(R.string.n_selected), mSelectedList.size()));
            }

            mActionMode =mode;

            // The multi-select look: its own selector and divider, with plain clicks ignored by
            // the list.
            mListview.setSelector(R.drawable.list_selector_bg);
            mListview.setIgnoreClick(true);
            mMultiCheckListener.init();
            mListview.setDivider(getResources().getDrawable(R.drawable.pt_list_divider_holo_light_multi));

            return true;
        }

        /**
         * After rotation the saved positions are checked again in order, with the sound off and
         * the title updated only for the last one: positions [3, 7] check 3 silently, then 7 with
         * the title refresh.
         */
        public void onConfigurationChanged(int orientation) {
            mActionMode.invalidate();
            mSelectedList.clear();

            int index_size = mSelectedIndex.size();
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
            rememberCurrentMode = MAIN_MODE;
            if(mActionMode != null)
                mActionMode.finish();
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Same return logic as the grid; the list then gets its normal selector, clicks and
            // divider back.
            rememberCurrentMode = gotoMainMode == true ?  MAIN_MODE : rememberCurrentMode;
            changeCurrentMode(rememberCurrentMode, needToUpdate);
            needToUpdate = false;
            // 1: search mode
            if(rememberCurrentMode == SEARCH_MODE) {
                searchInMain.setRestore(true);
            } else {
                searchInMain.dontFinishCollectionSearch(true);
                mMenu.findItem(MENU_SEARCH).collapseActionView();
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
            // Same rules as the grid version of this method.
            if(mMenu != null) mMenu.close();
            menu.clear();
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.list_select_menu,menu);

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

                    if(mSelectedList.size() == favoFolderCnt) {
                        menu.findItem(R.id.favorites).setVisible(true).setTitle(R.string.remove_from_favorites);
                    } else if(mSelectedList.size() == folderCnt) {
                        menu.findItem(R.id.favorites).setVisible(true).setTitle(R.string.add_to_favorites);
                    }
                }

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
                    mMenuActor.action(OptionMenuActor.ACTION_SHARE, mSelectedList);
                    if(mCollectionMode == COLLECTION_SEARCH) {
                        gotoMainMode = false;
                    } else {
                        gotoMainMode = true;
                    }

                    mode.finish();
                    break;

                case R.id.delete:
                    mMenuActor.action(OptionMenuActor.ACTION_DELETE, mSelectedList);
                    if(mCollectionMode == COLLECTION_SEARCH) {
                        gotoMainMode = false;
                    } else {
                        gotoMainMode = true;
                    }
                    mode.finish();
                    break;

                case R.id.cut:
                    cutProc();
                    gotoMainMode = true;
                    initPasteTargetAdt();
                    mode.finish();

                    if(mCollectionMode != COLLECTION_NONE) {
                        switchCollection(true);
                    }
                    break;

                case R.id.copy:
                    copyProc();
                    gotoMainMode = true;
                    initPasteTargetAdt();
                    mode.finish();

                    if(mCollectionMode != COLLECTION_NONE) {
                        switchCollection(true);
                    }
                    break;

                case R.id.rename:
                    mMenuActor.action(OptionMenuActor.ACTION_RENAME, mSelectedList);
                    if(mCollectionMode == COLLECTION_SEARCH) {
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

                    if(mCollectionMode == COLLECTION_SEARCH) {
                        gotoMainMode = false;
                    } else {
                        gotoMainMode = true;
                        needToUpdate = true;
                    }

                    mode.finish();
                    break;

                case R.id.details:
                    mMenuActor.action(OptionMenuActor.ACTION_DETAIL, mSelectedList);
                    if(mCollectionMode == COLLECTION_SEARCH) {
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
	 * Runs on the main thread and turns CopyThread and MtpHostThread messages into dialog and list
	 * updates. Both threads send PROGRESS_DISMISS, so it finishes cuts, clears the selection lists
	 * and the dialog, and redraws through updateList.
	 */
	private class ProgressHandler extends Handler{
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            case COUNT_UPDATE: // Setup progress view
                tvCountPaste.setText((String)msg.obj);
            	break;
            case PROGRESS_UPDATE: // increase progress bar
                if (progressbar != null) progressbar.setProgress(msg.arg1);
                break;
            case FILENAME_UPDATE:
	        	tvCountPaste.setText(
	        			String.format("%d", msg.arg1) + "/" + fileNum);                 
	        	tvNamePaste.setText((String)msg.obj);
            	break;
            case PROGRESS_DISMISS: //paste complete
                if((mIsCut)){
                	deleteCutProc();
                	mIsCut = false; 
                }
                if(mSelectedCopyList != null)
                    mSelectedCopyList.clear();
                if(mSelectedList != null)
                	mSelectedList.clear();
                if(mCutList != null)
                	mCutList.clear(); 
                if(mDispCutList != null)
                	mDispCutList.clear();
				if (progress_dlg != null) {
					progress_dlg.dismiss();
					progress_dlg = null;
                }
				// The success toast shows only when at least one item was pasted.
				if(msg.arg1 > 0){
					String success = String.format(getString(R.string.n_pasted), msg.arg1);
					new CustomToast(MainView.this, success, Toast.LENGTH_SHORT).show();
				}
            	updateList();
            	break;
            case NO_FILES: //paste fail :: no files
				if (progress_dlg != null) {
					progress_dlg.dismiss();
					progress_dlg = null;
				}
				new CustomToast(MainView.this, getString(R.string.no_files), Toast.LENGTH_SHORT).show();
            	break;
            case SAME_ITEM: //paste fail: same item exists
                if(progress_dlg != null){
                	progress_dlg.dismiss();
                	progress_dlg = null;
                }

                // A failed paste also drops the cut, so nothing is deleted afterwards.
                if(mIsCut){
                	mIsCut = false;
                }
                mCutList.clear();
                mDispCutList.clear();

                displaySameItemDialog();
                if(getViewMode() == LIST_MODE) {
                    mListAdapter.notifyDataSetChanged();
                	
                } else if(getViewMode() == GRID_MODE) {
                    mGridAdapter.notifyDataSetChanged();
                }
    			break;
            case OVERWRITE_DIALOG: //file exist dialog
            	createOverwriteDlg().show();
				break;
            case NO_SPACE_LEFT: //paste fail
				displayNoSpaceDialog(R.string.paste_error, R.string.execution_error);
				// After a failed cut, the cut marks are dropped so the sources stay.
				if(mIsCut){
					mIsCut = false; 
					mCutList.clear();
					mDispCutList.clear();
				}
            	break;
            // Replaces the list entry that has the same path, or appends the item; the pasted item
            // is not sorted in.
            case LIST_UPDATE: //replace the pasted item in mFileList
            	FileItem item = (FileItem)msg.obj;
            	if(mFileList != null) { 
                	for(FileItem delItem : mFileList) {
    					if(delItem.getFile().getAbsolutePath().equals(item.getFile().getAbsolutePath())) {
    						mFileList.remove(delItem);
    						break;
    					}
    				}
    				mFileList.add(item);
            	}
            	break;
            case MTP_OVERWRITE_DIALOG: // MTP same file exists  
            	String objectName = (String)msg.obj;
	        	createMtpOverwriteDlg(objectName).show();
            	break;
            case MTP_PROGRESS_RENEW: // refresh MTP device list
            	updateListfromDir_async(LIST_TYPE_MTP_CURR_DIR, null);
            	break;
            // Finishes an MTP transfer: a cut deletes its sources, the dialog closes and the list
            // redraws.
            case MTP_PROGRESS_DISMISS: // Move completed
	            if((mIsCut)){
	            	deleteCutProc();
	            	mIsCut = false; 
	            }
	            
	            if(progress_dlg != null)
	            	progress_dlg.dismiss();

	            if(mSelectedCopyList != null)
	            	mSelectedCopyList.clear();
            			
	        	updateList();
        		break;
            default:
                break;
            }
        }
	}
	
	/**
	 * Main-thread side of the zip checks. waitProgDlg is the dialog created by START_WAITPROGRESS,
	 * so every END_WAITPROGRESS, DO_UNZIP or UNZIP_EXIST message must come after a
	 * START_WAITPROGRESS.
	 */
	private class WaitProgressHandler extends Handler{
    	ProgressDialog waitProgDlg;
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case START_WAITPROGRESS:
    			waitProgDlg = ProgressDialog.show(MainView.this, "", (String) msg.obj, true); 					
            	break;
            case END_WAITPROGRESS: 
            	waitProgDlg.dismiss();
            	// START_THREAD is the only outcome that starts the unzip thread.
            	if(msg.arg1 == START_THREAD) {
            		zipThread.start();
   				}else if(msg.arg1 == ERROR_STOP_THREAD) {
   				} else if(msg.arg1 == LOST_ZIPFILE){
   					Toast.makeText(MainView.this, getString(R.string.lost_zipfile), Toast.LENGTH_SHORT).show(); 
   				}
            	break;
            case ICONINDEX_UPDATE: // scroll the grid
            	mGridview.setSelection(msg.arg1);
            	break;
            case DO_UNZIP:
            	waitProgDlg.dismiss();
            	DoUnzipProcess(null);
            	break;
            case UNZIP_EXIST: //check same name 
            	waitProgDlg.dismiss();
                // On a clash the user is asked first; OK extracts into the current folder anyway.
                new AlertDialog.Builder(MainView.this)
                .setTitle(R.string.extract)
                .setMessage(R.string.same_filename)  
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						DoUnzipProcess(null); 
					}
				}).show();    
            	break;
            default:
            	break;
            }
        }
	} 
	
	/**
	 * Holds at most one queued MTP paste. A paste made while mIsMTPCopying is true arms one of
	 * three flags. TIMER_HANDLER_MSG_END_TRANSFER, which copyHostToDevice sends after a delay,
	 * clears the busy state and runs the armed step; a detach disarms all three.
	 */
	private class TimerHandler extends Handler{
		private boolean mIsCopyHostToDev = false;
		private boolean mIsCopyDevToHost = false;
		private boolean mIsCopyDevToDev = false;
		private long mAvailSize = 0;
		private long mHostAvailSize = 0;
		private long mDevAvailSize = 0;
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case TIMER_HANDLER_MSG_END_TRANSFER: 
            	mIsMTPCopying = false;
            	if(mMTPCopyWaitProgDlg != null){
            		mMTPCopyWaitProgDlg.dismiss();
            	}
            	if(mIsCopyHostToDev){
            		mIsCopyHostToDev = false;
            		// The queued host-to-device copy reuses mSelectedCopyList and is sent to the
            		// thread 500 ms later.
            		progress_dlg = createMtpHostToDeviceCopyProgressDlg();
            		progress_dlg.show();
            		
            		Message mtpMsg = new Message();
            		mtpMsg.what = COPY_HOST_TO_DEVICE;
                	mtpMsg.obj = mSelectedCopyList;
                	mtpHostThread.mtpHandler.sendMessageDelayed(mtpMsg, 500);
            	}else if(mIsCopyDevToHost){
            		mIsCopyDevToHost = false;
            		AsyncCalculateMTPCopyDevToHostFileSize asyncCalFileSize = new AsyncCalculateMTPCopyDevToHostFileSize(mAvailSize);
                	asyncCalFileSize.execute();
                	mAvailSize = 0;
            	}else if(mIsCopyDevToDev){
            		mIsCopyDevToDev = false;
            		AsyncCalculateMTPCopyDevToDevFileSize asyncCalFileSize = new AsyncCalculateMTPCopyDevToDevFileSize(mHostAvailSize, mDevAvailSize);
                	asyncCalFileSize.execute();
                	mHostAvailSize = 0;
                	mDevAvailSize = 0;
            	}
            	break;
            case TIMER_HANDLER_MSG_COPY_HOST_TO_DEV:
            	mIsCopyHostToDev = true;
			break;
            case TIMER_HANDLER_MSG_COPY_DEV_TO_HOST:
            	mIsCopyDevToHost = true;
            	mAvailSize = (Long)msg.obj;
            	break;
            case TIMER_HANDLER_MSG_COPY_DEV_TO_DEV:
            	mIsCopyDevToDev = true;
            	AvailSize sizeObj = (AvailSize)msg.obj;
            	mHostAvailSize = sizeObj.mHostAvailSize;
            	mDevAvailSize = sizeObj.mDevAvailSize;
            	break;
            case TIMER_HANDLER_MSG_DETACH_DEV:
            	// Cancels the pending step, whichever of the three is armed.
            	mIsMTPCopying = false;
            	if(mMTPCopyWaitProgDlg != null){
            		mMTPCopyWaitProgDlg.dismiss();
            	}
            	mIsCopyHostToDev = false;
            	mIsCopyDevToHost = false;
            	mIsCopyDevToDev = false;
            	mAvailSize = 0;
            	break;
            default:
                break;
            }
        }
	}
	
	/**
	 * Looper thread for MTP transfers. mtpHandler is assigned inside run, so it is null until the
	 * thread has reached its loop. All copy work runs on this thread, and progress and results go
	 * to handler on the main thread.
	 */
	public class MtpHostThread extends Thread{
        private long size, totalSize, dummySize;
        private boolean mPause = false;
		private boolean mDisplayDlg = true;
        private boolean mNextItem = false;
		private Handler handler;  
		private List<FileItem> objectList;
		public Handler mtpHandler;
		private int file_count=0, count_paste=0, copied_count = 0, total_count=0; 
		private boolean mNeedToFinish = false;
		private List<FileItem> curPathObjectList;
		private Looper mLooper = null;
		
		public MtpHostThread(Handler handler){
			this.handler = handler;
		}
		
		/**
		 * Drops the handler and ends the message loop; mLooper is assigned inside run.
		 */
		public void parentDestroyed() {
			handler = null;
			mLooper.quit();
		}
		
		/**
		 * Posts size as a percentage of totalSize, or 100 when the total is not positive: 30 MB of
		 * 120 MB gives 25.
		 */
		public void updateProgressbar(){
			handler.post(new Runnable() {

				@Override
				public void run() {
					final Message msg = handler.obtainMessage();
    	        	msg.what = PROGRESS_UPDATE;
    	        	if(totalSize <= 0)
    	        		msg.arg1 = 100;
    	        	else 
    	        		msg.arg1 = (int)(size * 100 / totalSize);
    	            msg.sendToTarget();
				}
			});
		}

		/**
		 * Records aSize, but posts the same percentage as updateProgressbar.
		 */
		public void dummyUpdateProgressbar( long aSize ){
			dummySize = aSize;
			handler.post(new Runnable() {

				@Override
				public void run() {
					final Message msg = handler.obtainMessage();
					msg.what = PROGRESS_UPDATE;
					if(totalSize <= 0)
						msg.arg1 = 100;
					else 
						msg.arg1 = (int)(size * 100 / totalSize);
					msg.sendToTarget();
				}
			});
		}
		
        /**
         * These accessors, with the flag setters below, are how code that is handed this thread
         * reads and steers the transfer.
         */
        public long getPasteSize(){
        	return size;
        }

        public long getTotalSize(){
        	return totalSize;
        }
        
        public void initPasteSize(){
        	size = 0;
        }
        
        public void setPastedSize(long size){
        	this.size += size;
        }
        
        public void setCopiedCount(){
        	copied_count++;
        }
        
        /**
         * Sets the shared stop flag and stops an import that is in progress.
         */
        public void stopCopyThread(){
        	mtpStop = true;
        	if(mtpManager != null){
        		mtpManager.stopImportFile();
        	}
        }
        
        public void displayDlg(boolean display){
        	mDisplayDlg = display;          	
        }
        
        public void pauseCopyThread(boolean pause){
        	mPause = pause;          	
        }
        
        public void nextItemCopyThread(boolean nextItem){
        	mNextItem = nextItem;          	
        }
        
        public void addCurPathItem(FileItem object){
        	curPathObjectList.add(object);
        }
        
        
        @Override
        public void run() {
			// Prepares this thread's looper, so mtpHandler created below belongs to this thread.
			Looper.prepare();
        	mtpHandler = new Handler(){
        		@Override
        		public void handleMessage(Message msg) {
        			switch(msg.what){
        				// Each copy command clears the stop flag first, so a stop from an earlier
        				// transfer does not cancel this one.
        				case COPY_DEVICE_TO_HOST:
        					mtpStop = false;
	        				objectList = (List<FileItem>)msg.obj;
	        				initPasteSize();
	        				copyDeviceToHost();
	        				break;
        				case COPY_HOST_TO_DEVICE:
        					mtpStop = false;
        					objectList = (List<FileItem>)msg.obj;
        					initPasteSize(); 
        					copyHostToDevice(); 
        					break;
        				case COPY_DEVICE_TO_DEVICE: // the host copies go on to the device, then are deleted
        					mtpStop = false;
        					objectList =  (List<FileItem>)msg.obj;
	        				initPasteSize(); 
	        				copyHostToDevice();
	        				// Runs after the exports have returned, on this thread.
	        				deleteFileProc(objectList);
	        				break;
        				case GET_OBJECT_LIST: // get device list
        					mtpManager.initObjectList();
        					Message mtpMsg = new Message();
        					curPathObjectList = getObjectList((FileItem)msg.obj, msg.arg1);
        					mtpMsg.obj = curPathObjectList;
        					mtpMsg.what = MTP_PROGRESS_RENEW;
        					handler.sendMessage(mtpMsg);
        					break;
        			}
        		
        		}
        	};
			mLooper = Looper.myLooper();
        	Looper.loop();
        }

		private List<FileItem> getObjectList(FileItem object, int direction){
			return mtpManager.getChildObject(object, direction);
		}

		/**
		 * Accepts only a single plain name. null, empty, "." and ".." are refused, and so is any
		 * name with a separator, because getName would return something else: "a/b" gives "b".
		 */
		private boolean isPlainFileName(String name) {
			return name != null && name.length() > 0
					&& !name.equals(".") && !name.equals("..")
					&& new File(name).getName().equals(name);
		}

        /**
         * Exports local items into the current device folder. The total is getDirSize plus getSize
         * for each item, raised from 0 to 1 so the percentage does not divide by zero. A clash
         * with a name in the device folder asks first and pauses. Afterwards the list is read
         * again from the device, and if files were sent the timer keeps mIsMTPCopying true for
         * 1400 ms per file: 5 files hold it for 7000 ms.
         */
        private void copyHostToDevice(){
        	size = totalSize = file_count = 0;
			FileItem obj = null;
        	mDisplayDlg = true;
        	mNextItem = false;
        	mOKButtonSelected = false;
        	mtpManager.initObjectList();
        	//get the total file size
        	int totalFileNum = 0;
        	for(int i = 0; i < objectList.size(); i++){
        		totalSize += mGlobal.getFileManager().getDirSize(objectList.get(i).getFile().getAbsolutePath()) + objectList.get(i).getSize();
        	}
        	if (totalSize == 0) {
        		totalSize = 1; 
        	}
			// Folders count getFileNum files and plain files count one each; the total sets how
			// long the busy state is held at the end.
			for (FileItem tmpItem : objectList) {
				if (tmpItem.isDirectory()) {
	            	totalFileNum += mGlobal.getFileManager().getFileNum(tmpItem.getFile());
				}else{
					totalFileNum++;
				}
				// The device folder is listed again for each item, so files exported earlier in
				// this run count as clashes.
				curPathObjectList = mtpManager.getChildObject(null, 3);
				for(FileItem object : curPathObjectList){
					if(object.getFileName().equals(tmpItem.getFileName())){
						obj = object;
						if(mDisplayDlg){
		                	Message mtpMsg = handler.obtainMessage();
		                	mtpMsg.what = MTP_OVERWRITE_DIALOG;
		                	mtpMsg.obj = tmpItem.getFileName(); 
							handler.sendMessage(mtpMsg);
							pauseCopyThread(true);
						}
					}
				}
	        	// Wait loop for one item: it ends after a single export, which may fail, a skip or
	        	// mtpStop.
	        	while( !mtpStop ){
		            if( mPause )try { Thread.sleep(100); } catch (InterruptedException e) {  e.printStackTrace(); }
		            else{
		                if( mNextItem ){
		                	mNextItem = false;
		        			size += mGlobal.getFileManager().getDirSize(tmpItem.getFile().getAbsolutePath());
		                	break;
		                }
		            	// When the overwrite dialog was answered with OK, the clashing object is
		            	// removed before the export.
		            	if(mOKButtonSelected)mtpManager.removeObject(obj);
						file_count++;
						Message mtpMsg = handler.obtainMessage();
						mtpMsg.what = FILENAME_UPDATE;
                		mtpMsg.arg1 = file_count;
                		mtpMsg.obj = tmpItem.getFileName();
                		handler.sendMessage(mtpMsg);
						mtpManager.exportFile(tmpItem.getFile(), mtpStop, this, -1, null, mIsCut);
						break;
		            }
	        	}
				if (mtpStop) {
					break;
				}
	        }
	        mSelectedCopyList.clear();
			mFileList.clear();
			mFileList.addAll(mtpManager.getChildObject(null, 3));
        	if(totalFileNum != 0){
        		mIsMTPCopying = true;
        		mTimerHandler.sendEmptyMessageDelayed(TIMER_HANDLER_MSG_END_TRANSFER, totalFileNum*1400);  // wait 1400ms per copied file
        	}
			Message mtpMsg = handler.obtainMessage();
			mtpMsg.what = PROGRESS_DISMISS;
			mtpMsg.arg1 = count_paste;
			handler.sendMessage(mtpMsg);
        }

        /**
         * Imports device objects into the current local folder. The total size is element 2 of
         * getObjectListInfo, and names that are not plain are skipped. A local clash asks first;
         * skipping it adds the existing file's size and lowers the count. A failed import deletes
         * any partial file. Each success is announced with LIST_UPDATE, and PROGRESS_DISMISS ends
         * the run unless the activity has gone.
         */
        private void copyDeviceToHost(){
			size = totalSize = count_paste = file_count = 0;
			mPastedList.clear();
			total_count = 0;

        	mDisplayDlg = true;
        	mNextItem = false;
			ArrayList<MtpObjectInfo> objectInfoList = new ArrayList<MtpObjectInfo>();
			for(FileItem tmpItem : objectList){
				objectInfoList.add(tmpItem.getMtpObjInfo());
			}
			long[] infoArray = new long[3];
			mtpManager.getObjectListInfo(objectInfoList,infoArray);
			totalSize = infoArray[2];
			total_count = objectList.size();
			for(FileItem tmpItem : objectList){
				// A stop sends the final message here and sets mNeedToFinish, so it is not sent
				// again after the loop.
				if (mtpStop) {
					mtpStop = false;
					mNeedToFinish = true;
					final Message msg = handler.obtainMessage();
			    	msg.what = PROGRESS_DISMISS;
			    	msg.arg1 = count_paste;
					handler.sendMessage(msg);
					break;
				}
				// A name that is not plain is skipped and taken off the expected count.
				if (!isPlainFileName(tmpItem.getFileName())) {
					total_count--;
					continue;
				}
				if(mDisplayDlg){
					String tmpPath = mGlobal.getFileManager().getCurrentDir();
					String [] fileNamelist = new File(tmpPath).list();
					for(String str : fileNamelist){
						if(str.equals(tmpItem.getFileName())){
							Message mtpMsg = handler.obtainMessage();
							mtpMsg.what = MTP_OVERWRITE_DIALOG;
		                	mtpMsg.obj = tmpItem.getFileName();
							handler.sendMessage(mtpMsg);
							pauseCopyThread(true);
						}
					}
				}
			    while( !mtpStop ) {
		            if( mPause )try { Thread.sleep(100); } catch (InterruptedException e) {  e.printStackTrace(); }
		            else{
		                if( mNextItem ){
		                	mNextItem = false;
		                    final File _file =
		                            new File(mGlobal.getFileManager().getCurrentDir(), tmpItem.getFileName());
		
		                    // A skip adds the size of the file already in the folder, if there is
		                    // one.
		                    if(!_file.exists())
		                        break;
		                	size += mGlobal.getFileManager().getDirSize(_file.getAbsolutePath());
		                	total_count--;
		                	break;
		                }
						file_count++;
						Message mtpMsg = handler.obtainMessage();
						mtpMsg.what = FILENAME_UPDATE;
	            		mtpMsg.arg1 = file_count;
	            		mtpMsg.obj = tmpItem.getFileName();
	            		handler.sendMessage(mtpMsg);
						
						if(mtpManager.importFile(tmpItem.getMtpObjInfo(), mGlobal.getFileManager().getCurrentDir(), this)){
							if(mGlobal == null) {
								mNeedToFinish = true;
								break;
							} else {
								String newItemPath = mGlobal.getFileManager().getCurrentDir() + "/" + tmpItem.getFileName();
								FileItem newItem = new FileItem(new File(newItemPath));
								mPastedList.add(newItem);
								final Message msg = handler.obtainMessage();
								msg.what = LIST_UPDATE;
								msg.obj = newItem;
								handler.sendMessage(msg);
			            		count_paste++;
								break;
							}
						} else {
							if(mGlobal == null) {
								mNeedToFinish = true;
								break;
							}
							File file = new File(mGlobal.getFileManager().getCurrentDir(), tmpItem.getFileName());
							if(file.exists()) {
								file.delete();
							}
							if(mGlobal == null) {
								mNeedToFinish = true;
							}
							break;
						}
	        		}
		        }
				if (mNeedToFinish) {
					break;
				}
			}
			if(! mNeedToFinish) {
				final Message msg = handler.obtainMessage();
		    	msg.what = PROGRESS_DISMISS;
		    	msg.arg1 = count_paste;
				handler.sendMessage(msg);
			} else {
				mNeedToFinish = false;
			}
        }  
  	}
 	
	
	/**
	 * Main-thread side of CompressionThread. END_PROGRESS carries the outcome in arg1: a finished
	 * zip reloads the archive's folder and highlights it, a cancelled zip deletes the partial
	 * archive, and unzip outcomes open the target folder. An error ends without a toast, and every
	 * other outcome shows one.
	 */
	private class ZipProgressHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what){

			case CompressionThread.START_PROGRESS:

				progress_dlg = createZipProgressDlg(msg.arg1);
				break;

			case CompressionThread.END_PROGRESS:
				
				if(progress_dlg != null)
				{
					progress_dlg.dismiss();
					progress_dlg = null;
				}
				
				mSelectedZipList.clear();
				mSelectedUnZipList.clear();
				String toastStr = new String();
				
				if(msg.arg1 == CompressionThread.COMPRESSION_ZIP){
					
					File newZip = (File)msg.obj;
					// Lists the archive's folder on the main thread, then refills mFileList in
					// place so both adapters see the new list.
					List<FileItem> tempList = mGlobal.getFileManager().goSelectedDir(newZip.getParent(), true);
				
					if(!mFileList.isEmpty())
						mFileList.clear();
					
					for(int i = 0; i < tempList.size(); i++) {
						FileItem fileItem = tempList.get(i);
						mFileList.add(fileItem);
						
						if(fileItem.getFile().getAbsolutePath().equals(newZip.getAbsolutePath()))
							mZipList.add(fileItem);
					}

					if(mCollectionMode != COLLECTION_NONE) {
						mReturnToCollection = true;
					}
					
					toastStr = getString(R.string.zip_complete);
					updateList();

					mZipedFilePath = newZip.getAbsolutePath();
					// Ask the media scanner to index the new archive
					new MediaScannerConnection.MediaScannerConnectionClient() {
						// The initializer connects at once; the scan is requested when the
						// connection is up, and the connection closes when the scan completes.
						private MediaScannerConnection msc = null; {
						msc = new MediaScannerConnection(getApplicationContext(), this); msc.connect();
						}
						public void onMediaScannerConnected() {
							msc.scanFile(mZipedFilePath, null);
						}
						public void onScanCompleted(String path, Uri uri) {
							msc.disconnect();
						}

					};
					
				} else if(msg.arg1 == CompressionThread.COMPRESSION_ZIP_CANCEL) {

					File newZip = (File)msg.obj;
					mGlobal.getFileManager().deleteTarget(newZip.getAbsolutePath());
					mZipList.clear();
					
					toastStr = getString(R.string.zip_cancel);
					
				} else if(msg.arg1 == CompressionThread.COMPRESSION_UNZIP){

					File newDir = (File)msg.obj;
					updateListfromDir_async(LIST_TYPE_SELECTED_DIR, new FileItem(newDir));
					toastStr = getString(R.string.unzip_complete);
					
				} else if(msg.arg1 == CompressionThread.COMPRESSION_UNZIP_CANCEL) {
					
					File newDir = (File)msg.obj;
					updateListfromDir_async(LIST_TYPE_SELECTED_DIR, new FileItem(newDir));
					toastStr = getString(R.string.unzip_cancel);
					
				}
				
				else if(msg.arg1 == CompressionThread.COMPRESSION_ERROR) {
					break;
				}

				new CustomToast(MainView.this, toastStr, Toast.LENGTH_SHORT).show();
				break;

			case CompressionThread.UPDATE_FILENAME:
				
				// The counter shows the entry number over fileNum, which was counted before the
				// thread started.
				tvCountPaste.setText(new StringBuilder(String.format("%d", msg.arg1)).append("/").append(fileNum).toString());
				tvNamePaste.setText((String)msg.obj);
				
				break;
				
			case CompressionThread.PROGRESS_UPDATE:
				
				if(progressbar != null)
					progressbar.setProgress(msg.arg1);
				
				break;

			case CompressionThread.NO_SPACE_LEFT:
				// Lack of space gets a title naming zip or unzip; any other arg1 shows nothing.
				if(msg.arg1 == CompressionThread.COMPRESSION_ZIP) {
					displayNoSpaceDialog(R.string.zip_error, R.string.execution_error);
				}
				else if(msg.arg1 == CompressionThread.COMPRESSION_UNZIP) {
					displayNoSpaceDialog(R.string.unzip_error, R.string.execution_error);
				}
				
				break;
				
			case CompressionThread.UNSUPPORTED_ZIP:
				displayNoSpaceDialog(R.string.unzip_error, R.string.lost_zipfile);
				break;
			}
		}
	}
}
