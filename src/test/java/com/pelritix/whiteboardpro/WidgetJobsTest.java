/*
 * End-to-end Robolectric tests of the board widgets, with the test standing in for both the
 * launcher and the system. addWidget checks the provider's manifest entry and xml, binds a new id
 * on the shadow AppWidgetManager and sends APPWIDGET_UPDATE. runSystem then delivers queued
 * broadcasts to fresh manifest receivers and runs the IntentServices they start, repeating until
 * nothing is left, so tests call it after anything that sends broadcasts and before reading views.
 * tap clicks a view the shadow holds for a widget and returns the activity that click started.
 * Within a test, the shadow manager, the lastWid and delivered counters, the "WhiteboardPro"
 * preferences and the "Default" settings template that new boards copy are all shared.
 */
package com.pelritix.whiteboardpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelritix.whiteboardpro.classic.WhiteboardPaintClassic;
import com.pelritix.whiteboardpro.classic.WhiteboardPaintClassicTrans;
import com.pelritix.whiteboardpro.classic.WhiteboardTextClassic;
import com.pelritix.whiteboardpro.classic.WhiteboardTextClassicTrans;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The board widgets' jobs, with Robolectric as the launcher and AppWidgetManager. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

	/**
	 * The fifteen provider classes, one per grid size, that everySizeIsDeclaredAndLaidOut and
	 * removeWidgetDeletesItsChecklistsOnly loop over.
	 */
	static final Class<?>[] SIZES = { WhiteboardWidget1x1.class, WhiteboardWidget1x2.class, WhiteboardWidget1x4.class,
			WhiteboardWidget2x1.class, WhiteboardWidget2x2.class, WhiteboardWidget2x3.class, WhiteboardWidget2x4.class,
			WhiteboardWidget3x1.class, WhiteboardWidget3x2.class, WhiteboardWidget3x3.class, WhiteboardWidget4x1.class,
			WhiteboardWidget4x2.class, WhiteboardWidget4x3.class, WhiteboardWidget4x4.class, WhiteboardWidget5x5.class };

	private Application app;
	/**
	 * Shadow of the app's AppWidgetManager; it keeps a view for each bound id, which getViewFor
	 * returns.
	 */
	private ShadowAppWidgetManager launcher;
	/**
	 * The last id handed out; addWidget pre-increments it, so the first widget gets id 1, and a
	 * test may set it to steer the next id.
	 */
	private int lastWid = 0;
	/**
	 * Index into getBroadcastIntents, which keeps every broadcast sent so far; entries below it
	 * have already been delivered, so runSystem never hands one out twice.
	 */
	private int delivered = 0;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		launcher = shadowOf(AppWidgetManager.getInstance(app));
		// broadcasts go through runSystem(): Robolectric would also hand an explicit one to every
		// other receiver whose filter matches its action
		shadowOf(app).clearRegisteredReceivers();
		// Boards and borders are written as files under the external dir, which needs the storage
		// state to be mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the screen size GetDimensions measures and stores
		app.getSharedPreferences("WhiteboardPro", 0).edit().putInt("Width", 480).putInt("Height", 800).commit();
		// a settings template the user saved; new boards copy it, drawing their board and border
		template("BOARD_COLOR_SETTING#-1");
	}

	/**
	 * Writes the template as "KEY#value" lines; a test that calls this after setUp replaces
	 * setUp's template before adding its widget.
	 */
	private void template(String settings) throws Exception {
		FileWriter f = new FileWriter(new File(WhiteboardUtils.getSettingsDir(), "Default"));
		f.write(settings);
		f.close();
	}

	/**
	 * Adds a widget as the launcher does: the provider must be declared with its provider xml;
	 * the id is bound to it and the provider gets APPWIDGET_UPDATE, which starts UpdateService.
	 */
	private int addWidget(Class<?> provider) throws Exception {
		ComponentName cn = new ComponentName(app, provider);
		// GET_META_DATA is needed for receiver.metaData to hold the provider xml reference.
		ActivityInfo receiver = app.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);
		int xml = receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		// For WhiteboardWidget2x2 this gives "2x2", so its xml must be named
		// whiteboard_widget_2x2.
		String size = provider.getSimpleName().substring("WhiteboardWidget".length());
		assertEquals("whiteboard_widget_" + size, app.getResources().getResourceEntryName(xml));
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = cn;
		XmlResourceParser p = app.getResources().getXml(xml);
		// Skips the document start and anything else up to the root element.
		while (p.next() != XmlResourceParser.START_TAG) {
		}
		assertEquals("appwidget-provider", p.getName());
		// The layout is read from the android namespace, and every size must use R.layout.widget.
		info.initialLayout = p.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
		assertEquals(R.layout.widget, info.initialLayout);
		launcher.addInstalledProvider(info);

		int wid = ++lastWid;
		// Binding gives the id a view on the shadow, which the provider's update then fills and
		// getViewFor later returns.
		launcher.bindAppWidgetId(wid, cn);
		// Explicit, so only this provider receives it; it waits in the queue until runSystem.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(cn)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { wid }));
		runSystem();
		return wid;
	}

	/**
	 * Plays the system: delivers the broadcasts sent so far, an explicit one to its own component
	 * and an implicit one to the manifest receivers whose filters match (each to a new receiver, as
	 * the system does), and runs the services they start.
	 */
	@SuppressWarnings("unchecked")
	private void runSystem() throws Exception {
		// Work already posted to the main looper runs before the queue is read, so any broadcasts
		// it sends are delivered in this pass.
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		while (delivered < sent.size()) {
			Intent b = sent.get(delivered++);
			// queryBroadcastReceivers resolves an explicit intent to its own component and an
			// implicit one to each manifest receiver whose filter matches; each delivery goes to a
			// new instance.
			for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(b, 0))
				((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, b);
		}
		Intent i;
		// Each started service runs synchronously, and then the looper is idled so anything it
		// posted runs too.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends IntentService> c = (Class<? extends IntentService>) Class.forName(i.getComponent().getClassName());
			Robolectric.buildIntentService(c, i).create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Services run after the delivery loop may send new broadcasts; the recursion delivers
		// those and runs the services they start, stopping once a pass adds no broadcast.
		if (delivered < sent.size())
			runSystem();
	}

	/** Taps a view of the widget; returns the activity intent its PendingIntent started. */
	private Intent tap(int wid, int id) throws Exception {
		// The click fires the view's PendingIntent, and runSystem handles any broadcast or service
		// it starts; the result is null when no activity was started.
		launcher.getViewFor(wid).findViewById(id).performClick();
		runSystem();
		return shadowOf(app).getNextStartedActivity();
	}

	private String shownText(int wid) {
		TextView text = launcher.getViewFor(wid).findViewById(R.id.boardTextCenter);
		assertNotNull("widget " + wid + " shows no board", text);
		return text.getText().toString();
	}

	private Drawable shownDrawable(int wid, int id) {
		return ((ImageView) launcher.getViewFor(wid).findViewById(id)).getDrawable();
	}

	/** The name of the resource or file an image view of the widget shows. */
	private String shownImage(int wid, int id) {
		Drawable d = shownDrawable(wid, id);
		// A drawable built from a resource reports that resource's id, for example drawer_hide
		// after hideWidget; otherwise it is a bitmap decoded from a file and is named by the path
		// it was read from.
		int res = shadowOf(d).getCreatedFromResId();
		if (res > 0)
			return app.getResources().getResourceEntryName(res);
		return new File(shadowOf(((BitmapDrawable) d).getBitmap()).getCreatedFromPath()).getName();
	}

	private int markerWidth(int wid) {
		// The test's marker images differ only in width, so the width tells which marker is shown.
		return ((BitmapDrawable) shownDrawable(wid, R.id.markerPaint)).getBitmap().getWidth();
	}

	private WhiteboardDb db() {
		// open returns the database itself, so it chains onto the constructor; callers close it.
		return new WhiteboardDb(app).open();
	}

	private String column(Cursor c, String name) {
		// This closes the cursor, so it must be the last read from that cursor.
		String s = c.getString(c.getColumnIndexOrThrow(name));
		c.close();
		return s;
	}

	private int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	private int textId(int wid) {
		WhiteboardDb db = db();
		Cursor c = db.fetchAllText(wid);
		// moveToFirst is needed before reading; a new board has one text, so this returns that
		// text's id.
		c.moveToFirst();
		int tid = c.getInt(c.getColumnIndexOrThrow("_id"));
		c.close();
		db.close();
		return tid;
	}

	@Test
	public void addBoardWidget() throws Exception {
		int wid = addWidget(WhiteboardWidget2x2.class);

		WhiteboardDb db = db();
		Cursor note = db.fetchNote(wid);
		// One note row per board, holding the board and border file names.
		assertEquals(1, note.getCount());
		String board = note.getString(note.getColumnIndexOrThrow("path"));
		String border = column(note, "bpath");
		Cursor text = db.fetchAllText(wid);
		assertEquals(1, text.getCount());
		text.moveToFirst();
		assertEquals("New Text", text.getString(text.getColumnIndexOrThrow("name")));
		String body = column(text, "body");
		db.close();

		// Prints what the widget shows so it can be looked at by hand; the asserts below do the
		// checking.
		System.out.println("Whiteboard widget 2x2 (id " + wid + ") shows:");
		System.out.println("  board:  " + shownImage(wid, R.id.boardPaint));
		System.out.println("  border: " + shownImage(wid, R.id.border));
		System.out.println("  text:   \"" + shownText(wid).replace("\n", "\\n") + "\"");

		// The starter text is the app name, a blank line and the tap-to-edit hint, and the widget
		// shows it unchanged.
		assertEquals(app.getString(R.string.app_name) + "\n\n" + app.getString(R.string.tap_to_edit), body);
		assertEquals(body, shownText(wid));
		// Both images exist on external storage, and the views show those very files, compared by
		// name.
		assertTrue(new File(WhiteboardUtils.getExternalDir(), board).isFile());
		assertTrue(new File(WhiteboardUtils.getExternalDir(), border).isFile());
		assertEquals(board, shownImage(wid, R.id.boardPaint));
		assertEquals(border, shownImage(wid, R.id.border));
	}

	@Test
	public void everySizeIsDeclaredAndLaidOut() throws Exception {
		for (Class<?> size : SIZES) {
			int wid = addWidget(size);
			// The provider's class name is the assert message, so a failure names the size that
			// broke.
			assertEquals(size.getSimpleName(), app.getString(R.string.app_name) + "\n\n" + app.getString(R.string.tap_to_edit), shownText(wid));
			assertNotNull(size.getSimpleName(), shownDrawable(wid, R.id.boardPaint));
			assertNotNull(size.getSimpleName(), shownDrawable(wid, R.id.border));
		}
	}

	@Test
	public void tapOpensTheEditorTheSettingsChoose() throws Exception {
		int wid = addWidget(WhiteboardWidget2x2.class);
		// EDIT_MODE_LAYOUT (classic editors), homeScreenEdit (see-through), preference (paint): expected editor
		Object[][] cases = { { false, 0, 0, WhiteboardEdit.class }, { false, 1, 0, WhiteboardEditTrans.class },
				{ true, 0, 0, WhiteboardTextClassic.class }, { true, 0, 1, WhiteboardPaintClassic.class },
				{ true, 1, 0, WhiteboardTextClassicTrans.class }, { true, 1, 1, WhiteboardPaintClassicTrans.class } };
		for (Object[] c : cases) {
			// EDIT_MODE_LAYOUT is global, while homeScreenEdit and preference are stored per board
			// in the database.
			app.getSharedPreferences("WhiteboardPro", 0).edit().putBoolean("EDIT_MODE_LAYOUT", (Boolean) c[0]).commit();
			WhiteboardDb db = db();
			db.updateHomeEdit(wid, (Integer) c[1]);
			db.updatePref(wid, (Integer) c[2]);
			db.close();
			// Redrawing rebuilds the views so the tap's PendingIntent reflects the new settings;
			// the 22 comes back as the editor's wsize extra.
			WhiteboardUtils.updateWidgets(app, wid, 22);
			runSystem();

			Intent editor = tap(wid, R.id.widget);
			assertEquals(Arrays.toString(c), ((Class<?>) c[3]).getName(), editor.getComponent().getClassName());
			assertEquals(wid, editor.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
			assertEquals(22, editor.getIntExtra("com.pelritix.whiteboardpro.wsize", 0));
		}
	}

	@Test
	public void scrollUpDownAndLeftRight() throws Exception {
		// Scrolling is on with an amount of 10: each scrollDown drops ten more characters from the
		// start of the shown text, and scrollUp puts ten back.
		template("TEXT_SCROLL_SETTING#1\nTEXT_SCROLL_AMOUNT_SETTING#10");
		int wid = addWidget(WhiteboardWidget2x2.class);
		String note = app.getString(R.string.app_name) + "\n\n" + app.getString(R.string.tap_to_edit);

		// The offsets go 10, then 20, then back to 10.
		tap(wid, R.id.scrollDown);
		assertEquals(note.substring(10), shownText(wid));
		tap(wid, R.id.scrollDown);
		assertEquals(note.substring(20), shownText(wid));
		tap(wid, R.id.scrollUp);
		assertEquals(note.substring(10), shownText(wid));

		// a second text and two markers, named as the editors name them
		WhiteboardDb db = db();
		int second = (int) db.createText(wid, 0, "Second");
		db.updateTextNote(second, "Second text", System.currentTimeMillis());
		for (int i = 0; i < 2; i++) {
			int mid = (int) db.createMarker(wid, "Marker " + i);
			// Named like the marker files the editors save, "Marker-<board>-<marker>-0.png".
			File png = new File(WhiteboardUtils.getExternalDir(), "Marker-" + wid + "-" + mid + "-0.png");
			FileOutputStream out = new FileOutputStream(png);
			// the markers differ in width, which tells them apart on the widget
			Bitmap.createBitmap(10 + 10 * i, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			db.updateMarkerPath(mid, png.getName());
		}
		db.close();
		WhiteboardUtils.updateWidgets(app, wid, 22);
		runSystem();
		// After the new rows are added, the redraw shows the first text from its start, not at the
		// earlier scroll offset.
		assertEquals(note, shownText(wid));

		// The widths are 10 and 20, so 30 minus the first marker's width gives the other marker's
		// width.
		int marker = markerWidth(wid);
		tap(wid, R.id.scrollRight);
		assertEquals("Second text", shownText(wid));
		assertEquals(30 - marker, markerWidth(wid));
		// With two texts, scrolling right from the second wraps to the first, and scrolling left
		// from the first wraps to the second.
		tap(wid, R.id.scrollRight);
		assertEquals(note, shownText(wid));
		assertEquals(marker, markerWidth(wid));
		tap(wid, R.id.scrollLeft);
		assertEquals("Second text", shownText(wid));
		assertEquals(30 - marker, markerWidth(wid));

		// After a restart the cached views are gone: one board scrolls first, then another.
		int other = addWidget(WhiteboardWidget2x2.class);
		WhiteboardWidget2x2.rv.clear();
		// wid scrolls first; other must still scroll its own text, ten characters down from its
		// start.
		tap(wid, R.id.scrollRight);
		tap(other, R.id.scrollDown);
		assertEquals(note.substring(10), shownText(other));
	}

	@Test
	public void speakAppendsToTheSelectedText() throws Exception {
		template("TEXT_VOICE_SETTING#1");
		int wid = addWidget(WhiteboardWidget2x2.class);
		// a 1x1 board linked to it shows the same texts; the text is selected (the editor's text tab
		// selects the one it opens)
		int linked = addWidget(WhiteboardWidget1x1.class);
		// The link runs both ways, with each board storing the other's id, and wid marked as
		// primary.
		app.getSharedPreferences("WhiteboardPro", 0).edit().putInt("TEXT_SELECT_" + wid, textId(wid))
				.putInt("LINK_WID_" + wid, linked).putInt("LINK_WSIZE_" + wid, 11).putBoolean("LINK_PRIMARY_" + wid, true)
				.putInt("LINK_WID_" + linked, wid).putInt("LINK_WSIZE_" + linked, 22).commit();
		// a recogniser is installed
		ResolveInfo recogniser = new ResolveInfo();
		recogniser.activityInfo = new ActivityInfo();
		recogniser.activityInfo.packageName = "recogniser";
		recogniser.activityInfo.name = "Recogniser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
		String note = shownText(wid);

		Intent speak = tap(wid, R.id.speak);
		assertEquals(VoiceRecognition.class.getName(), speak.getComponent().getClassName());
		ActivityController<VoiceRecognition> voice = Robolectric.buildActivity(VoiceRecognition.class, speak).setup();
		// VoiceRecognition starts the recogniser for a result, which receiveResult below answers.
		Intent ask = shadowOf(voice.get()).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());
		// Two candidates; only the first, trimmed, ends up on a new line of the text, as the
		// asserts below check.
		ArrayList<String> words = new ArrayList<String>(Arrays.asList(" buy milk ", "by silk"));
		shadowOf(voice.get()).receiveResult(ask, android.app.Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, words));
		assertTrue(voice.get().isFinishing());
		// Delivers what was sent after the result, so both linked boards are redrawn.
		runSystem();

		assertEquals(note + "\nbuy milk", shownText(wid));
		assertEquals(note + "\nbuy milk", shownText(linked));
	}

	@Test
	public void speakWithNoTextSelectedShowsTheErrorAndCloses() throws Exception {
		template("TEXT_VOICE_SETTING#1");
		// no editor has selected a text yet
		int wid = addWidget(WhiteboardWidget2x2.class);
		// With no TEXT_SELECT_ key for the board, setup alone shows the toast and finishes the
		// activity.
		VoiceRecognition voice = Robolectric.buildActivity(VoiceRecognition.class, tap(wid, R.id.speak)).setup().get();
		assertEquals("Error V - Report to developer if continues.", ShadowToast.getTextOfLatestToast());
		assertTrue(voice.isFinishing());
	}

	@Test
	public void microphoneRecordsAnAudioNote() throws Exception {
		template("AUDIO_BUTTON_SETTING#1");
		int wid = addWidget(WhiteboardWidget2x2.class);
		// The saved indicator stays hidden until a recording exists.
		assertEquals(View.GONE, launcher.getViewFor(wid).findViewById(R.id.audio_note_saved).getVisibility());

		Intent mic = tap(wid, R.id.audio_note);
		assertEquals(DialogActivity.class.getName(), mic.getComponent().getClassName());
		ActivityController<DialogActivity> dialog = Robolectric.buildActivity(DialogActivity.class, mic).setup();
		dialog.get().findViewById(R.id.record_record_button).performClick();
		// the recorder's thread makes the file, then writes the samples after the WAV header
		File[] audio = WhiteboardRecordFragment.getAudioFiles(wid);
		// Polls up to 500 times at 10 ms each, five seconds in all, until a file longer than the
		// 44-byte header is there.
		for (int t = 0; t < 500 && (audio.length == 0 || audio[0].length() <= 44); t++) {
			Thread.sleep(10);
			audio = WhiteboardRecordFragment.getAudioFiles(wid);
		}
		assertEquals(1, audio.length);
		dialog.get().findViewById(R.id.record_stop_button).performClick();
		// The dialog is taken through the end of its lifecycle, and then runSystem redraws the
		// board, which now shows the saved indicator.
		dialog.pause().stop().destroy();
		runSystem();

		assertTrue(audio[0].length() > 44);
		assertEquals(View.VISIBLE, launcher.getViewFor(wid).findViewById(R.id.audio_note_saved).getVisibility());
	}

	@Test
	public void removeWidgetDeletesItsRowsAndFiles() throws Exception {
		int wid = addWidget(WhiteboardWidget2x2.class);
		WhiteboardDb db = db();
		Cursor note = db.fetchNote(wid);
		File board = new File(WhiteboardUtils.getExternalDir(), note.getString(note.getColumnIndexOrThrow("path")));
		File border = new File(WhiteboardUtils.getExternalDir(), column(note, "bpath"));
		db.close();
		// An audio file path for this board, created empty so its removal can be checked.
		File audio = WhiteboardRecordFragment.getNewPath(app, wid);
		audio.createNewFile();
		// Besides the external images, a file with the board file's name sits in the app's
		// internal files dir.
		assertTrue(board.isFile() && border.isFile() && audio.isFile() && app.getFileStreamPath(board.getName()).isFile());

		// the launcher removes the widget
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setComponent(new ComponentName(app, WhiteboardWidget2x2.class)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid));
		// Delivered to the 2x2 provider only; afterwards the rows and all four files checked above
		// must be gone.
		runSystem();

		db = db();
		assertEquals(0, count(db.fetchNote(wid)));
		assertEquals(0, count(db.fetchAllText(wid)));
		db.close();
		assertFalse(board.exists());
		assertFalse(border.exists());
		assertFalse(audio.exists());
		assertFalse(app.getFileStreamPath(board.getName()).exists());
	}

	@Test
	public void removeWidgetDeletesItsChecklistsOnly() throws Exception {
		int other = addWidget(WhiteboardWidget1x2.class);
		WhiteboardDb db = db();
		for (Class<?> size : SIZES) {
			// another board's checklist, with the text id the launcher now gives a new widget as its id
			int todo = (int) db.createText(other, 1, "Todo");
			db.createChecklist(todo, "Call Bob", 0);
			lastWid = todo - 1;
			int wid = addWidget(size);
			int packing = (int) db.createText(wid, 1, "Packing");
			db.createChecklist(packing, "Socks", 0);
			db.createChecklist(packing, "Hat", 1);

			app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
					.setComponent(new ComponentName(app, size)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid));
			runSystem();
			// The deleted board's checklists go, while the checklist whose text id equals the
			// widget id stays.
			assertEquals(size.getSimpleName(), 0, count(db.fetchAllChecklist(packing)));
			assertEquals(size.getSimpleName(), 1, count(db.fetchAllChecklist(todo)));
		}
		db.close();
	}

	@Test
	public void updateAndHideBroadcastsRedrawOrBlankTheBoard() throws Exception {
		int wid = addWidget(WhiteboardWidget2x2.class);
		WhiteboardDb db = db();
		db.updateTextNote(textId(wid), "Changed", System.currentTimeMillis());
		db.close();

		WhiteboardUtils.updateWidgets(app, wid, 22);
		runSystem();
		assertEquals("Changed", shownText(wid));

		// hideWidget blanks the text and puts the drawer_hide resource on both the board and the
		// border.
		WhiteboardUtils.hideWidget(app, wid, 22);
		runSystem();
		assertEquals("", shownText(wid));
		assertEquals("drawer_hide", shownImage(wid, R.id.boardPaint));
		assertEquals("drawer_hide", shownImage(wid, R.id.border));
	}

	@Test
	public void globalEditNotificationBootAndStorage() throws Exception {
		int wid = addWidget(WhiteboardWidget2x2.class);
		NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

		// turned on in the editor the widget opens
		ActivityController<WhiteboardEdit> edit = Robolectric.buildActivity(WhiteboardEdit.class, tap(wid, R.id.widget)).setup();
		// Turns global edit on; ending the editor and running the system leads to a notification
		// being posted.
		edit.get().findViewById(R.id.menu_global).performClick();
		edit.pause().stop().destroy();
		runSystem();
		// The notification id is the widget id plus 2.
		Notification n = shadowOf(nm).getNotification(wid + 2);
		assertNotNull(n);
		// Sending its content intent starts the see-through editor, flagged for global edit.
		n.contentIntent.send();
		Intent editor = shadowOf(app).getNextStartedActivity();
		assertEquals(WhiteboardEditTrans.class.getName(), editor.getComponent().getClassName());
		assertTrue(editor.getBooleanExtra("com.pelritix.whiteboardpro.globalEdit", false));

		// a reboot clears notifications; BootReceiver posts it again
		nm.cancelAll();
		// Implicit, so runSystem gives it to each manifest receiver whose filter matches the boot
		// action.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		runSystem();
		assertNotNull(shadowOf(nm).getNotification(wid + 2));

		// storage comes back: the widgets are redrawn
		WhiteboardDb db = db();
		db.updateTextNote(textId(wid), "Changed", System.currentTimeMillis());
		db.close();
		// Carries the external storage directory as its data; after delivery the widget shows the
		// changed text.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		runSystem();
		assertEquals("Changed", shownText(wid));
	}
}
