/*
 * Checks end to end that a picture chosen in a 1x1 widget's settings and cropped in CropImage
 * becomes the image the widget shows. The test presses Configure's image button and answers the
 * gallery request with a half red, half blue PNG. It then runs the crop request Configure starts
 * as a CropImage activity and hands that result back to Configure. Last, it saves the settings and
 * reads the widget's board bitmap. Clicks and results only post work or start services, so idle
 * and runServices follow each step.
 */
package com.pelritix.whiteboardpro.cropper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.pelritix.whiteboardpro.R;
import com.pelritix.whiteboardpro.WhiteboardWidget1x1;
import com.pelritix.whiteboardpro.settings.Configure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageTest {

	@Test
	public void croppedPictureBecomesTheBoard() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.getSharedPreferences("WhiteboardPro", 0).edit().putInt("Width", 480).putInt("Height", 800).commit();
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		int wid = shadowOf(widgets).createWidget(WhiteboardWidget1x1.class, R.layout.widget);
		runServices(app);

		// A 200 x 200 picture, red on the left half and blue on the right
		Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		canvas.drawColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		// The red rectangle covers x 0 to 99, so only x 100 to 199 stays blue.
		canvas.drawRect(0, 0, 100, 200, red);
		File file = new File(app.getCacheDir(), "picture.png");
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the saved pixels are exactly Color.RED and Color.BLUE and the final
		// asserts can compare them exactly; the quality value 100 has no effect for PNG.
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		// Settings of a paint board: the board image button, then the gallery's answer
		Intent i = new Intent(app, Configure.class);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		i.putExtra("com.pelritix.whiteboardpro.wsize", 11);
		i.putExtra("com.pelritix.whiteboardpro.source", 1);
		Configure configure = Robolectric.buildActivity(Configure.class, i).setup().get();
		idle();
		configure.findViewById(R.id.imageButton).performClick();
		ShadowActivity settings = shadowOf(configure);
		// The gallery request is taken from the shadow's queue of activities started for a result,
		// and its intent is passed back to receiveResult so the answer matches that request.
		Intent gallery = settings.getNextStartedActivityForResult().intent;
		settings.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();

		// The cropper: the bottom right corner dragged from (180, 180) to (90, 180) keeps only red
		Intent cropIntent = settings.getNextStartedActivityForResult().intent;
		CropImage crop = Robolectric.buildActivity(CropImage.class, cropIntent).setup().get();
		idle();
		View view = crop.findViewById(R.id.image);
		// Moving the corner's x from 180 to 90 puts the crop's right edge inside the red half,
		// which ends at x 99, so no blue column is kept.
		drag(view, 200, 200, 180, 180, 90, 180);
		crop.findViewById(R.id.save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		settings.receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
		idle();

		configure.findViewById(R.id.settings_save).performClick();
		runServices(app);

		ImageView board = (ImageView) shadowOf(widgets).getViewFor(wid).findViewById(R.id.boardPaint);
		Bitmap shown = ((BitmapDrawable) board.getDrawable()).getBitmap();
		// Both the centre and three quarters across must be red; three quarters across the
		// uncropped picture, x 150 of 200, would be blue.
		assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
		assertEquals(Color.RED, shown.getPixel(shown.getWidth() * 3 / 4, shown.getHeight() / 2));
	}

	/* A finger drag over the picture, given in picture pixels; the picture is fitted into the view. */
	private static void drag(View v, int w, int h, float x0, float y0, float x1, float y1) {
		// Fits the picture centred in the view: a 400 x 600 view gives scale min(2, 3) = 2, ox 0
		// and oy (600 - 400) / 2 = 100, so picture point (90, 180) lands at view point (180, 460).
		float scale = Math.min((float) v.getWidth() / w, (float) v.getHeight() / h);
		float ox = (v.getWidth() - w * scale) / 2, oy = (v.getHeight() - h * scale) / 2;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, ox + x0 * scale, oy + y0 * scale, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, ox + x1 * scale, oy + y1 * scale, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, ox + x1 * scale, oy + y1 * scale, 0));
	}

	private static void runServices(Application app) {
		idle();
		Intent i;
		// Every started service is built as WhiteboardWidget1x1.UpdateService, whatever its intent
		// names, and handled synchronously on a new instance; idling after each lets posted work
		// run, and any service that work starts joins the loop, which ends when none is queued.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			Robolectric.buildService(WhiteboardWidget1x1.UpdateService.class, i).create().get().onHandleIntent(i);
			idle();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
