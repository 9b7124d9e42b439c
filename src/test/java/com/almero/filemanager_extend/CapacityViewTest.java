/*
 * Checks the storage capacity dialog that CapacityView shows, where each storage has a total, used
 * and free size and a bar of the used percentage. setUp registers StatFs block counts for each
 * storage root. Each test creates the roots it wants reported, then open() builds the activity and
 * takes its AlertDialog. The last test sends media broadcasts to the running dialog and checks
 * that it recomputes which storages it shows.
 */
package com.almero.filemanager_extend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import stubs.MtpStandIn;

@RunWith(RobolectricTestRunner.class)
public class CapacityViewTest {
    private AlertDialog dialog;

    @Before
    public void setUp() {
        // 4096-byte blocks: total, free and available.
        ShadowStatFs.registerStats(TestHost.internal(), 1000, 300, 300);
        // Registering figures does not make a storage appear: the microSD and OTG only show once a
        // test creates their folders.
        ShadowStatFs.registerStats(TestHost.microsd(), 2000, 1000, 1000);
        ShadowStatFs.registerStats(TestHost.otg(), 512, 384, 384);
    }

    /** Every mounted storage and the attached MTP device's storage, with sizes and bars. */
    @Test
    public void showsEveryMountedStorage() {
        TestHost.microsd().mkdirs();
        TestHost.otg().mkdirs();
        File mtp = MtpStandIn.attach(RuntimeEnvironment.getApplication());
        // Runs the main looper so whatever MtpStandIn.attach posted is handled before the dialog
        // is built.
        shadowOf(Looper.getMainLooper()).idle();

        open();

        // Internal: 1000 blocks of 4096 bytes is 4,096,000 bytes (3.9 MB), 700 used blocks give
        // 2.7 MB, 300 free give 1.2 MB, and the bar is 700/1000 = 70.
        assertEquals("3.9 MB, Used: 2.7 MB, Free: 1.2 MB, 70", storage(R.id.tv_internal_catacity,
                R.id.tv_internal_used, R.id.tv_internal_remain, R.id.internal_pgbar));
        // microSD: 2000 blocks is 8,192,000 bytes (7.8 MB), half of them used, so 3.9 MB each way
        // and a bar of 50.
        assertEquals("7.8 MB, Used: 3.9 MB, Free: 3.9 MB, 50", storage(R.id.tv_external_catacity,
                R.id.tv_external_used, R.id.tv_external_remain, R.id.external_pgbar));
        // OTG: 512 blocks is exactly 2 MB, 128 used blocks are 524,288 bytes (512 KB), 384 free
        // blocks are 1.5 MB, and the bar is 128/512 = 25.
        assertEquals("2 MB, Used: 512 KB, Free: 1.5 MB, 25", storage(R.id.tv_otg_catacity,
                R.id.tv_otg_used, R.id.tv_otg_remain, R.id.otg_pgbar));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_mtp_host_internal).getVisibility());
        // The expected size comes from getStringFilesize on the folder's own total space, so the
        // check holds whatever disk the test runs on.
        assertEquals("MTP folder(mtp) " + CapacityView.getStringFilesize(mtp.getTotalSpace()),
                text(R.id.tv_internal_mtp_name) + " " + text(R.id.tv_internal_mtp_catacity));
    }

    /** An MTP storage that reports no total space (its folder gone) shows 0 B and an empty bar. */
    @Test
    public void showsMtpStorageOfZeroTotal() {
        File mtp = MtpStandIn.attach(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        // With its folder deleted, the MTP entry reports a total of 0, which must give 0 B in
        // every field and a bar of 0.
        mtp.delete();

        open();

        assertEquals("0 B, Used: 0 B, Free: 0 B, 0", storage(R.id.tv_internal_mtp_catacity,
                R.id.tv_internal_mtp_used, R.id.tv_internal_mtp_remain, R.id.internal_mtp_pgbar));
    }

    /** A mount broadcast shows the microSD, an eject broadcast after its removal hides it. */
    @Test
    public void recomputesOnMountAndEject() {
        open();
        // No microSD folder exists yet, so its section starts hidden even though StatFs figures
        // are registered for it.
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_external).getVisibility());

        TestHost.microsd().mkdirs();
        broadcast(Intent.ACTION_MEDIA_MOUNTED);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_external).getVisibility());
        assertEquals("7.8 MB", text(R.id.tv_external_catacity));

        TestHost.microsd().delete();
        broadcast(Intent.ACTION_MEDIA_EJECT);
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_external).getVisibility());
    }

    private void open() {
        // The capacity figures appear in an AlertDialog, which is taken as the latest one shown.
        Robolectric.buildActivity(CapacityView.class, new Intent(RuntimeEnvironment.getApplication(), CapacityView.class)).setup();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
    }

    private void broadcast(String action) {
        // The intent carries the microSD root as its data URI, and idling runs the receiver before
        // the dialog is read.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.fromFile(TestHost.microsd())));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String storage(int total, int used, int free, int bar) {
        return text(total) + ", " + text(used) + ", " + text(free) + ", "
                + ((ProgressBar) dialog.findViewById(bar)).getProgress();
    }
}
