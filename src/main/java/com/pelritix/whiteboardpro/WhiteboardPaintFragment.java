/*
 * Provides the drawing screen for one widget's set of markers: it loads marker images from the
 * database and files, lets the user draw on an off-screen bitmap, and writes each marker back as a
 * PNG blob and a scaled PNG file. ProgressTask reads the widget row and picks the marker to show
 * on a worker thread, then builds PaintView, both paints and the marker lists on the UI thread.
 * The markers are kept in four parallel lists indexed by the static CURRENT, and setCurrent copies
 * the entry at CURRENT into mid, mpath, mblob and mname. A save runs either inline through save
 * (from onDestroy) or on a Save thread whose handler updates the lists and may then move to
 * another marker. Any stroke, clear or open sets EDIT, and EDIT decides whether changing markers
 * saves first.
 */
package com.pelritix.whiteboardpro;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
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
 * Must be hosted by a WhiteboardEdit activity, because onCreate casts getActivity() to it and the
 * host's dialogs, toolbar and handoff fields are used throughout.
 */
public class WhiteboardPaintFragment extends Fragment {
	static final String TAG = "WhiteboardPaint";
	
	private WhiteboardDb db;
	private String mpath, bpath, path, mname;
	/**
	 * Holds the PNG bytes that the onPause handoff thread gives to the host, or null when nothing
	 * was drawn since the last save.
	 */
	byte[] ba;
	/**
	 * Stored image of the current marker; a length of one byte or less with a non-empty mpath
	 * makes loadCanvas read the file instead.
	 */
	private byte[] mblob;
	private ImageView marker_left, marker_right;
	ImageView backdrop;
	private PaintView view;
	private Paint mPaint, startPaint;
	/**
	 * rotated is -1 when no rotation is pending, and loadCanvas resets it to -1 after each load;
	 * OLD_ORIENTATION is the orientation recorded in the saved state, and -1 when nothing was
	 * restored.
	 */
	private int rotated=-1, OLD_ORIENTATION=-1;
	/**
	 * EDIT is set by any stroke, clear or open and cleared by the Save handler; ERROR stops
	 * onDestroy from saving; VIEWED is set only once the view has been built.
	 */
	private boolean erase = false, EDIT = false, ERROR = false, VIEWED = false;
	private int markerSize, mid, borderAlpha;
	private int toggle_dir=0;
	private boolean toggle_save=false;
	/**
	 * Static, so the selected index and the marker count stay with the class and are not tied to
	 * one fragment instance; CURRENT indexes the four parallel lists below.
	 */
	private static int CURRENT, MARKER_COUNT;
	/**
	 * Configuration orientation at the moment the view was built; save and loadCanvas compare
	 * against it to decide on rotation.
	 */
	private static int ORIENTATION;
	/**
	 * While true, the next loadMarker keeps the mid, mpath and mblob already restored instead of
	 * reselecting from preferences; loadMarker clears it.
	 */
	private boolean PRELOADING_FLAG = false;
	/**
	 * Parallel lists rebuilt by loadMarker: entry i of each list belongs to the same marker row.
	 */
	private List<String> mpath_list, mname_list;
	private List<byte[]> mblob_list;
	private List<Integer> mid_list;
	private ProgressDialog progDialog;
	private int markerColor, borderColor, wid_use, wid, wsize, boardColor, boardAlpha, borderRadius, borderThickness;
	/**
	 * orientation is the marker orientation stored for the widget, and -1 makes the loader ask
	 * with a dialog; link_wid is -1 when the widget has no linked widget.
	 */
	private int displayMToggle, link_wid, link_wsize, orientation;
	/**
	 * Menu actions handled by onMenuSelected.
	 */
	public static final int MARKER_MENU_ID = 1;
	public static final int COLOR_MENU_ID = 2;
	public static final int CLEAR_MENU_ID = 3;
	public static final int ERASE_MENU_ID = 4;
	public static final int UNDO_MENU_ID = 5;
	public static final int DELETE_MENU_ID = 6;
	static final int CONFIG_REQUEST_CODE = 500;
	static final int MARKER_LIST_REQUEST_CODE = 501;
	SharedPreferences settings;
	WhiteboardEdit act;
	ColorPickerDialog cpd;
	FrameLayout fl;
	/**
	 * Static view size set in onSizeChanged; loadCanvas and clear use it to size blank and
	 * stretched bitmaps.
	 */
	private static int width, height;

    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
  
