/*
 * Decides the first screen when an MTP host session starts. If Global's MtpManager lists any
 * device, it shows a connection dialog whose confirm opens MainView; if not, it shows a notice
 * whose OK closes the MTP host and ends the process. The device list is read in onCreate, read
 * once more after a 2 s wait if it is empty, and read again when the user confirms, since a device
 * can vanish in between. A receiver is registered in onCreate and removed in onDestroy. It ends
 * the process on USB detach and, while the connection dialog is up, shows a low-battery line.
 */
package com.almero.filemanager_extend.mtphost;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.almero.filemanager_extend.Global;
import com.almero.filemanager_extend.MainMenu;
import com.almero.filemanager_extend.MainView;
import com.almero.filemanager_extend.R;

import java.util.Set;

public class MtpHostStartActivity extends Activity {
    private AlertDialog m_mtpConnectDlg ;
    private TextView m_message_battery = null;
    private Button m_positiveBtn = null;
    private Button m_negativeBtn = null;
    private Global mGlobal;
    private boolean m_IsMtpConnectionDialog = false;
    /**
     * A key-set view of the manager's descriptor map; each reread replaces it.
     */
    private Set<String> devices;
    private MtpManager mtpManager;

    /**
     * Battery percent at or below which the warning line is shown.
     */
    private static final int BATTERY_WARNING_LEVEL = 20;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGlobal = (Global) getApplicationContext();
        if(mGlobal != null){
            mtpManager = mGlobal.getMtpManager();
            devices = mtpManager.getMtpDescList().keySet();
            // An empty list gets one more read after the main thread sleeps 2 s; no further retry
            // follows.
            if (devices.size() == 0) {
                try {
                	Thread.sleep(2000); // 2 sec
                } catch (InterruptedException e) {
                	e.printStackTrace();
                }
                devices = mtpManager.getMtpDescList().keySet();
            }
        }

    	IntentFilter MptHostFilter = new IntentFilter();
        MptHostFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        MptHostFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Registered before either dialog is built, so both paths get detach events.
        // ACTION_BATTERY_CHANGED is sticky, so the current battery state arrives as soon as the
        // receiver is registered.
        registerReceiver(MtpHostStartReceiver, MptHostFilter);

