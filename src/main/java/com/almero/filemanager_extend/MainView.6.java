package com.almero.filemanager_extend;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.almero.filemanager_extend.mtphost.MtpManager;
import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.search.view.SearchInMain;
import com.almero.filemanager_extend.view.CustomListView;
import com.almero.filemanager_extend.view.CustomToast;
import com.almero.filemanager_extend.zip.ZipEntryLoader;
import com.almero.filemanager_extend.zip.ZipItem;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

public class MainView extends FileBrowserActivity implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener, NfcAdapter.CreateBeamUrisCallback, OptionMenuActor.CompleteAsyncTaskListener {
	private CustomListView mListview;
	private SearchInMain searchInMain;
	private GridView mGridview;
	
	private Spinner mSpTitle;
	private ImageButton mPreviousBtn;
	private ImageButton mHomeBtn;

	private ImageView mIvEmpty;
	private TextView mTvEmpty;
	
	private List<FileItem> mFileList;
	private List<FileItem> mSearchList;
	
	private List<FileItem> mSelectedList;
	private List<FileItem> mSelectedUnZipList;
	private List<FileItem> mSelectedCopyList;
	private List<FileItem> mCutList;
	private List<String> mDispCutList;
	public MtpManager mtpManager;
	public int mCopySrcStorageId;
	public String mCopySrcDeviceName;
	public int mCollectionMode = 0;
	
	private AlertDialog m_unzipDlg = null;
	private EditText mUnzipFolderEditText;
	
	private boolean mNeedUpdateFileList = false;
	private boolean mUnzipFileExists = false;
	private ArrayList<String> mActionList;

	public static int mCurrentMode = -1;
	public static int mPreviousMode = -1;

	private ActionBar mActionBar = null;
	private View lastCustomViewforAction = null;

	private boolean mIsPasteSearch = false;
	private boolean mIsCut = false;

	private WaitProgressHandler waitHandler = new WaitProgressHandler();

	public void removeThumbnail(String path) {
	}
	
