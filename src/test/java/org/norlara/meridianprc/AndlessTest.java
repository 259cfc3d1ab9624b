/*
 * Runs MusicPlaybackService on a queue of a FLAC file and an MP3, both built from hand-written
 * bytes and scanned into the media store. ShadowAndlessInterface replaces the plug-in's native
 * calls. The tests sleep briefly after each play so the playing thread can start, and they idle
 * the main looper when a step posts work there, such as moving to the next song or reacting to a
 * call state.
 */
package org.norlara.meridianprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.norlara.meridianprc.MusicServiceTest.mp3;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlara.host.MediaStoreStandIn;
import org.norlara.meridianprc.core.FileListMQueue;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.taltalix.ro.lp4parser.LightMP4Parser;
import org.taltalix.romulus.meridian.plugin.andless.AndlessInterface;
import org.taltalix.romulus.meridian.plugin.andless.AndlessPlayingThread;

/** MusicPlaybackService's lossless mode, with the host's stand-in for the plug-in's library. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndlessInterface.class)
public class AndlessTest {
	private final File dir = new File("/sdcard/Music/AndlessTest");
	private Application app;
	private MusicPlaybackService service;
	private String flac, mp3;

	@Before
	public void setUp() throws IOException {
		app = Host.setUp("cn");
		dir.mkdirs();
		// a STREAMINFO block: 44100 Hz, 2 s of samples
		ByteBuffer b = ByteBuffer.allocate(42).put("fLaC".getBytes()).putInt(34);
		// 42 bytes is the 4-byte marker, a 4-byte block header holding 34, and the 34-byte block;
		// position 18 skips the header and the first 10 block bytes, which stay zero.
		b.position(18);
		// At the 44100 Hz the comment gives, 88200 samples make the 2 s that duration() reports as
		// 2000 ms.
		b.put((byte) 0x0a).put((byte) 0xc4).put((byte) 0x40).put((byte) 0).putInt(88200);
		flac = new File(dir, "x.flac").getPath();
		Files.write(new File(flac).toPath(), b.array());
		mp3 = mp3(dir, "a.mp3", "Song A", "Artist A", "Album A", 20);
		MediaStoreStandIn.scanTree(app, dir);
		service = Host.bindMusicService(app);
		// The FLAC comes first, so finishing it moves on to the MP3.
		FileListMQueue.load(app, "AndlessTest", new String[] { flac, mp3 });
	}

	@After
	public void tearDown() {
		service.stop();
		SongFiles.delete(dir);
	}

	@Test
	public void playsLosslessFilesThroughThePlugin() throws Exception {
		assertTrue(AndlessInterface.hasNative);
		service.open(flac, false);
		service.play();
		Thread.sleep(200);
		assertTrue(service.isPlaying());
		assertEquals(2000, service.duration());
		service.pause();
		assertFalse(service.isPlaying());
		service.play();
		service.seek(1000);
		Thread.sleep(200);
		assertEquals(1000, service.position());
		// the end of the file moves on to the next song
		Thread.sleep(1500);
		ShadowLooper.idleMainLooper();
		assertEquals(mp3, service.getPath());
		assertTrue(service.isPlaying());
	}

	@Test
	public void playsAgainAfterAStopOrAnUnsupportedName() throws Exception {
		service.open(flac, false);
		service.play();
		Thread.sleep(200);
		for (int i = 0; i < 30; i++) {
			// play() right after a stop, before the thread has waited
			AndlessPlayingThread.stopPlayback();
			AndlessPlayingThread.play();
			// Waits up to 100 × 10 ms, one second, for playback to come back.
			for (int n = 0; n < 100 && !service.isPlaying(); n++) Thread.sleep(10);
			assertTrue(service.isPlaying());
		}
		// "alac" is a plug-in name the thread has no decoder for
		String alac = new File(dir, "y.alac").getPath();
		Files.copy(new File(flac).toPath(), new File(alac).toPath());
		// The unsupported file is queued before the FLAC, and the FLAC must still play after it.
		FileListMQueue.load(app, "AndlessTest", new String[] { alac, flac });
		service.open(alac, false);
		service.play();
		Thread.sleep(200);
		service.open(flac, false);
		service.play();
		Thread.sleep(200);
		assertTrue(service.isPlaying());
	}

	@Test
	public void fadesInAfterACallAndRetriesWavOrM4a() throws Exception {
		service.open(flac, false);
		service.play();
		Thread.sleep(200);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		ShadowLooper.idleMainLooper();
		assertFalse(service.isPlaying());
		// Reset so that the later check for 1 can only pass if the service sets the plug-in volume
		// again after the call.
		ShadowAndlessInterface.sVolume = -1;
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Two seconds of looper time lets the fade-in run to its end.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(service.isPlaying());
		assertEquals(1, ShadowAndlessInterface.sVolume);

		// an m4a the platform player refuses goes to the plug-in
		ByteBuffer m = ByteBuffer.allocate(132).putInt(16).put("ftypM4A ".getBytes()).putInt(0)
				.putInt(116).put("moov".getBytes()).putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0)
				.putInt(1000).putInt(3000);
		// In the buffer above, ftyp takes 4 + 4 + 8 + 4 = 16 bytes and moov the other 116, 108 of
		// them for mvhd; mvhd's timescale 1000 and duration 3000 give the 3 s that the asserts
		// expect.
		String m4a = new File(dir, "d.m4a").getPath();
		Files.write(new File(m4a).toPath(), m.array());
		// Makes the platform player throw on this file, so the service hands it to the plug-in.
		ShadowMediaPlayer.addException(DataSource.toDataSource(m4a), new IOException("unsupported"));
		FileListMQueue.load(app, "AndlessTest", new String[] { m4a });
		service.open(m4a, false);
		service.play();
		Thread.sleep(200);
		assertTrue(service.isPlaying());
		assertEquals(3000, service.duration());
		// liblmp4p is absent: the Java box walker reads the file
		assertEquals(3, LightMP4Parser.parse(m4a).duration);
	}
}
