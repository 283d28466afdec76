/*
 * Fills one list row per AlarmRow entry, showing its name, an alarm indicator, a type-specific
 * icon and a marker image. Placeholder sizes come from Height and Width in the WhiteboardPro
 * preferences, divided by 8 and halved again on extra-large screens. Recycled row views are reset
 * before each entry is bound. The dialog click handler only logs the chosen item.
 */
package com.pelritix.whiteboardpro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

class AlarmAdapter extends BaseAdapter implements DialogInterface.OnClickListener {
	private Context context;
	private List<AlarmRow> notes;
	private SharedPreferences settings;

	public AlarmAdapter (Context context, List<AlarmRow> notes) {
		this.context = context;
		this.notes = notes;
		settings = context.getSharedPreferences("WhiteboardPro", Context.MODE_PRIVATE);
	}

	@Override
	public int getCount() {
		return notes.size();
	}

	@Override
	public Object getItem(int position) {
		return notes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order and change when entries move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		View view = convertView;
		AlarmRow entry = notes.get(position);

		if(view == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.alarm_set_row, null);
		}

		TextView nameText = (TextView) view.findViewById(R.id.alarm_row_name);
		nameText.setText(entry.getName());
		TextView textText = (TextView) view.findViewById(R.id.alarm_row_text);
		// A recycled row may have hidden or filled this text, so it is reset before the type
		// branches.
		textText.setVisibility(View.VISIBLE);
		textText.setText("");
		TextView alarmText = (TextView) view.findViewById(R.id.alarm_row_alarm);
		
		// A null alarm hides the indicator; any non-null string is shown as it is.
		if (entry.getAlarm() != null) {
			view.findViewById(R.id.alarm_row_alarm_on).setVisibility(View.VISIBLE);
			alarmText.setText(entry.getAlarm());
		} else {
			view.findViewById(R.id.alarm_row_alarm_on).setVisibility(View.GONE);
			alarmText.setText("");
		}
		ImageView marker = (ImageView) view.findViewById(R.id.alarm_row_marker);
		ImageView icon = (ImageView) view.findViewById(R.id.alarm_row_icon);

		// Divisor for extra-large screens: with Height 800 and Width 480, a placeholder is 100 by
		// 60 at x = 1 and 50 by 30 at x = 2.
		int x = 1;
		if (WhiteboardUtils.isXLargeScreen(context)) {
			x = 2;
		}

		if (entry.getType() == 0) {
			icon.setImageResource(R.drawable.drawer_hide);
			// Height goes in as the width argument and Width as the height; both stored values
			// must be at least 8 * x so the sizes stay positive, as createBitmap requires.
			Bitmap b = Bitmap.createBitmap(settings.getInt("Height", 0)/8/x,settings.getInt("Width", 0)/8/x,
					Bitmap.Config.ARGB_8888);
			marker.setImageBitmap(b);
			marker.setBackgroundColor(Color.TRANSPARENT);
		} else if (entry.getType() == 1) {
			icon.setImageResource(R.drawable.list_text);
			textText.setText(entry.getNote());
			Bitmap b = Bitmap.createBitmap(settings.getInt("Height", 0)/8/x,settings.getInt("Width", 0)/8/x,
					Bitmap.Config.ARGB_8888);
			marker.setImageBitmap(b);
			marker.setBackgroundColor(Color.TRANSPARENT);
		} else if (entry.getType() == 2) {
			icon.setImageResource(R.drawable.list_marker);
			textText.setVisibility(View.GONE);
			int l = entry.getBlob().length;
			// Blobs of 5 bytes or fewer count as empty and get a blank placeholder tinted with the
			// entry's color instead.
			if (l > 5) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Decodes at 1/8 scale, or 1/16 on extra-large screens, matching the placeholder
				// scaling.
				opts.inSampleSize = 8*x;
				Bitmap b = BitmapFactory.decodeByteArray(entry.getBlob(),
						0, l, opts);
				Matrix m = new Matrix();
				// Rotates the decoded image a quarter turn counterclockwise before it is shown.
				m.preRotate(-90);
				b = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
						b.getHeight(), m, true);
				marker.setImageBitmap(b);
				marker.setBackgroundColor(entry.getColor());
			} else {
				Bitmap b = Bitmap.createBitmap(settings.getInt("Height", 0)/8/x,settings.getInt("Width", 0)/8/x,
						Bitmap.Config.ARGB_8888);
				marker.setImageBitmap(b);
				marker.setBackgroundColor(entry.getColor());
			}
		} else if (entry.getType() == 3) {
			icon.setImageResource(R.drawable.list_audio);
			textText.setVisibility(View.GONE);
			Bitmap b = Bitmap.createBitmap(settings.getInt("Height", 0)/8/x,settings.getInt("Width", 0)/8/x,
					Bitmap.Config.ARGB_8888);
			marker.setImageBitmap(b);
			marker.setBackgroundColor(Color.TRANSPARENT);
		} else if (entry.getType() == 4) {
			icon.setImageResource(R.drawable.list_photo);
			// Loads photo_thumb.jpeg from the entry's photo directory rather than the full photo.
			marker.setImageURI(Uri.fromFile(new File(entry.getPhoto(),"photo_thumb.jpeg")));
			marker.setBackgroundColor(Color.TRANSPARENT);
		}

		return view;
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only logs the index of the chosen dialog item.
		Log.w("which",""+which);
	}

}
