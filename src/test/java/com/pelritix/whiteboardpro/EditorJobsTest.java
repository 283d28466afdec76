/*
 * Drives the tabbed editor end to end under Robolectric, with the shadow widget manager standing
 * in for the launcher. Each test places a 2x2 widget, runs the services its broadcasts start so
 * the board row exists, taps the widget to start whichever editor its PendingIntent names, works
 * its views, and checks the widget's views or the database. The application, its "WhiteboardPro"
 * preferences and the shadow widget manager are shared by every helper. Order matters: the board
 * row must exist before the tap, since onCreate finishes on a board it cannot find, and the widget
 * shows saved work only after leave has destroyed the editor and run the refresh.
 */
package com.pelritix.whiteboardpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The tabbed editor's jobs, each started from a widget tap, with Robolectric as the launcher. */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {

	private Application app;
	/**
	 * Its createWidget and getViewFor hand out the inflated widget views the tests click and read.
	 */
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Stored before any widget is placed, so every board in every test starts from the same
		// 480 by 800 values.
		app.getSharedPreferences("WhiteboardPro", 0).edit().putInt("Width", 480).putInt("Height", 800).commit();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// External storage reads as mounted in every test, including the audio and photo tests
		// that write files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Places a 2x2 widget; its UpdateService creates the board. */
	private int addWidget() {
		// Placing the widget only queues a broadcast; the board row appears once runServices has
		// run the service it starts.
		int wid = widgets.createWidget(WhiteboardWidget2x2.class, R.layout.widget);
		runServices();
		return wid;
	}

	/** Places a 2x2 widget set to "edit on home screen", which opens the transparent editor. */
	private int addHomeScreenWidget() {
		int wid = addWidget();
		WhiteboardDb db = new WhiteboardDb(app);
		db.open();
		// homeScreenEdit is what onCreate reads as transparentEdit, so 1 makes the widget open the
		// transparent editor.
		db.updateHomeEdit(wid, 1);
		db.close();
		// The widget is rebuilt and its services run, so the PendingIntent the next tap fires
		// reflects the new setting.
		WhiteboardUtils.updateWidgets(app, wid, 22);
		runServices();
		return wid;
	}

	/** Delivers pending broadcasts and runs the services they started. */
	@SuppressWarnings("unchecked")
	private void runServices() {
		// Idling first delivers queued broadcasts, which may start services.
		shadowOf(Looper.getMainLooper()).idle();
		Intent i;
		// Each handled service can queue more broadcasts and services, so the loop idles after
		// each one and stops only when none are queued.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			try {
				// The class comes from the started intent's component, hence the unchecked cast;
				// handleIntent runs the service's work on this thread.
				Class<? extends IntentService> c = (Class<? extends IntentService>) Class.forName(i.getComponent().getClassName());
				Robolectric.buildIntentService(c, i).create().handleIntent();
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Taps the widget and starts the editor its PendingIntent names. */
	private ActivityController<? extends WhiteboardEditBase> tap(int wid) {
		widgets.getViewFor(wid).findViewById(R.id.widget).performClick();
		// Pops the intent the click started; setup then runs create, start and resume with the
		// widget's extras (id, size, preferred tab).
		Intent i = shadowOf(app).getNextStartedActivity();
		// A class name ending in "Trans" selects WhiteboardEditTrans; any other name selects
		// WhiteboardEdit.
		Class<? extends WhiteboardEditBase> c = i.getComponent().getClassName().endsWith("Trans")
				? WhiteboardEditTrans.class : WhiteboardEdit.class;
		return Robolectric.buildActivity(c, i).setup();
	}

	/** Leaves the editor with the save button, then lets the widget refresh. */
	private void leave(ActivityController<? extends WhiteboardEditBase> editor) {
		// nav_save calls finish, so isFinishing holds in onDestroy and the widgets, including a
		// link partner's, get refreshed.
		editor.get().findViewById(R.id.nav_save).performClick();
		// The fragments save during destroy, before the refresh; runServices then delivers it so
		// the widget views show the saved note.
		editor.pause().stop().destroy();
		runServices();
	}

	private String widgetText(int wid) {
		View v = widgets.getViewFor(wid);
		return ((TextView) v.findViewById(R.id.boardTextCenter)).getText().toString();
	}

	/** Runs the main looper until the condition holds (background tasks post their results). */
	private void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 500 times with 10 ms sleeps, about five seconds, idling the looper each
		// round; the assert fails if the condition never held.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	/** The n-th view of the type under root, in layout order. */
	private static <T extends View> T find(View root, Class<T> type, int n) {
		// Views are gathered level by level from root, so n counts matches in that breadth-first
		// order; n of 0 gives the first, and null comes back when there are fewer than n + 1.
		List<View> all = new ArrayList<View>();
		all.add(root);
		for (int i = 0; i < all.size(); i++)
			if (all.get(i) instanceof ViewGroup)
				for (int j = 0; j < ((ViewGroup) all.get(i)).getChildCount(); j++)
					all.add(((ViewGroup) all.get(i)).getChildAt(j));
		for (View v : all)
			if (type.isInstance(v) && n-- == 0)
				return type.cast(v);
		return null;
	}

	@Test
	public void writeTextNote() {
		int wid = addWidget();
		WhiteboardDb db = new WhiteboardDb(app);
		db.open();
		// Speech input is enabled for the board, and an activity is registered for the recognizer
		// intent so a query for one finds it.
		db.updateEnableSpeak(wid, 1);
		db.close();
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.voice";
		recognizer.activityInfo.name = "com.example.voice.Recognizer";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		ActivityController<? extends WhiteboardEditBase> editor = tap(wid);
		// The toolbar's buttons carry words, and the note's name is readable on the board colour.
		int[] buttons = { R.id.toolbar_add, R.id.toolbar_bullets, R.id.toolbar_color, R.id.toolbar_erase,
				R.id.toolbar_clear, R.id.toolbar_clear_checked, R.id.toolbar_undo };
		int[] words = { R.string.add, R.string.bullets, R.string.color, R.string.erase, R.string.clear,
				R.string.clear_checked, R.string.undo };
		for (int i = 0; i < buttons.length; i++)
			assertEquals(app.getString(words[i]), ((TextView) editor.get().findViewById(buttons[i])).getText().toString());
		TextView name = (TextView) editor.get().findViewById(R.id.toolbar_name);
		// The name's text colour comes from getBlackOrWhite on the board colour, so it must differ
		// from the background.
		assertNotEquals(((ColorDrawable) name.getBackground()).getColor(), name.getCurrentTextColor());
		((EditText) editor.get().findViewById(R.id.board)).setText("Buy milk");
		// Spoken words follow the typed text, which is not saved yet.
		editor.get().findViewById(R.id.speak).performClick();
		Intent asked = shadowOf(editor.get()).getNextStartedActivityForResult().intent;
		// Feeding the recognizer's result back appends the spoken words on a new line after the
		// unsaved typed text.
		shadowOf(editor.get()).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("call mom"))));
		leave(editor);
		assertEquals("Buy milk\ncall mom", widgetText(wid));
	}

	@Test
	public void makeChecklistAndTickItem() {
		int wid = addWidget();
		ActivityController<? extends WhiteboardEditBase> controller = tap(wid);
		WhiteboardEditBase editor = controller.get();
		// The add button routes to onMenuSelected(1), which starts the list chooser for a result;
		// the test runs that activity itself and hands its result code back.
		editor.findViewById(R.id.toolbar_add).performClick();
		Intent listIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
		WhiteboardTextList list = Robolectric.buildActivity(WhiteboardTextList.class, listIntent).setup().get();
		list.findViewById(R.id.text_list_checklist).performClick();
		EditText name = (EditText) list.findViewById(R.id.text_list_name);
		// The new-list button reads the focused view, which Robolectric does not set on its own.
		shadowOf(list).setCurrentFocus(name); // the host reports no focus of its own
		name.setText("Shopping");
		list.findViewById(R.id.text_list_new).performClick();
		shadowOf(editor).receiveResult(listIntent, shadowOf(list).getResultCode(), null);
		shadowOf(Looper.getMainLooper()).idle();

		for (String thing : new String[] { "Milk", "Eggs" }) {
			// Each item is entered through the latest dialog and saved; idling lets the list
			// redraw before the next one.
			editor.findViewById(R.id.checklist_add).performClick();
			Dialog item = ShadowDialog.getLatestDialog();
			((EditText) item.findViewById(R.id.checklist_input)).setText(thing);
			item.findViewById(R.id.checklist_save).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Milk is cut and pasted at the end of its own list.
		editor.findViewById(R.id.toolbar_width).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((ViewGroup) editor.findViewById(R.id.checklist_list)).getChildAt(0).performClick();
		editor.findViewById(R.id.toolbar_ccp_cut).performClick();
		editor.findViewById(R.id.toolbar_ccp_paste).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The first checkbox is now Eggs, so the widget shows it ticked with a root sign and Milk
		// with a bullet.
		find(editor.findViewById(R.id.checklist_layout), CheckBox.class, 0).performClick();
		leave(controller);
		assertEquals("\u221a Eggs\n\u2022 Milk", widgetText(wid));
	}

	@Test
	public void drawMarker() throws Exception {
		int wid = addWidget();
		final ActivityController<? extends WhiteboardEditBase> editor = tap(wid);
		editor.get().findViewById(R.id.nav_marker).performClick();
		// Drawing waits until the loading backdrop is gone, polling since the marker tab may post
		// its result from other work.
		waitFor(() -> editor.get().findViewById(R.id.loading_backdrop).getVisibility() == View.GONE);
		ViewGroup paint = (ViewGroup) editor.get().findViewById(R.id.paint);
		View canvas = paint.getChildAt(0);
		// The PaintView child is the canvas; the first child is kept only if none is found.
		for (int i = 0; i < paint.getChildCount(); i++)
			if (paint.getChildAt(i) instanceof WhiteboardPaintFragment.PaintView) canvas = paint.getChildAt(i);
		// One stroke from (20, 20) to (100, 100), down, move and up.
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 100, 0));
		int width = canvas.getWidth(), height = canvas.getHeight();
		leave(editor);
		ImageView marker = (ImageView) widgets.getViewFor(wid).findViewById(R.id.markerPaint);
		Bitmap b = ((BitmapDrawable) marker.getDrawable()).getBitmap();
		// The widget shows the saved marker file: half the canvas on a 2x2 board (an unlinked
		// board is not scaled as a linked one).
		assertEquals(width / 2f, b.getWidth(), 1);
		assertEquals(height / 2f, b.getHeight(), 1);
	}

	@Test
	public void markerTabOfARemovedBoardSaysSoAndCloses() throws Exception {
		int wid = addWidget();
		final WhiteboardEditBase editor = tap(wid).get();
		// The launcher removes the board while it is open.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setComponent(new ComponentName(app, WhiteboardWidget2x2.class)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid));
		runServices();
		editor.findViewById(R.id.nav_marker).performClick();
		// The marker tab then finds no board, shows its error toast and finishes; the finish may
		// come from posted work, hence the polling.
		waitFor(() -> editor.isFinishing());
		assertEquals("Error P1 - Email developer if continues", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recordAndPlayAudio() {
		// The host's player knows no codecs: every file plays as a one-second clip.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		int wid = addWidget();
		WhiteboardEditBase editor = tap(wid).get();
		editor.findViewById(R.id.nav_audio).performClick();
		editor.findViewById(R.id.record_record_button).performClick();
		editor.findViewById(R.id.record_stop_button).performClick();
		ListView list = (ListView) editor.findViewById(R.id.record_list);
		assertEquals(1, list.getAdapter().getCount());
		File wav = WhiteboardRecordFragment.getAudioFiles(wid)[0];
		// At least 44 bytes, the size of a plain WAV header, so a file was written even if the
		// recording holds no samples.
		assertTrue(wav.length() >= 44);

		// Selecting row 0 before play gives the player a file; playing swaps in the pause button
		// and shows the file's display name.
		list.performItemClick(null, 0, 0);
		editor.findViewById(R.id.record_play_button).performClick();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.record_pause_button).getVisibility());
		assertEquals(WhiteboardRecordFragment.getAudioName(wav.getName()),
				((TextView) editor.findViewById(R.id.record_playing)).getText().toString());
	}

	@Test
	public void addPhotoWithTextNote() throws Exception {
		WhiteboardEditBase editor = tap(addWidget()).get();
		editor.findViewById(R.id.nav_photo).performClick();
		assertEquals(3, editor.mTabHost.getCurrentTab());

		// The gallery picks a picture.
		File picture = new File(app.getCacheDir(), "picture.jpeg");
		FileOutputStream jpeg = new FileOutputStream(picture);
		// A blank 200 by 150 JPEG in the cache stands for the gallery's pick.
		Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		jpeg.close();
		editor.findViewById(R.id.photo_search).performClick();
		Intent search = shadowOf(editor).getNextStartedActivityForResult().intent;
		// The picked file comes back as the result's data Uri, adding one row to the photo list.
		shadowOf(editor).receiveResult(search, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		ListView photos = (ListView) editor.findViewById(android.R.id.list);
		assertEquals(1, photos.getAdapter().getCount());

		// Open it and put a text point on it.
		photos.performItemClick(null, 0, 0);
		Intent view = shadowOf(editor).getNextStartedActivityForResult().intent;
		ActivityController<WhiteboardPhotoView> viewer = Robolectric.buildActivity(WhiteboardPhotoView.class, view).setup();
		// The views the photo view adds during its first layout get their own layout pass.
		viewer.get().indicatorView.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		View indicator = viewer.get().indicatorView;
		indicator.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		indicator.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// A tap on the photo asks for the kind of note: Text.
		View types = viewer.get().getSupportFragmentManager().findFragmentByTag("dialog").getView();
		find(types, TextView.class, 0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View note = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		find(note, EditText.class, 0).setText("Look here");
		// The save button has no id to look it up by, so ImageViews are tried in order until one
		// was built from the save drawable.
		for (int i = 0; ; i++) {
			ImageView button = find(note, ImageView.class, i);
			if (shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.photo_point_save) {
				button.performClick();
				break;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		viewer.get().finish();
		viewer.pause().stop().destroy();
		// The viewer's own intent goes back as the result data, as the photo tab expects on
		// return.
		shadowOf(editor).receiveResult(view, Activity.RESULT_OK, view);

		String dir = view.getStringExtra("com.pelritix.whiteboardpro.directory");
		WhiteboardDb db = new WhiteboardDb(app);
		db.open();
		// The directory extra identifies the photo, and a text point's words are stored in its
		// mpath column.
		Cursor c = db.fetchPhotoPoints(WhiteboardPhotoFragment.getPhotoId(dir));
		assertEquals(1, c.getCount());
		assertEquals("Look here", c.getString(c.getColumnIndexOrThrow("mpath")));
		c.close();
		db.close();
	}

	@Test
	public void boardSettingsHideTabsLockOrientationHideStatusBarAndToggleFullscreen() {
		int wid = addWidget();
		WhiteboardDb db = new WhiteboardDb(app);
		db.open();
		// Marker and audio are hidden; the lock string is read below as portrait for Text and none
		// for Marker.
		db.updateHiddenTabs(wid, "MA");
		db.updateOrientationLock(wid, "T2M0A0P0");
		db.updateStatusBar(wid, 1);
		db.updateFullscreenToggle(wid, 1);
		WhiteboardEditBase editor = tap(wid).get();
		assertEquals(View.GONE, editor.findViewById(R.id.nav_marker).getVisibility());
		assertEquals(View.GONE, editor.findViewById(R.id.nav_audio).getVisibility());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.nav_photo).getVisibility());
		// The tap asks for the text tab, so its portrait lock applies at once.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, editor.getRequestedOrientation());
		// setCurrentTab still reaches a hidden tab, since hiding only removes its nav button;
		// onTabChanged re-runs lockOrientation.
		editor.mTabHost.setCurrentTab(1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, editor.getRequestedOrientation());
		editor.mTabHost.setCurrentTab(0);
		assertTrue((editor.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		View toggle = editor.findViewById(R.id.toggle_fullscreen);
		// Bars were visible, so the first click hides both the nav bar and the toolbar; the second
		// brings them back.
		toggle.performClick();
		assertEquals(View.GONE, editor.findViewById(R.id.static_nav_layout).getVisibility());
		assertEquals(View.GONE, editor.findViewById(R.id.toolbar_layout).getVisibility());
		toggle.performClick();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.static_nav_layout).getVisibility());

		// Changed in the settings, they apply when the settings return.
		db.updateStatusBar(wid, 0);
		db.updateFullscreenToggle(wid, 0);
		db.updateHiddenTabs(wid, "TM");
		db.close();
		editor.findViewById(R.id.nav_settings).performClick();
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals(0, editor.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(View.GONE, toggle.getVisibility());
		// The editor leaves a tab that is now hidden, and a tap (which asks for Text) opens on the first shown tab.
		assertEquals(2, editor.mTabHost.getCurrentTab());
		// A fresh tap asks for text too, yet opens on audio, where the toolbar is hidden because
		// the tab is 2 or more.
		editor = tap(wid).get();
		assertEquals(2, editor.mTabHost.getCurrentTab());
		assertEquals(View.GONE, editor.findViewById(R.id.toolbar_layout).getVisibility());
	}

	@Test
	public void writeTextNoteOnHomeScreen() {
		int wid = addHomeScreenWidget();
		ActivityController<? extends WhiteboardEditBase> editor = tap(wid);
		assertTrue(editor.get() instanceof WhiteboardEditTrans);
		runServices();
		// Launching with homeScreenEdit set hides the widget, so it shows no text until the editor
		// closes.
		assertEquals("", widgetText(wid)); // hidden while the board is edited over it
		((EditText) editor.get().findViewById(R.id.board)).setText("Call Bob");
		leave(editor);
		assertEquals("Call Bob", widgetText(wid));
	}

	@Test
	public void deleteTextOnHomeScreen() {
		int wid = addHomeScreenWidget();
		WhiteboardEditBase editor = tap(wid).get();
		// On the text tab the delete button opens the text delete dialog; its positive button
		// removes the note, leaving the empty view and no text rows.
		editor.findViewById(R.id.toolbar_delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.empty).getVisibility());
		WhiteboardDb db = new WhiteboardDb(app);
		db.open();
		Cursor c = db.fetchAllText(wid);
		assertEquals(0, c.getCount());
		c.close();
		db.close();
	}
}
