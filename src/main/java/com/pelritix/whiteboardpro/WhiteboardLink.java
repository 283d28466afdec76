/*
 * Links the current widget board to one other board, or breaks an existing link, by writing paired
 * keys into the WhiteboardPro shared preferences. When the caller passes a positive isLinked id,
 * the screen offers only removal. Otherwise getBoards fills a list of boards that can be linked.
 * Picking a board, or pressing the remove button, first asks for confirmation; then createLink or
 * removeLink commits the keys and closes the activity.
 */
package com.pelritix.whiteboardpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

public class WhiteboardLink extends Activity {
	WhiteboardDb db;
	SharedPreferences settings;
	/**
	 * isLinked is the partner board's id, or 0 when none is passed; LINK holds the list position
	 * chosen in verifyLink until createLink reads it.
	 */
	private int wid, wsize, isLinked, LINK;
	private ListView lv;
	/**
	 * Board ids in the same order as the list rows, so a tapped position indexes straight into it.
	 */
	private int[] wids;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.link_layout);
		
		Bundle extras = getIntent().getExtras();
		wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		wsize = extras.getInt("com.pelritix.whiteboardpro.wsize");
		isLinked = extras.getInt("com.pelritix.whiteboardpro.isLinked", 0);
		
		db = new WhiteboardDb(this);
		settings = getSharedPreferences("WhiteboardPro", 0);
		
		TextView tv = (TextView)findViewById(R.id.link_text);
		if(isLinked > 0) {
			tv.setText(getString(R.string.link_linked)+isLinked);
			ImageButton ib = (ImageButton)findViewById(R.id.link_remove);
			ib.setVisibility(View.VISIBLE);
			findViewById(R.id.link_remove_text).setVisibility(View.VISIBLE);
			ib.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			verifyRemove();
	    		}
	    	});
		} else {
			int numb = getBoards();
			if(numb == 0)
				tv.setText(R.string.link_none);
			else
				tv.setText(R.string.link_select);
		}
    }
    
    private int getBoards() {
		db.open();
		Cursor c = db.fetchAllNotes();
		// Both arrays are sized for every board, but only the first count slots are filled, and
		// only those are copied into the list shown.
		wids = new int[c.getCount()];
		String[] l = new String[c.getCount()];
		
		int count = 0;
		c.moveToFirst();
		while(!c.isAfterLast()) {
			int id = c.getInt(c.getColumnIndexOrThrow("wid"));
			int link = settings.getInt("LINK_WID_" + id, -1);
			
			// A board is offered only if it is not this one, has no LINK_WID_ key (default -1) and
			// its widget still exists.
			if(id != wid &&	link == -1 && WhiteboardUtils.widgetExists(WhiteboardLink.this, id)) {
				Cursor ct = db.fetchAllText(id);
				// A board with no text notes shows an empty preview.
				String note = "";
				if(ct.getCount() > 0) {
					ct.moveToFirst();
					note = ct.getString(ct.getColumnIndexOrThrow("body"));
					ct.close();
				}
				
				wids[count] = id;
				int length = note.length();
				// The preview is the first 15 characters of the first text note, with each newline
				// turned into two spaces; for example, "Buy milk\nand eggs" becomes "Buy milk  and
				// eg".
				if(length >= 15)
					note = note.substring(0, 15).replace("\n", "  ");
				else 
					note = note.substring(0, length).replace("\n", "  ");
				
				l[count] =  id + " : " + note;
				count++;
			}
			c.moveToNext();
		}
		c.close();
		db.close();
		
		String[] list = new String[count];
		for(int i=0; i<count; i++)
			list[i] = l[i];
		
		lv = (ListView)findViewById(R.id.link_list);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
				verifyLink(pos);
			}
		});
    	// The count of eligible boards lets onCreate choose between the none and select messages.
    	return count;
	}
    
    private void verifyLink(final int pos) {
    	LINK = pos;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.link_to1)+wids[pos]+"?\n\n"+getString(R.string.link_to2))
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					createLink();
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
    }
    
    private void verifyRemove() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.link_break)
			.setCancelable(false)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					removeLink();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
    }
    
    private void createLink() {
    	SharedPreferences.Editor editor = settings.edit();
    	
    	// Each board's LINK_WID_ key points at the other, so either side can find its partner, and
    	// getBoards leaves both out from now on.
    	editor.putInt("LINK_WID_" + wid, wids[LINK]);
    	
    	editor.putInt("LINK_WID_" + wids[LINK], wid);
    	// Only the partner gets a LINK_WSIZE_ entry, and it holds this board's size.
    	editor.putInt("LINK_WSIZE_" + wids[LINK], wsize);
    	
    	// set the first created as primary (used to update the other appWidgets)
    	editor.putBoolean("LINK_PRIMARY_" + wid, true);
    	editor.putBoolean("LINK_PRIMARY_" + wids[LINK], false);
    	
    	editor.commit();
    	
		finish();
    }
    
    private void removeLink() {
    	// The defaults of 0 and false mean no size update is made when either key is missing.
    	int link_wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
    	boolean primary = settings.getBoolean("LINK_PRIMARY_" + wid, false);
    	
    	// before deleting the link, if this appWidget had been the original/primary, 
    	// then update widgets with their true sizes
    	if(primary && link_wsize > 0)
    		WhiteboardUtils.updateWidgets(this, isLinked, link_wsize);
    	
    	SharedPreferences.Editor editor = settings.edit();
    	
    	// All three key families are cleared for both this board and its partner, so both can be
    	// linked again.
    	editor.remove("LINK_WID_" + wid);
    	editor.remove("LINK_WID_" + isLinked);
    	
    	editor.remove("LINK_WSIZE_" + wid);
    	editor.remove("LINK_WSIZE_" + isLinked);

    	editor.remove("LINK_PRIMARY_" + wid);
    	editor.remove("LINK_PRIMARY_" + isLinked);
    	
    	editor.commit();
    	
		finish();
    }
}
