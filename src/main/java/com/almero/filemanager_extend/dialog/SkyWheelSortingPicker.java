package com.almero.filemanager_extend.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.almero.filemanager_extend.R;

import java.util.Locale;

/**
 * Two-wheel picker: the main wheel chooses a sort type and the sub wheel shows the options for
 * that type. Values are 0-based indices into the helper's label arrays.
 */
public class SkyWheelSortingPicker extends FrameLayout {
	private static final String TAG = "SkyWheelSortingPicker";
	private static final boolean DEFAULT_ENABLED_STATE = true;
	private static final int INPUT_LENGTH_TWO = 2;


	private SkyWheelSortingNumberPicker mMainPicker;
	private SkyWheelSortingNumberPicker mSubPicker;

	private EditText mMainInput;
	private EditText mSubInput;
    
	private SkyWheelSortingPickerHelper mHelper;
	
	private int mCurrentMainType;
	private int mCurrentSubType;

	private boolean mIsEnabled = DEFAULT_ENABLED_STATE;

	private OnSortChangedListener mOnSortChangedListener;


	private Locale mCurrentLocale;

	/**
      * The callback interface used to indicate the sort selection has been adjusted.
      */
	public interface OnSortChangedListener {

        /**
           * @param view The view associated with this listener.
           * @param mainType The current main sort type.
           * @param subType The current sub sort type.
           */
		void onSortChanged(SkyWheelSortingPicker view, int mainType, int subType);
	}

    /**
     * A no-op callback used in the constructor to avoid null checks later in
     * the code.
     */
	private static final OnSortChangedListener NO_OP_CHANGE_LISTENER = new OnSortChangedListener() {
		public void onSortChanged(SkyWheelSortingPicker view, int mainType, int subType) {
		}
	};

	/**
     * Constructor used when instantiating an instance through a layout or xml
     * file.
     * 
     * @param ctx The context of the application.
     * @param attrs The attribtue set to use.
     */
	public SkyWheelSortingPicker(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);

