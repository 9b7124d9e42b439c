/*
 * Caches a row's image and text views for reuse in PasteStgListAdapter.
 */
package com.almero.filemanager_extend.view.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
    public ImageView imageView;
    public TextView textView;
}
