/*
 * Keeps a 1x1 home-screen note widget in sync with its stored note, and builds the widget's views
 * in a background IntentService. The provider turns its custom broadcasts and the platform update
 * broadcast into intents for UpdateService, and handles widget deletion itself. The service reads
 * the note row, markers and texts from WhiteboardDb, and audio and photo entries from storage,
 * then pushes a RemoteViews to AppWidgetManager. Scroll and swipe buttons send intents carrying
 * array snapshots back to the service, which edits the RemoteViews cached in the static rv map, or
 * rebuilds it through ManualUpdate when none is cached. The current text, marker and scroll
 * positions live in the "WhiteboardPro" SharedPreferences, keyed by widget id, and the static
 * flags scroll_update and new_note pass state between the builder and the scroll handlers.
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
import java.util.HashMap;
import java.util.Map;

public class WhiteboardWidget1x1 extends AppWidgetProvider {

	final static String UPDATE_SERVICE = "WhiteboardWidget1x1$UpdateService";

	// widget size identifier
	final static int WIDGET_SIZE = 11;

	// default background for widget
	final static int DEFAULT_BOARD = R.drawable.widget_bkg;

	/**
	 * updateViews picks the layout from the note's "top" column: 0 selects TOP_LAYOUT and any
	 * other value selects BOTTOM_LAYOUT.
	 */
	final static int TOP_LAYOUT = R.layout.widget;
	final static int BOTTOM_LAYOUT = R.layout.widget_bottom;

	/**
	 * scroll sets this just before it calls ManualUpdate, so the rebuilt views keep the stored
	 * Marker Head and show the note from the Note Head offset instead of from its start.
	 * updateViews clears it after using it, so only that one rebuild is affected.
	 */
	public static boolean scroll_update = false;

	/**
	 * When true, the next scroll press restarts from offset 0. It is static, so a set from any
	 * widget's update resets the next scroll of whichever widget is pressed next.
	 */
	public static boolean new_note = false;

	/**
	 * Holds the last RemoteViews that updateViews built for each widget id. scroll and scrollBoard
	 * change and re-push this object instead of rebuilding it. The map lives only in process
	 * memory, so those handlers first rebuild through ManualUpdate when the entry is missing.
	 */
	public static Map<Integer, RemoteViews> rv = new HashMap<Integer, RemoteViews>();

	/**
	 * The two custom actions are matched before super.onReceive, so they never reach
	 * AppWidgetProvider's own dispatch. The deleted action is routed here by hand with its single
	 * id; every other action falls through to super.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.pelritix.whiteboardpro.UPDATE_WIDGET")) {
			// 0 is the fallback when the extra is absent, and the check below treats it as no
			// widget, so nothing is started.
			int wid = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			if (wid != 0) {
				// Makes the first scroll after this refresh start from the top of the note.
				new_note = true;
				Intent handler = new Intent(context, UpdateService.class);
				handler.setAction("com.pelritix.whiteboardpro.MANUAL");
				handler.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				context.startService(handler);
			}
		} else if (action.equals("com.pelritix.whiteboardpro.HIDE_WIDGET")) {
			int wid = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			if (wid != 0) {
				Intent handler = new Intent(context, UpdateService.class);
				handler.setAction("com.pelritix.whiteboardpro.HIDE");
				handler.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				context.startService(handler);
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			// INVALID_APPWIDGET_ID is 0, the same value as the fallback read above, so a delete
			// broadcast without an id is ignored.
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else {
			super.onReceive(context, intent);
		}
	}

	/**
	 * Tears down everything stored for each deleted widget: board and marker images in both
	 * storage locations, photos, audio, database rows, per-widget preferences, link data and its
	 * notification. An id with no note row closes the database and returns at once, so any ids
	 * after it in the array are not processed.
	 */
	@Override
	public void onDeleted(final Context context, int[] id) {
		Cursor c;
		WhiteboardDb db;
		int wid;

		db = new WhiteboardDb(context);
		db.open();

		for (int i = 0; i < id.length; i++) {
			wid = id[i];
			c = db.fetchNote(wid);
			// The note row supplies the image paths, so files can only be found and removed while
			// it still exists.
			if (c.getCount() == 0) {
				c.close();
				db.close();
				return;
			} else {
				// delete board and border images
				String path = c.getString(c.getColumnIndexOrThrow("path"));
				String bpath = c.getString(c.getColumnIndexOrThrow("bpath"));
				// Both the external and the app-private copy are removed because updateViews may
				// load these images from either location.
				WhiteboardUtils.deleteExternalFile(path);
				WhiteboardUtils.deleteExternalFile(bpath);
				WhiteboardUtils.deleteInternalFile(context, path);
				WhiteboardUtils.deleteInternalFile(context, bpath);

				// delete original drawing image
				WhiteboardUtils.deleteExternalFile("Orig_Image_" + wid + ".png");

				// delete any photos in primary folder
				db.deleteAllPhoto(wid);

				// delete any photos in save folder
				WhiteboardPhotoFragment.deleteAllPhoto(wid);

				// delete all audio files
				WhiteboardRecordFragment.deleteAllAudio(wid);

				// delete the widget from database
				db.deleteNote(wid);
				// The cursor is closed before the variable is reused for the marker query.
				c.close();

				// delete all markers (drawings) from note
				c = db.fetchAllMarker(wid);
				c.moveToFirst();

				// Each marker file is deleted in both locations before deleteAllMarker drops the
				// rows, since the file names come only from those rows.
				while (!c.isAfterLast()) {
					path = c.getString(c.getColumnIndexOrThrow("mpath"));
					WhiteboardUtils.deleteExternalFile(path);
					WhiteboardUtils.deleteInternalFile(context, path);
					c.moveToNext();
				}

				// delete any marker files associated with this note from database
				db.deleteAllMarker(wid);

				// delete any checklist items
				db.deleteALLChecklist(wid);
				// delete any additional text from note
				db.deleteAllText(wid);

				c.close();

				// remove shared preferences
				SharedPreferences settings = context.getSharedPreferences("WhiteboardPro", 0);
				SharedPreferences.Editor editor = settings.edit();

				// check for link note, and remove info (updating the linked widget if it has a size)
				int link_wid = settings.getInt("LINK_WID_" + wid, -1);
				// A linked widget stores LINK_* keys on both ids, so both sides are cleared. The
				// partner is redrawn only when a size was stored for it; a size of 0 means it is
				// left as is.
				if (link_wid > -1) {
					int link_wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
					editor.remove("LINK_WID_" + wid);
					editor.remove("LINK_WID_" + link_wid);
					editor.remove("LINK_WSIZE_" + wid);
					editor.remove("LINK_WSIZE_" + link_wid);
					editor.remove("LINK_PRIMARY_" + wid);
					editor.remove("LINK_PRIMARY_" + link_wid);

					if (link_wsize > 0) {
						// update widget for other screen
						WhiteboardUtils.updateWidgets(context, link_wid, link_wsize);
					}
				}

				// remove other shared pref stuff
				editor.remove("Note Head" + wid);
				// These keys hold the scroll offset, current text index, selected text id, current
				// marker index and selected marker id that the service writes for this widget.
				editor.remove("Text Head" + wid);
				editor.remove("TEXT_SELECT_" + wid);
				editor.remove("Marker Head" + wid);
				editor.remove("MARKER_SELECT_" + wid);
				editor.remove("GLOBAL_EDIT_" + wid);
				editor.commit();

				// remove notification
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager nm = (NotificationManager) context.getSystemService(ns);
				// The notification id is derived as widget id plus 2; for widget 40 this cancels
				// notification 42.
				nm.cancel(wid + 2);
			}
		}

		// Reached only when every id had a note row; the early-return path closes the database
		// itself.
		db.close();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds) {
		// skip the update if the database could not be read
		Cursor c = null;
		WhiteboardDb db = null;
		boolean screen_error = false;
		try {
			db = new WhiteboardDb(context);
			db.open();
			// Only the first id is queried, and the row is discarded. The query serves to detect
			// an unreadable database, in which case no widget is updated and no service is
			// started.
			c = db.fetchNote(appWidgetIds[0]);
		} catch (SQLiteException e) {
			Log.w("WhiteboardWidget1x1" + "$UpdateService", e.getMessage());
			screen_error = true;
		} // catch
		if (screen_error) {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
			return;
		} // if
		c.close();
		db.close();

		// Makes the first scroll after this refresh start from the top of the note.
		new_note = true;

		// All ids go to the service in one AUTO intent, so AutoUpdate opens the database once for
		// the whole batch.
		Intent autoUpdate = new Intent(context, UpdateService.class);
		autoUpdate.setAction("com.pelritix.whiteboardpro.AUTO");
		autoUpdate.putExtra("com.pelritix.whiteboardpro.ids", appWidgetIds);
		context.startService(autoUpdate);
	} // onUpdate

	/**
	 * As an IntentService, it handles queued intents one at a time on one worker thread. A scroll
	 * intent therefore never runs while updateViews is still filling rv for the same widget.
	 */
	public static class UpdateService extends IntentService {
		public UpdateService() {
			super("WhiteboardWidget1x1$UpdateService");
		} // UpdateService

		@Override
		public void onCreate() {
			super.onCreate();
		} // onCreate

		/**
		 * Asynchronous update of widgets
		 */
		@Override
		public void onHandleIntent(Intent intent) {
			// Dispatches on the action. Ids for MANUAL and HIDE default to INVALID_APPWIDGET_ID,
			// and actions not listed here are ignored.
			String action = intent.getAction();

			Bundle e = intent.getExtras();
			if (action.equals("com.pelritix.whiteboardpro.MANUAL")) {
				int wid = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				ManualUpdate(wid);
			} else if (action.equals("com.pelritix.whiteboardpro.AUTO")) {
				int[] appWidgetIds = e.getIntArray("com.pelritix.whiteboardpro.ids");
				AutoUpdate(appWidgetIds);
			} else if (action.equals("com.pelritix.whiteboardpro.HIDE")) {
				int wid = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				HideUpdate(wid);
			} else if (action.equals("com.pelritix.whiteboardpro.SCROLLLEFT") || action.equals("com.pelritix.whiteboardpro.SCROLLRIGHT")) {
				scrollBoard(intent);
			} else if (action.equals("com.pelritix.whiteboardpro.SCROLLUP") || action.equals("com.pelritix.whiteboardpro.SCROLLDOWN")) {
				scroll(intent);
			} // if
		} // onHandleIntent()

		/**
		 * Initiate update for a particular widget id
		 */
		private void ManualUpdate(int wid) {
			// Rebuilds one widget. Style settings come from this widget's note row. Content
			// (markers, texts, audio, photos) comes from wid_use, which is the partner board when
			// the widget is a linked, non-primary one. Position keys are written under the
			// widget's own id.
			WhiteboardDb db;
			Cursor c;
			Cursor ct;

			db = new WhiteboardDb(this);
			db.open();
			c = db.fetchNote(wid);

			// With no note row, only a toast is shown; no views are built and rv gets no entry for
			// this id.
			if (c.getCount() == 0) {
				Toast.makeText(this, "Error M - Please save again.", Toast.LENGTH_LONG).show();
			} else {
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
				// The note_backup column is used here as the scroll delimiter and passed to
				// updateViews in that slot.
				String bullet = c.getString(c.getColumnIndexOrThrow("note_backup"));
				int textAlign = c.getInt(c.getColumnIndexOrThrow("text_align"));
				int enableSpeak = c.getInt(c.getColumnIndexOrThrow("enable_speak"));
				int enableAudio = c.getInt(c.getColumnIndexOrThrow("enableAudio"));
				int typeface = c.getInt(c.getColumnIndexOrThrow("typeface"));
				int textStyle = c.getInt(c.getColumnIndexOrThrow("text_style"));
				String alarm = c.getString(c.getColumnIndexOrThrow("alarm"));
				// The cursor is closed once every column has been copied out.
				c.close();

				SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);

				int link_wid = settings.getInt("LINK_WID_" + wid, -1);
				int wid_use = (wid);
				// Content is borrowed from the partner only when a link exists, a size was stored
				// for it, and this widget is not marked primary. Example: LINK_WID_5=9,
				// LINK_WSIZE_5=11, LINK_PRIMARY_5 unset gives wid_use 9.
				if (link_wid > -1 && settings.getInt("LINK_WSIZE_" + wid, 0) > 0
						&& !settings.getBoolean("LINK_PRIMARY_" + wid, false)) {
					wid_use = link_wid;
				}

				File[] photo = WhiteboardPhotoFragment.getPhotoDirs(wid_use);
				long time_max = 0;

				Cursor cm = db.fetchAllMarker(wid_use);
				cm.moveToFirst();

				int ml = cm.getCount();
				// Markers take indices 0..ml-1 and photo folder names follow at ml onward. mids
				// only covers markers, so an index of ml or more has no marker id.
				String[] mpath = new String[ml + photo.length];
				int[] mids = new int[ml];
				for (int i = 0; !cm.isAfterLast(); i++) {
					int mid = cm.getInt(cm.getColumnIndexOrThrow("_id"));
					String name = cm.getString(cm.getColumnIndexOrThrow("mpath"));
					String al = cm.getString(cm.getColumnIndexOrThrow("alarm"));
					// Every alarm column is appended to one string; updateViews only tests whether
					// the result is non-empty to show the alarm icon.
					alarm += al;
					long time = cm.getLong(cm.getColumnIndexOrThrow("lastEdit"));
					// Marker Head ends on the most recently edited entry, because a later entry
					// wins only with a strictly greater lastEdit. For lastEdit 100, 300, 200 the
					// head is 1; a photo with time 400 at photo index 0 (ml=3) then moves it to 3.
					// If every time is 0, the previous head is kept.
					if (time > time_max) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Marker Head" + wid, i);
						editor.commit();
						time_max = time;
					}
					mpath[i] = name;
					mids[i] = mid;
					cm.moveToNext();
				} // for
				cm.close();

				ct = db.fetchAllText(wid_use);
				ct.moveToFirst();

				int tl = ct.getCount();
				String[] texts = new String[tl];
				int[] tids = new int[tl];
				// The selected text id is read under wid_use, while its position is stored under
				// this widget's own Text Head. If no text matches, Text Head keeps its old value,
				// and updateViews resets an out-of-range value to 0.
				int openText = settings.getInt("TEXT_SELECT_" + wid_use, 0);
				for (int i = 0; !ct.isAfterLast(); i++) {
					int tid = ct.getInt(ct.getColumnIndexOrThrow("_id"));
					String note = ct.getString(ct.getColumnIndexOrThrow("body"));
					String al = ct.getString(ct.getColumnIndexOrThrow("alarm"));
					alarm += al;
					if (tid == openText) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Text Head" + wid, i);
						editor.commit();
					}
					texts[i] = note;
					tids[i] = tid;
					ct.moveToNext();
				} // for
				ct.close();
				// The database is closed here because audio and photo data come from files, not
				// rows.
				db.close();

				// Audio files only add their alarms; they never enter mpath.
				File[] audio = WhiteboardRecordFragment.getAudioFiles(wid_use);
				for (int i = 0; i < audio.length; i++) {
					String al = WhiteboardRecordFragment.getAudioAlarm(audio[i].getName());
					alarm += al;
				} // for

				for (int i = 0; i < photo.length; i++) {
					String al = WhiteboardPhotoFragment.getPhotoAlarm(photo[i].getName());
					alarm += al;
					mpath[i + ml] = photo[i].getName();
					long time = WhiteboardPhotoFragment.getPhotoTime(photo[i].getName());
					if (time > time_max) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Marker Head" + wid, i + ml);
						editor.commit();
						time_max = time;
					}
				} // for

				AppWidgetManager m = AppWidgetManager.getInstance(this);
				// All gathered values go to updateViews, which also caches the result in rv before
				// it is pushed.
				m.updateAppWidget(wid, updateViews(this, wid, wid_use, texts, tids, color, size, pref, homeEdit, top, scroll, scroll_amount, scrollBy, bullet, textAlign, enableSpeak, enableAudio, typeface, textStyle, mpath, mids, path, bpath, alarm));
			}
		} // ManualUpdate()

		/**
		 * Initiate updates for auto refresh
		 */
		private void AutoUpdate(int[] appWidgetIds) {
			// Updates each widget in turn. A widget with no note row gets a new row and a first
			// text, and, when a settings file and a stored size exist, defaults from that file
			// plus drawn board and border images. An existing row is read as in ManualUpdate, link
			// resolution included.
			final int N = appWidgetIds.length;
			AppWidgetManager mgr = AppWidgetManager.getInstance(this);
			WhiteboardDb db;
			Cursor c;
			Cursor ct;

			db = new WhiteboardDb(this);
			db.open();

			for (int i = 0; i < N; i++) {
				// defaults
				int appWidgetId = appWidgetIds[i];
				// Fallback text color: -16777216 is 0xFF000000, opaque black in ARGB, as consumed
				// by setTextColor.
				int color = -16777216;
				float size = 14.0F;
				int pref = 0;
				int homeEdit = 0;
				int top = 0;
				String path = "";
				String bpath = "";
				int scroll = 0;
				int scroll_amount = 30;
				int scrollBy = 0;
				// The default delimiter for scrolling by delimiter is the U+2022 bullet character.
				String scrollDelimiter = "\u2022";
				int textAlign = 0;
				int enableSpeak = 0;
				int enableAudio = 0;
				int typeface = 0;
				// Any non-zero textStyle is rendered bold by getFormattedString, so the default
				// here is bold.
				int textStyle = 1;
				String alarm = "";

				c = db.fetchNote(appWidgetId);
				int wid_use = (appWidgetId);

				SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
				// Width and height default to 0, which skips the settings block. path and bpath
				// then stay empty, and updateViews falls back to DEFAULT_BOARD.
				int width = settings.getInt("Width", 0);
				int height = settings.getInt("Height", 0);

				if (c.getCount() == 0) {
					db.createNote(appWidgetId, WIDGET_SIZE);
					// The text row starts as "New Text", and its body is then replaced with the
					// app name and the tap-to-edit hint, stamped with the current time.
					long rowId = db.createText(appWidgetId, 0, "New Text");
					int tid = (int) rowId;
					db.updateTextNote(tid, getString(R.string.app_name) + "\n\n" + getString(R.string.tap_to_edit), System.currentTimeMillis());

					// create .nomedia file
					File external = Environment.getExternalStorageDirectory();
					String folder = external + "/WhiteboardPro/";
					String full = folder + ".nomedia";
					// The .nomedia marker keeps the media scanner out of the app's folder. If
					// creation fails, for example because the folder does not exist yet, only the
					// stack trace is printed and setup continues.
					try {
						new File(full).createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}

					File dir = WhiteboardUtils.getSettingsDir();
					// listFiles returns null when the directory is missing or unreadable; it is
					// replaced with an empty array so the length check below works.
					File[] list = dir.listFiles();
					if (list == null)
						list = new File[0];
					// Only the first file in the settings directory is used as the source of
					// defaults.
					if (list.length > 0 && width > 0 && height > 0) {
						HashMap<String, String> settings_map = SettingsGeneralFrag.getSettingsMap(list[0].getName());

						// attempt defaults
						color = SettingsGeneralFrag.getMapInt(settings_map, "TEXT_COLOR_SETTING");
						size = SettingsGeneralFrag.getMapFloat(settings_map, "TEXT_SIZE_SETTING");
						top = SettingsGeneralFrag.getMapInt(settings_map, "TEXT_ABOVE_SETTING");
						homeEdit = SettingsGeneralFrag.getMapInt(settings_map, "HOME_EDIT_SETTING");
						scroll = SettingsGeneralFrag.getMapInt(settings_map, "TEXT_SCROLL_SETTING");
						scroll_amount = SettingsGeneralFrag.getMapInt(settings_map, "TEXT_SCROLL_AMOUNT_SETTING");
						scrollBy = SettingsGeneralFrag.getMapInt(settings_map, "TEXT_SCROLL_BY_SETTING");
						scrollDelimiter = SettingsGeneralFrag.getMapString(settings_map, "TEXT_BULLET_SETTING");
						textAlign = SettingsGeneralFrag.getMapInt(settings_map, "TEXT_ALIGN_SETTING");
						enableSpeak = SettingsGeneralFrag.getMapInt(settings_map, "TEXT_VOICE_SETTING");
						enableAudio = SettingsGeneralFrag.getMapInt(settings_map, "AUDIO_BUTTON_SETTING");
						typeface = SettingsGeneralFrag.getMapInt(settings_map, "TEXT_TYPEFACE_SETTING");
						textStyle = SettingsGeneralFrag.getMapInt(settings_map, "TEXT_STYLE_SETTING");

						// board
						int board_color = SettingsGeneralFrag.getMapInt(settings_map, "BOARD_COLOR_SETTING");
						int board_alpha = SettingsGeneralFrag.getMapInt(settings_map, "BOARD_ALPHA_SETTING");
						int border_color = SettingsGeneralFrag.getMapInt(settings_map, "BORDER_COLOR_SETTING");
						int border_alpha = SettingsGeneralFrag.getMapInt(settings_map, "BORDER_ALPHA_SETTING");
						int border_radius = SettingsGeneralFrag.getMapInt(settings_map, "BORDER_RADIUS_SETTING");
						int border_thickness = SettingsGeneralFrag.getMapInt(settings_map, "BORDER_THICKNESS_SETTING");

						// board images
						DrawBoard board = new DrawBoard(this, width, height, WIDGET_SIZE, board_color, board_alpha, border_radius, null);
						// save is given the current, empty path and returns the path it wrote,
						// which is later stored on the row.
						path = board.save(appWidgetId, path);
						DrawBorder border = new DrawBorder(this, width, height, WIDGET_SIZE, border_color, border_alpha, border_radius, border_thickness);
						bpath = border.save(appWidgetId, bpath);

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
						// These settings are copied from the map straight onto the row; this class
						// never reads them back itself.
						db.updateHiddenTabs(appWidgetId, SettingsGeneralFrag.getMapString(settings_map, "HIDDEN_TAB_SETTING"));
						db.updateOrientationLock(appWidgetId, SettingsGeneralFrag.getMapString(settings_map, "ORIENTATION_LOCK_SETTING"));
						db.updatePhotoPoint(appWidgetId, SettingsGeneralFrag.getMapInt(settings_map, "PHOTO_POINT_SETTING"));
						db.updateGlobalHide(appWidgetId, SettingsGeneralFrag.getMapInt(settings_map, "GLOBAL_HIDE_SETTING"));
						db.updateGlobalBackground(appWidgetId, SettingsGeneralFrag.getMapInt(settings_map, "GLOBAL_BACKGROUND_SETTING"));
						db.updateTempText(appWidgetId, SettingsGeneralFrag.getMapInt(settings_map, "TEXT_EDIT_SETTING"));
						db.updateTempTextColor(appWidgetId, SettingsGeneralFrag.getMapInt(settings_map, "TEXT_EDIT_COLOR_SETTING"));
						db.updateSaveButton(appWidgetId, SettingsGeneralFrag.getMapInt(settings_map, "SAVE_BUTTON_SETTING"));
						db.updateMarkerColor(appWidgetId, SettingsGeneralFrag.getMapInt(settings_map, "MARKER_COLOR_SETTING"));
						db.updateMarkerSize(appWidgetId, SettingsGeneralFrag.getMapInt(settings_map, "MARKER_SIZE_SETTING"));
						db.updateDisplayMarkerToggle(appWidgetId, SettingsGeneralFrag.getMapInt(settings_map, "MARKER_TOGGLE_SETTING"));

						// board settings
						db.updateBoardColor(appWidgetId, board_color);
						db.updateBoardAlpha(appWidgetId, board_alpha);
						db.updateBorderColor(appWidgetId, border_color);
						db.updateBorderAlpha(appWidgetId, border_alpha);
						db.updateBorderRadius(appWidgetId, border_radius);
						db.updateBorderThickness(appWidgetId, border_thickness);
						// Storing the image paths lets later updates load the board and border
						// from the row instead of drawing them again.
						db.updateBoardPath(appWidgetId, path);
						db.updateBorderPath(appWidgetId, bpath);
					}
				} else {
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
					// As in ManualUpdate, note_backup feeds the scroll delimiter.
					scrollDelimiter = c.getString(c.getColumnIndexOrThrow("note_backup"));
					textAlign = c.getInt(c.getColumnIndexOrThrow("text_align"));
					enableSpeak = c.getInt(c.getColumnIndexOrThrow("enable_speak"));
					enableAudio = c.getInt(c.getColumnIndexOrThrow("enableAudio"));
					typeface = c.getInt(c.getColumnIndexOrThrow("typeface"));
					textStyle = c.getInt(c.getColumnIndexOrThrow("text_style"));

					// The note's own alarm column starts the alarm string that the marker, text,
					// audio and photo loops extend.
					String al = c.getString(c.getColumnIndexOrThrow("alarm"));
					alarm += al;

					// set up linked board appropriately
					int link_wid = settings.getInt("LINK_WID_" + appWidgetId, -1);
					// Same linking rule as ManualUpdate. It is only checked for existing rows, so
					// a newly created note always shows its own content.
					if (link_wid > -1 && settings.getInt("LINK_WSIZE_" + appWidgetId, 0) > 0
							&& !settings.getBoolean("LINK_PRIMARY_" + appWidgetId, false)) {
						wid_use = (link_wid);
					}
				} // if
				// Closed after either branch, so both the create and the read paths release the
				// note cursor.
				c.close();

				File[] photo = WhiteboardPhotoFragment.getPhotoDirs(wid_use);
				String[] texts;

				long time_max = 0;

				Cursor cm = db.fetchAllMarker(wid_use);
				cm.moveToFirst();

				int ml = cm.getCount();
				// Same layout as in ManualUpdate: markers first, then photo folder names, with
				// mids covering only the markers.
				String[] mpath = new String[ml + photo.length];
				int[] mids = new int[ml];
				for (int k = 0; !cm.isAfterLast(); k++) {
					int mid = cm.getInt(cm.getColumnIndexOrThrow("_id"));
					String name = cm.getString(cm.getColumnIndexOrThrow("mpath"));
					String al = cm.getString(cm.getColumnIndexOrThrow("alarm"));
					alarm += al;
					long time = cm.getLong(cm.getColumnIndexOrThrow("lastEdit"));
					// Keeps Marker Head on the newest entry, using the same strict-greater rule as
					// ManualUpdate; ties keep the earlier index.
					if (time > time_max) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Marker Head" + appWidgetId, k);
						editor.commit();
						time_max = time;
					} // if
					mpath[k] = name;
					mids[k] = mid;
					cm.moveToNext();
				} // for
				cm.close();

				ct = db.fetchAllText(wid_use);
				ct.moveToFirst();

				int tl = ct.getCount();
				texts = new String[tl];
				int[] tids = new int[tl];
				// The selected text is looked up under wid_use, but its index is stored under this
				// widget's Text Head.
				int openText = settings.getInt("TEXT_SELECT_" + wid_use, 0);
				for (int l = 0; !ct.isAfterLast(); l++) {
					int tid = ct.getInt(ct.getColumnIndexOrThrow("_id"));
					String note = ct.getString(ct.getColumnIndexOrThrow("body"));
					String al = ct.getString(ct.getColumnIndexOrThrow("alarm"));
					alarm += al;
					if (tid == openText) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Text Head" + appWidgetId, l);
						editor.commit();
					} // if
					texts[l] = note;
					tids[l] = tid;
					ct.moveToNext();
				} // for
				ct.close();

				File[] audio = WhiteboardRecordFragment.getAudioFiles(wid_use);
				for (int j = 0; j < audio.length; j++) {
					String al = WhiteboardRecordFragment.getAudioAlarm(audio[j].getName());
					alarm += al;
				} // for

				for (int j = 0; j < photo.length; j++) {
					String al = WhiteboardPhotoFragment.getPhotoAlarm(photo[j].getName());
					alarm += al;
					mpath[j + ml] = photo[j].getName();
					long time = WhiteboardPhotoFragment.getPhotoTime(photo[j].getName());
					// Photo times compete with the marker times through the same time_max, so a
					// newer photo takes the head from every marker.
					if (time > time_max) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Marker Head" + appWidgetId, j + ml);
						editor.commit();
						time_max = time;
					} // if
				} // for

				// update views and widget initially
				mgr.updateAppWidget(appWidgetId, updateViews(this, appWidgetId, wid_use, texts, tids, color, size, pref, homeEdit, top, scroll, scroll_amount, scrollBy, scrollDelimiter, textAlign, enableSpeak, enableAudio, typeface, textStyle, mpath, mids, path, bpath, alarm));
			} // for

			// One database connection serves the whole batch and is closed after the last widget.
			db.close();
		} // AutoUpdate()

		/**
		 * Hide the board and marker images on both layouts.
		 */
		private void HideUpdate(int wid) {
			// Blanks the widget: the text is cleared, the images are replaced with drawer_hide,
			// and the loading indicator is hidden. A tap then opens WhiteboardEdit with pref 1. rv
			// is left untouched.
			RemoteViews views;

			// Both layouts are built and pushed in turn. updateAppWidget replaces the widget's
			// views on each call, so the widget_bottom version is what remains on screen.
			for (int i = 0; i < 2; i++) {
				if (i == 0)
					views = new RemoteViews(getPackageName(), R.layout.widget);
				else
					views = new RemoteViews(getPackageName(), R.layout.widget_bottom);

				// reset text
				views.setTextViewText(R.id.boardTextLeft, "");
				views.setTextViewText(R.id.boardTextCenter, "");

				// hide images
				views.setImageViewResource(R.id.markerPaint, R.drawable.drawer_hide);
				views.setImageViewResource(R.id.boardPaint, R.drawable.drawer_hide);
				views.setImageViewResource(R.id.border, R.drawable.drawer_hide);
				views.setViewVisibility(R.id.widgetLoading, View.INVISIBLE);

				Intent wi = new Intent(this, WhiteboardEdit.class);
				wi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				wi.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
				wi.putExtra("com.pelritix.whiteboardpro.pref", 1);
				wi.putExtra("com.pelritix.whiteboardpro.launching", true);
				// The widget id is the request code, which keeps one pending intent per widget.
				// FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
				PendingIntent PI = PendingIntent.getActivity(this, wid, wi, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.widget, PI);

				AppWidgetManager m = AppWidgetManager.getInstance(this);
				m.updateAppWidget(wid, views);
			} // for
		} // HideUpdate()

		/**
		 * Create RemoteViews for the widget
		 */
		private RemoteViews updateViews(Context context, int wid, int wid_use, String[] notes, int[] tids, int color, float size, int pref, int homeEdit, int top, int scroll, int scroll_amount, int scrollBy, String scrollDelimiter, int textAlign, int enableSpeak, int enableAudio, int typeface, int textStyle, String[] mpath, int[] mids, String path, String bpath, String alarm) {
			// Builds the full RemoteViews. It chooses the editor to launch, picks the layout,
			// loads the marker or photo and the board images, sets the styled text, caches the
			// views in rv, and wires the scroll, swipe, speech and audio buttons. Each button
			// intent carries snapshots of the arrays, so those handlers work on this build's lists
			// until the next rebuild.
			RemoteViews views;
			Intent wi;

			SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
			// When EDIT_MODE_LAYOUT is off, the editor is WhiteboardEdit, or its Trans variant
			// when homeEdit is non-zero. When it is on, pref chooses the text (0) or paint classic
			// screen, and homeEdit again chooses Trans. Example: layout flag on, pref 1, homeEdit
			// 1 gives WhiteboardPaintClassicTrans.
			if (!settings.getBoolean("EDIT_MODE_LAYOUT", false)) {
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
				} // if
			} // if
			wi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
			wi.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
			wi.putExtra("com.pelritix.whiteboardpro.launching", true);
			// This pending intent opens the editor. It is bound to the widget body and the
			// placeholder button, and to the speech and audio buttons when those features are off.
			PendingIntent PI = PendingIntent.getActivity(context, wid, wi, PendingIntent.FLAG_UPDATE_CURRENT);

			int layout;

			if (top == 0) {
				layout = TOP_LAYOUT;
			} else {
				layout = BOTTOM_LAYOUT;
			}
			views = new RemoteViews(context.getPackageName(), layout);

			String marker = "";
			int ml = mpath.length;
			if (ml == (0)) {
				marker = "";
			} else {
				// A stored head past the end of the list, for example from a longer list before an
				// item was deleted, falls back to the first marker.
				int h = settings.getInt("Marker Head" + wid, 0);
				if (h >= ml) {
					h = 0;
				}
				marker = mpath[h];
			} // if

			String note = "";
			String notePart = "";
			int tl = notes.length;
			if (tl == (0)) {
				note = "";
			} else {
				// Same reset for texts: a Text Head of 4 with 3 texts shows text 0.
				int h = settings.getInt("Text Head" + wid, 0);
				if (h >= tl) {
					h = 0;
				}
				note = notes[h];
			} // if
			notePart = note;

			// Applies only to the rebuild that scroll requests. The offset is clamped to 0..nl-1,
			// so for "abcdef" a stored head of 10 becomes 5 and shows "f".
			if (scroll_update) {
				int mhead = settings.getInt("Marker Head" + wid, 0);
				if (mhead < ml) {
					marker = mpath[mhead];
				} // if
				int shead = settings.getInt("Note Head" + wid, 0);
				int nl = note.length();
				if (shead < 0) {
					shead = 0;
				} else if (shead >= nl) {
					shead = nl - 1;
				} // if
				if (nl > 0) {
					notePart = note.substring(shead, nl);
				} // if
				scroll_update = false;
			} // if

			// allow for non-absolute file path
			String mExt = WhiteboardUtils.getExternalDir();
			// A name containing "/" is taken as a full path; a bare name is resolved under the
			// external app directory.
			if (marker.contains("/"))
				mExt = "";
			String bExt = WhiteboardUtils.getExternalDir();
			if (path.contains("/"))
				bExt = "";
			String brExt = WhiteboardUtils.getExternalDir();
			if (bpath.contains("/"))
				brExt = "";

			// initial values
			File mf = new File(mExt, marker);
			File bf = new File(bExt, path);
			File brf = new File(brExt, bpath);

			// set background and marker images
			try {
				// Photo entries are folder names without ".png". Each folder supplies
				// photo_widget.jpeg plus points and drawing overlay images, and the marker view is
				// hidden while the photo group is shown.
				if (marker.length() > 0 && !marker.contains(".png")) {
					// set photo
					File mf1 = new File(WhiteboardUtils.getPhotoDir(), marker + "/" + "photo_widget.jpeg");
					views.setViewVisibility(R.id.widget_photo, View.VISIBLE);
					views.setViewVisibility(R.id.markerPaint, View.GONE);
					views.setImageViewBitmap(R.id.widget_photo_photo, BitmapFactory.decodeFile(mf1.getAbsolutePath()));
					views.setImageViewBitmap(R.id.widget_photo_points, BitmapFactory.decodeFile(WhiteboardPhotoFragment.getPhotoWidgetPoints(new File(WhiteboardUtils.getPhotoDir(), marker)).getAbsolutePath()));
					views.setImageViewBitmap(R.id.widget_photo_drawing, BitmapFactory.decodeFile(WhiteboardPhotoFragment.getPhotoWidgetDrawing(new File(WhiteboardUtils.getPhotoDir(), marker)).getAbsolutePath()));
				} else {
					// set marker
					views.setViewVisibility(R.id.markerPaint, View.VISIBLE);
					views.setViewVisibility(R.id.widget_photo, View.GONE);
					// A marker is looked up first as a file at the resolved path, then as an
					// app-private file of the same bare name. An empty name shows drawer_hide; a
					// missing full path leaves the image as the layout has it.
					if (mf.isFile()) {
						views.setImageViewBitmap(R.id.markerPaint, BitmapFactory.decodeFile(mf.getAbsolutePath()));
					} else if (marker.length() > 0 && !marker.contains("/")) {
						views.setImageViewBitmap(R.id.markerPaint, BitmapFactory.decodeFile(getFileStreamPath(marker).getAbsolutePath()));
					} else if (marker.length() == 0) {
						views.setImageViewResource(R.id.markerPaint, R.drawable.drawer_hide);
					} // if
				}

				// When the board file exists, the border is decoded from its own resolved path.
				// Otherwise both images are read from app-private files when both names are bare.
				// Only when both names are empty is DEFAULT_BOARD used.
				if (bf.isFile()) {
					// draw board/border from file
					views.setImageViewBitmap(R.id.boardPaint, BitmapFactory.decodeFile(bf.getAbsolutePath()));
					views.setImageViewBitmap(R.id.border, BitmapFactory.decodeFile(brf.getAbsolutePath()));
				} else if (path.length() > 0 && !path.contains("/") && !bpath.contains("/")) {
					views.setImageViewBitmap(R.id.boardPaint, BitmapFactory.decodeFile(getFileStreamPath(path).getAbsolutePath()));
					views.setImageViewBitmap(R.id.border, BitmapFactory.decodeFile(getFileStreamPath(bpath).getAbsolutePath()));
				} else if (path.length() == 0 && bpath.length() == 0) {
					views.setImageViewResource(R.id.boardPaint, DEFAULT_BOARD);
				} // if
			} catch (Exception ex) {
				// Any decoding failure is only logged, so the text, buttons and click intents
				// below are still set.
				Log.w("updateViews", "Marker/Board/Border: " + ex);
			}

			// text alignment (0 center, 1 left, otherwise right)
			int id;
			// The chosen TextView id is also put into the scroll and swipe intents, so later
			// handlers write into the same aligned view.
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
			} // if
			views.setViewVisibility(R.id.widgetLoading, View.INVISIBLE);
			// notePart is the full note, or its tail from the stored offset when this build came
			// from scroll.
			views.setTextViewText(id, getFormattedString(notePart, textStyle, typeface));
			views.setTextColor(id, color);
			// TextView.setTextSize(float) takes the value in scaled pixels.
			views.setFloat(id, "setTextSize", size);
			views.setOnClickPendingIntent(R.id.widget, PI);
			views.setOnClickPendingIntent(R.id.button_placeholder, PI);
			// The same object is stored here and changed further below, so the cached entry also
			// receives the button intents and icons set afterwards.
			rv.put(new Integer(wid), views);

			// Only a scroll value of exactly 1 shows the up and down buttons; any other value
			// hides them.
			if (scroll == 1) {
				views.setViewVisibility(R.id.scrollUp, View.VISIBLE);
				views.setViewVisibility(R.id.scrollDown, View.VISIBLE);

				// Up (dir 0) and down (dir 1) share the request code wid. Their different actions
				// keep them apart as pending intents, and FLAG_CANCEL_CURRENT replaces any earlier
				// one, so stale note snapshots are not delivered.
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

				// Resource 0 clears the button image, so the arrows stay invisible unless scroll
				// guidance is switched on.
				int gU = 0; // guidance_up
				int gD = 0;
				if (settings.getBoolean("GUIDANCE_SCROLL", false)) {
					gU = R.drawable.guidance_up;
					gD = R.drawable.guidance_down;
				}
				views.setInt(R.id.scrollUp, "setImageResource", gU);
				views.setInt(R.id.scrollDown, "setImageResource", gD);
			} else {
				views.setViewVisibility(R.id.scrollUp, View.INVISIBLE);
				views.setViewVisibility(R.id.scrollDown, View.INVISIBLE);
			} // if

			// speech
			if (enableSpeak == 1) {
				// The speech screen gets both the widget id and wid_use, plus the full current
				// note rather than the scrolled part.
				Intent speak = new Intent(context, VoiceRecognition.class);
				speak.setAction("com.pelritix.whiteboardpro.SPEAK");
				speak.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				speak.putExtra("com.pelritix.whiteboardpro.wid_use", wid_use);
				speak.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
				speak.putExtra("com.pelritix.whiteboardpro.note", note);
				PendingIntent speakPI = PendingIntent.getActivity(context, wid, speak, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.speak, speakPI);
				int gS = 0; // guidance_speech
				if (settings.getBoolean("GUIDANCE_SPEECH", false)) {
					gS = R.drawable.guidance_speech;
				}
				views.setInt(R.id.speak, "setImageResource", gS);
			} else {
				// With speech off, the speech button opens the editor like the rest of the widget.
				views.setOnClickPendingIntent(R.id.speak, PI);
			}

			// audio
			if (enableAudio == 1) {
				Intent audio = new Intent(context, DialogActivity.class);
				audio.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				audio.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
				// Flags 0 reuse any existing matching pending intent. It does not clash with the
				// editor intent on the same request code because it targets a different component.
				PendingIntent audioPI = PendingIntent.getActivity(context, wid, audio, 0);
				views.setOnClickPendingIntent(R.id.audio_note, audioPI);
				int gA = 0; // guidance_record
				if (settings.getBoolean("GUIDANCE_AUDIO", false)) {
					gA = R.drawable.guidance_record;
				}
				views.setInt(R.id.audio_note, "setImageResource", gA);
			} else {
				views.setOnClickPendingIntent(R.id.audio_note, PI);
			}

			// audio icon
			if (settings.getBoolean("AUDIO_ICON", true) && WhiteboardRecordFragment.getAudioFiles(wid_use).length > 0) {
				// The saved-audio icon is shown by default (AUDIO_ICON unset) whenever the content
				// board has at least one audio file.
				views.setViewVisibility(R.id.audio_note_saved, View.VISIBLE);
			} else {
				views.setViewVisibility(R.id.audio_note_saved, View.GONE);
			} // if

			// alarm icon
			if (alarm.length() > 0) {
				// The alarm icon appears when any alarm text was collected and ALARM_ICON is not
				// turned off.
				if (settings.getBoolean("ALARM_ICON", true)) {
					views.setViewVisibility(R.id.alarm_active, View.VISIBLE);
				} else {
					views.setViewVisibility(R.id.alarm_active, View.GONE);
				}
			} else {
				views.setViewVisibility(R.id.alarm_active, View.GONE);
			} // if

			// Left (dir 0) and right (dir 1) carry the marker paths, marker ids, texts and text
			// ids of this build, so scrollBoard cycles through these snapshots without querying
			// the database.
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

			int gL = 0; // guidance_left
			int gR = 0; // guidance_right
			// The left and right arrows stay imageless unless marker guidance is turned on.
			if (settings.getBoolean("GUIDANCE_MARKER", false)) {
				gL = R.drawable.guidance_left;
				gR = R.drawable.guidance_right;
			}
			views.setInt(R.id.scrollLeft, "setImageResource", gL);
			views.setInt(R.id.scrollRight, "setImageResource", gR);

			return views;
		} // updateViews()

		/**
		 * Scroll text up or down
		 */
		private void scroll(Intent i) {
			// Scrolls within the current text, either by scroll_amount characters (scrollBy 0) or
			// to the previous or next delimiter. It updates the cached RemoteViews and saves the
			// new offset as Note Head.
			AppWidgetManager mgr;
			RemoteViews v;
			SharedPreferences settings;
			SharedPreferences.Editor e;
			String note;

			Bundle extras = i.getExtras();
			int wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			int id = extras.getInt("com.pelritix.whiteboardpro.id");
			String[] notes = extras.getStringArray("com.pelritix.whiteboardpro.notes");
			int scroll_amount = extras.getInt("com.pelritix.whiteboardpro.amount");
			int scrollBy = extras.getInt("com.pelritix.whiteboardpro.by");
			String scrollDelimiter = extras.getString("com.pelritix.whiteboardpro.delimiter");
			int dir = extras.getInt("com.pelritix.whiteboardpro.dir");
			int textStyle = extras.getInt("com.pelritix.whiteboardpro.textStyle");
			int typeface = extras.getInt("com.pelritix.whiteboardpro.typeface");

			// There is nothing to scroll when the snapshot holds no texts.
			int l = notes.length;
			if (l == (0)) {
				return;
			} // if

			// The stored value "NL" stands for a newline delimiter.
			if (scrollDelimiter.equals("NL"))
				scrollDelimiter = "\n";

			// onUpdate may not have run yet, no views
			if (rv.get(new Integer(wid)) == null) {
				// rebuild the views, keeping the saved scroll position
				scroll_update = true;
				// ManualUpdate both pushes fresh views and fills rv, and because scroll_update is
				// set it honours the stored positions; the new offset is applied on top below.
				ManualUpdate(wid);
			} // if

			int head;
			mgr = AppWidgetManager.getInstance(this);
			settings = getSharedPreferences("WhiteboardPro", 0);

			// note head
			head = settings.getInt("Note Head" + wid, 0);

			// text
			int h = settings.getInt("Text Head" + wid, 0);
			// Resets an out-of-range text index to 0, matching updateViews.
			if (h >= l) {
				h = 0;
			}
			note = notes[h];
			int nl = note.length();

			// a new note starts scrolling from the top
			if (new_note) {
				// The first press after a refresh or a board swipe starts from the top of the
				// note, whatever offset was stored.
				head = 0;
				new_note = false;
			} // if

			// check type of scroll, lines or characters
			if (scrollBy == 0) {
				// Character mode example: a 50-character note at head 0, amount 30: down gives 30
				// and shows characters 30..49; another down gives 60, which the bounds check turns
				// into an empty view at 50; up from there gives 20.
				if (dir == 0) {
					head -= scroll_amount;
				} else {
					head += scroll_amount;
				} // if
			} else {
				if (dir == 0) {
					// With a newline delimiter, stepping back one character first keeps the search
					// from finding the newline just before the current line. For "ab\ncd\nef" at
					// head 6 this gives 5, the search finds the newline at 2, and the shift below
					// moves the head to 3, showing "cd\nef".
					if (scrollDelimiter.equals("\n") && head > 0) {
						head--;
					}
					int b = note.substring(0, head).lastIndexOf(scrollDelimiter);
					if (b != -1) {
						head = b;
					} else {
						head = 0;
					}
				} else {
					// The search starts one past the head, so the delimiter at the current
					// position is skipped. For "a•b•c" at head 0 the next bullet is at 1, and the
					// view then starts at that bullet.
					int b = -1;
					if (head < nl) {
						b = note.substring(head + 1, nl).indexOf(scrollDelimiter);
					}
					if (b != -1) {
						head += b;
						head++;
					} else {
						// With no later delimiter, the head moves past the end, and the bounds
						// check turns that into an empty view at offset nl.
						head = nl + 1;
					} // if
				} // if
				// For newlines only, the head moves one past the delimiter so the shown text
				// starts on the new line rather than on the line break.
				if (scrollDelimiter.equals("\n") && head != 0)
					head++;
			} // if

			// check head inside bounds, update accordingly
			String n;
			// The head is clamped to 0..nl. A head at or past the end shows an empty string and is
			// stored as nl.
			if (head < 0) {
				head = 0;
				n = note.substring(head, nl);
			} else if (head >= nl) {
				n = "";
				head = nl;
			} else {
				n = note.substring(head, nl);
			} // if

			// Only the text of the cached views changes; the images and button intents from the
			// last build are pushed again unchanged.
			v = rv.get(new Integer(wid));
			v.setTextViewText(id, getFormattedString(n, textStyle, typeface));
			mgr.updateAppWidget(wid, v);

			// update head of text to point to same as this one
			e = settings.edit();
			// Stored under the widget's own id, where updateViews reads it on the next
			// scroll-triggered rebuild.
			e.putInt("Note Head" + wid, head);
			e.commit();
		} // scroll()

		/**
		 * Steps the shown text and the shown marker or photo together by one position: back for
		 * dir 0, forward otherwise, wrapping at both ends. It uses the array snapshots from the
		 * intent and records the new indices and selected ids in preferences.
		 */
		private void scrollBoard(Intent i) {
			AppWidgetManager mgr;
			RemoteViews v;
			SharedPreferences settings;
			SharedPreferences.Editor e;
			String path;
			String note;
			File mf;

			Bundle extras = i.getExtras();
			int wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			int id = extras.getInt("com.pelritix.whiteboardpro.id");
			String[] path_orig = extras.getStringArray("com.pelritix.whiteboardpro.mpath");
			int[] mids = extras.getIntArray("com.pelritix.whiteboardpro.mids");
			String[] notes = extras.getStringArray("com.pelritix.whiteboardpro.notes");
			int[] tids = extras.getIntArray("com.pelritix.whiteboardpro.tids");
			int dir = extras.getInt("com.pelritix.whiteboardpro.dir");
			int textStyle = extras.getInt("com.pelritix.whiteboardpro.textStyle");
			int typeface = extras.getInt("com.pelritix.whiteboardpro.typeface");

			// onUpdate may not have run yet, no views
			if (rv.get(new Integer(wid)) == null)
				ManualUpdate(wid);

			int thead, mhead;
			mgr = AppWidgetManager.getInstance(this);
			settings = getSharedPreferences("WhiteboardPro", 0);

			// text head from settings
			thead = settings.getInt("Text Head" + wid, 0);

			// marker head from settings
			mhead = settings.getInt("Marker Head" + wid, 0);

			// Example: 3 texts at index 0 going back moves to 2, and going forward from 2 wraps to
			// 0.
			int tlength = notes.length;
			int mlength = path_orig.length;
			if (dir == 0) {
				thead--;
				// When going back, a stale index past the end is also treated as wrapping: a
				// stored 5 with 3 texts becomes 4 and then 2.
				if (thead < 0 || thead >= tlength)
					thead = tlength - 1;
				mhead--;
				// With no markers, this gives -1, but the mlength check below then skips every
				// marker step.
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

			// Taken after any rebuild above, so it is the cached object that is edited and
			// re-pushed.
			v = rv.get(new Integer(wid));

			// set correct photo/marker depending on view position
			if (mlength > 0) {
				path = path_orig[mhead];

				// allow for non-absolute file path
				String mExt = WhiteboardUtils.getExternalDir();
				if (path.contains("/"))
					mExt = "";

				mf = new File(mExt, path);
				// As in updateViews, an entry without ".png" is a photo folder with a base image
				// and two overlay images. Here they are set by file URI instead of decoded
				// bitmaps.
				if (!path.contains(".png")) {
					// set photo
					File mf1 = new File(WhiteboardUtils.getPhotoDir(), path + "/" + "photo_widget.jpeg");
					v.setViewVisibility(R.id.widget_photo, View.VISIBLE);
					v.setViewVisibility(R.id.markerPaint, View.GONE);
					v.setImageViewUri(R.id.widget_photo_photo, Uri.parse(mf1.getAbsolutePath()));
					v.setImageViewUri(R.id.widget_photo_points, Uri.parse(WhiteboardPhotoFragment.getPhotoWidgetPoints(new File(WhiteboardUtils.getPhotoDir(), path)).getAbsolutePath()));
					v.setImageViewUri(R.id.widget_photo_drawing, Uri.parse(WhiteboardPhotoFragment.getPhotoWidgetDrawing(new File(WhiteboardUtils.getPhotoDir(), path)).getAbsolutePath()));
				} else {
					// set marker
					v.setViewVisibility(R.id.markerPaint, View.VISIBLE);
					v.setViewVisibility(R.id.widget_photo, View.GONE);
					try {
						// Uses the same lookup order as updateViews: the resolved file first, then
						// an app-private file of the same bare name. A failure is only logged.
						if (mf.isFile()) {
							Uri u = Uri.parse(mf.getAbsolutePath());
							v.setImageViewUri(R.id.markerPaint, u);
						} else if (path.length() > 0 && !path.contains("/")) {
							v.setImageViewUri(R.id.markerPaint, Uri.parse(getFileStreamPath(path).getAbsolutePath()));
						} // if
					} catch (Exception ex) {
						Log.w("markerScroll", "Marker: " + ex);
					}
				}
			} // if

			// text
			note = "";
			// The full text is shown, because the scroll offset does not carry over to another
			// text.
			if (tlength > 0) {
				note = notes[thead];
				v.setTextViewText(id, getFormattedString(note, textStyle, typeface));
			} // if

			mgr.updateAppWidget(wid, v);

			// update heads for text and marker to point to same as this one
			e = settings.edit();
			// TEXT_SELECT_ is written under the widget's own id. ManualUpdate reads it under
			// wid_use, and the two ids are the same unless the board is linked.
			if (tlength > 0) {
				e.putInt("Text Head" + wid, thead);
				e.putInt("TEXT_SELECT_" + wid, tids[thead]);
			} // if
			if (mlength > 0) {
				e.putInt("Marker Head" + wid, mhead);
				// Photo entries sit beyond the end of mids, so selecting a photo leaves
				// MARKER_SELECT_ at the last marker id.
				if (mhead < mids.length) {
					e.putInt("MARKER_SELECT_" + wid, mids[mhead]);
				}
			} // if
			e.commit();

			// The next up or down press starts the newly shown text from its top.
			new_note = true;
		} // scrollBoard()

		/**
		 * Apply text formatting to string
		 */
		private SpannableString getFormattedString(String note, int textStyle, int typeface) {
			// Applies one style span and one typeface span across the whole string, so an empty
			// note gets zero-length spans.
			int nl = note.length();

			SpannableString s = new SpannableString(note);

			// Only 0 gives normal weight; any other textStyle is bold.
			if (textStyle == (0)) {
				s.setSpan(new StyleSpan(Typeface.NORMAL), 0, nl, 0);
			} else {
				s.setSpan(new StyleSpan(Typeface.BOLD), 0, nl, 0);
			} // if

			// Typeface 0 maps to the "normal" family, 1 to "monospace", and any other value to
			// "serif".
			if (typeface == 0) {
				s.setSpan(new TypefaceSpan("normal"), 0, nl, 0);
			} else if (typeface == 1) {
				s.setSpan(new TypefaceSpan("monospace"), 0, nl, 0);
			} else {
				s.setSpan(new TypefaceSpan("serif"), 0, nl, 0);
			} // if

			return s;
		} // getFormattedString()
	} // UpdateService
} // WhiteboardWidget1x1
