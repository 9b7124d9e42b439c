/*
 * Tests RecentView, the list of recently modified files grouped under date headers that fold on
 * tap. setUp creates three files modified one, three and five days ago across internal and microSD
 * storage. It also creates one file twenty days old and files named README, x.tmp and y.001, none
 * of which the tests expect to see. It then installs a fresh FileManager in Global and waits for
 * the first rows. Tests put rows into the list's multi-choice action mode and run its items
 * through the mode callback. They then check dialogs, started intents and files on disk; copy and
 * cut are finished in a MainView built from the paste intent.
 */
package com.almero.filemanager_extend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.search.engine.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecentViewTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private File a, b, c;
    private RecentView recent;

    @Before
    public void setUp() throws Exception {
        long now = System.currentTimeMillis();
        File docs = TestHost.folder(TestHost.internal(), "docs");
        a = TestHost.file(docs, "a.txt", "a");
        a.setLastModified(now - DAY);
        b = TestHost.file(TestHost.internal(), "b.pdf", "b");
        b.setLastModified(now - 3 * DAY);
        c = TestHost.file(TestHost.microsd(), "c.jpg", "c");
        c.setLastModified(now - 5 * DAY);
        // The expected rows never include old.txt or the three files below, so the recent list
        // must leave them out.
        TestHost.file(docs, "old.txt", "o").setLastModified(now - 20 * DAY);
        for (String left : new String[] {"README", "x.tmp", "y.001"})
            TestHost.file(docs, left, "l");
        // The storages are mounted when the app starts, as on a device.
        Global global = (Global) RuntimeEnvironment.getApplication();
        // Global's private fileManager field is replaced by reflection with one built after the
        // storage folders exist, so it starts with them mounted.
        ReflectionHelpers.setField(global, "fileManager", new FileManager(global));
        recent = Robolectric.buildActivity(RecentView.class, new Intent(global, RecentView.class)).setup().get();
        // Rows arrive asynchronously, so no test may read them before at least one exists.
        TestHost.waitFor(() -> list().getAdapter().getCount() > 0);
    }

    private AbsListView list() {
        return recent.findViewById(R.id.listview_recent);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String date(File f) {
        // Uses the app's date format, so the expected header text matches however the locale
        // writes dates.
        return DateFormat.getDateFormat(RuntimeEnvironment.getApplication()).format(new Date(f.lastModified()));
    }

    /** Rows as shown: "# date" for a header, the name for a file. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            FileItem item = (FileItem) list().getAdapter().getItem(i);
            // Header items stand for a date and carry no file name, so they are written with a "#
            // " prefix to tell them apart.
            rows.add(item.isDateItem() ? "# " + item.getDateStr() : item.getFileName());
        }
        return rows;
    }

    private void tap(int pos) {
        AbsListView list = list();
        // A fresh row view is passed as the clicked view, and the looper is idled so the tap's
        // effects are visible on return.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        idle();
    }

    /** Touches and long-presses the rows, which checks them and starts the action mode. */
    private void select(String... names) {
        AbsListView list = list();
        for (String name : names) {
            // Positions come from rows(), so each name must appear only once in the list.
            int pos = rows().indexOf(name);
            // Each row gets an ACTION_DOWN stamped with the current uptime before setItemChecked
            // marks it.
            list.getAdapter().getView(pos, null, list).dispatchTouchEvent(
                    MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
            list.setItemChecked(pos, true);
        }
        idle();
    }

    private void action(int id) {
        // The open action mode and its callback are AbsListView's private fields, read by
        // reflection. assertNotNull fails if the mode's menu has no item with this id.
        ActionMode mode = ReflectionHelpers.getField(list(), "mChoiceActionMode");
        ActionMode.Callback callback = ReflectionHelpers.getField(list(), "mMultiChoiceModeCallback");
        MenuItem item = mode.getMenu().findItem(id);
        assertNotNull(item);
        callback.onActionItemClicked(mode, item);
        idle();
    }

    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown, so TestHost.waitFor can poll it after
        // ShadowToast.reset().
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    @Test
    public void listsRecentFilesNewestFirstUnderFoldingDateHeaders() {
        // Newest first: a.txt (one day), b.pdf (three days), c.jpg (five days), each under its own
        // header.
        List<String> all = Arrays.asList("# " + date(a), "a.txt", "# " + date(b), "b.pdf", "# " + date(c), "c.jpg");
        assertEquals(all, rows());
        // Row 2 is b.pdf's header: one tap folds it and hides b.pdf, and a second tap brings it
        // back.
        tap(2);
        assertEquals(Arrays.asList("# " + date(a), "a.txt", "# " + date(b), "# " + date(c), "c.jpg"), rows());
        tap(2);
        assertEquals(all, rows());
    }

    private void option(int id) {
        recent.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    @Test
    public void opensAFileAsMainViewDoes() throws Exception {
        // d.zip is created after setUp's load, so it shows only after the refresh below.
        File zip = TestHost.file(TestHost.internal(), "d.zip", "z");
        ShadowToast.reset();
        option(RecentView.MENU_REFRESH);
        // The "refreshed" toast marks the end of the refresh, so rows are read only after it
        // appears.
        TestHost.waitFor(() -> recent.getString(R.string.refreshed).equals(toast()));

        tap(rows().indexOf("a.txt"));
        Intent view = shadowOf(recent).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A text file opens with a plain file URI through ACTION_VIEW.
        assertEquals(Uri.fromFile(a), view.getData());
        tap(rows().indexOf("d.zip"));
        Intent zipView = shadowOf(recent).getNextStartedActivity();
        assertEquals(ZipFileView.class.getName(), zipView.getComponent().getClassName());
        // A zip goes to ZipFileView, with the archive path in the "zip" extra.
        assertEquals(zip.getPath(), zipView.getStringExtra("zip"));
    }

    @Test
    public void copyOpensMainViewInPasteModeWherePasteCompletesIt() {
        select("a.txt", "c.jpg");
        action(R.id.copy);
        AlertDialog targets = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first entry in the target dialog is chosen.
        shadowOf(targets).clickOnItem(0);
        idle();
        Intent paste = shadowOf(recent).getNextStartedActivity();
        assertEquals(MainView.class.getName(), paste.getComponent().getClassName());
        assertEquals(RecentView.RECENT_UPDATE_COPY, paste.getStringExtra("com.almero.filemanager_extend.FileManager.GOTO_PASTE_VIEW"));

        // 500000 free blocks of 4096 bytes give 2048000000 bytes free, so the paste is not refused
        // for lack of room.
        ShadowStatFs.registerStats(TestHost.internal(), 1000000, 500000, 500000);
        MainView main = Robolectric.buildActivity(MainView.class, paste).setup().get();
        TestHost.waitFor(() -> !main.isUpdatingFileList());
        main.onOptionsItemSelected(new RoboMenuItem(4));
        File copyA = new File(TestHost.internal(), "a.txt"), copyC = new File(TestHost.internal(), "c.jpg");
        TestHost.waitFor(() -> copyA.exists() && copyC.exists());
        // Copy leaves the originals in place, unlike cut below.
        assertTrue(a.exists() && c.exists());
    }

    @Test
    public void deleteRemovesTheSelectedFiles() {
        select("b.pdf", "c.jpg");
        action(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> !b.exists() && !c.exists());
        // After the delete the list reloads to a.txt under its header alone.
        TestHost.waitFor(() -> rows().equals(Arrays.asList("# " + date(a), "a.txt")));
    }

    @Test
    public void zipMakesTheArchiveAndOpensMainViewAtIt() {
        select("b.pdf", "a.txt");
        action(R.id.zip);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.input_rename);
        name.setText("pack");
        dialog.findViewById(R.id.positiveBtn_rename).performClick();
        // The archive lands in the internal storage root, even though a.txt lives in docs.
        File zip = new File(TestHost.internal(), "pack.zip");
        TestHost.waitFor(() -> shadowOf(recent).peekNextStartedActivity() != null);
        assertTrue(zip.exists());
        Intent main = shadowOf(recent).getNextStartedActivity();
        assertEquals(MainView.class.getName(), main.getComponent().getClassName());
        // MainView is opened at the folder that holds the new archive.
        assertEquals(TestHost.internal().getPath(), main.getStringExtra("com.almero.filemanager_extend.FileManager.GOTO_TARGET_PATH"));
    }

    @Test
    public void menuAndUp() {
        option(RecentView.MENU_CAPACITY);
        assertEquals(CapacityView.class.getName(), shadowOf(recent).getNextStartedActivity().getComponent().getClassName());
        option(RecentView.MENU_SETTINGS);
        assertEquals(SettingView.class.getName(), shadowOf(recent).getNextStartedActivity().getComponent().getClassName());
        option(android.R.id.home);
        Intent up = shadowOf(recent).getNextStartedActivity();
        assertEquals(MainMenu.class.getName(), up.getComponent().getClassName());
        // Up goes to MainMenu with FLAG_ACTIVITY_CLEAR_TOP set, so the activities above the hub
        // are cleared.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    private void refresh() {
        ShadowToast.reset();
        option(RecentView.MENU_REFRESH);
        TestHost.waitFor(() -> recent.getString(R.string.refreshed).equals(toast()));
    }

    @Test
    public void aRefreshDuringALoadLeavesTheFolderListsWhole() {
        // This first refresh is not waited for, so the refresh below starts while it is still
        // loading.
        recent.onOptionsItemSelected(new RoboMenuItem(RecentView.MENU_REFRESH));
        refresh();
        // another app then asks for a file: the internal storage shows both its entries
        MultiFileChooser chooser = Robolectric.buildActivity(MultiFileChooser.class,
                new Intent(Intent.ACTION_GET_CONTENT).setClass(recent, MultiFileChooser.class).setType("*/*")).setup().get();
        TestHost.waitFor(() -> !chooser.isUpdatingFileList());
        // The internal root holds exactly docs and b.pdf; a doubled or dropped entry would change
        // the count of 2.
        assertEquals(2, ((AbsListView) chooser.findViewById(R.id.listview_main)).getAdapter().getCount());
    }

    @Test
    public void theKeyUnchecksAFileAfterAGroupAboveItFolds() {
        select("c.jpg");
        // Folding the first group shifts every row below it, so c.jpg's index is read from rows()
        // again afterwards.
        tap(0);
        AbsListView list = list();
        list.requestFocus();
        list.setSelection(rows().indexOf("c.jpg"));
        // DPAD_CENTER acts on the selected row, which here is c.jpg.
        recent.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_CENTER));
        idle();
        // c.jpg was ticked by select, so the key must untick it even though its index changed
        // after the fold.
        assertFalse(((FileItem) list.getSelectedItem()).isSelectedItem());
    }

    private void renameTo(String name) {
        // a.txt is selected again on every call, so each rename acts on the original file.
        select("a.txt");
        action(R.id.rename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.input_rename);
        field.setText(name);
        dialog.findViewById(R.id.positiveBtn_rename).performClick();
        idle();
    }

    @Test
    public void renameKeepsTheExtensionAndRefusesATakenName() throws Exception {
        // taken.txt sits beside a.txt; the refresh makes sure the list sees it before the rename.
        File taken = TestHost.file(a.getParentFile(), "taken.txt", "t");
        refresh();
        ShadowToast.reset();
        renameTo("taken");
        TestHost.waitFor(() -> toast() != null);
        // The toast shows the name as typed, without the extension.
        assertEquals(String.format(recent.getString(R.string.file_already_exist), "taken"), toast());
        assertTrue(a.exists());
        // taken.txt still holds "t", so the refused rename did not overwrite it.
        assertEquals("t", new String(java.nio.file.Files.readAllBytes(taken.toPath())));

        renameTo("fresh");
        // Typing "fresh" gives fresh.txt, because the rename keeps the original extension.
        File fresh = new File(a.getParentFile(), "fresh.txt");
        TestHost.waitFor(() -> fresh.exists() && !a.exists());
    }

    @Test
    public void detailsShowTheSelectedFile() {
        select("a.txt");
        action(R.id.details);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("a.txt", ((TextView) dialog.findViewById(R.id.name_details)).getText().toString());
    }

    @Test
    public void unzipExtractsBesideTheArchiveAndOpensMainViewThere() throws Exception {
        // A real archive with one entry, inner.txt, holding "inner".
        File zip = new File(TestHost.internal(), "e.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("inner.txt"));
            out.write("inner".getBytes("UTF-8"));
            out.closeEntry();
        }
        refresh();
        select("e.zip");
        action(R.id.unzip);
        // The unzip dialog is confirmed through its positiveBtn_rename button.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn_rename).performClick();
        TestHost.waitFor(() -> shadowOf(recent).peekNextStartedActivity() != null);
        // The entry is extracted beside the archive in the internal storage root.
        assertTrue(new File(TestHost.internal(), "inner.txt").exists());
        Intent main = shadowOf(recent).getNextStartedActivity();
        assertEquals(MainView.class.getName(), main.getComponent().getClassName());
        assertEquals(TestHost.internal().getPath(), main.getStringExtra("com.almero.filemanager_extend.FileManager.GOTO_TARGET_PATH"));
    }

    @Test
    public void cutOpensMainViewInPasteModeWherePasteMovesTheFile() {
        select("a.txt");
        action(R.id.cut);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        Intent paste = shadowOf(recent).getNextStartedActivity();
        // Cut is marked with "cut" in the paste extra, where copy used RECENT_UPDATE_COPY.
        assertEquals("cut", paste.getStringExtra("com.almero.filemanager_extend.FileManager.GOTO_PASTE_VIEW"));

        ShadowStatFs.registerStats(TestHost.internal(), 1000000, 500000, 500000);
        MainView main = Robolectric.buildActivity(MainView.class, paste).setup().get();
        TestHost.waitFor(() -> !main.isUpdatingFileList());
        main.onOptionsItemSelected(new RoboMenuItem(4));
        File moved = new File(TestHost.internal(), "a.txt");
        // Unlike copy, a.txt must be gone from docs once it appears in the internal root.
        TestHost.waitFor(() -> moved.exists() && !a.exists());
    }

    @Test
    public void shareSendsTheSelectedFileToTheShareApp() {
        ResolveInfo app = new ResolveInfo();
        app.nonLocalizedLabel = "Mail";
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "org.example.mail";
        app.activityInfo.name = "org.example.mail.Send";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = "org.example.mail";
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf");
        // A share target is registered for ACTION_SEND with type application/pdf, so sharing b.pdf
        // has an app to resolve to.
        shadowOf(recent.getPackageManager()).addResolveInfoForIntent(send, app);

        select("b.pdf");
        action(R.id.share);
        Intent sent = shadowOf(recent).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.example.mail.Send", sent.getComponent().getClassName());
        // The shared file travels as a file URI in EXTRA_STREAM.
        assertEquals(Uri.fromFile(b), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
