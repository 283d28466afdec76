/*
 * Builds the settings dialogs that the Configure activity opens by code, each one editing a field
 * of that activity, or of its general settings fragment, directly. newDialog packs the code into
 * the fragment arguments, onCreate caches the host activity, and onCreateDialog switches on the
 * code to build a choice list, a text entry form or a ColorSeekerDialog. Colour changes take two
 * steps: ColorSeekerDialog reports back through OnReadyListener, which either writes the colour at
 * once or records a target code in act.PREDEFINED_CODE and opens the predefined or hexadecimal
 * dialog, whose pick then goes through setColor. Some dialogs reopen themselves through
 * displayDialog when their input is rejected.
 */
package com.pelritix.whiteboardpro.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelritix.whiteboardpro.DialogItem;
import com.pelritix.whiteboardpro.R;

import java.util.ArrayList;

public class NewSettingsAlertDialog extends DialogFragment implements
		SeekBar.OnSeekBarChangeListener {
	
	/**
	 * Dialog code read back from the arguments in onCreateDialog; it is compared against the
	 * *_DIALOG_ID constants.
	 */
	private int code;
	/**
	 * Host activity, cast in onCreate; every dialog reads current values from its fields and
	 * writes choices back into them, so the fragment must be attached to a Configure activity or
	 * the cast throws ClassCastException.
	 */
	private Configure act;

	//Number codes are for the displayDialog() method
	static final int TEXT_ALIGN_DIALOG_ID = -1, 
	MARKER_SIZE_DIALOG_ID = -2, 
	WIDGET_DIALOG_ID = -3, 
	BORDER_RADIUS_DIALOG_ID = -4, 
	TEXT_TYPEFACE_DIALOG_ID = -5, 
	TEXT_STYLE_DIALOG_ID = -6, 
	BORDER_THICKNESS_DIALOG_ID = -7, 
	PREDEFINED_DIALOG_ID = -8, 
	BULLET_DIALOG_ID = -9, 
	HIDDEN_TABS_DIALOG_ID = -10, 
	LIST_SORT_DIALOG_ID = -11, 
	TEXT_COLOR_DIALOG_ID = -12,
	TEMP_COLOR_DIALOG_ID = -13,
	MARKER_COLOR_DIALOG_ID = -14, 
	BOARD_COLOR_DIALOG_ID = -15, 
	BORDER_COLOR_DIALOG_ID = -16, 
	HEX_DIALOG_ID = -17, 
	PHOTO_POINT_DIALOG_ID = -18, 
	ORIENTATION_LOCK_DIALOG_ID = -19, 
	TEXT_SIZE_DIALOG_ID = 0;

	/**
	 * Keeps the code in the argument bundle rather than in a field, so the fragment framework
	 * restores it when it recreates the fragment; onCreateDialog reads it back under the same
	 * "code" key.
	 */
	static NewSettingsAlertDialog newDialog(int code) {
		NewSettingsAlertDialog frag = new NewSettingsAlertDialog();

		Bundle args = new Bundle();
		args.putInt("code", code);
		frag.setArguments(args);

		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Cached here because onCreate runs before onCreateDialog, which uses act straight away.
		act = (Configure) getActivity();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = null;
		// A code that matches no case leaves dialog null, and that null is what this method
		// returns.
		code = getArguments().getInt("code");
		
		// Only the widget dialog uses generalFrag, but getSGF is called for every code.
		final SettingsGeneralFrag generalFrag = act.getSGF();

		switch (code) {
		
		case TEXT_SIZE_DIALOG_ID: 
			LinearLayout sizeLL = new LinearLayout(act);
			sizeLL.setOrientation(LinearLayout.VERTICAL);
			
			TextView sizeTV = new TextView(act);
			sizeTV.setText(R.string.text_size_note);
			sizeTV.setTextColor(Color.WHITE);
			sizeTV.setPadding(0, 0, 0, 10);
			sizeLL.addView(sizeTV);
			
			final EditText sizeET = new EditText(act);
			// Prefills the entry with the current size cast to int, so any fractional part is
			// dropped.
			sizeET.setText(""+(int)act.textSize);
			sizeLL.addView(sizeET);
			
			dialog = new AlertDialog.Builder(act)
			.setView(sizeLL)
			.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int id) {
					try{
						// Accepts only whole numbers from 5 to 50 inclusive; an out-of-range value
						// throws the same NumberFormatException as unparsable text, so both take
						// one error path. For example "4" and "12.5" are rejected and "50" is
						// stored.
						int x = Integer.parseInt(sizeET.getText().toString());
						if(x < 5 || x > 50){
							throw new NumberFormatException();
						}
						act.textSize = x;
					} catch(NumberFormatException nfe){
						Toast.makeText(act, R.string.bad_input,
								Toast.LENGTH_LONG).show();
						// Pressing the button closes the dialog, so a rejected value reopens a
						// fresh size dialog; with setCancelable(false) below, the only way out is
						// a valid size.
						act.displayDialog(TEXT_SIZE_DIALOG_ID);
					}
				}
			}).setTitle(R.string.text_size)
			.setCancelable(false).create();
			break;

		case TEXT_ALIGN_DIALOG_ID:
			String text_align = getString(R.string.center);
			String text_align2 = getString(R.string.left);
			String text_align3 = getString(R.string.right);
			// textAlign is stored as the position in this array: 0 is center, 1 left, 2 right.
			CharSequence[] itemSizes1 = { text_align, text_align2,
					text_align3 };
			AlertDialog.Builder builder1 = new AlertDialog.Builder(act);
			builder1.setTitle(R.string.text_align);
			builder1.setSingleChoiceItems(itemSizes1,
					act.textAlign,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int item) {
							act.textAlign = item;
							dialog.dismiss();
						}
					});
			dialog = builder1.create();
			break;

		case MARKER_SIZE_DIALOG_ID:
			CharSequence[] itemSizes2 = { "4", "8", "12", "16", "20" };
			int ms;
			// Maps the stored marker size back to a list position; any value other than 4, 8, 12
			// or 16 selects the last entry, so an unexpected size such as 10 shows "20" as
			// selected.
			if (act.markerSize == 4)
				ms = 0;
			else if (act.markerSize == 8)
				ms = 1;
			else if (act.markerSize == 12)
				ms = 2;
			else if (act.markerSize == 16)
				ms = 3;
			else
				ms = 4;
			AlertDialog.Builder builder2 = new AlertDialog.Builder(act);
			builder2.setTitle(R.string.marker_size);
			builder2.setSingleChoiceItems(itemSizes2, ms,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int item) {
							// Reverses the mapping above: position p stores (p + 1) * 4, so
							// position 2 gives 12.
							if (item == 0)
								act.markerSize = 4;
							else if (item == 1)
								act.markerSize = 8;
							else if (item == 2)
								act.markerSize = 12;
							else if (item == 3)
								act.markerSize = 16;
							else if (item == 4)
								act.markerSize = 20;
							dialog.dismiss();
						}
					});
			dialog = builder2.create();
			break;

		case WIDGET_DIALOG_ID:
			ArrayList<String> list = new ArrayList<String>();
			list.add("1x1");
			list.add("1x2");
			list.add("1x4");
			list.add("2x1");
			list.add("2x2");
			list.add("2x3");
			list.add("2x4");
			list.add("3x1");
			list.add("3x2");
			list.add("3x3");
			list.add("4x1");
			list.add("4x2");
			list.add("4x3");
			list.add("4x4");
			list.add("5x5");
			// The list widget entry is appended only when the widget_list_enabled resource is
			// true, so the list holds 15 or 16 items.
			if(act.getResources().getBoolean(R.bool.widget_list_enabled)){
				list.add(getString(R.string.list_widget));
			}
			
			CharSequence[] widget_items = new CharSequence[list.size()];
			for(int i=0; i<list.size(); i++){
				widget_items[i] = list.get(i);
			}
			
			AlertDialog.Builder build_widget = new AlertDialog.Builder(act);
			build_widget.setTitle(R.string.show_hide_widgets);
			// Checked states come from generalFrag.widgets by position, and each toggle writes
			// straight into that array; nothing is saved until OK calls saveShowHideWidgets.
			build_widget.setMultiChoiceItems(widget_items, generalFrag.widgets,
					new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog,
								int which, boolean isChecked) {
							generalFrag.widgets[which] = isChecked;					
						}
					});
			build_widget.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							generalFrag.saveShowHideWidgets();
						}
					});
			dialog = build_widget.create();
			break;

		case BORDER_RADIUS_DIALOG_ID:
			CharSequence[] itemSizes3 = { "0", "5", "10", "15", "20", "25",
			"30" };
			// The list position is the radius divided by 5, so radius 15 selects position 3
			// ("15"); with integer division a radius that is not a multiple of 5 selects the entry
			// below it.
			int br = act.borderRadius / 5;
			AlertDialog.Builder builder3 = new AlertDialog.Builder(act);
			builder3.setTitle(R.string.border_radius);
			builder3.setSingleChoiceItems(itemSizes3, br,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int item) {
							// Stores position times 5, so position 4 gives 20, and raises both
							// boardFlag and borderFlag alongside it.
							act.borderRadius = item * 5;
							act.boardFlag = true;
							act.borderFlag = true;
							dialog.dismiss();
						}
					});
			dialog = builder3.create();
			break;

		case TEXT_TYPEFACE_DIALOG_ID:
			CharSequence[] itemSizes4 = { "Default", "Monospace", "Serif" };
			// typeface is the list position: 0 Default, 1 Monospace, 2 Serif.
			int tf = act.typeface;
			AlertDialog.Builder builder4 = new AlertDialog.Builder(act);
			builder4.setTitle(R.string.text_font);
			builder4.setSingleChoiceItems(itemSizes4, tf,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int item) {
							act.typeface = item;
							dialog.dismiss();
						}
					});
			dialog = builder4.create();
			break;

		case TEXT_STYLE_DIALOG_ID:
			CharSequence[] itemSizes5 = { getString(R.string.normal),
					getString(R.string.bold) };
			// textStyle is the list position: 0 normal, 1 bold.
			int ts = act.textStyle;
			AlertDialog.Builder builder5 = new AlertDialog.Builder(act);
			builder5.setTitle(R.string.text_style);
			builder5.setSingleChoiceItems(itemSizes5, ts,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int item) {
							act.textStyle = item;
							dialog.dismiss();
						}
					});
			dialog = builder5.create();
			break;

		case BORDER_THICKNESS_DIALOG_ID:
			CharSequence[] itemSizes6 = { "2", "3", "4", "5",
					"6", "7", "8", "9", "10" };
			// Thickness is offset by 2 from the list position: thickness 5 selects position 3, and
			// choosing position 3 stores 3 + 2 = 5.
			int bt = act.borderThickness - 2;
			AlertDialog.Builder builder6 = new AlertDialog.Builder(act);
			builder6.setTitle(R.string.border_thickness);
			builder6.setSingleChoiceItems(itemSizes6, bt,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int item) {
							act.borderThickness = item + 2;
							act.borderFlag = true;
							dialog.dismiss();
						}
					});
			dialog = builder6.create();
			break;

		case PREDEFINED_DIALOG_ID:
			// Twelve named colours; in this dialog each DialogItem's icon field holds the colour
			// value itself, and setColor receives it unchanged.
			final DialogItem[] colors = {
					new DialogItem(getString(R.string.black),
							Color.BLACK),
					new DialogItem(getString(R.string.white),
							Color.WHITE),
					new DialogItem(getString(R.string.blue),
							Color.BLUE),
					new DialogItem(getString(R.string.cyan),
							Color.CYAN),
					new DialogItem(getString(R.string.dark_gray),
							Color.DKGRAY),
							new DialogItem(getString(R.string.gray),
									Color.GRAY),
									new DialogItem(getString(R.string.green),
											Color.GREEN),
											new DialogItem(getString(R.string.light_gray),
													Color.LTGRAY),
													new DialogItem(getString(R.string.magenta),
															Color.MAGENTA),
															new DialogItem(getString(R.string.red),
																	Color.RED),
																	new DialogItem(getString(R.string.yellow),
																			Color.YELLOW),
																			new DialogItem(getString(R.string.android_blue),
																					Color.parseColor("#33b5e5")) };

			// Adapter over the stock select_dialog_item row; getView keeps the default row and
			// only changes its text colour and drawable padding.
			ListAdapter adapter = new ArrayAdapter<DialogItem>(getActivity(),
					android.R.layout.select_dialog_item,
					android.R.id.text1, colors) {

				public View getView(int position, View convertView,
						ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					TextView tv = (TextView) v
							.findViewById(android.R.id.text1);
					// Draws each label in the colour it names, so the list previews the choice.
					tv.setTextColor(colors[position].icon);
					tv.setCompoundDrawablePadding(5);
					return v;
				}
			};

			AlertDialog.Builder builder7 = new AlertDialog.Builder(act);
			builder7.setTitle(R.string.predefined_colors);
			builder7.setAdapter(adapter,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int item) {
							// setColor sends the colour to whichever field act.PREDEFINED_CODE
							// names, so that code must be set before this dialog opens, which
							// OnReadyListener does.
							setColor(colors[item].icon);
							dialog.dismiss();
						}
					});
			dialog = builder7.create();
			break;

		case BULLET_DIALOG_ID:
			int bullet;
			// Finds the current bullet's position among the eleven symbols below; any string that
			// matches none of the first ten selects the last entry.
			if (act.bullet.equals("\u2022"))
				bullet = 0;
			else if (act.bullet.equals("\u00ba"))
				bullet = 1;
			else if (act.bullet.equals("+"))
				bullet = 2;
			else if (act.bullet.equals("-"))
				bullet = 3;
			else if (act.bullet.equals("*"))
				bullet = 4;
			else if (act.bullet.equals("\u00de"))
				bullet = 5;
			else if (act.bullet.equals("\u2020"))
				bullet = 6;
			else if (act.bullet.equals("\u2021"))
				bullet = 7;
			else if (act.bullet.equals("\u221a"))
				bullet = 8;
			else if (act.bullet.equals("<"))
				bullet = 9;
			else
				bullet = 10;

			// This order must match both the lookup above and the assignment in onClick, because
			// positions are translated in both directions.
			CharSequence[] itemSizes7 = { "\u2022", "\u00ba", "+", "-",
					"*", "\u00de", "\u2020", "\u2021", "\u221a", "<",
			">" };
			AlertDialog.Builder builder8 = new AlertDialog.Builder(act);
			builder8.setTitle(R.string.bullet);
			builder8.setSingleChoiceItems(itemSizes7, bullet,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int item) {
							// Stores the symbol at the chosen position; the final else covers
							// position 10.
							if (item == 0)
								act.bullet = "\u2022";
							else if (item == 1)
								act.bullet = "\u00ba";
							else if (item == 2)
								act.bullet = "+";
							else if (item == 3)
								act.bullet = "-";
							else if (item == 4)
								act.bullet = "*";
							else if (item == 5)
								act.bullet = "\u00de";
							else if (item == 6)
								act.bullet = "\u2020";
							else if (item == 7)
								act.bullet = "\u2021";
							else if (item == 8)
								act.bullet = "\u221a";
							else if (item == 9)
								act.bullet = "<";
							else
								act.bullet = ">";
							dialog.dismiss();
						}
					});
			dialog = builder8.create();
			break;

		case HIDDEN_TABS_DIALOG_ID:
			// Four entries, one per edit tab, each labelled with the tab name followed by the word
			// for tab; positions 0 to 3 index act.hiddenTabsVisibility.
			CharSequence[] tabs = { getString(R.string.text) + " " + getString(R.string.tab), 
					getString(R.string.marker) + " " + getString(R.string.tab), 
					getString(R.string.audio) + " " + getString(R.string.tab), 
					getString(R.string.photo) + " " + getString(R.string.tab) };
			AlertDialog.Builder build_tabs = new AlertDialog.Builder(act);
			build_tabs.setTitle(R.string.hide_edit_tabs);
			// A checked entry marks that tab as hidden; each toggle writes straight into the
			// activity's array.
			build_tabs.setMultiChoiceItems(tabs,
					act.hiddenTabsVisibility,
					new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog,
								int which, boolean isChecked) {
							act.hiddenTabsVisibility[which] = isChecked;					
						}
					});
			build_tabs.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Hiding all four tabs is refused: a toast explains it, every flag is
							// cleared so all tabs show again, and the dialog reopens for a new
							// choice.
							if(act.hiddenTabsVisibility[0] && act.hiddenTabsVisibility[1] && act.hiddenTabsVisibility[2] && act.hiddenTabsVisibility[3]){
								Toast.makeText(
										act,
										R.string.hide_all_tabs,
										Toast.LENGTH_SHORT)
										.show();
								act.hiddenTabsVisibility[0] = false;
								act.hiddenTabsVisibility[1] = false;
								act.hiddenTabsVisibility[2] = false;
								act.hiddenTabsVisibility[3] = false;
								act.displayDialog(HIDDEN_TABS_DIALOG_ID);
							}
						}
					});
			dialog = build_tabs.create();
			break;

		case LIST_SORT_DIALOG_ID:
			CharSequence[] sort = { getString(R.string.alphabetical),
					getString(R.string.most_recent) };
			AlertDialog.Builder build_sort = new AlertDialog.Builder(act);
			build_sort.setTitle(R.string.sort_widget_list_by);
			// listWidgetSort is the list position: 0 alphabetical, 1 most recent.
			build_sort.setSingleChoiceItems(sort, act.listWidgetSort,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int item) {
							act.listWidgetSort = item;
							dialog.dismiss();
						}
					});
			dialog = build_sort.create();
			break;

		case TEXT_COLOR_DIALOG_ID:	
			// Each colour dialog gets a target code (100 textColor, 101 tempTextColor, 200
			// markerColor, 201 boardColor, 202 borderColor) and the current colour; the code comes
			// back in OnReadyListener.ready and picks the field that receives the result.
			dialog = new ColorSeekerDialog(act, 100, act.textColor, new OnReadyListener());
			break;
			
		case TEMP_COLOR_DIALOG_ID:
			dialog = new ColorSeekerDialog(act, 101, act.tempTextColor, new OnReadyListener());
			break;
			
		case MARKER_COLOR_DIALOG_ID:
			dialog = new ColorSeekerDialog(act, 200, act.markerColor, new OnReadyListener());
			break;

		case BOARD_COLOR_DIALOG_ID:
			dialog = new ColorSeekerDialog(act, 201, act.boardColor, new OnReadyListener());
			break;

		case BORDER_COLOR_DIALOG_ID:
			dialog = new ColorSeekerDialog(act, 202, act.borderColor, new OnReadyListener());
			break;

		case HEX_DIALOG_ID:
			LinearLayout hexLayout = new LinearLayout(act);
			hexLayout.setOrientation(LinearLayout.VERTICAL);
			final EditText hex = new EditText(act);
			hex.setHint("#FFFFFF");
			hexLayout.addView(hex);

			dialog = new AlertDialog.Builder(act)
			.setView(hexLayout)
			.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int id) {
					try{
						String color = hex.getText().toString();
						// Adds the leading # that Color.parseColor needs when the user typed only
						// the digits, so "33b5e5" becomes "#33b5e5"; text that already contains a
						// # anywhere is passed on unchanged.
						if(!color.contains("#")){
							color = "#"+color;
						}
						// Color.parseColor throws IllegalArgumentException on text it cannot read;
						// this dialog then only shows a toast and does not reopen.
						setColor(Color.parseColor(color));
					} catch(IllegalArgumentException iae){
						Toast.makeText(act, R.string.bad_input,
								Toast.LENGTH_LONG).show();
					}
				}
			}).setTitle(R.string.hexadecimal_color_code)
			.setCancelable(false).create();
			break;

		case PHOTO_POINT_DIALOG_ID:
			// Nine point styles; here icon holds a drawable resource id drawn at the left of each
			// row, and photoPoint stores the list position.
			final DialogItem[] point = { 
					new DialogItem(getString(R.string.gray), R.drawable.photo_point_gray), 
					new DialogItem(getString(R.string.black), R.drawable.photo_point_black), 
					new DialogItem(getString(R.string.white), R.drawable.photo_point_white), 
					new DialogItem(getString(R.string.blue), R.drawable.photo_point_blue), 
					new DialogItem(getString(R.string.green), R.drawable.photo_point_green), 
					new DialogItem(getString(R.string.pink), R.drawable.photo_point_pink), 
					new DialogItem(getString(R.string.red), R.drawable.photo_point_red), 
					new DialogItem(getString(R.string.cyan), R.drawable.photo_point_cyan),
					new DialogItem(getString(R.string.yellow), R.drawable.photo_point_yellow) };

			ListAdapter adapter2 = new ArrayAdapter<DialogItem>(act,
					android.R.layout.select_dialog_item,
					android.R.id.text1, point) {

				public View getView(int position, View convertView,
						ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					TextView tv = (TextView) v
							.findViewById(android.R.id.text1);
					tv.setCompoundDrawablesWithIntrinsicBounds(point[position].icon, 0, 0, 0);
					// Converts 10 dp to pixels; adding 0.5 before the int cast rounds to the
					// nearest pixel, so density 2.75 gives 27.5 + 0.5 = 28.0, or 28.
					int dp10 = (int) (10 * getResources().getDisplayMetrics().density + 0.5f);
					tv.setCompoundDrawablePadding(dp10);
					return v;
				}
			};

			dialog = new AlertDialog.Builder(act)
			.setTitle(R.string.photo_note_point)
			.setSingleChoiceItems(adapter2, act.photoPoint, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					act.photoPoint = item;
					dialog.dismiss();
				}
			}).create();
			break;
			
		case ORIENTATION_LOCK_DIALOG_ID:
			// The form is built by hand: one CheckBox per edit tab, each followed by an indented
			// portrait/landscape RadioGroup that shows only while its box is checked.
			ScrollView scrollView = new ScrollView(act);
			LinearLayout layout = new LinearLayout(act);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			LinearLayout.LayoutParams checkbox_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			checkbox_params.topMargin = 10;
			LinearLayout.LayoutParams radio_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			radio_params.leftMargin = 20;
			
			final CheckBox text = new CheckBox(act);
			final RadioGroup rg_text = new RadioGroup(act);
			final RadioButton rg_text_portrait, rg_text_landscape;
			text.setText(R.string.text);
			// Visibility follows clicks rather than checked-state changes, so the setChecked calls
			// further down do not run this listener.
			text.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(text.isChecked()){
						rg_text.setVisibility(View.VISIBLE);
					} else {
						rg_text.setVisibility(View.GONE);
					}
				}			
			});
			rg_text.setOrientation(RadioGroup.VERTICAL);
			rg_text.setVisibility(View.GONE);
			rg_text_portrait = new RadioButton(act);
			rg_text_landscape = new RadioButton(act);
			rg_text_portrait.setText(R.string.portrait);
			rg_text_landscape.setText(R.string.landscape);
			rg_text.addView(rg_text_portrait);
			rg_text.addView(rg_text_landscape);			
			// The first box is added without checkbox_params, so only the three later boxes get
			// the top margin.
			layout.addView(text);
			layout.addView(rg_text, radio_params);

			final CheckBox marker = new CheckBox(act);
			final RadioGroup rg_marker = new RadioGroup(act);
			final RadioButton rg_marker_portrait, rg_marker_landscape;
			marker.setText(R.string.marker);
			marker.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(marker.isChecked()){
						rg_marker.setVisibility(View.VISIBLE);
					} else {
						rg_marker.setVisibility(View.GONE);
					}
				}			
			});
			rg_marker.setOrientation(RadioGroup.VERTICAL);
			rg_marker.setVisibility(View.GONE);
			rg_marker_portrait = new RadioButton(act);
			rg_marker_landscape = new RadioButton(act);
			rg_marker_portrait.setText(R.string.portrait);
			rg_marker_landscape.setText(R.string.landscape);
			rg_marker.addView(rg_marker_portrait);
			rg_marker.addView(rg_marker_landscape);			
			layout.addView(marker, checkbox_params);
			layout.addView(rg_marker, radio_params);

			final CheckBox audio = new CheckBox(act);
			final RadioGroup rg_audio = new RadioGroup(act);
			final RadioButton rg_audio_portrait, rg_audio_landscape;
			audio.setText(R.string.audio);
			audio.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(audio.isChecked()){
						rg_audio.setVisibility(View.VISIBLE);
					} else {
						rg_audio.setVisibility(View.GONE);
					}
				}			
			});
			rg_audio.setOrientation(RadioGroup.VERTICAL);
			rg_audio.setVisibility(View.GONE);
			rg_audio_portrait = new RadioButton(act);
			rg_audio_landscape = new RadioButton(act);
			rg_audio_portrait.setText(R.string.portrait);
			rg_audio_landscape.setText(R.string.landscape);
			rg_audio.addView(rg_audio_portrait);
			rg_audio.addView(rg_audio_landscape);			
			layout.addView(audio, checkbox_params);
			layout.addView(rg_audio, radio_params);

			final CheckBox photo = new CheckBox(act);
			final RadioGroup rg_photo = new RadioGroup(act);
			final RadioButton rg_photo_portrait, rg_photo_landscape;
			photo.setText(R.string.photo);
			photo.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(photo.isChecked()){
						rg_photo.setVisibility(View.VISIBLE);
					} else {
						rg_photo.setVisibility(View.GONE);
					}
				}			
			});
			rg_photo.setOrientation(RadioGroup.VERTICAL);
			rg_photo.setVisibility(View.GONE);
			rg_photo_portrait = new RadioButton(act);
			rg_photo_landscape = new RadioButton(act);
			rg_photo_portrait.setText(R.string.portrait);
			rg_photo_landscape.setText(R.string.landscape);
			rg_photo.addView(rg_photo_portrait);
			rg_photo.addView(rg_photo_landscape);			
			layout.addView(photo, checkbox_params);
			layout.addView(rg_photo, radio_params);

			Button apply = new Button(act);
			apply.setText(R.string.apply);
			apply.setPadding(20, 0, 20, 0);
			LinearLayout.LayoutParams apply_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			apply_params.topMargin = 10;
			apply_params.gravity = Gravity.CENTER;
			apply.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// T = text, M = marker, A = audio, P = photo
					// 0 = unlocked, 1 = landscape, 2 = portrait
					String output = "";
					// Builds four letter-digit pairs in the fixed order T, M, A, P; for example
					// "T2M0A1P0" locks text to portrait and audio to landscape and leaves marker
					// and photo unlocked. A checked box with neither radio button chosen is stored
					// as landscape, because only the portrait button is tested.
					if(text.isChecked()){
						if(rg_text_portrait.isChecked()){
							output = output + "T2";
						} else {
							output = output + "T1";
						}
					} else {
						output = output + "T0";
					}
					if(marker.isChecked()){
						if(rg_marker_portrait.isChecked()){
							output = output + "M2";
						} else {
							output = output + "M1";
						}
					} else {
						output = output + "M0";
					}
					if(audio.isChecked()){
						if(rg_audio_portrait.isChecked()){
							output = output + "A2";
						} else {
							output = output + "A1";
						}
					} else {
						output = output + "A0";
					}
					if(photo.isChecked()){
						if(rg_photo_portrait.isChecked()){
							output = output + "P2";
						} else {
							output = output + "P1";
						}
					} else {
						output = output + "P0";
					}

					act.orientationLock = output;
					// The fragment closes itself here, since this dialog has no builder buttons.
					dismiss();
				}			
			});
			layout.addView(apply, apply_params);
			
			// Reads each tab's current lock through SettingsOtherFrag.getOrientationLock; below, a
			// result above -1 checks the box, 1 selects portrait, 0 selects landscape, and any
			// other value leaves both buttons clear.
			int textLock = SettingsOtherFrag.getOrientationLock("T", act.orientationLock);
			int markerLock = SettingsOtherFrag.getOrientationLock("M", act.orientationLock);
			int audioLock = SettingsOtherFrag.getOrientationLock("A", act.orientationLock);
			int photoLock = SettingsOtherFrag.getOrientationLock("P", act.orientationLock);
			// setChecked does not fire the click listeners, so each group is made visible here as
			// well.
			if(textLock > -1){text.setChecked(true); rg_text.setVisibility(View.VISIBLE);}
			if(markerLock > -1){marker.setChecked(true); rg_marker.setVisibility(View.VISIBLE);}
			if(audioLock > -1){audio.setChecked(true); rg_audio.setVisibility(View.VISIBLE);}
			if(photoLock > -1){photo.setChecked(true); rg_photo.setVisibility(View.VISIBLE);}
			rg_text_portrait.setChecked(textLock == 1 ? true : false);
			rg_text_landscape.setChecked(textLock == 0 ? true : false);
			rg_marker_portrait.setChecked(markerLock == 1 ? true : false);
			rg_marker_landscape.setChecked(markerLock == 0 ? true : false);
			rg_audio_portrait.setChecked(audioLock == 1 ? true : false);
			rg_audio_landscape.setChecked(audioLock == 0 ? true : false);
			rg_photo_portrait.setChecked(photoLock == 1 ? true : false);
			rg_photo_landscape.setChecked(photoLock == 0 ? true : false);

			scrollView.addView(layout);
			AlertDialog.Builder build_lock = new AlertDialog.Builder(act);
			build_lock.setView(scrollView);
			build_lock.setIcon(R.drawable.dialog_orientation);
			dialog = build_lock.create();
			dialog.setTitle(R.string.orientation_lock_editmode);
			break;
		}

		return dialog;
	}
	
	/**
	 * Applies a colour from the predefined or hexadecimal dialog to the field named by
	 * act.PREDEFINED_CODE, using the same code table as OnReadyListener; the board colour also
	 * sets boardFlag and resets boardType to 0, and the border colour sets borderFlag. A code
	 * other than 100, 101, 200, 201 or 202 changes nothing.
	 */
	private void setColor(int color){
		if(act.PREDEFINED_CODE == 100){
			act.textColor = color;
		}
		if(act.PREDEFINED_CODE == 101){
			act.tempTextColor = color;
		}
		if(act.PREDEFINED_CODE == 200){
			act.markerColor = color;
		}
		if(act.PREDEFINED_CODE == 201){
			act.boardColor = color;
			act.boardFlag = true;
			act.boardType = 0;
		}
		if(act.PREDEFINED_CODE == 202){
			act.borderColor = color;
			act.borderFlag = true;
		}
	}
	
	/**
	 * Receives ColorSeekerDialog's result. Flag 1 or 2 means the user asked for the predefined
	 * list or the hex entry instead, so the target code is stored in act.PREDEFINED_CODE before
	 * that dialog opens, because setColor reads it when a colour is chosen. Any other flag applies
	 * the colour at once.
	 */
	public class OnReadyListener implements ColorSeekerDialog.ReadyListener {
		@Override
		public void ready(int code, int color, int flag){
			if(flag == 1){//predefined
				act.PREDEFINED_CODE = code;
				act.displayDialog(PREDEFINED_DIALOG_ID);
			} else if(flag == 2){//hexadecimal
				act.PREDEFINED_CODE = code;
				act.displayDialog(HEX_DIALOG_ID);
			} else {//regular flag 0
				// Uses the same target table as setColor; when adding a colour target, change both
				// so they still agree.
				if(code == 100){
					act.textColor = color;
				}
				if(code == 101){
					act.tempTextColor = color;
				}
				if(code == 200){
					act.markerColor = color;
				}
				if(code == 201){
					act.boardColor = color;
					act.boardFlag = true;
					act.boardType = 0;
				}
				if(code == 202){
					act.borderColor = color;
					act.borderFlag = true;
				}
			}
		}
	}

	/**
	 * The three seek bar callbacks required by the interface have empty bodies.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
}
