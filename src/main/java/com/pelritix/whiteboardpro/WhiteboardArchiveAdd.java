/*
 * Lets the user pick items that belong to one widget board and copy them into the archive
 * directory as plain files. populate gathers text notes and markers from WhiteboardDb, and audio
 * files and photo folders from disk, into one row list. Each row is tagged with a type code from 0
 * to 3. The export button reads which rows are checked and hands the work to ProgressTask, which
 * writes each chosen row off the UI thread, reports progress to a dialog and closes the activity
 * when done. The row list, the selected flags and the database helper are shared between the
 * activity and the task.
 */
package com.pelritix.whiteboardpro;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class WhiteboardArchiveAdd extends ListActivity {

	private WhiteboardDb db;
	private ItemListAdapterArchive adapter;
	private List<ArchiveAddRow> data;
	/**
	 * wid chooses whose notes, markers, audio and photos are listed; boardColor is handed to
	 * marker rows and defaults to opaque white when the extra is missing.
	 */
	private int wid, boardColor;
	/**
	 * One flag per row of data, at the same indices; export overwrites it from the list view's
	 * checked positions before the task reads it.
	 */
	private boolean[] selected;
	private ListView listView;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share_layout);
        
        // The layout carries an SMS share control, which this screen hides.
        findViewById(R.id.share_sms).setVisibility(View.GONE);
        
        db = new WhiteboardDb(this);
        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
		wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		boardColor = extras.getInt("com.pelritix.whiteboardpro.boardColor", 0xFFFFFFFF);
		
		listView = getListView();
		listView.setItemsCanFocus(false);
		// Multiple choice lets the list view track checked rows itself, and export reads those
		// positions.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		Button export = (Button)findViewById(R.id.share_button);
		export.setVisibility(View.VISIBLE);
		export.setText(R.string.add_to_archive);
		export.setCompoundDrawablesWithIntrinsicBounds(R.drawable.archive_export_dark, 0, 0, 0);
		export.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			export();
    		}
    	});
		
		populate();
	}
    
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		selected[position] = !selected[position];
	}
    
    /**
     * Rows are added in a fixed order: text notes, then markers, then audio files, then photo
     * folders. Positions in data match positions in selected and in the adapter. Each cursor loop
     * starts with moveToFirst and stops at isAfterLast, so an empty result adds no rows.
     */
    private void populate(){
    	data = new ArrayList<ArchiveAddRow>();
    	db.open();
    	
    	Cursor ct = db.fetchAllText(wid);
		ct.moveToFirst();
		while(!ct.isAfterLast()) {
			String name = ct.getString(ct.getColumnIndexOrThrow("name"));
			// An empty name falls back to a generic label so the row still shows a title.
			if(name.length() == 0)
				name = getString(R.string.text);
			String note = ct.getString(ct.getColumnIndexOrThrow("body"));
			// Type 0 rows carry the note body, which export writes out as a .txt file.
			ArchiveAddRow row = new ArchiveAddRow(true, 0, name, 0);
			row.setNote(note);
			data.add(row);
			ct.moveToNext();
		}
		ct.close();
    	
    	Cursor cm = db.fetchAllMarker(wid);
		cm.moveToFirst();
		while(!cm.isAfterLast()) {
			String name = cm.getString(cm.getColumnIndexOrThrow("name"));
			if(name.length() == 0)
				name = getString(R.string.marker);
			String mpath = cm.getString(cm.getColumnIndexOrThrow("mpath"));
			byte[] mblob = cm.getBlob(cm.getColumnIndexOrThrow("mblob"));
			// Type 1 rows keep both the path and the image bytes; export decodes only the bytes.
			ArchiveAddRow row = new ArchiveAddRow(true, 1, name, boardColor);
			row.setPath(mpath);
			row.setBlob(mblob);
			data.add(row);
			cm.moveToNext();
		}
		cm.close();
    	
		File[] audio = WhiteboardRecordFragment.getAudioFiles(wid);
		for(int i=0; i<audio.length; i++) {
			// Type 2 rows point at the audio file itself, which export copies as is.
			ArchiveAddRow row = new ArchiveAddRow(true, 2, WhiteboardRecordFragment.getAudioName(audio[i].getName()), 0);
			row.setFile(audio[i]);
			data.add(row);
		}
		
		File[] photo = WhiteboardPhotoFragment.getPhotoDirs(wid);
		for (int i=0; i<photo.length; i++){
			// Type 3 rows point at a photo folder, which export copies whole and then fills with
			// one file per photo point.
			ArchiveAddRow row = new ArchiveAddRow(true, 3, WhiteboardPhotoFragment.getPhotoName(photo[i].getName()), 0);
			row.setFile(photo[i]);
			data.add(row);
		}
		db.close();
		
		// Sized after all four sources are added, so every row has a flag.
		selected = new boolean[data.size()];
		adapter = new ItemListAdapterArchive(this, data);
	 	setListAdapter(adapter);
    }
    
    private void export(){
    	// check for checked items
        SparseBooleanArray checked = listView.getCheckedItemPositions();
    	
        // indexOfValue(true) is negative when no position is checked, including when the array
        // holds only false entries for rows that were unchecked again.
        if(checked.indexOfValue(true) < 0)
        	Toast.makeText(this, R.string.none_selected, Toast.LENGTH_SHORT).show();
        else {
            // Copies the checked state into selected by index; positions absent from the array
            // read as false.
            for(int i=0; i<selected.length; i++)
            	selected[i] = checked.get(i);
            ProgressTask pt = new ProgressTask();
            pt.execute((Bundle)null);
        }
    }
    
    ProgressDialog progress;

	class ProgressTask extends AsyncTask<Bundle, Integer, String> {
		
		@Override
        protected String doInBackground(Bundle...params) {
			// The database is opened again here because populate closed it; type 3 rows need it to
			// look up photo points.
			db.open();
			ArrayList<Integer> list = new ArrayList<Integer>();

			for(int i=0; i<selected.length; i++)
				if(selected[i])
					list.add(i);
			
			final int TOTAL = list.size();
			// i counts only chosen rows, so progress is measured against the number selected
			// rather than the whole list.
			for(int i=0; i<TOTAL; i++) {
				ArchiveAddRow row = data.get(list.get(i));
				if(row.getType() == 0) {
					String name = row.getName()+".txt";
					File file = new File(WhiteboardUtils.getArchiveDir(), name);
					
					// if export file exists, keep adding numbers until a non-existing file is found
    				int j = 2;
    				while(file.exists()) {
    					name = row.getName()+"("+j+").txt";
    					file = new File(WhiteboardUtils.getArchiveDir(), name);
    					j++;
    				}
					
					FileWriter f;
					try {
						f = new FileWriter(file);
						f.write(row.getNote());
						f.flush();
						f.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				else if(row.getType() == 1) {
					FileOutputStream eos;
					
					try{
						String name = row.getName()+".png";
						File file = new File(WhiteboardUtils.getArchiveDir(), name);

						// if export file exists, keep adding numbers until a non-existing file is found
	    				int j = 2;
	    				while(file.exists()) {
	    					name = row.getName()+"("+j+").png";
	    					file = new File(WhiteboardUtils.getArchiveDir(), name);
	    					j++;
	    				}
						
						eos = new FileOutputStream(file);
						if (eos != null) {
							// The marker image is held as encoded bytes in the row; it is decoded
							// and re-encoded as PNG, a lossless format, so the quality value of
							// 100 has no effect.
							Bitmap b = BitmapFactory.decodeByteArray(row.getBlob(), 0, row.getBlob().length);
							b.compress(CompressFormat.PNG, 100, eos);
							eos.close();
						}
					} catch(Exception e){
						e.printStackTrace();
					}
				}
				else if(row.getType() == 2) {
					try {
						// Audio keeps its own file name, without the numbered suffix that text and
						// marker exports use.
						FileUtils.copyFileToDirectory(row.getFile(), WhiteboardUtils.getArchiveDir());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				else if(row.getType() == 3) {
					try {
						// The copied folder keeps the source folder's name, and that name also
						// yields the photo id used to look up its points.
						File dest = new File(WhiteboardUtils.getArchiveDir(), row.getFile().getName());
						FileUtils.copyDirectory(row.getFile(), dest);
						
						// rename to original locations and extensions
						Cursor c = db.fetchPhotoPoints(WhiteboardPhotoFragment.getPhotoId(dest.getName()));
	        			// Each photo point row becomes one file in the copied folder, named from
	        			// its position percentages; for example, percentX 30 and percentY 75 give
	        			// 30-75.
	        			c.moveToFirst();
	        			while(!c.isAfterLast()){
	        				String note = c.getString(c.getColumnIndexOrThrow("mpath"));
	        				byte[] blob = c.getBlob(c.getColumnIndexOrThrow("mblob"));
	        				String audio = c.getString(c.getColumnIndexOrThrow("name"));
	        				
	        				int percX = c.getInt(c.getColumnIndexOrThrow("percentX"));
	            			int percY = c.getInt(c.getColumnIndexOrThrow("percentY"));
	            			String filename = percX + "-" + percY;
	            			
	            			// rename audio files
	            			if(audio.length() > 0) {
	            				// A point with a non-empty name column refers to an audio file
	            				// already inside the folder, which is renamed to the position name
	            				// with a .wav ending.
	            				new File(dest,audio).renameTo(new File(dest,filename+".wav"));
	            			}
	            			// save markers
	            			else if(blob.length > 0) {
	            				// With no audio name, a non-empty blob means the point is a
	            				// marker, written out as a PNG.
	            				FileOutputStream eos;
	            				try {
									Bitmap b = BitmapFactory.decodeByteArray(blob, 0, blob.length);
									eos = new FileOutputStream(new File(dest, filename+".png"));
									if (eos != null) {
										b.compress(CompressFormat.PNG, 100, eos);
										eos.close();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
	            			}
	            			// save notes
	            			else {
	            				// Otherwise the mpath column is written out as the point's note
	            				// text.
	            				try {
									FileWriter f = new FileWriter(new File(dest, filename+".txt"));
									f.write(note);
									f.flush();
									f.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
	            			}
	        				
	        				c.moveToNext();
	        			}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// update the progress bar
                publishProgress((int)((i+1)), (int)TOTAL);
			}
			db.close();
			return null;
		}
		
		@Override
        protected void onProgressUpdate(Integer... values) {
			// values holds (done, total); for example, 2 of 5 gives 2/5*100 = 40. The double cast
			// keeps the division from truncating to 0 before scaling.
			progress.setProgress((int)((double)values[0]/values[1]*100));
        }

        @Override
        protected void onPreExecute() {
            progress = new ProgressDialog(WhiteboardArchiveAdd.this);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setMessage(getString(R.string.loading));
            // Not cancelable, so the user waits until every chosen row has been written.
            progress.setCancelable(false);
            progress.show();
        }

        @Override
        protected void onPostExecute(String result) {
        	progress.dismiss();
        	Toast.makeText(WhiteboardArchiveAdd.this, R.string.notes_added_to_archive , Toast.LENGTH_SHORT).show();
        	// The activity closes once the loop ends, even if some writes only printed an error.
        	finish();
        }
	}
}
