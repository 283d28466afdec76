/*
 * Loads a widget's marker drawings from the database, lets the user draw on an offscreen bitmap
 * with finger strokes, and writes each result back as a full-size PNG blob plus a scaled, possibly
 * rotated preview file. ProgressTask reads the board row, the marker rows and any saved-state or
 * handed-over blob off the UI thread, then builds the PaintView and paints on the UI thread
 * through publishProgress. The four marker lists hold all markers in cursor order and the static
 * CURRENT indexes them. setCurrent copies the chosen entry into mid, mpath, mblob and mname and
 * stores the choice under a MARKER_SELECT_ key. EDIT is raised by drawing, clearing or opening and
 * lowered after a background save, and a marker switch made while it is set saves first and
 * resumes from the save's handler.
 */
package com.pelritix.whiteboardpro;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelritix.whiteboardpro.settings.ColorPickerDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The host activity must be a WhiteboardEditTrans, because onCreate casts getActivity() to it and
 * most actions call back into it.
 */
public class WhiteboardPaintFragmentTrans extends Fragment {
	static final String TAG = "WhiteboardPaint";
			
	static final int CONFIG_REQUEST_CODE = 500;
	/**
	 * Sent with the marker list activity; onActivityResult reloads the markers when a result
	 * arrives with this code.
	 */
	static final int MARKER_LIST_REQUEST_CODE = 501;
	
	/**
	 * Consecutive ids starting at Menu.FIRST, dispatched by onMenuSelected.
	 */
	public static final int MARKER_MENU_ID = Menu.FIRST;
	public static final int COLOR_MENU_ID = Menu.FIRST + 1;
	public static final int CLEAR_MENU_ID = Menu.FIRST + 2;
	public static final int ERASE_MENU_ID = Menu.FIRST + 3;
	public static final int UNDO_MENU_ID = Menu.FIRST + 4;
	public static final int DELETE_MENU_ID = Menu.FIRST + 5;
	
	/**
	 * Created in onProgressUpdate, so it stays null until loading finishes; onSaveInstanceState
	 * and onPause check for that.
	 */
	private PaintView view;
    /**
     * Paints the stroke path; startPaint fills the dot drawn at touch-down. eraseOn and eraseOff
     * switch both together, so the dot and the path always erase or draw alike.
     */
    private Paint mPaint;
    private Paint startPaint;
    
    WhiteboardEditTrans act;
    
    /**
     * True while the eraser is on; every change is mirrored to the activity through act.setErase.
     */
    private boolean erase = false;
    
    /**
     * Raised when the canvas changes and lowered only by the Save handler; while raised, switching
     * markers saves first.
     */
    private boolean EDIT = false;
    /**
     * Set by errorToast so that onDestroy skips saving a board that failed to load.
     */
    private boolean ERROR = false;
    /**
     * Set at the end of onProgressUpdate; onDestroy saves only once this is true.
     */
    private boolean VIEWED = false;
    
    private WhiteboardDb db;
	
	/**
	 * Border image file; empty until the first save creates it, which is skipped for wsize 100.
	 */
	private String bpath;
	private int borderColor;
	/**
	 * Board background image file; empty until the first save creates it through DrawBoard.
	 */
	private String path;
	private int boardColor;
	
	/**
	 * Size code from the intent extra. It picks the preview scale in save() and Save.run, and
	 * codes 41 to 43 rotate a file-loaded marker by 90 degrees in loadCanvas.
	 */
	private int wsize;
	private int wid;
	private int boardAlpha;
	private int borderAlpha;
	private int borderRadius;
	private int borderThickness;
	private int markerSize;
	private int markerColor;
	/**
	 * -1 when no LINK_WID_ preference exists. Any other value makes saving use the 3/4 linked
	 * scale and makes onDestroy copy the marker selection to that widget.
	 */
	private int link_wid;
	private int link_wsize;
	/**
	 * Marker-set id from the activity: marker rows are fetched by it, while selection preferences
	 * are keyed by wid.
	 */
	private int wid_use;
	
	/**
	 * State of the selected marker, copied from the lists by setCurrent or loadMarker, or filled
	 * from a preloaded blob.
	 */
	private String mpath;
	private byte[] mblob;
	private int mid;
	private String mname;
	
	// 1 = portrait, 2 = landscape, 3 = reload from the parent activity's blob
	private int rotated = -1;
	/**
	 * The orientation the bitmap was drawn in before a restart; loadCanvas skips rotating when it
	 * equals the current ORIENTATION.
	 */
	private int OLD_ORIENTATION = -1;
	
	// marker toggle
	private ImageView marker_left;
	private ImageView marker_right;
	private List<Integer> mid_list;
	private List<String> mpath_list;
	private List<byte[]> mblob_list;
	private List<String> mname_list;
	/**
	 * Size of mid_list after loadMarker. Being static, it is shared with every instance of this
	 * fragment in the process.
	 */
	private static int MARKER_COUNT;
	/**
	 * Index into the four marker lists. Toggling and deleting wrap it between 0 and MARKER_COUNT -
	 * 1.
	 */
	private static int CURRENT;
	/**
	 * 0 moves to the previous marker and 1 to the next.
	 */
	private int toggle_dir = 0;
	/**
	 * Set when a marker switch had to save first, so the Save handler calls markerToggleDir again
	 * once the save is done.
	 */
	private boolean toggle_save = false;
	/**
	 * The toggle arrows show only when this is 1 and there is more than one marker.
	 */
	private int displayMToggle;
	/**
	 * The markerOrientation column. A value of 2, or 3 while the device is in landscape, rotates
	 * the preview file by -90 degrees; -1 opens dialog -9 after loading.
	 */
	private int orientation;
	/**
	 * Set when mblob came from the saved state or from the activity's handoff. It makes the next
	 * loadMarker keep mid, mpath, mblob and mname as they are, and that call then clears it.
	 */
	private boolean PRELOADING_FLAG = false;
	
	/**
	 * Configuration orientation read when the view is built (1 portrait, 2 landscape). It steers
	 * rotation on load and on save.
	 */
	private static int ORIENTATION;
	
	// DEVICE DIMENSIONS
	private static int width;
	private static int height;
	
	/**
	 * Shown by save_thread, then dismissed by the Save handler or by onSaveInstanceState on
	 * rotation.
	 */
	private ProgressDialog progDialog;
	
	ColorPickerDialog cpd;
	
	FrameLayout fl;
	
	SharedPreferences settings;
	
	/**
	 * Filled by the handoff thread in onPause and passed to act.setMarkerBlob; null when nothing
	 * was edited.
	 */
	byte[] ba;	// save buffer
	
	ImageView backdrop;
	
