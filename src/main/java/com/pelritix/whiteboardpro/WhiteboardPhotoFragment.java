/*
 * Manages a list of photo entries for one home-screen widget, each stored as a directory under the
 * app's photo directory whose name holds an id, a display name, a widget id, a timestamp and alarm
 * text, in the form "<id>[<name>]W<wid>T<millis>A<alarm>". Photos come from the camera or an image
 * picker and are downscaled, then saved as a full JPEG, a 50x50 thumbnail, a rounded widget image
 * from DrawPhotoWidget and a points overlay from DrawPhotoWidgetPoints. onCreateView loads the
 * widget's settings from WhiteboardDb. populate rebuilds the list from the directory names. The
 * static CAPTURE_DIR carries the new directory from launchCapture to onActivityResult and is kept
 * in the saved instance state.
 */
package com.pelritix.whiteboardpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * List fragment that shows the photo directories for one widget and routes camera, picker and
 * viewer results back into those directories.
 */
public class WhiteboardPhotoFragment extends ListFragment {
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private final int CAPTURE_ID = 100;
	private final int VIEW_ID = 101;
	private final int SELECT_IMAGE_ID = 102;
	/**
	 * Item ids for the long-press context menu, matched in onContextItemSelected.
	 */
	private final int RENAME_MENU_ID = 0;
    private final int DELETE_MENU_ID = 1;
    
    /**
     * File names used inside each photo directory: the full image, its thumbnail and the two
     * widget images.
     */
    public static final String PHOTO_NAME = "photo.jpeg";
	public static final String PHOTO_EXT = ".jpeg";
	public static final String PHOTO_THUMB = "photo_thumb.jpeg";
	public static final String PHOTO_WIDGET = "photo_widget.jpeg";
	public static final String PHOTO_WIDGET_POINTS = "photo_widget_points";
	public static final String PHOTO_WIDGET_DRAWING = "photo_widget_drawing";
	
	/**
	 * Directory created for the pending camera capture; static so it survives until the result
	 * arrives, and also written to the instance state.
	 */
	private static File CAPTURE_DIR = null;
	
	/**
	 * Widget id from the launching intent; used for database reads and passed on to the viewer.
	 */
	private int wid;
	/**
	 * Widget id from WhiteboardUtils.getWIDtoUse; photo directories are created and filtered under
	 * this id.
	 */
	private int wid_use;
	
	/**
	 * Per-widget display settings read from the database; textColor is swapped for tempTextColor
	 * when tempText is nonzero.
	 */
	private int wsize;
	private int textColor, tempText, tempTextColor;
	private ArrayList<PhotoRow> notes;
	/**
	 * Widget width and height from the "WhiteboardPro" preferences, 0 if unset, used to size the
	 * widget images.
	 */
	private int width;
	private int height;
	private int borderRadius;
	/**
	 * Value of the "toggle_pos" column, handed to DrawPhotoWidgetPoints.
	 */
	private int photoPoint;
	
	RelativeLayout rl;
	WhiteboardDb db;
	Activity act;
	
	public WhiteboardPhotoFragment() {
		super();
	}
	
