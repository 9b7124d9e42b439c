/*
 * Shows recently updated files grouped under date header rows and lets the user open, select and
 * act on them. A background task, AsyncUpdateFileList, asks the shared FileManager for the list
 * and copies it into mFileList, the same list the RecentListAdapter draws from. Tapping a date row
 * collapses or expands its group, and tapping a file opens it through ApplicationExecutor. When
 * the list's choice mode is multiple-modal, ModeCallback runs an action mode that keeps
 * mSelectedList, the row-indexed mCheckedStates and each FileItem's select flag in step. Selection
 * actions go to OptionMenuActor, while cut and copy pass through a storage-choice dialog to
 * MainView. Checked rows survive recreation as one saved flag per row, reapplied after the reload.
 */
package com.almero.filemanager_extend;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.drm.DrmManagerClient;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import stubs.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.search.engine.FileManager;
import com.almero.filemanager_extend.view.CustomListView;
import com.almero.filemanager_extend.view.ExSpinner;
import com.almero.filemanager_extend.view.CustomToast;
import com.almero.filemanager_extend.view.adapter.PasteStgListAdapter;
import com.almero.filemanager_extend.view.adapter.RecentListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Implements complete() so OptionMenuActor can report a finished zip, unzip or other async
 * operation back here.
 */
public class RecentView extends Activity implements OptionMenuActor.CompleteAsyncTaskListener {
    /**
     * Intent extra key under which the cut or copy list travels to MainView; the CUT and COPY
     * values go in the paste-view extra and tell MainView which operation to carry out.
     */
    public static final String RECENT_UPDATE_LIST = "list";
    public static final String RECENT_UPDATE_CUT = "cut";
    public static final String RECENT_UPDATE_COPY = "copy";
	
    /**
     * Values held by mCurrentMode; MULTI_MODE lasts from onCreateActionMode until
     * onDestroyActionMode.
     */
    public static final int MAIN_MODE = 0;
    public static final int MULTI_MODE = 1;
	
    /**
     * Picks which extras gotoFileBrowser puts on the MainView intent; the overload taking a
     * storage root handles only CUT and COPY.
     */
    private static final int GOTO_TYPE_CUT = 0;
    private static final int GOTO_TYPE_COPY = 1;
    private static final int GOTO_TYPE_ZIP = 2;
    private static final int GOTO_TYPE_UNZIP = 3;
	
    /**
     * Item ids for the options menu built in onCreateOptionsMenu; the up arrow arrives separately
     * as android.R.id.home.
     */
    public static final int MENU_CAPACITY = 2;
    public static final int MENU_REFRESH = 3;
    public static final int MENU_SETTINGS = 4;
	
    /**
     * Request code for every MainView launch; onActivityResult reloads the list when it comes
     * back.
     */
    public static final int MAINVIEW_ACTIVITY_RESULT_CODE = 1;
	
    private ActionBar mActionBar;
    private CustomListView mListview;
    private ExSpinner mSpTitle;
    private TextView mTvdummy;
	
    /**
     * Entries of the title spinner in action mode: a label such as the selected count or select
     * all, padded with the strings "dummy0", "dummy1" and "dummy" so the spinner selection can
     * rest on the last placeholder.
     */
    private ArrayList<String> mActionList = new ArrayList<String>();
    /**
     * Display names of the storages offered as paste targets, rebuilt by setPasteTarList; the
     * dialog's click index points into this list.
     */
    private ArrayList<String> mPasteTarList = new ArrayList<String>();
	
    /**
     * Number of file rows (not date rows) in mFileList, recounted after each load; the title tap
     * compares it with the selection size to offer select all or deselect all.
     */
    private int mCheckableItemCount;
    /**
     * Static, so it is shared by every RecentView instance and can be read from other classes; it
     * stays -1 until onCreate sets MAIN_MODE.
     */
    public static int mCurrentMode = -1;
	
    /**
     * Kept current by mScrollListener; mHandle uses these two to decide whether a finished
     * thumbnail belongs to a row on screen.
     */
    private int mFirstVisibleItemIndex = 0;
    private int mVisibleItemCount = 0;
    private int mReturnPosition = 0;
	
    /**
     * True only while the list is flinging, so thumbnail arrivals then do not redraw the list.
     */
    private boolean mIsScrolling = false;
    /**
     * Set by the Refresh menu item so that the next completed load shows a toast and scrolls to
     * the top; onPostExecute clears it.
     */
    private boolean mIsRefresh = false;
    /**
     * Rows on screen, both date headers and files. When a group is collapsed its files leave this
     * list but stay in the header item's own list.
     */
    private List<FileItem> mFileList;
    /**
     * Files selected in action mode; every add is guarded by indexOf, so an item appears at most
     * once.
     */
    private List<FileItem> mSelectedList;
    /**
     * Snapshots of the selection taken when cut or copy is chosen; they are sent to MainView, and
     * the dialog's cancel handler clears the one in use.
     */
    private List<FileItem> mCutList;
    private List<FileItem> mCopyList;
    /**
     * Checked flags keyed by row index, not by item, so they must be rebuilt whenever rows shift,
     * as toggleHiddenState does.
     */
    private SparseBooleanArray mCheckedStates;
	
    private RecentListAdapter mAdapter;
	
    /**
     * Path of the zip just created; the media scanner client in complete() reads it once its
     * connection is up.
     */
    private String mZippedFilePath;
    /**
     * Options menu captured at creation so onPrepareActionMode can close it when an action mode
     * starts.
     */
    private Menu mMenu;
    private Toast mNoApplicationToast;
	
    private ModeCallback mModeCallbackList;
	
    private DrmManagerClient mDrmManagerClient;
    /**
     * Full-screen overlay shown while a load runs; its visibility also serves as the loading flag
     * that isUpdatingFileList reads.
     */
    private RelativeLayout mProgCircle;
	
    /**
     * Load task now in flight, or null when none is running.
     */
    private AsyncUpdateFileList mListUpdater;
	
    /**
     * Dialog builder reused for every cut or copy; its adapter views mPasteTarList.
     */
    private AlertDialog.Builder mPasteTargetDlg;
    private PasteStgListAdapter<String> mPasteTargetAdt;
    /**
     * True after cutProc and false after copyProc; both dialog handlers use it to choose between
     * mCutList and mCopyList.
     */
    private boolean mIsCut = false;
	
    /**
     * Names of up to two MTP storages, filled by setPasteTarList and compared with the picked
     * dialog entry.
     */
    private String mMtpDevMainStorageName = new String();
    private String mMtpDevSubStorageName = new String();
	
