package com.almero.filemanager_extend;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.drm.DrmManagerClient;
import android.media.MediaScannerConnection;
import android.mtp.MtpObjectInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.almero.filemanager_extend.mtphost.MtpManager;
import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.search.view.SearchInMain;
import com.almero.filemanager_extend.view.CustomListView;
import com.almero.filemanager_extend.view.CustomToast;
import com.almero.filemanager_extend.view.adapter.AttrRefreshHandler;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Browser screen that opens local and MTP items, loads directory listings off the UI thread and
 * starts MTP copies between the host and connected devices.
 */
public class MainView extends FileBrowserActivity
                      implements AdapterView.OnItemClickListener,   View.OnClickListener,
                                 View.OnTouchListener,              NfcAdapter.CreateBeamUrisCallback,
                                 OptionMenuActor.CompleteAsyncTaskListener{
    public static int mCurrentMode = -1;
    
    /**
     * Opens a local item. Directories are loaded into the list. Files go to a viewer chosen in
     * this order: DRM, image, zip, psf/dhf, then the item's MIME type.
     */
    private class ApplicationExecutor
    {
        private FileItem mFileItem;

        private void execute(FileItem item)
        {
            mFileItem = item;

            // Only a cut in progress keeps its displayed cut list. Any other open or navigation
            // drops it.
            if(!mIsCut)
                mDispCutList.clear();

            if(mFileItem.isDirectory())
            {
                if(mFileItem.canRead())
                {
                    searchInMain.dontFinishCollectionSearch(true);

                    mMenu.findItem(2).collapseActionView();
                    if(mCollectionMode != 0)
                    {
                        mReturnToCollection = true;
                    }
                    // List type 4 reads params[0] and loads that item's absolute path through
                    // goSelectedDir.
                    updateListfromDir_async(4, mFileItem);
                }
                else
                {
                    (new CustomToast(MainView.this, R.string.cannot_read_folder, Toast.LENGTH_SHORT)).show();
                }
            }
            else
            {
                // Existence is checked only for files. A missing file shows a toast and nothing
                // else happens.
                if(!mFileItem.exists())
                {
                    (new CustomToast(MainView.this, R.string.no_exist_file, Toast.LENGTH_SHORT)).show();
                    return;
                }
                
                Intent intent = new Intent();
                Uri mUri = Uri.fromFile(mFileItem.getFile());
                String mimetype = null;

                // A file the DRM client can handle opens with the original MIME type reported by
                // the DRM client. The image, zip and extension checks below are never reached for
                // it.
                if(mDrmManagerClient.canHandle(mFileItem.getFile().getAbsolutePath(),null))
                {
                    mimetype = mDrmManagerClient.getOriginalMimeType(mFileItem.getFile().getAbsolutePath());
                    intent.setAction(android.content.Intent.ACTION_VIEW).setDataAndType(mUri, mimetype);
                    try
                    {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException exception)
                    {
                        mNoApplicationToast.show();
                    }
                }
                else
                {
                    if(mFileItem.isImageFile())
                    {
                        // Images under a hidden path open directly from the file URI with a
                        // wildcard image type. All other images are scanned first.
                        if(mFileItem.haveHiddenPath())
                        {
                            intent.setAction(android.content.Intent.ACTION_VIEW).setDataAndType(mUri, "image/*");
                            try
                            {
                                startActivity(intent);
                            }
                            catch (ActivityNotFoundException exception)
                            {
                                mNoApplicationToast.show();
                            }
                        }
                        else
                        {
                            // Scan the file first so that the viewer is opened with its media content URI
                            new MediaScannerConnection.MediaScannerConnectionClient() {
                                // The instance initializer connects as soon as the anonymous
                                // client is built. No other reference to the client is kept.
                                private MediaScannerConnection msc = null; {
                                    msc = new MediaScannerConnection(MainView.this.getApplicationContext(), this);
                                    msc.connect();
                                }

                                public void onMediaScannerConnected() {
                                    msc.scanFile(mFileItem.getFile().getAbsolutePath(), null);
                                }

                                // Disconnects after this single scan whether or not a viewer was
                                // found.
                                public void onScanCompleted(String path, Uri uri) {
                                    try {
                                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW).setData(uri);
                                        intent.putExtra("SingleItemOnly", false);
                                        intent.putExtra("mediaTypes", 1);

                                        // The return position and the update flag are set only if
                                        // startActivity returns. A missing viewer leaves both
                                        // unchanged.
                                        setReturnPosition();
                                        startActivity(intent);
                                        mNeedUpdateFileList = true;
                                    } catch (ActivityNotFoundException e) {
                                        mNoApplicationToast.show();
                                    }
                                    msc.disconnect();
                                }
                            };
                        }
                    }
                    else if(mFileItem.getExt().equalsIgnoreCase("zip"))
                    {
                        // Zip files open in ZipFileView with request code 2, so the result comes
                        // back through onActivityResult.
                        intent = new Intent(MainView.this, ZipFileView.class);
                        intent.putExtra("zip", mFileItem.getFile().getAbsolutePath());
                        startActivityForResult(intent, 2);
                    }
                    else if(mFileItem.getExt().equalsIgnoreCase("psf") ||
                            mFileItem.getExt().equalsIgnoreCase("dhf"))
                    {
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        intent.setDataAndTypeAndNormalize(mUri, "");
                        try
                        {
                            startActivity(intent);
                        }
                        catch (ActivityNotFoundException exception)
                        {
                            mNoApplicationToast.show();
                        }
                    }
                    else
                    {
                        mimetype = mFileItem.getMimeType();
                        if(mimetype != null && mimetype != "")
                        {
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(mUri, mimetype);
                            try
                            {
                                // The update flag is cleared before a generic viewer is launched.
                                // This is the opposite of the scanned-image path.
                                mNeedUpdateFileList = false;
                                startActivity(intent);
                            }
                            catch (ActivityNotFoundException exception)
                            {
                                mNoApplicationToast.show();
                            }
                        }
                        else
                        {
                            mNoApplicationToast.show();
                        }
                    }
                }
            }
        }

        /**
         * Only pushes the path onto the file manager's path stack. It does not reload the list.
         */
        private void exeFavorites(String path)
        {
            mGlobal.getFileManager().pushPathStack(path, true);
        }
    }

    public MtpManager          mtpManager;

    private MtpHostThread      mtpHostThread;

    /**
     * Opens an item on an MTP device. Folders are listed with list type 17. Files are first copied
     * to the host and then opened by ApplicationExecutor.
     */
    private class ApplicationExecutorMTP
    {
        private void execute(FileItem item)
        {
            // Stored in an activity field, not in the executor, so other code in the activity can
            // read the current MTP item.
            mExecutorMTPFileItem = item;

            if(!mIsCut)
                mDispCutList.clear();

            // Items without MtpObjectInfo are ignored, but only after the cut list has already
            // been cleared.
            if (mExecutorMTPFileItem.getMtpObjInfo() == null)
                return;

            if (mExecutorMTPFileItem.isDirectory()) {
                updateListfromDir_async(17, mExecutorMTPFileItem);
            } else {
                FileItem curExItem = mExecutorMTPFileItem;
                long fileSize = curExItem.getSize();
                long availSize = CapacityView.GetAvailableExternalMemorySize();

                // Free external space must be strictly larger than the file, so an exact fit is
                // refused. The large-file limit is 700 * 1024 * 1024 = 734,003,200 bytes, which
                // still fits in an int. Larger files ask for confirmation first. Smaller ones copy
                // at once behind a wait dialog.
                if(availSize > fileSize)
                {
                    if(fileSize > 700 * 1024 * 1024)
                    {
                        AlertDialog dlg = createRunLargeFileDlg();
                        dlg.show();
                    } else {
                        AsyncMtpCopyFileForExecute task = new AsyncMtpCopyFileForExecute(item, false);
                        task.execute();
                    }
                }
                else
                {
                    (new CustomToast(MainView.this, String.format(getString(R.string.memory_not_sufficient)), Toast.LENGTH_LONG)).show();
                }
            }
        }
    }

    private DrmManagerClient   mDrmManagerClient;

    private Toast              mNoApplicationToast;
    private List<FileItem>     mFileList;
    private List<FileItem>     mPastedList;
    private List<FileItem>     mSelectedCopyList;
    private List<FileItem>     mZipList;
    private GridView           mGridview;
    private CustomListView     mListview;
    private TextView           mTvEmpty;
    private ImageView          mIvEmpty;
    private List<String>       mDispCutList;
    private FileItem           mExecutorMTPFileItem;

    private ApplicationExecutor applicationExecutor;
    public int mCollectionMode = 0;
    public boolean mReturnToCollection = false;

    private RelativeLayout mProgCircle = null;
    private ProgressBar        progressbar;

    private boolean        mIsRefresh = false;
    private boolean        mNeedUpdateFileList = false;

    private AlertDialog        progress_dlg;
    private SearchInMain       searchInMain;

    private Menu               mMenu;
    
    private int mReturnPosition = 0;
    private String mMtpDevMainStorageName = new String();
    private String mMtpDevSubStorageName = new String();
    
    public String mCopySrcDeviceName;
    public int mCopySrcStorageId;
    
    private AsyncUpdateListfromDir       mListUpdater;

    private boolean    mIsCut = false;

    private boolean    mIsMTPCopying = false;

    /**
     * Loads a file list off the UI thread for one list type. mList is written in doInBackground
     * and read in onPostExecute. An unknown type leaves mList null, which shows an empty list.
     */
    public class AsyncUpdateListfromDir extends AsyncTask<FileItem, Void, Void> {
        private String mPath;
        private List<FileItem> mList;
        private int mListType;

        public AsyncUpdateListfromDir(int listType) {
            mListType = listType;
        }

        /**
         * AsyncTask skips onPostExecute after a cancel, so this is the only place that hides the
         * spinner and clears mListUpdater for a cancelled load.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            mGlobal.getFileManager().setRefreshFileListCancel(true);
            mProgCircle.setVisibility(View.INVISIBLE);
            mNeedUpdateFileList = true;
            mListUpdater = null;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // Both adapters stop their attribute refresh before the list is swapped. onPostExecute
            // restarts only the one for the current view mode. The cancel flags are reset so an
            // earlier cancel cannot abort this load.
            disableActionInProgress();
            mProgCircle.setVisibility(View.VISIBLE);
            mListAdapter.stopAttrRefreshHandler();
            mGridAdapter.stopAttrRefreshHandler();

            mGlobal.getFileManager().setRefreshFileListCancel(false);
            ThumbnailCreator.setCancel(false);
            AttrRefreshHandler.setNotPublish(false);
        }

        @Override
        protected Void doInBackground(FileItem... params) {
            FileItem item;
            // Types 0-11 use the file manager and types 12-17 use the MTP manager. Only types 4
            // and 17 read params[0], so those two must be run with one item.
            switch(mListType)
            {
                case 0:
                    mList = mGlobal.getFileManager().setInternalMemoryHomeDir();
                    break;
                case 1:
                    mList = mGlobal.getFileManager().setExternalMemoryHomeDir();
                    break;
                case 2:
                    mList = mGlobal.getFileManager().setOTGMemoryHomeDir();
                    break;
                case 3:
                    mList = mGlobal.getFileManager().refreshCurDirFileList();
                    break;
                case 4:
                    item = params[0];
                    mPath = item.getFile().getAbsolutePath();
                    mList = mGlobal.getFileManager().goSelectedDir(mPath, true);
                    break;
                case 5:
                    mList = mGlobal.getFileManager().goPreviousDir();
                    break;
                case 6:
                    mList = mGlobal.getFileManager().goSelectedDir(new File(mGlobal.getFileManager().getCurrentDir()).getParent(), true);
                    break;
                case 7:
                    mList = mGlobal.getFileManager().refreshImageFileList(MainView.this);
                    break;
                case 8:
                    mList = mGlobal.getFileManager().refreshMovieFileList(MainView.this);
                    break;
                case 9:
                    mList = mGlobal.getFileManager().refreshMusicFileList(MainView.this);
                    break;
                case 10:
                    mList = mGlobal.getFileManager().refreshDocFileList(MainView.this);
                    break;
                case 11:
                    mList = mGlobal.getFileManager().refreshAPKFileList(MainView.this);
                    break;
                case 12:
                    mList = mtpManager.getRootObject(mMtpDevMainStorageName);
                    break;
                case 13:
                    mList = mtpManager.getRootObject(mMtpDevSubStorageName);
                    break;
                case 14:
                    mList = mtpManager.getChildObject(null, 4);
                    break;
                case 15:
                    mList = mtpManager.getChildObject(null, 2);
                    break;
                case 16:
                    mList = mtpManager.getChildObject(null, 2);
                    break;
                case 17:
                    item = params[0];
                    mList = mtpManager.getChildObject(item, 1);
                    break;
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            // With no list adapter nothing is updated: the spinner stays visible and mListUpdater
            // is not cleared.
            if(mListAdapter != null)
            {
                if(!mFileList.isEmpty())
                    mFileList.clear();
                if(mList != null)
                    mFileList.addAll(mList);
                mPastedList.clear();
                mZipList.clear();
                releaseNewItem();

                enableActionAfterProgress();
                mProgCircle.setVisibility(View.INVISIBLE);
                remakeMenu(mMenu);

                int viewMode = getViewMode();

                // For an empty list, the empty text and image stay hidden when mCurrentMode is 1
                // and are shown otherwise. Both list views are hidden in either case.
                if(mFileList.size() != 0)
                {

                    mTvEmpty.setVisibility(View.INVISIBLE);
                    mIvEmpty.setVisibility(View.INVISIBLE);
                    if(viewMode == 1)
                    {
                        mListview.setVisibility(View.VISIBLE);
                        mGridview.setVisibility(View.GONE);
                    }
                    else if(viewMode == 0)
                    {
                        mListview.setVisibility(View.GONE);
                        mGridview.setVisibility(View.VISIBLE);
                    }
                }
                else
                {

                    if(mCurrentMode==1){
                        mTvEmpty.setVisibility(View.INVISIBLE);
                        mIvEmpty.setVisibility(View.INVISIBLE);
                    }else{
                     mTvEmpty.setVisibility(View.VISIBLE);
                    mIvEmpty.setVisibility(View.VISIBLE);
                    }
                    mListview.setVisibility(View.GONE);
                    mGridview.setVisibility(View.GONE);
                }
                // The saved position is applied once and then reset to 0, so later loads start at
                // the top.
                if(viewMode == 1)
                {
                    mListAdapter.startAttrRefreshHandler();
                    mListAdapter.notifyDataSetChanged();
                    mListview.setSelectionFromTop(mReturnPosition, 0);
                }
                else if(viewMode == 0)
                {
                    mGridAdapter.startAttrRefreshHandler();
                    mGridAdapter.notifyDataSetChanged();
                    mGridview.setSelection(mReturnPosition);
                }
                mReturnPosition = 0;

                refreshPath();

                // The refreshed toast shows once per requested refresh because the flag is cleared
                // here.
                if(mIsRefresh)
                {
                    (new CustomToast(getApplicationContext(), R.string.refreshed, Toast.LENGTH_SHORT)).show();
                    mIsRefresh = false;
                }
                mListUpdater = null;
            }
        }
    }
    
    /**
     * Copies one MTP file into MtpManager.mtpHostDir and opens the copy with ApplicationExecutor.
     * Large files get a progress-bar dialog. Others get an indeterminate wait dialog.
     */
    public class AsyncMtpCopyFileForExecute extends AsyncTask<Void, Integer, File> {
        private ProgressDialog mDialog;
        private AlertDialog mProgressDlg;
        private FileItem mItem;
        private boolean mIsLargeFile;
        
        public AsyncMtpCopyFileForExecute(FileItem item, boolean isLargeFile){
            mItem = item;
            mIsLargeFile = isLargeFile;
        }
        
        /**
         * Makes the protected publishProgress reachable by importFileForExecute, which receives
         * this task.
         */
        public void copyPublishProgress(int value) {
            publishProgress(value);
        }
        
        @Override
        protected void onPreExecute() {
            mListAdapter.stopAttrRefreshHandler();
            mGridAdapter.stopAttrRefreshHandler();
            
            if(mIsLargeFile){
                mProgressDlg = createMtpCopyFileForExeProgressDlg(mItem.getFileName());
                mProgressDlg.show();
            } else {
                ProgressDialog dialog = new ProgressDialog(MainView.this, ProgressDialog.THEME_HOLO_LIGHT);
                mDialog = ProgressDialog.show(MainView.this,"",getString(R.string.waiting));
            }
        }
        
        @Override
        protected File doInBackground(Void... arg0) {
            // Wait until a running MTP copy has finished
            while(mIsMTPCopying) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }        
            return mtpManager.importFileForExecute(mItem.getMtpObjInfo(),
                                        MtpManager.mtpHostDir, AsyncMtpCopyFileForExecute.this, mIsLargeFile);
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only the large-file dialog owns progressbar, so progress for small files is dropped.
            if(mIsLargeFile)
                progressbar.setProgress(values[0]);
        }
        
        @Override
        protected void onPostExecute(File file) {
            if(mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
            
            if(mProgressDlg != null) {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            }
            
            // A null result dismisses the dialogs and opens nothing, with no message shown.
            if(file != null)
            {
                FileItem newItem = new FileItem(file);
                applicationExecutor.execute(newItem);
            }
        }
    }
    
    private class AvailSize {
        public long mHostAvailSize;
        public long mDevAvailSize;
        
        public AvailSize(long hostSize, long devSize) {
            mHostAvailSize = hostSize;
            mDevAvailSize = devSize;
        }
    }
    
    /**
     * Copies the selected items from the source device into MtpManager.mtpHostCopyDir. It then
     * posts message 2 so the MTP host thread sends the copies on. The selection is snapshotted on
     * the UI thread in onPreExecute.
     */
    public class AsyncCalculateMTPCopyDevToDevFileSize extends AsyncTask<Void, Void, Boolean> {
        
        /**
         * Filled by getObjectListInfo. Only index 2 is read, and it is subtracted from both free
         * sizes.
         */
        private long[] mInfoArray = new long[3];
        private List<FileItem> mCopyFileList;
        private ProgressDialog mWaitProgDlg;
        private List<FileItem> mCopiedFileList;
        private long mHostAvailSize;
        private long mDevAvailSize;
        
        public AsyncCalculateMTPCopyDevToDevFileSize(long hostAvailSize, long devAvailSize) {
            mHostAvailSize = hostAvailSize;
            mDevAvailSize = devAvailSize;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mCopyFileList = new ArrayList<FileItem>();
            mCopiedFileList = new ArrayList<FileItem>();
            
            mWaitProgDlg = ProgressDialog.show(MainView.this,"",getString(R.string.waiting),true);
            mCopyFileList.addAll(mSelectedCopyList);
        }
        
        @Override
        protected Boolean doInBackground(Void... arg0) {
            ArrayList<MtpObjectInfo> objectArrayList = new ArrayList<MtpObjectInfo>();
            for(FileItem obj : mCopyFileList){
                objectArrayList.add(obj.getMtpObjInfo());
            }
            mtpManager.getObjectListInfo(objectArrayList, mInfoArray);
            
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            Boolean retVal = true;
            
            // Both sides must keep at least 10 MB free after the copy
            if((mHostAvailSize - mInfoArray[2] < 10 * 1024 * 1024) || (mDevAvailSize - mInfoArray[2] < 10 * 1024 * 1024)) {
                // Called with no values, only to reach the UI thread. onProgressUpdate checks the
                // host first, so when both sides are short only the host dialog appears.
                publishProgress();
                retVal = false;
            } else {
                File dest = new File(MtpManager.mtpHostCopyDir);
                
                // If the directory can neither be made nor found, the loop is skipped and retVal
                // stays true, so an empty copied list is posted.
                if(dest.mkdir() || dest.isDirectory()) {
                    for(FileItem tmpItem : mCopyFileList){
                        if(isCancelled())
                            return false;

                        boolean state = mtpManager.importDevToDevFile(tmpItem.getMtpObjInfo(), MtpManager.mtpHostCopyDir, mCopySrcDeviceName, mCopySrcStorageId);
                        
                        // The first failed import stops the loop. Files already copied stay in the
                        // host copy directory and are not sent.
                        if(state) {
                            FileItem item = new FileItem(new File(MtpManager.mtpHostCopyDir, tmpItem.getFileName()));
                            mCopiedFileList.add(item);
                        } else {
                            retVal = false;
                            break;
                        }
                    }
                }
            }
            return retVal;
        }
        
        @Override
        protected void onProgressUpdate(Void... values) {
            if(mHostAvailSize - mInfoArray[2] < 10 * 1024 * 1024)
            {
                new AlertDialog.Builder(MainView.this).setTitle(R.string.Insufficient_capacity).
                setMessage(R.string.Insufficient_capacity_internal_memory).setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) { }
                }).show();
            } else if(mDevAvailSize - mInfoArray[2] < 10 * 1024 * 1024){
                new AlertDialog.Builder(MainView.this).setTitle(R.string.Insufficient_capacity).
                setMessage(R.string.Insufficient_capacity_connected_device).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) { }
                }).show();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(mGlobal == null)
                return;
            
            if(mWaitProgDlg != null) {
                mWaitProgDlg.dismiss();
            }
            
            if(result) {
                progress_dlg = createMtpHostToDeviceCopyProgressDlg();
                progress_dlg.show();
                // Message 2 carries the host-side copies. The device-to-host path uses message 0
                // with the device items.
                Message msg = new Message(); 
                msg.what = 2;                     
                msg.obj = mCopiedFileList;  
                mtpHostThread.mtpHandler.sendMessage(msg);
            }
        }
    }
    
    /**
     * Only measures the selection and checks that 10 MB of host space would remain. The copy
     * itself runs on the MTP host thread after message 0.
     */
    public class AsyncCalculateMTPCopyDevToHostFileSize extends AsyncTask<Void, Void, Void> {
        private long[] mInfoArray = new long[3];
        private List<FileItem> mCopyFileList;
        private ProgressDialog mWaitProgDlg;
        private long mAvailSize;
        
        public AsyncCalculateMTPCopyDevToHostFileSize(long availSize){
            mAvailSize = availSize;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mCopyFileList = new ArrayList<FileItem>();
            mWaitProgDlg = ProgressDialog.show(MainView.this,"",getString(R.string.waiting),true);
            
            mCopyFileList.addAll(mSelectedCopyList);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            ArrayList<MtpObjectInfo> objectArrayList = new ArrayList<MtpObjectInfo>();
            for(FileItem obj : mCopyFileList){
                objectArrayList.add(obj.getMtpObjInfo());
            }
            mtpManager.getObjectListInfo(objectArrayList, mInfoArray);
            
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            if(mGlobal == null)
                return;
            
            // Dismissed before the space check, so the toast or progress dialog replaces it.
            mWaitProgDlg.dismiss();
            if(mAvailSize - mInfoArray[2] < 10 * 1024 * 1024) {
                (new CustomToast(MainView.this, String.format(getString(R.string.memory_not_sufficient)), Toast.LENGTH_LONG)).show();
            } else {
                progress_dlg = createMtpDeviceToHostCopyProgressDlg();
                progress_dlg.show();
                
                Message msg = new Message(); 
                msg.what = 0;                     
                // Sends the live mSelectedCopyList, not the mCopyFileList snapshot taken in
                // onPreExecute.
                msg.obj = mSelectedCopyList;  
                mtpHostThread.mtpHandler.sendMessage(msg); 
            }
        }
    }
    
}
