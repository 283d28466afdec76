/*
 * Lets the user pick a rectangle of a picture and saves that part of it. The activity decodes the
 * picture from the intent's data Uri and hands it to CropView. CropView scales the picture into
 * the view and keeps the crop rectangle in picture pixels. Each touch is mapped back through the
 * inverted fit matrix, so dragging moves or resizes that rectangle. Save cuts the same rectangle
 * out of the decoded bitmap, writes it as a PNG to the "output" Uri and returns that Uri as the
 * result data.
 */
package com.pelritix.whiteboardpro.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.pelritix.whiteboardpro.R;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the picture given as data with a crop rectangle. Dragging inside the rectangle moves it,
 * dragging near a corner resizes it. Save writes the crop as PNG to the "output" Uri.
 */
public class CropImage extends Activity {
	private CropView image;
	private Bitmap bitmap;
	private Uri output;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);

		output = getIntent().getParcelableExtra("output");
		try {
			InputStream in = getContentResolver().openInputStream(getIntent().getData());
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			bitmap = null;
		}
		// Covers both a decode that returned null and any exception while opening or reading, so
		// CropView only ever receives a decoded picture from here.
		if (bitmap == null) {
			Toast.makeText(this, R.string.image_crop_failed, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		image = (CropView) findViewById(R.id.image);
		image.setBitmap(bitmap);

		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private void save() {
		Rect r = image.getCrop();
		// The rectangle is in picture pixels, so it indexes the decoded bitmap directly. The
		// clamping in onTouchEvent keeps it within 0..width and 0..height, so the rounded
		// rectangle stays inside the bitmap.
		Bitmap crop = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
		try {
			OutputStream os = getContentResolver().openOutputStream(output);
			crop.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
		} catch (Exception e) {
			Toast.makeText(this, R.string.image_crop_failed, Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// The result hands back the same Uri the PNG was written to.
		setResult(RESULT_OK, new Intent().setData(output));
		finish();
	}

	/**
	 * The picture fitted into the view, with the crop rectangle kept in picture pixels.
	 */
	public static class CropView extends View {
		private Bitmap bitmap;
		private RectF crop;
		private Matrix matrix = new Matrix();
		/**
		 * Stays zero until fit has run with a laid-out view, and onTouchEvent ignores touches
		 * while it is zero.
		 */
		private float scale;
		private Paint frame, shade;
		// 0 move, 1 top left, 2 top right, 3 bottom left, 4 bottom right, -1 none
		private int mode = -1;
		private float lastX, lastY;

		public CropView(Context context, AttributeSet attrs) {
			super(context, attrs);
			frame = new Paint();
			frame.setStyle(Paint.Style.STROKE);
			frame.setStrokeWidth(3);
			frame.setColor(Color.WHITE);
			shade = new Paint();
			shade.setColor(0x88000000);
		}

		void setBitmap(Bitmap b) {
			bitmap = b;
			// Starts with the middle of the picture, inset by a tenth on each side
			float w = b.getWidth(), h = b.getHeight();
			// For a 1000x500 picture this gives the rectangle 100,50 to 900,450.
			crop = new RectF(w / 10, h / 10, w * 9 / 10, h * 9 / 10);
			invalidate();
		}

		Rect getCrop() {
			Rect r = new Rect();
			crop.round(r);
			return r;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			fit();
		}

		private void fit() {
			if (bitmap == null || getWidth() == 0)
				return;
			// The smaller ratio fits the whole picture and leaves the rest centred. For example, a
			// 1080x1500 view and a 2000x1000 picture give min(0.54, 1.5) = 0.54, a 1080x540 image
			// and a shift of (0, 480).
			scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
			matrix.setScale(scale, scale);
			matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (bitmap == null)
				return;
			// Also runs on each draw, because onSizeChanged may arrive before setBitmap, and fit
			// then returns without setting the matrix.
			fit();
			canvas.drawBitmap(bitmap, matrix, null);
			RectF r = new RectF();
			matrix.mapRect(r, crop);
			// Four bands around the mapped rectangle darken everything outside the crop without
			// overlapping one another.
			canvas.drawRect(0, 0, getWidth(), r.top, shade);
			canvas.drawRect(0, r.bottom, getWidth(), getHeight(), shade);
			canvas.drawRect(0, r.top, r.left, r.bottom, shade);
			canvas.drawRect(r.right, r.top, getWidth(), r.bottom, shade);
			canvas.drawRect(r, frame);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (bitmap == null || scale == 0)
				return false;
			// Touch points in picture pixels
			Matrix inverse = new Matrix();
			matrix.invert(inverse);
			float[] p = { event.getX(), event.getY() };
			inverse.mapPoints(p);
			float x = p[0], y = p[1];

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A corner is caught within 24 screen pixels
				float near = 24 / scale;
				boolean left = Math.abs(x - crop.left) < near, right = Math.abs(x - crop.right) < near;
				boolean top = Math.abs(y - crop.top) < near, bottom = Math.abs(y - crop.bottom) < near;
				// Corners are tested before the inside test, so a touch near a corner resizes even
				// when it also lies inside the rectangle.
				if (top && left)
					mode = 1;
				else if (top && right)
					mode = 2;
				else if (bottom && left)
					mode = 3;
				else if (bottom && right)
					mode = 4;
				else if (crop.contains(x, y))
					mode = 0;
				else
					mode = -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// lastX and lastY come from the previous event, and ACTION_DOWN sets the first
				// baseline at the end of the method.
				float dx = x - lastX, dy = y - lastY;
				float w = bitmap.getWidth(), h = bitmap.getHeight();
				float min = 16;
				if (mode == 0) {
					// Limits the step so the rectangle stays inside the picture: with left at 10
					// and dx of -30, dx becomes -10.
					dx = Math.max(-crop.left, Math.min(w - crop.right, dx));
					dy = Math.max(-crop.top, Math.min(h - crop.bottom, dy));
					crop.offset(dx, dy);
				} else if (mode > 0) {
					// Each moved edge stays at least 16 picture pixels from the opposite edge and
					// within the picture bounds.
					if (mode == 1 || mode == 3)
						crop.left = Math.max(0, Math.min(crop.right - min, crop.left + dx));
					else
						crop.right = Math.min(w, Math.max(crop.left + min, crop.right + dx));
					if (mode == 1 || mode == 2)
						crop.top = Math.max(0, Math.min(crop.bottom - min, crop.top + dy));
					else
						crop.bottom = Math.min(h, Math.max(crop.top + min, crop.bottom + dy));
				}
				invalidate();
				break;
			}
			// Updated for every action, including up and cancel.
			lastX = x;
			lastY = y;
			return true;
		}
	}
}
