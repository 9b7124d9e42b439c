/*
 * Tests MultiFolderChooser as opened from the add item in FavoritesView. setUp stores Work as the
 * only favourite, starts FavoritesView, takes the intent it launches and builds the chooser with
 * it. Tests read rows through names(), which waits for the progress circle to hide, and tick rows
 * by touching the tick strip at the right edge. They drive the select-all spinner, the sort
 * dialog, refresh, Done and a microSD unmount broadcast. To check what is stored, the chooser's
 * result is handed back to FavoritesView and the favourite list in the settings database is read.
 */
package com.almero.filemanager_extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.almero.filemanager_extend.search.engine.FileItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultiFolderChooserTest {
    private Global global;
    private File dcim, music, work;
    private FavoritesView favorites;
    private Intent request;
    private MultiFolderChooser chooser;

    /** Three folders, Work already a favourite; the chooser opened from FavoritesView's add. */
    @Before
    public void setUp() {
        global = (Global) RuntimeEnvironment.getApplication();
        dcim = TestHost.folder(TestHost.internal(), "DCIM");
        music = TestHost.folder(TestHost.internal(), "Music");
        work = TestHost.folder(TestHost.internal(), "Work");
        // Only the order of these modification times matters: DCIM is newest, Work is in the
        // middle and Music is oldest, which the date sort test relies on.
        dcim.setLastModified(3000000000000L);
        music.setLastModified(1000000000000L);
        work.setLastModified(2000000000000L);
        // Work starts as a favourite, so the chooser opens with Work already ticked.
        global.getSettingDB().setProperty_Favoritelist(new ArrayList<String>(Arrays.asList(work.getPath())));

        favorites = Robolectric.buildActivity(FavoritesView.class, new Intent(global, FavoritesView.class)).setup().get();
        favorites.onOptionsItemSelected(new RoboMenuItem(R.id.favor_add));
        // The main looper is idled so any work the add item posted has run before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        request = shadowOf(favorites).getNextStartedActivity();
        assertEquals(MultiFolderChooser.class.getName(), request.getComponent().getClassName());
        // The chooser is built from the intent FavoritesView actually sent, so any extras it
        // carries reach the chooser unchanged.
        chooser = Robolectric.buildActivity(MultiFolderChooser.class, request).setup().get();
    }

    private List<String> names() {
        // The progress circle is hidden once a load ends, so names() always returns a complete
        // listing.
        TestHost.waitFor(() -> chooser.findViewById(R.id.progcircle).getVisibility() != View.VISIBLE);
        ListView list = chooser.findViewById(R.id.listview_main);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((FileItem) list.getAdapter().getItem(i)).getFileName());
        return names;
    }

    /** A tap on the tick strip at the row's right edge, as MultiCheckListener takes it. */
    private void tick(String name) {
        ListView list = chooser.findViewById(R.id.listview_main);
        int width = chooser.getResources().getDisplayMetrics().widthPixels;
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, width, 2000);
        // The first visible position is subtracted, so the list position maps to the right child
        // even when the list has scrolled.
        View row = list.getChildAt(names().indexOf(name) - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, width - 2, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void selectAllTicksEveryFolderAndDoneStoresThem() {
        // The first listing is sorted by name.
        assertEquals(Arrays.asList("DCIM", "Music", "Work"), names());
        tick("DCIM");
        // the title, with a folder ticked, offers select all
        chooser.getActionBar().getCustomView().findViewById(R.id.dummy_text).performClick();
        Spinner allSelect = chooser.getActionBar().getCustomView().findViewById(R.id.spinner_all_selsect);
        assertEquals(chooser.getString(R.string.select_all), allSelect.getAdapter().getItem(0));
        allSelect.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = chooser.findViewById(R.id.listview_main);
        // All three rows must be checked, including Work, which was already a favourite.
        for (int i = 0; i < 3; i++)
            assertTrue(list.isItemChecked(i));

        chooser.onOptionsItemSelected(new RoboMenuItem(MultiFolderChooser.MENU_DONE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chooser.isFinishing());
        // The chooser's result code and intent are handed to FavoritesView the way the system
        // would return them, because the two activities are built separately.
        shadowOf(favorites).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        List<String> stored = global.getSettingDB().getProperty_Favoritelist();
        // The stored order is not checked, only its contents, so both lists are sorted. Exactly
        // three paths means Work was not added twice.
        Collections.sort(stored);
        assertEquals(Arrays.asList(dcim.getPath(), music.getPath(), work.getPath()), stored);
    }

    @Test
    public void sortWheelsReorderTheFolders() {
        assertEquals(Arrays.asList("DCIM", "Music", "Work"), names());
        // a folder ticked and cleared again leaves only the favourite Work ticked
        tick("DCIM");
        chooser.getActionBar().getCustomView().findViewById(R.id.clear_btn).performClick();
        chooser.onOptionsItemSelected(new RoboMenuItem(MultiFolderChooser.MENU_SORTINGOPTION));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        TestHost.turn(sort.findViewById(R.id.main)); // name -> date
        TestHost.turn(sort.findViewById(R.id.sub));  // latest -> oldest
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Date order from oldest puts Music first, then Work, then DCIM, matching the modification
        // times set in setUp.
        assertEquals(Arrays.asList("Music", "Work", "DCIM"), names());
        // DCIM now stands where Work stood, and still nothing is there to add
        chooser.onOptionsItemSelected(new RoboMenuItem(MultiFolderChooser.MENU_DONE));
        shadowOf(Looper.getMainLooper()).idle();
        // Done with no new folder ticked leaves the chooser open.
        assertFalse(chooser.isFinishing());
    }

    /** The menu prepared while a refresh runs gets Sort by and Refresh back when the load ends. */
    @Test
    public void sortAndRefreshReturnWhenALoadEnds() {
        // The first call waits for the initial load, so the refresh starts from an idle list.
        names();
        chooser.onOptionsItemSelected(shadowOf(chooser).getOptionsMenu().findItem(MultiFolderChooser.MENU_REFRESH));
        assertTrue(chooser.isUpdatingFileList());
        chooser.onPrepareOptionsMenu(shadowOf(chooser).getOptionsMenu());
        names();
        Menu menu = shadowOf(chooser).getOptionsMenu();
        assertNotNull(menu.findItem(MultiFolderChooser.MENU_SORTINGOPTION));
        assertNotNull(menu.findItem(MultiFolderChooser.MENU_REFRESH));
    }

    @Test
    public void leavesTheMicroSdWhenItIsUnmounted() {
        // Creating Camera also creates the microSD root, which getParentFile returns.
        File sd = TestHost.folder(TestHost.microsd(), "Camera").getParentFile();
        chooser.getActionBar().getCustomView().findViewById(R.id.dummy_text).performClick();
        ((Spinner) chooser.getActionBar().getCustomView().findViewById(R.id.spinner_root_dir)).setSelection(1);
        assertEquals(Arrays.asList("Camera"), names());
        // Both folders are deleted before the broadcast so the storage is really gone; the &&
        // fails the assertion if either delete fails.
        assertTrue(new File(sd, "Camera").delete() && sd.delete());
        // The unmount broadcast names the microSD root, and the chooser must go back to the
        // internal listing.
        chooser.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(sd)));
        assertEquals(Arrays.asList("DCIM", "Music", "Work"), names());
    }

    /** A touch in the tick strip below the last row that slides left onto the list. */
    @Test
    public void aStripTouchBelowTheRowsSlidingLeftIsHarmless() {
        // Camera inside DCIM makes DCIM open to a single row.
        TestHost.folder(dcim, "Camera");
        // Music is ticked on the root listing before the chooser moves into DCIM.
        tick("Music");
        ListView list = chooser.findViewById(R.id.listview_main);
        // The item click passes a null view; only the position is used to open DCIM.
        list.performItemClick(null, names().indexOf("DCIM"), 0);
        assertEquals(Arrays.asList("Camera"), names());
        int width = chooser.getResources().getDisplayMetrics().widthPixels;
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, width, 2000);
        // 20 px below the bottom of the only row is still inside the 2000 px list but over no row.
        float below = list.getChildAt(0).getBottom() + 20;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width - 2, below, 0));
        // The MOVE slides left to x = 10, off the tick strip and onto the list body.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, below, 0));
        tick("Camera");
        // The stray touch must leave no state that blocks or skews the next tap, so Camera at row
        // 0 is checked.
        assertTrue(list.isItemChecked(0));
    }
}
