/*
 * Edits the text notes and checklists attached to one home-screen board widget, with a background
 * that is either transparent or the board's color. onCreate reads the board's settings row from
 * WhiteboardDb and resolves a linked board through the LINK_*_<wid> preference keys to pick
 * wid_use. loadText then fills the parallel tid_list and note_list caches and the current
 * selection (tid, CURRENT, note), which the arrows, the text list screen and save all read and
 * write. A null note switches the screen to checklist mode; otherwise a TextWatcher keeps bulleted
 * or numbered lines as the user types. On destroy the current text is saved and checklists are
 * flattened into text, and the backup file and widgets are refreshed unless the user moved to the
 * paint board; ERROR, set when startup fails, stops all of this.
 */
package com.pelritix.whiteboardpro.classic;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import android.provider.Settings.Secure;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.WhiteboardPolicy;
import com.pelritix.whiteboardpro.ChecklistDialog;
import com.pelritix.whiteboardpro.DialogActivity;
import com.pelritix.whiteboardpro.GetDimensions;
import com.pelritix.whiteboardpro.R;
import com.pelritix.whiteboardpro.WhiteboardAlarm;
import com.pelritix.whiteboardpro.WhiteboardArchive;
import com.pelritix.whiteboardpro.WhiteboardDb;
import com.pelritix.whiteboardpro.WhiteboardLink;
import com.pelritix.whiteboardpro.WhiteboardRecordFragment;
import com.pelritix.whiteboardpro.WhiteboardShare;
import com.pelritix.whiteboardpro.WhiteboardTextList;
import com.pelritix.whiteboardpro.WhiteboardUtils;
import com.pelritix.whiteboardpro.settings.Configure;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/* Class for the transparent text board type */

public class WhiteboardTextClassicTrans extends Activity {

	private EditText mBodyText;
	/**
	 * Kept so setup(true) can remove the previous watcher before adding a new one; without that,
	 * each switch back to text mode would stack another watcher and every edit would run the
	 * bullet logic more than once.
	 */
	private TextWatcher bodyWatcher;
	private ImageView checklist_add;
	private LinearLayout checklist_layout, checklist_list;
	private Button toggleButtonRight, saveLeft;
	private ImageView drawer, rounded_corners, text_left, text_right;
	/**
	 * Preferences file WhiteboardPro; most keys used here are suffixed with a widget id, such as
	 * TEXT_SELECT_, LINK_WID_, LINK_WSIZE_, LINK_PRIMARY_ and GLOBAL_EDIT_, so each board keeps
	 * its own entries.
	 */
	SharedPreferences settings;
	/**
	 * note is the body of the current text, or null when the current text is a checklist, and many
	 * branches use that null to choose checklist mode. undo is the body as last loaded and is what
	 * the Undo item restores. scrollDelimiter, read from the note_backup column, is the bullet
	 * prefix typed at each new line; the value "NL" means numbered lines instead.
	 */
	private String note, undo, scrollDelimiter;

	/**
	 * wid is this widget's id; wid_use is the board whose texts are shown and saved, which becomes
	 * the linked board's id when the link is confirmed and this board is not primary. cursorS is
	 * the cursor index the watcher restores after it rewrites the text.
	 */
	private int wid, wsize, wid_use, bulletList, saveButton, cursorS,
			cursorPos, globalBackground, globalHide, transparentEdit;
	private int boardColor;
	/**
	 * Display settings come from the board row as small integer codes: textAlign 0, 1 and anything
	 * else mean centered, left and right, and typeface 0, 1 and anything else mean default,
	 * monospace and serif. cursorOffset is how far the watcher moves the cursor past cursorS after
	 * inserting a bullet.
	 */
	private int textColor, tempText, tempTextColor, textAlign,
			enableSpeak, displayMToggle, cursorOffset,
			typeface, textStyle;

	/**
	 * link_wid is -1 when the board has no link, and link_wsize 0 means the link is not yet
	 * confirmed from this side. pref is the absolute value of the preference column and is
	 * forwarded to the paint board.
	 */
	private int link_wid, link_wsize, pref;
	private boolean link_primary = false, globalEditEnabled,
			globalEditActive;

	/**
	 * EDIT marks unsaved typing, so arrow switches save first. toggle is set when leaving for the
	 * paint board and makes onDestroy skip its refresh work. bulletFlag, insertFlag, deleteFlag
	 * and reorderFlag carry intent from one watcher call to the next, because every setText the
	 * watcher makes re-enters afterTextChanged. measureFlag tells onMeasure not to jump the cursor
	 * to the end right after a renumbering.
	 */
	private boolean EDIT = false, ERROR = false, toggle = false,
			FIRST_FLAG = false, bulletFlag = false, insertFlag = false,
			deleteFlag = false, reorderFlag = false, measureFlag = false;

	/**
	 * CURRENT is the index into tid_list and note_list of the text being shown, and TEXT_COUNT is
	 * their size; both are static, so they are shared by every instance of this activity.
	 */
	private static int TEXT_COUNT, CURRENT;
	private int tid, textLength;
	/**
	 * Parallel caches built by loadText: index i of both lists is the same text, and the note_list
	 * entry is null for a checklist text.
	 */
	private List<Integer> tid_list;
	private List<String> note_list;

	// LVL
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;
	private Handler mHandler;
	/**
	 * Static because it is written by the nested WhiteboardTextLined during measure and read by
	 * the drawer handle and the text arrows.
	 */
	private static boolean isKeyboardOpen;
	/**
	 * Passed with the package name and the device's ANDROID_ID when the license policy is built in
	 * onCreate.
	 */
	public static final byte[] SALT = new byte[] { 1, 2, 3, 4, 5, 6,
			7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
			20 };
	/**
	 * Public key handed to the LicenseChecker built in onCreate.
	 */
	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	// Dialogs
	static final int DATE_DIALOG_ID = 3;
	static final int TIME_DIALOG_ID = 4;
	static final int ARCHIVE_DIALOG_ID = 5;

	/**
	 * Shown from onCreate when a board link is still pending or has just been confirmed; ids 0, 1
	 * and 2 are used as literals for the intro, update and license dialogs.
	 */
	static final int LINK_PENDING_DIALOG_ID = 6;
	static final int LINK_CONFIRMED_DIALOG_ID = 7;

	SlidingDrawer slidingDrawer;

	/**
	 * Compared with the stored "update" preference so the update dialog appears once after VERSION
	 * grows.
	 */
	public static final int VERSION = 53;

	private WhiteboardDb db;
	static final String TAG = "WhiteboardText";

	/**
	 * Request codes matched in onActivityResult; the configuration screen is started with the
	 * literal 500 instead.
	 */
	static final int TOGGLE_REQUEST_CODE = 1232;
	static final int GET_DIMENSIONS_REQUEST_CODE = 1233;
	static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	static final int AUDIO_REQUEST_CODE = 1235;
	static final int LINK_REQUEST_CODE = 1236;
	static final int ARCHIVE_REQUEST_CODE = 1237;
	static final int TEXT_LIST_REQUEST_CODE = 1238;

	// Menu options IDs
	private static final int CLEAR_MENU_ID = 0;
	private static final int UNDO_MENU_ID = 1;
	private static final int TOGGLE_MENU_ID = 2;
	private static final int DRAWER_MENU_ID = 3;
	private static final int BULLET_MENU_ID = 4;
	private static final int TEXT_MENU_ID = 5;
	private static final int CLEAR_CHECKED_MENU_ID = 6;

	/**
	 * Main-thread handler through which updateChecklist defers rebuilding the checklist views.
	 */
	final Handler handler = new Handler();

