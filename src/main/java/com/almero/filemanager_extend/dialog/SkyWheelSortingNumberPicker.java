/*
 * A LinearLayout that inflates a layout holding an EditText, where it shows mDisplayedValues[value
 * - min] or, failing that, the number itself. While the picker is enabled it takes every touch
 * from its children. On ACTION_UP it decides between a tap and a swipe, and changeValueBy moves
 * the value around the min..max ring. The listener hears only about real changes. setMinValue and
 * setMaxValue pull the current value into range, and every setter refreshes the text.
 */
package com.almero.filemanager_extend.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.almero.filemanager_extend.R;

/**
 * One wheel of SkyWheelSortingPicker. It shows the displayed value of the current index; a swipe
 * up or a tap on the lower half turns it to the next value, a swipe down or a tap on the upper
 * half to the previous one, wrapping around at the ends.
 */
public class SkyWheelSortingNumberPicker extends LinearLayout {

	public interface OnValueChangeListener {
		void onValueChange(SkyWheelSortingNumberPicker picker, int oldVal, int newVal);
	}

	private EditText mInput;
	private String[] mDisplayedValues;
	private int mMinValue;
	private int mMaxValue;
	private int mValue;
	private OnValueChangeListener mOnValueChangeListener;
	/**
	 * The Y of the last ACTION_DOWN. ACTION_UP compares against it to tell a tap from a swipe and
	 * to pick the half that was tapped.
	 */
	private float mDownY;

	public SkyWheelSortingNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.scrolling_sorting_picker_with_selector_wheel, this, true);
		mInput = (EditText) findViewById(R.id.sortingpicker_input);
	}

	public void setMinValue(int minValue) {
		mMinValue = minValue;
		// This raises the value only up to the new minimum. Nothing checks that min <= max.
		setValue(Math.max(mValue, minValue));
	}

	public void setMaxValue(int maxValue) {
		mMaxValue = maxValue;
		// Lowers the value only down to the new maximum.
		setValue(Math.min(mValue, maxValue));
	}

	public void setDisplayedValues(String[] displayedValues) {
		mDisplayedValues = displayedValues;
		updateInput();
	}

	public void setValue(int value) {
		mValue = value;
		updateInput();
	}

	public void setOnValueChangedListener(OnValueChangeListener listener) {
		mOnValueChangeListener = listener;
	}

	private void updateInput() {
		// The index is relative to min. With min 1 and value 3, for example, displayedValues[2] is
		// shown.
		int index = mValue - mMinValue;
		// With no labels, or an index outside the array, the raw number is shown instead.
		if (mDisplayedValues != null && index >= 0 && index < mDisplayedValues.length)
			mInput.setText(mDisplayedValues[index]);
		else
			mInput.setText(String.valueOf(mValue));
	}

	private void changeValueBy(int steps) {
		// count must be positive, that is max >= min, or floorMod divides by zero. Example: with
		// min 0 and max 4, value 4 plus 1 step gives floorMod(5, 5) = 0, and value 0 minus 1 step
		// gives floorMod(-1, 5) = 4.
		int count = mMaxValue - mMinValue + 1;
		int oldVal = mValue;
		setValue(mMinValue + Math.floorMod(mValue - mMinValue + steps, count));
		// The listener is not called when the ring brings the value back to where it started, for
		// example 5 steps on a ring of 5.
		if (oldVal != mValue && mOnValueChangeListener != null)
			mOnValueChangeListener.onValueChange(this, oldVal, mValue);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While enabled, the whole gesture is taken from the EditText, so every event reaches
		// onTouchEvent below.
		return isEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			// Returning true on DOWN keeps the later MOVE and UP events of the gesture coming to
			// this view.
			return true;
		case MotionEvent.ACTION_UP:
			float dy = event.getY() - mDownY;
			// A move shorter than the system touch slop counts as a tap.
			if (Math.abs(dy) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				// The half is judged by where the finger went down, not where it lifted.
				changeValueBy(mDownY < getHeight() / 2f ? -1 : 1);
				performClick();
			} else {
				// One step is taken per EditText height moved, with at least one. For example,
				// with an input 100 px high, dy = -250 gives 2 steps. max(1, height) avoids a
				// division by zero before layout.
				int steps = Math.max(1, (int) (Math.abs(dy) / Math.max(1, mInput.getHeight())));
				// Negative dy is an upward swipe, which moves forward.
				changeValueBy(dy < 0 ? steps : -steps);
			}
			return true;
		}
		// MOVE and CANCEL are consumed but change nothing.
		return true;
	}
}
