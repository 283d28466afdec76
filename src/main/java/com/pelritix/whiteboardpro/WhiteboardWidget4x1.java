/*
 * Drives a home-screen note widget: broadcasts reach the provider, which hands work to the nested
 * IntentService, and the service reads the note row, markers, texts, photo folders and audio files
 * for a widget, builds a RemoteViews and pushes it through AppWidgetManager. The built view for
 * each widget is kept in the static rv map, and the scroll handlers edit that cached view instead
 * of rebuilding it; when the map has no entry, they first run a full manual update to refill it.
 * Scroll positions and the chosen text and marker are kept in the "WhiteboardPro"
 * SharedPreferences under per-widget keys such as "Text Head", "Marker Head" and "Note Head". The
 * static flags scroll_update and new_note pass one-shot signals between the update path and the
 * vertical scroll handler. Deleting a widget removes its files, database rows, link and head keys,
 * and its notification.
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
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WhiteboardWidget4x1 extends AppWidgetProvider 
{
	/**
	 * Last RemoteViews built by updateViews, keyed by widget id; scroll and scrollBoard change
	 * text or images on this object and push it again. Being static, it lasts only as long as the
	 * process, which is why both scroll handlers check containsKey and rebuild when it is empty.
	 */
	public static Map<Integer, RemoteViews> rv = new HashMap<Integer, RemoteViews>();
	/**
	 * One-shot flag set by scroll just before it calls ManualUpdate to refill the cache;
	 * updateViews then shows the text from the stored "Note Head" offset instead of from its
	 * start, and clears the flag.
	 */
	public static boolean scroll_update = false;
	/**
	 * Set on every full refresh and after a horizontal switch; the next vertical scroll resets the
	 * character offset to 0 and clears it, so a newly shown text always scrolls from its top.
	 */
	public static boolean new_note = false;

	/**
	 * Sent as the "wsize" extra to every activity the widget opens, and passed to createNote,
	 * DrawBoard and DrawBorder when a new note is set up.
	 */
	final static int WIDGET_SIZE = 41;

	/**
	 * Shown on the board image only when the note has neither a board path nor a border path.
	 */
	final static int DEFAULT_BOARD = R.drawable.widget_bkg;

	/**
	 * updateViews picks this layout when the note's top field is 0 and BOTTOM_LAYOUT for any other
	 * value.
	 */
	final static int TOP_LAYOUT = R.layout.widget;
	final static int BOTTOM_LAYOUT = R.layout.widget_bottom;

	/**
	 * Serves both as the IntentService worker name and as the log tag for database errors in
	 * onUpdate.
	 */
	final static String UPDATE_SERVICE = "WhiteboardWidget4x1$UpdateService";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// UPDATE_WIDGET and HIDE_WIDGET are each forwarded to the service for one widget; the
		// deleted action is handled here by calling onDeleted with a one-element array; every
		// other action goes to AppWidgetProvider, which dispatches onUpdate and the other
		// callbacks.
		String action = intent.getAction();
		
		if (action.equals("com.pelritix.whiteboardpro.UPDATE_WIDGET"))
		{
			// A broadcast without a widget id reads as INVALID_APPWIDGET_ID and is ignored.
			int wid = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			
			if (wid != AppWidgetManager.INVALID_APPWIDGET_ID)
			{
				// Makes the next vertical scroll start from the top of the text, since this
				// refresh can change which text is shown.
				new_note = true;
		    	Intent i = new Intent(context, UpdateService.class);
				i.setAction("com.pelritix.whiteboardpro.MANUAL");
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				// The database and file work runs in UpdateService, whose IntentService handles
				// intents one by one on its worker thread rather than in this receiver.
				context.startService(i);
			}
		}
		else if (action.equals("com.pelritix.whiteboardpro.HIDE_WIDGET"))
		{
			int wid = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			
			if (wid != AppWidgetManager.INVALID_APPWIDGET_ID)
			{
		    	Intent i = new Intent(context, UpdateService.class);
				i.setAction("com.pelritix.whiteboardpro.HIDE");
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				context.startService(i);
			}
		}
		else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // Because this branch catches the deleted action, super.onReceive never sees it,
                // so onDeleted is reached only through this call.
                this.onDeleted(context, new int[] { appWidgetId });
            }
        }
		else
		{
			super.onReceive(context, intent);
		}
	}
	
	@Override
    public void onDeleted(Context context, int[] id)
	{
		// One database session serves all ids; it is closed at the end of the loop, or early if an
		// id has no note row.
		WhiteboardDb db = new WhiteboardDb(context);
		db.open();
		
		for (int i = 0; i < id.length; i++)
		{
			int wid = id[i];
			
			/* DELETE MY NOTE */
			Cursor c = db.fetchNote(wid);
			
			// An id with no note row ends the whole method at once, so any ids after it in the
			// array are not cleaned up.
			if (c.getCount() == 0)
			{
				c.close();
				db.close();
				return;
			}
			else
			{
				// A stored path can name either an external file or an app-private file, so each
				// path is deleted from both places.
				String path = c.getString(c.getColumnIndexOrThrow("path"));
				String bpath = c.getString(c.getColumnIndexOrThrow("bpath"));
				
				WhiteboardUtils.deleteExternalFile(path);
				WhiteboardUtils.deleteExternalFile(bpath);
				
				WhiteboardUtils.deleteInternalFile(context, path);
				WhiteboardUtils.deleteInternalFile(context, bpath);
				// Besides board and border, the widget's "Orig_Image_<id>.png" external file is
				// removed as well.
				WhiteboardUtils.deleteExternalFile("Orig_Image_" + wid + ".png");
				
				// Photo rows, photo folders, audio files and finally the note row are removed for
				// this widget.
				db.deleteAllPhoto(wid);
				WhiteboardPhotoFragment.deleteAllPhoto(wid);
				WhiteboardRecordFragment.deleteAllAudio(wid);
				db.deleteNote(wid);
				
				c.close();
			}
			
			/* DELETE MARKERS */
			c = db.fetchAllMarker(wid);
			// On an empty cursor moveToFirst leaves it after the last row, so the loop body never
			// runs.
			c.moveToFirst();
			
			while (c.isAfterLast() == false)
			{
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
			
			// A linked widget's id is stored under LINK_WID_ with -1 meaning no link; the link,
			// size and primary keys are removed for both partners, so the survivor no longer reads
			// its content from the deleted widget.
			int link_wid = settings.getInt("LINK_WID_" + wid, -1);
			
			if (link_wid > -1)
			{
				// The partner's size is only known when it was stored above 0; then
				// WhiteboardUtils.updateWidgets redraws the partner now that its link keys are
				// gone.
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
			
			// Drops this widget's scroll offset, text and marker heads, selections and the global
			// edit key.
			editor.remove("Note Head" + wid);
			editor.remove("Text Head" + wid);
			editor.remove("TEXT_SELECT_" + wid);
			editor.remove("Marker Head" + wid);
			editor.remove("MARKER_SELECT_" + wid);
			editor.remove("GLOBAL_EDIT_" + wid);
			// commit writes synchronously, so the keys are gone before the partner refresh or any
			// later update reads them.
			editor.commit();
			
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager nm = (NotificationManager) context.getSystemService(ns);
			
			// The widget's notification uses id wid + 2, so widget 15 cancels notification 17.
			nm.cancel(wid + 2);
		}
		
		db.close();
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds)
	{
		// Only the first id is fetched, as a probe of the database; a SQLiteException skips the
		// refresh for every id in the call.
		WhiteboardDb db = null;
    	Cursor c = null;
    	
    	try
		{    	
			db = new WhiteboardDb(context);
			db.open();
			
			c = db.fetchNote(appWidgetIds[0]);
		}
		catch (SQLiteException e)
		{
			Log.w(UPDATE_SERVICE, e.getMessage());
			
			if (c != null)
				c.close();
			
			if (db != null)
				db.close();
			
			return;
		}
    	
		c.close();
		db.close();
    	
		// All ids go to the service in one AUTO intent, and new_note resets the vertical scroll
		// offset for the next scroll.
		new_note = true;
    	Intent intent = new Intent(context, UpdateService.class);
		intent.setAction("com.pelritix.whiteboardpro.AUTO");
		intent.putExtra("com.pelritix.whiteboardpro.ids", appWidgetIds);
		context.startService(intent);
	}
	
	/**
	 * Handlers here run on the IntentService worker one intent at a time, while the provider's
	 * receiver on the main thread also sets the static flags.
	 */
	public static class UpdateService extends IntentService
	{
		public UpdateService()
		{
			super(UPDATE_SERVICE);
		}

		@Override
		public void onCreate()
		{
		    super.onCreate();
		}
		
		@Override
		public void onHandleIntent(Intent i)
		{
			// Routes by action to the full refresh, the batch refresh, the hide view, horizontal
			// switching or vertical scrolling; any other action is ignored.
			String action = i.getAction();
			Bundle e = i.getExtras();
			
			if (action.equals("com.pelritix.whiteboardpro.MANUAL"))
			{
				int wid = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				
				ManualUpdate(wid);
			}
			else if (action.equals("com.pelritix.whiteboardpro.AUTO"))
			{
				int[] appWidgetIds = e.getIntArray("com.pelritix.whiteboardpro.ids");
				
				AutoUpdate(appWidgetIds);
			}
			else if (action.equals("com.pelritix.whiteboardpro.HIDE"))
			{
				int wid = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				
				HideUpdate(wid);
			}
			else if (action.equals("com.pelritix.whiteboardpro.SCROLLLEFT") || action.equals("com.pelritix.whiteboardpro.SCROLLRIGHT"))
				scrollBoard(i);
			else if (action.equals("com.pelritix.whiteboardpro.SCROLLUP") || action.equals("com.pelritix.whiteboardpro.SCROLLDOWN"))
				scroll(i);
		}
		
		/**
		 * Builds the whole widget view for one id: reads the note row, resolves a linked widget,
		 * gathers markers, photos, texts, audio and alarms, updates the stored heads and pushes
		 * the result. With no note row it only shows a toast and leaves the widget unchanged.
		 */
		private void ManualUpdate(int wid)
	    {
	    	String path, bpath;
			int preference, top, homeEdit;
			int color,scroll,scroll_amount, scrollBy;
			float size;
			String bullet;
			int textAlign, enableSpeak, enableAudio, typeface, textStyle;
	    	Cursor c;
	    	WhiteboardDb db;
	    	
	    	db = new WhiteboardDb(this);
			db.open();
	    	
    		c = db.fetchNote(wid);
    		
			if (c.getCount() == 0)
			{
				Toast.makeText(this, "Error M - Please save again.", Toast.LENGTH_LONG).show();
				c.close();
				db.close();
			}
			else
			{				
				color = c.getInt(c.getColumnIndexOrThrow("color"));
				size = c.getFloat(c.getColumnIndexOrThrow("size"));
				preference = c.getInt(c.getColumnIndexOrThrow("preference"));
				top = c.getInt(c.getColumnIndexOrThrow("top"));
				homeEdit = c.getInt(c.getColumnIndexOrThrow("homeScreenEdit"));
				path = c.getString(c.getColumnIndexOrThrow("path"));
				bpath = c.getString(c.getColumnIndexOrThrow("bpath"));
				scroll = c.getInt(c.getColumnIndexOrThrow("scroll"));
				scroll_amount = c.getInt(c.getColumnIndexOrThrow("scroll_amount"));
				scrollBy = c.getInt(c.getColumnIndexOrThrow("scrollBy"));
				// The note_backup column supplies the value passed on to updateViews and the
				// scroll intents as the scroll delimiter.
				bullet = c.getString(c.getColumnIndexOrThrow("note_backup"));
				textAlign = c.getInt(c.getColumnIndexOrThrow("text_align"));
				enableSpeak = c.getInt(c.getColumnIndexOrThrow("enable_speak"));
				enableAudio = c.getInt(c.getColumnIndexOrThrow("enableAudio"));
				typeface = c.getInt(c.getColumnIndexOrThrow("typeface"));
				textStyle = c.getInt(c.getColumnIndexOrThrow("text_style"));
				
				// Starts the alarm text that every marker, text, audio and photo alarm is appended
				// to; updateViews only checks whether the result is non-empty.
				String alarm = c.getString(c.getColumnIndexOrThrow("alarm"));
		    		    	
		    	c.close();
				
		    	SharedPreferences settings = getSharedPreferences("WhiteboardPro", MODE_PRIVATE);
		    	// Content can come from a partner widget: when a link exists, the partner's size
		    	// is above 0 and this widget is not marked primary, markers, texts, photos and
		    	// audio are read from link_wid. For example, widget 12 linked to 30 with
		    	// LINK_PRIMARY_12 false shows 30's content, while styles, board paths and head
		    	// keys still use 12.
		    	int wid_use = wid;
		    	
		    	int link_wid = settings.getInt("LINK_WID_" + wid, -1);
				
		    	if (link_wid > -1)
		    	{
		    		int link_wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
		    		
		    		if (link_wsize > 0 && !settings.getBoolean("LINK_PRIMARY_" + wid, false))
		    			wid_use = link_wid;
		    	}
		    	
				File[] photo = WhiteboardPhotoFragment.getPhotoDirs(wid_use);
				
				long time_max = 0;
				Cursor cm = db.fetchAllMarker(wid_use);
				cm.moveToFirst();
				
				int ml = cm.getCount();
				
				// Markers fill the front of mpath and photo folder names the tail; mids covers
				// markers only. With 3 markers and 2 photos, mpath has length 5, mids length 3,
				// and the photos sit at 3 and 4.
				String[] mpath = new String[ml + photo.length];
				int[] mids = new int[ml];
				int index;
				
				int mid;
				long time;
				String name;
				
				for (index = 0; cm.isAfterLast() == false; index++)
				{
					mid = cm.getInt(cm.getColumnIndexOrThrow("_id"));
					name = cm.getString(cm.getColumnIndexOrThrow("mpath"));
					alarm += cm.getString(cm.getColumnIndexOrThrow("alarm"));
					
					time = cm.getLong(cm.getColumnIndexOrThrow("lastEdit"));
					
					// Marker Head ends on the marker with the newest lastEdit; the strict
					// comparison keeps the first of equal times, and if every time is 0 or less
					// the previously stored head is left as it was.
					if (time > time_max)
					{
						SharedPreferences.Editor editor = settings.edit();
						
						editor.putInt("Marker Head" + wid, index);
						editor.commit();
						
						time_max = time;
					}
					
					mpath[index] = name;
					mids[index] = mid;
					
					cm.moveToNext();
				}
				
				cm.close();
				
				Cursor ct = db.fetchAllText(wid_use);
				ct.moveToFirst();
				
				int tl = ct.getCount();
				
				String[] notes = new String[tl];
				int[] tids = new int[tl];
				
				int n = tl;
				String note;
				int tid;
				// The selected text id is read under wid_use, and the position of the row with
				// that id is stored as "Text Head"; if no row matches, the old head stays and
				// updateViews falls back to 0 when it is out of range.
				int openText = settings.getInt("TEXT_SELECT_" + wid_use, 0);
				
				for (index = 0; index < n; ++index)
				{
					tid = ct.getInt(ct.getColumnIndexOrThrow("_id"));
					note = ct.getString(ct.getColumnIndexOrThrow("body"));
					alarm += ct.getString(ct.getColumnIndexOrThrow("alarm"));
					
					if (tid == openText)
					{
						SharedPreferences.Editor editor = settings.edit();
						
						editor.putInt("Text Head" + wid, index);
						editor.commit();
					}
					
					notes[index] = note;
					tids[index] = tid;
					
					ct.moveToNext();
				}
				
				ct.close();
				
		    	// The database is closed here because the rest of the method reads only files.
		    	db.close();
		    	
		    	File[] audio = WhiteboardRecordFragment.getAudioFiles(wid_use);
		    	
		    	for (index = 0; index < audio.length; ++index)
		    		alarm += WhiteboardRecordFragment.getAudioAlarm(audio[index].getName());
				
				// Photos go on with the same time_max as the markers, so the newest item across
				// both lists becomes the head; a photo's index in mpath is shifted by ml.
				for (index = 0; index < photo.length; ++index)
				{
					alarm += WhiteboardPhotoFragment.getPhotoAlarm(photo[index].getName());
					mpath[index+ml] = photo[index].getName();
					
					time = WhiteboardPhotoFragment.getPhotoTime(photo[index].getName());
					
					if (time > time_max)
					{
						SharedPreferences.Editor editor = settings.edit();
						
						editor.putInt("Marker Head" + wid, index + ml);
						editor.commit();
						
						time_max = time;
					}
				}
				
		    	/* REFRESH THE WIDGET */
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
				// updateViews also stores the view in rv, which the scroll handlers need.
				appWidgetManager.updateAppWidget(wid, updateViews(this, wid, wid_use, notes, tids, color, size, 
						preference, homeEdit, top, scroll, scroll_amount, scrollBy, bullet,
						textAlign, enableSpeak, enableAudio, typeface, textStyle, mpath, mids, path, bpath, alarm));
			}
	    }
		
	    /**
	     * Refreshes each given widget in one database session, creating and seeding a note row the
	     * first time a widget id is seen; otherwise the reading mirrors ManualUpdate, with head
	     * keys written under appWidgetId.
	     */
	    private void AutoUpdate(int[] appWidgetIds)
	    {
	    	int N = appWidgetIds.length;
	    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
	    	
	    	WhiteboardDb db = new WhiteboardDb(this);
	    	db.open();
	    	
	        for (int i=0; i<N; i++)
	        {
	        	int appWidgetId = appWidgetIds[i];
	        	
	        	Cursor c;
	        	String path, bpath;
	    		int preference, top, homeEdit;
	    		int color,scroll,scroll_amount, scrollBy;
	    		float size;
	    		String bullet;
	    		int wid_use, textAlign, enableSpeak, enableAudio, typeface, textStyle;
	    		
		    	// Defaults used for this render when the widget has no note row; a new row is only
		    	// seeded from a settings file when one is found and a size is stored.
		    	color = -16777216;
				
	    		size = 14;
				preference=0;
				homeEdit=0;
				top=0;
				scroll=0;
				scroll_amount = 30;
				scrollBy=0;
				bullet = "•";
				textAlign = 0;
		    	enableSpeak=0;
		    	enableAudio=0;
		    	typeface=0;
		    	textStyle=1;
		    	
				path = "";
				bpath = "";
				
				String alarm = "";
				
	    		c = db.fetchNote(appWidgetId);
	    		wid_use = appWidgetId;
	    		
	    		SharedPreferences settings = getSharedPreferences("WhiteboardPro", MODE_PRIVATE);
	    		
	    		// Both stored dimensions must be above 0 before board and border bitmaps are drawn
	    		// for a new note.
	    		int width = settings.getInt("Width", 0);
	    		int height = settings.getInt("Height", 0);
	    		
	    		// No row means a widget just placed: a note and a starter text holding the app
	    		// name and a tap-to-edit hint are created, timestamped now.
	    		if (c.getCount() == 0)
	    		{    		
	    			db.createNote(appWidgetId, WIDGET_SIZE);
	    			
	    			int tid = (int) db.createText(appWidgetId, 0, "New Text");
	    			db.updateTextNote(tid, getString(R.string.app_name) + "\n\n" + getString(R.string.tap_to_edit), (new Date()).getTime());
	    			
					File external = Environment.getExternalStorageDirectory();
	    			String folder = external + "/WhiteboardPro/";
	    			String full = folder + ".nomedia";
					
					// An empty .nomedia file in the external folder makes the media scanner skip
					// it; a failure to create it is only printed and setup goes on.
					try { (new File(full)).createNewFile(); }
					catch (IOException e) { e.printStackTrace(); }
	    			
	    			File[] files = WhiteboardUtils.getSettingsDir().listFiles();
	    			
	    			// listFiles returns null when the settings folder is missing or unreadable, so
	    			// null becomes an empty array.
	    			if (files==null)
	    				files = new File[0];
	    			
	    			if (files.length>0 && width > 0 && height > 0)
    				{
	    				// Only the first entry from listFiles is used, and that call promises no
	    				// order.
	    				HashMap<String, String> map = SettingsGeneralFrag.getSettingsMap(files[0].getName());
	    				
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
	    				
	    				int boardColor = SettingsGeneralFrag.getMapInt(map, "BOARD_COLOR_SETTING");
	    				int boardAlpha = SettingsGeneralFrag.getMapInt(map, "BOARD_ALPHA_SETTING");
	    				int borderColor = SettingsGeneralFrag.getMapInt(map, "BORDER_COLOR_SETTING");
	    				int borderAlpha = SettingsGeneralFrag.getMapInt(map, "BORDER_ALPHA_SETTING");
	    				int borderRadius = SettingsGeneralFrag.getMapInt(map, "BORDER_RADIUS_SETTING");
	    				int borderThickness = SettingsGeneralFrag.getMapInt(map, "BORDER_THICKNESS_SETTING");
	    				
	    				DrawBoard board = new DrawBoard(this, width, height, WIDGET_SIZE, boardColor, boardAlpha, borderRadius, null);
	    		        // path starts empty here; save returns the name under which the board
	    		        // bitmap was written, and the border follows the same pattern.
	    		        path = board.save(wid, path);
	    		        
	    				DrawBorder border = new DrawBorder(this, width, height, WIDGET_SIZE, borderColor, borderAlpha, borderRadius, borderThickness);
	    	        	bpath = border.save(wid, bpath);
	    	        	
	    	        	// Two updateNote overloads: the float call stores the text size and the
	    	        	// int call the text color.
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

	    	        	db.updateBoardColor(wid, boardColor);
	    	        	db.updateBoardAlpha(wid, boardAlpha);
	    	        	db.updateBorderColor(wid, borderColor);
	    	        	db.updateBorderAlpha(wid, borderAlpha);
	    	        	db.updateBorderRadius(wid, borderRadius);
	    	        	db.updateBorderThickness(wid, borderThickness);

	    	        	// Storing both image paths lets later updates read them from the row
	    	        	// instead of drawing again.
	    	        	db.updateBoardPath(wid, path);
	    	        	db.updateBorderPath(wid, bpath);
    				}
				}
	    		else
	    		{
	    			color = c.getInt(c.getColumnIndexOrThrow("color"));
					size = c.getFloat(c.getColumnIndexOrThrow("size"));
					preference = c.getInt(c.getColumnIndexOrThrow("preference"));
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
					
			    	// The link lookup runs only for an existing row, so a note created in this
			    	// pass always shows its own content.
			    	int link_wid = settings.getInt("LINK_WID_" + appWidgetId, -1);
					
			    	if (link_wid > -1)
			    	{
			    		int link_wsize = settings.getInt("LINK_WSIZE_" + appWidgetId, 0);
			    		
			    		if (link_wsize > 0 && !settings.getBoolean("LINK_PRIMARY_" + appWidgetId, false))
			    			wid_use = link_wid;
			    	}
	    		}

	    		// Closed in both branches; the database itself stays open until every id is done.
	    		c.close();
				
				File[] photo = WhiteboardPhotoFragment.getPhotoDirs(wid_use);
				
				long time_max = 0;
				Cursor cm = db.fetchAllMarker(wid_use);
				cm.moveToFirst();
				
				int ml = cm.getCount();
				
				String[] mpath = new String[ml + photo.length];
				int[] mids = new int[ml];
				int index;
				
				int mid;
				long time;
				String name;
				
				for (index = 0; cm.isAfterLast() == false; index++)
				{
					mid = cm.getInt(cm.getColumnIndexOrThrow("_id"));
					name = cm.getString(cm.getColumnIndexOrThrow("mpath"));
					alarm += cm.getString(cm.getColumnIndexOrThrow("alarm"));
					
					time = cm.getLong(cm.getColumnIndexOrThrow("lastEdit"));
					
					if (time > time_max)
					{
						SharedPreferences.Editor editor = settings.edit();
						
						editor.putInt("Marker Head" + appWidgetId, index);
						editor.commit();
						
						time_max = time;
					}
					
					mpath[index] = name;
					mids[index] = mid;
					
					cm.moveToNext();
				}
				
				cm.close();
				
				// Texts are read from wid_use just as in ManualUpdate; a linked widget shows its
				// partner's texts in this loop too.
				Cursor ct = db.fetchAllText(wid_use);
				ct.moveToFirst();
				
				int tl = ct.getCount();
				
				String[] notes = new String[tl];
				int[] tids = new int[tl];
				
				int n = tl;
				String note;
				int tid;
				int openText = settings.getInt("TEXT_SELECT_" + wid_use, 0);
				
				for (index = 0; index < n; ++index)
				{
					tid = ct.getInt(ct.getColumnIndexOrThrow("_id"));
					note = ct.getString(ct.getColumnIndexOrThrow("body"));
					alarm += ct.getString(ct.getColumnIndexOrThrow("alarm"));
					
					if (tid == openText)
					{
						SharedPreferences.Editor editor = settings.edit();
						
						editor.putInt("Text Head" + appWidgetId, index);
						editor.commit();
					}
					
					notes[index] = note;
					tids[index] = tid;
					
					ct.moveToNext();
				}
				
				ct.close();
		    	
		    	File[] audio = WhiteboardRecordFragment.getAudioFiles(wid_use);
		    	
		    	for (index = 0; index < audio.length; ++index)
		    		alarm += WhiteboardRecordFragment.getAudioAlarm(audio[index].getName());
				
				for (index = 0; index < photo.length; ++index)
				{
					alarm += WhiteboardPhotoFragment.getPhotoAlarm(photo[index].getName());
					mpath[index+ml] = photo[index].getName();
					
					time = WhiteboardPhotoFragment.getPhotoTime(photo[index].getName());
					
					if (time > time_max)
					{
						SharedPreferences.Editor editor = settings.edit();
						
						editor.putInt("Marker Head" + appWidgetId, index + ml);
						editor.commit();
						
						time_max = time;
					}
				}
		    	
		    	// Each widget gets its own view and cache entry even when several ids arrive
		    	// together.
		    	appWidgetManager.updateAppWidget(appWidgetId, updateViews(this, appWidgetId, wid_use, notes,
		    			tids, color, size, preference, homeEdit, top, scroll, scroll_amount,
		    			scrollBy, bullet, textAlign, enableSpeak, enableAudio, typeface, textStyle, mpath, mids, path, bpath, alarm));
	        }
	    	
	    	db.close();
	    }
	    
	    /**
	     * Blanks the texts and images and sets a tap action that opens WhiteboardEdit with pref 1,
	     * building this view once for each of the two layouts; the rv cache is not changed.
	     */
	    private void HideUpdate(int wid)
	    {
	    	for (int i = 0; i < 2; ++i)
	    	{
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
				
				Intent wi = new Intent(this, WhiteboardEdit.class);
				wi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				wi.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
				wi.putExtra("com.pelritix.whiteboardpro.pref", 1);
				wi.putExtra("com.pelritix.whiteboardpro.launching", true);
				// Request code wid keeps each widget's PendingIntent separate, and
				// FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
				PendingIntent PI = PendingIntent.getActivity(this, wid, wi, PendingIntent.FLAG_UPDATE_CURRENT);
		    	views.setOnClickPendingIntent(R.id.widget, PI);
				
				AppWidgetManager manager = AppWidgetManager.getInstance(this);
				manager.updateAppWidget(wid, views);
	    	}
	    }
	    
		/**
		 * Turns the gathered data into a RemoteViews: picks the editor to open and the layout,
		 * chooses the marker and text from the stored heads, loads images, sets text and style,
		 * and wires scroll, speech, audio and switch buttons. The view is cached in rv before the
		 * buttons are wired, but later calls change the same object.
		 */
		private RemoteViews updateViews(Context context, int wid, int wid_use, String[] notes, int[] tids, int color, float size, 
				int pref, int homeEdit, int top, int scroll, int scroll_amount, int scrollBy, 
				String scrollDelimiter, int textAlign, int enableSpeak, int enableAudio, int typeface, int textStyle,
				String[] mpath, int[] mids, String path, String bpath, String alarm)
		{
			Intent wi;
			SharedPreferences settings = getSharedPreferences("WhiteboardPro", MODE_PRIVATE);
		    
		    // With EDIT_MODE_LAYOUT off the editor is WhiteboardEdit or its Trans form, chosen by
		    // homeEdit; with it on, pref 0 opens the text editor and any other value the paint
		    // editor, again in plain or Trans form.
		    if (!settings.getBoolean("EDIT_MODE_LAYOUT", false))
		    {
		    	if (homeEdit == 0)
		    		wi = new Intent(context, WhiteboardEdit.class);
		    	else
		    		wi = new Intent(context, WhiteboardEditTrans.class);
		    }
		    else
		    {
		    	if (homeEdit == 0)
		    	{
		    		if (pref == 0)
		    			wi = new Intent(context, WhiteboardTextClassic.class);
		    		else
		    			wi = new Intent(context, WhiteboardPaintClassic.class);
		    	}
		    	else
		    	{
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
			
			int ml = mpath.length;
			int tl = notes.length;
			int h;
			
			String marker;
			String note;
			
			if (ml == 0)
				marker = "";
			else
			{
				// A stored head past the end falls back to 0: "Text Head" 4 with 3 texts shows
				// notes[0].
				h = settings.getInt("Marker Head" + wid, 0);
				
				if (h >= ml)
					h = 0;
				
				marker = mpath[h];
			}
			
			if (tl == 0)
				note = "";
			else
			{
				h = settings.getInt("Text Head" + wid, 0);
				
				if (h >= tl)
					h = 0;
				
				note = notes[h];
			}
			
			String notePart = note;

			// Used only when a scroll rebuilds a lost cache, so the rebuilt view keeps its scroll
			// position. The offset is clamped to 0..nl-1: for "abcdef" (nl 6) a "Note Head" of 9
			// becomes 5 and shows "f".
			if (scroll_update)
			{
				int mhead = settings.getInt("Marker Head" + wid, 0);
				
				if (mhead < ml)
					marker = mpath[mhead];
				
				int shead = settings.getInt("Note Head" + wid, 0);
				int nl = note.length();
				
				if (shead < 0)
					shead = 0;
				else if (shead >= nl)
					shead = nl - 1;
				
				if (nl > 0)
					notePart = note.substring(shead, nl);
				
				scroll_update = false;
			}
			
			// A name without "/" is resolved against the external folder; one with "/" is used as
			// given.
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
			
			int id;
			
	         try {
	         	// A non-empty name without ".png" is taken as a photo folder name; three layers
	         	// are shown: the photo_widget.jpeg in that folder, then points and drawing, with
	         	// the marker image hidden.
	         	if (marker.length() > 0 && !marker.contains(".png"))
	         	{
	 	        	File mf1 = new File(WhiteboardUtils.getPhotoDir(), marker + "/" + "photo_widget.jpeg");
	 	        	
	 	        	views.setViewVisibility(R.id.widget_photo, View.VISIBLE);
	 	    		views.setViewVisibility(R.id.markerPaint, View.GONE);
	 	    		
	 	        	views.setImageViewBitmap(R.id.widget_photo_photo, BitmapFactory.decodeFile(mf1.getAbsolutePath()));
	 	        	views.setImageViewBitmap(R.id.widget_photo_points, BitmapFactory.decodeFile(WhiteboardPhotoFragment.getPhotoWidgetPoints(new File(WhiteboardUtils.getPhotoDir(), marker)).getAbsolutePath()));
	 	        	views.setImageViewBitmap(R.id.widget_photo_drawing, BitmapFactory.decodeFile(WhiteboardPhotoFragment.getPhotoWidgetDrawing(new File(WhiteboardUtils.getPhotoDir(), marker)).getAbsolutePath()));
	         	}
	         	else
	         	{
	         		views.setViewVisibility(R.id.markerPaint, View.VISIBLE);
	         		views.setViewVisibility(R.id.widget_photo, View.GONE);
	         		
	         		// Marker lookup order: external or full-path file, then an app-private file of
	         		// that name, and the hide drawable when the name is empty.
	         		if (mf.isFile())
		         		views.setImageViewBitmap(R.id.markerPaint, BitmapFactory.decodeFile(mf.getAbsolutePath()));	         		
	         		else if (marker.length() > 0 && !marker.contains("/"))
	         			views.setImageViewBitmap(R.id.markerPaint, BitmapFactory.decodeFile(getFileStreamPath(marker).getAbsolutePath()));
	         		else if (marker.length() == 0)
	         			views.setImageViewResource(R.id.markerPaint, R.drawable.drawer_hide);
	         	}
	         	
	         	// When the board file exists, the border is decoded from its path without its own
	         	// check; the app-private fallback needs names with no "/", and the default board
	         	// shows only when both paths are empty.
	         	if (bf.isFile())
	         	{
		         	views.setImageViewBitmap(R.id.boardPaint, BitmapFactory.decodeFile(bf.getAbsolutePath()));
		         	views.setImageViewBitmap(R.id.border, BitmapFactory.decodeFile(brf.getAbsolutePath()));
	         	}
	         	else if (path.length() > 0 && !path.contains("/") && !bpath.contains("/"))
	         	{
	         		views.setImageViewBitmap(R.id.boardPaint, BitmapFactory.decodeFile(getFileStreamPath(path).getAbsolutePath()));
	         		views.setImageViewBitmap(R.id.border, BitmapFactory.decodeFile(getFileStreamPath(bpath).getAbsolutePath()));
	         	}
	         	else if (path.length() == 0 && bpath.length() == 0)
	         		views.setImageViewResource(R.id.boardPaint, DEFAULT_BOARD);
	         }
	         catch(Exception e)
	         {
	        	 Log.w("updateViews", "Marker/Board/Border: " + e);
	         }
			
			// Alignment 0 is centered, 1 left, any other value right; only the chosen TextView is
			// visible, and its id goes into the scroll intents so later scrolls write into the
			// same view.
			if (textAlign == 0)
			{
				views.setViewVisibility(R.id.boardTextLeft, View.INVISIBLE);
		    	views.setViewVisibility(R.id.boardTextCenter, View.VISIBLE);
		    	views.setViewVisibility(R.id.boardTextRight, View.INVISIBLE);
		    	id = R.id.boardTextCenter;
			}
			else if (textAlign == 1)
			{
				views.setViewVisibility(R.id.boardTextLeft, View.VISIBLE);
		    	views.setViewVisibility(R.id.boardTextCenter, View.INVISIBLE);
				views.setViewVisibility(R.id.boardTextRight, View.INVISIBLE);
				id = R.id.boardTextLeft;
			}
			else
			{
				views.setViewVisibility(R.id.boardTextLeft, View.INVISIBLE);
		    	views.setViewVisibility(R.id.boardTextCenter, View.INVISIBLE);
				views.setViewVisibility(R.id.boardTextRight, View.VISIBLE);
				id = R.id.boardTextRight;
			}
			
	    	views.setViewVisibility(R.id.widgetLoading, View.INVISIBLE);
			views.setTextViewText(id, getFormattedString(notePart, textStyle, typeface));
			views.setTextColor(id, color);
			// Calls TextView.setTextSize(float) by reflection, which reads the value in scaled
			// pixels.
			views.setFloat(id, "setTextSize", size);
	    	
	    	views.setOnClickPendingIntent(R.id.widget, PI);
	    	views.setOnClickPendingIntent(R.id.button_placeholder, PI);
	    	
	    	// Later setter calls still reach this cached entry, because it is the same RemoteViews
	    	// object that is returned.
	    	rv.put(new Integer(wid), views);
	    	
	    	// Up and down each get their own service PendingIntent with the full text list,
	    	// amount, mode, delimiter and a direction of 0 for up and 1 for down. Both use request
	    	// code wid, but their different actions keep the two apart, and FLAG_CANCEL_CURRENT
	    	// replaces the previous one for the same action.
	    	if (scroll == 1)
	    	{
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
	    		
	    		int gU = 0, gD = 0;
	    		
	    		if (settings.getBoolean("GUIDANCE_SCROLL", false))
	    		{
	    			gU = R.drawable.guidance_up;
	    			gD = R.drawable.guidance_down;
	    		}
	    		
	    		// Resource 0 clears the button image, so the guidance arrows show only when
	    		// GUIDANCE_SCROLL is set.
	    		views.setInt(R.id.scrollUp, "setImageResource", gU);
	    		views.setInt(R.id.scrollDown, "setImageResource", gD);
	    	}
	    	else
	    	{
	    		views.setViewVisibility(R.id.scrollUp, View.INVISIBLE);
	    		views.setViewVisibility(R.id.scrollDown, View.INVISIBLE);
	    	}
	    	
	    	// The speech activity gets the whole current text, not the scrolled part, plus wid_use
	    	// so it works on the linked content; when speech is off, the button opens the same
	    	// editor as the widget.
	    	if (enableSpeak == 1)
	    	{
	    		Intent speak = new Intent(context, VoiceRecognition.class);
	    		speak.setAction("com.pelritix.whiteboardpro.SPEAK");
	    		speak.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
	    		speak.putExtra("com.pelritix.whiteboardpro.wid_use", wid_use);
	    		speak.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
	    		speak.putExtra("com.pelritix.whiteboardpro.note", note);
	    		PendingIntent speakPI = PendingIntent.getActivity(context, wid, speak, PendingIntent.FLAG_UPDATE_CURRENT);
		    	views.setOnClickPendingIntent(R.id.speak, speakPI);
		    	
		    	int gS = 0;
		    	
		    	if (settings.getBoolean("GUIDANCE_SPEECH", false))
		    		gS = R.drawable.guidance_speech;
		    	
	    		views.setInt(R.id.speak, "setImageResource", gS);
	    	}
	    	else
	    		views.setOnClickPendingIntent(R.id.speak, PI);
	    	
	    	if (enableAudio == 1)
	    	{
	    		Intent audio = new Intent(context, DialogActivity.class);
	    		audio.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
	    		audio.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
	    		// Unlike the other activity intents, this one is created with flags 0, so an
	    		// existing PendingIntent for the same request keeps its extras.
	    		PendingIntent audioPI = PendingIntent.getActivity(context, wid, audio, 0);
		    	views.setOnClickPendingIntent(R.id.audio_note, audioPI);
		    	
		    	int gA = 0;
		    	
		    	if (settings.getBoolean("GUIDANCE_AUDIO", false))
		    		gA = R.drawable.guidance_record;
		    	
	    		views.setInt(R.id.audio_note, "setImageResource", gA);
	    	}
	    	else
	    		views.setOnClickPendingIntent(R.id.audio_note, PI);
	    	
	    	// The saved-audio badge needs AUDIO_ICON, which defaults to true, and at least one
	    	// audio file for wid_use.
	    	if (settings.getBoolean("AUDIO_ICON", true) && WhiteboardRecordFragment.getAudioFiles(wid_use).length > 0)
	    		views.setViewVisibility(R.id.audio_note_saved, View.VISIBLE);
	    	else
	    		views.setViewVisibility(R.id.audio_note_saved, View.GONE);
	    	
			// Any alarm text from the note, markers, texts, audio or photos turns the icon on,
			// unless ALARM_ICON is off.
			if (alarm.length() > 0)
			{
				if (settings.getBoolean("ALARM_ICON", true))
					views.setViewVisibility(R.id.alarm_active, View.VISIBLE);
				else
					views.setViewVisibility(R.id.alarm_active, View.GONE);
			}
			else
				views.setViewVisibility(R.id.alarm_active, View.GONE);
			
			
			// Left and right are always wired and carry the lists as they were at this build;
			// items added later appear in the cycle only after the next full update.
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
	    	
	    	int gL = 0, gR = 0;
	    	
    		if (settings.getBoolean("GUIDANCE_MARKER", false))
    		{
    			gL = R.drawable.guidance_left;
    			gR = R.drawable.guidance_right;
    		}
    		
    		views.setInt(R.id.scrollLeft, "setImageResource", gL);
    		views.setInt(R.id.scrollRight, "setImageResource", gR);
			
	    	return views;
		}
		
		/**
		 * Moves the shown part of the current text up or down, either by a fixed number of
		 * characters or to the next or previous delimiter, then updates the cached view and stores
		 * the new offset as "Note Head".
		 */
		private void scroll(Intent i)
		{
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
	
			if (notes.length != 0)
			{       
				String n, note;
				
				int h, nl, head;
		        
				// The stored value "NL" stands for a line break.
				if (scrollDelimiter.equals("NL"))
					scrollDelimiter = "\n";
		        
				// After the process restarts, rv is empty; setting scroll_update makes the rebuilt
				// view open at the stored offset before this scroll is applied.
				if (!rv.containsKey(new Integer(wid)))
				{
					scroll_update = true;
					ManualUpdate(wid);
				}
				
				SharedPreferences settings = getSharedPreferences("WhiteboardPro", MODE_PRIVATE);
				
		        head = settings.getInt("Note Head" + wid, 0);
		        
		        // The text shown is picked from the list in the intent by the current "Text Head",
		        // falling back to the first text when out of range.
		        int th = settings.getInt("Text Head" + wid, 0);
		        if (th >= notes.length)
		        	th = 0;
		        note = notes[th];
		        nl = note.length();
		        
		        if (new_note)
		        {
		        	head = 0;
		        	new_note = false;
		        }
		        
		        // Character mode: with amount 30, down from 0 gives 30, up from 30 gives 0, and up
		        // from 10 gives -20, which the clamp below turns into 0.
		        if (scrollBy == 0)
		        {
		        	if (dir==0)
		        		head -= scroll_amount;
		        	else
		        		head += scroll_amount;
		        }
		        else
		        {
		        	if (dir == 0)
		        	{
		        		// Stepping back one first keeps the search from finding the line break
		        		// just before the current line. For "ab\ncd\nef" at head 6: head 5,
		        		// lastIndexOf in "ab\ncd" is 2, and the +1 below gives 3, the start of
		        		// "cd".
		        		if (scrollDelimiter.equals("\n") && head > 0) { head--; }
		        		
		        		h = note.substring(0, head).lastIndexOf(scrollDelimiter);
		        		
		        		if (h != -1) { head = h; }
		        		else { head = 0; }
		        	}
		        	else
			        {
		        		// Searching from head + 1 skips a delimiter sitting at the head itself.
		        		// For "ab\ncd\nef" at head 0 the break at index 2 is found and the +1
		        		// below gives 3; with no further delimiter the head goes past the end and
		        		// the clamp shows an empty text.
		        		h = -1;
		        		
		        		if (head < nl)
			        		h = note.substring(head + 1, nl).indexOf(scrollDelimiter);
		        		
		        		if (h != -1) { head += h + 1; }
		        		else { head = nl + 1; }
			        }
		        	
		        	// For line breaks the head moves just past the break; other delimiters stay at
		        	// the head, so the shown part starts with the delimiter.
		        	if (scrollDelimiter.equals("\n") && head != 0) { head++; }
		        }
		        
		        // Offsets are clamped to 0..nl; at nl the view shows an empty string, and storing
		        // nl lets a later up-scroll work back from the end.
		        if (head < 0) 
		        {
		        	head = 0;
		        	n = note.substring(head, nl);
		        }
		        else if (head >= nl)
		        {
		        	head = nl;
		        	n = "";
		        }
		        else
		        	n = note.substring(head, nl);
		        
		      	/* REFRESH THE WIDGET */
		        RemoteViews v = rv.get(new Integer(wid));
		        v.setTextViewText(id, getFormattedString(n, textStyle, typeface));
		        
		        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		        appWidgetManager.updateAppWidget(wid, v);
		        
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putInt("Note Head" + wid, head);
		        editor.commit();  
			}
		}
		
		/**
		 * Steps to the previous or next text and marker together, wrapping at either end, updates
		 * the cached view, then stores both heads and the selected ids so full updates show the
		 * same items.
		 */
		private void scrollBoard(Intent i)
		{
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
			
		    String path;
	
		    if (!rv.containsKey(new Integer(wid)))
		    	ManualUpdate(wid);
			
			SharedPreferences settings = getSharedPreferences("WhiteboardPro", MODE_PRIVATE);
	        
	        int thead = settings.getInt("Text Head" + wid, 0);
	        int mhead = settings.getInt("Marker Head" + wid, 0);
	        
	        int tlength = notes.length;
	        int mlength = mpath.length;
	        
	        File mf; 
			
	        if (dir == 0)
	        {
	        	// Going back from 0 wraps to the last text: with 3 texts, 0 becomes 2; a stale
	        	// head such as 5 becomes 4 and also wraps to 2. With no texts the head is unused,
	        	// since the text steps below check tlength.
	        	--thead;
	        	
	        	if (thead < 0 || thead >= tlength) 
	        		thead = tlength - 1;
	        	
	        	--mhead;
	        	
	        	// With 4 items a head of 0 becomes 3.
	        	if (mhead < 0) 
	        		mhead = mlength - 1;
	        }
	        else
	        {
	        	++thead;
	        	
	        	// Going forward past the last item wraps to 0, both for texts and for markers.
	        	if (thead >= tlength) 
	        		thead = 0;
	        	
	        	++mhead;
	        	
	        	if (mhead >= mlength) 
	        		mhead = 0;
	        }
	        
	        /* REFRESH THE WIDGET */
	        RemoteViews v = rv.get(new Integer(wid));
	        
	        if (mlength > 0)
	        {
	        	// Same rule as updateViews: a name without ".png" is a photo folder shown as three
	        	// layers, here passed as file-path URIs rather than decoded bitmaps.
	        	path = mpath[mhead];
	        	
	        	String mExt = WhiteboardUtils.getExternalDir();
	        	
	        	if (path.contains("/"))
	        		mExt = "";
	        	
	        	mf = new File(mExt, path);
	        	
	        	if (!path.contains(".png"))
	        	{		        	
		        	File mf1 = new File(WhiteboardUtils.getPhotoDir(), path + "/" + "photo_widget.jpeg");
		        	
		        	v.setViewVisibility(R.id.widget_photo, View.VISIBLE);
		    		v.setViewVisibility(R.id.markerPaint, View.GONE);
		    		
		        	v.setImageViewUri(R.id.widget_photo_photo, Uri.parse(mf1.getAbsolutePath()));
		        	v.setImageViewUri(R.id.widget_photo_points, Uri.parse(WhiteboardPhotoFragment.getPhotoWidgetPoints(new File(WhiteboardUtils.getPhotoDir(), path)).getAbsolutePath()));
		        	v.setImageViewUri(R.id.widget_photo_drawing, Uri.parse(WhiteboardPhotoFragment.getPhotoWidgetDrawing(new File(WhiteboardUtils.getPhotoDir(), path)).getAbsolutePath()));
	        	}
	        	else
	        	{
	        		v.setViewVisibility(R.id.markerPaint, View.VISIBLE);
	        		v.setViewVisibility(R.id.widget_photo, View.GONE);
	        		
			        try
			        {	
			        	// The external or full-path file is tried first, then an app-private file
			        	// of that name; an error is logged and the text update below still runs.
			        	if (mf.isFile())
			        	{
			        		Uri u = Uri.parse(mf.getAbsolutePath());
		        			v.setImageViewUri(R.id.markerPaint, u);
			        	}
			        	else if (path.length() > 0 && !path.contains("/"))
			        		v.setImageViewUri(R.id.markerPaint, Uri.parse(getFileStreamPath(path).getAbsolutePath()));
			        }
					catch(Exception e)
					{
						Log.w("markerScroll", "Marker: " + e);
					}
	        	}
	        }
	        
	        if (tlength > 0)
	        	v.setTextViewText(id, getFormattedString(notes[thead], textStyle, typeface));
	        
	        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
	        appWidgetManager.updateAppWidget(wid, v);
	        
	        SharedPreferences.Editor editor = settings.edit();
	        
	        if (tlength > 0)
	        {
		        editor.putInt("Text Head" + wid, thead);
		        // The text's id is stored too, so full updates find the same text again by id even
		        // if its position in the list changes.
		        editor.putInt("TEXT_SELECT_" + wid, tids[thead]);
	        }
	        
	        if (mlength > 0)
	        {
		        editor.putInt("Marker Head" + wid, mhead);
		        
		        // A head at or past mids.length points at a photo, which has no marker id, so
		        // MARKER_SELECT_ keeps its old value.
		        if (mhead < mids.length)
		        	editor.putInt("MARKER_SELECT_" + wid, mids[mhead]);
	        }
	        
	        editor.commit();
	        
	        // The next vertical scroll starts at the top of the text that just came into view.
	        new_note = true;
		}
		
		/**
		 * Covers the whole string with one style span and one family span: textStyle 0 is normal
		 * and any other value bold; typeface 0 is "normal", 1 is "monospace", others "serif". An
		 * empty note gets zero-length spans.
		 */
		private SpannableString getFormattedString(String note, int textStyle, int typeface)
		{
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
