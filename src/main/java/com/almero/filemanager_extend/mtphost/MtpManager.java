/*
 * Browses and transfers files on MTP/PTP devices attached over USB, as a subclass of MtpClient
 * that registers itself as that client's listener. A static map holds one MtpUsbDevice per storage
 * of each connected device, keyed by its description; it is rebuilt when a device is added and
 * emptied when one is removed. getRootObject and getChildObject pick the target entry, keep a path
 * stack, reload and sort the shown listing, and copy the target's deviceName and storageId into
 * fields that the copy, delete, rename, count and thumbnail calls read afterwards, so one of them
 * must run first. Export methods send local files and folders up recursively, and import methods
 * pull objects into local folders after checking that the name stays inside the target. Transfers
 * above about 50 MiB get a helper thread that estimates progress every 500 ms from sizes.
 */
package com.almero.filemanager_extend.mtphost;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.almero.filemanager_extend.Global;
import com.almero.filemanager_extend.MainView;
import com.almero.filemanager_extend.R;
import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.search.engine.FileSort;
import com.almero.filemanager_extend.search.engine.SingleMediaScanner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class MtpManager extends MtpClient implements MtpClient.Listener {
   int loop = 0;
   /**
    * Static, so every instance shares one map; getMtpDescDevList hands out this live map, not a
    * snapshot.
    */
   static private HashMap<String, MtpUsbDevice> devices = new HashMap<String, MtpUsbDevice>();
   private Context context;
   
   /**
    * Items created in the shown folder by exports or createNewFolder; it grows until
    * initObjectList clears it.
    */
   private List<FileItem> newObjectList = new ArrayList<FileItem>();
   /**
    * Listing of the shown folder, replaced on each reload and then changed in place by
    * updateObject, removeObject, createNewFolder and changeObjectName.
    */
   List<FileItem> objectList;
   private boolean mtpModeSelected = false;
   
   /**
    * First entry is the device description pushed by getRootObject; each forward step pushes
    * "/name", so the stack ["Phone", "/DCIM", "/Camera"] gives getPathStack() "Phone/DCIM/Camera".
    */
   private Stack<String> pathStack = null;
   MtpUsbDevice tarDevice;
   public String deviceName;
   public int storageId;
   /**
    * Passed to tarDevice.reload as the reload type; in getChildObject, search_refresh returns the
    * cached listing without reloading.
    */
   public final static int search_root           = 0;
   public final static int search_forward        = 1; 
   public final static int search_backward       = 2; 
   public final static int search_refresh        = 3; 
   public final static int search_refresh_all    = 4; 
   
   /**
    * Files pulled for viewing by getTempFile and playAndDelete land here; removeMtpHostTmpFile
    * empties it.
    */
   public final static String mtpHostDir         = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MtpHostTempFile";
   public final static String mtpHostCopyDir     = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MtpHostTempCopyFile/";
   public String tempFilePath;
   
   public int CopyingCount;
   public int ListCount;
   public int TotalCopyCount;
   /**
    * Filled by makeMtpHostCopyList with ListCount as the next free index, so the caller must
    * allocate it with room for every file in the selection and reset ListCount first.
    */
   public String[] MtpHostCopyList;
   public String CopyingFilePath;
   private Global mGlobal;
   
   /**
    * Static, so one cancel stops size counting in every instance; only getObjectListInfoDir checks
    * it.
    */
   private static boolean mIsCancel = false;
   private List<MtpDevice> mDeviceList;
   private FileItem MtpObject;
   
   /**
    * The listener is registered before the first scan, so a device attached right after
    * construction still triggers a rebuild.
    */
   public MtpManager(Global global) {
      super(global.getApplicationContext());
	  mGlobal = global;
	  context = mGlobal.getApplicationContext();
	  addListener();
	  pathStack = new Stack<String>();
	  initMtpDevices();
   }
   
   public static HashMap<String, MtpUsbDevice> getMtpDescDevList() {
      return devices;
   }
   
   public static void setIsCancel(boolean cancel) {
	   mIsCancel = cancel;
   }
   
   public static boolean getIsCancel() {
	   return mIsCancel;
   }
   
   /**
    * When the MTP storage feature is off the map is only emptied. Otherwise each storage id of
    * each device gets its own entry; devices reporting null storage ids add nothing, and entries
    * whose descriptions collide overwrite earlier ones.
    */
   private void initMtpDevices() {
      if(Global.getFeature(Global.FEATURE_INDEX_MTP_STORAGE)){
	      mDeviceList = getDeviceList();
	      devices.clear();
	      int deviceId;
	      MtpUsbDevice mtpDevice;
	
	      for (MtpDevice device : mDeviceList) {
	         int[] storageIds = device.getStorageIds(); 
	         deviceId = device.getDeviceId();
	         if(storageIds != null){
	            for (int i = 0; i < storageIds.length; i++) {
	               mtpDevice = new MtpUsbDevice(mGlobal, context, deviceId, storageIds[i], this);
	               devices.put(mtpDevice.getDeviceDesc(), mtpDevice);
	            }
	         }
	      }
      }else devices.clear();
   }
   
   public void addListener() {
      addListener(this);
   }
   public void removeListener() {
      removeListener(this);
   }

   /**
    * Rebuilds the whole map from the devices currently listed, not just the added one.
    */
   public void deviceAdded(MtpDevice device) {
      initMtpDevices();
   }
   /**
    * Clears every entry, including those of devices still attached; they come back on the next
    * getMtpDescList or deviceAdded.
    */
   public void deviceRemoved(MtpDevice device) {
      devices.clear();
   }

   /**
    * Rescans on each call, so each call builds new MtpUsbDevice objects for every storage.
    */
   public HashMap<String, MtpUsbDevice> getMtpDescList() {
      initMtpDevices();
      return devices;
   }
   
   public void setTarDevice(String select) {
      tarDevice = devices.get(select);
   }
   
   /**
    * The path stack is reset to [select] even when select is not in the map; in that case null is
    * returned and the old listing and device fields stay as they were.
    */
   public List<FileItem> getRootObject(String select) {
      List<FileItem> objectInfoList = null;
      pathStack.clear();
      pathStack.push(select);
      tarDevice = devices.get(select);
      
      if(tarDevice != null){
         deviceName = tarDevice.getDeviceName();
         storageId = tarDevice.getStorageId();
         objectList = tarDevice.reload(null, search_root);
		 FileSort.sort(objectList, mGlobal.getSettingDB().isAscendingSort(), mGlobal.getSettingDB().getSortTypeIndex());
         // This is a read-only view, not a copy. Later adds and removes on objectList, for example
         // from updateObject or createNewFolder, show through it.
         objectInfoList = Collections.unmodifiableList(objectList);
      }

      return objectInfoList;
   }
   
   /**
    * The path stack changes before tarDevice is checked, so a null return can still leave a pushed
    * or popped entry. search_backward needs a non-empty stack, since Stack.pop throws
    * EmptyStackException otherwise; search_refresh_all keeps the stack and reloads, and
    * search_refresh hands back the mutable objectList itself rather than a read-only view.
    */
   public List<FileItem> getChildObject(FileItem object, int type) {

      if (type == search_forward)
         pathStack.push("/" + object.getFileName());
      else if (type == search_backward)
         pathStack.pop();
      else if (type == search_refresh_all);
      else if (type == search_refresh) return objectList;
      
      if(tarDevice == null) return null;
      deviceName = tarDevice.getDeviceName();
      storageId = tarDevice.getStorageId();
      objectList = tarDevice.reload(object, type);
      FileSort.sort(objectList, mGlobal.getSettingDB().isAscendingSort(), mGlobal.getSettingDB().getSortTypeIndex());
      return Collections.unmodifiableList(objectList);
   }
   
   /**
    * Plain files and items without MTP object info are reported as empty, so only directories that
    * have object info go to the device.
    */
   public boolean isEmptyFolder(FileItem object){
      if(!object.isDirectory())
         return true;
      if(object.getMtpObjInfo() != null)
         return isEmptyObj(deviceName, storageId, object.getMtpObjInfo().getObjectHandle());
      return true;
   }

   private boolean isEmptyObj(final String dev, final int sid, final int handle){
      boolean rtn = true;
      
      MtpDevice device = getDevice(dev);
      
      if(device == null)
         return rtn;

      // Format 0 asks for every format. A handle of 0 is sent as -1 (0xFFFFFFFF), which MtpDevice
      // reads as the storage root, whereas a parent of 0 would list every object in the storage;
      // any child at all makes the folder non-empty.
      int[] objectHandles = device.getObjectHandles(sid, 0, handle == 0 ? -1 : handle);
      if(objectHandles != null && objectHandles.length > 0)
         rtn = false;

      return rtn;
   }
   
   /**
    * A file adds one entry, tarPath + "/" + name; a folder adds one entry per file found below it
    * and nothing for empty subfolders.
    */
   public void makeMtpHostCopyList(FileItem object, String tarPath) {
      MtpObject = object;
      if (MtpObject.getMtpFormat() == MtpConstants.FORMAT_ASSOCIATION) {
         makeMtpHostFolderCopyList(MtpObject.getMtpObjInfo(), tarPath);
      } else {
         
         MtpHostCopyList[ListCount++] = tarPath + "/" + MtpObject.getMtpObjInfo().getName();
      }
   }
   
   /**
    * Children come from deviceName and storageId of the shown device. For folder A holding d.txt
    * and B/c.jpg with tarPath "/sdcard": d.txt gives "/sdcard/A/d.txt", and the call for B gets
    * tarPath "/sdcard/A", so c.jpg gives "/sdcard/A/B/c.jpg".
    */
   private void makeMtpHostFolderCopyList(MtpObjectInfo objectInfo, String tarPath) {
   
   List<MtpObjectInfo> infoList = getObjectList(deviceName, storageId, objectInfo.getObjectHandle());
     
   for (MtpObjectInfo info : infoList) {

      if (info.getFormat() == MtpConstants.FORMAT_ASSOCIATION) {
         makeMtpHostFolderCopyList(info, tarPath + "/" + objectInfo.getName());
      } else {
         MtpHostCopyList[ListCount++] = tarPath + "/" + objectInfo.getName() + "/" + info.getName();
      }
      }
   }

   /**
    * A handle of -1 with a null parPath means the destination is the folder currently shown;
    * recursive calls pass the new folder's handle and Path instead. The first failing child ends
    * the whole walk with false, and objects already sent stay on the device.
    */
   public boolean exportFile(File item,boolean mtpStop, MainView.MtpHostThread mtpCopyThread, int handle, Path parPath, boolean pastePathDevice) {
	  if(mtpStop) return false;  
	  String name = item.getName();
      if (handle == -1 && parPath == null){
         handle = tarDevice.getCurParentId();
         parPath = tarDevice.getCurItemPath();
      }
      // Format is chosen from the file's extension; a directory is always sent as
      // FORMAT_ASSOCIATION.
      int format = getFormat(item);
      long size = item.length();

	  int newHandle = sendObjectInfo(deviceName, storageId, handle, format, size, name);
	  // -1 is a refusal; passed on as a handle, it would read as "the folder shown" below.
	  if (newHandle == -1) return false;
      try {
         // A folder object is created first so its handle can be the parent of every child sent in
         // the loop below.
         if (item.isDirectory() || format == MtpConstants.FORMAT_ASSOCIATION) {
            Path curPath = updateObject(parPath, newHandle, handle);
            mtpCopyThread.updateProgressbar();

            File[] list = item.listFiles();          
			for (File file : list) {
                if(!exportFile(file, mtpStop, mtpCopyThread, newHandle, curPath, pastePathDevice)) {
                    return false;
                }
			}
            // The scan gets the local source path, and runs only when pastePathDevice is set.
            if(pastePathDevice)
               new SingleMediaScanner(mGlobal, item.getAbsolutePath(), true);
         } else {
            // The descriptor is closed on both the failure and the success path before anything
            // else happens.
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(item, ParcelFileDescriptor.MODE_READ_ONLY);
            if(!copyFile(newHandle, handle, parPath, size, pfd, mtpCopyThread)) {
            	pfd.close();
            	return false;
            }
            pfd.close();
            // Runs after the data is sent, so the new object enters the shown listing only once
            // its bytes are on the device.
            updateObject(parPath, newHandle, handle);
            mtpCopyThread.setPastedSize(size);
            mtpCopyThread.updateProgressbar();
            if(pastePathDevice)
               new SingleMediaScanner(mGlobal, item.getAbsolutePath(), true);
         }
      } catch (Exception e) {
    	  return false;
      }           
      return true;      
   }

   /**
    * Same walk as exportFile, except each local file is deleted after its bytes are sent, each
    * folder is deleted after its children, and no media scan runs.
    */
   public boolean exportDevToDevFile(File item, boolean mtpStop, MainView.MtpHostThread mtpCopyThread, int handle, Path parPath) {
	  if(mtpStop) return false;    
      String name = item.getName();
      if (handle == -1 && parPath == null){
         handle = tarDevice.getCurParentId();
         parPath = tarDevice.getCurItemPath();
      }
      int format = getFormat(item);
      long size = item.length();

      int newHandle = sendObjectInfo(deviceName, storageId, handle, format, size, name);
      if (newHandle == -1) return false;
      try {
         if (item.isDirectory() || format == MtpConstants.FORMAT_ASSOCIATION) {
            Path curPath = updateObject(parPath, newHandle, handle);
            mtpCopyThread.updateProgressbar();

            File[] list = item.listFiles(); 
            for (File file : list) {
                if(!exportDevToDevFile(file, mtpStop, mtpCopyThread, newHandle, curPath)) {
                    return false;
                }

                //MTP to MTP 일때
            	if (item.exists()){
            		// File.delete fails on a non-empty directory, so only the attempt after the
            		// last child, whose own call removed its local copy, can succeed.
            		item.delete();
            	}
			}
         } else {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(item, ParcelFileDescriptor.MODE_READ_ONLY);
            if(copyFile(newHandle, handle, parPath, size, pfd, mtpCopyThread)){
            	pfd.close();
            } else {
            	pfd.close();
            	return false;
            }
            updateObject(parPath, newHandle, handle);
            mtpCopyThread.setPastedSize(size);
            mtpCopyThread.updateProgressbar();

            //MTP to MTP 일때
            if (item.exists()){
            	// Deleted only after copyFile and updateObject succeed; a failed send returns
            	// before this and keeps the local file.
            	item.delete();
            }

            try {
               // Pauses 1500 ms after every exported file before the next one starts.
               Thread.sleep(1500);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }
      } catch (Exception e) {
    	  return false;
      }           
      return true;      
   }
   
   public boolean copyFile(int newHandle, int parHandle, Path curPath, long size, ParcelFileDescriptor pfd, MainView.MtpHostThread mtpCopyThread) {
	   ExportDummyProgressThread dummyProgressThread = null;
	   // 52428800 is 50 × 1024 × 1024 bytes; only larger files get a progress thread, which cancel
	   // stops at its next 500 ms tick.
	   if (size > 52428800L) {
		   dummyProgressThread = new ExportDummyProgressThread(newHandle, parHandle, curPath, mtpCopyThread);
		   dummyProgressThread.start();
	   }
	   boolean bResult = sendObject(deviceName, newHandle, size, pfd);
	   if (dummyProgressThread != null) {
		   dummyProgressThread.cancel();
	   }
		   
	   return bResult;
	      
   }
   
   /**
    * Reads back the new object's info and wraps it in a FileItem. It returns that item's Path,
    * which recursive exports use as the parent path of the folder's children, or null when the
    * device returns no info.
    */
   private Path updateObject(Path curPath, int newHandle, int parHandle) {
	  Path destPath = null;
	  MtpObjectInfo objInfoTemp = getObjectInfo(deviceName, newHandle); 
      FileItem mObj = null;
      if (objInfoTemp != null) {
         mObj = tarDevice.createObjectItem(curPath, objInfoTemp, parHandle);
		  
         // Reference comparison: the item is listed only when curPath is the very Path object of
         // the folder shown.
         if (curPath == tarDevice.getCurItemPath()) {
            objectList.add(mObj);
            newObjectList.add(mObj);
         }
      
     destPath = mObj.getMtpPath();
      }
      return destPath;
   }
   
   private int getFormat(File item) {
      int format = MtpConstants.FORMAT_UNDEFINED;
      if (item.isDirectory()) {
         format = MtpConstants.FORMAT_ASSOCIATION;
      } else {
         String path = item.getAbsolutePath();
         String mobeFormat = new String();
         String sft = "";
         // extension without the leading dot
         if(path.lastIndexOf(".") >= 0) sft = path.substring(path.lastIndexOf(".") + 1, path.length());
         
         // The suffix after the last dot of the whole path decides. "song.MP3" gives FORMAT_MP3,
         // while "photo.jpg", a name without a dot, or "/sdcard/a.b/file" (suffix "b/file") all
         // stay FORMAT_UNDEFINED.
         if (sft.equalsIgnoreCase("JPEG")) 
            format = MtpConstants.FORMAT_EXIF_JPEG;
         else if (sft.equalsIgnoreCase("MP3")) 
            format = MtpConstants.FORMAT_MP3;
         else if (sft.equalsIgnoreCase("3GPA")) 
            format = MtpConstants.FORMAT_3GP_CONTAINER;
         else if (sft.equalsIgnoreCase("bmp")) 
            format = MtpConstants.FORMAT_BMP;
         else if (sft.equalsIgnoreCase("avi")) 
            format = MtpConstants.FORMAT_AVI;
         else if (sft.equalsIgnoreCase("mpeg")) 
            format = MtpConstants.FORMAT_MPEG;
         else if (sft.equalsIgnoreCase("html")) 
            format = MtpConstants.FORMAT_HTML;
         else if (sft.equalsIgnoreCase("JPEG")) 
            format = MtpConstants.FORMAT_UNDEFINED;
      }
      return format;
   }

   private static boolean isWithin(File dir, File file) {
      try {
         String base = dir.getCanonicalPath();
         // The trailing separator stops a sibling prefix from matching: with dir "/data/dir",
         // "/data/dir2/x" fails while "/data/dir/x" passes. Canonical paths resolve "..", so a
         // name such as "../x" fails. A file equal to dir itself also fails, and an IOException
         // counts as outside.
         if (!base.endsWith(File.separator)) base += File.separator;
         return file.getCanonicalPath().startsWith(base);
      } catch (IOException e) {
         return false;
      }
   }
   
   /**
    * Only non-folder objects are pulled; a folder returns null. On success the file at
    * tarPath/name is returned; on failure the partial file is deleted and null is returned.
    */
   public File importFileForExecute(MtpObjectInfo objInfo, String tarPath, 
			   						MainView.AsyncMtpCopyFileForExecute asyncTask, boolean mIsLargeFile) {
      File mFile;
      File selectedDir;
      
      if (objInfo.getFormat() != MtpConstants.FORMAT_ASSOCIATION) {
         selectedDir = new File(tarPath);
         mFile = new File(selectedDir, objInfo.getName());
         // Checked before any folder is created, so a rejected name leaves nothing on disk.
         if (!isWithin(selectedDir, mFile)) {
            return null;
         }
         
         // mkdir makes only the last folder level; the call fails when tarPath is neither created
         // nor already a directory.
         if(!selectedDir.mkdir() && !selectedDir.isDirectory()){
            return null;
         }
         
         //MTP 최종경로
         String destFullPath = mFile.getAbsolutePath();
         
         //복사하는 파일 체크
         int handle  = objInfo.getObjectHandle();
         int mSize = objInfo.getCompressedSize();
         ImportForExeDummyProgressThread dummyProgressThread = null;
         if(mIsLargeFile){
        
            dummyProgressThread = new ImportForExeDummyProgressThread(objInfo, destFullPath, asyncTask);
            dummyProgressThread.start();
         }
         
         if(partial_importFile(deviceName, handle, destFullPath, mSize)){
            if (dummyProgressThread != null){

               dummyProgressThread.cancel();
               // Forces 100% because the helper thread may have last reported a lower figure
               // before it was cancelled.
               asyncTask.copyPublishProgress(100);
            }
            
            return new File(destFullPath);

         }else{
            if (dummyProgressThread != null)
               dummyProgressThread.cancel();
            mFile = new File(destFullPath);
            mFile.delete();
         }
      } 
      
      return null;
   }
   
   /**
    * Folder children are listed, and files read, from prevDev/prevSto. The mkdir result is
    * ignored, so a folder that can't be created shows up as failing child copies.
    */
   public boolean importDevToDevFile(MtpObjectInfo objInfo, String tarPath, String prevDev, int prevSto) {
      String destName = objInfo.getName();
      File mFile, selectedDir;


      try {
         if (objInfo.getFormat() != MtpConstants.FORMAT_ASSOCIATION) {
            // A null copy thread means copyFile never starts a progress thread, whatever the file
            // size.
            return  copyFile(prevDev, objInfo, tarPath, null);            
         }
         //MTP의 이전경로
         selectedDir = new File(tarPath);
         mFile = new File(selectedDir, destName);
         if (!isWithin(selectedDir, mFile))
            return false;
         mFile.mkdir();
         List<MtpObjectInfo> infoList = getObjectList(prevDev, prevSto, objInfo.getObjectHandle());
      
         for (MtpObjectInfo info : infoList) {
            if(!importDevToDevFile(info, mFile.getAbsolutePath(), prevDev, prevSto))
               return false;
         }
      } catch (Exception e) {
         return false;
      }    
      return true;
   }
   
   public boolean importFile(MtpObjectInfo objInfo, String tarPath, MainView.MtpHostThread mtpCopyThread) {
	  File mFile, selectedDir;

      try {
    	  if (objInfo.getFormat() != MtpConstants.FORMAT_ASSOCIATION) {
              // Progress grows by the object's compressed size, and the media scan gets tarPath +
              // "/" + name, the same file copyFile wrote.
              if (copyFile(deviceName, objInfo, tarPath, mtpCopyThread)) {
                  mtpCopyThread.setPastedSize(objInfo.getCompressedSize());
                  mtpCopyThread.updateProgressbar();
                  new SingleMediaScanner(mGlobal, tarPath + "/" +  objInfo.getName(), false);
                  return true;
              } else {
                  return false;
              }
          }
          //MTP의 이전경로
    	  selectedDir = new File(tarPath);
          mFile = new File(selectedDir, objInfo.getName());
          if (!isWithin(selectedDir, mFile))
              return false;
          mFile.mkdir();
          List<MtpObjectInfo> infoList = getObjectList(deviceName, storageId, objInfo.getObjectHandle());
      
          for (MtpObjectInfo info : infoList) {
              // Each child, file or folder, bumps the copied count before it is imported, so the
              // count also counts subfolders.
              mtpCopyThread.setCopiedCount();
              mtpCopyThread.updateProgressbar();
              if(!importFile(info, mFile.getAbsolutePath(), mtpCopyThread))
                  return false;
          }
      } catch (Exception e) {
    	  return false;
      }
    
      return true;
   }

   public boolean copyFile(String dev, MtpObjectInfo objectInfo, String tarPath, MainView.MtpHostThread mtpCopyThread) {
       File selectedDir = new File(tarPath);
       File mFile = new File(selectedDir, objectInfo.getName());
       if (!isWithin(selectedDir, mFile)) {
           return false;
       }
       String destFullPath = mFile.getAbsolutePath();
       ImportDummyProgressThread dummyProgressThread = null;

       int mSize = objectInfo.getCompressedSize();
       int handle  = objectInfo.getObjectHandle();
       
       // Both a copy thread and a size above 52428800 bytes are needed; import for execute runs
       // its own progress thread instead.
       if(mtpCopyThread != null && mSize > 52428800){
           dummyProgressThread = new ImportDummyProgressThread(destFullPath, mtpCopyThread);
           dummyProgressThread.start();
       }
       
       boolean bResult = partial_importFile(dev, handle, destFullPath, mSize);

       if (dummyProgressThread != null){
           dummyProgressThread.cancel();
   
       }
       
       return bResult;
   }
   
   public long[] getObjectAttrString(FileItem object) {
	   // Slots are [folders, files, bytes]. A selected folder counts itself, so a folder holding
	   // files of 10 and 20 bytes and one empty subfolder gives [2, 2, 30].
	   long DirFileNum[] = new long[3];
      ArrayList<MtpObjectInfo> objectInfo = new ArrayList<MtpObjectInfo>();
      objectInfo.add(object.getMtpObjInfo());
      
      if(object.isDirectory()){
         getObjectListInfo(objectInfo, DirFileNum);
      }else{
         DirFileNum[1]++;
         DirFileNum[2] = object.getSize();
      }
      return DirFileNum;
   }

   /**
    * Adds into the caller's array, so several items can be totalled with one array, and walks
    * folders with the variant that stops when mIsCancel is set.
    */
   public long[] getObjectAttrString(FileItem object, long[] DirFileNum) {
      ArrayList<MtpObjectInfo> objectInfo = new ArrayList<MtpObjectInfo>();
      objectInfo.add(object.getMtpObjInfo());
      
      if(object.isDirectory()){
         getObjectListInfoEx(objectInfo, DirFileNum);
      }else{
         DirFileNum[1]++;
         DirFileNum[2] += object.getSize();
      }
      return DirFileNum;
   }
   
   /**
    * For a folder this walks the whole tree on the device.
    */
   public long getFileSize(FileItem object) {
      return getObjectAttrString(object)[2];
   }
   
   /**
    * Slots are [folders, files], counted like getObjectAttrString without sizes.
    */
   public int[] getDirFileNum(FileItem object) {
	   int DirFileNum[] = new int[2];
      ArrayList<MtpObjectInfo> objectInfo = new ArrayList<MtpObjectInfo>();
      objectInfo.add(object.getMtpObjInfo());
      
      if(object.isDirectory())
         getDirFileNumInfo(objectInfo, DirFileNum);
      else
         DirFileNum[1]++;
      return DirFileNum;
   }
   
   public void stopImportFile(){
      stopImportFile(deviceName);
   }

   /**
    * Recurses through folders with getObjectList. A null child list returns from the current
    * level, so later entries of selectBucket are not counted.
    */
   public void getObjectListInfo(ArrayList<MtpObjectInfo> selectBucket, long[] dirFileNum) {

      for (MtpObjectInfo objInfo : selectBucket) {
         int format = objInfo.getFormat();
         
         if (format != MtpConstants.FORMAT_ASSOCIATION) {
            dirFileNum[2] += objInfo.getCompressedSize();
            dirFileNum[1] += 1l;
         } else {
            dirFileNum[0] += 1l;
            // The cast needs getObjectList to hand back an ArrayList, or it throws
            // ClassCastException.
            ArrayList<MtpObjectInfo> objList = (ArrayList<MtpObjectInfo>)getObjectList(deviceName, storageId, objInfo.getObjectHandle());
            if(objList == null) return;
            getObjectListInfo(objList, dirFileNum);
         }
      }
   }
   
 private void getObjectListInfoEx(ArrayList<MtpObjectInfo> selectBucket, long[] dirFileNum) {
      
      for (MtpObjectInfo objInfo : selectBucket) {
          int format = objInfo.getFormat();
                 
          if (format == MtpConstants.FORMAT_ASSOCIATION) {
              getObjectListInfoDir(objInfo, dirFileNum);
          } else {
              getObjectListInfoFile(objInfo, dirFileNum);
          }
      }
 }
 
 private void getObjectListInfoFile(MtpObjectInfo objInfo, long[] dirFileNum) {
      
      int format = objInfo.getFormat();
      if(format != MtpConstants.FORMAT_ASSOCIATION){
          dirFileNum[2] += objInfo.getCompressedSize();
          dirFileNum[1] += 1l;
      }
 }
 
 /**
  * Queries the MtpDevice directly, one getObjectInfo per child. It checks mIsCancel after listing
  * and before each child, and stops the current folder when a child's info is null.
  */
 private void getObjectListInfoDir(MtpObjectInfo objInfo, long[] dirFileNum) {
      MtpDevice device = getDevice(deviceName);
      int format = objInfo.getFormat();
      int handle = objInfo.getObjectHandle();
      if(format == MtpConstants.FORMAT_ASSOCIATION){
          // count of directories
          dirFileNum[0]++;
          if(device != null){
              // Same root mapping as in isEmptyObj: handle 0 becomes -1 so only the root's direct
              // children are listed.
              int[] childList = device.getObjectHandles(storageId, 0, handle == 0 ? -1 : handle);
              if(mIsCancel) return;
              if(childList != null){
                  for(int child : childList){
                      objInfo = device.getObjectInfo(child);
                      
                      if(objInfo == null  || mIsCancel){
   
                          return;
                      }
                      format = objInfo.getFormat();
                      if(format == MtpConstants.FORMAT_ASSOCIATION){
                          getObjectListInfoDir(objInfo, dirFileNum);
                      }else{
                          getObjectListInfoFile(objInfo, dirFileNum);
                      }
                  }
              }
          }
      }

 }

   
   /**
    * Same walk as getObjectListInfo without sizes; a null child list again ends the current level.
    */
   private void getDirFileNumInfo(ArrayList<MtpObjectInfo> selectBucket, int[] DirFileNum) {

      for (MtpObjectInfo objInfo : selectBucket) {
         int format = objInfo.getFormat();
         
         if (format != MtpConstants.FORMAT_ASSOCIATION) {
            DirFileNum[1]++;
         } else {
            DirFileNum[0]++;
            ArrayList<MtpObjectInfo> objList = (ArrayList<MtpObjectInfo>)getObjectList(deviceName, storageId, objInfo.getObjectHandle());
            if(objList == null) return;
            getDirFileNumInfo(objList, DirFileNum);
         }
      }   
   }

   /**
    * Returns how many deletions the device accepted. Local lists change only for items in
    * objectList, and a NullPointerException on one item skips it while the loop goes on.
    */
   public int removeObject(List<FileItem> selectBucket) {
      int result = 0;
      for (FileItem object : selectBucket) {
      	try{
      		if (deleteObject(deviceName, object.getMtpObjHandle())) {
      			result++;
      			if (objectList.contains(object)) {
      				objectList.remove(object);
      				tarDevice.removeObjectItem(object.getMtpObjHandle());
      			}
      		}
      	}catch (NullPointerException e) {
    	  
      	}
      }
      return result;
   }

   /**
    * Returns true once the device deletes the object, even when it was not in the shown listing.
    */
   public boolean removeObject(FileItem object) {
      boolean result = false;
      int handle  = object.getMtpObjHandle();
     try{
   	  if (deleteObject(deviceName, handle)) {
   		  if (objectList.contains(object)) {
    			objectList.remove(object);
    			tarDevice.removeObjectItem(handle);
   		  }
    		result = true;
      }
      	
     }catch (NullPointerException e) {
    	  
      }
      return result;
   }
   
   /**
    * Creates the folder under the shown folder's handle and reads it back. The item is built and
    * listed only if name and format match; a refused or mismatched creation returns null.
    */
   public FileItem createNewFolder(String newName) {
      //MTP의 경로
      int parentFolderId = tarDevice.getCurParentId();    
      int result = sendObjectInfo(deviceName, storageId, parentFolderId, MtpConstants.FORMAT_ASSOCIATION, 0L, newName);
      MtpObjectInfo objectInfo = getObjectInfo(deviceName, result);
      FileItem createdObj = null;
      
      if(objectInfo != null && objectInfo.getName().equals(newName) && objectInfo.getFormat() == MtpConstants.FORMAT_ASSOCIATION){
         createdObj = tarDevice.createObjectItem(objectInfo);
         objectList.add(createdObj);
         newObjectList.add(createdObj);
      }
      return createdObj;
   }

   public boolean changeObjectName(FileItem obj, String newName) {
      boolean result;
      int handle = obj.getMtpObjHandle();
      // The device may give the renamed object a new handle.
      int newHandle = setObjectPropValue(deviceName, handle, MtpConstants.PROPERTY_OBJECT_FILE_NAME, newName);
      
      if (newHandle != -1) {
         MtpObjectInfo objectInfo = getObjectInfo(deviceName, newHandle);
         if (newHandle != handle) tarDevice.removeObjectItem(handle);
         // obj must be in objectList, since indexOf gives -1 otherwise and remove(-1) throws
         // IndexOutOfBoundsException.
         objectList.remove(objectList.indexOf(obj));
         FileItem modifiedObj = tarDevice.modifyObjectItem(obj, objectInfo);
         // Appended at the end, so the listing stays out of sort order until the next reload.
         objectList.add(modifiedObj);
         result = true;
      } else {
         result = false;
      }
      
      return result;
   }
   
   /**
    * The live list is returned, so the caller sees later additions and the clear done by
    * initObjectList.
    */
   public List<FileItem> getNewObjectList() {
      return this.newObjectList;
   }

   public void initObjectList() {
      if(!newObjectList.isEmpty())
         newObjectList.clear();
   }

   /**
    * The whole object is read into memory and written to mtpHostDir under its own name, replacing
    * any file already there, since FileOutputStream truncates it. Any exception gives null.
    */
   public File getTempFile (FileItem obj) {
      File mFile = null; 
      
      long size = obj.getSize();
      byte[] rawObject = getObject(deviceName, obj.getMtpObjHandle(), (int)size);
      try {
         mFile = new File (mtpHostDir, obj.getFileName());
         File filedir = new File(mtpHostDir);
         if (!isWithin(filedir, mFile)) return null;
         if(filedir.mkdir()||filedir.isDirectory()) {
            mFile.createNewFile();
            FileOutputStream out = new FileOutputStream(mFile);
            out.write(rawObject, 0, (int)size); 
            out.close();
         }
      } catch(Exception e) {
         mFile = null;
      }
      return mFile;
   } 

   /**
    * Pulls the object into mtpHostDir the same way as getTempFile and opens it with ACTION_VIEW. A
    * null mime type returns false before anything is read, and the local copy is left in place.
    */
   public boolean playAndDelete(FileItem obj) {
      boolean result = true;
      File mFile;
      
      long size = obj.getSize();
      String mimetype = obj.getMimeType();
      if (mimetype != null) {
         byte[] rawObject = getObject(deviceName, obj.getMtpObjHandle(),(int)size);
         
         try {
            mFile = new File (mtpHostDir, obj.getFileName());
            File filedir = new File(mtpHostDir);
            if (!isWithin(filedir, mFile)) return false;
            if(filedir.mkdir()||filedir.isDirectory()) {
               mFile.createNewFile();
               FileOutputStream out = new FileOutputStream(mFile);
               out.write(rawObject, 0, (int)size);
               out.close();
            }
         
         } catch(Exception e) {
            return false;
         }
         
         Intent i = new Intent();
         i.setAction(Intent.ACTION_VIEW);
         // context is the application context, and starting an activity from a non-activity
         // context needs FLAG_ACTIVITY_NEW_TASK.
         i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         i.setDataAndType(Uri.fromFile(mFile), mimetype);
         context.startActivity(i);
      } else {
         result = false;
      }
      
      return result;
   }

   /**
    * Reports false whenever the MTP storage feature is off, whatever was set.
    */
   public boolean getMtpModeSelected() { 
	  if(Global.getFeature(Global.FEATURE_INDEX_MTP_STORAGE))                    
         return mtpModeSelected; 
      else return false;
   }
   
   public void setMtpModeSelected(boolean selected) {
      mtpModeSelected = selected; 
   }
   
   public String getPathStack() {
      String f_path = "";
      for (int i = 0; i < pathStack.size(); i++)
      f_path += pathStack.get(i);
      return f_path;
    }
  
   public int getPathStackSize() {
      return pathStack.size();
   }
   
   public MtpUsbDevice getCurMtpUsbDevice() {
      return tarDevice;
   }
   
   /**
    * width is always replaced by the thumb_w dimension, so mWidth has no effect. Without thumbnail
    * bytes the result is null.
    */
   public Bitmap getThumbBitmap(FileItem object, int mWidth) {
      int width = mWidth;
    
      Bitmap thumb = null, bThumb = null;
      byte[] bytes = null;
      
      bytes = getThumbnail(deviceName, object.getMtpObjHandle());
      if(bytes != null) {
         thumb = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
         width = (int)context.getResources().getDimension(R.dimen.thumb_w);
         int height = (int)context.getResources().getDimension(R.dimen.thumb_h);
         
         bThumb = Bitmap.createScaledBitmap(thumb, width, height, false);
         if (bThumb == null) 
            bThumb = null;
         }
      
      return bThumb;
   }
   
   /**
    * Whether the device shown is a PTP camera, on which new folder, paste, cut and rename are
    * hidden.
    */
   public boolean isCamera() {
      return tarDevice != null && isPtpDevice(tarDevice.getDeviceName());
   }

   /**
    * True in MTP mode while the stack holds at most the device entry pushed by getRootObject.
    */
   public boolean isRootDir() {
      if(mtpModeSelected && pathStack.size() <= 1) return true;
      else return false;
   }

   /**
    * Deletes only the direct entries of the temp folder; a non-empty subfolder would stay, since
    * File.delete fails on it.
    */
   public void removeMtpHostTmpFile(){
      File mTmpFolder = new File(mtpHostDir);
      if(mTmpFolder.exists()){
         File[] filelist = mTmpFolder.listFiles();
         for(int i = 0 ; i < filelist.length ; i++){
            File mFile = filelist[i];
            mFile.delete();
         }
      }
   }
   
   /**
    * Closes the devices found by the last initMtpDevices scan, then calls Path.clearAll.
    */
   public void closeMtpHost(){
      if(mDeviceList != null){
         for(MtpDevice mDev : mDeviceList){
            mDev.close();
         }
      }
      Path.clearAll();
   }

   /**
    * Exact, case-sensitive match on names in the shown listing; every call is logged at error
    * level.
    */
   public boolean exists(String string) {
      boolean result = false; 
      Log.e("FileManger","exists = "+ string);
      for(int i = 0; i < objectList.size(); i++) {
         FileItem item = objectList.get(i);
         if(item.getFileName().equals(string)){
            result = true;
            break;
         }
      }
      return result;
   }

   public String getDeviceName(){
	   return deviceName;
   }
   
   public int getStorageId(){
	   return storageId;
   }

   /**
    * If getDevice finds no device for any entry's name, the whole map is emptied, not just that
    * entry.
    */
   public void demonstrationMTP() {
      for(MtpUsbDevice mtpDev : devices.values())
      {
         MtpDevice mtpDevice = getDevice(mtpDev.getDeviceName());         
         if(mtpDevice == null)
         {
            devices.clear();
            break;
         }
      }
   }

   /**
    * Polls every 500 ms and reports pasted bytes plus the destination file's current length;
    * cancel ends it at the next tick.
    */
   public class ImportDummyProgressThread extends Thread{
       private boolean isCancel = false;
       private MainView.MtpHostThread mMtpHostThread;
       private String mTarPath;
       public ImportDummyProgressThread(String destFullPath, final MainView.MtpHostThread mtpCopyThread) {
           mMtpHostThread = mtpCopyThread;
           mTarPath = destFullPath;
           isCancel = false;
       }
       
       public void cancel() {
           isCancel = true;
       }      
       public void run() {
   
           long pastSize = mMtpHostThread.getPasteSize();
           long totalSize = mMtpHostThread.getTotalSize();
           long size = 0;
   
           while(true){
               try {
                   Thread.sleep(500);
               } catch (InterruptedException e) {
                   e.printStackTrace();
               }
               File tarFile = new File(mTarPath);
               if(isCancel || totalSize == 0 || mMtpHostThread == null)
                   break;
               pastSize = mMtpHostThread.getPasteSize(); 
               size = tarFile.length();
               
               // Example: 100 MB already pasted and a destination grown to 30 MB gives 130 MB. A
               // destination still empty at a tick makes size equal the pasted total, which ends
               // the loop below.
               size += pastSize; 
               if (mMtpHostThread == null || mMtpHostThread.getPasteSize() >= size)
                   break;
               mMtpHostThread.dummyUpdateProgressbar(size);
           }
       }
   }
   
   /**
    * Polls the destination file every 500 ms and reports the percentage of the object's compressed
    * size written so far.
    */
   public class ImportForExeDummyProgressThread extends Thread{
	      private boolean isCancel = false;
	      private MainView.AsyncMtpCopyFileForExecute mAsyncTask;
	      private String mTarPath;
	      private MtpObjectInfo mObjInfo;
	      public ImportForExeDummyProgressThread(MtpObjectInfo objInfo, String destFullPath, final MainView.AsyncMtpCopyFileForExecute task) {
	    	  mAsyncTask = task;
			  mTarPath = destFullPath;
			  mObjInfo = objInfo;
			  isCancel = false;
	      }
	      public void cancel() {
	          isCancel = true;
	      }    

	      public void run() {
	    	  long total = mObjInfo.getCompressedSize();
	    	  long current = 0;
	    	  while(true){
	    		  try {
	    			  Thread.sleep(500);
	    		  } catch (InterruptedException e) {
	    			  e.printStackTrace();
	    		  }
	    		  File tarFile = new File(mTarPath);
	    		  if(isCancel || mAsyncTask == null)
	    			  break;
	    		  current = tarFile.length();
	    		  // Checked before the division, so a total of 0 ends the loop at the first tick
	    		  // instead of dividing by zero.
	    		  if (mAsyncTask == null || total <= current)
	    			  break;
	              // Example: 30 MB written of 120 MB gives 30*100/120 = 25.
	              mAsyncTask.copyPublishProgress((int)(current*100/total));
	    	  }
	      }
   }

   /**
    * Like ImportDummyProgressThread, but the bytes in flight come from getCurrImportFileSize for
    * the shown device instead of a local file length.
    */
   public class ExportDummyProgressThread extends Thread{
       private boolean isCancel = false;
       private MainView.MtpHostThread mMtpHostThread;
       private int mHandle, mParHandle;
       private Path mParPath; 

       public ExportDummyProgressThread(int newHandle, int parHandle, Path curPath, MainView.MtpHostThread mtpCopyThread) {
           mMtpHostThread = mtpCopyThread;
           mHandle = newHandle;
           mParHandle = parHandle;
           mParPath = curPath;
           isCancel = false;
       }
       
       public void cancel() {
           isCancel = true;
       }      
       public void run() {
           long size = 0;
           long totalSize = mMtpHostThread.getTotalSize();
           
           while(true){
               try {
                  Thread.sleep(500);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
               if(isCancel || totalSize == 0 || mMtpHostThread == null)
                   break;
   
               size = mMtpHostThread.getPasteSize();
               // deviceName is read from the enclosing MtpManager at each tick, so it follows any
               // later change of the shown device.
               size += getCurrImportFileSize(deviceName);
               if (mMtpHostThread == null || mMtpHostThread.getPasteSize() >= size)
                   break;
               mMtpHostThread.dummyUpdateProgressbar(size);
           }
         }
   }
}
