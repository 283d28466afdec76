package com.pelritix.whiteboardpro.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelritix.whiteboardpro.DrawBoard;
import com.pelritix.whiteboardpro.DrawBorder;
import com.pelritix.whiteboardpro.R;
import com.pelritix.whiteboardpro.WhiteboardDb;
import com.pelritix.whiteboardpro.WhiteboardUtils;

import java.io.File;

/**
 * Settings of one board. The four tabs read and change the fields below; save writes them back to
 * the board's row and the shared preferences, redraws the board and border images when their
 * flags are set, refreshes the widget and returns RESULT_OK to the board that opened it.
 */
public class Configure extends FragmentActivity {
	WhiteboardDb db;
	SharedPreferences settings;
	/**
	 * A wsize of 100 marks the list widget, as listOnly relies on.
	 */
	int wid, wsize;

	// Text
	float textSize;
	int textColor, textAlign, typeface, textStyle, top, enableSpeak, scroll, SCROLL_AMOUNT,
			scrollBy, tempText, tempTextColor, cursorPos;
	String bullet;

	// Marker and board
	int markerColor, markerSize, boardColor, borderColor, boardAlpha, borderAlpha, borderRadius,
			borderThickness, orientation, boardType;
	String path, bpath;
	boolean boardFlag, borderFlag;
	File origImage;

	// Other
	int homeScreenEdit, saveButton, enableAudioButton, fullscreenToggle, photoPoint,
			listWidgetSort, globalBackground, globalHide, displayMToggle, statusBar;
	String hiddenTabs, orientationLock, syncedTabs;
	boolean[] hiddenTabsVisibility;
	boolean displayAlarmIcon, displayAudioIcon, guidanceScroll, guidanceMarker, guidanceSpeech,
			guidanceAudio, editModeLayout;

	// Target of the predefined and hex colour dialogs
	int PREDEFINED_CODE;

