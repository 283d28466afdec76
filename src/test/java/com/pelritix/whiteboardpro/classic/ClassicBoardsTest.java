/*
 * Runs the classic paint and text boards end to end under Robolectric. Each test adds a 1x1 widget
 * and taps its view, so the widget's PendingIntent starts a board. It then works the board through
 * menu items, touches and typing, leaves it, and checks what the database stored and what the
 * refreshed widget shows. runServices turns the widget's started services into direct
 * UpdateService runs, and settle joins the boards' worker threads before idling the main looper,
 * so assertions see finished work. The helpers share the application, its widget manager and the
 * "WhiteboardPro" preferences, which setUp prepares before every test.
 */
package com.pelritix.whiteboardpro.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelritix.whiteboardpro.DialogActivity;
import com.pelritix.whiteboardpro.R;
import com.pelritix.whiteboardpro.WhiteboardAlarm;
import com.pelritix.whiteboardpro.WhiteboardArchive;
import com.pelritix.whiteboardpro.WhiteboardDb;
import com.pelritix.whiteboardpro.WhiteboardLink;
import com.pelritix.whiteboardpro.WhiteboardMarkerList;
import com.pelritix.whiteboardpro.WhiteboardShare;
import com.pelritix.whiteboardpro.WhiteboardTextList;
import com.pelritix.whiteboardpro.WhiteboardUtils;
import com.pelritix.whiteboardpro.WhiteboardWidget1x1;
import com.pelritix.whiteboardpro.settings.ColorPickerDialog;
import com.pelritix.whiteboardpro.settings.Configure;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Native graphics mode makes Canvas drawing real, so the pixel colours read back from bitmaps come
 * from actual strokes; every pixel assertion below depends on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClassicBoardsTest {

	// Menu ids of the boards (paint: Menu.FIRST + n; text: 0...6)
	private static final int PAINT_MARKER = 1, PAINT_COLOR = 2, PAINT_CLEAR = 3, PAINT_ERASE = 4, PAINT_UNDO = 5;
	private static final int TEXT_CLEAR = 0, TEXT_BULLETS = 4, TEXT_LIST = 5, TEXT_CLEAR_CHECKED = 6;

	/**
	 * Set afresh in setUp before each test; every helper that opens the database or reads a widget
	 * view goes through this application.
	 */
	private Application app;
	private AppWidgetManager widgets;
	private SharedPreferences settings;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		widgets = AppWidgetManager.getInstance(app);
		// External storage is reported as mounted so code that checks the storage state goes ahead
		// as it would on a device with storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The same preferences file the app reads, opened in mode 0 (private); the tests write
		// layout, selection and update keys here.
		settings = app.getSharedPreferences("WhiteboardPro", 0);
		// The screen size GetDimensions measures, and the classic layout chosen in the settings
		settings.edit().putInt("Width", 480).putInt("Height", 800).putBoolean("EDIT_MODE_LAYOUT", true).commit();
	}

	@Test
	public void drawingIsSavedAndShownOnTheWidget() {
		// Opaque board (home edit 0) with paint last used, so the tap must open
		// WhiteboardPaintClassic.
		int wid = addWidget(0, 1);
		ActivityController<WhiteboardPaintClassic> board = tap(wid, WhiteboardPaintClassic.class);

		// A horizontal line at y=100 from x=20 to x=200, in the marker's starting colour.
		stroke(paintView(board.get()), 20, 100, 200, 100);
		// Leaving stores the drawing as the widget's first marker and refreshes the widget through
		// runServices.
		leave(board);

		Bitmap saved = markerBlob(wid, 0);
		// (100,100) lies on the line; (100,150) is 50 px below it, where nothing was drawn, so the
		// saved image stays transparent there.
		assertEquals(Color.BLACK, saved.getPixel(100, 100));
		assertEquals(Color.TRANSPARENT, saved.getPixel(100, 150));
		// wsize 11 shows the marker at a quarter of the board's size
		Bitmap shown = ((BitmapDrawable) ((ImageView) widgetView(wid).findViewById(R.id.markerPaint)).getDrawable()).getBitmap();
		assertEquals(saved.getWidth() / 4, shown.getWidth());
		// At a quarter scale the saved line at y=100 lands at y=25, and the empty row at y=150
		// maps to 37 (150/4 = 37.5, truncated); alpha is compared because the scaled pixel need
		// not stay exactly black.
		assertTrue(Color.alpha(shown.getPixel(25, 25)) > 0);
		assertEquals(0, Color.alpha(shown.getPixel(25, 37)));
	}

	@Test
	public void colourPickerSetsTheMarkerColour() {
		// See-through board (home edit 1) with paint last used, so the tap opens
		// WhiteboardPaintClassicTrans.
		int wid = addWidget(1, 1);
		ActivityController<WhiteboardPaintClassicTrans> board = tap(wid, WhiteboardPaintClassicTrans.class);

		// The hue ring's right edge is red; a tap in the centre takes it.
		shadowOf(board.get()).clickMenuItem(PAINT_COLOR);
		// Idling lets the picker dialog actually show before it is looked up.
		idle();
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof ColorPickerDialog);
		// The dialog's content frame holds one layout whose first child is the hue ring view.
		ViewGroup content = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		View ring = content.getChildAt(0);
		// r is half the ring's measured width, so (r, r) is its centre and (2r-5, r) is 5 px
		// inside its right edge.
		int r = ring.getMeasuredWidth() / 2;
		touch(ring, MotionEvent.ACTION_DOWN, 2 * r - 5, r);
		touch(ring, MotionEvent.ACTION_UP, 2 * r - 5, r);
		touch(ring, MotionEvent.ACTION_DOWN, r, r);
		touch(ring, MotionEvent.ACTION_UP, r, r);
		// The picker must already be closed by the centre tap before the new colour is drawn with.
		assertFalse(picker.isShowing());
		stroke(paintView(board.get()), 20, 100, 200, 100);
		// shown renders the live view, so this checks the stroke itself; mColor is already in the
		// note row although the board has not been left.
		assertEquals(Color.RED, shown(board.get()).getPixel(100, 100));
		assertEquals(Color.RED, noteInt(wid, "mColor"));

		// Its other choice: the list of predefined colours
		shadowOf(board.get()).clickMenuItem(PAINT_COLOR);
		// The predefined-colours choice is found by its visible label with findText, searching the
		// dialog's whole view tree.
		findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.predefined_colors)).performClick();
		idle();
		// Position 1 of the predefined list is expected to be blue, as the following checks
		// confirm.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		assertEquals(Color.BLUE, noteInt(wid, "mColor"));
		// Drawn at y=200 so the red line at y=100 cannot affect the pixel checked.
		stroke(paintView(board.get()), 20, 200, 200, 200);
		assertEquals(Color.BLUE, shown(board.get()).getPixel(100, 200));
	}

	@Test
	public void eraseWithASizeClearAndUndo() {
		// One pass per home-edit setting: 0 gives the opaque board, 1 the see-through one; each
		// pass adds its own widget.
		for (int homeEdit = 0; homeEdit <= 1; homeEdit++) {
			Class<? extends Activity> type = homeEdit == 0 ? WhiteboardPaintClassic.class : WhiteboardPaintClassicTrans.class;
			int wid = addWidget(homeEdit, 1);
			ActivityController<? extends Activity> first = tap(wid, type);
			stroke(paintView(first.get()), 20, 100, 200, 100);
			// Leaving stores the line, so the reopened board starts from a saved drawing, which
			// undo later returns to.
			leave(first);

			Activity board = tap(wid, type).get();
			// Erased shows the board: white on the opaque one; nothing on the see-through one, which hides its rounded corners
			int blank = homeEdit == 0 ? Color.WHITE : Color.TRANSPARENT;
			assertEquals(homeEdit == 0 ? View.VISIBLE : View.GONE, board.findViewById(R.id.board_rounded_corners).getVisibility());
			// (112,100) lies on the saved line, which runs from x=20 to x=200.
			assertEquals(Color.BLACK, shown(board).getPixel(112, 100));
			// The thick eraser (30 px) across the line
			shadowOf(board).clickMenuItem(PAINT_ERASE);
			// Position 0 of the size list picks the thick eraser.
			ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
			// A vertical pass at x=100 from y=60 to y=140; a 30 px eraser reaches 15 px each side,
			// so it clears x=112 (12 px off) but leaves x=60 (40 px off) black.
			stroke(paintView(board), 100, 60, 100, 140);
			assertEquals(blank, shown(board).getPixel(112, 100));
			assertEquals(Color.BLACK, shown(board).getPixel(60, 100));

			// Clear wipes the whole canvas, including the part the eraser left.
			shadowOf(board).clickMenuItem(PAINT_CLEAR);
			assertEquals(blank, shown(board).getPixel(60, 100));

			// Undo goes back to the saved drawing; the eraser is still on.
			shadowOf(board).clickMenuItem(PAINT_UNDO);
			assertEquals(Color.BLACK, shown(board).getPixel(60, 100));
			// Drawing at x=60 proves the eraser is still selected: it blanks (60,100) but leaves
			// (150,100), which neither erase pass reached.
			stroke(paintView(board), 60, 60, 60, 140);
			assertEquals(blank, shown(board).getPixel(60, 100));
			assertEquals(Color.BLACK, shown(board).getPixel(150, 100));
		}
	}

	@Test
	public void markerListIsOpenedAndItsChoiceIsLoaded() {
		int wid = addWidget(0, 1);
		WhiteboardPaintClassic board = tap(wid, WhiteboardPaintClassic.class).get();
		// This line is drawn on the first marker and is not saved before the marker list opens.
		stroke(paintView(board), 20, 100, 200, 100);

		// New marker (1000): a blank canvas on the white board
		shadowOf(board).clickMenuItem(PAINT_MARKER);
		// markerList settles first, then builds the list from the request the board is waiting on.
		ActivityController<WhiteboardMarkerList> list = markerList(board);
		((EditText) list.get().findViewById(R.id.marker_list_name)).setText("Plan");
		// New makes a marker named Plan and finishes the list; result then hands its reply to the
		// board, which switches to that blank marker.
		list.get().findViewById(R.id.marker_list_new).performClick();
		result(board, list.get());
		assertEquals(Color.WHITE, shown(board).getPixel(100, 100));
		// This line belongs to the new, second marker, at y=200.
		stroke(paintView(board), 20, 200, 200, 200);

		// Open marker (1001): the first marker comes back.
		shadowOf(board).clickMenuItem(PAINT_MARKER);
		list = markerList(board);
		// Row 0 is the first marker, the one drawn at y=100.
		shadowOf(list.get().getListView()).performItemClick(0);
		result(board, list.get());
		assertEquals(Color.BLACK, shown(board).getPixel(100, 100));
		assertEquals(Color.WHITE, shown(board).getPixel(100, 200));
		// Switching back stored the second marker: its row (position 1) holds black at (100,200),
		// while the first marker's canvas shows white there.
		assertEquals(Color.BLACK, markerBlob(wid, 1).getPixel(100, 200));
	}

	@Test
	public void toggleSwitchesToTheTextBoardAndBack() {
		int wid = addWidget(0, 1);
		ActivityController<WhiteboardPaintClassic> paint = tap(wid, WhiteboardPaintClassic.class);
		stroke(paintView(paint.get()), 20, 100, 200, 100);

		// The toggle finishes the paint board and starts the text board for the same widget.
		paint.get().findViewById(R.id.toggleTextRight).performClick();
		ActivityController<WhiteboardTextClassic> text = next(WhiteboardTextClassic.class, wid);
		assertTrue(paint.get().isFinishing());
		// The finishing board runs to the end of its lifecycle before the blob is read, since the
		// drawing is expected to be stored by then.
		paint.pause().stop().destroy();
		assertEquals(Color.BLACK, markerBlob(wid, 0).getPixel(100, 100));

		text.get().findViewById(R.id.toggleMarkerRight).performClick();
		ActivityController<WhiteboardPaintClassic> back = next(WhiteboardPaintClassic.class, wid);
		assertTrue(text.get().isFinishing());
		// The new paint board reloads the stored drawing, so the line is back at (100,100).
		assertEquals(Color.BLACK, shown(back.get()).getPixel(100, 100));
	}

	@Test
	public void bulletsStartEachNewLine() {
		// See-through board with text last used, so the tap opens WhiteboardTextClassicTrans.
		int wid = addWidget(1, 0);
		ActivityController<WhiteboardTextClassicTrans> board = tap(wid, WhiteboardTextClassicTrans.class);
		EditText text = (EditText) board.get().findViewById(R.id.board_trans);

		// Cleared first, so the text holds only what is typed below.
		shadowOf(board.get()).clickMenuItem(TEXT_CLEAR);
		shadowOf(board.get()).clickMenuItem(TEXT_BULLETS);
		// Typed one key at a time so each newline goes through the editor's per-key handling,
		// which puts a bullet before the following line.
		type(text, "Milk\nEggs");
		assertEquals("\u2022 Milk\n\u2022 Eggs", text.getText().toString());
		leave(board);

		// bulletList 1 in the note row keeps bullet mode for this widget.
		assertEquals(1, noteInt(wid, "bulletList"));
		assertEquals("\u2022 Milk\n\u2022 Eggs", widgetText(wid));
	}

	@Test
	public void checklistItemsAreAddedTickedAndCleared() {
		int wid = addWidget(1, 0);
		// A stored checklist (nothing in this version makes new ones: the text list creates texts only)
		WhiteboardDb db = new WhiteboardDb(app).open();
		int tid = (int) db.createText(wid, 1, "Shopping");
		db.close();
		// TEXT_SELECT_<wid> names the text the board opens, so the tap loads the stored row
		// created above.
		settings.edit().putInt("TEXT_SELECT_" + wid, tid).commit();
		ActivityController<WhiteboardTextClassicTrans> board = tap(wid, WhiteboardTextClassicTrans.class);
		LinearLayout items = (LinearLayout) board.get().findViewById(R.id.checklist_list);

		for (String item : new String[] {"Milk", "Bread"}) {
			// Each item goes through the add dialog: input, save, then idle so its row is added to
			// checklist_list.
			board.get().findViewById(R.id.checklist_add).performClick();
			Dialog add = ShadowDialog.getLatestDialog();
			((EditText) add.findViewById(R.id.checklist_input)).setText(item);
			add.findViewById(R.id.checklist_save).performClick();
			idle();
		}
		assertEquals(2, items.getChildCount());
		((ViewGroup) items.getChildAt(0)).getChildAt(0).performClick();
		assertTrue(((CheckBox) ((ViewGroup) items.getChildAt(0)).getChildAt(0)).isChecked());
		shadowOf(board.get()).clickMenuItem(TEXT_CLEAR_CHECKED);
		idle();
		// Clearing ticked items removed Milk, leaving one row.
		assertEquals(1, items.getChildCount());
		assertEquals("Bread", ((TextView) ((ViewGroup) items.getChildAt(0)).getChildAt(1)).getText().toString());
		leave(board);

		// The widget shows the remaining item with its bullet.
		assertEquals("\u2022 Bread", widgetText(wid));
	}

	@Test
	public void textListOpensTheNewAndThePickedText() {
		int wid = addWidget(1, 0);
		ActivityController<WhiteboardTextClassicTrans> board = tap(wid, WhiteboardTextClassicTrans.class);
		EditText text = (EditText) board.get().findViewById(R.id.board_trans);
		// Whatever the board opened with, kept to compare after switching back.
		String first = text.getText().toString();

		// New text (1000): an empty page
		shadowOf(board.get()).clickMenuItem(TEXT_LIST);
		ActivityController<WhiteboardTextList> list = textList(board.get());
		((EditText) list.get().findViewById(R.id.text_list_name)).setText("Second");
		// New adds a text named Second, finishes the list and hands the board a blank page.
		list.get().findViewById(R.id.text_list_new).performClick();
		result(board.get(), list.get());
		assertEquals("", text.getText().toString());
		// This goes into the new text, not into the first one.
		type(text, "Second");

		// Open text (1001): the first text comes back.
		shadowOf(board.get()).clickMenuItem(TEXT_LIST);
		list = textList(board.get());
		shadowOf(list.get().getListView()).performItemClick(0);
		result(board.get(), list.get());
		// Picking row 0 brings the original text back into the same editor.
		assertEquals(first, text.getText().toString());
		leave(board);

		// The widget shows the text that was open when the board was left.
		assertEquals(first, widgetText(wid));
		WhiteboardDb db = new WhiteboardDb(app).open();
		Cursor c = db.fetchAllText(wid);
		// The test takes the last row as the new text; its body holds what was typed before
		// switching back.
		c.moveToLast();
		assertEquals("Second", c.getString(c.getColumnIndexOrThrow("body")));
		c.close();
		db.close();
	}

	@Test
	public void spokenWordsAreAppendedToTheNote() {
		int wid = addWidget(1, 0);
		WhiteboardDb db = new WhiteboardDb(app).open();
		// Speech input is turned on for this widget in its note row.
		db.updateEnableSpeak(wid, 1);
		db.close();
		// Registers an activity that resolves the speech-recognition intent, so the package
		// manager reports a recognizer to the board.
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.voice";
		recognizer.activityInfo.name = "com.example.voice.Recognizer";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		ActivityController<WhiteboardTextClassicTrans> board = tap(wid, WhiteboardTextClassicTrans.class);
		EditText text = (EditText) board.get().findViewById(R.id.board_trans);
		shadowOf(board.get()).clickMenuItem(TEXT_CLEAR);
		type(text, "Buy milk");

		board.get().findViewById(R.id.speak).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(board.get()).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		// The reply is routed back with this code, so it must be the code the board used to ask.
		assertEquals(1234, asked.requestCode);
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList(" call mom ", "cool mom")));
		shadowOf(board.get()).receiveResult(asked.intent, Activity.RESULT_OK, heard);

		assertEquals("Buy milk\ncall mom", text.getText().toString());
	}

	@Test
	public void drawerItemsOpenTheirScreensAndToggleGlobalEdit() {
		// items[i] must open screens[i]; the two arrays are read in step, so they must keep the
		// same order.
		int[] items = {R.id.drawer_alarm, R.id.drawer_record, R.id.drawer_archive, R.id.drawer_share, R.id.drawer_configure, R.id.drawer_link};
		Class<?>[] screens = {WhiteboardAlarm.class, DialogActivity.class, WhiteboardArchive.class, WhiteboardShare.class, Configure.class, WhiteboardLink.class};
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// pref 1 then 0: the drawer is checked on the see-through paint board, then on the
		// see-through text board.
		for (int pref = 1; pref >= 0; pref--) {
			int wid = addWidget(1, pref);
			Class<? extends Activity> type = pref == 1 ? WhiteboardPaintClassicTrans.class : WhiteboardTextClassicTrans.class;
			Activity board = tap(wid, type).get();
			for (int i = 0; i < items.length; i++) {
				board.findViewById(items[i]).performClick();
				Intent started = shadowOf(app).getNextStartedActivity();
				assertEquals(screens[i].getName(), started.getComponent().getClassName());
				// Each opened screen must carry this widget's id so that it acts on this board.
				assertEquals(wid, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
			}

			// Global edit on sets GLOBAL_EDIT_<wid> and posts a notification with id wid + 2
			// (widget 5 gives id 7); a second click turns both off.
			board.findViewById(R.id.drawer_global).performClick();
			assertTrue(settings.getBoolean("GLOBAL_EDIT_" + wid, false));
			assertNotNull(shadowOf(notifications).getNotification(wid + 2));
			board.findViewById(R.id.drawer_global).performClick();
			assertFalse(settings.getBoolean("GLOBAL_EDIT_" + wid, true));
			assertNull(shadowOf(notifications).getNotification(wid + 2));
		}
	}

	@Test
	public void firstRunAndUpdateDialogsShowOnce() {
		// First run: the text board introduces the app, once.
		int text = addWidget(1, 0);
		leave(tap(text, WhiteboardTextClassicTrans.class));
		leave(tap(text, WhiteboardTextClassicTrans.class));
		// Two taps, yet the intro was shown only once.
		assertEquals(1, shown(R.string.intro_things_to_know));
		// No change log on a fresh install.
		assertEquals(0, shown(R.string.update_v));

		// After an update from an older version (it left "update" at 52): the change log, once, on the board opened first
		settings.edit().putInt("update", 52).commit();
		int paint = addWidget(0, 1);
		leave(tap(paint, WhiteboardPaintClassic.class));
		leave(tap(text, WhiteboardTextClassicTrans.class));
		leave(tap(paint, WhiteboardPaintClassic.class));
		// Of the three openings after the reset, only the paint board opened first showed the
		// change log.
		assertEquals(1, shown(R.string.update_v));
		// Reset again, this time with the text board opened first: it shows the log, so the count
		// reaches 2 while the intro stays at 1.
		settings.edit().putInt("update", 52).commit();
		leave(tap(text, WhiteboardTextClassicTrans.class));
		leave(tap(paint, WhiteboardPaintClassic.class));
		assertEquals(2, shown(R.string.update_v));
		assertEquals(1, shown(R.string.intro_things_to_know));
	}

	/* A 1x1 board as the launcher adds it; then its settings: home-screen edit (0 opaque, 1 see-through board) and the board last used (0 text, 1 paint). */
	private int addWidget(int homeEdit, int pref) {
		// Creating the widget starts the provider's update service; runServices runs it before the
		// note row is changed.
		int wid = shadowOf(widgets).createWidget(WhiteboardWidget1x1.class, R.layout.widget);
		runServices();
		WhiteboardDb db = new WhiteboardDb(app).open();
		db.updateHomeEdit(wid, homeEdit);
		db.updatePref(wid, pref);
		db.close();
		// Refreshes the widget with wsize 11 so the view the tap uses follows the settings just
		// stored.
		WhiteboardUtils.updateWidgets(app, wid, 11);
		runServices();
		return wid;
	}

	/* Taps the widget: its PendingIntent starts the board. The paint board asks once how markers stand. */
	private <T extends Activity> ActivityController<T> tap(int wid, Class<T> board) {
		// The click fires the widget's PendingIntent; idle lets it go through before the started
		// activity is read.
		widgetView(wid).findViewById(R.id.widget).performClick();
		idle();
		ActivityController<T> c = next(board, wid);
		// getLatestAlertDialog may return a dialog from an earlier board, so only a showing dialog
		// with the orientation title is confirmed.
		AlertDialog orientation = ShadowAlertDialog.getLatestAlertDialog();
		if (orientation != null && orientation.isShowing() && shadowOf(orientation).getTitle().equals(app.getString(R.string.right_side_up_orientation)))
			orientation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return c;
	}

	private <T extends Activity> ActivityController<T> next(Class<T> board, int wid) {
		// The intent must name the expected board and carry the widget id; the board is then built
		// from that same intent, so its extras reach onCreate.
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(board.getName(), i.getComponent().getClassName());
		assertEquals(wid, i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		ActivityController<T> c = Robolectric.buildActivity(board, i).setup();
		// settle waits for the threads the board started while loading.
		settle();
		return c;
	}

	/* The back key: the board finishes, saves and refreshes its widget. */
	private void leave(ActivityController<? extends Activity> c) {
		// finish comes before the lifecycle calls, as with the back key, so the board's pause and
		// destroy run with isFinishing true.
		c.get().finish();
		c.pause().stop().destroy();
		// Runs the widget refresh the board started on leaving.
		runServices();
	}

	private ActivityController<WhiteboardMarkerList> markerList(Activity board) {
		// Settled first, since the paint board's worker threads may still be running.
		settle();
		// peek leaves the request queued; result later takes it with
		// getNextStartedActivityForResult to answer it.
		ShadowActivity.IntentForResult asked = shadowOf(board).peekNextStartedActivityForResult();
		assertEquals(WhiteboardMarkerList.class.getName(), asked.intent.getComponent().getClassName());
		ActivityController<WhiteboardMarkerList> c = Robolectric.buildActivity(WhiteboardMarkerList.class, asked.intent).setup();
		focus(c.get(), R.id.marker_list_name);
		return c;
	}

	private ActivityController<WhiteboardTextList> textList(Activity board) {
		ShadowActivity.IntentForResult asked = shadowOf(board).peekNextStartedActivityForResult();
		assertEquals(WhiteboardTextList.class.getName(), asked.intent.getComponent().getClassName());
		ActivityController<WhiteboardTextList> c = Robolectric.buildActivity(WhiteboardTextList.class, asked.intent).setup();
		focus(c.get(), R.id.text_list_name);
		return c;
	}

	/* A list opens with the focus in its name field; Robolectric's getCurrentFocus() returns only what setCurrentFocus() was given. */
	private static void focus(Activity list, int field) {
		View name = list.findViewById(field);
		name.requestFocus();
		shadowOf(list).setCurrentFocus(name);
	}

	/* Hands a finished list's result back to the board that asked for it. */
	private static void result(Activity board, Activity list) {
		// The list must have finished itself after the choice; its result code and data are then
		// delivered to the board as the answer to its request.
		assertTrue(list.isFinishing());
		Intent asked = shadowOf(board).getNextStartedActivityForResult().intent;
		shadowOf(board).receiveResult(asked, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// The board may start loading threads on the result, so they are settled.
		settle();
	}

	/* The board's drawing view (PaintView) */
	private static View paintView(Activity board) {
		ViewGroup frame = (ViewGroup) board.findViewById(R.id.paint);
		// The frame has other children too; the first child whose simple class name is PaintView
		// is used, and finding none fails the test.
		for (int i = 0; i < frame.getChildCount(); i++)
			if (frame.getChildAt(i).getClass().getSimpleName().equals("PaintView"))
				return frame.getChildAt(i);
		throw new AssertionError("no PaintView");
	}

	/* What the drawing view shows */
	private static Bitmap shown(Activity board) {
		View v = paintView(board);
		// Rendered at the view's laid-out size; createBitmap rejects a zero width or height, so
		// the board must already be laid out, which setup does.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	private static void stroke(View v, float x1, float y1, float x2, float y2) {
		touch(v, MotionEvent.ACTION_DOWN, x1, y1);
		// Ten equal moves: for x from 20 to 200 each step advances 18 px, so step 5 is at 110 and
		// the stroke passes through the points in between.
		for (int s = 1; s <= 10; s++)
			touch(v, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * s / 10, y1 + (y2 - y1) * s / 10);
		touch(v, MotionEvent.ACTION_UP, x2, y2);
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both the current uptime; the event is recycled after
		// dispatch, so views must not keep it.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/* Types at the cursor, one key at a time */
	private static void type(EditText text, String keys) {
		for (char k : keys.toCharArray())
			text.getText().insert(text.getSelectionStart(), String.valueOf(k));
	}

	/* The saved drawing of the board's n-th marker */
	private Bitmap markerBlob(int wid, int n) {
		WhiteboardDb db = new WhiteboardDb(app).open();
		Cursor c = db.fetchAllMarker(wid);
		// n counts from 0 in fetchAllMarker's order; mblob holds an encoded image that
		// BitmapFactory decodes.
		c.moveToPosition(n);
		byte[] blob = c.getBlob(c.getColumnIndexOrThrow("mblob"));
		c.close();
		db.close();
		return BitmapFactory.decodeByteArray(blob, 0, blob.length);
	}

	private int noteInt(int wid, String column) {
		WhiteboardDb db = new WhiteboardDb(app).open();
		Cursor c = db.fetchNote(wid);
		// Read straight from the cursor fetchNote returns, which is used as already positioned on
		// the widget's row.
		int value = c.getInt(c.getColumnIndexOrThrow(column));
		c.close();
		db.close();
		return value;
	}

	private View widgetView(int wid) {
		return shadowOf(widgets).getViewFor(wid);
	}

	private String widgetText(int wid) {
		// The widget's text view that shows the note's text.
		return ((TextView) widgetView(wid).findViewById(R.id.boardTextCenter)).getText().toString();
	}

	/* How many dialogs with this title have been shown */
	private int shown(int title) {
		int n = 0;
		// Counts every dialog shown during the test, dismissed ones included; String.valueOf turns
		// a null title into "null", which matches no title here.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (app.getString(title).equals(String.valueOf(shadowOf(d).getTitle())))
				n++;
		return n;
	}

	private static View findText(View v, String text) {
		// Depth-first: the first TextView whose text equals the given string exactly is returned;
		// null when nothing matches.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/* The widget broadcasts start the provider's UpdateService. */
	private void runServices() {
		idle();
		Intent i;
		// Services run here may start more, so the queue is drained until empty, idling between
		// runs.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			// onHandleIntent is called directly, so the update runs on the test thread instead of
			// the IntentService's worker thread.
			Robolectric.buildService(WhiteboardWidget1x1.UpdateService.class, i).create().get().onHandleIntent(i);
			idle();
		}
	}

	/* Lets the boards' worker threads (marker loading, backup rotation) end, then runs what they posted. */
	private static void settle() {
		// Threads named "Thread-" plus a number are the default names of unnamed threads, which is
		// how the boards' workers are recognised; each is given up to 5 s.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t != Thread.currentThread() && t.getName().startsWith("Thread-"))
				try {
					// A timed join returns without error even if the thread is still running; the
					// idle that follows runs whatever has been posted by then.
					t.join(5000);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
