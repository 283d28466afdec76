/*
 * Backs the general settings screen of the Configure activity. It wires three rows to the
 * activity's dialogs, keeps a show/hide flag for each home-screen widget size, and saves, applies
 * and deletes named setting templates. Templates are plain text files in
 * WhiteboardUtils.getSettingsDir(), with one KEY#value line per setting. saveSettings and
 * transferOldSettings write them, getSettingsMap parses them, and the getMap helpers turn entries
 * into typed values that applySettings copies onto the activity's fields. The instance methods
 * rely on act, settings, list and widgets, which are set only in onCreateView, so that must run
 * first.
 */
package com.pelritix.whiteboardpro.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelritix.whiteboardpro.R;
import com.pelritix.whiteboardpro.WhiteboardDb;
import com.pelritix.whiteboardpro.WhiteboardUtils;
import com.pelritix.whiteboardpro.WhiteboardWidget1x1;
import com.pelritix.whiteboardpro.WhiteboardWidget1x2;
import com.pelritix.whiteboardpro.WhiteboardWidget1x4;
import com.pelritix.whiteboardpro.WhiteboardWidget2x1;
import com.pelritix.whiteboardpro.WhiteboardWidget2x2;
import com.pelritix.whiteboardpro.WhiteboardWidget2x3;
import com.pelritix.whiteboardpro.WhiteboardWidget2x4;
import com.pelritix.whiteboardpro.WhiteboardWidget3x1;
import com.pelritix.whiteboardpro.WhiteboardWidget3x2;
import com.pelritix.whiteboardpro.WhiteboardWidget3x3;
import com.pelritix.whiteboardpro.WhiteboardWidget4x1;
import com.pelritix.whiteboardpro.WhiteboardWidget4x2;
import com.pelritix.whiteboardpro.WhiteboardWidget4x3;
import com.pelritix.whiteboardpro.WhiteboardWidget4x4;
import com.pelritix.whiteboardpro.WhiteboardWidget5x5;
import com.pelritix.whiteboardpro.widgets.WidgetList;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class SettingsGeneralFrag extends Fragment {
	/**
	 * Hosting activity, cast in onCreateView; its public fields are the values that templates save
	 * and restore.
	 */
	Configure act;
	WhiteboardDb db;
	SharedPreferences settings;
	ScrollView ll;
	/**
	 * Show flag per widget size, parallel to list by index; a size never saved reads as true, so
	 * it counts as shown.
	 */
	public boolean[] widgets;
	
	/**
	 * Preference keys for the widget sizes in a fixed order, which is also the index order of
	 * widgets and of the writes in saveShowHideWidgets.
	 */
	public ArrayList<String> list;	
	
	static final public int SAVE_TEMPLATE_ID = 300;
	static final public int APPLY_TEMPLATE_ID = 301;
	static final public int DELETE_TEMPLATE_ID = 302;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}
	
	/**
	 * Also copies db and settings from the activity, so both fields are null until this runs.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ll = (ScrollView) inflater.inflate(R.layout.configure_general, container, false);
        act = (Configure) getActivity();
        db = act.db;
		settings = act.settings;
		
		// Each of the three rows only asks the activity to show a dialog by id; the dialog
		// behaviour lives in Configure.displayDialog.
		TextView saveSettings = (TextView) ll.findViewById(R.id.saveSettings); 
		saveSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {act.displayDialog(1);}	
		});
		
		TextView useSettings = (TextView) ll.findViewById(R.id.applySettings);
		useSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {act.displayDialog(2);}	
		});
		
		LinearLayout hideWidgets = (LinearLayout) ll.findViewById(R.id.hideWidgets); 
		hideWidgets.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {act.displayDialog(-3);}	
		});
		
		list = new ArrayList<String>();
    	list.add("1x1"); list.add("1x2"); list.add("1x4");
    	list.add("2x1"); list.add("2x2"); list.add("2x3"); list.add("2x4");
    	list.add("3x1"); list.add("3x2"); list.add("3x3");
    	list.add("4x1"); list.add("4x2"); list.add("4x3"); list.add("4x4");
    	list.add("5x5"); 
    	// "List" is appended last and only when the widget_list_enabled resource is true, giving
    	// 15 or 16 entries.
    	if(act.getResources().getBoolean(R.bool.widget_list_enabled)) list.add("List");
    	
    	// Sized from list so that a disabled List entry leaves no extra slot.
    	widgets = new boolean[list.size()];
    	for(int i = 0; i < list.size(); i++) 
    		widgets[i] = settings.getBoolean(list.get(i), true);
		
		return ll;
	}
	
	/**
	 * Persists the flags and enables or disables the matching widget receiver components, then
	 * tells the user to restart the device.
	 */
	public void saveShowHideWidgets() {
    	SharedPreferences.Editor editor = settings.edit();
    	int i = 0;
    	// The writes follow list's order through the shared counter i, so reordering either list
    	// or these lines would store flags under the wrong keys.
    	editor.putBoolean("1x1", widgets[i++]);
    	editor.putBoolean("1x2", widgets[i++]);
    	editor.putBoolean("1x4", widgets[i++]);
    	editor.putBoolean("2x1", widgets[i++]);
    	editor.putBoolean("2x2", widgets[i++]);
    	editor.putBoolean("2x3", widgets[i++]);
    	editor.putBoolean("2x4", widgets[i++]);
    	editor.putBoolean("3x1", widgets[i++]);
    	editor.putBoolean("3x2", widgets[i++]);
    	editor.putBoolean("3x3", widgets[i++]);
    	editor.putBoolean("4x1", widgets[i++]);
    	editor.putBoolean("4x2", widgets[i++]);
    	editor.putBoolean("4x3", widgets[i++]);
    	editor.putBoolean("4x4", widgets[i++]);
    	editor.putBoolean("5x5", widgets[i++]);
    	// Re-checks the same resource as onCreateView, so i advances only when widgets has the
    	// extra slot; with 15 entries the last index used is 14.
    	if(act.getResources().getBoolean(R.bool.widget_list_enabled)) editor.putBoolean("List", widgets[i++]); 
		editor.commit();
		
		ComponentName cn;
    	PackageManager pm = act.getPackageManager();
		// Walks list rather than the fixed key order, so each flag is matched to its component by
		// key name.
		for(i = 0; i < widgets.length; i++) {
			// Any key not matched below, which in practice is only "List", falls through to
			// WidgetList.
			if(list.get(i).equals("1x1")) 
				cn = new ComponentName(act, WhiteboardWidget1x1.class);
			else if(list.get(i).equals("1x2")) 
				cn = new ComponentName(act, WhiteboardWidget1x2.class);
			else if(list.get(i).equals("1x4")) 
				cn = new ComponentName(act, WhiteboardWidget1x4.class);
			else if(list.get(i).equals("2x1")) 
				cn = new ComponentName(act, WhiteboardWidget2x1.class);
			else if(list.get(i).equals("2x2")) 
				cn = new ComponentName(act, WhiteboardWidget2x2.class);
			else if(list.get(i).equals("2x3")) 
				cn = new ComponentName(act, WhiteboardWidget2x3.class);
			else if(list.get(i).equals("2x4")) 
				cn = new ComponentName(act, WhiteboardWidget2x4.class);
			else if(list.get(i).equals("3x1")) 
				cn = new ComponentName(act, WhiteboardWidget3x1.class);
			else if(list.get(i).equals("3x2")) 
				cn = new ComponentName(act, WhiteboardWidget3x2.class);
			else if(list.get(i).equals("3x3")) 
				cn = new ComponentName(act, WhiteboardWidget3x3.class);
			else if(list.get(i).equals("4x1")) 
				cn = new ComponentName(act, WhiteboardWidget4x1.class);
			else if(list.get(i).equals("4x2")) 
				cn = new ComponentName(act, WhiteboardWidget4x2.class);
			else if(list.get(i).equals("4x3")) 
				cn = new ComponentName(act, WhiteboardWidget4x3.class);
			else if(list.get(i).equals("4x4")) 
				cn = new ComponentName(act, WhiteboardWidget4x4.class);
			else if(list.get(i).equals("5x5")) 
				cn = new ComponentName(act, WhiteboardWidget5x5.class);
			else 
				cn = new ComponentName(act, WidgetList.class);
			// A true flag enables the component and false disables it; DONT_KILL_APP keeps the
			// running process alive during the change.
			pm.setComponentEnabledSetting(cn, widgets[i] ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : 
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}
        // Shown even when no flag changed.
        Toast.makeText(act, R.string.restart_device, Toast.LENGTH_LONG).show();
	}

	/**
	 * Writes the activity's current values as a new template file; the local string named settings
	 * shadows the SharedPreferences field.
	 */
	public void saveSettings(String name) {
		String settings = "TEXT_SIZE_SETTING#" + act.textSize + "\nTEXT_COLOR_SETTING#" + act.textColor + "\nTEXT_ALIGN_SETTING#" + act.textAlign + "\nTEXT_TYPEFACE_SETTING#" + act.typeface + "\nTEXT_STYLE_SETTING#" + act.textStyle + "\nTEXT_ABOVE_SETTING#" + act.top + "\nTEXT_VOICE_SETTING#" + act.enableSpeak + "\nTEXT_SCROLL_SETTING#"
				+ act.scroll + "\nTEXT_SCROLL_AMOUNT_SETTING#" + act.SCROLL_AMOUNT + "\nTEXT_SCROLL_BY_SETTING#" + act.scrollBy + "\nTEXT_BULLET_SETTING#" + act.bullet + "\nTEXT_EDIT_SETTING#" + act.tempText + "\nTEXT_EDIT_COLOR_SETTING#" + act.tempTextColor + "\nHOME_EDIT_SETTING#" + act.homeScreenEdit + "\nSAVE_BUTTON_SETTING#" + act.saveButton + "\nAUDIO_BUTTON_SETTING#" + act.enableAudioButton 
				+ "\nHIDDEN_TAB_SETTING#" + act.hiddenTabs + "\nFULLSCREEN_TOGGLE_SETTING#" + act.fullscreenToggle + "\nORIENTATION_LOCK_SETTING#" + act.orientationLock + "\nPHOTO_POINT_SETTING#" + act.photoPoint + "\nWIDGET_SORT_SETTING#" + act.listWidgetSort + "\nGLOBAL_BACKGROUND_SETTING#" + act.globalBackground + "\nGLOBAL_HIDE_SETTING#" + act.globalHide
				+ "\nMARKER_TOGGLE_SETTING#" + act.displayMToggle + "\nMARKER_COLOR_SETTING#" + act.markerColor + "\nMARKER_SIZE_SETTING#" + act.markerSize + "\nBOARD_COLOR_SETTING#" + act.boardColor + "\nBORDER_COLOR_SETTING#" + act.borderColor + "\nBOARD_ALPHA_SETTING#" + act.boardAlpha + "\nBORDER_ALPHA_SETTING#" + act.borderAlpha + "\nBORDER_RADIUS_SETTING#"
				+ act.borderRadius + "\nBORDER_THICKNESS_SETTING#" + act.borderThickness;

		// Never overwrites: if "Work" and "Work_(2)" exist, the loop tries "Work_(2)" and then
		// settles on "Work_(3)".
		File file = new File(WhiteboardUtils.getSettingsDir(), name); 
		int i = 2;
		while (file.exists()) {			
			file = new File(WhiteboardUtils.getSettingsDir(), name + "_(" + i + ")");
			i++;
		}

		// On IOException the trace is printed and nothing is retried, so a partial or missing file
		// is possible.
		try {
			FileWriter f = new FileWriter(file);
			f.write(settings);
			f.flush();
			f.close();
		} catch (IOException e) { e.printStackTrace(); }
		
		// Shown whether or not the write succeeded, and it names the requested name, not the
		// suffixed one.
		Toast.makeText(act, name + " " + getString(R.string.settings_saved), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Loads a template by file name onto the activity's fields; each key must match the one
	 * saveSettings writes, or that field falls back to its default.
	 */
	public void applySettings(String name) {
		// A missing or unreadable file yields an empty or partial map, so the absent fields take
		// their values from getDefaultValue.
		HashMap<String, String> map = getSettingsMap(name); 
		act.textSize = getMapFloat(map, "TEXT_SIZE_SETTING");
		act.textColor = getMapInt(map, "TEXT_COLOR_SETTING");
		act.textAlign = getMapInt(map, "TEXT_ALIGN_SETTING");
		act.typeface = getMapInt(map, "TEXT_TYPEFACE_SETTING");
		act.textStyle = getMapInt(map, "TEXT_STYLE_SETTING");
		act.top = getMapInt(map, "TEXT_ABOVE_SETTING");
		act.enableSpeak = getMapInt(map, "TEXT_VOICE_SETTING");
		act.scroll = getMapInt(map, "TEXT_SCROLL_SETTING");
		act.SCROLL_AMOUNT = getMapInt(map, "TEXT_SCROLL_AMOUNT_SETTING");
		act.scrollBy = getMapInt(map, "TEXT_SCROLL_BY_SETTING");
		act.bullet = getMapString(map, "TEXT_BULLET_SETTING");
		act.tempText = getMapInt(map, "TEXT_EDIT_SETTING");
		act.tempTextColor = getMapInt(map, "TEXT_EDIT_COLOR_SETTING");
		act.homeScreenEdit = getMapInt(map, "HOME_EDIT_SETTING");
		act.saveButton = getMapInt(map, "SAVE_BUTTON_SETTING");
		act.enableAudioButton = getMapInt(map, "AUDIO_BUTTON_SETTING");
		act.hiddenTabs = getMapString(map, "HIDDEN_TAB_SETTING");
		act.fullscreenToggle = getMapInt(map, "FULLSCREEN_TOGGLE_SETTING");
		act.orientationLock = getMapString(map, "ORIENTATION_LOCK_SETTING");
		act.photoPoint = getMapInt(map, "PHOTO_POINT_SETTING");
		act.listWidgetSort = getMapInt(map, "WIDGET_SORT_SETTING");
		act.globalBackground = getMapInt(map, "GLOBAL_BACKGROUND_SETTING");
		act.globalHide = getMapInt(map, "GLOBAL_HIDE_SETTING");
		act.displayMToggle = getMapInt(map, "MARKER_TOGGLE_SETTING");
		act.markerColor = getMapInt(map, "MARKER_COLOR_SETTING");
		act.markerSize = getMapInt(map, "MARKER_SIZE_SETTING");
		act.boardColor = getMapInt(map, "BOARD_COLOR_SETTING");
		act.borderColor = getMapInt(map, "BORDER_COLOR_SETTING");
		act.boardAlpha = getMapInt(map, "BOARD_ALPHA_SETTING");
		act.borderAlpha = getMapInt(map, "BORDER_ALPHA_SETTING");
		// When act.wsize is 100 the radius is forced to 0 and the stored radius is ignored.
		act.borderRadius = act.wsize == 100 ? 0 : getMapInt(map, "BORDER_RADIUS_SETTING");
		act.borderThickness = getMapInt(map, "BORDER_THICKNESS_SETTING");
		// Both flags are raised unconditionally after every apply, even if the board and border
		// values are unchanged.
		act.boardFlag = true;
		act.borderFlag = true;
		Toast.makeText(act, name + " " + getString(R.string.settings_applied), Toast.LENGTH_LONG).show();
		
	}
	
	/**
	 * The toast appears whatever File.delete returns, including when no such file exists.
	 */
	public void deleteSettings(String name) {
		File delFile = new File(WhiteboardUtils.getSettingsDir(), name);
	    delFile.delete();
	    Toast.makeText(act, name + " " + getString(R.string.settings_deleted), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Parses a template into key to value strings; it returns an empty map if the file cannot be
	 * opened, since the exception is caught.
	 */
	public static HashMap<String, String> getSettingsMap(String name) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			FileInputStream fstream = new FileInputStream(new File(WhiteboardUtils.getSettingsDir(), name));
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String settings;

			while ((settings = br.readLine()) != null) {
				// Splits at the first '#', so a value may itself contain '#': "A#b#c" maps A to
				// "b#c".
				int i = settings.indexOf("#");
				// A repeated key keeps the later line's value. A line without '#' makes indexOf
				// return -1 and substring throw, so the catch ends parsing and only the keys read
				// before it are returned.
				map.put(settings.substring(0, i), settings.substring(i + 1, settings.length()));
			}
			in.close();
		} catch (Exception e) { e.printStackTrace(); }
		// Never null, so callers can look up keys without a null check on the map.
		return map;
	}	
	
	/**
	 * Migrates templates kept in the "WhiteboardPro" preferences under numbered keys into template
	 * files, one file per occupied slot.
	 */
	public static void transferOldSettings(Context c) {
		SharedPreferences pref = c.getSharedPreferences("WhiteboardPro", 0);
		ArrayList<Integer> list = new ArrayList<Integer>();
    	// Only slots 1 through 10 are checked, and a slot counts as present only when its
    	// TEMPLATE_NAME_n string is non-null.
    	for(int i = 1; i <= 10; i++)
    		if (pref.getString("TEMPLATE_NAME_" + i, null) != null)
    			list.add(i);		
    	
    	for(int i = 0; i < list.size(); i++) {
    		int index = list.get(i);
    		String name = pref.getString("TEMPLATE_NAME_" + index, null);
    		// Settings with no numbered key are written with fixed values. Hidden tabs and
    		// fullscreen toggle are left empty, so later reads give "" and 0 (the failed parse),
    		// not the defaults from getDefaultValue. Text size defaults to 12.0 here, unlike the
    		// 14 used for a missing key.
    		String settings = "TEXT_SIZE_SETTING#" + pref.getFloat("TEXT_SIZE_SETTING_" + index, 12.0f) + "\nTEXT_COLOR_SETTING#" + pref.getInt("TEXT_COLOR_SETTING_" + index, -16777216) + "\nTEXT_ALIGN_SETTING#" + pref.getInt("TEXT_ALIGN_SETTING_" + index, 0) + "\nTEXT_TYPEFACE_SETTING#" + pref.getInt("TEXT_TYPEFACE_SETTING_" + index, 0) + "\nTEXT_STYLE_SETTING#" + pref.getInt("TEXT_STYLE_SETTING_" + index, 0) + "\nTEXT_ABOVE_SETTING#" + pref.getInt("TEXT_ABOVE_SETTING_" + index, 0) + "\nTEXT_VOICE_SETTING#" + pref.getInt("TEXT_VOICE_SETTING_" + index, 0) + "\nTEXT_SCROLL_SETTING#"
    				+ pref.getInt("TEXT_SCROLL_SETTING_" + index, 0) + "\nTEXT_SCROLL_AMOUNT_SETTING#" + pref.getInt("TEXT_SCROLL_AMOUNT_SETTING_" + index, 0) + "\nTEXT_SCROLL_BY_SETTING#" + pref.getInt("TEXT_SCROLL_BY_SETTING_" + index, 0) + "\nTEXT_BULLET_SETTING#" + pref.getString("TEXT_BULLET_SETTING_" + index, "\u2022") + "\nTEXT_EDIT_SETTING#" + pref.getInt("TEXT_EDIT_SETTING_" + index, 0) + "\nTEXT_EDIT_COLOR_SETTING#" + pref.getInt("TEXT_EDIT_COLOR_SETTING_" + index, -16777216) + "\nHOME_EDIT_SETTING#" + pref.getInt("HOME_EDIT_SETTING_" + index, 0) + "\nSAVE_BUTTON_SETTING#" 
    				+ pref.getInt("SAVE_BUTTON_SETTING_" + index, 0) + "\nAUDIO_BUTTON_SETTING#" + pref.getInt("AUDIO_BUTTON_SETTING_" + index, 0) 
    				+ "\nHIDDEN_TAB_SETTING#\nFULLSCREEN_TOGGLE_SETTING#\nORIENTATION_LOCK_SETTING#T0M0A0P0\nPHOTO_POINT_SETTING#0\nWIDGET_SORT_SETTING#1\nGLOBAL_BACKGROUND_SETTING#0" 
    				+ "\nGLOBAL_HIDE_SETTING#0\nMARKER_TOGGLE_SETTING#" + pref.getInt("MARKER_TOGGLE_SETTING_" + index, 0) + "\nMARKER_COLOR_SETTING#" + pref.getInt("MARKER_COLOR_SETTING_" + index, -16777216) + "\nMARKER_SIZE_SETTING#" + pref.getInt("MARKER_SIZE_SETTING_" + index, 0) 
    				+ "\nBOARD_COLOR_SETTING#" + pref.getInt("BOARD_COLOR_SETTING_" + index, -1) + "\nBORDER_COLOR_SETTING#" + pref.getInt("BORDER_COLOR_SETTING_" + index, -3355444) + "\nBOARD_ALPHA_SETTING#" + pref.getInt("BOARD_ALPHA_SETTING_" + index, 255) + "\nBORDER_ALPHA_SETTING#" + pref.getInt("BORDER_ALPHA_SETTING_" + index, 255) + "\nBORDER_RADIUS_SETTING#" + pref.getInt("BORDER_RADIUS_SETTING_" + index, 15) 
    				+ "\nBORDER_THICKNESS_SETTING#" + pref.getInt("BORDER_THICKNESS_SETTING_" + index, 5);
    		// The per-slot keys are removed, but the removal is committed only once the file is
    		// written. TEMPLATE_NAME_n itself is not removed.
    		SharedPreferences.Editor edit = pref.edit(); 
    		
        	edit.remove("TEXT_SIZE_SETTING_" + index);
        	edit.remove("TEXT_COLOR_SETTING_" + index);
        	edit.remove("TEXT_ALIGN_SETTING_" + index);
        	edit.remove("TEXT_TYPEFACE_SETTING_" + index);
        	edit.remove("TEXT_STYLE_SETTING_" + index);
        	edit.remove("TEXT_ABOVE_SETTING_" + index);
        	edit.remove("TEXT_VOICE_SETTING_" + index);
        	edit.remove("TEXT_SCROLL_SETTING_" + index);
        	edit.remove("TEXT_SCROLL_AMOUNT_SETTING_" + index);
        	edit.remove("TEXT_SCROLL_BY_SETTING_" + index);
        	edit.remove("TEXT_BULLET_SETTING_" + index);
        	edit.remove("TEXT_EDIT_SETTING_" + index);
        	edit.remove("TEXT_EDIT_COLOR_SETTING_" + index);
        	edit.remove("HOME_EDIT_SETTING_" + index);
        	edit.remove("SAVE_BUTTON_SETTING_" + index);
        	edit.remove("AUDIO_BUTTON_SETTING_" + index);
        	edit.remove("MARKER_TOGGLE_SETTING_" + index);
        	edit.remove("MARKER_COLOR_SETTING_" + index);
        	edit.remove("MARKER_SIZE_SETTING_" + index);
        	edit.remove("BOARD_COLOR_SETTING_" + index);
        	edit.remove("BORDER_COLOR_SETTING_" + index);
        	edit.remove("BOARD_ALPHA_SETTING_" + index);
        	edit.remove("BORDER_ALPHA_SETTING_" + index);
        	edit.remove("BORDER_RADIUS_SETTING_" + index);
        	edit.remove("BORDER_THICKNESS_SETTING_" + index);
            
        	// Uses the same "_(n)" suffixing as saveSettings, so a migrated template never
        	// replaces an existing file.
        	File file = new File(WhiteboardUtils.getSettingsDir(), name); 
    		int j = 2;
    		while (file.exists()) {			
    			file = new File(WhiteboardUtils.getSettingsDir(), name + "_(" + j + ")");
    			j++;
    		}
    		
    		try {
    			FileWriter f = new FileWriter(file);
    			f.write(settings);
    			f.flush();
    			f.close();
    			// Placed after close inside the try, so a failed write leaves that slot's numbered
    			// keys in place.
    			edit.commit();
    		} catch (IOException e) { e.printStackTrace(); }
        		
    	}
	}	
	
	/**
	 * A missing key returns the default from getDefaultValue; a present but unparseable value such
	 * as "" or "abc" returns 0, not the default.
	 */
	public static int getMapInt(HashMap<String, String> map, String value) {
		if (map.get(value) == null) 
			return (Integer) getDefaultValue(value);
		int x = 0;
		try { 
			x = Integer.parseInt(map.get(value)); 
		} catch (NumberFormatException e) {}
		return x;
	}
	
	/**
	 * The default for TEXT_SIZE_SETTING is an Integer, so it goes through Number.floatValue: 14
	 * becomes 14.0f. Unparseable text returns 0.
	 */
	public static float getMapFloat(HashMap<String, String> map, String value) {
		if (map.get(value) == null) 
			return ((Number) getDefaultValue(value)).floatValue();
		float x = 0;
		try { 
			x = Float.parseFloat(map.get(value)); 
		} catch (NumberFormatException e) {}
		return x;
	}
	
	/**
	 * Returns the stored text as is, including an empty string, and uses the default only when the
	 * key is absent.
	 */
	public static String getMapString(HashMap<String, String> map, String value) {
		String x;
		if (map.get(value) == null) 
			return (String) getDefaultValue(value);
		x = map.get(value);
		if (x == null) x = value.equals("ORIENTATION_LOCK_SETTING") ? "T0M0A0P0" : "";
		return x;
	}
	
	/**
	 * Maps each template key to its default. Most defaults are Integers, but TEXT_BULLET_SETTING,
	 * HIDDEN_TAB_SETTING and ORIENTATION_LOCK_SETTING give Strings, so callers must use the
	 * matching getMap helper. Unknown keys give null.
	 */
	public static Object getDefaultValue(String value) {
		return value.equals("TEXT_SIZE_SETTING") ? Integer.valueOf(14) :
			   value.equals("TEXT_COLOR_SETTING") ? Integer.valueOf(-16777216) :
			   value.equals("TEXT_ALIGN_SETTING") ? Integer.valueOf(0) :
			   value.equals("TEXT_TYPEFACE_SETTING") ? Integer.valueOf(0) :
			   value.equals("TEXT_STYLE_SETTING") ? Integer.valueOf(0) :
			   value.equals("TEXT_ABOVE_SETTING") ? Integer.valueOf(0) :
			   value.equals("TEXT_VOICE_SETTING") ? Integer.valueOf(0) :
			   value.equals("TEXT_SCROLL_SETTING") ? Integer.valueOf(0) :
			   value.equals("TEXT_SCROLL_AMOUNT_SETTING") ? Integer.valueOf(30) :
			   value.equals("TEXT_SCROLL_BY_SETTING") ? Integer.valueOf(0) :
			   value.equals("TEXT_BULLET_SETTING") ? "\u2022" :
			   value.equals("TEXT_EDIT_SETTING") ? Integer.valueOf(0) :
			   value.equals("TEXT_EDIT_COLOR_SETTING") ? Integer.valueOf(-16777216) :
			   value.equals("HOME_EDIT_SETTING") ? Integer.valueOf(0) :
			   value.equals("SAVE_BUTTON_SETTING") ? Integer.valueOf(0) :
			   value.equals("AUDIO_BUTTON_SETTING") ? Integer.valueOf(0) :
			   value.equals("HIDDEN_TAB_SETTING") ? "" :
			   value.equals("FULLSCREEN_TOGGLE_SETTING") ? Integer.valueOf(1) :
			   value.equals("ORIENTATION_LOCK_SETTING") ? "T0M0A0P0" :
			   value.equals("PHOTO_POINT_SETTING") ? Integer.valueOf(6) :
			   value.equals("WIDGET_SORT_SETTING") ? Integer.valueOf(1) :
			   value.equals("GLOBAL_BACKGROUND_SETTING") ? Integer.valueOf(0) :
			   value.equals("GLOBAL_HIDE_SETTING") ? Integer.valueOf(0) :
			   value.equals("MARKER_TOGGLE_SETTING") ? Integer.valueOf(1) :
			   value.equals("MARKER_COLOR_SETTING") ? Integer.valueOf(-16777216) :
			   value.equals("MARKER_SIZE_SETTING") ? Integer.valueOf(8) :
			   value.equals("BOARD_COLOR_SETTING") ? Integer.valueOf(-1) :
			   value.equals("BORDER_COLOR_SETTING") ? Integer.valueOf(-7829368) :
			   value.equals("BOARD_ALPHA_SETTING") ? Integer.valueOf(255) :
			   value.equals("BORDER_ALPHA_SETTING") ? Integer.valueOf(255) :
			   value.equals("BORDER_RADIUS_SETTING") ? Integer.valueOf(15) :
			   value.equals("BORDER_THICKNESS_SETTING") ? Integer.valueOf(5) :
			   null;
	}
	
	
}
