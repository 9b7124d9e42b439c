/*
 * Application subclass that holds the app's shared state, which activities reach by casting the
 * application context. In onCreate it decodes the file-type icon bitmaps and a few drawables once,
 * and reads the OTG and MTP feature flags from boolean resources. It also creates the FileManager,
 * SettingDB, MtpManager and a one-slot search-list backup. The feature flags are static, so
 * getFeature gives false for both until onCreate has run. isValidName checks a new file or folder
 * name against the MtpManager's device when MTP mode is selected, and against the local file
 * system otherwise.
 */
package com.almero.filemanager_extend;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.almero.filemanager_extend.mtphost.MtpManager;
import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.search.engine.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Global extends Application {
	//Debug
	final public static boolean DEBUG = false;
	final public static String TAG = "Filemanager";
	
	/**
	 * Indices accepted by getFeature; any other value makes it return false.
	 */
	public static final int FEATURE_INDEX_OTG_STORAGE = 0;
	public static final int FEATURE_INDEX_MTP_STORAGE = 1;
	
	/**
	 * Negative result codes of isValidName, which returns 0 for a usable name.
	 */
	final public static int ZERO_LENGTH = -1;
	final public static int ONLY_DOT = -2;
	final public static int START_DOT = -3;
	final public static int FINISH_DOT = -4;
	final public static int ALREADY_EXIST = -5;

	private static boolean FEATURE_OTG_STORAGE = false;
	private static boolean FEATURE_MTP_STORAGE = false;
	
    /**
     * Parallel to FileExtResList: extension i uses drawable i, so both arrays must gain or lose
     * entries at the same position. Lookups are exact and case-sensitive, so "JPG" finds no icon
     * while "jpg" and "jpeg" share one drawable.
     */
    private static String[] FileExtList = {
        "png", "jpg", "jpeg", "gif", "bmp", "tif", "tiff",
        "zip",
        "3gp", "acc", "apk", "doc", "docx",
        "flac", "hwp",
        "imy",
        "m4a", "mid", "mp3", "mp4", "mxmf",
        "ogg", "ota",
        "pdf", "ppt", "pptx",
        "rtf", "rtttl", "rtx",
        "ts",
        "txt",
        "wav", "webm",
        "xls", "xlsx", "xmf",
        "avi", "mkv", "skm", "wmv",
        "default", "frame", "video", "audio",
        "psf", "dhf"
        };

	private static int[] FileExtResList = {
	    R.drawable.file_icon_png, R.drawable.file_icon_jpg, R.drawable.file_icon_jpg,
	    R.drawable.file_icon_gif, R.drawable.file_icon_bmp, R.drawable.file_icon_tif,
	    R.drawable.file_icon_tiff,
	    R.drawable.file_icon_zip,
	    R.drawable.file_icon_3gp, R.drawable.file_icon_acc, R.drawable.file_icon_apk,
	    R.drawable.file_icon_doc, R.drawable.file_icon_docx,
	    R.drawable.file_icon_flac, R.drawable.file_icon_hwp,
	    R.drawable.file_icon_imy,
	    R.drawable.file_icon_m4a, R.drawable.file_icon_mid, R.drawable.file_icon_mp3,
	    R.drawable.file_icon_mp4, R.drawable.file_icon_mxmf,
	    R.drawable.file_icon_ogg, R.drawable.file_icon_ota,
	    R.drawable.file_icon_pdf, R.drawable.file_icon_ppt, R.drawable.file_icon_pptx,
	    R.drawable.file_icon_rtf, R.drawable.file_icon_rtttl, R.drawable.file_icon_rtx,
	    R.drawable.file_icon_ts,
	    R.drawable.file_icon_txt,
	    R.drawable.file_icon_wav, R.drawable.file_icon_webm, 
	    R.drawable.file_icon_xls, R.drawable.file_icon_xlsx,
	    R.drawable.file_icon_xmf,
	    R.drawable.file_icon_avi, R.drawable.file_icon_mkv, R.drawable.file_icon_skm, 
	    R.drawable.file_icon_wmv,
	    R.drawable.file_icon_default, R.drawable.frame_thumb_default, 
	    R.drawable.file_icon_video, R.drawable.file_icon_audio,
	    R.drawable.file_icon_psf, R.drawable.file_icon_dhf
  	};

	private static int[] DrawableResList = {
		R.drawable.actionbar_icon_addbookmark_b, R.drawable.actionbar_icon_addbookmark_w
  	};

	/**
	 * Build.MODEL values for which OTG is switched off even when the resource enables it.
	 */
	private static String[] NoOTG_ModelList = {
		"IM-A800S", "IM-A810S", "IM-A810K", "IM-A820L"
  	};

	/**
	 * Indexed like FileExtList; filled by initPreloadIcon and emptied by finalizePreloadIcon.
	 */
	private Bitmap[] FileIconList = null;
	
	/**
	 * Indexed like DrawableResList.
	 */
	private Drawable[] DrawableList = null;
	
	private FileManager fileManager;
	private SettingDB settingDB;

	private MtpManager mtpManager;
	
	private BackupSearchList backupSearchList;
	
	@Override
	public void onCreate() {
		System.out.println("Application:onCreate");
		super.onCreate();
		initPreloadIcon();
		initPreloadDrawable();
		
		
		FEATURE_OTG_STORAGE = getApplicationContext().getResources().getBoolean(R.bool.otg_storage);

		FEATURE_MTP_STORAGE = getApplicationContext().getResources().getBoolean(R.bool.mtp_storage);
		
		// OTG stays enabled only if the resource turns it on and the model is not in
		// NoOTG_ModelList.
		if( FEATURE_OTG_STORAGE == true )
			if( isUnsupportedOTG() == true )
				FEATURE_OTG_STORAGE = false;
			
		settingDB = new SettingDB(getApplicationContext());
		
		fileManager = new FileManager(this);
		backupSearchList = new BackupSearchList();
		// The manager gets the application itself; createMtpManager swaps in a new instance, and
		// callers that kept the old reference go on using the old one.
		mtpManager = new MtpManager(this);
	}
	
	public void createMtpManager() {
		mtpManager = new MtpManager(this);
	}

	public static boolean getFeature(int feature) {
		boolean feature_return = false;
		
		if( feature == FEATURE_INDEX_OTG_STORAGE) {
			feature_return = FEATURE_OTG_STORAGE;
		}
		else if( feature == FEATURE_INDEX_MTP_STORAGE) {
			feature_return = FEATURE_MTP_STORAGE;
		}
		return feature_return;
	}
	
	private void initPreloadIcon() {
		// Releasing first lets this method run again without leaking the previous bitmaps.
		finalizePreloadIcon();
		
		FileIconList = new Bitmap[FileExtList.length];
		
		for( int i = 0; i < FileExtList.length; i++) {
			// FileExtList's length drives the loop, so FileExtResList needs at least as many
			// entries.
			FileIconList[i] = BitmapFactory.decodeResource(getResources(), FileExtResList[i]);
		}
	}
	
	/**
	 * Linear search that leaves id equal to the list length when nothing matches, which gives
	 * null. For example, "pdf" stops at index 23. The returned bitmap is the shared preloaded one,
	 * not a copy.
	 */
	public Bitmap getFileIconBitmap(String extName) {
		Bitmap retBitmap = null;
		int id = 0;

		if( (extName != null) && (extName.length() > 0)) {
			for( id = 0; id < FileExtList.length; id++) {
				if( FileExtList[id].equals(extName) == true )
					break;
			}
			if( id < FileExtList.length)
				retBitmap = FileIconList[id];
		}
		
		return retBitmap;
	}
	
	private void finalizePreloadIcon() {
		if( FileIconList != null) {
			for( int i = 0; i < FileExtList.length; i++) {
				if( FileIconList[i] != null) {
					// recycle frees the pixel memory; any bitmap handed out earlier by
					// getFileIconBitmap becomes unusable.
					FileIconList[i].recycle();
					FileIconList[i] = null;
				}
			}
			
			FileIconList = null;
		}
	}

	private void initPreloadDrawable() {
		finalizePreloadDrawable();
		
		DrawableList = new Drawable[DrawableResList.length];
		
		for( int i = 0; i < DrawableResList.length; i++) {
			DrawableList[i] = getResources().getDrawable(DrawableResList[i]);
		}
	}
	
	/**
	 * Exact, case-sensitive comparison of the full model string.
	 */
	private boolean isUnsupportedOTG() {
		boolean isUnsupportedOTG = false;
		String devices_name = Build.MODEL;
	
		for( int i = 0; i < NoOTG_ModelList.length; i++) {
			if( NoOTG_ModelList[i].equals(devices_name) == true ) {
				isUnsupportedOTG = true;
				break;
			}
		}
		return isUnsupportedOTG;
	}
	
	/**
	 * Serves only the preloaded ids in DrawableResList. Any other id, or one of zero or below,
	 * gives null instead of loading the resource.
	 */
	public Drawable getPreloadDrawable(int resID) {
		Drawable retDrawable = null;
		int id = 0;

		if( resID >  0) {
			for( id = 0; id < DrawableResList.length; id++) {
				if( DrawableResList[id] == resID)
					break;
			}
			if( id < DrawableResList.length)
				retDrawable = DrawableList[id];
		}
		
		return retDrawable;
	}
	
	private void finalizePreloadDrawable() {
		if( DrawableList != null) {
			for( int i = 0; i < DrawableResList.length; i++) {
				if( DrawableList[i] != null) {
					// The drawables are only dereferenced, not released as the bitmaps are.
					DrawableList[i] = null;
				}
			}
			DrawableList = null;
		}
	}

	/**
	 * Returns 0 when the trimmed name may be used, else the first failing rule in this order:
	 * empty, dots only ("..") as ONLY_DOT, leading dot (".abc") as START_DOT, trailing dot
	 * ("abc.") as FINISH_DOT, then ALREADY_EXIST. The order matters because ".." also matches the
	 * leading-dot pattern. "a.b" passes all dot rules.
	 */
	public int isValidName(String folderPath, String rawName) {
		File newFile;
		int validResult = 0;
		Pattern ps1,ps2,ps3;
		
		// Trimming first makes a name of only spaces count as ZERO_LENGTH.
		String newName = Global.trimFolderName(rawName);
		
		if( newName.length() <= 0) {
			validResult = ZERO_LENGTH;
		}
		else {
			ps1 = Pattern.compile("\\.+");
			if( ps1.matcher(newName).matches() == true ) {
				validResult = ONLY_DOT;
			}
			else {
				// One or more dots followed by anything, such as ".abc".
				ps2 = Pattern.compile("\\.+.+");
				if( ps2.matcher(newName).matches() == true ) {
					validResult = START_DOT;
				}
				else {
					// Dots only at the end, such as "abc." or "abc..".
					ps3 =  Pattern.compile(".+\\.+");
					if( ps3.matcher(newName).matches() == true ) {
						validResult = FINISH_DOT;
					}
					else {
						// In MTP mode the name is checked on the connected device instead of the local file system
						if( getMtpManager().getMtpModeSelected() ) {
							// Only the name is passed here; folderPath plays no part in the MTP
							// check.
							if( getMtpManager().exists(newName) ) {
								return ALREADY_EXIST;
							}
						} else {
							// The name is joined to folderPath with "/", and the test asks only
							// whether anything already exists at that path.
							newFile = new File(folderPath + "/" + newName);
							if( newFile.exists() == true) {
								
								validResult = ALREADY_EXIST;
							}
						}
					}
				}
			}
		}
		return validResult;
	}
	
	
	/**
	 * Never returns null. A null, empty or all-space input gives "", and "  doc " gives "doc".
	 */
	public static String trimFolderName(String inName) {
		String retName = "";
		
		if( inName != null) {
			if( inName.length() > 0) {
				String avoidName = inName.trim();
				if( (avoidName != null) && (avoidName.length() > 0)) {
					retName = avoidName;
				}
			}
		}
		
		return retName;
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Drawables are released before the icon bitmaps.
		finalizePreloadDrawable();
		finalizePreloadIcon();
		
		super.finalize();
	}
	
    public FileManager getFileManager() {
        return fileManager;
    }
    
    public SettingDB getSettingDB() {
    	return settingDB;
    }
    
	/**
	 * Holds a single saved search result. saveList appends, which is why saveSearchList clears it
	 * first.
	 */
	private class BackupSearchList {

		List<FileItem> mList = new ArrayList<FileItem>();
		
		public BackupSearchList() {
		}

		void saveList(List<FileItem> searchList) {
			mList.addAll(searchList);
		}
		
		List<FileItem> restoreList() {
			return mList;
		}
		
		void clearList() {
			mList.clear();
		}
	}

	/**
	 * The items are copied into the backup's own list, so later adds or removes on the caller's
	 * list do not change what was saved.
	 */
	public void saveSearchList(List<FileItem> searchList) {
		backupSearchList.clearList();
		backupSearchList.saveList(searchList);
	}
	
	/**
	 * Restoring can be done only once: the caller gets a copy, the backup is then emptied, and a
	 * second call returns an empty list.
	 */
	public List<FileItem> restoreSearchList() {
		List<FileItem> tempList = new ArrayList<FileItem>();
		tempList.addAll(backupSearchList.restoreList());
		backupSearchList.clearList();
		return tempList;
	}
	
	public MtpManager getMtpManager() {
		return mtpManager;
	}
}
