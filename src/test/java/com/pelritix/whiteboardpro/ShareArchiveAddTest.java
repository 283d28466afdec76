/*
 * Tests two board list screens, the sharing screen and the add-to-archive screen, against a board
 * seeded by the @Before method with two text notes and a blue PNG marker. Each test opens a screen
 * through start(), taps rows through tap(), and checks the result. For sharing, that result is the
 * send intent unwrapped from the chooser by chosen(); for archiving, it is the files written to
 * the archive folder. Chosen items are copied by a background task, so those tests call
 * finishTask() before reading any output.
 */
package com.pelritix.whiteboardpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareArchiveAddTest {
	/**
	 * Widget id under which board() stores the notes and which start() passes to the screens, so
	 * the screens list exactly those notes.
	 */
	private static final int WID = 5;

	private final Context context = RuntimeEnvironment.getApplication();

	// The board has two texts and a drawn marker.
	@Before
	public void board() {
		// A uniform 40x30 blue image; lossless PNG keeps the blue exact, which lets the check of
		// the centre pixel (20, 15) expect Color.BLUE.
		Bitmap drawing = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		drawing.eraseColor(Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		drawing.compress(Bitmap.CompressFormat.PNG, 100, png);

		WhiteboardDb db = new WhiteboardDb(context);
		db.open();
		// createText returns a long row id, cast to int for the update that sets the note's body;
		// the title is what the lists and file names show.
		db.updateTextNote((int) db.createText(WID, 0, "Groceries"), "milk, eggs", 0);
		db.updateTextNote((int) db.createText(WID, 0, "Todo"), "pay rent", 0);
		db.updateMarkerBlob((int) db.createMarker(WID, "Map"), png.toByteArray(), 0);
		db.close();
	}

	// The boards' drawers start both screens with the board's id and colour.
	private <T extends ListActivity> T start(Class<T> screen) {
		Intent i = new Intent(context, screen);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WID);
		i.putExtra("com.pelritix.whiteboardpro.boardColor", Color.WHITE);
		// setup() runs the activity through create, start and resume, so its list is filled when
		// it is returned.
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	private static void tap(ListActivity a, int position) {
		// Idling first lets queued list layout run; getChildAt counts only laid-out rows, so
		// positions hold only while every row fits on screen.
		shadowOf(Looper.getMainLooper()).idle();
		a.getListView().getChildAt(position).performClick();
	}

	private static boolean ticked(ListActivity a, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((CheckBox) a.getListView().getChildAt(position).findViewById(R.id.share_checkbox)).isChecked();
	}

	// Runs the background copy to its end.
	private static void finishTask(ListActivity a) throws InterruptedException {
		// At most 3000 polls of 10 ms, about 30 seconds of real time for the worker thread; each
		// idle runs whatever the task posted back to the main thread.
		for (int i = 0; i < 3000 && !a.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(a.isFinishing());
	}

	private static Intent chosen(ListActivity a) {
		// The send is wrapped in a chooser, so the real intent is its EXTRA_INTENT.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void sharesOneTextByMessage() {
		WhiteboardShare share = start(WhiteboardShare.class);
		// Message mode: the first list offers kinds and tapping an item sends it at once, with no
		// share button.
		share.findViewById(R.id.share_sms_yes).performClick();
		tap(share, 0); // Text
		tap(share, 1); // Todo

		Intent send = chosen(share);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// The note's body is sent, not its title.
		assertEquals("pay rent", send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(share.isFinishing());
	}

	@Test
	public void sharesOneRecordingByMessage() throws Exception {
		// An empty file at the recorder's path for this board is enough to give the audio list one
		// entry.
		File wav = WhiteboardRecordFragment.getNewPath(context, WID);
		wav.createNewFile();
		WhiteboardShare share = start(WhiteboardShare.class);
		share.findViewById(R.id.share_sms_yes).performClick();
		tap(share, 2); // Audio
		tap(share, 0); // the recording

		Intent send = chosen(share);
		assertEquals("audio/mp3", send.getType());
		assertEquals(wav.getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void sharesChosenItemsAsFiles() throws Exception {
		WhiteboardShare share = start(WhiteboardShare.class);
		share.findViewById(R.id.share_sms_no).performClick();
		tap(share, 0); // Groceries
		tap(share, 1); // Todo
		tap(share, 2); // Map
		// A second tap on a chosen row unticks it.
		tap(share, 1); // Todo again: no longer chosen
		assertTrue(ticked(share, 0));
		assertFalse(ticked(share, 1));
		share.findViewById(R.id.share_button).performClick();
		finishTask(share);

		Intent send = chosen(share);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, files.size());
		File text = new File(files.get(0).getPath());
		assertEquals("Groceries.txt", text.getName());
		assertEquals("milk, eggs", read(text));
		Bitmap map = BitmapFactory.decodeFile(files.get(1).getPath());
		assertEquals("Map.png", new File(files.get(1).getPath()).getName());
		assertEquals(Color.BLUE, map.getPixel(20, 15));
	}

	@Test
	public void sharingNothingSaysSo() {
		WhiteboardShare share = start(WhiteboardShare.class);
		share.findViewById(R.id.share_sms_no).performClick();
		tap(share, 0);
		// Ticked and unticked again, so nothing is chosen when the button is pressed.
		tap(share, 0);
		share.findViewById(R.id.share_button).performClick();

		assertEquals(context.getString(R.string.none_selected), ShadowToast.getTextOfLatestToast());
		// With nothing chosen, no chooser is started.
		assertNull(shadowOf(share).getNextStartedActivity());
	}

	@Test
	public void addsChosenItemsToArchive() throws Exception {
		WhiteboardArchiveAdd add = start(WhiteboardArchiveAdd.class);
		tap(add, 0); // Groceries
		// This screen has no message mode, so positions index the notes directly.
		tap(add, 2); // Map
		assertTrue(ticked(add, 2));
		add.findViewById(R.id.share_button).performClick();
		finishTask(add);

		assertEquals(context.getString(R.string.notes_added_to_archive), ShadowToast.getTextOfLatestToast());
		File archive = WhiteboardUtils.getArchiveDir();
		String[] names = archive.list();
		// File.list gives no order, so the names are sorted before comparing.
		Arrays.sort(names);
		assertArrayEquals(new String[] {"Groceries.txt", "Map.png"}, names);
		assertEquals("milk, eggs", read(new File(archive, "Groceries.txt")));
		assertNotNull(BitmapFactory.decodeFile(new File(archive, "Map.png").getPath()));
	}

	@Test
	public void addingNothingToArchiveSaysSo() {
		WhiteboardArchiveAdd add = start(WhiteboardArchiveAdd.class);
		tap(add, 1);
		tap(add, 1);
		add.findViewById(R.id.share_button).performClick();

		assertEquals(context.getString(R.string.none_selected), ShadowToast.getTextOfLatestToast());
		// Nothing chosen means nothing is written to the archive folder.
		assertEquals(0, WhiteboardUtils.getArchiveDir().list().length);
	}
}
