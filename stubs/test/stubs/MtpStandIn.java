/*
 * Attaches the stand-in MTP device (ShadowMtpDevice) the way the host would: UsbManager lists it,
 * the app may use it, and the attach broadcast goes out.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.File;

public final class MtpStandIn {
    /** Its USB device name; the device id is 1002. */
    public static final String DEVICE_NAME = "/dev/bus/usb/001/002";
    private static final String SERIAL = "0001";

    private MtpStandIn() {
    }

    /** Attaches the device, and returns its storage folder, made if missing. */
    public static File attach(Context context) {
        return attach(context, false);
    }

    /** The same, as a camera (PTP, the still image class) when camera is true. */
    public static File attach(Context context, boolean camera) {
        File storage = ShadowMtpDevice.storage();
        storage.mkdirs();

        // An MTP interface as phones show it: vendor specific, named "MTP".
        UsbConfiguration configuration = new UsbConfiguration(1, "MTP", 0x80, 250);
        configuration.setInterfaces(new UsbInterface[] { camera
                ? new UsbInterface(0, 0, "PTP", UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1)
                : new UsbInterface(0, 0, "MTP", UsbConstants.USB_CLASS_VENDOR_SPEC, UsbConstants.USB_CLASS_VENDOR_SPEC, 0) });
        UsbDevice device = new UsbDevice.Builder(DEVICE_NAME, 0, 0, 0, 0, 0, "Stand-in", "MTP folder", "1.0",
                new UsbConfiguration[] { configuration }, SERIAL, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return SERIAL;
                    }
                });

        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        // Here the app's own context sends the attach broadcast; on a device this action is
        // protected and only the system sends it.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return storage;
    }
}