	/**
	 * Needs intent extras; without them it toasts and finishes with ERROR set. The order matters:
	 * the board row and link state decide wid_use, views are looked up before the setters that
	 * touch them, loadText then fixes tid and note, and setup picks text or checklist mode from
	 * note. The first-run and update dialogs, the license check and the backup rotation run last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		Bundle extras = in.getExtras();

		if (extras == null) {
			Toast.makeText(this, R.string.error_opening, Toast.LENGTH_LONG)
					.show();
			ERROR = true;
			finish();
			return;
		}
		setContentView(R.layout.classic_text_layout);

		// Falls back to INVALID_APPWIDGET_ID when no id was sent; launching and globalEdit default
		// to false when absent.
		wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		wsize = extras.getInt("com.pelritix.whiteboardpro.wsize");
		boolean launching = extras.getBoolean(
				"com.pelritix.whiteboardpro.launching", false);
		globalEditActive = extras.getBoolean(
				"com.pelritix.whiteboardpro.globalEdit", false);

		settings = getSharedPreferences("WhiteboardPro",
				MODE_PRIVATE);

		db = new WhiteboardDb(this);
		db.open();
		// An empty cursor means this widget has no board row; errorToast then finishes the
		// activity, and the rest of setup is skipped.
		Cursor c = db.fetchNote(wid);
		c.moveToFirst();
		if (c.getCount() == 0)
			errorToast("T1");
		else {
			note = c.getString(c.getColumnIndexOrThrow("body"));
			textColor = c.getInt(c.getColumnIndexOrThrow("color"));
			boardColor = c.getInt(c.getColumnIndexOrThrow("bColor"));
			tempText = c.getInt(c.getColumnIndexOrThrow("temp_text"));
			tempTextColor = c.getInt(c.getColumnIndexOrThrow("temp_text_color"));
			textAlign = c.getInt(c.getColumnIndexOrThrow("text_align"));
			saveButton = c.getInt(c.getColumnIndexOrThrow("save_button"));
			enableSpeak = c.getInt(c.getColumnIndexOrThrow("enable_speak"));
			typeface = c.getInt(c.getColumnIndexOrThrow("typeface"));
			textStyle = c.getInt(c.getColumnIndexOrThrow("text_style"));
			cursorPos = c.getInt(c.getColumnIndexOrThrow("cursorPos"));
			bulletList = c.getInt(c.getColumnIndexOrThrow("bulletList"));
			scrollDelimiter = c.getString(c.getColumnIndexOrThrow("note_backup"));
			displayMToggle = c.getInt(c.getColumnIndexOrThrow("displayMarkerToggle"));
			transparentEdit = c.getInt(c.getColumnIndexOrThrow("homeScreenEdit"));
			globalBackground = c.getInt(c.getColumnIndexOrThrow("globalEditBackground"));
			globalHide = c.getInt(c.getColumnIndexOrThrow("globalHideIcon"));
			// Stored as its absolute value, so a negative column value reaches the paint board as
			// positive.
			pref = Math.abs(c.getInt(c.getColumnIndexOrThrow("preference")));

			c.close();

			// Records in the row the size that this launch passed in.
			db.updateWsize(wid, wsize);

			// Only a launch with homeScreenEdit set to 1 hides the widget; onRestoreInstanceState
			// repeats this when the activity is recreated.
			if (launching && transparentEdit == 1)
				WhiteboardUtils.hideWidget(this, wid, wsize);

			wid_use = wid;
			link_wid = settings.getInt("LINK_WID_" + wid, -1);
			link_wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
			link_primary = settings.getBoolean("LINK_PRIMARY_" + wid, false);

			// Four outcomes when a link is stored. If the partner widget no longer exists, all
			// three link keys are reset and this board uses its own texts. If the partner has no
			// size under its own key, this board writes its size there, shows the confirmed dialog
			// and reads the partner's body. If only this board's size is missing, the pending
			// dialog shows and no redirect happens. Otherwise, or after confirming, wid_use
			// switches to the partner unless this board is primary.
			if (link_wid > -1) {
				boolean confirm = true;
				Editor editor = settings.edit();
				if (!WhiteboardUtils.widgetExists(this, link_wid)) {
					link_wid = -1;
					link_wsize = 0;
					link_primary = false;
					editor.putInt("LINK_WID_" + wid, link_wid);
					editor.putInt("LINK_WSIZE_" + wid, link_wsize);
					editor.putBoolean("LINK_PRIMARY_" + wid, link_primary);
					confirm = false;
				} else if (settings.getInt("LINK_WSIZE_" + link_wid, 0) == 0) {
					editor.putInt("LINK_WSIZE_" + link_wid, wsize);
					showDialog(LINK_CONFIRMED_DIALOG_ID);
					c = db.fetchNote(link_wid);
					if (c.getCount() == 0)
						errorToast("T2");
					note = c.getString(c
							.getColumnIndexOrThrow("body"));
					c.close();
				} else if (link_wsize == 0) {
					showDialog(LINK_PENDING_DIALOG_ID);
					confirm = false;
				}
				// Committed in every branch, including when nothing was put.
				editor.commit();
				if (confirm && !link_primary)
					wid_use = link_wid;
			}
			db.close();

			mBodyText = (EditText) findViewById(R.id.board_trans);
			checklist_layout = (LinearLayout) findViewById(R.id.checklist_layout);

			// Same view as mBodyText, cast to the nested lined EditText so that its onMeasure can
			// call back into this activity through setContext.
			WhiteboardTextLined wtl = (WhiteboardTextLined) findViewById(R.id.board_trans);
			wtl.setContext(this);
			// Reset here because the static flag may still hold the value left by an earlier
			// instance.
			isKeyboardOpen = false;

			slidingDrawer();

			drawer = (ImageView) findViewById(R.id.handle);
			setDrawerHandle();

			toggleButtonRight = (Button) findViewById(R.id.toggleMarkerRight);
			text_left = (ImageView) findViewById(R.id.text_left);
			text_right = (ImageView) findViewById(R.id.text_right);

			saveLeft = (Button) findViewById(R.id.saveLeft);

			rounded_corners = (ImageView) findViewById(R.id.rounded_corners);

			setToggleButton();
			setSaveButton();
			setAudioIcon();

			// Needs wid_use settled, since it reads that board's texts; it sets tid, note and
			// CURRENT, and setup below relies on note to choose text or checklist mode.
			loadText();

			if (note != null) {
				setup(true);
				mBodyText.setText(note);
				// textLength is the baseline the watcher compares against to tell typing from
				// deleting.
				textLength = note.length();
				undo = note;
			} else {
				setup(false);
			}

			// Dialog
			boolean pro = settings.getBoolean("pro", true);
			int update = settings.getInt("update", VERSION);
			// The "pro" key defaults to true, so the intro dialog appears only on the first ever
			// open. That open also opens the drawer and sets FIRST_FLAG, so noteToFile keeps the
			// existing backup file. Later opens with a stored update number below VERSION show the
			// update dialog once and store VERSION.
			if (pro) {
				showDialog(0);
				Editor editor = settings.edit();
				editor.putBoolean("pro", false);
				editor.putInt("update", VERSION);
				editor.putString("LAST_RESPONSE", "W");
				editor.commit();
				FIRST_FLAG = true;
				slidingDrawer.open();
			} else if (update < VERSION) {
				showDialog(1);
				Editor editor = settings.edit();
				editor.putBoolean("pro", false);
				editor.putInt("update", VERSION);
				editor.commit();
			}

			// LVL
			mHandler = new Handler();

			// The device id joins SALT and the package name in building the license policy.
			String deviceId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);

			// Library calls this when it's done.
			mLicenseCheckerCallback = new LVLCallback();

			// Construct the LicenseChecker with a policy.
			mChecker = new LicenseChecker(this, new WhiteboardPolicy(this, new AESObfuscator(SALT, getPackageName(), deviceId)), BASE64_PUBLIC_KEY);

			// The check reports back asynchronously through LVLCallback.
			doCheck();

			// Rotate the backup text files of removed boards
			runInBackground();
		}
	}

	/**
	 * Each callback returns early once the activity is finishing. A granted license needs nothing
	 * further; a denial or an application error both post the license dialog through LVLResult,
	 * and dismissing that dialog closes the board.
	 */
	private class LVLCallback implements LicenseCheckerCallback {
		@Override
		public void allow() {
			if (isFinishing()) return;
		}

		@Override
		public void dontAllow() {
			if (isFinishing()) return;
			LVLResult();
		}

		@Override
		public void applicationError(ApplicationErrorCode errorCode) {
			if (isFinishing()) return;
			LVLResult();
		}
	}

