/*
 * Binds the playback service in the Robolectric host, then opens EqualizerActivity to check two
 * things: a band level moved on its slider is stored in default shared preferences and applied by
 * the next service that starts, and players without an audio session leave no equalizer, so the
 * screen shows a message instead of sliders.
 */
package org.norlara.meridianprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlara.meridianprc.core.EqualizerManager;
import org.norlara.meridianprc.musicactv.EqualizerActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** EqualizerActivity over the equalizer the playback service starts. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {

	private static Activity open() {
		return Robolectric.buildActivity(EqualizerActivity.class).setup().get();
	}

	@Test
	public void customBandLevelsAreKeptForTheNextStart() {
		Application app = Host.setUp("cn");
		Host.bindMusicService(app);
		// this device's equalizer: five bands of -15..15 dB, no presets
		EqualizerManager.getInstance().setParameter(1, ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
				.putShort((short) -1500).putShort((short) 1500).array());
		Activity eq = open();
		RadioButton custom = eq.findViewById(1);
		assertEquals(app.getString(R.string.customized), custom.getText());
		assertTrue(custom.isChecked());
		// the screen: preset choice, then a label and a slider per band
		ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) eq.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// One preset row plus a label and a slider for each of the five bands: 1 + 5 × 2 = 11.
		assertEquals(11, rows.getChildCount());
		// Child 6 is band 2's slider: band 0 takes children 1-2, band 1 takes 3-4, band 2 takes
		// 5-6.
		SeekBar band2 = (SeekBar) rows.getChildAt(6);
		band2.setProgress(2100);
		shadowOf(band2).getOnSeekBarChangeListener().onProgressChanged(band2, 2100, true);
		// Progress counts up from the -1500 floor, so progress 2100 stands for 2100 - 1500 = 600.
		assertEquals(600, PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_eq_custband_2_key", 0));

		// A second service start reads the stored level back into the equalizer.
		Host.bindMusicService(app);
		assertEquals(600, EqualizerManager.getInstance().getBandLevel((short) 2));
	}

	@Test
	public void withoutAnAudioSessionThereIsNoEqualizer() {
		Application app = Host.setUp("cn");
		// Every MediaPlayer created from here on reports audio session 0.
		ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> player.setAudioSessionId(0));
		for (int i = 0; i < 2; i++) {
			Host.bindMusicService(app).onDestroy();
		}
		assertNull(EqualizerManager.getInstance());
		TextView msg = (TextView) ((ViewGroup) open().findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(msg.getText().toString().contains("not available"));
	}
}
