/*
 * Keeps a 1x4 home-screen whiteboard widget in step with its stored note, markers, texts, photos
 * and audio. The provider turns broadcasts and system update callbacks into intents for the nested
 * UpdateService, which reads WhiteboardDb and the "WhiteboardPro" SharedPreferences, builds
 * RemoteViews in updateViews and pushes them through AppWidgetManager. Per-widget positions ("Text
 * Head", "Marker Head", "Note Head") live in those preferences, and the last views built for each
 * widget are kept in the static rv map. The scroll buttons send intents back to the service, which
 * edits the cached views instead of rebuilding them, so a full update must fill rv first. Deleting
 * a widget removes its files, rows, link and head preferences and its notification.
 */
package com.pelritix.whiteboardpro;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.pelritix.whiteboardpro.classic.WhiteboardPaintClassic;
import com.pelritix.whiteboardpro.classic.WhiteboardPaintClassicTrans;
import com.pelritix.whiteboardpro.classic.WhiteboardTextClassic;
import com.pelritix.whiteboardpro.classic.WhiteboardTextClassicTrans;
import com.pelritix.whiteboardpro.settings.SettingsGeneralFrag;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Provider for the 1x4 size. Everything that needs the database or files is handed to
 * UpdateService, and onDeleted is the only cleanup path.
 */
public class WhiteboardWidget1x4 extends AppWidgetProvider {
	
