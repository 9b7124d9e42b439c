/*
 * Tests sharing checked files from MainView's list through its multi-choice action mode, on
 * Robolectric. setUp puts a.txt and photo.jpg in the storage root, install registers receiving
 * activities with the shadow package manager, select builds the activity on first use and checks
 * rows by file name, and share taps the share item by calling the mode callback directly. Each
 * test then reads the outcome: the started intent's action, component, type and stream URIs, the
 * chooser dialog, a refusal toast, or the URIs createBeamUris hands to NFC. Because main and list
 * are kept after the first select, later selects in one test re-check rows of the same list.
 */
package com.almero.filemanager_extend.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.ListView;

import com.almero.filemanager_extend.Global;
import com.almero.filemanager_extend.MainView;
import com.almero.filemanager_extend.R;
import com.almero.filemanager_extend.SettingDB;
import com.almero.filemanager_extend.TestHost;
import com.almero.filemanager_extend.search.engine.FileItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileShareTest {
    private File root;
    private MainView main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Global global = (Global) RuntimeEnvironment.getApplication();
        // Set before select builds the activity, so MainView opens in the list view option whose
        // ListView select looks up.
        global.getSettingDB().setProperty_ViewOption(SettingDB.VIEWOPTION_LIST);
        root = TestHost.internal();
        TestHost.file(root, "a.txt", "a");
        TestHost.file(root, "photo.jpg", "p");
    }

    /** Two files, two receiving apps: the app's chooser lists them; the pick gets both files. */
    @Test
    public void sharesSeveralFilesThroughTheAppsChooser() {
        // Two apps match SEND_MULTIPLE, so the app shows its own chooser instead of starting one
        // directly.
        install("com.other.mail", Intent.ACTION_SEND_MULTIPLE, "*/*");
        install("com.other.drive", Intent.ACTION_SEND_MULTIPLE, "*/*");
        select("a.txt", "photo.jpg");
        share();

        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Sorted by label (here the activity name).
        assertEquals("com.other.drive.Receive", ((FileSharedListAdapter) chooser.getListView().getAdapter()).getItem(0).toString());
        // "com.other.drive.Receive" sorts before "com.other.mail.Receive", so row 0 is drive and
        // row 1, clicked here, is mail.
        shadowOf(chooser).clickOnItem(1);
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals(new ComponentName("com.other.mail", "com.other.mail.Receive"), sent.getComponent());
        assertEquals(Arrays.asList(Uri.fromFile(new File(root, "a.txt")), Uri.fromFile(new File(root, "photo.jpg"))),
                sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    /** One file and one app that takes its type: SEND with the type starts that app. */
    @Test
    public void sharesOneFileWithItsType() {
        // With a single matching app no chooser appears and that activity starts at once.
        install("com.other.gallery", Intent.ACTION_SEND, "image/*");
        select("photo.jpg");
        share();

        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The type comes from the .jpg extension, and SEND carries one URI in EXTRA_STREAM, not a
        // list.
        assertEquals("image/jpeg", sent.getType());
        assertEquals(Uri.fromFile(new File(root, "photo.jpg")), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void refusesTooManyFilesAndNoApp() throws Exception {
        File many = TestHost.folder(root, "Many");
        // i runs from 0 through 800, making 801 files, one past the 800-file limit.
        for (int i = 0; i <= 800; i++)
            new File(many, "f" + i).createNewFile();
        install("com.other.mail", Intent.ACTION_SEND_MULTIPLE, "*/*");
        // A checked folder counts its files toward the limit, so 801 are refused before any app is
        // asked.
        select("Many");
        share();
        assertEquals(main.getString(R.string.exceed_max_count), toast());

        // This select unchecks the folder, so only a.txt goes; one file is shared as SEND, and the
        // only app registered takes SEND_MULTIPLE, so no app is found.
        select("a.txt");
        share();
        assertEquals(main.getString(R.string.no_share_app), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Beam, as the NFC service asks: the selected files' URIs, a folder's files, at most 800. */
    @Test
    public void beamHandsTheSelectedFiles() throws Exception {
        File docs = TestHost.folder(root, "Docs");
        TestHost.file(docs, "b.txt", "b");
        File many = TestHost.folder(root, "Many");
        for (int i = 0; i <= 800; i++)
            new File(many, "f" + i).createNewFile();

        select("a.txt", "photo.jpg");
        assertEquals(Arrays.asList(Uri.fromFile(new File(root, "a.txt")), Uri.fromFile(new File(root, "photo.jpg"))),
                Arrays.asList(main.createBeamUris(null)));
        // A checked folder gives the URIs of the files inside it, not of the folder itself.
        select("Docs");
        assertEquals(Arrays.asList(Uri.fromFile(new File(docs, "b.txt"))), Arrays.asList(main.createBeamUris(null)));
        select("Many");
        // Past 800 files the answer is null rather than a shortened list.
        assertNull(main.createBeamUris(null));
        // The toast can appear after createBeamUris returns, so the test polls for it before
        // reading its text.
        TestHost.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.exceed_max_count), toast());
    }

    private void install(String pkg, String action, String type) {
        ComponentName component = new ComponentName(pkg, pkg + ".Receive");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents given to startActivity only match filters with CATEGORY_DEFAULT, so
        // without it no app would resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Opens the browser on the storage root and checks the named rows (multi-select). */
    private void select(String... names) {
        if (main == null) {
            main = Robolectric.buildActivity(MainView.class).setup().get();
            list = main.findViewById(R.id.listview_main);
            // Rows load in the background; polling until the adapter has any keeps the loop below
            // from seeing an empty list.
            TestHost.waitFor(() -> list.getAdapter().getCount() > 0);
        }
        // Every row is set, checked or not, so names from an earlier select are cleared; rows
        // match by file name only, in the folder shown.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            list.setItemChecked(i, Arrays.asList(names).contains(((FileItem) list.getAdapter().getItem(i)).getFileName()));
    }

    private void share() {
        // The list's private action mode field holds the mode the list opened when select checked
        // rows.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        AbsListView.MultiChoiceModeListener callback = ReflectionHelpers.getField(main, "mModeCallbackList");
        // A RoboMenuItem with R.id.share plays the tap on the mode's share item.
        callback.onActionItemClicked(mode, new RoboMenuItem(R.id.share));
    }

    private static String toast() {
        // Reads the text from the toast's own layout by R.id.toast_text; it throws if no toast has
        // been shown yet.
        return ((android.widget.TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }
}
