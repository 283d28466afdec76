/*
 * Edits a color with three sliders, one each for red, green and blue, and previews the result live
 * in colorBar. Each slider's 0..100 progress is turned into a 0..255 channel in onProgressChanged.
 * Any of three clickable views sends the color to ReadyListener together with the caller's code
 * and a type (0 apply, 1 predefined, 2 hex), then dismisses the dialog.
 */
package com.pelritix.whiteboardpro.settings;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelritix.whiteboardpro.R;

public class ColorSeekerDialog extends Dialog implements
		SeekBar.OnSeekBarChangeListener {

	SeekBar seekRed, seekGreen, seekBlue;
	TextView colorBar;
	/**
	 * The current channels, 0..255, start from the incoming color and are replaced one at a time
	 * as sliders move.
	 */
	int red, green, blue;
	int code;
	Button applyButton;
	TextView predefined, hex;

	private ReadyListener readyListener;

	public interface ReadyListener {
		/**
		 * code is handed back unchanged, so the caller can tell which setting the color is for.
		 */
		public void ready(int code, int color, int type);
	}

	public ColorSeekerDialog(Context context, int code, int color,
			ReadyListener readyListener) {
		super(context);
		this.setContentView(R.layout.colorseeker);
		this.setTitle(R.string.select_color);

		seekRed = (SeekBar) findViewById(R.id.seekRed);

		seekGreen = (SeekBar) findViewById(R.id.seekGreen);

		seekBlue = (SeekBar) findViewById(R.id.seekBlue);

		colorBar = (TextView) findViewById(R.id.colorBar);
		
		red = Color.red(color);
		green = Color.green(color);
		blue = Color.blue(color);

		// Sliders run 0..100 while channels run 0..255, and truncation loses precision: 200
		// becomes 78, which would map back to 198 in onProgressChanged. The listeners are set only
		// afterwards, so an unchanged color is reported as it came in.
		double r = (((double) red) / 255.0) * 100.0;
		seekRed.setProgress((int) r);
		double g = (((double) green) / 255.0) * 100.0;
		seekGreen.setProgress((int) g);
		double b = (((double) blue) / 255.0) * 100.0;
		seekBlue.setProgress((int) b);
		seekRed.setOnSeekBarChangeListener(this);
		seekGreen.setOnSeekBarChangeListener(this);
		seekBlue.setOnSeekBarChangeListener(this);
		
		colorBar.setBackgroundColor(Color.rgb(red, green, blue));
		
		applyButton = (Button) findViewById(R.id.applyColor);
		applyButton.setOnClickListener(new OKListener());
		
		predefined = (TextView) findViewById(R.id.selectPredefined);
		predefined.setOnClickListener(new OKListener());
		hex = (TextView) findViewById(R.id.selectHex);
		hex.setOnClickListener(new OKListener());

		// The dialog is widened to the full window width so the sliders get more room.
		ViewGroup.LayoutParams params = getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes((WindowManager.LayoutParams) params);

		this.readyListener = readyListener;
		this.code = code;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Progress back to a channel: 50 gives 127.5, truncated to 127, and 100 gives 255.
		double d = (((double) progress) / 100.0) * 255.0;
		// A single listener serves all three sliders, and the slider's identity picks the channel
		// to update.
		if (seekBar == seekRed)
			red = (int) d;
		if (seekBar == seekGreen)
			green = (int) d;
		if (seekBar == seekBlue)
			blue = (int) d;
		colorBar.setBackgroundColor(Color.rgb(red, green, blue));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Color.rgb makes the result fully opaque, so any alpha in the incoming color is dropped.
	 */
	public int getColor() {
		return Color.rgb(red, green, blue);
	}
	
	private class OKListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The apply button keeps type 0.
			int type = 0;
			if(v == predefined) {
				type = 1;
			} else if(v == hex) {
				type = 2;
			}
			readyListener.ready(code, Color.rgb(red, green, blue), type);
			dismiss();
		}
	}
}
