/*
 * Shows a single-field dialog for adding or editing one checklist entry and reports the outcome
 * through ReadyListener rather than writing to the database itself. The constructor sets the mode:
 * with edit set it loads the entry's text and position by cid and adds a delete button and, unless
 * the entry is at position 0, a move-up button; otherwise a cid above -1 marks an insert at that
 * position. Every button uses the same listener class, which maps the tapped view to an action
 * code, calls ready, hides the keyboard and dismisses the dialog.
 */
package com.pelritix.whiteboardpro;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

public class ChecklistDialog extends Dialog {
    /**
     * Action codes passed to ReadyListener.ready to say what the user asked for.
     */
    public static final int CHECKLIST_DELETE = 3;
    public static final int CHECKLIST_INSERT = 1;
    public static final int CHECKLIST_NEW = 0;
    public static final int CHECKLIST_SAVE = 2;
    public static final int CHECKLIST_UP = 4;
    ListView lv;
    Context context;
    EditText checklist_input;
    Button save;
    Button delete;
    ImageButton up;
    private boolean edit;
    private int cid;
    /**
     * Entry position: read from the database when editing, taken from cid for an insert, otherwise
     * left at 0.
     */
    private int pos;
    private ReadyListener readyListener;
    private int tid;

    public interface ReadyListener {
        void ready(int tid, int cid, int pos, String note, int action);
    }

    private class ChecklistListener implements View.OnClickListener {
        private ChecklistListener() {
        }

        public void onClick(View v) {
            int action;
            String note = ChecklistDialog.this.checklist_input.getText().toString();
            if (v.equals(ChecklistDialog.this.save)) {
                // Empty text shows a toast and keeps the dialog open without calling the listener.
                if (note.length() == 0) {
                    Toast.makeText(ChecklistDialog.this.context, R.string.empty, 0).show();
                    return;
                } else if (ChecklistDialog.this.edit) {
                    action = ChecklistDialog.CHECKLIST_SAVE;
                } else if (!ChecklistDialog.this.edit && ChecklistDialog.this.cid > -1) {
                    action = ChecklistDialog.CHECKLIST_INSERT;
                } else {
                    action = ChecklistDialog.CHECKLIST_NEW;
                }
            } else if (v.equals(ChecklistDialog.this.delete)) {
                action = ChecklistDialog.CHECKLIST_DELETE;
            } else {
                action = ChecklistDialog.CHECKLIST_UP;
            }
            ChecklistDialog.this.readyListener.ready(ChecklistDialog.this.tid, ChecklistDialog.this.cid, ChecklistDialog.this.pos, note, action);
            ((InputMethodManager) ChecklistDialog.this.context.getSystemService("input_method")).hideSoftInputFromWindow(ChecklistDialog.this.checklist_input.getWindowToken(), 0);
            ChecklistDialog.this.dismiss();
        }
    }

    public ChecklistDialog(Context c, int tid, int cid, boolean edit, ReadyListener readyListener) {
        super(c);
        this.context = c;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        requestWindowFeature(1);
        this.tid = tid;
        this.cid = cid;
        this.edit = edit;
        this.readyListener = readyListener;
        setContentView(R.layout.checklist_edit);
        this.checklist_input = (EditText) findViewById(R.id.checklist_input);
        if (edit) {
            WhiteboardDb db = new WhiteboardDb(c);
            db.open();
            Cursor cursor = db.fetchChecklist(cid);
            String note = cursor.getString(cursor.getColumnIndexOrThrow("body"));
            this.pos = cursor.getInt(cursor.getColumnIndexOrThrow("position"));
            cursor.close();
            db.close();
            this.checklist_input.setText(note);
        } else if (!edit && cid > -1) {
            // For an insert, cid carries the target position rather than an entry id.
            this.pos = cid;
        }
        this.save = (Button) findViewById(R.id.checklist_save);
        this.save.setOnClickListener(new ChecklistListener());
        if (edit) {
            this.delete = (Button) findViewById(R.id.checklist_delete);
            this.delete.setVisibility(View.VISIBLE);
            this.delete.setOnClickListener(new ChecklistListener());
            // The first entry cannot move up, so the button stays hidden at position 0.
            if (this.pos != 0) {
                this.up = (ImageButton) findViewById(R.id.checklist_up);
                this.up.setVisibility(View.VISIBLE);
                this.up.setOnClickListener(new ChecklistListener());
            }
        }
        ((InputMethodManager) c.getSystemService("input_method")).toggleSoftInput(2, 0);
    }
}
