/*
 * Lets the user draw freehand on a home-screen widget's board and keeps each drawing as a marker,
 * stored both as PNG bytes in the database and as a PNG file. onCreate reads the widget's row and
 * link preferences and picks whose markers to use (wid_use). loadMarker then fills three parallel
 * lists on a worker thread and posts updateMarker back to the main thread. PaintView draws touches
 * into an offscreen bitmap; save() and the Save thread compress, scale and rotate that bitmap and
 * write it out. The static size, orientation and index fields, together with the EDIT flag, tie
 * the view, the saving code and marker switching together.
 */
package com.pelritix.whiteboardpro.classic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.pelritix.whiteboardpro.DialogActivity;
import com.pelritix.whiteboardpro.DialogItem;
import com.pelritix.whiteboardpro.DrawBoard;
import com.pelritix.whiteboardpro.DrawBorder;
import com.pelritix.whiteboardpro.R;
import com.pelritix.whiteboardpro.WhiteboardAlarm;
import com.pelritix.whiteboardpro.WhiteboardArchive;
import com.pelritix.whiteboardpro.WhiteboardDb;
import com.pelritix.whiteboardpro.WhiteboardLink;
import com.pelritix.whiteboardpro.WhiteboardMarkerList;
import com.pelritix.whiteboardpro.WhiteboardShare;
import com.pelritix.whiteboardpro.WhiteboardUtils;
import com.pelritix.whiteboardpro.settings.ColorPickerDialog;
import com.pelritix.whiteboardpro.settings.Configure;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Classic draw canvas
 */
