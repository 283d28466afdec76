/*
 * Drives a home-screen whiteboard widget: the provider turns system and app broadcasts into work
 * for UpdateService, an IntentService that reads each widget's note, texts, markers, photo slides
 * and audio from WhiteboardDb and storage and renders them into RemoteViews. AutoUpdate and
 * ManualUpdate gather that data and both end in updateViews, which builds the layout, caches it in
 * the static rv map and wires the buttons to PendingIntents that carry array snapshots back to the
 * service. Scroll taps return as intents handled by scroll and scrollBoard, which patch the cached
 * views instead of rereading the database. Per-widget positions live in the "WhiteboardPro" shared
 * preferences under keys such as Text Head, Marker Head and Note Head plus the widget id, and the
 * static flags new_note and scroll_update pass one-shot signals between these paths. onDeleted
 * removes a widget's rows, files, preference keys and notification.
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
 * Receiver side of the widget: each callback does only small checks and cleanup and passes
 * rendering to the nested UpdateService through startService.
 */
public class WhiteboardWidget1x2 extends AppWidgetProvider {

	/**
	 * Used both as the IntentService worker name and as the log tag when onUpdate cannot open the
	 * database.
	 */
	static final String UPDATE_SERVICE = "WhiteboardWidget1x2$UpdateService";
	/**
	 * TOP_LAYOUT is used when the note's top column is 0 and BOTTOM_LAYOUT for any other value;
	 * HideUpdate pushes both.
	 */
	static final int TOP_LAYOUT = R.layout.widget;
	static final int BOTTOM_LAYOUT = R.layout.widget_bottom;
	/**
	 * Drawable shown in the board layer when a note has neither a board path nor a border path, as
	 * with a new widget created before Width and Height were stored.
	 */
	static final int DEFAULT_BOARD = R.drawable.widget_bkg;
	/**
	 * Sent to activities as the wsize extra and given to createNote, DrawBoard and DrawBorder, so
	 * every widget of this provider is recorded with the same value.
	 */
	static final int WIDGET_SIZE = 12;
	/**
	 * Cache of the last full RemoteViews per widget id, filled by updateViews and patched by
	 * scroll and scrollBoard. Being static, it lasts only as long as the process, which is why
	 * both scroll methods rebuild a missing entry through ManualUpdate.
	 */
	public static Map<Integer, RemoteViews> rv = new HashMap<Integer, RemoteViews>();
	/**
	 * One-shot flag: scroll sets it before rebuilding a missing cache entry, and updateViews reads
	 * it to cut the text at the saved Note Head, then clears it.
	 */
	public static boolean scroll_update = false;
	/**
	 * One-shot flag telling scroll to start the current text from its beginning; raised after an
	 * update broadcast, by onUpdate and by scrollBoard, and cleared by the next scroll.
	 */
	public static boolean new_note = false;
	
