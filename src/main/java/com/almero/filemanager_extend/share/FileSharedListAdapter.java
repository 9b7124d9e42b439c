/*
 * A BaseAdapter over two parallel arrays where the same index is the same app: labels gives the
 * row count and the item, and icons gives the picture. getView reuses the recycled row or inflates
 * file_shared_item, then fills both views. The arrays are used as given.
 */
package com.almero.filemanager_extend.share;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.filemanager_extend.R;

/**
 * Rows of the share chooser: one receiving app a row, its icon and label.
 */
public class FileSharedListAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    /**
     * The row count comes from here, so icons must have at least as many entries.
     */
    private final CharSequence[] mLabels;
    private final Drawable[] mIcons;

    public FileSharedListAdapter(Context context, CharSequence[] labels, Drawable[] icons) {
        mInflater = LayoutInflater.from(context);
        mLabels = labels;
        mIcons = icons;
    }

    @Override
    public int getCount() {
        // Row positions run from 0 to labels.length - 1.
        return mLabels.length;
    }

    @Override
    public Object getItem(int position) {
        // The item is the label; the position serves as the id.
        return mLabels[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row is inflated with attachToRoot false, because the list adds it to parent itself.
        View row = convertView != null ? convertView : mInflater.inflate(R.layout.file_shared_item, parent, false);
        ((ImageView) row.findViewById(R.id.shared_icon)).setImageDrawable(mIcons[position]);
        ((TextView) row.findViewById(R.id.shared_text)).setText(mLabels[position]);
        return row;
    }
}
