/*
 * Feeds a list of AudioRow recordings into rows that show each name and its date and time, both in
 * the row's own color. The options image on each row opens the context menu of the list held by
 * the WhiteboardRecordFragment passed in, so the menu itself is built and handled there. Item ids
 * are list positions.
 */
package com.pelritix.whiteboardpro;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class AudioAdapter extends BaseAdapter implements DialogInterface.OnClickListener {
    private Context context;
    private List<AudioRow> notes;
    /**
     * Used only for its list field lv, which must already be set when an options image is tapped.
     */
    private WhiteboardRecordFragment WRF;

    public AudioAdapter(Context context, WhiteboardRecordFragment WRF, List<AudioRow> notes) {
        this.context = context;
        this.WRF = WRF;
        this.notes = notes;
    }

    @Override
    public int getCount() {
        return notes.size();
    }

    @Override
    public Object getItem(int position) {
        return notes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        AudioRow cl = notes.get(position);
        if (convertView == null) {
            convertView = ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.record_layout_row, null);
        }
        TextView name = (TextView) convertView.findViewById(R.id.record_row_name);
        name.setText(cl.getName());
        name.setTextColor(cl.getColor());
        TextView time = (TextView) convertView.findViewById(R.id.record_row_time);
        // Date and time are formatted from the same millisecond value and joined by one space.
        time.setText(WhiteboardUtils.getDateFromMillis(context, cl.getTime()) + " " + WhiteboardUtils.getTimeFromMillis(context, cl.getTime()));
        time.setTextColor(cl.getColor());
        ImageView delete = (ImageView) convertView.findViewById(R.id.record_row_options);
        // A new listener is attached on every call, replacing the one left on a recycled row.
        delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passing the tapped image lets the list resolve which row the menu is for.
                WRF.lv.showContextMenuForChild(v);
            }
        });
        return convertView;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Only logs the chosen index; no other action is taken.
        Log.w("which", "" + which);
    }
}
