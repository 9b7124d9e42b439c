package com.almero.filemanager_extend;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import com.almero.filemanager_extend.mtphost.MtpManager;
import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.search.view.SearchInMain;
import com.almero.filemanager_extend.view.CustomListView;
import com.almero.filemanager_extend.view.adapter.AttrRefreshHandler;
import java.util.ArrayList;
import java.util.List;

public class MainView extends FileBrowserActivity implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener,
                                                             NfcAdapter.CreateBeamUrisCallback, OptionMenuActor.CompleteAsyncTaskListener{
	public static int mCurrentMode = -1;
	private Menu mMenu;
	
	private List<FileItem>		mPastedList;
	private List<FileItem>		mZipList;
	private SparseBooleanArray	mCheckedStates;
	private List<FileItem>		mSelectedList;
	private List<FileItem>		mCutList;
	private List<String>		mDispCutList;
	
	private ArrayList<Integer>	mSelectedIndex;	
	private boolean				mIsExistPaste = false;
	private boolean				mIsPasteSearch = false;
	private boolean				mIsCut = false;
	private OptionMenuActor mMenuActor;
	private String				mBundleSelected;
	
	private CustomListView		mListview;
	private GridView			mGridview;

	public int mCollectionMode = 0;
	private SearchInMain searchInMain;
	public MtpManager mtpManager;

	/**
	 * Multi-choice listener for the grid: it switches to mode 2 while items are selected and
	 * restores the earlier mode, or mode 0, when the action mode ends.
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
		 * Resetting the remembered mode first makes onDestroyActionMode return to mode 0, not to
		 * the mode active before selection began.
		 */
		public void finishAllActionMode() {	
			rememberCurrentMode = 0;
			if (mActionMode != null){
	           	mActionMode.finish();   	
			}	
		}
		
		@Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        	rememberCurrentMode = MainView.mCurrentMode;
        	changeCurrentMode(2, false);
        	mSelectedList.clear();
        	mNeedUpdateTitle = true;
        	
        	// mBundleSelected holds grid positions joined by ';'; for example "0;3" reselects
        	// items 0 and 3. Any non-numeric entry makes parseInt throw NumberFormatException.
        	if (mBundleSelected != null && mBundleSelected.length() > 0) {
        		mSelectedList.clear();
        		mSelectedIndex.clear();
        		
        		String[] selected = mBundleSelected.split(";");
        		// Cleared before use so the saved selection is applied only once.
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
    		tvdummy.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View arg0) {
    				if (!mIsScrolling) {
	    				// The popup offers only the action that fits: select all while some items
	    				// are unselected, deselect all once every item is selected.
	    				if (getFileList().size() > mSelectedList.size()) {
	    					actionList.clear();
	    					actionList.add(getString(R.string.select_all));
	
	    				} else if (getFileList().size() == mSelectedList.size()) {
	    					actionList.clear();
	    					actionList.add(getString(R.string.deselect_all));
	    				}
	    				
	    				// Thumbnail creation is cancelled while the popup is open; onItemSelected
	    				// turns it back on.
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
    			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
    				ThumbnailCreator.setCancel(false);
    				
    				// Guards against a stale position after actionList was replaced.
    				if (actionList.size() <= arg2)
    					return;
    				
    				// Choices are matched by their displayed text. The "dummy" and count entries
    				// match neither string, so selecting them does nothing.
    				if (actionList.get(arg2).equals(getString(R.string.deselect_all))) {
    					mode.finish();    					
    				} else if (actionList.get(arg2).equals(getString(R.string.select_all))) {
        				mSelectedList.clear();
    					mDisableClickSound = true;   // select와 deselect all action 수행시 action 효과음 불필요하므로
        				for (int i = 0; i < getFileList().size(); i++) {
        					// With N items, only the call for item N-1 refreshes the title, so it
        					// is rebuilt once and not N times.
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
    			// Placeholder entry kept ahead of the count text, so the count never equals a
    			// select or deselect choice.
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
        	// Actions that set gotoMainMode return to mode 0. Otherwise the mode saved in
        	// onCreateActionMode is restored.
        	rememberCurrentMode = gotoMainMode == true ? 0:rememberCurrentMode;
        	changeCurrentMode(rememberCurrentMode, needToUpdate);
        	// One-shot flag; it is cleared so the next action mode starts without a pending
        	// update.
        	needToUpdate = false;
        	if (rememberCurrentMode == 1) {
        		searchInMain.setRestore(true);
        	} else {
        		searchInMain.dontFinishCollectionSearch(true);
        		mMenu.findItem(2).collapseActionView();
        	}
        	
        	gotoMainMode = false;
            
            invalidateOptionsMenu();

        	mCheckedStates.clear();
        	mSelectedList.clear();
        }
        
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        	if (mMenu != null) {
        		mMenu.close();
        	}
        	
            menu.clear();
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.list_select_menu, menu);
            // Unzip is offered only when exactly one zip file is selected. Zip is hidden in that
            // same case.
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
            	// The loop stops early at the first file, or as soon as favourite and
            	// non-favourite folders are mixed. Either case hides the favourites item.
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

            		// Favourites stays visible only when every selected item is a folder of the
            		// same kind. Its title then reads remove or add to match.
            		if (mSelectedList.size() == favoFolderCnt) {
            			menu.findItem(R.id.favorites).setVisible(true).setTitle(R.string.remove_from_favorites);
            		} else if (mSelectedList.size() == folderCnt) {
            			menu.findItem(R.id.favorites).setVisible(true).setTitle(R.string.add_to_favorites);
            		}
            	}
            	
            	// In MTP mode zip, unzip and favourites are hidden. A camera device also loses cut
            	// and rename.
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

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	        switch (item.getItemId()) {
	        	case R.id.share:
	        		mMenuActor.action(3, mSelectedList);
	        		// In collection mode 7 the action mode falls back to the remembered mode and
	        		// not to mode 0.
	        		gotoMainMode = mCollectionMode == 7?false:true;
        			mode.finish();
	        		break;
	        		
	        	case R.id.delete:
	        		mMenuActor.action(4, mSelectedList);
	        		gotoMainMode = mCollectionMode == 7?false:true;
        			mode.finish();
	        		break;
	        		
	        	case R.id.cut:
	        		cutProc();
        			gotoMainMode = true;
        			// The paste target is prepared before finish(), because finish() runs
        			// onDestroyActionMode and the mode change right away.
        			initPasteTargetAdt();
        			mode.finish();
        			if (mCollectionMode != 0) {
        				switchCollection(true);	
        			}
	        		break;
	        		
	        	case R.id.copy:
	        		copyProc();
        			gotoMainMode = true;
        			initPasteTargetAdt();
        			mode.finish();
        			if (mCollectionMode != 0) {
        				switchCollection(true);
        			}
	        		break;
	        		
	        	case R.id.rename:
	        		mMenuActor.action(5, mSelectedList);
	        		gotoMainMode = mCollectionMode == 7?false:true;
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
	        		// The branch follows the title set in onPrepareActionMode, so the two places
	        		// must use the same string resources.
	        		if (item.getTitle().equals(getString(R.string.remove_from_favorites))) {
	        			delFavoritesProc();
	        		} else {
	        			addFavoritesProc();
	        		}
	        		gotoMainMode = mCollectionMode == 7?false:true;
	        		// needToUpdate is set only when returning to mode 0. It is then passed to
	        		// changeCurrentMode in onDestroyActionMode.
	        		if (gotoMainMode) {
	        			needToUpdate = true;
	        		}
	        		mode.finish();
	        		break;

	        	case R.id.details:
	        		// Details leaves the action mode open and keeps the selection.
	        		mMenuActor.action(0, mSelectedList);
	        		gotoMainMode = mCollectionMode == 7?false:true;
	        		break;
	        		
	        	default:
	        		break;
	        }
            return false;
        }           

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {              	
        	int checkedCount = mGridview.getCheckedItemCount();
     	   
        	FileItem item = getFileList().get(position);
        	if (checked) {
        		// indexOf keeps mSelectedList free of duplicates when the same position is checked
        		// twice.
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
        	
    		// The title shows the grid's checked count, not the size of mSelectedList. It is
    		// updated only while mNeedUpdateTitle is set.
    		if (checkedCount > 0 && mNeedUpdateTitle) {
    			actionList.clear();
    			actionList.add("dummy");
    			actionList.add(String.format(getString(R.string.n_selected), checkedCount));
    			spTitle.setSelection(2);
    			actionTitleAdapter.notifyDataSetChanged();        			
    			tvdummy.setText(String.format(getString(R.string.n_selected), checkedCount));
    			setShareMenuItem(mActionMode);
        	}
    		
    		// Select all turns this sound off so it does not play once per item.
    		if (!mDisableClickSound) {
    			mGridview.playSoundEffect(SoundEffectConstants.CLICK);
    		}
        }
    }   
}
