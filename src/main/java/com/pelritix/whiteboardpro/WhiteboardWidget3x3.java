/*
 * Drives a home-screen whiteboard widget. The provider reacts to broadcasts and passes each job to
 * UpdateService, an IntentService whose worker thread reads the note, markers, texts, photos and
 * audio from WhiteboardDb and from files, then builds RemoteViews in updateViews. Shared state
 * lives in the "WhiteboardPro" preferences (per-widget heads, selections and link keys) and in
 * three statics: the rv cache of built views and the scroll_update and new_note flags. The scroll
 * buttons send intents back to the service, where scroll and scrollBoard edit the cached views, so
 * a full ManualUpdate or AutoUpdate must have filled rv first; both scroll methods call
 * ManualUpdate when the cache is empty. Deleting a widget removes its rows, files, preferences and
 * notification.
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
 * Provider for widgets of this size. The constants below pick the layouts and the default board,
 * and set the size value sent with the edit, speech and audio intents.
 */
public class WhiteboardWidget3x3 extends AppWidgetProvider {

    /**
     * Size value written into new notes and passed as the wsize extra to the editor, voice and
     * audio activities and to DrawBoard and DrawBorder.
     */
    final static int WIDGET_SIZE = 33;
    /**
     * Serves both as the IntentService worker name and as the log tag in onUpdate.
     */
    final static String UPDATE_SERVICE = "WhiteboardWidget3x3$UpdateService";
    /**
     * updateViews picks TOP_LAYOUT when the note's top value is 0 and BOTTOM_LAYOUT otherwise.
     * HideUpdate pushes both layouts.
     */
    final static int BOTTOM_LAYOUT = R.layout.widget_bottom;
    final static int TOP_LAYOUT = R.layout.widget;
    /**
     * Drawable shown as the board when a note has neither a board path nor a border path, as for a
     * new note created before a screen Width and Height were stored.
     */
    final static int DEFAULT_BOARD = R.drawable.widget_bkg;

