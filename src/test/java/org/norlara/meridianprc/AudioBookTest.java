/*
 * Builds two books of two chapters each in the folder set as the audiobook folder. The test then
 * checks the book list and the browser that a book opens. It also checks the queue and start point
 * that the player gets, first from a chapter tap and then from a saved pause point.
 */
package org.norlara.meridianprc;

import static org.junit.Assert.assertEquals;
import static org.norlara.meridianprc.BrowserFixture.rows;
import static org.norlara.meridianprc.BrowserFixture.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlara.meridianprc.core.MQueue;
import org.norlara.meridianprc.core.Resumer;
import org.norlara.meridianprc.musicactv.StandardMusicPlayActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The audiobook tab: books under the audiobook folder, a book's file list, resuming a book. */
@RunWith(RobolectricTestRunner.class)
public class AudioBookTest {
	private Application app;
	private File root, one, two;

	@Before
	public void setUp() throws Exception {
		app = BrowserFixture.setUp();
		root = BrowserFixture.dir("/sdcard/AudioBook/AudioBookTest");
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("pref_audiobook_folder_key", root.getPath()).commit();
		one = new File(root, "Book One");
		two = new File(root, "Book Two");
		for (File book : new File[] { one, two }) {
			BrowserFixture.mp3(book, "ch1.mp3", "Chapter 1", "Reader", book.getName(), null, null, 1);
			BrowserFixture.mp3(book, "ch2.mp3", "Chapter 2", "Reader", book.getName(), null, null, 2);
		}
		BrowserFixture.scan(app, root);
	}

	@After
	public void tearDown() {
		SongFiles.delete(root);
	}

	private void assertPlays(File book, String file, long at, int position) {
		// The player must be the next screen started, with the chapter file as its data.
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(StandardMusicPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(new File(book, file).getPath(), play.getData().getPath());
		// -1 as the default makes a missing start point fail rather than read as 0.
		assertEquals(at, play.getLongExtra(StandardMusicPlayActivity.EXTRA_START_AT, -1));
		assertEquals("AudioBook: " + book.getName(), MQueue.getCurrentQueue().getName());
		assertEquals(position, MQueue.getCurrentQueue().getCurrentPosition());
		assertEquals(book.getPath(), MQueue.getCurrentQueue().getExtraInfo());
	}

	@Test
	public void booksOpenTheirFilesAndResume() {
		AudioBookListActivity list = Robolectric.buildActivity(AudioBookListActivity.class).setup().get();
		assertEquals(Arrays.asList("Book One", "Book Two"), rows(list, null));
		tap(list, 1);
		Intent browse = shadowOf(app).getNextStartedActivity();
		// Browser type 13, with the book folder as data, opens that book's file list.
		assertEquals(13, browse.getIntExtra("browser_type", -1));
		assertEquals(Uri.fromFile(two), browse.getData());
		BrowserActivity ba = BrowserFixture.open(browse);
		assertEquals("Meridian - AudioBook: Book Two", ba.getTitle().toString());
		// Rows show the chapters' titles, not their file names.
		assertEquals(Arrays.asList("Chapter 1", "Chapter 2"), rows(ba, "line1L"));
		tap(ba, 1);
		// The second chapter plays from 0 ms at queue position 1.
		assertPlays(two, "ch2.mp3", 0, 1);

		// as the player keeps it when the book is paused
		Resumer.setAudiobookPausedAt(one.getPath(), new File(one, "ch2.mp3").getPath(), 5000, app);
		// With a pause point saved for Book One, tapping it starts the player straight at ch2.mp3
		// and 5000 ms.
		tap(list, 0);
		assertPlays(one, "ch2.mp3", 5000, 1);
	}
}
