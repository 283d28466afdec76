/*
 * Shows the markers stored for one board, except the one already open, and lets the user open,
 * create or delete a marker. The id of the chosen or new marker is saved under MARKER_SELECT_ in
 * shared preferences. The activity then finishes with NEW_RESULT or OPEN_RESULT so the caller can
 * tell which happened. Markers are read and written under wid_use, while the preference key uses
 * wid.
 */
package com.pelritix.whiteboardpro;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class WhiteboardMarkerList extends ListActivity {

	public static final int NEW_RESULT = 1000;
	public static final int OPEN_RESULT = 1001;
	
	private int wid;
	private int wid_use;
	private int boardColor;
	private int openMarker;
	private List<MarkerRow> list;
	private TextView total;
	
	WhiteboardDb db;
	private final int DELETE_MENU_ID = 0;
	Button open, delete;
	EditText nameText;
	SharedPreferences settings;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.marker_list_layout);
        
        Bundle extras = getIntent().getExtras();
		wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		wid_use = extras.getInt("com.pelritix.whiteboardpro.wid_use", AppWidgetManager.INVALID_APPWIDGET_ID);
		boardColor = extras.getInt("com.pelritix.whiteboardpro.boardColor");
		openMarker = extras.getInt("com.pelritix.whiteboardpro.openMarker");
		
		db = new WhiteboardDb(this);
		settings = getSharedPreferences("WhiteboardPro", 0);
		total = (TextView)findViewById(R.id.marker_list_total);
		
		populateList();
		
		Button nb = (Button)findViewById(R.id.marker_list_new);
		nb.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			newNote();
    		}
    	});
		nameText = (EditText)findViewById(R.id.marker_list_name);
		
		// RESULT_OK is the default outcome if the user leaves without choosing; newNote and
		// openNote replace it.
		setResult(RESULT_OK);
	}
    
    private void populateList() {
    	list = new ArrayList<MarkerRow>();
		db.open();
		Cursor cm = db.fetchAllMarker(wid_use);
		cm.moveToFirst();
		int count = 0;
		while(!cm.isAfterLast()) {
			int id = cm.getInt(cm.getColumnIndexOrThrow("_id"));
			// The open marker is left out of the rows but still counted, so with four markers and
			// one open the list shows three and the label reads Total: 4.
			if(openMarker != id) {
				String name = cm.getString(cm.getColumnIndexOrThrow("name"));
				String mpath = cm.getString(cm.getColumnIndexOrThrow("mpath"));
				byte[] mblob = cm.getBlob(cm.getColumnIndexOrThrow("mblob"));
				list.add(new MarkerRow(id, name, mpath, mblob, boardColor));
			}
			cm.moveToNext();
			count += 1;
		}
		cm.close();
		db.close();
    	
		MarkerAdapter adapter = new MarkerAdapter(this, list);
    	setListAdapter(adapter);
    	// Registered on each rebuild; a long press offers the single delete entry.
    	registerForContextMenu(getListView());
    	
    	total.setText("Total: "+count);
    }
    
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		openNote(position);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, DELETE_MENU_ID, 0, R.string.delete);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int menuItemIndex = item.getItemId();
		if(menuItemIndex == DELETE_MENU_ID) {
			// info.position indexes list directly, since the adapter is built from it.
			deleteNote(info.position);
		}
		return true;
	}
	
	private void newNote(){
		String name = nameText.getText().toString();
		if(name.length() == 0)
			name = getString(R.string.new_marker);
		
		db.open();
		// createMarker returns a long row id, which is narrowed to int to fit the preference
		// value.
		int id = (int) db.createMarker(wid_use, name);
		db.close();
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("MARKER_SELECT_" + wid, id);
		editor.commit();
		
		setResult(NEW_RESULT);
		
		// hide the keyboard
		WhiteboardUtils.hideKeyboard(this, getCurrentFocus().getWindowToken());
		
		finish();
	}
	
	private void openNote(int i) {
		int id = list.get(i).getID();
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("MARKER_SELECT_" + wid, id);
		editor.commit();

		setResult(OPEN_RESULT);
		finish();
	}
	
	private void deleteNote(int i) {
		int id = list.get(i).getID();
		String path = list.get(i).getPath();
		
		db.open();
		db.deleteMarker(id);
		db.close();
		
		// The stored path is removed from both external and internal storage before the list is
		// rebuilt.
		WhiteboardUtils.deleteExternalFile(path);
		WhiteboardUtils.deleteInternalFile(this, path);
		
		// remove from list, then update
		list.remove(i);
		// populateList rebuilds list from the database, replacing the list just edited.
		populateList();
		
		// Once no markers are left to show, the screen closes with RESULT_OK.
		if(list.size() == 0) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