	/**
	 * Creates the database helper and restores CAPTURE_DIR from its saved path, so a camera result
	 * that arrives after the activity is recreated still finds its directory.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        act = getActivity();
        db = new WhiteboardDb(act);
        if(savedInstanceState != null && savedInstanceState.getString("capture_dir") != null)
        	CAPTURE_DIR = new File(savedInstanceState.getString("capture_dir"));
    }

	/**
	 * Stores the pending capture directory's path under "capture_dir" for onCreate to read back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(CAPTURE_DIR != null) outState.putString("capture_dir", CAPTURE_DIR.getAbsolutePath());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rl = (RelativeLayout) inflater.inflate(R.layout.photo_list_layout, container, false);
		
		// Extras must be present; a missing widget id falls back to INVALID_APPWIDGET_ID.
		Bundle extras = act.getIntent().getExtras();
		wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		wid_use = WhiteboardUtils.getWIDtoUse(act, wid);
		String directory = extras.getString("com.pelritix.whiteboardpro.directory");
		// A directory extra opens that photo in the viewer straight away; the extra is then
		// removed so recreating the fragment does not open it again.
		if(directory != null) {
			int id = getPhotoId(directory);
			launchView(id, directory);
			act.getIntent().removeExtra("com.pelritix.whiteboardpro.directory");
		}
		
		db = new WhiteboardDb(act);
		db.open();
		Cursor c = db.fetchNote(wid);
		c.moveToFirst();
		wsize = c.getInt(c.getColumnIndexOrThrow("wsize"));
		textColor = c.getInt(c.getColumnIndexOrThrow("color"));
		tempText = c.getInt(c.getColumnIndexOrThrow("temp_text"));
        tempTextColor = c.getInt(c.getColumnIndexOrThrow("temp_text_color"));
        borderRadius = c.getInt(c.getColumnIndexOrThrow("border_radius"));
        photoPoint = c.getInt(c.getColumnIndexOrThrow("toggle_pos"));
        // A nonzero temp_text flag means the temporary text colour replaces the normal one for
        // list rows.
        if(tempText != 0) textColor = tempTextColor;
		c.close();
		db.close();
		
		rl.setBackgroundColor(0);
		ImageButton capture = (ImageButton) rl.findViewById(R.id.photo_capture);
		capture.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				launchCapture();
			}
		});
		ImageButton search = (ImageButton) rl.findViewById(R.id.photo_search);
		search.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				launchSearch();
			}
		});
		
		// Width and height default to 0 when the preference has not been written.
		SharedPreferences settings = act.getSharedPreferences("WhiteboardPro", 0);
		width = settings.getInt("Width", 0);
	    height = settings.getInt("Height", 0);
	    
		return rl;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		populate();
	}
	
	/**
	 * Rebuilds the row list from the current photo directories for wid_use, decoding id, name,
	 * alarm and time from each directory name, and sets a new adapter; called after every change.
	 */
	public void populate() {
		notes = new ArrayList<PhotoRow>();
		File[] files = getPhotoDirs(wid_use);
		for(int i=0; i<files.length; i++) {
			String filename = files[i].getName();
			notes.add(new PhotoRow(getPhotoId(filename), getPhotoName(filename), files[i], 
					getPhotoAlarm(filename), getPhotoTime(filename), textColor, this));
		}
		PhotoAdapter adapter = new PhotoAdapter(getActivity(), notes);
		setListAdapter(adapter);
		registerForContextMenu(getListView());
	}

