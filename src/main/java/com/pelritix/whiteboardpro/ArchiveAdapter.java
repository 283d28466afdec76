/*
 * Supplies list rows for archived items, one per ArchiveRow, choosing each row's icon and preview
 * image by the item's extension. The list and a SharedPreferences handle are held from
 * construction. getView reads the stored Width and Height to size blank previews for text and
 * audio rows, decodes a scaled copy of a png for image rows, and loads a thumbnail file for any
 * other extension. Item ids are simply list positions.
 */
package com.pelritix.whiteboardpro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

class ArchiveAdapter extends BaseAdapter implements DialogInterface.OnClickListener {
    private Context context;
    /**
     * Read by index on every adapter call and never modified here, so changes made by the owner
     * must be followed by notifyDataSetChanged to show up.
     */
    private List<ArchiveRow> notes;
    private SharedPreferences settings;

    public ArchiveAdapter(Context context, List<ArchiveRow> notes) {
        this.context = context;
        this.notes = notes;
        this.settings = context.getSharedPreferences("WhiteboardPro", 0);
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
        ArchiveRow cl = notes.get(position);
        // Rows are recycled, so the layout is inflated only when no view is offered; each branch
        // below resets both the image and the background color so nothing carries over from the
        // previous row.
        if (convertView == null) {
            convertView = ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.archive_row, null);
        }
        TextView name = (TextView) convertView.findViewById(R.id.archive_row_name);
        name.setText(cl.getName());
        ImageView marker = (ImageView) convertView.findViewById(R.id.archive_row_marker);
        ImageView icon = (ImageView) convertView.findViewById(R.id.archive_row_icon);
        if (cl.getExt().equals("txt")) {
            icon.setImageResource(R.drawable.list_text);
            // Text rows get a blank ARGB_8888 bitmap, fully transparent because nothing is drawn,
            // one eighth of the stored Height wide by one eighth of the stored Width high.
            Bitmap b = Bitmap.createBitmap(this.settings.getInt("Height", 0) / 8, this.settings.getInt("Width", 0) / 8, Bitmap.Config.ARGB_8888);
            marker.setImageBitmap(b);
            marker.setBackgroundColor(0);
        } else if (cl.getExt().equals("png")) {
            icon.setImageResource(R.drawable.list_marker);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Decodes at one eighth of each dimension; a 1200x1920 file becomes 150x240, and
            // because that is taller than wide it is rotated by -90 degrees into 240x150.
            opts.inSampleSize = 8;
            Bitmap b = BitmapFactory.decodeFile(cl.getFile().getPath(), opts);
            Matrix m = new Matrix();
            if (b.getHeight() > b.getWidth()) {
                m.preRotate(-90.0f);
            }
            b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            marker.setImageBitmap(b);
            // The row's board color shows behind the preview image.
            marker.setBackgroundColor(cl.getColor());
        } else if (cl.getExt().equals("wav")) {
            icon.setImageResource(R.drawable.list_audio);
            Bitmap b = Bitmap.createBitmap(this.settings.getInt("Height", 0) / 8, this.settings.getInt("Width", 0) / 8, Bitmap.Config.ARGB_8888);
            marker.setImageBitmap(b);
            marker.setBackgroundColor(0);
        } else {
            icon.setImageResource(R.drawable.list_photo);
            // Any other extension treats the row's file as a folder and shows the photo_thumb.jpeg
            // inside it.
            marker.setImageURI(Uri.fromFile(new File(cl.getFile(), "photo_thumb.jpeg")));
            marker.setBackgroundColor(0);
        }
        return convertView;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Only logs the chosen index; no other action is taken.
        Log.w("which", "" + which);
    }
}
