/*
 * Exercises MusicPlaybackService directly and through its binder. It covers start commands, status
 * broadcasts and the foreground notification, repeat and shuffle, missing or unplayable files, the
 * stop timer, ratings, calls and idle shutdown. It also covers resuming a queue or an audiobook,
 * cue-sheet tracks, and refusal under another country setting. mp3() writes tagged files whose
 * length follows from a fixed byte rate, and the other test classes reuse it, as they do
 * broadcast() for reading the latest broadcast and command() for sending a start command. setUp
 * leaves the service bound and a three-song queue named Q loaded.
 */
package org.norlara.meridianprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlara.host.MediaStoreStandIn;
import org.norlara.meridianprc.core.CueMQueue;
import org.norlara.meridianprc.core.FileListMQueue;
import org.norlara.meridianprc.core.MQueue;
import org.norlara.meridianprc.core.Resumer;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.database.MConfig;
import org.norlara.meridianprc.database.MediaDatabaseAdapter;
import org.norlara.meridianprc.musicactv.StandardMusicPlayActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** MusicPlaybackService on a device without the lossless plug-in. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
	/**
	 * Names both the song folder and the queue.
	 */
	static final String Q = "MusicServiceTest";
	private final File dir = new File("/sdcard/Music/" + Q);
	private Application app;
	private MusicPlaybackService service;
	private String a, b, c;

	/** An MP3 of the given seconds at 32 kbit/s (silent frames) with an ID3v2.3 tag. */
	static String mp3(File dir, String name, String title, String artist, String album, int seconds)
			throws IOException {
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		String[][] frames = { { "TIT2", title }, { "TPE1", artist }, { "TALB", album } };
		// Each frame is a 4-byte id, a 4-byte size, two flag bytes and an encoding byte of 0
		// (ISO-8859-1), then the text. The size counts the encoding byte, hence text.length + 1.
		for (String[] f : frames) {
			byte[] text = f[1].getBytes("ISO-8859-1");
			tag.write(f[0].getBytes("ISO-8859-1"));
			tag.write(ByteBuffer.allocate(4).putInt(text.length + 1).array());
			tag.write(new byte[3]);
			tag.write(text);
		}
		int n = tag.size();
		File file = new File(dir, name);
		try (OutputStream out = new FileOutputStream(file)) {
			// The tag size is written synchsafe, 7 bits per byte: n = 200 gives 0, 0, 1, 72.
			out.write(new byte[] { 'I', 'D', '3', 3, 0, 0, (byte) (n >> 21 & 127), (byte) (n >> 14 & 127),
					(byte) (n >> 7 & 127), (byte) (n & 127) });
			tag.writeTo(out);
			// 32 kbit/s is 4000 bytes a second, so 20 seconds is 80000 bytes. The four bytes set
			// below start the audio, and the rest stay zero.
			byte[] audio = new byte[seconds * 4000];
			audio[0] = (byte) 0xff;
			audio[1] = (byte) 0xfb;
			audio[2] = 0x10;
			audio[3] = 0x44;
			out.write(audio);
		}
		return file.getPath();
	}


	/** The last broadcast with this action, or null. */
	static Intent broadcast(Context ctx, String action) {
		List<Intent> all = shadowOf((Application) ctx.getApplicationContext()).getBroadcastIntents();
		// Scans newest first, so the latest of several broadcasts with the same action is
		// returned.
		for (int i = all.size() - 1; i >= 0; i--) {
			if (action.equals(all.get(i).getAction())) return all.get(i);
		}
		return null;
	}

	/** A start command as startService delivers it. */
	static void command(Application app, MusicPlaybackService service, String action) {
		app.startService(new Intent(action).setClass(app, MusicPlaybackService.class));
		// Start commands reach the service only through deliverStarts, and the idle runs anything
		// the command posts.
		Host.deliverStarts(app, service);
		ShadowLooper.idleMainLooper();
	}

	@Before
	public void setUp() throws IOException {
		app = Host.setUp("cn");
		dir.mkdirs();
		a = mp3(dir, "a.mp3", "Song A", "Artist A", "Album A", 20);
		b = mp3(dir, "b.mp3", "Song B", "Artist B", "Album B", 20);
		c = mp3(dir, "c.mp3", "Song C", "Artist C", "<unknown>", 20);
		MediaStoreStandIn.scanTree(app, dir);
		service = Host.bindMusicService(app);
		FileListMQueue.load(app, Q, new String[] { a, b, c });
	}

	@After
	public void tearDown() {
		service.stop();
		SongFiles.delete(dir);
	}

	@Test
	public void bindsAndTakesStartCommands() throws Exception {
		final IMusicPlaybackService[] bound = new IMusicPlaybackService[1];
		// The binder arrives in onServiceConnected only after the looper idles below.
		Utils.bindToService(app, new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = IMusicPlaybackService.Stub.asInterface(binder);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		});
		ShadowLooper.idleMainLooper();
		IMusicPlaybackService s = bound[0];
		s.openfile(b);
		s.play();
		assertTrue(s.isPlaying());
		assertEquals("Song B", s.getTrackName());
		assertEquals("Artist B", s.getArtistName());
		assertEquals("Album B", s.getAlbumName());
		// 20000 ms follows from 80000 bytes at 4000 bytes a second.
		assertEquals(20000, s.duration());

		// From b in a, b, c, the next command opens c and keeps playing.
		command(app, service, MusicPlaybackService.ACTION_NEXT);
		assertEquals(c, s.getPath());
		assertTrue(s.isPlaying());
		command(app, service, MusicPlaybackService.ACTION_PLAY_PAUSE);
		assertFalse(s.isPlaying());
		command(app, service, MusicPlaybackService.ACTION_PLAY_PAUSE);
		assertTrue(s.isPlaying());
		command(app, service, MusicPlaybackService.ACTION_FASTFORWARD);
		// One fast-forward step adds 4000 ms, and the rewind below brings it back to 0.
		assertEquals(4000, s.position());
		command(app, service, MusicPlaybackService.ACTION_REWIND);
		assertEquals(0, s.position());
		// later than 7 s into a track, previous restarts it; earlier, it goes back a track
		ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
		command(app, service, MusicPlaybackService.ACTION_PREVIOUS);
		assertEquals(c, s.getPath());
		// After 8 s, past the 7 s limit, previous restarts c at 0. From 0, the second previous
		// goes back to b.
		assertEquals(0, s.position());
		command(app, service, MusicPlaybackService.ACTION_PREVIOUS);
		assertEquals(b, s.getPath());
		command(app, service, MusicPlaybackService.ACTION_PAUSE);
		assertFalse(s.isPlaying());
		command(app, service, MusicPlaybackService.ACTION_START);
		assertTrue(s.isPlaying());
		command(app, service, MusicPlaybackService.ACTION_STOP);
		assertFalse(s.isPlaying());
	}

	@Test
	public void broadcastsStatusShowsNotificationAndScrobbles() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_scrobble_key", true).commit();
		// MainActivity is built first so its title can follow the playing song.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		service.open(a, false);
		service.play();
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.app_name) + " - Song A", main.getTitle().toString());
		Intent scrobble = broadcast(app, "net.jjc1138.android.scrobbler.action.MUSIC_STATUS");
		assertTrue(scrobble.getBooleanExtra("playing", false));
		assertEquals("Artist A", scrobble.getStringExtra("artist"));
		assertEquals(20, scrobble.getIntExtra("secs", 0));

		Notification n = shadowOf(service).getLastForegroundNotification();
		// Inflates the foreground notification's layout to read its text; the queue line shows the
		// queue name Q.
		View bar = n.contentView.apply(app, null);
		assertEquals("Song A", ((TextView) bar.findViewById(R.id.notifbar_trackname)).getText().toString());
		assertEquals("Artist A - Album A", ((TextView) bar.findViewById(R.id.notifbar_artist)).getText().toString());
		assertEquals(Q, ((TextView) bar.findViewById(R.id.notifbar_queue)).getText().toString());

		service.pause();
		ShadowLooper.idleMainLooper();
		// Pausing leaves the foreground, the title goes back to the app name, and status 0 marks
		// paused.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(app.getString(R.string.app_name), main.getTitle().toString());
		assertEquals(0, broadcast(app, MusicPlaybackService.PLAYSTATE_CHANGED).getIntExtra("status", 1));
		assertFalse(broadcast(app, "net.jjc1138.android.scrobbler.action.MUSIC_STATUS").getBooleanExtra("playing", true));
	}

	@Test
	public void repeatsShufflesAndEndsTheQueue() {
		service.setShuffleMode(1);
		// Shuffle is saved in MConfig, and after the queue is reloaded below the service still
		// reports 1.
		assertEquals("1", MConfig.get(app, MConfig.SHUFFLE_MODE_MUSIC, "0"));
		FileListMQueue.load(app, Q, new String[] { a, b });
		assertEquals(1, service.getShuffleMode());
		service.setShuffleMode(0);
		service.setRepeatMode(2);
		assertEquals("2", MConfig.get(app, MConfig.REPEAT_MODE_MUSIC, "0"));

		service.open(a, false);
		service.play();
		// Repeat mode 2 replays the current song: after 21 s of a 20-second track, a is still
		// playing.
		ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
		assertEquals(a, service.getPath());
		assertTrue(service.isPlaying());

		service.setRepeatMode(1);
		// Repeat mode 1 from about 21 s: a ends near 40 s, b follows, and 20 s more finds b.
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		assertEquals(b, service.getPath());
		service.setRepeatMode(0);
		// With repeat off, b ends near 60 s. As the last song of a two-song queue, playback stops
		// and PLAYBACK_COMPLETE goes out.
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		assertFalse(service.isPlaying());
		assertNotNull(broadcast(app, MusicPlaybackService.PLAYBACK_COMPLETE));
	}

	@Test
	public void skipsMissingFiles() {
		// Never written, so the queue holds a path with no file between a and b.
		String gone = new File(dir, "gone.mp3").getPath();
		FileListMQueue.load(app, Q, new String[] { a, gone, b });
		service.open(a, false);
		service.play();
		service.next(true);
		assertEquals(b, service.getPath());
		assertTrue(service.isPlaying());
		// The META_CHANGED broadcast follows the skip over the missing file to b.
		assertEquals("Song B", broadcast(app, MusicPlaybackService.META_CHANGED).getStringExtra("track"));
		service.prev(true);
		assertEquals(a, service.getPath());
		assertTrue(service.isPlaying());
	}

	@Test
	public void stopTimerPauses() throws Exception {
		service.open(a, false);
		service.play();
		service.setStopTime(50);
		// The stop time passes on the real clock here, hence a real sleep before idling.
		Thread.sleep(400);
		ShadowLooper.idleMainLooper();
		assertFalse(service.isPlaying());
	}

	@Test
	public void keepsRatingAndAlbumId() throws Exception {
		// Uses the binder from onBind directly, with no ServiceConnection.
		IMusicPlaybackService s = IMusicPlaybackService.Stub.asInterface(service.onBind(new Intent()));
		// With no song open there is nothing to rate: the rating stays 0 and the album id is -1.
		s.setRating(3); // nothing open yet: no rating to keep and no album
		assertEquals(0, s.getRating());
		assertEquals(-1, s.getAlbumId());
		s.openfile(a);
		s.setRating(4);
		assertEquals(4, s.getRating());
		MediaDatabaseAdapter db = new MediaDatabaseAdapter(app).open();
		// The rating is stored in the mp3_index table under the song's path.
		Cursor row = db.query("mp3_index", new String[] { "rating" }, "path=?", new String[] { a }, null);
		assertTrue(row.moveToFirst());
		assertEquals(4, row.getInt(0));
		row.close();
		db.close();

		Cursor album = app.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { "album_id" }, "_data=?", new String[] { a }, null);
		album.moveToFirst();
		assertEquals(album.getLong(0), s.getAlbumId());
		album.close();
		s.openfile(c);
		// c's album tag is "<unknown>", and for it the service reports album id -1.
		assertEquals(-1, s.getAlbumId());
	}

	@Test
	public void pausesForACallAndResumesAfter() {
		service.open(a, false);
		service.play();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing pauses. Off-hook and then idle resumes within 2 s while resume-after-call is on.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		ShadowLooper.idleMainLooper();
		assertFalse(service.isPlaying());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(service.isPlaying());

		// With the preference off, the end of the call leaves playback paused.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_resume_after_call_key", false).commit();
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		ShadowLooper.idleMainLooper();
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(service.isPlaying());
	}

	@Test
	public void stopsWhenIdleAndUnbound() {
		service.open(a, false);
		service.play();
		service.onUnbind(new Intent());
		// Unbound but playing, the service does not stop itself over 10 s.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertFalse(shadowOf(service).isStoppedBySelf());
		service.pause();
		ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
		assertFalse(shadowOf(service).isStoppedBySelf());
		// Paused and unbound, it stops itself between 59 and 61 s after the pause.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void resumesTheLastQueue() {
		service.open(b, false);
		service.play();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		service.pause();
		// the process ends; a new one starts the service and resumes
		MusicPlaybackService.sQueue = null;
		service = Host.bindMusicService(app);
		// launchLast must return true. Once its starts are delivered, queue Q must be back at
		// index 1 (b), playing from 3000 ms.
		assertTrue(StandardMusicPlayActivity.launchLast(app));
		Host.deliverStarts(app, service);
		ShadowLooper.idleMainLooper();
		assertEquals(Q, MQueue.getCurrentQueueName());
		assertEquals(1, MQueue.getCurrentQueue().getCurrentPosition());
		assertEquals(b, service.getPath());
		assertTrue(service.isPlaying());
		assertEquals(3000, service.position());
	}

	@Test
	public void playOpensTheAudiobooksLastFile() {
		// An audiobook queue, named with the audiobook label and given the folder as extra info;
		// Resumer then records b as the folder's last file.
		FileListMQueue.load(app, app.getString(R.string.audiobook) + ": " + Q, new String[] { a, b, c })
				.setExtraInfo(dir.getPath());
		Resumer.setAudiobookPausedAt(dir.getPath(), b, 0, app);
		// With b recorded for this folder, play/pause opens b rather than the first song.
		command(app, service, MusicPlaybackService.ACTION_PLAY_PAUSE);
		assertEquals(b, service.getPath());
		assertTrue(service.isPlaying());
	}

	@Test
	public void followsCueSheetTracks() throws Exception {
		String song = mp3(dir, "live.mp3", "Live", "Band", "Live Album", 10);
		File cue = new File(dir, "live.cue");
		try (OutputStream out = new FileOutputStream(cue)) {
			// Cue times are minutes:seconds:frames at 75 frames a second, so track Two starts at
			// 0.2 s and Three at 5 s. Three has no PERFORMER line.
			out.write(("FILE \"live.mp3\" MP3\n  TRACK 01 AUDIO\n    TITLE \"One\"\n    PERFORMER \"Band\"\n"
					+ "    INDEX 01 00:00:00\n  TRACK 02 AUDIO\n    TITLE \"Two\"\n    PERFORMER \"Band\"\n"
					+ "    INDEX 01 00:00:15\n  TRACK 03 AUDIO\n    TITLE \"Three\"\n    INDEX 01 00:05:00\n").getBytes("UTF-8"));
		}
		CueMQueue.load(app, cue);
		service.open(song, false);
		service.play();
		assertEquals("One", service.getTrackName());
		assertEquals("Band", service.getArtistName());
		// the track changes when playback passes the next track's start
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		// 300 ms of looper time plus a real 1.8-second sleep takes playback past 0.2 s.
		Thread.sleep(1800);
		ShadowLooper.idleMainLooper();
		assertEquals("Two", service.getTrackName());
		assertEquals("Two", broadcast(app, MusicPlaybackService.META_CHANGED).getStringExtra("track"));
		service.seek(6000);
		// Seeking to 6000 ms, past Three's 5 s start, switches the track at once.
		assertEquals("Three", service.getTrackName());
	}

	@Test
	public void failedWavOrM4aWithoutPluginIsReported() throws IOException {
		String m4a = new File(dir, "d.m4a").getPath();
		new FileOutputStream(m4a).close();
		// The shadow player throws IOException when given this empty file, so opening it fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(m4a), new IOException("unsupported"));
		FileListMQueue.load(app, Q, new String[] { m4a });
		service.open(m4a, false);
		assertFalse(service.isPlaying());
		// The failure shows the playback_failed toast and leaves nothing playing.
		assertEquals(app.getString(R.string.playback_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusesOutsideChina() {
		// Under another country code, creating the service shows the only_china toast, and the
		// service stops itself.
		Host.setUp("de");
		MusicPlaybackService refused = Robolectric.buildService(MusicPlaybackService.class).create().get();
		assertEquals(app.getString(R.string.only_china), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(refused).isStoppedBySelf());
		// Start and destroy on the refused instance must still run without throwing.
		refused.onStartCommand(new Intent(MusicPlaybackService.ACTION_START), 0, 1);
		refused.onDestroy();
	}
}
