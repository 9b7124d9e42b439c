/*
 * Binds zip archive entries into grid cells. Folders show one folder bitmap that is decoded from
 * resources when the adapter is built. File icons come from ZipFileView.setFileIcon, using the
 * entry's extension. Each cell also gets its name, and its wrapper view is hidden. Every bound
 * cell is recorded through a weak reference so recycle can free the bitmap and pass those views to
 * RecycleUtils.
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

public class ZipGridAdapter extends FileAdapter<ZipItem> {

    private Bitmap mDefaultFolderIcon;
    /**
     * Set only by the ZipFileView constructor. getView needs it for every entry that is not a
     * directory.
     */
    private ZipFileView mZipFileView;
    private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();

    public ZipGridAdapter(Context context, int layout, List<ZipItem> list) {
        super(context, layout, list);

        if (mDefaultFolderIcon == null)
            mDefaultFolderIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_folder);

    }

    public ZipGridAdapter(ZipFileView context, int layout, List<ZipItem> list) {
        super(context, layout, list);
        mZipFileView = context;

        if (mDefaultFolderIcon == null)
            mDefaultFolderIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_folder);

    }

    @Override
    public ZipItem getItem(int position) {
        // There is no bounds check, so an out-of-range position throws from List.get.
        return list.get(position);
    }

    /**
     * Call this only once the grid no longer binds cells. Afterwards mDefaultFolderIcon is null,
     * and folder cells would be given a null bitmap.
     */
    public void recycle() {

        if (mDefaultFolderIcon != null) {
            mDefaultFolderIcon.recycle();
            mDefaultFolderIcon = null;
        }

        for (WeakReference<View> ref : mRecycleList) {
            RecycleUtils.recursiveRecycle(ref.get());
        }

    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ZipGridViewHolder gridViewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(layout, parent, false);
            gridViewHolder = new ZipGridViewHolder();
            gridViewHolder.identyView = (ImageView) convertView.findViewById(R.id.type_griditem);
            gridViewHolder.nameView = (TextView) convertView.findViewById(R.id.name_griditem);
            gridViewHolder.wrapperView = convertView.findViewById(R.id.list_item_wrapper);
            gridViewHolder.thumbnailView = (ImageView) convertView.findViewById(R.id.type_thumbnail);

            convertView.setTag(gridViewHolder);
        } else {
            gridViewHolder = (ZipGridViewHolder) convertView.getTag();
        }

        // set view
        ZipItem item = getItem(position);

        if (item.isDirectory()) {
            gridViewHolder.identyView.setImageBitmap(mDefaultFolderIcon);
        } else {
            mZipFileView.setFileIcon(gridViewHolder.identyView, item.getExt());
        }

        gridViewHolder.nameView.setText(checkFileExt(item));
        // The wrapper is made invisible on every bind, whatever a reused cell showed before.
        gridViewHolder.wrapperView.setVisibility(View.INVISIBLE);

        // Added on each bind, including reused cells, so one view can be listed several times.
        mRecycleList.add(new WeakReference<View>(convertView));

        return convertView;
    }

}
