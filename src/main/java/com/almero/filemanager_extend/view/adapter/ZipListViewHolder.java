/*
 * Caches the views of one zip list row so reused rows skip findViewById.
 */
package com.almero.filemanager_extend.view.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class ZipListViewHolder 
{
	public ImageView identyView;
	public TextView nameView;
	public TextView attrView;
	
	public View wrapperView;
	
}
