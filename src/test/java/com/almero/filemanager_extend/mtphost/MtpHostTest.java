/*
 * Robolectric tests that drive MainView in MTP mode against a folder that MtpStandIn presents as
 * the attached device's storage, checking the results both on screen and on disk. Each test starts
 * MainView the way MtpHostStartActivity does. Helpers then click rows, pick storages from the
 * action-bar spinner, check rows into the action mode, paste through the options menu and unplug
 * the device. Work that runs off the main thread is awaited through TestHost.waitFor, and delayed
 * main-thread work by idling the main looper, so the steps must come in the order a user would
 * tap.
 */
package com.almero.filemanager_extend.mtphost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import stubs.MtpStandIn;

@RunWith(RobolectricTestRunner.class)
public class MtpHostTest {
    /**
     * The storage spinner's label for the device; choose() asserts that it is offered before
     * selecting it.
     */
    private static final String DEVICE = "MTP folder(mtp)";
    /**
     * Root of the device storage, returned by MtpStandIn.attach; files written under it appear in
     * MainView as device files.
     */
    private File storage;

    @Before
    public void setUp() throws Exception {
        storage = MtpStandIn.attach(RuntimeEnvironment.getApplication());
        // Every test starts with the device root holding DCIM and notes.txt, and DCIM holding
        // photo.jpg.
        TestHost.file(storage, "notes.txt", "some notes");
        TestHost.file(TestHost.folder(storage, "DCIM"), "photo.jpg", "a photo");
    }

    /** MainView as MtpHostStartActivity starts it, its list loaded. */
    private MainView mtpMainView() {
        MainView activity = Robolectric.buildActivity(MainView.class,
                new Intent(RuntimeEnvironment.getApplication(), MainView.class).putExtra("MtpHostStarted", true)).setup().get();
        // Waits until the first load is done and rows are shown; with an empty device root this
        // would never hold, so mtpMainView relies on the files from setUp.
        TestHost.waitFor(() -> !activity.isUpdatingFileList() && !shown(activity).isEmpty());
        return activity;
    }

    private static ListView list(MainView activity) {
        return (ListView) activity.findViewById(R.id.listview_main);
    }

