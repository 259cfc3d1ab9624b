/*
 * Reaches the tag editor the way a user does, from a browser row's menu. It then edits fields,
 * saves, and checks three results: the tag read back from the file, the media store title after
 * the rescan, and the browser row after the browser restarts. Two more cases open the editor
 * directly through its "filepath" extra. In one, a file on another filesystem is still saved; in
 * the other, a file without an ID3 tag makes the editor finish at once. setUp gives each test a
 * folder with one tagged song, and tearDown removes it.
 */
package org.norlara.meridianprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.norlara.meridianprc.BrowserFixture.rows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlara.meridianprc.core.Resumer;
import org.norlara.meridianprc.core.Utils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.taltalix.ro.taglib.MP3Information;
import org.taltalix.ro.taglib.MyID3Tool;

/** The tag editor the browser's "edit ID3 tag" opens: fields, save to the file, rescan, row reload. */
@RunWith(RobolectricTestRunner.class)
public class ID3EditTest {
	private Application app;
	private File dir, song;

	@Before
	public void setUp() throws Exception {
		app = BrowserFixture.setUp();
		dir = BrowserFixture.dir("/sdcard/Music/ID3EditTest");
		// Title Old and track 3 differ from the values set later, so each assertion after save
		// shows either a change or a field left alone.
		song = BrowserFixture.mp3(dir, "first song.mp3", "Old", "OldArtist", "OldAlbum", "OldComposer", "Rock", 3);
		BrowserFixture.scan(app, dir);
	}

	@After
	public void tearDown() {
		SongFiles.delete(dir);
	}

	private String text(ID3EditActivity e, int id) {
		return ((TextView) e.findViewById(id)).getText().toString();
	}

	private void set(ID3EditActivity e, int id, String s) {
		((TextView) e.findViewById(id)).setText(s);
	}

	@Test
	public void editSavesTheTagAndTheBrowserRowFollows() throws Exception {
		// Makes the browser open on this folder, so its first row is the song.
		Resumer.setLastDirBrowsed(dir.getPath(), app);
		ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class,
				new Intent(app, BrowserActivity.class).putExtra("browser_type", 0)).setup();
		BrowserFixture.settle();
		BrowserFixture.choose(browser.get(), 0, 2, null);
		Intent i = shadowOf(app).getNextStartedActivity();
		// Stopped rather than destroyed, so it can be restarted after the editor finishes, as when
		// the user comes back to it.
		browser.pause().stop();

		ID3EditActivity e = Robolectric.buildActivity(ID3EditActivity.class, i).setup().get();
		assertEquals(song.getPath(), text(e, R.id.edit_filename));
		assertEquals("Old", text(e, R.id.edit_title));
		assertEquals("OldArtist", text(e, R.id.edit_artist));
		assertEquals("OldAlbum", text(e, R.id.edit_album));
		assertEquals("Rock", text(e, R.id.edit_genre));
		assertEquals("OldComposer", text(e, R.id.edit_composer));
		assertEquals("3", text(e, R.id.edit_nowtrack));
		// The file name without its .mp3 ending becomes the title: "first song.mp3" gives "first
		// song".
		e.findViewById(R.id.edit_use_filename_as_tag).performClick();
		assertEquals("first song", text(e, R.id.edit_title));
		set(e, R.id.edit_artist, "NewArtist");
		set(e, R.id.edit_nowtrack, "7");
		set(e, R.id.edit_comments, "note");
		e.findViewById(R.id.edit_save).performClick();
		assertTrue(e.isFinishing());
		assertEquals(app.getString(R.string.tag_saved_notify), ShadowToast.getTextOfLatestToast());

		MP3Information tag = MyID3Tool.readTag(song.getPath());
		assertEquals("first song", tag.getTitle());
		assertEquals("NewArtist", tag.getArtist());
		// Album was not touched in the editor and keeps its old value.
		assertEquals("OldAlbum", tag.getAlbum());
		assertEquals("7", tag.getNowtrack());
		// Compared after trim, so whitespace around the stored comment does not affect the check.
		assertEquals("note", tag.getComment().trim());
		// the rescan reaches the media store on the scanner's thread
		for (int n = 0; n < 250 && !"first song".equals(storedTitle()); n++) Thread.sleep(20);
		// After up to 250 polls 20 ms apart, about 5 seconds, the media store must hold the new
		// title.
		assertEquals("first song", storedTitle());
		browser.restart().start().resume();
		BrowserFixture.settle();
		assertEquals("first song", rows(browser.get(), "line1L").get(0));
	}

	/**
	 * Looks the song up by the id the media store holds for its path, and returns null when no row
	 * matches.
	 */
	private String storedTitle() {
		android.database.Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { "title" }, "_id=?", new String[] { String.valueOf(Utils.getIdFromPath(app, song.getPath())) }, null);
		String t = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return t;
	}

	@Test
	public void savesAFileOnAnotherVolume() throws Exception {
		File other = BrowserFixture.dir("/dev/shm/ID3EditTest"); // tmpfs, not the volume of /sdcard
		File s = BrowserFixture.mp3(other, "b.mp3", "Old", "A", "B", "C", "Rock", 1);
		ID3EditActivity e = Robolectric.buildActivity(ID3EditActivity.class,
				new Intent(app, ID3EditActivity.class).putExtra("filepath", s.getPath())).setup().get();
		set(e, R.id.edit_title, "New");
		e.findViewById(R.id.edit_save).performClick();
		String title = MyID3Tool.readTag(s.getPath()).getTitle();
		// The folder is removed before the assertion, so a failed check does not leave it behind.
		SongFiles.delete(other);
		assertEquals("New", title);
	}

	@Test
	public void fileWithoutTagClosesTheEditor() throws Exception {
		// Plain text under an .mp3 name has no ID3 tag to read.
		File plain = BrowserFixture.write(dir, "plain.mp3", "no tag here");
		ID3EditActivity e = Robolectric.buildActivity(ID3EditActivity.class,
				new Intent(app, ID3EditActivity.class).putExtra("filepath", plain.getPath())).setup().get();
		assertTrue(e.isFinishing());
	}
}
