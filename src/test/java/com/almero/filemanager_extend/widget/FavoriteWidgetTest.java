/*
 * Tests the favourites home-screen widget on Robolectric, from the stored list through the
 * provider, service and proxy to the activities a tap starts. favourites writes the folder list to
 * SettingDB and runs the main looper; rows builds the service's row factory for one widget id; row
 * inflates a row and fillIn takes the intent its tap would send. Each test feeds such intents to
 * FavoriteWidgetProxy directly and checks the started activity, the favourite list left, or the
 * rows and empty message the widget shows.
 */
package com.almero.filemanager_extend.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.almero.filemanager_extend.FavoritesProvider;
import com.almero.filemanager_extend.FavoritesView;
import com.almero.filemanager_extend.Global;
import com.almero.filemanager_extend.MainMenu;
import com.almero.filemanager_extend.MainView;
import com.almero.filemanager_extend.R;
import com.almero.filemanager_extend.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FavoriteWidgetTest {
    private Global global;
    private ShadowAppWidgetManager home;
    private File dcim, music;

    @Before
    public void setUp() {
        global = (Global) RuntimeEnvironment.getApplication();
        // The shadow manager creates widgets and renders their current views, so a test can read
        // them as the home screen would.
        home = shadowOf(AppWidgetManager.getInstance(global));
        dcim = TestHost.folder(TestHost.internal(), "DCIM");
        music = TestHost.folder(TestHost.internal(), "Music");
    }

    private void favourites(File... folders) {
        ArrayList<String> paths = new ArrayList<String>();
        for (File f : folders)
            paths.add(f.getPath());
        global.getSettingDB().setProperty_Favoritelist(paths);
        // Runs whatever setting the list left queued on the main looper, so its effects are in
        // place before the test reads the widget.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The grid's rows, as the home screen gets them from the service's factory. */
    private RemoteViewsService.RemoteViewsFactory rows(int widgetId) {
        FavoriteWidgetService service = Robolectric.setupService(FavoriteWidgetService.class);
        // The widget id travels in the intent's data as an opaque URI, for example content:7 for
        // id 7.
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(
                new Intent(global, FavoriteWidgetService.class).setData(Uri.fromParts("content", String.valueOf(widgetId), null)));
        // onCreate comes before getCount or getViewAt, in the order a host calls a factory.
        factory.onCreate();
        return factory;
    }

    private View row(RemoteViewsService.RemoteViewsFactory rows, int position) {
        RemoteViews views = rows.getViewAt(position);
        // as the grid's adapter marks each row it loads (RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD)
        ReflectionHelpers.callInstanceMethod(views, "addFlags", ReflectionHelpers.ClassParameter.from(int.class, 2));
        // apply inflates the row into a throwaway parent, giving a real View to search.
        return views.apply(global, new FrameLayout(global));
    }

    /** The intent a tap on a row sends: the row's fill-in. */
    private Intent fillIn(View row) {
        // The framework's id for the fill-in tag is looked up by name at run time from the system
        // resources.
        int tag = android.content.res.Resources.getSystem().getIdentifier("fillInIntent", "id", "android");
        Object response = row.findViewById(R.id.grid_item).getTag(tag);
        // The tag's private mFillIntent field is the intent merged in when the row is tapped.
        return ReflectionHelpers.getField(response, "mFillIntent");
    }

    @Test
    public void showsTheFavouritesOrSaysThereAreNone() {
        favourites(dcim, music);
        int id = home.createWidget(FavoriteWidgetProvider.class, R.layout.favorite_widget_init);
        View widget = home.getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.favorites_grid).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.no_favorite_folders).getVisibility());
        RemoteViewsService.RemoteViewsFactory rows = rows(id);
        // Two favourites give two rows, in the order they were set.
        assertEquals(2, rows.getCount());
        assertEquals("DCIM", ((TextView) row(rows, 0).findViewById(R.id.label)).getText().toString());
        assertEquals("Music", ((TextView) row(rows, 1).findViewById(R.id.label)).getText().toString());

        // the last favourite removed in the app: its broadcast updates the widget
        favourites();
        // The update arrives asynchronously, so the test polls until the empty message shows.
        TestHost.waitFor(() -> home.getViewFor(id).findViewById(R.id.no_favorite_folders).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.getViewFor(id).findViewById(R.id.favorites_grid).getVisibility());
        // rows builds a fresh factory each call, so this count is read from the current, empty
        // list.
        assertEquals(0, rows(id).getCount());
    }

    @Test
    public void aTapOpensTheFolderOrDropsOneThatIsGone() {
        favourites(dcim, music);
        int id = home.createWidget(FavoriteWidgetProvider.class, R.layout.favorite_widget_init);
        RemoteViewsService.RemoteViewsFactory rows = rows(id);
        // Both fill-ins are taken while Music still exists, so openMusic still names it after the
        // delete below.
        Intent openDcim = fillIn(row(rows, 0));
        Intent openMusic = fillIn(row(rows, 1));

        // Passing the fill-in straight to the proxy plays the tap on the DCIM row.
        new FavoriteWidgetProxy().onReceive(global, openDcim);
        Intent started = shadowOf(global).getNextStartedActivity();
        assertEquals(MainView.class.getName(), started.getComponent().getClassName());
        assertEquals(dcim.getPath(), started.getStringExtra(MainView.EXTRA_GOTO_TARGET_PATH));

        // Music deleted since: dropped from the favourites, and the pop-up says so
        assertTrue(music.delete());
        new FavoriteWidgetProxy().onReceive(global, openMusic);
        // Only DCIM is left in the stored list once the missing folder is dropped.
        assertEquals(Arrays.asList(dcim.getPath()), global.getSettingDB().getProperty_Favoritelist());
        started = shadowOf(global).getNextStartedActivity();
        assertEquals(FavoriteWidgetDeleteConfirmPopUp.class.getName(), started.getComponent().getClassName());
        // Building the popup from the started intent shows its dialog, whose title and message are
        // checked next.
        Robolectric.buildActivity(FavoriteWidgetDeleteConfirmPopUp.class, started).setup();
        assertEquals(global.getString(R.string.path_not_found),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Music"));
        // The widget refresh is not immediate, so the test polls until a new factory sees the
        // single remaining row.
        TestHost.waitFor(() -> rows(id).getCount() == 1);
    }

    @Test
    public void theTitleOpensTheFavouritesList() {
        // The title's intent carries only this action, with no component; the proxy routes it to
        // MainMenu.
        new FavoriteWidgetProxy().onReceive(global, new Intent(FavoriteWidgetService.ACTION_GOTO_FAVORITE_LIST));
        Intent started = shadowOf(global).getNextStartedActivity();
        assertEquals(MainMenu.class.getName(), started.getComponent().getClassName());
        MainMenu menu = Robolectric.buildActivity(MainMenu.class, started).setup().get();
        // MainMenu, started with that intent, goes on to start FavoritesView.
        assertEquals(FavoritesView.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
