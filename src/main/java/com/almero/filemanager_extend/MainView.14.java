package com.almero.filemanager_extend;

import android.app.AlertDialog;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.view.CustomToast;
import java.io.File;
import java.util.List;

public class MainView extends FileBrowserActivity implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener, NfcAdapter.CreateBeamUrisCallback, OptionMenuActor.CompleteAsyncTaskListener {

	private List<FileItem> mFileList;
	private List<FileItem> mSelectedUnZipList;
	private List<FileItem> mSelectedZipList;
	private List<FileItem> mZipList;

	public int mCollectionMode = 0;
 	public boolean mReturnToCollection = false;
 	
 	private String mZipedFilePath;
	
	private AlertDialog progress_dlg;
	
 	private TextView tvCountPaste;
	private TextView tvNamePaste;
	private ProgressBar progressbar;
	private int fileNum = 0;
 	
	
	private class ZipProgressHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what){

			case 0:

				progress_dlg = createZipProgressDlg(msg.arg1);
				break;

			case 1:
				
				if(progress_dlg != null)
				{
					progress_dlg.dismiss();
					progress_dlg = null;
				}
				
				// Both selections are cleared for every outcome, including cancel.
				mSelectedZipList.clear();
				mSelectedUnZipList.clear();
				String toastStr = new String();
				
				if(msg.arg1 == 0){
					
					File newZip = (File)msg.obj;
					List<FileItem> tempList = mGlobal.getFileManager().goSelectedDir(newZip.getParent(), true);
				
					if(!mFileList.isEmpty())
						mFileList.clear();
					
					for(int i = 0; i < tempList.size(); i++) {
						FileItem fileItem = tempList.get(i);
						mFileList.add(fileItem);
						
						// Only the entry for the archive just written goes into mZipList.
						if(fileItem.getFile().getAbsolutePath().equals(newZip.getAbsolutePath()))
							mZipList.add(fileItem);
					}

					if(mCollectionMode != 0) {
						mReturnToCollection = true;
					}
					
					toastStr = getString(R.string.zip_complete);
					updateList();

					// The scan callback reads this field when it connects, not now, so a later
					// archive set before then would be scanned instead.
					mZipedFilePath = newZip.getAbsolutePath();
					// Ask the media scanner to index the new archive
					new MediaScannerConnection.MediaScannerConnectionClient() {
						// The instance initializer connects as soon as this object is built, so
						// creating it starts the scan. No reference is kept; the connection is
						// released only in onScanCompleted.
						private MediaScannerConnection msc = null; {
						msc = new MediaScannerConnection(getApplicationContext(), this); msc.connect();
						}
						public void onMediaScannerConnected() {
							msc.scanFile(mZipedFilePath, null);
						}
						public void onScanCompleted(String path, Uri uri) {
							msc.disconnect();
						}

					};
					
				} else if(msg.arg1 == 2) {

					File newZip = (File)msg.obj;
					// A cancelled zip deletes the partly written archive.
					mGlobal.getFileManager().deleteTarget(newZip.getAbsolutePath());
					mZipList.clear();
					
					toastStr = getString(R.string.zip_cancel);
					
				} else if(msg.arg1 == 1){

					File newDir = (File)msg.obj;
					updateListfromDir_async(4, new FileItem(newDir));
					toastStr = getString(R.string.unzip_complete);
					
				} else if(msg.arg1 == 3) {
					
					File newDir = (File)msg.obj;
					updateListfromDir_async(4, new FileItem(newDir));
					toastStr = getString(R.string.unzip_cancel);
					
				}
				
				else if(msg.arg1 == 4) {
					// Code 4 ends here without a toast, although the dialog and both selections
					// are already cleared.
					break;
				}

				new CustomToast(MainView.this, toastStr, Toast.LENGTH_SHORT).show();
				break;

			case 2:
				
				// Shows "done/total", e.g. arg1 3 with fileNum 10 gives "3/10".
				tvCountPaste.setText(new StringBuilder(String.format("%d", msg.arg1)).append("/").append(fileNum).toString());
				tvNamePaste.setText((String)msg.obj);
				
				break;
				
			case 3:
				
				// Progress sent while no bar exists is dropped.
				if(progressbar != null)
					progressbar.setProgress(msg.arg1);
				
				break;

			case 4:
				if(msg.arg1 == 0) {
					displayNoSpaceDialog(R.string.zip_error, R.string.execution_error);
				}
				else if(msg.arg1 == 1) {
					displayNoSpaceDialog(R.string.unzip_error, R.string.execution_error);
				}
				
				break;
				
			case 5:
				displayNoSpaceDialog(R.string.unzip_error, R.string.lost_zipfile);
				break;
			}
		}
	}

}
