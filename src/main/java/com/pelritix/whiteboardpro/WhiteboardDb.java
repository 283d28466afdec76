/*
 * Stores each home-screen whiteboard widget's settings, text and checklist notes, marker drawings,
 * photo points and archives in one SQLite database, with an embedded helper that creates and
 * migrates its schema. Callers construct the class with a Context, call open() before any other
 * method, and call close() when done, because every query goes through the mDb handle that open()
 * sets. The main table holds one settings row per widget id. The text, marker and photo tables
 * hang off that widget id, checklist items hang off a text row id, and archive text and marker
 * rows hang off an archive row id. The helper also moves data out of SharedPreferences into
 * columns when a device's database is upgraded.
 */
package com.pelritix.whiteboardpro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.util.Log;

import com.pelritix.whiteboardpro.settings.SettingsGeneralFrag;

import java.util.GregorianCalendar;

/**
 * Holds a Context and the handle it opens. Every note, text, marker, checklist, photo and archive
 * method is a single insert, delete, query or update on one table. Their where clauses are built
 * by appending an int id to the column name, except deleteALLChecklist, which binds its argument.
 */
public class WhiteboardDb {
    /**
     * Name of the SharedPreferences file that the upgrade steps read old selections and alarms
     * from and write new row ids into.
     */
    public static final String APP = "WhiteboardPro";
    /**
     * Prefix for the extra names on the alarm intents that the version 22 upgrade step builds, as
     * in PACKAGE + "wsize".
     */
    public static final String PACKAGE = "com.pelritix.whiteboardpro.";

    /**
     * Column names in the main widget table that hold the per-widget settings read by fetchNote.
     * Each one is written by createNote and by one update method. KEY_TEXT_ALIGN, KEY_TYPEFACE and
     * KEY_TEXT_STYLE are also columns of the archive table. None of these columns is in
     * DATABASE_CREATE: each is added by an alter table statement in onCreate and in onUpgrade.
     */
    public static final String KEY_SAVE_BUTTON = "save_button", KEY_ENABLE_SPEAK = "enable_speak",
            KEY_BORDER_RADIUS = "border_radius", KEY_BORDER_THICKNESS = "bThickness",
            KEY_TYPEFACE = "typeface", KEY_TEXT_STYLE = "text_style", KEY_ENABLE_AUDIO = "enableAudio",
            KEY_LIST_WIDGET_SORT = "displayDrawer", KEY_DISPLAY_MTOGGLE = "displayMarkerToggle",
            KEY_HOME_EDIT = "homeScreenEdit", KEY_CURSOR_POS = "cursorPos", KEY_BULLET_LIST = "bulletList",
            KEY_SCROLL_BY = "scrollBy", KEY_BULLET = "note_backup", KEY_MARKER_ORIENTATION = "markerOrientation",
            KEY_GLOBAL_BACKGROUND = "globalEditBackground", KEY_GLOBAL_HIDE = "globalHideIcon",
            KEY_SCROLL = "scroll", KEY_SCROLL_AMOUNT = "scroll_amount", KEY_TEMP_TEXT = "temp_text",
            KEY_TEMP_TEXT_COLOR = "temp_text_color", KEY_TEXT_ALIGN = "text_align",
            KEY_ORIENTATION_LOCK = "orientationLock", KEY_PHOTO_POINT = "toggle_pos", KEY_PHOTO_SIZE = "photo_size",
            KEY_PHOTO_COLOR = "photo_color", KEY_STATUS_BAR = "status_bar";
    /**
     * Column names shared across the tables. The same name can hold different kinds of value per
     * table: KEY_LAST_EDIT is text in the main table but integer millis in the text and marker
     * tables. KEY_PERCENT_X is a photo coordinate in the photo table and the value written by
     * updateFullscreenToggle in the main table.
     */
    public static final String KEY_ROWID = "_id", KEY_WID = "wid", KEY_BODY = "body", KEY_COLOR = "color",
            KEY_SIZE = "size", KEY_TOP = "top", KEY_PATH = "path", KEY_BPATH = "bpath", KEY_MPATH = "mpath",
            KEY_PREF = "preference", KEY_MBLOB = "mblob", KEY_mColor = "mColor", KEY_mSize = "mSize",
            KEY_bColor = "bColor", KEY_brColor = "brColor", KEY_brDisplay = "brDisplay", KEY_bAlpha = "bAlpha",
            KEY_TYPE = "type", KEY_WSIZE = "wsize", KEY_ALARM = "alarm", KEY_NAME = "name",
            KEY_LAST_EDIT = "lastEdit", KEY_TID = "tid", KEY_SELECTED = "selected", KEY_POSITION = "position",
            KEY_PERCENT_X = "percentX", KEY_PERCENT_Y = "percentY",
            KEY_ARCHIVE_TIME = "archiveTime",
            KEY_ROTATE_NOTE = "rotate_note", KEY_BOARD_TYPE = "board_type";
    private static final String TAG = "WhiteboardDb";
    private static final String DATABASE_NAME = "data";
    private static final String DATABASE_TABLE = "whiteboardpro";
    private static final String DATABASE_TEXT_TABLE = "whiteboardpro_text";
    private static final String DATABASE_MARKER_TABLE = "whiteboardpro_marker";
    private static final String DATABASE_CHECKLIST_TABLE = "whiteboardpro_checklist";
    private static final String DATABASE_ARCHIVE_TABLE = "whiteboardpro_archive";
    private static final String DATABASE_ARCHIVE_TEXT_TABLE = "whiteboardpro_archive_text";
    private static final String DATABASE_ARCHIVE_MARKER_TABLE = "whiteboardpro_archive_marker";
    private static final String DATABASE_PHOTO_TABLE = "whiteboardpro_photo";
    /**
     * Schema version passed to SQLiteOpenHelper. onUpgrade's last step is guarded by oldVersion <=
     * 26, so raising this to 28 needs a new step for 27 and the same alter statement in onCreate,
     * or fresh installs and upgraded installs would end up with different columns.
     */
    private static final int DATABASE_VERSION = 27;

    /**
     * Only the base columns of the main table. onCreate appends the rest one by one with alter
     * statements, so that a fresh install ends with the same columns as a database upgraded step
     * by step.
     */
    private static final String DATABASE_CREATE =
            "create table " + DATABASE_TABLE + " (_id integer primary key autoincrement, "
                    + KEY_WID + " integer not null, "
                    + KEY_BODY + " text not null, "
                    + KEY_COLOR + " integer not null, "
                    + KEY_SIZE + " float not null, "
                    + KEY_PREF + " integer not null, "
                    + KEY_PATH + " text not null, "
                    + KEY_BPATH + " text not null, "
                    + KEY_mColor + " integer not null, "
                    + KEY_mSize + " integer not null, "
                    + KEY_bColor + " integer not null, "
                    + KEY_brColor + " integer not null, "
                    + KEY_brDisplay + " integer not null);";

    /**
     * Text rows belong to a widget through wid. The type column separates plain text (0) from
     * checklists (1), as fetchAllTextText and fetchAllTextChecklist query. The name, alarm and
     * lastEdit columns are added later by alter statements.
     */
    private static final String DATABASE_TEXT_CREATE =
            "create table " + DATABASE_TEXT_TABLE + " (_id integer primary key autoincrement, "
                    + KEY_WID + " integer not null, "
                    + KEY_BODY + " text not null, "
                    + KEY_TYPE + " integer not null);";

    /**
     * Checklist items point at a row of the text table through tid, not at a widget. selected
     * holds the checked state and position holds an ordering value that fetchAllChecklist does not
     * sort by.
     */
    private static final String DATABASE_CHECKLIST_CREATE =
            "create table " + DATABASE_CHECKLIST_TABLE + " (_id integer primary key autoincrement, "
                    + KEY_TID + " integer not null, "
                    + KEY_SELECTED + " integer not null, "
                    + KEY_BODY + " text not null, "
                    + KEY_POSITION + " integer not null);";

    /**
     * Marker drawings as a blob per row, owned by a widget through wid. The name, alarm and
     * lastEdit columns written by createMarker are added by alter statements in onCreate and in
     * onUpgrade.
     */
    private static final String DATABASE_MARKER_CREATE =
            "create table " + DATABASE_MARKER_TABLE + " (_id integer primary key autoincrement, "
                    + KEY_WID + " integer not null, "
                    + KEY_MBLOB + " blob not null, "
                    + KEY_MPATH + " text not null);";

    /**
     * One archived note per row with its own colours, alignment, typeface and style. Its body text
     * was later moved to the archive text table by the upgrade steps.
     */
    private static final String DATABASE_ARCHIVE_CREATE =
            "create table " + DATABASE_ARCHIVE_TABLE + " (_id integer primary key autoincrement, "
                    + KEY_WID + " integer not null, "
                    + KEY_BODY + " text not null, "
                    + KEY_COLOR + " integer not null, "
                    + KEY_bColor + " integer not null, "
                    + KEY_TEXT_ALIGN + " integer not null, "
                    + KEY_TYPEFACE + " integer not null, "
                    + KEY_TEXT_STYLE + " integer not null, "
                    + KEY_ARCHIVE_TIME + " text not null);";

    /**
     * Archive body rows. The wid column here holds an archive row id: the version 18 upgrade step
     * fills it with the archive table's _id.
     */
    private static final String DATABASE_ARCHIVE_TEXT_CREATE =
            "create table " + DATABASE_ARCHIVE_TEXT_TABLE + " (_id integer primary key autoincrement, "
                    + KEY_WID + " integer not null, "
                    + KEY_BODY + " text not null);";

