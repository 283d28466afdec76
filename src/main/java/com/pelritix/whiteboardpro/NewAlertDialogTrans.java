/*
 * Provides the same code-driven dialogs as NewAlertDialog for a WhiteboardEditTrans host, without
 * the photo color and thickness choices. newDialog stores the code in the caller's bundle.
 * onCreate captures the editor unless the arguments set the bare "isPhotoView" key, and
 * onCreateDialog builds the dialog for the code. Predefined colors, erase sizes and picked colors
 * always go to the editor's marker fragment, with no photo-view branch. The code is kept so
 * onDestroy can repopulate a WhiteboardPhotoView after the three photo note dialogs close.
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

public class NewAlertDialogTrans extends DialogFragment implements
		ColorPickerDialog.OnColorChangedListener {

	/**
	 * These share their values with NewAlertDialog's codes, which onDestroy compares against.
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

	/**
	 * Stays null when the arguments flag photo view; only the three photo note dialogs avoid it.
	 */
	private WhiteboardEditTrans WE;
	private int orientation = 1; // portrait
	private int code;

	/**
	 * Adds the code to the caller's own bundle and uses that bundle as the arguments.
	 */
	static NewAlertDialogTrans newDialog(int num, Bundle bundle) {
		NewAlertDialogTrans f = new NewAlertDialogTrans();
		bundle.putInt("code", num);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the unprefixed "isPhotoView" key; a missing flag counts as false, meaning editor.
		if (!getArguments().getBoolean("isPhotoView")) {
			WE = (WhiteboardEditTrans) getActivity();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Stored for onDestroy; codes not listed yield null.
		code = getArguments().getInt("code");
		switch (code) {
		case NewAlertDialogTrans.PHOTO_MARKER_DIALOG_ID:
			return new MarkerDialog(getActivity(), getArguments());
		case NewAlertDialogTrans.PHOTO_AUDIO_DIALOG_ID:
			return new AudioDialog(getActivity(), getArguments());
		case NewAlertDialogTrans.PHOTO_TEXT_DIALOG_ID:
			return new TextDialog(getActivity(), getArguments());
		case NewAlertDialogTrans.SAVE_DIALOG_ID:

			AlertDialog.Builder save_builder = new AlertDialog.Builder(WE);
			save_builder.setMessage(R.string.saveCurrentMarker)
					.setCancelable(true)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {
									// Yes saves and then opens marker notes, No only opens them,
									// and cancelling does neither.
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
		case NewAlertDialogTrans.PREDEFINED_DIALOG_ID:

			// icon holds a color here, and each row's text is drawn in it.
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
					tv.setTextColor(colors[position].icon);
					tv.setCompoundDrawablePadding(5);
					return v;
				}
			};
			// Built on WE, so this needs the editor host. A pick sets the marker color, then calls
			// eraseOff.
			AlertDialog.Builder color_builder = new AlertDialog.Builder(WE);
			color_builder.setTitle(R.string.predefined_colors)
					.setAdapter(ca, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							WE.getWMF().setMarkerColor(colors[item].icon);
							WE.getWMF().eraseOff();
							dialog.dismiss();
						}
					});
			return color_builder.create();
		case NewAlertDialogTrans.MARKER_DELETE_DIALOG_ID:

			AlertDialog.Builder marker_builder = new AlertDialog.Builder(
					getActivity());
			String marker_string = "";
			// An empty name shows the words this note; otherwise the name is shown in single
			// quotes.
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
									// The marker fragment's menu handler performs the delete;
									// Cancel only dismisses.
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
		case NewAlertDialogTrans.TEXT_DELETE_DIALOG_ID:

			AlertDialog.Builder text_builder = new AlertDialog.Builder(
					getActivity());
			String text_string = "";
			// Same naming rule, using the text fragment's name.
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
									// Menu action 6 on the text fragment performs the delete.
									WE.getWTF().onMenuSelected(6);
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			return text_builder.create();
		case NewAlertDialogTrans.ORIENTATION_DIALOG_ID:

			LayoutInflater inflater = (LayoutInflater) WE
					.getSystemService("layout_inflater");
			// Inflates with the editor's inflater against a root found in the editor's view tree.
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
			// Matches the orientation default of 1, since setChecked fires no click for the
			// listener.
			radio_portrait.setChecked(true);

			AlertDialog.Builder orientation_builder = new AlertDialog.Builder(WE);
			orientation_builder
					.setView(layout)
					.setIcon(R.drawable.dialog_orientation)
					.setPositiveButton(R.string.save,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Not cancelable, so Save is the only exit; it sends the last
									// value the listener stored.
									WE.getWMF().updateMarkerOrientation(
											orientation);
								}
							}).setTitle(R.string.right_side_up_orientation)
					.setCancelable(false);
			return orientation_builder.create();
		case NewAlertDialogTrans.COLOR_DIALOG_ID:
			// Seeded with the marker fragment's current color; the pick comes back through
			// colorChanged.
			return new ColorPickerDialog(WE, this, WE.getWMF()
					.getMarkerColor());
		case NewAlertDialogTrans.ERASE_DIALOG_ID:

			final DialogItem[] erase = new DialogItem[] {
					new DialogItem(getString(R.string.thickErase),
							R.drawable.ic_dialog_erase_thick),
					new DialogItem(getString(R.string.mediumErase),
							R.drawable.ic_dialog_erase_medium),
					new DialogItem(getString(R.string.thinErase),
							R.drawable.ic_dialog_erase_thin) };
			// The adapter uses the editor as its context; icon is a drawable id shown left of the
			// label.
			ListAdapter ea = new ArrayAdapter<DialogItem>(WE,
					android.R.layout.select_dialog_item, android.R.id.text1,
					erase) {
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// Use the super class to create the View
					View v = super.getView(position, convertView, parent);
					TextView tv = (TextView) v.findViewById(android.R.id.text1);
					tv.setCompoundDrawablesWithIntrinsicBounds(
							erase[position].icon, 0, 0, 0);

					// 10 dp in pixels, rounded; at density 2.0, 20 + 0.5 = 20.5 truncates to 20.
					int dp10 = (int) (10 * getResources().getDisplayMetrics().density + 0.5f);
					tv.setCompoundDrawablePadding(dp10);
					return v;
				}
			};

			AlertDialog.Builder erase_builder = new AlertDialog.Builder(WE);
			erase_builder.setTitle(R.string.selectErase)
					.setIcon(R.drawable.ic_menu_erase)
					.setAdapter(ea, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// Row 0 gives 30, row 1 gives 20, and any other row gives 10; the size
							// always goes to the marker fragment.
							int size = 10;
							if (item == 0) {
								size = 30;
							} else if (item == 1) {
								size = 20;
							} else {
								size = 10;
							}
							WE.getWMF().eraseOn(size);
						}
					});
			return erase_builder.create();
		default:
			return null;
		}
	}

	/**
	 * The label text picks the value: portrait gives 1, landscape gives 2, and anything else gives
	 * 3.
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
	 * A picked color always goes to the marker fragment, so this needs an editor host.
	 */
	public void colorChanged(int color, boolean predefined) {
		WE.getWMF().colorChanged(color, predefined);
	}

	public void onDestroy() {
		super.onDestroy();

		// Uses NewAlertDialog's constants, whose values equal this class's photo codes.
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
