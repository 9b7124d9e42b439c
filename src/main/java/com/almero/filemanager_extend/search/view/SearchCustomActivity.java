/*
 * Builds a custom search: it collects a name fragment, a comma-separated file-type list, a search
 * location chosen in a spinner and a subdirectory flag, then returns them to the caller. onCreate
 * reads the launching intent (currentDir, currentSearchText, fileTypeEdit, isCollectionAPK) and
 * runs the setup methods in a fixed order. Both edit fields feed one TextWatcher, which keeps OK
 * disabled while both are empty. OK packs the four values into the result intent with RESULT_OK,
 * and Cancel returns RESULT_CANCELED. APK collection mode preloads the file type and forces the
 * all-directories location.
 */
package com.almero.filemanager_extend.search.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.almero.filemanager_extend.Global;
import com.almero.filemanager_extend.R;
import com.almero.filemanager_extend.RecycleUtils;
import com.almero.filemanager_extend.view.CustomToast;
import com.almero.filemanager_extend.view.ExSpinner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Custom Search activity on SearchView
 * used Spinner, EditText, CheckBox, Button
 *<br> Result list<br>
 * nameContainEdit : String: 검색어<br>
 * fileTypeEdit : String: 파일 형식<br>
 * spinner : Int: Spinner 에서 선택한 값<br>
 * isRecursive : Boolean: 하위 폴더 검색 여부
 * 
 */
public class SearchCustomActivity extends Activity {

	/**
	 * These values are sent back in the "spinner" extra, one per SpinnerItem. The caller therefore
	 * gets the chosen location rather than the list position, which shifts depending on which
	 * storages exist.
	 */
	public static final int SEARCH_IN_ALL_DIR = 0;
	public static final int SEARCH_IN_INTERNAL = 1;
	public static final int SEARCH_IN_MICRO_SD = 2;
	public static final int SEARCH_IN_OTG_STORAGE = 3;
	public static final int SEARCH_IN_CUR_ONLY = 4;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setTitle(R.string.customize);
		setContentView(R.layout.search_custom_view);

		global = (Global) getApplicationContext();
		currentDir = getIntent().getStringExtra("currentDir");
		
