/*
 * Robolectric tests that drive MainView the way a user would and check both the screen and the
 * files on disk. Each test builds files under a work folder in internal storage, then calls open.
 * Selection, action-mode items, options-menu items and dialog buttons are triggered through the
 * helpers. Background work is awaited with TestHost.waitFor, and main-looper work is flushed with
 * idle(). Toasts and alert dialogs are read back from Robolectric's shadows, so a wait only passes
 * once the awaited toast or dialog is the latest one shown.
 */
package com.almero.filemanager_extend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import android.widget.AbsListView;
import android.widget.CheckBox;
import android.view.ActionMode;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

import com.almero.filemanager_extend.search.engine.FileItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {
    /**
     * Folder the test's files live in, set again before each test.
     */
    private File dir;
    /**
     * Activity from the latest open call; the helpers below only work after open has been called.
     */
    private MainView activity;

    @Before
    public void setUp() throws Exception {
        // Created under TestHost.internal(), so details and paste-target labels can show the
        // internal-storage form of the path.
        dir = TestHost.folder(TestHost.internal(), "work");
    }

    private void open(File folder) {
        // The extra asks MainView to start in the given folder rather than its default one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainView.class);
        intent.putExtra("com.almero.filemanager_extend.FileManager.GOTO_TARGET_PATH", folder.getPath());
        activity = Robolectric.buildActivity(MainView.class, intent).setup().get();
        // The folder may load after setup() returns, so this polls until the file manager reports
        // the folder as current; any helper that reads the list needs this first.
        TestHost.waitFor(() -> folder.getPath().equals(global().getFileManager().getCurrentDir()));
    }

    private static Global global() {
        // The test application is the app's Global, which holds the shared file manager whose
        // current folder the tests poll.
        return (Global) RuntimeEnvironment.getApplication();
    }

    private void idle() {
        // Runs everything already posted to the main looper, such as dialog and list callbacks,
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Reads the text from the app's own toast layout (R.id.toast_text); returns null when no
        // toast has been shown yet.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private void option(int id) {
        // Sends a menu item carrying only the id, as a tap would; the tests show that id 3 opens
        // the new-folder dialog, 4 pastes and 5 drops the copy.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    private AbsListView shownList() {
        AbsListView list = activity.findViewById(R.id.listview_main);
        // Only one of the two views is visible, depending on the view mode, so this returns
        // whichever one the user would see.
        return list.getVisibility() == View.VISIBLE ? list : activity.findViewById(R.id.gridview_main);
    }

    private List<String> shownNames() {
        List<String> names = new ArrayList<>();
        AbsListView list = shownList();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((FileItem) list.getAdapter().getItem(i)).getFileName());
        return names;
    }

    private int row(String name) {
        int pos = shownNames().indexOf(name);
        // Fails the test with the name when the row is missing, instead of returning -1 to the
        // callers.
        assertTrue(name + " shown", pos >= 0);
        return pos;
    }

    /** Checks the named rows as a long press does, which starts the action mode. */
    private void select(String... names) {
        // Rows are looked up again for each name, so later names still match if the list changes
        // between checks.
        AbsListView list = shownList();
        for (String name : names)
            list.setItemChecked(row(name), true);
        // Lets the action mode's callbacks run, so its menu shows the visibility for the new
        // selection.
        idle();
    }

    private MenuItem actionItem(int id) {
        // AbsListView keeps its action mode in a private field, so reflection is the only way to
        // reach its menu; this is null until a row is checked.
        ActionMode mode = ReflectionHelpers.getField(shownList(), "mChoiceActionMode");
        return mode.getMenu().findItem(id);
    }

    /** Taps an item of the action mode's menu. */
    private void action(int id) {
        AbsListView list = shownList();
        // Reads the list's action mode and its multi-choice callback through reflection; both
        // exist only while rows are checked.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        Object callback = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        MenuItem item = actionItem(id);
        // A hidden item could not be tapped by a user, so the test refuses to click it.
        assertTrue("menu item shown", item.isVisible());
        ((ActionMode.Callback) callback).onActionItemClicked(mode, item);
        idle();
    }

    private void openRow(String name) {
        AbsListView list = shownList();
        int pos = row(name);
        // The expected folder is worked out before the click, because the current folder changes
        // once the click is handled.
        File target = new File(global().getFileManager().getCurrentDir(), name);
        // A fresh row view is built from the adapter because performItemClick needs one; position
        // doubles as the row id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        // Waits for navigation into the folder, so this is only for folder rows; a file row would
        // never satisfy the wait.
        TestHost.waitFor(() -> target.getPath().equals(global().getFileManager().getCurrentDir()));
    }

    private void registerSpace(long freeBytes) {
        // Counts storage in 4096-byte blocks, with the total set one block above the free count;
        // for example 100L << 20 bytes gives 25600 free blocks out of 25601. The int cast limits
        // the sizes this can register.
        ShadowStatFs.registerStats(TestHost.internal(), (int) (freeBytes / 4096) + 1, (int) (freeBytes / 4096), (int) (freeBytes / 4096));
    }

    private String str(int id, Object... args) {
        // Formats the string the same way the app does, so expected texts follow the active locale
        // and format arguments.
        return activity.getString(id, args);
    }

    private String dialogMessage(AlertDialog dlg) {
        // Reads the standard message view, so this works only for dialogs built with a message.
        return ((TextView) dlg.findViewById(android.R.id.message)).getText().toString();
    }

    private static String read(File f) throws Exception {
        // Whole file as UTF-8 text; throws if the file is missing.
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** Global.isValidName's codes, each with its toast; the dialog stays open. */
    private void refusesInvalidNames(Dialog dlg, EditText name, View ok) {
        // The last case expects a clash, so callers must already have a folder named old, or
        // old.zip in the zip dialog.
        String[][] cases = {
            {"  ", str(R.string.input_name)},
            {"..", str(R.string.input_file_name)},
            {".a", str(R.string.cant_start_with_dot)},
            {"a.", str(R.string.cant_end_with_dot)},
            {"old", str(R.string.file_already_exist, "old")},
        };
        for (String[] c : cases) {
            name.setText(c[0]);
            ok.performClick();
            idle();
            // The input is used as the assertion message, so a failure shows which name was
            // accepted.
            assertEquals(c[0], c[1], toast());
            // A refused name must leave the dialog open so the user can correct it.
            assertTrue(dlg.isShowing());
        }
    }

    @Test
    public void newFolder() throws Exception {
        // Folder 00 already exists, so the suggested name moves on to the next number, 01.
        TestHost.folder(dir, "Folder 00");
        open(dir);
        option(3);
        Dialog dlg = ShadowDialog.getLatestDialog();
        EditText name = dlg.findViewById(R.id.input_rename);
        assertEquals("Folder 01", name.getText().toString());
        dlg.findViewById(R.id.positiveBtn_rename).performClick();
        idle();
        assertTrue(new File(dir, "Folder 01").isDirectory());
        assertEquals(str(R.string.new_folder_created), toast());
        // The list refreshes right after creation, so the new folder shows without navigating
        // away.
        assertTrue(shownNames().contains("Folder 01"));
    }

    @Test
    public void newFolderNameChecks() throws Exception {
        TestHost.folder(dir, "old");
        open(dir);
        option(3);
        Dialog dlg = ShadowDialog.getLatestDialog();
        EditText name = dlg.findViewById(R.id.input_rename);
        View ok = dlg.findViewById(R.id.positiveBtn_rename);
        name.setText("");
        // An empty name disables OK rather than raising a toast.
        assertFalse(ok.isEnabled());
        name.setText("a:b");
        // A name with a banned symbol is cleared as it is typed and a toast explains why.
        assertEquals("", name.getText().toString());
        assertEquals(str(R.string.cannot_contain_symbols), toast());
        refusesInvalidNames(dlg, name, ok);
        // the folder shown is gone before OK: mkdir fails
        new File(dir, "old").delete();
        // The work folder itself is removed, so the folder creation fails inside a parent that no
        // longer exists.
        dir.delete();
        name.setText("new");
        ok.performClick();
        idle();
        assertEquals(str(R.string.cannot_create_folder), toast());
    }

    @Test
    public void copyThenPasteInAnotherFolder() throws Exception {
        // 100 MB of free space is registered so the free-space check before pasting passes.
        registerSpace(100L << 20);
        TestHost.file(dir, "a.txt", "A");
        TestHost.file(new File(dir, "sub"), "in.txt", "IN");
        TestHost.folder(dir, "dest");
        open(dir);
        select("a.txt", "sub");
        action(R.id.copy);
        openRow("dest");
        // Paste is offered only after copying, and it starts by showing the progress dialog.
        option(4);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.progress_paste_dlg));
        File dest = new File(dir, "dest");
        // Checking the length of a.txt as well as its existence makes sure the copied content has
        // been written, not just the file created.
        TestHost.waitFor(() -> new File(dest, "sub/in.txt").exists() && new File(dest, "a.txt").length() == 1);
        // The count is 2 because only the two selected items count, not the file inside sub.
        TestHost.waitFor(() -> str(R.string.n_pasted, 2).equals(toast()));
        assertEquals("IN", read(new File(dest, "sub/in.txt")));
        // After a copy the sources must still be there.
        assertTrue(new File(dir, "a.txt").exists() && new File(dir, "sub/in.txt").exists());
        assertTrue(shownNames().containsAll(Arrays.asList("a.txt", "sub")));
    }

    @Test
    public void cutThenPasteMovesTheFiles() throws Exception {
        registerSpace(100L << 20);
        TestHost.file(dir, "a.txt", "A");
        TestHost.file(new File(dir, "sub"), "in.txt", "IN");
        TestHost.folder(dir, "dest");
        open(dir);
        select("a.txt", "sub");
        action(R.id.cut);
        openRow("dest");
        option(4);
        File dest = new File(dir, "dest");
        // For a cut, the sources disappear once the paste is done.
        TestHost.waitFor(() -> !new File(dir, "sub").exists() && !new File(dir, "a.txt").exists());
        assertEquals("IN", read(new File(dest, "sub/in.txt")));
        assertEquals("A", read(new File(dest, "a.txt")));
    }

    @Test
    public void cancelPasteDropsTheCopy() throws Exception {
        registerSpace(100L << 20);
        TestHost.file(dir, "a.txt", "A");
        TestHost.folder(dir, "dest");
        open(dir);
        select("a.txt");
        action(R.id.copy);
        openRow("dest");
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The paste item shows while something is held for pasting; cancelling hides it again.
        assertTrue(menu.findItem(4).isVisible());
        option(5);
        assertEquals(str(R.string.copy_canceld), toast());
        assertFalse(menu.findItem(4).isVisible());
    }

    @Test
    public void pasteRefusals() throws Exception {
        registerSpace(100L << 20);
        TestHost.file(dir, "a.txt", "A");
        TestHost.file(new File(dir, "sub"), "in.txt", "IN");
        open(dir);
        // cut a folder and paste it into itself
        select("sub");
        action(R.id.cut);
        openRow("sub");
        option(4);
        // For a cut the refusal comes at once as a toast, with no wait for background work.
        assertEquals(str(R.string.cannot_paste_sameitem), toast());
        // Still inside sub after the refused paste, so in.txt is selected here.
        select("in.txt");
        action(R.id.copy);
        // too little room
        registerSpace(5L << 20);
        option(4);
        assertEquals(str(R.string.memory_not_sufficient), toast());
        registerSpace(100L << 20);
        // a source gone
        new File(dir, "sub/in.txt").delete();
        option(4);
        // With its only source deleted, the paste has nothing left to copy; that is found during
        // the background run, hence the wait.
        TestHost.waitFor(() -> str(R.string.no_files).equals(toast()));
    }

    @Test
    public void copyFolderIntoItselfShowsPasteError() throws Exception {
        registerSpace(100L << 20);
        TestHost.file(new File(dir, "sub"), "in.txt", "IN");
        open(dir);
        select("sub");
        action(R.id.copy);
        openRow("sub");
        option(4);
        // For a copy, the same refusal comes as an alert dialog from the paste run, so the wait
        // checks the dialog's message.
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message) != null
                && str(R.string.cannot_paste_sameitem).equals(dialogMessage(ShadowAlertDialog.getLatestAlertDialog())));
        // No nested copy may be left behind after the refusal.
        assertFalse(new File(dir, "sub/sub").exists());
    }

    @Test
    public void cutAFolderIntoASiblingWhoseNameBeginsWithItsOwn() throws Exception {
        registerSpace(100L << 20);
        // Photos backup starts with the text Photos but sits beside it, not inside it, so the move
        // must go ahead rather than be refused as a paste into itself.
        TestHost.file(new File(dir, "Photos"), "in.txt", "IN");
        TestHost.folder(dir, "Photos backup");
        open(dir);
        select("Photos");
        action(R.id.cut);
        openRow("Photos backup");
        option(4);
        TestHost.waitFor(() -> new File(dir, "Photos backup/Photos/in.txt").exists() && !new File(dir, "Photos").exists());
    }

    @Test
    public void pasteOverExistingNamesAsksSkipAndApplyToAll() throws Exception {
        registerSpace(100L << 20);
        // Every name exists in both folders, so each paste clashes.
        for (String n : new String[] {"a", "b", "c"}) {
            TestHost.file(dir, n + ".txt", "new");
            TestHost.file(new File(dir, "dest"), n + ".txt", "old");
        }
        open(dir);
        select("a.txt", "b.txt", "c.txt");
        action(R.id.copy);
        openRow("dest");
        option(4);
        // a.txt: skip
        AlertDialog ask = waitForOverwriteQuestion(null);
        // The question has an apply-to-all checkbox, and the negative button skips the current
        // file only.
        assertEquals(View.VISIBLE, ask.findViewById(R.id.checkbox_error_dlg).getVisibility());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // b.txt: overwrite, and the same for all that follow
        ask = waitForOverwriteQuestion(ask);
        ((CheckBox) ask.findViewById(R.id.checkbox_error_dlg)).setChecked(true);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> "new".equals(readQuiet(new File(dir, "dest/c.txt"))));
        assertEquals("new", read(new File(dir, "dest/b.txt")));
        // a.txt was skipped, so the old content stays.
        assertEquals("old", read(new File(dir, "dest/a.txt")));
    }

    private AlertDialog waitForOverwriteQuestion(AlertDialog previous) {
        // Compared with the previous dialog so the question already answered is not mistaken for
        // the next one.
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.checkbox_error_dlg) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void copyToTheMicroSdChosenInThePasteTargetDialog() throws Exception {
        registerSpace(100L << 20);
        TestHost.microsd().mkdirs();
        // The card gets 50000 free blocks, so the paste to it passes the space check.
        ShadowStatFs.registerStats(TestHost.microsd(), 100000, 50000, 50000);
        // Running onCreate again makes the app pick up the card registered above; without it the
        // target dialog would list no microSD entry.
        global().onCreate(); // the app starts with the microSD card in
        TestHost.file(dir, "a.txt", "A");
        open(dir);
        select("a.txt");
        action(R.id.copy);
        // With a card present, copying asks where to paste before anything else happens.
        AlertDialog targets = ShadowAlertDialog.getLatestAlertDialog();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < targets.getListView().getAdapter().getCount(); i++)
            labels.add((String) targets.getListView().getAdapter().getItem(i));
        // Order matters: the microSD entry is at index 1, which is the item clicked next.
        assertEquals(Arrays.asList(str(R.string.internal_memory), str(R.string.microsd), str(R.string.current_folder)), labels);
        // Picking the card moves the file manager to its root, which the next wait checks.
        shadowOf(targets).clickOnItem(1);
        TestHost.waitFor(() -> TestHost.microsd().getPath().equals(global().getFileManager().getCurrentDir()));
        option(4);
        TestHost.waitFor(() -> "A".equals(readQuiet(new File(TestHost.microsd(), "a.txt"))));
    }

    private static String readQuiet(File f) {
        try {
            // Returns null instead of throwing while the file is missing or unreadable, so polling
            // waits can call it again and again.
            return read(f);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void deleteRemovesFilesAndFolders() throws Exception {
        TestHost.file(dir, "a.txt", "A");
        // A two-level folder checks that deleting a folder also removes everything inside it.
        TestHost.file(new File(dir, "sub/deep"), "in.txt", "IN");
        TestHost.file(dir, "keep.txt", "K");
        open(dir);
        select("a.txt", "sub");
        action(R.id.delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The count in the confirmation is the number of selected items, 2, not the number of
        // files under them.
        assertEquals(str(R.string.delete_n_item, 2), dialogMessage(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> str(R.string.n_file_deleted, 2).equals(toast()));
        assertFalse(new File(dir, "a.txt").exists());
        assertFalse(new File(dir, "sub").exists());
        // The list refreshes after deleting, leaving only the item that was not selected.
        TestHost.waitFor(() -> shownNames().equals(Arrays.asList("keep.txt")));
    }

    @Test
    public void renameOneKeepsItsExtension() throws Exception {
        TestHost.file(dir, "a.txt", "A");
        open(dir);
        select("a.txt");
        action(R.id.rename);
        Dialog dlg = ShadowDialog.getLatestDialog();
        EditText name = dlg.findViewById(R.id.input_rename);
        // Only the base name is offered for editing; the extension is kept and added back, so b
        // becomes b.txt.
        assertEquals("a", name.getText().toString());
        name.setText("b");
        dlg.findViewById(R.id.positiveBtn_rename).performClick();
        TestHost.waitFor(() -> new File(dir, "b.txt").exists());
        assertFalse(new File(dir, "a.txt").exists());
        TestHost.waitFor(() -> shownNames().contains("b.txt"));
    }

    @Test
    public void renameSeveralNumbersThem() throws Exception {
        TestHost.file(dir, "a.jpg", "A");
        TestHost.file(dir, "b.jpg", "B");
        TestHost.file(dir, "c.png", "C");
        open(dir);
        select("a.jpg", "b.jpg", "c.png");
        action(R.id.rename);
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.input_rename)).setText("trip");
        dlg.findViewById(R.id.positiveBtn_rename).performClick();
        // Waits for the last file, then checks the others: the names are numbered in selection
        // order, trip, trip(1), trip(2), and each keeps its own extension.
        TestHost.waitFor(() -> new File(dir, "trip(2).png").exists());
        assertEquals("A", read(new File(dir, "trip.jpg")));
        assertEquals("B", read(new File(dir, "trip(1).jpg")));
    }

    @Test
    public void renameChecks() throws Exception {
        TestHost.file(dir, "a.txt", "A");
        TestHost.file(dir, "b.txt", "B");
        TestHost.file(dir, "x.txt", "X");
        TestHost.file(dir, "t(1).txt", "T");
        open(dir);
        select("a.txt");
        action(R.id.rename);
        Dialog dlg = ShadowDialog.getLatestDialog();
        EditText name = dlg.findViewById(R.id.input_rename);
        name.setText("x");
        dlg.findViewById(R.id.positiveBtn_rename).performClick();
        idle();
        // Renaming a single item to a name already taken is refused with a toast.
        assertEquals(str(R.string.file_already_exist, "x"), toast());
        // Cancelling closes the dialog without renaming anything.
        dlg.findViewById(R.id.negativeBtn_rename).performClick();
        // the batch stops at a name that exists
        select("a.txt", "b.txt");
        action(R.id.rename);
        dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.input_rename)).setText("t");
        dlg.findViewById(R.id.positiveBtn_rename).performClick();
        // a.txt becomes t.txt, then b.txt would become t(1).txt, which already exists, so the
        // batch stops there.
        TestHost.waitFor(() -> str(R.string.file_already_exist, "t").equals(toast()));
        assertTrue(new File(dir, "t.txt").exists());
        assertTrue(new File(dir, "b.txt").exists());
        // The existing t(1).txt keeps its content and b.txt keeps its name.
        assertEquals("T", read(new File(dir, "t(1).txt")));
    }

    @Test
    public void detailsOfOneAndOfSeveralItems() throws Exception {
        TestHost.file(new File(dir, "sub/deep"), "in.txt", "12345");
        TestHost.file(dir, "a.txt", "A");
        open(dir);
        select("sub");
        action(R.id.details);
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertEquals("sub", ((TextView) dlg.findViewById(R.id.name_details)).getText().toString());
        String contents = ((TextView) dlg.findViewById(R.id.contents_details)).getText().toString();
        // For a single folder only its contents are counted: in.txt and the folder deep, not sub
        // itself.
        assertEquals("1 " + str(R.string.files) + ", 1 " + str(R.string.folders), contents);
        // The size adds up the bytes of the files inside, here the 5 bytes of in.txt.
        assertEquals("5 B", ((TextView) dlg.findViewById(R.id.size_details)).getText().toString());
        // The location shows the parent folder, with the internal-storage root shown in the app's
        // own form.
        String where = str(R.string.internal_pathform, TestHost.internal().getAbsolutePath()) + "/work";
        assertEquals(where, ((TextView) dlg.findViewById(R.id.location_details)).getText().toString());
        assertFalse(((TextView) dlg.findViewById(R.id.modified_details)).getText().toString().isEmpty());
        ((AlertDialog) dlg).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the selection stays: add a file to it
        select("a.txt");
        action(R.id.details);
        dlg = ShadowDialog.getLatestDialog();
        // With sub and a.txt both selected, the selected items count too: files in.txt and a.txt,
        // folders sub and deep.
        assertEquals("2 " + str(R.string.files) + ", 2 " + str(R.string.folders),
                ((TextView) dlg.findViewById(R.id.contents_details)).getText().toString());
        // 5 bytes in in.txt plus 1 byte in a.txt.
        assertEquals("6 B", ((TextView) dlg.findViewById(R.id.size_details)).getText().toString());
        assertEquals(where, ((TextView) dlg.findViewById(R.id.location_details)).getText().toString());
    }

    @Test
    public void favouritesAddAndRemove() throws Exception {
        TestHost.folder(dir, "f1");
        TestHost.folder(dir, "f2");
        open(dir);
        select("f1", "f2");
        action(R.id.favorites);
        assertEquals(str(R.string.n_folder_favorites, 2), toast());
        // Favourites are stored in order of adding, as absolute paths read through the provider.
        assertEquals(Arrays.asList(new File(dir, "f1").getAbsolutePath(), new File(dir, "f2").getAbsolutePath()), storedFavourites());
        assertTrue(widgetUpdated());
        select("f1");
        // Choosing favourites again for a folder that is already one removes it, so the same
        // action works as a switch.
        action(R.id.favorites);
        assertEquals(str(R.string.n_deleted_favorites, 1), toast());
        assertEquals(Arrays.asList(new File(dir, "f2").getAbsolutePath()), storedFavourites());
    }

    @Test
    public void aSelectedFileHidesAddToFavourites() throws Exception {
        TestHost.folder(dir, "f1");
        TestHost.file(dir, "a.txt", "a");
        open(dir);
        select("f1");
        // The favourites item is shown only while every checked item is a folder.
        assertTrue(actionItem(R.id.favorites).isVisible());
        select("a.txt");
        assertFalse(actionItem(R.id.favorites).isVisible());
    }

    private boolean widgetUpdated() {
        // Adding favourites must broadcast this action, so the test looks for it among the
        // broadcasts sent so far.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("com.almero.filemanager_extend.FileManager.FAVORITE_APPWIDGET_UPDATE".equals(i.getAction()))
                return true;
        return false;
    }

    private List<String> storedFavourites() {
        List<String> paths = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(FavoritesProvider.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext())
                paths.add(c.getString(c.getColumnIndexOrThrow("_path")));
        }
        return paths;
    }

    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (org.apache.commons.compress.archivers.zip.ZipFile z = new org.apache.commons.compress.archivers.zip.ZipFile(zip)) {
            // Names are read with commons-compress, so the check does not rely on the app's own
            // archive code.
            for (ZipArchiveEntry e : Collections.list(z.getEntries()))
                names.add(e.getName());
        }
        // Sorted so the result does not depend on the order entries were written in.
        Collections.sort(names);
        return names;
    }

    private static File makeZip(File zip, String... namesAndContents) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Arguments alternate between entry name and content, so an odd count fails at the
            // missing content.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    public void zipHoldsTheSelection() throws Exception {
        TestHost.file(dir, "a.txt", "A");
        TestHost.file(new File(dir, "sub"), "in.txt", "IN");
        // Zip 01.zip is already taken, so the suggested name is Zip 02; its content stays
        // untouched.
        TestHost.file(dir, "Zip 01.zip", "not this one");
        open(dir);
        select("a.txt", "sub");
        action(R.id.zip);
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertEquals("Zip 02", ((EditText) dlg.findViewById(R.id.input_rename)).getText().toString());
        dlg.findViewById(R.id.positiveBtn_rename).performClick();
        TestHost.waitFor(() -> str(R.string.zip_complete).equals(toast()));
        List<String> names = entries(new File(dir, "Zip 02.zip"));
        // The folder is stored by its path relative to the work folder, so sub/in.txt appears and
        // not sub as a lone entry.
        assertTrue(names.toString(), names.contains("a.txt") && names.contains("sub/in.txt"));
        assertTrue(shownNames().contains("Zip 02.zip"));
    }

    @Test
    public void zipNameChecks() throws Exception {
        TestHost.file(dir, "a.txt", "A");
        TestHost.file(dir, "old.zip", "Z");
        open(dir);
        select("a.txt");
        action(R.id.zip);
        Dialog dlg = ShadowDialog.getLatestDialog();
        EditText name = dlg.findViewById(R.id.input_rename);
        View ok = dlg.findViewById(R.id.positiveBtn_rename);
        // Here the clash comes from old.zip, so the name check adds the .zip extension before
        // comparing.
        refusesInvalidNames(dlg, name, ok);
        // The refused names must not have overwritten the existing archive.
        assertEquals("Z", read(new File(dir, "old.zip")));
    }

    @Test
    public void cancelledZipLeavesNoFile() throws Exception {
        // 40 MB of random bytes barely compresses, so the zip run lasts long enough for the cancel
        // button to be pressed; the fixed seed keeps the data the same on every run.
        byte[] noise = new byte[40 << 20];
        new Random(1).nextBytes(noise);
        Files.write(new File(dir, "big.bin").toPath(), noise);
        open(dir);
        select("big.bin");
        action(R.id.zip);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn_rename).performClick();
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE) != null);
        // The negative button of the progress dialog cancels the running zip.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestHost.waitFor(() -> str(R.string.zip_cancel).equals(toast()));
        // Zip 01 would be the suggested name, since no other zip exists; after cancelling, no
        // partial archive may remain.
        assertFalse(new File(dir, "Zip 01.zip").exists());
    }

    @Test
    public void unzipIntoANewFolder() throws Exception {
        makeZip(new File(dir, "pack.zip"), "one.txt", "1", "inner/two.txt", "2");
        TestHost.folder(dir, "taken");
        open(dir);
        select("pack.zip");
        action(R.id.unzip);
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((CheckBox) dlg.findViewById(R.id.checkbox_createNewFolder)).setChecked(true);
        EditText folder = dlg.findViewById(R.id.input_folder);
        assertEquals("pack", folder.getText().toString());
        folder.setText("taken");
        dlg.findViewById(R.id.positiveBtn_rename).performClick();
        idle();
        // A folder name that already exists is refused and the dialog stays open.
        assertEquals(str(R.string.file_already_exist, "taken"), toast());
        folder.setText("pack");
        dlg.findViewById(R.id.positiveBtn_rename).performClick();
        File out = new File(dir, "pack");
        // After extracting, the app moves into the new folder, so the wait checks both the current
        // folder and its listing.
        TestHost.waitFor(() -> out.getPath().equals(global().getFileManager().getCurrentDir()) && shownNames().contains("inner"));
        assertEquals("1", read(new File(out, "one.txt")));
        assertEquals("2", read(new File(out, "inner/two.txt")));
    }

    @Test
    public void unzipIntoTheCurrentFolderAsksOnAClash() throws Exception {
        makeZip(new File(dir, "pack.zip"), "one.txt", "new", "two.txt", "2");
        TestHost.file(dir, "one.txt", "old");
        open(dir);
        select("pack.zip");
        action(R.id.unzip);
        // Without the new-folder option the entries go into the current folder, where one.txt
        // clashes.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn_rename).performClick();
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message) != null
                && str(R.string.same_filename).equals(dialogMessage(ShadowAlertDialog.getLatestAlertDialog())));
        // The positive answer overwrites the clashing file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> "2".equals(readQuiet(new File(dir, "two.txt"))));
        TestHost.waitFor(() -> str(R.string.unzip_complete).equals(toast()));
        assertEquals("new", read(new File(dir, "one.txt")));
    }

    @Test
    public void unzipOfACorruptZip() throws Exception {
        TestHost.file(dir, "junk.zip", "this is no zip");
        makeZip(new File(dir, "gone.zip"), "one.txt", "1");
        // an entry marked encrypted, which the archive reader cannot extract
        byte[] zip = Files.readAllBytes(makeZip(new File(dir, "bad.zip"), "one.txt", "1").toPath());
        // The loop bound keeps i + 8 inside the array, so both header checks below can read and
        // write safely.
        for (int i = 0; i + 8 < zip.length; i++) {
            // Sets bit 0 of the general-purpose flag, which the zip format places at offset 6 of
            // each local header and offset 8 of each central-directory header.
            if (zip[i] == 'P' && zip[i + 1] == 'K' && zip[i + 2] == 3 && zip[i + 3] == 4)
                zip[i + 6] |= 1;
            if (zip[i] == 'P' && zip[i + 1] == 'K' && zip[i + 2] == 1 && zip[i + 3] == 2)
                zip[i + 8] |= 1;
        }
        Files.write(new File(dir, "bad.zip").toPath(), zip);
        open(dir);
        select("bad.zip");
        action(R.id.unzip);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn_rename).performClick();
        // An archive that opens but cannot be extracted is reported in an alert dialog.
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message) != null
                && str(R.string.lost_zipfile).equals(dialogMessage(ShadowAlertDialog.getLatestAlertDialog())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // a file that is no zip at all
        select("junk.zip");
        action(R.id.unzip);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn_rename).performClick();
        // Reads Robolectric's stored toast text instead of the app's toast layout that toast()
        // uses.
        TestHost.waitFor(() -> str(R.string.lost_zipfile).equals(ShadowToast.getTextOfLatestToast()));
        // a zip gone before the extract starts
        ShadowToast.reset();
        select("gone.zip");
        action(R.id.unzip);
        // Deleted after the unzip dialog is open but before OK is pressed, so the extraction finds
        // no file.
        assertTrue(new File(dir, "gone.zip").delete());
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn_rename).performClick();
        TestHost.waitFor(() -> str(R.string.lost_zipfile).equals(ShadowToast.getTextOfLatestToast()));
    }
}
