/*
 * Lists a board's text and checklist notes, other than the one already open, so the user can open,
 * delete or create a note, and reports the choice to the caller. The chosen id is saved in the
 * "WhiteboardPro" preferences under "TEXT_SELECT_" plus wid. The result code tells the caller
 * whether a note was opened (OPEN_RESULT) or created (NEW_RESULT). Notes are read and created
 * under wid_use, while the preference key uses wid.
 */
package com.pelritix.whiteboardpro;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class WhiteboardTextList extends ListActivity {
	
	/**
	 * true makes the new note plain text and false makes it a checklist; newNote passes 0 or 1 to
	 * createText.
	 */
	private boolean type = true;
	private int wid;
	private int wid_use;
	/**
	 * Id of the note already open, which is left out of the list; it defaults to 0 when the extra
	 * is absent.
	 */
	private int openText;
	WhiteboardDb db;
	SharedPreferences settings;
	EditText nameText;
	Button open;
	Button delete;
	private TextView total;
	private List<TextRow> list;
	
	public static final int NEW_DIALOG_ID = 0;
	
	public static final int OPEN_RESULT = 1001;
	public static final int NEW_RESULT = 1000;
	
    private final int DELETE_MENU_ID = Menu.NONE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.text_list_layout);
		
		Bundle extras = getIntent().getExtras();
		wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		wid_use = extras.getInt("com.pelritix.whiteboardpro.wid_use", 0);
		openText = extras.getInt("com.pelritix.whiteboardpro.openText", 0);
		db = new WhiteboardDb(this);
		settings = getSharedPreferences("WhiteboardPro", 0);
		       
        this.total = (TextView) this.findViewById(R.id.text_list_total);
                
		populateList();

        Button nb = (Button) this.findViewById(R.id.text_list_new);
		nb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
		    	newNote(type);
		    }
		});
		
        nameText = (EditText) this.findViewById(R.id.text_list_name);
		findViewById(R.id.text_list_text).setOnClickListener(new_listener);
		findViewById(R.id.text_list_checklist).setOnClickListener(new_listener);
		// RESULT_OK stays as the result if the user leaves without choosing; newNote and openNote
		// replace it.
		setResult(RESULT_OK);
	}
	
	/**
	 * List positions match adapter rows, which lets clicks and context-menu positions index list.
	 * count includes the skipped open note, so the total shown can be one more than the rows
	 * listed.
	 */
	private void populateList(){
		list = new ArrayList<TextRow>();
		int count = 0;
		db.open();
		Cursor cm = db.fetchAllText(wid_use);
		cm.moveToFirst();
		while (cm.isAfterLast() == false) {
			int id = cm.getInt(cm.getColumnIndexOrThrow("_id"));
			if(openText != id){
				String name = cm.getString(cm.getColumnIndexOrThrow("name"));	
				String note = cm.getString(cm.getColumnIndexOrThrow("body"));

				// Preview rule: a body of 20 characters becomes its first 15 plus " ..", and
				// newlines become two spaces so the preview stays on one line.
				if(note.length()>15)
					note = note.substring(0,15)+" ..";
				else
					note = note.substring(0,note.length());
				note = note.replace("\n", "  ");
				list.add(new TextRow(id, name, note));
			}
	        cm.moveToNext();
	        count++;
		}
		cm.close();
		db.close();
        
        TextAdapter adapter = new TextAdapter(this, list);
        setListAdapter(adapter);
		registerForContextMenu(getListView());
        
        total.setText(getString(R.string.total)+": "+count);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		openNote(position);
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, DELETE_MENU_ID, 0, R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        // Delete is the only item; info.position indexes list.
        if(menuItemIndex == DELETE_MENU_ID)
        	deleteNote(info.position);
       
        return true;
    }
	
	private void newNote(boolean b){
		String name = nameText.getText().toString();

		// An empty name takes the hint, which new_listener sets to match the chosen kind.
		if(name.length() ==0)
			name = nameText.getHint().toString();
		
		db.open();	 
		// b true stores kind 0 (text) and false stores 1 (checklist); the returned row id is cast
		// to int.
		int id = (int) db.createText(wid_use, b ? 0 : 1, name);
		db.close();
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("TEXT_SELECT_"+wid, id);
		editor.commit();
		setResult(NEW_RESULT);
		
		WhiteboardUtils.hideKeyboard(this, getCurrentFocus().getWindowToken());
		
		finish();
	}
	
	private void openNote(int i){
		int id = list.get(i).getID();
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("TEXT_SELECT_"+wid, id);
		editor.commit();
		setResult(OPEN_RESULT);
		WhiteboardUtils.hideKeyboard(this, getCurrentFocus().getWindowToken());
		finish();
	}
	
	private void deleteNote(int i){
		int id = list.get(i).getID();
		db.open();
		db.deleteText(id);
		// Checklist items stored under the same note id are removed as well.
		db.deleteAllChecklist(id);
		db.close();
		list.remove(i);
		populateList();
		
		// When no note remains, the activity closes with RESULT_OK so the caller gets no
		// selection.
		if(list.size()==0){
			setResult(RESULT_OK);
			WhiteboardUtils.hideKeyboard(this, getCurrentFocus().getWindowToken());
			finish();
		}
	}
	 
	//switches the kind of new note (text or checklist) from the radio buttons
	private View.OnClickListener new_listener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	RadioButton rb = (RadioButton) v;
	    	
	    	// The radio label is compared with the text string, and any other label counts as
	    	// checklist.
	    	if(rb.getText().equals(getString(R.string.text))){
	    		type = true;
	    		nameText.setHint(R.string.new_text);
	    	}
	    	else{
	    		type = false;
	    		nameText.setHint(R.string.new_checklist);
	    	}
	    }
	};    
}