	/**
	 * Used when the note's "top" column is 0. Any other value selects BOTTOM_LAYOUT.
	 */
	static final int TOP_LAYOUT = R.layout.widget;
	static final int BOTTOM_LAYOUT = R.layout.widget_bottom;
	/**
	 * Shown as the board only when both the board path and the border path are empty.
	 */
	static final int DEFAULT_BOARD = R.drawable.widget_bkg;
	/**
	 * Passed to createNote and sent as the "wsize" extra to every launched activity, so those
	 * screens know which widget size they serve.
	 */
	static final int WIDGET_SIZE = 14;
	/**
	 * Last RemoteViews that updateViews built for each widget id. It lives only in this process.
	 * scroll and scrollBoard change one part of the cached views and push the whole object again,
	 * so all other settings stay as they were.
	 */
	public static Map<Integer, RemoteViews> rv = new HashMap<Integer, RemoteViews>();
  	/**
  	 * Set by scroll just before it calls ManualUpdate. The rebuild then restores the saved text
  	 * offset and marker instead of showing the text from its start. updateViews clears the flag
  	 * after using it.
  	 */
  	public static boolean scroll_update = false;
  	/**
  	 * Raised whenever the shown content may have changed (manual update, auto update, board
  	 * scroll). The next scroll call resets "Note Head" to 0 and clears the flag, so scrolling
  	 * restarts at the top of the new text.
  	 */
  	public static boolean new_note = false;
	/**
	 * Names the IntentService worker and also serves as the log tag in onUpdate.
	 */
	static final String UPDATE_SERVICE = "WhiteboardWidget1x4$UpdateService";
  	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.pelritix.whiteboardpro.UPDATE_WIDGET")) {
			Bundle e = intent.getExtras();
			// getInt returns 0 when the extra is absent, so 0 is treated as "no widget" and the
			// broadcast is ignored.
			int wid = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			if (wid != 0) {
				// Set before the service starts so that the next text scroll after this refresh
				// begins at offset 0.
				new_note = true;
				Intent i = new Intent(context, UpdateService.class);
				i.setAction("com.pelritix.whiteboardpro.MANUAL");
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		        context.startService(i);
			}
		}
		else if (action.equals("com.pelritix.whiteboardpro.HIDE_WIDGET")) {
			Bundle e = intent.getExtras();
			int wid = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			if (wid != 0) {
				Intent i = new Intent(context, UpdateService.class);
				i.setAction("com.pelritix.whiteboardpro.HIDE");
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		        context.startService(i);
			}
		}
		else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			Bundle e = intent.getExtras();
			int appWidgetId = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			if (appWidgetId != 0) {
				// This branch does not call super.onReceive, so onDeleted runs once, from here,
				// for a single id.
				onDeleted(context, new int[] { appWidgetId } );
			}
		}
		else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onDeleted(Context context, int[] id){
		WhiteboardDb db = new WhiteboardDb(context);
		db.open();
		for (int i = 0; i < id.length; i++) {
			Cursor c;
			int wid;
			wid = id[i];
			c = db.fetchNote(wid);
			// A widget with no note row closes the cursor and database and returns. Any ids after
			// it in the array are not processed.
			if (c.getCount() == 0) {
				c.close();
				db.close();
				return;
			}
			String path = c.getString(c.getColumnIndexOrThrow("path"));
			String bpath = c.getString(c.getColumnIndexOrThrow("bpath"));
			// Each image name is deleted from external storage and from app-internal storage,
			// because updateViews can load an image from either place.
			WhiteboardUtils.deleteExternalFile(path);
			WhiteboardUtils.deleteExternalFile(bpath);
			WhiteboardUtils.deleteInternalFile(context, path);
			WhiteboardUtils.deleteInternalFile(context, bpath);
			WhiteboardUtils.deleteExternalFile("Orig_Image_" + wid + ".png");
			db.deleteAllPhoto(wid);
			WhiteboardPhotoFragment.deleteAllPhoto(wid);
			WhiteboardRecordFragment.deleteAllAudio(wid);
			db.deleteNote(wid);
			c.close();	
			// Marker rows are read before they are deleted so that each marker image can be
			// removed from both storage locations.
			c = db.fetchAllMarker(wid);
			c.moveToFirst();
			while (!c.isAfterLast()) {
					String mpath = c.getString(c.getColumnIndexOrThrow("mpath"));
					WhiteboardUtils.deleteExternalFile(mpath);
					WhiteboardUtils.deleteInternalFile(context, mpath);
					c.moveToNext();
			}
			db.deleteAllMarker(wid);
			db.deleteALLChecklist(wid);
			db.deleteAllText(wid);
			c.close();
			SharedPreferences settings = context.getSharedPreferences("WhiteboardPro", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// A linked widget stores its partner id under LINK_WID_. Keys on both sides are
			// removed so that neither widget keeps redirecting its content. The partner is
			// refreshed only when a positive size was saved.
			int link_wid = settings.getInt("LINK_WID_" + wid, -1);
			if (link_wid > -1) {
				int link_wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
				editor.remove("LINK_WID_" + wid);
        		editor.remove("LINK_WID_" + link_wid);
        		editor.remove("LINK_WSIZE_" + wid);
        		editor.remove("LINK_WSIZE_" + link_wid);
        		editor.remove("LINK_PRIMARY_" + wid);
        		editor.remove("LINK_PRIMARY_" + link_wid);
        		if (link_wsize > 0)
        			WhiteboardUtils.updateWidgets(context, link_wid, link_wsize);
			}
			// Clears the per-widget scroll positions and selections that updateViews, scroll and
			// scrollBoard read.
			editor.remove("Note Head" + wid);
        	editor.remove("Text Head" + wid);
        	editor.remove("TEXT_SELECT_" + wid);
        	editor.remove("Marker Head" + wid);
        	editor.remove("MARKER_SELECT_" + wid);
        	editor.remove("GLOBAL_EDIT_" + wid);
        	// commit writes synchronously, so the removed keys are gone before the loop moves on
        	// to the next id.
        	editor.commit();
        	String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager nm = (NotificationManager) context.getSystemService(ns);
			// Cancels the notification posted under id wid + 2 for this widget.
			nm.cancel(wid + 2);
		}
		db.close();
	}
	
  	@Override
  	public void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds) {
  		Cursor c = null;
  		WhiteboardDb db = null;
  		try {
  			db = new WhiteboardDb(context); 			
  			db.open();
  			c = db.fetchNote(appWidgetIds[0]);
  		} catch (SQLiteException SQE) {
  			Log.w(UPDATE_SERVICE, SQE.getMessage());
  			if (c != null)
  				c.close();
  			if (db != null)
  				db.close();
  			return;
  		}
		c.close();
		db.close();
  		// Every system update also restarts text scrolling from the top.
  		new_note = true;
		Intent updateIntent = new Intent(context, UpdateService.class);
        updateIntent.setAction("com.pelritix.whiteboardpro.AUTO");
        updateIntent.putExtra("com.pelritix.whiteboardpro.ids", appWidgetIds);
        context.startService(updateIntent);
  	}
  	
  	/**
  	 * IntentService runs each intent on one worker thread, one at a time. Full updates and scroll
  	 * clicks for all widgets therefore never overlap inside this service.
  	 */
  	public static class UpdateService extends IntentService {
  		
  		public UpdateService() {
  			super(UPDATE_SERVICE);
  		}
  		
  		@Override
  		public void onCreate() {
  			super.onCreate();
  		}
  		
  		@Override
  		public void onHandleIntent(Intent intent) {
  			int wid;
  			String action = intent.getAction();
  			Bundle e = intent.getExtras();
  			if (action.equals("com.pelritix.whiteboardpro.MANUAL")) {
  				wid = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
  				ManualUpdate(wid);
  			}
  			else if (action.equals("com.pelritix.whiteboardpro.AUTO")) {
  				int[] appWidgetIds;
  				appWidgetIds = e.getIntArray("com.pelritix.whiteboardpro.ids");
  				AutoUpdate(appWidgetIds);
  			}
  			else if (action.equals("com.pelritix.whiteboardpro.HIDE")) {
  				wid = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
  				HideUpdate(wid);
  			}
  			else if (action.equals("com.pelritix.whiteboardpro.SCROLLLEFT") ||
  					 action.equals("com.pelritix.whiteboardpro.SCROLLRIGHT")) {
  				scrollBoard(intent);
  			}
  			else if (action.equals("com.pelritix.whiteboardpro.SCROLLUP") ||
   					 action.equals("com.pelritix.whiteboardpro.SCROLLDOWN")) {
   				scroll(intent);
   			}
 
		}
  		
  		/**
  		 * Rebuilds one widget from its stored note row. It resolves linked content, gathers
  		 * markers, photos, texts and every alarm string, records which marker and text to show,
  		 * then hands everything to updateViews and pushes the result.
  		 */
  		private void ManualUpdate(int wid) {
  			int color;
  			int top;
  			float size;
  			int pref;
  			int homeEdit;
  			int scroll;
  			int scroll_amount;
  			int scrollBy;
  			String scrollDelimiter;
  			int textAlign;
  			int enableSpeak;
  			int enableAudio;
  			int typeface;
  			int textStyle;
  			String path;
  			String bpath;
  			String alarm;
  			Cursor cm;
  			long time, time_max;
  			String mpath[];
  			int mids[];
  			int link_wid;
  			int wid_use;
  			File photo[];
  			WhiteboardDb db = new WhiteboardDb(UpdateService.this);
  			db.open();
  			Cursor c = db.fetchNote(wid);
			// When no note row exists, only a toast is shown and the widget is not redrawn.
			if (c.getCount() == 0) {
				Toast.makeText(UpdateService.this, "Error M - Please save again.", Toast.LENGTH_LONG).show();
			}
			else {
				color = c.getInt(c.getColumnIndexOrThrow("color"));
				size = c.getFloat(c.getColumnIndexOrThrow("size"));
				pref = c.getInt(c.getColumnIndexOrThrow("preference"));
				top = c.getInt(c.getColumnIndexOrThrow("top"));
				homeEdit = c.getInt(c.getColumnIndexOrThrow("homeScreenEdit"));
				path = c.getString(c.getColumnIndexOrThrow("path"));
				bpath = c.getString(c.getColumnIndexOrThrow("bpath"));
				scroll = c.getInt(c.getColumnIndexOrThrow("scroll"));
				scroll_amount = c.getInt(c.getColumnIndexOrThrow("scroll_amount"));
				scrollBy = c.getInt(c.getColumnIndexOrThrow("scrollBy"));
				// The scroll delimiter is kept in the note_backup column. AutoUpdate reads it from
				// the same column.
				scrollDelimiter = c.getString(c.getColumnIndexOrThrow("note_backup"));
				textAlign = c.getInt(c.getColumnIndexOrThrow("text_align"));
				enableSpeak = c.getInt(c.getColumnIndexOrThrow("enable_speak"));
				enableAudio = c.getInt(c.getColumnIndexOrThrow("enableAudio"));
				typeface = c.getInt(c.getColumnIndexOrThrow("typeface"));
				textStyle = c.getInt(c.getColumnIndexOrThrow("text_style"));
				// Starts the alarm string. Marker, text, audio and photo alarms are appended to it
				// later. updateViews only tests whether the result is non-empty.
				alarm = c.getString(c.getColumnIndexOrThrow("alarm"));
				c.close();
				
				SharedPreferences settings = getSharedPreferences("WhiteboardPro", MODE_PRIVATE);
				// A widget linked to a partner with a positive size, and not marked primary, shows
				// the partner's content, so wid_use becomes the partner id. Display settings and
				// head keys stay on wid. Example: LINK_WID_5=9, LINK_WSIZE_5=14, LINK_PRIMARY_5
				// false gives wid_use 9.
				link_wid = settings.getInt("LINK_WID_" + wid, -1);
				wid_use = wid;
				if ((link_wid > -1) && (settings.getInt("LINK_WSIZE_" + wid, 0) > 0) &&
					(!settings.getBoolean("LINK_PRIMARY_" + wid, false)))
					wid_use = link_wid;
				photo = WhiteboardPhotoFragment.getPhotoDirs(wid_use);
				time_max = 0;
				cm = db.fetchAllMarker(wid_use);
				cm.moveToFirst();
				int ml = cm.getCount();
				// mpath holds the marker names first and the photo directory names after them, at
				// ml onward. mids holds only marker ids, so only indices below ml have an id.
				mpath = new String[ml + photo.length];
				mids = new int[ml];
				for(int j = 0; !cm.isAfterLast(); j++) {
					int mid = cm.getInt(cm.getColumnIndexOrThrow("_id"));
					String name = cm.getString(cm.getColumnIndexOrThrow("mpath"));
					alarm += cm.getString(cm.getColumnIndexOrThrow("alarm"));
					time = cm.getLong(cm.getColumnIndexOrThrow("lastEdit"));
    				// Keeps "Marker Head" on the entry with the largest lastEdit. Because the test
    				// is strictly greater and time_max starts at 0, ties keep the earlier index
    				// and times of 0 or less never win. Example: times 100, 300, 200 leave head 1.
    				if (time > time_max) {
    					SharedPreferences.Editor editor = settings.edit();
        				editor.putInt("Marker Head" + wid, j);
        				editor.commit();
        				time_max = time;
    				}
					mpath[j] = name;
					mids[j] = mid;
					cm.moveToNext();
				}
				cm.close();
				Cursor ct = db.fetchAllText(wid_use);
				ct.moveToFirst();
				int tl = ct.getCount();
				String notes[] = new String[tl];
				int tids[] = new int[tl];
				// The text id chosen last (written by scrollBoard) is located in the current list,
				// and "Text Head" is set to its index. If no id matches, the previous head stays.
				int openText = settings.getInt("TEXT_SELECT_" + wid_use, 0);
				for(int k = 0; !ct.isAfterLast(); k++) {
					int tid = ct.getInt(ct.getColumnIndexOrThrow("_id"));
					String n = ct.getString(ct.getColumnIndexOrThrow("body"));
					alarm += ct.getString(ct.getColumnIndexOrThrow("alarm"));
					if (tid == openText) {
						SharedPreferences.Editor editor = settings.edit();
        				editor.putInt("Text Head" + wid, k);
        				editor.commit();
					}
					notes[k] = n;
					tids[k] = tid;
					ct.moveToNext();
				}
				ct.close();
				// The database is closed here because the remaining reads come from files and
				// helper classes.
				db.close();
				
				File audio[] = WhiteboardRecordFragment.getAudioFiles(wid_use);
				for(int k = 0; k < audio.length; k++) {
					alarm += WhiteboardRecordFragment.getAudioAlarm(audio[k].getName());
				}
				
				// Photos continue the same newest-entry search after the markers. Example: with ml
				// = 3, a photo at k = 1 newer than every marker sets "Marker Head" to 4.
				for(int k = 0; k < photo.length; k++) {
					alarm += WhiteboardPhotoFragment.getPhotoAlarm(photo[k].getName());
					mpath[k + ml] = photo[k].getName();
					time = WhiteboardPhotoFragment.getPhotoTime(photo[k].getName());
					if (time > time_max) {
    					SharedPreferences.Editor editor = settings.edit();
        				editor.putInt("Marker Head" + wid, k + ml);
        				editor.commit();
        				time_max = time;
    				}
				}
				
				AppWidgetManager manager = AppWidgetManager.getInstance(UpdateService.this);
				manager.updateAppWidget(wid, updateViews(UpdateService.this, wid, wid_use, notes, tids, color, size, pref, 
										homeEdit, top, scroll, scroll_amount, scrollBy, scrollDelimiter, textAlign,
										enableSpeak, enableAudio, typeface, textStyle, mpath, mids, path, bpath, alarm));
			}
  		}
  		
  		/**
  		 * Refreshes every id in one database session. A widget with no note row gets a new row and
  		 * starter text, plus default settings taken from the first saved settings file when one
  		 * exists. Existing widgets are read like in ManualUpdate, and then each widget is pushed
  		 * separately.
  		 */
  		private void AutoUpdate(int[] appWidgetIds) {
  			final int N = appWidgetIds.length;
		 	AppWidgetManager manager = AppWidgetManager.getInstance(UpdateService.this);
		 	WhiteboardDb db = new WhiteboardDb(UpdateService.this);
		 	db.open();
			for (int i = 0; i < N; i++) {
				int appWidgetId = appWidgetIds[i];
				// Defaults used for a new widget when no settings file or stored size is
				// available: black, size 14, scroll amount 30, bullet delimiter, bold style
				// (textStyle 1).
				int color = Color.BLACK;
				int top = 0;
				float size = 14;
				int pref = 0;
				int homeEdit = 0;
				int scroll = 0;
				int scroll_amount = 30;
				int scrollBy = 0;
				String scrollDelimiter = "\u2022";
				int textAlign = 0;
				int enableSpeak = 0;
				int enableAudio = 0;
				int typeface = 0;
				int textStyle = 1;
				String path = "";
				String bpath = "";
				String alarm = "";
				long time;
				long time_max;
				int link_wid;
				int wid_use;
				Cursor c;

				c = db.fetchNote(appWidgetId);
				wid_use = appWidgetId;
				SharedPreferences settings = getSharedPreferences("WhiteboardPro", MODE_PRIVATE);
    			int width = settings.getInt("Width", 0);
    			int height = settings.getInt("Height", 0);
    		
    			if (c.getCount() == 0) {
    				// createText returns the new row id as a long, which is narrowed to int so
    				// that updateTextNote can fill in the app name and the tap-to-edit hint.
    				db.createNote(appWidgetId, WIDGET_SIZE);
    				int tid = (int) db.createText(appWidgetId, 0, "New Text");
    				db.updateTextNote(tid, getString(R.string.app_name) + "\n\n" + getString(R.string.tap_to_edit), System.currentTimeMillis());
    				File external = Environment.getExternalStorageDirectory();
    				String folder = external + "/WhiteboardPro/";
    				// A .nomedia file asks Android's media scanner to skip the folder. A failure
    				// to create it is only printed, and the update goes on.
    				String full = folder + ".nomedia";
    				try {
    					(new File(full)).createNewFile();
    				} catch (IOException E){
    					E.printStackTrace();
    				}
    				
    				File[] files;
			    	File f = WhiteboardUtils.getSettingsDir();
					files = f.listFiles();
					// listFiles gives null when the settings directory is missing or unreadable,
					// so an empty array is used instead.
					if (files == null)
						files = new File[0];
					// Only the first file listed is applied, and only when a positive Width and
					// Height are saved, because the board and border images are drawn at that
					// size.
					if ((files.length > 0) && (width > 0) && (height > 0)) {
						HashMap<String, String> map = SettingsGeneralFrag.getSettingsMap(files[0].getName());
						color = SettingsGeneralFrag.getMapInt(map, "TEXT_COLOR_SETTING");
						size = SettingsGeneralFrag.getMapFloat(map, "TEXT_SIZE_SETTING");
						top = SettingsGeneralFrag.getMapInt(map, "TEXT_ABOVE_SETTING");
						homeEdit = SettingsGeneralFrag.getMapInt(map, "HOME_EDIT_SETTING");
						scroll = SettingsGeneralFrag.getMapInt(map, "TEXT_SCROLL_SETTING");
						scroll_amount = SettingsGeneralFrag.getMapInt(map, "TEXT_SCROLL_AMOUNT_SETTING");
						scrollBy = SettingsGeneralFrag.getMapInt(map, "TEXT_SCROLL_BY_SETTING");
						scrollDelimiter = SettingsGeneralFrag.getMapString(map, "TEXT_BULLET_SETTING");
						textAlign = SettingsGeneralFrag.getMapInt(map, "TEXT_ALIGN_SETTING");
						enableSpeak = SettingsGeneralFrag.getMapInt(map, "TEXT_VOICE_SETTING");
						enableAudio = SettingsGeneralFrag.getMapInt(map, "AUDIO_BUTTON_SETTING");
						typeface = SettingsGeneralFrag.getMapInt(map, "TEXT_TYPEFACE_SETTING");
						textStyle = SettingsGeneralFrag.getMapInt(map, "TEXT_STYLE_SETTING");
						int boardColor = SettingsGeneralFrag.getMapInt(map, "BOARD_COLOR_SETTING");
						int boardAlpha = SettingsGeneralFrag.getMapInt(map, "BOARD_ALPHA_SETTING");
						int borderColor = SettingsGeneralFrag.getMapInt(map, "BORDER_COLOR_SETTING");
						int borderAlpha = SettingsGeneralFrag.getMapInt(map, "BORDER_ALPHA_SETTING");
						int borderRadius = SettingsGeneralFrag.getMapInt(map, "BORDER_RADIUS_SETTING");
						int borderThickness = SettingsGeneralFrag.getMapInt(map, "BORDER_THICKNESS_SETTING");
						
						// Draws the board and border bitmaps and saves them. The names that save
						// returns are stored as the note's paths and are used in this same pass by
						// updateViews.
						DrawBoard board = new DrawBoard(UpdateService.this, width, height, 14, boardColor, boardAlpha, borderRadius, null);
						path = board.save(appWidgetId, path);
						DrawBorder border = new DrawBorder(UpdateService.this, width, height, 14, borderColor, borderAlpha, borderRadius, borderThickness);
						bpath = border.save(appWidgetId, bpath);
						
						// The same method name is used with the float size and the int color, so
						// Java picks a different overload for each call.
						db.updateNote(appWidgetId, size);
						db.updateNote(appWidgetId, color);
						db.updateTextAlign(appWidgetId, textAlign);
						db.updateTop(appWidgetId, top);
						db.updateEnableSpeak(appWidgetId, enableSpeak);
						db.updateEnableAudio(appWidgetId, enableAudio);
						db.updateTypeface(appWidgetId, typeface);
						db.updateTextStyle(appWidgetId, textStyle);
						db.updateScroll(appWidgetId, scroll);
						db.updateScrollAmount(appWidgetId, scroll_amount);
						db.updateScrollBy(appWidgetId, scrollBy);
						db.updateScrollDelimiter(appWidgetId, scrollDelimiter);
				
						// These settings are only stored for the new widget. They do not affect
						// the views built in this method.
						db.updateHiddenTabs(appWidgetId, SettingsGeneralFrag.getMapString(map, "HIDDEN_TAB_SETTING"));
    					db.updateOrientationLock(appWidgetId, SettingsGeneralFrag.getMapString(map, "ORIENTATION_LOCK_SETTING"));
    					db.updatePhotoPoint(appWidgetId, SettingsGeneralFrag.getMapInt(map, "PHOTO_POINT_SETTING"));          
    					db.updateGlobalHide(appWidgetId, SettingsGeneralFrag.getMapInt(map, "GLOBAL_HIDE_SETTING"));
    					db.updateGlobalBackground(appWidgetId, SettingsGeneralFrag.getMapInt(map, "GLOBAL_BACKGROUND_SETTING"));
    					db.updateTempText(appWidgetId, SettingsGeneralFrag.getMapInt(map, "TEXT_EDIT_SETTING"));
    					db.updateTempTextColor(appWidgetId, SettingsGeneralFrag.getMapInt(map, "TEXT_EDIT_COLOR_SETTING"));        					
    					db.updateSaveButton(appWidgetId, SettingsGeneralFrag.getMapInt(map, "SAVE_BUTTON_SETTING"));
    					db.updateMarkerColor(appWidgetId, SettingsGeneralFrag.getMapInt(map, "MARKER_COLOR_SETTING"));
    					db.updateMarkerSize(appWidgetId, SettingsGeneralFrag.getMapInt(map, "MARKER_SIZE_SETTING"));
    					db.updateDisplayMarkerToggle(appWidgetId, SettingsGeneralFrag.getMapInt(map, "MARKER_TOGGLE_SETTING"));
					
    					db.updateBoardColor(appWidgetId, boardColor);
		    			db.updateBoardAlpha(appWidgetId, boardAlpha);
		    			db.updateBorderColor(appWidgetId, borderColor);
		    			db.updateBorderAlpha(appWidgetId, borderAlpha);
		    			db.updateBorderRadius(appWidgetId, borderRadius);
		    			db.updateBorderThickness(appWidgetId, borderThickness);					
						db.updateBoardPath(appWidgetId, path);
						db.updateBorderPath(appWidgetId, bpath);
					}
    			}
    			else {
    				// Existing widget: every display setting comes from its note row.
    				color = c.getInt(c.getColumnIndexOrThrow("color"));
    				size = c.getFloat(c.getColumnIndexOrThrow("size"));
    				pref = c.getInt(c.getColumnIndexOrThrow("preference"));
    				top = c.getInt(c.getColumnIndexOrThrow("top"));
    				homeEdit = c.getInt(c.getColumnIndexOrThrow("homeScreenEdit"));
    				path = c.getString(c.getColumnIndexOrThrow("path"));
    				bpath = c.getString(c.getColumnIndexOrThrow("bpath"));
    				scroll = c.getInt(c.getColumnIndexOrThrow("scroll"));
    				scroll_amount = c.getInt(c.getColumnIndexOrThrow("scroll_amount"));
    				scrollBy = c.getInt(c.getColumnIndexOrThrow("scrollBy"));
    				scrollDelimiter = c.getString(c.getColumnIndexOrThrow("note_backup"));
    				textAlign = c.getInt(c.getColumnIndexOrThrow("text_align"));
    				enableSpeak = c.getInt(c.getColumnIndexOrThrow("enable_speak"));
    				enableAudio = c.getInt(c.getColumnIndexOrThrow("enableAudio"));
    				typeface = c.getInt(c.getColumnIndexOrThrow("typeface"));
    				textStyle = c.getInt(c.getColumnIndexOrThrow("text_style"));
    				alarm += c.getString(c.getColumnIndexOrThrow("alarm"));
    				// Link resolution happens only for an existing note. A newly created note
    				// always shows its own content.
    				link_wid = settings.getInt("LINK_WID_" + appWidgetId, -1);
    				if ((link_wid > -1) && (settings.getInt("LINK_WSIZE_" + appWidgetId, 0) > 0) &&
    					(!settings.getBoolean("LINK_PRIMARY_" + appWidgetId, false)))
    					wid_use = link_wid;
    			}
    			
    			// From here on, the code matches ManualUpdate, except that the heads are written
    			// under appWidgetId and the database stays open for the next widget.
    			c.close();
				File photo[] = WhiteboardPhotoFragment.getPhotoDirs(wid_use);
				time_max = 0;
    			Cursor cm = db.fetchAllMarker(wid_use);
				cm.moveToFirst();
				int ml = cm.getCount();
				String[] mpath = new String[ml + photo.length];
				int[] mids = new int[ml];
				for(int j = 0; !cm.isAfterLast(); j++) {
					int mid = cm.getInt(cm.getColumnIndexOrThrow("_id"));
					String name = cm.getString(cm.getColumnIndexOrThrow("mpath"));
					alarm += cm.getString(cm.getColumnIndexOrThrow("alarm"));
					time = cm.getLong(cm.getColumnIndexOrThrow("lastEdit"));
    				if (time > time_max) {
    					SharedPreferences.Editor editor = settings.edit();
        				editor.putInt("Marker Head" + appWidgetId, j);
        				editor.commit();
        				time_max = time;
    				}
					mpath[j] = name;
					mids[j] = mid;
					cm.moveToNext();
    			}
    			cm.close();
    			
    			Cursor ct = db.fetchAllText(wid_use);
				ct.moveToFirst();
				int tl = ct.getCount();
				String notes[] = new String[tl];
				int tids[] = new int[tl];
				int openText = settings.getInt("TEXT_SELECT_" + wid_use, 0);
				for(int k = 0; !ct.isAfterLast(); k++) {
					int tid = ct.getInt(ct.getColumnIndexOrThrow("_id"));
					String n = ct.getString(ct.getColumnIndexOrThrow("body"));
					alarm += ct.getString(ct.getColumnIndexOrThrow("alarm"));
					if (tid == openText) {
						SharedPreferences.Editor editor = settings.edit();
        				editor.putInt("Text Head" + appWidgetId, k);
        				editor.commit();
					}
					notes[k] = n;
					tids[k] = tid;
					ct.moveToNext();
				}
				ct.close();
				
				File audio[] = WhiteboardRecordFragment.getAudioFiles(wid_use);
				for(int k = 0; k < audio.length; k++) {
					alarm += WhiteboardRecordFragment.getAudioAlarm(audio[k].getName());
				}
						
				for(int k = 0; k < photo.length; k++) {
					alarm += WhiteboardPhotoFragment.getPhotoAlarm(photo[k].getName());
					mpath[k + ml] = photo[k].getName();
					time = WhiteboardPhotoFragment.getPhotoTime(photo[k].getName());
					if (time > time_max) {
    					SharedPreferences.Editor editor = settings.edit();
        				editor.putInt("Marker Head" + appWidgetId, k + ml);
        				editor.commit();
        				time_max = time;
    				}
				}
				
				// Tell the AppWidgetManager to perform an update on the current app widget			
				manager.updateAppWidget(appWidgetId, updateViews(UpdateService.this, appWidgetId, wid_use, notes, tids, color, size, pref, 
										  homeEdit, top, scroll, scroll_amount, scrollBy, scrollDelimiter, textAlign,
										  enableSpeak, enableAudio, typeface, textStyle, mpath, mids, path, bpath, alarm));
			}
			// Closed once, after all widgets have been pushed.
			db.close();
  		}
  		
  		/**
  		 * Blanks the widget: text cleared, the images replaced by drawer_hide, and a tap opening
  		 * WhiteboardEdit with pref 1. Both layouts are built and pushed in turn. updateAppWidget
  		 * replaces the whole view set, so the BOTTOM_LAYOUT push is the one left showing.
  		 */
  		private void HideUpdate(int wid) {
  			for (int i = 0; i < 2; i++) {
  				RemoteViews views;
  				if (i == 0)
  					views = new RemoteViews(getPackageName(), TOP_LAYOUT);
  				else
  					views = new RemoteViews(getPackageName(), BOTTOM_LAYOUT);
  				views.setTextViewText(R.id.boardTextLeft, "");
  				views.setTextViewText(R.id.boardTextCenter, "");
  				views.setImageViewResource(R.id.markerPaint, R.drawable.drawer_hide);
  				views.setImageViewResource(R.id.boardPaint, R.drawable.drawer_hide);
  				views.setImageViewResource(R.id.border, R.drawable.drawer_hide);
  				views.setViewVisibility(R.id.widgetLoading, View.INVISIBLE);
 
  				Intent wi = new Intent(UpdateService.this, WhiteboardEdit.class); 
  				wi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
  				wi.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
  				wi.putExtra("com.pelritix.whiteboardpro.pref", 1);
  				wi.putExtra("com.pelritix.whiteboardpro.launching", true);
  				// Request code wid keeps each widget's PendingIntent separate, and
  				// FLAG_UPDATE_CURRENT replaces the extras of an earlier one.
  				PendingIntent PI = PendingIntent.getActivity(UpdateService.this, wid, wi, PendingIntent.FLAG_UPDATE_CURRENT);
  				views.setOnClickPendingIntent(R.id.widget, PI);
  				AppWidgetManager manager = AppWidgetManager.getInstance(UpdateService.this);
			 	manager.updateAppWidget(wid, views);
  			}
  		}
  		
  		/**
  		 * Builds the full view set. It picks the edit activity and layout, loads the marker or
  		 * photo and the board and border images, sets the aligned text, and wires the scroll,
  		 * speak, audio and marker buttons. The result is cached in rv so that scroll clicks can
  		 * change it later.
  		 */
  		private RemoteViews updateViews(Context context, int wid, int wid_use, String notes[], int tids[], int color, 
  							  			float size, int pref, int homeEdit, int top, int scroll, int scroll_amount,
  							  			int scrollBy, String scrollDelimiter, int textAlign, int enableSpeak,
  							  			int enableAudio, int typeface, int textStyle, String mpath[], int mids[],
  							  			String path, String bpath, String alarm) {
  			Intent wi;
  			
  			SharedPreferences settings = getSharedPreferences("WhiteboardPro", MODE_PRIVATE);
    		// With EDIT_MODE_LAYOUT off, homeEdit picks WhiteboardEdit or its Trans variant. With
    		// it on, pref picks the classic text screen (0) or the classic paint screen (other),
    		// and homeEdit again picks the Trans variants.
    		if (!settings.getBoolean("EDIT_MODE_LAYOUT", false)) {
    			if (homeEdit == 0)
    				wi = new Intent(context, WhiteboardEdit.class);
    			else
    				wi = new Intent(context, WhiteboardEditTrans.class);
  			}
  			else {
  				if (homeEdit == 0) {
  					if (pref == 0)
  						wi = new Intent(context, WhiteboardTextClassic.class); 
      				else
      					wi = new Intent(context, WhiteboardPaintClassic.class);
  				}	
  				else {
  					if (pref == 0)
  						wi = new Intent(context, WhiteboardTextClassicTrans.class);
      				else
      					wi = new Intent(context, WhiteboardPaintClassicTrans.class);
  				}
 			}
  			wi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
  			wi.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
  			wi.putExtra("com.pelritix.whiteboardpro.launching", true);
  			PendingIntent PI = PendingIntent.getActivity(context, wid, wi, PendingIntent.FLAG_UPDATE_CURRENT);
  			int layout;
  			
  			if (top == 0)
  				layout = TOP_LAYOUT;
  			else 
  				layout = BOTTOM_LAYOUT;
  			RemoteViews views = new RemoteViews(context.getPackageName(), layout);

  			int h;
  			int mh;
  			String note;
  			String marker;
  			int ml = mpath.length;
  			// A stored head at or past the end of the array falls back to 0. Example: "Marker
  			// Head" 5 with 3 entries shows mpath[0].
  			if (ml == 0)
  				marker = "";
  			else {
  				h = settings.getInt("Marker Head" + wid, 0);
  				if (h >= ml)
  					h = 0;
  				marker = mpath[h];
  			}
  			int tl = notes.length;
  			if (tl == 0)
  				note = "";
  			else {
  				h = settings.getInt("Text Head" + wid, 0);
  				if (h >= tl)
  					h = 0;
  				note = notes[h];
  			}
  			
  			String notePart = note;
  			// Rebuild requested by scroll: the marker comes from "Marker Head" when it is in
  			// range, and the text starts at the saved "Note Head" clamped to 0..nl-1. Example:
  			// note "abcdef" with head 9 shows "f". An empty note is shown as is.
  			if (scroll_update) {
  				mh = settings.getInt("Marker Head" + wid, 0);
  				if (mh < ml)
  					marker = mpath[mh];
  				h = settings.getInt("Note Head" + wid, 0);
  				int nl = note.length();
				if (h < 0)
					h = 0;
				else if (h >= nl)	
					h = nl - 1;
				if (nl > 0)
					notePart = note.substring(h, nl);
  				scroll_update = false;
  			}
  			
  			// A name without '/' is resolved inside the external app directory. A name containing
  			// '/' is used with an empty parent instead.
  			String mExt = WhiteboardUtils.getExternalDir();
  			if (marker.contains("/"))
  				mExt = "";
  			String bExt = WhiteboardUtils.getExternalDir();
  			if (path.contains("/"))
  				bExt = "";
  			String brExt = WhiteboardUtils.getExternalDir();
  			if (bpath.contains("/"))
  				brExt = "";
  			
  			File mf = new File(mExt, marker);
  			File bf = new File(bExt, path);
  			File brf = new File(brExt, bpath);
  			
  			try {
  				// A non-empty marker without ".png" is a photo directory name (photos are appended
  				// to mpath that way). It is shown as three stacked images: photo, points and
  				// drawing.
  				if ((marker.length() > 0) && (!marker.contains(".png"))) {
  					File mf1 = new File(WhiteboardUtils.getPhotoDir(), marker + "/" + "photo_widget.jpeg");
  					views.setViewVisibility(R.id.widget_photo, View.VISIBLE);
  					views.setViewVisibility(R.id.markerPaint, View.GONE);
  					views.setImageViewBitmap(R.id.widget_photo_photo, BitmapFactory.decodeFile(mf1.getAbsolutePath()));
  					views.setImageViewBitmap(R.id.widget_photo_points, BitmapFactory
  							.decodeFile(WhiteboardPhotoFragment.getPhotoWidgetPoints(new File(WhiteboardUtils.getPhotoDir(), marker)).getAbsolutePath()));
  					views.setImageViewBitmap(R.id.widget_photo_drawing, BitmapFactory
  							.decodeFile(WhiteboardPhotoFragment.getPhotoWidgetDrawing(new File(WhiteboardUtils.getPhotoDir(), marker)).getAbsolutePath()));
  				}
  				else {
  					views.setViewVisibility(R.id.markerPaint, View.VISIBLE);
  					views.setViewVisibility(R.id.widget_photo, View.GONE);
	  				// Marker image order: external file if it exists, then an app-internal file
	  				// for a plain name, then the hidden drawable for an empty name. Any other case
	  				// keeps the layout's default.
	  				if (mf.isFile()){
	  					views.setImageViewBitmap(R.id.markerPaint, BitmapFactory.decodeFile(mf.getAbsolutePath()));
	  				}
	  				else if ((marker.length() > 0) && (!marker.contains("/"))) {
	  					views.setImageViewBitmap(R.id.markerPaint, BitmapFactory.decodeFile(getFileStreamPath(marker).getAbsolutePath()));
	  				}
	  				else if (marker.length() == 0){
	  					views.setImageViewResource(R.id.markerPaint, R.drawable.drawer_hide);
	  				}
  				}
  				// Board and border load together: from external files when the board file exists,
  				// otherwise from internal storage when neither name has '/'. DEFAULT_BOARD is used
  				// only when both names are empty.
  				if (bf.isFile()){
  					views.setImageViewBitmap(R.id.boardPaint, BitmapFactory.decodeFile(bf.getAbsolutePath()));
  					views.setImageViewBitmap(R.id.border, BitmapFactory.decodeFile(brf.getAbsolutePath()));
  				}
  				else if ((path.length() > 0) && (!path.contains("/")) && (!bpath.contains("/"))) {
  					views.setImageViewBitmap(R.id.boardPaint, BitmapFactory.decodeFile(getFileStreamPath(path).getAbsolutePath()));
  					views.setImageViewBitmap(R.id.border, BitmapFactory.decodeFile(getFileStreamPath(bpath).getAbsolutePath()));
  				}
  				else if ((path.length() == 0) && (bpath.length() == 0)) {
  					views.setImageViewResource(R.id.boardPaint, DEFAULT_BOARD);
  				}
			} catch (Exception e) {
				Log.w("updateViews", "Marker/Board/Border: " + e);
			}
  			
  			int id;
  			// textAlign 0 shows the centered view, 1 the left view, and any other value the right
  			// view. id records which one is visible, so that later scroll intents write to the
  			// same view.
  			if (textAlign == 0){
  				views.setViewVisibility(R.id.boardTextLeft, View.INVISIBLE);
  				views.setViewVisibility(R.id.boardTextCenter, View.VISIBLE);
  				views.setViewVisibility(R.id.boardTextRight, View.INVISIBLE);
  				id = R.id.boardTextCenter;
  			} 
  			else if (textAlign == 1) {
  				views.setViewVisibility(R.id.boardTextLeft, View.VISIBLE);
  				views.setViewVisibility(R.id.boardTextCenter, View.INVISIBLE);
  				views.setViewVisibility(R.id.boardTextRight, View.INVISIBLE);
  				id = R.id.boardTextLeft;
  			}
  			else {
  				views.setViewVisibility(R.id.boardTextLeft, View.INVISIBLE);
  				views.setViewVisibility(R.id.boardTextCenter, View.INVISIBLE);
  				views.setViewVisibility(R.id.boardTextRight, View.VISIBLE);
  				id = R.id.boardTextRight;
  			}
  			
  			views.setViewVisibility(R.id.widgetLoading, View.INVISIBLE);
			views.setTextViewText(id, getFormattedString(notePart, textStyle, typeface));
			views.setTextColor(id, color);
			// TextView.setTextSize(float) is called by name, so size is taken in scaled pixels
			// (sp).
			views.setFloat(id, "setTextSize", size);
			views.setOnClickPendingIntent(R.id.widget, PI);
			views.setOnClickPendingIntent(R.id.button_placeholder, PI);
  			// The same object is stored before more setters are called. The cached entry therefore
  			// also holds the button intents added below.
  			rv.put(new Integer(wid), views);
  			
  			// The up and down intents carry the whole notes array and the scroll settings, so
  			// scroll() works from the extras without opening the database. "dir" is 0 for up and 1
  			// for down.
  			if (scroll == 1) {
  				views.setViewVisibility(R.id.scrollUp, View.VISIBLE);
  				views.setViewVisibility(R.id.scrollDown, View.VISIBLE);
  				Intent suwi = new Intent(context, UpdateService.class);
  				suwi.setAction("com.pelritix.whiteboardpro.SCROLLUP");
  				suwi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
  				suwi.putExtra("com.pelritix.whiteboardpro.id", id);
  				suwi.putExtra("com.pelritix.whiteboardpro.notes", notes);
  				suwi.putExtra("com.pelritix.whiteboardpro.amount", scroll_amount);
  				suwi.putExtra("com.pelritix.whiteboardpro.by", scrollBy);
  				suwi.putExtra("com.pelritix.whiteboardpro.delimiter", scrollDelimiter);
  				suwi.putExtra("com.pelritix.whiteboardpro.dir", 0);
  				suwi.putExtra("com.pelritix.whiteboardpro.textStyle", textStyle);
  				suwi.putExtra("com.pelritix.whiteboardpro.typeface", typeface);
  				// Both service PendingIntents use request code wid but different actions, so they
  				// stay distinct. FLAG_CANCEL_CURRENT drops any earlier intent so that the new
  				// notes array is delivered.
  				PendingIntent SUPI = PendingIntent.getService(context, wid, suwi, PendingIntent.FLAG_CANCEL_CURRENT);
  				views.setOnClickPendingIntent(R.id.scrollUp, SUPI);
  				Intent sdwi = new Intent(context, UpdateService.class);
  				sdwi.setAction("com.pelritix.whiteboardpro.SCROLLDOWN");
  				sdwi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
  				sdwi.putExtra("com.pelritix.whiteboardpro.id", id);
  				sdwi.putExtra("com.pelritix.whiteboardpro.notes", notes);
  				sdwi.putExtra("com.pelritix.whiteboardpro.amount", scroll_amount);
  				sdwi.putExtra("com.pelritix.whiteboardpro.by", scrollBy);
  				sdwi.putExtra("com.pelritix.whiteboardpro.delimiter", scrollDelimiter);
  				sdwi.putExtra("com.pelritix.whiteboardpro.dir", 1);
  				sdwi.putExtra("com.pelritix.whiteboardpro.textStyle", textStyle);
  				sdwi.putExtra("com.pelritix.whiteboardpro.typeface", typeface);
  				PendingIntent SDPI = PendingIntent.getService(context, wid, sdwi, PendingIntent.FLAG_CANCEL_CURRENT);
  				views.setOnClickPendingIntent(R.id.scrollDown, SDPI);
  				
  				// Guidance images appear only when GUIDANCE_SCROLL is on. Otherwise 0 is passed as
  				// the image resource.
  				int gU = 0;
  				int gD = 0;
  				if (settings.getBoolean("GUIDANCE_SCROLL", false)) {
  	    			gU = R.drawable.guidance_up;
  	    			gD = R.drawable.guidance_down;
  	    		}
  	    		
  	    		views.setInt(R.id.scrollUp, "setImageResource", gU);
  	    		views.setInt(R.id.scrollDown, "setImageResource", gD);
  			}
  			else {
  				views.setViewVisibility(R.id.scrollUp, View.INVISIBLE);
  				views.setViewVisibility(R.id.scrollDown, View.INVISIBLE);
  			}
  			
  			// Speech input gets the shown widget id, the content owner wid_use and the text
  			// currently chosen. With speech off, the button opens the same edit screen as the
  			// widget.
  			if (enableSpeak == 1) {
  				Intent speak = new Intent(context, VoiceRecognition.class);
  				speak.setAction("com.pelritix.whiteboardpro.SPEAK");
  				speak.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
  				speak.putExtra("com.pelritix.whiteboardpro.wid_use", wid_use);
  				speak.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
  				speak.putExtra("com.pelritix.whiteboardpro.note", note);
  				// Request code wid with FLAG_UPDATE_CURRENT replaces the extras, including note,
  				// of any existing PendingIntent for an identical intent.
  				PendingIntent speakPI = PendingIntent.getActivity(context, wid, speak, PendingIntent.FLAG_UPDATE_CURRENT);
  				views.setOnClickPendingIntent(R.id.speak, speakPI);
  				
  				int gS = 0;
  				if (settings.getBoolean("GUIDANCE_SPEECH", false)) {
  	    			gS = R.drawable.guidance_speech;
  	    		}
  	    		
  	    		views.setInt(R.id.speak, "setImageResource", gS);
  			}
  			else {
  				views.setOnClickPendingIntent(R.id.speak, PI);
  			}
  			
  			if (enableAudio == 1) {
  				Intent audio = new Intent(context, DialogActivity.class);
  				audio.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
  				audio.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE); 
  				// With flags 0, an existing matching PendingIntent is returned with the extras it
  				// already had.
  				PendingIntent audioPI = PendingIntent.getActivity(context, wid, audio, 0);
  				views.setOnClickPendingIntent(R.id.audio_note, audioPI);
  				
  				int gA = 0;
  				if (settings.getBoolean("GUIDANCE_AUDIO", false)) {
	    			gA = R.drawable.guidance_record;
	    		}
	    	
	    		views.setInt(R.id.audio_note, "setImageResource", gA);
  			}
  			else {
  				views.setOnClickPendingIntent(R.id.audio_note, PI);
  			}

  			// The saved-audio icon needs AUDIO_ICON (default true) and at least one audio file
  			// stored for the content owner wid_use.
  			if (settings.getBoolean("AUDIO_ICON", true) &&
  				(WhiteboardRecordFragment.getAudioFiles(wid_use)).length > 0) {
	    		views.setViewVisibility(R.id.audio_note_saved, View.VISIBLE);
	    	} else {
	    		views.setViewVisibility(R.id.audio_note_saved, View.GONE);
	    	}
  			
  			// Any collected alarm text from the note, markers, texts, audio or photos shows the
  			// alarm icon unless ALARM_ICON is turned off.
  			if (alarm.length() > 0) {
  				if (settings.getBoolean("ALARM_ICON", true)) {
  					views.setViewVisibility(R.id.alarm_active, View.VISIBLE);
  				}
  				else {
  					views.setViewVisibility(R.id.alarm_active, View.GONE);
  				}
  			}
  			else {
  				views.setViewVisibility(R.id.alarm_active, View.GONE);
  			}
  			
  			// The left and right arrows step markers and texts together. They carry both arrays
  			// and their ids, so scrollBoard can also record the selected row ids.
  			Intent msl = new Intent(context, UpdateService.class);
  			msl.setAction("com.pelritix.whiteboardpro.SCROLLLEFT");
  			msl.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
  			msl.putExtra("com.pelritix.whiteboardpro.id", id);
  			msl.putExtra("com.pelritix.whiteboardpro.mpath", mpath);
  			msl.putExtra("com.pelritix.whiteboardpro.mids", mids);
  			msl.putExtra("com.pelritix.whiteboardpro.notes", notes);
  			msl.putExtra("com.pelritix.whiteboardpro.tids", tids);
  			msl.putExtra("com.pelritix.whiteboardpro.dir", 0);
  			msl.putExtra("com.pelritix.whiteboardpro.textStyle", textStyle);
  			msl.putExtra("com.pelritix.whiteboardpro.typeface", typeface);
  			PendingIntent MSLPI = PendingIntent.getService(context, wid, msl, PendingIntent.FLAG_CANCEL_CURRENT);
  			views.setOnClickPendingIntent(R.id.scrollLeft, MSLPI);
  			Intent msr = new Intent(context, UpdateService.class);
  			msr.setAction("com.pelritix.whiteboardpro.SCROLLRIGHT");
  			msr.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
  			msr.putExtra("com.pelritix.whiteboardpro.id", id);
  			msr.putExtra("com.pelritix.whiteboardpro.mpath", mpath);
  			msr.putExtra("com.pelritix.whiteboardpro.mids", mids);
  			msr.putExtra("com.pelritix.whiteboardpro.notes", notes);
  			msr.putExtra("com.pelritix.whiteboardpro.tids", tids);
  			msr.putExtra("com.pelritix.whiteboardpro.dir", 1);
  			msr.putExtra("com.pelritix.whiteboardpro.textStyle", textStyle);
  			msr.putExtra("com.pelritix.whiteboardpro.typeface", typeface);
  			PendingIntent MSRPI = PendingIntent.getService(context, wid, msr, PendingIntent.FLAG_CANCEL_CURRENT);
  			views.setOnClickPendingIntent(R.id.scrollRight, MSRPI);
  			
  			int gL = 0;
  			int gR = 0;
  			if (settings.getBoolean("GUIDANCE_MARKER", false)) {
    			gL = R.drawable.guidance_left;
    			gR = R.drawable.guidance_right;
    		}
    		
    		views.setInt(R.id.scrollLeft, "setImageResource", gL);
    		views.setInt(R.id.scrollRight, "setImageResource", gR);
  			
  			return views;
  		}
  		
  		/**
  		 * Scrolls the current text by characters or by delimiter and writes the new start offset
  		 * to "Note Head". It works from the intent extras and the cached views, and only the text
  		 * view is changed.
  		 */
  		private void scroll(Intent i) {
  			Bundle e = i.getExtras();
  			int wid = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
  			int id = e.getInt("com.pelritix.whiteboardpro.id");
  			String notes[] = e.getStringArray("com.pelritix.whiteboardpro.notes");
  			int scroll_amount = e.getInt("com.pelritix.whiteboardpro.amount");
  			int scrollBy = e.getInt("com.pelritix.whiteboardpro.by");
  			String scrollDelimiter = e.getString("com.pelritix.whiteboardpro.delimiter");
  			int dir = e.getInt("com.pelritix.whiteboardpro.dir");
  			int textStyle = e.getInt("com.pelritix.whiteboardpro.textStyle");
			int typeface = e.getInt("com.pelritix.whiteboardpro.typeface");
  				
  			if (notes.length == 0)
  				return;
  			
  			// The setting value "NL" stands for a line break as the delimiter.
  			if (scrollDelimiter.equals("NL"))
  				scrollDelimiter = "\n";
  			
  			// The cached RemoteViews live only in this process. When it has no entry for this
  			// widget, such as after a restart, it is rebuilt before rv.get below would return
  			// null. scroll_update makes the rebuild keep the saved scroll position.
  			if (!rv.containsKey(wid)) {
  				scroll_update = true;
  				ManualUpdate(wid);
  			}
  			SharedPreferences settings = getSharedPreferences("WhiteboardPro", MODE_PRIVATE);
    		int head = settings.getInt("Note Head" + wid, 0);
    		int txt_head = settings.getInt("Text Head" + wid, 0);
    		// A txt_head past the notes array falls back to the first item, as in updateViews.
    		if (txt_head >= notes.length)
    			txt_head = 0;
    		String note = notes[txt_head];
    		
    		int nl = note.length();

    		// After new content, the step is applied from offset 0 instead of from the old saved
    		// offset.
    		if (new_note) {
    			head = 0;
    			new_note = false;
    		}

			// Character mode: head moves by scroll_amount. Example: amount 30 from head 10 going
			// up gives -20, which is clamped to 0 below, and going down gives 40.
			if (scrollBy == 0) {
				if (dir == 0)
					head -= scroll_amount;
				else
					head += scroll_amount;
			}
			else {
				// Up by delimiter: head jumps back to the last delimiter before it, or to 0 if
				// there is none. For newlines, head first steps back past the newline it sits
				// after. Example: "ab\ncd" at head 3 gives 2, finds no '\n' before it, and returns
				// to 0.
				if (dir == 0) {
					if (scrollDelimiter.equals("\n") && (head > 0))
						head--;
					int h = note.substring(0, head).lastIndexOf(scrollDelimiter);
					if (h != -1)
						head = h;
					else
						head = 0;
				}
				else {
					// Down by delimiter: the search starts one character after head, and head
					// lands on the next delimiter. Example: "a•b•c" at head 0 finds the bullet at
					// 1, so head is 1. From head 3 none is found, so head becomes 6 and is clamped
					// to the end.
					int h = -1;
					if (head < nl)
						h = note.substring(head + 1, nl).indexOf(scrollDelimiter);
					if (h != -1)
						head = head + h + 1;
					else
						head = nl + 1;
				}
				// With newlines, the start moves past the line break so that the shown text begins
				// on the next line. Example: "ab\ncd" going down lands on 2 and becomes 3, showing
				// "cd".
				if (scrollDelimiter.equals("\n") && (head != 0))
					head++;
			}

			String n;
			// Keeps head within 0..nl. At nl, an empty string is shown, and a further up scroll
			// can still step back from there.
			if (head < 0) {
				head = 0;
				n = note.substring(head, nl);
			}
			else if (head >= nl) {
				head = nl;
				n = "";
			}
			else
				n = note.substring(head, nl);
	
  			// The cached views keep every other part as updateViews set them. Only the text is
  			// replaced before the whole set is pushed again.
  			RemoteViews v = rv.get(new Integer(wid));
  			v.setTextViewText(id, getFormattedString(n, textStyle, typeface));

  			AppWidgetManager manager = AppWidgetManager.getInstance(UpdateService.this);
  			manager.updateAppWidget(wid, v);	
  			SharedPreferences.Editor editor = settings.edit();
  			editor.putInt("Note Head" + wid, head);
		  	editor.commit();
  		}
  		
  		/**
  		 * Steps both the shown text and the shown marker or photo one entry forward or back, with
  		 * wraparound. It updates the cached views and saves the new heads and the selected row
  		 * ids.
  		 */
  		private void scrollBoard(Intent i) {
  			Bundle b = i.getExtras();
  			int wid = b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
  			int id = b.getInt("com.pelritix.whiteboardpro.id");
  			String[] mpath = b.getStringArray("com.pelritix.whiteboardpro.mpath");
  			int[] mids = b.getIntArray("com.pelritix.whiteboardpro.mids");
			int[] tids = b.getIntArray("com.pelritix.whiteboardpro.tids");
  			String[] notes = b.getStringArray("com.pelritix.whiteboardpro.notes");
  			int dir = b.getInt("com.pelritix.whiteboardpro.dir");
  			int thead, mhead, tlength, mlength;
  			int textStyle = b.getInt("com.pelritix.whiteboardpro.textStyle");
			int typeface = b.getInt("com.pelritix.whiteboardpro.typeface");
  			
  			// When the cache has no entry for this widget, it is rebuilt first so that rv.get
  			// below has views to change.
  			if (!rv.containsKey(wid)) {
  				ManualUpdate(wid);
  			}

  			SharedPreferences settings = getSharedPreferences("WhiteboardPro", MODE_PRIVATE);
  			thead = settings.getInt("Text Head" + wid, 0);
  			mhead = settings.getInt("Marker Head" + wid, 0);
  			tlength = notes.length;
  			mlength = mpath.length;
 
  			// Going back wraps to the last entry, and a text head outside the array also jumps
  			// there. Example: 3 texts at head 0 gives 2. Going forward past the end wraps to 0.
  			if (dir == 0) {
  				thead--;
  				if (thead < 0 || thead >= tlength)
  					thead = tlength - 1;
  				mhead--;
  				if (mhead < 0)
  					mhead = mlength - 1;
  			}
  			else {
  				thead++;
  				if (thead >= tlength)
  					thead = 0;
  				mhead++;
  				if (mhead >= mlength)
  					mhead = 0;
  			}
  			
  			RemoteViews v = rv.get(new Integer(wid));
  			// Unlike updateViews, images are set here by their path parsed as a Uri. The host
  			// loads them when it applies the views.
  			if (mlength > 0) {
  				String path = mpath[mhead];
  				String mExt = WhiteboardUtils.getExternalDir();
  				if (path.contains("/"))
  					mExt = "";
  				File mf = new File(mExt, path);
  				// As in updateViews, a name without ".png" is a photo directory shown as three
  				// stacked images.
  				if (!path.contains(".png")) {
  					File mf1 = new File(WhiteboardUtils.getPhotoDir(), path + "/" + "photo_widget.jpeg");
  					v.setViewVisibility(R.id.widget_photo, View.VISIBLE);
  					v.setViewVisibility(R.id.markerPaint, View.GONE);
  					v.setImageViewUri(R.id.widget_photo_photo, Uri.parse(mf1.getAbsolutePath()));
  					v.setImageViewUri(R.id.widget_photo_points, Uri
  							.parse(WhiteboardPhotoFragment.getPhotoWidgetPoints(new File(WhiteboardUtils.getPhotoDir(), path)).getAbsolutePath()));
  					v.setImageViewUri(R.id.widget_photo_drawing, Uri
  							.parse(WhiteboardPhotoFragment.getPhotoWidgetDrawing(new File(WhiteboardUtils.getPhotoDir(), path)).getAbsolutePath()));
  				}
  				else {
  					v.setViewVisibility(R.id.markerPaint, View.VISIBLE);
  					v.setViewVisibility(R.id.widget_photo, View.GONE);
  					try {
  						if (mf.isFile()){
  							Uri u = Uri.parse(mf.getAbsolutePath());
  							v.setImageViewUri(R.id.markerPaint, u);		
  						}
  						else if ((path.length() > 0) && (!path.contains("/"))){
  							v.setImageViewUri(R.id.markerPaint, Uri.parse(getFileStreamPath(path).getAbsolutePath()));
  						}
  					} catch (Exception e) {
  						Log.w("markerScroll", "Marker: " + e);
  					}				
  				}
  			}
  			if (tlength > 0)
  				v.setTextViewText(id, getFormattedString(notes[thead], textStyle, typeface));
  			AppWidgetManager manager = AppWidgetManager.getInstance(UpdateService.this);
  			manager.updateAppWidget(wid, v);
  			SharedPreferences.Editor editor = settings.edit();
  			// TEXT_SELECT_ stores the text row id so that a later full update finds the same text
  			// by id even when the list order changes.
  			if (tlength > 0) {
  				editor.putInt("Text Head" + wid, thead);
				editor.putInt("TEXT_SELECT_" + wid, tids[thead]);
  			}
  			if (mlength > 0) {
  				editor.putInt("Marker Head" + wid, mhead);
  				// Only marker entries have ids. A photo head at or past mids.length stores the
  				// head without a MARKER_SELECT_ id.
  				if (mhead < mids.length)
  					editor.putInt("MARKER_SELECT_" + wid, mids[mhead]);
  			}
  			editor.commit();
  			// The next text scroll starts from the top of the newly shown text.
  			new_note = true;
  		}
  		
  		/**
  		 * Applies the style and font to the whole string: textStyle 0 is normal and any other
  		 * value is bold. Typeface 0 is "normal", 1 is "monospace" and any other value is "serif".
  		 */
  		private SpannableString getFormattedString(String note, int textStyle, int typeface) {
  			int nl = note.length();
  			SpannableString s = new SpannableString(note);
  			if (textStyle == 0)
  				s.setSpan(new StyleSpan(Typeface.NORMAL), 0, nl, 0);
			else 
				s.setSpan(new StyleSpan(Typeface.BOLD), 0, nl, 0);
  			if (typeface == 0)
  				s.setSpan(new TypefaceSpan("normal"), 0, nl, 0);
			else if (typeface == 1)
				s.setSpan(new TypefaceSpan("monospace"), 0, nl, 0);
			else
				s.setSpan(new TypefaceSpan("serif"), 0, nl, 0);
  			return s;
  		}
  	}
}
