/*
 * Plays one recorded audio file for a widget list item. When playback completes, it broadcasts a
 * stop action to WidgetList carrying the same widget id, name and file name. A single MediaPlayer
 * lives from onCreate to onDestroy. The static wid is 0 after creation, the requested widget id
 * after each start, and -1 after destroy.
 */
package com.pelritix.whiteboardpro.widgets;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.IBinder;
import android.util.Log;

import com.pelritix.whiteboardpro.WhiteboardUtils;

import java.io.File;
import java.io.IOException;

public class WidgetListAudioService extends Service {
	private MediaPlayer AUDIO_PLAYER;
	private String name, audio;
	/**
	 * Static, so other classes can read which widget is playing without binding to the service.
	 */
	public static int wid;

	public void onCreate() {
		AUDIO_PLAYER = new MediaPlayer();
		wid = 0;
	}

	public void onDestroy() {
		AUDIO_PLAYER.stop();
		AUDIO_PLAYER.release();
		wid = -1;
	}

	@Override
	public void onStart(Intent intent, int startid) {
		// Each start reuses one player, which is reset before the new source is set; a failure
		// to load is logged and playback is skipped.
		wid = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		name = intent.getStringExtra(WidgetList.NAME_ID);
		audio = intent.getStringExtra(WidgetList.AUDIO_ID);

		Log.w("onStart", wid + "-" + name + "-" + audio);

		try {
			AUDIO_PLAYER.reset();
			// The audio extra is a bare file name, resolved inside the record directory.
			AUDIO_PLAYER.setDataSource(new File(WhiteboardUtils.getRecordDir(), audio).getAbsolutePath());
			AUDIO_PLAYER.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		AUDIO_PLAYER.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Sends the stop action so the widget can change its display once playback ends.
				updateAudio();
			}
		});
		// Runs only once prepare has succeeded.
		AUDIO_PLAYER.start();
	}

	private void updateAudio() {
		Intent in = new Intent(this, WidgetList.class);
		in.setAction(WidgetList.STOP_ACTION);
		in.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		in.putExtra(WidgetList.NAME_ID, name);
		in.putExtra(WidgetList.AUDIO_ID, audio);
		sendBroadcast(in);
	}

	/**
	 * Returning null makes the service start-only; clients cannot bind to it.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}
}
