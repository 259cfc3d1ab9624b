package org.norlara.meridianprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlara.host.MediaStoreStandIn;
import org.norlara.meridianprc.core.MQueue;
import org.norlara.meridianprc.core.Resumer;
import org.norlara.meridianprc.database.MConfig;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** The video player, started the ways the app starts it and driven through its controls. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayTest {
	/**
	 * Lives under the host's SD card root; setUp creates it and tearDown empties and removes it,
	 * so each test sees only a, b and c plus what the test itself writes.
	 */
	private static final File DIR = new File(Host.SDCARD, "Video/VideoPlayTest");
	private Application app;
	private SharedPreferences prefs;
	private File a, b, c;

	@Before
	public void setUp() throws Exception {
		app = Host.setUp("cn");
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		DIR.mkdirs();
		a = write("a.mp4", new byte[16]);
		b = write("b.mp4", new byte[16]);
		c = write("c.mp4", new byte[16]);
		MediaStoreStandIn.scanTree(app, DIR);
	}

	@After
	public void tearDown() {
		// listFiles also picks up b.srt and song.mp3, which single tests write; the directory has
		// to be empty before DIR.delete can remove it.
		for (File f : DIR.listFiles()) f.delete();
		DIR.delete();
	}

	private File write(String name, byte[] data) throws Exception {
		File f = new File(DIR, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	private ActivityController<VideoPlayActivity> launch(Uri uri) {
		return Robolectric.buildActivity(VideoPlayActivity.class,
				new Intent(app, VideoPlayActivity.class).setData(uri)).setup();
	}

	private static ShadowVideoView video(VideoPlayActivity act) {
		return shadowOf(act.getVideoView());
	}

	private static String text(VideoPlayActivity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	private static void click(VideoPlayActivity act, int id) {
		act.findViewById(id).performClick();
	}

	/** A finger on the gesture overlay through the given points, moving dt ms apart. */
	private static void touch(VideoPlayActivity act, int dt, float... xy) {
		View v = act.findViewById(R.id.gesture);
		// Timestamps step by dt per point. With swipeUp's dt of 20 and points (200,300),
		// (200,250), (200,200), DOWN is at t, the moves at t+20 and t+40, and UP at t+60 on the
		// last point.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		// Starts at 2 because the first pair already went out as ACTION_DOWN; with one pair only
		// there is no move, and the UP follows at t+dt on the same spot, as a tap.
		for (int i = 2; i < xy.length; i += 2)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + dt * i / 2, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + dt * xy.length / 2, MotionEvent.ACTION_UP,
				xy[xy.length - 2], xy[xy.length - 1], 0));
	}

	private static void swipeUp(VideoPlayActivity act) {
		// A 100-pixel stroke straight up in 60 ms, which the activity reads as the upward gesture
		// whose command pref_gesture_setting_video_U_key picks.
		touch(act, 20, 200, 300, 200, 250, 200, 200);
	}

	private Uri uri(File f) {
		return Uri.fromFile(f);
	}

	@Test
	public void startsOnAUriAQueueTheBrowserASuggestionAndOpenUrl() throws Exception {
		VideoPlayActivity act = launch(uri(a)).get();
		assertEquals(uri(a).toString(), video(act).getVideoURIString());
		assertEquals(ShadowVideoView.START, video(act).getCurrentVideoState());
		// A plain URI start builds a one-item queue of its own.
		assertEquals(1, VideoPlayActivity.sQueue.getUriList().size());

		// The all-videos list queues every row and starts on the one tapped.
		VideoPlayActivity.sQueue = null;
		ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class,
				new Intent(app, BrowserActivity.class).putExtra("browser_type", 5)).setup();
		ShadowLooper.idleMainLooper();
		ListView list = browser.get().getListView();
		// populateItems lays the adapter's rows into the ListView so performItemClick has a child
		// at position 1, the row for b.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(1);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(VideoPlayActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(uri(b), started.getData());
		assertEquals(Arrays.asList(uri(a), uri(b), uri(c)), VideoPlayActivity.sQueue.getUriList());
		act = Robolectric.buildActivity(VideoPlayActivity.class, started).setup().get();
		assertEquals(uri(b).toString(), video(act).getVideoURIString());

		// A search suggestion for a video reaches MainActivity as VIEW of the store row.
		VideoPlayActivity.sQueue = null;
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The row is addressed by store id, and the player is expected to receive that content URI
		// unchanged, not a file path.
		Uri row = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "3");
		// newIntent delivers the VIEW intent to the already running MainActivity, which is
		// expected to pass it on to the player.
		main.newIntent(new Intent(Intent.ACTION_VIEW, row));
		started = shadowOf(app).getNextStartedActivity();
		assertEquals(row, started.getData());
		act = Robolectric.buildActivity(VideoPlayActivity.class, started).setup().get();
		assertEquals(row.toString(), video(act).getVideoURIString());

		// Open URL asks for the address and plays it.
		VideoPlayActivity.sQueue = null;
		shadowOf(main.get()).clickMenuItem(R.id.menu_open_url);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) dialog.findViewById(R.id.input);
		assertEquals("rtsp://", input.getText().toString());
		input.setText("rtsp://127.0.0.1:8554/clip");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		started = shadowOf(main.get()).getNextStartedActivity();
		act = Robolectric.buildActivity(VideoPlayActivity.class, started).setup().get();
		assertEquals("rtsp://127.0.0.1:8554/clip", video(act).getVideoURIString());
	}

	@Test
	public void playPauseAndBookmarkSavedOnPauseAndStopAndUsedOnResume() throws Exception {
		ActivityController<VideoPlayActivity> ctl = launch(uri(a));
		VideoPlayActivity act = ctl.get();
		// A 600000 ms duration covers the 30000, 60000 and 90000 ms positions this test seeks to.
		video(act).setDuration(600000);
		act.getVideoView().seekTo(30000);
		click(act, R.id.pause);
		assertFalse(act.getVideoView().isPlaying());
		assertEquals(app.getString(R.string.vp_message_paused), text(act, R.id.popup_message));
		// Pausing through the button already writes the bookmark, before any lifecycle pause.
		assertEquals(30000, Resumer.getVideoBookmark(app, a.getPath()));
		click(act, R.id.pause);
		assertTrue(act.getVideoView().isPlaying());
		assertEquals(app.getString(R.string.vp_message_play), text(act, R.id.popup_message));

		act.getVideoView().seekTo(60000);
		// Going through pause, stop and destroy stores the latest position, 60000, over the 30000
		// saved at the button pause.
		ctl.pause().stop().destroy();
		assertEquals(60000, Resumer.getVideoBookmark(app, a.getPath()));

		ctl = launch(uri(a));
		act = ctl.get();
		video(act).setDuration(600000);
		// The prepared callback, fired by hand, is where the player shows the resuming message;
		// the seek to the bookmark is checked only after a short real wait.
		video(act).getOnPreparedListener().onPrepared(null);
		assertEquals(app.getString(R.string.vp_message_resuming), text(act, R.id.popup_message));
		Thread.sleep(200);
		assertEquals(60000, act.getVideoView().getCurrentPosition());

		// Exit by gesture stops playback and keeps the place.
		prefs.edit().putString("pref_gesture_setting_video_U_key", "4").commit();
		act.getVideoView().seekTo(90000);
		swipeUp(act);
		assertEquals(90000, Resumer.getVideoBookmark(app, a.getPath()));
		assertEquals(ShadowVideoView.STOP, video(act).getCurrentVideoState());
		assertTrue(act.isFinishing());
	}

	@Test
	public void prevNextEndOfQueueShuffleAndRepeat() throws Exception {
		// Seeds a named queue of a, b and c, so launching on b places the player in its middle.
		VideoPlayActivity.VQueueManager.set(app, "VideoPlayTest", Arrays.asList(uri(a), uri(b), uri(c)));
		ActivityController<VideoPlayActivity> ctl = launch(uri(b));
		VideoPlayActivity act = ctl.get();
		video(act).setDuration(600000);
		click(act, R.id.next);
		assertEquals(uri(c).toString(), video(act).getVideoURIString());
		act.getVideoView().seekTo(10000);
		// Completion on the last video with repeat off keeps c loaded and moves the view to STOP
		// instead of going on to a.
		video(act).getOnCompletionListener().onCompletion(null); // the end, without repeat
		assertEquals(uri(c).toString(), video(act).getVideoURIString());
		assertEquals(ShadowVideoView.STOP, video(act).getCurrentVideoState());

		// Repeat cycles through all, current and none in that order, as the two later clicks show.
		click(act, R.id.repeat);
		assertEquals(app.getString(R.string.repeat_all_notify), ShadowToast.getTextOfLatestToast());
		click(act, R.id.next);
		assertEquals(uri(a).toString(), video(act).getVideoURIString());
		// Under repeat all, prev from the first video wraps to the last: a back to c, then c back
		// to b.
		click(act, R.id.prev);
		assertEquals(uri(c).toString(), video(act).getVideoURIString());
		click(act, R.id.prev);
		assertEquals(uri(b).toString(), video(act).getVideoURIString());

		click(act, R.id.repeat); // current
		click(act, R.id.repeat); // none
		click(act, R.id.shuffle);
		// Both modes go straight into MConfig: shuffle is 1 after one click, and repeat is 0 once
		// it is back to none.
		assertEquals(1, MConfig.get(app, MConfig.SHUFFLE_MODE_VIDEO, -1));
		assertEquals(0, MConfig.get(app, MConfig.REPEAT_MODE_VIDEO, -1));
		// Shuffled, the others come once each before the end.
		HashSet<String> seen = new HashSet<String>();
		click(act, R.id.next);
		seen.add(video(act).getVideoURIString());
		click(act, R.id.next);
		seen.add(video(act).getVideoURIString());
		assertEquals(new HashSet<String>(Arrays.asList(uri(a).toString(), uri(c).toString())), seen);
		ctl.pause().stop().destroy();

		// Kept for the next start.
		MConfig.update(app, MConfig.REPEAT_MODE_VIDEO, 1);
		launch(uri(a));
		assertEquals(1, VideoPlayActivity.sQueue.getShuffleMode());
		assertEquals(1, VideoPlayActivity.sQueue.getRepeatMode());
	}

	@Test
	public void aUriOutsideTheQueueStartsItsFirstVideo() throws Exception {
		VideoPlayActivity.VQueueManager.set(app, "VideoPlayTest", Arrays.asList(uri(a), uri(b)));
		// Repeat current is set before the launch, so the prev below stays on a instead of moving.
		MConfig.update(app, MConfig.REPEAT_MODE_VIDEO, VideoPlayActivity.VQueue.REPEAT_CURRENT);
		// c is not in the seeded queue of a and b, so next goes to the queue's first entry.
		VideoPlayActivity act = launch(uri(c)).get();
		click(act, R.id.next);
		assertEquals(uri(a).toString(), video(act).getVideoURIString());
		click(act, R.id.prev);
		assertEquals(uri(a).toString(), video(act).getVideoURIString());
		click(act, R.id.repeat); // none
		click(act, R.id.next);
		assertEquals(uri(b).toString(), video(act).getVideoURIString());
	}

	@Test
	public void seekBarAndDpadSeek() throws Exception {
		VideoPlayActivity act = launch(uri(a)).get();
		// The slider checks here and in the panel test both fit position = progress × duration /
		// 10000: 5000 × 8000 / 10000 = 4000, and 2500 × 600000 / 10000 = 150000.
		video(act).setDuration(8000); // under 10 s
		SeekBar slider = (SeekBar) act.findViewById(R.id.slider);
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 5000, true);
		assertEquals(4000, act.getVideoView().getCurrentPosition());

		video(act).setDuration(600000);
		act.getVideoView().seekTo(20000);
		// Each D-pad step moves 5000 ms: right takes 20000 to 25000, and two lefts take it to
		// 15000.
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(25000, act.getVideoView().getCurrentPosition());
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals(15000, act.getVideoView().getCurrentPosition());
		assertTrue(text(act, R.id.popup_message).startsWith(app.getString(R.string.vp_message_seekto)));
	}

	@Test
	public void panelShownAndHiddenAgainAfterASliderDrag() throws Exception {
		VideoPlayActivity act = launch(uri(a)).get();
		video(act).setDuration(600000);
		View panel = act.findViewById(R.id.vp_panel);
		shadowOf(act).clickMenuItem(R.id.menu_seekbar);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(a.getPath(), text(act, R.id.uriparh));
		SeekBar slider = (SeekBar) act.findViewById(R.id.slider);
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 2500, true);
		assertEquals(150000, act.getVideoView().getCurrentPosition());
		shadowOf(act).clickMenuItem(R.id.menu_seekbar);
		assertEquals(View.INVISIBLE, panel.getVisibility());
		shadowOf(act).clickMenuItem(R.id.menu_seekbar);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// Real time passes so that the panel's hide timer, shorter than 5.3 s, is due when the
		// looper idles.
		Thread.sleep(5300);
		ShadowLooper.idleMainLooper();
		assertEquals(View.INVISIBLE, panel.getVisibility());
	}

	@Test
	public void muteBrightnessAndTapWithGesturesOff() throws Exception {
		ActivityController<VideoPlayActivity> ctl = launch(uri(a));
		VideoPlayActivity act = ctl.get();
		AudioManager am = (AudioManager) app.getSystemService(AudioManager.class);
		shadowOf(act).clickMenuItem(R.id.menu_mute);
		assertTrue(am.isStreamMute(AudioManager.STREAM_MUSIC));
		assertEquals(app.getString(R.string.vp_message_mute_on), text(act, R.id.popup_message));
		shadowOf(act).clickMenuItem(R.id.menu_mute);
		assertFalse(am.isStreamMute(AudioManager.STREAM_MUSIC));

		// Holding still, then sliding up, brightens the screen.
		touch(act, 800, 200, 300, 200, 300, 200, 288, 200, 276);
		assertEquals(app.getString(R.string.gesture_hold), text(act, R.id.popup_message));
		assertEquals(0.11f, act.getWindow().getAttributes().screenBrightness, 0.001f);

		// With gestures off, a tap on the overlay only shows the control panel.
		prefs.edit().putBoolean("pref_use_gestures_video_key", false).commit();
		touch(act, 20, 200, 300);
		assertEquals(View.VISIBLE, act.findViewById(R.id.vp_panel).getVisibility());
	}

	@Test
	public void gestureCommands() throws Exception {
		VideoPlayActivity.VQueueManager.set(app, "VideoPlayTest", Arrays.asList(uri(a), uri(b), uri(c)));
		VideoPlayActivity act = launch(uri(b)).get();
		video(act).setDuration(600000);
		// Each command is bound to the upward swipe in turn, with the position set to 20000 first
		// so that command 5's return to 0 is visible.
		for (int cmd = 1; cmd <= 10; cmd++) {
			if (cmd == 4) continue; // exit: see the bookmark test
			act.getVideoView().seekTo(20000);
			prefs.edit().putString("pref_gesture_setting_video_U_key", String.valueOf(cmd)).commit();
			swipeUp(act);
			switch (cmd) {
			// Commands run in order on one activity: 1 pauses, 2 goes back from b to a, and 3 goes
			// forward again to b.
			case 1:
				assertFalse(act.getVideoView().isPlaying());
				break;
			case 2:
				assertEquals(uri(a).toString(), video(act).getVideoURIString());
				break;
			case 3:
				assertEquals(uri(b).toString(), video(act).getVideoURIString());
				break;
			case 5:
				assertEquals(0, act.getVideoView().getCurrentPosition());
				assertEquals(app.getString(R.string.vp_message_reset), text(act, R.id.popup_message));
				break;
			case 6:
				assertEquals(View.VISIBLE, act.findViewById(R.id.vp_panel).getVisibility());
				break;
			case 7:
				assertTrue(((AudioManager) app.getSystemService(AudioManager.class)).isStreamMute(AudioManager.STREAM_MUSIC));
				break;
			case 8:
				assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, act.getRequestedOrientation());
				assertEquals("1", prefs.getString("pref_orientation_video_key", null));
				break;
			case 9:
				assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
				break;
			case 10:
				assertEquals(SettingsActivity.class.getName(),
						shadowOf(act).getNextStartedActivity().getComponent().getClassName());
				break;
			}
		}
		// The orientation chosen is applied on the next start.
		act = launch(uri(a)).get();
		// The last orientation set in the loop, landscape from command 9, is what the fresh launch
		// requests.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
	}

	@Test
	public void searchKeyAndDeleteThePlayingVideo() throws Exception {
		VideoPlayActivity act = launch(uri(a)).get();
		// The search key opens a chooser around a media search whose query is the file name
		// without its extension.
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		Intent chooser = shadowOf(act).getNextStartedActivity();
		Intent search = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(MediaStore.INTENT_ACTION_MEDIA_SEARCH, search.getAction());
		assertEquals("a", search.getStringExtra(SearchManager.QUERY));

		shadowOf(act).clickMenuItem(R.id.menu_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(a.exists());
		// After the delete, the bookmark for the path reads -2, the activity finishes and the
		// browser is flagged to redraw its list.
		assertEquals(-2, Resumer.getVideoBookmark(app, a.getPath()));
		assertTrue(act.isFinishing());
		assertTrue(BrowserActivity.sFlagRerender);
	}

	@Test
	public void subtitlesFromTheSrtBesideTheVideoWithTheirPreferences() throws Exception {
		// Named b.srt to sit beside b.mp4, the video launched below.
		write("b.srt", ("1\n00:00:01,000 --> 00:00:02,000\nHello\n\n"
				+ "2\n00:00:03,000 --> 00:00:04,500\nWorld\n").getBytes("UTF-8"));
		// Background off, size 30 and yellow text; the assertions show the text still gets a solid
		// black background.
		prefs.edit().putBoolean("pref_subtitle_background_key", false)
				.putString("pref_subtitle_size_key", "30").putInt("pref_subtitle_color_key", Color.YELLOW).commit();
		VideoPlayActivity act = launch(uri(b)).get();
		TextView sub = (TextView) act.findViewById(R.id.subtitle);
		assertEquals(30f, sub.getTextSize(), 0.1f);
		assertEquals(Color.YELLOW, sub.getCurrentTextColor());
		assertEquals(Color.BLACK, ((ColorDrawable) sub.getBackground()).getColor());
		// Cues run 1000–2000 ms and 3000–4500 ms: 1500 falls in the first, 2500 in the gap, 5000
		// after both and 3500 in the second.
		act.getVideoView().seekTo(1500);
		assertEquals("Hello\n", subtitleAfterTick(act));
		act.getVideoView().seekTo(2500);
		assertEquals("", subtitleAfterTick(act));
		act.getVideoView().seekTo(5000); // past the last cue
		assertEquals("", subtitleAfterTick(act));
		act.getVideoView().seekTo(3500);
		assertEquals("World\n", subtitleAfterTick(act));
	}

	private static String subtitleAfterTick(VideoPlayActivity act) throws InterruptedException {
		// Waits real time for the subtitle timer to come round, then idles the looper so its
		// update reaches the view.
		Thread.sleep(750);
		ShadowLooper.idleMainLooper();
		return text(act, R.id.subtitle);
	}

	@Test
	public void backgroundMusicPausedWhileAVideoPlays() throws Exception {
		// 160000 bytes with one frame header at the start and zeros after, which the music service
		// opens and plays here.
		byte[] mp3 = new byte[160000];
		mp3[0] = (byte) 0xff;
		mp3[1] = (byte) 0xfb;
		mp3[2] = (byte) 0x90;
		File song = write("song.mp3", mp3);
		MediaStoreStandIn.scanTree(app, DIR);
		IMusicPlaybackService music = IMusicPlaybackService.Stub.asInterface(
				Host.bindMusicService(app).onBind(new Intent()));
		// A one-shot queue holding only this song is set before the song is opened and played.
		MQueue.oneshot(app, song.getPath());
		music.openfile(song.getPath());
		music.play();
		assertTrue(music.isPlaying());
		ActivityController<VideoPlayActivity> ctl = launch(uri(a));
		ShadowLooper.idleMainLooper();
		// Only the video start comes between the two checks, so it is what paused the music.
		assertFalse(music.isPlaying());
		// On a device a connection unbound before it connects never hears of the service.
		assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
		ctl.pause().stop().destroy();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}
}
