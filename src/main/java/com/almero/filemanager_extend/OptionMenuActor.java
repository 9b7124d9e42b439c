/*
 * Turns option-menu choices on a list of selected FileItems into dialogs and background work:
 * details, capacity and settings screens, sharing, delete, rename, zip, unzip and new folder.
 * action copies the selection into mList, which the dialogs and tasks then read. Rename and delete
 * each have a local and an MTP AsyncTask, picked by the MtpManager's mode flag. Zip and unzip
 * share AsyncZipFiles, which drives a Compression object and reports through one shared progress
 * dialog. Unzip first runs a worker thread that checks for name clashes and counts entries, then
 * posts the outcome to UnZipWaitHandler, which starts the task or asks before overwriting.
 */
package com.almero.filemanager_extend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.drm.DrmManagerClient;
import android.os.AsyncTask;
import stubs.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.share.FileShare;
import com.almero.filemanager_extend.view.CustomToast;
import com.almero.filemanager_extend.zip.ZipEntryLoader;
import com.almero.filemanager_extend.zip.ZipItem;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class OptionMenuActor {
	/**
	 * Static so the static helper getTotalFileNum can reach the file manager. Each constructor
	 * call overwrites it with the application object cast to Global, so every instance shares the
	 * latest one.
	 */
	private static Global mGlobal;
	/**
	 * Working copy of the current selection. action clears and refills this same list instead of
	 * replacing the reference, so listeners and tasks built later read whatever selection the last
	 * action call supplied.
	 */
	private List<FileItem> mList;
	private Activity mActivity;
	private Context mContext;
	
	/**
	 * Used here only for sharing, where it is passed to FileShare.share along with the selection.
	 */
	private DrmManagerClient mDrmManagerClient;
	
	/**
	 * Handles to running tasks. Each is assigned just before execute and set back to null when its
	 * task finishes or is cancelled. The progress dialog's cancel and dismiss handlers and
	 * doDestroy therefore act only on tasks still referenced.
	 */
	private AsyncDeleteFiles mAsyncDeleteFiles;
	private AsyncDeleteFilesMTP mAsyncDeleteFilesMTP;
	private AsyncRenameFiles mAsyncRenameFiles;
	private AsyncRenameFilesMTP mAsyncRenameFilesMTP;
	/**
	 * Zip and unzip both use AsyncZipFiles. Separate fields let the unzip pre-check and
	 * UnZipWaitHandler find the pending extraction in mAsyncUnZipFiles.
	 */
	private AsyncZipFiles mAsyncZipFiles;	
	private AsyncZipFiles mAsyncUnZipFiles;
	
	/**
	 * Taken from the activity in the constructor. It receives the ASYNC_TYPE_* code when a rename
	 * or delete finishes, and when a zip or unzip succeeds.
	 */
	private CompleteAsyncTaskListener mCompleteAsyncTaskListener;
	/**
	 * Stays null until setOnCompleteMakeNewFolderListener is called. The new-folder dialog checks
	 * for null before notifying it.
	 */
	private CompleteMakeNewFolderListener mCompleteMakeNewFolderListener;
	
	/**
	 * Menu codes accepted by action. Any other value does nothing beyond refreshing mList when a
	 * list is given.
	 */
	public static final int ACTION_DETAIL		= 0;
	public static final int ACTION_CAPACITY		= 1;	
	public static final int ACTION_SETTINGS		= 2;
	public static final int ACTION_SHARE 		= 3;	
	public static final int ACTION_DELETE		= 4;
	public static final int ACTION_RENAME		= 5;	
	public static final int ACTION_ZIP			= 6;			
	public static final int ACTION_UNZIP		= 7;
	public static final int ACTION_NEWFOLDER	= 8;
	
	/**
	 * Request code for the settings screen, so the activity can recognise that screen's result.
	 */
	public static final int ACTION_SETTINGS_RESULT_CODE = 1000;
	
	/**
	 * Outcome codes of the unzip pre-check. The worker stores one in mUnzipHandlerMsg and
	 * UnZipWaitHandler switches on it. END_PROGRESS is the starting value and is reset at the
	 * start of each check.
	 */
	private static final int UNZIP_WAIT_MSG_END_PROGRESS = 0;
	private static final int UNZIP_WAIT_MSG_ERROR        = 1;
	private static final int UNZIP_WAIT_MSG_LOST_ZIPFILE = 2;	
	private static final int UNZIP_WAIT_MSG_EXIST_FILE   = 3;
	private static final int UNZIP_WAIT_MSG_DO_UNZIP     = 4;
	
	
	// dialog types
	private static final int DIALOG_TYPE_RENAME = 0;
	private static final int DIALOG_TYPE_DELETE = 1;
	private static final int DIALOG_TYPE_ZIP = 2;
	private static final int DIALOG_TYPE_UNZIP = 3;
	
	/**
	 * Written on the pre-check worker thread. It is read inside a Runnable posted to mWaitHandler,
	 * which copies it into the message's what field.
	 */
	private int mUnzipHandlerMsg = UNZIP_WAIT_MSG_END_PROGRESS;
    /**
     * Extraction target set by doUnzipWaitProcess: the archive's folder, or a new subfolder of it
     * when the user asked for one.
     */
    private File mDestDir;
    /**
     * Becomes true once any top-level entry of a selected archive already exists under mDestDir.
     */
    private boolean mUnzipFileExists = false;
    
    /**
     * Indeterminate waiting dialog shown while the unzip pre-check runs. It is created only when
     * null, and each UnZipWaitHandler message dismisses and clears it.
     */
    private ProgressDialog mWaitProgDlg;
    /**
     * Created in the unzip dialog's positive click, which runs on the UI thread. Its no-argument
     * Handler constructor therefore binds it to that thread's looper, so its messages may touch
     * views.
     */
    private UnZipWaitHandler mWaitHandler; 
	
	
	// rename
	private EditText mRenameEditText;
	private AlertDialog mRenameDlg;
	/**
	 * renameWatcher enables and disables this button as the name field fills and empties.
	 */
	private Button mRenamePositiveBtn;
	
	// new folder
	private EditText mNewFolderEditText;
	private AlertDialog mNewFolderDlg;
	/**
	 * newNameTextWatcher enables and disables this button as the folder name field fills and
	 * empties.
	 */
	private Button mNewFolderPositiveBtn;
	
	// zip
	private EditText mZipNameEditText;
	private AlertDialog mZipDlg;
	
	// unzip
	private EditText mUnzipFolderEditText;
	private AlertDialog mUnZipDlg;
	
	/**
	 * One progress dialog shared by rename, delete, zip and unzip. createProgressDlg does nothing
	 * while it is non-null, and the tasks clear it after dismissing it.
	 */
	private AlertDialog mProgressDlg;
		
	// progress dialog
	private TextView mDlgCountText;
	/**
	 * Views inside mProgressDlg that the onProgressUpdate methods fill. They are reassigned
	 * whenever createProgressDlg builds a new dialog.
	 */
	private TextView mDlgNameText;
	private ProgressBar mDlgProgressbar;	
	
	/**
	 * The activity must implement CompleteAsyncTaskListener, or the cast below throws
	 * ClassCastException. The application context must be a Global, and it becomes the static
	 * mGlobal shared by all instances.
	 */
	public OptionMenuActor(Activity activity) {
		this.mActivity = activity;
		this.mContext = this.mActivity.getApplicationContext();

		mGlobal = (Global) activity.getApplicationContext();
        
		this.mList = new ArrayList<FileItem>();
		// Built from the application context, so its lifetime is not tied to this activity.
		this.mDrmManagerClient = new DrmManagerClient(this.mActivity.getApplicationContext());		
		this.mCompleteAsyncTaskListener = (CompleteAsyncTaskListener) this.mActivity;		
	}
	
	/**
	 * Async task completion listener
	 *
	 */
	public interface CompleteAsyncTaskListener {
		/**
		 * Codes passed as the first argument of complete. destFile is null for rename and delete,
		 * the new archive for zip, and the extraction directory for unzip.
		 */
		public static final int ASYNC_TYPE_RENAME = 0;
		public static final int ASYNC_TYPE_DELETE = 1;
		public static final int ASYNC_TYPE_ZIP = 2;
		public static final int ASYNC_TYPE_UNZIP = 3;
		public void complete(int type, File destFile);
	}
	

	/**
	 * Receives the FileItem of a just-created folder. In MTP mode it is the item
	 * MtpManager.createNewFolder returned; otherwise it is a new FileItem for path/name.
	 */
	public interface CompleteMakeNewFolderListener {
		public void completeNewFolder(FileItem item);
	}
	
	/**
	 * Do compress file work
	 *
	 */
	public class AsyncZipFiles extends AsyncTask<Void, Void, Integer> {

		/**
		 * Runs one zip or unzip job through a Compression object, which receives this task and
		 * pushes progress back through the setters and zipPublishProgress. doInBackground returns
		 * Compression's result code for returnErrorMsg. The action code selects the dialog type,
		 * the Compression method and the success code that notifies the listener.
		 */
		public static final int ASYNC_ACTION_ZIP = 0;
		public static final int ASYNC_ACTION_UNZIP = 1;
		/**
		 * These progress fields are written from the worker through the setters and read on the UI
		 * thread in onProgressUpdate.
		 */
		private String mFileName;
		private int mFileNum = 0;
		private int mZipCount = 0;
		/**
		 * Passed unchanged to ProgressBar.setProgress, so its scale is whatever Compression
		 * reports against the bar's maximum.
		 */
		private int mCompressedSize = 0;
		private int mAction;
		private File mDestFile;
		
		/**
		 * Public so the progress dialog's cancel and dismiss handlers and doDestroy can call
		 * stopCompression on it directly.
		 */
		public Compression mCompression;		
				
		/**
		 * Builds the Compression at once with the shared selection list, the destination and the
		 * action. It hands Compression this task so progress can flow back.
		 */
		public AsyncZipFiles(int action, File destfile) {
			mAction = action;
			mDestFile = destfile;
			mCompression = new Compression(mGlobal, mList, mDestFile, mAction, this);
		}
		
		/**
		 * Forwards a total size to Compression. The unzip pre-check passes the sum of all entry
		 * sizes in the first selected archive.
		 */
		public void setFileSize(long size) {
			mCompression.setFileSize(size);
		}
		
		/**
		 * Sets the denominator of the "done/total" text. Zip passes getTotalFileNum of the
		 * selection; unzip passes the archive's entry count.
		 */
		public void setFileCount(int count) {
            mFileNum = count;
		}		
		
		/**
		 * Opens the shared progress dialog, titled for zip or unzip, before any work starts. The
		 * counter is reset so the text begins at 0.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(mAction == ASYNC_ACTION_ZIP){
                createProgressDlg(DIALOG_TYPE_ZIP);
			}else if(mAction == ASYNC_ACTION_UNZIP){
                createProgressDlg(DIALOG_TYPE_UNZIP);
			}
			mZipCount = 0;
		}

		/**
		 * Stops the Compression work and closes the progress dialog if it is still open.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			mCompression.stopCompression();
			if(mProgressDlg != null){
                mProgressDlg.dismiss();
                mProgressDlg = null;
			}
		}

		/**
		 * Runs on a worker thread. An action other than the two known codes returns 0 without
		 * doing any work.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;
			if(mAction == ASYNC_ACTION_ZIP){
                result = mCompression.startZip();
			}else if(mAction == ASYNC_ACTION_UNZIP){
                result = mCompression.startUnzip();
			}
			return result;
		}

		/**
		 * Closes the dialog and shows the message for the result code. The listener is told only
		 * on a success code, 0 for zip or 1 for unzip. Both handle fields are cleared because this
		 * one class serves both jobs.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(mProgressDlg != null){
                mProgressDlg.dismiss();
                mProgressDlg = null;
			}
			returnErrorMsg(result.intValue());
			if(mAction == ASYNC_ACTION_ZIP && result.intValue() == 0){
                mCompleteAsyncTaskListener.complete(CompleteAsyncTaskListener.ASYNC_TYPE_ZIP, mDestFile);
			}else if(mAction == ASYNC_ACTION_UNZIP && result.intValue() == 1){
                mCompleteAsyncTaskListener.complete(CompleteAsyncTaskListener.ASYNC_TYPE_UNZIP, mDestFile);
			}
            mAsyncZipFiles = null;
            mAsyncUnZipFiles = null;
			
		}
		
		/**
		 * Shows "done/total", the current entry name and the bar. For example, mZipCount 3 and
		 * mFileNum 10 show "3/10".
		 */
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			mDlgCountText.setText(String.format("%d", mZipCount) + "/" + mFileNum);
			mDlgNameText.setText(mFileName);
			mDlgProgressbar.setProgress(mCompressedSize);
		}
		
		/**
		 * Called by Compression as it works. The stored values appear on screen at the next
		 * zipPublishProgress.
		 */
		public void setCompressedCount(int count) {
			mZipCount = count;
		}
		
		public void setCompressedFileName(String name) {
            mFileName = name;
		}		
		
		public void setCompressedSize(int size) {
			mCompressedSize = size;
		}		

		/**
		 * publishProgress is protected in AsyncTask, so this wrapper is how Compression asks for a
		 * UI refresh.
		 */
		public void zipPublishProgress() {
			publishProgress();
		}		

		/**
		 * Show compress result
		 * @param error type		 
		 */
		private void returnErrorMsg(int error) {			
			// Maps Compression's result code to feedback. 0 means zip done, 1 unzip done, 2 zip
			// cancelled, 3 unzip cancelled, 4 out of space (with a zip or unzip title) and 5 lost
			// archive. Any other code shows nothing.
			switch(error) {
				case 0:
                    new CustomToast(mActivity, mActivity.getString(R.string.zip_complete), Toast.LENGTH_SHORT).show();					
					break;					
				case 1:
                    new CustomToast(mActivity, mActivity.getString(R.string.unzip_complete), Toast.LENGTH_SHORT).show();					
					break;
				case 2:
                    // After a cancelled zip, the archive at mDestFile is removed through the file
                    // manager before the toast.
                    mGlobal.getFileManager().deleteTarget(mDestFile.getAbsolutePath());
                    new CustomToast(mActivity, mActivity.getString(R.string.zip_cancel), Toast.LENGTH_SHORT).show();					
					break;					
				case 3:
                    new CustomToast(mActivity, mActivity.getString(R.string.unzip_cancel), Toast.LENGTH_SHORT).show();					
					break;	                
				case 4:
					// The same no-space code gets a zip or an unzip title according to mAction.
					if(mAction == ASYNC_ACTION_ZIP){
	                    displayErrorDialog(R.string.zip_error, R.string.no_space);						
					}else if(mAction == ASYNC_ACTION_UNZIP){
	                    displayErrorDialog(R.string.unzip_error, R.string.no_space);						
					}
					break;	
				case 5:
					if(mAsyncZipFiles != null){
						mAsyncZipFiles.cancel(true);
					}
                    displayErrorDialog(R.string.unzip_error, R.string.lost_zipfile);						
					break;						
			}
		}		
	}	
	
	/**
	 * Do rename file work async
	 *
	 */
	public class AsyncRenameFiles extends AsyncTask<String, Void, Integer> {
		
		/**
		 * Renames every selected local item to one base name, keeping each file's extension, and
		 * returns RETURN_SUCCESS or RETURN_EXIST. The dialog text counts selected items. The bar
		 * uses mTotalRenamedCount over mTotalFileNum, and that total includes files inside
		 * folders.
		 */
		final int RETURN_SUCCESS = 0;
		final int RETURN_EXIST = 1;
		private String mFileName;
		private int mFileNum = 0;		
		private int mRenamedCount = 0;
		private int mTotalFileNum = 0;
		private int mTotalRenamedCount = 0;		
		
		/**
		 * Adds one to the bar's count. No method of this class calls it; renameTarget receives
		 * this task as its first argument.
		 */
		public void plusTotalRenamedNum() {
			mTotalRenamedCount++;
		}

		/**
		 * Public wrapper around the protected publishProgress.
		 */
		public void renamePublishProgress() {
			publishProgress();
		}
		
		/**
		 * When the host is a MainView, its attribute refresh is paused first. The rename progress
		 * dialog then opens, and the selection size becomes the text's total.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(mActivity instanceof MainView){
                ((MainView)mActivity).stopAttrRefresh();				
			}
            createProgressDlg(DIALOG_TYPE_RENAME);
			mFileNum = mList.size();
			mRenamedCount = 0;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mAsyncRenameFiles = null;
			
			if(mProgressDlg != null){
                mProgressDlg.dismiss();
                mProgressDlg = null;
			}
		}

		/**
		 * Each new name is the base name, a "(n)" suffix and the file's extension, where n is the
		 * number renamed so far. Renaming a.txt, b.txt and folder d to "x" gives x.txt, x(1).txt
		 * and x(2). The first clash with an existing path returns RETURN_EXIST at once, and
		 * earlier renames stay in place. Cancellation or an empty selection falls through to
		 * RETURN_SUCCESS.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			if(mFileNum > 0) {
				String countStr = new String();
				mFileName = params[0];
				mTotalFileNum = getTotalFileNum(mList);
				for(FileItem f : mList) {
					if(isCancelled()){
						break;
					}					
					String fileExt = new String();
					if(mRenamedCount == 0) {
						countStr = "";
					}else {
						countStr = String.format("(%d)", mRenamedCount);
					}
                    // Only regular files get an extension; folders take the bare name plus suffix.
                    if (f.getFile().isFile()) {
                        if (f.getExt() != "" && f.getExt() != null) {
                            fileExt = "." + f.getExt();
                        } else {
                            fileExt = "";
                        }
                    }
                    String filePath = f.getFile().getAbsolutePath();
                    // The candidate path keeps the current path up to and including its last "/",
                    // then adds the new name. For /a/b/old.txt renamed to "x" it checks
                    // /a/b/x.txt.
                    File checkFile = new File(filePath.substring(0, filePath.lastIndexOf("/") + 1) + mFileName + countStr + fileExt);
					if(checkFile.exists()){
						return RETURN_EXIST;
					}
					// Only a 0 result from renameTarget counts as renamed. A failed rename
					// therefore leaves the suffix unchanged for the next item.
					if(mGlobal.getFileManager().renameTarget(this, f.getFile(), mFileName + countStr + fileExt) == 0){
						mRenamedCount++;
						renamePublishProgress();
					}
				}
			}
			return RETURN_SUCCESS;
		}

		/**
		 * The text counts selected items renamed, while the bar below tracks the wider file total.
		 */
		@Override
		protected void onProgressUpdate(Void... progress) {
			super.onProgressUpdate(progress);
			mDlgCountText.setText(String.format("%d", mRenamedCount) + "/" + mFileNum);
			mDlgNameText.setText(mFileName);
			if(mTotalFileNum != 0){
				// The bar shows a percentage of all files: 3 of 12 gives 25. mTotalRenamedCount
				// rises only through plusTotalRenamedNum.
				mDlgProgressbar.setProgress(mTotalRenamedCount*100/mTotalFileNum);
			}else{
				mDlgProgressbar.setProgress(0);				
			}			
		}

		/**
		 * Notifies the listener first, then closes the dialog. The toast shows either the clash
		 * message with the base name or the number renamed. The counter and the handle are reset
		 * last.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			mCompleteAsyncTaskListener.complete(CompleteAsyncTaskListener.ASYNC_TYPE_RENAME, null);
			if(mProgressDlg != null){
                mProgressDlg.dismiss();
                mProgressDlg = null;
			}
			if(result == RETURN_EXIST){
                new CustomToast(mActivity, String.format(mActivity.getString(R.string.file_already_exist), mFileName ), Toast.LENGTH_SHORT).show();				
			}else{
                new CustomToast(mActivity, String.format(mActivity.getString(R.string.n_renamed), mRenamedCount), Toast.LENGTH_SHORT).show();
			}
			mRenamedCount = 0;
			mAsyncRenameFiles = null;
		}
	}	
	
	/**
	 * Do rename file work async
	 *
	 */
	public class AsyncRenameFilesMTP extends AsyncTask<String, Void, Integer> {
		
		/**
		 * MTP variant of AsyncRenameFiles. Each selected item is renamed through
		 * MtpManager.changeObjectName using the same base-plus-suffix scheme. Its bar uses items
		 * renamed over items selected.
		 */
		final int RETURN_SUCCESS = 0;
		final int RETURN_EXIST = 1;
		private String mFileName;
		private int mFileNum = 0;		
		private int mRenamedCount = 0;
		

		public void renamePublishProgress() {
			publishProgress();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(mActivity instanceof MainView){
                ((MainView)mActivity).stopAttrRefresh();				
			}
            createProgressDlg(DIALOG_TYPE_RENAME);
			mFileNum = mList.size();
			mRenamedCount = 0;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mAsyncRenameFilesMTP = null;
			
			if(mProgressDlg != null){
                mProgressDlg.dismiss();
                mProgressDlg = null;
			}
		}

		/**
		 * Names follow the local variant: p.jpg and q.jpg renamed to "y" become y.jpg and
		 * y(1).jpg. A false return from changeObjectName leaves both the count and the suffix
		 * unchanged.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			if(mFileNum > 0) {
				String countStr = new String();
				mFileName = params[0];

				for(FileItem f : mList){
					if(isCancelled()){
						break;
					}				
					String fileExt = new String();
					if(mRenamedCount == 0) {
						countStr = "";
					}else {
						countStr = String.format("(%d)", mRenamedCount);
					}
					// Items that FileItem reports as directories take no extension.
					if(f.isDirectory() == false){
						if(f.getExt() != "" && f.getExt() != null){
							fileExt = "."+f.getExt();
						}else{
							fileExt = "";
						}
					}
					if(mGlobal.getMtpManager().changeObjectName(f, mFileName + countStr + fileExt)){
						mRenamedCount++;
						renamePublishProgress();
					}
				}
			}
			return RETURN_SUCCESS;
		}

		/**
		 * For example, 1 renamed of 4 selected shows "1/4" and a bar of 25.
		 */
		@Override
		protected void onProgressUpdate(Void... progress) {
			super.onProgressUpdate(progress);
			mDlgCountText.setText(String.format("%d", mRenamedCount) + "/" + mFileNum);
			mDlgNameText.setText(mFileName);
			if(mFileNum != 0){
				mDlgProgressbar.setProgress(mRenamedCount*100/mFileNum);
			}else{
				mDlgProgressbar.setProgress(0);				
			}			
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			mCompleteAsyncTaskListener.complete(CompleteAsyncTaskListener.ASYNC_TYPE_RENAME, null);
			if(mProgressDlg != null){
                mProgressDlg.dismiss();
                mProgressDlg = null;
			}
			if(result == RETURN_EXIST){
                new CustomToast(mActivity, String.format(mActivity.getString(R.string.file_already_exist), mFileName ), Toast.LENGTH_SHORT).show();				
			}else{
                new CustomToast(mActivity, String.format(mActivity.getString(R.string.n_renamed), mRenamedCount), Toast.LENGTH_SHORT).show();
			}
			mRenamedCount = 0;
			mAsyncRenameFilesMTP = null;
		}
	}	
	
	/**
	 * Do delete file work async
	 *
	 */
	public class AsyncDeleteFiles extends AsyncTask<Void, Void, Void> {
		/**
		 * Deletes the selected local items through the file manager, handing it this task. The
		 * text counts selected items deleted. The bar uses mTotalDelCount over mTotalFileNum, the
		 * file total including folder contents.
		 */
		private String mFileName;
		private int mFileNum = 0;
		private int mDelCount = 0;
		private int mTotalFileNum = 0;
		private int mTotalDelCount = 0;

		/**
		 * Adds one to the bar's count. No method of this class calls it; deleteTarget receives
		 * this task as its first argument.
		 */
		public void plusTotalDelCount() {
			mTotalDelCount++;
		}

		public void deletePublishProgress() {
			publishProgress();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(mActivity instanceof MainView){
                ((MainView)mActivity).stopAttrRefresh();				
			}
			createProgressDlg(DIALOG_TYPE_DELETE);
			mFileNum = mList.size();
			mDelCount = 0;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mAsyncDeleteFiles = null;
            if (mProgressDlg != null) {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            }
		}

		/**
		 * Any deleteTarget result other than -1 counts as a deletion and refreshes the display.
		 * Cancellation stops before the next item.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			if(mFileNum > 0) {
				mTotalFileNum = getTotalFileNum(mList);
				for(FileItem f : mList) {
					if(isCancelled()){
						return null;
					}
					// Set before the call so the dialog names the item currently being worked on.
					mFileName = f.getFileName();
					if(mGlobal.getFileManager().deleteTarget(this, f) != -1){
						mDelCount++;
						publishProgress();
					}
				}
				return null;
			}
			return null;
		}

		/**
		 * Take a selection of one file and one folder holding 9 files: mTotalFileNum is 10, so a
		 * mTotalDelCount of 3 puts the bar at 30.
		 */
		@Override
		protected void onProgressUpdate(Void... progress) {
			super.onProgressUpdate(progress);
			mDlgCountText.setText(String.format("%d", mDelCount) + "/" + mFileNum);
			mDlgNameText.setText(mFileName);
			if(mTotalFileNum != 0){
				mDlgProgressbar.setProgress(mTotalDelCount*100/mTotalFileNum);
			}else{
				mDlgProgressbar.setProgress(0);				
			}			
		}

		/**
		 * Notifies the listener, closes the dialog and shows a toast built from mFileNum, the
		 * number of selected items.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mCompleteAsyncTaskListener.complete(CompleteAsyncTaskListener.ASYNC_TYPE_DELETE, null);
            if (mProgressDlg != null) {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            }
            new CustomToast(mActivity, String.format(mContext.getString(R.string.n_file_deleted),
                    mFileNum), Toast.LENGTH_SHORT).show();
			mAsyncDeleteFiles = null;
		}
	}	
	
	/**
	 * Do delete file work async
	 *
	 */
	public class AsyncDeleteFilesMTP extends AsyncTask<Void, Void, Void> {
		/**
		 * Variant started when MTP mode is on. It still calls the file manager's deleteTarget with
		 * this task, and its bar uses items deleted over items selected.
		 */
		private String mFileName;
		private int mFileNum = 0;
		private int mDelCount = 0;

		public void deletePublishProgress() {
			publishProgress();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(mActivity instanceof MainView){
                ((MainView)mActivity).stopAttrRefresh();				
			}
            createProgressDlg(DIALOG_TYPE_DELETE);
			mFileNum = mList.size();
			mDelCount = 0;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mAsyncDeleteFilesMTP = null;
            if (mProgressDlg != null) {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            }
		}

		@Override
		protected Void doInBackground(Void... params) {
			if(mFileNum > 0) {
				for(FileItem f : mList){
					if(isCancelled()) {
						return null;
					}
					mFileName = f.getFileName();
					if(mGlobal.getFileManager().deleteTarget(this, f) != -1){
						mDelCount++;
						publishProgress();
					}
				}
				return null;
			}
			return null;
		}

		/**
		 * For example, 2 of 8 deleted shows "2/8" and a bar of 25.
		 */
		@Override
		protected void onProgressUpdate(Void... progress) {
			super.onProgressUpdate(progress);
			mDlgCountText.setText(String.format("%d", mDelCount) + "/" + mFileNum);
			mDlgNameText.setText(mFileName);
			if(mFileNum != 0){
				mDlgProgressbar.setProgress(mDelCount*100/mFileNum);
			}else{
				mDlgProgressbar.setProgress(0);				
			}			
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mCompleteAsyncTaskListener.complete(CompleteAsyncTaskListener.ASYNC_TYPE_DELETE, null);
            if (mProgressDlg != null) {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            }
            new CustomToast(mActivity, String.format(mContext.getString(R.string.n_file_deleted),
                    mFileNum), Toast.LENGTH_SHORT).show();
			mAsyncDeleteFilesMTP = null;			
		}
	}	
	
	/**
	 * Execute menu action
	 * @param act action type
	 * @param list list of selected files
	 */
	public void action(int act, List<FileItem> list) {
		// A non-null list replaces mList's contents, while null keeps the previous selection.
		// Rename, zip and unzip read mList.get(0), so they need at least one item; details walks
		// the whole list.
		if(list != null) {
			mList.clear();
			mList.addAll(list);
		}
		switch(act) {	
			case ACTION_DETAIL:
                displayDetailDialog();
				break;
			case ACTION_CAPACITY:
				Intent iCapacity = new Intent(mActivity, CapacityView.class);
                mActivity.startActivity(iCapacity);
				break;			
			case ACTION_DELETE:
                displayDelConfirmPopup();
				break;				
			case ACTION_RENAME:
                displayRenameDialog();
				break;			
			case ACTION_SETTINGS:
				// Started for a result, so the host activity gets the settings outcome under
				// ACTION_SETTINGS_RESULT_CODE.
				Intent iSetting = new Intent(mActivity, SettingView.class);
                mActivity.startActivityForResult(iSetting, ACTION_SETTINGS_RESULT_CODE);
				break;			
			case ACTION_SHARE:
                // Shares the whole selection through FileShare, with the DRM client.
                FileShare.share(mActivity, mList, mDrmManagerClient);				
				break;
			case ACTION_ZIP:
                displayZipDialog();				
				break;				
			case ACTION_UNZIP:
                displayUnZipDialog();				
				break;	
			case ACTION_NEWFOLDER:
                displayNewFolderDialog();				
				break;					
		}
	}	
	
	/**
	 * Set complete new folder listener
	 * @param listener     listener
	 */
	public void setOnCompleteMakeNewFolderListener(CompleteMakeNewFolderListener listener) {
		// Replaces any earlier listener; passing null turns the notification off.
		mCompleteMakeNewFolderListener = listener;
	}	
	
	/**
	 * Show unzip dialog
	 */
	private void displayUnZipDialog(){
		
        // Shows the extract dialog for the first selected archive. The target is the archive's
        // folder, or a new subfolder when the box is ticked. The positive button validates the
        // name, shows the waiting spinner and starts doUnzipWaitProcess, which decides whether
        // extraction runs.
        View layout = null;
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.unzip_name_dlg, (ViewGroup) mActivity.findViewById(R.id.root_rename));
        
        TextView message = (TextView)layout.findViewById(R.id.message_rename);
        final EditText zipName = (EditText)layout.findViewById(R.id.input_rename);
        final CheckBox newFolderCheck = (CheckBox)layout.findViewById(R.id.checkbox_createNewFolder);
        mUnzipFolderEditText = (EditText)layout.findViewById(R.id.input_folder);
        Button negativeBtn = (Button)layout.findViewById(R.id.negativeBtn_rename);
        Button positiveBtn = (Button)layout.findViewById(R.id.positiveBtn_rename);

        // The folder field stays disabled until the checkbox is ticked.
        mUnzipFolderEditText.setEnabled(false);
        
        message.setText(R.string.extract_to);
        int titleId = R.string.extract;
        final String name = mActivity.getString(R.string.current_folder);
        // The first field only shows the "current folder" label; the real target comes from the
        // archive's parent path.
        zipName.setText(name);
        
        // Ticking the box fills the folder field with the archive name minus its last extension,
        // so "photos.zip" gives "photos". It then selects the text and raises the keyboard;
        // unticking clears the field.
        newFolderCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                mUnzipFolderEditText.setEnabled( isChecked );
                if( isChecked ) {
                    String zipFileName = mList.get( 0 ).getFileName();
                    mUnzipFolderEditText.setText( zipFileName.substring( 0, zipFileName.lastIndexOf(".")) );
                    mUnzipFolderEditText.setSelection( 0, mUnzipFolderEditText.length() );
                    mUnzipFolderEditText.requestFocus();
                    showIME(mUnzipFolderEditText, InputMethodManager.SHOW_IMPLICIT);
                }
                else {
                    mUnzipFolderEditText.setText( "" );
                }
            }
        });
        
        mUnZipDlg = new AlertDialog.Builder(mActivity)
        .setTitle(titleId)
        .setView(layout)
        .create();
        
		// The file manager's filter and a FileNameFilter limit what can be typed as the folder
		// name.
		mUnzipFolderEditText.setFilters(new InputFilter[]{mGlobal.getFileManager().fileNameFilter, new FileNameFilter(mActivity)});
		        
        negativeBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mUnZipDlg.dismiss();
                mUnZipDlg = null;
            }
        });
        
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh UnZipWaitHandler is made on the UI thread, before any worker posts to
                // it.
                FileItem f = mList.get(0);                
                mWaitHandler = new UnZipWaitHandler();
                String newFolder = null;
                if( newFolderCheck.isChecked() ) {
                    // The trimmed text becomes the subfolder, but isValidName gets the raw field
                    // text. A non-zero code shows a toast and keeps the dialog open.
                    newFolder = trimFolderName(mUnzipFolderEditText.getText().toString());
                    
                    int retNameValue = mGlobal.isValidName(f.getFile().getParent(), mUnzipFolderEditText.getText().toString());
                    if (retNameValue != 0) {
                        showToastFileNameError(retNameValue, newFolder);
                        return;
                    }
                }

                // Reuses the waiting spinner if one is already showing.
                if(mWaitProgDlg == null) { 
                	mWaitProgDlg = ProgressDialog.show(mActivity, "", mActivity.getString(R.string.waiting), true); 
                }
                // The pre-check runs on its own thread and this dialog closes right after it
                // starts. The spinner stays until the handler receives the outcome.
                doUnzipWaitProcess(f.getFile().getParent(), newFolder);
                
                mUnZipDlg.dismiss();
                mUnZipDlg = null;
            }
        });
        mUnZipDlg.show();
	}
	
	/**
	 * Create zip file
	 */
	private void displayZipDialog() {
        // Lets the user choose an archive name and a save folder, then starts AsyncZipFiles. The
        // spinner offers labels for the storage roots that are available, plus each distinct
        // parent folder of the selection. On confirm, a root label is mapped back to its path.
        String tempFilename = new String();
		int value = 1;
        View layout = null;
        LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.zip_name_dlg, (ViewGroup)mActivity.findViewById(R.id.root_rename));
        
        TextView message = (TextView)layout.findViewById(R.id.message_rename);
        mZipNameEditText = (EditText)layout.findViewById(R.id.input_rename);
        final Spinner spSaveto = (Spinner)layout.findViewById(R.id.spinner_savefolder);
        Button negativeBtn = (Button)layout.findViewById(R.id.negativeBtn_rename);
        Button positiveBtn = (Button)layout.findViewById(R.id.positiveBtn_rename);
        
        // Storage roots appear as labels and other parent folders as raw paths. The micro SD entry
        // appears only when it is mounted, and OTG also needs Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE).
        ArrayList<String> adapterList = new ArrayList<String>();
        adapterList.add(mActivity.getString(R.string.internal_toplevel));
        if(Environment.MEDIA_MOUNTED.equals(Environment.get2ndExternalStorageState())) {
            adapterList.add(mActivity.getString(R.string.microsd_toplevel));
        }
        if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE) &&
                Environment.MEDIA_MOUNTED.equals(Environment.getOTGStorageState()) ) {
            adapterList.add(mActivity.getString(R.string.otg_storage_toplevel));
        }
        // Adds each selection's parent once, leaving out storage roots because their labels
        // already stand for them. Two files in /a/b give a single "/a/b" entry.
        for(FileItem tmpItem : mList) {
            String parentPath = tmpItem.getFile().getParent();
            if(!adapterList.contains(parentPath) && 
                    !parentPath.equals(mGlobal.getFileManager().getInternalHomeDir()) && 
                    !parentPath.equals(mGlobal.getFileManager().getExternalHomeDir()) &&
                    !parentPath.equals(mGlobal.getFileManager().getOTGHomeDir())){
                adapterList.add(parentPath);
            }
        }
        ArrayAdapter<String> apSaveto = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_dropdown_item, adapterList);
        spSaveto.setAdapter(apSaveto);
        
        // Preselects the first item's parent, using its label when it is a storage root.
        String selectedPath = mList.get(0).getFile().getParent();
        if(selectedPath.equals(mGlobal.getFileManager().getInternalHomeDir())) {
            spSaveto.setSelection(adapterList.indexOf(mActivity.getString(R.string.internal_toplevel)));
        }else if(selectedPath.equals(mGlobal.getFileManager().getExternalHomeDir())){
            spSaveto.setSelection(adapterList.indexOf(mActivity.getString(R.string.microsd_toplevel)));
        }else if (selectedPath.equals( mGlobal.getFileManager().getOTGHomeDir()) ) {
            spSaveto.setSelection(adapterList.indexOf(mActivity.getString(R.string.otg_storage_toplevel)));
        }else {
            spSaveto.setSelection(adapterList.indexOf(selectedPath));
        }

        message.setText(R.string.insert_zip_name);
        int titleId = R.string.zip_name;
        // Picks the first free default name: "Zip 01", then "Zip 02" and so on. Each candidate is
        // checked as a .zip file in the current directory. The "00" format only sets a two-digit
        // minimum, so 100 prints as 100.
        tempFilename = "Zip";
        String name = String.format(tempFilename);
        while (true) {
            name = name + " ";
            DecimalFormat df = new DecimalFormat("00");
            name = name + df.format(value);
            name = String.format(name);

            File fileTemp = new File(mGlobal.getFileManager().getCurrentDir() + "/" + name + ".zip");
            if (!fileTemp.exists()) {
                break;
            }
            value++;
            // Resets to the bare prefix so the next pass appends one number instead of stacking a
            // second one.
            name = tempFilename;
        }        
        mZipNameEditText.setText(name);
        mZipNameEditText.setSelection(mZipNameEditText.length());     
        
        // SOFT_INPUT_ADJUST_RESIZE lets the dialog resize when the keyboard opens.
        mZipDlg = new AlertDialog.Builder(mActivity).setTitle(titleId).setView(layout).create();
        mZipDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mZipDlg.show();
        mZipNameEditText.setFilters(new InputFilter[] {mGlobal.getFileManager().fileNameFilter, new FileNameFilter(mActivity)});
        
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mZipDlg.dismiss();
                mZipDlg = null;
            }
        });
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns a root label back into its home path; raw folder paths pass through
                // unchanged.
                String targetDirPath = (String)spSaveto.getSelectedItem();
                if(targetDirPath.equals(mActivity.getString(R.string.internal_toplevel))) {
                    targetDirPath = mGlobal.getFileManager().getInternalHomeDir();
                }else if(targetDirPath.equals(mActivity.getString(R.string.microsd_toplevel))){
                    targetDirPath = mGlobal.getFileManager().getExternalHomeDir();
                }else if(targetDirPath.equals(mActivity.getString(R.string.otg_storage_toplevel))) {
                    targetDirPath = mGlobal.getFileManager().getOTGHomeDir();
                }
                
                // ".zip" is added to the trimmed name. isValidName checks the raw text, without
                // the extension, in the chosen folder, and a non-zero code keeps the dialog open.
                String newName = trimFolderName(mZipNameEditText.getText().toString());
                newName = newName + ".zip";
                int retNameValue = mGlobal.isValidName(targetDirPath, mZipNameEditText.getText().toString());
                if (retNameValue != 0) {
                    showToastFileNameError(retNameValue, newName);
                    return;
                }
                
                hideIME(mZipNameEditText.getWindowToken());
                mZipDlg.dismiss();
                mZipDlg = null;
                // If an archive of that name already exists, the -5 "already exists" toast appears
                // after the dialog has closed. Otherwise the zip task starts, with getTotalFileNum
                // of the selection as its total.
                File newFile = new File(targetDirPath + File.separator + newName);
                if(newFile.exists()) {
                    showToastFileNameError(-5, newName);
                }else {
                    mAsyncZipFiles = new AsyncZipFiles(AsyncZipFiles.ASYNC_ACTION_ZIP, newFile);
                    mAsyncZipFiles.setFileCount(getTotalFileNum(mList));
                    mAsyncZipFiles.execute();
                }
            }
        });
	}

	/**
	 * Create new folder
	 */
	private void displayNewFolderDialog() {
        // Proposes a free name and validates the entry. It then creates the folder through
        // MtpManager in MTP mode or the file manager otherwise, notifies
        // mCompleteMakeNewFolderListener and shows a toast. The folder path is read once, when the
        // dialog opens.
        final String path = mGlobal.getFileManager().getCurrentDir();
        int value = 0;
        View layout = null;
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.newname_dlg, (ViewGroup) mActivity.findViewById(R.id.root_rename));

        TextView message = (TextView)layout.findViewById(R.id.message_rename);
        mNewFolderEditText = (EditText)layout.findViewById(R.id.input_rename);
        Button negativeBtn = (Button)layout.findViewById(R.id.negativeBtn_rename);
        mNewFolderPositiveBtn = (Button)layout.findViewById(R.id.positiveBtn_rename);
        
        // Registered before setText so the prefilled name enables the positive button.
        mNewFolderEditText.addTextChangedListener(newNameTextWatcher);        
        
        message.setText(R.string.folder_name);

        String name;
        // Numbering starts at 00 here, so the first proposal is the folder label plus " 00", then
        // " 01", until one is free. In MTP mode MtpManager.exists decides; otherwise a File in the
        // current directory does.
        if (mGlobal.getMtpManager().getMtpModeSelected() == true) {
            while (true) {
                name = String.format(mContext.getString(R.string.folder));

                name = name + " ";
                DecimalFormat df = new DecimalFormat("00");
                name = name + df.format(value);
                
                if (!mGlobal.getMtpManager().exists(name)) {
                    break;
                }
                value++;
            }
        }else {
            while (true) {
                name = String.format(mContext.getString(R.string.folder));

                name = name + " ";
                DecimalFormat df = new DecimalFormat("00");
                name = name + df.format(value);
                
                File fileTemp = new File(mGlobal.getFileManager().getCurrentDir() + "/" + name);
                if (!fileTemp.exists()) {
                    break;
                }
                value++;
            }
        }
        mNewFolderEditText.setText(name);

        mNewFolderEditText.setSelection(mNewFolderEditText.length());

        mNewFolderDlg = new AlertDialog.Builder(mActivity).setTitle(R.string.new_folder)
            .setView(layout).create();
        mNewFolderDlg.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
        mNewFolderDlg.show();
        
        mNewFolderEditText.setFilters(new InputFilter[] { mGlobal.getFileManager().fileNameFilter, new FileNameFilter(mActivity)});
        
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNewFolderDlg.dismiss();
                mNewFolderDlg = null;
            }
        });
        mNewFolderPositiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed name is what gets created, but the raw field text is what is
                // validated against path.
                String newName = trimFolderName(mNewFolderEditText.getText().toString());
                int retNameValue = mGlobal.isValidName(path, mNewFolderEditText.getText().toString());
                if (retNameValue != 0) {
                    showToastFileNameError(retNameValue, newName);
                    return;
                }

                hideIME(mNewFolderEditText.getWindowToken());
                mNewFolderDlg.dismiss();
                mNewFolderDlg = null;

                if (mGlobal.getMtpManager().getMtpModeSelected() == true) {
                    // A null FileItem from createNewFolder is treated as failure.
                    FileItem fileItem = mGlobal.getMtpManager().createNewFolder(newName);
                    if(fileItem != null){
                        if(mCompleteMakeNewFolderListener != null) {
                            mCompleteMakeNewFolderListener.completeNewFolder(fileItem);
                        }
                        new CustomToast(mActivity, R.string.new_folder_created, Toast.LENGTH_SHORT).show();
                    }else{
                        new CustomToast(mActivity, R.string.cannot_create_folder, Toast.LENGTH_SHORT).show();
                    }
                }else {
                    // A createDir result of 0 means success; any other value shows the failure
                    // toast. The listener gets a FileItem for path/name.
                    int createResult = mGlobal.getFileManager().createDir( path, newName );
                    if (createResult == 0) {
                        if(mCompleteMakeNewFolderListener != null) {
                            FileItem item = new FileItem(new File(path + '/' + newName));
                            mCompleteMakeNewFolderListener.completeNewFolder(item);
                        }                        
                        new CustomToast(mActivity, R.string.new_folder_created, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        new CustomToast(mActivity, R.string.cannot_create_folder, Toast.LENGTH_SHORT).show();
                    }                    
                }
            }
        });
	}	
	
	
	
	/**
	 * Rename button event listener
	 */
	TextWatcher renameWatcher = new TextWatcher(){

		// Keeps the rename button enabled only while the field holds text, so that button cannot
		// submit an empty name.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(mRenameEditText.getText().length() > 0){
                mRenamePositiveBtn.setEnabled(true);
			}else{
                mRenamePositiveBtn.setEnabled(false);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};	
	
	/**
	 * New folder button event listener
	 */
	TextWatcher newNameTextWatcher = new TextWatcher(){
	    // Applies the same non-empty rule to the new-folder button.
	    public void onTextChanged(CharSequence s, int start, int before, int count){
	        if(mNewFolderEditText.getText().length() > 0){
	            mNewFolderPositiveBtn.setEnabled(true);
	        }else{
	            mNewFolderPositiveBtn.setEnabled(false);
	        }
	    }
	    public void beforeTextChanged(CharSequence s, int start, int count, int after){
	    }
	    public void afterTextChanged(Editable s){
	    }
	};	
	
	/**
	 * Show rename dialog
	 */
	private void displayRenameDialog() {

		// Prefills the first selected item's name, without its last extension for files. On
		// confirm it starts the local or MTP rename task with the trimmed base name, and that task
		// renames every selected item, not just the first.
		View layout = null;
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.rename_dlg, (ViewGroup) mActivity.findViewById(R.id.root_rename));
        
        mRenameEditText = (EditText)layout.findViewById(R.id.input_rename);
        Button negativeBtn = (Button)layout.findViewById(R.id.negativeBtn_rename);
        mRenamePositiveBtn = (Button)layout.findViewById(R.id.positiveBtn_rename);
        
        FileItem targetItem = mList.get(0);
        String strTargetFileName = targetItem.getFileName();

        // Registered before setText so the prefilled name enables the rename button.
        mRenameEditText.addTextChangedListener(renameWatcher);
        
        if(targetItem.isDirectory()){
        	mRenameEditText.setText(strTargetFileName);        	
        }else{
        	// Cuts at the last dot, so "report.final.pdf" shows "report.final"; a name without a
        	// dot shows whole.
        	int lastIndex = strTargetFileName.lastIndexOf(".");
        	if (lastIndex > -1) {
                String strFileName = strTargetFileName.substring(0, lastIndex);
                mRenameEditText.setText(strFileName);       		
        	}else{
                mRenameEditText.setText(strTargetFileName);       		        		
        	}
        }
        mRenameEditText.setSelection(mRenameEditText.length());      
        
        mRenameDlg = new AlertDialog.Builder(mActivity).setTitle(R.string.rename).setView(layout).create();
        mRenameDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mRenameDlg.show();
        mRenameEditText.setFilters(new InputFilter[]{mGlobal.getFileManager().fileNameFilter, new FileNameFilter(mActivity)});        
        
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRenameDlg.dismiss();
                mRenameDlg = null;
            }
        });
        mRenamePositiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a file, the validated name is the raw text plus its extension, such as "x" +
                // ".pdf", checked in the current directory. The task gets only the trimmed base
                // name and adds each item's own extension.
                String fileExt = new String();
                String newName = trimFolderName(mRenameEditText.getText().toString());
                FileItem item = mList.get(0);
                if(item.isFile()){
                	if(item.getExt() != "" && item.getExt() != null) {
                		fileExt = "."+item.getExt();
                    }else {
                        fileExt = item.getExt();
                    }
                }
                int retNameValue = mGlobal.isValidName(mGlobal.getFileManager().getCurrentDir(), 
                        mRenameEditText.getText().toString() + fileExt);
                if (retNameValue != 0) {
                    showToastFileNameError(retNameValue, newName);
                    return;
                }
                hideIME(mRenameEditText.getWindowToken());
                mRenameDlg.dismiss();
                mRenameDlg = null;
                
                // MTP mode picks the MTP task. Either task is stored so the progress dialog can
                // cancel it.
                if(mGlobal.getMtpManager().getMtpModeSelected() == true){
                    mAsyncRenameFilesMTP = new AsyncRenameFilesMTP();
                    mAsyncRenameFilesMTP.execute(newName);                  
                }else{
                    mAsyncRenameFiles = new AsyncRenameFiles();
                    mAsyncRenameFiles.execute(newName);
                }
            }
        });
	}
	
	/**
	 * Show delete confirm popup
	 */
	private void displayDelConfirmPopup() {
        // Asks for confirmation, showing mList.size(). OK starts the MTP or local delete task
        // according to the mode flag; Cancel just closes the dialog.
        new AlertDialog.Builder(mActivity)
        .setTitle(R.string.delete)
        .setMessage(String.format(mContext.getString(R.string.delete_n_item), mList.size()))
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(mGlobal.getMtpManager().getMtpModeSelected() == true){
                    mAsyncDeleteFilesMTP = new AsyncDeleteFilesMTP();
                    mAsyncDeleteFilesMTP.execute();                     
                }else{
                    mAsyncDeleteFiles = new AsyncDeleteFiles();
                    mAsyncDeleteFiles.execute();
                }
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        })
        .show();
	}	
	
	/**
	 * Show detail view
	 */
	private void displayDetailDialog() {
        // For one item, shows name, size, modification time and location, plus file and folder
        // counts for a folder. For several items, it sums sizes and counts, shows the shared
        // folder or "-", and hides the name and date rows. With an empty selection every field
        // stays empty.
        String strName = "";
        String strContents="";
        String strSize = "";
        String strModifiedDate = "";
        String strLocation = "";
        String tempLocation = new String();
        
        int totalDir = 0;
        int totalFile = 0;		
        TextView tvName, tvContents, tvSize, tvModified, tvLocation;
        LinearLayout nameLayout, contentsLayout, dateLayout;

        // Create custom dialog object
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);        

        View layout = inflater.inflate(R.layout.details_dlg, (ViewGroup)mActivity.findViewById(R.id.parent_layout_datails));
        // Set dialog UI and variables
        tvName = (TextView)layout.findViewById(R.id.name_details);
        tvContents = (TextView)layout.findViewById(R.id.contents_details);
        tvSize = (TextView)layout.findViewById(R.id.size_details);
        tvModified = (TextView)layout.findViewById(R.id.modified_details);
        tvLocation = (TextView)layout.findViewById(R.id.location_details);

        nameLayout = (LinearLayout)layout.findViewById(R.id.name_layout_datails);
        contentsLayout = (LinearLayout)layout.findViewById(R.id.contents_layout_datails);
        dateLayout = (LinearLayout)layout.findViewById(R.id.date_layout_datails);

        if (mList.size() == 1) {
            FileItem item = mList.get(0);
            strName = strName + item.getFileName();
            Date modDate = new Date(item.getDate());
            // Date and time use the device's locale formats from DateFormat.
            strModifiedDate = strModifiedDate + DateFormat.getDateFormat(mContext).format(modDate) + " " + DateFormat.getTimeFormat(mContext).format(modDate);
            tempLocation = getDirPath(item);
            // Under a storage root, the root prefix is replaced by its formatted label. The first
            // matching root, in this order, wins.
            if (tempLocation.startsWith(mGlobal.getFileManager().getExternalHomeDir())) {
                strLocation = strLocation + replaceStr(tempLocation,mGlobal.getFileManager().getExternalHomeDir(),String.format(mContext.getString(R.string.external_pathform), mGlobal.getFileManager().getExternalHomeDir()));
            }else if(tempLocation.startsWith(mGlobal.getFileManager().getInternalHomeDir())) {
                strLocation = strLocation + replaceStr(tempLocation, mGlobal.getFileManager().getInternalHomeDir(), String.format(mContext.getString(R.string.internal_pathform), mGlobal.getFileManager().getInternalHomeDir()));
            }else if (tempLocation.startsWith(mGlobal.getFileManager().getOTGHomeDir()) ) {
                strLocation = strLocation + replaceStr(tempLocation, mGlobal.getFileManager().getOTGHomeDir(), String.format(mContext.getString(R.string.otg_pathform), mGlobal.getFileManager().getOTGHomeDir()));
            }else if(mGlobal.getMtpManager().getMtpModeSelected() == true){
                strLocation = mGlobal.getMtpManager().getPathStack();                
            }
            if(item.isDirectory()) {
                // getDirFileNum returns {folders, files} found inside the folder.
                int[] DirFileNum = getDirFileNum(item);
                totalDir = totalDir + DirFileNum[0];
                totalFile = totalFile + DirFileNum[1];
                strSize = strSize + mGlobal.getFileManager().getStringFilesize(getFileSize(item));
                strContents = strContents + totalFile + " " + mContext.getString(R.string.files) + ", " + totalDir + " " + mContext.getString(R.string.folders);
            }else { 
				// Files show their own size and hide the contents row.
				strSize = strSize + mGlobal.getFileManager().getStringFilesize(item.getSize());
                contentsLayout.setVisibility(View.GONE);
            }
        }

        else if (mList.size() > 1) {
            long fileSize = 0;
            boolean isSameLocation = true;		
            for (FileItem tmpItem : mList) {
                // Each selected folder counts itself plus the folders and files inside it; each
                // selected file counts one. A folder holding 2 folders and 5 files, plus one file,
                // gives 6 files and 3 folders.
                if(tmpItem.isDirectory()) {
                    totalDir ++;
                    int[] DirFileNum = getDirFileNum(tmpItem);
                    totalDir = totalDir + DirFileNum[0];
                    totalFile = totalFile + DirFileNum[1];
                    fileSize += getFileSize(tmpItem);
                }else { 
                    fileSize += tmpItem.getSize();
                    totalFile++;
                }
                // The first item's folder is kept. Any later item in another folder marks the
                // location as mixed.
                if(tempLocation.length() == 0) {
                    tempLocation = getDirPath(tmpItem);
                }else if(!tempLocation.equals(getDirPath(tmpItem))) {
                    isSameLocation = false;
                }
            }
            // Shared locations get the same root-label treatment as a single item. Here the OTG
            // root also requires the OTG storage feature flag.
            if(isSameLocation) {
                if(tempLocation.startsWith(mGlobal.getFileManager().getExternalHomeDir())) {
                    strLocation = strLocation + replaceStr(tempLocation,mGlobal.getFileManager().getExternalHomeDir()
                            ,String.format(mContext.getString(R.string.external_pathform), mGlobal.getFileManager().getExternalHomeDir()));
                }else if(tempLocation.startsWith(mGlobal.getFileManager().getInternalHomeDir())) {
                    strLocation = strLocation + replaceStr(tempLocation, mGlobal.getFileManager().getInternalHomeDir()
                            , String.format(mContext.getString(R.string.internal_pathform), mGlobal.getFileManager().getInternalHomeDir()));
                }else if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE) &&
                        tempLocation.startsWith(mGlobal.getFileManager().getOTGHomeDir()) ) {
                    strLocation = strLocation + replaceStr(tempLocation, mGlobal.getFileManager().getOTGHomeDir()
                            , String.format(mContext.getString(R.string.otg_pathform), mGlobal.getFileManager().getOTGHomeDir()));
                }
            }else{
                // Mixed locations show "-".
                strLocation = strLocation + "-";
            }

            strSize = strSize + mGlobal.getFileManager().getStringFilesize(fileSize);
            strContents = strContents + totalFile + " " + mContext.getString(R.string.files) + ", " + totalDir + " " + mContext.getString(R.string.folders);
            
            nameLayout.setVisibility(View.GONE);
            dateLayout.setVisibility(View.GONE);
        }
        tvName.setText(strName);
        tvContents.setText(strContents);
        tvSize.setText(strSize);
        tvModified.setText(strModifiedDate);
        tvLocation.setText(strLocation);

	    // Show dialog
        new AlertDialog.Builder(mActivity)
        .setTitle(R.string.details)
        .setView(layout)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        })
        .show();		
	}		


	/**
	 * Handles the pre-check outcome on the UI thread, and each case closes the waiting spinner
	 * first. Lost-archive shows a toast, exists asks whether to continue, and do-unzip starts
	 * mAsyncUnZipFiles if it is still set. END_PROGRESS and ERROR only close the spinner.
	 */
	private class UnZipWaitHandler extends Handler
    {
        @Override
        public void handleMessage( Message msg ) {
            switch( msg.what ) {
                case UNZIP_WAIT_MSG_END_PROGRESS :
                    if( mWaitProgDlg != null ) { 
                        mWaitProgDlg.dismiss(); 
                        mWaitProgDlg = null;
                    }
                    break;
                case UNZIP_WAIT_MSG_ERROR :
                    if( mWaitProgDlg != null ) { 
                        mWaitProgDlg.dismiss(); 
                        mWaitProgDlg = null;
                    }
                    break;
                case UNZIP_WAIT_MSG_LOST_ZIPFILE :
                    if( mWaitProgDlg != null ) { 
                        mWaitProgDlg.dismiss(); 
                        mWaitProgDlg = null;
                    }
                    new CustomToast(mActivity, mActivity.getString(R.string.lost_zipfile), Toast.LENGTH_SHORT).show();
                    break;
                case UNZIP_WAIT_MSG_EXIST_FILE:
                    if( mWaitProgDlg != null ) { 
                        mWaitProgDlg.dismiss(); 
                        mWaitProgDlg = null;
                    }
                    displayUnZipExistDialog();
                    break;
                case UNZIP_WAIT_MSG_DO_UNZIP:
                    if( mWaitProgDlg != null ) { 
                        mWaitProgDlg.dismiss(); 
                        mWaitProgDlg = null;
                    }
                    if(mAsyncUnZipFiles != null) {                        
                        // An AsyncTask instance can run only once; doUnzipWaitProcess makes a new
                        // one each time.
                        mAsyncUnZipFiles.execute();
                    }
                    break;
             }
        }
    }
	/**
	 * Sets mDestDir, creates the unzip task so the worker can hand it totals, and runs the
	 * pre-check off the UI thread. The result code travels through mUnzipHandlerMsg to
	 * mWaitHandler.
	 */
	private void doUnzipWaitProcess(final String dir, final String newName) {
        mDestDir = null;
        if( newName != null ) {
            mDestDir = new File( dir + "/" + newName );
        }else {
            mDestDir = new File( dir );
        }
        
        mAsyncUnZipFiles = new AsyncZipFiles(AsyncZipFiles.ASYNC_ACTION_UNZIP, mDestDir);
        Thread thread = new Thread( new Runnable(){        
            @Override
            public void run() {
                mUnzipHandlerMsg = UNZIP_WAIT_MSG_END_PROGRESS;
                mUnzipFileExists = false;
                try {
                    // Walks the root entries of each selected archive and stops at the first one
                    // that already exists under mDestDir. For entry "docs" and target /s/a it
                    // tests /s/a/docs.
                    for( int i=0; i<mList.size(); i++ ) {
                        ZipEntryLoader mZipLoader = new ZipEntryLoader( mGlobal, new File( mList.get( i ).getFile().toString() ) );
                        List<ZipItem> list = mZipLoader.getRootDirList();
                        for( int j=0; j<list.size(); j++ ) {
                            if( mDestDir == null ) { return; }
                            File file = new File( mDestDir + "/" + list.get( j ).getFullpathName() );
                            if( file.exists() ) {
                                mUnzipFileExists = true;
                                break;
                            }
                        }
                        if( mUnzipFileExists ) { break; }
                    }
                    if( mUnzipFileExists ) {
                        mUnzipHandlerMsg = UNZIP_WAIT_MSG_EXIST_FILE;
                    }
                    else {
                        // Count and size are totalled over every entry of the first selected
                        // archive only.
                        int fileCount = 0;
                        long fileSize = 0;
                        ZipFile archive = new ZipFile( mList.get( 0 ).getFile() );
                        Enumeration<ZipArchiveEntry> enumZipEntry = archive.getEntries();
                        while (enumZipEntry.hasMoreElements()) {
                            ZipArchiveEntry zipEntry = enumZipEntry.nextElement();
                            fileSize += zipEntry.getSize();
                            fileCount++;
                        }
                        archive.close();
                        if(mAsyncUnZipFiles != null){
                            mAsyncUnZipFiles.setFileCount(fileCount);
                            mAsyncUnZipFiles.setFileSize(fileSize);
                        }
                        mUnzipHandlerMsg = UNZIP_WAIT_MSG_DO_UNZIP;
                    } 
                } catch (ZipException e) {
                    e.printStackTrace();
                    mUnzipHandlerMsg = UNZIP_WAIT_MSG_LOST_ZIPFILE;
                } catch (IOException e) {
                    e.printStackTrace();
                    mUnzipHandlerMsg = UNZIP_WAIT_MSG_ERROR;
                }               
                // The outcome is posted, so the message is built and sent on the handler's thread.
                mWaitHandler.post(new Runnable(){
                    public void run() {
                        Message msg = mWaitHandler.obtainMessage();
                        msg.what = mUnzipHandlerMsg;
                        msg.sendToTarget();
                    }
                });
            }
        });
        thread.start();
	}	
	
	
	/**
	 * Turns isValidName's negative codes into toasts; -5 is also used for an existing zip file.
	 * Zero and other values show nothing.
	 */
	private void showToastFileNameError(int errorCode, String newName) {
        switch (errorCode) {
        case -4:
            new CustomToast( mContext, mContext.getString( R.string.cant_end_with_dot  ), Toast.LENGTH_SHORT ).show();
            break;
        case -3:
            new CustomToast( mContext, mContext.getString( R.string.cant_start_with_dot  ), Toast.LENGTH_SHORT ).show();
            break;
        case -5:
            new CustomToast( mContext, String.format(mContext.getString(R.string.file_already_exist), newName), Toast.LENGTH_SHORT).show();
            break;
        case -2:
            new CustomToast( mContext, mContext.getString(R.string.input_file_name), Toast.LENGTH_SHORT ).show();
            break;
        case -1:
            new CustomToast( mContext, mContext.getString(R.string.input_name), Toast.LENGTH_SHORT).show();
            break;
        }
	}
	
    /**
     * Asks the input method manager to show the keyboard for the given field, with the given flag.
     */
    private void showIME(EditText et, int flag) {
        InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et, flag);
    }
    
    /**
     * Closes the keyboard attached to the given window token; callers do this before dismissing
     * their dialog.
     */
    private void hideIME(IBinder mToken) {
        InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mToken, 0);
    }
	
    /**
     * Unknown types give 0. DIALOG_TYPE_RENAME uses the rename string for both title and message.
     */
    private int getDialogTitleStringID(int dlgType) {
        int retId = 0;
        switch (dlgType) {
        case DIALOG_TYPE_RENAME:
            retId = R.string.rename;
            break;
        case DIALOG_TYPE_DELETE:
            retId = R.string.delete_dlg_title;
            break;
        case DIALOG_TYPE_ZIP:
            retId = R.string.zip;
            break;
        case DIALOG_TYPE_UNZIP:
            retId = R.string.extract;
            break;
        }
        return retId;
    }
    
    private int getDialogMsgStringID(int dlgType) {
        int retId = 0;
        switch (dlgType) {
        case DIALOG_TYPE_RENAME:
            retId = R.string.rename;
            break;
        case DIALOG_TYPE_DELETE:
            retId = R.string.deleting;
            break;
        case DIALOG_TYPE_ZIP:
            retId = R.string.zipping;
            break;
        case DIALOG_TYPE_UNZIP:
            retId = R.string.extracting;
            break;
        }
        return retId;
    }
    
    /**
     * Builds and shows the shared progress dialog unless one already exists, so a second task
     * reuses the first one's dialog and views. Both Cancel and any dismissal stop every referenced
     * task. AsyncTasks get cancel(true); zip and unzip get stopCompression and have their handle
     * cleared.
     */
    private void createProgressDlg(int dlgType){
        if(mProgressDlg == null){
            View layout = null;

            layout = LayoutInflater.from(mActivity).inflate(R.layout.paste_dlg,null); 
            TextView msg = (TextView)layout.findViewById(R.id.msg_paste_dlg);

            mDlgProgressbar = (ProgressBar)layout.findViewById(R.id.progress_paste_dlg);
            mDlgCountText = (TextView)layout.findViewById(R.id.msg_count_paste_dlg);
            mDlgNameText = (TextView)layout.findViewById(R.id.name_paste_dlg);
            String dlgTitle = mContext.getString(getDialogTitleStringID(dlgType));
            msg.setText(getDialogMsgStringID(dlgType));
            mProgressDlg = new AlertDialog.Builder(mActivity).setTitle(dlgTitle).setView(layout)
                    .setCancelable(true).setNegativeButton(R.string.cancel, 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if(mAsyncRenameFiles != null){
                                mAsyncRenameFiles.cancel(true);
                            }
                            if(mAsyncDeleteFiles != null){
                                mAsyncDeleteFiles.cancel(true);
                            }
                            if(mAsyncRenameFilesMTP != null){
                                mAsyncRenameFilesMTP.cancel(true);
                            }
                            if(mAsyncDeleteFilesMTP != null){
                                mAsyncDeleteFilesMTP.cancel(true);
                            }            
                            if(mAsyncZipFiles != null){
                                mAsyncZipFiles.mCompression.stopCompression();
                                mAsyncZipFiles = null;
                            }
                            if(mAsyncUnZipFiles != null){
                                mAsyncUnZipFiles.mCompression.stopCompression();
                                mAsyncUnZipFiles = null;
                            }
                        }
                    }).create();
            // Touches outside the dialog don't close it, but it stays cancelable, so Back closes
            // it and runs the dismiss listener.
            mProgressDlg.setCanceledOnTouchOutside(false);
            
            // Also runs when a task dismisses the dialog itself on finish or cancel.
            mProgressDlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(mAsyncRenameFiles != null){
                        mAsyncRenameFiles.cancel(true);
                    }
                    if(mAsyncDeleteFiles != null){
                        mAsyncDeleteFiles.cancel(true);
                    }
                    if(mAsyncRenameFilesMTP != null){
                        mAsyncRenameFilesMTP.cancel(true);
                    }
                    if(mAsyncDeleteFilesMTP != null){
                        mAsyncDeleteFilesMTP.cancel(true);
                    }            
                    if(mAsyncZipFiles != null){
                        mAsyncZipFiles.mCompression.stopCompression();
                        mAsyncZipFiles = null;
                    }
                    if(mAsyncUnZipFiles != null){
                        mAsyncUnZipFiles.mCompression.stopCompression();
                        mAsyncUnZipFiles = null;
                    }
                }
            });
            mProgressDlg.show();
		}		
    }
	
    /**
     * Asks whether to extract over existing names. OK repeats the counting part of the pre-check,
     * without the clash test, and posts the outcome to mWaitHandler. Cancel only closes the
     * dialog.
     */
    private void displayUnZipExistDialog(){
        new AlertDialog.Builder(mActivity)
        .setTitle(R.string.extract)
        .setMessage(R.string.same_filename)
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        })
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(mWaitProgDlg == null) { 
                	mWaitProgDlg = ProgressDialog.show(mActivity, "", mActivity.getString(R.string.waiting), true); 
                }
                Thread thread = new Thread( new Runnable(){
                    @Override
                    public void run() {
                        mUnzipHandlerMsg = UNZIP_WAIT_MSG_END_PROGRESS;
                        try {
                            int fileCount = 0;
                            long fileSize = 0;
                            ZipFile archive = new ZipFile( mList.get( 0 ).getFile() );
                            Enumeration<ZipArchiveEntry> enumZipEntry = archive.getEntries();
                            while (enumZipEntry.hasMoreElements()) {
                                ZipArchiveEntry zipEntry = enumZipEntry.nextElement();
                                fileSize += zipEntry.getSize();
                                fileCount++;
                            }
                            archive.close();
                            if(mAsyncUnZipFiles != null){
                                mAsyncUnZipFiles.setFileCount(fileCount);
                                mAsyncUnZipFiles.setFileSize(fileSize);
                            }
                            mUnzipHandlerMsg = UNZIP_WAIT_MSG_DO_UNZIP;
                        }catch (ZipException e) {
                            e.printStackTrace();
                            mUnzipHandlerMsg = UNZIP_WAIT_MSG_LOST_ZIPFILE;
                        }catch (IOException e) {
                            e.printStackTrace();
                            mUnzipHandlerMsg = UNZIP_WAIT_MSG_ERROR;
                        }
                        mWaitHandler.post(new Runnable(){
                            public void run() {
                                Message msg = mWaitHandler.obtainMessage();
                                msg.what = mUnzipHandlerMsg;
                                msg.sendToTarget();
                            }
                        });
                    }
                });                   
                thread.start();
            }
        })
        .show();
    }	
	
    /**
     * Shows a plain message dialog whose OK button only closes it.
     */
    private void displayErrorDialog(int titleID, int msgId){
        new AlertDialog.Builder(mActivity)
        .setTitle(titleID)
        .setMessage(msgId)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        })        
        .show();

    }
	
	
    /**
     * Get the parent directory path of the specified item.
     * @param inode a FileItem instance.
     * @return the parent path, the MTP path stack, or null.
     */
    private String getDirPath( FileItem inode ) {
        // A local item gives its parent folder's absolute path, an MTP item gives the MtpManager
        // path stack, and an item with neither gives null.
        return (inode.getFile() != null) ?  inode.getFile().getParentFile().getAbsolutePath() :
            (inode.getMtpObjInfo() != null) ? mGlobal.getMtpManager().getPathStack() : null;
    }
	
    /**
     * Returns {folders, files}. An item with neither a File nor MTP info gives {0, 0}, and MTP
     * info wins when both exist.
     */
    private int[] getDirFileNum( FileItem inode ) {
		int[] dirFileNum = new int[2];
        if( inode.getFile() != null )   dirFileNum = mGlobal.getFileManager().getDirFileNum( inode.getFile() );
		if (inode.getMtpObjInfo() != null) dirFileNum = mGlobal.getMtpManager().getDirFileNum( inode );
		return dirFileNum;
	}
	
    /**
     * Folder sizes come from the file manager or MtpManager, and files use FileItem.getSize. A
     * folder with neither source gives 0.
     */
    private long getFileSize( FileItem inode ) {
		long size = 0;
		if( inode.isDirectory() ){
		    if( inode.getFile() != null ) size = mGlobal.getFileManager().getDirSize( inode.getFile().getAbsolutePath() );
			else if( inode.getMtpObjInfo() != null ) size = mGlobal.getMtpManager().getFileSize( inode );		    
		}else{
			size = inode.getSize();
		}
		return size;
	}    

	/**
	 * Trim folder name
	 * @param folderName
	 * @return trimmed folder name
	 */
	private static String trimFolderName(String folderName) {
		// Null, empty or all-space input gives "". Otherwise leading and trailing whitespace is
		// removed, so "  My Docs " becomes "My Docs".
		String trimmedFolderName = "";
		if (folderName != null && folderName.length() > 0) {
			trimmedFolderName = folderName.trim();
			if (trimmedFolderName == null || trimmedFolderName.length() <= 0) {
				trimmedFolderName = "";
			}
		}
	    return trimmedFolderName;
	}
    
	/**
	 * Replaces each occurrence of old_str in content. For "/s/x/s" with old "/s" and new "S",
	 * matches at 0 and 4 give "S/xS". With no match the content comes back whole.
	 */
	static private String replaceStr(String content , String old_str, String new_str) {
			StringBuffer sb = new StringBuffer();
			int from_idx = 0;
			int to_idx = 0;
			while(true) {
	        	to_idx = content.indexOf(old_str, from_idx);
				if (to_idx < 0) break;
				sb.append(content.substring(from_idx, to_idx));
				sb.append(new_str);
				from_idx = to_idx + old_str.length();
			}
			// A from_idx of 0 means nothing matched. Otherwise any tail left after the last match
			// is appended.
			if (from_idx == 0) {
				sb.append(content);
			}
			else if (from_idx < content.length()){
				sb.append(content.substring(from_idx));
			}
			return sb.toString();
	}	
	
	/**
	 * Each file counts one, and each folder counts the file total the file manager reports for it,
	 * not itself. Two files plus a folder holding 5 files give 7. Folders are read through
	 * getFile, the local path.
	 */
	private static int getTotalFileNum(List<FileItem> list) {
        int retTotal = 0;

        for(FileItem tmpItem : list){
            if(tmpItem.isDirectory()){
                retTotal += mGlobal.getFileManager().getDirFileNum(tmpItem.getFile())[1];
            }else{
                retTotal++;
            }
        }

        return retTotal;
	}
	
    /**
     * Stops every referenced task and closes the progress dialog. The dismissal runs the dismiss
     * listener, which finds the zip handles already cleared.
     */
    public void doDestroy() {
        if(mAsyncRenameFiles != null){
            mAsyncRenameFiles.cancel(true);
        }
        if(mAsyncDeleteFiles != null){
            mAsyncDeleteFiles.cancel(true);
        }
        if(mAsyncRenameFilesMTP != null){
            mAsyncRenameFilesMTP.cancel(true);
        }
        if(mAsyncDeleteFilesMTP != null){
            mAsyncDeleteFilesMTP.cancel(true);
        }            
        if(mAsyncZipFiles != null){
            mAsyncZipFiles.mCompression.stopCompression();
            mAsyncZipFiles = null;
        }
        if(mAsyncUnZipFiles != null){
            mAsyncUnZipFiles.mCompression.stopCompression();
            mAsyncUnZipFiles = null;
        }
        if( mProgressDlg != null ) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
    }	
	
	
	
}