public class WhiteboardPaintClassic extends Activity
        implements ColorPickerDialog.OnColorChangedListener {
    static final String TAG = "WhiteboardPaint";
    /**
     * Dialog ids passed to showDialog; onCreateDialog switches on them to build each dialog.
     */
    static final int SAVE_DIALOG_ID = 1;
    static final int SHARE_DIALOG_ID = 2;
    static final int DATE_DIALOG_ID = 3;
    static final int TIME_DIALOG_ID = 4;
    /**
     * Request codes for startActivityForResult; onActivityResult picks its branch by comparing
     * against them.
     */
    static final int CONFIG_REQUEST_CODE = 500;
    static final int MARKER_LIST_REQUEST_CODE = 501;
    static final int ARCHIVE_OPEN_DIALOG_ID = 5;
    static final int ARCHIVE_SAVE_DIALOG_ID = 6;
    static final int AUDIO_REQUEST_CODE = 1235;
    static final int ARCHIVE_REQUEST_CODE = 1236;
    static final int LINK_REQUEST_CODE = 1237;
    static final int UPDATE_DIALOG_ID = 0;
    static final int RADIUS = 15;
    static final int LINK_PENDING_DIALOG_ID = 7;
    static final int LINK_CONFIRMED_DIALOG_ID = 8;
    static final int PREDEFINED_DIALOG_ID = 9;
    /**
     * Options menu item ids offset from Menu.FIRST; onPrepareOptionsMenu adds the first five and
     * onOptionsItemSelected switches on all seven.
     */
    private static final int MARKER_MENU_ID = Menu.FIRST;
    private static final int COLOR_MENU_ID = Menu.FIRST + 1;
    private static final int CLEAR_MENU_ID = Menu.FIRST + 2;
    private static final int ERASE_MENU_ID = Menu.FIRST + 3;
    private static final int UNDO_MENU_ID = Menu.FIRST + 4;
    private static final int TOGGLE_MENU_ID = Menu.FIRST + 5;
    private static final int DRAWER_MENU_ID = Menu.FIRST + 6;
    static final int ORIENTATION_DIALOG_ID = 10;
    /**
     * Size of the PaintView, recorded in onSizeChanged and used by clear and loadCanvas to size
     * the backing bitmap; being static, these outlive one activity instance across a rotation.
     */
    private static int width;
    private static int height;
    /**
     * MARKER_COUNT is the number of markers loaded, and CURRENT is the index into the parallel
     * lists of the marker on screen; markerToggleDir keeps CURRENT within 0..MARKER_COUNT-1, and
     * both survive recreation because they are static.
     */
    private static int MARKER_COUNT;
    private static int CURRENT;
    /**
     * Device orientation captured in onCreate; save rotates the blob by it and loadCanvas uses it
     * to choose how to lay the stored image out.
     */
    private static int ORIENTATION;
    /**
     * Widget id from the intent; it keys the database row and every per-widget preference such as
     * MARKER_SELECT_ and LINK_WID_.
     */
    private int wid;
    private int wsize;
    /**
     * Stored as a non-negative value (onCreate applies Math.abs) and only forwarded to the text
     * activity.
     */
    private int pref;
    private boolean globalEditActive;
    private int globalBackground;
    private int globalHide;
    /**
     * File name of the current marker's PNG; an empty string means the marker has never been
     * written to a file.
     */
    private String mpath;
    /**
     * Board and border image paths; when either is empty, save generates that image and stores its
     * path.
     */
    private String path;
    private String bpath;
    /**
     * Database id of the marker currently on the canvas; save writes the blob and file name under
     * this id.
     */
    private int mid;
    private int markerColor;
    private int markerSize;
    private int boardColor;
    private int borderColor;
    private int borderRadius;
    private int eraseSize;
    private int borderThickness;
    private int boardAlpha;
    private int borderAlpha;
    /**
     * PNG bytes of the current marker; a length of 1 or less makes loadCanvas read the file named
     * by mpath instead.
     */
    private byte[] mblob;
    private boolean erase = false;
    /**
     * Set only when switching to the text activity, so that onDestroy skips changePref and the
     * widget refresh.
     */
    private boolean toggle = false;
    /**
     * 0 hides the save button, 1 makes a tap close the board, and any other value makes a tap
     * save; 2 also makes a long press close.
     */
    private int saveButton;
    private int displayMToggle;
    /**
     * Parallel lists filled by loadMarker in cursor order, so index i of each one describes the
     * same marker; CURRENT selects the active entry.
     */
    private List<Integer> mid_list;
    private List<String> mpath_list;
    private List<byte[]> mblob_list;
    /**
     * One-shot rotation request for loadCanvas: 2 rotates the image by -90 degrees, 1 by +90, and
     * -1 means none; loadCanvas resets it to -1 after use.
     */
    private int rotated = -1;
    private int transparentEdit;
    /**
     * link_wid is -1 when the board is not linked; a link_wsize of 0 means this side has not yet
     * been confirmed.
     */
    private int link_wid;
    private int link_wsize;
    private boolean link_primary = false;
    /**
     * Widget whose markers are read and written; it equals wid unless a confirmed, non-primary
     * link points it at link_wid.
     */
    private int wid_use;
    /**
     * Marker orientation setting: -1 until chosen in the orientation dialog, otherwise 1, 2 or 3
     * as set by marker_radio_listener.
     */
    private int orientation;
    /**
     * True once the canvas has changed since the last load or save (set by touch_start, clear and
     * open); markerToggleDir saves first when it is set.
     */
    private boolean EDIT = false;
    private boolean globalEditEnabled;
    /**
     * Set when the activity closes because of a failure, so that onDestroy does not save over the
     * stored marker.
     */
    private boolean ERROR = false;
    private PaintView view;
    /**
     * mPaint strokes the path and startPaint fills the dot at the start of each stroke; setErase
     * keeps the two configured alike.
     */
    private Paint mPaint;
    private Paint startPaint;
    private ImageView rounded_corners;
    private Button saveLeft;
    private Button toggleButtonRight;
    /**
     * Direction used by markerToggleDir: 0 steps to the previous marker, 1 to the next.
     */
    private int toggle_dir = 0;
    private ProgressDialog progDialog;
    /**
     * True while the retained bitmap from a configuration change is being used, so loadMarker does
     * not overwrite mblob with the stored marker; updateMarker clears it.
     */
    private boolean LOAD_ROTATING_FLAG = false;
    /**
     * Asks updateMarker to redraw the canvas once the background reload has finished.
     */
    private boolean openOnLoad = false;
    /**
     * Created during field initialisation on the main thread, so runnables posted to it from the
     * loader thread run on the UI thread.
     */
    final Handler markerHandler = new Handler();
    /**
     * Runs on the main thread after loadMarker has filled the lists: it refreshes the arrow
     * buttons and, if requested, redraws the newly selected marker.
     */
    final Runnable updateMarker = new Runnable() {
        public void run() {
            LOAD_ROTATING_FLAG = false;
            setMarkerToggle();
            if (openOnLoad) {
                openOnLoad = false;
                // Same test as onSizeChanged: a blob longer than five bytes or an existing file
                // counts as a drawing; anything else starts a blank canvas.
                if (mblob.length > 5 || WhiteboardUtils.isFile(mpath)) {
                    view.open();
                } else {
                    view.clear();
                }
            }
        }
    };
    /**
     * Preferences file holding per-widget keys such as MARKER_SELECT_, LINK_WID_, LINK_WSIZE_,
     * LINK_PRIMARY_ and GLOBAL_EDIT_, plus the Width, Height and update values.
     */
    SharedPreferences settings;
    SlidingDrawer slidingDrawer;
    ColorPickerDialog cpd;
    private ImageView marker_left;
    private ImageView marker_right;
    private WhiteboardDb db;
    /**
     * Sets orientation from the clicked radio button in the orientation dialog; the value reaches
     * the database only when that dialog's Save button is pressed.
     */
    private View.OnClickListener marker_radio_listener = new View.OnClickListener() {
        public void onClick(View v) {
            // Perform action on clicks
            RadioButton rb = (RadioButton) v;
            // Matches on the button's visible label against string resources, so the radio labels
            // in the layout must equal these strings.
            if (rb.getText().equals(getString(R.string.portrait))) {
                orientation = 1;
            } else if (rb.getText().equals(getString(R.string.landscape))) {
                orientation = 2;
            } else {
                // Device dependent
                orientation = 3;
            }
        }
    };

    /**
     * Work is done in a fixed order: read the widget row, resolve the link, pick the marker,
     * restore any retained drawing, start the async marker load, then build the views and paints.
     * loadMarker starts before view exists; this works because updateMarker is posted to the
     * main-thread handler and runs only after onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        Bundle extras = i.getExtras();
        // Without extras there is no widget id to work with, so the activity closes with ERROR set
        // and onDestroy does not save.
        if (extras == null) {
            Toast.makeText(this, R.string.error_opening, Toast.LENGTH_LONG).show();
            ERROR = true;
            finish();
            return;
        }
        wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        wsize = extras.getInt("com.pelritix.whiteboardpro.wsize");
        boolean launching = extras.getBoolean("com.pelritix.whiteboardpro.launching", false);
        globalEditActive = extras.getBoolean("com.pelritix.whiteboardpro.globalEdit", false);
        settings = getSharedPreferences("WhiteboardPro", 0);
        db = new WhiteboardDb(WhiteboardPaintClassic.this);
        db.open();
        Cursor c;
        // A missing row for the widget ends the activity through errorToast with code P1.
        c = db.fetchNote(wid);
        c.moveToFirst();
        if (c.getCount() != 0) {
            mpath = c.getString(c.getColumnIndexOrThrow("mpath"));
            mblob = c.getBlob(c.getColumnIndexOrThrow("mblob"));
            path = c.getString(c.getColumnIndexOrThrow("path"));
            bpath = c.getString(c.getColumnIndexOrThrow("bpath"));
            markerColor = c.getInt(c.getColumnIndexOrThrow("mColor"));
            markerSize = c.getInt(c.getColumnIndexOrThrow("mSize"));
            boardColor = c.getInt(c.getColumnIndexOrThrow("bColor"));
            borderColor = c.getInt(c.getColumnIndexOrThrow("brColor"));
            borderRadius = c.getInt(c.getColumnIndexOrThrow("border_radius"));
            borderThickness = c.getInt(c.getColumnIndexOrThrow("bThickness"));
            boardAlpha = c.getInt(c.getColumnIndexOrThrow("bAlpha"));
            borderAlpha = c.getInt(c.getColumnIndexOrThrow("brDisplay"));
            saveButton = c.getInt(c.getColumnIndexOrThrow("save_button"));
            displayMToggle = c.getInt(c.getColumnIndexOrThrow("displayMarkerToggle"));
            transparentEdit = c.getInt(c.getColumnIndexOrThrow("homeScreenEdit"));
            orientation = c.getInt(c.getColumnIndexOrThrow("markerOrientation"));
            globalBackground = c.getInt(c.getColumnIndexOrThrow("globalEditBackground"));
            globalHide = c.getInt(c.getColumnIndexOrThrow("globalHideIcon"));
            pref = c.getInt(c.getColumnIndexOrThrow("preference"));
            // Math.abs keeps the stored preference non-negative; for example -3 becomes 3 before
            // it is forwarded to the text activity.
            pref = Math.abs(pref);
            c.close();
        } else {
            errorToast("P1");
            return;
        }
        db.updateWsize(wid, wsize);
        // Only a launch request on a board with homeScreenEdit 1 hides the widget.
        if (launching && transparentEdit == 1) {
            WhiteboardUtils.hideWidget(this, wid, wsize);
        }
        wid_use = wid;
        // Link state is kept per widget in preferences; a missing LINK_WID_ key reads as -1,
        // meaning no link.
        link_wid = settings.getInt("LINK_WID_" + wid, -1);
        link_wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
        link_primary = settings.getBoolean("LINK_PRIMARY_" + wid, false);
        if (link_wid > -1) {
            boolean confirm = true;
            SharedPreferences.Editor editor = settings.edit();
            // When the linked widget no longer exists, the link is cleared in memory and in
            // preferences, and confirm is turned off so this widget's own markers are used.
            if (!WhiteboardUtils.widgetExists(this, link_wid)) {
                link_wid = -1;
                link_wsize = 0;
                link_primary = false;
                editor.putInt("LINK_WID_" + wid, link_wid);
                editor.putInt("LINK_WSIZE_" + wid, link_wsize);
                editor.putBoolean("LINK_PRIMARY_" + wid, link_primary);
                confirm = false;
            } else {
                // The other side has no size stored yet, so this widget completes the link: it
                // stores its own size under the linked widget's key, shows the confirmation
                // dialog, and copies the linked note's body into this note.
                if (settings.getInt("LINK_WSIZE_" + link_wid, 0) == 0) {
                    editor.putInt("LINK_WSIZE_" + link_wid, wsize);
                    showDialog(LINK_CONFIRMED_DIALOG_ID);
                    c = db.fetchNote(link_wid);
                    if (c.getCount() == 0) {
                        errorToast("P2");
                        return;
                    } else {
                        db.updateNote(wid, c.getString(c.getColumnIndexOrThrow("body")));
                    }
                    c.close();
                } else if (link_wsize == 0) {
                    showDialog(LINK_PENDING_DIALOG_ID);
                    confirm = false;
                }
            }
            editor.commit();
            // Only a confirmed, non-primary link switches drawing to the other widget's markers.
            // Example: widget 7 linked to 9 with LINK_PRIMARY_7 false and both sizes stored gives
            // wid_use = 9.
            if (confirm) {
                if (!link_primary) {
                    wid_use = link_wid;
                }
            }
        }
        Cursor cm = db.fetchAllMarker(wid_use);
        MARKER_COUNT = cm.getCount();
        // With no markers yet, a first marker is created from the note's own mpath and mblob and
        // recorded as this widget's selection.
        if (MARKER_COUNT == 0) {
            mid = (int) db.createMarker(wid_use, getString(R.string.new_marker));
            db.updateMarkerPath(mid, mpath);
            db.updateMarkerBlob(mid, mblob, System.currentTimeMillis());
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("MARKER_SELECT_" + wid, mid);
            editor.commit();
        } else {
            cm.close();
            // Looks up the saved selection, which defaults to id 0 when never set; if no such
            // marker exists, it falls back to the first marker of wid_use, and finds none only in
            // error case P3.
            cm = db.fetchMarker(settings.getInt("MARKER_SELECT_" + wid, 0));
            if (cm.getCount() == 0) {
                cm.close();
                cm = db.fetchAllMarker(wid_use);
                if (cm.getCount() == 0) {
                    errorToast("P3");
                    return;
                }
                cm.moveToFirst();
            }
            mid = cm.getInt(cm.getColumnIndexOrThrow("_id"));
            mpath = cm.getString(cm.getColumnIndexOrThrow("mpath"));
            mblob = cm.getBlob(cm.getColumnIndexOrThrow("mblob"));
        }
        cm.close();
        // The database is closed here; every later method opens and closes it around its own work.
        db.close();
        // non-configuration data
        Object data = getLastNonConfigurationInstance();
        if (data != null) {
            data = (Object[]) data;
            Object[] array = (Object[]) data;
            mblob = (byte[]) array[0];
            rotated = (Integer) array[1];
            LOAD_ROTATING_FLAG = true;
        }
        // Starts the background reload of the marker lists; LOAD_ROTATING_FLAG, if set above,
        // makes it keep the retained mblob.
        loadMarker();

        setContentView(R.layout.classic_paint_layout);

        // The drawing view is added to the frame after the layout's children, so each
        // bringChildToFront call raises an overlay back above the drawing surface.
        view = new PaintView(this);
        rounded_corners = (ImageView) findViewById(R.id.board_rounded_corners);
        toggleButtonRight = (Button) findViewById(R.id.toggleTextRight);
        saveLeft = (Button) findViewById(R.id.saveLeft);
        slidingDrawer = (SlidingDrawer) findViewById(R.id.drawer);
        FrameLayout frame = (FrameLayout) findViewById(R.id.paint);
        frame.addView(view);
        frame.bringChildToFront(rounded_corners);
        frame.bringChildToFront(toggleButtonRight);
        frame.bringChildToFront(saveLeft);
        frame.bringChildToFront(slidingDrawer);
        marker_left = (ImageView) findViewById(R.id.marker_left);
        marker_right = (ImageView) findViewById(R.id.marker_right);
        frame.bringChildToFront(marker_left);
        frame.bringChildToFront(marker_right);

        // Captured once per instance; save, loadCanvas and markerToggleDir all read this static
        // value.
        ORIENTATION = getResources().getConfiguration().orientation;

        WhiteboardUtils.getPortraitDimensions(this);

        // Paint brush
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(markerColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(markerSize);

        // Start dot
        startPaint = new Paint();
        startPaint.setAntiAlias(true);
        startPaint.setDither(true);
        startPaint.setColor(markerColor);
        startPaint.setStyle(Paint.Style.FILL);
        startPaint.setStrokeJoin(Paint.Join.ROUND);
        startPaint.setStrokeCap(Paint.Cap.ROUND);
        startPaint.setStrokeWidth(markerSize);

        // Shows the update dialog once: a fresh install reads the default 52, sees the dialog, and
        // 53 is stored so it is not shown again.
        int update_code = settings.getInt("update", 52);
        if (update_code < 53) {
            showDialog(UPDATE_DIALOG_ID);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("update", 53);
            editor.commit();
        }

        // These helpers attach listeners to and show or hide the views found above, so they must
        // run after setContentView.
        setToggleButton();
        setSaveButton();
        slidingDrawer();
        setDrawerHandle();
        setBackground();

        // An orientation of -1 means the user has never chosen one; the null check avoids showing
        // the dialog again when the activity is recreated.
        if (orientation == -1 && savedInstanceState == null) {
            showDialog(ORIENTATION_DIALOG_ID);
        }
    }

    /**
     * Hands the unsaved drawing to the next instance across a configuration change. It returns
     * null until the view has a bitmap, otherwise a PNG of it plus the current orientation, and
     * dismisses any progress dialog started by markerToggleDir before this instance goes away.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        if (view.mBitmap == null) {
            return null;
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            view.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] ba = baos.toByteArray();
            // Orientation at the moment of retention, e.g. 2 in landscape; in the new instance
            // loadCanvas rotates by -90 degrees for 2 and +90 for 1.
            int rotated = getResources().getConfiguration().orientation;
            Object[] os = new Object[]{ba, rotated};
            if (progDialog != null) {
                progDialog.dismiss();
            }
            return os;
        }
    }

    /**
     * Rebuilt on every menu open so that the erase item's title follows the current erase flag.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        menu.add(0, MARKER_MENU_ID, 0, R.string.marker).setShortcut('1', 'm').setIcon(R.drawable.ic_action_add);
        menu.add(0, COLOR_MENU_ID, 0, "Color").setShortcut('2', 'q').setIcon(R.drawable.ic_action_color);
        menu.add(0, CLEAR_MENU_ID, 0, R.string.clear).setShortcut('3', 'c').setIcon(R.drawable.ic_action_clear);
        if (!erase) {
            menu.add(0, ERASE_MENU_ID, 0, R.string.erase_off).setShortcut('4', 'e').setIcon(R.drawable.ic_action_erase);
        } else {
            menu.add(0, ERASE_MENU_ID, 0, R.string.erase_on).setShortcut('4', 'e').setIcon(R.drawable.ic_action_erase);
        }
        menu.add(0, UNDO_MENU_ID, 0, R.string.undo).setShortcut('5', 'u').setIcon(R.drawable.ic_action_undo);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Clearing the transfer mode and alpha, then calling setErase, reapplies the paint setup from
     * the erase flag before any item is handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        mPaint.setXfermode(null);
        mPaint.setAlpha(0xFF);
        setErase();
        switch (item.getItemId()) {
            case MARKER_MENU_ID:
                // An empty mpath means the marker was never written to a file, so it is saved
                // first; unsaved edits prompt through the save dialog; otherwise the marker list
                // opens straight away.
                if (mpath.length() == 0) {
                    save();
                    openMarkerNotes();
                } else if (EDIT) {
                    showDialog(SAVE_DIALOG_ID);
                } else {
                    openMarkerNotes();
                }

                return true;
            case COLOR_MENU_ID:
                // The picker starts from the paint's current colour and reports back through
                // colorChanged.
                cpd = new ColorPickerDialog(this, this, mPaint.getColor());
                cpd.show();
                return true;
            case CLEAR_MENU_ID:
                view.clear();
                return true;
            case ERASE_MENU_ID:
                if (erase) {
                    erase = false;
                    setErase();
                } else {
                    selectErase();
                }
                return true;
            case UNDO_MENU_ID:
                // Undo reloads the blob that save or loadMarker last stored for the current
                // marker, so it reverts to the last save or load rather than removing only the
                // last stroke; a blob of length 1 or less clears the canvas instead.
                byte[] undo = mblob_list.get(CURRENT);
                if (undo.length > 1) {
                    mblob = undo;
                    view.open();
                } else {
                    view.clear();
                }
                return true;
            case TOGGLE_MENU_ID:
                toggle();
                return true;
            case DRAWER_MENU_ID:
                if (slidingDrawer.isOpened()) {
                    slidingDrawer.animateClose();
                } else {
                    slidingDrawer.animateOpen();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles results from the configuration, marker list, archive and link screens. The
     * configuration branch re-reads the widget row and applies the new settings, closing the board
     * when its layout must change. The other branches rebuild the marker lists, and may redraw
     * once loadMarker finishes.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == CONFIG_REQUEST_CODE) {
            db.open();
            Cursor c = db.fetchNote(wid);
            markerColor = c.getInt(c.getColumnIndexOrThrow("mColor"));
            markerSize = c.getInt(c.getColumnIndexOrThrow("mSize"));
            int newBoardColor = c.getInt(c.getColumnIndexOrThrow("bColor"));
            int newBoardAlpha = c.getInt(c.getColumnIndexOrThrow("bAlpha"));
            borderColor = c.getInt(c.getColumnIndexOrThrow("brColor"));
            borderAlpha = c.getInt(c.getColumnIndexOrThrow("brDisplay"));
            path = c.getString(c.getColumnIndexOrThrow("path"));
            bpath = c.getString(c.getColumnIndexOrThrow("bpath"));
            saveButton = c.getInt(c.getColumnIndexOrThrow("save_button"));
            displayMToggle = c.getInt(c.getColumnIndexOrThrow("displayMarkerToggle"));
            int newTransparentEdit = c.getInt(c.getColumnIndexOrThrow("homeScreenEdit"));
            int newOrientation = c.getInt(c.getColumnIndexOrThrow("markerOrientation"));
            int newGlobalBackground = c.getInt(c.getColumnIndexOrThrow("globalEditBackground"));
            int newGlobalHide = c.getInt(c.getColumnIndexOrThrow("globalHideIcon"));
            c.close();
            db.close();

            // Closes the board when the transparent-edit setting changed, when the global-edit
            // background changed during global edit, or whenever the EDIT_MODE_LAYOUT preference
            // is false or absent.
            if (((newTransparentEdit != transparentEdit) ||
                    (globalEditActive && newGlobalBackground != globalBackground)) ||
                    !settings.getBoolean("EDIT_MODE_LAYOUT", false)) {
                // Layout changed: close so the board gets reopened
                Toast.makeText(this, R.string.reopen_board, Toast.LENGTH_LONG).show();
                globalBackground = newGlobalBackground;
                finish();
                return;
            }
            // Only update global edit notification if changed, but don't reopen the board
            if (globalEditEnabled && newGlobalHide != globalHide) {
                WhiteboardUtils.setGlobalEditNotification(this, wid, wsize, newGlobalBackground, newGlobalHide);
            }

            globalHide = newGlobalHide;

            if (newOrientation != orientation) {
                orientation = newOrientation;
            }
            // Turning erase off and calling setErase reapplies the new marker colour and size; the
            // button, arrow and handle helpers pick up the re-read flags.
            erase = false;
            setErase();
            setToggleButton();
            setSaveButton();
            setMarkerToggle();
            setDrawerHandle();
            mPaint.setStrokeWidth(markerSize);
            startPaint.setStrokeWidth(markerSize);
            boardColor = newBoardColor;
            boardAlpha = newBoardAlpha;
            setBackground();
        }
        // The marker list either asks for a blank canvas or names a marker in MARKER_SELECT_. A
        // marker already in the lists is shown at once; a new one is shown by updateMarker after
        // the reload. loadMarker runs after every result from this screen.
        if (requestCode == MARKER_LIST_REQUEST_CODE) {
            if (resultCode == WhiteboardMarkerList.NEW_RESULT) {
                view.clear();
            } else if (resultCode == WhiteboardMarkerList.OPEN_RESULT) {
                mid = settings.getInt("MARKER_SELECT_" + wid, mid);
                int index = mid_list.indexOf(mid);
                if (index > -1) {
                    mid = mid_list.get(index);
                    mpath = mpath_list.get(index);
                    mblob = mblob_list.get(index);
                    view.open();
                } else {
                    openOnLoad = true;
                }
                EDIT = false;
            }
            loadMarker();
        } else if (requestCode == ARCHIVE_REQUEST_CODE) {
            // The canvas is reopened by updateMarker once the reload has finished.
            openOnLoad = true;
            loadMarker();
        } else if (requestCode == LINK_REQUEST_CODE) {
            int temp = settings.getInt("LINK_WID_" + wid, -1);
            if (temp != link_wid) { // If changed
                link_wid = temp;
                link_wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
                link_primary = settings.getBoolean("LINK_PRIMARY_" + wid, false);
                if (link_wid == -1) {
                    wid_use = wid;
                    openOnLoad = true;
                    loadMarker();
                }
            }
        }
    }

    /**
     * When the activity is really finishing and no error occurred, the drawing is saved and a
     * confirmed link shares the selected marker id. Unless the user switched to text mode, the
     * preference is set and the widgets are refreshed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing() && !ERROR) {
            save();
            if (link_wid > -1 && link_wsize != 0) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("MARKER_SELECT_" + link_wid, mid);
                editor.commit();
            }
            if (!toggle) {
                changePref();
                WhiteboardUtils.updateWidgets(this, wid, wsize);
                if (link_wid > -1 && link_wsize != 0) {
                    WhiteboardUtils.updateWidgets(this, link_wid, link_wsize);
                }
            }
        }
    }

    /**
     * Shows the given error code and closes with ERROR set so onDestroy skips saving; callers
     * still return on their own, because finish does not stop onCreate.
     */
    private void errorToast(String n) {
        Toast.makeText(this, "Error " + n + " - Email developer if continues", Toast.LENGTH_LONG).show();
        ERROR = true;
        finish();
    }

    /**
     * The board is transparent, with the rounded-corner overlay hidden, when homeScreenEdit is 1
     * outside global edit or when the global-edit background is 0. launchText uses the same test
     * to pick the transparent text activity.
     */
    private void setBackground() {
        if ((transparentEdit == 1 && !globalEditActive) || (globalEditActive && globalBackground == 0)) {
            view.setBackgroundColor(Color.TRANSPARENT);
            rounded_corners.setVisibility(View.GONE);
        } else {
            view.setBackgroundColor(boardColor);
            rounded_corners.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Callback from ColorPickerDialog. A direct pick stores the colour for the widget and turns
     * erase off, so the new colour is usable at once. The predefined option opens the named-colour
     * list and closes the picker.
     */
    public void colorChanged(int color, boolean pre) {
        if (!pre) {
            markerColor = color;
            db.open();
            db.updateMarkerColor(wid, markerColor);
            db.close();
            erase = false;
            setErase();
        } else {
            showDialog(PREDEFINED_DIALOG_ID);
            if (cpd != null) {
                cpd.dismiss();
            }
        }
    }

    /**
     * Opens the text editor for the same widget, choosing its transparent variant by the same
     * condition as setBackground and passing the size, preference and global-edit flag.
     */
    public void launchText() {
        Intent i;
        if ((transparentEdit == 1 && !globalEditActive) || (globalEditActive && globalBackground == 0)) {
            i = new Intent(this, WhiteboardTextClassicTrans.class);
        } else {
            i = new Intent(this, WhiteboardTextClassic.class);
        }
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
        i.putExtra("com.pelritix.whiteboardpro.wsize", wsize);
        i.putExtra("com.pelritix.whiteboardpro.pref", pref);
        if (globalEditActive) {
            i.putExtra("com.pelritix.whiteboardpro.globalEdit", true);
        }
        startActivity(i);
    }

    /**
     * The result comes back to onActivityResult under CONFIG_REQUEST_CODE, which re-reads the
     * widget row.
     */
    private void launchConfig() {
        Intent i = new Intent(WhiteboardPaintClassic.this, Configure.class);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
        i.putExtra("com.pelritix.whiteboardpro.wsize", wsize);
        i.putExtra("com.pelritix.whiteboardpro.source", 1);
        startActivityForResult(i, CONFIG_REQUEST_CODE);
    }

    /**
     * Recording needs external storage; otherwise only a message is shown.
     */
    private void launchRecord() {
        if (WhiteboardUtils.getExternalState()) {
            Intent audio = new Intent(WhiteboardPaintClassic.this, DialogActivity.class);
            audio.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
            audio.putExtra("com.pelritix.whiteboardpro.wsize", wsize);
            startActivity(audio);
        } else {
            Toast.makeText(this, R.string.must_have_external_storage, Toast.LENGTH_LONG).show();
        }
    }

    private void setToggle() {
        toggle = true;
    }

    /**
     * setToggle must run before finish so that onDestroy sees toggle set and leaves the widget
     * update to the text activity.
     */
    private void toggle() {
        setToggle();
        launchText();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * A tap switches to text mode; a long press opens the options menu instead.
     */
    private void setToggleButton() {
        toggleButtonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle();
            }
        });
        toggleButtonRight.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                openOptionsMenu();
                return true;
            }
        });
    }

    /**
     * The saveButton value is read at click time, so a change made in the configuration screen
     * applies without rebuilding the listeners.
     */
    private void setSaveButton() {
        if (saveButton == 0) {
            saveLeft.setVisibility(View.GONE);
        }
        saveLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (saveButton == 1) {
                    finish();
                } else {
                    save();
                    Toast.makeText(WhiteboardPaintClassic.this, R.string.saved, Toast.LENGTH_SHORT).show();
                }
            }
        });
        saveLeft.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (saveButton == 2) {
                    finish();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Asks for an eraser width and turns erase mode on only after a choice: items 0, 1 and 2 give
     * widths 30, 20 and 10. Dismissing the dialog leaves erase off.
     */
    private void selectErase() {
        final DialogItem[] items = {
                new DialogItem(getString(R.string.thickErase), R.drawable.ic_dialog_erase_thick),
                new DialogItem(getString(R.string.mediumErase), R.drawable.ic_dialog_erase_medium),
                new DialogItem(getString(R.string.thinErase), R.drawable.ic_dialog_erase_thin)};
        ListAdapter adapter = new ArrayAdapter<DialogItem>(
                this, android.R.layout.select_dialog_item, android.R.id.text1, items) {
            public View getView(int position, View convertView, ViewGroup parent) {
                //Use super class to create the View
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                //Put the image on the TextView
                tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
                //Add margin between image and text (support various screen densities)
                int dp10 = (int) (10f * getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp10);
                return v;
            }
        };
        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(R.string.selectErase)
                .setIcon(R.drawable.ic_menu_erase)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            eraseSize = 30;
                        } else if (item == 1) {
                            eraseSize = 20;
                        } else {
                            eraseSize = 10;
                        }
                        erase = true;
                        setErase();
                    }
                }).create();
        alert.show();
    }

    /**
     * Sets both paints from the erase flag. In erase mode the CLEAR transfer mode makes strokes
     * reset bitmap pixels to transparent, so the board colour behind the view shows through.
     * Otherwise the marker colour, width and round cap are restored.
     */
    private void setErase() {
        if (erase) {
            mPaint.setColor(Color.TRANSPARENT);
            mPaint.setStrokeWidth(eraseSize);
            mPaint.setStrokeCap(Paint.Cap.SQUARE);
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            startPaint.setColor(Color.TRANSPARENT);
            startPaint.setStrokeWidth(eraseSize);
            startPaint.setStrokeCap(Paint.Cap.SQUARE);
            startPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            // Restore color
            mPaint.setColor(markerColor);
            mPaint.setStrokeWidth(markerSize);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setXfermode(null);

            startPaint.setColor(markerColor);
            startPaint.setStrokeWidth(markerSize);
            startPaint.setStrokeCap(Paint.Cap.ROUND);
            startPaint.setXfermode(null);
        }
    }

    /**
     * Writes preference 1 for the widget and, when global edit is on, refreshes its notification;
     * called from onDestroy.
     */
    private void changePref() {
        db.open();
        db.updatePref(wid, 1);
        db.close();
        if (globalEditEnabled) {
            WhiteboardUtils.setGlobalEditNotification(this, wid, wsize, globalBackground, globalHide);
        }
    }

    /**
     * The arrow buttons are hidden while the list is open; setMarkerToggle shows them again after
     * the reload that follows the result.
     */
    private void openMarkerNotes() {
        // Go to Markers Screen
        Intent wml = new Intent(this, WhiteboardMarkerList.class);
        wml.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
        wml.putExtra("com.pelritix.whiteboardpro.wid_use", wid_use);
        wml.putExtra("com.pelritix.whiteboardpro.boardColor", boardColor);
        wml.putExtra("com.pelritix.whiteboardpro.openMarker", mid);
        startActivityForResult(wml, MARKER_LIST_REQUEST_CODE);
        marker_left.setVisibility(View.GONE);
        marker_right.setVisibility(View.GONE);
    }

    /**
     * Writes the canvas to storage on the calling thread. The full-size PNG goes to the marker's
     * blob, and a scaled, possibly rotated copy goes to a new timestamped file that replaces the
     * old one. The board and border images are first generated if their paths are empty. Save.run
     * repeats these steps on a worker thread.
     */
    private void save() {
        // Stored reference width and height, each defaulting to 0 when never stored; they size the
        // board, border and scaled marker images.
        int w = settings.getInt("Width", 0);
        int h = settings.getInt("Height", 0);
        int tempW = w;
        int tempH = h;
        db.open();
        // The old marker file is deleted from both storage areas before a new file name is
        // written, so only the latest file remains.
        if (mpath.length() > 0) {
            // Delete old file
            WhiteboardUtils.deleteExternalFile(mpath);
            WhiteboardUtils.deleteInternalFile(this, mpath);
        }
        if (path.length() == 0) {
            DrawBoard board = new DrawBoard(this, w, h, wsize, boardColor, boardAlpha, borderRadius, null);
            path = board.save(wid, path);
            db.updateBoardPath(wid, path);
        }
        if (bpath.length() == 0) {
            DrawBorder border = new DrawBorder(this, w, h, wsize, borderColor, borderAlpha, borderRadius, borderThickness);
            bpath = border.save(wid, bpath);
            db.updateBorderPath(wid, bpath);
        }

        Bitmap b = view.mBitmap;

        // In landscape the bitmap is turned 90 degrees so the stored blob is always in the
        // portrait frame; loadCanvas turns it back by -90 degrees.
        if (WhiteboardPaintClassic.ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
            Matrix m = new Matrix();
            m.preRotate(90);
            b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] ba = baos.toByteArray();
        db.updateMarkerBlob(mid, ba, System.currentTimeMillis());

        int multiplier = 1;
        if (WhiteboardUtils.isXLargeScreen(this)) {
            multiplier = 2;
        }

        float newWidth;
        float newHeight;

        // Scaling is skipped only for sizes 44 and 55 on a screen that is not extra large and with
        // no link; those keep the full bitmap for the file.
        if ((wsize != 44 && wsize != 55) || multiplier == 2
                || link_wid > -1) {
            // A linked board scales to three quarters of the stored size, halved on extra-large
            // screens: 480x800 gives 360x600, or 180x300 when the multiplier is 2.
            if (link_wid > -1) {
                int scaleWidth = tempW * 3 / 4;
                int scaleHeight = tempH * 3 / 4;
                scaleWidth = scaleWidth / multiplier;
                scaleHeight = scaleHeight / multiplier;
                b = Bitmap.createScaledBitmap(b, scaleWidth, scaleHeight, true);
            } else if (link_wid == -1) {
                // Get proportion and recalc
                if (wsize == 11) {
                    newWidth = tempW / 4;
                    newHeight = tempH / 4;
                } else if (wsize == 12) {
                    newWidth = tempW / 4;
                    newHeight = tempH / 2;
                } else if (wsize == 14) {
                    newWidth = tempW / 4;
                    newHeight = tempH;
                } else if (wsize == 21) {
                    newWidth = tempW / 2;
                    newHeight = tempH / 2;
                } else if (wsize == 22) {
                    newWidth = tempW / 2;
                    newHeight = tempH / 2;
                } else if (wsize == 23) {
                    newWidth = tempW / 2;
                    newHeight = tempH * 3 / 4;
                } else if (wsize == 24) {
                    newWidth = tempW / 2;
                    newHeight = tempH;
                } else if (wsize == 31) {
                    newWidth = tempW / 2;
                    newHeight = tempH * 3 / 4;
                } else if (wsize == 32) {
                    newWidth = tempW / 2;
                    newHeight = tempH * 3 / 4;
                } else if (wsize == 33) {
                    newWidth = tempW / 2;
                    newHeight = tempH * 3 / 4;
                } else if (wsize == 41) {
                    newWidth = tempW / 2;
                    newHeight = tempH;
                } else if (wsize == 42) {
                    // Size 42 scales both axes by the width-to-height ratio: 480/800 = 0.6, so
                    // both factors are 0.6.
                    float s = (float) tempW / (float) tempH;
                    newWidth = tempW * s;
                    newHeight = tempH * s;
                } else if (wsize == 43) {
                    newWidth = tempW;
                    newHeight = tempH * 3 / 4;
                } else {
                    newWidth = tempW;
                    newHeight = tempH;
                }
                // Factors are relative to the stored size, not to the bitmap's own size, and are
                // halved again on extra-large screens.
                float scaleWidth = newWidth / tempW / multiplier;
                float scaleHeight = newHeight / tempH / multiplier;
                // CREATE A MATRIX FOR THE MANIPULATION
                Matrix matrix = new Matrix();
                // RESIZE THE BIT MAP
                matrix.postScale(scaleWidth, scaleHeight);
                // "RECREATE" THE NEW BITMAP
                b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
            }
        }
        // 1: Portrait Layout
        // 2: Landscape Layout
        // 3: Device Dependent Layout
        if (orientation == Configuration.ORIENTATION_LANDSCAPE ||
                (orientation == Configuration.ORIENTATION_SQUARE &&
                        WhiteboardPaintClassic.ORIENTATION == Configuration.ORIENTATION_LANDSCAPE)) {
            Matrix matrix = new Matrix();
            matrix.postRotate(-90);
            b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
        }

        // Name made of the marker's widget, the marker id and the current time, so each save
        // produces a new file name; it is stored as the marker's path.
        String file = "Marker-" + wid_use + "-" + mid + "-" + System.currentTimeMillis() + ".png";
        try {
            FileOutputStream eos = new FileOutputStream(new File(WhiteboardUtils.getExternalDir(), file));
            if (eos != null) {
                b.compress(Bitmap.CompressFormat.PNG, 100, eos);
                eos.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Marker (external): " + e.toString());
        }
        // The internal copy is written only when external storage is not available.
        if (!WhiteboardUtils.getExternalState()) {
            try {
                FileOutputStream ios = openFileOutput(file, MODE_WORLD_READABLE);
                b.compress(Bitmap.CompressFormat.PNG, 100, ios);
                ios.close();
            } catch (Exception e) {
                Log.e(TAG, "Marker (internal): " + e.toString());
            }
        }
        db.updateMarkerPath(mid, file);
        db.close();

        // The in-memory lists are updated only when the activity continues, so undo and marker
        // switching see the new blob and file.
        if (!isFinishing()) {
            mpath_list.set(CURRENT, file);
            mblob_list.set(CURRENT, ba);
        }
    }

    /**
     * Captures the current bitmap and stored size on the main thread and saves on a Save thread,
     * whose handler then finishes the marker switch.
     */
    private void save_thread() {
        int w = settings.getInt("Width", 0);
        int h = settings.getInt("Height", 0);
        Save s = new Save(view.mBitmap, w, h);
        s.start();
    }

    /**
     * Rebuilds the three parallel lists and picks the selected marker on a worker thread. A marker
     * is created first if none exists. If the saved selection is missing, the first marker is used
     * and recorded. While LOAD_ROTATING_FLAG is set, the selection, blob and CURRENT are left as
     * they are. It ends by posting updateMarker to the main thread.
     */
    private void loadMarker() {
        // New empty lists are assigned at once on the calling thread; the worker thread fills them
        // before posting updateMarker.
        mid_list = new ArrayList<Integer>();
        mpath_list = new ArrayList<String>();
        mblob_list = new ArrayList<byte[]>();
        new Thread() {
            public void run() {
                try {
                    db.open();
                    Cursor c = db.fetchAllMarker(wid_use);
                    c.moveToFirst();
                    boolean flag = false;
                    if (c.getCount() == 0) {
                        db.createMarker(wid_use, "New Marker");
                        c.close();
                        c = db.fetchAllMarker(wid_use);
                        c.moveToFirst();
                    }
                    for (int i = 0; !c.isAfterLast(); i++) {
                        int id = c.getInt(c.getColumnIndexOrThrow("_id"));
                        String path = c.getString(c.getColumnIndexOrThrow("mpath"));
                        byte[] blob = c.getBlob(c.getColumnIndexOrThrow("mblob"));
                        // Example: markers with ids 4, 7 and 9 and a saved selection of 7 give
                        // CURRENT = 1 and mid = 7.
                        if (id == settings.getInt("MARKER_SELECT_" + wid, 0) && !LOAD_ROTATING_FLAG) {
                            mid = id;
                            mpath = path;
                            mblob = blob;
                            flag = true;
                            CURRENT = i;
                        }
                        mid_list.add(id);
                        mpath_list.add(path);
                        mblob_list.add(blob);
                        c.moveToNext();
                    }
                    // Account for deleted markers
                    if (!flag && !LOAD_ROTATING_FLAG) {
                        c.moveToFirst();
                        mid = c.getInt(c.getColumnIndexOrThrow("_id"));
                        mpath = c.getString(c.getColumnIndexOrThrow("mpath"));
                        mblob = c.getBlob(c.getColumnIndexOrThrow("mblob"));
                        CURRENT = 0;
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("MARKER_SELECT_" + wid, mid);
                        editor.commit();
                    }
                    c.close();
                    db.close();
                    // Set only after the lists are full, so updateMarker's arrow check sees the
                    // final count.
                    MARKER_COUNT = mid_list.size();
                    markerHandler.post(updateMarker);
                } catch (Exception e) {
                    Log.e(TAG, "Marker load: " + e.toString());
                }
            }
        }.start();
    }

    /**
     * Arrows appear only with more than one marker and displayMarkerToggle set to 1; the listeners
     * are attached each time the arrows are shown.
     */
    private void setMarkerToggle() {
        if (MARKER_COUNT > 1 && displayMToggle == 1) {
            marker_left.setVisibility(View.VISIBLE);
            marker_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggle_dir = 0;
                    markerToggleDir();
                }
            });
            marker_right.setVisibility(View.VISIBLE);
            marker_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggle_dir = 1;
                    markerToggleDir();
                }
            });
        } else {
            marker_left.setVisibility(View.GONE);
            marker_right.setVisibility(View.GONE);
        }
    }

    /**
     * With unsaved edits it saves on a background thread first; the Save handler clears EDIT and
     * calls back here to step. Otherwise it moves CURRENT one step and wraps: with 3 markers,
     * stepping left from 0 gives 2 and stepping right from 2 gives 0.
     */
    private void markerToggleDir() {
        // Requests a -90 degree turn in loadCanvas, matching the +90 degrees save applies to blobs
        // in landscape.
        if (WhiteboardPaintClassic.ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
            rotated = 2;
        }
        if (EDIT) {
            progDialog = ProgressDialog.show(this, "", getString(R.string.saving), true);
            save_thread();
        } else {
            if (toggle_dir == 0) {
                if (CURRENT == 0) {
                    CURRENT = MARKER_COUNT - 1;
                } else {
                    CURRENT--;
                }
            } else {
                if (CURRENT == MARKER_COUNT - 1) {
                    CURRENT = 0;
                } else {
                    CURRENT++;
                }
            }
            setCurrent();
        }
    }

    /**
     * Switches the canvas to the marker at CURRENT and stores its id as the widget's selection, so
     * the choice persists after the board closes.
     */
    private void setCurrent() {
        mid = mid_list.get(CURRENT);
        mpath = mpath_list.get(CURRENT);
        mblob = mblob_list.get(CURRENT);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("MARKER_SELECT_" + wid, mid);
        editor.commit();
        view.loadCanvas();
    }

    /**
     * Sends the current link id (-1 when not linked); onActivityResult reacts only when the stored
     * link changes.
     */
    private void linkBoard() {
        Intent i = new Intent(this, WhiteboardLink.class);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
        i.putExtra("com.pelritix.whiteboardpro.wsize", wsize);
        i.putExtra("com.pelritix.whiteboardpro.isLinked", link_wid);
        startActivityForResult(i, LINK_REQUEST_CODE);
    }

    /**
     * The only place globalEditEnabled is set from preferences; it runs from slidingDrawer during
     * onCreate, so changePref and onActivityResult read the value set here.
     */
    private void globalEditButton() {
        boolean global = settings.getBoolean("GLOBAL_EDIT_" + wid, false);
        ImageView global_image = (ImageView) findViewById(R.id.drawer_global_image);
        if (global) {
            globalEditEnabled = true;
            global_image.setImageResource(R.drawable.classic_drawer_global_edit_on);
        } else {
            globalEditEnabled = false;
            global_image.setImageResource(R.drawable.classic_drawer_global_edit);
        }
    }

    /**
     * Flips the stored GLOBAL_EDIT_ flag for this widget, reports the new state, and updates the
     * drawer icon and globalEditEnabled to match.
     */
    private void globalEditToggle() {
        boolean global = settings.getBoolean("GLOBAL_EDIT_" + wid, false);
        SharedPreferences.Editor editor = settings.edit();
        if (global) {
            globalEditEnabled = false;
            editor.putBoolean("GLOBAL_EDIT_" + wid, false);
            Toast.makeText(this, getString(R.string.global_edit) + ": OFF", Toast.LENGTH_SHORT).show();
        } else {
            globalEditEnabled = true;
            editor.putBoolean("GLOBAL_EDIT_" + wid, true);
            Toast.makeText(this, getString(R.string.global_edit) + ": ON", Toast.LENGTH_SHORT).show();
        }
        editor.commit();
        globalEditButton();
    }

    /**
     * Wires each drawer entry to its screen and closes the drawer after launching; the archive
     * screen is started for a result so the markers reload afterwards.
     */
    private void slidingDrawer() {
        slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            public void onDrawerOpened() {

            }
        });

        slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            public void onDrawerClosed() {

            }
        });

        LinearLayout alarm = (LinearLayout) findViewById(R.id.drawer_alarm);
        alarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(WhiteboardPaintClassic.this, WhiteboardAlarm.class);
                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
                i.putExtra("com.pelritix.whiteboardpro.wsize", wsize);
                i.putExtra("com.pelritix.whiteboardpro.boardColor", boardColor);
                startActivity(i);
                slidingDrawer.close();
            }
        });

        LinearLayout record = (LinearLayout) findViewById(R.id.drawer_record);
        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchRecord();
                slidingDrawer.close();
            }
        });

        LinearLayout archive = (LinearLayout) findViewById(R.id.drawer_archive);
        archive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(WhiteboardPaintClassic.this, WhiteboardArchive.class);
                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
                i.putExtra("com.pelritix.whiteboardpro.wid_use", wid_use);
                i.putExtra("com.pelritix.whiteboardpro.boardColor", boardColor);
                startActivityForResult(i, ARCHIVE_REQUEST_CODE);
                slidingDrawer.close();
            }
        });

        LinearLayout share = (LinearLayout) findViewById(R.id.drawer_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(WhiteboardPaintClassic.this, WhiteboardShare.class);
                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
                i.putExtra("com.pelritix.whiteboardpro.boardColor", boardColor);
                startActivity(i);
                slidingDrawer.close();
            }
        });

        LinearLayout configure = (LinearLayout) findViewById(R.id.drawer_configure);
        configure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchConfig();
                slidingDrawer.close();
            }
        });

        LinearLayout link = (LinearLayout) findViewById(R.id.drawer_link);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                linkBoard();
                slidingDrawer.close();
            }
        });

        LinearLayout global = (LinearLayout) findViewById(R.id.drawer_global);
        global.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The notification is refreshed after the flag flips, using the widget's current
                // background and hide settings.
                globalEditToggle();
                WhiteboardUtils.setGlobalEditNotification(WhiteboardPaintClassic.this, wid, wsize, globalBackground, globalHide);
                slidingDrawer.close();
            }
        });

        globalEditButton();
    }

    private void setDrawerHandle() {
        ((ImageView) findViewById(R.id.handle)).setImageResource(R.drawable.classic_drawer);
    }

    /**
     * Builds dialogs on demand. The Activity caches each dialog after its first creation, so
     * values computed here, such as the preselected predefined colour, reflect the state at first
     * display. Ids without a case return null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = new Dialog(this);
        switch (id) {
            case SAVE_DIALOG_ID:
                AlertDialog.Builder sc = new AlertDialog.Builder(this);
                sc
                        .setMessage(R.string.saveCurrentMarker)
                        .setCancelable(true)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    // Yes saves the current marker before opening the list; No
                                    // discards the unsaved strokes and opens the list.
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        save();
                                        openMarkerNotes();
                                    }
                                })
                        .setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        openMarkerNotes();
                                    }
                                });
                dialog = sc.create();
                break;
            case UPDATE_DIALOG_ID:
                dialog.setContentView(R.layout.update_layout);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setTitle(R.string.update_v);
                break;
            case LINK_PENDING_DIALOG_ID:
                dialog.setContentView(R.layout.change_log_layout);
                TextView ptv = (TextView) dialog.findViewById(R.id.change_log_text);
                ptv.setText(getString(R.string.link_pending_desc));
                ptv.setTextSize(16);
                ptv.setTextColor(Color.LTGRAY);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setTitle(R.string.link_pending);
                break;
            case LINK_CONFIRMED_DIALOG_ID:
                dialog.setContentView(R.layout.change_log_layout);
                TextView ctv = (TextView) dialog.findViewById(R.id.change_log_text);
                ctv.setText(getString(R.string.link_confirmed_desc));
                ctv.setTextSize(16);
                ctv.setTextColor(Color.LTGRAY);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setTitle(R.string.link_confirmed);
                break;
            case PREDEFINED_DIALOG_ID:
                int selected = -1;
                int color = markerColor;
                final CharSequence[] items = {
                        "Black", "Blue", "Cyan", "Dark Gray", "Gray", "Green",
                        "Light Gray", "Magenta", "Red", "White", "Yellow"};
                // Maps the current marker colour to its list position; a colour not in the list
                // leaves selected at -1, so no item is checked.
                if (color == Color.BLACK) {
                    selected = 0;
                } else if (color == Color.BLUE) {
                    selected = 1;
                } else if (color == Color.CYAN) {
                    selected = 2;
                } else if (color == Color.DKGRAY) {
                    selected = 3;
                } else if (color == Color.GRAY) {
                    selected = 4;
                } else if (color == Color.GREEN) {
                    selected = 5;
                } else if (color == Color.LTGRAY) {
                    selected = 6;
                } else if (color == Color.MAGENTA) {
                    selected = 7;
                } else if (color == Color.RED) {
                    selected = 8;
                } else if (color == Color.WHITE) {
                    selected = 9;
                } else if (color == Color.YELLOW) {
                    selected = 10;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.predefined_colors);
                builder.setSingleChoiceItems(items, selected,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                int color;
                                if (item == 0) {
                                    color = Color.BLACK;
                                } else if (item == 1) {
                                    color = Color.BLUE;
                                } else if (item == 2) {
                                    color = Color.CYAN;
                                } else if (item == 3) {
                                    color = Color.DKGRAY;
                                } else if (item == 4) {
                                    color = Color.GRAY;
                                } else if (item == 5) {
                                    color = Color.GREEN;
                                } else if (item == 6) {
                                    color = Color.LTGRAY;
                                } else if (item == 7) {
                                    color = Color.MAGENTA;
                                } else if (item == 8) {
                                    color = Color.RED;
                                } else if (item == 9) {
                                    color = Color.WHITE;
                                } else {
                                    color = Color.YELLOW;
                                }
                                // Stores the chosen colour for the widget. Unlike colorChanged,
                                // erase is not reset, so with the eraser on, setErase keeps the
                                // eraser paint until erase is turned off.
                                markerColor = color;
                                db.open();
                                db.updateMarkerColor(wid, markerColor);
                                db.close();
                                setErase();
                                dialog.dismiss();
                            }
                        });
                dialog = builder.create();
                break;
            // Not cancelable, so the user must press Save; if no radio button was clicked,
            // orientation is still -1 and is stored as portrait (1), which matches the preselected
            // button.
            case ORIENTATION_DIALOG_ID:
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.marker_orientation_layout,
                        (ViewGroup) findViewById(R.id.marker_orientation_root));
                AlertDialog.Builder o_builder = new AlertDialog.Builder(this);
                o_builder.setView(layout);
                o_builder.setIcon(R.drawable.dialog_orientation);
                o_builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (orientation == -1) {
                            orientation = Configuration.ORIENTATION_PORTRAIT;
                        }
                        db.open();
                        db.updateMarkerOrientation(wid, orientation);
                        db.close();
                    }
                });
                RadioButton radio_portrait = (RadioButton) layout.findViewById(R.id.marker_orientation_portrait);
                RadioButton radio_landscape = (RadioButton) layout.findViewById(R.id.marker_orientation_landscape);
                RadioButton radio_saved = (RadioButton) layout.findViewById(R.id.marker_orientation_saved);
                radio_portrait.setOnClickListener(marker_radio_listener);
                radio_landscape.setOnClickListener(marker_radio_listener);
                radio_saved.setOnClickListener(marker_radio_listener);
                radio_portrait.setChecked(true);
                AlertDialog orientationDialog = o_builder.create();
                orientationDialog.setTitle(R.string.right_side_up_orientation);
                orientationDialog.setCancelable(false);
                return orientationDialog;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    /**
     * Drawing surface backed by an offscreen bitmap. Finished strokes are painted into mBitmap
     * through mCanvas. The stroke in progress lives in mPath and is drawn over the bitmap in
     * onDraw until touch_up commits it.
     */
    public class PaintView extends View {
        /**
         * Moves shorter than 4 pixels on both axes are ignored, which limits how many curve
         * segments a slow drag adds.
         */
        private static final float TOUCH_TOLERANCE = 4;
        private Bitmap mBitmap;
        private Canvas mCanvas;
        private Path mPath;
        private Paint mBitmapPaint;
        private float mX, mY;

        public PaintView(Context c) {
            super(c);
            initialize();
        }

        public PaintView(Context c, AttributeSet s) {
            super(c, s);
            initialize();
        }

        public void initialize() {
            mPath = new Path();
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        }

        /**
         * Chooses the image source, then fits it to the view. A blob of length 1 or less falls
         * back to the external file, which sizes 41, 42 and 43 turn by 90 degrees. A pending
         * rotation is turned and scaled to the view; otherwise the image is stretched to width by
         * height. In landscape it is drawn into a portrait frame and turned by -90 degrees.
         */
        public void loadCanvas() {
            Bitmap b;
            if (mblob.length <= 1) {
                b = BitmapFactory.decodeFile(new File(WhiteboardUtils.getExternalDir(), mpath).getPath());
                if (wsize == 41 || wsize == 42 || wsize == 43) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                }
            } else {
                b = BitmapFactory.decodeByteArray(mblob, 0, mblob.length);
            }
            Matrix m = new Matrix();
            Bitmap bitmap;
            Canvas canvas;
            // rotated comes from a retained drawing or from markerToggleDir; it is cleared below,
            // so later loads use the ORIENTATION branches.
            if (rotated == 2) {
                m.preRotate(-90);
                bitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                bitmap = Bitmap.createScaledBitmap(bitmap, view.getWidth(), view.getHeight(), true);
                canvas = new Canvas(bitmap);
            } else if (rotated == 1) {
                m.preRotate(90);
                bitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                bitmap = Bitmap.createScaledBitmap(bitmap, view.getWidth(), view.getHeight(), true);
                canvas = new Canvas(bitmap);
            } else if (ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
                Drawable d = new BitmapDrawable(b);
                bitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
                d.setBounds(0, 0, height, width);
                d.draw(canvas);
                m.preRotate(-90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                canvas = new Canvas(bitmap);
            } else {
                Drawable d = new BitmapDrawable(b);
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
                d.setBounds(0, 0, width, height);
                d.draw(canvas);
            }
            rotated = -1;
            mBitmap = bitmap;
            mCanvas = canvas;
            invalidate();
        }

        /**
         * Records the new size in the static width and height before loading, because clear and
         * loadCanvas size their bitmaps from those fields.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            width = view.getWidth();
            height = view.getHeight();
            if (mblob.length > 5 || WhiteboardUtils.isFile(mpath)) {
                loadCanvas();
            } else {
                clear();
            }
        }

        /**
         * Nothing is drawn until the backing bitmap exists.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            if (mBitmap != null) {
                canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
                canvas.drawPath(mPath, mPaint);
            }
        }

        /**
         * Draws a filled dot at the touch point so that a tap with no movement still leaves a
         * mark. Its radius uses integer division, so size 5 gives radius 2. It also marks the
         * canvas as changed.
         */
        private void touch_start(float x, float y) {
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
            // Begins any stroke with real contact/connection
            mCanvas.drawCircle(x, y, markerSize / 2, startPaint);
            EDIT = true;
        }

        /**
         * Adds a quadratic segment to the midpoint between the last and new points, which smooths
         * the line; from (10,10) to (20,10) the segment ends at (15,10).
         */
        private void touch_move(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                mX = x;
                mY = y;
            }
        }

        /**
         * Ends the path at the last accepted point, paints it into the bitmap, and resets it so
         * onDraw stops drawing it on top.
         */
        private void touch_up() {
            mPath.lineTo(mX, mY);
            mCanvas.drawPath(mPath, mPaint);
            mPath.reset();
        }

        /**
         * Returning true keeps this view receiving the MOVE and UP events of each gesture.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    break;
            }

            return true;
        }

        /**
         * Replaces the backing bitmap with a fully transparent one of the recorded size, so only
         * the view's background colour shows; this counts as an edit.
         */
        public void clear() {
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
            invalidate();
            EDIT = true;
        }

        public void open() {
            loadCanvas();
            invalidate();
            EDIT = true;
        }
    }

    /**
     * Background version of save(). It works on a bitmap captured when the thread was created and
     * posts the new file name and blob to a handler on the main thread. The handler updates the
     * lists, clears EDIT, closes the progress dialog and repeats markerToggleDir, which now steps
     * to the next marker.
     */
    private class Save extends Thread {
        Bitmap b;
        int w;
        int h;

        private Save(Bitmap b, int w, int h) {
            this.b = b;
            this.w = w;
            this.h = h;
        }

        public void run() {
            int tempW = w;
            int tempH = h;
            db.open();
            if (mpath.length() > 0) {
                // Delete old file
                WhiteboardUtils.deleteExternalFile(mpath);
                WhiteboardUtils.deleteInternalFile(WhiteboardPaintClassic.this, mpath);
            }
            if (path.length() == 0) {
                DrawBoard board = new DrawBoard(WhiteboardPaintClassic.this, w, h, wsize, boardColor, boardAlpha, borderRadius, null);
                path = board.save(wid, path);
                db.updateBoardPath(wid, path);
            }
            if (bpath.length() == 0) {
                DrawBorder border = new DrawBorder(WhiteboardPaintClassic.this, w, h, wsize, borderColor, borderAlpha, borderRadius, borderThickness);
                bpath = border.save(wid, bpath);
                db.updateBorderPath(wid, bpath);
            }

            // Local copy of the captured bitmap; the steps below replace it with rotated and
            // scaled versions.
            Bitmap b = this.b;

            if (WhiteboardPaintClassic.ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
                Matrix m = new Matrix();
                m.preRotate(90);
                b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] ba = baos.toByteArray();
            db.updateMarkerBlob(mid, ba, System.currentTimeMillis());

            int multiplier = 1;
            if (WhiteboardUtils.isXLargeScreen(WhiteboardPaintClassic.this)) {
                multiplier = 2;
            }

            float newWidth;
            float newHeight;

            if ((wsize != 44 && wsize != 55) || multiplier == 2
                    || link_wid > -1) {
                if (link_wid > -1) {
                    int scaleWidth = tempW * 3 / 4;
                    int scaleHeight = tempH * 3 / 4;
                    scaleWidth = scaleWidth / multiplier;
                    scaleHeight = scaleHeight / multiplier;
                    b = Bitmap.createScaledBitmap(b, scaleWidth, scaleHeight, true);
                } else if (link_wid == -1) {
                    // Get proportion and recalc
                    if (wsize == 11) {
                        newWidth = tempW / 4;
                        newHeight = tempH / 4;
                    } else if (wsize == 12) {
                        newWidth = tempW / 4;
                        newHeight = tempH / 2;
                    } else if (wsize == 14) {
                        newWidth = tempW / 4;
                        newHeight = tempH;
                    } else if (wsize == 21) {
                        newWidth = tempW / 2;
                        newHeight = tempH / 2;
                    } else if (wsize == 22) {
                        newWidth = tempW / 2;
                        newHeight = tempH / 2;
                    } else if (wsize == 23) {
                        newWidth = tempW / 2;
                        newHeight = tempH * 3 / 4;
                    } else if (wsize == 24) {
                        newWidth = tempW / 2;
                        newHeight = tempH;
                    } else if (wsize == 31) {
                        newWidth = tempW / 2;
                        newHeight = tempH * 3 / 4;
                    } else if (wsize == 32) {
                        newWidth = tempW / 2;
                        newHeight = tempH * 3 / 4;
                    } else if (wsize == 33) {
                        newWidth = tempW / 2;
                        newHeight = tempH * 3 / 4;
                    } else if (wsize == 41) {
                        newWidth = tempW / 2;
                        newHeight = tempH;
                    } else if (wsize == 42) {
                        float s = (float) tempW / (float) tempH;
                        newWidth = tempW * s;
                        newHeight = tempH * s;
                    } else if (wsize == 43) {
                        newWidth = tempW;
                        newHeight = tempH * 3 / 4;
                    } else {
                        newWidth = tempW;
                        newHeight = tempH;
                    }
                    float scaleWidth = newWidth / tempW / multiplier;
                    float scaleHeight = newHeight / tempH / multiplier;
                    // CREATE A MATRIX FOR THE MANIPULATION
                    Matrix matrix = new Matrix();
                    // RESIZE THE BIT MAP
                    matrix.postScale(scaleWidth, scaleHeight);
                    // "RECREATE" THE NEW BITMAP
                    b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                }
            }

            // 1: Portrait Layout
            // 2: Landscape Layout
            // 3: Device Dependent Layout
            if (orientation == Configuration.ORIENTATION_LANDSCAPE ||
                    (orientation == Configuration.ORIENTATION_SQUARE &&
                            WhiteboardPaintClassic.ORIENTATION == Configuration.ORIENTATION_LANDSCAPE)) {
                Matrix matrix = new Matrix();
                matrix.postRotate(-90);
                b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
            }

            String file = "Marker-" + wid_use + "-" + mid + "-" + System.currentTimeMillis() + ".png";
            try {
                FileOutputStream eos = new FileOutputStream(new File(WhiteboardUtils.getExternalDir(), file));
                if (eos != null) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, eos);
                    eos.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "Marker (external): " + e.toString());
            }
            if (!WhiteboardUtils.getExternalState()) {
                try {
                    FileOutputStream ios = openFileOutput(file, MODE_WORLD_READABLE);
                    b.compress(Bitmap.CompressFormat.PNG, 100, ios);
                    ios.close();
                } catch (Exception e) {
                    Log.e(TAG, "Marker (internal): " + e.toString());
                }
            }
            db.updateMarkerPath(mid, file);
            db.close();

            // The new file name and blob travel in a Bundle so the list updates happen on the main
            // thread rather than on this worker thread.
            Bundle bundle = new Bundle();
            bundle.putString("file", file);
            bundle.putByteArray("ba", ba);
            Message msg = new Message();
            msg.setData(bundle);
            handler.sendMessage(msg);
        }

        /**
         * Created in the field initialiser while Save is constructed on the main thread in
         * save_thread, so handleMessage runs on the UI thread.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                String file = bundle.getString("file");
                byte[] ba = bundle.getByteArray("ba");

                if (!isFinishing()) {
                    mpath_list.set(CURRENT, file);
                    mblob_list.set(CURRENT, ba);
                }

                EDIT = false;

                progDialog.dismiss();

                // EDIT was cleared just above, so this call steps CURRENT in toggle_dir and loads
                // the next marker instead of saving again.
                markerToggleDir();
            }
        };
    }
}
