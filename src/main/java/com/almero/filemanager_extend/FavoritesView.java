/*
 * Shows the saved favourite folders as an icon grid or a list, and lets the user open, add,
 * remove, rename and re-sort them. Paths are loaded from SettingDB into one ArrayList that both
 * adapters read. A change to that list is followed by a sort, a write back through
 * setProperty_Favoritelist, and a notify of the adapter for the visible view. Long-press selection
 * runs through two MultiChoiceModeListener classes, which keep mSelectedList and a shared
 * SparseBooleanArray in step with the view's own check states. Renames run on an AsyncTask behind
 * a progress dialog, which re-sorts and persists when it finishes.
 */
package com.almero.filemanager_extend;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputFilter;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.filemanager_extend.dialog.SkyWheelSortingPicker;
import com.almero.filemanager_extend.dialog.SkyWheelSortingPickerDialog;
import com.almero.filemanager_extend.dialog.SkyWheelSortingPickerHelper;
import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.view.CustomCheckBox;
import com.almero.filemanager_extend.view.CustomListView;
import com.almero.filemanager_extend.view.CustomToast;
import com.almero.filemanager_extend.view.ExSpinner;
import com.almero.filemanager_extend.view.adapter.GridAdapter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Activity that acts as its own item-click, checkbox, touch and async-completion listener, so both
 * the list and the grid route events back into the same methods.
 */
