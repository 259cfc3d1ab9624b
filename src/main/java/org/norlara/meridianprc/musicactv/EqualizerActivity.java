/*
 * Uses the shared Equalizer from EqualizerManager; if there is none, only a message is shown.
 * Radio button ids are the preset index plus one, and the customized button comes after the last
 * preset, so id 0 never stands for a preset. Presets and band levels are applied through
 * EqualizerManager. The mUpdating flag stops a slider's own switch to customized from being
 * handled as a preset choice.
 */
package org.norlara.meridianprc.musicactv;

import android.app.Activity;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.norlara.meridianprc.R;
import org.norlara.meridianprc.core.EqualizerManager;

/**
 * Equalizer screen, built in code: one radio button per preset plus "customized", and a slider
 * per band. Moving a slider stores the levels as the customized setting.
 */
public class EqualizerActivity extends Activity {

	private Equalizer mEqualizer;
	private SeekBar[] mBars;
	private RadioGroup mPresets;
	private int mCustomId;
	/**
	 * True while code checks the customized button, so the preset listener ignores that change.
	 */
	private boolean mUpdating = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.equalizer);
		int pad = (int) (12 * getResources().getDisplayMetrics().density);

		mEqualizer = EqualizerManager.getInstance();
		if (mEqualizer == null) {
			TextView msg = new TextView(this);
			msg.setPadding(pad, pad, pad, pad);
			msg.setText("The equalizer is not available now. Start playing music first.");
			setContentView(msg);
			return;
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);

		short presets = mEqualizer.getNumberOfPresets();
		// With 10 presets, the presets get ids 1 to 10 and customized gets id 11.
		mCustomId = presets + 1;
		mPresets = new RadioGroup(this);
		for (short i = 0; i < presets; i++) {
			addRadio(i + 1, mEqualizer.getPresetName(i));
		}
		addRadio(mCustomId, getString(R.string.customized));
		int saved = PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_eq_preset_key", 0);
		// A saved index below the preset count selects that preset's button. Any other value, such
		// as 10 with 10 presets, selects customized.
		mPresets.check(saved < presets ? saved + 1 : mCustomId);
		mPresets.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// An id of -1 or less means nothing is checked.
				if (mUpdating || checkedId == mCustomId || checkedId <= 0) {
					return;
				}
				EqualizerManager.usePreset((short) (checkedId - 1));
				// Moves the sliders to the preset's levels. These setProgress calls are not
				// fromUser, so they record nothing.
				showLevels();
			}
		});
		root.addView(mPresets);

		final short min = mEqualizer.getBandLevelRange()[0];
		short max = mEqualizer.getBandLevelRange()[1];
		short bands = mEqualizer.getNumberOfBands();
		mBars = new SeekBar[bands];
		for (short b = 0; b < bands; b++) {
			TextView label = new TextView(this);
			// getCenterFreq returns milliHertz, so dividing by 1000 gives Hz. Integer division
			// shows 14500 Hz as "14 kHz".
			int hz = mEqualizer.getCenterFreq(b) / 1000;
			label.setText(hz >= 1000 ? (hz / 1000) + " kHz" : hz + " Hz");
			root.addView(label);

			final short band = b;
			SeekBar bar = new SeekBar(this);
			// Sliders start at 0, so progress + min is the band level. For a range of -1500 to
			// 1500, max is 3000 and progress 1500 means level 0.
			bar.setMax(max - min);
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags write levels, because showLevels moves the sliders too.
					if (!fromUser) {
						return;
					}
					EqualizerManager.setBandLevel(band, (short) (progress + min));
					EqualizerManager.recordCustomized();
					mUpdating = true;
					mPresets.check(mCustomId);
					mUpdating = false;
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			mBars[b] = bar;
			root.addView(bar);
		}
		showLevels();

		ScrollView scroll = new ScrollView(this);
		scroll.addView(root);
		setContentView(scroll);
	}

	private void addRadio(int id, String text) {
		RadioButton r = new RadioButton(this);
		r.setId(id);
		r.setText(text);
		mPresets.addView(r);
	}

	/** Moves the sliders to the equalizer's current band levels. */
	private void showLevels() {
		short min = mEqualizer.getBandLevelRange()[0];
		for (short b = 0; b < mBars.length; b++) {
			mBars[b].setProgress(mEqualizer.getBandLevel(b) - min);
		}
	}
}
