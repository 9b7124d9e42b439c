/*
 * A Spinner whose performClick builds a fresh ListPopupWindow from the spinner's adapter. A tap on
 * a row calls setSelection and closes the popup, and closing reaches the stored dismiss listener.
 * The setSelection override also reports choosing the position already selected, which Spinner
 * alone does not report. The even-if-unchanged listener doubles as the normal
 * OnItemSelectedListener, so a changed position is reported through Spinner and an unchanged one
 * through this class.
 */
package com.almero.filemanager_extend.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.Spinner;

/**
 * Spinner with its own drop-down, so the drop-down can be closed from code, and which can report
 * choosing the item that is already selected.
 */
public class ExSpinner extends Spinner {
    private ListPopupWindow mPopup;
    private OnItemSelectedListener mEvenIfUnchangedListener;
    private PopupWindow.OnDismissListener mDismissListener;

    public ExSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        // Each click makes a new popup; mPopup holds the latest one, for dismiss.
        mPopup = new ListPopupWindow(getContext());
        mPopup.setAnchorView(this);
        mPopup.setModal(true);
        // The adapter must also be a ListAdapter, or this cast throws.
        mPopup.setAdapter((ListAdapter) getAdapter());
        mPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelection(position);
                dismiss();
            }
        });
        // The dismiss listener is read at show time, so setting it later affects only the next
        // popup.
        mPopup.setOnDismissListener(mDismissListener);
        mPopup.show();
        return true;
    }

    public void dismiss() {
        if (mPopup != null && mPopup.isShowing())
            mPopup.dismiss();
    }

    /** Told whenever the drop-down closes, whether an item was chosen or not. */
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mDismissListener = listener;
    }

    public void setOnItemSelectedEvenIfUnchangedListener(OnItemSelectedListener listener) {
        mEvenIfUnchangedListener = listener;
        setOnItemSelectedListener(listener);
    }

    @Override
    public void setSelection(int position) {
        // The comparison must come before super changes the selected position.
        boolean unchanged = position == getSelectedItemPosition();
        super.setSelection(position);
        // Only the unchanged case is reported here; a changed position reaches the same listener
        // through Spinner.
        if (unchanged && mEvenIfUnchangedListener != null)
            mEvenIfUnchangedListener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
    }
}
