/*
 * Lets the user share the text notes, marker drawings and audio recordings of one widget board.
 * The user first answers whether to send by message. A yes lists the three note types with no
 * choice mode: a type row loads that type's notes, and a note row sends that one note through
 * ACTION_SEND. A no lists every note of all types for multiple choice, and the share button runs
 * ProgressTask, which writes text and marker notes into the share directory and sends all the URIs
 * at once with ACTION_SEND_MULTIPLE. populate, onListItemClick and ProgressTask all index data by
 * list position, so data must match the adapter on screen.
 */
package com.pelritix.whiteboardpro;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WhiteboardShare extends ListActivity {
	/**
	 * Public and static, so the answer stays after this activity ends and other classes can read
	 * it; only the two buttons in isSMS set it.
	 */
	public static boolean SMS;

	private ListView listView;
	private WhiteboardDb db;
	private ItemListAdapter adapter;
	private List<ShareRow> data;
	/**
	 * Widget id from the launching intent, which picks the board whose notes and audio are
	 * fetched; it falls back to INVALID_APPWIDGET_ID.
	 */
	private int wid;
	private int boardColor;
	ProgressDialog progress;
	ArrayList<File> files;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.share_layout);
		
		db = new WhiteboardDb(this);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		boardColor = extras.getInt("com.pelritix.whiteboardpro.boardColor", Color.WHITE);
		
		listView = getListView();
		listView.setItemsCanFocus(false);
		
		// This only wires the two answer buttons, and nothing is listed until one is pressed.
		isSMS();
		
		//remove old share folders
		WhiteboardUtils.deleteOldSharedFiles();
	}

	private void isSMS(){		
		findViewById(R.id.share_sms_yes).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SMS=true;
				findViewById(R.id.share_sms).setVisibility(View.GONE);
		    	listType();
		    }
		});
					
		findViewById(R.id.share_sms_no).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SMS=false;
				findViewById(R.id.share_sms).setVisibility(View.GONE);
			    listAll();
			}
		});
	}
	
	private void listType(){
		data = new ArrayList<ShareRow>();
		// The second ShareRow argument is the type code used everywhere here: 0 text, 1 marker, 2
		// audio. These header rows are not notes, so clicking one lists that type instead of
		// sharing.
		data.add(new ShareRow(false, 0, getString(R.string.text), -1));
		data.add(new ShareRow(false, 1, getString(R.string.marker), -1));
		data.add(new ShareRow(false, 2, getString(R.string.audio), -1));

		adapter = new ItemListAdapter(this, data);
        setListAdapter(adapter);
        // onListItemClick checks for CHOICE_MODE_NONE to treat a click as browse or send rather
        // than selection. populate keeps this mode, so after a type row is clicked, each note row
        // still sends on a single click.
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
	}
	
	private void listAll(){
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		Button button = (Button) findViewById(R.id.share_button);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {	  
 		    public void onClick(View view) {
 		    	shareOther();
 		    }
	    });
	    // 3 matches all three branches of populate, so every note type is listed.
	    populate(3);	
	}
	
	/**
	 * Type codes in x: 0 text, 1 marker, 2 audio, 3 all. Each matching branch appends rows in that
	 * order, so for 3 the list holds texts, then markers, then audio. It replaces data and the
	 * adapter, so earlier positions no longer apply.
	 */
	private void populate(int x) {
		data = new ArrayList<ShareRow>();
		db.open();
		if(x ==0 || x==3){
			Cursor ct = db.fetchAllText(wid);
			ct.moveToFirst();
			while (ct.isAfterLast() == false) {
				String name = ct.getString(ct.getColumnIndexOrThrow("name"));
				// An empty name falls back to the type label, so several rows can share a name;
				// ProgressTask numbers the file names when they clash.
				if(name.length() ==0)
					name = getString(R.string.text);
				String note = ct.getString(ct.getColumnIndexOrThrow("body"));
				// Text rows carry the body itself, marker rows carry a relative path plus the
				// image blob, and audio rows carry an absolute file path.
				ShareRow row = new ShareRow(true, 0, name, Color.TRANSPARENT);
				row.setNote(note);
				data.add(row);
				ct.moveToNext();
			}
			ct.close();
		}
				
		if(x ==1 || x==3){
			Cursor cm = db.fetchAllMarker(wid);
			cm.moveToFirst();
			while (cm.isAfterLast() == false) {
				String name = cm.getString(cm.getColumnIndexOrThrow("name"));
				if(name.length() ==0)
					name = getString(R.string.marker); 
				String mpath = cm.getString(cm.getColumnIndexOrThrow("mpath"));
				byte[] mblob = cm.getBlob(cm.getColumnIndexOrThrow("mblob"));
				ShareRow row = new ShareRow(true, 1, name, boardColor);
				row.setPath(mpath);
				row.setBlob(mblob);
				data.add(row);
				cm.moveToNext();
			}
			cm.close();
		}
		
		if(x ==2 || x==3){
			// Audio comes from files on disk, not from the database.
			File[] audio = WhiteboardRecordFragment.getAudioFiles(wid);
			for(int i=0; i< audio.length; i++){
				ShareRow row = new ShareRow(true, 2, WhiteboardRecordFragment.getAudioName(audio[i].getName()), Color.TRANSPARENT);
				row.setPath(audio[i].getPath());
				data.add(row);
			}
		}
		
		db.close();
		
		//show/hide empty view
		LinearLayout empty = (LinearLayout) findViewById(R.id.empty_view);
		if(data.size() == 0)
			empty.setVisibility(View.VISIBLE);
		else
			empty.setVisibility(View.GONE);
		
		adapter = new ItemListAdapter(this, data);
        setListAdapter(adapter);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// In multiple-choice mode the ListView toggles checks by itself, and nothing more is done
		// here.
		if(listView.getChoiceMode() == ListView.CHOICE_MODE_NONE){
			if(data.get(position).isNote()){
				// A note row is sent at once. A type row (isNote false) replaces the list with
				// notes of its type code.
				shareSMS(position);
			}
			else
				populate(data.get(position).getType());
		}
	}
	
	/**
	 * Builds one ACTION_SEND by type code. A marker path is resolved against the external
	 * directory, while an audio path is used as stored. The activity finishes right after opening
	 * the chooser.
	 */
	private void shareSMS(int i){
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		ShareRow row = data.get(i);
		if(row.getType()==0){			
			share.setType("text/plain");	
			share.putExtra(Intent.EXTRA_TEXT, row.getNote());
		}
		else if(row.getType()==1){
			share.setType("image/png");
			share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(
					new File(WhiteboardUtils.getExternalDir(), row.getPath())));
		}
		else{
			share.setType("audio/mp3");
			share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(
					new File(row.getPath())));
		}
		
		startActivity(Intent.createChooser(share, getString(R.string.messaging_client)));
		finish();
	}
	
	private void shareOther(){
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		// The array can also hold false entries for unchecked rows, so indexOfValue(true) < 0
		// means no row is checked at all.
		if(checked.indexOfValue(true) < 0)
			Toast.makeText(this, R.string.none_selected, Toast.LENGTH_SHORT).show();
		else{
			ProgressTask pt = new ProgressTask();
	    	pt.execute((Bundle) null);
		}
	}	
	
	//create a separate thread to build files
	class ProgressTask extends AsyncTask<Bundle, Integer, String> {
		@Override
		protected String doInBackground(Bundle... params) {
			db.open();
			SparseBooleanArray list = listView.getCheckedItemPositions();
	    	int TOTAL = list.size();
	    	ArrayList<Uri> u = new ArrayList<Uri>();
	    	ShareRow row;
	    	files = new ArrayList<File>();
	    	
	    	// Only true entries are exported. keyAt gives the list position, which indexes data.
	    	for(int i=0; i<TOTAL; i++){
	    		if(!list.valueAt(i))
	    			continue;
	    		row = (ShareRow) data.get(list.keyAt(i));
	    		if(row.getType()==0){
	    			//save as txt
					String name = row.getName()+".txt";
					File file = new File(WhiteboardUtils.getShareDir(),name);
					// Finds a free name. For example, if "Notes.txt" exists it tries
					// "Notes(2).txt", then "Notes(3).txt", and so on.
					for(int j=2;file.exists();j++){
						name = row.getName()+"("+j+").txt";
						file = new File(WhiteboardUtils.getShareDir(),name);
					}
					
					files.add(file);
					
					try {
						FileWriter f = new FileWriter(file);
						f.write(row.getNote());
				    	f.flush();
				    	f.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
			    	u.add(Uri.fromFile(file));
				}

				else if(row.getType()==1){
					//save as png
					try{
						String name = row.getName()+".png";
						File file = new File(WhiteboardUtils.getShareDir(),name);
						for(int j=2;file.exists();j++){
							name = row.getName()+"("+j+").png";
							file = new File(WhiteboardUtils.getShareDir(),name);
						}

						files.add(file);
						
						FileOutputStream eos = new FileOutputStream(file);
						if(eos != null){
							// The stored blob is decoded to a bitmap and written as PNG; PNG is
							// lossless, so the quality value of 100 is ignored.
							BitmapFactory.decodeByteArray(row.getBlob(), 0, row.getBlob().length)
								.compress(Bitmap.CompressFormat.PNG, 100, eos);
							eos.close();
						}
						u.add(Uri.fromFile(file));
						
					}catch(Exception e){
						e.printStackTrace();
					}
				}
	    		else if(row.getType()==2){
	    			//share the existing audio file
	    			File file = new File(row.getPath());
	    			u.add(Uri.fromFile(file));
	    			files.add(file);
	    		}
	    		
	    		
	    		// TOTAL counts every entry of the checked array, unchecked ones included. For
	    		// example, after entry 2 of 4 the dialog shows 50.
	    		Integer[] p = {i+1,TOTAL};
				publishProgress(p);
	    	}
			
			db.close();
			   	
	    	Intent share = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
	    	// The wildcard type is used because one send can mix text, PNG and audio files.
	    	share.setType("*/*");
	    	share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, u);
	    	
	    	startActivity(Intent.createChooser(share, getString(R.string.messaging_client)));
		 	
		 	return null;
		}
		
		//update progress bar while we write file
		protected void onProgressUpdate(Integer... values) {
			// For example, values 1 and 4 give 0.25 × 100 = 25.
			progress.setProgress((int)(((double)values[0]/(double)values[1])*100));
		}
		
		//need to setup progres bar
		protected void onPreExecute(){
			progress = new ProgressDialog(WhiteboardShare.this);  
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setMessage(getString(R.string.loading));
			progress.setCancelable(false);
			progress.show();
		}
		
		/**
		 * The chooser was already started in doInBackground, so this only closes the dialog and
		 * the activity.
		 */
		protected void onPostExecute(final String result) {
			//clean up
			progress.dismiss();
		 	finish();
		}		
	}
}