	/** Called when the fragment is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        act = (WhiteboardEditTrans) this.getActivity();
        
        // The helper is opened and closed around each group of queries rather than held open.
        db = new WhiteboardDb(act);
        // Private preferences hold the screen size, the marker selection per widget and the link
        // ids.
        settings = act.getSharedPreferences("WhiteboardPro", 0);

    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	fl = (FrameLayout) inflater.inflate(R.layout.paint_layout, container, false);
    	
    	// The loading view stays up until onProgressUpdate hides it once the canvas is built.
    	act.setLoadingView(View.VISIBLE);
    	
        return fl;
    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(savedInstanceState != null) {
			// The name is restored here because loadMarker leaves mname untouched when a saved
			// blob is preloaded.
			mname = savedInstanceState.getString("mname");
		}
		
		// The saved state goes to the task so that doInBackground can restore the drawing and the
		// rotation data.
		ProgressTask pt = new ProgressTask();
        pt.execute(savedInstanceState);
		
	}
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Nothing is saved before the canvas exists, so a restart during loading reloads from the
    	// database.
    	if(view != null && view.mBitmap != null) {
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		// PNG is lossless, so the quality argument has no effect on the result.
    		view.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
    		byte[] ba = baos.toByteArray();
    		
    		// Stored as "rotated": after the restart loadCanvas compares it with the new state and
    		// rotates the blob to match.
    		int rotated = getResources().getConfiguration().orientation;
    	
    		outState.putByteArray("blob", ba);
    		outState.putInt("rotated", rotated);
    		// The orientation the bitmap was drawn in; it comes back as OLD_ORIENTATION, and if it
    		// equals the new ORIENTATION no rotation is applied.
    		outState.putInt("OLD_ORIENTATION", ORIENTATION);
    		
    		outState.putString("mname", mname);
    		
    		// dismiss saving dialog on device rotation 
    		if(progDialog != null)
    			progDialog.dismiss();
    	}
    }
    
    /**
     * Renames the selected marker in the database, in mname_list at CURRENT and in the activity
     * title, so CURRENT must point at mid's entry.
     */
    public void setName(String name) {
    	db.open();
    	db.updateMarkerName(mid, name);
    	db.close();
    	mname = name;
    	mname_list.set(CURRENT, name);
    	act.updateName(name);
    }
    
    public String getName() {
    	return mname;
    }
    
    // MENU 
    public void onMenuSelected(int item) {
		// Unless the eraser is on, every menu action first turns off erase compositing and
		// restores full alpha on the marker paint.
		if(!erase) {
			mPaint.setXfermode(null);
			mPaint.setAlpha(0xFF);
		}
		
    	switch (item) {
	        case CLEAR_MENU_ID:
	        	view.clear();
	        	
	            break;
	        case COLOR_MENU_ID:	            	
            	// COLOR PICKER
            	act.displayDialog(-11);
            	
	            break;
	        case MARKER_MENU_ID:
	        	// An empty mpath means the marker has no preview file yet, so the drawing is saved
	        	// in the background before the list opens. toggle_save false stops the Save
	        	// handler from switching markers afterwards.
	        	if(mpath.length() == 0 && MARKER_COUNT > 0) {
	        		toggle_save = false;
	        		save_thread();
	        		openMarkerNotes();
	        	}
	        	else {
	        		// With unsaved strokes, dialog -7 is shown instead of opening the list
	        		// straight away.
	        		if(EDIT && MARKER_COUNT > 0)
	        			act.displayDialog(-7);
	        		else
	        			openMarkerNotes();
	        	}
	        	
	        	break;
	        case ERASE_MENU_ID:
	            if(erase) {
	            	eraseOff();
	            }
	            else {
	            	// Turning the eraser on goes through dialog -8, while turning it off takes
	            	// effect at once.
	            	act.displayDialog(-8);
	            }
	            
	            break;
	        case UNDO_MENU_ID:
	        	view.undo();
	        	
	        	break;
	        case DELETE_MENU_ID:
	        	// Removes the marker row and both copies of its preview file.
	        	db.open();
	        	db.deleteMarker(mid);
	        	WhiteboardUtils.deleteExternalFile(mpath);
	        	WhiteboardUtils.deleteInternalFile(act, mpath);
	            db.close();
	        	
	            // Moves to the next marker and wraps at the end; with 3 markers and CURRENT 2 it
	            // becomes 0. setCurrent stores that marker's id as the selection, and loadMarker
	            // then rebuilds the lists without the deleted row and finds the selection again by
	            // id.
	            if(CURRENT == MARKER_COUNT - 1) {
	        		CURRENT = 0;
	        	}
	        	else {
	        		CURRENT++;
	        	}
	            
	            setCurrent();
	            loadMarker();
				
	            break;
        }
    }
    
    /**
     * Re-reads board and marker settings from the widget row after configuration. eraseOff then
     * reapplies the new color and size, and setMarkerToggle reapplies the arrow setting.
     */
    public void updateConfig() {
	    	db.open();
	    	Cursor c = db.fetchNote(wid);
	    	int mc = c.getInt(c.getColumnIndexOrThrow("mColor"));
	    	int ms = c.getInt(c.getColumnIndexOrThrow("mSize"));
	    	int bc = c.getInt(c.getColumnIndexOrThrow("bColor"));
	    	int ba = c.getInt(c.getColumnIndexOrThrow("bAlpha"));
	    	int brc = c.getInt(c.getColumnIndexOrThrow("brColor"));
	    	int bra = c.getInt(c.getColumnIndexOrThrow("brDisplay"));
	    	String bp = c.getString(c.getColumnIndexOrThrow("path"));
	    	String pp = c.getString(c.getColumnIndexOrThrow("bpath"));
	    	int dm = c.getInt(c.getColumnIndexOrThrow("displayMarkerToggle"));
	    	int p = c.getInt(c.getColumnIndexOrThrow("markerOrientation"));
	    	markerColor = mc;
	    	markerSize = ms;
	    	path = bp;
	    	bpath = pp;
	    	borderColor = brc;
	    	borderAlpha = bra;
	    	displayMToggle = dm;
	    	orientation = p;
	    	c.close();
	    	db.close();
	    	
	    	eraseOff();
	    	setMarkerToggle();
	    	
	    	mPaint.setStrokeWidth(markerSize);
	    	startPaint.setStrokeWidth(markerSize);
	    	
	    	// Board color and alpha are used by the next save that creates the board image and are
	    	// passed to the marker list.
	    	boardColor = bc;
	    	boardAlpha = ba;
    }
    
