/*
 * Shows a small dialog to view, write or delete the text of one photo point. The constructor reads
 * everything from the bundle and builds the views in code. It starts in one of two modes: a new
 * point opens ready to type, while an existing one opens read-only until the edit button is
 * tapped. Save and delete each open the database, make one change and close it again before
 * dismissing the dialog.
 */
package com.pelritix.whiteboardpro;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

class TextDialog extends Dialog
{
	// Variables
	private WhiteboardDb db;
	private EditText et;
	private ImageView save, edit, trash, clear;
	private RelativeLayout bar;

	@SuppressWarnings("deprecation")
	public TextDialog(final Context context, Bundle bundle)
	{
		super(context);
		
		final int wid_use = bundle.getInt("com.pelritix.whiteboardpro.wid_use");
		final int id = bundle.getInt("com.pelritix.whiteboardpro.id");
		final float percX = bundle.getFloat("com.pelritix.whiteboardpro.percX");
		final float percY = bundle.getFloat("com.pelritix.whiteboardpro.percY");
		String note = bundle.getString("com.pelritix.whiteboardpro.note");
		final int textColor = bundle.getInt("com.pelritix.whiteboardpro.textColor");
		final int boardColor = bundle.getInt("com.pelritix.whiteboardpro.boardColor");
		
		// A missing note string is the only sign of a new point. An empty string still counts as
		// an existing note.
		final boolean isNew = note == null ? true : false;
		
		db = new WhiteboardDb(context);
		
		FrameLayout CONTAINER = new FrameLayout(context);
		CONTAINER.setBackgroundColor(Color.WHITE);
		// One pixel of padding inside a white container leaves a thin white border around the
		// board-coloured content.
		CONTAINER.setPadding(1,1,1,1);
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(boardColor);
		
		bar = new RelativeLayout(context);
		bar.setBackgroundColor(Color.parseColor("#383940"));
		
		et = new EditText(context);
		et.setText(isNew ? "" : note);
		et.setTextColor(textColor);
		et.setPadding(10,10,10,10);
		et.setBackgroundColor(boardColor);
		et.setGravity(Gravity.TOP);
		
		edit = new ImageView(context);
		// Edit and save both sit at the top-left with the same margin and no placement rule, so
		// they overlap. The code keeps only one of them visible at a time.
		RelativeLayout.LayoutParams eLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		eLP.leftMargin = 10;
		edit.setImageResource(R.drawable.photo_point_edit);
		edit.setPadding(8, 8, 8, 8);
		edit.setBackgroundResource(R.drawable.menu_highlight_selector);
		edit.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v)
			{
				edit.setVisibility(View.GONE);
				save.setVisibility(View.VISIBLE);
				clear.setVisibility(View.VISIBLE);
				et.setVisibility(View.VISIBLE);
				et.setFocusable(true);
				et.setFocusableInTouchMode(true);
				et.setCursorVisible(true);
			}
		});
		bar.addView(edit, eLP);
		
		save = new ImageView(context);
		RelativeLayout.LayoutParams sLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		sLP.leftMargin = 10;
		save.setImageResource(R.drawable.photo_point_save);
		save.setPadding(8, 8, 8, 8);
		save.setBackgroundResource(R.drawable.menu_highlight_selector);
		save.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v)
			{
				db.open();
				
				if(isNew)
				{
					// For a new point, this creates the row and stores the position in
					// thousandths, dropping the fraction: a percX of 0.4567 becomes 456. It then
					// writes the text into the row id that createPhoto returns. Here id is passed
					// to createPhoto alongside wid_use, while in the else branch the same id is
					// the note's own row.
					int row = (int) db.createPhoto(wid_use, id, (int) (percX * 1000), (int) (percY * 1000));
					db.updatePhotoText(row, et.getText().toString());
				}
				else
				{
					db.updatePhotoText(id, et.getText().toString());
				}
				db.close();
				
				dismiss();
			}
		});
		bar.addView(save, sLP);
		
		trash = new ImageView(context);
		trash.setId(10); // set id so other views can rely on position of this view
		trash.setImageResource(R.drawable.photo_point_trash);
		RelativeLayout.LayoutParams tLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		tLP.rightMargin = 10;
		trash.setPadding(10, 10, 10, 10);
		trash.setBackgroundResource(R.drawable.menu_highlight_selector);
		trash.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v)
			{
				// A new point has no row yet, so trash only closes the dialog.
				if(!isNew)
				{
					db.open();
					db.deletePhotoNote(id);
					db.close();
				}
				dismiss();
			}
		});
		bar.addView(trash, tLP);
		
		clear = new ImageView(context);
		RelativeLayout.LayoutParams cLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// This rule refers to trash by its id, so the id must be set before this line.
		cLP.addRule(RelativeLayout.LEFT_OF, trash.getId());
		clear.setImageResource(R.drawable.photo_point_clear);
		clear.setPadding(10, 10, 10, 10);
		clear.setBackgroundResource(R.drawable.menu_highlight_selector);
		clear.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v)
			{
				et.setText("");
			}
		});
		bar.addView(clear, cLP);
		
		layout.addView(bar);
		layout.addView(et, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		CONTAINER.addView(layout);
		
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(CONTAINER);
		
		SharedPreferences settings = context.getSharedPreferences("WhiteboardPro", Context.MODE_PRIVATE);
		LayoutParams params = getWindow().getAttributes(); 
		// The size comes from the stored Width and Height, defaulting to 300 when absent: 80% of
		// the width and 50% of the height. With the defaults that gives 240 by 150.
		params.width = (int) (0.8 * settings.getInt("Width", 300));
		params.height = (int) (0.5 * settings.getInt("Height", 300));
		getWindow().setAttributes((WindowManager.LayoutParams) params); 
		
		if(isNew)
		{
			edit.setVisibility(View.GONE);
			save.setVisibility(View.VISIBLE);
			clear.setVisibility(View.VISIBLE);
		}
		else
		{
			edit.setVisibility(View.VISIBLE);
			save.setVisibility(View.GONE);
			clear.setVisibility(View.GONE);
			// An existing note starts read-only: the text cannot take focus or show a cursor until
			// the edit button turns these back on.
			et.setFocusable(false);
			et.setFocusableInTouchMode(false);
			et.setCursorVisible(false);
		}
	}
}
