package com.almero.filemanager_extend;

import android.app.AlertDialog;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.search.engine.SingleMediaScanner;
import com.almero.filemanager_extend.view.CustomListView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainView extends FileBrowserActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
View.OnTouchListener, NfcAdapter.CreateBeamUrisCallback, OptionMenuActor.CompleteAsyncTaskListener {   

    public static int mCurrentMode = -1;
    private int mCurrentModeWhenKeyDown;

    private RelativeLayout mProgCircle = null;

    private CustomListView mListview;
    private List<FileItem> mCutList;
    private List<String> mDispCutList;
    private List<FileItem> mPastedList; 
    private long mCopyFileSize = 0;
    private AlertDialog progress_dlg;
    private CompressionThread zipThread;

    private int fileNum = 0;

    private int count_paste =0;
    private boolean mIsCut = false;
    
    private SparseBooleanArray mCheckedStates;
    
    private class ButtonsKeyListener implements View.OnKeyListener {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (MainView.mCurrentMode) {
                    case 2:
                        // Enter toggles the selected row on release only if the mode was 2 at both
                        // press and release.
                        if (2 == mCurrentModeWhenKeyDown) {
                            boolean flag = mCheckedStates.get(mListview.getSelectedItemPosition());
                            mListview.setItemChecked(mListview.getSelectedItemPosition(), flag ? false : true);
                        }
                    default:
                        break;
                    }
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    // The mode at the first press is remembered, so a release after a mode change
                    // during the press does not toggle a row.
                    mCurrentModeWhenKeyDown = MainView.mCurrentMode;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                // Centre toggles on press rather than on release.
                if (event.getAction() == KeyEvent.ACTION_DOWN && MainView.mCurrentMode == 2) {
                    boolean flag = mCheckedStates.get(mListview.getSelectedItemPosition());
                    mListview.setItemChecked(mListview.getSelectedItemPosition(), flag ? false : true);
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    mCurrentModeWhenKeyDown = MainView.mCurrentMode;
                }
            }
            // Returning false lets the list keep handling the key as well.
            return false;
        }
    }

    private class CopyThread extends Thread {
        private static final int BUFFER = 2048;
        private Handler handler;
        private long size;
        private int temp = 0;
        private int read;
        private boolean mStop = false;
        private boolean mPause = false;
        private boolean mDisplayDlg = true;
        private boolean mNextItem = false;
        private List<FileItem> mCopyFilelist;
        private int file_count = 0;
        private boolean mNeedToFinish = false;

        public CopyThread(List<FileItem> list, Handler h) {
            handler = h;
            // The thread iterates its own copy, so removals from mCutList during the run do not
            // disturb the loop.
            mCopyFilelist = new ArrayList<FileItem>();
            mCopyFilelist.addAll(list);
        }

        public void stopCopyThread() {
            mStop = true;
        }

        public void displayDlg(boolean display) {
            mDisplayDlg = display;
        }

        public void pauseCopyThread(boolean pause) {
            mPause = pause;
        }

        public void nextItemCopyThread(boolean nextItem) {
            mNextItem = nextItem;
        }

        public void parentDestroyed() {
            mStop = true;
            // The handler is dropped so no further messages reach a destroyed activity. Every post
            // checks it for null first.
            handler = null;
        }

        public void run() {

            size = 0;
            count_paste = 0;
            file_count = 0;
            mPastedList.clear();
            for (final FileItem tmpItem : mCopyFilelist) {
                if(mStop) {
                    // The stop request is consumed here so that it does not carry over.
                    mStop = false;
                    break;
                }

                if(!tmpItem.getFile().exists()){                    
                    if(mIsCut){                     
                        mIsCut = false;
                    }
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Message msg = handler.obtainMessage();
                                msg.what = 4;
                                msg.sendToTarget();
                            }
                        });
                    }
                    // A missing source ends the whole run with code 4, and no final count is
                    // posted.
                    return;
                }else if(mGlobal.getFileManager().getCurrentDir().contains(tmpItem.getFile().getAbsolutePath())){
                    // the target directory lies inside the item being copied
                    if(mIsCut){
                        mIsCut = false;
                    }
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Message msg = handler.obtainMessage();
                                msg.what = 5;
                                msg.sendToTarget();
                            }
                        });
                    }
                    return;
                }else if(mIsCut) {
                    String targetName = tmpItem.getFile().getAbsolutePath();
                    // Cutting an item into the directory it already lives in is refused with code
                    // 5.
                    String desName = mGlobal.getFileManager().getCurrentDir() + "/" + tmpItem.getFileName();
                    if (desName.equals(targetName)) {
                        mIsCut = false;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Message msg = handler.obtainMessage();
                                    msg.what = 5;
                                    msg.sendToTarget();
                                }
                            });
                        }
                        return;
                    }
                }

                if (mDisplayDlg) {
                    // ask for confirmation and wait when a file with the same name already exists
                    String[] allFile = new File(mGlobal.getFileManager().getCurrentDir()).list();
                    for (String fileName : allFile) {
                        if (fileName.equals(tmpItem.getFile().getName())) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Message msg = handler.obtainMessage();
                                        msg.what = 6;
                                        msg.sendToTarget();
                                    }
                                });
                            }
                            // The loop below sleeps until pauseCopyThread(false) or a stop
                            // arrives, so the thread waits for the user's answer about the
                            // existing name.
                            pauseCopyThread(true);
                        }
                    }
                }

                while (true) {
                    if (mStop) {
                        break;
                    }

                    if (mPause) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    // Code 2 carries the item index and name before that item is processed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Message msg = handler.obtainMessage();
                                msg.what = 2;
                                msg.arg1 = file_count;
                                msg.obj = tmpItem.getFile().getName();
                                msg.sendToTarget();

                            }
                        });
                    }
                    file_count++;

                    // A skipped item still adds its size, so the progress percentage keeps
                    // matching mCopyFileSize.
                    if (mNextItem) {
                        mNextItem = false;

                        mCutList.remove(tmpItem);
                        mDispCutList.remove(tmpItem);
                        size += mGlobal.getFileManager().getDirSize(
                                tmpItem.getFile().getAbsolutePath());
                    } else {
                        if (copyToDirectory(tmpItem.getFile().getAbsolutePath(),
                                mGlobal.getFileManager().getCurrentDir(), 
                                handler) >= 0) {
                            // A null mGlobal means the activity is gone. The thread ends without
                            // posting the final code 3.
                            if(mGlobal == null){
                                mNeedToFinish = true;
                                break;
                            }

                            String checkedName = CheckIllegalChar(tmpItem.getFile().getAbsolutePath(), 
                                    mGlobal.getFileManager().getCurrentDir());

                            // checkedName keeps its leading '/'. For example, "/sdcard/a/x.txt"
                            // pasted into "/sdcard/b" gives "/sdcard/b/x.txt".
                            final String dstPath = mGlobal.getFileManager().getCurrentDir() + checkedName;
                            final FileItem newItem = new FileItem(new File(dstPath));
                            mPastedList.add(newItem);
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Message msg = handler.obtainMessage();
                                        msg.what = 8;
                                        msg.obj = newItem;
                                        msg.sendToTarget();
                                    }
                                });
                            }
                            count_paste++;

                        }else{
                            if(mGlobal == null){
                                mNeedToFinish = true;
                                break;
                            }
                        }
                        // Each item is attempted once, whether the copy succeeded or failed.
                        break;
                    }
                }

                if(mNeedToFinish){
                    break;
                }
                if(mStop) {
                    mStop = false;
                    break;
                }
            }
            // Code 3 carries the number of items pasted and is sent once per run, unless the run
            // ended because mGlobal was null.
            if(!mNeedToFinish){
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Message msg = handler.obtainMessage();
                            msg.what = 3;
                            msg.arg1 = count_paste;
                            msg.sendToTarget();
                        }
                    });
                }
            }else{
                mNeedToFinish = false;
            }
        }
        // Replaces characters that are not allowed in file names on the external storage with '_'
        private String CheckIllegalChar(String old, String newDir) {
            String file_name = old.substring(old.lastIndexOf("/"), old.length());
            if(newDir.startsWith(mGlobal.getFileManager().getExternalHomeDir())){
                byte[] fileName = file_name.getBytes();
                byte temp;
                boolean sepicalCharacter = false;
                // Index 0 is the leading '/' from the substring, so it is skipped. Bytes from
                // non-ASCII characters are negative in Java and are never replaced.
                for(int i =1;i<fileName.length;i++){
                    temp = fileName[i];
                    // Control bytes 0 to 31 and the characters < > : / \ | ? * " become '_' (95).
                    // This happens only when the target is under the external home directory.
                    if(temp >= 0 && temp <= 31 || temp == 60 || temp == 62 || temp == 58
                            || temp == 47 || temp == 92 || temp == 124 || temp == 63 
                            || temp == 42 || temp == 34){
                        fileName[i] = 95;
                        sepicalCharacter = true;
                    }
                }
                if(sepicalCharacter){
                    file_name =  new String(fileName);
                }
            }
            return file_name;
        }
        public int copyToDirectory(String old, String newDir, final Handler handler) {
            // read, size and temp are shared across the recursive calls, and size keeps adding up
            // over the whole run.
            read = 0;
            File old_file = new File(old);
            File temp_dir = new File(newDir);
            FileOutputStream copy = null;
            FileInputStream old_file_stream = null;
            BufferedOutputStream bout = null;
            BufferedInputStream bin = null;
            byte[] data = new byte[BUFFER];


            if(mStop){
                return -1;
            }

            if(!old_file.canRead() ){
                return -1;
            }

            if (old_file.isFile() && temp_dir.isDirectory() && temp_dir.canWrite()) {
                String file_name = null;

                file_name = CheckIllegalChar(old, newDir);

                File compress_name = new File(newDir + file_name);
                // Opening an output stream on the source itself would truncate it, so a copy onto
                // the same path counts as done without touching the file.
                if(old.equals(compress_name.getAbsolutePath())){
                    return 0;
                }

                try {
                    copy = new FileOutputStream(compress_name);
                    old_file_stream = new FileInputStream(old_file);

                    bout = new BufferedOutputStream(copy);

                    bin = new BufferedInputStream(old_file_stream);

                    // Starting at 1 means progress is first posted after the second buffer, then
                    // once every 4096 bytes.
                    temp = 1;

                    while (mStop != true && (read = bin.read(data, 0, BUFFER)) != -1) {
                        bout.write(data, 0, read);
                        size += read;

                        // report progress on every second buffer
                        if ((temp % 2) == 0) {
                            // The field is checked because parentDestroyed clears it. The post
                            // itself uses the parameter.
                            if (this.handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Message msg = handler.obtainMessage();
                                        msg.what = 1;
                                        // mCopyFileSize must be a nonzero total before the copy
                                        // starts. For example, 1048576 bytes copied of 4194304
                                        // reports 25.
                                        msg.arg1 = (int) (size * 100 / mCopyFileSize);
                                        msg.sendToTarget();
                                    }
                                });    
                            }
                        }

                        temp++;
                    }


                    // The source is deleted only after its copy finished without a stop.
                    if(mIsCut && !mStop) {
                        old_file.delete();
                        new SingleMediaScanner(mGlobal, old_file.getAbsolutePath(), true);
                    }

                    // On a stop the partial destination file is removed, and code 3 reports how
                    // many items were pasted so far.
                    if (mStop) {
                        if (compress_name != null) {
                            compress_name.delete();
                        }

                        if (this.handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Message msg = handler.obtainMessage();
                                    msg.what = 3;
                                    msg.arg1 = count_paste;
                                    msg.sendToTarget();
                                }
                            });
                        }
                        return -1;
                    } else {
                        if (mGlobal != null) {     
                            new SingleMediaScanner(mGlobal, compress_name.getAbsolutePath(), false);
                        } else {
                            return -1;
                        }
                    }

                } catch (FileNotFoundException e) {
                    return -1;
                } catch (IOException e) {
                    if (this.handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Message msg = handler.obtainMessage();
                                msg.what = 7;
                                msg.sendToTarget();
                            }
                        });
                    }
                    compress_name.delete();
                    stopCopyThread();
                    return -1;
                } finally {
                    try {
                        if (bout != null) {
                            // Buffered bytes are flushed before the streams close. Close errors
                            // are ignored.
                            bout.flush();
                        }
                        if (bin != null) {
                            bin.close();
                        }
                        if (bout != null) {
                            bout.close();
                        }
                        if (copy != null) {
                            copy.close();
                        }
                        if (old_file_stream != null) {
                            old_file_stream.close();
                        }
                    } catch (IOException ioe) {
                    }
                }
            } else if (old_file.isDirectory() && temp_dir.isDirectory() && temp_dir.canWrite()) {

                String[] str = old_file.list();
                String new_path = new StringBuilder().append(newDir)
                        .append(old.substring(old.lastIndexOf("/"), old.length()))
                        .toString();

                // Children are copied into new_path, and an existing directory of that name is
                // reused.
                int len = str.length;
                File f = new File(new_path);
                if (!f.exists()) {
                    if (!f.mkdir()) {
                        return -1;
                    }
                }

                for (int n = 0; n < len; n++) {
                    copyToDirectory(new StringBuilder().append(old).append("/").append(str[n]).toString(),
                            new_path, handler);
                }

                if(mIsCut) {
                    // File.delete removes only an empty directory, so the source stays if any
                    // child was not moved. Return values from the child copies are ignored.
                    old_file.delete();
                }
            } else if (!temp_dir.canWrite()) {
                return -1;
            }
            return 0;
        }
    }

    class GetFileNumHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The spinner is hidden and the progress dialog shown just before compression begins.
            mProgCircle.setVisibility(View.INVISIBLE);
            if(progress_dlg != null){
                progress_dlg.show();
            }
            // zipThread must be assigned before counting ends, and it can be started only once.
            zipThread.start();
        }
    }
    class GetFileNumThread extends Thread {
        Handler mHandler;

        List<FileItem> mList = new ArrayList<FileItem>();

        public GetFileNumThread(Handler handler, List<FileItem> list) {
            mHandler = handler;
            mList.addAll(list);
        }

        public void run() {
            super.run();
            // fileNum is written before the message is sent, so the handler sees the final count.
            fileNum = getTotalFileNumInZip(mList);
            mHandler.sendMessage(new Message());
        }
    }

}
