/*
 * An ArrayAdapter that inflates one layout for both list rows and drop-down rows, treats the
 * inflated view as a TextView and sets it to the item's text. Weak references to every view it
 * hands out are kept, so recycle() can pass them to RecycleUtils.recursiveRecycle. A touch
 * listener set with setOnDropDownPopupTouchListener is attached only to drop-down rows inflated
 * after it is set.
 */
package com.almero.filemanager_extend.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.almero.filemanager_extend.RecycleUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomAdapter<T> extends ArrayAdapter<T> 
{
	/**
	 * Gains one entry on every getView or getDropDownView call, even when a convertView is reused,
	 * so the same view can be listed more than once.
	 */
	private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();
	
	private int mDropDownResource;
    private int mResource;
    private LayoutInflater mInflater;

    private View.OnTouchListener onTouchListener;
    
    public CustomAdapter (Context context, int textViewResourceId, ArrayList<T> objects)
   	{
       	super(context, textViewResourceId, objects);

       	// List rows and drop-down rows use the same layout id.
       	mDropDownResource = mResource = textViewResourceId;
       	mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);    
   	}
    
    public CustomAdapter (Context context, int textViewResourceId, T[] objects)
   	{
       	super(context, textViewResourceId, Arrays.asList(objects));

       	mDropDownResource = mResource = textViewResourceId;
       	mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
   	}
   
   	/**
   	 * Each referent is passed as it stands, which is null once the view has been collected.
   	 */
   	public void recycle()
   	{
   		for (WeakReference<View> rec : mRecycleList)
   			RecycleUtils.recursiveRecycle(rec.get());
   	}
   
   	@Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View ret = createViewFromResource(position, convertView, parent, mResource, false);
        mRecycleList.add(new WeakReference<View>(ret));
        
        return ret;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
    	View ret = createViewFromResource(position, convertView, parent, mDropDownResource, true);
		mRecycleList.add(new WeakReference<View>(ret));

        return ret;
    }

    /**
     * Only rows inflated later get the listener; reused rows keep whatever they had.
     */
    public void setOnDropDownPopupTouchListener(View.OnTouchListener onTouchListener)
    {
    	this.onTouchListener = onTouchListener;
    }
    
    private View createViewFromResource(int position, View convertView, ViewGroup parent,
            int resource, boolean isDropDown)
   	{
        View view;
        TextView text;

        if (convertView == null) {
            view = mInflater.inflate(resource, parent, false);
            
            if(isDropDown == true && this.onTouchListener != null)
            	view.setOnTouchListener(onTouchListener);
        } else {
            view = convertView;
        }

        // The layout's root must be a TextView, or this cast throws ClassCastException.
        text = (TextView) view;
        
        T item = getItem(position);
        // A CharSequence item is set as is, keeping any styling; any other item goes through
        // toString().
        if (item instanceof CharSequence) {
            text.setText((CharSequence) item);
        } else {
            text.setText(item.toString());
        }
        
        return view;
    }
}
