/*
 * Feeds a list of PhotoRow entries to a list view, one row per photo note with its name in its
 * colour, an options icon and a thumbnail. getView reuses a recycled row when one is given and
 * rebinds every part of it. The options icon opens the context menu of the list owned by the
 * entry's WPF. The dialog click callback only logs the chosen index.
 */
package com.pelritix.whiteboardpro;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

class PhotoAdapter extends BaseAdapter implements DialogInterface.OnClickListener {
	
	private Context context;
	private List<PhotoRow> notes;
	
	public PhotoAdapter(Context context, List<PhotoRow> notes) {
		this.context = context;
		this.notes = notes;
	}
	
	public int getCount() {
		return notes.size();
	}
	
	public Object getItem(int position) {
		return notes.get(position);
	}
	
	/**
	 * Ids are positions, so an item's id changes when the list above it changes.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		final PhotoRow entry = notes.get(position);
		
		if (convertView == null){
			LayoutInflater inflator = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflator.inflate(R.layout.photo_list_layout_row, null);
		}
		
		final View v = convertView;
		
		TextView name = (TextView) v.findViewById(R.id.photo_row_name);
		name.setText(entry.getName());
		name.setTextColor(entry.getColor());
		
		ImageView menu = (ImageView) v.findViewById(R.id.photo_row_options);
		menu.setOnClickListener(new ImageView.OnClickListener() {

			public void onClick(View v) {
				// Passing the tapped icon as the child makes the list build its context menu for
				// that row.
				entry.getWPF().getListView().showContextMenuForChild(v);
			}
		});
				
		// The thumbnail is decoded from photo_thumb.jpeg inside the entry's directory on every
		// bind. If that file is absent, decodeFile returns null and the image is cleared, so a
		// recycled row keeps no stale thumbnail.
		final File pThumb = new File(entry.getFile(), "photo_thumb.jpeg");
		final Bitmap b = BitmapFactory.decodeFile(pThumb.getAbsolutePath());
				
		final ImageView thumb = (ImageView) v.findViewById(R.id.photo_row_thumb);
		thumb.setImageBitmap(b);
		
		return convertView;
	}

	public void onClick(DialogInterface dialog, int which) {
		Log.w("which", which + "");
	}
}