    /**
     * Returns the names in adapter order, which is the row order on screen, so await compares
     * order as well as content.
     */
    private static List<String> shown(MainView activity) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = list(activity).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((FileItem) adapter.getItem(i)).getFileName());
        return names;
    }

    /**
     * The name must be among the shown rows; the click goes to its adapter position with no view
     * and id 0.
     */
    private static void click(MainView activity, String name) {
        List<String> names = shown(activity);
        list(activity).performItemClick(null, names.indexOf(name), 0);
    }

    /**
     * If the wait fails with an AssertionError, the same comparison is repeated with assertEquals
     * so the failure message lists both the expected and the shown names.
     */
    private static void await(MainView activity, String... names) {
        try {
            TestHost.waitFor(() -> !activity.isUpdatingFileList() && shown(activity).equals(Arrays.asList(names)));
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(names), shown(activity));
        }
    }

    /** Taps the storage label and picks an entry of its spinner. */
    private static void choose(MainView activity, String entry) {
        ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.dummy_text)).performClick();
        // The label is tapped first, as a user does; the selection then goes by the entry's index
        // in the spinner adapter, once the entry is asserted to exist.
        Spinner spinner = (Spinner) activity.getActionBar().getCustomView().findViewById(R.id.spinner_multimode);
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            entries.add((String) spinner.getAdapter().getItem(i));
        assertTrue(entry + " offered", entries.contains(entry));
        spinner.setSelection(entries.indexOf(entry));
    }

    /** Checks the named rows, which starts the action mode, and taps its item. */
    private static void action(MainView activity, int id, String... names) {
        ListView list = list(activity);
        // Checking a row in the list's multi-choice mode starts the action mode, and the idle that
        // follows lets it build its menu.
        for (String name : names)
            list.setItemChecked(shown(activity).indexOf(name), true);
        shadowOf(Looper.getMainLooper()).idle();
        // AbsListView keeps the running action mode and its callback in private fields with no
        // public getter, so they are read by reflection and the item is handed straight to the
        // callback, as a tap in the action bar would.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        MenuItem item = mode.getMenu().findItem(id);
        assertTrue("menu item shown", item.isVisible());
        ((ActionMode.Callback) ReflectionHelpers.getField(list, "mMultiChoiceModeCallback")).onActionItemClicked(mode, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void paste(MainView activity) {
        // The options item with id 4 is sent as the paste command; the idle runs what it posts to
        // the main looper.
        activity.onOptionsItemSelected(new RoboMenuItem(4));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(File file) throws Exception {
        // Contents are decoded as UTF-8 so they can be compared with the string literals the tests
        // wrote.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void browsesTheDevice() {
        MainView activity = mtpMainView();
        // At the root the list shows DCIM before notes.txt, and each await also waits for any
        // reload to finish.
        await(activity, "DCIM", "notes.txt");

        click(activity, "DCIM");
        await(activity, "photo.jpg");
        // The top button goes up from DCIM to the root, and the back key below does the same.
        activity.findViewById(R.id.topbtn).performClick();
        await(activity, "DCIM", "notes.txt");
        click(activity, "DCIM");
        await(activity, "photo.jpg");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        await(activity, "DCIM", "notes.txt");

        // The storage spinner's device entry opens the device storage's root.
        click(activity, "DCIM");
        await(activity, "photo.jpg");
        choose(activity, DEVICE);
        await(activity, "DCIM", "notes.txt");
    }

    /** The attribute text the list row shows for the named item. */
    private static String attribute(MainView activity, String name) {
        // A fresh row is built with no view to reuse, inside a throwaway FrameLayout parent, so
        // the text is what the adapter binds for that position now.
        View row = list(activity).getAdapter().getView(shown(activity).indexOf(name), null, new FrameLayout(activity));
        return ((TextView) row.findViewById(R.id.attribute)).getText().toString();
    }

    @Test
    public void deviceFoldersShowTheirFileCounts() throws Exception {
        // Holiday gets two files and Music one, so their rows should read "2 " and "1 " followed
        // by the files string.
        TestHost.file(TestHost.folder(storage, "Holiday"), "beach.jpg", "sand");
        TestHost.file(new File(storage, "Holiday"), "itinerary.txt", "day one");
        TestHost.file(TestHost.folder(storage, "Music"), "track.mp3", "tune");
        MainView activity = mtpMainView();
        await(activity, "DCIM", "Holiday", "Music", "notes.txt");

        // The count text is the number, a space and then this string; for example Holiday's row
        // reads "2 " plus it.
        String files = activity.getString(R.string.files);
        // the folders are counted in list order, Music the last
        TestHost.waitFor(() -> ("1 " + files).equals(attribute(activity, "Music")));
        assertEquals("2 " + files, attribute(activity, "Holiday"));
        assertEquals("1 " + files, attribute(activity, "DCIM"));
    }

    @Test
    public void opensADeviceFileThroughATempCopy() throws Exception {
        // Registers 1000000 free and available blocks for the internal storage so that the room
        // check before the temporary copy passes.
        ShadowStatFs.registerStats(TestHost.internal(), 1000000, 1000000, 1000000);
        MainView activity = mtpMainView();

        click(activity, "notes.txt");
        // Opening copies the file off the main thread, so the test waits until a started activity
        // is queued.
        TestHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // The copy goes to MtpManager.mtpHostDir under the same name, and the VIEW intent points
        // at it with a file Uri.
        File temp = new File(MtpManager.mtpHostDir, "notes.txt");
        assertEquals("some notes", read(temp));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(temp), view.getData());
    }

    @Test
    public void openingChecksLocalRoomAndSize() throws Exception {
        try (RandomAccessFile big = new RandomAccessFile(new File(storage, "big.bin"), "rw")) {
            // 701 * 1024 * 1024 = 735,051,776 bytes; setLength gives the file that size without
            // writing its contents.
            big.setLength(701L * 1024 * 1024);
        }
        // No free or available blocks, so even the 10-byte notes.txt is refused with the
        // memory_not_sufficient toast.
        ShadowStatFs.registerStats(TestHost.internal(), 1000, 0, 0);
        MainView activity = mtpMainView();

        click(activity, "notes.txt");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.memory_not_sufficient), toast());

        // With ShadowStatFs's 4096-byte blocks, 1000000 blocks are about 3.8 GiB, well above 701
        // MiB, so the run_large_file_msg dialog comes from the file's own size and not from a lack
        // of room.
        ShadowStatFs.registerStats(TestHost.internal(), 1000000, 1000000, 1000000);
        click(activity, "big.bin");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.run_large_file_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Reads the text of the latest toast's custom view at toast_text; with no toast, or a toast
     * without that view, it throws.
     */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    @Test
    public void copiesBetweenPhoneAndDevice() throws Exception {
        ShadowStatFs.registerStats(TestHost.internal(), 1000000, 1000000, 1000000);
        TestHost.file(TestHost.internal(), "local.txt", "from the phone");
        MainView activity = mtpMainView();
        String internal = activity.getString(R.string.internal_memory);

        // device to phone
        action(activity, R.id.copy, "notes.txt");
        // The internal storage shows only local.txt until the paste adds notes.txt beside it.
        choose(activity, internal);
        await(activity, "local.txt");
        paste(activity);
        await(activity, "local.txt", "notes.txt");
        assertEquals("some notes", read(new File(TestHost.internal(), "notes.txt")));

        // phone to device
        action(activity, R.id.copy, "local.txt");
        choose(activity, DEVICE);
        await(activity, "DCIM", "notes.txt");
        paste(activity);
        // The paste returns before the device file is written, so the test waits until the file
        // has content before reading it.
        TestHost.waitFor(() -> new File(storage, "local.txt").length() > 0);
        assertEquals("from the phone", read(new File(storage, "local.txt")));
        // the app lets the device settle 1.4 s a file before the next copy
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));

        // device to device
        await(activity, "DCIM", "notes.txt", "local.txt");
        action(activity, R.id.copy, "notes.txt");
        click(activity, "DCIM");
        await(activity, "photo.jpg");
        paste(activity);
        TestHost.waitFor(() -> new File(storage, "DCIM/notes.txt").length() > 0);
        assertEquals("some notes", read(new File(storage, "DCIM/notes.txt")));
        // The source file is still at the root, so the paste into DCIM copied it and did not move
        // it.
        assertEquals("some notes", read(new File(storage, "notes.txt")));
    }

    @Test
    public void pasteOntoACameraIsRefused() throws Exception {
        // Attaching again with the second argument true sets up a device on which paste is refused
        // with the ptp_not_supported toast, even though nothing was copied first.
        MtpStandIn.attach(RuntimeEnvironment.getApplication(), true);
        MainView activity = mtpMainView();
        activity.onOptionsItemSelected(new RoboMenuItem(4));
        assertEquals(activity.getString(R.string.ptp_not_supported), toast());
    }

    @Test
    public void renamesDeletesAndMakesFoldersOnTheDevice() throws Exception {
        MainView activity = mtpMainView();

        // The options item with id 3 opens a name dialog; the wait below shows that it makes a
        // folder named Trips on the device and lists it.
        activity.onOptionsItemSelected(new RoboMenuItem(3));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_rename)).setText("Trips");
        dialog.findViewById(R.id.positiveBtn_rename).performClick();
        TestHost.waitFor(() -> new File(storage, "Trips").isDirectory() && shown(activity).contains("Trips"));

        // Renaming notes.txt to "diary" gives diary.txt: the extension is kept, the content moves
        // with the file and the old name is gone.
        action(activity, R.id.rename, "notes.txt");
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_rename)).setText("diary");
        dialog.findViewById(R.id.positiveBtn_rename).performClick();
        TestHost.waitFor(() -> new File(storage, "diary.txt").exists() && shown(activity).contains("diary.txt"));
        assertEquals("some notes", read(new File(storage, "diary.txt")));
        assertFalse(new File(storage, "notes.txt").exists());

        // DCIM is deleted with photo.jpg still inside, after the positive button of the confirm
        // dialog.
        action(activity, R.id.delete, "DCIM");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> !new File(storage, "DCIM").exists() && !shown(activity).contains("DCIM"));
        // Both sides are TreeSets because File.list gives no fixed order; only Trips and diary.txt
        // must remain.
        assertEquals(new TreeSet<String>(Arrays.asList("Trips", "diary.txt")), new TreeSet<String>(Arrays.asList(storage.list())));
    }

    @Test
    public void detachEndsMtpModeAndGoesBackToTheLocalList() throws Exception {
        // A phone file gives the local list something known to show once MTP mode ends.
        TestHost.file(TestHost.internal(), "local.txt", "on the phone");
        MainView activity = mtpMainView();
        detach(activity);
        // This toast is read with getTextOfLatestToast rather than the custom-view helper.
        assertEquals(activity.getString(R.string.mtp_unexpected_end), ShadowToast.getTextOfLatestToast());
        await(activity, "local.txt");
    }

    /** Unplugs the device while MainView is in front, as the system's task list tells. */
    private static void detach(MainView activity) {
        UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // The device is looked up by MtpStandIn.DEVICE_NAME before it is removed, so the broadcast
        // can carry that same UsbDevice.
        UsbDevice device = usb.getDeviceList().get(MtpStandIn.DEVICE_NAME);
        // MainView is made both the top and the base activity of the only running task.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = task.baseActivity = activity.getComponentName();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));

        // The device leaves the shadow UsbManager before the broadcast, so the device list the app
        // reads no longer has it.
        shadowOf(usb).removeUsbDevice(device);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        // the app shuts the MTP host down a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aCopyEndsWhenThePhoneFileIsGoneOrTheDeviceIsUnplugged() throws Exception {
        ShadowStatFs.registerStats(TestHost.internal(), 1000000, 1000000, 1000000);
        File local = TestHost.file(TestHost.internal(), "local.txt", "from the phone");
        MainView activity = mtpMainView();
        choose(activity, activity.getString(R.string.internal_memory));
        await(activity, "local.txt");
        action(activity, R.id.copy, "local.txt");
        choose(activity, DEVICE);
        await(activity, "DCIM", "notes.txt");
        // the phone file is gone before the paste
        assertTrue(local.delete());
        paste(activity);
        // The paste still opens its progress dialog, recognised by progress_paste_dlg, and the
        // dialog closes by itself once the missing source ends the copy.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.findViewById(R.id.progress_paste_dlg) != null);
        TestHost.waitFor(() -> !progress.isShowing());
        // the device still settles from that copy, so this one waits; then the device goes
        action(activity, R.id.copy, "notes.txt");
        click(activity, "DCIM");
        await(activity, "photo.jpg");
        paste(activity);
        detach(activity);
        // Two more seconds run past the one-second shutdown delay, so a waiting copy would have
        // had time to start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the last dialog is the one for the device going: the waiting copy does not start
        assertEquals(activity.getString(R.string.mtp_shutdown),
                String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()));
    }

    @Test
    public void copyChecksRoomAndNameClashes() throws Exception {
        // With 4096-byte blocks, 1000 blocks are about 3.9 MiB of free room on the phone.
        ShadowStatFs.registerStats(TestHost.internal(), 1000, 1000, 1000);
        // This phone file has the same name as the device root's notes.txt but different text,
        // which sets up the name-clash part.
        TestHost.file(TestHost.internal(), "notes.txt", "newer notes");
        MainView activity = mtpMainView();

        // device to device goes through the phone, which has under 10 MiB free
        action(activity, R.id.copy, "notes.txt");
        click(activity, "DCIM");
        await(activity, "photo.jpg");
        paste(activity);
        // The null check keeps the lambda from reading the message before any alert dialog has
        // been shown.
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && activity.getString(R.string.Insufficient_capacity_internal_memory)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The refused copy leaves no file in DCIM.
        assertFalse(new File(storage, "DCIM/notes.txt").exists());

        // a phone file onto the device root, which holds one of its name: asked, then replaced
        choose(activity, activity.getString(R.string.internal_memory));
        await(activity, "notes.txt");
        action(activity, R.id.copy, "notes.txt");
        choose(activity, DEVICE);
        await(activity, "DCIM", "notes.txt");
        paste(activity);
        // The clash dialog is recognised by its msg_error_dlg view, which holds mtp_same_filename
        // formatted with the file name.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.msg_error_dlg) != null);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.mtp_same_filename, "notes.txt"),
                ((TextView) ask.findViewById(R.id.msg_error_dlg)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // "newer notes" is 11 bytes and "some notes" is 10, so this length check passes only once
        // the device file has been replaced.
        TestHost.waitFor(() -> new File(storage, "notes.txt").length() == "newer notes".length());
        assertEquals("newer notes", read(new File(storage, "notes.txt")));
    }
}
