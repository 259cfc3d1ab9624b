/*
 * Drives CreatePlaylistActivity through Robolectric with the "mode" extra set to 2, then 0, then
 * 1, and checks its result intents and what it leaves on disk and in the media store. Mode 2 is
 * checked against a queue file under /sdcard/PlayQueues, mode 0 against an Android playlist row of
 * the same name, and mode 1 only against cancel. tearDown removes the queue file and the song
 * folder under NAME, so the fixed name can be reused on the next run.
 */
package org.norlara.meridianprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.core.index.PlaylistIndex;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** CreatePlaylistActivity's rules beyond the plain create its callers use (BrowserMenuTest). */
@RunWith(RobolectricTestRunner.class)
public class CreatePlaylistTest {
	/**
	 * One name serves as the queue name, the playlist name and the song folder name, so tearDown
	 * can find all of them.
	 */
	private static final String NAME = "CreatePlaylistTest";
	private static final File MPQ = new File("/sdcard/PlayQueues/" + NAME + ".mpq");
	private Application app;

	@Before
	public void setUp() {
		app = BrowserFixture.setUp();
	}

	@After
	public void tearDown() {
		MPQ.delete();
		SongFiles.delete(new File("/sdcard/Music/" + NAME));
	}

	/**
	 * setup() runs create, start and resume, so views are laid out and listeners attached before
	 * the test touches them.
	 */
	private CreatePlaylistActivity start(int mode) {
		return Robolectric.buildActivity(CreatePlaylistActivity.class,
				new Intent(app, CreatePlaylistActivity.class).putExtra("mode", mode)).setup().get();
	}

	@Test
	public void existingNamesAreOverwrittenEmptyNamesRefused() throws Exception {
		// A queue file of this name already holds one entry, so the name typed below collides with
		// it.
		BrowserFixture.write(MPQ.getParentFile(), MPQ.getName(), "1\nLocalAudio<>file:///x.mp3\n");
		CreatePlaylistActivity cp = start(2);
		assertTrue(((EditText) cp.findViewById(R.id.playlist)).getText().toString().startsWith("New PlayQ "));
		Button create = (Button) cp.findViewById(R.id.create);
		((EditText) cp.findViewById(R.id.playlist)).setText(" ");
		// A name of only whitespace keeps the button disabled.
		assertFalse(create.isEnabled());
		((EditText) cp.findViewById(R.id.playlist)).setText(NAME);
		assertEquals("Overwrite", create.getText().toString());
		create.performClick();
		assertEquals(NAME, shadowOf(cp).getResultIntent().getStringExtra("name"));
		// Zero length shows the overwrite truncates the file rather than keeping the old entry.
		assertEquals(0, MPQ.length());

		// an Android playlist of the same name is emptied, keeping its id
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Playlists.NAME, NAME);
		Uri list = app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v);
		File song = BrowserFixture.mp3(BrowserFixture.dir("/sdcard/Music/" + NAME), "a.mp3", "A", "B", "C", null, null, 1);
		BrowserFixture.scan(app, song.getParentFile());
		// Gives the playlist one member, so the check below can see it emptied.
		PlaylistIndex.addToPlaylist(app, new int[] { Utils.getIdFromPath(app, song.getPath()) },
				Long.parseLong(list.getLastPathSegment()));
		cp = start(0);
		((EditText) cp.findViewById(R.id.playlist)).setText(NAME);
		cp.findViewById(R.id.create).performClick();
		// The same Uri comes back, so the existing row is reused rather than a second one
		// inserted.
		assertEquals(list, shadowOf(cp).getResultIntent().getData());
		assertEquals(1, app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null,
				"name=?", new String[] { NAME }, null).getCount());
		assertEquals(0, app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external",
				Long.parseLong(list.getLastPathSegment())), null, null, null, null).getCount());

		cp = start(1);
		cp.findViewById(R.id.cancel).performClick();
		// Cancel finishes the activity with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cp).getResultCode());
		assertTrue(cp.isFinishing());
	}
}
