/*
 * Lists everything on one whiteboard that can carry an alarm: the board itself, its texts,
 * markers, recorded audio and photos. It lets the user set or cancel an alarm on each one.
 * populate builds the rows from the database and the audio and photo files, decoding each stored
 * alarm string, and runs again after every change. Tapping a row without an alarm leads through a
 * date picker, a time picker and a confirm dialog that picks once or persistent and vibrate-only;
 * setAlarm then stores the alarm and schedules a one-shot broadcast to AlarmReceiver. Tapping a
 * row that has an alarm asks to cancel it; cancelAlarm rebuilds the matching PendingIntent,
 * cancels it and clears the stored alarm.
 */
package com.pelritix.whiteboardpro;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class WhiteboardAlarm extends ListActivity {

	private int wid, wsize, boardColor;

	private WhiteboardDb db;

	/**
	 * SELECTED indexes list for the row the dialogs act on; year to minute hold the picked date
	 * and time; persistent and vibrate hold the confirm dialog's choices and are written into the
	 * stored alarm string.
	 */
	private int SELECTED, year, month, day, hour, minute;
	private boolean persistent, vibrate;

	public static final int TIME_DIALOG_ID = 0;
	public static final int DATE_DIALOG_ID = 1;
	public static final int SET_DIALOG_ID = 2;
	public static final int CANCEL_DIALOG_ID = 3;

	private DatePickerDialog.OnDateSetListener mDateSetListener =
		new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int y, int m, int d) {
				year = y;
				month = m;
				day = d;
				// A picked date leads straight on to the time picker.
				showDialog(TIME_DIALOG_ID);
			}
		};

	private TimePickerDialog.OnTimeSetListener mTimeSetListener =
		new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int h, int m) {
				hour = h;
				minute = m;
				GregorianCalendar gc = new GregorianCalendar();
				gc.set(year, month, day, hour, minute);
				// a new confirm dialog shows this time, starting at once without vibrate
				removeDialog(SET_DIALOG_ID);
				persistent = vibrate = false;
				// A time at or before now is rejected with a message and no confirm dialog, so the
				// user must tap the row again.
				if (gc.getTimeInMillis() <= System.currentTimeMillis()) {
					Toast.makeText(WhiteboardAlarm.this, R.string.future_time,
							Toast.LENGTH_LONG).show();
				} else
					showDialog(SET_DIALOG_ID);
			}
		};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_set_layout);
		setTitle(R.string.alarm);

		db = new WhiteboardDb(this);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		wsize = extras.getInt("com.pelritix.whiteboardpro.wsize");
		boardColor = extras.getInt("com.pelritix.whiteboardpro.boardColor");

		populate();
	}

	/**
	 * The first entries of list match visual_list position by position, so a list click position
	 * indexes list directly; the board row is appended last, which makes list.size() - 1 the board
	 * row.
	 */
	List<AlarmRow> list; // actual work list
	List<AlarmRow> visual_list; // appears to user

	private void populate() {
		list = new ArrayList<AlarmRow>();
		visual_list = new ArrayList<AlarmRow>();
		// board
		LinearLayout general =
			(LinearLayout) findViewById(R.id.alarm_board);
		LinearLayout generalOn =
			(LinearLayout) findViewById(R.id.alarm_row_alarm_on);
		TextView generalAlarm =
			(TextView) findViewById(R.id.alarm_row_alarm);
		db.open();
		Cursor cn = db.fetchNote(wid);
		cn.moveToFirst();

		// Board (type 0)
		AlarmRow generalRow =
			new AlarmRow(0, -1,
					"Board Alarm", boardColor);

		// Each board row overwrites generalRow's alarm data, so with several rows the last one
		// wins; an empty alarm hides the board's alarm line.
		while (!cn.isAfterLast()) {
			String alarm =
				cn.getString(cn.getColumnIndexOrThrow("alarm"));
			if (alarm.length() > 0) {
				GregorianCalendar gc = new GregorianCalendar();

				generalRow.setUniqueAlarmId(getAlarmUniqueId(alarm));
				generalRow.setPersistent(getAlarmPersistent(alarm));
				generalRow.setVibrate(getAlarmVibrate(alarm));
				gc.setTimeInMillis(getAlarmTimeMillis(alarm));
				generalRow.setDate(gc);
				String output =
					getAlarmDisplay(gc.get(GregorianCalendar.YEAR),
						gc.get(GregorianCalendar.MONTH),
						gc.get(GregorianCalendar.DAY_OF_MONTH),
						gc.get(GregorianCalendar.HOUR_OF_DAY),
						gc.get(GregorianCalendar.MINUTE));
				generalOn.setVisibility(View.VISIBLE);
				generalAlarm.setText(output);
				generalRow.setAlarm(output);
			} else
				generalOn.setVisibility(View.GONE);
			cn.moveToNext();
		}
		cn.close();

		general.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selected(list.size() - 1);
			}
		});

		// Text (type 1), get all
		Cursor ct = db.fetchAllText(wid);
		ct.moveToFirst();
		while (!ct.isAfterLast()) {
			int id =
				ct.getInt(ct.getColumnIndexOrThrow("_id"));
			String alarm =
				ct.getString(ct.getColumnIndexOrThrow("alarm"));
			String name =
				ct.getString(ct.getColumnIndexOrThrow("name"));
			String note =
				ct.getString(ct.getColumnIndexOrThrow("body"));

			AlarmRow row =
				new AlarmRow(1, id, name, boardColor);

			// A note over 20 characters keeps its first 20 and gets " .." appended, so a
			// 25-character note shows 20 characters plus " ..". Newlines then become two spaces so
			// the preview stays on one line.
			if (note.length() > 20) {
				note = note.substring(0, 20);
				note += " ..";
			} else
				note = note.substring(0, note.length());
			note = note.replace("\n", "  ");
			row.setNote(note);

			if (alarm.length() > 0) {
				GregorianCalendar gc = new GregorianCalendar();

				row.setUniqueAlarmId(getAlarmUniqueId(alarm));
				row.setPersistent(getAlarmPersistent(alarm));
				row.setVibrate(getAlarmVibrate(alarm));
				gc.setTimeInMillis(getAlarmTimeMillis(alarm));
				row.setDate(gc);
				row.setAlarm(getAlarmDisplay(
						gc.get(GregorianCalendar.YEAR),
						gc.get(GregorianCalendar.MONTH),
						gc.get(GregorianCalendar.DAY_OF_MONTH),
						gc.get(GregorianCalendar.HOUR_OF_DAY),
						gc.get(GregorianCalendar.MINUTE)));
			}
			list.add(row);
			ct.moveToNext();
		}
		ct.close();

		// Marker (type 2), get all
		Cursor cm = db.fetchAllMarker(wid);
		cm.moveToFirst();
		while (!cm.isAfterLast()) {
			int id =
				cm.getInt(cm.getColumnIndexOrThrow("_id"));
			String alarm =
				cm.getString(cm.getColumnIndexOrThrow("alarm"));
			String name =
				cm.getString(cm.getColumnIndexOrThrow("name"));
			byte[] mblob =
				cm.getBlob(cm.getColumnIndexOrThrow("mblob"));

			AlarmRow row =
				new AlarmRow(2, id, name, boardColor);
			row.setBlob(mblob);

			if (alarm.length() > 0) {
				GregorianCalendar gc = new GregorianCalendar();

				row.setUniqueAlarmId(getAlarmUniqueId(alarm));
				row.setPersistent(getAlarmPersistent(alarm));
				row.setVibrate(getAlarmVibrate(alarm));
				gc.setTimeInMillis(getAlarmTimeMillis(alarm));
				row.setDate(gc);
				row.setAlarm(getAlarmDisplay(
						gc.get(GregorianCalendar.YEAR),
						gc.get(GregorianCalendar.MONTH),
						gc.get(GregorianCalendar.DAY_OF_MONTH),
						gc.get(GregorianCalendar.HOUR_OF_DAY),
						gc.get(GregorianCalendar.MINUTE)));
			}
			list.add(row);
			cm.moveToNext();
		}
		cm.close();

		// Audio (type 3)
		String audio_name, audio_alarm;
		AlarmRow row;
		// Audio and photo rows all use id 0 and are told apart by their file, whose name also goes
		// into the alarm action.
		File[] audio = WhiteboardRecordFragment.getAudioFiles(wid);
		for (int i = 0; i < audio.length; i++) {
			audio_name = audio[i].getName();
			audio_alarm = WhiteboardRecordFragment.getAudioAlarm(audio_name);

			row =
				new AlarmRow(3, 0,
					WhiteboardRecordFragment.getAudioName(audio_name),
						boardColor);
			// File
			row.setAudio(audio[i]);

			long time = WhiteboardRecordFragment.getAudioTime(audio_name);
			row.setNote(WhiteboardUtils.getDateFromMillis(this, time)
					+ "  " + WhiteboardUtils.getTimeFromMillis(this, time));

			if (audio_alarm.length() > 0) {
				GregorianCalendar gc = new GregorianCalendar();

				row.setUniqueAlarmId(getAlarmUniqueId(audio_alarm));
				row.setPersistent(getAlarmPersistent(audio_alarm));
				row.setVibrate(getAlarmVibrate(audio_alarm));
				gc.setTimeInMillis(getAlarmTimeMillis(audio_alarm));
				row.setDate(gc);
				row.setAlarm(getAlarmDisplay(
						gc.get(GregorianCalendar.YEAR),
						gc.get(GregorianCalendar.MONTH),
						gc.get(GregorianCalendar.DAY_OF_MONTH),
						gc.get(GregorianCalendar.HOUR_OF_DAY),
						gc.get(GregorianCalendar.MINUTE)));
			}
			list.add(row);
		}

		// Photo (type 4)
		String photo_name, photo_alarm;
		File[] photo = WhiteboardPhotoFragment.getPhotoDirs(wid);
		for (int i = 0; i < photo.length; i++) {
			photo_name = photo[i].getName();
			photo_alarm = WhiteboardPhotoFragment.getPhotoAlarm(photo_name);

			row =
				new AlarmRow(4, 0,
						WhiteboardPhotoFragment.getPhotoName(photo_name),
						boardColor);
			// File
			row.setPhoto(photo[i]);

			long time = WhiteboardPhotoFragment.getPhotoTime(photo_name);
			row.setNote(WhiteboardUtils.getDateFromMillis(this, time)
					+ "  " + WhiteboardUtils.getTimeFromMillis(this, time));

			if (photo_alarm.length() > 0) {
				GregorianCalendar gc = new GregorianCalendar();

				row.setUniqueAlarmId(getAlarmUniqueId(photo_alarm));
				row.setPersistent(getAlarmPersistent(photo_alarm));
				row.setVibrate(getAlarmVibrate(photo_alarm));
				gc.setTimeInMillis(getAlarmTimeMillis(photo_alarm));
				row.setDate(gc);
				row.setAlarm(getAlarmDisplay(
						gc.get(GregorianCalendar.YEAR),
						gc.get(GregorianCalendar.MONTH),
						gc.get(GregorianCalendar.DAY_OF_MONTH),
						gc.get(GregorianCalendar.HOUR_OF_DAY),
						gc.get(GregorianCalendar.MINUTE)));
			}
			list.add(row);
		}

		db.close(); // close DB here

		// Sort list
		Collections.sort(list);

		// Set visual list
		visual_list.addAll(list);

		AlarmAdapter adapter = new AlarmAdapter(this, visual_list);
		setListAdapter(adapter);

		// add general note
		list.add(generalRow);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		selected(position);
	}

	private void selected(int i) {
		SELECTED = i;
		// A row with no display string has no alarm, so it opens the date picker; otherwise it
		// opens the cancel prompt.
		if (list.get(i).getAlarm() == null)
			showDialog(DATE_DIALOG_ID);
		else
			showDialog(CANCEL_DIALOG_ID);
	}

	// unique_id-persistent-vibrate-time_millis

	public static int getAlarmUniqueId(String alarm) {
		// rand #
		return Integer.parseInt(alarm.substring(0, alarm.indexOf("-")));
	}

	/**
	 * For "42-true-false-5000" this drops "42-" and reads "true"; any text other than "false"
	 * counts as persistent.
	 */
	public static boolean getAlarmPersistent(String alarm) {
		alarm = alarm.substring(alarm.indexOf("-") + 1, alarm.length());

		// persistent
		String persistent =
			alarm.substring(0, alarm.indexOf("-"));
		return !persistent.equals("false");
	}

	/**
	 * Two leading fields are dropped, leaving "false-5000" in the example, and the text up to the
	 * last dash gives "false".
	 */
	public static boolean getAlarmVibrate(String alarm) {
		alarm = alarm.substring(alarm.indexOf("-") + 1, alarm.length());
		alarm = alarm.substring(alarm.indexOf("-") + 1, alarm.length());

		// vibrate only
		String vibrate = alarm.substring(0, alarm.lastIndexOf("-"));
		return !vibrate.equals("false");
	}

	/**
	 * Everything after the last dash is parsed, "5000" in the example; a non-numeric tail throws
	 * NumberFormatException.
	 */
	public static long getAlarmTimeMillis(String alarm) {
		alarm = alarm.substring(alarm.lastIndexOf("-") + 1, alarm.length());

		return Long.parseLong(alarm);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// showDialog creates a managed dialog once per id and reuses it, so the pickers start at
		// the current time only when first created.
		case TIME_DIALOG_ID:
			Calendar c2 = Calendar.getInstance();
			hour = c2.get(Calendar.HOUR_OF_DAY);
			minute = c2.get(Calendar.MINUTE);
			dialog =
				new TimePickerDialog(this, mTimeSetListener, hour, minute,
						DateFormat.is24HourFormat(this));
			break;
		case DATE_DIALOG_ID:
			Calendar c1 = Calendar.getInstance();
			year = c1.get(Calendar.YEAR);
			month = c1.get(Calendar.MONTH);
			day = c1.get(Calendar.DAY_OF_MONTH);
			dialog = new DatePickerDialog(this, mDateSetListener, year, month, day);
			break;
		// onTimeSet removes this dialog before showing it, so it is rebuilt each time with the
		// latest picked time and default choices.
		case SET_DIALOG_ID:
			LayoutInflater inflater =
				(LayoutInflater) this
						.getSystemService(LAYOUT_INFLATER_SERVICE);
			final View layout =
				inflater.inflate(R.layout.alarm_info_layout,
						(ViewGroup) findViewById(R.id.alarm_info_root));

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			builder.setIcon(R.drawable.ic_extra_alarm);

			TextView tv =
				(TextView) layout.findViewById(R.id.alarmText);
			tv.setText(getAlarmDisplay(year, month, day, hour, minute));

			builder.setPositiveButton(R.string.set,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							setAlarm();
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							return;
						}
					});
			CheckBox cb =
				(CheckBox) layout.findViewById(R.id.alarm_vibrate_only);
			cb.setVisibility(View.VISIBLE);
			cb.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cb2 = (CheckBox) v;
					if (cb2.isChecked())
						vibrate = true;
					else
						vibrate = false;
				}
			});

			RadioButton radio_once =
				(RadioButton) layout.findViewById(R.id.alarm_passive);
			RadioButton radio_persistent =
				(RadioButton) layout.findViewById(R.id.alarm_persistent);
			radio_once.setOnClickListener(radio_listener);
			radio_persistent.setOnClickListener(radio_listener);
			// Once is the default, which matches persistent being reset to false just before this
			// dialog is shown.
			radio_once.setChecked(true);

			dialog = builder.create();
			dialog.setTitle(R.string.selectMode);
			break;
		case CANCEL_DIALOG_ID:
			dialog = new AlertDialog.Builder(this).setMessage(R.string
					.cancelAlarm).setCancelable(true).setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							cancelAlarm();
						}
					}).setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							return;
						}
					}).create();
			break;
		}
		return dialog;
	}

	/**
	 * persistent is set only when the clicked button's label is exactly "Persistent".
	 */
	private View.OnClickListener radio_listener = new OnClickListener() {
		public void onClick(View v) {
			RadioButton rb = (RadioButton) v;
			if (rb.getText().equals("Persistent"))
				persistent = true;
			else
				persistent = false;
		}
	};

	/**
	 * In 12-hour mode, hour 0 with minute 5 gives "12:05 AM", 13 gives "1:05 PM" and 12 stays
	 * "12:05 PM". In 24-hour mode only hour 0 is padded, giving "00:05", while hour 9 shows
	 * "9:05". The date part uses the device's short date format.
	 */
	private String getAlarmDisplay(int yr, int mo, int dy, int hr, int mi) {
		String ifZero = "", min = mi + "", ampm = "";
		if (mi < 10)
			min = "0" + mi;
		if (!DateFormat.is24HourFormat(this)) {
			if (hr >= 12) {
				if (hr > 12)
					hr = hr - 12;
				ampm = " PM";
			} else {
				ampm = " AM";
				if (hr == 0)
					hr = 12;
			}
		} else if (hr == 0)
			ifZero = "0";

		Date d = new Date();
		// Date counts years from 1900 and months from 0, the same month numbering the Calendar
		// fields passed in use.
		d.setYear(yr - 1900);
		d.setMonth(mo);
		d.setDate(dy);
		java.text.DateFormat date = DateFormat.getDateFormat(this);
		String format = date.format(d);

		return format + "  " + ifZero + hr + ":" + min + ampm;
	}

	/**
	 * Widget 7, text row 12 gives "com.pelritix.whiteboardpro.alarm.7.1.12"; audio and photo rows
	 * add their file name. setAlarm and cancelAlarm must build the action the same way for the
	 * cancel to match.
	 */
	private String getAlarmAction(AlarmRow row) {
		String action = "com.pelritix.whiteboardpro.alarm." + wid + "." + row.getType() + "."
				+ row.getID();
		if (row.getAudio() != null)
			action += "." + row.getAudio().getName();
		if (row.getPhoto() != null)
			action += "." + row.getPhoto().getName();
		return action;
	}

	private void setAlarm() {
		GregorianCalendar newTime = new GregorianCalendar(year, month, day, hour, minute);

		// A random value from 0 to 999 is both the PendingIntent request code and the unique id
		// saved in the alarm string, so cancelAlarm can rebuild the same PendingIntent later.
		int rand = (int) (Math.random() * 1000);
		// updateDB runs before the row is read because it replaces an audio or photo row's file,
		// and the action and filename extra below must use the replacement's name.
		updateDB(true, rand, newTime.getTimeInMillis());
		AlarmRow row = list.get(SELECTED);

		// set alarm
		AlarmManager alarmManager =
			(AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(this, AlarmReceiver.class);
		i.setAction(getAlarmAction(row));
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		i.putExtra("com.pelritix.whiteboardpro.wsize", wsize);
		i.putExtra("com.pelritix.whiteboardpro.persistent", persistent);
		i.putExtra("com.pelritix.whiteboardpro.vibrateOnly", vibrate);
		i.putExtra("com.pelritix.whiteboardpro.type", row.getType());
		i.putExtra("com.pelritix.whiteboardpro.id", row.getID());
		if (row.getAudio() != null)
			i.putExtra("com.pelritix.whiteboardpro.filename",
					row.getAudio().getName());
		if (row.getPhoto() != null)
			i.putExtra("com.pelritix.whiteboardpro.filename",
					row.getPhoto().getName());

		PendingIntent pi =
			PendingIntent.getBroadcast(this, rand, i,
				PendingIntent.FLAG_ONE_SHOT);

		// RTC_WAKEUP fires at the wall-clock time and wakes the device if it is asleep.
		alarmManager.set(AlarmManager.RTC_WAKEUP, newTime.getTimeInMillis(), pi);

		Toast.makeText(this, R.string.alarmSet, Toast.LENGTH_LONG).show();
		// refresh
		populate();
	}

	private void cancelAlarm() {
		AlarmRow row = list.get(SELECTED);
		// cancel alarm
		AlarmManager alarmManager =
			(AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(this, AlarmReceiver.class);
		i.setAction(getAlarmAction(row));
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		i.putExtra("com.pelritix.whiteboardpro.wsize", wsize);
		i.putExtra("com.pelritix.whiteboardpro.persistent", row.getPersistent());
		i.putExtra("com.pelritix.whiteboardpro.vibrateOnly", row.getVibrate());
		i.putExtra("com.pelritix.whiteboardpro.type", row.getType());
		i.putExtra("com.pelritix.whiteboardpro.id", row.getID());
		if (row.getAudio() != null)
			i.putExtra("com.pelritix.whiteboardpro.filename",
					row.getAudio().getName());
		if (row.getPhoto() != null)
			i.putExtra("com.pelritix.whiteboardpro.filename",
					row.getPhoto().getName());
		// The match depends on the action and on the stored unique id as request code; extras play
		// no part in PendingIntent matching.
		PendingIntent pi =
			PendingIntent.getBroadcast(this, row.getUniqueAlarmId(), i,
				PendingIntent.FLAG_ONE_SHOT);

		alarmManager.cancel(pi);
		// Clears the stored alarm; the zero id and time are ignored when set is false.
		updateDB(false, 0, 0);

		Toast.makeText(this, R.string.alarmCanceled, Toast.LENGTH_LONG).show();

		// refresh
		populate();
	}

	/**
	 * Writes the alarm for list[SELECTED] in the format unique-persistent-vibrate-millis, so id
	 * 42, persistent, no vibrate and time 5000 give "42-true-false-5000"; an empty string clears
	 * it. Board rows are keyed by widget id, texts and markers by row id, audio and photo rows by
	 * their file, which is swapped for the one returned.
	 */
	private void updateDB(boolean set, int unique, long time) {
		// update database
		String alarm = "";
		if (set)
			alarm = unique + "-" + persistent + "-" + vibrate + "-"
					+ time;
		AlarmRow ar = list.get(SELECTED);
		db.open();
		if (ar.getType() == 0)
			// board alarm, app widget id
			db.updateAlarm(wid, alarm);
		else if (ar.getType() == 1)
			db.updateTextAlarm(ar.getID(), alarm);
		else if (ar.getType() == 2)
			db.updateMarkerAlarm(ar.getID(), alarm);
		else if (ar.getType() == 3) {
			File x = WhiteboardRecordFragment.setAudioAlarm(ar.getAudio(), alarm);
			ar.setAudio(x);
		} else if (ar.getType() == 4) {
			File x = WhiteboardPhotoFragment.setPhotoAlarm(ar.getPhoto(), alarm);
			ar.setPhoto(x);
		}
		// The database is opened for every type, including audio and photo rows that only touch
		// files, so it is closed here once for all branches.
		db.close();
	}
}
