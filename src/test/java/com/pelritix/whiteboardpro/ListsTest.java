/*
 * Robolectric tests for the text and marker picker lists. Each test seeds rows in WhiteboardDb
 * under WID_USE and starts the list with intent extras that name the board and its open item. It
 * then drives a pick, two creations and a set of deletions through the views. Results are read
 * from three places: the selection the list writes to the "WhiteboardPro" preferences under WID,
 * the activity's result code and finishing state, and the rows left in the database. For each step
 * the helpers start the list with the name field focused, settle the main looper before reading
 * rows, and close each cursor they count.
 */
package com.pelritix.whiteboardpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	/**
	 * Selections are stored under keys built from WID, while database rows are created and listed
	 * under WID_USE, so the asserts can tell which id each side uses.
	 */
	private static final int WID = 7;
	private static final int WID_USE = 9;

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file the lists write their selection to; the tests read it after each
	 * pick or creation.
	 */
	private final SharedPreferences settings = context.getSharedPreferences("WhiteboardPro", 0);

	// The text editors start the list with the board's ids and the text that is open.
	private WhiteboardTextList startTextList(int openText) {
		Intent i = new Intent(context, WhiteboardTextList.class);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WID);
		i.putExtra("com.pelritix.whiteboardpro.wid_use", WID_USE);
		i.putExtra("com.pelritix.whiteboardpro.openText", openText);
		// setup() takes the activity through create, start and resume, so the name field exists
		// before focused looks it up.
		return focused(Robolectric.buildActivity(WhiteboardTextList.class, i).setup().get(), R.id.text_list_name);
	}

	// The paint editors start it with the board's ids, colour and the marker that is open.
	private WhiteboardMarkerList startMarkerList(int openMarker) {
		Intent i = new Intent(context, WhiteboardMarkerList.class);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WID);
		i.putExtra("com.pelritix.whiteboardpro.wid_use", WID_USE);
		i.putExtra("com.pelritix.whiteboardpro.boardColor", 0xFFFFFF00);
		i.putExtra("com.pelritix.whiteboardpro.openMarker", openMarker);
		return focused(Robolectric.buildActivity(WhiteboardMarkerList.class, i).setup().get(), R.id.marker_list_name);
	}

	// On a device the name field takes the focus when the window opens; Robolectric reports no
	// focused view unless told.
	private static <T extends ListActivity> T focused(T a, int field) {
		shadowOf(a).setCurrentFocus(a.findViewById(field));
		return a;
	}

	private static View row(ListActivity a, int position) {
		// Running pending main-looper work lets the ListView lay out its child rows; getChildAt
		// indexes those laid-out children, not adapter positions.
		shadowOf(Looper.getMainLooper()).idle();
		return a.getListView().getChildAt(position);
	}

	// Long-presses a row and chooses Delete from its context menu.
	private static void delete(ListActivity a, int position) {
		row(a, position).performLongClick();
		// This relies on Delete being the first item of the dialog that the long press opened.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
	}

	private int count(Cursor c) {
		// Closing the cursor here lets callers pass a fetch call straight in without leaking it.
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void textListPicksCreatesAndDeletes() {
		WhiteboardDb db = new WhiteboardDb(context);
		db.open();
		// Three texts for one board; "open" is the one the editor has open, so the list shows only
		// the other two.
		int open = (int) db.createText(WID_USE, 0, "Open");
		db.createText(WID_USE, 0, "Shopping");
		int work = (int) db.createText(WID_USE, 0, "Work");
		db.updateTextNote(work, "Call Anna\nabout the report", 0);
		db.close();

		// pick: the open text is left out, the others show name and a preview
		WhiteboardTextList list = startTextList(open);
		// The total counts all three texts, the open one included, although only two rows are
		// shown.
		assertEquals(context.getString(R.string.total) + ": 3", ((TextView) list.findViewById(R.id.text_list_total)).getText().toString());
		View workRow = row(list, 1);
		assertEquals("Work", ((TextView) workRow.findViewById(R.id.text_row_name)).getText().toString());
		// The note's line break turns into spaces, and the preview is cut short with "..".
		assertEquals("Call Anna  about ..", ((TextView) workRow.findViewById(R.id.text_row_note)).getText().toString());
		// Row 1 is Work, because Shopping, created first, is row 0.
		shadowOf(list.getListView()).performItemClick(1);
		// Picking stores the row's database id, not its list position, under the key built from
		// WID.
		assertEquals(work, settings.getInt("TEXT_SELECT_" + WID, -1));
		assertEquals(WhiteboardTextList.OPEN_RESULT, shadowOf(list).getResultCode());
		assertTrue(list.isFinishing());

		// new: a typed name, then an empty one, which takes the field's hint
		list = startTextList(open);
		((EditText) list.findViewById(R.id.text_list_name)).setText("Ideas");
		list.findViewById(R.id.text_list_new).performClick();
		int ideas = settings.getInt("TEXT_SELECT_" + WID, -1);
		assertEquals(WhiteboardTextList.NEW_RESULT, shadowOf(list).getResultCode());
		assertTrue(list.isFinishing());
		db.open();
		Cursor c = db.fetchText(ideas);
		assertEquals("Ideas", c.getString(c.getColumnIndexOrThrow("name")));
		assertEquals(WID_USE, c.getInt(c.getColumnIndexOrThrow("wid")));
		c.close();
		db.close();

		list = startTextList(open);
		EditText name = (EditText) list.findViewById(R.id.text_list_name);
		// The name field is left empty this time.
		list.findViewById(R.id.text_list_new).performClick();
		db.open();
		c = db.fetchText(settings.getInt("TEXT_SELECT_" + WID, -1));
		assertEquals(name.getHint().toString(), c.getString(c.getColumnIndexOrThrow("name")));
		c.close();
		db.close();

		// delete: the row goes from the database and the list; with none left the list closes
		list = startTextList(open);
		// Four rows: Shopping, Work, Ideas and the hint-named text; the open text stays out.
		assertEquals(4, list.getListView().getCount());
		for (int i = 0; i < 3; i++)
			delete(list, 0);
		assertFalse(list.isFinishing());
		assertEquals(1, list.getListView().getCount());
		db.open();
		// The database keeps the open text plus the one row still listed.
		assertEquals(2, count(db.fetchAllText(WID_USE)));
		db.close();
		// Removing the last listed row closes the list with RESULT_OK, while the open text
		// survives in the database.
		delete(list, 0);
		db.open();
		assertEquals(1, count(db.fetchAllText(WID_USE)));
		db.close();
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertTrue(list.isFinishing());
	}

	@Test
	public void markerListPicksCreatesAndDeletes() {
		WhiteboardDb db = new WhiteboardDb(context);
		db.open();
		// As with texts, the marker passed as open is left out of the rows.
		int open = (int) db.createMarker(WID_USE, "Open");
		db.createMarker(WID_USE, "Map");
		int plan = (int) db.createMarker(WID_USE, "Plan");
		db.close();

		// pick
		WhiteboardMarkerList list = startMarkerList(open);
		// The total counts all three markers while the rows show only Map and Plan, so Plan is row
		// 1.
		assertEquals("Total: 3", ((TextView) list.findViewById(R.id.marker_list_total)).getText().toString());
		View planRow = row(list, 1);
		assertEquals("Plan", ((TextView) planRow.findViewById(R.id.marker_row_name)).getText().toString());
		shadowOf(list.getListView()).performItemClick(1);
		assertEquals(plan, settings.getInt("MARKER_SELECT_" + WID, -1));
		assertEquals(WhiteboardMarkerList.OPEN_RESULT, shadowOf(list).getResultCode());
		assertTrue(list.isFinishing());

		// new: a typed name, then an empty one, which takes the default name
		list = startMarkerList(open);
		((EditText) list.findViewById(R.id.marker_list_name)).setText("Sketch");
		list.findViewById(R.id.marker_list_new).performClick();
		assertEquals(WhiteboardMarkerList.NEW_RESULT, shadowOf(list).getResultCode());
		assertTrue(list.isFinishing());
		list = startMarkerList(open);
		list.findViewById(R.id.marker_list_new).performClick();
		db.open();
		// The rows are read in creation order here: the last is the default-named marker from the
		// second click, and the one before it is Sketch.
		Cursor c = db.fetchAllMarker(WID_USE);
		c.moveToLast();
		// The newest row's id matches the stored selection, so "new" also selects the marker it
		// creates.
		assertEquals(settings.getInt("MARKER_SELECT_" + WID, -1), c.getInt(c.getColumnIndexOrThrow("_id")));
		assertEquals(context.getString(R.string.new_marker), c.getString(c.getColumnIndexOrThrow("name")));
		c.moveToPrevious();
		assertEquals("Sketch", c.getString(c.getColumnIndexOrThrow("name")));
		c.close();
		db.close();

		// delete
		list = startMarkerList(open);
		// The rows are Map, Plan, Sketch and the default-named marker; the open marker is
		// excluded.
		assertEquals(4, list.getListView().getCount());
		delete(list, 0);
		assertEquals(3, list.getListView().getCount());
		db.open();
		// Five markers drop to four, so the row left the database as well as the list.
		assertEquals(4, count(db.fetchAllMarker(WID_USE)));
		db.close();
		// Rows remain, so unlike the text list's last deletion, the list stays open.
		assertFalse(list.isFinishing());
	}
}
