/*
 * Manages a file browser's view of device storage: it tracks the current folder, lists it, runs
 * searches by file type, and carries out create, copy, rename and delete with matching updates to
 * the MediaStore index. Navigation is a stack of paths whose top is the current folder, and every
 * refresh or search rebuilds the single shared currentFileList from that top or from the storage
 * roots. The internal, external and OTG roots are resolved from mount state, with the string
 * "unmounted" standing for an absent volume. Rename and delete first collect or walk every nested
 * path, so that provider rows for the old paths are removed before or as the files change. Size
 * and count queries walk the tree through the inner DirSizeCalculator, and a shared InputFilter
 * rejects file names that contain path or shell symbols.
 */
package com.almero.filemanager_extend.search.engine;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import stubs.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.Log;

import com.almero.filemanager_extend.FavoritesView;
import com.almero.filemanager_extend.Global;
import com.almero.filemanager_extend.OptionMenuActor;
import com.almero.filemanager_extend.R;
import com.almero.filemanager_extend.ThumbnailCreator;
import com.almero.filemanager_extend.search.view.ExtManager;
import com.almero.filemanager_extend.view.CustomToast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.regex.Pattern;

public class FileManager {
	
	/**
	 * Chunk size in bytes for each read and write in copyToDirectory.
	 */
	private static final int BUFFER = 2048;
	
	private final Global global;	
	
	/**
	 * Navigation history; the top is the current folder. The constructor pushes the internal root,
	 * and each reset to a root clears and pushes inside one synchronized block, so peek() finds an
	 * entry after those calls.
	 */
	private final Stack<String> mPathStack = new Stack<String>();
	/**
	 * Shared by directory listing, the category searches, createDir and the deletes. Refresh
	 * methods hand out unmodifiable views of this same list, so a later refresh or delete changes
	 * lists returned earlier.
	 */
	private final List<FileItem> currentFileList = new ArrayList<FileItem>();
	private final List<FileItem> mRecentFileList = new ArrayList<FileItem>();
	/**
	 * Absolute paths under a rename source, in child-before-parent order, filled by
	 * setFilePathList and used to drop the old MediaStore rows.
	 */
	private final List<String> mRenameFilePathes = new ArrayList<String>();
	
	private final String internalHomePath;	
	/**
	 * Either a mounted path or "unmounted"; re-read by setExternalHomePath each time the external
	 * root is opened.
	 */
	private String externalHomePath;
	/**
	 * Stays null unless the OTG feature is on; every reader checks Global.getFeature first, so the
	 * null is never dereferenced through those paths.
	 */
	private String otgHomePath;	
	
	/**
	 * Checked inside the listing and search loops; once set it stays set until
	 * setRefreshFileListCancel(false), so later refreshes stop after their first entry.
	 */
	private boolean mIsCancel = false;
	
	/**
	 * 24*60*60*1000 = 86,400,000 ms per day, times 14 = 1,209,600,000 ms, which still fits in an
	 * int (max 2,147,483,647).
	 */
	private static int RECENT_DATE_DURATION = (1 * 24 * 60 * 60 * 1000) * 14;
	
	private CustomToast filterToast;
	
