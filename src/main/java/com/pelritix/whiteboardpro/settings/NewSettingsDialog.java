/*
 * A DialogFragment with two modes, picked by its "code" argument: mode 1 asks for a name and saves
 * the current settings under it, and mode 2 lists saved settings files so a tap applies one and a
 * long press deletes one. Both modes work through the hosting Configure activity's getSGF(), so
 * the host must be a Configure. Instances should come from newDialog so the argument exists when
 * the view is built.
 */
package com.pelritix.whiteboardpro.settings;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pelritix.whiteboardpro.R;
import com.pelritix.whiteboardpro.WhiteboardUtils;

import java.io.File;

public class NewSettingsDialog extends DialogFragment {
	
	private Configure act;
	private int code;
	private String[] list;

    static final int SETTINGS_NAME_DIALOG_ID = 1;
    static final int SETTINGS_LIST_DIALOG_ID = 2;
    
    /**
     * The code goes into the arguments bundle, which the fragment keeps when it is recreated;
     * onCreateView reads it back, and getArguments() would be null without this factory.
     */
    static NewSettingsDialog newDialog(int code) {
        NewSettingsDialog f = new NewSettingsDialog();
        Bundle args = new Bundle();
        args.putInt("code", code);
        f.setArguments(args);
        return f;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The cast throws ClassCastException if the fragment is hosted by any other activity.
    	act = (Configure) getActivity();
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		code = getArguments().getInt("code");
		// For codes other than 1 and 2, v stays null and the dialog has no content.
		View v = null;
		
        switch (code) {
        case SETTINGS_NAME_DIALOG_ID:
        	
        	v = inflater.inflate(R.layout.notename_layout, container, false);
	      	getDialog().setTitle(R.string.settings_name);
	      	getDialog().setCancelable(true);
	      	getDialog().setCanceledOnTouchOutside(true);
	      	
	      	final EditText et = (EditText) v.findViewById(R.id.notename);
	      	et.setSingleLine();
	      	et.setSelectAllOnFocus(true);
	      	et.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
	      	et.setHint("ex. Blue Board");
	      	final Button ts = (Button) v.findViewById(R.id.save);
	    	ts.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	        		String name = et.getText().toString();
	        		// An empty name only shows a toast and leaves the dialog open; a name of
	        		// spaces is accepted.
	        		if(name.length()==0) {
	        			Toast.makeText(act, R.string.empty_name, Toast.LENGTH_SHORT).show();
	        			return;
	        		}
	        		act.getSGF().saveSettings(name);
	            	WhiteboardUtils.hideKeyboard(getActivity(), et.getWindowToken());
	        		getDialog().dismiss();
	            }
	    	});
            break;
        case SETTINGS_LIST_DIALOG_ID:
        	
        	v = inflater.inflate(R.layout.generic_list_layout, container, false);
        	getDialog().setTitle(R.string.apply_delete);
	      	getDialog().setCancelable(true);
	      	getDialog().setCanceledOnTouchOutside(true);
	      	
	      	ListView lv = (ListView) v.findViewById(R.id.list);
        	
        	File settingsDir = WhiteboardUtils.getSettingsDir();
            File[] settings = settingsDir.listFiles();
            // listFiles returns null when the directory is missing or unreadable, and the empty
            // array turns that into the empty-list view.
            if (settings == null) {
                settings = new File[0];
            }
            // Kept as a field so the click handlers can index it by row position, which matches
            // the adapter's order.
            list = new String[settings.length];
            for (int i = 0; i < settings.length; i++) {
                // replace removes every ".txt" in the name, not just a trailing one: "board.txt"
                // becomes "board", the name passed to apply and delete.
                list[i] = settings[i].getName().replace(".txt", "");
            }
            if(list.length == 0) {
                v.findViewById(R.id.list_empty).setVisibility(View.VISIBLE);
            }
            
            ListAdapter adapter = new ArrayAdapter<String>(act, R.layout.generic_row_white, list);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					act.getSGF().applySettings(list[arg2]);
					dismiss();
				}
            });
            
            lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// The dialog closes after a delete, so the stale row is never shown; opening
					// it again rebuilds the list from disk.
					act.getSGF().deleteSettings(list[arg2]);
					dismiss();
					return false;
				}
            });
            
            break;
        }
		
        return v;
	}
}
