/*
 * Lists ShareRow entries in a ListView for sharing, filling one recycled share_row view per
 * position. A drawing entry shows its image, scaled down, over its colour. The checkbox mirrors
 * the list's checked state, and a tap on a row is passed on as the list's own item click, so the
 * ListView keeps track of the choice.
 */
package com.pelritix.whiteboardpro;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

class ItemListAdapter extends BaseAdapter
{
	// Variables
	private Context context;
	private List<ShareRow> items;
	
	public ItemListAdapter(Context context, List<ShareRow> items)
	{
		this.context = context;
		this.items = items;
	}
	@Override
	public int getCount()
	{
		return items.size();
	}
	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}
	@Override
	public long getItemId(int position)
	{
		// Ids are the positions themselves, which matches the id passed in performItemClick below.
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup)
	{
		ShareRow entry = items.get(position);
		// The parent must be a ListView, because its choice mode and checked states drive the
		// checkbox.
		final ListView list = (ListView) viewGroup;
		
		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.share_row, null);
		}
		ImageView marker = (ImageView) convertView.findViewById(R.id.share_marker);
		// Each branch sets the visibility, so a recycled row never keeps an earlier entry's
		// drawing.
		if(entry.getType() == 1 && entry.isNote())
		{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// A sample size of 8 keeps one pixel in eight each way, so an 800x480 drawing decodes
			// to 100x60.
			opts.inSampleSize = 8;
			marker.setImageBitmap(BitmapFactory.decodeByteArray(entry.getBlob(), 0, entry.getBlob().length, opts));
			marker.setBackgroundColor(entry.getColor());
			marker.setVisibility(View.VISIBLE);
		}
		else
			marker.setVisibility(View.GONE);
		
		// The box shows the list's own checked state, which is what the share reads; it is only
		// there when several items can be chosen.
		final CheckBox check = (CheckBox) convertView.findViewById(R.id.share_checkbox);
		check.setVisibility(list.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE ? View.VISIBLE : View.GONE);
		check.setChecked(list.isItemChecked(position));
		
		TextView name = (TextView) convertView.findViewById(R.id.share_name);
		name.setText(entry.getName());
		TextView text = (TextView) convertView.findViewById(R.id.share_text);
		text.setText(entry.getNote());
		// A null note hides the text line instead of leaving an empty gap.
		text.setVisibility(entry.getNote() == null ? View.GONE : View.VISIBLE);
		
		// A tap is passed on as the list's item click, then the box is set from the list's new state.
		convertView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				list.performItemClick(v, position, position);
				check.setChecked(list.isItemChecked(position));
			}
		});
		
		return convertView;
	}
}