    /**
     * Archived marker blobs, keyed by archive row id in the same way as the archive text table.
     */
    private static final String DATABASE_ARCHIVE_MARKER_CREATE =
            "create table " + DATABASE_ARCHIVE_MARKER_TABLE + " (_id integer primary key autoincrement, "
                    + KEY_WID + " integer not null, "
                    + KEY_MBLOB + " blob not null);";

    /**
     * Photo rows. The tid, percentX and percentY columns that createPhoto and the photo queries
     * use are not listed here and are added afterwards by alter statements.
     */
    private static final String DATABASE_PHOTO_CREATE =
            "create table " + DATABASE_PHOTO_TABLE + " (_id integer primary key autoincrement, "
                    + KEY_WID + " integer not null, "
                    + KEY_MBLOB + " blob not null, "
                    + KEY_MPATH + " text not null, "
                    + KEY_NAME + " text not null, "
                    + KEY_ALARM + " text not null, "
                    + KEY_LAST_EDIT + " integer not null);";

    /**
     * Kept so open() can build the helper. The helper also uses it for string resources and
     * SharedPreferences during migrations.
     */
    private final Context mCtx;
    /**
     * Both handle fields stay null until open() runs. Any method called before open() fails with a
     * NullPointerException on mDb or, for close(), on mDbHelper.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    public WhiteboardDb(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Creating the helper and asking for a writable database runs onCreate on first use or
     * onUpgrade when the stored version is below 27, so the first open() after an app update can
     * take noticeably longer. Returns this so construction and opening can be chained.
     */
    public WhiteboardDb open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closing the helper closes the database it handed out. Cursors already returned are not
     * closed here, and the caller must call open() again before reusing this instance.
     */
    public void close() {
        mDbHelper.close();
    }

