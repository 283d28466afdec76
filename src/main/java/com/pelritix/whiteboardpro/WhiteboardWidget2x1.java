/*
 * Drives a home-screen note widget: the provider takes system and app broadcasts and forwards each
 * request to UpdateService. The service loads the note's settings, drawn markers, photos, text
 * entries, audio files and alarm flags, then builds RemoteViews and pushes them through
 * AppWidgetManager. updateViews wires the buttons to PendingIntents that either come back into the
 * same service for scrolling and browsing or open an editing, voice or audio activity. The static
 * rv map, the scroll_update and new_note flags and the per-widget "Note Head", "Text Head" and
 * "Marker Head" preferences carry position state between separate service calls.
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
 * Provider callbacks run on the main thread, so they only read intent extras, do short database
 * work or delete files, and leave view building to UpdateService.
 */
public class WhiteboardWidget2x1 extends AppWidgetProvider {
	
    /**
     * Used as the worker-thread name passed to IntentService and as the log tag in onUpdate.
     */
    static final String UPDATE_SERVICE = "WhiteboardWidget2x1$UpdateService";    
    
    /**
     * Size code sent as the "wsize" extra with every activity launch and stored with a newly
     * created note.
     */
    static final int WIDGET_SIZE = 21;
    /**
     * Drawable shown as the board when a note has neither a board path nor a border path.
     */
    static final int DEFAULT_BOARD = R.drawable.widget_bkg;
    /**
     * Layout used when the note's "top" column is 0; any other value selects BOTTOM_LAYOUT.
     */
    static final int TOP_LAYOUT = R.layout.widget;
    static final int BOTTOM_LAYOUT = R.layout.widget_bottom;
    
    /**
     * Last RemoteViews built per widget id. scroll and scrollBoard edit these cached views instead
     * of rebuilding them. The map lives only as long as the process, which is why both methods
     * call ManualUpdate when the id is missing.
     */
    public static Map<Integer,RemoteViews> rv = new HashMap<Integer,RemoteViews>();
    /**
     * Set by scroll just before it calls ManualUpdate, so that updateViews restores the saved
     * scroll offset and marker position instead of starting at the top; updateViews clears it
     * again.
     */
    public static boolean scroll_update = false;
    /**
     * Set whenever the shown text may have changed (manual update, automatic update, browsing to
     * another entry). The next vertical scroll then starts counting from offset 0 and clears the
     * flag.
     */
    public static boolean new_note = false;
    
    /**
     * Routes the app's custom update and hide broadcasts to UpdateService and handles widget
     * deletion itself; every other action goes to AppWidgetProvider.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
       final String action = intent.getAction();
       if (action.equals("com.pelritix.whiteboardpro.UPDATE_WIDGET")) {
          // A custom broadcast without a widget id extra falls back to INVALID_APPWIDGET_ID and is
          // ignored. A broadcast with no extras at all makes getExtras() return null.
          int extra = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    	  if (extra != AppWidgetManager.INVALID_APPWIDGET_ID) {
    		  // Set before the service starts, so the first scroll after the rebuild begins at the
    		  // top of the text.
    		  new_note = true;
    		  Intent i = new Intent(context,UpdateService.class);
    		  i.setAction("com.pelritix.whiteboardpro.MANUAL");
    		  i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, extra);
    		  context.startService(i);
    	  }
       }
       else if (action.equals("com.pelritix.whiteboardpro.HIDE_WIDGET")) {
          int extra = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    	  if (extra != AppWidgetManager.INVALID_APPWIDGET_ID) {
    		  Intent i = new Intent(context,UpdateService.class);
    		  i.setAction("com.pelritix.whiteboardpro.HIDE");
    		  i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, extra);
    		  context.startService(i);
    	  }
       }
       else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
   	        int appWidgetId = intent.getExtras().getInt(
   	                AppWidgetManager.EXTRA_APPWIDGET_ID,
   	                AppWidgetManager.INVALID_APPWIDGET_ID);
   	        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
   	            this.onDeleted(context, new int[] { appWidgetId });
   	        }
   	    }
       else {
           // Standard update broadcasts reach onUpdate through this call.
           super.onReceive(context, intent);
       }
    }
    
    /* delete selected notes */
 	@Override
 	public void onDeleted(Context c, int[] ids) { 		
		// Removes everything stored for each widget id: board and border images, the original
		// image, photos, audio, markers, checklists, text entries, link and position preferences,
		// and its notification. One database connection is shared by the whole loop and closed at
		// the end.
		WhiteboardDb db = new WhiteboardDb(c);
		db.open();
		
 		for (int i=0;i<ids.length;i++) {
 			int wid = ids[i];
 			
 			/* delete info of this note */
 			Cursor cno = db.fetchNote(wid);
 			// An id with no note row ends the method at once, closing the cursor and database. Ids
 			// after it in the array are not processed.
 			if (cno.getCount() == 0) {
 				cno.close();
 				db.close();
 				return;
 			}
 	    	String path = cno.getString(cno.getColumnIndexOrThrow("path"));
 	    	String bpath = cno.getString(cno.getColumnIndexOrThrow("bpath"));
 	    	// Files can sit either in external storage or in app-internal storage, so both
 	    	// locations are cleared for the board and the border.
 	    	WhiteboardUtils.deleteExternalFile(path);
 	    	WhiteboardUtils.deleteExternalFile(bpath);
 	    	WhiteboardUtils.deleteInternalFile(c, path);
 	    	WhiteboardUtils.deleteInternalFile(c, bpath);
 	    	WhiteboardUtils.deleteExternalFile("Orig_Image_" + wid + ".png");
 	    	
 	    	/* delete info of photos for this note */
 	    	db.deleteAllPhoto(wid);
 	    	// Photo rows are removed from the database first, then the photo files on disk.
 	    	WhiteboardPhotoFragment.deleteAllPhoto(wid);
 	    	
 	    	/* delete info of audio notes for this note */
 	    	WhiteboardRecordFragment.deleteAllAudio(wid);
 	    	
 	    	// Only the note row goes here. Marker rows are read afterwards by widget id, so their
 	    	// files can still be found and deleted before deleteAllMarker removes the rows.
 	    	db.deleteNote(wid);
 	    	cno.close();
 	    	
 	    	/* delete info of all markers for this note */
 			Cursor cm = db.fetchAllMarker(wid);
 			// The marker loop walks every row, deleting each marker image from both external and
 			// internal storage; an empty cursor is already past the end and skips the loop.
 			cm.moveToFirst();
 			while (!cm.isAfterLast()) {
 	 	    	String mpath = cm.getString(cm.getColumnIndexOrThrow("mpath"));
 		    	WhiteboardUtils.deleteExternalFile(mpath);
 		    	WhiteboardUtils.deleteInternalFile(c, mpath);
 				cm.moveToNext();
 			}
 			db.deleteAllMarker(wid);
 			
 	    	/* delete info of all checklists for this note */
 	    	db.deleteALLChecklist(wid);
 			/* delete info of all text notes for this note */
 	    	db.deleteAllText(wid);
 	    	
 			cm.close();
 	    	
 			/* delete link wid for this note if it exists */
 	    	SharedPreferences settings = c.getSharedPreferences("WhiteboardPro", 0);
 	    	SharedPreferences.Editor editor = settings.edit();
 	    	// A linked pair stores LINK_WID_, LINK_WSIZE_ and LINK_PRIMARY_ under both ids. All
 	    	// six keys are removed, so the surviving widget no longer redirects to the deleted
 	    	// one.
 	    	int link_wid = settings.getInt("LINK_WID_" + wid,-1);
 	    	if (link_wid > -1) {
 	    		int link_wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
 	    		editor.remove("LINK_WID_" + wid);
 	    		editor.remove("LINK_WID_" + link_wid);
 	    		editor.remove("LINK_WSIZE_" + wid);
 	    		editor.remove("LINK_WSIZE_" + link_wid);
 	    		editor.remove("LINK_PRIMARY_" + wid);
 	    		editor.remove("LINK_PRIMARY_" + link_wid);
 	    		// The surviving partner is redrawn with its own size code so it drops the shared
 	    		// content; a stored size of 0 skips the redraw.
 	    		if (link_wsize > 0)
 	    			WhiteboardUtils.updateWidgets(c, link_wid, link_wsize);
 	    	}
 	    	
 	    	/* delete settings for this note */
 	    	editor.remove("Note Head" + wid);
 	    	editor.remove("Text Head" + wid);
 	    	editor.remove("TEXT_SELECT_" + wid);
 	    	editor.remove("Marker Head" + wid);
 	    	editor.remove("MARKER_SELECT_" + wid);
 	    	editor.remove("GLOBAL_EDIT_" + wid);
 	    	// One commit holds both the link removals and the per-widget position keys above.
 	    	editor.commit();
 	    	
 	 	    /* remove notifications that are associated with this note */
 	 	    String ns = Context.NOTIFICATION_SERVICE;
 	 	    NotificationManager nm = (NotificationManager) c.getSystemService(ns);
 	 	    // The notification for a widget is identified by its id offset by 2, so any code that
 	 	    // posts one must use the same offset for this cancel to match.
 	 	    nm.cancel(wid + 2);
 		}
 		db.close();
	}
 	