    public void updateArchive() {
    	// With mblob cleared, if loadMarker finds no markers then loadCanvas sees null and leaves
    	// the bitmap as it is.
    	mblob = null;
    	loadMarker();
    	view.open();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// returning from marker list
    	if(requestCode == MARKER_LIST_REQUEST_CODE) {
    		// The list may have added, removed or selected markers, so the lists are rebuilt and
    		// the selection is applied to the canvas.
    		loadMarker();
    		setCurrent();
    	}
    }
    
    private void errorToast(final String n) {
    	// The loader calls this from its worker thread, which cannot show a toast.
    	act.runOnUiThread(new Runnable() {
    		public void run() {
    			Toast.makeText(act, "Error "+n+" - Email developer if continues", Toast.LENGTH_LONG).show();
    			// ERROR makes onDestroy skip saving while finish() closes the activity.
    			ERROR = true;
    			finish();
    		}
    	});
    }
    
    /**
     * pre false commits the chosen color to the widget row and reapplies it to the paints. pre
     * true opens dialog -10 and dismisses any open picker.
     */
    public void colorChanged(int color, boolean pre) {
    	if(!pre) {
    		markerColor = color;
			
			db.open();
			db.updateMarkerColor(wid, markerColor);
			db.close();
			
			eraseOff();
    	}
    	else {
    		act.displayDialog(-10);
			
			if(cpd != null)
				cpd.dismiss();
    	}
    }
    
    public void eraseOn(int size) {
    	// Transparent color with CLEAR compositing makes strokes reset pixels of mBitmap to
    	// transparent instead of painting over them.
    	mPaint.setColor(0x00000000);
    	mPaint.setStrokeWidth(size);
		mPaint.setStrokeCap(Paint.Cap.SQUARE);
    	mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    	
    	startPaint.setColor(0x00000000);
    	startPaint.setStrokeWidth(size);
		startPaint.setStrokeCap(Paint.Cap.SQUARE);
    	startPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    	
    	erase = true;
    	act.setErase(erase);
    }
    
    public void eraseOff() {
    	// Restores the marker's color, size and round cap, and removes CLEAR compositing from both
    	// paints.
    	mPaint.setColor(markerColor);
    	mPaint.setStrokeWidth(markerSize);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
    	mPaint.setXfermode(null);
    	
    	startPaint.setColor(markerColor);
    	startPaint.setStrokeWidth(markerSize);
		startPaint.setStrokeCap(Paint.Cap.ROUND);
    	startPaint.setXfermode(null);
    	
    	erase = false;
    	act.setErase(erase);
    }
    
    public void openMarkerNotes() {
    	// The list gets the widget id, the marker set, the board color and the open marker; its
    	// result comes back through onActivityResult.
    	Intent wml = new Intent(act, WhiteboardMarkerList.class);
		wml.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		wml.putExtra("com.pelritix.whiteboardpro.wid_use", wid_use);
		wml.putExtra("com.pelritix.whiteboardpro.boardColor", boardColor);
		wml.putExtra("com.pelritix.whiteboardpro.openMarker", mid);
		startActivityForResult(wml, MARKER_LIST_REQUEST_CODE);
		
		// Arrows are hidden while the list is open; setMarkerToggle shows them again when
		// loadMarker runs on return.
		marker_left.setVisibility(View.GONE);
		marker_right.setVisibility(View.GONE);
    }
    
    /**
     * Holds the drawing in mBitmap, which mCanvas writes into. A stroke in progress lives in mPath
     * and is drawn over the bitmap until touch-up commits it to mCanvas.
     */
    public class PaintView extends View {

        private Bitmap  mBitmap;
        private Canvas  mCanvas;
        private Path    mPath;
        private Paint   mBitmapPaint;
        
        public PaintView(Context c) {
            super(c);
            
            initialize();
        }
        
        public PaintView(Context context, AttributeSet attrs) {
			super(context, attrs);
			
			initialize();
		}
        
        public void initialize() {
        	mPath = new Path();
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        }
        
        /**
         * Chooses a source for the bitmap. With a blob of at most 1 byte and a non-empty mpath,
         * the file is decoded. Otherwise a non-empty blob is decoded, and an empty blob gives a
         * blank width×height bitmap, as for a new marker created with new byte[0] and an empty
         * path. The result is then rotated or stretched to the view.
         */
        public void loadCanvas() {
        	if(mblob != null && mpath != null) {
        		Bitmap b;
        		
        		if(mblob.length <= 1 && mpath.length() > 0) {
        			b = BitmapFactory.decodeFile(new File(WhiteboardUtils.getExternalDir(), mpath).getPath());
        			
    				// Files for size codes 41, 42 and 43 are turned 90 degrees on load.
    				if(wsize == 41 || wsize == 42 || wsize == 43) {
    					Matrix matrix = new Matrix();
    			        matrix.postRotate(90f);
    			        b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
    				}
    			}
    			else if(mblob.length > 0) {
    				b = BitmapFactory.decodeByteArray(mblob, 0, mblob.length);
    			}
    			else {
    				b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    			}
        		
        		boolean norotate = false;
        		
        		if(rotated == 3) {
        			// check if orientation changed since the blob was handed over
        			if(ORIENTATION != act.getMarkerOrientation()) {
	        			// The orientation stored with the handoff picks the direction: a blob
	        			// drawn in portrait (1) gets rotated 1, any other gets rotated 2.
	        			if(act.getMarkerOrientation() == 1)
	        				rotated = 1;
	        			else
	        				rotated = 2;
	        		}
	        		else {
	        			norotate = true;
	        		}
        		}
        		
        		// After a restart in the same orientation the blob is drawn as it is.
        		if(rotated > -1 && OLD_ORIENTATION == ORIENTATION)
        			norotate = true;
        		
        		Matrix m = new Matrix();
        		// Stretches the source to exactly width×height by drawing it through a
        		// BitmapDrawable with those bounds.
        		if(norotate) {
        			Drawable d = new BitmapDrawable(b);
            		
        			b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        	    	mCanvas = new Canvas(b);
        	    	
        			d.setBounds(0, 0, width, height);
                	d.draw(mCanvas);
        		}
        		else if(rotated == 2) {
        	        // Turns a portrait-drawn blob -90 degrees and scales it to the current view
        	        // size.
        	        m.preRotate(-90);
        	        b = Bitmap.createBitmap(b , 0, 0, b.getWidth(), b.getHeight(), m, true); 
        	       	b = Bitmap.createScaledBitmap(b, view.getWidth(), view.getHeight(), true);

        	        mCanvas = new Canvas(b);
        		
                	Matrix mm = new Matrix();
                	mm.preRotate(-90, b.getWidth()/2, b.getHeight()/2);
                	
                	mm.postTranslate(b.getWidth()/2, b.getHeight()/2);
        		}
        		else if(rotated == 1) {
        	        // Turns the blob 90 degrees and scales it to the current view size.
        	        m.preRotate(90);
        	        b = Bitmap.createBitmap(b , 0, 0, b.getWidth(), b.getHeight(), m, true); 
        	       	b = Bitmap.createScaledBitmap(b, view.getWidth(), view.getHeight(), true);

        	        mCanvas = new Canvas(b);
        		
                	Matrix mm = new Matrix();
                	mm.preRotate(90, b.getWidth()/2, b.getHeight()/2);
        		}
        		else if(ORIENTATION == 2) {
        			Drawable d = new BitmapDrawable(b);
            		
        			b = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
        	    	Canvas tempcanvas = new Canvas(b);
        			
        			d.setBounds(0, 0, height, width);
                	d.draw(tempcanvas);

                	m.preRotate(-90);
        	        b = Bitmap.createBitmap(b , 0, 0, b.getWidth(), b.getHeight(), m, true); 
        	        
        	        mCanvas = new Canvas(b);
        		}
        		else {
        			Drawable d = new BitmapDrawable(b);
            		
        			b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        	    	mCanvas = new Canvas(b);
        	    	
        			d.setBounds(0, 0, width, height);
                	d.draw(mCanvas);
        		}
        		
        		// Reset so that later loads, such as toggling or undo, are not rotated again.
        		rotated = -1;
        		
        		mBitmap = b;
        		invalidate();
        	}
        }
        
