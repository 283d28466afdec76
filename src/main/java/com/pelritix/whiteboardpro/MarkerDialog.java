/*
 * Shows a dialog where a marker drawing is viewed, drawn, cleared, deleted or saved as a PNG
 * through WhiteboardDb. The constructor reads its settings from a Bundle, builds a toolbar above a
 * MarkerDialogPaintView, and picks the starting mode. With no blob it opens straight into drawing;
 * otherwise the stored image is shown read-only until edit is pressed. The inner view reads the
 * dialog's fields (blob, colors, size, orientation, EDIT) directly. Saving is deferred: the save
 * button only sets SAVE and dismisses, and onStop writes the bitmap.
 */
package com.pelritix.whiteboardpro;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;

class MarkerDialog extends Dialog {

    private int wid_use;
    private int boardColor, markerColor, markerSize;
    private int id;
    private float percX, percY;
    private byte[] blob;
    /**
     * True when the bundle carried no blob. It decides between creating a row and updating row id
     * on save, and whether trash touches the database.
     */
    private boolean isNew;
    /**
     * Gates touch drawing in the paint view; it starts true for new notes and is set by the edit
     * button otherwise.
     */
    private boolean EDIT = false;
    /**
     * Set only by the save button; onStop writes the image only when it is true, so dismissing any
     * other way discards the strokes.
     */
    private boolean SAVE = false;
    /**
     * Orientation is captured once at construction. Loading and saving both rotate by it, so
     * stored images stay in the portrait frame.
     */
    private int ORIENTATION;
    /**
     * Working bitmap built by loadCanvas; in portrait it is the same object as the view's mBitmap.
     */
    private Bitmap bitmap = null;

    private WhiteboardDb db;

    private MarkerDialogPaintView marker;

    private RelativeLayout bar;

    private ImageView edit, save, trash, clear;

    public MarkerDialog(Context c, Bundle bndl) {

        super(c);

        wid_use = bndl.getInt("com.pelritix.whiteboardpro.wid_use");
        boardColor = bndl.getInt("com.pelritix.whiteboardpro.boardColor");
        markerColor = bndl.getInt("com.pelritix.whiteboardpro.markerColor");
        markerSize = bndl.getInt("com.pelritix.whiteboardpro.markerSize");
        id = bndl.getInt("com.pelritix.whiteboardpro.id");
        percX = bndl.getFloat("com.pelritix.whiteboardpro.percX");
        percY = bndl.getFloat("com.pelritix.whiteboardpro.percY");
        blob = bndl.getByteArray("com.pelritix.whiteboardpro.blob");

        if (blob == null)
            isNew = true;
        else
            isNew = false;

        Configuration config = c.getResources().getConfiguration();
        ORIENTATION = config.orientation;
        db = new WhiteboardDb(c);

        marker = new MarkerDialogPaintView(c);

        FrameLayout CONTAINER = new FrameLayout(c); //to hold entire interface
        CONTAINER.setBackgroundColor(Color.WHITE);
        CONTAINER.setPadding(1, 1, 1, 1);

        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);

        bar = new RelativeLayout(c);
        bar.setBackgroundColor(Color.parseColor("#383940"));

