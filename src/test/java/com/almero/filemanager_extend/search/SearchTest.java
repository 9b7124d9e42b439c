/*
 * Robolectric tests for file search in MainView and for SearchCustomActivity, run over a fixed
 * tree. work holds Report.txt, report.jpg, notes.txt and sub/old_REPORT.pdf, and
 * report_outside.txt sits in the internal root beside it. Each test recreates Global's FileManager
 * so the storages are read after the files exist. It then opens MainView at a folder or from
 * MainMenu, and either types into the search action view or returns a custom search's result to
 * MainView. Searches end with a toast, so the helpers clear the latest toast and wait for the next
 * one.
 */
package com.almero.filemanager_extend.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.SpannableString;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.filemanager_extend.Global;
import com.almero.filemanager_extend.MainMenu;
import com.almero.filemanager_extend.MainView;
import com.almero.filemanager_extend.R;
import com.almero.filemanager_extend.TestHost;
import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.search.engine.FileManager;
import com.almero.filemanager_extend.search.view.CustomSearchView;
import com.almero.filemanager_extend.search.view.SearchCustomActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * The folder most tests start in; report_outside.txt lies in its parent, outside it.
     */
    private File work;
    private MainView main;

    @Before
    public void setUp() throws Exception {
        work = TestHost.folder(TestHost.internal(), "work");
        TestHost.file(work, "Report.txt", "a");
        TestHost.file(TestHost.folder(work, "sub"), "old_REPORT.pdf", "b");
        TestHost.file(work, "report.jpg", "c");
        TestHost.file(work, "notes.txt", "d");
        TestHost.file(TestHost.internal(), "report_outside.txt", "e");
    }

    /** The storages are mounted when the app starts, as on a device. */
    private static void storagesAtStart() {
        Global global = (Global) RuntimeEnvironment.getApplication();
        // Global's fileManager field is private, so a new FileManager is put in by reflection;
        // open calls this before building MainView so that the activity finds the fresh instance.
        ReflectionHelpers.setField(global, "fileManager", new FileManager(global));
    }

    private void open(Intent intent) {
        storagesAtStart();
        main = Robolectric.buildActivity(MainView.class, intent).setup().get();
        // Waits for the first list load; openAt then waits further until the target folder is
        // current.
        TestHost.waitFor(() -> !main.isUpdatingFileList());
    }

    private void openAt(File folder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainView.class);
        // This extra makes MainView open at the given path, which the wait below confirms through
        // the FileManager's current directory.
        intent.putExtra("com.almero.filemanager_extend.FileManager.GOTO_TARGET_PATH", folder.getPath());
        open(intent);
        TestHost.waitFor(() -> folder.getPath().equals(main.getGlobal().getFileManager().getCurrentDir()));
    }

    private Menu menu() {
        return shadowOf(main).getOptionsMenu();
    }

    private CustomSearchView searchView() {
        // Options item 2 carries the CustomSearchView as its action view.
        return (CustomSearchView) menu().findItem(2).getActionView();
    }

    /** Taps the search icon and types the text. */
    private void search(String text) {
        tapSearch();
        type(text);
    }

    private void tapSearch() {
        // Expanding the item opens the search view; the 100 ms idle below outlasts the 50 ms
        // rebuild, so searchView() then finds the rebuilt one.
        menu().findItem(2).expandActionView();
        // The menu is rebuilt 50 ms after the tap; a user types after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void type(String text) {
        // Clearing the latest toast first means the wait ends on this search's result toast and
        // not on an earlier one.
        ShadowToast.reset();
        // The query is set without submitting, yet the search still runs, as the wait for its
        // toast shows.
        searchView().setQuery(text, false);
        TestHost.waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    private void filter(int id) {
        ShadowToast.reset();
        // Filters are options items; picking one narrows the results and ends with a toast, which
        // is awaited the same way as in type.
        main.onOptionsItemSelected(menu().findItem(id));
        TestHost.waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Null when no toast has been shown since the last reset; otherwise the text of its custom
        // toast_text view.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private TreeSet<String> shown() {
        AbsListView list = main.findViewById(R.id.listview_main);
        // Results show in the list or, when the list is hidden, in the grid; a TreeSet drops order
        // and duplicates, so only the set of names is compared.
        if (list.getVisibility() != View.VISIBLE)
            list = main.findViewById(R.id.gridview_main);
        TreeSet<String> names = new TreeSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((FileItem) list.getAdapter().getItem(i)).getFileName());
        return names;
    }

    private static TreeSet<String> names(String... names) {
        return new TreeSet<>(Arrays.asList(names));
    }

    @Test
    public void searchFindsNamesFromTheCurrentFolderDownAndTheFilterNarrowsThem() {
        openAt(work);
        // Matching ignores case and goes down into sub, so "REPort" finds three names, while
        // report_outside.txt in the parent and notes.txt are left out.
        search("REPort");
        assertEquals(names("Report.txt", "old_REPORT.pdf", "report.jpg"), shown());
        assertEquals("3 item(s) found", toast());

        // The images filter keeps only report.jpg, and the documents filter keeps the .txt and
        // .pdf results.
        filter(R.id.search_images_menu);
        assertEquals(names("report.jpg"), shown());
        filter(R.id.search_docs_menu);
        assertEquals(names("Report.txt", "old_REPORT.pdf"), shown());
    }

    @Test
    public void symbolsAreRefusedAndNothingFoundShowsTheNoItemText() {
        openAt(work);
        // The * clears the query and brings up the cannot_contain_symbols toast.
        search("re*");
        assertEquals("", searchView().getQuery().toString());
        assertEquals(main.getString(R.string.cannot_contain_symbols), toast());

        // A search with no match still ends with a toast, and it shows the no-item text and image.
        type("zzz");
        assertEquals(names(), shown());
        assertEquals(View.VISIBLE, main.findViewById(R.id.noItemFoundText).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.noItemFoundImage).getVisibility());
    }

    @Test
    public void searchFromMainMenuLooksInEveryStorage() throws Exception {
        TestHost.file(TestHost.microsd(), "report_sd.txt", "f");
        TestHost.file(TestHost.otg(), "report_otg.txt", "g");
        // Storages are set up before MainMenu is built, since its search should cover every
        // mounted one, here internal, microSD and OTG.
        storagesAtStart();
        MainMenu mainMenu = Robolectric.buildActivity(MainMenu.class).setup().get();
        Menu menu = shadowOf(mainMenu).getOptionsMenu();
        // The first options item of MainMenu starts MainView; the queued intent is taken and
        // launched by hand.
        mainMenu.onOptionsItemSelected(menu.getItem(0));
        idle();
        Intent started = shadowOf(mainMenu).getNextStartedActivity();
        assertEquals(MainView.class.getName(), started.getComponent().getClassName());

        open(started);
        // There is no tapSearch here: the MainView started from the main menu takes typing after
        // 100 ms of idling, and its results come from all three storages rather than the current
        // folder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        type("report");
        assertEquals(names("Report.txt", "old_REPORT.pdf", "report.jpg", "report_outside.txt",
                "report_sd.txt", "report_otg.txt"), shown());
    }

    private Intent customizeRequest() {
        openAt(work);
        tapSearch();
        // The customize item is picked after tapSearch, from the menu shown while searching; the
        // request is returned so the result can later be delivered against it.
        main.onOptionsItemSelected(menu().findItem(R.id.search_customize_menu));
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchCustomActivity.class.getName(), request.getComponent().getClassName());
        return request;
    }

    @Test
    public void customSearchMatchesNameTypesPlaceAndRecursion() throws Exception {
        TestHost.file(TestHost.internal(), "report_photo.jpg", "h");
        Intent request = customizeRequest();
        SearchCustomActivity custom = Robolectric.buildActivity(SearchCustomActivity.class, request).setup().get();
        ((EditText) custom.findViewById(R.id.nameContentEdit)).getText().append("report");
        EditText types = custom.findViewById(R.id.fileTypeEdit);
        types.getText().append("txt");
        // The space between the two types becomes a comma, as customSearchFieldChecks traces.
        types.getText().append(" ");
        types.getText().append("pdf");
        ((Spinner) custom.findViewById(R.id.searchInSpinner)).setSelection(SearchCustomActivity.SEARCH_IN_INTERNAL);
        // The recursion box is clicked once, and the search then stays in the internal root.
        // work/Report.txt and sub/old_REPORT.pdf match both name and type but are not found.
        // report_photo.jpg is left out by its type, so only report_outside.txt remains.
        custom.findViewById(R.id.recursiveCheckBox).performClick();
        custom.findViewById(R.id.searchOKBtn).performClick();
        assertTrue(custom.isFinishing());

        ShadowToast.reset();
        // The result comes back through receiveResult with the original request, as the system
        // would deliver it.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(custom).getResultIntent());
        TestHost.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(names("report_outside.txt"), shown());
    }

    @Test
    public void customSearchInAllFoldersTakesEveryMountedStorage() throws Exception {
        TestHost.file(TestHost.microsd(), "report_sd.txt", "f");
        TestHost.file(TestHost.otg(), "report_otg.txt", "g");
        Intent request = customizeRequest();
        // "report_" needs the underscore, so Report.txt and old_REPORT.pdf are not found, while
        // the report_ file of each storage is.
        SearchCustomActivity custom = Robolectric.buildActivity(SearchCustomActivity.class, request).setup().get();
        ((EditText) custom.findViewById(R.id.nameContentEdit)).getText().append("report_");
        ((Spinner) custom.findViewById(R.id.searchInSpinner)).setSelection(SearchCustomActivity.SEARCH_IN_ALL_DIR);
        custom.findViewById(R.id.searchOKBtn).performClick();

        ShadowToast.reset();
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(custom).getResultIntent());
        TestHost.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(names("report_outside.txt", "report_sd.txt", "report_otg.txt"), shown());
    }

    @Test
    public void customSearchFieldChecks() {
        SearchCustomActivity custom = Robolectric.buildActivity(SearchCustomActivity.class, customizeRequest()).setup().get();
        View ok = custom.findViewById(R.id.searchOKBtn);
        // OK is disabled at first; the file types alone are then enough to enable it, with the
        // name field still empty.
        assertFalse(ok.isEnabled());

        EditText types = custom.findViewById(R.id.fileTypeEdit);
        // Traced: the leading space is dropped, "mp3" is kept, the next space becomes a comma, the
        // typed comma adds no second one, "mp4" follows and the last comma stays, which gives
        // "mp3,mp4,".
        for (String typed : new String[] {" ", "mp3", " ", ",", "mp4", ","})
            types.getText().append(typed);
        assertTrue(ok.isEnabled());
        assertEquals("mp3,mp4,", types.getText().toString());
        ShadowToast.reset();
        // A dot is refused: the text stays as it was and the symbols toast is shown.
        types.getText().append(".");
        assertEquals("mp3,mp4,", types.getText().toString());
        assertEquals(custom.getString(R.string.cannot_contain_symbols), toast());
    }

    @Test
    public void keyboardSpaceBetweenFileTypesBecomesAComma() {
        SearchCustomActivity custom = Robolectric.buildActivity(SearchCustomActivity.class, customizeRequest()).setup().get();
        EditText types = custom.findViewById(R.id.fileTypeEdit);
        // Text is committed through an InputConnection, as a keyboard sends it; the committed
        // space becomes a comma between mp3 and mp4.
        InputConnection keyboard = types.onCreateInputConnection(new EditorInfo());
        keyboard.commitText("mp3", 1);
        keyboard.commitText(new SpannableString(" "), 1);
        keyboard.commitText("mp4", 1);
        assertEquals("mp3,mp4", types.getText().toString());
    }
}
