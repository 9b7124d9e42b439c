package com.almero.filemanager_extend;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.almero.filemanager_extend.mtphost.MtpManager;
import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.search.view.SearchInMain;
import com.almero.filemanager_extend.view.CustomListView;
import com.almero.filemanager_extend.view.CustomToast;
import com.almero.filemanager_extend.view.ScrollTextView;
import com.almero.filemanager_extend.view.adapter.AttrRefreshHandler;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class MainView extends FileBrowserActivity implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener, 
					NfcAdapter.CreateBeamUrisCallback, OptionMenuActor.CompleteAsyncTaskListener {
	/**
	 * This is static, so the mode is shared by every MainView instance. Mode 2 is multi-select
	 * (see onTouch).
	 */
	public static int mCurrentMode = -1;
	
	private TextView mTvEmpty,mTvdummy;
	private ImageView mIvEmpty;
	private ProgressBar progressbar;
	private TextView tvCountPaste;
	private TextView tvNamePaste;
	private RelativeLayout mProgCircle  = null;
	private TextView mCollectionTitle;
	public int mCollectionMode = 0;
	public boolean mReturnToCollection = false;
	
	private long mCopyFileSize = 0;
	private int fileNum = 0;
	private List<FileItem> mPastedList; 
	private List<String> mDispCutList; 
	private List<FileItem> mZipList;
	private boolean mIsExistPaste = false;
	private boolean mIsPasteSearch = false;
	
	private CopyThread mCopyThread;
	private boolean mIsCut = false;
	private List<FileItem> mCutList;
	private List<FileItem> mSelectedList;
	private List<FileItem> mSelectedZipList;
	private List<FileItem> mSelectedUnZipList;
	private List<FileItem> mSelectedCopyList;

	private MenuItem mSearchMenuItem;
	private SearchInMain searchInMain;
	private Menu mMenu;	
	private CustomListView mListview;
	private GridView mGridview;
	
	private CompressionThread zipThread;
	private ProgressHandler progresshandler = new ProgressHandler();
	private WaitProgressHandler waitHandler = new WaitProgressHandler();
	
	private List<FileItem> mFileList;
	
	private AlertDialog progress_dlg;

	public MtpManager mtpManager;
	private MtpHostThread mtpHostThread;
	private FileItem mExecutorMTPFileItem;
	private Handler mTimerHandelr ;
	private ZipProgressHandler zipProgresshandler = new ZipProgressHandler();
	// Set once OK is chosen so the dismiss listener skips the cancel handling
	private boolean mOKButtonSelected = false; 	
	/** MTP Feature **/
	private boolean mIsMTPCopying = false;
	private ProgressDialog mMTPCopyWaitProgDlg = null;
	
	private class AvailSize {
		public long mDevAvailSize;
		public long mHostAvailSize;
			 
		/**
		 * The argument order is host first, then device, the reverse of the field declarations.
		 */
		public AvailSize(long mHostAvailSize, long mDevAvailSize) {
			super();
			this.mHostAvailSize = mHostAvailSize;
			this.mDevAvailSize = mDevAvailSize;
		}
		
	}
	
	private void pasteProc() {
		if(mSelectedCopyList.size() > 0){
			long totalPasteSize = 0L;
			long availSize = CapacityView.GetAvailableExternalMemorySize();
			boolean can_not_move_here = false;
			// The external card check runs before the OTG check, and MTP mode below overrides
			// both. The last matching source wins.
			if(mGlobal.getFileManager().getCurrentDir().contains(mGlobal.getFileManager().getExternalHomeDir())) {
				availSize = CapacityView.GetAvailable2ndExternalMemorySize();
			} else if(Global.getFeature(0) && 
					mGlobal.getFileManager().getCurrentDir().contains(mGlobal.getFileManager().getOTGHomeDir())) {
				availSize = CapacityView.GetAvailableOTGMemorySize();
			}
			if(mtpManager.getMtpModeSelected()){
				availSize = mtpManager.getCurMtpUsbDevice().getFreeSpace();
			}

			// Attribute refresh is stopped before the sizes are walked. Only updateList restarts
			// it.
			mListAdapter.stopAttrRefreshHandler();
			mGridAdapter.stopAttrRefreshHandler();
			
			// The first item alone decides the route. A local file takes the getFile() branch, an
			// MTP object takes the getMtpObjInfo() branch, and a list is assumed not to mix the
			// two.
			FileItem sampleItem = mSelectedCopyList.get(0); 
			if(sampleItem.getFile() != null){
				for(int i = 0 ; i < mSelectedCopyList.size() ; i ++) {
					FileItem fileItem = mSelectedCopyList.get(i);
					if(fileItem.isFile())
						totalPasteSize += fileItem.getSize();
					else if(fileItem.isDirectory()) {
						totalPasteSize += mGlobal.getFileManager().getDirSize(fileItem.getFile().getAbsolutePath());
					}
					// This is a substring test: the target folder path contains the source path,
					// such as pasting a folder into itself or a subfolder of it. It only blocks a
					// cut; a copy still proceeds.
					if( !mtpManager.getMtpModeSelected() && 
						mGlobal.getFileManager().getCurrentDir().contains(fileItem.getFile().getAbsolutePath()) ) {
						can_not_move_here = true;
					}
				} 
				// 10485760 bytes is 10 MiB (10 * 1024 * 1024). The paste is refused if free space
				// is already under 10 MiB, or would fall under it afterwards. For example, 50 MiB
				// free and a 45 MiB paste leaves 5 MiB, so it is refused.
				if ( availSize < 10485760L || (availSize- totalPasteSize) < 10485760L ) {
					new CustomToast(MainView.this,
							String.format(getString(R.string.memory_not_sufficient)),
					Toast.LENGTH_LONG).show();
					return;
				} 

				if(mtpManager.getMtpModeSelected()) {
					// While an MTP copy is still running, the wait dialog is shown and the request
					// is handed to mTimerHandelr instead of starting a second transfer.
					if(mIsMTPCopying){
						mMTPCopyWaitProgDlg = ProgressDialog.show(MainView.this, "",getString(R.string.waiting), true);
				    	mTimerHandelr.sendEmptyMessage(1);	
					} else{ 
						progress_dlg = createMtpHostToDeviceCopyProgressDlg(); 
						progress_dlg.show();
						Message msg = new Message();
						msg.what = 1;
						msg.obj = mSelectedCopyList;
						mtpHostThread.mtpHandler.sendMessage(msg);
					} 
			    }
				else {
					if(can_not_move_here && mIsCut) {
						new CustomToast(MainView.this,String.format(getString(R.string.cannot_paste_sameitem)),Toast.LENGTH_LONG).show();
						return;
					}
					progress_dlg = createCopyProgressDlg();
					progress_dlg.show();
					mCopyThread = new CopyThread(mSelectedCopyList, progresshandler);
					mCopyThread.start();
					mIsPasteSearch = false;
				}
			}else if ( sampleItem.getMtpObjInfo() != null ){
				if(mtpManager.getMtpModeSelected()) {
					 long hostAvailSize = CapacityView.GetAvailableExternalMemorySize();
					 long devAvailSize = availSize;
					if(mIsMTPCopying) {
						mMTPCopyWaitProgDlg = ProgressDialog.show(MainView.this, "", getString(R.string.waiting), true);
						Message msg = new Message();
						msg.what = 3;
						// msg.what 3 carries both sizes. The dev-to-host case below uses what 2
						// with only availSize, boxed as a Long.
						msg.obj = new AvailSize(hostAvailSize,devAvailSize);
						mTimerHandelr.sendMessage(msg);
					}else{
						AsyncCalculateMTPCopyDevToDevFileSize asyncCalFileSize = new AsyncCalculateMTPCopyDevToDevFileSize(hostAvailSize,devAvailSize);
						asyncCalFileSize.execute(); 	
					} 
				} else{ 
					if(mIsMTPCopying){
						mMTPCopyWaitProgDlg = ProgressDialog.show(MainView.this, "", getString(R.string.waiting), true);
						Message msg = new Message();
						msg.what = 2;
						msg.obj = availSize;
						mTimerHandelr.sendMessage(msg);
					} else{
						AsyncCalculateMTPCopyDevToHostFileSize asyncCalFileSize = new AsyncCalculateMTPCopyDevToHostFileSize(availSize);
						asyncCalFileSize.execute(); 	
					} 
				} 
		    } 
		}
		// Reached only when none of the refusals above returned early. A memory or same-item
		// refusal leaves mIsExistPaste set.
		mIsExistPaste = false;
	}

	private void cancelPasteProc() {
		mIsPasteSearch = false;
		if(mCutList != null) {
			mCutList.clear();
		}
		if(mDispCutList != null) {
			mDispCutList.clear();
		}
		if(mPastedList != null) {
			mPastedList.clear();
		}
		if(mIsExistPaste){ 
			if(mIsCut) { 
				mIsCut = false;
	        	new CustomToast(MainView.this,R.string.cut_canceld,Toast.LENGTH_SHORT).show();
			}else
	        	new CustomToast(MainView.this,R.string.copy_canceld,Toast.LENGTH_SHORT).show();
        }
		mIsExistPaste = false;		
		int viewMode = getViewMode();
		if ( viewMode ==  1){
			mListAdapter.notifyDataSetChanged();
		} else if ( viewMode ==  0){
			mGridAdapter.notifyDataSetChanged();
		} 
        remakeMenu(mMenu);
	}

	private AlertDialog createCopyProgressDlg() 
	{
	    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    View layout = inflater.inflate(R.layout.paste_dlg, (ViewGroup) findViewById(R.id.root_paste));
	    progressbar = (ProgressBar) layout.findViewById(R.id.progress_paste_dlg);
	    tvCountPaste = (TextView) layout.findViewById(R.id.msg_count_paste_dlg);
	    tvNamePaste = (TextView)layout.findViewById(R.id.name_paste_dlg);  	
	    fileNum = mSelectedCopyList.size();
	    mCopyFileSize = 0L;
	    progressbar.setProgress(0);
	    
	    // Only directories and regular files add to the total. An item that is neither adds
	    // nothing.
	    for (FileItem tmpItem : mSelectedCopyList) {
		        if(tmpItem.isDirectory()){
		             mCopyFileSize += mGlobal.getFileManager().getDirSize(tmpItem.getFile().getAbsolutePath());
	            }else{
	            	if(tmpItem.getFile().isFile()){
	            		mCopyFileSize += tmpItem.getFile().length();
	            	}
	            }
	        }
	    tvCountPaste.setText(String.format("%d/%d", 0, fileNum));
	 
	    AlertDialog pasteDlg = new AlertDialog.Builder(this)
	    .setTitle(R.string.paste)
	    .setView(layout)
	    .setCancelable(true)
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
		// The cancel button also dismisses the dialog, so the dismiss listener runs too.
		// stopCopyThread and the mIsCut reset then happen on both paths.
		@Override
		public void onClick(DialogInterface dialog, int which){ 
	    	mCopyThread.stopCopyThread();
		 	if(mIsCut){ 
				mIsCut = false;
		 	}
		 }
		}).create();
		pasteDlg.setCanceledOnTouchOutside(false);
		// Any dismissal, including one after the copy finishes, stops the copy thread and clears
		// the cut state. mCopyThread must already be assigned by then.
		pasteDlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
		@Override
		public void onDismiss(DialogInterface arg0) { 
	    	mCopyThread.stopCopyThread();
			if(mIsCut){ 
				mIsCut = false;
			 }
		}});
		return pasteDlg;
	}
	
	private void DoUnzipProcess(String newName) {
		File destDir;
		// With a null name the archive is extracted straight into the current folder. Otherwise it
		// goes into a subfolder of that name.
		if(newName != null) {
		    destDir = new File(mGlobal.getFileManager().getCurrentDir() + "/" + newName);
		} else {
		    destDir = new File(mGlobal.getFileManager().getCurrentDir());
		}
		zipThread=new CompressionThread(mGlobal,mSelectedUnZipList,destDir,zipProgresshandler,1);
	    new Thread(new Runnable() {
			@Override
			public void run() { 
			// Each message is built and sent from the handler's own thread. Posting in sequence to
			// the same queue keeps the waiting message ahead of the result.
			waitHandler.post(new Runnable()
			    {
				public void run()
				    {
				    Message msg =  waitHandler.obtainMessage();
				    msg.what = 0;
				    msg.obj = getString(R.string.waiting);
				    msg.sendToTarget();
				    }
			    });
		
			    boolean isUnZippingNormal=false;
			    try {
				    // count the entries of the archive and sum up their sizes
				    int fileCount=0 ; 
				    long fileSize  = 0;  
				    // Only the first selected archive is read. Its entries, directory entries
				    // included, are counted and their sizes summed. An entry of unknown size adds
				    // -1.
				    ZipFile zipFile=new ZipFile(mSelectedUnZipList.get(0).getFile());
				    Enumeration<ZipArchiveEntry> enumZipEntry = zipFile.getEntries();  
				    ZipArchiveEntry zipEntry = null;
				    while(enumZipEntry.hasMoreElements()){
				    	zipEntry = enumZipEntry.nextElement();
				    	fileSize += zipEntry.getSize(); 
				    	fileCount++;
				    }
				    fileNum = fileCount;
				    zipThread.setFileSize(fileSize);
				    isUnZippingNormal=true;
			    } catch (ZipException e1) {
				    e1.printStackTrace();
				    waitHandler.post(new Runnable(){
					public void run()
					    { 
					    Message msg =  waitHandler.obtainMessage();
					    msg.what =1;
					    msg.arg1=6;
					    msg.sendToTarget();
					    }
				    });
			    }
			    catch (IOException e1){
				    e1.printStackTrace();
			    }
	
			    if(isUnZippingNormal){
				    waitHandler.post(new Runnable(){
					    public void run()
					    {
				    Message msg =  waitHandler.obtainMessage();
				    msg.what = 1;
				    msg.arg1 = 2;
				    msg.sendToTarget();
					    } 
				   });
			    }else{
				    waitHandler.post(new Runnable(){
					public void run()
					    {
						Message msg =  waitHandler.obtainMessage();
						msg.what = 1;
						msg.arg1 = 5;
						msg.sendToTarget();
					    } 
				   });
			    } 
			}		
		    }).start(); 
	}
	
	class GetFileNumHandler extends Handler
	{
		@Override
	    public void handleMessage(Message msg) {
	    super.handleMessage(msg);
	    	mProgCircle.setVisibility(View.INVISIBLE);
	    	
	    	if (progress_dlg != null) {
	    		progress_dlg.show();
	    	}
	    	// A Thread can be started only once, so zipThread must be a new instance for each run.
	    	zipThread.start();
	    } 
	}
	class GetFileNumThread extends Thread
	{
		Handler mHandler;
		List<FileItem> mList = new ArrayList<FileItem>();
		public GetFileNumThread(Handler hl,List<FileItem> list)
		{
			mHandler = hl;
			// The list is copied so that later changes to the selection do not affect the count.
			mList.addAll(list);
		}
		@Override
		public void run() {  
			super.run();
			// fileNum is written on this worker thread and only used after the handler receives
			// the message.
			fileNum = getTotalFileNumInZip(mList);
			 mHandler.sendMessage(new Message());
		}
	}

	private AlertDialog createZipProgressDlg(int option) {
		View layout = LayoutInflater.from(this).inflate(R.layout.paste_dlg, null);
		TextView msg = (TextView) layout.findViewById(R.id.msg_paste_dlg);
		progressbar = (ProgressBar) layout.findViewById(R.id.progress_paste_dlg);
	    tvCountPaste = (TextView) layout.findViewById(R.id.msg_count_paste_dlg);
	    tvNamePaste = (TextView)layout.findViewById(R.id.name_paste_dlg);
				
		String dlgTitle= new String(); 
	    if(option==0){
		dlgTitle = getString(R.string.zip);
		msg.setText(R.string.zipping);
	    }
	    else if(option==1){
		dlgTitle = getString(R.string.extract);
		msg.setText(R.string.extracting);
	    }
	
	    progress_dlg = new AlertDialog.Builder(this)
		.setTitle(dlgTitle)
		.setView(layout)
		.setCancelable(true)
 	    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
		@Override
		public void onClick(DialogInterface dialog, int which)
		    {
		    	if(zipThread!=null)
		    		{
		    		zipThread.stopCompression();
		    		}
		    }
		}).create();
	    progress_dlg.setCanceledOnTouchOutside(false);
	    progress_dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){ 
			@Override
			public void onDismiss(DialogInterface dialog) {
	    		if(zipThread!=null)
	    			{
		    		zipThread.stopCompression();
	    			}
			}});

	    // When zipping, the dialog is shown only after the file count finishes (see
	    // GetFileNumHandler). When extracting, it is shown at once. Any other option gives an
	    // empty title and the layout's own message.
	    if(option==0){
	    	mProgCircle.setVisibility(View.VISIBLE);
	    	GetFileNumHandler fileNumHandler = new GetFileNumHandler();
	    	GetFileNumThread fileNumThread = new GetFileNumThread( fileNumHandler,mSelectedZipList);
	    	fileNumThread.start();
	    } else
	    	progress_dlg.show();
	    
	    return progress_dlg;
	}

	private AlertDialog createRunLargeFileDlg() {
		AlertDialog runLargeFileDlg = new AlertDialog.Builder(this)
		.setTitle(R.string.run_large_file_title)
		.setMessage(R.string.run_large_file_msg)
	    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
	    @Override
		public void onClick(DialogInterface dialog, int which){ 
	       	new AsyncMtpCopyFileForExecute(mExecutorMTPFileItem,true).execute();
	    }})
	    .setCancelable(true)	    
	    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	    }).create();
		return runLargeFileDlg;
	}
	private AlertDialog createOverwriteDlg() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    View layout = inflater.inflate(R.layout.overwrite_error_dlg, (ViewGroup) findViewById(R.id.root_error_dlg));
	    final CheckBox ctCheck = (CheckBox) layout.findViewById(R.id.checkbox_error_dlg);
	    
	    // The "apply to all" checkbox is hidden when fewer than two items are selected.
	    if(mSelectedList.size()<2){
	    	ctCheck.setVisibility(View.INVISIBLE);
	    }
	    // This is reset for every new dialog, so a dismiss that follows OK does not repeat the
	    // cancel handling.
	    mOKButtonSelected = false;
	    AlertDialog overwriteDlg = new AlertDialog.Builder(this)
	    	.setTitle(R.string.check_name)
	    	.setView(layout)
	    	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){	
				// A checked box turns off further overwrite prompts, then the paused copy resumes.
				mCopyThread.displayDlg(!ctCheck.isChecked()); 
				mCopyThread.pauseCopyThread(false); 
			    mOKButtonSelected = true;
			}})
	    	.setCancelable(true)	    
	    	.setNegativeButton(R.string.cancel,	new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){ 
				mCopyThread.displayDlg(!ctCheck.isChecked()); 
			    // A checked box stops the whole copy. Otherwise only this item is skipped and
			    // copying resumes.
			    if(ctCheck.isChecked()){
		    	mCopyThread.stopCopyThread();
			    }
			    else {
		    	mCopyThread.nextItemCopyThread(true);
		    	mCopyThread.pauseCopyThread(false); 
			    }
			}}).create();
	    overwriteDlg.setCanceledOnTouchOutside(false);
	    overwriteDlg.setOnDismissListener(new DialogInterface.OnDismissListener(){ 
			@Override
			public void onDismiss(DialogInterface dialog) { 
			    // A dismissal without OK, such as the back key, is handled the same as Cancel.
			    if(!mOKButtonSelected)
		    		{
					mCopyThread.displayDlg(!ctCheck.isChecked()); 
			    if(ctCheck.isChecked()){
			    	mCopyThread.stopCopyThread();
			    }
			    else {  
			    	mCopyThread.nextItemCopyThread(true); 
			    	mCopyThread.pauseCopyThread(false); 
			    }
		    		}
			}}); 
		return overwriteDlg;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Resume thumbnail creation and attribute refresh
		ThumbnailCreator.setCancel(false);
		AttrRefreshHandler.setNotPublish(false);
		boolean bRet = false;

		// Consume touches while the file list is being updated
		if(isUpdatingFileList())
			return true;

		switch (v.getId()) {
				case R.id.path:
						// Scrolling is paused on press and the view re-selected on release, which
						// lets the path text marquee again.
						if(event.getAction() == MotionEvent.ACTION_DOWN) {
								((ScrollTextView)v).pauseScroll();
								v.setSelected(false);
								((ScrollTextView)v).setMovementMethod(new ScrollingMovementMethod());
						}
						if(event.getAction() == MotionEvent.ACTION_UP) {
								v.setSelected(true);
						}
						break;

				default:
					break;
		}

		// Hide the search keyboard when the list, grid or search results are touched
		if ((v instanceof GridView || v instanceof ListView || v.getId() == R.id.searchResultView) && 
						searchInMain != null) {
				searchInMain.hideKeyboard();
		}

		if(v instanceof ListView){
				if ( mCurrentMode == 2 ) {		// multi-select mode: let the check listener handle the touch
						bRet = mMultiCheckListener.onTouch(v, event);
				}
		}
		// The method returns false unless the multi-select listener consumed the touch, so normal
		// view handling continues.
		return bRet;
	}
	public List<FileItem> getPastedList(){
		return mPastedList;
	}
	public List<String> getCutList(){
		return mDispCutList;
	}
	public List<FileItem> getZipList(){
		return mZipList;
	}
	public int getTotalFileNumInZip(List<FileItem> list){
		int retTotal =0;
		for(FileItem tmpItem : list){
			if(tmpItem.getFile().isDirectory()){
				// Each directory adds element 1 of getDirFileNum and each plain file adds one. An
				// empty list gives 0.
				retTotal += mGlobal.getFileManager().getDirFileNum(tmpItem.getFile())[1];
			}
			else{
				
				retTotal++;
			}
		}
		return retTotal;
	}

	// Refreshes the file views and selects the first item of the zip list
	public void updateList(){		
		if(null == mFileList)		
			return;		
		int index = 0;		
		for ( index = 0 ; index < mFileList.size() ; index ++){		
			FileItem tmpFile = mFileList.get(index);		
			if(mZipList.size() > 0 && tmpFile.getFile().getAbsolutePath().equals(mZipList.get(0).getFile().getAbsolutePath())){		
				break;		
			}		
		}		
		// If the zip list is empty or its first path is not in mFileList, the index ends equal to
		// mFileList.size().
		final int updateIndex = index;	
		
		int viewMode = getViewMode();
		
		if ( viewMode ==  1){		
			mListAdapter.startAttrRefreshHandler();		
			mListAdapter.notifyDataSetChanged();		
			mListview.setSelection(updateIndex);		
		} else if ( viewMode ==  0){		
			mGridAdapter.startAttrRefreshHandler();		
			mGridAdapter.notifyDataSetChanged();		
			// In grid mode the selection goes through waitHandler as what 4, with the index in
			// arg1.
			Message msg = waitHandler.obtainMessage();		
			msg.what = 4;		
			msg.arg1 = index;		
			// select the grid item with a short delay
			waitHandler.sendMessageDelayed(msg,50);		
		}		

		if ( mFileList.size() != 0) {
			mTvEmpty.setVisibility(View.INVISIBLE);
			mIvEmpty.setVisibility(View.INVISIBLE);
			
			if(viewMode ==  1){
				mListview.setVisibility(View.VISIBLE);
				mGridview.setVisibility(View.GONE);
			} else if(viewMode ==  0){
				mListview.setVisibility(View.GONE);
				mGridview.setVisibility(View.VISIBLE);
			}
		} else {
			mTvEmpty.setVisibility(View.VISIBLE);
			mIvEmpty.setVisibility(View.VISIBLE);
			mListview.setVisibility(View.GONE);
			mGridview.setVisibility(View.GONE);
		}
		
		refreshPath();

		if(mCollectionMode !=0 && mReturnToCollection){
			mTvdummy.setVisibility(View.VISIBLE);
			mCollectionTitle.setVisibility(View.INVISIBLE);
			findViewById(R.id.top_area).setVisibility(View.VISIBLE);
			mTvEmpty.setText(R.string.empty_folder);
			mIvEmpty.setImageResource(R.drawable.no_folder_icon);
		}
	} 
	public boolean isUpdatingFileList()
	{   
			// The progress circle's visibility doubles as the "list is updating" flag read by
			// onTouch.
			return mProgCircle.getVisibility() == View.VISIBLE;
	}
	public void stopAttrRefresh()
	{
		if(mListAdapter != null)
			mListAdapter.stopAttrRefreshHandler();
		if(mGridAdapter != null)
			mGridAdapter.stopAttrRefreshHandler();
	    }	

	/** Disable ActionBar view while task in progress  */
	private void disableActionInProgress() {
		if(mSearchMenuItem != null) {
			mSearchMenuItem.setActionView(null);
		}
	}
	
	/** Revive ActionBar view after task in progress */
	private void enableActionAfterProgress() {
		
		if(mSearchMenuItem != null) {
			// searchInMain must be non-null whenever mSearchMenuItem is set.
			mSearchMenuItem.setActionView(searchInMain.getSearchViewInActionBar());
		}
	}
	
}
