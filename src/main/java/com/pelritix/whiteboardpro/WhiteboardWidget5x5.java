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

public class WhiteboardWidget5x5 extends AppWidgetProvider {
	static final String UPDATE_SERVICE = "WhiteboardWidget5x5$UpdateService";
	static final int WIDGET_SIZE = 55;
	static final int TOP_LAYOUT = R.layout.widget;
	static final int BOTTOM_LAYOUT = R.layout.widget_bottom;
	static final int DEFAULT_BOARD = R.drawable.widget_bkg;
	
	// Remote views for each widget id, reused when scrolling
	public static Map<Integer, RemoteViews> rv = new HashMap<Integer, RemoteViews>();
	/**
	 * These flags are static and shared by every widget of this provider. Each is cleared by the
	 * first code that reads it.
	 */
	public static boolean scroll_update = false;
	public static boolean new_note = false;
	
	@Override
    public void onReceive(Context context, Intent intent) {
		
		final String action = intent.getAction();
		
		// The widget id is checked before starting the service. A missing extra results in no
		// update.
		if (action.equals("com.pelritix.whiteboardpro.UPDATE_WIDGET")) {
			
			// See if the widget id is valid - it should be
			final int wid = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	        if (wid != AppWidgetManager.INVALID_APPWIDGET_ID) {
	        	// A saved note is shown from its first character on the next vertical scroll.
	        	new_note = true;
	        	Intent i = new Intent(context, UpdateService.class);
	        	i.setAction("com.pelritix.whiteboardpro.MANUAL");
	        	i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
	        	context.startService(i);
	        }
	    }
		else if (action.equals("com.pelritix.whiteboardpro.HIDE_WIDGET")) {
			
			// See if the widget id is valid - it should be
			final int wid = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	        if (wid != AppWidgetManager.INVALID_APPWIDGET_ID) {
	        	Intent i = new Intent(context, UpdateService.class);
	        	i.setAction("com.pelritix.whiteboardpro.HIDE");
	        	i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
	        	context.startService(i);
	        }
	    }
	    else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {  
	    	
		    final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		    if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {  
		        this.onDeleted(context, new int[] { appWidgetId });
		    }  
		} 
	    else {  
	        super.onReceive(context, intent);  
	    } 
	}
	
	@Override
	public void onDeleted(Context context, int[] id) {
		WhiteboardDb db = new WhiteboardDb(context);
		db.open();
		
		for (int i=0; i < id.length; i++) {
			
			// Get the widget id
			final int wid = id[i];
			
			// Get the note
			Cursor c = db.fetchNote(wid);
			
			// Error check that the note actually exists (it should!)
			if (c.getCount() == 0) {
				c.close();
				db.close();
				return;
			}
			
			// Delete all records associated with this widget
			// First the board
			String path = c.getString(c.getColumnIndexOrThrow("path"));
			String bpath = c.getString(c.getColumnIndexOrThrow("bpath"));
			WhiteboardUtils.deleteExternalFile(path);
			WhiteboardUtils.deleteExternalFile(bpath);
			WhiteboardUtils.deleteInternalFile(context, path);
			WhiteboardUtils.deleteInternalFile(context, bpath);
			
			// Second the saved photo
			WhiteboardUtils.deleteExternalFile("Orig_Image_" + wid + ".png");
			
			// Third all saved photos and their markers and related lists are deleted
			db.deleteAllPhoto(wid);
			// Photo rows are removed from the database and photo files from storage in separate
			// calls.
			WhiteboardPhotoFragment.deleteAllPhoto(wid);
			
			// Fourth all audio are deleted
			WhiteboardRecordFragment.deleteAllAudio(wid);
			
			// Fifth the note
			db.deleteNote(wid);
			c.close();
			
			//  Sixth the markers that are used
			c = db.fetchAllMarker(wid);
			// The markers are fetched again after the note row is deleted. Their image files are
			// removed before their rows.
			c.moveToFirst();
			while (c.isAfterLast() == false) {
				String mpath = c.getString(c.getColumnIndexOrThrow("mpath"));
				WhiteboardUtils.deleteExternalFile(mpath);
				WhiteboardUtils.deleteInternalFile(context, mpath);
				c.moveToNext();
			}
			db.deleteAllMarker(wid);
			
			// Seventh the checklist fields
			db.deleteALLChecklist(wid);
			// Eighth the text fields
			db.deleteAllText(wid);
    		
			c.close();
			
			// Clean up the shared preferences
			SharedPreferences settings = context.getSharedPreferences("WhiteboardPro", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// A link is stored on both widgets, so both sides' keys are removed. The partner is
			// then redrawn as a stand-alone widget if its size is known.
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
			editor.remove("Note Head" + wid);
			editor.remove("Text Head" + wid);
			editor.remove("TEXT_SELECT_" + wid);
			editor.remove("Marker Head" + wid);
			editor.remove("MARKER_SELECT_" + wid);
			editor.remove("GLOBAL_EDIT_" + wid);
			editor.commit();
			
			// Remove any notifications tied to this widget
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager nm = (NotificationManager) context.getSystemService(ns);
			// Notifications for a widget use the widget id plus 2 as their id.
			nm.cancel((int) wid+2);
	        
		}
		db.close();
	}
	
	
	
	@Override
	public void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds) {
		// Fetch the note from the database
		WhiteboardDb db = null;
		Cursor c = null;
		try {
			db = new WhiteboardDb(context);
			db.open();
			c = db.fetchNote(appWidgetIds[0]);
		}
		catch (SQLiteException e) {
			Log.w(UPDATE_SERVICE, e.getMessage());
			
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
			// If the database was not open, skip this update; the next one tries again
			return;
		}
		
		// Close anything opened before
		c.close();
		db.close();
		
		// The first display of each widget starts scrolling from the beginning of its note.
		new_note = true;
		Intent updateIntent = new Intent(context, UpdateService.class);
		updateIntent.setAction("com.pelritix.whiteboardpro.AUTO");
		// All ids go to one service call so that AutoUpdate shares a single open database.
		updateIntent.putExtra("com.pelritix.whiteboardpro.ids", appWidgetIds);
		context.startService(updateIntent);
	}
	 
 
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
	    	
