/*
 * A Toast that shows its text in an inflated custom layout instead of the default view. The text
 * comes from a CharSequence or a string resource, and setText is routed to the layout's TextView.
 */
package com.almero.filemanager_extend.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.filemanager_extend.R;

public class CustomToast extends Toast {
	/**
	 * The toast_text view inside the custom layout; setText writes here because the layout
	 * replaces Toast's own view.
	 */
	private final TextView tv;
	
	public CustomToast(Context context, CharSequence txt, int duration) {
		super(context);
		
		View layout = ((LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toast_custom_layout, null);

		tv = (TextView) layout.findViewById(R.id.toast_text);
		tv.setText(txt);
		setView(layout);
		setDuration(duration);
	}

	public CustomToast(Context context) {
		// Empty text and the short duration.
		this(context, "", Toast.LENGTH_SHORT);
	}

	public CustomToast(Context context, int stringId, int duration) throws Resources.NotFoundException 
	{
		// An unknown string id throws Resources.NotFoundException before anything is inflated.
		this(context, context.getResources().getText(stringId), duration);
	}

	@Override
	public void setText(CharSequence str) 
	{
		tv.setText(str);
	}
}