        if (devices.size() == 0) {
        	// This flag alone gates the battery warning, so on the notice path the receiver
        	// ignores battery changes.
        	m_IsMtpConnectionDialog = false;
           createScreenLockDialog();
		} else {
			// Only the connection path sets a content view; here it is a blank View.
			View vw = new View(this);
	                setContentView(vw);
	                m_IsMtpConnectionDialog = true;
			createMtpConnectionDialog();
		}
    }

	private void createMtpConnectionDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the same layout as the notice, but this dialog keeps both buttons.
		View layout = inflater.inflate(R.layout.mtphost_filemanager_image, (ViewGroup) findViewById(R.id.root_mtp_otg));

		m_negativeBtn = (Button) layout.findViewById(R.id.negativeBtn);
		m_positiveBtn = (Button) layout.findViewById(R.id.positiveBtn);
		TextView message = (TextView) layout.findViewById(R.id.message_device);
		m_message_battery = (TextView) layout.findViewById(R.id.message_battery);

		message.setText(R.string.mtp_notify);

		m_mtpConnectDlg = new AlertDialog.Builder(this)
				.setTitle(R.string.device_connection)
				.setView(layout)
				.create();
		m_mtpConnectDlg.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// The dialog is not cancelable, so Back is handled here: it dismisses the dialog, clears
		// the field and finishes.
		m_mtpConnectDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				    if (keyCode == KeyEvent.KEYCODE_BACK) {
				        if(m_mtpConnectDlg != null){
				            m_mtpConnectDlg.dismiss();
				        }
				        m_mtpConnectDlg = null;
        				finish();
        				return true;
				    }
				    return false;
				}
			});

		m_negativeBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				// Both buttons are made unclickable first, so a second tap can't act after the
				// dialog field has been set to null.
				m_positiveBtn.setClickable(false);
				m_negativeBtn.setClickable(false);
				m_mtpConnectDlg.dismiss();
				m_mtpConnectDlg = null;
				finish();
			}
		});

		m_positiveBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				m_positiveBtn.setClickable(false);
				m_negativeBtn.setClickable(false);
				// The handler runs on the UI thread. After 1.5 s, startActivity() checks the
				// device list again while the dialog stays up with its buttons disabled.
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					public void run() {
						  startActivity();
					}
				}, 1500);
			}
		});

		m_mtpConnectDlg.setCancelable(false);
		m_mtpConnectDlg.show();
	}

	/**
	 * Shown when no device is listed, either at start or when a confirm finds the list empty.
	 * m_message_battery is pointed at this layout's view, but the flag is false here, so the
	 * warning never appears on it.
	 */
	private void createScreenLockDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.mtphost_filemanager_image, (ViewGroup) findViewById(R.id.root_mtp_otg));

		Button negativeBtn = (Button) layout.findViewById(R.id.negativeBtn);
		Button positiveBtn = (Button) layout.findViewById(R.id.positiveBtn);
		TextView message = (TextView) layout.findViewById(R.id.message_device);
		m_message_battery = (TextView) layout.findViewById(R.id.message_battery);

		negativeBtn.setVisibility(View.GONE);
		positiveBtn.setText(R.string.ok);
		message.setText(R.string.mtp_screen_lock);

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(R.string.notice);

		positiveBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
                                // Closes the MTP host first, then 1.5 s later finishes and kills
                                // this app's own process.
                                mtpManager.closeMtpHost();
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					public void run() {
						  finish();
						  Process.killProcess(Process.myPid());
					}
				}, 1500);
			}
		});
		ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
				return true;
				}
				return false;
			}
		});
		ad.setCancelable(false);

		ad.setView(layout);
		ad.show();
	}

	private	void startMainMenuActivity(){
		Intent i = new Intent(this, MainMenu.class);
		i.setAction(Intent.ACTION_MAIN);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(i);
		finish();
	}

        /**
         * An overload with no arguments, separate from Activity.startActivity(Intent). It rechecks
         * the device list at confirm time rather than trusting the list read in onCreate.
         */
        private void startActivity() {

            devices = mtpManager.getMtpDescList().keySet();
            if (devices.size() == 0) {
                // The notice replaces the connection dialog, and the battery warning goes with it.
                if(m_mtpConnectDlg != null){
                    m_mtpConnectDlg.dismiss();
                }
                m_mtpConnectDlg = null;
                m_IsMtpConnectionDialog = false;
                createScreenLockDialog();
            } else {
                // CLEAR_TOP with NEW_TASK reuses an existing MainView task and clears what sits
                // above it; the extra tells MainView the session began here.
                Intent i = new Intent(this, MainView.class);
                   i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                             Intent.FLAG_ACTIVITY_CLEAR_TOP |
                             Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                i.putExtra("MtpHostStarted", true);
                startActivity(i);
                finish();
            }

        }

	@Override
	protected void onDestroy() {
        // Only the connection dialog is held in a field, so only it is dismissed here, before the
        // window goes away.
        if(m_mtpConnectDlg != null){
            m_mtpConnectDlg.dismiss();
            m_mtpConnectDlg = null;
        }
        super.onDestroy();
		// Pairs with the registration in onCreate; without it the receiver would outlive the
		// activity.
		unregisterReceiver(MtpHostStartReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
    }

	@Override
	protected void onPause() {
		super.onPause();
    }

    BroadcastReceiver MtpHostStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any USB detach ends the process, because the device in the intent is not checked.
            if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
				finish();
				System.exit(0);
            } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
		// Battery changes matter only while the connection dialog is the active screen.
		if (m_IsMtpConnectionDialog) {
		    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		    // Integer math: level 15 of scale 100 gives 15, which is at most 20, so the line
		    // shows; level 50 of scale 200 gives 25 and nothing changes. A missing scale counts as
		    // 100, and once shown the line is never hidden again.
		    int percent = level*100/scale;

		    if (percent <= BATTERY_WARNING_LEVEL) {
			m_message_battery.setVisibility(View.VISIBLE);
			m_message_battery.setText(R.string.battery_message);
		    }
		}
	    }
	}
    };
}
