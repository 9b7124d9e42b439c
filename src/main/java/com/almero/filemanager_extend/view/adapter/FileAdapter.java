/*
 * An abstract base for list adapters that holds the backing list, a layout inflater, a layout id
 * and the application's Global object. It answers count, item and id from the list and leaves
 * getView to subclasses. The checkFileExt overloads give the display name with its extension
 * removed when the extension setting is off.
 */
package com.almero.filemanager_extend.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.almero.filemanager_extend.Global;
import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.zip.ZipItem;

import java.util.List;

public abstract class FileAdapter<T> extends BaseAdapter {

	protected final Context context;
	protected final LayoutInflater inflater;
	/**
	 * setList swaps only the reference; it does not ask the view to redraw.
	 */
	protected List<T> list;
	protected final int layout;
	protected final Global mGlobal;
	
	public FileAdapter(Context context, 
			int layout, 
			List<T> list) {
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
		this.layout = layout;
		// The application context must be a Global, or this cast throws.
		this.mGlobal = (Global) context.getApplicationContext();
	}
	
	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift whenever the list is reordered or replaced.
		return position;
	}
	
	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);
	
	public void setList(List<T> list) {
		this.list = list;
	}

	/**
	 * When the extension setting is false, cuts the name at the last dot, so "a.b.txt" shows as
	 * "a.b"; a dot that leads the name, as in ".profile", is kept. Directories keep the full name
	 * unless their file no longer exists.
	 */
	protected String checkFileExt(FileItem item)
	{
		String name = item.getFileName();
		int idx = name.lastIndexOf(".");
		
		if (item.isDirectory() == false && idx > 0 && mGlobal.getSettingDB().getProperty_FileExtensionValue() == false)
			name = name.substring(0, idx);
		else if (item.getFile() != null && item.getFile().exists() == false && idx > 0 &&
				mGlobal.getSettingDB().getProperty_FileExtensionValue() == false)
			name = name.substring(0, idx);
			
		return name;
	}
	
	/**
	 * Only non-directory entries are trimmed, so "a.tar.gz" shows as "a.tar"; a leading dot is
	 * kept, as in the FileItem version.
	 */
	protected String checkFileExt(ZipItem item)
	{
		String name = item.getItemName();
		int idx = name.lastIndexOf(".");
		
		if (item.isDirectory() == false && idx > 0 && mGlobal.getSettingDB().getProperty_FileExtensionValue() == false)
			name = name.substring(0, idx);
			
		return name;
	}
}
