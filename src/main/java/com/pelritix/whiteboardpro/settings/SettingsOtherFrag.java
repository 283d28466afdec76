/*
 * Builds the "other" tab of the settings screen. It inflates configure_other, takes the database
 * and preferences handles from the host Configure activity, and wires each row to that activity.
 * Dialog rows pass a fixed negative code to act.displayDialog. Each checkbox and radio button is
 * first set from a field of the activity, then writes its new state back to that same field when
 * clicked, so the activity holds the shared state and nothing here saves it. Listeners depend on
 * act and saveButtonExitCheckbox, both assigned in onCreateView, so they only work once it has
 * run. The static getOrientationLock reads a single digit that follows a mode key in a packed
 * string.
 */
package com.pelritix.whiteboardpro.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;

import com.pelritix.whiteboardpro.R;
import com.pelritix.whiteboardpro.WhiteboardDb;

/**
 * Holds the widgets for the other tab of the settings menu
 *
 */

public class SettingsOtherFrag extends Fragment {
	/**
	 * Host activity, assigned in onCreateView; every listener in this class reads or writes its
	 * public fields through it.
	 */
	Configure act;
	SharedPreferences settings;
	WhiteboardDb db;
	ScrollView root;
	
	/**
	 * Kept as a field rather than a local because the save-button listener, created before this
	 * box is looked up, changes its visibility and checked state when clicked.
	 */
	public CheckBox saveButtonExitCheckbox;
	
