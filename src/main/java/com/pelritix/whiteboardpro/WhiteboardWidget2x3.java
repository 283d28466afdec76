/*
 * Drives a home-screen whiteboard widget: the provider turns broadcasts into intents for the
 * nested IntentService, which reads the note, marker, text, photo and audio data for a widget id
 * and pushes built RemoteViews to AppWidgetManager. ManualUpdate and AutoUpdate gather that data
 * and both end in updateViews, which picks the layout, images and text, caches the views in the
 * static rv map and wires buttons back to the service. scroll and scrollBoard then edit those
 * cached views in place rather than rebuilding them. Position state lives in the "WhiteboardPro"
 * SharedPreferences under keys suffixed with the widget id, while the static flags scroll_update
 * and new_note carry one-shot signals between the provider and the service.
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

public class WhiteboardWidget2x3 extends AppWidgetProvider {
	/**
	 * Last views built by updateViews for each widget id. scroll and scrollBoard change these same
	 * objects and push them again; because the map is static it is empty in a new process, which
	 * is why both call ManualUpdate first when the id has no entry.
	 */
	public static Map<Integer, RemoteViews> rv = new HashMap<Integer, RemoteViews>();
	/**
	 * Also used as the log tag when onUpdate hits a database error.
	 */
	static final String UPDATE_SERVICE = "WhiteboardWidget2x3$UpdateService";
	/**
	 * Size code sent with every launch intent and passed to createNote, DrawBoard and DrawBorder
	 * for widgets of this class.
	 */
	static final int WIDGET_SIZE = 23;
	/**
	 * Chosen by updateViews when the note's top column is 0; any other value selects
	 * BOTTOM_LAYOUT.
	 */
	static final int TOP_LAYOUT = R.layout.widget;
	static final int BOTTOM_LAYOUT = R.layout.widget_bottom;
	/**
	 * Shown only when the note has neither a board path nor a border path.
	 */
	static final int DEFAULT_BOARD = R.drawable.widget_bkg;
	
	/**
	 * Set by scroll just before it calls ManualUpdate, so that the rebuilt views start at the
	 * saved "Note Head" character offset; updateViews applies it once and resets it to false.
	 */
	public static boolean scroll_update = false;
	/**
	 * Raised by every manual or automatic update and after a board scroll; scroll reads it, resets
	 * the character head to 0 and clears it, so the first vertical scroll after new content starts
	 * from the top of the note.
	 */
	public static boolean new_note = false;

	/**
	 * The two custom actions are forwarded to the service with the widget id, and an id of 0 is
	 * the default for a missing extra, so such intents are dropped. Deletion is dispatched here to
	 * onDeleted with a single id. Everything else, including the standard update broadcast, goes
	 * to AppWidgetProvider, which calls onUpdate.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.pelritix.whiteboardpro.UPDATE_WIDGET")) {
			int wid = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			if (wid != 0) {
				// Set before the service starts so the next vertical scroll on the refreshed note
				// begins at offset 0.
				new_note = true;
				Intent i = new Intent(context, UpdateService.class);
				i.setAction("com.pelritix.whiteboardpro.MANUAL");
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				context.startService(i);
			}
		} else if (action.equals("com.pelritix.whiteboardpro.HIDE_WIDGET")) {
			int wid = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			if (wid != 0) {
				Intent i = new Intent(context, UpdateService.class);
				i.setAction("com.pelritix.whiteboardpro.HIDE");
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				context.startService(i);
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			if (appWidgetId != 0) {
				onDeleted(context, new int[] { appWidgetId });
			}
		} else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		WhiteboardDb db = new WhiteboardDb(context);
		db.open();

		for (int i=0; i<appWidgetIds.length; i++) {
			int wid = appWidgetIds[i];
			Cursor c = db.fetchNote(wid);

			if (c.getCount() == 0) {
				c.close();
				db.close();
				return;
			}
			
			// Each image name is deleted both from external storage and from app-internal storage,
			// because updateViews can load these images from either place depending on the name.
			String path = c.getString(c.getColumnIndexOrThrow("path"));
			String bpath = c.getString(c.getColumnIndexOrThrow("bpath"));

			//Delete image path files
			WhiteboardUtils.deleteExternalFile(path);
			WhiteboardUtils.deleteExternalFile(bpath);
			WhiteboardUtils.deleteInternalFile(context, path);
			WhiteboardUtils.deleteInternalFile(context, bpath);

			//Delete original image backups
			WhiteboardUtils.deleteExternalFile("Orig_Image_"+wid+".png");

			//Delete photos and audio
			db.deleteAllPhoto(wid);
			WhiteboardPhotoFragment.deleteAllPhoto(wid);
			WhiteboardRecordFragment.deleteAllAudio(wid);

			//Delete note in database
			db.deleteNote(wid);
			c.close();

			//Delete markers for the image path
			c = db.fetchAllMarker(wid);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String mpath = c.getString(c.getColumnIndexOrThrow("mpath"));

				//Delete marker(s) path files
				WhiteboardUtils.deleteExternalFile(mpath);
				WhiteboardUtils.deleteInternalFile(context, mpath);

				c.moveToNext();
			}

			//Delete markers in database
			db.deleteAllMarker(wid);

			//Delete checklist in database
			db.deleteALLChecklist(wid);
			//Delete text in database
			db.deleteAllText(wid);

			c.close();

			// A linked pair stores LINK_WID_, LINK_WSIZE_ and LINK_PRIMARY_ under both ids, so all
			// six keys are removed. LINK_WSIZE_ under this id holds the partner's size, and the
			// partner is redrawn only when that size is positive.
			SharedPreferences settings = context.getSharedPreferences("WhiteboardPro", 0);
			SharedPreferences.Editor editor = settings.edit();
			
			//Remove any linked note and update linked board
			int link_wid = settings.getInt("LINK_WID_"+wid, -1);
			if (link_wid > -1) {
				int link_wsize = settings.getInt("LINK_WSIZE_"+wid, 0);
				editor.remove("LINK_WID_"+wid);
				editor.remove("LINK_WID_"+link_wid);
				editor.remove("LINK_WSIZE_"+wid);
				editor.remove("LINK_WSIZE_"+link_wid);
				editor.remove("LINK_PRIMARY_"+wid);
				editor.remove("LINK_PRIMARY_"+link_wid);
				if (link_wsize > 0) {
					WhiteboardUtils.updateWidgets(context, link_wid, link_wsize);
				}
			}
			
			//Delete heads
			editor.remove("Note Head"+wid);
			editor.remove("Text Head"+wid);
			editor.remove("TEXT_SELECT_"+wid);
			editor.remove("Marker Head"+wid);
			editor.remove("MARKER_SELECT_"+wid);
			editor.remove("GLOBAL_EDIT_"+wid);
			editor.commit();
		
			//Delete notifications
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager nm = (NotificationManager) context.getSystemService(ns);
			nm.cancel(wid+2);
		}
		
		db.close();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds) {
		Cursor c = null;
		WhiteboardDb db = null;
		
		try {
			db = new WhiteboardDb(context);
			db.open();
			c = db.fetchNote(appWidgetIds[0]);
		} catch (SQLiteException e) {
			Log.w(UPDATE_SERVICE, e.getMessage());
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
			// On a database error this update is skipped and the widgets keep their current views
			// until the next update.
			return;
		} 
		c.close();
		db.close();
		// Same reason as in onReceive: the next vertical scroll restarts at offset 0.
		new_note = true;
		Intent updateIntent = new Intent(context, UpdateService.class);
		updateIntent.setAction("com.pelritix.whiteboardpro.AUTO");
		updateIntent.putExtra("com.pelritix.whiteboardpro.ids", appWidgetIds);
		context.startService(updateIntent);
	}

	/**
	 * The update thread intent service for the widget updater.
	 */
	public static class UpdateService extends IntentService {
		/**
		 * IntentService handles queued intents one at a time on its single worker thread, so
		 * updates and scroll taps for a widget run in the order they arrive.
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
			// Actions other than the five listed are ignored. The two horizontal scroll actions
			// share scrollBoard and the two vertical ones share scroll, with direction taken from
			// the "dir" extra.
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			if (action.equals("com.pelritix.whiteboardpro.MANUAL")) {
				int wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
				ManualUpdate(wid);
			} else if (action.equals("com.pelritix.whiteboardpro.AUTO")) {
				int[] appWidgetIds = extras.getIntArray("com.pelritix.whiteboardpro.ids");
				AutoUpdate(appWidgetIds);
			} else if (action.equals("com.pelritix.whiteboardpro.HIDE")) {
				int wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
				HideUpdate(wid);
			} else if (action.equals("com.pelritix.whiteboardpro.SCROLLLEFT") || action.equals("com.pelritix.whiteboardpro.SCROLLRIGHT")) {
				scrollBoard(intent);
			} else if (action.equals("com.pelritix.whiteboardpro.SCROLLUP") || action.equals("com.pelritix.whiteboardpro.SCROLLDOWN")) {
				scroll(intent);
			}
		}

		/**
		 * Updates the widget from the stored note of a single Wid.
		 *
		 * @param wid the Wid.
		 */
		private void ManualUpdate(int wid) {
			// Rebuilds one widget from its stored note. Style columns and the head keys belong to
			// wid, but content (markers, photos, texts, audio) comes from wid_use, which is the
			// partner id when this widget is linked, the link size is positive and this widget is
			// not primary. The alarm string collects the alarm fields of the note, markers, texts,
			// audio and photos; updateViews shows the alarm icon when it is non-empty.
			WhiteboardDb db = new WhiteboardDb(this);
			db.open();

			Cursor c = db.fetchNote(wid);
			if (c.getCount() == 0) {
				// With no row, the widget keeps whatever views it already shows.
				Toast.makeText(this, "Error M - Please save again.", Toast.LENGTH_LONG).show();
			} else {
				//Get data from db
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

				//Get alarm data
				String alarm = c.getString(c.getColumnIndexOrThrow("alarm"));

				// The note cursor is closed here, while the same database connection stays open
				// for the marker and text queries.
				c.close();
				
				int wid_use = wid;
				SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
				int link_wid = settings.getInt("LINK_WID_"+wid, -1);
				if (link_wid > -1) {
					int link_wsize = settings.getInt("LINK_WSIZE_"+wid, 0);
					if (link_wsize > 0) {
						boolean link_primary = settings.getBoolean("LINK_PRIMARY_"+wid, false);
						if (!link_primary) {
							wid_use = link_wid;
						}
					}
				}

				//Add markers and photo markers
				File[] photo = WhiteboardPhotoFragment.getPhotoDirs(wid_use);
				long time_max = 0;
				Cursor cm = db.fetchAllMarker(wid_use);
				cm.moveToFirst();
				int ml = cm.getCount();
				String[] mpath = new String[ml+photo.length];
				int[] mids = new int[ml];
				int mid, index = 0;
				String name;
				long time;
				// "Marker Head" ends at the entry with the greatest time, because the strict
				// comparison keeps the first of equal times. The photo loop below continues from
				// the same time_max. Example: marker times 100 and 300 and photo time 200 leave
				// the head at 1.
				while (!cm.isAfterLast()) {
					mid = cm.getInt(cm.getColumnIndexOrThrow("_id"));
					name = cm.getString(cm.getColumnIndexOrThrow("mpath"));
					alarm += cm.getString(cm.getColumnIndexOrThrow("alarm"));
					time = cm.getLong(cm.getColumnIndexOrThrow("lastEdit"));
					if (time > time_max) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Marker Head"+wid, index);
						editor.commit();
						time_max = time;
					}
					mpath[index] = name;
					mids[index] = mid;
					cm.moveToNext();
					index++;
				}
				cm.close();

				//Get an array of the notes
				Cursor ct = db.fetchAllText(wid_use);
				ct.moveToFirst();
				int tl = ct.getCount();
				String[] texts = new String[tl];
				int[] tids = new int[tl];
				int tid, openText = settings.getInt("TEXT_SELECT_"+wid_use, 0);
				String n;
				index = 0;
				while (!ct.isAfterLast()) {
					tid = ct.getInt(ct.getColumnIndexOrThrow("_id"));
					n = ct.getString(ct.getColumnIndexOrThrow("body"));
					alarm += ct.getString(ct.getColumnIndexOrThrow("alarm"));
					if (tid == openText) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Text Head"+wid, index);
						editor.commit();
					}
					texts[index] = n;
					tids[index] = tid;
					ct.moveToNext();
					index++;
				}
				ct.close();
				// Closed before the file scans; nothing after this point, updateViews included,
				// reads the database.
				db.close();

				File[] audio = WhiteboardRecordFragment.getAudioFiles(wid_use);
				for (index=0; index<audio.length; index++) {
					alarm += WhiteboardRecordFragment.getAudioAlarm(audio[index].getName());
				}
				
				// Photos fill the slots after the ml markers, and a newer photo time moves "Marker
				// Head" onto its slot.
				for (index=0; index<photo.length; index++) {
					alarm += WhiteboardPhotoFragment.getPhotoAlarm(photo[index].getName());
					mpath[index+ml] = photo[index].getName();
					time = WhiteboardPhotoFragment.getPhotoTime(photo[index].getName());
					if (time > time_max) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Marker Head"+wid, index+ml);
						editor.commit();
						time_max = time;
					}
				}
				
				AppWidgetManager manager = AppWidgetManager.getInstance(this);
				manager.updateAppWidget(wid, updateViews(this, wid, wid_use, texts, tids, color, size, pref, homeEdit, top, scroll, scroll_amount, scrollBy, bullet, textAlign, enableSpeak, enableAudio, typeface, textStyle, mpath, mids, path, bpath, alarm));
			}
		}

		/**
		 * Update the settings automatically when first adding the widget.
		 *
		 * @param appWidgetIds the Wids.
		 */
		private void AutoUpdate(int[] appWidgetIds) {
			// For each id, AutoUpdate either creates a new note or reads the existing row, and
			// then collects markers, texts, audio and photos just as ManualUpdate does. The head
			// keys use appWidgetId, while the content queries use wid_use.
			int N = appWidgetIds.length;
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			WhiteboardDb db = new WhiteboardDb(this);
			db.open();

			for (int i = 0; i < N; i++) {
				int appWidgetId = appWidgetIds[i];
				//Initialize default settings
				Cursor cm, ct, c;
				// These defaults are drawn when a new note is created without a usable settings
				// file. Empty path and bpath make updateViews show DEFAULT_BOARD.
				int color = Color.BLACK, pref = 0, top = 0, scroll = 0;
				int enableSpeak = 0, enableAudio = 0, typeface = Typeface.NORMAL, textStyle = Typeface.BOLD;
				int textAlign = 0, scroll_amount = 30, scrollBy = 0, homeEdit = 0;
				float size = 14;
				String bullet = "\u2022";
				String path = "", bpath = "", alarm = "";
				c = db.fetchNote(appWidgetId);
				int wid_use = appWidgetId;

				SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
				// Both must be positive before a saved settings file is applied, since they size
				// the board and border bitmaps.
				int width = settings.getInt("Width", 0);
				int height = settings.getInt("Height", 0);
				if (c.getCount() == 0) {
					//Create new note
					db.createNote(appWidgetId, WIDGET_SIZE);

					// The new text row's id comes back as a long and is narrowed to int. Its body
					// is set to the app name, a blank line, then the tap-to-edit prompt, stamped
					// with the current time.
					int tid = (int)db.createText(appWidgetId, 0, "New Text");
					db.updateTextNote(tid, getString(R.string.app_name)+"\n\n"+getString(R.string.tap_to_edit), System.currentTimeMillis());

					//Create .nomedia in external directory
					File external = Environment.getExternalStorageDirectory();
					// An empty .nomedia file is created in the app's external folder.
					// createNewFile does nothing if the file already exists, and an IOException
					// such as a missing folder is only printed.
					String folder = external + "/WhiteboardPro/";
					String full = folder + ".nomedia";
					try {
						new File(full).createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}

					//Check settings
					File[] files = WhiteboardUtils.getSettingsDir().listFiles();
					// listFiles returns null for a missing or unreadable directory; this counts as
					// no saved settings.
					if (files == null) {
						files = new File[0];
					}
					if (files.length > 0 && width > 0 && height > 0) {
						//load settings from saved file
						HashMap<String, String> map = SettingsGeneralFrag.getSettingsMap(files[0].getName());

						//General settings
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

						//Setup board and border images
						int boardColor = SettingsGeneralFrag.getMapInt(map, "BOARD_COLOR_SETTING");
						int boardAlpha = SettingsGeneralFrag.getMapInt(map, "BOARD_ALPHA_SETTING");
						int borderColor = SettingsGeneralFrag.getMapInt(map, "BORDER_COLOR_SETTING");
						int borderAlpha = SettingsGeneralFrag.getMapInt(map, "BORDER_ALPHA_SETTING");
						int borderRadius = SettingsGeneralFrag.getMapInt(map, "BORDER_RADIUS_SETTING");
						int borderThickness = SettingsGeneralFrag.getMapInt(map, "BORDER_THICKNESS_SETTING");
						// The board and border are rendered at the stored width and height. Each
						// save returns the stored image name, which becomes path or bpath and is
						// written to the note row below.
						DrawBoard board = new DrawBoard(this, width, height, WIDGET_SIZE, boardColor, boardAlpha, borderRadius, null);
						path = board.save(appWidgetId, path);
						DrawBorder border = new DrawBorder(this, width, height, WIDGET_SIZE, borderColor, borderAlpha, borderRadius, borderThickness);
						bpath = border.save(appWidgetId, bpath);

						// These two calls use different overloads: size is a float and color is an
						// int.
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

						//Update images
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
					//Get data from db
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

					//Get alarm data
					alarm += c.getString(c.getColumnIndexOrThrow("alarm"));

					int link_wid = settings.getInt("LINK_WID_"+appWidgetId, -1);
					if (link_wid > -1) {
						int link_wsize = settings.getInt("LINK_WSIZE_"+appWidgetId, 0);
						if (link_wsize > 0) {
							boolean link_primary = settings.getBoolean("LINK_PRIMARY_"+appWidgetId, false);
							if (!link_primary) {
								wid_use = link_wid;
							}
						}
					}
				}
				// From here on, the code repeats ManualUpdate's collection steps, with appWidgetId
				// in place of wid.
				c.close();

				//Add markers and photo markers
				File[] photo = WhiteboardPhotoFragment.getPhotoDirs(wid_use);
				long time_max = 0;
				cm = db.fetchAllMarker(wid_use);
				cm.moveToFirst();
				int ml = cm.getCount();
				String[] mpath = new String[ml+photo.length];
				int[] mids = new int[ml];
				int mid, index = 0;
				String name;
				long time;
				while (!cm.isAfterLast()) {
					mid = cm.getInt(cm.getColumnIndexOrThrow("_id"));
					name = cm.getString(cm.getColumnIndexOrThrow("mpath"));
					alarm += cm.getString(cm.getColumnIndexOrThrow("alarm"));
					time = cm.getLong(cm.getColumnIndexOrThrow("lastEdit"));
					if (time > time_max) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Marker Head"+appWidgetId, index);
						editor.commit();
						time_max = time;
					}
					mpath[index] = name;
					mids[index] = mid;
					cm.moveToNext();
					index++;
				}
				cm.close();

				//Get an array of the notes
				ct = db.fetchAllText(wid_use);
				ct.moveToFirst();
				int tl = ct.getCount();
				String[] texts = new String[tl];
				int[] tids = new int[tl];
				int tid, openText = settings.getInt("TEXT_SELECT_"+wid_use, 0);
				String n;
				index = 0;
				while (!ct.isAfterLast()) {
					tid = ct.getInt(ct.getColumnIndexOrThrow("_id"));
					n = ct.getString(ct.getColumnIndexOrThrow("body"));
					alarm += ct.getString(ct.getColumnIndexOrThrow("alarm"));
					if (tid == openText) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Text Head"+appWidgetId, index);
						editor.commit();
					}
					texts[index] = n;
					tids[index] = tid;
					ct.moveToNext();
					index++;
				}
				ct.close();
				
				File[] audio = WhiteboardRecordFragment.getAudioFiles(wid_use);
				for (index=0; index<audio.length; index++) {
					alarm += WhiteboardRecordFragment.getAudioAlarm(audio[index].getName());
				}
				
				for (index=0; index<photo.length; index++) {
					alarm += WhiteboardPhotoFragment.getPhotoAlarm(photo[index].getName());
					mpath[index+ml] = photo[index].getName();
					time = WhiteboardPhotoFragment.getPhotoTime(photo[index].getName());
					if (time > time_max) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Marker Head"+appWidgetId, index+ml);
						editor.commit();
						time_max = time;
					}
				}
				
				// The database stays open across the loop, so several texts and markers can be
				// read for each id before the single close after it.
				manager.updateAppWidget(appWidgetId, updateViews(this, appWidgetId, wid_use, texts, tids, color, size, pref, homeEdit, top, scroll, scroll_amount, scrollBy, bullet, textAlign, enableSpeak, enableAudio, typeface, textStyle, mpath, mids, path, bpath, alarm));
			}
			db.close();
		}

		/**
		 * Updates the default layout when hiding the widget.
		 *
		 * @param wid the Wid.
		 */
		private void HideUpdate(int wid) {
			// Build the widget update for all layouts/sizes
			for (int i=0; i<2; i++) {
				// Blanks the widget's text and replaces its three images with drawer_hide. A tap
				// then launches WhiteboardEdit with pref 1 and the launching flag. The views are
				// pushed once for the top layout and once for the bottom layout, and rv is left
				// untouched.
				RemoteViews views;
				if (i == 0) {
					views = new RemoteViews(getPackageName(), TOP_LAYOUT);
				} else {
					views = new RemoteViews(getPackageName(), BOTTOM_LAYOUT);
				}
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
				// Request code wid keeps this PendingIntent separate from those of other widgets;
				// FLAG_UPDATE_CURRENT replaces the extras of an existing match.
				PendingIntent PI = PendingIntent.getActivity(this, wid, wi, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.widget, PI);
				AppWidgetManager manager = AppWidgetManager.getInstance(this);
				manager.updateAppWidget(wid, views);
			}
		}

		/**
		 * Updates all the settings for the widget.
		 *
		 * @param context the context of the calling activity.
		 * @param wid the Wid.
		 * @param notes the note texts.
		 * @param color the text color.
		 * @param size the text size.
		 * @param pref the text preference.
		 * @param top the top settings.
		 * @param scroll the scroll settings.
		 * @param scroll_amount the scroll amount.
		 * @param scrollBy scroll amount by word or character.
		 * @param textAlign the text alignment settings.
		 * @param enableSpeak the enableSpeak setting.
		 * @param typeface the typeface setting.
		 * @param textStyle the text style setting.
		 * @return the widget views.
		 */
		private RemoteViews updateViews(Context context, int wid, int wid_use, String[] notes, int[] tids, int color, float size, int pref, int homeEdit, int top, int scroll, int scroll_amount, int scrollBy, String scrollDelimiter, int textAlign, int enableSpeak, int enableAudio, int typeface, int textStyle, String[] mpath, int[] mids, String path, String bpath, String alarm) {
			// The tap target depends on EDIT_MODE_LAYOUT. When it is off, homeEdit picks
			// WhiteboardEdit or its Trans variant. When it is on, homeEdit picks the plain or
			// Trans classic activity, and pref then picks text (0) or paint (anything else). The
			// rest of the method fills images, text and buttons into one RemoteViews, which is
			// stored in rv.
			Intent wi;
			SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
			boolean edit_mode = settings.getBoolean("EDIT_MODE_LAYOUT", false);

			if (edit_mode == false) {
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

			// Pass wid and size to configuration activity when clicking the widget
			wi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
			wi.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
			wi.putExtra("com.pelritix.whiteboardpro.launching", true);
			PendingIntent PI = PendingIntent.getActivity(context, wid, wi, PendingIntent.FLAG_UPDATE_CURRENT);

			int layout;
			// top 0 selects TOP_LAYOUT; any other value selects BOTTOM_LAYOUT.
			if (top == 0) {
				layout = TOP_LAYOUT;
			} else {
				layout = BOTTOM_LAYOUT;
			}
			RemoteViews views = new RemoteViews(context.getPackageName(), layout);

			//Get marker
			int ml = mpath.length;
			String marker;
			if (ml == 0) {
				marker = "";
			} else {
				int h = settings.getInt("Marker Head"+wid, 0);
				if (h >= ml) {
					//This head needs to be lower then length because length is indexed from 1 while head is indexed from 0
					h = 0;
				}
				marker = mpath[h];
			}

			//Get note
			int tl = notes.length;
			String note, notePart;
			if (tl == 0) {
				note = "";
				notePart = "";
			} else {
				int h = settings.getInt("Text Head"+wid, 0);
				if (h >= tl) {
					//This head needs to be lower then length because length is indexed from 1 while head is indexed from 0
					h = 0;
				}
				note = notes[h];
				notePart = note;
			}

			// Runs only when scroll rebuilt the views. The unclamped "Marker Head" is reapplied if
			// it is in range, and the character offset is clamped to 0..nl-1. For the note "Hello"
			// (nl 5), a head of 7 becomes 4 and shows "o", while a head of 3 shows "lo".
			if (scroll_update == true) {
              	int mhead = settings.getInt("Marker Head"+wid, 0);
              	if (mhead < ml) {
              		marker = mpath[mhead];
              	}
				int shead = settings.getInt("Note Head"+wid, 0);
              	int nl = note.length();
				if (shead < 0) {
					shead = 0;
				} else if (shead >= nl) {
					shead = nl-1;
				}
				if (nl > 0) {
					notePart = note.substring(shead,nl);
				}

				scroll_update = false;
			}

			//Setup placeholders
			String mExt, bExt, brExt;
			mExt = WhiteboardUtils.getExternalDir();
			bExt = WhiteboardUtils.getExternalDir();
			brExt = WhiteboardUtils.getExternalDir();
			// A name containing "/" is treated as a full path, so the external directory is not
			// put in front of it.
			if (marker.contains("/")) {
				mExt = "";
			}
			if (path.contains("/")) {
				bExt = "";
			}
			if (bpath.contains("/")) {
				brExt = "";
			}
			File mf = new File(mExt,marker);			
			File bf = new File(bExt,path);			
			File brf = new File(brExt,bpath);			

			//Set marker and board images
			try {
				// A non-empty marker name without ".png" is a photo directory. Its
				// photo_widget.jpeg and the points and drawing overlays from the photo helpers are
				// decoded into the three photo layers, and the plain marker view is hidden.
				if (marker.length() > 0 && !marker.contains(".png")) {
					File mf1 = new File(WhiteboardUtils.getPhotoDir(),marker+"/"+"photo_widget.jpeg");
					views.setViewVisibility(R.id.widget_photo, View.VISIBLE);
					views.setViewVisibility(R.id.markerPaint, View.GONE);
					views.setImageViewBitmap(R.id.widget_photo_photo, BitmapFactory.decodeFile(mf1.getAbsolutePath()));
					views.setImageViewBitmap(R.id.widget_photo_points, BitmapFactory.decodeFile(WhiteboardPhotoFragment.getPhotoWidgetPoints(new File(WhiteboardUtils.getPhotoDir(),marker)).getAbsolutePath()));
					views.setImageViewBitmap(R.id.widget_photo_drawing, BitmapFactory.decodeFile(WhiteboardPhotoFragment.getPhotoWidgetDrawing(new File(WhiteboardUtils.getPhotoDir(),marker)).getAbsolutePath()));
				} else {
					views.setViewVisibility(R.id.markerPaint, View.VISIBLE);
					views.setViewVisibility(R.id.widget_photo, View.GONE);
					//Marker
					if (mf.isFile()) {
						views.setImageViewBitmap(R.id.markerPaint, BitmapFactory.decodeFile(mf.getAbsolutePath()));
					} else if (marker.length() > 0 && !marker.contains("/")) {
						views.setImageViewBitmap(R.id.markerPaint, BitmapFactory.decodeFile(getFileStreamPath(marker).getAbsolutePath()));
					} else if (marker.length() == 0) {
						views.setImageViewResource(R.id.markerPaint, R.drawable.drawer_hide);
					}
				}
				//Board
				if (bf.isFile()) {
					views.setImageViewBitmap(R.id.boardPaint, BitmapFactory.decodeFile(bf.getAbsolutePath()));
					views.setImageViewBitmap(R.id.border, BitmapFactory.decodeFile(brf.getAbsolutePath()));
				} else if (path.length() > 0 && !path.contains("/") && !bpath.contains("/")) {
					views.setImageViewBitmap(R.id.boardPaint, BitmapFactory.decodeFile(getFileStreamPath(path).getAbsolutePath()));
					views.setImageViewBitmap(R.id.border, BitmapFactory.decodeFile(getFileStreamPath(bpath).getAbsolutePath()));
				} else if (path.length() == 0 && bpath.length() == 0) {
					views.setImageViewResource(R.id.boardPaint, DEFAULT_BOARD);
				}
			} catch (Exception e) {
				// Any decoding error is only logged, so the text and buttons below are still set.
				Log.w("updateViews", "Marker/Board/Border: "+e);
			}
			//Alignment
			int id;
			// Codes: 0 centres the text, 1 aligns it left, and any other value aligns it right.
			// Three separate TextViews are toggled, and id records the visible one for the text
			// and scroll calls.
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

			//Set remaining views
			views.setViewVisibility(R.id.widgetLoading, View.INVISIBLE);
			// notePart is the whole note, or its tail from the saved offset when scroll_update was
			// set. setTextSize on a TextView takes the size in sp.
			views.setTextViewText(id, getFormattedString(notePart, textStyle, typeface));
			views.setTextColor(id, color);
			views.setFloat(id, "setTextSize", size);
			views.setOnClickPendingIntent(R.id.widget, PI);
			views.setOnClickPendingIntent(R.id.button_placeholder, PI);
			// The map stores this same object, so the button setup that follows is part of the
			// cached views as well.
			rv.put(wid, views);

			//Set scroll buttons when enabled
			if (scroll == 1) {
				//Scroll up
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
				// Every service PendingIntent here uses request code wid, but their actions
				// differ, so they do not replace each other. FLAG_CANCEL_CURRENT cancels any
				// earlier one with the same action and its old extras.
				PendingIntent SUPI = PendingIntent.getService(context, wid, suwi, PendingIntent.FLAG_CANCEL_CURRENT);
				views.setOnClickPendingIntent(R.id.scrollUp, SUPI);

				//Scroll down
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
				if (settings.getBoolean("GUIDANCE_SCROLL", false) == true) {
					gU = R.drawable.guidance_up; 
					gD = R.drawable.guidance_down; 
				}
				// Resource 0 leaves the button without an image; the arrow icons appear only when
				// GUIDANCE_SCROLL is on.
				views.setInt(R.id.scrollUp, "setImageResource", gU);
				views.setInt(R.id.scrollDown, "setImageResource", gD);
			} else {
				views.setViewVisibility(R.id.scrollUp, View.INVISIBLE);
				views.setViewVisibility(R.id.scrollDown, View.INVISIBLE);
			}

			//Set speak button
			if (enableSpeak == 1) {
	        	// Speech input receives the displayed note and wid_use, so linked widgets speak
	        	// into the shared content. When speech is disabled, the button opens the same
	        	// activity as the widget tap.
	        	Intent speak = new Intent(context, VoiceRecognition.class);
	        	speak.setAction("com.pelritix.whiteboardpro.SPEAK");
				speak.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				speak.putExtra("com.pelritix.whiteboardpro.wid_use", wid_use);
				speak.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
			    speak.putExtra("com.pelritix.whiteboardpro.note", note);
	        	PendingIntent speakPI = PendingIntent.getActivity(context, wid, speak, PendingIntent.FLAG_UPDATE_CURRENT);
	        	views.setOnClickPendingIntent(R.id.speak, speakPI);
	        	
	        	int gS = 0;
	        	if (settings.getBoolean("GUIDANCE_SPEECH", false) == true) {
					gS = R.drawable.guidance_speech; 
	        	}
	        	views.setInt(R.id.speak, "setImageResource", gS);
			} else {
				views.setOnClickPendingIntent(R.id.speak, PI);
			}

			//Set audio button
			if (enableAudio == 1) {
				Intent audio = new Intent(context, DialogActivity.class);
				audio.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				audio.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
				// Flags 0 keeps an existing matching PendingIntent with its first extras. These
				// extras, wid and WIDGET_SIZE, are the same on every update.
				PendingIntent audioPI = PendingIntent.getActivity(context, wid, audio, 0);
				views.setOnClickPendingIntent(R.id.audio_note, audioPI);
				
				int gA = 0;
	        	if (settings.getBoolean("GUIDANCE_AUDIO", false) == true) {
					gA = R.drawable.guidance_record; 
	        	}
	        	views.setInt(R.id.audio_note, "setImageResource", gA);
			} else {
				views.setOnClickPendingIntent(R.id.audio_note, PI);
			}

			//Set audio icon
			if (settings.getBoolean("AUDIO_ICON", true) == true && WhiteboardRecordFragment.getAudioFiles(wid_use).length > 0) {
				views.setViewVisibility(R.id.audio_note_saved, View.VISIBLE);
			} else {
				views.setViewVisibility(R.id.audio_note_saved, View.GONE);
			}

			//Set alarm icon
			if (!alarm.equals("")) {
				if (settings.getBoolean("ALARM_ICON", true) == true) {
					views.setViewVisibility(R.id.alarm_active, View.VISIBLE);
				} else {
					views.setViewVisibility(R.id.alarm_active, View.GONE);
				}
			} else {
				views.setViewVisibility(R.id.alarm_active, View.GONE);
			}

			//Scroll markers
			Intent msl = new Intent(context, UpdateService.class);
			// Left and right are wired whatever the scroll setting is. They carry mpath, mids,
			// notes and tids so that scrollBoard can move both heads and record the chosen ids.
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
        	if (settings.getBoolean("GUIDANCE_MARKER", false) == true) {
				gL = R.drawable.guidance_left; 
				gR = R.drawable.guidance_right; 
        	}
        	views.setInt(R.id.scrollLeft, "setImageResource", gL);
        	views.setInt(R.id.scrollRight, "setImageResource", gR);

			return views;
		}

		private void scroll(Intent intent) {
			// Moves the character offset ("Note Head") inside the current note and redraws only
			// its text in the cached views. With scrollBy 0 it moves by scroll_amount characters.
			// Otherwise it jumps to the previous or next occurrence of the delimiter, where the
			// stored "NL" means a newline. The final offset is clamped to 0..nl and saved.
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
			// With no notes there is nothing to scroll.
			if (notes.length == 0) {
				return;
			} else if (scrollDelimiter.equals("NL")) {
				scrollDelimiter = "\n";
			}

			// Without cached views, the widget is rebuilt first, and the flag makes the rebuilt
			// text start at the saved offset.
			if (!rv.containsKey(wid)) {
				scroll_update = true;
				ManualUpdate(wid);
			}
			
			int head;
			String note, n;
			SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
			head = settings.getInt("Note Head"+wid, 0);

			// Same fallback to index 0 that updateViews uses for an out-of-range head.
			int thead = settings.getInt("Text Head"+wid, 0);
			if (thead >= notes.length) {
				thead = 0;
			}
			note = notes[thead];

			int nl = note.length();
			// After an update or a board scroll, the offset restarts at 0 before this step is
			// applied.
			if (new_note == true) {
				head = 0;
				new_note = false;
			}
			// Character example: with an amount of 30 and a 25-character note, scrolling down from
			// 0 gives 30, which is clamped to 25 and shows nothing. Scrolling up from there gives
			// -5, which is clamped to 0 and shows the whole note.
			if (scrollBy == 0) {
				//Scroll by characters
				if (dir == 0) {
					//Scroll up
					head -= scroll_amount;
				} else {
					//Scroll down
					head += scroll_amount;
				}
			} else {
				//Scroll by word or new line
				int h;
				// Newline example: for "a\nb\nc" at head 4, the head steps back to 3, the last
				// newline in "a\nb" is at index 1, and adding 1 below gives 2, which shows "b\nc".
				if (dir == 0) {
					//Scroll up
					if ((scrollDelimiter.equals("\n")) && (head > 0)) {
						//When scrolling up with a new line we only search backwards from one index less
						head -= 1;
					}
					h = note.substring(0, head).lastIndexOf(scrollDelimiter);
					if (h != -1) {
						head = h;
					} else {
						head = 0;
					}
				} else {
					//Scroll down
					h = -1;
					// Down example with a newline: for "a\nb\nc" at head 0, the first newline
					// after index 0 is at offset 0 of "\nb\nc", so head becomes 1 and then 2,
					// showing "b\nc". With no further match, head goes past nl and is clamped
					// below to an empty view.
					if (head < nl) {
						h = note.substring(head+1, nl).indexOf(scrollDelimiter);
					}
					if (h != -1) {
						head += (h+1);
					} else {
						head = nl+1;
					}
				}

				if ((scrollDelimiter.equals("\n") && head != 0)) {
					//When scrolling with a new line we add 1 to not include the bullet/char/previous new line
					head += 1;
				}
			}

			// The saved offset always ends in 0..nl, and an offset of nl shows an empty string.
			if (head < 0) {
				head = 0;
				n = note.substring(head,nl);
			} else if (head >= nl) {
				head = nl;
				n = "";
			} else {
				n = note.substring(head,nl); 
			}

			// Only the text of the cached views changes; images and buttons stay as updateViews
			// built them.
			RemoteViews v = rv.get(new Integer(wid));
			v.setTextViewText(id, getFormattedString(n, textStyle, typeface));
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(wid, v);
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("Note Head"+wid, head);
			editor.commit();
		}

		/**
		 * Scrolls left or right to a different marker.
		 *
		 * @param intent the scroll intent.
		 */
		private void scrollBoard(Intent intent) {
			// Steps the text index and the marker index together by one, wrapping at both ends. It
			// redraws the marker or photo and the note text in the cached views, then saves both
			// heads and the selected row ids. Example: with 3 notes, going left from 0 wraps to 2
			// and going right from 2 wraps to 0.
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

			if (!rv.containsKey(wid)) {
				ManualUpdate(wid);
			}
			
			SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
			int thead = settings.getInt("Text Head"+wid, 0);
			int mhead = settings.getInt("Marker Head"+wid, 0);

			int tlength = notes.length, mlength = mpath.length;
			if (dir == 0) {
				//Scroll left
				thead -= 1;
				// Going left also resets a stale head that is past the end to the last note. With
				// no markers, mhead becomes -1 but is never used, because every marker step below
				// requires mlength > 0.
				if (thead < 0 || thead >= tlength) {
					thead = tlength-1;
				}
				mhead -= 1;
				if (mhead < 0) {
					mhead = mlength-1;
				}
			} else {
				//Scroll right
				thead += 1;
				if (thead >= tlength) {
					thead = 0;
				}
				mhead += 1;
				if (mhead >= mlength) {
					mhead = 0;
				}
			}

			RemoteViews v = rv.get(new Integer(wid));
			if (mlength > 0) {
				//Set marker
				String path = mpath[mhead], mExt;
				mExt = WhiteboardUtils.getExternalDir();
				if (path.contains("/")) {
					mExt = "";
				}
				File mf = new File(mExt,path);	
				// The same photo-or-marker rule as updateViews, except that images are set by file
				// URI rather than by decoded bitmaps.
				if (!path.contains(".png")) {
					File mf1 = new File(WhiteboardUtils.getPhotoDir(),path+"/"+"photo_widget.jpeg");
					v.setViewVisibility(R.id.widget_photo, View.VISIBLE);
					v.setViewVisibility(R.id.markerPaint, View.GONE);
					v.setImageViewUri(R.id.widget_photo_photo, Uri.parse(mf1.getAbsolutePath()));
					v.setImageViewUri(R.id.widget_photo_points, Uri.parse(WhiteboardPhotoFragment.getPhotoWidgetPoints(new File(WhiteboardUtils.getPhotoDir(),path)).getAbsolutePath()));
					v.setImageViewUri(R.id.widget_photo_drawing, Uri.parse(WhiteboardPhotoFragment.getPhotoWidgetDrawing(new File(WhiteboardUtils.getPhotoDir(),path)).getAbsolutePath()));
				} else {
					v.setViewVisibility(R.id.markerPaint, View.VISIBLE);
					v.setViewVisibility(R.id.widget_photo, View.GONE);
					try {
						if (mf.isFile()) {
							Uri u = Uri.parse(mf.getAbsolutePath());
							v.setImageViewUri(R.id.markerPaint, u);
						} else if (path.length() > 0 && !path.contains("/")) {
							v.setImageViewUri(R.id.markerPaint, Uri.parse(getFileStreamPath(path).getAbsolutePath()));
						}
					} catch (Exception e) {
						Log.w("markerScroll", "Marker: "+e);
					}
				}
			}

			//Set note
			if (tlength > 0) {
				v.setTextViewText(id, getFormattedString(notes[thead], textStyle, typeface));
			}

			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(wid, v);
			
			// TEXT_SELECT_ stores the text's row id, which ManualUpdate and AutoUpdate match to
			// restore "Text Head". MARKER_SELECT_ is written only for database markers, because
			// photo slots lie at or beyond mids.length.
			SharedPreferences.Editor editor = settings.edit();
			if (tlength > 0) {
				editor.putInt("Text Head"+wid, thead);
				editor.putInt("TEXT_SELECT_"+wid, tids[thead]);
			}
			if (mlength > 0) {
				editor.putInt("Marker Head"+wid, mhead);
				if (mhead < mids.length) {
					editor.putInt("MARKER_SELECT_"+wid, mids[mhead]);
				}
			}
			editor.commit();
			// The next vertical scroll on the note now shown starts from its beginning.
			new_note = true;
		}
		
		/**
		 * Styles the whole string with one style span and one font-family span. textStyle 0 gives
		 * normal weight and any other value bold; typeface 0 gives "normal", 1 "monospace", and
		 * anything else "serif". AutoUpdate's defaults, Typeface.NORMAL and Typeface.BOLD, are 0
		 * and 1, so they give the normal family in bold.
		 */
		private SpannableString getFormattedString(String note, int textStyle, int typeface) {
			//Setup string
			int nl = note.length();
			SpannableString s = new SpannableString(note);
			
			//Style
			if (textStyle == 0) {
				//Normal
				s.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0, nl, 0);
			} else {
				//Bold
				s.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, nl, 0);
			}
			
			//Font
			if (typeface == 0) {
				//Normal
				s.setSpan(new TypefaceSpan("normal"), 0, nl, 0);
			} else if (typeface == 1) {
				//Monospace
				s.setSpan(new TypefaceSpan("monospace"), 0, nl, 0);
			} else {
				//Serif
				s.setSpan(new TypefaceSpan("serif"), 0, nl, 0);
			}
			
			return s;
		}
	}
}