	/**
	 * EditText that rules a gray line under every text line and, on each measure, decides whether
	 * the soft keyboard is open and asks the owning activity to refresh its keyboard-dependent
	 * controls.
	 */
	public static class WhiteboardTextLined extends EditText {
		WhiteboardTextClassicTrans board;
		private Rect mRect;
		private Paint mPaint;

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
			Rect r = mRect;
			Paint paint = mPaint;
			for (int i = 0; i < count; i++) {
				// getLineBounds fills r with the line's bounds and returns its baseline; the rule
				// is drawn one pixel below it, before super.onDraw, so the text is painted over
				// the lines.
				int baseline = getLineBounds(i, r);
				canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
			}
			super.onDraw(canvas);
		}

		public void setContext(WhiteboardTextClassicTrans board) {
			this.board = board;
		}

		/**
		 * Treats a view notably shorter than the visible screen as a sign that the keyboard is
		 * open. With a screen height of 800, a status bar top of 25 and a measured height of 400,
		 * diff is 375, above 128, so the keyboard counts as open; at a height of 760, diff is 15
		 * and it counts as closed.
		 */
		protected void onMeasure(int widthSpec, int heightSpec) {
			int height = MeasureSpec.getSize(heightSpec);
			Activity activity = (Activity) this.getContext();
			Rect rect = new Rect();
			activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

			int statusBarHeight = rect.top;
			int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();

			int diff = (screenHeight - statusBarHeight) - height;

			if (diff > 128) {
				isKeyboardOpen = true;
			} else {
				isKeyboardOpen = false;
			}
			if (board != null) {
				board.setDrawerHandle();
				board.setToggleButton();
				board.setTextToggle();
				// With cursorPos 1 (cursor at end), opening the keyboard moves the cursor to the
				// end of the text, unless the watcher has just renumbered lines and set
				// measureFlag.
				if (board.cursorPos == 1 && isKeyboardOpen && !board.measureFlag) {
					Editable e = board.mBodyText.getText();
					Selection.setSelection(e, e.length());
				}
			}
			// Clears the one-shot flag after a single measure pass.
			board.measureFlag = false;
			super.onMeasure(widthSpec, heightSpec);
		}
	}

	/**
	 * Adds one to (b true) or subtracts one from each line number after the cursor, following the
	 * insertion or removal of a numbered line. Each pass looks for the next line break and a dot
	 * after it, and stops at the first line whose text between them is not an integer. Example
	 * with b true: in "1. a\n2. x\n2. b" with the cursor at 8, the substring "x\n2. b" gives
	 * breakI 1 and dotI 3, so "2" becomes "3" and pos moves to 12, past the last line break.
	 */
	private void reorderNumberList(boolean b) {
		int pos = mBodyText.getSelectionStart();
		String text = mBodyText.getText().toString();
		int length = text.length();

		while (pos < length) {
			String sub = text.substring(pos, length);
			int breakI = sub.indexOf("\n");
			int dotI = sub.indexOf(".", breakI);
			if (breakI == -1 || dotI == -1 || !(breakI < dotI))
				break;

			String numbSub = sub.substring(breakI + 1, dotI);
			int numb;
			try {
				numb = Integer.parseInt(numbSub);
			} catch (NumberFormatException e) {
				Log.w(TAG, e.toString());
				break;
			}

			if (b)
				numb++;
			else
				numb--;

			reorderFlag = true;
			// Each setText re-enters the watcher; reorderFlag makes that call only set measureFlag
			// instead of editing again.
			text = text.substring(0, pos + breakI + 1) + numb + text.substring(pos + dotI);
			length = text.length();

			mBodyText.setText(text);
			pos = pos + dotI + 1;
			// When a number grows a digit, 9 to 10 for instance, the rest of the text shifts right
			// by one, so pos steps once more to stay past the dot.
			if (b)
				if (numb == 10 || numb == 100 || numb == 1000)
					pos++;
		}
		// setText moves the selection, so the cursor goes back to cursorS.
		mBodyText.setSelection(cursorS);
	}

	/**
	 * Rotates the external backup files on a background thread each time this editor is created. A
	 * Note-<id>.txt file whose widget no longer exists is renamed OLD2-Note-<id>.txt; later passes
	 * rename OLD2 to OLD1 and OLD1 to OLD, and delete the OLD file, so a removed board's backup is
	 * deleted on the fourth pass after removal. A file renamed in a pass is not revisited in that
	 * pass, because the file list is read once. Any exception, such as a name whose id part is not
	 * a number, ends the pass silently.
	 */
	private void runInBackground() {
		Thread t = new Thread() {
			public void run() {
				try {
					if (WhiteboardUtils.getExternalState()) {
						File dir = new File(WhiteboardUtils.getExternalDir());
						File[] files = dir.listFiles();
						for (int i = 0; i < files.length; i++) {
							String path = files[i].getAbsolutePath();
							if (path.endsWith(".txt") && path.contains("Note-")) {
								String sub = path.substring(path.indexOf("Note-") + 5, path.length() - 4);
								int id = Integer.parseInt(sub);
								// The OLD2 and OLD1 tests come first since those names also
								// contain "Note-"; none of the three prefixes contains another, so
								// each file matches only one branch.
								if (path.contains("OLD2-Note-"))
									files[i].renameTo(new File(WhiteboardUtils.getExternalDir(), "OLD1-Note-" + id + ".txt"));
								else if (path.contains("OLD1-Note-"))
									files[i].renameTo(new File(WhiteboardUtils.getExternalDir(), "OLD-Note-" + id + ".txt"));
								else if (path.contains("OLD-Note-"))
									files[i].delete();
								else if (!WhiteboardUtils.widgetExists(WhiteboardTextClassicTrans.this, id))
									files[i].renameTo(new File(WhiteboardUtils.getExternalDir(), "OLD2-Note-" + id + ".txt"));
							}
						}
					}
				} catch (Exception e) {
				}
			}
		};
		t.start();
	}

	/**
	 * Starts speech input only if some activity handles ACTION_RECOGNIZE_SPEECH, with the result
	 * appended to the text in onActivityResult. Otherwise it shows two toasts and opens an app
	 * store page for a voice search app.
	 */
	private void startVoiceRecognitionActivity() {
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() != 0) {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, R.string.speak_note);
			startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
		} else {
			Toast.makeText(this, R.string.recognizer_not_present, Toast.LENGTH_LONG).show();

			//Install Google's Voice Search
			Toast.makeText(this, "Download 'Voice Search'", Toast.LENGTH_LONG).show();
			Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=com.google.android.voicesearch"));
			startActivity(market);
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * After recreation, a board in transparent mode hides its widget again, as onCreate does on
	 * launch.
	 */
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);

		if (transparentEdit == 1) {
			WhiteboardUtils.hideWidget(this, wid, wsize);
		}
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * Skipped entirely after a startup error, since the views and caches may not exist. save must
	 * come before convertChecklist so that note_list holds the latest body. The selected text id
	 * is then copied to the linked board's TEXT_SELECT_ key so both boards open on the same text.
	 * When leaving for the paint board, the preference reset, backup file and widget refresh are
	 * left out.
	 */
	protected void onDestroy() {
		super.onDestroy();

		if (!ERROR) {
			save();
			convertChecklist();

			if (link_wid > -1 && link_wsize != 0) {
				Editor editor = settings.edit();
				editor.putInt("TEXT_SELECT_" + link_wid, tid);
				editor.commit();
			}

			if (!toggle) {
				changePref();
				noteToFile();
				WhiteboardUtils.updateWidgets(this, wid, wsize);
				// Update linked board
				if (link_wid > -1 && link_wsize != 0)
					WhiteboardUtils.updateWidgets(this, link_wid, link_wsize);
			}

			mChecker.onDestroy();
		}
	}

	/**
	 * Rebuilt each time the menu opens: text mode offers the text list, the bullet toggle with its
	 * current state, clear and undo; checklist mode offers the text list, clear all and clear
	 * checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		if (note != null) {
			menu.add(Menu.NONE, TEXT_MENU_ID, Menu.NONE, R.string.text).setIcon(R.drawable.ic_action_add);
			String bullet_state;
			if (bulletList == 0)
				bullet_state = ": Off";
			else
				bullet_state = ": On";
			menu.add(Menu.NONE, BULLET_MENU_ID, Menu.NONE, getString(R.string.bullets) + bullet_state).setIcon(R.drawable.ic_action_bullets);
			menu.add(Menu.NONE, CLEAR_MENU_ID, Menu.NONE, R.string.clear).setIcon(R.drawable.ic_action_clear);
			menu.add(Menu.NONE, UNDO_MENU_ID, Menu.NONE, R.string.undo).setIcon(R.drawable.ic_action_undo);
		} else {
			menu.add(Menu.NONE, TEXT_MENU_ID, Menu.NONE, R.string.text).setIcon(R.drawable.ic_action_add);
			menu.add(Menu.NONE, CLEAR_MENU_ID, Menu.NONE, R.string.clear_all).setIcon(R.drawable.ic_action_clear);
			menu.add(Menu.NONE, CLEAR_CHECKED_MENU_ID, Menu.NONE, "Clear Checked").setIcon(R.drawable.ic_action_clear_checked);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// Handles item selections
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// CLEAR empties the editor in text mode, leaving undo intact, and otherwise deletes every
		// item of the current checklist. UNDO restores the body as it was last loaded, not the
		// previous keystroke.
		switch (item.getItemId()) {
		case CLEAR_MENU_ID:
			if (note != null)
				mBodyText.setText("");
			else {
				db.open();
				db.deleteAllChecklist(tid);
				db.close();
				updateChecklist();
			}
			return true;
		case CLEAR_CHECKED_MENU_ID:
			deleteAllChecked();
			updateChecklist();
			return true;
		case UNDO_MENU_ID:
			mBodyText.setText(undo);
			return true;
		case DRAWER_MENU_ID:
			if (slidingDrawer.isOpened())
				slidingDrawer.animateClose();
			else
				slidingDrawer.animateOpen();
			return true;
		// Turning bullets on adds a first bullet: "\n" + delimiter + " " is 3 characters after
		// existing text, and delimiter + " " is 2 on an empty note. In numbered mode the prefix
		// is "1." and one character longer. The watcher then moves the cursor by that offset.
		case BULLET_MENU_ID:
			if (bulletList == 0) {
				bulletList = 1;
				cursorS = mBodyText.getText().length();
				String text = mBodyText.getText().toString();
				String d = scrollDelimiter.equals("NL") ? "1." : scrollDelimiter;
				if (text.length() > 0) {
					bulletFlag = true;
					cursorOffset = d.length() + 2;
					mBodyText.setText(text + "\n" + d + " ");
				} else {
					bulletFlag = true;
					cursorOffset = d.length() + 1;
					mBodyText.setText(d + " ");
				}
			} else
				bulletList = 0;
			// Turning bullets off only changes the stored flag; prefixes already typed stay in the
			// text. The flag is saved to wid's row, not wid_use's.
			db.open();
			db.updateBulletList(wid, bulletList);
			db.close();
			return true;
		case TOGGLE_MENU_ID:
			toggle();
			return true;
		case TEXT_MENU_ID:
			// Checklists are flattened and the current text saved first, so the list screen sees
			// current bodies; its answer arrives under TEXT_LIST_REQUEST_CODE.
			convertChecklist();
			save();
			launchTextNotes();
			return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	// Captures the activities launched to retrieve data
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 500 is the configuration screen. Its settings are reread into the fields, except
		// the three background values, which are read into locals and compared with the fields
		// first.
		if (requestCode == 500) {
			db.open();
			Cursor c = db.fetchNote(wid);
			textColor = c.getInt(c.getColumnIndexOrThrow("color"));
			tempText = c.getInt(c.getColumnIndexOrThrow("temp_text"));
			tempTextColor = c.getInt(c.getColumnIndexOrThrow("temp_text_color"));
			textAlign = c.getInt(c.getColumnIndexOrThrow("text_align"));
			saveButton = c.getInt(c.getColumnIndexOrThrow("save_button"));
			enableSpeak = c.getInt(c.getColumnIndexOrThrow("enable_speak"));
			typeface = c.getInt(c.getColumnIndexOrThrow("typeface"));
			textStyle = c.getInt(c.getColumnIndexOrThrow("text_style"));
			boardColor = c.getInt(c.getColumnIndexOrThrow("bColor"));
			cursorPos = c.getInt(c.getColumnIndexOrThrow("cursorPos"));
			bulletList = c.getInt(c.getColumnIndexOrThrow("bulletList"));
			scrollDelimiter = c.getString(c.getColumnIndexOrThrow("note_backup"));
			displayMToggle = c.getInt(c.getColumnIndexOrThrow("displayMarkerToggle"));
			int transparentEdit = c.getInt(c.getColumnIndexOrThrow("homeScreenEdit"));
			int globalBackground = c.getInt(c.getColumnIndexOrThrow("globalEditBackground"));
			int globalHide = c.getInt(c.getColumnIndexOrThrow("globalHideIcon"));
			c.close();
			db.close();
			// A changed transparency or, in global edit, a changed background needs a different
			// layout, so the board closes with a reopen message. The same happens when
			// EDIT_MODE_LAYOUT is false, which is its default.
			if (transparentEdit != this.transparentEdit || (globalEditActive && globalBackground != this.globalBackground)) {
				// Board background setting changed
				Toast.makeText(this, R.string.reopen_board, Toast.LENGTH_LONG).show();
				this.globalBackground = globalBackground;
				finish();
			} else if (!settings.getBoolean("EDIT_MODE_LAYOUT", false)) {
				Toast.makeText(this, R.string.reopen_board, Toast.LENGTH_LONG).show();
				this.globalBackground = globalBackground;
				finish();
			} else {
				// Changes to board settings
				if (globalEditEnabled && globalHide != this.globalHide)
					// Update notification icon
					WhiteboardUtils.setGlobalEditNotification(this, wid, wsize, globalBackground, globalHide);
				this.globalHide = globalHide;
				// Re-applies every display setting in place so the open board reflects the new
				// configuration; checklist rows are rebuilt because they carry their own text
				// color and typeface.
				setBackground();
				setTextColor();
				setGravity();
				setToggleButton();
				setSaveButton();
				setSpeakButton();
				setTypeface();
				setAudioIcon();
				setDrawerHandle();
				setTextToggle();
				if (note == null)
					updateChecklist();
			}
		} else if (requestCode == VOICE_RECOGNITION_REQUEST_CODE) {
			// data is null when recognition was cancelled. The first match, trimmed, goes on a new
			// line after the existing text, or stands alone when the editor is empty; setText then
			// runs the watcher as typing would.
			if (data != null) {
				ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				String vnote = matches.get(0).trim();
				note = mBodyText.getText().toString();
				if (note.length() > 0)
					note = note + "\n" + vnote;
				else
					note = note + vnote;
				mBodyText.setText(note);
			}
		} else if (requestCode == GET_DIMENSIONS_REQUEST_CODE) {
			// Open configure menu after device dimensions found
			Intent i = new Intent(this, Configure.class);
			// Reached after GetDimensions returns, which launchConfig started because the stored
			// size was missing; the configuration screen opens without checking the size again.
			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
			i.putExtra("com.pelritix.whiteboardpro.wsize", wsize);
			i.putExtra("com.pelritix.whiteboardpro.source", 0);
			startActivityForResult(i, 500);
		} else if (requestCode == AUDIO_REQUEST_CODE)
			setAudioIcon();
		else if (requestCode == LINK_REQUEST_CODE) {
			// Link fields are replaced only when the stored partner id changed; wid_use keeps the
			// value chosen in onCreate.
			int temp = settings.getInt("LINK_WID_" + wid, -1);
			if (temp != link_wid) {
				link_wid = temp;
				link_wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
				link_primary = settings.getBoolean("LINK_PRIMARY_" + wid, false);
			}
		} else if (requestCode == ARCHIVE_REQUEST_CODE) {
			// The archive screen may have changed texts, so the caches and selection are rebuilt
			// from the database.
			note = null;
			loadText();
			// A checklist leaves note null
			if (note != null)
				mBodyText.setText(note);
		} else if (requestCode == TEXT_LIST_REQUEST_CODE) {
			// The list screen stores the chosen text id under TEXT_SELECT_<wid>; the current tid
			// is the fallback.
			tid = settings.getInt("TEXT_SELECT_" + wid, tid);

			// Get selected note's type
			db.open();
			Cursor c = db.fetchText(tid);
			int type = c.getInt(c.getColumnIndexOrThrow("type"));
			c.close();
			db.close();

			// NEW_RESULT opens a newly created text: an empty editor for type 0, or a checklist
			// otherwise. OPEN_RESULT opens an existing one, and its body comes from the cache
			// built before the list was shown.
			if (resultCode == WhiteboardTextList.NEW_RESULT) {
				if (type == 0) {
					setup(true);
					mBodyText.setText("");
				} else
					setup(false);
			} else if (resultCode == WhiteboardTextList.OPEN_RESULT) {
				// The body comes from the cache; if the id is not in tid_list, note keeps its
				// previous value.
				int index = tid_list.indexOf(tid);
				if (index > -1) {
					tid = tid_list.get(index);
					note = note_list.get(index);
				}

				if (type == 0) {
					setup(true);
					mBodyText.setText(note);
					undo = note;
				} else {
					setup(false);
					updateChecklist();
				}

				EDIT = false;
			}
			// Rebuilds the caches in both cases so that CURRENT, TEXT_COUNT and the arrows cover
			// texts added or removed in the list screen.
			loadText();
		}
	}

	/**
	 * The code n appears in the message, for example "Error T1"; ERROR keeps onDestroy from
	 * saving.
	 */
	private void errorToast(String n) {
		Toast.makeText(this, "Error " + n + " - Email developer if continues", Toast.LENGTH_LONG).show();
		ERROR = true;
		finish();
	}

	// Set toggle state
	private void setToggle() {
		toggle = true;
	}

	// Method for returning to the paint board
	private void toggle() {
		// setToggle runs before finish so that onDestroy, which follows, already sees toggle set
		// and skips the widget refresh.
		setToggle();
		launchPaint();
		setResult(TOGGLE_REQUEST_CODE);
		finish();
	}

	// Set up the right oriented toggle button
	private void setToggleButton() {
		// Called again from every measure pass, each time replacing both listeners; a long press
		// opens the options menu.
		toggleButtonRight.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toggle();
			}
		});
		toggleButtonRight.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				openOptionsMenu();
				return true;
			}
		});
	}

	// Set up the left oriented save button
	private void setSaveButton() {
		// saveButton 0 hides the button. With 1, a tap closes the board and onDestroy saves. With
		// any other value a tap saves in place and shows a toast. The long press closes the board,
		// and is consumed, only when the value is 2.
		if (saveButton == 0)
			saveLeft.setVisibility(View.GONE);
		else {
			saveLeft.setVisibility(View.VISIBLE);
			saveLeft.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					if (saveButton == 1)
						finish();
					else {
						save();
						Toast.makeText(WhiteboardTextClassicTrans.this, R.string.saved, Toast.LENGTH_SHORT).show();
					}
				}
			});
			saveLeft.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					boolean finish = false;
					if (saveButton == 2) {
						finish();
						finish = true;
					}
					return finish;
				}
			});
		}
	}

	private void setSpeakButton() {
		Button speak = (Button) findViewById(R.id.speak);
		// Shown only in text mode with enableSpeak 1, since recognized speech is appended to the
		// editor.
		if (enableSpeak == 1 && note != null) {
			speak.setVisibility(View.VISIBLE);
			speak.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					startVoiceRecognitionActivity();
				}
			});
		} else
			speak.setVisibility(View.GONE);
	}

	private void setBackground() {
		// Transparent when transparent mode is on outside global edit, or when global edit is
		// active with background 0; launchPaint uses the same test to pick the transparent paint
		// board.
		if ((transparentEdit == 1 && !globalEditActive) || (globalEditActive && globalBackground == 0)) {
			mBodyText.setBackgroundColor(Color.TRANSPARENT);
			checklist_layout.setBackgroundColor(Color.TRANSPARENT);
			rounded_corners.setVisibility(View.GONE);
		} else {
			mBodyText.setBackgroundColor(boardColor);
			checklist_layout.setBackgroundColor(boardColor);
			rounded_corners.setVisibility(View.VISIBLE);
		}
	}

	private void setTextColor() {
		if (tempText == 0)
			mBodyText.setTextColor(textColor);
		else
			mBodyText.setTextColor(tempTextColor);
	}

	private void setGravity() {
		if (textAlign == 0)
			mBodyText.setGravity(Gravity.CENTER_HORIZONTAL);
		else if (textAlign == 1)
			mBodyText.setGravity(Gravity.LEFT);
		else
			mBodyText.setGravity(Gravity.RIGHT);
	}

	private void setTypeface() {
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
		mBodyText.setTypeface(tf, style);
	}

	/**
	 * Shown when the AUDIO_ICON preference (default true) allows it and recordings exist for
	 * wid_use; a tap opens the recorder.
	 */
	private void setAudioIcon() {
		ImageView audio = (ImageView) findViewById(R.id.audio_note_saved);

		if (settings.getBoolean("AUDIO_ICON", true) && (WhiteboardRecordFragment.getAudioFiles(wid_use)).length > 0) {
			audio.setVisibility(View.VISIBLE);
			audio.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					launchRecord();
				}
			});
		} else
			audio.setVisibility(View.GONE);
	}

	/**
	 * Runs on a normal exit only; writes 0 to wid's preference column and, with global edit on,
	 * refreshes the notification.
	 */
	private void changePref() {
		db.open();
		db.updatePref(wid, 0);
		db.close();

		// Check if global edit is enabled
		if (globalEditEnabled)
			// Update notification icon
			WhiteboardUtils.setGlobalEditNotification(this, wid, wsize, globalBackground, globalHide);
	}

	// Save note
	private void save() {
		// Reads the editor, writes it to text row tid with the current time, and mirrors it into
		// note_list at CURRENT so that later switches show the saved body without a reload.
		// CURRENT must index the lists that loadText built.
		db.open();
		note = mBodyText.getText().toString();
		db.updateTextNote(tid, note, System.currentTimeMillis());
		db.close();

		note_list.set(CURRENT, note);
	}

	// Makes sure the board height and width are set
	private boolean checkWidthHeight() {
		// True when the stored Width and Height are both positive. Otherwise GetDimensions starts,
		// false is returned, and the configuration screen opens from onActivityResult once the
		// size is known.
		int width = settings.getInt("Width", -1);
		int height = settings.getInt("Height", -1);
		boolean similar = true;
		if (width > 0 && height > 0)
			similar = true;
		else {
			Intent i = new Intent(this, GetDimensions.class);
			startActivityForResult(i, GET_DIMENSIONS_REQUEST_CODE);
			similar = false;
		}
		return similar;
	}

	// Saves external text file
	private void noteToFile() {
		// Writes every text of wid_use to Note-<wid_use>.txt in the external directory, each
		// followed by a dashed separator, for example "a\n\n- - - - - - - - - -\n\nb\n\n- - - - -
		// - - - - -\n\n" for bodies a and b. The old file is deleted first except on the first
		// run. Checklists appear in their flattened form because convertChecklist ran earlier in
		// onDestroy.
		if (WhiteboardUtils.getExternalState()) {
			String file = "Note-" + wid_use +".txt";
			File n = new File(WhiteboardUtils.getExternalDir(), file);
			if (!FIRST_FLAG)
				WhiteboardUtils.deleteExternalFile(file);

			db.open();
			Cursor c = db.fetchAllText(wid_use);
			String full = "";
			// The database normally holds at least one text, since loadText creates one; when it
			// holds none, the in-memory cache is used, with the current note in place of its
			// cached entry.
			if (c.getCount() == 0) {
				for (int i = 0; i < note_list.size(); i++) {
					if (i == CURRENT)
						full = full + note;
					else
						full = full + note_list.get(i);
					full = full + "\n\n- - - - - - - - - -\n\n";
				}
			} else {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					full = full + c.getString(c.getColumnIndexOrThrow("body")) + "\n\n- - - - - - - - - -\n\n";
					c.moveToNext();
				}
			}
			c.close();
			db.close();

			try {
				FileWriter f = new FileWriter(n);
				f.write(full);
				f.flush();
				f.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Passes on the widget id, size and pref so the paint board opens for the same widget, plus
	 * globalEdit when it is active.
	 */
	public void launchPaint() {
		Intent i;
		// Open the 'classic' transparent paint board
		if ((transparentEdit == 1 && !globalEditActive) || (globalEditActive && globalBackground == 0))
			i = new Intent(this, WhiteboardPaintClassicTrans.class);
		// Open the 'classic' board without 'transparent mode' set
		else
			i = new Intent(this, WhiteboardPaintClassic.class);
		// Sets up intent: appWidgetId, boardSize, pref, globalEdit
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		i.putExtra("com.pelritix.whiteboardpro.wsize", wsize);
		i.putExtra("com.pelritix.whiteboardpro.pref", pref);
		if (globalEditActive)
			i.putExtra("com.pelritix.whiteboardpro.globalEdit", true);
		startActivity(i);
	}

	private void launchRecord() {
		// Recording needs external storage; without it only a toast shows.
		if (WhiteboardUtils.getExternalState()) {
			Intent audio = new Intent(this, DialogActivity.class);
			audio.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
			audio.putExtra("com.pelritix.whiteboardpro.wsize", wsize);
			startActivity(audio);
		} else
			Toast.makeText(this, R.string.must_have_external_storage,
					Toast.LENGTH_LONG).show();
	}

	private void launchConfig() {
		if (checkWidthHeight()) {
			Intent i = new Intent(this, Configure.class);
			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
			i.putExtra("com.pelritix.whiteboardpro.wsize", wsize);
			i.putExtra("com.pelritix.whiteboardpro.source", 0);
			startActivityForResult(i, 500);
		}
	}

	/**
	 * Passes the current tid so the list can mark it; the arrows are hidden while the list is open
	 * and are restored by loadText when the result arrives.
	 */
	private void launchTextNotes() {
		Intent wml = new Intent(this, WhiteboardTextList.class);
		wml.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		wml.putExtra("com.pelritix.whiteboardpro.wid_use", wid_use);
		wml.putExtra("com.pelritix.whiteboardpro.openText", tid);
		startActivityForResult(wml, TEXT_LIST_REQUEST_CODE);
		text_left.setVisibility(View.GONE);
		text_right.setVisibility(View.GONE);
	}

	/**
	 * Rebuilds both caches from the texts of wid_use, creating a type 0 "New Text" when there are
	 * none so the lists are not empty. The text whose id matches TEXT_SELECT_<wid> becomes
	 * current; failing that, the first one does and the choice is stored. Example: rows 7 (text)
	 * and 9 (checklist) with TEXT_SELECT_ at 9 give tid 9, CURRENT 1, note null and note_list
	 * [body of 7, null].
	 */
	private void loadText() {
		tid_list = new ArrayList<Integer>();
		note_list = new ArrayList<String>();

		db.open();
		Cursor c = db.fetchAllText(wid_use);
		c.moveToFirst();
		boolean flag = false;
		if (c.getCount() == 0) {
			db.createText(wid_use, 0, "New Text");
			c.close();
			c = db.fetchAllText(wid_use);
			c.moveToFirst();
		}
		int i = 0;
		while (!c.isAfterLast()) {
			int id = c.getInt(c
					.getColumnIndexOrThrow("_id"));
			String body = c.getString(c
					.getColumnIndexOrThrow("body"));
			int type = c.getInt(c
					.getColumnIndexOrThrow("type"));
			if (id == settings.getInt("TEXT_SELECT_" + wid, 0)) {
				tid = id;
				note = body;
				flag = true;
				CURRENT = i;
				if (type == 1)
					note = null;
			}
			if (type == 1)
				body = null;
			tid_list.add(id);
			note_list.add(body);
			c.moveToNext();
			i++;
		}
		if (!flag) {
			c.moveToFirst();
			tid = c
					.getInt(c
							.getColumnIndexOrThrow("_id"));
			note = c
					.getString(c
							.getColumnIndexOrThrow("body"));
			int type = c
					.getInt(c
							.getColumnIndexOrThrow("type"));
			if (type == 1)
				note = null;
			CURRENT = 0;
			Editor editor = settings.edit();
			editor.putInt("TEXT_SELECT_" + wid, tid);
			editor.commit();
		}
		c.close();
		db.close();

		// TEXT_COUNT drives the wrap-around of the text arrows.
		TEXT_COUNT = tid_list.size();
		setTextToggle();
	}

	private void setTextToggle() {
		// Arrows appear only with more than one text, displayMarkerToggle 1 and the keyboard
		// closed. Each tap saves first when EDIT is set, then steps CURRENT with wrap-around: with
		// three texts, left from 0 goes to 2 and right from 2 goes to 0.
		if (TEXT_COUNT > 1 && displayMToggle == 1 && !isKeyboardOpen) {
			text_left.setVisibility(View.VISIBLE);
			text_left.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					if (EDIT)
						save();
					EDIT = false;
					if (CURRENT == 0)
						CURRENT = TEXT_COUNT - 1;
					else
						CURRENT--;
					setCurrent();
				}
			});
			text_right.setVisibility(View.VISIBLE);
			text_right.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					if (EDIT)
						save();
					EDIT = false;
					if (CURRENT == TEXT_COUNT - 1)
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
	 * Takes the body from the cache rather than the database and stores the new selection so the
	 * next open starts on it.
	 */
	private void setCurrent() {
		tid = tid_list.get(CURRENT);
		note = note_list.get(CURRENT);
		Editor editor = settings.edit();
		editor.putInt("TEXT_SELECT_" + wid, tid);
		editor.commit();
		if (note != null) {
			setup(true);
			mBodyText.setText(note);
			undo = note;
		} else
			setup(false);
	}

	/**
	 * Dialog 2 is the license dialog: its store button opens the app's page and any dismissal
	 * finishes the board. The two link dialogs reuse the change log layout with their own text.
	 * Unknown ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = new Dialog(this);
		switch (id) {
		case 0:
			dialog.setContentView(R.layout.pro_layout);

			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setTitle(R.string.intro_things_to_know);
			break;
		case 1:
			dialog.setContentView(R.layout.update_layout);

			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setTitle(R.string.update_v);
			break;
		case 2:
			dialog.setContentView(R.layout.lvl_layout);
			dialog.setTitle(R.string.lvl_unauthorized);

			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);

			Button mb = (Button) dialog.findViewById(R.id.market);
			mb.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent market = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://market.android.com/details?id=com.pelritix.whiteboardpro"));
					startActivity(market);
				}
			});

			dialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			break;
		case LINK_PENDING_DIALOG_ID:
			dialog.setContentView(R.layout.change_log_layout);
			TextView ptv = (TextView) dialog
					.findViewById(R.id.change_log_text);
			ptv.setText(getString(R.string.link_pending_desc));
			ptv.setTextSize(16);
			ptv.setTextColor(Color.LTGRAY);

			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setTitle(R.string.link_pending);
			break;
		case LINK_CONFIRMED_DIALOG_ID:
			dialog.setContentView(R.layout.change_log_layout);
			TextView ctv = (TextView) dialog
					.findViewById(R.id.change_log_text);
			ctv.setText(getString(R.string.link_confirmed_desc));
			ctv.setTextSize(16);
			ctv.setTextColor(Color.LTGRAY);

			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setTitle(R.string.link_confirmed);
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Passes the current link id; the result handler rereads the link keys afterwards.
	 */
	private void linkBoard() {
		Intent i = new Intent(this, WhiteboardLink.class);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		i.putExtra("com.pelritix.whiteboardpro.wsize", wsize);
		i.putExtra("com.pelritix.whiteboardpro.isLinked", link_wid);
		startActivityForResult(i, LINK_REQUEST_CODE);
	}

	/**
	 * Syncs globalEditEnabled and the drawer icon with GLOBAL_EDIT_<wid>; changePref and the
	 * settings result read that field.
	 */
	private void globalEditButton() {
		boolean global = settings.getBoolean("GLOBAL_EDIT_" + wid, false);
		ImageView global_image = (ImageView) findViewById(R.id.drawer_global_image);
		if (global) {
			globalEditEnabled = true;
			global_image.setImageResource(R.drawable.classic_drawer_global_edit_on);
		} else {
			globalEditEnabled = false;
			global_image.setImageResource(R.drawable.classic_drawer_global_edit);
		}
	}

	/**
	 * Flips the stored flag, shows the new state, and refreshes the field and icon through
	 * globalEditButton.
	 */
	private void globalEditToggle() {
		boolean global = settings.getBoolean("GLOBAL_EDIT_" + wid, false);
		Editor editor = settings.edit();
		if (global) {
			globalEditEnabled = false;
			editor.putBoolean("GLOBAL_EDIT_" + wid, false);
			Toast.makeText(this, (getString(R.string.global_edit) + ": OFF"), Toast.LENGTH_SHORT).show();
		} else {
			globalEditEnabled = true;
			editor.putBoolean("GLOBAL_EDIT_" + wid, true);
			Toast.makeText(this, (getString(R.string.global_edit) + ": ON"), Toast.LENGTH_SHORT).show();
		}
		editor.commit();
		globalEditButton();
	}

	/**
	 * Wires every drawer entry to launch its screen and close the drawer. Archive is started for a
	 * result so that texts reload afterwards; the global entry toggles the flag and then refreshes
	 * the notification.
	 */
	private void slidingDrawer() {
		slidingDrawer = (SlidingDrawer) findViewById(R.id.drawer);

		slidingDrawer
				.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
					public void onDrawerOpened() {
					}
				});
		slidingDrawer
				.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
					public void onDrawerClosed() {
					}
				});

		LinearLayout alarm = (LinearLayout) findViewById(R.id.drawer_alarm);
		alarm.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(WhiteboardTextClassicTrans.this,
						WhiteboardAlarm.class);
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				i.putExtra("com.pelritix.whiteboardpro.wsize", wsize);
				i.putExtra("com.pelritix.whiteboardpro.boardColor", boardColor);
				startActivity(i);
				slidingDrawer.close();
			}
		});
		LinearLayout record = (LinearLayout) findViewById(R.id.drawer_record);
		record.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				launchRecord();
				slidingDrawer.close();
			}
		});
		LinearLayout archive = (LinearLayout) findViewById(R.id.drawer_archive);
		archive.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(WhiteboardTextClassicTrans.this,
						WhiteboardArchive.class);
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				i.putExtra("com.pelritix.whiteboardpro.wid_use", wid_use);
				i.putExtra("com.pelritix.whiteboardpro.boardColor", boardColor);
				startActivityForResult(i, ARCHIVE_REQUEST_CODE);
				slidingDrawer.close();
			}
		});
		LinearLayout share = (LinearLayout) findViewById(R.id.drawer_share);
		share.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(WhiteboardTextClassicTrans.this, WhiteboardShare.class);
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				i.putExtra("com.pelritix.whiteboardpro.boardColor", boardColor);
				startActivity(i);
				slidingDrawer.close();
			}
		});
		LinearLayout configure = (LinearLayout) findViewById(R.id.drawer_configure);
		configure.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				launchConfig();
				slidingDrawer.close();
			}
		});
		LinearLayout link = (LinearLayout) findViewById(R.id.drawer_link);
		link.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				linkBoard();
				slidingDrawer.close();
			}
		});
		LinearLayout global = (LinearLayout) findViewById(R.id.drawer_global);
		global.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				globalEditToggle();
				WhiteboardUtils.setGlobalEditNotification(WhiteboardTextClassicTrans.this, wid, wsize, globalBackground, globalHide);
				slidingDrawer.close();
			}
		});
		globalEditButton();
	}

	private void setDrawerHandle() {
		// drawer is null until onCreate looks it up, while the lined EditText may call this on any
		// measure; the handle image follows the keyboard state.
		if (drawer != null)
			if (!isKeyboardOpen)
				drawer.setImageResource(R.drawable.classic_drawer);
			else
				drawer.setImageResource(R.drawable.drawer_hide);
	}

	/**
	 * b true shows the editor for text, false shows the checklist. Text mode places the cursor at
	 * the end when cursorPos is 1 and at the start otherwise, applies the text style, and replaces
	 * the watcher. Both modes then set the background and the speak button.
	 */
	private void setup(boolean b) {
		if (b) {
			mBodyText.setVisibility(View.VISIBLE);
			checklist_layout.setVisibility(View.GONE);

			// Set cursor position to beginning or end of text
			Editable e = mBodyText.getText();
			if (cursorPos == 1) {
				Selection.setSelection(e, e.length());
			} else {
				Selection.setSelection(e, 0);
			}

			// Current cursor index
			cursorS = mBodyText.getSelectionStart();

			setTextColor();
			setGravity();
			setTypeface();
			mBodyText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Close drawer if user touches note
					if (slidingDrawer.isOpened()) {
						slidingDrawer.close();
					}
				}
			});

			// Removing the old watcher first keeps exactly one watcher attached.
			if (bodyWatcher != null)
				mBodyText.removeTextChangedListener(bodyWatcher);
			bodyWatcher = new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					// Runs after every change, including the ones it makes with setText, so the
					// flags below route the follow-up call. With bullet "-", pressing enter at the
					// end of "- a" gives length 4 with a line break before cursorS 4; bulletFlag
					// is set with offset 2 and the text becomes "- a\n- ", then the follow-up call
					// moves the cursor to 6.
					EDIT = true;
					// User has enabled bulleted lists
					if (bulletList != 0) {
						int orig = textLength;
						String text = s.toString();
						textLength = text.length();
						if (bulletFlag) {
							Selection.setSelection(s, cursorS + cursorOffset);
							cursorS = cursorS + cursorOffset;
							bulletFlag = false;
							if (insertFlag) {
								insertFlag = false;
								reorderNumberList(true);
							}
						} else if (deleteFlag) {
							// Follow-up to a prefix deletion: restores the cursor and renumbers
							// the later lines downward.
							Selection.setSelection(s, cursorS);
							deleteFlag = false;
							reorderNumberList(false);
						} else if (reorderFlag) {
							// Follow-up to a renumbering setText; nothing more is changed.
							reorderFlag = false;
							measureFlag = true;
						} else {
							// Get current cursor position
							cursorS = mBodyText.getSelectionStart();

							// Text is being deleted
							if (orig > textLength) {
								// In numbered mode, removing the character after a line number's
								// dot drops the whole prefix and the line break before it. For "1.
								// a\n2.b" with the cursor at 7, the scan back from 5 reads the
								// digit 2 and stops at the break at 4, so the text becomes "1. ab"
								// with the cursor at 4, and later numbers go down by one. A
								// non-digit before the dot ends the scan with no change.
								if (scrollDelimiter.equals("NL")) {
									int pos = mBodyText.getSelectionStart();
									if (pos > 1) {
										if (("" + text.charAt(pos - 1)).equals(".")) {
											for (int i = pos - 2; i >= 0; i--) {
												if (("" + text.charAt(i)).equals("\n") || i == 0) {
													deleteFlag = true;
													cursorS = i;
													mBodyText.setText(text.substring(0, i) + text.substring(pos, text.length()));
													return;
												} else {
													try {
														Integer.parseInt("" + text.charAt(i));
													} catch (NumberFormatException e) {
														return;
													}
												}
											}
										}
									}
								}
							} else if (textLength > 0) {
								String d = scrollDelimiter;
								boolean sub;
								// Any length with indexing issues
								try {
									// A cursor at 0 makes this substring throw; the change is then
									// ignored.
									sub = text.substring(cursorS - 1, cursorS).equals("\n");
								} catch (StringIndexOutOfBoundsException e) {
									Log.w(TAG, e.toString());
									return;
								}
								// Only growth that leaves a line break before the cursor counts as
								// pressing enter.
								if (textLength > orig && sub) {
									// Just pressed enter, which is being
									// replaced by the delimiter character and a
									// space
									bulletFlag = true;
									cursorOffset = 2;

									if (scrollDelimiter.equals("NL")) {
										cursorOffset = 3;
										int prev = -1;
										// The search starts at cursorS - 2 to skip the break just
										// typed, finding the start of the previous line.
										if (textLength > 2)
											prev = text.lastIndexOf("\n", cursorS - 2);
										// In numbered mode the new number is the previous line's
										// number plus one, and the offset covers its digits, the
										// dot and the space. After "1. a" plus enter, prev is -1,
										// numberText is "1", numb is 2 and the offset is 3; after
										// a line starting "9.", numb 10 gets offset 4. When
										// parsing fails, numb stays 1 and the offset 3.
										int numb = 1;
										if (cursorS > 1) {
											try {
												String substring2 = text.substring(prev + 1, textLength);
												int dotOffset = substring2.indexOf(".");
												String numberText = text.substring(prev + 1, prev + 1 + dotOffset);
												numb = Integer.parseInt(numberText) + 1;
												if (numb == 10)
													cursorOffset = numberText.length() + 3;
												else
													cursorOffset = numberText.length() + 2;
											} catch (NumberFormatException e) {
												Log.w(TAG, e.toString());
											} catch (StringIndexOutOfBoundsException e) {
												Log.w(TAG, e.toString());
											}
										}
										d = numb + ".";
										// insertFlag makes the follow-up call renumber the lines
										// after the inserted one.
										insertFlag = true;
									}
									mBodyText.setText(text.substring(0, cursorS) + d + " " + text.substring(cursorS));
								}
							}
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			};
			mBodyText.addTextChangedListener(bodyWatcher);
		} else {
			checklist_layout.setVisibility(View.VISIBLE);
			mBodyText.setVisibility(View.GONE);
			// The add button opens the item dialog for a new item, with cid -1.
			checklist_add = (ImageView) findViewById(R.id.checklist_add);
			checklist_add.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					checkbox(false, -1);
				}
			});
			checklist_list = (LinearLayout) findViewById(R.id.checklist_list);
			updateChecklist();
		}
		setBackground();
		setSpeakButton();
	}

	/**
	 * edit and cid choose between editing an existing item and creating one in text tid.
	 */
	private void checkbox(boolean edit, int cid) {
		new ChecklistDialog(this, tid, cid, edit, new ChecklistListener()).show();
	}

	private class ChecklistListener implements ChecklistDialog.ReadyListener {
		/**
		 * Action 0 appends the item at position clist.length, 2 renames it, and 3 deletes it and
		 * moves later items down one, so deleting position 1 of 0, 1, 2 moves the last item to 1.
		 * Any other action moves the item at pos up one by swapping positions with pos - 1, so pos
		 * must be at least 1. clist must be the one built by the latest loadChecklist.
		 */
		public void ready(int tid, int cid, int pos, String note, int action) {
			db.open();
			if (action == 0)
				db.createChecklist(tid, note, clist.length);
			else if (action == 2)
				db.updateChecklistNote(cid, note);
			else if (action == 3) {
				db.deleteChecklist(cid);
				Cursor c = db.fetchAllChecklist(tid);
				c.moveToFirst();
				while (!c.isAfterLast()) {
					int id = c.getInt(c.getColumnIndexOrThrow("_id"));
					int p = c.getInt(c.getColumnIndexOrThrow("position"));
					if (p > pos)
						db.updateChecklistPosition(id, p - 1);
					c.moveToNext();
				}
				c.close();
			} else {
				db.updateChecklistPosition(clist[pos], pos - 1);
				db.updateChecklistPosition(clist[pos - 1], pos);
				updateChecklist();
			}
			db.close();
			updateChecklist();
		}
	}

	/**
	 * Maps each position to its checklist row id; check boxes and text views use their position as
	 * view id to look it up.
	 */
	int[] clist;

	/**
	 * Posting defers loadChecklist to a later turn of the main thread's loop.
	 */
	public synchronized void updateChecklist() {
		handler.post(new Runnable() {
			public void run() {
				loadChecklist();
			}
		});
	}

	/**
	 * Adds one empty view per item first, so each row can replace the view at its position
	 * whatever order the cursor returns the items in: positions 2, 0, 1 fill slots 2, 0 and 1. A
	 * position outside 0 to count - 1 shows a toast and stops the rebuild.
	 */
	private void loadChecklist() {
		checklist_list.removeAllViews();
		db.open();
		Cursor c = db.fetchAllChecklist(tid);
		int count = c.getCount();
		clist = new int[count];
		c.moveToFirst();

		for (int i = 0; i < count; i++)
			checklist_list.addView(new View(this));

		while (!c.isAfterLast()) {
			final int pos = c.getInt(c.getColumnIndexOrThrow("position"));
			if (pos >= 0 && pos < clist.length) {
				clist[pos] = c.getInt(c.getColumnIndexOrThrow("_id"));
				LinearLayout ll = new LinearLayout(this);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				CheckBox cb = new CheckBox(this);
				cb.setId(pos);
				if (c.getInt(c.getColumnIndexOrThrow("selected")) == 1)
					cb.setChecked(true);
				cb.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						db.open();
						if (((CheckBox) view).isChecked())
							db.updateChecklistSelected(clist[view.getId()], 1);
						else
							db.updateChecklistSelected(clist[view.getId()], 0);
						db.close();
					}
				});
				cb.setPadding(0, 0, 5, 0);
				ll.addView(cb);
				TextView tv = new TextView(this);
				tv.setId(pos);
				tv.setText(c.getString(c.getColumnIndexOrThrow("body")));
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						checkbox(true, clist[view.getId()]);
					}
				});
				tv.setPadding(0, 0, 20, 15);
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
				checklist_list.removeViewAt(pos);
				checklist_list.addView(ll, pos);
			} else {
				Toast.makeText(this, "An error occurred :( Your notes will be backed up in the external text file.", Toast.LENGTH_LONG).show();
				break;
			}
			c.moveToNext();
		}
		c.close();
		db.close();
	}

	/**
	 * For every checklist text of wid_use, writes its items as lines ordered by position, each
	 * prefixed with a bullet, or a check mark when selected, joined by line breaks. Items "x"
	 * (selected, position 1) and "y" (position 0) give "• y\n√ x". Positions are expected to run
	 * from 0 to count - 1.
	 */
	private void convertChecklist() {
		db.open();
		Cursor c = db.fetchAllTextChecklist(wid_use);
		c.moveToFirst();

		while (!c.isAfterLast()) {
			int id = c.getInt(c.getColumnIndexOrThrow("_id"));
			String note = "";
			Cursor cc = db.fetchAllChecklist(id);
			cc.moveToFirst();
			String[] checklist = new String[cc.getCount()];
			while (!cc.isAfterLast()) {
				String check = "\u2022 ";
				if (cc.getInt(cc.getColumnIndexOrThrow("selected")) == 1)
					check = "\u221a ";
				int pos = cc.getInt(cc.getColumnIndexOrThrow("position"));
				checklist[pos] = check + cc.getString(cc.getColumnIndexOrThrow("body"));
				cc.moveToNext();
			}
			cc.close();

			for (int i = 0; i < checklist.length; i++) {
				note = note + checklist[i];
				if (i < checklist.length - 1)
					note = note + "\n";
			}

			db.updateTextNote(id, note, System.currentTimeMillis());
			c.moveToNext();
		}
		c.close();
		db.close();
	}

	/**
	 * Deletes each checked item of the current checklist and moves unchecked items at or after its
	 * position down one, with the position taken from the outer cursor row.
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
				Cursor c2 = db.fetchAllChecklist(tid);
				c2.moveToFirst();
				while (!c2.isAfterLast()) {
					int id2 = c2.getInt(c2.getColumnIndexOrThrow("_id"));
					int checked2 = c2.getInt(c2.getColumnIndexOrThrow("selected"));
					int pos2 = c2.getInt(c2.getColumnIndexOrThrow("position"));
					if (checked2 == 0 && pos2 >= pos)
						db.updateChecklistPosition(id2, pos2 - 1);
					c2.moveToNext();
				}
				c2.close();
			}
			c.moveToNext();
		}
		c.close();
		db.close();
	}

	/**
	 * Posts through mHandler so showDialog runs on the thread that created the handler in
	 * onCreate, whichever thread the license callback uses.
	 */
	private void LVLResult() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showDialog(2);
			}
		});
	}

	/**
	 * Starts the license check; the answer arrives in LVLCallback.
	 */
	private void doCheck() {
		mChecker.checkAccess(mLicenseCheckerCallback);
	}
}
