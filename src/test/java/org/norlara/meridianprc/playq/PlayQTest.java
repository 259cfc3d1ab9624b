/*
 * Robolectric tests of PlayQ queues saved as .mpq files under PlayQ.QUEUE_DIR. setUp writes one
 * mp3 and a queue file holding only "1\n", which later checks compare against. The queue screen is
 * a BrowserActivity opened with browser_type 10 and the playlist name "PlayQ: PlayQTest". One test
 * adds a URL through the screen's dialog and reads both play lists back. The other picks a song
 * from the song list through PlayQPicker and checks that the file changes only when the pick is
 * saved.
 */
package org.norlara.meridianprc.playq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlara.host.MediaStoreStandIn;
import org.norlara.meridianprc.BrowserActivity;
import org.norlara.meridianprc.Host;
import org.norlara.meridianprc.R;
import org.norlara.meridianprc.SongFiles;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayQTest {
	private static final File DIR = new File("/sdcard/Music/PlayQTest");
	/**
	 * The tests add items through the name PlayQTest and read them back through "PlayQ:
	 * PlayQTest", expecting the same queue.
	 */
	private static final File MPQ = new File(PlayQ.QUEUE_DIR + "PlayQTest.mpq");
	private static final String URL = "http://127.0.0.1:8/live";
	private Application app;
	private File song;

	@Before
	public void setUp() throws Exception {
		app = Host.setUp("cn");
		song = SongFiles.mp3(new File(DIR, "a.mp3"), "A");
		MPQ.getParentFile().mkdirs();
		FileWriter w = new FileWriter(MPQ);
		w.write("1\n");
		w.close();
	}

	@After
	public void tearDown() {
		// PlayQPicker's state is reached through static calls, so it is cancelled here to keep it
		// from carrying into the next test.
		PlayQPicker.cancelPicking(app);
		SongFiles.delete(DIR);
		MPQ.delete();
	}

	/** The queue's screen as PlayQIndex opens it. */
	private BrowserActivity open(int type) {
		Intent i = new Intent(app, BrowserActivity.class).putExtra("browser_type", type)
				.putExtra("playlist", "PlayQ: PlayQTest");
		return Robolectric.buildActivity(BrowserActivity.class, i).setup().get();
	}

	private static String mpq() throws Exception {
		return new String(Files.readAllBytes(MPQ.toPath()), "UTF-8");
	}

	@Test
	public void addedUrlIsSavedAndLoadedWithLocalSong() {
		// Adding the local song first makes the URL item 1.
		PlayQ.loadForName(app, "PlayQTest").addLocalAudio(song.getPath());
		BrowserActivity a = open(10);
		shadowOf(a).clickMenuItem(95); // Add URL
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.input)).setText(URL);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.added_to_playq), ShadowToast.getTextOfLatestToast());
		// A freshly opened screen shows both items, so the URL was stored and not only shown.
		assertEquals(2, open(10).getListView().getAdapter().getCount());

		PlayQ q = PlayQ.loadForName(app, "PlayQ: PlayQTest");
		assertTrue(q.getItem(1) instanceof RemoteAddressItem);
		// The audio list holds the plain path and the URL; the video list holds both as URIs.
		assertEquals(Arrays.asList(song.getPath(), URL), q.getWholeMQueueList());
		assertEquals(Arrays.asList(Uri.fromFile(song), Uri.parse(URL)), q.getWholeVQueueList());
	}

	@Test
	public void pickedSongIsSavedOnlyOnSave() throws Exception {
		MediaStoreStandIn.scanTree(app, DIR);
		BrowserActivity a = open(10);
		shadowOf(a).clickMenuItem(96); // Picker
		// Starting the picker closes the queue screen; the song list (browser_type 6) then adds
		// clicked songs to the pick.
		assertTrue(PlayQPicker.isPicking());
		assertTrue(a.isFinishing());
		BrowserActivity songs = open(6);
		shadowOf(songs.getListView()).performItemClick(0);
		assertEquals(0, PlayQPicker.indexOf(song.getPath()));
		// Picking alone leaves the file at its setUp contents.
		assertEquals("1\n", mpq());
		shadowOf(songs).clickMenuItem(R.id.menu_ok);
		assertFalse(PlayQPicker.isPicking());
		assertEquals(app.getString(R.string.playq_saved), ShadowToast.getTextOfLatestToast());
		String saved = mpq();
		// Saving appends one line: the item kind, "<>", and the song's file URI.
		assertEquals("1\nLocalAudio<>" + Uri.fromFile(song) + "\n", saved);

		PlayQPicker.startPicking(app, "PlayQTest", null);
		// A second click on a picked song removes it; cancelling then leaves the saved file as it
		// was.
		shadowOf(songs.getListView()).performItemClick(0); // taken out again
		assertEquals(-1, PlayQPicker.indexOf(song.getPath()));
		shadowOf(songs).clickMenuItem(R.id.menu_cancel);
		assertFalse(PlayQPicker.isPicking());
		assertEquals(saved, mpq());
	}
}
