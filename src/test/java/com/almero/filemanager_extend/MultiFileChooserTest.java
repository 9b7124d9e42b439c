/*
 * Tests MultiFileChooser, the multi-file picker that other apps reach through ACTION_GET_CONTENT.
 * setUp builds a Docs folder with two files and a subfolder, resolves the picker through the
 * package manager and waits for its first load. Tests open folders by item click, tick rows
 * through their check boxes or by touches on the tick strip, and press Done. They then check the
 * "UriList" in the result intent, or the toast shown when Done is refused. The listing loads
 * asynchronously, so every step that reloads the list is followed by a wait on isUpdatingFileList.
 */
package com.almero.filemanager_extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.view.CustomCheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultiFileChooserTest {
    private File docs;
    private MultiFileChooser chooser;
    /**
     * The chooser's main list, looked up again in every setUp; all the helpers below read rows
     * from it.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Global global = (Global) RuntimeEnvironment.getApplication();

        docs = TestHost.folder(TestHost.internal(), "Docs");
        TestHost.file(docs, "a.txt", "a");
        TestHost.file(docs, "b.txt", "b");
        TestHost.folder(docs, "Sub");

        // Another app asks for content; the system resolves its intent to the chooser.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        List<ResolveInfo> found = global.getPackageManager().queryIntentActivities(pick, 0);
        assertEquals(MultiFileChooser.class.getName(), found.get(0).activityInfo.name);
        // The resolved class is set on the intent, so the activity is built from the same intent
        // the system would deliver.
        pick.setClassName(global, found.get(0).activityInfo.name);
        chooser = Robolectric.buildActivity(MultiFileChooser.class, pick).setup().get();
        list = chooser.findViewById(R.id.listview_main);
        // The first listing is asynchronous, so nothing may read rows before this wait returns.
        waitForList();
    }

    /** Open a folder, tick its two files, Done: the result lists their file URIs. */
    @Test
    public void returnsTheTickedFiles() {
        open("Docs");
        // A folder row shows no check box, so tick returns false and Sub can never end up in the
        // result.
        assertFalse(tick("Sub"));
        tick("a.txt");
        tick("b.txt");
        done();

        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // The expected list has a.txt before b.txt, which is both the order they were ticked and
        // their order in the listing.
        assertEquals(Arrays.asList(Uri.fromFile(new File(docs, "a.txt")), Uri.fromFile(new File(docs, "b.txt"))),
                shadowOf(chooser).getResultIntent().getParcelableArrayListExtra("UriList"));
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void refusesNoFileAndAGoneFile() {
        open("Docs");
        // Done with nothing ticked must toast select_files instead of returning an empty result.
        done();
        assertEquals(chooser.getString(R.string.select_files), toast());

        tick("a.txt");
        // The file is deleted after it is ticked, so Done has to check existence when it is
        // pressed, not when the file was ticked.
        new File(docs, "a.txt").delete();
        done();
        assertEquals(chooser.getString(R.string.no_exist_file), toast());
        // Neither refusal finishes the chooser, so the user can still change the ticks.
        assertFalse(chooser.isFinishing());
    }

    /** A fast drag up the tick strip from a file over two folders ticks the file alone. */
    @Test
    public void aDragOverFoldersTicksOnlyTheFile() {
        // Sub2 adds a second folder row to the Docs listing.
        TestHost.folder(docs, "Sub2");
        open("Docs");
        int width = chooser.getResources().getDisplayMetrics().widthPixels;
        // The list is measured and laid out by hand at screen width and 2000 px height, so its
        // child rows get real tops and heights for the touch coordinates below.
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, width, 2000);
        String[] rows = { "a.txt", "Sub", "Sub" };
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        for (int i = 0; i < 3; i++) {
            // The list position is used as the child index, which assumes the list is not
            // scrolled; a freshly opened short folder shows from its first row.
            View row = list.getChildAt(position(rows[i]));
            // x is two pixels inside the right edge, where the tick strip is, and y is the row's
            // vertical middle. DOWN lands on a.txt, then MOVE and UP land on Sub.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], width - 2, row.getTop() + row.getHeight() / 2f, 0));
        }
        done();
        assertEquals(Arrays.asList(Uri.fromFile(new File(docs, "a.txt"))),
                shadowOf(chooser).getResultIntent().getParcelableArrayListExtra("UriList"));
    }

    /** Home on a microSD whose folder lies inside the internal storage goes to the microSD's top. */
    @Test
    public void homeStaysOnAMicroSdInsideTheInternalStorage() throws Exception {
        File sd = new File(TestHost.internal(), "sd");
        // The system property moves the microSD root inside internal storage, and finally clears
        // it so later tests see the default layout.
        System.setProperty("filemanager.microsd", sd.getPath());
        try {
            TestHost.file(new File(sd, "DCIM"), "p.jpg", "p");
            // Clicking the title shows the root spinner, and index 1 switches the listing to the
            // microSD.
            chooser.getActionBar().getCustomView().findViewById(R.id.dummy_text).performClick();
            ((Spinner) chooser.getActionBar().getCustomView().findViewById(R.id.spinner_root_dir)).setSelection(1);
            waitForList();
            open("DCIM");
            chooser.findViewById(R.id.homebtn).performClick();
            waitForList();
            // After Home, the first row's parent must be the microSD root itself, not the internal
            // storage that contains it.
            assertEquals(sd, ((FileItem) list.getAdapter().getItem(0)).getFile().getParentFile());
        } finally {
            System.clearProperty("filemanager.microsd");
        }
    }

    /** The menu prepared while a refresh runs gets Sort by and Refresh back when the load ends. */
    @Test
    public void sortAndRefreshReturnWhenALoadEnds() {
        // Refresh starts a load, and the menu is prepared while that load is still running; after
        // the load ends, both items must be present again.
        chooser.onOptionsItemSelected(shadowOf(chooser).getOptionsMenu().findItem(MultiFileChooser.MENU_REFRESH));
        assertTrue(chooser.isUpdatingFileList());
        chooser.onPrepareOptionsMenu(shadowOf(chooser).getOptionsMenu());
        waitForList();
        Menu menu = shadowOf(chooser).getOptionsMenu();
        assertNotNull(menu.findItem(MultiFileChooser.MENU_SORTINGOPTION));
        assertNotNull(menu.findItem(MultiFileChooser.MENU_REFRESH));
    }

    private static String toast() {
        // The toast uses a custom layout, so its text is read from the toast_text view inside it.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private void waitForList() {
        // The list counts as ready only when loading has stopped and at least one row exists, so a
        // load that has not yet begun is not mistaken for a finished one.
        TestHost.waitFor(() -> !chooser.isUpdatingFileList() && list.getAdapter().getCount() > 0);
    }

    /**
     * Linear search by displayed name; a missing name throws AssertionError with that name, so the
     * test fails with a clear reason.
     */
    private int position(String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((FileItem) list.getAdapter().getItem(i)).getFileName().equals(name))
                return i;
        throw new AssertionError(name + " not listed");
    }

    private void open(String name) {
        int at = position(name);
        // A fresh row view is built to pass as the clicked view; the position is also passed as
        // the id.
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        // The wait ends when the first row's parent folder has the given name, so open needs a
        // folder with at least one entry.
        TestHost.waitFor(() -> !chooser.isUpdatingFileList()
                && ((FileItem) list.getAdapter().getItem(0)).getFile().getParentFile().getName().equals(name));
    }

    /** Taps the row's check box; false when the row shows none. */
    private boolean tick(String name) {
        int at = position(name);
        // A detached row is built for the position inside a throwaway FrameLayout, so the list's
        // own children are not disturbed; clicking its box is what records the tick, as
        // returnsTheTickedFiles shows.
        View row = list.getAdapter().getView(at, null, new FrameLayout(chooser));
        CustomCheckBox box = row.findViewById(R.id.check_box);
        if (box.getVisibility() != View.VISIBLE)
            return false;
        box.performClick();
        return true;
    }

    private void done() {
        // Done is sent as a RoboMenuItem with the chooser's MENU_DONE id.
        chooser.onOptionsItemSelected(new RoboMenuItem(MultiFileChooser.MENU_DONE));
    }
}