    /**
     * Cache of the last RemoteViews built for each widget id, filled by updateViews. scroll and
     * scrollBoard change only text or images on the cached object and push it again. The map lives
     * in process memory, so after a restart it is empty, and both methods first call ManualUpdate
     * to refill it.
     */
    public static Map<Integer, RemoteViews> rv = new HashMap<Integer, RemoteViews>();
    /**
     * Set by scroll just before it forces a rebuild. The next updateViews then shows the text from
     * the stored Note Head and the marker from the stored Marker Head instead of starting at the
     * top, and clears the flag once it has been used.
     */
    public static boolean scroll_update = false;
    /**
     * Set whenever a new note or text comes into view (the UPDATE_WIDGET broadcast, onUpdate,
     * scrollBoard). scroll reads it, resets Note Head to 0 and clears it, so vertical scrolling
     * starts again at the top of the newly shown text.
     */
    public static boolean new_note = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The custom update and hide actions become service intents because rebuilding the views
        // reads the database and files. Only deletion is handled here, and every other action goes
        // to the framework dispatch.
        final String action = intent.getAction();
        if (action.equals("com.pelritix.whiteboardpro.UPDATE_WIDGET")) {
            Bundle e;
            e = intent.getExtras();
            // An id of 0 counts as absent, so a broadcast without the extra does nothing.
            final int wid = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            if (wid != 0) {
                // Marks the text as new so the next up or down press starts from the beginning
                // rather than from an old Note Head.
                new_note = true;
                // Send message to update widgets
                Intent i = new Intent(context, UpdateService.class);
                i.setAction("com.pelritix.whiteboardpro.MANUAL");
                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
                context.startService(i);
            }
        } else if (action.equals("com.pelritix.whiteboardpro.HIDE_WIDGET")) {
            Bundle e;
            e = intent.getExtras();
            final int wid = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            if (wid != 0) {
                // Send message to update widgets
                Intent i = new Intent(context, UpdateService.class);
                i.setAction("com.pelritix.whiteboardpro.HIDE");
                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
                context.startService(i);
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            Bundle e;
            e = intent.getExtras();
            final int appWidgetId = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            if (appWidgetId != 0) {
                // The deletion broadcast carries a single EXTRA_APPWIDGET_ID here. It is wrapped
                // in a one-element array and handed to onDeleted directly rather than through
                // super.onReceive.
                final int[] appWidgetIds = {appWidgetId};
                onDeleted(context, appWidgetIds);
            }
        } else {
            // Other actions, including the standard update broadcast, go to AppWidgetProvider,
            // which calls onUpdate for this provider.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onDeleted(final Context context, int[] id) {
        WhiteboardDb db;
        db = new WhiteboardDb(context);
        db.open();
        for (int i = 0; i < id.length; i++) {
            int wid = id[i];
            Cursor c = db.fetchNote(wid);
            if (c.getCount() == 0) {
                c.close();
                db.close();
                return;
            } else {
                // Board and border names may be full paths or bare file names, so each name goes
                // to both the external and the internal delete helper.
                String path = c.getString(c.getColumnIndexOrThrow("path"));
                String bpath = c.getString(c.getColumnIndexOrThrow("bpath"));
                WhiteboardUtils.deleteExternalFile(path);
                WhiteboardUtils.deleteExternalFile(bpath);
                WhiteboardUtils.deleteInternalFile(context, path);
                WhiteboardUtils.deleteInternalFile(context, bpath);
                // Fixed name per widget; widget 12 gives Orig_Image_12.png.
                WhiteboardUtils.deleteExternalFile("Orig_Image_" + wid + ".png");
                // Photo rows, photo files and audio files are cleared before the note row itself
                // is deleted.
                db.deleteAllPhoto(wid);
                WhiteboardPhotoFragment.deleteAllPhoto(wid);
                WhiteboardRecordFragment.deleteAllAudio(wid);
                db.deleteNote(wid);
                c.close();
                // Each marker row names an image file in mpath. The file is deleted from both
                // storages before the marker rows are removed.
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
                SharedPreferences settings = context.getSharedPreferences("WhiteboardPro", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // LINK_WID_<id> holds the partner widget id, or -1 when there is no link. Keys are
                // removed for both ids so the partner no longer refers to this widget.
                int link_wid = settings.getInt("LINK_WID_" + wid, -1);
                if (link_wid > -1) {
                    // The partner's size is read before its keys are removed. A positive size
                    // triggers a refresh of the partner through WhiteboardUtils.updateWidgets.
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
                // These keys hold the text scroll position, the text and marker heads, the
                // selections and the edit state kept under this widget id.
                editor.remove("Note Head" + wid);
                editor.remove("Text Head" + wid);
                editor.remove("TEXT_SELECT_" + wid);
                editor.remove("Marker Head" + wid);
                editor.remove("MARKER_SELECT_" + wid);
                editor.remove("GLOBAL_EDIT_" + wid);
                // A single synchronous commit writes all the removals above.
                editor.commit();

                String ns = Context.NOTIFICATION_SERVICE;
                NotificationManager nm = (NotificationManager) context.getSystemService(ns);
                // Cancels the notification whose id is the widget id plus 2; widget 12 cancels
                // notification 14.
                nm.cancel((int) wid + 2);

            }
        }
        db.close();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds) {
        WhiteboardDb db = null;
        Cursor c = null;
        try {
            db = new WhiteboardDb(context);
            db.open();
            c = db.fetchNote(appWidgetIds[0]);
        } catch (SQLiteException e) {
            // Logs the failure under the service name, then releases whatever was opened before
            // the exception.
            Log.w(UPDATE_SERVICE, e.getMessage());
            if (c != null)
                c.close();
            if (db != null)
                db.close();
            // On a database error this update is skipped; the next update from the framework
            // tries again.
            return;
        }
        // Only the probe was needed, so the cursor and database close here; the service opens its
        // own connection.
        c.close();
        db.close();
        // Forces the next vertical scroll to begin at the top of the text.
        new_note = true;
        Intent i = new Intent(context, UpdateService.class);
        i.setAction("com.pelritix.whiteboardpro.AUTO");
        i.putExtra("com.pelritix.whiteboardpro.ids", appWidgetIds);
        context.startService(i);
    }

    /**
     * Runs each request on the IntentService worker thread, one intent at a time. The database and
     * file reads in the handlers below stay off the main thread, and the handlers never run at the
     * same time as each other.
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
            // Dispatches on the action string; an action not listed here is ignored.
            final String action = intent.getAction();
            Bundle e;
            e = intent.getExtras();
            if (action.equals("com.pelritix.whiteboardpro.MANUAL")) {
                final int wid = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                ManualUpdate(wid);
            } else if (action.equals("com.pelritix.whiteboardpro.AUTO")) {
                final int[] appWidgetIds = e.getIntArray("com.pelritix.whiteboardpro.ids");
                AutoUpdate(appWidgetIds);
            } else if (action.equals("com.pelritix.whiteboardpro.HIDE")) {
                final int wid = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                HideUpdate(wid);
            } else if (action.equals("com.pelritix.whiteboardpro.SCROLLLEFT")
                    || action.equals("com.pelritix.whiteboardpro.SCROLLRIGHT")) {
                // scrollBoard handles both directions and reads the dir extra: 0 for left, 1 for
                // right.
                scrollBoard(intent);
            } else if (action.equals("com.pelritix.whiteboardpro.SCROLLUP")
                    || action.equals("com.pelritix.whiteboardpro.SCROLLDOWN")) {
                // scroll reads the dir extra: 0 for up, 1 for down.
                scroll(intent);
            }
        }

        /**
         * Rebuilds one widget from its stored note. It reads the settings row, resolves a linked
         * partner, gathers the marker, photo and text lists together with every alarm string,
         * records which marker and text should show first, and pushes the views built by
         * updateViews. If the note row is missing, only a toast is shown.
         */
        private void ManualUpdate(int wid) {
            WhiteboardDb db;
            String[] mpath;
            int[] mids;
            String[] notes;
            int[] tids;
            int color, pref, top, homeEdit, scroll, scroll_amount, scrollBy, textAlign, enableSpeak, enableAudio, typeface, textStyle;
            float size;
            String path, bpath, bullet;
            db = new WhiteboardDb(UpdateService.this);
            db.open();
            Cursor c = db.fetchNote(wid);
            if (c.getCount() == 0) {
                Toast.makeText(UpdateService.this, "Error M - Please save again.", Toast.LENGTH_LONG).show();
            } else {
                // Columns are copied into locals before the cursor closes. The note_backup column
                // supplies the scroll delimiter, which is passed to updateViews as bullet.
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
                // alarm starts as the note's own alarm string. Marker, text, audio and photo
                // alarms are appended below, and updateViews only checks whether the result is
                // non-empty.
                String alarm = c.getString(c.getColumnIndexOrThrow("alarm"));
                c.close();
                SharedPreferences settings = getSharedPreferences("WhiteboardPro", Context.MODE_PRIVATE);
                // Determine if widget is linked and load markers and notes from the primary widget
                int wid_use = wid;
                // A linked widget (LINK_WID_ not -1) with a positive partner size and no
                // LINK_PRIMARY_ flag shows the partner's markers, texts, photos and audio, because
                // wid_use becomes the partner id. Layout settings, board and border still come
                // from this widget's own row, and the head keys stay keyed by wid.
                int link_wid = settings.getInt("LINK_WID_" + wid, -1);
                if (link_wid > -1) {
                    int wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
                    if (wsize > 0) {
                        if (!settings.getBoolean("LINK_PRIMARY_" + wid, false)) {
                            wid_use = link_wid;
                        }
                    }
                }
                // Photo directories are fetched before the marker loop because mpath is sized for
                // markers plus photos.
                File[] photo = WhiteboardPhotoFragment.getPhotoDirs(wid_use);
                int a = 0;
                long time_max = 0;
                Cursor cm = db.fetchAllMarker(wid_use);
                cm.moveToFirst();
                int ml = (int) cm.getCount();
                // mids covers markers only. Example: 3 markers and 2 photos give mpath length 5,
                // with the photos at indexes 3 and 4, and mids length 3.
                mpath = new String[ml + photo.length];
                mids = new int[ml];
                String name;
                while (cm.isAfterLast() == false) {
                    int mid = cm.getInt(cm.getColumnIndexOrThrow("_id"));
                    name = cm.getString(cm.getColumnIndexOrThrow("mpath"));
                    alarm = alarm + cm.getString(cm.getColumnIndexOrThrow("alarm"));
                    long time = cm.getLong(cm.getColumnIndexOrThrow("lastEdit"));
                    // Tracks the newest lastEdit so that the most recently edited marker becomes
                    // Marker Head and the widget opens on it. The photo loop below continues with
                    // the same time_max, so a newer photo can take over the head.
                    if (time > time_max) {
                        // Each new maximum is committed at once. With edit times 5, 9 and 7, the
                        // head is written for index 0, then for index 1, and stays at 1.
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("Marker Head" + wid, a);
                        editor.commit();
                        time_max = time;
                    }
                    mpath[a] = name;
                    mids[a] = mid;
                    cm.moveToNext();
                    ++a;
                }
                cm.close();
                Cursor ct = db.fetchAllText(wid_use);
                ct.moveToFirst();
                int tl = (int) ct.getCount();
                // TEXT_SELECT_ holds the _id of the last chosen text, keyed by wid_use, and its
                // position in this list becomes Text Head for wid. If no row matches, Text Head
                // keeps its old value, and updateViews resets it to 0 when it is out of range.
                int open_text = settings.getInt("TEXT_SELECT_" + wid_use, 0);
                notes = new String[tl];
                tids = new int[tl];
                a = 0;
                while (ct.isAfterLast() == false) {
                    int tid = ct.getInt(ct.getColumnIndexOrThrow("_id"));
                    String n = ct.getString(ct.getColumnIndexOrThrow("body"));
                    alarm = alarm + ct.getString(ct.getColumnIndexOrThrow("alarm"));
                    if (tid == open_text) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("Text Head" + wid, a);
                        editor.commit();
                    }
                    notes[a] = n;
                    tids[a] = tid;
                    ct.moveToNext();
                    ++a;
                }
                ct.close();
                // The database closes before the file scans, because audio and photo data come
                // from files rather than rows.
                db.close();
                // Collect alarms from audio and photo entries
                File[] audio = WhiteboardRecordFragment.getAudioFiles(wid_use);
                for (a = 0; a < audio.length; ++a) {
                    alarm = alarm + WhiteboardRecordFragment.getAudioAlarm(audio[a].getName());
                }
                for (a = 0; a < photo.length; ++a) {
                    alarm = alarm + WhiteboardPhotoFragment.getPhotoAlarm(photo[a].getName());
                    // Photo entries are directory names. updateViews and scrollBoard treat any
                    // entry whose name lacks .png as a photo directory.
                    mpath[a + ml] = photo[a].getName();
                    long time = WhiteboardPhotoFragment.getPhotoTime(photo[a].getName());
                    if (time > time_max) {
                        SharedPreferences.Editor editor = settings.edit();
                        // Photo indexes are offset by ml; with 3 markers, the second photo is head
                        // 4.
                        editor.putInt("Marker Head" + wid, a + ml);
                        editor.commit();
                        time_max = time;
                    }
                }
                AppWidgetManager manager = AppWidgetManager.getInstance(UpdateService.this);
                manager.updateAppWidget(wid,
                        updateViews(UpdateService.this, wid, wid_use, notes, tids, color, size,
                                pref, homeEdit, top, scroll, scroll_amount, scrollBy,
                                bullet, textAlign, enableSpeak, enableAudio, typeface, textStyle,
                                mpath, mids, path, bpath, alarm));
            }
        }

        /**
         * Updates each id from the framework in turn, using one open database. A widget without a
         * note row gets a new note, a first text and a .nomedia file. When a settings file and the
         * stored Width and Height exist, it also gets default settings and drawn board and border
         * images, all saved to the database. A widget with a note loads it as ManualUpdate does,
         * and both paths then collect content and push updateViews.
         */
        private void AutoUpdate(int[] appWidgetIds) {
            final int N = appWidgetIds.length;
            AppWidgetManager manager = AppWidgetManager.getInstance(UpdateService.this);
            WhiteboardDb db;
            db = new WhiteboardDb(UpdateService.this);
            db.open();
            // Perform this loop procedure for each App Widget that belongs to this provider
            for (int i = 0; i < N; i++) {
                int appWidgetId = appWidgetIds[i];
                // Fallbacks for the views of a new note when no settings file or stored size is
                // available. In that case they are not written to the database.
                int color = Color.BLACK;
                float size = 14;
                int pref = 0;
                int homeEdit = 0;
                int top = 0;
                int scroll = 0;
                int scroll_amount = 30;
                int scrollBy = 0;
                int textAlign = 0;
                int typeface = 0;
                int textStyle = 1;
                int enableSpeak = 0;
                int enableAudio = 0;
                String path = "";
                String bpath = "";
                // The default scroll delimiter is the bullet character U+2022.
                String bullet = "\u2022";
                String alarm = "";
                Cursor c = db.fetchNote(appWidgetId);
                int wid_use;
                wid_use = appWidgetId;
                SharedPreferences settings = getSharedPreferences("WhiteboardPro", Context.MODE_PRIVATE);
                // Width and Height default to 0 when unset, and with either at 0 no board or
                // border image is drawn.
                int width = settings.getInt("Width", 0);
                int height = settings.getInt("Height", 0);
                if (c.getCount() == 0) {
                    // Note does not exist, create blank note and image
                    db.createNote(appWidgetId, WIDGET_SIZE);
                    // The text row is created with the placeholder body "New Text". Its body is
                    // then replaced with the app name, a blank line and the tap-to-edit hint,
                    // stamped with the current time.
                    int tid = (int) db.createText(appWidgetId, 0, "New Text");
                    db.updateTextNote(tid, getString(R.string.app_name) + "\n\n" + getString(R.string.tap_to_edit), System.currentTimeMillis());
                    // Create hidden .nomedia file
                    File external = Environment.getExternalStorageDirectory();
                    String folder = external + "/WhiteboardPro/";
                    String full = folder + ".nomedia";
                    try {
                        new File(full).createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Set new note with current default settings
                    File[] files = WhiteboardUtils.getSettingsDir().listFiles();
                    if (files == null)
                        files = new File[0];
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
                        // Board and border are drawn at the stored screen size and saved. Each
                        // save call receives the current empty name and returns the name kept in
                        // path or bpath.
                        DrawBoard board = new DrawBoard(UpdateService.this, width, height, WIDGET_SIZE, boardColor, boardAlpha, borderRadius, null);
                        path = board.save(appWidgetId, path);
                        DrawBorder border = new DrawBorder(UpdateService.this, width, height, WIDGET_SIZE, borderColor, borderAlpha, borderRadius, borderThickness);
                        bpath = border.save(appWidgetId, bpath);
                        // updateNote is called once with the float size and once with the int
                        // color.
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
                    // Note does exist, load from DB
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
                    // A linked widget that is not primary shows the partner's content, using the
                    // same rule as ManualUpdate. A new note never reaches this branch, so it
                    // always shows its own content.
                    int link_wid = settings.getInt("LINK_WID_" + appWidgetId, -1);
                    if (link_wid > -1) {
                        int wsize = settings.getInt("LINK_WSIZE_" + appWidgetId, 0);
                        if (wsize > 0) {
                            if (!settings.getBoolean("LINK_PRIMARY_" + appWidgetId, false)) {
                                wid_use = link_wid;
                            }
                        }
                    }
                }
                // Closed here for both branches; the new-note branch never reads from this cursor.
                c.close();
                // From here the marker, text, audio and photo collection repeats ManualUpdate, but
                // the heads are keyed by appWidgetId and the database stays open for the next id.
                File[] photo = WhiteboardPhotoFragment.getPhotoDirs(wid_use);
                int a = 0;
                String[] mpath;
                int[] mids;
                String[] notes;
                int[] tids;
                long time_max = 0;
                Cursor cm = db.fetchAllMarker(wid_use);
                cm.moveToFirst();
                String name;
                int ml = (int) cm.getCount();
                mpath = new String[ml + photo.length];
                mids = new int[ml];
                while (cm.isAfterLast() == false) {
                    int mid = cm.getInt(cm.getColumnIndexOrThrow("_id"));
                    name = cm.getString(cm.getColumnIndexOrThrow("mpath"));
                    alarm = alarm + cm.getString(cm.getColumnIndexOrThrow("alarm"));
                    long time = cm.getLong(cm.getColumnIndexOrThrow("lastEdit"));
                    if (time > time_max) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("Marker Head" + appWidgetId, a);
                        editor.commit();
                        time_max = time;
                    }
                    mpath[a] = name;
                    mids[a] = mid;
                    cm.moveToNext();
                    ++a;
                }
                cm.close();
                Cursor ct = db.fetchAllText(wid_use);
                ct.moveToFirst();
                a = 0;
                int tl = (int) ct.getCount();
                int open_text = settings.getInt("TEXT_SELECT_" + wid_use, 0);
                notes = new String[tl];
                tids = new int[tl];
                while (ct.isAfterLast() == false) {
                    int tid = ct.getInt(ct.getColumnIndexOrThrow("_id"));
                    String n = ct.getString(ct.getColumnIndexOrThrow("body"));
                    alarm = alarm + ct.getString(ct.getColumnIndexOrThrow("alarm"));
                    if (tid == open_text) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("Text Head" + appWidgetId, a);
                        editor.commit();
                    }
                    notes[a] = n;
                    tids[a] = tid;
                    ct.moveToNext();
                    ++a;
                }
                ct.close();
                File[] audio = WhiteboardRecordFragment.getAudioFiles(wid_use);
                for (a = 0; a < audio.length; ++a) {
                    alarm = alarm + WhiteboardRecordFragment.getAudioAlarm(audio[a].getName());
                }
                for (a = 0; a < photo.length; ++a) {
                    alarm = alarm + WhiteboardPhotoFragment.getPhotoAlarm(photo[a].getName());
                    mpath[a + ml] = photo[a].getName();
                    long time = WhiteboardPhotoFragment.getPhotoTime(photo[a].getName());
                    if (time > time_max) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("Marker Head" + appWidgetId, a + ml);
                        editor.commit();
                        time_max = time;
                    }
                }
                // Get the layout for the App Widget and attach an on-click listener to the button
                manager.updateAppWidget(appWidgetId,
                        updateViews(UpdateService.this, appWidgetId, wid_use, notes, tids, color, size,
                                pref, homeEdit, top, scroll, scroll_amount, scrollBy,
                                bullet, textAlign, enableSpeak, enableAudio, typeface, textStyle,
                                mpath, mids, path, bpath, alarm));
            }
            // Closed once, after all ids have been handled.
            db.close();
        }

