/*
 * Robolectric tests of MainMenu, the hub that opens when the app is launched. Each test starts it
 * through the package's launch intent. The tests then check which category buttons and storage
 * rows are visible, and check that an unsupported model is refused with a toast. They also check
 * which activity and collection extra each button and options item starts. A storage row appears
 * only when its TestHost folder exists, and its size comes from ShadowStatFs stats, so folders and
 * stats must be in place before launch() runs.
 */
package com.almero.filemanager_extend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * Extra that tells MainView which collection to show; an intent without it opens the plain
     * file list, as the check on the "all" button shows.
     */
    private static final String COLLECTION = "com.almero.filemanager_extend.FileManager.GOTO_GOLLECTION_LIST";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The launcher intent is resolved rather than built by class, so a wrong launch activity in
     * the manifest fails every test that uses it; setup() runs create, start and resume so the
     * views are filled before the checks.
     */
    private MainMenu launch() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainMenu.class, launch).setup().get();
    }

    /**
     * A hidden row gives null, so assertNull on a row means it is not shown at all, not that it is
     * shown empty.
     */
    private static String text(MainMenu menu, int id) {
        TextView view = menu.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void hubShowsButtonsAndMountedStoragesWithSizes() {
        // Creating the microSD and OTG folders is what makes the hub list them; the next test
        // skips this and gets only the internal row.
        TestHost.microsd().mkdirs();
        TestHost.otg().mkdirs();
        // ShadowStatFs counts blocks of 4096 bytes, so 262144 blocks are 1073741824 bytes, shown
        // as "1 GB"; 131072 blocks give "512 MB" and 256 give "1 MB". Free and available counts
        // are 0 because only total size is checked.
        ShadowStatFs.registerStats(TestHost.internal(), 262144, 0, 0);
        ShadowStatFs.registerStats(TestHost.microsd(), 131072, 0, 0);
        ShadowStatFs.registerStats(TestHost.otg(), 256, 0, 0);

        MainMenu menu = launch();

        for (int id : new int[] { R.id.main_menu_all, R.id.main_menu_update, R.id.main_menu_fav, R.id.main_menu_image,
                R.id.main_menu_movie, R.id.main_menu_music, R.id.main_menu_doc, R.id.main_menu_apk })
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        assertEquals(menu.getString(R.string.internal_memory), text(menu, R.id.main_menu_location_text_1line));
        assertEquals("1 GB", text(menu, R.id.main_menu_location_size_1line));
        assertEquals(menu.getString(R.string.microsd), text(menu, R.id.main_menu_location_text_2line));
        assertEquals("512 MB", text(menu, R.id.main_menu_location_size_2line));
        assertEquals(menu.getString(R.string.otg_storage), text(menu, R.id.main_menu_location_text_3line));
        assertEquals("1 MB", text(menu, R.id.main_menu_location_size_3line));
        // Three storages fill the first three rows, so the fourth must stay hidden.
        assertNull(text(menu, R.id.main_menu_location_text_4line));
    }

    @Test
    public void hubWithoutRemovableStorageShowsInternalOnly() {
        // No folders or stats are set up here, so the microSD and OTG rows must be missing.
        MainMenu menu = launch();

        assertEquals(menu.getString(R.string.internal_memory), text(menu, R.id.main_menu_location_text_1line));
        assertNull(text(menu, R.id.main_menu_location_text_2line));
        assertNull(text(menu, R.id.main_menu_location_text_3line));
    }

    @Test
    public void unsupportedModelIsRefused() {
        ShadowBuild.setModel("XY-100");

        // A device skips onStart and onResume of an activity finished in onCreate.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Only create() is driven, so the test checks the refusal that onCreate makes on its own.
        MainMenu menu = Robolectric.buildActivity(MainMenu.class, launch).create().get();

        assertEquals(context.getString(R.string.not_support_device), ShadowToast.getTextOfLatestToast());
        // The model check both shows the toast and finishes the activity; the test needs both.
        assertTrue(menu.isFinishing());
    }

    @Test
    public void buttonsAndMenuStartTheirScreens() {
        MainMenu menu = launch();

        menu.findViewById(R.id.main_menu_all).performClick();
        // getNextStartedActivity removes the intent it returns, so each later click reads its own
        // intent and not one left from an earlier click.
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(MainView.class.getName(), started.getComponent().getClassName());
        assertNull(started.getStringExtra(COLLECTION));

        menu.findViewById(R.id.main_menu_update).performClick();
        assertEquals(RecentView.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        menu.findViewById(R.id.main_menu_fav).performClick();
        Intent favorites = shadowOf(menu).getNextStartedActivity();
        assertEquals(FavoritesView.class.getName(), favorites.getComponent().getClassName());
        // Favourites opened from the hub carry an empty "path" extra, not a missing one;
        // getStringExtra would return null if it were missing.
        assertEquals("", favorites.getStringExtra("path"));

        int[] buttons = { R.id.main_menu_image, R.id.main_menu_movie, R.id.main_menu_music, R.id.main_menu_doc, R.id.main_menu_apk };
        String[] collections = { "image", "movie", "music", "doc", "apk" };
        // buttons[i] is paired with collections[i], so the two arrays must keep the same order and
        // length.
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            Intent collection = shadowOf(menu).getNextStartedActivity();
            assertEquals(MainView.class.getName(), collection.getComponent().getClassName());
            assertEquals(collections[i], collection.getStringExtra(COLLECTION));
        }

        // Options items are sent as RoboMenuItem objects built from the activity's own id
        // constants, so no menu needs to be inflated; search reuses MainView with collection
        // "search".
        menu.onOptionsItemSelected(new RoboMenuItem(MainMenu.MENU_SEARCH));
        Intent search = shadowOf(menu).getNextStartedActivity();
        assertEquals(MainView.class.getName(), search.getComponent().getClassName());
        assertEquals("search", search.getStringExtra(COLLECTION));
        menu.onOptionsItemSelected(new RoboMenuItem(MainMenu.MENU_CAPACITY));
        assertEquals(CapacityView.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.onOptionsItemSelected(new RoboMenuItem(MainMenu.MENU_SETTINGS));
        assertEquals(SettingView.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
