/*
 * Robolectric tests of CueMQueue, which reads a cue sheet and steps through its tracks across the
 * audio files the sheet names. setUp writes and loads a three-track sheet: tracks 1 and 2 share
 * disc/one.flac, and track 3 uses two.wav. The tests cover moving through tracks and files with
 * start and end times, storing and restoring, and choosing a track from a file name and play
 * position. They also cover a failed load and relative paths resolved against the sheet's own
 * folder.
 */
package org.norlara.meridianprc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlara.meridianprc.Host;
import org.norlara.meridianprc.SongFiles;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CueMQueueTest {
	private static final File DIR = new File("/sdcard/Music/CueMQueueTest");
	private Application app;
	private CueMQueue q;

	@Before
	public void setUp() throws IOException {
		app = Host.setUp("cn");
		// INDEX 01:30:15 is expected as 90195 ms, 90000 for 1:30 plus 195 for the 15 frames; that
		// is where track 1 ends and track 2 starts.
		q = CueMQueue.load(app, cue("live.cue", "TITLE \"Live\"\nFILE \"disc/one.flac\" WAVE\n"
				+ " TRACK 01 AUDIO\n  TITLE \"Intro\"\n  PERFORMER \"Band\"\n  INDEX 01 00:00:00\n"
				+ " TRACK 02 AUDIO\n  TITLE \"Second\"\n  PERFORMER \"Band\"\n  INDEX 01 01:30:15\n"
				+ "FILE \"two.wav\" WAVE\n TRACK 03 AUDIO\n  TITLE \"Third\"\n  PERFORMER \"Solo\"\n  INDEX 01 00:00:00\n"));
	}

	@After
	public void tearDown() {
		SongFiles.delete(DIR);
	}

	/**
	 * Parent folders are made first, so nested names such as other/b.cue can be written.
	 */
	private static File cue(String name, String text) throws IOException {
		File f = new File(DIR, name);
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	@Test
	public void movesAcrossTracksAndFiles() {
		assertEquals(DIR + "/disc/one.flac", q.currentMediaPath());
		assertEquals("Intro", q.currentTitle());
		assertEquals("Band", q.currentPerformer());
		assertEquals(90195, q.currentTrackEndPosition());
		q.next();
		assertEquals("Second", q.currentTitle());
		assertEquals(90195, q.currentTrackStartPosition());
		// Storing while on Second is why the restore at the end lands there, even though the queue
		// has moved past it.
		q.store(app);
		q.next();
		assertEquals(DIR + "/two.wav", q.currentMediaPath());
		assertEquals("Solo", q.currentPerformer());
		// Track 3 is the last in two.wav, so it reports -1 as its end position; one more next
		// leaves no current path.
		assertEquals(-1, q.currentTrackEndPosition());
		q.next();
		assertNull(q.currentMediaPath());

		assertTrue(MQueue.restore(app));
		assertEquals("Second", ((CueMQueue) MQueue.getCurrentQueue()).currentTitle());
	}

	@Test
	public void playingPositionSelectsTrackOfFileInFolder() {
		// The service passes the playing file's bare name.
		assertEquals(1, q.moveToPosition(new File(q.currentMediaPath()).getName(), 100000));
		assertEquals("Second", q.currentTitle());
		assertEquals(-1, q.moveToPosition("one.flac", 95000));
		assertEquals(2, q.moveToPosition("two.wav", 0));
		assertEquals(-1, q.moveToPosition("none.flac", 0));
	}

	@Test
	public void unreadableCueLeavesTheQueue() {
		// The missing sheet replaces neither the current three-track queue nor the stored one,
		// which still restores at Intro.
		CueMQueue.load(app, new File(DIR, "gone.cue"));
		assertEquals(3, MQueue.getCurrentQueue().getSize());
		assertTrue(MQueue.restore(app));
		assertEquals("Intro", ((CueMQueue) MQueue.getCurrentQueue()).currentTitle());
	}

	@Test
	public void relativeFileResolvesAgainstItsOwnSheet() throws IOException {
		// An unquoted FILE name is resolved against other/, the folder of this sheet.
		CueMQueue other = new CueMQueue(app, "b", cue("other/b.cue", "FILE b.flac WAVE\n TRACK 01 AUDIO\n  INDEX 01 00:00:00\n"));
		assertEquals(DIR + "/other/b.flac", other.currentMediaPath());
	}
}
