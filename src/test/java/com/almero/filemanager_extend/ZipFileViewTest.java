/*
 * Robolectric tests of the zip viewer. Each test writes a zip into emulated storage and starts
 * ZipFileView with the zip's path in the "zip" extra. It waits until the entries are listed, then
 * drives the view with item clicks, the back key, the top button and its menu. It checks the shown
 * names, the toasts, the dialogs, the started activities and the files written. The helpers read
 * names through whichever adapter view is in use, so the same checks work under both view options.
 */
package com.almero.filemanager_extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipFileViewTest {
    private Global global;
    private File zip;

    @Before
    public void setUp() throws Exception {
        global = (Global) RuntimeEnvironment.getApplication();
        // No folder entries are written, so docs and docs/inner can only be inferred from the
        // paths, and the entries are stored out of name order.
        zip = zip("photos.zip", "notes.txt", "docs/b.txt", "docs/inner/c.txt", "a.txt");
    }

    /**
     * Each entry holds "text of " plus its path, so an extracted file can be matched to the entry
     * it came from.
     */
    private static File zip(String name, String... entries) throws Exception {
        File file = new File(TestHost.internal(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(("text of " + entry).getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return file;
    }

    /** ZipFileView as MainView opens a zip, once its entries are read. */
    private ZipFileView open(File file) {
        ZipFileView view = Robolectric.buildActivity(ZipFileView.class,
                new Intent(global, ZipFileView.class).putExtra("zip", file.getAbsolutePath())).setup().get();
        // The wait also ends when the view finishes, as it does for an unreadable zip. An openable
        // zip with no entries would time out here.
        TestHost.waitFor(() -> view.isFinishing() || !shown(view).isEmpty());
        return view;
    }

    /** The list or the grid, whichever the view option shows. */
    private static AdapterView<?> list(Activity view) {
        AdapterView<?> list = view.findViewById(R.id.listview_main);
        // The list counts as in use only when it has an adapter; otherwise the grid is read.
        return list.getAdapter() != null ? list : view.findViewById(R.id.gridview_main);
    }

    private static List<String> shown(ZipFileView view) {
        List<String> names = new ArrayList<String>();
        AdapterView<?> list = list(view);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((com.almero.filemanager_extend.zip.ZipItem) list.getAdapter().getItem(i)).getItemName());
        return names;
    }

    private static void tap(ZipFileView view, String name) {
        // The click position is the name's index among the shown items, and a name not shown gives
        // -1. Idling lets the click's posted work run before the next check.
        list(view).performItemClick(null, shown(view).indexOf(name), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String customToast() {
        // Some messages use a custom toast layout whose text sits in toast_text; plain toasts are
        // read with getTextOfLatestToast instead.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    @Test
    public void browsesTheZipOrClosesOnACorruptOne() throws Exception {
        ZipFileView view = open(zip);
        // Folders come before files, and files are in name order, whatever order the entries were
        // stored in.
        assertEquals(Arrays.asList("docs", "a.txt", "notes.txt"), shown(view));
        tap(view, "docs");
        assertEquals(Arrays.asList("inner", "b.txt"), shown(view));
        tap(view, "inner");
        assertEquals(Arrays.asList("c.txt"), shown(view));
        // The top button and the back key each go up one level: from docs/inner to docs, and then
        // to the root.
        view.findViewById(R.id.topbtn).performClick();
        assertEquals(Arrays.asList("inner", "b.txt"), shown(view));
        view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList("docs", "a.txt", "notes.txt"), shown(view));
        // the folder's own entry after its file: listed once
        assertEquals(Arrays.asList("docs"), shown(open(zip("late.zip", "docs/b.txt", "docs/"))));

        File corrupt = new File(TestHost.internal(), "broken.zip");
        byte[] noise = new byte[4096];
        // A fixed seed makes the 4096 noise bytes the same on every run.
        new java.util.Random(7).nextBytes(noise);
        Files.write(corrupt.toPath(), noise);
        ZipFileView broken = open(corrupt);
        assertEquals(global.getString(R.string.lost_zipfile), ShadowToast.getTextOfLatestToast());
        assertTrue(broken.isFinishing());
    }

    @Test
    public void showsTheEntriesInTheChosenListOrGrid() {
        // The view option is read when a view opens, so each change of setting is followed by a
        // fresh open.
        global.getSettingDB().setProperty_ViewOption(SettingDB.VIEWOPTION_ICON);
        ZipFileView grid = open(zip);
        assertEquals(View.VISIBLE, grid.findViewById(R.id.gridview_main).getVisibility());
        assertEquals(View.GONE, grid.findViewById(R.id.listview_main).getVisibility());
        assertEquals(Arrays.asList("docs", "a.txt", "notes.txt"), shown(grid));
        tap(grid, "docs");
        assertEquals(Arrays.asList("inner", "b.txt"), shown(grid));

        global.getSettingDB().setProperty_ViewOption(SettingDB.VIEWOPTION_LIST);
        ZipFileView list = open(zip);
        assertEquals(View.VISIBLE, list.findViewById(R.id.listview_main).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.gridview_main).getVisibility());
        assertEquals(Arrays.asList("docs", "a.txt", "notes.txt"), shown(list));
    }

    @Test
    public void opensAnEntryInItsApp() throws Exception {
        ZipFileView view = open(zip);
        tap(view, "notes.txt");
        // The viewer starts asynchronously, so this waits for the started intent.
        TestHost.waitFor(() -> shadowOf(view).peekNextStartedActivity() != null);
        Intent started = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("text/plain", started.getType());
        // The intent's data points at the extracted copy, whose bytes must equal the entry's
        // content.
        File extracted = new File(started.getData().getPath());
        assertEquals("text of notes.txt", new String(Files.readAllBytes(extracted.toPath()), "UTF-8"));

        // over 10 MiB: not opened
        File big = new File(TestHost.internal(), "big.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(big))) {
            out.putNextEntry(new ZipEntry("big.txt"));
            // One byte past 10 MiB, so the entry is just over the limit.
            out.write(new byte[10 * 1024 * 1024 + 1]);
            out.closeEntry();
        }
        ZipFileView bigView = open(big);
        tap(bigView, "big.txt");
        assertEquals(global.getString(R.string.size_over_the_limit), customToast());
        assertEquals(null, shadowOf(bigView).getNextStartedActivity());

        // no app for it
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Since checkActivities(true), starting an intent that no activity resolves throws
        // ActivityNotFoundException, as on a device with no app for the file.
        tap(view, "a.txt");
        // An earlier toast may still be the latest one, so the wait looks for this exact text.
        TestHost.waitFor(() -> ShadowToast.getLatestToast() != null
                && global.getString(R.string.no_available_file).equals(customToast()));
    }

    @Test
    public void opensAnEntryByItsUnicodeNameOrRefusesAnEncryptedOne() throws Exception {
        // names in UTF-8 without the language flag, with the unicode path extra field
        File names = new File(TestHost.internal(), "names.zip");
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(names)) {
            out.setEncoding("UTF-8");
            // The flag that marks names as UTF-8 is left off, but a Unicode path extra field is
            // written for every entry. The name must still show and open correctly.
            out.setUseLanguageEncodingFlag(false);
            out.setCreateUnicodeExtraFields(ZipArchiveOutputStream.UnicodeExtraFieldPolicy.ALWAYS);
            out.putArchiveEntry(new ZipArchiveEntry("\u00fcber.txt"));
            out.write("text of it".getBytes("UTF-8"));
            out.closeArchiveEntry();
        }
        ZipFileView view = open(names);
        tap(view, "\u00fcber.txt");
        TestHost.waitFor(() -> shadowOf(view).peekNextStartedActivity() != null);
        File extracted = new File(shadowOf(view).getNextStartedActivity().getData().getPath());
        assertEquals("text of it", new String(Files.readAllBytes(extracted.toPath()), "UTF-8"));

        // a password-protected entry: the encrypted flag set in both headers
        File locked = zip("locked.zip", "secret.txt");
        byte[] bytes = Files.readAllBytes(locked.toPath());
        // The scan finds each local header (signature PK 3 4, flags at offset 6) and each central
        // directory header (PK 1 2, flags at offset 8), and sets bit 0, the encryption flag, in
        // both. The end record PK 5 6 fails the test, and the bound i + 8 keeps every index in
        // range. The entry data itself stays unencrypted.
        for (int i = 0; i + 8 < bytes.length; i++)
            if (bytes[i] == 'P' && bytes[i + 1] == 'K' && bytes[i + 2] < 4 && bytes[i + 3] == bytes[i + 2] + 1)
                bytes[i + (bytes[i + 2] == 1 ? 8 : 6)] |= 1;
        Files.write(locked.toPath(), bytes);
        ZipFileView lockedView = open(locked);
        tap(lockedView, "secret.txt");
        // Either outcome ends the wait, so a viewer started by mistake fails the assert below
        // instead of timing out.
        TestHost.waitFor(() -> ShadowToast.getLatestToast() != null || shadowOf(lockedView).peekNextStartedActivity() != null);
        assertEquals(global.getString(R.string.no_available_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWhileTheZipLoads() throws Exception {
        // Only create runs, so the activity is destroyed while the entries may still be loading.
        ActivityController<ZipFileView> screen = Robolectric.buildActivity(ZipFileView.class,
                new Intent(global, ZipFileView.class).putExtra("zip", zip.getAbsolutePath())).create();
        screen.destroy();
        // The sleep gives the loading work time to finish, and the idle delivers its result to the
        // destroyed activity. The test passes if that delivery throws nothing.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isDestroyed());
    }

    private AlertDialog extractDialog(ZipFileView view) {
        // The menu item carries the view's own menu id, and idling lets the dialog show before it
        // is read.
        view.onOptionsItemSelected(new RoboMenuItem(ZipFileView.MENU_EXTRACT));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void extractInto(AlertDialog dialog, String folder) {
        ((EditText) dialog.findViewById(R.id.input_folder)).setText(folder);
        dialog.findViewById(R.id.positiveBtn_rename).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void extractsTheWholeZip() throws Exception {
        ZipFileView view = open(zip);
        AlertDialog dialog = extractDialog(view);
        ((CheckBox) dialog.findViewById(R.id.checkbox_createNewFolder)).performClick();
        // Ticking create-new-folder suggests the zip's name without ".zip". The same dialog stays
        // open through the rejected names below: empty, 64 characters, and a folder that already
        // exists.
        assertEquals("photos", ((EditText) dialog.findViewById(R.id.input_folder)).getText().toString());
        extractInto(dialog, "");
        assertEquals(global.getString(R.string.input_name), customToast());
        extractInto(dialog, "x".repeat(64));
        assertEquals(global.getString(R.string.no_more_input), customToast());
        TestHost.folder(TestHost.internal(), "taken");
        extractInto(dialog, "taken");
        assertEquals(String.format(global.getString(R.string.file_already_exist), "taken"), customToast());

        // The accepted folder is made beside the zip. The view then finishes with RESULT_OK and
        // the folder's path in the "path" extra.
        extractInto(dialog, "photos");
        File out = new File(TestHost.internal(), "photos");
        TestHost.waitFor(view::isFinishing);
        assertEquals("text of docs/inner/c.txt", new String(Files.readAllBytes(new File(out, "docs/inner/c.txt").toPath()), "UTF-8"));
        assertTrue(new File(out, "notes.txt").isFile());
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
        assertEquals(out.getAbsolutePath(), shadowOf(view).getResultIntent().getStringExtra("path"));
    }

    @Test
    public void aFailedExtractionSaysSo() throws Exception {
        File damaged = zip("damaged.zip", "a.txt");
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(damaged, "rw")) {
            // Offset 28 of the first local header holds the extra field's length as two
            // little-endian bytes. The entry's data starts after the 30 fixed bytes, the 5-byte
            // name and that extra field: at 35 when the extra field is empty.
            file.seek(28);
            int extra = file.read() | file.read() << 8;
            file.seek(30 + "a.txt".length() + extra);
            file.write(0xFF); // a deflate block of the invalid type
        }
        ZipFileView view = open(damaged);
        // Confirming without ticking the box extracts into the zip's own folder, as in
        // extractingHereAsksBeforeAClash.
        extractDialog(view).findViewById(R.id.positiveBtn_rename).performClick();
        // The failure shows as a dialog with the no_space message, and the view stays open instead
        // of finishing.
        TestHost.waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                .equals(global.getString(R.string.no_space)));
        assertFalse(view.isFinishing());
    }

    @Test
    public void extractingHereAsksBeforeAClash() throws Exception {
        TestHost.file(TestHost.internal(), "notes.txt", "mine");
        ZipFileView view = open(zip);
        extractDialog(view).findViewById(R.id.positiveBtn_rename).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(global.getString(R.string.same_filename), shadowOf(ask).getMessage().toString());
        // Confirming overwrites: the clashing file then holds the zip's content, and the other
        // entries are written beside it.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(view::isFinishing);
        assertEquals("text of notes.txt", new String(Files.readAllBytes(new File(TestHost.internal(), "notes.txt").toPath()), "UTF-8"));
        assertTrue(new File(TestHost.internal(), "docs/b.txt").isFile());
    }

    @Test
    public void detailsOfTheZip() {
        ZipFileView view = open(zip);
        view.onOptionsItemSelected(new RoboMenuItem(ZipFileView.MENU_DETAIL));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("photos.zip", ((TextView) details.findViewById(R.id.name_details)).getText().toString());
        // The size must match the file manager's own formatting of the zip's length; location and
        // modified time are only checked to be non-empty.
        assertEquals(global.getFileManager().getStringFilesize(zip.length()),
                ((TextView) details.findViewById(R.id.size_details)).getText().toString());
        assertTrue(((TextView) details.findViewById(R.id.location_details)).getText().length() > 0);
        assertTrue(((TextView) details.findViewById(R.id.modified_details)).getText().length() > 0);
    }
}
