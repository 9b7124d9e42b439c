package com.almero.filemanager_extend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.almero.filemanager_extend.mtphost.MtpManager;
import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.view.CustomListView;
import com.almero.filemanager_extend.view.CustomToast;
import com.almero.filemanager_extend.view.adapter.GridAdapter;
import com.almero.filemanager_extend.view.adapter.MultiCheckAdapter;
import com.almero.filemanager_extend.view.adapter.PasteStgListAdapter;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainView extends FileBrowserActivity implements
AdapterView.OnItemClickListener, View.OnClickListener,
View.OnTouchListener, NfcAdapter.CreateBeamUrisCallback, OptionMenuActor.CompleteAsyncTaskListener
{
	public static int mCurrentMode = -1;
	public static int mPreviousMode = -1;
	public static ArrayList<Activity> ActivityList = new ArrayList<>();
	private ArrayList<String> mActionList;
	private SparseBooleanArray mCheckedStates;
	private List<FileItem> mCutList;
	private List<String> mDispCutList;
	private List<FileItem> mFileList;
	private GridView mGridview;
	private CustomListView mListview;
	private Menu mMenu;
	private List<FileItem> mSearchList;
	private List<FileItem> mSelectedCopyList;
	private Handler mTimerHandelr;
	private MtpHostThread mtpHostThread;
	public MtpManager mtpManager;
	private PasteStgListAdapter<String> pasteTargetAdt;
	private AlertDialog.Builder pasteTargetDialog;
	private ProgressBar progressbar;
	private TextView tvCountPaste;
	private TextView tvNamePaste;
	public int mCollectionMode = 0;
	public boolean mReturnToCollection = false;
	private int mOrientation = 0;
	private int mReturnPosition = 0;
	private String mMtpDevMainStorageName = new String();
	private String mMtpDevSubStorageName = new String();
	private long mCopyFileSize = 0L;
	private int fileNum = 0;
	private ProgressHandler progresshandler = new ProgressHandler();
	private boolean mIsExistPaste = false;
	private boolean mIsCut = false;
	private boolean mOKButtonSelected = false;
	private boolean isStartedbyCable = false;
	private ArrayList<String> pasteTarList = new ArrayList<>();

	////////////////////////////////////////////////////////////////////////////////////////////////
	////                                      Functions     						           ////
	////////////////////////////////////////////////////////////////////////////////////////////////
	private List<FileItem> getFileList()
	{
		// Mode 2 has no list of its own. It reuses the list of the mode it was entered from, so it
		// shows search results after mode 1 and the file list otherwise.
		if ( mCurrentMode == 1 )
		{
			return mSearchList;
		}
		else if ( mCurrentMode == 2 )
		{
			if ( mPreviousMode == 1 )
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
		// Records the first visible row of whichever view is active. A view mode other than 0 or 1
		// leaves the earlier value in place.
		if ( getViewMode() == 0 )
		{
			mReturnPosition = mGridview.getFirstVisiblePosition();
		}
		else if ( getViewMode() == 1 )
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
		// Refreshes only in mode 0, or in mode 2 entered from mode 0. Other modes keep their list
		// when an async operation completes.
		if ( mCurrentMode == 0 || 
				( mCurrentMode == 2 && mPreviousMode == 0) )
		{
			if ( mtpManager != null )
			{
				// The reload target depends on whether MTP mode is selected: 14 if it is,
				// otherwise 3.
				if ( mtpManager.getMtpModeSelected())
					updateListfromDir_async(14, null);
				else
					updateListfromDir_async(3, null);
			}
		}
	}

	@Override
	protected void setListAdapter()
	{
		// If mOrientation is neither portrait nor landscape, mListAdapter keeps its earlier value.
		if ( mOrientation == Configuration.ORIENTATION_PORTRAIT )
			mListAdapter = new MultiCheckAdapter(this, R.layout.list_item_main, mFileList);
		else if ( mOrientation == Configuration.ORIENTATION_LANDSCAPE )
			mListAdapter = new MultiCheckAdapter(this, R.layout.list_item_main_land, mFileList);
		
		// A fresh state array is attached each time, so rebuilding the adapter clears all check
		// marks.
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
		// Without both a list view and an adapter the listener is null, and callers must allow for
		// that.
		if ( mListview != null && mListAdapter != null )
			mMultiCheckListener = new MultiCheckListener(this, mListview, mListAdapter);
		else
			mMultiCheckListener = null;
	}

	private void startMtpHost(Intent intent, Bundle savedInstanceState)
	{
		// Adds this activity to a static list that outlives the instance.
		ActivityList.add(this);
		
		mtpManager = mGlobal.getMtpManager();

		mtpHostThread = new MtpHostThread(progresshandler);
		// As a daemon, the copy thread does not keep the process alive on its own.
		mtpHostThread.setDaemon(true);
		mtpHostThread.start();

		mTimerHandelr = new TimerHandler();
		
		// The MTP selection is set only on a fresh start. A recreated activity keeps whatever mode
		// the manager already holds.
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
		// Cleared first so repeated calls do not pile up duplicate targets.
		pasteTarList.clear();

		for( int i = 0; i < mActionList.size(); i++ )
		{
			String targetStorage = mActionList.get(i);

			if(!targetStorage.contains("dummy"))
				pasteTarList.add(targetStorage);
		}

		// For a camera, the device itself and every known MTP storage are removed, leaving only
		// local targets.
		if( mtpManager.isCamera() )
		{
			pasteTarList.remove(mtpManager.getCurMtpUsbDevice().getDeviceDesc());

			Iterator<String> iter = mtpManager.getMtpDescList().keySet().iterator();

			while(iter.hasNext())
				pasteTarList.remove((String)(iter.next()));

			if( !mtpManager.getMtpModeSelected() && !(mGlobal.getFileManager().isInternalHomeDir()) && !(mGlobal.getFileManager().isExternalHomeDir()) && !(mGlobal.getFileManager().isOTGHomeDir()) && (mCollectionMode == 0) ) 
				if(pasteTarList.size() > 1 )
					pasteTarList.add(getResources().getString(R.string.current_folder));
		}
		else
		{
			if( !(mGlobal.getFileManager().isInternalHomeDir()) && !(mGlobal.getFileManager().isExternalHomeDir()) && !(mGlobal.getFileManager().isOTGHomeDir()) && !mGlobal.getMtpManager().isRootDir() && (mCollectionMode == 0) ) 
				if(pasteTarList.size() > 1 )
					pasteTarList.add(getResources().getString(R.string.current_folder));
		}
	}

	private void initPasteTargetAdt()
	{
		// Cancelling the chooser drops the pending copy or cut and removes the paste option from
		// the menu.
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
				// Adapters are refreshed only when cut items were marked on screen.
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

		// With exactly one target no dialog is shown and paste becomes available at once. The view
		// changes only for internal memory while in MTP mode.
		if ( pasteTarList.size() == 1 )
		{
			mIsExistPaste = true;
			if(pasteTarList.get(0).equals(getString(R.string.internal_memory))
					&& mtpManager.getMtpModeSelected())
			{
				updateListfromDir_async(0, null);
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
							// select indexes pasteTarList, so pasteTargetAdt must list its items
							// in the same order.
							String pasteTarget = pasteTarList.get(select);

							if( mCollectionMode != 0 )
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

							// Internal memory and microSD are opened only when mounted. If one is
							// not mounted, paste stays armed but the view does not move.
							if ( pasteTarget.equals(getString(R.string.internal_memory)) && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
							{
								updateListfromDir_async(0, null);	
							}
							else if ( pasteTarget.equals(getString(R.string.microsd)) && Environment.get2ndExternalStorageState().equals(Environment.MEDIA_MOUNTED))
							{
								updateListfromDir_async(1, null);
							}
							else if ( pasteTarget.equals(getString(R.string.otg_storage)))
							{
								updateListfromDir_async(2, null);
							}
							else if ( pasteTarget.equals(getString(R.string.current_folder)))
							{
								// Choosing the current folder rebuilds the menu without
								// navigating.
								remakeMenu(mMenu);
							}
							else if ( pasteTarget.equals(mMtpDevMainStorageName) )
							{
								updateListfromDir_async(12, null);
							}
							else if ( pasteTarget.equals(mMtpDevSubStorageName) )
							{
								updateListfromDir_async(13, null);
							}
						}
					}).show();
		}
	}
	
	private AlertDialog createMtpDeviceToHostCopyProgressDlg()
	{
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
		final View layout = layoutInflater.inflate(R.layout.paste_dlg, (ViewGroup)findViewById(R.id.root_paste));
		
		// These views are stored in shared fields, so only the most recently created progress
		// dialog receives updates.
		progressbar = (ProgressBar) layout.findViewById(R.id.progress_paste_dlg);
		tvCountPaste = (TextView) layout.findViewById(R.id.msg_count_paste_dlg);
		tvNamePaste = (TextView) layout.findViewById(R.id.name_paste_dlg);

        // Counters restart for each dialog. For example, three selected items show "0/3" until
        // progress messages arrive.
        fileNum = mSelectedCopyList.size();
        
        mCopyFileSize = 0;
        progressbar.setProgress(0);

		// The total byte size is summed as a long across all items so progress can be measured by
		// size.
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
        		// The notice shown after stopping closes itself after 1400 ms.
        		mtpHostThread.stopCopyThread();
        		mIsCut = false;

        		new ProgressDialog(MainView.this, 3);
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
        // A touch outside does not close the dialog, but the back key does.
        pasteDlg.setCancelable(true);
        pasteDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

        	public void onDismiss(DialogInterface dialog)
        	{
        		// Every dismissal stops the copy thread, including the one that follows the Cancel
        		// button. stopCopyThread must therefore accept a second call.
        		mtpHostThread.stopCopyThread();
				mIsCut = false;        		
        	}
        });

        progressbar.setProgress(0);

        return pasteDlg;		
	}

	private AlertDialog createMtpHostToDeviceCopyProgressDlg()
	{
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
		final View layout = layoutInflater.inflate(R.layout.paste_dlg, (ViewGroup)findViewById(R.id.root_paste));
		
		progressbar = (ProgressBar) layout.findViewById(R.id.progress_paste_dlg);
		tvCountPaste = (TextView) layout.findViewById(R.id.msg_count_paste_dlg);
		tvNamePaste = (TextView) layout.findViewById(R.id.name_paste_dlg);

        // Unlike the device-to-host dialog, no total size is computed here, and mCopyFileSize
        // keeps its previous value.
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

        		new ProgressDialog(MainView.this, 3);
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
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
		final View layout = layoutInflater.inflate(R.layout.overwrite_error_dlg, (ViewGroup)findViewById(R.id.root_error_dlg));
		final TextView tv = (TextView)layout.findViewById(R.id.msg_error_dlg);
		tv.setText(getString(R.string.mtp_same_filename, objectName));

		final CheckBox ctCheck = (CheckBox) layout.findViewById(R.id.checkbox_error_dlg);
		ctCheck.setVisibility(View.VISIBLE);

		// The checkbox has no purpose with a single item, so it is hidden.
		if(mSelectedCopyList.size() == 1)
			ctCheck.setVisibility(View.GONE);

		// Reset on every creation so onDismiss can tell an OK press from any other way of closing.
		mOKButtonSelected = false;

		final AlertDialog overwriteDlg = new AlertDialog.Builder(this)
		.setTitle(R.string.check_name)
		.setView(layout)
		.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1) 
			{
				// displayDlg gets the inverse of the checkbox. The OK button then resumes the
				// paused copy thread.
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

				// When the box is checked, Cancel stops the whole copy. Otherwise it skips this
				// item and resumes.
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
				// Closing without OK, for example with the back key, takes the same path as
				// Cancel, so the copy thread is not left paused.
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
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
		final View layout = layoutInflater.inflate(R.layout.paste_dlg, (ViewGroup)findViewById(R.id.root_paste));

		progressbar = (ProgressBar) layout.findViewById(R.id.progress_paste_dlg);
		tvCountPaste = (TextView) layout.findViewById(R.id.msg_count_paste_dlg);
		tvNamePaste = (TextView) layout.findViewById(R.id.name_paste_dlg);
		tvNamePaste.setText(name);
		// INVISIBLE rather than GONE keeps the count's space in the layout for this single-file
		// dialog.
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

				new ProgressDialog(MainView.this, 3);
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
}
