/*
 * Loads one widget's display settings from its note record, falling back to field defaults when
 * the record is missing. When the query finds no rows, every field keeps its initializer and
 * classic stays false. Otherwise the first row's columns fill the fields, and classic is read from
 * shared preferences. Several fields take columns with other names: bullet from note_backup,
 * listSort from displayDrawer and hiddenTabs from mpath.
 */
package com.pelritix.whiteboardpro.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;

import com.pelritix.whiteboardpro.R;
import com.pelritix.whiteboardpro.WhiteboardDb;

class WidgetDesign {
	/**
	 * These initial values are the settings of a widget with no stored note.
	 */
	public int color = Color.BLACK, pref = 0, homeEdit = 0, top = 0, listSort = 0, typeface = 0, textStyle = 1;
	public int scroll = 0, scroll_amount = 30, scrollBy = 0, textAlign = 0, enableSpeak = 0, enableAudio = 0;
	public float size = 14;
	public String bullet = "•", path = "", hiddenTabs = "";
	public boolean classic = false;
	public boolean isSet = false;

	WidgetDesign(Context context, int wid) {
		WhiteboardDb db = new WhiteboardDb(context);
		db.open();
		Cursor c = db.fetchNote(wid);
		// Both branches close the cursor and the database before returning, so no connection
		// outlives the constructor.
		if (c.getCount() == 0) {
			c.close();
			db.close();
		} else {
			c.moveToFirst();
			path = c.getString(c.getColumnIndexOrThrow("path"));
			color = c.getInt(c.getColumnIndexOrThrow("color"));
			size = c.getFloat(c.getColumnIndexOrThrow("size"));
			pref = c.getInt(c.getColumnIndexOrThrow("preference"));
			top = c.getInt(c.getColumnIndexOrThrow("top"));
			homeEdit = c.getInt(c.getColumnIndexOrThrow("homeScreenEdit"));
			scroll = c.getInt(c.getColumnIndexOrThrow("scroll"));
			scroll_amount = c.getInt(c.getColumnIndexOrThrow("scroll_amount"));
			scrollBy = c.getInt(c.getColumnIndexOrThrow("scrollBy"));
			bullet = c.getString(c.getColumnIndexOrThrow("note_backup"));
			textAlign = c.getInt(c.getColumnIndexOrThrow("text_align"));
			enableSpeak = c.getInt(c.getColumnIndexOrThrow("enable_speak"));
			enableAudio = c.getInt(c.getColumnIndexOrThrow("enableAudio"));
			typeface = c.getInt(c.getColumnIndexOrThrow("typeface"));
			textStyle = c.getInt(c.getColumnIndexOrThrow("text_style"));
			listSort = c.getInt(c.getColumnIndexOrThrow("displayDrawer"));
			hiddenTabs = c.getString(c.getColumnIndexOrThrow("mpath"));
			c.close();
			db.close();
			SharedPreferences settings = context.getSharedPreferences("WhiteboardPro", 0);
			classic = settings.getBoolean("EDIT_MODE_LAYOUT", false);
		}
	}

	public int getTextR() {
		// Example: textAlign 0 gives center, 1 gives left, and 2 or any other value gives right.
		return textAlign == 0 ? R.id.widget_text_center : textAlign == 1 ? R.id.widget_text_left : R.id.widget_text_right;
	}
}