    /** Called when the fragment is first created. */ 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
    }  
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);  
    	// Inflated with attachToRoot false, because the fragment manager attaches the returned
    	// view; the layout's root must be a ScrollView or this cast throws.
    	root 			 = (ScrollView) inflater.inflate(R.layout.configure_other, container, false);
    	// The host must be a Configure activity, otherwise this cast throws ClassCastException and
    	// the tab never builds.
    	act				 = (Configure)getActivity();
        db 				 = act.db;
        settings		 = act.settings;
        
        // Home screen widget sort button
        LinearLayout listWidgetSortButton = (LinearLayout) root.findViewById(R.id.listWidgetSortButton);
        // Dialog rows only forward a fixed code; which dialog opens for that code is decided
        // inside act.displayDialog.
        listWidgetSortButton.setOnClickListener(new Button.OnClickListener() {
        	public void onClick(View v) {
        		act.displayDialog(-11);
        	}
        });
        act.listOnly(listWidgetSortButton);

		// Hidden tabs button
        LinearLayout hiddenTabsButton = (LinearLayout) root.findViewById(R.id.hiddenTabsButton);
        hiddenTabsButton.setOnClickListener(new Button.OnClickListener() {
        	public void onClick(View v) {
        		act.displayDialog(-10);
        	}
        });
        
		//Screen orientation lock button
        LinearLayout orientationLockButton = (LinearLayout) root.findViewById(R.id.orientationLockButton);
        orientationLockButton.setOnClickListener(new Button.OnClickListener() {
        	public void onClick(View v) {
        		act.displayDialog(-19);
        	}
        });

		//Photo point button
		LinearLayout photoPointButton = (LinearLayout) root.findViewById(R.id.photoPointButton);
		photoPointButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				act.displayDialog(-18);
			}
		});
		
		//Toggle Display Save Button Checkbox
		final CheckBox saveButtonCheckbox = (CheckBox) root.findViewById(R.id.displaySaveButton);
		// saveButton holds 0, 1 or 2, and any nonzero value ticks this box, so both 1 and 2 mean
		// the save button is shown.
		if (act.saveButton == 0){
			saveButtonCheckbox.setChecked(false);
		}
		else{
			saveButtonCheckbox.setChecked(true);
		}
		saveButtonCheckbox.setOnClickListener(new CheckBox.OnClickListener() {
			public void onClick(View v) {
				// Enabling always resets to 1 and unticks the exit box, so the exit variant (2)
				// starts off. Disabling writes 0 and only hides the exit box, leaving its tick as
				// it was.
				if (((CheckBox)v).isChecked()) {
					act.saveButton = 1;
					saveButtonExitCheckbox.setVisibility(View.VISIBLE);
					saveButtonExitCheckbox.setChecked(false);
				}
				else{
					act.saveButton = 0;
					saveButtonExitCheckbox.setVisibility(View.GONE);
				}
			}
		});
		
		// This lookup comes after the save listener is attached, which still works because that
		// listener only runs on a click, after onCreateView has returned.
		saveButtonExitCheckbox = (CheckBox) root.findViewById(R.id.displaySaveButtonExit);
		// Example: saveButton 0 hides the exit box; 1 shows it unticked; 2 shows it ticked.
		if (act.saveButton == 0){
			saveButtonExitCheckbox.setVisibility(View.GONE);
		}
		else{
			saveButtonExitCheckbox.setVisibility(View.VISIBLE);
			if (act.saveButton == 1){
				saveButtonExitCheckbox.setChecked(false);
			}
			else{
				saveButtonExitCheckbox.setChecked(true);
			}
		}
		// Moves saveButton between 1 and 2 only. The box is gone whenever saveButton is 0, so the
		// user cannot change it from that state.
		saveButtonExitCheckbox.setOnClickListener(new CheckBox.OnClickListener() {
			public void onClick(View v) {
				if (((CheckBox)v).isChecked()) {
					act.saveButton = 2;
				}
				else{
					act.saveButton = 1;
				}
			}
		});
		
		//Toggle Display Marker Toggle Checkbox
		CheckBox markerToggleCheckbox = (CheckBox) root.findViewById(R.id.displayMarkerToggle);
		if (act.displayMToggle == 1){
			markerToggleCheckbox.setChecked(true);
		}
		else{
			markerToggleCheckbox.setChecked(false);
		}
		markerToggleCheckbox.setOnClickListener(new CheckBox.OnClickListener() {
			public void onClick(View v) {
				if (((CheckBox)v).isChecked()) {
					act.displayMToggle = 1;
				}
				else{
					act.displayMToggle = 0;
				}
			}
		});
		
		//Display Fullscreen Toggle Checkbox
		CheckBox fullscreenToggleCheckbox = (CheckBox) root.findViewById(R.id.displayFullscreenToggle);
		if (act.fullscreenToggle == 1){
			fullscreenToggleCheckbox.setChecked(true);
		}
		else{
			fullscreenToggleCheckbox.setChecked(false);
		}
		fullscreenToggleCheckbox.setOnClickListener(new CheckBox.OnClickListener() {
			public void onClick(View v) {
				if (((CheckBox)v).isChecked()) {
					act.fullscreenToggle = 1;
				}
				else{
					act.fullscreenToggle = 0;
				}
			}
		});
		
		//Hide Status Bar Checkbox
		CheckBox statusBarCheckbox = (CheckBox) root.findViewById(R.id.hideStatusBar);
		if (act.statusBar == 1){
			statusBarCheckbox.setChecked(true);
		}
		else{
			statusBarCheckbox.setChecked(false);
		}
		statusBarCheckbox.setOnClickListener(new CheckBox.OnClickListener() {
			public void onClick(View v) {
				if (((CheckBox)v).isChecked()) {
					act.statusBar = 1;
				}
				else{
					act.statusBar = 0;
				}
			}
		});

		//Toggle Home Screen Edit Checkbox
		CheckBox homeScreenEditCheckbox = (CheckBox) root.findViewById(R.id.homeScreenEdit);
		if (act.homeScreenEdit == 0){
			homeScreenEditCheckbox.setChecked(false);
		}
		else{
			homeScreenEditCheckbox.setChecked(true);
		}
		homeScreenEditCheckbox.setOnClickListener(new CheckBox.OnClickListener() {
			public void onClick(View v) {
				if (((CheckBox)v).isChecked()) {
					act.homeScreenEdit = 1;
				}
				else{
					act.homeScreenEdit = 0;
				}
			}
		});

		//Toggle Display Alarm Icon Checkbox
		CheckBox hideAlarmIconCheckbox = (CheckBox) root.findViewById(R.id.displayAlarmIcon);
		// Unlike the int flags above, this setting is a boolean: ticked means act.displayAlarmIcon
		// is true.
		if (act.displayAlarmIcon){
			hideAlarmIconCheckbox.setChecked(true);
		}
		else{
			hideAlarmIconCheckbox.setChecked(false);
		}
		hideAlarmIconCheckbox.setOnClickListener(new CheckBox.OnClickListener() {
			public void onClick(View v) {
				if (((CheckBox)v).isChecked()) {
					act.displayAlarmIcon= true;
				}
				else{
					act.displayAlarmIcon = false;
				}
			}
		});

		//Audio options will only display in standard mode
		act.standardOnly(root.findViewById(R.id.settingsAudioContainer));

		//Toggle Audio Checkbox
		CheckBox enableAudioCheckbox = (CheckBox) root.findViewById(R.id.enableAudioButton);
		if (act.enableAudioButton == 1){
			enableAudioCheckbox.setChecked(true);
		}
		else{
			enableAudioCheckbox.setChecked(false);
		}
		enableAudioCheckbox.setOnClickListener(new CheckBox.OnClickListener() {
			public void onClick(View v) {
				if (((CheckBox)v).isChecked()) {
					act.enableAudioButton = 1;
					// act.showVisual(2) runs only when audio is switched on; switching it off just
					// clears the flag.
					act.showVisual(2);
				}
				else{
					act.enableAudioButton = 0;
				}
			}
		});

		//Toggle Display Audio Icon
		CheckBox displayAudioCheckbox = (CheckBox) root.findViewById(R.id.displayAudioIcon);
		if (act.displayAudioIcon){
			displayAudioCheckbox.setChecked(true);
		}
		else{
			displayAudioCheckbox.setChecked(false);
		}
		displayAudioCheckbox.setOnClickListener(new CheckBox.OnClickListener() {
			public void onClick(View v) {
				if (((CheckBox)v).isChecked()) {
					act.displayAudioIcon= true;
				}
				else{
					act.displayAudioIcon = false;
				}
			}
		});
		
		// Background of boards while editing board settings
	    RadioButton radio_trans = (RadioButton) root.findViewById(R.id.global_edit_transparent);
	    RadioButton radio_opaq  = (RadioButton) root.findViewById(R.id.global_edit_opaque);
	    // Both radio buttons share global_listener, which decides the value from the clicked
	    // button's label.
	    radio_trans.setOnClickListener(global_listener);
	    radio_opaq.setOnClickListener(global_listener);
	    
	    // Set correct background from common settings
	    if (act.globalBackground == 0){
	    	radio_trans.setChecked(true);
	    } else {
	    	radio_opaq.setChecked(true);
	    }
	    
		//Toggle Global Hide Checkbox
		CheckBox globalHideCheckbox = (CheckBox) root.findViewById(R.id.global_hide);
		if (act.globalHide == 1){
			globalHideCheckbox.setChecked(true);
		}
		else{
			globalHideCheckbox.setChecked(false);
		}
		globalHideCheckbox.setOnClickListener(new CheckBox.OnClickListener() {
			public void onClick(View v) {
				if (((CheckBox)v).isChecked()) {
					act.globalHide = 1;
				}
				else{
					act.globalHide = 0;
				}
			}
		});

		//Guidance features only display in standard mode
		act.standardOnly(root.findViewById(R.id.settingsGuidanceContainer));

		//Toggle scroll guidance
		CheckBox guidanceScrollCheckbox = (CheckBox) root.findViewById(R.id.guidanceScroll);
		if (act.guidanceScroll){
			guidanceScrollCheckbox.setChecked(true);
		}
		else{
			guidanceScrollCheckbox.setChecked(false);
		}
		guidanceScrollCheckbox.setOnClickListener(new CheckBox.OnClickListener() {
			public void onClick(View v) {
				if (((CheckBox)v).isChecked()) {
					act.guidanceScroll = true;
				}
				else{
					act.guidanceScroll = false;
				}
			}
		});
		
		//Toggle marker guidance
		CheckBox guidanceMarkerCheckbox = (CheckBox) root.findViewById(R.id.guidanceMarker);
		if (act.guidanceMarker){
			guidanceMarkerCheckbox.setChecked(true);
		}
		else{
			guidanceMarkerCheckbox.setChecked(false);
		}
		guidanceMarkerCheckbox.setOnClickListener(new CheckBox.OnClickListener() {
			public void onClick(View v) {
				if (((CheckBox)v).isChecked()) {
					act.guidanceMarker = true;
				}
				else{
					act.guidanceMarker = false;
				}
			}
		});

		//Toggle Speech
		CheckBox guidanceSpeechCheckbox = (CheckBox) root.findViewById(R.id.guidanceSpeech);
		if (act.guidanceSpeech){
			guidanceSpeechCheckbox.setChecked(true);
		}
		else{
			guidanceSpeechCheckbox.setChecked(false);
		}
		guidanceSpeechCheckbox.setOnClickListener(new CheckBox.OnClickListener() {
			public void onClick(View v) {
				if (((CheckBox)v).isChecked()) {
					act.guidanceSpeech = true;
				}
				else{
					act.guidanceSpeech = false;
				}
			}
		});

		//Toggle Audio
		CheckBox guidanceAudioCheckbox = (CheckBox) root.findViewById(R.id.guidanceAudio);
		if (act.guidanceAudio){
			guidanceAudioCheckbox.setChecked(true);
		}
		else{
			guidanceAudioCheckbox.setChecked(false);
		}
		guidanceAudioCheckbox.setOnClickListener(new CheckBox.OnClickListener() {
			public void onClick(View v) {
				if (((CheckBox)v).isChecked()) {
					act.guidanceAudio = true;
				}
				else{
					act.guidanceAudio = false;
				}
			}
		});

		return root;
    }


	/**
	 * Compares the clicked button's text with the global_edit_transparent string. A match writes 0
	 * and any other label writes 1, so the layout label must match that string exactly. getString
	 * runs only on a click, when the fragment is attached.
	 */
	private View.OnClickListener global_listener = new View.OnClickListener() {
		public void onClick(View v) {
			RadioButton rb = (RadioButton) v;
			if (rb.getText().equals(getString(R.string.global_edit_transparent))) {
				act.globalBackground = 0;
			} else {
				act.globalBackground = 1;
			}
		}
	};
	
    /**
     * Finds mode in orientationLock and parses the one character right after it, minus one.
     * Example: mode "b" in "a2b3" gives index 2, reads '3' and returns 2.
     */
    public static int getOrientationLock(String mode, String orientationLock){
    	int index = orientationLock.indexOf(mode);
    	// If mode is absent, indexOf gives -1, so the first character is read. If mode ends the
    	// string, charAt throws StringIndexOutOfBoundsException, which is not caught here.
    	String x = "" + orientationLock.charAt(index+1);
    	int output = 0;
    	try {
			// A non-digit character throws NumberFormatException; output then stays 0 and the
			// method returns -1.
			output = Integer.parseInt(x);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
    	return (output-1);
    }
}
