/*
 * Exercises the multi-select actions on the favourites list: removing entries, renaming the
 * folders on disk, refusing bad names and showing details. setUp stores three favourite folders,
 * opens the favourites screen through MainMenu's button and keeps the activity and its list. act()
 * checks rows and fires an item of the list's action mode. Each test then reads the result from
 * the list, the stored favourites, the latest toast or the latest dialog.
 */
package com.almero.filemanager_extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActionsTest {
    private Global global;
    private File dcim, music, work;
    private FavoritesView view;
    private ListView list;

    @Before
    public void setUp() {
        global = (Global) RuntimeEnvironment.getApplication();
        dcim = TestHost.folder(TestHost.internal(), "DCIM");
        music = TestHost.folder(TestHost.internal(), "Music");
        work = TestHost.folder(TestHost.internal(), "Work");
        // Stored as Work, DCIM, Music, while the screen lists them by name, so rows are always
        // looked up by path rather than by stored position.
        global.getSettingDB().setProperty_Favoritelist(
                new ArrayList<String>(Arrays.asList(work.getPath(), dcim.getPath(), music.getPath())));
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.main_menu_fav).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click only queues an intent, and the favourites activity is built from that same
        // intent so it gets whatever extras MainMenu put in.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        view = Robolectric.buildActivity(FavoritesView.class, intent).setup().get();
        list = view.findViewById(R.id.listview_favorites);
    }

    private List<String> shown() {
        List<String> paths = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            paths.add(list.getAdapter().getItem(i).toString());
        return paths;
    }

    /** Checks the folders as long presses do (the first starts the action mode), then picks the action. */
    private void act(int action, File... folders) {
        for (File f : folders)
            list.setItemChecked(shown().indexOf(f.getPath()), true);
        shadowOf(Looper.getMainLooper()).idle();
        // ListView keeps the action mode begun by the first checked row in a private field with no
        // getter, so it is read by reflection to reach its menu.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        // Runs the menu item's handler as a tap would, with no flags, and the idle after it lets
        // dialogs and toasts appear.
        mode.getMenu().performIdentifierAction(action, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void removesTheCheckedFoldersFromFavourites() {
        act(R.id.delete, dcim, work);
        assertEquals(Arrays.asList(music.getPath()), shown());
        assertEquals(Arrays.asList(music.getPath()), global.getSettingDB().getProperty_Favoritelist());
        assertEquals(view.getString(R.string.n_deleted_favorites, 2), toastText());
        // Removing a favourite leaves the folder itself on disk.
        assertTrue(dcim.isDirectory() && work.isDirectory());
    }

    @Test
    public void renamesTheCheckedFoldersOnDiskAndInTheList() {
        act(R.id.rename, dcim, work);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = dialog.findViewById(R.id.input_rename);
        // The rename field starts with the first checked folder's name.
        assertEquals("DCIM", input.getText().toString());
        input.setText("Pics");
        dialog.findViewById(R.id.positiveBtn_rename).performClick();
        // Both folders were given the same name: one becomes Pics and the other Pics(1), so a
        // clash gets a numbered suffix.
        File pics = new File(TestHost.internal(), "Pics"), pics1 = new File(TestHost.internal(), "Pics(1)");
        // The rename finishes after this call returns, so the test waits until the last new path
        // reaches the stored favourites before checking disk, list and toast.
        TestHost.waitFor(() -> global.getSettingDB().getProperty_Favoritelist().contains(pics1.getPath()));
        assertFalse(dcim.exists() || work.exists());
        assertTrue(pics.isDirectory() && pics1.isDirectory());
        assertEquals(Arrays.asList(music.getPath(), pics.getPath(), pics1.getPath()), shown());
        // After the rename, the stored favourites equal the shown list entry for entry, in the
        // same sorted order.
        assertEquals(shown(), global.getSettingDB().getProperty_Favoritelist());
        assertEquals(view.getString(R.string.n_renamed, 2), toastText());
    }

    @Test
    public void renameRefusesBadNames() {
        act(R.id.rename, music);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = dialog.findViewById(R.id.input_rename);

        // typing: symbols are refused
        input.getText().append("/");
        // The input filter rejects the slash, so the field still reads Music and a toast explains
        // why.
        assertEquals("Music", input.getText().toString());
        assertEquals(view.getString(R.string.cannot_contain_symbols), toastText());

        // Done: each of Global.isValidName's refusals keeps the dialog open with its message
        String[][] cases = {
                { " ", view.getString(R.string.input_name) },
                { "..", view.getString(R.string.input_file_name) },
                { ".hidden", view.getString(R.string.cant_start_with_dot) },
                { "songs.", view.getString(R.string.cant_end_with_dot) },
                { "Work", view.getString(R.string.file_already_exist, "Work") } };
        for (String[] c : cases) {
            input.setText(c[0]);
            dialog.findViewById(R.id.positiveBtn_rename).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[1], toastText());
            // After each refused name the dialog stays open so the user can correct it.
            assertTrue(dialog.isShowing());
        }
        assertTrue(music.isDirectory());
        // Nothing was renamed: Music is still on disk and the list keeps its three entries in name
        // order.
        assertEquals(Arrays.asList(dcim.getPath(), music.getPath(), work.getPath()), shown());
    }

    @Test
    public void detailsShowsTheCheckedFolder() throws Exception {
        TestHost.file(dcim, "a.jpg", "x");
        // DCIM holds a.jpg directly and Camera/b.jpg one level down, so details counts nested
        // contents: 2 files and 1 folder.
        TestHost.file(TestHost.folder(dcim, "Camera"), "b.jpg", "x");
        act(R.id.details, dcim);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(view.getString(R.string.details), shadowOf(dialog).getTitle().toString());
        assertEquals("DCIM", text(dialog, R.id.name_details));
        assertEquals("2 " + view.getString(R.string.files) + ", 1 " + view.getString(R.string.folders),
                text(dialog, R.id.contents_details));
    }
}
