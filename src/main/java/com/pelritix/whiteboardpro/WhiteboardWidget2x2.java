/*
 * Runs a 2x2 home-screen widget that shows the current text note over a board image, a border
 * image and the current marker drawing or photo. Broadcasts are turned into intents for the nested
 * IntentService. The service reads a note row and its markers, texts, photos and audio from
 * WhiteboardDb and the "WhiteboardPro" preferences, builds RemoteViews in updateViews and pushes
 * them through AppWidgetManager. The arrow buttons carry the built arrays in their intents, so
 * scroll and scrollBoard work on the data captured at the last build. They also share state
 * through the static view map rv, the flags scroll_update and new_note, and the per-widget "Marker
 * Head", "Text Head" and "Note Head" preference indices.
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

public class WhiteboardWidget2x2 extends AppWidgetProvider {
	/**
	 * Passed to the IntentService constructor as its worker name, and also used as a log tag.
	 */
	static final String UPDATE_SERVICE = "WhiteboardWidget2x2$UpdateService";
	/**
	 * Size code for this widget. It is passed to createNote, DrawBoard and DrawBorder, and is sent
	 * as the "wsize" extra to every activity launched from the widget.
	 */
	static final int WIDGET_SIZE = 22;
	static final int DEFAULT_BOARD = R.drawable.widget_bkg;
	static final int TOP_LAYOUT = R.layout.widget;
	static final int BOTTOM_LAYOUT = R.layout.widget_bottom;
	/**
	 * Last views built by updateViews for each widget id. The scroll handlers change only the text
	 * or marker in a cached entry and push it again. When an id has no entry, they rebuild it
	 * through ManualUpdate first.
	 */
	public static Map<Integer, RemoteViews> rv = new HashMap<Integer, RemoteViews>();
	/**
	 * Set by scroll() before a rebuild so that updateViews restores the stored character offset
	 * "Note Head". updateViews clears it after using it once.
	 */
	public static boolean scroll_update = false;
	/**
	 * Set whenever the widget's content may have changed. The next scroll() then restarts from
	 * character 0 instead of the stored offset.
	 */
	public static boolean new_note = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// A manual refresh request for one widget. Setting new_note first makes the next vertical
		// scroll start at the top of the refreshed text.
		if (action.equals("com.pelritix.whiteboardpro.UPDATE_WIDGET")) {
			int wid = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (wid != AppWidgetManager.INVALID_APPWIDGET_ID) {
				new_note = true;
				Intent i = new Intent(context, UpdateService.class);
				i.setAction("com.pelritix.whiteboardpro.MANUAL");
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				context.startService(i);
			}
		} else if (action.equals("com.pelritix.whiteboardpro.HIDE_WIDGET")) {
			int wid = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (wid != AppWidgetManager.INVALID_APPWIDGET_ID) {
				Intent i = new Intent(context, UpdateService.class);
				i.setAction("com.pelritix.whiteboardpro.HIDE");
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				context.startService(i);
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else {
			// Any other action, such as the standard update broadcast, goes to AppWidgetProvider,
			// which dispatches it to onUpdate or onDeleted.
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onDeleted(Context context, int[] id) {
		// One database connection serves every id in the array and is closed after the loop.
		WhiteboardDb db = new WhiteboardDb(context);
		db.open();
		for (int i = 0; i < id.length; i++) {
			int wid = id[i];
			Cursor c = db.fetchNote(wid);
			// A widget with no note row has no board or border paths to read. The method closes
			// the cursor and database and returns here, without handling any ids that follow in
			// the array.
			if (c.getCount() == 0) {
				c.close();
				db.close();
				return;
			}
			
			String path = c.getString(c.getColumnIndexOrThrow("path"));
			String bpath = c.getString(c.getColumnIndexOrThrow("bpath"));
			// Board and border names may point to files on external storage or to internal app
			// files, matching how updateViews resolves them. Both locations are therefore cleared.
			WhiteboardUtils.deleteExternalFile(path);
			WhiteboardUtils.deleteExternalFile(bpath);
			WhiteboardUtils.deleteInternalFile(context, path);
			WhiteboardUtils.deleteInternalFile(context, bpath);
			WhiteboardUtils.deleteExternalFile("Orig_Image_" + wid + ".png");
			
			db.deleteAllPhoto(wid);
			WhiteboardPhotoFragment.deleteAllPhoto(wid);
			WhiteboardRecordFragment.deleteAllAudio(wid);
			db.deleteNote(wid);
			c.close();
			// Markers are fetched by widget id, so they can still be read after the note row
			// itself has been deleted.
			c = db.fetchAllMarker(wid);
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
			
			SharedPreferences settings = context.getSharedPreferences("WhiteboardPro", 0);
			Editor editor = settings.edit();
			// For a linked pair, the link keys are removed for both sides. If a positive size was
			// stored, the partner widget is then redrawn so it shows its own content again.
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
			
			// Clears the per-widget scroll positions and selections that the update and scroll
			// code store under this id.
			editor.remove("Note Head" + wid);
			editor.remove("Text Head" + wid);
			editor.remove("TEXT_SELECT_" + wid);
			editor.remove("Marker Head" + wid);
			editor.remove("MARKER_SELECT_" + wid);
			editor.remove("GLOBAL_EDIT_" + wid);
			editor.commit();

			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager nm = (NotificationManager) context.getSystemService(ns);
			// Cancels the notification posted under the id wid + 2.
			nm.cancel(wid + 2);
		}
		db.close();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager mgr,
			int[] appWidgetIds) {
		WhiteboardDb db = null;
		Cursor c = null;
		try {
			db = new WhiteboardDb(context);
			db.open();
			// Only the first id is queried. The query only confirms that the database can be read
			// before the service is started for all ids.
			c = db.fetchNote(appWidgetIds[0]);
		} catch (SQLiteException e) {
			Log.w(UPDATE_SERVICE, e.getMessage());
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
			// The cursor itself is discarded, so the query only checks that the database opens;
			// on an error this update is skipped and the next one tries again.
			return;
		}
		c.close();
		db.close();
		// The ids are refreshed, so the next vertical scroll starts at the top of the text.
		new_note = true;
		Intent intent = new Intent(context, UpdateService.class);
		intent.setAction("com.pelritix.whiteboardpro.AUTO");
		intent.putExtra("com.pelritix.whiteboardpro.ids", appWidgetIds);
		context.startService(intent);
	}

	/**
	 * Service to perform Widget Updates.
	 */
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
			String action = intent.getAction();
			Bundle extras = intent.getExtras();

			if (action.equals("com.pelritix.whiteboardpro.MANUAL")) {
				// A missing id defaults to 0 here, unlike onReceive, which checks for
				// INVALID_APPWIDGET_ID.
				int wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
				ManualUpdate(wid);
			} else if (action.equals("com.pelritix.whiteboardpro.AUTO")) {
				int[] appWidgetIds = extras.getIntArray("com.pelritix.whiteboardpro.ids");
				AutoUpdate(appWidgetIds);
			} else if (action.equals("com.pelritix.whiteboardpro.HIDE")) {
				int wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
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
		 * Manually updates the widget with all fetched inputs.
		 */
		private void ManualUpdate(int wid) {
			int color;
			float size;
			int pref;
			int top;
			int homeEdit;
			String path;
			String bpath;
			String[] notes;
			int[] tids;
			int scroll;
			int scroll_amount;
			int scrollBy;
			String bullet;
			int textAlign;
			int enableSpeak;
			int enableAudio;
			int typeface;
			int textStyle;
			String[] mpath;
			int[] mids;
			String alarm;
			AppWidgetManager manager;

			WhiteboardDb db = new WhiteboardDb(this);
			db.open();
			Cursor c = db.fetchNote(wid);
			// With no note row nothing is drawn. The widget keeps whatever it showed before, and
			// only a toast is shown.
			if (c.getCount() == 0) {
				Toast.makeText(this, "Error M - Please save again.", Toast.LENGTH_LONG).show();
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
				bullet = c.getString(c.getColumnIndexOrThrow("note_backup"));
				textAlign = c.getInt(c.getColumnIndexOrThrow("text_align"));
				enableSpeak = c.getInt(c.getColumnIndexOrThrow("enable_speak"));
				enableAudio = c.getInt(c.getColumnIndexOrThrow("enableAudio"));
				typeface = c.getInt(c.getColumnIndexOrThrow("typeface"));
				textStyle = c.getInt(c.getColumnIndexOrThrow("text_style"));
				alarm = c.getString(c.getColumnIndexOrThrow("alarm"));

				c.close();
				SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
				// Link resolution example: with LINK_WID_5=9, LINK_WSIZE_5=22 and LINK_PRIMARY_5
				// false, wid_use becomes 9. Markers, texts, photos and audio are then read from
				// widget 9, while head keys are written under 5 and the views are sent to widget
				// 5.
				int link_wid = settings.getInt("LINK_WID_" + wid, -1);
				int wid_use = wid;
				if (link_wid > -1) {
					int link_wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
					if (link_wsize > 0) {
						boolean link_primary = settings.getBoolean("LINK_PRIMARY_" + wid, false);
						if (!link_primary) {
							wid_use = link_wid;
						}
					}
				}
				// Photo directories are listed before the marker array is sized. mpath holds the
				// drawn markers first and then the photo names, while mids covers only the drawn
				// markers, so photo entries have no row id.
				File[] photo = WhiteboardPhotoFragment.getPhotoDirs(wid_use);
				long time_max = 0;
				c = db.fetchAllMarker(wid_use);
				c.moveToFirst();
				int ml = c.getCount();
				mpath = new String[ml + photo.length];
				mids = new int[ml];
				int index = 0;
				while (!c.isAfterLast()) {
					int mid = c.getInt(c.getColumnIndexOrThrow("_id"));
					String n = c.getString(c.getColumnIndexOrThrow("mpath"));
					// Alarm strings from the note, every marker, every text, every audio file and
					// every photo are concatenated. updateViews only checks whether the result is
					// non-empty when deciding to show the alarm icon.
					alarm += c.getString(c.getColumnIndexOrThrow("alarm"));
					long time = c.getLong(c.getColumnIndexOrThrow("lastEdit"));
					// "Marker Head" ends up pointing at the most recently edited entry, and photos
					// compete with markers for the same maximum. Example: markers edited at 100
					// and 300 and a photo at 200 give head 1. If no time exceeds 0, the stored
					// head keeps its old value.
					if (time > time_max) {
						Editor editor = settings.edit();
						editor.putInt("Marker Head" + wid, index);
						editor.commit();
						time_max = time;
					}
					mpath[index] = n;
					mids[index] = mid;
					c.moveToNext();
					index++;
				}
				c.close();
				c = db.fetchAllText(wid_use);
				c.moveToFirst();
				int tl = c.getCount();
				notes = new String[tl];
				tids = new int[tl];
				// TEXT_SELECT_ holds a text row id, not a position. The loop converts it to the
				// row's index in notes and stores that as "Text Head". If the id is not found, the
				// old head is kept.
				int openText = settings.getInt("TEXT_SELECT_" + wid_use, 0);
				index = 0;
				while (!c.isAfterLast()) {
					int tid = c.getInt(c.getColumnIndexOrThrow("_id"));
					String n = c.getString(c.getColumnIndexOrThrow("body"));
					alarm += c.getString(c.getColumnIndexOrThrow("alarm"));
					if (tid == openText) {
						Editor editor = settings.edit();
						editor.putInt("Text Head" + wid, index);
						editor.commit();
					}
					notes[index] = n;
					tids[index] = tid;
					c.moveToNext();
					index++;
				}
				c.close();
				// The database is closed before the file-system listings, which do not need it.
				db.close();
				File[] audio = WhiteboardRecordFragment.getAudioFiles(wid_use);
				for (index = 0; index < audio.length; index++) {
					alarm += WhiteboardRecordFragment.getAudioAlarm(audio[index].getName());
				}
				for (index = 0; index < photo.length; index++) {
					alarm += WhiteboardPhotoFragment.getPhotoAlarm(photo[index].getName());
					mpath[index + ml] = photo[index].getName();
					long time = WhiteboardPhotoFragment.getPhotoTime(photo[index].getName());
					if (time > time_max) {
						Editor editor = settings.edit();
						editor.putInt("Marker Head" + wid, index + ml);
						editor.commit();
						time_max = time;
					}
				}
				manager = AppWidgetManager.getInstance(this);
				// Views are sent to the widget's own id even when the content came from a linked
				// widget.
				manager.updateAppWidget(wid, updateViews(this, wid, wid_use, notes, tids, color, size, pref, homeEdit, top, scroll, scroll_amount, scrollBy, bullet, textAlign, enableSpeak, enableAudio, typeface, textStyle, mpath, mids, path, bpath, alarm));
			}
		}

		/**
		 * Updates the widgets with all fetched inputs, creating a new note
		 * for any widget that doesn't have one yet.
		 */
		private void AutoUpdate(int[] appWidgetIds) {

			int N = appWidgetIds.length;
			RemoteViews views;
			int color;
			float size;
			int pref;
			int top;
			int homeEdit;
			String path;
			String bpath;
			String[] notes;
			int[] tids;
			int scroll;
			int scroll_amount;
			int scrollBy;
			String bullet;
			int textAlign;
			int enableSpeak;
			int enableAudio;
			int typeface;
			int textStyle;
			String[] mpath;
			int[] mids;
			String alarm;
			// One manager and one database connection are reused for all ids in the batch. The
			// database is closed after the loop.
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			WhiteboardDb db = new WhiteboardDb(this);
			db.open();

			for (int i = 0; i < N; i++) {
				int appWidgetId = appWidgetIds[i];
				// Values are reset for each widget. They are used as they stand when a note is
				// created here but no settings file or screen size is available.
				color = Color.BLACK;
				size = 14;
				pref = 0;
				top = 0;
				homeEdit = 0;
				path = "";
				bpath = "";
				scroll = 0;
				scroll_amount = 30;
				scrollBy = 0;
				bullet = "\u2022";
				textAlign = 0;
				enableSpeak = 0;
				enableAudio = 0;
				typeface = 0;
				textStyle = 1;
				alarm = "";

				Cursor c = db.fetchNote(appWidgetId);
				int wid_use = appWidgetId;

				SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
				int width = settings.getInt("Width", 0);
				int height = settings.getInt("Height", 0);

				if (c.getCount() == 0) {
					// A widget seen for the first time gets a note row and one text row whose body
					// is the app name followed by the tap-to-edit hint.
					db.createNote(appWidgetId, WIDGET_SIZE);
					long tid = db.createText(appWidgetId, 0, "New Text");
					db.updateTextNote((int) tid, getString(R.string.app_name) + "\n\n" + getString(R.string.tap_to_edit), System.currentTimeMillis());
					// Creates a ".nomedia" marker in the app folder on external storage, which
					// tells media scanners to skip it. A failure is only printed, and the update
					// goes on.
					File external = Environment.getExternalStorageDirectory();
					String folder = external + "/WhiteboardPro/";
					String full = folder + ".nomedia";
					try {
						(new File(full)).createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
					File[] files = WhiteboardUtils.getSettingsDir().listFiles();
					if (files == null)
						files = new File[0];
					// Saved settings are applied only when a settings file exists and the stored
					// screen Width and Height are positive. Both dimensions are needed to draw the
					// board and border images. Only the first file listed is used.
					if (files.length > 0 && width > 0 && height > 0) {
						HashMap<String, String> map = SettingsGeneralFrag.getSettingsMap(files[0].getName());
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

						int wid = appWidgetId;
						// The board and border are drawn at the stored screen size and saved. The
						// returned names become path and bpath and are written to the note row
						// further down.
						DrawBoard board = new DrawBoard(this, width, height, WIDGET_SIZE, boardColor, boardAlpha, borderRadius, null);
						path = board.save(wid, path);
						DrawBorder border = new DrawBorder(this, width, height, WIDGET_SIZE, borderColor, borderAlpha, borderRadius, borderThickness);
						bpath = border.save(wid, bpath);
						// updateNote is called with the float size and then with the int color.
						// These are two different overloads, chosen by the argument type.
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
						db.updateBoardPath(wid, path);
						db.updateBorderPath(wid, bpath);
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
					bullet = c.getString(c.getColumnIndexOrThrow("note_backup"));
					textAlign = c.getInt(c.getColumnIndexOrThrow("text_align"));
					enableSpeak = c.getInt(c.getColumnIndexOrThrow("enable_speak"));
					enableAudio = c.getInt(c.getColumnIndexOrThrow("enableAudio"));
					typeface = c.getInt(c.getColumnIndexOrThrow("typeface"));
					textStyle = c.getInt(c.getColumnIndexOrThrow("text_style"));
					alarm += c.getString(c.getColumnIndexOrThrow("alarm"));
					// Linked widgets are resolved only for existing notes. A newly created note
					// always reads its own id.
					int link_wid = settings.getInt("LINK_WID_" + appWidgetId, -1);
					if (link_wid > -1) {
						int link_wsize = settings.getInt("LINK_WSIZE_" + appWidgetId, 0);
						if (link_wsize > 0) {
							boolean link_primary = settings.getBoolean("LINK_PRIMARY_" + appWidgetId, false);
							if (!link_primary) {
								wid_use = link_wid;
							}
						}
					}
				}

				// The note cursor is closed in both branches. From here the gathering of markers,
				// texts, audio and photos matches ManualUpdate, with appWidgetId as the key for
				// the head values.
				c.close();
				File[] photo = WhiteboardPhotoFragment.getPhotoDirs(wid_use);
				long time_max = 0;
				c = db.fetchAllMarker(wid_use);
				c.moveToFirst();
				int ml = c.getCount();
				mpath = new String[ml + photo.length];
				mids = new int[ml];
				int index = 0;
				while (!c.isAfterLast()) {
					int mid = c.getInt(c.getColumnIndexOrThrow("_id"));
					String n = c.getString(c.getColumnIndexOrThrow("mpath"));
					alarm += c.getString(c.getColumnIndexOrThrow("alarm"));
					long time = c.getLong(c.getColumnIndexOrThrow("lastEdit"));
					if (time > time_max) {
						Editor editor = settings.edit();
						editor.putInt("Marker Head" + appWidgetId, index);
						editor.commit();
						time_max = time;
					}
					mpath[index] = n;
					mids[index] = mid;
					c.moveToNext();
					index++;
				}
				c.close();
				c = db.fetchAllText(wid_use);
				c.moveToFirst();
				int tl = c.getCount();
				notes = new String[tl];
				tids = new int[tl];
				int openText = settings.getInt("TEXT_SELECT_" + wid_use, 0);
				index = 0;
				while (!c.isAfterLast()) {
					int tid = c.getInt(c.getColumnIndexOrThrow("_id"));
					String n = c.getString(c.getColumnIndexOrThrow("body"));
					alarm += c.getString(c.getColumnIndexOrThrow("alarm"));
					if (tid == openText) {
						Editor editor = settings.edit();
						editor.putInt("Text Head" + appWidgetId, index);
						editor.commit();
					}
					notes[index] = n;
					tids[index] = tid;
					c.moveToNext();
					index++;
				}
				c.close();
				File[] audio = WhiteboardRecordFragment.getAudioFiles(wid_use);
				for (index = 0; index < audio.length; index++) {
					alarm += WhiteboardRecordFragment.getAudioAlarm(audio[index].getName());
				}
				for (index = 0; index < photo.length; index++) {
					alarm += WhiteboardPhotoFragment.getPhotoAlarm(photo[index].getName());
					mpath[index + ml] = photo[index].getName();
					long time = WhiteboardPhotoFragment.getPhotoTime(photo[index].getName());
					if (time > time_max) {
						Editor editor = settings.edit();
						editor.putInt("Marker Head" + appWidgetId, index + ml);
						editor.commit();
						time_max = time;
					}
				}

				views = updateViews(this, appWidgetId, wid_use, notes, tids, color, size, pref, homeEdit, top, scroll, scroll_amount, scrollBy, bullet, textAlign, enableSpeak, enableAudio, typeface, textStyle, mpath, mids, path, bpath, alarm);
				manager.updateAppWidget(appWidgetId, views);
			}
			db.close();
		}

		/**
		 * Replaces the widget with a blank background.
		 */
		private void HideUpdate(int wid) {
			RemoteViews views;
			// The blank setup is pushed twice, once per layout. Each push replaces the whole
			// widget, so the bottom layout's blank version is what remains.
			for (int i = 0; i < 2; i++) {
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
				// Using the widget id as the request code keeps one widget's launch intent from
				// replacing another's under FLAG_UPDATE_CURRENT.
				PendingIntent PI = PendingIntent.getActivity(this, wid, wi, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.widget, PI);
				AppWidgetManager manager = AppWidgetManager.getInstance(this);
				manager.updateAppWidget(wid, views);
			}
		}

		/**
		 * Builds the widget views from the fetched data.
		 * 
		 * @return the widget views
		 */
		private RemoteViews updateViews(Context context, int wid, int wid_use, String[] notes, int[] tids, int color, float size, int pref, int homeEdit, int top, int scroll, int scroll_amount, int scrollBy, String scrollDelimiter, int textAlign, int enableSpeak, int enableAudio, int typeface, int textStyle, String[] mpath, int[] mids, String path, String bpath, String alarm) {

			// Fetch the preference to determine where to launch the application to
			SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
			Intent wi;
			// With EDIT_MODE_LAYOUT off, a tap opens the combined editor, or its transparent
			// variant when homeEdit is non-zero. With it on, pref picks the classic text editor
			// (0) or the paint editor (any other value).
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
			PendingIntent PI = PendingIntent.getActivity(context, wid, wi, PendingIntent.FLAG_UPDATE_CURRENT);

			int layout;
			// top 0 uses TOP_LAYOUT; any other value uses BOTTOM_LAYOUT.
			if (top == 0)
				layout = TOP_LAYOUT;
			else
				layout = BOTTOM_LAYOUT;
			RemoteViews views = new RemoteViews(context.getPackageName(), layout);

			// Retrieves the scrolled marker paint
			String marker;
			int ml = mpath.length;
			if (ml == 0)
				marker = "";
			else {
				// A stored head past the end falls back to the first entry. Example: three entries
				// and head 5 show entry 0.
				int h = settings.getInt("Marker Head" + wid, 0);
				if (h >= ml)
					h = 0;
				marker = mpath[h];
			}

			// Retrieves the scrolled note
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
			String notePart = note;

			// Retrieves the scrolled position
			if (scroll_update) {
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

			// A name containing "/" is used as a path on its own. Otherwise it is looked up under
			// the external app directory. Each of the three images is resolved separately.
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
				// Updates the current marker
				if (marker.length() > 0 && !marker.contains(".png")) {
					File mf1 = new File(WhiteboardUtils.getPhotoDir(), marker + "/" + "photo_widget.jpeg");
					views.setViewVisibility(R.id.widget_photo, View.VISIBLE);
					views.setViewVisibility(R.id.markerPaint, View.GONE);
					views.setImageViewBitmap(R.id.widget_photo_photo, BitmapFactory.decodeFile(mf1.getAbsolutePath()));
					views.setImageViewBitmap(R.id.widget_photo_points, BitmapFactory.decodeFile(WhiteboardPhotoFragment.getPhotoWidgetPoints(new File(WhiteboardUtils.getPhotoDir(), marker)).getAbsolutePath()));
					views.setImageViewBitmap(R.id.widget_photo_drawing, BitmapFactory.decodeFile(WhiteboardPhotoFragment.getPhotoWidgetDrawing(new File(WhiteboardUtils.getPhotoDir(), marker)).getAbsolutePath()));
				} else {
					views.setViewVisibility(R.id.markerPaint, View.VISIBLE);
					views.setViewVisibility(R.id.widget_photo, View.GONE);
					// A ".png" marker is read from external storage first, then from the app's
					// internal files by bare name. An empty name hides the view. A path containing
					// "/" that is not a file leaves the image unchanged.
					if (mf.isFile()) {
						views.setImageViewBitmap(R.id.markerPaint, BitmapFactory.decodeFile(mf.getAbsolutePath()));
					} else if (marker.length() > 0 && !marker.contains("/")) {
						views.setImageViewBitmap(R.id.markerPaint, BitmapFactory.decodeFile(getFileStreamPath(marker).getAbsolutePath()));
					} else if (marker.length() == 0) {
						views.setImageViewResource(R.id.markerPaint, R.drawable.drawer_hide);
					}
				}
				
				
				// Updates the background board and border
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
				Log.w("updateViews", "Marker/Board/Border: " + e);
			}

			// Sets up the text alignment (left, right, center)
			int id;
			// textAlign 0 shows the centred view, 1 the left view and any other value the right
			// view. The chosen view id travels in the scroll intents so the handlers update the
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
			views.setTextViewText(id, getFormattedString(notePart, textStyle, typeface));
			views.setTextColor(id, color);
			views.setFloat(id, "setTextSize", size);
			views.setOnClickPendingIntent(R.id.widget, PI);
			views.setOnClickPendingIntent(R.id.button_placeholder, PI);
			// The map stores a reference to this RemoteViews object, so the button intents added
			// below are also part of the cached entry used by the scroll handlers.
			rv.put(new Integer(wid), views);

			// Handles up and down arrow scrolling of text
			int gU = 0, gD = 0, gL = 0, gR = 0, gS = 0, gA = 0;
			// Each scroll intent carries the whole notes array and the scroll settings, so
			// scroll() can act without the database. Up and down share a request code, but their
			// different actions keep them from cancelling each other under FLAG_CANCEL_CURRENT.
			if (scroll == 1) {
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

				// Sets the scrolling guidance images visible
				if (settings.getBoolean("GUIDANCE_SCROLL", false)) {
					gU = R.drawable.guidance_up;
					gD = R.drawable.guidance_down;
				}
				// A resource of 0 leaves the arrow without an image unless guidance images are
				// turned on.
				views.setInt(R.id.scrollUp, "setImageResource", gU);
				views.setInt(R.id.scrollDown, "setImageResource", gD);
			} else {
				views.setViewVisibility(R.id.scrollUp, View.INVISIBLE);
				views.setViewVisibility(R.id.scrollDown, View.INVISIBLE);
			}

			// Launches Speech-To-Text activity
			if (enableSpeak == 1) {
				Intent speak = new Intent(context, VoiceRecognition.class);
				speak.setAction("com.pelritix.whiteboardpro.SPEAK");
				speak.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				speak.putExtra("com.pelritix.whiteboardpro.wid_use", wid_use);
				speak.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
				speak.putExtra("com.pelritix.whiteboardpro.note", note);
				PendingIntent speakPI = PendingIntent.getActivity(context, wid, speak, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.speak, speakPI);
				if (settings.getBoolean("GUIDANCE_SPEECH", false))
					gS = R.drawable.guidance_speech;
				views.setInt(R.id.speak, "setImageResource", gS);
			} else {
				views.setOnClickPendingIntent(R.id.speak, PI);
			}

			// Launches Audio Record activity
			if (enableAudio == 1) {
				Intent audio = new Intent(context, DialogActivity.class);
				audio.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				audio.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
				PendingIntent audioPI = PendingIntent.getActivity(context, wid, audio, 0);
				views.setOnClickPendingIntent(R.id.audio_note, audioPI);
				if (settings.getBoolean("GUIDANCE_AUDIO", false))
					gA = R.drawable.guidance_record;
				views.setInt(R.id.audio_note, "setImageResource", gA);
			} else {
				views.setOnClickPendingIntent(R.id.audio_note, PI);
			}
			
			// The saved-audio icon depends on the audio files of wid_use and is shown by default
			// unless AUDIO_ICON is false.
			if (settings.getBoolean("AUDIO_ICON", true) && WhiteboardRecordFragment.getAudioFiles(wid_use).length > 0) {
				views.setViewVisibility(R.id.audio_note_saved, View.VISIBLE);
			} else {
				views.setViewVisibility(R.id.audio_note_saved, View.GONE);
			}

			// Any non-empty concatenated alarm string shows the alarm icon, unless ALARM_ICON is
			// false.
			if (alarm.length() > 0) {
				if (settings.getBoolean("ALARM_ICON", true)) {
					views.setViewVisibility(R.id.alarm_active, View.VISIBLE);
				} else {
					views.setViewVisibility(R.id.alarm_active, View.GONE);
				}
			} else {
				views.setViewVisibility(R.id.alarm_active, View.GONE);
			}
			
			// Handles left and right arrow scrolling of marker images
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

			if (settings.getBoolean("GUIDANCE_MARKER", false)) {
				gL = R.drawable.guidance_left;
				gR = R.drawable.guidance_right;
			}

			views.setInt(R.id.scrollLeft, "setImageResource", gL);
			views.setInt(R.id.scrollRight, "setImageResource", gR);

			return views;
		}

		/**
		 * Handles upwards and downwards text scrolling.
		 */
		private void scroll(Intent intent) {
			Bundle extras = intent.getExtras();
			int wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			int id = extras.getInt("com.pelritix.whiteboardpro.id");
			String note[] = extras.getStringArray("com.pelritix.whiteboardpro.notes");
			int scroll_amount = extras.getInt("com.pelritix.whiteboardpro.amount");
			int scrollBy = extras.getInt("com.pelritix.whiteboardpro.by");
			String scrollDelimiter = extras.getString("com.pelritix.whiteboardpro.delimiter");
			int dir = extras.getInt("com.pelritix.whiteboardpro.dir");
			int textStyle = extras.getInt("com.pelritix.whiteboardpro.textStyle");
			int typeface = extras.getInt("com.pelritix.whiteboardpro.typeface");
			RemoteViews v;

			// With no text rows there is nothing to scroll, and the cached view is left unchanged.
			if (note.length == 0)
				return;

			// The delimiter setting stores the token "NL" to stand for a newline.
			if (scrollDelimiter.equals("NL"))
				scrollDelimiter = "\n";
			// When the cached views are missing, the widget is rebuilt first. Setting
			// scroll_update makes that rebuild show the stored offset, and the cached entry it
			// creates is then used below.
			if (!rv.containsKey(wid)) {
				scroll_update = true;
				ManualUpdate(wid);
			}

			SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
			int head = settings.getInt("Note Head" + wid, 0);
			int head_text = settings.getInt("Text Head" + wid, 0);
			// "Text Head" is the index of the shown note in the notes array carried by this
			// intent; a stored index past the end falls back to 0.
			if (head_text >= note.length)
				head_text = 0;
			String n = note[head_text];
			int nl = n.length();
			// After a refresh or a horizontal step, scrolling restarts from the top of the note.
			if (new_note) {
				head = 0;
				new_note = false;
			}

			// Character mode moves the offset by scroll_amount. Example: offset 0, amount 30 and a
			// 20-character note scrolling down give 30, which is clamped to 20 and shows empty
			// text.
			if (scrollBy == 0) {
				if (dir == 0)
					head -= scroll_amount;
				else
					head += scroll_amount;
			} else {
				if (dir == 0) {
					// Moves "backwards" to the last non-moved delimiter
					if (scrollDelimiter.equals("\n") && head > 0)
						head--;
					// Backward example for "a\nb\nc" at offset 4 with a newline delimiter: the
					// offset drops to 3, the last newline in "a\nb" is at 1, and the increment
					// below moves to 2, which shows "b\nc".
					int h = n.substring(0, head).lastIndexOf(scrollDelimiter);

					// Resets the head if no delimiter is found
					if (h != -1)
						head = h;
					else
						head = 0;
				} else {
					// Moves "forwards" to the next delimiter
					int h = -1;
					// The search starts one past the current offset, so a delimiter at the offset
					// itself is skipped. Example for "a\nb\nc" at 0: the newline is found at 0 of
					// the rest, the offset becomes 1, and the newline step makes it 2. If no
					// delimiter follows, the offset goes past the end and the text becomes empty.
					if (head < nl)
						h = n.substring(head + 1, nl).indexOf(scrollDelimiter);
					if (h != -1)
						head += h + 1;
					else
						head = nl + 1;
				}
				// For newline delimiting, this step places the offset after the newline so the
				// shown text does not start with a blank line. Offset 0 is left at the start.
				if (scrollDelimiter.equals("\n") && head != 0)
					head++;
			}
			// The stored offset always ends in the range 0 to nl. An offset equal to nl shows
			// empty text.
			if (head < 0) {
				head = 0;
				n = n.substring(head, nl);
			} else if (head >= nl) {
				head = nl;
				n = "";
			} else
				n = n.substring(head, nl);

			// Only the text of the cached views changes. Images and button intents stay as the
			// last build left them.
			v = rv.get(new Integer(wid));
			v.setTextViewText(id, getFormattedString(n, textStyle, typeface));
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(wid, v);
			Editor editor = settings.edit();
			editor.putInt("Note Head" + wid, head);
			editor.commit();
		}

		/**
		 * Handles left and right scrolling of marker images.
		 */
		private void scrollBoard(Intent intent) {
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
			RemoteViews v;

			if (!rv.containsKey(wid))
				ManualUpdate(wid);

			SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
			Editor editor;
			int thead = settings.getInt("Text Head" + wid, 0);
			int mhead = settings.getInt("Marker Head" + wid, 0);
			int tlength = notes.length;
			int mlength = mpath.length;

			// The text and marker heads wrap around. Example: three texts at index 0 moving left
			// go to 2, and at index 2 moving right go to 0. A stored text head beyond the array
			// also jumps to the last entry.
			if (dir == 0) {
				if (--thead < 0 || thead >= tlength)
					thead = tlength - 1;
				if (--mhead < 0)
					mhead = mlength - 1;
			} else {
				if (++thead >= tlength)
					thead = 0;
				if (++mhead >= mlength)
					mhead = 0;
			}
			// The views come from the cache, which the rebuild above fills if it was empty.
			v = rv.get(new Integer(wid));

			if (mlength > 0) {
				String path = mpath[mhead];
				String mExt = WhiteboardUtils.getExternalDir();
				if (path.contains("/"))
					mExt = "";
				File mf = new File(mExt, path);
				// Photo entries are shown through file URIs for the three photo layers rather than
				// decoded bitmaps.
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
						if (mf.isFile()) {
							Uri u = Uri.parse(mf.getAbsolutePath());
							v.setImageViewUri(R.id.markerPaint, u);
						} else if (path.length() > 0 && !path.contains("/"))
							v.setImageViewUri(R.id.markerPaint, Uri.parse(getFileStreamPath(path).getAbsolutePath()));
					} catch (Exception e) {
						Log.w("markerScroll", "Marker: " + e);
					}
				}
			}
			if (tlength > 0)
				v.setTextViewText(id, getFormattedString(notes[thead], textStyle, typeface));
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(wid, v);
			editor = settings.edit();
			if (tlength > 0) {
				editor.putInt("Text Head" + wid, thead);
				// Storing the text row id lets the next rebuild find the same text again, even if
				// row positions change.
				editor.putInt("TEXT_SELECT_" + wid, tids[thead]);
			}
			if (mlength > 0) {
				editor.putInt("Marker Head" + wid, mhead);
				// Photo entries sit past the end of mids and have no row id, so only drawn markers
				// record a MARKER_SELECT_ value.
				if (mhead < mids.length)
					editor.putInt("MARKER_SELECT_" + wid, mids[mhead]);
			}
			editor.commit();
			// A new text may now be shown, so the next vertical scroll starts at its top.
			new_note = true;
		}

		/**
		 * Applies the text style and typeface to a string.
		 */
		private SpannableString getFormattedString(String note, int textStyle, int typeface) {
			int nl = note.length();
			SpannableString s = new SpannableString(note);
			// textStyle 0 gives normal weight and any other value bold. The spans cover the whole
			// string, and an empty string gets zero-length spans.
			if (textStyle == 0)
				s.setSpan(new StyleSpan(Typeface.NORMAL), 0, nl, 0);
			else
				s.setSpan(new StyleSpan(Typeface.BOLD), 0, nl, 0);
			// typeface 0 maps to the "normal" family, 1 to "monospace" and any other value to
			// "serif".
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
