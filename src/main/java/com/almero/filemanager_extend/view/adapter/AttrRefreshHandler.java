/*
 * Computes attribute text for each item of a file list on a background thread and asks the adapter
 * to redraw. startHandler stops any current run and starts a GetAttrThread over a copy of the
 * items. For each item that has no text yet, the thread counts files and folders, recursively on
 * disk or through MtpManager for MTP objects, or reads the file size, then stores the text with
 * setAttrString. While a folder is counted, an UpdateAttrThread writes the running totals into the
 * item every 500 ms. Both threads share the mDirFileNum counters, and redraws go through
 * mAttrUpdateHandler, which calls notifyDataSetChanged on the thread that built this object.
 */
package com.almero.filemanager_extend.view.adapter;

import android.os.Handler;
import android.os.Message;

import com.almero.filemanager_extend.Global;
import com.almero.filemanager_extend.mtphost.MtpManager;
import com.almero.filemanager_extend.search.engine.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AttrRefreshHandler {
	private final Global global;
	private FileAdapter<FileItem>     mAdapter = null;
	private GetAttrThread mGetAttrThread;
	/**
	 * Static, so setNotPublish affects every instance; while true, attribute text is still stored
	 * but no redraw is requested.
	 */
	private static boolean mIsNotPublish;
	private final String strfiles;
	private final String strFolders;
	/**
	 * Running counters shared by both threads: [0] folders, [1] files, [2] bytes; reset before
	 * each item and before each folder or MTP count.
	 */
	private long [] mDirFileNum;

	public AttrRefreshHandler(Global global, FileAdapter<FileItem> adapter, String strfiles, String strFolders) {
		this.global = global;
		mAdapter    = adapter;
		this.strfiles = strfiles;
		this.strFolders = strFolders;
		mDirFileNum = new long[3];
	}

	/**
	 * Synchronized on this object, as is the block that clears mGetAttrThread when a run ends.
	 */
	public synchronized void startHandler(List<FileItem> items) {
		stopHandler(); 
		mGetAttrThread = new GetAttrThread(items);
		mGetAttrThread.start();
	}

	public void stopHandler() {
		// Sets the shared MTP cancel flag as well as the thread's own flag; run() resets the MTP
		// flag to false when it starts and when it ends.
		MtpManager.setIsCancel(true);
		if (mGetAttrThread != null) {
			mGetAttrThread.stopThread();
		}
	}

	private class GetAttrThread extends Thread implements Runnable {
		private final List<FileItem> mFileItems = new ArrayList<FileItem>();
		UpdateAttrThread mUpdateAttrThread = null;
		private boolean isCanceled = false;
		
		/**
		 * Copies the items so changes to the caller's list do not affect this run.
		 */
		public GetAttrThread(List<FileItem> fileItems) {
			for(int i = 0; i < fileItems.size(); i++) {
				mFileItems.add(fileItems.get(i));
			}
		}
		
		public void run() {
			MtpManager.setIsCancel(false);
			int size = mFileItems.size();

			for (int i = 0 ; i < size && isCanceled == false; i++) {
				mDirFileNum[0] = 0;
				mDirFileNum[1] = 0;
				mDirFileNum[2] = 0;

				FileItem fileItem = mFileItems.get(i);
				if (fileItem != null ) {
					// Items that already have attribute text are skipped, so a restart does not
					// recompute them. A count cut short by a cancel is not kept.
					if ( fileItem.getAttrString() == null )	{
						String attrStr = getAttrString(fileItem);
						fileItem.setAttrString(isCanceled ? null : attrStr);
						// notify the adapter on every fifth item and for the last few items
						if ( (i + 5 > size || i%5 == 0) && !mIsNotPublish) {
							if( isCanceled == false ) {
								mAttrUpdateHandler.sendEmptyMessage(0);
							}
						}
					}
				}
			}
			MtpManager.setIsCancel(false);
			// Cleared only if no newer run has taken the field meanwhile.
			synchronized (AttrRefreshHandler.this) {
				if (mGetAttrThread == this)
					mGetAttrThread = null;
			}
		}

		public void stopThread() {
			// The item loop and getDirFileNum check this flag between entries, and the
			// live-progress thread for the current folder is told to stop.
			isCanceled = true;
			
			if (mUpdateAttrThread != null) {
				mUpdateAttrThread.stopThread();
			}
		}
		
		/**
		 * Date items get no counts; a folder becomes "N files[, M folders]", with the folders part
		 * only when M > 0, so 3 files and 2 subfolders read "3 <strfiles>, 2 <strFolders>"; a file
		 * becomes its formatted size.
		 */
		private String getAttrString(FileItem item) {
			int totalDir = 0;
			int totalFile = 0;
			long totalSize = 0;
			String attrStr = "";
			
			if(item.isDateItem() == false){					
				if(item.getFile() != null) {
					if (item.isDirectory()) {
						mDirFileNum[0] = 0;
						mDirFileNum[1] = 0;
						mDirFileNum[2] = 0;
						// The progress thread is started before counting and stopped afterwards,
						// so the item shows partial totals while a large folder is walked.
						mUpdateAttrThread = new UpdateAttrThread(this, item);
						mUpdateAttrThread.start();
						getDirFileNum(item.getFile());
					
						totalDir += mDirFileNum[0];
						totalFile += mDirFileNum[1];
						item.setDateStr(global.getFileManager().getLastModifyDate(item.getFile()));							
						mUpdateAttrThread.stopThread();
						mUpdateAttrThread = null;
					} else if (item.isFile()) {
						totalSize = item.getFile().length();
						item.setDateStr(global.getFileManager().getLastModifyDate(item.getFile()));
					}
				}else if(item.getMtpObjInfo() != null) {
					item.setDateStr(android.text.format.DateFormat.getDateFormat(global).format(item.getDate()));					
					mDirFileNum[0] = 0;
					mDirFileNum[1] = 0;
					mDirFileNum[2] = 0;
					mUpdateAttrThread = new UpdateAttrThread(this, item);
					mUpdateAttrThread.start();

					long [] dirFileNum = global.getMtpManager().getObjectAttrString(item, mDirFileNum);

					// The MTP folder count is reduced by one, so a returned count of 3 shows as 2
					// folders.
					totalDir  = (int) dirFileNum[0]-1;
					totalFile = (int) dirFileNum[1];
					totalSize = dirFileNum[2];

					mUpdateAttrThread.stopThread();
					mUpdateAttrThread = null;
				}
			}
			if(item.isDirectory()) {
				attrStr = "";
				if(totalFile >= 0) {
					attrStr = totalFile + " " + strfiles;
				}
				if(totalDir > 0) {
					attrStr += ", " + totalDir + " " + strFolders;
				}
				// Marks the folder empty only when both counts are zero.
				if(totalFile == 0 && totalDir == 0) {
					item.setEmptyDir(true);
				} else {
					item.setEmptyDir(false);
				}
			}
			else {
				attrStr = global.getFileManager().getStringFilesize(totalSize);
			}
			return attrStr;
		}
		/**
		 * Walks the tree depth-first, counting readable entries; hidden ones are counted only when
		 * the hidden-files setting is on, and a subfolder is added to [0] after its contents are
		 * counted.
		 */
		private void getDirFileNum(File dirlist) {
			File [] files = dirlist.listFiles();
			if ( files != null ) {
				int size = files.length;
				for ( int i = 0 ; i < size  && isCanceled == false;  i++ ) {
					if ( files[i].isHidden() == false || global.getSettingDB().getProperty_Hidden() ) {
						if ( files[i].isFile() && files[i].canRead() ) 
							mDirFileNum[1]++;
						else if ( files[i].isDirectory() && files[i].canRead() ) {
							getDirFileNum(files[i]);
							mDirFileNum[0]++;
						}
					}
				}
			}
		}
	}

	class UpdateAttrThread extends Thread implements Runnable {
		private GetAttrThread mAttrThread;
		private FileItem mItem;
		private boolean isPlay = false;
		private final static long DELAY_TIME = 500;
		
		public UpdateAttrThread(GetAttrThread attrThread, FileItem item) {
			isPlay = true;
			mAttrThread = attrThread;
			mItem = item;
		}

		public synchronized void stopThread() {
			isPlay = false;
		}
  		
		public void run() {
			super.run();
			int totalDir  = 0;
			int totalFile = 0;
			long totalSize = 0;
			String attrStr = "";
			
			while(isPlay == true){
				// Applies the same minus-one to the folder count as the MTP path, reading counters
				// the other thread is still raising.
				totalDir  = (int) mDirFileNum[0]-1;
				totalFile = (int) mDirFileNum[1];
				totalSize = mDirFileNum[2];
				
				if(mItem.isDirectory()){
					attrStr = "";
					if(totalFile >= 0) {
						attrStr = totalFile + " " + strfiles;
					}
					if(totalDir > 0) {
						attrStr += ", " + totalDir + " " + strFolders;
					}
				}
				else {
					attrStr = global.getFileManager().getStringFilesize(totalSize);
				}
				
				// Under the lock that stopThread() takes, so no partial text lands after a stop.
				synchronized (this) {
					if (isPlay)
						mItem.setAttrString(attrStr);
				}
				
				if( mAttrThread != null && isPlay == true) {
					if(!mIsNotPublish) {
						if (mAttrThread != null) {
							mAttrUpdateHandler.sendEmptyMessage(0);								
						}
					}				
				}				
				
				try{
	        		Thread.sleep(DELAY_TIME);
	        	}catch(InterruptedException e){
					e.printStackTrace();
				}			
			}
		}
	}

	/**
	 * Built with no looper argument, so it binds to the looper of the thread that constructs this
	 * object, and notifyDataSetChanged runs there.
	 */
	private final Handler mAttrUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if ( mAdapter != null )
				mAdapter.notifyDataSetChanged();
		}
	};
	
	public static void setNotPublish(boolean IsNotPublish) {
		mIsNotPublish = IsNotPublish;
	}
}
