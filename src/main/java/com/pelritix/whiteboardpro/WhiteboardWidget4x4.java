/*
 * Drives a 4x4 home-screen note widget. The provider turns update, hide and delete broadcasts into
 * intents for UpdateService, and clears a widget's files, database rows, preferences and
 * notification when it is deleted. On its worker thread, UpdateService reads the note row,
 * markers, texts, photos and audio for a widget and builds RemoteViews with photo or marker, board
 * and border layers under the current text, then pushes them to AppWidgetManager. The static map
 * rv holds the last built views per widget id, so scroll and scrollBoard can change only the text
 * or images and push again. The "WhiteboardPro" preferences hold per-widget heads ("Text Head",
 * "Marker Head", "Note Head") that updateViews reads and the scroll methods write. The static
 * flags scroll_update and new_note pass one-shot signals between the receiver, the rebuild and the
 * text scroll.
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
import android.content.SharedPreferences.Editor;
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
 * The provider itself only reads intent extras and the database probe in onUpdate; drawing, file
 * scans and full database reads are sent to UpdateService, whose onHandleIntent runs on the
 * IntentService worker thread.
 */
public class WhiteboardWidget4x4 extends AppWidgetProvider {

	// Default board background
	static final int DEFAULT_BOARD = R.drawable.widget_bkg;
		
	// Widget size; layouts with text at the top or at the bottom
	static final int WIDGET_SIZE = 44, TOP_LAYOUT = R.layout.widget, BOTTOM_LAYOUT = R.layout.widget_bottom;

	// Saves last used views so they don't have to be redrawn
	public static Map<Integer,RemoteViews> rv = new HashMap<Integer,RemoteViews>();

	// scroll_update: apply the saved scroll position on the next redraw; new_note: reset the scroll position on the next scroll
	public static boolean scroll_update = false, new_note = false;
	
	/**
	 * Used both as the IntentService worker name in the UpdateService constructor and as the log
	 * tag when the database probe in onUpdate fails.
	 */
	static final String UPDATE_SERVICE = "WhiteboardWidget4x4$UpdateService";

	// Broadcast receiver used to start the update service
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();

