/*
 * Hosts a finger-drawing board for one app widget. onCreate reads the widget's settings row and
 * link preferences, picks whose markers to use (this widget's or a linked widget's), and selects
 * the active marker. loadMarker then fills three parallel lists of marker ids, file names and PNG
 * blobs on a background thread and posts back to the UI thread. The inner PaintView draws strokes
 * into an off-screen bitmap. save, or the Save thread, turns that bitmap into a stored full-size
 * blob plus a resized file for the widget. Shared fields such as CURRENT, EDIT, mid, mpath and
 * mblob tie the menu, drawer, marker arrows and dialogs together, and finishing the activity
 * autosaves and refreshes the widgets.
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
 * Implements OnColorChangedListener so the ColorPickerDialog opened from the menu reports back
 * through colorChanged.
 */
public class WhiteboardPaintClassicTrans extends Activity implements ColorPickerDialog.OnColorChangedListener {

	//Used to root all debug statements to tag
	final static String TAG = "WhiteboardPaint";	

	//Menu & Dialog constants
	private static final int MARKER_MENU_ID = Menu.FIRST;
	private static final int COLOR_MENU_ID = Menu.FIRST + 1;
	private static final int CLEAR_MENU_ID = Menu.FIRST + 2;
	private static final int ERASE_MENU_ID = Menu.FIRST + 3;
	private static final int UNDO_MENU_ID = Menu.FIRST + 4;
	private static final int TOGGLE_MENU_ID = Menu.FIRST + 5;
	private static final int DRAWER_MENU_ID = Menu.FIRST + 6;

	/**
	 * Dialog ids are passed to showDialog and matched in onCreateDialog; an id without a case
	 * there falls to its default branch and yields null.
	 */
	static final int SAVE_DIALOG_ID = 1;
	static final int SHARE_DIALOG_ID = 2;
	static final int DATE_DIALOG_ID = 3;
	static final int TIME_DIALOG_ID = 4;
	static final int ARCHIVE_OPEN_DIALOG_ID = 5;
	static final int ARCHIVE_SAVE_DIALOG_ID = 6;
	static final int LINK_PENDING_DIALOG_ID = 7;
	static final int LINK_CONFIRMED_DIALOG_ID = 8;
	static final int PREDEFINED_DIALOG_ID = 9;
	static final int ORIENTATION_DIALOG_ID = 10;

	//Only used for updating change log
	static final int UPDATE_DIALOG_ID = 0;

	//Request codes
	static final int CONFIG_REQUEST_CODE = 500;
	/**
	 * Request codes are passed to startActivityForResult and matched in onActivityResult, which
	 * decides how the board reloads after each child activity returns.
	 */
	static final int MARKER_LIST_REQUEST_CODE = 501;
	static final int ARCHIVE_REQUEST_CODE = 1234 + 2;
	static final int AUDIO_REQUEST_CODE = 1234 + 1;
	static final int LINK_REQUEST_CODE = 1234 + 3;

	static final int RADIUS = 15;

	SharedPreferences settings;

	//appWidget variables
	private int wid;					//appWidget Id
	private int wsize;					//appWidget size
	/**
	 * Starts equal to wid and switches to link_wid in onCreate when this board is the non-primary
	 * side of a confirmed link, so markers are then read and saved under the linked widget's id.
	 */
	private int wid_use;				//appWidget Id associated with active Marker
	/**
	 * A value of -1 means not linked; these three fields mirror the LINK_WID_, LINK_WSIZE_ and
	 * LINK_PRIMARY_ preferences keyed by this widget's id.
	 */
	private int link_wid;				//Linked appWidget Id
	private int link_wsize;				//Linked appWidget size
	private boolean link_primary = false; 		//Is primary for link

	//Background variables
	private int boardColor;				//Board color
	private int boardAlpha;				//Board transparency

	//Border variables
	private int borderColor;			//Border color
	private int borderAlpha;			//Border transparency
	private int borderRadius;			//Border radius
	private int borderThickness;		//Border thickness

	//Marker variables
	private int mid;					//Active Marker id
	/**
	 * Static, so every instance of this activity shares it; loadMarker resets it to the list size,
	 * and markerToggleDir wraps the static CURRENT index within 0 to MARKER_COUNT - 1.
	 */
	private static int MARKER_COUNT;	//Number of Markers
	/**
	 * mid_list, mpath_list and mblob_list are parallel: one index describes one marker, and
	 * CURRENT indexes all three at once.
	 */
	private List<Integer> mid_list;		//List of all Marker ids
	private List<String> mpath_list;	//List of all Marker paths (String)
	private List<byte[]> mblob_list;	//List of all Marker paths (byte[])
	private String mpath;				//Marker path (String)
	/**
	 * A blob of 1 byte or fewer makes loadCanvas decode the file named by mpath instead;
	 * onSizeChanged and updateMarker treat 5 bytes or fewer, with no file, as an empty marker.
	 */
	private byte[] mblob;				//Marker path (byte[])

	private int markerColor;			//Marker color
	private int markerSize;				//Marker thickness
	private int erase_size;				//Erase thickness

	private boolean erase = false;		//Is erase enabled

	private Paint mPaint;				//Used for drawing lines 
	private Paint startPaint;			//Used for drawing circles

	/**
	 * -1 means unset and triggers the orientation dialog; otherwise it holds a Configuration
	 * orientation constant that save uses to decide whether to turn the widget image by -90
	 * degrees.
	 */
	private int orientation;			//Marker orientation (just set - default)

	//Progress dialog while saving
	private ProgressDialog progDialog;

	//Canvas dimensions
	private static int height;
	private static int width;

	/**
	 * 0 moves to the previous marker and 1 to the next one when markerToggleDir runs.
	 */
	private int toggle_dir = 0;				//Marker toggle direction

	//Index of the active Marker
	private static int CURRENT;

	//Use for rotated Marker openings (on site - session)
	private int rotated = -1;

	//Findview variables
	private PaintView view;	
	private ImageView rounded_corners;
	private ImageView marker_left;
	private ImageView marker_right;
	private Button toggleButtonRight;
	private Button saveLeft;

	//Rotated - boolean flag
	private boolean LOAD_ROTATING_FLAG = false;

	private String path;				//Board path
	private String bpath;				//Border path

	/**
	 * Set only when switching to the text activity; onDestroy then skips changePref and the widget
	 * refresh.
	 */
	private boolean toggle = false;		//Toggle text <---> draw
	/**
	 * Once set, onDestroy skips the autosave, because an early error leaves the view and the
	 * marker lists unbuilt.
	 */
	private boolean ERROR = false;		//Critical error

	private int displayMToggle;			//Whether to display the Marker toggle
	/**
	 * 0 hides the save button, 1 finishes on tap, 2 finishes on long press and saves on tap; any
	 * other value saves on tap.
	 */
	private int saveButton;				//Determine what save button does
	/**
	 * A value of 1 gives a transparent board when global edit is not active; the same test picks
	 * the transparent text activity.
	 */
	private int transparentEdit;		//Use transparent edit

	//Global Edit (extra)
	private int globalBackground;		//Background for global edit
	private int globalHide;				//Hide notification

	//Preference
	private int pref;

	//ColorPickerDialog for choosing colors
	ColorPickerDialog cpd;
	//Slidingdrawer
	SlidingDrawer slidingDrawer;

	//Determine if Global Edit is active
	private boolean globalEditActive; 	//If user is currently using global edit
	/**
	 * Mirrors the GLOBAL_EDIT_ preference for this widget and is set by globalEditButton and
	 * globalEditToggle, while globalEditActive comes from the launching intent.
	 */
	private boolean globalEditEnabled;  

	//Boolean values
	private boolean EDIT = false;

	//Database
	private WhiteboardDb db;

