/*
 * Robolectric tests that drive MainView through its real widgets. setUp builds Alpha/note.txt,
 * Alpha/Beta and a.txt in the internal root. The helpers open the activity and, after every
 * action, wait for the file list load to finish. They also read the names from whichever of the
 * list and the grid is visible, tap rows, press back, pick a storage in the action bar spinner and
 * read the latest custom toast. Settings are written through SettingDB before open, so the screen
 * starts with them.
 */
package com.almero.filemanager_extend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.filemanager_extend.search.engine.FileItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * The intent extra whose value names the collection to list, such as "image" or "doc".
     */
    private static final String COLLECTION = "com.almero.filemanager_extend.FileManager.GOTO_GOLLECTION_LIST";
    private File root;
    private MainView view;

    @Before
    public void setUp() throws Exception {
        // Each test starts from these three entries in the internal root.
        root = TestHost.internal();
        TestHost.file(TestHost.folder(root, "Alpha"), "note.txt", "x");
        TestHost.folder(new File(root, "Alpha"), "Beta");
        TestHost.file(root, "a.txt", "x");
    }

    private static Global global() {
        // Under Robolectric the application is Global, which holds the SettingDB and the file
        // manager the screen uses.
        return (Global) RuntimeEnvironment.getApplication();
    }

    private MainView open(Intent intent) {
        // setup() takes the activity through create, start and resume; the file listing then
        // finishes in the background.
        view = Robolectric.buildActivity(MainView.class, intent).setup().get();
        idleLoad();
        return view;
    }

    private MainView open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), MainView.class));
    }

    private void idleLoad() {
        // Every action that reloads the list must be followed by this wait, or names() would read
        // a stale adapter.
        TestHost.waitFor(() -> !view.isUpdatingFileList());
    }

    private AbsListView shown() {
        AbsListView list = view.findViewById(R.id.listview_main);
        // Only one of the two views is visible at a time; which one depends on the view option.
        return list.getVisibility() == View.VISIBLE ? list : view.findViewById(R.id.gridview_main);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        AbsListView list = shown();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((FileItem) list.getAdapter().getItem(i)).getFileName());
        return names;
    }

    private String current() {
        return global().getFileManager().getCurrentDir();
    }

    private void tap(String name) {
        AbsListView list = shown();
        int position = names().indexOf(name);
        assertTrue(name, position >= 0);
        // The child index is the adapter position minus the first visible one, and the position
        // also serves as the id.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        idleLoad();
    }

    private void back() {
        // Both the down and the up event are sent, since the activity handles back on key up.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idleLoad();
    }

    private void chooseStorage(int label) {
        View bar = view.getActionBar().getCustomView();
        // The bar's title is tapped first, as a user would; then the storage entry is chosen by
        // its label.
        bar.findViewById(R.id.dummy_text).performClick();
        AbsSpinner spinner = bar.findViewById(R.id.spinner_multimode);
        // Entries are compared with the label's text; a missing storage fails the test.
        for (int i = 0; i < spinner.getCount(); i++)
            if (view.getString(label).equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                idleLoad();
                return;
            }
        fail("no storage " + view.getString(label));
    }

    private void menu(int id) {
        // The menu item carries only the id, which MainView switches on.
        view.onOptionsItemSelected(new RoboMenuItem(id));
        idleLoad();
    }

    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // CustomToast shows its text in the toast_text view of its own layout, so the text is read
        // from there.
        return ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private static int shownColor(View view) {
        // getCurrent picks the drawable for the current state of a state list. A view without a
        // background counts as colour 0.
        return view.getBackground() == null ? 0 : ((ColorDrawable) view.getBackground().getCurrent()).getColor();
    }

    @Test
    public void aSelectedCellShowsAndTheTitleReadsOnOneLine() {
        // With view option 0 the screen opens in the grid, as the next assertion checks.
        global().getSettingDB().setProperty_ViewOption(0);
        open();
        AbsListView grid = shown();
        assertEquals(R.id.gridview_main, grid.getId());
        grid.setItemChecked(0, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The checked cell's colour must differ from its unchecked neighbour's.
        assertNotEquals(shownColor(grid.getChildAt(1)), shownColor(grid.getChildAt(0)));
        // The ActionMode that AbsListView started for multiple choice is read through reflection.
        ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
        TextView title = mode.getCustomView().findViewById(R.id.dummy_text);
        assertEquals(view.getString(R.string.n_selected, 1), title.getText().toString());
        // The "1 selected" title must fit on one line without being cut.
        assertEquals(1, title.getLineCount());
        assertEquals(0, title.getLayout().getEllipsisCount(0));
    }

    /** A .dhf file whose preview is cut-off Base64 keeps its icon; its thumbnail thread does not crash the app. */
    @Test
    public void dhfWithABrokenPreviewDoesNotCrash() throws Exception {
        TestHost.file(root, "draw.dhf", "[{\"preview\":\"A\"}]");
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread, the thumbnail threads included, are collected
        // instead of ending the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            global().getSettingDB().setProperty_ViewOption(1);
            open();
            // The wait ends once rows are shown and no ThumbnailCreator thread is still alive, so
            // its work has finished.
            TestHost.waitFor(() -> shown().getChildCount() > 0
                    && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ThumbnailCreator));
        } finally {
            // The original handler is put back even when the wait fails.
            Thread.setDefaultUncaughtExceptionHandler(host);
        }
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void openFolderListsItsEntriesSortedWithHiddenFilesPerSetting() throws Exception {
        File alpha = new File(root, "Alpha");
        TestHost.file(alpha, "big.txt", "xxxxxxxxxx");
        TestHost.file(alpha, ".secret", "x");
        // With these two sorting settings the expected order below puts the 10-byte file first and
        // the folder Beta last.
        global().getSettingDB().setProperty_SortingOption1(2);
        global().getSettingDB().setProperty_SortingOption2(1);
        open();

        tap("Alpha");

        assertEquals(alpha.getPath(), current());
        assertEquals(Arrays.asList("big.txt", "note.txt", "Beta"), names());

        // The setting changes while the screen is open, so leaving Alpha and entering it again
        // reloads it with hidden files.
        global().getSettingDB().setProperty_Hidden(true);
        back();
        tap("Alpha");
        assertTrue(names().contains(".secret"));
    }

    @Test
    public void navigateWithBackUpHomeAndStorageSpinner() throws Exception {
        // One file on the microSD card and one on the OTG storage, used below to tell the storages
        // apart.
        TestHost.file(TestHost.microsd(), "card.txt", "x");
        TestHost.file(TestHost.otg(), "stick.txt", "x");
        open();
        tap("Alpha");
        tap("Beta");

        back();
        assertEquals(new File(root, "Alpha").getPath(), current());
        // From Alpha, topbtn leads to the internal root; from Alpha/Beta, homebtn does the same.
        view.findViewById(R.id.topbtn).performClick();
        idleLoad();
        assertEquals(root.getPath(), current());
        assertTrue(names().contains("a.txt"));
        tap("Alpha");
        tap("Beta");
        view.findViewById(R.id.homebtn).performClick();
        idleLoad();
        assertEquals(root.getPath(), current());

        chooseStorage(R.string.microsd);
        assertEquals(Arrays.asList("card.txt"), names());
        chooseStorage(R.string.otg_storage);
        assertEquals(Arrays.asList("stick.txt"), names());
        chooseStorage(R.string.internal_memory);
        assertEquals(root.getPath(), current());

        // At the storage root the first back only shows top_level_directory and stays, and the
        // second one finishes the activity.
        back();
        assertFalse(view.isFinishing());
        assertEquals(view.getString(R.string.top_level_directory), toast());
        back();
        assertTrue(view.isFinishing());
    }

    @Test
    public void storageSpinnerOpensTheCardWhenInternalMemoryIsNotMounted() throws Exception {
        TestHost.file(TestHost.microsd(), "card.txt", "x");
        // Internal storage reports unmounted, yet the spinner must still offer the card and open
        // it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        open();
        chooseStorage(R.string.microsd);
        assertEquals(Arrays.asList("card.txt"), names());
    }

    @Test
    public void targetPathOpensThatFolder() throws Exception {
        File beta = new File(root, "Alpha/Beta");
        TestHost.file(beta, "deep.txt", "x");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainView.class);
        // The extra opens that folder directly, with no navigation from the root.
        intent.putExtra(MainView.EXTRA_GOTO_TARGET_PATH, beta.getPath());

        open(intent);

        assertEquals(beta.getPath(), current());
        assertEquals(Arrays.asList("deep.txt"), names());
    }

    @Test
    public void openFileStartsViewerOrZipView() throws Exception {
        File zip = TestHost.file(root, "pack.zip", "PK");
        open();

        tap("a.txt");
        // getNextStartedActivity returns the next started intent and removes it from the queue.
        Intent viewer = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.fromFile(new File(root, "a.txt")), viewer.getData());
        assertEquals("text/plain", viewer.getType());

        tap("pack.zip");
        Intent zipView = shadowOf(view).getNextStartedActivity();
        assertEquals(ZipFileView.class.getName(), zipView.getComponent().getClassName());
        assertEquals(zip.getAbsolutePath(), zipView.getStringExtra("zip"));
    }

    @Test
    public void openFileRefusesGoneOrUnknownFiles() throws Exception {
        TestHost.file(root, "data.qqq", "x");
        TestHost.file(root, "song.mp3", "x");
        open();

        // The file is deleted after listing, so its row is still there but the file is gone.
        new File(root, "a.txt").delete();
        tap("a.txt");
        assertEquals(view.getString(R.string.no_exist_file), toast());

        // An unknown extension starts nothing and shows no_available_file.
        tap("data.qqq");
        assertNull(shadowOf(view).getNextStartedActivity());
        assertEquals(view.getString(R.string.no_available_file), toast());

        ShadowToast.reset();
        // With checkActivities on, startActivity throws when no activity takes the intent, so the
        // mp3 with no player gives the same toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap("song.mp3");
        assertEquals(view.getString(R.string.no_available_file), toast());
    }

    @Test
    public void collectionsGatherTheirFilesAcrossStorages() throws Exception {
        TestHost.file(root, "photo.jpg", "x");
        TestHost.file(TestHost.microsd(), "card.png", "x");
        TestHost.file(root, "Alpha/clip.mp4", "x");
        TestHost.file(TestHost.otg(), "song.mp3", "x");
        TestHost.file(root, "paper.pdf", "x");
        TestHost.file(root, "tool.apk", "x");
        global().onCreate(); // the app starts with the microSD card in
        // Both image sorting settings are 0; the image list is compared in the order shown, and
        // the other collections are sorted first.
        global().getSettingDB().setProperty_ImgSortingOption1(0);
        global().getSettingDB().setProperty_ImgSortingOption2(0);
        // The doc collection also takes a.txt and note.txt from setUp.
        String[][] expected = { { "image", "card.png", "photo.jpg" }, { "movie", "clip.mp4" }, { "music", "song.mp3" },
                { "doc", "a.txt", "note.txt", "paper.pdf" }, { "apk", "tool.apk" } };
        for (String[] collection : expected) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainView.class);
            intent.putExtra(COLLECTION, collection[0]);
            open(intent);
            List<String> names = names();
            // Only the image collection's order is checked; the others are sorted by name, because
            // sort(null) uses natural order.
            if (!collection[0].equals("image"))
                names.sort(null);
            assertEquals(collection[0], Arrays.asList(collection).subList(1, collection.length), names);
        }
        // images default to the icon view, documents to the list view
        assertEquals(View.VISIBLE, view.findViewById(R.id.listview_main).getVisibility());
    }

    @Test
    public void viewOptionSortWheelAndRefresh() throws Exception {
        TestHost.file(root, "b_small.txt", "x");
        TestHost.file(root, "c_big.txt", "xxxxxxxxxxxxxxxxxxxx");
        open();

        menu(MainView.MENU_VIEWOPTION);
        // Item 1 of the view option dialog is the list view, as the assertions after it show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idleLoad();
        assertEquals(1, global().getSettingDB().getProperty_ViewOption());
        assertEquals(View.VISIBLE, view.findViewById(R.id.listview_main).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.gridview_main).getVisibility());

        menu(MainView.MENU_SORTINGOPTION);
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        // TestHost.turn moves a picker wheel; two turns of the main wheel and one of the sub wheel
        // give the settings asserted below.
        TestHost.turn(sort.findViewById(R.id.main));
        TestHost.turn(sort.findViewById(R.id.main));
        TestHost.turn(sort.findViewById(R.id.sub));
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleLoad();
        assertEquals(2, global().getSettingDB().getProperty_SortingOption1());
        assertEquals(0, global().getSettingDB().getProperty_SortingOption2());
        List<String> names = names();
        // With these settings the 1-byte files come before the 20-byte c_big.txt.
        assertTrue(names.indexOf("b_small.txt") < names.indexOf("c_big.txt"));
        assertTrue(names.indexOf("a.txt") < names.indexOf("c_big.txt"));

        TestHost.file(root, "later.txt", "x");
        // The refresh must pick up a file created after the screen loaded, and show the refreshed
        // toast.
        menu(MainView.MENU_REFRESH);
        assertTrue(names().contains("later.txt"));
        assertEquals(view.getString(R.string.refreshed), toast());
    }

    @Test
    public void multiSelectAllNoneAndDragDownTheCheckStrip() throws Exception {
        TestHost.file(root, "b.txt", "x");
        TestHost.file(root, "c.txt", "x");
        global().getSettingDB().setProperty_ViewOption(1);
        open();
        ListView list = view.findViewById(R.id.listview_main);
        int count = list.getAdapter().getCount();

        // Checking a row starts the selection mode; its title is found by text and by id in the
        // whole window.
        list.setItemChecked(0, true);
        TextView title = findText(view.getWindow().getDecorView(), view.getString(R.string.n_selected, 1));
        assertNotNull(title);
        // The title's parent is the bar that holds the actions spinner.
        View bar = (View) title.getParent();
        AbsSpinner actions = bar.findViewById(R.id.spinner_multimode);
        // The first action reads select_all while not every row is checked, and deselect_all once
        // every row is.
        title.performClick();
        assertEquals(view.getString(R.string.select_all), actions.getItemAtPosition(0));
        actions.setSelection(0);
        idleLoad();
        assertEquals(count, list.getCheckedItemCount());
        assertEquals(view.getString(R.string.n_selected, count), title.getText().toString());
        title.performClick();
        assertEquals(view.getString(R.string.deselect_all), actions.getItemAtPosition(0));
        actions.setSelection(0);
        idleLoad();
        assertEquals(0, list.getCheckedItemCount());

        // Row 3 is checked before the drag; rows 0 to 2 must be checked by the drag itself.
        list.setItemChecked(3, true);
        // 5 px from the right edge, where the check strip lies.
        float x = view.getResources().getDisplayMetrics().widthPixels - 5;
        View first = list.getChildAt(0);
        View third = list.getChildAt(2);
        long now = SystemClock.uptimeMillis();
        // Down in the centre of row 0, moves through rows 1 and 2, and up in row 2.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, center(first), 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, center(list.getChildAt(1)), 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, center(third), 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x, center(third), 0));
        assertEquals(Arrays.asList(true, true, true, true), Arrays.asList(list.isItemChecked(0), list.isItemChecked(1),
                list.isItemChecked(2), list.isItemChecked(3)));
        assertEquals(4, list.getCheckedItemCount());
    }

    private static float center(View row) {
        return (row.getTop() + row.getBottom()) / 2f;
    }

    private static TextView findText(View v, String text) {
        // Only dummy_text views match, so another view showing the same text is not taken.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.getId() == R.id.dummy_text)
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void unmountingTheStorageShownGoesBackToInternal() throws Exception {
        File card = TestHost.microsd();
        TestHost.file(card, "card.txt", "x");
        open();
        chooseStorage(R.string.microsd);
        assertEquals(card.getPath(), current());

        // The card is emptied and removed before the broadcast, so nothing on it could be listed
        // any more.
        assertTrue(new File(card, "card.txt").delete() && card.delete());
        // The unmount broadcast names the card by its file Uri; the screen must switch back to the
        // internal root.
        view.getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(card)));
        idleLoad();

        assertEquals(root.getPath(), current());
        assertTrue(names().contains("a.txt"));
    }
}
