/*
 * Fragment that shows and edits the texts belonging to one widget, where each text is either free
 * text or a checklist stored in WhiteboardDb. onCreateView reads the widget's settings row, then
 * loadText fills three parallel lists (ids, bodies, names) for every text of wid_use, and
 * setCurrent shows the entry at CURRENT. A text body goes in an EditText whose TextWatcher adds
 * bullet or number markers. A checklist is rebuilt view by view from its rows. The host
 * WhiteboardEdit forwards menu picks to onMenuSelected, and the chosen text id is kept in
 * SharedPreferences under "TEXT_SELECT_" plus the widget id. In onDestroy the text is saved,
 * checklists are flattened into text bodies and every text is written to an external file.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A null note means the current entry is a checklist, and most methods branch on that. CURRENT,
 * TEXT_COUNT and isKeyboardOpen are static, so every instance shares them.
 */
public class WhiteboardTextFragment extends Fragment {

	static final String TAG = "WhiteboardText";

    private EditText mBodyText;

    /**
     * Ids the host activity passes to onMenuSelected.
     */
    public static final int TEXT_MENU_ID = 1;
    public static final int BULLET_MENU_ID = 2;
    public static final int CLEAR_MENU_ID = 3;
    public static final int CLEAR_CHECKED_MENU_ID = 4;
    public static final int UNDO_MENU_ID = 5;
    public static final int CUT_MENU_ID = 6;
    public static final int DELETE_MENU_ID = 7;

    /**
     * Request codes that let onActivityResult tell the speech result from the return of the text
     * list screen.
     */
    static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
    static final int TEXT_LIST_REQUEST_CODE = 1235;
    
    SharedPreferences settings;
    private WhiteboardDb db;
    
    /**
     * note is the current body, or null for a checklist. undo is the body as setCurrent loaded it.
     * scrollDelimiter is the bullet marker, where "NL" means a numbered list.
     */
    private String note, undo, scrollDelimiter, name;
    /**
     * Maps a checklist row's position to its database id. loadChecklist rebuilds it, and click
     * listeners look rows up in it by view id.
     */
    private int[] clist;
    
    /**
     * cursorS is the caret saved before the code calls setText itself. cursorOffset is how far the
     * watcher moves the caret past a marker it inserted.
     */
    private int textColor, boardColor, textAlign, enableSpeak, cursorPos, bulletList,
    	typeface, textStyle, cursorS, cursorOffset, textLength, wid, tid, wid_use,
    	displayMToggle, link_wsize, link_wid, tempText, tempTextColor;
    
    /**
     * The bullet flags pass state from one TextWatcher call to the next, so the watcher's own
     * setText calls are not handled as typing. reorderMeasureFlag stops onMeasure from moving the
     * caret after a renumber.
     */
    private boolean EDIT = false, ERROR = false, VIEWED = false, bulletFlag = false, insertFlag = false,
    	deleteFlag = false, reorderFlag = false, reorderMeasureFlag = false, CCP_ACTIVE = false,
    	CCP_SELECT = false, CCP_isCut = false;
    
    /**
     * Id of the checklist that selected rows were cut or copied from, used when pasting a cut.
     */
    private int CCP_ID;
    
    private ImageView checklist_add, text_left, text_right;

    private LinearLayout checklist_layout;
    
    private LinearLayout checklist_list;
    
    FrameLayout fl;
    
    /**
     * Database ids of checklist rows picked in select mode. It is null whenever cut/copy/paste is
     * off.
     */
    private ArrayList<Integer> CCP_SELECTED;
    
    WhiteboardEdit act;
    
    /**
     * Created on the UI thread, so the checklist rebuilds that updateChecklist posts run there.
     */
    final Handler handler = new Handler();
    
    /**
     * Index into tid_list, note_list and name_list of the text on screen.
     */
    private static int CURRENT;
    
    /**
     * Parallel lists in the database cursor's order. note_list holds null for checklist entries.
     */
    private List<String> note_list, name_list;
    private List<Integer> tid_list;
    
    private static int TEXT_COUNT;
    
    /**
     * Set by WhiteboardTextLined.onMeasure. The previous/next arrows stay hidden while it is true.
     */
    private static boolean isKeyboardOpen;
    
    /**
     * Kept so setup can remove the old listener before adding a new one. Without that, each switch
     * of text would stack another watcher.
     */
    TextWatcher watcher;
    
    public WhiteboardTextLined wtl;
    
