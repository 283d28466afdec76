/*
 * Shows one stored photo full-screen with two overlay modes. In points mode, a tap on the photo
 * asks for a new point, and saved points appear as clickable markers placed by thousandths of the
 * photo size. In drawing mode, finger strokes are painted on a bitmap; when the activity finishes,
 * that bitmap goes into the database and a widget-sized PNG file. onCreate builds the layout and
 * reads colors from the database, onResume decodes the photo, and PhotoRL.onSizeChanged records
 * the view size, places the markers and creates the overlay views. Those views size themselves to
 * the fit-center photo through the shared fields photoX/Y, viewX/Y, the two aspect ratios and
 * photoScaledX/Y. Rotation runs on a background task that turns the image files, point coordinates
 * and drawing by 90 degrees and then rebuilds everything.
 */
package com.pelritix.whiteboardpro;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class WhiteboardPhotoView extends FragmentActivity {

	private WhiteboardDb db;
	private SharedPreferences settings;

	/**
	 * wid comes from the "appWidgetId" extra, defaulting to the invalid id; wid_use is derived
	 * from it and passed to every dialog.
	 */
	private int wid;
	private int wid_use;
	private int photo_id;
	private String directory;

	private int textColor;
	private int boardColor;
	private int markerColor;
	private int markerSize;
	private boolean mode; // true = points; false = drawing
	/**
	 * photoPoint is the marker color index read from the toggle_pos column; POINT is the drawable
	 * that getPointColor maps it to.
	 */
	private int photoPoint;
	private int POINT;

	private PhotoRL layout;
	/**
	 * Size of the photo as actually displayed inside the layout, set by photoScaledDimensions;
	 * both overlay views measure to it and isPoint divides by it.
	 */
	int photoScaledX;
	int photoScaledY;
	/**
	 * Pixel size of the decoded bitmap, which after sampling is the file size divided by
	 * inSampleSize; only the ratio between the two is used for layout.
	 */
	private int photoX;
	private int photoY;
	private int viewX;
	private int viewY;
	/**
	 * Comparing aspectPhoto with aspectScreen decides whether the photo fills the view width or
	 * the view height.
	 */
	private float aspectPhoto;
	private float aspectScreen;
	private Bitmap photo_bitmap;
	private ImageView photo;
	PaintView paintView;
	IndicatorView indicatorView;
	/**
	 * True while the eraser is active; the erase button and setErase set it, and PaintView.erase
	 * reads it to choose which paint settings to apply.
	 */
	private boolean ERASE;
	private RelativeLayout points;
	/**
	 * Hold the most recently shown dialog fragments; displayDialog replaces them on every call.
	 */
	private NewDialog nd = NewDialog.newDialog(-1, new Bundle());
	private NewAlertDialog nad = NewAlertDialog.newDialog(-1, new Bundle());

	/**
	 * Result codes set before finishing when the photo decodes to null (RESULT_NULL) or still runs
	 * out of memory at the largest sample size (RESULT_MEMORY).
	 */
	public static final int RESULT_NULL = 101;
	public static final int RESULT_MEMORY = 100;

	/**
	 * Drawing restored from saved instance state; PaintView.loadCanvas uses it once and then sets
	 * it to null.
	 */
	private Bitmap drawing_bitmap;

	private LinearLayout photo_toolbar;
	private ImageView erase;

	ProgressDialog rotateDialog;

	/**
	 * Point coordinates are stored as ints in thousandths of the photo size, so 250 means 25%
	 * across.
	 */
	public static final int PRECISION = 1000;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// OK is the default result; loadPhoto may replace it with RESULT_NULL or RESULT_MEMORY
		// before finishing.
		setResult(RESULT_OK, getIntent());

		settings = getSharedPreferences("WhiteboardPro",
				Context.MODE_PRIVATE);
		// Mode is kept across sessions in preferences and defaults to points mode.
		mode = settings.getBoolean("PHOTO_MODE", true);

		// getActionBar is missing on older platforms and throws NoSuchMethodError there; the
		// fallback hides the title bar instead, which has to happen before setContentView further
		// down.
		try {
			ActionBar bar = this.getActionBar();
			bar.setDisplayShowHomeEnabled(false);
			bar.setDisplayShowTitleEnabled(false);
		} catch (NoSuchMethodError e1) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		photo = new ImageView(this);
		photo.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// FIT_CENTER scaling is what photoScaledDimensions and populate reproduce, so the centered
		// overlay views line up with the visible image.
		photo.setScaleType(ImageView.ScaleType.FIT_CENTER);

		layout = new PhotoRL(this);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.addView(photo);

		// Full-size translucent layer that holds the point markers; populate positions each marker
		// with margins.
		points = new RelativeLayout(this);
		points.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		points.setBackgroundColor(Color.argb(50, 255, 0, 0));
		layout.addView(points);

		ImageView color = new ImageView(this);
		color.setImageResource(R.drawable.photo_color);
		color.setPadding(20, 5, 10, 5);
		color.setBackgroundResource(R.drawable.menu_highlight_selector);
		color.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayDialog(-15, null);
			}
		});

		ImageView thickness = new ImageView(this);
		thickness.setImageResource(R.drawable.photo_thickness);
		thickness.setPadding(10, 5, 10, 5);
		thickness.setBackgroundResource(R.drawable.menu_highlight_selector);
		thickness.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayDialog(-16, null);
			}
		});

		erase = new ImageView(this);
		erase.setImageResource(R.drawable.photo_erase);
		erase.setPadding(10, 5, 10, 5);
		erase.setBackgroundResource(R.drawable.menu_highlight_selector);
		erase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the eraser is on, this click turns it off and erase(0) restores the marker
				// paint because ERASE is already false; when it is off, it opens dialog -8, and
				// the eraser becomes active only through setErase.
				if (ERASE) {
					erase.setBackgroundResource(R.drawable.menu_highlight_selector);
					ERASE = false;
					paintView.erase(0);
				} else {
					displayDialog(-8, null);
				}
			}
		});

		ImageView clear = new ImageView(this);
		clear.setImageResource(R.drawable.photo_clear);
		clear.setPadding(10, 5, 10, 5);
		clear.setBackgroundResource(R.drawable.menu_highlight_selector);
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				paintView.clear();
			}
		});

		ImageView undo = new ImageView(this);
		undo.setImageResource(R.drawable.photo_undo);
		undo.setPadding(10, 5, 20, 5);
		undo.setBackgroundResource(R.drawable.menu_highlight_selector);
		undo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				paintView.undo();
			}
		});

		photo_toolbar = new LinearLayout(this);
		photo_toolbar.setOrientation(LinearLayout.HORIZONTAL);
		photo_toolbar.addView(color);
		photo_toolbar.addView(thickness);
		photo_toolbar.addView(erase);
		photo_toolbar.addView(clear);
		photo_toolbar.addView(undo);
		photo_toolbar.setBackgroundColor(Color.argb(50, 0, 0, 0));

		RelativeLayout.LayoutParams ptLP = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Pins the toolbar to the bottom edge; modePoints hides it and modeDrawing shows it.
		ptLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout.addView(photo_toolbar, ptLP);

		setContentView(layout);

		Bundle extras = getIntent().getExtras();
		wid = extras.getInt("appWidgetId",
				AppWidgetManager.INVALID_APPWIDGET_ID);
		wid_use = WhiteboardUtils.getWIDtoUse(this, wid);
		photo_id = extras.getInt("com.pelritix.whiteboardpro.id");
		directory = extras.getString("com.pelritix.whiteboardpro.directory");

		db = new WhiteboardDb(this);
		db.open();
		// The note row is fetched by wid, not wid_use; textColor takes the color column when
		// temp_text is 0 and temp_text_color otherwise.
		Cursor c = db.fetchNote(wid);
		textColor = c.getInt(c.getColumnIndexOrThrow("temp_text"))==0?
				c.getInt(c.getColumnIndexOrThrow("color")):
				c.getInt(c.getColumnIndexOrThrow("temp_text_color"));
		boardColor = c.getInt(c.getColumnIndexOrThrow("bColor"));
		markerColor = c.getInt(c.getColumnIndexOrThrow("mColor"));
		markerSize = c.getInt(c.getColumnIndexOrThrow("mSize"));
		photoPoint = c.getInt(c.getColumnIndexOrThrow("toggle_pos"));
		POINT = WhiteboardPhotoView.getPointColor(photoPoint, true);
		c.close();
		// The database is closed after each use; every later method reopens it around its own
		// queries.
		db.close();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v("WHITEBOARD PHOTO", "onResume()");

		// The photo is decoded again on every resume because onPause recycles the bitmap.
		loadPhoto();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v("WHITEBOARD PHOTO", "onPause()");

		// Frees the photo's memory while paused; the ImageView keeps a reference to it, so
		// onResume must reload before the view draws again.
		if (photo_bitmap != null) {
			photo_bitmap.recycle();
		}

		if (rotateDialog != null) {
			rotateDialog.dismiss();
		}

		// Only a finishing activity saves the drawing and stores the mode; a pause for any other
		// reason leaves both as they are.
		if (isFinishing()) {
			if (paintView != null) {
				paintView.save();
			}

			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean("PHOTO_MODE", mode);
			edit.commit();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.v("WHITEBOARD PHOTO", "onSaveInstanceState()");

		// Carries unsaved strokes across recreation as a PNG under "blob"; onRestoreInstanceState
		// decodes it into drawing_bitmap for loadCanvas. This step needs paintView to exist
		// already.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		paintView.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] ba = baos.toByteArray();
		outState.putByteArray("blob", ba);

		outState.putInt("markerColor", markerColor);
		outState.putInt("markerSize", markerSize);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		Log.v("WHITEBOARD PHOTO", "onSaveInstanceState()");

		if (inState != null) {
			Log.v("WHITEBOARD PHOTO", "onSaveInstanceState()  inState != null");

			byte[] b = inState.getByteArray("blob");
			drawing_bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);

			markerColor = inState.getInt("markerColor");
			markerSize = inState.getInt("markerSize");
			// In a new instance paintView is usually still null here, because it is created only
			// once the layout has a size; PaintView.initialize then picks up the restored
			// markerColor and markerSize fields.
			if (paintView != null) {
				paintView.mPaint.setColor(markerColor);
				paintView.mPaint.setStrokeWidth(markerSize);
				paintView.startPaint.setColor(markerColor);
				paintView.startPaint.setStrokeWidth(markerSize);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every call so the mode item shows the mode one would switch to:
		// points when drawing, drawing when in points mode.
		menu.clear();

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_view, menu);

		MenuItem m = menu.findItem(R.id.menu_photo_mode);
		if (!mode) {
			m.setTitle(R.string.points_mode);
			m.setIcon(R.drawable.photo_mode_point);
		} else {
			m.setTitle(R.string.drawing_mode);
			m.setIcon(R.drawable.photo_mode_marker);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.menu_photo_mode:
			toggleMode();
			break;
		case R.id.menu_photo_rotate:
			rotate90();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	private void loadPhoto() {
		Log.v("WHITEBOARD PHOTO", "loadPhoto()");

		boolean flag = true;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;

		// Halves the resolution after each out-of-memory failure: sample sizes 1, 2, 4 up to 64
		// are tried, and once the size doubles to 128 the check below gives up with RESULT_MEMORY.
		while (flag) {
			if (opts.inSampleSize > 64) {
				// result of error
				setResult(RESULT_MEMORY);
				finish();
				break;
			}
			try {
				// decodeFile returns null for a missing or unreadable file, so getWidth then
				// throws the NullPointerException handled below.
				File image = new File(WhiteboardUtils.getPhotoDir(), (directory + "/photo.jpeg"));

				photo_bitmap = BitmapFactory
						.decodeFile(image.getAbsolutePath(), opts);
				photo.setImageBitmap(photo_bitmap);
				photoX = photo_bitmap.getWidth();
				photoY = photo_bitmap.getHeight();
				aspectPhoto = (float) photoX / (float) photoY;
				flag = false;
				
			} catch (NullPointerException e) {
				// result of error
				setResult(RESULT_NULL);
				finish();
				flag = false;
				
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				flag = true;
				
			}

			// Also runs after a success or a null failure, but the cleared flag ends the loop, so
			// the doubled value goes unused.
			opts.inSampleSize *= 2;
		}
	}

	/**
	 * Fix all points to match current aspect ratios
	 */
	public void populate() {
		// Rebuilds every marker from the database rows for photo_id, so it can be rerun after a
		// resize or rotation without leaving duplicates.
		points.removeAllViews();

		db.open();
		Cursor c = db.fetchPhotoPoints(photo_id);
		c.moveToFirst();

		while (!c.isAfterLast()) {
			final int row = c.getInt(c
					.getColumnIndexOrThrow("_id"));
			final String note = c.getString(c
					.getColumnIndexOrThrow("mpath"));
			final byte[] blob = c.getBlob(c
					.getColumnIndexOrThrow("mblob"));
			final String audio = c.getString(c
					.getColumnIndexOrThrow("name"));

			// Converts the stored thousandths to a fraction, for example 250 to 0.25.
			float percX = c.getInt(c
					.getColumnIndexOrThrow("percentX"))
					/ (float) PRECISION;
			float percY = c.getInt(c
					.getColumnIndexOrThrow("percentY"))
					/ (float) PRECISION;

			// create image view for point
			ImageView iv = new ImageView(this);
			iv.setImageResource(POINT);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					if (audio.length() > 0) {
						bundle.putInt("com.pelritix.whiteboardpro.id", row);
						bundle.putString("com.pelritix.whiteboardpro.audio", audio);
						displayDialog(-14, bundle);
					} else if (blob.length > 0) {
						bundle.putInt("com.pelritix.whiteboardpro.id", row);
						bundle.putByteArray("com.pelritix.whiteboardpro.blob", blob);
						displayDialog(-13, bundle);
					} else {
						bundle.putInt("com.pelritix.whiteboardpro.id", row);
						bundle.putString("com.pelritix.whiteboardpro.note", note);
						displayDialog(-12, bundle);
					}
				}
			});

			Drawable d = iv.getDrawable();
			int x, y;

			// Example: view 1000x600 and photo 2000x1000 fill the width; scaled height is 500,
			// diff is (600-500)/2 = 50, so a point at 0.5, 0.5 lands at x 500 and y 300. These
			// local scaled sizes shadow the fields and leave them unchanged.
			if (aspectPhoto > aspectScreen) {
				// picture wider than view, fill view width
				x = (int) (viewX * percX);
				int photoScaledY = (int) (photoY * ((double) viewX / photoX));
				float diff = (viewY - photoScaledY) / 2;
				y = (int) (photoScaledY * percY + diff);

				// x correction
				float gapX = viewX - x;
				if (gapX < d.getIntrinsicWidth() / 2) {
					x = (int) (x - ((d.getIntrinsicWidth() / 2) - gapX));
				}

				// y correction
				float gapY = viewY - diff - y;
				if (gapY < d.getIntrinsicHeight() / 2) {
					y = (int) (y - ((d.getIntrinsicHeight() / 2) - gapY));
				}

			} else {
				// view wider than picture, fill view height
				int photoScaledX = (int) (photoX * ((double) viewY / photoY));
				// (viewX - photoScaledX) / 2 is integer division before it is stored as a float,
				// so an odd gap loses half a pixel.
				float diff = (viewX - photoScaledX) / 2;
				x = (int) (photoScaledX * percX + diff);
				y = (int) (viewY * percY);

				// x correction
				float gapX = viewX - diff - x;
				if (gapX < d.getIntrinsicWidth() / 2) {
					x = (int) (x - ((d.getIntrinsicWidth() / 2) - gapX));
				}

				// y correction
				float gapY = viewY - y;
				if (gapY < d.getIntrinsicHeight() / 2) {
					y = (int) (y - ((d.getIntrinsicHeight() / 2) - gapY));
				}
			}

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Margins are offset by half the icon size so the icon is centered on the computed
			// point.
			params.leftMargin = x - d.getIntrinsicWidth() / 2;
			params.topMargin = y - d.getIntrinsicHeight() / 2;

			// add point to layout
			points.addView(iv, params);
			c.moveToNext();
		}
		c.close();
		db.close();

		Log.v("WHITEBOARD PHOTO", " . . . . . ");
		Log.v("WHITEBOARD PHOTO", points.getChildCount() + " ");
	}

	/**
	 * Initialize and add the two views to the layout.
	 */
	private void setupViews(boolean override) {
		// Both overlays are centered so they sit exactly over the fit-center image, since each
		// measures itself to the scaled photo size.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);

		// With override false only missing views are created, so repeated size changes keep the
		// existing views and drawing; override true replaces them so they reload from the database
		// after a rotation.
		if (indicatorView == null || override) {
			if (override)
				layout.removeView(indicatorView);
			indicatorView = new IndicatorView(this);
			layout.addView(indicatorView, lp);
		}

		if (paintView == null || override) {
			if (override)
				layout.removeView(paintView);
			paintView = new PaintView(this);
			layout.addView(paintView, lp);
		}

		// Reapplies the current mode so the right overlay is raised above the other.
		if (mode) {
			modePoints();
		} else {
			modeDrawing();
		}
	}

	/**
	 * Open the new point dialog if the touch lies on the scaled photo.
	 */
	private void isPoint(float x, float y) {
		// Coordinates are relative to IndicatorView, which spans only the scaled photo, so
		// anything outside 0 to photoScaled on either axis is off the photo and ignored.
		if (x < 0 || y < 0) {
			return;
		}

		photoScaledDimensions();

		if (x > photoScaledX || y > photoScaledY) {
			return;
		}

		// Example: scaled width 1000 and a touch at x 250 give percX 0.25; the fraction goes to
		// dialog 14 along with photo_id.
		float percX = x / photoScaledX;
		float percY = y / photoScaledY;

		Bundle bundle = new Bundle();
		bundle.putInt("com.pelritix.whiteboardpro.id", photo_id);
		bundle.putFloat("com.pelritix.whiteboardpro.percX", percX);
		bundle.putFloat("com.pelritix.whiteboardpro.percY", percY);
		displayDialog(14, bundle);
	}

	/**
	 * Same fit-center math as populate but with float division; both overlay views call it from
	 * onMeasure. Example: view 1000x600 and photo 1000x2000 fill the height, giving a scaled size
	 * of 300x600.
	 */
	private void photoScaledDimensions() {
		if (aspectPhoto > aspectScreen) {
			// picture wider than view, fill view width
			photoScaledX = viewX;
			photoScaledY = (int) (photoY * ((float) viewX / photoX));

		} else {
			// view wider than picture, fill view height
			photoScaledX = (int) (photoX * ((float) viewY / photoY));
			photoScaledY = viewY;
		}
	}

	public void displayDialog(int id, Bundle b) {
		FragmentManager fragMan = getSupportFragmentManager();
		FragmentTransaction fragTransaction = fragMan.beginTransaction();

		// Every dialog gets the current colors, marker size, directory and wid_use; putAll then
		// lets the caller's keys override any of the same name.
		Bundle bundle = new Bundle();
		bundle.putBoolean("com.pelritix.whiteboardpro.isPhotoView", true);
		bundle.putInt("com.pelritix.whiteboardpro.wid_use", wid_use);
		bundle.putString("com.pelritix.whiteboardpro.directory", directory);
		bundle.putInt("com.pelritix.whiteboardpro.textColor", textColor);
		bundle.putInt("com.pelritix.whiteboardpro.boardColor", boardColor);
		bundle.putInt("com.pelritix.whiteboardpro.markerColor", markerColor);
		bundle.putInt("com.pelritix.whiteboardpro.markerSize", markerSize);

		if (b != null) {
			bundle.putAll(b);
		}

		// Ids above 1 open NewDialog and all others, including every negative id, open
		// NewAlertDialog; both use the "dialog" tag.
		if (id > 1) {
			nd = NewDialog.newDialog(id, bundle);
			nd.show(fragTransaction, "dialog");

		} else {
			nad = NewAlertDialog.newDialog(id, bundle);
			nad.show(fragTransaction, "dialog");
		}
	}

	/**
	 * Convert a point color index into the corresponding point resource or
	 * color.
	 * 
	 * @param photoPoint
	 *            specifies color
	 * @param resource
	 *            true to find R.drawable, false to find Color.COLOR_NAME
	 * @return integer for desired resource
	 */
	public static int getPointColor(int photoPoint, boolean resource) {
		// Indices 0 to 7 map to fixed colors; any other value, including 8 and negatives, falls
		// through to yellow.
		if (photoPoint == 0) {
			return resource ? R.drawable.photo_point_gray : Color.DKGRAY;
		} else if (photoPoint == 1) {
			return resource ? R.drawable.photo_point_black : Color.BLACK;
		} else if (photoPoint == 2) {
			return resource ? R.drawable.photo_point_white : Color.WHITE;
		} else if (photoPoint == 3) {
			return resource ? R.drawable.photo_point_blue : Color.BLUE;
		} else if (photoPoint == 4) {
			return resource ? R.drawable.photo_point_green : Color.GREEN;
		} else if (photoPoint == 5) {
			return resource ? R.drawable.photo_point_pink : Color.MAGENTA;
		} else if (photoPoint == 6) {
			return resource ? R.drawable.photo_point_red : Color.RED;
		} else if (photoPoint == 7) {
			return resource ? R.drawable.photo_point_cyan : Color.CYAN;
		} else {
			return resource ? R.drawable.photo_point_yellow : Color.YELLOW;
		}
	}

	private void toggleMode() {
		if (mode) {
			// switch to drawing
			modeDrawing();

		} else {
			// switch to points
			modePoints();
		}

		// invalidateOptionsMenu is absent on older platforms; the error is ignored because
		// onPrepareOptionsMenu rebuilds the menu from mode whenever it is next shown.
		try {
			invalidateOptionsMenu();
		} catch (NoSuchMethodError e) {
		}
	}

	private void modePoints() {
		// bringToFront makes a view the last child, so call order sets the stacking: the active
		// overlay first, then the markers and toolbar above it so they stay visible.
		photo_toolbar.setVisibility(View.GONE);
		indicatorView.bringToFront();

		mode = true;

		points.bringToFront();
		photo_toolbar.bringToFront();
	}

	private void modeDrawing() {
		photo_toolbar.setVisibility(View.VISIBLE);
		paintView.bringToFront();

		mode = false;

		points.bringToFront();
		photo_toolbar.bringToFront();
	}

	/**
	 * pre true opens dialog -10 instead of applying the color right away.
	 */
	public void colorChanged(int color, boolean pre) {
		if (!pre) {
			setColor(color);

		} else {
			displayDialog(-10, null);
		}
	}

	public void setColor(int color) {
		// The field and both paints change together, because PaintView.erase(0) restores the
		// paints from markerColor and markerSize.
		markerColor = color;
		paintView.mPaint.setColor(markerColor);
		paintView.startPaint.setColor(markerColor);
	}

	public void setSize(int size) {
		markerSize = size;
		paintView.mPaint.setStrokeWidth(markerSize);
		paintView.startPaint.setStrokeWidth(markerSize);
	}

	public void setErase(int size) {
		// ERASE has to be set before paintView.erase runs, since that method picks the eraser
		// settings by reading it.
		erase.setBackgroundColor(Color.argb(100, 51, 181, 229));
		ERASE = true;
		paintView.erase(size);
	}

	private void rotate90() {
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
			@Override
			protected void onPreExecute() {
				// Stored in a field so onPause can dismiss it if the activity pauses while
				// rotating.
				rotateDialog = ProgressDialog.show(WhiteboardPhotoView.this,
						"", getString(R.string.rotating), true);
			}

			@Override
			protected Object doInBackground(Object... params) {
				Matrix matrix = new Matrix();
				// A positive angle turns the image clockwise on screen; the thumbnail, widget and
				// full photo are each decoded, turned and written back over the same JPEG file at
				// quality 100.
				matrix.preRotate(90);

				File dir = new File(WhiteboardUtils.getPhotoDir(),
						(directory));

				Bitmap thumb = BitmapFactory.decodeFile(new File(dir,
						"photo_thumb.jpeg").getAbsolutePath());
				thumb = Bitmap.createBitmap(thumb, 0, 0, thumb.getWidth(),
						thumb.getHeight(), matrix, true);
				try {
					FileOutputStream eos = new FileOutputStream(new File(dir,
							"photo_thumb.jpeg"));
					if (eos != null) {
						thumb.compress(Bitmap.CompressFormat.JPEG, 100, eos);
						eos.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				thumb.recycle();

				Bitmap widget = BitmapFactory.decodeFile(new File(dir,
						"photo_widget.jpeg").getAbsolutePath());
				widget = Bitmap.createBitmap(widget, 0, 0, widget.getWidth(),
						widget.getHeight(), matrix, true);
				try {
					FileOutputStream eos = new FileOutputStream(new File(dir,
							"photo_widget.jpeg"));
					if (eos != null) {
						widget.compress(Bitmap.CompressFormat.JPEG, 100, eos);
						eos.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				widget.recycle();

				Bitmap photo = BitmapFactory.decodeFile(new File(dir,
						"photo.jpeg").getAbsolutePath());
				photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(),
						photo.getHeight(), matrix, true);
				try {
					FileOutputStream eos = new FileOutputStream(new File(dir,
							"photo.jpeg"));
					if (eos != null) {
						photo.compress(Bitmap.CompressFormat.JPEG, 100, eos);
						eos.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				photo.recycle();

				db.open();
				Cursor c = db.fetchPhotoPoints(photo_id);
				c.moveToFirst();
				while (!c.isAfterLast()) {
					int row = c.getInt(c
							.getColumnIndexOrThrow("_id"));

					int percX = c.getInt(c
							.getColumnIndexOrThrow("percentX"));
					int percY = c.getInt(c
							.getColumnIndexOrThrow("percentY"));

					// Clockwise rotation maps a point (x, y) to (1 - y, x) in thousandths: for
					// example percX 200, percY 100 becomes X 900, Y 200.
					db.updatePhotoX(row, PRECISION - percY);
					db.updatePhotoY(row, percX);

					c.moveToNext();
				}
				db.close();

				// Turns the drawing too and writes it to the database, where the new PaintView
				// created by setupViews(true) reads it.
				paintView.rotate();

				return null;
			}

			@Override
			protected void onProgressUpdate(Object... progress) {
			}

			@Override
			protected void onPostExecute(Object object) {
				// Back on the UI thread: reload the turned photo to get the new aspect ratio, then
				// re-place the markers and replace both overlays for the new scaled size.
				rotateDialog.dismiss();
				loadPhoto();
				populate();
				setupViews(true);
			}
		};

		task.execute();
	}

	/**
	 * IndicatorView
	 */
	public class IndicatorView extends View {

		private Bitmap mBitmap;
		private Canvas mCanvas;
		private Paint mBitmapPaint;
		private Paint mPaint;

		public IndicatorView(Context c) {
			super(c);
			initialize();
		}

		public void initialize() {
			Log.v("WHITEBOARD PHOTO", "IndicatorView.initialize()");

			mBitmapPaint = new Paint(Paint.DITHER_FLAG);
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);
			mPaint.setColor(Color.RED);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeWidth(4);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			Log.v("WHITEBOARD PHOTO", "IndicatorView.onMeasure()");

			// match image size
			photoScaledDimensions();
			setMeasuredDimension(photoScaledX, photoScaledY);
			refresh();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (mBitmap != null) {
				canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
			}
		}

		private void touch_start(float x, float y) {
			mCanvas.drawCircle(x, y, 50, mPaint);
		}

		private void touch_move(float x, float y) {
			// Clearing first leaves only one circle visible while the finger moves; touch_start
			// draws without clearing.
			mBitmap.eraseColor(Color.TRANSPARENT);
			mCanvas.drawCircle(x, y, 50, mPaint);
		}

		private void touch_up(float x, float y) {
			mBitmap.eraseColor(Color.TRANSPARENT);
			isPoint(x, y);
		}

		/**
		 * Recreate the bitmap and canvas with the current image size
		 */
		private void refresh() {
			Log.v("WHITEBOARD PHOTO", "IndicatorView.refresh()");

			// Recycles the old bitmap before replacing it, since every measure pass creates a new
			// one.
			if (mBitmap != null) {
				mBitmap.recycle();
			}
			mBitmap = Bitmap.createBitmap(photoScaledX, photoScaledY,
					Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			invalidate();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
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
				touch_up(x, y);
				invalidate();
				break;
			}
			return true;
		}
	}

	/**
	 * CustomView implementing a drawing mode
	 */
	public class PaintView extends View {

		private Bitmap mBitmap;
		private Canvas mCanvas;
		private Path mPath;
		private Paint mBitmapPaint;
		public Paint mPaint;
		/**
		 * Filled paint that draws a dot at touch-down so a tap without movement still leaves a
		 * mark.
		 */
		public Paint startPaint;

		/**
		 * Moves smaller than 4 pixels on both axes are ignored, which limits path points from
		 * finger jitter.
		 */
		private static final float TOUCH_TOLERANCE = 4;
		private float mX, mY;

		public int drawing_row;
		public byte[] drawing_blob;
		/**
		 * Set once loadCanvas has run, so later measure passes do not reload and overwrite
		 * strokes.
		 */
		private boolean hasLoaded = false;

		public PaintView(Context c) {
			super(c);
			initialize();
		}

		public void initialize() {
			mBitmapPaint = new Paint(Paint.DITHER_FLAG);
			mPath = new Path();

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

			db.open();
			Cursor c = db.fetchPhotoDrawing(photo_id);
			// With no drawing row for this photo yet, one is created and the blob starts empty,
			// which loadCanvas treats as a blank canvas.
			if (c.getCount() == 0) {
				drawing_row = (int) (db.createPhoto(wid, photo_id, -1, -1));
				drawing_blob = new byte[0];
			} else {
				c.moveToFirst();
				drawing_row = c
						.getInt(c.getColumnIndexOrThrow("_id"));
				drawing_blob = c
						.getBlob(c
								.getColumnIndexOrThrow("mblob"));
			}
			c.close();
			db.close();
		}

		/**
		 * Finish setting up canvas sized to match image view
		 */
		public void loadCanvas() {
			Log.v("WHITEBOARD PHOTO", "PaintView.loadCanvas()");
			
			Bitmap bitmap;
			// Source order: a bitmap restored from instance state, then a blank canvas for an
			// empty blob, then the saved blob. createScaledBitmap at the same size can return its
			// input, and the check keeps that bitmap from being recycled while it is still used.
			if (drawing_bitmap != null) {
				bitmap = Bitmap.createScaledBitmap(drawing_bitmap,
						drawing_bitmap.getWidth(), drawing_bitmap.getHeight(),
						true);
				if (bitmap != drawing_bitmap) {
					drawing_bitmap.recycle();
				}
				drawing_bitmap = null;

			} else if (drawing_blob.length == 0) {
				bitmap = Bitmap.createBitmap(photoScaledX, photoScaledY, Bitmap.Config.ARGB_8888);

			} else {
				bitmap = BitmapFactory.decodeByteArray(drawing_blob, 0,
						drawing_blob.length);
			}
			Drawable d = new BitmapDrawable(bitmap);

			// Draws the source stretched into a fresh bitmap of the current scaled size, so a
			// drawing saved at another size fits the photo as now displayed.
			bitmap = Bitmap.createBitmap(photoScaledX, photoScaledY,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			d.setBounds(0, 0, photoScaledX, photoScaledY);
			d.draw(canvas);

			this.mBitmap = bitmap;
			this.mCanvas = canvas;
			invalidate();
			hasLoaded = true;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// match image size
			photoScaledDimensions();
			setMeasuredDimension(photoScaledX, photoScaledY);
			if (!hasLoaded) {
				loadCanvas();
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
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

			mCanvas.drawCircle(x, y, markerSize / 2, startPaint);
		}

		private void touch_move(float x, float y) {
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				// Smooths the stroke by using the previous point as the control point and ending
				// at the midpoint: from (10,10) to (20,10) the curve ends at (15,10).
				mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				mX = x;
				mY = y;
			}
		}

		private void touch_up() {
			mPath.lineTo(mX, mY);
			// Commits the stroke to the bitmap; onDraw draws the reset path as empty afterwards.
			mCanvas.drawPath(mPath, mPaint);
			mPath.reset();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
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

		public void clear() {
			Log.v("WHITEBOARD PHOTO", "PaintView.clear()");

			// Only the on-screen bitmap is replaced; the database keeps the old drawing until save
			// or rotate runs.
			mBitmap = Bitmap.createBitmap(photoScaledX, photoScaledY,
					Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);

			invalidate();
		}

		/**
		 * Discards every stroke since the last save or rotation by redrawing the saved blob,
		 * scaled to the current size, over a blank canvas.
		 */
		public void undo() {
			clear();

			if (drawing_blob.length != 0) {
				Bitmap decoded = BitmapFactory.decodeByteArray(drawing_blob, 0,
						drawing_blob.length);
				Bitmap b = Bitmap.createScaledBitmap(decoded, photoScaledX, photoScaledY,
						true);
				mCanvas.drawBitmap(b, 0, 0, mBitmapPaint);
				invalidate();
				decoded.recycle();
				b.recycle();
			}
		}

		public void erase(int size) {
			if (ERASE) {
				mPaint.setColor(Color.TRANSPARENT);
				mPaint.setStrokeWidth(size);
				mPaint.setStrokeCap(Paint.Cap.SQUARE);
				// CLEAR mode makes strokes remove pixels, leaving them transparent so the photo
				// underneath shows through.
				mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

				startPaint.setColor(Color.TRANSPARENT);
				startPaint.setStrokeWidth(size);
				startPaint.setStrokeCap(Paint.Cap.SQUARE);
				startPaint.setXfermode(new PorterDuffXfermode(
						PorterDuff.Mode.CLEAR));
			} else {
				mPaint.setColor(markerColor);
				mPaint.setStrokeWidth(markerSize);
				mPaint.setStrokeCap(Paint.Cap.ROUND);
				mPaint.setXfermode(null);

				startPaint.setColor(markerColor);
				startPaint.setStrokeWidth(markerSize);
				startPaint.setStrokeCap(Paint.Cap.ROUND);
				startPaint.setXfermode(null);
			}
		}

		/**
		 * Rotate this CustomView by 90 degrees clockwise
		 */
		private void rotate() {
			Log.v("WHITEBOARD PHOTO", "PaintView.rotate()");

			Matrix matrix = new Matrix();
			// Turns the drawing clockwise to match the rotated photo and stores it as the row's
			// PNG; the bitmap is recycled because setupViews(true) later replaces this view.
			matrix.postRotate(90);
			mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(),
					mBitmap.getHeight(), matrix, true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] ba = baos.toByteArray();

			db.open();
			db.updatePhotoMarker(drawing_row, ba);
			db.close();
			
			mBitmap.recycle();
		}

		/**
		 * Save this CustomView image to new file
		 */
		private void save() {
			File dir = WhiteboardPhotoFragment.getDirById(photo_id);
			// Removes the previous widget drawing file before writing a new one with a timestamped
			// name.
			WhiteboardPhotoFragment.getPhotoWidgetDrawing(dir).delete();

			Bitmap bitmap = mBitmap;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] ba = baos.toByteArray();

			db.open();
			db.updatePhotoMarker(drawing_row, ba);
			db.close();

			Bitmap widgetBitmap = BitmapFactory.decodeFile(new File(dir,
					"photo_widget.jpeg").getAbsolutePath());
			// Scales the drawing to the widget JPEG's pixel size so the PNG written below matches
			// that image; the full-size version went into the database above.
			bitmap = Bitmap.createScaledBitmap(bitmap,
					widgetBitmap.getWidth(), widgetBitmap.getHeight(), true);
			widgetBitmap.recycle();

			String file = "photo_widget_drawing" + System.currentTimeMillis()
					+ ".png";
			try {
				FileOutputStream eos = new FileOutputStream(new File(dir, file));
				if (eos != null) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, eos);
					eos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			bitmap.recycle();
		}
	}

	/**
	 * RelativeLayout that tracks its size to lay out the points and drawing
	 * views
	 */
	public class PhotoRL extends RelativeLayout {

		public static final int MAX_WIDTH = 500;

		public PhotoRL(Context context) {
			super(context);
		}

		public PhotoRL(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			Log.v("WHITEBOARD PHOTO", "PhotoRL.onSizeChanged()");

			viewX = getWidth();
			viewY = getHeight();
			aspectScreen = (float) viewX / (float) viewY;

			// populate points and set up views for the new size
			populate();
			setupViews(false);
		}
	}
}
