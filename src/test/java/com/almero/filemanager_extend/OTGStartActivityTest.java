/*
 * Tests OTGStartActivity, which the system starts when a disk is mounted at the OTG path. If the
 * OTG folder exists, the activity shows a dialog whose confirm button opens MainView at that
 * folder; if it does not exist, the activity forwards to MainMenu and finishes. While the dialog
 * is up, battery broadcasts below some level show a warning, and ACTION_MEDIA_EJECT for the disk
 * closes the activity.
 */
package com.almero.filemanager_extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OTGStartActivityTest {
    /**
     * Set in every setUp; only the tests that need a mounted disk create the folder.
     */
    private File otg;

    @Before
    public void setUp() {
        otg = TestHost.otg();
    }

    /** The intent the system sends when the USB disk is mounted. */
    private Intent mounted() {
        // The data is a file URI of the OTG path, as a mount broadcast carries it.
        return new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(otg));
    }

    @Test
    public void mountedDiskAsksThenOpensTheOtgFolder() {
        otg.mkdirs();
        // Exactly one activity may match the mount intent, and it must be OTGStartActivity; this
        // checks the manifest filter.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(mounted(), 0);
        assertEquals(1, found.size());
        assertEquals(OTGStartActivity.class.getName(), found.get(0).activityInfo.name);

        OTGStartActivity activity = Robolectric.buildActivity(OTGStartActivity.class, mounted()).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.otg_notify),
                ((TextView) dialog.findViewById(R.id.message_device)).getText().toString());
        // The confirm button belongs to the dialog's custom layout, so it is clicked directly
        // instead of through a dialog button id.
        dialog.findViewById(R.id.positiveBtn).performClick();
        // Idling runs the work the click posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainView.class.getName(), started.getComponent().getClassName());
        assertEquals(otg.getAbsolutePath(), started.getStringExtra(MainView.EXTRA_GOTO_TARGET_PATH));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unmountedDiskOpensTheMainMenu() {
        // No mkdirs here: a mount intent for a missing folder counts as unmounted and leads to
        // MainMenu.
        OTGStartActivity activity = Robolectric.buildActivity(OTGStartActivity.class, mounted()).setup().get();

        assertEquals(MainMenu.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lowBatteryWarnsAndEjectCloses() {
        otg.mkdirs();
        ActivityController<OTGStartActivity> controller = Robolectric.buildActivity(OTGStartActivity.class, mounted()).setup();
        OTGStartActivity activity = controller.get();
        // The battery row is read once from the dialog; the broadcasts below change its text and
        // visibility.
        TextView battery = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.message_battery);

        // A level of 50 on a scale of 100 is 50% and leaves the text empty; 20 of 100 is 20% and
        // shows battery_message. The test places the warning level between those two values
        // without fixing it exactly.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", battery.getText().toString());
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 20).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, battery.getVisibility());
        assertEquals(activity.getString(R.string.battery_message), battery.getText().toString());

        // An eject broadcast for the same path must close the activity even with the dialog still
        // open.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(otg)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