		// A request to redraw one widget becomes a MANUAL service call, which takes the
		// ManualUpdate path for that single id.
		if(action.equals("com.pelritix.whiteboardpro.UPDATE_WIDGET")){
			// A missing id comes back as the default 0, and 0 is treated as no widget, so the
			// broadcast is dropped.
			int wid = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			if (wid != 0){
				// Set before the service starts; the next text scroll in the service reads it,
				// restarts at offset 0 and clears it.
				new_note = true;
				// The static flags and the rv map are reached from the service directly, so the
				// receiver and the service must run in the same process.
				Intent i = new Intent(context, UpdateService.class);
				i.setAction("com.pelritix.whiteboardpro.MANUAL"); // Differentiates between manual and onUpdate service call
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				// startService queues the intent, and the service handles queued intents one at a
				// time, so a redraw and a scroll for the same widget never run at once.
				context.startService(i);
			}
		} else if(action.equals("com.pelritix.whiteboardpro.HIDE_WIDGET")){
			// The hide request becomes a HIDE service call, which replaces the widget content with
			// the hidden placeholder and a tap target into the editor.
			int wid = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			if (wid != 0){
				Intent i = new Intent(context, UpdateService.class);
				i.setAction("com.pelritix.whiteboardpro.HIDE"); // Differentiates between manual and onUpdate service call
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				context.startService(i);
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)){
			// A deletion broadcast is sent straight to onDeleted as a one-element array, but only
			// when it carries a non-zero widget id.
			final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			if (appWidgetId != 0)
				this.onDeleted(context, new int[] { appWidgetId });
		} else {
			// Every other action, including the standard widget update broadcast, goes to
			// AppWidgetProvider, which dispatches it to onUpdate or the other callbacks.
			super.onReceive(context, intent);
		}
    }
	
	// Upon widget deletion
	@Override
	public void onDeleted(Context context, int[] id){
		// One database connection serves every id in the array and is closed after the loop or on
		// the early return.
		WhiteboardDb db = new WhiteboardDb(context);
		db.open();
		for (int i=0; i<id.length; i++){
			int wid = id[i];
			Cursor c = db.fetchNote(wid);

			// An id with no note row closes the cursor and database and returns from the whole
			// method, so ids after it in the array are not processed.
			if(c.getCount() == 0){
                c.close();
				db.close();
				return;
			}

			// Internal and external data on DB and SharedPreferences
			String path = c.getString(c.getColumnIndexOrThrow("path"));
			// The board path (path) and border path (bpath) were saved by DrawBoard and DrawBorder
			// and can name either an external file or an internal app file.
			String bpath = c.getString(c.getColumnIndexOrThrow("bpath"));
			// Each stored name is removed from both external storage and the app's internal files,
			// because a name may have been saved to either place; the "Orig_Image_" file for the
			// id is removed as well.
			WhiteboardUtils.deleteExternalFile(path);
            WhiteboardUtils.deleteExternalFile(bpath);
            WhiteboardUtils.deleteInternalFile(context, path);
            WhiteboardUtils.deleteInternalFile(context, bpath);
            WhiteboardUtils.deleteExternalFile("Orig_Image_"+wid+".png");			
			
			// Photo rows are removed, then the photo and audio folders through the fragment
			// helpers, then the note row itself; the path values were already read into locals.
			db.deleteAllPhoto(wid);
			WhiteboardPhotoFragment.deleteAllPhoto(wid);
			WhiteboardRecordFragment.deleteAllAudio(wid);
			db.deleteNote(wid);
            c.close();
			
			// Remove Markers
			c = db.fetchAllMarker(wid);
			// Each marker image is deleted from both storage places before the marker, checklist
			// and text rows are removed, because the rows hold the only record of the file names.
			for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
				String mpath = c.getString(c.getColumnIndexOrThrow("mpath"));
                WhiteboardUtils.deleteExternalFile(mpath);
                WhiteboardUtils.deleteInternalFile(context, mpath);
			}
			db.deleteAllMarker(wid);
			db.deleteALLChecklist(wid);
			db.deleteAllText(wid);
            c.close();
			
			// Delete widget preferences
			SharedPreferences settings = context.getSharedPreferences("WhiteboardPro", 0);
			SharedPreferences.Editor editor = settings.edit();
			// LINK_WID_ maps a widget to its partner, and -1 means unlinked; the keys of both
			// sides are removed so the surviving partner no longer resolves to this deleted id.
			int link_wid = settings.getInt("LINK_WID_"+wid, -1);
			if (link_wid > -1){ // Widget was linked to another
				// The partner size is read before the remove calls are committed.
				int link_wsize = settings.getInt("LINK_WSIZE_"+wid, 0);
				editor.remove("LINK_WID_"+wid);
				editor.remove("LINK_WID_"+link_wid);
				editor.remove("LINK_WSIZE_"+wid);
				editor.remove("LINK_WSIZE_"+link_wid);
				editor.remove("LINK_PRIMARY_"+wid);
				editor.remove("LINK_PRIMARY_"+link_wid);
				// The stored partner size is needed to redraw the surviving widget so it shows its
				// own content again; a size of 0 means none was stored, and the redraw is skipped.
				if (link_wsize > 0) // Redraw the other widget of the pair
					WhiteboardUtils.updateWidgets(context, link_wid, link_wsize);
			}							
			// The per-widget heads and selections are keyed by the id, so stale values would be
			// picked up if the system reused this id for a new widget.
			editor.remove("Note Head"+wid);
			editor.remove("Text Head"+wid);
			editor.remove("TEXT_SELECT_"+wid);
			editor.remove("Marker Head"+wid);
			editor.remove("MARKER_SELECT_"+wid);
			editor.remove("GLOBAL_EDIT_"+wid);
			// commit writes synchronously, so the partner redraw started above and later reads see
			// the removals.
			editor.commit();
			
			// Cancel any notifications
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager nm = (NotificationManager) context.getSystemService(ns);
			// The notification for a widget uses the id wid + 2; for example, widget 17 cancels
			// notification 19.
			nm.cancel(wid+2);
		}
		// Closed once all ids are handled; the early return closes it separately.
		db.close();
	}

	// When widgets need to be redrawn
    @Override
    public void onUpdate(Context context, AppWidgetManager mgr,int[] appWidgetIds) {
    	// Both start as null so the catch block can tell which of them were opened before the
    	// failure.
    	WhiteboardDb db = null;
    	Cursor c = null;
        try {
        	// Check whether the DB can be read
			db = new WhiteboardDb(context);
			db.open();
            // Only the first id is probed, to check that the database can be read; the cursor
            // contents are never used. The array must hold at least one id.
            c = db.fetchNote(appWidgetIds[0]);
        } catch (SQLiteException e){ // Skip this update
			// On a read failure the update is skipped with a warning, and any cursor or database
			// already open is closed first.
			Log.w(UPDATE_SERVICE, e.getMessage());
            if (c != null)
                c.close();
			if (db != null)
				db.close();
			// A failed DB read skips this update. Only
			// appWidgetIds[0] is probed.
			return;
        }
        // The probe passed, so it is closed and the real work is left to the service, which opens
        // its own connection.
        c.close();
        db.close();
		new_note = true; // Resets the scroll position on the next scroll
		Intent i = new Intent(context, UpdateService.class);
		i.setAction("com.pelritix.whiteboardpro.AUTO"); // Differentiates between manual and onUpdate service call
		// The whole id array goes to the service in one intent, and AutoUpdate loops over it.
		i.putExtra("com.pelritix.whiteboardpro.ids", appWidgetIds);
		context.startService(i);
    }

    /**
     * IntentService runs onHandleIntent for each queued intent on one worker thread and stops
     * itself when the queue is empty; every path below ends in AppWidgetManager.updateAppWidget.
     */
    public static class UpdateService extends IntentService {
    	
    	public UpdateService() {
    		// Passes the constant name on to IntentService, which uses it to name the worker
    		// thread.
    		super(UPDATE_SERVICE);
    	}

		/**
		 * Adds nothing to the IntentService startup.
		 */
		@Override
		public void onCreate() {
		    super.onCreate();
		}
		
		@Override
		public void onHandleIntent(Intent intent) {

			// Dispatches on the action set by the receiver or by the PendingIntents built in
			// updateViews; any other action is ignored.
			String action = intent.getAction();
			Bundle e = intent.getExtras();

			// MANUAL carries one id under EXTRA_APPWIDGET_ID; the default 0 was already filtered
			// out by the receiver.
			if (action.equals("com.pelritix.whiteboardpro.MANUAL")){
				int wid = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
				ManualUpdate(wid);																		
			} else if (action.equals("com.pelritix.whiteboardpro.AUTO")){
				// AUTO carries the full id array from onUpdate under a custom key.
				int[] appWidgetIds = e.getIntArray("com.pelritix.whiteboardpro.ids");
				AutoUpdate(appWidgetIds);
			} else if (action.equals("com.pelritix.whiteboardpro.HIDE")){
				int wid = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
				// HIDE draws the hidden placeholder for the one id.
				HideUpdate(wid);				
			} else if (action.equals("com.pelritix.whiteboardpro.SCROLLLEFT") || 
					action.equals("com.pelritix.whiteboardpro.SCROLLRIGHT")){
				// Left and right arrows step through texts and markers or photos together.
				scrollBoard(intent);				
			} else if (action.equals("com.pelritix.whiteboardpro.SCROLLUP") || 
					action.equals("com.pelritix.whiteboardpro.SCROLLDOWN")){
				// Up and down arrows move the visible start offset inside the current text.
				scroll(intent);				
			}
			
		}
		
		/**
		 * Redraws one widget from the database; unlike AutoUpdate it never creates a default note,
		 * and shows a toast when the note row is missing.
		 */
		private void ManualUpdate(int wid){
			WhiteboardDb db = new WhiteboardDb(this);
			db.open();
			Cursor c = db.fetchNote(wid);

			// Note missing from DB
			if(c.getCount() == 0)
				Toast.makeText(WhiteboardWidget4x4.UpdateService.this, "Error M - Please save again.", Toast.LENGTH_LONG).show();
			else {
				// Get widget specific saved info from DB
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
				// The note_backup column is passed to updateViews as the scroll delimiter, and
				// through it to the scroll intents.
				String bullet = c.getString(c.getColumnIndexOrThrow("note_backup"));
				int textAlign = c.getInt(c.getColumnIndexOrThrow("text_align"));
				int enableSpeak = c.getInt(c.getColumnIndexOrThrow("enable_speak"));
				int enableAudio = c.getInt(c.getColumnIndexOrThrow("enableAudio"));
				int typeface = c.getInt(c.getColumnIndexOrThrow("typeface"));
				int textStyle = c.getInt(c.getColumnIndexOrThrow("text_style"));
				// alarm starts with the note's own alarm string and collects the alarm strings of
				// markers, texts, audio and photos; updateViews only checks whether the result is
				// empty.
				String alarm = c.getString(c.getColumnIndexOrThrow("alarm"));
				c.close();
				SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
				// -1 means the widget is not linked to another.
				int link_wid = settings.getInt("LINK_WID_"+wid, -1);
				int wid_use = wid;
				if (link_wid > -1){ // Check if note is linked to another
					int link_wsize = settings.getInt("LINK_WSIZE_"+wid, 0);
					// A linked widget that is not primary and has a stored partner size shows its
					// partner's content. For example, widget 12 linked to 30 with LINK_PRIMARY_12
					// false reads the markers, texts, photos and audio of 30, while the heads are
					// still stored under 12.
					if (link_wsize > 0 && !settings.getBoolean("LINK_PRIMARY_"+wid, false)) {
						wid_use = link_wid;
					}
				}
				
				// Photo folder names are appended after the markers in mpaths: indexes 0 to ml-1
				// are markers, and ml onward are photos. mids covers only the markers.
				File photo[] = WhiteboardPhotoFragment.getPhotoDirs(wid_use);
				// Tracks the newest edit time, so the marker or photo edited most recently becomes
				// the Marker Head. The test is strict, so a tie keeps the earlier index.
				long time_max = 0;
				c = db.fetchAllMarker(wid_use);
				c.moveToFirst();
				int ml = c.getCount();
				String mpaths[] = new String[photo.length + ml];
				int mids[] = new int[ml];
				int a = 0;
				while(!c.isAfterLast()){
					int m_id = c.getInt(c.getColumnIndexOrThrow("_id"));
					String m_path = c.getString(c.getColumnIndexOrThrow("mpath"));
					alarm += c.getString(c.getColumnIndexOrThrow("alarm"));
					long mtime = c.getLong(c.getColumnIndexOrThrow("lastEdit"));
					if (mtime > time_max){
						Editor editor = settings.edit();
						// The head is stored under the displayed widget id, not under wid_use, so
						// linked widgets keep their own positions.
						editor.putInt("Marker Head"+wid, a);
						editor.commit();
						time_max = mtime;
					}
					mpaths[a] = m_path;
					mids[a] = m_id;
					c.moveToNext();
					a++;
				}
				c.close();
				c = db.fetchAllText(wid_use);
				c.moveToFirst();
				int tl = c.getCount();
				String notes[] = new String[tl];
				int tids[] = new int[tl];
				// The selected text id is read under wid_use (the content owner), but the matching
				// index is written as Text Head under wid; if no text matches, the previous Text
				// Head stays.
				int openText = settings.getInt("TEXT_SELECT_"+wid_use, 0);
				a = 0;
				while(!c.isAfterLast()){
					int t_id = c.getInt(c.getColumnIndexOrThrow("_id"));
					String body = c.getString(c.getColumnIndexOrThrow("body"));
					alarm += c.getString(c.getColumnIndexOrThrow("alarm"));
					if(t_id == openText){
						Editor editor = settings.edit();
						editor.putInt("Text Head"+wid, a);
						editor.commit();
					}
					notes[a] = body;
					tids[a] = t_id;
					c.moveToNext();
					a++;
				}
				c.close();
				// The database is closed before the audio and photo scans, which only touch files.
				db.close();
				
				// Audio files only add their alarm strings here; updateViews scans the audio
				// folder again for the saved-recording icon.
				File audio[] = WhiteboardRecordFragment.getAudioFiles(wid_use);
                for (a = 0; a < audio.length; a++)
                    alarm += WhiteboardRecordFragment.getAudioAlarm(audio[a].getName());
				
				for (a = 0; a < photo.length; a++){
					alarm += WhiteboardPhotoFragment.getPhotoAlarm(photo[a].getName());					
					// For example, with 2 markers and 3 photos, mpaths has 5 entries, and photo a
					// = 1 lands at index 3.
					mpaths[a + ml] = photo[a].getName();
					long mtime = WhiteboardPhotoFragment.getPhotoTime(photo[a].getName());
					if (mtime > time_max){
						Editor editor = settings.edit();
						editor.putInt("Marker Head"+wid, a + ml);
						editor.commit();
						time_max = mtime;
					}
				}
				
				AppWidgetManager manager = AppWidgetManager.getInstance(WhiteboardWidget4x4.UpdateService.this);
				// Content comes from wid_use, but the views are pushed to wid, and every
				// PendingIntent built inside is keyed by wid.
				manager.updateAppWidget(wid, updateViews(WhiteboardWidget4x4.UpdateService.this, wid, wid_use, notes, tids, color, size, pref, homeEdit, top,
						scroll, scroll_amount, scrollBy, bullet, textAlign, enableSpeak, enableAudio, typeface, textStyle, mpaths, mids, path, bpath, alarm));			
			}
		}
		
		// Redraws the given widgets, creating default notes where none exist
		private void AutoUpdate(int[] appWidgetIds){
			
			// Each id is handled in turn with the one database connection opened below.
			int N = appWidgetIds.length;

			AppWidgetManager manager = AppWidgetManager.getInstance(UpdateService.this);

			WhiteboardDb db = new WhiteboardDb(UpdateService.this);
			db.open();
			for (int i=0; i<N; i++) {
				int appWidgetId = appWidgetIds[i];
				// These defaults are used when the note row is missing and no settings template or
				// stored widget size is available.
				int color = Color.BLACK;
				float size = (float) 14.0;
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
				int textStyle = Typeface.BOLD;
				String path = "";
				String bpath = "";
				String alarm = "";

				// One note row per widget id; an empty cursor means this widget has never been set
				// up.
				Cursor c = db.fetchNote(appWidgetId);
				int wid_use = appWidgetId;
				SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
				// Stored widget pixel sizes; 0 means unknown, which skips the settings template
				// and the board and border images.
				int width = settings.getInt("Width", 0);
				int height = settings.getInt("Height", 0);
				if(c.getCount() == 0){
					
					// DB is empty, fill with default values

					// Add to DB
					db.createNote(appWidgetId, WIDGET_SIZE);								

					// Create default text file
					int tid = (int) db.createText(appWidgetId, 0, "New Text");
					// The first text gets the app name and a tap hint; createText returns a long
					// row id, which is narrowed to int.
					db.updateTextNote(tid, getString(R.string.app_name)+"\n\n"+getString(R.string.tap_to_edit), System.currentTimeMillis());

					File external = Environment.getExternalStorageDirectory();
					// The ".nomedia" file marks the folder so the media scanner skips it;
					// createNewFile just returns false if the file exists.
					String folder = external + "/WhiteboardPro/";
					String full = folder + ".nomedia";
		
					// Create hidden file to ensure system photo manager doesn't check the folder
					try {
						File nomedia = new File(full);
					    nomedia.createNewFile();
					} catch (IOException e) {
						// An IOException, for example when the folder does not exist, is only
						// printed, and setup continues.
						e.printStackTrace();
					}					
					
					// listFiles returns null when the settings folder is missing, so it is
					// replaced with an empty array; otherwise the first file is used as the
					// template.
					File dirs[] = WhiteboardUtils.getSettingsDir().listFiles();
					if (dirs == null)
						dirs = new File[0];
					// Only with a template and known dimensions are the template values copied,
					// the board and border images rendered, and everything saved to the new note
					// row.
					if (dirs.length > 0 && width > 0 && height > 0) {
						HashMap<String, String> map = SettingsGeneralFrag.getSettingsMap(dirs[0].getName());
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
						// Renders the board background at the stored widget size with the template
						// colour, alpha and corner radius; save returns the stored name, which
						// goes into path.
						DrawBoard board = new DrawBoard(
								UpdateService.this,
								width,
								height,
								WIDGET_SIZE, 
								boardColor, 
								boardAlpha,
								borderRadius, 
								null);
						path = board.save(appWidgetId, path);
						// The border is rendered the same way, adding thickness, and its stored
						// name goes into bpath.
						DrawBorder border = new DrawBorder(
								UpdateService.this, 
								width, 
								height, 
								WIDGET_SIZE, 
								borderColor,
								borderAlpha, 
								borderRadius, 
								borderThickness);
						bpath = border.save(appWidgetId, bpath);
						
						// Update settings					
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
						
						// Update board
						db.updateBoardColor(appWidgetId, boardColor);
						db.updateBoardAlpha(appWidgetId, boardAlpha);
						db.updateBorderColor(appWidgetId, borderColor);
						db.updateBorderAlpha(appWidgetId, borderAlpha);
						db.updateBorderRadius(appWidgetId, borderRadius);
						db.updateBorderThickness(appWidgetId, borderThickness);
						// The rendered board and border names are saved, so later updates read
						// them from the note row.
						db.updateBoardPath(appWidgetId, path);
						db.updateBorderPath(appWidgetId, bpath);
					}			
				} else {
					// Retrieve note data from DB
					color = c.getInt(c.getColumnIndexOrThrow("color"));
					size = c.getFloat(c.getColumnIndexOrThrow("size"));
					pref = c.getInt(c.getColumnIndexOrThrow("preference"));
					top = c.getInt(c.getColumnIndexOrThrow("top"));
					homeEdit = c.getInt(c.getColumnIndexOrThrow("homeScreenEdit"));
					path = c.getString(c.getColumnIndexOrThrow("path"));
					bpath = c.getString(c.getColumnIndexOrThrow("bpath"));
					scroll = c.getInt(c.getColumnIndexOrThrow("scroll"));
					textAlign = c.getInt(c.getColumnIndexOrThrow("text_align"));
					enableSpeak = c.getInt(c.getColumnIndexOrThrow("enable_speak"));
					enableAudio = c.getInt(c.getColumnIndexOrThrow("enableAudio"));
					typeface = c.getInt(c.getColumnIndexOrThrow("typeface"));
					textStyle = c.getInt(c.getColumnIndexOrThrow("text_style"));
					scroll_amount = c.getInt(c.getColumnIndexOrThrow("scroll_amount"));
					scrollBy = c.getInt(c.getColumnIndexOrThrow("scrollBy"));
					bullet = c.getString(c.getColumnIndexOrThrow("note_backup"));
					alarm += c.getString(c.getColumnIndexOrThrow("alarm"));

					// Links are resolved only for existing rows; a newly created note always shows
					// its own content.
					int link_wid = settings.getInt("LINK_WID_"+appWidgetId, -1);
					if (link_wid > -1){ // Check if note is linked to another
						int link_wsize = settings.getInt("LINK_WSIZE_"+appWidgetId, 0);
						if (link_wsize > 0 && !settings.getBoolean("LINK_PRIMARY_"+appWidgetId, false))
							wid_use = link_wid;
					}
				}
				// The same cursor variable is reused for the marker and text queries that follow.
				c.close();
				// From here on the steps match ManualUpdate: markers and then photos build mpaths,
				// the newest edit picks the Marker Head, and the selected text picks the Text
				// Head.
				File photo[] = WhiteboardPhotoFragment.getPhotoDirs(wid_use);
				long time_max = 0;
				c = db.fetchAllMarker(wid_use);
				c.moveToFirst();
				int ml = c.getCount();
				String mpaths[] = new String[photo.length + ml];
				int mids[] = new int[ml];
				int a = 0;				
				while(!c.isAfterLast()){
					int m_id = c.getInt(c.getColumnIndexOrThrow("_id"));
					String m_path = c.getString(c.getColumnIndexOrThrow("mpath"));
					alarm += c.getString(c.getColumnIndexOrThrow("alarm"));
					long mtime = c.getLong(c.getColumnIndexOrThrow("lastEdit"));
					if (mtime > time_max){
						Editor editor = settings.edit();
						editor.putInt("Marker Head"+appWidgetId, a);
						editor.commit();
						time_max = mtime;
					}
					mpaths[a] = m_path;		
					mids[a] = m_id;
					c.moveToNext();
					a++;
				}
				c.close();
				c = db.fetchAllText(wid_use);
				c.moveToFirst();
				int tl = c.getCount();
				String notes[] = new String[tl];
				int tids[] = new int[tl];
				// The selection key uses wid_use, and the head keys below use appWidgetId.
				int openText = settings.getInt("TEXT_SELECT_"+wid_use, 0);
				a = 0;
				while(!c.isAfterLast()){
					int t_id = c.getInt(c.getColumnIndexOrThrow("_id"));
					String body = c.getString(c.getColumnIndexOrThrow("body"));
					alarm += c.getString(c.getColumnIndexOrThrow("alarm"));

					if(t_id == openText){
						Editor editor = settings.edit();
						editor.putInt("Text Head"+appWidgetId, a);
						editor.commit();
					}
					notes[a] = body;
					tids[a] = t_id;
					c.moveToNext();
					a++;
				}
				c.close();
				
				// Audio files only add alarm strings; no audio data goes into the views here.
				File audio[] = WhiteboardRecordFragment.getAudioFiles(wid_use);
                for (a = 0; a < audio.length; a++)
                    alarm += WhiteboardRecordFragment.getAudioAlarm(audio[a].getName());
				
				for (a = 0; a < photo.length; a++){
					alarm += WhiteboardPhotoFragment.getPhotoAlarm(photo[a].getName());					
					// Photo names follow the ml marker entries, so mids stays shorter than mpaths
					// whenever photos exist.
					mpaths[a + ml] = photo[a].getName();
					long mtime = WhiteboardPhotoFragment.getPhotoTime(photo[a].getName());
					if (mtime > time_max){
						Editor editor = settings.edit();
						editor.putInt("Marker Head"+appWidgetId, a + ml);
						editor.commit();
						time_max = mtime;
					}
				}
				// Each widget is pushed as soon as it is built, rather than after the whole batch.
				manager.updateAppWidget(appWidgetId, updateViews(UpdateService.this, appWidgetId, wid_use, notes, tids, color, size, pref, homeEdit, top,
						scroll, scroll_amount, scrollBy, bullet, textAlign, enableSpeak, enableAudio, typeface, textStyle, mpaths, mids, path, bpath, alarm));					
			}
			// Closed once all ids are done; the connection stayed open for every iteration.
			db.close();
		}
		
		/**
		 * Builds the hidden placeholder in the top-text and then the bottom-text layout and pushes
		 * each in turn; each push replaces the previous one, so the bottom-layout version stays on
		 * screen.
		 */
		private void HideUpdate(int wid){
			// Updated with hidden notice
			for(int i = 0; i < 2; i++){ // Top, bottom
				RemoteViews views;
				if (i == 0) {
					views = new RemoteViews(getPackageName(), TOP_LAYOUT);
				} else {
					views = new RemoteViews(getPackageName(), BOTTOM_LAYOUT);
				}
				// The text is cleared and all three image layers show drawer_hide.
				views.setTextViewText(R.id.boardTextLeft, "");
				views.setTextViewText(R.id.boardTextCenter, "");
				views.setImageViewResource(R.id.markerPaint, R.drawable.drawer_hide);
				views.setImageViewResource(R.id.boardPaint, R.drawable.drawer_hide);
				views.setImageViewResource(R.id.border, R.drawable.drawer_hide);
				// The loading indicator is hidden so the placeholder is not shown as still
				// loading.
				views.setViewVisibility(R.id.widgetLoading, View.INVISIBLE);
				
				Intent wi = new Intent(UpdateService.this, WhiteboardEdit.class);
				wi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				wi.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
				// pref 1 is sent with the launch, unlike updateViews, which sends no pref extra.
				wi.putExtra("com.pelritix.whiteboardpro.pref", 1);
				wi.putExtra("com.pelritix.whiteboardpro.launching", true);
				// The request code wid keeps one PendingIntent per widget, and FLAG_UPDATE_CURRENT
				// puts the new extras into an existing one.
				PendingIntent PI = PendingIntent.getActivity(UpdateService.this, wid, wi, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.widget, PI);
								
				AppWidgetManager manager = AppWidgetManager.getInstance(UpdateService.this);
				manager.updateAppWidget(wid, views);
			}
		}
		
		/**
		 * Builds the full widget: tap target, layers, visible text, scroll, speech and audio
		 * buttons, status icons and arrow intents. It also stores the result in rv for later
		 * scroll calls.
		 */
		private RemoteViews updateViews(Context context, int wid, int wid_use, String notes[], int tids[], int color, float size, int pref, int homeEdit, int top,
				int scroll, int scroll_amount, int scrollBy, String scrollDelimiter, int textAlign, int enableSpeak, int enableAudio, int typeface, int textStyle,
				String mpaths[], int mids[], String path, String bpath, String alarm){
			
			Intent wi;
			SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
			// With EDIT_MODE_LAYOUT off, a tap opens WhiteboardEdit, or its Trans variant when
			// homeEdit is non-zero. With it on, pref 0 opens the classic text editor and any other
			// value opens the classic paint editor.
			if(!settings.getBoolean("EDIT_MODE_LAYOUT", false)){
				if (homeEdit == 0)
					wi = new Intent(context, WhiteboardEdit.class);
				else
					wi = new Intent(context, WhiteboardEditTrans.class);
			} else {
				if (homeEdit == 0){
					if (pref == 0){
						wi = new Intent(context, WhiteboardTextClassic.class);
					} else {
						wi = new Intent(context, WhiteboardPaintClassic.class);
					}
				} else {
					if (pref == 0){
						wi = new Intent(context, WhiteboardTextClassicTrans.class);
					} else {
						wi = new Intent(context, WhiteboardPaintClassicTrans.class);
					}
				}
			}
			// The same extras go to every editor choice.
			wi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
			wi.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
			wi.putExtra("com.pelritix.whiteboardpro.launching", true);

			// Action to start on click
			PendingIntent PI = PendingIntent.getActivity(context, wid, wi, PendingIntent.FLAG_UPDATE_CURRENT);

			// top 0 selects the layout with text at the top; any other value selects the one with
			// text at the bottom.
			RemoteViews views = new RemoteViews(context.getPackageName(), top == 0 ? R.layout.widget : R.layout.widget_bottom);

			// Current marker path
			String mpath;
			// The stored Marker Head picks the entry to show, and an index past the end falls back
			// to 0; for example, head 5 with 3 entries shows entry 0.
			int ml = mpaths.length;
			if(ml == 0)
				mpath = "";
			else {
				int h = settings.getInt("Marker Head"+wid, 0);
				if (h >= ml)
					h = 0;
				mpath = mpaths[h];
			}
			
			// Text
			String note;
			
			int tl = notes.length;
			if(tl == 0)
				note = "";
			else {
				// The stored Text Head picks the note the same way, with the same fallback to 0.
				int h = settings.getInt("Text Head"+wid, 0);
				if (h >= tl)
					h = 0;
				note = notes[h];
			}
			// The whole note is shown unless a scroll rebuild asks for the saved offset.
			String notePart = note;

			
			// scroll sets scroll_update before calling ManualUpdate, so the rebuilt view keeps the
			// saved scroll position; the flag is cleared after this one use.
			if (scroll_update){
				int mhead = settings.getInt("Marker Head"+wid, 0);
				if (mhead < ml)
					mpath = mpaths[mhead];

				// The saved offset is clamped into the note. For example, in a 10-character note
				// an offset of 15 becomes 9, showing the last character, and a negative offset
				// becomes 0.
				int shead = settings.getInt("Note Head"+wid, 0);
				int nl = note.length();
				if (shead < 0)
					shead = 0;
				else if (shead >= nl)
					shead = nl - 1;
				if (nl > 0)
					notePart = note.substring(shead, nl);
				
				scroll_update = false;
			}
			
			// Bare names are resolved under the external directory; names containing "/" drop that
			// prefix and are used as they stand.
			String mExt = WhiteboardUtils.getExternalDir();
			if (mpath.contains("/"))
				mExt = "";
			String bExt = WhiteboardUtils.getExternalDir();
			if (path.contains("/"))
				bExt = "";
			String brExt = WhiteboardUtils.getExternalDir();
			if (bpath.contains("/"))
				brExt = "";
			
			File mf = new File(mExt, mpath);
			File bf = new File(bExt, path);
			File brf = new File(brExt, bpath);

			try {
				// Marker or photo layer
				if(mpath.length() > 0 && !mpath.contains(".png")){
					File mf1 = new File(WhiteboardUtils.getPhotoDir(), mpath + "/" + "photo_widget.jpeg");
					views.setViewVisibility(R.id.widget_photo, View.VISIBLE);
					views.setViewVisibility(R.id.markerPaint, View.GONE);
					views.setImageViewBitmap(R.id.widget_photo_photo, BitmapFactory.decodeFile(mf1.getAbsolutePath()));
					views.setImageViewBitmap(R.id.widget_photo_points, BitmapFactory.decodeFile(WhiteboardPhotoFragment.getPhotoWidgetPoints(new File(WhiteboardUtils.getPhotoDir(), mpath)).getAbsolutePath()));
					views.setImageViewBitmap(R.id.widget_photo_drawing, BitmapFactory.decodeFile(WhiteboardPhotoFragment.getPhotoWidgetDrawing(new File(WhiteboardUtils.getPhotoDir(), mpath)).getAbsolutePath()));
				} else {
					views.setViewVisibility(R.id.markerPaint, View.VISIBLE);
					views.setViewVisibility(R.id.widget_photo, View.GONE);
					// A png marker comes from the external file if it exists, else from the
					// internal app file with the same bare name; an empty name shows drawer_hide
					// in place of any old image.
					if(mf.isFile())
						views.setImageViewBitmap(R.id.markerPaint, BitmapFactory.decodeFile(mf.getAbsolutePath()));
					else if (mpath.length() > 0 && !mpath.contains("/"))
						views.setImageViewBitmap(R.id.markerPaint, BitmapFactory.decodeFile(getFileStreamPath(mpath).getAbsolutePath()));
					else if (mpath.length() == 0) // Paths should be empty, remove old
						views.setImageViewResource(R.id.markerPaint, R.drawable.drawer_hide);
				}
				// Board and border layers
				if(bf.isFile()){
					// When the external board file exists, the border is read from its own
					// resolved path alongside it.
					views.setImageViewBitmap(R.id.boardPaint, BitmapFactory.decodeFile(bf.getAbsolutePath()));
					views.setImageViewBitmap(R.id.border, BitmapFactory.decodeFile(brf.getAbsolutePath()));
				} else if (path.length() > 0 && !path.contains("/") && !bpath.contains("/")){
					views.setImageViewBitmap(R.id.boardPaint, BitmapFactory.decodeFile(getFileStreamPath(path).getAbsolutePath()));
					views.setImageViewBitmap(R.id.border, BitmapFactory.decodeFile(getFileStreamPath(bpath).getAbsolutePath()));
				} else if (path.length() == 0 && bpath.length() == 0)
					views.setImageViewResource(R.id.boardPaint, DEFAULT_BOARD);
			} catch (Exception e){
				// Any failure while decoding images is only logged, so the text and buttons below
				// are still set.
				Log.w("updateViews","Marker/Board/Border: " + e);
			}
			
			// Text alignment
			int id = R.id.boardTextRight;
			// textAlign 0 shows the centre view, 1 the left view, and any other value the right
			// view; id names the visible one and goes into the scroll intents, so later scrolls
			// write the same view.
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
			}
			// The loading indicator is hidden once real content is in place.
			views.setViewVisibility(R.id.widgetLoading, View.INVISIBLE);
			views.setTextViewText(id, getFormattedString(notePart, textStyle, typeface));
			views.setTextColor(id, color);
			// Calls TextView.setTextSize(float) through RemoteViews, which treats the value as
			// scaled pixels.
			views.setFloat(id, "setTextSize", size);
			// The whole widget and the button placeholder share the editor tap target.
			views.setOnClickPendingIntent(R.id.widget, PI);
			views.setOnClickPendingIntent(R.id.button_placeholder, PI);
			
			// Store view so it can be reused in scroll calls
			rv.put(new Integer(wid), views);

			// Scroll arrows are shown only for scroll 1; each carries the full notes array and the
			// scroll settings, so scroll can work without reading the database.
			if(scroll == 1){
				views.setViewVisibility(R.id.scrollUp, View.VISIBLE);
				views.setViewVisibility(R.id.scrollDown, View.VISIBLE);

				// Intent for scroll up on text
				Intent suwi = new Intent(context, UpdateService.class);
				suwi.setAction("com.pelritix.whiteboardpro.SCROLLUP"); // Differentiates between board scroll and note scroll
				suwi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				suwi.putExtra("com.pelritix.whiteboardpro.id", id);
				suwi.putExtra("com.pelritix.whiteboardpro.notes", notes);
				suwi.putExtra("com.pelritix.whiteboardpro.amount", scroll_amount);
				suwi.putExtra("com.pelritix.whiteboardpro.by", scrollBy);
				suwi.putExtra("com.pelritix.whiteboardpro.delimiter", scrollDelimiter);
				suwi.putExtra("com.pelritix.whiteboardpro.dir", 0);
				suwi.putExtra("com.pelritix.whiteboardpro.textStyle", textStyle);
				suwi.putExtra("com.pelritix.whiteboardpro.typeface", typeface);
				// Both arrows use request code wid but different actions, so the two
				// PendingIntents stay distinct. FLAG_CANCEL_CURRENT replaces an older one that
				// holds a stale notes array.
				PendingIntent SUPI = PendingIntent.getService(context, wid, suwi, PendingIntent.FLAG_CANCEL_CURRENT);
				views.setOnClickPendingIntent(R.id.scrollUp, SUPI);

				// Intent for scroll down on text
				Intent sdwi = new Intent(context, UpdateService.class);
				sdwi.setAction("com.pelritix.whiteboardpro.SCROLLDOWN"); // Differentiates between board scroll and note scroll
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
				
				// Setting guidance
				int gU = 0, gD = 0;
				// Guidance images appear only when enabled; resource 0 leaves the arrow image
				// empty.
				if (settings.getBoolean("GUIDANCE_SCROLL", false)){
					gU = R.drawable.guidance_up;
					gD = R.drawable.guidance_down;
				}
				views.setInt(R.id.scrollUp, "setImageResource", gU);
				views.setInt(R.id.scrollDown, "setImageResource", gD);				
			} else {
				views.setViewVisibility(R.id.scrollUp, View.INVISIBLE);
				views.setViewVisibility(R.id.scrollDown, View.INVISIBLE);
			}
			
			// Speech passes both ids and the full current note to VoiceRecognition; when disabled,
			// the speak button opens the same editor as a tap on the widget.
			if(enableSpeak == 1){
				// Intent for voice recognition

				Intent speak = new Intent(context, VoiceRecognition.class);
				speak.setAction("com.pelritix.whiteboardpro.SPEAK"); // Differentiates between the other widget actions
				speak.putExtra("appWidgetId", wid);
				// wid_use tells the recogniser whose content to edit when the widget is linked.
				speak.putExtra("com.pelritix.whiteboardpro.wid_use", wid_use);
				speak.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
                speak.putExtra("com.pelritix.whiteboardpro.note", note);
				PendingIntent speakPI = PendingIntent.getActivity(context, wid, speak, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.speak, speakPI);

				int gS = 0;
				if (settings.getBoolean("GUIDANCE_SPEECH", false))
					gS = R.drawable.guidance_speech;
				views.setInt(R.id.speak, "setImageResource", gS);				
			} else{
				views.setOnClickPendingIntent(R.id.speak, PI);
			}
			
			if(enableAudio == 1){
                // Intent for audio recording

                Intent audio = new Intent(context, DialogActivity.class);
                audio.putExtra("appWidgetId", wid);
                audio.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
                // Flags 0 keep an existing matching PendingIntent as it is; its extras depend only
                // on wid and the fixed size.
                PendingIntent audioPI = PendingIntent.getActivity(context, wid, audio, 0);
                views.setOnClickPendingIntent(R.id.audio_note, audioPI);

                int gA = 0;
                if (settings.getBoolean("GUIDANCE_AUDIO", false))
                    gA = R.drawable.guidance_record;
                // Resource 0 leaves the record button image empty when guidance is off.
                views.setInt(R.id.audio_note, "setImageResource", gA);
			} else{
                views.setOnClickPendingIntent(R.id.audio_note, PI);
			}
			
			// Show notification of a recording if there are files in the board audio directory
			if (settings.getBoolean("AUDIO_ICON", true) && WhiteboardRecordFragment.getAudioFiles(wid_use).length > 0)
				views.setViewVisibility(R.id.audio_note_saved, View.VISIBLE);
			else
				views.setViewVisibility(R.id.audio_note_saved, View.GONE);

			// Show notification of an alarm if valid alarm info
			if (alarm.length() > 0){
				// Show if preference "Show Alarms" is active
				if (settings.getBoolean("ALARM_ICON", true))
					views.setViewVisibility(R.id.alarm_active, View.VISIBLE);
				else
					views.setViewVisibility(R.id.alarm_active, View.GONE);				
			} else
				views.setViewVisibility(R.id.alarm_active, View.GONE);

			// Intent for left marker on board
			Intent msl = new Intent(context, UpdateService.class);
			// The left and right arrows carry the mpaths, mids, notes and tids arrays as they were
			// when the views were built; scrollBoard steps through these, not fresh database rows.
			msl.setAction("com.pelritix.whiteboardpro.SCROLLLEFT"); // Differentiates between the other widget actions
			msl.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
			msl.putExtra("com.pelritix.whiteboardpro.id", id);
			msl.putExtra("com.pelritix.whiteboardpro.mpath", mpaths);
			msl.putExtra("com.pelritix.whiteboardpro.mids", mids);
			msl.putExtra("com.pelritix.whiteboardpro.notes", notes);
			msl.putExtra("com.pelritix.whiteboardpro.tids", tids);
			// dir 0 steps backward and 1 steps forward, with wrap-around in scrollBoard.
			msl.putExtra("com.pelritix.whiteboardpro.dir", 0);
			msl.putExtra("com.pelritix.whiteboardpro.textStyle", textStyle);
			msl.putExtra("com.pelritix.whiteboardpro.typeface", typeface);
			// The request code wid matches the text-scroll intents, but the action differs, so
			// they stay separate.
			PendingIntent MSLPI = PendingIntent.getService(context, wid, msl, PendingIntent.FLAG_CANCEL_CURRENT);
			views.setOnClickPendingIntent(R.id.scrollLeft, MSLPI);

			// Intent for right marker on board
			Intent msr = new Intent(context, UpdateService.class);
			msr.setAction("com.pelritix.whiteboardpro.SCROLLRIGHT"); // Differentiates between the other widget actions
			msr.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
			msr.putExtra("com.pelritix.whiteboardpro.id", id);
			msr.putExtra("com.pelritix.whiteboardpro.mpath", mpaths);
			msr.putExtra("com.pelritix.whiteboardpro.mids", mids);
			msr.putExtra("com.pelritix.whiteboardpro.notes", notes);
			msr.putExtra("com.pelritix.whiteboardpro.tids", tids);
			msr.putExtra("com.pelritix.whiteboardpro.dir", 1);
			msr.putExtra("com.pelritix.whiteboardpro.textStyle", textStyle);
			msr.putExtra("com.pelritix.whiteboardpro.typeface", typeface);
			PendingIntent MSRPI = PendingIntent.getService(context, wid, msr, PendingIntent.FLAG_CANCEL_CURRENT);
			views.setOnClickPendingIntent(R.id.scrollRight, MSRPI);
			
			// Setting guidance
			int gL = 0, gR = 0;
			// Shows guidance images on the board arrows only when enabled; 0 clears them.
			if (settings.getBoolean("GUIDANCE_MARKER", false)){
				gL = R.drawable.guidance_left;
				gR = R.drawable.guidance_right;
			}
			views.setInt(R.id.scrollLeft, "setImageResource", gL);
			views.setInt(R.id.scrollRight, "setImageResource", gR);	
			
			// The same object was already stored in rv, so the scroll methods later change this
			// instance and push it again.
			return views;
		}
		
		/**
		 * Moves the visible start of the current note, either by a fixed number of characters or
		 * to the next or previous delimiter, then pushes the cached views with only the text
		 * changed.
		 */
		private void scroll(Intent i){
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

			// An empty notes array leaves the widget unchanged.
			int nl = notes.length;
			if (nl != 0){

				// The stored delimiter "NL" stands for a newline.
				if (scrollDelimiter.equals("NL"))
					scrollDelimiter = "\n";

				// Rebuild the views if none are cached
				if (!rv.containsKey(wid)){
					// With no cached views, for example after the process restarted, the widget is
					// rebuilt first; scroll_update makes that rebuild show the saved offset.
					scroll_update = true;
					ManualUpdate(wid);						
				}

				// Scroll the currently shown note
				SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
				// The offset into the note, in characters, from the last scroll.
				int head = settings.getInt("Note Head"+wid, 0);
				int h;
				int th = settings.getInt("Text Head"+wid, 0);
				// An out-of-range Text Head falls back to the first note, as in updateViews.
				if (th >= notes.length)
					th = 0;
				String note = notes[th];
				
				nl = note.length();

				String n;
				
				// After a redraw or board step, scrolling restarts from the top of the note.
				if (new_note){ // Note has moved
					head = 0;
					new_note = false;
				} 
				
				// scrollBy 0 moves by scroll_amount characters. For example, with 30: down from 0
				// gives 30, up from 30 gives 0, and up from 10 gives -20, which is clamped to 0
				// below.
				if (scrollBy == 0) {
					if (dir == 0)
						head -= scroll_amount;
					else
						head += scroll_amount;
				} else {
					if (dir == 0){
						// In newline mode the head sits just after a newline, so it steps back one
						// first, so that newline is not found again. For example, in "ab\ncd\nef"
						// with head 6, head becomes 5, the last newline in "ab\ncd" is at 2, and
						// the increment below gives 3, which shows "cd\nef".
						if (scrollDelimiter.equals("\n") && head > 0)
							head--;
						h = note.substring(0, head).lastIndexOf(scrollDelimiter);
						if (h != -1)
							head = h;
						else
							head = 0;
					} else {
						// Searches only after head+1. For example, in "ab\ncd\nef" with head 0,
						// "\n" is at 1 in "b\ncd\nef", so head becomes 2, and newline mode moves
						// it to 3. With no later delimiter, head goes past the end.
						h = -1;
						if (head < nl)
							h = note.substring(head + 1, nl).indexOf(scrollDelimiter);
						if (h != -1)
							head += h + 1;
						else
							head = nl + 1;
					}
					// In newline mode the shown text starts after the newline; other delimiters,
					// such as a bullet, stay visible at the start of the text.
					if (scrollDelimiter.equals("\n") && head != 0)
						head++;
				}
				// Clamping: a negative head shows the whole note, and a head at or past the end
				// shows empty text and is stored as the note length.
				if (head < 0){
					head = 0;
					n = note.substring(head, nl);
				} else if (head >= nl){
					n = "";
					head = nl;
				} else
					n = note.substring(head, nl);
				
				// rv has an entry for wid here, either from an earlier build or from the rebuild
				// above.
				RemoteViews v = rv.get(new Integer(wid));
				v.setTextViewText(id, getFormattedString(n, textStyle, typeface));

				// Update the widget with scrolled text
				AppWidgetManager manager = AppWidgetManager.getInstance(UpdateService.this);
				manager.updateAppWidget(wid, v);
				Editor editor = settings.edit();
				// Saved after the push; updateViews reads it back only when scroll_update is set.
				editor.putInt("Note Head"+wid, head);
				editor.commit();
			}
		}
		
		/**
		 * Steps the text and the marker or photo together, one entry left or right with
		 * wrap-around, then updates the cached views and stores the new heads and selections.
		 */
		private void scrollBoard(Intent i){
			Bundle b = i.getExtras();
			int wid = b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			int id = b.getInt("com.pelritix.whiteboardpro.id");
			String mpath[] = b.getStringArray("com.pelritix.whiteboardpro.mpath");
			int mids[] = b.getIntArray("com.pelritix.whiteboardpro.mids");
			String notes[] = b.getStringArray("com.pelritix.whiteboardpro.notes");
			int tids[] = b.getIntArray("com.pelritix.whiteboardpro.tids");
			int dir = b.getInt("com.pelritix.whiteboardpro.dir");
			int textStyle = b.getInt("com.pelritix.whiteboardpro.textStyle");
			int typeface = b.getInt("com.pelritix.whiteboardpro.typeface");
			
			// Rebuild the views if none are cached
			if (!rv.containsKey(wid)){
				ManualUpdate(wid);						
			}
			
			SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
			
			int thead = settings.getInt("Text Head"+wid, 0);
			int mhead = settings.getInt("Marker Head"+wid, 0);
			int tlength = notes.length;
			// mpath holds markers followed by photos, so its length can exceed mids.length.
			int mlength = mpath.length;
			
			// Move text and marker heads, wrapping around
			if (dir == 0){

				// Moving left wraps to the last entry. For example, with 3 notes and head 0 it
				// goes to 2; an out-of-range head also goes to the last entry.
				thead--;
				
				if (thead < 0 || thead >= tlength)
					thead = tlength - 1;

				mhead--;
				
				// With no markers this gives -1, but the mlength check below keeps that index from
				// being used or saved.
				if (mhead < 0)
					mhead = mlength - 1;
				
			} else {

				// Moving right wraps past the end back to 0.
				thead++;
				
				if (thead >= tlength)
					thead = 0;
				
				mhead++;
				
				if (mhead >= mlength)
					mhead = 0;
								
			}
						
			RemoteViews v = rv.get(new Integer(wid));

			// The layer is changed only when there are markers or photos; otherwise the cached
			// image stays.
			if(mlength > 0){
				String path = mpath[mhead];
				
				String mExt = WhiteboardUtils.getExternalDir();
				if (path.contains("/"))
					mExt = "";
				
				File mf = new File(mExt, path);

				// Names without ".png" are photo folders, as in updateViews, but here the images
				// are set by file-path Uri instead of decoded bitmaps.
				if(!path.contains(".png")){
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
						if(mf.isFile()){
							// The absolute path is parsed as a Uri, so the launcher loads the file
							// itself.
							Uri u = Uri.parse(mf.getAbsolutePath());
							v.setImageViewUri(R.id.markerPaint, u);
						} else if (path.length() > 0 && !path.contains("/"))
							v.setImageViewUri(R.id.markerPaint, Uri.parse(getFileStreamPath(path).getAbsolutePath()));
					} catch (Exception e){
						// A failed marker load is only logged, and the text step and save still
						// happen.
						Log.w("markerScroll","Marker: " + e);
					}
				}				
			}
							
			// Note
			if(tlength > 0){
				// thead is in range here because of the wrap-around above whenever tlength > 0.
				String body = notes[thead];
				v.setTextViewText(id, getFormattedString(body, textStyle, typeface));
			}

			// Update the widget with scrolled marker
			AppWidgetManager manager = AppWidgetManager.getInstance(UpdateService.this);
			// Pushes the whole cached views object with the new layer and text.
			manager.updateAppWidget(wid, v);
			
			Editor editor = settings.edit();
			// Text Head and TEXT_SELECT_ are both stored under wid, so ManualUpdate and AutoUpdate
			// for a non-linked widget select the same text again.
			if(tlength > 0){
				editor.putInt("Text Head"+wid, thead);
				editor.putInt("TEXT_SELECT_"+wid, tids[thead]);
			}
			if(mlength > 0){
				editor.putInt("Marker Head"+wid, mhead);
				// A head at or past mids.length points to a photo, which has no marker id, so
				// MARKER_SELECT_ keeps its old value.
				if (mhead < mids.length)
					editor.putInt("MARKER_SELECT_"+wid, mids[mhead]);
			}
			editor.commit();
			// The next text scroll starts from the top of the newly shown note.
			new_note = true;
		}
		
		// Applies text style and typeface spans
		private SpannableString getFormattedString(String note, int textStyle, int typeface){
			// The spans cover the whole string, from 0 to its length; an empty note still gets its
			// spans, with nothing to style.
			int nl = note.length();
			SpannableString s = new SpannableString(note);
			
			// textStyle 0 is normal; any other value is bold.
			if (textStyle == 0)
				s.setSpan(new StyleSpan(Typeface.NORMAL), 0, nl, 0);
			else
				s.setSpan(new StyleSpan(Typeface.BOLD), 0, nl, 0);
			
			// typeface 0 uses the "normal" family, 1 monospace, and any other value serif.
			if (typeface == 0)
				s.setSpan(new TypefaceSpan("normal"), 0, nl, 0);
			else if (typeface == 1)
				s.setSpan(new TypefaceSpan("monospace"), 0, nl, 0);
			else
				s.setSpan(new TypefaceSpan("serif"), 0, nl, 0);
			
			// RemoteViews.setTextViewText accepts this CharSequence with its spans.
			return s;
		}
    }
}
