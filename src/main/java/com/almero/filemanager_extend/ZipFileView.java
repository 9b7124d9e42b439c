/*
 * Browses the contents of a zip archive named by the "zip" intent extra, opens a single entry with
 * another app, and extracts the whole archive into the file manager's current folder. onCreate
 * builds a ZipEntryLoader on a worker thread. That thread, and the later ones that open an entry
 * or count entries, reach the UI only by posting to WaitProgressHandler, which shows a wait dialog
 * and, on END_WAITPROGRESS, chooses the next step from arg1. Both adapters wrap the one shared
 * mFileList; updateListfromDir replaces its contents and refreshPath redraws the path label.
 * Extraction runs in CompressionThread, which reports its progress through ZipProgressHandler.
 */
package com.almero.filemanager_extend;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.search.engine.SingleMediaScanner;
import com.almero.filemanager_extend.view.CustomToast;
import com.almero.filemanager_extend.view.ScrollTextView;
import com.almero.filemanager_extend.view.adapter.ZipGridAdapter;
import com.almero.filemanager_extend.view.adapter.ZipListAdapter;
import com.almero.filemanager_extend.zip.ZipEntryLoader;
import com.almero.filemanager_extend.zip.ZipItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class ZipFileView extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener,
		View.OnTouchListener {

	/**
	 * Two code spaces share these constants. START_WAITPROGRESS, END_WAITPROGRESS and UNZIP_EXIST
	 * are Message.what values for WaitProgressHandler. START_THREAD, ADAPTER_INIT, START_ACTIVITY,
	 * LOST_ZIPFILE and NO_AVAILABLE_FILE are arg1 values carried by END_WAITPROGRESS. ACTION_VIEW
	 * is a request code for startActivityForResult, so its overlap with START_WAITPROGRESS at 0
	 * has no effect.
	 */
	private static final int START_WAITPROGRESS = 0;
	private static final int END_WAITPROGRESS = 1;
	private static final int START_THREAD = 2;
	private static final int ADAPTER_INIT = 3;
	private static final int ACTION_VIEW = 0;
	private static final int START_ACTIVITY = 4;
	private static final int LOST_ZIPFILE = 5;
	private static final int UNZIP_EXIST = 6;
	private static final int NO_AVAILABLE_FILE = 7;

	// Option View mode
	public static final int GRID_MODE = 0;
	public static final int LIST_MODE = 1;
	/**
	 * Static, so the value outlives this activity and is shared by every instance. getViewmode
	 * overwrites it from the settings on each create, before any adapter is chosen.
	 */
	public static int mViewMode = GRID_MODE;

	// Option Item Id
	public static final int MENU_DETAIL = Menu.FIRST + 1;
	public static final int MENU_EXTRACT = Menu.FIRST + 2;

	private static final String TAG = "Filemanager";

	/**
	 * Points at the archive from the intent; it is read again for extraction, for entry opening
	 * and for the details dialog.
	 */
	private File mZipFile;
	/**
	 * Assigned on the loader thread in onCreate and read on the UI thread only after ADAPTER_INIT
	 * arrives. Until then it is null.
	 */
	private ZipEntryLoader mZipLoader;
	/**
	 * Backing list for whichever adapter exists; items are only ever copied into it, so the
	 * loader's own lists stay separate.
	 */
	private List<ZipItem> mFileList;
	private ImageView mIvEmpty;
	private TextView mTvEmpty;
	private ScrollTextView mTvPath;
	private ListView mListview;
	private GridView mGridview;
	private ImageButton mPreviousBtn;
	private Toast mExitToast;
	private ZipListAdapter mListAdapter;
	private ZipGridAdapter mGridAdapter;
	private Global mGlobal;
	private ApplicationExecutor applicationExecutor;
	private CompressionThread zipThread;
	private Toast mNoApplicationToast;
	private Toast mSizeOverTheLimitToast;
	private EditText mUnzipFolderEditText;
	private ActionBar mActionBar;

	/**
	 * mOldOrientation holds the orientation the current list adapter was built for, so
	 * onConfigurationChanged rebuilds the adapter only when the orientation really changes.
	 */
	private int mOrientation = Configuration.ORIENTATION_UNDEFINED;
	private int mOldOrientation = Configuration.ORIENTATION_UNDEFINED;

	/**
	 * Open extract dialog, cleared on each of its exits so a stale reference is not dismissed
	 * twice.
	 */
	private AlertDialog m_unzipDlg = null;
	/**
	 * Checked by the delayed cleanup posted in onResume, so that cleanup is skipped if the screen
	 * was paused during the 100 ms wait.
	 */
	private boolean mIsResumed = false;
	/**
	 * These three views live in the progress dialog layout; createZipProgressDlg assigns them so
	 * that ZipProgressHandler can update them.
	 */
	private ProgressBar progressbar;
	private TextView tvCountPaste;
	private TextView tvNamePaste;
	/**
	 * Total entry count that DoUnzipProcess computes before extraction; it is the denominator in
	 * the "n/total" progress text.
	 */
	private int fileNum = 0;

	private WaitProgressHandler waitHandler = new WaitProgressHandler();
	private ZipProgressHandler zipProgresshandler = new ZipProgressHandler();
	private AlertDialog progress_dlg;

	/**
	 * Set once the root listing is shown. Until then onKeyDown swallows every key, including Back,
	 * because mZipLoader may still be null.
	 */
	private boolean bIsCompletedInit = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The extra must be present, because File's constructor throws NullPointerException on a
		// null path.
		final String zipName = getIntent().getStringExtra("zip");
		mZipFile = new File(zipName);
		Configuration config = getResources().getConfiguration();
		mOldOrientation = mOrientation = config.orientation;
		applicationExecutor = new ApplicationExecutor();
		mGlobal = (Global) getApplicationContext();
		mActionBar = getActionBar();

		mTvPath = (ScrollTextView) findViewById(R.id.path);
		mTvPath.setOnTouchListener(this);
		mTvEmpty = (TextView) findViewById(R.id.empty_text);
		mIvEmpty = (ImageView) findViewById(R.id.empty_image);
		mPreviousBtn = (ImageButton) findViewById(R.id.topbtn);
		findViewById(R.id.homebtn).setVisibility(View.GONE);
		mPreviousBtn.setOnClickListener(this);
		mFileList = new ArrayList<ZipItem>();

		// Opening the archive can take time, so it runs off the UI thread. Each message is built
		// inside a posted Runnable and sent from there. The START runnable is posted first, so its
		// message is queued before the END message. Because of that order, the wait dialog exists
		// before END_WAITPROGRESS tries to dismiss it.
		new Thread(new Runnable() {

			@Override
			public void run() {
				waitHandler.post(new Runnable() {
					@Override
					public void run() {
						Message msg = waitHandler.obtainMessage();
						msg.what = ZipFileView.START_WAITPROGRESS;
						msg.sendToTarget();
					}
				});

				try {
					mZipLoader = new ZipEntryLoader(mGlobal, new File(zipName));
					waitHandler.post(new Runnable() {
						@Override
						public void run() {
							Message msg = waitHandler.obtainMessage();
							msg.what = ZipFileView.END_WAITPROGRESS;
							msg.arg1 = ZipFileView.ADAPTER_INIT;
							msg.sendToTarget();
						}
					});
				} catch (ZipException e) {
					e.printStackTrace();
					waitHandler.post(new Runnable() {
						@Override
						public void run() {
							Message msg = waitHandler.obtainMessage();
							msg.what = ZipFileView.END_WAITPROGRESS;
							msg.arg1 = ZipFileView.LOST_ZIPFILE;
							msg.sendToTarget();
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
					waitHandler.post(new Runnable() {
						@Override
						public void run() {
							Message msg = waitHandler.obtainMessage();
							msg.what = ZipFileView.END_WAITPROGRESS;
							msg.arg1 = ZipFileView.LOST_ZIPFILE;
							msg.sendToTarget();
						}
					});
				}

			}
		}).start();

		// Must run before the adapter choice below, which branches on mViewMode.
		getViewmode();

		if (mFileList.size() != 0) {
			mTvEmpty.setVisibility(View.GONE);
			mIvEmpty.setVisibility(View.GONE);
		}

		// Only the adapter for the current mode is built, and the other one stays null. List mode
		// picks a row layout by orientation. Both adapters wrap mFileList, so the later fill in
		// ADAPTER_INIT only needs notifyDataSetChanged.
		if (mViewMode == LIST_MODE) {
			if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
				mListAdapter = new ZipListAdapter(this, R.layout.list_item_main, mFileList);
			} else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				mListAdapter = new ZipListAdapter(this, R.layout.list_item_main_land, mFileList);
			}
		} else {
			mGridAdapter = new ZipGridAdapter(this, R.layout.grid_item_main, mFileList);
		}

		// The view init calls must come after the adapters are built, because they pass the
		// adapter fields to setAdapter.
		initActionBar();
		initListview();
		initGridview();

		// Toasts are built once and reused. dispatchTouchEvent cancels mExitToast on every touch.
		mExitToast = new CustomToast(getApplicationContext(), R.string.top_level_directory, Toast.LENGTH_LONG);
		mNoApplicationToast = new CustomToast(getApplicationContext(), R.string.no_available_file, Toast.LENGTH_SHORT);
		mSizeOverTheLimitToast = new CustomToast(getApplicationContext(), R.string.size_over_the_limit, Toast.LENGTH_SHORT);
	}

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
		if (mListview != null) {
			mListview = null;
		}
		if (mGridview != null) {
			mGridview = null;
		}
		// Tells an extraction in progress to stop before the reference is dropped.
		if (zipThread != null) {
			zipThread.stopCompression();
			zipThread = null;
		}
		if (mListAdapter != null) {
			mListAdapter.recycle();
			mListAdapter = null;
		}
		if (mGridAdapter != null) {
			mGridAdapter.recycle();
			mGridAdapter = null;
		}
		if (mFileList != null) {
			mFileList.clear();
			mFileList = null;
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
		if (mZipLoader != null) {
			mZipLoader = null;
		}
		if (mZipFile != null) {
			mZipFile = null;
		}
		if (mNoApplicationToast != null) {
			mNoApplicationToast = null;
		}
		if (mSizeOverTheLimitToast != null) {
			mSizeOverTheLimitToast = null;
		}
		if (applicationExecutor != null) {
			applicationExecutor = null;
		}
		if (mUnzipFolderEditText != null) {
			mUnzipFolderEditText = null;
		}
		if (m_unzipDlg != null) {
			m_unzipDlg = null;
		}
		// Dismisses a wait dialog that may still be showing. The handler stays, because a loading
		// or unpacking thread may still post to it; it drops what arrives after destroy.
		if (waitHandler != null) {
			waitHandler.onDestroy();
		}
		if (progress_dlg != null) {
			progress_dlg.dismiss();
			progress_dlg = null;
		}

		RecycleUtils.recursiveRecycle(getWindow().getDecorView());

		System.gc();

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		mIsResumed = true;

		// Builds "<internal home>/Android/data/<package name>/" to find the files this app left in
		// that folder.
		StringBuilder tempPathBuilder = new StringBuilder();
		tempPathBuilder.append(mGlobal.getFileManager().getInternalHomeDir());
		tempPathBuilder.append("/Android/data/");
		tempPathBuilder.append(mGlobal.getPackageName());
		tempPathBuilder.append(File.separator);
		String targetPath = tempPathBuilder.toString();

		File parent = new File(targetPath);

		if (parent.exists()) {
			File[] fileList = parent.listFiles();

			if(fileList.length > 0){
				// After 100 ms, and only if the activity is still resumed, each file in that
				// folder is passed to SingleMediaScanner and then deleted. The path and the
				// listing are rebuilt inside the runnable because the folder may have changed
				// during the delay.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						if(mIsResumed){
							StringBuilder tempPathBuilder = new StringBuilder();
							tempPathBuilder.append(mGlobal.getFileManager().getInternalHomeDir());
							tempPathBuilder.append("/Android/data/");
							tempPathBuilder.append(mGlobal.getPackageName());
							tempPathBuilder.append(File.separator);
							String targetPath = tempPathBuilder.toString();

							File parent = new File(targetPath);

							if (parent.exists()) {
								File[] fileList = parent.listFiles();
								if (fileList != null) {
									File tmpFile = null;
									for(int i = 0; i < fileList.length; i++){
										tmpFile = fileList[i];
										new SingleMediaScanner(mGlobal, tmpFile.getAbsolutePath(), true);
										tmpFile.delete();
									}
								}
							}
						}
					}
				}, 100);
			}
		}
	}

	@Override
	protected void onPause(){
		super.onPause();
		
		// Cancels any pending cleanup from onResume, for example when an opened entry's viewer
		// takes the foreground.
		mIsResumed = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}

	/**
	 * A stored value other than 0 or 1 leaves mViewMode at whatever the static held before.
	 */
	private void getViewmode() {
		if (mGlobal.getSettingDB().getProperty_ViewOption() == 0) {
			mViewMode = GRID_MODE;
		} else if (mGlobal.getSettingDB().getProperty_ViewOption() == 1) {
			mViewMode = LIST_MODE;
		}
	}

	private void refreshPath() {
		// The label is the archive name plus the current directory, cut at its last separator. For
		// example, archive "a.zip" with a current dir of "/docs/" gives "a.zip/docs". At the root
		// the label is just the archive name.
		String curPath = mZipLoader.getCurrentDir();
		String lablePath = new String();

		if (curPath.equals(File.separator)) {
			lablePath = mZipFile.getName();
		} else {
			lablePath = mZipFile.getName() + curPath.substring(0, curPath.lastIndexOf(File.separator));
		}

		if (!mZipLoader.isRootDir()) {
			// In a subdirectory, the last path segment after the final "/" is set in bold, which
			// is "docs" in the example above.
			SpannableStringBuilder sps = new SpannableStringBuilder(lablePath);
			sps.setSpan(new StyleSpan(Typeface.BOLD), lablePath.lastIndexOf("/") + 1, lablePath.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mTvPath.setText(sps);
		} else {
			mTvPath.setText(lablePath);
		}

		// The up button is usable only below the archive root, matching the check in
		// procedureParentDir.
		if (mZipLoader.isRootDir()) {
			mPreviousBtn.setEnabled(false);
		} else {
			mPreviousBtn.setEnabled(true);
		}

		mTvPath.pauseScroll();
		mTvPath.startScroll();
	}

	private void initActionBar() {
		mActionBar.setTitle(mZipFile.getName());
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setIcon(R.drawable.shortcut_unzip);
	}

	private void initListview() {
		mListview = (ListView) findViewById(R.id.listview_main);
		mListview.setAdapter(mListAdapter);
		mListview.setOnItemClickListener(this);
		mListview.setOnTouchListener(this);
		// The list view still gets its listeners in grid mode, but it is hidden, and its adapter
		// may be null there.
		if(mViewMode == GRID_MODE){
			mListview.setVisibility(View.GONE);
		}
	}

	private void initGridview() {
		mGridview = (GridView) findViewById(R.id.gridview_main);
		mGridview.setAdapter(mGridAdapter);
		mGridview.setOnItemClickListener(this);
		mGridview.setOnTouchListener(this);
		if(mViewMode == LIST_MODE){
			mGridview.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing first keeps the two items from being added again whenever invalidateOptionsMenu
		// rebuilds the menu, as onConfigurationChanged does.
		menu.clear();
		menu.add(0, MENU_DETAIL, 0, getString(R.string.details))
				.setIcon(R.drawable.actionbar_icon_fileinformation_w)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, MENU_EXTRACT, 0, getString(R.string.extract))
				.setIcon(R.drawable.actionbar_icon_unzip_w)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DETAIL:
			displayDetailDialog();
			break;
		case MENU_EXTRACT:
			displayUnZipDialog();
			break;
		// The action bar's up arrow, enabled in initActionBar, closes the viewer.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private AlertDialog createZipProgressDlg(int option) {
		View layout = LayoutInflater.from(this).inflate(R.layout.paste_dlg, null);
		TextView msg = ((TextView) layout.findViewById(R.id.msg_paste_dlg));
		// These views are kept in fields because ZipProgressHandler writes the count, the name and
		// the progress into them while extraction runs.
		progressbar = ((ProgressBar) layout.findViewById(R.id.progress_paste_dlg));
		tvCountPaste = ((TextView) layout.findViewById(R.id.msg_count_paste_dlg));
		tvNamePaste = ((TextView) layout.findViewById(R.id.name_paste_dlg));
		String dlgTitle = new String();
		dlgTitle = getString(R.string.extract);
		msg.setText(R.string.extracting);

		AlertDialog zipDlg = new AlertDialog.Builder(this).setTitle(dlgTitle)
				.setView(layout)
				.setCancelable(true)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						zipThread.stopCompression();
					}
				}).create();

		zipDlg.setCanceledOnTouchOutside(false);
		// Any dismissal, whether from Cancel or from END_PROGRESS, asks the thread to stop. The
		// progress dialog therefore always ends the extraction with it.
		zipDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				if (zipThread != null)
					zipThread.stopCompression();
			}
		});

		return zipDlg;
	}

	private void displayUnZipDialog() {
		String title = new String();
		final CheckBox newFolderCheck;
		EditText zipName;
		Button negativeBtn;
		Button positiveBtn;

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.unzip_name_dlg, (ViewGroup) findViewById(R.id.root_rename));

		TextView message = (TextView) layout.findViewById(R.id.message_rename);
		zipName = (EditText) layout.findViewById(R.id.input_rename);
		newFolderCheck = (CheckBox) layout.findViewById(R.id.checkbox_createNewFolder);
		mUnzipFolderEditText = (EditText) layout.findViewById(R.id.input_folder);
		negativeBtn = (Button) layout.findViewById(R.id.negativeBtn_rename);
		positiveBtn = (Button) layout.findViewById(R.id.positiveBtn_rename);

		// The folder name stays disabled until the checkbox is ticked; the check listener enables
		// it and fills in a default.
		mUnzipFolderEditText.setEnabled(false);

		message.setText(R.string.extract_to);
		title = getString(R.string.extract);
		zipName.setText(R.string.current_folder);

        newFolderCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				mUnzipFolderEditText.setEnabled(arg1);
				if(arg1){
					String zipName = mZipFile.getName();
					// The default folder name is the archive name with its last extension removed,
					// so "photos.zip" becomes "photos".
					mUnzipFolderEditText.setText(zipName.substring(0, zipName.lastIndexOf(".")));
					mUnzipFolderEditText.setSelection(0, mUnzipFolderEditText.length());
					mUnzipFolderEditText.requestFocus();
					InputMethodManager mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mInputManager.showSoftInput(mUnzipFolderEditText, InputMethodManager.SHOW_IMPLICIT);
				}else{
					mUnzipFolderEditText.setText("");
				}
			}
		});

		m_unzipDlg = new AlertDialog.Builder(this).setTitle(title).setView(layout).create();

		InputFilter[] filters = new InputFilter[1];
		// Applies the file manager's file-name filter, so characters it rejects cannot be typed.
		filters[0] = mGlobal.getFileManager().fileNameFilter;
		mUnzipFolderEditText.setFilters(filters);

		negativeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				m_unzipDlg.dismiss();
				m_unzipDlg = null;
			}
		});

		positiveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String newName = new String();
				// With a new folder, the name must be 1 to 63 characters long and must not already
				// exist in the file manager's current directory. Only then does the dialog close
				// and extraction start.
				if (newFolderCheck.isChecked()) {
					newName = mUnzipFolderEditText.getText().toString();
					if (newName.length() == 0) {
						new CustomToast(ZipFileView.this, getString(R.string.input_name), Toast.LENGTH_SHORT).show();
					} else if (newName.length() >= 64) {
						new CustomToast(ZipFileView.this, getString(R.string.no_more_input), Toast.LENGTH_SHORT).show();
					} else {
						File destDir = new File(mGlobal.getFileManager().getCurrentDir() + "/" + newName);
						if (destDir.exists()) {
							new CustomToast(ZipFileView.this, String.format(getString(R.string.file_already_exist), newName), Toast.LENGTH_SHORT)
									.show();
						} else {
							m_unzipDlg.dismiss();
							m_unzipDlg = null;
							DoUnzipProcess(newName);
						}
					}
				} else {
					// Without a new folder, the archive is extracted straight into the current
					// directory. Each root entry name is checked for a clash. The first clash
					// closes the dialog and shows a confirmation through UNZIP_EXIST instead.
					File destDir = new File(mGlobal.getFileManager().getCurrentDir());
					List<ZipItem> list = mZipLoader.getRootDirList();
					for (int j = 0; j < list.size(); j++) {
						File file = new File(mGlobal.getFileManager().getCurrentDir() + "/" + list.get(j).getFullpathName());
						if (file.exists() ) {
							// 동일한 파일이 있을경우
							waitHandler.post(new Runnable() {
								@Override
								public void run() {
									Message msg = waitHandler.obtainMessage();
									msg.what = ZipFileView.UNZIP_EXIST;
									msg.sendToTarget();
								}
							});

							m_unzipDlg.dismiss();
							m_unzipDlg = null;
							return;
						}
					}
					
					// No clash was found, so extraction starts at once; a null name means no
					// subfolder.
					DoUnzipProcess(null);
					m_unzipDlg.dismiss();
					m_unzipDlg = null;
				}
			}
		});
		m_unzipDlg.show();
	}

	/**
	 * Shared by the no-space and lost-archive errors; OK only closes the dialog.
	 */
	private void displayNoSpaceDialog(int titleID, int msgId) {
		new AlertDialog.Builder(this).setTitle(titleID)
				.setMessage(msgId)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				}).show();
	}

	private void displayDetailDialog() {
		String strName = "";
		String strContents = "";
		String strSize = "";
		String strModifiedDate = "";
		String strLocation = "";

		// Holds the archive's parent folder; its storage-root prefix is swapped for a readable
		// label below.
		String tempLocation = new String();

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.details_dlg, (ViewGroup) findViewById(R.id.parent_layout_datails));

		TextView tvName = (TextView) layout.findViewById(R.id.name_details);
		TextView tvContents = (TextView) layout.findViewById(R.id.contents_details);
		TextView tvSize = (TextView) layout.findViewById(R.id.size_details);
		TextView tvModified = (TextView) layout.findViewById(R.id.modified_details);
		TextView tvLocation = (TextView) layout.findViewById(R.id.location_details);
		LinearLayout contentsLayout = (LinearLayout) layout.findViewById(R.id.contents_layout_datails);

		strName = strName + mZipFile.getName();
		Date modDate = new Date(mZipFile.lastModified());
		strModifiedDate = strModifiedDate
				+ DateFormat.getDateFormat(getApplicationContext()).format(modDate)
				+ " "
				+ DateFormat.getTimeFormat(getApplicationContext()).format(modDate);

		// Roots are tried in order: external, internal, then OTG when that feature is on. The
		// first root that prefixes the path is relabelled through replaceStr. If none matches, the
		// location stays empty.
		tempLocation = mZipFile.getParentFile().getAbsolutePath();
		if (tempLocation.startsWith(mGlobal.getFileManager().getExternalHomeDir())) {
			strLocation += replaceStr(tempLocation, mGlobal.getFileManager().getExternalHomeDir(),
					String.format(getString(R.string.external_pathform), mGlobal.getFileManager().getExternalHomeDir()));
		} else if (tempLocation.startsWith(mGlobal.getFileManager().getInternalHomeDir())) {
			strLocation += replaceStr(tempLocation, mGlobal.getFileManager().getInternalHomeDir(),
					String.format(getString(R.string.internal_pathform), mGlobal.getFileManager().getInternalHomeDir()));
		} else if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)
				&& tempLocation.startsWith(mGlobal.getFileManager().getOTGHomeDir())) {
			strLocation += replaceStr(tempLocation, mGlobal.getFileManager().getOTGHomeDir(),
					String.format(getString(R.string.otg_pathform), mGlobal.getFileManager().getOTGHomeDir()));
		}
		strSize += mGlobal.getFileManager().getStringFilesize(mZipFile.length());
		// An archive has no folder contents to count, so the contents row is hidden and
		// strContents stays empty.
		contentsLayout.setVisibility(View.GONE);
		tvName.setText(strName);
		tvContents.setText(strContents);
		tvSize.setText(strSize);
		tvModified.setText(strModifiedDate);
		tvLocation.setText(strLocation);

		new AlertDialog.Builder(this).setTitle(R.string.details)
				.setView(layout)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results, including the one from the ACTION_VIEW viewer, are ignored.
		switch (requestCode) {
		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mOrientation = newConfig.orientation;

		invalidateOptionsMenu();

		// Only list mode depends on orientation, because list rows use a separate landscape
		// layout. The grid keeps its adapter. A new adapter over the same mFileList keeps the
		// entries shown.
		if (mOldOrientation != mOrientation) {
			if (mViewMode == LIST_MODE) {
				if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
					mListAdapter = new ZipListAdapter(this, R.layout.list_item_main, mFileList);
					mListview.setAdapter(mListAdapter);
					mListAdapter.notifyDataSetInvalidated();
				} else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					mListAdapter = new ZipListAdapter(this, R.layout.list_item_main_land, mFileList);
					mListview.setAdapter(mListAdapter);
					mListAdapter.notifyDataSetInvalidated();
				}
			}
			mOldOrientation = mOrientation;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The position indexes mFileList, which backs both the list and the grid adapter.
		applicationExecutor.execute(mFileList.get(position));
	}

	@Override
	public void onClick(View v) {
		// Only mPreviousBtn registers this listener, so any click here means going up one level.
		procedureParentDir();
	}

	public void updateListfromDir(List<ZipItem> list) {
		// The new entries are copied into mFileList rather than replacing the list object. The
		// adapters hold that object, so it must stay the same.
		if (!mFileList.isEmpty()) {
			mFileList.clear();
		}

		for (ZipItem item : list) {
			mFileList.add(item);
		}

		// Shows the active view when there are entries, and the empty image and text when there
		// are none. The inactive view stays gone.
		if (mFileList.size() != 0) {
			mTvEmpty.setVisibility(View.INVISIBLE);
			mIvEmpty.setVisibility(View.INVISIBLE);
			if (mViewMode == LIST_MODE) {
				mListview.setVisibility(View.VISIBLE);
				mGridview.setVisibility(View.GONE);
			} else if (mViewMode == GRID_MODE) {
				mListview.setVisibility(View.GONE);
				mGridview.setVisibility(View.VISIBLE);
			}
		} else {
			mTvEmpty.setVisibility(View.VISIBLE);
			mIvEmpty.setVisibility(View.VISIBLE);
			mListview.setVisibility(View.GONE);
			mGridview.setVisibility(View.GONE);
		}

		// After the data change, the visible view is scrolled back to the top so a newly opened
		// folder starts at its first entry.
		if (mViewMode == LIST_MODE) {
			mListAdapter.notifyDataSetChanged();
			mListview.setSelectionFromTop(0, 0);
		} else if (mViewMode == GRID_MODE) {
			mGridAdapter.notifyDataSetChanged();
			mGridview.smoothScrollToPositionFromTop(0, 15, 0);
		}

		refreshPath();
	}

	/**
	 * Replaces every occurrence, not only the prefix. For example, content "/a/b/a" with old "/a"
	 * and new "X": a match at 0 gives "X" and from_idx 2. A match at 4 adds "/b" and "X", and
	 * from_idx becomes 6. No match follows and 6 equals the length, so the result is "X/bX".
	 */
	private String replaceStr(String content, String old_str, String new_str) {
		StringBuffer sb = new StringBuffer();
		int to_idx = 0;
		int from_idx = 0;

		while ((to_idx = content.indexOf(old_str, from_idx)) >= 0) {
			sb.append(content.substring(from_idx, to_idx));
			sb.append(new_str);
			from_idx = to_idx + old_str.length();
		}

		// If from_idx is still 0, nothing matched and the content is copied unchanged. Otherwise
		// only the tail after the last match is left to copy.
		if (from_idx == 0) {
			sb.append(content);
		} else if (from_idx < content.length()) {
			sb.append(content.substring(from_idx));
		}

		return sb.toString();
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent evt) {
		// Before the root listing is shown, every key is consumed, so Back cannot close the screen
		// during loading.
		if(bIsCompletedInit == false){
			return true;
		}

		switch (keycode) {
		case KeyEvent.KEYCODE_MENU:
			break;
		case KeyEvent.KEYCODE_BACK:
			// Inside a subfolder, Back goes up one level and is consumed. At the root it falls
			// through to super, which closes the activity.
			if (!mZipLoader.isRootDir()) {
				procedureBackkey(true);
				return true;
			}
			break;
  		case KeyEvent.KEYCODE_SEARCH:
  			break;
		default:
			break;
		}
		return super.onKeyDown(keycode, evt);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch anywhere on the screen cancels the top-level toast before normal dispatch.
		mExitToast.cancel();
		return super.dispatchTouchEvent(ev);
	}

	private void procedureBackkey(boolean isBackkey) {
		if (!mZipLoader.isRootDir()) {
			updateListfromDir(mZipLoader.getPreviousDirList());
		}
	}

	private void procedureParentDir() {
		// Does nothing at the archive root. Otherwise it loads the parent listing and resets the
		// grid selection to the first item.
		if (!mZipLoader.isRootDir()) {
			updateListfromDir(mZipLoader.getPreviousDirList());
			refreshPath();
			mGridview.setSelection(0);
		}
	}

	/**
	 * The extension is matched without regard to case, and a fixed lowercase key is passed to
	 * Global. For example, "JPG" uses the "jpg" bitmap. Any extension not listed uses "default".
	 */
	public void setFileIcon(ImageView img, String ext) {
		String sub_ext = ext;

		if(sub_ext.equalsIgnoreCase("png")){
			img.setImageBitmap(getGlobal().getFileIconBitmap("png"));
		} else if(sub_ext.equalsIgnoreCase("jpg")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("jpg"));
		} else if(sub_ext.equalsIgnoreCase("jpeg")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("jpeg"));
		} else if(sub_ext.equalsIgnoreCase("gif")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("gif"));
		} else if(sub_ext.equalsIgnoreCase("bmp")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("bmp"));
		} else if(sub_ext.equalsIgnoreCase("tif")) {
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
		} else if(sub_ext.equalsIgnoreCase("mid")) {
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
		} else if(sub_ext.equalsIgnoreCase("xmf")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("xmf"));
		} else if(sub_ext.equalsIgnoreCase("avi")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("avi"));
		} else if(sub_ext.equalsIgnoreCase("mkv")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("mkv"));
		} else if(sub_ext.equalsIgnoreCase("skm")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("skm"));
		} else if(sub_ext.equalsIgnoreCase("wmv")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("wmv"));
		} else if(sub_ext.equalsIgnoreCase("psf")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("psf"));
		} else if(sub_ext.equalsIgnoreCase("dhf")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("dhf"));
		} else {
			img.setImageBitmap(getGlobal().getFileIconBitmap("default"));
		}
	}

	/**
	 * Uses the same extension-to-key table as setFileIcon.
	 */
	public void setFileIconList(ImageView img, String ext) {
		String sub_ext = ext;

		if(sub_ext.equalsIgnoreCase("png")){
			img.setImageBitmap(getGlobal().getFileIconBitmap("png"));
		} else if(sub_ext.equalsIgnoreCase("jpg")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("jpg"));
		} else if(sub_ext.equalsIgnoreCase("jpeg")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("jpeg"));
		} else if(sub_ext.equalsIgnoreCase("gif")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("gif"));
		} else if(sub_ext.equalsIgnoreCase("bmp")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("bmp"));
		} else if(sub_ext.equalsIgnoreCase("tif")) {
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
		} else if(sub_ext.equalsIgnoreCase("mid")) {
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
		} else if(sub_ext.equalsIgnoreCase("xmf")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("xmf"));
		} else if(sub_ext.equalsIgnoreCase("avi")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("avi"));
		} else if(sub_ext.equalsIgnoreCase("mkv")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("mkv"));
		} else if(sub_ext.equalsIgnoreCase("skm")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("skm"));
		} else if(sub_ext.equalsIgnoreCase("wmv")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("wmv"));
		} else if(sub_ext.equalsIgnoreCase("psf")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("psf"));
		} else if(sub_ext.equalsIgnoreCase("dhf")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("dhf"));
		} else {
			img.setImageBitmap(getGlobal().getFileIconBitmap("default"));
		}
	}

	public Global getGlobal() {
		return mGlobal;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Only the path label has special handling; the list and grid also use this listener but
		// fall through unchanged.
		switch (v.getId()) {
		case R.id.path:
			// On press, the label's scrolling is paused and a ScrollingMovementMethod is set so
			// the user can drag the text. On release, selection is restored.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				((ScrollTextView) v).pauseScroll();
				v.setSelected(false);
				((ScrollTextView) v).setMovementMethod(new ScrollingMovementMethod());
			}

			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setSelected(true);
			}
			break;
		}

		// Returning false lets the touched view still handle the event itself, for example so the
		// list keeps scrolling.
		return false;
	}

	public ZipEntryLoader getZipLoader() {
		return mZipLoader;
	}

	/**
	 * Opens a tapped entry. A folder is listed at once on the UI thread. A file is extracted on a
	 * worker thread, and START_ACTIVITY then hands it to a viewer.
	 */
	private class ApplicationExecutor {
		private void execute(final ZipItem zipItem) {
			if (zipItem.isDirectory()) {
				updateListfromDir(mZipLoader.getSpecificDirList(zipItem.getFullpathName()));
			} else {
				// entries larger than 10 MB are not opened
				if (zipItem.getSize() > 10485760L) {
					mSizeOverTheLimitToast.show();
				} else {
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								waitHandler.post(new Runnable() {
									@Override
									public void run() {
										Message msg = waitHandler.obtainMessage();
										msg.what = ZipFileView.START_WAITPROGRESS;
										msg.sendToTarget();
									}
								});
								// Blocks this worker thread until the entry has been written out;
								// the resulting File travels to the UI thread in msg.obj.
								final File file = mZipLoader.unzipForEntry(mZipFile, zipItem);
								System.out.println("file=" + file.getAbsolutePath());
								waitHandler.post(new Runnable() {
									@Override
									public void run() {
										Message msg = waitHandler.obtainMessage();
										msg.what = ZipFileView.END_WAITPROGRESS;
										msg.obj = file;
										msg.arg1 = ZipFileView.START_ACTIVITY;
										msg.sendToTarget();
									}
								});
							} catch (IOException e) {
								e.printStackTrace();
								waitHandler.post(new Runnable() {
									@Override
									public void run() {
										Message msg = waitHandler.obtainMessage();
										msg.what = ZipFileView.END_WAITPROGRESS;
										msg.arg1 = ZipFileView.NO_AVAILABLE_FILE;
										msg.sendToTarget();
									}
								});
							}catch (NullPointerException e) {
								e.printStackTrace();
								waitHandler.post(new Runnable() {
									@Override
									public void run() {
										Message msg = waitHandler.obtainMessage();
										msg.what = ZipFileView.END_WAITPROGRESS;
										msg.arg1 = ZipFileView.NO_AVAILABLE_FILE;
										msg.sendToTarget();
									}
								});
							}
						}
					}).start();
				}
			}
		}
	}

	private void startActivityForFile(File file) {

		Uri fileUri = Uri.fromFile(file);

		Intent intent = new Intent();

		String mimeType = new FileItem(file).getMimeType();

		if (mimeType != null && mimeType != "") {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(fileUri, mimeType);			
			try {
				startActivityForResult(intent, ZipFileView.ACTION_VIEW);
			} catch (ActivityNotFoundException e) {
				mNoApplicationToast.show();
			}
		} else {
			mNoApplicationToast.show();
		}
	}

	/**
	 * A null newName extracts into the current directory, and a non-null one into a subfolder of
	 * that name.
	 */
	private void DoUnzipProcess(final String newName){
		final File destDir;
		if (newName != null) {
			destDir = new File(mGlobal.getFileManager().getCurrentDir() + "/" + newName);
		} else {
			destDir = new File(mGlobal.getFileManager().getCurrentDir());
		}
		
		// The thread is built here on the UI thread but is started only when START_THREAD arrives.
		// zipThread is therefore already set when the handler calls start.
		zipThread = new CompressionThread(mGlobal, mZipFile, destDir,
				zipProgresshandler, CompressionThread.COMPRESSION_UNZIP);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				waitHandler.post(new Runnable() {
					@Override
					public void run() {
						Message msg = waitHandler.obtainMessage();
						msg.what = ZipFileView.START_WAITPROGRESS;
						msg.sendToTarget();
					}
				});
				try {
					long fileSize = 0L;
					int fileCount = 0;
					// Walks every entry to sum the uncompressed sizes for the progress total and
					// to count entries for fileNum. For example, 12 entries give a progress text
					// of "3/12" on the third file.
					ZipFile zipFile = new ZipFile(mZipFile);
					Enumeration<ZipArchiveEntry> enumZipEntry = zipFile
							.getEntries();
					while (enumZipEntry.hasMoreElements()) {
						ZipArchiveEntry zipEntry = enumZipEntry
								.nextElement();
						fileSize += zipEntry.getSize();
						fileCount++;
					}
					zipFile.close();
					fileNum = fileCount;
					if (zipThread != null)
						zipThread.setFileSize(fileSize);
				} catch (IOException e) {
					e.printStackTrace();
				}
				waitHandler.post(new Runnable() {
					@Override
					public void run() {
						Message msg = waitHandler.obtainMessage();
						msg.what = ZipFileView.END_WAITPROGRESS;
						msg.arg1 = ZipFileView.START_THREAD;
						msg.sendToTarget();
					}
				});
			}
		}).start();
	}

	private class WaitProgressHandler extends Handler {
		/**
		 * Created by START_WAITPROGRESS and dismissed by END_WAITPROGRESS; the message order set
		 * up in the worker threads keeps it non-null when END arrives.
		 */
		ProgressDialog waitProgDlg;

		public void onDestroy() {
			if (waitProgDlg != null) {
				if (waitProgDlg.isShowing()) {
					waitProgDlg.dismiss();
				}
				waitProgDlg = null;
			}
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages from worker threads that arrive after destroy are dropped, so no dialog or
			// view is touched on a destroyed activity.
			if (isDestroyed())
				return;
			switch (msg.what) {
			case START_WAITPROGRESS:
				waitProgDlg = ProgressDialog.show(ZipFileView.this, "", getString(R.string.waiting), true);
				break;
			case END_WAITPROGRESS:
				if (waitProgDlg.isShowing()) {
					waitProgDlg.dismiss();
				}

				if (msg.arg1 == START_THREAD) {
					zipThread.start();
				} else if (msg.arg1 == ADAPTER_INIT) {
					// Loads the first listing from the archive root, reveals the entries and marks
					// initialisation complete. After this, onKeyDown stops swallowing keys.
					List<ZipItem> list = mZipLoader.getRootDirList();
					for(ZipItem item : list){
						mFileList.add(item);
					}
					if (mFileList.size() != 0) {
						mTvEmpty.setVisibility(View.GONE);
						mIvEmpty.setVisibility(View.GONE);
					}
					refreshPath();
					if (mViewMode == LIST_MODE) {
						mListAdapter.notifyDataSetChanged();
					} else if (mViewMode == GRID_MODE) {
						mGridAdapter.notifyDataSetChanged();
					}
					bIsCompletedInit = true;
				} else if (msg.arg1 == START_ACTIVITY) {
					startActivityForFile((File) msg.obj);
				} else if (msg.arg1 == LOST_ZIPFILE){
					Toast.makeText(ZipFileView.this, getString(R.string.lost_zipfile), Toast.LENGTH_SHORT).show();
					finish();
				} else if(msg.arg1 == NO_AVAILABLE_FILE){
					Toast.makeText(ZipFileView.this, getString(R.string.no_available_file), Toast.LENGTH_SHORT).show();
				} 
				break;
			// Asks the user to confirm an extraction that would clash with existing names. OK
			// re-runs DoUnzipProcess(null) without repeating the check, and Cancel does nothing.
			case UNZIP_EXIST:
				new AlertDialog.Builder(ZipFileView.this).setTitle(R.string.extract)
					.setMessage(R.string.same_filename)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					})
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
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
	 * Handles progress messages from CompressionThread. START_PROGRESS opens the dialog,
	 * UPDATE_FILENAME updates the count and name, PROGRESS_UPDATE moves the bar, NO_SPACE_LEFT with
	 * arg1 1 reports a full disk, UNSUPPORTED_ZIP reports a lost archive, and END_PROGRESS ends
	 * extraction.
	 */
	private class ZipProgressHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CompressionThread.START_PROGRESS:
				// arg1 is passed to createZipProgressDlg, which builds the same extract dialog
				// whatever its value.
				progress_dlg = createZipProgressDlg(msg.arg1);
				progress_dlg.show();
				break;
			case CompressionThread.END_PROGRESS:
				if (progress_dlg != null) {
					progress_dlg.dismiss();
					progress_dlg = null;
				}

				String toastStr = new String();

				// COMPRESSION_UNZIP means finished and COMPRESSION_UNZIP_CANCEL means cancelled. Both
				// return RESULT_OK with the destination in the "path" extra and close this screen.
				// COMPRESSION_ERROR ends without a toast.
				if (msg.arg1 == CompressionThread.COMPRESSION_UNZIP) {
					toastStr = getString(R.string.unzip_complete);
					final File newDir = (File) msg.obj;
					// The result carries the original intent extras, including "zip", plus the
					// destination under "path".
					Bundle extras = getIntent().getExtras();
					extras.putString("path", newDir.getAbsolutePath());
					Intent i = new Intent();
					i.putExtras(extras);
					setResult(RESULT_OK, i);
					finish();
				} else if (msg.arg1 == CompressionThread.COMPRESSION_UNZIP_CANCEL) {
					toastStr = getString(R.string.unzip_cancel);
					final File newDir = (File) msg.obj;
					Bundle extras = getIntent().getExtras();
					extras.putString("path", newDir.getAbsolutePath());
					Intent i = new Intent();
					i.putExtras(extras);
					setResult(RESULT_OK, i);
					finish();
				} else if (msg.arg1 == CompressionThread.COMPRESSION_ERROR) {
					break;
				}

				new CustomToast(ZipFileView.this, toastStr, Toast.LENGTH_SHORT).show();
				break;
			case CompressionThread.UPDATE_FILENAME:
				// Renders as "current/total". For example, arg1 3 with fileNum 12 shows "3/12",
				// and msg.obj carries the entry name.
				tvCountPaste.setText(new StringBuilder().append(String.format("%d", msg.arg1)).append("/").append(fileNum).toString());
				tvNamePaste.setText((String) msg.obj);
				break;
			case CompressionThread.PROGRESS_UPDATE:
				progressbar.setProgress(msg.arg1);
				break;
			case CompressionThread.NO_SPACE_LEFT:
				// The handler shows the no-space dialog only when arg1 is 1; any other arg1 is
				// ignored.
				if (msg.arg1 == 1) {
					displayNoSpaceDialog(R.string.unzip_error, R.string.no_space);
				}
				break;
			case CompressionThread.UNSUPPORTED_ZIP:
				displayNoSpaceDialog(R.string.unzip_error, R.string.lost_zipfile);
				break;
			default:
				break;
			}
		}
	}
}
