/*
 * Stand-in for the native part of android.hardware.usb.UsbDevice, which the JVM lacks: the
 * mapping between a USB device name "/dev/bus/usb/BBB/DDD" and its id BBB * 1000 + DDD, which
 * MtpDevice.getDeviceId and UsbDevice.getDeviceName(int) use.
 */
package stubs;

import android.hardware.usb.UsbDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDevice.class)
public class ShadowUsbDevice {

    @Implementation
    protected static int native_get_device_id(String name) {
        // A malformed name throws here; the platform's native code instead yields 0 for parts it
        // cannot parse.
        String[] parts = name.split("/");
        return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
    }

    @Implementation
    protected static String native_get_device_name(int id) {
        return String.format("/dev/bus/usb/%03d/%03d", id / 1000, id % 1000);
    }
}