    private Global mGlobal;
    private FileManager mFileManager;
    private OptionMenuActor mMenuActor;
    private ApplicationExecutor mApplicationExecutor;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recent_update);
		
        // The application object is a Global, which supplies the FileManager, the file icons and
        // the MTP manager used below.
        mGlobal = (Global)getApplicationContext();
        mFileManager = mGlobal.getFileManager();
        mMenuActor = new OptionMenuActor(this);
        mDrmManagerClient = new DrmManagerClient(getApplicationContext());
        mApplicationExecutor = new ApplicationExecutor();
		
        mFileList = new ArrayList<FileItem>();
        mSelectedList = new ArrayList<FileItem>();
        mCutList = new ArrayList<FileItem>();
        mCopyList = new ArrayList<FileItem>();
        mCheckedStates = new SparseBooleanArray();
				
        // Drops every thumbnail held by ThumbnailCreator before any row is drawn.
        ThumbnailCreator.removeAllBitmapCached();
		
        // The adapter wraps mFileList itself, so in-place changes to that list appear after
        // notifyDataSetChanged.
        mAdapter = new RecentListAdapter(RecentView.this, R.layout.recent_list_item_main, mFileList);
		
        // Order matters: the adapter must exist before initListview attaches it, and mProgCircle
        // must exist before any load shows it.
        initActionBar();
        initProgCircle();
        initListview();
        initPasteTargetAdt();
        
        mCurrentMode = MAIN_MODE;
        mNoApplicationToast = new CustomToast(getApplicationContext(), R.string.no_available_file, Toast.LENGTH_SHORT);
		
        // On a fresh start the list loads here; after recreation onRestoreInstanceState starts the
        // load once the checked flags are back, so onPostExecute can turn them into selected
        // items.
        if(savedInstanceState == null) {
            updateFileList();
        }
    }
	
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Lists are cleared and nulled; onPostExecute checks mFileList for null, so a load
        // finishing after destroy is dropped.
        ThumbnailCreator.removeAllBitmapCached();
		
        if(mFileList!= null) {
            mFileList.clear();
            mFileList = null;
        }
        if(mSelectedList!= null) {
            mSelectedList.clear();
            mSelectedList = null;
        }
        if(mCheckedStates!= null) {
            mCheckedStates.clear();
            mCheckedStates = null;
        }
        if(mCutList!= null) {
            mCutList.clear();
            mCutList = null;
        }
        if(mCopyList!= null) {
            mCopyList.clear();
            mCopyList = null;
        }
        if(mDrmManagerClient != null) {
            // The DRM client is released here, so ApplicationExecutor must not run after
            // onDestroy.
            mDrmManagerClient.release();
            mDrmManagerClient = null;
        }
    }
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // One flag per row, with date rows always stored as false. Example: rows [date, a, b] with
        // b checked give [false, false, true].
        boolean[] booleanArray = new boolean[mFileList.size()];
        int selectedSize = mSelectedList.size();
		
        for(int i = 0; i < mFileList.size(); i++) {
            if(!mFileList.get(i).isDateItem() && mCheckedStates.get(i)) {
                booleanArray[i] = true;
            }else {
                booleanArray[i] = false;
            }
        }
		
        Bundle bundle = new Bundle();
        bundle.putBooleanArray("CHECKED_STATES", booleanArray);
        // The selection size is saved separately so the action mode title can show the count again
        // before the reload finishes.
        bundle.putInt("SELECTED_SIZE", selectedSize);
        outState.putBundle("SAVE_DATA", bundle);
    }
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);  
                    		 	
        // Saved flags are written back into mCheckedStates by row index alone, so they land on
        // whatever files the reload puts at those rows.
        Bundle bundle = savedInstanceState.getBundle("SAVE_DATA");
        boolean[] savedCheckedStates = bundle.getBooleanArray("CHECKED_STATES");
		
        for(int i = 0; i < savedCheckedStates.length; i++) {
            if(savedCheckedStates[i]) {
                mCheckedStates.put(i, true);
            }
        }
		
        int size = bundle.getInt("SELECTED_SIZE", 0);
		
        // mTvdummy exists only once an action mode has built its title; the spinner gets the count
        // label plus three placeholders and is parked on "dummy" at index 3.
        if(size > 0 && mTvdummy != null) {
            mTvdummy.setText(String.format(getString(R.string.n_selected), size));
            mActionList.clear();
            mActionList.add(String.format(getString(R.string.n_selected), size));
            mActionList.add("dummy0");
            mActionList.add("dummy1");
            mActionList.add("dummy");
            mSpTitle.setSelection(mActionList.indexOf("dummy"));
            ((ArrayAdapter)mSpTitle.getAdapter()).notifyDataSetChanged();
        }
        // The load starts only after the flags are restored, so onPostExecute can mark the
        // matching items selected.
        updateFileList();
    }
	
    @Override
    protected void onResume () {
        super.onResume();
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        // Clearing first keeps repeated calls from adding the three items twice.
        mMenu.clear();

        mMenu.add(0, MENU_CAPACITY, 0, getString(R.string.capacity));
        mMenu.add(0, MENU_REFRESH, 0, getString(R.string.refresh));
        mMenu.add(0, MENU_SETTINGS, 0, getString(R.string.settings));
		
        return super.onCreateOptionsMenu(menu);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            // The up arrow brings MainMenu forward with CLEAR_TOP and returns at once, without
            // calling super.
            Intent intent = new Intent(RecentView.this, MainMenu.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return result;
			
        case MENU_CAPACITY:
            // The other items do their work and then fall through to the super call below for the
            // result.
            mMenuActor.action(OptionMenuActor.ACTION_CAPACITY, null);
            break;
			
        case MENU_REFRESH:
            // Marks this load as a user refresh so its completion shows a toast and scrolls to the
            // top.
            mIsRefresh = true;
            updateFileList();
            break;
			
        case MENU_SETTINGS:
            mMenuActor.action(OptionMenuActor.ACTION_SETTINGS, null);
            break;
			
        default:
            break;
        }
		
        result = super.onOptionsItemSelected(item);
        return result;
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both a return from MainView and a settings result reload the list; other request codes
        // and the result code itself are ignored.
        switch (requestCode) {
        case MAINVIEW_ACTIVITY_RESULT_CODE:
            updateFileList();
            break;
        case OptionMenuActor.ACTION_SETTINGS_RESULT_CODE:
            updateFileList();
            break;
        }
    }
	
    @Override
    public void complete(int type, File target) {
        switch(type) {
        case ASYNC_TYPE_ZIP:
            // Opens MainView in the folder that holds the new zip, then scans the zip so the media
            // store learns of it.
            gotoFileBrowser(GOTO_TYPE_ZIP, target.getParent());
            mZippedFilePath = target.getAbsolutePath();
            // The anonymous client connects in its own initializer, so creating it is enough:
            // onMediaScannerConnected scans the file and onScanCompleted closes the connection.
            new MediaScannerConnection.MediaScannerConnectionClient() {
                private MediaScannerConnection msc = null;
				
                {
                    msc = new MediaScannerConnection(getApplicationContext(), this);
                    msc.connect();
                }
				
                public void onMediaScannerConnected() {
                    msc.scanFile(mZippedFilePath, null);
                }
				
                public void onScanCompleted(String path, Uri uri) {
                    msc.disconnect();
                }
            };
            break;
			
        case ASYNC_TYPE_UNZIP:
            // For unzip the target's own absolute path is passed as the folder to open.
            gotoFileBrowser(GOTO_TYPE_UNZIP, target.getAbsolutePath());
            break;
			
        default:
            // Any other operation type only reloads the list.
            updateFileList();
            break;
        }
    }
	
    public Global getGlobal() {
        return mGlobal;
    }
	
    /**
     * Lets collaborators change the list's choice mode; only CHOICE_MODE_MULTIPLE_MODAL lets
     * mModeCallbackList start an action mode.
     */
    public void setListChoiceMode(int mode) {
        mListview.setChoiceMode(mode);
    }
	
    public void setFileIcon(ImageView img, File file, int position) {
        // The extension is the text after the last dot of the whole path. Example:
        // "/sdcard/photo.JPG" gives "JPG", which matches "jpg" case-insensitively; a path with no
        // dot gives lastIndexOf -1 plus 1 = 0, so the whole path is compared and falls to the
        // default icon.
        String ext = file.toString();
        String sub_ext = ext.substring(ext.lastIndexOf(".") + 1);
		
        // For raster images an empty file gets the default icon. A cached thumbnail is shown
        // directly; otherwise the default icon is shown now and a ThumbnailCreator thread is
        // started with the row position and mHandle, which redraws the list once the row is
        // visible.
        if(sub_ext.equalsIgnoreCase("png") || sub_ext.equalsIgnoreCase("jpg") || sub_ext.equalsIgnoreCase("jpeg")
           || sub_ext.equalsIgnoreCase("gif") || sub_ext.equalsIgnoreCase("bmp")) {
            if(file.length() != 0) {
                Bitmap thumb = ThumbnailCreator.isBitmapCached(file.getPath());
                if(thumb == null) {
                    // Thumbnail size comes from dimension resources in pixels; the cast drops any
                    // fraction.
                    int thumb_w = (int)getResources().getDimension(R.dimen.thumb_w);
                    int thumb_h = (int)getResources().getDimension(R.dimen.thumb_h);
                    ThumbnailCreator creator = new ThumbnailCreator(mGlobal, file, mHandle, thumb_w, thumb_h, position);
                    creator.startThread();
                    img.setImageBitmap(getGlobal().getFileIconBitmap("default"));
                } else {
                    img.setImageBitmap(thumb);
                }
            } else {
                img.setImageBitmap(getGlobal().getFileIconBitmap("default"));
            }
        } else if(sub_ext.equalsIgnoreCase("tif")) {
            // The remaining named types look up an icon from Global keyed by the extension string.
            img.setImageBitmap(getGlobal().getFileIconBitmap("tif"));
        } else if(sub_ext.equalsIgnoreCase("tiff")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("tiff"));
        } else if(sub_ext.equalsIgnoreCase("zip")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("zip"));
        } else if(sub_ext.equalsIgnoreCase("3gp")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("3gp"));
        } else if(sub_ext.equalsIgnoreCase("acc")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("acc"));
        } else if(sub_ext.equalsIgnoreCase("apk")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("apk"));
        } else if(sub_ext.equalsIgnoreCase("doc")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("doc"));
        } else if(sub_ext.equalsIgnoreCase("docx")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("docx"));
        } else if(sub_ext.equalsIgnoreCase("flac")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("flac"));
        } else if(sub_ext.equalsIgnoreCase("hwp")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("hwp"));
        } else if(sub_ext.equalsIgnoreCase("imy")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("imy"));
        } else if(sub_ext.equalsIgnoreCase("m4a")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("m4a"));
        } else if (sub_ext.equalsIgnoreCase("mid")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("mid"));
	} else if(sub_ext.equalsIgnoreCase("mp3")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("mp3"));
        } else if(sub_ext.equalsIgnoreCase("mp4")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("mp4"));
        } else if(sub_ext.equalsIgnoreCase("mxmf")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("mxmf"));
        } else if(sub_ext.equalsIgnoreCase("ogg")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("ogg"));
        } else if(sub_ext.equalsIgnoreCase("ota")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("ota"));
        } else if(sub_ext.equalsIgnoreCase("pdf")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("pdf"));
        } else if(sub_ext.equalsIgnoreCase("ppt")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("ppt"));
        } else if(sub_ext.equalsIgnoreCase("pptx")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("pptx"));
        } else if(sub_ext.equalsIgnoreCase("rtf")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("rtf"));
        } else if(sub_ext.equalsIgnoreCase("rtttl")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("rtttl"));
        } else if(sub_ext.equalsIgnoreCase("rtx")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("rtx"));
        } else if(sub_ext.equalsIgnoreCase("ts")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("ts"));
        } else if(sub_ext.equalsIgnoreCase("txt")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("txt"));
        } else if(sub_ext.equalsIgnoreCase("wav")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("wav"));
        } else if(sub_ext.equalsIgnoreCase("webm")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("webm"));
        } else if(sub_ext.equalsIgnoreCase("xls")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("xls"));
        } else if(sub_ext.equalsIgnoreCase("xlsx")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("xlsx"));
        }else if(sub_ext.equalsIgnoreCase("xmf")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("xmf"));
	} else if(sub_ext.equalsIgnoreCase("avi")) {
		img.setImageBitmap(getGlobal().getFileIconBitmap("avi"));
	} else if(sub_ext.equalsIgnoreCase("mkv")) {
		img.setImageBitmap(getGlobal().getFileIconBitmap("mkv"));
	} else if(sub_ext.equalsIgnoreCase("skm")) {
		img.setImageBitmap(getGlobal().getFileIconBitmap("skm"));
	}else if(sub_ext.equalsIgnoreCase("wmv")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("wmv"));
        } else if(sub_ext.equalsIgnoreCase("psf")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("psf"));
        } else if(sub_ext.equalsIgnoreCase("dhf")) {
			// Shows the dhf icon first, then swaps in a cached thumbnail if one exists, or starts
			// building one the same way as for images.
			img.setImageBitmap(getGlobal().getFileIconBitmap("dhf"));
			if(file != null && file.length() != 0) {
				Bitmap thumb = ThumbnailCreator.isBitmapCached(file.getPath());
				if(thumb == null) {
					int thumb_w = (int)getResources().getDimension(R.dimen.thumb_w);
					int thumb_h = (int)getResources().getDimension(R.dimen.thumb_h);
					ThumbnailCreator creator = new ThumbnailCreator(mGlobal, file, mHandle, thumb_w, thumb_h, position);
					creator.startThread();
				} else {
					img.setVisibility(View.VISIBLE);
					img.setImageBitmap(thumb);
				}
			}
		} else if(sub_ext.equalsIgnoreCase("divx") || sub_ext.equalsIgnoreCase("k3g")) {
	        // Several video extensions share the generic "video" icon.
	        img.setImageBitmap(getGlobal().getFileIconBitmap("video"));
        } else if(sub_ext.equalsIgnoreCase("flv") || sub_ext.equalsIgnoreCase("3GPP")) {
	        img.setImageBitmap(getGlobal().getFileIconBitmap("video"));
        }else if(sub_ext.equalsIgnoreCase("3G2") || sub_ext.equalsIgnoreCase("3GPP2")) {
	        img.setImageBitmap(getGlobal().getFileIconBitmap("video"));
        }else if(sub_ext.equalsIgnoreCase("asf") || sub_ext.equalsIgnoreCase("DCF")) {
	        img.setImageBitmap(getGlobal().getFileIconBitmap("video"));
        }else if(sub_ext.equalsIgnoreCase("AK3G")) {
	        img.setImageBitmap(getGlobal().getFileIconBitmap("video"));
        }else if(sub_ext.equalsIgnoreCase("MPEG") || sub_ext.equalsIgnoreCase("MPG")) {
	        img.setImageBitmap(getGlobal().getFileIconBitmap("video"));
	} else if(sub_ext.equalsIgnoreCase("aac")) {
        	img.setImageBitmap(getGlobal().getFileIconBitmap("audio"));
	} else if(sub_ext.equalsIgnoreCase("AMR")) {
		img.setImageBitmap(getGlobal().getFileIconBitmap("audio"));
        } else if(sub_ext.equalsIgnoreCase("AWB")) {
        	img.setImageBitmap(getGlobal().getFileIconBitmap("audio"));
        } else if(sub_ext.equalsIgnoreCase("QCP")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("audio"));
	}else if(sub_ext.equalsIgnoreCase("MKA")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("audio"));
	}else if(sub_ext.equalsIgnoreCase("3GPA")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("audio"));
	}else if(sub_ext.equalsIgnoreCase("AC3")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("audio"));
	}else if(sub_ext.equalsIgnoreCase("EC3")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("audio"));
	}else if(sub_ext.equalsIgnoreCase("DTS")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("audio"));
	}else if(sub_ext.equalsIgnoreCase("DTSHD")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("audio"));
	}else if(sub_ext.equalsIgnoreCase("CPT")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("audio"));
        } else if(sub_ext.equalsIgnoreCase("DCF")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("audio"));
        } else if(sub_ext.equalsIgnoreCase("AK3G")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("audio"));
        } else if(sub_ext.equalsIgnoreCase("K3G")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("audio"));
        } else if(sub_ext.equalsIgnoreCase("midi")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("audio"));
        } else if(sub_ext.equalsIgnoreCase("SMF")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("audio"));
        } else if(sub_ext.equalsIgnoreCase("IMY")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("audio"));
        } else if(sub_ext.equalsIgnoreCase("WMA")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("audio"));
        } else if(sub_ext.equalsIgnoreCase("SPMID")) {
            img.setImageBitmap(getGlobal().getFileIconBitmap("audio"));
        } else {
            // Any extension not listed gets the default icon.
            img.setImageBitmap(getGlobal().getFileIconBitmap("default"));
        }
    }


    // Refreshes the list when a thumbnail for a visible row is ready
    final Handler mHandle = new Handler(new Handler.Callback(){
            // Created while the activity is being constructed, so messages are handled on the main
            // thread; arg1 carries the row position whose thumbnail is ready.
            public boolean handleMessage(Message msg)
            {
                if(msg != null) {
                    int position = msg.arg1;
                    // The upper bound is inclusive. Example: first visible 10 and count 5 accept
                    // positions 10 through 15; during a fling nothing is redrawn, and the row
                    // picks the thumbnail up from the cache the next time its icon is set.
                    if( mFirstVisibleItemIndex <= position && position <= mFirstVisibleItemIndex+mVisibleItemCount)
                    {
                        if(mAdapter != null && !mIsScrolling ) mAdapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
        });
	
    private void initActionBar() {
        mActionBar = getActionBar();
        // The up arrow is delivered as android.R.id.home and handled in onOptionsItemSelected.
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle(R.string.recent_update);
    }
	
    private void initProgCircle() {
        mProgCircle = (RelativeLayout)findViewById(R.id.recent_progcircle);
			
        // Returning true swallows every touch, so nothing under the overlay reacts while a load
        // runs.
        mProgCircle.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
    }
    private void initListview() {
        // The callback must exist before the list takes it as its multi-choice listener below.
        mModeCallbackList = new ModeCallback();
		
        mListview = (CustomListView)findViewById(R.id.listview_recent);
        mListview.setAdapter(mAdapter);
        mListview.setOnItemClickListener(mListItemClickListener);
        // This listener blocks list touches while a load runs, on top of the overlay.
        mListview.setOnTouchListener(mListItemTouchListener);		
        // The list starts with no choice mode; the Enter key handler or setListChoiceMode switches
        // it to multiple-modal so an action mode can begin.
        mListview.setChoiceMode(CustomListView.CHOICE_MODE_NONE);
        mListview.setMultiChoiceModeListener(mModeCallbackList);
        mListview.setOnKeyListener(mListItemKeyListener);
        mListview.setOnScrollListener(mScrollListener);
        mListview.setDivider(getResources().getDrawable(R.drawable.pt_list_divider_holo_light));
    }
	
    private void initPasteTargetAdt() {
        // The adapter holds the mPasteTarList instance, so setPasteTarList's changes show after
        // notifyDataSetChanged; the MTP names are passed as they stand now, empty at this point.
        mPasteTargetAdt = new PasteStgListAdapter<String>(this, R.layout.paste_storage_dialog_item, mPasteTarList,
                                                              mMtpDevMainStorageName, mMtpDevSubStorageName);
		
        mPasteTargetDlg = new AlertDialog.Builder(this);
        mPasteTargetDlg.setTitle(R.string.choose_target_device);
        // Cancelling throws away whichever snapshot is pending and says so with a toast.
        mPasteTargetDlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
                public void onCancel (DialogInterface arg0){
                    if(mIsCut) {
                        mIsCut = false;
                        mCutList.clear();
                        Toast.makeText(getApplicationContext(), R.string.cut_canceld, Toast.LENGTH_SHORT).show();
                    }else {
                        mCopyList.clear();
                        Toast.makeText(getApplicationContext(), R.string.copy_canceld, Toast.LENGTH_SHORT).show();
                    }
                }
            });
		
        // Target roots: 0 internal, 1 microSD, 2 OTG, 12 MTP main, 13 MTP sub
        mPasteTargetDlg.setAdapter(mPasteTargetAdt, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int select){
                    // The click index selects the storage name; internal storage and microSD are
                    // checked again for being mounted here, while OTG and MTP entries are not.
                    String pasteTarget = mPasteTarList.get(select);
					
                    // The count toast appears before the match, so when no branch matches only the
                    // toast is shown and nothing opens.
                    if(mIsCut) {
                        new CustomToast(RecentView.this, String.format(getString(R.string.n_file_cut), mCutList.size()), Toast.LENGTH_SHORT).show();
                        if(pasteTarget.equals(getString(R.string.internal_memory)) && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            gotoFileBrowser(GOTO_TYPE_CUT, MainView.LIST_TYPE_INTERNAL_MEM_HOME);
						
                        }else if(pasteTarget.equals(getString(R.string.microsd)) && Environment.get2ndExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            gotoFileBrowser(GOTO_TYPE_CUT, MainView.LIST_TYPE_EXTERNAL_MEM_HOME);
		
                        }else if(pasteTarget.equals(getString(R.string.otg_storage))) {
                            gotoFileBrowser(GOTO_TYPE_CUT, MainView.LIST_TYPE_OTG_MEM_HOME);
			 
                         }else if(pasteTarget.equals(mMtpDevMainStorageName)) {
                             gotoFileBrowser(GOTO_TYPE_CUT, MainView.LIST_TYPE_MTP_MAIN_HOME);
			
                         }else if(pasteTarget.equals(mMtpDevSubStorageName)) {
                             gotoFileBrowser(GOTO_TYPE_CUT, MainView.LIST_TYPE_MTP_SUB_HOME);
                         }
                    }else {
                        // Copy follows the same matching as cut, only with mCopyList and the copy
                        // type.
                        new CustomToast(RecentView.this, String.format(getString(R.string.n_file_copy), mCopyList.size()), Toast.LENGTH_SHORT).show();
                        if(pasteTarget.equals(getString(R.string.internal_memory)) && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            gotoFileBrowser(GOTO_TYPE_COPY, MainView.LIST_TYPE_INTERNAL_MEM_HOME);
						
                        }else if(pasteTarget.equals(getString(R.string.microsd)) && Environment.get2ndExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            gotoFileBrowser(GOTO_TYPE_COPY, MainView.LIST_TYPE_EXTERNAL_MEM_HOME);
			
                        }else if(pasteTarget.equals(getString(R.string.otg_storage))) {
                            gotoFileBrowser(GOTO_TYPE_COPY, MainView.LIST_TYPE_OTG_MEM_HOME);
						
                        }else if(pasteTarget.equals(mMtpDevMainStorageName)) {
                            gotoFileBrowser(GOTO_TYPE_COPY, MainView.LIST_TYPE_MTP_MAIN_HOME);
			
                        }else if(pasteTarget.equals(mMtpDevSubStorageName)) {
                            gotoFileBrowser(GOTO_TYPE_COPY, MainView.LIST_TYPE_MTP_SUB_HOME);
                        }
                    }
                }
            });
    }
	
    /**
     * Returns whether the dialog should be shown; with one target or none it opens MainView itself
     * and returns false.
     */
    private boolean setPasteTarList(){
        boolean isOpenDialog = true;
        mPasteTarList.clear();
		
        // Internal storage is listed only while mounted.
        final String inMemoryState = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(inMemoryState)) {
            mPasteTarList.add(getString(R.string.internal_memory));
        }
        // The microSD and OTG entries are skipped for the model string tested here; OTG also
        // requires the OTG storage feature.
        if(!Build.MODEL.equals("almero_sdk_addon")){
            // microSD is listed only while mounted.
            String exMemoryState = Environment.get2ndExternalStorageState();
            if(Environment.MEDIA_MOUNTED.equals(exMemoryState)) {
                mPasteTarList.add(getString(R.string.microsd));
            }
            if(Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
                String otgMemoryState = Environment.getOTGStorageState();
				
                if(Environment.MEDIA_MOUNTED.equals(otgMemoryState)){
                    mPasteTarList.add(getString(R.string.otg_storage));
                }
            }
        }
        // MTP storages come from Global's MTP manager, keyed by their descriptions.
        Set<String> devices = mGlobal.getMtpManager().getMtpDescList().keySet();
		
        // With one device it becomes the main storage. With two, the second in the set's iteration
        // order becomes main and the first sub; with more than two, none are listed.
        if(devices.size() == 1) {
            mMtpDevMainStorageName = (String)devices.toArray()[0];
            mPasteTarList.add(mMtpDevMainStorageName);
			
        }else if(devices.size() == 2) {
            mMtpDevMainStorageName = (String)devices.toArray()[1];
            mMtpDevSubStorageName = (String)devices.toArray()[0];
            mPasteTarList.add(mMtpDevMainStorageName);
            mPasteTarList.add(mMtpDevSubStorageName);
        }
		
        // With a single target there is nothing to choose, so go straight to internal storage
        if(mPasteTarList.size() <= 1){
            // Example: only internal storage mounted and no MTP device gives one entry, so no
            // dialog. With nothing mounted the list is empty and the code still goes to the
            // internal root.
            isOpenDialog = false;
			
            if(mIsCut) {
                new CustomToast(RecentView.this, String.format(getString(R.string.n_file_cut), mCutList.size()), Toast.LENGTH_SHORT).show();
                gotoFileBrowser(GOTO_TYPE_CUT, MainView.LIST_TYPE_INTERNAL_MEM_HOME);
            }else {
                new CustomToast(RecentView.this, String.format(getString(R.string.n_file_copy), mCopyList.size()), Toast.LENGTH_SHORT).show();
                gotoFileBrowser(GOTO_TYPE_COPY, MainView.LIST_TYPE_INTERNAL_MEM_HOME);
            }
        }else {
            // The dialog is about to show, so its adapter must see the rebuilt list.
            mPasteTargetAdt.notifyDataSetChanged();
        }
		
        return isOpenDialog;
    }
	
    /**
     * onPreExecute shows the overlay and onPostExecute or onCancelled hides it, so this is true
     * exactly while a load is pending.
     */
    private boolean isUpdatingFileList() {
        return mProgCircle.getVisibility() == View.VISIBLE;
    }
	
    private void setReturnPosition() {
        mReturnPosition = mListview.getFirstVisiblePosition();
    }
	
    private void updateFileList(){
        // A running load is cancelled so that only the newest result lands in mFileList.
        if(mListUpdater != null)
            mListUpdater.cancel(true);
		
        // An AsyncTask instance can run only once, so every load needs a new one.
        mListUpdater = new AsyncUpdateFileList();
        mListUpdater.execute();
    }
	
    private void toggleHiddenState(int position) {
        // Only date rows change anything here; for a file row the method just redraws.
        FileItem fi = mFileList.get(position);
		
        if(fi.isDateItem()) {
            String date = fi.getDateStr();
			
            // Collapsing removes the rows after the header while their date string equals the
            // header's, stopping at the first row that differs.
            if(!fi.isHidden()) {
                fi.setHidden(true);
				
                for(int i = position+1; i < mFileList.size(); i++) {
                    FileItem item = mFileList.get(i);
					
                    if(date.equals(item.getDateStr())) {
                        mFileList.remove(i);
                        // Removing shifts the next row into slot i, so i steps back to test that
                        // row. Example: rows [D1, a, b, D2, c] at position 0 become [D1, D2, c].
                        i--;
						
                    }else {
                        break;
                    }
                }
            }else {
                fi.setHidden(false);
                // Expanding reinserts the header's own list of files right after it, so the group
                // comes back as that list holds it.
                mFileList.addAll(position + 1, fi.getList());
            }
            // The check flags are keyed by row, so they follow the selected files to their rows.
            mCheckedStates.clear();
            // Any row whose item is in mSelectedList gets its flag back at its new index.
            for(int i = 0; i < mFileList.size(); i++) {
                if(mSelectedList.contains(mFileList.get(i))) {
                    mCheckedStates.put(i, true);
                }
            }
        }
        // Runs in both cases so the adapter sees row changes and any new check flags.
        mAdapter.notifyDataSetChanged();
    }
	
    private void cutProc() {
        // Copies the selection now, because finishing the action mode right after clears
        // mSelectedList.
        mCutList.clear();
        mCutList.addAll(mSelectedList);
        mIsCut = true;
    }
	
    private void copyProc() {
        mCopyList.clear();
        mCopyList.addAll(mSelectedList);
        mIsCut = false;
    }
	
    /**
     * Opens MainView for a path-based target: cut and copy send the list and operation, while zip
     * and unzip send only the folder to show.
     */
    private void gotoFileBrowser(int type, String targetDir) {

        Intent intent = new Intent(RecentView.this, MainView.class);
		
        switch(type){
        case GOTO_TYPE_CUT:
            intent.putExtra("com.almero.filemanager_extend.FileManager.GOTO_PASTE_VIEW", RECENT_UPDATE_CUT);
            // The cast relies on mCutList being the ArrayList made in onCreate and on FileItem
            // being Parcelable.
            intent.putParcelableArrayListExtra(RECENT_UPDATE_LIST, (ArrayList<? extends Parcelable>) mCutList);
            break;
			
        case GOTO_TYPE_COPY:
            intent.putExtra("com.almero.filemanager_extend.FileManager.GOTO_PASTE_VIEW", RECENT_UPDATE_COPY);
            intent.putParcelableArrayListExtra(RECENT_UPDATE_LIST, (ArrayList<? extends Parcelable>) mCopyList);
            break;
			
        case GOTO_TYPE_ZIP:
            // Zip and unzip send only the folder path; MainView gets no list.
            intent.putExtra("com.almero.filemanager_extend.FileManager.GOTO_TARGET_PATH", targetDir);
            break;
			
        case GOTO_TYPE_UNZIP:
            intent.putExtra("com.almero.filemanager_extend.FileManager.GOTO_TARGET_PATH", targetDir);
            break;
        }
		
        // Launched for a result so that returning here reloads the list.
        startActivityForResult(intent, MAINVIEW_ACTIVITY_RESULT_CODE);
    }

    /**
     * Opens MainView at a storage root given as a MainView list type; only cut and copy add extras
     * here.
     */
    private void gotoFileBrowser(int type, int targetRoot) {

        Intent intent = new Intent(RecentView.this, MainView.class);

        switch(type){
        case GOTO_TYPE_CUT:
            intent.putExtra("com.almero.filemanager_extend.FileManager.GOTO_PASTE_VIEW", RECENT_UPDATE_CUT);
            // The root travels as the list type extra beside the operation and the file list.
            intent.putExtra("com.almero.filemanager_extend.FileManager.LIST_TYPE", targetRoot);
            intent.putParcelableArrayListExtra(RECENT_UPDATE_LIST, (ArrayList<? extends Parcelable>) mCutList);
            break;

        case GOTO_TYPE_COPY:
            intent.putExtra("com.almero.filemanager_extend.FileManager.GOTO_PASTE_VIEW", RECENT_UPDATE_COPY);
            intent.putExtra("com.almero.filemanager_extend.FileManager.LIST_TYPE", targetRoot);
            intent.putParcelableArrayListExtra(RECENT_UPDATE_LIST, (ArrayList<? extends Parcelable>) mCopyList);
            break;
        }

        startActivityForResult(intent, MAINVIEW_ACTIVITY_RESULT_CODE);
    }
	
    AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Date rows collapse or expand in any mode; files open only in MAIN_MODE.
                FileItem fi = mFileList.get(position);
				
                if(fi.isDateItem()) {
                    toggleHiddenState(position);
					
                }else if(mCurrentMode == MAIN_MODE) {
                    mApplicationExecutor.execute(mFileList.get(position));
                }
            }
        };
	
    View.OnTouchListener mListItemTouchListener = new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event) {
                // While the list loads, touches are consumed here so rows cannot be clicked
                // against a list that is about to be replaced.
                return isUpdatingFileList();
            }
        };
	
    View.OnKeyListener mListItemKeyListener = new View.OnKeyListener() {
            // Mode at the last Enter or center key-down, so the key-up of the press that started
            // the action mode does not toggle a check.
            private int mCurrentModeWhenKeyDown;
		
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // On Enter key-down in MAIN_MODE the choice mode follows the selected row: a date
                // row gets no choice mode, a file row gets multiple-modal so the press can start
                // an action mode.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if(event.getAction() == KeyEvent.ACTION_UP && mCurrentMode == MULTI_MODE) {
                        // Toggles the selected row's check only if the action mode was already
                        // active at key-down.
                        if(mCurrentModeWhenKeyDown == mCurrentMode) {
                            boolean isChecked = mCheckedStates.get(mListview.getSelectedItemPosition());
                            mListview.setItemChecked(mListview.getSelectedItemPosition(), !isChecked);
                            return true;
                        }
                    }else if(event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0){
                        // A repeat count of 0 means only the first down event of a press is
                        // recorded.
                        mCurrentModeWhenKeyDown = mCurrentMode;

                        if(mCurrentMode == MAIN_MODE) {
                            FileItem item = (FileItem)mListview.getSelectedItem();
                            if(item.isDateItem()) {
                                mListview.setChoiceMode(CustomListView.CHOICE_MODE_NONE);
                            }else {
                                mListview.setChoiceMode(CustomListView.CHOICE_MODE_MULTIPLE_MODAL);
                            }
                        }
                    }
                }else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    // In multi mode the center key toggles the selected row's check on key-down
                    // and consumes the event.
                    if(event.getAction() == KeyEvent.ACTION_DOWN && mCurrentMode == MULTI_MODE) {
                        boolean isChecked = mCheckedStates.get(mListview.getSelectedItemPosition());
                        mListview.setItemChecked(mListview.getSelectedItemPosition(), !isChecked);
                        return true;
                    }else if(event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0){
                        mCurrentModeWhenKeyDown = mCurrentMode;
                    }
                }
                return false;
            }
        };
	
    AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener(){
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a fling counts as scrolling; a finger drag leaves the flag false, so
                // thumbnails still redraw then.
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    mIsScrolling = true;
                }else {
                    mIsScrolling = false;
                }
            }
		
            // Keeps the visible window current for mHandle.
            public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mFirstVisibleItemIndex = firstVisibleItem;
                mVisibleItemCount = visibleItemCount;
            }
        };
	
    /**
     * Drives the multi-choice action mode: keeps the selection, the title count and the menu in
     * step with list checks.
     */
    private class ModeCallback implements AbsListView.MultiChoiceModeListener{
        private LayoutInflater actioninflater;
        private ActionMode mActionMode;
        private ArrayAdapter<String> actionTitleAdapter;
		
        /**
         * Each new action mode starts with no selection: every select flag, the selection, the cut
         * snapshot and the spinner entries are cleared.
         */
        public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
            mCurrentMode = MULTI_MODE;
			
            for(FileItem item : mFileList) {
                item.setSelectItem(false);
            }
            mSelectedList.clear();                     	
            mCutList.clear();
            mActionList.clear();
		 		 		 		 		 
            actioninflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // The custom title has a text view showing the count and a hidden spinner that drops
            // down with select all or deselect all.
            View layout = actioninflater.inflate(R.layout.multimode_title_layout, 
                                                 (ViewGroup) findViewById(R.id.root_multimode));
			
            mTvdummy = (TextView)layout.findViewById(R.id.dummy_text);
            mTvdummy.setFocusable(true);
            mSpTitle = (ExSpinner)layout.findViewById(R.id.spinner_multimode);
			
            mSpTitle.setVisibility(View.INVISIBLE);
			
            mTvdummy.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
						
                        // Example: 5 file rows with 3 selected offers select all; all 5 selected
                        // offers deselect all.
                        if(mCheckableItemCount > mSelectedList.size()) {
                            mActionList.clear();
                            mActionList.add(getString(R.string.select_all));						
                        }else if(mCheckableItemCount == mSelectedList.size()) {
                            mActionList.clear();
                            mActionList.add(getString(R.string.deselect_all));
                        }
                        // Opens the hidden spinner's dropdown with the one entry just set.
                        mSpTitle.performClick();
                    }
                });	  
			
            actionTitleAdapter = new ArrayAdapter<String>(RecentView.this, R.layout.spinner_text_layout, mActionList);
            actionTitleAdapter.setDropDownViewResource(R.layout.spinner_text_layout);
            mSpTitle.setAdapter(actionTitleAdapter);
			
            mSpTitle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                                               int arg2, long arg3) {
                        // Deselect all simply ends the mode; onDestroyActionMode clears
                        // everything.
                        if(mActionList.get(arg2).equals(getString(R.string.deselect_all))) {							
                            mode.finish();
                        }else  if(mActionList.get(arg2).equals(getString(R.string.select_all))) {
                            // Select all rebuilds the selection from scratch.
                            mSelectedList.clear();
													
                            for(int index = 0; index < mFileList.size(); index++) {
				   
                                // For a header row every file in its own list is selected,
                                // collapsed files included; each is added once and the count label
                                // is updated.
                                if(mFileList.get(index).isDateItem()) {
                                    FileItem item;
						   
                                    for(int i = 0; i < mFileList.get(index).getList().size(); i++) {
                                        item = mFileList.get(index).getList().get(i);
							   
                                        item.setSelectItem(true);
									   
                                        int idx = mSelectedList.indexOf(item);
                                        if(idx < 0) {
                                            mSelectedList.add(item);
                                        }
                                    }
                                    mTvdummy.setText(String.format(getString(R.string.n_selected), mSelectedList.size()));

                                }else {
                                    // A file row is checked through the list, which calls
                                    // onItemCheckedStateChanged to add it to the selection.
                                    mListview.setItemChecked(index, true);
                                }						
                            }
                        }	
                        // Pad the entries so the selection can rest on the placeholder item
                        if(mActionList.size() == 1) {
                            // Example: after select all the entries are [select all] and become
                            // [select all, dummy0, dummy1, dummy], so the selection rests on index
                            // 3.
                            mActionList.add("dummy0");
                            mActionList.add("dummy1");
                        }else if(mActionList.size() == 2) {
                            mActionList.add("dummy0");
                        }
                        mActionList.add("dummy");
                        mSpTitle.setSelection(mActionList.indexOf("dummy"));
                    }
			
                    public void onNothingSelected(AdapterView<?> arg0) {}					
                });
			
            // Shows the text view and spinner in place of the default title.
            mode.setCustomView(layout);
			
            if(mSelectedList.size() > 0) {
		
                mActionList.clear();
                mActionList.add("dummy");
                mActionList.add(String.format(getString(R.string.n_selected), mSelectedList.size()));
                mSpTitle.setSelection(mActionList.indexOf("dummy"));
                actionTitleAdapter.notifyDataSetChanged();
                mTvdummy.setText(String.format(getString(R.string.n_selected), mSelectedList.size()));
            }
                 		
            // Kept so finishAllActionMode can end the mode from outside.
            mActionMode = mode;

            // The selector, divider and adapter switch to check mode for the life of the action
            // mode.
            mListview.setSelector(R.drawable.list_selector_recent_checkmode);
            mListview.setDivider(getResources().getDrawable(R.drawable.pt_list_divider_holo_light_multi));
            mAdapter.setCheckMode(true);
			
            // Returning true lets the action mode start.
            return true;
        }
		
        public void onConfigurationChanged(int orientation) {
			
        }
		
        public void finishAllActionMode() {
            if(mActionMode != null) {
                mActionMode.finish();
            }
        }
		
        public void onDestroyActionMode(ActionMode mode) {
            // Rebuilds the options menu that was closed while the action mode was active.
            invalidateOptionsMenu();
			
            // Clearing both the selection and the row flags means a later load restores nothing.
            mSelectedList.clear();
            mCheckedStates.clear();
			
            mListview.setSelector(R.drawable.list_selector);
            mListview.setIgnoreClick(false);				
            mListview.setDivider(getResources().getDrawable(R.drawable.pt_list_divider_holo_light));
			
            for(FileItem item : mFileList) {
                item.setSelectItem(false);
            }
            mAdapter.setCheckMode(false);
            // Back in MAIN_MODE, file clicks open files again.
            mCurrentMode = MAIN_MODE;
        }
		
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {			
            // Closes the options menu if it is open so it does not sit over the action mode.
            if(mMenu != null)
                mMenu.close();
			
            menu.clear();
            mode.getMenuInflater().inflate(R.menu.list_select_menu, menu);	          

            // Unzip stays only when exactly one zip is selected, and zip is then removed. Example:
            // one "a.zip" shows unzip only; "a.zip" with "b.txt" shows zip only.
            if(mSelectedList.size() != 1 || !(mSelectedList.get(0)).getExt().equalsIgnoreCase("zip")) {
                menu.removeItem(R.id.unzip);
            }
            if(mSelectedList.size() == 1 && (mSelectedList.get(0)).getExt().equalsIgnoreCase("zip")) {
                menu.removeItem(R.id.zip);
            }	
            menu.removeItem(R.id.favorites);
			
            return false;
        }
		
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch(item.getItemId()) {			
            case R.id.share:
                // Each action hands mSelectedList to OptionMenuActor and then finishes the mode,
                // and finishing clears mSelectedList.
                mMenuActor.action(OptionMenuActor.ACTION_SHARE, mSelectedList);
                mode.finish();
                break;			

	    case R.id.delete:
	        mMenuActor.action(OptionMenuActor.ACTION_DELETE, mSelectedList);
	        mode.finish();
	        break;
			
            case R.id.cut:
                // The snapshot is taken before the dialog and before the mode finishes, so it
                // outlives the cleared selection.
                cutProc();
                if(setPasteTarList()) {
                    mPasteTargetDlg.show();
                }
                mode.finish();
                break;
			
            case R.id.copy:
                copyProc();
                if(setPasteTarList()) {
                    mPasteTargetDlg.show();
                }
                mode.finish();
                break;
			
            case R.id.rename:
                mMenuActor.action(OptionMenuActor.ACTION_RENAME, mSelectedList);
                mode.finish();
                break;
			
            case R.id.zip:
                mMenuActor.action(OptionMenuActor.ACTION_ZIP, mSelectedList);
                mode.finish();
                break;
			
            case R.id.unzip:
                mMenuActor.action(OptionMenuActor.ACTION_UNZIP, mSelectedList);
                mode.finish();
                break;
			
            case R.id.details:
                // Details does not finish the mode, so the selection stays afterwards.
                mMenuActor.action(OptionMenuActor.ACTION_DETAIL, mSelectedList);
                break;
            }
            return false;
        }
		
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked) {
            int checkedCount = 0;
			
            // Negative positions are ignored.
            if(position >= 0) {
                FileItem item = mFileList.get(position);
				
                // Any open title dropdown is closed once a row's check changes.
                mSpTitle.dismiss();
				
                if(item.isDateItem()) {
                    // A header row collapses or expands instead of being selected, and its check
                    // is not recorded.
                    toggleHiddenState(position);

                }else {
                    if(checked) {
                        // Adds the item and sets its flag only if it is not selected yet, so the
                        // selection holds no duplicates.
                        int idx = mSelectedList.indexOf(item);
                        if(idx < 0) {
                            item.setSelectItem(true);
                            mSelectedList.add(item);
                        }
					
                    }else {
                        // Removes the item only if it is selected, so unchecking an unselected row
                        // does nothing.
                        int idx = mSelectedList.indexOf(item);

                        if(idx != -1) {
                            item.setSelectItem(false);
                            mSelectedList.remove(idx);
                        }
					  
                    }
                    checkedCount = mSelectedList.size();
                    // The row flag is stored by position so it can be saved and moved by
                    // toggleHiddenState.
                    mCheckedStates.put(position, checked);
				  
                    if(checkedCount > 0) {
                        mActionList.clear();
                        mActionList.add(String.format(getString(R.string.n_selected), checkedCount));
                        mActionList.add("dummy0");
                        mActionList.add("dummy1");
                        mActionList.add("dummy");
                        mSpTitle.setSelection(mActionList.indexOf("dummy"));
                        actionTitleAdapter.notifyDataSetChanged();
                        mTvdummy.setText(String.format(getString(R.string.n_selected), checkedCount));
                        // Invalidating reruns onPrepareActionMode, which shows or hides zip and
                        // unzip for the new selection.
                        mode.invalidate();
						
                    }else if(checkedCount == 0) {
                        // Unchecking the last file ends the action mode.
                        mode.finish();
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }
	
    /**
     * Loads the recent files off the main thread and swaps them into mFileList on completion.
     */
    private class AsyncUpdateFileList extends AsyncTask<Void, Void, Void>{
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it on
         * the main thread.
         */
        private List<FileItem> mList;
		
        @Override
        protected void onCancelled(){
            super.onCancelled();
            // A task replaced by updateFileList ends here after the newer load has started, and
            // the overlay, the FileManager flag and mListUpdater belong to that load.
            if(mListUpdater != this)
                return;
            // Hides the overlay and sets FileManager's refresh-cancel flag for the load that is
            // still current.
            mProgCircle.setVisibility(View.INVISIBLE);
            mFileManager.setRefreshFileListCancel(true);
            mListUpdater = null;
        }
		
        @Override
        protected void onPreExecute () {
            super.onPreExecute();
            // Shows the overlay and stops the adapter's refresh handler until onPostExecute starts
            // it again.
            mProgCircle.setVisibility(View.VISIBLE);
            mAdapter.stopAttrRefreshHandler();
        }
		
        @Override
        protected Void doInBackground (Void... params){
            // The only work done off the main thread; the rows are built by FileManager.
            mList = mFileManager.getRecentUpdateFiles();
			
            return null;
        }
		
        @Override
        protected void onPostExecute (Void result){
            super.onPostExecute(result);
			
            // The overlay is hidden even when the activity has been destroyed.
            mProgCircle.setVisibility(View.INVISIBLE);
			
            // After onDestroy mFileList is null, so the result is dropped.
            if(mListview == null || mFileList == null)
                return;
			
            // The contents are replaced in place because the adapter holds this very list
            // instance.
            if(!mFileList.isEmpty()) {
                mFileList.clear();
            }
            mFileList.addAll(mList);

            // Counts only file rows; the select all and deselect all choice compares against this.
            mCheckableItemCount = 0;
            for(FileItem item : mFileList) {
                if(!item.isDateItem()) {
                    ++mCheckableItemCount;
                }
            }
			
            // Flags restored from a saved state become selected items; each item is added once.
            for(int i = 0; i < mFileList.size(); i++) {
                if(mCheckedStates.get(i) == true) {
                    FileItem item = mFileList.get(i);
                    item.setSelectItem(true);
				   
                    if(mSelectedList.indexOf(item) == -1) {
                        mSelectedList.add(item);
                    }
                }
            }
            // The refresh handler paused in onPreExecute resumes before the list is redrawn.
            mAdapter.startAttrRefreshHandler();
            mAdapter.notifyDataSetChanged();

            // Clearing it means a later updateFileList has no finished task to cancel.
            mListUpdater = null;
			
            // Only a user refresh shows the toast and jumps back to the first row.
            if(mIsRefresh) {
                new CustomToast(getApplicationContext(), R.string.refreshed, Toast.LENGTH_SHORT).show();
                mListview.setSelectionFromTop(0, 0);
                mIsRefresh = false;
            } 
        }
    }
	
    /**
     * Opens a file with an app chosen by its type; the item is kept in a field so the scanner
     * callback can read it.
     */
    private class ApplicationExecutor {
        private FileItem mFileItem;
		
        private void execute(FileItem fileItem) {
            mFileItem = fileItem;

        // Directories do nothing here.
        if (!mFileItem.isDirectory()) {

	    // A listed file that no longer exists only shows a toast.
	    if (!mFileItem.exists()) {
                        new CustomToast(RecentView.this, R.string.no_exist_file, Toast.LENGTH_SHORT).show();
	    }
	    else {

            Intent intent = new Intent();
            Uri fileUri = Uri.fromFile(mFileItem.getFile());
			
            // DRM files go first and open with their original MIME type as reported by the DRM
            // client.
            if(mDrmManagerClient.canHandle(mFileItem.getFile().getAbsolutePath(), null)) {
                String mimetype = mDrmManagerClient.getOriginalMimeType(mFileItem.getFile().getAbsolutePath());

                intent.setAction(Intent.ACTION_VIEW).setDataAndType(fileUri, mimetype);
                try {
                    startActivity(intent);
                }catch (ActivityNotFoundException e) {
                    mNoApplicationToast.show();
                }
                    		
            }else if(mFileItem.isImageFile()) {
                // Images on a hidden path open straight from a file URI with a generic image type.
                if(mFileItem.haveHiddenPath()) {
                    intent.setAction(Intent.ACTION_VIEW).setDataAndType(fileUri, "image/*");
                    try {
                        startActivity(intent);
                    }catch (ActivityNotFoundException e) {
                        mNoApplicationToast.show();
                    }
						
                }else {
                    // Scan first so the viewer gets a content URI for the image
                    new MediaScannerConnection.MediaScannerConnectionClient() {
                        // Connecting in the initializer starts the scan; onScanCompleted then
                        // opens the content URI and disconnects.
                        private MediaScannerConnection msc = null;
							
                        {
                            msc = new MediaScannerConnection(getApplicationContext(), this);
                            msc.connect();
                        }
							
                        public void onMediaScannerConnected() {
                            msc.scanFile(mFileItem.getFile().getAbsolutePath(), null);
                        }
							
                        public void onScanCompleted(String path, Uri uri) {
                            Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
                            intent.putExtra("SingleItemOnly", false);
                            intent.putExtra("mediaTypes", 1);
                            try {
                                // Records the scroll position before the viewer opens.
                                setReturnPosition();
                                startActivity(intent);
                            }catch (ActivityNotFoundException e) {
                                mNoApplicationToast.show();
                            }
		
                            msc.disconnect();
                        }
                    };
				  
                }
			  
            }else if(mFileItem.getExt().equalsIgnoreCase("zip")) {
                // Zip files open in this app's ZipFileView with the path as an extra.
                intent = new Intent(RecentView.this, ZipFileView.class);
                intent.putExtra("zip", mFileItem.getFile().getAbsolutePath());
                startActivity(intent);
            }else if(mFileItem.getExt().equalsIgnoreCase("psf") || mFileItem.getExt().equalsIgnoreCase("dhf") ) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndTypeAndNormalize(fileUri, "");
                try {
                    startActivity(intent);
                }catch (ActivityNotFoundException e) {
                    mNoApplicationToast.show();
                }
            }else {
                // Everything else uses the item's MIME type; a null or empty one shows the no-app
                // toast instead of starting anything.
                String mimeType = mFileItem.getMimeType();
				
                if(mimeType == null || mimeType.isEmpty()) {
                    mNoApplicationToast.show();
                }else {
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(fileUri, mimeType);
                    try {
                        startActivity(intent);
                    }catch (ActivityNotFoundException e) {
                        mNoApplicationToast.show();
                    }
                }
            }
            }
		  
			}
        }
    }
}