	/**
	 * Opens the tapped photo in the viewer, passing the row's id and directory name; the result
	 * comes back under VIEW_ID.
	 */
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent(act, WhiteboardPhotoView.class);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		i.putExtra("com.pelritix.whiteboardpro.wsize", wsize);
		i.putExtra("com.pelritix.whiteboardpro.id", notes.get(position).getID());
		i.putExtra("com.pelritix.whiteboardpro.directory", notes.get(position).getFile().getName());
		startActivityForResult(i, VIEW_ID);
    }
	
	/**
	 * Opens the viewer for a given id and directory name, with the same extras as a list tap.
	 */
	private void launchView(int id, String directory) {
		Intent i = new Intent(act, WhiteboardPhotoView.class);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		i.putExtra("com.pelritix.whiteboardpro.wsize", wsize);
		i.putExtra("com.pelritix.whiteboardpro.id", id);
		i.putExtra("com.pelritix.whiteboardpro.directory", directory);
		startActivityForResult(i, VIEW_ID);
	}
	
	/**
	 * Creates a fresh photo directory first so the camera writes photo.jpeg straight into it; the
	 * directory is kept in CAPTURE_DIR for the result handler.
	 */
	private void launchCapture() {
		CAPTURE_DIR = getNewFile(act, wid_use);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(CAPTURE_DIR, PHOTO_NAME)));
		startActivityForResult(intent, CAPTURE_ID);	
	}

	/**
	 * Opens an image picker only when WhiteboardUtils reports external storage as available;
	 * otherwise shows a toast.
	 */
	private void launchSearch() {
		if(WhiteboardUtils.getExternalState()) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	        intent.setType("image/*");
	        startActivityForResult(intent, SELECT_IMAGE_ID);
		} else {
			Toast.makeText(act, R.string.must_have_external_storage, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Handles the three request codes: the camera and picker paths save the new image and its
	 * widget images, and the viewer path redraws the widget points and refreshes the timestamp.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == CAPTURE_ID) {
			if(resultCode != Activity.RESULT_OK) {
				CAPTURE_DIR.delete();
			} else {
				// The decode starts at full size; each failed pass doubles inSampleSize, so the
				// next decode is smaller.
				boolean repeat = true;
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 1;
				while(repeat) {
					try {
						File captured = new File(CAPTURE_DIR, PHOTO_NAME);
						Bitmap bitmap = BitmapFactory.decodeFile(captured.getAbsolutePath(), opts);
						// A decode wider or taller than 2000 pixels is treated like running out of
						// memory and retried smaller; e.g. 4000x3000 fails at sample size 1 and
						// passes at 2, giving about 2000x1500.
						if(bitmap.getWidth() > 2000 || bitmap.getHeight() > 2000) throw new OutOfMemoryError();
						
						try {
							// Overwrites the camera's file with the decoded, possibly downsampled
							// bitmap as JPEG at quality 100.
							FileOutputStream eos = new FileOutputStream(captured);
							if (eos != null) {
				        		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, eos);
				        		eos.close();
				        	}
						} catch (Exception e) { e.printStackTrace(); }
						
						// Widget images are written before the thumbnail step below replaces
						// bitmap with its 50x50 copy.
						DrawPhotoWidget dpw = new DrawPhotoWidget(act, width, height, wsize, borderRadius, bitmap, CAPTURE_DIR);
						dpw.save();
						DrawPhotoWidgetPoints dpwp = new DrawPhotoWidgetPoints(act, width, height, wsize, CAPTURE_DIR.getName(), photoPoint);
						dpwp.save();
						
						bitmap = Bitmap.createScaledBitmap(bitmap, 50, 50, false);
						try {
		                    FileOutputStream eos = new FileOutputStream(new File(CAPTURE_DIR, PHOTO_THUMB));
							if (eos != null) {
				        		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, eos);
				        		eos.close();
				        	}
						} catch (Exception e) { e.printStackTrace(); }
						
			        	repeat = false;
					} catch (OutOfMemoryError oom) {
						oom.printStackTrace();
						repeat = true;
					}
					// Also runs after the pass that succeeds, which has no effect because the loop
					// then ends.
					opts.inSampleSize = opts.inSampleSize * 2;
				}
	        	populate();
			}
		} else if(requestCode == SELECT_IMAGE_ID) {
			if(resultCode == Activity.RESULT_OK) {
				Uri filePath = data.getData();
				Bitmap bitmap = null;
				try {
					bitmap = MediaStore.Images.Media.getBitmap(act.getContentResolver(), filePath);
				} catch (IOException e) {
					Toast.makeText(act, "NULL BITMAP", Toast.LENGTH_SHORT).show();
					Log.v("WHITEBOARD PHOTO", e.toString());
					return;
				}
				// bW and bH track the working size; each oversized pass shrinks them to 75
				// percent, so 4000x3000 becomes 3000x2250, then 2250x1687, then 1687x1265, which
				// is small enough.
				int bW = bitmap.getWidth();
		    	int bH = bitmap.getHeight();
		    	
		    	boolean repeat = true;
		    	File dir = getNewFile(act, wid_use);
		    	while(repeat) {
		    		try {
		    			SharedPreferences settings = act.getSharedPreferences("WhiteboardPro", 0);
		    		    int width = settings.getInt("Width", 0);
		    		    int height = settings.getInt("Height", 0);
		    		    
		    			// The scaled copy replaces the original and the thrown error sends control
		    			// back through the catch to test the new size.
		    			if(bitmap.getWidth() > 2000 || bitmap.getHeight() > 2000) {
			    			bW = (int) (bW*0.75);
			    			bH = (int) (bH*0.75);
			    			Bitmap bitmapScaled = Bitmap.createScaledBitmap(bitmap, bW, bH, false);
			    			bitmap.recycle(); bitmap = bitmapScaled;
			    			throw new OutOfMemoryError();
		    			}
		    			
		    			// Unlike the camera path, the full image is written here after the widget
		    			// images, because the picked file lives outside the photo directory.
		    			DrawPhotoWidget dpw = new DrawPhotoWidget(act, width, height, wsize, borderRadius, bitmap, dir);
						dpw.save();
						DrawPhotoWidgetPoints dpwp = new DrawPhotoWidgetPoints(act, width, height, wsize, dir.getName(), photoPoint);
						dpwp.save();
		    			
			    		try {
		                    FileOutputStream eos = new FileOutputStream(new File(dir, PHOTO_NAME));
							if (eos != null) {
				        		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, eos);
				        		eos.close();
				        	}
						} catch (Exception e) { e.printStackTrace(); }
			    		
						// The thumbnail is a 50x50 copy without filtering, so wide or tall images
						// are squashed.
						bitmap = Bitmap.createScaledBitmap(bitmap, 50, 50, false);
						try {
		                    FileOutputStream eos = new FileOutputStream(new File(dir, PHOTO_THUMB));
							if (eos != null) {
				        		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, eos);
				        		eos.close();
				        	}
						} catch (Exception e) { e.printStackTrace(); }
						bitmap.recycle();
						
			    		repeat = false;
		    		} catch (OutOfMemoryError oom) {
		    			oom.printStackTrace();
		    			repeat = true;
		    		}
		    	}
		    	populate();
			}
		} else if(requestCode == VIEW_ID) {
			// 100 and 101 are result codes set by the viewer for an oversized image and for a
			// general failure.
			if(resultCode == 100) {
				Toast.makeText(act, "Image too large", Toast.LENGTH_SHORT).show();
			} else if(resultCode == 101) {
				Toast.makeText(act, "Problem. Please try again.", Toast.LENGTH_SHORT).show();
			} else if(resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				String directory = extras.getString("com.pelritix.whiteboardpro.directory");
				// Redraws the points overlay from the database; percentX and percentY are stored
				// in thousandths, so 250 becomes 0.25 of the width or height.
				DrawPhotoWidgetPoints dpwp = new DrawPhotoWidgetPoints(act, width, height, wsize, directory, photoPoint);
				
				WhiteboardDb db = new WhiteboardDb(act);
				db.open();
				Cursor c = db.fetchPhotoPoints(getPhotoId(directory));
	    		c.moveToFirst();
	    		while(!c.isAfterLast()) {
	    			float percX = c.getInt(c.getColumnIndexOrThrow("percentX"))/1000f;
	    			float percY = c.getInt(c.getColumnIndexOrThrow("percentY"))/1000f;
		    		dpwp.view.drawPoint(percX, percY);
		    		c.moveToNext();
	    		}
	    		c.close();
	    		db.close();

				dpwp.save();
				// Writes the current time into the directory name after "T", so the row shows when
				// the photo was last viewed.
				setPhotoTime(directory);
			}
			// The list is rebuilt for every viewer result, including failures and cancels.
			populate();
		}
	}
	
	/**
	 * Re-reads toggle_pos and the text colour settings for the widget and rebuilds the list; wsize
	 * and border_radius keep their earlier values.
	 */
	public void updateConfig() {
        db.open();
        Cursor c = db.fetchNote(wid);
        c.moveToFirst();
        photoPoint = c.getInt(c.getColumnIndexOrThrow("toggle_pos"));
        textColor = c.getInt(c.getColumnIndexOrThrow("color"));
        tempText = c.getInt(c.getColumnIndexOrThrow("temp_text"));
        tempTextColor = c.getInt(c.getColumnIndexOrThrow("temp_text_color"));
        c.close();
        db.close();
        if(tempText != 0) textColor = tempTextColor;
        populate();
    }
	
	/**
	 * Offers rename and delete on a long press of a row.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, RENAME_MENU_ID, 0, R.string.rename);
        menu.add(0, DELETE_MENU_ID, 0, R.string.delete);
    }
	
	/**
	 * Dispatches the chosen item using the row position from the adapter's menu info; returns true
	 * to mark the event as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int menuItemIndex = item.getItemId();
		if(menuItemIndex == RENAME_MENU_ID) {
			showRename(info.position);
		} else if(menuItemIndex == DELETE_MENU_ID) {
			verifyDelete(info.position);
		}
		return true;
	}
	
	/**
	 * Opens dialog type 13 from NewDialog with the row's directory name under "filename".
	 */
	public void showRename(int x) {
		Bundle bundle = new Bundle();
        bundle.putString("filename", notes.get(x).getFile().getName());
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		NewDialog.newDialog(13, bundle).show(ft, "dialog");
	}

	/**
	 * Asks for confirmation, then deletes the row's directory and its database notes by id and
	 * refreshes the list; "no" just closes the dialog.
	 */
	public void verifyDelete(int x) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setMessage(getString(R.string.delete) +" '"+notes.get(x).getName()+"'")
		       .setCancelable(false)
		       .setPositiveButton(R.string.yes, 
		    		   new DialogInterface.OnClickListener() {
		    	   			public void onClick(DialogInterface dialog, int id) {
		    	   				deletePhotoDir(notes.get(x).getFile());
		    	   				db.open();
		    	   				db.deletePhotoNotes(notes.get(x).getID());
		    	   				db.close();
		    	   				populate();
		    	   			}
		    	   		})
		       .setNegativeButton(R.string.no, 
		    		   new DialogInterface.OnClickListener() {
		    	   			public void onClick(DialogInterface dialog, int id) {
		    	   				dialog.cancel();
		    	   			}
		    	   		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Deletes each file directly inside the directory, then the directory itself; it does not
	 * descend into subdirectories.
	 */
	public static void deletePhotoDir(File x) {
		File[] f = x.listFiles();
		for(int i=0; i<f.length; i++) f[i].delete();
		x.delete();
	}
	
	/**
	 * Picks the next id as one more than the largest id found in existing names, so ids "0" and
	 * "4R" give 5, then creates the new directory named with that id, the current date and time,
	 * the widget id and the timestamp.
	 */
	public static File getNewFile(Context c, int wid) {
		File[] files = new File(WhiteboardUtils.getPhotoDir().getAbsolutePath()).listFiles();
		int nextID = 0;
		for(int i=0; i<files.length; i++) {
			String name = files[i].getName();
			// A leading "R" marks a renamed entry and is dropped before parsing. Entries without a
			// "[" are skipped.
			if(name.indexOf("[") < 0) continue;
			String id = name.substring(0, name.indexOf("[")).replace("R", "");
			try {
				int x = Integer.parseInt(id);
				if(x >= nextID) nextID = x+1;
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}
		
		// Clears any database photo notes already stored under the new id so leftover points do
		// not attach to the new photo.
		WhiteboardDb db = new WhiteboardDb(c);
		db.open();
		db.deletePhotoNotes(nextID);
		db.close();
		
		long timestamp = System.currentTimeMillis();
		String date = WhiteboardUtils.getDateFromMillis(c, timestamp).replace("/", "-");
		String time = WhiteboardUtils.getTimeFromMillis(c, timestamp).replace(":", "'");
		// ":" in the time becomes "'" and "/" in the date becomes "-" so the name is a single path
		// segment; getPhotoName turns "'" back into ":".
		File f = new File(WhiteboardUtils.getPhotoDir(), nextID+"["+date+" "+time+"]W"+wid+"T"+timestamp+"A");
		f.mkdirs();
		return f;
	}
	
	/**
	 * Returns the directories whose name has "[" and "]", and "W", "T" and "A" after the "]", and
	 * whose widget id matches; an unreadable photo directory gives an empty array.
	 */
	public static File[] getPhotoDirs(int wid) {
		File dir = new File(WhiteboardUtils.getPhotoDir().getAbsolutePath());
		File[] f = dir.listFiles();
		if(f == null) return new File[0];
		File[] notes = new File[f.length];
		int x = 0;
		for(int i=0; i<f.length; i++) {
			String name = f[i].getName();
			int start = name.indexOf("[");
			int end = name.indexOf("]");
			if(start > -1 && end > -1) {
				// Only the part after "]" is searched, so letters in the display name do not
				// affect the lookup; in "W7T123A" the widget id is "7".
				String name2 = name.substring(end+1, name.length());
				int T = name2.indexOf("T");
				int A = name2.indexOf("A");
				int W = name2.indexOf("W");
				if(f[i].isDirectory() && W > -1 && T > -1 && A > -1) {
					String widget = name2.substring(name2.indexOf("W")+1, name2.lastIndexOf("T"));
					try {
						int id = Integer.parseInt(widget);
						if(wid == id) {
							notes[x] = f[i];
							x++;
						}
					} catch (NumberFormatException nfe) {}
				}
			}
		}
		// Copies the matches into an array sized to the number found.
		File[] list = new File[x];
		for(int i=0; i<x; i++) list[i] = notes[i];
		return list;
	}
	
	/**
	 * Deletes the files and directory of every photo entry whose widget id matches, using the same
	 * name checks as getPhotoDirs.
	 */
	public static void deleteAllPhoto(int wid) {
		File dir = new File(WhiteboardUtils.getPhotoDir().getAbsolutePath());
		File[] f = dir.listFiles();
		if(f == null) return;
		for(int j=0; j<f.length; j++) {
			String name = f[j].getName();
			int start = name.indexOf("[");
			int end = name.indexOf("]");
			if(f[j].isDirectory()) {
				String name2 = name.substring(end+1, name.length());
				int T = name2.indexOf("T");
				int A = name2.indexOf("A");
				int W = name2.indexOf("W");
				if(start > -1 && end > -1 && W > -1 && T > -1 && A > -1) {
					String widget = name2.substring(name2.indexOf("W")+1, name2.lastIndexOf("T"));
					try {
						int id = Integer.parseInt(widget);
						if(wid == id) {
							File[] files = f[j].listFiles();
							for(int k=0; k<files.length; k++) files[k].delete();
							f[j].delete();
						}
					} catch (NumberFormatException nfe) {}
				}
			}
		}
	}
	
	/* *********************
	 *  RETRIEVE PHOTO DIR PROPERTIES
	 ***********************/
	public static int getPhotoId(String name) {
		// Reads the id before "[" with any "R" removed, so "3R[Trip]W7T123A" gives 3; returns -1
		// if that is not a number.
		int x = -1;
		name = name.substring(0, name.indexOf("[")).replace("R", "");
		try {
			x = Integer.parseInt(name);
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}
		return x;
	}
	
	/**
	 * Returns the text between the first "[" and "]".
	 */
	public static String getPhotoName(String name) {
		name = name.substring(name.indexOf("[")+1, name.indexOf("]"));
		// Turns "'" back into ":" unless the bracketed text starts with "R".
		if(!name.substring(0, 1).equals("R")) name = name.replace("'", ":");
		return name;
	}
	
	/**
	 * Sets the bracketed text to the new name and adds "R" before "[" if not already there, so
	 * "3[old]W7T123A" renamed to "Trip" becomes "3R[Trip]W7T123A".
	 */
	public static File setPhotoName(File f, String rename) {
		String name = f.getName();
		int i = name.indexOf("[");
		if(!name.substring(0, i).contains("R")) name = name.substring(0, i) + "R" + name.substring(i, name.length());
		String start = name.substring(0, name.indexOf("[")+1);
		String end = name.substring(name.indexOf("]"), name.length());
		String newName = start + rename + end;
		File x = new File(WhiteboardUtils.getPhotoDir(), newName);
		// Returns null when the rename on disk fails.
		if(!f.renameTo(x)) x = null;
		return x;
	}
	
	/**
	 * Parses the millisecond time between "T" and "A" after the "]"; "3R[Trip]W7T123A" gives 123.
	 */
	public static long getPhotoTime(String name) {
		name = name.substring(name.indexOf("]")+1, name.length());
		String time = name.substring(name.indexOf("T")+1, name.indexOf("A"));
		return Long.parseLong(time);
	}
	
	/**
	 * Replaces the digits between "T" and "A" after the "]" with the current time and renames the
	 * directory; returns null if the rename fails.
	 */
	public static File setPhotoTime(String name) {
		String name2 = name.substring(name.indexOf("]"), name.length());
		name2 = name2.substring(0, name2.indexOf("T")+1) + System.currentTimeMillis() + name2.substring(name2.indexOf("A"), name2.length());
		name2 = name.substring(0, name.indexOf("]")) + name2;
		File f = new File(WhiteboardUtils.getPhotoDir(), name);
		File x = new File(WhiteboardUtils.getPhotoDir(), name2);
		if(!f.renameTo(x)) x = null;
		return x;
	}
	
	/**
	 * Returns the text after the first "A" following the "]", or an empty string when there is
	 * none.
	 */
	public static String getPhotoAlarm(String name) {
		String alarm = "";
		name = name.substring(name.indexOf("]")+1, name.length());
		int A = name.indexOf("A");
		if(A != -1) {
			alarm = name.substring(A+1, name.length());
			if(alarm.length() == 0) alarm = "";
		}
		return alarm;
	} 
	
	/**
	 * Replaces everything after the "A" with the given text and renames the directory, returning
	 * the new path.
	 */
	public static File setPhotoAlarm(File file, String text) {
		String name = file.getName();
		String name2 = name.substring(name.indexOf("]")+1, name.length());
		name2 = name2.substring(0, name2.indexOf("A")+1)+text;
		name2 = name.substring(0, name.indexOf("]")+1)+name2;
		File x = new File(WhiteboardUtils.getPhotoDir(), name2);
		file.renameTo(x);
		return x;
	}
	
	/**
	 * Returns the first photo directory whose id, read as in getPhotoId, equals the given id, or
	 * null if none matches; names without "[" are skipped.
	 */
	public static File getDirById(int id) {
		File[] files = new File(WhiteboardUtils.getPhotoDir().getAbsolutePath()).listFiles();
		for(int i=0; i<files.length; i++) {
			String name = files[i].getName();
			if(name.indexOf("[") < 0) continue;
			String i2 = name.substring(0, name.indexOf("[")).replace("R", "");
			try {
				int x = Integer.parseInt(i2);
				if(x == id) {
					return files[i];
				}
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Returns the first file in the directory whose name contains "photo_widget_points", or a File
	 * with an empty path when there is none or the directory cannot be listed.
	 */
	public static File getPhotoWidgetPoints(File file) {
		File[] dir = file.listFiles();
		if(dir == null) return new File("");
		for(int i=0; i<dir.length; i++) {
			if(dir[i].getName().contains(PHOTO_WIDGET_POINTS)) return dir[i];
		}
		return new File("");
	}
	
	/**
	 * Same lookup as getPhotoWidgetPoints, for the widget drawing file.
	 */
	public static File getPhotoWidgetDrawing(File file) {
		File[] dir = file.listFiles();
		if(dir == null) return new File("");
		for(int i=0; i<dir.length; i++) {
			if(dir[i].getName().contains(PHOTO_WIDGET_DRAWING)) return dir[i];
		}
		return new File("");
	}
	
	/**
	 * Regenerates the widget image and points overlay on a background thread for every photo
	 * directory, then for every archive directory; any exception or OutOfMemoryError ends the rest
	 * of the pass.
	 */
	public static void convertOldPhoto(final Context c) {
		(new Thread() {
			public void run() {
				try {
					SharedPreferences settings = c.getSharedPreferences("WhiteboardPro", 0);
				    int width = settings.getInt("Width", 50);
				    int height = settings.getInt("Height", 50);

					WhiteboardDb db = new WhiteboardDb(c);
					db.open();
					
					File[] dirs = WhiteboardUtils.getPhotoDir().listFiles();
					for(int i=0; i<dirs.length; i++) {
						File dir = dirs[i];
						String name = dir.getName();
						String sub = name.substring(name.indexOf("]")+1, name.length());
						// Each directory's widget id chooses the database row that supplies its
						// size, border radius and toggle position.
						int wid = Integer.parseInt(sub.substring(sub.indexOf("W")+1, sub.indexOf("T")));
						Cursor cr = db.fetchNote(wid);
						cr.moveToFirst();
						int wsize = cr.getInt(cr.getColumnIndexOrThrow("wsize"));
						int borderRadius = cr.getInt(cr.getColumnIndexOrThrow("border_radius"));
						int photoPoint = cr.getInt(cr.getColumnIndexOrThrow("toggle_pos"));
						cr.close();
						
						Bitmap b = BitmapFactory.decodeFile(new File(dir, PHOTO_NAME).getAbsolutePath());
						if(b != null) {
							DrawPhotoWidget dpw = new DrawPhotoWidget(c, width, height, wsize, borderRadius, b, dir);
							dpw.save();
							
							// Points come from the database keyed by the id in the directory name,
							// scaled from thousandths as in onActivityResult.
							DrawPhotoWidgetPoints dpwp = new DrawPhotoWidgetPoints(c, width, height, wsize, name, photoPoint);
							Cursor c1 = db.fetchPhotoPoints(getPhotoId(name));
							c1.moveToFirst();
							while(!c1.isAfterLast()) {
								float percX = c1.getInt(c1.getColumnIndexOrThrow("percentX"))/1000f;
				    			float percY = c1.getInt(c1.getColumnIndexOrThrow("percentY"))/1000f;
					    		dpwp.view.drawPoint(percX, percY);
					    		c1.moveToNext();
							}
							c1.close();
							
							dpwp.save();
							b.recycle();
						}
					}
					
					db.close();

					// Archive directories use fixed settings: size 100, radius 0, toggle position
					// 6.
					File[] archives = WhiteboardUtils.getArchiveDir().listFiles();
					for(int i=0; i<archives.length; i++) {
						File dir = archives[i];
						if(dir.isDirectory()) {
							Bitmap b = BitmapFactory.decodeFile(new File(dir, PHOTO_NAME).getAbsolutePath());
							if(b != null) {
								DrawPhotoWidget dpw = new DrawPhotoWidget(c, width, height, 100, 0, b, dir);
								dpw.save();
								
								DrawPhotoWidgetPoints dpwp = new DrawPhotoWidgetPoints(c, width, height, 100, dir.getName(), 6);
								File[] notes = dir.listFiles();
								for(int j=0; j<notes.length; j++) {
									String note = notes[j].getName();
									if(!note.contains("photo")) {
										// Archive point files are named "<x>-<y>.<ext>" in
										// thousandths, so "250-500.txt" draws at 0.25, 0.5; names
										// containing "photo" are skipped.
										int index = note.indexOf("-");
										int A = note.indexOf(".");
										
										try {
											float percX = Integer.parseInt(note.substring(0, index)) / 1000f;
											float percY = Integer.parseInt(note.substring(index+1, A)) / 1000f;
								    		dpwp.view.drawPoint(percX, percY);
										} catch (NumberFormatException e) { e.printStackTrace(); }
									}
								}
								dpwp.save();
								b.recycle();
							}
						}
					}
				
				} catch (OutOfMemoryError oom) {
					oom.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
		}).start();
	}

	/* *************************
	 * 
	 *  DRAW TO PHOTO WIDGET
	 * 
	 ***************************/
	public static class DrawPhotoWidget {
		/* --- VARIABLES --- */
		static final String TAG = "DrawPhotoWidget";
		/**
		 * Off-screen view whose onDraw paints the masked image; save() draws it into a bitmap.
		 */
		private PaintView view;
		WhiteboardDb db;
		
		/**
		 * Target directory and output size for the widget image, worked out in the constructor.
		 */
		private File DIR;
		private int width;
		private int height;
		private int wsize;
		private int RADIUS;
		private Bitmap image;
		
		/* --- CONSTRUCTOR --- */
		public DrawPhotoWidget(Context context, int w, int h, int ws, int r, Bitmap b, File d) {
			// Sizes the widget image from the widget dimensions and the bitmap's aspect ratio,
			// then scales the bitmap to match.
			db = new WhiteboardDb(context);
			width = w; height = h; wsize = ws; image = b; RADIUS = 0; DIR = d;
			width = WhiteboardUtils.getDimensions(wsize, width, height)[0];
			// Height keeps the bitmap's aspect ratio; a 200 pixel width with a 1000x750 bitmap
			// gives 150.
			height = (int) ((width / (double) b.getWidth()) * b.getHeight());
			// Compound assignment truncates back to int, so 200x150 becomes 300x225.
			width *= 1.5; height *= 1.5;

			int multiplier = 1;
			// On extra-large screens the longer side becomes the width and both sides are halved,
			// so 300x225 becomes 150x112.
			if(WhiteboardUtils.isXLargeScreen(context)) {
				multiplier = 2;
				int temp = Math.max(width, height);
				height = Math.min(width, height);
				width = temp;
			}

			width /= multiplier;
			height /= multiplier;
			if(image != null) image = Bitmap.createScaledBitmap(image, width, height, true);
			view = new PaintView(context);
		}
		
		/**
		 * Draws the view into an ARGB_8888 bitmap of the computed size and writes it as
		 * photo_widget.jpeg in the directory.
		 */
		public void save() {
			Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	        Canvas c = new Canvas(b);
	        view.draw(c);
	        
	        try {
                FileOutputStream eos = new FileOutputStream(new File(DIR, PHOTO_WIDGET));
	        	if (eos != null) {
	        		// The PNG format keeps the transparent corners, even though the file name ends
	        		// in ".jpeg".
	        		b.compress(Bitmap.CompressFormat.PNG, 100, eos);
	        		eos.close();
	        	}
			} catch (Exception e) { e.printStackTrace(); }
        }
		
		/**
		 * Draws the scaled image clipped to a rounded rectangle the size of the image.
		 */
		public class PaintView extends View {
			public PaintView(Context c) {
				super(c);
			}
			
			@Override
			protected void onDraw(Canvas canvas) {
				// Clears the canvas to transparent so only the shape below is opaque.
				canvas.drawColor(0);
		        
		        Paint paint = new Paint();
		        
		        Rect rect = new Rect(0, 0, image.getWidth(), image.getHeight());
		        RectF rectF = new RectF(rect);

		        paint.setAntiAlias(true);
		        canvas.drawARGB(0, 0, 0, 0);
		        paint.setColor(0xff424242);
		        // The filled shape acts as a mask: the next draw keeps image pixels only where
		        // this shape was drawn.
		        canvas.drawRoundRect(rectF, RADIUS, RADIUS, paint);

		        // SRC_IN keeps the source image only where the destination already has pixels,
		        // masking the photo to the shape.
		        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		        canvas.drawBitmap(image, 0, 0, paint);
			}
			
		}
	}
	
    
}
