/*
 * Draws an embossed rounded-rectangle outline in a chosen colour, opacity and stroke weight, and
 * saves it as a PNG for a widget. As with the board, the constructor fixes the widget size first,
 * halving it on extra-large screens. Only then does it create the PaintView, whose bitmap uses
 * that size, and draw the outline into it. save() replaces the previous file: it renders the view
 * to a new bitmap, writes it to external and internal storage, and stores the name with
 * WhiteboardDb.
 */
package com.pelritix.whiteboardpro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

public class DrawBorder {
	final static String TAG = "DrawBorder";
	
	private Context context;
	private int width;
	private int height;
	private int wsize;
	private int RADIUS;
	WhiteboardDb db;
	
	private Paint mPaint;
	private MaskFilter  mEmboss;
	
	private PaintView view;
	
	static int MARKER_ID = 100;
	static int BOARD_ID = 101;
	static int BORDER_ID = 102;
	
	public DrawBorder(Context context, int width, int height, int wsize, int frame_color, int frame_opacity, int radius, int frame_weight) {
		this.context = context;
		this.db = new WhiteboardDb(this.context);
		this.width = width;
		this.height = height;
		this.wsize = wsize;
		this.RADIUS = radius;
		
		// Set the widget dimensions
		int[] widget_dimensions = WhiteboardUtils.getDimensions(this.wsize, this.width, this.height);	
		this.width = widget_dimensions[0];
		this.height = widget_dimensions[1];
		
		int f = 1;
		if (WhiteboardUtils.isXLargeScreen(this.context)) {
			f = 2;
		}
		
		this.width = this.width / f;
		this.height = this.height / f;
		
		// Created after the final size is known, since initialize() reads width and height.
		view = new PaintView(this.context);
		
		// Just a border
	    mPaint = new Paint();
	    mPaint.setAntiAlias(true);
	    mPaint.setDither(true);
	    mPaint.setColor(frame_color);
	    mPaint.setStyle(Paint.Style.STROKE);
	    mPaint.setStrokeJoin(Paint.Join.ROUND);
	    mPaint.setStrokeCap(Paint.Cap.ROUND);
	    mPaint.setStrokeWidth(frame_weight);

	    // Light from direction (0, 1, 1), ambient 0.4, specular 6 and blur radius 0.5 give the
	    // stroke its raised look.
	    mEmboss = new EmbossMaskFilter(new float[] { 0, 1, 1 }, 0.4f, 6, 0.5f);
	    mPaint.setMaskFilter(mEmboss);
	    
	    // Must come after setColor, which would otherwise leave alpha at the colour's own value.
	    mPaint.setAlpha(frame_opacity);
	    
		// Runs after mPaint is configured, because drawBorder paints with it.
		view.drawBorder();
	}
	
	public String save(int widget_id, String old_path) {
		db.open();
		
		WhiteboardUtils.deleteExternalFile(old_path);
		WhiteboardUtils.deleteInternalFile(this.context, old_path);
		
	    Bitmap b = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
	    view.draw(c);
	    
	    Log.v(TAG, b.getWidth() + " - " + b.getHeight());
	    
	    // The timestamped name differs from the deleted old_path. It is written to both locations
	    // independently, and each failure is only logged.
	    String filename = "Border-" + widget_id + "-" + System.currentTimeMillis() + ".png";

	    // Save to external storage
	    try {
	    	FileOutputStream eos = new FileOutputStream(new File(WhiteboardUtils.getExternalDir(), filename));
	    	if (eos != null) {
	    		b.compress(Bitmap.CompressFormat.PNG, 100, eos); 
		        eos.close();
	    	}
	    } catch (Exception e) {
	    	Log.e(TAG, "Border (external): " + e.toString());
	    }
	    
	    // Save to internal storage
	    try {
	    	FileOutputStream ios = context.openFileOutput(filename, Context.MODE_WORLD_READABLE);
	    	b.compress(Bitmap.CompressFormat.PNG, 100, ios);
	        ios.close();
	    } catch (Exception e) {
	    	Log.e(TAG, "Border (internal): " + e.toString());
	    }
	    
	    // Stored even when a write failed.
	    db.updateBorderPath(widget_id, filename);
		
		db.close();
		
		return filename;
	}
	
	public class PaintView extends View {
		 
		private Bitmap  mBitmap;
		private Canvas mCanvas;
		private Path mPath;
	    private Paint mBitmapPaint;
	        
	    public PaintView(Context c) {
	        super(c);
	        
	    	initialize();
	    }
	    
	    public PaintView(Context c, AttributeSet attrs) {
	        super(c, attrs);
	        
	        initialize();
	    }
	    
	    public void initialize() {
	    	mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	        mCanvas = new Canvas(mBitmap);
	        mPath = new Path();
	        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
	    }
	    
	    @Override
	    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	        super.onSizeChanged(w, h, oldw, oldh);
	    }
	    
	    @Override
	    protected void onDraw(Canvas canvas) {
	    	canvas.drawColor(android.graphics.Color.TRANSPARENT);
	    	
	    	// The outline lives in mBitmap and onDraw just copies it, so the draw() call in save
	    	// reproduces it.
	    	canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
	    	
	        canvas.drawPath(mPath, mPaint);
	    }
	    
	    private void drawBorder() {
	    	// Inset so the stroke is not clipped at the edges
	    	int p = 3;
	    	
	    	// The stroke is centred on this rectangle, so half its weight lies outside; an inset
	    	// of 3 keeps weights up to 6 inside the bitmap, e.g. spanning 3 to 197 on a 200-pixel
	    	// width.
	    	mCanvas.drawRoundRect(new RectF(p, p, width-p, height-p), RADIUS, RADIUS, mPaint);
	    	
	    	invalidate();
	    }
	}
	
}