 	/* check and process widget updates */
 	@Override
 	public void onUpdate(Context context, AppWidgetManager m, int[] ids) {
 		/* first check to see if this is an existing widget */
		WhiteboardDb db = null;
		Cursor c = null;
		// The query for the first id only probes the database. A SQLiteException is logged and the
		// whole update is dropped, while a successful cursor is closed unread.
		try {
 			db = new WhiteboardDb(context);
 			db.open();
 			c = db.fetchNote(ids[0]);
 		} catch (SQLiteException se) {
 			Log.w(UPDATE_SERVICE,se.getMessage());
 			if (c != null)
 				c.close();
 			if (db != null)
 				db.close();
 			// On a SQLite failure this update is skipped; the next update tries again.
 			return;
 		}
 		c.close();
 		db.close();
 		
 		/* schedule an automatic update for this widget */
 		new_note = true;
 		Intent i = new Intent(context, UpdateService.class); 
 	    i.setAction("com.pelritix.whiteboardpro.AUTO");
 	    // All ids from the broadcast go to the service in one intent, and AutoUpdate handles them
 	    // in a single pass.
 	    i.putExtra("com.pelritix.whiteboardpro.ids", ids);
 	    context.startService(i);
 	}
 	
 	/* separate thread to check and update widgets */
 	public static class UpdateService extends IntentService {
 		
 		/**
 		 * IntentService handles queued intents one at a time on one worker thread. Because of
 		 * this, the static rv map and flags are never touched by two service calls at once, and
 		 * the provider can return immediately.
 		 */
 		public UpdateService() {
 			super(UPDATE_SERVICE);
 		}
 		
 		@Override
 		public void onCreate() {
 			super.onCreate();
 		}
 	
 		@Override
 		public void onHandleIntent(Intent intent) {
 			String action = intent.getAction();
 			Bundle extras = intent.getExtras();
 			if (action.equals("com.pelritix.whiteboardpro.MANUAL")) {
				// A missing widget id becomes 0 rather than INVALID_APPWIDGET_ID.
				int wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
 				ManualUpdate(wid);
 			}
 			else if (action.equals("com.pelritix.whiteboardpro.AUTO")) {
 				int[] ids = extras.getIntArray("com.pelritix.whiteboardpro.ids");
 				AutoUpdate(ids);
 			}
 			else if (action.equals("com.pelritix.whiteboardpro.HIDE")) {
				int wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
 				HideUpdate(wid);
 			}
 			else if (action.equals("com.pelritix.whiteboardpro.SCROLLLEFT") || 
 					 action.equals("com.pelritix.whiteboardpro.SCROLLRIGHT")) {
 				// Left and right browse through texts and markers; up and down scroll within the
 				// current text.
 				scrollBoard(intent);
 			}
 			else if (action.equals("com.pelritix.whiteboardpro.SCROLLUP") || 
 					 action.equals("com.pelritix.whiteboardpro.SCROLLDOWN")) 
 				scroll(intent);
 		}
 		
