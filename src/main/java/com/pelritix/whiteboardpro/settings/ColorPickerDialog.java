/*
 * Shows a square color wheel in a dialog and reports the chosen color through
 * OnColorChangedListener. Touching or dragging anywhere outside the centre disc recolors the disc
 * by interpolating between seven hue stops by the touch angle. A press that starts in the disc and
 * is released inside it reports that color with pre = false and dismisses the dialog. Tapping the
 * text below the wheel reports Color.TRANSPARENT with pre = true instead. The wheel's size comes
 * from a value stored in shared preferences, divided by 5, and is kept in static fields shared by
 * every wheel view.
 */
package com.pelritix.whiteboardpro.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelritix.whiteboardpro.R;

public class ColorPickerDialog extends Dialog {

    /**
     * pre is true only for the predefined-colors text, which sends Color.TRANSPARENT; the wheel
     * always sends false.
     */
    public interface OnColorChangedListener {
        void colorChanged(int color, boolean pre);
    }

    private OnColorChangedListener mListener;
    private int mInitialColor;

    private static class ColorPickerView extends View {
        private static final float PI = 3.1415925F;

        private Paint mPaint;
        private Paint mCenterPaint;
        private final int[] mColors;
        private OnColorChangedListener mListener;

        ColorPickerView(Context c, OnColorChangedListener l, int color, int x) {
            super(c);
            mListener = l;
            // Seven stops with red at both ends close the ring without a seam and split it into
            // six equal segments, which interpColor indexes by unit * 6.
            mColors = new int[]{0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
                    0xFFFFFF00, 0xFFFF0000
            };
            // The gradient is centred at the origin because onDraw translates the canvas to the
            // view centre before drawing the ring.
            Shader s = new SweepGradient(0, 0, mColors, null);

            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setShader(s);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(STROKE_WIDTH);

            mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mCenterPaint.setColor(color);
            mCenterPaint.setStrokeWidth(5);

            // These are static, so every ColorPickerView shares them and the latest construction
            // wins; x is half the view's side. With x = 144, CENTER_RADIUS is 29; below that it is
            // x/5, as x - 115 would leave no centre to tap (negative below 115).
            CENTER_X = x;
            CENTER_Y = x;
            CENTER_RADIUS = Math.max(x-115, x/5);
        }

        private boolean mTrackingCenter;
        private boolean mHighlightCenter;

