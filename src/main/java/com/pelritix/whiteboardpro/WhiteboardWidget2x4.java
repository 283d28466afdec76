/*
 * Runs a 2x4 home-screen whiteboard widget. The provider turns system and app broadcasts into
 * intents for the nested UpdateService. The service reads a note, its texts, markers, photos and
 * audio files through WhiteboardDb and the file helpers, then builds the RemoteViews pushed to the
 * home screen. Built views are cached per widget id in the static rv map, so the scroll actions
 * can change only the text or marker image and push the cached view again. Positions live in the
 * "WhiteboardPro" SharedPreferences under keys ending in the widget id, and the static flags
 * scroll_update and new_note carry one-shot signals from one request to the next.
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
 * Provider for the widget whose size code is 24. Its constants are shared with UpdateService,
 * which uses them to pick a layout, fall back to a board drawable and fill the wsize extra of
 * every activity intent.
 */
public class WhiteboardWidget2x4 extends AppWidgetProvider {
	
	/**
	 * Size code passed as the wsize extra to the activities and as the size argument to
	 * createNote, DrawBoard and DrawBorder.
	 */
	static final int WIDGET_SIZE = 24;
	static final int DEFAULT_BOARD = R.drawable.widget_bkg;
	static final int TOP_LAYOUT = R.layout.widget;
	static final int BOTTOM_LAYOUT = R.layout.widget_bottom;
	/**
	 * Used both as the IntentService worker name and as the log tag when the database check in
	 * onUpdate fails.
	 */
	static final String UPDATE_SERVICE = "WhiteboardWidget2x4$UpdateService";	
	/**
	 * Last RemoteViews built by updateViews for each widget id. scroll and scrollBoard change
	 * these cached objects in place and push them again, so a widget with no entry is rebuilt
	 * through ManualUpdate first.
	 */
	public static Map<Integer, RemoteViews> rv = new HashMap<Integer, RemoteViews>();
	/**
	 * Set by scroll just before it forces a rebuild, so that updateViews shows the text from the
	 * saved Note Head offset instead of from its start; updateViews clears it after using it.
	 */
	public static boolean scroll_update = false;
	/**
	 * Raised whenever a widget is rebuilt or scrollBoard moves to another text. The next up/down
	 * scroll then starts counting from offset 0 instead of the stale Note Head, and clears the
	 * flag.
	 */
	public static boolean new_note = false;
	@Override
	public void onReceive(Context context, Intent intent) {		
		// The two app actions become service intents that carry the widget id. The delete
		// broadcast is handled here with a single id, and every other action goes to the default
		// AppWidgetProvider dispatch, which routes update broadcasts to onUpdate.
		final String action = intent.getAction();
	    if (action.equals("com.pelritix.whiteboardpro.UPDATE_WIDGET")) {
	    	// A missing id defaults to 0, which equals INVALID_APPWIDGET_ID, so such a request is
	    	// dropped instead of updating widget 0.
	    	int wid = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			if (wid != AppWidgetManager.INVALID_APPWIDGET_ID) {
				// Set before the service runs so that the rebuilt widget's next up/down scroll
				// starts at the top of the text.
				new_note = true;
				Intent i = new Intent(context, UpdateService.class);			
				i.setAction("com.pelritix.whiteboardpro.MANUAL");
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				context.startService(i);
			}
		} else if (action.equals("com.pelritix.whiteboardpro.HIDE_WIDGET")) {
	    	int wid = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			if (wid != AppWidgetManager.INVALID_APPWIDGET_ID) {
				Intent i = new Intent(context, UpdateService.class);			
				i.setAction("com.pelritix.whiteboardpro.HIDE");
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				context.startService(i);
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            // The id is unwrapped into a one-element array and passed straight to onDeleted, so
            // cleanup runs for that widget.
            final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[] { appWidgetId });
            }
        } else {
            super.onReceive(context, intent);
        }
	}
	
	/**
	 * Clears everything kept for each removed widget, in this order: board and border files, saved
	 * photos and audio, the note row, marker files and rows, checklist and text rows, link keys in
	 * both directions, per-widget head keys, and the widget's notification. If a widget has no
	 * note row, the database is closed and the method returns, so any ids after it in the array
	 * are not processed.
	 */
	@Override
	public void onDeleted(Context context, int[] id) {	
		WhiteboardDb db = new WhiteboardDb(context);
    	db.open();
    	for (int i=0; i<id.length; i++) {
    		int wid = id[i];
	    	
	    	// Delete audio, marker, saved background, cropped marker, saved border
	    	Cursor c = db.fetchNote(wid);
			if (c.getCount() == 0) {
				c.close();
				db.close();
				
				return;
			}
    		
    		// Board and border names are read before the note row is deleted. Each name goes to
    		// both the external and the internal delete helper, in line with updateViews, which
    		// loads them from either place.
    		String path = c.getString(c.getColumnIndexOrThrow("path"));
    		String bpath = c.getString(c.getColumnIndexOrThrow("bpath"));
    		WhiteboardUtils.deleteExternalFile(path);
    		WhiteboardUtils.deleteExternalFile(bpath);
    		WhiteboardUtils.deleteInternalFile(context, path);
    		WhiteboardUtils.deleteInternalFile(context, bpath);
    		// The saved original image is kept under a name built from the widget id, for example
    		// Orig_Image_7.png for widget 7.
    		WhiteboardUtils.deleteExternalFile("Orig_Image_" + wid + ".png");
    		// Photo rows are removed from the database, and the photo folders and audio files are
    		// removed through the fragment helpers, all before the note row itself is deleted.
    		db.deleteAllPhoto(wid);
    		WhiteboardPhotoFragment.deleteAllPhoto(wid);
    		WhiteboardRecordFragment.deleteAllAudio(wid);
    		db.deleteNote(wid);
    		c.close();
	    	
	    	// Delete markers & marker rotations    	
	    	c = db.fetchAllMarker(wid);
	    	// Each marker's image file is removed from both storage places before the marker rows
	    	// are deleted in bulk below.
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
	    	
	    	// Disconnect from link widget
	    	// Update link widget
			SharedPreferences settings = context.getSharedPreferences("WhiteboardPro", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// LINK_WID_<wid> holds the partner widget's id, with -1 meaning no link. The link,
			// size and primary keys are removed for both ids so that the partner no longer points
			// back to a widget that is gone.
			int link_wid = settings.getInt("LINK_WID_" + wid, -1);
			if (link_wid > -1) {
				int link_wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
				editor.remove("LINK_WID_" + wid);
				editor.remove("LINK_WID_" + link_wid);
				editor.remove("LINK_WSIZE_" + wid);
				editor.remove("LINK_WSIZE_" + link_wid);
				editor.remove("LINK_PRIMARY_" + wid);
				editor.remove("LINK_PRIMARY_" + link_wid);
				// The partner is redrawn only when its size code was stored, because updateWidgets
				// needs that size to choose the partner's provider.
				if (link_wsize > 0)
					WhiteboardUtils.updateWidgets(context, link_wid, link_wsize);
			}
	    	
	    	// Delete keys
			editor.remove("Note Head" + wid);
			editor.remove("Text Head" + wid);
			editor.remove("TEXT_SELECT_" + wid);
			editor.remove("Marker Head" + wid);
			editor.remove("MARKER_SELECT_" + wid);
			editor.remove("GLOBAL_EDIT_" + wid);
			// commit writes synchronously, so the keys are gone before the notification is
			// cancelled and the next widget id is handled.
			editor.commit();
			
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager nm = (NotificationManager) context.getSystemService(ns);
			// A widget's notification uses the id wid+2, so deleting widget 7 cancels notification
			// 9.
			nm.cancel(wid+2);
    	}
		// One database connection serves every id in the array and is closed once after the loop.
		db.close();		
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds) {				
		// Check to see if we can open the database, if we can't, try again
		WhiteboardDb db = null;
		Cursor c = null;
		// The note lookup is only a test that the database can be opened and queried. On an
		// SQLiteException it closes what was opened and skips this update, leaving a later
		// update to try again.
		try {
			db = new WhiteboardDb(context);
			db.open();
			// Only the first id is queried; an empty cursor still counts as success, because the
			// query only has to run without throwing.
			c = db.fetchNote(appWidgetIds[0]);
		}
		catch (SQLiteException e) {
			Log.w(UPDATE_SERVICE, e.getMessage());
			if (c!=null)
				c.close();
			if (db!=null)
				db.close();
			return;
		}
		c.close();
		db.close();
        		
		// Update the widgets
		new_note = true;		
		Intent i = new Intent(context, UpdateService.class);
		i.setAction("com.pelritix.whiteboardpro.AUTO");
		// The whole id array is passed on, and AutoUpdate walks it with a single database
		// connection.
		i.putExtra("com.pelritix.whiteboardpro.ids", appWidgetIds);		
		context.startService(i);
	}
	
	/**
	 * Runs each request on the IntentService worker thread, one intent at a time, so database
	 * queries, bitmap decoding and file access stay off the main thread. Requests that touch the
	 * rv cache and the head keys are therefore handled in the order they arrive.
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
		 * Handles the MANUAL, AUTO and HIDE intents sent by the provider, and the four scroll
		 * intents that updateViews attaches to the widget's buttons. The scroll intents carry
		 * their own data arrays, so they need no database access.
		 */
		@Override
		public void onHandleIntent(Intent intent) {
			// Manually/Regularly update widgets
			String action = intent.getAction();
			Bundle e = intent.getExtras(); 
			if (action.equals("com.pelritix.whiteboardpro.MANUAL")) {
				int wid = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
				ManualUpdate(wid);
			} else if (action.equals("com.pelritix.whiteboardpro.AUTO")) {
				int[] appWidgetIds = e.getIntArray("com.pelritix.whiteboardpro.ids");
				AutoUpdate(appWidgetIds);
			} else if (action.equals("com.pelritix.whiteboardpro.HIDE")) {
				int wid = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
				HideUpdate(wid);
			} else if (action.equals("com.pelritix.whiteboardpro.SCROLLLEFT") || action.equals("com.pelritix.whiteboardpro.SCROLLRIGHT")) {
				scrollBoard(intent);
			} else if (action.equals("com.pelritix.whiteboardpro.SCROLLUP") || action.equals("com.pelritix.whiteboardpro.SCROLLDOWN")) {
				scroll(intent);
			}
		}
		
		/**
		 * Rebuilds one widget from its note row. It reads the note settings, resolves a linked
		 * widget, lists marker images followed by photo folders, lists texts, joins every alarm
		 * string, and hands all of it to updateViews. While reading, it moves Marker Head to the
		 * most recently edited marker or photo, and Text Head to the index of the text whose id
		 * matches TEXT_SELECT.
		 */
		private void ManualUpdate(int wid) {
			// Get values from db
			int color, pref, enableSpeak, enableAudio;
			int typeface, textStyle, textAlign, top, homeEdit, scroll;
			int scrollBy, scroll_amount, tids[], mids[];			
			float tsize;
			String path, bpath, alarm, scrollDelimiter; 
			WhiteboardDb db = new WhiteboardDb(this);
			db.open();
			Cursor c = db.fetchNote(wid);
			// With no note row, only a toast is shown and no view is pushed, so the widget keeps
			// its previous content.
			if (c.getCount() == 0) {
				Toast.makeText(this, "Error M - Please save again.", Toast.LENGTH_LONG).show();
			}
	    	else {
				color = c.getInt(c.getColumnIndexOrThrow("color"));
				tsize = c.getFloat(c.getColumnIndexOrThrow("size"));
				pref = c.getInt(c.getColumnIndexOrThrow("preference"));
				top = c.getInt(c.getColumnIndexOrThrow("top"));
				homeEdit = c.getInt(c.getColumnIndexOrThrow("homeScreenEdit"));
				path = c.getString(c.getColumnIndexOrThrow("path"));
				bpath = c.getString(c.getColumnIndexOrThrow("bpath"));
				scroll = c.getInt(c.getColumnIndexOrThrow("scroll"));
				scroll_amount = c.getInt(c.getColumnIndexOrThrow("scroll_amount"));
				scrollBy = c.getInt(c.getColumnIndexOrThrow("scrollBy"));
				// The scroll delimiter is stored in the note_backup column. scroll turns the
				// stored value "NL" into a newline.
				scrollDelimiter = c.getString(c.getColumnIndexOrThrow("note_backup"));
				textAlign = c.getInt(c.getColumnIndexOrThrow("text_align"));
				enableSpeak = c.getInt(c.getColumnIndexOrThrow("enable_speak"));
				enableAudio = c.getInt(c.getColumnIndexOrThrow("enableAudio"));
				typeface = c.getInt(c.getColumnIndexOrThrow("typeface"));
				textStyle = c.getInt(c.getColumnIndexOrThrow("text_style"));
				alarm = c.getString(c.getColumnIndexOrThrow("alarm"));
				c.close();	
				
				// Check to see if we are a linked widget
				int wid_use = wid;
				SharedPreferences settings = getSharedPreferences("WhiteboardPro", Context.MODE_PRIVATE);
				int link_wid = settings.getInt("LINK_WID_" + wid, -1);
				if (link_wid > -1) {
					int wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
					// A linked widget that is not primary and has a stored size shows its
					// partner's data. For example, LINK_WID_5=9, LINK_WSIZE_5=44 and no
					// LINK_PRIMARY_5 make wid_use 9.
					if (wsize > 0 && !settings.getBoolean("LINK_PRIMARY_" + wid, false))
						wid_use = link_wid;
				}
				
				// Get photos
				File[] photo = WhiteboardPhotoFragment.getPhotoDirs(wid_use);				
				
				// Get markers				
				long max = 0; 
				long time;
				String mid_text;
				c = db.fetchAllMarker(wid_use);
				c.moveToFirst();				
				int m = 0;
				int ml = c.getCount();
				// Markers fill the front of mpath and photo folder names fill the rest. With 3
				// markers and 2 photos, indices 0-2 are marker files and 3-4 are photo folders;
				// mids covers only the markers.
				String[] mpath = new String[ml+photo.length];		
				mids = new int[ml];
				while (!c.isAfterLast()) {
					int mid = c.getInt(c.getColumnIndexOrThrow("_id"));
					String name = c.getString(c.getColumnIndexOrThrow("mpath"));					
					mid_text = c.getString(c.getColumnIndexOrThrow("alarm"));
					// The alarm strings of the note, markers, texts, audio files and photos are
					// simply joined together; updateViews only checks whether the result is
					// non-empty to show the alarm icon.
					alarm += mid_text;					
					time = c.getLong(c.getColumnIndexOrThrow("lastEdit"));
					if (time > max) {
			    		SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Marker Head" + wid, m);
						editor.commit();
						max = time;
					}
					mpath[m] = name;
					mids[m] = mid;
					c.moveToNext();
					m++;
				}
				c.close();
				
				// Get texts				
				String tid_text;	
				c = db.fetchAllText(wid_use);
				c.moveToFirst();
				int tl = c.getCount();
				String texts[] = new String[tl];
				// The selected text id is read for wid_use, so a linked widget follows its
				// partner's selection, while the matching index is saved under this widget's own
				// Text Head.
				int ts_m = settings.getInt("TEXT_SELECT_" + wid_use, 0);				
				int t = 0;				
				tids = new int[tl];
				while (!c.isAfterLast()) {
					int tid = c.getInt(c.getColumnIndexOrThrow("_id"));
					String n = c.getString(c.getColumnIndexOrThrow("body"));					
					tid_text = c.getString(c.getColumnIndexOrThrow("alarm"));
					alarm += tid_text;										
					// If no text id matches, Text Head keeps its old value; updateViews resets it
					// to 0 when it is past the end of the list.
					if (tid == ts_m) {
			    		SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Text Head" + wid, t);
						editor.commit();
					}
					texts[t] = n;
					tids[t] = tid;
					c.moveToNext();
					t++;
				}
				c.close();
				// The database is closed here because the rest of the method only scans files.
				db.close();
				
				// Get audio notes
				File[] audio = WhiteboardRecordFragment.getAudioFiles(wid_use);
				for (int i=0; i<audio.length; i++)
					alarm += WhiteboardRecordFragment.getAudioAlarm(audio[i].getName());				
				
				// Get marker photos
				for (int i=0; i<photo.length; i++) {
					alarm += WhiteboardPhotoFragment.getPhotoAlarm(photo[i].getName());
					mpath[i+ml] = photo[i].getName();
					// Photo times are compared against the same max as the markers, so Marker Head
					// ends on the newest item across both lists, as an offset past the markers.
					time = WhiteboardPhotoFragment.getPhotoTime(photo[i].getName());
					if (time > max) {
			    		SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Marker Head" + wid, i+ml);
						editor.commit();
						max = time;
					}
				}
				
				// Update views
				AppWidgetManager manager = AppWidgetManager.getInstance(this);
				manager.updateAppWidget(wid, updateViews(this, wid, wid_use, texts, tids, color, tsize, 
						pref, homeEdit, top, scroll, scroll_amount, scrollBy, scrollDelimiter, textAlign, 
						enableSpeak, enableAudio, typeface, textStyle, mpath, mids, path, bpath, alarm));
	    	}
		}
		
		/**
		 * Handles a system update for each id with one database connection. A widget with no note
		 * row gets a new note and starter text; if a settings save exists and Width/Height are
		 * stored, board, border and all settings are copied from that save, otherwise the defaults
		 * below apply. After that, the same marker, text, audio and photo collection as
		 * ManualUpdate runs, and the view is pushed.
		 */
		private void AutoUpdate(int[] appWidgetIds) {
			int N = appWidgetIds.length;
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			WhiteboardDb db = new WhiteboardDb(this);
			db.open();
			for (int i = 0; i < N; i++) {
				int appWidgetId = appWidgetIds[i];
				// Make default values for note
				int color = Color.BLACK;
				float tsize = 14.0F;
				int pref = 0;
				int homeEdit = 0;
				int top = 0;
				int scroll = 0;
				int scroll_amount = 30;
				int scrollBy = 0;
				String scrollDelimiter = "\u2022";
				int textAlign = 0;
				int enableSpeak = 0;
				int enableAudio = 0;
				int typeface = 0;
				int textStyle = 1;
				String path = "", bpath = "", alarm = "";					
				Cursor c = db.fetchNote(appWidgetId);
								
				// Check to see if we are linked widget
				int wid_use = appWidgetId;
				SharedPreferences settings = getSharedPreferences("WhiteboardPro", Context.MODE_PRIVATE);
				
				// Width and Height come from preferences; 0 means they were never stored, which
				// skips the copy from a save because the board and border are drawn at that size.
				int width = settings.getInt("Width", 0);
				int height = settings.getInt("Height", 0);							
				if (c.getCount() == 0) {
					// If the note doesn't exist, create it with default text
					db.createNote(appWidgetId, WIDGET_SIZE);
					// createText returns the row id as a long, which is cast to int. The body is
					// then set to the app name and the tap-to-edit hint, stamped with the current
					// time.
					int tid = (int) db.createText(appWidgetId, 0, "New Text");
					db.updateTextNote(tid, getString(R.string.app_name) + "\n\n" + getString(R.string.tap_to_edit), System.currentTimeMillis());
					
					// Turn media scanner for our app off
					File ex = Environment.getExternalStorageDirectory();
    				String sp = ex + "/WhiteboardPro/";
    				String path_check = sp + ".nomedia";
    				File nomedia = new File(path_check);
    		    	try {
						nomedia.createNewFile();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					
					// If there's a save, use it as the base widget
					File[] files = WhiteboardUtils.getSettingsDir().listFiles();
					if (files == null)
    					files = new File[0];
					if (files.length > 0 && width > 0 && height > 0) {
						// Only the first entry that listFiles returns is used, and listFiles does
						// not promise any order among several saves.
						HashMap<String, String> map = SettingsGeneralFrag.getSettingsMap(files[0].getName());												
				    	color = SettingsGeneralFrag.getMapInt(map, "TEXT_COLOR_SETTING");
				    	tsize = SettingsGeneralFrag.getMapFloat(map, "TEXT_SIZE_SETTING");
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
				    	int board_backgroundColor = SettingsGeneralFrag.getMapInt(map, "BOARD_COLOR_SETTING");
				    	int board_backgroundAlpha = SettingsGeneralFrag.getMapInt(map, "BOARD_ALPHA_SETTING");
				    	int border_backgroundColor = SettingsGeneralFrag.getMapInt(map, "BORDER_COLOR_SETTING");
				    	int border_backgroundAlpha = SettingsGeneralFrag.getMapInt(map, "BORDER_ALPHA_SETTING");
				    	int border_backgroundRadius = SettingsGeneralFrag.getMapInt(map, "BORDER_RADIUS_SETTING");
				    	int border_backgroundThickness = SettingsGeneralFrag.getMapInt(map, "BORDER_THICKNESS_SETTING");
						// The board is drawn with the border radius as well, so its corners match
						// the border. The paths returned by save replace the empty path and bpath
						// that were passed in.
						DrawBoard board_background = new DrawBoard(this, width, height, WIDGET_SIZE, board_backgroundColor, board_backgroundAlpha, border_backgroundRadius, null);
						path = board_background.save(wid_use, path);
						DrawBorder border_background = new DrawBorder(this, width, height, WIDGET_SIZE, border_backgroundColor, border_backgroundAlpha, border_backgroundRadius, border_backgroundThickness);
						bpath = border_background.save(wid_use, bpath);
				    	
				    	// Update the widget properties to use the save as our base
				    	db.updateNote(wid_use, tsize);		
						db.updateNote(wid_use, color);				
						db.updateTextAlign(wid_use, textAlign);				
						db.updateTop(wid_use, top);				
						db.updateEnableSpeak(wid_use, enableSpeak);				
						db.updateEnableAudio(wid_use, enableAudio);				
						db.updateTypeface(wid_use, typeface);				
						db.updateTextStyle(wid_use, textStyle);				
						db.updateScroll(wid_use, scroll);				
						db.updateScrollAmount(wid_use, scroll_amount);				
						db.updateScrollBy(wid_use, scrollBy);				
						db.updateScrollDelimiter(wid_use, scrollDelimiter);				
						// The settings below are not used to build this view; they go straight
						// from the save into the note row so that the editor and later rebuilds
						// see them.
						db.updateHiddenTabs(wid_use, SettingsGeneralFrag.getMapString(map, "HIDDEN_TAB_SETTING"));				
						db.updateOrientationLock(wid_use, SettingsGeneralFrag.getMapString(map, "ORIENTATION_LOCK_SETTING"));				
						db.updatePhotoPoint(wid_use, SettingsGeneralFrag.getMapInt(map, "PHOTO_POINT_SETTING"));				
						db.updateGlobalHide(wid_use, SettingsGeneralFrag.getMapInt(map, "GLOBAL_HIDE_SETTING"));				
						db.updateGlobalBackground(wid_use, SettingsGeneralFrag.getMapInt(map, "GLOBAL_BACKGROUND_SETTING"));				
						db.updateTempText(wid_use, SettingsGeneralFrag.getMapInt(map, "TEXT_EDIT_SETTING"));				
						db.updateTempTextColor(wid_use, SettingsGeneralFrag.getMapInt(map, "TEXT_EDIT_COLOR_SETTING"));				
						db.updateSaveButton(wid_use, SettingsGeneralFrag.getMapInt(map, "SAVE_BUTTON_SETTING"));				
						db.updateMarkerColor(wid_use, SettingsGeneralFrag.getMapInt(map, "MARKER_COLOR_SETTING"));				
						db.updateMarkerSize(wid_use, SettingsGeneralFrag.getMapInt(map, "MARKER_SIZE_SETTING"));				
						db.updateDisplayMarkerToggle(wid_use, SettingsGeneralFrag.getMapInt(map, "MARKER_TOGGLE_SETTING"));				
						db.updateBoardColor(wid_use, board_backgroundColor);				
						db.updateBoardAlpha(wid_use, board_backgroundAlpha);				
						db.updateBorderColor(wid_use, border_backgroundColor);				
						db.updateBorderAlpha(wid_use, border_backgroundAlpha);				
						db.updateBorderRadius(wid_use, border_backgroundRadius);				
						db.updateBorderThickness(wid_use, border_backgroundThickness);
						// The new board and border paths are stored so that later ManualUpdate
						// calls read them from the row.
						db.updateBoardPath(wid_use, path);
						db.updateBorderPath(wid_use, bpath);
					}			    	
				}			
				else {
					// An existing row supplies every value, including pref, which a new note
					// leaves at 0.
					color = c.getInt(c.getColumnIndexOrThrow("color"));
					tsize = c.getFloat(c.getColumnIndexOrThrow("size"));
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
					// The link check only runs for existing rows, so a note created just now
					// always shows its own content.
					int link_wid = settings.getInt("LINK_WID_" + appWidgetId, -1);
					if (link_wid > -1) {
						int wsize = settings.getInt("LINK_WSIZE_" + appWidgetId, 0);
						if (wsize > 0 && !settings.getBoolean("LINK_PRIMARY_" + appWidgetId, false))
							wid_use = link_wid;
					}		    	
				}
				// Closes the note cursor from either branch before the next query reuses c.
				c.close();
				
				// Get photos
				File[] photo = WhiteboardPhotoFragment.getPhotoDirs(wid_use);				
				
				// Get markers				
				long max = 0; 
				long time;
				String mid_text;
				// Same marker collection as ManualUpdate, but the heads are written under
				// appWidgetId.
				c = db.fetchAllMarker(wid_use);
				c.moveToFirst();				
				int m = 0;
				int ml = c.getCount();
				String[] mpath = new String[ml+photo.length];		
				int[] mids = new int[ml];
				while (!c.isAfterLast()) {
					int mid = c.getInt(c.getColumnIndexOrThrow("_id"));
					String name = c.getString(c.getColumnIndexOrThrow("mpath"));					
					mid_text = c.getString(c.getColumnIndexOrThrow("alarm"));
					alarm += mid_text;					
					time = c.getLong(c.getColumnIndexOrThrow("lastEdit"));
					if (time > max) {
			    		SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Marker Head" + appWidgetId, m);
						editor.commit();
						max = time;
					}
					mpath[m] = name;
					mids[m] = mid;
					c.moveToNext();
					m++;
				}
				c.close();
				
				// Get texts				
				String tid_text;	
				c = db.fetchAllText(wid_use);
				c.moveToFirst();
				int tl = c.getCount();
				String texts[] = new String[tl];
				// As in ManualUpdate, the selection is read for wid_use and the index is saved for
				// appWidgetId.
				int ts_m = settings.getInt("TEXT_SELECT_" + wid_use, 0);				
				int t = 0;				
				int[] tids = new int[tl];
				while (!c.isAfterLast()) {
					int tid = c.getInt(c.getColumnIndexOrThrow("_id"));
					String n = c.getString(c.getColumnIndexOrThrow("body"));					
					tid_text = c.getString(c.getColumnIndexOrThrow("alarm"));
					alarm += tid_text;										
					if (tid == ts_m) {
			    		SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Text Head" + appWidgetId, t);
						editor.commit();
					}
					texts[t] = n;
					tids[t] = tid;
					c.moveToNext();
					t++;
				}
				c.close();			
				
				// Get audio notes
				File[] audio = WhiteboardRecordFragment.getAudioFiles(wid_use);
				for (int j=0; j<audio.length; j++)
					alarm += WhiteboardRecordFragment.getAudioAlarm(audio[j].getName());				
				
				// Get marker photos
				for (int j=0; j<photo.length; j++) {
					alarm += WhiteboardPhotoFragment.getPhotoAlarm(photo[j].getName());
					mpath[j+ml] = photo[j].getName();
					time = WhiteboardPhotoFragment.getPhotoTime(photo[j].getName());
					if (time > max) {
			    		SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Marker Head" + appWidgetId, j+ml);
						editor.commit();
						max = time;
					}
				}
				
				// Update views
				manager.updateAppWidget(appWidgetId, updateViews(this, appWidgetId, wid_use, texts, tids, color, tsize, 
						pref, homeEdit, top, scroll, scroll_amount, scrollBy, scrollDelimiter,
						textAlign, enableSpeak, enableAudio, typeface, textStyle, mpath, mids, path, bpath, alarm));
			}
			// Closed only after every id is handled, because each iteration queries and may write
			// rows.
			db.close();
		}

		/**
		 * Pushes a blank widget: empty text, the hide drawable for marker, board and border, the
		 * loading view hidden, and a tap that opens WhiteboardEdit with pref 1 and launching set.
		 * The top layout is pushed first and then the bottom layout, and each updateAppWidget
		 * replaces the previous content.
		 */
		private void HideUpdate(int wid) {
			for (int i=0; i<2; i++) {
				RemoteViews views; 
				if (i == 0)
					views = new RemoteViews(this.getPackageName(), TOP_LAYOUT);
				else
					views = new RemoteViews(this.getPackageName(), BOTTOM_LAYOUT);
				views.setTextViewText(R.id.boardTextLeft, "");
				views.setTextViewText(R.id.boardTextCenter, "");
				views.setImageViewResource(R.id.markerPaint, R.drawable.drawer_hide);
				views.setImageViewResource(R.id.boardPaint, R.drawable.drawer_hide);
				views.setImageViewResource(R.id.border, R.drawable.drawer_hide);
				views.setViewVisibility(R.id.widgetLoading, View.INVISIBLE);
				Intent wi = new Intent(this, WhiteboardEdit.class);
				wi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				wi.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
				wi.putExtra("com.pelritix.whiteboardpro.pref", 1);
				wi.putExtra("com.pelritix.whiteboardpro.launching", true);
				// Using the widget id as request code gives each widget its own PendingIntent, and
				// FLAG_UPDATE_CURRENT replaces the extras of an existing one.
				PendingIntent PI = PendingIntent.getActivity(this, wid, wi, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.widget, PI);			
				AppWidgetManager manager = AppWidgetManager.getInstance(this);
				manager.updateAppWidget(wid, views);
			}
		}
		
		/**
		 * Builds the full RemoteViews for widget wid: the tap target, the layout, the current
		 * marker and text chosen by their heads, the board and border images, text alignment and
		 * style, and the scroll, speech, audio and left/right buttons. The views are put into rv
		 * partway through; because the map holds the same object, the buttons set afterwards are
		 * part of the cached copy too.
		 */
		private RemoteViews updateViews(Context context, int wid, int wid_use, String[] notes, int[] tids, int color, float tsize, 
				int pref, int homeEdit, int top, int scroll, int scroll_amount, int scrollBy, String scrollDelimiter,
				int textAlign, int enableSpeak, int enableAudio, int typeface, int textStyle, String[] mpath, int[] mids,
				String path, String bpath, String alarm) {			
			SharedPreferences settings = getSharedPreferences("WhiteboardPro", Context.MODE_PRIVATE);
			Intent wi;
			// With EDIT_MODE_LAYOUT off, a tap opens WhiteboardEdit, or its Trans form when
			// homeEdit is non-zero. With it on, pref 0 picks the classic text activity and any
			// other pref picks the classic paint activity, again in Trans form when homeEdit is
			// non-zero.
			if (!settings.getBoolean("EDIT_MODE_LAYOUT", false)) {
				if (homeEdit == 0)
					wi = new Intent(context, WhiteboardEdit.class);					
				else 
					wi = new Intent(context, WhiteboardEditTrans.class);
			} else {
				if (homeEdit == 0) {
					if (pref == 0)
						wi = new Intent(context, WhiteboardTextClassic.class);
					else
						wi = new Intent(context, WhiteboardPaintClassic.class);
				} else {
					if (pref == 0)
						wi = new Intent(context, WhiteboardTextClassicTrans.class);		
					else
						wi = new Intent(context, WhiteboardPaintClassicTrans.class);
				}
			}
			wi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
			wi.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
			wi.putExtra("com.pelritix.whiteboardpro.launching", true);
			// This same tap intent also goes to the speech and audio buttons when those features
			// are off, so those buttons then open the editor.
			PendingIntent PI = PendingIntent.getActivity(context, wid, wi, PendingIntent.FLAG_UPDATE_CURRENT);		

			// Get the current layout
			RemoteViews views;
			// top 0 selects TOP_LAYOUT and any other value selects BOTTOM_LAYOUT.
			if (top == 0)
				views = new RemoteViews(context.getPackageName(), TOP_LAYOUT);
			else
				views = new RemoteViews(context.getPackageName(), BOTTOM_LAYOUT);

			// Get current marker and head
			String marker;
			int ml = mpath.length;
			if (ml == 0)
				marker = "";
			else {
				// A head past the end falls back to index 0. For example, Marker Head 5 with 3
				// images shows index 0.
				int h = settings.getInt("Marker Head" + wid, 0);
				if (h >= ml)
					h = 0;
				marker = mpath[h];
			}

			// Get current note and head
			String note;
			int tl = notes.length;
			if (tl == 0)
				note = "";
			else {
				int h = settings.getInt("Text Head" + wid, 0);
				if (h >= tl)
					h = 0;
				note = notes[h];
			}
			// sNote is what gets displayed, while the full note is still passed to the speech
			// activity below.
			String sNote = note;
			// Only after scroll forced a rebuild: the marker comes from Marker Head when it is in
			// range, and the text starts at the saved Note Head clamped into the note. For a
			// 10-character note, head 12 becomes 9 and shows only the last character, and head -3
			// becomes 0.
			if (scroll_update) {
				int head = settings.getInt("Marker Head" + wid, 0);
				if (head < ml)
					marker = mpath[head];
				head = settings.getInt("Note Head" + wid, 0);
				
				int length = note.length();
				if (head < 0)
					head = 0;
				else if (head >= length)
					head = length - 1;

				if (length > 0)
					sNote = note.substring(head, length);
				scroll_update = false;
			} 

			// Set the board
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
				// A non-empty marker without ".png" is a photo folder name from the list built by
				// the caller. Its photo, points and drawing layers are stacked in widget_photo,
				// which replaces markerPaint.
				if (marker.length() > 0 && !marker.contains(".png")) {
					// Photo folder
					File mf1 = new File(WhiteboardUtils.getPhotoDir(), marker + "/" + "photo_widget.jpeg");
					views.setViewVisibility(R.id.widget_photo, View.VISIBLE);
					views.setViewVisibility(R.id.markerPaint, View.GONE);					
					views.setImageViewBitmap(R.id.widget_photo_photo, BitmapFactory.decodeFile(mf1.getAbsolutePath()));					
					views.setImageViewBitmap(R.id.widget_photo_points, BitmapFactory.decodeFile(WhiteboardPhotoFragment.getPhotoWidgetPoints(new File(WhiteboardUtils.getPhotoDir(), marker)).getAbsolutePath()));					
					views.setImageViewBitmap(R.id.widget_photo_drawing, BitmapFactory.decodeFile(WhiteboardPhotoFragment.getPhotoWidgetDrawing(new File(WhiteboardUtils.getPhotoDir(), marker)).getAbsolutePath()));
				} else {
					views.setViewVisibility(R.id.markerPaint, View.VISIBLE);
					views.setViewVisibility(R.id.widget_photo, View.GONE);
					// Use marker file
					if (mf.isFile()) {
						views.setImageViewBitmap(R.id.markerPaint, BitmapFactory.decodeFile(mf.getAbsolutePath()));
					}
					else {
						// File was an internal file
						if (marker.length() > 0 && !marker.contains("/")) {
							views.setImageViewBitmap(R.id.markerPaint, BitmapFactory.decodeFile(getFileStreamPath(marker).getAbsolutePath()));
						}
						// Use default marker image
						else if (marker.length() == 0) {
							views.setImageViewResource(R.id.markerPaint, R.drawable.drawer_hide);
						}
					}
				}
				// When the board file exists, board and border are both decoded from their
				// resolved paths. When both are plain names, they come from internal storage. The
				// default board drawable is used only when both names are empty.
				if (bf.isFile()) {
					views.setImageViewBitmap(R.id.boardPaint, BitmapFactory.decodeFile(bf.getAbsolutePath()));
					views.setImageViewBitmap(R.id.border, BitmapFactory.decodeFile(brf.getAbsolutePath()));
				}
				else if (path.length() > 0 && !path.contains("/") && !bpath.contains("/")) {
					views.setImageViewBitmap(R.id.boardPaint, BitmapFactory.decodeFile(getFileStreamPath(path).getAbsolutePath()));
					views.setImageViewBitmap(R.id.border, BitmapFactory.decodeFile(getFileStreamPath(bpath).getAbsolutePath()));
				}
				else if (path.length() == 0 && bpath.length() == 0) {
					views.setImageViewResource(R.id.boardPaint, DEFAULT_BOARD);
				}
			} catch (Exception e) {
				Log.w("updateViews", "Marker/Board/Border: " + e);
			}			

			// Set the properties
			int id;
			// textAlign 0 centers the text, 1 aligns it left and any other value aligns it right.
			// The id of the one visible text view is passed in the scroll intents so they change
			// the same view.
			if (textAlign == 0) {
				views.setViewVisibility(R.id.boardTextLeft, View.INVISIBLE);
				views.setViewVisibility(R.id.boardTextCenter, View.VISIBLE);
				views.setViewVisibility(R.id.boardTextRight, View.INVISIBLE);
				id = R.id.boardTextCenter;
			} else if (textAlign == 1) {
				views.setViewVisibility(R.id.boardTextLeft, View.VISIBLE);
				views.setViewVisibility(R.id.boardTextCenter, View.INVISIBLE);
				views.setViewVisibility(R.id.boardTextRight, View.INVISIBLE);
				id = R.id.boardTextLeft;
			} else {
				views.setViewVisibility(R.id.boardTextLeft, View.INVISIBLE);
				views.setViewVisibility(R.id.boardTextCenter, View.INVISIBLE);
				views.setViewVisibility(R.id.boardTextRight, View.VISIBLE);
				id = R.id.boardTextRight;
			}			
			views.setViewVisibility(R.id.widgetLoading, View.INVISIBLE);
			views.setTextViewText(id, getFormattedString(sNote, textStyle, typeface));
			views.setTextColor(id, color);
			// setTextSize is called with the float size through RemoteViews, so the default sp
			// unit applies.
			views.setFloat(id, "setTextSize", tsize);
			views.setOnClickPendingIntent(R.id.widget, PI);			
			views.setOnClickPendingIntent(R.id.button_placeholder, PI);
			
			// Save the remote form
			rv.put(new Integer(wid), views);

			// Set scroll if turned on
			if (scroll == 1) {
				views.setViewVisibility(R.id.scrollUp, View.VISIBLE);				
				views.setViewVisibility(R.id.scrollDown, View.VISIBLE);
				Intent uwi = new Intent(context, UpdateService.class);			
				uwi.setAction("com.pelritix.whiteboardpro.SCROLLUP");
				uwi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				uwi.putExtra("com.pelritix.whiteboardpro.id", id);
				uwi.putExtra("com.pelritix.whiteboardpro.notes", notes);
				uwi.putExtra("com.pelritix.whiteboardpro.amount", scroll_amount);
				uwi.putExtra("com.pelritix.whiteboardpro.by", scrollBy);
				uwi.putExtra("com.pelritix.whiteboardpro.delimiter", scrollDelimiter);
				uwi.putExtra("com.pelritix.whiteboardpro.dir", 0);
				uwi.putExtra("com.pelritix.whiteboardpro.textStyle", textStyle);
				uwi.putExtra("com.pelritix.whiteboardpro.typeface", typeface);
				PendingIntent uPI = PendingIntent.getService(context, wid, uwi, PendingIntent.FLAG_CANCEL_CURRENT);								
				views.setOnClickPendingIntent(R.id.scrollUp, uPI);
				Intent dwi = new Intent(context, UpdateService.class);			
				dwi.setAction("com.pelritix.whiteboardpro.SCROLLDOWN");
				dwi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				dwi.putExtra("com.pelritix.whiteboardpro.id", id);
				dwi.putExtra("com.pelritix.whiteboardpro.notes", notes);
				dwi.putExtra("com.pelritix.whiteboardpro.amount", scroll_amount);
				dwi.putExtra("com.pelritix.whiteboardpro.by", scrollBy);
				dwi.putExtra("com.pelritix.whiteboardpro.delimiter", scrollDelimiter);
				dwi.putExtra("com.pelritix.whiteboardpro.dir", 1);
				dwi.putExtra("com.pelritix.whiteboardpro.textStyle", textStyle);
				dwi.putExtra("com.pelritix.whiteboardpro.typeface", typeface);
				PendingIntent dPI = PendingIntent.getService(context, wid, dwi, PendingIntent.FLAG_CANCEL_CURRENT);								
				views.setOnClickPendingIntent(R.id.scrollDown, dPI);
				// Guidance images are shown only when GUIDANCE_SCROLL is on; otherwise resource 0
				// is set and the buttons get no image.
				int gu = 0;
				int gd = 0;
				if (settings.getBoolean("GUIDANCE_SCROLL", false)) {
					gu = R.drawable.guidance_up;
					gd = R.drawable.guidance_down;
				}
				views.setInt(R.id.scrollUp, "setImageResource", gu);
				views.setInt(R.id.scrollDown, "setImageResource", gd);					
			} else {
				views.setViewVisibility(R.id.scrollUp, View.INVISIBLE);				
				views.setViewVisibility(R.id.scrollDown, View.INVISIBLE);				
			}

			// Set input text if turned on
			if (enableSpeak == 1) {
				Intent speak = new Intent(context, VoiceRecognition.class);
				speak.setAction("com.pelritix.whiteboardpro.SPEAK");
				speak.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				speak.putExtra("com.pelritix.whiteboardpro.wid_use", wid_use);
				speak.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
				speak.putExtra("com.pelritix.whiteboardpro.note", note);
				PendingIntent speakPI = PendingIntent.getActivity(context, wid, speak, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.speak, speakPI);			
				int gs = 0;
				if (settings.getBoolean("GUIDANCE_SPEECH", false))
					gs = R.drawable.guidance_speech;
				views.setInt(R.id.speak, "setImageResource", gs);
			} else {
				views.setOnClickPendingIntent(R.id.speak, PI);
			}

			// Set audio note if turned on
			if (enableAudio == 1) {
				Intent audio = new Intent(context, DialogActivity.class);
				audio.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				audio.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
				// Flags 0 reuse an existing matching PendingIntent as it is; its extras are the
				// same ones set here, so nothing is lost.
				PendingIntent audioPI = PendingIntent.getActivity(context, wid, audio, 0);
				views.setOnClickPendingIntent(R.id.audio_note, audioPI);			
				int gr = 0;
				if (settings.getBoolean("GUIDANCE_AUDIO", false))
					gr = R.drawable.guidance_record;
				views.setInt(R.id.audio_note, "setImageResource", gr);
			} else {
				views.setOnClickPendingIntent(R.id.audio_note, PI);
			}
			
			// Flag if there's an audio note saved
			if (settings.getBoolean("AUDIO_ICON", true) && WhiteboardRecordFragment.getAudioFiles(wid_use).length > 0) {
				views.setViewVisibility(R.id.audio_note_saved, View.VISIBLE);
			} else
				views.setViewVisibility(R.id.audio_note_saved, View.GONE);

			// Flag if there's an alarm
			if (alarm.length() > 0) {
				if (settings.getBoolean("ALARM_ICON", true))
					views.setViewVisibility(R.id.alarm_active, View.VISIBLE);
				else
					views.setViewVisibility(R.id.alarm_active, View.GONE);
			} else
				views.setViewVisibility(R.id.alarm_active, View.GONE);

			// Set scroll buttons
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
			int gl = 0;
			int gr = 0;
			if (settings.getBoolean("GUIDANCE_MARKER", false)) {
				gl = R.drawable.guidance_left;
				gr = R.drawable.guidance_right;
			}
			views.setInt(R.id.scrollLeft, "setImageResource", gl);
			views.setInt(R.id.scrollRight, "setImageResource", gr);
			
			return views;
		}
		
		/**
		 * Moves the visible start of the selected text without a database read. It computes a new
		 * offset from the saved Note Head and the passed options, replaces the text of the cached
		 * view with the substring from that offset, pushes the view and saves the offset. dir 0
		 * moves up (toward the start) and dir 1 moves down.
		 */
		private void scroll(Intent i) {
			// Scroll text up/down
			Bundle e = i.getExtras();
			int wid = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			int id = e.getInt("com.pelritix.whiteboardpro.id");
			String[] notes = e.getStringArray("com.pelritix.whiteboardpro.notes");
			int scroll_amount = e.getInt("com.pelritix.whiteboardpro.amount");
			int scrollBy = e.getInt("com.pelritix.whiteboardpro.by");
			String scrollDelimiter = e.getString("com.pelritix.whiteboardpro.delimiter");
			int dir = e.getInt("com.pelritix.whiteboardpro.dir");
			int textStyle = e.getInt("com.pelritix.whiteboardpro.textStyle");
			int typeface = e.getInt("com.pelritix.whiteboardpro.typeface");			
			if (notes.length == 0)
				return;
			// The stored value "NL" stands for a newline delimiter, which gets its own off-by-one
			// handling below.
			if (scrollDelimiter.equals("NL"))
				scrollDelimiter = "\n";
			
			// If this widget has no cached remoteviews, do a regular update first
			if (!rv.containsKey(wid)) {
				// Set before the forced rebuild so that updateViews shows the text from the saved
				// offset instead of from its start.
				scroll_update = true;
				ManualUpdate(wid);
			}
			
			// Get head position
			SharedPreferences settings = getSharedPreferences("WhiteboardPro", Context.MODE_PRIVATE);
			int head = settings.getInt("Note Head" + wid, 0);
			int h = settings.getInt("Text Head" + wid, 0);
			if (h >= notes.length)
				h = 0;
			String note = notes[h];
			int length = note.length();
			// After a rebuild or a board change, the old offset belongs to another text, so the
			// scroll starts again from 0.
			if (new_note) {
				head = 0;
				new_note = false;
			}
			
			// In character mode the head moves by scroll_amount: with step 30, down from 0 gives
			// 30, and up from 10 gives -20, which is clamped to 0 below.
			if (scrollBy == 0) {
				// Move the head
				if (dir == 0) {
					head -= scroll_amount;
				} else {
					head += scroll_amount;
				}
			} else {
				// Move through the delimiter
				if (dir == 0) {
					// Stepping back one character before a newline keeps the search from finding
					// the newline just before the current start. For "ab\ncd" with head 3, the
					// head becomes 2 and the search in "ab" finds nothing, so the head returns to
					// 0.
					if (scrollDelimiter.equals("\n") && head > 0) {
						head -= 1;
					}
					int k = note.substring(0, head).lastIndexOf(scrollDelimiter);
					if (k != -1)
						head = k;
					else
						head = 0;
				} else {
					int k = -1;
					if (head < length)
						k = note.substring(head+1, length).indexOf(scrollDelimiter);
					if (k != -1)
						head += k+1;
					else
						head =  length + 1;
				}
				
				// For newlines the head moves past the newline itself, so "ab\ncd" scrolled down
				// from 0 shows "cd" instead of a blank first line.
				if (scrollDelimiter.equals("\n") && head != 0) {
					head++;
				}
			} 
			
			// Get the substring to display
			if (head < 0) {
				head = 0;
				note = note.substring(head, length);
			} else if (head >= length) {
				head = length;
				note = "";
			}
			else
				note = note.substring(head, length);
			
			// Update the view
			RemoteViews v = rv.get(new Integer(wid));
			v.setTextViewText(id, getFormattedString(note, textStyle, typeface));
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(wid, v);
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("Note Head" + wid, head);
			editor.commit();			
		}
		
		/**
		 * Steps the text and marker selections together, one position left (dir 0) or right (dir
		 * 1), wrapping at both ends. It updates the marker image and text in the cached view and
		 * saves the new indices and their row ids.
		 */
		private void scrollBoard(Intent i) {
			// Scroll right/left - highlight next/previous tid and marker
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
			
			// If this widget has no cached remoteviews, do a regular update first
			if (!rv.containsKey(wid)) ManualUpdate(wid);
			
			// Get current text and marker heads
			SharedPreferences settings = getSharedPreferences("WhiteboardPro", Context.MODE_PRIVATE);
			int th = settings.getInt("Text Head" + wid, 0);
			int mh = settings.getInt("Marker Head" + wid, 0);			

			// Compute new positions
			int tl = notes.length;
			int ml = mpath.length;
			if (dir == 0) {
				th--;
				// Going left wraps to the last text, and a stale head outside the list also lands
				// there. With 3 texts, head 0 becomes 2 and head 5 becomes 2.
				if (th < 0 || th >= tl) th = tl-1;
				mh--;
				if (mh < 0) mh = ml-1;
			} else {
				th++;
				// Going right wraps past the end back to index 0, so with 3 texts head 2 becomes
				// 0.
				if (th >= tl) th = 0;
				mh++;
				if (mh >= ml) mh = 0;
			}

			// Update views - set the board image and text			
			RemoteViews v = rv.get(new Integer(wid));
			if (ml > 0) {
				String path = mpath[mh];

				// check to see if we use sdcard or app memory
				String mExt = WhiteboardUtils.getExternalDir();
				if (path.contains("/"))
					mExt = "";
				File mf = new File(mExt, path);
				// Names without ".png" are photo folders. Here the layers are set through
				// setImageViewUri with file paths, so the home screen loads them itself instead of
				// receiving decoded bitmaps.
				if (!path.contains(".png")) {
					File mf1 = new File(WhiteboardUtils.getPhotoDir(), path + "/" + "photo_widget.jpeg");
					v.setViewVisibility(R.id.widget_photo, View.VISIBLE);
					v.setViewVisibility(R.id.markerPaint, View.GONE);					
					v.setImageViewUri(R.id.widget_photo_photo, Uri.parse(mf1.getAbsolutePath()));					
					v.setImageViewUri(R.id.widget_photo_points, Uri.parse(WhiteboardPhotoFragment.getPhotoWidgetPoints(new File(WhiteboardUtils.getPhotoDir(), path)).getAbsolutePath()));					
					v.setImageViewUri(R.id.widget_photo_drawing, Uri.parse(WhiteboardPhotoFragment.getPhotoWidgetDrawing(new File(WhiteboardUtils.getPhotoDir(), path)).getAbsolutePath()));
				} else {
					v.setViewVisibility(R.id.markerPaint, View.VISIBLE);
					v.setViewVisibility(R.id.widget_photo, View.GONE);
					try {
						// Use marker file
						if (mf.isFile()) {
							Uri u = Uri.parse(mf.getAbsolutePath());
							v.setImageViewUri(R.id.markerPaint, u);
						}
						else {
							// File was an internal file
							if (path.length() > 0 && !path.contains("/"))
								v.setImageViewUri(R.id.markerPaint, Uri.parse(getFileStreamPath(path).getAbsolutePath()));
						}
					} catch (Exception e) {
						Log.w("markerScroll", "Marker: " + e);
					}
				}
			}
			if (tl > 0)
				v.setTextViewText(id, getFormattedString(notes[th], textStyle, typeface));
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(wid, v);

			SharedPreferences.Editor editor = settings.edit();
			if (tl > 0) {
				editor.putInt("Text Head" + wid, th);
				// TEXT_SELECT records the row id, so the next rebuild can find the same text again
				// through its id, even if the order of the list has changed.
				editor.putInt("TEXT_SELECT_" + wid, tids[th]);
			}
			if (ml > 0) {
				editor.putInt("Marker Head" + wid, mh);
				// mids covers only the markers, so when the head lands on a photo entry,
				// MARKER_SELECT keeps its previous value.
				if (mh < mids.length) {
					editor.putInt("MARKER_SELECT_" + wid, mids[mh]);
				}
			}
			editor.commit();
			// The newly shown text starts at offset 0 on the next up/down scroll instead of using
			// the previous text's Note Head.
			new_note = true;
		}
		
		/**
		 * Wraps the whole text in two spans: bold unless textStyle is 0, and a font family of
		 * normal (0), monospace (1) or serif (any other value). For an empty text, both spans
		 * cover the range 0 to 0.
		 */
		private SpannableString getFormattedString(String note, int textStyle, int typeface) {
			int l = note.length();
			SpannableString s = new SpannableString(note);
			if (textStyle == 0)
				s.setSpan(new StyleSpan(Typeface.NORMAL), 0, l, 0);
			else
				s.setSpan(new StyleSpan(Typeface.BOLD), 0, l, 0);
			if (typeface == 0)
				s.setSpan(new TypefaceSpan("normal"), 0, l, 0);
			else if (typeface == 1)
				s.setSpan(new TypefaceSpan("monospace"), 0, l, 0);
			else
				s.setSpan(new TypefaceSpan("serif"), 0, l, 0);
			return s;
		}
	}
}
