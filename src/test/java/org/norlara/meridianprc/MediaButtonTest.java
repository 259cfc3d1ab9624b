/*
 * Sends media-key and headset-hook presses through the app's declared MEDIA_BUTTON receiver and
 * checks what MusicPlaybackService does with them: pause and resume, skip on a double click, next,
 * previous, fast forward, rewind, stop, a held key, and pausing on the noisy-audio broadcast.
 * press() plays the part of the device. Each key only takes effect once Host.deliverStarts hands
 * the receiver's started intents to the bound service. A second test checks that the player made
 * for a notify sound ends released. Each test assigns service itself, since tearDown stops it.
 */
package org.norlara.meridianprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.norlara.meridianprc.MusicServiceTest.mp3;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlara.host.MediaStoreStandIn;
import org.norlara.meridianprc.core.FileListMQueue;
import org.norlara.meridianprc.core.Utils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** MediaButtonIntentReceiver as the manifest declares it, feeding MusicPlaybackService. */
@RunWith(RobolectricTestRunner.class)
public class MediaButtonTest {
	/**
	 * The key test writes its songs here, and tearDown deletes the folder with them.
	 */
	private final File dir = new File("/sdcard/Music/MediaButtonTest");
	private Application app;
	private MusicPlaybackService service;

	@After
	public void tearDown() {
		service.stop();
		SongFiles.delete(dir);
	}

	/** An ordered MEDIA_BUTTON broadcast per key press and release, as the device sends them. */
	private void press(int keycode) {
		// Down and up share one timestamp, so each press is an instant click and never a long
		// press.
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
					.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(t, t, action, keycode, 0)), null);
			// Idling after each event lets the receiver handle the down before the up arrives, as
			// on a device.
			ShadowLooper.idleMainLooper();
		}
		// Start intents the receiver sent reach the service only here; the final idle runs
		// whatever the service posts in turn.
		Host.deliverStarts(app, service);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void skipSoundReleasesItsPlayer() {
		app = Host.setUp("cn");
		service = Host.bindMusicService(app);
		List<ShadowMediaPlayer> made = new ArrayList<ShadowMediaPlayer>();
		// Collects the shadow of every MediaPlayer created from here on, so the sound's own player
		// is made.get(0).
		ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> made.add(shadow));
		Utils.soundNotify(app, R.raw.se_next);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// END is the shadow's state after release(), so a sound player left open after playing
		// fails this check.
		assertEquals(ShadowMediaPlayer.State.END, made.get(0).getState());
	}

	@Test
	public void headsetAndMediaKeysDriveTheService() throws Exception {
		app = Host.setUp("cn");
		dir.mkdirs();
		String a = mp3(dir, "a.mp3", "Song A", "Artist A", "Album A", 20);
		String b = mp3(dir, "b.mp3", "Song B", "Artist B", "Album B", 20);
		String c = mp3(dir, "c.mp3", "Song C", "Artist C", "Album C", 20);
		MediaStoreStandIn.scanTree(app, dir);
		service = Host.bindMusicService(app);
		boolean declared = false;
		// Passes only if the manifest lists MediaButtonIntentReceiver among the receivers for
		// ACTION_MEDIA_BUTTON.
		for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_MEDIA_BUTTON), 0)) {
			declared |= MediaButtonIntentReceiver.class.getName().equals(r.activityInfo.name);
		}
		assertTrue(declared);
		press(KeyEvent.KEYCODE_MEDIA_NEXT); // no queue ready: opens the player, and the key is up again
		Thread.sleep(1600); // a key still held this long would count as a long press
		FileListMQueue.load(app, "MediaButtonTest", new String[] { a, b, c });
		service.open(a, false);
		service.play();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

		// A single hook click toggles playback: this one pauses a, and the next one resumes it.
		press(KeyEvent.KEYCODE_HEADSETHOOK);
		assertFalse(service.isPlaying());
		// Two seconds between clicks keeps them separate rather than a double click, unlike the
		// back-to-back pair below.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		press(KeyEvent.KEYCODE_HEADSETHOOK);
		assertTrue(service.isPlaying());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// a double click skips to the next song
		press(KeyEvent.KEYCODE_HEADSETHOOK);
		press(KeyEvent.KEYCODE_HEADSETHOOK);
		// From a in the queue a, b, c, the double click moves to b and keeps playing.
		assertEquals(b, service.getPath());
		assertTrue(service.isPlaying());

		press(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals(c, service.getPath());
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals(b, service.getPath());
		// From 0 in the freshly reopened b, one fast-forward step lands at 4000 ms, and the rewind
		// below takes it back to 0.
		press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
		assertEquals(4000, service.position());
		press(KeyEvent.KEYCODE_MEDIA_REWIND);
		assertEquals(0, service.position());
		// NEXT held: its ACTION_DOWN repeats, a fast forward past 1500 ms, and the release skips nothing
		long t = SystemClock.uptimeMillis();
		// Four downs with repeat counts 0 to 3, then one up. Sleeps of 800, 800, 100 and 100 ms
		// put the repeats near 800, 1600 and 1700 ms after the first down, and the release near
		// 1800 ms.
		for (int k = 0; k <= 4; k++) {
			app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(t,
					SystemClock.uptimeMillis(), k < 4 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT, k)), null);
			ShadowLooper.idleMainLooper();
			Thread.sleep(k < 2 ? 800 : 100); // the receiver times the hold by the wall clock
		}
		Host.deliverStarts(app, service);
		ShadowLooper.idleMainLooper();
		assertEquals(b, service.getPath());
		// At least one 4000 ms fast-forward step was applied during the hold, and path b shows the
		// release did not skip.
		assertTrue(service.position() >= 4000);
		press(KeyEvent.KEYCODE_MEDIA_STOP);
		assertFalse(service.isPlaying());

		service.open(a, false);
		service.play();
		// Sent as a plain broadcast while a plays; once start intents are delivered, the service
		// must be paused.
		app.sendBroadcast(new Intent("android.media.AUDIO_BECOMING_NOISY"));
		ShadowLooper.idleMainLooper();
		Host.deliverStarts(app, service);
		assertFalse(service.isPlaying());
	}
}
