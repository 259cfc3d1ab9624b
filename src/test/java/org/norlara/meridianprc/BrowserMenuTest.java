/*
 * Drives BrowserActivity's context and options menus under Robolectric, on a folder that setUp
 * makes anew for each test and tearDown deletes: two tagged mp3s, a subfolder mp3, a small video
 * and a text file. Tests pick rows by position through BrowserFixture.choose and tap, which find a
 * menu item by id and, when given, by title, and then idle the main looper. Because
 * BrowserFixture.setUp also runs AsyncTasks inline, each effect can be checked on the next line.
 * Results are read back from the files the app writes (.mpq play queue, .mip video playlist,
 * hidden .mhv), from MediaStore playlist members, from the current MQueue and from started
 * intents.
 */
package org.norlara.meridianprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.norlara.meridianprc.BrowserFixture.choose;
import static org.norlara.meridianprc.BrowserFixture.open;
import static org.norlara.meridianprc.BrowserFixture.press;
import static org.norlara.meridianprc.BrowserFixture.rows;
import static org.norlara.meridianprc.BrowserFixture.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.RatingBar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlara.meridianprc.core.FileListMQueue;
import org.norlara.meridianprc.core.MQueue;
import org.norlara.meridianprc.core.Resumer;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.musicactv.StandardMusicPlayActivity;
import org.norlara.meridianprc.playq.PlayQ;
import org.norlara.meridianprc.playq.PlayQPicker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.taltalix.ro.taglib.AudioTagManager;

/** BrowserActivity's context and options menus and the screens they start. */
@RunWith(RobolectricTestRunner.class)
public class BrowserMenuTest {
	/**
	 * NAME names the test folder, the play queue, the video playlist and the list typed into
	 * CreatePlaylistActivity, so tearDown can find every file a test made by name alone.
	 */
	private static final String NAME = "BrowserMenuTest";
	private static final File MPQ = new File("/sdcard/PlayQueues/" + NAME + ".mpq");
	private static final File MIP = new File("/sdcard/VideoPlaylist/" + NAME + ".mip");
	/**
	 * Hiding the clip moves it here: its file name plus ".mhv" under HiddenVideo, as fileActions
	 * asserts.
	 */
	private static final File HIDDEN = new File("/sdcard/HiddenVideo/" + NAME + "-clip.mp4.mhv");
	private Application app;
	private File dir, a, b, c, clip, notes;

	@Before
	public void setUp() throws Exception {
		// The host comes first, then the files, then the scan that puts the mp3s into MediaStore,
		// so MediaStore queries see the scanned folder.
		app = BrowserFixture.setUp();
		dir = BrowserFixture.dir("/sdcard/Music/" + NAME);
		a = BrowserFixture.mp3(dir, "a.mp3", "Alpha", "MArtist", "MAlbum", null, null, 1);
		b = BrowserFixture.mp3(dir, "b.mp3", "Beta", "MArtist", "MAlbum", null, null, 2);
		c = BrowserFixture.mp3(new File(dir, "sub"), "c.mp3", "Gamma", "MArtist", "MAlbum", null, null, 3);
		clip = BrowserFixture.write(dir, NAME + "-clip.mp4", "video");
		// 1075 bytes of 'x': 1075 / 1024 = 1.0498..., which fileActions expects the detail dialog
		// to show as "1.04K".
		notes = BrowserFixture.write(dir, "notes.txt", new String(new char[1075]).replace('\0', 'x'));
		BrowserFixture.scan(app, dir);
		// browser_type 0 gets no path in its intent, so it opens this last browsed folder, as
		// folder() asserts.
		Resumer.setLastDirBrowsed(dir.getPath(), app);
	}

	@After
	public void tearDown() {
		// Picking is read through static PlayQPicker calls, so it is ended here so that one test's
		// picking does not carry into the next.
		PlayQPicker.cancelPicking(app);
		SongFiles.delete(dir);
		MPQ.delete();
		MIP.delete();
		HIDDEN.delete();
	}

