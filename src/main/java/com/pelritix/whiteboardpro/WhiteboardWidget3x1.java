/*
 * Drives a 3x1 home-screen whiteboard widget: the provider turns broadcasts into work for the
 * nested IntentService, which reads the widget's note, markers, texts, photos and audio, builds
 * RemoteViews and pushes them through AppWidgetManager. Standard update broadcasts reach onUpdate
 * and become one AUTO request, which also creates a default note when a widget id has no row yet.
 * UPDATE_WIDGET and HIDE_WIDGET broadcasts become MANUAL and HIDE requests. Deletion clears the
 * database rows, files, preferences and notification of each removed id. updateViews wires the
 * widget's buttons back to the same service as SCROLLUP/SCROLLDOWN and SCROLLLEFT/SCROLLRIGHT
 * requests, whose handlers edit the RemoteViews cached in rv, with per-widget positions kept in
 * the "WhiteboardPro" preferences and one-shot signals passed through the static flags
 * scroll_update and new_note.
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

//
// Widget Provider (3x1) + Update Service
//
public class WhiteboardWidget3x1 extends AppWidgetProvider {

	/**
	 * Same text as the IntentService worker name given in the UpdateService constructor and the
	 * log tag used in onUpdate.
	 */
	static final String UPDATE_SERVICE =
		"WhiteboardWidget3x1$UpdateService";

	// Widget size code (3x1)
	static final int WIDGET_SIZE = 31;
	/**
	 * A note row with top == 0 selects TOP_LAYOUT and any other value selects BOTTOM_LAYOUT.
	 * WIDGET_SIZE (31) is the size code passed to createNote, DrawBoard and DrawBorder, and it is
	 * passed as the wsize extra on every activity intent built in this class.
	 */
	static final int TOP_LAYOUT = R.layout.widget;
	static final int BOTTOM_LAYOUT = R.layout.widget_bottom;
	/**
	 * Shown as the board image when a note has neither a board path nor a border path.
	 */
	static final int DEFAULT_BOARD = R.drawable.widget_bkg;

	// For scrolling text/markers for HOME edit screen
	public static Map<Integer, RemoteViews> rv = new HashMap<Integer, RemoteViews>();
	/**
	 * rv maps a widget id to the RemoteViews last built by updateViews, so the scroll handlers can
	 * change only the text or image and push that same object again. scroll_update is set only by
	 * scroll(), right before it calls ManualUpdate. It tells the next updateViews to restore the
	 * saved "Note Head" offset instead of starting at 0, and updateViews clears it after that one
	 * use.
	 */
	public static boolean scroll_update = false;

	/**
	 * Handles the two app-specific broadcasts and widget deletion itself. Every other action,
	 * including the standard update broadcast that leads to onUpdate, goes to AppWidgetProvider.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// A manual update targets one widget. Its id is forwarded under EXTRA_APPWIDGET_ID, whose
		// key is "appWidgetId", the name onHandleIntent reads back. new_note is raised so the next
		// text scroll starts again from the top of the note.
		if (action.equals("com.pelritix.whiteboardpro.UPDATE_WIDGET")) {
			Bundle b = intent.getExtras();
			int appWidgetId = b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				new_note = true;
				Intent wi = new Intent(context, UpdateService.class);
				wi.setAction("com.pelritix.whiteboardpro.MANUAL");
				wi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				context.startService(wi);
			}
		} else if (action.equals("com.pelritix.whiteboardpro.HIDE_WIDGET")) {
                        // Same id check as above. An invalid or absent id sends nothing; a valid
                        // one makes the service blank the widget through HideUpdate.
                        Bundle b = intent.getExtras();
                        int appWidgetId = b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                        AppWidgetManager.INVALID_APPWIDGET_ID);
                        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                                Intent wi = new Intent(context, UpdateService.class);
                                wi.setAction("com.pelritix.whiteboardpro.HIDE");
                                wi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                                context.startService(wi);
                        }
		} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			// Deletion is routed straight to onDeleted with a one-element array instead of through
			// super.onReceive, and an invalid id is ignored.
			final Bundle b = intent.getExtras();
			final int appWidgetId = b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[]{appWidgetId} );
			}
		} else {
			super.onReceive(context, intent);
		}
	}

	/**
	 * For each deleted id, removes the board and border images, the original image file, photo and
	 * audio data, marker images and rows, checklist and text rows, the per-widget preferences and
	 * its notification. One database helper is opened for the whole batch and closed at the end.
	 */
	@Override
	public void onDeleted(Context context, int[] id) {
		// Delete stored values for all deleted widgets
		WhiteboardDb dbHelper = new WhiteboardDb(context);
		dbHelper.open();
		for (int i=0; i<id.length; i++) {
			int wid = id[i];

			// Find and delete board, border and photos
			Cursor c;
			c = dbHelper.fetchNote(wid);
			// The early return closes the helper itself, because the close after the loop is not
			// reached from here.
			if (c.getCount() == 0) {
				// No note found, stop without deleting anything
				c.close();
				dbHelper.close();
				return;
			}

			// Paths are read before deleteNote removes the row. Each name is tried in both
			// external and internal storage because the stored name may refer to either location.
			String path = c.getString(c.getColumnIndexOrThrow("path"));
			String bpath = c.getString(c.getColumnIndexOrThrow("bpath"));
			WhiteboardUtils.deleteExternalFile(path);
			WhiteboardUtils.deleteExternalFile(bpath);
			WhiteboardUtils.deleteInternalFile(context, path);
			WhiteboardUtils.deleteInternalFile(context, bpath);
			// The name is built from the id; for example, widget 42 gives "Orig_Image_42.png".
			WhiteboardUtils.deleteExternalFile("Orig_Image_"+wid+".png");
			dbHelper.deleteAllPhoto(wid);
			
			// Delete photos
			WhiteboardPhotoFragment.deleteAllPhoto(wid);
			// Delete audio
			WhiteboardRecordFragment.deleteAllAudio(wid);
			// The note row is removed only after its paths have been used. The cursor is then
			// closed and c is reused for the marker query.
			dbHelper.deleteNote(wid);
			c.close();

			// Find and delete markers
			c = dbHelper.fetchAllMarker(wid);
			// Each marker's image file is removed in both locations before deleteAllMarker drops
			// the rows that name them. With no markers, the cursor is already past the end, so the
			// loop body never runs.
			c.moveToFirst();
			while (c.isAfterLast() == false) {
				String mpath = c.getString(
					c.getColumnIndexOrThrow("mpath"));
				WhiteboardUtils.deleteExternalFile(mpath);
				WhiteboardUtils.deleteInternalFile(context, mpath);
				c.moveToNext();
			}
			// Markers, checklists and texts are then removed by widget id, after their files are
			// gone.
			dbHelper.deleteAllMarker(wid);
			// Delete Checklist
			dbHelper.deleteALLChecklist(wid);
			dbHelper.deleteAllText(wid);

			// Close cursor
			c.close();

			// Delete preferences
			SharedPreferences settings =
				context.getSharedPreferences("WhiteboardPro",Context.MODE_PRIVATE);
			// All preference removals for this id go into one editor and are written by the single
			// commit below.
			SharedPreferences.Editor editor = settings.edit();

			// Delete linked screens
			int link_wid = settings.getInt("LINK_WID_" + wid, -1);
			// A link is stored on both sides, each keyed by its own widget id, so both sets of
			// LINK_ keys are removed. If the stored size for the partner is positive, the partner
			// is redrawn at once so it no longer borrows this widget's markers and texts.
			if (link_wid > -1) {
				int link_wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
				editor.remove("LINK_WID_" + wid);
				editor.remove("LINK_WID_" + link_wid);
				editor.remove("LINK_WSIZE_" + wid);
				editor.remove("LINK_WSIZE_" + link_wid);
				editor.remove("LINK_PRIMARY_" + wid);
				editor.remove("LINK_PRIMARY_" + link_wid);
				if (link_wsize > 0) {
					WhiteboardUtils.updateWidgets(context, link_wid, link_wsize);
				}
			}

			// Delete HOME note Position tracker
			editor.remove("Note Head" + wid);
			// These keys hold the text scroll offset and the chosen text and marker positions that
			// updateViews, scroll and scrollBoard read, so none of them outlive the widget.
			editor.remove("Text Head" + wid);
			editor.remove("TEXT_SELECT_" + wid);

			// Delete HOME Marker position tracker
			editor.remove("Marker Head" + wid);
			editor.remove("MARKER_SELECT_" + wid);

			// Delete current edit setting
			editor.remove("GLOBAL_EDIT_" + wid);

			// Commit preferences
			editor.commit();

			// Cancel any remaining notifications
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager nm =
				(NotificationManager)context.getSystemService(ns);
			// The notification id is the widget id plus 2, so widget 42 cancels notification 44.
			nm.cancel(wid+2);
		}

		// Close database
		dbHelper.close();
	}

	/**
	 * Probes the database with the first id only. If opening or querying throws SQLiteException,
	 * the whole batch is skipped until the next update broadcast. Otherwise the entire id array
	 * goes to the service as one AUTO request.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
		int[] appWidgetIds) {
		// Try to read the note; skip the update on a database error
		WhiteboardDb dbHelper = null;
		Cursor c = null;
		try {
			dbHelper = new WhiteboardDb(context);
			dbHelper.open();
			// The cursor's contents are not used; the query only confirms that the database can be
			// read before the service is started.
			c = dbHelper.fetchNote(appWidgetIds[0]);
		} catch (SQLiteException e) {
			Log.w ("WhiteboardWidget3x1$UpdateService", e.getMessage());
			if (c != null) {
				c.close();
			}
			if (dbHelper != null) {
				dbHelper.close();
			}
			// The next widget update tries again.
			return;
		}
		c.close();
		dbHelper.close();
		// new_note makes the next scroll() call start the note from position 0.
		new_note = true;
		Intent wi = new Intent(context, UpdateService.class);
		wi.setAction("com.pelritix.whiteboardpro.AUTO");
		wi.putExtra("com.pelritix.whiteboardpro.ids", appWidgetIds);
		context.startService(wi);
	}

	/**
	 * IntentService runs each request on its worker thread, one intent at a time. Because of this,
	 * the database reads, bitmap decoding and preference writes below never run at the same time
	 * as each other.
	 */
	public static class UpdateService extends IntentService {

		/**
		 * The name passed to super is the name of the IntentService worker thread.
		 */
		public UpdateService() {
			super("WhiteboardWidget3x1$UpdateService");
		}

		@Override
		public void onCreate() {
			super.onCreate();
		}

		/**
		 * Dispatches on the action set by the provider or by the PendingIntents built in
		 * updateViews. MANUAL and HIDE read one id under "appWidgetId", using 0 if it is absent.
		 * AUTO reads the id array stored by onUpdate. The scroll actions carry their own data
		 * arrays and need the database only when rv has no view for the widget.
		 */
		@Override
		public void onHandleIntent(Intent i) {
			String action = i.getAction();
			Bundle e = i.getExtras();
			if (action.equals("com.pelritix.whiteboardpro.MANUAL")) {
				int wid = e.getInt("appWidgetId", 0);
				ManualUpdate(wid);
			} else if (action.equals("com.pelritix.whiteboardpro.AUTO")) {
				int[] appWidgetIds = e.getIntArray("com.pelritix.whiteboardpro.ids");
				AutoUpdate(appWidgetIds);
			} else if (action.equals("com.pelritix.whiteboardpro.HIDE")) {
                                int wid = e.getInt("appWidgetId", 0);
				HideUpdate(wid);
			} else if (action.equals("com.pelritix.whiteboardpro.SCROLLLEFT") ||
					action.equals("com.pelritix.whiteboardpro.SCROLLRIGHT") ){
				scrollBoard(i);
			} else if (action.equals("com.pelritix.whiteboardpro.SCROLLUP") ||
					action.equals("com.pelritix.whiteboardpro.SCROLLDOWN")) {
				scroll(i);
			}
		}

		// Manual update of a single widget
		private void ManualUpdate(int wid) {
			// Read from the database and get the board views
			WhiteboardDb dbHelper = new WhiteboardDb(UpdateService.this);
			// Rebuilds one widget from its note row. Display settings and board and border paths
			// come from wid itself, while markers, texts, photos and audio come from wid_use. If
			// the note row is missing, only a toast is shown and the widget keeps its current
			// view.
			dbHelper.open();
			Cursor c = dbHelper.fetchNote(wid);
			if (c.getCount() == 0) {
				Toast.makeText(UpdateService.this, "Error M - Please save again.",
					Toast.LENGTH_LONG).show();
			} else {
				// The column names must match those AutoUpdate reads. The note_backup column holds
				// the scroll delimiter.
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
				String scrollDelimiter = c.getString(c.getColumnIndexOrThrow("note_backup"));
				int textAlign = c.getInt(c.getColumnIndexOrThrow("text_align"));
				int enableSpeak = c.getInt(c.getColumnIndexOrThrow("enable_speak"));
				int enableAudio = c.getInt(c.getColumnIndexOrThrow("enableAudio"));
				int typeface = c.getInt(c.getColumnIndexOrThrow("typeface"));
				int textStyle = c.getInt(c.getColumnIndexOrThrow("text_style"));
				String alarm = c.getString(c.getColumnIndexOrThrow("alarm"));
				c.close();

				// Change WID to link if a linked screen is found for markers and text only
				int wid_use = wid;
				SharedPreferences settings =
					getSharedPreferences("WhiteboardPro",Context.MODE_PRIVATE);
				int link_wid = settings.getInt("LINK_WID_" + wid, -1);
				// All three conditions must hold before the linked widget's data is used: a link
				// id of 0 or more, a positive stored size, and LINK_PRIMARY_ false. For example,
				// widget 7 linked to 9 with size 31 and not primary shows the markers and texts of
				// 9.
				if (link_wid > -1 ) {
					int link_wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
					if (link_wsize > 0) {
						boolean link_primary = settings.getBoolean("LINK_PRIMARY_" + wid, false);
						if (link_primary == false) {
							wid_use = link_wid;
						}
					}
				}

				// Photo, Marker and Text
				File[] photo_files = WhiteboardPhotoFragment.getPhotoDirs(wid_use);
				// time_max tracks the newest lastEdit seen, first across markers and then across
				// photos. Each time a newer one appears, its index is written as "Marker Head", so
				// the widget opens on the most recently edited item. Ties keep the earlier index
				// because the test is strictly greater. For example, markers edited at 100, 300
				// and 200 plus one photo at 250 give index 1.
				long time_max = 0;
				c = dbHelper.fetchAllMarker(wid_use);
				c.moveToFirst();
				int ml = c.getCount();
				// mpath holds marker paths first, at indexes 0 to ml-1, and photo directory names
				// after them. mids covers only the markers, which scrollBoard relies on to tell
				// photos apart.
				String[] mpath = new String[ml + photo_files.length];
				int[] mids = new int[ml];
				int i;
				for (i = 0; c.isAfterLast() == false; i++) {
					int id = c.getInt(c.getColumnIndexOrThrow("_id"));
					String path_a = c.getString(c.getColumnIndexOrThrow("mpath"));
					// alarm only needs to end up non-empty. The note, every marker, text, audio
					// file and photo append their alarm strings, and updateViews shows the alarm
					// icon when the result has any length.
					alarm += c.getString(c.getColumnIndexOrThrow("alarm"));
					long time = c.getLong(c.getColumnIndexOrThrow("lastEdit"));
					// Store the most recently edited item #
					if (time > time_max) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Marker Head" + wid, i);
						editor.commit();
						time_max = time;
					}
					mpath[i] = path_a;
					mids[i] = id;
					c.moveToNext();
				}
				c.close();
				c = dbHelper.fetchAllText(wid_use);
				c.moveToFirst();
				int tl = c.getCount();
				String[] notes = new String[tl];
				int[] tids = new int[tl];
				// The text whose id equals the saved TEXT_SELECT_ id becomes "Text Head". If no id
				// matches, the earlier "Text Head" stays, and updateViews falls back to 0 when it
				// is out of range.
				int text_select = settings.getInt("TEXT_SELECT_" + wid_use, 0);
				for (i = 0; c.isAfterLast() == false; i++) {
					int id = c.getInt(c.getColumnIndexOrThrow("_id"));
					String note_a = c.getString(c.getColumnIndexOrThrow("body"));
					alarm += c.getString(c.getColumnIndexOrThrow("alarm"));
					if (id == text_select) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Text Head" + wid, i);
						editor.commit();
					}
					notes[i] = note_a;
					tids[i] = id;
					c.moveToNext();
				}
				c.close();
				// The helper can be closed here because audio alarms and photos below are read
				// from files, not from the database.
				dbHelper.close();
				
				// Find alarms from audio
				File[] sounds = WhiteboardRecordFragment.getAudioFiles(wid_use);
				for (i=0; i<sounds.length; i++) {
					alarm += WhiteboardRecordFragment.getAudioAlarm(sounds[i].getName());
				}

				// Find custom photo alarms and then add photos
				for (i=0; i<photo_files.length; i++) {
					alarm += WhiteboardPhotoFragment.getPhotoAlarm(photo_files[i].getName());
					// Photo i lands at mpath[i + ml], after the markers, and its edit time
					// competes with the markers' times for "Marker Head".
					mpath[i + ml] = photo_files[i].getName();

					// Store the most recently edited item #
					long time = WhiteboardPhotoFragment.getPhotoTime(photo_files[i].getName());
					if (time > time_max) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Marker Head" + wid, i + ml);
						editor.commit();
						time_max = time;
					}
				}

				// Update provider and widgets
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(UpdateService.this);

				// Build Intents
				RemoteViews views = updateViews(UpdateService.this, wid, wid_use, notes, tids, color, size, pref,
												homeEdit, top, scroll, scroll_amount, scrollBy, scrollDelimiter,
												textAlign, enableSpeak, enableAudio, typeface, textStyle, 
												mpath, mids, path, bpath, alarm);
				// updateAppWidget replaces the widget's whole view with the newly built one.
				appWidgetManager.updateAppWidget(wid, views);
			}
		}

		// HOME screen widget update
		private void AutoUpdate(int[] appWidgetIds) {
			// Handles the id list from onUpdate using one database helper for all ids. Each id
			// starts from hard-coded defaults. A missing note row is created, with values from the
			// first saved settings file when one exists; an existing row supplies its stored
			// values and may switch wid_use to a linked widget. The rest mirrors ManualUpdate:
			// markers, texts, audio and photos are gathered for wid_use and passed to updateViews.
			final int N = appWidgetIds.length;
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(UpdateService.this);

			WhiteboardDb dbHelper = new WhiteboardDb(UpdateService.this);
			dbHelper.open();
			for (int i=0; i<N; i++) {
				int appWidgetId = appWidgetIds[i];

				// Read from the database and get the board views
				Cursor c = dbHelper.fetchNote(appWidgetId);

				// Set up default settings
				float size = 14;
				// These defaults are what a new widget shows when there is no settings file or no
				// positive saved Width and Height. In that case nothing beyond the note and one
				// text row is written to the database.
				int color = Color.BLACK;
				int pref = 0;
				int top = 0;
				int homeEdit = 0;
				String path = "";
				String bpath = "";
				int scroll = 0;
				int scroll_amount = 30;
				int scrollBy = 0;
				String scrollDelimiter = "\u2022"; // Unicode bullets
				int textAlign = 0;
				int enableSpeak = 0;
				int enableAudio = 0;
				int typeface = 0;
				int textStyle = 1; // AKA default bold
				String alarm = "";

				// Get a pointer and the width/height
				int wid_use = appWidgetId;
				SharedPreferences settings =
					getSharedPreferences("WhiteboardPro",Context.MODE_PRIVATE);
				// Both Width and Height must be positive before board and border images are drawn,
				// because DrawBoard and DrawBorder take them as the image size.
				int width = settings.getInt("Width", 0);
				int height = settings.getInt("Height", 0);

				// No data in database - very first time creation
				if (c.getCount() == 0) {
					// Create a new note with a single text header
					dbHelper.createNote(appWidgetId, WIDGET_SIZE);
					// The new text row gets the app name and the tap-to-edit hint as its body,
					// stamped with the current time.
					int id = (int)dbHelper.createText(appWidgetId, 0, "New Text");
					dbHelper.updateTextNote(
						id, getString(R.string.app_name) + "\n\n" + getString(R.string.tap_to_edit),
						System.currentTimeMillis());

					// Create .nomedia to hide files from the gallery
					File root = Environment.getExternalStorageDirectory();
					// createNewFile does nothing if the file already exists. An IOException, for
					// example when the folder does not exist, is only printed, and widget creation
					// continues.
					String folder_main = root + "/WhiteboardPro/";
					String path_to_file = folder_main + ".nomedia";
					try {
						new File(path_to_file).createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// List the saved settings files
					File directory = WhiteboardUtils.getSettingsDir();
					File[] array = directory.listFiles();
					// listFiles returns null when the directory is missing or cannot be read, so
					// an empty array is used instead.
					if (array == null) {
						array = new File[0];
					}

					// Load the first settings file and set defaults if it exists
					if (array.length > 0 && width > 0 && height > 0) {
						// Only the first file listed supplies the defaults. Each value read from
						// it is also written into the new note row below.
						HashMap<String, String> map =
							SettingsGeneralFrag.getSettingsMap(array[0].getName());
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
						int board_color = SettingsGeneralFrag.getMapInt(map, "BOARD_COLOR_SETTING");
						int board_alpha = SettingsGeneralFrag.getMapInt(map, "BOARD_ALPHA_SETTING");
						int border_color = SettingsGeneralFrag.getMapInt(map, "BORDER_COLOR_SETTING");
						int border_alpha = SettingsGeneralFrag.getMapInt(map, "BORDER_ALPHA_SETTING");
						int border_radius = SettingsGeneralFrag.getMapInt(map, "BORDER_RADIUS_SETTING");
						int border_thickness = SettingsGeneralFrag.getMapInt(map, "BORDER_THICKNESS_SETTING");

						// Create board and border background
						DrawBoard db = new DrawBoard(UpdateService.this, width, height,
							WIDGET_SIZE, board_color, board_alpha, border_radius, null);
						// db.save gets the current, still empty, path, and its return value
						// becomes the board path stored below. The border follows the same pattern
						// with bpath.
						path = db.save(appWidgetId, path);
						DrawBorder dbr = new DrawBorder(UpdateService.this, width, height,
							WIDGET_SIZE, border_color, border_alpha, border_radius, border_thickness);
						bpath = dbr.save(appWidgetId, bpath);

						// Save the values to the database
						dbHelper.updateNote(appWidgetId, size);
						// updateNote is called twice with different argument types: a float for
						// the size and an int for the color. Each call selects its own overload.
						dbHelper.updateNote(appWidgetId, color);
						dbHelper.updateTextAlign(appWidgetId, textAlign);
						dbHelper.updateTop(appWidgetId, top);
						dbHelper.updateEnableSpeak(appWidgetId, enableSpeak);
						dbHelper.updateEnableAudio(appWidgetId, enableAudio);
						dbHelper.updateTypeface(appWidgetId, typeface);
						dbHelper.updateTextStyle(appWidgetId, textStyle);
						dbHelper.updateScroll(appWidgetId, scroll);
						dbHelper.updateScrollAmount(appWidgetId, scroll_amount);
						dbHelper.updateScrollBy(appWidgetId, scrollBy);
						dbHelper.updateScrollDelimiter(appWidgetId, scrollDelimiter);

						// These values go straight from the settings map into the note row and are
						// not used by this widget build.
						dbHelper.updateHiddenTabs(appWidgetId,
							SettingsGeneralFrag.getMapString(map, "HIDDEN_TAB_SETTING"));
						dbHelper.updateOrientationLock(appWidgetId,
							SettingsGeneralFrag.getMapString(map, "ORIENTATION_LOCK_SETTING"));
						dbHelper.updatePhotoPoint(appWidgetId,
							SettingsGeneralFrag.getMapInt(map, "PHOTO_POINT_SETTING"));
						dbHelper.updateGlobalHide(appWidgetId,
							SettingsGeneralFrag.getMapInt(map, "GLOBAL_HIDE_SETTING"));
						dbHelper.updateGlobalBackground(appWidgetId,
							SettingsGeneralFrag.getMapInt(map, "GLOBAL_BACKGROUND_SETTING"));
						dbHelper.updateTempText(appWidgetId,
							SettingsGeneralFrag.getMapInt(map, "TEXT_EDIT_SETTING"));
						dbHelper.updateTempTextColor(appWidgetId,
							SettingsGeneralFrag.getMapInt(map, "TEXT_EDIT_COLOR_SETTING"));
						dbHelper.updateSaveButton(appWidgetId,
							SettingsGeneralFrag.getMapInt(map, "SAVE_BUTTON_SETTING"));
						dbHelper.updateMarkerColor(appWidgetId,
							SettingsGeneralFrag.getMapInt(map, "MARKER_COLOR_SETTING"));
						dbHelper.updateMarkerSize(appWidgetId,
							SettingsGeneralFrag.getMapInt(map, "MARKER_SIZE_SETTING"));
						dbHelper.updateDisplayMarkerToggle(appWidgetId,
							SettingsGeneralFrag.getMapInt(map, "MARKER_TOGGLE_SETTING"));

						// Board and border colours, alpha, radius, thickness and the new image
						// paths are stored, so later updates read them from the row instead of the
						// settings file.
						dbHelper.updateBoardColor(appWidgetId, board_color);
						dbHelper.updateBoardAlpha(appWidgetId, board_alpha);
						dbHelper.updateBorderColor(appWidgetId, border_color);
						dbHelper.updateBorderAlpha(appWidgetId, border_alpha);
						dbHelper.updateBorderRadius(appWidgetId, border_radius);
						dbHelper.updateBorderThickness(appWidgetId, border_thickness);
						dbHelper.updateBoardPath(appWidgetId, path);
						dbHelper.updateBorderPath(appWidgetId, bpath);
					}
				} else {
					// Fetch the data for this view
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

					// Collect the note's alarm
					alarm += c.getString(c.getColumnIndexOrThrow("alarm"));

					// Change WID to link if a linked screen is found for markers and text only
					int link_wid = settings.getInt("LINK_WID_" + appWidgetId, -1);
					// A link is checked only for an existing row, so a widget created in this pass
					// always shows its own data.
					if (link_wid > -1 ) {
						int link_wsize = settings.getInt("LINK_WSIZE_" + appWidgetId, 0);
						if (link_wsize > 0) {
							boolean link_primary =
								settings.getBoolean("LINK_PRIMARY_" + appWidgetId, false);
							if (link_primary == false) {
								wid_use = link_wid;
							}
						}
					}
				}
				// Closing here covers both branches. c is then reused for the marker and text
				// queries.
				c.close();

				// Photo, Marker and Text
				File[] photo_files = WhiteboardPhotoFragment.getPhotoDirs(wid_use);
				long time_max = 0;
				c = dbHelper.fetchAllMarker(wid_use);
				c.moveToFirst();
				int ml = c.getCount();
				// Same layout as in ManualUpdate: markers come first, photos after them, and mids
				// covers only the markers.
				String[] mpath = new String[ml + photo_files.length];
				int[] mids = new int[ml];
				
				int j;
				for (j = 0; c.isAfterLast() == false; j++) {
					int id = c.getInt(c.getColumnIndexOrThrow("_id"));
					String path_a = c.getString(c.getColumnIndexOrThrow("mpath"));
					alarm += c.getString(c.getColumnIndexOrThrow("alarm"));
					long time = c.getLong(c.getColumnIndexOrThrow("lastEdit"));
					// Store the most recently edited item #
					if (time > time_max) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Marker Head" + appWidgetId, j);
						editor.commit();
						time_max = time;
					}
					mpath[j] = path_a;
					mids[j] = id;
					c.moveToNext();
				}
				c.close();
				c = dbHelper.fetchAllText(wid_use);
				c.moveToFirst();
				int tl = c.getCount();
				String[] notes = new String[tl];
				int[] tids = new int[tl];
				// TEXT_SELECT_ is read under wid_use, but "Text Head" is written under
				// appWidgetId. A linked widget therefore keeps its own text index into the shared
				// texts.
				int text_select = settings.getInt("TEXT_SELECT_" + wid_use, 0);
				for (j = 0; c.isAfterLast() == false; j++) {
					int id = c.getInt(c.getColumnIndexOrThrow("_id"));
					String note_a = c.getString(c.getColumnIndexOrThrow("body"));
					alarm += c.getString(c.getColumnIndexOrThrow("alarm"));
					if (id == text_select) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Text Head" + appWidgetId, j);
						editor.commit();
					}
					notes[j] = note_a;
					tids[j] = id;
					c.moveToNext();
				}
				c.close();
				
				// Find alarms from audio
				File[] sounds = WhiteboardRecordFragment.getAudioFiles(wid_use);
				// Audio files add only to the alarm string here. updateViews checks separately
				// whether any exist when it decides on the saved-audio icon.
				for (j=0; j<sounds.length; j++) {
					alarm += WhiteboardRecordFragment.getAudioAlarm(sounds[j].getName());
				}

				// Find custom photo alarms and then add photos
				for (j=0; j<photo_files.length; j++) {
					alarm += WhiteboardPhotoFragment.getPhotoAlarm(photo_files[j].getName());
					mpath[j + ml] = photo_files[j].getName();

					// Store the most recently edited item #
					long time = WhiteboardPhotoFragment.getPhotoTime(photo_files[j].getName());
					if (time > time_max) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Marker Head" + appWidgetId, j + ml);
						editor.commit();
						time_max = time;
					}
				}

				// Board, border and display settings come from appWidgetId, while texts, markers,
				// photos and alarms come from wid_use.
				RemoteViews views = 
					updateViews(UpdateService.this, appWidgetId, wid_use, notes, tids, color, size, pref,
								homeEdit, top, scroll, scroll_amount, scrollBy, scrollDelimiter,
								textAlign, enableSpeak, enableAudio, typeface, textStyle, 
								mpath, mids, path, bpath, alarm);

				// Tell the widget manager
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
			// The single helper opened before the loop is closed once every id has been handled.
			dbHelper.close();
		}

                // Blank out the widget and keep only the edit action
                private void HideUpdate(int wid) {
                        // Builds a blank view for each layout in turn, top and then bottom. Each
                        // view gets empty text, the hidden drawable on the marker, board and
                        // border, a hidden loading indicator, and a tap that opens WhiteboardEdit.
                        // Each pass calls updateAppWidget, which replaces the widget's entire
                        // view, so the bottom layout's blank view is the last one pushed.
                        for (int i=0; i<2; i++) {
                                // Hide the section of the widget
                                RemoteViews views;
                                if (i==0) {
                                        views = new RemoteViews(
                                                        getPackageName(), R.layout.widget);
                                } else {
                                        views = new RemoteViews(
                                                        getPackageName(), R.layout.widget_bottom);
                                }

                                // Update with blank view
                                views.setTextViewText(R.id.boardTextLeft, "");
                                views.setTextViewText(R.id.boardTextCenter, "");
                                views.setImageViewResource(R.id.markerPaint, R.drawable.drawer_hide);
                                views.setImageViewResource(R.id.boardPaint, R.drawable.drawer_hide);
                                views.setImageViewResource(R.id.border, R.drawable.drawer_hide);

                                // Hide loading
                                views.setViewVisibility(R.id.widgetLoading, View.INVISIBLE);

                                // Show edit button
                                Intent wi = new Intent(UpdateService.this, WhiteboardEdit.class);
                                // pref 1 is passed together with launching true. Request code wid
                                // keeps each widget's PendingIntent separate, and
                                // FLAG_UPDATE_CURRENT replaces the extras of an existing one.
                                wi.putExtra("appWidgetId", wid);
                                wi.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
                                wi.putExtra("com.pelritix.whiteboardpro.pref", 1);
                                wi.putExtra("com.pelritix.whiteboardpro.launching", true);
                                PendingIntent PI = PendingIntent.getActivity(
                                                UpdateService.this, wid, wi, PendingIntent.FLAG_UPDATE_CURRENT);
                                views.setOnClickPendingIntent(R.id.widget, PI);

                                // Update provider and widgets
                                AppWidgetManager appWidgetManager =
                                                AppWidgetManager.getInstance(UpdateService.this);
                                appWidgetManager.updateAppWidget(wid, views);
                        }

                }

		/**
		 * Assembles the complete RemoteViews for widget wid: which editor a tap opens, the layout,
		 * the current marker or photo, the board and border, the text view for the alignment with
		 * its visible part of the note, and the scroll, speech, audio and marker buttons. It reads
		 * the saved positions from preferences but writes none of them. The result is also stored
		 * in rv for the scroll handlers.
		 */
		private RemoteViews updateViews(Context context, int wid, int wid_use, String[] notes, int[] tids,
											int color, float size, int pref, int homeEdit, int top, int scroll,
											int scroll_amount, int scrollBy, String scrollDelimiter, int textAlign,
											int enableSpeak, int enableAudio, int typeface, int textStyle,
											String[] mpath, int[] mids, String path, String bpath, String alarm) {
			// Launch the homescreen editing window when the widget is clicked
			Intent wi;
			SharedPreferences settings = 
				getSharedPreferences("WhiteboardPro",Context.MODE_PRIVATE);
			boolean edit_mode_layout =
				settings.getBoolean("EDIT_MODE_LAYOUT", false);
			// EDIT_MODE_LAYOUT chooses the editor family. When it is off, a tap opens
			// WhiteboardEdit, or its Trans variant when homeEdit is non-zero. When it is on, a tap
			// opens a classic text screen for pref 0 or a paint screen for any other pref, again
			// the Trans variant when homeEdit is non-zero.
			if (edit_mode_layout == false) {
				if (homeEdit == 0) {
					wi = new Intent(context, WhiteboardEdit.class);
				} else {
					wi = new Intent(context, WhiteboardEditTrans.class);
				}
			} else {
				if (homeEdit == 0) {
					if (pref == 0) {
						wi = new Intent(context, WhiteboardTextClassic.class);
					} else {
						wi = new Intent(context, WhiteboardPaintClassic.class);
					}
				} else {
					if (pref == 0) {
						wi = new Intent(context, WhiteboardTextClassicTrans.class);
					} else {
						wi = new Intent(context, WhiteboardPaintClassicTrans.class);
					}
				}
			}
			wi.putExtra("appWidgetId", wid);
			wi.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
			wi.putExtra("com.pelritix.whiteboardpro.launching", true);
			// Request code wid keeps one launch PendingIntent per widget, and FLAG_UPDATE_CURRENT
			// writes these extras into it on every rebuild.
			PendingIntent PI = PendingIntent.getActivity(context, wid, wi, PendingIntent.FLAG_UPDATE_CURRENT);

			int widget;
			if (top == 0) {
				widget = TOP_LAYOUT;
			} else {
				widget = BOTTOM_LAYOUT;
			}

			// Build the widget
			RemoteViews views = new RemoteViews(context.getPackageName(), widget);

			// Pick the current marker and text
			String path_a;
			int index;
			// mpath and notes are indexed by the saved "Marker Head" and "Text Head". An index at
			// or past the array length falls back to 0, and an empty array gives an empty path or
			// an empty text.
			int fl = mpath.length;
			if (fl == 0) {
				path_a = "";
			} else {
				index = settings.getInt("Marker Head" + wid, 0);
				if (index >= fl) { index = 0; }
				path_a = mpath[index];
			}

			String note;
			int nl = notes.length;
			if (nl == 0) {
				note = "";
			} else {
				index = settings.getInt("Text Head" + wid, 0);
				if (index >= nl) { index = 0; }
				note = notes[index];
			}
			
			int load_head;

			// Find the text scroll position
			if (scroll_update == true) {
				// With scroll_update set, the marker head is read again, and the text keeps its
				// saved "Note Head" character offset, clamped to fit the note. For example, an
				// offset of 15 on a 10-character note becomes 9, and an empty note uses 0.
				// Otherwise the note is shown from its first character.
				int mhead = settings.getInt("Marker Head" + wid, 0);
				if (mhead < fl) {
					path_a = mpath[mhead];
				}
				int shead = settings.getInt("Note Head" + wid, 0);
				nl = note.length();
				if (shead < 0) {
					shead = 0;
				} else if (shead >= nl) {
					shead = nl - 1;
				}
				if (nl > 0) {
					load_head = shead;
				} else {
					load_head = 0;
				}
				// The flag is cleared so that only this one rebuild restores the offset.
				scroll_update = false;
			} else {
				load_head = 0;
			}

			// Load the marker, board and border images
			String root_ex = WhiteboardUtils.getExternalDir();
			// A stored name that contains "/" is used as a full path, so the external-directory
			// root is dropped. A bare name is looked up under the external directory first. The
			// same rule is applied separately to the marker, board and border names.
			if (path_a.contains("/") == true) {
				root_ex = "";
			}
			String root_pa = WhiteboardUtils.getExternalDir();
			if (path.contains("/") == true) {
				root_pa = "";
			}
			String root_bo = WhiteboardUtils.getExternalDir();
			if (bpath.contains("/") == true) {
				root_bo = "";
			}
	
			File f;
			f = new File(root_ex, path_a);
			File f0, f1; 
			f0 = new File(root_pa, path);
			f1 = new File(root_bo, bpath);
			try {
				// A non-empty entry without ".png" is a photo directory name from the end of
				// mpath. Its photo_widget.jpeg, its points layer and its drawing layer are decoded
				// into the photo views, and the marker image is hidden.
				if (path_a.length() > 0 && path_a.contains(".png") == false) {
					File path_photo = new File(WhiteboardUtils.getPhotoDir(),
						path_a+"/"+"photo_widget.jpeg");
					views.setViewVisibility(R.id.widget_photo, View.VISIBLE);
					views.setViewVisibility(R.id.markerPaint, View.GONE);
					views.setImageViewBitmap(R.id.widget_photo_photo,
						BitmapFactory.decodeFile(path_photo.getAbsolutePath()));
					views.setImageViewBitmap(R.id.widget_photo_points,
						BitmapFactory.decodeFile(WhiteboardPhotoFragment.getPhotoWidgetPoints(
							new File(WhiteboardUtils.getPhotoDir(), path_a)).getAbsolutePath()));
					views.setImageViewBitmap(R.id.widget_photo_drawing,
						BitmapFactory.decodeFile(WhiteboardPhotoFragment.getPhotoWidgetDrawing(
							new File(WhiteboardUtils.getPhotoDir(), path_a)).getAbsolutePath()));
				} else {
					views.setViewVisibility(R.id.markerPaint, View.VISIBLE);
					views.setViewVisibility(R.id.widget_photo, View.GONE);
					// For a marker image, an existing external file is used first. A bare name
					// that is not there is read from the app's internal files through
					// getFileStreamPath, and an empty path shows the hidden drawable. A full path
					// that is not a file leaves the image as set by the layout.
					if (f.isFile())
					{
						views.setImageViewBitmap(R.id.markerPaint,
							BitmapFactory.decodeFile(f.getAbsolutePath()));
					} else if (path_a.length() > 0 && path_a.contains("/") == false) {
						views.setImageViewBitmap(R.id.markerPaint,
							BitmapFactory.decodeFile(getFileStreamPath(path_a).getAbsolutePath()));
					} else if (path_a.length() == 0) {
						views.setImageViewResource(R.id.markerPaint,
							R.drawable.drawer_hide);
					}
				}
				// The board result decides where the border is read from. If the board file exists
				// at its resolved path, the border is decoded from its own resolved path.
				// Otherwise both bare names are read from internal files, and with both paths
				// empty the default board drawable is used.
				if (f0.isFile())
				{
					views.setImageViewBitmap(R.id.boardPaint,
						BitmapFactory.decodeFile(f0.getAbsolutePath()));
					views.setImageViewBitmap(R.id.border,
						BitmapFactory.decodeFile(f1.getAbsolutePath()));
				} else if (path.length() > 0 && path.contains("/") == false &&
							bpath.contains("/") == false) {
					views.setImageViewBitmap(R.id.boardPaint, BitmapFactory.decodeFile(
						getFileStreamPath(path).getAbsolutePath()));
					views.setImageViewBitmap(R.id.border, BitmapFactory.decodeFile(
						getFileStreamPath(bpath).getAbsolutePath()));
				} else if (path.length() == 0 && bpath.length() == 0) {
					views.setImageViewResource(R.id.boardPaint,
						WhiteboardWidget3x1.DEFAULT_BOARD);
				}
			} catch (Exception e) {
				// Image loading errors are logged and ignored
				Log.w ("updateViews", "Marker/Board/Border: " + e);
			}

			// Set text alignment
			int id;
			// textAlign 0 shows the centred text view, 1 the left one, and any other value the
			// right one. id records which view holds the text, so the scroll intents built below
			// update that same view.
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

			// Make loading invisible and load text, formatting, and color
			views.setViewVisibility(R.id.widgetLoading, View.INVISIBLE);

			// load_head is 0 unless an offset was restored above, and that offset is always inside
			// the note, so substring cannot start past the end.
			String notePart = note.substring(load_head, note.length());
			SpannableString s = getFormattedString(notePart, textStyle, typeface);
			views.setTextViewText(id, s);
			views.setTextColor(id, color);
			// size is applied through TextView.setTextSize(float), which treats the value as
			// scaled pixels.
			views.setFloat(id, "setTextSize", size);
			
			// Open the editor when the widget is tapped
			views.setOnClickPendingIntent(R.id.widget, PI);
			// The whole widget and the placeholder button open the same editor. rv stores a
			// reference to this same RemoteViews object, so every button set up after the put is
			// also part of the stored view.
			views.setOnClickPendingIntent(R.id.button_placeholder, PI);
			
			// Update static views map for scrolling 
			rv.put(new Integer(wid), views);

			// Initiate scrolling
			if (scroll == 1) {
				// Up and down carry a copy of all texts and the scroll settings, so scroll() can
				// work without reading the database. dir 0 means up and 1 means down.
				views.setViewVisibility(R.id.scrollUp, View.VISIBLE);
				views.setViewVisibility(R.id.scrollDown, View.VISIBLE);
				Intent suwi = new Intent(context, UpdateService.class);
				suwi.setAction("com.pelritix.whiteboardpro.SCROLLUP");
				suwi.putExtra("appWidgetId", wid);
				suwi.putExtra("com.pelritix.whiteboardpro.id", id);
				suwi.putExtra("com.pelritix.whiteboardpro.notes", notes);
				suwi.putExtra("com.pelritix.whiteboardpro.amount", scroll_amount);
				suwi.putExtra("com.pelritix.whiteboardpro.by", scrollBy);
				suwi.putExtra("com.pelritix.whiteboardpro.delimiter", scrollDelimiter);
				suwi.putExtra("com.pelritix.whiteboardpro.dir", 0);
				suwi.putExtra("com.pelritix.whiteboardpro.textStyle", textStyle);
				suwi.putExtra("com.pelritix.whiteboardpro.typeface", typeface);

				// Both scroll intents use request code wid but have different actions, and a
				// different action is enough for Android to treat them as separate PendingIntents.
				// FLAG_CANCEL_CURRENT drops an older one with the same action, so the new extras
				// take effect.
				PendingIntent SUPI = PendingIntent.getService(context, wid,
					suwi, PendingIntent.FLAG_CANCEL_CURRENT);
				views.setOnClickPendingIntent(R.id.scrollUp, SUPI);

				Intent sdwi = new Intent(context, UpdateService.class);
				sdwi.setAction("com.pelritix.whiteboardpro.SCROLLDOWN");
				sdwi.putExtra("appWidgetId", wid);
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
				views.setOnClickPendingIntent(R.id.scrollDown, SDPI);

				// Set drawables for guidance
				boolean show_guide = false;
				int scroll_up = 0;
				int scroll_down = 0;
				// Guidance images appear only when GUIDANCE_SCROLL is on. Resource 0 leaves the
				// buttons without an image, but they can still be tapped.
				show_guide = settings.getBoolean("GUIDANCE_SCROLL", show_guide);
				if (show_guide) {
					scroll_up = R.drawable.guidance_up;
					scroll_down = R.drawable.guidance_down;
				}
				views.setInt(R.id.scrollUp, "setImageResource", scroll_up);
				views.setInt(R.id.scrollDown, "setImageResource", scroll_down);

			} else {
				views.setViewVisibility(R.id.scrollUp, View.INVISIBLE);
				views.setViewVisibility(R.id.scrollDown, View.INVISIBLE);
			}

			// Initiate speech recognition
			if (enableSpeak == 1) {
				// Speech gets both ids: wid identifies the widget and wid_use the widget whose
				// data it shows. The visible text is passed along with them.
				Intent speak = new Intent(context, VoiceRecognition.class);
				speak.setAction("com.pelritix.whiteboardpro.SPEAK");
				speak.putExtra("appWidgetId", wid);
				speak.putExtra("com.pelritix.whiteboardpro.wid_use", wid_use);
				speak.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
				speak.putExtra("com.pelritix.whiteboardpro.note", note);
				final PendingIntent speakPI = PendingIntent.getActivity(
					context, wid, speak, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.speak, speakPI);

				boolean show_guide = false;
				int speak_but = 0;
				show_guide = settings.getBoolean("GUIDANCE_SPEECH", show_guide);
				if (show_guide) {
					speak_but = R.drawable.guidance_speech;
				}
				views.setInt(R.id.speak, "setImageResource", speak_but);
			} else {
				// With speech turned off, tapping the speak area opens the editor, like the rest
				// of the widget.
				views.setOnClickPendingIntent(R.id.speak, PI);
			}

			// Launch audio opener
			if (enableAudio == 1) {
				Intent audio = new Intent(context, DialogActivity.class);
				audio.putExtra("appWidgetId", wid);
				audio.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
				// Flags 0 keep any earlier extras for this request code; they do not change here.
				final PendingIntent audioPI = PendingIntent.getActivity(context, wid, audio, 0);
				views.setOnClickPendingIntent(R.id.audio_note, audioPI);

				boolean show_guide = false;
				int audio_but = 0;
				show_guide = settings.getBoolean("GUIDANCE_AUDIO", show_guide);
				if (show_guide) {
					audio_but = R.drawable.guidance_record;
				}
				views.setInt(R.id.audio_note, "setImageResource", audio_but);
			} else {
				views.setOnClickPendingIntent(R.id.audio_note, PI);
			}

			// Show saved audio files
			if (settings.getBoolean("AUDIO_ICON", true) &&
					WhiteboardRecordFragment.getAudioFiles(wid_use).length>0) {
				// The saved-audio icon needs AUDIO_ICON, which defaults to on, and at least one
				// audio file belonging to wid_use.
				views.setViewVisibility(R.id.audio_note_saved, View.VISIBLE);
			} else {
				views.setViewVisibility(R.id.audio_note_saved, View.GONE);
			}

			// Update the alarm icon
			if (alarm.length() > 0) {
				// Any non-empty alarm string shows the icon unless ALARM_ICON has been turned off;
				// it defaults to on.
				if (settings.getBoolean("ALARM_ICON", true)) {
					views.setViewVisibility(R.id.alarm_active, View.VISIBLE);
				} else {
					views.setViewVisibility(R.id.alarm_active, View.GONE);
				}
			} else {
				views.setViewVisibility(R.id.alarm_active, View.GONE);
			}

			// Make marker scroll buttons work
			Intent msl = new Intent(context, UpdateService.class);
			msl.setAction("com.pelritix.whiteboardpro.SCROLLLEFT");
			msl.putExtra("appWidgetId", wid);
			msl.putExtra("com.pelritix.whiteboardpro.id", id);
			// Left and right carry the whole mpath, mids, notes and tids arrays as they were at
			// build time. scrollBoard cycles through this snapshot, and later changes reach it
			// only after the next rebuild.
			msl.putExtra("com.pelritix.whiteboardpro.mpath", mpath);
			msl.putExtra("com.pelritix.whiteboardpro.mids", mids);
			msl.putExtra("com.pelritix.whiteboardpro.notes", notes);
			msl.putExtra("com.pelritix.whiteboardpro.tids", tids);
			msl.putExtra("com.pelritix.whiteboardpro.dir", 0);
			msl.putExtra("com.pelritix.whiteboardpro.textStyle", textStyle);
			msl.putExtra("com.pelritix.whiteboardpro.typeface", typeface);

			// Same request-code rule as the text scroll buttons: both use wid and differ only by
			// action.
			PendingIntent MSLPI = PendingIntent.getService(context, wid,
				msl, PendingIntent.FLAG_CANCEL_CURRENT);
			views.setOnClickPendingIntent(R.id.scrollLeft, MSLPI);

			Intent msr = new Intent(context, UpdateService.class);
			msr.setAction("com.pelritix.whiteboardpro.SCROLLRIGHT");
			msr.putExtra("appWidgetId", wid);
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
			views.setOnClickPendingIntent(R.id.scrollRight, MSRPI);

			// Set drawables for guidance
			boolean show_guide = false;
			// Marker guidance is controlled by GUIDANCE_MARKER, and resource 0 again means no
			// image.
			int scroll_left = 0;
			int scroll_right = 0;
			show_guide = settings.getBoolean("GUIDANCE_MARKER", show_guide);
			if (show_guide) {
				scroll_left = R.drawable.guidance_left;
				scroll_right = R.drawable.guidance_right;
			}
			views.setInt(R.id.scrollLeft, "setImageResource", scroll_left);
			views.setInt(R.id.scrollRight, "setImageResource", scroll_right);

			// The caller must pass the result to updateAppWidget; building the view alone changes
			// nothing on screen.
			return views;
		}

		// For the UP/DOWN text scroll buttons when on the home screen
		private void scroll(Intent i) {
			// Get data
			Bundle e = i.getExtras();
			// Moves the visible start of the current text, either by a number of characters or to
			// the previous or next delimiter. Only the text of the cached view is then changed,
			// and the new offset is saved as "Note Head". Nothing happens when the intent carried
			// no texts.
			int wid = e.getInt("appWidgetId");
			int id = e.getInt("com.pelritix.whiteboardpro.id");
			String[] notes = e.getStringArray("com.pelritix.whiteboardpro.notes");
			int scroll_amount = e.getInt("com.pelritix.whiteboardpro.amount");
			int scrollBy = e.getInt("com.pelritix.whiteboardpro.by");
			String scrollDelimiter = e.getString("com.pelritix.whiteboardpro.delimiter");
			int dir = e.getInt("com.pelritix.whiteboardpro.dir");
			int textStyle = e.getInt("com.pelritix.whiteboardpro.textStyle");
			int typeface = e.getInt("com.pelritix.whiteboardpro.typeface");

			// Only update text if there are notes
			if (notes.length != 0) {
				// Fix delimiter for \n
				if (scrollDelimiter.equals("NL")) {
					// The stored delimiter "NL" means a line break, so scrolling by lines searches
					// for "\n".
					scrollDelimiter = "\n";
				}

				// If created after reboot, create rv objects from database
				if (!rv.containsKey(new Integer(wid))) {
					// rv is empty after the process restarts. ManualUpdate rebuilds and caches the
					// view, and scroll_update makes that rebuild keep the saved offset instead of
					// jumping to the top.
					scroll_update = true;
					ManualUpdate(wid);
				}

				// Get current position and update the note
				SharedPreferences settings =
					getSharedPreferences("WhiteboardPro",Context.MODE_PRIVATE);
				int note_pos = settings.getInt("Note Head" + wid, 0);
				int text_pos = settings.getInt("Text Head" + wid, 0);
				// A stale "Text Head" at or past notes.length falls back to the first text.
				if (text_pos >= notes.length)
					text_pos = 0;
				// The text shown is chosen by "Text Head", the same index that updateViews used.
				String note = notes[text_pos];
				int nl = note.length();
				// After a manual update, an automatic update or a marker/text switch, new_note is
				// set, so the first scroll counts from position 0 and the flag is cleared here.
				if (new_note == true) {
					note_pos = 0;
					new_note = false;
				}

				// Save the new note position
				int new_note_pos;
				// With scrollBy 0 the offset moves by scroll_amount characters. With an amount of
				// 30, offset 20 going up gives -10, which is clamped to 0 below; going down past
				// the end shows an empty text and stores the length.
				if (scrollBy == 0) {
					if (dir == 0) {
						new_note_pos = note_pos - scroll_amount;
					} else {
						new_note_pos = note_pos + scroll_amount;
					}
				} else {
					// Going up jumps back to the last delimiter before the current offset. For
					// example, "ab•cd•e" at offset 5 finds "•" at 2. With "\n", stepping back one
					// first stops the break that was just passed from matching again: "ab\ncd" at
					// 3 becomes 2, "ab" has no break, and the offset returns to 0.
					if (dir == 0) {
						// scroll up
						if (scrollDelimiter.equals("\n") && note_pos > 0) {
							// Skip the double count of the section for return
							note_pos--;
						}
						int dnl = note.substring(0,note_pos).lastIndexOf(scrollDelimiter);
						if (dnl != -1) {
							new_note_pos = dnl;
						} else {
							new_note_pos = 0;
						}
					} else {
						// Scroll down
						int per_ind = -1;
						// Going down searches after the current offset, skipping the character at
						// it, which is the delimiter the last step stopped on. For example,
						// "ab•cd•e" from 0 finds "•" at 2, from 2 finds it at 5, and from 5 finds
						// none, which gives length + 1, clamped to 7 below so the text goes blank.
						// The note_pos < nl test keeps the substring start at or before the end.
						if (note_pos < nl) {
							per_ind = note.substring(note_pos+1,nl).indexOf(scrollDelimiter);
						}
						if (per_ind != -1) {
							new_note_pos = note_pos + per_ind + 1;
						} else {
							new_note_pos = nl + 1;
						}
					}
					// Skip one for \n -> \n
					if (scrollDelimiter.equals("\n") && new_note_pos != 0) {
						// With line breaks the offset steps past the "\n" itself, so the text
						// starts on the next line: "ab\ncd" from 0 finds the break at 2 and shows
						// from 3, which is "cd". Offset 0 is never moved, so the top of the note
						// stays reachable.
						new_note_pos++;
					}
				}
				// Offsets are clamped to the range 0 to nl, where nl stands for a text scrolled
				// fully out of view, shown as empty.
				if (new_note_pos < 0) {
					new_note_pos = 0;
					note = note.substring(new_note_pos, nl);
				} else if (new_note_pos >= nl) {
					new_note_pos = nl;
					note = "";
				} else {
					// Show the note from the new position
					note = note.substring(new_note_pos, nl);
				}

				// Get the stored view
				SpannableString s = getFormattedString(note, textStyle, typeface);
				// The cached view is changed and sent again, so the images and buttons set by
				// updateViews are kept and only the text changes. This needs rv to hold wid, which
				// is why the rebuild above runs first.
				RemoteViews v = rv.get(new Integer(wid));
				v.setTextViewText(id, s);

				// Get the appWidgetManager, update widget and commit settings
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(UpdateService.this);
				appWidgetManager.updateAppWidget(wid, v);
				SharedPreferences.Editor editor = settings.edit();
				// The offset is saved after the widget is updated, so the next press continues
				// from this position.
				editor.putInt("Note Head" + wid, new_note_pos);
				editor.commit();
			}
		}

		// For Marker and Text scrolling - does not use scroll text option
		private void scrollBoard(Intent i) {
			// Get data and update views
			Bundle b = i.getExtras();
			// Moves both the text and the marker/photo selection one place left or right, wrapping
			// at the ends. It redraws them in the cached view and saves the new positions together
			// with the selected text and marker ids. It ignores the scroll-by setting and always
			// shows a text from its first character.
			int wid = b.getInt("appWidgetId");
			int id = b.getInt("com.pelritix.whiteboardpro.id");
			String[] mpath = b.getStringArray("com.pelritix.whiteboardpro.mpath");
			int[] mids = b.getIntArray("com.pelritix.whiteboardpro.mids");
			String[] notes = b.getStringArray("com.pelritix.whiteboardpro.notes");
			int[] tids = b.getIntArray("com.pelritix.whiteboardpro.tids");
			int dir = b.getInt("com.pelritix.whiteboardpro.dir");
			int textStyle = b.getInt("com.pelritix.whiteboardpro.textStyle");
			int typeface = b.getInt("com.pelritix.whiteboardpro.typeface");

			// If created after reboot, create rv objects from database
			if (!rv.containsKey(new Integer(wid))) {
				ManualUpdate(wid);
			}

			// Get current position and update the note
			SharedPreferences settings =
				getSharedPreferences("WhiteboardPro",Context.MODE_PRIVATE);
			// thead and mhead start from the same heads that updateViews used.
			int thead = settings.getInt("Text Head" + wid, 0);
			int mhead = settings.getInt("Marker Head" + wid, 0);
			int tlength = notes.length;
			int mlength = mpath.length;
			// Going left wraps from the first item to the last: with 3 texts, head 0 becomes -1
			// and then 2. A text head past the end also lands on the last text. Going right wraps
			// from the last item to the first: head 2 becomes 3 and then 0.
			if (dir == 0) {
				// Scroll left
				if (--thead < 0 || thead >= tlength) {
					// With no texts, thead becomes -1. It is used only when tlength > 0.
					thead = tlength - 1;
				}
				// With no markers or photos, mhead ends at -1 going left or 0 going right, but it
				// is used only when mlength > 0.
				if (--mhead < 0) {
					mhead = mlength - 1;
				}
			} else {
				// Scroll right
				if (++thead >= tlength) {
					thead = 0;
				}
				if (++mhead >= mlength) {
					mhead = 0;
				}
			}
			RemoteViews v = rv.get(new Integer(wid));
			if (mlength > 0) {
				String path_a = mpath[mhead];
				String root_ex;
				root_ex = WhiteboardUtils.getExternalDir();
				if (path_a.contains("/") == true) {
					root_ex = "";
				}
				File f = new File(root_ex, path_a);
				// Same rule as in updateViews: no ".png" means a photo directory, shown through
				// its three layers. Here the images are passed as URIs built from file paths
				// instead of decoded bitmaps.
				if (path_a.contains(".png") == false) {
					File path = new File(WhiteboardUtils.getPhotoDir(),
										path_a+"/"+"photo_widget.jpeg");
					v.setViewVisibility(R.id.widget_photo, View.VISIBLE);
					v.setViewVisibility(R.id.markerPaint, View.GONE);
					v.setImageViewUri(R.id.widget_photo_photo, Uri.parse(path.getAbsolutePath()));
					v.setImageViewUri(R.id.widget_photo_points, Uri.parse(WhiteboardPhotoFragment.getPhotoWidgetPoints(
										new File(WhiteboardUtils.getPhotoDir(),
										path_a)).getAbsolutePath()));
					v.setImageViewUri(R.id.widget_photo_drawing, Uri.parse(WhiteboardPhotoFragment.getPhotoWidgetDrawing(
										new File(WhiteboardUtils.getPhotoDir(),
										path_a)).getAbsolutePath()));
				} else {
					v.setViewVisibility(R.id.markerPaint, View.VISIBLE);
					v.setViewVisibility(R.id.widget_photo, View.GONE);
					try {
						// An existing external file is used directly, and a bare name that is not
						// there is taken from internal files. Errors are logged and the rest of
						// the update still runs.
						if (f.isFile())
						{
							Uri u = Uri.parse(f.getAbsolutePath());
							v.setImageViewUri(R.id.markerPaint, u);
						} else if (path_a.length() > 0 && path_a.contains("/") == false) {
							v.setImageViewUri(R.id.markerPaint, Uri.parse(
								getFileStreamPath(path_a).getAbsolutePath()));
						}
					} catch (Exception e) {
						Log.w ("markerScroll", "Marker: " + e);
					}
				}
			}
			if (tlength > 0) {
				// The text is shown whole, from its first character, whatever "Note Head" holds.
				v.setTextViewText(id, getFormattedString(notes[thead], textStyle, typeface));
			}

			// Get the appWidgetManager, update widget and commit settings
			AppWidgetManager appWidgetManager =
				AppWidgetManager.getInstance(UpdateService.this);
			appWidgetManager.updateAppWidget(wid, v);
			SharedPreferences.Editor editor = settings.edit();
			if (tlength > 0) {
				editor.putInt("Text Head" + wid, thead);
				// TEXT_SELECT_ stores the text's database id, which ManualUpdate and AutoUpdate
				// map back to an index on the next rebuild.
				editor.putInt("TEXT_SELECT_" + wid, tids[thead]);
			}
			if (mlength > 0) {
				editor.putInt("Marker Head" + wid, mhead);
				// Positions at or past mids.length are photos, which have no marker id, so
				// MARKER_SELECT_ is written only for markers.
				if (mhead < mids.length) {
					editor.putInt("MARKER_SELECT_" + wid, mids[mhead]);
				}
			}
			editor.commit();
			// new_note makes the next up or down scroll start the newly selected text from its
			// top.
			new_note = true;
		}

		// Format strings
		private SpannableString getFormattedString(String note, int textStyle, int typeface) {
			// Set texttype
			int nl = note.length();
			// Puts one style span and one font-family span over the whole text. textStyle 0 gives
			// normal weight and any other value bold. typeface 0 maps to "normal", 1 to
			// "monospace", and any other value to "serif".
			SpannableString s = new SpannableString(note);
			if (textStyle == 0) {
				s.setSpan(new StyleSpan(Typeface.NORMAL), 0, 
					nl, 0);
			} else {
				s.setSpan(new StyleSpan(Typeface.BOLD), 0, 
					nl, 0);
			}
			if (typeface == 0) {
				s.setSpan(new TypefaceSpan("normal"), 0, nl, 0);
			} else if (typeface == 1) {
				s.setSpan(new TypefaceSpan("monospace"), 0, nl, 0);
			} else {
				s.setSpan(new TypefaceSpan("serif"), 0, nl, 0);
			}
			return s;
		}

	}

	// Set when the text scroll position should restart from the top
	public static boolean new_note = false;
}