	    	// Get action
	    	final String action = intent.getAction();
	    	Bundle e = intent.getExtras();
	    	
	    	// Each action carries its own extras. The MANUAL and HIDE intents send a single id,
	    	// AUTO sends an id array, and the scroll actions send the arrays built in updateViews.
	    	if (action.equals("com.pelritix.whiteboardpro.MANUAL")) {
	    		int wid = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    		ManualUpdate(wid);
	    	}
	    	else if (action.equals("com.pelritix.whiteboardpro.AUTO")) {
	    		int[] appWidgetIds = e.getIntArray("com.pelritix.whiteboardpro.ids");
	    		AutoUpdate(appWidgetIds);
	    	}
	    	else if (action.equals("com.pelritix.whiteboardpro.HIDE")) {
	    		int wid = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    		HideUpdate(wid);
	    	}
	    	else if (action.equals("com.pelritix.whiteboardpro.SCROLLLEFT") || action.equals("com.pelritix.whiteboardpro.SCROLLRIGHT")) {
	    		scrollBoard(intent);
	    	}
	    	else if (action.equals("com.pelritix.whiteboardpro.SCROLLUP") || action.equals("com.pelritix.whiteboardpro.SCROLLDOWN")) {
	    		scroll(intent);
	    	}
	    }
		
		private void ManualUpdate(int wid) {
    		
    		// Fetch the note from the database
    		WhiteboardDb db = new WhiteboardDb(this);
			db.open();
    		Cursor c = db.fetchNote(wid);
    		
    		// Error check that the note actually exists (it should!)
			if (c.getCount() == 0) {
				// Returning here leaves the cursor and database open.
				Toast.makeText(this, "Error M - Please save again.", Toast.LENGTH_LONG).show();
				return;
			}
			
			// Note exists, get the widget properties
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
			String bullet = c.getString(c.getColumnIndexOrThrow("note_backup"));
			int textAlign = c.getInt(c.getColumnIndexOrThrow("text_align"));
			int enableSpeak = c.getInt(c.getColumnIndexOrThrow("enable_speak"));
			int enableAudio = c.getInt(c.getColumnIndexOrThrow("enableAudio"));
			int typeface = c.getInt(c.getColumnIndexOrThrow("typeface"));
			int textStyle = c.getInt(c.getColumnIndexOrThrow("text_style"));
			String alarm = c.getString(c.getColumnIndexOrThrow("alarm"));
			c.close();
			
			// See if this layout is linked to another - if so, supply that wid for the text and marker lists
			SharedPreferences settings = getSharedPreferences("WhiteboardPro", MODE_PRIVATE);
			int link_wid = settings.getInt("LINK_WID_" + wid, -1);
			int wid_use = wid;
			// A linked layout that is not marked primary shows the partner widget's texts,
			// markers, photos and audio. Its own note row still supplies the display settings.
			if (link_wid > -1) {
				int link_size = settings.getInt("LINK_WSIZE_" + wid, 0);
				if (link_size > 0) {
					if (!settings.getBoolean("LINK_PRIMARY_" + wid, false))
						wid_use = link_wid;
				}
			}
			
			// Check for saved photo
			File[] photo = WhiteboardPhotoFragment.getPhotoDirs(wid_use);
			
			// To see which marker is most recent, use the time of the photo
			long time = 0;
			long time_max = 0;
			int index;
			
			// Fetch a marker from the database
			c = db.fetchAllMarker(wid_use);
			c.moveToFirst();
			int ml = c.getCount();
			// Photos are appended after the database markers. mpath holds ml markers followed by
			// the photos, but mids only covers the first ml entries.
			String[] mpath = new String[ml+photo.length];
			int[] mids = new int[ml];
			
			// Save each marker and its id to arrays
			index = 0;
			while (c.isAfterLast() == false) {
				int mid = c.getInt(c.getColumnIndexOrThrow("_id"));
				String name = c.getString(c.getColumnIndexOrThrow("mpath"));
				// Any non-empty alarm string from the note, a marker, a text, an audio file or a
				// photo turns on the alarm icon in updateViews.
				alarm += c.getString(c.getColumnIndexOrThrow("alarm"));
				time = c.getLong(c.getColumnIndexOrThrow("lastEdit"));
				// The marker head is set to the entry with the latest edit time. Photo times are
				// compared against the same maximum below, so the newest item of either kind wins.
				if (time > time_max) {
					SharedPreferences.Editor editor = settings.edit();
	    			editor.putInt("Marker Head" + wid, index);
	    			editor.commit();
	    			time_max = time;
				}
				mpath[index] = name;
				mids[index++] = mid;
				
				c.moveToNext();
			}
			c.close();
			
			// Fetch a text from the database
			c = db.fetchAllText(wid_use);
			c.moveToFirst();
			int tl = c.getCount();
			String[] notes = new String[tl];
			int[] tids = new int[tl];
			
			// Save the last active text field in case we need to update the head to it
			int openText = settings.getInt("TEXT_SELECT_" + wid_use, 0);
			
			// Save each text and its id to arrays
			index = 0;
			while (c.isAfterLast() == false) {
				int tid = c.getInt(c.getColumnIndexOrThrow("_id"));
				String n = c.getString(c.getColumnIndexOrThrow("body"));
				alarm += c.getString(c.getColumnIndexOrThrow("alarm"));
				// The text head is moved to the text field last selected in the editor. If that id
				// is not in the list, the old head is kept, and updateViews clamps it.
				if (tid == openText) {
					SharedPreferences.Editor editor = settings.edit();
	    			editor.putInt("Text Head" + wid, index);
	    			editor.commit();
				}
				notes[index] = n;
				tids[index++] = tid;
				
				c.moveToNext();
			}
			c.close();
			db.close();
			
			// Add all audio files to the alarm string
			File[] audio = WhiteboardRecordFragment.getAudioFiles(wid_use);
			for (index=0; index < audio.length; index++) {
				alarm += WhiteboardRecordFragment.getAudioAlarm(audio[index].getName());
			}
			
			// Add all photo files to the alarm string and the marker list
			for (index=0; index < photo.length; index++) {
				alarm += WhiteboardPhotoFragment.getPhotoAlarm(photo[index].getName());
				// Photos are stored by directory name, without ".png". updateViews and scrollBoard
				// use that missing suffix to show the photo layer instead of a marker.
				mpath[index+ml] = photo[index].getName();
				
				time = WhiteboardPhotoFragment.getPhotoTime(photo[index].getName());
				if (time > time_max) {
					SharedPreferences.Editor editor = settings.edit();
	    			// The head index is offset by ml because photos follow the database markers in
	    			// mpath.
	    			editor.putInt("Marker Head" + wid, index+ml);
	    			editor.commit();
	    			time_max = time;
				}
			}
			
			// Create a new RemoteViews to be updated for our home screen widget
			// Update each of the widgets with the remote adapter
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(wid, updateViews(this, wid, wid_use, notes, tids, color, size, pref, homeEdit, top, 
					scroll, scroll_amount, scrollBy, bullet, textAlign, enableSpeak, enableAudio, typeface, textStyle, mpath, mids,
					path, bpath, alarm));
    	}
		
		
		
		private void AutoUpdate(int[] appWidgetIds) {
			int N = appWidgetIds.length;
	    	final AppWidgetManager manager = AppWidgetManager.getInstance(UpdateService.this);
	    	
	    	// Perform this loop procedure for every widget that belongs to this provider
	    	WhiteboardDb db = new WhiteboardDb(this);
			db.open();
	    	for (int i=0; i < N; i++) {
	    		
	    		// Set the default values for a new note
	    		int appWidgetId = appWidgetIds[i];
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
	    		
	    		// Open the note
	    		Cursor c = db.fetchNote(appWidgetId);
	    		int wid_use = appWidgetId;
	    		
	    		// Get the saved width and height
				SharedPreferences settings = getSharedPreferences("WhiteboardPro", MODE_PRIVATE);
				int width = settings.getInt("Width", 0);
				int height = settings.getInt("Height", 0);
	    		
	    		// Create the note if it does not exist, otherwise get the widget properties
	    		if (c.getCount() == 0) {
	    			
		    		// Create the note with width set to the default 5x5
	    			int wsize = 55;
		    		db.createNote(appWidgetId, wsize);
		    		
		    		
					// Create a new empty text field
					int tid = (int) db.createText(appWidgetId, 0, "New Text");
					// Every new widget starts with one text field holding the app name and a
					// tap-to-edit hint.
					db.updateTextNote(tid, getString(R.string.app_name) + "\n\n" + getString(R.string.tap_to_edit), System.currentTimeMillis());
					
					// Create a .nomedia file in the app folder on external storage
					final File external = Environment.getExternalStorageDirectory();
					final String folder = external + "/WhiteboardPro/";
					// The .nomedia file keeps the media scanner from indexing the app folder. A
					// failure only logs.
					String full = folder + ".nomedia";
					try {
						(new File(full)).createNewFile();
			        	
			        } catch (IOException e) {
			            e.printStackTrace();
			        }
					
					// Get the settings directory listing
					File[] files = WhiteboardUtils.getSettingsDir().listFiles();
					if (files == null) {
						files = new File[0];
					}
					
		    		// Use a settings file on the SD card if one is found, otherwise keep the default values
		    		if (files.length > 0 && width > 0 && height > 0) {
		    			
		    			// Get the first settings file that is found on the SD card
		    			HashMap<String, String> map = SettingsGeneralFrag.getSettingsMap(files[0].getName());
		    			
		    			//----------------------------------------
		    			// ----------- GENERAL SETTINGS ----------
		    			//----------------------------------------
		    			
		    			// -------------- Get values -------------
		    			int wid = appWidgetId; 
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

		    			// Get the board and border settings
		    			int boardColor = SettingsGeneralFrag.getMapInt(map, "BOARD_COLOR_SETTING");
		    			int boardAlpha = SettingsGeneralFrag.getMapInt(map, "BOARD_ALPHA_SETTING");
		    			int borderColor = SettingsGeneralFrag.getMapInt(map, "BORDER_COLOR_SETTING");
						int borderAlpha = SettingsGeneralFrag.getMapInt(map, "BORDER_ALPHA_SETTING");
						int borderRadius = SettingsGeneralFrag.getMapInt(map, "BORDER_RADIUS_SETTING");
		    			int borderThickness = SettingsGeneralFrag.getMapInt(map, "BORDER_THICKNESS_SETTING");
		    			
		    			// Create the board
		    			DrawBoard board = new DrawBoard(this, width, height, wsize, boardColor, boardAlpha, borderRadius, null);
		    			// The board and border are drawn and saved first so their paths can be
		    			// stored with the other settings below.
		    			path = board.save(wid, path);
		    			
		    			// Create border
		    			DrawBorder border = new DrawBorder(this, width, height, wsize, borderColor, borderAlpha, borderRadius, borderThickness);
		    			bpath = border.save(wid, bpath);
		    			
		    			// -------------- Save values ------------
		    			db.updateNote(wid, size);
		    			db.updateNote(wid, color);
		    			db.updateTextAlign(wid, textAlign);
		    			db.updateTop(wid, top);
		    			db.updateEnableSpeak(wid, enableSpeak);
		    			db.updateEnableAudio(wid, enableAudio);
		    			db.updateTypeface(wid, typeface);
		    			db.updateTextStyle(wid, textStyle);
		    			db.updateScroll(wid, scroll);
		    			db.updateScrollAmount(wid, scroll_amount);
		    			db.updateScrollBy(wid, scrollBy);
		    			db.updateScrollDelimiter(wid, bullet);
		    			
		    			// Update the hidden tabs
				    	db.updateHiddenTabs(wid, SettingsGeneralFrag.getMapString(map, "HIDDEN_TAB_SETTING"));
				    	
				    	// Update the orientation
				    	db.updateOrientationLock(wid, SettingsGeneralFrag.getMapString(map, "ORIENTATION_LOCK_SETTING"));
				    	
				    	// -------------- Save values ------------
				    	db.updatePhotoPoint(wid, (SettingsGeneralFrag.getMapInt(map, "PHOTO_POINT_SETTING")));
						db.updateGlobalHide(wid, SettingsGeneralFrag.getMapInt(map, "GLOBAL_HIDE_SETTING"));
		    			db.updateGlobalBackground(wid, SettingsGeneralFrag.getMapInt(map, "GLOBAL_BACKGROUND_SETTING"));
		    			db.updateTempText(wid, SettingsGeneralFrag.getMapInt(map, "TEXT_EDIT_SETTING"));
		    			db.updateTempTextColor(wid, SettingsGeneralFrag.getMapInt(map, "TEXT_EDIT_COLOR_SETTING"));
		    			db.updateSaveButton(wid, SettingsGeneralFrag.getMapInt(map, "SAVE_BUTTON_SETTING"));
		    			db.updateMarkerColor(wid, SettingsGeneralFrag.getMapInt(map, "MARKER_COLOR_SETTING"));
		    			db.updateMarkerSize(wid, SettingsGeneralFrag.getMapInt(map, "MARKER_SIZE_SETTING"));
		    			db.updateDisplayMarkerToggle(wid, SettingsGeneralFrag.getMapInt(map, "MARKER_TOGGLE_SETTING"));
		    			db.updateBoardColor(wid, boardColor);
		    			db.updateBoardAlpha(wid, boardAlpha);
		    			db.updateBorderColor(wid, borderColor);
		    			db.updateBorderAlpha(wid, borderAlpha);
		    			db.updateBorderRadius(wid, borderRadius);
		    			db.updateBorderThickness(wid, borderThickness);
		    			db.updateBoardPath(wid, path);
		    			db.updateBorderPath(wid, bpath);
		    		}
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
					bullet = c.getString(c.getColumnIndexOrThrow("note_backup"));
					textAlign = c.getInt(c.getColumnIndexOrThrow("text_align"));
					enableSpeak = c.getInt(c.getColumnIndexOrThrow("enable_speak"));
					enableAudio = c.getInt(c.getColumnIndexOrThrow("enableAudio"));
					typeface = c.getInt(c.getColumnIndexOrThrow("typeface"));
					textStyle = c.getInt(c.getColumnIndexOrThrow("text_style"));
					alarm += c.getString(c.getColumnIndexOrThrow("alarm"));
					
	    			// See if this layout is linked to another - if so, supply that wid for the text and marker lists
					SharedPreferences settings2 = getSharedPreferences("WhiteboardPro", MODE_PRIVATE);
					int link_wid = settings2.getInt("LINK_WID_" + appWidgetId, -1);
					if (link_wid > -1) {
						int link_size = settings2.getInt("LINK_WSIZE_" + appWidgetId, 0);
						if (link_size > 0) {
							if (!settings2.getBoolean("LINK_PRIMARY_" + appWidgetId, false))
								wid_use = link_wid;
						}
					}
	    		}
	    		
	    		
	    		
	    		// Close the note
				c.close();
	    		
				// Check for saved photo
				File[] photo = WhiteboardPhotoFragment.getPhotoDirs(wid_use);
				
				// To see which marker is most recent, use the time of the photo
				long time = 0;
				long time_max = 0;
				int index;
				
				// Fetch a marker from the database
				c = db.fetchAllMarker(wid_use);
				c.moveToFirst();
				int ml = c.getCount();
				String[] mpath = new String[ml+photo.length];
				int[] mids = new int[ml];
				
				// Save each marker and its id to arrays
				index = 0;
				while (c.isAfterLast() == false) {
					int mid = c.getInt(c.getColumnIndexOrThrow("_id"));
					String name = c.getString(c.getColumnIndexOrThrow("mpath"));
					alarm += c.getString(c.getColumnIndexOrThrow("alarm"));
					time = c.getLong(c.getColumnIndexOrThrow("lastEdit"));
					if (time > time_max) {
						SharedPreferences.Editor editor = settings.edit();
	        			editor.putInt("Marker Head" + appWidgetId, index);
	        			editor.commit();
		    			time_max = time;
					}
					mpath[index] = name;
					mids[index++] = mid;
					
					c.moveToNext();
				}
				c.close();
				
				// Fetch a text from the database
				c = db.fetchAllText(wid_use);
				c.moveToFirst();
				int tl = c.getCount();
				String[] notes = new String[tl];
				int[] tids = new int[tl];
				
				// Save the last active text field in case we need to update the head to it
				int openText = settings.getInt("TEXT_SELECT_" + wid_use, 0);
				
				// Save each text and its id to arrays
				index = 0;
				while (c.isAfterLast() == false) {
					int tid = c.getInt(c.getColumnIndexOrThrow("_id"));
					String n = c.getString(c.getColumnIndexOrThrow("body"));
					alarm += c.getString(c.getColumnIndexOrThrow("alarm"));
					if (tid == openText) {
						SharedPreferences.Editor editor = settings.edit();
	        			editor.putInt("Text Head" + appWidgetId, index);
	        			editor.commit();
					}
					notes[index] = n;
					tids[index++] = tid;
					
					c.moveToNext();
				}
				c.close();
				
				// Add all audio files to the alarm string
				File[] audio = WhiteboardRecordFragment.getAudioFiles(wid_use);
				for (index=0; index < audio.length; index++) {
					alarm += WhiteboardRecordFragment.getAudioAlarm(audio[index].getName());
				}
				
				// Add all photo files to the alarm string and the marker list
				for (index=0; index < photo.length; index++) {
					alarm += WhiteboardPhotoFragment.getPhotoAlarm(photo[index].getName());
					mpath[index+ml] = photo[index].getName();
					
					time = WhiteboardPhotoFragment.getPhotoTime(photo[index].getName());
					if (time > time_max) {
						SharedPreferences.Editor editor = settings.edit();
	        			editor.putInt("Marker Head" + appWidgetId, index+ml);
	        			editor.commit();
		    			time_max = time;
					}
				}
				
				// Update each of the widgets with the remote adapter
				manager.updateAppWidget(appWidgetId, updateViews(this, appWidgetId, wid_use, notes, tids, color, size, pref, homeEdit, top, 
						scroll, scroll_amount, scrollBy, bullet, textAlign, enableSpeak, enableAudio, typeface, textStyle, mpath, mids,
						path, bpath, alarm));
	    	}
	    	db.close();
		}
		
		
		
		// Resets the widget layout to only show the set home screen image
    	private void HideUpdate(int wid) {
    		
    		// Update both layouts
			for (int i=0; i < 2; i++) {
				RemoteViews views;
				
				// Select the correct layout
				if (i == 0)
					views = new RemoteViews(getPackageName(), TOP_LAYOUT);
				else
					views = new RemoteViews(getPackageName(), BOTTOM_LAYOUT);
				
				// Reset the text
				views.setTextViewText(R.id.boardTextLeft, "");
				views.setTextViewText(R.id.boardTextCenter, "");
				
				// Reset all images
				views.setImageViewResource(R.id.markerPaint, R.drawable.drawer_hide);
				views.setImageViewResource(R.id.boardPaint, R.drawable.drawer_hide);
				views.setImageViewResource(R.id.border, R.drawable.drawer_hide);
				views.setViewVisibility(R.id.widgetLoading, View.INVISIBLE);
				
				// Open up the WhiteboardEdit pop-up activity
				Intent wi = new Intent(this, WhiteboardEdit.class);
				wi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				wi.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
				wi.putExtra("com.pelritix.whiteboardpro.pref", 1);
				wi.putExtra("com.pelritix.whiteboardpro.launching", true);
				PendingIntent PI = PendingIntent.getActivity(this, wid, wi, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.widget, PI);
				
				// Update the widget
				AppWidgetManager manager = AppWidgetManager.getInstance(this);
				manager.updateAppWidget(wid, views);
			}
    	}
		
		
		
    	// Return a remote view and set the appropriate onClick listeners
		private RemoteViews updateViews(Context context, int wid, int wid_use, String[] notes, int[] tids, int color, float size,
				int pref, int homeEdit, int top, int scroll, int scroll_amount, int scrollBy, String scrollDelimiter, int textAlign, 
				int enableSpeak, int enableAudio, int typeface, int textStyle,
				String[] mpath, int[] mids, String path, String bpath, String alarm) {
			
			Intent wi;
			
			// Pick the edit activity from the settings
			SharedPreferences settings = getSharedPreferences("WhiteboardPro", MODE_PRIVATE);
			// EDIT_MODE_LAYOUT switches from the combined editor to the separate classic text
			// (pref 0) or paint editor. homeEdit picks the transparent variant.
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
				else
					if (pref == 0)
						wi = new Intent(context, WhiteboardTextClassicTrans.class);
					else
						wi = new Intent(context, WhiteboardPaintClassicTrans.class);
			}
			
			// Save the required ID's
			wi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
			wi.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
			wi.putExtra("com.pelritix.whiteboardpro.launching", true);
			
			// Update the widget on any field click
			PendingIntent PI = PendingIntent.getActivity(context, wid, wi, PendingIntent.FLAG_UPDATE_CURRENT);
        	
        	int layout;
			if (top == 0)
				layout = TOP_LAYOUT;
			else
				layout = BOTTOM_LAYOUT;
			RemoteViews views = new RemoteViews(context.getPackageName(), layout);

			// Path to the marker - default value
        	String marker = "";
        	
        	// A stored head can point past a list that has since shrunk, so it falls back to the
        	// first entry.
        	if (mpath.length == 0)
        		marker = "";
        	else {
	        	int h = settings.getInt("Marker Head" + wid, 0);
	        	if (h >= mpath.length)
	        		h = 0;
	        	marker = mpath[h];
        	}
        	
        	// String for the text - default value
        	String note = "";
        	
        	// Set the text to a text note
			if (notes.length == 0)
				note = "";
			else {
				int h = settings.getInt("Text Head" + wid, 0);
	        	if (h >= notes.length)
	        		h = 0;
	        	note = notes[h];
			}
        	
        	// The part of the note that is shown
        	String notePart = note;
        	
        	// Manually set the values from the initial update calls
        	if (scroll_update) {
        		// This branch runs only right after scroll or scrollBoard rebuilt the views. It
        		// reapplies the saved marker head and note offset so the widget looks as it did
        		// before.
        		int mhead = settings.getInt("Marker Head" + wid, 0);
        		if (mhead < mpath.length)
        			marker = mpath[mhead];
        		int shead = settings.getInt("Note Head" + wid, 0);
        		int nl = note.length();
				// The note offset is clamped to 0..nl-1. On an empty note no substring is taken.
				if (shead < 0)
					shead = 0;
				else if (shead >= nl)
					shead = nl-1;
				if (nl > 0)
					notePart = note.substring(shead, nl);
				scroll_update = false;
        	}
		        	
			String mExt = WhiteboardUtils.getExternalDir();
			// A name containing "/" is a full path. Otherwise it is taken relative to the app's
			// external directory. Names that only exist in internal storage fall through to
			// getFileStreamPath below.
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
				// Set the marker - if there is a photo saved, display it instead
				if (marker.length() > 0 && !marker.contains(".png")) {
					
					// The photo exists
					File mf1 = new File(WhiteboardUtils.getPhotoDir(), marker + "/" + "photo_widget.jpeg");

					// Make the photo visible
					views.setViewVisibility(R.id.widget_photo, View.VISIBLE);
					views.setViewVisibility(R.id.markerPaint, View.GONE);
					
					// Set the images
					views.setImageViewUri(R.id.widget_photo_photo, Uri.parse(mf1.getAbsolutePath()));
					views.setImageViewUri(R.id.widget_photo_points, Uri.parse(
							WhiteboardPhotoFragment.getPhotoWidgetPoints(new File(WhiteboardUtils.getPhotoDir(), marker)).getAbsolutePath()));
					views.setImageViewUri(R.id.widget_photo_drawing, Uri.parse(
							WhiteboardPhotoFragment.getPhotoWidgetDrawing(new File(WhiteboardUtils.getPhotoDir(), marker)).getAbsolutePath()));
				}
				else {
					
					// No photo - make marker visible
					views.setViewVisibility(R.id.markerPaint, View.VISIBLE);
					views.setViewVisibility(R.id.widget_photo, View.GONE);
					
					// Set the value of the marker
			        if (mf.isFile()) {
						Uri u = Uri.parse(mf.getAbsolutePath());

						views.setImageViewUri(R.id.markerPaint, u);
					}
			        else if (marker.length() > 0 && !marker.contains("/")) {
			        	
			        	// The path is just the file name
			        	views.setImageViewUri(R.id.markerPaint, Uri.parse(getFileStreamPath(marker).getAbsolutePath()));
			        }
			        else if (marker.length() == 0)
			        	views.setImageViewResource(R.id.markerPaint, R.drawable.drawer_hide);
				}
				
				// Set the value of the image background
		        if (bf.isFile()) {
					Uri ub = Uri.parse(bf.getAbsolutePath());
					views.setImageViewUri(R.id.boardPaint, ub);
					
					Uri ubr = Uri.parse(brf.getAbsolutePath());
					views.setImageViewUri(R.id.border, ubr);
				}
		        else if (path.length() > 0 && !path.contains("/") && !bpath.contains("/")) {
		        	
		        	// The path is just the file name
		        	views.setImageViewUri(R.id.boardPaint, Uri.parse(getFileStreamPath(path).getAbsolutePath()));
		        	views.setImageViewUri(R.id.border, Uri.parse(getFileStreamPath(bpath).getAbsolutePath()));
		        }
		        else if (path.length() == 0 && bpath.length() == 0)
		        	views.setImageViewResource(R.id.boardPaint, DEFAULT_BOARD);
			}
			catch (Exception e) {
				Log.w("updateViews", "Marker/Board/Border: " + e);
			}
			
			// Set the multi-line text field
			int id;
			// textAlign 0 shows the centred field, 1 the left field and any other value the right
			// field. The chosen id is passed to the scroll intents so they update the same view.
			if (textAlign == 0) {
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
			
			// Set the text of the note
			views.setTextViewText(id, getFormattedString(notePart, textStyle, typeface));
			views.setTextColor(id, color);
			views.setFloat(id, "setTextSize", size);
			
        	// Register an onClickListener
	        views.setOnClickPendingIntent(R.id.widget, PI);
	        views.setOnClickPendingIntent(R.id.button_placeholder, PI);
	        
	        // Add widget to the map
	        rv.put(new Integer(wid), views);
    		
			// Enable the scroll buttons if selected
			if (scroll == 1) {
				// Make the scroll buttons visible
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
				// Up and down share the widget id as request code but differ in action, so they
				// are separate PendingIntents. FLAG_CANCEL_CURRENT replaces the old notes array
				// carried in the extras.
				PendingIntent SUPI = PendingIntent.getService(context, wid, suwi, PendingIntent.FLAG_CANCEL_CURRENT);
				views.setOnClickPendingIntent(R.id.scrollUp, SUPI);
				
				// Down button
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
				
				// See if we should show guidance
				int gU = 0;
				int gD = 0;
				if (settings.getBoolean("GUIDANCE_SCROLL", false)) {
					gU = R.drawable.guidance_up;
					gD = R.drawable.guidance_down;
				}
				// A resource of 0 clears the image, so the buttons stay tappable but show no
				// guidance.
				views.setInt(R.id.scrollUp, "setImageResource", gU);
				views.setInt(R.id.scrollDown, "setImageResource", gD);
			}
			else {
				// Make the scroll buttons invisible
				views.setViewVisibility(R.id.scrollUp, View.INVISIBLE);
				views.setViewVisibility(R.id.scrollDown, View.INVISIBLE);
			}
			
			// Enable the speech button
			if (enableSpeak == 1) {
				
				// Create an intent to launch the voice recognition
				Intent speak = new Intent(context, VoiceRecognition.class);
        		speak.setAction("com.pelritix.whiteboardpro.SPEAK");
        		speak.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
        		speak.putExtra("com.pelritix.whiteboardpro.wid_use", wid_use);
        		speak.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
        		speak.putExtra("com.pelritix.whiteboardpro.note", note);
        		
        		PendingIntent speakPI = PendingIntent.getActivity(context, wid, speak, PendingIntent.FLAG_UPDATE_CURRENT);
        		views.setOnClickPendingIntent(R.id.speak, speakPI);
        		
        		// See if guidance is set and draw correct graphic
        		int gS = 0;
        		if (settings.getBoolean("GUIDANCE_SPEECH", false))
        			gS = R.drawable.guidance_speech;
        		views.setInt(R.id.speak, "setImageResource", gS);
			}
			else
				views.setOnClickPendingIntent(R.id.speak, PI);
			
			// Enable the audio button
			if (enableAudio == 1) {
				
				// Create an intent to open the audio dialog
				Intent audio = new Intent(context, DialogActivity.class);
        		audio.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
        		audio.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
        		
        		PendingIntent audioPI = PendingIntent.getActivity(context, wid, audio, 0);
        		views.setOnClickPendingIntent(R.id.audio_note, audioPI);
        		
        		// See if guidance is set and draw correct graphic
        		int gA = 0;
        		if (settings.getBoolean("GUIDANCE_AUDIO", false))
        			gA = R.drawable.guidance_record;
        		views.setInt(R.id.audio_note, "setImageResource", gA);
			}
			else
				views.setOnClickPendingIntent(R.id.audio_note, PI);
			
			// See if an audio file is saved
			if (settings.getBoolean("AUDIO_ICON", true) && WhiteboardRecordFragment.getAudioFiles(wid_use).length > 0) {
				views.setViewVisibility(R.id.audio_note_saved, View.VISIBLE);
			}
			else {
				views.setViewVisibility(R.id.audio_note_saved, View.GONE);
			}
			
			// Apply any alarm settings and see if we show the notification icon
			if (alarm.length() > 0) {
				
				if (settings.getBoolean("ALARM_ICON", true))
					views.setViewVisibility(R.id.alarm_active, View.VISIBLE);
				else
					views.setViewVisibility(R.id.alarm_active, View.GONE);
			}
			else
				views.setViewVisibility(R.id.alarm_active, View.GONE);
			
			// --------------- SCROLL BUTTONS -------------------------------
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
			
			// Right button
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
			
			// Check if we show guidance
			int gL = 0;
    		int gR = 0;
    		if (settings.getBoolean("GUIDANCE_MARKER", false)) {
    			gL = R.drawable.guidance_left;
    			gR = R.drawable.guidance_right;
    		}

			// Set the resource
			views.setInt(R.id.scrollLeft, "setImageResource", gL);
			views.setInt(R.id.scrollRight, "setImageResource", gR);

		    return views;
		}
		
		
		
		// Scrolls the note
		private void scroll(Intent i) {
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
	    	
			// With no text fields there is nothing to scroll, so the press is ignored.
			if (notes.length != 0) {
				
				// "NL" stands for a newline delimiter
				if (scrollDelimiter.equals("NL")) {
	    			scrollDelimiter = "\n";
	    		}
				
				// The remote views map is static, so it is empty after the process is recreated.
				// ManualUpdate refills it before rv.get below. scroll_update makes updateViews
				// restore the saved heads.
				if (!rv.containsKey(wid)) {
	    			
	    			// The saved remote views are gone, so refresh them
	    			scroll_update = true;
	    			ManualUpdate(wid);
	    		}
				
				// Fetch the scrolling variables
	    		SharedPreferences settings = getSharedPreferences("WhiteboardPro", MODE_PRIVATE);
	        	int index = settings.getInt("Note Head" + wid, 0);
	        	// The text head selects which note in the array is being scrolled, and the note
	        	// head is the character offset within that note. Both are per widget id, not per
	        	// wid_use.
	        	int thead = settings.getInt("Text Head" + wid, 0);
	        	if (thead >= notes.length)
	        		thead = 0;
	        	String note = notes[thead];

	        	int nl = note.length();
	        	
	        	// A new note was shown, so start scrolling from its beginning
	        	if (new_note) {
	        		index = 0;
	        		new_note = false;
	        	}

	        	// Scrolling by some number of characters
	    		if (scrollBy == 0) {
	            	// In character mode each press moves by scroll_amount. For example, with
	            	// amount 30, index 25 and an up press, the index becomes -5, and the clamp
	            	// below sets it back to 0.
	            	if (dir == 0)		 // up arrow
	            		index -= scroll_amount;
	            	else				// down arrow
	            		index += scroll_amount;
	            }
	    		
	    		// Scrolling by some delimiter
	    		else {
	    			int idx;

	    			// In delimiter mode the index jumps to the previous or next delimiter. For
	    			// example, with note "ab\ncd\nef" and delimiter "\n", a down press from 0
	    			// finds "\n" at offset 1 of "b\ncd\nef". That gives index 2, and the newline
	    			// step below makes it 3, so "cd\nef" is shown. An up press from 3 first steps
	    			// back to 2. No "\n" lies in "ab", so the index returns to 0.
	    			if (dir == 0) {		// up arrow
	    				
	    				// Decrement the index by one if we are on a newline character
	    				if (scrollDelimiter.equals("\n") && index > 0)
	    					index--;
	    				
	    				// See if there is another delimiter to find before the initial starting place
	    				idx = note.substring(0, index).lastIndexOf(scrollDelimiter);
	            		if (idx != -1)
	            			index = idx;
	            		else
	            			index = 0;
	            	}
	            	else {				// down arrow
	            		
	            		// See if we at the end of the string
	            		if (index < nl)
	            			idx = note.substring(index+1, nl).indexOf(scrollDelimiter);
	            		else
	            			idx = -1;
	            		if (idx != -1)
	            			index += idx + 1;
	            		else
	            			index = nl+1;
	            	}
	    			
	    			// Increment the index by one if the delimiter is a newline character
	    			if (scrollDelimiter.equals("\n") && index != 0)
						index++;
	            }
	    		
	    		String n;
	    		
	    		// The index is kept in 0..nl, so the stored note head is always a valid substring
	    		// start the next time.
	    		if (index < 0) {
	    			index = 0;
	    			n = note.substring(index, nl);
	    		}
	    		else if (index >= nl) {
	    			n = "";
	    			index = nl;
	    		}
	    		else
	    			n = note.substring(index, nl);
	    		
	    		// Update the widget
            	RemoteViews v = rv.get(new Integer(wid));
            	v.setTextViewText(id, getFormattedString(n, textStyle, typeface));
            	AppWidgetManager manager = AppWidgetManager.getInstance(this);
            	manager.updateAppWidget(wid, v);
            	
            	// Save the new index
            	SharedPreferences.Editor editor = settings.edit();
		    	editor.putInt("Note Head" + wid, index);
		    	editor.commit();
			}
		}
		
		
		
		// Scrolls through all available images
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
	    	
			// Fetch the marker head
			if (!rv.containsKey(wid)) {
				ManualUpdate(wid);
			}
			SharedPreferences settings = getSharedPreferences("WhiteboardPro", MODE_PRIVATE);
	        int thead = settings.getInt("Text Head" + wid, 0);
	        int mhead = settings.getInt("Marker Head" + wid, 0);
	        int tlength = notes.length;
	        int mlength = mpath.length;
	        
	        // Left or right arrow
        	if (dir == 0) {	// left arrow
        		// Find the previous marker and text
        		thead -= 1;
        		// The text and marker heads each wrap around independently. With 3 texts and 5
        		// markers, a left press from head 0 goes to text 2 and marker 4.
        		if (thead < 0 || thead >= tlength)
        			thead = tlength-1;
        		
        		mhead -= 1;
        		if (mhead < 0)
        			mhead = mlength-1;
        	}
        	else {			// right arrow
        		
        		// Find the next marker and text
        		thead += 1;
        		// On a right press, each head wraps back to 0 after its last entry.
        		if (thead >= tlength)
        			thead = 0;
        		
        		mhead += 1;
        		if (mhead >= mlength)
        			mhead = 0;
        	}
        	
        	// Get the saved remote views
        	RemoteViews v = rv.get(new Integer(wid));
        	
        	// Set the marker - if there is a photo saved, display it instead
        	if (mlength > 0) {
        		String path = mpath[mhead];
        		String mExt = WhiteboardUtils.getExternalDir();
				if (path.contains("/"))
					mExt = "";
        		File mf = new File(mExt, path);
        		
        		// Any entry without ".png" is treated as a photo directory name.
        		if (!path.contains(".png")) {
        			
        			// The photo exists
					File mf1 = new File(WhiteboardUtils.getPhotoDir(), path + "/" + "photo_widget.jpeg");
					
					// Make the photo visible
					v.setViewVisibility(R.id.widget_photo, View.VISIBLE);
					v.setViewVisibility(R.id.markerPaint, View.GONE);
					
					// Set the images
					v.setImageViewUri(R.id.widget_photo_photo, Uri.parse(mf1.getAbsolutePath()));
					v.setImageViewUri(R.id.widget_photo_points, Uri.parse(
							WhiteboardPhotoFragment.getPhotoWidgetPoints(new File(WhiteboardUtils.getPhotoDir(), path)).getAbsolutePath()));
					v.setImageViewUri(R.id.widget_photo_drawing, Uri.parse(
							WhiteboardPhotoFragment.getPhotoWidgetDrawing(new File(WhiteboardUtils.getPhotoDir(), path)).getAbsolutePath()));
        		}
        		else {
        			// No photo - make marker visible
					v.setViewVisibility(R.id.markerPaint, View.VISIBLE);
					v.setViewVisibility(R.id.widget_photo, View.GONE);
					
					// Set the value of the marker
        			try {
				        if (mf.isFile()) {
							Uri u = Uri.parse(mf.getAbsolutePath());

							v.setImageViewUri(R.id.markerPaint, u);
						}
				        else if (path.length() > 0 && !path.contains("/")) {
				        	
				        	// The path is just the file name
				        	v.setImageViewUri(R.id.markerPaint, Uri.parse(getFileStreamPath(path).getAbsolutePath()));
				        }
					}
					catch (Exception e) {
						Log.w("markerScroll", "Marker: " + e);
					}
        		}
        	}
        	
        	// Set the text to a text note
			if (tlength > 0) {
				v.setTextViewText(id, getFormattedString(notes[thead], textStyle, typeface));
			}
    	    
        	// Update the widget
        	AppWidgetManager manager = AppWidgetManager.getInstance(this);
        	manager.updateAppWidget(wid, v);
        	
        	// Save the new index
        	SharedPreferences.Editor editor = settings.edit();
			// Heads are only saved for lists that are not empty. That way a wrap on an empty list,
			// which gives -1, is never stored.
			if (tlength > 0) {
				editor.putInt("Text Head" + wid, thead);
				editor.putInt("TEXT_SELECT_" + wid, tids[thead]);
			}
			if (mlength > 0) {
				editor.putInt("Marker Head" + wid, mhead);
				// Photo entries have no marker id, so MARKER_SELECT is only written for database
				// markers.
				if (mhead < mids.length)
					editor.putInt("MARKER_SELECT_" + wid, mids[mhead]);
			}
    		editor.commit();
    		// The next vertical scroll starts at the top of the newly shown note.
    		new_note = true;
		}
    	
    	/**
    	 * Both spans cover the whole string. textStyle 0 is normal and anything else is bold.
    	 * Typeface 0 is "normal", 1 is "monospace" and anything else is "serif".
    	 */
    	private SpannableString getFormattedString(String note, int textStyle, int typeface) {
			int nl = note.length();
			SpannableString s = new SpannableString(note);
			
			// Add the style (bold/normal)
			if (textStyle == 0)
				s.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0, nl, 0);
			else
				s.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, nl, 0);
			
			// Add the typeface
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
