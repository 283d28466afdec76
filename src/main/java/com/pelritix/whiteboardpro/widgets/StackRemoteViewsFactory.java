/*
 * Feeds a home-screen collection widget with one list item per note of a widget. Text and marker
 * notes come from database cursors, while audio and photo notes come from file listings. All four
 * kinds are merged into one sorted list of rows. onCreate opens the database and builds that list,
 * onDataSetChanged rebuilds it, and getViewAt styles each row and attaches its click extras. The
 * database connection is held from onCreate until onDestroy, and setup relies on it being open.
 */
package com.pelritix.whiteboardpro.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.pelritix.whiteboardpro.R;
import com.pelritix.whiteboardpro.WhiteboardDb;
import com.pelritix.whiteboardpro.WhiteboardPhotoFragment;
import com.pelritix.whiteboardpro.WhiteboardRecordFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

class StackRemoteViewsFactory implements android.widget.RemoteViewsService.RemoteViewsFactory {
	private ArrayList<WidgetRow> wRow;
	private Context mContext;
	private WhiteboardDb db;
	/**
	 * wid_use is the widget whose notes are listed; it differs from mAppWidgetId when this widget
	 * shows a linked widget's notes.
	 */
	private int mAppWidgetId, wid_use;

	public StackRemoteViewsFactory(Context context, Intent intent) {
		mContext = context;
		// Without the extra the id is INVALID_APPWIDGET_ID, and every lookup below uses that
		// value.
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void onCreate() {
		db = new WhiteboardDb(mContext);
		db.open();
		// Must come after open, because setup queries db.
		setup();
	}

	@Override
	public void onDestroy() {
		db.close();
	}

	@Override
	public int getCount() {
		// wRow is replaced, not appended to, by each setup call, so the count always matches the
		// latest rebuild.
		return wRow.size();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		// get this row
		WidgetRow row = wRow.get(position);
		// Design settings are read again for every item rather than reused from setup.
		WidgetDesign wd = WidgetList.getWD(mContext, mAppWidgetId);

		// set text
		RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_list_item);
		rv.setTextViewText(R.id.widget_item, WidgetList.getFormattedString(row.name, wd.textStyle, wd.typeface));
		rv.setTextColor(R.id.widget_item, wd.color);
		rv.setFloat(R.id.widget_item, "setTextSize", wd.size);
		// Only makes the alarm icon visible for a non-empty alarm string; it calls length(), so it
		// expects alarm to be non-null.
		if (row.alarm.length() > 0)
			rv.setViewVisibility(R.id.widget_item_alarm, View.VISIBLE);

		// set click intent
		Intent fillInIntent = new Intent();
		Bundle extras = new Bundle();
		extras.putString(WidgetList.NAME_ID, row.name);
		extras.putString(WidgetList.TEXT_ID, row.text);
		extras.putString(WidgetList.MARKER_ID, row.marker);
		extras.putString(WidgetList.AUDIO_ID, row.audio);
		extras.putString(WidgetList.PHOTO_ID, row.photo);
		extras.putInt(WidgetList.ROW_ID, row.id);
		fillInIntent.putExtras(extras);
		// The host merges these extras into the pending-intent template set on the collection, so
		// a click carries the row's name, content, file names and id.
		rv.setOnClickFillInIntent(R.id.widget_item, fillInIntent);

		// start service on last itme
		if (position == wRow.size() - 1) {
			Intent i = new Intent(mContext, WidgetList.UpdateService.class);
			i.setAction(WidgetList.LIST_ACTION);
			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			mContext.startService(i);
		}

		return rv;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Null lets the host show its default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, so they change meaning whenever a rebuild reorders the rows.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onDataSetChanged() {
		setup();
	}

	private void setup() {
		// get settings
		WidgetDesign wd = WidgetList.getWD(mContext, mAppWidgetId);

		// get note to display
		SharedPreferences settings = mContext.getSharedPreferences("WhiteboardPro", 0);
		// Example: LINK_WID_3 = 7, LINK_WSIZE_3 = 1 and LINK_PRIMARY_3 false make widget 3 show
		// widget 7's notes. If LINK_PRIMARY_3 is true, or no link is stored (-1), widget 3 keeps
		// its own notes.
		int link_wid = settings.getInt("LINK_WID_" + mAppWidgetId, -1);
		wid_use = mAppWidgetId;
		if (link_wid > -1 && settings.getInt("LINK_WSIZE_" + mAppWidgetId, 0) > 0 && !settings.getBoolean("LINK_PRIMARY_" + mAppWidgetId, false))
			wid_use = link_wid;

		// get notes
		wRow = new ArrayList<WidgetRow>();
		Cursor tc = db.fetchAllText(wid_use);
		Cursor mc = db.fetchAllMarker(wid_use);

		// text rows
		tc.moveToFirst();
		// On an empty cursor, moveToFirst leaves the position after the last row, so the loop body
		// never runs.
		while (tc.isAfterLast() == false) {
			String name = tc.getString(tc.getColumnIndexOrThrow("name"));
			int id = tc.getInt(tc.getColumnIndexOrThrow("_id"));
			String text = tc.getString(tc.getColumnIndexOrThrow("body"));
			long time = tc.getLong(tc.getColumnIndexOrThrow("lastEdit"));
			String alarm = tc.getString(tc.getColumnIndexOrThrow("alarm"));
			// Text rows carry the body and the database id; their marker, audio and photo fields
			// stay null.
			wRow.add(new WidgetRow(wd, name, text, null, null, null, id, time, alarm));
			tc.moveToNext();
		}
		tc.close();

		// marker rows
		mc.moveToFirst();
		while (mc.isAfterLast() == false) {
			String name = mc.getString(mc.getColumnIndexOrThrow("name"));
			int id = mc.getInt(mc.getColumnIndexOrThrow("_id"));
			String marker = mc.getString(mc.getColumnIndexOrThrow("mpath"));
			long time = mc.getLong(mc.getColumnIndexOrThrow("lastEdit"));
			String alarm = mc.getString(mc.getColumnIndexOrThrow("alarm"));
			wRow.add(new WidgetRow(wd, name, null, marker, null, null, id, time, alarm));
			mc.moveToNext();
		}
		mc.close();

		// audio rows
		File[] audio = WhiteboardRecordFragment.getAudioFiles(wid_use);
		// A null listing is treated as no audio notes.
		if (audio == null)
			audio = new File[0];
		for (int i = 0; i < audio.length; ++i) {
			File file = audio[i];
			String n = file.getName();
			long time = WhiteboardRecordFragment.getAudioTime(n);
			String alarm = WhiteboardRecordFragment.getAudioAlarm(n);
			// Audio rows have no database id, so they get -1, and the file name serves as their
			// audio field. Display name, time and alarm are all parsed from that file name.
			wRow.add(new WidgetRow(wd, WhiteboardRecordFragment.getAudioName(n), null, null, n, null, -1, time, alarm));
		}

		// photo rows
		File[] photo = WhiteboardPhotoFragment.getPhotoDirs(wid_use);
		// A null listing is treated as no photo notes.
		if (photo == null)
			photo = new File[0];
		for (int i = 0; i < photo.length; ++i) {
			File file = photo[i];
			String n = file.getName();
			long time = WhiteboardPhotoFragment.getPhotoTime(n);
			String alarm = WhiteboardPhotoFragment.getPhotoAlarm(n);
			wRow.add(new WidgetRow(wd, WhiteboardPhotoFragment.getPhotoName(n), null, null, null, n, -1, time, alarm));
		}

		// Every row shares the same design object wd, so its listSort decides the order: by name,
		// or newest time first.
		Collections.sort(wRow);
	}
}
