/*
 * Covers the favourites screen end to end: how it lists and sorts the stored folders in list or
 * icon view, what a tap on a favourite does, the Enter key in multi-select, and adding folders
 * through MultiFolderChooser. setUp stores three folders with distinct modification times, so
 * sorting by name and by date give different orders. Helpers open the screen through MainMenu and
 * read adapter rows by path. Others drive the chooser by taps, by ticks on a row's right edge and
 * by its Done item, and wait for its progress circle to hide before reading a listing. The
 * chooser's result is passed back to the favourites screen by hand.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.almero.filemanager_extend.dialog.SkyWheelSortingPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    private Global global;
    private File dcim, music, work;

    @Before
    public void setUp() {
        global = (Global) RuntimeEnvironment.getApplication();
        dcim = TestHost.folder(TestHost.internal(), "DCIM");
        music = TestHost.folder(TestHost.internal(), "Music");
        work = TestHost.folder(TestHost.internal(), "Work");
        // These times put DCIM newest, Work next and Music oldest: date order newest first is
        // DCIM, Work, Music, while name order is DCIM, Music, Work.
        dcim.setLastModified(3000000000000L);
        music.setLastModified(1000000000000L);
        work.setLastModified(2000000000000L);
        // The stored order matches neither sort, so every expected listing comes from the screen's
        // own sorting.
        global.getSettingDB().setProperty_Favoritelist(
                new ArrayList<String>(Arrays.asList(work.getPath(), dcim.getPath(), music.getPath())));
    }

    /** MainMenu's favourites entry, as the user taps it, then the screen it starts. */
    private FavoritesView openFavorites() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.main_menu_fav).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        // Confirms the menu entry targets FavoritesView before that intent is used to build it.
        assertEquals(FavoritesView.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FavoritesView.class, intent).setup().get();
    }

    private static List<String> shown(AdapterView<?> view) {
        List<String> paths = new ArrayList<String>();
        for (int i = 0; i < view.getAdapter().getCount(); i++)
            paths.add(view.getAdapter().getItem(i).toString());
        return paths;
    }

    private AdapterView<?> list(Activity a) {
        return (AdapterView<?>) a.findViewById(R.id.listview_favorites);
    }

    private AdapterView<?> grid(Activity a) {
        return (AdapterView<?>) a.findViewById(R.id.gridview_favorites);
    }

    private void menu(Activity a, int id) {
        // Calls the options handler directly with an item carrying only the id, then idles so
        // posted work and dialogs settle.
        a.onOptionsItemSelected(new RoboMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheFavouritesSortedInTheChosenViewAndOrder() {
        FavoritesView view = openFavorites();
        assertEquals(View.VISIBLE, list(view).getVisibility());
        // The screen opens in list view, sorted by name.
        assertEquals(Arrays.asList(dcim.getPath(), music.getPath(), work.getPath()), shown(list(view)));

        // view options: icon view
        menu(view, R.id.favor_view_options);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the view options dialog is the icon view: the grid replaces the list and
        // FavViewOption is saved as 0.
        shadowOf(options).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, grid(view).getVisibility());
        assertEquals(View.GONE, list(view).getVisibility());
        assertEquals(0, global.getSettingDB().getProperty_FavViewOption());

        // sort: by date, newest first
        menu(view, R.id.favor_sort);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        SkyWheelSortingPicker picker = sort.findViewById(R.id.sortingPicker);
        // The picker values are set directly rather than by turning the wheel, and only the
        // positive button applies them.
        picker.setCurrentMainType(1);
        picker.setCurrentSubType(0);
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(dcim.getPath(), work.getPath(), music.getPath()), shown(grid(view)));

        // sort: by name, then Cancel keeps the order
        menu(view, R.id.favor_sort);
        sort = (AlertDialog) ShadowDialog.getLatestDialog();
        picker = sort.findViewById(R.id.sortingPicker);
        picker.setCurrentMainType(0);
        // Cancel discards the main type just set, so the grid keeps the date order.
        sort.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(dcim.getPath(), work.getPath(), music.getPath()), shown(grid(view)));
    }

    @Test
    public void enterOnAGridCellInMultiSelectChecksIt() {
        // Saved before the screen opens, so it starts in the grid.
        global.getSettingDB().setProperty_FavViewOption(0);
        FavoritesView view = openFavorites();
        android.widget.GridView grid = (android.widget.GridView) grid(view);
        grid.setItemChecked(0, true); // a long press starts multi-select
        grid.requestFocus();
        grid.setSelection(1); // D-pad onto the second cell
        for (int action : new int[] { android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP })
            view.dispatchKeyEvent(new android.view.KeyEvent(action, android.view.KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(grid.isItemChecked(1));
        // Cell 0 stays checked and cell 1 is added, giving 2.
        assertEquals(2, grid.getCheckedItemCount());
    }

    private static String toastText() {
        return ((android.widget.TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /**
     * Clicks every row whose item prints as the path, passing a null view, then idles so any
     * dialog or started activity is in place.
     */
    private static void click(AdapterView<?> view, String path) {
        for (int i = 0; i < view.getAdapter().getCount(); i++)
            if (view.getAdapter().getItem(i).toString().equals(path))
                view.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensAFavouriteOrDropsOneThatIsGone() {
        FavoritesView view = openFavorites();
        click(list(view), music.getPath());
        Intent started = shadowOf(view).getNextStartedActivity();
        assertEquals(MainView.class.getName(), started.getComponent().getClassName());
        assertEquals(music.getPath(), started.getStringExtra(MainView.EXTRA_GOTO_TARGET_PATH));

        // a favourite folder deleted since: removed, and the user told
        assertTrue(work.delete());
        click(list(view), work.getPath());
        assertEquals(view.getString(R.string.path_not_found),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(Arrays.asList(dcim.getPath(), music.getPath()), shown(list(view)));
        assertEquals(Arrays.asList(dcim.getPath(), music.getPath()), global.getSettingDB().getProperty_Favoritelist());
        // The MainView start was already taken off the queue above, so null here means the missing
        // favourite started nothing.
        assertEquals(null, shadowOf(view).getNextStartedActivity());

        // opened from MainView's menu, the folder goes back to it
        Intent fromMainView = new Intent(global, FavoritesView.class).putExtra("path", "").putExtra("fromMainView", true);
        FavoritesView picker = Robolectric.buildActivity(FavoritesView.class, fromMainView).setup().get();
        click(list(picker), dcim.getPath());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(dcim.getPath(), shadowOf(picker).getResultIntent().getStringExtra("path"));
        assertTrue(picker.isFinishing());
    }

    private static boolean loaded(MultiFolderChooser chooser) {
        // The chooser counts as loaded once its progress circle is no longer visible.
        return chooser.findViewById(R.id.progcircle).getVisibility() != View.VISIBLE;
    }

    private static List<String> names(MultiFolderChooser chooser) {
        // Waits for loading first, so every caller reads a settled listing.
        TestHost.waitFor(() -> loaded(chooser));
        AdapterView<?> list = chooser.findViewById(R.id.listview_main);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((com.almero.filemanager_extend.search.engine.FileItem) list.getAdapter().getItem(i)).getFileName());
        return names;
    }

    private static void tap(MultiFolderChooser chooser, String name) {
        AdapterView<?> list = chooser.findViewById(R.id.listview_main);
        // The row index comes from the listing by name, and the tap then waits for the new folder
        // to load.
        list.performItemClick(null, names(chooser).indexOf(name), 0);
        TestHost.waitFor(() -> loaded(chooser));
    }

    /** A tap on the tick strip at the row's right edge, as MultiCheckListener takes it. */
    private static void tick(MultiFolderChooser chooser, String name) {
        android.widget.ListView list = chooser.findViewById(R.id.listview_main);
        int width = chooser.getResources().getDisplayMetrics().widthPixels;
        // The list is measured and laid out at screen width and 2000 px tall so its rows have
        // positions that a touch can hit.
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, width, 2000);
        // getChildAt counts from the first visible row, so the adapter index is shifted by
        // getFirstVisiblePosition.
        View row = list.getChildAt(names(chooser).indexOf(name) - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        for (int action : new int[] { android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP })
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, width - 2, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void done(MultiFolderChooser chooser) {
        chooser.onOptionsItemSelected(new RoboMenuItem(MultiFolderChooser.MENU_DONE));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addsTheFoldersTickedInTheChooser() {
        File notes = TestHost.folder(TestHost.internal(), "Notes");
        File gone = TestHost.folder(TestHost.internal(), "Temp");
        TestHost.folder(notes, "Old");
        File sd = TestHost.microsd();
        TestHost.folder(sd, "Camera");

        FavoritesView view = openFavorites();
        menu(view, R.id.favor_add);
        Intent intent = shadowOf(view).getNextStartedActivity();
        assertEquals(MultiFolderChooser.class.getName(), intent.getComponent().getClassName());
        MultiFolderChooser chooser = Robolectric.buildActivity(MultiFolderChooser.class, intent).setup().get();
        // Only the folders directly under the internal root appear, in name order: Old sits inside
        // Notes and Camera is on the microSD.
        assertEquals(Arrays.asList("DCIM", "Music", "Notes", "Temp", "Work"), names(chooser));

        // only the favourites, ticked already: nothing to add
        done(chooser);
        // Done with only the existing favourites ticked shows select_fav_folder and keeps the
        // chooser open.
        assertEquals(chooser.getString(R.string.select_fav_folder), toastText());
        assertFalse(chooser.isFinishing());

        // browse: into Notes, up, into Notes, back, to the microSD, home
        tap(chooser, "Notes");
        assertEquals(Arrays.asList("Old"), names(chooser));
        // topbtn goes up one level, back to the internal root.
        chooser.findViewById(R.id.topbtn).performClick();
        assertEquals(Arrays.asList("DCIM", "Music", "Notes", "Temp", "Work"), names(chooser));
        tap(chooser, "Notes");
        // Back leaves Notes for its parent rather than closing the chooser.
        chooser.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList("DCIM", "Music", "Notes", "Temp", "Work"), names(chooser));
        android.widget.Spinner storages = chooser.getActionBar().getCustomView().findViewById(R.id.spinner_root_dir);
        // dummy_text is clicked before each storage change, here and again when switching back.
        chooser.getActionBar().getCustomView().findViewById(R.id.dummy_text).performClick();
        // Spinner entry 1 is the microSD root, where only Camera exists.
        storages.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Camera"), names(chooser));
        tap(chooser, "Camera");
        // homebtn, clicked from inside Camera, goes to the root of the current storage, the
        // microSD, not to the internal storage.
        chooser.findViewById(R.id.homebtn).performClick();
        assertEquals(Arrays.asList("Camera"), names(chooser));
        chooser.getActionBar().getCustomView().findViewById(R.id.dummy_text).performClick();
        storages.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("DCIM", "Music", "Notes", "Temp", "Work"), names(chooser));

        // a ticked folder gone before Done
        tick(chooser, "Temp");
        assertTrue(gone.delete());
        // Done finds that the ticked Temp no longer exists and reports no_exist_file instead of
        // finishing.
        done(chooser);
        assertEquals(chooser.getString(R.string.no_exist_file), toastText());

        // refresh, tick Notes, Done: stored and listed once
        chooser.onOptionsItemSelected(new RoboMenuItem(MultiFolderChooser.MENU_REFRESH));
        tick(chooser, "Notes");
        done(chooser);
        assertTrue(chooser.isFinishing());
        // The two activities were built separately, so the chooser's result is delivered to the
        // favourites screen by hand, with the intent that started the chooser.
        shadowOf(view).receiveResult(intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // Name order with Notes appearing once among the three existing favourites.
        List<String> expected = Arrays.asList(dcim.getPath(), music.getPath(), notes.getPath(), work.getPath());
        assertEquals(expected, shown(list(view)));
        List<String> stored = global.getSettingDB().getProperty_Favoritelist();
        // The stored order is not checked, so the stored copy is sorted before comparing.
        java.util.Collections.sort(stored);
        assertEquals(expected, stored);
    }
}
