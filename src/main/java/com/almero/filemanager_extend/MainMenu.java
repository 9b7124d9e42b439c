/*
 * Top-level menu activity. Its tiles open MainView, either plainly or with a collection-type
 * extra, and also RecentView and FavoritesView. An options menu leads to search, capacity and
 * settings. It also shows up to four storage rows with their total sizes. It closes at once on
 * devices whose model does not start with "IM". On every resume it refreshes the storage rows, and
 * if it was started with the MtpHostStarted extra it forwards once to MainView. It takes the
 * shared MtpManager from Global both to label MTP storage rows and to decide whether to show an
 * MTP notice before opening most views.
 */
package com.almero.filemanager_extend;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import stubs.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.filemanager_extend.mtphost.MtpManager;

import java.util.Set;

public class MainMenu extends Activity implements View.OnClickListener {
	
	/**
	 * Request code for FavoritesView, matched again in onActivityResult.
	 */
	public static final int FAVORITES_ACTIVITY = 1;
	/**
	 * Intent extra that, when true, makes onCreate open FavoritesView at once.
	 */
	private static final String EXTRA_GOTO_FAVORITE_LIST = "com.almero.filemanager_extend.FileManager.GOTO_FAVORITE_LIST";
	
	private Global mGlobal;
	private Menu mMenu;
	private TextView mLocationText_1stStg;
	private TextView mLocationText_2ndStg;
	private TextView mLocationText_3rdStg;
	private TextView mLocationText_4thStg;

	private TextView mLocationSize_1stStg;
	private TextView mLocationSize_2ndStg;
	private TextView mLocationSize_3rdStg;
	private TextView mLocationSize_4thStg;
	
	private RelativeLayout mLocationText_2ndStg_lineSpace;
	private RelativeLayout mLocationText_3rdStg_lineSpace;
	private RelativeLayout mLocationText_4thStg_lineSpace;

	private Toast mToast;
	public  MtpManager mtpManager;
	
	public static final int MENU_SEARCH		= Menu.FIRST + 1;
	public static final int MENU_CAPACITY	= Menu.FIRST + 2;
	public static final int MENU_SETTINGS	= Menu.FIRST + 3;
	
	/**
	 * Values sent to MainView in the GOTO_GOLLECTION_LIST extra to choose which collection it
	 * opens.
	 */
	public static final String IMAGE_COLLECTION = "image";
	public static final String MOVIE_COLLECTION = "movie";
	public static final String MUSIC_COLLECTION = "music";
	public static final String DOC_COLLECTION = "doc";
	public static final String APK_COLLECTION = "apk";
	public static final String SEARCH_COLLECTION = "search";

