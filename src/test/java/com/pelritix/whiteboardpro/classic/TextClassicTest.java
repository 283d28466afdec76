/*
 * Checks one round trip on the opaque classic text board. The preference selects the classic
 * layout, the widget's first update runs, and a tap on the widget view starts
 * WhiteboardTextClassic. Text set in its editor is expected back on the refreshed widget once the
 * board finishes.
 */
package com.pelritix.whiteboardpro.classic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.pelritix.whiteboardpro.R;
import com.pelritix.whiteboardpro.WhiteboardWidget1x1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextClassicTest {

	@Test
	public void opaqueClassicTextBoardSavesTheNote() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Settings chose the classic layout; a new board is opaque (no home screen edit)
		app.getSharedPreferences("WhiteboardPro", 0).edit().putBoolean("EDIT_MODE_LAYOUT", true).commit();
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		// Creating the widget starts the provider's update service, which runServices then runs.
		int wid = shadowOf(widgets).createWidget(WhiteboardWidget1x1.class, R.layout.widget);
		runServices(app);

		// A tap on the widget starts the board its PendingIntent names
		shadowOf(widgets).getViewFor(wid).findViewById(R.id.widget).performClick();
		idle();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(WhiteboardTextClassic.class.getName(), tap.getComponent().getClassName());
		ActivityController<WhiteboardTextClassic> board = Robolectric.buildActivity(WhiteboardTextClassic.class, tap).setup();
		idle();
		((EditText) board.get().findViewById(R.id.board_trans)).setText("Buy milk");
		// Finished before the lifecycle ends, like the back key; the widget refresh the board
		// starts on leaving is then run by runServices.
		board.get().finish();
		board.pause().stop().destroy();
		runServices(app);

		TextView shown = (TextView) shadowOf(widgets).getViewFor(wid).findViewById(R.id.boardTextCenter);
		assertEquals("Buy milk", shown.getText().toString());
	}

	private static void runServices(Application app) {
		idle();
		Intent i;
		// Each started service runs synchronously until none is left, so updates started by an
		// update are handled too.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			Robolectric.buildService(WhiteboardWidget1x1.UpdateService.class, i).create().get().onHandleIntent(i);
			idle();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
