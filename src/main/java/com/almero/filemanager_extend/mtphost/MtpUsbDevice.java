/*
 * Browses one storage of one MTP device as lists of FileItem and tracks the folder on screen in
 * mCurPath. reload picks the handle and path to list from the search option. getObjectItem asks
 * MtpManager for that handle's children and wraps each one as a FileItem kept on its child Path,
 * updating an item already there rather than making a new one. The create, modify and remove
 * helpers build on the current path, so they act on whatever the last reload listed. finishCache
 * drops the root and clears the Path cache.
 */
package com.almero.filemanager_extend.mtphost;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.mtp.MtpDeviceInfo;
import android.mtp.MtpObjectInfo;
import android.mtp.MtpStorageInfo;

import com.almero.filemanager_extend.Global;
import com.almero.filemanager_extend.search.engine.FileItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class MtpUsbDevice {
	private Context mContext;
	private Global mGlobal;
    private static final int SEARCH_ROOT = 0;
    private static final int SEARCH_FORWARD = 1;
    private static final int SEARCH_BACKWARD = 2;
    /**
     * Option values for reload; any other value, 3 included, makes reload return null.
     */
    private static final int SEARCH_REFRESH_ALL = 4;

	private final MtpManager manager;
	private final int mDeviceId;
	private final int mStorageId;
        /**
         * Derived from deviceId by UsbDevice.getDeviceName; it is the key for every MtpManager
         * call made here.
         */
        private final String mDeviceName;

	private final MtpDeviceInfo devInfo;
	private MtpStorageInfo stgInfo;

	private List<MtpObjectInfo> mChildren;
	private Path mCurPath;
        private Path rootPath;
	private Stack<Path> pathStack = new Stack<Path>();
	public MtpUsbDevice(Global global, Context context, int deviceId, int stgId, MtpManager mngr) {
		mContext = context;
		mGlobal = global;
		manager = mngr;
		mDeviceId = deviceId;
		mStorageId = stgId;
		mDeviceName = UsbDevice.getDeviceName(deviceId);
		devInfo = manager.getDevice(mDeviceName).getDeviceInfo();
		stgInfo = manager.getDevice(mDeviceName).getStorageInfo(stgId);
		mChildren = new ArrayList<MtpObjectInfo>();

                // For example, device 1002 with storage 65537 gives "/mtphost/1002/65537/0".
                rootPath = Path.fromString("/mtphost/"+deviceId+"/"+stgId+"/0");

		mCurPath = rootPath;
	}

	public List<FileItem> reload(FileItem f, int searchOpt) {
	    List<FileItem> objList = null;

		int curHandle = 0;
		switch(searchOpt)
		{
		// Resets to the root and lists parent handle 0.
		case SEARCH_ROOT :
			mCurPath = rootPath;
			curHandle = 0;
			objList = getObjectItem(curHandle, mCurPath);
			break;

		case SEARCH_FORWARD :
			// Moves into f's folder, so f must carry an MTP path and object handle.
			mCurPath = f.getMtpPath();
			curHandle = f.getMtpObjHandle();

			objList = getObjectItem(curHandle, mCurPath);
			break;

		case SEARCH_REFRESH_ALL:
			mCurPath = getCurItemPath();
			// Lists the current folder again without moving. The suffix must parse as an int, or
			// parseInt throws.
			curHandle = Integer.parseInt(mCurPath.getSuffix());
			// the storage itself is listed with handle 0
			if( curHandle == mStorageId ) curHandle = 0;
            objList = getObjectItem(curHandle, mCurPath);
            break;

		case SEARCH_BACKWARD :
                    // Goes up one level, with the same storage-id-to-0 mapping as refresh; e.g.
                    // with storage 65537, a parent suffix "65537" is listed as handle 0.
                    mCurPath = mCurPath.getParent();
                    curHandle = Integer.parseInt(mCurPath.getSuffix());
                    if( curHandle == mStorageId ) curHandle = 0;

                    objList = getObjectItem(curHandle, mCurPath);
			break;
		}
		return objList;
	}

	/**
	 * Get mtp item file list from Mtp manager
	 * @param storageId
	 * @param parentHandle
	 * @param parPath
	 * @return mtp file items
	 */

	private List<MtpObjectInfo> loadItems(int storageId, int parentHandle, Path parPath) {
		// The manager's result may be null, and getObjectItem treats null as an empty folder.
		return manager.getObjectList(mDeviceName, storageId, parentHandle);
	}
	/**
	 * Setting File item for mtp object list
	 * @param curHandle
	 * @param parPath
	 * @return file items of the children of curHandle
	 */
	private ArrayList<FileItem> getObjectItem(int curHandle, Path parPath) {
		ArrayList<FileItem> objItemList = new ArrayList<FileItem>();
		parPath.getPathKeys();

		// mChildren always holds the most recent listing.
		mChildren = loadItems(mStorageId, curHandle, parPath);

		if(mChildren != null) {
			for(MtpObjectInfo child : mChildren) {
				// Children are built under mCurPath rather than parPath; every caller in reload
				// passes mCurPath, so the two are the same.
				Path childPath = mCurPath.getChild(child.getObjectHandle());
				FileItem obj = childPath.getObject();
				// An item already kept on the path is updated in place, so existing references
				// keep pointing at current data.
				if(obj == null) {
                    obj = new FileItem(child, mDeviceId, childPath);
                } else {
                    obj.updateMtpContent(child);
                }

				// Asks the manager once for each child to set its empty-folder flag.
				obj.setEmptyDir(manager.isEmptyFolder(obj));
				objItemList.add(obj);
			}
			return objItemList;
		}
		return objItemList;
	}

    public FileItem createObjectItem(MtpObjectInfo objectInfo) {
		// Builds under the current path, so it fits only while mCurPath is still the folder that
		// holds the new object.
		Path newPath = getCurItemPath().getChild(objectInfo.getObjectHandle());
        return new FileItem(objectInfo, mDeviceId, newPath);
    }

    /**
     * Builds under the given parent path instead of the current one.
     */
    public FileItem createObjectItem(Path par, MtpObjectInfo objectInfo, int parHandle) {
        Path curPath = par.getChild(objectInfo.getObjectHandle());
        return new FileItem(objectInfo, mDeviceId, curPath);
    }

    public FileItem modifyObjectItem(FileItem f, MtpObjectInfo newObjInfo) {
        Path curPath = getCurItemPath();
		Path modifyPath = curPath.getChild(newObjInfo.getObjectHandle());

		FileItem updatedItem = new FileItem(newObjInfo, mDeviceId, modifyPath);
		// Puts the new item on the path in place of the old one, so a later listing finds the
		// renewed item through getObject.
		modifyPath.resetObject(updatedItem);

        return updatedItem;
    }

	public void removeObjectItem(int id) {
		Path parPath = getCurItemPath();
		parPath.removeItem(id);
	}

	public Path getCurItemPath() {
		return mCurPath;
	}

	/**
	 * Throws NumberFormatException if the current path's suffix is not numeric.
	 */
	public int getCurParentId(){
		String parentKey = getCurItemPath().getSuffix();
		return Integer.parseInt(parentKey);
	}

	public String getDeviceDesc() {
		// Model plus storage description, for example "Phone(Internal storage)". It uses stgInfo
		// from the constructor or from the last space query.
		return devInfo.getModel() + "(" + stgInfo.getDescription() + ")";
	}

	public long getFreeSpace() {
		// Read again on each call so the value is current; this also refreshes the stgInfo that
		// getDeviceDesc uses. A null result gives 0.
		stgInfo = manager.getDevice(mDeviceName).getStorageInfo(mStorageId);

		return stgInfo == null ? 0 : stgInfo.getFreeSpace();
	}

	public long getTotalSpace() {
		stgInfo = manager.getDevice(mDeviceName).getStorageInfo(mStorageId);

		return stgInfo == null ? 0 : stgInfo.getMaxCapacity();
	}

	public String getDeviceName(){
		return mDeviceName;
	}

	public int getStorageId() {
		return mStorageId;
	}

	/**
	 * Afterwards rootPath is null, so a later SEARCH_ROOT sets mCurPath to null; call this only
	 * once browsing is over.
	 */
	public void finishCache() {
		rootPath = null;
		Path.clearAll();
	}
}
