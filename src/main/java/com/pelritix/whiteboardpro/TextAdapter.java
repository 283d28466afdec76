/*
 * Feeds a list of text notes to a list view, one row per entry showing its name and note. getView
 * reuses a recycled row when one is given and inflates the layout only otherwise. The dialog click
 * callback only logs the chosen index.
 */
package com.pelritix.whiteboardpro;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

class TextAdapter extends BaseAdapter implements DialogInterface.OnClickListener
{
	// Variables
	private Context context;
	private List<TextRow> notes;
	
	public TextAdapter(Context context, List<TextRow> notes)
	{
		this.context = context;
		this.notes = notes;
	}
	@Override
	public int getCount()
	{
		return notes.size();
	}
	@Override
	public Object getItem(int position)
	{
		return notes.get(position);
	}
	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids shift whenever the list is reordered or changed.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup)
	{
		TextRow entry = notes.get(position);
		
		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The row is inflated without a parent, so the layout parameters on the row's root
			// element are not applied.
			convertView = inflater.inflate(R.layout.text_list_row, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.text_row_name);
		name.setText(entry.getName());
		TextView note = (TextView) convertView.findViewById(R.id.text_row_note);
		note.setText(entry.getNote());
		
		return convertView;
	}
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		Log.w("which", "" + which);
	}
}
