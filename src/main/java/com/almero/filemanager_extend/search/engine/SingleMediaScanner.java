package com.almero.filemanager_extend.search.engine;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Connects on construction and scans one path. With isDelete set, it removes the media provider
 * row and then the file itself after the scan.
 */
public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection mMs;
    private ContentResolver mCr;
    private String mPath;
    private boolean mIsDelete;
    private OnFinishScanListener mFinishScanListener;

    public SingleMediaScanner(Context context, String absolutePath, boolean isDelete) {
        mPath = absolutePath;
        mIsDelete = isDelete;
        mCr = context.getContentResolver();
        mMs = new MediaScannerConnection(context, this);
        mMs.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        mMs.scanFile(mPath, null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // The listener fires only on the delete path. A plain scan never notifies it. A path the
        // scanner didn't return a uri for has no row to remove, but the file is still deleted.
        mMs.disconnect();
        if (mIsDelete) {
            if (uri != null)
                mCr.delete(uri, null, null);
            File delFile = new File(path);
            delFile.delete();
            if (mFinishScanListener != null) {
                mFinishScanListener.onFinishScan();
            }
        }
    }

    public void setOnFinishScanListener(OnFinishScanListener l){
        mFinishScanListener = l;
    }

    public interface OnFinishScanListener {
        public void onFinishScan();
    }
}
