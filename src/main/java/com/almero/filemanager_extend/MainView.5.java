package com.almero.filemanager_extend;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.InputFilter;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.almero.filemanager_extend.mtphost.MtpManager;
import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.view.CustomCheckBox;
import com.almero.filemanager_extend.view.CustomListView;
import com.almero.filemanager_extend.view.CustomToast;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainView extends FileBrowserActivity implements AdapterView.OnItemClickListener,
                                                            View.OnClickListener,
                                                            View.OnTouchListener, 
                                                            NfcAdapter.CreateBeamUrisCallback,
                                                            OptionMenuActor.CompleteAsyncTaskListener
{
    // Grid view
    private GridView mGridview;
    // List View
    private CustomListView mListview;
    // Text view for dummy
    private TextView mTvdummy;    
    // Selected item list
    private List<FileItem> mSelectedList;
    // Checked State Map
    private SparseBooleanArray mCheckedStates;

    private Toast mExitToast;
    public MtpManager mtpManager;

    public int mCollectionMode = 0;
    public boolean mReturnToCollection = false;
    private boolean mExitConfirm = false;
    private MenuItem mSearchMenuItem;
    private FileItem newlyCreatedFileItem;

    private String mMtpDevMainStorageName = new String();
    private String mMtpDevSubStorageName = new String();

    //Zip
    private List<FileItem> mSelectedZipList;
    private EditText mZipNameEditText;
    private AlertDialog m_zipDlg = null;
    private AlertDialog progress_dlg;
    private CompressionThread zipThread;
    private ZipProgressHandler zipProgresshandler = new ZipProgressHandler();

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retval = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                {
                    if (!isUpdatingFileList()) {
                        procedureBackkey(true);
                        // procedureBackkey has just updated mExitConfirm. When it is set and the
                        // mode is not 7, the key goes on to super.onKeyDown. Otherwise the back
                        // key is consumed here, and it is also consumed while the file list is
                        // still updating.
                        if (mExitConfirm && mCollectionMode != 7) {
                            break;
                        }
                    }
                    return retval;
                }
            default:
                break;
        }
        retval = super.onKeyDown(keyCode, event);
        return retval;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only at the top directory of internal, external or OTG storage in mode 7 can a
                // confirmed back press expand search instead of reaching super.onKeyUp.
                if (!(mGlobal.getFileManager().isInternalHomeDir()
                    || mGlobal.getFileManager().isExternalHomeDir()
                    || mGlobal.getFileManager().isOTGHomeDir())
                    || mCollectionMode != 7) {
                    break;
                } else if (mExitConfirm) {
                    // Expand SearchView when Upper directory is Top directory of Storage Device 
                    mSearchMenuItem.expandActionView();
                    return true;
                }
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }
    
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch drops a pending exit confirmation, so the back key must be pressed again to
        // confirm.
        mExitToast.cancel();
        mExitConfirm = false;
        return super.dispatchTouchEvent(ev);
    }
    
    private void releaseNewItem() {
        if(newlyCreatedFileItem != null) {
            if(newlyCreatedFileItem.isNewlyCreated()) {
                newlyCreatedFileItem.setNewlyCreated(false);
                // Mode 0 is the grid and 1 is the list. In any other mode the flag is still
                // cleared but no adapter is refreshed.
                if(getViewMode() == 0){
                    mGridAdapter.notifyDataSetChanged();
                } else if(getViewMode() == 1){
                    mListAdapter.notifyDataSetChanged();
                }
                // The reference is dropped only once the item was actually flagged as new.
                newlyCreatedFileItem = null;
            }
        }
    }

    private void procedureBackkey(boolean isBackkey) {
        if (!(mGlobal.getFileManager().isInternalHomeDir()
            || mGlobal.getFileManager().isExternalHomeDir()
            || mGlobal.getFileManager().isOTGHomeDir())
            && !mtpManager.isRootDir()) {
            // MTP browsing and local browsing use different update codes for the same back action.
            if(mtpManager.getMtpModeSelected()) {
                updateListfromDir_async(16, null);
            }else {
                updateListfromDir_async(5, null);
            }
            
            mGridview.setSelection(0);

            // After moving up one level, exit confirmation is armed only outside collection mode 0
            // and only when not returning to a collection.
            if (mReturnToCollection) {
                mExitConfirm = false;
            } else if (mCollectionMode != 0) {
                mExitConfirm = true;
            } else  {
                mExitConfirm = false;
            }
        } else {
            // At a storage home or the MTP root there is no parent to go to. Back either returns
            // to the collection or arms exit confirmation for the next press.
            if (mReturnToCollection) {
                switchCollection(false);
            } else {
                mExitConfirm = true;
            }
        }
    }

    private void procedureParentDir() {
        if (!(mGlobal.getFileManager().isInternalHomeDir()
            || mGlobal.getFileManager().isExternalHomeDir()
            || mGlobal.getFileManager().isOTGHomeDir())
            && !mtpManager.isRootDir()) {
            if(mtpManager.getMtpModeSelected()) {
                updateListfromDir_async(15, null);
            }else {
                updateListfromDir_async(6, null);
            }
                
        }
        // The selection is reset even when already at a home directory and no navigation happened.
        mGridview.setSelection(0);
    }

    private void procedureHomeDir() {
        String path = mGlobal.getFileManager().getCurrentDir();
        if (mtpManager.getMtpModeSelected()) {
            // In MTP mode the storage is identified by the displayed name. A name matching neither
            // storage does nothing.
            String name = mTvdummy.getText().toString();
            if (name.equals(mMtpDevMainStorageName)) {
                updateListfromDir_async(12, null);
            } else if (name.equals(mMtpDevSubStorageName)) {
                updateListfromDir_async(13, null);
            }
        } else if (path.contains(mGlobal.getFileManager().getInternalHomeDir())) {
            updateListfromDir_async(0, null);
        } else if (path.contains(mGlobal.getFileManager().getExternalHomeDir())) {
            updateListfromDir_async(1, null);
        } else if (Global.getFeature(0) && path.contains(mGlobal.getFileManager().getOTGHomeDir())) {
            updateListfromDir_async(2, null);
        }
    }

    
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        CustomCheckBox customCheckBox = (CustomCheckBox)buttonView;
        mCheckedStates.put(customCheckBox.getIndex(), isChecked);
        
        // The list's checked state is written only when it differs from the checkbox, keeping both
        // in step without redundant updates.
        if(mListview.isItemChecked(customCheckBox.getIndex()) != isChecked) {
            mListview.setItemChecked(customCheckBox.getIndex(), isChecked);
        }
    }

    public void setShareMenuItem(ActionMode actionMode){
        // Share stays hidden unless a rule below shows it, and it is always hidden in MTP mode.
        actionMode.getMenu().findItem(R.id.share).setVisible(false);

        if(mtpManager.getMtpModeSelected()){
            return;
        }

        int count = 0;
        boolean isFound =false;

        if(mSelectedList.size() > 0){
            for(count = 0; count < mSelectedList.size(); count++){
                if(mSelectedList.get(count).getFile().isDirectory()){
                    isFound = true;
                    break;
                }
            }
            // Share is offered when every selected item is a regular file.
            if(!isFound){
                actionMode.getMenu().findItem(R.id.share).setVisible(true);
            }
        }

        // A single non-hidden directory is also shareable if it directly holds at least one file.
        // A null listing counts as holding none.
        if(mSelectedList.size() == 1){
            if(mSelectedList.get(0).getFile().isDirectory() && !mSelectedList.get(0).getFile().isHidden() ){
                isFound = false;
                File[] filelist = mSelectedList.get(0).getFile().listFiles();
                for(count = 0; filelist != null && count < filelist.length; count ++){
                    if(filelist[count].isFile()){
                        isFound = true;
                        break;
                    }
                }
                
                if(isFound){
                    actionMode.getMenu().findItem(R.id.share).setVisible(true);
                }
            }
        }
    }

    @Override
    public Uri[] createBeamUris(NfcEvent event) {
        Uri[] uris = null;
        FileItem fileItem;
        List<FileItem> fileItems;
        if (mSelectedList == null)
            return uris;

        if (mSelectedList.size() <= 0)
            return uris;

        // Android Beam gets no URIs when more than 800 items are selected. The toast is shown from
        // onPostExecute, which runs on the main thread, because this callback may arrive on
        // another thread.
        if (mSelectedList.size() > 800) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }
                @Override
                protected void onPostExecute(Void result) {
                    CustomToast toast = new CustomToast(MainView.this,R.string.exceed_max_count,1);
                    toast.show();
                    super.onPostExecute(result);
                }
            }.execute();
            return uris;
        }

        if (mSelectedList.size() ==  1) {
            fileItem = mSelectedList.get(0);
            // Send entire file list if single directory is selected
            if (fileItem.isDirectory()) {
                fileItems = getDirFileList(fileItem.getFile().getAbsolutePath());
                if(fileItems == null || fileItems.size() == 0)
                    return uris;

                // The same 800-item limit applies to the files inside a single selected directory.
                if (fileItems.size() > 800) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            return null;
                        }
                        @Override
                        protected void onPostExecute(Void result) {
                            CustomToast toast = new CustomToast(MainView.this,R.string.exceed_max_count,1);
                            toast.show();
                            super.onPostExecute(result);
                        }
                    }.execute();
                } else {
                    uris = makeUrlList(fileItems);
                }
            } else {
                // Send single file URI
                uris = new Uri[] { Uri.fromFile(fileItem.getFile()) };
            }
        }
        else {
            // With several items selected, one directory among them cancels the whole transfer and
            // returns null.
            for(int i = 0 ; i < mSelectedList.size(); i ++) {
                if (mSelectedList.get(i).isDirectory())
                    return null;
            }
            fileItems = mSelectedList;
            uris = makeUrlList(fileItems);
        }

        return uris;
    }

    private static List<FileItem> getDirFileList(String path) {
        FileItem item;
        File file = new File(path);
        File tmpFile;
        List<FileItem> dirFileList = new ArrayList<FileItem>();
 
        // A missing or unreadable path gives an empty, unmodifiable list, never null.
        if (!file.exists() || !file.canRead())
            return Collections.unmodifiableList(dirFileList);

        for (File tmpfile : file.listFiles()) {
            tmpFile = tmpfile;

            if (tmpFile.isHidden())
                continue;

            item = new FileItem(tmpFile);
            if(!tmpFile.isDirectory() ){
                dirFileList.add(item);
            }
        }
        return Collections.unmodifiableList(dirFileList);
    }
 
    private static Uri[] makeUrlList(List<FileItem> fileItems) {
        Uri[] UriArray = new Uri[fileItems.size()];
 
        FileItem fileItem;
        for (int i = 0; i < fileItems.size(); i++) {
            fileItem = fileItems.get(i);
            UriArray[i] = Uri.fromFile(fileItem.getFile());
        }
        return UriArray;
    }  

    private void displayZipDialog() {
        int titleId = R.string.zip_name;
        int value = 1;
        String tempFilename;
        String name;

        Button positiveBtn;
        Button negativeBtn;

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.zip_name_dlg, (ViewGroup)findViewById(R.id.root_rename));

        TextView tvMessage = (TextView)layout.findViewById(R.id.message_rename);
        mZipNameEditText = (EditText)layout.findViewById(R.id.input_rename);
        final Spinner spSaveto = (Spinner)layout.findViewById(R.id.spinner_savefolder);
        negativeBtn = (Button)layout.findViewById(R.id.negativeBtn_rename);
        positiveBtn = (Button)layout.findViewById(R.id.positiveBtn_rename);

        // The zip works on a copy of the selection taken now, so later selection changes do not
        // alter what gets compressed.
        mSelectedZipList.clear();
        mSelectedZipList.addAll(mSelectedList);

        ArrayList<String> adapterList = new ArrayList<String>();
        adapterList.add(getString(R.string.internal_toplevel));
        if (Environment.MEDIA_MOUNTED.equals(Environment.get2ndExternalStorageState()))
            adapterList.add(getString(R.string.microsd_toplevel));

        if(Global.getFeature(0)){
            if (Environment.MEDIA_MOUNTED.equals(Environment.getOTGStorageState()))
                adapterList.add(getString(R.string.otg_storage_toplevel));
        }
        
        String tmpPath;
        // Each selected item's parent folder is added once as a save target, except storage home
        // directories, which already appear as labels.
        for(FileItem tmpItem : mSelectedZipList){
            tmpPath = tmpItem.getFile().getParent();

            if(!adapterList.contains(tmpPath)
                && !tmpPath.equals(mGlobal.getFileManager().getInternalHomeDir())
                && !tmpPath.equals(mGlobal.getFileManager().getExternalHomeDir())
                && !tmpPath.equals(mGlobal.getFileManager().getOTGHomeDir())){
                adapterList.add(tmpPath);
            }
        }
        ArrayAdapter<String> apSaveto = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, adapterList);

        spSaveto.setAdapter(apSaveto);

        // The first selected item's parent decides the preselected target.
        String selectedPath = mSelectedZipList.get(0).getFile().getParent();
        if(selectedPath.equals(mGlobal.getFileManager().getInternalHomeDir())){
            spSaveto.setSelection(adapterList.indexOf(getString(R.string.internal_toplevel)));
        } else if (selectedPath.equals(mGlobal.getFileManager().getExternalHomeDir())){
            spSaveto.setSelection(adapterList.indexOf(getString(R.string.microsd_toplevel)));
        } else if (selectedPath.equals(mGlobal.getFileManager().getOTGHomeDir())) {
            spSaveto.setSelection(adapterList.indexOf(getString(R.string.otg_storage_toplevel)));
        } else {
            spSaveto.setSelection(adapterList.indexOf(selectedPath));
        }

        tvMessage.setText(R.string.insert_zip_name);
        tempFilename = "Zip";
        
        // Find the first "Zip NN" name not yet taken in the current directory
        name = String.format(tempFilename + " " + (new DecimalFormat("00")).format(value));
        do {
            File fileTemp = new File(mGlobal.getFileManager().getCurrentDir() + "/" + name + ".zip");
            if(!fileTemp.exists()){
                break;           
            }
            value++;
            name = String.format(tempFilename + " " + (new DecimalFormat("00")).format(value));
        } while ( true );
        
        mZipNameEditText.setText(name);
        mZipNameEditText.setSelection(mZipNameEditText.length());

        m_zipDlg = new AlertDialog.Builder(this)
        .setTitle(titleId)
        .setView(layout)
        .create();

        m_zipDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        m_zipDlg.show();

        // Filters are applied after setText, so the generated default name is not passed through
        // them.
        mZipNameEditText.setFilters(new InputFilter[]{mGlobal.getFileManager().fileNameFilter,new FileNameFilter(this)});
        
        negativeBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                m_zipDlg.dismiss();
                m_zipDlg = null;
            }
        });

        positiveBtn.setOnClickListener(new Button.OnClickListener() {
            String path;
            String zipName;

            public void onClick(View v) {
                path = (String)spSaveto.getSelectedItem();

                // Storage labels are mapped back to their home paths. Any other entry is already a
                // full path.
                if(path.equals(getString(R.string.internal_toplevel))){
                    path = mGlobal.getFileManager().getInternalHomeDir();     
                } else if(path.equals(getString(R.string.microsd_toplevel))){
                    path = mGlobal.getFileManager().getExternalHomeDir();
                } else if(path.equals(getString(R.string.otg_storage_toplevel))){
                    path = mGlobal.getFileManager().getOTGHomeDir();
                }
                zipName = Global.trimFolderName(mZipNameEditText.getText().toString());
                
                // -1 to -4 are rejection codes with a message each. Any other value passes on to
                // the existence check.
                int retNameValue = mGlobal.isValidName(path, mZipNameEditText.getText().toString());

                if(retNameValue == -1){
                    new CustomToast(MainView.this, getString(R.string.input_name), 0).show();
                } else if(retNameValue == -2){
                    new CustomToast(MainView.this, getString(R.string.input_file_name), 0).show();
                } else if(retNameValue == -3){
                    new CustomToast(MainView.this, getString(R.string.cant_start_with_dot), 0).show();
                } else if(retNameValue == -4){
                    new CustomToast(MainView.this, getString(R.string.cant_end_with_dot), 0).show();
                } else {        
                    // The existence check uses the trimmed name in the chosen folder, so an
                    // existing zip there keeps the dialog open.
                    File testFile = new File(path + File.separator + zipName + ".zip");
                    if(testFile.exists()){
                        new CustomToast(MainView.this, String.format(getString(R.string.file_already_exist), zipName), 0).show();
                    } else {                
                        hideIME(v.getWindowToken());
                        // The compression thread receives the snapshot list, the target file and
                        // the progress handler. The dialog is dismissed only after this point.
                        zipThread = new CompressionThread(mGlobal, mSelectedZipList, testFile, zipProgresshandler, 0);
                        progress_dlg = createZipProgressDlg(0);

                        m_zipDlg.dismiss();
                        m_zipDlg = null;
                    }
                }
            }
        });
    }
}