        @Override
        protected void onDraw(Canvas canvas) {
            // A stroke straddles its path, so taking off half the stroke width keeps the outer
            // edge at CENTER_X, inside the measured square; with CENTER_X 144 and stroke 75, r is
            // 106.5 and the ring covers 69 to 144.
            float r = CENTER_X - mPaint.getStrokeWidth() * 0.5f;

            canvas.translate(CENTER_X, CENTER_X);

            canvas.drawOval(new RectF(-r, -r, r, r), mPaint);
            canvas.drawCircle(0, 0, CENTER_RADIUS, mCenterPaint);

            // While a press that started in the disc is held, a halo is drawn 5 px outside the
            // disc, fully opaque when the finger is inside and half transparent when it has slid
            // out.
            if (mTrackingCenter) {
                int c = mCenterPaint.getColor();
                mCenterPaint.setStyle(Paint.Style.STROKE);

                if (mHighlightCenter) {
                    mCenterPaint.setAlpha(0xFF);
                } else {
                    mCenterPaint.setAlpha(0x80);
                }
                canvas.drawCircle(0, 0,
                        CENTER_RADIUS + mCenterPaint.getStrokeWidth(),
                        mCenterPaint);

                // Restoring fill style and the saved color (alpha included) keeps the halo
                // settings out of the next draw of the disc.
                mCenterPaint.setStyle(Paint.Style.FILL);
                mCenterPaint.setColor(c);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            Log.v("onMeasure","onMeasure");
            // The measure specs are ignored, so the view is always a 2 * CENTER_X square whatever
            // its parent offers.
            setMeasuredDimension(CENTER_X*2, CENTER_Y*2);
        }

        /**
         * Rounded linear step from s toward d; ave(0, 255, 0.5) gives 128.
         */
        private int ave(int s, int d, float p) {
            return s + Math.round(p * (d - s));
        }

        /**
         * Example: unit 0.25 gives p 1.5, so i is 1 and the fraction is 0.5, mixing 0xFFFF00FF and
         * 0xFF0000FF into argb(255, 128, 0, 255).
         */
        private int interpColor(int colors[], float unit) {
            // The clamps keep i + 1 in range: unit 1 would otherwise give i = 6 and read
            // colors[7].
            if (unit <= 0) {
                return colors[0];
            }
            if (unit >= 1) {
                return colors[colors.length - 1];
            }

            float p = unit * (colors.length - 1);
            int i = (int)p;
            p -= i;

            // now p is just the fractional part [0...1) and i is the index
            int c0 = colors[i];
            int c1 = colors[i + 1];
            int a = ave(Color.alpha(c0), Color.alpha(c1), p);
            int r = ave(Color.red(c0), Color.red(c1), p);
            int g = ave(Color.green(c0), Color.green(c1), p);
            int b = ave(Color.blue(c0), Color.blue(c1), p);

            return Color.argb(a, r, g, b);
        }

        /**
         * Defaults only; each constructor overwrites the centre and radius, while STROKE_WIDTH is
         * never reassigned.
         */
        private static int CENTER_X = 100;
        private static int CENTER_Y = 100;
        private static int CENTER_RADIUS = 32;
        private static int STROKE_WIDTH = 75;

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Coordinates are made relative to the wheel centre so distance and angle can be taken
            // directly.
            float x = event.getX() - CENTER_X;
            float y = event.getY() - CENTER_Y;
            boolean inCenter = Math.sqrt(x * x + y * y) <= CENTER_RADIUS;

            switch (event.getAction()) {
                // A press outside the disc has no break and falls into ACTION_MOVE, so the first
                // touch on the ring picks a color at once.
                case MotionEvent.ACTION_DOWN:
                    mTrackingCenter = inCenter;
                    if (inCenter) {
                        mHighlightCenter = true;
                        invalidate();
                        break;
                    }
                case MotionEvent.ACTION_MOVE:
                    // A press that began in the disc only toggles the halo while moving; the color
                    // stays fixed.
                    if (mTrackingCenter) {
                        if (mHighlightCenter != inCenter) {
                            mHighlightCenter = inCenter;
                            invalidate();
                        }
                    } else {
                        // With y pointing down, touching straight below the centre gives PI/2 and
                        // unit 0.25, left gives unit 0.5 (exactly cyan), above gives -0.25 which
                        // becomes 0.75.
                        float angle = (float) Math.atan2(y, x);
                        // need to turn angle [-PI ... PI] into unit [0....1]
                        float unit = angle / (2 * PI);
                        if (unit < 0) {
                            unit += 1;
                        }
                        mCenterPaint.setColor(interpColor(mColors, unit));
                        invalidate();
                    }
                    break;
                // Nothing is reported unless the press both started and ended inside the disc;
                // sliding out before release cancels the pick.
                case MotionEvent.ACTION_UP:
                    if (mTrackingCenter) {
                        if (inCenter) {
                            mListener.colorChanged(mCenterPaint.getColor(), false);
                        }
                        mTrackingCenter = false;    // so we draw w/o halo
                        invalidate();
                    }
                    break;
            }
            // Consuming every event keeps the MOVE and UP events of the gesture coming to this
            // view.
            return true;
        }
    }

    public ColorPickerDialog(Context context,
            OnColorChangedListener listener,
            int initialColor) {
        super(context);

        mListener = listener;
        mInitialColor = initialColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Wraps the caller's listener so a wheel pick also closes the dialog.
        OnColorChangedListener l = new OnColorChangedListener() {
            public void colorChanged(int color, boolean pre) {
                mListener.colorChanged(color, pre);
                dismiss();
            }
        };

        Context c = getContext();
        LinearLayout LL = new LinearLayout(c);
        LL.setOrientation(LinearLayout.VERTICAL);
        LL.setPadding(5, 5, 5, 5);

        TextView predefined = new TextView(getContext());
        predefined.setText(c.getString(R.string.predefined_colors));
        predefined.setPadding(0,50,0,0);
        predefined.setTextColor(Color.WHITE);
        predefined.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mListener.colorChanged(Color.TRANSPARENT, true);
                dismiss();
			}
		});

        // The smaller of the two stored values, divided by 5, is half the wheel side: 720 gives
        // 144. With nothing stored both are 0 and the wheel measures 0 by 0.
        SharedPreferences settings = c.getSharedPreferences("WhiteboardPro", 0);
        int width = settings.getInt("Width", 0);
        int height = settings.getInt("Width",0);
        int x = Math.min(width,height)/5;
        Log.v("onCreate","-- "+x);

        // WRAP_CONTENT lets the size set in onMeasure stand.
        LL.addView(new ColorPickerView(getContext(), l, mInitialColor, x), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        LL.addView(predefined, new LinearLayout.LayoutParams(
    			LinearLayout.LayoutParams.WRAP_CONTENT,
    			LinearLayout.LayoutParams.WRAP_CONTENT));

        LL.setGravity(Gravity.CENTER);
        setContentView(LL);

        setTitle(R.string.pick_a_color);
    }
}
