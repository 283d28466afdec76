/*
 * Runs a home-screen note widget: broadcasts reaching the provider become intents for a background
 * IntentService, which reads the note, its markers, text notes, photos and audio from the database
 * and storage and builds RemoteViews for the widget. Each built view is cached in the static rv
 * map by widget id, so later scroll taps can change just the text or image and push the same view
 * again; a scroll with no cached view rebuilds it first. Scroll positions are kept in the
 * "WhiteboardPro" preferences under keys ending in the widget id, and the static flags new_note
 * and scroll_update carry one-shot signals from a refresh to the next scroll or rebuild. Deleting
 * a widget removes its files, rows, preference keys and notification.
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
 * The widget provider.
 */
public class WhiteboardWidget3x2 extends AppWidgetProvider {

	// Last built views for each widget
	public static Map<Integer, RemoteViews> rv = new HashMap<Integer, RemoteViews>();
	// Flag to restore scrolled marker and text on widget refresh
	public static boolean scroll_update = false;
	// Flag to reset the text scroll position on the next scroll
	public static boolean new_note = false;

	/**
	 * Sent as the wsize extra to every activity this widget launches, and used to create the note
	 * row and to draw its board and border.
	 */
	static final int WIDGET_SIZE = 32;
	/**
	 * Names the IntentService worker thread and serves as the log tag when onUpdate cannot open
	 * the database.
	 */
	static final String UPDATE_SERVICE = "WhiteboardWidget3x2$UpdateService";
	/**
	 * Layout used when the note's top column is 0; any other value selects BOTTOM_LAYOUT.
	 */
	static final int TOP_LAYOUT = R.layout.widget;
	static final int BOTTOM_LAYOUT = R.layout.widget_bottom;
	/**
	 * Shown as the board only when both the board path and the border path are empty strings.
	 */
	static final int DEFAULT_BOARD = R.drawable.widget_bkg;

