/*
 * Handles a fired whiteboard alarm broadcast. It clears the stored alarm of the alarmed item, and
 * if that item still exists it posts notification wid + 1, which opens AlarmNote with the same
 * extras. Persistent alarms also start AlarmNote at once and make the notification insistent.
 * After refreshing the widgets, it acquires a full wake lock that a background thread releases
 * through handler ten seconds later.
 */
package com.pelritix.whiteboardpro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;

public class AlarmReceiver extends BroadcastReceiver {

	Context context;
	final String TAG = "AlarmReceiver";
	/**
	 * Kept as a field so handler can release it; it is set in onReceive before the release thread
	 * starts.
	 */
	PowerManager.WakeLock wakeLock;
	int wid;
	int wsize;

	/**
	 * Bound to the looper of the thread that constructs the receiver; its one message releases
	 * wakeLock.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			wakeLock.release();
			Log.w(TAG, "WAKE_LOCK released");
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
	    Bundle extras = intent.getExtras();
	    wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    wsize = extras.getInt("com.pelritix.whiteboardpro.wsize");
	    boolean persistent = extras.getBoolean("com.pelritix.whiteboardpro.persistent");
	    boolean vibrateOnly = extras.getBoolean("com.pelritix.whiteboardpro.vibrateOnly");
	    int type = extras.getInt("com.pelritix.whiteboardpro.type");
	    int id = extras.getInt("com.pelritix.whiteboardpro.id");
	    String filename = extras.getString("com.pelritix.whiteboardpro.filename");
	    
		if (wid != AppWidgetManager.INVALID_APPWIDGET_ID) {	
			// erase the alarm in database
			File newFile = null;
			WhiteboardDb db = new WhiteboardDb(context);
			db.open();
			// Set when the alarmed item is gone: no text or marker row, no audio file, or no photo
			// directory; a set flag skips the notification entirely.
			boolean FLAG = false;
			if (type == 0) {
				// An empty string clears the board's alarm; type 0 has no existence check.
				db.updateAlarm(wid, "");
			} else if (type == 1) {
				Cursor c = db.fetchText(id);
				if (c.getCount() == 0) {
					FLAG = true;
				}
				c.close();
				db.updateTextAlarm(id, "");
			} else if (type == 2) {
				Cursor c = db.fetchMarker(id);
				if (c.getCount() == 0) {
					FLAG = true;
				}
				c.close();
				db.updateMarkerAlarm(id, "");
			} else if (type == 3) {
				// The File returned here is checked for existence, and its name replaces the
				// filename extra so AlarmNote opens it.
				newFile = WhiteboardRecordFragment.setAudioAlarm(new File(
						WhiteboardUtils.getRecordDir(), filename),
						"");
				if (!newFile.exists()) {
					FLAG = true;
				}
			} else if (type == 4) {
				newFile = WhiteboardPhotoFragment.setPhotoAlarm(
						new File(WhiteboardUtils.getPhotoDir(), filename),
						"");
				if (!newFile.isDirectory()) {
					FLAG = true;
				}
			}
			db.close();
			
			// if the alarmed item no longer exists, skip launching
			if (!FLAG) {

				// setup notification creation
				Intent alarmIntent = new Intent(context, AlarmNote.class);
				// All incoming extras are copied first, so the filename override below wins.
				alarmIntent.putExtras(extras);
				if (newFile != null) {
					alarmIntent.putExtra("com.pelritix.whiteboardpro.filename",
							newFile.getName());
				}
				alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager) context
						.getSystemService(ns);

				// notification specifics
				int icon = R.drawable.alarm_notification;
				long when = System.currentTimeMillis();
				Notification notification = new Notification(icon,
						context.getString(R.string.whiteboard_alarm), when);
				if (!vibrateOnly) {
					// Vibrate-only drops the default sound but keeps vibration and lights.
					notification.defaults |= Notification.DEFAULT_SOUND;
				}
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				notification.defaults |= Notification.DEFAULT_LIGHTS;
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				if (persistent) {
					// FLAG_INSISTENT repeats the sound until the notification is cancelled or the
					// shade is opened.
					notification.flags |= Notification.FLAG_INSISTENT;
					
					// actually fire the full screen intent for persistent alarm
					context.startActivity(alarmIntent);
				}
				CharSequence contentTitle = context
						.getString(R.string.whiteboard_alarm);
				// Keyed by the widget id, like the notification, with the extras of the board's latest
				// alarm. FLAG_ONE_SHOT lets the tap intent be used only once.
				PendingIntent contentIntent = PendingIntent.getActivity(context,
						wid, alarmIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
				// The notification is posted under id wid + 1, the id AlarmNote.cancelNotification
				// cancels.
				notification.setLatestEventInfo(context, contentTitle,
						"", contentIntent);

				// set the notification
				mNotificationManager.notify(wid
						+ 1, notification);

				// refresh the widgets
				WhiteboardUtils.updateWidgets(context, wid, wsize);

				// set wakelock
				PowerManager pm = (PowerManager) context
						.getSystemService(Context.POWER_SERVICE);
				Log.w(TAG, "Screen off. Acquiring WAKE_LOCK");
				wakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP),
						TAG);
				// A new thread sleeps 10000 ms and then messages handler, so the screen stays on
				// for about ten seconds.
				wakeLock.acquire();
				Log.w(TAG, "WAKE_LOCK acquired");
				// start a new thread to keep the wakelock for 10 seconds
				new Thread() {
					@Override
					public void run() {
						try {
							sleep(10000);
						} catch (Exception ignore) {
						}
						handler.sendEmptyMessage(0);
					}
				}.start();
			}
		}
	}
}
