/*
 * Checks the region gate on the start screen. With the region "cn", or with an empty region and a
 * zh-rCN locale, it starts MainActivity and finishes itself. With "us" it starts nothing, shows
 * the only_china toast and finishes, and a newly created MusicPlaybackService stops itself.
 */
package org.norlara.meridianprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegionGateTest {

	/**
	 * Runs create, start and resume with the launcher intent, the way the home screen starts the
	 * app.
	 */
	private static StartupActivity launch() {
		Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(StartupActivity.class, i).setup().get();
	}

	@Test
	public void startsMainActivityInChina() {
		Host.setUp("cn");
		StartupActivity a = launch();
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void chineseLocalePassesWithoutNetworkCountry() {
		Host.setUp("");
		assertEquals(MainActivity.class.getName(), shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusesOutsideChina() {
		Application app = Host.setUp("us");
		StartupActivity a = launch();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(app.getString(R.string.only_china), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());

		// The refusal also reaches playback: a service created right after stops itself.
		MusicPlaybackService s = Robolectric.buildService(MusicPlaybackService.class).create().get();
		assertTrue(shadowOf(s).isStoppedBySelf());
	}
}
