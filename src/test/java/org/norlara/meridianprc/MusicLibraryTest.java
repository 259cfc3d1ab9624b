/*
 * Checks the music library screen. Each index button starts IndexActivity with its own index type,
 * and that activity must build from the intent, while the tracks button starts BrowserActivity
 * instead. The now-playing bar stays hidden with no queue. Once a song is queued, the bar shows
 * that song's tags and opens the play screen when tapped. Both tests share the media folder made
 * by IndexActivityTest.media, which is removed after each test.
 */
package org.norlara.meridianprc;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlara.meridianprc.core.MQueue;
import org.norlara.meridianprc.musicactv.StandardMusicPlayActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The music tab: its entries and the now-playing bar. */
@RunWith(RobolectricTestRunner.class)
public class MusicLibraryTest {
	Application app;
	File dir;

	@Before
	public void setUp() throws Exception {
		app = Host.setUp("cn");
		// The media set must include b.mp3 tagged "Beta Song", "Ann" and "Second Album", as the
		// bar test reads those back.
		dir = IndexActivityTest.media(app, "MusicLibraryTest");
	}

	@After
	public void tearDown() {
		SongFiles.delete(dir);
	}

	@Test
	public void entriesOpenTheirIndexesAndAllSongs() {
		MusicLibraryActivity lib = Robolectric.buildActivity(MusicLibraryActivity.class).setup().get();
		// Each pair is a button id and the index_type its intent must carry, for example
		// albums_button with 2; genres uses 7, not 5.
		int[][] entries = { { R.id.artists_button, 1 }, { R.id.albums_button, 2 }, { R.id.composers_button, 3 },
				{ R.id.genres_button, 7 }, { R.id.playlists_button, 4 } };
		for (int[] e : entries) {
			lib.findViewById(e[0]).performClick();
			Intent i = IndexActivityTest.next();
			assertEquals(IndexActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(e[1], i.getIntExtra("index_type", 0));
			// Building IndexActivity from each intent checks that every index type opens without
			// throwing.
			Robolectric.buildActivity(IndexActivity.class, i).setup(); // opens
		}
		lib.findViewById(R.id.tracks_button).performClick();
		Intent i = IndexActivityTest.next();
		assertEquals(BrowserActivity.class.getName(), i.getComponent().getClassName());
		// Tracks bypass IndexActivity and go straight to the browser with browser_type 6.
		assertEquals(6, i.getIntExtra("browser_type", 0));
	}

	@Test
	public void nowPlayingBarShowsTheCurrentSongAndOpensThePlayer() {
		MusicLibraryActivity lib = Robolectric.buildActivity(MusicLibraryActivity.class).setup().get();
		// No queue is set yet in this test, so the bar starts hidden.
		assertEquals(View.GONE, lib.findViewById(R.id.now_playing).getVisibility());

		MQueue.oneshot(app, dir + "/b.mp3");
		// A fresh activity is built after the queue is set, so the bar is read as setup leaves it
		// with a current song.
		lib = Robolectric.buildActivity(MusicLibraryActivity.class).setup().get();
		View bar = lib.findViewById(R.id.now_playing);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("Beta Song", ((TextView) lib.findViewById(R.id.title)).getText().toString());
		assertEquals("Ann", ((TextView) lib.findViewById(R.id.artist)).getText().toString());
		assertEquals("Second Album", ((TextView) lib.findViewById(R.id.album)).getText().toString());
		bar.performClick();
		assertEquals(StandardMusicPlayActivity.class.getName(), IndexActivityTest.next().getComponent().getClassName());
	}
}
