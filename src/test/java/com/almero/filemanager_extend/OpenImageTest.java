/*
 * Checks that tapping a JPEG in MainView first hands its path to the media scanner and then opens
 * a viewer with a media content URI instead of a file URI. stubs.MediaProvider answers the "media"
 * authority, and its scanned list records the paths it was given. The tap leads to an asynchronous
 * scan, so the test waits for a started activity before checking it.
 */
package com.almero.filemanager_extend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.AbsListView;

import com.almero.filemanager_extend.search.engine.FileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MediaProvider;

import java.io.File;

/** Job 5 of issue 8: an image opened from MainView goes through the media scanner first. */
@RunWith(RobolectricTestRunner.class)
public class OpenImageTest {
    @Test
    public void tappedImageIsScannedAndOpenedByItsContentUri() throws Exception {
        File photo = TestHost.file(TestHost.folder(TestHost.internal(), "DCIM"), "photo.jpg", "jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainView.class);
        // MainView opens directly in DCIM, so photo.jpg is the only row, at position 0.
        intent.putExtra(MainView.EXTRA_GOTO_TARGET_PATH, photo.getParent());
        MainView view = Robolectric.buildActivity(MainView.class, intent).setup().get();
        // MainView loads its listing asynchronously, so the row is read only after loading stops.
        TestHost.waitFor(() -> !view.isUpdatingFileList());

        AbsListView list = view.findViewById(R.id.listview_main);
        assertEquals("photo.jpg", ((FileItem) list.getAdapter().getItem(0)).getFileName());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The viewer starts only after the scan answers; peek leaves the intent in place for the
        // next line to take.
        TestHost.waitFor(() -> shadowOf(view).peekNextStartedActivity() != null);

        Intent viewer = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The data is the content URI for the scanned image, not Uri.fromFile(photo).
        assertEquals(Uri.parse("content://media/external/images/media/1"), viewer.getData());
        assertEquals("image/jpeg", viewer.resolveType(view));
        assertEquals(1, viewer.getIntExtra("mediaTypes", 0));
        MediaProvider media = (MediaProvider) view.getContentResolver().acquireContentProviderClient("media").getLocalContentProvider();
        // The canonical path is compared, since that is the form the scanner received.
        assertEquals(photo.getCanonicalPath(), media.scanned.get(0));
    }
}