        @Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			
        	// Recorded in the static fields that loadCanvas and clear() use for bitmap sizes.
        	width = view.getWidth();
        	height = view.getHeight();
        	
        	if(mblob != null) {
        		// A blob of 5 bytes or fewer with no file at mpath counts as no drawing, so the
        		// canvas starts blank.
        		if(mblob.length <= 5 && (!WhiteboardUtils.isFile(mpath))) {
        			clear();
        		}
        		else
        			loadCanvas();
			}
		}

        @Override
        protected void onDraw(Canvas canvas) {
            if(mBitmap != null) {
        		canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            	// The stroke in progress is drawn over the committed bitmap, so it shows before
            	// touch-up.
            	canvas.drawPath(mPath, mPaint);
            }
        }
        
        private float mX, mY;
        /**
         * Moves smaller than 4 pixels on both axes are ignored, which avoids tiny curve segments.
         */
        private static final float TOUCH_TOLERANCE = 4;

        private void touch_start(float x, float y) {
        	act.closeExtras();	// close SEEK BARS if necessary
        	
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
            // The dot, with a diameter equal to the marker size, makes a tap without movement
            // leave a mark.
            mCanvas.drawCircle(x, y, markerSize/2, startPaint); //circle start
            
        	EDIT = true;
        }
        private void touch_move(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // Uses the previous point as the control and the midpoint as the end, which gives
                // a smooth curve through the samples.
                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                mX = x;
                mY = y;
            }
        }
        private void touch_up() {
            // Finishes the curve at the last sampled point before it is committed to the bitmap.
            mPath.lineTo(mX, mY);
            // commit the path to our offscreen
            mCanvas.drawPath(mPath, mPaint);
            // kill this so we don't double draw
            mPath.reset();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    break;
            }
            // Returning true keeps the following move and up events coming to this view.
            return true;
        }
        
        public void clear() {
        	// A new transparent bitmap at the view size replaces the drawing; EDIT makes the next
        	// toggle save the cleared state.
        	mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        	mCanvas = new Canvas(mBitmap);
        	
        	invalidate();
        	EDIT = true;
        }
        
        public void open() {
        	loadCanvas();
        	invalidate();
        	EDIT = true;
        }
        
        /**
         * Goes back to the last saved blob of the current marker, since each save writes its blob
         * into mblob_list at CURRENT. A blob of 0 or 1 byte means nothing was saved, so the canvas
         * is cleared.
         */
        public void undo() {

        	// set blob and repaint
        	byte[] undo = mblob_list.get(CURRENT);
        	if(undo.length > 1) {
        		mblob = undo;
        		view.open();
        	}
        	else {
        		view.clear();
        	}
        }
    }
    
    private void save_thread() {
    	// Does nothing when there are no markers.
    	if(MARKER_COUNT != 0) {
	    	progDialog = ProgressDialog.show(act, "", getString(R.string.saving), true);
	    	
	    	// Screen size from preferences, defaulting to 0, is the base for the preview scale.
	    	int w = settings.getInt("Width", 0);
	    	int h = settings.getInt("Height", 0);
	    	
	    	Save s = new Save(view.mBitmap, w, h);
	    	s.start();
    	}
    }
    
    /**
     * Runs the same steps as save() on its own thread and hands the new file name and blob to its
     * handler.
     */
    private class Save extends Thread {
    	Bitmap b;
    	int w;
    	int h;
    	
    	private Save(Bitmap b, int w, int h) {
    		this.b = b;
    		this.w = w;
    		this.h = h;
    	}
    	
		@Override
		public void run() {
			
			if(b != null) {
			
			int tempW = w;
			int tempH = h;
			
			float newWidth;
			float newHeight;
			
			db.open();
			
			// delete existing external marker file
			if(mpath.length() > 0) {
				WhiteboardUtils.deleteExternalFile(mpath);
				WhiteboardUtils.deleteInternalFile(act, mpath);
			}
			
			// The board and border images are created on the first save only, and wsize 100 never
			// gets a border.
			if(path.length() == 0) {	// no board file yet
				DrawBoard board = new DrawBoard(act, w, h, wsize, boardColor, boardAlpha, borderRadius, null);
				path = board.save(wid, path);
				
				db.updateBoardPath(wid, path);
		    }
			if(bpath.length() == 0 && wsize != 100) {
				DrawBorder border = new DrawBorder(act, w, h, wsize, borderColor, borderAlpha, borderRadius, borderThickness);
				bpath = border.save(wid, bpath);
				
				db.updateBorderPath(wid, bpath);
			}
			
			// A landscape drawing is turned 90 degrees so that the stored blob is portrait, which
			// the landscape branch of loadCanvas turns back.
			if(ORIENTATION == 2) {
				Matrix m = new Matrix();
				m.preRotate(90);
				b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true); 
			}
			
        	// save to blob and db file
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		b.compress(Bitmap.CompressFormat.PNG, 100, baos);
    		byte[] ba = baos.toByteArray();
    		
    		// The blob keeps the full-size drawing; only the preview file below is scaled.
    		db.updateMarkerBlob(mid, ba, System.currentTimeMillis());
    		
    		// On extra-large screens the preview is halved again.
    		int multiplier = 1;	// large screen
			if(WhiteboardUtils.isXLargeScreen(act))
				multiplier = 2;
    		
			// && binds tighter than ||, so this reads ((wsize is not 44 and not 55) or multiplier
			// is 2) and link_wid is -1. With w 720, h 1280 and wsize 21, the preview is 360×640.
			// Integer division happens before the float conversion, so a w of 721 with wsize 11
			// gives 180.
			if((wsize != 44 && wsize != 55 || multiplier == 2) && link_wid == -1) {
				if(wsize == 11) {
					newWidth = tempW/4;
					newHeight = tempH/4;
				}
				else if(wsize == 12) {
					newWidth = tempW/4;
					newHeight = tempH/2;
				}
				else if(wsize == 14) {
					newWidth = tempW/4;
					newHeight = tempH;
				}
				else if(wsize == 21) {
					newWidth = tempW/2;
					newHeight = tempH/2;
				}
				else if(wsize == 22) {
					newWidth = tempW/2;
					newHeight = tempH/2;
				}
				else if(wsize == 23) {
					newWidth = tempW/2;
					newHeight = 3*tempH/4;
				}
				else if(wsize == 24) {
					newWidth = tempW/2;
					newHeight = tempH;
				}
				else if(wsize == 31) {
					newWidth = tempW/2;
					newHeight = 3*tempH/4;
				}
				else if(wsize == 32) {
					newWidth = tempW/2;
					newHeight = 3*tempH/4;
				}
				else if(wsize == 33) {
					newWidth = tempW/2;
					newHeight = 3*tempH/4;
				}
				else if(wsize == 41) {
					newWidth = tempW/2;
					newHeight = tempH;
				}
				else if(wsize == 42) {
					// With w 720 and h 1280, scale is 0.5625, giving 405×720.
					float scale = (float)tempW/tempH;
					
					newWidth = scale*tempW;
					newHeight = scale*tempH;
				}
				else if(wsize == 43) {
					newWidth = tempW;
					newHeight = 3*tempH/4;
				}
				else {
					newWidth = tempW;
					newHeight = tempH;
				}
				
				// The factors are relative to the stored screen size, not to the bitmap, and are
				// divided by the multiplier; wsize 21 on an extra-large screen gives 0.25 on each
				// axis.
				float scaleWidth = ((float) newWidth)/w/multiplier;
				float scaleHeight = ((float) newHeight)/h/multiplier;
				
			    Matrix matrix = new Matrix();
			    matrix.postScale(scaleWidth, scaleHeight);
			    
			    b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
				
			    tempW = (int) newWidth;
			    tempH = (int) newHeight;
			}
			else if(link_wid > -1) {	// linked board: scale to 3/4
				// Linked boards use 3/4 of the screen divided by the multiplier; 720×1280 at
				// multiplier 1 gives 540×960.
				tempW = 3*w/4;
	    		tempH = 3*h/4;
	    		
	    		newWidth = tempW/multiplier;
	    		newHeight = tempH/multiplier;
				
				b = Bitmap.createScaledBitmap(b, (int) newWidth, (int) newHeight, true);
			}
			
			// set preview for canvas edits
			if(orientation == 2 || (orientation == 3 && ORIENTATION == 2)) {
				// Marker orientation 2, or 3 while the device is in landscape, turns the preview
				// -90 degrees.
				Matrix m = new Matrix();
		        m.postRotate(-90);
				b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
			}
			
			// The time stamp gives every save a new file name, which is why the old file is
			// deleted first.
			String file = "Marker-"+wid_use+"-"+mid+"-"+System.currentTimeMillis()+".png";
			
			try {
	            FileOutputStream eos = new FileOutputStream(new File(WhiteboardUtils.getExternalDir(), file));
				if (eos != null) {
					b.compress(Bitmap.CompressFormat.PNG, 100, eos);
					eos.close(); // flush and close
				}
			} 
			catch (Exception e) {
				// A failed external write is only logged; the path is still stored below.
				Log.e(TAG, "Marker (external): " + e.toString());
			}
			
			// When WhiteboardUtils.getExternalState() returns false, an internal copy with the
			// same name is written too.
			if(!WhiteboardUtils.getExternalState()) {
				try {
					FileOutputStream ios = act.openFileOutput(file, Context.MODE_WORLD_READABLE);
					b.compress(Bitmap.CompressFormat.PNG, 100, ios);
					ios.close(); // flush and close
				} 
				catch (Exception e) {
					Log.e(TAG, "Marker (internal): " + e.toString());
				}
			}
			
			db.updateMarkerPath(mid, file);
			db.close();
	    	
	    	// The handler is created when the Save object is constructed, so the list updates and
	    	// dialog dismissal run on the thread that called save_thread.
	    	Bundle bundle = new Bundle();
	    	bundle.putString("file", file);
	    	bundle.putByteArray("ba", ba);
	    	
	    	Message msg = new Message();
	    	msg.setData(bundle);
			
			handler.sendMessage(msg);
			}
		}
		
		private Handler handler = new Handler() {
			@Override
		    public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				String file = bundle.getString("file");
				byte[] ba = bundle.getByteArray("ba");
				
	        	// The lists are left alone once the activity is finishing.
	        	if(!act.isFinishing()) {
					mpath_list.set(CURRENT, file);
		    		mblob_list.set(CURRENT, ba);
		    	}
				
				// The drawing now matches the saved blob, so a later toggle switches without
				// saving.
				EDIT = false;
				progDialog.dismiss();
				
				// When a marker switch started the save, this call performs that switch now that
				// EDIT is false.
				if(toggle_save) {
					toggle_save = false;
					markerToggleDir();
				}
		    }
		};
		
    }
    
    /**
     * Rebuilds the four lists from all markers of wid_use in cursor order and selects the marker
     * whose id matches the MARKER_SELECT_ preference for wid. While PRELOADING_FLAG is set, that
     * selection step is skipped.
     */
    private void loadMarker() {
    	mid_list.clear();
    	mpath_list.clear();
    	mblob_list.clear();
    	mname_list.clear();
    	
    	db.open();
    	Cursor c = db.fetchAllMarker(wid_use);
        c.moveToFirst();
        
        boolean flag = false;
        int i = 0;
        int count = c.getCount();
        while (!c.isAfterLast()) {
        	int id = c.getInt(c.getColumnIndexOrThrow("_id"));
        	String path = c.getString(c.getColumnIndexOrThrow("mpath"));
        	byte[] blob = c.getBlob(c.getColumnIndexOrThrow("mblob"));
        	String name = c.getString(c.getColumnIndexOrThrow("name"));
        	
        	// A match sets both the selected fields and CURRENT to this row's position.
        	if(id == settings.getInt("MARKER_SELECT_"+wid, 0) && !PRELOADING_FLAG) {
        		mid = id;
        		mpath = path;
        		mblob = blob;
        		mname = name;
        		
        		flag = true;
        		CURRENT = i;
        	}
        	
        	mid_list.add(id);
			mpath_list.add(path);
    		mblob_list.add(blob);
    		mname_list.add(name);
        	c.moveToNext();
        	
        	i++;
        }
        
        // make sure the previously used marker exists
    	if(!flag && !PRELOADING_FLAG && count > 0) {
    		// Without a match the first row becomes the selection and is written back as the
    		// preference.
    		c.moveToFirst();
    		mid = c.getInt(c.getColumnIndexOrThrow("_id"));
        	mpath = c.getString(c.getColumnIndexOrThrow("mpath"));
        	mblob = c.getBlob(c.getColumnIndexOrThrow("mblob"));
        	mname = c.getString(c.getColumnIndexOrThrow("name"));
        	
        	CURRENT = 0;
        	
        	SharedPreferences.Editor editor = settings.edit();
     		editor.putInt("MARKER_SELECT_"+wid, mid);
     		editor.commit();
    	}
    	
    	c.close();
    	
    	db.close();
    	
    	MARKER_COUNT = mid_list.size();
    	// Cleared so that later reloads select markers normally.
    	PRELOADING_FLAG = false;
    	
    	setMarkerToggle();
    	
    	act.setupMarkerToolbar();
    	
    	// The empty view shows when the set has no markers.
    	if(count > 0) {
    		act.setEmptyView(View.GONE);
    	}
    	else {
    		act.setEmptyView(View.VISIBLE);
    	}
    }
    
    private void setMarkerToggle() {
    	// The arrows show only with more than one marker and the toggle setting at 1. Each
    	// listener records its direction before switching.
    	if(MARKER_COUNT > 1 && displayMToggle == 1) {
    		marker_left.setVisibility(View.VISIBLE);
    		marker_left.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	toggle_dir = 0;
                	markerToggleDir();
                }
            });
    		marker_right.setVisibility(View.VISIBLE);
        	marker_right.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	toggle_dir = 1;
	            	markerToggleDir();
	            }
	        });
    	}
    	else {
    		marker_left.setVisibility(View.GONE);
    		marker_right.setVisibility(View.GONE);
    	}
    }

    private void markerToggleDir() {
    	// in landscape the next marker is loaded rotated
    	if(ORIENTATION == 2) {
    		rotated = 2;
    	}
    	
    	// With unsaved edits the switch waits: the save runs first, and its handler calls this
    	// method again with EDIT false.
    	if(EDIT) {
        	toggle_save = true;
        	save_thread();
        }
        else {
        	// Wraps at both ends; with 3 markers, moving left from 0 goes to 2 and moving right
        	// from 2 goes to 0.
        	if(toggle_dir == 0) {
        		if(CURRENT == 0) {
            		CURRENT = MARKER_COUNT - 1;
            	}
        		else {
        			CURRENT--;
        		}
        	}
        	else {
	        	if(CURRENT == MARKER_COUNT - 1) {
	        		CURRENT = 0;
	        	}
	        	else {
	        		CURRENT++;
	        	}
        	}
        	setCurrent();
        }
    }
    
    private void setCurrent() {
    	// Does nothing with an empty set, since the lists would have no entry at CURRENT.
    	if(MARKER_COUNT != 0) {
    		mid = mid_list.get(CURRENT);
    		mpath = mpath_list.get(CURRENT);
    		mblob = mblob_list.get(CURRENT);
    		mname = mname_list.get(CURRENT);
    		
    		// Keeps the selection so the next launch and loadMarker select the same marker.
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putInt("MARKER_SELECT_"+wid, mid);
    		editor.commit();
    		
    		view.loadCanvas();
    		act.setupMarkerToolbar();
    		act.updateName(mname);
    	}
    }
    
    public int getMarkerCount() {
    	return MARKER_COUNT;
    }
    
    public int getMarkerColor() {
    	return markerColor;
    }
    
    /**
     * Unlike colorChanged, this only stores the color and leaves the paints unchanged.
     */
    public void setMarkerColor(int color) {
    	markerColor = color;
				
		db.open();
		db.updateMarkerColor(wid, color);
		db.close();
    }
    
    /**
     * The stored value steers preview rotation on the next save.
     */
    public void updateMarkerOrientation(int orientation) {
    	db.open();
    	db.updateMarkerOrientation(wid, orientation);
    	db.close();
    	
    	this.orientation = orientation;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	// hand the current drawing to the parent activity on tab change
    	if(view != null && view.mBitmap != null && act.TAB_CHANGE) {
    		
    		// The thread is kept on the activity so the next load joins it before reading the
    		// blob.
    		act.markerHandoff = new Thread() {
    		    @Override
    		    public void run() {
    		    	// Without edits null is handed over, so the next load reads the marker from
    		    	// the database.
    		    	if(EDIT) {
	    		    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    				view.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
	    				
	    				ba = baos.toByteArray();
    		    	}
    		    	else {
    		    		ba = null;
    		    	}
	    			
    		    	// send blob to parent activity
    		    	act.setMarkerBlob(ba);
    		    	// loadCanvas compares this with the new orientation when rotated is 3.
    		    	act.setMarkerOrientation(ORIENTATION);
    		    }
    		};
    		act.markerHandoff.start();
		}
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	// save when the activity is finishing without an error
		if(act.isFinishing() && !ERROR) {
			if(VIEWED) {	// only if the view was loaded
				save();
				
				// marker list link wid
				if(link_wid > -1 && link_wsize > -1) {
					SharedPreferences.Editor editor = settings.edit();
					// The linked widget opens the same marker as this one.
					editor.putInt("MARKER_SELECT_" + link_wid, mid);
					editor.commit();
				}
	    	}
		}
    }

    /**
     * Synchronous form of Save.run, used from onDestroy. It also back-dates the save time and
     * updates the lists directly rather than through a handler.
     */
    public void save() {
    	Bitmap b = view.mBitmap;
    	
    	if(b != null && MARKER_COUNT != 0) {
    	
    	int w = settings.getInt("Width", 0);
    	int h = settings.getInt("Height", 0);
    	
    	float newWidth;
		float newHeight;
    	
    	int tempW = w;
		int tempH = h;
		
		db.open();
		
		// delete existing marker file
		if(mpath.length() > 0) {
			WhiteboardUtils.deleteExternalFile(mpath);
			WhiteboardUtils.deleteInternalFile(act, mpath);
		}
		
		if(path.length() == 0) { // no board file yet
			DrawBoard board = new DrawBoard(act, w, h, wsize, boardColor, boardAlpha, borderRadius, null);
			path = board.save(wid, path);
			
			db.updateBoardPath(wid, path);
	    }
		
		if(bpath.length() == 0 && wsize != 100) {
			DrawBorder border = new DrawBorder(act, w, h, wsize, borderColor, borderAlpha, borderRadius, borderThickness);
			bpath = border.save(wid, bpath);
			
			db.updateBorderPath(wid, bpath);
		}
		
		
		if(ORIENTATION == 2) {
			Matrix m = new Matrix();
			m.preRotate(90);
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true); 
		}

		// save to blob and db file
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] ba = baos.toByteArray();
		
		long saveTime = System.currentTimeMillis();
        
		// back-date the save time when finishing from the first tab
		if(act.isFinishing() && act.mTabHost.getCurrentTab() == 0) {
			saveTime = saveTime - 2000;
		}
		
		// The blob is stored with the possibly back-dated time, 2000 ms earlier when finishing
		// from tab 0.
		db.updateMarkerBlob(mid, ba, saveTime);
		
		int multiplier = 1;	// large screen
		if(WhiteboardUtils.isXLargeScreen(act))
			multiplier = 2;
		
		// Same sizing as Save.run: scaled by widget size unless the size is 44 or 55 on a normal
		// screen, or 3/4 for linked boards.
		if((wsize != 44 && wsize != 55 || multiplier == 2) && link_wid == -1) {
		
			if(wsize == 11) {
				newWidth = tempW/4;
				newHeight = tempH/4;
			}
			else if(wsize == 12) {
				newWidth = tempW/4;
				newHeight = tempH/2;
			}
			else if(wsize == 14) {
				newWidth = tempW/4;
				newHeight = tempH;
			}
			else if(wsize == 21) {
				newWidth = tempW/2;
				newHeight = tempH/2;
			}
			else if(wsize == 22) {
				newWidth = tempW/2;
				newHeight = tempH/2;
			}
			else if(wsize == 23) {
				newWidth = tempW/2;
				newHeight = 3*tempH/4;
			}
			else if(wsize == 24) {
				newWidth = tempW/2;
				newHeight = tempH;
			}
			else if(wsize == 31) {
				newWidth = tempW/2;
				newHeight = 3*tempH/4;
			}
			else if(wsize == 32) {
				newWidth = tempW/2;
				newHeight = 3*tempH/4;
			}
			else if(wsize == 33) {
				newWidth = tempW/2;
				newHeight = 3*tempH/4;
			}
			else if(wsize == 41) {
				newWidth = tempW/2;
				newHeight = tempH;
			}
			else if(wsize == 42) {
				float scale = (float)tempW/tempH;
				
				newWidth = scale*tempW;
				newHeight = scale*tempH;
			}
			else if(wsize == 43) {
				newWidth = tempW;
				newHeight = 3*tempH/4;
			}
			else {
				newWidth = tempW;
				newHeight = tempH;
			}
			
			float scaleWidth = ((float) newWidth)/w/multiplier;
			float scaleHeight = ((float) newHeight)/h/multiplier;
			
		    Matrix matrix = new Matrix();
		    matrix.postScale(scaleWidth, scaleHeight);
		    
		    b = Bitmap.createBitmap(b, 0,  0, b.getWidth(), b.getHeight(), matrix, true);
		    
		    tempW = (int) newWidth;
			tempH = (int) newHeight;
		}
		else if(link_wid > -1) {	// linked board: scale to 3/4
			
			tempW = 3*w/4;
    		tempH = 3*h/4;
    		
    		newWidth = tempW/multiplier;
    		newHeight = tempH/multiplier;
			
			b = Bitmap.createScaledBitmap(b, (int) newWidth, (int) newHeight, true);
		}
		
		// set preview for canvas edits
		if(orientation == 2 || (orientation == 3 && ORIENTATION == 2)) {
			Matrix m = new Matrix();
	        m.postRotate(-90);
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
		}
		
		String file = "Marker-"+wid_use+"-"+mid+"-"+System.currentTimeMillis()+".png";
		
		try {
            FileOutputStream eos = new FileOutputStream(new File(WhiteboardUtils.getExternalDir(), file));
			if (eos != null) {
				b.compress(Bitmap.CompressFormat.PNG, 100, eos);
				eos.close(); // flush and close
			}
		} 
		catch (Exception e) {
			Log.e(TAG, "Marker (external): " + e.toString());
		}
		
		if(!WhiteboardUtils.getExternalState()) {
			try {
				FileOutputStream ios = act.openFileOutput(file, Context.MODE_WORLD_READABLE);
				b.compress(Bitmap.CompressFormat.PNG, 100, ios);
				ios.close(); // flush and close
			} 
			catch (Exception e) {
				Log.e(TAG, "Marker (internal): " + e.toString());
			}
		}
		
		db.updateMarkerPath(mid, file);
		db.close();
		
    	// Once the activity is finishing the lists are not updated.
    	if(!act.isFinishing()) {
			mpath_list.set(CURRENT, file);
    		mblob_list.set(CURRENT, ba);
    	}
    	}
    }
    
    public void finish() {
		act.finish();
	}
    
    // LOAD IN BACKGROUND
    class ProgressTask extends AsyncTask<Bundle, Integer, String> {
    	
    	/**
    	 * Reads everything needed to show the board off the UI thread and ends by publishing
    	 * progress, so the view is built on the UI thread. It returns early only when no marker
    	 * can be found.
    	 */
    	@Override
        protected String doInBackground(Bundle... savedInstanceState) {
    		Intent intent = act.getIntent();
            
            Bundle extras = intent.getExtras();
            
            // Identify the widget passed in
            if (extras == null) {
                Toast.makeText(act, R.string.error_opening, Toast.LENGTH_LONG).show();
            }
            
            // The widget id defaults to INVALID_APPWIDGET_ID when the extra is missing.
            wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            wsize = extras.getInt("com.pelritix.whiteboardpro.wsize");
            
            // This local helper shadows the field for the whole load.
            WhiteboardDb db = new WhiteboardDb(act);
        	db.open();
    		Cursor c = db.fetchNote(wid);
            c.moveToFirst();
            
            // if empty throw error and close!
            if(c.getCount() == 0) {
            	errorToast("P1");
            	c.close();
            }
            else {
            	
            	mpath = "";	// set force load from blob
            	mblob = c.getBlob(c.getColumnIndexOrThrow("mblob"));
            	
            	path = c.getString(c.getColumnIndexOrThrow("path"));
            	bpath = c.getString(c.getColumnIndexOrThrow("bpath"));
            	
            	markerColor = c.getInt(c.getColumnIndexOrThrow("mColor"));
            	markerSize = c.getInt(c.getColumnIndexOrThrow("mSize"));
            	boardColor = c.getInt(c.getColumnIndexOrThrow("bColor"));
            	borderColor = c.getInt(c.getColumnIndexOrThrow("brColor"));
            	borderRadius = c.getInt(c.getColumnIndexOrThrow("border_radius"));
            	borderThickness = c.getInt(c.getColumnIndexOrThrow("bThickness"));
            	boardAlpha = c.getInt(c.getColumnIndexOrThrow("bAlpha"));
            	borderAlpha = c.getInt(c.getColumnIndexOrThrow("brDisplay"));
            	displayMToggle = c.getInt(c.getColumnIndexOrThrow("displayMarkerToggle"));
            	orientation = c.getInt(c.getColumnIndexOrThrow("markerOrientation"));
            	
            	String firstTime = c.getString(c.getColumnIndexOrThrow("lastEdit"));
            	c.close();
            	
            	// A missing LINK_WID_ preference yields -1, which saving treats as not linked.
            	wid_use = act.getWIDUSE();
            	link_wid = settings.getInt("LINK_WID_" + wid, -1);
            	link_wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
            	
            	// first marker view: create a starting marker
            	if(firstTime.contains("M")) {
            		// create marker set of 1 and set choice
            		mid = (int) db.createMarker(wid_use, getString(R.string.new_marker));
            		db.updateMarkerPath(mid, "");
            		db.updateMarkerBlob(mid, new byte[0], System.currentTimeMillis());
            		
            		SharedPreferences.Editor editor = settings.edit();
                	editor.putInt("MARKER_SELECT_"+wid, mid);
                	editor.commit();
            		
            		firstTime = firstTime.replace("M", "");
            		db.updateFirstTimeEdit(wid, firstTime);
            	}
            	
            	// check if existing preferred marker
            	Cursor cm = db.fetchAllMarker(wid_use);
            	
            	// Set here for the first load; loadMarker recomputes it from the rebuilt list.
            	MARKER_COUNT = cm.getCount();
            	if(MARKER_COUNT > 0) {
	            	cm.close();
            		// Tries the stored selection first, falls back to the first marker of the set,
            		// and fails with P3 when none is found.
            		cm = db.fetchMarker(settings.getInt("MARKER_SELECT_"+wid, 0));
	            	
	            	if(cm.getCount() == 0) {
	            		cm.close();
	            		cm = db.fetchAllMarker(wid_use);

	            		if(cm.getCount() == 0) {
	            			errorToast("P3");
	            			cm.close();
	            			
	            			return null;
	            		}
	            		else {
	            			cm.moveToFirst();
	            		}
	            	}
	            	
	            	mid = cm.getInt(cm.getColumnIndexOrThrow("_id"));
	            	mpath = cm.getString(cm.getColumnIndexOrThrow("mpath"));
	            	mblob = cm.getBlob(cm.getColumnIndexOrThrow("mblob"));
            	}
            	
            	cm.close();
            	db.close();
            	
	    		// the drawing handed over on the last tab change is read only once it is set
	    		if(act.markerHandoff != null)
	    			try { act.markerHandoff.join(); } catch(InterruptedException e) {}
	    		
	        	// restore after rotation
	    		if(savedInstanceState[0] != null) {
	    			// After a rotation the bundle's blob replaces the database blob, and rotated
	    			// holds the orientation at save time for loadCanvas.
	    			mblob = savedInstanceState[0].getByteArray("blob");
	    			rotated = savedInstanceState[0].getInt("rotated");
	    			OLD_ORIENTATION = savedInstanceState[0].getInt("OLD_ORIENTATION");
	    			PRELOADING_FLAG = true;
	    		}
	    		else if(act.getMarkerBlob() != null) {
	    			// A drawing handed over on a tab change replaces the database blob; rotated 3
	    			// makes loadCanvas check its orientation.
	    			mblob = act.getMarkerBlob();
	    			PRELOADING_FLAG = true;
	    			rotated = 3;	// checked against the saved orientation in loadCanvas
	    		}
	            
	        	publishProgress(0);	// build the view on the UI thread
            }
    		
    		return null;
        }

        /**
         * Runs on the UI thread, where the view, the lists, the paints and the arrows are set up.
         */
        protected void onProgressUpdate(Integer... values) {
        	// BUILD VIEW and LOAD MARKER
        	view = new PaintView(act);
        	FrameLayout frame = (FrameLayout) fl.findViewById(R.id.paint);
        	frame.addView(view);
        	
        	marker_left = (ImageView) fl.findViewById(R.id.marker_left);
        	marker_right = (ImageView) fl.findViewById(R.id.marker_right);
        	
        	// Keeps the arrows above the canvas just added to the same frame.
        	frame.bringChildToFront(marker_left);
        	frame.bringChildToFront(marker_right);
        	
        	act.setupMarkerToolbar();
        	
        	// The lists must exist before loadMarker fills them.
        	mid_list = new ArrayList<Integer>();
        	mpath_list = new ArrayList<String>();
        	mblob_list = new ArrayList<byte[]>();
        	mname_list = new ArrayList<String>();
        	
        	loadMarker();
        	act.updateName(mname);

            // Read before the first layout, because onSizeChanged calls loadCanvas, which depends
            // on it.
            ORIENTATION = getActivity().getResources().getConfiguration().orientation;
    		WhiteboardUtils.getPortraitDimensions(act);
    		
    		// The paints are built after the view is attached; the bitmap that onDraw needs before
    		// drawing with them appears only when onSizeChanged runs in the next layout pass.
    		mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setDither(true);
            mPaint.setColor(markerColor);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeWidth(markerSize);
            
            startPaint = new Paint();
            startPaint.setAntiAlias(true);
            startPaint.setDither(true);
            startPaint.setColor(markerColor);
            startPaint.setStyle(Paint.Style.FILL);
            startPaint.setStrokeJoin(Paint.Join.ROUND);
            startPaint.setStrokeCap(Paint.Cap.ROUND);
            startPaint.setStrokeWidth(markerSize);
            
            act.setLoadingView(View.GONE);
            
            // A marker orientation of -1 opens dialog -9 once the board is shown.
            if(orientation == -1)
            	act.displayDialog(-9);
			
			setHasOptionsMenu(true);
			
			// From here on, onDestroy saves the drawing when the activity finishes.
			VIEWED = true;
        }

        @Override
        protected void onPostExecute(String result) {
        }

        @Override
        protected void onPreExecute() {
        }

    }

}
