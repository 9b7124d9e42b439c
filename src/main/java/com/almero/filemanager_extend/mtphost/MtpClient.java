/*
 * Keeps the open MTP and PTP devices in mDevices, keyed by USB device name. A receiver registered
 * in the constructor reacts to attach, to detach and to the permission answer, while getDeviceList
 * matches mDevices against UsbManager and asks for permission once per device. Object calls look
 * the device up by name and pass on to MtpDevice, turning parent handle 0 into ROOT_HANDLE.
 * partial_importFile shares mImports and mStopImports with getCurrImportFileSize and
 * stopImportFile, which other threads call to watch and stop a copy. The mDevices lock also guards
 * mPermissionAsked, and the mImports lock also guards mStopImports.
 */
package com.almero.filemanager_extend.mtphost;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpDeviceInfo;
import android.mtp.MtpObjectInfo;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the MTP and PTP devices attached over USB, each opened once and known by its USB device
 * name, and runs the object requests on them. Listeners hear of a device opened after it was
 * attached (or the user allowed it) and of a device detached.
 */
public class MtpClient {
	/**
	 * The action of the permission PendingIntent. The receiver's filter includes it, so the user's
	 * answer arrives in mUsbReceiver like an attach.
	 */
	private static final String ACTION_USB_PERMISSION = "com.almero.filemanager_extend.mtphost.USB_PERMISSION";
	// The storage root in object requests. Callers use handle 0 for it.
	private static final int ROOT_HANDLE = 0xFFFFFFFF;
	/**
	 * Bytes asked for in each getPartialObject call; this is also the size of the copy buffer.
	 */
	private static final int IMPORT_BLOCK = 512 * 1024;

	private final Context mContext;
	private final UsbManager mUsbManager;
	/**
	 * Guarded by its own lock. listeners() hands out a copy, so a callback may add or remove
	 * listeners while the list is being walked.
	 */
	private final ArrayList<Listener> mListeners = new ArrayList<Listener>();
	/**
	 * Guarded by itself; mPermissionAsked is changed only under this lock too.
	 */
	private final HashMap<String, MtpDevice> mDevices = new HashMap<String, MtpDevice>();
	/**
	 * Device names that already got a permission request. Detach removes the name, so a device
	 * plugged in again is asked again.
	 */
	private final HashSet<String> mPermissionAsked = new HashSet<String>();
	// The file each device is importing into, and the devices whose import is to stop.
	private final HashMap<String, File> mImports = new HashMap<String, File>();
	private final HashSet<String> mStopImports = new HashSet<String>();

