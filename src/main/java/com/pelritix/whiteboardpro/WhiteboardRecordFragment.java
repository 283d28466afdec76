/*
 * Records and plays audio notes tied to a home-screen widget, storing each note as a .wav file in
 * the shared record directory. Each file name holds a bracketed display label, the widget id after
 * "W", a millisecond timestamp after "T" and an optional alarm tag after "A". onCreateView reads
 * the widget's text colours from WhiteboardDb, then picks one of three screens: recording in
 * progress, idle record mode with the file list, or playback of the single file named in the
 * arguments. A static Recorder and static timer state outlive the fragment so a recording keeps
 * running across recreation, and ROTATING tells onDestroy not to stop it. Static helpers parse and
 * rewrite these names, and list or delete one widget's files.
 */
package com.pelritix.whiteboardpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class WhiteboardRecordFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
	
	public ListView lv;
	private ImageButton record, play, stop, pause;
	private FrameLayout playButtons, recordButtons;
	private TextView progress, playingText, recordNew;
	private ImageView light;
	LinearLayout ll;
	public SeekBar seekbar;
	private int tempTextColor;
	
	/**
	 * File name of one recording to play, taken from the fragment arguments; when set, only
	 * playback controls are shown and the list is never filled.
	 */
	private String ALARM = null;
	
	CountDownTimer cd;
	MediaPlayer mp;
	
	/**
	 * Static so the same Recorder outlives fragment instances; onCreateView checks it to bring
	 * back the recording screen after recreation.
	 */
	static private Recorder rec;
	Recorder recorderInstance;
	private ArrayList<AudioRow> notes;
	
	/**
	 * ROTATING is set in onSaveInstanceState and read back from the bundle; VIEWED records that
	 * onCreateView ran, so onDestroy only touches the player and views after that.
	 */
	private boolean ROTATING, VIEWED, isDialog;
	
	/**
	 * False until playing() runs for the currently prepared file; onStartTrackingTouch uses it to
	 * start the player before pausing it at the seek target.
	 */
	private boolean hasPlayed;
	
	WhiteboardDb db;
	
	/**
	 * Index into notes of the row last clicked; static, so it persists across instances, and -1
	 * until a row is clicked.
	 */
	private static int SELECTED = -1;
	
	private Thread timeThread;
	private static Timer timer = null;
	final Handler mHandler = new Handler();
	/**
	 * Elapsed recording seconds and their formatted text, written on the timer thread and read on
	 * the main thread through mHandler.
	 */
	private static long time;
	private static String timeText;
	Activity act;
	private int wid, wid_use, textColor, tempText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VIEWED = false;
		hasPlayed = false;
		ROTATING = false;
		isDialog = false;
		act = getActivity();
		db = new WhiteboardDb(act);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ll = (LinearLayout) inflater.inflate(R.layout.record_layout, container, false);
		
        if (savedInstanceState != null)
        	ROTATING = savedInstanceState.getBoolean("ROTATING");
        
        // The widget id comes from the host activity's intent extras, defaulting to 0; the intent
        // must carry extras or getExtras() returns null here.
        wid = act.getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        
        Bundle args = this.getArguments();
        if (args != null) {
        	ALARM = args.getString("com.pelritix.whiteboardpro.filename");
        	isDialog = args.getBoolean("com.pelritix.whiteboardpro.DIALOG");
        }
		
        WhiteboardDb db = new WhiteboardDb(act);
		db.open();
		Cursor c = db.fetchNote(wid);
		// Expects fetchNote to return a row for this widget; the colour columns are read from that
		// first row.
		c.moveToFirst();
		textColor = c.getInt(c.getColumnIndexOrThrow("color"));
		tempText = c.getInt(c.getColumnIndexOrThrow("temp_text"));
		tempTextColor = c.getInt(c.getColumnIndexOrThrow("temp_text_color"));
		
		// Colour precedence: dialog mode forces white; otherwise a non-zero temp_text flag
		// substitutes temp_text_color for color.
		if (isDialog)
			textColor = Color.WHITE;
		else if (tempText != 0)
			textColor = tempTextColor;
		
		c.close();
		db.close();
		
        // wid_use, not wid, decides which files are listed and which id is written into new file
        // names.
        wid_use = WhiteboardUtils.getWIDtoUse(act, wid);
		
		ll.setBackgroundColor(0);
		
		lv = (ListView) ll.findViewById(R.id.record_list);
		progress = (TextView) ll.findViewById(R.id.record_time);
		playButtons = (FrameLayout) ll.findViewById(R.id.record_play_buttons);
		recordButtons = (FrameLayout) ll.findViewById(R.id.record_record_buttons);
		record = (ImageButton) ll.findViewById(R.id.record_record_button);
		play = (ImageButton) ll.findViewById(R.id.record_play_button);
		stop = (ImageButton) ll.findViewById(R.id.record_stop_button);
		pause = (ImageButton) ll.findViewById(R.id.record_pause_button);
		playingText = (TextView) ll.findViewById(R.id.record_playing);
		recordNew = (TextView) ll.findViewById(R.id.record_new);
		light = (ImageView) ll.findViewById(R.id.record_light);
		seekbar = (SeekBar) ll.findViewById(R.id.record_seekbar);
		seekbar.setOnSeekBarChangeListener(this);
		seekbar.setProgress(0);
		
		progress.setTextColor(textColor);
		playingText.setTextColor(textColor);
		recordNew.setTextColor(textColor);
		
		light.setBackgroundResource(R.drawable.light_off);
		
		if (rec == null)
			rec = new Recorder();
		
		// A recording still running from an earlier instance brings back the stop button and
		// elapsed time instead of the idle record screen.
		if (rec.isRecording()) {
			setupRecInProgress();
			updateList();
		}
		else {
			
			if (ALARM == null) {
				setupRec();
				updateList();
			}
			else {
				playButtons.setVisibility(View.GONE);
				recordButtons.setVisibility(View.GONE);
				record.setVisibility(View.GONE);
				play.setVisibility(View.GONE);
				stop.setVisibility(View.GONE);
				pause.setVisibility(View.GONE);
				recordNew.setVisibility(View.GONE);
				playingText.setVisibility(View.GONE);
				// In single-file mode the list stays hidden and setupPlay loads the file named by
				// ALARM, so notes is not needed.
				lv.setVisibility(View.INVISIBLE);
				setupPlay();
			}
			
		}
		
		VIEWED = true;
		
		ROTATING = false;
		
		return ll;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
    	// Marks the coming destroy as part of recreation so onDestroy leaves the static recorder
    	// running; the timer is cancelled because setupRecInProgress in the new instance starts
    	// its own.
    	ROTATING = true;
    	outState.putBoolean("ROTATING", ROTATING);
		
		if (timer != null)
			timer.cancel();
	}
	
	private void setupRec() {
		playButtons.setVisibility(View.GONE);
		recordButtons.setVisibility(View.VISIBLE);
		record.setVisibility(View.VISIBLE);
		play.setVisibility(View.GONE);
		stop.setVisibility(View.GONE);
		pause.setVisibility(View.GONE);
		playingText.setVisibility(View.GONE);
		recordNew.setVisibility(View.GONE);
		seekbar.setVisibility(View.GONE);
		record.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startRec();
			}
		});
		
		progress.setText("00:00");
		
		// Halts any playback and countdown left over from play mode when switching back to record
		// mode.
		stopping();
	}
	
	private void setupRecInProgress() {
		lv.setVisibility(View.INVISIBLE);
		playButtons.setVisibility(View.GONE);
		recordButtons.setVisibility(View.VISIBLE);
		record.setVisibility(View.GONE);
		play.setVisibility(View.GONE);
		stop.setVisibility(View.VISIBLE);
		pause.setVisibility(View.GONE);
		playingText.setVisibility(View.GONE);
		recordNew.setVisibility(View.GONE);
		seekbar.setVisibility(View.GONE);
		light.setBackgroundResource(R.drawable.light_recording);
		record.setVisibility(View.GONE);
		stop.setVisibility(View.VISIBLE);
		stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopRec();
			}
		});
		
		// Elapsed whole seconds since the recorder started, e.g. 125000 ms gives 125, shown as
		// "02:05".
		long time = (System.currentTimeMillis() - rec.getStartTime()) / 1000;
		progress.setText(getTime(time));
		// The counter restarts only when this view follows a saved-state recreation; otherwise the
		// time shown stays fixed.
		if (ROTATING)
			setupTimer(time);
	}
	
	private void setupPlay() {
		File file;
		
		if (ALARM != null) {
			file = new File(WhiteboardUtils.getRecordDir(), ALARM);
		}
		else {
			// Needs SELECTED to be a valid index into notes, which a list click sets.
			file = notes.get(SELECTED).getFile();
		}
		
		stopping();
		
		playButtons.setVisibility(View.VISIBLE);
		recordButtons.setVisibility(View.GONE);
		record.setVisibility(View.GONE);
		play.setVisibility(View.VISIBLE);
		playingText.setVisibility(View.VISIBLE);
		stop.setVisibility(View.GONE);
		pause.setVisibility(View.GONE);
		seekbar.setVisibility(View.VISIBLE);
		seekbar.setProgress(0);
		
		if (ALARM == null) {
			recordNew.setVisibility(View.VISIBLE);
		}
		
		playingText.setText(getAudioName(file.getName()));
		
		play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playing();
			}
		});
		
		recordNew.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setupRec();
			}
		});
		
		// Any earlier player is released before a new one is prepared; if setting the source or
		// preparing fails, the exception is only logged.
		if (mp != null)
			mp.release();
		mp = new MediaPlayer();
		try {
			mp.setDataSource(file.getAbsolutePath());
			mp.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		mp.setOnCompletionListener(
				new MediaPlayer.OnCompletionListener() {
					
					// Pins the bar at 100, then setupPlay rebuilds the player for the same file so
					// it can be played again from the start.
					public void onCompletion(MediaPlayer mp) {
						seekbar.setProgress(100);
						stopping();
						setupPlay();
					}
					
				}
		);
		
		// Shows the full duration in whole seconds before playback begins.
		progress.setText(getTime((mp.getDuration()/1000)));
		
		hasPlayed = false;
	}
	
	private void playing() {
		light.setBackgroundResource(R.drawable.light_playing);
		mp.start();
		// A new countdown is built on each start because a CountDownTimer's length is fixed when
		// it is made; it covers only the time left from the current position, so resuming after a
		// pause counts down correctly.
		setupCountdown();
		cd.start();
		play.setVisibility(View.GONE);
		pause.setVisibility(View.VISIBLE);
		pause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pausing();
			}
		});
		
		hasPlayed = true;
	}
	
	private void pausing() {
		light.setBackgroundResource(R.drawable.light_off);
		mp.pause();
		if (cd != null)
			cd.cancel();
		play.setVisibility(View.VISIBLE);
		pause.setVisibility(View.GONE);
		playingText.setVisibility(View.VISIBLE);
		play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playing();
			}
		});
	}
	
	public void stopping() {
		light.setBackgroundResource(R.drawable.light_off);
		if (mp != null && mp.isPlaying()) {
			mp.stop();
		}
		if (cd != null) {
			cd.cancel();
		}
	}
	
	private void setupCountdown() {
		// Ticks every 500 ms over the remaining time. Example: duration 90000 ms, position 30000
		// gives a 60000 ms countdown; at a tick with 45000 ms left the label reads "00:45" and the
		// bar sits at 50.
		cd = new CountDownTimer(mp.getDuration() - mp.getCurrentPosition(), 500) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				// The cast binds before the division, so getTime receives whole seconds.
				progress.setText(getTime((int) millisUntilFinished/1000));
				
				double x = mp.getCurrentPosition();
				double y = mp.getDuration();
				
				int percent = (int) ((x/y)*100);
				
				seekbar.setProgress(percent);
				
			}
			
			@Override
			public void onFinish() {
				progress.setText("00:00");
				seekbar.setProgress(0);
			}
			
		};
	}
	
	private void startRec() {
		
		lv.setVisibility(View.INVISIBLE);
		light.setBackgroundResource(R.drawable.light_recording);
		record.setVisibility(View.GONE);
		stop.setVisibility(View.VISIBLE);
		stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopRec();
			}
		});
		
		// The new name carries wid_use, so getAudioFiles lists it for this widget.
		rec.startRecording(getNewPath(act, wid_use));
		
		// Starts at 0; setupTimer subtracts one so the first tick, run at once, shows "00:00".
		setupTimer(0);
		
	}
	
	private void stopRec() {
		
		lv.setVisibility(View.VISIBLE);
		
		light.setBackgroundResource(R.drawable.light_off);
		rec.stopRecording();
		// Stops the elapsed-time ticks before the screen returns to record mode and the list is
		// reloaded to include the new file.
		timer.cancel();
		setupRec();
		updateList();
	
	}
	
	/**
	 * x indexes notes; the file is deleted only after the user confirms, then the screen resets to
	 * record mode and the list is rebuilt from disk.
	 */
	public void verifyDelete(final int x) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setMessage(getString(R.string.delete) + " " + "'" + notes.get(x).getName() + "'")
		.setCancelable(false)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					notes.get(x).getFile().delete();
					setupRec();
					updateList();
				}
			})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void showRename(int x) {
		Bundle bundle = new Bundle();
		bundle.putString("filename", notes.get(x).getFile().getName());
		bundle.putBoolean("DIALOG", isDialog);
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		// Renaming is handed to a NewDialog shown through a fragment transaction; the bundle
		// carries the bare file name and whether this fragment is in dialog mode.
		NewDialog.newDialog(12, bundle).show(ft, "dialog");
	}
	
	/**
	 * Builds "[date time]W<wid>T<millis>A.wav", with slashes in the date turned into dashes and
	 * colons in the time into apostrophes so the label fits in a file name; getAudioName turns the
	 * apostrophes back. If the name is taken, a counter goes inside the brackets, " 1", then " 2",
	 * until a free name is found.
	 */
	public static File getNewPath(Context context, int wid) {
		long timestamp = System.currentTimeMillis();
		String date = WhiteboardUtils.getDateFromMillis(context, timestamp).replace("/", "-");
		String time = WhiteboardUtils.getTimeFromMillis(context, timestamp).replace(":", "'");
		
		File f = new File(WhiteboardUtils.getRecordDir(), "[" + date + " " + time + "]" + "W" + wid + "T"
				+ timestamp + "A.wav");
		
		int i = 1;
		
		while (f.exists()) {
			f = new File(WhiteboardUtils.getRecordDir(), "[" + date + " " + time + " " + i + "]" + "W" + wid + "T"
					+ timestamp + "A.wav");
			i++;
		}
		
		return f;
	}
	
	private void setupTimer(long x) {
		// Starts one below x because the task increments before formatting and its first run is
		// scheduled for now, so x = 125 first shows 125.
		time = x - 1;
		timeText = "";
		
		timer = new Timer();
		
		// The thread only schedules the Timer, whose task runs on the Timer's own thread; text
		// changes are posted to mHandler, which was created on the main thread along with the
		// fragment.
		timeThread = new Thread() {
			public void run() {
				timer.scheduleAtFixedRate(new TimerTask() {
					public void run() {
						time++;
						timeText = getTime(time);
						
						// Views may only be changed on the thread that created them, hence the
						// post instead of a direct setText.
						mHandler.post(mUpdateResults);
						if (rec != null && !rec.isRecording()) {
						}
					}
				}, new Date(), 1000);
			}
		};
		timeThread.start();
		
	}
	
	private void updateTime() {
		progress.setText(timeText);
	}
	
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateTime();
		}
	};
	
	/**
	 * Formats seconds as mm:ss: 7 gives "00:07", 45 gives "00:45", 125 gives "02:05".
	 */
	private String getTime(long time) {
		String t;
		
		if (time < 10)
			t = "00:0" + time;
		else if (time < 60)
			t = "00:" + time;
		else {
			String e;
			
			if (time % 60 < 10)
				e = "0" + time % 60;
			else 
				e = "" + time % 60;
			
			t = "0" + time / 60 + ":" + e;
		}
		
		return t;
	}
	
	public void updateList() {
		// Rebuilds notes from disk on each call, so row order follows listFiles, which promises no
		// order.
		notes = new ArrayList<AudioRow>();
		
		File[] files = getAudioFiles(wid_use);
		
		for (int i = 0; i < files.length; i++)
			notes.add(new AudioRow(files[i], getAudioName(files[i].getName()), getAudioTime(files[i].getName())
					, textColor));
		
		// While a file is shown in play mode its label is refreshed from the rebuilt list, e.g.
		// after a rename; this relies on SELECTED still pointing at that file.
		if (playingText.getVisibility() == View.VISIBLE)
			playingText.setText(notes.get(SELECTED).getName());
		
		AudioAdapter adapter = new AudioAdapter(getActivity(), this, notes);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(
				new ListView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						SELECTED = position;
						setupPlay();
					}
					
				}
		);
		
		// Lets a long press on a row open the rename/delete menu built in onCreateContextMenu.
		registerForContextMenu(lv);
	}

	/**
	 * Accepts names with "[" and "]" whose tail after the first "]" ends in ".wav" and holds W, T
	 * and A; the id is the text between the tail's first W and last T, so "W7T12345A.wav" gives 7.
	 * Names with a non-numeric id are skipped. Matches fill an array sized to every file, then are
	 * copied into one of exact length.
	 */
	public static File[] getAudioFiles(int wid) {
		File dir = new File(WhiteboardUtils.getRecordDir());
		File[] f = dir.listFiles();
		File[] list;
		
		if (f == null)
			return new File[0];
		
		File[] notes = new File[f.length];
		int listIndex = 0;
		
		for (int i = 0; i < f.length; i++) {
			String name = f[i].getName();
			
			int start = name.indexOf("[");
			int end = name.indexOf("]");
			
			if (start > -1 && end > -1) {
			
				String tail = name.substring(end + 1, name.length());
				
				if (tail.endsWith(".wav") && tail.indexOf("W") > -1 && tail.indexOf("T") > -1
						&& tail.indexOf("A") > -1) {
					
					String widget = tail.substring(tail.indexOf("W")+1, tail.lastIndexOf("T"));
					
					try {
						int id = Integer.parseInt(widget);
						
						if (wid == id) {
							notes[listIndex] = f[i];
							listIndex++;
						}
					} catch (NumberFormatException e) {
						
					}
						
				}
			}
			
		}
		
		list = new File[listIndex];
		
		for (int i = 0; i < listIndex; i++)
			list[i] = notes[i];
		
		return list;
	}
	
	/**
	 * Uses the same name test and id extraction as getAudioFiles and deletes each file whose id
	 * equals wid.
	 */
	public static void deleteAllAudio(int wid) {
		
		File dir = new File(WhiteboardUtils.getRecordDir());
		File[] f = dir.listFiles();
		
		if (f == null)
			return;
		
		for (int i = 0; i < f.length; i++) {
			String name = f[i].getName();
			
			int start = name.indexOf("[");
			int end = name.indexOf("]");
			
			if (start > -1 && end > -1) {
			
				String tail = name.substring(end + 1, name.length());
				
				if (tail.endsWith(".wav") && tail.indexOf("W") > -1 && tail.indexOf("T") > -1
						&& tail.indexOf("A") > -1) {
					
					String widget = tail.substring(tail.indexOf("W")+1, tail.lastIndexOf("T"));
					
					try {
						int id = Integer.parseInt(widget);
						
						if (wid == id)
							f[i].delete();
					} catch (NumberFormatException e) {
						
					}
					
				}
			}
			
		}
		
	}
	
	public static String getAudioName(String name) {
		// Returns the bracket text; for "[label 10'30]W7T5A.wav" that is "label 10:30".
		String x = name.substring(name.indexOf("[") + 1, name.indexOf("]"));
		
		// Files prefixed with "R" carry a user-chosen name
		if (!name.substring(0, 1).equals("R"))
			x = x.replace("'", ":");
		
		return x;
	}
	
	/**
	 * Adds the "R" prefix once, keeps everything up to "[" and from "]" on, and puts rename
	 * between them: "[x]W7T5A.wav" renamed to "Memo" becomes "R[Memo]W7T5A.wav". Returns null if
	 * the rename on disk fails.
	 */
	public static File setAudioName(File f, String rename) {
		File x;
		String name = f.getName();
		
		if (!name.substring(0, 1).equals("R"))
			name = "R" + name;
		
		String start = name.substring(0, name.indexOf("[") + 1);
		String end = name.substring(name.indexOf("]"), name.length());
		String newName = start + rename + end;
		
		x = new File(WhiteboardUtils.getRecordDir(), newName);
		
		if (!f.renameTo(x))
			x = null;
		
		return x;
	}
	
	/**
	 * Reads the digits between the first T and the first A after "]", e.g. "W7T12345A.wav" gives
	 * 12345; a non-numeric value throws NumberFormatException.
	 */
	public static long getAudioTime(String name) {
		String sub = name.substring(name.indexOf("]") + 1, name.length());
		
		return Long.parseLong(sub.substring(sub.indexOf("T")+1, sub.indexOf("A")));
	}
	
	/**
	 * The alarm tag is the text between the first A after "]" and ".wav", so "W7T5Aabc.wav" gives
	 * "abc" and a name with nothing after A gives an empty string.
	 */
	public static String getAudioAlarm(String name) {
		String sub = name.substring(name.indexOf("]") + 1, name.length());
		
		int A = sub.indexOf("A");
		String alarm;
		
		if (A == -1)
			alarm = "";
		else {
			alarm = sub.substring(A+1, sub.indexOf(".wav"));
			
			if (alarm.length() == 0)
				alarm = "";
		}
		
		return alarm;
	}
	
	/**
	 * Keeps everything up to and including "]" and the tail through its first A, then writes alarm
	 * before ".wav"; the File for the new name is returned whatever renameTo reports.
	 */
	public static File setAudioAlarm(File f, String alarm) {
		String name = f.getName();
		String sub = name.substring(name.indexOf("]") + 1, name.length());
		sub = sub.substring(0, sub.indexOf("A")+1) + alarm + ".wav";
		String output = name.substring(0, name.indexOf("]") + 1) + sub;
		
		File x = new File(WhiteboardUtils.getRecordDir(), output);
		
		f.renameTo(x);
		
		return x;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// VIEWED keeps this away from the player and views if onCreateView never ran; a recording
		// is stopped only when the destroy is not part of a saved-state recreation.
		if (VIEWED) {
			if (mp != null && mp.isPlaying())
				mp.stop();
			if (!ROTATING && rec.isRecording())
				stopRec();
		}
	}
	
	/**
	 * Rereads the widget's colours, repaints the three labels, then rebuilds the list so the rows
	 * take the new colour too.
	 */
	public void updateConfig() {
		db.open();
		Cursor c = db.fetchNote(wid);
		textColor = c.getInt(c.getColumnIndexOrThrow("color"));
		tempText = c.getInt(c.getColumnIndexOrThrow("temp_text"));
		tempTextColor = c.getInt(c.getColumnIndexOrThrow("temp_text_color"));
		db.close();
		
		if (tempText != 0)
			textColor = tempTextColor;
		
		progress.setTextColor(textColor);
		playingText.setTextColor(textColor);
		recordNew.setTextColor(textColor);
		updateList();
	}
	
	private final int RENAME_MENU_ID = 0;
	private final int DELETE_MENU_ID = 1;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, RENAME_MENU_ID, 0, R.string.rename);
		menu.add(0, DELETE_MENU_ID, 0, R.string.delete);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position is the row index, which matches notes because the adapter is built from
		// that list in the same order.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		int menuItemIndex = item.getItemId();
		
        if (menuItemIndex == RENAME_MENU_ID) {
        	showRename(info.position);
        }
        else if (menuItemIndex == DELETE_MENU_ID) {
            verifyDelete(info.position);          
        }        
        
		// Returns true for every item, consuming the selection even when the id matches neither
		// entry.
		return true;
	}

	/**
	 * A drag maps 0 to 100 onto the file: progress 25 on an 80000 ms file seeks to 20000 and shows
	 * 80 - 20 = 60 s left, "01:00". Updates made by the countdown have fromUser false and are
	 * ignored.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
		if (fromUser) {
			double ratio = ((double) progress) / 100D;
			int play = (int) (mp.getDuration()*ratio);
			mp.seekTo(play);
			this.progress.setText(getTime((mp.getDuration()/1000) - (play/1000)));
		}
	}

	/**
	 * Before the first play the player is started so that it can then be paused; any running
	 * playback is paused, and onStopTrackingTouch resumes with a new countdown from the new
	 * position.
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (!hasPlayed)
			mp.start();
		if (mp.isPlaying())
			pausing();
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		playing();
	}
	
	/**
	 * Renames files named "W<id>D<date>T<time>.<ext>" into the bracketed form, turning "&" in the
	 * time into an apostrophe; names that already hold brackets are left alone. The timestamp is
	 * the current millis plus j, so files converted in one pass get distinct T values. If the
	 * letters' order makes substring fail, the file falls back to getNewPath with the parsed id,
	 * or 0 when none parses.
	 */
	public static void convertOldAudio(Context context) {
		
		File[] files = new File(WhiteboardUtils.getRecordDir()).listFiles();
		
		if (files != null) {
			
			for (int j = 0; j < files.length; j++) {
				File file = files[j];
				String name = file.getName();
				
				if (name.contains("[") && name.contains("]"))
					continue;
				
				if (name.endsWith(".wav") && name.indexOf("W") > -1 && name.indexOf("D") > -1
						&& name.indexOf("T") > -1) {
					
					String widget = null;
					
					try {
						
						int W = name.indexOf("W");
						int D = name.indexOf("D");
						int T = name.indexOf("T");
						int X = name.indexOf(".");
						
						widget = name.substring(W+1, D);
						String date = name.substring(D+1, T);
						String time = name.substring(T+1, X).replace("&", "'");
						
						name = "[" + date + " " + time + "]" + "W" + widget + "T"
								+ (System.currentTimeMillis()+j) + "A" + ".wav";
						
						file.renameTo(new File(WhiteboardUtils.getRecordDir(), name));
	
					} catch (StringIndexOutOfBoundsException e) {
						e.printStackTrace();
						int wid = 0;
						if (widget != null) {
							try {
								wid = Integer.parseInt(widget);
							} catch (NumberFormatException e1) {
								e1.printStackTrace();
							}
						}
						file.renameTo(getNewPath(context, wid));
					}
				}
			}
		}
	}
	
}
