/*
 * Drives a home-screen widget that shows one text and one marker or photo image from a note stored
 * in WhiteboardDb. The provider turns update, hide and delete broadcasts into work: deletes are
 * handled inline, and the rest go to the nested IntentService as MANUAL, AUTO or HIDE intents. The
 * service reads the note row, markers, texts, photos and audio alarms, builds a RemoteViews and
 * pushes it through AppWidgetManager. Scroll buttons carry the note and marker arrays in their
 * intents and edit the views cached in the static rv map. Scroll position lives in "WhiteboardPro"
 * preferences as "Text Head", "Marker Head" and "Note Head" keys per widget id, with the static
 * flags scroll_update and new_note.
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

public class WhiteboardWidget4x2 extends AppWidgetProvider {

	/**
	 * Name handed to the IntentService constructor, which uses it for the worker thread; onUpdate
	 * also uses the same text as its log tag.
	 */
	final static String UPDATE_SERVICE = "WhiteboardWidget4x2$UpdateService";
	/**
	 * Drawable placed in the board view by updateViews only when the note has neither a board path
	 * nor a border path.
	 */
	final static int DEFAULT_BOARD = R.drawable.widget_bkg;
	
	/**
	 * Size code sent as the "wsize" extra to every launched activity, and passed to createNote,
	 * DrawBoard and DrawBorder when a new note is made.
	 */
	final static int WIDGET_SIZE = 42;
	/**
	 * Chosen by updateViews when the note's top column is 0; any other value selects
	 * BOTTOM_LAYOUT.
	 */
	final static int TOP_LAYOUT = R.layout.widget;
	final static int BOTTOM_LAYOUT = R.layout.widget_bottom;
	
	// map of all widgets
	public static Map<Integer, RemoteViews> rv = 
			new HashMap<Integer, RemoteViews>();
	
	// state variable to keep track if we are scrolling text
	public static boolean scroll_update = false;
	// state variable to reset scroll position
	public static boolean new_note = false;
	
    /**
     * UPDATE_WIDGET and HIDE_WIDGET are forwarded to UpdateService as MANUAL and HIDE. The delete
     * broadcast is handled directly, and every other action goes to the base class, which
     * dispatches onUpdate and the other callbacks.
     */
    public void onReceive (Context context, Intent intent) {
		String action = intent.getAction();
		// A manual refresh sets new_note first, so the next up or down scroll starts from the
		// beginning of the text rather than the stored Note Head.
		if (action.equals("com.pelritix.whiteboardpro.UPDATE_WIDGET")) {
			Bundle b = intent.getExtras();
			// With no id extra the default is the invalid id, so the broadcast is ignored and no
			// service starts.
			int appWidgetId = b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				// process update request for a single id
				new_note = true;
				Intent i = new Intent(context, UpdateService.class);
				i.setAction("com.pelritix.whiteboardpro.MANUAL");
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			 	context.startService(i);
			}			
		} else if (action.equals("com.pelritix.whiteboardpro.HIDE_WIDGET")) {
			Bundle b = intent.getExtras();
			int appWidgetId = b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				Intent i = new Intent(context, UpdateService.class);
				i.setAction("com.pelritix.whiteboardpro.HIDE");
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			 	context.startService(i);
			}			
		} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			// catches the delete broadcast
			Bundle b = intent.getExtras();
	        // The default of 0 matches the platform's invalid id value, so a delete broadcast
	        // without an id also skips cleanup.
	        int appWidgetId = b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
	        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
	        	// The single id is wrapped in an array so the cleanup in onDeleted can run
	        	// unchanged.
	        	final int[] appWidgetIds = new int[1];
	        	appWidgetIds[0] = appWidgetId;
	        	this.onDeleted(context, appWidgetIds);
	        }
		} else {
			// This includes the system update broadcast, which the base class routes to onUpdate
			// below.
			super.onReceive(context, intent);
		}
	}
	
	/**
	 * Removes each widget's images, photos, audio, database rows, link and head preferences, and
	 * its notification. The note row is read first because it holds the board and border file
	 * names, which are lost once deleteNote runs.
	 */
	public void onDeleted (Context context, int[] id) {
		WhiteboardDb db = new WhiteboardDb(context);
		db.open();
		for (int i = 0; i < id.length; i++) {
			int wid = id[i];
			Cursor c = db.fetchNote(wid);
			// An id with no note row ends the whole method here, after closing both the cursor and
			// the database.
			if (c.getCount() == 0) {
				c.close();
				db.close();
				return;
			} 
			// Read before deleteNote, because the row is gone afterwards.
			String path = c.getString(c.getColumnIndexOrThrow("path"));
			String bpath = c.getString(c.getColumnIndexOrThrow("bpath"));
			// delete board and border images
			WhiteboardUtils.deleteExternalFile(path);
			WhiteboardUtils.deleteExternalFile(bpath);
			WhiteboardUtils.deleteInternalFile(context, path);
			WhiteboardUtils.deleteInternalFile(context, bpath);
			// Also removes the extra image whose name is built from the widget id.
			WhiteboardUtils.deleteExternalFile("Orig_Image_" + wid + ".png");
			// delete and remove photos from db
			db.deleteAllPhoto(wid);
			WhiteboardPhotoFragment.deleteAllPhoto(wid);			
			// delete audio file and remove from db
			WhiteboardRecordFragment.deleteAllAudio(wid);
			// delete notes
			db.deleteNote(wid);
			// Closed before c is reused for the marker query.
			c.close();

			// delete marker files and remove pointers
			c = db.fetchAllMarker(wid);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String mpath = c.getString(c.getColumnIndexOrThrow("mpath"));
				WhiteboardUtils.deleteExternalFile(mpath);
				WhiteboardUtils.deleteInternalFile(context, mpath);
				c.moveToNext();
			}
			db.deleteAllMarker(wid);

			// delete all checklist pointers
			db.deleteALLChecklist(wid);
			// delete all texts
			db.deleteAllText(wid);
			// Closes the marker cursor; the checklist and text deletes above do not use it.
			c.close();

			// Mode 0 is private mode; every preference key in this class is kept in this one
			// "WhiteboardPro" file.
			SharedPreferences settings = context.getSharedPreferences("WhiteboardPro", 0);
			SharedPreferences.Editor editor = settings.edit();
			// remove widget link
			int link_wid = settings.getInt("LINK_WID_" + wid, -1);
			if (link_wid > -1) {
				int link_wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
				editor.remove("LINK_WID_" + wid);
				editor.remove("LINK_WID_" + link_wid);
				editor.remove("LINK_WSIZE_" + wid);
				editor.remove("LINK_WSIZE_" + link_wid);
				editor.remove("LINK_PRIMARY_" + wid);
				editor.remove("LINK_PRIMARY_" + link_wid);
				
				// The surviving partner is redrawn only when its size was recorded as positive,
				// and only after its link keys have been queued for removal.
				if (link_wsize > 0) {
					WhiteboardUtils.updateWidgets(context, link_wid, link_wsize);
				}
			}
			
			// remove preferences
			editor.remove("Note Head" + wid);
			editor.remove("Text Head" + wid);
			editor.remove("TEXT_SELECT_" + wid);
			editor.remove("Marker Head" + wid);
			editor.remove("MARKER_SELECT_" + wid);
			editor.remove("GLOBAL_EDIT_" + wid);
			// commit writes synchronously; it runs once per deleted id inside the loop.
			editor.commit();
	        // cancel the widget's notification
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager nm = (NotificationManager) context.getSystemService(ns);
			// The notification id used for a widget is its id plus 2.
			nm.cancel(wid + 2);
		}
		// One database connection serves every id in the array and is closed after the loop.
		db.close();
	}
	
	/**
	 * Queries the note of the first id only to check that the database can be read. On success it
	 * starts one AUTO service request carrying the whole id array, and on SQLiteException it logs
	 * the error and sends nothing.
	 */
	public void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds) {	
		// skip the update if the database could not be read
		WhiteboardDb db = null;
		Cursor c = null;
		// Set only by the catch below. It makes the method close whatever was opened and return
		// before the service starts.
		boolean athwak = false;
		try {
			db = new WhiteboardDb(context);
			db.open();
			c = db.fetchNote(appWidgetIds[0]);
		} catch (SQLiteException ex) {
			// Any SQLiteException while opening or querying marks the read as failed. The cursor
			// and database are closed, and this update is skipped.
			athwak = true;
			Log.w("WhiteboardWidget4x2$UpdateService", ex.getMessage());
		}
    	if (athwak) {
			if (c != null)
				c.close();
    		if (db != null)
    			db.close();
			return;
    	}
		// The probe cursor is closed unread; its contents are fetched again by AutoUpdate in the
		// service.
		c.close();
		db.close();
		// Marks the text as new, so the next scroll starts at the top.
		new_note = true;
		Intent intent = new Intent(context, UpdateService.class);
        intent.setAction("com.pelritix.whiteboardpro.AUTO");
        // The id array goes in a custom extra that onHandleIntent reads back under the same key.
        intent.putExtra("com.pelritix.whiteboardpro.ids", appWidgetIds);
        context.startService(intent);
	}

	/**
	 * IntentService handles one intent at a time on a single worker thread, so MANUAL, AUTO, HIDE
	 * and scroll requests for this widget type run one after another.
	 */
	public static class UpdateService extends IntentService {
		public UpdateService() {
			super(UPDATE_SERVICE);
		}
		
		@Override
		public void onCreate() {
			super.onCreate();
		}
		
		/**
		 * Dispatches on the action string; an action not listed here is ignored.
		 */
		@Override
		public void onHandleIntent(Intent intent) {
			String action = intent.getAction();
			Bundle b = intent.getExtras();
									
			if (action.equals("com.pelritix.whiteboardpro.MANUAL")) {
				// Defaults to 0 when the extra is missing, and that id is passed on unchecked.
				int appWidgetId = b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
				ManualUpdate(appWidgetId);
			} else if (action.equals("com.pelritix.whiteboardpro.AUTO")) {
				int[] appWidgetIds = b.getIntArray("com.pelritix.whiteboardpro.ids");
				AutoUpdate(appWidgetIds);
			} else if (action.equals("com.pelritix.whiteboardpro.HIDE")) {
				int appWidgetId = b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
				HideUpdate(appWidgetId);
			} else if (action.equals("com.pelritix.whiteboardpro.SCROLLLEFT") ||
					action.equals("com.pelritix.whiteboardpro.SCROLLRIGHT")) {
				// update text and marker heads and show on board
				scrollBoard(intent);
			} else if (action.equals("com.pelritix.whiteboardpro.SCROLLUP") || 
					action.equals("com.pelritix.whiteboardpro.SCROLLDOWN")) {
				// update scroll position in text and show on board
				scroll(intent);
			}			
		}

		/**
		 * Rebuilds one widget from its note row. If the widget is a non-primary link, content
		 * comes from the partner id, while the view and head preferences stay keyed by wid. It
		 * records which marker or photo and which text to show in Marker Head and Text Head, then
		 * pushes the views built by updateViews.
		 */
		private void ManualUpdate(int wid) {
	    	WhiteboardDb db = new WhiteboardDb(this);
			db.open();
			Cursor c = db.fetchNote(wid);
			// A missing note row only shows a toast; nothing on the widget changes.
			if (c.getCount() == 0) {
				// error in selecting proper record
				Toast.makeText(this, "Error M - Please save again.", Toast.LENGTH_LONG).show();
			} else {
				// get saved details
				int color = c.getInt(c.getColumnIndexOrThrow("color"));
				float size = c.getFloat(c.getColumnIndexOrThrow("size"));
				int pref = c.getInt(c.getColumnIndexOrThrow("preference"));
				int top = c.getInt(c.getColumnIndexOrThrow("top"));
				int homeEdit = c.getInt(c.getColumnIndexOrThrow("homeScreenEdit"));
				String path = c.getString(c.getColumnIndexOrThrow("path"));
				String bpath = c.getString(c.getColumnIndexOrThrow("bpath"));
				int scroll = c.getInt(c.getColumnIndexOrThrow("scroll"));
				int scroll_amount = c.getInt(c.getColumnIndexOrThrow("scroll_amount"));
				int scrollBy = c.getInt(c.getColumnIndexOrThrow("scrollBy"));
				// The note_backup column is passed on as the scroll delimiter, which updateViews
				// places into the scroll buttons' intents.
				String bullet = c.getString(c.getColumnIndexOrThrow("note_backup"));
				int textAlign = c.getInt(c.getColumnIndexOrThrow("text_align"));
				int enableSpeak = c.getInt(c.getColumnIndexOrThrow("enable_speak"));
				int enableAudio = c.getInt(c.getColumnIndexOrThrow("enableAudio"));
				int typeface = c.getInt(c.getColumnIndexOrThrow("typeface"));
				int textStyle = c.getInt(c.getColumnIndexOrThrow("text_style"));
				// alarm starts from the note's own alarm text and has marker, text, audio and
				// photo alarms appended. updateViews only checks whether the result is non-empty.
				String alarm = c.getString(c.getColumnIndexOrThrow("alarm"));
				c.close();
				// check if linked widget is active - if so, pull that linked widget's data
				int wid_use = wid;
				SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
				int link_wid = settings.getInt("LINK_WID_" + wid, -1);
				if (link_wid > -1) {
					int link_wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
					boolean link_primary = settings.getBoolean("LINK_PRIMARY_" + wid, false);
					// For example, widget 7 with LINK_WID_7 = 12, a positive LINK_WSIZE_7 and
					// LINK_PRIMARY_7 false shows the markers, texts, photos and audio of 12 on
					// widget 7.
					if (link_wsize > 0 && !link_primary) {
						wid_use = link_wid;
					}
				}
				// get marker files and photos
				String[] mpath;
				int[] mids;
		    	// Photo folders are listed first so mpath can be sized for markers followed by
		    	// photos.
		    	File[] photo = WhiteboardPhotoFragment.getPhotoDirs(wid_use);
				long time_max = 0;
				Cursor cm = db.fetchAllMarker(wid_use);
				cm.moveToFirst();
				int ml = cm.getCount();
				// mpath holds the ml markers first and then the photos, while mids has only ml
				// entries. A photo index is therefore never a valid mids index.
				mpath = new String[ml + photo.length];
				mids = new int[ml];
				int a = 0;
				while (!cm.isAfterLast()) {
					int mid = cm.getInt(cm.getColumnIndexOrThrow("_id"));
					String name = cm.getString(cm.getColumnIndexOrThrow("mpath"));
					alarm += cm.getString(cm.getColumnIndexOrThrow("alarm"));
					long time = cm.getLong(cm.getColumnIndexOrThrow("lastEdit"));
					// Marker Head ends on the most recently edited marker. The comparison is
					// strict, so ties keep the earlier one: lastEdit values 100, 300, 300 give
					// head 1.
					if (time > time_max) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Marker Head" + wid, a);
						editor.commit();
						time_max = time;
					}
					mpath[a] = name;
					mids[a++] = mid;
					cm.moveToNext();
				}
				cm.close();
				// get texts
				String[] notes;
				int[] tids;
				Cursor ct = db.fetchAllText(wid_use);
				ct.moveToFirst();
				int tl = ct.getCount();
				notes = new String[tl];
				tids = new int[tl];
				// The selected text id is read from the source widget's TEXT_SELECT_ key, but its
				// index is stored under this widget's Text Head.
				int openText = settings.getInt("TEXT_SELECT_" + wid_use, 0);
				a = 0;
				while (!ct.isAfterLast()) {
					int tid = ct.getInt(ct.getColumnIndexOrThrow("_id"));
					String n = ct.getString(ct.getColumnIndexOrThrow("body"));
					alarm += ct.getString(ct.getColumnIndexOrThrow("alarm"));
					// When no text id matches, Text Head keeps its old value, and updateViews
					// falls back to 0 if that is past the end.
					if (tid == openText) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Text Head" + wid, a);
						editor.commit();
					}
					notes[a] = n;
					tids[a++] = tid;
					ct.moveToNext();
				}
				ct.close();
				db.close();
				
				// check audio files for alarms
				File [] audio = WhiteboardRecordFragment.getAudioFiles(wid_use);
				for (a = 0; a < audio.length; a++) {
					alarm += WhiteboardRecordFragment.getAudioAlarm(audio[a].getName());
				}

				// Photos continue the same newest-wins search with time_max carried over from the
				// markers. With 2 markers and the newest photo at a = 1, Marker Head becomes 3.
				for (a = 0; a < photo.length; a++) {
					alarm += WhiteboardPhotoFragment.getPhotoAlarm(photo[a].getName());
					mpath[a + ml] = photo[a].getName();
					long time = WhiteboardPhotoFragment.getPhotoTime(photo[a].getName());
					if (time > time_max) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Marker Head" + wid, a + ml);
						editor.commit();
						time_max = time;
					}
				}
		   
				
				// The widget is updated under wid even when its content came from wid_use.
				AppWidgetManager manager = AppWidgetManager.getInstance(this);
				manager.updateAppWidget(wid, updateViews(this, wid, wid_use, notes, tids, color, 
						size, pref, homeEdit, top, scroll, scroll_amount, scrollBy, bullet, textAlign, enableSpeak, enableAudio, 
						typeface, textStyle, mpath, mids, path, bpath, alarm));	
			}
		}
		
		/**
		 * Renders every id from the system update over one open database. An id without a note row
		 * is initialised first: a note and a first text are created and, when a global settings
		 * file and a known size exist, its board, border and settings are copied from that file.
		 * Markers, texts, photos and audio are then gathered exactly as in ManualUpdate.
		 */
		private void AutoUpdate(int[] appWidgetIds) {
			final int N = appWidgetIds.length;
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
	    	WhiteboardDb db = new WhiteboardDb(this);
			db.open();

			// iterate through each widget and update the text and marker photo
	        for (int i=0; i<N; i++) {
	        	int appWidgetId = appWidgetIds[i];
				// default settings
				int color = Color.BLACK;
				float size = 14;
				int pref = 0;
				int homeEdit = 0;
				int top = 0;
				int scroll = 0;
				int scroll_amount = 30;
				int scrollBy = 0;
				String bullet = "\u2022";
				int textAlign = 0;
				int enableSpeak = 0;
				int enableAudio = 0;
				int typeface = 0;
				int textStyle = 1;
				String path = "";
				String bpath = "";
				String alarm = "";
				// get details
				Cursor c = db.fetchNote(appWidgetId);
				int wid_use = appWidgetId;
				
	        	// get widget size
				SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
				
				// Stored widget pixel size; both must be positive before a board and border are
				// drawn.
				int width = settings.getInt("Width", 0);
				int height = settings.getInt("Height", 0);

				// No row means this widget id has never been set up, so its note is created with
				// this provider's size code.
				if (c.getCount() == 0) {
					db.createNote(appWidgetId, WIDGET_SIZE);
					// The new text gets the app name and the tap-to-edit hint as its body, with
					// the current time as its edit stamp.
					long tid = db.createText(appWidgetId, 0, "New Text");
					db.updateTextNote((int) tid, getString(R.string.app_name) + "\n\n" + getString(R.string.tap_to_edit), 
							System.currentTimeMillis());
					// create no-media file
					File external = Environment.getExternalStorageDirectory();
					String folder = external + "/WhiteboardPro/";
					String full = folder + ".nomedia";
					try {
						new File(full).createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// check global preferences - if not setup, use defaults
					File[] files = WhiteboardUtils.getSettingsDir().listFiles();
					if (files == null)
						files = new File[0];
					
					// Only the first file listed is used. Without a file or a stored size, path
					// and bpath stay empty and updateViews shows DEFAULT_BOARD.
					if (files.length > 0 && width > 0 && height > 0) {
						
							HashMap<String, String> map = SettingsGeneralFrag.getSettingsMap(files[0].getName());
							// general							
						    color = SettingsGeneralFrag.getMapInt(map, "TEXT_COLOR_SETTING");
							size = SettingsGeneralFrag.getMapFloat(map, "TEXT_SIZE_SETTING");
							top = SettingsGeneralFrag.getMapInt(map, "TEXT_ABOVE_SETTING");
							homeEdit = SettingsGeneralFrag.getMapInt(map, "HOME_EDIT_SETTING");
							scroll = SettingsGeneralFrag.getMapInt(map, "TEXT_SCROLL_SETTING");
							scroll_amount = SettingsGeneralFrag.getMapInt(map, "TEXT_SCROLL_AMOUNT_SETTING");
							scrollBy = SettingsGeneralFrag.getMapInt(map, "TEXT_SCROLL_BY_SETTING");
							bullet = SettingsGeneralFrag.getMapString(map, "TEXT_BULLET_SETTING");
							textAlign = SettingsGeneralFrag.getMapInt(map, "TEXT_ALIGN_SETTING");
							enableSpeak = SettingsGeneralFrag.getMapInt(map, "TEXT_VOICE_SETTING");
							enableAudio = SettingsGeneralFrag.getMapInt(map, "AUDIO_BUTTON_SETTING");
							typeface = SettingsGeneralFrag.getMapInt(map, "TEXT_TYPEFACE_SETTING");
							textStyle = SettingsGeneralFrag.getMapInt(map, "TEXT_STYLE_SETTING");

							// board
							int boardColor = SettingsGeneralFrag.getMapInt(map, "BOARD_COLOR_SETTING");
							int boardAlpha = SettingsGeneralFrag.getMapInt(map, "BOARD_ALPHA_SETTING");
							int borderColor = SettingsGeneralFrag.getMapInt(map, "BORDER_COLOR_SETTING");
							int borderAlpha = SettingsGeneralFrag.getMapInt(map, "BORDER_ALPHA_SETTING");
							int borderRadius = SettingsGeneralFrag.getMapInt(map, "BORDER_RADIUS_SETTING");
							int borderThickness = SettingsGeneralFrag.getMapInt(map, "BORDER_THICKNESS_SETTING");
							// draw new board and border
							DrawBoard board = new DrawBoard(this, width, height, WIDGET_SIZE, 
									boardColor, boardAlpha, borderRadius, null);
							// Each drawing is saved under the widget id, and the returned name is
							// stored with updateBoardPath and updateBorderPath further down.
							path = board.save(appWidgetId, path);
							DrawBorder border = new DrawBorder(this, width, height, WIDGET_SIZE, 
									borderColor, borderAlpha, borderRadius, borderThickness);
							bpath = border.save(appWidgetId, bpath);
							// general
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
							db.updateScrollDelimiter(appWidgetId, bullet);

							// These settings are stored for other screens and do not affect the
							// view built here.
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
							// board
							db.updateBoardColor(appWidgetId, boardColor);
							db.updateBoardAlpha(appWidgetId, boardAlpha);
							db.updateBorderColor(appWidgetId, borderColor);
							db.updateBorderAlpha(appWidgetId, borderAlpha);
							db.updateBorderRadius(appWidgetId, borderRadius);
							db.updateBorderThickness(appWidgetId, borderThickness);
							db.updateBoardPath(appWidgetId, path);
							db.updateBorderPath(appWidgetId, bpath);
					}

				} else {
					// existing widget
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
					bullet = c.getString(c.getColumnIndexOrThrow("note_backup"));
					textAlign = c.getInt(c.getColumnIndexOrThrow("text_align"));
					enableSpeak = c.getInt(c.getColumnIndexOrThrow("enable_speak"));
					enableAudio = c.getInt(c.getColumnIndexOrThrow("enableAudio"));
					typeface = c.getInt(c.getColumnIndexOrThrow("typeface"));
					textStyle = c.getInt(c.getColumnIndexOrThrow("text_style"));
					alarm += c.getString(c.getColumnIndexOrThrow("alarm"));
					// check if linked widget is active - if so, pull that linked widget's data
					int link_wid = settings.getInt("LINK_WID_" + appWidgetId, -1);
					if (link_wid > -1) {
						int link_wsize = settings.getInt("LINK_WSIZE_" + appWidgetId, 0);
						boolean link_primary = settings.getBoolean("LINK_PRIMARY_" + appWidgetId, false);
						if (link_wsize > 0 && !link_primary) {
							wid_use = link_wid;
						}
					}
				}
				// Closes the note cursor for both the new-widget and the existing-widget paths.
				c.close();
				
				// get marker files and photos
				String[] mpath;
				int[] mids;
		    	File[] photo = WhiteboardPhotoFragment.getPhotoDirs(wid_use);
				long time_max = 0;
				// Same marker gathering as ManualUpdate, with the head keyed by appWidgetId.
				Cursor cm = db.fetchAllMarker(wid_use);
				cm.moveToFirst();
				int ml = cm.getCount();
				mpath = new String[ml + photo.length];
				mids = new int[ml];
				int a = 0;
				while (!cm.isAfterLast()) {
					int mid = cm.getInt(cm.getColumnIndexOrThrow("_id"));
					String name = cm.getString(cm.getColumnIndexOrThrow("mpath"));
					alarm += cm.getString(cm.getColumnIndexOrThrow("alarm"));
					long time = cm.getLong(cm.getColumnIndexOrThrow("lastEdit"));
					if (time > time_max) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Marker Head" + appWidgetId, a);
						editor.commit();
						time_max = time;
					}
					mpath[a] = name;
					mids[a++] = mid;
					cm.moveToNext();
				}
				cm.close();
				// get texts
				String[] notes;
				int[] tids;
				Cursor ct = db.fetchAllText(wid_use);
				ct.moveToFirst();
				int tl = ct.getCount();
				notes = new String[tl];
				tids = new int[tl];
				a = 0;
				// The selected text is looked up by the source id, while its index is saved for
				// the displayed id.
				int openText = settings.getInt("TEXT_SELECT_" + wid_use, 0);
				while (!ct.isAfterLast()) {
					int tid = ct.getInt(ct.getColumnIndexOrThrow("_id"));
					String n = ct.getString(ct.getColumnIndexOrThrow("body"));
					alarm += ct.getString(ct.getColumnIndexOrThrow("alarm"));
					if (tid == openText) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Text Head" + appWidgetId, a);
						editor.commit();
					}
					notes[a] = n;
					tids[a++] = tid;
					ct.moveToNext();
				}
				ct.close();
				
				// check audio files for alarms
				File [] audio = WhiteboardRecordFragment.getAudioFiles(wid_use);
				for (a = 0; a < audio.length; a++) {
					alarm += WhiteboardRecordFragment.getAudioAlarm(audio[a].getName());
				}
				
				// Photos are appended after markers and can take over Marker Head if newer than
				// every marker.
				for (a = 0; a < photo.length; a++) {
					alarm += WhiteboardPhotoFragment.getPhotoAlarm(photo[a].getName());
					mpath[a + ml] = photo[a].getName();
					long time = WhiteboardPhotoFragment.getPhotoTime(photo[a].getName());
					if (time > time_max) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Marker Head" + appWidgetId, a + ml);
						editor.commit();
						time_max = time;
					}
				}

				manager.updateAppWidget(appWidgetId, updateViews(this, appWidgetId, wid_use, notes, tids, color, 
						size, pref, homeEdit, top, scroll, scroll_amount, scrollBy, bullet, textAlign, enableSpeak, enableAudio, 
						typeface, textStyle, mpath, mids, path, bpath, alarm));	
			}
			// Closed once, after all ids are rendered.
			db.close();
		}

		/**
		 * Blanks the widget: the text is cleared, the marker, board and border images get the
		 * drawer_hide drawable, and a tap opens WhiteboardEdit with pref 1. The views are built
		 * for both layouts in turn, and updateAppWidget replaces the whole view each time, so the
		 * bottom layout from the second pass is what remains.
		 */
		private void HideUpdate(int wid) {
			for (int i = 0; i < 2; i++) {
				RemoteViews updateViews;
				if (i == 0) {
					updateViews = new RemoteViews(getPackageName(), 
							R.layout.widget);				
				} else {
					updateViews = new RemoteViews(getPackageName(), 
							R.layout.widget_bottom);				
				}
				updateViews.setTextViewText(R.id.boardTextLeft, "");
				updateViews.setTextViewText(R.id.boardTextCenter, "");
				updateViews.setImageViewResource(R.id.markerPaint, R.drawable.drawer_hide);
				updateViews.setImageViewResource(R.id.boardPaint, R.drawable.drawer_hide);
				updateViews.setImageViewResource(R.id.border, R.drawable.drawer_hide);
				updateViews.setViewVisibility(R.id.widgetLoading, View.INVISIBLE);
		        Intent widget = new Intent (this, WhiteboardEdit.class);
		        widget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		        widget.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
				widget.putExtra("com.pelritix.whiteboardpro.pref", 1);
				widget.putExtra("com.pelritix.whiteboardpro.launching",  true);
		        // The widget id is the request code, so each widget keeps its own pending intent,
		        // and FLAG_UPDATE_CURRENT refreshes its extras.
		        PendingIntent PI = PendingIntent.getActivity (this, wid, 
		                widget, PendingIntent.FLAG_UPDATE_CURRENT);
		        updateViews.setOnClickPendingIntent(R.id.widget, PI);
				AppWidgetManager manager = AppWidgetManager.getInstance(this);
				manager.updateAppWidget(wid, updateViews);
			}
		}

		/**
		 * Builds the complete widget view: the tap target, the layout, the marker or photo layers,
		 * board and border, the aligned and styled text, optional scroll, speech and audio
		 * buttons, indicator icons, and the left/right buttons. The result is cached in rv so the
		 * scroll handlers can later change just the text or image.
		 */
		private RemoteViews updateViews(Context context, int wid, int wid_use, String notes[], int tids[], 
				int color, float size, int pref, int homeEdit, int top, int scroll, 
				int scroll_amount, int scrollBy, String scrollDelimiter, int textAlign, int enableSpeak, 
				int enableAudio, int typeface, int textStyle, String[] mpath, int[] mids, 
				String path, String bpath, String alarm) {

			// pick the activity launched when the widget is tapped
			Intent widget;
			SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
			// With EDIT_MODE_LAYOUT false, the tap opens WhiteboardEdit, or its Trans form when
			// homeEdit is nonzero. When it is true, pref 0 picks a text screen and any other value
			// a paint screen, again as the Trans form when homeEdit is nonzero.
			boolean edit_mode_layout = settings.getBoolean("EDIT_MODE_LAYOUT", false);

			if (!edit_mode_layout) {
				if (homeEdit == 0) {
			        widget = new Intent (context, WhiteboardEdit.class);
				} else {
					widget = new Intent (context, WhiteboardEditTrans.class);
				}				
			} else {
				if (homeEdit == 0) {
					if (pref == 0) {
						widget = new Intent (context, WhiteboardTextClassic.class);
					} else {
						widget = new Intent (context, WhiteboardPaintClassic.class);
					}				
				} else {
					if (pref == 0) {
						widget = new Intent (context, WhiteboardTextClassicTrans.class);
					} else {
						widget = new Intent (context, WhiteboardPaintClassicTrans.class);
					}				
				}				
			}
	        widget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
	        widget.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
			widget.putExtra("com.pelritix.whiteboardpro.launching", true);
	        // Every pending intent here uses wid as the request code. Intents for one widget are
	        // told apart by action and target class, because extras do not count when the platform
	        // matches pending intents.
	        PendingIntent PI = PendingIntent.getActivity(context, wid, 
	                widget, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        int layout;
	        if (top == 0) {
	        	layout = TOP_LAYOUT;				
			} else {
				layout = BOTTOM_LAYOUT;				
			}

			RemoteViews updateViews = new RemoteViews(context.getPackageName(), 
					layout);				
	        
			// load marker paint
			String marker;
			// The stored Marker Head is reset to 0 when out of range: with 3 entries and a stored
			// head of 5, entry 0 is shown.
			int ml = mpath.length;
			if (ml == 0) {
				marker = "";
			} else {
				int h = settings.getInt("Marker Head" + wid, 0);
				if (h >= ml)
					h = 0;
				marker = mpath[h];
			}
			
			// load selected text
			String n;
			int tl = notes.length;
			if (tl == 0) {
				n = "";
			} else {
				// Text Head is clamped the same way, and an empty text list shows an empty string.
				int h = settings.getInt("Text Head" + wid, 0);
				if (h >= tl)
					h = 0;
				n = notes[h];
			}
			String notePart = n;
			
			// Set by scroll when the cached view was missing. The stored Note Head is reapplied so
			// the rebuilt view keeps its scroll point; for "abcdef" with Note Head 10, head clamps
			// to 5 and "f" is shown.
			if (scroll_update) {
				// update for new location in text or marker file
				int mhead = settings.getInt("Marker Head" + wid, 0);
				// Here Marker Head is reapplied only when it is in range, without the reset to 0.
				if (mhead < ml)
					marker = mpath[mhead];
				int head = settings.getInt("Note Head" + wid, 0);
				int nl = n.length();
				
				// bounds checking
				if (head < 0) {
					head = 0;
				} else if (head >= nl) {
					head = nl - 1;
				}
				
				if (nl > 0)
					notePart = n.substring(head, nl);
				// Cleared so the next regular refresh shows the text from its start.
				scroll_update = false;
			}
			
			// find out if marker is internal or external file to view
			String mExt = WhiteboardUtils.getExternalDir();
			if (marker.contains("/")) {
				// check if already external
				mExt = "";
			}
			String bExt = WhiteboardUtils.getExternalDir();
			if (path.contains("/")) {
				// check if already external
				bExt = "";
			}
			String brExt = WhiteboardUtils.getExternalDir();
			if (bpath.contains("/")) {
				// check if already external
				brExt = "";
			}
			File mf = new File(mExt, marker);
			File bf = new File(bExt, path);
			File brf = new File(brExt, bpath);
			
			try {
				// A non-empty marker without ".png" names a photo folder, shown as three stacked
				// layers: the photo, its points and its drawing.
				if (marker.length() > 0 && !marker.contains(".png")) {
					File mf1 = new File(WhiteboardUtils.getPhotoDir(), marker + "/" + "photo_widget.jpeg");
					// show background image
					updateViews.setViewVisibility(R.id.widget_photo, View.VISIBLE);
					updateViews.setViewVisibility(R.id.markerPaint, View.GONE);
					updateViews.setImageViewBitmap(R.id.widget_photo_photo, BitmapFactory.decodeFile(mf1.getAbsolutePath()));
					// now show points
					updateViews.setImageViewBitmap(R.id.widget_photo_points, BitmapFactory.decodeFile(WhiteboardPhotoFragment.getPhotoWidgetPoints(
							new File(WhiteboardUtils.getPhotoDir(), marker)).getAbsolutePath()));
					// now show drawing
					updateViews.setImageViewBitmap(R.id.widget_photo_drawing, BitmapFactory.decodeFile(WhiteboardPhotoFragment.getPhotoWidgetDrawing(
							new File(WhiteboardUtils.getPhotoDir(), marker)).getAbsolutePath()));
				} else {
					updateViews.setViewVisibility(R.id.markerPaint, View.VISIBLE);
					updateViews.setViewVisibility(R.id.widget_photo, View.GONE);
					// Tried in order: an existing external file, then a bare name read from
					// private storage, then an empty name, which hides the image. Any other name
					// leaves the image as the layout sets it.
					if (mf.isFile()) {
						// external file
						updateViews.setImageViewBitmap(R.id.markerPaint, BitmapFactory.decodeFile(mf.getAbsolutePath()));
					} else if (marker.length() > 0 && !marker.contains("/")) {
						// private internal file
						updateViews.setImageViewBitmap(R.id.markerPaint, BitmapFactory.decodeFile(getFileStreamPath(marker).getAbsolutePath()));
					} else if (marker.length() == 0) {
						// clear marker display if user deleted
				        updateViews.setImageViewResource(R.id.markerPaint, R.drawable.drawer_hide);
					}
				}

				// When the board file exists externally, the border is also read from its own
				// resolved path. The private-storage branch needs both names without "/", and the
				// default board is used only when both names are empty.
				if (bf.isFile()) {
					// external file of board
					updateViews.setImageViewBitmap(R.id.boardPaint, BitmapFactory.decodeFile(bf.getAbsolutePath()));
					updateViews.setImageViewBitmap(R.id.border, BitmapFactory.decodeFile(brf.getAbsolutePath()));
				} else if (path.length() > 0 && !path.contains("/") && 
						!bpath.contains("/")) {
					// private internal file
					updateViews.setImageViewBitmap(R.id.boardPaint, BitmapFactory.decodeFile(
							getFileStreamPath(path).getAbsolutePath()));
					updateViews.setImageViewBitmap(R.id.border, BitmapFactory.decodeFile(
							getFileStreamPath(bpath).getAbsolutePath()));
				} else if (path.length() == 0 && bpath.length() == 0) {
					updateViews.setImageViewResource(R.id.boardPaint, DEFAULT_BOARD);
				}
			} catch (Exception e) {
				// catch any file errors
				Log.w("updateViews", "Marker/Board/Border: " + e);
			}

			// update preferences
			int id;
			// textAlign 0 shows the centered view, 1 the left view, and any other value the right
			// view. The chosen view id is passed in the button intents so the scroll handlers
			// write to the same view.
			if (textAlign == 0) {
				updateViews.setViewVisibility(R.id.boardTextLeft, View.INVISIBLE);
				updateViews.setViewVisibility(R.id.boardTextCenter, View.VISIBLE);
				updateViews.setViewVisibility(R.id.boardTextRight, View.INVISIBLE);
				id = R.id.boardTextCenter;
			} else if (textAlign == 1) {
				updateViews.setViewVisibility(R.id.boardTextLeft, View.VISIBLE);
				updateViews.setViewVisibility(R.id.boardTextCenter, View.INVISIBLE);
				updateViews.setViewVisibility(R.id.boardTextRight, View.INVISIBLE);
				id = R.id.boardTextLeft;
			} else {
				updateViews.setViewVisibility(R.id.boardTextLeft, View.INVISIBLE);
				updateViews.setViewVisibility(R.id.boardTextCenter, View.INVISIBLE);
				updateViews.setViewVisibility(R.id.boardTextRight, View.VISIBLE);
				id = R.id.boardTextRight;
			}
			updateViews.setViewVisibility(R.id.widgetLoading, View.INVISIBLE);
			updateViews.setTextViewText(id, getFormattedString(notePart, textStyle, typeface));
	        updateViews.setTextColor(id, color);
			// Calls the float form of TextView.setTextSize, so size is taken in scaled pixels.
			updateViews.setFloat(id, "setTextSize", size);
			updateViews.setOnClickPendingIntent(R.id.widget, PI);
			updateViews.setOnClickPendingIntent(R.id.button_placeholder, PI);
			
			// save instance
			rv.put(new Integer(wid), updateViews);
			// Only when scroll is 1 do the up and down buttons appear. Their intents carry the
			// full text list, step size, mode, delimiter and a direction of 0 for up or 1 for
			// down. FLAG_CANCEL_CURRENT drops any earlier intent along with its old arrays.
			if (scroll == 1) {
				updateViews.setViewVisibility(R.id.scrollUp, View.VISIBLE);
				updateViews.setViewVisibility(R.id.scrollDown, View.VISIBLE);
				// scroll up button click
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
		        PendingIntent SUPI = PendingIntent.getService(context, wid, 
		        		suwi, PendingIntent.FLAG_CANCEL_CURRENT);
				updateViews.setOnClickPendingIntent(R.id.scrollUp, SUPI);
				// scroll down button click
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
		        PendingIntent SDPI = PendingIntent.getService(context, wid, 
		        		sdwi, PendingIntent.FLAG_CANCEL_CURRENT);
				updateViews.setOnClickPendingIntent(R.id.scrollDown, SDPI);
				// A resource of 0 clears the button image; the guidance drawables are set only
				// when the matching GUIDANCE_ flag is on.
				int gU = 0;
				int gD = 0;
				if (settings.getBoolean("GUIDANCE_SCROLL", false)) {
					gU = R.drawable.guidance_up;
					gD = R.drawable.guidance_down;
				}
				updateViews.setInt(R.id.scrollUp, "setImageResource", gU);
				updateViews.setInt(R.id.scrollDown, "setImageResource", gD);
			} else {
				updateViews.setViewVisibility(R.id.scrollUp, View.INVISIBLE);
				updateViews.setViewVisibility(R.id.scrollDown, View.INVISIBLE);
			}			
			// speech recognition button
			if (enableSpeak == 1) {
		        Intent speak = new Intent (context, VoiceRecognition.class);
		        speak.setAction("com.pelritix.whiteboardpro.SPEAK");
		        speak.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		        speak.putExtra("com.pelritix.whiteboardpro.wid_use", wid_use);
		        speak.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
		        speak.putExtra("com.pelritix.whiteboardpro.note", n);
		        PendingIntent speakPI = PendingIntent.getActivity (context, wid, 
		                speak, PendingIntent.FLAG_UPDATE_CURRENT);
				updateViews.setOnClickPendingIntent(R.id.speak, speakPI);
				int gS = 0;
				if (settings.getBoolean("GUIDANCE_SPEECH", false)) {
					gS = R.drawable.guidance_speech;
				}
				updateViews.setInt(R.id.speak, "setImageResource", gS);
			} else {
				// launch full edit mode
				updateViews.setOnClickPendingIntent(R.id.speak, PI);
			}
			// audio recording button
			if (enableAudio == 1) {
		        Intent audio = new Intent (context, DialogActivity.class);
		        audio.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		        audio.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
		        PendingIntent audioPI = PendingIntent.getActivity (context, wid, 
		                audio, 0);
				updateViews.setOnClickPendingIntent(R.id.audio_note, audioPI);
				int gA = 0;
				if (settings.getBoolean("GUIDANCE_AUDIO", false)) {
					gA = R.drawable.guidance_record;
				}
				updateViews.setInt(R.id.audio_note, "setImageResource", gA);
			} else {
				// launch full edit mode
				updateViews.setOnClickPendingIntent(R.id.audio_note, PI);
			}
			// audio icon setting
			if (settings.getBoolean("AUDIO_ICON", true) && 
					WhiteboardRecordFragment.getAudioFiles(wid_use).length > 0) {
		        updateViews.setViewVisibility(R.id.audio_note_saved, View.VISIBLE);
			} else 
		        updateViews.setViewVisibility(R.id.audio_note_saved, View.GONE);
			// alarm icon
			if (alarm.length() > 0) {
				if (settings.getBoolean("ALARM_ICON", true))
					updateViews.setViewVisibility(R.id.alarm_active, View.VISIBLE);
				else
					updateViews.setViewVisibility(R.id.alarm_active, View.GONE);
			} else 
				updateViews.setViewVisibility(R.id.alarm_active, View.GONE);
			
			// marker scrolling buttons
			// scroll left button click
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
	        PendingIntent MSLPI = PendingIntent.getService(context, wid, 
	        		msl, PendingIntent.FLAG_CANCEL_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.scrollLeft, MSLPI);
			// scroll right button click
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
	        PendingIntent MSRPI = PendingIntent.getService(context, wid, 
	        		msr, PendingIntent.FLAG_CANCEL_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.scrollRight, MSRPI);
			int gL = 0;
			int gR = 0;
			if (settings.getBoolean("GUIDANCE_MARKER", false)) {
				gL = R.drawable.guidance_left;
				gR = R.drawable.guidance_right;
			}
			updateViews.setInt(R.id.scrollLeft, "setImageResource", gL);
			updateViews.setInt(R.id.scrollRight, "setImageResource", gR);
			
			return updateViews;
		}
		
		/**
		 * Scrolls the shown text up or down by characters or by delimiter, writes it into the
		 * cached view and saves the new start index as Note Head. Other parts of the view are left
		 * as cached.
		 */
		private void scroll(Intent i) {
			Bundle b = i.getExtras();
			int wid = b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			int id = b.getInt("com.pelritix.whiteboardpro.id");
			String[] notes = b.getStringArray("com.pelritix.whiteboardpro.notes");
			int scroll_amount = b.getInt("com.pelritix.whiteboardpro.amount");
			int scrollBy = b.getInt("com.pelritix.whiteboardpro.by");
			String scrollDelimiter = b.getString("com.pelritix.whiteboardpro.delimiter");
			int dir = b.getInt("com.pelritix.whiteboardpro.dir");
			int textStyle = b.getInt("com.pelritix.whiteboardpro.textStyle");
			int typeface = b.getInt("com.pelritix.whiteboardpro.typeface");
			
			// With no texts there is nothing to scroll, and the cached view is not touched.
			if (notes.length == 0)
				return;
			
			// The stored delimiter "NL" stands for a line break.
			if (scrollDelimiter.equals("NL")) {
				scrollDelimiter = "\n";
			}
			// rv lives only in this process, so after a restart it is empty. The widget is then
			// rebuilt once with scroll_update set, so the rebuilt view keeps the stored Note Head.
			if (!rv.containsKey(wid))  {
				// update manually to load the base class variables and the last note
				scroll_update = true;
				ManualUpdate(wid);
			}
			
			SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
			int head = settings.getInt("Note Head" + wid, 0);
			int tHead = settings.getInt("Text Head" + wid, 0);
			if (tHead >= notes.length)
				tHead = 0;
		
			String n = notes[tHead];
			int nl = n.length();
			// After a fresh update or a board change the scroll restarts at 0 before this step is
			// applied.
			if (new_note) {
				head = 0;
				new_note = false;
			}
			
			// calculate scrolling
			if (scrollBy == 0) {
				// character
				if (dir == 0) { 
					head -= scroll_amount;
				} else { // forwards
					head += scroll_amount;
				}
			} else { // by delimiter
				// Back by delimiter: in "ab\ncd\nef" with head 6, head first becomes 5, the last
				// "\n" before it is at 2, and the step past makes it 3, showing "cd\nef".
				if (dir == 0) { // backwards
					if (scrollDelimiter.equals("\n") && 
							head > 0) {
						head--;
					}
					int h = n.substring(0, head).lastIndexOf(scrollDelimiter);
					if (h != -1) {
						head = h;
					} else {
						head = 0;
					}
				} else { // forwards 
					// Forward by delimiter searches from head + 1. In "ab\ncd\nef" from head 0,
					// "\n" is found 1 past that start, so head becomes 2 and then 3 after the step
					// past.
					int h = -1;
					if (head < nl) {
						h = n.substring(head + 1, nl).indexOf(scrollDelimiter);
					}
					if (h != -1) {
						head = head + h + 1;
					} else {
						// No further delimiter puts head past the end, and the bounds check below
						// turns that into an empty view.
						head = nl + 1;
					}
				}
				// step past the newline delimiter
				if (scrollDelimiter.equals("\n") && head != 0) {
					head++;
				}
			}
			
			// bounds checking
			if (head < 0) {
				// keep in bounds
				head = 0;
				// A negative head shows the whole text from index 0.
				n = n.substring(head, nl);
			} else if (head >= nl) {
				// check if head is outside bounds
				head = nl;
				n = "";
			} else {
				n = n.substring(head, nl);
			}
			
			// update buffer and save state
	    	RemoteViews v = rv.get(new Integer(wid));
			v.setTextViewText(id, getFormattedString(n, textStyle, typeface));
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(wid, v);
			
			SharedPreferences.Editor editor = settings.edit();
			// Saved after the push so the next tap, or a rebuild with scroll_update, continues
			// from here.
			editor.putInt("Note Head" + wid, head);
			editor.commit();
		}
		
		/**
		 * Moves to the previous or next text and marker together, wrapping at both ends. It
		 * updates the cached view and saves Text Head, TEXT_SELECT_, Marker Head and
		 * MARKER_SELECT_ so later rebuilds show the same items. With 3 texts, stepping back from 0
		 * gives 2.
		 */
		private void scrollBoard(Intent i) {
			Bundle b = i.getExtras();
			int wid = b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			int id = b.getInt("com.pelritix.whiteboardpro.id");
			String[] mpath = b.getStringArray("com.pelritix.whiteboardpro.mpath");
			int[] mids = b.getIntArray("com.pelritix.whiteboardpro.mids");
			String[] notes = b.getStringArray("com.pelritix.whiteboardpro.notes");
			int[] tids = b.getIntArray("com.pelritix.whiteboardpro.tids");
			int dir = b.getInt("com.pelritix.whiteboardpro.dir");
			int textStyle = b.getInt("com.pelritix.whiteboardpro.textStyle");
			int typeface = b.getInt("com.pelritix.whiteboardpro.typeface");
			
			// Rebuilds the cache when it is missing, without scroll_update, so the rebuilt text
			// starts at its beginning.
			if (!rv.containsKey(wid))  {
				ManualUpdate(wid);
			}
			
			SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
			int thead = settings.getInt("Text Head" + wid, 0);
			int mhead = settings.getInt("Marker Head" + wid, 0);
		
			int tlength = notes.length;
			int mlength = mpath.length;
			if (dir == 0) {
				// previous
				thead--;
				// A stored Text Head beyond the current list also wraps to the last text when
				// stepping back.
				if (thead < 0 || thead >= tlength)
					thead = tlength - 1;
				mhead--;
				// With no markers, mhead may become -1, but it is neither used nor saved because
				// of the mlength checks below.
				if (mhead < 0)
					mhead = mlength - 1;
			} else {
				thead++;
				if (thead >= tlength)
					thead = 0;
				mhead++;
				if (mhead >= mlength)
					mhead = 0;
			}
			
			// update buffer and save state
	    	RemoteViews v = rv.get(new Integer(wid));
			if (mlength > 0) {
				String path = mpath[mhead];
				// find out if marker is internal or external file to view
				String mExt = WhiteboardUtils.getExternalDir();
				if (path.contains("/")) // check if already external
					mExt = "";
				File mf = new File(mExt, path);
				// As in updateViews, a name without ".png" is a photo folder. Here the three
				// layers are given as file-path Uris instead of decoded bitmaps.
				if (!path.contains(".png")) {
					File mf1 = new File(WhiteboardUtils.getPhotoDir(), path + "/" + "photo_widget.jpeg");
					// show background image
					v.setViewVisibility(R.id.widget_photo, View.VISIBLE);
					v.setViewVisibility(R.id.markerPaint, View.GONE);
					v.setImageViewUri(R.id.widget_photo_photo, Uri.parse(mf1.getAbsolutePath()));
					// now show points
					v.setImageViewUri(R.id.widget_photo_points, Uri.parse(WhiteboardPhotoFragment.getPhotoWidgetPoints(
							new File(WhiteboardUtils.getPhotoDir(), path)).getAbsolutePath()));
					// now show drawing
					v.setImageViewUri(R.id.widget_photo_drawing, Uri.parse(WhiteboardPhotoFragment.getPhotoWidgetDrawing(
							new File(WhiteboardUtils.getPhotoDir(), path)).getAbsolutePath()));
				} else {
					v.setViewVisibility(R.id.markerPaint, View.VISIBLE);
					v.setViewVisibility(R.id.widget_photo, View.GONE);
					try {
						if (mf.isFile()) {
							// external file
							Uri uri = Uri.parse(mf.getAbsolutePath());
							v.setImageViewUri(R.id.markerPaint, uri);
						} else if (path.length() > 0 && !path.contains("/")) {
							// private internal file
							v.setImageViewUri(R.id.markerPaint, Uri.parse(getFileStreamPath(path).getAbsolutePath()));
						}
					} catch (Exception e) {
						// catch any file errors
						Log.w("markerScroll", "Marker: " + e);
					}
				}
			}
			
			// With no texts, the current text is left as it was.
			if (tlength > 0)
				v.setTextViewText(id, getFormattedString(notes[thead], textStyle, typeface));
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(wid, v);
			
			SharedPreferences.Editor editor = settings.edit();
			if (tlength > 0) {
				editor.putInt("Text Head" + wid, thead);
				// The row id of the shown text is saved so ManualUpdate and AutoUpdate select the
				// same text by id later.
				editor.putInt("TEXT_SELECT_" + wid, tids[thead]);
			}
			
			if (mlength > 0) {
				editor.putInt("Marker Head" + wid, mhead);
				// Photo entries sit past the end of mids, so only real markers get a
				// MARKER_SELECT_ value.
				if (mhead < mids.length)
					editor.putInt("MARKER_SELECT_" + wid, mids[mhead]);
			}
			// After the commit, new_note is set so the next up or down scroll starts from the top
			// of the newly shown text.
			editor.commit();
	
			// reset note position in widget
			new_note = true;
		}

		/**
		 * Wraps s in two spans covering its full length. textStyle 0 is normal and any other value
		 * bold; typeface 0 is normal, 1 monospace, and any other value serif.
		 */
		private SpannableString getFormattedString (String s, int textStyle, int typeface) {
			int nl = s.length();
			SpannableString n = new SpannableString(s);
			// check for bold overrides
			if (textStyle == 0) {
				n.setSpan(new StyleSpan (android.graphics.Typeface.NORMAL), 0, nl, 0);
			} else {
				n.setSpan(new StyleSpan (android.graphics.Typeface.BOLD), 0, nl, 0);				
			}
			// check for typeface override
			if (typeface == 0) {
				n.setSpan(new TypefaceSpan ("normal"), 0, nl, 0);
			} else if (typeface == 1) {
				n.setSpan(new TypefaceSpan ("monospace"), 0, nl, 0);				
			} else {
				n.setSpan(new TypefaceSpan ("serif"), 0, nl, 0);
			}
			return n;
		}
				
	}
}