	public interface Listener {
		void deviceAdded(MtpDevice device);
		void deviceRemoved(MtpDevice device);
	}

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			// Broadcasts without a device extra are ignored.
			if (usbDevice == null) return;

			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
				MtpDevice device;
				// The removal happens under the lock; closing and the callbacks happen after it,
				// so listeners never run while mDevices is held.
				synchronized (mDevices) {
					device = mDevices.remove(usbDevice.getDeviceName());
					mPermissionAsked.remove(usbDevice.getDeviceName());
				}
				if (device != null) {
					device.close();
					for (Listener listener : listeners()) listener.deviceRemoved(device);
				}
			} else {
				// Attached, or the user answered the permission request.
				MtpDevice device = open(usbDevice);
				// open returns null while permission is missing, so nothing is announced until the
				// user allows the device. An already open device is returned again, so the same
				// device can be announced more than once.
				if (device != null) {
					for (Listener listener : listeners()) listener.deviceAdded(device);
				}
			}
		}
	};

	public MtpClient(Context context) {
		mContext = context;
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(ACTION_USB_PERMISSION);
		// The receiver gets broadcasts from construction on, using the Context given here.
		context.registerReceiver(mUsbReceiver, filter);
	}

	public void addListener(Listener listener) {
		synchronized (mListeners) {
			// A listener added twice is kept once.
			if (!mListeners.contains(listener)) mListeners.add(listener);
		}
	}

	public void removeListener(Listener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	private List<Listener> listeners() {
		synchronized (mListeners) {
			return new ArrayList<Listener>(mListeners);
		}
	}

	/**
	 * PTP shows an interface of the still image class; MTP, as on phones, a vendor specific one
	 * named "MTP".
	 */
	private static boolean isMtpDevice(UsbDevice usbDevice) {
		// One qualifying interface is enough, whatever the device's other interfaces are.
		for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
			int interfaceClass = usbDevice.getInterface(i).getInterfaceClass();
			if (interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE
					|| (interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC && "MTP".equals(usbDevice.getInterface(i).getName())))
				return true;
		}
		return false;
	}

	/**
	 * Whether the device speaks PTP, as cameras do: it shows the still image class (6).
	 */
	protected boolean isPtpDevice(String deviceName) {
		// The device is looked up in UsbManager's current list, not in mDevices, so it need not be
		// open.
		UsbDevice usbDevice = mUsbManager.getDeviceList().get(deviceName);
		if (usbDevice == null) return false;
		if (usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_STILL_IMAGE) return true;
		for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
			if (usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE) return true;
		}
		return false;
	}

	/**
	 * Opens an MTP or PTP device the app may use, once; null for any other.
	 */
	private MtpDevice open(UsbDevice usbDevice) {
		synchronized (mDevices) {
			MtpDevice device = mDevices.get(usbDevice.getDeviceName());
			// An already open device is returned as it is. A non-MTP device or one without
			// permission returns null, because device is null at that point.
			if (device != null || !isMtpDevice(usbDevice) || !mUsbManager.hasPermission(usbDevice))
				return device;

			// openDevice can return null, for example when the device has just gone away.
			UsbDeviceConnection connection = mUsbManager.openDevice(usbDevice);
			device = new MtpDevice(usbDevice);
			// open closes the connection when it fails.
			if (connection == null || !device.open(connection)) return null;
			// The device is stored only after a successful open, so a failed open is tried again
			// on a later call.
			mDevices.put(usbDevice.getDeviceName(), device);
			return device;
		}
	}

	/**
	 * The devices open now, after opening what UsbManager newly lists and closing what it no
	 * longer lists. A device the app may not use yet gets one permission request, whose answer
	 * comes back as a broadcast.
	 */
	public List<MtpDevice> getDeviceList() {
		HashMap<String, UsbDevice> usbDevices = mUsbManager.getDeviceList();
		synchronized (mDevices) {
			// Removal goes through the iterator so that entries can be dropped while walking the
			// keys.
			Iterator<String> it = mDevices.keySet().iterator();
			while (it.hasNext()) {
				String name = it.next();
				if (!usbDevices.containsKey(name)) {
					// Devices that vanished are closed here without telling the listeners; only
					// the detach broadcast calls deviceRemoved.
					mDevices.get(name).close();
					it.remove();
				}
			}
			for (UsbDevice usbDevice : usbDevices.values()) {
				// A device without permission gets one request per name. Every other device goes
				// to open, which itself skips non-MTP devices.
				if (isMtpDevice(usbDevice) && !mUsbManager.hasPermission(usbDevice)) {
					if (mPermissionAsked.add(usbDevice.getDeviceName())) {
						// setPackage keeps the answer inside this app. The system fills in the
						// device and grant extras on the intent, which needs a mutable
						// PendingIntent.
						Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
						mUsbManager.requestPermission(usbDevice,
								PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE));
					}
				} else {
					open(usbDevice);
				}
			}
			// A copy, so callers can keep the list while devices come and go.
			return new ArrayList<MtpDevice>(mDevices.values());
		}
	}

	public MtpDevice getDevice(String deviceName) {
		synchronized (mDevices) {
			return mDevices.get(deviceName);
		}
	}

	/**
	 * The children of parentHandle (0 for the storage root), as an ArrayList, which callers cast
	 * to. Null without the device or its answer.
	 */
	public List<MtpObjectInfo> getObjectList(String deviceName, int storageId, int parentHandle) {
		MtpDevice device = getDevice(deviceName);
		if (device == null) return null;
		// Format 0 asks for objects of every format.
		int[] handles = device.getObjectHandles(storageId, 0, parentHandle == 0 ? ROOT_HANDLE : parentHandle);
		if (handles == null) return null;

		// Objects whose info cannot be read are left out, so the list can be shorter than handles.
		ArrayList<MtpObjectInfo> list = new ArrayList<MtpObjectInfo>(handles.length);
		for (int handle : handles) {
			MtpObjectInfo info = device.getObjectInfo(handle);
			if (info != null) list.add(info);
		}
		return list;
	}

	public MtpObjectInfo getObjectInfo(String deviceName, int handle) {
		MtpDevice device = getDevice(deviceName);
		return device == null ? null : device.getObjectInfo(handle);
	}

	public byte[] getObject(String deviceName, int handle, int size) {
		MtpDevice device = getDevice(deviceName);
		return device == null ? null : device.getObject(handle, size);
	}

	public byte[] getThumbnail(String deviceName, int handle) {
		MtpDevice device = getDevice(deviceName);
		return device == null ? null : device.getThumbnail(handle);
	}

	public boolean deleteObject(String deviceName, int handle) {
		MtpDevice device = getDevice(deviceName);
		return device != null && device.deleteObject(handle);
	}

	/**
	 * Announces a new object under parentHandle (0 for the storage root); a folder is made by this
	 * alone, a file's data follows with sendObject. Returns the new handle, or -1.
	 */
	public int sendObjectInfo(String deviceName, int storageId, int parentHandle, int format, long size, String fileName) {
		MtpDevice device = getDevice(deviceName);
		if (device == null) return -1;
		// The parent handle is translated like in getObjectList, and the size is capped to what
		// the 32-bit field can hold.
		MtpObjectInfo.Builder builder = new MtpObjectInfo.Builder()
				.setStorageId(storageId)
				.setParent(parentHandle == 0 ? ROOT_HANDLE : parentHandle)
				.setFormat(format)
				// 0xFFFFFFFF stands for 4 GiB and more.
				.setCompressedSize(Math.min(size, 0xFFFFFFFFL))
				.setName(fileName);
		// A folder is the association format and also needs the generic folder association type.
		if (format == MtpConstants.FORMAT_ASSOCIATION)
			builder.setAssociationType(MtpConstants.ASSOCIATION_TYPE_GENERIC_FOLDER);
		MtpObjectInfo info = device.sendObjectInfo(builder.build());
		// The handle is assigned by the device in its answer.
		return info == null ? -1 : info.getObjectHandle();
	}

	/**
	 * Sends size bytes read from pfd as the data of the object just announced. pfd stays the
	 * caller's to close.
	 */
	public boolean sendObject(String deviceName, int handle, long size, ParcelFileDescriptor pfd) {
		MtpDevice device = getDevice(deviceName);
		if (device == null) return false;
		return device.sendObject(handle, size, pfd);
	}

	/**
	 * MtpDevice can not set an object property, so only a file's name (PROPERTY_OBJECT_FILE_NAME)
	 * is changed, by sending the file again under the new name and deleting the old one. Returns
	 * the handle the object has afterwards, or -1 when nothing changed: a folder, another
	 * property, or a failed step.
	 */
	public int setObjectPropValue(String deviceName, int handle, int property, String value) {
		MtpDevice device = getDevice(deviceName);
		// A missing device gives a null info and so -1, like an unreadable object.
		MtpObjectInfo info = device == null ? null : device.getObjectInfo(handle);
		if (info == null || property != MtpConstants.PROPERTY_OBJECT_FILE_NAME
				|| info.getFormat() == MtpConstants.FORMAT_ASSOCIATION)
			return -1;

		File temp = null;
		try {
			// The temporary file lives in the cache dir and is deleted in finally on every path.
			temp = File.createTempFile("rename", null, mContext.getCacheDir());
			if (!device.importFile(handle, temp.getPath())) return -1;
			// The builder starts from the old object's info, so the format, size and other fields
			// carry over and only the parent translation and the name change.
			MtpObjectInfo sent = device.sendObjectInfo(new MtpObjectInfo.Builder(info)
					.setParent(info.getParent() == 0 ? ROOT_HANDLE : info.getParent())
					.setName(value)
					.build());
			if (sent == null) return -1;

			// The new object's data is read from the temporary copy of the old one.
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_ONLY);
			boolean sentData = device.sendObject(sent.getObjectHandle(), temp.length(), pfd);
			pfd.close();
			// The old object is deleted only after the new copy is complete. If sending or that
			// delete fails, the new object is removed again so the device keeps one copy.
			if (!sentData || !device.deleteObject(handle)) {
				device.deleteObject(sent.getObjectHandle());
				return -1;
			}
			return sent.getObjectHandle();
		} catch (IOException e) {
			return -1;
		} finally {
			if (temp != null) temp.delete();
		}
	}

	/**
	 * Copies the object to destPath. Where the device reads in parts, it goes block by block, so
	 * stopImportFile ends it between two blocks; otherwise it is one importFile, and a stop makes
	 * it fail when that returns. Meanwhile getCurrImportFileSize gives the bytes written. size is
	 * the object's 32-bit size. False when stopped or failed; the caller deletes what was
	 * written.
	 */
	public boolean partial_importFile(String deviceName, int handle, String destPath, int size) {
		MtpDevice device = getDevice(deviceName);
		if (device == null) return false;
		File dest = new File(destPath);
		// The int size is read as unsigned. For example, -1 becomes 4294967295 (0xFFFFFFFF), and a
		// 3 GB object's negative int gets its real length back.
		long total = size & 0xFFFFFFFFL;
		synchronized (mImports) {
			// A stop left over from an earlier import is cleared before this one is registered.
			// One import per device is tracked, so a second import on the same device replaces the
			// entry.
			mStopImports.remove(deviceName);
			mImports.put(deviceName, dest);
		}
		try {
			// Without the device info, a real size, or partial-object support, the whole object is
			// copied in one importFile call; a stop is only checked after that call returns.
			MtpDeviceInfo deviceInfo = device.getDeviceInfo();
			// 0xFFFFFFFF does not tell the size of an object of 4 GiB or more.
			if (deviceInfo == null || total == 0xFFFFFFFFL
					|| !deviceInfo.isOperationSupported(MtpConstants.OPERATION_GET_PARTIAL_OBJECT))
				return device.importFile(handle, destPath) && !isImportStopped(deviceName);

			FileOutputStream out = new FileOutputStream(dest);
			try {
				byte[] buffer = new byte[IMPORT_BLOCK];
				// offset moves on by the bytes actually returned and the loop ends when it reaches
				// total.
				for (long offset = 0; offset < total; ) {
					// A stop is seen between two blocks; the stream is still closed by finally.
					if (isImportStopped(deviceName)) return false;
					// Each request is the smaller of what is left and a block. For example, a
					// total of 1,200,000 bytes is read as 524288, 524288 and then 151424.
					long read = device.getPartialObject(handle, offset, Math.min(total - offset, buffer.length), buffer);
					// A read of zero or less ends the copy as failed and leaves the partly written
					// file.
					if (read <= 0) return false;
					out.write(buffer, 0, (int) read);
					offset += read;
				}
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			synchronized (mImports) {
				// After the import is deregistered, getCurrImportFileSize gives 0 and
				// stopImportFile ignores the device; a leftover stop flag is cleared when the next
				// import starts.
				mImports.remove(deviceName);
			}
		}
	}

	private boolean isImportStopped(String deviceName) {
		synchronized (mImports) {
			return mStopImports.contains(deviceName);
		}
	}

	/**
	 * Bytes written so far by the device's running partial_importFile; 0 when none runs.
	 */
	public long getCurrImportFileSize(String deviceName) {
		File dest;
		synchronized (mImports) {
			dest = mImports.get(deviceName);
		}
		// The length on disk is read outside the lock; the file may be growing while it is read.
		return dest == null ? 0 : dest.length();
	}

	public void stopImportFile(String deviceName) {
		synchronized (mImports) {
			// A stop only takes effect while an import runs, so a stop sent before an import
			// starts does not cancel it.
			if (mImports.containsKey(deviceName)) mStopImports.add(deviceName);
		}
	}
}
