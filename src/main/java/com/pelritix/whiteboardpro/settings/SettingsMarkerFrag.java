/*
 * The marker, board and border settings page of the Configure activity; it writes its results
 * straight into the activity's fields rather than keeping its own copy. The board and border
 * transparency sliders and the orientation radios update those fields at once. The other buttons
 * hand off to act.displayDialog, and the image button starts a pick, crop and store chain that
 * leaves the cropped file in act.origImage. Each time the view is built, boardFlag and borderFlag
 * start out false and are set to true once board or border settings change.
 */
package com.pelritix.whiteboardpro.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelritix.whiteboardpro.R;
import com.pelritix.whiteboardpro.WhiteboardDb;
import com.pelritix.whiteboardpro.WhiteboardUtils;
import com.pelritix.whiteboardpro.cropper.CropImage;

import java.io.File;

public class SettingsMarkerFrag extends Fragment implements SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "WhiteboardPaintConfig";

    public static final int BOARD_ID = 201;
    public static final int BORDER_ID = 202;
    public static final int MARKER_ID = 200;

    /**
     * Request codes for startActivityForResult, matched again in onActivityResult.
     */
    public final int SELECT_IMAGE = 203;
    public final int CROP_IMAGE = 204;

    public File external;
    public ProgressDialog pd;

    public CheckBox rotateCheckbox;

    WhiteboardDb db;

    ScrollView ll;

    Configure act;

    public SeekBar boardSeek;
    public SeekBar borderSeek;
    public TextView boardSeekPercent;
    public TextView borderSeekPercent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ll = (ScrollView) inflater.inflate(R.layout.configure_marker,
                container, false);
        act = (Configure) getActivity();
        db = act.db;

        external = Environment.getExternalStorageDirectory();

        LinearLayout markerColorPicker = (LinearLayout) ll
                .findViewById(R.id.markerColorPicker);
        markerColorPicker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The negative id goes unchanged to Configure.displayDialog, which decides what to
                // show.
                act.displayDialog(-14);
            }
        });

        LinearLayout markerSizeButton = (LinearLayout) ll
                .findViewById(R.id.markerSizeButton);
        markerSizeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                act.displayDialog(-2);
            }
        });

        LinearLayout boardColorPicker = (LinearLayout) ll
                .findViewById(R.id.boardColorPicker);
        boardColorPicker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                act.displayDialog(-15);
            }
        });

        LinearLayout imageButton = (LinearLayout) ll
                .findViewById(R.id.imageButton);
        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getImage();
            }
        });

        act.standardOnly(ll.findViewById(R.id.settingsBorderContainer));

        boardSeek = (SeekBar) ll.findViewById(R.id.seekBoardTransp);
        // The listener is attached before setProgress, so the initial positioning can fire
        // onProgressChanged; boardSeekPercent is still null then, which is why that method checks
        // for null.
        boardSeek.setOnSeekBarChangeListener(this);
        // Alpha 0..255 becomes a 0..100 position, truncated: 200 becomes 78, and onProgressChanged
        // turns that back into 198.
        double bA = (((double) act.boardAlpha) / 255.0) * 100.0;
        boardSeek.setProgress((int) bA);

        LinearLayout borderColorPicker = (LinearLayout) ll
                .findViewById(R.id.borderColorPicker);
        borderColorPicker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                act.displayDialog(-16);
            }
        });

        LinearLayout borderRadiusButton = (LinearLayout) ll
                .findViewById(R.id.borderRadiusButton);
        borderRadiusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                act.displayDialog(-4);
            }
        });

        LinearLayout borderThicknessButton = (LinearLayout) ll
                .findViewById(R.id.borderThicknessButton);
        borderThicknessButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                act.displayDialog(-7);
            }
        });

        boardSeekPercent = ((TextView) ll.findViewById(R.id.boardSeekPercent));
        // The text shows transparency, the inverse of the stored opacity: alpha 128 gives 50 and
        // is shown as 50%, and alpha 255 as 0%.
        String percent = getString(R.string.board_transparency) + ": " + (100 - (int) bA) + "%";
        boardSeekPercent.setText(percent);

        borderSeek = (SeekBar) ll.findViewById(R.id.seekBorderTransp);
        borderSeek.setOnSeekBarChangeListener(this);
        double brA = (((double) act.borderAlpha) / 255.0) * 100.0;
        borderSeek.setProgress((int) brA);

        RadioButton radio_p = (RadioButton) ll.findViewById(R.id.orientation_portrait);
        RadioButton radio_l = (RadioButton) ll.findViewById(R.id.orientation_landscape);
        RadioButton radio_s = (RadioButton) ll.findViewById(R.id.orientation_saved);

        radio_p.setOnClickListener(orientation_radio_listener);
        radio_l.setOnClickListener(orientation_radio_listener);
        radio_s.setOnClickListener(orientation_radio_listener);

        // Any stored value other than 1 or 2 checks the saved-orientation button.
        if(act.orientation == 1)
            radio_p.setChecked(true);
        else if(act.orientation == 2)
            radio_l.setChecked(true);
        else
            radio_s.setChecked(true);

        borderSeekPercent = ((TextView) ll.findViewById(R.id.borderSeekPercent));
        percent = getString(R.string.border_transparency) + ": " + (100 - (int) brA) + "%";
        borderSeekPercent.setText(percent);

        // The flags are reset only after both sliders are positioned, so that setup does not count
        // as a user change; origImage is also cleared so an image picked earlier is not used
        // again.
        act.boardFlag = false;
        act.borderFlag = false;
        act.origImage = null;

        // If either stored path is empty, both board and border count as changed from the start.
        if (act.path.length() == 0 || act.bpath.length() == 0) {
            act.boardFlag = true;
            act.borderFlag = true;
        }

        return ll;
    }

    // 1 = portrait, 2 = landscape, 3 = saved orientation
    private View.OnClickListener orientation_radio_listener = new View.OnClickListener() {
        public void onClick(View v) {
            RadioButton rb = (RadioButton) v;
            // The button is recognised by its label against the localized strings, so an unmatched
            // label falls through to 3.
            if (rb.getText().equals(SettingsMarkerFrag.this.getString(R.string.portrait)))
                act.orientation = 1;
            else if(rb.getText().equals(SettingsMarkerFrag.this.getString(R.string.landscape)))
                act.orientation = 2;
            else
                act.orientation = 3;
        }
    };

    public void getImage() {
        // Without external storage, as reported by WhiteboardUtils.getExternalState, only a toast
        // is shown and no picker is opened.
        if (!WhiteboardUtils.getExternalState()) {
            Toast.makeText(act, R.string.must_have_external_storage,
                    Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
            intent.setType("image/*");
            startActivityForResult(intent, SELECT_IMAGE);
        }
    }

    /**
     * The cropper writes to the activity's temp file, and the CROP_IMAGE result later reads the
     * same file back as origImage.
     */
    private Uri getTempUri() {
        return Uri.fromFile(act.getTempFile());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed results are ignored and leave the flags and image alone.
        if (resultCode == Activity.RESULT_OK) {
            // A null intent stops both steps, including the crop result, even though that one only
            // uses the temp file.
            if (intent == null) {
                Log.w(TAG, "Null Image");
                Toast.makeText(act, "Null Image", Toast.LENGTH_SHORT).show();
            } else {
                if (requestCode == SELECT_IMAGE) {
                    Uri uri = intent.getData();
                    try {
                        Intent i = new Intent(act, CropImage.class);
                        // The cropper is asked to save a PNG to the temp Uri instead of returning
                        // the bitmap in the result.
                        i.putExtra("return-data", false);
                        i.putExtra("output", getTempUri());
                        i.putExtra("outputFormat",
                                Bitmap.CompressFormat.PNG.toString());
                        i.setDataAndType(uri, "image/*");
                        startActivityForResult(i, CROP_IMAGE);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        Toast.makeText(act, R.string.image_crop_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                }

                // A finished crop marks the board as changed and sets boardType to 1, together
                // with the new image file.
                if (requestCode == CROP_IMAGE) {
                    act.origImage = act.getTempFile();
                    act.boardFlag = true;
                    act.boardType = 1;
                }
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Progress becomes alpha the same way as in setup: 40 gives 102; the text shows 100 minus
        // the progress, here 60%.
        double d = (((double) progress) / 100.0) * 255.0;
        if (seekBar == boardSeek) {
            act.boardAlpha = (int) d;
            act.boardFlag = true;
            if (boardSeekPercent != null) {
                String percent = getString(R.string.board_transparency) + ": " + (100 - progress) + "%";
                boardSeekPercent.setText(percent);
            }
        }
        if (seekBar == borderSeek) {
            act.borderAlpha = (int) d;
            act.borderFlag = true;
            if (borderSeekPercent != null) {
                String percent = getString(R.string.border_transparency) + ": " + (100 - progress) + "%";
                borderSeekPercent.setText(percent);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