        act = (WhiteboardEdit) getActivity();
        // The same helper is opened and closed around each group of calls below instead of staying
        // open.
        db = new WhiteboardDb(act);
        settings = act.getSharedPreferences("WhiteboardPro", 0);
    } // END onCreate
    
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
		
		// attachToRoot is false because the framework adds the returned layout to the container
		// itself.
		fl = (FrameLayout) inflater.inflate(R.layout.paint_layout, container, false);
		
		// The loading view stays up until onProgressUpdate hides it once the canvas exists.
		act.setLoadingView(View.VISIBLE);
		
        return fl;
    }
	
	public void onActivityCreated(Bundle savedInstanceState) 
	{
        super.onActivityCreated(savedInstanceState);
        
        // Restored early so getName has a value before the loader runs; loadMarker may replace it.
        if(savedInstanceState!=null)
        	mname = savedInstanceState.getString("mname");    
        
		// The saved bundle may be null; doInBackground reads it as savedInstanceState[0] to choose
		// between restoring and loading from the database.
		ProgressTask pt = new ProgressTask();
		pt.execute(savedInstanceState);
        
    } // END onActivityCreated
	
    public void onSaveInstanceState(Bundle outState) 
    {
    	// Nothing is saved before the canvas exists, so a recreated fragment then reloads its
    	// marker from the database.
    	if(view!=null && view.mBitmap!=null)
    	{
	    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
			view.mBitmap.compress(CompressFormat.PNG, 100, baos);
			byte[] ba = baos.toByteArray();
			// Stored as rotated together with OLD_ORIENTATION so loadCanvas in the new instance
			// can tell whether the device turned between save and restore.
			int rotated = getResources().getConfiguration().orientation;
			outState.putByteArray("blob", ba);
			outState.putInt("rotated", rotated);
			outState.putInt("OLD_ORIENTATION", ORIENTATION);
			outState.putString("mname", mname);
			
			if(progDialog!=null)
				progDialog.dismiss();	// dismiss any pending save dialog
    	}
    } // END onSaveInstanceState
    
 // =============================================================================================================== //
 // WHITEBOARD GETTER SETTER METHODS (METHODS ACCESSIBLE BY THE HOST)                                               //
 // =============================================================================================================== //
    
	public void setName(String name) 
	{
		// Renames the database row, the mname field, the list entry at CURRENT and the host title
		// together, so the list and database stay consistent; the lists must already exist, which
		// they do only after onProgressUpdate.
		db.open();
		db.updateMarkerName(mid, name);
		db.close();
		mname = name;
		mname_list.set(CURRENT, name);
		act.updateName(name);
	}
    
	public String getName() { return mname; }
	
	public void onMenuSelected(int item) 
	{
		// Every menu action starts from a plain paint, dropping any eraser blend mode, unless the
		// eraser is on.
		if(!erase)
		{
			mPaint.setXfermode(null);
			mPaint.setAlpha(0xFF); 
		}
		
        switch (item) 
        {
        	case MARKER_MENU_ID:
        		// An empty mpath with markers present starts a background save; toggle_save is
        		// false so the Save handler does not switch markers after it, and the list opens
        		// at once.
        		if(mpath.length()==0 && MARKER_COUNT>0)   
	        	{ 
	        		toggle_save=false;
	        		save_thread(); 
	        		openMarkerNotes();
	        	}
        		else if(EDIT && MARKER_COUNT>0)
        			act.displayDialog(-7);
        		else
        			openMarkerNotes();
	        	break;
            case COLOR_MENU_ID:	      
            	act.displayDialog(-11);
                break;	       
            case CLEAR_MENU_ID:
            	view.clear();
            	break; 
            case ERASE_MENU_ID:
            	// A second press turns the eraser off directly; turning it on goes through host
            	// dialog -8.
            	if(erase)
            		eraseOff();
            	else
            		act.displayDialog(-8);
                break;   
            case UNDO_MENU_ID:
            	view.undo();
            	break;  
            case DELETE_MENU_ID:
            	// Removes the row and both copies of its file before moving on.
            	db.open();
        		db.deleteMarker(mid);
        		WhiteboardUtils.deleteExternalFile(mpath);
        		WhiteboardUtils.deleteInternalFile(act, mpath);
        		db.close();
            	
            	// Moves CURRENT forward cyclically, for example from 2 to 0 with three markers;
            	// setCurrent writes that marker's id to MARKER_SELECT_<wid>, so loadMarker,
            	// rebuilding the lists without the deleted row, selects it. With one marker
            	// CURRENT stays 0 and loadMarker then finds no rows and shows the empty view.
            	if(CURRENT==MARKER_COUNT-1) CURRENT =0;
        		else CURRENT ++;	
        		setCurrent();
        		loadMarker();
            	break;  
        }
	} // END onMenuSelected
	
	public void updateConfig()
	{
		db.open();
        // Rereads the widget row so changes made in the settings screens take effect without
        // reopening the fragment.
        Cursor c = db.fetchNote(wid);

        markerColor = c.getInt(c.getColumnIndexOrThrow("mColor"));       
        markerSize = c.getInt(c.getColumnIndexOrThrow("mSize"));           
        int newBoardColor = c.getInt(c.getColumnIndexOrThrow("bColor"));
		int newBoardAlpha = c.getInt(c.getColumnIndexOrThrow("bAlpha"));
	    borderColor = c.getInt(c.getColumnIndexOrThrow("brColor"));
	    borderAlpha = c.getInt(c.getColumnIndexOrThrow("brDisplay"));
        path = c.getString(c.getColumnIndexOrThrow("path"));
        bpath = c.getString(c.getColumnIndexOrThrow("bpath"));   
        displayMToggle = c.getInt(c.getColumnIndexOrThrow("displayMarkerToggle")); 
        final int orientation = c.getInt(c.getColumnIndexOrThrow("markerOrientation")); 
	    c.close();
	    db.close();
	    
	    this.orientation = orientation;
  
	    // Reapplies the new markerColor and markerSize to both paints and leaves eraser mode, so a
	    // changed color shows on the next stroke.
	    eraseOff();
	    setMarkerToggle(); 
	    
	    mPaint.setStrokeWidth(markerSize);   
    	startPaint.setStrokeWidth(markerSize);   
    	
    	boardColor = newBoardColor;
		boardAlpha = newBoardAlpha;
	}
	
	public void updateArchive()
	{ mblob = null; loadMarker(); view.open(); }

    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// The result code is ignored; the lists are rebuilt and the marker stored under
    	// MARKER_SELECT_<wid> is shown, which also brings back the arrows hidden by
    	// openMarkerNotes.
    	if(requestCode==MARKER_LIST_REQUEST_CODE)
    	{
    		loadMarker();
    		setCurrent();
    	}
    } // END onActivityResult

    private void errorToast(final String n)
    {
    	// The loader calls this from its worker thread, which cannot show a toast.
    	act.runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
    			Toast.makeText(act,
    					"Error "+n+" - Email developer if continues", 
    					Toast.LENGTH_LONG).show();
    			// ERROR keeps onDestroy from saving a board that never loaded before the host
    			// finishes.
    			ERROR = true;
    			finish();
    		}
    	});
    }
    
  // =============================================================================================================== //
  // COLOR MENU METHODS (MARKER ONLY)			                                                                     //
  // =============================================================================================================== //
    
    public void colorChanged(int color, boolean pre)
    {
    	// A final color is stored for the widget and applied through eraseOff; a preview value
    	// instead opens host dialog -10 and closes the picker.
    	if(!pre)
    	{
	    	markerColor = color;
	    	db.open();
	        db.updateMarkerColor(wid, markerColor);
	        db.close();  
	        eraseOff();
    	}
    	
    	else
    	{
    		act.displayDialog(-10);
    		if(cpd!=null)
    			cpd.dismiss();
    	}
    }
    
  // =============================================================================================================== //
  // ERASER MENU METHODS (MARKER ONLY)			                                                                     //
  // =============================================================================================================== //
    
    public void eraseOn(int size)
    {
    	// Both paints use CLEAR so strokes and the touch-down dot wipe pixels in mBitmap to
    	// transparent, with square ends sized by the chosen eraser width.
    	mPaint.setColor(Color.TRANSPARENT);
     	mPaint.setStrokeWidth(size); 
     	mPaint.setStrokeCap(Cap.SQUARE); 
     	mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR)); 
     	startPaint.setColor(Color.TRANSPARENT);
     	startPaint.setStrokeWidth(size); 
     	startPaint.setStrokeCap(Cap.SQUARE); 
        startPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR)); 
        erase=true; 
        
        act.setErase(erase);
    }

    public void eraseOff()
    {
    	// Restores the stored color, size and round caps and removes the CLEAR mode from both
    	// paints.
    	mPaint.setColor(markerColor);
     	mPaint.setStrokeWidth(markerSize); 
     	mPaint.setStrokeCap(Cap.ROUND); 
     	mPaint.setXfermode(null); 
     	startPaint.setColor(markerColor);
     	startPaint.setStrokeWidth(markerSize); 
     	startPaint.setStrokeCap(Cap.ROUND); 
        startPaint.setXfermode(null); 
        erase=false;
        
        act.setErase(erase);
    }

  // =============================================================================================================== //
  // MARKER MENU METHODS (MARKER ONLY)			                                                                     //
  // =============================================================================================================== //
    
    public void openMarkerNotes()
    {
    	Intent wml = new Intent(act, WhiteboardMarkerList.class);
        wml.putExtra("appWidgetId", wid);
        wml.putExtra("com.pelritix.whiteboardpro.wid_use", wid_use);
        wml.putExtra("com.pelritix.whiteboardpro.boardColor", boardColor);
        wml.putExtra("com.pelritix.whiteboardpro.openMarker", mid);
        // The result comes back in onActivityResult under MARKER_LIST_REQUEST_CODE.
        startActivityForResult(wml, MARKER_LIST_REQUEST_CODE); 
        
        marker_left.setVisibility(View.GONE);
        marker_right.setVisibility(View.GONE);
    }
    
    /**
     * Runs on the calling thread; onDestroy uses it so the last drawing is written before the host
     * goes away. It does nothing without a canvas or with no markers.
     */
    public void save()
    {    	
       	Bitmap b = view.mBitmap;
       	if(b==null || MARKER_COUNT==0)
       		return;
       	
       	// Target size read from preferences; both default to 0 when they were never stored.
       	int w = settings.getInt("Width", 0);
		int h = settings.getInt("Height", 0);
		int tempW=w, tempH=h;
 		
    	db.open(); 

    	// The old file is deleted because each save writes a new name that contains the current
    	// time.
    	if(mpath.length()>0)
    	{
    		WhiteboardUtils.deleteExternalFile(mpath);         		            	
	    	WhiteboardUtils.deleteInternalFile(act, mpath); 	                      	
    	}
	    	
	    // The board background and border images are created once and their paths stored; a wsize
	    // of 100 gets no border.
	    if(path.length()==0)
	    {
	        DrawBoard board = new DrawBoard(act, w, h, wsize, boardColor, boardAlpha, borderRadius, null);
	    	path = board.save(wid, path);
	    	db.updateBoardPath(wid, path);	    			                     
	    }
	    
	    if(bpath.length()==0 && wsize!=100)
		{
			DrawBorder border = new DrawBorder(act, w, h, wsize, borderColor, borderAlpha, borderRadius, borderThickness);
			bpath = border.save(wid, bpath);
			db.updateBorderPath(wid, bpath);					
		}
	    
	    // Drawings made in landscape are rotated to portrait before being stored
	    if(ORIENTATION==Configuration.ORIENTATION_LANDSCAPE) 
	    {
	    	Matrix m = new Matrix();
	    	// Turns a landscape drawing 90 degrees clockwise so the stored blob is always
	    	// portrait; loadCanvas turns it back.
	    	m.preRotate(90);
	    	b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	    }
	    
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		b.compress(CompressFormat.PNG, 100, baos);
		byte[] ba = baos.toByteArray();

		long saveTime = System.currentTimeMillis();
		// When the host is finishing while its first tab is shown, the blob is stamped 2000 ms
		// earlier than the current time.
		if(act.isFinishing() && act.mTabHost.getCurrentTab()==0)
			saveTime -= 2000;
	    
		db.updateMarkerBlob(mid, ba, saveTime);

	    int multiplier = 1;				// halves the output size on xlarge screens
	    boolean extra = WhiteboardUtils.isXLargeScreen(act);
	    if(extra)
	    	multiplier = 2;	 

	    // A linked widget gets three quarters of the stored size, divided by multiplier: 480x800
	    // becomes 360x600, or 180x300 on an xlarge screen.
	    if(link_wid>-1)
	    {
	    	int w1, h1;
	    	
	    	w1 = tempW*3/4;
	    	h1 = tempH*3/4;

	    	b = Bitmap.createScaledBitmap(b, w1/multiplier, h1/multiplier, true);
	    }

	    else if(((wsize!=44 && wsize!=55) || extra) && link_wid==-1)
	    {
	    	int sizeW = w;
	    	int sizeH = h;
	    	
	    	float w1, h1;
	    	
	    	if (wsize == 11) {
				w1 = sizeW / 4;
				h1 = sizeH / 4;
			} else if (wsize == 12) {
				w1 = sizeW / 4;
				h1 = sizeH / 2;
			} else if (wsize == 14) {
				w1 = sizeW / 4;
				h1 = sizeH;
			} else if (wsize == 21) {
				w1 = sizeW / 2;
				h1 = sizeH / 2;
			} else if (wsize == 22) {
				w1 = sizeW / 2;
				h1 = sizeH / 2;
			} else if (wsize == 23) {
				w1 = sizeW / 2;
				h1 = (sizeH * 3) / 4;
			} else if (wsize == 24) {
				w1 = sizeW / 2;
				h1 = sizeH;
			} else if (wsize == 31) {
				w1 = sizeW / 2;
				h1 = (sizeH * 3) / 4;
			} else if (wsize == 32) {
				w1 = sizeW / 2;
				h1 = (sizeH * 3) / 4;
			} else if (wsize == 33) {
				w1 = sizeW / 2;
				h1 = (sizeH * 3) / 4;
			} else if (wsize == 41) {
				w1 = sizeW / 2;
				h1 = sizeH;
			} else if (wsize == 42) {
				// For 42 both axes use the width-to-height ratio: at 480x800 the ratio is 0.6, so
				// w1=288, h1=480, and both scale factors are 0.6.
				float scale = (float)tempW/tempH;
				w1 	= tempW*scale;
				h1 	= sizeH*scale;
			} else if (wsize == 43) {
				w1 = sizeW;
				h1 = (sizeH * 3) / 4;
			} else {
				w1 = sizeW;
				h1 = sizeH;
			}

	    	float scaleWidth 	= ((float) w1/tempW)/(multiplier);
	    	float scaleHeight 	= ((float) h1/tempH)/(multiplier);
	    	
	    	Matrix matrix = new Matrix();
	    	matrix.postScale(scaleWidth, scaleHeight);
	    	b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true); 
	    	
	    	int nw = (int) w1;
	    	int nh = (int) h1;
	    }
	    
	    // A landscape marker orientation, or a square one while the device is in landscape, turns
	    // the file image 90 degrees counter-clockwise; the blob stored above is not turned.
	    if(orientation==Configuration.ORIENTATION_LANDSCAPE || (orientation==Configuration.ORIENTATION_SQUARE && ORIENTATION==Configuration.ORIENTATION_LANDSCAPE))
		{
			Matrix matrix = new Matrix();
			matrix.postRotate(-90);
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true); 
		}

		// The same name is used for the external file and the internal copy, and it is what the
		// marker row records as its path.
		String file="Marker-"+wid_use+"-"+mid+"-"+System.currentTimeMillis()+".png";
   	    try 
   	    {
   	    	FileOutputStream eos = new FileOutputStream(new File(WhiteboardUtils.getExternalDir(),file));
   		    if(eos!=null) 
   		    {
   		       	b.compress(CompressFormat.PNG, 100, eos);
   		       	eos.close();
   		    }
   	    } 
   	    
   	    catch (Exception e) {
   	    	Log.e(TAG, "Marker (external): "+e.toString());
   	    }

   	    // The internal copy is written only when the helper reports external storage as
   	    // unavailable; write failures in either place are logged and the path is still recorded.
   	    if(WhiteboardUtils.getExternalState()==false)
   	    {
   	    	try 
   	    	{
   	    		FileOutputStream ios = act.openFileOutput(file, Context.MODE_WORLD_READABLE);
   	    		b.compress(CompressFormat.PNG, 100, ios);
				ios.close();
   	    	}
   	    	
   	    	 catch (Exception e) {
   		    	Log.e(TAG, "Marker (internal): "+e.toString());
   		    }
   	    }
   	    
   	    db.updateMarkerPath(mid, file);
    	db.close();
    	// Keeps the lists in step with the database while the fragment stays alive, so undo
    	// returns to this saved image.
    	if(!act.isFinishing())
	    {
	 	    mpath_list.set(CURRENT, file);
	  	    mblob_list.set(CURRENT, ba);
	    }
	} // END save

    private void save_thread()
    {    	 	
    	if(MARKER_COUNT!=0) 
    	{
			// The dialog is closed by the Save handler or by onSaveInstanceState.
			progDialog = ProgressDialog.show(act, "", getString(R.string.saving), true);
			int w = settings.getInt("Width", 0);
			int h = settings.getInt("Height", 0);
			// The thread works on the bitmap object current at this call, and on the size stored
			// in preferences.
			Save s = new Save(view.mBitmap, w, h);
			s.start();
    	}
    } // END save_thread
    
    /**
     * Repeats the save pipeline on a worker thread, except that the blob is always stamped with
     * the current time and the list updates are posted to the handler instead of being made here.
     */
    private class Save extends Thread 
    {    	
    	Bitmap b;
    	int w, h;
    	
    	private Save(Bitmap b, int w, int h)
    	{
    		this.b = b;
    		this.w = w;
    		this.h = h;
    	}
    	
    	public void run() 
    	{
    		Bitmap b = this.b;
    		if(b!=null)
    		{   		    	
	        	int tempW=w, tempH=h;
	        	db.open();
	 		    	
		    	if(mpath.length()>0)
		    	{
		    		WhiteboardUtils.deleteExternalFile(mpath);         
	    		    WhiteboardUtils.deleteInternalFile(act, mpath);               	
		    	}
		    	
		    	if(path.length()==0)
		    	{
		    		DrawBoard board = new DrawBoard(act, w, h, wsize, boardColor, boardAlpha, borderRadius, null);
			    	path = board.save(wid, path);
			    	db.updateBoardPath(wid, path);	    			                     
		    	}
		    	
		    	if(bpath.length()==0 && wsize!=100)
				{
					DrawBorder border = new DrawBorder(act, w, h, wsize, borderColor, borderAlpha, borderRadius, borderThickness);
					bpath = border.save(wid, bpath);
					db.updateBorderPath(wid, bpath);					
				}
		    	
		    	// Drawings made in landscape are rotated to portrait before being stored
			    if(ORIENTATION==Configuration.ORIENTATION_LANDSCAPE) 
			    {
					Matrix m = new Matrix();
			    	m.preRotate(90);
			    	b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
			    }
			    
			    ByteArrayOutputStream baos = new ByteArrayOutputStream();
				b.compress(CompressFormat.PNG, 100, baos);
				byte[] ba = baos.toByteArray();
			    
				db.updateMarkerBlob(mid, ba, System.currentTimeMillis());
	
				    int multiplier = 1;				// halves the output size on xlarge screens
				    boolean extra = WhiteboardUtils.isXLargeScreen(act);
				    if(extra)
				    	multiplier = 2;	     
		    
				    if(link_wid>-1)
				    {
				    	int w1, h1;
				    	
				    	w1 = tempW*3/4;
				    	h1 = tempH*3/4;
		
				    	b = Bitmap.createScaledBitmap(b, w1/multiplier, h1/multiplier, true);
				    }
		
				    else if(((wsize!=44 && wsize!=55) || extra) && link_wid==-1)
				    {
				    	int sizeW = w;
				    	int sizeH = h;
				    	
				    	float w1, h1;
				    	
				    	if (wsize == 11) {
							w1 = sizeW / 4;
							h1 = sizeH / 4;
						} else if (wsize == 12) {
							w1 = sizeW / 4;
							h1 = sizeH / 2;
						} else if (wsize == 14) {
							w1 = sizeW / 4;
							h1 = sizeH;
						} else if (wsize == 21) {
							w1 = sizeW / 2;
							h1 = sizeH / 2;
						} else if (wsize == 22) {
							w1 = sizeW / 2;
							h1 = sizeH / 2;
						} else if (wsize == 23) {
							w1 = sizeW / 2;
							h1 = (sizeH * 3) / 4;
						} else if (wsize == 24) {
							w1 = sizeW / 2;
							h1 = sizeH;
						} else if (wsize == 31) {
							w1 = sizeW / 2;
							h1 = (sizeH * 3) / 4;
						} else if (wsize == 32) {
							w1 = sizeW / 2;
							h1 = (sizeH * 3) / 4;
						} else if (wsize == 33) {
							w1 = sizeW / 2;
							h1 = (sizeH * 3) / 4;
						} else if (wsize == 41) {
							w1 = sizeW / 2;
							h1 = sizeH;
						} else if (wsize == 42) {
							float scale = (float)tempW/tempH;
							w1 	= tempW*scale;
							h1 	= sizeH*scale;
						} else if (wsize == 43) {
							w1 = sizeW;
							h1 = (sizeH * 3) / 4;
						} else {
							w1 = sizeW;
							h1 = sizeH;
						}
				    	float scaleWidth 	= ((float) w1/tempW)/(multiplier);
				    	float scaleHeight 	= ((float) h1/tempH)/(multiplier);
				    	
				    	Matrix matrix = new Matrix();
				    	matrix.postScale(scaleWidth, scaleHeight);
				    	b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true); 
				    	
				    	int nw = (int) w1;
				    	int nh = (int) h1;
				    }
				    
				    if(orientation==Configuration.ORIENTATION_LANDSCAPE || (orientation==Configuration.ORIENTATION_SQUARE && ORIENTATION==Configuration.ORIENTATION_LANDSCAPE))
					{
						Matrix matrix = new Matrix();
						matrix.postRotate(-90);
						b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true); 
					}
	
					String file="Marker-"+wid_use+"-"+mid+"-"+System.currentTimeMillis()+".png";
			   	    try 
			   	    {
			   	    	FileOutputStream eos = new FileOutputStream(new File(WhiteboardUtils.getExternalDir(),file));
			   		    if(eos!=null) 
			   		    {
			   		       	b.compress(CompressFormat.PNG, 100, eos);
			   		       	eos.close();
			   		    }
			   	    } 
			   	    
			   	    catch (Exception e) {
			   	    	Log.e(TAG, "Marker (external): "+e.toString());
			   	    }
		
			   	    if(WhiteboardUtils.getExternalState()==false)
			   	    {
			   	    	try 
			   	    	{
			   	    		FileOutputStream ios = act.openFileOutput(file, Context.MODE_WORLD_READABLE);
			   	    		b.compress(CompressFormat.PNG, 100, ios);
							ios.close();
			   	    	}
			   	    	
			   	    	 catch (Exception e) {
			   		    	Log.e(TAG, "Marker (internal): "+e.toString());
			   		    }
			   	    }
			   	    
			   	    db.updateMarkerPath(mid, file);
			    	db.close();
			    	
			    	Bundle bundle = new Bundle();
			    	bundle.putString("file", file);
			    	bundle.putByteArray("ba", ba);
			    	Message msg = new Message();
			    	msg.setData(bundle);
   
					// File name and blob go to the handler, which updates the lists on its own
					// thread instead of on this worker.
					handler.sendMessage(msg);
    		} // END if
		} // END run
    	
    	/**
    	 * Created when Save is constructed, so it handles messages on the looper of the thread
    	 * that called save_thread.
    	 */
    	private Handler handler = new Handler()
    	{
    	    public void handleMessage(Message msg) 
    	    { 
    	    	Bundle bundle = msg.getData();
    	    	String file = bundle.getString("file");
    	    	byte[] ba = bundle.getByteArray("ba");

    	    	if(!act.isFinishing())
    		    {
    		 	    mpath_list.set(CURRENT, file);
    		  	    mblob_list.set(CURRENT, ba);
    		    }    	    	
    	    	// Clearing EDIT before markerToggleDir makes it switch markers instead of starting
    	    	// another save, when a marker switch started this save.
    	    	EDIT = false;
    	    	// toggle_save is true only when markerToggleDir started this save, and in that
    	    	// case the switch of marker runs now that the save is finished.
    	    	progDialog.dismiss();
    	    	if(toggle_save)
    	    	{
    	    		toggle_save=false;
    	    		markerToggleDir();
    	    	}
    	    }
    	}; // END handler
    } // END Save
    
  // =============================================================================================================== //
  // MARKER LIST MENU METHODS (MARKER ONLY)			                                                                     //
  // =============================================================================================================== //
    
    private void loadMarker()
	{
		// All four lists are cleared together and refilled in cursor order, which keeps their
		// indexes aligned.
		mid_list.clear();
		mpath_list.clear();
		mblob_list.clear();
		mname_list.clear();
		
	    db.open();
	    
	    Cursor c = db.fetchAllMarker(wid_use);
	    c.moveToFirst();
	    int count = c.getCount();
	    int n = 0;
	    
	    boolean flag = false;	 // checks if the markerSelect is set to a marker that is part of the notebook
	    
	    while(c.isAfterLast()==false)
    	{
	    	int id = c.getInt(c.getColumnIndexOrThrow("_id"));
	    	String path = c.getString(c.getColumnIndexOrThrow("mpath"));
	    	byte[] blob = c.getBlob(c.getColumnIndexOrThrow("mblob"));
	    	String name = c.getString(c.getColumnIndexOrThrow("name"));

		    // The preference defaults to id 0 when no marker was selected yet; with
		    // PRELOADING_FLAG set, the restored fields and CURRENT are left as they are.
		    if(id==settings.getInt("MARKER_SELECT_"+wid, 0) && PRELOADING_FLAG==false)
		    {
		    	mid = id; mpath = path; mblob = blob; mname = name; flag = true;
		    	CURRENT = n;
		    }

		    mid_list.add(id);
		    mpath_list.add(path);
		    mblob_list.add(blob);
		    mname_list.add(name); 
		    
		    c.moveToNext();
		    n++;
		}
		
	    // When the stored id matched no row, the first marker is chosen and saved as the selection
	    // so the next load finds it.
	    if(flag==false && PRELOADING_FLAG==false && count>0)
	    {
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
	    
	    // The count comes from the rebuilt list, and PRELOADING_FLAG is cleared so later reloads
	    // select from preferences again.
	    MARKER_COUNT = mid_list.size();
	    PRELOADING_FLAG = false;
	    
	    setMarkerToggle();
	    act.setupMarkerToolbar();

	    if(count>0)
	    	act.setEmptyView(View.GONE);
	    else
	    	act.setEmptyView(View.VISIBLE);
	} // END loadMarker

    private void setMarkerToggle()
    {
    	// The arrows show only with more than one marker and the display toggle set to 1;
    	// toggle_dir 0 means previous and 1 means next.
    	if(MARKER_COUNT>1 && displayMToggle==1)
    	{
		    marker_left.setVisibility(ImageView.VISIBLE);
		    marker_left.setOnClickListener(new OnClickListener()
		    {
				public void onClick(View view) 
				{ toggle_dir=0; markerToggleDir(); }
		    });
		    
		    marker_right.setVisibility(ImageView.VISIBLE);
		    marker_right.setOnClickListener(new OnClickListener()
		    {
				public void onClick(View view) 
				{ toggle_dir=1; markerToggleDir(); }
		    });
    	}
    	
    	else
    	{
    		marker_left.setVisibility(ImageView.GONE);
    		marker_right.setVisibility(ImageView.GONE);
    	}
    } // END setMarkerToggle
    
    private void markerToggleDir()
    {
    	// Landscape sets rotated so loadCanvas turns the next stored, portrait blob back by -90
    	// degrees, unless OLD_ORIENTATION equals ORIENTATION.
    	if(ORIENTATION==Configuration.ORIENTATION_LANDSCAPE) rotated = Configuration.ORIENTATION_LANDSCAPE;
    	
    	// With unsaved strokes the save runs first, and its handler calls this method again after
    	// clearing EDIT.
    	if(EDIT)
    	{
    		toggle_save=true;
    		save_thread();
    	}
    	
    	else
    	{
    		if(toggle_dir==0)
    		{
	    		// Wraps around: with four markers, previous from 0 goes to 3 and next from 3 goes
	    		// to 0.
	    		if(CURRENT==0) CURRENT = MARKER_COUNT-1;
	    		else CURRENT --;
    		}  
    		
    		else
    		{
	    		if(CURRENT==MARKER_COUNT-1) CURRENT =0;
	    		else CURRENT ++;
    		}  
    		setCurrent(); 
    	}
    } // END markerToggleDir
    
    private void setCurrent()
    {
    	// With no markers the fields and canvas stay unchanged.
    	if(MARKER_COUNT!=0)
    	{
    		mid = mid_list.get(CURRENT);
			mpath = mpath_list.get(CURRENT);
			mblob = mblob_list.get(CURRENT);
			mname = mname_list.get(CURRENT);
				 
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("MARKER_SELECT_"+wid, mid);
			editor.commit();
			
			// Also persists the selection first, so a reload or a new fragment opens this marker.
			view.loadCanvas();		 
	    	act.setupMarkerToolbar();
	    	act.updateName(mname);
    	}
    }
    
    public int getMarkerCount() { return MARKER_COUNT; }
    
    public int getMarkerColor() { return markerColor; }
    
    public void setMarkerColor(int color) 
    { 
    	// Only the stored value changes here; the paints pick it up when eraseOff runs.
    	markerColor = color;
    	db.open();
        db.updateMarkerColor(wid, color);
        db.close(); 
    }
    
    public void updateMarkerOrientation(int orientation) 
    { 
    	db.open();
        db.updateMarkerOrientation(wid, orientation);
        db.close(); 
        this.orientation = orientation;
    }
    
    public void onResume()
    {
    	super.onResume();
    }
    
    public void onPause()
    {
    	super.onPause();
    	
    	// Only on a tab change flagged by the host; ProgressTask joins markerHandoff before it
    	// reads the blob back.
    	if(view!=null && view.mBitmap!=null && act.TAB_CHANGE)
    	{
    		act.markerHandoff = new Thread()
    		{
    			public void run()
    			{
    				// The host gets PNG bytes only when there are unsaved strokes, or null so a
    				// reload uses the database image.
    				if(EDIT)
    				{
    					ByteArrayOutputStream baos = new ByteArrayOutputStream();
    					view.mBitmap.compress(CompressFormat.PNG, 100, baos);
    					ba = baos.toByteArray();
    				}
    				else
    					ba = null;
    				
    				act.setMarkerBlob(ba);
    				act.setMarkerOrientation(ORIENTATION);
    			}
    		};
    		act.markerHandoff.start();
    	}
    } // END onPause
    
    public void onDestroy()
    {
    	super.onDestroy();
    	
    	// Saves only when the host is really finishing, loading did not fail and the canvas was
    	// built; a linked widget is also pointed at this marker.
    	if(act.isFinishing() && !ERROR && VIEWED)
    	{
    		save();
    		
    		if(link_wid>-1 && link_wsize>-1)
    		{
    			SharedPreferences.Editor editor = settings.edit();
    			editor.putInt("MARKER_SELECT_"+link_wid, mid);
    			editor.commit();
    		}
    	}
    } // END onDestroy
    
    public void finish()
    {
    	act.finish();
    }
    
	// =============================================================================================================== //
	// ASYNC TASK			                                                                        				   //
	// =============================================================================================================== //
    
	class ProgressTask extends AsyncTask<Bundle, Integer, String>
	{		
		@Override
		protected String doInBackground(Bundle... savedInstanceState)
		{						
		    Intent intent = act.getIntent();
		    Bundle extras = intent.getExtras();

		    if (extras == null) 
				Toast.makeText(act, R.string.error_opening, Toast.LENGTH_LONG).show(); 
		    
			// wid defaults to INVALID_APPWIDGET_ID when the extra is absent.
			wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);   
			wsize = extras.getInt("com.pelritix.whiteboardpro.wsize");

			WhiteboardDb db = new WhiteboardDb(act);

		    db.open();
	        Cursor c = db.fetchNote(wid);
	        c.moveToFirst();
	        
			// A missing widget row shows error P1 and finishes the host without publishing
			// progress, so the view is never built.
			if(c.getCount()==0)
			{
				errorToast("P1"); c.close(); 
			}
			
			else
			{
				mpath = "";   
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
			    
			    wid_use = act.getWIDUSE();
			    link_wid = settings.getInt("LINK_WID_"+wid, -1);
			    link_wsize = settings.getInt("LINK_WSIZE_"+wid, 0);
			    // An "M" in lastEdit marks the first open: a marker is created with an empty path
			    // and an empty blob, selected, and the "M" is removed so this happens only once.
			    if(firstTime.contains("M"))
			    {
			    	mid = (int) db.createMarker(wid_use, getString(R.string.new_marker));
			    	db.updateMarkerPath(mid, "");
			    	db.updateMarkerBlob(mid, new byte[0], System.currentTimeMillis()); // this insures that every new notebook will have a blob set
			    		
			    	SharedPreferences.Editor editor = settings.edit();
			    	editor.putInt("MARKER_SELECT_"+wid, mid);
				    editor.commit();
				    
				    db.updateFirstTimeEdit(wid, firstTime.replace("M", ""));
			    }
		
			    Cursor cm = db.fetchAllMarker(wid_use);
			    MARKER_COUNT = cm.getCount();
			    
			    if(MARKER_COUNT>0)
			    {
			    	cm.close();
			    	// Prefers the selected marker, falls back to the first one, and stops with
			    	// error P3 if none can be read; in that case VIEWED stays false and nothing is
			    	// saved later.
			    	cm = db.fetchMarker(settings.getInt("MARKER_SELECT_"+wid, 0));
			    	
			    	if(cm.getCount()==0)
			    	{
				    	cm.close();
				    	cm = db.fetchAllMarker(wid_use);
				    	
				    	if(cm.getCount()==0)
				    	{
				    		errorToast("P3"); cm.close(); 
				    		return null;
				    	}
				    	
				    	cm.moveToFirst();
			    	}				    		

				    mid = cm.getInt(cm.getColumnIndexOrThrow("_id"));
				    mpath = cm.getString(cm.getColumnIndexOrThrow("mpath"));
				    mblob = cm.getBlob(cm.getColumnIndexOrThrow("mblob"));	
			    }
			    
			    cm.close();
			    db.close();
			    
			    // The drawing handed over on the last tab change is read only once it is set.
			    if(act.markerHandoff!=null)
			    	try { act.markerHandoff.join(); } catch(InterruptedException e) {}
			    
			    // Restore the drawing from a recreated fragment or from the host activity
			    if(savedInstanceState[0]!=null) 
			    {
			    	// A restored bundle wins over the host handoff; PRELOADING_FLAG makes
			    	// loadMarker keep this blob instead of the database copy.
			    	mblob = (byte[]) savedInstanceState[0].getByteArray("blob");
			    	rotated = savedInstanceState[0].getInt("rotated");
			    	OLD_ORIENTATION = savedInstanceState[0].getInt("OLD_ORIENTATION");			    	
			    	PRELOADING_FLAG = true;
			    }
			    
			    else if(act.getMarkerBlob()!=null)
			    {
					mblob = act.getMarkerBlob();
					PRELOADING_FLAG = true;
			    	// 3 equals Configuration.ORIENTATION_SQUARE, which makes loadCanvas compare
			    	// ORIENTATION with the orientation the host received in the handoff.
			    	rotated = 3;
			    }

			    // The value is ignored; publishing only moves the view setup to the UI thread in
			    // onProgressUpdate.
			    this.publishProgress(0);
			} // END else
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) 
		{		
			// The canvas is first drawn from onSizeChanged after layout, by which time the paints
			// below exist.
			view = new PaintView(act);
			FrameLayout frame = (FrameLayout) fl.findViewById(R.id.paint);
			frame.addView(view);  
			
			marker_left = (ImageView) fl.findViewById(R.id.marker_left);
			marker_right = (ImageView) fl.findViewById(R.id.marker_right);
			// The arrows are moved above the freshly added PaintView so they stay visible and can
			// be tapped.
			frame.bringChildToFront(marker_left);
			frame.bringChildToFront(marker_right);
			act.setupMarkerToolbar();
			
		 	mid_list = new ArrayList<Integer>();
			mpath_list = new ArrayList<String>();
			mblob_list = new ArrayList<byte[]>();
			mname_list = new ArrayList<String>();

			loadMarker();
			act.updateName(mname);
			
			// Read after loadMarker and before any layout, so the first loadCanvas sees the
			// current orientation.
			ORIENTATION = getActivity().getResources().getConfiguration().orientation;	 
			WhiteboardUtils.getPortraitDimensions(act);
			
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);
			mPaint.setColor(markerColor);
			// mPaint strokes the path, while startPaint fills the dot drawn at touch-down so a
			// single tap still leaves a mark.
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
			
			// A stored orientation of -1 means none was chosen yet, so host dialog -9 asks for
			// one.
			if(orientation==-1)
				act.displayDialog(-9);

			setHasOptionsMenu(true);		
			// From here onDestroy may save.
			VIEWED = true;
		}
		
		@Override
		protected void onPreExecute()
		{
			
		}

		@Override
		protected void onPostExecute(String result)
		{
			
		}
		
	}
    
  // =============================================================================================================== //
  // DRAWING VIEW METHODS			                                                                      				   //
  // =============================================================================================================== //
    
    public class PaintView extends View 
    { 
        /**
         * Moves shorter than 4 pixels on both axes are skipped, which keeps the path from filling
         * up with tiny segments.
         */
        private static final float TOUCH_TOLERANCE = 4;
        private float mX, mY;
        private Path mPath;
        private Paint   mBitmapPaint;
        private Canvas  mCanvas;
        /**
         * The off-screen image that holds every finished stroke; the fragment's save paths and
         * handoff compress it.
         */
        private Bitmap  mBitmap;

        public PaintView(Context context)
        {
            super(context);
            initialize();
        }
        
        public PaintView(Context context, AttributeSet as) 
        {
            super(context, as);
            initialize();
        }

        public void initialize()
        {
        	mPath = new Path();
    		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        }
        
        public void loadCanvas() 
        {  			
			// Chooses the source: a blob of one byte or less with a path reads the file, a
			// non-empty blob is decoded, and anything else gives a blank bitmap of the view size.
			if (mblob!=null && mpath!=null)
			{
				Bitmap b;
				if (mblob.length<=1 && mpath.length()>0) 
				{
					b = BitmapFactory.decodeFile(new File(WhiteboardUtils.getExternalDir(),mpath).getPath());
					// These sizes are stored rotated, so the file image is turned 90 degrees
					// clockwise back.
					if(wsize==41 || wsize==42 || wsize==43) // these sizes are stored rotated
					{
				    	Matrix matrix = new Matrix();
				    	matrix.postRotate(90);
				    	b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true); 
					}
		    		
				}

				else if (mblob.length>0)
					b = BitmapFactory.decodeByteArray(mblob, 0, mblob.length);

				else
					b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

				boolean norotate = false;
				// A pending square value compares ORIENTATION with the host's marker orientation;
				// a mismatch becomes a portrait or landscape rotation, a match means none.
				if(rotated==Configuration.ORIENTATION_SQUARE)
				{	
					if(ORIENTATION!=act.getMarkerOrientation())
					{	
						if(act.getMarkerOrientation()==Configuration.ORIENTATION_PORTRAIT) rotated=Configuration.ORIENTATION_PORTRAIT;
						else rotated=Configuration.ORIENTATION_LANDSCAPE;
					}
					
					else
						norotate = true;
				}

				// When the restored orientation equals the current one, the image is only
				// stretched into place.
				if((rotated>-1) && (OLD_ORIENTATION==ORIENTATION)) 
					norotate = true; 
				
				Matrix m = new Matrix();
				Canvas lc; Bitmap lb;
				
				if (norotate) 
				{
						Drawable d = new BitmapDrawable(b); 
					    lb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					    lc = new Canvas(lb);
						d.setBounds(0, 0, width, height);
					    d.draw(lc);
				}
				else if (rotated == Configuration.ORIENTATION_PORTRAIT) 
				{
					// Clockwise
					m.preRotate(90); 
				    lb = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);	   
				    // After rotating, the image is stretched to the current view size so it fills
				    // the canvas.
				    lb = Bitmap.createScaledBitmap(lb, view.getWidth(), view.getHeight(), true);
				    lc = new Canvas(lb); 	
				    
				    m = new Matrix();
			    	m.preRotate(90, lb.getWidth()/2, lb.getHeight()/2);
				}	
				else if (rotated == Configuration.ORIENTATION_LANDSCAPE) 
				{
					// counter-clockwise
					m.preRotate(-90); 
				    lb = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);	   
				    lb = Bitmap.createScaledBitmap(lb, view.getWidth(), view.getHeight(), true);
				    lc = new Canvas(lb); 	 
				    
				    m = new Matrix();
			    	m.preRotate(-90, lb.getWidth()/2, lb.getHeight()/2);
				    m.postTranslate(lb.getWidth()/2, lb.getHeight()/2); 
				}
				
				else if(ORIENTATION==Configuration.ORIENTATION_LANDSCAPE)
				{  
					Drawable d = new BitmapDrawable(b);
				    lb = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
				    lc = new Canvas(lb);
				    
				    d.setBounds(0, 0, height, width); 
				    d.draw(lc);
				    
				    m = new Matrix();
				    m.preRotate(-90);
				    lb = Bitmap.createBitmap(lb, 0, 0, lb.getWidth(), lb.getHeight(), m, true);
				    lc = new Canvas(lb);
				}
				
				else 
				{
					Drawable d = new BitmapDrawable(b); 
					lb = Bitmap.createBitmap(width, height,	Bitmap.Config.ARGB_8888);
					lc = new Canvas(lb);
			
					// Boundaries for drawing
					d.setBounds(0, 0, width, height);
					d.draw(lc);
				}

				// Cleared so later loads, such as switching markers, do not rotate again.
				rotated = -1;
				mBitmap = lb;
				mCanvas = lc;
				invalidate();
			}
		}
       
        @Override
    	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
    	{
    		super.onSizeChanged(w, h, oldw, oldh);

    		width = view.getWidth();
    		height = view.getHeight();
    		
    		// A blob of five bytes or less with no file on disk gives a blank canvas; a null blob
    		// leaves the canvas empty.
    		if(mblob!=null) 
				if(mblob.length<=5 && WhiteboardUtils.isFile(mpath)==false)
					clear();
				else
					loadCanvas();
    	}
        
        @Override
        protected void onDraw(Canvas canvas) 
        {
            if(mBitmap!=null)
        	{
            	canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
	            // The stroke in progress is drawn on top of the bitmap because it is committed to
	            // mBitmap only on touch-up.
	            canvas.drawPath(mPath, mPaint);	           
        	}
        }

        private void touch_start(float x, float y) 
        {
        	act.closeExtras();
        	mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
            // Draws a dot of diameter markerSize at the touch point and marks the board edited.
            mCanvas.drawCircle(x, y, markerSize/2, startPaint);
            EDIT = true;
        }
        
        private void touch_move(float x, float y) 
        {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) 
            {	
                // Curves through the midpoint of the last two points to smooth the line: from
                // (10,10) to (20,14) the control point is (10,10) and the end is (15,12).
                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);             
                mX = x;
                mY = y;
            }
        }

        private void touch_up() 
        {
            // Extends the path to the last point reached, then writes it into the bitmap and
            // resets it for the next stroke.
            mPath.lineTo(mX, mY);           
          	mCanvas.drawPath(mPath, mPaint);  
            mPath.reset();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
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
	            // Returning true keeps move and up events coming after the down event.
	            return true;
        }
      
	    public void clear()
	    {
		    	// A new transparent bitmap replaces the drawing, and EDIT makes the empty board
		    	// count as a change to save.
		    	mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		    	mCanvas = new Canvas(mBitmap);
            invalidate();
            EDIT = true;
	    }
	    
	    public void open() 
	    {
			loadCanvas();
			invalidate();   
			EDIT = true;
	    }
	    
	    public void undo() 
	    {
			// Returns to the blob last saved for the current marker: anything longer than one byte
			// is reloaded, otherwise the canvas is cleared.
			byte[] undo = mblob_list.get(CURRENT);
			if(undo.length>1)
			{
				mblob = undo;
				view.open();
			}
			else
				view.clear();
	    }
    }
} // MAIN CLASS END
