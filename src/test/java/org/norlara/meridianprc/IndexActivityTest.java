package org.norlara.meridianprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.ID3Tag;
import org.cmc.music.myid3.MyID3;
import org.cmc.music.myid3.id3v2.MyID3v2Frame;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlara.host.MediaStoreStandIn;
import org.norlara.meridianprc.mediainfo.PicRowAdapter;
import org.norlara.meridianprc.playq.PlayQPicker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The music indexes (IndexActivity types 1-10) and their menus, on media of this class's own folder. */
@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {
	/**
	 * Queue name used across the tests; some also use Q + " 2", and tearDown deletes both from the
	 * queue and video playlist folders.
	 */
	static final String Q = "IndexActivityTest Q";
	Application app;
	File dir;

	@Before
	public void setUp() throws Exception {
		app = Host.setUp("cn");
		dir = media(app, "IndexActivityTest");
	}

	@After
	public void tearDown() {
		// Picking is static state; ending it here keeps one test's picking from reaching the next.
		PlayQPicker.cancelPicking(app);
		SongFiles.delete(dir);
		for (String n : new String[] { Q, Q + " 2" }) {
			new File("/sdcard/PlayQueues/" + n + ".mpq").delete();
			new File("/sdcard/VideoPlaylist/" + n + ".mip").delete();
		}
		new File("/sdcard/AlbumArt/IndexActivityTest Art.jpg").delete();
	}

	/** Tagged songs of two artists, three albums, two composers and genres, and a video; scanned. */
	static File media(Application app, String cls) throws Exception {
		File dir = new File("/sdcard/Music/" + cls);
		// Removes any folder left by an earlier run before writing, so the scan sees exactly these
		// files.
		SongFiles.delete(dir);
		dir.mkdirs();
		song(dir, "a.mp3", "Alpha Song", "Ann", "First Album", "Cole", "Jazz");
		song(dir, "b.mp3", "Beta Song", "Ann", "Second Album", "Cole", "Jazz");
		song(dir, "c.mp3", "Gamma Tune", "Bob", "Third Album", "Dee", "Rock");
		// An empty .mp4 file gives the scan a video with no content.
		new FileOutputStream(new File(dir, "Alpha Clip.mp4")).close();
		MediaStoreStandIn.scanTree(app, dir);
		return dir;
	}

	/** A short MP3 (MPEG1 layer III frames) with an ID3v2 tag written by the ID3 library. */
	static void song(File dir, String name, String title, String artist, String album, String composer,
			String genre) throws Exception {
		File plain = new File(dir, name + ".tmp");
		// Twenty frames 417 bytes apart, each starting with the same four header bytes; the rest
		// of each frame stays zero.
		byte[] audio = new byte[20 * 417];
		for (int i = 0; i < audio.length; i += 417) {
			audio[i] = (byte) 0xFF; audio[i + 1] = (byte) 0xFB; audio[i + 2] = (byte) 0x90; audio[i + 3] = 0x44;
		}
		try (OutputStream o = new FileOutputStream(plain)) { o.write(audio); }
		MusicMetadata v = new MusicMetadata();
		v.setSongTitle(title); v.setArtist(artist); v.setAlbum(album); v.setComposer(composer); v.setGenreName(genre);
		v.setTrackNumberNumeric(1);
		MusicMetadataSet set = MusicMetadataSet.factoryMethod(null,
				new ID3Tag.V2((byte) 3, (byte) 0, new byte[0], v, new Vector<MyID3v2Frame>()), name, dir.getPath());
		// The library writes the tagged copy from the temporary file to the final name, and the
		// temporary file is then removed.
		new MyID3().write(plain, new File(dir, name), set, v);
		plain.delete();
	}


	static IndexActivity index(int type, String topFetch) {
		Intent i = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), IndexActivity.class)
				.putExtra("index_type", type).putExtra("top_fetch", topFetch);
		IndexActivity a = Robolectric.buildActivity(IndexActivity.class, i).setup().get();
		// Runs the main-looper work posted during setup, so the list is filled before the caller
		// reads it.
		ShadowLooper.idleMainLooper();
		return a;
	}

	/** The rows as shown: String items, or the "Text" column of cursor rows. */
	static List<String> rows(Activity a) {
		ListAdapter ad = ((ListView) a.findViewById(android.R.id.list)).getAdapter();
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < ad.getCount(); i++) {
			Object o = ad.getItem(i);
			// Cursor rows give their "Text" column; any other item is taken as a String.
			r.add(o instanceof Cursor ? ((Cursor) o).getString(((Cursor) o).getColumnIndex("Text")) : (String) o);
		}
		return r;
	}

	static void tap(IndexActivity a, String row) {
		ListView l = a.getListView();
		// The row is found by its text; its index in rows(a) is the position clicked.
		shadowOf(l).performItemClick(rows(a).indexOf(row));
	}

	static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Long-presses the row, then picks the menu entries with these titles (submenus open in turn). */
	static void longPress(IndexActivity a, String row, String... titles) {
		ListView l = a.getListView();
		int pos = rows(a).indexOf(row);
		// Selecting first scrolls the row into view; the child index is then taken relative to the
		// first visible position, because ListView children are only the visible rows.
		l.setSelection(pos);
		ShadowLooper.idleMainLooper();
		l.getChildAt(pos - l.getFirstVisiblePosition()).performLongClick();
		for (String t : titles) {
			ShadowLooper.idleMainLooper();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			ListAdapter items = d.getListView().getAdapter();
			// Finds the dialog entry whose text equals the title; a pick may open the next dialog,
			// which the next pass of the loop reads.
			int k = 0;
			while (!items.getItem(k).toString().equals(t)) k++;
			shadowOf(d).clickOnItem(k);
		}
		ShadowLooper.idleMainLooper();
	}

	static void press(int button) {
		// Idles before the click, so the dialog is shown, and after it, so the button's effects
		// run.
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Builds the options menu as the window does, then selects the item with this title. */
	static void option(Activity a, int title) {
		RoboMenu menu = new RoboMenu(a);
		// Create, then prepare, in the window's order, so items changed in onPrepareOptionsMenu
		// appear as a user would see them.
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		int k = 0;
		while (!menu.getItem(k).getTitle().equals(a.getString(title))) k++;
		// Selection goes through onMenuItemSelected with the options panel feature, as a tap on a
		// real menu does.
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(k));
	}

	static List<String> lines(String queue) throws Exception {
		return Files.readAllLines(new File("/sdcard/PlayQueues/" + queue + ".mpq").toPath());
	}

	@Test
	public void artistComposerAndGenreListsOpenTheirAlbums() {
		IndexActivity artists = index(1, null);
		assertEquals(Arrays.asList("Ann", "Bob"), rows(artists));
		tap(artists, "Ann");
		Intent i = next();
		// Tapping an artist opens index type 8, with the artist passed on in "top_fetch".
		assertEquals(8, i.getIntExtra("index_type", 0));
		IndexActivity albums = index(8, i.getStringExtra("top_fetch"));
		assertEquals("Meridian - Ann", albums.getTitle().toString());
		// "All songs" comes first in each of these album lists, ahead of the albums in name order.
		assertEquals(Arrays.asList("All songs", "First Album", "Second Album"), rows(albums));
		tap(albums, "Second Album");
		i = next();
		assertEquals(BrowserActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(2, i.getIntExtra("browser_type", 0));
		// An album row opens BrowserActivity type 2, with the album as key and the artist as
		// extra.
		assertEquals("Second Album", i.getStringExtra("key_fetch"));
		assertEquals("Ann", i.getStringExtra("extra_fetch"));

		IndexActivity composers = index(3, null);
		assertEquals(Arrays.asList("Cole", "Dee"), rows(composers));
		tap(composers, "Dee");
		i = next();
		assertEquals(9, i.getIntExtra("index_type", 0));
		assertEquals(Arrays.asList("All songs", "Third Album"), rows(index(9, i.getStringExtra("top_fetch"))));

		IndexActivity genres = index(7, null);
		assertEquals(Arrays.asList("Jazz", "Rock"), rows(genres));
		tap(genres, "Jazz");
		i = next();
		IndexActivity genreAlbums = index(i.getIntExtra("index_type", 0), i.getStringExtra("top_fetch"));
		assertEquals(Arrays.asList("All songs", "First Album", "Second Album"), rows(genreAlbums));
		tap(genreAlbums, "All songs");
		i = next();
		// "All songs" of a genre opens browser type 11, keyed by the genre.
		assertEquals(11, i.getIntExtra("browser_type", 0));
		assertEquals("Jazz", i.getStringExtra("key_fetch"));

		IndexActivity all = index(2, null);
		assertEquals(Arrays.asList("First Album", "Second Album", "Third Album"), rows(all));
		tap(all, "Third Album");
		assertEquals("Third Album", next().getStringExtra("key_fetch"));
	}

	@Test
	public void albumsOfAGenreNoLongerThere() {
		// A genre with no songs gets no adapter, not an empty one.
		assertEquals(null, index(10, "Blues").getListAdapter());
	}

	@Test
	public void addToNewThenExistingPlayQ() throws Exception {
		IndexActivity artists = index(1, null);
		longPress(artists, "Bob", app.getString(R.string.cmenu_add_to_playq), app.getString(R.string.new_playq));
		ShadowActivity.IntentForResult r = shadowOf(artists).getNextStartedActivityForResult();
		// The new-PlayQ entry starts CreatePlaylistActivity for a result, with mode 2.
		assertEquals(2, r.intent.getIntExtra("mode", -1));
		CreatePlaylistActivity create = Robolectric.buildActivity(CreatePlaylistActivity.class, r.intent).setup().get();
		((EditText) create.findViewById(R.id.playlist)).setText(Q);
		create.findViewById(R.id.create).performClick();
		// Hands the created name back to the index as its activity result, since nothing else
		// passes it between the two activities here.
		shadowOf(artists).receiveResult(r.intent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
		press(DialogInterface.BUTTON_NEGATIVE); // Audio
		// The file keeps its first line "1" and gets one line per added item, written as
		// kind<>value.
		assertEquals(Arrays.asList("1", "Artist<>Bob"), lines(Q));

		IndexActivity albums = index(2, null);
		longPress(albums, "First Album", app.getString(R.string.cmenu_add_to_playq), Q);
		// The second add appends to the existing file rather than replacing it, and a toast
		// reports it.
		assertEquals(Arrays.asList("1", "Artist<>Bob", "Album<>First Album"), lines(Q));
		assertEquals(app.getString(R.string.added_to_playq), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pickingMarksComposersAndSavesTheQueue() throws Exception {
		// A queue holding only its first line, with nothing picked yet.
		Files.write(new File("/sdcard/PlayQueues/" + Q + ".mpq").toPath(), Arrays.asList("1"));
		IndexActivity queues = index(6, null);
		longPress(queues, Q, app.getString(R.string.picker));
		assertTrue(PlayQPicker.isPicking());
		assertEquals("Picking items for the PlayQ \"" + Q + "\"", queues.getTitle().toString());
		IndexActivity composers = index(3, null);
		longPress(composers, "Dee", app.getString(R.string.cmenu_add_to_playq));
		ListView l = composers.getListView();
		// The marker column: Cole, not in the queue, shows "--", and Dee, just added, shows "1".
		assertEquals("--", ((TextView) l.getChildAt(0).findViewById(R.id.inlist)).getText().toString());
		assertEquals("1", ((TextView) l.getChildAt(1).findViewById(R.id.inlist)).getText().toString());
		assertEquals(Arrays.asList("1"), lines(Q)); // kept in memory while picking
		l.setFilterText("d"); // typed: the filter runs on its own thread
		// Polls up to 200 times at 10 ms, idling the looper each time so the filtered result is
		// delivered.
		for (int k = 0; k < 200 && rows(composers).size() > 1; k++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(Arrays.asList("Dee"), rows(composers));
		// Choosing OK ends picking, and only then is the picked composer written to the file.
		option(composers, R.string.ok);
		assertFalse(PlayQPicker.isPicking());
		assertEquals(Arrays.asList("1", "Composer<>Dee"), lines(Q));
	}

	@Test
	public void renameAndDeletePlayQAndVideoPlaylist() throws Exception {
		// Runs the same rename and delete steps for queues (type 6, .mpq) and for video playlists
		// (type 5, .mip).
		for (String[] t : new String[][] { { "6", "/sdcard/PlayQueues/", ".mpq" }, { "5", "/sdcard/VideoPlaylist/", ".mip" } }) {
			new File(t[1]).mkdirs();
			new File(t[1] + Q + t[2]).createNewFile();
			IndexActivity lists = index(Integer.parseInt(t[0]), null);
			longPress(lists, Q, app.getString(R.string.rename));
			((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.input)).setText(Q + " 2");
			press(DialogInterface.BUTTON_POSITIVE);
			// Renaming moves the file: the old name is gone and the list shows the new one.
			assertFalse(new File(t[1] + Q + t[2]).exists());
			assertTrue(rows(lists).contains(Q + " 2"));
			longPress(lists, Q + " 2", app.getString(R.string.delete));
			press(DialogInterface.BUTTON_POSITIVE);
			assertFalse(new File(t[1] + Q + " 2" + t[2]).exists());
			assertFalse(rows(lists).contains(Q + " 2"));
		}
	}

	@Test
	public void exportPlayQToPlaylistThenOpenAndDeleteIt() throws Exception {
		// The queue lists c.mp3 before a.mp3, so the playlist order checked below differs from
		// name order.
		Files.write(new File("/sdcard/PlayQueues/" + Q + ".mpq").toPath(), Arrays.asList("1",
				"LocalAudio<>file://" + dir + "/c.mp3", "LocalAudio<>file://" + dir + "/a.mp3"));
		IndexActivity queues = index(6, null);
		longPress(queues, Q, app.getString(R.string.export_to_playlist));
		// The queue is exported twice; having only two members afterwards shows the second export
		// replaced the songs instead of adding to them.
		longPress(queues, Q, app.getString(R.string.export_to_playlist)); // again: replaces the songs
		IndexActivity lists = index(4, null);
		// Two built-in rows come first, then the exported playlist.
		assertEquals(Arrays.asList("All songs", "Recently added", Q), rows(lists));
		tap(lists, Q);
		Intent i = next();
		assertEquals(4, i.getIntExtra("browser_type", 0));
		// The playlist id arrives as a string extra and is parsed into the members Uri.
		Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(i.getStringExtra("playlist")));
		Cursor c = app.getContentResolver().query(members, new String[] { "title" }, null, null, "play_order");
		List<String> titles = new ArrayList<String>();
		while (c.moveToNext()) titles.add(c.getString(0));
		c.close();
		assertEquals(Arrays.asList("Gamma Tune", "Alpha Song"), titles);
		tap(lists, "Recently added");
		assertEquals(7, next().getIntExtra("browser_type", 0));
		// Clears the earlier dialogs, so a null below means this press showed none.
		ShadowAlertDialog.reset();
		longPress(lists, "All songs"); // a built-in row: nothing to export, so no menu
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		Files.write(new File("/sdcard/PlayQueues/" + Q + " 2.mpq").toPath(), Arrays.asList("1"));
		longPress(lists, Q, app.getString(R.string.export_to_playq), Q + " 2");
		// Exporting the playlist to a queue writes its songs, in playlist order, after the first
		// line.
		assertEquals(Arrays.asList("1", "LocalAudio<>file://" + dir + "/c.mp3", "LocalAudio<>file://" + dir + "/a.mp3"), lines(Q + " 2"));

		longPress(lists, Q, app.getString(R.string.delete));
		press(DialogInterface.BUTTON_POSITIVE);
		// Delete leaves only the built-in rows.
		assertEquals(Arrays.asList("All songs", "Recently added"), rows(lists));
	}

	@Test
	public void shortcutChooserAnswersAPlayQIntent() throws Exception {
		Files.write(new File("/sdcard/PlayQueues/" + Q + ".mpq").toPath(), Arrays.asList("1"));
		// ACTION_CREATE_SHORTCUT makes the index a shortcut chooser: a tap returns a result
		// instead of opening anything.
		IndexActivity chooser = Robolectric.buildActivity(IndexActivity.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(app, IndexActivity.class)).setup().get();
		tap(chooser, Q);
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		Intent result = shadowOf(chooser).getResultIntent();
		assertEquals(Q, result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Q, shortcut.getStringExtra("playq"));
		// The shortcut names its queue in the "playq" extra and carries this MIME type.
		assertEquals("org.norlara.meridianprc/playq", shortcut.getType());
	}

	@Test
	public void removeCustomAlbumArtDropsItsFilesAndRow() throws Exception {
		// A fourth song whose album is named after the custom art file below.
		song(dir, "d.mp3", "Delta", "Bob", "IndexActivityTest Art", "Dee", "Rock");
		MediaStoreStandIn.scanTree(app, dir);
		File custom = new File("/sdcard/AlbumArt/IndexActivityTest Art.jpg");
		custom.getParentFile().mkdirs();
		File folderArt = new File(dir, "AlbumArt.jpg");
		Files.write(custom.toPath(), new byte[] { 1 });
		Files.write(folderArt.toPath(), new byte[] { 1 });
		Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { "album_id" }, "_data=?", new String[] { dir + "/d.mp3" }, null);
		c.moveToFirst();
		// Album art Uri built from the song's album_id, which is looked up by its path.
		Uri art = Uri.parse("content://media/external/audio/albumart/" + c.getLong(0));
		c.close();
		ContentValues v = new ContentValues();
		v.put("_data", folderArt.getPath());
		// Registers the folder image as the album's art, so there is a row for the removal to
		// drop.
		app.getContentResolver().insert(art, v);

		longPress(index(2, null), "IndexActivityTest Art", app.getString(R.string.remove_album_art));
		assertFalse(custom.exists());
		assertFalse(folderArt.exists());
		// With the row gone, opening the art Uri must throw FileNotFoundException.
		try {
			app.getContentResolver().openInputStream(art);
			fail("art still served");
		} catch (FileNotFoundException expected) {
		}
		assertEquals(app.getString(R.string.art_removed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reusedAlbumRowShowsItsOwnArtAndArtist() throws Exception {
		File sub = new File(dir, "sub");
		sub.mkdirs();
		song(sub, "d.mp3", "Delta", "Bob", "IndexActivityTest Art", "Dee", "Rock");
		// A 32×24 PNG saved as AlbumArt.jpg in the new song's folder.
		ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "png", new File(sub, "AlbumArt.jpg"));
		MediaStoreStandIn.scanTree(app, dir);
		IndexActivity albums = index(2, null);
		ListView l = albums.getListView();
		ListAdapter ad = l.getAdapter();
		List<String> rows = rows(albums);
		ArrayList<Runnable> held = new ArrayList<Runnable>();
		// Art-loading AsyncTasks are held in this list instead of running, so the test decides the
		// order in which they finish.
		ShadowPausedAsyncTask.overrideExecutor((Executor) held::add);
		View v = ad.getView(rows.indexOf("Second Album"), null, l);
		// measure(0, 0) passes UNSPECIFIED in both directions, so the row and its image view take
		// the sizes the assertion later compares against.
		v.measure(0, 0);
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		// v is rebound to the art album while the first load is still held, as a scrolled list
		// reuses rows.
		ad.getView(rows.indexOf("IndexActivityTest Art"), v, l); // reused before its art came
		ad.getView(rows.indexOf("Third Album"), null, l); // the list binds on
		held.get(1).run();
		// Running the first task last lets an earlier load finish after the row was rebound.
		held.get(0).run(); // the first row's art comes last
		ShadowLooper.idleMainLooper();
		ImageView iv = v.findViewById(R.id.row_image);
		// The row must end with a bitmap one pixel narrower than its own image view.
		assertEquals(iv.getWidth() - 1, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
		// a row without an artist, reused for one with an artist
		PicRowAdapter titled = new PicRowAdapter(0, albums, R.layout.listitem_picrow, PicRowAdapter.getCursor(Arrays.asList(
				new String[] { "-1", "-", "None", "" }, new String[] { "-1", "-", "Ann's", "Ann" })), new String[] {}, new int[] {});
		// The row built for the first item, which has no artist, is passed back as convertView for
		// the second, which has artist Ann.
		v = titled.getView(1, titled.getView(0, null, l), l);
		// The rebound row shows its title view again.
		assertEquals(View.VISIBLE, v.findViewById(R.id.title).getVisibility());
	}

	@Test
	public void refreshShowsNewlyScannedMusic() throws Exception {
		IndexActivity artists = index(1, null);
		song(dir, "e.mp3", "Echo", "Cara", "Fourth Album", "Dee", "Rock");
		// Cara is scanned in after the index opened, so the rows include her only if the refresh
		// option reloads them.
		MediaStoreStandIn.scanTree(app, dir);
		option(artists, R.string.refresh);
		assertEquals(Arrays.asList("Ann", "Bob", "Cara"), rows(artists));
	}
}
