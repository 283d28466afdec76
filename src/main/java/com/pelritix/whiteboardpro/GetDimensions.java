/*
 * Opens a full-screen activity that measures the drawable area and stores it. PreView is added to
 * the layout's FrameLayout. When drawn, it saves its width and height under "Width" and "Height"
 * in the "WhiteboardPro" preferences, sets RESULT_OK and finishes. The caller can therefore read
 * the values once the result arrives.
 */
package com.pelritix.whiteboardpro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class GetDimensions extends Activity {
	private PreView view;
	
	private int width;
	private int height;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Full screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.paint_layout);

		view = new PreView(this);
		
		FrameLayout frame = (FrameLayout) findViewById(R.id.paint);
		// Added without layout parameters, so FrameLayout gives the view its default match-parent
		// size.
		frame.addView(view);
	}
	
	public class PreView extends View {
		private Bitmap mBitmap;
		private Paint mBitmapPaint;
		
		public PreView(Context c) {
	        super(c);
	        
	        mBitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
	        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
	    }
		
		@Override
	    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	        super.onSizeChanged(w, h, oldw, oldh);
	    }
	    
	    // Records the view's size on first draw, then closes the activity
	    @Override
	    protected void onDraw(Canvas canvas) {
	    	canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
	    	// The white fill covers the 320 by 480 bitmap drawn just before.
	    	canvas.drawColor(Color.WHITE);
						
			// Layout has already run by the time onDraw is called, so these sizes are final.
			GetDimensions.this.width = view.getWidth();
			GetDimensions.this.height = view.getHeight();
			
			SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("Width", GetDimensions.this.width);
			editor.putInt("Height", GetDimensions.this.height);

			// Commit the edits!
			editor.commit();
			
            // commit() has already written the edits, so the values exist when the caller sees the
            // result.
            GetDimensions.this.setResult(Activity.RESULT_OK);
            GetDimensions.this.finish();
			
	    }
	}
}
