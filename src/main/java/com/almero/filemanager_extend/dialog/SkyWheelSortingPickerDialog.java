package com.almero.filemanager_extend.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.almero.filemanager_extend.R;

/**
 * Alert dialog wrapping SkyWheelSortingPicker. On OK it reports the picked main and
 * sub types through OnSortSetListener.
 */
public class SkyWheelSortingPickerDialog extends AlertDialog implements
		DialogInterface.OnClickListener, SkyWheelSortingPicker.OnSortChangedListener {

	/**
     * The callback interface used to indicate the user is done choosing the
     * sort options.
     */
	public interface OnSortSetListener {

        /**
         * @param view The view associated with this listener.
         * @param mainType The main sort type that was set.
         * @param subType The sub sort type that was set.
         */
		void onSortSet(SkyWheelSortingPicker view, int mainType, int subType);
	}

	private final SkyWheelSortingPicker mSortPicker;
	private final OnSortSetListener mCallback;


	private int mInitValueMainPicker;
	private int mInitValueSubPicker;
	
	/**
     * @param context Parent.
     * @param callBack How parent is notified.
     * @param nMainInitValue The initial main sort type.
     * @param nSubInitValue The initial sub sort type.
     * @param nSortDlgType The kind of sort dialog.
     */
	public SkyWheelSortingPickerDialog(Context context, OnSortSetListener callBack,
			int nMainInitValue, int nSubInitValue, int nSortDlgType){
		// Theme 0 uses the default dialog theme.
		this(context, 0, callBack, nMainInitValue, nSubInitValue, nSortDlgType);
	}

	public SkyWheelSortingPickerDialog(Context context,
			OnSortSetListener callBack) {
		// Starts with main type 0, sub type 0 and dialog type 0.
		this(context, 0, callBack, 0, 0, 0);
	}

	/**
     * @param context Parent.
     * @param theme the theme to apply to this dialog
     * @param callBack How parent is notified.
     * @param nMainInitVal The initial main sort type.
     * @param nSubInitVal The initial sub sort type.
     * @param nSortDlgType The kind of sort dialog.
     */
	public SkyWheelSortingPickerDialog(Context context, int theme,
			OnSortSetListener callBack, int nMainInitVal, int nSubInitVal, int nSortDlgType) {
		super(context, theme);

		mCallback = callBack;

		mInitValueMainPicker = nMainInitVal;
		mInitValueSubPicker  = nSubInitVal;

		setIcon(0);
		setTitle(context.getString(R.string.sorting_options));

		setButton(DialogInterface.BUTTON_POSITIVE,
				context.getText(R.string.ok), this);
		setButton(DialogInterface.BUTTON_NEGATIVE,
				context.getText(R.string.cancel), this);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater
				.inflate(R.layout.scrolling_sorting_picker_dialog, null);
		setView(view);
		mSortPicker = (SkyWheelSortingPicker) view.findViewById(R.id.sortingPicker);

		// Order matters: dialog type first, then ranges and labels, then the listener, then
		// initial values. The listener is set first, so this dialog receives the initial
		// notifications.
		mSortPicker.setInitSortDlgType(nSortDlgType);
		mSortPicker.setInitMaxValue();
		// Initialize state
		mSortPicker.setOnSortChangedListener(this);
		
		mSortPicker.setInitValue(mInitValueMainPicker, mInitValueSubPicker);

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fixes the window to the dimension resources. This runs after super.onCreate() so the
		// window exists.
		int skywheel_sorting_w = (int)getContext().getResources().getDimension(R.dimen.skywheel_sorting_w);
		int skywheel_sorting_h = (int)getContext().getResources().getDimension(R.dimen.skywheel_sorting_h);
		getWindow().setLayout(skywheel_sorting_w, skywheel_sorting_h);
	}

	/**
	 * Handles both OK and Cancel. Only OK reports the current selection; either button then
	 * dismisses.
	 */
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE)
			tryNotifySortSet();
		dismiss();
	}

	private void tryNotifySortSet() {
		if (mCallback != null) {
			mSortPicker.clearFocus();
			mCallback.onSortSet(mSortPicker,mSortPicker.getCurrentMainType(),
					mSortPicker.getCurrentSubType());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		mSortPicker.clearFocus();
	};

	public void onSortChanged(SkyWheelSortingPicker view, int mainType, int subType) {

	}	
	public Bundle onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
}
