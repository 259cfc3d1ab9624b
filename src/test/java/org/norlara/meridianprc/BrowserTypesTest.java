/*
 * Opens BrowserActivity with each browser_type and checks the rows it lists and what a tap starts,
 * on a folder of two fully tagged mp3s, a cue sheet pointing at a.mp3, a video, a text file and a
 * subfolder song with other tags. assertMusic and assertVideo read the next started intent and the
 * static current queue, so each tap is checked before the next one adds another intent. Intents
 * from files, shortcuts and MIME types go through routed, which resolves them with the manifest. A
 * few tests exercise helpers directly (MusicBrowser, FreeBrowser, MediaInfo ordering,
 * VideoGalleryAdapter), mostly to check ordering and state across repeated or reordered calls.
 */
package org.norlara.meridianprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.norlara.meridianprc.BrowserFixture.open;
import static org.norlara.meridianprc.BrowserFixture.rows;
import static org.norlara.meridianprc.BrowserFixture.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlara.meridianprc.core.MQueue;
import org.norlara.meridianprc.core.Resumer;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.core.browser.BrowserFactory;
import org.norlara.meridianprc.core.browser.FreeBrowser;
import org.norlara.meridianprc.core.browser.MusicBrowser;
import org.norlara.meridianprc.core.index.PlaylistIndex;
import org.norlara.meridianprc.mediainfo.MediaInfo;
import org.norlara.meridianprc.mediainfo.VideoGalleryAdapter;
import org.norlara.meridianprc.musicactv.StandardMusicPlayActivity;
import org.norlara.meridianprc.playq.PlayQIndex;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.taltalix.ro.taglib.AudioTagManager;

