/*
 * Builds, in code, a dialog that either records a new audio note or plays back an existing .wav,
 * depending on whether an audio file name was passed in the arguments Bundle. Recording inserts a
 * database row first, names the file after that row's id and keeps a one-second Timer counting up
 * in the progress text. Playback prepares a MediaPlayer and a CountDownTimer that counts down the
 * time left. Button visibility switches between the two modes via setupRec and setupPlay. The
 * recorder, timer and elapsed-time values are static, so every instance of the dialog shares them.
 */
package com.pelritix.whiteboardpro;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

class AudioDialog extends Dialog {
    /**
     * Elapsed seconds of the current recording, advanced on the Timer thread and formatted into
     * timeText for the UI thread to show.
     */
    private static long time;
    private static String timeText;
    /**
     * Replaced with a new Recorder each time a dialog is constructed; onStop checks it to end a
     * recording in progress.
     */
    private static Recorder rec;
    private static Timer timer;
    Recorder recorderInstance;
    private Thread timeThread;
    /**
     * Folder for this board's audio files: the directory argument under the photo directory.
     */
    private File DIR;
    private int id;
    private int wid_use;
    private int row;
    private String directory;
    private String audio;
    private float percX;
    private float percY;
    private TextView progress;
    private ImageButton record;
    private ImageButton play;
    private ImageButton stop;
    private ImageButton pause;
    CountDownTimer cd;
    MediaPlayer mp;
    private WhiteboardDb db;
    /**
     * True from startRec until stopRec; lets the trash button also discard the row and file being
     * recorded.
     */
    private boolean RECORDING;
    /**
     * Created in the constructor, so it posts to the thread that built the dialog, which lets
     * Timer ticks reach the view.
     */
    final Handler mHandler;
    final Runnable mUpdateResults;

    // Deletes the audio note (existing or currently being recorded) and closes the dialog
    class TrashClickListener implements View.OnClickListener {
        private final boolean isNew;

        TrashClickListener(boolean isNew) {
            this.isNew = isNew;
        }

        public void onClick(View v) {
            AudioDialog.this.db.open();
            // An existing note is removed by the argument id, both its database row and its id.wav
            // file.
            if (!this.isNew) {
                AudioDialog.this.db.deletePhotoNote(AudioDialog.this.id);
                new File(AudioDialog.this.DIR, AudioDialog.this.id + ".wav").delete();
            }
            // A recording started in this dialog is removed by the row startRec created; when
            // neither case applies nothing is deleted and the dialog just closes.
            if (AudioDialog.this.RECORDING) {
                AudioDialog.this.db.deletePhotoNote(AudioDialog.this.row);
                new File(AudioDialog.this.DIR, AudioDialog.this.row + ".wav").delete();
            }
            AudioDialog.this.db.close();
            AudioDialog.this.dismiss();
        }
    }

