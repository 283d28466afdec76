/*
 * Appends dictated text to one stored text note of a whiteboard widget. onCreate finds the note
 * through the widget's TEXT_SELECT_ preference and loads its name and body. It then starts speech
 * recognition if any installed activity handles it, or opens a store page if none does.
 * onActivityResult appends the top match and saves it through noteToFile. It then refreshes the
 * widget, or notifies the list widget by broadcast, refreshes any linked widget, and finishes.
 */
package com.pelritix.whiteboardpro;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import com.pelritix.whiteboardpro.widgets.WidgetList;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VoiceRecognition extends Activity {

	WhiteboardDb db;

	/**
	 * wid is the widget being edited and wsize is passed along to widget refreshes; wid_use
	 * selects which texts are exported and names the export file; tid is the row id of the text
	 * being appended to.
	 */
	private int wid, wid_use, wsize, tid;

	private boolean listWidget = false;

	private String name = "", note = "";

	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		wid_use = extras.getInt("com.pelritix.whiteboardpro.wid_use", 0);
		wsize = extras.getInt("com.pelritix.whiteboardpro.wsize");
		listWidget = extras.getBoolean("com.pelritix.whiteboardpro.listWidget");

		SharedPreferences settings = getSharedPreferences(
				"WhiteboardPro", 0);
		// Defaults to 0 when this widget has no stored text selection.
		tid = settings.getInt("TEXT_SELECT_" + wid, 0);
		db = new WhiteboardDb(this);
		db.open();
		Cursor c = db.fetchText(tid);
		// With no matching text row, the user sees an error, the widget is redrawn and the
		// activity ends without recording.
		if (c.getCount() == 0) {
			Toast.makeText(
					this,
					"Error V - Report to developer if continues.",
					Toast.LENGTH_LONG).show();
			WhiteboardUtils.updateWidgets(this, wid, wsize);
			finish();
		} else {
			name = c.getString(c.getColumnIndexOrThrow("name"));
			note = c.getString(c.getColumnIndexOrThrow("body"));
			c.close();
			db.close();

			PackageManager pm = getPackageManager();
			List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
					RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
			// Recognition starts only when at least one activity can handle the speech intent.
			if (activities.size() != 0) {
				startVoiceRecognitionActivity();
			} else {
				Toast.makeText(this, "Download 'Voice Search' in Market",
						Toast.LENGTH_LONG).show();

				Intent market = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://market.android.com/details?id=com.google.android.voicesearch"));
				startActivity(market);
			}
		}
	}

	/**
	 * Fire an intent to start the voice recognition activity.
	 */
	private void startVoiceRecognitionActivity() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, R.string.speak_note);
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}

	/**
	 * Handle the results from the recognition activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			// Append the best match to the note
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			String vnote = matches.get(0).trim();
			// The newline is added only to a non-empty note, so an empty note becomes just the
			// match; for example, note "milk" plus a spoken " eggs " gives "milk\neggs".
			if (note.length() > 0)
				note += "\n";
			note += vnote;
			noteToFile();
			// A list widget receives the new name and note in a VOICE_UPDATE broadcast to
			// WidgetList; any other widget is redrawn directly.
			if (listWidget) {
				Intent i = new Intent(this, WidgetList.class);
				i.putExtra("appWidgetId", wid);
				i.putExtra("com.pelritix.whiteboardpro.tid", tid);
				i.putExtra("com.pelritix.whiteboardpro.name", name);
				i.putExtra("com.pelritix.whiteboardpro.note", note);
				i.setAction("com.pelritix.whiteboardpro.VOICE_UPDATE");
				sendBroadcast(i);
			} else {
				// App/Widget
				WhiteboardUtils.updateWidgets(this, wid, wsize);
			}

			// Linked widget
			SharedPreferences settings = getSharedPreferences(
					"WhiteboardPro", 0);
			int link_wid = settings.getInt("LINK_WID_" + wid, -1);
			int link_wsize = settings
					.getInt("LINK_WSIZE_" + wid, 0);
			// A linked widget exists only when both link preferences were stored; it is given this
			// widget's text and marker selection and is then redrawn.
			if (link_wid > -1 && link_wsize != 0) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("TEXT_SELECT_" + link_wid, tid);
				editor.putInt("MARKER_SELECT_" + link_wid,
						settings.getInt("MARKER_SELECT_" + wid, 0));
				editor.commit();
				WhiteboardUtils.updateWidgets(this, link_wid, link_wsize);
			}
		}
		// The activity finishes whatever the result, including a cancelled recognition.
		finish();
	}

	private void noteToFile() {
		db.open();
		db.updateTextNote(tid, note, System.currentTimeMillis());
		// The database is updated first, with the current time; the file export runs only when
		// external storage is reported available.
		if (!WhiteboardUtils.getExternalState()) {
			db.close();
		} else {
			String file = "Note-" + wid_use + ".txt";
			WhiteboardUtils.deleteExternalFile(file);

			String full = "";
			Cursor c = db.fetchAllText(wid_use);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				full += "- - - - - BEGIN " + c.getString(c.getColumnIndexOrThrow("name")) + " - - - - -\n\n";
				full += c.getString(c.getColumnIndexOrThrow("body"));
				full += "\n\n- - - - - END " + c.getString(c.getColumnIndexOrThrow("name")) + " - - - - -\n\n";
				c.moveToNext();
			}
			c.close();

			File n = new File(WhiteboardUtils.getExternalDir(), file);
			try {
				FileWriter f = new FileWriter(n);
				f.write(full);
				f.flush();
				f.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			db.close();
		}
	}
}