        edit = new ImageView(c);
        RelativeLayout.LayoutParams eLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        eLP.leftMargin = 10;
        edit.setImageResource(R.drawable.photo_point_edit);
        edit.setPadding(8, 8, 8, 8);
        edit.setBackgroundResource(R.drawable.menu_highlight_selector);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EDIT = true;
                edit.setVisibility(View.GONE);
                save.setVisibility(View.VISIBLE);
                clear.setVisibility(View.VISIBLE);
            }
        });
        bar.addView(edit, eLP);

        save = new ImageView(c);
        RelativeLayout.LayoutParams sLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        sLP.leftMargin = 10;
        save.setImageResource(R.drawable.photo_point_save);
        save.setPadding(8, 8, 8, 8);
        save.setBackgroundResource(R.drawable.menu_highlight_selector);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SAVE = true;
                dismiss();
            }
        });
        bar.addView(save, sLP);

        trash = new ImageView(c);
        // A fixed id lets the clear button's LEFT_OF rule anchor to the trash button.
        trash.setId(10);
        trash.setImageResource(R.drawable.photo_point_trash);
        RelativeLayout.LayoutParams tLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        tLP.rightMargin = 10;
        trash.setPadding(10, 10, 10, 10);
        trash.setBackgroundResource(R.drawable.menu_highlight_selector);
        trash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new note has no row yet, so trash only closes; SAVE stays false, so onStop
                // writes nothing.
                if (!isNew) {
                    db.open();
                    db.deletePhotoNote(id);
                    db.close();
                }
                dismiss();
            }
        });
        bar.addView(trash, tLP);

        clear = new ImageView(c);
        RelativeLayout.LayoutParams cLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        cLP.addRule(RelativeLayout.LEFT_OF, trash.getId());
        clear.setImageResource(R.drawable.photo_point_clear);
        clear.setPadding(10, 10, 10, 10);
        clear.setBackgroundResource(R.drawable.menu_highlight_selector);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                marker.clear();
            }
        });
        bar.addView(clear, cLP);

        layout.addView(bar);
        layout.addView(marker);
        CONTAINER.addView(layout);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(CONTAINER);

        // Existing notes start read-only, with only edit and trash visible until edit reveals save
        // and clear.
        if (isNew) {
            edit.setVisibility(View.GONE);
            EDIT = true;
        } else {
            save.setVisibility(View.GONE);
            clear.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        // Runs when the dialog stops, which dismiss triggers. mBitmap is null if the view was
        // never laid out, and then nothing is saved.
        if (SAVE) {
            Bitmap b = marker.mBitmap;
            if (b != null) {
                // Landscape drawings are rotated 90 degrees before storing, so an 800x480 canvas
                // is stored as a 480x800 PNG; loadCanvas turns it back by -90.
                if (ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
                    Matrix m = new Matrix();
                    m.preRotate(90);
                    b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                }
                db.open();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] ba = baos.toByteArray();
                if (isNew) {
                    // Positions are stored as truncated thousandths, so percX 0.4567 becomes 456.
                    // The new row's id returned by createPhoto, narrowed to int, is then used to
                    // attach the PNG.
                    int row = (int) db.createPhoto(wid_use, id, (int) (percX * 1000), (int) (percY * 1000));
                    db.updatePhotoMarker(row, ba);
                } else {
                    // For an existing note, id is the row itself.
                    db.updatePhotoMarker(id, ba);
                }
                db.close();
            }
        }
    }

    /**
     * Finger-drawing surface. Committed strokes live in mBitmap, and the stroke in progress lives
     * in mPath until the finger lifts.
     */
    public class MarkerDialogPaintView extends View {

        private Paint mPaint;

        //drawing bitmap
        private Paint mBitmapPaint;
        private Paint startPaint;
        /**
         * Holds the committed strokes; onDraw shows nothing until loadCanvas sets it.
         */
        private Bitmap mBitmap;
        private Canvas mCanvas;
        private Path mPath;

        //bounds
        private int width_md;
        private int height_md;

        private float mX, mY;
        /**
         * Minimum movement in pixels, on either axis, before a touch point is added to the path.
         */
        private static final float TOUCH_TOLERANCE = 4;

        public MarkerDialogPaintView(Context c) {
            super(c);
            initialize();
        }

        /**
         * Both paints take markerColor and markerSize from the dialog: mPaint strokes the lines,
         * while startPaint fills the dot placed where each stroke starts.
         */
        public void initialize() {
            //initialize paints
            mPath = new Path();

            mBitmapPaint = new Paint(Paint.DITHER_FLAG);

            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setDither(true);
            mPaint.setColor(markerColor);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeWidth(markerSize);

            startPaint = new Paint();
            startPaint.setAntiAlias(true);
            startPaint.setDither(true);
            startPaint.setColor(markerColor);
            startPaint.setStyle(Paint.Style.FILL);
            startPaint.setStrokeJoin(Paint.Join.ROUND);
            startPaint.setStrokeCap(Paint.Cap.ROUND);
            startPaint.setStrokeWidth(markerSize);
        }

        /**
         * Needs width_md and height_md from onSizeChanged. A new note starts from a blank
         * transparent bitmap, an existing one from the decoded PNG, and either is redrawn
         * stretched to fit the view.
         */
        public void loadCanvas(){
            Log.v("WHITEBOARD PHOTO", "MarkerDialogPaintView.loadCanvas()");

            //create starting canvas
            if (blob == null) {
                bitmap = Bitmap.createBitmap(width_md, height_md, Bitmap.Config.ARGB_8888);
            } else {
                bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
            }

            // Stored images are portrait-framed, so in landscape the image is drawn into a height
            // by width bitmap and rotated -90 degrees: for an 800x480 view it is drawn at 480x800,
            // then turned into 800x480.
            if (ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
                //de-rotate bitmap and add to canvas
                Drawable d = new BitmapDrawable(bitmap);
                bitmap = Bitmap.createBitmap(height_md, width_md, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                d.setBounds(0, 0, height_md, width_md);
                d.draw(canvas);
                //re-rotate the bitmap canvas before drawing
                Matrix m = new Matrix();
                m.preRotate(-90);
                mBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                mCanvas = new Canvas(mBitmap);
            } else {
                //create starting canvas
                Drawable d = new BitmapDrawable(bitmap);
                bitmap = Bitmap.createBitmap(width_md, height_md, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                d.setBounds(0, 0, width_md, height_md);
                d.draw(canvas);
                mBitmap = bitmap;
                mCanvas = canvas;
            }

            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            width_md = MarkerDialog.this.marker.getWidth();
            height_md = MarkerDialog.this.marker.getHeight();

            loadCanvas();
            this.setBackgroundColor(boardColor);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Draws the committed bitmap, then the live stroke on top of it.
            if (mBitmap != null) {
                canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
                canvas.drawPath(mPath, mPaint);
            }
        }

        private void touch_start(float x, float y) {
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
            // The dot goes straight into the bitmap so a tap without movement still leaves a mark.
            // The radius uses integer division, so markerSize 7 gives radius 3.
            mCanvas.drawCircle(x, y, markerSize / 2, startPaint);
        }

        private void touch_move(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);

            // Small jitter is skipped: from (10,10), a move to (12,13) is ignored, while (16,10)
            // adds a curve with control point (10,10) ending at the midpoint (13,10).
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                mX = x;
                mY = y;
            }
        }

        private void touch_up() {
            // Ends the path at the last accepted point and commits it to the bitmap. The reset
            // then stops onDraw from drawing it a second time.
            mPath.lineTo(mX, mY);
            mCanvas.drawPath(mPath, mPaint);
            mPath.reset();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning true only in edit mode keeps MOVE and UP events coming after DOWN; in view
            // mode the event is declined and nothing is drawn.
            if (EDIT) {
                float x = event.getX();
                float y = event.getY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touch_start(x, y);
                        invalidate();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        touch_move(x, y);
                        invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        touch_up();
                        invalidate();
                        break;
                }

                return true;
            }

            return false;
        }

        /**
         * Replaces the committed strokes with a blank transparent bitmap of the view's size; the
         * stored blob is untouched until a save.
         */
        public void clear() {
            Log.v("WHITEBOARD PHOTO", "initialize()");
            mBitmap = Bitmap.createBitmap(width_md, height_md, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
            invalidate();
        }
    }
}
