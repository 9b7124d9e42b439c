/*
 * Lets the user pick several folders on internal, microSD or OTG storage and returns their
 * absolute paths to the caller. Every move to another folder goes through updateListfromDir_async.
 * That starts an AsyncUpdateListfromDir task, which asks the global file manager for the new
 * directory's entries in the background. Back on the UI thread the task keeps only directories,
 * sorts them and rebuilds the selection. Three pieces of state must stay aligned by row index:
 * mFileList holds the rows, mCheckedStates maps a row index to its check, and mSelectedList holds
 * the chosen items. Favorite folders are always selected but are never returned. The progress
 * circle's visibility serves as the loading flag that blocks input, menus and the back key.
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import stubs.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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
import com.almero.filemanager_extend.search.engine.FileSort;
import com.almero.filemanager_extend.view.CustomCheckBox;
import com.almero.filemanager_extend.view.CustomToast;
import com.almero.filemanager_extend.view.ScrollTextView;
import com.almero.filemanager_extend.view.adapter.MultiCheckAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MultiFolderChooser extends FileBrowserActivity implements View.OnTouchListener,
		View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener
{
	private static final String TAG = "Filemanager";

	/**
	 * Key of the String ArrayList of absolute folder paths that completeChoose puts on the result
	 * intent.
	 */
	public static final String EXTRA_FILE_PATH = "file_path";

	public static final int MENU_DONE = 1;
	public static final int MENU_SORTINGOPTION = 2;
	public static final int MENU_REFRESH = 3;

	/**
	 * Each LIST_TYPE value picks which file manager call AsyncUpdateListfromDir.doInBackground
	 * makes, and so which directory becomes current.
	 */
	public static final int LIST_TYPE_INTERNAL_MEM_HOME = 0;
	public static final int LIST_TYPE_EXTERNAL_MEM_HOME = 1;
	public static final int LIST_TYPE_OTG_MEM_HOME = 2;
	public static final int LIST_TYPE_CURR_DIR = 3;
	public static final int LIST_TYPE_SELECTED_DIR = 4;
	public static final int LIST_TYPE_PREVIOUS_DIR = 5;
	public static final int LIST_TYPE_PARENT_DIR = 6;

	/**
	 * Read once when the activity object is built; initActionBar and the title tap handler both
	 * test this stored value to decide whether internal memory is offered.
	 */
	private final String inMemoryState = Environment.getExternalStorageState();

	private ApplicationExecutor applicationExecutor;

	private boolean mExitConfirm = false;

	private AlertDialog m_sortDlg = null;

	private ScrollTextView mTvPath;
	private TextView mTvEmpty;
	private ImageView mIvEmpty;

	private RelativeLayout mProgCircle = null;

	private ImageButton mPreviousBtn;
	private ImageButton mHomeBtn;

	private ListView mListview;
	private GridView mGridview;

	/**
	 * Row index in mFileList to checked flag. Because it is keyed by position, it is cleared
	 * whenever the rows are about to be replaced or reordered.
	 */
	private SparseBooleanArray mCheckedStates;

	private List<FileItem> mFileList;
	/**
	 * Besides user picks, this also holds every favorite folder in the current list; those are
	 * counted out of the title and left out of the result.
	 */
	private List<FileItem> mSelectedList; // folders selected to return
	private TextView mTvdummy;
	private Spinner mSpRootDir;
	private Spinner mSpAllSelect;
	private ArrayList<String> mActionListRootDir;
	private ArrayList<String> mActionListAllSelect;
	private ArrayAdapter<String> mActionTitleAdapterRootDir;
	private ArrayAdapter<String> mActionTitleAdapterAllSelect;
	private ImageButton mClearBtn;
	private ActionBar mActionBar;

	/**
	 * Set only by the refresh menu item and reset in onPostExecute, so the "refreshed" toast shows
	 * once per refresh.
	 */
	private boolean mIsRefresh = false;

	/**
	 * Kept from onCreateOptionsMenu so the list task can disable and re-enable the items; it stays
	 * null until the menu is first created.
	 */
	private Menu menu;

	/**
	 * The calls must run in this order. setListAdapter creates the adapter and mCheckedStates
	 * before initListview attaches them and builds the multi-check listener. initActionBar must
	 * also run before any load, because onPostExecute calls changeActionTitle, which uses the
	 * title views it creates.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		getIntent();

		applicationExecutor = new ApplicationExecutor();

		// Action Bar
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

		// ListAdapter, SparseBooleanArray(mCheckedStates)
		setListAdapter();

		// Progress Circle
		initProgCircle();

		// Set Action Bar
		initActionBar();

		// Listview
		initListview();

		// Gridview
		initGridview();

		setViewMode(LIST_MODE);

		// Draws the path label for whatever directory the file manager currently holds, before the
		// first load finishes.
		refreshPath();

		// After a restart the saved row checks are put back before the reload. onPostExecute then
		// turns those indices into selected items, so they only map to the same folders if the
		// reloaded rows come back in the same order.
		if (savedInstanceState != null)
		{
			Bundle data = savedInstanceState.getBundle("SAVE_DATA");
			boolean[] checkedStates = data.getBooleanArray("CHECKED_STATES");
			int index;

			for (index = 0; index < checkedStates.length; index++)
			{
				if (checkedStates[index])
				{
					mCheckedStates.put(index, true);
				}
			}
			// Makes the saved directory current again, so that the LIST_TYPE_CURR_DIR load below
			// lists it.
			mGlobal.getFileManager().pushPathStack(data.getString("CURRENT_DIR"), true);
			updateListfromDir_async(LIST_TYPE_CURR_DIR, null);
		}
		else
		{
			// On a fresh start, begin at the internal memory home.
			updateListfromDir_async(LIST_TYPE_INTERNAL_MEM_HOME, null);
		}
	}

	/**
	 * Go back to the first root entry when the microSD or OTG storage holding the current directory is no longer mounted
	 */
	private void checkMediaState()
	{
		// The microSD test runs first; the OTG state and path are only read when the OTG feature
		// is on. This matters because otgStoragePath stays null otherwise and is only used behind
		// that same feature check.
		String microSDState = null;
		String microSDPath = null;
		String otgStorageState = null;
		String otgStoragePath = null;

		microSDState = Environment.get2ndExternalStorageState();
		microSDPath = Environment.get2ndExternalStorageDirectory().getPath();

		if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {	
			otgStorageState = Environment.getOTGStorageState();
			otgStoragePath = Environment.getOTGStorageDirectory().getPath();
		} 
		String currentPath = mGlobal.getFileManager().getCurrentDir();

		// Prefix test done by hand. For example, with microSDPath "/x" and currentPath "/x/y", the
		// first two characters match, so the current folder is on the microSD.
		if (currentPath.length() >= microSDPath.length()
				&& currentPath.substring(0, microSDPath.length()).equals(microSDPath))
		{
			if (!Environment.MEDIA_MOUNTED.equals(microSDState))
			{
				if (!mSelectedList.isEmpty())
				{
					mSelectedList.clear();
				}
				// Moving the root spinner off its "dummy" entry to index 0 fires
				// mRootDirSpinnerListener, which reloads from the first listed root.
				mSpRootDir.setSelection(0);
			}
		}
		else if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE) 
				&& currentPath.length() >= otgStoragePath.length()
				&& currentPath.substring(0, otgStoragePath.length()).equals(otgStoragePath))
		{
			if (!Environment.MEDIA_MOUNTED.equals(otgStorageState))
			{
				if (!mSelectedList.isEmpty())
				{
					mSelectedList.clear();
				}
				mSpRootDir.setSelection(0);
			}
		}

	}



	/**
	 * Fields are released here while an AsyncUpdateListfromDir may still be running. Its
	 * onPostExecute checks for the null mFileList and stops.
	 */
	@Override
	protected void onDestroy()
	{
		if (mTvPath != null)
		{
			mTvPath = null;
		}
		if (mTvEmpty != null)
		{
			mTvEmpty = null;
		}
		if (mIvEmpty != null)
		{
			mIvEmpty = null;
		}
		if (mPreviousBtn != null)
		{
			mPreviousBtn = null;
		}
		if (mHomeBtn != null)
		{
			mHomeBtn = null;
		}
		if (mListview != null)
		{
			mListview = null;
		}
		if (mListAdapter != null)
		{
			mListAdapter.recycle();
			mListAdapter = null;
		}
		if (mCheckedStates != null)
		{
			mCheckedStates = null;
		}
		// Clearing and nulling this list is what makes a late onPostExecute return early instead
		// of touching released views.
		if (mFileList != null)
		{
			mFileList.clear();
			mFileList = null;
		}
		if (mSelectedList != null)
		{
			mSelectedList.clear();
			mSelectedList = null;
		}
		if (mActionListRootDir != null)
		{
			mActionListRootDir.clear();
			mActionListRootDir = null;
		}
		if (mActionListAllSelect != null)
		{
			mActionListAllSelect.clear();
			mActionListAllSelect = null;
		}
		if (mActionBar != null)
		{
			mActionBar = null;
		}
		if (mGlobal != null)
		{
			mGlobal = null;
		}
		if (menu != null)
		{
			menu = null;
		}
		if (m_sortDlg != null)
		{
			m_sortDlg = null;
		}
		if (applicationExecutor != null)
		{
			applicationExecutor = null;
		}

		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		System.gc();

		super.onDestroy();
	}

	/**
	 * The media state is checked again on every resume, because unmount broadcasts are not
	 * received while paused.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		// Register the BroadcastReceiver
		checkMediaState();
		// Paired with the unregisterReceiver in onPause, so the receiver is registered only
		// between resume and pause.
		registerReceiver();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		unregisterReceiver(mBRSdcard);

	}

	/**
	 * Saves one boolean per current row plus the current directory path. onCreate reads both back
	 * from the "SAVE_DATA" bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		boolean[] checkedStates = new boolean[mFileList.size()];
		int index;

		for (index = 0; index < mFileList.size(); index++)
		{
			if (mCheckedStates.get(index))
			{
				checkedStates[index] = true;
			}
			else
			{
				checkedStates[index] = false;
			}
		}

		Bundle data = new Bundle();
		data.putBooleanArray("CHECKED_STATES", checkedStates);
		data.putString("CURRENT_DIR", mGlobal.getFileManager().getCurrentDir());
		outState.putBundle("SAVE_DATA", data);
	}

	// SD card BroadcastReceiver
	BroadcastReceiver mBRSdcard = new BroadcastReceiver()
	{
		// Only an unmount, removal or eject leads to a check; a newly mounted card changes nothing
		// until the user opens the root list.
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Unmounted, removed and eject reach checkMediaState; mounted falls through. On eject
			// the storage still reads as mounted, so the unmounted that follows leaves it.
			if (!action.equals(Intent.ACTION_MEDIA_MOUNTED))
			{
				checkMediaState();
			}
		}
	};
	
	/**
	 * Tapping the title text opens one of two hidden spinners. If any non-favorite folder is
	 * selected it opens the select/deselect-all choice; otherwise it opens the storage root
	 * choice. While mMultiCheckListener.isDragable() is true, the tap does nothing.
	 */
	private View.OnClickListener mTvDummyClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (mMultiCheckListener.isDragable() != true)
			{
				int noFavoListSize = getNoFavoFileListSize();
				int favoSize = mFileList.size() - noFavoListSize;

				// Favorites are always in mSelectedList, so a size above the favorite count means
				// at least one ordinary folder is picked. Example: 5 rows of which 2 are
				// favorites, with 3 selected: 2 < 3, so this branch is taken.
				if (favoSize < mSelectedList.size())
				{
					// The list is cut to a single real entry. With 5 rows and 3 selected, "select
					// all" is offered; once all 5 are selected, "deselect all" is offered.
					// mAllSelectSpinnerListener appends "dummy" again after the choice.
					if (mFileList.size() > mSelectedList.size())
					{
						mActionListAllSelect.clear();
						mActionListAllSelect.add(getString(R.string.select_all));
					}
					else
					{
						mActionListAllSelect.clear();
						mActionListAllSelect.add(getString(R.string.deselect_all));
					}
					mSpAllSelect.performClick();

				}
				else
				{
					// check update file list is in processing
					if (isUpdatingFileList() != true)
					{
						// The root list is rebuilt from the storages mounted right now, with no
						// padding. mRootDirSpinnerListener pads it again after a choice.
						mActionListRootDir.clear();
						if (Environment.MEDIA_MOUNTED.equals(inMemoryState))
						{
							mActionListRootDir.add(getString(R.string.internal_memory));
						}
						if (!Build.MODEL.equals("almero_sdk_addon")) {
							String extState = Environment.get2ndExternalStorageState();
							if (Environment.MEDIA_MOUNTED.equals(extState))
							{
								mActionListRootDir.add(getString(R.string.microsd));
							}
						if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
							String otgState = Environment.getOTGStorageState();
								if (Environment.MEDIA_MOUNTED.equals(otgState))
								{
									mActionListRootDir.add(getString(R.string.otg_storage));
								}
							}
						}
						// Only opened while no load is running, so a root change cannot start a
						// second load on top of one still in progress.
						mSpRootDir.performClick();
					}
				}
			}
		}

	};

	/**
	 * A real root choice clears all checks and loads that storage's home. The list is then padded
	 * back to four entries ending in "dummy", and that entry is selected. This returns the spinner
	 * to a neutral item, which the listener ignores when it fires again.
	 */
	private AdapterView.OnItemSelectedListener mRootDirSpinnerListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parentView, View view, int position, long id)
		{
			// "dummy" marks the neutral selection, set by initActionBar and at the end of this
			// method.
			if (!mSpRootDir.getSelectedItem().equals("dummy"))
			{
				mSelectedList.clear();
				mCheckedStates.clear();
				if (mSpRootDir.getSelectedItem().equals(getString(R.string.internal_memory)))
				{
					updateListfromDir_async(LIST_TYPE_INTERNAL_MEM_HOME, null);
					refreshPath();
				}
				else if (mSpRootDir.getSelectedItem().equals(getString(R.string.microsd)))
				{
					updateListfromDir_async(LIST_TYPE_EXTERNAL_MEM_HOME, null);
					refreshPath();
				}
				else if (mSpRootDir.getSelectedItem().equals(getString(R.string.otg_storage))
					&& Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE))
				{
					updateListfromDir_async(LIST_TYPE_OTG_MEM_HOME, null);
					refreshPath();
				}

				// Padding example: with only internal memory mounted, the list becomes internal,
				// dummy1, dummy0, dummy, and "dummy" ends up at index 3.
				if (mActionListRootDir.size() == 1)
				{
					mActionListRootDir.add("dummy1");
					mActionListRootDir.add("dummy0");
					mActionListRootDir.add("dummy");
				}
				else if (mActionListRootDir.size() == 2)
				{
					mActionListRootDir.add("dummy0");
					mActionListRootDir.add("dummy");
				}
				else if (mActionListRootDir.size() == 3)
				{
					mActionListRootDir.add("dummy");
				}
				mActionTitleAdapterRootDir.notifyDataSetChanged();
				mSpRootDir.setSelection(mActionListRootDir.indexOf("dummy"));
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	};

	/**
	 * Applies the single option placed in mActionListAllSelect by the title tap. It then appends
	 * "dummy" and selects it, so the spinner returns to a neutral item and the title text is
	 * updated.
	 */
	private AdapterView.OnItemSelectedListener mAllSelectSpinnerListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parentView, View view, int position, long id)
		{
			if (!mSpAllSelect.getSelectedItem().equals("dummy"))
			{
				int index;
				FileItem selectingItem;
	
				// Deselecting keeps favorites checked and selected, matching deselectAll, so the
				// selection never drops below the favorite folders.
				if (mSpAllSelect.getSelectedItem().equals(getString(R.string.deselect_all)))
				{
					mSelectedList.clear();
	
					for (index = 0; index < mFileList.size(); index++)
					{
						selectingItem = mFileList.get(index);
	
						if (selectingItem.isFavoritesDir())
						{
							mListview.setItemChecked(index, true);
							mCheckedStates.put(index, true);
							mSelectedList.add(selectingItem);
						}
						else
						{
							mListview.setItemChecked(index, false);
							mCheckedStates.put(index, false);
						}
					}
				}
				else if (mSpAllSelect.getSelectedItem().equals(getString(R.string.select_all)))
				{
					mSelectedList.clear();
	
					// The index comes from indexOf, which finds the first equal item. Each row is
					// checked in mCheckedStates and in the list view, and mSelectedList receives
					// each item once.
					for (FileItem item : mFileList)
					{
						index = mFileList.indexOf(item);
						mListview.setItemChecked(index, true);
						mCheckedStates.put(index, true);
	
						if (mSelectedList.indexOf(item) == -1)
						{
							mSelectedList.add(item);
						}
					}
				}
				mActionListAllSelect.add("dummy");
				mSpAllSelect.setSelection(mActionListAllSelect.indexOf("dummy"));
				changeActionTitle();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0)
		{
		}
	};

	/**
	 * The adapter is handed this same SparseBooleanArray instance that the activity clears and
	 * fills.
	 */
	@Override
	protected void setListAdapter()
	{
		mListAdapter = new MultiCheckAdapter(this, R.layout.list_item_main_folder_chooser, mFileList);

		mCheckedStates = new SparseBooleanArray();

		mListAdapter.setMultiCheckStates(mCheckedStates);
	}

	/**
	 * Left empty because this chooser only shows the list view; initGridview hides the grid.
	 */
	@Override
	protected void setGridAdapter() {}

	/**
	 * Needs both the list view and the adapter. Otherwise the listener is set to null, so it must
	 * run after initListview has found the view.
	 */
	@Override
	protected void setMultiCheckListener()
	{
		if ((mListview != null) && (mListAdapter != null))
		{
			mMultiCheckListener = new MultiCheckListener(this, mListview, mListAdapter);
			mMultiCheckListener.init();
		}
		else
		{
			mMultiCheckListener = null;
		}
	}

	/**
	 * Handles a row checkbox change. The row index is carried by the CustomCheckBox, and
	 * mCheckedStates, the list view's own check and mSelectedList are brought into step with it.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		FileItem fi;
		int index;

		index = ((CustomCheckBox) buttonView).getIndex();
		fi = mFileList.get(index);

		mCheckedStates.put(index, isChecked);

		// The list view is only updated when it differs, which avoids setting a check that is
		// already in place.
		if (mListview.isItemChecked(index) != isChecked)
		{
			mListview.setItemChecked(index, isChecked);
		}

		// The title is only redrawn when the selection actually changes, so a repeated event for
		// an item already in (or already out of) the list does nothing.
		if (isChecked)
		{
			if (mSelectedList.indexOf(fi) == -1)
			{
				mSelectedList.add(fi);
				changeActionTitle();
			}
		}
		else
		{
			if (mSelectedList.indexOf(fi) != -1)
			{
				mSelectedList.remove(fi);
				changeActionTitle();
			}
		}
	}

	private void registerReceiver()
	{
		IntentFilter sdCardIntentFilter = new IntentFilter();
		sdCardIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		sdCardIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		sdCardIntentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		sdCardIntentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry a file: data URI, and a filter that has actions but no data
		// scheme does not match intents that carry data.
		sdCardIntentFilter.addDataScheme("file");

		registerReceiver(mBRSdcard, sdCardIntentFilter);
	}

	/**
	 * Redraws the custom action bar title from the number of non-favorite selections.
	 */
	private void changeActionTitle()
	{
		int selectedListCnt = 0;
		for (int i = 0; i < mSelectedList.size(); i++)
		{
			if (!mSelectedList.get(i).isFavoritesDir())
			{
				selectedListCnt = selectedListCnt + 1;
			}
		}

		// With nothing of the user's own selected, the title shows the storage that holds the
		// current folder and the clear button is hidden. Otherwise it shows the formatted count.
		if (selectedListCnt == 0)
		{
			String path = mGlobal.getFileManager().getCurrentDir();
			// The microSD home is tested before the internal one, so a microSD path that also
			// starts with the internal home is still labelled microSD.
			if (path.startsWith(mGlobal.getFileManager().getExternalHomeDir()))
			{
				mTvdummy.setText(getString(R.string.microsd));
			}
			else if (path.startsWith(mGlobal.getFileManager().getInternalHomeDir()))
			{
				mTvdummy.setText(getString(R.string.internal_memory));
			}
			else if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE) && path.startsWith(mGlobal.getFileManager().getOTGHomeDir()))
			{
				mTvdummy.setText(getString(R.string.otg_storage));
			}
			mActionBar.setDisplayShowHomeEnabled(true);
			mActionBar.setIcon(R.drawable.shortcut_filemanager);
			mClearBtn.setVisibility(View.GONE);
		}
		else
		{
			mTvdummy.setText(String.format(getString(R.string.n_selected), selectedListCnt));
			mActionBar.setDisplayShowHomeEnabled(false);
			mClearBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the path label and the up/home buttons for the file manager's current directory, then
	 * restarts the label's scrolling.
	 */
	private void refreshPath()
	{
		String labelPath = new String();
		String path = mGlobal.getFileManager().getCurrentDir();

		// Only the first matching home prefix is replaced by its formatted storage label; a path
		// under none of the homes leaves labelPath empty.
		if (path.startsWith(mGlobal.getFileManager().getExternalHomeDir()))
		{
			labelPath = replaceStr(path, mGlobal.getFileManager().getExternalHomeDir(),
					String.format(getString(R.string.external_pathform), mGlobal.getFileManager().getExternalHomeDir()));
		}
		else if (path.startsWith(mGlobal.getFileManager().getInternalHomeDir()))
		{
			labelPath = replaceStr(path, mGlobal.getFileManager().getInternalHomeDir(),
					String.format(getString(R.string.internal_pathform), mGlobal.getFileManager().getInternalHomeDir()));
		}
		else if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE) && path.startsWith(mGlobal.getFileManager().getOTGHomeDir()))
		{
			labelPath = replaceStr(path, mGlobal.getFileManager().getOTGHomeDir(),
					String.format(getString(R.string.otg_pathform), mGlobal.getFileManager().getOTGHomeDir()));
		}

		if (mGlobal.getFileManager().isInternalHomeDir()
				|| mGlobal.getFileManager().isExternalHomeDir() 
				|| mGlobal.getFileManager().isOTGHomeDir())
		{
			mTvPath.setText(labelPath);
		}
		else
		{
			// Outside a home directory, the last path segment is shown in bold. For
			// "Label/DCIM/Camera", lastIndexOf gives the slash before "Camera", and the span
			// covers just "Camera".
			SpannableStringBuilder sps = new SpannableStringBuilder(labelPath);
			sps.setSpan(new StyleSpan(Typeface.BOLD), labelPath.lastIndexOf("/") + 1,
					labelPath.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mTvPath.setText(sps);
		}

		// disable Up button according to home directory
		if (mGlobal.getFileManager().isInternalHomeDir()
				|| mGlobal.getFileManager().isExternalHomeDir()
				|| mGlobal.getFileManager().isOTGHomeDir())
		{
			// At a storage home there is nothing above to go to, so up is disabled and home is
			// hidden.
			mPreviousBtn.setEnabled(false);
			mHomeBtn.setVisibility(View.GONE);
		}
		else
		{
			mPreviousBtn.setEnabled(true);
			mHomeBtn.setEnabled(true);
			mHomeBtn.setVisibility(View.VISIBLE);

		}

		// make file path path able to scroll
		mTvPath.pauseScroll();
		mTvPath.startScroll();
	}

	/**
	 * Counts the rows that are not favorite folders; the list size minus this value is the number
	 * of favorites.
	 */
	private int getNoFavoFileListSize()
	{
		int noFavoListSize = 0;
		for (int i = 0; i < mFileList.size(); i++)
		{
			if (!mFileList.get(i).isFavoritesDir()) noFavoListSize++;
		}
		return noFavoListSize;
	}

	/**
	 * Builds the custom action bar. It holds a title text, a clear button and two invisible
	 * spinners, whose drop-downs are opened from the title text.
	 */
	private void initActionBar()
	{
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);

		mActionListRootDir = new ArrayList<String>();
		mActionListAllSelect = new ArrayList<String>();

		// Set Action Bar List
		if (Environment.MEDIA_MOUNTED.equals(inMemoryState))
		{
			mActionListRootDir.add(getString(R.string.internal_memory));
		}
		if (!Build.MODEL.equals("almero_sdk_addon")) {
			String extState = Environment.get2ndExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(extState))
			{
				mActionListRootDir.add(getString(R.string.microsd));
			}

			if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE))
			{
				String otgState = Environment.getOTGStorageState();
				if (Environment.MEDIA_MOUNTED.equals(otgState))
				{
					mActionListRootDir.add(getString(R.string.otg_storage));
				}
			}
		}
		// Pads the root list to four entries, with "dummy" last, so the spinner can start on a
		// neutral item; dummy0 and dummy1 only fill the gaps.
		if (mActionListRootDir.size() == 1)
		{
			mActionListRootDir.add("dummy1");
			mActionListRootDir.add("dummy0");
			mActionListRootDir.add("dummy");
		}
		else if (mActionListRootDir.size() == 2)
		{
			mActionListRootDir.add("dummy0");
			mActionListRootDir.add("dummy");
		}
		else if (mActionListRootDir.size() == 3)
		{
			mActionListRootDir.add("dummy");
		}

		// Both real options are listed at first; the title tap later cuts the list to the one that
		// applies.
		mActionListAllSelect.add(getString(R.string.select_all));
		mActionListAllSelect.add(getString(R.string.deselect_all));
		mActionListAllSelect.add("dummy");

		LayoutInflater actioninflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		View layout = actioninflater.inflate(R.layout.multimode_title_layout_multichooser, 
				(ViewGroup) findViewById(R.id.root_multimode));
		mClearBtn = (ImageButton) layout.findViewById(R.id.clear_btn);
		mClearBtn.setOnClickListener(this);
		mTvdummy = (TextView) layout.findViewById(R.id.dummy_text);
		mSpRootDir = (Spinner) layout.findViewById(R.id.spinner_root_dir);
		// The spinners stay invisible; only their drop-downs appear, opened by performClick from
		// the title tap.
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

		// set some change to dummy for focusing

		mTvdummy.setVisibility(View.VISIBLE);

		mTvdummy.setFocusable(true);
		mTvdummy.setText(getString(R.string.internal_memory));
		mTvdummy.setOnClickListener(mTvDummyClickListener);

		mSpRootDir.setOnItemSelectedListener(mRootDirSpinnerListener);
		mSpAllSelect.setOnItemSelectedListener(mAllSelectSpinnerListener);
		mActionBar.setCustomView(layout);
		// Starts both spinners on "dummy", so the first onItemSelected they deliver is ignored by
		// their listeners.
		mSpRootDir.setSelection(mActionListRootDir.indexOf("dummy"));
		mSpAllSelect.setSelection(mActionListAllSelect.indexOf("dummy"));
	}

	/**
	 * The overlay's touch listener returns true, so while it is visible it consumes every touch
	 * that reaches it.
	 */
	private void initProgCircle()
	{
		// ProgressCircle
		mProgCircle = (RelativeLayout) findViewById(R.id.progcircle);
		mProgCircle.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{

				return true;
			}
		});
	}

	/**
	 * The list uses multiple choice mode, so setItemChecked keeps one check per row alongside
	 * mCheckedStates.
	 */
	private void initListview()
	{
		mListview = (ListView) findViewById(R.id.listview_main);
		mListview.setAdapter(mListAdapter);
		mListview.setOnItemClickListener(this);
		mListview.setOnTouchListener(this);
		mListview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListview.setDivider(getResources().getDrawable(R.drawable.pt_list_divider_holo_light));

		setMultiCheckListener();

		// The adapter reports check changes to the multi-check listener built just above; if that
		// listener is null, null is passed here.
		mListAdapter.setOnChangedCheckStateListener(mMultiCheckListener);
	}

	/**
	 * Hidden for good; this chooser only shows the list view.
	 */
	private void initGridview()
	{
		mGridview = (GridView) findViewById(R.id.gridview_main);
		mGridview.setVisibility(View.GONE);
	}

	/**
	 * Adds Done, sort and refresh. onPrepareOptionsMenu later removes the last two or adds them
	 * back depending on state.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		this.menu = menu;
		this.menu.clear();
		MenuItem menuItem;

		menuItem = this.menu.add(Menu.NONE, MENU_DONE, 0, getString(R.string.ok));
		menuItem.setIcon(R.drawable.actionbar_icon_favorite_add_w).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menuItem = this.menu.add(Menu.NONE, MENU_SORTINGOPTION, 0, getString(R.string.sorting_options));
		menuItem.setIcon(R.drawable.actionbar_icon_array_w).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		menuItem = this.menu.add(Menu.NONE, MENU_REFRESH, 0, getString(R.string.refresh));
		menuItem.setIcon(R.drawable.actionbar_icon_refresh_w).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)         
	{
		super.onPrepareOptionsMenu(menu);
		
		// While loading, the menu is cut down to Done, so there is no sort or refresh during a
		// running load.
		if(isUpdatingFileList() && menu.size() == 3) {
			menu.removeItem(MENU_SORTINGOPTION);
			menu.removeItem(MENU_REFRESH);
		}

		// Sort and refresh stay available only while no load runs and no normal folder is
		// selected, when the selection holds at most the favorites. menu.size() of 1 or 3 tells
		// which of the two states the menu is in.
		if (!isUpdatingFileList() && mSelectedList.size() <= mFileList.size() - getNoFavoFileListSize())
		{
			if (menu.size() == 1)
			{
				MenuItem menuItem;

				menuItem = menu.add(Menu.NONE, MENU_SORTINGOPTION, 0, getString(R.string.sorting_options));
				menuItem.setIcon(R.drawable.actionbar_icon_array_w).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

				menuItem = menu.add(Menu.NONE, MENU_REFRESH, 0, getString(R.string.refresh));
				menuItem.setIcon(R.drawable.actionbar_icon_refresh_w).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}

		}
		else
		{
			if (menu.size() == 3)
			{
				menu.removeItem(MENU_SORTINGOPTION);
				menu.removeItem(MENU_REFRESH);
			}
		}

		return true;
	}

	/**
	 * Every item is ignored while a list load runs.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(isUpdatingFileList()) {
			return super.onOptionsItemSelected(item);
		}

		switch (item.getItemId())
		{
			case MENU_DONE:
				completeChoose();
				break;
			case MENU_SORTINGOPTION:
			{
				int sortOption1 = mGlobal.getSettingDB().getProperty_FavSortingOption1();
				int sortOption2 = mGlobal.getSettingDB().getProperty_FavSortingOption2();
	
				// For an inverse main type, the stored sub type is flipped before the dialog is
				// shown, and SortPickerListener flips it back on save. For example, stored 0 shows
				// as 1, and picking 1 stores 0.
				if (SkyWheelSortingPickerHelper.isInverseSortSubtype(sortOption1))
				{
					if (sortOption2 == 0)
					{
						sortOption2 = 1;
					}
					else
					{
						sortOption2 = 0;
					}
				}
	
				m_sortDlg = new SkyWheelSortingPickerDialog(MultiFolderChooser.this,
						SortPickerListener, sortOption1, sortOption2, SkyWheelSortingPickerHelper.SORT_DLG_TYPE_FAVORITE);
				m_sortDlg.show();
				break;
			}
			case MENU_REFRESH:
				// The flag makes onPostExecute show a "refreshed" toast. Checks are dropped
				// because the reloaded rows may change.
				mIsRefresh = true;
				mCheckedStates.clear();
				updateListfromDir_async(LIST_TYPE_CURR_DIR, null);
				break;
	
			default:
				break;
	
		}
		return super.onOptionsItemSelected(item);
	}

	private boolean isInverseSubtype(int sortingOption)
	{
		boolean isInverse = false;
		switch (sortingOption)
		{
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
	 * Saves the picked sort to the setting store and reloads the current folder. The reload
	 * happens in onPostExecute, which calls sortList to apply the new order.
	 */
	private SkyWheelSortingPickerDialog.OnSortSetListener SortPickerListener = new SkyWheelSortingPickerDialog.OnSortSetListener()
	{
		@Override
		public void onSortSet(SkyWheelSortingPicker view, int mainType, int subType)
		{
			mGlobal.getSettingDB().setProperty_FavSortingOption1(mainType);

			// Undoes the flip made in onOptionsItemSelected: for an inverse main type, 0 is stored
			// as 1 and anything else as 0.
			if (SkyWheelSortingPickerHelper.isInverseSortSubtype(mainType))
			{
				if (subType == 0)
				{
					mGlobal.getSettingDB()
							.setProperty_FavSortingOption2(1);
				}
				else
				{
					mGlobal.getSettingDB()
							.setProperty_FavSortingOption2(0);
				}
			}
			else
			{
				mGlobal.getSettingDB().setProperty_FavSortingOption2(subType);
			}
			// Check states are kept by row and the rows move, so they are dropped; the onPostExecute
			// rebuild selects the favorite folders again.
			mCheckedStates.clear();
			updateListfromDir_async(LIST_TYPE_CURR_DIR, null);
		}
	};

	/**
	 * One load of the folder list. onPreExecute shows the progress circle, the file manager call
	 * runs in doInBackground, and onPostExecute swaps the rows and restores the selection on the
	 * UI thread.
	 */
	public class AsyncUpdateListfromDir extends AsyncTask<String, Void, Void>
	{

		/**
		 * Entries returned by the file manager, which may include files as well as directories;
		 * onPostExecute filters out the files.
		 */
		private List<FileItem> mList;
		private String mPath;
		private int mListType;
		// Taken when the task is made: onDestroy nulls the activity's mGlobal while
		// doInBackground may still be running.
		private final Global mGlobal = MultiFolderChooser.this.mGlobal;

		public AsyncUpdateListfromDir(int listType)
		{
			mListType = listType;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The visible circle is what isUpdatingFileList reports, so from here input handlers
			// treat the list as busy.
			mProgCircle.setVisibility(View.VISIBLE);

			// disable menu
			if (menu != null)
			{
				if (menu.findItem(MENU_DONE) != null)
				{
					menu.findItem(MENU_DONE).setEnabled(false);
				}
				if (menu.findItem(MENU_SORTINGOPTION) != null)
				{
					menu.findItem(MENU_SORTINGOPTION).setEnabled(false);
				}
				if (menu.findItem(MENU_REFRESH) != null)
				{
					menu.findItem(MENU_REFRESH).setEnabled(false);
				}
			}
			// Attribute refreshing is stopped before the rows change and restarted in
			// onPostExecute after the new rows are in place.
			mListAdapter.stopAttrRefreshHandler();
		}

		/**
		 * Each call changes the file manager's current directory and returns its entries. Only
		 * LIST_TYPE_SELECTED_DIR reads params[0].
		 */
		@Override
		protected Void doInBackground(String... params)
		{
			switch (mListType)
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
					mPath = params[0];
					mList = mGlobal.getFileManager().goSelectedDir(mPath, false);
					break;
				case LIST_TYPE_PREVIOUS_DIR:
					mList = mGlobal.getFileManager().goPreviousDir();
					break;
				case LIST_TYPE_PARENT_DIR:
					// The parent is taken from the current directory path with File.getParent.
					mList = mGlobal.getFileManager().goSelectedDir(new File(mGlobal.getFileManager()
							.getCurrentDir()).getParent(), true);
					break;
				default:
					break;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// A null mFileList means onDestroy already ran, so nothing is updated.
			if (mFileList == null)
			{
				return;
			}

			mFileList.clear();

			// Only directories become rows, since the chooser returns folders.
			for (FileItem file : mList)
			{
				if (file.isDirectory())
				{
					mFileList.add(file);
				}
			}
			sortList();

			if (mIsRefresh)
			{
				new CustomToast(getApplicationContext(), R.string.refreshed, Toast.LENGTH_SHORT)
						.show();
				mIsRefresh = false;
			}

			mProgCircle.setVisibility(View.INVISIBLE);

			if (mFileList.size() != 0)
			{
				mTvEmpty.setVisibility(View.INVISIBLE);
				mIvEmpty.setVisibility(View.INVISIBLE);
				mListview.setVisibility(View.VISIBLE);
			}
			else
			{
				mTvEmpty.setVisibility(View.VISIBLE);
				mIvEmpty.setVisibility(View.VISIBLE);
				mListview.setVisibility(View.GONE);
			}

			// enable menu
			if (menu != null)
			{
				if (menu.findItem(MENU_DONE) != null)
				{
					menu.findItem(MENU_DONE).setEnabled(true);
				}
				if (menu.findItem(MENU_SORTINGOPTION) != null)
				{
					menu.findItem(MENU_SORTINGOPTION).setEnabled(true);
				}
				if (menu.findItem(MENU_REFRESH) != null)
				{
					menu.findItem(MENU_REFRESH).setEnabled(true);
				}
			}
			// Makes onPrepareOptionsMenu run again, which puts sort and refresh back now that
			// loading has ended.
			invalidateOptionsMenu();

			int index;
			FileItem selectingItem;

			// The selection is rebuilt from the row checks, and every favorite folder is added.
			// Since navigation clears mCheckedStates first, after a normal load only favorites end
			// up selected.
			mSelectedList.clear();

			for (index = 0; index < mFileList.size(); index++)
			{
				selectingItem = mFileList.get(index);

				if (mCheckedStates.get(index) || selectingItem.isFavoritesDir())
				{
					if (mSelectedList.indexOf(selectingItem) == -1)
					{
						mSelectedList.add(selectingItem);
					}
				}
			}

			// After the rows are replaced, attribute refresh restarts, the list redraws and
			// scrolls back to the top.
			mListAdapter.startAttrRefreshHandler();
			mListAdapter.notifyDataSetChanged();

			mListview.setSelectionFromTop(0, 0);

			refreshPath();

			changeActionTitle();
		}
	}

	/**
	 * The adapter is reattached and invalidated so the rows are redrawn for the new configuration,
	 * and the open menu is closed.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		invalidateOptionsMenu();

		mListview.setAdapter(mListAdapter);
		mListAdapter.notifyDataSetInvalidated();

		menu.close();

		
	}

	/**
	 * A row tap opens the folder rather than toggling its check.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		applicationExecutor.execute(mFileList.get(position));
	}

	/**
	 * The clear, home and up buttons only act when no load is running, and each one first drops
	 * all checks and selections.
	 */
	@Override
	public void onClick(View v)
	{
		if (!isUpdatingFileList())
		{
			mSelectedList.clear();
			mCheckedStates.clear();
			if (v.getId() == R.id.clear_btn)
			{
				deselectAll();
			}
			else if (v.getId() == R.id.homebtn)
			{
				procedureHomeDir();
			}
			else
			{
				// Any other registered view is the up button, mPreviousBtn, which goes to the
				// parent folder.
				procedureParentDir();
			}
		}
	}

	/**
	 * Replaces every occurrence of old_str. For example, "/a/b/a" with "/a" replaced by "X" gives
	 * "X/bX": the matches at 0 and 4 are replaced, "/b" is kept between them, and from_idx ends at
	 * 6, the length, so no tail is added.
	 */
	private String replaceStr(String content, String old_str, String new_str)
	{
		StringBuffer sb = new StringBuffer();
		int from_idx, to_idx;
		from_idx = 0;
		while (true)
		{
			to_idx = content.indexOf(old_str, from_idx);
			if (to_idx < 0) break;

			sb.append(content.substring(from_idx, to_idx));
			sb.append(new_str);
			from_idx = to_idx + old_str.length();
		}

		// A from_idx of 0 means there was no match, so the content is returned unchanged.
		if (from_idx == 0)
			sb.append(content);
		else if (from_idx < content.length()) sb.append(content.substring(from_idx));
		return sb.toString();
	}

	/**
	 * Opens a tapped row. Only directories are acted on; other items are ignored.
	 */
	private class ApplicationExecutor
	{
		private void execute(FileItem fileItem)
		{
			if (fileItem == null)
			{
				return;
			}

			if (fileItem.isDirectory())
			{
				// Checks and selections are cleared before the readability test, so tapping an
				// unreadable folder also clears them.
				mCheckedStates.clear();
				mSelectedList.clear();

				if (fileItem.canRead())
				{
					// The file manager's goSelectedDir receives the item's getFileName value as
					// the path.
					updateListfromDir_async(LIST_TYPE_SELECTED_DIR, fileItem.getFileName());
				}
				else
				{
					new CustomToast(MultiFolderChooser.this, R.string.cannot_read_folder, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

	/**
	 * Back is consumed during a load and below a storage home, where it moves up a folder. Only at
	 * a home does it reach super.onKeyDown.
	 */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent evt)
	{
		switch (keycode)
		{
			case KeyEvent.KEYCODE_BACK:
				// if updateing filelist, block back key
				if (isUpdatingFileList())
				{
					return true;
				}

				// A false result means a move to the previous folder was started, so the key is
				// consumed here.
				if (!procedureBackkey())
				{
					return true;
				}
				break;
		}
		return super.onKeyDown(keycode, evt);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		mExitConfirm = false;

		return super.dispatchTouchEvent(ev);
	}

	private boolean procedureBackkey()
	{
		// returns true at a storage home directory so the default back handling applies
		if (!mGlobal.getFileManager().isInternalHomeDir()
			&& !mGlobal.getFileManager().isExternalHomeDir()
			&& !mGlobal.getFileManager().isOTGHomeDir())
		{
			mCheckedStates.clear();
			mSelectedList.clear();
			updateListfromDir_async(LIST_TYPE_PREVIOUS_DIR, null);

		}
		else
		{
			return true;
		}
		return false;
	}

	/**
	 * Does nothing at a storage home; elsewhere it clears the selection and loads the parent
	 * folder.
	 */
	private void procedureParentDir()
	{
		if (!mGlobal.getFileManager().isInternalHomeDir()
			&& !mGlobal.getFileManager().isExternalHomeDir()
			&& !mGlobal.getFileManager().isOTGHomeDir())
		{
			mCheckedStates.clear();
			mSelectedList.clear();
			updateListfromDir_async(LIST_TYPE_PARENT_DIR, null);
		}
	}

	/**
	 * Ends the chooser with RESULT_OK and the chosen folder paths, unless a load is running, a
	 * selected folder no longer exists, or only favorites are selected.
	 */
	private void completeChoose()
	{
		if (isUpdatingFileList()) return;

		// Any one missing folder cancels the whole result, and a toast is shown.
		for (FileItem file : mSelectedList)
		{
			if (!file.exists())
			{
				new CustomToast(this, R.string.no_exist_file, Toast.LENGTH_SHORT).show();

				return;
			}
		}

		Intent intent = getIntent();
		ArrayList<String> pathList = new ArrayList<String>();

		// Favorites are left out. If only favorites were selected, pathList stays empty and the
		// user is asked to pick a folder.
		for (FileItem file : mSelectedList)
		{
			if (!file.isFavoritesDir())
			{
				pathList.add(file.getFile().getAbsolutePath());
			}
		}
		if (pathList.size() == 0)
		{
			new CustomToast(this, R.string.select_fav_folder, Toast.LENGTH_SHORT).show();
			return;
		}

		// The result is put on the same intent that launched the activity.
		intent.putStringArrayListExtra(EXTRA_FILE_PATH, pathList);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void procedureHomeDir()
	{
		String path = mGlobal.getFileManager().getCurrentDir();
		mCheckedStates.clear();
		mSelectedList.clear();

		// The microSD home is matched first and by prefix, as in changeActionTitle, so one that
		// lies under the internal home is still its own. The others are matched with contains.
		if (path.startsWith(mGlobal.getFileManager().getExternalHomeDir()))
		{
			updateListfromDir_async(LIST_TYPE_EXTERNAL_MEM_HOME, null);
		}
		else if (path.contains(mGlobal.getFileManager().getInternalHomeDir()))
		{
			updateListfromDir_async(LIST_TYPE_INTERNAL_MEM_HOME, null);

		}
		else if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE) && 
			path.contains(mGlobal.getFileManager().getOTGHomeDir()))
		{
			updateListfromDir_async(LIST_TYPE_OTG_MEM_HOME, null);
		}
	}

	/**
	 * Unchecks every ordinary row but keeps favorites checked and selected, then redraws the
	 * title.
	 */
	private void deselectAll()
	{
		mSelectedList.clear();
		int index;
		FileItem selectingItem;
		for (index = 0; index < mFileList.size(); index++)
		{

			selectingItem = mFileList.get(index);

			if (selectingItem.isFavoritesDir())
			{
				mListview.setItemChecked(index, true);

				mCheckedStates.put(index, true);
				mSelectedList.add(selectingItem);
			}
			else
			{
				mListview.setItemChecked(index, false);
				mCheckedStates.put(index, false);
			}
		}
		changeActionTitle();
	}

	/**
	 * Returning true consumes the event. While loading, that applies to both the path label and
	 * the list, so list touches do not reach mMultiCheckListener.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		boolean retValue = false;

		// if updating file list, block exit mode
		if (isUpdatingFileList())
		{
			retValue = true;
		}
		else
		{
			switch (v.getId())
			{
				case R.id.path:
					// On press the label's automatic scroll pauses and manual scrolling is
					// enabled; on release the label is selected again.
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						((ScrollTextView) v).pauseScroll();
						v.setSelected(false);
						((ScrollTextView) v).setMovementMethod(new ScrollingMovementMethod());
					}

					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						v.setSelected(true);
					}
					break;
				case R.id.listview_main:
					retValue = mMultiCheckListener.onTouch(v, event);
					break;
			}
		}

		return retValue;
	}

	/**
	 * Adds or removes the row's item in mSelectedList and redraws the title. It leaves
	 * mCheckedStates and the list view's checks as they are.
	 */
	public void setSelectedList(int position, boolean bChecked)
	{
		FileItem item = mFileList.get(position);

		if (bChecked)
		{
			if (mSelectedList.indexOf(item) == -1)
			{
				mSelectedList.add(item);
			}
		}
		else
		{
			if (mSelectedList.indexOf(item) != -1)
			{
				mSelectedList.remove(item);
			}
		}
		changeActionTitle();
	}

	/**
	 * Sorts mFileList in place using the favorite sort settings. The TYPE_MAIN_TYPE main option
	 * sorts by name; any other option uses the stored sort type index, with the stored ascending
	 * flag in both cases.
	 */
	private void sortList()
	{
		SettingDB settingDB = mGlobal.getSettingDB();

		if (settingDB.getProperty_FavSortingOption1() == SkyWheelSortingPickerHelper.TYPE_MAIN_TYPE)
		{
			FileSort.sort(mFileList, settingDB.isFavAscendingSort(),
					FileSort.SORT_NAME);
		}
		else
		{
			FileSort.sort(mFileList, settingDB.isFavAscendingSort(),
					settingDB.getFavSortTypeIndex());
		}
	}

	/**
	 * Starts a new task for every call; there is no guard here against a load already running.
	 * Only LIST_TYPE_SELECTED_DIR passes a real path; the others pass an empty string.
	 */
	private void updateListfromDir_async(int type, String path)
	{
		AsyncUpdateListfromDir listUpdater;

		switch (type)
		{
			case LIST_TYPE_INTERNAL_MEM_HOME:
				listUpdater = new AsyncUpdateListfromDir(LIST_TYPE_INTERNAL_MEM_HOME);
				listUpdater.execute("");
				break;
			case LIST_TYPE_EXTERNAL_MEM_HOME:
				listUpdater = new AsyncUpdateListfromDir(LIST_TYPE_EXTERNAL_MEM_HOME);
				listUpdater.execute("");
				break;
			case LIST_TYPE_OTG_MEM_HOME:
				listUpdater = new AsyncUpdateListfromDir(LIST_TYPE_OTG_MEM_HOME);
				listUpdater.execute("");
				break;
			case LIST_TYPE_CURR_DIR:
				listUpdater = new AsyncUpdateListfromDir(LIST_TYPE_CURR_DIR);
				listUpdater.execute("");
				break;
			case LIST_TYPE_SELECTED_DIR:
				listUpdater = new AsyncUpdateListfromDir(LIST_TYPE_SELECTED_DIR);
				listUpdater.execute(path);
				break;
			case LIST_TYPE_PREVIOUS_DIR:
				listUpdater = new AsyncUpdateListfromDir(LIST_TYPE_PREVIOUS_DIR);
				listUpdater.execute("");
				break;
			case LIST_TYPE_PARENT_DIR:
				listUpdater = new AsyncUpdateListfromDir(LIST_TYPE_PARENT_DIR);
				listUpdater.execute("");
				break;
			default:
				break;
		}
	}

	/**
	 * The circle is made visible in onPreExecute and hidden in onPostExecute, so this is true
	 * exactly while a load is between those two steps.
	 */
	public boolean isUpdatingFileList()
	{
		return (mProgCircle.getVisibility() == View.VISIBLE);
	}
}
