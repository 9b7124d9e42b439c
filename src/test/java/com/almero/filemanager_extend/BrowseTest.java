package com.almero.filemanager_extend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowseTest.ChangeOnlySpinner.class)
public class BrowseTest {
    /**
     * The host's spinner reports every setSelection, even of the position already selected; a
     * device reports a change only. The storage spinner re-selects its own position from its
     * listener, which on the host loops for ever.
     */
    @Implements(AbsSpinner.class)
    public static class ChangeOnlySpinner extends ShadowAbsSpinner {
        @RealObject
        private AbsSpinner real;

        @Implementation
        protected void setSelection(int position) {
            boolean changed = position != real.getSelectedItemPosition();
            reflector(SpinnerReflector.class, real).setSelection(position);
            if (changed && real.getOnItemSelectedListener() != null && real.getAdapter() != null)
                real.getOnItemSelectedListener().onItemSelected(real, null, position, real.getAdapter().getItemId(position));
        }
    }

    @ForType(AbsSpinner.class)
    interface SpinnerReflector {
        @Direct
        void setSelection(int position);
    }

    private static final String COLLECTION = "com.almero.filemanager_extend.FileManager.GOTO_GOLLECTION_LIST";
    private File root;
    private MainView view;

    @Before
    public void setUp() throws Exception {
        TestHost.supportedDevice();
        // The app starts on a device whose storage is already mounted.
        global().onCreate();
        root = TestHost.internal();
        TestHost.file(TestHost.folder(root, "Alpha"), "note.txt", "x");
        TestHost.folder(new File(root, "Alpha"), "Beta");
        TestHost.file(root, "a.txt", "x");
    }

    private static Global global() {
        return (Global) RuntimeEnvironment.getApplication();
    }

    private MainView open(Intent intent) {
        view = Robolectric.buildActivity(MainView.class, intent).setup().get();
        idleLoad();
        return view;
    }

    private MainView open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), MainView.class));
    }

    private void idleLoad() {
        TestHost.waitFor(() -> !view.isUpdatingFileList());
    }

    private AbsListView shown() {
        AbsListView list = view.findViewById(R.id.listview_main);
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
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        idleLoad();
    }

    private void back() {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idleLoad();
    }

    private void chooseStorage(int label) {
        View bar = view.getActionBar().getCustomView();
        bar.findViewById(R.id.dummy_text).performClick();
        AbsSpinner spinner = bar.findViewById(R.id.spinner_multimode);
        for (int i = 0; i < spinner.getCount(); i++)
            if (view.getString(label).equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                idleLoad();
                return;
            }
        fail("no storage " + view.getString(label));
    }

    private void menu(int id) {
        view.onOptionsItemSelected(new RoboMenuItem(id));
        idleLoad();
    }

    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    @Test
    public void openFolderListsItsEntriesSortedWithHiddenFilesPerSetting() throws Exception {
        File alpha = new File(root, "Alpha");
        TestHost.file(alpha, "big.txt", "xxxxxxxxxx");
        TestHost.file(alpha, ".secret", "x");
        global().getSettingDB().setProperty_SortingOption1(2);
        global().getSettingDB().setProperty_SortingOption2(1);
        open();

        tap("Alpha");

        assertEquals(alpha.getPath(), current());
        assertEquals(Arrays.asList("big.txt", "note.txt", "Beta"), names());

        global().getSettingDB().setProperty_Hidden(true);
        back();
        tap("Alpha");
        assertTrue(names().contains(".secret"));
    }

    @Test
    public void navigateWithBackUpHomeAndStorageSpinner() throws Exception {
        TestHost.file(TestHost.microsd(), "card.txt", "x");
        TestHost.file(TestHost.otg(), "stick.txt", "x");
        open();
        tap("Alpha");
        tap("Beta");

        back();
        assertEquals(new File(root, "Alpha").getPath(), current());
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

        back();
        assertTrue(view.isFinishing());
    }

    @Test
    public void targetPathOpensThatFolder() throws Exception {
        File beta = new File(root, "Alpha/Beta");
        TestHost.file(beta, "deep.txt", "x");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainView.class);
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

        new File(root, "a.txt").delete();
        tap("a.txt");
        assertEquals(view.getString(R.string.no_exist_file), toast());

        tap("data.qqq");
        assertNull(shadowOf(view).getNextStartedActivity());
        assertEquals(view.getString(R.string.no_available_file), toast());

        ShadowToast.reset();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap("song.mp3");
        assertEquals(view.getString(R.string.no_available_file), toast());
    }
}