	/**
	 * Handles three actions here and passes every other one to the platform's provider dispatch,
	 * which calls onUpdate. A deletion is handled here by wrapping the one id in an array and
	 * calling onDeleted directly.
	 */
	@SuppressWarnings({ "deprecation" })
	public void onReceive (Context context, Intent intent) {
		String action = intent.getAction(); 
		// Manual marker refresh 
		if (action.equals("com.pelritix.whiteboardpro.UPDATE_WIDGET")) {
			// A missing id defaults to 0, which equals INVALID_APPWIDGET_ID, so broadcasts without
			// an id are dropped.
			int wid = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			if (wid != AppWidgetManager.INVALID_APPWIDGET_ID) {
				// Makes the next up/down scroll start from the top of the note instead of the
				// stored Note Head offset.
				new_note = true;
				Intent i = new Intent(context, UpdateService.class);
				i.setAction("com.pelritix.whiteboardpro.MANUAL");
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				// The database and bitmap work runs on the IntentService worker thread rather than
				// in the broadcast.
				context.startService(i);
			}
		// Hide widget marker and temporarily disable widget
		} else if (action.equals("com.pelritix.whiteboardpro.HIDE_WIDGET")) {
			int wid = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			if (wid != AppWidgetManager.INVALID_APPWIDGET_ID) {
				Intent i = new Intent(context, UpdateService.class);
				i.setAction("com.pelritix.whiteboardpro.HIDE");
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				context.startService(i);	
			}
		// On delete - clean up widget resources
		} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				// A one-element array lets the multi-id loop in onDeleted handle the single
				// deleted widget.
				final int[] appWidgetIds = new int[]{appWidgetId};
				this.onDeleted(context, appWidgetIds);
			}
		} else {
			super.onReceive(context, intent);              
		}   
	}

	// Delete all resources associated with widget
	@SuppressWarnings("resource")
	public void onDeleted (Context context, int[] id) {
		Cursor c;

		WhiteboardDb db = new WhiteboardDb(context);
		db.open(); 
		for (int i = 0; i < id.length; i++) {
			int wid = id[i];
			c = db.fetchNote(wid);
			// Error 
			if (c.getCount() == 0) {
				c.close();
				db.close();
				return;
			}
			// Board and border paths may be bare file names or full paths, so each is deleted from
			// both external and internal storage, matching the two places updateViews reads them
			// from.
			String path = c.getString(
					c.getColumnIndexOrThrow("path"));
			String bpath = c.getString(
					c.getColumnIndexOrThrow("bpath"));
			WhiteboardUtils.deleteExternalFile(path);
			WhiteboardUtils.deleteExternalFile(bpath);
			WhiteboardUtils.deleteInternalFile(context, path);
			WhiteboardUtils.deleteInternalFile(context, bpath);
			WhiteboardUtils.deleteExternalFile(
					"Orig_Image_" + wid + ".png");
			// Delete photo database entries
			db.deleteAllPhoto(wid);
			// Delete photo resources
			WhiteboardPhotoFragment.deleteAllPhoto(wid);
			// Audio resources
			WhiteboardRecordFragment.deleteAllAudio(wid);
			// Main database entry
			db.deleteNote(wid);	
			c.close();
			// Marker rows sit in their own table keyed by widget id, so they are still found after
			// the note row is deleted.
			c = db.fetchAllMarker(wid);
			c.moveToFirst();
			// Each marker image may be in either storage location, so both deletions are tried
			// before the rows go.
			while (!c.isAfterLast()) {
				String mpath = c.getString(
						c.getColumnIndexOrThrow("mpath"));
				WhiteboardUtils.deleteExternalFile(mpath);
				WhiteboardUtils.deleteInternalFile(context, mpath);
				c.moveToNext();
			} 
			db.deleteAllMarker(wid);
			db.deleteALLChecklist(wid);
			db.deleteAllText(wid);
			c.close();
			// Delete preferences
			SharedPreferences settings = context.getSharedPreferences(
					"WhiteboardPro", 0);
			SharedPreferences.Editor editor = settings.edit();
			// The LINK_ keys pair two widgets; removing both sides' keys means the surviving
			// partner no longer reads its content through this widget.
			int link_wid = settings.getInt("LINK_WID_" + wid, -1);
			if (link_wid > -1) {
				int link_wsize = 
						settings.getInt("LINK_WSIZE_" + wid, 0);
				editor.remove("LINK_WID_" + wid);
				editor.remove("LINK_WID_" + link_wid);
				editor.remove("LINK_WSIZE_" + wid);
				editor.remove("LINK_WSIZE_" + link_wid);
				editor.remove("LINK_PRIMARY_" + wid);
				editor.remove("LINK_PRIMARY_" + link_wid);
				// Update remaining linked widget
				if (link_wsize > 0)
					WhiteboardUtils.updateWidgets(context, link_wid, link_wsize);
			}
			editor.remove("Note Head" + wid);
			editor.remove("Text Head" + wid);
			editor.remove("TEXT_SELECT_" + wid);
			editor.remove("Marker Head" + wid);
			editor.remove("MARKER_SELECT_" + wid);
			editor.remove("GLOBAL_EDIT_" + wid);
			// commit writes the removals synchronously before the notification is cancelled.
			editor.commit();
			// Cancel notifications 
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager nm;
			nm = (NotificationManager) context.getSystemService(ns);
			// The notification for a widget is kept under its id plus 2; for widget 15 this
			// cancels notification 17.
			nm.cancel(wid + 2);
		}
		db.close();
	}

	@SuppressWarnings("resource")
	public void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds) {
		WhiteboardDb db = null;
		Cursor c;
		try {
			db = new WhiteboardDb(context);
			db.open();  
			// The cursor's content is not used here; a successful query only shows the database
			// can be read.
			c = db.fetchNote(appWidgetIds[0]);
		} catch (SQLiteException e) {
			Log.w(UPDATE_SERVICE, e.getMessage());
			if (db != null)
				db.close();
			// The next widget update tries the open again.
			return;
		} 

		c.close();
		db.close();

		// auto refresh marker 
		new_note = true;
		Intent i = new Intent(context, UpdateService.class);
		i.setAction("com.pelritix.whiteboardpro.AUTO");
		i.putExtra("com.pelritix.whiteboardpro.ids", appWidgetIds);
		context.startService(i);	
	}

	// Service to update all widget markers 
	public static class UpdateService extends IntentService {

		/**
		 * The string names the worker thread the IntentService uses.
		 */
		public UpdateService() {
			super(UPDATE_SERVICE);
		}

		@Override
		public void onCreate() {
			super.onCreate();              
		}

		/**
		 * Requests are handled one at a time on the worker thread, so a scroll never runs while
		 * another request is building the same widget's views in this service.
		 */
		@Override
		public void onHandleIntent(Intent intent) {
			String action = intent.getAction();
			Bundle e = intent.getExtras();

			if (action.equals("com.pelritix.whiteboardpro.MANUAL")) {
				// Manual widget refresh 
				int wid = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
				ManualUpdate(wid);

			} else if (action.equals("com.pelritix.whiteboardpro.AUTO")) {
				// Marker change update
				int[] appWidgetIds = e.getIntArray(
						"com.pelritix.whiteboardpro.ids");
				AutoUpdate(appWidgetIds);

			} else if (action.equals("com.pelritix.whiteboardpro.HIDE")) {
				// Hide widget marker and temporarily disable widget
				int wid = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
				HideUpdate(wid);

			} else if (action.equals("com.pelritix.whiteboardpro.SCROLLLEFT") ||
					action.equals("com.pelritix.whiteboardpro.SCROLLRIGHT")) {
				// Scroll board left/right	
				scrollBoard(intent);

			} else if (action.equals("com.pelritix.whiteboardpro.SCROLLUP") ||
					action.equals("com.pelritix.whiteboardpro.SCROLLDOWN")) {
				// Scroll text up/down 
				scroll(intent);
			}
		}

		// Scroll widget text
		@SuppressWarnings("resource")
		private void scroll(Intent i) {
			// Every extra here was baked into the pending intent by updateViews, so notes is the
			// text list as it was when the widget was last built.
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

			// Validation
			if (notes.length == 0) 
				return;
			// The delimiter "NL" is stored as text and turned into a real newline here before any
			// search.
			if (scrollDelimiter.equals("NL"))
				scrollDelimiter = "\n";

			// An empty rv entry means the cached view is gone; ManualUpdate rebuilds and caches
			// it, and scroll_update makes that rebuild restore the stored marker and Note Head
			// offset instead of showing the note from the start.
			if (!rv.containsKey(new Integer(wid))) {
				scroll_update = true;
				ManualUpdate(wid);
			}

			final SharedPreferences settings = 
					getSharedPreferences("WhiteboardPro", 0);
			// Note Head is a character offset into the current note; Text Head is the index of
			// which note in notes is shown.
			int head = settings.getInt("Note Head" + wid, 0);
			int tindex = settings.getInt("Text Head" + wid, 0);
			// Display first note if old select note no longer exists
			if (tindex >= notes.length)
				tindex = 0;
			// Text Head is taken from preferences, not from the intent.
			String tn = notes[tindex];
			int nl = tn.length();
			// Reset scroll
			if (new_note) {
				// A refresh or board scroll set new_note, so the old offset belongs to another
				// note and is discarded.
				head = 0;
				new_note = false;
			}

			// scrollBy 0 moves by a fixed character count: from offset 10 with amount 30,
			// scrolling up gives -20, which the bounds step below clamps to 0.
			if (scrollBy == 0) {
				// Scroll by character count
				if (dir == 0) {
					head -= scroll_amount;
				} else {
					head += scroll_amount;
				}
			} else {
				// Scroll by delimiter
				if (dir == 0) {
					// For a newline, stepping back one first skips the newline the previous down
					// scroll stepped past. Trace "ab\ncd\nef" at offset 6: head becomes 5, the
					// last newline in "ab\ncd" is at 2, and the offset step below makes it 3,
					// showing "cd\nef".
					if (scrollDelimiter.equals("\n") && head > 0)
						head--;
					// head is within 0 to the note length here because every saved value passed
					// through the bounds step below.
					int h = tn.substring(0, head).
							lastIndexOf(scrollDelimiter);
					if (h != -1) {
						head = h;
					} else {
						head = 0;
					}
				} else {
					// Find next delimiter
					int h = -1;
					// When head already equals the length there is no text after it, so h stays
					// -1. From offset 0 in "ab\ncd\nef" the search in "b\ncd\nef" finds index 1,
					// so head becomes 2, then 3 after the newline step, showing "cd\nef".
					if (head < nl)
						h = tn.substring(head + 1, nl).
								indexOf(scrollDelimiter);
					if (h != -1) {
						head += h + 1;
					} else {
						// Last part or nothing
						head = nl + 1;
					}
				}
				// Offset for newline
				if (scrollDelimiter.equals("\n") && head != 0)
					head++;
			}

			// top bounds
			String note;
			// Out-of-range offsets are pinned: with a 50-character note and head 55, the text goes
			// blank and 50 is saved, so the next up scroll searches back from the end.
			if (head < 0) {
				head = 0;
				note = tn.substring(head, nl);
			// bottom bounds
			} else if (head >= nl) {
				note = "";
				head = nl;
			// scroll up/ down
			} else {
				note = tn.substring(head, nl);
			}
			// Update note
			RemoteViews v = rv.get(new Integer(wid));
			v.setTextViewText(id, getFormattedString(
					note, textStyle, typeface));
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(wid, v);

			SharedPreferences.Editor editor = settings.edit();
			// The clamped offset is saved so the next tap continues from where this one stopped.
			editor.putInt("Note Head" + wid, head);
			editor.commit();
		}

		// Scroll widget board
		@SuppressWarnings("resource")
		private void scrollBoard(Intent i) {
			Bundle b = i.getExtras();
			int wid = b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			int id = b.getInt("com.pelritix.whiteboardpro.id");
			String[] mpath = b.getStringArray(
					"com.pelritix.whiteboardpro.mpath"); 
			int[] mids = b.getIntArray(
					"com.pelritix.whiteboardpro.mids");
			String[] notes = b.getStringArray(
					"com.pelritix.whiteboardpro.notes");
			int[] tids = b.getIntArray(
					"com.pelritix.whiteboardpro.tids");
			int dir = b.getInt("com.pelritix.whiteboardpro.dir");
			int textStyle = b.getInt(
					"com.pelritix.whiteboardpro.textStyle");
			int typeface = b.getInt("com.pelritix.whiteboardpro.typeface");

			if (!rv.containsKey(new Integer(wid)))
				ManualUpdate(wid);

			final SharedPreferences settings = 
					getSharedPreferences("WhiteboardPro", 0);
			// These indices were last written by a rebuild or a previous board scroll and may not
			// match the array lengths in this older intent.
			int thead = settings.getInt("Text Head" + wid, 0);
			int mhead = settings.getInt("Marker Head" + wid, 0);
			int tlength = notes.length;
			int mlength = mpath.length;

			// Scroll left
			if (dir == 0) {
				// Stepping left from the first note wraps to the last: with 3 notes, index 0
				// becomes 2. A stored index past the end also jumps to the last note. With no
				// notes the index becomes -1, which is never used because every text step below
				// checks tlength.
				thead--;
				if (thead < 0 || thead >= tlength)
					thead = tlength - 1;
				mhead--;
				if (mhead < 0)
					mhead = mlength - 1;
				// Scroll right
			} else {
				// Stepping right from the last note wraps to the first: with 3 notes, index 2
				// becomes 0.
				thead++;
				if (thead >= tlength)
					thead = 0;
				mhead++;
				if (mhead >= mlength)
					mhead = 0;
			}

			// Update widget note/ marker
			RemoteViews v = rv.get(new Integer(wid));
			if (mlength > 0) {
				// Check if external or internal marker
				String path = mpath[mhead];
				String mExt = WhiteboardUtils.getExternalDir();
				// A name containing "/" is already a full path, so the external-directory prefix
				// is dropped.
				if (path.contains("/"))
					mExt = ""; 
				File mf = new File(mExt, path);

				// A name without ".png" is taken as a photo directory, shown as three stacked
				// images (photo, points, drawing) in place of the marker image.
				if (!path.contains(".png")) {
					// Rebuild photos
					File mf1 = new File(WhiteboardUtils.getPhotoDir(), 
							path + "/" + "photo_widget.jpeg");
					v.setViewVisibility(R.id.widget_photo, View.VISIBLE);
					v.setViewVisibility(R.id.markerPaint, View.GONE);
					v.setImageViewUri(R.id.widget_photo_photo, 
							Uri.parse(mf1.getAbsolutePath()));
					v.setImageViewUri(R.id.widget_photo_points, 
							Uri.parse(WhiteboardPhotoFragment.getPhotoWidgetPoints(
									new File(WhiteboardUtils.getPhotoDir(), path)).
									getAbsolutePath()));
					v.setImageViewUri(R.id.widget_photo_drawing, 
							Uri.parse(WhiteboardPhotoFragment.getPhotoWidgetDrawing(
									new File(WhiteboardUtils.getPhotoDir(), path)).
									getAbsolutePath()));
				} else {
					// Reset photos
					v.setViewVisibility(R.id.markerPaint, View.VISIBLE);
					v.setViewVisibility(R.id.widget_photo, View.GONE);
					try {
						// If the external file is missing, a bare name falls back to the app's
						// internal file of that name.
						if (mf.isFile()) {
							Uri u = Uri.parse(mf.getAbsolutePath());
							v.setImageViewUri(R.id.markerPaint, u);
						} else if (path.length() > 0 && !path.contains("/")) {
							v.setImageViewUri(R.id.markerPaint, Uri.parse(
									getFileStreamPath(path).getAbsolutePath()));
						}
					} catch (Exception e) {
						Log.w("markerScroll", 
								"Marker: " + e);
					}
				}
			}

			if (tlength > 0) {
				// Update note
				v.setTextViewText(id, getFormattedString(
						notes[thead], textStyle, typeface));	
			}

			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(wid, v);

			// Save scrolled position
			SharedPreferences.Editor editor = settings.edit();
			if (tlength > 0) {
				editor.putInt("Text Head" + wid, thead);
				// The text row id is saved too, because a rebuild matches TEXT_SELECT against text
				// row ids to restore Text Head.
				editor.putInt("TEXT_SELECT_" + wid, tids[thead]);
			}
			if (mlength > 0) { 
				editor.putInt("Marker Head" + wid, mhead);
				// mids holds ids for marker rows only, so when a photo is selected the saved
				// marker id is left as it was.
				if (mhead < mids.length)
					editor.putInt("MARKER_SELECT_" + wid, mids[mhead]);
			}
			editor.commit();
			// invalidate note_head, next scroll from beginning
			new_note = true; 
		}

		// Rebuild a single widget from its saved note
		@SuppressWarnings("resource")
		private void ManualUpdate(int wid) {
			WhiteboardDb db = new WhiteboardDb(this);
			db.open();
			Cursor c = db.fetchNote(wid);
			// With no note row a toast is shown and no view is built.
			if (c.getCount() == 0) {
				Toast.makeText(this, "Error M - Please save again.", 
						Toast.LENGTH_LONG).show();
				return;
			}
			int color = c.getInt(
					c.getColumnIndexOrThrow("color"));
			float size = c.getFloat(
					c.getColumnIndexOrThrow("size"));
			int pref = c.getInt(
					c.getColumnIndexOrThrow("preference"));
			int top = c.getInt(
					c.getColumnIndexOrThrow("top"));
			int homeEdit = c.getInt(
					c.getColumnIndexOrThrow("homeScreenEdit"));
			String path = c.getString(
					c.getColumnIndexOrThrow("path"));
			String bpath = c.getString(
					c.getColumnIndexOrThrow("bpath"));
			int scroll = c.getInt(
					c.getColumnIndexOrThrow("scroll"));
			int scroll_amount = c.getInt(
					c.getColumnIndexOrThrow("scroll_amount"));
			int scrollBy = c.getInt(
					c.getColumnIndexOrThrow("scrollBy"));
			// The scroll delimiter is kept in the note_backup column, which AutoUpdate reads the
			// same way.
			String scrollDelimiter = c.getString(
					c.getColumnIndexOrThrow("note_backup"));
			int textAlign = c.getInt(
					c.getColumnIndexOrThrow("text_align"));
			int enableSpeak = c.getInt(
					c.getColumnIndexOrThrow("enable_speak"));
			int enableAudio = c.getInt(
					c.getColumnIndexOrThrow("enableAudio"));
			int typeface = c.getInt(
					c.getColumnIndexOrThrow("typeface"));
			int textStyle = c.getInt(
					c.getColumnIndexOrThrow("text_style"));
			// alarm starts as the note row's alarm text and gets the alarm texts of every marker,
			// text, audio file and photo appended; updateViews only checks whether the total is
			// non-empty.
			String alarm = c.getString(
					c.getColumnIndexOrThrow("alarm"));
			c.close();

			final SharedPreferences settings = 
					getSharedPreferences("WhiteboardPro", 0);
			// Use linked widget if active & not primary
			int link_wid = settings.getInt("LINK_WID_" + wid, -1);
			int wid_use = wid;
			if (link_wid > -1 && settings.getInt("LINK_WSIZE_" + wid, 0) > 0
					&& !settings.getBoolean("LINK_PRIMARY_" + wid, false)) {
				wid_use = link_wid;
			}

			File[] photo = 
					WhiteboardPhotoFragment.getPhotoDirs(wid_use);

			long time_max = 0;
			Cursor cm = db.fetchAllMarker(wid_use);
			cm.moveToFirst();
			int ml = cm.getCount();
			// Markers come first and photos after them: 2 markers and 3 photos give 5 entries with
			// photos at 2 to 4, while mids has only 2.
			String[] mpath = new String[photo.length + ml];
			int[] mids = new int[ml];
			int a = 0;
			while (!cm.isAfterLast()) {
				int mid = cm.getInt(cm.getColumnIndexOrThrow("_id"));
				String name = cm.getString(cm.getColumnIndexOrThrow("mpath"));
				alarm += cm.getString(cm.getColumnIndexOrThrow("alarm"));
				long time = cm.getLong(cm.getColumnIndexOrThrow("lastEdit"));
				// Show most recently edited marker
				if (time > time_max) {
					final SharedPreferences.Editor editor = settings.edit();
					editor.putInt("Marker Head" + wid, a);
					editor.commit();
					time_max = time;
				}
				mpath[a] = name;
				mids[a] = mid;
				cm.moveToNext();
				a++;
			}
			cm.close();

			Cursor ct = db.fetchAllText(wid_use);
			ct.moveToFirst();
			int tl = ct.getCount();
			String[] texts = new String[tl];
			int[] tids = new int[tl];
			// The saved text id is looked up under the content owner's id; if no row matches, the
			// stored Text Head is kept.
			int openText = settings.getInt("TEXT_SELECT_" + wid_use, 0);
			a = 0;
			while (!ct.isAfterLast()) {
				int tid = ct.getInt(ct.getColumnIndexOrThrow("_id"));
				String n = ct.getString(ct.getColumnIndexOrThrow("body"));
				alarm += ct.getString(ct.getColumnIndexOrThrow("alarm"));
				if (tid == openText) {
					// Show last selected text note
					final SharedPreferences.Editor editor = settings.edit();
					editor.putInt("Text Head" + wid, a);
					editor.commit();
				}
				texts[a] = n;
				tids[a] = tid;
				ct.moveToNext();
				a++;
			}
			ct.close();
			db.close();

			File[] audio = WhiteboardRecordFragment.getAudioFiles(
					wid_use);
			for (a = 0; a < audio.length; a++)
				alarm += WhiteboardRecordFragment.getAudioAlarm(audio[a].getName());

			for (a = 0; a < photo.length; a++) {
				alarm += WhiteboardPhotoFragment.getPhotoAlarm(photo[a].getName());
				// Photos fill the slots after the markers, matching the layout scrollBoard
				// expects.
				mpath[a + ml] = photo[a].getName();
				// Show most recently edited photo
				long time = WhiteboardPhotoFragment.getPhotoTime(
						photo[a].getName());
				if (time > time_max) {
					final SharedPreferences.Editor editor = settings.edit();
					editor.putInt("Marker Head" + wid, a + ml);
					editor.commit();
					time_max = time;
				}
			}
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			// updateViews both builds the view and stores it in rv for later scroll taps.
			manager.updateAppWidget(wid, updateViews(this, wid, wid_use, 
					texts, tids, color, size, pref, homeEdit, top, 
					scroll, scroll_amount, scrollBy, scrollDelimiter, textAlign,
					enableSpeak, enableAudio, typeface, textStyle, mpath, mids, path, bpath, alarm));
		}

		// Update all given widgets
		@SuppressWarnings({ "resource", "deprecation" })
		private void AutoUpdate(int[] appWidgetIds) {
			// Handles each id in turn with one database open. A widget with no note row gets a new
			// note, using the first settings file if one exists and a size has been stored,
			// otherwise the defaults below; a widget with a row uses its stored values. The
			// marker, photo, text and alarm gathering then matches ManualUpdate before the view is
			// pushed.
			int N = appWidgetIds.length;
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			WhiteboardDb db = new WhiteboardDb(this);
			db.open();
			for (int i = 0; i < N; i++) {
				int appWidgetId = appWidgetIds[i];
				Cursor c;
				String path = "";
				String bpath = "";
				String alarm = "";
				int color = Color.BLACK;
				int wid_use = appWidgetId;
				int textAlign = 0;
				int enableSpeak = 0;
				int enableAudio = 0;
				int homeEdit = 0;
				int pref = 0;
				int top = 0;
				int typeface = 0;
				int textStyle = 1;
				int scroll = 0;
				// These defaults stand when no settings file applies to a new note; an existing
				// row supplies its own values below.
				int scroll_amount = 30;
				int scrollBy = 0;
				String scrollDelimiter = "\u2022";
				float size = 14;
				c = db.fetchNote(appWidgetId);
				SharedPreferences settings;
				settings = getSharedPreferences("WhiteboardPro", 0);
				int width = settings.getInt("Width", 0);
				int height = settings.getInt("Height", 0);

				// The widget size drives the new note row and the board and border drawings.
				int wsize = WIDGET_SIZE;
				if (c.getCount() == 0) {
					// Create new note
					db.createNote(appWidgetId, wsize);
					int tid = (int) db.createText(appWidgetId, 
							0, "New Text");
					db.updateTextNote(tid, getString(R.string.app_name) + 
							"\n\n" + getString(R.string.tap_to_edit), 
							System.currentTimeMillis());
					// Create nomedia 
					File external = Environment.getExternalStorageDirectory();
					String folder = external + "/WhiteboardPro/";
					String full = folder + ".nomedia";
					try {
						new File(full).createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// listFiles returns null when the settings directory does not exist, which is
					// treated as no settings file.
					File[] files = WhiteboardUtils.getSettingsDir().listFiles();
					if (files == null)
						files = new File[0];
					// Custom settings file present
					if (files.length > 0 && width > 0 && height > 0) {
						HashMap<String, String> map = 
								SettingsGeneralFrag.getSettingsMap(files[0].getName());
						color = SettingsGeneralFrag.getMapInt(
								map, "TEXT_COLOR_SETTING");
						size = SettingsGeneralFrag.getMapFloat(
								map, "TEXT_SIZE_SETTING");
						top = SettingsGeneralFrag.getMapInt(
								map, "TEXT_ABOVE_SETTING");
						homeEdit = SettingsGeneralFrag.getMapInt(
								map, "HOME_EDIT_SETTING");
						scroll = SettingsGeneralFrag.getMapInt(
								map, "TEXT_SCROLL_SETTING");
						scroll_amount = SettingsGeneralFrag.getMapInt(
								map, "TEXT_SCROLL_AMOUNT_SETTING");
						scrollBy = SettingsGeneralFrag.getMapInt(
								map, "TEXT_SCROLL_BY_SETTING");
						scrollDelimiter = SettingsGeneralFrag.getMapString(
								map, "TEXT_BULLET_SETTING");
						textAlign = SettingsGeneralFrag.getMapInt(
								map, "TEXT_ALIGN_SETTING");
						enableSpeak = SettingsGeneralFrag.getMapInt(
								map, "TEXT_VOICE_SETTING");
						enableAudio = SettingsGeneralFrag.getMapInt(
								map, "AUDIO_BUTTON_SETTING");
						typeface = SettingsGeneralFrag.getMapInt(
								map, "TEXT_TYPEFACE_SETTING");
						textStyle = SettingsGeneralFrag.getMapInt(
								map, "TEXT_STYLE_SETTING");
						int boardColor = SettingsGeneralFrag.getMapInt(
								map, "BOARD_COLOR_SETTING");
						int boardAlpha = SettingsGeneralFrag.getMapInt(
								map, "BOARD_ALPHA_SETTING");
						int borderColor = SettingsGeneralFrag.getMapInt(
								map, "BORDER_COLOR_SETTING");
						int borderAlpha = SettingsGeneralFrag.getMapInt(
								map, "BORDER_ALPHA_SETTING");
						int borderRadius = SettingsGeneralFrag.getMapInt(
								map, "BORDER_RADIUS_SETTING");
						int borderThickness = SettingsGeneralFrag.getMapInt(
								map, "BORDER_THICKNESS_SETTING");
						// Board and border images are drawn and saved, and the returned paths are
						// written to the note row and used for this widget's first view.
						DrawBoard board = new DrawBoard(this, width, height, wsize, 
								boardColor, boardAlpha, borderRadius, null);
						path = board.save(appWidgetId, path);
						DrawBorder border = new DrawBorder(this, width, height, wsize, 
								borderColor, borderAlpha, borderRadius, borderThickness);
						bpath = border.save(appWidgetId, bpath);
						// Set database values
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
						// Custom settings
						db.updateHiddenTabs(appWidgetId, SettingsGeneralFrag.getMapString(
								map, "HIDDEN_TAB_SETTING"));
						db.updateOrientationLock(appWidgetId, SettingsGeneralFrag.getMapString(
								map, "ORIENTATION_LOCK_SETTING"));
						db.updatePhotoPoint(appWidgetId, SettingsGeneralFrag.getMapInt(
								map, "PHOTO_POINT_SETTING"));
						db.updateGlobalHide(appWidgetId, SettingsGeneralFrag.getMapInt(
								map, "GLOBAL_HIDE_SETTING"));
						db.updateGlobalBackground(appWidgetId, SettingsGeneralFrag.getMapInt(
								map, "GLOBAL_BACKGROUND_SETTING"));
						db.updateTempText(appWidgetId, SettingsGeneralFrag.getMapInt(
								map, "TEXT_EDIT_SETTING"));
						db.updateTempTextColor(appWidgetId, SettingsGeneralFrag.getMapInt(
								map, "TEXT_EDIT_COLOR_SETTING"));
						db.updateSaveButton(appWidgetId, SettingsGeneralFrag.getMapInt(
								map, "SAVE_BUTTON_SETTING"));
						db.updateMarkerColor(appWidgetId, SettingsGeneralFrag.getMapInt(
								map, "MARKER_COLOR_SETTING"));
						db.updateMarkerSize(appWidgetId, SettingsGeneralFrag.getMapInt(
								map, "MARKER_SIZE_SETTING"));
						db.updateDisplayMarkerToggle(appWidgetId, SettingsGeneralFrag.getMapInt(
								map, "MARKER_TOGGLE_SETTING"));
						// Board style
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
					color = c.getInt(
							c.getColumnIndexOrThrow("color"));
					size = c.getFloat(
							c.getColumnIndexOrThrow("size"));
					pref = c.getInt(
							c.getColumnIndexOrThrow("preference"));
					top = c.getInt(
							c.getColumnIndexOrThrow("top"));
					homeEdit = c.getInt(
							c.getColumnIndexOrThrow("homeScreenEdit"));
					path = c.getString(
							c.getColumnIndexOrThrow("path"));
					bpath = c.getString(
							c.getColumnIndexOrThrow("bpath"));
					scroll = c.getInt(
							c.getColumnIndexOrThrow("scroll"));
					scroll_amount = c.getInt(
							c.getColumnIndexOrThrow("scroll_amount"));
					scrollBy = c.getInt(
							c.getColumnIndexOrThrow("scrollBy"));
					scrollDelimiter = c.getString(
							c.getColumnIndexOrThrow("note_backup"));
					textAlign = c.getInt(
							c.getColumnIndexOrThrow("text_align"));
					enableSpeak = c.getInt(
							c.getColumnIndexOrThrow("enable_speak"));
					enableAudio = c.getInt(
							c.getColumnIndexOrThrow("enableAudio"));
					typeface = c.getInt(
							c.getColumnIndexOrThrow("typeface"));
					textStyle = c.getInt(
							c.getColumnIndexOrThrow("text_style"));
					alarm += c.getString(
							c.getColumnIndexOrThrow("alarm"));

					// Use linked widget if active & not primary
					int link_wid = settings.getInt("LINK_WID_" + appWidgetId, -1);
					if (link_wid > -1) {
						int link_wsize = settings.getInt("LINK_WSIZE_" + appWidgetId, 0);
						if (link_wsize > 0 && !settings.getBoolean("LINK_PRIMARY_" + appWidgetId, false)) {
							wid_use = link_wid;
						}
					}
				}

				// Closed here for both branches, after the new-note path has finished writing
				// rows.
				c.close();
				File[] photo = 
						WhiteboardPhotoFragment.getPhotoDirs(wid_use);

				Cursor cm;
				long time_max = 0;
				cm = db.fetchAllMarker(
						wid_use);
				cm.moveToFirst();
				int ml = cm.getCount();
				String[] mpath = new String[photo.length + ml];
				int[] mids = new int[ml];
				int a = 0;
				while (!cm.isAfterLast()) {
					int mid = cm.getInt(cm.getColumnIndexOrThrow("_id"));
					String name = cm.getString(cm.getColumnIndexOrThrow("mpath"));
					alarm += cm.getString(cm.getColumnIndexOrThrow("alarm"));
					long time = cm.getLong(cm.getColumnIndexOrThrow("lastEdit"));
					if (time > time_max) {
						final SharedPreferences.Editor editor = settings.edit();
						// As in ManualUpdate, the marker with the latest lastEdit becomes Marker
						// Head, stored under this widget's id.
						editor.putInt("Marker Head" + appWidgetId, a);
						editor.commit();
						time_max = time;
					}
					mpath[a] = name;
					mids[a] = mid;
					cm.moveToNext();
					a++;
				} 
				cm.close();

				Cursor ct = db.fetchAllText(wid_use);
				ct.moveToFirst();
				int tl = ct.getCount();
				String[] texts = new String[tl];
				int[] tids = new int[tl];
				// Read under the content owner's id, so a linked widget restores the text its
				// partner last selected.
				int openText = settings.getInt("TEXT_SELECT_" + wid_use, 
						0);
				a = 0;
				while (!ct.isAfterLast()) {
					int tid = ct.getInt(ct.getColumnIndexOrThrow("_id"));
					String n = ct.getString(ct.getColumnIndexOrThrow("body"));
					alarm += ct.getString(ct.getColumnIndexOrThrow("alarm"));
					if (tid == openText) {
						// Show last selected text note
						final SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Text Head" + appWidgetId, a);
						editor.commit();
					}
					texts[a] = n;
					tids[a] = tid;
					ct.moveToNext();
					a++;
				}
				ct.close();

				File[] audio = WhiteboardRecordFragment.getAudioFiles(
						wid_use);
				for (a = 0; a < audio.length; a++)
					alarm += WhiteboardRecordFragment.getAudioAlarm(audio[a].getName());

				for (a = 0; a < photo.length; a++) {
					alarm += WhiteboardPhotoFragment.getPhotoAlarm(photo[a].getName());
					mpath[a + ml] = photo[a].getName();
					// Show most recently edited photo
					long time = WhiteboardPhotoFragment.getPhotoTime(
							photo[a].getName());
					// Photos are compared against the newest marker time, so Marker Head ends on
					// whichever entry was edited last.
					if (time > time_max) {
						final SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Marker Head" + appWidgetId, a + ml);
						editor.commit();
						time_max = time;
					}
				}
				manager.updateAppWidget(appWidgetId, updateViews(this, appWidgetId, wid_use, 
						texts, tids, color, size, pref, homeEdit, top, 
						scroll, scroll_amount, scrollBy, scrollDelimiter, textAlign,
						enableSpeak, enableAudio, typeface, textStyle, mpath, mids, path, bpath, alarm));   
			}
			db.close();
		}

		// Hide widget and disable
		private void HideUpdate(int wid) {
			RemoteViews views;
			for (int i = 0; i < 2; i++) {
				if (i == 0) {
					views =	new RemoteViews(getPackageName(), TOP_LAYOUT);
				} else {
					views =	new RemoteViews(getPackageName(), BOTTOM_LAYOUT);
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
				// Using the widget id as the request code keeps each widget's pending intent
				// separate, and FLAG_UPDATE_CURRENT replaces the extras of an existing one.
				PendingIntent PI = PendingIntent.getActivity(this, 
						wid, wi, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.widget, PI);
				AppWidgetManager manager = AppWidgetManager.getInstance(this);
				manager.updateAppWidget(wid, views);
			}	
		}

		// Update single widget's marker, edit launch intent & clickables
		@SuppressWarnings({ "resource", "deprecation" })
		private RemoteViews updateViews(Context context, int wid, int wid_use, String[] notes, int[] tids, 
				int color, float size, int pref, int homeEdit, int top, int scroll, int scroll_amount, 
				int scrollBy, String scrollDelimiter, int textAlign, int enableSpeak, int enableAudio,
				int typeface, int textStyle, String[] mpath, int[] mids, String path, String bpath, String alarm) {
			Intent wi;

			SharedPreferences settings;
			settings = getSharedPreferences("WhiteboardPro", 0);
			// When EDIT_MODE_LAYOUT is off, homeEdit picks the normal or transparent editor; when
			// it is on, pref also chooses between the classic text and paint screens.
			if (!settings.getBoolean("EDIT_MODE_LAYOUT", 
					false)) {
				if (homeEdit == 0) {
					wi = new Intent(context, WhiteboardEdit.class);
				} else {
					// Launch transparent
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
					// Launch transparent
					if (pref == 0) {
						wi = new Intent(context, WhiteboardTextClassicTrans.class);
					} else {
						wi = new Intent(context, WhiteboardPaintClassicTrans.class);
					}
				}
			}

			wi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
			// Widget specific size
			wi.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
			wi.putExtra("com.pelritix.whiteboardpro.launching", true);
			// All taps on the widget body share this intent, keyed by widget id.
			PendingIntent PI = PendingIntent.getActivity(context, 
					wid, wi, PendingIntent.FLAG_UPDATE_CURRENT);

			int layout;
			if (top == 0) {
				layout = TOP_LAYOUT;
			} else {
				layout = BOTTOM_LAYOUT;
			}
			RemoteViews views = new RemoteViews(context.getPackageName(), layout);

			String marker; 
			int ml = mpath.length;

			if (ml == 0) {
				marker = ""; 
			} else {

				// An index past the end of mpath, such as one left after a marker was deleted,
				// falls back to the first entry.
				int h = settings.getInt("Marker Head" + wid, 0);
				// Display first marker if old select marker no longer exists
				if (h >= ml)
					h = 0;
				marker = mpath[h];
			}

			String note; 
			int tl = notes.length;

			if (tl == 0) {
				note = "";
			} else {
				// Get load head for text
				int h = settings.getInt("Text Head" + wid, 0);
				// Display first note if old select note no longer exists
				if (h >= tl)
					h = 0;
				note = notes[h];
			}
			// notePart is what is shown; note stays whole because the speech intent sends the full
			// text.
			String notePart = note;

			// Respond to manual/marker change - scrolling
			if (scroll_update) {
				int mhead = settings.getInt("Marker Head" + wid, 0);
				// Display current marker if still exists
				if (mhead < ml)
					marker = mpath[mhead];
				int shead = settings.getInt("Note Head" + wid, 0);
				// Make sure scrolled string stays in bounds
				int nl = note.length();
				if (shead < 0) {
					shead = 0;
				} else if (shead >= nl) {
					shead = nl - 1;
				}
				if (nl > 0)
					notePart = note.substring(shead, nl);
				scroll_update = false;
			}

			// Each of the three paths is resolved alone, so the marker, board and border may each
			// be a full path or a name under the external directory.
			String mExt = WhiteboardUtils.getExternalDir();
			// Full path given, no external dir prefix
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
			// Set marker, board and border images
			try {

				// A non-empty name without ".png" is a photo directory, whose three images are
				// decoded and layered in place of the marker image.
				if (marker.length() > 0 && !marker.contains(".png")) {
					File mf1 = new File(WhiteboardUtils.getPhotoDir(), 
							marker + "/" + "photo_widget.jpeg");
					// Set photo
					views.setViewVisibility(R.id.widget_photo, View.VISIBLE);
					views.setViewVisibility(R.id.markerPaint, View.GONE);
					views.setImageViewBitmap(R.id.widget_photo_photo, 
							BitmapFactory.decodeFile(mf1.getAbsolutePath()));
					views.setImageViewBitmap(R.id.widget_photo_points, 
							BitmapFactory.decodeFile(WhiteboardPhotoFragment.getPhotoWidgetPoints(
							new File(WhiteboardUtils.getPhotoDir(), marker)).getAbsolutePath()));
					views.setImageViewBitmap(R.id.widget_photo_drawing, 
							BitmapFactory.decodeFile(WhiteboardPhotoFragment.getPhotoWidgetDrawing(
							new File(WhiteboardUtils.getPhotoDir(), marker)).getAbsolutePath()));

				} else { 
					// Set marker
					views.setViewVisibility(R.id.markerPaint, View.VISIBLE);
					views.setViewVisibility(R.id.widget_photo, View.GONE);

					// The lookup order is the external or full-path file, then an internal file of
					// the bare name; an empty name shows drawer_hide. A full path that is not a
					// file leaves the layout's own marker image.
					if (mf.isFile()) {
						views.setImageViewBitmap(R.id.markerPaint, 
								BitmapFactory.decodeFile(mf.getAbsolutePath()));
					} else if (marker.length() > 0 && !marker.contains("/")) {
						views.setImageViewBitmap(R.id.markerPaint, 
								BitmapFactory.decodeFile(getFileStreamPath(marker).getAbsolutePath()));
					} else if (marker.length() == 0) {
						// No marker
						views.setImageViewResource(R.id.markerPaint, R.drawable.drawer_hide);
					}
				}

				// Set board and border
				if (bf.isFile()) {
					views.setImageViewBitmap(R.id.boardPaint, 
							BitmapFactory.decodeFile(bf.getAbsolutePath()));
					views.setImageViewBitmap(R.id.border, 
							BitmapFactory.decodeFile(brf.getAbsolutePath()));
				} else if (path.length() > 0 && !path.contains("/") && 
						!bpath.contains("/")) {
					views.setImageViewBitmap(R.id.boardPaint, 
							BitmapFactory.decodeFile(getFileStreamPath(path).getAbsolutePath()));
					views.setImageViewBitmap(R.id.border, 
							BitmapFactory.decodeFile(getFileStreamPath(bpath).getAbsolutePath()));
				} else if (path.length() == 0 && bpath.length() == 0) {
					views.setImageViewResource(R.id.boardPaint, DEFAULT_BOARD);
				}
			} catch (Exception e) {
				Log.w("updateViews", "Marker/Board/Border: " + e);
			}

			int id;
			// textAlign 0 centres, 1 aligns left and any other value aligns right; the visible
			// view's id is passed to the scroll intents so scrolling updates the same text view.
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

			// Set starting string
			views.setViewVisibility(R.id.widgetLoading, View.INVISIBLE);
			views.setTextViewText(id, getFormattedString(notePart, textStyle, typeface));
			views.setTextColor(id, color);
			// TextView.setTextSize with a float uses scaled pixels, so the stored size is in sp.
			views.setFloat(id, "setTextSize", size);
			views.setOnClickPendingIntent(R.id.widget, PI);
			// reset click center for possible placeholder
			views.setOnClickPendingIntent(R.id.button_placeholder, PI);
			rv.put(new Integer(wid), views);

			// Set buttons
			if (scroll == 1) {
				views.setViewVisibility(R.id.scrollUp, View.VISIBLE);
				views.setViewVisibility(R.id.scrollDown, View.VISIBLE);
				// Attach scroll service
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
				// Up and down use the same request code but differ in action, so they are separate
				// pending intents; FLAG_CANCEL_CURRENT replaces an older one so the new text list
				// and settings take effect.
				PendingIntent SUPI = PendingIntent.getService(context, wid,
						suwi, PendingIntent.FLAG_CANCEL_CURRENT);
				views.setOnClickPendingIntent(R.id.scrollUp, SUPI);
				// Attach scroll service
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
				PendingIntent SDPI = PendingIntent.getService(context, wid,
						sdwi, PendingIntent.FLAG_CANCEL_CURRENT);
				views.setOnClickPendingIntent(R.id.scrollDown, SDPI);				

				// Check for guidance overlay
				int gU = 0;
				int gD = 0;
				if (settings.getBoolean("GUIDANCE_SCROLL", false)) {
					gU = R.drawable.guidance_up;
					gD = R.drawable.guidance_down;
				}
				// Resource 0 clears the arrow image; the guidance drawables appear only while
				// GUIDANCE_SCROLL is set.
				views.setInt(R.id.scrollUp, "setImageResource", gU);
				views.setInt(R.id.scrollDown, "setImageResource", gD);
			} else {
				// Hide scroll buttons
				views.setViewVisibility(R.id.scrollUp, View.INVISIBLE);		
				views.setViewVisibility(R.id.scrollDown, View.INVISIBLE);				
			}

			// Set speech button launch
			if (enableSpeak == 1) {
				Intent speak = new Intent(context, VoiceRecognition.class);
				speak.setAction("com.pelritix.whiteboardpro.SPEAK");
				speak.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid); 
				speak.putExtra("com.pelritix.whiteboardpro.wid_use", wid_use);
				speak.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
				// The speech screen gets the full selected note and the content owner's id, so a
				// linked widget speaks into its partner's data.
				speak.putExtra("com.pelritix.whiteboardpro.note", note);
				PendingIntent speakPI = PendingIntent.
						getActivity(context, wid, speak, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.speak, speakPI);
				// Check for first speak guidance
				int gS = 0;
				if (settings.getBoolean("GUIDANCE_SPEECH", false)) 
					gS = R.drawable.guidance_speech;	
				views.setInt(R.id.speak, "setImageResource", gS);
			} else {
				// Button falls through to edit launch
				views.setOnClickPendingIntent(R.id.speak, PI);
			}

			if (enableAudio == 1) {
				Intent audio = new Intent(context, DialogActivity.class);
				audio.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid); 
				audio.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
				PendingIntent audioPI = PendingIntent.
						getActivity(context, wid, audio, 0);
				views.setOnClickPendingIntent(R.id.audio_note, audioPI);
				// Check for first audio record guidance
				int gA = 0;
				if (settings.getBoolean("GUIDANCE_AUDIO", false)) 
					gA = R.drawable.guidance_record;	
				views.setInt(R.id.audio_note, "setImageResource", gA);
			} else {
				// Button falls through to edit launch
				views.setOnClickPendingIntent(R.id.audio_note, PI);
			}

			// Audio notes exist, set audio icon 
			if (settings.getBoolean("AUDIO_ICON", true) 
					&& WhiteboardRecordFragment.getAudioFiles(wid_use).length > 0) {
				views.setViewVisibility(R.id.audio_note_saved, View.VISIBLE);  
			} else {
				views.setViewVisibility(R.id.audio_note_saved, View.GONE); 
			}
			// Alarm active, set alarm icon 
			if (alarm.length() > 0) {
				if (settings.getBoolean("ALARM_ICON", true)) {
					views.setViewVisibility(R.id.alarm_active, View.VISIBLE);
				} else {
					views.setViewVisibility(R.id.alarm_active, View.GONE);
				}
			} else {
				views.setViewVisibility(R.id.alarm_active, View.GONE);  
			}

			// Attach scroll left for marker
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
			PendingIntent MSLPI = PendingIntent.getService(context, wid,
					msl, PendingIntent.FLAG_CANCEL_CURRENT);
			views.setOnClickPendingIntent(R.id.scrollLeft, MSLPI);

			// Attach scroll right for marker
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
			PendingIntent MSRPI = PendingIntent.getService(context, wid,
					msr, PendingIntent.FLAG_CANCEL_CURRENT);
			views.setOnClickPendingIntent(R.id.scrollRight, MSRPI);

			// Check for first scroll board guidance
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

		// Returns formatted text
		private SpannableString getFormattedString(String note, 
				int textStyle, int typeface) {
			int nl = note.length();
			SpannableString s = new SpannableString(note);
			// StyleSpan(0) is Typeface.NORMAL and StyleSpan(1) is Typeface.BOLD, so any textStyle
			// other than 0 shows bold.
			if (textStyle == 0) {
				s.setSpan(new StyleSpan(0), 
						0, nl, 0);
			} else {
				s.setSpan(new StyleSpan(1), 
						0, nl, 0);
			}
			// typeface 0 uses "normal", 1 uses "monospace" and any other value uses "serif".
			if (typeface == 0) {
				s.setSpan(new TypefaceSpan("normal"), 
						0, nl, 0);
			} else if (typeface == 1) { 
				s.setSpan(new TypefaceSpan("monospace"), 
						0, nl, 0);
			} else {
				s.setSpan(new TypefaceSpan("serif"), 
						0, nl, 0);
			}
			return s;
		}
	}
}
