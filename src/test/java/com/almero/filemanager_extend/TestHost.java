/*
 * Static helpers with no state of their own. Storage roots come from the platform Environment or
 * from stubs.Environment, and files and folders are written straight to disk beneath them. The
 * wait and the tap act on the main looper and on views that the calling test passes in.
 */
package com.almero.filemanager_extend;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the tests: a supported device with its storage mounted, files made in
 * the emulated storage, and waiting for the app's worker threads.
 */
public final class TestHost {
    /**
     * Private, so the class is never instantiated.
     */
    private TestHost() {
    }

    /** A device model the app supports, with external storage mounted. */
    public static void supportedDevice() {
        ShadowBuild.setModel("IM-A900S");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    public static File internal() {
        // The emulated external storage root under Robolectric, where the tests put their files.
        return Environment.getExternalStorageDirectory();
    }

    /** The stand-in microSD folder; made, it is mounted. */
    public static File microsd() {
        return stubs.Environment.get2ndExternalStorageDirectory();
    }

    /** The stand-in OTG folder; made, it is mounted. */
    public static File otg() {
        return stubs.Environment.getOTGStorageDirectory();
    }

    public static File file(File dir, String name, String content) throws IOException {
        File file = new File(dir, name);
        // Parent folders are made first so that nested names work, e.g. docs/b.txt. An existing
        // file is overwritten, and the content is written as UTF-8.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return file;
    }

    public static File folder(File dir, String name) {
        File folder = new File(dir, name);
        // mkdirs returns false for a folder that already exists; that result is ignored, so an
        // existing folder is simply returned.
        folder.mkdirs();
        return folder;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is idled before each check, so the condition is tested at least once,
            // even after the deadline has passed. The 20 ms sleep gives worker threads time to
            // post their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Taps the lower half of a wheel, which turns it to the next value. */
    public static void turn(View wheel) {
        // Three quarters of the height lands in the lower half: 150 for a 200-pixel wheel. The
        // floor of 1 keeps y positive before layout.
        float y = Math.max(1, wheel.getHeight() * 3 / 4f);
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Same point, lifted 50 ms after the press: a tap, not a drag.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
    }
}
