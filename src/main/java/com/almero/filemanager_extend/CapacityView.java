/*
 * Shows storage capacity in a dialog over an otherwise empty activity, with rows for the primary
 * external volume, a second external volume, OTG storage and storages of MTP devices held by
 * MtpManager. onCreate builds the dialog, and getWidgets binds every field from the dialog's
 * inflated layout, so it must run before calCapacity touches them. calCapacity decides which rows
 * are visible and calls the two getCapacity overloads to fill text and progress bars. It runs
 * again on each resume and from the two broadcast receivers, which are registered in onResume and
 * unregistered in onPause. The static helpers return byte counts from StatFs or from MTP device
 * entries.
 */
package com.almero.filemanager_extend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import stubs.Environment;
import android.os.StatFs;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almero.filemanager_extend.mtphost.MtpManager;
import com.almero.filemanager_extend.mtphost.MtpUsbDevice;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Set;

public class CapacityView extends Activity {

	/**
	 * Set by getWidgets from the dialog layout; the local variable of the same name in
	 * createCapacityDialog shadows it there.
	 */
	private LinearLayout layout = null;
	private AlertDialog capacityDialog = null;
	private Set<String> mtpDeviceNames;
	
	private TextView internalTotal_CP = null;
	private TextView externalTotal_CP = null;
	private TextView otgTotal_CP = null;
	
	private TextView internalUsed_CP = null;
	private TextView externalUsed_CP = null;
	private TextView otgUsed_CP = null;

	private TextView internalRemain_CP = null;
	private TextView externalRemain_CP = null;
	private TextView otgRemain_CP = null;
	
	private ProgressBar internal_pg = null;
	private ProgressBar external_pg = null;
	private ProgressBar otg_pg = null;
	
	private LinearLayout otgLayout = null;
	
	/**
	 * Mount state strings read by calCapacity and checked again by getCapacity(int) against
	 * Environment.MEDIA_MOUNTED; otgMemoryState stays null while the OTG feature is off.
	 */
	private String exMemoryState = null;
	private String otgMemoryState = null;
	
	private ImageView internal_img = null;
	private ImageView external_img = null;
	
	// mtp
	private LinearLayout mtpLayout = null;
	
	private LinearLayout internalLayout = null;
	private LinearLayout externalLayout = null;
	
	private LinearLayout mtpInternalLayout = null;
	private LinearLayout mtpSdCardLayout = null;
	
	private TextView internal_Mtp_Total_CP = null;
	private TextView internal_Mtp_Used_CP = null;
	private TextView internal_Mtp_Remain_CP = null;
	private TextView internal_Mtp_Name = null;
	private ProgressBar internal_Mtp_pg = null;
	private LinearLayout internal_Mtp_Layout = null;
	private ImageView internal_Mtp_img = null;
	
	private TextView external_Mtp_Total_CP = null;
	private TextView external_Mtp_Used_CP = null;
	private TextView external_Mtp_Remain_CP = null;
	private TextView external_Mtp_Name = null;
	private ProgressBar external_Mtp_pg = null;
	private LinearLayout external_Mtp_Layout = null;
	private ImageView external_Mtp_img = null;
	
