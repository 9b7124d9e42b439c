/*
 * Shows a device-connection dialog whose positive button opens MainView at the OTG storage root,
 * or at external storage when the OTG feature is off, and whose negative button or Back just
 * closes the activity. When the OTG feature is on, the model is not the SDK add-on, and OTG
 * storage is not mounted, the main menu opens instead of the dialog. While resumed, one receiver
 * listens for media events and closes on eject, and another shows a low-battery line in the dialog
 * at 20% or below. Each exit path finishes this activity.
 */
package com.almero.filemanager_extend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import stubs.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class OTGStartActivity extends Activity {
    /**
     * Cleared after each dismissal so onDestroy does not dismiss it again.
     */
    private AlertDialog m_otgConnectDlg;
    /**
     * Intent extra key under which the start path is handed to MainView.
     */
    private static final String EXTRA_GOTO_TARGET_PATH = "com.almero.filemanager_extend.FileManager.GOTO_TARGET_PATH";
    private static final int BATTERY_WARNING_LEVEL = 20;    // 20%
    /**
     * Battery text inside the dialog layout; assigned only when the dialog is built.
     */
    private TextView m_message_battery = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A blank view gives the activity a window behind the dialog.
        View v = new View(this);
        setContentView(v);

        // When the OTG storage feature is on and the model is not the SDK add-on, an unmounted OTG
        // storage skips the dialog and opens the main menu instead.
        if (!Build.MODEL.equals("almero_sdk_addon") && Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
            String otgMemoryState = Environment.getOTGStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(otgMemoryState)) {
                startMainMenuActivity();
                return;
            }
        }
        
        createOtgConnectionDialog();
    }
    
    private void createOtgConnectionDialog() {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.mtphost_filemanager_image, (ViewGroup)findViewById(R.id.root_mtp_otg));
        Button negativeBtn = (Button)layout.findViewById(R.id.negativeBtn);
        Button positiveBtn = (Button)layout.findViewById(R.id.positiveBtn);
        TextView message = (TextView)layout.findViewById(R.id.message_device);
        m_message_battery = (TextView)layout.findViewById(R.id.message_battery);
        message.setText(R.string.otg_notify);

        m_otgConnectDlg = new AlertDialog.Builder(this)
                    .setTitle(R.string.device_connection)
                    .setView(layout)
                    .create();
        m_otgConnectDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Because the dialog is not cancelable, Back is handled here: dismiss, clear, and finish.
        m_otgConnectDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    m_otgConnectDlg.dismiss();
                    m_otgConnectDlg = null;
                    finish();
                    return true;
                }
                return false;
            }
        });
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                m_otgConnectDlg.dismiss();
                m_otgConnectDlg = null;
                finish();
            }
        });
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The handler is created on the UI thread, so the launch runs there after the
                // click returns.
                Handler threadHandler = new Handler();
                threadHandler.post(new Runnable() {
                    public void run() {
                        startActivity();
                    }
                });
            }
        });
        
        // Outside touches do not dismiss the dialog; only the buttons and the key listener close
        // it.
        m_otgConnectDlg.setCancelable(false);
        m_otgConnectDlg.show();
    }
    
    private void startMainMenuActivity() {
        Intent intent = new Intent(this, MainMenu.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
        
        finish();
    }

    /**
     * A no-argument helper, distinct from Activity.startActivity(Intent), which it calls below.
     */
    private void startActivity() {
        Intent intent = new Intent(this, MainView.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The OTG feature flag picks the OTG storage root; otherwise the primary external storage
        // root is used.
        if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
            intent.putExtra(EXTRA_GOTO_TARGET_PATH, Environment.getOTGStorageDirectory().getAbsolutePath());
        } else {
            intent.putExtra(EXTRA_GOTO_TARGET_PATH, Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        
        startActivity(intent);
        
        finish();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here avoids leaking the dialog window when the activity is destroyed while it
        // is showing.
        if (m_otgConnectDlg != null) {
            m_otgConnectDlg.dismiss();
            m_otgConnectDlg = null;
        }
    
        super.onDestroy();
    }

    /**
     * Both receivers are registered here and unregistered in onPause, so they run only while the
     * activity is in the foreground.
     */
    protected void onResume() {
        IntentFilter OtgFilter = new IntentFilter();
        OtgFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        OtgFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        OtgFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        OtgFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry file: URIs, and the filter needs this scheme to match them.
        OtgFilter.addDataScheme("file");
        registerReceiver(mBRSdcard, OtgFilter);

        IntentFilter BatteryFilter = new IntentFilter();
        BatteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Battery changes are sticky, so the current level is delivered right after registering.
        registerReceiver(mBRBattery, BatteryFilter);

        super.onResume();
    }
    
    protected void onPause() {
        unregisterReceiver(mBRSdcard);
        unregisterReceiver(mBRBattery);

        super.onPause();
    }

    BroadcastReceiver mBRSdcard = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Only eject closes the activity; mount, unmount and removal are ignored.
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            } else if (action.equals(Intent.ACTION_MEDIA_REMOVED)) {
            } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                finish();
            }
        }
    };

    BroadcastReceiver mBRBattery = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, BATTERY_WARNING_LEVEL);
                // Example: level 15 on scale 100 gives 15, which is at or below 20, so the message
                // shows; nothing here hides it again.
                int battery_percent = level * 100 / scale;

                if (battery_percent <= BATTERY_WARNING_LEVEL) {
                    m_message_battery.setVisibility(View.VISIBLE);
                    m_message_battery.setText(R.string.battery_message);
                }
            }
        }
    };
    
}