	/**
	 * Opens the extract dialog. The selection is copied into mSelectedUnZipList first, so the
	 * listeners below work on that copy even if mSelectedList changes while the dialog is open.
	 */
	private void displayUnZipDialog() {
		new String();
		
		LayoutInflater inflater = 
			(LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.unzip_name_dlg, (ViewGroup)findViewById(R.id.root_rename));
		
		TextView message = (TextView)layout.findViewById(R.id.message_rename);
		EditText zipName = (EditText)layout.findViewById(R.id.input_rename);
		final CheckBox newFolderCheck = (CheckBox)layout.findViewById(R.id.checkbox_createNewFolder);
		mUnzipFolderEditText = (EditText)layout.findViewById(R.id.input_folder);
		Button negativeBtn = (Button)layout.findViewById(R.id.negativeBtn_rename);
		Button positiveBtn = (Button)layout.findViewById(R.id.positiveBtn_rename);
		
		
        // The folder field stays disabled until "create new folder" is checked.
        mUnzipFolderEditText.setEnabled(false);

		message.setText(R.string.extract_to);
		int titleId = R.string.extract;
		String name = (String) this.getString(R.string.current_folder);
				
		zipName.setText(name);
		
		mSelectedUnZipList.clear();
		mSelectedUnZipList.addAll(mSelectedList);
		
        newFolderCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				mUnzipFolderEditText.setEnabled(arg1);
				
				if(arg1)
				{
					// The suggested folder name is the first archive's name up to its last dot,
					// e.g. "photos.zip" gives "photos".
					String zipName = (String)mSelectedUnZipList.get(0).getFileName();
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
				// Clearing the field drops the reference to the dismissed dialog.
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
					
					// isValidName codes -1 to -5 each map to one toast. Any other value is
					// accepted and starts extraction into newName.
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
					// Reset before the scan, because the worker thread only ever sets this flag to
					// true.
					mUnzipFileExists = false;
					
					// Check in the background whether a root entry of any selected archive already exists in the current folder
					new Thread(new Runnable() {
					     public void run() {
					         // The wait indicator (what 0) is queued on waitHandler before the
					         // scan starts, so it is handled before the result message.
					         waitHandler.post(new Runnable() {
				                 public void run() {
					                 
				                     Message msg = waitHandler.obtainMessage();
				                     msg.what = 0;
				                     msg.obj = getString(R.string.waiting);
				                     msg.sendToTarget();
				                 }
					         });
					         try {
								// Stops at the first archive whose root entry already exists in
								// the current folder. One collision is enough to decide the
								// outcome.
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
								
								// Reports the scan result: 8 when a name collides, 7 when every
								// root entry is free.
								waitHandler.post(new Runnable() {
			 		                 public void run() {
			 			                 
			 		                     Message msg = waitHandler.obtainMessage();
			 		                  
			 							if(mUnzipFileExists)
			 							{
			 								msg.what = 8;
			 							}
			 							else
			 							{
			 								msg.what = 7;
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
			                            // A ZipException is reported as what 1 with arg1 6.
			                            msg.what = 1;
			                            msg.arg1 = 6;
			                            msg.sendToTarget();
			 		                 }
			 			         });
							}
							catch (IOException e) {
								e.printStackTrace();
							}
	    					     }
							}).start();
					
					// The dialog closes right away without waiting for the scan. The outcome
					// arrives later only through waitHandler.
					m_unzipDlg.dismiss();
					m_unzipDlg = null;
				}
			}
		});	
		
		m_unzipDlg.show();
	}

	/**
	 * Paths are appended as they are, without a duplicate check. The count reports every selected
	 * item.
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
	
	private void delFavoritesProc() {
		if (0 < mSelectedList.size()) {
			int count = 0;
			ArrayList<String> favoList = mGlobal.getSettingDB().getProperty_Favoritelist();
			for (FileItem item : mSelectedList) {
				item.setFavoritesDir(false);
				// remove(Object) drops only the first matching path. The count still includes
				// items that were not in the list.
				favoList.remove(item.getFile().getAbsolutePath());
				count++;
			}
			mGlobal.getSettingDB().setProperty_Favoritelist(favoList);
			new CustomToast(MainView.this, String.format(getString(R.string.n_deleted_favorites), count), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Items and the source storage id and device name are captured at copy time. mIsPasteSearch
	 * records whether the copy came from search mode (1).
	 */
	private void copyProc() {
		mSelectedCopyList.clear();
		mSelectedCopyList.addAll(mSelectedList);
		
		if (mPreviousMode == 1) 
			mIsPasteSearch = true;
		else
			mIsPasteSearch = false;

		mCopySrcStorageId = mtpManager.getStorageId();
		mCopySrcDeviceName = mtpManager.getDeviceName();
	}
	
	private void cutProc() {
		if (mPreviousMode == 1) 
			mIsPasteSearch = true;
		else
			mIsPasteSearch = false;
					
		// Cut fills both the copy list and mCutList with the same items, so a later deleteCutProc
		// removes exactly what was pasted.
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
	 * Whether MTP or local deletion is used is decided by the first item alone, and that choice is
	 * applied to the whole cut list.
	 */
	private void deleteCutProc() {
		if (0 < mCutList.size()) {
			if (mCutList.get(0).getMtpObjInfo() != null) {
				mtpManager.removeObject(mCutList);
			}
			else {
				for (FileItem item : mCutList) {
					// Only items whose delete returns 0 are taken out of the shown file list.
					if (0 == mGlobal.getFileManager().deleteTarget(item)) {
						for (FileItem delItem : getFileList()) {
							if (delItem.equals(item)) {
								getFileList().remove(delItem);
								// Leaving the for-each right after remove() avoids a
								// ConcurrentModificationException from advancing the iterator over
								// a modified list.
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Deletes only local files. A list whose first item has MTP info is ignored.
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
	 * Rebuilds the display paths of cut items. Local files use their absolute path, MTP objects
	 * use the MTP path stack plus "/" and the name, and items with neither are skipped.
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
	 * Every transition check below compares changeMode with the old mCurrentMode, so they must run
	 * before mCurrentMode is overwritten.
	 */
	public void changeCurrentMode(int changeMode, boolean needUpdateFileList) {
		mNeedUpdateFileList = false;
		getViewmode();
		
		if (changeMode == 1) {
			// Search results are cleared only when entering search fresh, so re-applying mode 1
			// keeps them.
			if (mCurrentMode != 1)
				mSearchList.clear();
	
			mListAdapter.setList(mSearchList);
			mGridAdapter.setList(mSearchList);	
		} else {
			// For mode 2 the adapters keep the list of the mode being left. From any mode other
			// than 0, 1 or 3 they are left unchanged.
			if (changeMode == 2) {
				if (mCurrentMode == 1) {
					mListAdapter.setList(mSearchList);
					mGridAdapter.setList(mSearchList);
				} else if (mCurrentMode == 0) {
					mListAdapter.setList(mFileList);
					mGridAdapter.setList(mFileList);
				} else if (mCurrentMode == 3) {
					mListAdapter.setList(mFileList);
					mGridAdapter.setList(mFileList);
				}
			} else {
				mListAdapter.setList(mFileList);
				mGridAdapter.setList(mFileList);
			}			

		}

		if (mCurrentMode == 1 && changeMode != 1) {
			// Going from search to mode 2 pauses the search, while any other exit closes it.
			if (changeMode == 2)
				searchInMain.pauseSearchMode();
			else
				searchInMain.closeSearchMode();
			
			mPreviousBtn.setVisibility(View.VISIBLE);
			
			if (!mGlobal.getFileManager().isInternalHomeDir() && !mGlobal.getFileManager().isExternalHomeDir() && !mGlobal.getFileManager().isOTGHomeDir())
				mHomeBtn.setVisibility(View.VISIBLE);
			else
				mHomeBtn.setVisibility(View.GONE);
			
			if (mCollectionMode == 0) findViewById(R.id.top_area).setVisibility(View.VISIBLE);
			
		} else if (mCurrentMode != 1 && changeMode == 1) {
			if (mCollectionMode == 0 || mCollectionMode == 7) findViewById(R.id.top_area).setVisibility(View.VISIBLE);
			
			mPreviousBtn.setVisibility(View.GONE);
			mHomeBtn.setVisibility(View.GONE);
			
			// Entering search from mode 2 in collection mode 0 restores the paused search instead
			// of opening a new one.
			if (mCollectionMode == 0 && mCurrentMode == 2)
				searchInMain.restoreSearchMode();
			else
				searchInMain.openSearchMode();
			
		} else if (mCurrentMode == 2 && changeMode != 1) {
			searchInMain.closeSearchMode();
			
			mPreviousBtn.setVisibility(View.VISIBLE);
			
			if (!mGlobal.getFileManager().isInternalHomeDir() && !mGlobal.getFileManager().isExternalHomeDir() && !mGlobal.getFileManager().isOTGHomeDir())
				mHomeBtn.setVisibility(View.VISIBLE);
			else
				mHomeBtn.setVisibility(View.GONE);
		
			findViewById(R.id.top_area).setVisibility(View.VISIBLE);
		}
		
		// The previous mode changes only on a real change, so repeated calls with the same mode
		// keep it.
		if (mCurrentMode != changeMode) {
			mPreviousMode = mCurrentMode;
		}
		mCurrentMode = changeMode;

		if (mCurrentMode == 0) {
			if (lastCustomViewforAction != null)
				mActionBar.setCustomView(lastCustomViewforAction);

			// If secondary external storage is not mounted while the current directory lies under
			// the external home, the title spinner falls back to its first entry.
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
			
			if (needUpdateFileList) {
				// In MTP mode a different load request is used for the async reload.
				if (mtpManager.getMtpModeSelected())
					updateListfromDir_async(14, null);
				else
					updateListfromDir_async(3, null);
			}
			else {
				int viewMode = getViewMode();

				if (mFileList.size() != 0) {
					mTvEmpty.setVisibility(View.INVISIBLE);
					mIvEmpty.setVisibility(View.INVISIBLE);
					
					if (viewMode == 1) {
						mListview.setVisibility(View.VISIBLE);
						mGridview.setVisibility(View.GONE);
						
					} else if (viewMode == 0) {
						mListview.setVisibility(View.GONE);
						mGridview.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (mCurrentMode == 1) {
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
				
				if (viewMode == 1) {
					mListAdapter.startAttrRefreshHandler();
					mListAdapter.notifyDataSetChanged();
				} else if (viewMode == 0) {
					mGridAdapter.startAttrRefreshHandler();
					mGridAdapter.notifyDataSetChanged();
				}
				
				refreshPath();
			}

		} else if (mCurrentMode == 2) {
			// The custom view is saved only once. It is cleared just below, so a repeated mode-2
			// call would otherwise save null and lose what mode 0 restores.
			if (lastCustomViewforAction == null)
				lastCustomViewforAction = mActionBar.getCustomView();
			
			mActionBar.setCustomView(null);
			findViewById(R.id.top_area).setVisibility(View.GONE);
		}
	}
	
	public boolean isSearchMode() {
		return ((mCurrentMode == 1) ? true : false);
	}
}
