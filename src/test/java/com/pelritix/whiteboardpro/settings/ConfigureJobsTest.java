/*
 * Drives the Configure settings screen end to end under Robolectric, using native graphics so
 * widget bitmaps have real pixels. Widgets are made through the shadow AppWidgetManager. Each test
 * opens Configure for a widget, changes settings through its dialogs and saves with save().
 * addWidget() and save() then call runServices(), which hands every queued service intent to the
 * widget's UpdateService by hand. This rebuilds the widget's views, so assertions can read them
 * with getViewFor and compare them with the board's database row or with files the screen wrote.
 * Dialog fragments are reached through the tag "dialog" after idling the main looper.
 */
package com.pelritix.whiteboardpro.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelritix.whiteboardpro.R;
import com.pelritix.whiteboardpro.WhiteboardDb;
import com.pelritix.whiteboardpro.WhiteboardUtils;
import com.pelritix.whiteboardpro.WhiteboardWidget1x1;
import com.pelritix.whiteboardpro.WhiteboardWidget1x2;
import com.pelritix.whiteboardpro.classic.WhiteboardPaintClassic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigureJobsTest {

	private Application app;
	private AppWidgetManager widgets;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		widgets = AppWidgetManager.getInstance(app);
		// Mounted storage lets the board images and templates under the external folders be
		// written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The screen size GetDimensions measures before settings are first opened
		app.getSharedPreferences("WhiteboardPro", 0).edit().putInt("Width", 480).putInt("Height", 800).commit();
	}

	@Test
	public void textColourAndSizeShowOnTheWidget() {
		int wid = addWidget();
		Configure c = open(wid, 0);

		c.findViewById(R.id.textColorButton).performClick();
		Dialog colour = dialog(c);
		((SeekBar) colour.findViewById(R.id.seekRed)).setProgress(100);
		colour.findViewById(R.id.applyColor).performClick();
		idle();
		c.findViewById(R.id.textSizeButton).performClick();
		AlertDialog size = (AlertDialog) dialog(c);
		// The size field has no id used here, so the first EditText in the dialog's window is
		// found by type.
		find(size.getWindow().getDecorView(), EditText.class).setText("20");
		size.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		save(c);

		TextView text = (TextView) shadowOf(widgets).getViewFor(wid).findViewById(R.id.boardTextCenter);
		assertEquals(Color.RED, text.getCurrentTextColor());
		assertEquals(20f, text.getTextSize(), 0.01f);
	}

	@Test
	public void boardColourAndBorderMakeNewImages() {
		int wid = addWidget();
		Configure c = open(wid, 1);

		c.findViewById(R.id.boardColorPicker).performClick();
		Dialog board = dialog(c);
		((SeekBar) board.findViewById(R.id.seekGreen)).setProgress(0);
		((SeekBar) board.findViewById(R.id.seekBlue)).setProgress(0);
		board.findViewById(R.id.applyColor).performClick();
		idle();
		c.findViewById(R.id.borderThicknessButton).performClick();
		AlertDialog thickness = (AlertDialog) dialog(c);
		// Choosing the list item at position 8 is expected to store a border thickness of 10 in
		// the board's row.
		thickness.getListView().performItemClick(null, 8, 8);
		save(c);

		Cursor row = note(wid);
		String path = row.getString(row.getColumnIndexOrThrow("path"));
		String bpath = row.getString(row.getColumnIndexOrThrow("bpath"));
		assertEquals(10, row.getInt(row.getColumnIndexOrThrow("bThickness")));
		row.close();
		// path and bpath are stored relative to the external folder; both images must exist after
		// saving.
		assertTrue(new File(WhiteboardUtils.getExternalDir(), path).isFile());
		assertTrue(new File(WhiteboardUtils.getExternalDir(), bpath).isFile());
		View widget = shadowOf(widgets).getViewFor(wid);
		Bitmap shown = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.boardPaint)).getDrawable()).getBitmap();
		assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
		Bitmap border = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.border)).getDrawable()).getBitmap();
		// The border image is transparent in the middle but not at x = 7, which lies inside a
		// border 10 pixels thick.
		assertEquals(0, Color.alpha(border.getPixel(border.getWidth() / 2, border.getHeight() / 2)));
		assertNotEquals(0, Color.alpha(border.getPixel(7, border.getHeight() / 2)));
	}

	@Test
	public void templateIsSavedAppliedToAnotherBoardAndDeleted() {
		int first = addWidget();
		int second = addWidget();

		Configure c = open(first, 0);
		c.findViewById(R.id.textSizeButton).performClick();
		AlertDialog size = (AlertDialog) dialog(c);
		find(size.getWindow().getDecorView(), EditText.class).setText("30");
		size.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		c.findViewById(R.id.settings_other).performClick();
		idle();
		c.findViewById(R.id.hiddenTabsButton).performClick();
		AlertDialog tabs = (AlertDialog) dialog(c);
		// Ticks the audio tab as hidden; the template saved below carries this choice along with
		// the text size.
		tabs.getListView().performItemClick(null, 2, 2); // the audio tab
		tabs.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		c.findViewById(R.id.settings_general).performClick();
		idle();
		c.findViewById(R.id.saveSettings).performClick();
		Dialog name = dialog(c);
		((EditText) name.findViewById(R.id.notename)).setText("Big");
		name.findViewById(R.id.save).performClick();
		idle();
		// A template is stored as a file named after the name typed in, inside the settings
		// folder.
		assertTrue(new File(WhiteboardUtils.getSettingsDir(), "Big").isFile());

		c = open(second, 0);
		c.findViewById(R.id.settings_general).performClick();
		idle();
		c.findViewById(R.id.applySettings).performClick();
		ListView templates = (ListView) dialog(c).findViewById(R.id.list);
		// The second board's template list offers the saved name first.
		assertEquals("Big", templates.getAdapter().getItem(0));
		templates.performItemClick(null, 0, 0);
		save(c);
		TextView text = (TextView) shadowOf(widgets).getViewFor(second).findViewById(R.id.boardTextCenter);
		assertEquals(30f, text.getTextSize(), 0.01f);
		Cursor row = note(second);
		// The second board's row holds the value the template's hidden-tab choice sets in mpath.
		assertEquals("A", row.getString(row.getColumnIndexOrThrow("mpath")));
		row.close();

		c = open(second, 0);
		c.findViewById(R.id.settings_general).performClick();
		idle();
		c.findViewById(R.id.applySettings).performClick();
		templates = (ListView) dialog(c).findViewById(R.id.list);
		// performItemClick does not fire long clicks, so the listener is called directly; a long
		// click deletes the template file.
		templates.getOnItemLongClickListener().onItemLongClick(templates, null, 0, 0);
		idle();
		assertFalse(new File(WhiteboardUtils.getSettingsDir(), "Big").exists());
	}

	@Test
	public void oldTemplateStaysWhenItsFileCannotBeWritten() throws Exception {
		SharedPreferences pref = app.getSharedPreferences("WhiteboardPro", 0);
		// Old-style settings keep the template name and its values in preferences under keys
		// ending in 1.
		pref.edit().putString("TEMPLATE_NAME_1", "Old").putFloat("TEXT_SIZE_SETTING_1", 20f).commit();
		// A file stands where the settings folder belongs, so no template can be written.
		File dir = WhiteboardUtils.getSettingsDir();
		dir.delete();
		dir.createNewFile();
		SettingsGeneralFrag.transferOldSettings(app);
		// When transfer fails, the old preference value remains in place.
		assertEquals(20f, pref.getFloat("TEXT_SIZE_SETTING_1", 0), 0);
	}

	@Test
	public void hiddenSizeLeavesTheWidgetPicker() {
		int wid = addWidget();
		Configure c = open(wid, 0);
		c.findViewById(R.id.settings_general).performClick();
		idle();
		c.findViewById(R.id.hideWidgets).performClick();
		AlertDialog sizes = (AlertDialog) dialog(c);
		// Hides the size at position 1; only the 1x2 provider is disabled, and the 1x1 one stays
		// enabled.
		sizes.getListView().performItemClick(null, 1, 1);
		sizes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		PackageManager pm = app.getPackageManager();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				pm.getComponentEnabledSetting(new ComponentName(app, WhiteboardWidget1x2.class)));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				pm.getComponentEnabledSetting(new ComponentName(app, WhiteboardWidget1x1.class)));
	}

	@Test
	public void classicLayoutOpensTheClassicBoard() {
		int wid = addWidget();
		Configure c = open(wid, 0);
		c.findViewById(R.id.settings_other).performClick();
		idle();
		View row = findText(c.findViewById(R.id.realtabcontent), c.getString(R.string.edit_mode_layout));
		// The label itself is not clickable, so the search climbs to the first clickable ancestor,
		// the settings row.
		while (!row.isClickable())
			row = (View) row.getParent();
		row.performClick();
		// This choice dialog is not the "dialog" fragment, so it is taken from the shadow's latest
		// alert.
		AlertDialog mode = (AlertDialog) latestAlert();
		mode.getListView().performItemClick(null, 1, 1);
		save(c);

		// Tapping the widget's root view must open the classic paint board after the layout
		// change.
		shadowOf(widgets).getViewFor(wid).findViewById(R.id.widget).performClick();
		idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(WhiteboardPaintClassic.class.getName(), started.getComponent().getClassName());
	}

	/* A board widget as the launcher adds it: the provider starts its UpdateService. */
	private int addWidget() {
		// createWidget binds a new id to the 1x1 provider and inflates R.layout.widget for it; its
		// update queues a service start.
		int wid = shadowOf(widgets).createWidget(WhiteboardWidget1x1.class, R.layout.widget);
		runServices();
		return wid;
	}

	/* Settings as a classic board opens them (source 0 text, 1 paint). */
	private Configure open(int wid, int source) {
		Intent i = new Intent(app, Configure.class);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		i.putExtra("com.pelritix.whiteboardpro.wsize", 11);
		i.putExtra("com.pelritix.whiteboardpro.source", source);
		Configure c = Robolectric.buildActivity(Configure.class, i).setup().get();
		idle();
		return c;
	}

	private void save(Configure c) {
		idle();
		c.findViewById(R.id.settings_save).performClick();
		// Saving must finish the screen with RESULT_OK before the queued widget updates are run.
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		runServices();
	}

	/* The widget refresh broadcast starts the provider's UpdateService. */
	private void runServices() {
		idle();
		Intent i;
		// Drains the started-service queue; handling one intent can queue another, so the loop
		// runs until none is left.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			// Each intent is handled by the 1x1 provider's UpdateService, built with the intent
			// and called synchronously on this thread.
			Robolectric.buildService(WhiteboardWidget1x1.UpdateService.class, i).create().get().onHandleIntent(i);
			idle();
		}
	}

	private static Dialog dialog(Configure c) {
		idle();
		return ((DialogFragment) c.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
	}

	private static Dialog latestAlert() {
		idle();
		return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
	}

	private Cursor note(int wid) {
		WhiteboardDb db = new WhiteboardDb(app);
		db.open();
		// The database is left open and the cursor is returned open; callers close only the
		// cursor.
		Cursor c = db.fetchNote(wid);
		return c;
	}

	/**
	 * Depth-first search returning the first view of the given type, the root included, or null if
	 * there is none.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Same search by exact displayed text; returns the TextView itself, not its row.
	 */
	private static View findText(View v, String text) {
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

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
