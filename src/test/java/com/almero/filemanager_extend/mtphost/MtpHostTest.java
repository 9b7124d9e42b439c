package com.almero.filemanager_extend.mtphost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.almero.filemanager_extend.MainView;
import com.almero.filemanager_extend.R;
import com.almero.filemanager_extend.TestHost;
import com.almero.filemanager_extend.search.engine.FileItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.MtpStandIn;

@RunWith(RobolectricTestRunner.class)
public class MtpHostTest {
    private static final String DEVICE = "MTP folder(mtp)";
    private File storage;

    @Before
    public void setUp() throws Exception {
        // Spinner selections reported as on a device: once, when the selection changes.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        TestHost.supportedDevice();
        storage = MtpStandIn.attach(RuntimeEnvironment.getApplication());
        TestHost.file(storage, "notes.txt", "some notes");
        TestHost.file(TestHost.folder(storage, "DCIM"), "photo.jpg", "a photo");
    }

    /** MainView as MtpHostStartActivity starts it, its list loaded. */
    private MainView mtpMainView() {
        MainView activity = Robolectric.buildActivity(MainView.class,
                new Intent(RuntimeEnvironment.getApplication(), MainView.class).putExtra("MtpHostStarted", true)).setup().get();
        TestHost.waitFor(() -> !activity.isUpdatingFileList() && !shown(activity).isEmpty());
        return activity;
    }

    private static ListView list(MainView activity) {
        return (ListView) activity.findViewById(R.id.listview_main);
    }

    private static List<String> shown(MainView activity) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = list(activity).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((FileItem) adapter.getItem(i)).getFileName());
        return names;
    }

    private static void click(MainView activity, String name) {
        List<String> names = shown(activity);
        list(activity).performItemClick(null, names.indexOf(name), 0);
    }

    private static void await(MainView activity, String... names) {
        try {
            TestHost.waitFor(() -> !activity.isUpdatingFileList() && shown(activity).equals(Arrays.asList(names)));
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(names), shown(activity));
        }
    }

    @Test
    public void browsesTheDevice() {
        MainView activity = mtpMainView();
        await(activity, "DCIM", "notes.txt");

        click(activity, "DCIM");
        await(activity, "photo.jpg");
        activity.findViewById(R.id.topbtn).performClick();
        await(activity, "DCIM", "notes.txt");
        click(activity, "DCIM");
        await(activity, "photo.jpg");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        await(activity, "DCIM", "notes.txt");

        // The storage spinner's device entry opens the device storage's root.
        click(activity, "DCIM");
        await(activity, "photo.jpg");
        ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.dummy_text)).performClick();
        Spinner spinner = (Spinner) activity.getActionBar().getCustomView().findViewById(R.id.spinner_multimode);
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            entries.add((String) spinner.getAdapter().getItem(i));
        spinner.setSelection(entries.indexOf(DEVICE));
        await(activity, "DCIM", "notes.txt");
    }

    @Test
    public void opensADeviceFileThroughATempCopy() throws Exception {
        ShadowStatFs.registerStats(TestHost.internal(), 1000000, 1000000, 1000000);
        MainView activity = mtpMainView();

        click(activity, "notes.txt");
        TestHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        File temp = new File(MtpManager.mtpHostDir, "notes.txt");
        assertEquals("some notes", new String(Files.readAllBytes(temp.toPath()), "UTF-8"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(temp), view.getData());
    }

    @Test
    public void openingChecksLocalRoomAndSize() throws Exception {
        try (RandomAccessFile big = new RandomAccessFile(new File(storage, "big.bin"), "rw")) {
            big.setLength(701L * 1024 * 1024);
        }
        ShadowStatFs.registerStats(TestHost.internal(), 1000, 0, 0);
        MainView activity = mtpMainView();

        click(activity, "notes.txt");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.memory_not_sufficient), toast());

        ShadowStatFs.registerStats(TestHost.internal(), 1000000, 1000000, 1000000);
        click(activity, "big.bin");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.run_large_file_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }
}