	// rows of the folder: 0 sub, 1 Alpha, 2 Beta, 3 clip, 4 notes
	private BrowserActivity folder() {
		BrowserActivity ba = open(new Intent(app, BrowserActivity.class).putExtra("browser_type", 0));
		// Checking the order here fixes the positions every choose and tap call in this class
		// relies on: folders first, then audio by ID3 title, then other files by base name.
		assertEquals(Arrays.asList("sub", "Alpha", "Beta", NAME + "-clip", "notes"), rows(ba, "line1L"));
		return ba;
	}

	private BrowserActivity queue() {
		// browser_type 10 opens the play queue whose list name is "PlayQ: " plus NAME, that is,
		// the contents of MPQ.
		return open(new Intent(app, BrowserActivity.class).putExtra("browser_type", 10).putExtra("playlist", "PlayQ: " + NAME));
	}

	/** Runs the CreatePlaylistActivity a menu started for its result, names the list, and returns the result. */
	private void create(BrowserActivity ba, int mode) {
		ShadowActivity.IntentForResult req = shadowOf(ba).getNextStartedActivityForResult();
		assertEquals(CreatePlaylistActivity.class.getName(), req.intent.getComponent().getClassName());
		assertEquals(mode, req.intent.getIntExtra("mode", -1));
		// The activity is built from the same intent the browser asked for, so its mode extra and
		// any other extras reach it as they would in the app.
		CreatePlaylistActivity cp = Robolectric.buildActivity(CreatePlaylistActivity.class, req.intent).setup().get();
		((EditText) cp.findViewById(R.id.playlist)).setText(NAME);
		cp.findViewById(R.id.create).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cp).getResultCode());
		// Feeding the result back calls the browser's onActivityResult, which creates the list and
		// adds the row the menu was opened on.
		shadowOf(ba).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(cp).getResultIntent());
		BrowserFixture.settle();
	}

	private List<String> lines(File f) throws Exception {
		return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
	}

	private List<String> members(long playlist) {
		ArrayList<String> ret = new ArrayList<String>();
		Cursor m = app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist),
				new String[] { "_data" }, null, null, "play_order");
		while (m.moveToNext()) ret.add(m.getString(0));
		m.close();
		return ret;
	}

	@Test
	public void addToNewAndExistingLists() throws Exception {
		BrowserActivity ba = folder();
		// Android playlist: a new one through CreatePlaylistActivity, then the existing one
		choose(ba, 1, 999999, null);
		create(ba, 0);
		Cursor p = app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[] { "_id" }, "name=?", new String[] { NAME }, null);
		assertTrue(p.moveToFirst());
		long id = p.getLong(0);
		p.close();
		// The entry for an existing Android playlist has id 1000000 plus the playlist's row id and
		// the list name as title; passing the title makes find pick that entry and no other.
		choose(ba, 2, 1000000 + (int) id, NAME);
		assertEquals(Arrays.asList(a.getPath(), b.getPath()), members(id));
		// video playlist
		choose(ba, 3, 921, null);
		create(ba, 1);
		// A video playlist file holds one file URI per line.
		assertEquals(Arrays.asList(Uri.fromFile(clip).toString()), lines(MIP));
		choose(ba, 3, 922, NAME);
		// Adding the same clip again appends a second line, so duplicates are kept.
		assertEquals(2, lines(MIP).size());
		// play queue: a new one asks for its kind
		choose(ba, 1, 701, null);
		create(ba, 2);
		// A new play queue asks whether it holds audio or video; the negative button picks audio.
		press(DialogInterface.BUTTON_NEGATIVE); // audio
		choose(ba, 2, 702, NAME);
		// The first line "1" marks an audio queue; BrowserTypesTest writes "0" for a video one.
		assertEquals(Arrays.asList("1", "LocalAudio<>" + Uri.fromFile(a), "LocalAudio<>" + Uri.fromFile(b)), lines(MPQ));
	}

	@Test
	public void picking() throws Exception {
		BrowserFixture.write(MPQ.getParentFile(), MPQ.getName(), "1\nLocalAudio<>" + Uri.fromFile(a) + "\n");
		BrowserActivity q = queue();
		// A queue screen offers refresh (91), add URL (95), edit (92) and the picker (96), in that
		// order.
		assertEquals(Arrays.asList(91, 95, 92, 96), BrowserFixture.optionIds(q));
		shadowOf(q).clickMenuItem(96); // picker
		assertTrue(PlayQPicker.isPicking());
		assertTrue(q.isFinishing());
		BrowserActivity ba = folder();
		// While picking, the folder's options menu shrinks to OK and Cancel.
		assertEquals(Arrays.asList(R.id.menu_ok, R.id.menu_cancel), BrowserFixture.optionIds(ba));
		tap(ba, 2); // a tap adds Beta, in memory only
		assertEquals(1, PlayQPicker.indexOf(b.getPath()));
		// A tap adds Beta only in memory: the file still holds just the header and Alpha.
		assertEquals(2, lines(MPQ).size());
		choose(ba, 1, 23, null); // remove Alpha
		shadowOf(ba).clickMenuItem(R.id.menu_ok);
		assertFalse(PlayQPicker.isPicking());
		// OK writes the picked list back: Alpha removed, Beta added.
		assertEquals(Arrays.asList("1", "LocalAudio<>" + Uri.fromFile(b)), lines(MPQ));
		// cancel drops the picked rows
		PlayQPicker.startPicking(app, NAME, null);
		choose(open(new Intent(app, BrowserActivity.class).putExtra("browser_type", 0)), 1, 21, null);
		// Cancel is clicked on the earlier browser instance, not on the one where the row was
		// chosen, and it still ends picking.
		shadowOf(ba).clickMenuItem(R.id.menu_cancel);
		assertFalse(PlayQPicker.isPicking());
		assertEquals(2, lines(MPQ).size());
		// the same menu in the main screen and in an index
		PlayQPicker.startPicking(app, NAME, null);
		PlayQPicker.getPlayQ().addLocalAudio(a.getPath());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_cancel);
		assertFalse(PlayQPicker.isPicking());
		PlayQPicker.startPicking(app, NAME, null);
		PlayQPicker.getPlayQ().addLocalAudio(a.getPath());
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class,
				new Intent(app, IndexActivity.class).putExtra("index_type", 6)).setup().get();
		shadowOf(index).clickMenuItem(R.id.menu_ok);
		assertFalse(PlayQPicker.isPicking());
		// Three lines means the header, the Beta entry already in the file and the Alpha added in
		// memory, so OK from an index saves as it does from the browser.
		assertEquals(3, lines(MPQ).size());
	}

	@Test
	public void tagRatingAndPlayActions() {
		BrowserActivity ba = folder();
		choose(ba, 1, 2, null); // edit ID3 tag
		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(ID3EditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(a.getPath(), edit.getStringExtra("filepath"));
		choose(ba, 2, 3, null); // set rating
		// The rating dialog's stars are set and confirmed, as a user would do.
		ShadowDialog.getLatestDialog().<RatingBar>findViewById(R.id.rating_stars).setRating(4);
		ShadowDialog.getLatestDialog().findViewById(R.id.rating_OK).performClick();
		BrowserFixture.settle();
		// The list refills after rating, so Beta's Rating column now reads "4".
		assertEquals("4", rows(ba, "Rating").get(2));
		choose(ba, 2, 6, null); // play once
		assertEquals(StandardMusicPlayActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Play once makes the current queue hold only the chosen song.
		assertEquals(Arrays.asList(b.getPath()), ((FileListMQueue) MQueue.getCurrentQueue()).getPathlist());
		choose(ba, 0, 13, null); // play the folder sub recursively
		assertEquals(c.getPath(), shadowOf(app).getNextStartedActivity().getData().getPath());
		// The recursive play of "sub" queues its only file, c.mp3, and starts with it.
		assertEquals(Arrays.asList(c.getPath()), ((FileListMQueue) MQueue.getCurrentQueue()).getPathlist());
	}

	/** Types text into the list: the filter runs on its own thread. */
	private static void filter(BrowserActivity ba, String text) throws InterruptedException {
		// ListView filtering posts its result from another thread, so the loop polls up to 200
		// times with 10 ms waits, about two seconds, idling the main looper each time until one
		// row is left.
		ba.getListView().setFilterText(text);
		for (int k = 0; k < 200 && ba.getListAdapter().getCount() != 1; k++) {
			Thread.sleep(10);
			BrowserFixture.settle();
		}
		assertEquals(1, ba.getListAdapter().getCount());
	}

	@Test
	public void actionsOnAFilteredListTakeTheShownItem() throws Exception {
		BrowserActivity ba = folder();
		filter(ba, "bet");
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Playlists.NAME, NAME);
		long id = Long.parseLong(app.getContentResolver()
				.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v).getLastPathSegment());
		// Position 0 of the filtered list is Beta, not "sub", so the menu must act on the filtered
		// adapter's item.
		choose(ba, 0, 1000000 + (int) id, NAME);
		assertEquals(Arrays.asList(b.getPath()), members(id));
		choose(ba, 0, 3, null); // set rating
		ShadowDialog.getLatestDialog().<RatingBar>findViewById(R.id.rating_stars).setRating(4);
		ShadowDialog.getLatestDialog().findViewById(R.id.rating_OK).performClick();
		BrowserFixture.settle();
		// Five values means the list shows all rows again after the rating, with Beta at index 2
		// carrying the 4.
		assertEquals(Arrays.asList("0", "0", "4", "0", "0"), rows(ba, "Rating"));
		// a video playlist: delete the shown row
		File other = BrowserFixture.write(new File(dir, "v"), "other.mp4", "video");
		BrowserFixture.scan(app, other.getParentFile());
		BrowserFixture.write(MIP.getParentFile(), MIP.getName(), Uri.fromFile(clip) + "\n" + Uri.fromFile(other) + "\n");
		ba = open(new Intent(app, BrowserActivity.class).putExtra("browser_type", 9).putExtra("playlist", NAME));
		filter(ba, "oth");
		// Menu item 8 on the single filtered row removes "other" from the .mip file and leaves the
		// clip.
		choose(ba, 0, 8, null);
		assertEquals(Arrays.asList(Uri.fromFile(clip).toString()), lines(MIP));
	}

	@Test
	public void insertToCurrentPlayQ() throws Exception {
		BrowserFixture.write(MPQ.getParentFile(), MPQ.getName(), "1\nLocalAudio<>" + Uri.fromFile(a)
				+ "\nLocalAudio<>" + Uri.fromFile(b) + "\n");
		// Tapping a queue row plays Alpha from it, which makes this queue the current MQueue.
		tap(queue(), 0); // Alpha plays from the queue
		Resumer.setLastDirBrowsed(c.getParent(), app);
		// Inserting c.mp3 while Alpha plays puts it right after the playing track, giving a, c, b,
		// and the .mpq grows to four lines.
		choose(open(new Intent(app, BrowserActivity.class).putExtra("browser_type", 0)), 0, 25, null);
		List<String> paths = Arrays.asList(a.getPath(), c.getPath(), b.getPath());
		assertEquals(paths, ((FileListMQueue) MQueue.getCurrentQueue()).getPathlist());
		assertEquals("PlayQ: " + NAME, MQueue.getCurrentQueue().getName());
		assertEquals(4, lines(MPQ).size());
	}

	@Test
	public void insertKeepsThePlayingTrack() throws Exception {
		BrowserFixture.write(MPQ.getParentFile(), MPQ.getName(), "1\nLocalAudio<>" + Uri.fromFile(a)
				+ "\nLocalAudio<>" + Uri.fromFile(b) + "\n");
		tap(queue(), 1); // Beta plays from the queue
		choose(folder(), 1, 25, null); // Alpha, already earlier in the queue
		assertEquals(Arrays.asList(a.getPath(), b.getPath(), a.getPath()), ((FileListMQueue) MQueue.getCurrentQueue()).getPathlist());
		// Beta stays at position 1 after the insert, even though Alpha already appears earlier in
		// the queue.
		assertEquals(1, MQueue.getCurrentQueue().getCurrentPosition());
		// the queue's file is gone: the insert goes to a new queue
		MPQ.delete();
		choose(folder(), 2, 25, null);
		MQueue q = MQueue.getCurrentQueue();
		// With MPQ gone the insert goes to a newly named queue whose file tearDown does not know,
		// so it is deleted here.
		new File(PlayQ.QUEUE_DIR + q.getNameWithoutPrefix() + ".mpq").delete();
		assertEquals(Arrays.asList(a.getPath(), b.getPath(), b.getPath(), a.getPath()), ((FileListMQueue) q).getPathlist());
		assertEquals(1, q.getCurrentPosition());
	}

	@Test
	public void fileActions() throws Exception {
		BrowserActivity ba = folder();
		choose(ba, 1, 20, null); // send
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared stream is the song's MediaStore content URI, built from its row id, not a
		// file URI.
		assertEquals(Uri.parse("content://media/external/audio/media/" + Utils.getIdFromPath(app, a.getPath())),
				send.getParcelableExtra(Intent.EXTRA_STREAM));
		choose(ba, 4, 26, null); // detailed information
		String detail = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(detail, detail.startsWith("- notes.txt\n- 1.04K\n- " + dir.getPath()));
		choose(ba, 4, 22, null); // rename
		ShadowAlertDialog.getLatestAlertDialog().<EditText>findViewById(R.id.input).setText("renamed.txt");
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(notes.exists());
		// After the rename, the row label is the new base name without its extension.
		assertEquals("renamed", rows(ba, "line1L").get(4));
		choose(ba, 4, 4, null); // delete
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(dir, "renamed.txt").exists());
		// Deleting the file also drops its row, leaving four.
		assertEquals(4, rows(ba, "line1L").size());
		// hide a video of the gallery
		ba = open(new Intent(app, BrowserActivity.class).putExtra("browser_type", 5));
		choose(ba, 0, 14, null);
		assertFalse(clip.exists());
		assertTrue(HIDDEN.exists());
		// Hiding moves the clip out of the folder, so the gallery is empty.
		assertEquals(0, rows(ba, "text").size());
	}

	@Test
	public void optionsMenu() throws Exception {
		AudioTagManager.updateOrInsertOneIndex_openExtraDB(app, a.getPath(), "rating", 2);
		BrowserActivity ba = folder();
		// A folder offers refresh (91), star threshold (90) and back to main (93).
		assertEquals(Arrays.asList(91, 90, 93), BrowserFixture.optionIds(ba));
		shadowOf(ba).clickMenuItem(90); // star threshold
		ShadowDialog.getLatestDialog().<RatingBar>findViewById(R.id.rating_stars).setRating(3);
		ShadowDialog.getLatestDialog().findViewById(R.id.rating_OK).performClick();
		BrowserFixture.settle();
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_rating_threshold_key", 0));
		// With threshold 3, Alpha (rated 2) is hidden, while Beta and the files without ratings
		// stay.
		assertEquals(Arrays.asList("sub", "Beta", NAME + "-clip", "notes"), rows(ba, "line1L"));
		BrowserFixture.write(dir, "more.txt", "x");
		shadowOf(ba).clickMenuItem(91); // refresh
		// Refresh rescans the folder: the four shown rows plus more.txt.
		assertEquals(5, rows(ba, "line1L").size());
		shadowOf(ba).clickMenuItem(93); // back to main
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// a play queue opened from its file: edit it, add a URL
		BrowserFixture.write(MPQ.getParentFile(), MPQ.getName(), "1\nLocalAudio<>" + Uri.fromFile(a) + "\n");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_rating_threshold_key", 0).commit();
		// routed sends the .mpq URI with the playq MIME type through the manifest, as a file
		// manager would.
		BrowserActivity q = open(BrowserTypesTest.routed(new Intent(Intent.ACTION_VIEW)
				.setDataAndType(Uri.fromFile(MPQ), "org.norlara.meridianprc/playq")));
		shadowOf(q).clickMenuItem(92); // edit: the same queue, from its file
		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(Uri.fromFile(MPQ), edit.getData());
		// Opening the edit intent shows the same queue, named from the file.
		assertEquals("Meridian - PlayQ: " + NAME, open(BrowserTypesTest.routed(edit)).getTitle().toString());
		shadowOf(q).clickMenuItem(95); // add URL
		ShadowAlertDialog.getLatestAlertDialog().<EditText>findViewById(R.id.input).setText("http://127.0.0.1/s.mp3");
		press(AlertDialog.BUTTON_POSITIVE);
		// An added URL is stored as a "RemoteAddress<>" line after the existing entry.
		assertEquals("RemoteAddress<>http://127.0.0.1/s.mp3", lines(MPQ).get(2));
		assertEquals(2, rows(q, "Path").size());
	}
}