	/**
	 * Set from the starting intent in onCreate and cleared on the first onResume, so the forward
	 * to MainView happens once.
	 */
	private boolean gotoMainViewForMtp = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Other models get a toast and finish before setContentView; the return keeps the view
		// lookups below from running.
		if (!(Build.MODEL.substring(0, 2).equals("IM"))) {
			Toast.makeText(this, getString(R.string.not_support_device), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		setContentView(R.layout.main_menu);

		findViewById(R.id.main_menu_all).setOnClickListener(this);
		findViewById(R.id.main_menu_update).setOnClickListener(this);
		findViewById(R.id.main_menu_fav).setOnClickListener(this);
		
		findViewById(R.id.main_menu_image).setOnClickListener(this);
		findViewById(R.id.main_menu_movie).setOnClickListener(this);
		findViewById(R.id.main_menu_music).setOnClickListener(this);
		findViewById(R.id.main_menu_doc).setOnClickListener(this);
		findViewById(R.id.main_menu_apk).setOnClickListener(this);
		
		// Assumes the application class is Global; the shared MtpManager comes from here.
		mGlobal = (Global) getApplicationContext();
		
		mLocationText_1stStg = (TextView) findViewById(R.id.main_menu_location_text_1line);
		mLocationText_2ndStg = (TextView) findViewById(R.id.main_menu_location_text_2line);
		mLocationText_3rdStg = (TextView) findViewById(R.id.main_menu_location_text_3line);
		mLocationText_4thStg = (TextView) findViewById(R.id.main_menu_location_text_4line);
		
		mLocationSize_1stStg = (TextView) findViewById(R.id.main_menu_location_size_1line);
		mLocationSize_2ndStg = (TextView) findViewById(R.id.main_menu_location_size_2line);
		mLocationSize_3rdStg = (TextView) findViewById(R.id.main_menu_location_size_3line);
		mLocationSize_4thStg = (TextView) findViewById(R.id.main_menu_location_size_4line);
		
		mLocationText_2ndStg_lineSpace = (RelativeLayout) findViewById(R.id.main_menu_location_text_2line_space);
		mLocationText_3rdStg_lineSpace = (RelativeLayout) findViewById(R.id.main_menu_location_text_3line_space);
		mLocationText_4thStg_lineSpace = (RelativeLayout) findViewById(R.id.main_menu_location_text_4line_space);
		
		Intent intentMainMenu = getIntent();
		if( intentMainMenu != null ) {
			gotoMainViewForMtp = intentMainMenu.getBooleanExtra("MtpHostStarted", false);
			// Each flag is read and then reset in this activity's own intent, so later reads of
			// getIntent() see false.
			intentMainMenu.putExtra("MtpHostStarted", false);
			
			boolean gotoFavoriteList = intentMainMenu.getBooleanExtra(EXTRA_GOTO_FAVORITE_LIST, false);
			intentMainMenu.putExtra(EXTRA_GOTO_FAVORITE_LIST, false);
			
			if( gotoFavoriteList ) {
				Intent iFavorites = new Intent(this,FavoritesView.class);
				iFavorites.putExtra("path", "");
				// The empty "path" matches the extra sent by the favorites tile in onClick.
				startActivityForResult(iFavorites, FAVORITES_ACTIVITY);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so storage mounted or removed while another screen was open shows
		// up on return.
		setLocationView();
		if( gotoMainViewForMtp ) {
			gotoMainViewForMtp = false;
			Intent i = new Intent(this, MainView.class);
			i.putExtra("MtpHostStarted", true);
			startActivity(i);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.main_menu_all:
				// The plain "all files" entry opens MainView without calling popupNoti; every
				// other tile does call it.
				startActivity(new Intent(this, MainView.class));
				break;
	
			case R.id.main_menu_update:
				popupNoti();
				startActivity(new Intent(this, RecentView.class));
				break;
				
			case R.id.main_menu_fav:
				popupNoti();
				Intent iFavorites = new Intent(this,FavoritesView.class);
				iFavorites.putExtra("path", "");
				startActivityForResult(iFavorites, FAVORITES_ACTIVITY);
				break;
				
			case R.id.main_menu_image:
				popupNoti();
				Intent iImg = new Intent(this, MainView.class);
				iImg.putExtra("com.almero.filemanager_extend.FileManager.GOTO_GOLLECTION_LIST", IMAGE_COLLECTION);
				startActivity(iImg);
				break;
	
			case R.id.main_menu_movie:
				popupNoti();
				Intent iMov = new Intent(this, MainView.class);
				iMov.putExtra("com.almero.filemanager_extend.FileManager.GOTO_GOLLECTION_LIST", MOVIE_COLLECTION);
				startActivity(iMov);
				break;
	 
			case R.id.main_menu_music:
				popupNoti();
				Intent iMus =new Intent(this, MainView.class);
				iMus.putExtra("com.almero.filemanager_extend.FileManager.GOTO_GOLLECTION_LIST", MUSIC_COLLECTION);
				startActivity(iMus);
				break;
	
			case R.id.main_menu_doc:
				popupNoti();
				Intent idoc =new Intent(this, MainView.class);
				idoc.putExtra("com.almero.filemanager_extend.FileManager.GOTO_GOLLECTION_LIST", DOC_COLLECTION);
				startActivity(idoc);
				break;
	
			case R.id.main_menu_apk:
				popupNoti();
				Intent iapk =new Intent(this, MainView.class);
				iapk.putExtra("com.almero.filemanager_extend.FileManager.GOTO_GOLLECTION_LIST", APK_COLLECTION);
				startActivity(iapk);
				break;
	
			default:
				break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		// Clearing first keeps the items from being added twice if the menu is built again.
		mMenu.clear();

		// All three items use order 0, so they appear in the order they are added.
		mMenu.add(Menu.NONE, MENU_SEARCH,0,getString(R.string.search))
			.setIcon(R.drawable.ic_menu_search_holo_light)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		mMenu.add(Menu.NONE, MENU_CAPACITY,0,getString(R.string.capacity))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		mMenu.add(Menu.NONE, MENU_SETTINGS,0,getString(R.string.settings))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch(item.getItemId()) {
	
			case MENU_SEARCH:
				popupNoti();
				intent =new Intent(this, MainView.class);
				intent.putExtra("com.almero.filemanager_extend.FileManager.GOTO_GOLLECTION_LIST", SEARCH_COLLECTION);
				startActivity(intent);
				break;
	
			case MENU_CAPACITY:
				startActivity(new Intent(this, CapacityView.class));
				break;
	
			case MENU_SETTINGS:
				startActivity(new Intent(this, SettingView.class));
				break;
	
			default:
				break;
		}
	
		// The superclass result is returned even for items handled above.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
			case FAVORITES_ACTIVITY:
				if( resultCode == Activity.RESULT_OK ){
					String folderName = data.getExtras().getString("path");
				}
				break;
			default:
				break;
		}
	}
	private void setLocationView() {
		// Environment here is the imported stubs class, which the later calls also use by full
		// name.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			String onMemoryName = getString(R.string.internal_memory);
			String onMemorySize = CapacityView.getStringFilesize(CapacityView.GetTotalExternalMemorySize());
			mLocationText_1stStg.setText(onMemoryName);
			mLocationText_1stStg.setVisibility(View.VISIBLE);
			mLocationSize_1stStg.setText(onMemorySize);
			mLocationSize_1stStg.setVisibility(View.VISIBLE);
		} else {
			mLocationText_1stStg.setVisibility(View.GONE);
			mLocationSize_1stStg.setVisibility(View.GONE);
		}
		
		// On the "almero_sdk_addon" model, rows 2 to 4 are never touched and keep whatever the
		// layout gives them.
		if( !Build.MODEL.equals("almero_sdk_addon") ) {
			state = stubs.Environment.get2ndExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				String exMemoryName = getString(R.string.microsd);
				String exMemorySize = CapacityView.getStringFilesize(CapacityView.GetTotal2ndExternalMemorySize());
				mLocationText_2ndStg.setText(exMemoryName);
				mLocationSize_2ndStg.setText(exMemorySize);
				mLocationText_2ndStg_lineSpace.setVisibility(View.VISIBLE);
				mLocationText_2ndStg.setVisibility(View.VISIBLE);
				mLocationSize_2ndStg.setVisibility(View.VISIBLE);
			} else {
				mLocationText_2ndStg_lineSpace.setVisibility(View.GONE);
				mLocationText_2ndStg.setVisibility(View.GONE);
				mLocationSize_2ndStg.setVisibility(View.GONE);
			}
			
			// Rows 3 and 4 depend on the OTG flag alone; the MTP rows below are also shown only
			// when OTG is enabled.
			if( Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE) ) {
				state = stubs.Environment.getOTGStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					try {
						String OtgMemoryName = getString(R.string.otg_storage);
						String OtgMemorySize = CapacityView.getStringFilesize(CapacityView.GetTotalOTGMemorySize());
						mLocationText_3rdStg.setText(OtgMemoryName);
						mLocationSize_3rdStg.setText(OtgMemorySize);
						mLocationText_3rdStg.setVisibility(View.VISIBLE);
						mLocationSize_3rdStg.setVisibility(View.VISIBLE);
						mLocationText_3rdStg_lineSpace.setVisibility(View.VISIBLE);
						mLocationText_4thStg.setVisibility(View.GONE);		
						mLocationSize_4thStg.setVisibility(View.GONE);		
						mLocationText_4thStg_lineSpace.setVisibility(View.GONE);					
					} catch (IllegalArgumentException e) {
						Toast.makeText(this, R.string.mtp_unexpected_end, Toast.LENGTH_SHORT).show();
						finish();
					}
				} else {
					// When OTG storage is not mounted, rows 3 and 4 show the keys of the MTP
					// descriptor map instead. With one key, row 3 shows it with the main-memory
					// size. With two keys, row 4 also shows the second key with the sub-memory
					// size. With none or more than two, both rows are hidden. Which key goes to
					// which row follows the map's iteration order.
					Set<String> deviceSet = mGlobal.getMtpManager().getMtpDescList().keySet();
					if( deviceSet.size() == 1 ) {
						String MtpMemoryName = (String) deviceSet.toArray()[0];
						String MtpMemorySize = CapacityView.getStringFilesize(CapacityView.GetTotalMTPMainMemorySize());
						mLocationText_3rdStg.setText(MtpMemoryName);
						mLocationSize_3rdStg.setText(MtpMemorySize);
						mLocationText_3rdStg.setVisibility(View.VISIBLE);
						mLocationSize_3rdStg.setVisibility(View.VISIBLE);
						mLocationText_3rdStg_lineSpace.setVisibility(View.VISIBLE);
						mLocationText_4thStg.setVisibility(View.GONE);		
						mLocationSize_4thStg.setVisibility(View.GONE);		
						mLocationText_4thStg_lineSpace.setVisibility(View.GONE);					
						
					} else if ( deviceSet.size() == 2 ) {
						String MtpMainMemoryName = (String) deviceSet.toArray()[0];
						String MtpMainMemorySize = CapacityView.getStringFilesize(CapacityView.GetTotalMTPMainMemorySize());
						mLocationText_3rdStg.setText(MtpMainMemoryName);
						mLocationSize_3rdStg.setText(MtpMainMemorySize);
						mLocationText_3rdStg.setVisibility(View.VISIBLE);
						mLocationSize_3rdStg.setVisibility(View.VISIBLE);
						mLocationText_3rdStg_lineSpace.setVisibility(View.VISIBLE);
						
						String MtpSubMemoryName = (String) deviceSet.toArray()[1];
						String MtpSubMemorySize = CapacityView.getStringFilesize(CapacityView.GetTotalMTPSubMemorySize());
						mLocationText_4thStg.setText(MtpSubMemoryName);
						mLocationSize_4thStg.setText(MtpSubMemorySize);
						mLocationText_4thStg.setVisibility(View.VISIBLE);
						mLocationSize_4thStg.setVisibility(View.VISIBLE);
						mLocationText_4thStg_lineSpace.setVisibility(View.VISIBLE);
					} else {
						mLocationText_3rdStg.setVisibility(View.GONE);
						mLocationSize_3rdStg.setVisibility(View.GONE);
						mLocationText_3rdStg_lineSpace.setVisibility(View.GONE);
						mLocationText_4thStg.setVisibility(View.GONE);
						mLocationSize_4thStg.setVisibility(View.GONE);
						mLocationText_4thStg_lineSpace.setVisibility(View.GONE);
					}
				}
			}
		}

	}
	
    private void popupNoti() {
        // The manager is fetched from Global on each call, so an instance replaced through
        // createMtpManager is picked up.
        mtpManager = mGlobal.getMtpManager();
        Set<String> deviceSet = mtpManager.getMtpDescList().keySet();
        
        // The notice appears only when at least one MTP device is listed. One Toast object is
        // created lazily and reused, so repeated taps reshow it instead of building new toasts.
        if (deviceSet.size() > 0) {
        	if( mToast == null )
        		mToast = Toast.makeText(this, R.string.mtp_check, Toast.LENGTH_SHORT);
        	if( mToast != null ) {
                mToast.setText(R.string.mtp_check);
                mToast.show();
        	}
        }
    }
}
