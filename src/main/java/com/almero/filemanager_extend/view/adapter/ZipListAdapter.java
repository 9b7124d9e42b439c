/*
 * Binds zip archive entries into list rows with an icon, a name and an attribute line. For a
 * folder, the attribute line counts its contents through the zip loader held by ZipFileView, and
 * the icon is a list-style folder bitmap decoded once per adapter. For a file, the line shows the
 * size reported by its zip entry, formatted by the file manager, and the icon comes from
 * ZipFileView.setFileIconList. The attribute line follows the detail setting. Each bound row is
 * kept by weak reference until recycle frees the bitmap and hands the rows to RecycleUtils.
 */
package com.almero.filemanager_extend.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.filemanager_extend.R;
import com.almero.filemanager_extend.RecycleUtils;
import com.almero.filemanager_extend.ZipFileView;
import com.almero.filemanager_extend.zip.ZipItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ZipListAdapter extends FileAdapter<ZipItem> 
{
    private Bitmap mDefaultFolderIcon;
    /**
     * Set only by the ZipFileView constructor. getView uses it for every entry, folder or file.
     */
    private ZipFileView mZipFileView;
    private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();
    
	public ZipListAdapter(Context context, int layout, List<ZipItem> list) {
		super(context, layout, list);
		
		if (mDefaultFolderIcon == null)
			mDefaultFolderIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_folder_list);
		
	}

	public ZipListAdapter(ZipFileView context, int layout, List<ZipItem> list) {
		super(context, layout, list);
		mZipFileView = context;
		
		if (mDefaultFolderIcon == null)
			mDefaultFolderIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_folder_list);
		
	}

	@Override
	public ZipItem getItem(int position) {
		return list.get(position);
	}    
	
    /**
     * Frees the shared folder bitmap and passes each recorded row to RecycleUtils. Folder rows
     * bound afterwards would be given a null bitmap, so call this only when the list is done.
     */
    public void recycle() {
		
   	 	if (mDefaultFolderIcon != null){
	        mDefaultFolderIcon.recycle();
	        mDefaultFolderIcon = null;
	    }
   	 	
   	 	for (WeakReference<View> ref : mRecycleList) {
   	 		RecycleUtils.recursiveRecycle(ref.get());
   	 	}

   }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ZipListViewHolder listViewHolder;

		if (convertView == null) {            
			convertView = inflater.inflate(layout, parent, false);
			listViewHolder = new ZipListViewHolder();
			listViewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
			listViewHolder.attrView = (TextView) convertView.findViewById(R.id.attribute);
			listViewHolder.identyView = (ImageView) convertView.findViewById(R.id.identy_img);
			listViewHolder.wrapperView = convertView.findViewById(R.id.list_item_wrapper);

			convertView.setTag(listViewHolder);
		} else {
			listViewHolder = (ZipListViewHolder) convertView.getTag();             
		}

		//set view
		int totalFile = 0;
		int totalDir = 0;   		 

		String attrStr = "";
		ZipItem item = getItem(position);

		if(item.isDirectory()) {    		        
			// getFileDirNum returns the folder count at index 0 and the file count at index 1 for
			// the entry's full path.
			int[] dirFileNum = mZipFileView.getZipLoader().getFileDirNum(item.getFullpathName());
			totalDir = totalDir + dirFileNum[0];
			totalFile = totalFile + dirFileNum[1];

			// Example: counts {2, 5} give "5 files, 2 folders" with the localized words, and {0,
			// 3} gives "3 files". Zero files still prints "0 files", while the folder part is
			// added only for a positive count.
			if(totalFile >= 0)
				attrStr = totalFile + " " + context.getString(R.string.files);

			if(totalDir > 0) 
				attrStr = attrStr + ", " + totalDir + " " + context.getString(R.string.folders);

			listViewHolder.identyView.setImageBitmap(mDefaultFolderIcon);

		}else {
			attrStr = mGlobal.getFileManager().getStringFilesize(item.getZipEntry().getSize());

			mZipFileView.setFileIconList(listViewHolder.identyView, item.getExt());
		}
		listViewHolder.nameView.setText(checkFileExt(item));
		listViewHolder.attrView.setText(attrStr);

		// The attribute line is visible only when the detail property in settings is on.
		if(mGlobal.getSettingDB().getProperty_Detail()) {
			listViewHolder.attrView.setVisibility(View.VISIBLE);
		}else { 
			listViewHolder.attrView.setVisibility(View.GONE);
		}
		// The wrapper is hidden on every bind, whatever a reused row showed before.
		listViewHolder.wrapperView.setVisibility(View.INVISIBLE);   

		mRecycleList.add(new WeakReference<View>(convertView));

		return convertView;
	}

}
