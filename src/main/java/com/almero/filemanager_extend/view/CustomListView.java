/*
 * A ListView that refuses row clicks while mIgnoreClick is set: performItemClick then returns
 * false without calling the OnItemClickListener, and all other touch handling stays as in
 * ListView.
 */
package com.almero.filemanager_extend.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose row clicks can be switched off, as while a multi-select action mode is open.
 */
public class CustomListView extends ListView {
    /**
     * Off by default; the flag stays as last set until setIgnoreClick changes it.
     */
    private boolean mIgnoreClick = false;

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIgnoreClick(boolean ignoreClick) {
        mIgnoreClick = ignoreClick;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (mIgnoreClick)
            return false;
        return super.performItemClick(view, position, id);
    }
}
