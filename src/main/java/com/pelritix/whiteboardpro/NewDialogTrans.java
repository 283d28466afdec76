/*
 * Builds one of several dialogs from an integer code carried in the fragment arguments: feedback
 * e-mail, licence failure, change log, intro, update notice, board-link notices, note rename and a
 * photo note type picker. newDialog stores the code in the argument Bundle. onCreateView switches
 * on it to inflate or build the view and wire its buttons. onDestroy switches on the same saved
 * code to finish or refresh the host activity. The rename and picker cases call back into the
 * host, so each code expects a particular host activity type, and the audio and photo renames also
 * need a "filename" argument.
 */
package com.pelritix.whiteboardpro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class NewDialogTrans extends DialogFragment {

	/**
	 * These are the codes passed to newDialog and stored under "code", and both onCreateView and
	 * onDestroy switch on them. ALARM_DIALOG_ID has no case in onCreateView, so it yields a null
	 * view.
	 */
	static final int EMAIL_DIALOG_ID = 2;
	static final int LVL_DIALOG_ID = 3;
	static final int CHANGE_LOG_DIALOG_ID = 4;
	static final int PRO_DIALOG_ID = 5;
	static final int UPDATE_DIALOG_ID = 6;
	static final int LINK_PENDING_DIALOG_ID = 7;
	static final int LINK_CONFIRMED_DIALOG_ID = 8;
	static final int ALARM_DIALOG_ID = 9;
	static final int TEXT_NAME_DIALOG_ID = 10;
	static final int MARKER_NAME_DIALOG_ID = 11;
	static final int AUDIO_NAME_DIALOG_ID = 12;
	static final int PHOTO_NAME_DIALOG_ID = 13;
	static final int PHOTO_TYPE_DIALOG_ID = 14;
	
	/**
	 * Holds the host activity as WhiteboardEditTrans. It stays null when the host is another type,
	 * because the cast failure is caught. Only the text and marker rename cases dereference it, so
	 * only those need that host.
	 */
	private WhiteboardEditTrans WE;
	/**
	 * Opened in onCreate; only the e-mail case reads it, for the LAST_RESPONSE value.
	 */
	private SharedPreferences prefs;
	/**
	 * Set only in onCreateView, so onDestroy relies on that having run; before then it holds 0,
	 * which matches no case.
	 */
	private int code;
	
	/**
	 * Writes the code into the caller's own Bundle and attaches that Bundle as arguments, so info
	 * must be non-null. Other keys the caller put there, such as "filename" and "DIALOG", travel
	 * with it.
	 */
	static NewDialogTrans newDialog(int code, Bundle info) {
		NewDialogTrans f = new NewDialogTrans();
		info.putInt("code", code);
		f.setArguments(info);
		return f;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opened here, before onCreateView runs, so the e-mail button can read it on click.
		prefs = getActivity().getSharedPreferences("WhiteboardPro", Context.MODE_PRIVATE);
		// A host of another type leaves WE null instead of throwing here; see the field.
		try {
			WE = (WhiteboardEditTrans) getActivity();
		} catch (ClassCastException cce) { }
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		code = getArguments().getInt("code"); 
		// Null unless the caller supplied "filename"; only the audio and photo rename cases use
		// it, as an entry name inside the record or photo directory.
		final String filename = getArguments().getString("filename");
		// Stays null for any code without a case, so the dialog then gets no content view.
		View v = null;
		
		switch (code) {

		case EMAIL_DIALOG_ID:
			v = inflater.inflate(R.layout.email_layout, container, false);
			getDialog().setTitle(R.string.email_developer);
			// A touch outside does not close the form, but back still cancels it because
			// setCancelable is true.
			getDialog().setCanceledOnTouchOutside(false);	
			setCancelable(true);
			
			final EditText emailInput = (EditText) v.findViewById(R.id.emailInput);
			
			Button nextButton = (Button) v.findViewById(R.id.nextButton);
			nextButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					String body = emailInput.getText().toString();
					// Two checks run before sending: fewer than ten characters, or no space
					// anywhere, shows a hint and keeps the dialog open. For example "hi" fails the
					// first check, "helloworld!" (11 characters) fails the second, and "it
					// crashes" passes both.
					if (body.length() < 10) {
						Toast.makeText(getActivity(), R.string.ten_characters, Toast.LENGTH_SHORT).show();
						
					} else if (body.indexOf(" ") == -1) {
						Toast.makeText(getActivity(), R.string.form_sentence, Toast.LENGTH_SHORT).show();
						
					} else {
						PackageManager pm = getActivity().getPackageManager();
						// versionName is looked up by the package name of Help's Java package; if
						// no installed package has that name, the subject simply lacks the " v"
						// suffix.
						String version = "";
						try {
							version = " v" + pm.getPackageInfo(Help.class.getPackage().getName(), 0).versionName;
						} catch (PackageManager.NameNotFoundException nnfe) { }
						
						// Body with extra info
						body += "\n\n- - - - - - - - - -\n\n" 
							+ "LR: " 
							+ prefs.getString("LAST_RESPONSE", "-")
							+ "\n"
							+ "Source: A";
						
						// The footer appended above adds the stored LAST_RESPONSE preference, or
						// "-" when none is saved. The send goes through a chooser over
						// ACTION_SEND, and this dialog is not dismissed afterwards.
						Intent i = new Intent(Intent.ACTION_SEND);				
						// The MIME type set here decides which apps the chooser offers.
						i.setType("application/octet-stream");
						i.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@notes.example" });
						i.putExtra(Intent.EXTRA_SUBJECT, "Whiteboard Pro - " + version);
						i.putExtra(Intent.EXTRA_TEXT, body);  
						startActivity(Intent.createChooser(i, getString(R.string.email_developer)));
						// This toast shows as soon as the chooser starts, not after any mail is
						// actually sent.
						Toast.makeText(getActivity(), "Press send!", Toast.LENGTH_LONG).show();
					}
				}
			});
			break;
			
		case LVL_DIALOG_ID:
			v = inflater.inflate(R.layout.lvl_layout, container, false);
			
			// Back and an outside touch both close this dialog, and the dismiss listener below
			// then finishes the host. onDestroy also finishes it when the fragment is destroyed.
			setCancelable(true);
			getDialog().setTitle(R.string.lvl_unauthorized);
			getDialog().setCanceledOnTouchOutside(true);			
			
			// Opens the app's store page through ACTION_VIEW; the click itself does not close the
			// dialog or the host.
			Button mb = (Button) v.findViewById(R.id.market);
			mb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent market = new Intent(Intent.ACTION_VIEW, 
							Uri.parse("http://market.android.com/details?id=com.pelritix.whiteboardpro"));
					startActivity(market);
				}
			});
			
			// Any dismissal, including a cancel, ends the host activity, so the user cannot get
			// back to it past this dialog.
			getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					getActivity().finish();
				}
			});
			break;
			
		case CHANGE_LOG_DIALOG_ID:
			v = inflater.inflate(R.layout.change_log_layout, container, false);
			// Release notes are a fixed string in code, newest first, so a new entry is prepended
			// to this literal.
			TextView dtv = (TextView) v.findViewById(R.id.change_log_text);
			dtv.setText(
					"Update v5.1.5\n"
						+ "-Updated for modern phones\n"
						+ "-Photo notes feature temporarily disabled\n\n"
					+ "Update v5.1.4\n"
						+ "-Transparent edit mode fix\n"
						+ "-Bigger changes in development\n\n"
					+ "Update v5.1.3\n"
						+ "-Photo Notes Drawing Mode\n"
						+ "-Option to hide fullscreen toggle triangle\n\n"
					+ "Update v5.1.2\n"
						+ "-Photo Note Improvements\n\n"
					+ "Update v5.1.1\n"
						+ "-Predefined Colors fix\n\n"
					+ "Update v5.1\n"
						+ "-Photo Notes\n\n"
					+ "Update v5.0.4\n"
						+ "-Right align text\n"
						+ "-Camera permission removal\n\n"
					+ "Update v5.0.3\n"
						+ "-Image board cropping fix (2)\n"
						+ "-Fix for update issues\n\n"
					+ "Update v5.0.2\n"
						+ "-Image board cropping fix\n"
						+ "-Widget alarm icon fix\n\n"
					+ "Update v5.0.1\n"
						+ "-Fix for 5x5 widgets\n\n"
					+ "Update v5.0\n"
						+ "-Improved Layout\n"
						+ "-Improved Help\n"
						+ "-List Widget\n\n"
					+ "Update v4.5.5\n"
						+ "-Fix for Recording notes\n\n"
					+ "Update v4.5.4\n"
						+ "-Fix for Android 1.5 devices\n\n"
					+ "Update v4.5.3\n"
						+ "-Modification for ICS devices\n\n"
					+ "Update v4.5.2\n"
						+ "-Improved performance on tablets\n"
						+ "-Bulleted List inserts bullet when enabled\n"
						+ "-Fixed Marker Undo\n\n"
					+ "Version 4.5.1\n"
						+ "-Added option to set Global Edit to transparent or opaque background\n"
						+ "-Added option to hide Global Edit notification icon\n"
						+ "-Marker edit now rotates\n\n"
					+ "Version 4.5\n"
						+ "-Added new feature 'Global Edit'\n"
						+ "-Added 'Clear Checked' option to Checklists\n"
						+ "-Progress dialog added to Marker toggle\n"
						+ "-Updated developer e-mail\n\n"
					+ "Version 4.4.3\n"
						+ "-Updated application icon\n\n"
					+ "Version 4.4.2\n"
						+ "-Option to change Marker edit orientation\n"
						+ "-Option to prevent Save button from quitting\n\n"
					+ "Version 4.4.1\n"
						+ "-Transparent Editing\n"
						+ "-Various Improvements\n\n"
					+ "Version 4.4\n"
						+ "-Added Checklists\n"
						+ "-3x3 Widget Added\n"
						+ "-Fixed Load Archive issue\n\n"
					+ "Version 4.3.2\n"
						+ "-Multiple Text notes\n"
						+ "-Auto capitalize after period\n"
						+ "-Predefined Colors in Quick Color\n"
						+ "-Improved Email Developer system\n"
						+ "-Fixed Marker Undo Force Close\n\n"
					+ "Version 4.3.1\n"
						+ "-Xoom fixes\n"
						+ "-Other error fixes\n\n"
					+ "Version 4.3\n"
						+ "-Bulleted Lists\n"
						+ "-Scroll by Bullet\n"
						+ "-Decreased Widget Padding\n\n"
					+ "Version 4.2.3\n"
						+ "-If enabled, cursor set to end on open\n"
						+ "-Minor fixes\n\n"
					+ "Version 4.2.2\n"
						+ "-Added ability to Load archived notes\n"
						+ "-Option to set cursor at end of text note when keyboard displays\n"
						+ "-Fixed FCs\n\n"
					+ "Version 4.2.1\n"
						+ "-Fixed board link issue\n"
						+ "-Prevent Force Closings\n\n"
					+ "Version 4.2\n"
						+ "-Link boards\n"
						+ "-Added 3x2 widget size\n"
						+ "-Optional Save button\n"
						+ "-Fixed scrolling force close\n\n"
					+ "Version 4.1.1\n"
						+ "-Toggle button disappears when soft keyboard opens in Text edit\n"
						+ "-Option to display widget button guidance (in Other config)\n\n"
					+ "Version 4.1\n"
						+ "-Added Multiple Marker Notes\n"
						+ "-New Feature: 'Archive'\n"									
						+ "-Added Sliding Drawer\n"
						+ "-All wide widget sizes can choose to not rotate note in Marker config\n\n"
					+ "Version 4.0\n"
						+ "-Added Audio Notes\n"
						+ "-Fixed Xoom issues\n"
						+ "-Added another tab to config for better organizing\n\n"
					+ "Version 3.9.1\n"
						+ "-Added alarm indicator icon to widget\n"
						+ "-Added thick/thin erase sizes\n"
						+ "-Support for Xoom, app no longer completely relies on external storage\n"
						+ "-Improved Text Note Backup\n"
						+ "-Added Email, Help, and Change Log buttons to bottom of General Config\n\n"
					+ "Version 3.9\n"
						+ "-Added Note Alarms\n"
						+ "-Added Rounded Corners to Edit Boards\n"
						+ "-Removed Title Bar in Edit\n"
						+ "-Added Icons to Config Buttons\n\n"
					+ "Version 3.8\n"
						+ "-Added Google's App Protection System\n"
						+ "-Change Border Thickness\n"
						+ "-Added Ability to Save Multiple Templates\n"
						+ "-Predefined Colors\n"
						+ "-Fixed 2x1 3x1 4x1 4x2 Marker note share\n"
						+ "-Decreased Voice to Text widget button\n\n"
					+ "Version 3.7\n"
						+ "-Added 1x1 1x2 2x1\n"
						+ "-Added 'Clear button to the Text menu\n"
						+ "-Deceased vertical padding for widgets\n"
						+ "-Added % indicator for transparency slider\n"
						+ "-Fixed border issue on newly added widgets\n\n"
					+ "Version 3.6.1\n"
						+ "-Changed app_name back to 'Whiteboard Pro'\n\n"
					+ "Version 3.6\n"
						+ "-2x3 widget size added\n"
						+ "-Fixed 'Problem Loading' in Landscape\n"
						+ "-Some borders made thinner by 1px (for consistency)\n"
						+ "-Changed app_name to 'Whiteboard Pro - Notes'\n\n"
					+ "Version 3.5\n"
						+ "-Change text font + style\n\n"
					+ "Version 3.4.1\n"
						+ "-Fixed Force Close in Marker Config landscape\n\n"
					+ "Version 3.4\n"
						+ "-Change border radius\n"
						+ "-1x4 widget size added\n"
						+ "-3x1 widget size added\n\n"
					+ "Version 3.3.2\n"
						+ "-Fixed Force Close on scroll issue\n\n"
					+ "Version 3.3.1\n"
						+ "-Support for xlarge screens\n\n"
					+ "Version 3.3\n"
						+ "-4x3 widget aize added\n"
						+ "-Minor border thickness improvements\n\n"
					+ "Version 3.2\n"
						+ "-Improved configuration\n"
						+ "-Save/Apply default board settings\n"
						+ "-Addressed scrolling issue with multiple widgets\n\n"
					+ "Version 3.1\n"
						+ "-5x5 Widget Size Added (Tablets)\n"
						+ "-Show/Hide Widgets from Widget Menu\n\n"
					+ "Version 3.0\n"
						+ "-2x4 Widget Size Added\n\n"
					+ "Version 2.9.1\n"
						+ "-Removed LVL\n\n"
					+ "Version 2.9\n"
						+ "-Share Notes\n\n"
					+ "Version 2.8\n"
						+ "-Menu Icons\n"
						+ "-Static Save Button\n"
						+ "-Removed French Locale\n"
						+ "-Added LVL Licensing\n\n"
					+ "Version 2.7\n"
						+ "-Fixed backup issue\n"
						+ "-Fixed close on rotate\n"
						+ "-Translations to German, Spanish, French, Japanese\n\n"
					+ "Version 2.6\n"
						+ "-Voice to Text note input\n\n"
					+ "Version 2.5\n"
						+ "-Three Text/Marker toggle locations\n"
						+ "-Current Config setting is indicated\n\n"
					+ "Version 2.4\n"
						+ "-Option for 4x2 widget notes to not rotate\n"
						+ "-Fixed issue where image board 2 affected image board 1\n\n"
					+ "Version 2.3\n"
						+ "-Use Personal Photo for Board\n\n"
					+ "Version 2.2\n"
						+ "-Board images hidden from Gallery\n\n"
					+ "Version 2.1\n"
						+ "-Left align text notes\n\n"
					+ "Version 2.0\n"
						+ "-Larger text sizes available\n\n"
					+ "Version 1.9\n"
						+ "-Undo option\n"
						+ "-Set edit only text color\n"
						+ "-Code cleaning\n\n"
					+ "Version 1.8\n"
						+ "-Previous package had download problem, fixed\n\n"
					+ "Version 1.7\n"
						+ "-Fixed scroll rotation error, works for every device\n\n"
					+ "Version 1.6\n"
						+ "-Fixed scroll from being killed by task killer\n"
						+ "-Text notes backup to sdcard\n"
						+ "-Improved board saving\n\n"
					+ "Version 1.5\n"
						+ "-Scrolling text notes\n"
						+ "-Fixed 'Erase'\n\n"
					+ "Version 1.4\n"
						+ "-Semi-Transparency\n"
						+ "-Specify Top Layer (text on marker OR marker on text)\n\n"
					+ "Version 1.3\n"
						+ "-Removed 'Close' button, simply use phone's back button\n"
						+ "-Faster saving\n"
						+ "-Improved toggle\n\n"
					+ "Version 1.2\n"
						+ "-Rounded corners (looks better)\n\n"
					+ "Version 1.1\n"
						+ "-Slight border improvement"
					);
			// The change log closes on back or on an outside touch.
			setCancelable(true);
			getDialog().setCanceledOnTouchOutside(true);	
			getDialog().setTitle(R.string.update_v);
			
			break;
			
		// The intro and update notices are static layouts; only their title and close behaviour
		// are set here.
		case PRO_DIALOG_ID:
			v = inflater.inflate(R.layout.pro_layout, container, false);
			
			setCancelable(true);
			getDialog().setCanceledOnTouchOutside(true);			
			getDialog().setTitle(R.string.intro_things_to_know);
			break;
		
		case UPDATE_DIALOG_ID:
			v = inflater.inflate(R.layout.update_layout, container, false);
			
			setCancelable(true);
			getDialog().setCanceledOnTouchOutside(true);			
			getDialog().setTitle(R.string.update_v);
			break;
			
		case LINK_PENDING_DIALOG_ID:
			// Reuses the change log layout only as a plain text holder, restyled to 16 sp light
			// gray with the pending description.
			v = inflater.inflate(R.layout.change_log_layout, container, false);
			
			TextView ptv = (TextView) v.findViewById(R.id.change_log_text);
			ptv.setText(getString(R.string.link_pending_desc));
			ptv.setTextSize(16);
			ptv.setTextColor(Color.LTGRAY);
			
			setCancelable(true);
			getDialog().setCanceledOnTouchOutside(true);	
			getDialog().setTitle(R.string.link_pending);
			break;
		
		case LINK_CONFIRMED_DIALOG_ID:
			// Same layout reuse as the pending notice, with the confirmed title and description.
			v = inflater.inflate(R.layout.change_log_layout, container, false);
			
			TextView ctv = (TextView) v.findViewById(R.id.change_log_text);
			ctv.setText(getString(R.string.link_confirmed_desc));
			ctv.setTextSize(16);
			ctv.setTextColor(Color.LTGRAY);
			
			setCancelable(true);
			getDialog().setCanceledOnTouchOutside(true);	
			getDialog().setTitle(R.string.link_confirmed);
			break;
			
		case TEXT_NAME_DIALOG_ID:
			// Renames the current text note through WE.getWTF(), so the host must be
			// WhiteboardEditTrans. The typed name is saved as is, even when empty, since this case
			// makes no check, unlike the audio and photo cases.
			v = inflater.inflate(R.layout.notename_layout, container, false);			
			getDialog().setTitle(R.string.rename);
			getDialog().setCanceledOnTouchOutside(true);
			
			final EditText tet = (EditText) v.findViewById(R.id.notename);
			tet.setSingleLine();
			tet.setText(WE.getWTF().getName());
			// Selecting all on focus lets typing replace the old name at once.
			tet.setSelectAllOnFocus(true);
			tet.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
	
			Button ts = (Button) v.findViewById(R.id.save);
			ts.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					WE.getWTF().setName(tet.getText().toString());
					// The keyboard is hidden using the field's window token, and only then is the
					// dialog dismissed.
					WhiteboardUtils.hideKeyboard(getActivity(), tet.getWindowToken());
					getDialog().dismiss();
				}
			});
			break;
			
		case MARKER_NAME_DIALOG_ID:
			// Same flow as the text rename, but on the marker note returned by WE.getWMF().
			v = inflater.inflate(R.layout.notename_layout, container, false);			
			getDialog().setTitle(R.string.rename);
			getDialog().setCanceledOnTouchOutside(true);
			
			final EditText met = (EditText) v.findViewById(R.id.notename);
			met.setSingleLine();
			met.setText(WE.getWMF().getName());
			met.setSelectAllOnFocus(true);
			met.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
	
			Button ms = (Button) v.findViewById(R.id.save);
			ms.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					WE.getWMF().setName(met.getText().toString());
					WhiteboardUtils.hideKeyboard(getActivity(), met.getWindowToken());
					getDialog().dismiss();
				}
			});
			break;
			
		case AUDIO_NAME_DIALOG_ID:
			// Renames the audio file named by "filename" in the record directory; the field starts
			// with the name getAudioName derives from that filename.
			v = inflater.inflate(R.layout.notename_layout, container, false);			
			getDialog().setTitle(R.string.rename);
			getDialog().setCanceledOnTouchOutside(true);
			
			final EditText aet = (EditText) v.findViewById(R.id.notename);
			aet.setSingleLine();
			
			aet.setText(WhiteboardRecordFragment.getAudioName(filename));
			aet.setSelectAllOnFocus(true);
			aet.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
	
			Button as = (Button) v.findViewById(R.id.save);
			as.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Square brackets are stripped before validation, so "[Memo]" becomes "Memo".
					// "[]" becomes empty, which shows the empty-name toast and keeps the dialog
					// open.
					String rename = aet.getText().toString().replace("[", "").replace("]", "");
					if (rename.length() == 0) {
						Toast.makeText(getActivity(), R.string.empty_name, Toast.LENGTH_SHORT).show();
					} else {
						File f = WhiteboardRecordFragment
							.setAudioName(new File(WhiteboardUtils.getRecordDir(),
								filename), rename);
						// setAudioName returns null on failure, and the dialog then stays open
						// with an invalid-characters hint. Only success dismisses it, and the list
						// refresh happens later in onDestroy, not here.
						if (f == null) {
							Toast.makeText(getActivity(), R.string.invalid_characters, Toast.LENGTH_SHORT).show();
						} else {
							WhiteboardUtils.hideKeyboard(getActivity(), aet.getWindowToken());
							getDialog().dismiss();
						}
					}
				}
			});
			break;
			
		case PHOTO_NAME_DIALOG_ID:
			// Mirrors the audio rename for an entry under getPhotoDir, using the photo name
			// helpers.
			v = inflater.inflate(R.layout.notename_layout, container, false);			
			getDialog().setTitle(R.string.rename);
			getDialog().setCanceledOnTouchOutside(true);
			
			final EditText pet = (EditText) v.findViewById(R.id.notename);
			pet.setSingleLine();
			
			pet.setText(WhiteboardPhotoFragment.getPhotoName(filename));
			pet.setSelectAllOnFocus(true);
			pet.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
	
			Button ps = (Button) v.findViewById(R.id.save);
			ps.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String rename = pet.getText().toString().replace("[", "").replace("]", "");
					if (rename.length() == 0) {
						Toast.makeText(getActivity(), R.string.empty_name, Toast.LENGTH_SHORT).show();
					} else {
						File f = WhiteboardPhotoFragment
							.setPhotoName(new File(WhiteboardUtils.getPhotoDir(),
								filename), rename);
						if (f == null) {
							Toast.makeText(getActivity(), R.string.invalid_characters, Toast.LENGTH_SHORT).show();
						} else {
							WhiteboardUtils.hideKeyboard(getActivity(), pet.getWindowToken());
							getDialog().dismiss();
						}
					}
				}
			});
			break;
			
		case PHOTO_TYPE_DIALOG_ID:
			
			// The picker is built entirely in code as three tappable rows in a vertical
			// LinearLayout wrapped in a ScrollView. Each row's click casts the host to
			// WhiteboardPhotoView.
			LinearLayout ll = new LinearLayout(getActivity());
			ll.setOrientation(LinearLayout.VERTICAL);
			
			TextView text = new TextView(getActivity());
			text.setText(R.string.text);
			text.setTextColor(Color.WHITE);
			text.setGravity(Gravity.CENTER);
			// Padding and drawable spacing are given in raw pixels, not density-scaled units.
			text.setPadding(50, 20, 50, 20);
			text.setCompoundDrawablePadding(10);
			
			text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.text_icon, 0, 0, 0);
			text.setBackgroundResource(R.drawable.big_button_selector);
			text.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Each row first dismisses this picker, then asks the host for another dialog
					// with its own negative code (-12, -13 or -14) and the same argument Bundle,
					// so "filename" and the other keys carry over.
					dismiss();
					((WhiteboardPhotoView) getActivity())
						.displayDialog(-12, getArguments());
				}
			});
			
			TextView marker = new TextView(getActivity());
			marker.setText(R.string.marker);
			marker.setTextColor(Color.WHITE);
			marker.setGravity(Gravity.CENTER);
			marker.setPadding(50, 20, 50, 20);
			marker.setCompoundDrawablePadding(10);
			
			marker.setCompoundDrawablesWithIntrinsicBounds(R.drawable.marker_icon, 0, 0, 0);
			marker.setBackgroundResource(R.drawable.big_button_selector);		
			marker.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
					((WhiteboardPhotoView) getActivity())
						.displayDialog(-13, getArguments());
				}
			});
			
			TextView audio = new TextView(getActivity());
			audio.setText(R.string.audio);
			audio.setTextColor(Color.WHITE);
			audio.setGravity(Gravity.CENTER);
			audio.setPadding(50, 20, 50, 20);
			audio.setCompoundDrawablePadding(10);
			
			audio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.audio_icon, 0, 0, 0);
			audio.setBackgroundResource(R.drawable.big_button_selector);
			audio.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
					((WhiteboardPhotoView) getActivity())
						.displayDialog(-14, getArguments());
				}
			});			
			
			
			ll.addView(text);
			ll.addView(marker);
			ll.addView(audio);
			
			ScrollView view = new ScrollView(getActivity());
			view.addView(ll);
			v = view;
			
			// The title is removed and the window width is forced to 300 pixels. getAttributes
			// returns WindowManager.LayoutParams, hence the cast back when applying them.
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
			ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
			params.width = 300;
			getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);			
			break;
		}
		
		return v;
	}
	
	/**
	 * Runs whenever the fragment is destroyed, after save or cancel alike, so the refreshes below
	 * happen even when nothing was renamed.
	 */
	public void onDestroy() {
		super.onDestroy();
		switch (code) {		
		case LVL_DIALOG_ID:			
			// Kills Activity if LVL fails
			getActivity().finish();
			break;
			
		case AUDIO_NAME_DIALOG_ID:
			// The "DIALOG" flag picks which host type to cast to; a missing flag reads as false
			// and selects WhiteboardEditTrans.
			if (getArguments().getBoolean("DIALOG")) {
				((DialogActivity) getActivity()).getWAF().updateList();
			} else {
				((WhiteboardEditTrans) getActivity()).getWAF().updateList();
			}
			break;
		case PHOTO_NAME_DIALOG_ID:
			((WhiteboardEditTrans) getActivity()).getWPF().populate();
			break;
		}
	}
}
