package com.pelritix.whiteboardpro.classic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import com.pelritix.whiteboardpro.R;
import com.pelritix.whiteboardpro.WhiteboardDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
// The policy reads System.currentTimeMillis(), which follows Robolectric's clock only in instrumented packages.
@Config(instrumentedPackages = "com.android.vending.licensing")
public class LicenceCheckTest {

	private static final int WID = 7;

	@Test
	public void trialOpensTheBoardThenTheRefusalClosesIt() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("com.android.vending.CHECK_LICENSE");
		WhiteboardDb db = new WhiteboardDb(app);
		db.open();
		db.createNote(WID, 11);
		db.close();

		// First run: a TRIAL, allowed for 20 minutes.
		ActivityController<WhiteboardTextClassicTrans> first = open(app);
		assertNull(lvlDialog());
		assertFalse(first.get().isFinishing());
		first.pause().stop().destroy();

		ShadowSystemClock.advanceBy(Duration.ofMinutes(21));

		// After the trial the licence server is asked; it refuses.
		WhiteboardTextClassicTrans board = open(app).get();
		Dialog lvl = lvlDialog();
		assertNotNull(lvl);
		assertTrue(lvl.isShowing());
		assertFalse(board.isFinishing());
		lvl.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(board.isFinishing());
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
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.market) != null)
				return d;
		return null;
	}
}