public class FavoritesView extends Activity implements
		AdapterView.OnItemClickListener,
		CompoundButton.OnCheckedChangeListener, 
		View.OnTouchListener,
		OptionMenuActor.CompleteAsyncTaskListener
{
	private CustomListView mLvFavorites;
	private GridView mGvFavorites;
	private TextView mTvEmpty;
	private TextView mTvEmpty2;
	private ImageView mIvEmpty;
	/**
	 * Single list instance shared by both adapters and the selection callbacks. Code that
	 * refreshes it in place (for example the settings result path) clears and refills it rather
	 * than replacing it, so the adapters keep seeing it.
	 */
	private ArrayList<String> mFavoritesList;
	public FavoritesAdapter mFavoritesAdapter;
	public FavoritesGridAdapter mFavoritesGridAdapter;

	/**
	 * Last known orientation, set in onCreate and updated in onConfigurationChanged.
	 */
	private int mOrientation;

	private AlertDialog m_sortDlg = null;

	/**
	 * Bundle key under which onSaveInstanceState stores the selected indices as a string such as
	 * "0;2;".
	 */
	private static final String BUNDLE_SELECTED = "BUNDLE_SELECTED";
	/**
	 * Selection string restored from the saved state. It is consumed once by whichever action-mode
	 * callback starts next, then set back to null.
	 */
	private String mBundleSelected;
	public static final int REQ_MULTIFOLDERCHOOSER = 1;
	public static final int REQ_SETTING = 2;
	private AlertDialog.Builder sortDialog = null;
	private View dialogView = null;
	private ArrayAdapter<CharSequence> valueAdapter = null;
	private ArrayAdapter<CharSequence> typeAdapter = null;
	private ModeCallbackFavorites mModeCallbackFavo;
	private ModeCallbackFavoritesGrid mModeCallbackFavoGrid;
	private ActionBar mActionBar;
	private MultiCheckListener mMultiCheckListener;
	public CheckBox checkBox;
	/**
	 * Per-position check flags shared by both adapters, both mode callbacks and onCheckedChanged.
	 * It is cleared whenever an action mode ends.
	 */
	private SparseBooleanArray mCheckedStates;
	private static final int MAIN_MODE = 0;
	private static final int MULTI_MODE = 1;
	private Menu menu;
	/**
	 * MULTI_MODE while a selection action mode is open and MAIN_MODE otherwise. It controls
	 * whether list rows show their checkboxes.
	 */
	private int mCurrentMode = MAIN_MODE;
	/**
	 * Static display choice that reuses the mode constants: MAIN_MODE (0) shows the grid and
	 * MULTI_MODE (1) shows the list. Being static, it keeps its value across instances of this
	 * activity in the same process.
	 */
	public static int mViewMode = MAIN_MODE;
	/**
	 * True when the launching intent asked for a chosen path to be returned instead of opening
	 * MainView.
	 */
	private boolean mFromMainView = false;
	private OptionMenuActor mMenuActor;
	private SettingDB mDB;
	private Global mGlobal;
	/**
	 * Folders picked in the current selection, matched to mFavoritesList entries by absolute path.
	 * It is not cleared when the action mode ends, so rename and detail actions can still read it
	 * afterwards.
	 */
	private ArrayList<FileItem> mSelectedList;
	private AlertDialog progress_dlg;
	private AsyncRenameFiles mAsyncRenameFiles;
	private GridAdapter mGridAdapter;
	protected ButtonsKeyListener mButtonsKeyListener;
	/**
	 * Mode recorded on the first Enter or centre key-down, so the matching key-up can tell whether
	 * selection mode began during the press.
	 */
	private int mCurrentModeWhenKeyDown;

	/**
	 * Receives the wheel picker's result. For main types that the helper marks as inverse, the
	 * subtype is stored flipped: picker 0 is saved as 1 and 1 as 0. The sort menu handler applies
	 * the same flip when reopening, so the wheel shows the user's last choice.
	 */
	private SkyWheelSortingPickerDialog.OnSortSetListener SortPickerListener = new SkyWheelSortingPickerDialog.OnSortSetListener() {

		@Override
		public void onSortSet(SkyWheelSortingPicker view, int mainType, int subType) {
			mGlobal.getSettingDB().setProperty_FavSortingOption1(mainType);

			if (SkyWheelSortingPickerHelper.isInverseSortSubtype(mainType)) {
				if (subType == 0) {
					mGlobal.getSettingDB().setProperty_FavSortingOption2(1);
				} else {
					mGlobal.getSettingDB().setProperty_FavSortingOption2(0);
				}
			} else {
				mGlobal.getSettingDB().setProperty_FavSortingOption2(subType);
			}
			
			// Re-sorts the shared list, then notifies only the adapter of the view on screen. The
			// list adapter is used when mViewMode is MULTI_MODE and the grid adapter otherwise.
			sortFavoritesList();
			if (mViewMode == MULTI_MODE) {
				if(mFavoritesAdapter != null) mFavoritesAdapter.notifyDataSetChanged();
			} else {
				if(mFavoritesGridAdapter != null) mFavoritesGridAdapter.notifyDataSetChanged();
			}
		}
	};
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.favorites_view);

		Configuration config = getResources().getConfiguration();
		// Stored so onPrepareOptionsMenu and onConfigurationChanged can compare against it.
		mOrientation = config.orientation;

		mCurrentMode = MAIN_MODE;
		mGlobal = (Global)getApplicationContext();
		mDB = mGlobal.getSettingDB();

		mActionBar = getActionBar();
		mActionBar.setTitle(R.string.favorites);
		mActionBar.setDisplayHomeAsUpEnabled(true);

		mSelectedList = new ArrayList<FileItem>();
		// The list is sorted before any adapter exists, so the first draw already follows the
		// saved sort options.
		mFavoritesList = mDB.getProperty_Favoritelist();

		sortFavoritesList();
		
		mLvFavorites = (CustomListView)findViewById(R.id.listview_favorites);
		mGvFavorites = (GridView)findViewById(R.id.gridview_favorites);
		mTvEmpty = (TextView)findViewById(R.id.empty_favorites);
		mTvEmpty2 = (TextView)findViewById(R.id.empty_favorites_2);
		mIvEmpty = (ImageView)findViewById(R.id.empty_favorites_img);
		checkBox= (CheckBox) findViewById(R.id.check_box);
		
		// Must run before the visibility choice below, which depends on mViewMode.
		getViewmode();
		mMenuActor = new OptionMenuActor(FavoritesView.this);
		// Both adapters wrap the same mFavoritesList, so a sort or edit of that list shows up in
		// either view after a notify.
		mFavoritesAdapter = new FavoritesAdapter(this, R.layout.list_item_favorites, mFavoritesList);
		mFavoritesGridAdapter = new FavoritesGridAdapter(this, R.layout.grid_item_favorites, mFavoritesList);

		// MultiCheckListener is tied to the list view only. It gets checkbox changes from the list
		// adapter and scroll events from the list.
		mMultiCheckListener = new MultiCheckListener(this, mLvFavorites, mFavoritesAdapter);
		mFavoritesAdapter.setOnChangedCheckStateListener(mMultiCheckListener);
		mCheckedStates = new SparseBooleanArray();
		// The same SparseBooleanArray goes to both adapters, so a check made in one view is the
		// state the other reads.
		mFavoritesAdapter.setMultiCheckStates(mCheckedStates);
		mFavoritesGridAdapter.setMultiCheckStates(mCheckedStates);
		mLvFavorites.setOnScrollListener(mMultiCheckListener);

		initListView();
		initGridView();

		// With favourites present, the empty labels are hidden and only the view matching
		// mViewMode is shown. With none, the same view is shown but empty views are attached so
		// the framework displays the placeholder.
		if (mFavoritesList.size() > 0)
		{
			mTvEmpty.setVisibility(View.GONE);
			mTvEmpty2.setVisibility(View.GONE);
			mIvEmpty.setVisibility(View.GONE);
			
			if(mViewMode == MAIN_MODE)
			{
				mLvFavorites.setVisibility(View.GONE);
				mGvFavorites.setVisibility(View.VISIBLE);
			}
			else
			{
				mLvFavorites.setVisibility(View.VISIBLE);
				mGvFavorites.setVisibility(View.GONE);
			}
		}
		else
		{

			if(mViewMode == MAIN_MODE)
			{
				mLvFavorites.setVisibility(View.GONE);
				mGvFavorites.setVisibility(View.VISIBLE);
				// setEmptyView keeps a single view, so the second call leaves mTvEmpty2 as the
				// list's empty view.
				mLvFavorites.setEmptyView(mTvEmpty);
				mLvFavorites.setEmptyView(mTvEmpty2);
				mGvFavorites.setEmptyView(mIvEmpty);
			}
			else
			{
				mLvFavorites.setVisibility(View.VISIBLE);
				mGvFavorites.setVisibility(View.GONE);
				mLvFavorites.setEmptyView(mTvEmpty);
				mLvFavorites.setEmptyView(mTvEmpty2);
				mGvFavorites.setEmptyView(mIvEmpty);	
			}

			
		}

		// The saved selection is only held here. It is applied when the next action mode is
		// created, because the check states belong to that mode.
		if (savedInstanceState != null) {
			mBundleSelected = savedInstanceState.getString(BUNDLE_SELECTED);			
		}

		Intent i = getIntent();
		if (i != null) {
			// Defaults to false when the extra is absent. onItemClick uses it to choose between
			// returning a result and launching MainView.
			mFromMainView = i.getBooleanExtra("fromMainView", false);
		} else {
			mFromMainView = false;
		}

	}

	@Override
	protected void onDestroy() {

		if(mLvFavorites != null) mLvFavorites = null;		
		if(mTvEmpty != null) mTvEmpty = null;
		if(mTvEmpty2 != null) mTvEmpty2 = null;
		if(mIvEmpty != null) mIvEmpty = null;
		// Clearing the shared list also empties what both adapters see, so they are recycled right
		// after.
		if(mFavoritesList != null) { mFavoritesList.clear(); mFavoritesList = null; }
		if(mSelectedList != null) { mSelectedList.clear(); mSelectedList = null; }
		if(mFavoritesAdapter != null) { mFavoritesAdapter.recycle(); mFavoritesAdapter = null; }
		if(mFavoritesGridAdapter != null) { mFavoritesGridAdapter.recycle(); mFavoritesGridAdapter = null; }
		if(mDB != null) mDB = null;
		if(mGlobal != null) mGlobal = null;
		if(mActionBar != null) mActionBar = null;
		if(menu != null) menu = null;
		if(sortDialog != null) sortDialog = null;
		if(dialogView != null) dialogView = null;
		if(valueAdapter != null) valueAdapter = null;
		if(mModeCallbackFavo != null) mModeCallbackFavo = null;
		if(checkBox != null) checkBox = null;
		if(mCheckedStates != null) mCheckedStates = null;
		if(mBundleSelected != null) mBundleSelected = null;

		RecycleUtils.recursiveRecycle(getWindow().getDecorView());

		System.gc();

		super.onDestroy();
	}

	/**
	 * Only an open selection mode is saved, as favourite indices joined by ";". Example: selected
	 * folders at positions 0 and 2 give "0;2;". Nothing is written when the selection is empty.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		if (mCurrentMode == MULTI_MODE) {
			String mSelected = "";
			if (mSelectedList.size() > 0) {
				for (int i = 0; i < mSelectedList.size(); i++) {
					FileItem fi = mSelectedList.get(i);
					// Each selected item is matched against every favourite by absolute path, and
					// the index of each match is appended.
					for (int k = 0; k < mFavoritesList.size(); k++) {
						if (fi.getFile().getAbsolutePath().equals(mFavoritesList.get(k)))
							mSelected += k + ";";
					}
				}
				outState.putString(BUNDLE_SELECTED, mSelected);
			}
		}

		super.onSaveInstanceState(outState);
	}
	/**
	 * Wires the list to its adapter and to modal multi-choice, so a long press starts
	 * ModeCallbackFavorites. Item clicks, touches and hardware keys route back to this activity.
	 */
	public void initListView(){
		mModeCallbackFavo = new ModeCallbackFavorites();
		// initGridView replaces this listener with a new instance, so mButtonsKeyListener ends up
		// holding the grid's copy. The list keeps a reference to the one set here.
		mButtonsKeyListener = new ButtonsKeyListener();
		mLvFavorites.setAdapter(mFavoritesAdapter);
		mLvFavorites.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		mLvFavorites.setMultiChoiceModeListener(mModeCallbackFavo);
		mLvFavorites.setOnItemClickListener(this);
		mLvFavorites.setOnTouchListener(this);
		mLvFavorites.setOnKeyListener(mButtonsKeyListener);	
		mLvFavorites.setDivider(getResources().getDrawable(R.drawable.pt_list_divider_holo_light));
	}

	/**
	 * Same wiring as the list, with the grid callback. A GridView is not a ListView, so onTouch
	 * never forwards grid touches to MultiCheckListener.
	 */
	public void initGridView(){
		mModeCallbackFavoGrid = new ModeCallbackFavoritesGrid();
		mButtonsKeyListener = new ButtonsKeyListener();
		mGvFavorites.setAdapter(mFavoritesGridAdapter);
		mGvFavorites.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		mGvFavorites.setMultiChoiceModeListener(mModeCallbackFavoGrid);
		mGvFavorites.setOnItemClickListener(this);
		mGvFavorites.setOnTouchListener(this);
		mGvFavorites.setOnKeyListener(mButtonsKeyListener);	
	}


	/**
	 * Re-derives visibility from the current list size and mViewMode. Callers run it after
	 * anything that may have emptied or refilled the list. The empty state uses INVISIBLE for both
	 * collection views.
	 */
	private void updateView() {
		if (mFavoritesList.size() > 0) {
			mTvEmpty.setVisibility(View.GONE);
			mTvEmpty2.setVisibility(View.GONE);
			mIvEmpty.setVisibility(View.GONE);
			if(mViewMode == MULTI_MODE)
			{
				mLvFavorites.setVisibility(View.VISIBLE);
				mGvFavorites.setVisibility(View.GONE);
			}
			else
			{
				mLvFavorites.setVisibility(View.GONE);
				mGvFavorites.setVisibility(View.VISIBLE);
			}
		} else {
			mTvEmpty.setVisibility(View.VISIBLE);
			mTvEmpty2.setVisibility(View.VISIBLE);
			mIvEmpty.setVisibility(View.VISIBLE);
			mLvFavorites.setVisibility(View.INVISIBLE);
			mGvFavorites.setVisibility(View.INVISIBLE);
		}
	}


	/**
	 * Row adapter for the list view. Each row shows the folder name and a labelled path, plus a
	 * checkbox that is visible only while selection mode is open.
	 */
	class FavoritesAdapter extends ArrayAdapter<String> {
		private LayoutInflater inflater;
		private int layout;

		/**
		 * Points at the activity's shared check array once setMultiCheckStates has been called.
		 * Until then it is null and every getter reports unchecked.
		 */
		SparseBooleanArray mCheckedStates;
		private MultiCheckListener mCheckStateListener;

		public FavoritesAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = textViewResourceId;
		}

		@Override
		public String getItem(int position) {
			// Reads the outer list directly. This is the same object passed to super, so positions
			// agree with getCount.
			return mFavoritesList.get(position);
		}
		/**
		 * Replaces every occurrence of old_str, scanning left to right without overlap. Example:
		 * content "/a/b/a", old "/a", new "X": matches at 0 and 4 give "X" + "/b" + "X" = "X/bX".
		 * When nothing matches, the content is returned unchanged.
		 */
		private String replaceStr(String content, String old_str, String new_str)
		{
			StringBuffer sb = new StringBuffer();
			int from_idx = 0;
			int to_idx = -1;
			while (true)
			{
				to_idx = content.indexOf(old_str, from_idx);
				// No further match. The tail after the last match is appended only if one remains,
				// and the whole string is appended if there was never a match.
				if (to_idx < 0)
				{
					if (from_idx == 0)
						sb.append(content);
					else if (from_idx < content.length())
						sb.append(content.substring(from_idx));
					break;
				}

				sb.append(content.substring(from_idx, to_idx));
				sb.append(new_str);
				from_idx = to_idx + old_str.length();
			}

			return sb.toString();
		}

		/**
		 * Weak references to each view returned by getView. Views already collected come back as
		 * null in recycle().
		 */
		private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();

		public void recycle() {
			for (WeakReference<View> ref : mRecycleList) {
				RecycleUtils.recursiveRecycle(ref.get());
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(layout, parent, false);
			}

			// The path label swaps the first matching storage root (internal, then external, then
			// OTG when that feature is on) for a formatted label. pathstr stays null when none of
			// the roots appears in the path.
			String path = getItem(position);
			CustomCheckBox checkBox;
			TextView nameView = (TextView) convertView.findViewById(R.id.name_favo);
			TextView attrView = (TextView) convertView.findViewById(R.id.path_favo);
			checkBox= (CustomCheckBox) convertView.findViewById(R.id.check_box);
			checkBox.setOnCheckedChangeListener(FavoritesView.this);
			checkBox.setIndex(position);
			RelativeLayout checkArea = (RelativeLayout)convertView.findViewById(R.id.check_area);

			String pathstr = null;
			if(path.contains(mGlobal.getFileManager().getInternalHomeDir()))
				pathstr =  replaceStr(path, mGlobal.getFileManager().getInternalHomeDir(), String.format(getString(R.string.internal_pathform), mGlobal.getFileManager().getInternalHomeDir()));
			else if (path.contains(mGlobal.getFileManager().getExternalHomeDir()))
				pathstr =  replaceStr(path, mGlobal.getFileManager().getExternalHomeDir(), String.format(getString(R.string.external_pathform), mGlobal.getFileManager().getExternalHomeDir()));
			else if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE) &&  path.contains(mGlobal.getFileManager().getOTGHomeDir()))
				pathstr =  replaceStr(path, mGlobal.getFileManager().getOTGHomeDir(), String.format(getString(R.string.otg_pathform), mGlobal.getFileManager().getOTGHomeDir()));

			attrView.setText(pathstr);

			// In selection mode the checkbox mirrors the shared state and is not clickable itself.
			// Toggling goes through row clicks or the key listener below.
			if (mCurrentMode == MULTI_MODE) {
				checkBox.setVisibility(View.VISIBLE);
				checkArea.setVisibility(View.VISIBLE);
				if (mCheckedStates != null)
					checkBox.setChecked(mCheckedStates.get(position));
				checkBox.setClickable(false);
				checkBox.setOnKeyListener(new View.OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_ENTER) {
							if (event.getAction() == KeyEvent.ACTION_UP) {
								int focusPos = position;
								// Writes the inverted state and notifies MultiCheckListener with
								// the new value.
								setChecked(focusPos, !getCheckedState(focusPos) ? true : false, true);
							} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
								v.setPressed(true);
							}
							return true;
						} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
							if (event.getAction() == KeyEvent.ACTION_UP) {
								int focusPos = position;
								setChecked(focusPos, !getCheckedState(focusPos), true);
							}
						}

						return false;
					}
				});

			} else {
				checkBox.setVisibility(View.GONE);
				checkArea.setVisibility(View.GONE);
			}


			// The name is the text after the last slash. It is set only when a slash appears past
			// index 0, so for a path without one the recycled view keeps its old name text.
			int lastSlash = getItem(position).lastIndexOf("/");
			if(lastSlash>0)
				nameView.setText(getItem(position).substring(lastSlash+1));

			mRecycleList.add(new WeakReference<View>(convertView));
			return convertView;
		}

		public void setMultiCheckStates(SparseBooleanArray checkStates) {
			mCheckedStates = checkStates;
		}

		/**
		 * Binds an existing row's checkbox to the same key handling as getView and copies the
		 * shared state into it for nPos.
		 */
		private void setCheckBox(Context context, View view, final int nPos) {
			CheckBox checkBoxView ;
			checkBoxView = (CheckBox) view.findViewById(R.id.check_box);

			checkBoxView.setClickable(false);
			checkBoxView.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							int focusPos = nPos;
							setChecked(focusPos, !getCheckedState(focusPos) ? true : false, true);				
						} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
							v.setPressed(true);
						}
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							int focusPos = nPos;
							setChecked(focusPos, !getCheckedState(focusPos), true);
						}
					}
					return false;
				}
			});
			if (mCheckedStates != null)
				checkBoxView.setChecked(mCheckedStates.get(nPos));

		}

		/**
		 * Flips the stored flag. A position never set reads as false, so the first call stores
		 * true. When asked, it then reports the new value to the listener.
		 */
		public void setChecked(int position, boolean needNotify) {
			if (mCheckedStates != null) {
				mCheckedStates.put(position, !mCheckedStates.get(position));
				if (needNotify && mCheckStateListener != null) {
					mCheckStateListener.onChangedCheckState(position, mCheckedStates.get(position));
				}
			}
		}

		/**
		 * Stores an explicit state rather than flipping. Both overloads do nothing when no shared
		 * array has been attached.
		 */
		public void setChecked(int position, boolean checkState, boolean needNotify) {
			if (mCheckedStates != null) {
				mCheckedStates.put(position, checkState);
				if (needNotify && mCheckStateListener != null) {
					mCheckStateListener.onChangedCheckState(position, mCheckedStates.get(position));
				}
			}
		}

		/**
		 * Unchecked when no array is attached or the position was never stored.
		 */
		public boolean getCheckedState(int position) {
			return mCheckedStates != null ? mCheckedStates.get(position) : false;
		}
		public void setOnChangedCheckStateListener(MultiCheckListener listener) {
			mCheckStateListener = listener;
		}

	}


	@Override
	public void complete(int asyncType, File target) {
	}

	/**
	 * Hardware-key handler attached to both the list and the grid. It always returns false, so the
	 * views' own key handling still runs after it.
	 */
	private class ButtonsKeyListener implements android.view.View.OnKeyListener {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {

			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					// The grid shares this listener; its own item click checks the focused cell.
					if (mCurrentMode == MULTI_MODE && v == mLvFavorites) {
						// Toggles only when the mode on key-up equals the mode recorded at
						// key-down. An Enter press that began outside selection mode therefore
						// does not also flip the focused row.
						if (mCurrentModeWhenKeyDown == mCurrentMode) {
							// The focused row's state is read from the shared array and its
							// inverse is pushed through setItemChecked, which calls back into the
							// mode callback's onItemCheckedStateChanged.
							boolean isChecked = mCheckedStates.get(mLvFavorites.getSelectedItemPosition());
							mLvFavorites.setItemChecked(mLvFavorites.getSelectedItemPosition(), !isChecked ? true : false);
						}
					}
				} else if (event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getRepeatCount() == 0)
					mCurrentModeWhenKeyDown = mCurrentMode;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					// The centre key toggles on key-up without the key-down mode check used for
					// Enter.
					if (mCurrentMode == MULTI_MODE && v == mLvFavorites) {
							boolean isChecked = mCheckedStates.get(mLvFavorites.getSelectedItemPosition());
							mLvFavorites.setItemChecked(mLvFavorites.getSelectedItemPosition(), !isChecked ? true : false);
					}
				} else if (event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getRepeatCount() == 0)
					mCurrentModeWhenKeyDown = mCurrentMode;
			}

			return false;
		}
	}

	/**
	 * Cell adapter for the icon grid. Each cell shows only the folder name. Check states are
	 * shared with the list adapter but not drawn here.
	 */
	class FavoritesGridAdapter extends ArrayAdapter<String> {
		private LayoutInflater inflater;
		private int layout;

		SparseBooleanArray mCheckedStates;

		public FavoritesGridAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = textViewResourceId;
		}

		@Override
		public String getItem(int position) {
			// Indexes the outer list directly, like the list adapter.
			return mFavoritesList.get(position);
		}

		private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();

		public void recycle() {
			for (WeakReference<View> ref : mRecycleList) {
				RecycleUtils.recursiveRecycle(ref.get());
			}
		}

		/**
		 * Same all-occurrence replacement as the list adapter's copy.
		 */
		private String replaceStr(String content, String old_str, String new_str)
		{
			StringBuffer sb = new StringBuffer();
			int from_idx = 0;
			int to_idx = -1;
			while (true)
			{
				to_idx = content.indexOf(old_str, from_idx);
				if (to_idx < 0)
				{
					if (from_idx == 0)
						sb.append(content);
					else if (from_idx < content.length())
						sb.append(content.substring(from_idx));
					break;
				}

				sb.append(content.substring(from_idx, to_idx));
				sb.append(new_str);
				from_idx = to_idx + old_str.length();
			}

			return sb.toString();
		}
		


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(layout, parent, false);
			}

			// Cell views are reused through convertView, and each one returned is remembered
			// weakly so recycle() can release it later.
			String path = getItem(position);

			TextView nameView = (TextView) convertView.findViewById(R.id.name_griditem);

			String pathstr = null;
			if(path.contains(mGlobal.getFileManager().getInternalHomeDir()))
				pathstr = replaceStr(path, mGlobal.getFileManager().getInternalHomeDir(), String.format(getString(R.string.internal_pathform), mGlobal.getFileManager().getInternalHomeDir()));
			else if (path.contains(mGlobal.getFileManager().getExternalHomeDir()))
				pathstr =  replaceStr(path, mGlobal.getFileManager().getExternalHomeDir(), String.format(getString(R.string.external_pathform), mGlobal.getFileManager().getExternalHomeDir()));
			else if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE) && path.contains(mGlobal.getFileManager().getOTGHomeDir()))
				pathstr =  replaceStr(path, mGlobal.getFileManager().getOTGHomeDir(), String.format(getString(R.string.otg_pathform), mGlobal.getFileManager().getOTGHomeDir()));

			// Like the list rows, the name is set only when a slash appears past index 0.
			int lastSlash = getItem(position).lastIndexOf("/");
			if(lastSlash>0)
				nameView.setText(getItem(position).substring(lastSlash+1));

			mRecycleList.add(new WeakReference<View>(convertView));
			return convertView;
		}



		public void setMultiCheckStates(SparseBooleanArray checkStates) {
			mCheckedStates = checkStates;
		}


		public boolean getCheckedState(int position) {
			return mCheckedStates != null ? mCheckedStates.get(position) : false;
		}

	}


	/**
	 * Selection-mode callback for the list view. It keeps mSelectedList, the shared check array
	 * and the action bar title in step with the list's checked items.
	 */
	class ModeCallbackFavorites implements AbsListView.MultiChoiceModeListener{

		private ArrayAdapter<String> actionTitleAdapter;
		private ArrayList<String> actionList = new ArrayList<String>();
		private LayoutInflater actioninflater;
		private ExSpinner spTitle;
		private TextView tvdummy;
		private ActionMode mActionMode;
		/**
		 * Raised during select-all and lowered afterwards. No code in this class reads it.
		 */
		private boolean mDisableClickSound = false;

		/**
		 * Redraws the open action mode after a rotation. It requires onCreateActionMode to have
		 * run first, since that sets mActionMode.
		 */
		public void onConfigurationChanged(int orientation) {
			mActionMode.invalidate();
		}

		@Override
		public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
			// Entering selection mode makes list rows show checkboxes on their next bind.
			mCurrentMode = MULTI_MODE;

			mSelectedList.clear();

			// restore the selection saved in onSaveInstanceState
			if (mBundleSelected != null && mBundleSelected.length() > 0) {
				// Restores a saved selection. Each position is reset to false, then set true when
				// its index is listed. Example: "0;2;" with three favourites splits to ["0","2"]
				// (split drops the trailing empty piece), giving states {0:true, 1:false, 2:true}
				// and two FileItems.
				String[] ids = mBundleSelected.split(";");
				for (int j = 0; j < mFavoritesList.size(); j++) {
					mCheckedStates.put(j, false);
					for (int i = 0; i < ids.length; i++) {

						if (Integer.parseInt(ids[i]) == j) {
							mCheckedStates.put(j, true);
							mSelectedList.add(new FileItem(new File(mFavoritesList.get(j))));
						}
					}
				}
				mFavoritesAdapter.notifyDataSetChanged();
				mBundleSelected = null;
			}

			actioninflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			// Inflates the custom title: a focusable text view showing the count, and a hidden
			// spinner used as its drop-down.
			View layout = actioninflater.inflate(R.layout.multimode_title_layout_favorite,(ViewGroup)findViewById(R.id.root_multimode));

			tvdummy = (TextView)layout.findViewById(R.id.dummy_text);
			tvdummy.setFocusable(true);

			spTitle = (ExSpinner)layout.findViewById(R.id.spinner_multimode);
			spTitle.setVisibility(View.INVISIBLE);

			tvdummy.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// While MultiCheckListener reports a drag in progress, the title click is
					// ignored. Otherwise the spinner holds one action: select-all when some
					// favourites are unselected, deselect-all when all are. Example: 5 favourites,
					// 3 selected gives "select all".
					if(!mMultiCheckListener.isDragable()){
						if (mFavoritesList.size() > mSelectedList.size()) {
							actionList.clear();
							actionList.add(getString(R.string.select_all));
						} else if (mFavoritesList.size() == mSelectedList.size()) {
							actionList.clear();
							actionList.add(getString(R.string.deselect_all));
						}
						spTitle.performClick();
					}

				}
			});
			actionTitleAdapter = new ArrayAdapter<String>(FavoritesView.this, R.layout.spinner_text_layout, actionList);
			actionTitleAdapter.setDropDownViewResource(R.layout.spinner_text_layout);

			spTitle.setAdapter(actionTitleAdapter);


			spTitle.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// Deselect-all finishes the mode, and onDestroyActionMode then clears the
					// shared states.
					if (actionList.get(position).equals(getString(R.string.deselect_all))) {
						mode.finish();
					} else if (actionList.get(position).equals(getString(R.string.select_all))) {
						// mSelectedList is emptied first because each setItemChecked call below
						// reports back through onItemCheckedStateChanged, which adds the item
						// again. The list ends up holding every favourite exactly once.
						mSelectedList.clear();
						mDisableClickSound = true;
						for (int i=0; i < mFavoritesList.size(); i++) {
							mLvFavorites.setItemChecked(i, true);
						}
						mDisableClickSound = false;

					}

				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			spTitle.setFocusable(true);

			mode.setCustomView(layout);

			// Puts the restored count in the title right away. Without a restored selection, the
			// title is filled by the first check change.
			if(mSelectedList.size() > 0){
				actionList.clear();
				actionList.add(String.format(getString(R.string.n_selected), mSelectedList.size()));
				actionTitleAdapter.notifyDataSetChanged();
				tvdummy.setText(String.format(getString(R.string.n_selected), mSelectedList.size()));
			}

			mActionMode = mode;

			// The list gets multi-select styling and ignores plain clicks while the mode is open.
			// onDestroyActionMode restores the normal selector, click handling and divider.
			mLvFavorites.setSelector(R.drawable.list_selector_bg);
			mLvFavorites.setIgnoreClick(true);

			mMultiCheckListener.init();
			mLvFavorites.setDivider(getResources().getDrawable(R.drawable.pt_list_divider_holo_light_multi));
			
			return true;
			
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Back to normal mode. The options menu is rebuilt through the stored menu field, and
			// the shared check flags are cleared, while mSelectedList keeps its items until the
			// next mode starts.
			mCurrentMode = MAIN_MODE;
			onCreateOptionsMenu(menu);


			mCheckedStates.clear();
			mLvFavorites.setSelector(R.drawable.list_selector);
			mLvFavorites.setIgnoreClick(false);
			mLvFavorites.setDivider(getResources().getDrawable(R.drawable.pt_list_divider_holo_light));
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			// The menu is cleared and re-inflated on every prepare so repeated calls do not stack
			// items. Actions that do not apply to favourites are hidden, and delete is relabelled
			// to remove the entry from favourites.
			menu.clear();
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.list_select_menu, menu) ;
			menu.findItem(R.id.favorites).setVisible(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);			
			menu.findItem(R.id.cut).setVisible(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.findItem(R.id.copy).setVisible(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.findItem(R.id.zip).setVisible(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.findItem(R.id.unzip).setVisible(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.findItem(R.id.share).setVisible(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);			
			menu.findItem(R.id.delete)
			.setTitle(R.string.remove_from_favorites)
			.setIcon(R.drawable.actionbar_icon_favorite_clear_w)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.findItem(R.id.rename).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.findItem(R.id.details).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			
			// Removes the selected paths from the favourites list only. The folders on disk are
			// untouched. The mode is then closed and visibility refreshed in case the list became
			// empty.
			case R.id.delete:
				deleteProc();
				mode.finish();
				updateView();
				break;
			case R.id.rename:
				
				// The dialog reads mSelectedList later, which survives mode.finish() because
				// onDestroyActionMode only clears the check flags.
				displayRenameDialog();
				mode.finish();
				break;
			case R.id.details:
				// Details leaves the mode open and hands the current selection to the shared menu
				// actor.
				mMenuActor.action(OptionMenuActor.ACTION_DETAIL, mSelectedList);
				break;
			}
			return false;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {

			spTitle.dismiss();
			// The total comes from the list view's own count, which already includes this change.
			// It is used only for the title.
			int checkedCount = mLvFavorites.getCheckedItemCount();
			String item = mFavoritesList.get(position);
			File file = new File(item);


			// A favourite whose folder has vanished is dropped at once: removed by position, the
			// list re-sorted and persisted, the user told by name, and the mode closed.
			if (!file.exists()) {
				mFavoritesList.remove(position);
				sortFavoritesList();
				mDB.setProperty_Favoritelist(mFavoritesList);
				displayNotFoundDialog(item.substring(item.lastIndexOf("/")+1));
				mFavoritesAdapter.notifyDataSetChanged();
				mode.finish();
			} else {
				// Adds the item only when no selected entry has the same absolute path, so
				// repeated callbacks for one row never duplicate it. Unchecking removes the first
				// match, if any.
				if (checked) {
					int f;
					for (f = 0; f < mSelectedList.size(); f++) {
						if (mSelectedList.get(f).getFile().getAbsolutePath().equals(item)) {
							break;
						}
					}
					if (f >= mSelectedList.size())
						mSelectedList.add(new FileItem(file));
				} else {
					int f;
					for (f = 0; f < mSelectedList.size(); f++) {
						if (mSelectedList.get(f).getFile().getAbsolutePath().equals(item)) {
							break;
						}
					}
					if (f < mSelectedList.size())
						mSelectedList.remove(f);
				}

				// Mirrors the view's state into the shared array that getView reads for the
				// checkbox, then redraws the rows.
				mCheckedStates.put(position, checked);
				mFavoritesAdapter.notifyDataSetChanged();


				if(checkedCount > 0){
					actionList.clear();
					actionList.add(String.format(getString(R.string.n_selected), checkedCount));
					actionTitleAdapter.notifyDataSetChanged();
					tvdummy.setText(String.format(getString(R.string.n_selected), checkedCount));
				}
			}
		}

	}

	/**
	 * Selection-mode callback for the grid. It follows the list callback step for step but reads
	 * counts from the grid and leaves its selector and divider alone.
	 */
	class ModeCallbackFavoritesGrid implements AbsListView.MultiChoiceModeListener{

		private ArrayAdapter<String> actionTitleAdapter;
		private ArrayList<String> actionList = new ArrayList<String>();
		private LayoutInflater actioninflater;
		private ExSpinner spTitle;
		private TextView tvdummy;
		private ActionMode mActionMode;
		private boolean mDisableClickSound = false;

		/**
		 * Redraws the open grid action mode. It requires mActionMode to have been set by
		 * onCreateActionMode.
		 */
		public void onConfigurationChanged(int orientation) {
			mActionMode.invalidate();
		}

		@Override
		public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
			mCurrentMode = MULTI_MODE;

			mSelectedList.clear();

			// restore the selection saved in onSaveInstanceState
			if (mBundleSelected != null && mBundleSelected.length() > 0) {
				// Same index restore as the list callback, but it refreshes the grid adapter.
				String[] ids = mBundleSelected.split(";");
				for (int j = 0; j < mFavoritesList.size(); j++) {
					mCheckedStates.put(j, false);
					for (int i = 0; i < ids.length; i++) {

						if (Integer.parseInt(ids[i]) == j) {
							mCheckedStates.put(j, true);
							mSelectedList.add(new FileItem(new File(mFavoritesList.get(j))));
						}
					}
				}
				mFavoritesGridAdapter.notifyDataSetChanged();
				mBundleSelected = null;
			}

			actioninflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = actioninflater.inflate(R.layout.multimode_title_layout_favorite,(ViewGroup)findViewById(R.id.root_multimode));

			tvdummy = (TextView)layout.findViewById(R.id.dummy_text);
			tvdummy.setFocusable(true);

			spTitle = (ExSpinner)layout.findViewById(R.id.spinner_multimode);
			spTitle.setVisibility(View.INVISIBLE);

			tvdummy.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// Same one-item menu rule as the list: select-all while any favourite is
					// unselected, deselect-all when all are selected. It is skipped during a drag.
					if(!mMultiCheckListener.isDragable()){
						if (mFavoritesList.size() > mSelectedList.size()) {
							actionList.clear();
							actionList.add(getString(R.string.select_all));
						} else if (mFavoritesList.size() == mSelectedList.size()) {
							actionList.clear();
							actionList.add(getString(R.string.deselect_all));
						}
						spTitle.performClick();
					}

				}
			});
			actionTitleAdapter = new ArrayAdapter<String>(FavoritesView.this, R.layout.spinner_text_layout, actionList);
			actionTitleAdapter.setDropDownViewResource(R.layout.spinner_text_layout);

			spTitle.setAdapter(actionTitleAdapter);


			spTitle.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					if (actionList.get(position).equals(getString(R.string.deselect_all))) {
						mode.finish();
					} else if (actionList.get(position).equals(getString(R.string.select_all))) {
						// Clearing first keeps the callback-driven rebuild of mSelectedList free
						// of duplicates while every grid cell is checked.
						mSelectedList.clear();
						mDisableClickSound = true;
						for (int i=0; i < mFavoritesList.size(); i++) {
							mGvFavorites.setItemChecked(i, true);
						}
						mDisableClickSound = false;

					}

				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			spTitle.setFocusable(true);

			mode.setCustomView(layout);

			if(mSelectedList.size() > 0){
				actionList.clear();
				actionList.add(String.format(getString(R.string.n_selected), mSelectedList.size()));
				actionTitleAdapter.notifyDataSetChanged();
				tvdummy.setText(String.format(getString(R.string.n_selected), mSelectedList.size()));
			}

			mActionMode = mode;

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Back to normal mode: the options menu is rebuilt and the shared check flags cleared.
			// The grid has no selector or divider to restore.
			mCurrentMode = MAIN_MODE;
			onCreateOptionsMenu(menu);

			mCheckedStates.clear();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			// Rebuilt on each prepare with the same hidden items and relabelled remove action as
			// the list mode.
			menu.clear();
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.list_select_menu, menu) ;
			menu.findItem(R.id.favorites).setVisible(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);			
			menu.findItem(R.id.cut).setVisible(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.findItem(R.id.copy).setVisible(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.findItem(R.id.zip).setVisible(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.findItem(R.id.unzip).setVisible(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.findItem(R.id.share).setVisible(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);			
			menu.findItem(R.id.delete)
			.setTitle(R.string.remove_from_favorites)
			.setIcon(R.drawable.actionbar_icon_favorite_clear_w)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.findItem(R.id.rename).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.findItem(R.id.details).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			
			// Removes only favourite entries, closes the mode, then refreshes visibility.
			case R.id.delete:
				deleteProc();
				mode.finish();
				updateView();
				break;
			case R.id.rename:
				
				displayRenameDialog();
				mode.finish();
				break;
			case R.id.details:
				mMenuActor.action(OptionMenuActor.ACTION_DETAIL, mSelectedList);
				break;
			}
			return false;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {

			spTitle.dismiss();
			// Count taken from the grid's own checked items, used only for the title text.
			int checkedCount = mGvFavorites.getCheckedItemCount();
			String item = mFavoritesList.get(position);
			File file = new File(item);


			// A missing folder is removed by position, persisted and reported, and the grid mode
			// ends.
			if (!file.exists()) {
				mFavoritesList.remove(position);
				sortFavoritesList();
				mDB.setProperty_Favoritelist(mFavoritesList);
				displayNotFoundDialog(item.substring(item.lastIndexOf("/")+1));
				mFavoritesGridAdapter.notifyDataSetChanged();
				mode.finish();
			} else {
				// Keeps mSelectedList free of duplicate paths, then mirrors the state into the
				// shared array.
				if (checked) {
					int f;
					for (f = 0; f < mSelectedList.size(); f++) {
						if (mSelectedList.get(f).getFile().getAbsolutePath().equals(item)) {
							break;
						}
					}
					if (f >= mSelectedList.size())
						mSelectedList.add(new FileItem(file));
				} else {
					int f;
					for (f = 0; f < mSelectedList.size(); f++) {
						if (mSelectedList.get(f).getFile().getAbsolutePath().equals(item)) {
							break;
						}
					}
					if (f < mSelectedList.size())
						mSelectedList.remove(f);
				}

				mCheckedStates.put(position, checked);
				mFavoritesGridAdapter.notifyDataSetChanged();


				if(checkedCount > 0){
					actionList.clear();
					actionList.add(String.format(getString(R.string.n_selected), checkedCount));
					actionTitleAdapter.notifyDataSetChanged();
					tvdummy.setText(String.format(getString(R.string.n_selected), checkedCount));
				}
			}
		}

	}

	  /**
	   * Sorts path strings by looking up each File on disk. sort() picks only between the name and
	   * modified-date comparators.
	   */
	  public static class StringSort {
	        
	        public final static int SORT_NAME = 0;
	        public final static int SORT_MODIFIED_DATE = 1;

	        /**
	         * Byte-length comparators. File.length() returns 0 for paths that do not exist, so
	         * missing entries sort as empty.
	         */
	        private final static Comparator<String> sizeAscSortStr = new Comparator<String>() {
				
				@Override
				public int compare(String path1, String path2) {
					File file1 = new File(path1);
					File file2 = new File(path2);
					Long first = file1.length();
					Long second = file2.length();
					return first.compareTo(second);
				}
			};
			private final static Comparator<String> sizeDescSortStr = new Comparator<String>() {
				
				@Override
				public int compare(String path1, String path2) {
					File file1 = new File(path1);
					File file2 = new File(path2);
					Long first = file1.length();
					Long second = file2.length();
					return -first.compareTo(second);
				}
			};
			/**
			 * Case-insensitive comparison of the last path segment. The descending variant negates
			 * the result.
			 */
			private final static Comparator<String> nameAscSortStr = new Comparator<String>() {
				
				@Override
				public int compare(String path1, String path2) {
					File file1 = new File(path1);
					File file2 = new File(path2);
					return file1.getName().compareToIgnoreCase(file2.getName());
				}
			};
			private final static Comparator<String> nameDescSortStr = new Comparator<String>() {
				
				@Override
				public int compare(String path1, String path2) {
					File file1 = new File(path1);
					File file2 = new File(path2);
					return -file1.getName().compareToIgnoreCase(file2.getName());
				}
			};
			/**
			 * Compares last-modified times. A missing file reports 0 and so sorts as oldest.
			 */
			private final static Comparator<String> dateAscSortStr = new Comparator<String>() {
				
				@Override
				public int compare(String path1, String path2) {
					File file1 = new File(path1);
					File file2 = new File(path2);
					return Long.valueOf(file1.lastModified()).compareTo(
							Long.valueOf(file2.lastModified()));
				}
			};
			private final static Comparator<String> dateDescSortStr = new Comparator<String>() {
				
				@Override
				public int compare(String path1, String path2) {
					File file1 = new File(path1);
					File file2 = new File(path2);
					return -Long.valueOf(file1.lastModified()).compareTo(
							Long.valueOf(file2.lastModified()));
				}
			};
			/**
			 * Sorts in place and in a stable way, so equal names or times keep their current
			 * order. Any sortType other than SORT_NAME or SORT_MODIFIED_DATE throws.
			 */
			public static void sort(ArrayList<String> list, boolean isAsc, int sortType) {
	            
	            switch (sortType) {
	            case SORT_NAME:
	                Collections.sort(list, (isAsc) ? nameAscSortStr : nameDescSortStr );
	                break;
	            case SORT_MODIFIED_DATE:
	                Collections.sort(list, (isAsc) ? dateAscSortStr : dateDescSortStr);
	                break;
	            default:
	                throw new RuntimeException("cannot reach here in sort() method");
	            }
	           
	        }
	    }

	/**
	 * The chosen folders come back through onActivityResult under REQ_MULTIFOLDERCHOOSER.
	 */
	private void gotoMultiFolderChooser() {

		Intent intent = new Intent(this, MultiFolderChooser.class);
		startActivityForResult(intent, REQ_MULTIFOLDERCHOOSER);
	}




	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so the action-mode callbacks can rebuild this menu when selection ends. clear()
		// lets repeated calls start from an empty menu.
		this.menu =menu;
		menu.clear();

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.favorites_action_menu, menu) ;

		// These three entries are kept in the overflow rather than on the action bar.
		menu.findItem(R.id.favor_view_options).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.findItem(R.id.favor_capacity).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);	
		menu.findItem(R.id.favor_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);	

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(mOrientation != Configuration.ORIENTATION_LANDSCAPE) { }
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// The Up button simply closes this screen.
		case android.R.id.home:
			finish();
			break;
		case R.id.favor_add:
			gotoMultiFolderChooser();
			break;
		case R.id.favor_view_options:
			displayViewOptionDialog();
			break;
		case R.id.favor_sort:
		{
			// Stored options are read and, for inverse main types, the subtype is flipped back
			// before being shown. Example: stored 1 is shown as 0, matching what the user picked
			// in onSortSet.
			int sortOption1 = mGlobal.getSettingDB().getProperty_FavSortingOption1();
			int sortOption2 = mGlobal.getSettingDB().getProperty_FavSortingOption2();
			if (SkyWheelSortingPickerHelper.isInverseSortSubtype(sortOption1)) {
				if (sortOption2 == 0) {
					sortOption2 = 1;
				} else {
					sortOption2 = 0;
				}
			}

			m_sortDlg = new SkyWheelSortingPickerDialog(this, SortPickerListener, sortOption1, sortOption2, SkyWheelSortingPickerHelper.SORT_DLG_TYPE_FAVORITE);
			m_sortDlg.show();
			break;
		}
		case R.id.favor_capacity:
		{
			// Capacity opens without expecting a result. Settings uses startActivityForResult so
			// REQ_SETTING can reload favourites and view mode on return.
			Intent iCapacity = new Intent(this, CapacityView.class);
			startActivity(iCapacity);
		}
		break;
		case R.id.favor_settings:
		{	Intent iSetting = new Intent(this, SettingView.class);
		startActivityForResult(iSetting, REQ_SETTING);
		break;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		CustomCheckBox customCheckBox = (CustomCheckBox) buttonView;
		mCheckedStates.put(customCheckBox.getIndex(), isChecked);
		if (mLvFavorites.isItemChecked(customCheckBox.getIndex()) != isChecked) {
			mLvFavorites.setItemChecked(customCheckBox.getIndex(), isChecked);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the list, and only during selection mode, hands touches to MultiCheckListener.
		// Returning false otherwise lets normal scrolling and clicks proceed.
		if (v instanceof ListView) {
			if (mCurrentMode == MULTI_MODE) {
				return mMultiCheckListener.onTouch(v, event);
			}
		}
		return false;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_MULTIFOLDERCHOOSER: {

			// New folders are merged without duplicates and persisted, then the list is re-sorted
			// and visibility refreshed.
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<String> list = data.getStringArrayListExtra(MultiFolderChooser.EXTRA_FILE_PATH);
				addFavoritesProc(list);
				sortFavoritesList();
				updateView();

			}

		}
		break;
		case REQ_SETTING:
		{
			// Runs whatever the result code is. The same list instance is refilled from the
			// database so both adapters keep their reference, and the view mode is re-read in case
			// settings changed it.
			mFavoritesList.clear();
			mDB.getProperty_Favoritelist(mFavoritesList);
			getViewmode();
			changeViewMode(mViewMode);
			sortFavoritesList();
			updateView();
			if(mViewMode == MULTI_MODE)
				mFavoritesAdapter.notifyDataSetChanged();
			else
				mFavoritesGridAdapter.notifyDataSetChanged();

		}
		break;
		}
	}

	/**
	 * Adds each incoming path that is not already a favourite, using an exact string match.
	 * Example: existing [A, B], incoming [B, C] adds only C, and the toast reports 1. The list is
	 * persisted before the caller re-sorts it.
	 */
	private void addFavoritesProc(ArrayList<String> list) {
		int count = 0;

		for (String favoPath : list)
		{
			int i;
			for (i = 0; i < mFavoritesList.size(); i++)
			{
				if (favoPath.equals(mFavoritesList.get(i)))
					break;
			}

			if (i == mFavoritesList.size()) {
				mFavoritesList.add(favoPath);
				count++;
			}
		}

		mDB.setProperty_Favoritelist(mFavoritesList);

		if(mViewMode == MULTI_MODE)
			mFavoritesAdapter.notifyDataSetChanged();
		else
			mFavoritesGridAdapter.notifyDataSetChanged();

		CustomToast toast = new CustomToast(FavoritesView.this, String.format(getString(R.string.n_folder_favorites), count), Toast.LENGTH_SHORT);

		toast.show();
	}


	/**
	 * Two-spinner sort dialog. Stored option 0 to 2 selects the first field entry and 3 the
	 * second; OK writes 0 or 1 back along with the type position, then re-sorts and refreshes both
	 * adapters.
	 */
	private void showSortDialog() {

		dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_sorting, null);
		sortDialog = new AlertDialog.Builder(this);

		sortDialog.setTitle(getString(R.string.sorting_options));
		sortDialog.setView(dialogView);

		ArrayList<CharSequence> valueList = new ArrayList<CharSequence>();

		valueList.add(getString(R.string.sort_name));
		valueList.add(getString(R.string.sort_date));

		valueAdapter = new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_dropdown_item,valueList);
		typeAdapter = ArrayAdapter.createFromResource(this, R.array.type, android.R.layout.simple_spinner_dropdown_item);

		final Spinner spValue = (Spinner)dialogView.findViewById(R.id.spinner_sortValue);
		final Spinner spType = (Spinner)dialogView.findViewById(R.id.spinner_sortType);

		spValue.setAdapter(valueAdapter);
		spType.setAdapter(typeAdapter);

		switch (mDB.getProperty_FavSortingOption1()) {
		case 0:
		case 1:
		case 2:
			spValue.setSelection(0);
			break;
		case 3:
			spValue.setSelection(1);
			break;
		}

		spType.setSelection(mDB.getProperty_FavSortingOption2());

		sortDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				switch (spValue.getSelectedItemPosition()) {
				case 0:
					mDB.setProperty_FavSortingOption1(0);
					break;
				case 1:
					mDB.setProperty_FavSortingOption1(1);
					break;
				}

				mDB.setProperty_FavSortingOption2(spType.getSelectedItemPosition());
				sortFavoritesList();
				if(mFavoritesAdapter != null) mFavoritesAdapter.notifyDataSetChanged();
				if(mFavoritesGridAdapter != null) mFavoritesGridAdapter.notifyDataSetChanged();
			}
		});
		sortDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		sortDialog.show();

	}

	/**
	 * Item positions line up with the mode constants: icon view at 0 is MAIN_MODE (grid) and list
	 * view at 1 is MULTI_MODE (list). The tapped index is passed straight to changeViewMode and
	 * saved as 0 or 1.
	 */
	private void displayViewOptionDialog() {
		String[] items = { getString(R.string.icon_view), getString(R.string.list_view) };

		new AlertDialog.Builder(this)
		.setTitle(R.string.view_options)
		.setSingleChoiceItems(items, mViewMode, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				changeViewMode(which);

				if(mViewMode == MAIN_MODE){
					mGlobal.getSettingDB().setProperty_FavViewOption(0);
				}else if(mViewMode == MULTI_MODE){
					mGlobal.getSettingDB().setProperty_FavViewOption(1);
				}

			}
		}).show();
	}

	/**
	 * Shows the view for the new mode and redraws its adapter. With no favourites both views are
	 * hidden and the empty placeholders are left as they were.
	 */
	private void changeViewMode(int viewMode) {
		mViewMode = viewMode;


		if(mFavoritesList.size() != 0){
			mTvEmpty.setVisibility(View.INVISIBLE);
			mTvEmpty2.setVisibility(View.INVISIBLE);
			mIvEmpty.setVisibility(View.INVISIBLE);

			if(mViewMode == MULTI_MODE){
				mLvFavorites.setVisibility(View.VISIBLE);
				mGvFavorites.setVisibility(View.GONE);
				mFavoritesAdapter.notifyDataSetChanged();
			}else{
				mLvFavorites.setVisibility(View.GONE);
				mGvFavorites.setVisibility(View.VISIBLE);
				mFavoritesGridAdapter.notifyDataSetChanged();
			}
		} else {
			mLvFavorites.setVisibility(View.GONE);
			mGvFavorites.setVisibility(View.GONE);
		}
	}

	/**
	 * Accepts only stored values 0 and 1. Any other value leaves static mViewMode unchanged,
	 * keeping the previous setting or its MAIN_MODE default.
	 */
	private void getViewmode()
	{
		int viewOption = mGlobal.getSettingDB().getProperty_FavViewOption();
		if(viewOption == MAIN_MODE){
			mViewMode = MAIN_MODE;
		}
		else if(viewOption == MULTI_MODE){
			mViewMode = MULTI_MODE;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig) ;

		mOrientation = newConfig.orientation;

		// Outside selection the options menu is redrawn. Inside it, only the callback of the view
		// on screen is told, and that callback must already have an action mode.
		if (mCurrentMode == MAIN_MODE) {
			invalidateOptionsMenu();
		} else if(mCurrentMode == MULTI_MODE){
			if(mViewMode == MULTI_MODE)
				mModeCallbackFavo.onConfigurationChanged(mOrientation);
			else
				mModeCallbackFavoGrid.onConfigurationChanged(mOrientation);
		}

		if( newConfig.orientation != Configuration.ORIENTATION_PORTRAIT)
		{
			int orientation = newConfig.orientation;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long id) {
		// The adapter's item is the stored path string.
		String folderPath = arg0.getItemAtPosition(position).toString();

		// A missing folder is dropped: removed by position, re-sorted, persisted, and reported by
		// its last path segment.
		if (!new File(folderPath).exists()) {
			mFavoritesList.remove(position);
			sortFavoritesList();
			mDB.setProperty_Favoritelist(mFavoritesList);
			displayNotFoundDialog(folderPath.substring(folderPath.lastIndexOf("/")+1));

			if(mViewMode == MULTI_MODE)
				mFavoritesAdapter.notifyDataSetChanged();
			else
				mFavoritesGridAdapter.notifyDataSetChanged();

		} else {
			if (mFromMainView) {
				// The launching intent's extras cannot be null here, because mFromMainView is true
				// only when that intent carried the boolean extra. They are copied into the result
				// with the chosen path added.
				Bundle extras = getIntent().getExtras();
				extras.putString("path", folderPath);
				Intent i = new Intent();
				i.putExtras(extras);
				setResult(RESULT_OK, i);
				finish();
			}
			else {
				File targetFile = new File(folderPath);
				// An existing but unreadable folder gets a toast. Otherwise MainView is started
				// and told which path to open.
				if(!targetFile.canRead()) {
					new CustomToast(FavoritesView.this, R.string.cannot_read_folder, Toast.LENGTH_SHORT).show();
				}else {
					Intent intent = new Intent(FavoritesView.this, MainView.class);
					intent.putExtra("fromFavorites", true);
					intent.putExtra("com.almero.filemanager_extend.FileManager.GOTO_TARGET_PATH", folderPath);
					startActivity(intent);
				}
			}
		}

	}

	private void displayNotFoundDialog(String msg) {
		new AlertDialog.Builder(this)
		.setTitle(R.string.path_not_found)
		.setMessage(String.format(getString(R.string.cannot_find_folder_favorites), msg))
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Refreshing on OK shows the empty state if the removed entry was the last one.
				updateView();
			}
		})
		.show();
	}


	/**
	 * Sorts the shared list in place. Callers notify the adapters themselves. When option 1 equals
	 * the helper's TYPE_MAIN_TYPE the sort is by name; otherwise the database's type index must be
	 * 0 or 1, or StringSort throws.
	 */
	private void sortFavoritesList(){
		if(mDB.getProperty_FavSortingOption1() == SkyWheelSortingPickerHelper.TYPE_MAIN_TYPE){			
			StringSort.sort(mFavoritesList, mDB.isFavAscendingSort(), StringSort.SORT_NAME);
		}
		else{
			StringSort.sort(mFavoritesList, mDB.isFavAscendingSort(), mDB.getFavSortTypeIndex());
		}
	}

	/**
	 * Removes each selected path string from the favourites and counts once per selected item,
	 * then re-sorts, reports, persists and redraws. An empty selection changes nothing and shows
	 * no toast.
	 */
	private void deleteProc() {

		int count = 0;

		if (mSelectedList.size() > 0) {

			for (FileItem item : mSelectedList) {
				mFavoritesList.remove(item.getFile().getAbsolutePath());
				count++;
			}
			sortFavoritesList();
			CustomToast toast = new CustomToast(FavoritesView.this, String.format(getString(R.string.n_deleted_favorites), count), Toast.LENGTH_SHORT);
			toast.show();
			mDB.setProperty_Favoritelist(mFavoritesList);

			if(mViewMode == MULTI_MODE)
				mFavoritesAdapter.notifyDataSetChanged();
			else
				mFavoritesGridAdapter.notifyDataSetChanged();

		}
	}


	/**
	 * Renames only the first selected favourite. The field is pre-filled with its last path
	 * segment, with the cursor at the end.
	 */
	private void displayRenameDialog() {

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.rename_dlg,
				(ViewGroup) findViewById(R.id.root_rename));
		final EditText rename= (EditText)layout.findViewById(R.id.input_rename);
		final Button negativeBtn  = (Button)layout.findViewById(R.id.negativeBtn_rename);
		final Button positiveBtn = (Button)layout.findViewById(R.id.positiveBtn_rename);

		rename.setText(mSelectedList.get(0).getFile().getAbsolutePath().substring( mSelectedList.get(0).getFile().getAbsolutePath().lastIndexOf("/") +1 ));
		rename.setSelection(rename.length());


		final AlertDialog dlg	=	new AlertDialog.Builder(this).setTitle(R.string.rename).setView(layout).create();

		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); 
		dlg.show();

		// The file-name input filter is applied after the dialog is shown, so it governs typing
		// from then on.
		InputFilter[] filters = new InputFilter[] { mGlobal.getFileManager().fileNameFilter };
		rename.setFilters(filters);


		negativeBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				dlg.dismiss();
			}
		});
		positiveBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				// Validation runs against the parent folder. Codes -1 to -5 each map to one
				// message and keep the dialog open, and any other value proceeds. The trimmed name
				// feeds only the already-exists message, while validation and the rename take the
				// text as typed.
				String newName = Global.trimFolderName(rename.getText().toString());
				String path = mSelectedList.get(0).getFile().getAbsolutePath();
				String folderName = path.substring(0 , path.lastIndexOf('/'));
				int retNameValue = mGlobal.isValidName(folderName,rename.getText().toString());


				if (retNameValue == -1) {
					CustomToast t = new CustomToast(FavoritesView.this,
							getString(R.string.input_name),
							Toast.LENGTH_SHORT);
					t.show();
				} else if (retNameValue == -2) {
					CustomToast t = new CustomToast(FavoritesView.this,
							getString(R.string.input_file_name),
							Toast.LENGTH_SHORT);
					t.show();
				}
				else if (retNameValue == -3) {
					CustomToast t = new CustomToast(FavoritesView.this,
							getString(R.string.cant_start_with_dot),
							Toast.LENGTH_SHORT);
					t.show();
				}
				else if (retNameValue == -4) {
					CustomToast t = new CustomToast(FavoritesView.this,
							getString(R.string.cant_end_with_dot),
							Toast.LENGTH_SHORT);
					t.show();
				}
				else if (retNameValue == -5) {

					CustomToast t = new CustomToast(FavoritesView.this,
							String.format(
									getString(R.string.file_already_exist),
									newName), Toast.LENGTH_SHORT);
					t.show();

				} else {
					// The keyboard is hidden before the dialog goes away, and the rename then
					// starts with its progress dialog.
					hideIME(rename.
							getWindowToken());
					dlg.dismiss();
					createRenameProgressDlg(rename.getText().toString());
				}
			}
		});

	}

	private void hideIME(IBinder token) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(token, 0);
	}

	/**
	 * Totals the work for the progress bar: 1 per plain file, and the second element of
	 * getDirFileNum for each directory. Example: one file plus a directory reporting 7 there gives
	 * 8.
	 */
	private int getTotalFileNum(ArrayList<FileItem> list) {

		int retTotal = 0;

		for (FileItem tmpItem : list) {
			if (tmpItem.getFile().isDirectory()) {
				retTotal += mGlobal.getFileManager().getDirFileNum(tmpItem.getFile())[1];
			} else {
				retTotal += 1;
			}
		}

		return retTotal;
	}

	/**
	 * Builds the progress dialog, then starts the task with the new name as its only parameter.
	 * Both the cancel button and any dismissal cancel the task, and cancelling one that has
	 * already finished has no effect.
	 */
	private void createRenameProgressDlg(String newName) {
		int totalFileNum = getTotalFileNum(mSelectedList);

		View layout = LayoutInflater.from(this).inflate(R.layout.paste_dlg, null);


		final TextView msg = (TextView)layout.findViewById(R.id.msg_paste_dlg);
		final ProgressBar progressbar = (ProgressBar) layout.findViewById(R.id.progress_paste_dlg);
		final TextView tvCountPaste = (TextView) layout.findViewById(R.id.msg_count_paste_dlg);
		final TextView tvNamePaste = (TextView) layout.findViewById(R.id.name_paste_dlg);
		// The task holds the dialog's own views so progress updates can write to them directly.
		mAsyncRenameFiles = new AsyncRenameFiles(mSelectedList.size(), totalFileNum, progressbar, tvCountPaste,tvNamePaste);



		String dlgTitle = getString(R.string.rename);
		msg.setText(R.string.rename);
		progress_dlg = new AlertDialog.Builder(this).setTitle(dlgTitle)
				.setView(layout)
				.setCancelable(true)
				.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						if(mAsyncRenameFiles != null){
						mAsyncRenameFiles.cancel(true);	}

					}
				}).create();

		progress_dlg.setCanceledOnTouchOutside(false);
		progress_dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(mAsyncRenameFiles != null) mAsyncRenameFiles.cancel(true);
			}
		});
		progress_dlg.show();
		mAsyncRenameFiles.execute(new String[] {newName});
	}


	/**
	 * Renames the selected favourites off the UI thread. It updates the matching entries of the
	 * shared list and reports progress into the dialog's views.
	 */
	public class AsyncRenameFiles extends AsyncTask<String, Bundle, Integer> {
		final int RETURN_SUCCESS = 0;
		final int RETURN_EXIST = 1;
		private int mFileNum;
		private int mTotalFileNum;
		private int mRenameCount;
		private int mRenamedNum;
		private String mFileName;
		private ProgressBar mProgressBar ;
		private TextView tvRenameCount;
		private TextView tvFileName;
		public AsyncRenameFiles(int fileNum, int totalFileNum, ProgressBar progressBar, TextView renameCount,TextView fileName) {
			mFileNum = fileNum;
			mTotalFileNum = totalFileNum;
			mRenameCount = 0;
			mRenamedNum = 0;
			mProgressBar = progressBar;
			tvRenameCount = renameCount;
			tvFileName= fileName;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * AsyncTask runs this instead of onPostExecute after a cancel. The field is dropped and
		 * the dialog closed. The list is not re-sorted or persisted here.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();

			mAsyncRenameFiles = null;
			if (progress_dlg != null) {
				progress_dlg.dismiss();

			}
		}


		/**
		 * Each selected folder is renamed in turn, using the base name for the first success and
		 * "(n)" after n successes. Example: three folders renamed to "Docs" become Docs, Docs(1),
		 * Docs(2). fileExt stays empty, so nothing is appended after the suffix.
		 */
		protected Integer doInBackground(String... params) {

			String fileExt = new String();
			String path = new String();
			String replace;

			if (mSelectedList.size() > 0) {

				mFileName = params[0];

				for (FileItem f : mSelectedList) {
					fileExt = "";
					path = f.getFile().getAbsolutePath();

					// A cancel is noticed only between items. Any folder already renamed stays
					// renamed.
					if (isCancelled()) {
						return RETURN_SUCCESS;
					}

					if (mRenameCount == 0) {
						replace = "";
					} else {
						replace = String.format("(%d)", mRenameCount);
					}

					// Stops the whole run at the first target name that already exists. Renames
					// done before it are kept.
					if (new File(path.substring(0, path.lastIndexOf("/") + 1) + mFileName + replace).exists()) {
						return RETURN_EXIST;
					}

					if (mGlobal.getFileManager().renameTarget(this, f.getFile(), mFileName + replace + fileExt) == 0) {
						// A return value of 0 from renameTarget is treated as success. The old
						// absolute path is then located in the favourites so its entry can be
						// updated.
						int index = mFavoritesList.indexOf(f.getFile().getAbsolutePath());
						// Set in place, so the shown list never shrinks on this worker thread.
						mFavoritesList.set(index, path.substring(0, path.lastIndexOf("/") + 1) + mFileName + replace);
						mRenameCount++;
						renamePublishProgress();				
					}
				}
			}

			return RETURN_SUCCESS;
		}

		/**
		 * Counter behind the progress bar. Only this method increments it.
		 */
		public void plusTotalRenamedNum() {
			mRenamedNum++;
		}

		/**
		 * Public wrapper, because publishProgress is protected final in AsyncTask. The bundle
		 * carries nothing; onProgressUpdate reads the task's fields instead.
		 */
		public void renamePublishProgress() {

			Bundle bundle = new Bundle();
			publishProgress(bundle);
		}

		protected void onProgressUpdate(Bundle... progress) {
			super.onProgressUpdate(progress);

			int count = mRenameCount;

			// Shows successes over selected items, for example "2/3".
			tvRenameCount.setText(String.format("%d", count)+"/"+mFileNum);
			tvFileName.setText(mFileName);

			// Percent is mRenamedNum*100/mTotalFileNum, for example 3 of 12 gives 25. A zero total
			// shows 0 instead of dividing.
			if (mTotalFileNum != 0) {
				mProgressBar.setProgress(mRenamedNum*100 / mTotalFileNum);				
			} else {
				mProgressBar.setProgress(0);
			}
		}

		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Closing the dialog also fires its dismiss listener, whose cancel on this finished
			// task has no effect.
			progress_dlg.dismiss();

			if (result == RETURN_EXIST) {
				CustomToast t = new CustomToast(FavoritesView.this,
						String.format(
								getString(R.string.file_already_exist),
								mFileName), Toast.LENGTH_SHORT);
				t.show();
			} else {
				CustomToast t = new CustomToast(FavoritesView.this,
						String.format(
								getString(R.string.n_renamed),
								mRenameCount), Toast.LENGTH_SHORT);
				t.show();
			}

			// The counter is reset and the list re-sorted, since new names can change the order.
			// The visible adapter is redrawn and the renamed paths persisted.
			mRenameCount = 0;
			sortFavoritesList();

			if(mViewMode == MULTI_MODE)
				mFavoritesAdapter.notifyDataSetChanged();
			else
				mFavoritesGridAdapter.notifyDataSetChanged();

			mDB.setProperty_Favoritelist(mFavoritesList);
		}
	}
}
