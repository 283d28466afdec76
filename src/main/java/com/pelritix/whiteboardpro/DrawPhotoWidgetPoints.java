/*
 * Draws a single coloured point marker onto a transparent layer the size of a stored widget photo
 * and saves that layer as a PNG beside the photo. The constructor reads the photo only to learn
 * its size, loads the marker image for the chosen point and builds the PaintView. Callers then
 * place the marker with view.drawPoint() and call save(), which removes the earlier point layer
 * before writing the new one.
 */
package com.pelritix.whiteboardpro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

class DrawPhotoWidgetPoints {
	final static String TAG = "DrawPhotoViewWidget";

	/**
	 * Point index passed to WhiteboardPhotoView.getPointColor, both for the marker image and for
	 * the dot colour.
	 */
	private int photoPoint;

	private int width;
	private int height;

	WhiteboardDb db;
	
	public PaintView view;
	private String directory;
	
	private Bitmap POINT;
	
	public DrawPhotoWidgetPoints(Context context, int width, int height, int wsize,
			String directory, int point) {

		this.db = new WhiteboardDb(context);

		this.directory = directory;
		this.photoPoint = point;
		
		File photo = new File(WhiteboardUtils.getPhotoDir(), directory + "/photo_widget.jpeg");
		
		// Dimensions come from the stored photo, not from the arguments
		Bitmap b = BitmapFactory.decodeFile(photo.getAbsolutePath());
		this.width = b.getWidth();
		this.height = b.getHeight();
		// The decoded photo is freed at once; only its size is kept for the layer.
		b.recycle();
		
		Bitmap p = BitmapFactory.decodeResource(context.getResources(), WhiteboardPhotoView.getPointColor(point, true));
		// The marker is scaled to 40 by 40, so drawPoint offsets it by 20 to centre it.
		POINT = Bitmap.createScaledBitmap(p, 40, 40, true);
		p.recycle();
		
		view = new PaintView(context);
	}
	
	public String save() {
		// First, delete any existing point layers
		WhiteboardPhotoFragment.getPhotoWidgetPoints(new File(WhiteboardUtils.getPhotoDir(), this.directory)).delete();
		
		// Draw the view to a bitmap
		Bitmap b = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
	    view.draw(c);
	    
	    // The caller gets this timestamped name back even if the write below failed, as the
	    // exception is only printed.
	    String bg_filename = "photo_widget_points" + System.currentTimeMillis() + ".png";
	    
	    // Save to the photo directory
	    try {
	    	FileOutputStream ios = new FileOutputStream(new File(WhiteboardUtils.getPhotoDir(), this.directory + "/" + bg_filename));
	    	if (ios != null) {
    		   b.compress(Bitmap.CompressFormat.PNG, 100, ios);
        	   ios.close();
	    	}
        } catch (Exception e) {
            e.printStackTrace();
        }
	    
		return bg_filename;
	}
	
	public class PaintView extends View {

		private Bitmap mBitmap;
		private Paint mBitmapPaint;

		private Canvas mCanvas;
		private Paint dot;
		private Paint outline;

		public PaintView(Context c) {
			super(c);

			initialize();
		}

		public PaintView(Context c, AttributeSet attrs) {
			super(c, attrs);

			initialize();
		}

		public void initialize() {
			Log.v("WHITEBOARD PHOTO", "PaintView.initialize()");
			
			// Sized to the photo, so the fractions in drawPoint map onto photo pixels.
			mBitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			mBitmapPaint = new Paint(Paint.DITHER_FLAG);

			dot = new Paint();
			dot.setColor(WhiteboardPhotoView.getPointColor(photoPoint, false));
			dot.setStrokeWidth(20);
			dot.setStyle(Paint.Style.FILL);
			dot.setStrokeJoin(Paint.Join.ROUND);
			dot.setStrokeCap(Paint.Cap.ROUND);
			
			outline = new Paint();
			outline.setColor(Color.WHITE);
			outline.setStrokeWidth(22);
			outline.setStyle(Paint.Style.FILL);
			outline.setStrokeJoin(Paint.Join.ROUND);
			outline.setStrokeCap(Paint.Cap.ROUND);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.TRANSPARENT);
			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
		}
		
		// Positions are fractions of the photo size; the marker is centred on them
		public void drawPoint(float percX, float percY) {
			// E.g. percX 0.5 on an 800-pixel-wide photo puts the marker's left edge at 400 - 20 =
			// 380.
			mCanvas.drawBitmap(POINT, (width * percX) - (POINT.getWidth()/2), (height * percY) - (POINT.getHeight()/2), dot);
			invalidate();
		}
	}
}
