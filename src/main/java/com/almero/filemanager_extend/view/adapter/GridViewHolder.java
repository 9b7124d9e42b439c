/*
 * Caches a grid cell's four subviews, found once at inflation, so reuse skips lookups.
 */
package com.almero.filemanager_extend.view.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class GridViewHolder {
    public ImageView identyView;
    public TextView nameView;
    public View wrapperView;
    public ImageView thumbnailView;
}
