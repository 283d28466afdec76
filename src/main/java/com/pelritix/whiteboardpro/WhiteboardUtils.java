/*
 * Static helpers for a whiteboard note app: they build and create folders under external storage,
 * delete and read files, and send update or hide broadcasts to home-screen widgets chosen by a
 * size code. Several helpers read the private "WhiteboardPro" preferences, including stored screen
 * Width/Height, per-widget global-edit flags and per-widget link keys. Other helpers read widget
 * ids and size codes from the note database, format dates and times, post an ongoing notification,
 * hide the keyboard and pick a readable text colour. No state is kept between calls; every value
 * comes from preferences, storage or the arguments.
 */
package com.pelritix.whiteboardpro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Environment;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import com.pelritix.whiteboardpro.widgets.WidgetList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Date;

public class WhiteboardUtils {
	
	final String TAG = "WhiteboardUtils";
	
	public WhiteboardUtils() {
		
	}
	
	/**
	 * True only for MEDIA_MOUNTED; read-only or other states count as unavailable, so callers
	 * should check this before touching the folders below.
	 */
	public static boolean getExternalState() {
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
		    mExternalStorageAvailable = true;
		} else {
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can not read and write
		    mExternalStorageAvailable = false;
		}
		
		return mExternalStorageAvailable;
	}
	
	public static File getExternalPath() {
		return Environment.getExternalStorageDirectory();
	}
	
	/**
	 * Each folder getter calls mkdirs and ignores its result, so it returns the path even if
	 * creation failed; an existing folder is left as it is.
	 */
	public static String getExternalDir() {
		String path = getExternalPath() + "/WhiteboardPro";
		File dir = new File(path);
		dir.mkdirs();
		return path;
	}
	
	public static String getRecordDir() {
		String path = getExternalPath() + "/WhiteboardPro/Audio";
		File dir = new File(path);
		dir.mkdirs();
		return path;
	}
	
	public static String getShareDir() {
		String path = getExternalPath() + "/WhiteboardPro/Share";
		File dir = new File(path);
		dir.mkdirs();
		return path;
	}
	
	public static File getArchiveDir() {
		String path = getExternalPath() + "/WhiteboardPro/Archive";
		File dir = new File(path);
		dir.mkdirs();
		return dir;
	}
	
	public static File getSettingsDir() {
		String path = getExternalPath() + "/WhiteboardPro/Settings";
		File dir = new File(path);
		dir.mkdirs();
		return dir;
	}
	
	public static File getPhotoDir() {
		String path = getExternalPath() + "/WhiteboardPro/Photo";
		File dir = new File(path);
		dir.mkdirs();
		return dir;
	}
	
	/**
	 * A name without "/" is resolved inside the WhiteboardPro folder, which is created on the way;
	 * anything with a slash is used as given. Returns false if nothing was deleted.
	 */
	public static boolean deleteExternalFile(String path) {
		File f;
		if(path.contains("/")) {
			f = new File(path);
		} else {
			f = new File(getExternalDir(), path);
		}
		return f.delete();
	}
	
	public static boolean deleteExternalFile(File f) {
		return f.delete();
	}
	
	/**
	 * Only bare file names in the app's private storage are deleted; a path with a slash returns
	 * false and deletes nothing.
	 */
	public static boolean deleteInternalFile(Context c, String path) {
		if(!path.contains("/")) {
			return c.deleteFile(path);
		}
		return false;
	}
	
	/**
	 * Uses the same name-or-path rule as deleteExternalFile; a directory or a missing entry gives
	 * false.
	 */
	public static boolean isFile(String path) {
		File f;
		if(path.contains("/")) {
			f = new File(path);
		} else {
			f = new File(getExternalDir(), path);
		}
		if(f.isFile()) {
			return true;
		} else {
			return false;
		}
	}
	
	//delete shared files
	public static void deleteOldSharedFiles() {
		// Runs off the calling thread so listing and deleting does not block the caller; any
		// exception, including a null result from listFiles, is caught and ignored.
		new Thread() {
	        public void run() {
	        	try {
	        		if(getExternalState()) {
	    				File dir = new File(getShareDir());
	    				File[] files = dir.listFiles();
	    				for(int i = 0; i != files.length; i++) {
	    					deleteExternalFile(files[i]);
	    				}
        			}
    			} catch(Exception e) {
    				
    			}
	        }
	    }.start();
	}
	
	//update widgets
	public static void updateWidgets(Context c, int wid, int wsize) {
		Intent i = null;
		// The size code is columns then rows, so 23 targets the 2x3 provider; any code not listed
		// goes to WidgetList, and the broadcast is addressed to that one component.
		if(wsize == 11) {
			i = new Intent(c, WhiteboardWidget1x1.class);
		} else if(wsize == 12) {
			i = new Intent(c, WhiteboardWidget1x2.class);
		} else if(wsize == 14) {
			i = new Intent(c, WhiteboardWidget1x4.class);
		} else if(wsize == 21) {
			i = new Intent(c, WhiteboardWidget2x1.class);
		} else if(wsize == 22) {
			i = new Intent(c, WhiteboardWidget2x2.class);
		} else if(wsize == 23) {
			i = new Intent(c, WhiteboardWidget2x3.class);
		} else if(wsize == 24) {
			i = new Intent(c, WhiteboardWidget2x4.class);
		} else if(wsize == 31) {
			i = new Intent(c, WhiteboardWidget3x1.class);
		} else if(wsize == 32) {
			i = new Intent(c, WhiteboardWidget3x2.class);
		} else if(wsize == 33) {
			i = new Intent(c, WhiteboardWidget3x3.class);
		} else if(wsize == 41) {
			i = new Intent(c, WhiteboardWidget4x1.class);
		} else if(wsize == 42) {
			i = new Intent(c, WhiteboardWidget4x2.class);
		} else if(wsize == 43) {
			i = new Intent(c, WhiteboardWidget4x3.class);
		} else if(wsize == 44) {
			i = new Intent(c, WhiteboardWidget4x4.class);
		} else if(wsize == 55) {
			i = new Intent(c, WhiteboardWidget5x5.class);
		} else {
			i = new Intent(c, WidgetList.class);
		}
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		// The receiver tells update from hide only by this action string; hideWidget sends the
		// same intent with HIDE_WIDGET instead.
		i.setAction("com.pelritix.whiteboardpro.UPDATE_WIDGET");
		c.sendBroadcast(i);
	}
	
	public static void hideWidget(Context c, int wid, int wsize) {
		Intent i = null;
		if(wsize == 11) {
			i = new Intent(c, WhiteboardWidget1x1.class);
		} else if(wsize == 12) {
			i = new Intent(c, WhiteboardWidget1x2.class);
		} else if(wsize == 14) {
			i = new Intent(c, WhiteboardWidget1x4.class);
		} else if(wsize == 21) {
			i = new Intent(c, WhiteboardWidget2x1.class);
		} else if(wsize == 22) {
			i = new Intent(c, WhiteboardWidget2x2.class);
		} else if(wsize == 23) {
			i = new Intent(c, WhiteboardWidget2x3.class);
		} else if(wsize == 24) {
			i = new Intent(c, WhiteboardWidget2x4.class);
		} else if(wsize == 31) {
			i = new Intent(c, WhiteboardWidget3x1.class);
		} else if(wsize == 32) {
			i = new Intent(c, WhiteboardWidget3x2.class);
		} else if(wsize == 33) {
			i = new Intent(c, WhiteboardWidget3x3.class);
		} else if(wsize == 41) {
			i = new Intent(c, WhiteboardWidget4x1.class);
		} else if(wsize == 42) {
			i = new Intent(c, WhiteboardWidget4x2.class);
		} else if(wsize == 43) {
			i = new Intent(c, WhiteboardWidget4x3.class);
		} else if(wsize == 44) {
			i = new Intent(c, WhiteboardWidget4x4.class);
		} else if(wsize == 55) {
			i = new Intent(c, WhiteboardWidget5x5.class);
		} else {
			i = new Intent(c, WidgetList.class);
		}
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		i.setAction("com.pelritix.whiteboardpro.HIDE_WIDGET");
		c.sendBroadcast(i);
	}
	
	//get widget dimensions
	public static int[] getDimensions(int wsize, int w, int h) {
		int width = w;
		int height = h;
		
		if(wsize == 11) {
			width = width / 4;
			height = height / 4;
		} if(wsize == 12) {
			width = width / 4;
			height = height / 2;
		} if(wsize == 14) {
			width = width / 4;
		} if(wsize == 21) {
			// For rotated sizes the scale is width/height: with 720x1280 it is 0.5625, giving
			// 405x720, swapped to 720x405 and halved to 360x202.
			float scale = (float) width / height;
			width = (int) (width * scale);
			height = (int) (height * scale);
			int temp = width;
			width = height;
			height = temp;
			width = width / 2;
			height = height / 2;
		} if(wsize == 22) {
			width = width / 2;
			height = (int) (height / 2.5);
		} if(wsize == 23) {
			width = width / 2;
			height = height * 3 / 4;
		} if(wsize == 24) {
			width = width / 2;
		} if(wsize == 31) {
			float scale = (float) width / height;
			width = (int) (width * scale);
			height = (int) (height * scale);
			int temp = width;
			width = height;
			height = temp;
			width = width * 3 / 4;
			height = height / 2;
		} if(wsize == 32) {
			float scale = (float) width / height;
			width = (int) (width * scale);
			height = (int) (height * scale);
			int temp = width;
			width = height;
			height = temp;
			width = width * 2 / 4;
		} if(wsize == 33) {
			width = width * 3 / 4;
			height = height * 3 / 4;
		} if(wsize == 41) {
			float scale = (float) width / height;
			width = (int) (width * scale);
			height = (int) (height * scale);
			int temp = width;
			width = height;
			height = temp;
			height = height / 2;
		} if(wsize == 42) {
			float scale = (float) width / height;
			width = (int) (width * scale);
			height = (int) (height * scale);
			int temp = width;
			// Here the swap also takes three quarters of the scaled height as the new width.
			width = height * 3 / 4;
			height = temp;
		} if(wsize == 43) {
			height = height * 1 / 2;
		} else {
			height = height * 3 / 4;
		}
		
		return new int[]{width, height};
	}
	
	//check if a widget exists
	public static boolean widgetExists(Context c, int wid) {
		AppWidgetManager am = AppWidgetManager.getInstance(c);
		

	    // getAppWidgetInfo gives null for an id that is not bound to a provider, which is the only
	    // false case.
	    if (am.getAppWidgetInfo(wid) == null) {
	            return false;
	    }
	    return true;
	}
	
	//make date string
	public static String getDateFromMillis(Context context, long time) {
	    Date date = new Date(time);
	    // Formats with the device's current date format settings, so the same millis can print
	    // differently per locale.
	    java.text.DateFormat f = android.text.format.DateFormat.getDateFormat(context);
	    return f.format(date);
	}

	
	//make time string
	public static String getTimeFromMillis(Context context, long time) {
	    Date date = new Date(time);
	    java.text.DateFormat f = android.text.format.DateFormat.getTimeFormat(context);
	    return f.format(date);
	}
	
	//show if the note is being globally edited
	public static void setGlobalEditNotification(Context c, int wid, int wsize, int globalBackground, int globalHide) {
		SharedPreferences settings = c.getSharedPreferences("WhiteboardPro", Context.MODE_PRIVATE);
		// The flag is read per widget, so each widget has its own notification and the else branch
		// cancels only that widget's one.
		boolean global = settings.getBoolean("GLOBAL_EDIT_" + wid, false);
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(ns);
		if(global == true) {
			int icon;
			long when;
			if(globalHide == 0) {
				icon = R.drawable.global_edit_notification;
				when = 0;
			} else {
				icon = R.drawable.drawer_hide;
				// When hiding, the timestamp is set 86400000 ms (one day) ahead of now; otherwise
				// it is 0.
				when = System.currentTimeMillis() + (86400000);
			}
			CharSequence tickerText = c.getString(R.string.global_edit);
			Notification notification = new Notification(icon, tickerText, when);
			// Ongoing, so the user cannot swipe it away; it goes only through the cancel below.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			Intent i;
			// A globalBackground of 0 opens the transparent editor, any other value the normal
			// one.
			if(globalBackground == 0) {
				i = new Intent(c, WhiteboardEditTrans.class);
			} else {
				i = new Intent(c, WhiteboardEdit.class);
			}
			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
			i.putExtra("com.pelritix.whiteboardpro.wsize", wsize);
			i.putExtra("com.pelritix.whiteboardpro.launching", true);
			i.putExtra("com.pelritix.whiteboardpro.globalEdit", true);
			CharSequence contentTitle = c.getString(R.string.app_name);
			CharSequence contentText = c.getString(R.string.global_edit);
			// The widget id is the request code, so each widget gets its own PendingIntent, and
			// FLAG_UPDATE_CURRENT refreshes its extras when the notification is posted again.
			PendingIntent contentIntent = PendingIntent.getActivity(c, wid, i, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(c, contentTitle, contentText, contentIntent);
			// The id wid + 2 must match the cancel call below or the old notification stays up.
			mNotificationManager.notify(wid + 2, notification);
		} else {
			mNotificationManager.cancel(wid + 2);
		}
	}
	
	public static void getPortraitDimensions(Context c) {
		SharedPreferences settings = c.getSharedPreferences("WhiteboardPro", Context.MODE_PRIVATE);
		int width = settings.getInt("Width", 0);
		int height = settings.getInt("Height", 0);
		
		// Width or Height missing (read as 0) starts GetDimensions; nothing is returned, and the
		// caller only gets the values later from preferences.
		if(width == 0 || height == 0) {
			Intent i = new Intent(c, GetDimensions.class);
			c.startActivity(i);
		}
	}
	
	public static int[][] getAllWids(Context c) {
		WhiteboardDb dbHelper = new WhiteboardDb(c);
    	dbHelper.open();
    	Cursor mCursor = dbHelper.fetchAllNotes();
    	int counter = mCursor.getCount();
    	// One row per note, holding [wid, wsize]; an empty cursor yields a zero-length array
    	// because isAfterLast is true at once.
    	int[][] wids = new int[counter][2];
    	counter = 0;
    	mCursor.moveToFirst();
        while (mCursor.isAfterLast() == false) {
            // Column indexes are looked up by name on every row, and getColumnIndexOrThrow throws
            // if a column is absent.
            wids[counter][0] = mCursor.getInt(mCursor.getColumnIndexOrThrow("wid"));
            wids[counter][1] = mCursor.getInt(mCursor.getColumnIndexOrThrow("wsize"));
            mCursor.moveToNext();
            counter = counter + 1;
        }
        // Both the cursor and the database helper are closed before returning, so the array holds
        // copies that stay usable.
        mCursor.close();
        dbHelper.close();
        return wids;
	}
	
	public static boolean isXLargeScreen(Context c) {
		//check if the device has an extra large screen
		SharedPreferences settings = c.getSharedPreferences("WhiteboardPro", Context.MODE_PRIVATE);
		int width = settings.getInt("Width", 0);
		int height = settings.getInt("Height", 0);
		// Uses the stored Width/Height; if they were never saved both read 0 and the result is
		// false.
		if(width > 720 || height > 960) {
			return true;
		}
		return false;
	}
	
	public static void hideKeyboard(Context c, IBinder i) {
	    InputMethodManager imm = (InputMethodManager) c.getSystemService(
	    	      Context.INPUT_METHOD_SERVICE);
    	// The token is the window binder of a view in the window whose keyboard is to be hidden;
    	// flags 0 means no extra conditions.
    	imm.hideSoftInputFromWindow(i, 0);
	}
	
	public static int getBlackOrWhite(int bkg) {
		int r;
		int g;
		int b;
		int max = 150;
		r = Color.red(bkg);
		g = Color.green(bkg);
		b = Color.blue(bkg);
		// White is chosen only when all three channels are at most 150: (128,128,128) gives white,
		// while (200,50,50) gives black because red is above 150.
		if(r <= max && g <= max && b <= max) {
			return Color.WHITE;
		}
		return Color.BLACK;
	}
	
	public static String getTextFromFile(File f) {
		String note = "";
		File tempFile = new File(f.getPath());
		FileInputStream reader = null;
		try {
			reader = new FileInputStream(tempFile);
			FileChannel fc = reader.getChannel();
			// Maps the whole file read-only and decodes it with the platform default charset in
			// one step.
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
			note = Charset.defaultCharset().decode(bb).toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Close stream
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// On any open or read failure the trace is printed and the empty string is returned, so
		// callers cannot tell a failed read from an empty file.
		return note;
	}
	
	public static int getWIDtoUse(Context c, int wid) {
		SharedPreferences settings = c.getSharedPreferences("WhiteboardPro", 0);
		int link_wid = settings.getInt("LINK_WID_" + wid, -1);
		int link_wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
		boolean primary = settings.getBoolean("LINK_PRIMARY_" + wid, false);
		// A linked widget is redirected to its partner only when a link id (0 or above) and a
		// non-zero link size are both stored and this widget is not marked primary; otherwise its
		// own id is used.
		if(link_wid > -1 && link_wsize != 0 && !primary) {
			return link_wid;
		}
		return wid;
	}
	
	public static int getLinkWID(Context c, int wid) {
		SharedPreferences settings = c.getSharedPreferences("WhiteboardPro", 0);
		// Returns -1 when no link is stored, without checking the link size or primary flag that
		// getWIDtoUse also checks.
		int link_wid = settings.getInt("LINK_WID_" + wid, -1);
		return link_wid;
	}
}
