/*
 * Stand-in for the device firmware's additions to android.os.Environment: the microSD card
 * (get2ndExternalStorage*) and the USB OTG disk (getOTGStorage*). The SDK and these machines
 * lack that firmware, so each storage is a folder on this machine, named by a system property
 * (filemanager.microsd, filemanager.otg); by default "microsd" and "otg" beside the external
 * storage folder. A storage is mounted while its folder exists.
 */
package stubs;

import java.io.File;

public class Environment extends android.os.Environment {

    public static File get2ndExternalStorageDirectory() {
        return storageDirectory("filemanager.microsd", "microsd");
    }

    public static String get2ndExternalStorageState() {
        return storageState(get2ndExternalStorageDirectory());
    }

    public static File getOTGStorageDirectory() {
        return storageDirectory("filemanager.otg", "otg");
    }

    public static String getOTGStorageState() {
        return storageState(getOTGStorageDirectory());
    }

    private static File storageDirectory(String property, String name) {
        String path = System.getProperty(property);
        return path != null ? new File(path) : new File(getExternalStorageDirectory().getParentFile(), name);
    }

    private static String storageState(File dir) {
        return dir.isDirectory() ? MEDIA_MOUNTED : MEDIA_UNMOUNTED;
    }
}
