package com.almero.filemanager_extend;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.mtp.MtpObjectInfo;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.almero.filemanager_extend.mtphost.MtpManager;
import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.view.CustomToast;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainView extends FileBrowserActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
        View.OnTouchListener, NfcAdapter.CreateBeamUrisCallback, OptionMenuActor.CompleteAsyncTaskListener { 


	private List<FileItem> mCutList;
	
	private int fileNum = 0;

    public MtpManager mtpManager;

	private boolean mIsCut = false; 
	
	private boolean mOKButtonSelected = false;

    private TextView tvCountPaste;
    private TextView tvNamePaste;
    private ProgressBar progressbar;
	private AlertDialog progress_dlg;

	private MtpHostThread mtpHostThread;
	private List<FileItem> mFileList;
	private GridView mGridview;
	private List<FileItem> mSelectedList;
	private List<String> mDispCutList;
	private List<FileItem> mSelectedCopyList;
	private List<FileItem> mPastedList;
	private Handler mTimerHandelr;

	private CompressionThread zipThread;
	private boolean mtpStop = false;
	private boolean mIsMTPCopying = false;
	private ProgressDialog mMTPCopyWaitProgDlg = null;
	
	private class ProgressHandler extends Handler{
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            case 0: // Setup progress view
                tvCountPaste.setText((String)msg.obj);
            	break;
            case 1: // increase progress bar
                if (progressbar != null) progressbar.setProgress(msg.arg1);
                break;
            case 2:
	        	// arg1 is the running file number and fileNum the total, e.g. "3/10".
	        	tvCountPaste.setText(
	        			String.format("%d", (int)msg.arg1) + "/" + fileNum);                 
	        	tvNamePaste.setText((String)msg.obj);
            	break;
            case 3: //paste complete
                if((mIsCut)){
                	// Runs before mCutList and mDispCutList are cleared below.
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
				if(msg.arg1 > 0){
					String success = String.format(getString(R.string.n_pasted), msg.arg1);
					new CustomToast(MainView.this, success, 0).show();
				}
            	// Dialog dismissal and list clearing come before the refresh so the view is
            	// rebuilt from cleared selections.
            	updateList();
            	break;
            case 4: //paste fail :: no files
				if (progress_dlg != null) {
					progress_dlg.dismiss();
					progress_dlg = null;
				}
				new CustomToast(MainView.this, getString(R.string.no_files), 0).show();
            	break;
            case 5: //paste fail: same item exists
                if(progress_dlg != null){
                	progress_dlg.dismiss();
                	progress_dlg = null;
                }

                if(mIsCut){
                	mIsCut = false;
                }
                mCutList.clear();
                mDispCutList.clear();

                displaySameItemDialog();
                if(getViewMode() == 1) {
                    mListAdapter.notifyDataSetChanged();
                	
                } else if(getViewMode() == 0) {
                    mGridAdapter.notifyDataSetChanged();
                }
    			break;
            case 6: //file exist dialog
            	createOverwriteDlg().show();
				break;
            case 7: //paste fail
				displayNoSpaceDialog(R.string.paste_error, R.string.execution_error);
				if(mIsCut){
					mIsCut = false; 
					mCutList.clear();
					mDispCutList.clear();
				}
            	break;
            case 8: //replace the pasted item in mFileList
            	FileItem item = (FileItem)msg.obj;
            	if(mFileList != null) { 
                	// Stops at the first match; removing inside a for-each and then continuing
                	// would throw ConcurrentModificationException.
                	for(FileItem delItem : mFileList) {
    					if(delItem.getFile().getAbsolutePath().equals(item.getFile().getAbsolutePath())) {
    						mFileList.remove(delItem);
    						break;
    					}
    				}
    				// Keeps one entry per absolute path: the old entry is removed, the new one
    				// appended.
    				mFileList.add(item);
            	}
            	break;
            case 9: // MTP same file exists  
            	String objectName = (String)msg.obj;
	        	createMtpOverwriteDlg(objectName).show();
            	break;
            case 10: // refresh MTP device list
            	updateListfromDir_async(14, null);
            	break;
            case 11: // Move completed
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
	
	private class WaitProgressHandler extends Handler{
    	/**
    	 * Set only by what 0, so what 0 must arrive before what 1, 7 or 8, which dismiss it.
    	 */
    	ProgressDialog waitProgDlg;
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
    			waitProgDlg = ProgressDialog.show(MainView.this, "", (String) msg.obj, true); 					
            	break;
            case 1: 
            	waitProgDlg.dismiss();
            	if(msg.arg1 == 2) {
            		// A Thread can be started only once; a second what 1 with arg1 2 on the same
            		// zipThread throws IllegalThreadStateException.
            		zipThread.start();
   				}else if(msg.arg1 == 5) {
   				} else if(msg.arg1 == 6){
   					Toast.makeText(MainView.this, getString(R.string.lost_zipfile), Toast.LENGTH_SHORT).show(); 
   				}
            	break;
            case 4: // scroll the grid
            	mGridview.setSelection(msg.arg1);
            	break;
            case 7:
            	waitProgDlg.dismiss();
            	DoUnzipProcess(null);
            	break;
            case 8: //check same name 
            	waitProgDlg.dismiss();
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
	 * Messages 1 to 3 arm one pending MTP step; the delayed what 0 then runs the first armed one
	 * in the order host-to-device, device-to-host, device-to-device.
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
            case 0: 
            	mIsMTPCopying = false;
            	if(mMTPCopyWaitProgDlg != null){
            		mMTPCopyWaitProgDlg.dismiss();
            	}
            	if(mIsCopyHostToDev){
            		mIsCopyHostToDev = false;
            		progress_dlg = createMtpHostToDeviceCopyProgressDlg();
            		progress_dlg.show();
            		
            		Message mtpMsg = new Message();
            		mtpMsg.what = 1;
                	mtpMsg.obj = mSelectedCopyList;
                	// mtpHandler exists only after MtpHostThread.run has started.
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
            case 1: // Copy Host To Device
            	mIsCopyHostToDev = true;
			break;
            case 2: // Copy Dev To Host
            	mIsCopyDevToHost = true;
            	mAvailSize = (Long)msg.obj;
            	break;
            case 3: // Copy Dev To Dev
            	mIsCopyDevToDev = true;
            	AvailSize sizeObj = (AvailSize)msg.obj;
            	mHostAvailSize = sizeObj.mHostAvailSize;
            	mDevAvailSize = sizeObj.mDevAvailSize;
            	break;
            case 4:
            	// Cancels the pending step; only the host-to-device and device-to-host flags are
            	// cleared here.
            	mIsMTPCopying = false;
            	if(mMTPCopyWaitProgDlg != null){
            		mMTPCopyWaitProgDlg.dismiss();
            	}
            	mIsCopyHostToDev = false;
            	mIsCopyDevToHost = false;
            	mAvailSize = 0;
            	break;
            default:
                break;
            }
        }
	}
    
	/**
	 * Lets what 3 carry both free-space figures in one msg.obj.
	 */
	private class AvailSize {
		public long mHostAvailSize;
		public long mDevAvailSize;
		
		public AvailSize(long hostSize, long devSize){
			mHostAvailSize = hostSize;
			mDevAvailSize = devSize;
		}
	}
	
	public class MtpHostThread extends Thread{
        /**
         * size counts bytes done and totalSize bytes expected; both feed the percentage sent to
         * the UI.
         */
        private long size, totalSize, dummySize;
        private boolean mPause = false;
		private boolean mDisplayDlg = true;
        private boolean mNextItem = false;
		private Handler handler;  
		private List<FileItem> objectList;
		public Handler mtpHandler;
		private int file_count=0, count_paste=0, mjTest = 0, total_count=0; 
		private boolean mNeedToFinish = false;
		private List<FileItem> curPathObjectList;
		private Looper mLooper = null;
		
		public MtpHostThread(Handler handler){
			this.handler = handler;
		}
		
		/**
		 * mLooper is set only inside run, so this must not be called before run has reached
		 * Looper.loop.
		 */
		public void parentDestroyed() {
			handler = null;
			mLooper.quit();
		}
		
		public void updateProgressbar(){
			handler.post(new Runnable() {

				@Override
				public void run() {
					final Message msg = handler.obtainMessage();
    	        	msg.what = 1;
    	        	// A non-positive total shows 100% rather than dividing by zero; otherwise 250
    	        	// of 1000 bytes gives 25. size * 100 is long arithmetic.
    	        	if(totalSize <= 0)
    	        		msg.arg1 = 100;
    	        	else 
    	        		msg.arg1 = (int)(size * 100 / totalSize);
    	            msg.sendToTarget();
				}
			});
		}

		public void dummyUpdateProgressbar( long aSize ){
			dummySize = aSize;
			handler.post(new Runnable() {

				@Override
				public void run() {
					final Message msg = handler.obtainMessage();
					msg.what = 1;
					if(totalSize <= 0)
						msg.arg1 = 100;
					else 
						msg.arg1 = (int)(size * 100 / totalSize);
					msg.sendToTarget();
				}
			});
		}
		
        public long getPasteSize(){
        	return size;
        }

        public long getTotalSize(){
        	return totalSize;
        }
        
        public void initPasteSize(){
        	size = 0;
        }
        
        /**
         * Adds to the running total rather than replacing it.
         */
        public void setPastedSize(long size){
        	this.size += size;
        }
        
        public void setCopiedCount(){
        	mjTest++;
        }
        
        /**
         * mtpStop is shared with the copy loops, which check it between items and retries.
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
			// mtpHandler and mLooper are created on this thread, so both stay null until run
			// starts.
			Looper.prepare();
        	mtpHandler = new Handler(){
        		@Override
        		public void handleMessage(Message msg) {
        			switch(msg.what){
        				case 0: // MTP Device -> Host
        					// Each transfer clears the stop flag and paste size left over from the
        					// previous one.
        					mtpStop = false;
	        				objectList = (List<FileItem>)msg.obj;
	        				initPasteSize();
	        				copyDeviceToHost();
	        				break;
        				case 1:
        					mtpStop = false;
        					objectList = (List<FileItem>)msg.obj;
        					initPasteSize(); 
        					copyHostToDevice(); 
        					break;
        				case 2: //Cut: Host To Device
        					mtpStop = false;
        					objectList =  (List<FileItem>)msg.obj;
	        				initPasteSize(); 
	        				copyHostToDevice();
	        				// Source files are deleted only after copyHostToDevice has returned.
	        				deleteFileProc(objectList);
	        				break;
        				case 3: // get device list
        					mtpManager.initObjectList();
        					Message mtpMsg = new Message();
        					curPathObjectList = getObjectList((FileItem)msg.obj, msg.arg1);
        					mtpMsg.obj = curPathObjectList;
        					mtpMsg.what = 10;
        					// The child list goes back to the UI handler as what 10.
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

		private boolean isPlainFileName(String name) {
			// Rejects empty, ".", ".." and any name with a separator, since File.getName keeps
			// only the last segment ("a/b" gives "b").
			return name != null && name.length() > 0
					&& !name.equals(".") && !name.equals("..")
					&& new File(name).getName().equals(name);
		}

        /**
         * Sends every item in objectList to the device root; a name clash pauses this thread until
         * the overwrite dialog answers.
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
        		// Counts each item as its directory size plus its own size.
        		totalSize += mGlobal.getFileManager().getDirSize(objectList.get(i).getFile().getAbsolutePath()) + objectList.get(i).getSize();
        	}
        	// Keeps the percentage division below from dividing by zero.
        	if (totalSize == 0) {
        		totalSize = 1; 
        	}
			for (FileItem tmpItem : objectList) {
				if (tmpItem.isDirectory()) {
	            	totalFileNum += mGlobal.getFileManager().getFileNum(tmpItem.getFile());
				}else{
					totalFileNum++;
				}
				// Each item's name is compared with the children listed at the device root, read
				// again for every item.
				curPathObjectList = mtpManager.getChildObject(null, 3);
				for(FileItem object : curPathObjectList){
					if(object.getFileName().equals(tmpItem.getFileName())){
						obj = object;
						if(mDisplayDlg){
		                	Message mtpMsg = handler.obtainMessage();
		                	mtpMsg.what = 9;
		                	mtpMsg.obj = tmpItem.getFileName(); 
							handler.sendMessage(mtpMsg);
							pauseCopyThread(true);
						}
					}
				}
	        	// Retry loop for one item: a false return from exportFile repeats the export, so
	        	// it ends only on success, a skip or mtpStop.
	        	while( !mtpStop ){
		            // Waits in 100 ms steps while the overwrite dialog is open.
		            if( mPause )try { Thread.sleep(100); } catch (InterruptedException e) {  e.printStackTrace(); }
		            else{
		                // A skipped item still adds its size so the progress bar keeps moving.
		                if( mNextItem ){
		                	mNextItem = false;
		        			size += mGlobal.getFileManager().getDirSize(tmpItem.getFile().getAbsolutePath());
		                	break;
		                }
		            	// Once overwrite was accepted, the clashing device object is removed
		            	// before export.
		            	if(mOKButtonSelected)mtpManager.removeObject(obj);
						file_count++;
						Message mtpMsg = handler.obtainMessage();
						mtpMsg.what = 2;
                		mtpMsg.arg1 = file_count;
                		mtpMsg.obj = tmpItem.getFileName();
                		handler.sendMessage(mtpMsg);
						if(mtpManager.exportFile(tmpItem.getFile(), mtpStop, this, -1, null, mIsCut) )break;
		            }
	        	}
				if (mtpStop) {
					break;
				}
	        }
	        mSelectedCopyList.clear();
			mFileList.clear();
			// Reloads the list from the device root so it shows what the device now holds.
			mFileList.addAll(mtpManager.getChildObject(null, 3));
        	if(totalFileNum != 0){
        		mIsMTPCopying = true;
        		// Delays the follow-up step by 1400 ms per file, e.g. 5 files give 7000 ms before
        		// TimerHandler what 0 runs.
        		mTimerHandelr.sendEmptyMessageDelayed(0, totalFileNum*1400);  // wait 1400ms per copied file
        	}
			Message mtpMsg = handler.obtainMessage();
			mtpMsg.what = 3;
			mtpMsg.arg1 = count_paste;
			handler.sendMessage(mtpMsg);
        }

        /**
         * Imports every item in objectList into the current directory, ending with one what 3
         * message that carries count_paste.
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
			// Total size comes from index 2 of the array filled by getObjectListInfo.
			totalSize = infoArray[2];
			total_count = objectList.size();
			for(FileItem tmpItem : objectList){
				// A stop sends the final what 3 here and sets mNeedToFinish so the closing what 3
				// after the loop is not sent again.
				if (mtpStop) {
					mtpStop = false;
					mNeedToFinish = true;
					final Message msg = handler.obtainMessage();
			    	msg.what = 3;
			    	msg.arg1 = count_paste;
					handler.sendMessage(msg);
					break;
				}
				// Rejects names that could resolve outside the current directory; a skipped item
				// also leaves the expected total.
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
							mtpMsg.what = 9;
		                	mtpMsg.obj = tmpItem.getFileName();
							handler.sendMessage(mtpMsg);
							pauseCopyThread(true);
						}
					}
				}
			    // Unlike copyHostToDevice, every path out of this loop is a break, so a failed
			    // import is not retried.
			    while( !mtpStop ) {
		            if( mPause )try { Thread.sleep(100); } catch (InterruptedException e) {  e.printStackTrace(); }
		            else{
		                if( mNextItem ){
		                	mNextItem = false;
		                    final File _file =
		                            new File(mGlobal.getFileManager().getCurrentDir(), tmpItem.getFileName());
		
		                    // If the existing local file is gone, the item is dropped without
		                    // changing size or total_count.
		                    if(!_file.exists())
		                        break;
		                	size += mGlobal.getFileManager().getDirSize(_file.getAbsolutePath());
		                	total_count--;
		                	break;
		                }
						file_count++;
						Message mtpMsg = handler.obtainMessage();
						mtpMsg.what = 2;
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
								msg.what = 8 ;
								msg.obj = newItem;
								// Lets the UI thread replace any list entry with the same path by
								// the imported item.
								handler.sendMessage(msg);
			            		count_paste++;
								break;
							}
						} else {
							if(mGlobal == null) {
								mNeedToFinish = true;
								break;
							}
							// A failed import deletes whatever was written at the destination.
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
		    	msg.what = 3;
		    	msg.arg1 = count_paste;
				handler.sendMessage(msg);
			} else {
				// Resets the flag so the next transfer starts without it.
				mNeedToFinish = false;
			}
        }  
  	}
}
