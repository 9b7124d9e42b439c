/*
 * Caches a list row's five subviews, found once at inflation and kept as the row's tag for reuse.
 */
package com.almero.filemanager_extend.view.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class ListViewHolder {
    public TextView nameView;
    public TextView attrView;
    public TextView mDateView;
    public ImageView identyView;
    public View wrapperView;
}