        /**
         * Blanks the widget: clears the text, swaps marker, board and border for the hide
         * drawable, hides the loading view and makes a tap open WhiteboardEdit. Both layouts
         * receive the same content and are pushed in turn, top then bottom, each push replacing
         * the widget's views.
         */
        private void HideUpdate(int wid) {
            for (int i = 0; i < 2; i++) {
                // Get the layout for the App Widget
                RemoteViews views;
                if (i == 0) {
                    views = new RemoteViews(this.getPackageName(), TOP_LAYOUT);
                } else {
                    views = new RemoteViews(this.getPackageName(), BOTTOM_LAYOUT);
                }
                views.setTextViewText(R.id.boardTextLeft, "");
                views.setTextViewText(R.id.boardTextCenter, "");
                views.setImageViewResource(R.id.markerPaint, R.drawable.drawer_hide);
                views.setImageViewResource(R.id.boardPaint, R.drawable.drawer_hide);
                views.setImageViewResource(R.id.border, R.drawable.drawer_hide);
                views.setViewVisibility(R.id.widgetLoading, View.INVISIBLE);

                // Open Whiteboard Edit on click
                Intent wi = new Intent(this, WhiteboardEdit.class);
                wi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
                wi.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
                // The hidden widget passes pref 1 and the launching flag to the editor.
                wi.putExtra("com.pelritix.whiteboardpro.pref", 1);
                wi.putExtra("com.pelritix.whiteboardpro.launching", true);
                // Request code wid keeps one PendingIntent per widget, and FLAG_UPDATE_CURRENT
                // refreshes its extras if one already exists.
                PendingIntent PI = PendingIntent.getActivity(this, wid, wi, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.widget, PI);
                AppWidgetManager manager = AppWidgetManager.getInstance(UpdateService.this);
                manager.updateAppWidget(wid, views);
            }
        }

