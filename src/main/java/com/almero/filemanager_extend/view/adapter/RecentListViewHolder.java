/*
 * Caches the views of one recent-list row, both the date-header part and the file part with its
 * check area, so reused rows skip findViewById.
 */
package com.almero.filemanager_extend.view.adapter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almero.filemanager_extend.view.CustomCheckBox;

class RecentListViewHolder 
{
	public RelativeLayout mDateTitleLay;
	public TextView mDateTitleText;
	public ImageView mDateArrow;
	public LinearLayout mItemLay;
	public ImageView mIdentyView;
	public TextView mNameView;
	public TextView mSizeView;    
	public TextView mDateView;
	public RelativeLayout mCheckArea;
	public CustomCheckBox mCheckBox;    
}
