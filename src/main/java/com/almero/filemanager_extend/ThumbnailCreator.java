/*
 * Builds thumbnail bitmaps on a background thread and caches them in one static map shared by
 * every creator. The sources are local image files, files whose JSON text holds a Base64 "preview"
 * image, and MTP device items. Only one creator runs at a time: startThread either starts the
 * caller or queues it, and the finally block in run starts the newest queued creator or clears the
 * running slot. Each cached result can post the creator's list position back through its Handler,
 * unless setCancel has been set.
 */
package com.almero.filemanager_extend;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.almero.filemanager_extend.search.engine.FileItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description : It is able to create a thumbnail from path( bitmap).
 */

public class ThumbnailCreator extends Thread {
    private SoftReference<Bitmap> mThumb;
    private Global mGlobal;
    private File mFile; // for file system
    private int mWidth;
    private int mHeight;
    /**
     * Created on the first put, so lookups return null until some thumbnail has been cached.
     */
    private static HashMap<String, Bitmap> mCacheMap = null;
    /**
     * Shared by all creators. While it is set, new bitmaps are still cached but the handler is not
     * notified.
     */
    private static boolean mIsCancel;

    private int mPosition;
    private Handler mHandler;

    /**
     * The single running creator, or null when none runs. It is read and changed only under the
     * class lock.
     */
    private static ThumbnailCreator mCurrentThread = null;
    /**
     * Creators waiting for the running one to finish. The newest is taken first.
     */
    private static LinkedList<ThumbnailCreator> mThreadList = new LinkedList<ThumbnailCreator>();
    /**
     * Cache keys in insertion order, oldest first, used to evict entries. A path cached twice
     * appears twice here.
     */
    private static LinkedList<String> mCacheKeyList = new LinkedList<String>();

    private static final String MtpThumbnailDir = "MtpHostThumbnail";
    
	private FileItem mFileItem; // for mtp
    
    public ThumbnailCreator(Global global, File file, Handler handle,
            int width, int height, int position) {
        mGlobal = global;
        mFile = file;
        mWidth = width;
        mHeight = height;
        mPosition = position;
        mHandler = handle;
    }

    /**
     * Leaves width and height at zero. Because mFile is null, run takes the MTP branch.
     */
    public ThumbnailCreator(Global global, FileItem item, Handler handle,
            int position) {
        mGlobal = global;
        mFile = null;
        mFileItem = item;
        mPosition = position;
        mHandler = handle;
    }

    /**
     * Past 100 entries the 50 oldest requests are dropped without ever running. For example, the
     * 101st add leaves 51 queued.
     */
    private static synchronized void enStack(ThumbnailCreator thread) {
        mThreadList.addLast(thread);
        // Thread Queence overflows
        if (mThreadList.size() > 100) {
            for (int i = 0; i < 50; i++) {
                mThreadList.removeFirst();
            }
        }
    }

    /**
     * Returns the most recently queued creator, so the latest requests are served first.
     */
    private static synchronized ThumbnailCreator deStack() {
        if (mThreadList != null && mThreadList.size() > 0)
            return mThreadList.removeLast();
        return null;
    }

    /**
     * If no creator is running, this one starts now; otherwise it waits until the running thread
     * hands off to it. The check and the hand-off take the class lock, so no request is queued
     * after the running thread has found the queue empty.
     */
    public void startThread() {
        synchronized (ThumbnailCreator.class) {
            if (mCurrentThread != null) {
                enStack(this);
            } else {
                mCurrentThread = this;
                mCurrentThread.start();
            }
        }
    }

    /**
     * Returns null both before the cache exists and for an unknown key.
     */
    public static synchronized Bitmap isBitmapCached(String key) {
        if (mCacheMap == null)
            return null;
    
        return mCacheMap.get(key);
    }

    public static synchronized void removeBitmapCached(String key) {
        if (mCacheMap != null)
            mCacheMap.remove(key);
        if (mCacheKeyList != null)
            mCacheKeyList.remove(key);
    }

    public static synchronized void removeAllBitmapCached(){
    	if (mCacheMap != null)
        	mCacheMap.clear();
        if (mCacheKeyList != null)
        	mCacheKeyList.clear();
    }
    
    public static void setCancel(boolean cancelFlag) {

        mIsCancel = cancelFlag;
    }

    @Override
    protected void finalize() throws Throwable {
        if (mFile != null) {
            mFile = null;
        }

        if (mHandler != null) {
            mHandler = null;
        }

        super.finalize();
    }

    @Override
    public synchronized void run() {
        try {
            if (mFile != null) {
                if (FileItem.extractExtFrom(mFile.getName()).equals("dhf")) {
					createDhfThumbnail();
				} else {
					createThumbnail();
				}
            } else {
                // Items without MTP object info produce nothing, but they still hand off to the
                // next creator.
                if (mFileItem.getMtpObjInfo() != null) {
                    createMTPThumbnail();
                }
            }
        } finally {
            // This hand-off sits in finally, so the queue keeps draining even when thumbnail
            // creation throws.
            synchronized (ThumbnailCreator.class) {
                if (mThreadList != null && mThreadList.size() > 0) {
                    ThumbnailCreator tct = deStack();
                    if (tct != null) {
                        mCurrentThread = tct;
                        tct.start();
                    }
                } else {
                    if (mCurrentThread != null) {
                        mCurrentThread = null;
                    }
                }
            }
        }
    }
    
	void createThumbnail() {

		String path = mFile.getPath();

		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating any pixels.
		options.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeFile(path, options);

		} catch (OutOfMemoryError oom) {
			oom.printStackTrace();
			System.gc();
			return;
		}

