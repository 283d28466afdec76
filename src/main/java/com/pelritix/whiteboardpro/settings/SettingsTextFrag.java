/*
 * Builds the text tab of the settings screen from configure_text. It wires dialog rows,
 * checkboxes, a scroll-mode radio pair and a seek bar to fields of the host Configure activity,
 * each control set from its field and writing back on change. Two helpers keep dependent widgets
 * in step. showScroll shows the scroll controls only while scrolling is on, with the seek bar in
 * amount mode or the bullet note in delimiter mode. displayEditingColorButton shows the
 * temporary-text colour row only while temporary text is on. Both read widget fields assigned in
 * onCreateView, so they must not run before it.
 */
package com.pelritix.whiteboardpro.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelritix.whiteboardpro.R;

/**
 * Holds the widgets for the text tab of the settings menu
 *
 */

public class SettingsTextFrag extends Fragment implements SeekBar.OnSeekBarChangeListener{
	/**
	 * Host activity, cast in onCreateView. Every listener, the helpers and onProgressChanged read
	 * or write its fields.
	 */
	Configure act;
	ScrollView root;

	public static final int TEXT_COLOR_ID = 100;
	public static final int TEMP_TEXT_ID  = 101;
	public LinearLayout tempTextButton;
	public RadioGroup radio_scroll;
	public RadioButton radio_scroll_amount;
	public RadioButton radio_scroll_delimiter; 
	public final String SCROLL_SETTING = "Scroll Amount";
	public TextView scrollBulletText;
	public TextView scrollText;
	public SeekBar scrollSeek;
	/** Called when the fragment is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		root = (ScrollView) inflater.inflate(R.layout.configure_text, container, false);
		act	 = (Configure)getActivity();

		//Button Text Color
		LinearLayout penColorButton = (LinearLayout) root.findViewById(R.id.textColorButton);
		penColorButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				act.displayDialog(-12);
			}
		});

		//Button Text Size
		LinearLayout textSizeButton = (LinearLayout) root.findViewById(R.id.textSizeButton);
		textSizeButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				act.displayDialog(0);
			}
		});

		//Button Text Alignment Settings
		LinearLayout textAlignButton = (LinearLayout) root.findViewById(R.id.textAlignButton);
		textAlignButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				act.displayDialog(-1);
			}
		});

		//Button Text Font Settings
		LinearLayout textFontButton = (LinearLayout) root.findViewById(R.id.textFontButton);
		textFontButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				act.displayDialog(-5);
			}
		});

		//Button Text Style Settings
		LinearLayout textStyleButton = (LinearLayout) root.findViewById(R.id.textStyleButton);
		textStyleButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				act.displayDialog(-6);
			}
		});

		//Button Bullet List Settings
		LinearLayout bulletButton = (LinearLayout) root.findViewById(R.id.bulletButton);
		bulletButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				act.displayDialog(-9);
			}
		});

		//Only display text operations in standard mode
		act.standardOnly(root.findViewById(R.id.settingsTextFeaturesContainer));

		// Checkbox insert top or bottom
		CheckBox topCheckbox = (CheckBox) root.findViewById(R.id.topCheckbox);
		// This flag is inverted: top 0 ticks the box, and a tick writes 0 while clearing it writes
		// 1.
		if (act.top == 0){
			topCheckbox.setChecked(true);
		}
		else{
			topCheckbox.setChecked(false);
		}
		topCheckbox.setOnClickListener(new CheckBox.OnClickListener() {
			public void onClick(View v) {
				if (((CheckBox)v).isChecked()) {
					act.top = 0;
				}
				else{
					act.top = 1;
				}
			}
		});

		//Toggle Text to Speech
		CheckBox speakCheckbox = (CheckBox) root.findViewById(R.id.enableSpeakCheckbox);
		if (act.enableSpeak == 1){
			speakCheckbox.setChecked(true);
		}
		else{
			speakCheckbox.setChecked(false);
		}
		speakCheckbox.setOnClickListener(new CheckBox.OnClickListener() {
			public void onClick(View v) {
				if (((CheckBox)v).isChecked()) {
					act.enableSpeak = 1;
					// act.showVisual(0) runs only when speech is switched on, not when it is
					// switched off.
					act.showVisual(0);
				}
				else{
					act.enableSpeak = 0;
				}
			}
		});
		
		//Toggle scroll
		CheckBox scrollCheckbox = (CheckBox) root.findViewById(R.id.scrollCheckbox);
		if (act.scroll == 1){
			scrollCheckbox.setChecked(true);
		}
		else{
			scrollCheckbox.setChecked(false);
		}
		scrollCheckbox.setOnClickListener(new CheckBox.OnClickListener() {
			public void onClick(View v) {
				if (((CheckBox)v).isChecked()) {
					act.scroll = 1;
					act.showVisual(1);
				}
				else{
					act.scroll = 0;
				}
				// Runs after scroll is updated so the radio group and its dependent views appear
				// or hide at once.
				showScroll();
			}
		});
		
		scrollBulletText = (TextView) root.findViewById(R.id.scrollBulletText);
		scrollText = (TextView) root.findViewById(R.id.scrollText);
		
		// Sets the starting label. onProgressChanged rebuilds it each time the bar's progress
		// changes.
		scrollText.setText("  " + getString(R.string.scroll_note) + " " +  act.SCROLL_AMOUNT + " characters");
		scrollSeek = (SeekBar) root.findViewById(R.id.seekScroll);
		// The listener is attached before setProgress, so whenever the saved amount differs from
		// the bar's current progress, onProgressChanged fires. It writes the value back to
		// act.SCROLL_AMOUNT, clamped to the bar's maximum, and redraws the label.
		scrollSeek.setOnSeekBarChangeListener(this);
		scrollSeek.setProgress(act.SCROLL_AMOUNT);
		
		radio_scroll = (RadioGroup)   root.findViewById(R.id.radio_scroll);
		radio_scroll_amount = (RadioButton) root.findViewById(R.id.scroll_by_amount);
		radio_scroll_delimiter = (RadioButton) root.findViewById(R.id.scroll_by_delimiter);
		radio_scroll_amount.setOnClickListener(radio_scroll_listener);
		radio_scroll_delimiter.setOnClickListener(radio_scroll_listener);
		// scrollBy 0 selects scrolling by amount; any other value selects scrolling by delimiter.
		if (act.scrollBy == 0){
			radio_scroll_amount.setChecked(true);
		}
		else{
			radio_scroll_delimiter.setChecked(true);
		} 

		// Must come after radio_scroll, scrollText, scrollSeek and scrollBulletText are all looked
		// up, because showScroll touches each of them.
		showScroll();
		
		//Toggle Temporary text Checkbox
		CheckBox tempCheckbox = (CheckBox) root.findViewById(R.id.tempCheckbox);
		if (act.tempText == 0){
			tempCheckbox.setChecked(false);
		}
		else{
			tempCheckbox.setChecked(true);
		}
		tempCheckbox.setOnClickListener(new CheckBox.OnClickListener() {
			public void onClick(View v) {
				if (((CheckBox)v).isChecked()) {
					act.tempText = 1;
				}
				else{
					act.tempText = 0;
				}
				// Refreshes the colour row straight away so it follows the new tempText value.
				displayEditingColorButton();
			}
		});

		//Button Temporary Text Color
		tempTextButton = (LinearLayout) root.findViewById(R.id.tempTextButton);
		tempTextButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				act.displayDialog(-13);
			}
		});
		// Called only after tempTextButton is assigned, so the row starts in step with the saved
		// tempText.
		displayEditingColorButton();

		//Checkbox Keep Cursor Position
		CheckBox cursorCheckbox = (CheckBox) root.findViewById(R.id.cursorCheckbox);
		if (act.cursorPos == 0){
			cursorCheckbox.setChecked(false);
		}
		else{
			cursorCheckbox.setChecked(true);
		}
		cursorCheckbox.setOnClickListener(new CheckBox.OnClickListener() {
			public void onClick(View v) {
				if (((CheckBox)v).isChecked()) {
					act.cursorPos = 1;
				}
				else {
					act.cursorPos = 0;
				}
			}
		});
		return root;
	}
	
	/**
	 * Example: scroll 1 with scrollBy 0 shows the group, label and seek bar; scroll 1 with any
	 * other scrollBy shows the group and bullet note; any scroll other than 1 hides all four
	 * views.
	 */
	public void showScroll(){
		if (act.scroll == 1){
			radio_scroll.setVisibility(View.VISIBLE);
			if (act.scrollBy == 0) {
				scrollText.setVisibility(View.VISIBLE);
				scrollSeek.setVisibility(View.VISIBLE);
				scrollBulletText.setVisibility(View.GONE);
			}
			else{
				scrollBulletText.setVisibility(View.VISIBLE);
				scrollText.setVisibility(View.GONE);
				scrollSeek.setVisibility(View.GONE);
			}
		} else{
			radio_scroll.setVisibility(View.GONE);
			scrollText.setVisibility(View.GONE);
			scrollSeek.setVisibility(View.GONE);
			scrollBulletText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Chooses the mode by comparing the clicked button's label with the scrollByAmount string, so
	 * a label that does not match counts as delimiter mode (1). It then calls showScroll to swap
	 * the seek bar and the bullet note.
	 */
	public View.OnClickListener radio_scroll_listener = new View.OnClickListener() {
		public void onClick(View v) {
			RadioButton rb = (RadioButton) v;
			if (rb.getText().equals(getString(R.string.scrollByAmount))) {
				act.scrollBy = 0;
			}
			else{
				act.scrollBy = 1;
			}
			showScroll();
		}
	};
	
	private void displayEditingColorButton(){
		if (act.tempText == 0){
			tempTextButton.setVisibility(View.GONE);
		}
		else{
			tempTextButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Fires for both user drags and setProgress calls. fromUser is ignored, and the seekBar check
	 * limits the update to scrollSeek.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (seekBar == scrollSeek){
			act.SCROLL_AMOUNT = progress;
			String sc = "  " + getString(R.string.scroll_note) + " " +  act.SCROLL_AMOUNT + " " + getString(R.string.characters);
			scrollText.setText(sc);
		}
	}

	/**
	 * Required by SeekBar.OnSeekBarChangeListener; the amount is already saved on every progress
	 * change, so touch start and stop need no action.
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {}

	public void onStopTrackingTouch(SeekBar seekBar) {}
}