 		/* handle textNote widget update */
 		private void ManualUpdate(int wid) {
 			// Rebuilds one widget from its stored note. Header settings come from wid itself,
 			// while markers, photos, texts and audio come from wid_use, which is the partner
 			// widget when wid is the non-primary half of a link. Position preferences are written
 			// under wid.
 			WhiteboardDb db = new WhiteboardDb(this);									
 			db.open();
			Cursor c = db.fetchNote(wid);
			// With no note row, only a toast is shown; the cursor and database stay open on this
			// path.
			if (c.getCount() == 0) {
				Toast.makeText(this, "Error M - Please save again.", Toast.LENGTH_LONG).show();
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
		    	// The note_backup column is passed on as the scroll delimiter used by scroll.
		    	String bullet = c.getString(c.getColumnIndexOrThrow("note_backup"));
		    	int textAlign = c.getInt(c.getColumnIndexOrThrow("text_align"));
		    	int enableSpeak = c.getInt(c.getColumnIndexOrThrow("enable_speak"));
		    	int enableAudio = c.getInt(c.getColumnIndexOrThrow("enableAudio"));
		    	int typeface = c.getInt(c.getColumnIndexOrThrow("typeface"));
		    	int textStyle = c.getInt(c.getColumnIndexOrThrow("text_style"));
		    	String alarm = c.getString(c.getColumnIndexOrThrow("alarm"));
		    	c.close();
		    	
		    	// wid_use switches to the linked id only when a link exists, its stored size is
		    	// positive and wid is not marked primary; otherwise the widget shows its own
		    	// content.
		    	int wid_use = wid;
		    	SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
	    		int link_wid = settings.getInt("LINK_WID_" + wid,-1);
	    		if (link_wid > -1) {
	    			int link_wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
	    			if (link_wsize > 0) {
	    				if (!settings.getBoolean("LINK_PRIMARY_" + wid, false)) 
	    					wid_use = link_wid;
	    			}
	    		}
	    		
		    	// Photo directories are read before the marker query because they size mpath
		    	// together with the marker count.
		    	File photo[] = WhiteboardPhotoFragment.getPhotoDirs(wid_use);
		    	long time_max = 0;
		    	
		    	Cursor cm = db.fetchAllMarker(wid_use);
				cm.moveToFirst();
	    		int ml = cm.getCount();
	    		// mpath holds drawn markers in [0, ml) followed by photo names in [ml, ml +
	    		// photos). mids has only ml slots, so a position past ml in mpath has no marker
	    		// id.
	    		String mpath[] = new String[photo.length + ml];
	    		int mids[] = new int[ml];
	    		int index = 0;
				while (!cm.isAfterLast()) {
					int mid = cm.getInt(cm.getColumnIndexOrThrow("_id"));
					String p = cm.getString(cm.getColumnIndexOrThrow("mpath"));
					// Alarm fields from the note, every marker, text, audio file and photo are
					// concatenated. updateViews only tests whether the result is non-empty.
					alarm += cm.getString(cm.getColumnIndexOrThrow("alarm"));
					long time = cm.getLong(cm.getColumnIndexOrThrow("lastEdit"));							
					// "Marker Head" ends at the most recently edited item across markers and
					// photos, because time_max carries over into the photo loop. Example: markers
					// edited at 100 and 300 and a photo at 200 give head 1.
					if (time > time_max) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Marker Head" + wid, index);
						editor.commit();
						time_max = time;
					}
					mpath[index] = p;
					mids[index] = mid;
					cm.moveToNext();
					index++;
				}							
				cm.close();
				
				Cursor ct = db.fetchAllText(wid_use);
				ct.moveToFirst();
				int tl = ct.getCount();
				String notes[] = new String[tl];
				int tids[] = new int[tl];
				// The entry id saved as the widget's open text. When no entry matches it, "Text
				// Head" keeps its old value, and updateViews resets an out-of-range value to 0.
				int openText = settings.getInt("TEXT_SELECT_" + wid_use, 0);
				index = 0;
				while (!ct.isAfterLast()) {
					int tid = ct.getInt(ct.getColumnIndexOrThrow("_id"));
					String n = ct.getString(ct.getColumnIndexOrThrow("body"));
					alarm += ct.getString(ct.getColumnIndexOrThrow("alarm"));
					// The open-text id is looked up under wid_use, while the resulting position is
					// stored under wid.
					if (tid == openText) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Text Head" + wid, index);
						editor.commit();
					}
		    		notes[index] = n;
		    		tids[index] = tid;
					ct.moveToNext();
					index++;
				}				
				ct.close();
				db.close();
				
				// Audio files add only their alarm markers; the audio icon itself is decided in
				// updateViews.
				File audio[] = WhiteboardRecordFragment.getAudioFiles(wid_use);
				for (index=0;index<audio.length;index++) {
					alarm += WhiteboardRecordFragment.getAudioAlarm(audio[index].getName());
		    	}
				
				for (index=0;index<photo.length;index++) {
					alarm += WhiteboardPhotoFragment.getPhotoAlarm(photo[index].getName());
					// Photos are identified by their directory name; updateViews tells them apart
					// from markers by the missing ".png".
					mpath[index + ml] = photo[index].getName();
					long time = WhiteboardPhotoFragment.getPhotoTime(photo[index].getName());
					if (time > time_max) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Marker Head" + wid, index + ml);
						editor.commit();
						time_max = time;
					}
				}
				
