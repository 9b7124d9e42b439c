/*
 * Robolectric tests of the settings screen. Each test stores settings through a SettingDB of its
 * own, then drives SettingView by clicking its table rows or confirming its reset dialog. It then
 * checks both the stored values and what the screens show. The file browser's response is read in
 * shownRows from a freshly launched MainView, so each check sees the settings as they are stored
 * at that moment.
 */
package com.almero.filemanager_extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingViewTest {
    /**
     * Opened on the running application. The tests rely on it sharing the stored settings with
     * SettingView and MainView, so a value set here before an activity starts is what that
     * activity shows.
     */
    private SettingDB db;

    @Before
    public void setUp() throws Exception {
        db = new SettingDB(RuntimeEnvironment.getApplication());
    }

    @Test
    public void checkBoxesShowBesideTheirTexts() {
        SettingView settings = Robolectric.buildActivity(SettingView.class).setup().get();
        // Idling runs any work the activity posted after setup, so the checks see the final
        // layout.
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[] {R.id.cb_fonly_listview, R.id.cb_file_extensions, R.id.cb_show_hidden}) {
            CheckBox box = settings.findViewById(id);
            android.graphics.Rect shown = new android.graphics.Rect();
            // getGlobalVisibleRect is true when any part of the box is on screen. Comparing the
            // visible width with the full width proves none of it is cut off: a 48-pixel box
            // clipped to 20 would fail.
            assertTrue(box.getGlobalVisibleRect(shown));
            assertEquals(box.getWidth(), shown.width());
        }
    }

    /** Tapping the three rows stores the options, and the browser's list follows them. */
    @Test
    public void togglesAreStoredAndTheListFollowsThem() throws Exception {
        TestHost.file(TestHost.internal(), "notes.txt", "n");
        TestHost.file(TestHost.internal(), ".secret", "s");
        db.setProperty_ViewOption(SettingDB.VIEWOPTION_LIST);

        // Before any tap, the dot file is left out, the extension is cut to give "notes", and the
        // attribute line shows. Each row tapped below flips one of these.
        assertEquals(Arrays.asList("notes +details"), shownRows());

        SettingView settings = Robolectric.buildActivity(SettingView.class).setup().get();
        // The clicks go to the table rows, not the check boxes, so these asserts pass only if a
        // row click itself toggles and stores its option.
        settings.findViewById(R.id.tr_fonly_listview).performClick();
        settings.findViewById(R.id.tr_file_extensions).performClick();
        settings.findViewById(R.id.tr_show_hidden).performClick();

        assertFalse(db.getProperty_Detail());
        assertTrue(db.getProperty_FileExtensionValue());
        assertTrue(db.getProperty_Hidden());
        assertEquals(Arrays.asList(".secret", "notes.txt"), shownRows());
    }

    /** With extensions hidden, a hidden file named by its leading dot alone keeps its name. */
    @Test
    public void hiddenDotFileKeepsItsNameWithExtensionsHidden() throws Exception {
        TestHost.file(TestHost.internal(), ".secret", "s");
        db.setProperty_ViewOption(SettingDB.VIEWOPTION_LIST);
        // Only the hidden-files row is tapped, so extensions stay hidden and details stay on. The
        // name must not shrink to nothing once its extension is cut.
        Robolectric.buildActivity(SettingView.class).setup().get().findViewById(R.id.tr_show_hidden).performClick();
        assertEquals(Arrays.asList(".secret +details"), shownRows());
    }

    /** Reset, confirmed: defaults back, the existing default folders the favourites, shown. */
    @Test
    public void resetRestoresDefaultsAndDefaultFavourites() {
        File dcim = TestHost.folder(TestHost.internal(), "DCIM");
        File music = TestHost.folder(TestHost.internal(), "Music");
        File mine = TestHost.folder(TestHost.internal(), "Mine");
        // The favourites hold only Mine, which the reset must drop; DCIM and Music must come back,
        // in that order.
        db.setProperty_Favoritelist(new ArrayList<String>(Arrays.asList(mine.getAbsolutePath())));
        db.setProperty_Detail(false);
        db.setProperty_Hidden(true);
        db.setProperty_ViewOption(SettingDB.VIEWOPTION_LIST);
        db.setProperty_ImgSortingOption1(SettingDB.SORTING1_NAME);

        ActivityController<SettingView> controller = Robolectric.buildActivity(SettingView.class).setup();
        controller.get().findViewById(R.id.tr_initial).performClick();
        // The confirmation is the latest dialog shown. Its positive button runs the reset, and
        // idling lets any posted work finish before the store is read.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(db.getProperty_Detail());
        assertFalse(db.getProperty_Hidden());
        assertEquals(SettingDB.VIEWOPTION_ICON, db.getProperty_ViewOption());
        assertEquals(SettingDB.SORTING1_DATE, db.getProperty_ImgSortingOption1());
        assertEquals(Arrays.asList(dcim.getAbsolutePath(), music.getAbsolutePath()), db.getProperty_Favoritelist());
        // The dialog asks for the activity's relaunch, which the platform then performs.
        SettingView shown = controller.recreate().get();
        // The recreated activity's boxes must show the restored details-on and hidden-off values.
        assertTrue(((CheckBox) shown.findViewById(R.id.cb_fonly_listview)).isChecked());
        assertFalse(((CheckBox) shown.findViewById(R.id.cb_show_hidden)).isChecked());
    }

    /**
     * Each call builds a new MainView, which reads the settings when it is created. A row's entry
     * is its shown name, with " +details" added when the attribute view is visible.
     */
    private List<String> shownRows() {
        MainView main = Robolectric.buildActivity(MainView.class).setup().get();
        ListView list = main.findViewById(R.id.listview_main);
        // The list fills asynchronously, so this waits for a first row; a folder showing nothing
        // fails here after ten seconds.
        TestHost.waitFor(() -> list.getAdapter().getCount() > 0);
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is inflated fresh, with no recycled view and a throwaway parent.
            View row = adapter.getView(i, null, new FrameLayout(main));
            boolean details = row.findViewById(R.id.attribute).getVisibility() == View.VISIBLE;
            names.add(((TextView) row.findViewById(R.id.name)).getText() + (details ? " +details" : ""));
        }
        return names;
    }
}
