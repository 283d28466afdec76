/*
 * Builds the whiteboard editor's and photo view's popups from one DialogFragment, choosing the
 * dialog by an integer code stored in the fragment's argument Bundle. A caller gets an instance
 * from newDialog, which puts the code beside any extra values a dialog reads, such as the current
 * marker color or size. onCreate decides whether the host is a photo view or the editor. Dialog
 * buttons then call back into that host: the editor's marker and text fragments through WE, or
 * WhiteboardPhotoView through getActivity(). The code is kept in a field so onDestroy can refresh
 * the photo view after its note dialogs close, and the color picker reports back through
 * colorChanged.
 */
package com.pelritix.whiteboardpro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelritix.whiteboardpro.settings.ColorPickerDialog;

public class NewAlertDialog extends DialogFragment implements
		ColorPickerDialog.OnColorChangedListener {

	/**
	 * Dialog codes passed to newDialog. The PHOTO_ ones run with a WhiteboardPhotoView host; the
	 * rest go through WE and so need the editor host.
	 */
	static final int TEXT_DELETE_DIALOG_ID = -5;
	static final int MARKER_DELETE_DIALOG_ID = -6;
	static final int SAVE_DIALOG_ID = -7;
	static final int ERASE_DIALOG_ID = -8;
	static final int ORIENTATION_DIALOG_ID = -9;
	static final int PREDEFINED_DIALOG_ID = -10;
	static final int COLOR_DIALOG_ID = -11;
	static final int PHOTO_TEXT_DIALOG_ID = -12;
	static final int PHOTO_MARKER_DIALOG_ID = -13;
	static final int PHOTO_AUDIO_DIALOG_ID = -14;
	static final int PHOTO_COLOR_DIALOG_ID = -15;
	static final int PHOTO_THICKNESS_DIALOG_ID = -16;

	/**
	 * Set only when the arguments do not flag photo view, so it stays null in photo mode. Branches
	 * that dereference it can only run from the editor.
	 */
	private WhiteboardEdit WE;
	private boolean isPhotoView = false;
	/**
	 * Choice in the orientation dialog: 1 portrait, 2 landscape, 3 saved. marker_radio_listener
	 * writes it and the Save button reads it.
	 */
	private int orientation = 1; // portrait
	/**
	 * Set in onCreateDialog and read again in onDestroy to decide whether to refresh the photo
	 * view.
	 */
	private int code;

	/**
	 * Writes the code into the caller's own Bundle, so that bundle gains a "code" entry and
	 * becomes the arguments every branch reads its other values from.
	 */
	static NewAlertDialog newDialog(int code, Bundle bundle) {
		NewAlertDialog f = new NewAlertDialog();
		bundle.putInt("code", code);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing flag reads as false, so the editor path is the default.
		if (getArguments().getBoolean("com.pelritix.whiteboardpro.isPhotoView")) {
			isPhotoView = true;
		} else {
			WE = (WhiteboardEdit) getActivity();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Each case returns a new dialog; a code not listed returns null.
		code = getArguments().getInt("code");
		switch (code) {
		case NewAlertDialog.PHOTO_MARKER_DIALOG_ID:
			// The three photo note dialogs receive the whole argument bundle, and onDestroy
			// repopulates the photo view after them.
			return new MarkerDialog(getActivity(), getArguments());
		case NewAlertDialog.PHOTO_AUDIO_DIALOG_ID:
			return new AudioDialog(getActivity(), getArguments());
		case NewAlertDialog.PHOTO_TEXT_DIALOG_ID:
			return new TextDialog(getActivity(), getArguments());
		case NewAlertDialog.PHOTO_COLOR_DIALOG_ID:
			// The picker starts at the marker color passed in the arguments and reports the pick
			// to this fragment's colorChanged.
			return new ColorPickerDialog(getActivity(), this, getArguments()
					.getInt("com.pelritix.whiteboardpro.markerColor"));
		case NewAlertDialog.PHOTO_THICKNESS_DIALOG_ID:

			int markerSize = getArguments().getInt(
					"com.pelritix.whiteboardpro.markerSize");
			CharSequence[] sizes = new CharSequence[] { "4", "8", "12",
					"16", "20" };
			// any size not in the list selects the last entry
			int selected;
			// For example, a markerSize of 12 pre-checks index 2.
			if (markerSize == 4) {
				selected = 0;
			} else if (markerSize == 8) {
				selected = 1;
			} else if (markerSize == 12) {
				selected = 2;
			} else if (markerSize == 16) {
				selected = 3;
			} else {
				selected = 4;
			}
			AlertDialog.Builder size_builder = new AlertDialog.Builder(
					getActivity());
			size_builder.setTitle(R.string.marker_size)
					.setSingleChoiceItems(sizes, selected,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									// Maps the tapped row back to a size; row 3 gives 16. The
									// starting 12 only survives if item falls outside 0 to 4.
									int size = 12;
									if (item == 0) {
										size = 4;
									} else if (item == 1) {
										size = 8;
									} else if (item == 2) {
										size = 12;
									} else if (item == 3) {
										size = 16;
									} else if (item == 4) {
										size = 20;
									}
									((WhiteboardPhotoView) getActivity())
											.setSize(size);
									// A single-choice list does not close on a tap by itself, so
									// it is dismissed here after the size is applied.
									dialog.dismiss();
								}
							});
			return size_builder.create();
		case NewAlertDialog.SAVE_DIALOG_ID:

			// Built on the editor activity, so this case needs an editor host.
			AlertDialog.Builder save_builder = new AlertDialog.Builder(WE);
			save_builder.setMessage(R.string.saveCurrentMarker)
					.setCancelable(true)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {
									// Yes saves before opening marker notes, No opens them without
									// saving, and cancelling does neither.
									WE.getWMF().save();
									WE.getWMF().openMarkerNotes();
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {
									WE.getWMF().openMarkerNotes();
								}
							});
			return save_builder.create();
		case NewAlertDialog.PREDEFINED_DIALOG_ID:

			// Here the DialogItem icon field holds a color value, not a drawable.
			final DialogItem[] colors = new DialogItem[] {
					new DialogItem(getString(R.string.black), Color.BLACK),
					new DialogItem(getString(R.string.white), Color.WHITE),
					new DialogItem(getString(R.string.blue), Color.BLUE),
					new DialogItem(getString(R.string.cyan), Color.CYAN),
					new DialogItem(getString(R.string.dark_gray),
							Color.DKGRAY),
					new DialogItem(getString(R.string.gray), Color.GRAY),
					new DialogItem(getString(R.string.green), Color.GREEN),
					new DialogItem(getString(R.string.light_gray),
							Color.LTGRAY),
					new DialogItem(getString(R.string.magenta), Color.MAGENTA),
					new DialogItem(getString(R.string.red), Color.RED),
					new DialogItem(getString(R.string.yellow), Color.YELLOW),
					new DialogItem(getString(R.string.android_blue),
							0xFF33b5e5) };
			ListAdapter ca = new ArrayAdapter<DialogItem>(getActivity(),
					android.R.layout.select_dialog_item, android.R.id.text1,
					colors) {
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					TextView tv = (TextView) v.findViewById(android.R.id.text1);
					// Draws each row's label in the color it names.
					tv.setTextColor(colors[position].icon);
					tv.setCompoundDrawablePadding(5);
					return v;
				}
			};
			AlertDialog.Builder color_builder = new AlertDialog.Builder(
					getActivity());
			color_builder.setTitle(R.string.predefined_colors)
					.setAdapter(ca, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// The photo view takes the color directly. In the editor the marker
							// color is set and then eraseOff is called.
							if(isPhotoView){
								((WhiteboardPhotoView)getActivity()).setColor(colors[item].icon);
							} else{
								WE.getWMF().setMarkerColor(colors[item].icon);
								WE.getWMF().eraseOff();
							}
							dialog.dismiss();
						}
					});
			return color_builder.create();
		case NewAlertDialog.MARKER_DELETE_DIALOG_ID:

			AlertDialog.Builder marker_builder = new AlertDialog.Builder(
					getActivity());
			String marker_string = "";
			// An empty name falls back to the words this note; otherwise the name is shown in
			// single quotes.
			if (WE.getWMF().getName().length() > 0) {
				marker_string = "'" + WE.getWMF().getName() + "'";
			} else {
				marker_string = "this note";
			}
			marker_builder
					.setMessage(getString(R.string.delete) + " "
							+ marker_string)
					.setCancelable(true)
					.setPositiveButton(R.string.delete,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {
									// The marker fragment's menu handler performs the delete. The
									// Cancel listener adds nothing beyond the button's own
									// dismissal.
									WE.getWMF().onMenuSelected(6);
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			return marker_builder.create();
		case NewAlertDialog.TEXT_DELETE_DIALOG_ID:

			AlertDialog.Builder text_builder = new AlertDialog.Builder(
					getActivity());
			String text_string = "";
			// Same naming rule as the marker prompt, but using the text fragment's name.
			if (WE.getWTF().getName().length() > 0) {
				text_string = "'" + WE.getWTF().getName() + "'";
			} else {
				text_string = "this note";
			}
			text_builder
					.setMessage(getString(R.string.delete) + " "
							+ text_string)
					.setCancelable(true)
					.setPositiveButton(R.string.delete,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {
									WE.getWTF().onMenuSelected(7);
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			return text_builder.create();
		case NewAlertDialog.ORIENTATION_DIALOG_ID:

			// Inflates the radio layout with the editor's inflater; the root argument is looked up
			// in the editor's own view tree.
			LayoutInflater inflater = (LayoutInflater) WE
					.getSystemService("layout_inflater");
			View layout = inflater.inflate(R.layout.marker_orientation_layout,
					(ViewGroup) WE.findViewById(R.id.marker_orientation_root));
			RadioButton radio_portrait = (RadioButton) layout
					.findViewById(R.id.marker_orientation_portrait);
			RadioButton radio_landscape = (RadioButton) layout
					.findViewById(R.id.marker_orientation_landscape);
			RadioButton radio_saved = (RadioButton) layout
					.findViewById(R.id.marker_orientation_saved);
			radio_portrait.setOnClickListener(marker_radio_listener);
			radio_landscape.setOnClickListener(marker_radio_listener);
			radio_saved.setOnClickListener(marker_radio_listener);
			// Portrait is pre-checked to match the orientation field's default of 1. setChecked
			// fires no click, so the listener would not have set it.
			radio_portrait.setChecked(true);

			AlertDialog.Builder orientation_builder = new AlertDialog.Builder(WE);
			orientation_builder
					.setView(layout)
					.setIcon(R.drawable.dialog_orientation)
					.setPositiveButton(R.string.save,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Save passes whatever the radio listener last stored. The
									// dialog is not cancelable, so Save is its only exit.
									WE.getWMF().updateMarkerOrientation(
											orientation);
								}
							}).setTitle(R.string.right_side_up_orientation)
					.setCancelable(false);
			return orientation_builder.create();
		case NewAlertDialog.COLOR_DIALOG_ID:
			// Same picker as the photo case, but seeded with the marker fragment's current color.
			return new ColorPickerDialog(WE, this, WE.getWMF()
					.getMarkerColor());
		case NewAlertDialog.ERASE_DIALOG_ID:

			// Here icon holds a drawable resource id, drawn left of each label.
			final DialogItem[] erase = new DialogItem[] {
					new DialogItem(getString(R.string.thickErase),
							R.drawable.ic_dialog_erase_thick),
					new DialogItem(getString(R.string.mediumErase),
							R.drawable.ic_dialog_erase_medium),
					new DialogItem(getString(R.string.thinErase),
							R.drawable.ic_dialog_erase_thin) };
			ListAdapter ea = new ArrayAdapter<DialogItem>(getActivity(),
					android.R.layout.select_dialog_item, android.R.id.text1,
					erase) {
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// Use the super class to create the View
					View v = super.getView(position, convertView, parent);
					TextView tv = (TextView) v.findViewById(android.R.id.text1);
					tv.setCompoundDrawablesWithIntrinsicBounds(
							erase[position].icon, 0, 0, 0);

					// Converts 10 dp to whole pixels, rounding to nearest; at density 1.5, 15 +
					// 0.5 = 15.5 truncates to 15.
					int dp10 = (int) (10 * getResources().getDisplayMetrics().density + 0.5f);
					tv.setCompoundDrawablePadding(dp10);
					return v;
				}
			};

			AlertDialog.Builder erase_builder = new AlertDialog.Builder(
					getActivity());
			erase_builder.setTitle(R.string.selectErase)
					.setIcon(R.drawable.ic_menu_erase)
					.setAdapter(ea, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// Row 0 gives 30, row 1 gives 20, and any other row gives 10.
							int size = 10;
							if (item == 0) {
								size = 30;
							} else if (item == 1) {
								size = 20;
							} else {
								size = 10;
							}
							// The photo view sets its own eraser; the editor calls eraseOn on its
							// marker fragment.
							if(isPhotoView){
								((WhiteboardPhotoView)getActivity()).setErase(size);
							} else{
								WE.getWMF().eraseOn(size);
							}
						}
					});
			return erase_builder.create();
		default:
			return null;
		}
	}

	/**
	 * Maps a tapped button by its label text: the portrait string gives 1, the landscape string
	 * gives 2, and anything else, such as the saved button, gives 3.
	 */
	private View.OnClickListener marker_radio_listener = new View.OnClickListener() {
		public void onClick(View v) {
			RadioButton rb = (RadioButton) v;
			if (rb.getText().equals(getString(R.string.portrait))) {
				orientation = 1;
			} else if (rb.getText().equals(getString(R.string.landscape)))
				orientation = 2;
			else {
				orientation = 3;
			}
		}
	};

	/**
	 * ColorPickerDialog callback. It routes the color and flag to the photo view or the marker
	 * fragment, following the mode chosen in onCreate.
	 */
	public void colorChanged(int color, boolean predefined) {
		if(isPhotoView){
			((WhiteboardPhotoView)getActivity()).colorChanged(color, predefined);
		} else{
			WE.getWMF().colorChanged(color, predefined);
		}
	}

	public void onDestroy() {
		super.onDestroy();

		// Only the three photo note dialogs trigger a repopulate; other codes do nothing on
		// destroy.
		switch (code) {
		case NewAlertDialog.PHOTO_MARKER_DIALOG_ID:
			((WhiteboardPhotoView) getActivity()).populate();
			break;
		case NewAlertDialog.PHOTO_AUDIO_DIALOG_ID:
			((WhiteboardPhotoView) getActivity()).populate();
			break;
		case NewAlertDialog.PHOTO_TEXT_DIALOG_ID:
			((WhiteboardPhotoView) getActivity()).populate();
			break;
		}
	}
}