    private TextView cut, copy, paste;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);             
        
        // Assumes the host activity is a WhiteboardEdit.
        act = (WhiteboardEdit)getActivity();
        db = new WhiteboardDb(act);     
        settings = act.getSharedPreferences("WhiteboardPro", 0);
        
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        
		// Returns null with no view when the launch intent has no extras or the widget has no
		// settings row.
		fl = (FrameLayout) inflater.inflate(R.layout.text_layout, container, false);
		
        Intent intent = act.getIntent();
        Bundle extras = intent.getExtras();
        if (extras == null) {
    	    Toast.makeText(act, R.string.error_opening, Toast.LENGTH_LONG).show();
    	    return null;
        } else {
           	// The widget id defaults to 0 when the extra is missing.
           	wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
           	
           	db.open();
    		Cursor c = db.fetchNote(wid);
    		
    		c.moveToFirst();
    		if (c.getCount() == 0) {
        		errorToast("T1");
        		return null;
    		} else {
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
              	// The note_backup column holds the bullet marker, with "NL" meaning numbered.
              	scrollDelimiter = c.getString(c.getColumnIndexOrThrow("note_backup"));
              	displayMToggle = c.getInt(c.getColumnIndexOrThrow("displayMarkerToggle"));
              	
              	// A "T" in lastEdit marks the first open. In that case a "New Text" is created if
              	// the text set is empty, and the "T" is stripped so this happens only once.
              	String firstTime = c.getString(c.getColumnIndexOrThrow("lastEdit"));
              	c.close();
              	
              	// Texts are looked up by wid_use, while the settings row and preference keys use
              	// wid.
              	wid_use = act.getWIDUSE();
              	// A linked widget id of -1 means no link. onDestroy copies the selection to the
              	// linked widget only when a link is set.
              	link_wid = settings.getInt("LINK_WID_" + wid, -1);
              	link_wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
               	if (firstTime.contains("T")) {
               		Cursor texts = db.fetchAllText(wid_use);
               		if (texts.getCount() == 0) tid = (int) db.createText(wid_use, 0, "New Text");
               		texts.close();
               		
					db.updateFirstTimeEdit(wid, firstTime.replace("T", ""));
               	}
              	db.close();
    		}
    		
            mBodyText = (EditText)fl.findViewById(R.id.board);
            checklist_layout = (LinearLayout)fl.findViewById(R.id.checklist_layout);
            
            // Same view as mBodyText, typed as the lined subclass. It gets this fragment so it can
            // read boardColor and move the caret in mBodyText.
            wtl = (WhiteboardTextLined)fl.findViewById(R.id.board);
            wtl.setClass(this);
            isKeyboardOpen = false;
            
            /*
             * Arrows next to the text box that switch to the previous or next text note.
             */
            text_left = (ImageView)fl.findViewById(R.id.text_left);
            text_right = (ImageView)fl.findViewById(R.id.text_right);

    		
            mBodyText.setBackgroundColor(Color.TRANSPARENT);  
            mBodyText.setOnClickListener(new OnClickListener() {

    			@Override
    			public void onClick(View v) {
    		        act.closeExtras();
    				
    			}

    		});	
           
            
            act.setBullets(bulletList);
            
			// The lists exist before loadText runs, because loadText clears and refills them.
			tid_list = new ArrayList<Integer>();
			note_list = new ArrayList<String>();
			name_list = new ArrayList<String>();
    		loadText();
            
           	setHasOptionsMenu(true);
           	// Starts the background rotation of the external backup files.
           	runInBackground();
           	
           	// onDestroy saves only when this is set, so an open that failed writes nothing.
           	VIEWED = true;
           	return fl;
        }
	}
	
    /**
     * Walks forward from the caret and renumbers each following line that starts with "N.", adding
     * 1 when bool is true and subtracting 1 otherwise. It stops at the first line without a
     * number. Example: "1. a\n2. \n2. b" with the caret after the new "2. " becomes "1. a\n2. \n3.
     * b".
     */
    private void reorderNumberList(boolean bool) {
    	int pos = mBodyText.getSelectionStart();
    	String text = mBodyText.getText().toString();
    	int length = text.length();
    	while (pos < length) {
    		String sub = text.substring(pos, length);
        	int breakI = sub.indexOf("\n");
        	// The dot is searched from the newline onward, so the number is the text between that
        	// newline and the first dot after it.
        	int dotI = sub.indexOf(".", breakI);
        	if (breakI != -1 && dotI != -1 && breakI < dotI) {
        		String numbSub = sub.substring(breakI + 1, dotI);
        		int numb;
        		try {
        			numb = Integer.parseInt(numbSub);
        			if (bool) numb++;
        			else numb--;
        		} catch (NumberFormatException e) {
            		Log.w(TAG, e.toString());
        			break;
        		}
        		
        		// Marks the next watcher call as caused by this setText, so it is not taken as a
        		// typed edit.
        		reorderFlag = true;
        		text = text.substring(0, pos + breakI + 1) + numb + text.substring(pos + dotI);
        		length = text.length();
        		mBodyText.setText(text);
        		// Moves past the dot of the line just renumbered, so the next search finds the
        		// newline that ends that line.
        		pos = pos + dotI + 1;
        		/*
        		 * The number gained a digit, so skip one more character.
        		 */
        		if (bool && (numb == 10 || numb == 100 || numb == 1000)) pos++;
        	} else {
        		break;
        	}
    	}
    	// setText moved the caret, so it is put back where the watcher last saved it.
    	mBodyText.setSelection(cursorS);
    }
    
    /**
     * Rotates the backup files in the external dir on a worker thread. An OLD2 file becomes OLD1,
     * OLD1 becomes OLD, and OLD is deleted. A plain "Note-<id>.txt" whose widget no longer exists
     * becomes OLD2. An orphaned backup is therefore removed on the fourth open after its widget is
     * gone.
     */
    private void runInBackground() {
    	new Thread() {
    		public void run() {
    			try {
    				if (WhiteboardUtils.getExternalState()) {
    					File dir = new File(WhiteboardUtils.getExternalDir());
    					File[] files = dir.listFiles();
    					for (int i=0; i<files.length; i++) {
    						String str = files[i].getAbsolutePath();
    						if (str.endsWith(".txt") && str.contains("Note-")) {
    							// The id is the text between "Note-" and ".txt", for example 42
    							// from "OLD1-Note-42.txt".
    							String sub = str.substring(str.indexOf("Note-") + 5, str.length() - 4);
    							int id = Integer.parseInt(sub);
    							if (str.contains("OLD2-Note-")) {
    								files[i].renameTo(new File(WhiteboardUtils.getExternalDir(), "OLD1-Note-" + id + ".txt"));
    							} else if (str.contains("OLD1-Note-")) {
    								files[i].renameTo(new File(WhiteboardUtils.getExternalDir(), "OLD-Note-" + id + ".txt"));
    							} else if (str.contains("OLD-Note-")) {
    								files[i].delete();
    							} else {
    								if (!WhiteboardUtils.widgetExists(act, id))
    									files[i].renameTo(new File(WhiteboardUtils.getExternalDir(), "OLD2-Note-" + id + ".txt"));
    							}
    						}
    					}
    				}
    			} catch (Exception e) { }
    		}
    	}.start();
    }
    
    /**
     * Starts speech input only if some activity can handle the recognizer intent. Otherwise it
     * shows a toast and opens a store page for a recognizer.
     */
    private void startVoiceRecognitionActivity() {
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
     * Persists the new name, then keeps name_list and the activity's title in step with it.
     */
    public void setName(String n) {
    	db.open();
    	db.updateTextName(tid, n);
    	db.close();
    	name = n;
    	name_list.set(CURRENT, n);
    	act.updateName(n);
    }
    
    public String getName() {
    	return name;
    }
    
    public void onMenuSelected(int id) {
        switch (id) {
        case TEXT_MENU_ID:
        	// Checklists are flattened and the current text saved before the list screen opens, so
        	// that screen reads current bodies.
        	convertChecklist();
			save();
			launchTextNotes();
        	break;
        case BULLET_MENU_ID:
			// Turning bullets on appends a marker on a new line. Example: text "abc" with marker
			// "1." gives cursorS 3 and cursorOffset 4, so the watcher puts the caret at 7, the end
			// of "abc\n1. ".
			if (bulletList == 0) {
				bulletList = 1;
				cursorS = mBodyText.getText().length();
				String text = mBodyText.getText().toString();
				
				// "NL" selects numbering, starting at "1.".
				String marker = scrollDelimiter.equals("NL") ? "1." : scrollDelimiter;
				if (text.length() > 0) {
					bulletFlag = true;
					cursorOffset = marker.length() + 2;
					mBodyText.setText(text + "\n" + marker + " ");
				} else {
					bulletFlag = true;
					cursorOffset = marker.length() + 1;
					mBodyText.setText(marker + " ");
				}
			} else {
				bulletList = 0;
			}
			db.open();
			db.updateBulletList(wid, bulletList);
			db.close();
			act.setBullets(bulletList);
        	break;
        case CUT_MENU_ID:
        	// Toggles cut/copy/paste mode and tells the activity the new state.
        	ccp(CCP_ACTIVE?false:true);
        	act.setCCP(CCP_ACTIVE);
        	break;
        // Deletes the text and its checklist rows, moves CURRENT forward (wrapping to 0), and then
        // loadText rebuilds the lists and picks the selection.
        case DELETE_MENU_ID:
        	db.open();
        	db.deleteText(tid);
        	db.deleteAllChecklist(tid);
        	db.close();
        	if (CURRENT == TEXT_COUNT - 1) CURRENT = 0;
        	else CURRENT++;
        	loadText();
        	break;
        case CLEAR_MENU_ID:
        	// A text is emptied in the box and is stored at the next save. A checklist loses all
        	// its rows in the database right away.
        	if (note != null) {
        		mBodyText.setText("");
        	} else {
        		db.open();
        		db.deleteAllChecklist(tid);
        		db.close();
        		updateChecklist();
        	}        	
        	break;
		case CLEAR_CHECKED_MENU_ID:
			deleteAllChecked();
			updateChecklist();
			break;
        case UNDO_MENU_ID:
        	// Restores the body as it was when setCurrent loaded this text.
        	mBodyText.setText(undo);
        	break;
        }
    }
    
    /**
     * Reloads from the database and refreshes the box with the stored body of the selected text.
     */
    public void updateArchive() {
    	note = null;
    	loadText();
    	
    	// loadText sets note; it stays null if the selected text is a checklist, which has no
    	// text to show here.
    	if (note == null) return;
		
		mBodyText.setText(note);
    }
    
    /**
     * Rereads the style columns and reapplies them. A checklist is rebuilt because its row views
     * copy the color and typeface when they are made.
     */
    public void updateConfig() {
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
       	setEditColor();
       	act.setNameBackground(boardColor);
       	setGravity();
       	setSpeakButton();
       	setTypeface();
       	setTextToggle();

       	if (note == null) updateChecklist();
    }
    
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The first recognizer match is appended to the box, on a new line unless the box is
        // empty.
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE) {
            
	        if (data != null) {
	            
		        ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		        String vnote = matches.get(0).trim();
		        note = mBodyText.getText().toString();
		        if (note.length() > 0) note += "\n" + vnote;
		        else note += vnote;
		        mBodyText.setText(note);
	        }
        } else if (requestCode == TEXT_LIST_REQUEST_CODE) {
        	// The text list screen works on the same rows, so the lists and selection are
        	// reloaded.
        	loadText();
        }
    }
    
    /**
     * ERROR makes onDestroy skip saving before the activity is closed.
     */
    private void errorToast(String n) {
		Toast.makeText(act, "Error " + n + " - Email developer if continues", Toast.LENGTH_LONG).show();
		ERROR = true;
		finish();
	}
    
    /*
     * Shows the speak button when it is enabled in the preferences
     * and a text note (not a checklist) is open.
     */
    private void setSpeakButton() {
        Button speak = (Button)fl.findViewById(R.id.speak);
        if (enableSpeak == 1 && note != null) {
         	speak.setVisibility(View.VISIBLE);
     		speak.setOnClickListener(new View.OnClickListener() {
     			@Override
     			public void onClick(View v) {
     				startVoiceRecognitionActivity();
     			}
     		});     		
     	} else {
     		speak.setVisibility(View.GONE);
     	}    	
    }
    
    /*
     * EditText font color is set here.
     */
    private void setEditColor() {
    	// A non-zero tempText selects tempTextColor instead of the normal text color.
    	if (tempText == 0) {
        	mBodyText.setTextColor(textColor);
        } else {
        	mBodyText.setTextColor(tempTextColor);
        }
    }

    /*
     * EditText gravity is set here - center, left or right.
     */
    private void setGravity() {
    	// textAlign 0 centers the text, 1 aligns it left, and any other value aligns it right.
    	if (textAlign == 0) {
    		mBodyText.setGravity(Gravity.CENTER_HORIZONTAL);
    	} else if (textAlign == 1) {
    		mBodyText.setGravity(Gravity.LEFT);
    	} else {
    		mBodyText.setGravity(Gravity.RIGHT);
    	}
    }

    /*
     * EditText type face is set here.
     */
    private void setTypeface() {
    	Typeface tf;
    	if (typeface == 0) tf = Typeface.DEFAULT;
    	else if (typeface == 1) tf = Typeface.MONOSPACE;
    	else tf = Typeface.SERIF;
    	
    	// Any non-zero textStyle maps to style 1, which is Typeface.BOLD.
    	int style = 0;
    	if (textStyle != 0) style = 1;
        mBodyText.setTypeface(tf, style);
    }
    
    /**
     * Saves only when a free text is shown and texts exist. note_list is updated too, so the
     * arrows show the saved body.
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
     * Replaces "Note-<wid_use>.txt" with every text placed between BEGIN and END banner lines.
     * Bodies come from the database. If it returns no rows, the in-memory lists are used, with the
     * live note for the current entry.
     */
    private void noteToFile() {
		if (WhiteboardUtils.getExternalState()) {
	  		String file = "Note-" + wid_use + ".txt";
	  		
	    	File out = new File(WhiteboardUtils.getExternalDir(), file);
	    	WhiteboardUtils.deleteExternalFile(file);
	    	
	    	String myData = "";
	    	db.open();
			Cursor c = db.fetchAllText(wid_use);
			
			if (c.getCount() == 0) {
				for (int i=0; i<note_list.size(); i++) {
			    	myData += "- - - - - BEGIN " + name_list.get(i) + " - - - - -\n\n";
			    	if (i == CURRENT) myData += note;
			    	else myData += note_list.get(i);
			    	myData += "\n\n- - - - - END " + name_list.get(i) + " - - - - -\n\n";
				}
			} else {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					String name = c.getString(c.getColumnIndexOrThrow("name"));
					myData += "- - - - - BEGIN " + name + " - - - - -\n\n";
					myData += c.getString(c.getColumnIndexOrThrow("body"));
					myData += "\n\n- - - - - END " + name + " - - - - -\n\n";
					c.moveToNext();
				}
			}
	    	c.close();
	    	db.close();
	    	
	    	try {
				FileWriter writer = new FileWriter(out);
		    	writer.write(myData);
		    	writer.flush();
		    	writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Passes the widget ids and the open text to the list screen. The arrows stay hidden until the
     * result triggers loadText.
     */
    private void launchTextNotes() {
    	Intent listIntent = new Intent(act, WhiteboardTextList.class);
		listIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		listIntent.putExtra("com.pelritix.whiteboardpro.wid_use", wid_use);
		listIntent.putExtra("com.pelritix.whiteboardpro.openText", tid);
		startActivityForResult(listIntent, TEXT_LIST_REQUEST_CODE);
		
		text_left.setVisibility(View.GONE);
    	text_right.setVisibility(View.GONE);
    }

    
	/**
	 * Loads every text of wid_use in cursor order and selects the one stored under
	 * "TEXT_SELECT_"+wid. Example: ids 5, 8, 9 with 8 stored give CURRENT 1. If the stored id is
	 * absent, the first row is chosen and stored.
	 */
	private void loadText() {
    	final SharedPreferences.Editor editor = settings.edit();
		tid_list.clear();
		note_list.clear();
		name_list.clear();
		
		db.open();
		Cursor c = db.fetchAllText(wid_use);
		c.moveToFirst();
		
		int count = c.getCount(), n = 0;
		boolean found = false;
		while (!c.isAfterLast()) {
			int id = c.getInt(c.getColumnIndexOrThrow("_id"));
			String b = c.getString(c.getColumnIndexOrThrow("body")),
					nm = c.getString(c.getColumnIndexOrThrow("name"));
			int type = c.getInt(c.getColumnIndexOrThrow("type"));
			if (id == settings.getInt("TEXT_SELECT_" + wid, 0)) {
				tid = id;
				note = b;
				name = nm;
				found = true;
				
				CURRENT = n;
				// A type 1 row is a checklist, so it has no editable body.
				if (type == 1) note = null;
			}
			if (type == 1) {
				b = null;
			}
			tid_list.add(id);
			note_list.add(b);
			name_list.add(nm);
			
			c.moveToNext();
			n++;
		}
		// Falls back to the first row when the stored selection is missing.
		if (!found && count > 0) {
			c.moveToFirst();
			tid = c.getInt(c.getColumnIndexOrThrow("_id"));
			note = c.getString(c.getColumnIndexOrThrow("body"));
			name = c.getString(c.getColumnIndexOrThrow("name"));
			if (c.getInt(c.getColumnIndexOrThrow("type")) == 1) {
				note = null;
			}
			
			CURRENT = 0;
			editor.putInt("TEXT_SELECT_" + wid, tid);
			editor.commit();
		}
		c.close();
		db.close();
		
		TEXT_COUNT = tid_list.size();
		setTextToggle();			
		act.setupTextToolbar();
		
		// setCurrent is skipped when there are no texts, because it reads the lists at CURRENT.
		if (count > 0) {
			setCurrent();
			act.setEmptyView(View.GONE);
		} else {
			act.setEmptyView(View.VISIBLE);
		}
    }
    
    /**
     * Arrows appear only when there is more than one text, the marker toggle is 1 and the keyboard
     * is closed. Each click saves edits and wraps around. For example, with 3 texts, left from
     * index 0 goes to 2.
     */
    private void setTextToggle() {
    	if (TEXT_COUNT > 1 && displayMToggle == 1 && !isKeyboardOpen) {
    		text_left.setVisibility(View.VISIBLE);
    		text_left.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (EDIT) save();
					EDIT = false;
					if (CURRENT == 0) CURRENT = TEXT_COUNT - 1;
					else CURRENT--;
					setCurrent();
				}
			});
    		
    		text_right.setVisibility(View.VISIBLE);
    		text_right.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (EDIT) save();
					EDIT = false;
					if (CURRENT == TEXT_COUNT - 1) CURRENT = 0;
					else CURRENT++;
					setCurrent();
				}
			});
    	} else {
    		text_left.setVisibility(View.GONE);
    		text_right.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Reads the entry at CURRENT, stores its id as the selection, and shows it as text or as a
     * checklist. For a text, the loaded body becomes the undo point.
     */
    private void setCurrent() {
    	final SharedPreferences.Editor editor = settings.edit();
    	tid = tid_list.get(CURRENT);
		note = note_list.get(CURRENT);
		name = name_list.get(CURRENT);
		
		editor.putInt("TEXT_SELECT_" + wid, tid);
		editor.commit();

		if (note != null) {		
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
	 * true shows the EditText and installs a fresh bullet watcher. false shows the checklist
	 * layout and rebuilds its rows.
	 */
	private void setup(boolean bool) {
		if (bool) {
			mBodyText.setVisibility(View.VISIBLE);
	    	checklist_layout.setVisibility(View.GONE);
	        
	        Editable e = mBodyText.getText();
	        // cursorPos 1 puts the caret at the end, and any other value puts it at the start.
	        if (cursorPos == 1) Selection.setSelection(e, e.length());	        
	        else Selection.setSelection(e, 0);
	        
	        // Baseline caret position that the watcher's first pass compares against.
	        cursorS = mBodyText.getSelectionStart();
	        
	        setEditColor();
	        setGravity();
	        setTypeface();
	        
	        if (watcher != null) mBodyText.removeTextChangedListener(watcher);
	        watcher = new TextWatcher() {
	        	
	        	// Flags set by the previous pass are handled first, because the watcher's own
	        	// setText calls re-enter here. Only a pass with no flag set is treated as typing.
	        	public void afterTextChanged(Editable s) {
					EDIT = true;
					if (bulletList != 0) {
						int orig = textLength;
						String text = s.toString();
						textLength = text.length();
						// After a marker insert, the caret moves past the marker, and a number
						// insert then renumbers the lines below it upward.
						if (bulletFlag) {
							Selection.setSelection(s, cursorS + cursorOffset);
							cursorS = cursorS + cursorOffset;
							bulletFlag = false;
							if (insertFlag) {
								insertFlag = false;
								reorderNumberList(true);
							}
						} else if (deleteFlag) {
							Selection.setSelection(s, cursorS);
							deleteFlag = false;
							reorderNumberList(false);
						} else if (reorderFlag) {
							reorderFlag = false;
							reorderMeasureFlag = true;
						} else {
							cursorS = mBodyText.getSelectionStart();
							// In numbered mode, erasing back to a "N." prefix removes the whole
							// marker with its newline. Example: "1. a\n2." with the caret at 7
							// finds digits back to the newline at 4 and leaves "1. a".
							if (orig > textLength) { /* Delete Line */
								if (scrollDelimiter.equals("NL")) {
									int pos = mBodyText.getSelectionStart();
									boolean delThis = false;
									if (pos > 1 && ("" + text.charAt(pos - 1)).equals(".")) {
										for (int i=pos-2; i>=0; i--) {
											// i == 0 is tested before the digit check, so reaching
											// the start of the text ends the scan as a match.
											if (("" + text.charAt(i)).equals("\n") || i == 0) {
												delThis = true;
												orig = i;
												break;
											}
											try {
												Integer.parseInt("" + text.charAt(i));
											} catch (NumberFormatException eg) {
												delThis = false;
												break;
											}
										}
										if (delThis) {
											deleteFlag = true;
											cursorS = orig;
											mBodyText.setText(text.substring(0, orig) + text.substring(pos, text.length()));
										}
									}
								}
							} else if (textLength > 0) { /* New Line */
								String marker = scrollDelimiter;
								boolean newline;
								try {
									// With the caret at 0 there is no character before it, so the
									// pass ends here.
									newline = text.substring(cursorS - 1, cursorS).equals("\n");
								} catch (StringIndexOutOfBoundsException e) {
									Log.w(TAG, e.toString());
									return;
								}
								if ((textLength > orig) && newline) {
									bulletFlag = true;
									// An offset of 2 covers a one-character marker plus its space.
									cursorOffset = 2;
									if (scrollDelimiter.equals("NL")) {
										cursorOffset = 3;
										int prev = -1;
										// prev is the newline before the previous line, or -1 when
										// that line is the first.
										if (textLength > 2) prev = text.lastIndexOf("\n", cursorS - 2);
										int numb = 1;
										if (textLength > 2) {
											try {
												String substr = text.substring(prev + 1, textLength);
												int dot = substr.indexOf(".");
												String numbO = text.substring(prev + 1, prev + 1 + dot);
												// Example: "1. a\n" gives prev -1 and number text
												// "1", so numb is 2 and the offset is 3. "9" gives
												// "10." and an offset of 4.
												numb = Integer.parseInt(numbO);
												numb++;
												if (numb == 10) {
													cursorOffset = 3 + numbO.length();
												} else {
													cursorOffset = 2 + numbO.length();
												}
											} catch (NumberFormatException e) {
												Log.w(TAG, e.toString());
											} catch (StringIndexOutOfBoundsException e) {
												Log.w(TAG, e.toString());
											}
											
										}
										marker = numb + ".";
										insertFlag = true;
									}
									// This setText re-enters the watcher, and the bulletFlag
									// branch then places the caret.
									mBodyText.setText(text.substring(0, cursorS) + marker + " " + text.substring(cursorS));
								}
							}
						}
					}
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
	        };
	        mBodyText.addTextChangedListener(watcher);
		} else {
	    	checklist_layout.setVisibility(View.VISIBLE);
	    	mBodyText.setVisibility(View.GONE);
			
	    	checklist_add = (ImageView)fl.findViewById(R.id.checklist_add);
	    	checklist_add.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
			    	// Opens the dialog for a new row, not editing and with no row id.
			    	checkbox(false, -1);
				}
			});
	    	
	    	checklist_list = (LinearLayout)fl.findViewById(R.id.checklist_list);
	    	
		    updateChecklist();
		}
        setSpeakButton();
	}
	
    private void checkbox(boolean edit, int cid) {
    	ChecklistDialog cd = new ChecklistDialog(act, tid, cid, edit, new ChecklistListener());
    	cd.show();
    }
    
    
    /**
     * Posts the rebuild so it runs after the current callback returns, on the handler's thread.
     */
    public synchronized void updateChecklist() {
    	handler.post(new Runnable() {
    		public void run() {
    			loadChecklist();
    		}
    	});
    }
    
    /**
     * Adds one placeholder per row, then swaps each row's view in at its stored position. The list
     * therefore shows position order whatever the cursor order is. Positions must lie in
     * 0..count-1, and the first one outside that range ends the build with a toast.
     */
    private void loadChecklist() {
    	
	    checklist_list.removeAllViews();
	            
		db.open();
    	Cursor c = db.fetchAllChecklist(tid);
    	
    	int count = c.getCount();
    	clist = new int[count];
    	for (int i = 0; i < count; i++) checklist_list.addView(new View(act));
    	
    	c.moveToFirst();
    	while(!c.isAfterLast()) {
    		final int pos = c.getInt(c.getColumnIndexOrThrow("position"));
    		if (pos < 0 || pos >= clist.length) {
    			Log.w("pos", "" + pos);
				Toast.makeText(act, "An error occurred :( Your notes will be backed up in the external text file.", Toast.LENGTH_LONG).show();
    			break;
    		}
    		clist[pos] = c.getInt(c.getColumnIndexOrThrow("_id"));
			
    		final LinearLayout ll = new LinearLayout(act);
    		ll.setOrientation(LinearLayout.HORIZONTAL);
    		ll.setId(pos);
    		
    		ImageView insert = new ImageView(act);
    		insert.setImageResource(R.drawable.checkbox_insert);
    		insert.setBackgroundResource(R.drawable.menu_highlight_selector);
    		// In select mode the row's children get no listeners, so a tap reaches the row's own
    		// listener instead.
    		if (!CCP_SELECT) insert.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    		    	checkbox(false, pos);
    			}
    		});
    		insert.setPadding(5, 5, 5, 5);
    		ll.addView(insert);
    		
    		CheckBox cb = new CheckBox(act);
    		// The view id is the position, which the listener maps back to a database id through
    		// clist.
    		cb.setId(pos);
    		if (c.getInt(c.getColumnIndexOrThrow("selected")) == 1) cb.setChecked(true);
    		if (!CCP_SELECT) cb.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    	        	db.open();
    	        	if (((CheckBox)v).isChecked()) {
    		        	db.updateChecklistSelected(clist[v.getId()], 1);
    	        	} else {
    	        		db.updateChecklistSelected(clist[v.getId()], 0);
    	        	}
    	        	db.close();
    			}
    		});
    		cb.setPadding(0, 0, 5, 0);
    		ll.addView(cb);
    		
    		TextView tv = new TextView(act);
    		LinearLayout.LayoutParams llP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    		llP.setMargins(0, 0, 20, 15);
    		tv.setLayoutParams(llP);
    		tv.setPadding(5, 5, 5, 5);
    		tv.setBackgroundColor(Color.argb(20, 0, 0, 0));
    		tv.setId(pos);
    		tv.setText(c.getString(c.getColumnIndexOrThrow("body")));
    		tv.setBackgroundResource(R.drawable.menu_highlight_selector);
    		if (!CCP_SELECT) tv.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    		    	checkbox(true, clist[v.getId()]);
    			}
    		});
    		
    		if (tempText == 0) {
    			tv.setTextColor(textColor);
    		} else {
    			tv.setTextColor(tempTextColor);
    		}
    		Typeface tf;
	    	if (typeface == 0) tf = Typeface.DEFAULT;
	    	else if (typeface == 1) tf = Typeface.MONOSPACE;
	    	else tf = Typeface.SERIF;
	    	
	    	int style = 0;
	    	if (textStyle != 0) style = 1;
	    	tv.setTypeface(tf, style);
    		
    		ll.addView(tv);
    		
    		// In select mode a tap adds or removes the row's id in CCP_SELECTED and shows it
    		// highlighted or clear.
    		if (CCP_SELECT) {
    			ll.setOnClickListener(new OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					// The first pick shows cut and copy and hides the hint text.
    					if (CCP_SELECTED.isEmpty()) {
    						cut.setVisibility(View.VISIBLE);
    						copy.setVisibility(View.VISIBLE);
        					act.findViewById(R.id.toolbar_ccp_desc).setVisibility(View.GONE);
    					}
						int id = v.getId();
						int index = CCP_SELECTED.indexOf(clist[id]);
						if (index > -1) {
							CCP_SELECTED.remove(index);
							ll.setBackgroundColor(Color.TRANSPARENT);
						} else {
							CCP_SELECTED.add(clist[id]);
							ll.setBackgroundColor(getLineColor(boardColor));
						}
    				}
    			});
    		}
    		
    		checklist_list.removeViewAt(pos);
    		checklist_list.addView(ll, pos);
    		
    		c.moveToNext();
    	}
    	c.close();
    	db.close();
    }
    
    /**
     * false ends the mode and drops the selection. true with no selection starts select mode. true
     * with a non-empty selection keeps it and shows only paste. Cut and copy record the source
     * list. Paste appends each picked row to the end of the current list, and first removes it
     * from its source when it was cut.
     */
    private void ccp(boolean bool) {    	
    	LinearLayout ccp_container = (LinearLayout)act.findViewById(R.id.toolbar_ccp_container);
		cut = (TextView)act.findViewById(R.id.toolbar_ccp_cut);
		copy = (TextView)act.findViewById(R.id.toolbar_ccp_copy);
		paste = (TextView)act.findViewById(R.id.toolbar_ccp_paste);
    	if (!bool) {
    		CCP_ACTIVE = false;
    		CCP_SELECT = false;
    		ccp_container.setVisibility(View.GONE);
    		CCP_SELECTED = null;
    	} else {
    		CCP_ACTIVE = true;
    		ccp_container.setVisibility(View.VISIBLE);
    		if (CCP_SELECTED == null) {
    			CCP_SELECT = true;
    			CCP_SELECTED = new ArrayList<Integer>();
    			cut.setVisibility(View.GONE);
    			copy.setVisibility(View.GONE);
    			paste.setVisibility(View.GONE);
    			act.findViewById(R.id.toolbar_ccp_desc).setVisibility(View.VISIBLE);
    		} else if (CCP_SELECTED.isEmpty()) {
    			ccp(true);
    			return;
    		} else {
    			CCP_SELECT = false;
    			cut.setVisibility(View.GONE);
    			copy.setVisibility(View.GONE);
    			paste.setVisibility(View.VISIBLE);
    		}

    		cut.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
	    			CCP_SELECT = false;
	    			CCP_isCut = true;
	    			cut.setVisibility(View.GONE);
	    			copy.setVisibility(View.GONE);
	    			paste.setVisibility(View.VISIBLE);
	    			CCP_ID = tid;
				}
    		});
    		copy.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
	    			CCP_SELECT = false;
	    			CCP_isCut = false;
	    			cut.setVisibility(View.GONE);
	    			copy.setVisibility(View.GONE);
	    			paste.setVisibility(View.VISIBLE);
	    			CCP_ID = tid;
				}
    		});
    		paste.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					db.open();
					for (int i=0; i<CCP_SELECTED.size(); i++) {
						int id = CCP_SELECTED.get(i);
						Cursor c = db.fetchChecklist(id);
						c.moveToFirst();
						String note = c.getString(c.getColumnIndexOrThrow("body"));
						int pos = c.getInt(c.getColumnIndexOrThrow("position"));
						c.close();
						// Pasted rows go at the end. A cut row is removed first and the rows
						// after it in its list move up, so positions stay without gaps.
						if (CCP_isCut) removeChecklistRow(CCP_ID, id, pos);
						Cursor t = db.fetchAllChecklist(tid);
						int count = t.getCount();
						t.close();
						db.createChecklist(tid, note, count);
					}
					db.close();
					// CCP_ACTIVE is still true here, so this call ends the mode.
					ccp(CCP_ACTIVE?false:true);
					updateChecklist();
					act.setCCP(false);
				}
    		});
    	}
    	// Rebuilds the rows so their listeners match the new CCP_SELECT.
    	updateChecklist();
    }
    
    /**
     * Deletes one row and shifts the later rows of its list up by one. Example: removing position
     * 1 from 0..3 turns 2 and 3 into 1 and 2. The caller must have the database open.
     */
    private void removeChecklistRow(int listId, int cid, int pos) {
    	db.deleteChecklist(cid);
    	Cursor c = db.fetchAllChecklist(listId);
    	c.moveToFirst();
    	while (!c.isAfterLast()) {
    		int p = c.getInt(c.getColumnIndexOrThrow("position"));
    		if (p > pos) db.updateChecklistPosition(c.getInt(c.getColumnIndexOrThrow("_id")), p - 1);
    		c.moveToNext();
    	}
    	c.close();
    }
    
    /**
     * Writes each checklist's rows into its text body in position order, joined by newlines, with
     * "• " for unchecked and "√ " for checked rows. Example: pos0 "eggs" and pos1 checked "milk"
     * give "• eggs\n√ milk". Positions must be 0..count-1, since they index the array.
     */
    private void convertChecklist() {
    	db.open();
    	Cursor c = db.fetchAllTextChecklist(wid_use);
    	c.moveToFirst();
    	while(!c.isAfterLast()) {
    		int id = c.getInt(c.getColumnIndexOrThrow("_id"));
    		String note = "";
    		Cursor cc = db.fetchAllChecklist(id);
    		cc.moveToFirst();
    		String[] checklist = new String[cc.getCount()];
        	while(!cc.isAfterLast()) {
        		String check = "• ";
        		if (cc.getInt(cc.getColumnIndexOrThrow("selected")) == 1) check = "√ ";
        		int pos = cc.getInt(cc.getColumnIndexOrThrow("position"));
        		checklist[pos] = check + cc.getString(cc.getColumnIndexOrThrow("body"));
        		cc.moveToNext();
        	}
        	cc.close();
        	for (int i=0; i<checklist.length; i++) {
        		note += checklist[i];
        		if (i < checklist.length - 1) note += "\n";
        	}
			db.updateTextNote(id, note, System.currentTimeMillis());
			c.moveToNext();
    	}
    	c.close();
    	db.close();
    }
    
    /**
     * Deletes each checked row of the current checklist and moves the unchecked rows at or after
     * its position up by one.
     */
    private void deleteAllChecked() {
    	db.open();
    	Cursor c = db.fetchAllChecklist(tid);
    	c.moveToFirst();
    	while(!c.isAfterLast()) {
    		int id = c.getInt(c.getColumnIndexOrThrow("_id"));
    		int checked = c.getInt(c.getColumnIndexOrThrow("selected"));
    		int pos = c.getInt(c.getColumnIndexOrThrow("position"));
    		if(checked == 1) {
    			db.deleteChecklist(id);
    			Cursor inner = db.fetchAllChecklist(tid);
    			inner.moveToFirst();
    			while(!inner.isAfterLast()) {
    				int iId = inner.getInt(inner.getColumnIndexOrThrow("_id"));
    	    		int iChecked = inner.getInt(inner.getColumnIndexOrThrow("selected"));
    	    		int iPos = inner.getInt(inner.getColumnIndexOrThrow("position"));
    	    		if (iChecked == 0 && iPos >= pos) {
    	    			db.updateChecklistPosition(iId, iPos - 1);
    	    		}
    				inner.moveToNext();
    			}
    			inner.close();
    		}
    		c.moveToNext();
    	}
    	c.close();
    	db.close();
    }
    
    /**
     * Returns null while a checklist is shown.
     */
    public String getNote() {
    	return note;
    }

    public int getTextCount() {
    	return TEXT_COUNT;
    }

	
    /*
     * Shade of the board color (lighter, or darker near white) used for the
     * ruled lines and the selection highlight.
     */
    public static int getLineColor(int color) {
    	int r = Color.red(color) + 0x28;
    	int g = Color.green(color) + 0x28;
    	int b = Color.blue(color) + 0x28;
    	if (r > 255) r = r - 0x50;
    	if (g > 255) g = g - 0x50;
    	if (b > 255) b = b - 0x50;
    	return Color.rgb(r, g, b);
    }
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
        // Runs only after a successful open. Save and flatten come first, so noteToFile writes the
        // current bodies.
        if (!ERROR && VIEWED) {
			save();
			convertChecklist();
	    	// Makes the linked widget open on the same text.
	    	if (link_wid > -1 && link_wsize > -1) {
	    		final SharedPreferences.Editor editor = settings.edit();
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
     * Applies a dialog result. Action 0 appends a row. Action 1 inserts at pos, pushing rows at or
     * after it down, so positions 0, 1, 2 with an insert at 1 become 0, new 1, 2, 3. Action 2
     * edits the body. Action 3 deletes and closes the gap. Any other action swaps the row at pos
     * with the one above it.
     */
    private class ChecklistListener implements ChecklistDialog.ReadyListener {

		@Override
		public void ready(int tid, int cid, int pos, String note, int action) {
			db.open();
			if (action == 0) {
				// Appends at clist.length, the row count from the last rebuild.
				db.createChecklist(tid, note, clist.length);
			} else if (action == 1) {
				Log.w("pos", "" + pos);
				Cursor c = db.fetchAllChecklist(tid);
				c.moveToFirst();
				while (!c.isAfterLast()) {
					int id = c.getInt(c.getColumnIndexOrThrow("_id"));
					int p = c.getInt(c.getColumnIndexOrThrow("position"));
					if (p >= pos) db.updateChecklistPosition(id, p + 1);
					c.moveToNext();
				}
				c.close();
				db.createChecklist(tid, note, pos);
			} else if (action == 2) {
				db.updateChecklistNote(cid, note);
			} else if (action == 3) {
				db.deleteChecklist(cid);
				Cursor c = db.fetchAllChecklist(tid);
				c.moveToFirst();
				while (!c.isAfterLast()) {
					int id = c.getInt(c.getColumnIndexOrThrow("_id"));
					int p = c.getInt(c.getColumnIndexOrThrow("position"));
					if (p > pos) db.updateChecklistPosition(id, p - 1);
					c.moveToNext();
				}
				c.close();
			} else {
				// Needs pos of at least 1, since it reads clist[pos - 1].
				db.updateChecklistPosition(clist[pos], pos - 1);
				db.updateChecklistPosition(clist[pos - 1], pos);
				updateChecklist();
			}
			db.close();
			updateChecklist();
			
		}
    	
    }
    
    /**
     * EditText that draws a rule under each text line, in a shade of the board color, before
     * drawing the text itself.
     */
    public static class WhiteboardTextLined extends EditText {
		private Rect mRect;
		private Paint mPaint;
		private WhiteboardTextFragment wtf;
		
		public WhiteboardTextLined(Context context, AttributeSet attrs) {
			super(context, attrs);
			
			mRect = new Rect();
			mPaint = new Paint();
			
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(Color.GRAY);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			int count = getLineCount();
			
			if (wtf != null) {
				mPaint.setColor(getLineColor(wtf.boardColor));
			}
			for (int i = 0; i < count; i++) {
				int baseline = getLineBounds(i, mRect);
		
				// getLineBounds returns the baseline, and the rule goes one pixel below it.
				canvas.drawLine(mRect.left, baseline + 1, mRect.right,
						baseline + 1, mPaint);
			}
		
			super.onDraw(canvas);
		}
		
	    public void setClass(WhiteboardTextFragment wtf) {
	    	this.wtf = wtf;
	    }
		
		/**
		 * Treats the keyboard as open when screen height minus status bar minus the proposed
		 * height exceeds 200 px. Example: 800 - 25 - 400 = 375 counts as open. It then refreshes
		 * the arrows and, with cursorPos 1, moves the caret to the end, except on the measure
		 * after a renumber.
		 */
		@Override   
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		    int proposedheight = MeasureSpec.getSize(heightMeasureSpec);    
		    Activity activity = (Activity) getContext();    
		    Rect rect = new Rect();    
		    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);    
		    int statusBarHeight = rect.top;    
		    int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();    
		    int diff = (screenHeight - statusBarHeight - proposedheight);
		    if (diff > 200) isKeyboardOpen = true;
		    else isKeyboardOpen = false;
			if (wtf != null) {
				wtf.setTextToggle();
				if (wtf.cursorPos == 1 && isKeyboardOpen && !wtf.reorderMeasureFlag) {
					Editable e = wtf.mBodyText.getText();
			        Selection.setSelection(e, e.length());
				}
				wtf.reorderMeasureFlag = false;
			}
		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}
    
    /**
     * Holds the text of one checklist row for ChecklistAdapter.
     */
    class ChecklistRow {
    	public ChecklistRow(String text) {
    		note = text;
    	}
    	
    	public String getNote() {
    		return note;
    	}
    	
    	private String note;

    }
    
    /**
     * Builds row views from text_checklist_row and reuses convertView when it is given.
     */
    class ChecklistAdapter extends ArrayAdapter<ChecklistRow>
    {
        private LayoutInflater li;
        
        public ChecklistAdapter(Context context, List<ChecklistRow> items)
        {
            super(context,0,items);
            /*
             * Inflater used to build the row views from the xml layout.
             */
            li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ChecklistRow item = getItem(position);
            View v = convertView;
            if (v == null)
            {
                v = li.inflate(R.layout.text_checklist_row, null);
            }

            TextView nameText = (TextView)v.findViewById(R.id.checklist_note);
            nameText.setText(item.getNote());

            return v;
        }
        
        @Override
        public boolean hasStableIds()
        {
            return true;
        }
        @Override
        public long getItemId(int position)
        {
            return position;
        }
    }
}
