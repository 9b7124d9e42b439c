package com.almero.filemanager_extend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import android.widget.AbsSpinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileOperationsTest.ChangeOnlySpinner.class)
public class FileOperationsTest {
    /**
     * The host's spinner reports every setSelection, even of the position already selected;
     * a device reports a change only. The action bar's storage spinner re-selects its own
     * position from its listener, which on the host loops for ever.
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

    private File dir;
    private MainView activity;

    @Before
    public void setUp() throws Exception {
        TestHost.supportedDevice();
        dir = TestHost.folder(TestHost.internal(), "work");
    }

    private void open(File folder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainView.class);
        intent.putExtra("com.almero.filemanager_extend.FileManager.GOTO_TARGET_PATH", folder.getPath());
        activity = Robolectric.buildActivity(MainView.class, intent).setup().get();
        TestHost.waitFor(() -> folder.getPath().equals(global().getFileManager().getCurrentDir()));
    }

    private static Global global() {
        return (Global) RuntimeEnvironment.getApplication();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private void option(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    @Test
    public void newFolder() throws Exception {
        TestHost.folder(dir, "x");
        open(dir);
        option(3);
        Dialog dlg = ShadowDialog.getLatestDialog();
        EditText name = dlg.findViewById(R.id.input_rename);
        assertEquals("Folder 00", name.getText().toString());
        dlg.findViewById(R.id.positiveBtn_rename).performClick();
        idle();
        assertTrue(new File(dir, "Folder 00").isDirectory());
    }
}