		// The order matters: setupOKButton calls enableCheckForOKButton, which reads both edit
		// fields, so those fields are set up first. textWatcher and filterAlphaNum are
		// instance-field initializers, so they already exist here even though they are declared
		// further down.
		setupNameContentEdit();
		setupFiletypeEdit();
		setupSpinner();
		setupCancelButton();
		setupOKButton();
		setupCheckBox();
	}
	
	@Override
	protected void onDestroy() {
		if (nameContainEdit != null) {
			nameContainEdit = null;
		}
		if (fileTypeEdit != null) {
			fileTypeEdit = null;
		}
		if (searchDirSpinner != null) {
			searchDirSpinner = null;
		}
		if (isRecursiveCheckBox != null) {
			isRecursiveCheckBox = null;
		}
		if (okButtonView != null) {
			okButtonView = null;
		}
		if (global != null) {
			global = null;
		}
		if (fileTypeFilterToast != null) {
			fileTypeFilterToast = null;
		}
		// Once the held references are cleared, the window's view tree is handed to RecycleUtils
		// and a collection is requested before the superclass teardown.
		RecycleUtils.recursiveRecycle( this.getWindow().getDecorView() );
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		searchDirSpinner.dismiss();
	}

	//
	// ================ setup for each components =================
	//
	/**
	 * Spinner setting
	 */
	private ExSpinner searchDirSpinner;
	private void setupSpinner() {
		searchDirSpinner = (ExSpinner)findViewById(R.id.searchInSpinner);
		spinnerItemList = new ArrayList<SpinnerItem>();
		// Both branches build the same storage entries, with microSD and OTG added only when
		// present. Only a folder that is not a storage home adds a SEARCH_IN_CUR_ONLY entry,
		// labelled with its last path segment.
		if(global.getFileManager().isInternalHomeDir() || 
				global.getFileManager().isExternalHomeDir() ||
					global.getFileManager().isOTGHomeDir()) {
			// 선택한 폴더가 internal, external, OTG 의 최상위 폴더인경우,
			// 선택된 폴더를 아이템에 추가하지 않는다.
			spinnerItemList.add(new SpinnerItem(SEARCH_IN_ALL_DIR, getString(R.string.all_directories)));
			spinnerItemList.add(new SpinnerItem(SEARCH_IN_INTERNAL, getString(R.string.internal_memory)));
	    	if(global.getFileManager().isExistExternalHome()) {
	    		spinnerItemList.add(new SpinnerItem(SEARCH_IN_MICRO_SD, getString(R.string.microsd)));
	    	}
	    	if (global.getFileManager().isExistOTGHome()) {
	    		spinnerItemList.add(new SpinnerItem(SEARCH_IN_OTG_STORAGE, getString(R.string.otg_storage)));
	    	}
		}
		else {
			spinnerItemList.add(new SpinnerItem(SEARCH_IN_ALL_DIR, getString(R.string.all_directories)));
			spinnerItemList.add(new SpinnerItem(SEARCH_IN_INTERNAL, getString(R.string.internal_memory)));
	    	if(global.getFileManager().isExistExternalHome()) {
	    		spinnerItemList.add(new SpinnerItem(SEARCH_IN_MICRO_SD, getString(R.string.microsd)));
	    	}
	    	if (global.getFileManager().isExistOTGHome()) {
	    		spinnerItemList.add(new SpinnerItem(SEARCH_IN_OTG_STORAGE, getString(R.string.otg_storage)));
	    	}
	    	spinnerItemList.add(new SpinnerItem(SEARCH_IN_CUR_ONLY, lastFolderNameFrom(currentDir)));
		}
	    // Apply the adapter to the spinner
	    searchDirSpinner.setAdapter(
	    		new ArrayAdapter<SpinnerItem>(this, 
	    								android.R.layout.simple_spinner_dropdown_item, 
	    								spinnerItemList));
	    // Picking all directories forces the recursive box on and locks it, while any other entry
	    // checks it but leaves it editable. The listener reads isRecursiveCheckBox, which
	    // setupCheckBox assigns later in onCreate, so that must happen before the first selection
	    // callback arrives.
	    searchDirSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(spinnerItemList.get(position).isAllDirectory()) {
					isRecursiveCheckBox.setChecked(true);
					isRecursiveCheckBox.setEnabled(false);
				}
				else {
					isRecursiveCheckBox.setChecked(true);
					isRecursiveCheckBox.setEnabled(true);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
	    });
	    // Hides the keyboard when the spinner is touched. Returning false keeps normal touch
	    // handling, so the dropdown still opens.
	    searchDirSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchDirSpinner.getWindowToken(), 0);
				return false;
			}});
	    
	    // Preselects the entry for where the user is: a storage home picks its matching storage
	    // item, and any other folder picks the current-only item. For example, on the microSD home
	    // with no OTG, the list is all, internal, microSD, so index 2 is chosen.
	    if(global.getFileManager().isInternalHomeDir()) {
	    	for(int i=0; i<spinnerItemList.size(); i++) {
	    		if(spinnerItemList.get(i).isInternalHome()) {
	    			searchDirSpinner.setSelection(i);
	    			break;
	    		}
	    	}
	    }
	    else if(global.getFileManager().isExternalHomeDir()) {
	    	for(int i=0; i<spinnerItemList.size(); i++) {
	    		if(spinnerItemList.get(i).isExternalHome()) {
	    			searchDirSpinner.setSelection(i);
	    			break;
	    		}
	    	}
	    }
	    else if(global.getFileManager().isOTGHomeDir()) {
	    	for(int i=0; i<spinnerItemList.size(); i++) {
	    		if(spinnerItemList.get(i).isOTGStorageHome()) {
	    			searchDirSpinner.setSelection(i);
	    			break;
	    		}
	    	}
	    }
	    else {
	    	for(int i=0; i<spinnerItemList.size(); i++) {
	    		if(spinnerItemList.get(i).isCurrentOnly()) {
	    			searchDirSpinner.setSelection(i);
	    			break;
	    		}
	    	}
	    }
	    
	    // APK collection: search in all directories
	    boolean isCollectionAPK = getIntent().getBooleanExtra("isCollectionAPK", false);
	    // This runs after the default choice, so APK collection mode ends on the all-directories
	    // entry, which both branches add.
	    if(isCollectionAPK) {
	    	for(int i=0; i<spinnerItemList.size(); i++) {
	    		if(spinnerItemList.get(i).isAllDirectory()) {
	    			searchDirSpinner.setSelection(i);
	    			break;
	    		}
	    	}
	    }
	} // spinner setting 
	
	/**
	 * Cancel button setting
	 */
	private void setupCancelButton() {
		Button cancelButtonView = (Button)findViewById(R.id.searchCancelBtn);
		cancelButtonView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent intent = new Intent();	
				// The result carries an empty intent with RESULT_CANCELED, so the caller receives
				// no criteria.
				setResult(RESULT_CANCELED, intent);
				
				finish();	
			}
		});	
	} // cancel button setting 
	
	/**
	 * OK Button setting
	 */
	private void setupOKButton() {
		okButtonView = (Button)findViewById(R.id.searchOKBtn);
		// Sets the initial enabled state from the prefilled text before any edit happens.
		enableCheckForOKButton();
		okButtonView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent intent = new Intent();
				intent.putExtra("nameContainEdit", nameContainEdit.getText().toString());
				intent.putExtra("fileTypeEdit", fileTypeEdit.getText().toString());
				// The selected position is mapped back through spinnerItemList, the same list
				// given to the adapter, so the two sets of positions match.
				intent.putExtra("spinner", spinnerItemList.get(searchDirSpinner.getSelectedItemPosition()).getSpinnerValue()); // spinner 저장 어떤 항목이 선택되어 있는지 데이터를 전송
				intent.putExtra("isRecursive", isRecursiveCheckBox.isChecked());
				setResult(RESULT_OK, intent);	
				
				finish();	
			}
		});	
	} // OK Button setting
	
	/**
	 * include name content edit text setting
	 */
	private EditText nameContainEdit;
	private Button okButtonView;
	private void setupNameContentEdit() {
		nameContainEdit = (EditText)findViewById(R.id.nameContentEdit);
		// The text is set before the filters are installed, so the prefilled search text is not
		// passed through them. Later typing is limited by the file-name filter and a 250-character
		// cap.
		nameContainEdit.setText(getIntent().getStringExtra("currentSearchText"));
		nameContainEdit.addTextChangedListener(textWatcher);
		
		InputFilter[] filters = new InputFilter[2];
		filters[0] = global.getFileManager().fileNameFilter;
		filters[1] = new InputFilter.LengthFilter(250);
		nameContainEdit.setFilters(filters);
		
		moveToEndCursor(nameContainEdit);
	} // name content edit text setting
	
	/**
	 * sub search setting (file type)
	 */
	private Global global;
	private EditText fileTypeEdit;
	private CustomToast fileTypeFilterToast;
	private List<SpinnerItem> spinnerItemList;
	private String currentDir;
	private void setupFiletypeEdit() {
		fileTypeEdit = (EditText)findViewById(R.id.fileTypeEdit);
		boolean isCollectionAPK = getIntent().getBooleanExtra("isCollectionAPK", false);
		if(isCollectionAPK) {
			// APK collection mode forces the type to APK and ignores any fileTypeEdit extra that
			// was passed in.
			fileTypeEdit.setText("APK");
		}
		else {
			fileTypeEdit.setText(getIntent().getStringExtra("fileTypeEdit"));
		}
		
		InputFilter[] inputFilters = new InputFilter[2];
		inputFilters[0] = filterAlphaNum;
		inputFilters[1] = new InputFilter.LengthFilter(250);
		fileTypeEdit.setFilters(inputFilters);
		
		fileTypeEdit.addTextChangedListener(textWatcher);
		moveToEndCursor(fileTypeEdit);
	} // sub search setting
	
	private void enableCheckForOKButton() {
		// OK is disabled only when both fields are empty; for example, an empty name with the type
		// "pdf" enables it.
		if(fileTypeEdit.getText().toString().equals("") && 
				nameContainEdit.getText().toString().equals("")) {
			okButtonView.setEnabled(false);
			okButtonView.setTextColor(getResources().getColor(R.color.search_custom_activity_ok_button_disabled));
		}
		else {
			okButtonView.setEnabled(true);
			okButtonView.setTextColor(getResources().getColor(R.color.search_custom_activity_ok_button));
		}
	}
	
	/**
	 * checkbox for include subdirectory
	 */
	private CheckBox isRecursiveCheckBox;
	private void setupCheckBox() {
		// checkbox setting
		isRecursiveCheckBox = (CheckBox) findViewById(R.id.recursiveCheckBox);
		boolean isCollectionAPK = getIntent().getBooleanExtra("isCollectionAPK", false);
		if(isCollectionAPK) {
			// APK collection mode starts the box unchecked; other launches keep the state from the
			// layout.
			isRecursiveCheckBox.setChecked(false);
		}
		
		// Hides the keyboard the same way as the spinner does. Returning false lets the tap still
		// toggle the box.
		isRecursiveCheckBox.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(isRecursiveCheckBox.getWindowToken(), 0);
				return false;
			}});
	
	} // checkbox setting
	
	//
	// ================ Methods =================
	//
	/**
	 * make end cursor set at end of string on the EditText 
	 * @param editText
	 */
	private void moveToEndCursor( EditText editText ) {
		CharSequence text = editText.getText();    
	    // Empty text needs no move. Otherwise the cursor goes after the last character; for
	    // example, "pdf" gives setSelection(3).
	    if (text != null && text.length() != 0) {      
	        editText.setSelection(text.length());    
	    }  
	}
	
	/**
	 * Filter for alphanumeric
	 */
	private InputFilter filterAlphaNum = new InputFilter() {
		  // The whole source must match: one or more word characters or characters from the listed
		  // Unicode ranges. A pasted chunk containing a single symbol therefore fails as a whole.
		  private final Pattern textPattern = Pattern.compile("^[\\w\u3131-\u3163\uac00-\ud7a3]+$");
	  
	      @Override
	      public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	        if (textPattern.matcher(source).matches() == false) {
				// A space or comma becomes a separator comma, but it is dropped when the field is
				// empty or already ends in a comma. For example, typing a space after "jpg" gives
				// "jpg,", and a second space adds nothing. The check looks at the end of dest, not
				// at the cursor position.
				if(source.toString().equals(" ") || source.toString().equals(",")) {
					if(dest.length() == 0) {
						return "";
					}
					else if(dest.length() > 0 && 
							dest.subSequence(dest.length()-1, dest.length()).toString().equals(",")) {
						return "";
					}
					else {
						return ",";
					}
				}
				else {
					// Any other input that does not match is dropped. A deletion has an empty
					// source, which also fails the pattern, but returning "" for it gives the same
					// result as the deletion itself. The length check keeps the toast from showing
					// in that case.
					if(fileTypeFilterToast == null) {
						// The toast is created once, lazily, on the application context and reused
						// for later rejections, including the first deletion.
						fileTypeFilterToast = new CustomToast(global);
					}
					if(source.length() != 0) {
						fileTypeFilterToast.setText( global.getString(R.string.cannot_contain_symbols) );
						fileTypeFilterToast.show();
					}
		          return "";
				}
	        }
	        // Returning null keeps the source as typed.
	        return null;
	      }
	}; // Filter for alphanumeric
	
	/**
	 * Catch the event for ok button enable/disable
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			// This watcher is attached to both edit fields, so OK follows changes in either one.
			enableCheckForOKButton();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
	}; // text watcher 
	
	private String lastFolderNameFrom( String from ) {
		String lastFolderName;
		// Takes the text after the last slash; for example, "/storage/emulated/0/Download" gives
		// "Download". A trailing slash or no slash gives an empty label. currentDir must be
		// non-null here.
		if(!(from.lastIndexOf("/") == -1)) {
			lastFolderName = from.substring(from.lastIndexOf("/")+1, from.length());
		}
		else lastFolderName = "";
		return lastFolderName;
	}
}