	public FileManager(Global global) {
		this.global = global;
		// The internal root is resolved once here and never again, unlike the external and OTG
		// roots.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			internalHomePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			
		} else {
			internalHomePath = "unmounted";
		}
		setExternalHomePath();
		if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
			setOTGHomePath();
		}
		// Seeds the stack so getCurrentDir and refreshCurDirFileList have a folder before any
		// navigation call.
		mPathStack.push(internalHomePath);
	}
	

	
	public List<FileItem> getCurrentDirFileList() {
		return Collections.unmodifiableList(currentFileList);
	}
	
	public String getCurrentDir() {
		return mPathStack.peek();
	}
	
	public String getInternalHomeDir() {
		return internalHomePath;
	}
	
	public String getExternalHomeDir() {
		return externalHomePath;
	}
	
	public String getOTGHomeDir() {
		// Re-reads the OTG mount state on each call, so a stick attached after construction is
		// picked up.
		if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
			setOTGHomePath();
		}
		return otgHomePath;
	}
	

	public int renameTarget(OptionMenuActor.AsyncRenameFiles arf, File srcFile, String newName) {
		// Holding this monitor excludes the synchronized refresh methods and the other rename
		// while mRenameFilePathes is rebuilt and used.
		synchronized (this) {
			int result = -1;
			String srcPath = srcFile.getAbsolutePath();
			
			
			// An empty name returns -1 without touching the file system.
			if (newName.length() >= 1) {
				mRenameFilePathes.clear();
				// Must run before renameTo: afterwards the old paths no longer exist and the walk
				// would find nothing.
				setFilePathList(srcFile);
				
				// Cuts at the last "/", e.g. "/sdcard/a/b.txt" gives parent "/sdcard/a" and the
				// destination "/sdcard/a/" + newName.
				String parentPath = srcPath.substring(0, srcPath.lastIndexOf("/"));
				
				File dest = new File(parentPath + "/" + newName);
				if (srcFile.renameTo(dest)) {
					// Removes the provider row for each old path and reports one progress step per
					// path; the file delete inside finds nothing because the paths were already
					// moved.
					deleteMediaContent(mRenameFilePathes, arf);
					// Rescans the new path on a separate thread so that large folders don't block
					// this call.
					RenameMediaScanThread thread = new RenameMediaScanThread(dest.getAbsolutePath(), false);
					thread.start();
					
					try {
						synchronized (this) {
							// wait releases this monitor for up to 50 ms, giving the scan thread a
							// head start before the result is returned.
							wait(50);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// 0 means only that renameTo succeeded; the scan may still be running.
					result = 0;
				}
			}
			return result;
		}
	}
	
	/**
	 * Same steps as the OptionMenuActor variant, reporting progress to the favorites rename task
	 * instead.
	 */
	public int renameTarget(FavoritesView.AsyncRenameFiles arf, File srcFile, String newName) {
		synchronized(this) {
			int result = -1;
			String srcPath = srcFile.getAbsolutePath();
			
			if (newName.length() >= 1) {
				mRenameFilePathes.clear();
				setFilePathList(srcFile);
				
				String parentPath = srcPath.substring(0, srcPath.lastIndexOf("/"));
				
				File dest = new File(parentPath + "/" + newName);
				
				if (srcFile.renameTo(dest)) {
					deleteMediaContent(mRenameFilePathes, arf);
					RenameMediaScanThread thread = new RenameMediaScanThread(dest.getAbsolutePath(), false);
					thread.start();
					
					try {
						synchronized (this) {
							wait(50);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					result = 0;
				}
			}
			return result;
		}
	}
	
	/**
	 * Walks depth-first so every child is handed to SingleMediaScanner before its parent; isDelete
	 * is passed through unchanged.
	 */
	public void renameMediaScan(String filePath, boolean isDelete) {
		File target = new File(filePath);
		String targetPath = target.getAbsolutePath();
		
		// A plain file or a missing path skips the walk and is scanned alone.
		if (target.exists() && target.isDirectory()) {
			String[] file_list = target.list();
			
			if (file_list != null && file_list.length > 0) {
				for (int i = 0; i < file_list.length; i++) {				
					renameMediaScan(targetPath + "/" + file_list[i], isDelete);
				}
			}
		}
		new SingleMediaScanner(global, targetPath, isDelete);
	}
	
	/**
	 * Returns 0 only when mkdir creates the folder; an existing folder, a missing parent or an
	 * empty path gives -1.
	 */
	public int createDir(String path, String name) {
		String s;
		int result = -1;
		final int len = path.length();
		FileItem item;
		
		if(len < 1) {
			return result; 
		}
		// Adds a separator only when missing, so "/sdcard" and "/sdcard/" both give "/sdcard/" +
		// name.
		if(path.charAt(len - 1) != '/') {
			s = path + "/";
		}else {
			s = path;
		}
	    File file = new File(s + name);
		if(file.mkdir()) {
			item = new FileItem(file);
			// Appended without sorting; the entry sits at the end until the next refresh sorts the
			// list.
			currentFileList.add(item);
			result = 0;
		}
		return result;
	}
	
	/**
	 * Loops over the collected paths in their stored order and ticks the task's counter once per
	 * path; a null task skips only the progress calls.
	 */
	private void deleteMediaContent(List<String> filePathList, OptionMenuActor.AsyncRenameFiles arf) {
		int size = filePathList.size();
		
		for (int i = 0; i < size; i++) {
			deleteMediaContent(filePathList.get(i));
			
			if (arf != null) {
				arf.plusTotalRenamedNum();
				arf.renamePublishProgress();
			}
		}
	}
	
	private void deleteMediaContent(List<String> filePathList, FavoritesView.AsyncRenameFiles arf) {
		int size = filePathList.size();
		
		for (int i = 0; i < size; i++) {
			deleteMediaContent(filePathList.get(i));
			
			if (arf != null) {
				arf.plusTotalRenamedNum();
				arf.renamePublishProgress();
			}
		}
	}
	
	/**
	 * Depth-first: children are removed before the folder itself, since a folder can only be
	 * deleted once it is empty.
	 */
	public void deleteMediaContent(String path) {
		File target = new File(path);
		String targetPath = target.getAbsolutePath();
		
		if (target.exists() && target.isDirectory()) {
			String[] file_list = target.list();
			if (file_list != null && file_list.length > 0) {
				for (int i = 0; i < file_list.length; i++) {				
					deleteMediaContent(targetPath + "/" + file_list[i]);
				}
			}
		}

		ContentResolver cr = global.getContentResolver();
		Uri fileUri = Uri.fromFile(target);
		// Uri.fromFile(...).getPath() yields the absolute path, which is what the _data column is
		// matched against.
		String filePath = fileUri.getPath();
		Uri contentUri = null;
		String[] selectionArgs = new String[] {filePath};
		
		// Tries images, then video, then audio, then the generic files table; the first table with
		// a row for this path supplies the id and later tables are not queried.
		Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", selectionArgs, null);
		if (c.moveToFirst()) {
			int index = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
			int id = c.getInt(index);
			contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
		} else {
			// Each cursor that found no row is closed before the next query replaces it; the last
			// one, or the one that matched, is closed after the chain.
			c.close();
			c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", selectionArgs, null);
			if (c.moveToFirst()) {
				int index = c.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
				int id = c.getInt(index);
				contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
			} else {
				c.close();
				c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", selectionArgs, null);
				if (c.moveToFirst()) {
					int index = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
					int id = c.getInt(index);
					contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
				} else {
					c.close();
					c = cr.query(MediaStore.Files.getContentUri("external"), null, "_data = ?", selectionArgs, null);
					if (c.moveToFirst()) {
						int index = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
						int id = c.getInt(index);
						contentUri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
					} 
				}
			}
		}
		c.close();
		
		// With no matching row, only the file on disk is deleted.
		if (contentUri != null)
			cr.delete(contentUri, null, null);
		target.delete();
	}
	
	/**
	 * Recursion goes through deleteTarget(String), which rebuilds the current listing after each
	 * nested entry before this item is removed.
	 */
	public int deleteTarget(FileItem fileItem) {
		File target = new File(fileItem.getFile().getAbsolutePath());
		String targetPath = target.getAbsolutePath();
		
		if (target.exists() && target.isDirectory()) {
			String[] file_list = target.list();
			if (file_list != null && file_list.length > 0) {
				for (int i = 0; i < file_list.length; i++) {			
					deleteTarget(targetPath + "/" + file_list[i]);
				}
			}
		}
		
		target.delete();
		removeFileItem(fileItem);
		// Reports success by checking that the path is gone, not by the result of delete().
		return (target.exists()) ? -1 : 0; 
	}
	
	/**
	 * Returns -1 for items with no File (such as MTP items); otherwise recurses into children,
	 * wrapping each in a new FileItem, so the task counts every nested entry as well as this one.
	 */
	public int deleteTarget(OptionMenuActor.AsyncDeleteFiles adf, FileItem fileItem) {
		int result = -1;
		File target;
		String targetPath;
		if(fileItem.getFile() != null) {
			target = new File(fileItem.getFile().getAbsolutePath());
			targetPath = target.getAbsolutePath();
			if (target.exists() && target.isDirectory()) {
			    String[] file_list = target.list();
			    File file;
			    if (file_list != null && file_list.length > 0) {
				    for (int j = 0; j < file_list.length; j++) {
					    file = new File(targetPath + "/" + file_list[j]);
					    deleteTarget(adf, new FileItem(file));
				    }
			    }
		    }
			// Drops the cached thumbnail before the file goes so a later file at the same path
			// doesn't show the old image.
			ThumbnailCreator.removeBitmapCached(fileItem.getFile().getAbsolutePath());
			// Deletes the provider rows and the files beneath; the delete on the next line repeats
			// this for the top entry only.
			deleteMediaContent(targetPath);
			target.delete();
			removeFileItem(fileItem);
			adf.plusTotalDelCount();
			adf.deletePublishProgress();
		    result = (target.exists()) ? -1 : 0; 
		}
		return result;
	}
	
	/**
	 * Returns 0 whenever the item has MTP info, even if removeObject fails; the list entry is
	 * removed only on success.
	 */
	public int deleteTarget(OptionMenuActor.AsyncDeleteFilesMTP adf, FileItem fileItem) {
		int result = -1;
		if(fileItem.getMtpObjInfo() != null) {
			if(global.getMtpManager().removeObject(fileItem)) {
				removeFileItem(fileItem);
			}
			result = 0;
		}
		
    		
		return result;
	}
	
	/**
	 * Each call, at every depth, re-lists the current folder, so deleting a tree of n entries
	 * rebuilds the listing n times.
	 */
	public int deleteTarget(String path) {
		File target = new File(path);
		String targetPath = target.getAbsolutePath();

		if (target.exists() && target.isDirectory()) {
			String[] file_list = target.list();
			if (file_list != null && file_list.length > 0) {
				for (int i = 0; i < file_list.length; i++) {
					deleteTarget(targetPath + "/" + file_list[i]);
				}
			}
		}
		target.delete();
		refreshCurDirFileList();
		return (target.exists()) ? -1 : 0;
	}
	
	private boolean removeFileItem(FileItem fileItem) {
		return currentFileList.remove(fileItem);
	}
	
	/**
	 * Returns 0 on success and also when the source is neither a file nor a folder but the target
	 * is writable; -1 for an unwritable target, a failed mkdir or an I/O error.
	 */
	public int copyToDirectory(String old, String newDir) {
		File old_file = new File(old);
		File dest_dir = new File(newDir);
		byte[] data = new byte[BUFFER];
		int read = 0;

		try {

			if (old_file.isFile() && dest_dir.isDirectory() && dest_dir.canWrite()) {
				// Keeps the leading "/", e.g. old "/sdcard/a/b.txt" with newDir "/sdcard/c" gives
				// "/sdcard/c/b.txt".
				String file_name = old.substring(old.lastIndexOf("/"), old.length());
				File cp_file = new File(newDir + file_name);
				// Copying a file onto itself would truncate it when the output stream opens, so
				// that case returns before opening anything.
				if (cp_file.getAbsolutePath().equals(old_file.getAbsolutePath())) {
					return 0;
				}
				FileOutputStream cp_stream = new FileOutputStream(cp_file);
				FileInputStream old_stream = null;
				try {
					old_stream = new FileInputStream(old_file);

					BufferedOutputStream o_stream = new BufferedOutputStream(cp_stream);
					BufferedInputStream i_stream = new BufferedInputStream(old_stream);

					while ((read = i_stream.read(data, 0, BUFFER)) != -1) {
						o_stream.write(data, 0, read);
					}

					o_stream.flush();
				} finally {
					// Closing the raw streams in finally runs even when a read or write throws;
					// data is flushed through the buffered wrapper before that.
					cp_stream.close();
					if (old_stream != null) {
						old_stream.close();
					}
				}
				
				refreshCurDirFileList();
			} else if (old_file.isDirectory() && dest_dir.isDirectory() && dest_dir.canWrite()) {
				
				String[] files = old_file.list();
				// The copied folder keeps its own name under newDir, and each child recurses into
				// it; a child's failure code is not passed back.
				String dir = newDir + old.substring(old.lastIndexOf("/"), old.length());
				int len = files.length;
				
				if(!new File(dir).exists()) {
					if(!new File(dir).mkdir()) {
						return -1;
					}
				}
				
				for(int i = 0; i < len; i++) {
					copyToDirectory(old + "/" + files[i], dir);
				}
				
				refreshCurDirFileList();
			}
			else if (!dest_dir.canWrite()) {
				return -1;
			}

		} catch (FileNotFoundException e) {
			return -1;

		} catch (IOException e) {
			return -1;
		
		}
		return 0;
	}

	
	
	/**
	 * Clears history so the internal root becomes the only stack entry, then lists it.
	 */
	public List<FileItem> setInternalMemoryHomeDir() {
		goInternalMemory();
		return refreshCurDirFileList();
	}
	
	/**
	 * Re-reads the mount state first; when the card is absent the stack holds "unmounted" and the
	 * listing comes back empty.
	 */
	public List<FileItem> setExternalMemoryHomeDir() {
		setExternalHomePath();
		synchronized (mPathStack) {
			mPathStack.clear();
			mPathStack.push(externalHomePath);
		}
		return refreshCurDirFileList();
	}
	
	public List<FileItem> setOTGMemoryHomeDir() {
		if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
			setOTGHomePath();
			synchronized (mPathStack) {
				mPathStack.clear();
				mPathStack.push(otgHomePath);
			}
			return refreshCurDirFileList();
		}
		// null, not an empty list, when the OTG feature is off.
		return null;
	}
	
	public List<FileItem> goSelectedDir(String path, boolean isFullPath){
		// Opening the folder already on top doesn't push a duplicate; the list is refreshed either
		// way.
		if (!path.equals(mPathStack.peek())) {
			if(isFullPath) {
				mPathStack.push(path);
			}else {
				// A relative name is joined to the current folder, e.g. "/sdcard" + "/" + "DCIM".
				mPathStack.push(mPathStack.peek() + "/" + path);
			}			
		}
		return refreshCurDirFileList();
	}
	
	/**
	 * Same push rule as goSelectedDir, but without refreshing; true tells the caller a new entry
	 * was pushed.
	 */
	public boolean pushPathStack(String path, boolean isFullPath) {
		if (!path.equals(mPathStack.peek())) {
			if(isFullPath) {
				mPathStack.push(path);
			}else {
				mPathStack.push(mPathStack.peek() + "/" +  path);
			}
			return true;
		}else {
			 return false;
		}	
	}

	public List<FileItem> goPreviousDir() {
		// The bottom entry is never popped, so Back at a root just re-lists the root.
		if (mPathStack.size() > 1) {
			mPathStack.pop();
		}
		return refreshCurDirFileList();
	}
	
	/**
	 * Resolves the name against the current folder, not the process working directory.
	 */
	public boolean isDirectory(String fileName) {
		File file = new File(new StringBuilder().append(mPathStack.peek()).append("/").append(fileName).toString());
		return file.isDirectory();
	}
	
	/**
	 * Each call builds a new calculator, and its constructor walks the whole tree, so these calls
	 * cost a full traversal each.
	 */
	public long getDirSize(String path) {
		return new DirSizeCalculator(path).getDirSize();
	}
	
	
	public int getFileNum(String path) {
		return new DirSizeCalculator(path).getFileNum();
	}
	
	public int getFileNum(File file) {
		return new DirSizeCalculator(file).getFileNum();
	}
	
	public int getDirNum(File file) {
		return new DirSizeCalculator(file).getDirNum();
	}
	
	public int[] getDirFileNum(File file) {
		return new DirSizeCalculator(file).getDirFileNum();
	}
	
	/**
	 * @return Dir Num, File Num
	 */
	public int[] getDirFileNum(FileItem item) {
		// null when the item has neither a File nor MTP info; File items are walked locally, MTP
		// items are counted by the MTP manager.
		int[] fileNums = null;
		if(item.getFile() != null) {
			fileNums = new DirSizeCalculator(item.getFile()).getDirFileNum();
		}
		else if (item.getMtpObjInfo() != null) {
			fileNums = global.getMtpManager().getDirFileNum(item);
			
		}
		return fileNums;
		
	}
	
	public boolean isInternalHomeDir() {
		// In MTP mode no local root counts as current, so all of these tests return false.
		return (global.getMtpManager().getMtpModeSelected())? false : internalHomePath.equals(getCurrentDir());
	}
	
	public boolean isInternalDir() {
		// A prefix test, so any folder below the internal root also counts.
		return (global.getMtpManager().getMtpModeSelected())? false : getCurrentDir().startsWith(internalHomePath);
	}

	public boolean isExternalHomeDir() {
		return (global.getMtpManager().getMtpModeSelected())? false : externalHomePath.equals(getCurrentDir());
	}
	
	public boolean isExternalDir() {
		return (global.getMtpManager().getMtpModeSelected())? false : getCurrentDir().startsWith(externalHomePath);
	}
	
	public boolean isOTGHomeDir() {
		// The feature check runs before otgHomePath is read, which keeps the null path out of
		// equals and startsWith.
		if (global.getMtpManager().getMtpModeSelected() || !Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
			return false;
		}else{
			return otgHomePath.equals(getCurrentDir());
		}
	}
	
	public boolean isOTGDir() {
		if (global.getMtpManager().getMtpModeSelected() || !Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
			return false;
		}else{
			return getCurrentDir().startsWith(otgHomePath);
		}
	}
	
	/**
	 * Picks the unit from log base 1024, e.g. 1536 gives 1536/1024 = 1.5 with group 1, so "1.5
	 * KB"; 1023 gives group 0 and "1,023 B"; zero or negative gives "0 B".
	 */
	public String getStringFilesize(long size) {
		String result = "";

		if (size <= 0) {
			result = "0 B";
		} else {			
			final String[] units = new String[] {"B", "KB", "MB", "GB", "TB"};
			int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
			result = new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
		}
		
		
		return result;
	}
	
	public boolean isExistExternalHome() {
		// Compares against the sentinel written when the second storage isn't mounted.
		return (externalHomePath.equals("unmounted")) ? false : true;
	}
	
	public boolean isExistOTGHome() {
		// The feature flag is tested first, so a null otgHomePath is never compared when the
		// feature is off.
		return (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE) && !otgHomePath.equals("unmounted")) ? true : false;
	}
	
    /**
     * Post-order: a folder's path is added after all of its contents, so the list reads from the
     * deepest entries outward.
     */
    private void setFilePathList(File file) {
        File target = file;
        String targetPath = target.getAbsolutePath();

        if (target.exists() && target.isDirectory()) {
            String[] file_list = target.list();
            if (file_list != null && file_list.length > 0) {
                for (int i = 0; i < file_list.length; i++) {
                    setFilePathList(new File(targetPath + "/" + file_list[i]));
                }
            }
        }
        mRenameFilePathes.add(file.getAbsolutePath());
    }
	
    /**
     * Gathers files from all roots, sorts them by modification date, then inserts date header
     * items; the sort must come first because headers are built from runs of equal dates.
     */
    public List<FileItem> getRecentUpdateFiles() {
		if(!mRecentFileList.isEmpty()) {
			mRecentFileList.clear();
		}
		mRecentFileList.addAll(getRecentUpdateFilesInInternal());
		mRecentFileList.addAll(getRecentUpdateFilesInExternal());
		mRecentFileList.addAll(getRecentUpdateFilesInOTGMemory());
		FileSort.sort(mRecentFileList, false, FileSort.SORT_MODIFIED_DATE);
		setDateTitleBar();
		
		// Returns the live list itself, not a copy, so the next call clears what the caller holds.
		return mRecentFileList;
	}
	

	private void goInternalMemory() {
		synchronized (mPathStack) {
			mPathStack.clear();
			mPathStack.push(internalHomePath);
		}
	}
	
	private void setExternalHomePath() {
        // When the model string contains that token, a fixed path is used without checking mount
        // state.
        if(Build.MODEL.contains("almero_sdk_addon")) {
            externalHomePath = "/mnt/external_sd";
        } else if(Environment.get2ndExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			externalHomePath = Environment.get2ndExternalStorageDirectory().getAbsolutePath();
			
		} else {
			externalHomePath = "unmounted";
		}
	}
	
	private void setOTGHomePath()  {
        if(Build.MODEL.contains("almero_sdk_addon")) {
            otgHomePath = "/mnt/otg_storage";
        }else if(Environment.getOTGStorageState().equals(Environment.MEDIA_MOUNTED)) {
			otgHomePath = Environment.getOTGStorageDirectory().getAbsolutePath();
		} else {
			otgHomePath = "unmounted";
		}
	}
	

	/**
	 * Lists only the folder on top of the stack; hidden entries, and a hidden current folder, are
	 * skipped unless the hidden-files setting is on.
	 */
	public synchronized List<FileItem> refreshCurDirFileList() {
		if(!currentFileList.isEmpty()) {
			currentFileList.clear();
		}

		File file = new File(mPathStack.peek());
		FileItem fileItem;
		
		if(file.exists() && file.canRead()) {
			if(file.isHidden() && !global.getSettingDB().getProperty_Hidden()) {
				// hidden directory is not listed
			}else {
				try {
					// listFiles returns null for an unreadable folder; the resulting
					// NullPointerException is caught below and leaves the list empty.
					for(File tmpFile:file.listFiles()) {
						if(tmpFile.isHidden() && !global.getSettingDB().getProperty_Hidden()) {
							
						}else {
							fileItem = new FileItem(tmpFile);
							if (tmpFile.isDirectory()) {
								// Folders whose absolute path is in the saved favorites are
								// flagged so the view can mark them.
								if (global.getSettingDB().getProperty_Favoritelist().contains(tmpFile.getAbsolutePath())) {
									fileItem.setFavoritesDir(true);
								}
								currentFileList.add(fileItem);
							} else {
								currentFileList.add(fileItem);
							}
						}
						// A cancel stops after the current entry; whatever was collected is still
						// sorted and returned.
						if(mIsCancel) {
							break;
						}
					}
				} catch (NullPointerException e) {
					Log.e("NullPointerException", " " + e.getMessage());
				}
			
			}
				
		}
		
		// Sort order and key come from the settings store, so the same folder can list differently
		// after a settings change.
		FileSort.sort(currentFileList, global.getSettingDB().isAscendingSort(), global.getSettingDB().getSortTypeIndex());
		return Collections.unmodifiableList(currentFileList);
	}
		
	public void setRefreshFileListCancel(boolean cancel) {
		mIsCancel = cancel;
	}

	
	private List<FileItem> getRecentUpdateFilesInInternal() {
		List<FileItem> fileList = new ArrayList<FileItem>();
		fileList.addAll(getRecentUpdateFilesAtDir(internalHomePath));
		return fileList;
	}
	
	private List<FileItem> getRecentUpdateFilesInExternal() {
		List<FileItem> fileList = new ArrayList<FileItem>();		

		// Tests the live mount state rather than the cached path, so a card removed since the last
		// check is skipped.
		if (Environment.get2ndExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			fileList.addAll(getRecentUpdateFilesAtDir(externalHomePath));
		}
		return fileList;
	}
	
	private List<FileItem> getRecentUpdateFilesInOTGMemory() {
		List<FileItem> fileList = new ArrayList<FileItem>();
		if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
			// Refreshes the OTG path first so a volume mounted since the last call is searched.
			setOTGHomePath();
			fileList.addAll(getRecentUpdateFilesAtDir(otgHomePath));
		}
		return fileList;
	}
	
	/**
	 * Walks the whole tree below dirPath, keeping files changed in the last 14 days that pass
	 * isValidFile; unlike collectionSearch it also descends from "/".
	 */
	private List<FileItem> getRecentUpdateFilesAtDir(String dirPath) {
		File dir = new File(dirPath);
		List<FileItem> fileList = new ArrayList<FileItem>();
		
		if(dir.isHidden() && !global.getSettingDB().getProperty_Hidden()) {
			return fileList;
		}
				
		File[] list = dir.listFiles();
		FileItem ft;
		
		// A missing or unreadable folder yields an empty list rather than an error.
		if (list == null || !dir.canRead()) {
			return fileList;
		}
		
		for (File check : list) {
			if(check.isHidden() && !global.getSettingDB().getProperty_Hidden()) {
				continue;
			}
			
			if (check.isFile()) {
				if (isRecentDate(check.lastModified()) && isValidFile(check)) {
					ft = new FileItem(check);
					fileList.add(ft);
				}
			} else if (check.isDirectory()) {
				fileList.addAll(getRecentUpdateFilesAtDir(check.getAbsolutePath()));
			}
		}
		
		return fileList;
	}
	
	private boolean isRecentDate(long date) {
		
		long now = System.currentTimeMillis();
		// A file qualifies only if changed strictly after now minus 14 days.
		long limit = now - RECENT_DATE_DURATION;
		
		if (date > limit) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Rejects files with no extension, the lowercase extension "tmp", and purely numeric
	 * extensions, e.g. "log.1" parses as 1 and is rejected while "a.txt" is kept.
	 */
	private boolean isValidFile(File file) {
		boolean isValidFile = true;
		FileItem item = new FileItem(file);
		String ext = item.getExt();
		
		if (ext.length() == 0) {
			isValidFile = false;
			
		} else if (ext.equals("tmp")) {
			isValidFile = false;
			
		} else {
			try {
				Integer.parseInt(ext);
				isValidFile = false;

			} catch(NumberFormatException e) {
				isValidFile = true;
			}
		}
		return isValidFile;
	}
	
	/**
	 * Sets each item's date text, then inserts one header item before each run of equal dates,
	 * e.g. dates [A, A, B] become [header A, A, A, header B, B].
	 */
	private void setDateTitleBar() {
		
		String strTitleDate = null;
		
		for (FileItem ft : mRecentFileList) {
			ft.setDateStr(getLastModifyDate(ft.getFile()));
		}
		
		for (int i = 0; i < mRecentFileList.size(); i++) {
			FileItem fileItem = mRecentFileList.get(i);
			if (!fileItem.getDateStr().equals(strTitleDate)) {
				strTitleDate = fileItem.getDateStr();
				
				FileItem dateItem = new FileItem(strTitleDate);
				int location = i;
				// The inner loop moves i to the first item with a new date; inserting at location
				// shifts that item to i+1, which the outer loop's i++ then lands on.
				for (; i < mRecentFileList.size(); i++) {
					FileItem fileItem1 = mRecentFileList.get(i);
					if (!fileItem1.getDateStr().equals(strTitleDate)) {
						break;
					}
					dateItem.addList(fileItem1);
				}
				mRecentFileList.add(location, dateItem);
			}
		}
	}
	
	/**
	 * Uses the device's short date format for the app context, so grouping follows the locale's
	 * day boundary text.
	 */
	public String getLastModifyDate(File file) {
		Date modDate = new Date(file.lastModified());
		return DateFormat.getDateFormat(global).format(modDate);
	}

	
	/**
	 * Adds every file whose extension equals, ignoring case, one entry of the comma-separated
	 * fileType; a null or empty fileType adds nothing but the tree is still walked.
	 */
	private void collectionSearch(List<FileItem> searchedFileList, String dir, String fileType) {
	    File root_dir = new File(dir);
		if(root_dir.isHidden() && !global.getSettingDB().getProperty_Hidden()) {
			return;
		}
	    File[] list = root_dir.listFiles();
	    FileItem ft;
	    
		if (list == null || !root_dir.canRead()) {
				return;
		}
	     
	    for (File check : list) {
			if(check.isHidden() && !global.getSettingDB().getProperty_Hidden()) {
					continue;
			}
	         if (check.isFile()) {
	        	ft = new FileItem(check);
	 			if(fileType != null && fileType.length() > 0) {
	 				String[] fileTypes = fileType.split(",");
	 				for(String fType:fileTypes) {
	 					if(ft.getExt().toLowerCase().equals(fType.toLowerCase())) {
	 						searchedFileList.add(ft);
	 					}
	 				}
	 			}
	         } else if (check.isDirectory() && check.canRead() && (!dir.equals("/"))) {
	        	 
	        	 // Subfolders of "/" are not descended into, which keeps a search started at the
	        	 // file system root to one level.
	        	 collectionSearch(searchedFileList, check.getAbsolutePath(), fileType);
	         }
	         // Breaks out of this level; each parent level also checks the flag after its
	         // recursive call, so a cancel unwinds the whole walk.
	         if(mIsCancel) {
	     		break;
	     	}
	     }
	}
	
	/**
	 * External root first, then internal, then OTG when mounted; a root stored as "unmounted" has
	 * no files to list and adds nothing. The result is sorted by the image sort settings.
	 */
	public synchronized List<FileItem> refreshImageFileList(Context context) {
		if(!currentFileList.isEmpty()) {
			currentFileList.clear();
		}
		ExtManager extLoader = new ExtManager(context.getResources());
	 	collectionSearch(currentFileList, getExternalHomeDir(), commaSeparatedString(extLoader.loadExtImages()));
	 	collectionSearch(currentFileList, getInternalHomeDir(), commaSeparatedString(extLoader.loadExtImages()));
	 	if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
	 		String otgMemoryState = Environment.getOTGStorageState();
	 		if (Environment.MEDIA_MOUNTED.equals(otgMemoryState)) {
	 			collectionSearch(currentFileList, getOTGHomeDir(), commaSeparatedString(extLoader.loadExtImages()));
	 		}
	 	}
		FileSort.sort(currentFileList, global.getSettingDB().isImgAscendingSort(), global.getSettingDB().getImgSortTypeIndex());
		return Collections.unmodifiableList(currentFileList);
	}
	
	/**
	 * Same scan order as the image search, with movie extensions and the movie sort settings.
	 */
	public synchronized List<FileItem> refreshMovieFileList(Context context) {
		if(!currentFileList.isEmpty()) {
			currentFileList.clear();
		}
		ExtManager extLoader = new ExtManager(context.getResources());
		collectionSearch(currentFileList, getExternalHomeDir(), commaSeparatedString(extLoader.loadExtMovies()));
		collectionSearch(currentFileList, getInternalHomeDir(), commaSeparatedString(extLoader.loadExtMovies()));
		if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
	 		String otgMemoryState = Environment.getOTGStorageState();
	 		if (Environment.MEDIA_MOUNTED.equals(otgMemoryState)) {
	 			collectionSearch(currentFileList, getOTGHomeDir(), commaSeparatedString(extLoader.loadExtMovies()));
	 		}
	 	}
		FileSort.sort(currentFileList, global.getSettingDB().isMovieAscendingSort(), global.getSettingDB().getMovieSortTypeIndex());
		return Collections.unmodifiableList(currentFileList);
	}
	
	/**
	 * Same scan order, with music extensions and the music sort settings.
	 */
	public synchronized List<FileItem> refreshMusicFileList(Context context) {
		if(!currentFileList.isEmpty()) {
			currentFileList.clear();
		}
		ExtManager extLoader = new ExtManager(context.getResources());
		collectionSearch(currentFileList, getExternalHomeDir(), commaSeparatedString(extLoader.loadExtMusic()));
		collectionSearch(currentFileList, getInternalHomeDir(), commaSeparatedString(extLoader.loadExtMusic()));
		if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
	 		String otgMemoryState = Environment.getOTGStorageState();
	 		if (Environment.MEDIA_MOUNTED.equals(otgMemoryState)) {
	 			collectionSearch(currentFileList, getOTGHomeDir(), commaSeparatedString(extLoader.loadExtMusic()));
	 		}
	 	}
		FileSort.sort(currentFileList, global.getSettingDB().isMusicAscendingSort(), global.getSettingDB().getMusicSortTypeIndex());
		return Collections.unmodifiableList(currentFileList);
	}
	
	/**
	 * Same scan order, with document extensions and the document sort settings.
	 */
	public synchronized List<FileItem> refreshDocFileList(Context context) {
		if(!currentFileList.isEmpty()) {
			currentFileList.clear();
		}
		ExtManager extLoader = new ExtManager(context.getResources());
		collectionSearch(currentFileList, getExternalHomeDir(), commaSeparatedString(extLoader.loadExtDocs()));
		collectionSearch(currentFileList, getInternalHomeDir(), commaSeparatedString(extLoader.loadExtDocs()));
		if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
	 		String otgMemoryState = Environment.getOTGStorageState();
	 		if (Environment.MEDIA_MOUNTED.equals(otgMemoryState)) {
	 			collectionSearch(currentFileList, getOTGHomeDir(), commaSeparatedString(extLoader.loadExtDocs()));
	 		}
	 	}
		FileSort.sort(currentFileList, global.getSettingDB().isDocAscendingSort(), global.getSettingDB().getDocSortTypeIndex());
		return Collections.unmodifiableList(currentFileList);
	}
	
	/**
	 * Same scan order, matching only the "apk" extension, sorted by the APK settings.
	 */
	public synchronized List<FileItem> refreshAPKFileList(Context context) {
		if(!currentFileList.isEmpty()) {
			currentFileList.clear();
		}
		
		String[] apk ={"apk"};
		collectionSearch(currentFileList, getExternalHomeDir(), commaSeparatedString(apk));
		collectionSearch(currentFileList, getInternalHomeDir(), commaSeparatedString(apk));
		if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
	 		String otgMemoryState = Environment.getOTGStorageState();
	 		if (Environment.MEDIA_MOUNTED.equals(otgMemoryState)) {
	 			collectionSearch(currentFileList, getOTGHomeDir(), commaSeparatedString(apk));
	 		}
	 	}
		FileSort.sort(currentFileList, global.getSettingDB().isApkAscendingSort(), global.getSettingDB().getApkSortTypeIndex());
		return Collections.unmodifiableList(currentFileList);
	}
	

	/**
	 * Joins without a trailing comma, e.g. {"jpg","png"} gives "jpg,png"; an empty array gives "",
	 * which matches nothing.
	 */
	private String commaSeparatedString(String[] exts) {
		StringBuilder strBuilder = new StringBuilder();
		for(int i = 0; i < exts.length; i++) {
			strBuilder.append(exts[i]);
			if(i < exts.length - 1) {
				strBuilder.append(",");
			}
		}
		return strBuilder.toString();
	}

	/**
	 * Runs renameMediaScan off the calling thread for the path given at construction.
	 */
	private class RenameMediaScanThread extends Thread {
		private String mFilePath;
		private boolean mIsDelete;
		
		public RenameMediaScanThread(String filePath, boolean isDelete) {
			mFilePath = filePath;
			mIsDelete = isDelete;
		}
		
		@Override
		public void run() {
			super.run();
			
			renameMediaScan(mFilePath, mIsDelete);
		}
		
	}
	
	/**
	 * The walk happens once in the constructor; the getters only read the totals, so a new
	 * instance is needed for fresh numbers.
	 */
	private class DirSizeCalculator {
		private long totalDirSize;
		private int totalFileNum;
		private int totalDirNum;
		
		private DirSizeCalculator(String path) {
			getDirSize(new File(path));
		}
		
		private DirSizeCalculator(File file) {
			getDirSize(file);
		}
		
		/**
		 * @return Dir Size
		 */
		public long getDirSize() {
			return totalDirSize;
		}
		
		/**
		 * @return File Num
		 */
		public int getFileNum() {
			return totalFileNum;
		}
		
		public int getDirNum() {
			return totalDirNum;
		}
		
		public int[] getDirFileNum() {
			return new int[] {totalDirNum, totalFileNum};
		}
		
		/**
		 * The starting folder itself is not counted; unreadable entries are skipped. E.g. a folder
		 * holding a.txt (100 bytes) and sub/ with b.txt (50 bytes) gives size 150, 2 files, 1
		 * folder.
		 */
		private void getDirSize(File path) {
			File[] list = path.listFiles();
			
			if(list != null) {
				int len = list.length;
				for(int i = 0; i < len; i++) {
					if(list[i].isFile() && list[i].canRead()) {
						totalDirSize += list[i].length();
						totalFileNum++; 
					}
					else if(list[i].isDirectory() && list[i].canRead()) {
						getDirSize(list[i]);
						totalDirNum++;
					}
				}
			}
		}
	}
	
	/**
	 * Attached to name inputs; it vets only the text being inserted, so a rejected symbol never
	 * reaches the field.
	 */
	public InputFilter fileNameFilter = new InputFilter() { 

	    @Override
	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) { 
	        // The character class holds / \ : * ? " < > |; any one of them anywhere in the
	        // inserted text matches.
	        Pattern pattern = Pattern.compile(".*[/\\\\:*?\"<>|].*"); 
	        if(pattern.matcher(source).matches()){
	        	// The toast is created on first rejection and reused afterwards, so repeated bad
	        	// input updates one toast.
	        	if(filterToast == null) {
	        		filterToast = new CustomToast(global);
	        	}
	        	filterToast.setText(global.getString(R.string.cannot_contain_symbols));
				filterToast.show();
	            // Returning "" drops the inserted text; null keeps it as typed.
	            return "";
	        } 
	            return null; 
	    } 
	};

}// END OF CLASS