	/* Handles the widget update, hide and delete broadcasts. */
	@Override
	public void onReceive(Context context, Intent intent) {
		// The custom actions come from inside the app and carry the widget id; an id of 0 is
		// treated as absent and the broadcast is then ignored.
		String action = intent.getAction();
		
        if (action.equals("com.pelritix.whiteboardpro.UPDATE_WIDGET")) {
        	int wid = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        	if (wid != 0) {
	  			// Raised here so the next scroll up or down shows the freshly saved text from its
	  			// start rather than from an old Note Head.
	  			new_note = true;
	  			Intent i = new Intent(context, UpdateService.class);
	  			i.setAction("com.pelritix.whiteboardpro.MANUAL");
	  			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
	  			// Work is handed to UpdateService, which runs it off the main thread, one intent
	  			// after another.
	  			context.startService(i);
        	}
        }
        else if (action.equals("com.pelritix.whiteboardpro.HIDE_WIDGET")) {
        	int wid = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
	  			if (wid != 0) {
	  			Intent i = new Intent(context, UpdateService.class);
	  			i.setAction("com.pelritix.whiteboardpro.HIDE");
	  			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
	  			context.startService(i);
        	}
        }
        else if ( AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action) ) {
        	// The delete broadcast is routed to onDeleted directly, one id at a time, instead of
        	// through super.onReceive.
        	final int appWidgetId = intent.getExtras().getInt(
	        			AppWidgetManager.EXTRA_APPWIDGET_ID, 
	        			AppWidgetManager.INVALID_APPWIDGET_ID);
	         
	        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
	        	this.onDeleted(context, new int[] { appWidgetId });
	        }
        }else {
        	// Anything else, including the standard update broadcast, goes to the base class,
        	// which dispatches to onUpdate and the other provider callbacks.
        	super.onReceive(context, intent);
        }
	}
 
	/**
	 * Removes everything stored for each deleted widget: the note row with its board, border and
	 * original image files, photos, audio, markers and their files, checklists and texts, then the
	 * per-widget preference keys and its notification. Files are deleted from both external and
	 * internal storage because a path may live in either place. A widget id with no note row
	 * closes the database and returns at once, so later ids in the same array are not processed.
	 */
	@Override
	public void onDeleted(Context context, int[] id) {
		WhiteboardDb db = new WhiteboardDb(context);
		db.open();	
		
		for (int i = 0; i < id.length; i++) {
			int wid = id[i];

			Cursor c = db.fetchNote(wid);
			if (c.getCount() == 0) {
				c.close();
				db.close();
				return;
			}	
			
			// path and bpath are read before deleteNote, since the row is gone afterwards.
			String path = c.getString(c.getColumnIndexOrThrow("path"));
			String bpath = c.getString(c.getColumnIndexOrThrow("bpath"));
		
			//Delete all useless cache and set values back to default
			WhiteboardUtils.deleteExternalFile(path);
			WhiteboardUtils.deleteExternalFile(bpath);
			WhiteboardUtils.deleteInternalFile(context, path);
			WhiteboardUtils.deleteInternalFile(context, bpath);
			// An extra image kept per widget in external storage, removed by its fixed name
			// pattern.
			WhiteboardUtils.deleteExternalFile("Orig_Image_" + wid + ".png");
			db.deleteAllPhoto(wid); //delete photos from db
			WhiteboardPhotoFragment.deleteAllPhoto(wid);
			WhiteboardRecordFragment.deleteAllAudio(wid);
			
			db.deleteNote(wid);
		
			c.close();
			
			// Marker rows are read for their file paths first and deleted as a group only after
			// each file has been removed.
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
	
			//Delete linked WID
			SharedPreferences settings = context.getSharedPreferences("WhiteboardPro", 0);
			SharedPreferences.Editor editor = settings.edit();
			// A link is stored in both directions, so both widgets' LINK_WID, LINK_WSIZE and
			// LINK_PRIMARY keys are removed together; -1 means no link.
			int link_wid = settings.getInt("LINK_WID_" + wid, -1);
			if(link_wid > -1) {
				int link_wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
				editor.remove("LINK_WID_" + wid);
				editor.remove("LINK_WID_" + link_wid);
				editor.remove("LINK_WSIZE_" + wid);
				editor.remove("LINK_WSIZE_" + link_wid);
				editor.remove("LINK_PRIMARY_" + wid);
				editor.remove("LINK_PRIMARY_" + link_wid);
				//refresh widget to show items again
				if(link_wsize > 0) {
					// Only called when a size was stored for the partner, since updateWidgets
					// takes that size.
					WhiteboardUtils.updateWidgets(context, link_wid, link_wsize);
				}
			}
			// Position and selection keys are per widget id and would otherwise linger in
			// preferences after the widget is gone.
			editor.remove("Note Head" + wid);
			editor.remove("Text Head" + wid);
			editor.remove("TEXT_SELECT_" + wid);
			editor.remove("Marker Head" + wid);
			editor.remove("MARKER_SELECT_" + wid);
			editor.remove("GLOBAL_EDIT_" + wid);
			// commit writes synchronously, so the removals are stored before the loop moves on to
			// the notification and the next id.
			editor.commit();
			
			//Cancel any outstanding notifications
	  		String ns = Context.NOTIFICATION_SERVICE;
	  		NotificationManager nm = (NotificationManager) context.getSystemService(ns);
	  		// Cancelling by id only; an id with no posted notification is simply a no-op.
	  		nm.cancel(wid + 2);
		}
		// The database stays open across the whole loop and is closed once at the end, or on the
		// early return above.
		db.close();

	}
	
	/* Checks that the database can be opened, then hands the update to UpdateService. */
	@Override
	public void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds) {
		// Only the first id is fetched; the query serves as a check that the database opens and
		// can be read, and its rows are not used.
		Cursor c = null;
        WhiteboardDb db = null;
        
		try {
            db = new WhiteboardDb(context);
            db.open();
            c = db.fetchNote(appWidgetIds[0]);   		
        } catch (SQLiteException e) {
            // On an SQLiteException no update is started at all, so the widgets keep whatever they
            // last showed.
            Log.w(UPDATE_SERVICE, e.getMessage());
            if (c != null) c.close();
            if (db != null) db.close();
            return;
        }	
		
		c.close();
		db.close();

		//tells UpdateService to reset the note Head
		new_note = true;

		// The full id array goes to the service in one intent, and AutoUpdate renders each id in
		// order.
		Intent updateIntent = new Intent(context, UpdateService.class);
		updateIntent.setAction("com.pelritix.whiteboardpro.AUTO");
		updateIntent.putExtra("com.pelritix.whiteboardpro.ids", appWidgetIds);
		context.startService(updateIntent);
	}
	
	/**
	 * IntentService that performs all widget rendering and scroll handling; intents are handled on
	 * one worker thread, one after another, so its handlers never run at the same time as each
	 * other.
	 */
	public static class UpdateService extends IntentService {

		/**
		 * The name passed to the base class names the worker thread.
		 */
		public UpdateService() {
			super(UPDATE_SERVICE);
		}

		/**
		 * Only defers to the base class, which sets up the worker thread.
		 */
		@Override
		public void onCreate() {
			super.onCreate();
		}

		/** This is our wild card for all Intents */
		@Override
		public void onHandleIntent(Intent intent) {		
			// Dispatches on the intent action; actions not listed are ignored, and every branch
			// reads its data from extras set by a sender in this file.
			String action = intent.getAction();
			Bundle e = intent.getExtras();
		

            if (action.equals("com.pelritix.whiteboardpro.MANUAL")) {
            	int wid = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            	ManualUpdate(wid);
            }
            else if (action.equals("com.pelritix.whiteboardpro.AUTO")) {
            	// AUTO carries the full id array from onUpdate.
            	int[] appWidgetIds = e.getIntArray("com.pelritix.whiteboardpro.ids");
            	AutoUpdate(appWidgetIds);
            }
            else if (action.equals("com.pelritix.whiteboardpro.HIDE")) {
            	int wid = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
  	  			HideUpdate(wid);
            }
            else if (action.equals("com.pelritix.whiteboardpro.SCROLLLEFT") ||
            		action.equals("com.pelritix.whiteboardpro.SCROLLRIGHT")) {
            	// Left and right move the text and the marker together to the neighbouring entry.
            	scrollBoard(intent);
            }
            else if (action.equals("com.pelritix.whiteboardpro.SCROLLUP") ||
            		action.equals("com.pelritix.whiteboardpro.SCROLLDOWN")) {
            	// Up and down move within the currently shown text only.
            	scroll(intent);
            }
                
            
		}
		
		/**
		 * Rebuilds one widget from the database after an edit, or when the scroll cache is empty.
		 * Display settings come from the widget's own note row, while markers, texts, photos and
		 * audio come from wid_use, which is the linked partner when this widget is linked but not
		 * primary; head positions are still stored under wid. It collects alarm strings from every
		 * source, makes the most recently edited marker or photo the Marker Head, finds the
		 * selected text's index and passes everything to updateViews.
		 */
		private void ManualUpdate(int wid) {

			int wid_use = wid;
	    	//Get Linked WID for photo/marker update.
	        SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
	        int link_wid = settings.getInt("LINK_WID_" + wid, -1);
	        int link_wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
	        boolean primary = settings.getBoolean("LINK_PRIMARY_" + wid, false);
	        // All three conditions are needed: a partner id, a stored partner size above 0, and
	        // this widget not being the primary side of the link.
	        if(link_wid > -1  && link_wsize > 0 && !primary) {
	        	wid_use = link_wid;
	        }
			
			WhiteboardDb db = new WhiteboardDb(this);
			db.open();

			Cursor c = db.fetchNote(wid);
			// With no note row nothing is redrawn and the cache is not filled; the user is asked
			// to save again.
			if (c.getCount() == 0) {
				Toast.makeText(this,"Error M - Please save again.", Toast.LENGTH_LONG).show();		
			}
			else {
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
				String bullet = c.getString(c.getColumnIndexOrThrow("note_backup")); //scroll delimiter
				int textAlign = c.getInt(c.getColumnIndexOrThrow("text_align"));
				int enableSpeak = c.getInt(c.getColumnIndexOrThrow("enable_speak"));
				int enableAudio = c.getInt(c.getColumnIndexOrThrow("enableAudio"));
				int typeface = c.getInt(c.getColumnIndexOrThrow("typeface"));
				int textStyle = c.getInt(c.getColumnIndexOrThrow("text_style"));
				// The alarm string is only tested for being empty in updateViews, so the values
				// from every source are appended rather than parsed.
				String strAlarm = c.getString(c.getColumnIndexOrThrow("alarm")); //only one alarm used for text+marker
				
				c.close();
				
				// Photo slide directories are listed before the marker query so the combined array
				// can be sized for markers plus photos.
				File[] dirs = WhiteboardPhotoFragment.getPhotoDirs(wid_use);
				int markerHead = 0;
				long lastRecMarker = 0;
				
				//MARKER UPDATING
				int numMarkers = 0;
				//Get the directories excluding alternate drawing directories from db
				c = db.fetchAllMarker(wid_use);
				c.moveToFirst();
				numMarkers = c.getCount();
				// Markers fill the front of markerPath and photo directory names the tail, so an
				// index below numMarkers is a drawing file and anything above is a photo slide;
				// mids covers only the marker part. Example: 2 markers and 3 photo directories
				// give a 5-entry markerPath with photos at 2, 3 and 4.
				String []markerPath = new String[dirs.length +numMarkers];
				int mids[] = new int[numMarkers];
				int mcount = 0;
				while(!c.isAfterLast()) {
					int mid = c.getInt(c.getColumnIndexOrThrow("_id"));
					String mpath = c.getString(c.getColumnIndexOrThrow("mpath"));
					strAlarm = strAlarm + c.getString(c.getColumnIndexOrThrow("alarm"));
					
					long dbTime = c.getLong(c.getColumnIndexOrThrow("lastEdit"));
					// Strict greater-than keeps the earliest entry when two share a time. Marker
					// Head is written each time a newer entry is found, so the stored value ends
					// as the newest marker, unless a newer photo replaces it in the loop below.
					if (dbTime > lastRecMarker) {
						lastRecMarker = dbTime;
						markerHead = mcount;
               	 		SharedPreferences.Editor editor = settings.edit();
               	 		editor.putInt("Marker Head" + wid, markerHead);
               	 		editor.commit();	
					}
					
					markerPath[mcount] = mpath;
					mids[mcount] = mid;
					c.moveToNext();
					mcount++;
				}
		         c.close();

		         //TEXT UPDATING
		         int numTexts = 0;
				c = db.fetchAllText(wid_use);
				c.moveToFirst();
				numTexts = c.getCount();
				String[] note = new String[numTexts];
				int tids[] = new int[numTexts];
				
				// TEXT_SELECT holds a text _id, not an index, and is read under wid_use, the id
				// the texts are stored under.
				int textSelected = settings.getInt("TEXT_SELECT_" + wid_use, 0);
	        	
				int tcount = 0;
				while (!c.isAfterLast()) {
					int id = c.getInt(c.getColumnIndexOrThrow("_id"));
					String s = c.getString(c.getColumnIndexOrThrow("body"));
					strAlarm = strAlarm + c.getString(c.getColumnIndexOrThrow("alarm"));
					
					//Postion of the textHead never changes, but the order of the elements changes in the array.
					if (id == textSelected) {
		    	        // The matching row's index becomes Text Head; if no row has that id, Text
		    	        // Head keeps its old value. Example: rows with ids 7, 9 and 12 and
		    	        // TEXT_SELECT 9 give Text Head 1.
		    	        SharedPreferences.Editor editor = settings.edit();
		    	        editor.putInt("Text Head" + wid, tcount);
		    	        editor.commit();
					}
					note[tcount] = s;
					tids[tcount] = id;
					c.moveToNext();
					tcount++;
				}
				c.close();
				// The database is closed before the file scans, since audio and photo data come
				// from storage rather than tables.
				db.close();
				
				//Get Audio files
				File[] aFiles = WhiteboardRecordFragment.getAudioFiles(wid_use);
				for(int x = 0; x < aFiles.length; x++) {
					String name = aFiles[x].getName();
					// Each audio file's alarm text is derived from its file name by getAudioAlarm.
					strAlarm = strAlarm + WhiteboardRecordFragment.getAudioAlarm(name);
				}
				
				//PHOTO UPDATING
				//Look for Photo Slides and add them to markerPath.
				for(int x = 0; x < dirs.length; x++) {
					String name = dirs[x].getName();
					strAlarm = strAlarm + WhiteboardPhotoFragment.getPhotoAlarm(name);
					// Photo entries are stored by directory name, which updateViews and
					// scrollBoard recognize by the absence of .png.
					markerPath[x + numMarkers] = name;
					//If this is the most recent, update markerHead
					long dirTime = WhiteboardPhotoFragment.getPhotoTime(name);
	             	 if (dirTime > lastRecMarker) {
	             	 	lastRecMarker = dirTime;
	             	 	markerHead = x + numMarkers;
	             	 	SharedPreferences.Editor editor = settings.edit();
		    	        editor.putInt("Marker Head" + wid, markerHead);
		    	        editor.commit();
	             	 }
				}
				
				//Update the current widget layout
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		        // The widget id keys the layout, preferences and pending intents, while wid_use
		        // tells updateViews where the audio files and voice input belong.
		        appWidgetManager.updateAppWidget(wid, updateViews(this, wid, wid_use, note, tids,
				color, size, pref, homeEdit, top, scroll,
				scroll_amount, scrollBy, bullet, textAlign,
				enableSpeak, enableAudio, typeface, textStyle,
				markerPath, mids, path, bpath, strAlarm));
			}
			
		}
		
		/**
		 * Renders every widget id from onUpdate in turn over one database connection. A widget
		 * without a note row is created here: a note row, a starter text, and, when a settings
		 * template exists and Width and Height have been stored, a board and border bitmap plus
		 * every template setting written into the row. An existing row supplies the display values
		 * and the link check. Both cases then run the same marker, text, audio and photo gathering
		 * as ManualUpdate and end in updateViews.
		 */
		private void AutoUpdate(int[] appWidgetIds) {
			final int N = appWidgetIds.length;
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			SharedPreferences.Editor editor;
	        SharedPreferences settings;
			WhiteboardDb db = new WhiteboardDb(this);
			db.open();
			Cursor c;
			
			// Perform this loop procedure for each App Widget that belongs to this provider
		    for (int i=0; i<N; i++) {
		        int appWidgetId = appWidgetIds[i];
		        int textSelected = 0;
		        int numTexts = 0;
		        int markerHead = 0;
		        int numMarkers = 0;
		        int wid_use = appWidgetId;
		        

		        // Fallback values for a new widget when no template is applied; they shape only
		        // this render and are not written to the database.
		        int color = Color.BLACK;
		        float size = (float) 14;
		        int preference = 0;
		        int homeScreenEdit = 0;
		        int top = 0;
		        int scroll = 0;
		        int scroll_amount = 30;
		        int scrollBy = 0;
		        String bullet = "\u2022";
		        int text_align = 0;
		        int enable_voice = 0;
		        int enable_audio = 0;
		        int typeface = 0;
		        int text_style = 1;
		        String path = "";
		        String bpath = "";
		        String alarm = "";
		        
		        //Get the current values.
		        
		        c = db.fetchNote(appWidgetId);
		        // Width and Height carry no widget id in their keys, so one stored size serves
		        // every new widget, and both must be above 0 for the template branch to draw a
		        // board.
		        settings = getSharedPreferences("WhiteboardPro", 0);
		        
		        //get the default note size for new or deleted widgets
		        int width = settings.getInt("Width", 0);
		        int height = settings.getInt("Height", 0);
				
		        if (c.getCount() == 0) {
		    		
		    			    		
		    		// A new widget gets its note row first, so the update calls below have a row
		    		// to write to.
		    		db.createNote(appWidgetId, WIDGET_SIZE);
		    		
		    		// The text is created with a placeholder and then rewritten with the app name
		    		// and the tap hint, stamped with the current time.
		    		int id = (int) db.createText(appWidgetId, 0, "New Text");
		    		String strCreate = getString(R.string.app_name) + "\n\n" + getString(R.string.tap_to_edit);
		    		long csTime = System.currentTimeMillis();
		    		db.updateTextNote(id, strCreate, csTime);	

	    	     	//Create hidden .nomedia file in WhiteboardPro root to hide photo slides from external programs
	    			File root = Environment.getExternalStorageDirectory();
	    			// createNewFile leaves an existing .nomedia as it is; an IOException, as when
	    			// the folder does not exist, is only printed and the update goes on.
	    			String folder = root + "/WhiteboardPro/";
	    			String file = folder + ".nomedia";
	    			try {
						new File(file).createNewFile();
					} catch (IOException e) {e.printStackTrace();}
		    		
	    			//Get the settings_main template to load defaults.
		    		File[] sFiles = WhiteboardUtils.getSettingsDir().listFiles();
		            if (sFiles == null) {
		    			sFiles = new File[0];
		    		}
		            final int numSettings = sFiles.length;
		            
		            // Without a template or a stored size, the new note keeps its default row
		            // values and this render uses the locals above, so path and bpath stay empty
		            // and the default board drawable is shown.
		            if (numSettings > 0 && width > 0 && height > 0) {
		            	int wid = appWidgetId;
		            	
		            	//Get the settings_main template
		            	HashMap<String, String> map = SettingsGeneralFrag.getSettingsMap(sFiles[0].getName());
		            	color = SettingsGeneralFrag.getMapInt(map, "TEXT_COLOR_SETTING");
						size = SettingsGeneralFrag.getMapFloat(map, "TEXT_SIZE_SETTING");
						top = SettingsGeneralFrag.getMapInt(map, "TEXT_ABOVE_SETTING");
						homeScreenEdit = SettingsGeneralFrag.getMapInt(map, "HOME_EDIT_SETTING");
						scroll = SettingsGeneralFrag.getMapInt(map, "TEXT_SCROLL_SETTING");
						scroll_amount = SettingsGeneralFrag.getMapInt(map, "TEXT_SCROLL_AMOUNT_SETTING");
						scrollBy = SettingsGeneralFrag.getMapInt(map, "TEXT_SCROLL_BY_SETTING");
						bullet = SettingsGeneralFrag.getMapString(map, "TEXT_BULLET_SETTING");
						text_align = SettingsGeneralFrag.getMapInt(map, "TEXT_ALIGN_SETTING");
						enable_voice = SettingsGeneralFrag.getMapInt(map, "TEXT_VOICE_SETTING");
						enable_audio = SettingsGeneralFrag.getMapInt(map, "AUDIO_BUTTON_SETTING");
						typeface = SettingsGeneralFrag.getMapInt(map, "TEXT_TYPEFACE_SETTING");
						text_style = SettingsGeneralFrag.getMapInt(map, "TEXT_STYLE_SETTING");
			    		int board_color = SettingsGeneralFrag.getMapInt(map, "BOARD_COLOR_SETTING");
			    		int board_alpha = SettingsGeneralFrag.getMapInt(map, "BOARD_ALPHA_SETTING");
			    		int border_color = SettingsGeneralFrag.getMapInt(map, "BORDER_COLOR_SETTING");
			    		int border_alpha = SettingsGeneralFrag.getMapInt(map, "BORDER_ALPHA_SETTING");
			    		int border_radius = SettingsGeneralFrag.getMapInt(map, "BORDER_RADIUS_SETTING");
			    		int border_thickness = SettingsGeneralFrag.getMapInt(map, "BORDER_THICKNESS_SETTING");
		            
						//Create and save the background board
						DrawBoard dwb = new DrawBoard(this, width, height, WIDGET_SIZE, board_color, board_alpha, border_radius, null);
						// save returns the stored path, which is then written into the row with
						// the settings so later updates find the bitmap.
						path = dwb.save(wid, path);
						
						//Create and save the background border
						DrawBorder dwr = new DrawBorder(this, width, height, WIDGET_SIZE, border_color, border_alpha, border_radius, border_thickness);
						bpath = dwr.save(wid, bpath);    	
						
		   	            //update settings_main into this note in database.
						db.updateNote(wid, size);
						db.updateNote(wid, color);
						db.updateTextAlign(wid, text_align);
						db.updateTop(wid, top);
						db.updateEnableSpeak(wid, enable_voice);
						db.updateEnableAudio(wid, enable_audio);
						db.updateTypeface(wid, typeface);
						db.updateTextStyle(wid, text_style);
						db.updateScroll(wid, scroll);
						db.updateScrollAmount(wid, scroll_amount);
						db.updateScrollBy(wid, scrollBy);
						db.updateScrollDelimiter(wid, bullet);
						// Settings that updateViews does not use are copied straight from the map
						// into the row without local variables.
						db.updateHiddenTabs(wid, SettingsGeneralFrag.getMapString(map, "HIDDEN_TAB_SETTING"));		   	
						db.updateOrientationLock(wid, SettingsGeneralFrag.getMapString(map, "ORIENTATION_LOCK_SETTING"));
						db.updatePhotoPoint(wid, SettingsGeneralFrag.getMapInt(map, "PHOTO_POINT_SETTING"));
						db.updateGlobalHide(wid, SettingsGeneralFrag.getMapInt(map, "GLOBAL_HIDE_SETTING"));
						db.updateGlobalBackground(wid, SettingsGeneralFrag.getMapInt(map, "GLOBAL_BACKGROUND_SETTING"));
						db.updateTempText(wid, SettingsGeneralFrag.getMapInt(map, "TEXT_EDIT_SETTING"));
						db.updateTempTextColor(wid, SettingsGeneralFrag.getMapInt(map, "TEXT_EDIT_COLOR_SETTING"));				
						db.updateSaveButton(wid, SettingsGeneralFrag.getMapInt(map, "SAVE_BUTTON_SETTING"));
						db.updateMarkerColor(wid, SettingsGeneralFrag.getMapInt(map, "MARKER_COLOR_SETTING"));
						db.updateMarkerSize(wid, SettingsGeneralFrag.getMapInt(map, "MARKER_SIZE_SETTING"));
						db.updateDisplayMarkerToggle(wid, SettingsGeneralFrag.getMapInt(map, "MARKER_TOGGLE_SETTING"));
				    	db.updateBoardColor(wid, board_color);
				    	db.updateBoardAlpha(wid, board_alpha);
				    	db.updateBorderColor(wid, border_color);
				    	db.updateBorderAlpha(wid, border_alpha);
				    	db.updateBorderRadius(wid, border_radius);
				    	db.updateBorderThickness(wid, border_thickness);
						db.updateBoardPath(wid, path);
				    	db.updateBorderPath(wid, bpath);

		            }
		        }
		        else {
		        	// An existing row overrides every default; preference is only ever read here,
		        	// so a newly created widget renders with preference 0.
		        	color = c.getInt(c.getColumnIndexOrThrow("color"));
		        	size = c.getFloat(c.getColumnIndexOrThrow("size"));
		        	preference = c.getInt(c.getColumnIndexOrThrow("preference"));
		        	top = c.getInt(c.getColumnIndexOrThrow("top"));
		        	homeScreenEdit = c.getInt(c.getColumnIndexOrThrow("homeScreenEdit"));
		        	path = c.getString(c.getColumnIndexOrThrow("path"));
		        	bpath = c.getString(c.getColumnIndexOrThrow("bpath"));
		        	scroll = c.getInt(c.getColumnIndexOrThrow("scroll"));
		        	scroll_amount = c.getInt(c.getColumnIndexOrThrow("scroll_amount"));
		        	scrollBy = c.getInt(c.getColumnIndexOrThrow("scrollBy"));
		        	bullet = c.getString(c.getColumnIndexOrThrow("note_backup")); //scroll delimiter
		        	text_align = c.getInt(c.getColumnIndexOrThrow("text_align"));
		        	enable_voice = c.getInt(c.getColumnIndexOrThrow("enable_speak"));
		        	enable_audio = c.getInt(c.getColumnIndexOrThrow("enableAudio"));
		        	typeface = c.getInt(c.getColumnIndexOrThrow("typeface"));
		        	text_style = c.getInt(c.getColumnIndexOrThrow("text_style"));
		        	// The note's own alarm starts the string that markers, texts, audio and photos
		        	// are appended to.
		        	alarm = alarm + c.getString(c.getColumnIndexOrThrow("alarm"));
		        	
		        	//Get Linked WID for photo/marker update.
		            int link_wid = settings.getInt("LINK_WID_" + appWidgetId, -1);
		            int link_wsize = settings.getInt("LINK_WSIZE_" + appWidgetId, 0);
		            boolean primary = settings.getBoolean("LINK_PRIMARY_" + appWidgetId, false);
		        	
		            // The link is checked only for existing notes; a just-created widget always
		            // reads its own data.
		            if(link_wid > -1  && link_wsize > 0 && !primary) {
		            	wid_use = link_wid;
		            }
		        	
		        }
		        // The cursor is closed in both branches before the variable is reused for the
		        // marker query.
		        c.close();
		        
		        //Get the directories excluding alternate drawing directories
				File[] dirs = WhiteboardPhotoFragment.getPhotoDirs(wid_use);
				long lastRecMarker = 0;
				
				//MARKER UPDATING
				//Get the directories excluding alternate drawing directories from db
				c = db.fetchAllMarker(wid_use);
				c.moveToFirst();
				numMarkers = c.getCount();
				// Same layout as in ManualUpdate: marker paths first, photo directory names after
				// them.
				String []markerPath = new String[dirs.length +numMarkers];
				int mids[] = new int[numMarkers]; 
				int mcount = 0;
				while(!c.isAfterLast()) {
					int mid = c.getInt(c.getColumnIndexOrThrow("_id"));
					String mpath = c.getString(c.getColumnIndexOrThrow("mpath"));
					alarm = alarm + c.getString(c.getColumnIndexOrThrow("alarm"));
					
					long dbTime = c.getLong(c.getColumnIndexOrThrow("lastEdit"));
					if (dbTime > lastRecMarker) {
						lastRecMarker = dbTime;
						markerHead = mcount;
               	 		editor = settings.edit();
               	 		// Marker Head is stored under the widget's own id even when the markers
               	 		// come from a linked widget.
               	 		editor.putInt("Marker Head" + appWidgetId, markerHead);
               	 		editor.commit();	
					}
					
					markerPath[mcount] = mpath;
					mids[mcount] = mid;
					c.moveToNext();
					mcount++;
				}
		         c.close();

		         //TEXT UPDATING
				c = db.fetchAllText(wid_use);
				c.moveToFirst();
				numTexts = c.getCount();
				String[] note = new String[numTexts];
				int tids[] = new int[numTexts];
				
				textSelected = settings.getInt("TEXT_SELECT_" + wid_use, 0);
	        	
				int tcount = 0;
				while (!c.isAfterLast()) {
					int id = c.getInt(c.getColumnIndexOrThrow("_id"));
					String s = c.getString(c.getColumnIndexOrThrow("body"));
					alarm = alarm + c.getString(c.getColumnIndexOrThrow("alarm"));
					//Postion of the textHead never changes, but the order of the elements changes in the array.
					if (id == textSelected) {
		    	        editor = settings.edit();
		    	        editor.putInt("Text Head" + appWidgetId, tcount);
		    	        editor.commit();
					}
					note[tcount] = s;
					tids[tcount] = id;
					c.moveToNext();
					tcount++;
				}
				c.close();
				
				//Get Audio files
				File[] aFiles = WhiteboardRecordFragment.getAudioFiles(wid_use);
				for(int x = 0; x < aFiles.length; x++) {
					String name = aFiles[x].getName();
					alarm = alarm + WhiteboardRecordFragment.getAudioAlarm(name);
				}
				
				//Look for Photo Slides and add them to markerPath.
				for(int x = 0; x < dirs.length; x++) {
					String name = dirs[x].getName();
					alarm = alarm + WhiteboardPhotoFragment.getPhotoAlarm(name);
					markerPath[x + numMarkers] = name;
					//If this is the most recent, update markerHead
					long dirTime = WhiteboardPhotoFragment.getPhotoTime(name);
	             	 if (dirTime > lastRecMarker) {
	             	 	lastRecMarker = dirTime;
	             	 	markerHead = x + numMarkers;
	             	 	editor = settings.edit();
		    	        editor.putInt("Marker Head" + appWidgetId, markerHead);
		    	        editor.commit();
	             	 }
				}
		          
		        // Each widget is pushed inside the loop as soon as it is built rather than all at
		        // the end.
		        appWidgetManager.updateAppWidget(appWidgetId, updateViews(this, appWidgetId, wid_use, note, tids,
						color, size, preference, homeScreenEdit, top, scroll,
						scroll_amount, scrollBy, bullet, text_align,
						enable_voice, enable_audio, typeface, text_style,
						markerPath, mids, path, bpath, alarm));
		    }
			// Closed once, after every widget in the array has been handled.
			db.close();
		}
		
		
		/**
		 * Blanks the widget: both layouts are built with empty text and the drawer_hide image in
		 * the marker, board and border layers, and a tap opens WhiteboardEdit with pref 1 so the
		 * note can still be reached. Each pass calls updateAppWidget with a full view set, so the
		 * widget is left showing the bottom layout version. The rv cache is not changed here.
		 */
		private void HideUpdate(int wid) {
			RemoteViews views;
			for(int i = 0; i < 2; i ++) {
                if (i == 0)     		views = new RemoteViews(getPackageName(), TOP_LAYOUT);
                else     		views = new RemoteViews(getPackageName(), BOTTOM_LAYOUT);
    			
    			views.setTextViewText(R.id.boardTextLeft, "");
    			views.setTextViewText(R.id.boardTextCenter, "");
    			views.setImageViewResource(R.id.markerPaint, R.drawable.drawer_hide);
    			views.setImageViewResource(R.id.boardPaint, R.drawable.drawer_hide);
    			views.setImageViewResource(R.id.border, R.drawable.drawer_hide);
    			// The loading indicator is hidden here as well, as updateViews does.
    			views.setViewVisibility(R.id.widgetLoading, View.INVISIBLE);
    			      			
    			//In the case of user selected home screen edit, bring up edit screen
    			//Always allow editor to be launched this way.
    			Intent wi = new Intent(this, WhiteboardEdit.class);
       			wi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
	    		wi.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
        		wi.putExtra("com.pelritix.whiteboardpro.pref", 1);
	    		wi.putExtra("com.pelritix.whiteboardpro.launching", true);
    			// Request code wid keeps each widget's pending intent apart; a later PendingIntent
    			// for the same activity and id, as from updateViews, shares this record, and
    			// FLAG_UPDATE_CURRENT lets the newest extras replace the old ones.
    			PendingIntent PI = PendingIntent.getActivity(this, wid, wi, PendingIntent.FLAG_UPDATE_CURRENT);
    			views.setOnClickPendingIntent(R.id.widget, PI);
    			
    			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
    			appWidgetManager.updateAppWidget(wid, views);	
			}
		}

		/**
		 * Builds the complete RemoteViews for one widget from values its callers gathered: tap
		 * target, layout, marker or photo layers, board and border, text with alignment, style and
		 * size, and the scroll, speech, audio, alarm and left/right controls. The object is put in
		 * rv before the controls are added, but the map holds that same object, so the later
		 * settings are in the cached views too. Each button's PendingIntent carries array
		 * snapshots, so scroll and scrollBoard work on this render's data until the next full
		 * update.
		 */
		private RemoteViews updateViews(Context context, int wid, int wid_use,
				String[] note, int[] tids, int color, float size, int preference,
				int homeScreenEdit, int top, int scroll,
				int scroll_amount, int scrollBy, String scrollDelimiter,
				int text_align, int enable_voice, int enable_audio, int typeface, int text_style, 
				String[] markerPath, int[] mids, String path, String bpath, String alarm) {
    		Intent wi;
        	boolean edit_template = false;
    		RemoteViews views;
    		SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
    		// EDIT_MODE_LAYOUT is one switch for all widgets; when off, taps open WhiteboardEdit
    		// or its translucent form by homeScreenEdit, and when on, one of four classic text or
    		// paint screens chosen by homeScreenEdit and preference, 0 for text and anything else
    		// for paint.
    		edit_template = settings.getBoolean("EDIT_MODE_LAYOUT", false);
    		
        	if (!edit_template) {
        		//in the case the user has selected homescreen edit, or it is the home screen edit template
        		//start up primary activity in edit mode
        		if (homeScreenEdit == 0) {
        			wi = new Intent(context, WhiteboardEdit.class);
        		}
        		else	{
        			wi = new Intent(context, WhiteboardEditTrans.class);
        		}
        	}		
        	else {
        		//Start up the edit mode for selected preferences
        		if (homeScreenEdit == 0) {
        			//Start one of the classic options
        			if(preference == 0) wi = new Intent(context, WhiteboardTextClassic.class);
        			else wi = new Intent(context, WhiteboardPaintClassic.class);
        		}
        		else	{
        			//Start one of the transluscent classic options
        			if(preference == 0) wi = new Intent(context, WhiteboardTextClassicTrans.class);
        			else wi = new Intent(context, WhiteboardPaintClassicTrans.class);
        		}
        	}
    		wi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
    		wi.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
    		wi.putExtra("com.pelritix.whiteboardpro.launching", true);
		        
    		// Request code wid separates widgets; FLAG_UPDATE_CURRENT refreshes the extras of a
    		// pending intent already held for the same activity and widget.
    		PendingIntent PI = PendingIntent.getActivity(context, wid, wi, PendingIntent.FLAG_UPDATE_CURRENT);
    	
    		int layout;
			// top 0 gives TOP_LAYOUT; any other value gives BOTTOM_LAYOUT.
			if(top == 0) {
				layout = TOP_LAYOUT;
			}
			else{
				layout = BOTTOM_LAYOUT;
			}
			views = new RemoteViews(context.getPackageName(), layout);
        
			// MARKER WORK
			String marker;
			// An empty markerPath leaves marker empty, which later shows drawer_hide in the marker
			// layer.
			if (markerPath.length == 0) marker = "";
			else {
				int markerHead = settings.getInt("Marker Head" + wid, 0);
				// A stored head past the end, as after markers were deleted, falls back to the
				// first entry. Example: Marker Head 4 with 3 entries shows index 0.
				if (markerHead >= markerPath.length) markerHead = 0;
				marker = markerPath[markerHead];
			}
			// TEXT WORK
			String n = "";
			if (note.length == 0) n = "";
			else {
				int textHead = settings.getInt("Text Head" + wid, 0);
				// Text Head is bounded the same way: a stored 5 with 2 texts shows the first text.
				if (textHead >= note.length) textHead = 0;
				n = note[textHead];
			}
			// notePart is what is displayed; n stays the whole text and is what the speech button
			// receives.
			String notePart = n;
		
			// Restore the scroll position of the note after the cache was rebuilt
			if(WhiteboardWidget1x2.scroll_update) {
				int markerHead = settings.getInt("Marker Head" + wid, 0);
				if (markerHead < markerPath.length) marker = markerPath[markerHead];
				// Note Head is bounded to the last character, so a restored position always shows
				// at least one character of a non-empty text. Example: with n = "Hello world" (11
				// characters), Note Head 6 shows "world", and Note Head 20 becomes 10 and shows
				// "d".
				int head = settings.getInt("Note Head" + wid, 0);
				int size_note = n.length();
				if (head < 0) head = 0;
				if (head >= size_note) head = size_note - 1;
				if (size_note > 0) notePart = n.substring(head, size_note);
				WhiteboardWidget1x2.scroll_update = false;
			}
			// A name containing a slash is used as a full path; a bare name is first looked for in
			// the external directory and, if no such file exists there, in the app's internal
			// files through getFileStreamPath.
			String mExt = WhiteboardUtils.getExternalDir();
			if(marker.contains("/")) mExt = "";
			String bExt = WhiteboardUtils.getExternalDir();
			if(path.contains("/")) bExt = "";
			String brExt = WhiteboardUtils.getExternalDir();
			if(bpath.contains("/")) brExt = "";			
			File mf = new File(mExt, marker);
			File bf = new File(bExt, path);
			File brf = new File(brExt, bpath);
	
			// Any exception in the image work is logged and the remaining image layers are
			// skipped, while the text and buttons below are still set.
			try {
				//check for photo slide directory name, if so then use photo_widget.jpeg to set widget photo layers
				if(marker.length() > 0 && !marker.contains(".png")) {
					// A marker entry without .png is a photo slide directory: its photo, points
					// and drawing images are stacked in the widget_photo group, which replaces
					// markerPaint.
					File widget_photo = new File(WhiteboardUtils.getPhotoDir(), marker + "/" + "photo_widget.jpeg");
					views.setViewVisibility(R.id.widget_photo, View.VISIBLE);
					views.setViewVisibility(R.id.markerPaint, View.GONE);
					views.setImageViewBitmap(R.id.widget_photo_photo, BitmapFactory.decodeFile(widget_photo.getAbsolutePath()));
					File points = WhiteboardPhotoFragment.getPhotoWidgetPoints(new File(WhiteboardUtils.getPhotoDir(), marker));
					views.setImageViewBitmap(R.id.widget_photo_points, BitmapFactory.decodeFile(points.getAbsolutePath()));
					File drawing = WhiteboardPhotoFragment.getPhotoWidgetDrawing(new File(WhiteboardUtils.getPhotoDir(), marker));
					views.setImageViewBitmap(R.id.widget_photo_drawing, BitmapFactory.decodeFile(drawing.getAbsolutePath()));					
				}
				else {
					views.setViewVisibility(R.id.markerPaint, View.VISIBLE);
					views.setViewVisibility(R.id.widget_photo, View.GONE);
					
					// decodeFile returns null for a file it cannot read, so a layer can end up
					// empty without an exception.
					if(mf.isFile())		views.setImageViewBitmap(R.id.markerPaint, BitmapFactory.decodeFile(mf.getAbsolutePath()));
					else if(marker.length() > 0 && !marker.contains("/")) views.setImageViewBitmap(R.id.markerPaint, BitmapFactory.decodeFile(getFileStreamPath(marker).getAbsolutePath()));
					else if(marker.length() == 0) views.setImageViewResource(R.id.markerPaint, R.drawable.drawer_hide);
				}
				// The border follows the board: if the external board file exists, both images
				// come from external paths, otherwise both come from internal storage when neither
				// name has a slash.
				if(bf.isFile() ) {
					views.setImageViewBitmap(R.id.boardPaint, BitmapFactory.decodeFile(bf.getAbsolutePath()));
					views.setImageViewBitmap(R.id.border, BitmapFactory.decodeFile(brf.getAbsolutePath()));
				}
				else if(path.length() > 0 && !path.contains("/") && !bpath.contains("/")){
					views.setImageViewBitmap(R.id.boardPaint, BitmapFactory.decodeFile(getFileStreamPath(path).getAbsolutePath()));
					views.setImageViewBitmap(R.id.border, BitmapFactory.decodeFile(getFileStreamPath(bpath).getAbsolutePath()));
				}
				else if (path.length() == 0 && bpath.length() == 0) {
					// Only when both paths are empty is the default board shown; the border layer
					// is then left unchanged.
					views.setImageViewResource(R.id.boardPaint, DEFAULT_BOARD);
				}
			} catch (Exception e) {Log.w("updateViews", "Marker/Board/Border: " + e);}
			
			//Use the appropriate text view given the user selected layout
			int textId;
			// text_align 0 is center, 1 is left and any other value right; only one of the three
			// text views is visible, and its id goes into the scroll intents so scrolling updates
			// the same view.
			if (text_align == 0) {
				views.setViewVisibility(R.id.boardTextLeft, View.INVISIBLE);
				views.setViewVisibility(R.id.boardTextCenter, View.VISIBLE);
				views.setViewVisibility(R.id.boardTextRight, View.INVISIBLE);
				textId = R.id.boardTextCenter;
			}
			else if (text_align == 1) {
				views.setViewVisibility(R.id.boardTextLeft, View.VISIBLE);
				views.setViewVisibility(R.id.boardTextCenter, View.INVISIBLE);
				views.setViewVisibility(R.id.boardTextRight, View.INVISIBLE);
				textId = R.id.boardTextLeft;
			}
			else {
				views.setViewVisibility(R.id.boardTextLeft, View.INVISIBLE);
				views.setViewVisibility(R.id.boardTextCenter, View.INVISIBLE);
				views.setViewVisibility(R.id.boardTextRight, View.VISIBLE);
				textId = R.id.boardTextRight;
			}

			views.setViewVisibility(R.id.widgetLoading, View.INVISIBLE);
			views.setTextViewText(textId, getFormattedString(notePart, text_style, typeface));
			views.setTextColor(textId, color);							
			// setFloat invokes TextView.setTextSize(float) by name, which takes the value in
			// scaled pixels.
			views.setFloat(textId, "setTextSize", size);
			// Both the widget body and the placeholder button open the editor chosen above.
			views.setOnClickPendingIntent(R.id.widget, PI);
			views.setOnClickPendingIntent(R.id.button_placeholder, PI);
			
			//Add the current remoteviews to the map for faster updates during
			//scroll events
			rv.put(new Integer(wid), views);
			
			//If scrolling is enabled, add the scroll buttons.
			if(scroll == 1) {
				views.setViewVisibility(R.id.scrollUp, View.VISIBLE);
				views.setViewVisibility(R.id.scrollDown, View.VISIBLE);

				//Scroll UP
				Intent suwi = new Intent(context, UpdateService.class);
				suwi.setAction("com.pelritix.whiteboardpro.SCROLLUP");
	    		suwi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
	    		suwi.putExtra("com.pelritix.whiteboardpro.id", textId);
	    		suwi.putExtra("com.pelritix.whiteboardpro.notes", note);
	    		suwi.putExtra("com.pelritix.whiteboardpro.amount", scroll_amount);
	    		suwi.putExtra("com.pelritix.whiteboardpro.by", scrollBy);
	    		suwi.putExtra("com.pelritix.whiteboardpro.delimiter", scrollDelimiter);
	    		suwi.putExtra("com.pelritix.whiteboardpro.dir", 0);
	    		suwi.putExtra("com.pelritix.whiteboardpro.textStyle", text_style);
	    		suwi.putExtra("com.pelritix.whiteboardpro.typeface", typeface);
    			// FLAG_CANCEL_CURRENT drops any earlier pending intent for this action and widget,
    			// so the button always carries the arrays from this render.
    			PendingIntent SUPI = PendingIntent.getService(context, wid, suwi, PendingIntent.FLAG_CANCEL_CURRENT);
    			views.setOnClickPendingIntent(R.id.scrollUp, SUPI);

				//Scroll DOWN
    			Intent sdwi = new Intent(context, UpdateService.class);
				sdwi.setAction("com.pelritix.whiteboardpro.SCROLLDOWN");
	    		sdwi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
	    		sdwi.putExtra("com.pelritix.whiteboardpro.id", textId);	    		
	    		sdwi.putExtra("com.pelritix.whiteboardpro.notes", note);
	    		sdwi.putExtra("com.pelritix.whiteboardpro.amount", scroll_amount);
	    		sdwi.putExtra("com.pelritix.whiteboardpro.by", scrollBy);
	    		sdwi.putExtra("com.pelritix.whiteboardpro.delimiter", scrollDelimiter);
	    		sdwi.putExtra("com.pelritix.whiteboardpro.dir", 1);
	    		sdwi.putExtra("com.pelritix.whiteboardpro.textStyle", text_style);
	    		sdwi.putExtra("com.pelritix.whiteboardpro.typeface", typeface);
	    		
    			PendingIntent SDPI = PendingIntent.getService(context, wid, sdwi, PendingIntent.FLAG_CANCEL_CURRENT);
    			views.setOnClickPendingIntent(R.id.scrollDown, SDPI);
    			
    			//Set guidance icon layers
    			int gU = 0, gD = 0;
    			// Guidance images are set only while the matching preference is on; otherwise
    			// resource 0 is passed.
    			if (settings.getBoolean("GUIDANCE_SCROLL", false)) {
    				gU = R.drawable.guidance_up;
    				gD = R.drawable.guidance_down;
    			}
				views.setInt(R.id.scrollUp,"setImageResource", gU);
				views.setInt(R.id.scrollDown, "setImageResource", gD);
			}
			
			else {
				views.setViewVisibility(R.id.scrollUp, View.INVISIBLE);
				views.setViewVisibility(R.id.scrollDown, View.INVISIBLE);
			}
        	
			//If Speech to Text is enabled, add the speaker button
			if(enable_voice == 1) {
				// With voice on, the button opens VoiceRecognition with both ids and the full text
				// n rather than the scrolled part; with it off, the button opens the same editor
				// as the widget body.
				Intent speak = new Intent(context, VoiceRecognition.class);
				speak.setAction("com.pelritix.whiteboardpro.SPEAK");
        		speak.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
        		speak.putExtra("com.pelritix.whiteboardpro.wid_use", wid_use);
        		speak.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
        		speak.putExtra("com.pelritix.whiteboardpro.note", n);
    			// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent for this
    			// widget, including the note text.
    			PendingIntent speakPI = PendingIntent.getActivity(context, wid, speak, PendingIntent.FLAG_UPDATE_CURRENT);
    			views.setOnClickPendingIntent(R.id.speak, speakPI);
    			
    			//Set guidance layer
    			int gS = 0;
    			if (settings.getBoolean("GUIDANCE_SPEECH", false)) {
    				gS = R.drawable.guidance_speech;
    			}
				views.setInt(R.id.speak,"setImageResource", gS);
			}
			else views.setOnClickPendingIntent(R.id.speak, PI);
			
			//If Audio Record is enabled, add the mic button
			if(enable_audio == 1) {
				Intent audio = new Intent(context, DialogActivity.class);
        		audio.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
        		audio.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
    			// Flags 0 reuse an existing pending intent for this widget as it is; its extras
    			// hold only the id and the size constant. With audio off, the mic button falls
    			// back to the editor intent like the speech button.
    			PendingIntent audioPI = PendingIntent.getActivity(context, wid, audio, 0);
    			views.setOnClickPendingIntent(R.id.audio_note, audioPI);
    			
    			//Set guidance layer
    			int gA = 0;
    			if (settings.getBoolean("GUIDANCE_AUDIO", false)) {
    				gA = R.drawable.guidance_record;
    			}
				views.setInt(R.id.audio_note,"setImageResource", gA);
			}
			else views.setOnClickPendingIntent(R.id.audio_note, PI);
			
			//Set audio icon if there are audio files and icon is allowed
			if (settings.getBoolean("AUDIO_ICON", true) && 
					WhiteboardRecordFragment.getAudioFiles(wid_use).length > 0)
				views.setViewVisibility(R.id.audio_note_saved, View.VISIBLE);
			else views.setViewVisibility(R.id.audio_note_saved, View.GONE);
			
			// Any non-empty alarm string from the gathering step turns on the alarm icon unless
			// ALARM_ICON is switched off; the icon defaults to on.
			if(alarm.length() > 0) {
				if(settings.getBoolean("ALARM_ICON", true)) {
					views.setViewVisibility(R.id.alarm_active, View.VISIBLE);
				}
				else {
					views.setViewVisibility(R.id.alarm_active, View.GONE);
				}
			}
			else {
				views.setViewVisibility(R.id.alarm_active, View.GONE);	
			}
		
			// Scroll marker/text to the left
			Intent msl = new Intent(context, UpdateService.class);
			msl.setAction("com.pelritix.whiteboardpro.SCROLLLEFT");
			msl.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
	    	msl.putExtra("com.pelritix.whiteboardpro.id", textId);
			msl.putExtra("com.pelritix.whiteboardpro.mpath", markerPath);
			msl.putExtra("com.pelritix.whiteboardpro.mids", mids);
			msl.putExtra("com.pelritix.whiteboardpro.notes", note);
			msl.putExtra("com.pelritix.whiteboardpro.tids", tids);
			msl.putExtra("com.pelritix.whiteboardpro.dir", 0);
	    	msl.putExtra("com.pelritix.whiteboardpro.textStyle", text_style);
    		msl.putExtra("com.pelritix.whiteboardpro.typeface", typeface);
    		
			PendingIntent MSLPI = PendingIntent.getService(context, wid, msl, PendingIntent.FLAG_CANCEL_CURRENT);
			views.setOnClickPendingIntent(R.id.scrollLeft, MSLPI);	
			
			// Scroll marker/text to the right, increment marker and note counter appropriately
			Intent msr = new Intent(context, UpdateService.class);
			msr.setAction("com.pelritix.whiteboardpro.SCROLLRIGHT");
			msr.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
	    	msr.putExtra("com.pelritix.whiteboardpro.id", textId);
			msr.putExtra("com.pelritix.whiteboardpro.mpath", markerPath);
			msr.putExtra("com.pelritix.whiteboardpro.mids", mids);
			msr.putExtra("com.pelritix.whiteboardpro.notes", note);
			msr.putExtra("com.pelritix.whiteboardpro.tids", tids);
			msr.putExtra("com.pelritix.whiteboardpro.dir", 1);
	    	msr.putExtra("com.pelritix.whiteboardpro.textStyle", text_style);
    		msr.putExtra("com.pelritix.whiteboardpro.typeface", typeface);

    		PendingIntent MSRPI = PendingIntent.getService(context, wid, msr, PendingIntent.FLAG_CANCEL_CURRENT);
			views.setOnClickPendingIntent(R.id.scrollRight, MSRPI);

			//Set guidance layer
			int gL = 0, gR = 0;
			// Same guidance pattern as the scroll buttons, under GUIDANCE_MARKER.
			if (settings.getBoolean("GUIDANCE_MARKER", false)) {
				gL = R.drawable.guidance_left;	
				gR = R.drawable.guidance_right;
			}
			views.setInt(R.id.scrollLeft, "setImageResource", gL);
			views.setInt(R.id.scrollRight, "setImageResource", gR);

			return views;
		}
		
		/**
		 * scroll() function is called by the UpdateService when text is scrolled backwards or forwards
		 * on the widget.
		 * It updates just the text of the particular note in the cached RemoteViews and keeps
		 * the scroll position of the note, so up and down will scroll in each text.
		 */
		private void scroll(Intent intent) {
			
	    	// Note Head is a character offset into the current text; up and down move it either by
	    	// scroll_amount characters or to the previous or next delimiter, then the text is
	    	// shown from that offset.
	    	int head;
	    	Bundle e = intent.getExtras();
	    	int wid = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
	    	int id = e.getInt("com.pelritix.whiteboardpro.id");
	    	String []notes= e.getStringArray("com.pelritix.whiteboardpro.notes");	
	    	int scroll_amount = e.getInt("com.pelritix.whiteboardpro.amount");
	    	int scrollBy = e.getInt("com.pelritix.whiteboardpro.by");
	    	String scrollDelimiter = e.getString("com.pelritix.whiteboardpro.delimiter");
	    	int dir = e.getInt("com.pelritix.whiteboardpro.dir");
	    	int textStyle = e.getInt("com.pelritix.whiteboardpro.textStyle");
	    	int typeface = e.getInt("com.pelritix.whiteboardpro.typeface");
	    	
	    	// With no texts there is nothing to scroll, and the call returns before touching the
	    	// cache.
	    	if (notes.length == 0) return;
	    	
	    	// NL stored in the settings stands for a newline delimiter.
	    	if (scrollDelimiter.equals("NL")) scrollDelimiter = "\n";
	    	
	    	// The static RemoteViews cache has no entry for this widget when the process has been
	    	// restarted since its last full update. ManualUpdate refills it, and scroll_update asks
	    	// updateViews to restore the saved scroll position.
	    	if(!WhiteboardWidget1x2.rv.containsKey(wid)){
	    		WhiteboardWidget1x2.scroll_update = true;
				ManualUpdate(wid);
	    	}
    		SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
			
			//Get the head and note length for this instance of note
			head = settings.getInt("Note Head" + wid, 0);
			int notehead = settings.getInt("Text Head" + wid, 0);
			// notes comes from the pending intent built by the last full update, while Text Head
			// comes from preferences; a stored index past the end falls back to the first text.
			if (notehead >= notes.length) notehead = 0;
			String note = notes[notehead];
			int size_note = note.length();
			//Reset head if new note has selected
			if(WhiteboardWidget1x2.new_note) {
				head = 0;
				WhiteboardWidget1x2.new_note = false;
			}
			
			// scrollBy 0 moves by a fixed number of characters. Example: a 50-character text with
			// scroll_amount 30: down from 0 gives 30, down again gives 60, which is cut to 50 and
			// shows an empty text; up from 50 gives 20, and up again gives -10, which resets to 0.
			if (scrollBy == 0){
				if(dir == 0) {
				      head = head - scroll_amount;
				}
				else {
				      head = head + scroll_amount;
				}
			}
			else {
				// Any other scrollBy moves by delimiter. Up searches only before head, so when
				// head sits on a delimiter the previous one is found. Example with delimiter "•"
				// and text "•a•b": head 2 goes to 0.
				if (dir == 0) {
					//If by carriage return, move back one past the current to catch previous line
					if (scrollDelimiter.equals("\n") && head > 0) {
	
						head -= 1;
					}
					// lastIndexOf over the text before head finds the nearest earlier delimiter,
					// and none means back to the start. Example with newline and "ab\ncd\nef":
					// head 6 becomes 5, the last newline before it is at 2, and the step below
					// adds 1, giving 3 and showing "cd\nef".
					int length = note.substring(0, head).lastIndexOf(scrollDelimiter);
					if (length != -1) head = length;
					else head = 0;
				}
				else {
					int length;
					// Down searches from head + 1 so the delimiter head already sits on is
					// skipped, and the result is made absolute by adding head + 1. Example with
					// "ab\ncd\nef" from head 0: the first newline after index 1 is at 2, and the
					// newline step below makes it 3.
					if (head < size_note) length = note.substring(head + 1, size_note).indexOf(scrollDelimiter);
					else length = -1;
					// No further delimiter pushes head past the end, which the bounds check below
					// turns into an empty display.
					if (length != -1) head = head + length + 1;
					else head = size_note + 1;
				}
				//If by carriage return, move head past the current to loop through sequential NL
				if (scrollDelimiter.equals("\n")) {
					// Stepping past the newline shows the line after it rather than a leading
					// blank line; head 0 stays 0 so the first line is not skipped.
					if (head != 0) head += 1;
				}
			}
			
			//Reset head on wrap-around
			if(head < 0) {
				// Heads are bounded, not wrapped: below 0 shows the whole text, and at or past the
				// end shows nothing while keeping head at the length, so the next up step starts
				// from there.
				head = 0;
				note = note.substring(head, size_note);	
			}
			
			else if (head >= size_note) {
				head = size_note;
				note = "";
			}
			
			else note = note.substring(head, size_note);

			//Get the RemoteViews from static cache to perform update
			RemoteViews v = WhiteboardWidget1x2.rv.get(new Integer(wid));
			//Set the text for the correctly selected alignment
			v.setTextViewText(id, getFormattedString(note, textStyle, typeface));
			// The cached views already hold the layers, buttons and alignment from updateViews, so
			// only the text view needs changing before the push.
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			appWidgetManager.updateAppWidget(wid, v);
        	
			//Save the new head
			SharedPreferences.Editor editor = settings.edit();
			// The bounded head is saved under the widget id and is the starting point of the next
			// scroll.
			editor.putInt("Note Head" + wid, head);
			editor.commit();	
		}
		
		/**
		 * scrollBoard() is called by the UpdateService when either the marker or notes are
		 * scrolled backwards or forwards. The cached RemoteViews object is updated and
		 * the new text and marker positions are saved.
		 * In the case the cache holds no views for this widget, ManualUpdate is called first to rebuild it.
		 */
		private void scrollBoard(Intent intent) {

			// The arrays come from the pending intent of the last full render, so the step is
			// taken over that snapshot and the database is not read here.
			Bundle b = intent.getExtras();
	    	int wid = b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			int id = b.getInt("com.pelritix.whiteboardpro.id");
	    	String[] markerPath = b.getStringArray("com.pelritix.whiteboardpro.mpath");
	    	int[] mids = b.getIntArray("com.pelritix.whiteboardpro.mids");
	    	String[] note = b.getStringArray("com.pelritix.whiteboardpro.notes");
	    	int tids[] = b.getIntArray("com.pelritix.whiteboardpro.tids");
	    	int dir = b.getInt("com.pelritix.whiteboardpro.dir");
	    	int textStyle = b.getInt("com.pelritix.whiteboardpro.textStyle");
	    	int typeface = b.getInt("com.pelritix.whiteboardpro.typeface");
	    	
	    	// Unlike in scroll, scroll_update is not raised before the rebuild, so no saved Note
	    	// Head is applied to the rebuilt text.
	    	if(!WhiteboardWidget1x2.rv.containsKey(wid)){
				ManualUpdate(wid);
	    	}
    		SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
    		int textHead = settings.getInt("Text Head" + wid, 0);
    		int markerHead = settings.getInt("Marker Head" + wid, 0);
    		final int numTexts = note.length;
    		final int numMarkers = markerPath.length;
    				
    		//Advance or retract to next array element, wrapping around at the ends.
    		if (dir == 0){ 
    			// Left steps back and wraps to the last entry, and a stored text head past the end
    			// also lands on the last entry. Example with 3 texts: head 0 becomes 2, and head 2
    			// moving right becomes 0. With no entries the heads become -1 here, and the count
    			// checks below keep them from being used or saved.
    			textHead--;
    			if (textHead < 0 || textHead >= numTexts) textHead = numTexts -1;
    			markerHead--;
    			if (markerHead < 0) markerHead = numMarkers -1;
    		}
    		else {
    			textHead++;
         		if (textHead >= numTexts) textHead = 0;
    			// Text and marker heads move together, each wrapping at its own length.
    			markerHead++;
         		if (markerHead >= numMarkers) markerHead = 0;
    		}
    		
	    	//Take RV from cache.
			RemoteViews v = WhiteboardWidget1x2.rv.get(new Integer(wid));

			// Unlike updateViews, the images are set by file URI rather than decoded bitmaps; a
			// photo slide is recognized the same way, by a name without .png.
			if(numMarkers > 0) {
				String path = markerPath[markerHead];
				String mExt = WhiteboardUtils.getExternalDir();
				if(path.contains("/")) mExt = "";
				File mf = new File(mExt, path);
				if(!path.contains(".png")) {
					File widget_photo = new File(WhiteboardUtils.getPhotoDir(), path + "/" + "photo_widget.jpeg");
					v.setViewVisibility(R.id.widget_photo, View.VISIBLE);
					v.setViewVisibility(R.id.markerPaint, View.GONE);
					v.setImageViewUri(R.id.widget_photo_photo, Uri.parse(widget_photo.getAbsolutePath()));
					File points = WhiteboardPhotoFragment.getPhotoWidgetPoints(new File(WhiteboardUtils.getPhotoDir(), path));
					v.setImageViewUri(R.id.widget_photo_points, Uri.parse(points.getAbsolutePath()));
					File drawing = WhiteboardPhotoFragment.getPhotoWidgetDrawing(new File(WhiteboardUtils.getPhotoDir(), path));
					v.setImageViewUri(R.id.widget_photo_drawing, Uri.parse(drawing.getAbsolutePath()));					
				} else {
					v.setViewVisibility(R.id.markerPaint, View.VISIBLE);
					v.setViewVisibility(R.id.widget_photo, View.GONE);
					try {
						// A slash path that is not a file, or an empty name, leaves markerPaint
						// with its previous image, while a bare name is always pointed at internal
						// storage.
						if(mf.isFile()) {
							Uri u = Uri.parse(mf.getAbsolutePath());
							v.setImageViewUri(R.id.markerPaint, u);
						}
						else if(path.length() > 0 && !path.contains("/")) {
							v.setImageViewUri(R.id.markerPaint,Uri.parse(getFileStreamPath(path).getAbsolutePath()));
						}
					} catch (Exception e){Log.w("markerScroll", "Marker: " + e);}
				}
			}
			
     		if (numTexts > 0) { 
			   v.setTextViewText(id, getFormattedString(note[textHead], textStyle, typeface));
     		}

	        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
	        appWidgetManager.updateAppWidget(wid, v);
	        //Note and markers have been updated in the cached RV, now save
	        //the current position of the widget instance
	        //Save current text position
	        SharedPreferences.Editor editor = settings.edit();
	        if (numTexts > 0) {
		        editor.putInt("Text Head" + wid, textHead);
		        //Set TEXT_SELECT to save edits to the current selected text
		        editor.putInt("TEXT_SELECT_" + wid, tids[textHead]);
	        }
	        //Save current marker position
	        if (numMarkers > 0) {
	        	editor.putInt("Marker Head" + wid, markerHead);
	        	// Photo entries lie past the end of mids, so moving onto a photo leaves
	        	// MARKER_SELECT on the last marker chosen.
	        	if (markerHead < mids.length)
	        		editor.putInt("MARKER_SELECT_" + wid, mids[markerHead]);
	        }

	        editor.commit();
	        
	        //tells scroll service to reset the note head
	        WhiteboardWidget1x2.new_note = true;
		}
		
		/**
		 * Wraps the text in one style span and one typeface span covering the whole string:
		 * textStyle 0 is normal and anything else bold; typeface 0 is "normal", 1 monospace and
		 * anything else serif. An empty string gets zero-length spans.
		 */
		private SpannableString getFormattedString(String note, int textStyle, int typeface) {
			
			int size = note.length();
			SpannableString s = new SpannableString(note);
			if(textStyle == 0) s.setSpan(new StyleSpan(Typeface.NORMAL), 0, size, 0);
			else s.setSpan(new StyleSpan(Typeface.BOLD), 0, size, 0);
			if (typeface == 0) s.setSpan(new TypefaceSpan("normal"), 0, size, 0);
			else if (typeface == 1) s.setSpan(new TypefaceSpan("monospace"), 0, size, 0);
			else s.setSpan(new TypefaceSpan("serif"), 0, size, 0);
			return s;
		}
		
	}

}
