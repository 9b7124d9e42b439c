/*
 * Stand-in for an MTP device attached over USB, which these machines lack: a Robolectric shadow
 * of android.mtp.MtpDevice whose one storage is a folder on this machine, named by the system
 * property filemanager.mtp (by default "mtp" beside the external storage folder). Object handles
 * are numbers given to file paths as they are first seen. MtpStandIn.attach attaches the device.
 */
package stubs;

import android.hardware.usb.UsbDeviceConnection;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpDeviceInfo;
import android.mtp.MtpObjectInfo;
import android.mtp.MtpStorageInfo;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(MtpDevice.class)
public class ShadowMtpDevice {
    public static final int STORAGE_ID = 0x00010001;
    private static final int ROOT = 0xFFFFFFFF;

    // Handle n is the file at paths.get(n - 1).
    private static final List<String> paths = new ArrayList<>();
    private static final Map<String, Integer> handles = new HashMap<>();

    public static File storage() {
        String path = System.getProperty("filemanager.mtp");
        return path != null ? new File(path) : new File(Environment.getExternalStorageDirectory().getParentFile(), "mtp");
    }

    private static synchronized int handle(File file) {
        Integer handle = handles.get(file.getAbsolutePath());
        if (handle == null) {
            paths.add(file.getAbsolutePath());
            handle = paths.size();
            handles.put(file.getAbsolutePath(), handle);
        }
        return handle;
    }

    /** The file of a handle, or null for a handle not given or a file gone. */
    private static synchronized File file(int handle) {
        File file = handle > 0 && handle <= paths.size() ? new File(paths.get(handle - 1)) : null;
        return file != null && file.exists() ? file : null;
    }

    private static File folder(int handle) {
        File folder = handle == ROOT ? storage() : file(handle);
        return folder != null && folder.isDirectory() ? folder : null;
    }

    private static int format(File file) {
        String name = file.getName().toLowerCase();
        if (file.isDirectory())
            return MtpConstants.FORMAT_ASSOCIATION;
        return name.endsWith(".jpg") || name.endsWith(".jpeg") ? MtpConstants.FORMAT_EXIF_JPEG : MtpConstants.FORMAT_UNDEFINED;
    }

    /**
     * Ignores the connection and opens while the storage folder exists, unlike MtpDevice, which
     * opens the device over that connection.
     */
    @Implementation
    protected boolean open(UsbDeviceConnection connection) {
        return storage().isDirectory();
    }

    /**
     * Manufacturer, model and operations are fixed here and no events or device properties are
     * listed, where MtpDevice reads them from the device.
     */
    @Implementation
    protected MtpDeviceInfo getDeviceInfo() {
        MtpDeviceInfo info = ReflectionHelpers.callConstructor(MtpDeviceInfo.class);
        ReflectionHelpers.setField(info, "mManufacturer", "Stand-in");
        ReflectionHelpers.setField(info, "mModel", "MTP folder");
        ReflectionHelpers.setField(info, "mOperationsSupported", new int[] {
                MtpConstants.OPERATION_GET_STORAGE_I_DS, MtpConstants.OPERATION_GET_STORAGE_INFO,
                MtpConstants.OPERATION_GET_OBJECT_HANDLES, MtpConstants.OPERATION_GET_OBJECT_INFO,
                MtpConstants.OPERATION_GET_OBJECT, MtpConstants.OPERATION_GET_PARTIAL_OBJECT,
                MtpConstants.OPERATION_DELETE_OBJECT, MtpConstants.OPERATION_SEND_OBJECT_INFO,
                MtpConstants.OPERATION_SEND_OBJECT });
        ReflectionHelpers.setField(info, "mEventsSupported", new int[0]);
        ReflectionHelpers.setField(info, "mDevicePropertySupported", new int[0]);
        return info;
    }

    /**
     * Always one fixed storage ID, where MtpDevice asks the device for its storages.
     */
    @Implementation
    protected int[] getStorageIds() {
        return new int[] { STORAGE_ID };
    }

