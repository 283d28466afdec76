/*
 * Checks the licence check at two entry points, the see-through classic text board and the tabbed
 * editor. On a first run the check allows a trial, so the activity stays open and no licence
 * dialog shows. After Robolectric's clock is moved 21 minutes on, the next opening shows the
 * licence dialog, and dismissing it finishes the activity. The CHECK_LICENSE permission is granted
 * so the check can run, and the licence dialog is recognised by holding a view with id market.
 */
package com.pelritix.whiteboardpro.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.pelritix.whiteboardpro.R;
import com.pelritix.whiteboardpro.WhiteboardDb;
import com.pelritix.whiteboardpro.WhiteboardEdit;
import com.pelritix.whiteboardpro.WhiteboardWidget1x1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
// The policy reads System.currentTimeMillis(), which follows Robolectric's clock only in instrumented packages.
@Config(instrumentedPackages = "com.android.vending.licensing")
public class LicenceCheckTest {

	/**
	 * A fixed widget id: the first test writes its note row directly and builds the launch intent
	 * by hand, without a widget.
	 */
	private static final int WID = 7;

	@Test
	public void trialOpensTheBoardThenTheRefusalClosesIt() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("com.android.vending.CHECK_LICENSE");
		WhiteboardDb db = new WhiteboardDb(app);
		db.open();
		// The note row for WID must exist before the board opens for that id.
		db.createNote(WID, 11);
		db.close();

		// First run: a TRIAL, allowed for 20 minutes.
		ActivityController<WhiteboardTextClassicTrans> first = open(app);
		assertNull(lvlDialog());
		assertFalse(first.get().isFinishing());
		first.pause().stop().destroy();

		// 21 minutes passes the 20-minute trial, so the next opening goes to the licence server.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(21));

		// After the trial the licence server is asked; it refuses.
		WhiteboardTextClassicTrans board = open(app).get();
		Dialog lvl = lvlDialog();
		assertNotNull(lvl);
		assertTrue(lvl.isShowing());
		assertFalse(board.isFinishing());
		lvl.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// The board stays open while the dialog shows, and finishes only after the dialog is
		// dismissed and the main looper has run.
		assertTrue(board.isFinishing());
	}

	@Test
	public void editorShowsTheIntroOnAFirstRunThenTheRefusalClosesIt() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("com.android.vending.CHECK_LICENSE");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int wid = widgets.createWidget(WhiteboardWidget1x1.class, R.layout.widget);
		shadowOf(Looper.getMainLooper()).idle();
		// The widget's first update service is run by hand so its view gets the click intent tap
		// uses.
		Intent update = shadowOf(app).getNextStartedService();
		Robolectric.buildService(WhiteboardWidget1x1.UpdateService.class, update).create().get().onHandleIntent(update);

		// First run: the intro, and the trial lets the editor stay.
		ActivityController<WhiteboardEdit> first = tap(app, widgets.getViewFor(wid));
		boolean intro = false;
		for (Dialog d : ShadowDialog.getShownDialogs())
			intro |= d.isShowing() && app.getString(R.string.intro_things_to_know).equals(String.valueOf(shadowOf(d).getTitle()));
		assertTrue(intro);
		assertNull(lvlDialog());
		assertFalse(first.get().isFinishing());
		first.pause().stop().destroy();

		ShadowSystemClock.advanceBy(Duration.ofMinutes(21));

		WhiteboardEdit editor = tap(app, widgets.getViewFor(wid)).get();
		Dialog lvl = lvlDialog();
		assertNotNull(lvl);
		assertFalse(editor.isFinishing());
		lvl.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(editor.isFinishing());
	}

	/* Taps a board widget, which opens the tabbed editor in the default layout. */
	private ActivityController<WhiteboardEdit> tap(Application app, View widget) {
		widget.findViewById(R.id.widget).performClick();
		Intent i = shadowOf(app).getNextStartedActivity();
		// No EDIT_MODE_LAYOUT preference is set in this test, so the tap must open WhiteboardEdit.
		assertEquals(WhiteboardEdit.class.getName(), i.getComponent().getClassName());
		ActivityController<WhiteboardEdit> c = Robolectric.buildActivity(WhiteboardEdit.class, i).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	/* The intent a widget tap starts (WhiteboardWidget1x1.updateViews). */
	private ActivityController<WhiteboardTextClassicTrans> open(Application app) {
		Intent wi = new Intent(app, WhiteboardTextClassicTrans.class);
		wi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WID);
		wi.putExtra("com.pelritix.whiteboardpro.wsize", 11);
		wi.putExtra("com.pelritix.whiteboardpro.launching", true);
		ActivityController<WhiteboardTextClassicTrans> c = Robolectric.buildActivity(WhiteboardTextClassicTrans.class, wi).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	private static Dialog lvlDialog() {
		// Only a dialog still showing counts, so a dismissed one from an earlier opening is never
		// returned.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.market) != null)
				return d;
		return null;
	}
}
