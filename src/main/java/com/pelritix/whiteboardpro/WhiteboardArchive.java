/*
 * Shows the notes archived as files in the archive directory as a list that can be filtered by
 * kind, previewed in a dialog, imported into the current board, or deleted. populate rebuilds the
 * shared list field from the directory, and list positions from clicks and the context menu index
 * into it, so every change to the files is followed by another populate call. On start, any text
 * and marker notes still archived as database rows are written out as files by a background task,
 * which refreshes the list when it finishes. importFile opens the database, writes rows or copies
 * files for the chosen kind, then closes it and sets RESULT_LOAD as the activity result.
 */
package com.pelritix.whiteboardpro;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class WhiteboardArchive extends ListActivity {
	/**
	 * The four values act as kind tags for rows. The first three match real file extensions, while
	 * PHOTO_EXT marks archive entries that are directories.
	 */
	public final static String TEXT_EXT = "txt";
	public final static String MARKER_EXT = "png";
	public final static String AUDIO_EXT = "wav";
	public final static String PHOTO_EXT = "photo";
	/**
	 * Request code for the add screen; any result coming back with it triggers a full refresh.
	 */
	static final int ARCHIVE_ADD_REQUEST_CODE = 1001;
	/**
	 * Set as the activity result after every import.
	 */
	static final int RESULT_LOAD = 1000;
	TextView tv;
	WhiteboardDb db;
	/**
	 * Read once from the launching intent. wid names new audio and photo copies and is passed to
	 * the link lookup; wid_use owns imported text and marker rows and appears in marker file
	 * names; wsize picks the marker scaling; boardColor backs the marker previews.
	 */
	private int wid, wid_use, wsize, boardColor;
	/**
	 * Replaced on each populate call, so a position is only valid against the adapter built from
	 * the same list.
	 */
	private List<ArchiveRow> list;
	private final int IMPORT_MENU_ID = 0;
	private final int DELETE_MENU_ID = 1;
	private LinearLayout filter;
	private ImageView filter_button;
	/**
	 * True while the close animation runs, so repeated closeFilter calls don't restart it before
	 * the panel is hidden.
	 */
	private boolean isAnimating;
	private TextView all, text, marker, audio, photo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.archive_layout);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The intent must carry extras; a missing widget id falls back to INVALID_APPWIDGET_ID,
		// and the other three fall back to 0.
		wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		wid_use = extras.getInt("com.pelritix.whiteboardpro.wid_use");
		wsize = extras.getInt("com.pelritix.whiteboardpro.wsize");
		boardColor = extras.getInt("com.pelritix.whiteboardpro.boardColor");
		db = new WhiteboardDb(this);

		tv = (TextView) findViewById(R.id.archive_empty);	
		
		filter = (LinearLayout) findViewById(R.id.archive_filter_container);
		filter_button = (ImageView) findViewById(R.id.archive_filter);
		filter_button.setFocusable(true);
		filter_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The filter button toggles the panel: it closes the panel when it is visible and
				// opens it otherwise.
				if (filter.isShown()) {
					closeFilter();
				} else {
					showFilter();
				}
			}
		});
		
		// Any touch on the list closes the filter panel; returning false leaves the touch to the
		// list, so scrolling and clicks still work.
		getListView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				closeFilter();
				return false;
			}
		});
		
		all = (TextView) findViewById(R.id.archive_filter_all);
		all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				populate(null);
			}
		});
		
		text = (TextView) findViewById(R.id.archive_filter_text);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				populate(TEXT_EXT);
			}
		});
		
		marker = (TextView) findViewById(R.id.archive_filter_marker);
		marker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				populate(MARKER_EXT);
			}
		});
		
		audio = (TextView) findViewById(R.id.archive_filter_audio);
		audio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				populate(AUDIO_EXT);
			}
		});
		
		audio = (TextView) findViewById(R.id.archive_filter_audio);
		audio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				populate(AUDIO_EXT);
			}
		});
		
		photo = (TextView) findViewById(R.id.archive_filter_photo);
		photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				populate(PHOTO_EXT);
			}
		});
		
		// The add screen is started for a result so that onActivityResult can reload the list
		// afterwards.
		findViewById(R.id.archive_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(WhiteboardArchive.this, WhiteboardArchiveAdd.class);
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
				i.putExtra("com.pelritix.whiteboardpro.boardColor", boardColor);
				startActivityForResult(i, ARCHIVE_ADD_REQUEST_CODE);
			}
		});

		// The list is shown from the files on disk first; the conversion below refreshes it again
		// once the legacy rows have been written out.
		populate(null);

		// Counts the legacy database rows only to decide whether the conversion is needed; both
		// cursors and the database are closed again before it starts.
		db.open();
		Cursor cat = db.fetchAllArchiveText();
		Cursor cam = db.fetchAllArchiveMarker();
		int text = cat.getCount();
		int marker = cam.getCount();
		cat.close();
		cam.close();
		db.close();

		if (text > 0 || marker > 0) {
			oldArchive();
		}
	}

	/**
	 * Moves archived text and marker rows from the database into files, then deletes the rows. The
	 * rows of a kind are kept if any of its files cannot be written.
	 */
	private void oldArchive() {
		// The database is opened in onPreExecute on the UI thread, used by doInBackground, and
		// closed in onPostExecute, so it stays open for the whole task. The dialog cannot be
		// cancelled, which keeps the user on this screen until the task ends.
		new AsyncTask<Object, Integer, Object>() {
			final ProgressDialog mDialog = new ProgressDialog(WhiteboardArchive.this);
			int total;

			@Override
			protected void onPreExecute() {
				db.open();
				mDialog.setMax(100);
				mDialog.setMessage("Converting previously archived notes..");
				mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mDialog.setProgress(0);
				mDialog.setCancelable(false);
				mDialog.show();
			}

			@Override
			protected Object doInBackground(Object... params) {
				Cursor cat = db.fetchAllArchiveText();
				Cursor cam = db.fetchAllArchiveMarker();
				int text = cat.getCount();
				int marker = cam.getCount();
				// The counts are read again here, and total is the denominator for progress. Text
				// rows take steps 1..text and marker rows take text+1..total.
				total = text + marker;
				cat.moveToFirst();
				boolean textOk = true;
				int i = 0;
				while (!cat.isAfterLast()) {
					// Files are numbered by row order. When a name is taken, a suffix starting at
					// 2 is added, e.g. the first row becomes "Archived Text Note 1(2).txt" if
					// "Archived Text Note 1.txt" already exists.
					String name = "Archived Text Note " + (i + 1) + "." + TEXT_EXT;
					File file = new File(WhiteboardUtils.getArchiveDir(), name);
					int j = 2;
					while (file.exists()) {
						name = "Archived Text Note " + (i + 1) + "(" + j + ")." + TEXT_EXT;
						file = new File(WhiteboardUtils.getArchiveDir(), name);
						j++;
					}
					try {
						FileWriter f = new FileWriter(file);
						f.write(cat.getString(cat.getColumnIndexOrThrow("body")));
						f.flush();
						f.close();
					} catch (IOException e) {
						// One failed write is enough to keep all text rows in the database, so
						// nothing of that kind is lost.
						textOk = false;
						e.printStackTrace();
					}
					cat.moveToNext();
					publishProgress(i + 1);
					i++;
				}
				cat.close();
				cam.moveToFirst();
				boolean markerOk = true;
				i = 0;
				while (!cam.isAfterLast()) {
					// The stored bytes are decoded to a bitmap and written again as PNG; PNG is
					// lossless, so the quality argument of 100 has no effect.
					byte[] blob = cam.getBlob(cam.getColumnIndexOrThrow("mblob"));
					try {
						String name = "Archived Marker Note " + (i + 1) + "." + MARKER_EXT;
						File file = new File(WhiteboardUtils.getArchiveDir(), name);
						int j = 2;
						while (file.exists()) {
							name = "Archived Marker Note " + (i + 1) + "(" + j + ")." + MARKER_EXT;
							file = new File(WhiteboardUtils.getArchiveDir(), name);
							j++;
						}
						FileOutputStream eos = new FileOutputStream(file);
						if (eos != null) {
							BitmapFactory.decodeByteArray(blob, 0, blob.length).compress(Bitmap.CompressFormat.PNG, 100,
									eos);
							eos.close();
						}
					} catch (IOException e) {
						// Only an IOException keeps the marker rows; any other exception is just
						// logged.
						markerOk = false;
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					cam.moveToNext();
					// Marker progress continues after the text rows, e.g. with 3 text and 2 marker
					// rows the last marker publishes 2 + 3 = 5 of 5.
					publishProgress(i + 1 + text);
					i++;
				}
				cam.close();
				// Deletion is decided per kind: a failed text file does not stop the marker rows
				// from being removed, and the reverse is also true.
				if (textOk) {
					db.deleteAllArchiveText();
				}
				if (markerOk) {
					db.deleteAllArchiveMarker();
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
				// Converts a step count to a percentage of the dialog's 100 maximum, e.g. step 2
				// of 5 gives (int) 40.0 = 40.
				int percent = (int) (100.0 * progress[0] / total);
				mDialog.setProgress(percent);
			}

			@Override
			protected void onPostExecute(Object object) {
				db.close();
				mDialog.dismiss();
				populate(null);
			}
		}.execute();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		displayDialog(position);
	}

	/**
	 * A null filter lists every entry; otherwise only rows whose kind tag equals the filter
	 * exactly are kept. Directories become photo rows, ".wav" files take their display name from
	 * getAudioName, and other files are split at the last dot into name and extension. The
	 * empty-list text is hidden first and shown again only when no row passes the filter.
	 */
	private void populate(String filter) {
		tv.setVisibility(View.GONE);
		boolean empty = true;
		list = new ArrayList<ArchiveRow>();
		File[] files = WhiteboardUtils.getArchiveDir().listFiles();
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			String filename = f.getName();
			String name = "", ext = "";
			if (f.isDirectory()) {
				name = WhiteboardPhotoFragment.getPhotoName(filename);
				ext = PHOTO_EXT;
			} else if (filename.endsWith("." + AUDIO_EXT)) {
				name = WhiteboardRecordFragment.getAudioName(filename);
				ext = filename.substring(filename.lastIndexOf(".") + 1, filename.length());
			} else {
				name = filename.substring(0, filename.lastIndexOf("."));
				ext = filename.substring(filename.lastIndexOf(".") + 1, filename.length());
			}
			ArchiveRow row = new ArchiveRow(wid, name, ext, f, boardColor);
			// Every entry is turned into a row, but only matching rows are added; empty tracks
			// whether anything was added.
			if (filter == null || filter.equals(ext)) {
				list.add(row);
				empty = false;
			}
		}
		ArchiveAdapter adapter = new ArchiveAdapter(this, list);
		setListAdapter(adapter);
		// The context menu is registered on the list view each time it is rebuilt.
		registerForContextMenu(getListView());
		if (empty) {
			tv.setVisibility(View.VISIBLE);
		}
		// Closing the panel and highlighting the active filter happen after every rebuild,
		// including those started by deletes and imports.
		closeFilter();
		setFilterSelect(filter);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Item ids are IMPORT_MENU_ID and DELETE_MENU_ID, which onContextItemSelected compares
		// against.
		menu.setHeaderTitle("Options");
		menu.add(0, IMPORT_MENU_ID, 0, "Import to Board");
		menu.add(0, DELETE_MENU_ID, 0, R.string.delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The long-pressed position indexes the current list, the same way a plain click does.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int menuItemIndex = item.getItemId();
		if (menuItemIndex == IMPORT_MENU_ID) {
			importFile(info.position);
		} else if (menuItemIndex == DELETE_MENU_ID) {
			// Photo entries are directories and are removed through the photo helper, while every
			// other kind is a single file deleted directly.
			if (list.get(info.position).getExt().equals(PHOTO_EXT)) {
				WhiteboardPhotoFragment.deletePhotoDir(list.get(info.position).getFile());
			} else {
				list.get(info.position).getFile().delete();
			}
			populate(null);
		}
		return true;
	}

	private void importFile(int x) {
		ArchiveRow row = list.get(x);
		db.open();
		if (row.getExt().equals(TEXT_EXT)) {
			// Creates the text row under wid_use, using the file name as its title, then fills in
			// the body read from the file along with the current time.
			int tid = (int) db.createText(wid_use, 0, row.getName());
			db.updateTextNote(tid, WhiteboardUtils.getTextFromFile(row.getFile()), System.currentTimeMillis());
		} else if (row.getExt().equals(MARKER_EXT)) {
			int mid = (int) db.createMarker(wid_use, row.getName());
			// If the file can't be decoded, b stays null: an empty byte array is stored and
			// saveMarkerWidget writes nothing.
			Bitmap b = BitmapFactory.decodeFile(row.getFile().getPath());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if (b != null) {
				b.compress(Bitmap.CompressFormat.PNG, 100, baos);
			}
			byte[] ba = baos.toByteArray();
			db.updateMarkerBlob(mid, ba, System.currentTimeMillis());
			saveMarkerWidget(b, mid);
		} else if (row.getExt().equals(AUDIO_EXT)) {
			String name = row.getFile().getName();
			// Rebuilds the recording name for this widget. It keeps everything through the first
			// "]", then the text after it up to and including the first "W", inserts wid, and
			// appends everything from the first "T" after "]". For example, "[Memo]W12T1000.wav"
			// with wid 7 becomes "[Memo]W7T1000.wav".
			String sub = name.substring(name.indexOf("]") + 1, name.length());
			String start = sub.substring(0, sub.indexOf("W") + 1);
			String end = sub.substring(sub.indexOf("T"), sub.length());
			String output = name.substring(0, name.indexOf("]") + 1) + start + wid + end;
			try {
				FileUtils.copyFile(row.getFile(), new File(WhiteboardUtils.getRecordDir(), output));
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (row.getExt().equals(PHOTO_EXT)) {
			String filename = row.getFile().getName();
			// The photo's name is the text between the first "[" and the first "]" of the
			// directory name.
			String name = filename.substring(filename.indexOf("[") + 1, filename.indexOf("]"));
			// A new photo directory is created for this widget and renamed with the archived name
			// before the whole archived directory is copied into it.
			File file = WhiteboardPhotoFragment.getNewFile(this, wid);
			file = WhiteboardPhotoFragment.setPhotoName(file, name);
			try {
				FileUtils.copyDirectory(row.getFile(), file);

				File[] dir = file.listFiles();
				for (int i = 0; i < dir.length; i++) {
					String note = dir[i].getName();
					// Files whose names contain "photo" are left as copied. Every other file is a
					// note named "X-Y.ext", where X and Y give its position, e.g. "25-60.txt"
					// gives percX 25 and percY 60; a name that fails to parse keeps 0 for both
					// values.
					if (!note.contains(PHOTO_EXT)) {
						int index = note.indexOf("-");
						int percX = 0;
						int percY = 0;
						try {
							percX = Integer.parseInt(note.substring(0, index));
							percY = Integer.parseInt(note.substring(index + 1, note.indexOf(".")));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						// Each note gets its own photo row, and the returned id is used to attach
						// the note's content to it.
						int id = (int) db.createPhoto(wid, WhiteboardPhotoFragment.getPhotoId(file.getName()), percX,
								percY);
						// Lines are joined without separators, so line breaks in the note are
						// dropped. The copied file is deleted once its text is stored in the
						// database.
						if (note.endsWith(".txt")) {
							String output = "", str;
							FileInputStream fstream = new FileInputStream(new File(file, note));
							DataInputStream in = new DataInputStream(fstream);
							BufferedReader br = new BufferedReader(new InputStreamReader(in));
							while ((str = br.readLine()) != null) {
								output += str;
							}
							in.close();
							db.updatePhotoText(id, output);
							dir[i].delete();
						} else if (note.endsWith(".png")) {
							Bitmap b = BitmapFactory.decodeFile(new File(file, note).getAbsolutePath());
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							b.compress(Bitmap.CompressFormat.PNG, 100, baos);
							db.updatePhotoMarker(id, baos.toByteArray());
							dir[i].delete();
						} else if (note.endsWith(".wav")) {
							note.replace(".wav", "");
							File f = new File(file, id + ".wav");
							db.updatePhotoAudio(id, f.getName());
							dir[i].renameTo(f);
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		db.close();
		// The result is set without finishing, so the user can import more entries before leaving.
		setResult(RESULT_LOAD);
		Toast.makeText(this, R.string.imported, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds the preview for entry x, with Import as the positive button and Delete as the
	 * negative one. The content inside the scroll view depends on the entry's kind.
	 */
	private void displayDialog(final int x) {
		AlertDialog.Builder tBuilder = new AlertDialog.Builder(this).setCancelable(true).setPositiveButton(
				R.string.import_to_board, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						importFile(x);
					}
				}).setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (list.get(x).getExt().equals(PHOTO_EXT)) {
					WhiteboardPhotoFragment.deletePhotoDir(list.get(x).getFile());
				} else {
					list.get(x).getFile().delete();
				}
				populate(null);
			}
		});

		ScrollView sv = new ScrollView(this);
		LinearLayout ll = new LinearLayout(this);

		LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		ll.setOrientation(LinearLayout.VERTICAL);
		if (list.get(x).getExt().equals(TEXT_EXT)) {
			TextView tv = new TextView(this);
			tv.setPadding(10, 10, 10, 10);
			tv.setTextColor(Color.WHITE);
			tv.setText(WhiteboardUtils.getTextFromFile(list.get(x).getFile()));
			ll.addView(tv);
		} else if (list.get(x).getExt().equals(MARKER_EXT)) {
			ImageView iv = new ImageView(this);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Decoding at a sample size of 2 halves each dimension, e.g. a 1280x800 file loads as
			// 640x400.
			opts.inSampleSize = 2;
			Bitmap b = BitmapFactory.decodeFile(list.get(x).getFile().getPath(), opts);
			Matrix m = new Matrix();
			// Portrait bitmaps are rotated by -90 degrees so the preview is always wider than it
			// is tall.
			if (b.getHeight() > b.getWidth()) {
				m.preRotate(-90);
			}
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
			iv.setImageBitmap(b);
			iv.setBackgroundColor(boardColor);
			ll.addView(iv);
		} else if (list.get(x).getExt().equals(AUDIO_EXT)) {
			TextView tv = new TextView(this);
			tv.setTextColor(Color.WHITE);
			tv.setText(WhiteboardRecordFragment.getAudioName(list.get(x).getFile().getName()));
			ll.addView(tv, flp);

			// The player is prepared before the dialog shows. Play and stop swap visibility, and
			// stop resets the player and prepares it again so that play works the next time.
			final MediaPlayer mp = new MediaPlayer();
			final ImageButton play = new ImageButton(this);
			final ImageButton stop = new ImageButton(this);
			play.setVisibility(View.VISIBLE);
			stop.setVisibility(View.GONE);

			setupMediaPlayer(mp, play, stop, list.get(x).getFile());

			play.setImageResource(R.drawable.button_play);
			play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					play.setVisibility(View.GONE);
					stop.setVisibility(View.VISIBLE);
					mp.start();
				}
			});

			stop.setImageResource(R.drawable.button_stop);
			stop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					play.setVisibility(View.VISIBLE);
					stop.setVisibility(View.GONE);
					mp.stop();
					mp.reset();
					setupMediaPlayer(mp, play, stop, list.get(x).getFile());
				}
			});

			wlp.gravity = Gravity.CENTER;
			wlp.setMargins(0, 10, 0, 0);
			ll.addView(play, wlp);
			ll.addView(stop, wlp);
		} else if (list.get(x).getExt().equals(PHOTO_EXT)) {
			FrameLayout fl = new FrameLayout(this);
			ImageView iv1 = new ImageView(this);
			// The FrameLayout stacks the saved photo image with the points image from the photo
			// helper, and the image added later is drawn on top.
			iv1.setImageURI(Uri.fromFile(new File(list.get(x).getFile(), "photo_widget.jpeg")));
			fl.addView(iv1);
			ImageView iv2 = new ImageView(this);
			iv2.setImageURI(Uri.fromFile(WhiteboardPhotoFragment.getPhotoWidgetPoints(list.get(x).getFile())));
			fl.addView(iv2);
			ll.addView(fl);
		}

		flp.gravity = Gravity.CENTER;
		ll.setLayoutParams(flp);
		ll.setPadding(20, 20, 20, 20);
		sv.addView(ll);
		tBuilder.setView(sv);

		AlertDialog tDialog = tBuilder.create();
		tDialog.show();
	}

	/**
	 * Prepares the player synchronously from the file. Errors are logged and leave it unprepared.
	 * The completion listener restores the play button, then resets the player and prepares it
	 * again so it can be played once more.
	 */
	private void setupMediaPlayer(final MediaPlayer mp, final ImageButton play, final ImageButton stop, final File f) {
		try {
			mp.setDataSource(f.getAbsolutePath());
			mp.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				play.setVisibility(View.VISIBLE);
				stop.setVisibility(View.GONE);
				mp.reset();
				setupMediaPlayer(mp, play, stop, f);
			}
		});
	}

	/**
	 * Touches that reach the activity outside the list also close the filter panel.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		closeFilter();
		return super.onTouchEvent(event);
	}

	/**
	 * Makes the panel visible first and then plays the slide-in animation; it does nothing if the
	 * panel is already shown.
	 */
	private void showFilter() {
		if (!filter.isShown()) {
			filter.setVisibility(View.VISIBLE);
			Animation a = AnimationUtils.loadAnimation(this, R.anim.menu_in);
			filter.startAnimation(a);
		}
	}

	/**
	 * The panel stays visible while the slide-out animation runs and is only set to GONE in
	 * onAnimationEnd, after the animation is cleared.
	 */
	private void closeFilter() {
		if (filter.isShown() && isAnimating == false) {
			Animation a = AnimationUtils.loadAnimation(this, R.anim.menu_out);
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					isAnimating = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					isAnimating = false;
					filter.clearAnimation();
					filter.setVisibility(View.GONE);
				}
			});
			filter.startAnimation(a);
		}
	}

	/**
	 * All five entries are reset to deselected, and then the one matching f is marked; a value
	 * that matches none of the tags leaves all five deselected.
	 */
	private void setFilterSelect(String f) {
		all.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_deselected, 0, 0, 0);
		text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_deselected, 0, 0, 0);
		marker.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_deselected, 0, 0, 0);
		audio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_deselected, 0, 0, 0);
		photo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_deselected, 0, 0, 0);
		if (f == null) {
			all.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_selected, 0, 0, 0);
		} else if (f.equals(TEXT_EXT)) {
			text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_selected, 0, 0, 0);
		} else if (f.equals(MARKER_EXT)) {
			marker.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_selected, 0, 0, 0);
		} else if (f.equals(AUDIO_EXT)) {
			audio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_selected, 0, 0, 0);
		} else if (f.equals(PHOTO_EXT)) {
			photo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_selected, 0, 0, 0);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The list is refreshed for any result code, including cancellation.
		if (requestCode == ARCHIVE_ADD_REQUEST_CODE) {
			populate(null);			
		}
	}

	/**
	 * Scales the marker bitmap to fit the widget and writes it as
	 * "Marker-<wid_use>-<mid>-<time>.png" to the external directory, adding an internal copy when
	 * getExternalState returns false. The name is then stored as the marker's path. A null bitmap
	 * leaves the row unchanged.
	 */
	public void saveMarkerWidget(Bitmap b, int mid) {
		if (b != null) {
			// Determine the final scaling ratio with respect to screen size and aspect ratio
			SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
			// The reference size comes from the stored Width and Height preferences, and both
			// default to 0 when they are unset.
			int w = settings.getInt("Width", 0);
			int h = settings.getInt("Height", 0);
			int tempW = w;
			int tempH = h;
			int multiplier = 1;
			if (WhiteboardUtils.isXLargeScreen(this)) {
				multiplier = 2;
			}
			// 4x4 and 5x5 widgets on normal screens keep the original size
			if ((wsize != 44 && wsize != 55 || multiplier == 2) && WhiteboardUtils.getLinkWID(this, wid) == -1) {
				float newW = 0, newH = 0;
				// Each wsize maps to a fraction of the reference size, using integer division. For
				// example, wsize 12 with 800x480 gives 200x240, so the scales are 0.25 and 0.5, or
				// 0.125 and 0.25 on an extra-large screen.
				if (wsize == 11) {
					newW = tempW / 4;
					newH = tempH / 4;
				} else if (wsize == 12) {
					newW = tempW / 4;
					newH = tempH / 2;
				} else if (wsize == 14) {
					newW = tempW / 4;
					newH = tempH;
				} else if (wsize == 21) {
					newW = tempW / 2;
					newH = tempH / 2;
				} else if (wsize == 22) {
					newW = tempW / 2;
					newH = tempH / 2;
				} else if (wsize == 23) {
					newW = tempW / 2;
					newH = (tempH * 3) / 4;
				} else if (wsize == 24) {
					newW = tempW / 2;
					newH = tempH;
				} else if (wsize == 31) {
					newW = tempW / 2;
					newH = (tempH * 3) / 4;
				} else if (wsize == 32) {
					newW = tempW / 2;
					newH = (tempH * 3) / 4;
				} else if (wsize == 33) {
					newW = tempW / 2;
					newH = (tempH * 3) / 4;
				} else if (wsize == 41) {
					newW = tempW / 2;
					newH = tempH;
				} else if (wsize == 42) {
					// Both sides are multiplied by width/height, e.g. 800x480 gives a factor of
					// about 1.667, which enlarges the bitmap by that factor in both directions.
					float scaleFactor = (float) tempW / (float) tempH;
					newW = tempW * scaleFactor;
					newH = tempH * scaleFactor;
				} else if (wsize == 43) {
					newW = tempW;
					newH = (tempH * 3) / 4;
				} else {
					newW = tempW;
					newH = tempH;
				}
				float scaleWidth = (float) (((newW / tempW) / (float) (multiplier)));
				float scaleHeight = (float) (((newH / tempH) / (float) (multiplier)));
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
				tempW = (int) newW;
				tempH = (int) newH;
			} else if (WhiteboardUtils.getLinkWID(this, wid) > -1) {
				// Linked widgets are sized to 3/4 of the reference and then divided by the
				// multiplier, e.g. a width of 800 gives 600, or 300 on an extra-large screen.
				tempW = ((tempW * 3) / 4) / multiplier;
				tempH = ((tempH * 3) / 4) / multiplier;
				b = Bitmap.createScaledBitmap(b, tempW, tempH, true);
			}
			String file = "Marker-" + wid_use + "-" + mid + "-" + System.currentTimeMillis() + ".png";
			try {
				// Write failures are only logged, and the database path below is updated whether
				// or not the write succeeded.
				FileOutputStream eos = new FileOutputStream(new File(WhiteboardUtils.getExternalDir(), file));
				if (eos != null) {
					b.compress(Bitmap.CompressFormat.PNG, 100, eos);
					eos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!WhiteboardUtils.getExternalState()) {
				try {
					FileOutputStream ios = openFileOutput(file, Context.MODE_WORLD_READABLE);
					b.compress(Bitmap.CompressFormat.PNG, 100, ios);
					ios.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			db.updateMarkerPath(mid, file);
		}
	}
}