    @Implementation
    protected MtpStorageInfo getStorageInfo(int storageId) {
        if (storageId != STORAGE_ID)
            return null;
        MtpStorageInfo info = ReflectionHelpers.callConstructor(MtpStorageInfo.class);
        ReflectionHelpers.setField(info, "mStorageId", STORAGE_ID);
        ReflectionHelpers.setField(info, "mMaxCapacity", storage().getTotalSpace());
        ReflectionHelpers.setField(info, "mFreeSpace", storage().getUsableSpace());
        ReflectionHelpers.setField(info, "mDescription", storage().getName());
        return info;
    }

    /** Parent 0 asks for every object of the storage, ROOT for those in its root. */
    @Implementation
    protected int[] getObjectHandles(int storageId, int format, int parent) {
        List<File> found = new ArrayList<>();
        if (storageId != STORAGE_ID && storageId != ROOT)
            return null;
        if (parent == 0) {
            addAll(storage(), found);
        } else if (folder(parent) != null) {
            found.addAll(Arrays.asList(folder(parent).listFiles()));
        } else {
            return null;
        }
        return found.stream().filter(f -> format == 0 || format(f) == format).sorted()
                .mapToInt(ShadowMtpDevice::handle).toArray();
    }

    private static void addAll(File folder, List<File> found) {
        for (File file : folder.listFiles()) {
            found.add(file);
            if (file.isDirectory())
                addAll(file, found);
        }
    }

    @Implementation
    protected MtpObjectInfo getObjectInfo(int handle) {
        File file = file(handle);
        if (file == null)
            return null;
        File parent = file.getParentFile();
        return new MtpObjectInfo.Builder()
                .setObjectHandle(handle)
                .setStorageId(STORAGE_ID)
                .setFormat(format(file))
                .setAssociationType(file.isDirectory() ? MtpConstants.ASSOCIATION_TYPE_GENERIC_FOLDER : 0)
                .setParent(parent.equals(storage()) ? 0 : handle(parent))
                .setName(file.getName())
                .setCompressedSize(file.isDirectory() ? 0 : Math.min(file.length(), 0xFFFFFFFFL))
                .setDateCreated(file.lastModified())
                .setDateModified(file.lastModified())
                .build();
    }

    /**
     * The size argument is ignored and the whole file is read, where MtpDevice reads an object of
     * that size from the device.
     */
    @Implementation
    protected byte[] getObject(int handle, int size) {
        File file = file(handle);
        try {
            return file != null && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected long getPartialObject(int handle, long offset, long size, byte[] buffer) throws IOException {
        File file = file(handle);
        if (file == null || !file.isFile())
            throw new IOException("no file object " + handle);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(offset);
            return Math.max(in.read(buffer, 0, (int) Math.min(size, buffer.length)), 0);
        }
    }

    @Implementation
    protected boolean importFile(int handle, String destPath) {
        File file = file(handle);
        try {
            if (file == null || !file.isFile())
                return false;
            Files.copy(file.toPath(), Paths.get(destPath), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected boolean deleteObject(int handle) {
        File file = file(handle);
        return file != null && delete(file);
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        return file.delete();
    }

    /** Makes the folder, or an empty file for sendObject to fill. Parent 0 or ROOT is the root. */
    @Implementation
    protected MtpObjectInfo sendObjectInfo(MtpObjectInfo info) {
        File folder = folder(info.getParent() == 0 ? ROOT : info.getParent());
        String name = info.getName();
        if (info.getStorageId() != STORAGE_ID || folder == null || name == null || name.isEmpty()
                || name.contains("/") || name.equals(".") || name.equals(".."))
            return null;
        File file = new File(folder, name);
        try {
            boolean made = info.getFormat() == MtpConstants.FORMAT_ASSOCIATION ? file.mkdir() : file.createNewFile();
            return made ? getObjectInfo(handle(file)) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes size bytes read from pfd into the file; pfd stays open. */
    @Implementation
    protected boolean sendObject(int handle, long size, ParcelFileDescriptor pfd) {
        File file = file(handle);
        if (file == null || !file.isFile())
            return false;
        InputStream in = new FileInputStream(pfd.getFileDescriptor());
        try (FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (long left = size; left > 0; ) {
                int read = in.read(buffer, 0, (int) Math.min(left, buffer.length));
                if (read < 0)
                    return false;
                out.write(buffer, 0, read);
                left -= read;
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