		init(ctx, attrs);
	}

	public SkyWheelSortingPicker(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);

		init(ctx, attrs);
	}

    /**
     * Constructor used when instantiating an instance through code.
     * 
     * @param context The context of the application.
     */
	public SkyWheelSortingPicker(Context context) {
		this(context, null);
	}

	private void init(Context context, AttributeSet attrs) {
		
        // initialization based on locale
		setCurrentLocale(Locale.getDefault());

        // process style attributes
		TypedArray attributesArray = context.obtainStyledAttributes(attrs,
                                    R.styleable.NumberPicker);
		// Index 0 of the NumberPicker styleable may supply a layout; otherwise the default sorting
		// layout is inflated.
		int layoutResourceId = attributesArray.getResourceId(R.styleable.NumberPicker_internalLayout,
				R.layout.scrolling_sorting_picker_holo);
		attributesArray.recycle();

		mHelper = new SkyWheelSortingPickerHelper(context);

        // inflate and distribute inflated children
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(layoutResourceId, this, true);

		mMainPicker = (SkyWheelSortingNumberPicker) findViewById(R.id.main);
		// A main-type change swaps the sub wheel's labels, so the sub options always belong to the
		// selected main type.
		mMainPicker.setOnValueChangedListener(new SkyWheelSortingNumberPicker.OnValueChangeListener() {
			public void onValueChange(SkyWheelSortingNumberPicker picker,
					int oldVal, int newVal) {
				Log.e(TAG, "onValueChange : oldVal"+oldVal+"newVal"+newVal);
				updateInputState();
				setCurrentMainType(newVal);
				updateCurrentSubType(newVal);
			}
		});
		mMainInput = (EditText) mMainPicker.findViewById(R.id.sortingpicker_input);
		// No keyboard input and no focus: values can be chosen only by scrolling the wheels.
		mMainInput.setInputType(InputType.TYPE_NULL);
		mMainInput.setFocusable(false);

		mSubPicker = (SkyWheelSortingNumberPicker) findViewById(R.id.sub);
		mSubPicker.setOnValueChangedListener(new SkyWheelSortingNumberPicker.OnValueChangeListener() {
			public void onValueChange(SkyWheelSortingNumberPicker spinner,
					int oldVal, int newVal) {
				updateInputState();
				setCurrentSubType(newVal);
			}
		});
		mSubInput = (EditText) mSubPicker.findViewById(R.id.sortingpicker_input);
		mSubInput.setInputType(InputType.TYPE_NULL);
		mSubInput.setFocusable(false);


        // set the listener
		setOnSortChangedListener(NO_OP_CHANGE_LISTENER);

		if (!isEnabled()) {
			setEnabled(false);
		}

        // If not explicitly specified this view is important for accessibility.
		if (getImportantForAccessibility() == IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
			setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
		}
	}

	/**
	 * Must run before setInitMaxValue(), because the helper's counts and labels depend on the
	 * dialog type.
	 */
	public void setInitSortDlgType(int nSortDlgType){
		mHelper.setSortDlgType(nSortDlgType);
	}

	/**
	 * Maximum values are count - 1 because wheel values are indices. The sub wheel starts with the
	 * labels for main type 0.
	 */
	public void setInitMaxValue() {
		
		mMainPicker.setMinValue(0);
		mMainPicker.setMaxValue(mHelper.getMainMaxValue()-1);
		mMainPicker.setDisplayedValues(mHelper.getTypeMainTexts());

		mSubPicker.setMinValue(0);
		mSubPicker.setMaxValue(mHelper.getSubMaxValue()-1);
		mSubPicker.setDisplayedValues(mHelper.getSubTypeText(0));

	}


	/**
	 * The sub labels for the given main type are set before the sub value, so the value indexes
	 * the right label list. Each setter here notifies the listener, so it fires twice.
	 */
	public void setInitValue(int nMainTypeValue, int nSubTypeValue) {

		mMainPicker.setValue(nMainTypeValue);
		setCurrentMainType(nMainTypeValue);

		mSubPicker.setDisplayedValues(mHelper.getSubTypeText(nMainTypeValue));
		mSubPicker.setValue(nSubTypeValue);
		setCurrentSubType(nSubTypeValue);

	}
	
	/**
	 * Only main types 0 to 3 change the sub labels; any other value leaves the current labels in
	 * place.
	 */
	private void updateCurrentSubType(int CurrentMainType) {
	    
		Log.e(TAG, "updateCurrentSubType: CurrentMainType " +CurrentMainType);

		switch (CurrentMainType) {
		case SkyWheelSortingPickerHelper.TYPE_MAIN_NAME:
			mSubPicker.setDisplayedValues(mHelper.getSubTypeText(CurrentMainType));
			break;
		case SkyWheelSortingPickerHelper.TYPE_MAIN_DATE:
			mSubPicker.setDisplayedValues(mHelper.getSubTypeText(CurrentMainType));
			break;
		case SkyWheelSortingPickerHelper.TYPE_MAIN_SIZE:
			mSubPicker.setDisplayedValues(mHelper.getSubTypeText(CurrentMainType));
			break;
		case SkyWheelSortingPickerHelper.TYPE_MAIN_TYPE:
			mSubPicker.setDisplayedValues(mHelper.getSubTypeText(CurrentMainType));
			break;

		default:
			break;
		}
		mSubPicker.invalidate();
		
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Returns early when unchanged, so the child wheels are not re-enabled or re-disabled
		// needlessly.
		if (mIsEnabled == enabled) {
			return;
		}
		super.setEnabled(enabled);
		mSubPicker.setEnabled(enabled);
		mMainPicker.setEnabled(enabled);
		mIsEnabled = enabled;
	}

	@Override
	public boolean isEnabled() {
		return mIsEnabled;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setCurrentLocale(newConfig.locale);
	}

    /*
     * Set the current locale.
     * 
     * @param locale The current locale.
     */
	private void setCurrentLocale(Locale locale) {
		if (locale.equals(mCurrentLocale)) {
			return;
		}

		mCurrentLocale = locale;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		return new SavedState(superState, getCurrentMainType(),
				getCurrentSubType());
	}

	/**
	 * The stored types are reapplied to both wheels and their sub labels, and each setter
	 * notifies the listener.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		setInitValue(ss.getMainType(), ss.getSubType());
	}

    /**
     * Set the callback that indicates the sort selection has been adjusted.
     * 
     * @param onSortChangedListener the callback.
     */
	public void setOnSortChangedListener(OnSortChangedListener onSortChangedListener) {
		mOnSortChangedListener = onSortChangedListener;
	}

    /**
     * @return The current main sort type.
     */
	public int getCurrentMainType() {
		return mCurrentMainType;
	}

    /**
     * @return The current sub sort type.
     */
	public int getCurrentSubType() {
		return mCurrentSubType;
	}


	/**
     * Set the current main sort type.
     */
	public void setCurrentMainType(int currentMainType) {
		mCurrentMainType = currentMainType;
		onSortChanged();
	}

    /**
     * Set the current sub sort type.
     */
	public void setCurrentSubType(int currentSubType) {
		mCurrentSubType = currentSubType;
		onSortChanged();
	}

	@Override
	public int getBaseline() {
		return mMainPicker.getBaseline();
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(
			AccessibilityEvent event) {
		// Returning true without dispatching to children means only this view fills the event.
		onPopulateAccessibilityEvent(event);
		return true;
	}

	@Override
	public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
		super.onPopulateAccessibilityEvent(event);

	}

	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);

		event.setClassName(SkyWheelSortingPicker.class.getName());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);

		info.setClassName(SkyWheelSortingPicker.class.getName());
	}

	/**
	 * Every type change sends a TYPE_VIEW_SELECTED accessibility event before the listener is
	 * called.
	 */
	private void onSortChanged() {
		sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
		if (mOnSortChangedListener != null) {
			mOnSortChangedListener.onSortChanged(this, getCurrentMainType(),
					getCurrentSubType());
		}
	}
	/**
	 * Hides the soft keyboard if either wheel holds it while a value scrolls.
	 */
	private void updateInputState() {

		// Make sure that if the user changes the value and the IME is active
        // for one picker that the IME is in the correct state for the other
        // picker.
		InputMethodManager inputMethodManager = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			if (inputMethodManager.isActive(mMainPicker)) {
				mMainPicker.clearFocus();
				inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
			} else if (inputMethodManager.isActive(mSubInput)) {
				mSubInput.clearFocus();
				inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		}
	}

	/**
     * Class for managing state storing/restoring.
     */
	private static class SavedState extends View.BaseSavedState  {
		private final int mMainType;
		private final int mSubType;
		
		private SavedState(Parcelable superState, int mainType, int subType)
		{
			super(superState);
			mMainType = mainType;
			mSubType = subType;
		}

		private SavedState(Parcel in) {
			super(in);
			mMainType = in.readInt();
			mSubType = in.readInt();
		}

		public int getMainType() {
			return mMainType;
		}
		public int getSubType() {
			return mSubType;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(mMainType);
			dest.writeInt(mSubType);
		}

		@SuppressWarnings("all") // suppress unused and hiding
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
