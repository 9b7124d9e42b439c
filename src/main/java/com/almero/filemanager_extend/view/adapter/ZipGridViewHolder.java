/*
 * Caches the views of one zip grid cell so reused cells skip findViewById.
 */
package com.almero.filemanager_extend.view.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class ZipGridViewHolder 
{
	public ImageView identyView;
	public TextView nameView;    
	public View wrapperView;
	public ImageView thumbnailView;
	
}
