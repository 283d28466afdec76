/*
 * Lists MarkerRow entries, each as a small image of its drawing over its colour with its name
 * beside it, reusing the marker_list_row views the list hands back.
 */
package com.pelritix.whiteboardpro;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class MarkerAdapter extends BaseAdapter
{
	// Variables
	private Context context;
	private List<MarkerRow> markers;
	
	public MarkerAdapter(Context context, List<MarkerRow> markers)
	{
		this.context = context;
		this.markers = markers;
	}
	@Override
	public int getCount()
	{
		return markers.size();
	}
	@Override
	public Object getItem(int position)
	{
		return markers.get(position);
	}
	@Override
	public long getItemId(int position)
	{
		// The row id is just the position.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup)
	{
		MarkerRow entry = markers.get(position);
		
		// A recycled view is reused as it is, since every field in it is set again below.
		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.marker_list_row, null);
		}
		// The drawing is decoded at one eighth of its size on the board's colour; a marker never
		// drawn has an empty blob and shows only the colour.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 8;
		ImageView icon = (ImageView) convertView.findViewById(R.id.marker_row_icon);
		// The blob is decoded again on every bind, and no bitmap is kept between calls.
		icon.setImageBitmap(BitmapFactory.decodeByteArray(entry.getBlob(), 0, entry.getBlob().length, opts));
		// The icon and name are set on every call, so no visibility state needs resetting.
		icon.setBackgroundColor(entry.getColor());
		TextView name = (TextView) convertView.findViewById(R.id.marker_row_name);
		name.setText(entry.getName());
		
		return convertView;
	}
}
