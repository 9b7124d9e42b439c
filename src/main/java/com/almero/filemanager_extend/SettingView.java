/*
 * Shows the settings screen. Three table rows toggle the detail, file extension and hidden-file
 * settings, and a fourth row opens the init dialog from Dialogs. onCreate loads the layout, sets
 * up the action bar, creates SettingDB and Dialogs, then wires the rows and fills the checkboxes
 * from the stored values. The checkboxes themselves are not clickable: tapping a row flips its
 * checkbox and writes the new state straight to SettingDB. mIsDialogShown is set when the dialog
 * opens and cleared by the dialog's dismiss listener, so only one init dialog opens at a time.
 */
package com.almero.filemanager_extend;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TableRow;

public class SettingView extends Activity {
   
    private CheckBox fonly_CheckBox = null;
    private CheckBox file_CheckBox = null;
    private CheckBox show_CheckBox = null;
    private ScrollView mSettingView = null;
    private TableRow init_TR = null;
    private TableRow view_TR = null;
    private TableRow sort_TR = null;
    private TableRow fonly_listview_TR = null;
    private TableRow file_extensions_TR = null;
    private TableRow show_hidden_TR = null;
    private SettingDB setDB = null;
    
    private ActionBar sActionBar = null;
    /**
     * Set when the init dialog opens and cleared only by the dismiss listener, so taps on the init
     * row are ignored while the dialog is showing.
     */
    private boolean mIsDialogShown = false;
    Dialogs mDialogs = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_fm);
        
        sActionBar = getActionBar();
        initActionBar();
        // SettingDB gets the application context, while Dialogs gets this activity together with
        // the same SettingDB instance.
        setDB = new SettingDB(getApplicationContext());
        mDialogs = new Dialogs(SettingView.this, setDB, SettingView.this);
        mDialogs.setOnDismissListener(new Dialogs.OnDlgDismissListener() {
            @Override
            public void onDismiss() {
                mIsDialogShown = false;
            }
        });
        
        // The widgets have to be looked up before applyPage runs, because applyPage calls methods
        // on the checkboxes.
        getWidgets();
        applyPage();
    }

    @Override
    protected void onDestroy() {
        // Drops the references to views and helpers before the window's decor view is passed to
        // RecycleUtils.
        if (fonly_CheckBox != null)
            fonly_CheckBox = null;
        if (file_CheckBox != null)
            file_CheckBox = null;
        if (show_CheckBox != null)
            show_CheckBox = null;
        if (mSettingView != null)
            mSettingView = null;
        if (init_TR != null)
            init_TR = null;
        if (view_TR != null)
            view_TR = null;
        if (sort_TR != null)
            sort_TR = null;
        if (fonly_listview_TR != null)
            fonly_listview_TR = null;
        if (file_extensions_TR != null)
            file_extensions_TR = null;
        if (show_hidden_TR != null)
            show_hidden_TR = null;
        if (setDB != null)
            setDB = null;
        if (sActionBar != null)
            sActionBar = null;
        if (mDialogs != null) {
            mDialogs = null;
        }

        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        System.gc();
        super.onDestroy();
    }
    
    private void getWidgets() {
        mSettingView = (ScrollView)findViewById(R.id.setting_settings_fm);
        
        init_TR = (TableRow)findViewById(R.id.tr_initial);
        init_TR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores repeated taps until the open dialog has been dismissed.
                if (!mIsDialogShown) {
                    mDialogs.showInitDialog();
                    mIsDialogShown = true;
                }
            }
        });
        
        fonly_listview_TR = (TableRow)findViewById(R.id.tr_fonly_listview);
        fonly_listview_TR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row handles the tap, and clicks on the checkbox are turned off below, so the
                // checked state changes in only one place.
                checkCB(fonly_CheckBox);
                // Stores the flipped state, which SettingDB commits at once.
                setDB.setProperty_Detail(fonly_CheckBox.isChecked());
            }
        });        
        fonly_CheckBox = (CheckBox)findViewById(R.id.cb_fonly_listview);
        // The row's listener refers to this field only when it runs, so assigning it after the
        // listener is set is enough.
        fonly_CheckBox.setClickable(false);
        
        file_extensions_TR = (TableRow)findViewById(R.id.tr_file_extensions);
        file_extensions_TR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCB(file_CheckBox);
                setDB.setProperty_FileExtension(file_CheckBox.isChecked());
            }
        });
        file_CheckBox = (CheckBox)findViewById(R.id.cb_file_extensions);
        file_CheckBox.setClickable(false);
        
        show_hidden_TR = (TableRow)findViewById(R.id.tr_show_hidden);
        show_hidden_TR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCB(show_CheckBox);
                setDB.setProperty_Hidden(show_CheckBox.isChecked());
            }
        });        
        show_CheckBox = (CheckBox)findViewById(R.id.cb_show_hidden);
        show_CheckBox.setClickable(false);
    }
    
    void applyPage() {
        getResources().getStringArray(R.array.view);
        getResources().getStringArray(R.array.values);
        getResources().getStringArray(R.array.type);
        
        // Shows the stored values. setChecked here does not write back, because only the row
        // listeners call the setters.
        fonly_CheckBox.setChecked(setDB.getProperty_Detail());
        file_CheckBox.setChecked(setDB.getProperty_FileExtensionValue());
        show_CheckBox.setChecked(setDB.getProperty_Hidden());
    }
    
    private void initActionBar() {
        sActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        sActionBar.setTitle(R.string.settings);
        sActionBar.setDisplayHomeAsUpEnabled(true);
   }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       // Returns true for every item, so every menu item counts as handled. Only the home button
       // finishes the activity.
       super.onOptionsItemSelected(item);
       switch (item.getItemId()) {
       case android.R.id.home :
           finish();
          break;
       default :
          break;
       }
       return true;
    }

    /**
     * Sets checked and selected to the same value, so the two states stay matched. For example, an
     * unchecked box becomes both checked and selected.
     */
    public void checkCB(CheckBox cb) {
        if (cb.isChecked()) {
            cb.setSelected(false);
            cb.setChecked(false);
        } else {
            cb.setSelected(true);
            cb.setChecked(true);
        }
    }
}
