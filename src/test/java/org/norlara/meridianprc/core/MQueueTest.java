/*
 * Robolectric tests of MQueue and its subclasses. They check how next and prev move under repeat
 * and shuffle in a FileListMQueue, and how the current queue is stored and restored through a file
 * in the app's files folder. They also check how oneshot builds a one-song queue from a file URI,
 * and how AllSongsMQueue wraps after its last song.
 */
package org.norlara.meridianprc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileWriter;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlara.host.MediaStoreStandIn;
import org.norlara.meridianprc.Host;
import org.norlara.meridianprc.MusicPlaybackService;
import org.norlara.meridianprc.SongFiles;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MQueueTest {
	private static final File DIR = new File("/sdcard/Music/MQueueTest");
	/**
	 * These paths never exist; the navigation tests only move through the list.
	 */
	private static final String[] ABC = { "/a.mp3", "/b.mp3", "/c.mp3" };
	private Application app;

	@Before
	public void setUp() {
		app = Host.setUp("cn");
	}

	@After
	public void tearDown() {
		SongFiles.delete(DIR);
	}

	@Test
	public void nextAndPrevFollowShuffleAndRepeat() {
		FileListMQueue q = FileListMQueue.load(app, "Road", ABC);
		q.next();
		q.next();
		assertEquals("/c.mp3", q.getCurrentPath());
		// Past the end the current path is null and prev goes back to c; with repeat 1, next from
		// c wraps to a, and prev from a wraps to c.
		q.next();
		assertNull(q.getCurrentPath());
		q.prev();
		assertEquals("/c.mp3", q.getCurrentPath());
		q.setRepeatMode(1);
		q.next();
		assertEquals("/a.mp3", q.getCurrentPath());
		q.prev();
		assertEquals("/c.mp3", q.getCurrentPath());

		// With shuffle on and repeat still 1, three steps visit each path once and come back to c;
		// once repeat is off, three more steps run past the end.
		q.setShuffleMode(1);
		HashSet<String> seen = new HashSet<String>();
		for (int i = 0; i < 3; i++, q.next())
			seen.add(q.getCurrentPath());
		assertEquals(3, seen.size());
		assertEquals("/c.mp3", q.getCurrentPath());
		q.setRepeatMode(0);
		q.next();
		q.next();
		q.next();
		assertNull(q.getCurrentPath());
	}

	@Test
	public void storedQueueIsRestoredAndOneshotTakesFileUri() throws Exception {
		// Storing after one next and then clearing the service's queue makes restore read the
		// file, so position b comes back.
		FileListMQueue.load(app, "Road", ABC).next();
		MQueue.getCurrentQueue().store(app);
		MusicPlaybackService.sQueue = null;
		assertTrue(MQueue.restore(app));
		FileListMQueue q = (FileListMQueue) MQueue.getCurrentQueue();
		assertEquals("Road", q.getName());
		assertEquals(3, q.getSize());
		assertEquals("/b.mp3", q.getCurrentPath());

		// The file scheme is dropped and %20 is decoded to a space.
		MQueue.oneshot(app, "file:///sdcard/Music/My%20Song.mp3");
		q = (FileListMQueue) MQueue.getCurrentQueue();
		assertEquals(1, q.getSize());
		assertEquals("/sdcard/Music/My Song.mp3", q.getCurrentPath());

		// Restore refuses this hand-written file, and the current queue stays the oneshot one.
		FileWriter w = new FileWriter(new File(app.getFilesDir(), "LastMQueue.txt"));
		w.write("0\nEmpty\n0\n");
		w.close();
		assertFalse(MQueue.restore(app));
		assertEquals(q, MQueue.getCurrentQueue());
	}

	@Test
	public void allSongsQueueWrapsAfterItsLastSong() throws Exception {
		SongFiles.mp3(new File(DIR, "one.mp3"), "One");
		SongFiles.mp3(new File(DIR, "two.mp3"), "Two");
		MediaStoreStandIn.scanTree(app, DIR);
		AllSongsMQueue q = AllSongsMQueue.load(app);
		assertEquals(2, q.getSize());
		// With repeat on, one next from the first song reaches the last, and the next one wraps
		// back to the first path.
		q.setRepeatMode(1);
		q.next();
		assertTrue(q.isSongAt(MQueue.LAST));
		q.next();
		assertEquals(q.getPathlist().get(0), q.getCurrentPath());
	}
}