    public AudioDialog(Context context, Bundle arguments) {
        super(context);
        this.RECORDING = false;
        this.mHandler = new Handler();
        this.mUpdateResults = new Runnable() {
            public void run() {
                AudioDialog.this.updateTime();
            }
        };
        // All values come from the Bundle under prefixed keys; a missing audio string puts the
        // dialog in recording mode.
        this.id = arguments.getInt("com.pelritix.whiteboardpro.id");
        this.wid_use = arguments.getInt("com.pelritix.whiteboardpro.wid_use");
        this.directory = arguments.getString("com.pelritix.whiteboardpro.directory");
        this.audio = arguments.getString("com.pelritix.whiteboardpro.audio");
        this.percX = arguments.getFloat("com.pelritix.whiteboardpro.percX");
        this.percY = arguments.getFloat("com.pelritix.whiteboardpro.percY");
        int textColor = arguments.getInt("com.pelritix.whiteboardpro.textColor");
        int boardColor = arguments.getInt("com.pelritix.whiteboardpro.boardColor");
        boolean isNew = this.audio == null;
        this.DIR = new File(WhiteboardUtils.getPhotoDir(), this.directory);
        this.db = new WhiteboardDb(context);
        rec = new Recorder();
        FrameLayout CONTAINER = new FrameLayout(context);
        // A white frame with one pixel of padding draws a border around the board-colored layout.
        CONTAINER.setBackgroundColor(-1);
        CONTAINER.setPadding(1, 1, 1, 1);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(1);
        layout.setBackgroundColor(boardColor);
        RelativeLayout bar = new RelativeLayout(context);
        bar.setBackgroundColor(Color.parseColor("#383940"));
        ImageView trash = new ImageView(context);
        trash.setId(10);
        trash.setImageResource(R.drawable.photo_point_trash);
        RelativeLayout.LayoutParams tLP = new RelativeLayout.LayoutParams(-2, -2);
        // Aligns the trash icon with the right edge of the bar.
        tLP.addRule(11);
        tLP.rightMargin = 10;
        trash.setPadding(10, 10, 10, 10);
        trash.setBackgroundResource(R.drawable.menu_highlight_selector);
        trash.setOnClickListener(new TrashClickListener(isNew));
        bar.addView(trash, tLP);
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(1);
        container.setGravity(17);
        this.progress = new TextView(context);
        this.progress.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        this.progress.setTextColor(textColor);
        this.progress.setTextSize(40.0f);
        this.progress.setPadding(0, 0, 0, 20);
        this.record = new ImageButton(context);
        this.record.setImageResource(R.drawable.button_record);
        this.record.setLayoutParams(new LinearLayout.LayoutParams(150, 150));
        this.record.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AudioDialog.this.startRec();
            }
        });
        this.play = new ImageButton(context);
        this.play.setImageResource(R.drawable.button_play);
        this.play.setLayoutParams(new LinearLayout.LayoutParams(150, 150));
        this.play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AudioDialog.this.playing();
            }
        });
        this.stop = new ImageButton(context);
        this.stop.setImageResource(R.drawable.button_stop);
        this.stop.setLayoutParams(new LinearLayout.LayoutParams(150, 150));
        this.stop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // One tap on stop both ends the recording and closes the dialog.
                AudioDialog.this.stopRec();
                AudioDialog.this.dismiss();
            }
        });
        this.pause = new ImageButton(context);
        this.pause.setImageResource(R.drawable.button_pause);
        this.pause.setLayoutParams(new LinearLayout.LayoutParams(150, 150));
        this.pause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AudioDialog.this.pausing();
            }
        });
        container.addView(this.progress);
        container.addView(this.record);
        container.addView(this.play);
        container.addView(this.stop);
        container.addView(this.pause);
        layout.addView(bar);
        layout.addView(container);
        CONTAINER.addView(layout);
        // The title must be removed before setContentView, or the window feature request throws.
        requestWindowFeature(1);
        setContentView(CONTAINER);
        SharedPreferences settings = context.getSharedPreferences("WhiteboardPro", 0);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The window is 80% of the stored Width and 50% of the stored Height; with the 300
        // fallback that is 240 by 150.
        params.width = (int) (settings.getInt("Width", 300) * 0.8d);
        params.height = (int) (settings.getInt("Height", 300) * 0.5d);
        getWindow().setAttributes(params);
        if (isNew) {
            setupRec();
        } else {
            setupPlay();
        }
    }

    protected void onStop() {
        // Releases the player so a stopped dialog holds no media resources, and ends any
        // unfinished recording through stopRec.
        if (this.mp != null && this.mp.isPlaying()) {
            this.mp.stop();
        }
        if (this.mp != null) {
            this.mp.release();
            this.mp = null;
        }
        if (rec.isRecording()) {
            stopRec();
        }
    }

    protected void onStart() {
        // Rebuilds the player that onStop released, but only in playback mode.
        if (this.audio != null && this.mp == null) {
            setupPlay();
        }
    }

    private void setupRec() {
        this.record.setVisibility(View.VISIBLE);
        this.play.setVisibility(View.GONE);
        this.stop.setVisibility(View.GONE);
        this.pause.setVisibility(View.GONE);
        // Resets the counter shown for the next recording.
        this.progress.setText("00:00");
        stopping();
    }

    private void setupPlay() {
        stopping();
        this.record.setVisibility(View.GONE);
        this.play.setVisibility(View.VISIBLE);
        this.stop.setVisibility(View.GONE);
        this.pause.setVisibility(View.GONE);
        // Any earlier player is released before a new one is made, as happens when completion
        // calls setupPlay again.
        if (this.mp != null) {
            this.mp.release();
        }
        this.mp = new MediaPlayer();
        try {
            this.mp.setDataSource(new File(this.DIR, this.audio).getAbsolutePath());
            // prepare is synchronous, so the duration read at the end of this method is ready once
            // it returns.
            this.mp.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
            // An unreadable file closes the dialog; the other two exceptions are only printed and
            // setup carries on.
            dismiss();
            return;
        }
        this.mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                AudioDialog.this.stopping();
                // Rebuilding after completion puts the play button back and shows the full
                // duration again.
                AudioDialog.this.setupPlay();
            }
        });
        // Shows the duration in whole seconds; 75,400 ms gives 75 and displays 01:15.
        this.progress.setText(getTime(this.mp.getDuration() / 1000));
    }

    private void playing() {
        this.mp.start();
        // A fresh countdown is made on every play, so resuming after a pause counts from the
        // current position.
        setupCountdown();
        this.cd.start();
        this.play.setVisibility(View.GONE);
        this.pause.setVisibility(View.VISIBLE);
    }

    private void pausing() {
        this.mp.pause();
        if (this.cd != null) {
            this.cd.cancel();
        }
        this.play.setVisibility(View.VISIBLE);
        this.pause.setVisibility(View.GONE);
    }

    public void stopping() {
        if (this.mp != null && this.mp.isPlaying()) {
            this.mp.stop();
        }
        if (this.cd != null) {
            this.cd.cancel();
        }
    }

    private void setupCountdown() {
        // Counts down the time left, ticking every 500 ms; a 75,000 ms clip paused at 30,000 ms
        // restarts from 45,000 ms and shows 00:45.
        this.cd = new CountDownTimer(this.mp.getDuration() - this.mp.getCurrentPosition(), 500) {
            public void onTick(long millisUntilFinished) {
                AudioDialog.this.progress.setText(AudioDialog.this.getTime((int) millisUntilFinished / 1000));
            }

            public void onFinish() {
                AudioDialog.this.progress.setText("00:00");
            }
        };
    }

    private void startRec() {
        this.RECORDING = true;
        this.record.setVisibility(View.GONE);
        this.stop.setVisibility(View.VISIBLE);
        this.db.open();
        // The row is created before recording so its id can name the file; positions are stored as
        // thousandths, so percX 0.25 becomes 250.
        this.row = (int) this.db.createPhoto(this.wid_use, this.id, (int) (this.percX * 1000.0f), (int) (this.percY * 1000.0f));
        // The file is named by the row id, so row 42 records to 42.wav inside DIR, and only that
        // name is saved on the row.
        String file = getNewPath(this.row);
        rec.startRecording(new File(this.DIR, file));
        setupTimer(0);
        this.db.updatePhotoAudio(this.row, file);
        this.db.close();
    }

    private void stopRec() {
        this.RECORDING = false;
        rec.stopRecording();
        // Cancelling the shared Timer stops the elapsed-time ticks; setupRec then shows the record
        // button again at 00:00.
        timer.cancel();
        setupRec();
    }

    private void setupTimer(long x) {
        // Started one below x so the first tick shows x
        time = x - 1;
        timeText = "";
        timer = new Timer();
        // This thread only schedules the task; the counting itself runs on the Timer's own thread.
        this.timeThread = new Thread() {
            public void run() {
                // The first tick fires at once and then one per second, each adding one to time.
                AudioDialog.timer.scheduleAtFixedRate(new TimerTask() {
                    public void run() {
                        AudioDialog.time++;
                        AudioDialog.timeText = AudioDialog.this.getTime(AudioDialog.time);
                        // Views may only be changed on the thread that owns them, so the new text
                        // is posted through the handler to updateTime.
                        AudioDialog.this.mHandler.post(AudioDialog.this.mUpdateResults);
                        if (AudioDialog.rec != null && !AudioDialog.rec.isRecording()) {
                            return;
                        }
                    }
                }, new Date(), 1000);
            }
        };
        this.timeThread.start();
    }

    private void updateTime() {
        this.progress.setText(timeText);
    }

    /**
     * Turns seconds into mm:ss: 7 gives 00:07, 42 gives 00:42, 75 gives 01:15; the minutes get a
     * single 0 prefixed.
     */
    private String getTime(long time) {
        if (time < 10) {
            return "00:0" + time;
        }
        if (time < 60) {
            return "00:" + time;
        }
        String e;
        String Minutes;
        if (time % 60 < 10) {
            e = "0" + (time % 60);
        } else {
            e = "" + (time % 60);
        }
        Minutes = "0" + (time / 60);
        return Minutes + ":" + e;
    }

    public String getNewPath(int row) {
        // Returns only the file name, so row 42 gives 42.wav, and callers join it with DIR again.
        return new File(this.DIR, row + ".wav").getName();
    }
}