	private Fragment[] tabs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configure);

		Bundle extras = getIntent().getExtras();
		wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		wsize = extras.getInt("com.pelritix.whiteboardpro.wsize");

		settings = getSharedPreferences("WhiteboardPro", 0);
		displayAlarmIcon = settings.getBoolean("ALARM_ICON", true);
		displayAudioIcon = settings.getBoolean("AUDIO_ICON", true);
		guidanceScroll = settings.getBoolean("GUIDANCE_SCROLL", false);
		guidanceMarker = settings.getBoolean("GUIDANCE_MARKER", false);
		guidanceSpeech = settings.getBoolean("GUIDANCE_SPEECH", false);
		guidanceAudio = settings.getBoolean("GUIDANCE_AUDIO", false);
		editModeLayout = settings.getBoolean("EDIT_MODE_LAYOUT", false);

		// Stays open for the life of the activity; onDestroy closes it.
		db = new WhiteboardDb(this);
		db.open();
		Cursor c = db.fetchNote(wid);
		// Several columns hold settings their names don't suggest: note_backup the bullet, mpath
		// the hidden tabs, percentX the fullscreen toggle, toggle_pos the photo point,
		// displayDrawer the list sort and brDisplay the border alpha. save writes each one back
		// through its own update method.
		textSize = c.getFloat(c.getColumnIndexOrThrow("size"));
		textColor = c.getInt(c.getColumnIndexOrThrow("color"));
		textAlign = c.getInt(c.getColumnIndexOrThrow("text_align"));
		typeface = c.getInt(c.getColumnIndexOrThrow("typeface"));
		textStyle = c.getInt(c.getColumnIndexOrThrow("text_style"));
		top = c.getInt(c.getColumnIndexOrThrow("top"));
		enableSpeak = c.getInt(c.getColumnIndexOrThrow("enable_speak"));
		scroll = c.getInt(c.getColumnIndexOrThrow("scroll"));
		SCROLL_AMOUNT = c.getInt(c.getColumnIndexOrThrow("scroll_amount"));
		scrollBy = c.getInt(c.getColumnIndexOrThrow("scrollBy"));
		bullet = c.getString(c.getColumnIndexOrThrow("note_backup"));
		tempText = c.getInt(c.getColumnIndexOrThrow("temp_text"));
		tempTextColor = c.getInt(c.getColumnIndexOrThrow("temp_text_color"));
		cursorPos = c.getInt(c.getColumnIndexOrThrow("cursorPos"));
		markerColor = c.getInt(c.getColumnIndexOrThrow("mColor"));
		markerSize = c.getInt(c.getColumnIndexOrThrow("mSize"));
		boardColor = c.getInt(c.getColumnIndexOrThrow("bColor"));
		borderColor = c.getInt(c.getColumnIndexOrThrow("brColor"));
		boardAlpha = c.getInt(c.getColumnIndexOrThrow("bAlpha"));
		borderAlpha = c.getInt(c.getColumnIndexOrThrow("brDisplay"));
		borderRadius = c.getInt(c.getColumnIndexOrThrow("border_radius"));
		borderThickness = c.getInt(c.getColumnIndexOrThrow("bThickness"));
		orientation = c.getInt(c.getColumnIndexOrThrow("markerOrientation"));
		boardType = c.getInt(c.getColumnIndexOrThrow("board_type"));
		path = c.getString(c.getColumnIndexOrThrow("path"));
		bpath = c.getString(c.getColumnIndexOrThrow("bpath"));
		homeScreenEdit = c.getInt(c.getColumnIndexOrThrow("homeScreenEdit"));
		saveButton = c.getInt(c.getColumnIndexOrThrow("save_button"));
		enableAudioButton = c.getInt(c.getColumnIndexOrThrow("enableAudio"));
		hiddenTabs = c.getString(c.getColumnIndexOrThrow("mpath"));
		fullscreenToggle = c.getInt(c.getColumnIndexOrThrow("percentX"));
		orientationLock = c.getString(c.getColumnIndexOrThrow("orientationLock"));
		photoPoint = c.getInt(c.getColumnIndexOrThrow("toggle_pos"));
		listWidgetSort = c.getInt(c.getColumnIndexOrThrow("displayDrawer"));
		globalBackground = c.getInt(c.getColumnIndexOrThrow("globalEditBackground"));
		globalHide = c.getInt(c.getColumnIndexOrThrow("globalHideIcon"));
		displayMToggle = c.getInt(c.getColumnIndexOrThrow("displayMarkerToggle"));
		statusBar = c.getInt(c.getColumnIndexOrThrow("status_bar"));
		c.close();

		// Must run before any tab or dialog reads hiddenTabsVisibility. syncedTabs is still null
		// here, so this first call builds the array from hiddenTabs, which must not be null.
		syncHiddenTabs();

		// All four tabs are added at once and only shown or hidden, so each view is built once
		// and the values set on a tab survive a switch to another tab. After a rotation the
		// fragment manager has restored them.
		tabs = new Fragment[] { new SettingsTextFrag(), new SettingsMarkerFrag(),
				new SettingsOtherFrag(), new SettingsGeneralFrag() };
		final int[] ids = { R.id.settings_text, R.id.settings_marker, R.id.settings_other, R.id.settings_general };
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < tabs.length; i++) {
			// The tags "tab0" to "tab3" are how the restored fragments are found again. Their
			// order must match ids and getSGF.
			if (savedInstanceState == null)
				ft.add(R.id.realtabcontent, tabs[i], "tab" + i);
			else
				tabs[i] = getSupportFragmentManager().findFragmentByTag("tab" + i);
			final int tab = i;
			findViewById(ids[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showTab(tab);
				}
			});
		}
		// Queued before the transaction in showTab, so the tabs exist when it shows and hides
		// them.
		ft.commit();
		// The paint boards send source 1 and open on the marker tab, the text boards on the text
		// tab (again after a rotation, which shows every restored tab)
		showTab(extras.getInt("com.pelritix.whiteboardpro.source") == 1 ? 1 : 0);

		findViewById(R.id.settings_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		db.close();
	}

	private void showTab(int tab) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < tabs.length; i++) {
			if (i == tab)
				ft.show(tabs[i]);
			else
				ft.hide(tabs[i]);
		}
		ft.commit();
	}

	private void save() {
		db.updateNote(wid, textSize);
		db.updateNote(wid, textColor);
		db.updateTextAlign(wid, textAlign);
		db.updateTypeface(wid, typeface);
		db.updateTextStyle(wid, textStyle);
		db.updateTop(wid, top);
		db.updateEnableSpeak(wid, enableSpeak);
		db.updateScroll(wid, scroll);
		db.updateScrollAmount(wid, SCROLL_AMOUNT);
		db.updateScrollBy(wid, scrollBy);
		db.updateScrollDelimiter(wid, bullet);
		db.updateTempText(wid, tempText);
		db.updateTempTextColor(wid, tempTextColor);
		db.updateCursorPos(wid, cursorPos);

		// Copies any change made in the hidden-tabs dialog since the last sync into hiddenTabs
		// before it is stored.
		syncHiddenTabs();
		db.updateHomeEdit(wid, homeScreenEdit);
		db.updateSaveButton(wid, saveButton);
		db.updateEnableAudio(wid, enableAudioButton);
		db.updateHiddenTabs(wid, hiddenTabs);
		db.updateFullscreenToggle(wid, fullscreenToggle);
		db.updateOrientationLock(wid, orientationLock);
		db.updatePhotoPoint(wid, photoPoint);
		db.updateListWidgetSort(wid, listWidgetSort);
		db.updateGlobalBackground(wid, globalBackground);
		db.updateGlobalHide(wid, globalHide);
		db.updateDisplayMarkerToggle(wid, displayMToggle);
		db.updateStatusBar(wid, statusBar);

		db.updateMarkerColor(wid, markerColor);
		db.updateMarkerSize(wid, markerSize);
		db.updateBoardColor(wid, boardColor);
		db.updateBorderColor(wid, borderColor);
		db.updateBoardAlpha(wid, boardAlpha);
		db.updateBorderAlpha(wid, borderAlpha);
		db.updateBorderRadius(wid, borderRadius);
		db.updateBorderThickness(wid, borderThickness);
		db.updateMarkerOrientation(wid, orientation);
		db.updateBoardType(wid, boardType);

		// Board and border images, as a new widget draws them; an image board uses the cropped
		// picture
		int width = settings.getInt("Width", 0);
		int height = settings.getInt("Height", 0);
		// An image is redrawn only when its flag is set. The path that save returns replaces the
		// old one, and both paths are written either way.
		if (boardFlag) {
			Bitmap image = null;
			// Other board types draw with a null image. decodeFile also gives null when the
			// cropped file is absent or unreadable.
			if (boardType == 1)
				image = BitmapFactory.decodeFile(getTempFile().getAbsolutePath());
			DrawBoard board = new DrawBoard(this, width, height, wsize, boardColor, boardAlpha, borderRadius, image);
			path = board.save(wid, path);
		}
		if (borderFlag) {
			DrawBorder border = new DrawBorder(this, width, height, wsize, borderColor, borderAlpha, borderRadius, borderThickness);
			bpath = border.save(wid, bpath);
		}
		db.updateBoardPath(wid, path);
		db.updateBorderPath(wid, bpath);

		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("ALARM_ICON", displayAlarmIcon);
		editor.putBoolean("AUDIO_ICON", displayAudioIcon);
		editor.putBoolean("GUIDANCE_SCROLL", guidanceScroll);
		editor.putBoolean("GUIDANCE_MARKER", guidanceMarker);
		editor.putBoolean("GUIDANCE_SPEECH", guidanceSpeech);
		editor.putBoolean("GUIDANCE_AUDIO", guidanceAudio);
		editor.putBoolean("EDIT_MODE_LAYOUT", editModeLayout);
		// commit writes synchronously, so the widget refresh below reads the new preferences.
		editor.commit();

		// Runs after every row update, so the refreshed widget sees the saved values.
		WhiteboardUtils.updateWidgets(this, wid, wsize);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * The hidden-tabs dialog changes hiddenTabsVisibility, a template changes hiddenTabs: before a
	 * dialog opens and on save, the one changed since the last sync is copied to the other. T, M, A
	 * and P are the letters of the hidden text, marker, audio and photo tabs.
	 */
	private void syncHiddenTabs() {
		// For example, visibility {true, false, true, false} with an unchanged string gives "TA".
		// If both sides changed since the last sync, the string wins.
		if (hiddenTabs.equals(syncedTabs))
			hiddenTabs = (hiddenTabsVisibility[0] ? "T" : "") + (hiddenTabsVisibility[1] ? "M" : "")
					+ (hiddenTabsVisibility[2] ? "A" : "") + (hiddenTabsVisibility[3] ? "P" : "");
		else
			hiddenTabsVisibility = new boolean[] { hiddenTabs.contains("T"), hiddenTabs.contains("M"),
					hiddenTabs.contains("A"), hiddenTabs.contains("P") };
		syncedTabs = hiddenTabs;
	}

	void displayDialog(int code) {
		syncHiddenTabs();
		// Both kinds of dialog share the tag "dialog" in the same fragment manager.
		if (code == NewSettingsDialog.SETTINGS_NAME_DIALOG_ID || code == NewSettingsDialog.SETTINGS_LIST_DIALOG_ID)
			NewSettingsDialog.newDialog(code).show(getSupportFragmentManager(), "dialog");
		else
			NewSettingsAlertDialog.newDialog(code).show(getSupportFragmentManager(), "dialog");
	}

	SettingsGeneralFrag getSGF() {
		// Index 3 follows the order in which onCreate builds the tabs array.
		return (SettingsGeneralFrag) tabs[3];
	}

	// The cropped board picture; the widgets delete it with the board
	File getTempFile() {
		return new File(WhiteboardUtils.getExternalDir(), "Orig_Image_" + wid + ".png");
	}

	// Features the classic boards lack are shown in the standard layout only
	void standardOnly(View v) {
		if (editModeLayout)
			v.setVisibility(View.GONE);
	}

	// Settings of the list widget are shown for the list widget only
	void listOnly(View v) {
		if (wsize != 100)
			v.setVisibility(View.GONE);
	}

	// An example picture of the feature just turned on: 0 speech, 1 scroll, 2 audio
	void showVisual(int visual) {
		Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.help_popup_layout);
		dialog.setCanceledOnTouchOutside(true);
		ImageView image = (ImageView) dialog.findViewById(R.id.visualImage);
		TextView text = (TextView) dialog.findViewById(R.id.visualText);
		if (visual == 0) {
			image.setImageResource(R.drawable.speakexample);
			text.setText(R.string.help_settings_text_speech);
		} else if (visual == 1) {
			image.setImageResource(R.drawable.scrollexample);
			text.setText(R.string.help_settings_text_scrolling);
		} else {
			image.setImageResource(R.drawable.audioexample);
			text.setText(R.string.help_settings_other_audiobutton);
		}
		dialog.show();
	}

	// The edit mode layout row of the other tab (android:onClick): standard or classic boards
	public void editModeLayout(View v) {
		CharSequence[] items = { getString(R.string.standard), getString(R.string.classic) };
		new AlertDialog.Builder(this).setTitle(R.string.edit_mode_layout)
				.setSingleChoiceItems(items, editModeLayout ? 1 : 0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						editModeLayout = item == 1;
						dialog.dismiss();
					}
				}).show();
	}
}
