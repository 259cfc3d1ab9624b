/*
 * Drives the play screen against a real bound MusicPlaybackService. It covers what the screen
 * shows for the current song, its buttons, gesture, seek bar, menus, rotation and recreation, and
 * its links out to other screens and apps. setUp writes three 20-second MP3s, scans them into the
 * media store, binds the service and loads them as a queue whose name the screen shows. Most tests
 * start the screen through launch(), which goes through StandardMusicPlayActivity.launch, and
 * settle() then gives background threads real time to post. tearDown destroys the activity before
 * it stops the service and deletes the files.
 */
package org.norlara.meridianprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.norlara.meridianprc.MusicServiceTest.mp3;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlara.host.MediaStoreStandIn;
import org.norlara.meridianprc.core.FileListMQueue;
import org.norlara.meridianprc.core.MQueue;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.database.MConfig;
import org.norlara.meridianprc.internet.SearchAlbumArtActivity;
import org.norlara.meridianprc.musicactv.EqualizerActivity;
import org.norlara.meridianprc.musicactv.StandardMusicPlayActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** StandardMusicPlayActivity, bound to MusicPlaybackService. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayScreenTest {
	/**
	 * setUp writes the three 20-second songs a, b and c here.
	 */
	private final File dir = new File("/sdcard/Music/MusicPlayScreenTest");
	/**
	 * Only the options-menu test writes this queue file, and tearDown deletes it either way.
	 */
	private final File playq = new File("/sdcard/PlayQueues/MusicPlayScreenTest.mpq");
	private Application app;
	private MusicPlaybackService service;
	private ActivityController<StandardMusicPlayActivity> controller;
	private StandardMusicPlayActivity act;
	/**
	 * name is the queue name as the screen shows it: the playq label plus ": MusicPlayScreenTest".
	 */
	private String name, a, b, c;

	@Before
	public void setUp() throws Exception {
		app = Host.setUp("cn");
		dir.mkdirs();
		a = mp3(dir, "a.mp3", "Song A", "Artist A", "Album A", 20);
		b = mp3(dir, "b.mp3", "Song B", "Artist B", "Album B", 20);
		c = mp3(dir, "c.mp3", "Song C", "Artist C", "Album C", 20);
		MediaStoreStandIn.scanTree(app, dir);
		service = Host.bindMusicService(app);
		name = app.getString(R.string.playq) + ": MusicPlayScreenTest";
		FileListMQueue.load(app, name, new String[] { a, b, c });
	}

	@After
	public void tearDown() {
		// controller stays null when a test fails before starting the screen, so the activity is
		// only torn down if it was built.
		if (controller != null) controller.pause().stop().destroy();
		service.stop();
		SongFiles.delete(dir);
		playq.delete();
	}

	/** Starts the screen as StandardMusicPlayActivity.launch does for a queue entry. */
	private void launch(String path) throws Exception {
		StandardMusicPlayActivity.launch(app, path);
		// Takes the intent launch() started on the app, so each launch is consumed here before the
		// next one.
		start(shadowOf(app).getNextStartedActivity());
	}

	private void start(Intent i) throws Exception {
		controller = Robolectric.buildActivity(StandardMusicPlayActivity.class, i).setup();
		act = controller.get();
		settle();
	}

	/** Lets the album-art worker and the lyrics timer post their results. */
	private static void settle() throws InterruptedException {
		// The main looper is paused, so background threads need real sleeps. Three 60 ms rounds
		// give a posted result, and anything it posts in turn, a chance to run.
		for (int i = 0; i < 3; i++) {
			Thread.sleep(60);
			ShadowLooper.idleMainLooper();
		}
	}

	private String text(int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		act.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void touch(View v, int action, long down, float x) {
		// y is fixed at 40, and every event shares the caller's down time, so the moves and the up
		// belong to one gesture.
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 40, 0));
	}

	@Test
	public void showsTheTrackAndGoesBackToTheList() throws Exception {
		// Launching b in the a, b, c queue opens and plays it, so the header reads position 2 of
		// 3.
		launch(b);
		assertEquals(b, service.getPath());
		assertTrue(service.isPlaying());
		assertEquals(name + " - 2/3", text(R.id.mp_playlist));
		assertEquals("Song B", text(R.id.mp_trackname));
		assertEquals("Artist B", text(R.id.mp_artist_name));
		assertEquals("Album B", text(R.id.mp_album_name));
		// The 20-second files show a total of "00:20".
		assertEquals("00:20", text(R.id.totaltime));
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals("00:05", text(R.id.currenttime));
		// Five seconds of a 20-second song is a quarter, and 250 shows the bar runs from 0 to
		// 1000.
		assertEquals(250, ((SeekBar) act.findViewById(android.R.id.progress)).getProgress());

		click(R.id.mp_trackname);
		Intent list = shadowOf(act).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), list.getComponent().getClassName());
		// browser_type 10 is the queue list, named by the playlist extra, and the play screen
		// finishes as the list opens.
		assertEquals(10, list.getIntExtra("browser_type", 0));
		assertEquals(name, list.getStringExtra("playlist"));
		assertTrue(act.isFinishing());
	}

	@Test
	public void namelessOrGoneListStaysOrClosesTheScreen() throws Exception {
		// A null name leaves the track name with no list to go back to.
		FileListMQueue.load(app, null, new String[] { a, b, c });
		launch(a);
		click(R.id.mp_trackname); // no list to go back to
		assertFalse(act.isFinishing());
		// This name carries the playlist label, so the screen looks for it among the media store's
		// playlists and finds none.
		FileListMQueue.load(app, app.getString(R.string.playlist) + ": Gone", new String[] { a, b, c });
		click(R.id.mp_playlist); // a playlist no longer in the media store
		assertNull(shadowOf(act).getNextStartedActivity());
		assertTrue(act.isFinishing());
	}

	@Test
	public void showsAlbumArtAndSyncedLyrics() throws Exception {
		File art = new File(dir, "art.png");
		ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "png", art);
		Cursor row = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { "album_id" }, "_data=?", new String[] { b }, null);
		row.moveToFirst();
		ContentValues v = new ContentValues();
		v.put("album_id", row.getLong(0));
		v.put("_data", art.getPath());
		row.close();
		// Registers art.png as the album art for b, keyed by the album_id the scan gave b.
		app.getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"), v);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_lyric_encoding_key", "GBK").commit();
		// Lines are stamped 00:01.00 and 00:03.50 and saved as GBK to match the encoding
		// preference set above.
		Files.write(new File(dir, "b.lrc").toPath(), "[ti:B]\n[00:01.00]\u7b2c\u4e00\u884c\n[00:03.50]\u7b2c\u4e8c\u884c\n".getBytes("GBK"));

		launch(b);
		// The 32-pixel width shows the art came from art.png rather than a default image.
		assertEquals(32, ((BitmapDrawable) ((android.widget.ImageView) act.findViewById(R.id.mp_albumart))
				.getDrawable()).getBitmap().getWidth());
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		settle();
		// At about 4 s, the line stamped 00:03.50 is the one shown.
		assertEquals("\u7b2c\u4e8c\u884c", text(R.id.lrc));
	}

	@Test
	public void buttonsPlayPauseSkipScanShuffleAndRepeat() throws Exception {
		launch(a);
		click(R.id.play_pause);
		// The first play_pause click pauses the playing song, and the second resumes it.
		assertFalse(service.isPlaying());
		click(R.id.play_pause);
		assertTrue(service.isPlaying());
		click(R.id.next);
		assertEquals(b, service.getPath());
		click(R.id.prev);
		assertEquals(a, service.getPath());

		// holding next scans forward; the release is no click
		View next = act.findViewById(R.id.next);
		long down = SystemClock.uptimeMillis();
		touch(next, MotionEvent.ACTION_DOWN, down, 5);
		// Held for 1.5 s, the scan moves a past 6 s while the path stays a.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		touch(next, MotionEvent.ACTION_UP, down, 5);
		ShadowLooper.idleMainLooper();
		assertEquals(a, service.getPath());
		assertTrue(service.position() > 6000);

		click(R.id.shuffle);
		assertEquals(app.getString(R.string.shuffle_on_notify), ShadowToast.getTextOfLatestToast());
		// Shuffle is stored in MConfig as the string "1".
		assertEquals("1", MConfig.get(app, MConfig.SHUFFLE_MODE_MUSIC, "0"));
		click(R.id.repeat);
		assertEquals(app.getString(R.string.repeat_all_notify), ShadowToast.getTextOfLatestToast());
		// The first repeat click sets mode 1, and its toast names it repeat all.
		assertEquals(1, service.getRepeatMode());
	}

	@Test
	public void gestureRunsItsCommand() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("pref_gesture_setting_music_R_key", "3").commit();
		launch(a);
		View g = act.findViewById(R.id.gesture);
		long down = SystemClock.uptimeMillis();
		touch(g, MotionEvent.ACTION_DOWN, down, 100);
		// A rightward stroke from x 100 to 230 in three moves, all under one down time.
		for (float x : new float[] { 140, 180, 230 }) touch(g, MotionEvent.ACTION_MOVE, down, x);
		touch(g, MotionEvent.ACTION_UP, down, 230);
		assertEquals(b, service.getPath());
		assertEquals("Next", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void seekBarSeeksAtMostEveryQuarterSecond() throws Exception {
		launch(a);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		SeekBar bar = act.findViewById(android.R.id.progress);
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(bar);
		// Progress 0 seeks at once. 900 comes right after, within the same quarter second, so it
		// is held back and the position stays under 1 s.
		l.onProgressChanged(bar, 0, true);
		l.onProgressChanged(bar, 900, true);
		ShadowLooper.idleMainLooper();
		assertTrue(service.position() < 1000);
		// After 300 ms the quarter second has passed, so 900 goes through: 900 of 1000 on a
		// 20-second song is 18000 ms.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		l.onProgressChanged(bar, 900, true);
		l.onStopTrackingTouch(bar);
		ShadowLooper.idleMainLooper();
		assertEquals(18000, service.position());
	}

	private static int albumArtWorkers() throws InterruptedException {
		Thread.sleep(100); // a quit worker ends its loop on its own thread
		int n = 0;
		// Counts live threads by name, so a worker left from an earlier screen raises the count.
		for (Thread t : Thread.getAllStackTraces().keySet()) if ("album art worker".equals(t.getName())) n++;
		return n;
	}

	@Test
	public void turnedOrRecreatedScreenKeepsThePausedSong() throws Exception {
		launch(a);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		click(R.id.play_pause);
		// The position at the pause, about 3 s in, which the turn and the recreation must both
		// keep.
		long at = service.position();
		// Worker count with one screen open, the baseline for both checks below.
		int workers = albumArtWorkers();
		RuntimeEnvironment.setQualifiers("+land");
		// The turn is handled in place: the same activity instance remains, and no extra worker
		// starts.
		controller.configurationChange();
		assertSame(act, controller.get());
		assertEquals(workers, albumArtWorkers());
		// After the change, the art view's context-menu listener is still this activity.
		assertSame(act, shadowOf((View) act.findViewById(R.id.mp_albumart)).getOnCreateContextMenuListener());
		// recreate builds a new activity. An unchanged worker count means the old activity's
		// worker quit.
		controller.recreate();
		act = controller.get();
		settle();
		assertEquals(workers, albumArtWorkers());
		assertEquals(a, service.getPath());
		assertFalse(service.isPlaying());
		// The pause holds across recreation: same song, not playing, same position.
		assertEquals(at, service.position());
	}

	@Test
	public void launchAtAndAViewFromOutside() throws Exception {
		// frames take no time, so a late worker result's frame can't move the song on
		ShadowChoreographer.setFrameDelay(Duration.ZERO);
		// Opens b at 5000 ms through launchAt, and the started intent carries that to the screen.
		StandardMusicPlayActivity.launchAt(app, b, 5000);
		start(shadowOf(app).getNextStartedActivity());
		assertEquals(b, service.getPath());
		assertEquals(5000, service.position());
		controller.pause().stop().destroy();

		// A VIEW intent for a file builds a one-song queue named by the file's path, hence "c -
		// 1/1" and size 1.
		start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(c))).setClass(app, StandardMusicPlayActivity.class));
		assertEquals(c, service.getPath());
		assertTrue(service.isPlaying());
		assertEquals(c + " - 1/1", text(R.id.mp_playlist));
		assertEquals(1, MQueue.getCurrentQueue().getSize());
	}

	/** The options menu as the screen builds it. */
	private Menu menu() {
		// A PopupMenu gives a plain Menu for onCreateOptionsMenu to fill; the prev button only
		// serves as its anchor.
		Menu m = new PopupMenu(act, act.findViewById(R.id.prev)).getMenu();
		act.onCreateOptionsMenu(m);
		return m;
	}

	private MenuItem byTitle(SubMenu sub, String title) {
		// Linear scan by title that returns the first match, or null if no item has that title.
		for (int i = 0; i < sub.size(); i++) if (title.equals(sub.getItem(i).getTitle().toString())) return sub.getItem(i);
		return null;
	}

	private Intent select(int id) {
		// Builds a fresh menu on each call, so the items reflect the current song; returns null
		// when nothing was started.
		act.onOptionsItemSelected(menu().findItem(id));
		ShadowLooper.idleMainLooper();
		return shadowOf(act).getNextStartedActivity();
	}

	@Test
	public void optionsMenuOpensScreensAndAddsToLists() throws Exception {
		launch(a);
		assertEquals(SettingsActivity.class.getName(), select(R.id.menu_preference).getComponent().getClassName());
		assertEquals(EqualizerActivity.class.getName(), select(R.id.music_menu_equalizer).getComponent().getClassName());
		assertEquals(a, select(R.id.music_menu_edit_tag).getStringExtra("filepath"));

		ContentValues v = new ContentValues();
		v.put("name", "MusicPlayScreenTest");
		Uri list = app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v);
		// The submenu lists playlists by name. Choosing the one just inserted adds the current
		// song a, checked through the members table.
		act.onOptionsItemSelected(byTitle(menu().findItem(R.id.music_menu_add_to_playlist).getSubMenu(), "MusicPlayScreenTest"));
		Cursor members = app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external",
				Long.parseLong(list.getLastPathSegment())), new String[] { "_data" }, null, null, null);
		assertTrue(members.moveToFirst());
		assertEquals(a, members.getString(0));
		members.close();

		playq.getParentFile().mkdirs();
		// The queue file exists with this content before the menu is built, and after the add it
		// must contain a's path.
		Files.write(playq.toPath(), "1\n".getBytes());
		act.onOptionsItemSelected(byTitle(menu().findItem(R.id.music_menu_add_to_playq).getSubMenu(), "MusicPlayScreenTest"));
		assertEquals(app.getString(R.string.added_to_playq), ShadowToast.getTextOfLatestToast());
		assertTrue(new String(Files.readAllBytes(playq.toPath())).contains(a));

		assertEquals(MainActivity.class.getName(), select(R.id.music_menu_library).getComponent().getClassName());
		assertTrue(act.isFinishing());
	}

	@Test
	public void optionsMenuTimesRatesDeletesAndStops() throws Exception {
		launch(a);
		select(R.id.music_menu_stop_timer);
		TimePickerDialog timer = (TimePickerDialog) ShadowDialog.getLatestDialog();
		Calendar now = Calendar.getInstance();
		// Sets the hour two past the current one, same minute; % 24 wraps late hours, so 23
		// becomes 1. The seconds already gone in this minute leave a wait just under two hours,
		// which the toast check expects to start with 1.
		timer.updateTime((now.get(Calendar.HOUR_OF_DAY) + 2) % 24, now.get(Calendar.MINUTE));
		timer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Music stops in 1"));

		// the rating dialog's answer (the host's showDialog prepares dialogs before creating them)
		act.onRating(3);
		// The rating must reach both Utils.sService and the screen's rating bar.
		assertEquals(3, Utils.sService.getRating());
		assertEquals(3, (int) ((RatingBar) act.findViewById(R.id.playvack_rating)).getRating());

		select(R.id.music_menu_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(new File(a).exists());
		assertEquals(b, service.getPath());
		assertTrue(service.isPlaying());

		// Stop-and-back ends playback and opens the queue list with browser_type 10.
		assertEquals(10, select(R.id.music_menu_stop_and_back).getIntExtra("browser_type", 0));
		assertFalse(service.isPlaying());
	}

	@Test
	public void searchLyricShowsTheSitesLyricsInPlaceOfTheArt() throws Exception {
		File folder = Files.createTempDirectory("lyrics").toFile();
		Files.write(new File(folder, "Artist A - Song A.txt").toPath(), "First line\nSecond line\n".getBytes("UTF-8"));
		// The file name pairs a's artist and title, and Host.lyricsSite is pointed at this folder.
		Host.lyricsSite(folder);
		// AsyncTasks now run inline on the calling thread, so the lyrics fetch finishes inside
		// onContextItemSelected.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		launch(a);
		View art = act.findViewById(R.id.mp_albumart);
		WebView web = act.findViewById(R.id.mp_lyric_direct);
		ContextMenuBuilder menu = new ContextMenuBuilder(act);
		act.onCreateContextMenu(menu, art, null);
		// Context item 5 swaps the art for the web view and loads the fetched lines after a start
		// marker, each line ended by <br/>.
		act.onContextItemSelected(menu.findItem(5));
		ShadowLooper.idleMainLooper();
		assertEquals("<!-- start content -->\nFirst line<br/>\nSecond line<br/>\n",
				shadowOf(web).getLastLoadDataWithBaseURL().data);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, art.getVisibility());

		click(R.id.next); // Song B has no lyrics file
		// After moving to b, which has no lyrics file, the view shows "Connection Failed.".
		assertEquals("Connection Failed.", shadowOf(web).getLastLoadDataWithBaseURL().data);
		// Selecting item 5 again swaps back to the art.
		act.onContextItemSelected(menu.findItem(5));
		assertEquals(View.VISIBLE, art.getVisibility());
		assertEquals(View.GONE, web.getVisibility());
		SongFiles.delete(folder);
	}

	@Test
	public void contextMenuHandsOffToOtherApps() throws Exception {
		launch(a);
		View art = act.findViewById(R.id.mp_albumart);
		ContextMenuBuilder menu = new ContextMenuBuilder(act);
		act.onCreateContextMenu(menu, art, null);

		// Item 8 starts another app's activity, passing the artist and song as extras.
		act.onContextItemSelected(menu.findItem(8));
		Intent lyrics = shadowOf(act).getNextStartedActivity();
		assertEquals("com.saatcioglu.android.instantlyrics.pro", lyrics.getComponent().getPackageName());
		assertEquals("Artist A", lyrics.getStringExtra("ARTIST"));
		assertEquals("Song A", lyrics.getStringExtra("SONG"));

		act.onContextItemSelected(menu.findItem(0));
		// Item 0 starts an intent that carries a media search for the title under EXTRA_INTENT.
		Intent search = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(MediaStore.INTENT_ACTION_MEDIA_SEARCH, search.getAction());
		assertEquals("Song A", search.getCharSequenceExtra("query").toString());

		// Item 6 opens the album-art search with the album and the song's folder, and closes the
		// play screen.
		act.onContextItemSelected(menu.findItem(6));
		Intent artSearch = shadowOf(act).getNextStartedActivity();
		assertEquals(SearchAlbumArtActivity.class.getName(), artSearch.getComponent().getClassName());
		assertEquals("Album A", artSearch.getStringExtra("album_name"));
		assertEquals(dir.getPath(), artSearch.getStringExtra("parent_path"));
		assertTrue(act.isFinishing());
	}
}
