/*
 * Robolectric tests that drive the archive, alarm and link screens against the app's database,
 * files and shared preferences. setUp stores a screen size and takes a shadow of the widget
 * manager. addWidget then places a board and uses runServices to run the services its broadcasts
 * start, so every test begins with a board that already has its first text. The small helpers find
 * list rows by their shown name, click rows and dialog buttons, and let the main looper run after
 * each step, because the screens react through posted work. Each test then checks the resulting
 * database rows, files, scheduled alarms, notifications or preference keys.
 */
package com.pelritix.whiteboardpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Calendar;

/** The archive, alarm and link screens, started from a board with the extras the classic editors send. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArchiveAlarmLinkTest {

	/**
	 * Prefix shared by the app's intent extras.
	 */
	private static final String P = "com.pelritix.whiteboardpro.";

	private Application app;
	private ShadowAppWidgetManager widgets;
	private SharedPreferences settings;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every test sees external storage as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		settings = app.getSharedPreferences("WhiteboardPro", 0);
		// the screen size GetDimensions stores
		settings.edit().putInt("Width", 480).putInt("Height", 800).commit();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	/** Places a widget; its UpdateService creates the board with one text. */
	private int addWidget(Class<? extends AppWidgetProvider> provider) {
		// The placed widget's id is the board id used for every later database and preference key.
		int wid = widgets.createWidget(provider, R.layout.widget);
		// the launcher holds the provider's info for a placed widget
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, provider);
		// Without the provider info, the widget manager does not know which provider this widget
		// belongs to.
		widgets.putWidgetInfo(wid, info);
		runServices();
		return wid;
	}

	/** Delivers pending broadcasts and runs the services they started. */
	@SuppressWarnings("unchecked")
	private void runServices() {
		// Delivers queued broadcasts first, since these are what start the services.
		idle();
		Intent i;
		// Each started service is built by its class name and handled synchronously. The idle
		// after it lets broadcasts it sent start further services, and the loop runs until none
		// are queued.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			try {
				Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(i.getComponent().getClassName()), i)
						.create().handleIntent();
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			idle();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String widgetText(int wid) {
		// The centre text view of the widget's current RemoteViews.
		return ((TextView) widgets.getViewFor(wid).findViewById(R.id.boardTextCenter)).getText().toString();
	}

	private int textId(int wid) {
		WhiteboardDb db = new WhiteboardDb(app).open();
		Cursor c = db.fetchAllText(wid);
		// The first text row of the board, which the new widget's service created.
		c.moveToFirst();
		int tid = c.getInt(c.getColumnIndexOrThrow("_id"));
		c.close();
		db.close();
		return tid;
	}

	private static byte[] png(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A solid colour so the file decodes as an ordinary picture of the given size.
		b.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An 8x8 JPEG, used for the photo folder's files.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static void write(File f, byte[] bytes) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(bytes);
		out.close();
	}

	private static void write(File f, String text) throws Exception {
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}

	/** The position of the list row whose view shows this name. */
	private static int row(ListView lv, int nameId, String name) {
		ListAdapter a = lv.getAdapter();
		// Each row's view is built afresh from the adapter, so the row need not be on screen.
		for (int i = 0; i < a.getCount(); i++)
			if (((TextView) a.getView(i, null, lv).findViewById(nameId)).getText().toString().equals(name))
				return i;
		// Fails the test when no row shows the name.
		throw new AssertionError(name + " not listed");
	}

	private static void click(ListView lv, int position) {
		// The position is passed as both position and row id.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		idle();
	}

	private static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idle();
	}

	private static String text(View v) {
		// Depth-first search that returns the first TextView's text found in the tree, or null.
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String s = text(((ViewGroup) v).getChildAt(i));
				if (s != null)
					return s;
			}
		return null;
	}

	@Test
	public void archiveListsFiltersPreviewsImportsDeletesAndConvertsTheOldArchive() throws Exception {
		int wid = addWidget(WhiteboardWidget2x2.class);
		File dir = WhiteboardUtils.getArchiveDir();
		// One entry of each kind: a text file, a picture, an audio file of 44 zero bytes, and a
		// photo folder holding two JPEGs.
		write(new File(dir, "Shopping.txt"), "Milk\nEggs");
		write(new File(dir, "Sketch.png"), png(48, 80));
		write(new File(dir, "[Lecture]W9T1700000000000A.wav"), new byte[44]);
		File photo = new File(dir, "0[Trip]W9T1700000000000A");
		photo.mkdirs();
		write(new File(photo, "photo_widget.jpeg"), jpeg());
		write(new File(photo, "photo_thumb.jpeg"), jpeg());
		// an archive an older version kept in the database
		WhiteboardDb db = new WhiteboardDb(app).open();
		// Database archive rows that the screen converts into files when it opens.
		db.createArchiveText(1, "Old note");
		db.createArchiveMarker(1, png(16, 16));
		db.close();

		Intent i = new Intent(app, WhiteboardArchive.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid)
				.putExtra(P + "wid_use", wid).putExtra(P + "boardColor", Color.WHITE);
		WhiteboardArchive archive = Robolectric.buildActivity(WhiteboardArchive.class, i).setup().get();
		// the conversion runs in the background behind a progress dialog
		for (int n = 0; n < 500 && ShadowDialog.getLatestDialog().isShowing(); n++) {
			Thread.sleep(10);
			idle();
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ListView lv = archive.getListView();

		// the old archive became files, once
		assertEquals("Old note", WhiteboardUtils.getTextFromFile(new File(dir, "Archived Text Note 1.txt")));
		assertTrue(new File(dir, "Archived Marker Note 1.png").isFile());
		db = new WhiteboardDb(app).open();
		assertEquals(0, db.fetchAllArchiveText().getCount());
		assertEquals(0, db.fetchAllArchiveMarker().getCount());
		db.close();
		// The four files plus the two converted entries.
		assertEquals(6, lv.getAdapter().getCount());
		row(lv, R.id.archive_row_name, "Lecture");
		row(lv, R.id.archive_row_name, "Trip");

		// filter by kind
		int[][] filters = { { R.id.archive_filter_text, 2 }, { R.id.archive_filter_marker, 2 },
				{ R.id.archive_filter_audio, 1 }, { R.id.archive_filter_photo, 1 }, { R.id.archive_filter_all, 6 } };
		for (int[] f : filters) {
			archive.findViewById(R.id.archive_filter).performClick();
			archive.findViewById(f[0]).performClick();
			idle();
			assertEquals(f[1], lv.getAdapter().getCount());
		}

		// preview the text, import it into the board
		click(lv, row(lv, R.id.archive_row_name, "Shopping"));
		AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Milk\nEggs", text(shadowOf(preview).getView()));
		press(preview, AlertDialog.BUTTON_POSITIVE);
		// The archive sets result code 1000 after an import.
		assertEquals(1000, shadowOf(archive).getResultCode());
		db = new WhiteboardDb(app).open();
		Cursor t = db.fetchAllText(wid);
		// The board's own first text plus the imported one, which the test finds last.
		assertEquals(2, t.getCount());
		t.moveToLast();
		assertEquals("Shopping", t.getString(t.getColumnIndexOrThrow("name")));
		assertEquals("Milk\nEggs", t.getString(t.getColumnIndexOrThrow("body")));
		t.close();
		db.close();

		// long-press a marker, import it into the board
		archive.findViewById(R.id.archive_filter).performClick();
		archive.findViewById(R.id.archive_filter_marker).performClick();
		idle();
		// Uses the adapter position as the child index, which holds while the two filtered rows
		// both fit on screen.
		lv.getChildAt(row(lv, R.id.archive_row_name, "Sketch")).performLongClick();
		idle();
		// The first item of the long-press menu imports the marker into the board.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		db = new WhiteboardDb(app).open();
		Cursor m = db.fetchAllMarker(wid);
		assertEquals(1, m.getCount());
		m.moveToFirst();
		assertEquals("Sketch", m.getString(m.getColumnIndexOrThrow("name")));
		assertTrue(m.getBlob(m.getColumnIndexOrThrow("mblob")).length > 0);
		// The imported marker's picture is also stored as a file under the external directory.
		assertTrue(new File(WhiteboardUtils.getExternalDir(), m.getString(m.getColumnIndexOrThrow("mpath"))).isFile());
		m.close();
		db.close();

		// preview the marker, delete it
		click(lv, row(lv, R.id.archive_row_name, "Sketch"));
		// The preview's negative button deletes the archive file, and the list then holds five
		// entries.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(new File(dir, "Sketch.png").exists());
		assertEquals(5, lv.getAdapter().getCount());
	}

	/** Picks a date and a time in the pickers WhiteboardAlarm opens, and the mode in its confirm dialog. */
	private AlertDialog pickDateAndTime(Calendar when, boolean persistent) {
		// WhiteboardAlarm shows the date picker first, then the time picker, then a confirm
		// dialog.
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		press(date, AlertDialog.BUTTON_POSITIVE);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
		press(time, AlertDialog.BUTTON_POSITIVE);
		AlertDialog set = ShadowAlertDialog.getLatestAlertDialog();
		// Picks persistent or passive mode in the confirm dialog.
		set.findViewById(persistent ? R.id.alarm_persistent : R.id.alarm_passive).performClick();
		return set;
	}

	private static void assertShows(AlertDialog set, String time) {
		String shown = ((TextView) set.findViewById(R.id.alarmText)).getText().toString();
		// The confirm text ends with two spaces and the time in 12-hour form.
		assertTrue(shown, shown.endsWith("  " + time));
	}

	private String alarm(String table, int id) {
		WhiteboardDb db = new WhiteboardDb(app).open();
		// A null table reads the board's own alarm from its note row; otherwise it reads the alarm
		// of the text with that id.
		Cursor c = table == null ? db.fetchNote(id) : db.fetchText(id);
		c.moveToFirst();
		String a = c.getString(c.getColumnIndexOrThrow("alarm"));
		c.close();
		db.close();
		return a;
	}

	@Test
	public void alarmOnTheBoardAndOnATextFiresAndOpensTheNote() throws Exception {
		int wid = addWidget(WhiteboardWidget2x2.class);
		int first = textId(wid);
		WhiteboardDb db = new WhiteboardDb(app).open();
		int second = (int) db.createText(wid, 0, "Groceries");
		db.updateTextNote(second, "Milk", System.currentTimeMillis());
		db.close();
		Calendar tomorrow = Calendar.getInstance();
		// Tomorrow at 9:05:00.000 exactly, so the stored milliseconds equal getTimeInMillis.
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		tomorrow.set(Calendar.HOUR_OF_DAY, 9);
		tomorrow.set(Calendar.MINUTE, 5);
		tomorrow.set(Calendar.SECOND, 0);
		tomorrow.set(Calendar.MILLISECOND, 0);

		Intent i = new Intent(app, WhiteboardAlarm.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid)
				.putExtra(P + "wsize", 22).putExtra(P + "boardColor", Color.WHITE);
		WhiteboardAlarm screen = Robolectric.buildActivity(WhiteboardAlarm.class, i).setup().get();
		ListView lv = screen.getListView();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

		// the board, once
		screen.findViewById(R.id.alarm_board).performClick();
		idle();
		AlertDialog set = pickDateAndTime(tomorrow, false);
		assertShows(set, "9:05 AM");
		press(set, AlertDialog.BUTTON_POSITIVE);
		// The stored alarm has four dash-separated parts: a number, the persistent flag, another
		// flag that is false here, and the trigger time.
		assertTrue(alarm(null, wid).matches("\\d+-false-false-" + tomorrow.getTimeInMillis()));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.alarm_row_alarm_on).getVisibility());

		// a text, persistent, an hour later
		tomorrow.add(Calendar.HOUR_OF_DAY, 1);
		click(lv, row(lv, R.id.alarm_row_name, "New Text"));
		set = pickDateAndTime(tomorrow, true);
		// the confirm dialog shows the new time, not the one first chosen
		assertShows(set, "10:05 AM");
		press(set, AlertDialog.BUTTON_POSITIVE);
		assertTrue(alarm("text", first).matches("\\d+-true-false-" + tomorrow.getTimeInMillis()));

		// the other text, then cancel it
		click(lv, row(lv, R.id.alarm_row_name, "Groceries"));
		press(pickDateAndTime(tomorrow, false), AlertDialog.BUTTON_POSITIVE);
		// Three alarms are scheduled: the board's, the first text's and the Groceries text's.
		assertEquals(3, alarms.getScheduledAlarms().size());
		click(lv, row(lv, R.id.alarm_row_name, "Groceries"));
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("", alarm("text", second));
		// Picking a text that already has an alarm and confirming clears it and cancels its
		// scheduled alarm.
		assertEquals(2, alarms.getScheduledAlarms().size());

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// the board alarm goes off: a notification; a tap opens the board's notes
		ShadowAlarmManager.ScheduledAlarm board = alarms.getNextScheduledAlarm();
		// The next alarm is the board's, one hour before the current value of tomorrow, which has
		// moved on to 10:05.
		assertEquals(tomorrow.getTimeInMillis() - 3600000, board.triggerAtTime);
		board.operation.send();
		runServices();
		assertEquals("", alarm(null, wid));
		// A passive alarm starts no activity, only a notification with id wid + 1.
		assertNull(shadowOf(app).getNextStartedActivity());
		Notification n = shadowOf(nm).getNotification(wid + 1);
		assertNotNull(n);
		n.contentIntent.send();
		ActivityController<AlarmNote> note = Robolectric.buildActivity(AlarmNote.class, shadowOf(app).getNextStartedActivity()).setup();
		// The board has two texts, and the note screen starts at the first.
		assertEquals("1/2", ((TextView) note.get().findViewById(R.id.alarm_count)).getText().toString());
		note.get().findViewById(R.id.alarm_dismiss).performClick();
		assertTrue(note.get().isFinishing());
		assertNull(shadowOf(nm).getNotification(wid + 1));

		// the persistent text alarm opens its note at once; edit opens the editor on that text
		alarms.getNextScheduledAlarm().operation.send();
		runServices();
		assertEquals("", alarm("text", first));
		assertNotNull(shadowOf(nm).getNotification(wid + 1));
		note = Robolectric.buildActivity(AlarmNote.class, shadowOf(app).getNextStartedActivity()).setup();
		assertEquals("New Text", ((TextView) note.get().findViewById(R.id.alarm_name)).getText().toString());
		note.get().findViewById(R.id.alarm_edit).performClick();
		assertNull(shadowOf(nm).getNotification(wid + 1));
		Intent editor = shadowOf(app).getNextStartedActivity();
		assertEquals(WhiteboardEdit.class.getName(), editor.getComponent().getClassName());
		// a text (1), signed by the board's preference (a new board has 1)
		assertEquals(1, editor.getIntExtra(P + "pref", 0));
		assertEquals(first, settings.getInt("TEXT_SELECT_" + wid, 0));
	}

	@Test
	public void boardAlarmsOfTwoBoardsOpenEachItsOwnNote() throws Exception {
		int one = addWidget(WhiteboardWidget2x2.class);
		int two = addWidget(WhiteboardWidget1x1.class);
		WhiteboardDb db = new WhiteboardDb(app).open();
		db.createText(two, 0, "Groceries");
		db.close();
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DAY_OF_MONTH, 1);
		// an alarm on board two's text, then on board two, then on board one, an hour apart
		int[] boards = { two, two, one };
		for (int n = 0; n < boards.length; n++) {
			Intent i = new Intent(app, WhiteboardAlarm.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, boards[n])
					.putExtra(P + "wsize", 22).putExtra(P + "boardColor", Color.WHITE);
			WhiteboardAlarm screen = Robolectric.buildActivity(WhiteboardAlarm.class, i).setup().get();
			if (n == 0)
				click(screen.getListView(), row(screen.getListView(), R.id.alarm_row_name, "Groceries"));
			else
				screen.findViewById(R.id.alarm_board).performClick();
			idle();
			press(pickDateAndTime(when, false), AlertDialog.BUTTON_POSITIVE);
			when.add(Calendar.HOUR_OF_DAY, 1);
		}
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// all go off unseen: board two's board alarm replaces its text's notification
		for (int n = 0; n < boards.length; n++)
			alarms.getNextScheduledAlarm().operation.send();
		runServices();

		// board two's opens its notes; browsed to the second of two
		shadowOf(nm).getNotification(two + 1).contentIntent.send();
		AlarmNote note = Robolectric.buildActivity(AlarmNote.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// Steps to the next note of the same board.
		note.findViewById(R.id.alarm_marker_right).performClick();
		assertEquals("2/2", ((TextView) note.findViewById(R.id.alarm_count)).getText().toString());
		// board one's opens its only note
		shadowOf(nm).getNotification(one + 1).contentIntent.send();
		note = Robolectric.buildActivity(AlarmNote.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("1/1", ((TextView) note.findViewById(R.id.alarm_count)).getText().toString());
	}

	/** Opens WhiteboardLink from a board as the classic editors do. */
	private WhiteboardLink link(int wid, int wsize, int isLinked) {
		// An isLinked of -1 opens the screen for a board with no link.
		Intent i = new Intent(app, WhiteboardLink.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid)
				.putExtra(P + "wsize", wsize).putExtra(P + "isLinked", isLinked);
		return Robolectric.buildActivity(WhiteboardLink.class, i).setup().get();
	}

	@Test
	public void linkTwoBoardsThenUnlink() {
		int wid = addWidget(WhiteboardWidget2x2.class);
		int other = addWidget(WhiteboardWidget1x1.class);
		WhiteboardDb db = new WhiteboardDb(app).open();
		db.updateTextNote(textId(wid), "Buy milk", System.currentTimeMillis());
		db.updateTextNote(textId(other), "Call Bob", System.currentTimeMillis());
		db.close();
		// as the editors save them; leaving an editor refreshes its widget
		WhiteboardUtils.updateWidgets(app, wid, 22);
		WhiteboardUtils.updateWidgets(app, other, 11);
		runServices();
		assertEquals("Call Bob", widgetText(other));

		WhiteboardLink screen = link(wid, 22, -1);
		ListView lv = (ListView) screen.findViewById(R.id.link_list);
		assertEquals(1, lv.getAdapter().getCount());
		// Other boards are listed as their id followed by their text.
		assertEquals(other + " : Call Bob", lv.getAdapter().getItem(0));
		click(lv, 0);
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		// Linking writes keys for both boards: each points at the other, the size of the board
		// that started the link, and which side is primary.
		assertEquals(other, settings.getInt("LINK_WID_" + wid, -1));
		assertEquals(wid, settings.getInt("LINK_WID_" + other, -1));
		assertEquals(22, settings.getInt("LINK_WSIZE_" + other, 0));
		assertTrue(settings.getBoolean("LINK_PRIMARY_" + wid, false));
		assertFalse(settings.getBoolean("LINK_PRIMARY_" + other, true));
		// the partner's next refresh shows this board's notes
		WhiteboardUtils.updateWidgets(app, other, 11);
		runServices();
		assertEquals("Buy milk", widgetText(other));
		assertEquals("Buy milk", widgetText(wid));

		screen = link(wid, 22, other);
		// When opened with a partner id, the screen shows the linked board's id.
		assertEquals(app.getString(R.string.link_linked) + other, ((TextView) screen.findViewById(R.id.link_text)).getText().toString());
		screen.findViewById(R.id.link_remove).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		// Unlinking removes all three keys for both boards, and the partner then shows its own
		// text again.
		for (String key : new String[] { "LINK_WID_", "LINK_WSIZE_", "LINK_PRIMARY_" })
			assertFalse(settings.contains(key + wid) || settings.contains(key + other));
		WhiteboardUtils.updateWidgets(app, other, 11);
		runServices();
		assertEquals("Call Bob", widgetText(other));
	}
}