    /*
     * Create a new note with default settings for the given widget. Returns
     * the new rowId, or -1 on failure.
     */
    public long createNote(int wid, int wsize) {
        // A value is given for every column, including those that only exist through alter
        // statements, so the alter defaults never apply to rows made here. Several values differ
        // from those defaults: marker orientation is -1 against a default of 1, and list widget
        // sort is 1 against a default of 0.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_WID, wid);
        initialValues.put(KEY_WSIZE, wsize);
        initialValues.put(KEY_BODY, "");
        initialValues.put(KEY_COLOR, Color.BLACK);
        initialValues.put(KEY_SIZE, 14);
        initialValues.put(KEY_PATH, "");
        initialValues.put(KEY_BPATH, "");
        initialValues.put(KEY_MBLOB, "");
        initialValues.put(KEY_PREF, 1);
        initialValues.put(KEY_TOP, 0);
        initialValues.put(KEY_mColor, Color.BLACK);
        initialValues.put(KEY_mSize, 8);
        initialValues.put(KEY_bColor, Color.WHITE);
        initialValues.put(KEY_brColor, Color.LTGRAY);
        initialValues.put(KEY_bAlpha, (int) 255);
        initialValues.put(KEY_brDisplay, (int) 255);
        initialValues.put(KEY_SCROLL, 0);
        initialValues.put(KEY_SCROLL_AMOUNT, 30);
        initialValues.put(KEY_TEMP_TEXT, 0);
        initialValues.put(KEY_TEMP_TEXT_COLOR, Color.BLACK);
        initialValues.put(KEY_TEXT_ALIGN, 0);
        initialValues.put(KEY_BOARD_TYPE, 0);
        initialValues.put(KEY_ROTATE_NOTE, 1);
        initialValues.put(KEY_PHOTO_POINT, 6);
        initialValues.put(KEY_SAVE_BUTTON, 0);
        initialValues.put(KEY_ENABLE_SPEAK, 0);
        // Full-size widgets get square corners. For example, wsize 100 stores a radius of 0, while
        // wsize 50 or 0 stores 15, the same value the column default gives.
        initialValues.put(KEY_BORDER_RADIUS, wsize == 100 ? 0 : 15);
        initialValues.put(KEY_BORDER_THICKNESS, 5);
        initialValues.put(KEY_TYPEFACE, 0);
        initialValues.put(KEY_TEXT_STYLE, 1);
        initialValues.put(KEY_ENABLE_AUDIO, 0);
        initialValues.put(KEY_LIST_WIDGET_SORT, 1);
        initialValues.put(KEY_DISPLAY_MTOGGLE, 1);
        initialValues.put(KEY_CURSOR_POS, 0);
        initialValues.put(KEY_HOME_EDIT, 0);
        initialValues.put(KEY_BULLET_LIST, 0);
        initialValues.put(KEY_SCROLL_BY, 0);
        // The bullet column starts as the Unicode bullet character. This matches the value the
        // version 17 upgrade step writes into existing rows.
        initialValues.put(KEY_BULLET, "\u2022");
        initialValues.put(KEY_MARKER_ORIENTATION, -1);
        initialValues.put(KEY_GLOBAL_BACKGROUND, 0);
        initialValues.put(KEY_GLOBAL_HIDE, 0);
        initialValues.put(KEY_ALARM, "");
        initialValues.put(KEY_MPATH, "");
        // The main table's lastEdit column is text, so this string is stored as is. The text and
        // marker tables store millis in their lastEdit columns instead.
        initialValues.put(KEY_LAST_EDIT, "TM");
        initialValues.put(KEY_ORIENTATION_LOCK, "T0M0A0P0");
        initialValues.put(KEY_PERCENT_X, 1);
        initialValues.put(KEY_STATUS_BAR, 0);
        // Returns the new _id, or -1 when SQLite rejects the row, for example if a not-null base
        // column were left out. Nothing prevents a second row with the same wid. fetchNote would
        // then return the first matching row, and the update methods would change every matching
        // row.
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    /*
     * Delete the note of the given widget
     */
    public boolean deleteNote(int wid) {
        // Removes only the main settings row or rows for this widget. Its text, marker, checklist
        // and photo rows live in other tables and need deleteAllText, deleteAllMarker,
        // deleteALLChecklist and deleteAllPhoto.
        return mDb.delete(DATABASE_TABLE, KEY_WID + "=" + wid, null) > 0;
    }

    /*
     * Return a Cursor over the list of all notes in the database
     */
    public Cursor fetchAllNotes() {
        // Same column list as fetchNote but with no where clause, so each widget's row comes back
        // in table order. The cursor is not moved to the first row, unlike fetchNote, so callers
        // must position it themselves.
        return mDb.query(DATABASE_TABLE, new String[]{KEY_ROWID, KEY_WID,
                        KEY_WSIZE, KEY_BODY, KEY_COLOR, KEY_SIZE, KEY_MPATH, KEY_PATH, KEY_BPATH,
                        KEY_MBLOB, KEY_PREF, KEY_TOP, KEY_mColor, KEY_mSize, KEY_bColor, KEY_brColor,
                        KEY_bAlpha, KEY_brDisplay, KEY_SCROLL, KEY_SCROLL_AMOUNT, KEY_TEMP_TEXT,
                        KEY_TEMP_TEXT_COLOR, KEY_TEXT_ALIGN, KEY_BOARD_TYPE, KEY_ROTATE_NOTE,
                        KEY_PHOTO_POINT, KEY_SAVE_BUTTON, KEY_ENABLE_SPEAK, KEY_BORDER_RADIUS,
                        KEY_BORDER_THICKNESS, KEY_TYPEFACE, KEY_TEXT_STYLE, KEY_ENABLE_AUDIO,
                        KEY_LIST_WIDGET_SORT, KEY_DISPLAY_MTOGGLE, KEY_HOME_EDIT, KEY_CURSOR_POS,
                        KEY_BULLET_LIST, KEY_SCROLL_BY, KEY_BULLET, KEY_MARKER_ORIENTATION,
                        KEY_GLOBAL_BACKGROUND, KEY_GLOBAL_HIDE, KEY_ALARM, KEY_LAST_EDIT,
                        KEY_ORIENTATION_LOCK, KEY_PERCENT_X, KEY_STATUS_BAR},
                null, null, null, null, null);
    }

    /*
     * Return a Cursor positioned at the note of the given widget
     */
    public Cursor fetchNote(int wid) {

        // The first argument requests DISTINCT. Because _id is in the column list, every row is
        // already distinct and this does not merge duplicate widget rows.
        Cursor mCursor =
                mDb.query(true, DATABASE_TABLE, new String[]{KEY_ROWID,
                                KEY_WID, KEY_WSIZE, KEY_BODY, KEY_COLOR, KEY_SIZE, KEY_MPATH, KEY_PATH,
                                KEY_BPATH, KEY_MBLOB, KEY_PREF, KEY_TOP, KEY_mColor, KEY_mSize,
                                KEY_bColor, KEY_brColor, KEY_bAlpha, KEY_brDisplay, KEY_SCROLL,
                                KEY_SCROLL_AMOUNT, KEY_TEMP_TEXT, KEY_TEMP_TEXT_COLOR, KEY_TEXT_ALIGN,
                                KEY_BOARD_TYPE, KEY_ROTATE_NOTE, KEY_PHOTO_POINT, KEY_SAVE_BUTTON,
                                KEY_ENABLE_SPEAK, KEY_BORDER_RADIUS, KEY_BORDER_THICKNESS,
                                KEY_TYPEFACE, KEY_TEXT_STYLE, KEY_ENABLE_AUDIO, KEY_LIST_WIDGET_SORT,
                                KEY_DISPLAY_MTOGGLE, KEY_HOME_EDIT, KEY_CURSOR_POS, KEY_BULLET_LIST,
                                KEY_SCROLL_BY, KEY_BULLET, KEY_MARKER_ORIENTATION,
                                KEY_GLOBAL_BACKGROUND, KEY_GLOBAL_HIDE, KEY_ALARM, KEY_LAST_EDIT,
                                KEY_ORIENTATION_LOCK, KEY_PERCENT_X, KEY_STATUS_BAR}, KEY_WID + "="
                                + wid, null, null, null, null, null);
        // Positions the cursor on the matching row. When no row has this wid, the cursor is empty
        // and moveToFirst returns false, so callers reading columns must check getCount() or the
        // move result first.
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    /*
     * Each update method below changes a single column of the note that
     * belongs to the given widget.
     */
    public boolean updateWsize(int wid, int wsize) {
        // Putting the widget id back into the row is harmless because the where clause matches the
        // same wid, so the value is unchanged. Every main-table update method below repeats this
        // pattern.
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_WSIZE, wsize);
        // update returns the number of rows changed, so false means no row exists for this widget.
        // The change is not created as a new row in that case.
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    /**
     * The three updateNote overloads are told apart only by parameter type: String writes the
     * body, int writes the text colour and float writes the text size. A call such as
     * updateNote(wid, 14) therefore sets the colour to 14. Pass 14f to change the size.
     */
    public boolean updateNote(int wid, String body) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_BODY, body);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    public boolean updateNote(int wid, int color) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_COLOR, color);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    public boolean updateNote(int wid, float size) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_SIZE, size);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    /**
     * Stores the path string in the main row's path column. The border path in the next method
     * goes to the separate bpath column.
     */
    public boolean updateBoardPath(int wid, String path) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_PATH, path);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    public boolean updateBorderPath(int wid, String path) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_BPATH, path);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    /**
     * The version 22 upgrade step resets this preference column to 1 on every existing row, the
     * same value createNote writes.
     */
    public boolean updatePref(int wid, int pref) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_PREF, pref);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    public boolean updateMarkerColor(int wid, int mColor) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_mColor, mColor);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    public boolean updateMarkerSize(int wid, int mSize) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_mSize, mSize);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    public boolean updateBoardColor(int wid, int bColor) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_bColor, bColor);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    public boolean updateBorderColor(int wid, int brColor) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_brColor, brColor);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    public boolean updateBoardAlpha(int wid, int alpha) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_bAlpha, alpha);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    /**
     * The border alpha is written to the brDisplay column, not to the brAlpha column that onCreate
     * and the version 1 step add. The version 1 step also resets brDisplay to 255 on old rows.
     */
    public boolean updateBorderAlpha(int wid, int brAlpha) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_brDisplay, brAlpha);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    /**
     * The top column is not in DATABASE_CREATE. It exists only because of the alter statement in
     * onCreate or the version 1 upgrade step.
     */
    public boolean updateTop(int wid, int top) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_TOP, top);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    /**
     * The stored scroll position defaults to 0 through createNote and the column default. The step
     * size in the next method defaults to 30.
     */
    public boolean updateScroll(int wid, int pos) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_SCROLL, pos);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    public boolean updateScrollAmount(int wid, int scroll) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_SCROLL_AMOUNT, scroll);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    public boolean updateTempText(int wid, int toggle) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_TEMP_TEXT, toggle);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    public boolean updateTempTextColor(int wid, int color) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_TEMP_TEXT_COLOR, color);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    public boolean updateTextAlign(int wid, int align) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_TEXT_ALIGN, align);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    public boolean updateBoardType(int wid, int type) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_BOARD_TYPE, type);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    public boolean updateRotateNote(int wid, int rotate) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_ROTATE_NOTE, rotate);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    public boolean updateSaveButton(int wid, int save) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_SAVE_BUTTON, save);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }


    /**
     * Like the other toggles here, the flag is stored as an integer column, and createNote starts
     * it at 0.
     */
    public boolean updateEnableSpeak(int wid, int enable) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_ENABLE_SPEAK, enable);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    public boolean updateBorderRadius(int wid, int radius) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_BORDER_RADIUS, radius);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    public boolean updateBorderThickness(int wid, int thickness) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_BORDER_THICKNESS, thickness);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    public boolean updateTypeface(int wid, int typeface) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_TYPEFACE, typeface);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    public boolean updateTextStyle(int wid, int style) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_TEXT_STYLE, style);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    public boolean updateEnableAudio(int wid, int audio) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_ENABLE_AUDIO, audio);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    /**
     * The hidden tab value lives in the main row's mpath column. The version 14 upgrade step
     * blanked that column after copying old marker paths into the marker table, which freed it for
     * this use.
     */
    public boolean updateHiddenTabs(int wid, String mpath) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_MPATH, mpath);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    public boolean updateDisplayMarkerToggle(int wid, int display) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_DISPLAY_MTOGGLE, display);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    public boolean updateHomeEdit(int wid, int edit) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_HOME_EDIT, edit);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    public boolean updateCursorPos(int wid, int position) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_CURSOR_POS, position);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    public boolean updateBulletList(int wid, int enable) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_BULLET_LIST, enable);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    public boolean updateScrollBy(int wid, int scrollBy) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_SCROLL_BY, scrollBy);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    /**
     * The delimiter is stored in the column named by KEY_BULLET, the same column createNote fills
     * with the bullet character.
     */
    public boolean updateScrollDelimiter(int wid, String delimiter) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_BULLET, delimiter);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    /**
     * createNote writes -1 here, and the version 21 step sets every existing row to -1. Only the
     * column default is 1.
     */
    public boolean updateMarkerOrientation(int wid, int markerOrientation) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_MARKER_ORIENTATION, markerOrientation);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    public boolean updateGlobalBackground(int wid, int globalEditBackground) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_GLOBAL_BACKGROUND, globalEditBackground);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    /**
     * This and the previous method are the two flags added by the version 21 step. Both default to
     * 0.
     */
    public boolean updateGlobalHide(int wid, int globalHideIcon) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_GLOBAL_HIDE, globalHideIcon);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    /**
     * Writes the main row's alarm string. The version 22 upgrade step fills this column with text
     * in the form "random-persistent-vibrate-millis", or an empty string when no alarm existed.
     */
    public boolean updateAlarm(int wid, String alarm) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_ALARM, alarm);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    public boolean updateListWidgetSort(int wid, int sort) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_LIST_WIDGET_SORT, sort);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    /**
     * Writes the given string into the main row's lastEdit text column. That column starts as the
     * value createNote puts there.
     */
    public boolean updateFirstTimeEdit(int wid, String firstTimeEdit) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_LAST_EDIT, firstTimeEdit);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    /**
     * The photo point column. createNote writes 6, and the version 24 step resets every existing
     * row to 6.
     */
    public boolean updatePhotoPoint(int wid, int photoPoint) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_PHOTO_POINT, photoPoint);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    /**
     * Writes the orientation lock string as given. New rows and the column default both use the
     * same starting string.
     */
    public boolean updateOrientationLock(int wid, String lock) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_ORIENTATION_LOCK, lock);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    /**
     * The toggle is stored in the main row's percentX column, which the version 25 step adds with
     * a default of 1. The photo table's percentX column is a separate column used for coordinates.
     */
    public boolean updateFullscreenToggle(int wid, int toggle) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_PERCENT_X, toggle);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    /**
     * Last column added to the main table, by the version 26 step, with default 0.
     */
    public boolean updateStatusBar(int wid, int status) {
        ContentValues args = new ContentValues();
        args.put(KEY_WID, wid);
        args.put(KEY_STATUS_BAR, status);
        return mDb.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null) > 0;
    }

    /* TEXT METHODS */
    public long createText(int wid, int type, String name) {
        // The name, alarm and lastEdit columns written here exist only through the alter
        // statements, so this insert depends on onCreate or the version 22 step having run.
        // lastEdit starts as the current time in millis, and the body starts empty.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_WID, wid);
        initialValues.put(KEY_BODY, "");
        initialValues.put(KEY_TYPE, type);
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_ALARM, "");
        initialValues.put(KEY_LAST_EDIT, System.currentTimeMillis());
        return mDb.insert(DATABASE_TEXT_TABLE, null, initialValues);
    }

    /**
     * Deletes one text row by _id. Checklist items pointing at it through tid stay in their table
     * unless deleteAllChecklist is called with the same id.
     */
    public boolean deleteText(int id) {
        return mDb.delete(DATABASE_TEXT_TABLE, KEY_ROWID + "=" + id, null) > 0;
    }

    /**
     * Removes every text row of a widget. Call deleteALLChecklist first, because its subquery
     * finds the checklist items through these text rows and finds nothing once they are gone.
     */
    public boolean deleteAllText(int wid) {
        return mDb.delete(DATABASE_TEXT_TABLE, KEY_WID + "=" + wid, null) > 0;
    }

    public Cursor fetchAllText(int wid) {
        return mDb.query(DATABASE_TEXT_TABLE,
                new String[]{KEY_ROWID, KEY_WID, KEY_BODY, KEY_TYPE, KEY_NAME, KEY_ALARM, KEY_LAST_EDIT}, KEY_WID + "=" + wid,
                null, null, null, null, null);
    }

    /**
     * Returns only plain text rows, those with type 0. This is also the type the version 18 step
     * gave to bodies moved out of the main table.
     */
    public Cursor fetchAllTextText(int wid) {
        return mDb.query(DATABASE_TEXT_TABLE, new String[]{KEY_ROWID,
                        KEY_WID, KEY_BODY, KEY_NAME, KEY_ALARM, KEY_LAST_EDIT}, KEY_WID + "=" + wid
                        + " AND " + KEY_TYPE + "=0", null, null, null, null,
                null);
    }

    /**
     * Returns only rows of type 1, whose items live in the checklist table keyed by the text row's
     * _id.
     */
    public Cursor fetchAllTextChecklist(int wid) {
        return mDb.query(DATABASE_TEXT_TABLE, new String[]{KEY_ROWID,
                        KEY_WID, KEY_BODY, KEY_NAME, KEY_ALARM, KEY_LAST_EDIT}, KEY_WID + "=" + wid
                        + " AND " + KEY_TYPE + "=1", null, null, null, null,
                null);
    }

    /**
     * Looks up a single text row by _id, unlike fetchAllText, which selects by widget. The cursor
     * is moved to the first row and is empty if no row has the id.
     */
    public Cursor fetchText(int id) {
        Cursor mCursor =
                mDb.query(true, DATABASE_TEXT_TABLE, new String[]{KEY_ROWID,
                                KEY_WID, KEY_BODY, KEY_TYPE, KEY_NAME, KEY_ALARM, KEY_LAST_EDIT}, KEY_ROWID + "=" + id,
                        null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * The body and its edit time are written together, so lastEdit follows each body save. The
     * caller supplies the time, typically in the same millis form createText uses.
     */
    public boolean updateTextNote(int id, String body, long time) {
        ContentValues args = new ContentValues();
        args.put(KEY_BODY, body);
        args.put(KEY_LAST_EDIT, time);
        return mDb.update(DATABASE_TEXT_TABLE, args, KEY_ROWID + "=" + id, null) > 0;
    }

    public boolean updateTextName(int id, String name) {
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, name);
        return mDb.update(DATABASE_TEXT_TABLE, args, KEY_ROWID + "=" + id, null) > 0;
    }

    public boolean updateTextAlarm(int id, String alarm) {
        ContentValues args = new ContentValues();
        args.put(KEY_ALARM, alarm);
        return mDb.update(DATABASE_TEXT_TABLE, args, KEY_ROWID + "=" + id, null) > 0;
    }

    /* Marker Methods */
    public long createMarker(int wid, String name) {
        // An empty byte array is stored so the not-null blob column is satisfied until the first
        // updateMarkerBlob. lastEdit starts at the current time in millis.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_WID, wid);
        initialValues.put(KEY_MBLOB, new byte[]{});
        initialValues.put(KEY_MPATH, "");
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_ALARM, "");
        initialValues.put(KEY_LAST_EDIT, System.currentTimeMillis());
        return mDb.insert(DATABASE_MARKER_TABLE, null, initialValues);
    }

    public boolean deleteMarker(int id) {
        return mDb.delete(DATABASE_MARKER_TABLE, KEY_ROWID + "=" + id, null) > 0;
    }

    /**
     * Deletes a widget's marker rows by wid, while deleteMarker deletes one by _id.
     */
    public boolean deleteAllMarker(int wid) {
        return mDb.delete(DATABASE_MARKER_TABLE, KEY_WID + "=" + wid, null) > 0;
    }

    public Cursor fetchAllMarker(int wid) {
        return mDb.query(DATABASE_MARKER_TABLE, new String[]{KEY_ROWID,
                        KEY_WID, KEY_MBLOB, KEY_MPATH, KEY_NAME, KEY_ALARM, KEY_LAST_EDIT}, KEY_WID + "=" + wid, null,
                null, null, null, null);
    }

    /**
     * Single marker lookup by _id. The returned cursor carries the blob, so it can be large.
     */
    public Cursor fetchMarker(int id) {
        Cursor mCursor =
                mDb.query(true, DATABASE_MARKER_TABLE, new String[]{KEY_ROWID,
                                KEY_WID, KEY_MBLOB, KEY_MPATH, KEY_NAME, KEY_ALARM, KEY_LAST_EDIT}, KEY_ROWID + "=" + id,
                        null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * The drawing and its edit time are written in one update. Zero rows changed, meaning an
     * unknown id, returns false.
     */
    public boolean updateMarkerBlob(int id, byte[] mblob, long time) {
        ContentValues args = new ContentValues();
        args.put(KEY_MBLOB, mblob);
        args.put(KEY_LAST_EDIT, time);
        return mDb.update(DATABASE_MARKER_TABLE, args, KEY_ROWID + "=" + id, null) > 0;
    }

    public boolean updateMarkerPath(int id, String mpath) {
        ContentValues args = new ContentValues();
        args.put(KEY_MPATH, mpath);
        return mDb.update(DATABASE_MARKER_TABLE, args, KEY_ROWID + "=" + id, null) > 0;
    }

    public boolean updateMarkerName(int id, String name) {
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, name);
        return mDb.update(DATABASE_MARKER_TABLE, args, KEY_ROWID + "=" + id, null) > 0;
    }

    public boolean updateMarkerAlarm(int id, String alarm) {
        ContentValues args = new ContentValues();
        args.put(KEY_ALARM, alarm);
        return mDb.update(DATABASE_MARKER_TABLE, args, KEY_ROWID + "=" + id, null) > 0;
    }

    /* CHECK LIST METHODS */
    public long createChecklist(int tid, String body, int position) {
        // New items always start unchecked. The caller chooses position, and nothing here keeps
        // positions unique or contiguous.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_TID, tid);
        initialValues.put(KEY_BODY, body);
        initialValues.put(KEY_SELECTED, 0);
        initialValues.put(KEY_POSITION, position);
        return mDb.insert(DATABASE_CHECKLIST_TABLE, null, initialValues);
    }

    public boolean deleteChecklist(int id) {
        return mDb.delete(DATABASE_CHECKLIST_TABLE, KEY_ROWID + "=" + id, null) > 0;
    }

    /**
     * The parameter is a text row id matched against tid, so this clears one checklist's items.
     */
    public boolean deleteAllChecklist(int id) {
        return mDb.delete(DATABASE_CHECKLIST_TABLE, KEY_TID + "=" + id, null) > 0;
    }

    /**
     * Deletes the items of every list of a board, through its texts; call it before deleteAllText.
     */
    public boolean deleteALLChecklist(int wid) {
        // Matches checklist items whose tid is the _id of any text row belonging to the widget.
        // The widget id is bound as an argument. The order rule in the comment above matters:
        // after deleteAllText the subquery returns nothing and no items are removed.
        return mDb.delete(DATABASE_CHECKLIST_TABLE, KEY_TID + " IN (SELECT " + KEY_ROWID + " FROM "
                + DATABASE_TEXT_TABLE + " WHERE " + KEY_WID + "=?)", new String[]{String.valueOf(wid)}) > 0;
    }

    /**
     * No order-by is given, so rows come back in table order. Callers that need the saved order
     * must sort on the position column themselves.
     */
    public Cursor fetchAllChecklist(int id) {
        return mDb.query(DATABASE_CHECKLIST_TABLE,
                new String[]{KEY_ROWID, KEY_TID, KEY_SELECTED, KEY_BODY, KEY_POSITION}, KEY_TID + "=" + id,
                null, null, null, null, null);
    }

    /**
     * Single checklist item by _id. The cursor is positioned on the row or is empty.
     */
    public Cursor fetchChecklist(int id) {
        Cursor mCursor =
                mDb.query(true, DATABASE_CHECKLIST_TABLE, new String[]{KEY_ROWID,
                                KEY_TID, KEY_SELECTED, KEY_BODY, KEY_POSITION}, KEY_ROWID + "=" + id,
                        null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Writes the checked state as an integer, 0 for the unchecked start that createChecklist
     * gives.
     */
    public boolean updateChecklistSelected(int id, int selected) {
        ContentValues args = new ContentValues();
        args.put(KEY_SELECTED, selected);
        return mDb.update(DATABASE_CHECKLIST_TABLE, args, KEY_ROWID + "=" + id, null) > 0;
    }

    public boolean updateChecklistNote(int id, String body) {
        ContentValues args = new ContentValues();
        args.put(KEY_BODY, body);
        return mDb.update(DATABASE_CHECKLIST_TABLE, args, KEY_ROWID + "=" + id, null) > 0;
    }

    /**
     * Changes only this item's position. Moving an item among others means calling this once for
     * each item whose position shifts.
     */
    public boolean updateChecklistPosition(int id, int position) {
        ContentValues args = new ContentValues();
        args.put(KEY_POSITION, position);
        return mDb.update(DATABASE_CHECKLIST_TABLE, args, KEY_ROWID + "=" + id, null) > 0;
    }

    /* PHOTO METHODS */
    public long createPhoto(int wid, int tid, int percentX, int percentY) {
        // tid links a photo row to whatever row the caller passes. The sign of percentX splits
        // rows into two kinds: 0 and above are placed points returned by fetchPhotoPoints, and
        // negative values are drawing rows returned by fetchPhotoDrawing. Text, blob, name and
        // alarm start empty, and lastEdit starts at 0.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_WID, wid);
        initialValues.put(KEY_TID, tid);
        initialValues.put(KEY_MPATH, "");
        initialValues.put(KEY_MBLOB, new byte[]{});
        initialValues.put(KEY_NAME, "");
        initialValues.put(KEY_PERCENT_X, percentX);
        initialValues.put(KEY_PERCENT_Y, percentY);
        initialValues.put(KEY_ALARM, "");
        initialValues.put(KEY_LAST_EDIT, 0);
        return mDb.insert(DATABASE_PHOTO_TABLE, null, initialValues);
    }

    /**
     * Deletes a single photo row by its _id.
     */
    public boolean deletePhotoNote(int id) {
        return mDb.delete(DATABASE_PHOTO_TABLE, KEY_ROWID + "=" + id, null)
                > 0;
    }

    /**
     * Despite the parameter name, this matches the tid column, so it removes both points and
     * drawing rows that share that tid.
     */
    public boolean deletePhotoNotes(int wid) {
        return mDb.delete(DATABASE_PHOTO_TABLE, KEY_TID + "=" + wid, null) > 0;
    }
    /**
     * Same tid match, narrowed to percentX of 0 or more, so a drawing row with a negative percentX
     * for that tid is kept.
     */
    public boolean deletePhotoPoints(int wid) {
        return mDb.delete(DATABASE_PHOTO_TABLE, KEY_TID + "=" + wid + " AND " + KEY_PERCENT_X + ">=0", null)
                > 0;
    }

    /**
     * This one matches the wid column, so it clears every photo row owned by a widget whatever
     * their tid.
     */
    public boolean deleteAllPhoto(int wid) {
        return mDb.delete(DATABASE_PHOTO_TABLE, KEY_WID + "=" + wid, null) > 0;
    }

    public Cursor fetchPhotoPoints(int wid) {
        // Point rows only, those with percentX of 0 or more. For example, rows with percentX 0, 35
        // and -1 under the same tid yield two rows. The cursor starts on the first row or is
        // empty.
        Cursor mCursor =
                mDb.query(true, DATABASE_PHOTO_TABLE, new String[]{KEY_ROWID,
                                KEY_WID, KEY_TID, KEY_MPATH, KEY_MBLOB, KEY_NAME, KEY_PERCENT_X, KEY_PERCENT_Y}, KEY_TID + "=" + wid
                                + " AND " + KEY_PERCENT_X + ">=0",
                        null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Returns only the _id and blob of rows with a negative percentX under this tid, the drawing
     * kind of photo row.
     */
    public Cursor fetchPhotoDrawing(int wid) {
        Cursor mCursor =
                mDb.query(true, DATABASE_PHOTO_TABLE, new String[]{KEY_ROWID,
                                KEY_MBLOB}, KEY_TID + "=" + wid + " AND " + KEY_PERCENT_X + "<0",
                        null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Writes a coordinate to percentX. Setting a negative value moves the row from the points
     * query to the drawing query, because both filter on its sign.
     */
    public boolean updatePhotoX(int id, int x) {
        ContentValues args = new ContentValues();
        args.put(KEY_PERCENT_X, x);
        return mDb.update(DATABASE_PHOTO_TABLE, args, KEY_ROWID + "=" + id, null) > 0;
    }

    public boolean updatePhotoY(int id, int y) {
        ContentValues args = new ContentValues();
        args.put(KEY_PERCENT_Y, y);
        return mDb.update(DATABASE_PHOTO_TABLE, args, KEY_ROWID + "=" + id, null) > 0;
    }

    /**
     * Photo text is kept in the mpath column.
     */
    public boolean updatePhotoText(int id, String text) {
        ContentValues args = new ContentValues();
        args.put(KEY_MPATH, text);
        return mDb.update(DATABASE_PHOTO_TABLE, args, KEY_ROWID + "=" + id, null) > 0;
    }

    /**
     * Replaces the blob without touching lastEdit, unlike updateMarkerBlob.
     */
    public boolean updatePhotoMarker(int id, byte[] mblob) {
        ContentValues args = new ContentValues();
        args.put(KEY_MBLOB, mblob);
        return mDb.update(DATABASE_PHOTO_TABLE, args, KEY_ROWID + "=" + id, null) > 0;
    }

    /**
     * The audio name is kept in the name column of the photo row.
     */
    public boolean updatePhotoAudio(int id, String name) {
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, name);
        return mDb.update(DATABASE_PHOTO_TABLE, args, KEY_ROWID + "=" + id, null) > 0;
    }

    /* Create a new archive entry with default style for the given widget.
     * Returns the new rowId, or -1 on failure.
     */
    public long createArchive(int wid) {
        // New archive rows start with an empty body and an empty archive time. Callers fill the
        // time through updateArchiveTime and the body text through createArchiveText keyed by the
        // returned id.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_WID, wid);
        initialValues.put(KEY_BODY, "");
        initialValues.put(KEY_bColor, Color.WHITE);
        initialValues.put(KEY_COLOR, Color.BLACK);
        initialValues.put(KEY_TEXT_ALIGN, 0);
        initialValues.put(KEY_TYPEFACE, 0);
        initialValues.put(KEY_TEXT_STYLE, 1);
        initialValues.put(KEY_ARCHIVE_TIME, "");
        return mDb.insert(DATABASE_ARCHIVE_TABLE, null, initialValues);
    }

    /*
     * Delete the archive entry with the given rowId
     */
    public boolean deleteArchive(int id) {
        return mDb.delete(DATABASE_ARCHIVE_TABLE, KEY_ROWID + "=" + id, null) > 0;
    }

    /*
     * Return a Cursor over the list of all archive entries
     */
    public Cursor fetchAllArchive() {
        // Lists only the columns for an overview: id, owner, body, board colour and time.
        // fetchArchive adds the style columns.
        return mDb.query(DATABASE_ARCHIVE_TABLE, new String[]{KEY_ROWID,
                        KEY_WID, KEY_BODY, KEY_bColor, KEY_ARCHIVE_TIME}, null, null,
                null, null, null, null);
    }

    /*
     * Return a Cursor positioned at the archive entry that matches the given rowId
     */
    public Cursor fetchArchive(int id) {

        // DISTINCT has no effect here since _id is selected. The cursor is moved to the single
        // matching row or is empty.
        Cursor mCursor =
                mDb.query(true, DATABASE_ARCHIVE_TABLE, new String[]{KEY_ROWID,
                                KEY_WID, KEY_BODY, KEY_bColor, KEY_COLOR, KEY_TEXT_ALIGN,
                                KEY_TYPEFACE, KEY_TEXT_STYLE, KEY_ARCHIVE_TIME},
                        KEY_ROWID + "=" + id, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    /*
     * Each update method below changes a single column of the archive entry
     * with the given rowId.
     */
    public boolean updateArchiveBody(int id, String body) {
        ContentValues args = new ContentValues();
        args.put(KEY_BODY, body);
        return mDb.update(DATABASE_ARCHIVE_TABLE, args, KEY_ROWID + "=" + id, null) > 0;
    }

    /**
     * Writes the archive's board colour, the bColor column. The next method writes the text colour
     * column.
     */
    public boolean updateArchiveBoard(int id, int color) {
        ContentValues args = new ContentValues();
        args.put(KEY_bColor, color);
        return mDb.update(DATABASE_ARCHIVE_TABLE, args, KEY_ROWID + "=" + id, null) > 0;
    }

    public boolean updateArchiveColor(int id, int color) {
        ContentValues args = new ContentValues();
        args.put(KEY_COLOR, color);
        return mDb.update(DATABASE_ARCHIVE_TABLE, args, KEY_ROWID + "=" + id, null) > 0;
    }

    public boolean updateArchiveTypeface(int id, int typeface) {
        ContentValues args = new ContentValues();
        args.put(KEY_TYPEFACE, typeface);
        return mDb.update(DATABASE_ARCHIVE_TABLE, args, KEY_ROWID + "=" + id, null) > 0;
    }

    public boolean updateArchiveStyle(int id, int style) {
        ContentValues args = new ContentValues();
        args.put(KEY_TEXT_STYLE, style);
        return mDb.update(DATABASE_ARCHIVE_TABLE, args, KEY_ROWID + "=" + id, null) > 0;
    }

    public boolean updateArchiveAlign(int id, int align) {
        ContentValues args = new ContentValues();
        args.put(KEY_TEXT_ALIGN, align);
        return mDb.update(DATABASE_ARCHIVE_TABLE, args, KEY_ROWID + "=" + id, null) > 0;
    }

    public boolean updateArchiveTime(int id, String time) {
        ContentValues args = new ContentValues();
        args.put(KEY_ARCHIVE_TIME, time);
        return mDb.update(DATABASE_ARCHIVE_TABLE, args, KEY_ROWID + "=" + id, null) > 0;
    }

    /* Create a new archive text body entry for the given archive id. Returns
     * the new rowId, or -1 on failure.
     */
    public long createArchiveText(int wid, String body) {
        // The wid argument is stored in the wid column but holds an archive row id, matching how
        // the version 18 step filled this table.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_WID, wid);
        initialValues.put(KEY_BODY, body);
        return mDb.insert(DATABASE_ARCHIVE_TEXT_TABLE, null, initialValues);
    }

    /*
     * Delete all archive text bodies
     */
    public boolean deleteAllArchiveText() {
        // No where clause, so every archive text row is deleted. This and deleteAllArchiveMarker
        // support rewriting the whole archive store at once.
        return mDb.delete(DATABASE_ARCHIVE_TEXT_TABLE, null, null) > 0;
    }

    /*
     * Return a Cursor over all archive text bodies
     */
    public Cursor fetchAllArchiveText() {
        // All archive text rows in table order. Callers match them to archives through the wid
        // column holding the archive _id.
        return mDb.query(DATABASE_ARCHIVE_TEXT_TABLE, new String[]{KEY_ROWID,
                        KEY_WID, KEY_BODY}, null, null, null, null, null,
                null);
    }

    /* Create a new archive marker entry for the given archive id. Returns
     * the new rowId, or -1 on failure.
     */
    public long createArchiveMarker(int wid, byte[] mblob) {
        // Stores the blob as given against an archive row id. Nothing checks that the archive row
        // exists.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_WID, wid);
        initialValues.put(KEY_MBLOB, mblob);
        return mDb.insert(DATABASE_ARCHIVE_MARKER_TABLE, null,
                initialValues);
    }

    /*
     * Delete all archive marker entries
     */
    public boolean deleteAllArchiveMarker() {
        // Deletes every archive marker row, with no filter.
        return mDb.delete(DATABASE_ARCHIVE_MARKER_TABLE, null, null) > 0;
    }

    /*
     * Return a Cursor over all archive marker entries
     */
    public Cursor fetchAllArchiveMarker() {
        // Returns every archive marker with its blob, so the cursor can hold many large values.
        return mDb.query(DATABASE_ARCHIVE_MARKER_TABLE, new String[]{
                KEY_ROWID, KEY_WID, KEY_MBLOB}, null, null, null, null,
                null, null);
    }

    /*
     * Creates and upgrades the database
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Needed during schema work for the localized default names of the text and marker tables
         * and for the SharedPreferences moves in onUpgrade.
         */
        private Context context;

        DatabaseHelper(Context context) {
            // Ties the file name and version 27 to this helper. SQLiteOpenHelper compares the
            // stored version with 27 to pick onCreate or onUpgrade on first access.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh install builds all eight tables from their base statements and then replays
            // every column addition from the upgrade path. A brand-new database and an upgraded
            // one end up with the same set of columns, though a few defaults differ.
            db.execSQL(DATABASE_CREATE);
            db.execSQL(DATABASE_TEXT_CREATE);
            db.execSQL(DATABASE_CHECKLIST_CREATE);
            db.execSQL(DATABASE_MARKER_CREATE);
            db.execSQL(DATABASE_PHOTO_CREATE);
            db.execSQL(DATABASE_ARCHIVE_CREATE);
            db.execSQL(DATABASE_ARCHIVE_TEXT_CREATE);
            db.execSQL(DATABASE_ARCHIVE_MARKER_CREATE);
            // SQLite needs a default for a not-null column added by alter table, which is why text
            // columns like this one carry an empty-string default.
            String sql = "alter table " + DATABASE_TABLE + " add column " + KEY_MPATH + " text not null default '';";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_bAlpha + " integer default 255;";
            db.execSQL(sql);
            // This column is named inline rather than through a constant, and no method in the
            // class reads or writes it. The border alpha methods use brDisplay.
            sql = "alter table " + DATABASE_TABLE + " add column brAlpha integer default 255;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_TOP + " integer default 0;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_SCROLL + " integer default 0;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_SCROLL_AMOUNT + " integer default 30;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_MBLOB + " blob default '';";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_BULLET + " text not null default '';";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_TEMP_TEXT + " integer default 0;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_TEMP_TEXT_COLOR + " integer default 0;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_TEXT_ALIGN + " integer default 0;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_BOARD_TYPE + " integer default 0;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_ROTATE_NOTE + " integer default 1;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_PHOTO_POINT + " integer default 6;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_ENABLE_SPEAK + " integer default 0;";
            db.execSQL(sql);
            // The border radius default of 15 only fills rows inserted without a value. createNote
            // always passes one, choosing 0 or 15 from wsize.
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_BORDER_RADIUS + " integer default 15;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_TYPEFACE + " integer default 0;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_TEXT_STYLE + " integer default 1;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_BORDER_THICKNESS + " integer default 5;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_ENABLE_AUDIO + " integer default 0;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_LIST_WIDGET_SORT + " integer default 0;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_DISPLAY_MTOGGLE + " integer default 1;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_SAVE_BUTTON + " integer default 0;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_HOME_EDIT + " integer default 0;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_CURSOR_POS + " integer default 0;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_BULLET_LIST + " integer default 0;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_SCROLL_BY + " integer default 0;";
            db.execSQL(sql);
            // The column default is 1, but createNote writes -1 for each new row, so on a fresh
            // install the default is only seen by inserts that omit this column.
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_MARKER_ORIENTATION + " integer default 1;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_WSIZE + " integer default 0;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_GLOBAL_BACKGROUND + " integer default 0;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_GLOBAL_HIDE + " integer default 0;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_ALARM + " text default '';";
            db.execSQL(sql);
            // The default name is read from string resources at creation time and placed inside
            // quotes in the SQL, so the default is fixed in the device's language at that moment.
            sql = "alter table " + DATABASE_TEXT_TABLE + " add column " + KEY_NAME + " text default '" + context.getString(R.string.new_text) + "';";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TEXT_TABLE + " add column " + KEY_ALARM + " text default '';";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_MARKER_TABLE + " add column " + KEY_NAME + " text default '" + context.getString(R.string.new_marker) + "';";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_MARKER_TABLE + " add column " + KEY_ALARM + " text default '';";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TEXT_TABLE + " add column " + KEY_LAST_EDIT + " integer default 0;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_MARKER_TABLE + " add column " + KEY_LAST_EDIT + " integer default 0;";
            db.execSQL(sql);
            // In the main table lastEdit is text, whereas the two statements before it made it an
            // integer in the text and marker tables.
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_LAST_EDIT + " text default '';";
            db.execSQL(sql);
            // These three statements give the photo table the tid and coordinate columns that
            // createPhoto and every photo query rely on.
            sql = "alter table " + DATABASE_PHOTO_TABLE + " add column " + KEY_TID + " integer default 0;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_PHOTO_TABLE + " add column " + KEY_PERCENT_X + " integer default 0;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_PHOTO_TABLE + " add column " + KEY_PERCENT_Y + " integer default 0;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_ORIENTATION_LOCK + " text default 'T0M0A0P0';";
            db.execSQL(sql);
            // percentX is added to the main table with default 1. It is the column
            // updateFullscreenToggle writes.
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_PERCENT_X + " integer default 1;";
            db.execSQL(sql);
            sql = "alter table " + DATABASE_TABLE + " add column " + KEY_STATUS_BAR + " integer default 0;";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            // Each step below is guarded by oldVersion <= n rather than by equality, so all later
            // steps also run, in ascending order. For example, a database at version 20 runs the
            // steps for 20 through 26, and one at version 1 runs every step.
            if (oldVersion < newVersion) {
                String sql;
                if (oldVersion <= 1) {
                    sql = "alter table " + DATABASE_TABLE
                            + " add column "
                            + KEY_MPATH
                            + " text not null default '';";
                    db.execSQL(sql);
                    sql = "alter table " + DATABASE_TABLE
                            + " add column " + KEY_bAlpha
                            + " integer default 255;";
                    db.execSQL(sql);
                    sql = "alter table " + DATABASE_TABLE
                            + " add column "
                            + "brAlpha integer default 255;";
                    db.execSQL(sql);
                    sql = "alter table " + DATABASE_TABLE
                            + " add column " + KEY_TOP
                            + " integer default 0;";
                    db.execSQL(sql);
                    // brDisplay already existed in the base table, so this sets it to 255 on every
                    // old row, the same start value createNote gives.
                    ContentValues uv = new ContentValues();
                    uv.put(KEY_brDisplay, 255);
                    db.update(DATABASE_TABLE, uv, null, null);
                }
                // Each guarded step adds only columns whose absence at that old version the step
                // assumes. Running one twice would fail because the column already exists.
                if (oldVersion <= 2) {
                    sql = "alter table " + DATABASE_TABLE
                            + " add column " + KEY_SCROLL
                            + " integer default 0;";
                    db.execSQL(sql);
                    sql = "alter table " + DATABASE_TABLE
                            + " add column "
                            + KEY_SCROLL_AMOUNT
                            + " integer default 30;";
                    db.execSQL(sql);
                }
                if (oldVersion <= 3) {
                    sql = "alter table " + DATABASE_TABLE
                            + " add column " + KEY_MBLOB
                            + " blob default '';";
                    db.execSQL(sql);
                    sql = "alter table " + DATABASE_TABLE
                            + " add column " + KEY_BULLET
                            + " text not null default '';";
                    db.execSQL(sql);
                }
                if (oldVersion <= 4) {
                    sql = "alter table " + DATABASE_TABLE
                            + " add column "
                            + KEY_TEMP_TEXT
                            + " integer default 0;";
                    db.execSQL(sql);
                    sql = "alter table " + DATABASE_TABLE
                            + " add column "
                            + KEY_TEMP_TEXT_COLOR
                            + " integer default 0;";
                    db.execSQL(sql);
                }
                if (oldVersion <= 5) {
                    sql = "alter table " + DATABASE_TABLE
                            + " add column "
                            + KEY_TEXT_ALIGN
                            + " integer default 0;";
                    db.execSQL(sql);
                }
                if (oldVersion <= 6) {
                    sql = "alter table " + DATABASE_TABLE
                            + " add column "
                            + KEY_BOARD_TYPE
                            + " integer default 0;";
                    db.execSQL(sql);
                }
                if (oldVersion <= 7) {
                    sql = "alter table " + DATABASE_TABLE
                            + " add column "
                            + KEY_ROTATE_NOTE
                            + " integer default 1;";
                    db.execSQL(sql);
                }
                if (oldVersion <= 8) {
                    sql = "alter table " + DATABASE_TABLE
                            + " add column "
                            + KEY_PHOTO_POINT
                            + " integer default 6;";
                    db.execSQL(sql);
                }
                if (oldVersion <= 9) {
                    sql = "alter table " + DATABASE_TABLE
                            + " add column "
                            + KEY_ENABLE_SPEAK
                            + " integer default 0;";
                    db.execSQL(sql);
                }
                if (oldVersion <= 10) {
                    sql = "alter table " + DATABASE_TABLE
                            + " add column "
                            + KEY_BORDER_RADIUS
                            + " integer default 15;";
                    db.execSQL(sql);
                }
                if (oldVersion <= 11) {
                    sql = "alter table " + DATABASE_TABLE
                            + " add column "
                            + KEY_TYPEFACE
                            + " integer default 0;";
                    db.execSQL(sql);
                    sql = "alter table " + DATABASE_TABLE
                            + " add column "
                            + KEY_TEXT_STYLE
                            + " integer default 1;";
                    db.execSQL(sql);
                }
                // Old databases get a border thickness default of 6 here, while onCreate uses 5.
                // Existing rows receive 6 when this column is added.
                if (oldVersion <= 12) {
                    sql = "alter table " + DATABASE_TABLE
                            + " add column "
                            + KEY_BORDER_THICKNESS
                            + " integer default 6;";
                    db.execSQL(sql);
                }
                if (oldVersion <= 13) {
                    sql = "alter table " + DATABASE_TABLE
                            + " add column "
                            + KEY_ENABLE_AUDIO
                            + " integer default 0;";
                    db.execSQL(sql);
                }
                if (oldVersion <= 14) {
                    sql = "alter table " + DATABASE_TABLE
                            + " add column "
                            + KEY_LIST_WIDGET_SORT
                            + " integer default 0;";
                    db.execSQL(sql);
                    sql = "alter table " + DATABASE_TABLE
                            + " add column "
                            + KEY_DISPLAY_MTOGGLE
                            + " integer default 1;";
                    db.execSQL(sql);

                    /* Move each note's marker blob into its own marker row */
                    db.execSQL("create table "
                            + DATABASE_MARKER_TABLE
                            + " (_id integer primary key autoincrement, "
                            + KEY_WID + " integer not null, "
                            + KEY_MBLOB + " blob not null, "
                            + KEY_MPATH + " text not null);");


                    db.execSQL("create table "
                            + DATABASE_ARCHIVE_TABLE
                            + " (_id integer primary key autoincrement, "
                            + KEY_WID + " integer not null, "
                            + KEY_BODY + " text not null, "
                            + KEY_COLOR + " integer not null, "
                            + KEY_bColor + " integer not null, "
                            + KEY_TEXT_ALIGN
                            + " integer not null, "
                            + KEY_TYPEFACE + " integer not null, "
                            + KEY_TEXT_STYLE + " integer not null, "
                            + KEY_ARCHIVE_TIME
                            + " text not null);");
                    db.execSQL("create table "
                            + DATABASE_ARCHIVE_MARKER_TABLE
                            + " (_id integer primary key autoincrement, "
                            + KEY_WID + " integer not null, "
                            + KEY_MBLOB + " blob not null);");
                    // Copies each widget's marker path and blob into a new marker row. An empty
                    // main table moves the cursor past the end at once, so the loop body never
                    // runs.
                    Cursor c = db.query(DATABASE_TABLE, new String[]{
                                    KEY_ROWID, KEY_WID, KEY_MPATH, KEY_MBLOB}, null, null, null,
                            null, null);
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        int wid = c.getInt(c
                                .getColumnIndexOrThrow(KEY_WID));
                        String mpath = c.getString(c
                                .getColumnIndexOrThrow(KEY_MPATH));
                        byte[] mblob = c.getBlob(c
                                .getColumnIndexOrThrow(KEY_MBLOB));
                        ContentValues iv = new ContentValues();
                        iv.put(KEY_WID, wid);
                        iv.put(KEY_MPATH, mpath);
                        iv.put(KEY_MBLOB, mblob);
                        // insert returns a long row id, narrowed to int to fit the preference
                        // stored below.
                        int id = (int) db
                                .insert(DATABASE_MARKER_TABLE, null,
                                        iv);
                        // The new marker row id is recorded as the widget's selected marker in
                        // SharedPreferences. The preference writes and alarms in these steps
                        // happen outside the database transaction SQLiteOpenHelper wraps around
                        // onUpgrade, so they are not undone if a later step throws.
                        SharedPreferences settings = context
                                .getSharedPreferences(APP,
                                        Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings
                                .edit();
                        editor.putInt("MARKER_SELECT_" + wid, id);
                        editor.remove("Marker Head");
                        editor.commit();
                        c.moveToNext();
                    }
                    c.close();
                    // After copying, the main table's mpath and mblob are blanked on every row.
                    // mpath is later reused for hidden tabs by updateHiddenTabs.
                    ContentValues uv = new ContentValues();
                    uv.put(KEY_MPATH, "");
                    uv.put(KEY_MBLOB, "");
                    db.update(DATABASE_TABLE, uv, null, null);
                }
                if (oldVersion <= 15) {
                    sql = "alter table " + DATABASE_TABLE
                            + " add column "
                            + KEY_SAVE_BUTTON
                            + " integer default 0;";
                    db.execSQL(sql);
                    sql = "alter table " + DATABASE_TABLE
                            + " add column "
                            + KEY_HOME_EDIT
                            + " integer default 0;";
                    db.execSQL(sql);
                }
                if (oldVersion <= 16) {
                    sql = "alter table " + DATABASE_TABLE
                            + " add column "
                            + KEY_CURSOR_POS
                            + " integer default 0;";
                    db.execSQL(sql);
                }
                if (oldVersion <= 17) {
                    sql = "alter table " + DATABASE_TABLE
                            + " add column "
                            + KEY_BULLET_LIST
                            + " integer default 0;";
                    db.execSQL(sql);
                    sql = "alter table " + DATABASE_TABLE
                            + " add column "
                            + KEY_SCROLL_BY
                            + " integer default 0;";
                    db.execSQL(sql);
                    // Existing rows get the bullet character in the column the version 3 step
                    // added with an empty default.
                    ContentValues uv = new ContentValues();
                    uv.put(KEY_BULLET, "\u2022");
                    db.update(DATABASE_TABLE, uv, null, null);
                }
                if (oldVersion <= 18) {
                    // Creates the text and archive text tables with their base columns only. The
                    // name, alarm and lastEdit text columns are added by the version 22 step that
                    // follows.
                    db.execSQL("create table "
                            + DATABASE_TEXT_TABLE
                            + " (_id integer primary key autoincrement, "
                            + KEY_WID + " integer not null, "
                            + KEY_BODY + " text not null, "
                            + KEY_TYPE + " integer not null);");
                    db.execSQL("create table "
                            + DATABASE_ARCHIVE_TEXT_TABLE
                            + " (_id integer primary key autoincrement, "
                            + KEY_WID + " integer not null, "
                            + KEY_BODY + " text not null);");

                    // Each widget's body becomes one plain text row with type 0, and its new id is
                    // saved as that widget's selected text in preferences.
                    Cursor c = db.query(DATABASE_TABLE, new String[]{
                                    KEY_ROWID, KEY_WID, KEY_BODY}, null, null, null,
                            null, null);
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        int wid = c.getInt(c
                                .getColumnIndexOrThrow(KEY_WID));
                        String note = c.getString(c
                                .getColumnIndexOrThrow(KEY_BODY));
                        ContentValues iv = new ContentValues();
                        iv.put(KEY_WID, wid);
                        iv.put(KEY_BODY, note);
                        iv.put(KEY_TYPE, 0);
                        int id = (int) db
                                .insert(DATABASE_TEXT_TABLE, null, iv);
                        SharedPreferences settings = context
                                .getSharedPreferences(APP,
                                        Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings
                                .edit();
                        editor.putInt("TEXT_SELECT_" + wid, id);
                        editor.remove("Note Head");
                        editor.remove("Marker Head");
                        editor.commit();
                        c.moveToNext();
                    }
                    c.close();
                    // Archive bodies are copied into the archive text table, with the archive _id
                    // stored in its wid column. This keying is what fetchAllArchiveText callers
                    // rely on.
                    c = db.query(DATABASE_ARCHIVE_TABLE, new String[]{
                            KEY_ROWID, KEY_BODY}, null, null, null, null, null);
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        int aid = c.getInt(c
                                .getColumnIndexOrThrow(KEY_ROWID));
                        String note = c.getString(c
                                .getColumnIndexOrThrow(KEY_BODY));
                        ContentValues iv = new ContentValues();
                        iv.put(KEY_WID, aid);
                        iv.put(KEY_BODY, note);
                        db.insert(DATABASE_ARCHIVE_TEXT_TABLE, null, iv);
                        c.moveToNext();
                    }
                    c.close();
                    // The same empty-body values are applied to both the main and archive tables,
                    // since their text now lives in the new tables.
                    ContentValues uv = new ContentValues();
                    uv.put(KEY_BODY, "");
                    db.update(DATABASE_TABLE, uv, null, null);
                    db.update(DATABASE_ARCHIVE_TABLE, uv, null, null);
                }
                if (oldVersion <= 19) {
                    // Copies each archive body into the archive text table again, keyed by archive
                    // _id. When the version 18 step has just run, the bodies it blanked are what
                    // gets copied here.
                    Cursor c = db.query(DATABASE_ARCHIVE_TABLE, new String[]{
                            KEY_ROWID, KEY_BODY}, null, null, null, null, null);
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        int aid = c.getInt(c
                                .getColumnIndexOrThrow(KEY_ROWID));
                        String note = c.getString(c
                                .getColumnIndexOrThrow(KEY_BODY));
                        ContentValues iv = new ContentValues();
                        iv.put(KEY_WID, aid);
                        iv.put(KEY_BODY, note);
                        db.insert(DATABASE_ARCHIVE_TEXT_TABLE, null, iv);
                        c.moveToNext();
                    }
                    c.close();
                    // The checklist table appears at this step. Its items attach to text rows
                    // through tid.
                    db.execSQL("create table "
                            + DATABASE_CHECKLIST_TABLE
                            + " (_id integer primary key autoincrement, "
                            + KEY_TID + " integer not null, "
                            + KEY_SELECTED + " integer not null, "
                            + KEY_BODY + " text not null, "
                            + KEY_POSITION + " integer not null);");

                }
                if (oldVersion <= 20) {
                    sql = "alter table "
                            + DATABASE_TABLE
                            + " add column "
                            + KEY_MARKER_ORIENTATION
                            + " integer default 1;";
                    db.execSQL(sql);
                }
                if (oldVersion <= 21) {
                    sql = "alter table "
                            + DATABASE_TABLE
                            + " add column " + KEY_WSIZE
                            + " integer default 0;";
                    db.execSQL(sql);
                    sql = "alter table "
                            + DATABASE_TABLE
                            + " add column "
                            + KEY_GLOBAL_BACKGROUND
                            + " integer default 0;";
                    db.execSQL(sql);
                    sql = "alter table "
                            + DATABASE_TABLE
                            + " add column "
                            + KEY_GLOBAL_HIDE
                            + " integer default 0;";
                    db.execSQL(sql);
                    // The column was added with default 1 at version 20. This sets every existing
                    // row to -1, the value createNote uses.
                    ContentValues uv = new ContentValues();
                    uv.put(KEY_MARKER_ORIENTATION, -1);
                    db.update(DATABASE_TABLE, uv, null, null);
                }
                if (oldVersion <= 22) {
                    sql = "alter table "
                            + DATABASE_TABLE
                            + " add column "
                            + KEY_ALARM
                            + " text default '';";
                    db.execSQL(sql);
                    sql = "alter table "
                            + DATABASE_TEXT_TABLE
                            + " add column "
                            + KEY_NAME
                            + " text default '" + context.getString(R.string.new_text) + "';";
                    db.execSQL(sql);
                    sql = "alter table "
                            + DATABASE_TEXT_TABLE
                            + " add column "
                            + KEY_ALARM
                            + " text default '';";
                    db.execSQL(sql);
                    sql = "alter table "
                            + DATABASE_MARKER_TABLE
                            + " add column "
                            + KEY_NAME
                            + " text default '" + context.getString(R.string.new_marker) + "';";
                    db.execSQL(sql);
                    sql = "alter table "
                            + DATABASE_MARKER_TABLE
                            + " add column "
                            + KEY_ALARM
                            + " text default '';";
                    db.execSQL(sql);
                    sql = "alter table "
                            + DATABASE_TEXT_TABLE
                            + " add column "
                            + KEY_LAST_EDIT
                            + " integer default 0;";
                    db.execSQL(sql);
                    sql = "alter table "
                            + DATABASE_MARKER_TABLE
                            + " add column "
                            + KEY_LAST_EDIT
                            + " integer default 0;";
                    db.execSQL(sql);
                    sql = "alter table "
                            + DATABASE_TABLE
                            + " add column "
                            + KEY_LAST_EDIT
                            + " text default '';";
                    db.execSQL(sql);
                    // Sets the list widget sort to 1 on every existing row, matching createNote
                    // rather than the column default of 0.
                    ContentValues uv1 = new ContentValues();
                    uv1.put(KEY_LIST_WIDGET_SORT, 1);
                    db.update(DATABASE_TABLE, uv1, null, null);

                    ContentValues cv = new ContentValues();
                    cv.put(KEY_PREF, 1);
                    db.update(DATABASE_TABLE, cv,  null, null);

                    // The audio conversion runs with the app context while the database is
                    // mid-upgrade. It runs for any database whose old version is 22 or less.
                    WhiteboardRecordFragment.convertOldAudio(context);

                    /* Convert Alarm if applicable */
                    Cursor c = db.query(DATABASE_TABLE, new String[]{
                            KEY_WID, KEY_WSIZE}, null, null, null, null, null);
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        int wid = c.getInt(c
                                .getColumnIndexOrThrow(KEY_WID));
                        int wsize = c.getInt(c
                                .getColumnIndexOrThrow(KEY_WSIZE));
                        SharedPreferences settings = context.getSharedPreferences(APP, Context.MODE_PRIVATE);
                        String alarm = "";
                        // Only widgets whose ALARM_ flag is true get a schedule. Missing date
                        // fields read as 0.
                        if (settings.getBoolean("ALARM_" + wid, false)) {
                            boolean persistent = settings.getBoolean("ALARM_TYPE_" + wid, false);
                            boolean vibrate = settings.getBoolean("ALARM_VIBRATE_" + wid, false);
                            int month = settings.getInt("ALARM_MONTH_" + wid, 0);
                            int day = settings.getInt("ALARM_DAY_" + wid, 0);
                            int year = settings.getInt("ALARM_YEAR_" + wid, 0);
                            int hour = settings.getInt("ALARM_HOUR_" + wid, 0);
                            int minute = settings.getInt("ALARM_MINUTE_" + wid, 0);
                            // The stored fields go straight into GregorianCalendar, whose month
                            // argument is zero-based, in the device's default time zone.
                            GregorianCalendar gc = new GregorianCalendar(year, month, day, hour, minute);
                            // Math.random() is below 1, so this gives 0 to 999. For example,
                            // 0.4271 becomes 427. The same number is the PendingIntent request
                            // code, so two widgets drawing the same number share one request code.
                            int rand = (int) (Math.random() * 1000);
                            // The alarm text joins the random code, the two flags and the trigger
                            // time with hyphens, as in "427-true-false-" followed by the millis
                            // value.
                            alarm = rand + "-" + persistent + "-" + vibrate + "-" + gc.getTimeInMillis();
                            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            Intent intent = new Intent(context, AlarmReceiver.class);
                            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
                            intent.putExtra(PACKAGE + "wsize", wsize);
                            intent.putExtra(PACKAGE + "persistent", persistent);
                            intent.putExtra(PACKAGE + "vibrateOnly", vibrate);
                            intent.putExtra(PACKAGE + "type", 0);
                            // A broadcast to AlarmReceiver carrying the widget id, size, flags and
                            // type 0. It is set with RTC_WAKEUP at the stored time, so a time
                            // already past is delivered right away.
                            PendingIntent pi = PendingIntent.getBroadcast(context, rand, intent, PendingIntent.FLAG_ONE_SHOT);
                            alarmManager.set(AlarmManager.RTC_WAKEUP, gc.getTimeInMillis(), pi);
                        }
                        // The alarm column is written for every widget, with an empty string when
                        // no alarm existed, so no row keeps the column default.
                        ContentValues args = new ContentValues();
                        args.put(KEY_ALARM, alarm);
                        db.update(DATABASE_TABLE, args, KEY_WID + "=" + wid, null);
                        // The old per-widget alarm keys are removed whether or not an alarm was
                        // set, so this conversion cannot be repeated from preferences.
                        SharedPreferences.Editor editor = settings.edit();
                        editor.remove("ALARM_" + wid);
                        editor.remove("ALARM_TYPE_" + wid);
                        editor.remove("ALARM_VIBRATE_" + wid);
                        editor.remove("ALARM_MONTH_" + wid);
                        editor.remove("ALARM_DAY_" + wid);
                        editor.remove("ALARM_YEAR_" + wid);
                        editor.remove("ALARM_HOUR_" + wid);
                        editor.remove("ALARM_MINUTE_" + wid);
                        editor.commit();
                        c.moveToNext();
                    }
                    c.close();

                    // Runs once the loop has finished, so it always comes after the audio and
                    // alarm moves in this step.
                    SettingsGeneralFrag.transferOldSettings(context);
                }
                if (oldVersion <= 23) {
                    // The photo table's base columns. The next step adds tid and both coordinates,
                    // which the photo methods need.
                    db.execSQL("create table "
                            + DATABASE_PHOTO_TABLE
                            + " (_id integer primary key autoincrement, "
                            + KEY_WID + " integer not null, "
                            + KEY_MBLOB + " blob not null, "
                            + KEY_MPATH + " text not null, "
                            + KEY_NAME + " text not null, "
                            + KEY_ALARM + " text not null, "
                            + KEY_LAST_EDIT + " integer not null);");
                }
                // Adds the photo link and coordinate columns and the orientation lock column, and
                // sets the photo point column to 6 on every existing row.
                if (oldVersion <= 24) {
                    sql = "alter table "
                            + DATABASE_PHOTO_TABLE
                            + " add column "
                            + KEY_TID
                            + " integer default 0;";
                    db.execSQL(sql);
                    sql = "alter table "
                            + DATABASE_PHOTO_TABLE
                            + " add column "
                            + KEY_PERCENT_X
                            + " integer default 0;";
                    db.execSQL(sql);
                    sql = "alter table "
                            + DATABASE_PHOTO_TABLE
                            + " add column "
                            + KEY_PERCENT_Y
                            + " integer default 0;";
                    db.execSQL(sql);
                    sql = "alter table "
                            + DATABASE_TABLE
                            + " add column "
                            + KEY_ORIENTATION_LOCK
                            + " text default 'T0M0A0P0';";
                    db.execSQL(sql);
                    ContentValues args = new ContentValues();
                    args.put(KEY_PHOTO_POINT, 6);
                    db.update(DATABASE_TABLE, args,  null, null);
                }
                // Adds the main table's percentX column, used by updateFullscreenToggle, with
                // default 1.
                if (oldVersion <= 25) {
                    sql = "alter table "
                            + DATABASE_TABLE
                            + " add column "
                            + KEY_PERCENT_X
                            + " integer default 1;";
                    db.execSQL(sql);
                }
                // Adds the status bar column, the final step for version 27. A new step for
                // version 28 would follow here, guarded by oldVersion <= 27.
                if (oldVersion <= 26) {
                    sql = "alter table "
                            + DATABASE_TABLE
                            + " add column "
                            + KEY_STATUS_BAR
                            + " integer default 0;";
                    db.execSQL(sql);
                }
            }
            // Logs the version change after all steps have run. Because the log call sits outside
            // the guard, it runs even when the versions are equal.
            Log.w(TAG, "Update Database Version: " + oldVersion + " -> "
                    + newVersion);
        }
    }
}
