/*
 * Edits the notes of one home-screen widget. Each note is either free text in an EditText or a
 * checklist of rows, and everything is stored in WhiteboardDb. onCreateView reads the widget's
 * settings row and then calls loadText, which fills the parallel lists tid_list, note_list and
 * name_list and selects the entry at CURRENT; setCurrent then shows that entry through setup. Text
 * edits pass through a TextWatcher that inserts bullet or numbered-list prefixes, using a set of
 * flags to recognise the setText calls it makes itself. On destroy the fragment saves, writes each
 * checklist into its note body as plain text, and writes every note to an external text file. The
 * nested WhiteboardTextLined view shares the static keyboard state and reads the fragment's fields
 * while it measures and draws.
 */
package com.pelritix.whiteboardpro;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WhiteboardTextFragmentTrans extends Fragment {
	
	/**
	 * Request codes used by onActivityResult to tell a speech recognition result from a return of
	 * the text list activity.
	 */
	static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
    static final int TEXT_LIST_REQUEST_CODE = 1235;
    static final String TAG = "WhiteboardText";
    
    /**
     * Written by WhiteboardTextLined.onMeasure and read by setTextToggle. It is static, so every
     * instance sees the same value; onCreateView resets it to false.
     */
    private static boolean isKeyboardOpen = false;
	
	private WhiteboardDb db;
	/**
	 * wid comes from the activity intent, wid_use from the host activity, and link_wid and
	 * link_wsize from the preferences keys "LINK_WID_<wid>" and "LINK_WSIZE_<wid>". link_wid is -1
	 * when no key is stored.
	 */
	private int wid, wid_use, tid, link_wid, link_wsize; // widget id, widget id in use, current text id, linked widget
	/**
	 * The watcher sets this on every change; the arrow buttons save before switching only when it
	 * is true.
	 */
	private boolean EDIT = false; // set to true if the user has not saved their note already
	/**
	 * Set by errorToast. When it is true, onDestroy skips saving and file output.
	 */
	private boolean ERROR = false; // set to true if an error occurred
	/**
	 * onDestroy saves only when the view was fully built. If onCreateView returns null early, this
	 * stays false.
	 */
	private boolean VIEWED = false; // set to true once the view has been created
	/**
	 * Index i of tid_list, note_list and name_list describes the same text row. CURRENT indexes
	 * all three lists.
	 */
	private List<Integer> tid_list; // list of id's of the notes used for each list view item
	/**
	 * Static, so the values outlive a single fragment instance. TEXT_COUNT is set to
	 * tid_list.size() at the end of loadText.
	 */
	private static int CURRENT, TEXT_COUNT; // for navigating through textlist
	private List<String> note_list, name_list; // list of all notes' texts (null if checklist), all notes' names 
	/**
	 * scrollDelimiter is read from the "note_backup" column. The value "NL" selects a numbered
	 * list; any other value is inserted literally at the start of each new line. note is null
	 * while the selected entry is a checklist.
	 */
	private String note, name, undo, scrollDelimiter; // current note's text, name, undo copy and bullet delimiter
	private int textColor, boardColor; // variables obtained from the database settings
	/**
	 * cursorPos 1 puts the cursor at the end of the text, any other value at the start. textLength
	 * is the text length seen by the previous watcher call and is used to tell deletion from
	 * insertion.
	 */
	private int tempText, tempTextColor, textAlign, enableSpeak, typeface, textStyle, cursorPos, textLength; 
	/**
	 * bulletList nonzero turns on automatic prefixes. cursorS is the cursor position the watcher
	 * restores. cursorOffset is how far past cursorS the cursor moves after a prefix is inserted.
	 */
	private int bulletList, cursorS, cursorOffset; 
	private int displayMToggle;
	private LinearLayout checklist_layout;
    /**
     * Maps a checklist position to its row id. loadChecklist rebuilds it, and the click handlers
     * and the dialog listener look up ids through it.
     */
    int[] clist;
    private ImageView checklist_add, text_left, text_right;
    private LinearLayout checklist_list;
    private EditText mBodyText;
    /**
     * Each flag marks the cause of the next watcher call. bulletFlag means a prefix was just
     * inserted; insertFlag means a number was inserted, so the following lines must be renumbered
     * up; deleteFlag means a number was removed; reorderFlag means reorderNumberList called
     * setText. reorderMeasureFlag stops the next onMeasure from moving the cursor to the end.
     */
    private boolean bulletFlag, insertFlag, deleteFlag, reorderFlag, reorderMeasureFlag;
	
	public WhiteboardTextLined wtl;
	WhiteboardEditTrans act;
	SharedPreferences settings;
	TextWatcher watcher;
	
	/**
	 * Created when the fragment is constructed and bound to that thread's looper. updateChecklist
	 * posts view rebuilding to it.
	 */
	final Handler handler = new Handler();

	/**
	 * Consecutive ids starting at Menu.FIRST, handled in onMenuSelected.
	 */
	public static final int TEXT_MENU_ID = Menu.FIRST;
    public static final int BULLET_MENU_ID = Menu.FIRST + 1;
    public static final int CLEAR_MENU_ID = Menu.FIRST + 2;
    public static final int CLEAR_CHECKED_MENU_ID = Menu.FIRST + 3;
    public static final int UNDO_MENU_ID = Menu.FIRST + 4;
    public static final int DELETE_MENU_ID = Menu.FIRST + 5;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The cast requires the host activity to be a WhiteboardEditTrans.
        act = (WhiteboardEditTrans) getActivity();
        db = new WhiteboardDb(act);
        // Mode 0 is Context.MODE_PRIVATE. The "TEXT_SELECT_", "LINK_WID_" and "LINK_WSIZE_" keys
        // live in this file.
        settings = act.getSharedPreferences("WhiteboardPro", 0);
	}
	
	
	FrameLayout fl;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        fl = (FrameLayout) inflater.inflate(R.layout.text_layout, container, false);
        
        Intent intent = act.getIntent();
        Bundle extras = intent.getExtras();

        // Without extras no widget id is known, so no view is returned and VIEWED stays false.
        if (extras == null) {
            Toast.makeText(act, R.string.error_opening, Toast.LENGTH_LONG).show();
            return null;
        }
        wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        
        db.open();
        // Reads the widget's settings row. The note body read from it is replaced once loadText
        // selects a text row.
        Cursor c = db.fetchNote(wid);
        c.moveToFirst();

        // errorToast also finishes the host activity.
        if (c.getCount() == 0) {
            errorToast("T1");
            return null;
        }
        note = c.getString(c.getColumnIndexOrThrow("body"));
        textColor = c.getInt(c.getColumnIndexOrThrow("color"));
        boardColor = c.getInt(c.getColumnIndexOrThrow("bColor"));
        tempText = c.getInt(c.getColumnIndexOrThrow("temp_text"));
        tempTextColor = c.getInt(c.getColumnIndexOrThrow("temp_text_color"));
        textAlign = c.getInt(c.getColumnIndexOrThrow("text_align"));
        enableSpeak = c.getInt(c.getColumnIndexOrThrow("enable_speak"));
        typeface = c.getInt(c.getColumnIndexOrThrow("typeface"));
        textStyle = c.getInt(c.getColumnIndexOrThrow("text_style"));
        cursorPos = c.getInt(c.getColumnIndexOrThrow("cursorPos"));
        bulletList = c.getInt(c.getColumnIndexOrThrow("bulletList"));
        scrollDelimiter = c.getString(c.getColumnIndexOrThrow("note_backup"));
        displayMToggle = c.getInt(c.getColumnIndexOrThrow("displayMarkerToggle"));
		// A "T" in lastEdit marks the first edit of the widget. The block below creates one "New
		// Text" row when the widget has none, then strips the "T" so it runs only once.
		String firstTime = c.getString(c.getColumnIndexOrThrow("lastEdit"));
        
        c.close();

        wid_use = act.getWIDUSE();
        link_wid = settings.getInt("LINK_WID_" + wid, -1);
        link_wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
        
        if (firstTime.contains("T")) {
        	Cursor ct = db.fetchAllText(wid_use);
        	if (ct.getCount() == 0) {
        		// loadText later replaces this id with the stored selection or the first row.
        		tid = (int) db.createText(wid_use, 0, "New Text");
        	}
        	ct.close();
        	db.updateFirstTimeEdit(wid, firstTime.replace("T", ""));
        }
        
        db.close();
        
        mBodyText = (EditText) fl.findViewById(R.id.board);
        
        checklist_layout = (LinearLayout) fl.findViewById(R.id.checklist_layout);
        
        wtl = (WhiteboardTextLined) fl.findViewById(R.id.boardTrans);
        // Gives the lined view access to the board color and the cursor settings.
        wtl.setClass(this);
        
        isKeyboardOpen = false;
        
        text_left = (ImageView) fl.findViewById(R.id.text_left);
    	text_right = (ImageView) fl.findViewById(R.id.text_right);
        
        mBodyText.setBackgroundColor(Color.TRANSPARENT);
        
        mBodyText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				act.closeExtras();				
			}
        });

        // Must run before loadText so the bullet state in the action bar matches the value read
        // above.
        act.setBullets(bulletList); // sets the border around the bullets button in the action bar
        
        tid_list = new ArrayList<Integer>();
        note_list = new ArrayList<String>();
        name_list = new ArrayList<String>();
        
        // The lists must exist before this call, because loadText clears and refills them.
        loadText();
        
        setHasOptionsMenu(true);
        
        runInBackground(); // run background processes
        
        VIEWED = true;
        
        return fl;
        
    }
	
	/**
	 * Walks forward from the cursor, line by line. For each following line whose text before its
	 * first "." parses as an integer, it adds or subtracts 1. It stops at the first line without a
	 * newline, a dot or a number. Example: for "1. a\n2. b\n3. c" with the cursor at 4 and forward
	 * true, the text becomes "1. a\n3. b\n4. c".
	 */
	private void reorderNumberList(boolean forward) {

		int pos = mBodyText.getSelectionStart();
		
		String text = mBodyText.getText().toString();
		int l = text.length();
		
		while (pos < l) {
			
			String sub = text.substring(pos, l);
			
			int breakI = sub.indexOf("\n");
			// The search for the dot starts at the newline, so the dot must come after the line
			// break to count.
			int dotI = sub.indexOf(".", breakI);
			
			if (breakI != -1 && dotI != -1 && breakI < dotI) {
				
				int numb;
				String numbSub = sub.substring(breakI+1, dotI);
				
				try {
					numb = Integer.parseInt(numbSub);
					if (forward) {
						numb++;
					} else {
						numb--;
					}
				} catch (NumberFormatException e) {
					Log.w(TAG, e.toString());
					break;
				}
				
				// Set before setText so that the watcher call caused by it takes the reorderFlag
				// branch and does not treat the change as typing.
				reorderFlag = true;
				
				// Keeps the text up to the newline, puts in the new number, and keeps the text
				// from the dot onward.
				text = text.substring(0, pos+breakI+1) + numb + text.substring(pos+dotI);
				l = text.length();
				mBodyText.setText(text);
				
				pos = pos + dotI + 1;
				
				// When incrementing reaches 10, 100 or 1000, the number gains a digit, so pos
				// moves one more character to stay past the dot.
				if (forward && (numb == 10 || numb == 100 || numb == 1000)) {
					pos++;
				}
				
			} else {
				break;
			}
			
		}
		
		// Each setText moves the cursor, so the position saved in cursorS is restored once
		// renumbering ends.
		mBodyText.setSelection(cursorS);
		
	}

	/**
	 * Ages backup files on a background thread. A plain Note-<id>.txt whose widget no longer
	 * exists becomes OLD2, OLD2 becomes OLD1, OLD1 becomes OLD, and OLD is deleted. An orphaned
	 * backup therefore lasts through several launches before it is removed.
	 */
	private void runInBackground() {
		// run a few things in the background
		
		new Thread() {
			
			// rotate old note backup files on the external storage
            public void run() {

                    try {
                            if (WhiteboardUtils.getExternalState()) {
                            	File dir = new File(WhiteboardUtils.getExternalDir());
                            	File[] files = dir.listFiles();
    
                            	for (int i = 0; i < files.length; i++) {
                            			String path = files[i].getAbsolutePath();
    
                            			if (path.endsWith(".txt") && path.contains("Note-")) {
                            					// Takes the id between "Note-" and ".txt". If that
                            					// text does not parse, the catch below ends the
                            					// whole pass.
                            					String sub = path.substring(path.indexOf("Note-") + 5, path.length() - 4);
                            					int id = Integer.parseInt(sub);
                            					if (path.contains("OLD2-Note-")) {
                            						files[i].renameTo(new File(WhiteboardUtils.getExternalDir(), "OLD1-Note-"
                            										+ id + ".txt"));
                            					} else if (path.contains("OLD1-Note-")) {
                            						files[i].renameTo(new File(WhiteboardUtils.getExternalDir(), "OLD-Note-"
                            										+ id + ".txt"));
                            					} else if (path.contains("OLD-Note-")) {
                            						files[i].delete();
                            					} else {
                                                    // A current backup is renamed only when its widget
                                                    // is gone; backups of live widgets stay untouched.
                                                    if (!WhiteboardUtils.widgetExists(act, id)) {
		                            					files[i].renameTo(new File(WhiteboardUtils.getExternalDir(), "OLD2-Note-"
                                                           + id + ".txt"));
                            					    }
                                                }
                            			}
                            	}
                            }
                    } catch (Exception e) {
                    }
            }
    }.start();

	}

	/**
     * Fire an intent to start the voice recognition activity.
     */
    private void startVoiceRecognitionActivity() {
        // Checks whether any activity handles speech recognition before starting it. If none does,
        // a toast is shown and the store page for the voice search app is opened.
        PackageManager pm = act.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() != 0) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, R.string.speak_note);
            startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
        } else {
            Toast.makeText(act, "Download 'Voice Search' in Market", Toast.LENGTH_LONG).show(); 
            Intent market = new Intent(Intent.ACTION_VIEW,
            Uri.parse("http://market.android.com/details?id=com.google.android.voicesearch"));
            startActivity(market);
        }
    }
	
	/**
	 * Writes the new name to the row, the cached field, the list entry at CURRENT and the activity
	 * title, so all four stay consistent.
	 */
	public void setName(String name) {
		db.open();
		db.updateTextName(tid, name);
		db.close();
		this.name = name;
		name_list.set(CURRENT, name);
		act.updateName(name);
	}
	
	public String getName() {
		return name;
	}

	public void onMenuSelected(int item) {
		switch (item) {
		case TEXT_MENU_ID:
			// Checklists are written into their note bodies and the current text is saved before
			// the list activity opens, so the list shows current content.
			convertChecklist();
			save();
			launchTextNotes();
		    break;
		case CLEAR_MENU_ID:
			// A null note means a checklist is shown. Clearing a text only empties the EditText,
			// and the change is saved later; clearing a checklist deletes its rows at once.
			if (note != null) // clear a text note
				mBodyText.setText("");
			else { // delete a checklist
				db.open();
				db.deleteAllChecklist(tid);
				db.close();
				updateChecklist();
			}
		    break;
		case UNDO_MENU_ID:
			// undo holds the text as it was when setCurrent last showed this note.
			mBodyText.setText(undo);
			break;
		case CLEAR_CHECKED_MENU_ID:
			deleteAllChecked();
			updateChecklist();
			break;
		case DELETE_MENU_ID:
	        db.open();
	        db.deleteText(tid);
	        db.deleteAllChecklist(tid);
	        db.close();
	        // Advances CURRENT with wrap-around. loadText then reselects by the stored TEXT_SELECT
	        // id; when that id belongs to the deleted row, it falls back to the first text.
	        if (CURRENT == TEXT_COUNT-1)
	        	CURRENT = 0;
	        else
	        	CURRENT++;
	        loadText();
	        break;
		case BULLET_MENU_ID:
			if (bulletList == 0) {
				// bulletList is set before setText so that the watcher, which acts only when it is
				// nonzero, handles the inserted prefix.
				bulletList = 1;
				String text = mBodyText.getText().toString();
				cursorS = text.length();
				// A numbered list starts at "1.". Example: for the text "abc" with delimiter "-",
				// cursorS is 3 and the offset is 3, so the text becomes "abc\n- " and the cursor
				// lands at 6.
				String delimiter = scrollDelimiter.equals("NL") ? "1." : scrollDelimiter;
				if (text.length() > 0) {
					bulletFlag = true;
					// The offset covers the "\n", the delimiter and the space, counted from the
					// end of the text.
					cursorOffset = delimiter.length() + 2;
					mBodyText.setText(text + "\n" + delimiter + " ");
				} else {
					bulletFlag = true;
					// With empty text there is no newline, so the offset is only the delimiter
					// plus the space; for "1. " it is 3.
					cursorOffset = delimiter.length() + 1;
					mBodyText.setText(delimiter + " ");
				}
			} else {
				bulletList = 0;
			}
			// Stored in the widget row so the setting survives reopening and is picked up by
			// updateConfig.
			db.open();
			db.updateBulletList(wid, bulletList);
			db.close();
			act.setBullets(bulletList);
			break;
		}
	}


	/**
	 * Resets note so a stale text is not shown when the reload selects a checklist or finds no
	 * rows.
	 */
	public void updateArchive() {
		note = null;
		loadText();
		// loadText runs synchronously. A null note means a checklist or no texts.
		if (note != null)
			mBodyText.setText(note);
	}
	
	/**
	 * Applies the widget's current display settings without reloading the texts.
	 */
	public void updateConfig() {
		// reload the display settings from the database and reapply them
		
		db.open();
        Cursor c = db.fetchNote(wid);
        textColor = c.getInt(c.getColumnIndexOrThrow("color"));
        tempText = c.getInt(c.getColumnIndexOrThrow("temp_text"));
        tempTextColor = c.getInt(c.getColumnIndexOrThrow("temp_text_color"));
		textAlign = c.getInt(c.getColumnIndexOrThrow("text_align"));
		enableSpeak = c.getInt(c.getColumnIndexOrThrow("enable_speak"));
		typeface = c.getInt(c.getColumnIndexOrThrow("typeface"));
		textStyle = c.getInt(c.getColumnIndexOrThrow("text_style"));
		boardColor = c.getInt(c.getColumnIndexOrThrow("bColor"));
        cursorPos = c.getInt(c.getColumnIndexOrThrow("cursorPos"));
        bulletList = c.getInt(c.getColumnIndexOrThrow("bulletList"));
        scrollDelimiter = c.getString(c.getColumnIndexOrThrow("note_backup"));
        displayMToggle = c.getInt(c.getColumnIndexOrThrow("displayMarkerToggle"));
        c.close();
        
        db.close();
        
        // The order matters only in that every setter reads the fields just loaded.
        setEditColor();
        act.setNameBackground(boardColor);
        setGravity(); // set alignment (left/center/right)
        setSpeakButton();
        setTypeface(); // set font
        setTextToggle();
        // Checklist rows copy the colors and fonts when they are built, so they must be rebuilt to
        // pick up the new values.
        if (note == null)
        	updateChecklist(); // reload and repaint the checklist
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE) {
            // Append the most likely result from speech recognition to the note
            if (data != null) {
	        	// Only the first, most likely match is used. It is appended on a new line unless
	        	// the note is empty.
	        	ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
	        	String vnote = matches.get(0).trim();
	        	note = mBodyText.getText().toString();
	        	if (note.length() > 0)
	        		note = note + "\n" + vnote;
	        	else
	        		note += vnote;
	        	mBodyText.setText(note);
            }
        } else if (requestCode == TEXT_LIST_REQUEST_CODE) {
        	// The list activity may have added, deleted or reselected texts, so all lists are
        	// rebuilt.
        	loadText();
        }
    }	
	
	/**
	 * Sets ERROR before finishing so onDestroy does not overwrite data after a failed load.
	 */
	private void errorToast(String n) {
        Toast.makeText(act, "Error " + n + " - Email developer if continues", Toast.LENGTH_LONG).show();
        ERROR = true;
        finish();
    }
	
	private void setSpeakButton() {
		Button speak = (Button) fl.findViewById(R.id.speak);

        // Shown only for text notes; voice input has no place in a checklist.
        if (enableSpeak == 1 && note != null) {
            speak.setVisibility(View.VISIBLE);
            speak.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    startVoiceRecognitionActivity();
                }
            });
        } else {
            speak.setVisibility(View.GONE);
        }
	}
	
	private void setEditColor() {
		// set the color of the EditText
		if (tempText == 0)
			mBodyText.setTextColor(textColor);
		else
			mBodyText.setTextColor(tempTextColor);
	}
	
	private void setGravity() {
		// set the gravity of the EditText
		if (textAlign == 0)
			mBodyText.setGravity(Gravity.CENTER_HORIZONTAL);
		else if (textAlign == 1)
			mBodyText.setGravity(Gravity.LEFT);
		else
			mBodyText.setGravity(Gravity.RIGHT);
	}
	
	private void setTypeface() {
		// set the typeface of the EditText
		
		Typeface tf;
		// 0 selects the default font, 1 monospace and any other value serif. Any textStyle other
		// than 0 is bold.
		if (typeface == 0)
			tf = Typeface.DEFAULT;
		else if (typeface == 1)
			tf = Typeface.MONOSPACE;
		else
			tf = Typeface.SERIF;
		int style;
		if (textStyle == 0)
			style = Typeface.NORMAL;
		else
			style = Typeface.BOLD;
		mBodyText.setTypeface(tf, style);
	}
	
	/**
	 * Saves only when a text note is shown and at least one text exists. Updating note_list keeps
	 * the arrow navigation from showing the old body.
	 */
	public void save() {
		if (note != null && TEXT_COUNT != 0) {
			db.open();
			note = mBodyText.getText().toString();
			db.updateTextNote(tid, note, System.currentTimeMillis());
			db.close();
			note_list.set(CURRENT, note);
		}
    }
	
	/**
	 * Rewrites Note-<wid_use>.txt on external storage. Each note is wrapped in BEGIN and END lines
	 * that carry its name.
	 */
	private void noteToFile() {
		// write notes to an external file for the user
		if (WhiteboardUtils.getExternalState()) {
			
			String file = "Note-" + wid_use + ".txt";
			File outFile = new File(WhiteboardUtils.getExternalDir(), file);
			WhiteboardUtils.deleteExternalFile(file);
			
			db.open();
			Cursor c = db.fetchAllText(wid_use);
			
			String full = "";
			
			// When the database has no rows, the in-memory lists are used and the current note
			// takes the place of its list entry. Otherwise every row is written in cursor order.
			if (c.getCount() == 0) {
				
				for (int i = 0; i < note_list.size(); i++) {
					full += "- - - - - BEGIN " + name_list.get(i) + " - - - - -\n\n";
					if (i == CURRENT)
						full += note;
					else
						full += note_list.get(i);
					full += "\n\n- - - - - END " + name_list.get(i) + " - - - - -\n\n";
				}
			} else {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					String name = c.getString(c.getColumnIndexOrThrow("name"));
					full += "- - - - - BEGIN " + name + " - - - - -\n\n";
					full += c.getString(c.getColumnIndexOrThrow("body")) + "\n\n";
					full += "- - - - - END " + name + " - - - - -\n\n";
					c.moveToNext();
				}
			}

			c.close();
			db.close();
			
			try {
				// A write failure only logs a stack trace, and the database has already been
				// closed.
				FileWriter writer = new FileWriter(outFile);
				writer.write(full);
				writer.flush();
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Opens the list of texts for this widget and passes the open text's id. The result returns to
	 * onActivityResult, which reloads.
	 */
	private void launchTextNotes() {
		// display a list of all text notes on the widget
		Intent wml = new Intent(act, WhiteboardTextList.class);
	    wml.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
	    wml.putExtra("com.pelritix.whiteboardpro.wid_use", wid_use);
	    wml.putExtra("com.pelritix.whiteboardpro.openText", tid);
        startActivityForResult(wml, TEXT_LIST_REQUEST_CODE);
        // The arrows are hidden while the list is on top; setTextToggle shows them again on the
        // next measure.
        text_left.setVisibility(View.GONE);
		text_right.setVisibility(View.GONE);
	}
	
	/**
	 * Rebuilds the three lists from every row of wid_use. The selected row is the one whose id
	 * matches "TEXT_SELECT_<wid>", and type 1 rows are checklists whose body is stored as null. If
	 * no row matches, the first row is selected and its id is stored.
	 */
	private void loadText() {
		// load all texts from the database
		
		tid_list.clear();
        note_list.clear();
        name_list.clear();
		
		db.open();
		Cursor c = db.fetchAllText(wid_use);
		c.moveToFirst();
		int count = c.getCount();
		boolean flag = false; // the selected note was found in the database
		int i = 0;
		
		while (!c.isAfterLast()) {
			int id = c.getInt(c.getColumnIndexOrThrow("_id"));
			String body = c.getString(c.getColumnIndexOrThrow("body"));
			String name = c.getString(c.getColumnIndexOrThrow("name"));
			int type = c.getInt(c.getColumnIndexOrThrow("type"));
			// The preference default is 0, which selects nothing unless a row has id 0.
			if (id == settings.getInt("TEXT_SELECT_" + wid, 0)) {
				tid = id;
				note = body;
				this.name = name;
				flag = true;
				CURRENT = i;
				if (type == 1)
					note = null;
			}
			
			if (type == 1)
				body = null;
			
			tid_list.add(id);
			note_list.add(body);
			name_list.add(name);
			
			c.moveToNext();
			i++;
		}

		if (!flag && count > 0) {
			c.moveToFirst();
			tid = c.getInt(c.getColumnIndexOrThrow("_id"));
			note = c.getString(c.getColumnIndexOrThrow("body"));
			this.name = c.getString(c.getColumnIndexOrThrow("name"));
			if (c.getInt(c.getColumnIndexOrThrow("type")) == 1)
				note = null;
			CURRENT = 0;
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("TEXT_SELECT_" + wid, tid);
			editor.commit();
		}
		
		c.close();
		db.close();
		
		// Set before setTextToggle, which reads it to decide whether the arrows appear.
		TEXT_COUNT = tid_list.size();
		
		setTextToggle();

		act.setupTextToolbar();
		
		// setCurrent indexes the lists, so it runs only when at least one row exists; otherwise
		// the empty view is shown.
		if (count > 0) {
			setCurrent();
			act.setEmptyView(View.GONE);
		} else
			act.setEmptyView(View.VISIBLE);
		
	}

	/**
	 * Shows the arrows only when there are at least two texts, the marker toggle is on and the
	 * keyboard is closed. It also runs on every measure pass of the lined view, so the arrows
	 * follow the keyboard state.
	 */
	private void setTextToggle() {
		
		if (TEXT_COUNT > 1 && displayMToggle == 1 && !isKeyboardOpen) {
			
			text_left.setVisibility(View.VISIBLE);
			text_left.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (EDIT)
						save();
					EDIT = false;
					// Wraps around. With TEXT_COUNT 3, left from 0 goes to 2, and right from 2
					// goes to 0.
					if (CURRENT == 0)
			        	CURRENT = TEXT_COUNT-1;
			        else
			        	CURRENT--;
					setCurrent();
				}
			});

			text_right.setVisibility(View.VISIBLE);
			text_right.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (EDIT)
						save();
					EDIT = false;
					if (CURRENT == TEXT_COUNT-1)
			        	CURRENT = 0;
			        else
			        	CURRENT++;
					setCurrent();
				}
			});

		} else {
			text_left.setVisibility(View.GONE);
			text_right.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the entry at CURRENT and stores its id as the selection, so loadText and onDestroy
	 * find it again.
	 */
	private void setCurrent() {
		tid = tid_list.get(CURRENT);
		note = note_list.get(CURRENT);
		name = name_list.get(CURRENT);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("TEXT_SELECT_" + wid, tid);
		editor.commit();
		if (note != null) {
			// setup installs the watcher before setText, so the watcher also handles the loaded
			// text.
			setup(true);
			mBodyText.setText(note);
			undo = note;
		} else {
			setup(false);
		}
		act.setupTextToolbar();
		act.updateName(name);
	}
	
	/**
	 * For text, this sets the cursor and style and replaces any earlier watcher so only one stays
	 * attached. For a checklist, it shows the checklist layout, wires the add button and rebuilds
	 * the rows.
	 */
	private void setup(boolean hasText) {
		if (hasText) {
			
			mBodyText.setVisibility(View.VISIBLE);
	        checklist_layout.setVisibility(View.GONE);
	        Editable e = mBodyText.getText();
	        if (cursorPos == 1)
	        	Selection.setSelection(e, e.length());
	        else
	        	Selection.setSelection(e, 0);
	        cursorS = mBodyText.getSelectionStart();
	        setEditColor();
	        setGravity();
	        setTypeface();
	        
	        if (watcher != null)
	        	mBodyText.removeTextChangedListener(watcher);
	        
	        watcher = new TextWatcher() {
				
				public void afterTextChanged(Editable s) { 
					// Any change, including those made by setText, marks the note as unsaved.
					EDIT = true;
					if (bulletList != 0) {
						int orig = textLength;
						String text = s.toString();
						textLength = text.length();
						// The change came from a setText that inserted a prefix, so the cursor is
						// moved past the prefix. If a number was inserted, the following lines are
						// renumbered up.
						if (bulletFlag) {
							Selection.setSelection(s, cursorS  + cursorOffset);
							cursorS = cursorS  + cursorOffset;

							bulletFlag = false;
							
							if (insertFlag) {
								insertFlag = false;
								reorderNumberList(true);
							}
							
						} else if (deleteFlag == true) {
							Selection.setSelection(s, cursorS);
							deleteFlag = false;
							
							reorderNumberList(false);
							
						} else if (reorderFlag) {
							reorderFlag = false;
							reorderMeasureFlag = true;
						} else {
							cursorS = mBodyText.getSelectionStart();
							
							if (orig > textLength) { // text deleted
								
								// Example: the user deletes the space in "1. a\n2. ". The text is
								// "1. a\n2." with the cursor at 7; the scan finds '.' at 6, the
								// digit '2' at 5 and the newline at 4, and sets the text to "1. a"
								// with cursorS 4.
								if (scrollDelimiter.equals("NL")) { // if numbered list
									
									// delete the old number and reorder the rest
									
									int pos = mBodyText.getSelectionStart();
									
									// old number
									if (pos <= 1 || !("" + text.charAt(pos-1)).equals(".")) { // no period right before the cursor
										return;
									}							

									int index = pos - 2;
									
									while (index >= 0) {
										
										// At index 0 there is no newline, so the number at the
										// very start of the text is removed as well.
										if (("" + text.charAt(index)).equals("\n") || index == 0) { // we found the newline
											deleteFlag = true;
											cursorS = index;
											mBodyText.setText(text.substring(0,index) + text.substring(pos,text.length()));
											return;
										}
										try {
											@SuppressWarnings("unused")
											int tempn = Integer.parseInt("" + text.charAt(index));
										} catch (NumberFormatException e) {
											// illegal character, this must not be a numbered list
											return;
										}
										
										index--;
										
									}
									
								}
								
								return;
							} else if (textLength > 0) { // text inserted
								
								String delimiter = scrollDelimiter;
								boolean isNewline;
								
								try {
									// The check needs the character just before the cursor. With
									// the cursor at 0, substring throws, and the change is
									// ignored.
									isNewline = text.substring(cursorS-1,cursorS).equals("\n");
								} catch (StringIndexOutOfBoundsException e) {
									Log.w(TAG, e.toString());
									return;
								}
								
								// Only a newline typed at the cursor starts a new item; any other
								// insert is left unchanged.
								if (textLength > orig && isNewline) { // new line insert
									
									bulletFlag = true;
									// With a literal delimiter, the cursor moves 2 characters past
									// the newline, the width of a one-character delimiter and its
									// space.
									cursorOffset = 2;
									
									if (scrollDelimiter.equals("NL")) { // if numbered list
										
										cursorOffset = 3;
										
										// search back until the previous newline to find the number to increment
										// insert number after the new line and "." after number
										// reorder all numbers after
										
										int prev;
										// Starting the search at cursorS-2 skips the newline just
										// typed and finds the start of the previous line; -1 means
										// that line starts the text.
										if (textLength > 2)
											prev = text.lastIndexOf("\n", cursorS-2); // position of the previous '\n'
										else
											prev = -1;
										
										int numb = 1;
										
										if (cursorS > 1) {
											int start = prev+1;
											
											try {
												
												// The number is the text from the start of the
												// previous line up to its first dot. Example: for
												// "1. a\n" with cursorS 5, prev is -1, the number is
												// "1", numb is 2, the offset is 3, and the result is
												// "1. a\n2. " with the cursor at 8.
												int dot = text.substring(start,textLength).indexOf(".");
												
												String numbSub = text.substring(prev+1,prev+1+dot);
												numb = Integer.parseInt(numbSub) + 1;
												
												// Going from 9 to 10 adds a digit, so the offset
												// grows by one more.
												if (numb == 10) {
													cursorOffset = numbSub.length() + 3;
												} else {
													cursorOffset = numbSub.length() + 2;
												}
												
											} catch (NumberFormatException e) {
												Log.w(TAG, e.toString());
											} catch (StringIndexOutOfBoundsException e) {
												Log.w(TAG, e.toString());
											}
											
										}
										
										// If parsing failed, numb stays 1 and the offset stays 3,
										// so "1. " is inserted.
										delimiter = numb +".";
										
										insertFlag = true;
										
									}
									
									mBodyText.setText(text.substring(0,cursorS) + delimiter + " " + text.substring(cursorS));
									
								} else {
									return;
								}
							}
						}
						
					}
					
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			};
		
			mBodyText.addTextChangedListener(watcher);
			
		} else { // setup checklist view [show add button and checklist list linearlayout]
			checklist_layout.setVisibility(View.VISIBLE);
	        mBodyText.setVisibility(View.GONE);

	        // The add button opens the dialog in add mode with no entry id.
	        checklist_add = (ImageView) fl.findViewById(R.id.checklist_add);
            checklist_add.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    checkbox(false, -1);
                }
            });

	        checklist_list = (LinearLayout) fl.findViewById(R.id.checklist_list);
	        updateChecklist();
		}
		
		setSpeakButton();
	}

	/**
	 * For edit mode, cid is an entry row id; for the insert button, a position is passed in the
	 * same argument.
	 */
	private void checkbox(boolean edit, int cid) {
		
		// show checklist entry dialog where user can add, edit, insert or delete the entry

		new ChecklistDialog(act, tid, cid, edit, new ChecklistListener()).show();
	}

    /**
     * Applies a dialog result. Action 0 appends at position clist.length; 1 inserts at pos by
     * shifting positions at or above it up by one; 2 edits the body; 3 deletes and shifts later
     * positions down; any other value swaps pos with pos-1. Positions must stay 0..n-1 without
     * gaps for loadChecklist.
     */
    private class ChecklistListener implements ChecklistDialog.ReadyListener {
        public void ready(int tid, int cid, int pos, String note, int action) {
            db.open();
            if (action == 0) {
                db.createChecklist(tid, note, clist.length);
            } else if (action == 1) {
    			Log.w("pos", "" + pos);
                // Open up room at position pos to accomodate the new entry
                Cursor c = db.fetchAllChecklist(tid);
        		c.moveToFirst();

        		while (!c.isAfterLast()) {
        			int id = c.getInt(c.getColumnIndexOrThrow("_id"));
        			int p = c.getInt(c.getColumnIndexOrThrow("position"));
        			if (p >= pos)
        				db.updateChecklistPosition(id, p+1);
        			c.moveToNext();
        		}
        			
        		c.close(); 

                db.createChecklist(tid, note, pos);
            } else if (action == 2) {
                db.updateChecklistNote(cid, note);
            } else if (action == 3) {
                db.deleteChecklist(cid);

                // Correct all checklist item positions that come after the deleted item
                Cursor c = db.fetchAllChecklist(tid);
                c.moveToFirst();

                while (!c.isAfterLast()) {
                    int id = c.getInt(c.getColumnIndexOrThrow("_id"));
                    int p = c.getInt(c.getColumnIndexOrThrow("position"));
                    if (p > pos)
                        db.updateChecklistPosition(id, p-1);
                    c.moveToNext();
                }

                c.close();
            } else {
                // Moves the entry up one place. Example: for pos 2, the row at 2 gets position 1
                // and the row at 1 gets 2. clist must still match the database from the last load.
                db.updateChecklistPosition(clist[pos], pos-1);
                db.updateChecklistPosition(clist[pos-1], pos);
                updateChecklist();
            }
            db.close();
            updateChecklist();
        }
    }
	
	/**
	 * Posts the rebuild to the handler, so it runs on the thread that created the fragment rather
	 * than in the caller.
	 */
	public synchronized void updateChecklist() {
		
		handler.post(new Runnable() {
			public void run() {
				loadChecklist();
			}
		});
		
	}
	
	/**
	 * Rebuilds one row per entry: an insert icon, a check box and the text. The rows are placed by
	 * their stored position, not by cursor order.
	 */
	private void loadChecklist() {
		checklist_list.removeAllViews();
		
		db.open();
		
		Cursor c = db.fetchAllChecklist(tid);
		
		int count = c.getCount();
		
		clist = new int[count];
		
		c.moveToFirst();
		
		for (int i = 0; i < count; i++) {
			// Placeholders let each row replace the view at its own position, whatever order the
			// cursor returns rows in.
			checklist_list.addView(new View(act));
		}
		
		while (!c.isAfterLast()) {
			int r_id = c.getInt(c.getColumnIndexOrThrow("_id"));
			int pos = c.getInt(c.getColumnIndexOrThrow("position"));
			
			// A position outside 0..count-1 cannot be placed, so the rebuild stops there and later
			// rows are not shown.
			if (pos < 0 || pos >= clist.length) {
				Toast.makeText(act, "An error occurred :( Your notes will be backed up in the external text file.", Toast.LENGTH_LONG).show();
				break;
			}
			
			clist[pos] = r_id;
			
			int selected = c.getInt(c.getColumnIndexOrThrow("selected"));
			String check = c.getString(c.getColumnIndexOrThrow("body"));
			
			LinearLayout ll = new LinearLayout(act);
			ll.setOrientation(LinearLayout.HORIZONTAL);

            ImageView insert = new ImageView(act);
            insert.setImageResource(R.drawable.checkbox_insert);
            insert.setBackgroundResource(R.drawable.menu_highlight_selector);
            insert.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
					checkbox(false, pos);
	            }   
            });
            insert.setPadding(5,5,5,5);
            ll.addView(insert);
			
			CheckBox cb = new CheckBox(act);
			// The check box and text view ids hold the position, so their listeners find the row
			// id through clist.
			cb.setId(pos);
			
			if (selected == 1)
				cb.setChecked(true);
				
			cb.setOnClickListener(new View.OnClickListener() {
    	        public void onClick(View view) {
    	        	db.open();
    	        	if (((CheckBox)view).isChecked())
    	        		db.updateChecklistSelected(clist[view.getId()], 1);
    	        	else
    	        		db.updateChecklistSelected(clist[view.getId()], 0);
    	        	db.close();
    	        }	             
			});
            
            cb.setPadding(0,0,5,0);
			ll.addView(cb);
			
			TextView tv = new TextView(act);
			
			LinearLayout.LayoutParams llP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llP.setMargins(0, 0, 20, 15); 
			tv.setLayoutParams(llP);
			tv.setPadding(5,5,5,5);
			
			tv.setBackgroundColor(Color.argb(20, 0, 0, 0));
			tv.setId(pos);
			tv.setText(check);
            tv.setBackgroundResource(R.drawable.menu_highlight_selector);
            tv.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
		    		checkbox(true, clist[view.getId()]);
	            }   
            });

			if (tempText == 0)
				tv.setTextColor(textColor);
			else
				tv.setTextColor(tempTextColor);
			
			Typeface tf;
			if (typeface == 0)
				tf = Typeface.DEFAULT;
			else if (typeface == 1)
				tf = Typeface.MONOSPACE;
			else
				tf = Typeface.SERIF;
			int style;
			if (textStyle == 0)
				style = Typeface.NORMAL;
			else
				style = Typeface.BOLD;
			tv.setTypeface(tf, style);
			
			ll.addView(tv);

            // Replaces the placeholder at this position with the finished row.
            checklist_list.removeViewAt(pos);
			checklist_list.addView(ll, pos);
			
			c.moveToNext();
		}
		
		c.close();
		db.close();
		
	}
	
	private void convertChecklist() {
		db.open();
		
		Cursor c = db.fetchAllTextChecklist(wid_use);
		c.moveToFirst();
		
		// For each checklist, write its entries into the entry's body as plain text
		
		while (!c.isAfterLast()) {
			int id = c.getInt(c.getColumnIndexOrThrow("_id"));
			
			String note = "";
			
			Cursor cc = db.fetchAllChecklist(id);
			cc.moveToFirst();
			
			String[] checklist = new String[cc.getCount()];
			
			while (!cc.isAfterLast()) {
				
				String check = "\u2022 ";
				int checked = cc.getInt(cc.getColumnIndexOrThrow("selected"));
				if (checked == 1) {
					check = "\u221A ";
				}

				int pos = cc.getInt(cc.getColumnIndexOrThrow("position"));
				// Indexing by position assumes positions 0..n-1, as the checklist code keeps them.
				checklist[pos] = check + cc.getString(cc.getColumnIndexOrThrow("body"));
				
				cc.moveToNext();
			}
			
			cc.close();

			for (int i = 0; i < checklist.length; i++) {
				note += checklist[i];
				if (i < checklist.length-1)
					note += "\n";
			}
			
			db.updateTextNote(id, note, System.currentTimeMillis());
			c.moveToNext();
		}
		
		c.close();
		
		db.close();
	}
	
	/**
	 * Deletes every checked entry. After each deletion, unchecked entries at or after its position
	 * move down by one. Checked entries are not shifted because this same pass deletes them.
	 */
	private void deleteAllChecked() {
		db.open();
		Cursor c = db.fetchAllChecklist(tid);
		c.moveToFirst();
		
		while (!c.isAfterLast()) {
			int id = c.getInt(c.getColumnIndexOrThrow("_id"));
			int checked = c.getInt(c.getColumnIndexOrThrow("selected"));
			int pos = c.getInt(c.getColumnIndexOrThrow("position"));
			
			if (checked == 1) {

                db.deleteChecklist(id);

                // Correct all checklist item positions that come after the deleted item
                Cursor c2 = db.fetchAllChecklist(tid);
                c2.moveToFirst();

                while (!c2.isAfterLast()) {
                    int id2 = c2.getInt(c2.getColumnIndexOrThrow("_id"));
                    int checked2 = c2.getInt(c2.getColumnIndexOrThrow("selected"));
                    int pos2 = c2.getInt(c2.getColumnIndexOrThrow("position"));
                    if (checked2 == 0 && pos2 >= pos)
                        db.updateChecklistPosition(id2, pos2-1);
                    c2.moveToNext();
                }
			
                c2.close();
            }
			
			c.moveToNext();
		}
		
		c.close();
		db.close();
	}
	
	public String getNote() {
		return note;
	}
	
	public int getTextCount() {
		return TEXT_COUNT;
	}

	/**
	 * Lifts each channel by 40, or lowers it by 40 when lifting would pass 255. Example: white 255
	 * gives 215, and black 0 gives 40, so the lines stay visible on light and dark boards.
	 */
	public static int getLineColor(int boardColor) {
		int rT = Color.red(boardColor) + 40;
		int gT = Color.green(boardColor) + 40;
		int bT = Color.blue(boardColor) + 40;
		
		if (rT > 255)
			rT = rT - 80;
		if (gT > 255)
			gT = gT - 80;
		if (bT > 255)
			bT = bT - 80;
		
		return Color.rgb(rT, gT, bT);
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Order matters: the text is saved and checklists are written out as text before the file
        // is built from the database.
        if (!ERROR && VIEWED) {
            save(); // save text changes
            convertChecklist();
            // Gives the linked widget the same selected text.
            if (link_wid > -1 && link_wsize > -1) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("TEXT_SELECT_" + link_wid, tid);
                editor.commit();
            }
            noteToFile();
        }
    }

    public void finish() {
    	act.finish();
    }
	

	/**
	 * An EditText that draws a line under each text line in a shade of the board color. While
	 * measuring, it detects the soft keyboard and updates the fragment's arrows and cursor.
	 */
	public static class WhiteboardTextLined extends EditText {
		private Rect mRect = new Rect();
		private Paint mPaint = new Paint();
		private WhiteboardTextFragmentTrans wtf;
		
		public WhiteboardTextLined(Context context, AttributeSet attrs) {
			super(context, attrs);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(Color.GRAY);
		}
	
		@Override
		protected void onDraw(Canvas canvas) {
			int count = getLineCount();
			
			if (wtf != null)
				mPaint.setColor(getLineColor(wtf.boardColor));
			
			for (int i = 0; i < count; i++) {
				 int baseline = getLineBounds(i, mRect);
				 // The line sits one pixel below each text line's baseline, and the text is drawn
				 // over it.
				 canvas.drawLine(mRect.left, baseline + 1, mRect.right, baseline + 1, mPaint);
			}
			
			super.onDraw(canvas);
		}
		
		public void setClass(WhiteboardTextFragmentTrans wtf) {
			this.wtf = wtf;
		}

		@Override
		protected void onMeasure(int w, int h) {
			int maxHeight = MeasureSpec.getSize(h);
			// Requires the view to be inflated with an Activity as its context.
			final Activity activity = (Activity)getContext();
		    Rect rect = new Rect();
		    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		    int statusBarHeight = rect.top;
		    int height = activity.getWindowManager().getDefaultDisplay().getHeight();
		    int diff = (height - statusBarHeight - maxHeight); 
		    // If the height offered to the view is more than 200 pixels below the screen height
		    // minus the status bar, the keyboard is taken to be open.
		    if (diff > 200) { // keyboard showing
		    	isKeyboardOpen = true;
			} else {
				isKeyboardOpen = false;
			}
			
			if (wtf != null) {
				wtf.setTextToggle();

				// With cursorPos 1 the cursor jumps to the end when the keyboard opens, except on
				// the pass right after renumbering. The flag is cleared every time, so it skips
				// one pass only.
				if (wtf.cursorPos == 1 && isKeyboardOpen && !wtf.reorderMeasureFlag){
					Editable e = wtf.mBodyText.getText();
				    Selection.setSelection(e, e.length());
				}
				wtf.reorderMeasureFlag = false;
			}
			
			super.onMeasure(w, h);
		}
	
	}

}