	private View separater_sd = null;
	private View separater_usb = null;
	private View separater_mtp = null;
	private View separater_mtp_sd = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An empty View is the activity's content, so the dialog carries all the UI; the dialog is
		// created first because calCapacity writes into its widgets.
		View vw = new View(this);
		setContentView(vw);
		createCapacityDialog();
		calCapacity();
	}
	
	@Override
	protected void onDestroy() {
		// The dialog is dismissed, fields are cleared and the window's views passed to
		// RecycleUtils before the superclass teardown.
		if(capacityDialog != null) {
			capacityDialog.dismiss();
			capacityDialog = null;
		}
		if(layout != null) {
			layout = null;
		}
		if(internalTotal_CP != null) {
			internalTotal_CP = null;
		}
		if(externalTotal_CP != null) {
			externalTotal_CP = null;
		}
		if(otgTotal_CP != null) {
			otgTotal_CP = null;
		}
		if(internalUsed_CP != null) {
			internalUsed_CP = null;
		}
		if(externalUsed_CP != null) {
			externalUsed_CP = null;
		}
		if(otgUsed_CP != null) {
			otgUsed_CP = null;
		}
		if(internalRemain_CP != null) {
			internalRemain_CP = null;
		}
		if(externalRemain_CP != null) {
			externalRemain_CP = null;
		}
		if(otgRemain_CP != null) {
			otgRemain_CP = null;
		}
		if(internal_pg != null) {
			internal_pg = null;
		}
		if(external_pg != null) {
			external_pg = null;
		}
		if(otg_pg != null) {
			otg_pg = null;
		}
		if(otgLayout != null) {
			otgLayout = null;
		}
		if(exMemoryState != null) {
			exMemoryState = null;
		}
		if(otgMemoryState != null) {
			otgMemoryState = null;
		}
		if(internal_img != null) {
			internal_img = null;
		}
		if(external_img != null) {
			external_img = null;
		}
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * Sets visibility on both branches of every section, so a refresh after a volume or device
	 * goes away hides rows that were shown before.
	 */
	public void calCapacity() {
		exMemoryState = Environment.get2ndExternalStorageState();
		// OTG state is read only with the OTG storage feature on; otherwise it stays null and the
		// OTG section is hidden below.
		if(Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)){
			otgMemoryState = Environment.getOTGStorageState();
		}
		
		// The internal row is filled on every call, with no mount check.
		getCapacity(0);
		
		// Keeping the constant on the left stops a null state from throwing.
		if(Environment.MEDIA_MOUNTED.equals(exMemoryState)) {
			externalLayout.setVisibility(View.VISIBLE);
			separater_sd.setVisibility(View.VISIBLE);
			getCapacity(1);
		} else {
			externalLayout.setVisibility(View.GONE);
			separater_sd.setVisibility(View.GONE);
		}
		if(Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)){
			if(Environment.MEDIA_MOUNTED.equals(otgMemoryState)) {
				otgLayout.setVisibility(View.VISIBLE);
				separater_usb.setVisibility(View.VISIBLE);
				getCapacity(2);
			} else {
				separater_usb.setVisibility(View.GONE);
				otgLayout.setVisibility(View.GONE);
			}
		} else {
			separater_usb.setVisibility(View.GONE);
			otgLayout.setVisibility(View.GONE);
		}
		
		// Both MTP rows start hidden and each device turns one on: storage id 65537 shows the
		// internal MTP row and its separator, any other id the SD card row. If two devices map to
		// the same row, the later one in the map's iteration order overwrites its text.
		if(MtpManager.getMtpDescDevList().size() > 0) {
			separater_mtp.setVisibility(View.VISIBLE);
			mtpLayout.setVisibility(View.VISIBLE);
			mtpInternalLayout.setVisibility(View.GONE);
			mtpSdCardLayout.setVisibility(View.GONE);
			
			for(MtpUsbDevice device :MtpManager.getMtpDescDevList().values()) {
				if(device.getStorageId() == 65537) {
					mtpInternalLayout.setVisibility(View.VISIBLE);
					separater_mtp_sd.setVisibility(View.VISIBLE);
				}else {
					mtpSdCardLayout.setVisibility(View.VISIBLE);
				}
				getCapacity(device);
			}
			
		}else {
			// No MTP devices, so every MTP row and separator is hidden.
			separater_mtp.setVisibility(View.GONE);
			
			mtpLayout.setVisibility(View.GONE);
			
			mtpInternalLayout.setVisibility(View.GONE);
			mtpSdCardLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Looks widgets up in the given inflated dialog view, not in the activity's content view; the
	 * receivers and calCapacity use only the fields set here.
	 */
	private void getWidgets(View view) {

		layout = (LinearLayout) view.findViewById(R.id.main_layout);
		
		internalTotal_CP = (TextView) view.findViewById(R.id.tv_internal_catacity);
		internalUsed_CP = (TextView) view.findViewById(R.id.tv_internal_used);
		internalRemain_CP = (TextView) view.findViewById(R.id.tv_internal_remain);
		internal_pg = (ProgressBar) view.findViewById(R.id.internal_pgbar);
		
		externalUsed_CP = (TextView) view.findViewById(R.id.tv_external_used);
		externalRemain_CP = (TextView) view.findViewById(R.id.tv_external_remain);
		externalTotal_CP = (TextView) view.findViewById(R.id.tv_external_catacity);
		external_pg = (ProgressBar) view.findViewById(R.id.external_pgbar);
		
		otgUsed_CP = (TextView) view.findViewById(R.id.tv_otg_used);
		otgRemain_CP = (TextView) view.findViewById(R.id.tv_otg_remain);
		otgTotal_CP = (TextView) view.findViewById(R.id.tv_otg_catacity);
		otg_pg = (ProgressBar) view.findViewById(R.id.otg_pgbar);
		
		otgLayout = (LinearLayout) view.findViewById(R.id.layout_otg_sd);
		
		internal_img = (ImageView) view.findViewById(R.id.internal);
		external_img = (ImageView) view.findViewById(R.id.external);
		
		// mtp
		mtpLayout = (LinearLayout) view.findViewById(R.id.layout_mtp_host);
		
		internalLayout = (LinearLayout) view.findViewById(R.id.layout_internal);
		externalLayout = (LinearLayout) view.findViewById(R.id.layout_external);
		
		mtpInternalLayout = (LinearLayout) view.findViewById(R.id.layout_mtp_host_internal);
		mtpSdCardLayout = (LinearLayout) view.findViewById(R.id.layout_mtp_host_sdcard);
		
		internal_Mtp_Total_CP = (TextView) view.findViewById(R.id.tv_internal_mtp_catacity);
		internal_Mtp_Used_CP = (TextView) view.findViewById(R.id.tv_internal_mtp_used);
		internal_Mtp_Remain_CP = (TextView) view.findViewById(R.id.tv_internal_mtp_remain);
		internal_Mtp_Name = (TextView) view.findViewById(R.id.tv_internal_mtp_name);
		internal_Mtp_pg = (ProgressBar) view.findViewById(R.id.internal_mtp_pgbar);
		internal_Mtp_Layout = (LinearLayout) view.findViewById(R.id.internal_mtp_capacity_layout);
		internal_Mtp_img = (ImageView) view.findViewById(R.id.internal_mtp);
		
		external_Mtp_Total_CP = (TextView) view.findViewById(R.id.tv_external_catacity_mtp);
		external_Mtp_Used_CP = (TextView) view.findViewById(R.id.tv_external_used_mtp);
		external_Mtp_Remain_CP = (TextView) view.findViewById(R.id.tv_external_remain_mtp);
		external_Mtp_Name = (TextView) view.findViewById(R.id.tv_external_mtp_name);
		external_Mtp_pg = (ProgressBar) view.findViewById(R.id.external_pgbar_mtp);
		external_Mtp_Layout = (LinearLayout) view.findViewById(R.id.external_capacity_layout_mtp);
		external_Mtp_img = (ImageView) view.findViewById(R.id.external_mtp);
		
		separater_sd = view.findViewById(R.id.internal_vs_sd_separater);
		separater_usb = view.findViewById(R.id.otg_separater);
		separater_mtp = view.findViewById(R.id.mtp_vs_fm_separater);
		
		separater_mtp_sd = view.findViewById(R.id.mtp_storage_separater);
	}
	
	private void getCapacity(MtpUsbDevice mtpDevice) {
		// Unlike the local volumes, no 5 percent floor is applied here. For example, total 1000
		// and free 250 give used 750 and progress 75; a storage reporting total 0 gives 0.
		long used_ex = mtpDevice.getTotalSpace() - mtpDevice.getFreeSpace();
		long per_ex = mtpDevice.getTotalSpace() == 0 ? 0 : (used_ex * 100) / mtpDevice.getTotalSpace();
		
		if(mtpDevice.getStorageId() == 65537) {
			internal_Mtp_Name.setText(mtpDevice.getDeviceDesc());
			internal_Mtp_Total_CP.setText(getStringFilesize(mtpDevice.getTotalSpace()));
			internal_Mtp_Remain_CP.setText(getString(R.string.free) + ": " + getStringFilesize(mtpDevice.getFreeSpace()));
			internal_Mtp_Used_CP.setText(getString(R.string.used) + ": "+getStringFilesize(used_ex));
			internal_Mtp_pg.setProgress((int) per_ex);
		}else {
			external_Mtp_Name.setText(mtpDevice.getDeviceDesc());
			external_Mtp_Total_CP.setText(getStringFilesize(mtpDevice.getTotalSpace()));
			external_Mtp_Remain_CP.setText(getString(R.string.free) + ": " + getStringFilesize(mtpDevice.getFreeSpace()));
			external_Mtp_Used_CP.setText(getString(R.string.used) + ": "+getStringFilesize(used_ex));
			external_Mtp_pg.setProgress((int) per_ex);
		}
	}
	
	/**
	 * Type 0 fills the internal row, 1 the second external row and 2 the OTG row; any other value
	 * changes nothing. The primary volume's used size and percentage are computed for every type,
	 * so StatFs reads that volume on each call.
	 */
	private void getCapacity(int type) {
		
		long used_ex = (GetTotalExternalMemorySize()-GetAvailableExternalMemorySize());
		long per_ex = (used_ex*100)/GetTotalExternalMemorySize();
		
		long used_ex2;
		long per_ex2;
		
		switch(type) {
		case 0:
			internalTotal_CP.setText(getStringFilesize(GetTotalExternalMemorySize()));
			internalUsed_CP.setText(getString(R.string.used) + ": "+getStringFilesize(used_ex));
			internalRemain_CP.setText(getString(R.string.free) + ": " + getStringFilesize(GetAvailableExternalMemorySize()));
			// The bar is floored at 5 percent so a nearly empty volume still shows some fill; for
			// example 1 GB used of 64 GB gives 100/64 = 1 in integer division, shown as 5.
			per_ex = per_ex < 5?5:per_ex;
			internal_pg.setProgress((int) per_ex);
			break;
		case 1:
			// Rechecks the state read in calCapacity, so type 1 on an unmounted volume leaves the
			// row as it was.
			if(Environment.MEDIA_MOUNTED.equals(exMemoryState)) {
				used_ex2 = (GetTotal2ndExternalMemorySize() - GetAvailable2ndExternalMemorySize());
				per_ex2 = (used_ex2*100)/GetTotal2ndExternalMemorySize();
				externalTotal_CP.setText(
						getStringFilesize(GetTotal2ndExternalMemorySize()));
				externalUsed_CP.setText(getString(R.string.used) + ": "
						+ getStringFilesize(used_ex2));
				externalRemain_CP
						.setText(getString(R.string.free)
								+ ": "
								+ getStringFilesize(GetAvailable2ndExternalMemorySize()));
				per_ex2 = per_ex2 < 5?5:per_ex2;
				external_pg.setProgress((int) per_ex2);
			}
			break;
		case 2:
			// Both the feature flag and the mount state must hold before the OTG directory is
			// read; otherwise the row is left untouched.
			if(Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)){
				if(Environment.MEDIA_MOUNTED.equals(otgMemoryState)) {
					used_ex2 = (GetTotalOTGMemorySize() - GetAvailableOTGMemorySize());
					per_ex2 = (used_ex2*100)/GetTotalOTGMemorySize();
					otgTotal_CP.setText(
							getStringFilesize(GetTotalOTGMemorySize()));
					otgUsed_CP.setText(getString(R.string.used) + ": "
							+ getStringFilesize(used_ex2));
					otgRemain_CP
							.setText(getString(R.string.free)
									+ ": "
									+ getStringFilesize(GetAvailableOTGMemorySize()));
					per_ex2 = per_ex2 < 5?5:per_ex2;
					otg_pg.setProgress((int) per_ex2);
				}
			}
			break;
		}
	}

	/**
	 * True only when the primary external storage state equals MEDIA_MOUNTED.
	 */
	private boolean checkSDCardSTAT() {
		String stat = Environment.getExternalStorageState();
		if (stat.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	/**
	 * The unit index is the base-1024 logarithm truncated to an int: 1536 gives about 1.06, so
	 * index 1, and 1536/1024 formats as "1.5 KB". The pattern keeps at most one decimal and groups
	 * thousands, so 1023 stays at index 0 and prints "1,023 B".
	 */
	public static String getStringFilesize(long size) {
		if(size <= 0) {
			return "0 B";
		} else {
		
		final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
	    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
		}
	}

	/**
	 * Byte size is block count times block size from StatFs, both widened to long before the
	 * multiply.
	 */
	public static long GetTotalExternalMemorySize() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}
	
	public static long GetTotal2ndExternalMemorySize() {
		File path = Environment.get2ndExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	public static long GetTotalOTGMemorySize() {
		if(Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)){
			File path = Environment.getOTGStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			return totalBlocks * blockSize;
		} else {
			// Returns 0 when the OTG storage feature is off, without touching the OTG directory.
			return 0;
		}
	}
	
	/**
	 * Returns the total of the first device in the MtpManager map whose storage id is 65537, or 0
	 * when none matches; GetTotalMTPSubMemorySize does the same for the first device with any
	 * other id.
	 */
	public static long GetTotalMTPMainMemorySize() {
		for(MtpUsbDevice device :MtpManager.getMtpDescDevList().values()) {
			if(device.getStorageId() == 65537) {
				return device.getTotalSpace();
			}
		}
		return 0;
	}
	
	public static long GetTotalMTPSubMemorySize() {
		for(MtpUsbDevice device :MtpManager.getMtpDescDevList().values()) {
			if(device.getStorageId() != 65537) {
				return device.getTotalSpace();
			}
		}
		return 0;
	}
	
	/**
	 * Reads the OTG directory exactly as GetTotalOTGMemorySize does, and likewise returns 0 when
	 * the OTG storage feature is off.
	 */
	public static long GetTotalMemorySize() {
		if(Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)){
			File path = Environment.getOTGStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			return totalBlocks * blockSize;
		} else {
			return 0;
		}
	}

	/**
	 * Uses available blocks, the space open to the app, rather than every free block on the
	 * volume.
	 */
	public static long GetAvailableExternalMemorySize() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();

		return availableBlocks * blockSize;
	}
	

	public static long GetAvailable2ndExternalMemorySize() {
		File path = Environment.get2ndExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();

		return availableBlocks * blockSize;
	}
	
	public static long GetAvailableOTGMemorySize() {
		if(Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)){
			File path = Environment.getOTGStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();

			return availableBlocks * blockSize;
		} else {
			return 0;
		}
	}
	
	/**
	 * Free-space counterpart of GetTotalMTPMainMemorySize, with the same first-match rule and the
	 * same 0 when no device matches; GetAvailableMTPSubMemorySize mirrors it for other ids.
	 */
	public static long GetAvailableMTPMainMemorySize() {
		for(MtpUsbDevice device :MtpManager.getMtpDescDevList().values()) {
			if(device.getStorageId() == 65537) {
				return device.getFreeSpace();
			}
		}
		
		return 0;
	}
	
	public static long GetAvailableMTPSubMemorySize() {
		for(MtpUsbDevice device :MtpManager.getMtpDescDevList().values()) {
			if(device.getStorageId() != 65537) {
				return device.getFreeSpace();
			}
		}
		
		return 0;
	}

	/**
	 * Refreshes on mount and on eject; unmount and removal intents match the filter but trigger no
	 * refresh here.
	 */
	BroadcastReceiver mBRSdcard = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				calCapacity();
			} else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
					|| action.equals(Intent.ACTION_MEDIA_REMOVED)) {

			} else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
				calCapacity();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		// The file data scheme is required because media broadcasts carry the volume path as a
		// file URI, and a filter with no scheme does not match intents that have data.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addDataScheme("file");
		registerReceiver(mBRSdcard, filter);
		
		// Only USB detach is handled; a newly attached MTP device appears when calCapacity next
		// runs.
		IntentFilter MptHostFilter = new IntentFilter();
		MptHostFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(MtpHostUSBStatusReceiver, MptHostFilter);
		// Recomputes so changes made while paused, when neither receiver was registered, are
		// shown.
		calCapacity();
	}

	@Override
	protected void onPause() {
		// Each registration made in onResume is paired with this unregistration, so the receivers
		// only run between resume and pause.
		super.onPause();
		unregisterReceiver(mBRSdcard);
		unregisterReceiver(MtpHostUSBStatusReceiver);
		
	}
	
	/**
	 * Builds the dialog from the capacity layout and binds its widgets before show; the returned
	 * dialog is kept so onDestroy can dismiss it.
	 */
	private void createCapacityDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.capacity_fm, null);
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(R.string.capacity);
		getWidgets(layout);
		ad.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CapacityView.this.finish();				
			}
		});
		// With cancel disabled, Back would not close the dialog, so the key listener below
		// finishes the activity itself.
		ad.setCancelable(false);
		ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Only the Back key is consumed; every other key returns false and keeps its
				// default handling.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					CapacityView.this.finish();
					handled = true;
				}
				return handled;
			}
		});
		ad.setView(layout);
		capacityDialog = ad.show();
	}
	
	// [S] MTP HOST
	BroadcastReceiver MtpHostUSBStatusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
				Global mGlobal = (Global) getApplicationContext();
				MtpManager mtpManager = mGlobal.getMtpManager();
				mtpManager.closeMtpHost();
				separater_mtp.setVisibility(View.GONE);
				mtpLayout.setVisibility(View.GONE);
				mtpInternalLayout.setVisibility(View.GONE);
				mtpSdCardLayout.setVisibility(View.GONE);
			}
		}
	};
	// [L] MTP HOST
}
