package com.almero.filemanager_extend;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.IBinder;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import com.almero.filemanager_extend.dialog.SkyWheelSortingPickerDialog;
import com.almero.filemanager_extend.dialog.SkyWheelSortingPickerHelper;
import com.almero.filemanager_extend.mtphost.MtpManager;
import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.search.view.SearchInMain;
import com.almero.filemanager_extend.view.CustomListView;
import com.almero.filemanager_extend.view.CustomToast;
import com.almero.filemanager_extend.view.adapter.MultiCheckAdapter;
import java.util.List;

public class MainView extends FileBrowserActivity
	implements AdapterView.OnItemClickListener, View.OnClickListener, 
						View.OnTouchListener, NfcAdapter.CreateBeamUrisCallback, OptionMenuActor.CompleteAsyncTaskListener {

	/**
	 * Static, so every instance of this activity shares one mode; -1 until a mode is set.
	 */
	public static int mCurrentMode = -1;

	private List<FileItem> mFileList;
	private List<FileItem> mSearchList;
	private List<FileItem> mPastedList;
	private List<FileItem> mZipList;
	public int mCollectionMode = 0;
	public boolean mReturnToCollection = false;

	private int mOrientation = 0;
	private int mOldOrientation = 0;

	private TextView mTvdummy;
	private TextView mCollectionTitle;

	private TextView mTvEmpty;
	private ImageView mIvEmpty;

	private CustomListView mListview;
	private GridView mGridview;

	private boolean mExitConfirm = false;

	private ApplicationExecutor applicationExecutor;
	private ApplicationExecutorMTP mApplicationExecutorMTP;

	private ModeCallbackList mModeCallbackList;
	private ModeCallbackGrid mModeCallbackGrid;

	private SparseBooleanArray mCheckedStates;

	public MtpManager mtpManager;

	private AsyncUpdateListfromDir mListUpdater;

	private AlertDialog m_sortDlg = null;

	private AlertDialog m_unzipDlg = null;
	private AlertDialog m_zipDlg = null;
	private SearchInMain searchInMain;
	private OptionMenuActor mMenuActor;

	private EditText mUnzipFolderEditText;
	private EditText mZipNameEditText;

	private Menu mMenu;
	private boolean mIsRefresh = false;
	private MenuItem mSearchMenuItem;
	private boolean mNeedUpdateFileList = false;

	private boolean mIsExistPaste = false;
	private boolean mIsCut = false; // false is copy and true is cut

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    super.onPrepareOptionsMenu(menu);
	    if (mCurrentMode == 0) {
	    	if (mIsExistPaste) {
	    		menu.findItem(4).setVisible(true);
	     		menu.findItem(4).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	    		if (mIsCut) {	
	    			menu.findItem(5).setVisible(false);
	    			menu.findItem(6).setVisible(true);

	    		}else {
	    			menu.findItem(5).setVisible(true);
	    			menu.findItem(6).setVisible(false);

	    		}
	    	}else {
	    		menu.findItem(4).setVisible(false);
	     		menu.findItem(4).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

	     		menu.findItem(5).setVisible(false);
	     		menu.findItem(6).setVisible(false);

	     		if ((mCollectionMode == 0) || mReturnToCollection) {	
	        		menu.findItem(9).setVisible(true);
					menu.findItem(8).setVisible(false);
				} else {	
	        		menu.findItem(9).setVisible(false);
					menu.findItem(8).setVisible(false);
				}

			}

		    // This runs after the paste branch so, on an MTP device, it hides items 8 and 2
		    // whatever that branch set, and also item 9 when the device is a camera.
		    if (mtpManager.getMtpModeSelected()) {	
		    	menu.findItem(8).setVisible(false);
		    	menu.findItem(2).setVisible(false);
				if (mtpManager.isCamera())
		    		menu.findItem(9).setVisible(false);
			}
	    }

	    searchInMain.onPrepareOptionsMenu(menu);
	    // Collection mode 7 opens the search field automatically unless the search helper asks to
	    // keep the collection search as it is.
	    if (mCollectionMode == 7 && !searchInMain.getDontFinishCollectionSearch()){
	    	mSearchMenuItem.expandActionView();
	    }

	    return true;
	}

	@Override
	public void invalidateOptionsMenu() {
		super.invalidateOptionsMenu();
		searchInMain.invalidateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 3:	
		case 9:
			mMenuActor.action(8, null);
			break;
		case 4:

			// Paste is refused on a camera device in MTP mode; the toast is the only result.
			if (mtpManager.getMtpModeSelected() && mtpManager.isCamera()){
				new CustomToast(getApplicationContext(), 
								R.string.ptp_not_supported,
								0).show();
			}
			else{
				pasteProc();
			    remakeMenu(mMenu);
			}
			break;

		case 5:
		case 6:
			cancelPasteProc();
			break;

		case 7:
			mSearchMenuItem.expandActionView();
			break;

		case 8:
			Intent iFavorites = new Intent(this, FavoritesView.class);
			String temp_FileData = "";
			iFavorites.putExtra("path", temp_FileData);
			iFavorites.putExtra("fromMainView", true);
			startActivityForResult(iFavorites,  1);
			break;
		case 10:
			displayViewOptionDialog();
			break;
		case 11:
			// The general sort settings are the default; collections 1 to 5 use their own.
			int setSortOption = 0;
			int setSubOption = 0;

			setSortOption = mGlobal.getSettingDB().getProperty_SortingOption1();
			setSubOption = mGlobal.getSettingDB().getProperty_SortingOption2();

			// sort options of the current collection
			switch (mCollectionMode) {
			case 1:
				setSortOption = mGlobal.getSettingDB().getProperty_ImgSortingOption1();
				setSubOption = mGlobal.getSettingDB().getProperty_ImgSortingOption2();
				break;
			case 2:
				setSortOption = mGlobal.getSettingDB().getProperty_MovieSortingOption1();
				setSubOption = mGlobal.getSettingDB().getProperty_MovieSortingOption2();
				break;
			case 3:
				setSortOption = mGlobal.getSettingDB().getProperty_MusicSortingOption1();
				setSubOption = mGlobal.getSettingDB().getProperty_MusicSortingOption2();
				break;
			case 4:
				setSortOption = mGlobal.getSettingDB().getProperty_DocSortingOption1();
				setSubOption = mGlobal.getSettingDB().getProperty_DocSortingOption2();
				break;
			case 5:
				setSortOption = mGlobal.getSettingDB().getProperty_ApkSortingOption1();
				setSubOption = mGlobal.getSettingDB().getProperty_ApkSortingOption2();
				break;
			default:
				break;
			}

			// For inverse sort types the stored sub-option is shown flipped: a stored 0 opens the
			// wheel at 1, and any other value opens it at 0.
			if (SkyWheelSortingPickerHelper.isInverseSortSubtype(setSortOption)) {
				setSubOption = (setSubOption == 0) ? 1 : 0;
			}

			m_sortDlg = 
			new SkyWheelSortingPickerDialog(this, SortPickerListener, setSortOption, setSubOption, 0);
			m_sortDlg.show();

			break;

		case 12:
			mMenuActor.action(1, null);
			break;

		case 13:

			mIsRefresh = true;

			// MTP browsing refreshes with list mode 14, local storage with list mode 3; mIsRefresh
			// is set before either starts.
			if (mtpManager.getMtpModeSelected()) {
				updateListfromDir_async(14, null);
			}else{
				updateListfromDir_async(3, null);
			}
			break;

		case 14:
			mMenuActor.action(2, null);
			break;

		default:
			break;
		}
 		// Every item, including those handled above, is also offered to the search helper; only
 		// when it declines does the superclass see it.
 		if (searchInMain.onOptionsItemSelected(item, false))
			return true;
		else
			return super.onOptionsItemSelected(item);

	}

	private void displayViewOptionDialog() { 
		String[] items = { getString(R.string.icon_view), getString(R.string.list_view) }; 

		new AlertDialog.Builder(this) 
		.setTitle(R.string.view_options) 
		.setSingleChoiceItems(items, getViewMode(),new DialogInterface.OnClickListener() {
 
				public void onClick(DialogInterface dialog, int which) { 
					dialog.dismiss(); 

					changeViewMode(which);

					// The chosen mode is stored per collection; collections other than 1 to 5 fall
					// back to the general setting.
					int settingViewOption = getViewMode();

					// store the view option of the current collection
					switch (mCollectionMode) {
					case 1:
						if (settingViewOption == 0)
							mGlobal.getSettingDB().setProperty_ImgViewOption(0);
						else if (settingViewOption == 1)
							mGlobal.getSettingDB().setProperty_ImgViewOption(1);
						break;
					case 2:
						if (settingViewOption == 0)
							mGlobal.getSettingDB().setProperty_MovieViewOption(0);
						else if (settingViewOption == 1)
							mGlobal.getSettingDB().setProperty_MovieViewOption(1);
						break;
					case 3:
						if (settingViewOption == 0)
							mGlobal.getSettingDB().setProperty_MusicViewOption(0);
						else if (settingViewOption == 1)
							mGlobal.getSettingDB().setProperty_MusicViewOption(1);
						break;
					case 4:
						if (settingViewOption == 0)
							mGlobal.getSettingDB().setProperty_DocViewOption(0);
						else if (settingViewOption == 1)
							mGlobal.getSettingDB().setProperty_DocViewOption(1);
						break;
					case 5:
						if (settingViewOption == 0)
							mGlobal.getSettingDB().setProperty_ApkViewOption(0);
						else if (settingViewOption == 1)
							mGlobal.getSettingDB().setProperty_ApkViewOption(1);
						break;
					default:
						if (settingViewOption == 0)
							mGlobal.getSettingDB().setProperty_ViewOption(0);
						else if (settingViewOption == 1)
							mGlobal.getSettingDB().setProperty_ViewOption(1);
						break;
					}
			} 
		}).show(); 
	}

  	@Override
  	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  	switch (requestCode) {
		  	case 1:
		  		// Request 1 always marks the list for reload, even when cancelled; request 2
		  		// reloads only on RESULT_OK.
		  		if (resultCode == RESULT_OK) {
  					String filePath = data.getExtras().getString("path");
  					applicationExecutor.exeFavorites(filePath);
				}
				mNeedUpdateFileList = true;
		  		break;
		  	case 2:
  				if (resultCode == RESULT_OK) {
	  				String filePath = data.getExtras().getString("path");
  					applicationExecutor.exeFavorites(filePath);
  					mNeedUpdateFileList = true;
				} else {
					mNeedUpdateFileList = false;
				}
  				break;
	  		case 1000:
				mNeedUpdateFileList = true;
				break;
			default:
				// Request codes not handled here belong to the search helper.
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
		// Hides the keyboard, then shows it again one second later for whichever dialog is open.
		// The runnable checks the field when it runs, not when it is posted.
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

	private void switchCollection(boolean gotoBrowser) {
		mReturnToCollection = gotoBrowser;
		if (mReturnToCollection) {
			updateListfromDir_async(3, null);
		} else {
			// Leaving the browser drops any pending paste; collection 7 does not reload and
			// instead sets the exit confirmation flag.
			cancelPasteProc();
			if (mCollectionMode == 7)
				mExitConfirm = true;
			else {
				updateListfromDir_async(3, null);
				mExitConfirm = false;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		mOrientation = newConfig.orientation;

		// mOldOrientation starts at 0, so the first orientation reported here always rebuilds the
		// adapter.
		if (mOldOrientation != mOrientation) {
			// The old adapter's attribute refresh is stopped before it is replaced, so it stops
			// updating once the new adapter takes over.
			if (mListAdapter != null) {
				mListAdapter.stopAttrRefreshHandler();
			}

			if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
				mListAdapter = new MultiCheckAdapter(this, R.layout.list_item_main, getFileList());
			}
			else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				mListAdapter = new MultiCheckAdapter(this, R.layout.list_item_main_land, getFileList());
			}

			// Checked rows are carried into the new adapter so a selection survives rotation.
			mListAdapter.setMultiCheckStates(mCheckedStates);
			mListview.setAdapter(mListAdapter);
			mListAdapter.notifyDataSetInvalidated();

			mOldOrientation = mOrientation;
		}

		refreshDialogIME();
		if (mCurrentMode == 0)
			invalidateOptionsMenu();
		else if (mCurrentMode == 2) {
			// Only the action mode callback for the current view hears about the new orientation.
			if (getViewMode() == 0) {
				mModeCallbackGrid.onConfigurationChanged(mOrientation);
			}
			else if (getViewMode() == 1) {
				mModeCallbackList.onConfigurationChanged(mOrientation);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			FileItem item = getFileList().get(position);

			// Items carrying MTP object info open through the MTP executor; all others open
			// through the local executor.
			if(item.getMtpObjInfo() == null)
				applicationExecutor.execute(item);
			else
				mApplicationExecutorMTP.execute(item);
	}

	public void onClick(View v){
		// Home and up clicks are ignored while a list load is running.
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

	private void changeViewMode(int viewMode) {
		setViewMode(viewMode);

		// Both adapters stop their attribute refresh and only the one for the new mode restarts
		// it, so the hidden view never keeps refreshing.
		mListAdapter.stopAttrRefreshHandler();
		mGridAdapter.stopAttrRefreshHandler();

		// Switching views clears the pasted and zipped highlight lists and the new-item mark.
		mPastedList.clear();
		mZipList.clear();
		releaseNewItem();

		if (viewMode == 1) {
			mListAdapter.startAttrRefreshHandler();
			mListAdapter.notifyDataSetChanged();
		}
		else if (viewMode == 0) {
			mGridAdapter.startAttrRefreshHandler();
			mGridAdapter.notifyDataSetChanged();
		}

		if (mFileList.size() != 0) {
			mTvEmpty.setVisibility(View.INVISIBLE);
			mIvEmpty.setVisibility(View.INVISIBLE);
			if (viewMode == 1) {
				mListview.setVisibility(View.VISIBLE);
				mGridview.setVisibility(View.GONE);
			}
			else if (viewMode == 0) {
				mListview.setVisibility(View.GONE);
				mGridview.setVisibility(View.VISIBLE);
			}
		}
		else {
			// In mode 1 an empty result shows no empty-state message or icon.
			if (mCurrentMode == 1) {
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

	public void updateListfromDir_async(int aListMode, FileItem item) {
		if (mGlobal != null) {
			if (mListUpdater != null) {
				mListUpdater = null;
			}

			//collection mode variable setting
			if ((mCollectionMode != 0) && mReturnToCollection) {
				mTvdummy.setVisibility(View.VISIBLE);
				mCollectionTitle.setVisibility(View.INVISIBLE);
				findViewById(R.id.top_area).setVisibility(View.VISIBLE);
				mTvEmpty.setText(R.string.empty_folder);
				mIvEmpty.setImageResource(R.drawable.no_folder_icon);
			}
			// While a collection is shown, aListMode and item are ignored: collections 1 to 5 load
			// with updater modes 7 to 11, and collection 7 keeps the top area and starts no load
			// here.
			if ((mCollectionMode != 0) && (!mReturnToCollection)) {
				mTvdummy.setVisibility(View.INVISIBLE);
				mCollectionTitle.setVisibility(View.VISIBLE);
				if (mCollectionMode != 7)
					findViewById(R.id.top_area).setVisibility(View.GONE);
				mTvEmpty.setText(R.string.no_contents);
				switch (mCollectionMode) {
				case 1:
					mIvEmpty.setImageResource(R.drawable.icon_non_photo);
					mListUpdater = new AsyncUpdateListfromDir(7);
					mListUpdater.execute();
					break;
				case 2:
					mIvEmpty.setImageResource(R.drawable.icon_non_video);
					mListUpdater = new AsyncUpdateListfromDir(8);
					mListUpdater.execute();
					break;
				case 3:
					mIvEmpty.setImageResource(R.drawable.icon_non_music);
					mListUpdater = new AsyncUpdateListfromDir(9);
					mListUpdater.execute();
					break;
				case 4:
					mIvEmpty.setImageResource(R.drawable.icon_non_file);
					mListUpdater = new AsyncUpdateListfromDir(10);
					mListUpdater.execute();
					break;
				case 5:
					mIvEmpty.setImageResource(R.drawable.icon_non_apk);
					mListUpdater = new AsyncUpdateListfromDir(11);
					mListUpdater.execute();
					break;
				default:
					break;
				}
			}
			else{
				// 0 to 6 list local storage, 12 to 17 list an MTP device
				switch (aListMode) {
				case 0: 	
					// Every local mode clears the MTP flag before loading and every MTP mode sets
					// it, so menus and refresh follow the last list requested.
					mtpManager.setMtpModeSelected(false);

					mListUpdater = new AsyncUpdateListfromDir(0);
					mListUpdater.execute();
					break;
				case 1:
					mtpManager.setMtpModeSelected(false);
					mListUpdater = new AsyncUpdateListfromDir(1);
					mListUpdater.execute();
					break;
				case 2:
					mtpManager.setMtpModeSelected(false);
					mListUpdater = new AsyncUpdateListfromDir(2);
					mListUpdater.execute();
					break;
				case 3:
					mtpManager.setMtpModeSelected(false);

					mListUpdater = new AsyncUpdateListfromDir(3);
					mListUpdater.execute();
					break;
				case 4:
					mtpManager.setMtpModeSelected(false);
					mListUpdater = new AsyncUpdateListfromDir(4);
					// Only modes 4 and 17 pass the clicked item to the task; the others run
					// without arguments.
					mListUpdater.execute(item);
					break;
				case 5:
					mtpManager.setMtpModeSelected(false);

					mListUpdater = new AsyncUpdateListfromDir(5);
					mListUpdater.execute();
					break;
				case 6:
					mtpManager.setMtpModeSelected(false);

					mListUpdater = new AsyncUpdateListfromDir(6);
					mListUpdater.execute();
					break;

				case 12:
					mtpManager.setMtpModeSelected(true);
					mListUpdater = new AsyncUpdateListfromDir(12);
					mListUpdater.execute();
					break;
				case 13:
					mtpManager.setMtpModeSelected(true);
					mListUpdater = new AsyncUpdateListfromDir(13);
					mListUpdater.execute();
					break;
				case 14:
					mtpManager.setMtpModeSelected(true);
					mListUpdater = new AsyncUpdateListfromDir(14);
					mListUpdater.execute();
					break;
				case 15:
					mtpManager.setMtpModeSelected(true);
					mListUpdater = new AsyncUpdateListfromDir(15);
					mListUpdater.execute();
					break;
				case 16:
					mtpManager.setMtpModeSelected(true);
					mListUpdater = new AsyncUpdateListfromDir(16);
					mListUpdater.execute();
					break;

				case 17:
					mtpManager.setMtpModeSelected(true);
					mListUpdater = new AsyncUpdateListfromDir(17);
					mListUpdater.execute(item);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Attribute refresh is restarted only for list view.
	 */
	public void updateListAttr () {	
		if (getViewMode() == 1)
			mListAdapter.startAttrRefreshHandler();
	}

	/**
	 * Search results are copied into mSearchList, which both adapters then share, so later changes
	 * to the caller's list do not reach the views.
	 */
	public void updateListfromSearch(List<FileItem> list) {
		if (mCurrentMode != 1)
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
			if (settingViewOption == 1) {
				mListview.setVisibility(View.VISIBLE);
				mGridview.setVisibility(View.GONE);
			}
			else if (settingViewOption == 0) {
				mListview.setVisibility(View.GONE);
				mGridview.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (mCurrentMode == 1) {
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

		// List view jumps back to the first row; grid view restarts its attribute refresh, and
		// updateListAttr() restarts it for list view.
		if (settingViewOption == 1) {
			mListAdapter.notifyDataSetChanged();
			mListview.setSelectionFromTop(0, 0);
		}
		else if (settingViewOption == 0) {
			mGridAdapter.startAttrRefreshHandler();
			mGridAdapter.notifyDataSetChanged();
		}

		refreshPath();
	}

	/**
	 * Replaces every occurrence of old_str, scanning left to right; matched text is not rescanned,
	 * so new_str may contain old_str.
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

		// Given a non-empty old_str, from_idx stays 0 only when nothing matched, so the whole
		// content is copied. If the last match ends the string, from_idx equals its length and no
		// tail is added. Example: ("a.b", ".", "_") appends "a" and "_", moves from_idx to 2, then
		// adds "b", giving "a_b".
		if (from_idx == 0)
			sb.append(content);
		else if (from_idx < content.length())
			sb.append(content.substring(from_idx));

		return sb.toString();
	}
}
