/*
 * Lets the user pick a color and reports it when OK is pressed. All views are built in code in
 * onCreate. Preset swatches and the hue slider both go through setColor, which keeps mColor, the
 * preview and the slider position in step. OK passes mColor to the listener and dismisses; closing
 * any other way reports nothing.
 */
package org.norlara.meridianprc.core;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A small color picker built in code: a row of preset swatches, a hue slider, a preview and OK.
 * OK hands the chosen color to the listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private static final int[] PRESETS = { Color.WHITE, Color.LTGRAY, Color.GRAY, Color.BLACK,
			Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA };

	private OnColorChangedListener mListener;
	/**
	 * Current choice; starts as initialColor and changes only through setColor.
	 */
	private int mColor;
	private View mPreview;
	private SeekBar mHue;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		mListener = listener;
		mColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Context ctx = getContext();
		// 32 dp in pixels, e.g. 64 at density 2; swatch height, half the preview height and three
		// times the padding.
		int unit = (int) (32 * ctx.getResources().getDisplayMetrics().density);

		LinearLayout root = new LinearLayout(ctx);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(unit / 3, unit / 3, unit / 3, unit / 3);

		LinearLayout swatches = new LinearLayout(ctx);
		for (final int c : PRESETS) {
			View s = new View(ctx);
			s.setBackgroundColor(c);
			s.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setColor(c);
				}
			});
			// Width 0 with weight 1 makes the ten swatches share the row equally.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, unit, 1);
			lp.setMargins(2, 2, 2, 2);
			swatches.addView(s, lp);
		}
		root.addView(swatches);

		mHue = new SeekBar(ctx);
		// 0 to 359 matches hue in degrees.
		mHue.setMax(359);
		mHue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// setColor itself calls setProgress, which calls back here with fromUser false;
				// without the check a preset such as gray would be replaced by a fully saturated
				// hue.
				if (fromUser) {
					// The slider always gives full saturation and value, e.g. progress 120 gives
					// pure green.
					setColor(Color.HSVToColor(new float[] { progress, 1f, 1f }));
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		root.addView(mHue);

		mPreview = new View(ctx);
		root.addView(mPreview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit * 2));

		Button ok = new Button(ctx);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mListener.colorChanged(mColor);
				dismiss();
			}
		});
		root.addView(ok);

		setContentView(root);
		// Shows the initial color; must come after mPreview and mHue exist, since setColor uses
		// both.
		setColor(mColor);
	}

	private void setColor(int color) {
		mColor = color;
		mPreview.setBackgroundColor(color);
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// The hue is cut to whole degrees to fit the slider.
		mHue.setProgress((int) hsv[0]);
	}
}