/** Each browser_type of BrowserActivity: its rows and what a tap on a row starts. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTypesTest {
	private static final String NAME = "BrowserTypesTest";
	private Application app;
	private File dir, a, b, clip;

	@Before
	public void setUp() throws Exception {
		app = BrowserFixture.setUp();
		dir = BrowserFixture.dir("/sdcard/Music/" + NAME);
		a = BrowserFixture.mp3(dir, "a.mp3", "Alpha", "TArtist", "TAlbum", "TComposer", "TGenre", 1);
		b = BrowserFixture.mp3(dir, "b.mp3", "Beta", "TArtist", "TAlbum", "TComposer", "TGenre", 2);
		clip = BrowserFixture.write(dir, "clip.mp4", "video");
		BrowserFixture.write(dir, "notes.txt", "text");
		// Two tracks of a.mp3: "One" at the start and "Two" at 01:02:03; the sheet's own TITLE is
		// "Live".
		BrowserFixture.write(dir, "album.cue", "TITLE \"Live\"\nFILE \"a.mp3\" MP3\n  TRACK 01 AUDIO\n"
				+ "    TITLE \"One\"\n    INDEX 01 00:00:00\n  TRACK 02 AUDIO\n    TITLE \"Two\"\n"
				+ "    INDEX 01 01:02:03\n");
		BrowserFixture.mp3(new File(dir, "sub"), "c.mp3", "Gamma", "Other", "Other", null, null, 1);
		BrowserFixture.scan(app, dir);
	}

	@After
	public void tearDown() {
		SongFiles.delete(dir);
		new File("/sdcard/PlayQueues/" + NAME + ".mpq").delete();
		new File("/sdcard/VideoPlaylist/" + NAME + ".mip").delete();
	}

	private Intent browser(int type) {
		return new Intent(app, BrowserActivity.class).putExtra("browser_type", type);
	}

	/** The intent with the activity the manifest routes it to, which must be BrowserActivity. */
	static Intent routed(Intent i) {
		// Resolution goes through the manifest's intent filters; setClassName then makes the
		// intent explicit for Robolectric's buildActivity.
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0).activityInfo;
		assertEquals(BrowserActivity.class.getName(), info.name);
		return i.setClassName(info.packageName, info.name);
	}

	private Intent started() {
		// Each call removes the next recorded intent, so cueSheet's final null proves the tap
		// started only one activity.
		return shadowOf(app).getNextStartedActivity();
	}

	private void assertMusic(String path, String queueName, int queueSize) {
		Intent i = started();
		assertEquals(StandardMusicPlayActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(path, i.getData().getPath());
		MQueue q = MQueue.getCurrentQueue();
		assertEquals(queueName, q.getName());
		// A negative size skips the count, for lists whose size the caller does not fix.
		if (queueSize >= 0) assertEquals(queueSize, q.getSize());
	}

	private void assertVideo(String queueName) {
		Intent i = started();
		assertEquals(VideoPlayActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(Uri.fromFile(clip), i.getData());
		// The video queue is a static field of VideoPlayActivity, filled before the activity
		// starts.
		assertEquals(queueName, VideoPlayActivity.sQueue.getListName());
		assertEquals(Arrays.asList(Uri.fromFile(clip)), VideoPlayActivity.sQueue.getUriList());
	}

	@Test
	public void folders() {
		Resumer.setLastDirBrowsed(dir.getPath(), app);
		BrowserActivity ba = open(browser(0));
		// The cue row is labelled by its file name "album", not by its TITLE "Live".
		assertEquals(Arrays.asList("sub", "album", "Alpha", "Beta", "clip", "notes"), rows(ba, "line1L"));
		tap(ba, 3);
		// A song tapped in a folder queues the folder's two songs under the folder path, starting
		// at Beta's index 1.
		assertMusic(b.getPath(), dir.getPath(), 2);
		assertEquals(1, MQueue.getCurrentQueue().getCurrentPosition());
		tap(ba, 4);
		// The video queue is named after the folder, here NAME.
		assertVideo(NAME);
		tap(ba, 1);
		Intent cue = started();
		assertEquals(12, cue.getIntExtra("browser_type", -1));
		assertEquals(new File(dir, "album.cue").getPath(), cue.getData().getPath());
		tap(ba, 5);
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(new File(dir, "notes.txt").getPath(), view.getData().getPath());
		tap(ba, 0);
		// Tapping a folder row lists that folder in the same activity.
		assertEquals(Arrays.asList("Gamma"), rows(ba, "line1L"));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_rapid_browser_key", true).commit();
		Resumer.setLastDirBrowsed(dir.getPath(), app);
		ba = open(browser(0));
		assertEquals(Arrays.asList("<Parent directory>", "sub <DIR>", "a.mp3", "album.cue", "b.mp3", "clip.mp4",
				"notes.txt"), rows(ba, null));
		// Position 4 is b.mp3 here because the parent entry shifts every row by one.
		tap(ba, 4);
		assertMusic(b.getPath(), dir.getPath(), 2);
	}

	@Test
	public void tracksOfArtistAlbumComposerGenre() {
		// Each case holds a browser_type, its key_fetch value and the queue name a tap should
		// produce.
		String[][] cases = { { "1", "TArtist", "Artist: TArtist" }, { "2", "TAlbum", "Album: TAlbum" },
				{ "3", "TComposer", "Composer: TComposer" }, { "11", "TGenre", "Genre: TGenre" } };
		for (String[] c : cases) {
			BrowserActivity ba = open(browser(Integer.parseInt(c[0])).putExtra("key_fetch", c[1]));
			assertEquals(Arrays.asList("Alpha", "Beta"), rows(ba, "line1L"));
			tap(ba, 1);
			assertMusic(b.getPath(), c[2], 2);
		}
	}

	@Test
	public void albumOfGenreFillsAgain() {
		String genre = MediaStore.Audio.Genres.class.toString();
		BrowserActivity ba = open(browser(2).putExtra("key_fetch", "TAlbum").putExtra("extra_index", genre)
				.putExtra("extra_fetch", "TGenre"));
		// The same arguments as the intent build a second browser whose fill can be driven
		// directly.
		MusicBrowser mb = BrowserFactory.makeMusicBrowser(app, ba, ba.getListView(), 2, "TAlbum", genre, "TGenre");
		for (int i = 0; i < 2; i++) {
			mb.rerender();
			mb.exec();
			// Filling twice must yield two items each time: nothing duplicated and nothing
			// dropped.
			assertEquals(2, mb.getMediaList().size());
		}
		tap(ba, 1);
		assertMusic(b.getPath(), "Album: TAlbum", 2);
	}

	@Test
	public void allSongsPathListClosesItsCursor() {
		FreeBrowser all = BrowserFactory.makeAllSongsBrowser(app, null, null);
		// Resetting after the browser is built limits the check to cursors opened by
		// getMusicPathList.
		ShadowCloseGuard.reset();
		assertEquals(3, all.getMusicPathList().size());
		assertEquals(0, ShadowCloseGuard.getErrors().size());
	}

	@Test
	public void composerSortTakesEqualItemsAsEqual() {
		// the composer list sorts its MediaInfo items by their natural order
		String[] paths = { a.getPath(), b.getPath(), new File(dir, "sub/c.mp3").getPath() };
		ArrayList<MediaInfo> items = new ArrayList<MediaInfo>();
		// 32 is where Collections.sort's TimSort starts merging runs instead of only binary
		// insertion sorting, so many equal items from three paths exercise the comparison on that
		// path.
		for (int i = 0; i < 32; i++) items.add(MediaInfo.makeInfo_openDB(app, paths[i % 3]));
		Collections.sort(items); // threw "Comparison method violates its general contract!"
		assertEquals(0, items.get(0).compareTo(items.get(1)));
		assertEquals("Gamma", items.get(31).line1L);
		// two empty titles (cue sheets named ".cue") go on to date and path, alike both ways
		MediaInfo x = MediaInfo.makeNonAudioInfo_noOpenDB(app, dir + "/.cue", "");
		MediaInfo y = MediaInfo.makeNonAudioInfo_noOpenDB(app, dir + "/sub/.cue", "");
		// The product is -1 only when the two comparisons have opposite, non-zero signs.
		assertEquals(-1, Integer.signum(x.compareTo(y)) * Integer.signum(y.compareTo(x)));
	}

	@Test
	public void androidPlaylist() {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Playlists.NAME, NAME);
		long id = Long.parseLong(app.getContentResolver()
				.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v).getLastPathSegment());
		PlaylistIndex.addToPlaylist(app, new int[] { Utils.getIdFromPath(app, b.getPath()),
				Utils.getIdFromPath(app, a.getPath()) }, id);
		BrowserActivity ba = open(browser(4).putExtra("playlist", String.valueOf(id)));
		// Rows follow playlist order, Beta then Alpha, not title order.
		assertEquals(Arrays.asList("Beta", "Alpha"), rows(ba, "line1L"));
		tap(ba, 1);
		// Row 1 is Alpha, and the queue is named "Playlist: " plus the list name.
		assertMusic(a.getPath(), "Playlist: " + NAME, 2);
		// what the manifest routes for an Android playlist
		ba = open(routed(new Intent(Intent.ACTION_VIEW).setType("vnd.android.cursor.dir/playlist")
				.putExtra("playlist", String.valueOf(id))));
		assertEquals(Arrays.asList("Beta", "Alpha"), rows(ba, "line1L"));
	}

	@Test
	public void videos() throws Exception {
		BrowserActivity ba = open(browser(5));
		// In gallery mode the rows carry a "text" column and the video queue has no name.
		assertEquals(Arrays.asList("clip"), rows(ba, "text"));
		tap(ba, 0);
		assertVideo(null);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_video_gallery_key", false).commit();
		ba = open(browser(5));
		assertEquals(Arrays.asList("clip"), rows(ba, "line1L"));
		tap(ba, 0);
		// With the gallery off, the list uses line1L, and the queue is "All videos".
		assertVideo("All videos");
		ba = open(browser(8));
		assertEquals(Arrays.asList("clip"), rows(ba, "line1L"));
		tap(ba, 0);
		assertVideo(NAME);
		BrowserFixture.write(new File("/sdcard/VideoPlaylist"), NAME + ".mip", Uri.fromFile(clip) + "\n");
		ba = open(browser(9).putExtra("playlist", NAME));
		assertEquals(Arrays.asList("clip"), rows(ba, "line1L"));
		tap(ba, 0);
		assertVideo(NAME);
	}

	@Test
	public void reusedGalleryRowShowsItsOwnVideo() {
		ArrayList<Runnable> held = new ArrayList<Runnable>();
		// Tasks are held instead of run, so the test controls which thumbnail load finishes first.
		ShadowPausedAsyncTask.overrideExecutor((Executor) held::add);
		VideoGalleryAdapter ad = new VideoGalleryAdapter(app, R.layout.listitem_video_gallery, VideoGalleryAdapter.getCursor(
				Arrays.asList(new String[] { "/a.mp4", "1", "A", "0:01", "" }, new String[] { "/b.mp4", "2", "B", "0:02", "B, 1 MB" })),
				new String[] {}, new int[] {});
		FrameLayout parent = new FrameLayout(app);
		// The view made for a's row is passed back in for b, as ListView does with recycled rows;
		// a's task is held first, then b's.
		View v = ad.getView(1, ad.getView(0, null, parent), parent); // a's row, reused for b
		held.get(1).run(); // b has no thumbnail
		Bitmap thumb = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		ShadowMediaStore.setStubBitmapForThumbnails(thumb);
		held.get(0).run(); // a's thumbnail comes last
		ShadowLooper.idleMainLooper();
		// a's late thumbnail must not land on the view that now shows b.
		assertNotSame(thumb, ((BitmapDrawable) ((ImageView) v.findViewById(R.id.row_image)).getDrawable()).getBitmap());
		assertEquals(View.VISIBLE, v.findViewById(R.id.row_desc).getVisibility());
	}

	@Test
	public void allSongsAndRecentlyAdded() {
		for (boolean rapid : new boolean[] { false, true }) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_rapid_list_key", rapid).commit();
			BrowserActivity ba = open(browser(6));
			assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), rows(ba, "line1L"));
			tap(ba, 1);
			assertMusic(b.getPath(), "All songs", -1);
			// Both list modes give the same rows and queue name, and the queue mode 2.
			assertEquals(2, MQueue.getCurrentQueue().getMode());
		}
		BrowserActivity ba = open(browser(7));
		assertEquals(3, rows(ba, "line1L").size());
		assertEquals("Meridian - Recently added", ba.getTitle().toString());
	}

	@Test
	public void mediaFolderHoldsOnlyItsOwnFiles() throws Exception {
		File in = BrowserFixture.dir("/sdcard/" + NAME), near = BrowserFixture.dir("/sdcard/" + NAME + "2");
		try {
			BrowserFixture.mp3(in, "in.mp3", "Inside", "X", "X", null, null, 1);
			BrowserFixture.mp3(near, "near.mp3", "Near", "X", "X", null, null, 1);
			BrowserFixture.scan(app, in);
			BrowserFixture.scan(app, near);
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("media_folders", NAME).commit();
			// media_folders "BrowserTypesTest" keeps /sdcard/BrowserTypesTest but not
			// /sdcard/BrowserTypesTest2, which shares the name as a prefix.
			assertEquals(Arrays.asList("Inside"), rows(open(browser(6)), "line1L"));
		} finally {
			SongFiles.delete(in);
			SongFiles.delete(near);
		}
	}

	@Test
	public void ratingThresholdHidesLowRatedSongs() {
		AudioTagManager.updateOrInsertOneIndex_openExtraDB(app, a.getPath(), "rating", 2);
		AudioTagManager.updateOrInsertOneIndex_openExtraDB(app, b.getPath(), "rating", 4);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_rating_threshold_key", 3).commit();
		// With threshold 3, Alpha (2) is hidden and Beta (4) shown.
		assertEquals(Arrays.asList("Beta"), rows(open(browser(1).putExtra("key_fetch", "TArtist")), "line1L"));
		// the all-songs list fills in a task of its own; unrated songs stay
		assertEquals(Arrays.asList("Beta", "Gamma"), rows(open(browser(6)), "line1L"));
	}

	@Test
	public void playQueue() throws Exception {
		BrowserFixture.write(new File("/sdcard/PlayQueues"), NAME + ".mpq", "1\nLocalAudio<>" + Uri.fromFile(b)
				+ "\nLocalAudio<>" + Uri.fromFile(a) + "\n");
		// as the PlayQ index opens it
		PlayQIndex index = new PlayQIndex(app);
		for (int i = 0; i < index.getAdapter().getCount(); i++)
			if (NAME.equals(index.getAdapter().getItem(i))) index.onItemClicked(i);
		BrowserActivity ba = open(started());
		assertEquals(Arrays.asList("Beta", "Alpha"), rows(ba, "line1L"));
		tap(ba, 1);
		assertMusic(a.getPath(), "PlayQ: " + NAME, 2);
		// from its .mpq file and from a home-screen shortcut: the same queue, named as above
		Intent file = new Intent(Intent.ACTION_VIEW)
				.setDataAndType(Uri.fromFile(new File("/sdcard/PlayQueues/" + NAME + ".mpq")), "org.norlara.meridianprc/playq");
		Intent shortcut = new Intent(Intent.ACTION_VIEW)
				.setDataAndType(Uri.EMPTY, "org.norlara.meridianprc/playq").putExtra("playq", NAME);
		for (Intent i : new Intent[] { file, shortcut }) {
			ba = open(routed(i));
			assertEquals("Meridian - PlayQ: " + NAME, ba.getTitle().toString());
			tap(ba, 0);
			assertMusic(b.getPath(), "PlayQ: " + NAME, 2);
		}
		// a video queue fills the video queue
		BrowserFixture.write(new File("/sdcard/PlayQueues"), NAME + ".mpq", "0\nLocalVideo<>" + Uri.fromFile(clip) + "\n");
		ba = open(browser(10).putExtra("playlist", "PlayQ: " + NAME));
		tap(ba, 0);
		assertVideo("PlayQ: " + NAME);
	}

	@Test
	public void cueSheet() {
		BrowserActivity ba = open(browser(12).setData(Uri.fromFile(new File(dir, "album.cue"))));
		assertEquals(Arrays.asList("One", "Two"), rows(ba, "line1L"));
		// The right column shows each INDEX as minutes'seconds"frames.
		assertEquals(Arrays.asList("00'00\"00", "01'02\"03"), rows(ba, "line1R"));
		assertEquals("Meridian - Live", ba.getTitle().toString());
		tap(ba, 1);
		Intent i = started();
		assertEquals(a.getPath(), i.getData().getPath());
		// INDEX 01:02:03 is minutes, seconds and 1/75 s frames, just over 62 seconds, passed to
		// the player in milliseconds as EXTRA_START_AT.
		assertEquals(62039L, i.getLongExtra(StandardMusicPlayActivity.EXTRA_START_AT, -1));
		// Tapping row 1 makes the second cue track the current queue position.
		assertEquals(1, MQueue.getCurrentQueue().getCurrentPosition());
		assertNull(started());
	}
}
