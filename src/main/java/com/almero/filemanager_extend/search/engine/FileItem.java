/*
 * Wraps one entry of the file list, which is one of three kinds picked by the constructor: a local
 * java.io.File, an MTP object described by an MtpObjectInfo, or a date header that holds child
 * items in its own list. Name, size and modified date are copied into shared fields at
 * construction, so sorting and display read them the same way for local and MTP items.
 * isDirectory, isFile and the MTP getters branch on whether mMtpObjInfo is set or the item is a
 * date header. Type checks and getMimeType work from the extension taken by extractExtFrom, and a
 * Parcel carries the flags, file, extension, date string and attribute string.
 */
package com.almero.filemanager_extend.search.engine;

import android.media.MediaMetadataRetriever;
import android.mtp.MtpConstants;
import android.mtp.MtpObjectInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.almero.filemanager_extend.AdditionalMimeType;
import com.almero.filemanager_extend.mtphost.Path;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileItem implements Parcelable {

    /**
     * MTP-only fields, filled by the MTP constructor; for local and date items they stay at 0 or
     * null.
     */
    private Path mMtpPath;
    private int mMtpFormat;
    private int mMtpObjectId;
    private int mMtpThumbSize;
    private long mMtpDateTaken;

    private File file;
    private String ext;
    /**
     * Flags are stored as bytes compared against BOOL_TRUE and BOOL_FALSE so they can be written
     * with Parcel.writeByte; a flag never set is 0, which reads as false.
     */
    private byte isFavorite;
    private byte isSelected;
    private byte isNewlyCreated;
    private byte isEmpty;
    private byte mIsDateItem;
    private byte mIsHidden;
    private String attrString;

    // for date
    private String mDateStr;
    /**
     * Children grouped under a date header; only the date constructor creates this list, so
     * addList does nothing on other items.
     */
    private List<FileItem> mList;

    // for mtp
    private MtpObjectInfo mMtpObjInfo;
    /**
     * Shared size, date and name read by getSize, getDate, getFileName and FileSort, filled from
     * either the File or the MtpObjectInfo; date headers leave them at 0 and null.
     */
    private long mSize;
    private long mDateModified;
    private String mFileName;

    /**
     * One retriever shared by every FileItem; is3gpFileVideo points it at a new path on each call.
     */
    private static MediaMetadataRetriever retriever = new MediaMetadataRetriever() ;

    private static byte BOOL_TRUE = 1;
    private static byte BOOL_FALSE = 0;

    /**
     * Rebuilds items through the Parcel constructor, which reads fields in the order writeToParcel
     * wrote them.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public FileItem createFromParcel(Parcel in) {
            return new FileItem(in);
        }

        public FileItem[] newArray(int size) {
            return new FileItem[size];
        }
    };

    // for Local
    public FileItem(File file) {
        // Leaving mMtpObjInfo null is what sends isDirectory and isFile down the local branch.
        mMtpObjInfo = null;

        this.file = file;
        ext = extractExtFrom(file.getName());
        isSelected = BOOL_FALSE;
        mIsDateItem = BOOL_FALSE;
        mList = null;
        mIsHidden = BOOL_FALSE;

        mDateModified = file.lastModified();
        mFileName = file.getName();
        mSize = file.length();

        // File.list returns null when the path isn't a directory or can't be listed, so plain
        // files and unreadable directories are marked empty along with directories that have no
        // children.
        String[] child = file.list();
        if (child == null || child.length == 0) {
            isEmpty = BOOL_TRUE;
        } else {
            isEmpty = BOOL_FALSE;
        }

    }

    // for date
    public FileItem(String date) {
        // With no file and an empty extension, every isXxxFile check returns false for a header,
        // and isDirectory and isFile skip the file because mIsDateItem is set.
        file = null;
        ext = "";
        mMtpObjInfo = null;
        isSelected = BOOL_FALSE;
        mIsDateItem = BOOL_TRUE;

        mDateStr = date;
        mList = new ArrayList<FileItem>();
        mIsHidden = BOOL_FALSE;
    }

    // for MTP
    public FileItem(MtpObjectInfo mtpObjInfo, int deviceId, Path mtpPath) {
        file = null;

        mMtpObjInfo = mtpObjInfo;
        mMtpFormat = mtpObjInfo.getFormat();
        mMtpObjectId = mtpObjInfo.getObjectHandle();
        mMtpDateTaken = mtpObjInfo.getDateCreated();
        mMtpThumbSize = mtpObjInfo.getThumbCompressedSize();
        mMtpPath = mtpPath;

        mFileName = mtpObjInfo.getName();
        mSize = mtpObjInfo.getCompressedSize();
        mDateModified = mtpObjInfo.getDateModified();
        ext = extractExtFrom(mtpObjInfo.getName());
        // Called last so the path object receives an item whose fields are all set; mtpPath must
        // not be null.
        mMtpPath.setObject(this);
    }

    /**
     * Only the fields written by writeToParcel come back; the MTP fields, name, size and modified
     * date keep their defaults.
     */
    public FileItem(Parcel in) {
        readFromParcel(in);
    }

    public void setEmptyDir(boolean isEmpty) {
        if (isEmpty) {
            this.isEmpty = BOOL_TRUE;
        } else {
            this.isEmpty = BOOL_FALSE;
        }
    }

    public void setHidden(boolean isHidden) {
        if (isHidden) {
            mIsHidden = BOOL_TRUE;
        } else {
            mIsHidden = BOOL_FALSE;
        }
    }

    public boolean isEmptyDir() {
        return (isEmpty == BOOL_TRUE);
    }

    public String getAttrString() {
        return attrString;
     }

     public void setAttrString(String attrString) {
         this.attrString = attrString;
     }

    public Long getSize() {
        return mSize;
    }




    public String getFileName() {
        return mFileName;
    }

    public String getExt() {
        return ext;
    }

    public Long getDate() {
        return mDateModified;
    }

    public File getFile() {
        return file;
    }

    public String getDateStr() {
        return mDateStr;
    }

    public List<FileItem> getList() {
        return mList;
    }

    public void setMtpObjInfo(MtpObjectInfo item) {
        mMtpObjInfo = item;
    }

    public MtpObjectInfo getMtpObjInfo() {
        return mMtpObjInfo;
    }

    public Path getMtpPath() {
        return mMtpPath;
    }

    public int getMtpFormat() {
        return mMtpFormat;
    }

    /**
     * Reads from the current mMtpObjInfo, so it follows setMtpObjInfo; local and date items have
     * no info and get 0.
     */
    public int getThumbSize() {
        int retValue = 0;
        if (mMtpObjInfo != null) {
            retValue = mMtpObjInfo.getThumbCompressedSize();
        }
        return retValue;
    }

    /**
     * Only MTP objects in EXIF JPEG format report a thumbnail; local items keep mMtpFormat at 0,
     * which doesn't match, so they return false.
     */
    public boolean hasThumbnail() {
        boolean result = false;
        if (mMtpFormat == MtpConstants.FORMAT_EXIF_JPEG) {
            result = true;
        }
        return result;
    }

    public int getMtpObjHandle() {
        return mMtpObjectId;
    }

    public boolean isHidden() {
        return (mIsHidden == BOOL_TRUE);
    }

    public boolean isDateItem(){
        return (mIsDateItem == BOOL_TRUE);
    }

    /**
     * Case-insensitive match against a fixed list; DCF and AK3G appear both here and in
     * isVideoFile, so both checks can be true for one item.
     */
    public boolean isMusicFile() {
        return (ext.equalsIgnoreCase("mp3")
                || ext.equalsIgnoreCase("m4a")
                || ext.equalsIgnoreCase("wav")
                || ext.equalsIgnoreCase("ogg")
                || ext.equalsIgnoreCase("mid")
                || ext.equalsIgnoreCase("flac")
                || ext.equalsIgnoreCase("xmf")
                || ext.equalsIgnoreCase("mxmf")
                || ext.equalsIgnoreCase("aac")
                || ext.equalsIgnoreCase("AMR")
                || ext.equalsIgnoreCase("AWB")
                || ext.equalsIgnoreCase("QCP")
                || ext.equalsIgnoreCase("MKA")
                || ext.equalsIgnoreCase("3GPA")
                || ext.equalsIgnoreCase("AC3")
                || ext.equalsIgnoreCase("QCP")
                || ext.equalsIgnoreCase("EC3")
                || ext.equalsIgnoreCase("DTS")
                || ext.equalsIgnoreCase("DTSHD")
                || ext.equalsIgnoreCase("CPT")
                || ext.equalsIgnoreCase("DCF")
                || ext.equalsIgnoreCase("AK3G")
                || ext.equalsIgnoreCase("midi")
                || ext.equalsIgnoreCase("SMF")
                || ext.equalsIgnoreCase("IMY")
                || ext.equalsIgnoreCase("WMA")
                || ext.equalsIgnoreCase("SPMID"));
    }

    public boolean isImageFile() {
        return (ext.equalsIgnoreCase("jpg")
                || ext.equalsIgnoreCase("gif")
                || ext.equalsIgnoreCase("png")
                || ext.equalsIgnoreCase("bmp")
                || ext.equalsIgnoreCase("jpeg")
                || ext.equalsIgnoreCase("tiff")
                || ext.equalsIgnoreCase("tif"));
    }

    public boolean isVideoFile() {
        return (ext.equalsIgnoreCase("3gp")
                || ext.equalsIgnoreCase("m4v")
                || ext.equalsIgnoreCase("wmv")
                || ext.equalsIgnoreCase("mp4")
                || ext.equalsIgnoreCase("mkv")
                || ext.equalsIgnoreCase("avi")
                || ext.equalsIgnoreCase("skm")
                || ext.equalsIgnoreCase("ts")
                || ext.equalsIgnoreCase("divx")
                || ext.equalsIgnoreCase("k3g")
                || ext.equalsIgnoreCase("flv")
                || ext.equalsIgnoreCase("3GPP")
                || ext.equalsIgnoreCase("3G2")
                || ext.equalsIgnoreCase("3GPP2")
                || ext.equalsIgnoreCase("asf")
                || ext.equalsIgnoreCase("DCF")
                || ext.equalsIgnoreCase("AK3G")
                || ext.equalsIgnoreCase("MPEG")
                || ext.equalsIgnoreCase("MPG")|| ext.equalsIgnoreCase("webm"));
    }

    public boolean isApplicationFile() {
        return (ext.equalsIgnoreCase("apk"));
    }

    public boolean isHtmlFile() {
        return (ext.equalsIgnoreCase("html"));
    }

    public boolean isTxtFile() {
        return (ext.equalsIgnoreCase("txt"));
    }

    /**
     * MTP items are directories when their format is an association, the MTP folder type; date
     * headers are never directories; local items ask the file system.
     */
    public boolean isDirectory() {
        boolean result = false;
        // MTP
        if (mMtpObjInfo != null) {
            if (mMtpFormat == MtpConstants.FORMAT_ASSOCIATION) {
                result = true;
            }
        } else if(mIsDateItem != BOOL_TRUE){
            // Local
            result = file.isDirectory();
        }
        return result;
    }

    /**
     * For MTP items this is the exact opposite of isDirectory; a date header is neither, and so is
     * a local path that no longer exists.
     */
    public boolean isFile() {
        boolean result = false;
        if (mMtpObjInfo != null) {
            if (mMtpFormat != MtpConstants.FORMAT_ASSOCIATION) {
                result = true;
            }
        } else if(mIsDateItem != BOOL_TRUE){
            result = file.isFile();
        }
        return result;
    }

    /**
     * file is null for MTP and date items, so this and exists throw NullPointerException on them;
     * call them only for local items.
     */
    public boolean canRead() {
        // only Local
        return file.canRead();
    }

    public boolean exists() {
        // only Local
        return file.exists();
    }

    public void setFavoritesDir(boolean isFav) {
        if (isFav) {
            this.isFavorite = BOOL_TRUE;
        } else {
            this.isFavorite = BOOL_FALSE;
        }
    }

    public boolean isFavoritesDir() {
        return (isFavorite == BOOL_TRUE);
    }

    /**
     * Only the File and extension change; mFileName, mSize and mDateModified keep their
     * construction values, so getFileName and FileSort still see the earlier ones.
     */
    public void replaceItem(File file) {
        this.file = file;
        ext = extractExtFrom(file.getName());
    }

    public void setSelectItem(boolean isSetSelect) {
        if (isSetSelect){
            this.isSelected = BOOL_TRUE;
        } else {
            this.isSelected = BOOL_FALSE;
        }
    }

    public boolean isSelectedItem() {
        return (isSelected == BOOL_TRUE);
    }

    public boolean isNewlyCreated() {
        return (isNewlyCreated == BOOL_TRUE);
    }

    public void setNewlyCreated(boolean isNewCreated){
        if (isNewCreated){
            this.isNewlyCreated = BOOL_TRUE;
        } else {
            this.isNewlyCreated = BOOL_FALSE;
        }
    }

    // for date

    public void setDateStr(String dateStr) {
        mDateStr = dateStr;
    }

    /**
     * Items other than date headers have no list, and the add is silently skipped for them.
     */
    public void addList(FileItem item) {
        if ( mList != null ) {
            mList.add(item);
        }
    }

    /**
     * Only the object handle and creation date are refreshed; name, size, modified date, format
     * and mMtpObjInfo stay as they were.
     */
    public void updateMtpContent(MtpObjectInfo info) {
        if (mMtpObjectId != info.getObjectHandle() || mMtpDateTaken != info.getDateCreated()) {
            mMtpObjectId = info.getObjectHandle();
            mMtpDateTaken = info.getDateCreated();
        }
    }

    /**
     * Checks in order: 3gp is probed for a video track, the listed video extensions all map to
     * video/3gpp, hwp has a fixed type, and anything else goes to Android's MimeTypeMap and then
     * AdditionalMimeType with the extension lower-cased. An extension neither table knows ends as
     * an empty string, never null.
     */
    public String getMimeType() {
        String type = new String();
        if (ext.equalsIgnoreCase("3gp")) {
            if (is3gpFileVideo(file)) {
                type = "video/3gpp";
            } else {
                type = "audio/3gpp";
            }
        } else if (ext.equalsIgnoreCase("m4v")
            || ext.equalsIgnoreCase("wmv")
            || ext.equalsIgnoreCase("mp4")
            || ext.equalsIgnoreCase("mkv")
            || ext.equalsIgnoreCase("avi")
            || ext.equalsIgnoreCase("skm")
            || ext.equalsIgnoreCase("ts")
            || ext.equalsIgnoreCase("divx")
            || ext.equalsIgnoreCase("k3g")
            || ext.equalsIgnoreCase("flv")
            || ext.equalsIgnoreCase("3GPP")
            || ext.equalsIgnoreCase("3G2")
            || ext.equalsIgnoreCase("3GPP2")
            || ext.equalsIgnoreCase("asf")
            || ext.equalsIgnoreCase("DCF")
            || ext.equalsIgnoreCase("AK3G")
            || ext.equalsIgnoreCase("MPEG")
            || ext.equalsIgnoreCase("MPG")|| ext.equalsIgnoreCase("webm")) {
            type = "video/3gpp";
        } else if (ext.equalsIgnoreCase("hwp")) {
            type = "application/x-hwp";
        } else {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
            if (type == null) {
                type = AdditionalMimeType.getMimeTypeFromExtension(ext.toLowerCase());
            }
        }

        if (type == null) {
            type = "";
        }
        return type;
    }

    /**
     * Looks for a dot anywhere in the directory part of the absolute path: /sdcard/.thumbs/a.jpg
     * checks /sdcard/.thumbs and gives true, /sdcard/Music/a.mp3 checks /sdcard/Music and gives
     * false, and /sdcard/my.dir/a also gives true. Works only on local items.
     */
    public boolean haveHiddenPath() {
        String absolutePath = file.getAbsolutePath();
        int separator = absolutePath.lastIndexOf("/");
        String onlyPath = absolutePath.substring(0, separator);
        return onlyPath.contains(".");
    }

    /**
     * Takes the text after the last dot, or an empty string when there is none: archive.tar.gz
     * gives gz, .nomedia gives nomedia, and both README and name. give an empty string.
     */
    public static String extractExtFrom(String fileName) {
        String ext = "";
        int separator = fileName.lastIndexOf(".");
        if (separator != -1) {
            ext = fileName.substring((separator + 1), fileName.length());
        }
        return ext;
    }

    /**
     * A non-null has-video value counts as video. Any RuntimeException from setDataSource or
     * extraction, including the one a null file raises for MTP items, yields false, so getMimeType
     * picks audio/3gpp.
     */
    private boolean is3gpFileVideo(File mediaFile) {
        String metaData_video = null;
        try {
            retriever.setDataSource(mediaFile.getAbsolutePath());
            metaData_video = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
        } catch (RuntimeException ex) {
            metaData_video = null;
         }
         return (metaData_video != null);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match readFromParcel field for field, so a new field has to go in the
     * same place in both. writeValue accepts the File as a Serializable and also writes null for
     * date items.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(isFavorite);
        dest.writeValue(file);
        dest.writeString(ext);
        dest.writeString(mDateStr);
        dest.writeByte(isSelected);
        dest.writeByte(isNewlyCreated);
        dest.writeString(attrString);
        dest.writeByte(isEmpty);
        dest.writeByte(mIsDateItem);
        dest.writeByte(mIsHidden);
    }

    private void readFromParcel(Parcel in) {
        isFavorite = in.readByte();
        file = (File) in.readValue(FileItem.class.getClassLoader());
        ext = in.readString();
        mDateStr = in.readString();
        isSelected = in.readByte();
        isNewlyCreated = in.readByte();
        attrString = in.readString();
        isEmpty = in.readByte();
        mIsDateItem = in.readByte();
        mIsHidden = in.readByte();
    }
}