	//Current screen orientation
	private static int ORIENTATION;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The steps below run in order: settings row, link resolution (which may change wid_use),
		// marker selection, retained rotation data, loadMarker, then the layout, so mpath and
		// mblob are set before PaintView's onSizeChanged reads them.
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Without extras there is no widget id to load, so the board shows an error and closes
		// before touching the database.
		if (extras == null) {
			Toast.makeText(this, R.string.error_opening, Toast.LENGTH_LONG).show();	
			ERROR = true;
			finish();
			return;
		}

		// extras is only read once the check above has found it present.
		wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		wsize = extras.getInt("com.pelritix.whiteboardpro.wsize");
		boolean launching = extras.getBoolean("com.pelritix.whiteboardpro.launching", false);
		globalEditActive = extras.getBoolean("com.pelritix.whiteboardpro.globalEdit", false);

		settings = getSharedPreferences("WhiteboardPro", 0);

		db = new WhiteboardDb(this);
		db.open();

		Cursor c = db.fetchNote(wid);
		c.moveToFirst();

		// An empty result means no settings row exists for this widget; errorToast sets ERROR and
		// finishes, and the whole setup in the else branch is skipped.
		if (c.getCount() == 0) { //Something went wrong - should automatically populate database for wid
			errorToast("P1");
		} else {

			//Establish references from database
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
			// Stored as an absolute value, so a negative column value is handed to the text
			// activity as positive through launchText.
			pref = Math.abs(c.getInt(c.getColumnIndexOrThrow("preference")));	

			c.close();

			// Records the size this launch arrived with under the widget's row.
			db.updateWsize(wid, wsize);

			//If using launch and using Hidden Icon option
			if (launching && transparentEdit == 1) {
				WhiteboardUtils.hideWidget(this, wid, wsize);
			}


			wid_use = wid; //Update class variable

			//Link section

			link_wid = settings.getInt("LINK_WID_" + wid, -1);
			link_wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
			link_primary = settings.getBoolean("LINK_PRIMARY_" + wid, false);

			//Check if is linked board
			if (link_wid > -1) {

				// confirm stays true only when the link is established; below it decides whether
				// markers come from the linked widget.
				boolean confirm = true;

				SharedPreferences.Editor editor = settings.edit();

				//Check if widget exists
				if (!WhiteboardUtils.widgetExists(this, link_wid)) {
					//set -1
					link_wid = -1;
					link_wsize = 0;
					link_primary = false;

					editor.putInt("LINK_WID_" + wid, link_wid);
					editor.putInt("LINK_WSIZE_" + wid, link_wsize);
					editor.putBoolean("LINK_PRIMARY_" + wid, link_primary);

					confirm = false;

				} else { // wid exists
					// The other side has no recorded size yet. This board writes its own wsize
					// under the linked id's key, which that board later reads as its own
					// link_wsize and so stops showing the pending dialog. It then shows the
					// confirmation once and copies the linked row's body into this widget's row.
					if (settings.getInt("LINK_WSIZE_" + link_wid, 0) == 0) {

						editor.putInt("LINK_WSIZE_" + link_wid, wsize);

						// Seen linked dialog, do not show multiple times
						showDialog(LINK_CONFIRMED_DIALOG_ID);

						c = db.fetchNote(link_wid);
						if (c.getCount() == 0) {
							errorToast("P2");
							return;
						} else {
							db.updateNote(wid, c.getString(c.getColumnIndexOrThrow("body")));
							c.close();
						}

					} else {

						// This side's size was never recorded by the other board, so the link is
						// still pending and confirm is cleared.
						if (link_wsize == 0) {
							showDialog(LINK_PENDING_DIALOG_ID);

							confirm = false;
						}
					}
				}

				// Commits whichever link preference writes were queued on this editor above.
				editor.commit();

				//Set link wid active 
				if (confirm) {
					// A primary board keeps its own markers; a secondary one reads and writes
					// markers under the linked widget's id.
					if (!link_primary) {
						wid_use = link_wid;
					}
				}
			}		

			//Marker loading section

			Cursor cm = db.fetchAllMarker(wid_use);

			MARKER_COUNT = cm.getCount();

			// When no marker exists yet, one is created and seeded with the mpath and mblob read
			// from the settings row, then remembered as the selected marker for this widget.
			if (MARKER_COUNT == 0) {
				//Add row and update mpath/mblob
				mid = (int) db.createMarker(wid_use, getString(R.string.new_marker));

				db.updateMarkerPath(mid, mpath);
				db.updateMarkerBlob(mid, mblob, System.currentTimeMillis());

				//Update preferences
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("MARKER_SELECT_" + wid, mid);
				editor.commit();
			} else {
				cm.close();

				//get marker mid
				cm = db.fetchMarker(settings.getInt("MARKER_SELECT_" + wid, 0));

				// The remembered id may no longer exist; the first marker of wid_use is used
				// instead, and having no marker at all is treated as error P3.
				if (cm.getCount() == 0) { //Could not find mid in database (deleted???)
					cm.close();

					cm = db.fetchAllMarker(wid_use);

					if (cm.getCount() == 0) { //Something went wrong - should automatically populate database for mid
						errorToast("P3");
						return;
					} else {
						cm.moveToFirst();
					}

				}

				//Get most recently selected
				mid = cm.getInt(cm.getColumnIndexOrThrow("_id"));
				mpath = cm.getString(cm.getColumnIndexOrThrow("mpath"));
				mblob = cm.getBlob(cm.getColumnIndexOrThrow("mblob"));
			}

			cm.close();

			db.close();

			// Set Marker rotated variable to rotation of device (needed for savedInstance
			// Set rotated ahead of PaintView, so that it will know how to initially
			// display the PaintView
			Object data = getLastNonConfigurationInstance(); 
			// Non-null only when the activity is recreated after a configuration change. Index 0
			// is the PNG of the unsaved drawing and index 1 the orientation it was drawn in, as
			// packed by onRetainNonConfigurationInstance. LOAD_ROTATING_FLAG stops loadMarker from
			// replacing this blob with the stored one.
			if (data != null) {
				Object[] savedData = (Object[]) data;
				mblob = (byte[]) savedData[0];
				rotated = (Integer) savedData[1];

				LOAD_ROTATING_FLAG = true;
			}


			// Starts the loader thread before the layout exists; its results reach the UI through
			// updateMarker on the UI thread.
			loadMarker();

			setContentView(R.layout.classic_paint_layout);

			view = new PaintView(this);
			rounded_corners = (ImageView) findViewById(R.id.board_rounded_corners);
			toggleButtonRight = (Button) findViewById(R.id.toggleTextRight);
			saveLeft = (Button) findViewById(R.id.saveLeft);
			slidingDrawer = (SlidingDrawer) findViewById(R.id.drawer);

			FrameLayout frame = (FrameLayout) findViewById(R.id.paint);
			// PaintView is added in code, so the overlay views are brought in front of it
			// afterwards to stay above the drawing surface.
			frame.addView(view);
			frame.bringChildToFront(rounded_corners);
			frame.bringChildToFront(toggleButtonRight);
			frame.bringChildToFront(saveLeft);
			frame.bringChildToFront(slidingDrawer);

			//Marker toggle below
			marker_left = (ImageView) findViewById(R.id.marker_left);
			marker_right = (ImageView) findViewById(R.id.marker_right);
			frame.bringChildToFront(marker_left);
			frame.bringChildToFront(marker_right);

			//Get orientation
			ORIENTATION = getResources().getConfiguration().orientation;
			
			// Current orientation (portrait is true portrait)
			WhiteboardUtils.getPortraitDimensions(this);

			// mPaint strokes the live path and the committed lines, while startPaint fills the dot
			// drawn at touch-down, so a tap without movement still leaves a mark.
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);
			mPaint.setColor(markerColor);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeWidth(markerSize);

			startPaint = new Paint();
			startPaint.setAntiAlias(true);
			startPaint.setDither(true);
			startPaint.setColor(markerColor);
			startPaint.setStyle(Paint.Style.FILL);
			startPaint.setStrokeJoin(Paint.Join.ROUND);
			startPaint.setStrokeCap(Paint.Cap.ROUND);
			startPaint.setStrokeWidth(markerSize);

