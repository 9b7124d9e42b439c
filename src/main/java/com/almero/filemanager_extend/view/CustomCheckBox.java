/*
 * A CheckBox that carries an int index, set when its row is bound and read back by a listener
 * shared among rows; it is 0 until setIndex is called.
 */
package com.almero.filemanager_extend.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * CheckBox that knows the row position it stands in, so one listener can serve every row.
 */
public class CustomCheckBox extends CheckBox {
    private int mIndex;

    public CustomCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }
}