        /**
         * Builds the complete RemoteViews for one widget from the values its caller read. It picks
         * the editor activity and layout, shows the current marker or photo with board and border,
         * renders the current text in the aligned view, and wires the scroll, speak and audio
         * buttons with intents that carry the note data. The result goes into rv before the later
         * buttons are set, so the cached object ends up holding them too.
         */
        private RemoteViews updateViews(Context context, int wid, int wid_use,
                                        String[] notes, int[] tids, int color, float size, int pref,
                                        int homeEdit, int top, int scroll, int scroll_amount,
                                        int scrollBy, String scrollDelimiter, int textAlign,
                                        int enableSpeak, int enableAudio, int typeface, int textStyle,
                                        String[] mpath, int[] mids, String path, String bpath, String alarm) {
            // Open Whiteboard Edit on click
            Intent wi;
            SharedPreferences settings = getSharedPreferences("WhiteboardPro", Context.MODE_PRIVATE);
            // EDIT_MODE_LAYOUT false picks the combined editor; true picks a classic text or paint
            // editor according to pref. A non-zero homeEdit picks the Trans variant in both cases.
            // Example: classic layout, homeEdit 1 and pref 0 open WhiteboardTextClassicTrans.
            if (!settings.getBoolean("EDIT_MODE_LAYOUT", false)) {
                if (homeEdit == 0) {
                    wi = new Intent(context, WhiteboardEdit.class);
                } else {
                    wi = new Intent(context, WhiteboardEditTrans.class);
                }
            } else {
                // Classic edit layout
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
            wi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
            wi.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
            wi.putExtra("com.pelritix.whiteboardpro.launching", true);
            // The same PI serves the whole widget, the placeholder button, and the speak and audio
            // buttons when those features are off.
            PendingIntent PI = PendingIntent.getActivity(context, wid, wi, PendingIntent.FLAG_UPDATE_CURRENT);
            // Get the layout for the App Widget and attach an on-click listener to the button
            final int layout;
            if (top == 0) {
                layout = TOP_LAYOUT;
            } else {
                layout = BOTTOM_LAYOUT;
            }
            RemoteViews views = new RemoteViews(context.getPackageName(), layout);
            // ml counts markers plus photos here, since mpath holds both.
            final int ml = (int) mpath.length;
            String marker_path;
            if (ml == 0)
                marker_path = "";
            else {
                // A stored head past the end of the list, such as 4 when only 3 entries exist,
                // falls back to entry 0.
                int h = settings.getInt("Marker Head" + wid, 0);
                if (h >= ml)
                    h = 0;
                marker_path = mpath[h];
            }
            int tl = (int) notes.length;
            String note;
            if (tl == 0) note = "";
            else {
                int h = settings.getInt("Text Head" + wid, 0);
                if (h >= tl)
                    h = 0;
                note = notes[h];
            }
            // notePart is the text actually shown. It equals the whole note unless a scroll
            // rebuild is pending.
            String notePart = note;
            // Set only by scroll when rv was empty, so the rebuilt view keeps the user's position.
            // Marker Head is reapplied without the fallback to 0, and Note Head is clamped into
            // the text; a 10-character note with head 12 gets shead 9 and shows only the last
            // character.
            if (scroll_update) {
                int mhead = settings.getInt("Marker Head" + wid, 0);
                if (mhead < ml)
                    marker_path = mpath[mhead];
                int shead = settings.getInt("Note Head" + wid, 0);
                int nl = note.length();
                if (shead < 0)
                    shead = 0;
                else if (shead >= nl)
                    shead = nl - 1;
                // An empty note would clamp the head to -1, so substring is skipped and notePart
                // stays empty.
                if (nl > 0)
                    notePart = note.substring(shead, nl);
                scroll_update = false;
            }
            // Set path for marker and board image entries
            String mExt = WhiteboardUtils.getExternalDir();
            if (marker_path.contains("/")) {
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
            File mf = new File(mExt, marker_path);
            File bf = new File(bExt, path);
            File brf = new File(brExt, bpath);
            // Load marker, board and border bitmaps, falling back to internal storage or defaults
            try {
                // A non-empty name without .png is a photo directory. The photo block replaces
                // markerPaint and shows the widget JPEG plus the points and drawing layers decoded
                // from inside that directory.
                if (marker_path.length() > 0 && !marker_path.contains(".png")) {
                    File mf1 = new File(WhiteboardUtils.getPhotoDir(), marker_path + "/" + "photo_widget.jpeg");
                    views.setViewVisibility(R.id.widget_photo, View.VISIBLE);
                    views.setViewVisibility(R.id.markerPaint, View.GONE);
                    views.setImageViewBitmap(R.id.widget_photo_photo, BitmapFactory.decodeFile(mf1.getAbsolutePath()));
                    File p2 = WhiteboardPhotoFragment.getPhotoWidgetPoints(new File(WhiteboardUtils.getPhotoDir(), marker_path));
                    views.setImageViewBitmap(R.id.widget_photo_points, BitmapFactory.decodeFile(p2.getAbsolutePath()));
                    File p3 = WhiteboardPhotoFragment.getPhotoWidgetDrawing(new File(WhiteboardUtils.getPhotoDir(), marker_path));
                    views.setImageViewBitmap(R.id.widget_photo_drawing, BitmapFactory.decodeFile(p3.getAbsolutePath()));
                } else {
                    views.setViewVisibility(R.id.markerPaint, View.VISIBLE);
                    views.setViewVisibility(R.id.widget_photo, View.GONE);
                    // For drawn markers, an existing external file comes first, a bare name falls
                    // back to app-internal storage through getFileStreamPath, and an empty name
                    // shows the hide drawable. A full path that is not a file sets no image.
                    if (mf.isFile()) {
                        views.setImageViewBitmap(R.id.markerPaint, BitmapFactory.decodeFile(mf.getAbsolutePath()));
                    } else if (marker_path.length() > 0 && !marker_path.contains("/")) {
                        views.setImageViewBitmap(R.id.markerPaint, BitmapFactory.decodeFile(getFileStreamPath(marker_path).getAbsolutePath()));
                    } else if (marker_path.length() == 0) {
                        views.setImageViewResource(R.id.markerPaint, R.drawable.drawer_hide);
                    }
                }
                // Board and border follow the same order, and the border is always loaded together
                // with the board. Both come from internal storage only when neither name holds a
                // slash, and DEFAULT_BOARD appears only when both names are empty.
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
            final int id;
            // Set text alignment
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
            // The value goes through TextView.setTextSize(float), which takes scaled pixels.
            views.setFloat(id, "setTextSize", size);
            views.setOnClickPendingIntent(R.id.widget, PI);
            views.setOnClickPendingIntent(R.id.button_placeholder, PI);
            // The views are stored before the button intents are added. Because the same object is
            // changed afterwards, the cached views include those intents.
            rv.put(new Integer(wid), views);
            // Show text scroll buttons if applicable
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
                // Up and down share request code wid but differ in action, so they stay separate
                // PendingIntents. FLAG_CANCEL_CURRENT replaces any earlier one, so the extras
                // always hold the current text arrays.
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
                // An image resource of 0 sets no drawable, and the guidance preference swaps in
                // visible arrows.
                int gU = 0, gD = 0;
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
            // Speech input receives this widget id, the id whose content is shown and the full
            // current text. When speech is off, the button opens the editor like the rest of the
            // widget.
            if (enableSpeak == 1) {
                Intent speak = new Intent(context, VoiceRecognition.class);
                speak.setAction("com.pelritix.whiteboardpro.SPEAK");
                speak.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
                speak.putExtra("com.pelritix.whiteboardpro.wid_use", wid_use);
                speak.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
                speak.putExtra("com.pelritix.whiteboardpro.note", note);
                PendingIntent speakPI = PendingIntent.getActivity(context, wid, speak, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.speak, speakPI);
                int gS = 0;
                if (settings.getBoolean("GUIDANCE_SPEECH", false)) {
                    gS = R.drawable.guidance_speech;
                }
                views.setInt(R.id.speak, "setImageResource", gS);
            } else {
                views.setOnClickPendingIntent(R.id.speak, PI);
            }
            // If applicable, launch the Audio Dialog Activity
            if (enableAudio == 1) {
                Intent audio = new Intent(context, DialogActivity.class);
                audio.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
                audio.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
                // Flags 0 return any existing matching PendingIntent for this id unchanged, extras
                // included.
                PendingIntent audioPI = PendingIntent.getActivity(context, wid, audio, 0);
                views.setOnClickPendingIntent(R.id.audio_note, audioPI);
                int gA = 0;
                if (settings.getBoolean("GUIDANCE_AUDIO", false)) {
                    gA = R.drawable.guidance_record;
                }
                views.setInt(R.id.audio_note, "setImageResource", gA);
            } else {
                views.setOnClickPendingIntent(R.id.audio_note, PI);
            }
            // If enabled, show audio icon if audio exists
            if (settings.getBoolean("AUDIO_ICON", true)) {
                if (WhiteboardRecordFragment.getAudioFiles(wid_use).length > 0) {
                    views.setViewVisibility(R.id.audio_note_saved, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.audio_note_saved, View.GONE);
                }
            } else {
                views.setViewVisibility(R.id.audio_note_saved, View.GONE);
            }
            // Check for any alarm && an alarm preference and show/hide alarm icon
            if (alarm.length() > 0) {
                if (settings.getBoolean("ALARM_ICON", true)) {
                    views.setViewVisibility(R.id.alarm_active, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.alarm_active, View.GONE);
                }
            } else
                views.setViewVisibility(R.id.alarm_active, View.GONE);
            // Add any on-click intents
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
            // GUIDANCE_MARKER swaps in visible arrows; otherwise 0 leaves the buttons blank.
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
         * Moves the start of the shown text up or down, shows the rest from that point and saves
         * the new position as Note Head. scrollBy 0 moves by scroll_amount characters; any other
         * value jumps to the previous or next delimiter. Only the text view of the cached views
         * changes.
         */
        private void scroll(Intent i) {
            Bundle e = i.getExtras();
            final int wid = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
            int id = e.getInt("com.pelritix.whiteboardpro.id");
            String notes[] = e.getStringArray("com.pelritix.whiteboardpro.notes");
            final int scroll_amount = e.getInt("com.pelritix.whiteboardpro.amount");
            final int scrollBy = e.getInt("com.pelritix.whiteboardpro.by");
            String scrollDelimiter = e.getString("com.pelritix.whiteboardpro.delimiter");
            final int dir = e.getInt("com.pelritix.whiteboardpro.dir");
            int nl;
            int h;
            String n;
            int textStyle = e.getInt("com.pelritix.whiteboardpro.textStyle");
            int typeface = e.getInt("com.pelritix.whiteboardpro.typeface");
            // No texts means there is nothing to scroll.
            if (notes.length == 0) return;
            // NL is the stored token for a newline delimiter.
            if (scrollDelimiter.equals("NL")) {
                scrollDelimiter = "\n";
            }
            // If the cached remote views are lost, reload the note first so the scroll updates the right text
            if (!rv.containsKey(wid)) {
                // Set before ManualUpdate so that its updateViews keeps the stored heads instead
                // of starting at the top.
                scroll_update = true;
                // Send message to update widgets
                ManualUpdate(wid);
            }
            SharedPreferences settings = getSharedPreferences("WhiteboardPro", Context.MODE_PRIVATE);
            int head = settings.getInt("Note Head" + wid, 0);
            int t_head = settings.getInt("Text Head" + wid, 0);
            // A Text Head left over from a longer list is reset to 0, as in updateViews.
            if (t_head >= notes.length)
                t_head = 0;
            // The texts come from the button's intent, so they are the ones current when
            // updateViews last ran.
            String note = notes[t_head];
            nl = note.length();
            // New note, reset the head to the beginning of the string
            if (new_note) {
                head = 0;
                new_note = false;
            }
            // Character mode: amount 30, head 0 and dir 1 give head 30; a later dir 0 from head 10
            // gives -20, which is clamped to 0 below.
            if (scrollBy == 0) {
                if (dir == 0)
                    head -= scroll_amount;
                else
                    head += scroll_amount;
            } else {
                // Delimiter mode, traced with a newline on "ab", newline, "cd", newline, "ef"
                // (length 8). Down from 0 finds the newline at offset 1 in the text after the
                // head, so head = 0 + 1 + 1 = 2. The newline step below adds 1 to reach 3, and
                // "cd" onward is shown.
                if (dir == 0) {
                    // Up with a newline delimiter first steps back over the newline just before
                    // the head; otherwise lastIndexOf would find that same newline again. From 6
                    // the head goes to 5, the last newline before 5 is at 2, and the step below
                    // moves the head to 3.
                    if (scrollDelimiter.equals("\n") && head > 0)
                        --head;
                    h = note.substring(0, head).lastIndexOf(scrollDelimiter);
                    if (h != -1)
                        head = h;
                    else head = 0;
                } else {
                    // The search starts one past the head, so a delimiter at the head itself is
                    // skipped. With no further delimiter the head goes past the end; from 6 in the
                    // example it becomes 9, then 10, and is clamped to 8, which shows nothing.
                    if (head < nl)
                        h = note.substring(head + 1, nl).indexOf(scrollDelimiter);
                    else h = -1;
                    if (h != -1)
                        head += h + 1;
                    else head = nl + 1;
                }
                // For a newline the head moves past the found newline, so the shown text does not
                // start with a line break. Head 0 stays, so scrolling up from 3 reaches 0 and
                // shows the whole text. Other delimiters stay at the start of the shown text.
                if (scrollDelimiter.equals("\n") && head != 0)
                    ++head;
            }
            // Below 0 the whole note is shown. At or past the end an empty text is shown, with the
            // head held at the length.
            if (head < 0) {
                head = 0;
                n = note.substring(head, nl);
            } else if (head >= nl) {
                head = nl;
                n = "";
            } else {
                n = note.substring(head, nl);
            }
            // Only the text of the cached views is replaced; markers and buttons stay as they were
            // built.
            RemoteViews v = rv.get(new Integer(wid));
            v.setTextViewText(id, getFormattedString(n, textStyle, typeface));
            AppWidgetManager manager = AppWidgetManager.getInstance(UpdateService.this);
            manager.updateAppWidget(wid, v);
            SharedPreferences.Editor editor = settings.edit();
            // Saved after the widget is pushed, and read back on the next press.
            editor.putInt("Note Head" + wid, head);
            editor.commit();
        }

        /**
         * Steps text and marker together by one entry left or right with wrap-around, updates the
         * cached views, and saves both heads and the selected ids. Marker and photo images are set
         * here by file Uri rather than by decoded bitmaps. new_note is set at the end so the next
         * vertical scroll starts at the top of the new text.
         */
        private void scrollBoard(Intent i) {
            Bundle b = i.getExtras();
            final int wid = b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
            int id = b.getInt("com.pelritix.whiteboardpro.id");
            String[] mpath = b.getStringArray("com.pelritix.whiteboardpro.mpath");
            int[] mids = b.getIntArray("com.pelritix.whiteboardpro.mids");
            String[] notes = b.getStringArray("com.pelritix.whiteboardpro.notes");
            int[] tids = b.getIntArray("com.pelritix.whiteboardpro.tids");
            final int dir = b.getInt("com.pelritix.whiteboardpro.dir");
            int textStyle = b.getInt("com.pelritix.whiteboardpro.textStyle");
            int typeface = b.getInt("com.pelritix.whiteboardpro.typeface");
            // Refills rv after a process restart. scroll_update is not set, so the rebuilt view
            // starts at the top of the note.
            if (!rv.containsKey(wid)) {
                ManualUpdate(wid);
            }
            SharedPreferences settings = getSharedPreferences("WhiteboardPro", Context.MODE_PRIVATE);
            int thead = settings.getInt("Text Head" + wid, 0);
            int mhead = settings.getInt("Marker Head" + wid, 0);
            final int tlength = notes.length;
            final int mlength = mpath.length;
            // Left wraps from the first entry to the last, so with 3 texts head 0 becomes 2, and a
            // text head past the list also lands on the last entry. Right wraps 2 back to 0. With
            // an empty list a head can become -1, but it is neither used nor saved.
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
            RemoteViews v = rv.get(new Integer(wid));
            // Update the bitmap for the marker
            if (mlength > 0) {
                String path = mpath[mhead];
                String mExt = WhiteboardUtils.getExternalDir();
                if (path.contains("/")) {
                    mExt = "";
                }
                File mf = new File(mExt, path);
                if (!path.contains(".png")) {
                    File mf1 = new File(WhiteboardUtils.getPhotoDir(), path + "/" + "photo_widget.jpeg");
                    v.setViewVisibility(R.id.widget_photo, View.VISIBLE);
                    v.setViewVisibility(R.id.markerPaint, View.GONE);
                    v.setImageViewUri(R.id.widget_photo_photo, Uri.parse(mf1.getAbsolutePath()));
                    File p2 = WhiteboardPhotoFragment.getPhotoWidgetPoints(new File(WhiteboardUtils.getPhotoDir(), path));
                    v.setImageViewUri(R.id.widget_photo_points, Uri.parse(p2.getAbsolutePath()));
                    File p3 = WhiteboardPhotoFragment.getPhotoWidgetDrawing(new File(WhiteboardUtils.getPhotoDir(), path));
                    v.setImageViewUri(R.id.widget_photo_drawing, Uri.parse(p3.getAbsolutePath()));
                } else {
                    v.setViewVisibility(R.id.markerPaint, View.VISIBLE);
                    v.setViewVisibility(R.id.widget_photo, View.GONE);
                    try {
                        // Drawn markers come from the external file when it exists, otherwise from
                        // app-internal storage for a bare name. Any error is logged, and the text
                        // update still goes ahead.
                        if (mf.isFile()) {
                            Uri u = Uri.parse(mf.getAbsolutePath());
                            v.setImageViewUri(R.id.markerPaint, u);
                        } else if (path.length() > 0 && !path.contains("/")) {
                            v.setImageViewUri(R.id.markerPaint, Uri.parse(getFileStreamPath(path).getAbsolutePath()));
                        }
                    } catch (Exception e) {
                        Log.w("markerScroll", "Marker: " + e);
                    }
                }
            }
            if (tlength > 0) {
                v.setTextViewText(id, getFormattedString(notes[thead], textStyle, typeface));
            }
            AppWidgetManager manager = AppWidgetManager.getInstance(UpdateService.this);
            manager.updateAppWidget(wid, v);
            SharedPreferences.Editor editor = settings.edit();
            // The selected ids are saved as well, so a later rebuild, which maps TEXT_SELECT_ back
            // to a Text Head, shows the same text. MARKER_SELECT_ is written only for drawn
            // markers because mids has no entries for photos; with 3 markers and 2 photos, head 4
            // saves only Marker Head.
            if (tlength > 0) {
                editor.putInt("Text Head" + wid, thead);
                editor.putInt("TEXT_SELECT_" + wid, tids[thead]);
            }
            if (mlength > 0) {
                editor.putInt("Marker Head" + wid, mhead);
                if (mhead < mids.length) {
                    editor.putInt("MARKER_SELECT_" + wid, mids[mhead]);
                }
            }
            editor.commit();
            // The next up or down press resets Note Head to 0 for the newly shown text.
            new_note = true;
        }

        /**
         * Wraps the whole text in one style span and one font-family span. textStyle 0 is normal
         * and any other value is bold; typeface 0 is the default family, 1 is monospace and any
         * other value is serif. Every path that sets widget text calls this, so the formatting
         * matches across full and partial updates.
         */
        private SpannableString getFormattedString(String note, int textStyle, int typeface) {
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
