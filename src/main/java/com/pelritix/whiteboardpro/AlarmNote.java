/*
 * Shows the whiteboard alarm screen. The intent extras carry the widget id, the alarmed item's
 * type code, and its row id or file name. onCreate reads the board's colours and text style from
 * the database and styles the views. It then dispatches on the type code: 0 loads every text,
 * marker, audio and photo item of the board into a sorted list browsed with wrapping arrows, while
 * 1 to 4 show one item. Either way the item is shown through setupText, setupMarker, setupAudio
 * and setupPhoto, each of which hides the other content areas and stops the record fragment.
 * Dismiss and edit both cancel notification wid + 1, and edit also opens the matching editor.
 */
package com.pelritix.whiteboardpro;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelritix.whiteboardpro.classic.WhiteboardPaintClassic;
import com.pelritix.whiteboardpro.classic.WhiteboardPaintClassicTrans;
import com.pelritix.whiteboardpro.classic.WhiteboardTextClassic;
import com.pelritix.whiteboardpro.classic.WhiteboardTextClassicTrans;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class AlarmNote extends FragmentActivity {

	private FrameLayout photo;
	private ImageView marker;
	private TextView tv;
	private TextView count;
	private TextView name;
	private int wid;
	private int wsize;
	private ArrayList<AlarmData> list;
	/**
	 * Static, so it is shared by every instance of this activity; it indexes list, and the arrow
	 * handlers keep it within 0 to LENGTH_LIST - 1.
	 */
	private static int CURRENT;
	/**
	 * Size of list once setupBoard has filled and sorted it; the wrap-around and the counter text
	 * depend on it.
	 */
	private static int LENGTH_LIST;
	private WhiteboardDb db;
	final String TAG = "AlarmNote";
	private String filename;
	/**
	 * Created while the activity is constructed on the UI thread, so runnables posted from
	 * decodeArray's worker thread run on the UI thread.
	 */
	final Handler mHandler = new Handler();
	private int orientation;
	/**
	 * From the note's preference column; in launch 0 selects the text classic editor, and the
	 * value's sign picks positive or negative pref codes.
	 */
	private int pref;
	/**
	 * From the homeScreenEdit column; 0 selects the editors without the Trans suffix in launch.
	 */
	private int homeEdit;

	// Create runnable for posting
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			// Touches views, so it must run on the UI thread; decodeArray reaches it only through
			// mHandler.
			updateUI();
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window win = getWindow();

		setContentView(R.layout.alarm_layout);

		// get display orientation
		orientation = this.getResources().getConfiguration().orientation;

		// get widget id
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// A missing id falls back to INVALID_APPWIDGET_ID, which the check below reports with a
		// toast before finishing.
		wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		wsize = extras.getInt("com.pelritix.whiteboardpro.wsize");
		boolean persistent = extras
				.getBoolean("com.pelritix.whiteboardpro.persistent");
		// Type codes as used below and in launch: 0 whole board, 1 text, 2 marker, 3 audio, 4
		// photo.
		int type = extras.getInt("com.pelritix.whiteboardpro.type");
		int id = extras.getInt("com.pelritix.whiteboardpro.id");
		filename = extras.getString("com.pelritix.whiteboardpro.filename");

		if (wid == AppWidgetManager.INVALID_APPWIDGET_ID) {
			Toast.makeText(this, "Whiteboard Alarm - Error", Toast.LENGTH_LONG)
					.show();
			finish();
		} else {
			// persistent widget, show on top of phone lock screen
			if (persistent) {
				// These flags let a persistent alarm show over the lock screen, turn the screen on
				// and keep it on while the note is displayed.
				win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

			// db is kept as a field; it is closed here once the board settings are read and
			// reopened by setupBoard, setupText and setupMarker.
			db = new WhiteboardDb(this);
			db.open();
			Cursor c = db.fetchNote(wid);
			int color = c.getInt(c.getColumnIndexOrThrow("color"));
			// A nonzero temp_text value swaps in temp_text_color for both the title and the body
			// text.
			if (c.getInt(c.getColumnIndexOrThrow("temp_text")) != 0) {
				color = c.getInt(c.getColumnIndexOrThrow("temp_text_color"));
			}
			int board = c.getInt(c.getColumnIndexOrThrow("bColor"));
			int style = c.getInt(c.getColumnIndexOrThrow("text_style"));
			int face = c.getInt(c.getColumnIndexOrThrow("typeface"));
			int align = c.getInt(c.getColumnIndexOrThrow("text_align"));
			pref = c.getInt(c
					.getColumnIndexOrThrow("preference"));
			homeEdit = c.getInt(c
					.getColumnIndexOrThrow("homeScreenEdit"));
			c.close();
			db.close();

			// adjust TextView based on user settings
			Typeface typeface;
			// Code 0 gives the default face, 1 monospace, and any other value serif; for example,
			// 2 gives SERIF.
			if (face == 0) {
				typeface = Typeface.DEFAULT;
			} else if (face == 1) {
				typeface = Typeface.MONOSPACE;
			} else {
				typeface = Typeface.SERIF;
			}

			int gravity;
			// Only align 0 centres the text; every other value left-aligns it.
			if (align == 0) {
				gravity = Gravity.CENTER;
			} else {
				gravity = Gravity.LEFT;
			}

			name = (TextView) findViewById(R.id.alarm_name);
			name.setTextColor(color);

			count = (TextView) findViewById(R.id.alarm_count);
			marker = (ImageView) findViewById(R.id.alarm_note_image);
			photo = (FrameLayout) findViewById(R.id.alarm_photo_container);
			tv = (TextView) findViewById(R.id.alarm_note_text);
			tv.setTextColor(color);
			// style is passed as Typeface style flags, such as Typeface.BOLD.
			tv.setTypeface(typeface, style);
			tv.setGravity(gravity);
			tv.setTextSize(18.0f);

			ImageView background = (ImageView) findViewById(R.id.alarm_note_background);
			background.setBackgroundColor(board);

			// setup the widget
			if (type == 0) {
				// A type outside 0 to 4 sets up nothing, leaving only the coloured background and
				// the two buttons.
				setupBoard();
			} else if (type == 1) {
				setupText(id);
			} else if (type == 2) {
				setupMarker(id);
			} else if (type == 3) {
				setupAudio(filename);
			} else if (type == 4) {
				setupPhoto(filename);
			}

			// dismiss button
			Button dismiss = (Button) findViewById(R.id.alarm_dismiss);
			dismiss.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cancelNotification();
					finish();
				}
			});

			// edit button
			Button edit = (Button) findViewById(R.id.alarm_edit);
			edit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cancelNotification();
					// type and id come from onCreate's locals; for type 0 launch reads the item
					// currently on screen instead.
					launch(type, id);
					finish();
				}
			});
		}
	}

	// cancel the alarm notification
	private void cancelNotification() {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		// wid + 1 must match the id AlarmReceiver passes to notify, or the alarm notification
		// stays in the status bar.
		mNotificationManager.cancel(wid + 1);
	}

	// launch the relevant whiteboard
	private void launch(int type, int id) {
		// The default layout picks WhiteboardEdit or its Trans variant by homeEdit alone. Classic
		// layout also splits on pref. For example, classic with homeEdit 1 and pref 2 opens
		// WhiteboardPaintClassicTrans.
		Intent intent = null;
		SharedPreferences settings = getSharedPreferences(
				"WhiteboardPro", Context.MODE_PRIVATE);
		// pick the edit screen by layout style and home screen edit setting
		boolean classic = settings.getBoolean(
				"EDIT_MODE_LAYOUT", false);
		if (!classic) {
			if (homeEdit == 0) {
				intent = new Intent(this, WhiteboardEdit.class);
			} else {
				intent = new Intent(this, WhiteboardEditTrans.class);
			}
		} else {
			if (homeEdit == 0) {
				if (pref == 0) {
					intent = new Intent(this, WhiteboardTextClassic.class);
				} else {
					intent = new Intent(this, WhiteboardPaintClassic.class);
				}
			} else {
				if (pref == 0) {
					intent = new Intent(this, WhiteboardTextClassicTrans.class);
				} else {
					intent = new Intent(this,
							WhiteboardPaintClassicTrans.class);
				}
			}
		}

		// based on user preference of the widget, correctly select
		// the note
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		intent.putExtra("com.pelritix.whiteboardpro.wsize", wsize);
		// Selections go to SharedPreferences under TEXT_SELECT_<wid> or MARKER_SELECT_<wid>. Audio
		// and photo items write no key, and a photo sends its directory name as an extra instead.
		SharedPreferences.Editor editor = settings.edit();
		// For the whole board, the item at CURRENT decides what opens. With an empty list, no
		// selection or pref extra is added. The pref extra is 1 to 4 when pref > 0 and negated
		// otherwise; a marker with pref 0 sends -2.
		if (type == 0 && !list.isEmpty()) {
			AlarmData ad = list.get(CURRENT);

			if (ad.text != null) {
				editor.putInt("TEXT_SELECT_" + wid, ad.id);
				intent.putExtra(
						"com.pelritix.whiteboardpro.pref",
						(pref > 0) ? 1 : -1);
			} else if (ad.marker != null) {
				editor.putInt("MARKER_SELECT_" + wid, ad.id);
				intent.putExtra(
						"com.pelritix.whiteboardpro.pref",
						(pref > 0) ? 2 : -2);
			} else if (ad.audio != null) {
				intent.putExtra(
						"com.pelritix.whiteboardpro.pref",
						(pref > 0) ? 3 : -3);
			} else if (ad.photo != null) {
				intent.putExtra(
						"com.pelritix.whiteboardpro.pref",
						(pref > 0) ? 4 : -4);
				intent.putExtra("com.pelritix.whiteboardpro.directory", ad.photo.getName());
			}
		} else if (type == 1) {
			editor.putInt("TEXT_SELECT_" + wid, id);
			intent.putExtra(
					"com.pelritix.whiteboardpro.pref",
					(pref > 0) ? 1 : -1);
		} else if (type == 2) {
			editor.putInt("MARKER_SELECT_" + wid, id);
			intent.putExtra(
					"com.pelritix.whiteboardpro.pref",
					(pref > 0) ? 2 : -2);
		} else if (type == 3) {
			intent.putExtra(
					"com.pelritix.whiteboardpro.pref",
					(pref > 0) ? 3 : -3);
		} else if (type == 4) {
			intent.putExtra(
					"com.pelritix.whiteboardpro.pref",
					(pref > 0) ? 4 : -4);
			intent.putExtra("com.pelritix.whiteboardpro.directory", filename);
		}

		// commit writes synchronously, so the selection is stored before the editor starts and
		// reads it.
		editor.commit();
		// An editor already in the task is brought to the front rather than a second copy being
		// stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	/**
	 * Decodes a marker blob on a new thread, rotates it -90 degrees in landscape, stores it in b
	 * and posts mUpdateResults so the UI thread shows it.
	 */
	protected void decodeArray(final byte[] bytes) {
		Thread t = new Thread() {
			public void run() {
				// load bitmap
				b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

				Matrix matrix = new Matrix();
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					matrix.preRotate(-90.0f);
				}

				// In portrait the matrix is identity, so this makes a plain copy; in landscape it
				// makes a rotated copy with filtering on.
				b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(),
						matrix, true);

				// hand the decoded bitmap to the UI thread
				mHandler.post(mUpdateResults);
			}
		};
		t.start();
	}

	/**
	 * Written by decodeArray's worker thread and read by updateUI after the post arrives.
	 */
	private Bitmap b;

	private void updateUI() {
		marker.setImageBitmap(b);
		marker.setVisibility(View.VISIBLE);
	}

	// setup the board fully
	private void setupBoard() {
		// Each call rebuilds the list and restarts at the first item.
		list = new ArrayList<AlarmData>();
		CURRENT = 0;

		// fetch data from database
		db.open();
		// Text rows are added first, then marker rows; both keep their database _id so setupText
		// and setupMarker can refetch them.
		Cursor ct = db.fetchAllText(wid);
		ct.moveToFirst();
		while (!ct.isAfterLast()) {
			list.add(new AlarmData(
					ct.getString(ct.getColumnIndexOrThrow("name")),
					ct.getString(ct.getColumnIndexOrThrow("body")),
					null, null, null, ct.getInt(ct.getColumnIndexOrThrow("_id"))));
			ct.moveToNext();
		}
		ct.close();

		Cursor cm = db.fetchAllMarker(wid);
		cm.moveToFirst();
		while (!cm.isAfterLast()) {
			list.add(new AlarmData(cm.getString(cm
					.getColumnIndexOrThrow("name")), null, cm
					.getBlob(cm.getColumnIndexOrThrow("mblob")),
					null, null,
					cm.getInt(cm.getColumnIndexOrThrow("_id"))));
			cm.moveToNext();
		}
		cm.close();

		db.close();

		// find all audio files
		File[] files = WhiteboardRecordFragment.getAudioFiles(wid);
		// File-based items get id -1; toggle passes only the file or directory name on to
		// setupAudio and setupPhoto.
		for (int i = 0; i < files.length; i++) {
			list.add(new AlarmData(WhiteboardRecordFragment.getAudioName(files[i].getName()),
					null, null, files[i], null, -1));
		}

		// find all photos
		File[] photos = WhiteboardPhotoFragment.getPhotoDirs(wid);
		for (int i = 0; i < photos.length; i++) {
			list.add(new AlarmData(WhiteboardPhotoFragment.getPhotoName(photos[i].getName()),
					null, null, null, photos[i], -1));
		}

		// Sorting after all four sources are added orders items by AlarmData's ordering, so item
		// kinds can be interleaved.
		Collections.sort(list);
		LENGTH_LIST = list.size();

		// add arrows for multiple files
		ImageView left = (ImageView) findViewById(R.id.alarm_marker_left);
		ImageView right = (ImageView) findViewById(R.id.alarm_marker_right);
		// The arrows appear only for two or more items; the counter is shown even for a single
		// item ("1/1").
		if (LENGTH_LIST > 1) {
			left.setVisibility(View.VISIBLE);
			right.setVisibility(View.VISIBLE);
		}
		count.setVisibility(View.VISIBLE);
		// increment/decrement CURRENT accordingly to move through
		// files
		left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Wraps at both ends: with LENGTH_LIST 3, left from 0 goes to 2 and right from 2
				// goes to 0.
				if (CURRENT == 0) {
					CURRENT = LENGTH_LIST - 1;
				} else {
					CURRENT--;
				}
				toggle();
			}
		});

		right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (CURRENT == LENGTH_LIST - 1) {
					CURRENT = 0;
				} else {
					CURRENT++;
				}
				toggle();
			}
		});

		// show first file
		if (LENGTH_LIST != 0) {
			// With no items nothing is shown and list stays empty, which launch checks before
			// reading list.get(CURRENT).
			toggle();
		}
	}

	// based on the current file, setup the data
	private void toggle() {
		// The first non-null of text, marker, audio and photo, checked in that order, decides how
		// the item is shown.
		AlarmData ad = list.get(CURRENT);
		if (ad.text != null) {
			setupText(ad.id);
		} else if (ad.marker != null) {
			setupMarker(ad.id);
		} else if (ad.audio != null) {
			setupAudio(ad.audio.getName());
		} else if (ad.photo != null) {
			setupPhoto(ad.photo.getName());
		}
		// The counter is 1-based; CURRENT 0 of 3 items reads "1/3".
		count.setText("" + (CURRENT + 1) + "/" + LENGTH_LIST);
	}

	// show a text file
	private void setupText(int id) {
		tv.setVisibility(View.VISIBLE);
		marker.setVisibility(View.GONE);

		// The record fragment is told to stop before its container is hidden.
		WhiteboardRecordFragment wrf = (WhiteboardRecordFragment) getSupportFragmentManager()
				.findFragmentById(R.id.record_fragment);
		if (wrf != null) {
			wrf.stopping();
		}
		findViewById(R.id.record_fragment).setVisibility(View.GONE);

		photo.setVisibility(View.GONE);

		db.open();
		Cursor ct = db.fetchText(id);
		ct.moveToFirst();
		name.setText(ct.getString(ct.getColumnIndexOrThrow("name")));
		tv.setText(ct.getString(ct.getColumnIndexOrThrow("body")));
		ct.close();
		db.close();
	}

	// show a marker file
	private void setupMarker(int id) {
		tv.setVisibility(View.GONE);

		WhiteboardRecordFragment wrf = (WhiteboardRecordFragment) getSupportFragmentManager()
				.findFragmentById(R.id.record_fragment);
		if (wrf != null) {
			wrf.stopping();
		}
		findViewById(R.id.record_fragment).setVisibility(View.GONE);

		photo.setVisibility(View.GONE);

		db.open();
		Cursor cm = db.fetchMarker(id);
		name.setText(cm.getString(cm
				.getColumnIndexOrThrow("name")));
		// The new image appears only after decodeArray's post reaches updateUI; until then the
		// marker view keeps whatever it showed before.
		decodeArray(cm.getBlob(cm.getColumnIndexOrThrow("mblob")));
		cm.close();
		db.close();
	}

	// show an audio file
	private void setupAudio(String filename) {
		tv.setVisibility(View.GONE);
		marker.setVisibility(View.GONE);

		findViewById(R.id.record_fragment).setVisibility(View.VISIBLE);

		photo.setVisibility(View.GONE);

		// Any existing record fragment is stopped before being replaced by one built for the new
		// file name.
		WhiteboardRecordFragment wrf = (WhiteboardRecordFragment) getSupportFragmentManager()
				.findFragmentById(R.id.record_fragment);
		if (wrf != null) {
			wrf.stopping();
		}

		// load a new audio fragment to play the audio file
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		WhiteboardRecordFragment audioFrag = new WhiteboardRecordFragment();
		Bundle bundle = new Bundle();
		bundle.putString("com.pelritix.whiteboardpro.filename", filename);
		audioFrag.setArguments(bundle);
		fragmentTransaction.replace(R.id.record_fragment, audioFrag);
		// Each replacement is put on the back stack, so Back pops earlier fragments before leaving
		// the activity.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();

		name.setText(WhiteboardRecordFragment.getAudioName(filename));
	}

	// show a photo file
	private void setupPhoto(String directory) {
		tv.setVisibility(View.GONE);
		marker.setVisibility(View.GONE);

		WhiteboardRecordFragment wrf = (WhiteboardRecordFragment) getSupportFragmentManager()
				.findFragmentById(R.id.record_fragment);
		if (wrf != null) {
			wrf.stopping();
		}
		findViewById(R.id.record_fragment).setVisibility(View.GONE);

		photo.setVisibility(View.VISIBLE);

		// correctly display photo
		ImageView image = (ImageView) findViewById(R.id.alarm_photo);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The photo is photo_widget.jpeg inside the item's directory under getPhotoDir, and the
		// points image from getPhotoWidgetPoints for the same directory goes in the same
		// container; both use FIT_CENTER.
		image.setImageURI(Uri.fromFile(new File(WhiteboardUtils
				.getPhotoDir(), directory + "/photo_widget.jpeg")));

		ImageView points = (ImageView) findViewById(R.id.alarm_photo_points);
		points.setScaleType(ImageView.ScaleType.FIT_CENTER);
		points.setImageURI(Uri.fromFile(WhiteboardPhotoFragment
				.getPhotoWidgetPoints(new File(WhiteboardUtils.getPhotoDir(),
						directory))));
	}
}
