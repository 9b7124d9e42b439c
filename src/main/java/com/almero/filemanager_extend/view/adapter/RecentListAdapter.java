/*
 * Binds the recent-files list, where each entry is either a date header or a file row, and both
 * kinds share one layout. getView shows either the header part or the file part and, for a file,
 * fills icon, name, attributes and date. A check box appears only on file rows while check mode is
 * on. Touch listeners on rows switch RecentView's list choice mode while it is in MAIN_MODE. An
 * AttrRefreshHandler is started on the current list and stopped by the owner, and recycle passes
 * every recorded file-row view to RecycleUtils.
 */
package com.almero.filemanager_extend.view.adapter;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almero.filemanager_extend.R;
import com.almero.filemanager_extend.RecentView;
import com.almero.filemanager_extend.RecycleUtils;
import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.view.CustomCheckBox;
import com.almero.filemanager_extend.view.CustomListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RecentListAdapter extends FileAdapter<FileItem> 
{	

	private RecentView mRecentView;
	private boolean mIsCheckMode = false;
	/**
	 * Built with the app global, this adapter and the localized words for files and folders. It is
	 * driven only through startAttrRefreshHandler and stopAttrRefreshHandler.
	 */
	private AttrRefreshHandler mAttrRefreshHandler;
	/**
	 * Holds weak references to bound file-row views, so recycle can reach them without keeping
	 * them alive. A cleared reference hands null to RecycleUtils.recursiveRecycle.
	 */
	private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();

	public RecentListAdapter(RecentView context, int layout, List<FileItem> list) {
		super(context, layout, list);
		mRecentView = context;

		mAttrRefreshHandler = new AttrRefreshHandler(context.getGlobal(), this, context.getString(R.string.files), context.getString(R.string.folders));
	}

	public void stopAttrRefreshHandler(){
		mAttrRefreshHandler.stopHandler();
	}

	public void startAttrRefreshHandler() {
		// Hands the handler the list this adapter holds at the time of the call.
		mAttrRefreshHandler.startHandler(list);
	}

	/**
	 * Read in getView, so the change takes effect only for rows bound afterwards.
	 */
	public void setCheckMode(boolean isCheckMode) {
		mIsCheckMode = isCheckMode;
	}

	public void recycle() {
		for (WeakReference<View> ref : mRecycleList) {
			RecycleUtils.recursiveRecycle(ref.get());
		}
	}

	@Override
	public Object getItem(int position) {
		// Returns null instead of throwing for a position at or past the end, e.g. position 3 with
		// three items. getView then returns the row without changing it.
		if (list.size() <= 0 || list.size() <= position)
			return null;
		return list.get(position);
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		RecentListViewHolder listViewHolder;

		if (convertView == null) {
			convertView = inflater.inflate(layout, parent, false);
			listViewHolder = new RecentListViewHolder();
			listViewHolder.mDateTitleLay = (RelativeLayout)convertView.findViewById(R.id.date_title);
			listViewHolder.mDateTitleText = (TextView)convertView.findViewById(R.id.date_title_text);
			listViewHolder.mDateArrow = (ImageView)convertView.findViewById(R.id.date_arrow);
			listViewHolder.mItemLay = (LinearLayout)convertView.findViewById(R.id.file_list_item);
			listViewHolder.mNameView = (TextView) convertView.findViewById(R.id.name);
			listViewHolder.mSizeView = (TextView) convertView.findViewById(R.id.size);
			listViewHolder.mDateView = (TextView) convertView.findViewById(R.id.last_modify_date);
			listViewHolder.mIdentyView = (ImageView) convertView.findViewById(R.id.identy_img);

			listViewHolder.mCheckArea = (RelativeLayout) convertView.findViewById(R.id.check_area);
			listViewHolder.mCheckBox = (CustomCheckBox) convertView.findViewById(R.id.check_box);        	        	

			convertView.setTag(listViewHolder);
		} else {
			listViewHolder = (RecentListViewHolder) convertView.getTag();
		}

		FileItem item = (FileItem) getItem(position);

		if(item != null) {

			// Each branch sets the visibility of both the header layout and the item layout,
			// because a reused view may last have shown the other kind of entry.
			if(item.isDateItem()) {

				listViewHolder.mDateTitleLay.setVisibility(View.VISIBLE);
				listViewHolder.mItemLay.setVisibility(View.GONE);
				listViewHolder.mDateTitleText.setText(item.getDateStr());

				// A hidden header gets the down arrow, and an open one gets the up arrow.
				if(item.isHidden()) {
					listViewHolder.mDateArrow.setImageResource(R.drawable.pt_separator_arrow_down);
				}else {
					listViewHolder.mDateArrow.setImageResource(R.drawable.pt_separator_arrow_up);
				}

				// Returns false so the touch continues to the list's own handling. In main mode a
				// header turns choice mode off, while a file row sets multiple modal choice.
				convertView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View arg0, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN) {
							if(RecentView.mCurrentMode == RecentView.MAIN_MODE) {
								mRecentView.setListChoiceMode(CustomListView.CHOICE_MODE_NONE);
							}

						}
						return false;
					}
				});

			}else {

				listViewHolder.mDateTitleLay.setVisibility(View.GONE);
				listViewHolder.mItemLay.setVisibility(View.VISIBLE);
				mRecentView.setFileIcon(listViewHolder.mIdentyView, item.getFile(), position);
				listViewHolder.mNameView.setText(checkFileExt(item));
				listViewHolder.mSizeView.setText(item.getAttrString());
				listViewHolder.mDateView.setText(item.getDateStr());

				// The attribute line is shown only when the detail property in settings is on.
				if(mGlobal.getSettingDB().getProperty_Detail())
					listViewHolder.mSizeView.setVisibility(View.VISIBLE);
				else
					listViewHolder.mSizeView.setVisibility(View.GONE);

				// Only file rows are recorded for recycle, and a reused view is added again on
				// each bind.
				mRecycleList.add(new WeakReference<View>(convertView));

				convertView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View arg0, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN) {

							if(RecentView.mCurrentMode == RecentView.MAIN_MODE) {
								mRecentView.setListChoiceMode(CustomListView.CHOICE_MODE_MULTIPLE_MODAL);
							}

						}
						return false;
					}
				});

			}

			//check box  
			if(item.isDateItem() || !mIsCheckMode ) {
				listViewHolder.mCheckArea.setVisibility(View.GONE);
				listViewHolder.mCheckBox.setVisibility(View.GONE);                
			}else {  
				listViewHolder.mCheckArea.setVisibility(View.VISIBLE);				
				listViewHolder.mCheckBox.setVisibility(View.VISIBLE);  				
				listViewHolder.mCheckBox.setIndex(position);

				if(item.isSelectedItem()) {
					listViewHolder.mCheckBox.setIndex(position);
					listViewHolder.mCheckBox.setChecked(true);					
				}else {
					listViewHolder.mCheckBox.setChecked(false);
				}
				// Not focusable, so the box does not take focus and clicks away from the list row
				// itself.
				listViewHolder.mCheckBox.setFocusable(false);

			}
		}

		return convertView;
	}

}
