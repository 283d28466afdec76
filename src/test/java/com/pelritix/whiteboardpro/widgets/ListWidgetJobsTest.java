/*
 * Drives the list widget (WidgetList) through the steps a launcher and a user take, and checks
 * what its views and the database then show. Each test adds a widget with addWidget and writes
 * notes through WhiteboardDb, opening and closing it around each use. It then reads rows from
 * WidgetListService's factory, taps a row by sending the list's template PendingIntent with that
 * row's fill-in intent, or clicks the widget's buttons. Every such step ends in runServices, which
 * runs UpdateService intents in place and starts or destroys WidgetListAudioService; the audio and
 * player fields carry that service and its MediaPlayer between the steps of one test.
 */
package com.pelritix.whiteboardpro.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.pelritix.whiteboardpro.R;
import com.pelritix.whiteboardpro.VoiceRecognition;
import com.pelritix.whiteboardpro.WhiteboardDb;
import com.pelritix.whiteboardpro.WhiteboardUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListWidgetJobsTest {

	private Application app;
	private AppWidgetManager widgets;
	private WhiteboardDb db;
	/**
	 * The running audio service's controller, or null; runServices sets it on a start, and
	 * destroys and clears it when UpdateService stops a service.
	 */
	private ServiceController<WidgetListAudioService> audio;
	/**
	 * The last MediaPlayer created, caught by the listener the audio test registers, so its state
	 * can be checked after play and after stop.
	 */
	private MediaPlayer player;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		widgets = AppWidgetManager.getInstance(app);
		db = new WhiteboardDb(app);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The screen size GetDimensions measures before any widget is added
		app.getSharedPreferences("WhiteboardPro", 0).edit().putInt("Width", 480).putInt("Height", 800).commit();
	}

	@Test
	public void listShowsTextsAndMarkersSortedAsSet() {
		int wid = addWidget();
		db.open();
		// Times 3000, 1000 and 2000 for Beta, Alpha and Gamma make newest first Beta, Gamma,
		// Alpha, while sort 0 gives label order Alpha, Beta, Gamma.
		db.updateTextNote((int) db.createText(wid, 0, "Beta"), "b", 3000);
		db.updateMarkerBlob((int) db.createMarker(wid, "Alpha"), new byte[0], 1000);
		db.updateTextNote((int) db.createText(wid, 0, "Gamma"), "g", 2000);
		db.close();
		// a new widget lists newest first, as its row says, before any refresh
		assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), labels(rows(wid)));

		db.open();
		db.updateListWidgetSort(wid, 0);
		db.close();
		refresh(wid);
		assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), labels(rows(wid)));

		db.open();
		db.updateListWidgetSort(wid, 1);
		db.close();
		refresh(wid);
		assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), labels(rows(wid)));
	}

	@Test
	public void tappedTextShowsWithScrollAndSpeakAndBackReturnsToTheList() throws Exception {
		int wid = addWidget();
		String note = "Milk, eggs, bread, butter, apples, cheese";
		db.open();
		db.updateTextNote((int) db.createText(wid, 0, "Shopping"), note, 1000);
		db.close();

		tap(wid, rows(wid).get(0));
		View w = widget(wid);
		assertEquals(View.VISIBLE, w.findViewById(R.id.widget_text).getVisibility());
		assertEquals(View.GONE, w.findViewById(R.id.widget_list).getVisibility());
		assertEquals("Shopping", text(w, R.id.widget_header_view_text));
		assertEquals(note, text(w, R.id.widget_text_center));
		assertEquals(View.VISIBLE, w.findViewById(R.id.widget_footer_text).getVisibility());
		assertEquals(View.VISIBLE, w.findViewById(R.id.widget_header_view_speak).getVisibility());

		w.findViewById(R.id.scrollDown).performClick();
		runServices();
		// One scroll drops the first 30 characters, so the shown text now starts at "les, cheese".
		assertEquals(note.substring(30), text(widget(wid), R.id.widget_text_center));

		widget(wid).findViewById(R.id.widget_header_view_speak).performClick();
		idle();
		// The speak button starts the VoiceRecognition activity, flagged as coming from a list
		// widget.
		Intent speak = shadowOf(app).getNextStartedActivity();
		assertEquals(VoiceRecognition.class.getName(), speak.getComponent().getClassName());
		assertTrue(speak.getBooleanExtra("com.pelritix.whiteboardpro.listWidget", false));

		widget(wid).findViewById(R.id.widget_header_view_back).performClick();
		runServices();
		w = widget(wid);
		assertEquals(View.VISIBLE, w.findViewById(R.id.widget_list).getVisibility());
		assertEquals(View.GONE, w.findViewById(R.id.widget_text).getVisibility());
	}

	@Test
	public void backSpeakAndEditOfTwoListWidgetsActForTheirOwn() throws Exception {
		int first = addWidget(), second = addWidget();
		for (int wid : new int[] { first, second }) {
			db.open();
			db.updateTextNote((int) db.createText(wid, 0, "Note " + wid), "Text " + wid, 1000);
			db.close();
			tap(wid, rows(wid).get(0));
		}

		widget(first).findViewById(R.id.widget_header_view_back).performClick();
		runServices();
		assertEquals(View.VISIBLE, widget(first).findViewById(R.id.widget_list).getVisibility());
		assertEquals(View.VISIBLE, widget(second).findViewById(R.id.widget_text).getVisibility());

		widget(second).findViewById(R.id.widget_header_view_speak).performClick();
		idle();
		// Each started activity carries the id of the widget whose button was clicked; 0 would
		// mean no id was put.
		assertEquals(second, shadowOf(app).getNextStartedActivity().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		widget(first).findViewById(R.id.widget_header_list_text).performClick();
		idle();
		assertEquals(first, shadowOf(app).getNextStartedActivity().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void removingTheListWidgetDeletesItsChecklistsOnly() {
		int wid = addWidget();
		db.open();
		// another board's checklist, under a text whose id is the list widget's id
		int todo = 0;
		// Creates texts for board wid + 1 until one gets an id not below wid; if ids rise by one
		// per insert from below wid, the loop stops at exactly wid.
		while (todo < wid)
			todo = (int) db.createText(wid + 1, 1, "Todo");
		db.createChecklist(todo, "Call Bob", 0);
		int packing = (int) db.createText(wid, 1, "Packing");
		db.createChecklist(packing, "Socks", 0);

		// The deletion broadcast is delivered straight to a new provider instance, as the launcher
		// would send it when the widget is removed.
		new WidgetList().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid));
		assertEquals(0, db.fetchAllChecklist(packing).getCount());
		// The other board's checklist survives although its text's id equals wid, so deletion goes
		// by the text's board, not by matching that id.
		assertEquals(1, db.fetchAllChecklist(todo).getCount());
		db.close();
	}

	@Test
	public void tappedAudioNotePlaysAndStopStopsIt() throws Exception {
		int wid = addWidget();
		// W plus the widget's id in the file name ties the recording to this widget; the bracketed
		// part, with its apostrophe shown as a colon, becomes the row label.
		File wav = new File(WhiteboardUtils.getRecordDir(), "[2024-05-01 10'30]W" + wid + "T1714559400000A.wav");
		assertTrue(wav.createNewFile());
		// Registers the file's path with ShadowMediaPlayer as a 60000 ms track with no preparation
		// delay, so a player given that path can prepare and start.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((p, s) -> player = p);

		RemoteViews row = rows(wid).get(0);
		assertEquals("2024-05-01 10:30", labels(Arrays.asList(row)).get(0));
		tap(wid, row);
		assertEquals(View.VISIBLE, widget(wid).findViewById(R.id.widget_audio).getVisibility());

		widget(wid).findViewById(R.id.widget_audio_play).performClick();
		runServices();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		assertEquals(View.VISIBLE, widget(wid).findViewById(R.id.widget_audio_stop).getVisibility());

		widget(wid).findViewById(R.id.widget_audio_stop).performClick();
		runServices();
		// END is ShadowMediaPlayer's state after release(), so stopping frees the player rather
		// than only pausing it.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertEquals(View.VISIBLE, widget(wid).findViewById(R.id.widget_audio_play).getVisibility());
		assertEquals(View.GONE, widget(wid).findViewById(R.id.widget_audio_stop).getVisibility());
	}

	@Test
	public void newListWidgetTakesTheSettingsTemplate() throws Exception {
		// A template as the settings screen saves it
		FileWriter f = new FileWriter(new File(WhiteboardUtils.getSettingsDir(), "Red"));
		// One setting per line as KEY#value, with the colour written as Color.RED's int in
		// decimal.
		f.write("TEXT_COLOR_SETTING#" + Color.RED + "\nWIDGET_SORT_SETTING#0\nMARKER_TOGGLE_SETTING#0");
		f.close();

		int wid = addWidget();
		assertEquals(Color.RED, ((TextView) widget(wid).findViewById(R.id.empty_view)).getCurrentTextColor());
		db.open();
		// The cursor is read without moveToFirst, so fetchNote must return it already on the
		// widget's row.
		Cursor c = db.fetchNote(wid);
		assertEquals(0, c.getInt(c.getColumnIndexOrThrow("displayDrawer")));
		assertEquals(0, c.getInt(c.getColumnIndexOrThrow("displayMarkerToggle")));
		c.close();
		db.close();
	}

	/* The list widget as the launcher adds it: the provider starts its UpdateService. */
	private int addWidget() {
		int wid = shadowOf(widgets).createWidget(WidgetList.class, R.layout.widget_list);
		runServices();
		return wid;
	}

	/* The refresh the settings screen sends after a change. */
	private void refresh(int wid) {
		WhiteboardUtils.updateWidgets(app, wid, WidgetList.WIDGET_SIZE);
		runServices();
	}

	/* The list's rows as the launcher gets them from WidgetListService. */
	private List<RemoteViews> rows(int wid) {
		Intent i = new Intent(app, WidgetListService.class);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		// A new service and factory are made on each call and driven through onCreate and
		// onDataSetChanged, as a launcher does before asking for count and rows, so each call
		// reads the database as it is at that moment.
		RemoteViewsFactory f = Robolectric.buildService(WidgetListService.class, i).create().get().onGetViewFactory(i);
		f.onCreate();
		f.onDataSetChanged();
		List<RemoteViews> rows = new ArrayList<RemoteViews>();
		for (int p = 0; p < f.getCount(); p++)
			rows.add(f.getViewAt(p));
		f.onDestroy();
		runServices();
		return rows;
	}

	private List<String> labels(List<RemoteViews> rows) {
		List<String> labels = new ArrayList<String>();
		for (RemoteViews row : rows)
			labels.add(text(row.apply(app, null), R.id.widget_item));
		return labels;
	}

	/* A tap on a row: the list's template broadcast, filled in with the intent the row carries. */
	private void tap(int wid, RemoteViews row) throws Exception {
		Intent fillIn = null;
		// Reads RemoteViews' private action list; the fill-in intent of the last
		// SetOnClickResponse found is used, and if there is none, fillIn stays null and the
		// template is sent unfilled.
		for (Object action : (List<?>) ReflectionHelpers.getField(row, "mActions"))
			if (action.getClass().getSimpleName().equals("SetOnClickResponse"))
				fillIn = ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mFillIntent");
		((PendingIntent) widget(wid).findViewById(R.id.widget_list).getTag()).send(app, 0, fillIn);
		runServices();
	}

	/* Runs what the widget started: its UpdateService and the audio service, stopping that when asked. */
	private void runServices() {
		idle();
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (i.getComponent().getClassName().equals(WidgetListAudioService.class.getName())) {
				audio = Robolectric.buildService(WidgetListAudioService.class, i).create().startCommand(0, 1);
			} else {
				// Runs the UpdateService intent in place; then every stop it recorded, whichever
				// service it names, destroys the running audio service, since Robolectric only
				// records a stop and leaves the service running.
				Robolectric.buildIntentService(WidgetList.UpdateService.class, i).create().handleIntent();
				while (shadowOf(app).getNextStoppedService() != null)
					if (audio != null) {
						audio.destroy();
						audio = null;
					}
			}
			idle();
		}
	}

	private View widget(int wid) {
		return shadowOf(widgets).getViewFor(wid);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
