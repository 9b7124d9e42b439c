package com.almero.filemanager_extend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.AbsListView;

import com.almero.filemanager_extend.search.engine.FileItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Job 5 of issue 8: an image opened from MainView goes through the media scanner first. */
@RunWith(RobolectricTestRunner.class)
public class OpenImageTest {
    /** The host's media provider in plain form: a scanned file gets the next images content URI. */
    public static class MediaProvider extends ContentProvider {
        private final List<String> scanned = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if (!"scan_file".equals(method))
                return null;
            scanned.add(arg);
            Bundle result = new Bundle();
            result.putParcelable(Intent.EXTRA_STREAM,
                    Uri.parse("content://media/external/images/media/" + scanned.size()));
            return result;
        }

        @Override
        public String getType(Uri uri) {
            return uri.getPath().startsWith("/external/images/media/") ? "image/jpeg" : null;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private MediaProvider media;

    @Before
    public void setUp() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        media = Robolectric.buildContentProvider(MediaProvider.class).create(info).get();
    }

    @Test
    public void tappedImageIsScannedAndOpenedByItsContentUri() throws Exception {
        File photo = TestHost.file(TestHost.folder(TestHost.internal(), "DCIM"), "photo.jpg", "jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainView.class);
        intent.putExtra(MainView.EXTRA_GOTO_TARGET_PATH, photo.getParent());
        MainView view = Robolectric.buildActivity(MainView.class, intent).setup().get();
        TestHost.waitFor(() -> !view.isUpdatingFileList());

        AbsListView list = view.findViewById(R.id.listview_main);
        assertEquals("photo.jpg", ((FileItem) list.getAdapter().getItem(0)).getFileName());
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestHost.waitFor(() -> shadowOf(view).peekNextStartedActivity() != null);

        Intent viewer = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse("content://media/external/images/media/1"), viewer.getData());
        assertEquals("image/jpeg", viewer.resolveType(view));
        assertEquals(1, viewer.getIntExtra("mediaTypes", 0));
        assertEquals(photo.getCanonicalPath(), media.scanned.get(0));
    }
}
