/*
 * Robolectric tests for the activity that the USB-attached intent opens. The first checks that the
 * package manager routes that intent only to MtpHostStartActivity. With a device attached through
 * MtpStandIn, its dialog should show the mtp_notify text, and the positive button should lead to
 * MainView in MTP mode and finish the activity. The second checks that without a device the same
 * launch shows the screen-lock notice instead.
 */
package com.almero.filemanager_extend.mtphost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.TextView;

import com.almero.filemanager_extend.MainView;
import com.almero.filemanager_extend.R;
import com.almero.filemanager_extend.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import stubs.MtpStandIn;

@RunWith(RobolectricTestRunner.class)
public class MtpHostStartActivityTest {
    /**
     * Both tests launch the activity with this intent, and the first also asks the package manager
     * which activities resolve it.
     */
    private static final Intent ATTACHED = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);


    /**
     * Reads the message_device text of the most recent alert dialog, so it only works after the
     * activity has been set up and has shown its dialog; with no dialog yet the lookup throws.
     */
    private static String message() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.message_device)).getText().toString();
    }

    @Test
    public void attachedDeviceAsksThenOpensMainViewInMtpMode() {
        MtpStandIn.attach(RuntimeEnvironment.getApplication());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(ATTACHED, 0);
        assertEquals(1, found.size());
        assertEquals(MtpHostStartActivity.class.getName(), found.get(0).activityInfo.name);

        Activity activity = Robolectric.buildActivity(MtpHostStartActivity.class, ATTACHED).setup().get();
        assertEquals(activity.getString(R.string.mtp_notify), message());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.positiveBtn).performClick();
        // The main looper is advanced 1.5 s so that work the click posts with a delay up to that
        // long has run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainView.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("MtpHostStarted", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noDeviceShowsTheScreenLockNotice() {
        // No MtpStandIn.attach here, so no device is listed, and the same launch leads to the
        // mtp_screen_lock message instead of mtp_notify.
        Activity activity = Robolectric.buildActivity(MtpHostStartActivity.class, ATTACHED).setup().get();

        assertEquals(activity.getString(R.string.mtp_screen_lock), message());
    }
}