			//If user has not seen change log, added for each update
			if (settings.getInt("update", 52) < 53) {
				showDialog(UPDATE_DIALOG_ID);

				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("update", 53);
				editor.commit();
			}

			// These helpers wire views found above, so they must run after setContentView;
			// setBackground also needs view.
			setToggleButton();
			setSaveButton();
			slidingDrawer();
			setDrawerHandle();
			setBackground();

			// Show orientation dialog, only show if orientation is not specified
			if (orientation == -1 && savedInstanceState == null) {
				showDialog(ORIENTATION_DIALOG_ID); 
			}

		}
	}

	//Needed for traversing orientation changes
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Packs the current drawing as a lossless PNG plus the orientation in effect. It returns
		// null if the bitmap was never created, and onCreate then falls back to the stored marker.
		// An open progress dialog is dismissed here as the activity is torn down.
		Object[] os = null;

		if (view.mBitmap != null) {
			//Needed to remember orientation -> make this non config var
			// Restore blob, and orientation
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			view.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] ba = baos.toByteArray();	
			int rotated = getResources().getConfiguration().orientation;

			os = new Object[] { ba, rotated };

			if (progDialog != null) {
				progDialog.dismiss();
			}
		}

		return os;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt before each display so the erase item's label follows the current
		// erase flag.
		menu.clear();

		menu.add(0, MARKER_MENU_ID, 0, R.string.marker)
		.setShortcut('1', 'm')
		.setIcon(R.drawable.ic_action_add);

		menu.add(0, COLOR_MENU_ID, 0, "Color")
		.setShortcut('2', 'q')
		.setIcon(R.drawable.ic_action_color);

		menu.add(0, CLEAR_MENU_ID, 0, R.string.clear)
		.setShortcut('3', 'c')
		.setIcon(R.drawable.ic_action_clear);

		if (erase) {

			menu.add(0, ERASE_MENU_ID, 0, R.string.erase_on)
			.setShortcut('4', 'e')
			.setIcon(R.drawable.ic_action_erase);

		} else {

			menu.add(0, ERASE_MENU_ID, 0, R.string.erase_off)
			.setShortcut('4', 'e')
			.setIcon(R.drawable.ic_action_erase);

		}

		menu.add(0, UNDO_MENU_ID, 0, R.string.undo)
		.setShortcut('5', 'u')
		.setIcon(R.drawable.ic_action_undo);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu action first restores the paint; setErase then reapplies either the marker or
		// the eraser settings, so the paint matches the erase flag before the chosen action runs.
		mPaint.setXfermode(null);
		mPaint.setAlpha(0xFF);
		setErase();

		switch (item.getItemId()) {
		case MARKER_MENU_ID:

			// An empty mpath means the marker has never been written to a file, so it is saved
			// without asking before the list opens. Otherwise unsaved edits (EDIT) go through the
			// save prompt first.
			if (mpath.length() == 0) { //Temporary Marker
				//Automatically save
				save();
				//Open new marker

				openMarkerNotes();
			} else { //Regular Marker

				if (EDIT) { //Currently editing marker
					showDialog(SAVE_DIALOG_ID);
				} else {
					openMarkerNotes();
				}
			}

			return true;
		case COLOR_MENU_ID: //Color picker
			// The get color is not --exactly--, can try 
			// to get exact color from Marker in database
			cpd = new ColorPickerDialog(this, this, mPaint.getColor());
			cpd.show();

			return true;
		case CLEAR_MENU_ID: //Clear
			// Replaces the drawing with an empty bitmap and marks EDIT, so a later marker switch
			// saves the blank state.
			view.clear();
			return true;
		case ERASE_MENU_ID: //Erase
			// Turning erase off is immediate; turning it on first asks for a size through
			// selectErase.
			if (erase) {
				erase = false;
				setErase();
			} else {
				selectErase();
			}

			return true;
		// Undo returns to the current marker's last loaded or saved state: mblob_list at CURRENT
		// holds the blob from loadMarker or from the latest save, and a blob of 1 byte or fewer
		// makes the board clear instead.
		case UNDO_MENU_ID:

			//Find the CURRENT byte array
			byte[] undo = mblob_list.get(CURRENT);

			//Check the saved state has content
			if (undo.length > 1) {
				mblob = undo;

				view.open();
			} else {
				view.clear();
			}

			return true;
		case TOGGLE_MENU_ID: //Toggle between drawing and text
			toggle();

			return true;
		case DRAWER_MENU_ID:
			// Opens the sliding drawer if it is closed and closes it if it is open, with animation
			// either way.
			if (slidingDrawer.isOpened()) {
				slidingDrawer.animateClose();
			} else {
				slidingDrawer.animateOpen();
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		//Configuration
		if (resultCode == RESULT_OK && requestCode == CONFIG_REQUEST_CODE) {
			//If update, persist selected changes
			db.open();

			Cursor c = db.fetchNote(wid);

			//Update colors
			markerColor = c.getInt(c.getColumnIndexOrThrow("mColor"));
			markerSize = c.getInt(c.getColumnIndexOrThrow("mSize"));
			int newBoardColor = c.getInt(c.getColumnIndexOrThrow("bColor"));
			int newBoardAlpha =  c.getInt(c.getColumnIndexOrThrow("bAlpha"));
			borderColor = c.getInt(c.getColumnIndexOrThrow("brColor"));
			borderAlpha =  c.getInt(c.getColumnIndexOrThrow("brDisplay"));

			//BOARD AND BORDER PATHS
			path = c.getString(c.getColumnIndexOrThrow("path"));
			bpath =  c.getString(c.getColumnIndexOrThrow("bpath"));

			//SAVE BUTTON AND DISPLAY M TOGGLE
			saveButton = c.getInt(c.getColumnIndexOrThrow("save_button"));
			displayMToggle = c.getInt(c.getColumnIndexOrThrow("displayMarkerToggle"));

			//HOMESCREEN EDIT
			int transparentEdit = c.getInt(c.getColumnIndexOrThrow("homeScreenEdit"));

			//ORIENTATION
			int orientation = c.getInt(c.getColumnIndexOrThrow("markerOrientation"));

			//GLOBAL GENERAL (preference)
			int globalBackground = c.getInt(c.getColumnIndexOrThrow("globalEditBackground"));

			//GLOBAL HIDE (general)
			int globalHide = c.getInt(c.getColumnIndexOrThrow("globalHideIcon"));

			c.close();
			db.close();

			// Reopen the board if the edit background has changed
			if (transparentEdit != this.transparentEdit || (globalEditActive && globalBackground != this.globalBackground) || !settings.getBoolean("EDIT_MODE_LAYOUT", false)) {
				Toast.makeText(this, R.string.reopen_board, Toast.LENGTH_LONG).show();

				// Only save used changed background
				this.globalBackground = globalBackground;

				finish();
			} else {
				// The notification is refreshed only when global edit is on and the hide setting
				// changed.
				if (globalEditEnabled && globalHide != this.globalHide) {
					WhiteboardUtils.setGlobalEditNotification(this, wid, wsize, globalBackground, globalHide);
				}

				// Only save these variables if marker is not reloaded
				this.globalHide = globalHide;
				this.orientation = orientation;

				// Reset Erase settings
				erase = false;
				setErase();

				setToggleButton();
				setSaveButton();
				setMarkerToggle();
				setDrawerHandle();

				// Marker
				mPaint.setStrokeWidth(markerSize);
				startPaint.setStrokeWidth(markerSize);

				//Board Settings
				boardColor = newBoardColor;
				boardAlpha =  newBoardAlpha;

				setBackground();
			}
		}

		//Marker
		if (requestCode == MARKER_LIST_REQUEST_CODE) {
			if (resultCode == WhiteboardMarkerList.NEW_RESULT) {
				view.clear();
			} else if (resultCode == WhiteboardMarkerList.OPEN_RESULT) {
				// The list activity records its choice under MARKER_SELECT_ for this widget. If
				// that id is in the cached lists, the marker opens at once; otherwise openOnLoad
				// defers opening until loadMarker's thread finishes. EDIT is cleared afterwards
				// because view.open sets it, and a freshly opened marker has no unsaved strokes.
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

			// Runs for every result from the marker list, so marker counts, names and blobs are
			// refreshed after additions or deletions.
			loadMarker();
		} else if (requestCode == ARCHIVE_REQUEST_CODE) {
			// Whatever the archive returned, the lists are reloaded and the selected marker is
			// opened once loading ends.
			openOnLoad = true;
			loadMarker();

			// The board is opened by updateMarker once the loader thread has assigned mblob.
		} else if (requestCode == LINK_REQUEST_CODE) {
			// Acts only when the stored link id differs from the current one. Linking to another
			// widget just refreshes the link fields, while unlinking returns to this widget's own
			// markers and reloads them.
			int temp = settings.getInt("LINK_WID_" + wid, -1);

			//Check to see if unlinked
			if (temp != link_wid) {
				link_wid = temp;
				link_wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
				link_primary = settings.getBoolean("LINK_PRIMARY_" + wid, false);

				//Is unlinked
				if (link_wid == -1) {
					wid_use = wid;

					openOnLoad = true;
					loadMarker();

					// Same as above, the board is opened by updateMarker after the loader thread.
				}
			}
		}
	}

	@Override
	protected void onDestroy() {

		// Only a real finish that got past setup autosaves. When linked and the other board is
		// shown, the current marker id is also stored as that widget's selection, so both display
		// the same marker.
		super.onDestroy();

		//Only save if is finishing
		if (isFinishing() && !ERROR) {
			save(); //Autosave - single

			//Add the linked marker as active marker
			if (link_wid > -1) {
				if (link_wsize != 0) { //Do not save if Widget will not be displayed
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("MARKER_SELECT_" + link_wid, mid);
					editor.commit();
				}
			}

			// When switching to the text view, the preference change and widget redraw are
			// skipped; otherwise pref is set to 1, and this widget and a shown linked widget are
			// redrawn.
			if (!toggle) { //Only change preference is not a toggle
				changePref();

				//Update widgets
				WhiteboardUtils.updateWidgets(this, wid, wsize);

				//Update widgets
				if (link_wid > -1) {
					if (link_wsize != 0) { //Not disabled
						WhiteboardUtils.updateWidgets(this, link_wid, link_wsize);
					}
				}
			}
		}
	}

	//Shows an error and closes the board
	private void errorToast(String n) {
		// n is a short code shown in the toast; ERROR is set before finish so onDestroy does not
		// save.
		Toast.makeText(this, "Error " + n + " - Email developer if continues", Toast.LENGTH_LONG).show();
		ERROR = true;

		finish();
	}

	private void setBackground() {

		// && binds tighter than ||, so this reads (transparentEdit == 1 && !globalEditActive) ||
		// (globalEditActive && globalBackground == 0). 0x0000000 has zero alpha, so the view is
		// see-through and the rounded-corner overlay is hidden. launchText uses the same test.
		if (transparentEdit == 1 && !globalEditActive || globalEditActive && globalBackground == 0) {
			view.setBackgroundColor(0x0000000);
			rounded_corners.setVisibility(View.GONE);
		} else {
			view.setBackgroundColor(boardColor);

			rounded_corners.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void colorChanged(int color, boolean pre) {

		// pre false is a custom color: it is stored in the widget's row and erase is switched off
		// so both paints take it. pre true opens the predefined list and closes the picker.
		if (!pre) {
			markerColor = color;

			db.open();		
			db.updateMarkerColor(wid, markerColor);
			db.close();

			erase = false;
			setErase();

		} else { //Predefined colors
			showDialog(PREDEFINED_DIALOG_ID);

			if (cpd != null) {
				cpd.dismiss();
			}
		}
	}

	public void launchText() {
		Intent i;

		// Picks the transparent text activity under the same condition as setBackground and passes
		// the widget id, size, preference and global edit state on.
		if (transparentEdit == 1 && !globalEditActive || globalEditActive && globalBackground == 0) { //Using transparent background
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

	private void launchConfig() {
		Intent i = new Intent(this, Configure.class);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		i.putExtra("com.pelritix.whiteboardpro.wsize", wsize);
		// Source 1 marks the launch from this board; the result comes back under
		// CONFIG_REQUEST_CODE.
		i.putExtra("com.pelritix.whiteboardpro.source", 1); //Open from whiteboard paint

		startActivityForResult(i, CONFIG_REQUEST_CODE);
	}

	private void launchRecord() {

		// Recording starts only when WhiteboardUtils reports external storage available; otherwise
		// a toast explains why nothing happens.
		if (WhiteboardUtils.getExternalState()) {
			Intent audio = new Intent(this, DialogActivity.class);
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

	private void toggle() {
		// Order matters: toggle is set before finish, so onDestroy skips changePref and the widget
		// refresh, and the text activity starts before this one ends.
		setToggle();
		launchText();
		setResult(RESULT_OK);
		finish();
	}

	private void setToggleButton() {

		toggleButtonRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				toggle();
			}
		});

		toggleButtonRight.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				// A long press on the toggle button opens the options menu.
				openOptionsMenu();
				return true;
			}
		});

	}

	private void setSaveButton() {

		// Mode 0 only hides the button; the listeners are still attached.
		if (saveButton == 0) { //Hide
			saveLeft.setVisibility(View.GONE);
		}

		saveLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (saveButton == 1) {

					finish(); //Single button

				} else { //Double tap or Long tap

					save();	
					// A duration of 0 equals Toast.LENGTH_SHORT.
					Toast.makeText(WhiteboardPaintClassicTrans.this, R.string.saved, 0).show();

				}

			}
		});

		saveLeft.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				boolean r = false;

				// Returning false leaves the long press unconsumed, so outside mode 2 it falls
				// through to the tap action.
				if (saveButton == 2) { //Long tap
					finish();
					r = true;
				}

				return r;
			}
		});

	}

	private void selectErase() {

		// Items appear as thick, medium and thin; their positions map to the erase sizes set in
		// the click handler.
		final DialogItem[] items = {new DialogItem(getString(R.string.thickErase), R.drawable.ic_dialog_erase_thick),
				new DialogItem(getString(R.string.mediumErase), R.drawable.ic_dialog_erase_medium),
				new DialogItem(getString(R.string.thinErase), R.drawable.ic_dialog_erase_thin)};

		ListAdapter adapter = new ArrayAdapter<DialogItem>(this, 
				android.R.layout.select_dialog_item, 
				android.R.id.text1, 
				items){
			public View getView(int position, View convertView, ViewGroup parent) {
				//User super class to create the View
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView)v.findViewById(android.R.id.text1);

				//Put the image on the TextView
				tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);

				//Add margin between image and text (support various screen densities)
				int dp10 = (int) (10 * getResources().getDisplayMetrics().density + 0.5f);
				tv.setCompoundDrawablePadding(dp10);

				return v;
			}
		};

		AlertDialog alert = new AlertDialog.Builder(this)
		.setTitle(R.string.selectErase)
		.setIcon(R.drawable.ic_menu_erase)
		.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				// Positions 0, 1 and 2 map to erase widths of 30, 20 and 10 pixels.
				if (item == 0) {
					erase_size = 30;
				} else if (item == 1) {
					erase_size = 20;
				} else {
					erase_size = 10;
				}

				erase = true;
				setErase();
			}
		}).create();

		alert.show();
	}

	private void setErase() {

		// Erasing uses PorterDuff CLEAR, which makes covered pixels of the bitmap transparent
		// whatever the color, with square caps; turning it off restores markerColor, markerSize
		// and round caps. Both paints change together so the touch-down dot matches the stroke.
		if (erase) {
			mPaint.setColor(0);
			mPaint.setStrokeWidth(erase_size);
			mPaint.setStrokeCap(Paint.Cap.SQUARE);
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

			startPaint.setColor(0);
			startPaint.setStrokeWidth(erase_size);
			startPaint.setStrokeCap(Paint.Cap.SQUARE);
			startPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		} else {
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

	private void changePref() {
		//Set the primary preferences to whiteboard paint (classic), it is saving
		db.open();
		// Stores preference 1 for this widget and refreshes the global edit notification when
		// global edit is on.
		db.updatePref(wid, 1);
		db.close();

		if (globalEditEnabled) {
			WhiteboardUtils.setGlobalEditNotification(this, wid, wsize, globalBackground, globalHide);
		}
	}

	private void openMarkerNotes() {
		// Passes both wid and wid_use so the list works on the linked widget's markers when
		// linked. The arrows stay hidden until updateMarker calls setMarkerToggle again.
		Intent wml = new Intent(this, WhiteboardMarkerList.class);
		wml.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		wml.putExtra("com.pelritix.whiteboardpro.wid_use", wid_use);
		wml.putExtra("com.pelritix.whiteboardpro.boardColor", boardColor);
		wml.putExtra("com.pelritix.whiteboardpro.openMarker", mid);
		startActivityForResult(wml, MARKER_LIST_REQUEST_CODE);

		//Hide the Marker toggle
		marker_left.setVisibility(View.GONE);
		marker_right.setVisibility(View.GONE);
	}

	/**
	 * Saves the current marker synchronously on the calling thread. It removes the old marker
	 * file, creates board and border images only if none exist yet, stores a full-size PNG blob,
	 * then writes a resized copy as a new timestamped file and records that name. The cached lists
	 * are updated only while the activity stays alive.
	 */
	@SuppressWarnings("deprecation")
	private void save() {
		// CREATE A FILE INSTEAD OF SAVING BITMAP
		int w = settings.getInt("Width", 0);
		int h = settings.getInt("Height", 0);

		int tempW = w;
		int tempH = h;

		db.open();

		//Delete old canvas drawing (to replace with new)
		if (mpath.length() > 0) {
			WhiteboardUtils.deleteExternalFile(mpath);
			WhiteboardUtils.deleteInternalFile(this, mpath);
		}

		// Only drawn when the board has no path yet
		//BOARD
		if (path.length() == 0) {
			DrawBoard board = new DrawBoard(this, w, h, wsize, boardColor, boardAlpha, borderRadius, null);
			path = board.save(wid, path);

			db.updateBoardPath(wid, path);

		}

		//BORDER
		if (bpath.length() == 0)  {
			DrawBorder border = new DrawBorder(this, w, h, wsize, borderColor, borderAlpha, borderRadius, borderThickness);
			bpath = border.save(wid, bpath);

			db.updateBorderPath(wid, bpath);
		}

		//Rotate before adding to byte[]

		Bitmap b = view.mBitmap;			
		// In landscape the view bitmap is turned 90 degrees so the stored blob keeps portrait
		// layout; loadCanvas turns it back by -90.
		if (ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
			Matrix m = new Matrix();
			m.preRotate(90);
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
		}

		//UPDATE BYTE
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] ba = baos.toByteArray();	

		//Update uses mid
		db.updateMarkerBlob(mid, ba, System.currentTimeMillis());


		//Tablet downsize
		int multiplier = 1;
		//Make it smaller
		if (WhiteboardUtils.isXLargeScreen(this)) {
			// On extra-large screens the multiplier of 2 halves both scale factors below.
			multiplier = 2;
		}

		// Unlinked boards are scaled to the widget size, except sizes 44 and 55, which stay full
		// size unless the screen is extra large. Linked boards always use 3/4 of the stored size.
		if (((wsize != 44 && wsize != 55) || multiplier == 2) && link_wid == -1) { // Downsize to the widget size

			float newWidth;
			float newHeight;

			// The divisions run in int arithmetic before becoming floats: with Width 480 and
			// Height 800, size 21 gives 240 x 400, so scale factors 0.5 and 0.5, while size 12
			// gives 120 x 400, so 0.25 and 0.5.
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
				newHeight = tempH * 3/4;
			} else if (wsize == 24) {
				newWidth = tempW / 2;
				newHeight = tempH;
			} else if (wsize == 31) {
				newWidth = tempW / 2;
				newHeight = tempH * 3/4;
			} else if (wsize == 32) {
				newWidth = tempW / 2;
				newHeight = tempH * 3/4;
			} else if (wsize == 33) {
				newWidth = tempW / 2;
				newHeight = tempH * 3/4;
			} else if (wsize == 41) {
				newWidth = tempW / 2;
				newHeight = tempH;
			} else if (wsize == 42) {
				// For size 42 the scale is the width-to-height ratio: with 480 x 800 it is 0.6, so
				// newWidth is 288, newHeight is 480, and both scale factors come out at 0.6.
				float scale = (float) tempW / (float) tempH;

				newWidth = tempW * scale;
				newHeight = tempH * scale;
			} else if (wsize == 43) {
				newWidth = tempW;
				newHeight = tempH * 3/4;
			} else { //Large, default
				newWidth = tempW;
				newHeight = tempH;
			}

			// Factors are taken against the stored Width and Height and applied to the bitmap's
			// own size. Size 21 on an extra-large screen gives 0.5 / 2 = 0.25 on each axis.
			float scaleWidth = newWidth / (float) tempW / multiplier;
			float scaleHeight = newHeight / (float) tempH / multiplier;

			// Create a Matrix for scaling and add the scaling you want here
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);

			// Create the scaled bitmap
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);	            

			int intWidth = (int) newWidth;
			int intHeight = (int) newHeight;
		} else if (link_wid > -1) { // Linked boards use 3/4 of the full size
			// With 480 x 800 a linked board gets 360 x 600, or 180 x 300 on an extra-large screen.
			int scaleWidth = tempW * 3/4 / multiplier;
			int scaleHeight = tempH * 3/4 / multiplier;

			b = Bitmap.createScaledBitmap(b, scaleWidth, scaleHeight, true);
		}

		//Reverse turned bitmap
		if ((orientation == Configuration.ORIENTATION_LANDSCAPE) ||
				((orientation == Configuration.ORIENTATION_SQUARE) && (ORIENTATION == Configuration.ORIENTATION_LANDSCAPE))) {
			// The widget copy is turned -90 degrees when the marker orientation is landscape, or
			// when it is the auto (SQUARE) choice and the device is currently in landscape.
			Matrix matrix = new Matrix();
			matrix.postRotate(-90);

			// Create the rotated bitmap
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);	
		} 

		//UPDATE PATH (external)
		//Save bitmap
		String file = "Marker" 
				+ "-" + wid_use + "-" + mid + "-" +  System.currentTimeMillis() + ".png";

		//file available for this opening session
		try {
			//Create a new file that points to the SD card directory
			File ff = new File(WhiteboardUtils.getExternalDir(), file);

			// A failed external write is only logged; the new name is still recorded below.
			FileOutputStream eos = new FileOutputStream(ff);

			if (eos != null) {
				b.compress(Bitmap.CompressFormat.PNG, 100, eos);
				eos.close();
				eos = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "Marker (external): " + e.toString()); 
		}

		// Fall back to internal storage when there is no external storage
		if (!WhiteboardUtils.getExternalState()) {
			try {
				FileOutputStream ios = openFileOutput(file, Context.MODE_WORLD_READABLE);

				b.compress(Bitmap.CompressFormat.PNG, 100, ios);

				ios.close();
				ios = null;
			} catch (Exception e) {
				Log.e(TAG, "Marker (internal): " + e.toString());
			}
		}

		db.updateMarkerPath(mid, file);
		db.close();

		// While finishing, the cached lists are left alone; otherwise they are refreshed so undo
		// and marker switching see the saved state.
		if (!isFinishing()) {
			mpath_list.set(CURRENT, file);
			mblob_list.set(CURRENT, ba);
		}
	}

	/**
	 * Takes the current bitmap reference and the stored Width and Height, then runs the same
	 * pipeline as save on a Save thread. The caller markerToggleDir has already shown progDialog,
	 * which the thread's handler dismisses.
	 */
	private void save_thread() {
		// CREATE A FILE INSTEAD OF SAVING BITMAP
		int w = settings.getInt("Width", 0);
		int h = settings.getInt("Height", 0);

		Save s = new Save(view.mBitmap, w, h);

		s.start();
	}

	/**
	 * Background version of save. Its results go back through a Handler, so the list updates and
	 * UI calls run on the thread that built the Save.
	 */
	private class Save extends Thread {

		Bitmap b;
		int w; //Widget width (portrait)
		int h; //Widget height (portrait)

		private Save(Bitmap b, int w, int h) {

			this.b = b;
			this.w = w;
			this.h = h;

		}

		public void run() {
			int tempW = w;
			int tempH = h;

			db.open();

			//Delete old canvas drawing (to replace with new)
			if (mpath.length() > 0) {
				WhiteboardUtils.deleteExternalFile(mpath);
				WhiteboardUtils.deleteInternalFile(WhiteboardPaintClassicTrans.this, mpath);
			}

			// Only drawn when the board has no path yet
			//BOARD
			if (path.length() == 0) {
				DrawBoard board = new DrawBoard(WhiteboardPaintClassicTrans.this, w, h, wsize, boardColor, boardAlpha, borderRadius, null);
				path = board.save(wid, path);

				db.updateBoardPath(wid, path);

			}

			//BORDER
			if (bpath.length() == 0)  {
				DrawBorder border = new DrawBorder(WhiteboardPaintClassicTrans.this, w, h, wsize, borderColor, borderAlpha, borderRadius, borderThickness);
				bpath = border.save(wid, bpath);

				db.updateBorderPath(wid, bpath);
			}

			//Rotate before adding to byte[]

			Bitmap b = this.b;
			if (ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
				Matrix m = new Matrix();
				m.preRotate(90);
				b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
			}

			//UPDATE BYTE
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			b.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] ba = baos.toByteArray();	

			//Update uses mid
			db.updateMarkerBlob(mid, ba, System.currentTimeMillis());


			//Tablet downsize
			int multiplier = 1;
			//Make it smaller
			if (WhiteboardUtils.isXLargeScreen(WhiteboardPaintClassicTrans.this)) {
				multiplier = 2;
			}

			if (((wsize != 44 && wsize != 55) || multiplier == 2) && link_wid == -1) { // Downsize to the widget size

				float newWidth;
				float newHeight;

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
					newHeight = tempH * 3/4;
				} else if (wsize == 24) {
					newWidth = tempW / 2;
					newHeight = tempH;
				} else if (wsize == 31) {
					newWidth = tempW / 2;
					newHeight = tempH * 3/4;
				} else if (wsize == 32) {
					newWidth = tempW / 2;
					newHeight = tempH * 3/4;
				} else if (wsize == 33) {
					newWidth = tempW / 2;
					newHeight = tempH * 3/4;
				} else if (wsize == 41) {
					newWidth = tempW / 2;
					newHeight = tempH;
				} else if (wsize == 42) {
					float scale = (float) tempW / (float) tempH;

					newWidth = tempW * scale;
					newHeight = tempH * scale;
				} else if (wsize == 43) {
					newWidth = tempW;
					newHeight = tempH * 3/4;
				} else { //Large, default
					newWidth = tempW;
					newHeight = tempH;
				}

				float scaleWidth = newWidth / (float) tempW / multiplier;
				float scaleHeight = newHeight / (float) tempH / multiplier;

				// Create a Matrix for scaling and add the scaling you want here
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);

				// Create the scaled bitmap
				b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);	            

				int intWidth = (int) newWidth;
				int intHeight = (int) newHeight;
			} else if (link_wid > -1) { // Linked boards use 3/4 of the full size
				int scaleWidth = tempW * 3/4 / multiplier;
				int scaleHeight = tempH * 3/4 / multiplier;

				b = Bitmap.createScaledBitmap(b, scaleWidth, scaleHeight, true);
			}

			//Reverse turned bitmap
			if ((orientation == Configuration.ORIENTATION_LANDSCAPE) ||
					((orientation == Configuration.ORIENTATION_SQUARE) && (ORIENTATION == Configuration.ORIENTATION_LANDSCAPE))) {
				Matrix matrix = new Matrix();
				matrix.postRotate(-90);

				// Create the rotated bitmap
				b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);	
			} 

			//UPDATE PATH (external)
			//Save bitmap
			String file = "Marker" 
					+ "-" + wid_use + "-" + mid + "-" +  System.currentTimeMillis() + ".png";

			//file available for this opening session
			try {
				//Create a new file that points to the SD card directory
				File ff = new File(WhiteboardUtils.getExternalDir(), file);

				FileOutputStream eos = new FileOutputStream(ff);

				if (eos != null) {
					b.compress(Bitmap.CompressFormat.PNG, 100, eos);
					eos.close();
					eos = null;
				}
			} catch (Exception e) {
				Log.e(TAG, "Marker (external): " + e.toString()); 
			}

			// Fall back to internal storage when there is no external storage
			if (!WhiteboardUtils.getExternalState()) {
				try {
					FileOutputStream ios = openFileOutput(file, Context.MODE_WORLD_READABLE);

					b.compress(Bitmap.CompressFormat.PNG, 100, ios);

					ios.close();
					ios = null;
				} catch (Exception e) {
					Log.e(TAG, "Marker (internal): " + e.toString());
				}
			}

			db.updateMarkerPath(mid, file);
			db.close();

			// Hands the new file name and the full-size blob to the handler for the list updates.
			Bundle bundle = new Bundle();
			bundle.putString("file", file);
			bundle.putByteArray("ba", ba);
			
			Message msg = new Message();
			msg.setData(bundle);
			
			handler.sendMessage(msg);

		}

		/**
		 * Created as a field initializer while the Save is constructed in save_thread on the UI
		 * thread, so handleMessage runs there. It clears EDIT and calls markerToggleDir again,
		 * which now finds EDIT false and moves CURRENT in toggle_dir, so one arrow tap both saves
		 * and switches.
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

				markerToggleDir();

			}

		};
	}

	/**
	 * Replaces the three lists with empty ones at once on the calling thread, then fills them from
	 * the database on a background thread and posts updateMarker to the UI thread. Unless a
	 * rotation is being restored, it also sets mid, mpath, mblob and CURRENT from the marker
	 * stored under MARKER_SELECT_.
	 */
	private void loadMarker() {
		mid_list = new ArrayList<Integer>();
		mpath_list = new ArrayList<String>();
		mblob_list = new ArrayList<byte[]>();

		new Thread() {
			public void run() {
				try {
					db.open();

					//get all Marker rowids, paths, and blobs
					Cursor c = db.fetchAllMarker(wid_use);

					c.moveToFirst();

					boolean flag = false;

					// A widget with no markers gets a default row, and the query runs again so the
					// loop sees it.
					if (c.getCount() == 0) { //new Marker
						db.createMarker(wid_use, "New Marker");

						c.close();
						c = db.fetchAllMarker(wid_use);
						c.moveToFirst();
					}

					int i = 0;

					while (!c.isAfterLast()) {
						int id = c.getInt(c.getColumnIndexOrThrow("_id"));
						String path = c.getString(c.getColumnIndexOrThrow("mpath"));
						byte[] blob = c.getBlob(c.getColumnIndexOrThrow("mblob"));

						// The index of the matching row becomes CURRENT. While LOAD_ROTATING_FLAG
						// is set, the retained blob and the static CURRENT kept from before the
						// rotation are left unchanged.
						if (id == settings.getInt("MARKER_SELECT_" + wid, 0) &&
								!LOAD_ROTATING_FLAG) {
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

						i++;
					}

					// If correct MID not found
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

					MARKER_COUNT = mid_list.size();

					markerHandler.post(updateMarker);
				} catch (Exception e) {
					Log.e(TAG, "Marker (load): " + e.toString());
				}
			}

		}.start();

	}

	private void setCurrent() {
		// Reads the entry at CURRENT from all three lists, persists it as the selection and
		// redraws from it, so CURRENT must lie within 0 to MARKER_COUNT - 1.
		mid = mid_list.get(CURRENT);
		mpath = mpath_list.get(CURRENT);
		mblob = mblob_list.get(CURRENT);

		//Update persist to show what has been clicked on - think about update button
		SharedPreferences.Editor editor = this.settings.edit();
		editor.putInt("MARKER_SELECT_" + wid, mid);
		editor.commit();

		view.loadCanvas();
	}

	//Open the board when the marker load finishes
	private boolean openOnLoad = false;

	/**
	 * Created with the activity on the UI thread, so updateMarker runs there when loadMarker's
	 * thread posts it.
	 */
	final Handler markerHandler = new Handler();
	final Runnable updateMarker = new Runnable() {
		public void run() {
			// Clearing the flag here means later loadMarker calls apply the stored selection
			// again.
			LOAD_ROTATING_FLAG = false;

			setMarkerToggle();

			if (openOnLoad) {
				openOnLoad = false;
				// Opens when the blob is longer than 5 bytes or WhiteboardUtils.isFile accepts
				// mpath; otherwise the board starts blank.
				if (mblob.length > 5 || WhiteboardUtils.isFile(mpath)) {
					view.open();
				} else {
					view.clear();
				}
			}
		}
	};

	private void setMarkerToggle() {
		// Arrows appear only when there is more than one marker and displayMToggle is 1; the left
		// arrow steps back (0) and the right arrow steps forward (1).
		if (MARKER_COUNT > 1 && displayMToggle == 1) { // Display marker only if is greater than 1, Marker is set to be displayed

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
	 * In landscape, rotated is set so the next loadCanvas turns the portrait-stored blob back by
	 * -90 degrees. With unsaved edits it only starts the background save, and the Save handler
	 * calls back here once EDIT is false. Otherwise CURRENT wraps: with 3 markers, previous from 0
	 * goes to 2 and next from 2 goes to 0.
	 */
	private void markerToggleDir() {

		//No progressDialog if Marker has not been drawn on -> speed this up		
		if (ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
			rotated = Configuration.ORIENTATION_LANDSCAPE;
		}

		//Save current marker before switching to next (with current palette settings)
		//Case to test if Marker has been edited
		if (EDIT) {

			progDialog = ProgressDialog.show(WhiteboardPaintClassicTrans.this, "", getString(R.string.saving), true);

			//Use thread (for faster switching)
			save_thread();
		} else {
			//Determine next id
			if (toggle_dir == 0) { //Prev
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
	 * Draws into an off-screen bitmap through mCanvas. The stroke in progress lives in mPath and
	 * is only painted on screen by onDraw until touch_up commits it to the bitmap.
	 */
	public class PaintView extends View {

		/**
		 * Moves shorter than 4 pixels on both axes are ignored by touch_move.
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

		public PaintView(Context c, AttributeSet a) {
			super(c, a);
			initialize();
		}

		public void initialize() {
			// Splitted out to allow savedInstance to access mpath/mblob values (before intialized)
			mPath = new Path();
			mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		}

		/**
		 * Builds a new bitmap and canvas for the current marker: from the file named by mpath when
		 * mblob holds 1 byte or less, otherwise from the blob. rotated, set from retained data in
		 * onCreate or by markerToggleDir, selects a turn plus a stretch to the view size, then is
		 * reset to -1 so later loads use the default branch.
		 */
		public void loadCanvas() {

			Drawable d;

			Bitmap b;

			if (mblob.length <= 1) {
				b = BitmapFactory.decodeFile(new File(WhiteboardUtils.getExternalDir(), mpath).getPath());

				// Images decoded from file for sizes 41, 42 and 43 are turned 90 degrees first.
				if ((wsize == 41) || (wsize == 42) || (wsize == 43)) {
					Matrix m = new Matrix();
					m.preRotate(90);
					b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
				}

			} else {
				b = BitmapFactory.decodeByteArray(mblob, 0, mblob.length);

			}

			Bitmap bitmap;
			Canvas canvas;
			Matrix m = new Matrix();

			//Bitmap has been rotated
			if (rotated == Configuration.ORIENTATION_LANDSCAPE) {

				m.preRotate(-90);

				int width = b.getWidth();
				int height = b.getHeight();
				Bitmap source = b;

				// Bitmap is being set to turned bitmap
				bitmap = Bitmap.createBitmap(source, 0, 0, width, height, m, true);
				bitmap = Bitmap.createScaledBitmap(bitmap, view.getWidth(), view.getHeight(), true);

				canvas= new Canvas(bitmap);
			} else if (rotated == Configuration.ORIENTATION_PORTRAIT) {

				m.preRotate(90);

				int width = b.getWidth();
				int height = b.getHeight();
				Bitmap source = b;

				// Bitmap is being set to turned bitmap
				bitmap = Bitmap.createBitmap(source, 0, 0, width, height, m, true);
				bitmap = Bitmap.createScaledBitmap(bitmap, view.getWidth(), view.getHeight(), true);

				canvas= new Canvas(bitmap);
			} else {

				//Will be last case when loading Marker with Landscape
				d = new BitmapDrawable(b);
				if (ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {

					//Setting canvas to turned one
					bitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
					canvas = new Canvas(bitmap);

					d.setBounds(0, 0, height, width);
					d.draw(canvas);

					m.preRotate(-90);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),  bitmap.getHeight(), m, true);	

					//Keep now object reference
					canvas = new Canvas(bitmap);

				} else { //Current orientation is Portrait

					bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					canvas = new Canvas(bitmap);

					d.setBounds(0, 0, width, height);
					d.draw(canvas);
				}
			}


			rotated = -1; //Don't need anymore

			mBitmap = bitmap;
			mCanvas = canvas;

			invalidate();
		}



		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// Records the new size in the static fields. A blob of 5 bytes or less with no file
			// means there is no saved drawing, so a blank bitmap of the view size is made instead.
			super.onSizeChanged(w, h, oldw, oldh);

			width = view.getWidth();
			height = view.getHeight();

			if (mblob.length <= 5 && !WhiteboardUtils.isFile(mpath)) { //No Marker reference
				clear();
			} else {
				loadCanvas();
			}

		}

		@Override
		protected void onDraw(Canvas canvas) {

			// The committed bitmap is drawn first and the in-progress path on top of it; nothing
			// is drawn before a bitmap exists.
			if (mBitmap != null) {
				canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
				canvas.drawPath(mPath, mPaint);
			}

		}

		/**
		 * Starts a new path and stamps a dot of radius markerSize / 2 in int arithmetic (a size of
		 * 5 gives 2), even while erasing. The first touch marks the marker as edited.
		 */
		private void touch_start(float x, float y) {

			mPath.reset();
			mPath.moveTo(x, y);
			mX = x;
			mY = y;

			//Start circle
			mCanvas.drawCircle(x, y, markerSize / 2, startPaint);

			EDIT = true;

		}

		private void touch_move(float x, float y) {
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);

			// Each accepted move adds a curve to the midpoint of the last two points: from (0,0)
			// to (10,2), the control is (0,0) and the end is (5,1).
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
				mX = x;
				mY = y;
			}
		}

		private void touch_up() {

			// Finishes the path at the last accepted point, commits it to the bitmap, then empties
			// it so onDraw stops drawing it separately.
			mPath.lineTo(mX, mY);

			mCanvas.drawPath(mPath, mPaint);
			mPath.reset();

		}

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

			// Returns true for every event so the following MOVE and UP events keep arriving.
			return true;
		}

		public void clear() {			
			// Replaces the drawing with a transparent bitmap of the last recorded size. EDIT is
			// set so a marker switch saves the blank state.
			mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);

			invalidate();

			EDIT = true;
		}

		public void open() {

			// Rebuilds the bitmap from the current mblob or mpath and marks EDIT, so the opened
			// content is saved on the next switch unless a caller clears it.
			loadCanvas();

			invalidate();

			EDIT = true;
		}

	}

	private View.OnClickListener marker_radio_listener = new View.OnClickListener() {
		public void onClick(View v) {

			RadioButton rb = (RadioButton) v;

			// Matches the button label against the portrait and landscape strings; any other
			// button gives ORIENTATION_SQUARE. The choice is stored only when Save is pressed in
			// the dialog.
			if (rb.getText().equals(getString(R.string.portrait))) {
				orientation = Configuration.ORIENTATION_PORTRAIT;
			} else if (rb.getText().equals(getString(R.string.landscape))) {
				orientation = Configuration.ORIENTATION_LANDSCAPE;				
			} else { //Auto
				orientation = Configuration.ORIENTATION_SQUARE;
			}

		}
	};

	private void linkBoard() {
		Intent i = new Intent(this, WhiteboardLink.class);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		i.putExtra("com.pelritix.whiteboardpro.wsize", wsize);
		// The current link id is passed along, and the result is handled under LINK_REQUEST_CODE.
		i.putExtra("com.pelritix.whiteboardpro.isLinked", link_wid);

		startActivityForResult(i, LINK_REQUEST_CODE);
	}

	private void globalEditButton() {

		// Syncs globalEditEnabled and the drawer icon with the GLOBAL_EDIT_ preference for this
		// widget.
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

	private void globalEditToggle() {

		// Flips the stored flag and the field together, confirms with a toast, then refreshes the
		// icon.
		boolean global = settings.getBoolean("GLOBAL_EDIT_" + wid, false);

		SharedPreferences.Editor editor = settings.edit();

		if (global) { //Turn off
			globalEditEnabled = false;
			editor.putBoolean("GLOBAL_EDIT_" + wid, false);
			Toast.makeText(this, getString(R.string.global_edit) + ": OFF", Toast.LENGTH_SHORT).show();
		} else { //Turn on
			globalEditEnabled = true;
			editor.putBoolean("GLOBAL_EDIT_" + wid, true);
			Toast.makeText(this, getString(R.string.global_edit) + ": ON", Toast.LENGTH_SHORT).show();
		}

		editor.commit();

		//Update button visuals
		globalEditButton();
	}

	private void slidingDrawer() {

		slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() { 

			public void onDrawerOpened() {
			}
		});

		slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() { 

			public void onDrawerClosed() {
			}
		});

		// Each drawer entry closes the drawer after acting. Archive, configure and link start for
		// results handled in onActivityResult; alarm, record and share do not report back.
		LinearLayout alarm = (LinearLayout) findViewById(R.id.drawer_alarm);
		alarm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(WhiteboardPaintClassicTrans.this, WhiteboardAlarm.class);
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				i.putExtra("com.pelritix.whiteboardpro.wsize", wsize); 
				i.putExtra("com.pelritix.whiteboardpro.boardColor", boardColor); 
				startActivity(i);
				slidingDrawer.close();
			}
		});

		LinearLayout record = (LinearLayout) findViewById(R.id.drawer_record);
		record.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				launchRecord();
				slidingDrawer.close();
			}
		});

		LinearLayout archive = (LinearLayout) findViewById(R.id.drawer_archive);
		archive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(WhiteboardPaintClassicTrans.this, WhiteboardArchive.class);
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				i.putExtra("com.pelritix.whiteboardpro.wid_use", wid_use);
				i.putExtra("com.pelritix.whiteboardpro.boardColor", boardColor); 
				startActivityForResult(i, ARCHIVE_REQUEST_CODE);
				slidingDrawer.close();
			}
		});

		LinearLayout share = (LinearLayout) findViewById(R.id.drawer_share);
		share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(WhiteboardPaintClassicTrans.this, WhiteboardShare.class);
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				i.putExtra("com.pelritix.whiteboardpro.boardColor", boardColor); 
				startActivity(i);
				slidingDrawer.close();
			}
		});

		LinearLayout configure = (LinearLayout) findViewById(R.id.drawer_configure);
		configure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				launchConfig();
				slidingDrawer.close();
			}
		});

		LinearLayout link = (LinearLayout) findViewById(R.id.drawer_link);
		link.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				linkBoard();
				slidingDrawer.close();
			}
		});

		LinearLayout global = (LinearLayout) findViewById(R.id.drawer_global);
		global.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				globalEditToggle();
				// Runs after the toggle, so the notification reflects the new flag together with
				// the current background and hide settings.
				WhiteboardUtils.setGlobalEditNotification(WhiteboardPaintClassicTrans.this, wid, wsize, globalBackground, globalHide);
				slidingDrawer.close();
			}
		});

		// Called last so the icon and globalEditEnabled match the stored flag before any tap.
		globalEditButton();
	}

	private void setDrawerHandle() {

		ImageView handle = (ImageView) findViewById(R.id.handle);
		handle.setImageResource(R.drawable.classic_drawer);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case UPDATE_DIALOG_ID:
			dialog = new Dialog(this);

			dialog.setContentView(R.layout.update_layout);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setTitle(R.string.update_v);

			break;
		case SAVE_DIALOG_ID:
			// Yes saves before opening the marker list; No opens it without saving, so unsaved
			// strokes are not stored.
			AlertDialog.Builder sc = new AlertDialog.Builder(this);
			sc.setMessage(R.string.saveCurrentMarker)
			.setCancelable(true)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					save(); //Auto save Marker

					openMarkerNotes();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					openMarkerNotes();
				}
			});


			dialog = sc.create();
			break;
		case LINK_PENDING_DIALOG_ID:

			dialog = new Dialog(this);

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

			dialog = new Dialog(this);

			dialog.setContentView(R.layout.change_log_layout);
			TextView ctv = (TextView) dialog.findViewById(R.id.change_log_text);
			ctv.setText(getString(R.string.link_confirmed_desc));
			ctv.setTextSize(16);
			ctv.setTextColor(Color.LTGRAY);

			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setTitle(R.string.link_confirmed);

			break;
		case PREDEFINED_DIALOG_ID: //Predefined Colors selection

			int selected = -1;
			int color = markerColor;

			// The label order matches the index mapping in both if-chains; selected stays -1, with
			// nothing checked, when markerColor is none of these colors.
			CharSequence[] items = {"Black", "Blue", "Cyan", "Dark Gray", "Gray", "Green", "Light Gray", "Magenta", "Red", "White", "Yellow"};

			//Set the selected item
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
			builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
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
					} else if  (item == 7) {
						color = Color.MAGENTA;
					} else if (item == 8) {
						color = Color.RED;
					} else if (item == 9) {
						color = Color.WHITE;
					} else {
						color = Color.YELLOW;
					}

					// Stored like a custom color, but erase is not cleared: setErase applies the
					// new color only when erase is off.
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
		case ORIENTATION_DIALOG_ID: //Orientation dialog -> orientation is set by default

			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

			View layout = inflater.inflate(R.layout.marker_orientation_layout,
					(ViewGroup)findViewById(R.id.marker_orientation_root));

			AlertDialog.Builder o_builder = new AlertDialog.Builder(this);

			o_builder.setView(layout);

			o_builder.setIcon(R.drawable.dialog_orientation);
			o_builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					// Portrait is pre-checked, but orientation changes only on a radio click, so
					// an untouched dialog still holds -1; saving maps that to portrait, matching
					// the checked button.
					if (orientation == -1) { //Nothing selected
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
			// The dialog cannot be cancelled, so it closes only through Save, which stores a
			// choice.
			orientationDialog.setCancelable(false);			

			dialog = orientationDialog;
			
			break;
		default:
			dialog = null;
		}
		return dialog;

	}

}