				// The database is already closed here; building the views reads only files and
				// preferences.
				AppWidgetManager manager = AppWidgetManager.getInstance(this);
				manager.updateAppWidget(wid, updateViews(this, wid, wid_use, notes, tids, color, size, pref, 
							homeEdit, top, scroll, scroll_amount, scrollBy, bullet, textAlign, enableSpeak, 
							enableAudio, typeface, textStyle, mpath, mids, path, bpath, alarm));
			}
		}
 		
 		/* handle textNote automatic update */
 		private void AutoUpdate(int[] ids) {			 
			// Builds the views for each id using one shared database connection. A widget with no
			// note row is created first, with a starter text entry and, when a settings profile
			// and the widget size are known, that profile's values and board and border images. An
			// existing widget reads its stored values instead.
			final int N = ids.length;
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
		    WhiteboardDb db = new WhiteboardDb(this);									
		    db.open();
		
			for (int i=0; i<N; i++) {
				int appWidgetId = ids[i];
				// Starting values for a brand-new widget; one with a stored note overwrites them
				// from its row.
				int color = Color.BLACK;
				float size = 14;
				int pref = 0;
				int homeEdit = 0;
				int top = 0;
				int scroll = 0;
				// Defaults used only for a new widget when no saved settings profile is applied;
				// an existing note's saved values replace them below.
				int scroll_amount = 30;
				int scrollBy = 0;
				String bullet = "\u2022";
				int textAlign = 0;
				int enableSpeak = 0;
				int enableAudio = 0;
				int typeface = 0;
				int textStyle = Typeface.BOLD;
				String path = "";
				String bpath = "";
				String alarm = "";
			    Cursor c = db.fetchNote(appWidgetId);
			    int wid_use = appWidgetId;
			    SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
			    // Width and height come from preferences. While either is 0, no settings profile
			    // is applied and no board bitmaps are drawn.
			    int width = settings.getInt("Width", 0);
	    		int height = settings.getInt("Height", 0);
		    	// No note row means a newly placed widget. It gets a note of this size, plus one
		    	// text entry whose body is the app name and an edit hint.
		    	if (c.getCount() == 0) {
		    		db.createNote(appWidgetId, WIDGET_SIZE);
		    		// createText returns the new row id as a long; the cast keeps it as an int for
		    		// updateTextNote.
		    		int tid = (int) db.createText(appWidgetId, 0, "New Text");
		    		db.updateTextNote(tid, this.getString(R.string.app_name) + "\n\n" + this.getString(R.string.tap_to_edit), System.currentTimeMillis());
		    		
		    		/* keep the media scanner out of the app directory */
					File sd = Environment.getExternalStorageDirectory();
					String wbp_dir = sd + "/WhiteboardPro/";
					String nomedia_dir = wbp_dir + ".nomedia";
					try {
						new File(nomedia_dir).createNewFile();
					} catch (IOException e) {				    							
						e.printStackTrace();
					}
					
		    		/* use default settings if available and the widget size is known */
					File dirs[] = WhiteboardUtils.getSettingsDir().listFiles();
					// listFiles returns null when the settings directory is missing or unreadable,
					// so it is treated as empty.
					if (dirs == null)
						dirs = new File[0];
					if (dirs.length > 0 && width > 0 && height > 0) {
						// Only the first file listed is used as the profile; listFiles gives no
						// guaranteed order.
						HashMap<String,String> map = SettingsGeneralFrag.getSettingsMap(dirs[0].getName());
						color = SettingsGeneralFrag.getMapInt(map,"TEXT_COLOR_SETTING");
						size = SettingsGeneralFrag.getMapFloat(map,"TEXT_SIZE_SETTING");
						top = SettingsGeneralFrag.getMapInt(map,"TEXT_ABOVE_SETTING");
						homeEdit = SettingsGeneralFrag.getMapInt(map,"HOME_EDIT_SETTING");
						scroll = SettingsGeneralFrag.getMapInt(map,"TEXT_SCROLL_SETTING");
						scroll_amount = SettingsGeneralFrag.getMapInt(map,"TEXT_SCROLL_AMOUNT_SETTING");
						scrollBy = SettingsGeneralFrag.getMapInt(map,"TEXT_SCROLL_BY_SETTING");
						bullet = SettingsGeneralFrag.getMapString(map,"TEXT_BULLET_SETTING");
						textAlign = SettingsGeneralFrag.getMapInt(map,"TEXT_ALIGN_SETTING");
						enableSpeak = SettingsGeneralFrag.getMapInt(map,"TEXT_VOICE_SETTING");
						enableAudio = SettingsGeneralFrag.getMapInt(map,"AUDIO_BUTTON_SETTING");
						typeface = SettingsGeneralFrag.getMapInt(map,"TEXT_TYPEFACE_SETTING");
						textStyle = SettingsGeneralFrag.getMapInt(map,"TEXT_STYLE_SETTING");
						int boardColor = SettingsGeneralFrag.getMapInt(map,"BOARD_COLOR_SETTING");
						int boardAlpha = SettingsGeneralFrag.getMapInt(map,"BOARD_ALPHA_SETTING");
						int borderColor = SettingsGeneralFrag.getMapInt(map,"BORDER_COLOR_SETTING");
						int borderAlpha = SettingsGeneralFrag.getMapInt(map,"BORDER_ALPHA_SETTING");
						int borderRadius = SettingsGeneralFrag.getMapInt(map,"BORDER_RADIUS_SETTING");
						int borderThickness = SettingsGeneralFrag.getMapInt(map,"BORDER_THICKNESS_SETTING");		
						// The board and border bitmaps are drawn at the stored widget size. Their
						// saved file names become path and bpath, and the note row records them
						// below.
						DrawBoard board = new DrawBoard(this, width, height, WIDGET_SIZE, boardColor, boardAlpha, borderRadius, null);
						path = board.save(appWidgetId, path);
						DrawBorder border = new DrawBorder(this, width, height, WIDGET_SIZE, borderColor, borderAlpha, borderRadius, borderThickness);
						bpath = border.save(appWidgetId, bpath);
						// The float and int overloads of updateNote are chosen by argument type:
						// size is a float and color is an int.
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
						db.updateHiddenTabs(appWidgetId, SettingsGeneralFrag.getMapString(map,"HIDDEN_TAB_SETTING"));
						db.updateOrientationLock(appWidgetId, SettingsGeneralFrag.getMapString(map,"ORIENTATION_LOCK_SETTING"));
						db.updatePhotoPoint(appWidgetId, SettingsGeneralFrag.getMapInt(map,"PHOTO_POINT_SETTING"));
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
					// An existing note supplies all header values, and its own alarm field starts
					// the alarm string.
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
		    		
			    	// Same link rule as in ManualUpdate; only a non-primary widget with a positive
			    	// linked size reads its partner's content.
			    	int link_wid = settings.getInt("LINK_WID_" + appWidgetId,-1);
			    	if (link_wid > -1) {
			    		int link_wsize = settings.getInt("LINK_WSIZE_" + appWidgetId, 0);
			    		if (link_wsize > 0) {
			    			if (!settings.getBoolean("LINK_PRIMARY_" + appWidgetId, false)) 
			    				wid_use = link_wid;
			    		}
			    	}
		    	}
		    	
		    	// Closed on both branches. The new-widget branch never reads from this cursor.
		    	c.close();
		    	
		    	// The rest repeats ManualUpdate's collection steps, with position keys stored
		    	// under appWidgetId.
		    	File photo[] = WhiteboardPhotoFragment.getPhotoDirs(wid_use);
		    	long time_max = 0;
		    	
		    	Cursor cm = db.fetchAllMarker(wid_use);
				cm.moveToFirst();
	    		int ml = cm.getCount();
	    		String mpath[] = new String[photo.length + ml];
	    		int mids[] = new int[ml];
	    		int index = 0;
				while (!cm.isAfterLast()) {
					int mid = cm.getInt(cm.getColumnIndexOrThrow("_id"));
					String p = cm.getString(cm.getColumnIndexOrThrow("mpath"));
					alarm += cm.getString(cm.getColumnIndexOrThrow("alarm"));
					long time = cm.getLong(cm.getColumnIndexOrThrow("lastEdit"));					
					if (time > time_max) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Marker Head" + appWidgetId, index);
						editor.commit();
						time_max = time;
					}
					mpath[index] = p;
					mids[index] = mid;
					cm.moveToNext();
					index++;
				}
				cm.close();
				
				Cursor ct = db.fetchAllText(wid_use);
				ct.moveToFirst();
				int tl = ct.getCount();
				String notes[] = new String[tl];
				int tids[] = new int[tl];
				int openText = settings.getInt("TEXT_SELECT_" + wid_use, 0);
				index = 0;
				while (!ct.isAfterLast()) {
					int tid = ct.getInt(ct.getColumnIndexOrThrow("_id"));
					String n = ct.getString(ct.getColumnIndexOrThrow("body"));
					alarm += ct.getString(ct.getColumnIndexOrThrow("alarm"));
					if (tid == openText) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Text Head" + appWidgetId, index);
						editor.commit();
					}
		    		notes[index] = n;
		    		tids[index] = tid;
					ct.moveToNext();
					index++;
				}
				ct.close();

				File audio[] = WhiteboardRecordFragment.getAudioFiles(wid_use);
				for (index=0;index<audio.length;index++) {
					alarm += WhiteboardRecordFragment.getAudioAlarm(audio[index].getName());
		    	}
				for (index=0;index<photo.length;index++) {
					alarm += WhiteboardPhotoFragment.getPhotoAlarm(photo[index].getName());
					mpath[index + ml] = photo[index].getName();
					long time = WhiteboardPhotoFragment.getPhotoTime(photo[index].getName());
					if (time > time_max) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Marker Head" + appWidgetId, index + ml);
						editor.commit();
						time_max = time;
					}
				}
				
				/* update the widget */
				manager.updateAppWidget(appWidgetId, updateViews(this, appWidgetId, wid_use, notes, tids, color, size, pref, 
						homeEdit, top, scroll, scroll_amount, scrollBy, bullet, textAlign, enableSpeak, 
						enableAudio, typeface, textStyle, mpath, mids, path, bpath, alarm));
				
			}
			// The connection stays open across all ids and is closed once at the end.
			db.close();
 		}
 		
 		/* handle widget hide */ 		
 		private void HideUpdate(int wid) {			
			// Both layouts receive the same blanked content and each is pushed in turn; the widget
			// shows whichever the last updateAppWidget call sent.
			for (int i=0;i<2;i++) {
				RemoteViews views;
			
				if (i == 0)
					views = new RemoteViews(getPackageName(), R.layout.widget);
				else
					views = new RemoteViews(getPackageName(), R.layout.widget_bottom);
				
				// Text is emptied, the marker, board and border images are replaced with the hide
				// drawable, and the loading indicator is hidden.
				views.setTextViewText(R.id.boardTextLeft, "");
				views.setTextViewText(R.id.boardTextCenter, "");
				views.setImageViewResource(R.id.markerPaint, R.drawable.drawer_hide);
				views.setImageViewResource(R.id.boardPaint, R.drawable.drawer_hide);
				views.setImageViewResource(R.id.border, R.drawable.drawer_hide);
				views.setViewVisibility(R.id.widgetLoading, View.INVISIBLE);
				
				Intent wi = new Intent(this,WhiteboardEdit.class);
				wi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				wi.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
				// pref 1 is passed to the editor along with the launching flag; tapping anywhere
				// on the hidden widget opens it.
				wi.putExtra("com.pelritix.whiteboardpro.pref", 1);
				wi.putExtra("com.pelritix.whiteboardpro.launching", true);
				// The widget id doubles as the request code, so each widget keeps its own
				// PendingIntent.
				PendingIntent PI = PendingIntent.getActivity(this, wid, wi, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.widget, PI);
				
				AppWidgetManager manager = AppWidgetManager.getInstance(this);
				manager.updateAppWidget(wid, views);
			}
		}
 		
 		/* create new views */
 		private RemoteViews updateViews(Context context, int wid, int wid_use, String[] notes, int[] tids, int color, float size, 
 				int pref, int homeEdit, int top, int scroll, int scroll_amount, int scrollBy, String scrollDelimiter, 
 				int textAlign, int enableSpeak, int enableAudio, int typeface, int textStyle, String[] mpath, 
 				int[] mids, String path, String bpath, String alarm) {
				
			// Builds the complete widget view. It picks the tap target activity, the layout, the
			// shown marker and text, loads the images, chooses the text view by alignment, caches
			// the result in rv and attaches the scroll, browse, speech and audio actions. tid here
			// is the chosen text view's resource id, not an entry id.
			int tid = 0;
			SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
			Intent wi;
			// EDIT_MODE_LAYOUT false opens WhiteboardEdit, or its Trans variant when homeEdit is
			// non-zero. When true, pref 0 opens the classic text editor and any other pref opens
			// the classic paint editor, again with a Trans variant for non-zero homeEdit.
			if (!settings.getBoolean("EDIT_MODE_LAYOUT", false)) {
				if (homeEdit == 0)
					wi = new Intent(context,WhiteboardEdit.class);
				else
					wi = new Intent(context,WhiteboardEditTrans.class);
			}
			else {
				if (homeEdit == 0) {
					if (pref == 0)
						wi = new Intent(context,WhiteboardTextClassic.class);
					else
						wi = new Intent(context,WhiteboardPaintClassic.class);
				}
				else {
					if (pref == 0)
						wi = new Intent(context,WhiteboardTextClassicTrans.class);
					else
						wi = new Intent(context,WhiteboardPaintClassicTrans.class);
				}
			}
			
			//pendingIntent opens the chosen edit activity
			wi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
			wi.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
			wi.putExtra("com.pelritix.whiteboardpro.launching", true);
			// FLAG_UPDATE_CURRENT keeps a single PendingIntent per widget id and intent, with its
			// extras refreshed on each rebuild.
			PendingIntent PI = PendingIntent.getActivity(context, wid, wi, PendingIntent.FLAG_UPDATE_CURRENT);
			
			RemoteViews views;
			if (top == 0)
				views = new RemoteViews(context.getPackageName(), TOP_LAYOUT);
			else
				views = new RemoteViews(context.getPackageName(), BOTTOM_LAYOUT);
			
			int index;	
			int ml = mpath.length;
			String marker = "";							
			// A saved marker position at or past the list length falls back to the first item, for
			// example head 5 with 3 items shows item 0.
			if (ml != 0) {
				int h = settings.getInt("Marker Head" + wid, 0);
				if (h >= ml)
					h = 0;
				marker = mpath[h];
			}		
			int tl = notes.length;
			String note = "";
			// The text position gets the same fallback: an out-of-range "Text Head" shows the
			// first entry.
			if (tl != 0) {
	    		int h = settings.getInt("Text Head" + wid, 0);
	    		if (h >= tl)
	    			h = 0;
	    		note = notes[h];
			}
			String n = note;
			
			// Only a rebuild requested by scroll reapplies the saved character offset. Example: a
			// 10-character note with "Note Head" 25 is clamped to 9 and shows only the last
			// character, while an empty note stays empty.
			if (scroll_update) {
		    	index = settings.getInt("Marker Head" + wid, 0);
		    	if (index < ml)
		    		marker = mpath[index];
		    	index = settings.getInt("Note Head" + wid, 0);
	    		int nl = note.length();
	    		if (index < 0)
	    			index = 0;
	    		else if (index >= nl)
	    			index = nl - 1;
	    		if (nl > 0)
					n = note.substring(index, nl);
	    		scroll_update = false;
			}
						
			/* create file objects from paths */
			String ext_dir = WhiteboardUtils.getExternalDir();
			// A name containing "/" is treated as a full path, so the external directory prefix is
			// dropped; a bare name is looked up in the external directory first.
			if (marker.contains("/"))
				ext_dir = "";
			String board_dir = WhiteboardUtils.getExternalDir();
			if (path.contains("/"))
				board_dir = "";
			String border_dir = WhiteboardUtils.getExternalDir();
			if (bpath.contains("/"))
				border_dir = "";
			File mf = new File(ext_dir,marker);
			File bf = new File(board_dir,path);
			File brf = new File(border_dir,bpath);

			/* write stored images to widget*/
			try {
				// A non-empty name without ".png" is a photo directory. Its widget JPEG plus the
				// points and drawing overlays are layered in the photo view, and the marker image
				// is hidden.
				if (marker.length() > 0 && !marker.contains(".png")) {
					File mf1 = new File(WhiteboardUtils.getPhotoDir(),marker + "/" + "photo_widget.jpeg"); 
					views.setViewVisibility(R.id.widget_photo, View.VISIBLE);
					views.setViewVisibility(R.id.markerPaint, View.GONE);
					views.setImageViewBitmap(R.id.widget_photo_photo, BitmapFactory.decodeFile(mf1.getAbsolutePath()));
					views.setImageViewBitmap(R.id.widget_photo_points, BitmapFactory.decodeFile(WhiteboardPhotoFragment.getPhotoWidgetPoints(new File(WhiteboardUtils.getPhotoDir(),marker)).getAbsolutePath()));
					views.setImageViewBitmap(R.id.widget_photo_drawing, BitmapFactory.decodeFile(WhiteboardPhotoFragment.getPhotoWidgetDrawing(new File(WhiteboardUtils.getPhotoDir(),marker)).getAbsolutePath()));
				}
				else {
					views.setViewVisibility(R.id.markerPaint, View.VISIBLE);
					views.setViewVisibility(R.id.widget_photo, View.GONE);
					// A marker missing from external storage falls back to the app-internal file
					// of the same bare name. An empty name shows the hide drawable, and a full
					// path that is not a file leaves the view unchanged.
					if (mf.isFile()) 
						views.setImageViewBitmap(R.id.markerPaint, BitmapFactory.decodeFile(mf.getAbsolutePath()));
					else if (marker.length() > 0 && !marker.contains("/"))
						views.setImageViewBitmap(R.id.markerPaint, BitmapFactory.decodeFile(getFileStreamPath(marker).getAbsolutePath()));
					else if (marker.length() == 0)
						views.setImageViewResource(R.id.markerPaint, R.drawable.drawer_hide);
				}
				
				// The border is loaded from the same place as the board, chosen only by whether
				// the board file exists externally, with an internal fallback for bare names. The
				// default board is used only when both names are empty.
				if (bf.isFile()) {
					/* board */
					views.setImageViewBitmap(R.id.boardPaint, BitmapFactory.decodeFile(bf.getAbsolutePath()));
					/* border */
					views.setImageViewBitmap(R.id.border, BitmapFactory.decodeFile(brf.getAbsolutePath()));
				}
				else if (path.length() > 0 && !path.contains("/") && !bpath.contains("/")) {
					/* board */
					views.setImageViewBitmap(R.id.boardPaint, BitmapFactory.decodeFile(getFileStreamPath(path).getAbsolutePath()));
					/* border */
					views.setImageViewBitmap(R.id.border, BitmapFactory.decodeFile(getFileStreamPath(bpath).getAbsolutePath()));
				}
				else if (path.length() == 0 && bpath.length() == 0) {
					/* board */
					views.setImageViewResource(R.id.boardPaint, DEFAULT_BOARD);
				}
			} catch (Exception e) {
				// Any failure while loading images is logged, and the rest of the views are still
				// built.
				Log.w("updateViews","Marker/Board/Border: " + e);
			}
			/* write and define text view to be used */
			if (textAlign == 0) {
				// textAlign 0 shows the centre view, 1 the left view and any other value the right
				// view. The other two are made invisible so that only one text view shows.
				views.setViewVisibility(R.id.boardTextLeft, View.INVISIBLE);
				views.setViewVisibility(R.id.boardTextCenter, View.VISIBLE);
				views.setViewVisibility(R.id.boardTextRight, View.INVISIBLE);
				tid = R.id.boardTextCenter;
			}
			else if (textAlign == 1) {
				views.setViewVisibility(R.id.boardTextLeft, View.VISIBLE);
				views.setViewVisibility(R.id.boardTextCenter, View.INVISIBLE);
				views.setViewVisibility(R.id.boardTextRight, View.INVISIBLE);
				tid = R.id.boardTextLeft;
			}
			else {
				views.setViewVisibility(R.id.boardTextLeft, View.INVISIBLE);
				views.setViewVisibility(R.id.boardTextCenter, View.INVISIBLE);
				views.setViewVisibility(R.id.boardTextRight, View.VISIBLE);
				tid = R.id.boardTextRight;
			}
			// The loading indicator is hidden once content is set.
			views.setViewVisibility(R.id.widgetLoading, View.INVISIBLE);
			views.setTextViewText(tid, getFormattedString(n, textStyle, typeface));
			views.setTextColor(tid, color);
			// TextView.setTextSize(float) reads the value in scaled pixels.
			views.setFloat(tid, "setTextSize", size);
			views.setOnClickPendingIntent(R.id.widget, PI);
			views.setOnClickPendingIntent(R.id.button_placeholder, PI);
			// The map stores this same object, so every action added below is also part of the
			// cached views that scroll and scrollBoard reuse.
			rv.put(new Integer(wid), views);	/* save updated remote views */
			
			// The up and down buttons carry a snapshot of all text entries and the scroll
			// settings, so scroll can work without a database query.
			if (scroll == 1) {		
				views.setViewVisibility(R.id.scrollUp, View.VISIBLE);
				views.setViewVisibility(R.id.scrollDown, View.VISIBLE);
				
				Intent suwi = new Intent(context,UpdateService.class);		
				suwi.setAction("com.pelritix.whiteboardpro.SCROLLUP");
				suwi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				// The id of the visible text view is passed so that scroll writes into the same
				// view.
				suwi.putExtra("com.pelritix.whiteboardpro.id", tid);
				suwi.putExtra("com.pelritix.whiteboardpro.notes", notes);
				suwi.putExtra("com.pelritix.whiteboardpro.amount", scroll_amount);
				suwi.putExtra("com.pelritix.whiteboardpro.by", scrollBy);
				suwi.putExtra("com.pelritix.whiteboardpro.delimiter", scrollDelimiter);
				suwi.putExtra("com.pelritix.whiteboardpro.dir", 0);
				suwi.putExtra("com.pelritix.whiteboardpro.textStyle", textStyle);
				suwi.putExtra("com.pelritix.whiteboardpro.typeface", typeface);
				// Up and down differ by action, so they are separate PendingIntents under the same
				// request code. FLAG_CANCEL_CURRENT replaces the old one so the new notes snapshot
				// is delivered.
				PendingIntent SUPI = PendingIntent.getService(context, wid, suwi, PendingIntent.FLAG_CANCEL_CURRENT);
				views.setOnClickPendingIntent(R.id.scrollUp, SUPI);
				
				Intent sdwi = new Intent(context,UpdateService.class);		
				sdwi.setAction("com.pelritix.whiteboardpro.SCROLLDOWN");
				sdwi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				sdwi.putExtra("com.pelritix.whiteboardpro.id", tid);
				sdwi.putExtra("com.pelritix.whiteboardpro.notes", notes);
				sdwi.putExtra("com.pelritix.whiteboardpro.amount", scroll_amount);
				sdwi.putExtra("com.pelritix.whiteboardpro.by", scrollBy);
				sdwi.putExtra("com.pelritix.whiteboardpro.delimiter", scrollDelimiter);
				sdwi.putExtra("com.pelritix.whiteboardpro.dir", 1);
				sdwi.putExtra("com.pelritix.whiteboardpro.textStyle", textStyle);
				sdwi.putExtra("com.pelritix.whiteboardpro.typeface", typeface);
				PendingIntent SDPI = PendingIntent.getService(context, wid, sdwi, PendingIntent.FLAG_CANCEL_CURRENT);
				views.setOnClickPendingIntent(R.id.scrollDown, SDPI);
				
				// A resource id of 0 is passed when guidance is off; otherwise the hint arrows are
				// shown.
				int gU = 0, gD = 0;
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
			
			/* set the speech recognition activity */
			if (enableSpeak == 1) {
				// Speech gets both ids: wid identifies the widget and wid_use the note whose
				// content is shown, along with the currently displayed text.
				Intent speak = new Intent(context,VoiceRecognition.class);
				speak.setAction("com.pelritix.whiteboardpro.SPEAK");
				speak.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				speak.putExtra("com.pelritix.whiteboardpro.wid_use", wid_use);
				speak.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
				speak.putExtra("com.pelritix.whiteboardpro.note", note);
				// FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent, so the
				// note passed for speech is current.
				PendingIntent speakPI = PendingIntent.getActivity(context, wid, speak, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.speak, speakPI);
				
				int gS = 0;
				if (settings.getBoolean("GUIDANCE_SPEECH", false))
					gS = R.drawable.guidance_speech;
				views.setInt(R.id.speak, "setImageResource", gS);
			}
			else
				views.setOnClickPendingIntent(R.id.speak, PI);
			
			/* set the audio recording activity */
			if (enableAudio == 1) {
				// Recording opens DialogActivity for this widget; with recording disabled the
				// button behaves like a tap on the widget.
				Intent audio = new Intent(context, DialogActivity.class);
				audio.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				audio.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
				PendingIntent audioPI = PendingIntent.getActivity(context, wid, audio, 0);
				views.setOnClickPendingIntent(R.id.audio_note, audioPI);
				
				int gA = 0;
				if (settings.getBoolean("GUIDANCE_AUDIO", false))
					gA = R.drawable.guidance_record;
				views.setInt(R.id.audio_note, "setImageResource", gA);
			}
			else {
				views.setOnClickPendingIntent(R.id.audio_note, PI);
			}
			
			/* display audio button to indicate playback */
			if (settings.getBoolean("AUDIO_ICON", true) && WhiteboardRecordFragment.getAudioFiles(wid_use).length > 0)
				views.setViewVisibility(R.id.audio_note_saved, View.VISIBLE);
			else
				views.setViewVisibility(R.id.audio_note_saved, View.GONE);
			
			/* display alarm button to indicate alarm scheduled */
			if (alarm.length() > 0) {
				// The alarm icon needs both a non-empty alarm string and ALARM_ICON, which
				// defaults to true.
				if (settings.getBoolean("ALARM_ICON", true))
					views.setViewVisibility(R.id.alarm_active, View.VISIBLE);
				else
					views.setViewVisibility(R.id.alarm_active, View.GONE);
			}
			else
				views.setViewVisibility(R.id.alarm_active, View.GONE);
			
			/* move back through markers, draw and text */
			Intent msl = new Intent(context,UpdateService.class);		
			msl.setAction("com.pelritix.whiteboardpro.SCROLLLEFT");
			msl.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
			msl.putExtra("com.pelritix.whiteboardpro.id", tid);
			msl.putExtra("com.pelritix.whiteboardpro.mpath", mpath);
			msl.putExtra("com.pelritix.whiteboardpro.mids", mids);
			msl.putExtra("com.pelritix.whiteboardpro.notes", notes);
			msl.putExtra("com.pelritix.whiteboardpro.tids", tids);
			msl.putExtra("com.pelritix.whiteboardpro.dir", 0);
			msl.putExtra("com.pelritix.whiteboardpro.textStyle", textStyle);
			msl.putExtra("com.pelritix.whiteboardpro.typeface", typeface);
			// As with the scroll buttons, the two actions keep the left and right PendingIntents
			// apart, and FLAG_CANCEL_CURRENT refreshes their extras.
			PendingIntent MSLPI = PendingIntent.getService(context, wid, msl, PendingIntent.FLAG_CANCEL_CURRENT);
			views.setOnClickPendingIntent(R.id.scrollLeft, MSLPI);
			
			/* move forward through markers, draw and text */
			Intent msr = new Intent(context,UpdateService.class);		
			msr.setAction("com.pelritix.whiteboardpro.SCROLLRIGHT");
			msr.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
			msr.putExtra("com.pelritix.whiteboardpro.id", tid);
			msr.putExtra("com.pelritix.whiteboardpro.mpath", mpath);
			msr.putExtra("com.pelritix.whiteboardpro.mids", mids);
			msr.putExtra("com.pelritix.whiteboardpro.notes", notes);
			msr.putExtra("com.pelritix.whiteboardpro.tids", tids);
			msr.putExtra("com.pelritix.whiteboardpro.dir", 1);
			msr.putExtra("com.pelritix.whiteboardpro.textStyle", textStyle);
			msr.putExtra("com.pelritix.whiteboardpro.typeface", typeface);
			PendingIntent MSRPI = PendingIntent.getService(context, wid, msr, PendingIntent.FLAG_CANCEL_CURRENT);
			views.setOnClickPendingIntent(R.id.scrollRight, MSRPI);
			
			// Browse hints use the same rule as the scroll hints: resource 0 unless
			// GUIDANCE_MARKER is set.
			int gL = 0, gR = 0;
			if (settings.getBoolean("GUIDANCE_MARKER", false)) {
				gL = R.drawable.guidance_left;
				gR = R.drawable.guidance_right;
			}
			views.setInt(R.id.scrollLeft, "setImageResource", gL);
			views.setInt(R.id.scrollRight, "setImageResource", gR);
			return views;
		}
 		
		/**
		 * Moves the visible start of the current text entry, either by a fixed number of
		 * characters or to the next or previous delimiter. It updates only the cached text view
		 * and stores the new offset as "Note Head".
		 */
		private void scroll(Intent intent) {
			Bundle extras = intent.getExtras();

			int wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			int id = extras.getInt("com.pelritix.whiteboardpro.id");
			String[] notes = extras.getStringArray("com.pelritix.whiteboardpro.notes");
			int scroll_amount = extras.getInt("com.pelritix.whiteboardpro.amount");
			int scrollBy = extras.getInt("com.pelritix.whiteboardpro.by");
			String scrollDelimiter = extras.getString("com.pelritix.whiteboardpro.delimiter");
			int dir = extras.getInt("com.pelritix.whiteboardpro.dir");
			int textStyle = extras.getInt("com.pelritix.whiteboardpro.textStyle");
			int typeface = extras.getInt("com.pelritix.whiteboardpro.typeface");
			// With no text entries, nothing changes and no offset is saved.
			if (notes.length != 0) {
				// The stored delimiter "NL" stands for a newline.
				if (scrollDelimiter.equals("NL"))
					scrollDelimiter = "\n";
				// Rebuilding through ManualUpdate fills rv for this id. scroll_update makes that
				// rebuild keep the saved offset and marker.
				if (!rv.containsKey(new Integer(wid))) {
					scroll_update = true;
					ManualUpdate(wid);
				}
				SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
				// The text shown is chosen by "Text Head", falling back to entry 0 when out of
				// range, from the notes snapshot carried in the intent.
				int head = settings.getInt("Note Head" + wid, 0);
		    	int th = settings.getInt("Text Head" + wid, 0);
		    	if (th >= notes.length)
		    		th = 0;
		    	String note = notes[th];
		    	int nl = note.length();
		    	// After a new note or a browse, scrolling counts from the start of the text, not
		    	// from an offset saved for another entry.
		    	if (new_note) {
		    		head = 0;
		    		new_note = false;
		    	}
				// Fixed-step mode: with amount 30, direction 1 moves head from 0 to 30, and
				// direction 0 from 30 back to 0. Results outside the text are clamped below.
				if (scrollBy == 0) {
					if (dir == 0)
						head -= scroll_amount;
					else
						head += scroll_amount;
				}
				else {
					int i;
					// Backward delimiter mode, with note "ab\ncd\nef" and head 3: the newline step
					// makes head 2, "ab" has no newline before it, so head becomes 0 and the whole
					// note shows again.
					if (dir == 0) {
						if (scrollDelimiter.equals("\n") && head > 0)	// ignore immediate newline delimiter if scrolling backwards
							head--;
						i = note.substring(0, head).lastIndexOf(scrollDelimiter);
						if (i != -1)
							head = i;
						else
							head = 0;
					}
					else {
						// Forward delimiter mode, with the same note and head 0: the search in
						// "b\ncd\nef" finds index 1, so head = 0 + 1 + 1 = 2, the newline itself.
						// If no delimiter is found, head goes past the end and the text becomes
						// empty.
						if (head < nl)
							i = note.substring(head + 1, nl).indexOf(scrollDelimiter);
						else
							i = -1;
						if (i != -1)
							head = head + i + 1;
						else
							head = nl + 1;
					}
					// For newline delimiters, head steps past the newline so the shown text starts
					// with "cd" rather than a blank line; at offset 0 nothing is skipped.
					if (scrollDelimiter.equals("\n") && head != 0)	// strip front newline delimiter except when at beginning of note
						head++;
				}
				// A negative head shows the whole text from 0. A head at or past the end shows an
				// empty string and is stored as the text length, so a backward scroll can return.
				if (head < 0) {
					head = 0;
					note = note.substring(head, nl);
				}
				else if (head >= nl) {
					note = "";
					head = nl;
				}
				else
					note = note.substring(head, nl);
				// The cached views are reused, so the images and buttons stay as they were and
				// only the text changes.
				RemoteViews v = rv.get(new Integer(wid));
				v.setTextViewText(id, getFormattedString(note, textStyle, typeface));
				AppWidgetManager manager = AppWidgetManager.getInstance(this);
		        manager.updateAppWidget(wid, v);
		        
		        // The offset is saved after the widget has been updated; the next scroll continues
		        // from here.
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putInt("Note Head" + wid, head);
	    		editor.commit();
			}
		}
		
		/* display next or previous text and marker */
		private void scrollBoard(Intent intent) {
			// Steps to the previous or next text entry and marker together, with both wrapping
			// around the ends. It updates the cached views, then saves the new positions and the
			// selected entry and marker ids.
			RemoteViews v;			
			Bundle extras = intent.getExtras();
			int wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			int id = extras.getInt("com.pelritix.whiteboardpro.id");
			String[] mpath = extras.getStringArray("com.pelritix.whiteboardpro.mpath");
			int[] mids = extras.getIntArray("com.pelritix.whiteboardpro.mids");
			String[] notes = extras.getStringArray("com.pelritix.whiteboardpro.notes");
			int[] tids = extras.getIntArray("com.pelritix.whiteboardpro.tids");
			int dir = extras.getInt("com.pelritix.whiteboardpro.dir");
			int textStyle = extras.getInt("com.pelritix.whiteboardpro.textStyle");
			int typeface = extras.getInt("com.pelritix.whiteboardpro.typeface");
			// Rebuilds the cache when the process no longer holds views for this widget. The texts
			// and markers shown still come from the intent snapshot.
			if (!rv.containsKey(new Integer(wid)))
				ManualUpdate(wid);
	    	SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
	    	int thead = settings.getInt("Text Head" + wid, 0);
	    	int mhead = settings.getInt("Marker Head" + wid, 0);
	    	int tlength = notes.length;
	    	int mlength = mpath.length;
	    	// Example with 3 texts: going back from position 0 gives -1, which wraps to 2, and
	    	// going forward from 2 wraps to 0. Going back also resets any stored position past the
	    	// end to the last entry.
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
	    	// Marker positions are used and stored only when at least one marker or photo exists.
	    	v = rv.get(new Integer(wid));
	    	if (mlength > 0) {
	    		String path = mpath[mhead];
	    		String ext_dir = WhiteboardUtils.getExternalDir();
				if (path.contains("/"))
					ext_dir = "";
	    		File mf = new File(ext_dir,path);
	    		// Photos and markers are set by file location rather than decoded bitmaps, so the
	    		// cached views hold a reference instead of pixel data.
	    		if (!path.contains(".png")) {
	    			File mf1 = new File(WhiteboardUtils.getPhotoDir(),path + "/" + "photo_widget.jpeg"); 
	    			v.setViewVisibility(R.id.widget_photo, View.VISIBLE);
	    			v.setViewVisibility(R.id.markerPaint, View.GONE);
	    			v.setImageViewUri(R.id.widget_photo_photo, Uri.parse(mf1.getAbsolutePath()));
	    			v.setImageViewUri(R.id.widget_photo_points, Uri.parse(WhiteboardPhotoFragment.getPhotoWidgetPoints(new File(WhiteboardUtils.getPhotoDir(),path)).getAbsolutePath()));
	    			v.setImageViewUri(R.id.widget_photo_drawing, Uri.parse(WhiteboardPhotoFragment.getPhotoWidgetDrawing(new File(WhiteboardUtils.getPhotoDir(),path)).getAbsolutePath()));
	    		}
	    		else {
	    			v.setViewVisibility(R.id.markerPaint, View.VISIBLE);
	    			v.setViewVisibility(R.id.widget_photo, View.GONE);
		    		try {
			    		if (mf.isFile()) {
			    			Uri u = Uri.parse(mf.getAbsolutePath());
			    			v.setImageViewUri(R.id.markerPaint, u);
			    		}
			    		else if (path.length() > 0 && !path.contains("/"))
			    			v.setImageViewUri(R.id.markerPaint, Uri.parse(getFileStreamPath(path).getAbsolutePath()));
		    		} catch (Exception e) {
		    			Log.w("markerScroll","Marker: " + e);
		    		}
	    		}
	    	}
	    	// Text is replaced only when entries exist; otherwise the last text stays.
	    	if (tlength > 0)
	    		v.setTextViewText(id, getFormattedString(notes[thead], textStyle, typeface));
	    	AppWidgetManager manager = AppWidgetManager.getInstance(this);
	        manager.updateAppWidget(wid, v);
	        
	        SharedPreferences.Editor editor = settings.edit();
	        if (tlength > 0) {
	        	editor.putInt("Text Head" + wid, thead);
	        	// The chosen entry's id becomes the widget's open text, so ManualUpdate and
	        	// AutoUpdate later resolve "Text Head" to this entry.
	        	editor.putInt("TEXT_SELECT_" + wid, tids[thead]);	// if scrolled, save new "open text"
	        }
	        if (mlength > 0) {
	        	editor.putInt("Marker Head" + wid, mhead);
	        	// Only drawn markers have ids; a position on a photo, at or after mids.length,
	        	// leaves MARKER_SELECT_ unchanged.
	        	if (mhead < mids.length)
	        		editor.putInt("MARKER_SELECT_" + wid, mids[mhead]);	// if scrolled, save new "open marker"
	        }
    		editor.commit();
    		
    		// A different text may now be showing, so the next vertical scroll restarts at offset
    		// 0.
    		new_note = true;
		}
		
		/* get formatted string for widget text */
		private SpannableString getFormattedString(String note, int textStyle, int typeface) {
			// Both spans cover the whole string; an empty note gets zero-length spans.
			int nl = note.length();
			SpannableString s = new SpannableString(note);
			// Any style other than Typeface.NORMAL is shown bold, for example a stored italic
			// value.
			if (textStyle == Typeface.NORMAL)
				s.setSpan(new StyleSpan(Typeface.NORMAL), 0, nl, 0);
			else
				s.setSpan(new StyleSpan(Typeface.BOLD), 0 ,nl, 0);
    	    // Typeface 0 selects the normal family, 1 monospace, and any other value serif.
    	    if (typeface == 0)
    	    	s.setSpan(new TypefaceSpan("normal"), 0 ,nl, 0);
    	    else if (typeface == 1)
    	    	s.setSpan(new TypefaceSpan("monospace"), 0, nl, 0);
    	    else
    	    	s.setSpan(new TypefaceSpan("serif"), 0, nl, 0);
    	    return s;
		}
	
 	}
}
