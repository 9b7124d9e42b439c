/*
 * Extends the platform SearchView so that its inner query field is found once, restyled, and wired
 * to the app's search logic. On construction, traverseView walks the child views to capture the
 * query field and EditText and to recolor them. The constructor then hooks up the focus, touch,
 * editor-action and query listeners. It also limits input with the file manager's name filter and
 * a 250-character cap. Submits and text changes go to the SearchModeHandler, but changes are
 * swallowed while the restore flag is set. Hints pass through getDecoratedHint, which may add a
 * search icon or keep the field unfocusable until it is touched.
 */
package com.almero.filemanager_extend.search.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.almero.filemanager_extend.Global;
import com.almero.filemanager_extend.MainView;
import com.almero.filemanager_extend.R;
import com.almero.filemanager_extend.search.engine.SearchModeHandler;

public class CustomSearchView extends SearchView implements View.OnFocusChangeListener, View.OnTouchListener, SearchView.OnQueryTextListener {
	
	/**
	 * Holds the last EditText that traverseView reaches. Keyboard, focus and touch handling all
	 * act on it, so the constructor needs the traversal to have found one.
	 */
	private EditText editText;
	private SearchAutoComplete mQueryTextView;
	private CharSequence mQueryHint;
	/**
	 * While this is true, onQueryTextChange reports changes as handled without telling searchMode,
	 * so text that is put back in code does not start a search.
	 */
	private boolean isRestore = false;
	private SearchModeHandler searchMode;

	public CustomSearchView(Context context, AttributeSet attrs, SearchModeHandler searchMode) {
		super(context, attrs);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		setLayoutParams(params);
		// This must run before the listener and filter setup below, which dereference the editText
		// and mQueryTextView found here.
		traverseView(this, 0);
		
		editText.setOnTouchListener(this);
		editText.setOnEditorActionListener( new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the Done action is consumed, and traverseView sets that action on the
				// field. Any other action returns false and gets default handling.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					hideKeyboard();
					handled = true;
				}
				return handled;
			}});
		setOnQueryTextFocusChangeListener(this);
		this.searchMode = searchMode;
		setOnQueryTextListener(this);
		
		InputFilter[] filters = new InputFilter[2];
		filters[0] = ((Global) context.getApplicationContext()).getFileManager().fileNameFilter;
		filters[1] = new InputFilter.LengthFilter(250);
		mQueryTextView.setFilters(filters);
	}
	
	public CustomSearchView(Context context, SearchModeHandler searchMode) {
		this(context, null, searchMode);
	}
	
	public void setQueryHint(CharSequence hint) {
		mQueryHint = hint;
		updateQueryHint();
	}
	
	public void setIconifiedByDefault(boolean iconified) {
		super.setIconifiedByDefault(iconified);
		updateQueryHint();
	}

	public void onFocusChange(View v, boolean hasFocus) {
		if(!hasFocus) {
			hideKeyboard();
		}
		else {
			showKeyboard();
		}
	}
	
	public void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}
	
	public void hideKeyboard() { 
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Undoes the unfocusable state that getDecoratedHint sets for a file-type hint, and
		// switches to the plain search hint. Returning false lets the touch still reach the field
		// so that it gains focus and places the cursor.
		if(editText.isFocusable() == false) {
			editText.setFocusable(true);
			editText.setFocusableInTouchMode(true);
			mQueryTextView.setHint( getDecoratedHint(getContext().getString(R.string.search)) );
		}
		return false;
	}
	
	public Editable getSearchText() {
		return editText == null ? null : editText.getText();
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		return searchMode.onQueryTextSubmit(query);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return isRestore ? true : searchMode.onQueryTextChange(newText);
	}
	
	public void setRestore(boolean restore) {
		isRestore = restore;
	}
	
	public boolean isRestore() {
		return isRestore;
	}
	
	private void updateQueryHint() {
		// The null check covers calls that arrive before the constructor's own traversal has
		// captured the query field.
		if(mQueryTextView == null) traverseView(this, 0);
		if(mQueryHint != null) {
			mQueryTextView.setHint( getDecoratedHint(mQueryHint) );
		}
		else {
			mQueryTextView.setHint( getDecoratedHint("") );
		}
	}
	
	private CharSequence getDecoratedHint(CharSequence hintText) {
        if (isIconfiedByDefault()) {
            // The three leading spaces leave room for the icon. The span from index 1 to 2
            // replaces the middle space, so one space pads each side of the icon.
            final SpannableStringBuilder ssb = new SpannableStringBuilder("   "); // for the icon
            ssb.append(hintText);
            if(hintText.toString().equals( getContext().getString(R.string.search) )) {
	            final Drawable searchIcon = getContext().getResources().getDrawable( R.drawable.ic_menu_search_holo_light );
	            // The icon is square and 25% larger than the text; for example, a 40px text size
	            // gives 50x50 bounds.
	            final int textSize = (int) (mQueryTextView.getTextSize() * 1.25);
	            searchIcon.setBounds(0, 0, textSize, textSize);
	            ssb.setSpan(new ImageSpan(searchIcon), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // file type hint: keep the field unfocusable until it is touched
            else if(hintText.toString().contains(getContext().getString(R.string.n_file_types).replace("%d", "")) 
                  && searchMode.getCollectionMode() != MainView.COLLECTION_APK) {
            	// The match removes the %d placeholder from the n_file_types string and tests for
            	// the fixed remainder, so the hint matches whatever count it shows. APK collection
            	// mode is excluded from this.
            	editText.setFocusable(false);
            	editText.setFocusableInTouchMode(false);
            }
            hintText = ssb;
        }
        // When the view is not iconified by default, the hint is returned without decoration.
        return hintText;
    }
	
	private void traverseView(View view, int depth) {
		// SearchAutoComplete is itself an EditText, so the same view is also caught by the
		// EditText branch below and can end up in both fields.
		if(view instanceof SearchAutoComplete) {
			mQueryTextView = (SearchAutoComplete)view;
		}
		// Recursion only goes into SearchView and LinearLayout containers; views inside any other
		// kind of layout are not visited.
		if(view instanceof android.widget.SearchView) {
			SearchView v = (SearchView) view;
			for(int i=0; i<v.getChildCount(); i++) {
				View childView = v.getChildAt(i);
				traverseView(childView, i);
			}
		}
		else if(view instanceof LinearLayout) {
			LinearLayout ll = (LinearLayout) view;
			for(int i=0; i<ll.getChildCount(); i++) {
				View childView = ll.getChildAt(i);
				traverseView(childView, i);
			}
		}
		else if(view instanceof EditText) {
			// EditText is tested before TextView because it is a TextView subclass; in the other
			// order the field would get only the TextView color and no Done action.
			editText = (EditText) view;
			((EditText)view).setTextColor(getContext().getResources().getColor(R.color.custom_search_view_edittext));
			((EditText)view).setHintTextColor(getContext().getResources().getColor(R.color.custom_search_view_hint));
			((EditText)view).setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
		else if(view instanceof TextView) {
			((TextView)view).setTextColor(getContext().getResources().getColor(R.color.custom_search_view_textview));
		}
		else if(view instanceof ImageView) {
			((ImageView)view).setImageResource( R.drawable.ic_menu_close_clear_cancel_light );
		}
	}
	
	/**
	 * Restores focusability in the same way as onTouch but leaves the hint alone, for callers that
	 * need the field editable without a touch.
	 */
	public void setFocusable() {
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
	}
}
