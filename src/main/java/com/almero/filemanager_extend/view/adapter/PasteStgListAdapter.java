/*
 * Shows a list of storage-location names, each row with an icon chosen from its text. getView
 * reuses rows through a ViewHolder kept in the view's tag and sets the text. It then compares the
 * text with the localized names for internal memory, microSD, OTG storage and the current folder,
 * and finally with the two MTP device names held in fields. setMtpDevName replaces those two
 * names, and rows pick up the change the next time they are bound.
 */
package com.almero.filemanager_extend.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.filemanager_extend.R;

import java.util.List;

public class PasteStgListAdapter<T> extends ArrayAdapter<String> {
    private LayoutInflater mInflater;    
    private Context mContext;
    private int mLayout;
    private List<String> mItems;
    /**
     * A row whose text equals one of these two names gets the matching MTP icon. A null name never
     * matches, since String.equals(null) is false.
     */
    private String mMtpMain;
    private String mMtpSub;

    public PasteStgListAdapter(Context context, int layout, List<String> list, String MtpMain, String MtpSub) {
        super(context, layout, list);
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayout = layout;
        mItems = list;
        mMtpMain = MtpMain; 
        mMtpSub = MtpSub; 
    }

    public String getItem(int i) {
        return mItems.get(i);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated once and its image and text views are cached in the tag. Reused
        // rows read them back from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(mLayout, parent,false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.image);
            holder.textView = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();         
        }        

        String str = getItem(position);
        holder.textView.setText(str);

        // The checks run in this order and the first equal name wins, so an MTP name that equals a
        // storage name gets the storage icon.
        if(str.equals(mContext.getResources().getString(R.string.internal_memory))) 
            holder.imageView.setBackgroundResource(R.drawable.icon_internal_storage);
        else if(str.equals(mContext.getResources().getString(R.string.microsd)))
            holder.imageView.setBackgroundResource(R.drawable.icon_sd_card);
        else if(str.equals(mContext.getResources().getString(R.string.otg_storage))) 
            holder.imageView.setBackgroundResource(R.drawable.icon_usb_memory);
        else if(str.equals(mContext.getResources().getString(R.string.current_folder))) 
            holder.imageView.setBackgroundResource(R.drawable.icon_present_position);
        else if(str.equals(mMtpMain)) 
            holder.imageView.setBackgroundResource(R.drawable.icon_mtp_host);
        else if(str.equals(mMtpSub)) 
            holder.imageView.setBackgroundResource(R.drawable.icon_mtp_host_sd);

        return convertView;
    }

    public void setMtpDevName(String main, String sub){
        mMtpMain = main;
        mMtpSub = sub;
    }
}
