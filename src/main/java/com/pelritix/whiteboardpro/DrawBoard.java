/*
 * Renders a filled, rounded-corner board, or a supplied image clipped to that rounded shape, into
 * an off-screen view and saves it as a PNG for a widget. The constructor turns the requested size
 * into widget dimensions, halves them on extra-large screens and scales any image to match. Only
 * then does it create the PaintView, whose backing bitmap reads the outer width and height. save()
 * draws that view onto a fresh bitmap, writes it to external and internal storage, and records the
 * name through WhiteboardDb, which it opens and closes itself.
 */
package com.pelritix.whiteboardpro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

public class DrawBoard {
	final static String TAG = "DrawBoard";
	
	private Context context;
	private int width;
	private int height;
	private int wsize;
	private Bitmap image;
	/**
	 * Opacity applied to the image when one is drawn; the fill paint gets the same value.
	 */
	private int alpha;
	private int RADIUS;
	WhiteboardDb db;
	
	private Paint mPaint;
	
	private PaintView view;
	
	static int MARKER_ID = 100;
	static int BOARD_ID = 101;
	static int BORDER_ID = 102;
	
	public DrawBoard(Context context, int width, int height, int wsize, int board_color, int board_opacity, int radius, Bitmap image) {
		this.context = context;
		this.db = new WhiteboardDb(this.context);
		this.width = width;
		this.height = height;
		this.wsize = wsize;
		this.image = image;
		this.alpha = board_opacity;
		this.RADIUS = radius;
		
		Log.v("DrawBoard - 0", this.wsize + "");
		
		Log.v("DrawBoard - 1", this.width + " - " + this.height);
		
		// Set the widget dimensions
		int[] widget_dimensions = WhiteboardUtils.getDimensions(this.wsize, this.width, this.height);	
		this.width = widget_dimensions[0];
		this.height = widget_dimensions[1];
		
		Log.v("DrawBoard - 2", this.width + " - " + this.height);
		
		int f = 1;
		if (WhiteboardUtils.isXLargeScreen(this.context)) {
			f = 2;
		}
		
		// On extra-large screens both sides are halved, e.g. dimensions of 400 and 300 become 200
		// and 150; integer division drops an odd pixel.
		this.width = this.width / f;
		this.height = this.height / f;
				
		if (image != null) {
			// scale image to fit widget
			this.image = Bitmap.createScaledBitmap(image, this.width, this.height, true);
		}
		
		Log.v("DrawBoard - 3", this.width + " - " + this.height);
		
		// Must follow the size changes above, because PaintView.initialize() allocates its bitmap
		// from the outer width and height.
		view = new PaintView(this.context);
		
		// This is the board
	    mPaint = new Paint();
	    mPaint.setColor(board_color);
	    mPaint.setStyle(Paint.Style.FILL);
	    
	    // Set after setColor, which also sets alpha, so the requested opacity overrides the
	    // colour's own alpha.
	    mPaint.setAlpha(board_opacity);

		if (image == null) {
			// With an image, nothing is painted into the backing bitmap; onDraw draws the image
			// instead.
			view.drawBoard();
		}
	}
	
	public String save(int widget_id, String old_path) {
		db.open();
		
		WhiteboardUtils.deleteExternalFile(old_path);
		WhiteboardUtils.deleteInternalFile(this.context, old_path);
		
		// Same size as the view's bitmap, so the board fills it from the origin.
		Bitmap b = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
	    view.draw(c);
	    
	    Log.v(TAG, b.getWidth() + " - " + b.getHeight());
	    
	    // The widget id and the current time in milliseconds make this name differ from the one
	    // just deleted.
	    String filename = "Board-" + widget_id + "-" + System.currentTimeMillis() + ".png";

	    // Save to external storage
	    try {
	    	FileOutputStream eos = new FileOutputStream(new File(WhiteboardUtils.getExternalDir(), filename));
	    	if (eos != null) {
	    		b.compress(Bitmap.CompressFormat.PNG, 100, eos);
		        eos.close();
	    	}
	    } catch (Exception e) {
	    	Log.e(TAG, "Board (external): " + e.toString());
	    }
	    
	    // Save to internal storage
	    try {
	    	FileOutputStream ios = context.openFileOutput(filename, Context.MODE_WORLD_READABLE);
	    	b.compress(Bitmap.CompressFormat.PNG, 100, ios);
	        ios.close();
	    } catch (Exception e) {
	    	Log.e(TAG, "Board (internal): " + e.toString());
	    }
	    
	    // The name is recorded even if both writes failed, since their exceptions are only logged.
	    db.updateBoardPath(widget_id, filename);
		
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
	        
	    	if (image == null) {
	    		canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
	    	} else {
	    		// Clip the image to the rounded board shape
	    		Paint paint = new Paint();
	    		Rect rect = new Rect(0, 0, image.getWidth(), image.getHeight());
	    		RectF rectF = new RectF(rect);
	    		
	    		paint.setAntiAlias(true);
	    		canvas.drawARGB(0x00, 0, 0, 0);
	    		paint.setColor(0xff424242);
	    		// The opaque rounded rectangle acts as a mask: with SRC_IN, the image drawn next
	    		// keeps only the pixels that fall inside it, scaled by alpha.
	    		canvas.drawRoundRect(rectF, RADIUS, RADIUS, paint);
            
	    		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    		paint.setAlpha(alpha);
	    		canvas.drawBitmap(image, 0, 0, paint);
	    	}
	    	
	        canvas.drawPath(mPath, mPaint);
	    }
	    
	    private void drawBoard() {
	    	// Fills the whole width by height area with the board colour and opacity, with corners
	    	// rounded by RADIUS, into the backing bitmap that onDraw copies.
	    	mCanvas.drawRoundRect(new RectF(0, 0, width, height), RADIUS, RADIUS, mPaint);
	    	
	    	invalidate();
	    }
	}
	
}