		options.inJustDecodeBounds = false;
		final int imageMin = Math.min(options.outWidth, options.outHeight);

		// If no divisor fits, the sample size stays at 128. For a 100x100 target and a 450-pixel
		// shorter side, i=1 fails (450<200), i=2 fails (450<400), and i=3 passes (450<600), giving
		// inSampleSize 8.
		options.inSampleSize = 128;
		if (imageMin > mWidth) {
			for (int i = 1; i < (options.inSampleSize); i++) {
				if (imageMin < mWidth * i * 2 && imageMin < mHeight * i * 2) {
					options.inSampleSize = (i + 1) * 2;
					break;
				}
			}
		} else {
			options.inSampleSize = 1;
		}

		options.inPurgeable = true;

		Bitmap bm;
		try {
			bm = BitmapFactory.decodeFile(path, options);
			// A null result means the file could not be decoded as an image.
			if (bm == null) {
				return;
			}
		} catch (OutOfMemoryError oom) {
			oom.printStackTrace();
			System.gc();
			return;
		}

		putThumbBitmap(bm, path);
	}

    /**
	 * Create a thumbnail from dhf file.
	 */
	private void createDhfThumbnail() {
		Bitmap bmp = null;
		String path = mFile.getPath();
		String conversion;
		try {
			FileInputStream fis = new FileInputStream(mFile);
			int nSize = fis.available();
			byte buf[] = new byte[nSize];

			// stop once nothing more is read, so an empty file cannot loop forever
			while ((fis.read(buf)) > 0)
				;
			fis.close();
			// The whole file is parsed as a JSON array, and the first object's "preview" string is
			// taken as the image data.
			conversion = new String(buf);
			JSONArray ar = new JSONArray(conversion);
			JSONObject obj = ar.getJSONObject(0);
			conversion = obj.getString("preview");
			if (conversion == null) {
				return;
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;

		} catch (IOException e) {
			e.printStackTrace();
			return;

		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		byte preview[];
		try {
			preview = Base64.decode(conversion, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// A preview that is not Base64 ends without a thumbnail.
			e.printStackTrace();
			return;
		}
		if (preview != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			try {
				BitmapFactory.decodeByteArray(preview, 0, preview.length,
						options);

			} catch (OutOfMemoryError oom) {
				oom.printStackTrace();
				System.gc();
				return;
			}
			options.inJustDecodeBounds = false;
			final int imageMin = Math.min(options.outWidth, options.outHeight);

			options.inSampleSize = 128;
			if (imageMin <= mWidth) {
				options.inSampleSize = 1;
			} else {
				// Example: an 800x600 preview with a 100x100 target gives max(8,6)-1 = 7.
				// BitmapFactory treats any value of 1 or less as 1.
				options.inSampleSize = Math.max(options.outWidth / mWidth,
						options.outHeight / mHeight) - 1;
			}

			options.inPurgeable = true;

			try {
				bmp = BitmapFactory.decodeByteArray(preview, 0, preview.length,
						options);
			} catch (OutOfMemoryError oom) {
				oom.printStackTrace();
				System.gc();
				return;
			}
		}
		if (bmp != null) {
			putThumbBitmap(bmp, path);
		}
	}

    private void createMTPThumbnail() {
        Bitmap bm = mGlobal.getMtpManager().getThumbBitmap(
                mFileItem, mFileItem.getThumbSize());
        if (bm != null) {
            // The key is built from the item's device path, so lookups must use createMTPThumbPath
            // too.
            String path = createMTPThumbPath(mFileItem);
            putThumbBitmap(bm, path);
        }
    }

    private synchronized void putThumbBitmap(final Bitmap bitmap, String path) {
        mThumb = new SoftReference<Bitmap>(bitmap);

        // The cache is static, so it is changed under the class lock that the static lookups
        // take.
        synchronized (ThumbnailCreator.class) {
            if (mCacheMap == null)
                mCacheMap = new HashMap<String, Bitmap>();

            // Once the map holds more than 300 entries, the 50 oldest keys are removed and their
            // bitmaps recycled. Anyone still holding one of those bitmaps then holds a recycled
            // one.
            if (mCacheMap != null && mCacheMap.size() > 300) {
                for (int i = 0; i < 50; i++) {
                    String key = mCacheKeyList.removeFirst();
                    Bitmap bmp = mCacheMap.remove(key);
                    if (bmp != null)
                        bmp.recycle();
                }
            }

            // The SoftReference was just created from the bitmap parameter, which still holds the
            // bitmap strongly, so get returns it here.
            mCacheMap.put(path, mThumb.get());
            mCacheKeyList.addLast(path);
        }

        if (!mIsCancel) {
            // Notifications are thinned while the queue is long. Queue sizes 0 to 5 and 10 notify;
            // sizes 6 to 9 do not.
            if (mThreadList.size() < 5 || mThreadList.size() % 5 == 0) {
                // The message is built and sent on the handler's thread and carries the list
                // position in arg1.
                mHandler.post(new Runnable() {
                    public void run() {
                        Message msg = mHandler.obtainMessage();
                        msg.arg1 = mPosition;
                        msg.sendToTarget();
                    }
                });
            }
        }
    }

    /**
     * For an MTP path string "/a/b" and file name "c.jpg", this returns
     * "MtpHostThumbnail_a_b_c.jpg".
     */
    public static String createMTPThumbPath(FileItem item) {
        String thumbStr = item.getMtpPath().toString().replace('/', '_');
        thumbStr += "_" + item.getFileName();
        return MtpThumbnailDir + thumbStr;
    }

}
