/*
 * Drives a 4x3 home-screen whiteboard widget: the provider receives system and app broadcasts and
 * hands the rendering work to the nested IntentService, starting it with a MANUAL, AUTO, HIDE,
 * SCROLLUP/DOWN or SCROLLLEFT/RIGHT action. The service reads a note's settings, markers, text
 * blocks, photos and audio from WhiteboardDb and storage, builds RemoteViews in updateViews and
 * pushes them through AppWidgetManager. Selection state lives in the "WhiteboardPro"
 * SharedPreferences under keys suffixed with the widget id ("Text Head", "Marker Head", "Note
 * Head"). The static fields rv, scroll_update and new_note carry state between calls in the same
 * process. Scroll handlers change the RemoteViews cached in rv, so when that cache is empty they
 * first run ManualUpdate.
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
 * Implementation of App Widget functionality.
 * 
 */
public class WhiteboardWidget4x3 extends AppWidgetProvider {

	/**
	 * Name given to the IntentService superclass; also used as the log tag when opening the
	 * database fails in onUpdate.
	 */
	static final String UPDATE_SERVICE = "WhiteboardWidget4x3$UpdateService";
	/**
	 * Last RemoteViews built by updateViews for each widget id. scroll and scrollBoard change
	 * these cached views and resend them instead of rebuilding from the database. Being static,
	 * the map lasts only as long as the process, so a missing entry makes the scroll handlers call
	 * ManualUpdate.
	 */
	public static Map<Integer, RemoteViews> rv = new HashMap<Integer, RemoteViews>();
	/**
	 * Set only by scroll just before it calls ManualUpdate, so that updateViews restores the saved
	 * "Note Head" offset and marker head; updateViews clears it after a single use.
	 */
	public static boolean scroll_update = false;
	/**
	 * When true, the next vertical scroll starts from offset 0 and clears the flag. Manual and
	 * automatic updates set it, and so does every left/right board change, so a newly shown text
	 * block scrolls from its start.
	 */
	public static boolean new_note = false;
	/**
	 * Size code put into launch intents and passed to createNote, DrawBoard and DrawBorder.
	 */
	static final int WIDGET_SIZE = 43;
	/**
	 * The top layout is used when the note's "top" column is 0, the bottom layout otherwise;
	 * DEFAULT_BOARD is shown when the note has neither a board path nor a border path.
	 */
	static final int TOP_LAYOUT = R.layout.widget;
	static final int BOTTOM_LAYOUT = R.layout.widget_bottom;
	static final int DEFAULT_BOARD = R.drawable.widget_bkg;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The app's own actions are checked first, then the deleted broadcast; every other action,
		// including the standard update broadcast, goes to AppWidgetProvider, which dispatches to
		// onUpdate.
		String action = intent.getAction();
		// a manual update of the widget occurred, so update this noteid
		if (action.equals("com.pelritix.whiteboardpro.UPDATE_WIDGET")) {
			// A value of 0 means the extra was absent, and then no service is started.
			int wid = intent.getExtras().getInt("appWidgetId", 0);
			if (wid != 0) {
				// Makes the next vertical scroll start from the top of the refreshed note.
				new_note = true;
				Intent i = new Intent(context, UpdateService.class);
				i.setAction("com.pelritix.whiteboardpro.MANUAL");
				i.putExtra("appWidgetId", wid);
				// The service rebuilds only this widget, via ManualUpdate.
				context.startService(i);
			}
		} else if (action.equals("com.pelritix.whiteboardpro.HIDE_WIDGET")) {
			int wid = intent.getExtras().getInt("appWidgetId", 0);
			if (wid != 0) {
				Intent i = new Intent(context, UpdateService.class);
				// HIDE makes the service replace the widget with blank images and empty text.
				i.setAction("com.pelritix.whiteboardpro.HIDE");
				i.putExtra("appWidgetId", wid);
				context.startService(i);
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) { // a
																				// widget
																				// has
																				// been
																				// deleted
			int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			// The single id is wrapped in an array and onDeleted is called directly, skipping the
			// superclass dispatch.
			if (appWidgetId != 0) {
				int array_id[] = new int[1];
				array_id[0] = appWidgetId;
				onDeleted(context, array_id);
			}
		} else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onDeleted(Context context, int[] id) {
		// For each widget id, removes the note's board, border, marker, photo and audio files and
		// database rows, then its preference keys and its notification.
		WhiteboardDb db = new WhiteboardDb(context);
		db.open();
		for (int i = 0; i < id.length; i++) {
			int wid = id[i];
			Cursor c = db.fetchNote(wid);
			// If a note row is missing, the cursor and database are closed and the method returns,
			// so any ids later in the array are not processed.
			if (c.getCount() == 0) {
				c.close();
				db.close();
				return;
			}
			// Board and border names may point to external or internal storage, so both deletion
			// routes are tried for each name.
			String path = c.getString(c.getColumnIndexOrThrow("path"));
			String bpath = c.getString(c.getColumnIndexOrThrow("bpath"));
			WhiteboardUtils.deleteExternalFile(path);
			WhiteboardUtils.deleteExternalFile(bpath);
			WhiteboardUtils.deleteInternalFile(context, path);
			WhiteboardUtils.deleteInternalFile(context, bpath);
			// The "Orig_Image_<wid>.png" file in the external directory is removed as well.
			WhiteboardUtils.deleteExternalFile("Orig_Image_" + wid
					+ ".png");
			db.deleteAllPhoto(wid);
			WhiteboardPhotoFragment.deleteAllPhoto(wid);
			WhiteboardRecordFragment.deleteAllAudio(wid);
			db.deleteNote(wid);
			c.close();
			// Marker rows are fetched by widget id after the note row is gone; each marker image
			// is deleted from both storage locations before the marker rows are dropped.
			c = db.fetchAllMarker(wid);
			// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never
			// runs.
			c.moveToFirst();
			while (c.isAfterLast() == false) {
				String mpath = c.getString(c.getColumnIndexOrThrow("mpath"));
				WhiteboardUtils.deleteExternalFile(mpath);
				WhiteboardUtils.deleteInternalFile(context, mpath);
				c.moveToNext();
			}
			db.deleteAllMarker(wid);
			db.deleteALLChecklist(wid);
			db.deleteAllText(wid);
			c.close();

			SharedPreferences settings = context.getSharedPreferences(
					"WhiteboardPro", 0);
			SharedPreferences.Editor editor = settings.edit();
			// A link pairs this widget with another widget. The LINK_* keys of both sides are
			// removed, and if the partner's stored size is positive, the partner is redrawn
			// through updateWidgets.
			int link_wid = settings.getInt("LINK_WID_" + wid, -1);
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
			editor.remove("Note Head" + wid);
			editor.remove("Text Head" + wid);
			editor.remove("TEXT_SELECT_" + wid);
			editor.remove("Marker Head" + wid);
			editor.remove("MARKER_SELECT_" + wid);
			editor.remove("GLOBAL_EDIT_" + wid);
			// commit writes the removals synchronously, before the notification is cancelled.
			editor.commit();

			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager nm = (NotificationManager) context
					.getSystemService(ns);
			// Cancels the notification whose id is the widget id plus 2.
			nm.cancel(wid + 2);
		}
		db.close();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetId) {
		// Fetches the first id's note only as a probe that the database opens. On SQLiteException
		// it logs and returns without starting the service; otherwise it starts the AUTO action
		// with all ids.
		Cursor c = null;
		WhiteboardDb db = null;
		try {
			db = new WhiteboardDb(context);
			db.open();
			c = db.fetchNote(appWidgetId[0]);
		} catch (SQLiteException sqle) {
			Log.w(UPDATE_SERVICE, sqle.getMessage());
			if (c != null)
				c.close();
			if (db != null)
				db.close();
			return;
		}
		c.close();
		db.close();
		new_note = true;
		Intent i = new Intent(context, UpdateService.class);
		i.setAction("com.pelritix.whiteboardpro.AUTO");
		i.putExtra("com.pelritix.whiteboardpro.ids", appWidgetId);
		context.startService(i);
	}

	/**
	 * Service to perform boring background work.
	 * 
	 */
	public static class UpdateService extends IntentService {
		/**
		 * An IntentService handles its intents one at a time on a single worker thread, so the
		 * handlers below never run concurrently with each other.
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
			// Dispatches on the action that the provider or a widget button set; any other action
			// is ignored.
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			if (action.equals("com.pelritix.whiteboardpro.MANUAL")) {
				int wid = extras.getInt("appWidgetId", 0);
				ManualUpdate(wid);
			} else if (action.equals("com.pelritix.whiteboardpro.AUTO")) {
				int appWidgetIds[] = extras
						.getIntArray("com.pelritix.whiteboardpro.ids");
				AutoUpdate(appWidgetIds);
			} else if (action.equals("com.pelritix.whiteboardpro.HIDE")) {
				int wid = extras.getInt("appWidgetId", 0);
				HideUpdate(wid);
			} else if (action.equals("com.pelritix.whiteboardpro.SCROLLLEFT")
					|| action.equals("com.pelritix.whiteboardpro.SCROLLRIGHT")) {
				scrollBoard(intent);
			} else if (action.equals("com.pelritix.whiteboardpro.SCROLLUP")
					|| action.equals("com.pelritix.whiteboardpro.SCROLLDOWN")) {
				scroll(intent);
			}
		}

		/**
		 * Rebuilds one widget. It reads the note row's display settings, resolves a linked note,
		 * gathers marker and photo names, text blocks and alarm text, then pushes the result of
		 * updateViews.
		 */
		private void ManualUpdate(int wid) {
			WhiteboardDb db = new WhiteboardDb(this);
			db.open();
			Cursor c = db.fetchNote(wid);
			// With no note row, a toast is shown and nothing is pushed to the widget.
			if (c.getCount() == 0) {
				Toast.makeText(this, "Error M - Please save again.", Toast.LENGTH_LONG).show();
				return;
			}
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

			// if this is a linked note, get the text of the linked note
			SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
			int link_wid = settings.getInt("LINK_WID_" + wid, -1);
			int wid_use = wid;
			if (link_wid > -1) {
				int link_wsize = settings
						.getInt("LINK_WSIZE_" + wid, 0);
				if (link_wsize > 0
						&& (settings.getBoolean("LINK_PRIMARY_" + wid,
								false)) == false) {
					wid_use = link_wid;
				}
			}

			// get all the filenames
			File photo[] = WhiteboardPhotoFragment.getPhotoDirs(wid_use);
			// time_max keeps the newest lastEdit seen. Each newer entry overwrites "Marker Head",
			// so the most recently edited marker is the one selected. Photos are compared against
			// the same maximum further down.
			long time_max = 0;
			c = db.fetchAllMarker(wid_use);
			c.moveToFirst();
			int ml = c.getCount();
			int il = ml;
			// mpath holds marker file names at indices 0..ml-1 and photo directory names after
			// them. mids covers only markers, so any index at or beyond mids.length is a photo.
			String mpath[] = new String[il + photo.length];
			int mids[] = new int[ml];
			for (int i = 0; i < ml; i++) {
				int mid = c.getInt(c.getColumnIndexOrThrow("_id"));
				String name = c.getString(c.getColumnIndexOrThrow("mpath"));
				// Alarm strings from the note, each marker, each text block, each audio file and
				// each photo are concatenated; updateViews shows the alarm icon when the result is
				// non-empty.
				alarm = alarm + c.getString(c.getColumnIndexOrThrow("alarm"));
				long time = c.getLong(c.getColumnIndexOrThrow("lastEdit"));
				if (time > time_max) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("Marker Head" + wid, i);
					editor.commit();
					time_max = time;
				}
				mpath[i] = name;
				mids[i] = mid;
				c.moveToNext();
			}
			c.close();

			c = db.fetchAllText(wid_use);
			c.moveToFirst();
			int tl = c.getCount();
			String texts[] = new String[tl];
			int tids[] = new int[tl];
			// TEXT_SELECT_ holds a text row id rather than an index, read under the content
			// widget's id. The index of the row with that id becomes this widget's "Text Head".
			int openText = settings.getInt("TEXT_SELECT_" + wid_use,
					0);
			for (int i = 0; i < tl; i++) {
				int tid = c.getInt(c.getColumnIndexOrThrow("_id"));
				String n = c.getString(c.getColumnIndexOrThrow("body"));
				alarm = alarm + c.getString(c.getColumnIndexOrThrow("alarm"));
				if (tid == openText) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("Text Head" + wid, i);
					editor.commit();
				}
				texts[i] = n;
				tids[i] = tid;
				c.moveToNext();
			}
			c.close();
			db.close();

			File[] audio = WhiteboardRecordFragment.getAudioFiles(wid_use);
			for (int i = 0; i < audio.length; i++) {
				alarm = alarm
						+ WhiteboardRecordFragment.getAudioAlarm(audio[i]
								.getName());
			}

			for (int i = 0; i < photo.length; i++) {
				alarm = alarm
						+ WhiteboardPhotoFragment.getPhotoAlarm(photo[i]
								.getName());
				// Photos are indexed after the markers, so "Marker Head" for a photo is i + il.
				// Example: 2 markers and a newest photo at i 0 give head 2.
				mpath[i + il] = photo[i].getName();
				long time = WhiteboardPhotoFragment.getPhotoTime(photo[i]
						.getName());
				if (time > time_max) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("Marker Head" + wid, i + il);
					editor.commit();
					time_max = time;
				}
			}

			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(
					wid,
					updateViews(this, wid, wid_use, texts, tids, color,
							size, pref, homeEdit, top, scroll,
							scroll_amount, scrollBy, bullet, textAlign,
							enableSpeak, enableAudio, typeface, textStyle,
							mpath, mids, path, bpath, alarm));
		}

		/**
		 * For each id, loads or creates the note, resolves links, gathers content the same way as
		 * ManualUpdate and pushes the widget. One database connection serves the whole loop.
		 */
		private void AutoUpdate(int[] appWidgetIds) {
			final int N = appWidgetIds.length;

			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			WhiteboardDb db = new WhiteboardDb(this);
			db.open();

			// Perform this loop procedure for each App Widget that belongs to
			// this provider
			for (int i = 0; i < N; i++) {
				int appWidgetId = appWidgetIds[i];

				// get the information for this currently open widget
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
				
				Cursor c = db.fetchNote(appWidgetId);
				int wid_use = appWidgetId;
				
				SharedPreferences settings = getSharedPreferences(
						"WhiteboardPro", 0);
				// The stored widget dimensions are needed to draw the board and border bitmaps; if
				// either is 0, the saved default settings are skipped.
				int width = settings.getInt("Width", 0);
				int height = settings.getInt("Height", 0);
				
				if (c.getCount() == 0) { // no associated note in db --
					// A new note row is created with WIDGET_SIZE and one text block. The text body
					// is set to the app name, a blank line and the tap-to-edit string.
					db.createNote(appWidgetId, WIDGET_SIZE);

					int tid = (int)db.createText(appWidgetId, 0, "New Text");;
					db.updateTextNote(tid, getString(R.string.app_name) + "\n\n" + getString(R.string.tap_to_edit), System.currentTimeMillis());
					
					// create the .nomedia marker in the /WhiteboardPro dir
					File external = Environment.getExternalStorageDirectory();
					String folder = external + "/WhiteboardPro/";
					String full = folder + ".nomedia";
					try {
						new File(full).createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// check if the default settings exist
					File[] files = WhiteboardUtils.getSettingsDir()
							.listFiles();
					// listFiles returns null when the directory is missing or unreadable, so an
					// empty array stands in to keep the length check valid.
					if (files == null) {
						files = new File[0];
					}

					if ((files.length > 0) && (width > 0) && (height > 0)) {
						// Only the first entry listed in the settings directory is read, and
						// listFiles gives no order guarantee.
						HashMap<String, String> map = SettingsGeneralFrag
								.getSettingsMap(files[0].getName());
						
						color = SettingsGeneralFrag.getMapInt(map, "TEXT_COLOR_SETTING");
						size = SettingsGeneralFrag.getMapFloat(map,
								"TEXT_SIZE_SETTING");
						top = SettingsGeneralFrag.getMapInt(map, "TEXT_ABOVE_SETTING");
						homeEdit = SettingsGeneralFrag.getMapInt(map,
								"HOME_EDIT_SETTING");
						scroll = SettingsGeneralFrag.getMapInt(map, "TEXT_SCROLL_SETTING");
						scroll_amount = SettingsGeneralFrag
								.getMapInt(map, "TEXT_SCROLL_AMOUNT_SETTING");
						scrollBy = SettingsGeneralFrag.getMapInt(map,
								"TEXT_SCROLL_BY_SETTING");
						bullet = SettingsGeneralFrag.getMapString(map,
								"TEXT_BULLET_SETTING");
						textAlign = SettingsGeneralFrag.getMapInt(map, "TEXT_ALIGN_SETTING");
						enableSpeak = SettingsGeneralFrag.getMapInt(map,
								"TEXT_VOICE_SETTING");
						enableAudio = SettingsGeneralFrag.getMapInt(map, "AUDIO_BUTTON_SETTING");
						typeface = SettingsGeneralFrag.getMapInt(map, "TEXT_TYPEFACE_SETTING");
						textStyle = SettingsGeneralFrag.getMapInt(map, "TEXT_STYLE_SETTING");
						int bc = SettingsGeneralFrag.getMapInt(map, "BOARD_COLOR_SETTING");
						int ba = SettingsGeneralFrag.getMapInt(map, "BOARD_ALPHA_SETTING");
						int boc = SettingsGeneralFrag.getMapInt(map, "BORDER_COLOR_SETTING");
						int boa = SettingsGeneralFrag.getMapInt(map, "BORDER_ALPHA_SETTING");
						int bor = SettingsGeneralFrag.getMapInt(map, "BORDER_RADIUS_SETTING");
						int bot = SettingsGeneralFrag.getMapInt(map, "BORDER_THICKNESS_SETTING");

						// Board and border images are drawn at the stored size and saved. The
						// returned paths are used in this render and written to the note row
						// below.
						DrawBoard boardpaint = new DrawBoard(this, width, height, WIDGET_SIZE, bc, ba, bor, null);
						path = boardpaint.save(appWidgetId, path);
						DrawBorder borderpaint = new DrawBorder(this, width, height, WIDGET_SIZE, boc, boa, bor, bot);
						bpath = borderpaint.save(appWidgetId, bpath);

						// The float and int arguments select different updateNote overloads.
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
						// The remaining defaults are only stored for the editor and are not used
						// in this render.
						db.updateHiddenTabs(appWidgetId, SettingsGeneralFrag.getMapString(map, "HIDDEN_TAB_SETTING"));
						db.updateOrientationLock(appWidgetId, SettingsGeneralFrag.getMapString(map, "ORIENTATION_LOCK_SETTING"));
						db.updatePhotoPoint(appWidgetId, SettingsGeneralFrag.getMapInt(map, "PHOTO_POINT_SETTING"));
						db.updateGlobalHide(appWidgetId, SettingsGeneralFrag.getMapInt(map, "GLOBAL_HIDE_SETTING"));
						db.updateGlobalBackground(appWidgetId, SettingsGeneralFrag.getMapInt(map, "GLOBAL_BACKGROUND_SETTING"));
						db.updateTempText(appWidgetId, SettingsGeneralFrag.getMapInt(map, "TEXT_EDIT_SETTING"));
						db.updateTempTextColor(appWidgetId, SettingsGeneralFrag.getMapInt(map, "TEXT_EDIT_COLOR_SETTING"));
						db.updateSaveButton(appWidgetId, SettingsGeneralFrag.getMapInt(map, "SAVE_BUTTON_SETTING"));
						db.updateMarkerColor(appWidgetId, SettingsGeneralFrag
								.getMapInt(map, "MARKER_COLOR_SETTING"));
						db.updateMarkerSize(appWidgetId, SettingsGeneralFrag
								.getMapInt(map, "MARKER_SIZE_SETTING"));
						db.updateDisplayMarkerToggle(appWidgetId, SettingsGeneralFrag.getMapInt(map, "MARKER_TOGGLE_SETTING"));
						db.updateBoardColor(appWidgetId, bc);
						db.updateBoardAlpha(appWidgetId, ba);
						db.updateBorderColor(appWidgetId, boc);
						db.updateBorderAlpha(appWidgetId, boa);
						db.updateBorderRadius(appWidgetId, bor);
						db.updateBorderThickness(appWidgetId, bot);
						db.updateBoardPath(appWidgetId, path);
						db.updateBorderPath(appWidgetId, bpath);
					}
				}
				else { // associated note DOES exist in db!
					// An existing note supplies the same columns that ManualUpdate reads.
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
					alarm = alarm + c.getString(c.getColumnIndexOrThrow("alarm"));

					// if we have a linked note, get the note text
					int link_wid = settings.getInt("LINK_WID_" + appWidgetId, -1);
					if (link_wid > -1) {
						int link_wsize = settings
								.getInt("LINK_WSIZE_" + appWidgetId, 0);
						if (link_wsize > 0
								&& (settings
										.getBoolean("LINK_PRIMARY_" + appWidgetId,
												false)) == false) {
							wid_use = link_wid;
						}
					}
				}
				// The cursor is closed after either branch, before it is reused for markers.
				c.close();
				
				// get all the filenames
				File photo[] = WhiteboardPhotoFragment.getPhotoDirs(wid_use);
				long time_max = 0;
				// Marker, text, audio and photo collection mirror ManualUpdate, with the head keys
				// written under appWidgetId.
				c = db.fetchAllMarker(wid_use);
				c.moveToFirst();
				int ml = c.getCount();
				int il = ml;
				String mpath[] = new String[il + photo.length];
				int mids[] = new int[ml];
				for (int j = 0; j < ml; j++) {
					int mid = c.getInt(c.getColumnIndexOrThrow("_id"));
					String name = c.getString(c
							.getColumnIndexOrThrow("mpath"));
					alarm = alarm
							+ c.getString(c.getColumnIndexOrThrow("alarm"));
					long time = c.getLong(c
							.getColumnIndexOrThrow("lastEdit"));
					if (time > time_max) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Marker Head" + appWidgetId, j);
						editor.commit();
						time_max = time;
					}
					mpath[j] = name;
					mids[j] = mid;
					c.moveToNext();
				}
				c.close();

				c = db.fetchAllText(wid_use);
				c.moveToFirst();
				int tl = c.getCount();
				String texts[] = new String[tl];
				int tids[] = new int[tl];
				int openText = settings.getInt("TEXT_SELECT_"
						+ wid_use, 0);
				for (int j = 0; j < tl; j++) {
					int tid = c.getInt(c.getColumnIndexOrThrow("_id"));
					String n = c.getString(c
							.getColumnIndexOrThrow("body"));
					alarm = alarm
							+ c.getString(c.getColumnIndexOrThrow("alarm"));
					if (tid == openText) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Text Head" + appWidgetId, j);
						editor.commit();
					}
					texts[j] = n;
					tids[j] = tid;
					c.moveToNext();
				}
				c.close();

				File[] audio = WhiteboardRecordFragment
						.getAudioFiles(wid_use);
				for (int j = 0; j < audio.length; j++) {
					alarm = alarm
							+ WhiteboardRecordFragment.getAudioAlarm(audio[j]
									.getName());
				}

				for (int j = 0; j < photo.length; j++) {
					alarm = alarm
							+ WhiteboardPhotoFragment.getPhotoAlarm(photo[j]
									.getName());
					mpath[j + il] = photo[j].getName();
					long time = WhiteboardPhotoFragment
							.getPhotoTime(photo[j].getName());
					if (time > time_max) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Marker Head" + appWidgetId,
								j + il);
						editor.commit();
						time_max = time;
					}
				}

				// Each widget is pushed inside the loop, so an earlier widget is already updated
				// if a later one throws.
				manager.updateAppWidget(
						appWidgetId,
						updateViews(this, appWidgetId, wid_use, texts, tids,
								color, size, pref, homeEdit, top, scroll,
								scroll_amount, scrollBy, bullet, textAlign,
								enableSpeak, enableAudio, typeface, textStyle,
								mpath, mids, path, bpath, alarm));
			}
			// The database is closed once, after all ids are processed.
			db.close();
		}

		/**
		 * Pushes a blanked widget that only opens the editor when tapped. Each pass builds one
		 * layout and pushes it; updateAppWidget replaces the whole view, so the BOTTOM_LAYOUT pass
		 * is the last one applied.
		 */
		private void HideUpdate(int wid) {
			for (int i = 0; i < 2; i++) {
				RemoteViews views;
				if (i == 0) {
					views = new RemoteViews(getPackageName(), TOP_LAYOUT);
				} else {
					views = new RemoteViews(getPackageName(), BOTTOM_LAYOUT);
				}

				// reset the views
				views.setTextViewText(R.id.boardTextLeft, "");
				views.setTextViewText(R.id.boardTextCenter, "");
				views.setImageViewResource(R.id.markerPaint,
						R.drawable.drawer_hide);
				views.setImageViewResource(R.id.boardPaint,
						R.drawable.drawer_hide);
				views.setImageViewResource(R.id.border, R.drawable.drawer_hide);
				views.setViewVisibility(R.id.widgetLoading, View.INVISIBLE);

				// when the board is clicked, open the board
				Intent wi = new Intent(this, WhiteboardEdit.class);
				wi.putExtra("appWidgetId", wid);
				wi.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
				wi.putExtra("com.pelritix.whiteboardpro.pref", 1);
				wi.putExtra("com.pelritix.whiteboardpro.launching", true);
				PendingIntent PI = PendingIntent.getActivity(this, wid, wi,
						PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.widget, PI);

				AppWidgetManager manager = AppWidgetManager.getInstance(this);
				manager.updateAppWidget(wid, views);
			}
		}

		/**
		 * Builds the full RemoteViews for one widget: editor target, layout, selected marker and
		 * text, images, text style, and every button's PendingIntent. The object is cached in rv
		 * partway through, but the map holds that same object, so the later button setup is also
		 * in the cached copy.
		 */
		private RemoteViews updateViews(Context context, int wid, int wid_use,
				String notes[], int[] tids, int color, float size, int pref,
				int homeEdit, int top, int scroll, int scroll_amount,
				int scrollBy, String scrollDelimiter, int textAlign,
				int enableSpeak, int enableAudio, int typeface, int textStyle,
				String[] mpath, int[] mids, String path, String bpath,
				String alarm) {
			SharedPreferences settings = getSharedPreferences(
					"WhiteboardPro", 0);
			Intent wi;
			// Editor choice: with EDIT_MODE_LAYOUT false, WhiteboardEdit is used, or the Trans
			// variant when homeEdit is nonzero. With it true, a classic activity is used, text
			// when pref is 0 and paint otherwise, with the Trans variant when homeEdit is nonzero.
			if (settings.getBoolean("EDIT_MODE_LAYOUT", false) == false) {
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
						wi = new Intent(context,
								WhiteboardTextClassicTrans.class);
					} else {
						wi = new Intent(context,
								WhiteboardPaintClassicTrans.class);
					}
				}
			}
			wi.putExtra("appWidgetId", wid);
			wi.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
			wi.putExtra("com.pelritix.whiteboardpro.launching", true);
			// Request code wid gives each widget its own launch PendingIntent; FLAG_UPDATE_CURRENT
			// keeps its extras current.
			PendingIntent PI = PendingIntent.getActivity(context, wid, wi,
					PendingIntent.FLAG_UPDATE_CURRENT);

			int layout;
			if (top == 0) {
				layout = TOP_LAYOUT;
			} else {
				layout = BOTTOM_LAYOUT;
			}

			// update the views with the information
			RemoteViews views = new RemoteViews(context.getPackageName(),
					layout);

			// get the selected markers
			String marker;
			// An out-of-range "Marker Head" falls back to 0. Example: head 5 with 3 entries shows
			// mpath[0]. An empty list shows no marker.
			int ml = mpath.length;
			if (ml == 0) {
				marker = "";
			} else {
				int h = settings.getInt("Marker Head" + wid, 0);
				if (h >= ml) {
					h = 0;
				}
				marker = mpath[h];
			}

			// get the selected text block
			String note;
			int tl = notes.length;
			if (tl == 0) {
				note = "";
			} else {
				// Same fallback for the text head: a head at or beyond the number of blocks shows
				// the first block.
				int h = settings.getInt("Text Head" + wid, 0);
				if (h >= tl) {
					h = 0;
				}
				note = notes[h];
			}
			String notePart = note;

			// if a note was added (and scroll_update was updated)
			if (scroll_update) {
				int mhead = settings.getInt("Marker Head" + wid, 0);
				if (mhead < ml) {
					marker = mpath[mhead];
				}

				int shead = settings.getInt("Note Head" + wid, 0);
				int nl = note.length();
				if (shead < 0) {
					shead = 0;
				} else if (shead >= nl) {
					shead = nl - 1;
				}
				if (nl > 0) {
					notePart = note.substring(shead, nl);
				}

				scroll_update = false;
			}

			// get the external or internal directory for markers,
			// boards, and borders
			String mExt = WhiteboardUtils.getExternalDir();
			if (marker.contains("/")) {
				mExt = "";
			}
			String bExt = WhiteboardUtils.getExternalDir();
			if (path.contains("/")) {
				bExt = "";
			}
			String brExt = WhiteboardUtils.getExternalDir();
			if (bpath.contains("/")) {
				brExt = "";
			}

			File mf = new File(mExt, marker);
			File bf = new File(bExt, path);
			File brf = new File(brExt, bpath);

			// set the marker, board, and border
			try {
				// markers without ".png" are photo directories
				if ((marker.length() > 0) && (marker.contains(".png")==false)) {
					File mf1 = new File(WhiteboardUtils.getPhotoDir(), marker
							+ "/" + "photo_widget.jpeg");
					views.setViewVisibility(R.id.widget_photo, View.VISIBLE);
					views.setViewVisibility(R.id.markerPaint, View.GONE);
					views.setImageViewBitmap(R.id.widget_photo_photo,
							BitmapFactory.decodeFile(mf1.getAbsolutePath()));
					views.setImageViewBitmap(
							R.id.widget_photo_points,
							BitmapFactory
									.decodeFile(WhiteboardPhotoFragment
											.getPhotoWidgetPoints(
													new File(WhiteboardUtils.getPhotoDir(),
													marker)).getAbsolutePath()));
					views.setImageViewBitmap(
							R.id.widget_photo_drawing,
							BitmapFactory
									.decodeFile(WhiteboardPhotoFragment
											.getPhotoWidgetDrawing(
													new File(WhiteboardUtils.getPhotoDir(),
													marker)).getAbsolutePath()));
				} else {
					views.setViewVisibility(R.id.markerPaint, View.VISIBLE);
					views.setViewVisibility(R.id.widget_photo, View.GONE);
					// A .png marker is loaded from the external file if it exists, otherwise from
					// the app's internal files for a bare name. An empty name shows drawer_hide; a
					// full path that is not a file leaves the image unset.
					if (mf.isFile()) {
						views.setImageViewBitmap(R.id.markerPaint,
								BitmapFactory.decodeFile(mf.getAbsolutePath()));
					} else if ((marker.length() > 0) && (!marker.contains("/"))) {
						views.setImageViewBitmap(R.id.markerPaint,
								BitmapFactory
										.decodeFile(getFileStreamPath(marker)
												.getAbsolutePath()));
					} else if (marker.length() == 0) {
						views.setImageViewResource(R.id.markerPaint,
								R.drawable.drawer_hide);
					}
				}

				// The border follows the board's location: if the board file exists, the border is
				// read from brf. If both names are bare, both come from internal files. If both
				// are empty, the default board drawable is shown.
				if (bf.isFile()) {
					views.setImageViewBitmap(R.id.boardPaint,
							BitmapFactory.decodeFile(bf.getAbsolutePath()));
					views.setImageViewBitmap(R.id.border,
							BitmapFactory.decodeFile(brf.getAbsolutePath()));
				} else if ((path.length() > 0) && (path.contains("/") == false)
						&& (bpath.contains("/") == false)) {
					views.setImageViewBitmap(R.id.boardPaint, BitmapFactory
							.decodeFile(getFileStreamPath(path)
									.getAbsolutePath()));
					views.setImageViewBitmap(R.id.border, BitmapFactory
							.decodeFile(getFileStreamPath(bpath)
									.getAbsolutePath()));
				} else if ((path.length() == 0) && (bpath.length() == 0)) {
					views.setImageViewResource(R.id.boardPaint, DEFAULT_BOARD);
				}
			} catch (Exception e) {
				Log.w("updateViews", "Marker/Board/Border: " + e);
			}

			// align the text
			int id;
			// textAlign 0 is center, 1 is left, anything else is right. The chosen view id
			// receives text, color and size and is passed to the scroll intents so they update the
			// same view.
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
			views.setTextViewText(id,
					getFormattedString(notePart, textStyle, typeface));
			views.setTextColor(id, color);
			// Sets the size through the view's setTextSize(float), which TextView interprets as
			// scaled pixels.
			views.setFloat(id, "setTextSize", size);
			views.setOnClickPendingIntent(R.id.widget, PI);
			views.setOnClickPendingIntent(R.id.button_placeholder, PI);
			rv.put(new Integer(wid), views);

			// The scroll intents carry the full text list and scroll settings, so scroll() needs
			// no database read. Up and down differ in action, so they stay distinct PendingIntents
			// under the same request code; FLAG_CANCEL_CURRENT replaces any older one.
			if (scroll == 1) {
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

				// Resource 0 clears the button image when guidance is off, leaving the tap area
				// without a picture.
				int gU = 0;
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
			}

			// The speech button opens VoiceRecognition with the content widget id and the whole
			// current text block. When speech is disabled, the button opens the editor instead.
			if (enableSpeak == 1) {
				Intent speak = new Intent(context, VoiceRecognition.class);
				speak.setAction("com.pelritix.whiteboardpro.SPEAK");
				speak.putExtra("appWidgetId", wid);
				speak.putExtra("com.pelritix.whiteboardpro.wid_use", wid_use);
				speak.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
				speak.putExtra("com.pelritix.whiteboardpro.note", note);
				PendingIntent speakPI = PendingIntent.getActivity(context, wid,
						speak, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.speak, speakPI);

				int gS = 0;
				if (settings.getBoolean("GUIDANCE_SPEECH", false)) {
					gS = R.drawable.guidance_speech;
				}
				views.setInt(R.id.speak, "setImageResource", gS);
			} else {
				views.setOnClickPendingIntent(R.id.speak, PI);
			}

			// The audio button opens DialogActivity; when audio is disabled it opens the editor.
			if (enableAudio == 1) {
				Intent audio = new Intent(context, DialogActivity.class);
				audio.putExtra("appWidgetId", wid);
				audio.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
				PendingIntent audioPI = PendingIntent.getActivity(context, wid,
						audio, 0);
				views.setOnClickPendingIntent(R.id.audio_note, audioPI);

				int gA = 0;
				if (settings.getBoolean("GUIDANCE_AUDIO", false)) {
					gA = R.drawable.guidance_record;
				}
				views.setInt(R.id.audio_note, "setImageResource", gA);
			} else {
				views.setOnClickPendingIntent(R.id.audio_note, PI);
			}

			// The saved-audio indicator needs both the AUDIO_ICON preference, which defaults to
			// true, and at least one audio file for the content widget.
			if (settings.getBoolean("AUDIO_ICON", true)
					&& (WhiteboardRecordFragment.getAudioFiles(wid_use).length > 0)) {
				views.setViewVisibility(R.id.audio_note_saved, View.VISIBLE);
			} else {
				views.setViewVisibility(R.id.audio_note_saved, View.GONE);
			}

			// Any non-empty alarm text shows the alarm icon unless ALARM_ICON is set to false.
			if (alarm.length() > 0) {
				if (settings.getBoolean("ALARM_ICON", true)) {
					views.setViewVisibility(R.id.alarm_active, View.VISIBLE);
				}
				else {
					views.setViewVisibility(R.id.alarm_active, View.GONE);
				}
			} else {
				views.setViewVisibility(R.id.alarm_active, View.GONE);
			}

			// The left/right intents carry marker names, marker ids, texts and text ids, so
			// scrollBoard can move the selection without a database read; dir 0 is left and 1 is
			// right.
			Intent msl = new Intent(context, UpdateService.class);
			msl.setAction("com.pelritix.whiteboardpro.SCROLLLEFT");
			msl.putExtra("appWidgetId", wid);
			msl.putExtra("com.pelritix.whiteboardpro.id", id);
			msl.putExtra("com.pelritix.whiteboardpro.mpath", mpath);
			msl.putExtra("com.pelritix.whiteboardpro.mids", mids);
			msl.putExtra("com.pelritix.whiteboardpro.notes", notes);
			msl.putExtra("com.pelritix.whiteboardpro.tids", tids);
			msl.putExtra("com.pelritix.whiteboardpro.dir", 0);
			msl.putExtra("com.pelritix.whiteboardpro.textStyle", textStyle);
			msl.putExtra("com.pelritix.whiteboardpro.typeface", typeface);
			PendingIntent MSLPI = PendingIntent.getService(context, wid, msl,
					PendingIntent.FLAG_CANCEL_CURRENT);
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
			PendingIntent MSRPI = PendingIntent.getService(context, wid, msr,
					PendingIntent.FLAG_CANCEL_CURRENT);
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
		 * Moves the displayed start offset within the selected text block, by a fixed count or to
		 * a delimiter, and resends the cached views with the trimmed text.
		 */
		private void scroll(Intent intent) {
			Bundle extras = intent.getExtras();
			int wid = extras.getInt("appWidgetId");
			int id = extras.getInt("com.pelritix.whiteboardpro.id");
			String[] notes = extras.getStringArray("com.pelritix.whiteboardpro.notes");
			int scroll_amount = extras.getInt("com.pelritix.whiteboardpro.amount");
			int scrollBy = extras.getInt("com.pelritix.whiteboardpro.by");
			String scrollDelimiter = extras.getString("com.pelritix.whiteboardpro.delimiter");
			int dir = extras.getInt("com.pelritix.whiteboardpro.dir");
			int textStyle = extras.getInt("com.pelritix.whiteboardpro.textStyle");
			int typeface = extras.getInt("com.pelritix.whiteboardpro.typeface");

			// With no text blocks there is nothing to scroll.
			if (notes.length == 0) {
				return;
			}

			// The stored delimiter "NL" stands for a newline.
			if (scrollDelimiter.equals("NL")) {
				scrollDelimiter = "\n";
			}

			// check if we need to update -- original IDs aren't saved
			if (rv.get(new Integer(wid)) == null) {
				scroll_update = true;
				ManualUpdate(wid);
			}

			int head;
			String n;
			SharedPreferences settings = getSharedPreferences(
					"WhiteboardPro", 0);
			head = settings.getInt("Note Head" + wid, 0);
			// A stale text head falls back to the first block, matching updateViews.
			int th = settings.getInt("Text Head" + wid, 0);
			if (th >= notes.length) {
				th = 0;
			}
			String note = notes[th];
			int nl = note.length();

			// if a new note was added, reset the head to 0
			if (new_note) {
				head = 0;
				new_note = false;
			}

			// By amount: with amount 30, scrolling down from 0 gives 30, and scrolling up from 10
			// gives -20, which is clamped to 0 below.
			if (scrollBy == 0) { // scroll by amount
				if (dir == 0) {
					head -= scroll_amount;
				} else {
					head += scroll_amount;
				}
			} else { // scroll by delimiter

				if (dir == 0) {
					// reset head to the previous delimiter
					// if we're using a new line, we need to make sure we
					// are moving on to the previous line but not
					// re-selecting the current one
					if (scrollDelimiter.equals("\n") && (head > 0)) {
						head--;
					}

					int h = note.substring(0, head).lastIndexOf(scrollDelimiter);
					if (h != -1) {
						head = h;
					} else {
						head = 0;
					}
				} else {
					// reset the head to the next delimiter
					int h = -1;
					if (head < nl) {
						h = note.substring(head + 1, nl).indexOf(
								scrollDelimiter);
					}
					if (h != -1) {
						head += h + 1;
					} else {
						head = nl + 1; // skip last space and end!
					}
				}

				// if using a new line, make the head exclude it!
				if (scrollDelimiter.equals("\n") && (head != 0)) {
					head++;
				}
			}

			// Clamp: a negative head shows the whole note from 0; a head at or past the end shows
			// empty text and is stored as the note length.
			if (head < 0) {
				head = 0;
				n = note.substring(head, nl);
			} else if (head >= nl) {
				n = "";
				head = nl;
			} else {
				n = note.substring(head, nl);
			}

			// The cached views keep every earlier setting, so only the text needs replacing before
			// the resend.
			RemoteViews v = rv.get(new Integer(wid));
			v.setTextViewText(id, getFormattedString(n, textStyle, typeface));
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(wid, v);
			SharedPreferences.Editor editor = settings.edit();
			// The saved offset is what updateViews restores after a scroll-triggered rebuild.
			editor.putInt("Note Head" + wid, head);
			editor.commit();
		}

		/**
		 * Steps the text head and the marker head together, one place left or right with
		 * wraparound, and resends the cached views with the new marker image and text block.
		 */
		private void scrollBoard(Intent intent) {
			Bundle extras = intent.getExtras();
			int wid = extras.getInt("appWidgetId");
			int id = extras.getInt("com.pelritix.whiteboardpro.id");
			String[] mpath = extras.getStringArray("com.pelritix.whiteboardpro.mpath");
			int[] mids = extras.getIntArray("com.pelritix.whiteboardpro.mids");
			String[] notes = extras.getStringArray("com.pelritix.whiteboardpro.notes");
			int[] tids = extras.getIntArray("com.pelritix.whiteboardpro.tids");
			int dir = extras.getInt("com.pelritix.whiteboardpro.dir");
			int textStyle = extras.getInt("com.pelritix.whiteboardpro.textStyle");
			int typeface = extras.getInt("com.pelritix.whiteboardpro.typeface");

			// check if we need to update -- original IDs aren't saved
			if (rv.get(new Integer(wid)) == null) {
				ManualUpdate(wid);
			}

			SharedPreferences settings = getSharedPreferences(
					"WhiteboardPro", 0);
			int thead = settings.getInt("Text Head" + wid, 0);
			int mhead = settings.getInt("Marker Head" + wid, 0);
			int tlength = notes.length;
			int mlength = mpath.length;

			// Left wraps below zero to the last entry. Example: 3 blocks with head 0 give 2; a
			// head at or beyond the count also goes to the last block. Right wraps past the end to
			// 0, so 2 becomes 0.
			if (dir == 0) { // scroll left
				thead--;
				if (thead < 0 || thead >= tlength) {
					thead = tlength - 1;
				}
				mhead--;
				if (mhead < 0) {
					mhead = mlength - 1;
				}
			} else { // scroll right
				thead++;
				if (thead >= tlength) {
					thead = 0;
				}
				mhead++;
				if (mhead >= mlength) {
					mhead = 0;
				}
			}

			RemoteViews v = rv.get(new Integer(wid));

			// set the selected marker name
			if (mlength > 0) {
				String path = mpath[mhead];
				String mExt = WhiteboardUtils.getExternalDir();
				if (path.contains("/")) {
					mExt = "";
				}

				File mf = new File(mExt, path);

				// Same photo-or-png rule as updateViews, but the images are given to the widget as
				// URIs built from absolute paths instead of bitmaps decoded here.
				if (path.contains(".png")==false) {
					File mf1 = new File(WhiteboardUtils.getPhotoDir(), path
							+ "/" + "photo_widget.jpeg");
					v.setViewVisibility(R.id.widget_photo, View.VISIBLE);
					v.setViewVisibility(R.id.markerPaint, View.GONE);
					
					v.setImageViewUri(R.id.widget_photo_photo, Uri.parse(mf1.getAbsolutePath()));
					v.setImageViewUri(
							R.id.widget_photo_points,
							Uri.parse(WhiteboardPhotoFragment
									.getPhotoWidgetPoints(
											new File(WhiteboardUtils.getPhotoDir(),
											path)).getAbsolutePath()));
					v.setImageViewUri(
							R.id.widget_photo_drawing,
							Uri.parse(WhiteboardPhotoFragment
									.getPhotoWidgetDrawing(
											new File(WhiteboardUtils.getPhotoDir(),
											path)).getAbsolutePath()));
				} else {
					v.setViewVisibility(R.id.markerPaint, View.VISIBLE);
					v.setViewVisibility(R.id.widget_photo, View.GONE);
					
					try {
						if (mf.isFile()) {
							Uri u = Uri.parse(mf.getAbsolutePath());
							v.setImageViewUri(R.id.markerPaint, u);
						} else if ((path.length() > 0)
								&& (path.contains("/") == false)) {
							v.setImageViewUri(
									R.id.markerPaint,
									Uri.parse(getFileStreamPath(path)
											.getAbsolutePath()));
						}
					} catch (Exception e) {
						Log.w("markerScroll", "Marker: " + e);
					}
				}
			}

			// set the selected text block
			if (tlength > 0) {
				v.setTextViewText(id, getFormattedString(notes[thead],
						textStyle, typeface));
			}
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(wid, v);
			SharedPreferences.Editor editor = settings.edit();
			// TEXT_SELECT_ gets the chosen text row id, which a later rebuild matches by id to
			// restore the same block. MARKER_SELECT_ is written only for markers, since photo
			// indices lie beyond mids.
			if (tlength > 0) {
				editor.putInt("Text Head" + wid, thead);
				editor.putInt("TEXT_SELECT_" + wid, tids[thead]);
			}
			if (mlength > 0) {
				editor.putInt("Marker Head" + wid, mhead);
				if (mhead < mids.length) { // photos have no marker id
					editor.putInt("MARKER_SELECT_" + wid,
							mids[mhead]);
				}
			}
			editor.commit();
			// Makes the next vertical scroll start at the top of the newly selected block.
			new_note = true; // reset head
		}

		/**
		 * Applies one style span and one typeface span over the whole string: textStyle 0 gives
		 * normal, anything else bold; typeface 0 gives "normal", 1 "monospace", anything else
		 * "serif". An empty string gets zero-length spans.
		 */
		private SpannableString getFormattedString(String note, int textStyle,
				int typeface) {
			int nl = note.length();
			SpannableString s = new SpannableString(note);
			if (textStyle == 0) {
				s.setSpan(new StyleSpan(Typeface.NORMAL), 0, nl, 0);
			} else {
				s.setSpan(new StyleSpan(Typeface.BOLD), 0, nl, 0);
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
}
