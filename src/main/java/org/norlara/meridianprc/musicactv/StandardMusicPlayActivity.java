/*
 * Drives the music now-playing screen: it binds to the playback service, reads the current track's
 * metadata and position from it, and turns buttons, gestures, the seek bar, menus and key presses
 * into service calls. After onCreate builds the modules and views and binds, the connection
 * callback runs startPlayback, which opens the intent's file when needed and then calls
 * updateTrackInfo to fill the labels, request artwork on a worker thread and load timed lyrics.
 * refreshNow keeps the time and progress display current by rescheduling itself through mHandler,
 * and a broadcast receiver reacts to metadata and play-state changes. mService stays null until
 * the connection arrives, so most calls check it first. The seek bar and refreshNow share the
 * position override kept in the repeating-button module.
 */
package org.norlara.meridianprc.musicactv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.norlara.meridianprc.AlbumView;
import org.norlara.meridianprc.BrowserActivity;
import org.norlara.meridianprc.CreatePlaylistActivity;
import org.norlara.meridianprc.GestureDrawerView;
import org.norlara.meridianprc.ID3EditActivity;
import org.norlara.meridianprc.IMusicPlaybackService;
import org.norlara.meridianprc.MainActivity;
import org.norlara.meridianprc.MusicPlaybackService;
import org.norlara.meridianprc.R;
import org.norlara.meridianprc.RepeatingImageButton;
import org.norlara.meridianprc.SettingsActivity;
import org.norlara.meridianprc.core.AllSongsMQueue;
import org.norlara.meridianprc.core.AudioBook;
import org.norlara.meridianprc.core.FileListMQueue;
import org.norlara.meridianprc.core.MQueue;
import org.norlara.meridianprc.core.RatingDialog;
import org.norlara.meridianprc.core.Resumer;
import org.norlara.meridianprc.core.ThemeManager;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.core.Worker;
import org.norlara.meridianprc.core.browser.MeridianBrowser;
import org.norlara.meridianprc.core.gesture.GestureListener;
import org.norlara.meridianprc.core.index.PlaylistIndex;
import org.norlara.meridianprc.database.MConfig;
import org.norlara.meridianprc.database.MimeCursor;
import org.norlara.meridianprc.external.AnalyticsManager;
import org.norlara.meridianprc.external.InstantLyricsAPI;
import org.norlara.meridianprc.internet.EmbeddedWebView;
import org.norlara.meridianprc.internet.SearchAlbumArtActivity;
import org.norlara.meridianprc.playq.PlayQ;

public class StandardMusicPlayActivity extends BaseMusicPlayActivity
		implements GestureListener.IROGestureCallback, RatingDialog.IRatingDialog_Callback,
			RepeatingImageButtonModule.IRepeatingImageButtonCallback, StandardFiveButtonsModule.IStandardFiveButtonsCallback {

	/**
	 * Codes for mHandler, which runs on the main thread; GET_ALBUM_ART is handled instead by
	 * AlbumArtHandler on the album-art worker thread.
	 */
	private static final int REFRESH = 1;
	private static final int QUIT = 2;
	private static final int GET_ALBUM_ART = 3;
	private static final int ALBUM_ART_DECODED = 4;
	private static final int UPDATE_LRC = 5;
	/**
	 * Used as a context-menu item id rather than a handler message; its value does not clash with
	 * the search ids 0 to 7 below.
	 */
	private static final int LAUNCH_INSTANT_LYRICS = 8;

	/**
	 * Set false in onStart and true in onDestroy; queueNextRefresh checks it so the refresh loop
	 * is not rescheduled once the screen is being destroyed.
	 */
	private boolean paused;
	
	/**
	 * Context-menu item ids: SEARCH_LYRIC, SEARCH_ALBUM_ART, SEARCH_ALBUM_ART_COMPOSER and
	 * LAUNCH_INSTANT_LYRICS run their own actions, while the others fill the query of a
	 * media-search intent.
	 */
	private static final int SEARCH_TITLE 	= 0;
	private static final int SEARCH_ARTIST 	= 1;
	private static final int SEARCH_ALBUM 	= 2;
	private static final int SEARCH_TITLE_AND_ARTIST 	= 3;
	private static final int SEARCH_ALBUM_AND_ARTIST 	= 4;
	private static final int SEARCH_LYRIC 	= 5;
	private static final int SEARCH_ALBUM_ART 	= 6;
	private static final int SEARCH_ALBUM_ART_COMPOSER 	= 7;
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to tell a
	 * new playlist from a new play queue.
	 */
	private static final int NEW_PLAYLIST = 4095;
	private static final int NEW_PLAYQ = 4097;
	
	/**
	 * Marks intents built by the static launch helpers: onResume skips building a one-shot queue
	 * for them, and startPlayback uses it to decide whether the file must be reopened.
	 */
	public static final String EXTRA_INTRA_INTENT = "StandardMusicPlayActivity.IntraIntent";
	/**
	 * Position in milliseconds that startPlayback seeks to after opening or keeping the file.
	 */
	public static final String EXTRA_START_AT = "StandardMusicPlayActivity.StartAt";

	
	private TextView _CurrentTime;
	private TextView _TotalTime;
	private TextView _lrcText;
	private TextView _playlistName;
	private TextView _trackName;
	private TextView _artistName;
	private TextView _albumName;
	private ProgressBar mProgress;
	
	private AlbumView _AlbumImage;
	private EmbeddedWebView _DirectLyric;
	private GestureDrawerView _GestureDrawer;

	private RatingBar _PlaybackRating;

	private ThemeManager mThemeManager;

	private StandardFiveButtonsModule mFiveButtonsModule;

	private RepeatingImageButtonModule mRepeatingImageButtonModule;

	/**
	 * Set only around the updateTrackInfo call in onConfigurationChanged; while it is true,
	 * LoadLyricTask skips the download and returns whatever mLyricData already holds.
	 */
	private boolean mPreventGetLyric = false;
	/**
	 * Raw album name without the composer suffix, used as the filter key when the album label
	 * opens the album browser.
	 */
	private String mAlbumName = "";
	private ImageButton _Switcher;
	private static final int DIALOG_ID_RATING = 0;
	/**
	 * Length of the current track in milliseconds; zero or less means unknown, and refreshNow then
	 * asks the service again on every tick.
	 */
	private long mDuration;
	
	private LrcManager mLrcManager = new LrcManager();
	/**
	 * A cancelled Timer cannot be scheduled again, which is why startLrcTimer replaces this
	 * instance each time it starts.
	 */
	private Timer mLrcTimer = new Timer();

	/**
	 * Both are created in initView, so every layout rebuild makes a new worker thread; the
	 * previous worker must be quit first, as onConfigurationChanged does.
	 */
	private Worker mAlbumArtWorker;
	private AlbumArtHandler mAlbumArtHandler;
	/**
	 * Written by LoadLyricTask on its background thread and returned to the web view; it keeps the
	 * last page fetched.
	 */
	private String mLyricData;
	
	
	/**
	 * Moves the current queue to the given path before starting the screen, casting the queue to
	 * FileListMQueue; a NullPointerException on the way is logged and no activity is started.
	 */
	public static void launch(Context ctx, String path) {
		Intent i = new Intent(ctx, StandardMusicPlayActivity.class);
		try {
			((FileListMQueue)MQueue.getCurrentQueue()).moveToFile(path);
			// Stream addresses stay as parsed URIs, while local paths become file URIs that
			// startPlayback turns back into a filesystem path.
			if(path.startsWith("http://") || path.startsWith("rtsp://")) {
				i.setData(Uri.parse(path));
			} else {
				i.setData(Uri.fromFile(new File(path)));
			}
			// NEW_TASK is required because ctx may be a non-activity context such as a service or
			// the application.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra(EXTRA_INTRA_INTENT, true);
			ctx.startActivity(i);
		} catch (NullPointerException ex) {
			Log.e("Meridian", "Failed to launch", ex);
		}
	}
	
	/**
	 * Like launch, but always builds a file URI and adds a start offset; the queue is moved to the
	 * file only when the current queue is a FileListMQueue or AllSongsMQueue, otherwise its
	 * position is left as it was.
	 */
	public static void launchAt(Context ctx, String filepath, long position) {
		MQueue q = MQueue.getCurrentQueue();
		if(q instanceof FileListMQueue  || q instanceof AllSongsMQueue) {
			((FileListMQueue) q).moveToFile(filepath);
		}
		Intent i = new Intent(ctx, StandardMusicPlayActivity.class);
		i.setData(Uri.fromFile(new File(filepath)));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra(EXTRA_INTRA_INTENT, true);
		i.putExtra(EXTRA_START_AT, position);
		ctx.startActivity(i);
	}

	/**
	 * Returns true when a stored queue could be restored, in which case only the service is told
	 * to start and this screen is not opened. Otherwise it shuffles the library, picks a random
	 * path, opens this screen on it and returns false.
	 */
	public static boolean launchLast(Context ctx) {
		boolean launched = true;
		if (MQueue.restore(ctx)) {
			Intent i = new Intent(ctx, MusicPlaybackService.class);
			i.setAction("org.norlara.meridianprc.musicservicecommand.start");
			ctx.startService(i);
		} else {
			MQueue.firstLaunchShuffle(ctx);
			String path = MQueue.randomPickPath();
			launch(ctx, path);
			launched = false;
		}
		return launched;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the modules must exist before initView hands them the buttons, and
		// decideOrientation calls setContentView, so it has to run before initView looks up any
		// view.
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Window features must be requested before setContentView, which happens later inside
		// decideOrientation.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		initModules();

		// A failed bind posts QUIT, whose dialog finishes the activity when its button is pressed;
		// the view setup below still runs meanwhile.
		if (!Utils.bindToService(this, mServiceConnection)) mHandler.sendEmptyMessage(QUIT);

		decideOrientation();

		initView();

		registerForContextMenu(_AlbumImage);

		// metachanged refreshes every label and restarts the refresh loop at once, while
		// playbackcomplete and playstatechanged only swap the play/pause image.
		IntentFilter filter = new IntentFilter();
		filter.addAction("org.norlara.meridianprc.playstatechanged");
		filter.addAction("org.norlara.meridianprc.metachanged");
		filter.addAction("org.norlara.meridianprc.playbackcomplete");
		registerReceiver(mStatusListener, new IntentFilter(filter));
		
		AnalyticsManager.trackPageView(getApplicationContext(), "/activity/StandardMusicPlay");
	}

	@Override
	public void onDestroy() {
		// Setting paused before removing REFRESH makes sure no handler pass can post a new refresh
		// after the pending ones are cleared.
		paused = true;
		mHandler.removeMessages(REFRESH);
		unregisterReceiver(mStatusListener);
		Utils.unbindFromService(this);
		// Stops the looper thread created in initView so it does not outlive the activity.
		mAlbumArtWorker.quit();
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		
		if(MConfig.isDebugFor(5))
			Log.v("Meridian", "onStart()");
		
		paused = false;

		// refreshNow returns the delay until the next useful update, which seeds the
		// self-rescheduling refresh loop.
		long next = refreshNow();
		queueNextRefresh(next);

	}

	@Override
	public void onResume() {
		if(MConfig.isDebugFor(5))
			Log.v("Meridian", "MusicPlayAct onResume()");
		// Intents from outside the app that carry data get a one-shot queue built for that URI;
		// intra intents were already placed in the queue by launch or launchAt.
		Intent intent = getIntent();
		if(!intent.getBooleanExtra(EXTRA_INTRA_INTENT, false)) {
			if(intent.getData() != null) {
				MQueue.oneshot(getApplicationContext(), intent.getData().toString());
			}
		}
		updateTrackInfo();
		mFiveButtonsModule.setButtonImages();

		// Restarts the lyric ticker that onPause stopped, but only when lyrics were loaded for the
		// current track.
		if(mLrcManager.isReady()) {
			startLrcTimer();
		}
		
		super.onResume();


	}

	@Override
	protected void onPause() {
		if(mLrcManager.isReady()) {
			stopLrcTimer();
		}
		super.onPause();
	}

	/**
	 * Rebuilds the screen in place after a configuration change: orientation and layout are
	 * applied again, the old art worker is quit because initView creates a new one, the context
	 * menu is attached to the new album view, and track info is reloaded without downloading
	 * lyrics again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		decideOrientation();
		mAlbumArtWorker.quit();
		initView();
		registerForContextMenu(_AlbumImage);
		setButtons();
		mPreventGetLyric = true;
		updateTrackInfo();
		mPreventGetLyric = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		boolean handled;
		// D-pad up and down change the music volume only when the gesture preference is on, but
		// the key is consumed either way; the search key opens the album-art context menu.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			// increase volume.
			if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_use_gestures_music_key", true)) {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			}
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// decrease volume.
			if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_use_gestures_music_key", true)) {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			}
			handled = true;
			break;
		case KeyEvent.KEYCODE_SEARCH:
			openContextMenu(_AlbumImage);
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}

		return handled;
	}

	/**
	 * The five-buttons module receives this activity as both context and callback, plus the
	 * repeating-button module so seeking by button and by seek bar share one position override.
	 */
	private void initModules() {
		mThemeManager = new ThemeManager(getApplicationContext());
		mRepeatingImageButtonModule = new RepeatingImageButtonModule(this);
		mFiveButtonsModule = new StandardFiveButtonsModule(this, this, mRepeatingImageButtonModule, mThemeManager);
	}
	
	/**
	 * The preference holds "0" to "3"; the default "2" follows the sensor and any other number
	 * leaves the requested orientation as it was. setContentView is also done here, so every call
	 * rebuilds the layout.
	 */
	private void decideOrientation() {
		switch (Integer.parseInt(PreferenceManager
				.getDefaultSharedPreferences(this).getString(
						"pref_orientation_music_key",
						"2"))) {
		case 0:
			// set landscape.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case 1:
			// set portrait.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case 2:
			// auto set, follow the sensor.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;
		case 3:
			// auto set, follow the system.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			break;
		default:
			break;
		}
		
		setContentView(R.layout.music_play);

	}

	/**
	 * Every metadata label gets a touch listener that paints it yellow on press and black on
	 * release; those listeners return false so the click listener still fires.
	 */
	private void initView() {
		mAlbumArtWorker = new Worker("album art worker");
		mAlbumArtHandler = new AlbumArtHandler(mAlbumArtWorker.getLooper());
		
		_CurrentTime = (TextView) findViewById(R.id.currenttime);
		_TotalTime = (TextView) findViewById(R.id.totaltime);
		mProgress = (ProgressBar) findViewById(android.R.id.progress);
		_playlistName = (TextView) findViewById(R.id.mp_playlist);
		_playlistName.setTextColor(Color.rgb(200, 200, 200));
		_playlistName.setSelected(true);
		_playlistName.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if(action == MotionEvent.ACTION_DOWN) {
					_playlistName.setBackgroundColor(Color.YELLOW);
				} else if( action == MotionEvent.ACTION_UP){
					_playlistName.setBackgroundColor(Color.BLACK);
				}
				return false;
			}
		});
		// Clicking the queue name or the track name leaves for the browser view matching the
		// current queue.
		_playlistName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backToPlayList();
			}
		});
		_trackName = (TextView) findViewById(R.id.mp_trackname);
		_trackName.setTextColor(Color.rgb(210, 210, 210));
		_trackName.setSelected(true);
		_trackName.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if(action == MotionEvent.ACTION_DOWN) {
					_trackName.setBackgroundColor(Color.YELLOW);
				} else if( action == MotionEvent.ACTION_UP){
					_trackName.setBackgroundColor(Color.BLACK);
				}
				return false;
			}
		});
		_trackName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backToPlayList();
			}
		});
		_artistName = (TextView) findViewById(R.id.mp_artist_name);
		_artistName.setTextColor(Color.rgb(190, 190, 190));
		_artistName.setSelected(true);
		_artistName.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if(action == MotionEvent.ACTION_DOWN) {
					_artistName.setBackgroundColor(Color.YELLOW);
				} else if( action == MotionEvent.ACTION_UP){
					_artistName.setBackgroundColor(Color.BLACK);
				}
				return false;
			}
		});
		// Opens the artist index filtered by the label text and closes this screen.
		_artistName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String fetch = _artistName.getText().toString();
				Intent i = new Intent(getApplicationContext(), BrowserActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("browser_type", MeridianBrowser.INDEX_ARTIST);
				i.putExtra("key_fetch", fetch);
				startActivity(i);
				finish();
			}
		});
		_albumName = (TextView) findViewById(R.id.mp_album_name);
		_albumName.setTextColor(Color.rgb(190, 190, 190));
		_albumName.setSelected(true);
		_albumName.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if(action == MotionEvent.ACTION_DOWN) {
					_albumName.setBackgroundColor(Color.YELLOW);
				} else if( action == MotionEvent.ACTION_UP){
					_albumName.setBackgroundColor(Color.BLACK);
				}
				return false;
			}
		});
		// Uses mAlbumName rather than the label text, because the label may carry an appended
		// composer name.
		_albumName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), BrowserActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("browser_type", MeridianBrowser.INDEX_ALBUM);
				i.putExtra("key_fetch", mAlbumName);
				startActivity(i);
				finish();
			}
		});
		_AlbumImage = (AlbumView) findViewById(R.id.mp_albumart);
		PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean(
				"pref_use_gestures_music_key", true);
		_GestureDrawer = (GestureDrawerView) findViewById(R.id.gesture);
		_GestureDrawer.setupAudioListener(this);
		_DirectLyric = (EmbeddedWebView) findViewById(R.id.mp_lyric_direct);
		_Switcher = (ImageButton) findViewById(R.id.mp_switch_display);
		_Switcher.setOnClickListener(mSwitchListener);
		_PlaybackRating = (RatingBar) findViewById(R.id.playvack_rating);
		// Consuming ACTION_DOWN keeps the rating bar itself from changing on touch; the rating is
		// set through the dialog and onRating instead.
		_PlaybackRating.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showDialog(DIALOG_ID_RATING);
					return true;
				}
				return false;
			}
		});
		
		_lrcText = (TextView) findViewById(R.id.lrc);

		mFiveButtonsModule.setPrevious((RepeatingImageButton) findViewById(R.id.prev)); 
		mFiveButtonsModule.setNext((RepeatingImageButton) findViewById(R.id.next)); 
		mFiveButtonsModule.setPlayPause((ImageButton) findViewById(R.id.play_pause)); 
		mFiveButtonsModule.setShuffle((ImageButton) findViewById(R.id.shuffle)); 
		mFiveButtonsModule.setRepeat((ImageButton) findViewById(R.id.repeat));

		// The layout may supply a plain ProgressBar, in which case there is no seeking; the
		// maximum of 1000 makes progress a per-mille share of the duration.
		if (mProgress instanceof SeekBar) {
			((SeekBar) mProgress).setOnSeekBarChangeListener(mSeekListener);
		}
		mProgress.setMax(1000);
	}

	/**
	 * The switch button opens the same context menu as a long press on the album art.
	 */
	View.OnClickListener mSwitchListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			openContextMenu(_AlbumImage);
		}
	};

	/**
	 * Builds a search chooser for whichever of the artist, album or track labels was clicked,
	 * titled with that text; a click from any other view returns without action. A failing album
	 * lookup leaves the album query empty.
	 */
	View.OnClickListener mSearchListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CharSequence artist = _artistName.getText();
			CharSequence album;
			try {
				album = mService.getAlbumName();
			} catch (Exception e) {
				album = "";
				e.printStackTrace();
			}
			CharSequence song = _trackName.getText();
			CharSequence title;
			String query;
			if (v.equals(_artistName)) {
				title = artist;
				query = artist.toString();
			} else if (v.equals(_albumName)) {
				title = album;
				query = album.toString();
			} else if (v.equals(_trackName)) {
				title = song;
				query = song.toString();
			} else {
				return;
			}
			title = getString(R.string.mediasearch, title);
			Intent i = new Intent();
			i.setAction(Intent.ACTION_SEARCH);
			i.putExtra("query", query);
			startActivity(Intent.createChooser(i, title));
		}
	};
	
	/**
	 * 0 shows the album art and 1 shows the lyric web view; switchContent flips it and
	 * setInfoContent applies it.
	 */
	private int currentContent = 0;
	
	private void switchContent() {
		if(currentContent == 0) {
			currentContent = 1;
		} else {
			currentContent = 0;
		}
		setInfoContent();
	}
	
	/**
	 * In lyric mode each call shows a loading placeholder and starts a new LoadLyricTask; since
	 * updateTrackInfo calls this on every track change, lyrics are fetched again for each new
	 * track while that mode is on.
	 */
	private void setInfoContent() {
		if (_AlbumImage != null && _DirectLyric != null) {
			if(currentContent == 0) {
				_AlbumImage.setVisibility(View.VISIBLE);
				_DirectLyric.setVisibility(View.GONE);
			} else {
				_DirectLyric.loadDataWithBaseURL(null, "Loading...", null, null, "about:blank");
				new LoadLyricTask().execute();
				_AlbumImage.setVisibility(View.GONE);
				_DirectLyric.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Seeking from the bar is rate-limited, and the position override keeps the time display on
	 * the dragged position instead of the service position until the touch ends.
	 */
	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			// Resetting the last seek time lets the first move after the touch begins seek at
			// once.
			mRepeatingImageButtonModule.setLastSeekEventTime(0);
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress,
				boolean fromuser) {
			if (mService == null || !fromuser) { return; }
			long now = SystemClock.elapsedRealtime();
			// At most one seek per 250 ms; the target is mDuration * progress / 1000, so a 240000
			// ms track dragged to 500 seeks to 120000 ms.
			if ((now - mRepeatingImageButtonModule.getLastSeekEventTime()) > 250) {
				mRepeatingImageButtonModule.setLastSeekEventTime(now);
				mRepeatingImageButtonModule.setPositionOverride(mDuration * progress / 1000);
				try {
					mService.seek(mRepeatingImageButtonModule.getPositionOverride());
				} catch (RemoteException ex) {
				}
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			// -1 tells refreshNow to read the position from the service again.
			mRepeatingImageButtonModule.setPositionOverride(-1);
		}
	};

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Each REFRESH pass updates the display and queues the next pass with the delay
			// refreshNow returns.
			case REFRESH:
				long next = refreshNow();
				queueNextRefresh(next);
				break;
				
			case QUIT:
				new AlertDialog.Builder(StandardMusicPlayActivity.this)
						.setTitle(R.string.service_start_error_title)
						.setMessage(R.string.service_start_error_msg)
						.setPositiveButton(R.string.service_start_error_button,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										finish();
									}
								}).setCancelable(false).show();
				break;

			// A null bitmap clears the artwork; AlbumArtHandler posts one as a delayed placeholder
			// before decoding.
			case ALBUM_ART_DECODED:
				_AlbumImage.setArtwork((Bitmap) msg.obj);
				_AlbumImage.invalidate();
				break;
				
			// Posted every 100 ms by the lyric timer thread so the lyric text is only touched on
			// the main thread.
			case UPDATE_LRC:
				updateLrcTimer();
				break;
				
			default:
				break;
			}
		}
	};

	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Restarting the refresh after 1 ms makes the new track's time and progress appear
			// without waiting for the pending tick.
			if (action.equals("org.norlara.meridianprc.metachanged")) {
				updateTrackInfo();
				mFiveButtonsModule.setPlayPauseImage();
				queueNextRefresh(1);
			} else if (action.equals("org.norlara.meridianprc.playbackcomplete")
					|| action.equals("org.norlara.meridianprc.playstatechanged")) {
				mFiveButtonsModule.setPlayPauseImage();
			}
		}
	};

	/**
	 * Stores the service interface, starts playback from the intent, applies the saved repeat and
	 * shuffle modes, and keeps the screen only if the service then has a path; otherwise it
	 * finishes, first opening the main activity when the intent had no data.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			if(MConfig.isDebugFor(5))
				Log.v("Meridian", "osc connected.");
			mService = IMusicPlaybackService.Stub.asInterface(obj);
			if (Utils.sService == null) {
				// Utils.sService is filled only when empty, so an interface stored earlier is
				// kept.
				Utils.sService = mService;
			}
			getIntent();
			startPlayback();
			try {
				// Modes come from MConfig as numeric strings, with "0" when nothing is stored.
				mService.setRepeatMode(Integer.parseInt(MConfig.get(getApplicationContext(),
						MConfig.REPEAT_MODE_MUSIC, "0")));
				mService.setShuffleMode(Integer.parseInt(MConfig.get(getApplicationContext(),
						MConfig.SHUFFLE_MODE_MUSIC, "0")));
			} catch (RemoteException ex) {
			}
			try {
				// something is playing now, we're done
				if (mService.isPlaying() || mService.getPath() != null) {
					setButtons();
					return;
				}
			} catch (RemoteException ex) {
			}
			// nothing to play: go back to the library unless we were launched with data
			if (getIntent().getData() == null) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClass(StandardMusicPlayActivity.this, MainActivity.class);
				startActivity(intent);
			}
			finish();
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
		}
	};
	
	@Override
	public void doPauseResume() {
		try {
			if (mService != null) {
				if (mService.getPath() == null) {
					startPlayback();
				} else if (mService.isPlaying()) {
					mService.pause();
				} else {
					mService.play();
				}
				refreshNow();
				mFiveButtonsModule.setPlayPauseImage();
			}
		} catch (RemoteException ex) {
		}
	}
	
	@Override
	public long refreshNow() {
		if (mService == null) return 500;
		try {
			// A non-negative override, set while the seek bar is dragged, wins over the service
			// position.
			long pos = mRepeatingImageButtonModule.getPositionOverride() < 0 ? mService.position() : mRepeatingImageButtonModule.getPositionOverride();
			// Aligns the next tick with the next whole second: at pos 12345 the delay is 655 ms.
			long remaining = 1000 - (pos % 1000);

			// The duration is fetched lazily because it may still be unknown right after a file is
			// opened.
			if (mDuration <= 0) {
				mDuration = mService.duration();
				if(mDuration > 0) {
					_TotalTime.setText(Utils.MSecToMMMSS((int) mDuration));
				}
			}

			// With no valid position or duration the counter shows dashes and the bar shows full,
			// and the loop keeps polling.
			if (pos < 0 || mDuration <= 0) {
				_CurrentTime.setText("--:--");
				mProgress.setProgress(1000);
				return remaining;
			}
			
			_CurrentTime.setText(Utils.MSecToMMMSS((int) pos));

			if (mService.isPlaying()) {
				_CurrentTime.setVisibility(View.VISIBLE);
			} else {
				// blink the counter
				int vis = _CurrentTime.getVisibility();
				// While not playing, the counter toggles visibility every 500 ms, giving a blink
				// with a one-second period.
				_CurrentTime.setVisibility(vis == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
				remaining = 500;
			}

			// Per-mille progress: pos 60000 of a 240000 ms track gives 250.
			mProgress.setProgress((int) (1000 * pos / mDuration));
			return remaining;
		} catch (RemoteException ex) {
		}
		return 500;
	}

	/**
	 * Removing pending REFRESH messages first keeps exactly one refresh loop alive even when
	 * several callers queue a refresh.
	 */
	private void queueNextRefresh(long delay) {
		if (!paused) {
			Message msg = mHandler.obtainMessage(REFRESH);
			mHandler.removeMessages(REFRESH);
			mHandler.sendMessageDelayed(msg, delay);
		}
	}

	/**
	 * Fills every label from the service for the current track; a null path or a failing remote
	 * call finishes the activity.
	 */
	private void updateTrackInfo() {
		String path = null;
		if (mService == null) return;
		try {
			path = mService.getPath();
			if (path == null) {
				finish();
				return;
			} else {
				// Makes sure a queue exists for the header: a stored queue is restored, otherwise
				// a one-shot queue is built from the playing path.
				if(!MQueue.isReady()) {
					Log.e("Meridian", "MQueue is not ready");
					if(MQueue.isStored(getApplicationContext())) {
						MQueue.restore(getApplicationContext());
					} else {
						MQueue.oneshot(getApplicationContext(), path);
					}
				}
				MQueue q = MQueue.getCurrentQueue();
				// The header reads "name - position/size" with a 1-based position, so the fifth of
				// twelve tracks shows "- 5/12".
				_playlistName.setText((MQueue.getCurrentQueueName() == null ? "" : MQueue.getCurrentQueueName()) + " - " + (q.getCurrentPosition()+1) + "/" + q.getSize());
			}

			String artistName = mService.getArtistName();
			mAlbumName = mService.getAlbumName();
			String composerName = mService.getComposerName();
			// A non-empty composer is appended to the album label after " - "; a null composer
			// becomes empty.
			if(composerName == null) {
				composerName = "";
			} else if(composerName.length() > 0) {
				composerName = " - " + composerName; 
			}

			_artistName.setText(artistName);
			_albumName.setText(mAlbumName + composerName);
			_trackName.setText(mService.getTrackName());
			mDuration = mService.duration();
			_TotalTime.setText(Utils.MSecToMMMSS((int) mDuration));
			
			_PlaybackRating.setRating(mService.getRating());
			
			long albumid = mService.getAlbumId();
			// An album reported as MediaStore's unknown marker gets the localized unknown name and
			// id -1, so the art handler falls back to the default artwork.
			if (MediaStore.UNKNOWN_STRING.equals(mAlbumName)) {
				mAlbumName = getString(R.string.unknown_album_name);
				albumid = -1;
			}
			// Only the newest artwork request is kept; the album id travels in arg1, narrowed to
			// int.
			mAlbumArtHandler.removeMessages(GET_ALBUM_ART);
			mAlbumArtHandler.obtainMessage(GET_ALBUM_ART, (int)albumid, 0).sendToTarget();
			
			setInfoContent();
			_DirectLyric.scrollTo(0, 0);

			// The ticker is stopped before loading the new track's lyrics so it does not keep
			// showing lines from the previous track.
			stopLrcTimer();
			if(mLrcManager.load(this, mService.getPath())) {
				startLrcTimer();
			} else if(mLrcManager.isReady()) {
				stopLrcTimer();
			}
		} catch (RemoteException ex) {
			finish();
		}
	}

	private void setButtons() {
		mFiveButtonsModule.setButtonImages();
	}

	/**
	 * Opens the file named by the intent when needed, then always refreshes track info and the
	 * refresh loop, even when the intent has no data.
	 */
	private void startPlayback() {

		if (mService == null)
			return;
		Intent intent = getIntent();
		Uri uri = intent.getData();
		if (uri != null && uri.toString().length() > 0) {
			// If this is a file:// URI, just use the path directly.
			String filepath;
			// Only file URIs are reduced to a path; other schemes such as streams are handed to
			// the service as the full URI string.
			if (uri.getScheme().equals("file")) {
				filepath = uri.getPath();
			} else {
				filepath = uri.toString();
			}
			
			if(MConfig.isDebugFor(5))
				Log.v("Meridian", "going to load lrc");
			if(mLrcManager.load(this, filepath)) {
				if(MConfig.isDebugFor(5))
					Log.v("Meridian", "going to start timer");
				startLrcTimer();
			}
			
			try {
				// check if we need to start new playback session: an intra intent for the file
				// the service holds (the screen made again while paused) needs no new one
				boolean relaunch = false;
				// A playing service or an intra intent reopens only when the path differs from
				// what the service holds; a paused service reached by an external intent always
				// reopens the file.
				if (mService.isPlaying() || intent.getBooleanExtra(EXTRA_INTRA_INTENT, false)) {
					if (!filepath.equals(mService.getPath())) {
						relaunch = true;
					}
				} else {
					relaunch = true;
				}
				// Reopening means stop, open, optional seek to EXTRA_START_AT, then play; when the
				// file is kept only the seek is applied.
				if (relaunch) {
					mService.stop();
					mService.openfile(filepath);
					if(getIntent().hasExtra(EXTRA_START_AT)) {
						mService.seek(getIntent().getLongExtra(EXTRA_START_AT, 0));
					}
					mService.play();
				} else {
					if(getIntent().hasExtra(EXTRA_START_AT)) {
						mService.seek(getIntent().getLongExtra(EXTRA_START_AT, 0));
					}
				}
			} catch (Exception ex) {
				Log.e("Meridian", "couldn't start playback", ex);
			}
		}

		updateTrackInfo();

		long next = refreshNow();
		queueNextRefresh(next);

	}
	
	private void addToPlayList(int id) {
		try {
			// Finds the media-store row whose DATA column equals the playing path and adds that
			// audio id to the playlist; a file missing from the media store is not added.
			Cursor songCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] {MediaStore.Audio.Media._ID}, 
					MediaStore.Audio.Media.DATA + "=?", 
					new String[]{mService.getPath()}, null);
			if(songCursor != null) {
				if(songCursor.moveToFirst()) {
					PlaylistIndex.addToPlaylist(getApplicationContext(), new int[]{songCursor.getInt(0)}, id);
				}
				songCursor.close();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Stops playback before deleting the file, flags the browser to redraw its list, then asks the
	 * service for the next track.
	 */
	public void deletePlaying() {
		String path;
		try {
			path = mService.getPath();
			mService.stop();
			Utils.deleteFile(getApplicationContext(), path);
			BrowserActivity.sFlagRerender = true;
			mService.next();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	private void backToLibrary() {
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Chooses a browser view from the current queue name and then finishes. Names built from a
	 * label are followed by two separator characters before the key, which is why each substring
	 * skips the label length plus 2.
	 */
	private boolean backToPlayList() {
		if (mService != null) {
			String listname = MQueue.getCurrentQueueName();
			if(listname == null) listname = "";
			// Queues named after a folder path on external storage return to the main activity.
			if(listname.startsWith("/sdcard/") || listname.startsWith("/mnt/sdcard/")) {
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(i);
			} 
			else if (listname.startsWith(getString(R.string.playlist))) {
				Intent i = new Intent(getApplicationContext(), BrowserActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("browser_type", MeridianBrowser.ANDROID_MUSIC_PLAYLIST);
				// Resolves the playlist id by name; the browser is started only when a matching
				// playlist row exists.
				Cursor idCursor = getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
						new String[]{MediaStore.Audio.Playlists._ID}, 
						MediaStore.Audio.Playlists.NAME + "=?", 
						new String[]{listname.substring(getString(R.string.playlist).length()+2)}, null);
				if(idCursor != null) {
					if(idCursor.moveToFirst()) {
						i.putExtra("playlist", String.valueOf(idCursor.getInt(0)));
						startActivity(i);
					}
					idCursor.close();
				}
			} else if(listname.equals(getString(R.string.all_songs))) {
				Intent intent = new Intent(getApplicationContext(), BrowserActivity.class);
				intent.putExtra("browser_type", MeridianBrowser.LIST_MUSIC);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else if(listname.equals(getString(R.string.recently_added))) {
				Intent intent = new Intent(getApplicationContext(), BrowserActivity.class);
				intent.putExtra("browser_type", MeridianBrowser.RECENTLY_ADDED_MUSIC);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else if(listname.startsWith(getString(R.string.playq))) {
				Intent intent = new Intent(this, BrowserActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("browser_type", MeridianBrowser.PLAYQ);
				intent.putExtra("playlist", listname);
				startActivity(intent);
			} else if (listname.startsWith(getString(R.string.audiobook))) {
				Intent intent = new Intent(this, BrowserActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("browser_type", MeridianBrowser.AUDIOBOOK);
				Uri uri = Uri.fromFile(new File(
						AudioBook.getAudiobookRoot(getApplicationContext()) +
						listname.substring(getString(R.string.audiobook).length()+2)));
				intent.setData(uri);
				startActivity(intent);

			} else {
				Intent i = new Intent(getApplicationContext(), BrowserActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				String fetch;
				// An index queue opens the browser filtered by the key after its label; a name
				// matching no known label returns early, so this screen stays open.
				if (listname.startsWith(getString(R.string.artist))) {
					i.putExtra("browser_type", MeridianBrowser.INDEX_ARTIST);
					fetch = listname.substring(getString(R.string.artist).length()+2);
				}
				else if (listname.startsWith(getString(R.string.album))) {
					i.putExtra("browser_type", MeridianBrowser.INDEX_ALBUM);
					fetch = listname.substring(getString(R.string.album).length()+2);
				}
				else if (listname.startsWith(getString(R.string.genre))) {
					i.putExtra("browser_type", MeridianBrowser.INDEX_GENRE);
					fetch = listname.substring(getString(R.string.genre).length()+2);
				}
				else if (listname.startsWith(getString(R.string.composer))) {
					i.putExtra("browser_type", MeridianBrowser.INDEX_COMPOSER);
					fetch = listname.substring(getString(R.string.composer).length()+2);
				} else {
					return true;
				}
				i.putExtra("key_fetch", fetch);
				startActivity(i);
			}
		}
		finish();
		return true;
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_musicplay, menu);
		
		// The equalizer menu item is removed below Gingerbread, the first API level with the audio
		// effects classes.
		if(Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.GINGERBREAD) {
			menu.removeItem(R.id.music_menu_equalizer);
		}
		
		// Both submenus are rebuilt from the current playlists and play queues whenever the
		// options menu is created.
		PlaylistIndex.makePlaylistMenu(getApplicationContext(), menu.findItem(R.id.music_menu_add_to_playlist).getSubMenu());
		PlayQ.makeSubMenu(getApplicationContext(), menu.findItem(R.id.music_menu_add_to_playq).getSubMenu());
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// Items from PLAYLIST_MENU_BASE up to 2000000 encode a playlist id as their offset, so
		// base + 7 adds the track to playlist 7.
		if(item.getItemId() >= PlaylistIndex.PLAYLIST_MENU_BASE && item.getItemId() <= 2000000) {
			addToPlayList(item.getItemId() - PlaylistIndex.PLAYLIST_MENU_BASE);
			return true;
		}
		switch(item.getItemId()) {
		case PlaylistIndex.CMENU_NEW_PLAYLIST:
			Intent intent = new Intent();
			intent.setClass(this, CreatePlaylistActivity.class);
			intent.putExtra("mode", 0);
			startActivityForResult(intent, NEW_PLAYLIST);
			handled = true;
			break;
			
		case PlayQ.CMENU_EXISTED:
			// An existing play queue is found by the menu item's title; handled stays false when
			// the playing path cannot be read.
			PlayQ queue = PlayQ.loadForName(getApplicationContext(), item.getTitle().toString());
			handled = false;
			try {
				addToPlayQ(queue, mService.getPath());
				handled = true;
			} catch (RemoteException e) {
			}
			break;
			
		case PlayQ.CMENU_NEW:
			Intent playq_intent = new Intent();
			playq_intent.setClass(this, CreatePlaylistActivity.class);
			playq_intent.putExtra("mode", 2);
			startActivityForResult(playq_intent, NEW_PLAYQ);
			handled = true;
			break;
			
		case R.id.music_menu_library:
			backToLibrary();
			handled = true;
			break;
			
		case R.id.menu_preference:
			Intent i = new Intent();
			i.setClass(this, SettingsActivity.class);
			startActivity(i);
			handled = true;
			break;
			
		case R.id.music_menu_add_to_playlist:
			// this is a submenu. no action needed
			handled = true;
			break;
			
		case R.id.music_menu_equalizer:
			startActivity(new Intent(this, EqualizerActivity.class));
			handled = true;
			break;
			
		// Sleep timer: the chosen clock time is turned into a delay in ms before stopping and
		// handed to the service.
		case R.id.music_menu_stop_timer:
			TimePickerDialog.OnTimeSetListener callBack = new TimePickerDialog.OnTimeSetListener() {
				
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					Calendar now = Calendar.getInstance();
					int nowHour = now.get(Calendar.HOUR_OF_DAY);
					int nowMin = now.get(Calendar.MINUTE);
					long delay;
					// A later time today gives the plain difference, otherwise 24 hours are added.
					// At 22:50:30, choosing 23:10 gives 3600 - 2400 - 30 = 1170 s; choosing 07:00
					// gives 32400 - 3000 - 30 = 29370 s. Choosing the current minute rolls over to
					// the next day.
					if(hourOfDay > nowHour || (hourOfDay == nowHour && minute > nowMin)) {
						delay = 
								(hourOfDay - nowHour) * 3600 
								+ (minute - nowMin) * 60
								- now.get(Calendar.SECOND);
					} else {
						delay = 
								(hourOfDay + 24 - nowHour) * 3600
								+ (minute - nowMin) * 60
								- now.get(Calendar.SECOND)
								;
					}
					delay *= 1000;
					try {
						mService.setStopTime(delay);
					} catch (RemoteException e) {
						Log.e("Meridian", "", e);
						return;
					}
					
					// Shows whole minutes and the remaining seconds: 1170000 ms reads as 19
					// minutes and 30 seconds.
					String message = getResources().getString(R.string.timer_set_message
							, delay/60000, delay/1000%60);
					Utils.showToast(getApplicationContext(), message);
				}
			};
			
			Calendar c = Calendar.getInstance();
			TimePickerDialog d = new TimePickerDialog(this, callBack,
					c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false);
			d.show();
			handled = true;
			break;
			
		case R.id.music_menu_stop_and_back:
			stop_and_back();
			handled = true;
			break;
			
		case R.id.music_menu_edit_tag:
			editID3Tag();
			handled = true;
			break;
			
		case R.id.music_menu_rating:
			showDialog(DIALOG_ID_RATING);
			handled = true;
			break;
			
		// Deletion only runs after a yes in this confirmation dialog; no does nothing.
		case R.id.music_menu_delete:
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setMessage(R.string.confirm_delete);
			b.setTitle(R.string.delete);
			b.setPositiveButton(R.string.yes, new Dialog.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deletePlaying();
				}
			});
			b.setNegativeButton(R.string.no, new Dialog.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			b.show();
			handled = true;
			break;
			
		default:
			handled = false;
			
		}
		
		return handled;

	}

	/**
	 * Records the file's folder and path in Resumer before opening the tag editor with the path
	 * from Utils.getPathWorkAround; a failing path lookup opens nothing.
	 */
	private void editID3Tag() {
		File file = null;
		try {
			file = new File(mService.getPath());
		} catch (RemoteException e) {
			e.printStackTrace();
			return;
		}
		Resumer.setLastDirBrowsed(file.getParent(), getApplicationContext());
		Resumer.setLastMusic(Utils.getPathWorkAround(getApplicationContext(), file), getApplicationContext());
		
		Intent i =  new Intent(this, ID3EditActivity.class);
		i.putExtra("filepath", Utils.getPathWorkAround(getApplicationContext(), file));
		startActivity(i);
	}

	/**
	 * Stops playback, resets the saved paused position to 0, then leaves to the browser view for
	 * the current queue.
	 */
	private void stop_and_back() {
		try {
			mService.stop();
			Resumer.setMusicPausedAt(0, getApplicationContext());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		backToPlayList();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch(requestCode) {
		case NEW_PLAYLIST:
			if(resultCode == RESULT_OK) {
				Uri uri = intent.getData();
				if(uri != null) {
					// The new playlist's id is the last segment of the returned URI.
					addToPlayList(Integer.valueOf(uri.getLastPathSegment()));
				}
			}
			break;
		
		case NEW_PLAYQ:
			if(resultCode == RESULT_OK) {
				// The queue is loaded by the name the create screen returned; the mode dialog does
				// not block, so the current track is added right away and the mode is set later, 0
				// for video and 1 for audio, when the user answers.
				final PlayQ queue = PlayQ.loadForName(getApplicationContext(), 
						intent.getExtras().getString("name"));
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setMessage(R.string.msg_playq_mode);
				b.setTitle(R.string.new_playq);
				b.setPositiveButton(R.string.video, new Dialog.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						queue.setMode(0);
					}
				});
				b.setNegativeButton(R.string.audio, new Dialog.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						queue.setMode(1);
					}
				});
				b.show();
				
				try {
					addToPlayQ(queue, mService.getPath());
				} catch (RemoteException e) {
				}
			}
			break;
		}
	}
	
	/**
	 * Returns -1 when no service is connected or the remote call fails.
	 */
	public int getCurrentPosition() {
		if(mService != null) {
			try {
				return (int) mService.position();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
	
	public void next() {
		if (mService != null) {
			try {
				mService.next();
			} catch (RemoteException ex) {
				Log.e("Meridian", "", ex);
			}
		} 
	}
	
	public void prev() {
		if (mService != null) {
			try {
				mService.prev();
			} catch (RemoteException ex) {
				Log.e("Meridian", "", ex);
			}
		} 
	}
	
	/**
	 * Seeks relative to the current position by shift milliseconds; a negative shift moves back.
	 */
	public void shift(int shift) {
		if (mService != null) {
			try {
				mService.seek(mService.position() + shift);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onGestureCancel() {
		// nothing is needed to be done.
	}

	@Override
	public void onGestureDone(String gesture) {
		// Each gesture name maps to its own preference key whose value is a command number, "0"
		// meaning no action.
		boolean useGesture = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean(
				"pref_use_gestures_music_key", true);
		if (mService != null && useGesture) {
			int command = Integer.parseInt(
				PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).getString(
								"pref_gesture_setting_music_" + gesture + "_key", "0"));
			switch (command) {
			case 0:
				// no action needed to be done
				break;
			case 1:
				doPauseResume();
				break;
			case 2:
				prev();
				break;
			case 3:
				next();
				break;
			case 4:
				backToLibrary();
				break;
			case 5:
				stop_and_back();
				break;
			
			case 6:
				try {
					mService.seek(0);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			
			case 7:
				try {
					// Stop after current: the stop delay is the time left in the track, duration
					// minus position.
					mService.setStopTime(mService.duration() - mService.position());
					Utils.showToast(this, R.string.stop_after_current);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
				
			case 8:
				try {
					// Commands 8 to 11 jump 7 s or 30 s forward or back from the current position.
					mService.seek(mService.position() + 7000);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
				
			case 9:
				try {
					mService.seek(mService.position() + 30000);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			
			case 10:
				try {
					mService.seek(mService.position() - 7000);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
				
			case 11:
				try {
					mService.seek(mService.position() - 30000);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
				
			case 12:
				editID3Tag();
				break;
				
			case 13:
				showDialog(DIALOG_ID_RATING);
				break;
				
			case 14:
				backToPlayList();
				break;
				
			case 15:
				Intent i = new Intent();
				i.setClass(this, SettingsActivity.class);
				startActivity(i);
				break;
			default:
				break;
			}
			// Vibration and the toast happen for every command, including 0; the toast label is
			// taken from the array at the command number, so the array entries must line up with
			// the cases above.
			Utils.vibrate(getApplicationContext());
			Utils.showToast(this, getResources().getStringArray(R.array.commands_music_labels)[command]);
		}
	}
	
	/**
	 * Only the rating dialog is known; any other id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_ID_RATING:
			dialog = new RatingDialog(this, this);
			break;
			
		default:
			dialog = null;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case DIALOG_ID_RATING:
			final RatingDialog d = (RatingDialog)dialog;
			d.setMessage(getString(R.string.set_rating));
			try {
				// The dialog is prepared again on every show with the current track's rating,
				// falling back to 0 when the service call fails.
				d.setDefaultRating(mService.getRating());
			} catch(Exception e) {
				d.setDefaultRating(0);
			}
			break;
		}
	}
	
	/**
	 * A folder prompts whether to add recursively; otherwise the MIME type looked up for the path
	 * picks video or audio, and anything else shows a cannot-add toast.
	 */
	private void addToPlayQ(final PlayQ queue, String path) {
		final File file = new File(path);
		if(file.isDirectory()) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setMessage(R.string.is_recursive);
			b.setTitle(R.string.cmenu_add_to_playq);
			b.setPositiveButton(R.string.yes, new Dialog.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					queue.addDirectory(file, true);
					Utils.showToast(getApplicationContext(), R.string.added_to_playq);
				}
			});
			b.setNegativeButton(R.string.no, new Dialog.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					queue.addDirectory(file, false);
					Utils.showToast(getApplicationContext(), R.string.added_to_playq);
				}
			});
			b.show();
			
		} else if(Utils.isVideoMime(MimeCursor.getSingleMime(getApplicationContext(), path))) {
			// Videos are added as file URIs while audio is added by plain path.
			queue.addLocalVideo(Uri.fromFile(new File(path)));
			Utils.showToast(this, R.string.added_to_playq);
			
		} else if(Utils.isAudioDatabasableMime(MimeCursor.getSingleMime(getApplicationContext(), path))) {
			queue.addLocalAudio(path);
			Utils.showToast(this, R.string.added_to_playq);
			
		} else {	// fail
				Utils.showToast(this, R.string.cannot_add);
		}

	}

	/**
	 * The bar is updated only after the service accepted the rating, so a failed remote call
	 * leaves the old value shown.
	 */
	@Override
	public void onRating(int rating) {
		try {
			mService.setRating(rating);
			_PlaybackRating.setRating(rating);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Group 1 holds the actions; the composer-based art search appears only when the track has a
	 * non-empty composer. The remaining entries are titled with the current label texts and turn
	 * into media searches.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.search_for);
		menu.add(1, SEARCH_LYRIC, 0, R.string.search_lyric);
		menu.add(1, LAUNCH_INSTANT_LYRICS, 0, R.string.use_instant_lyrics);
		menu.add(1, SEARCH_ALBUM_ART, 0, R.string.search_album_art);
		try {
			String composer = mService.getComposerName();
			if(composer != null && composer.length() > 0) {
				menu.add(1, SEARCH_ALBUM_ART_COMPOSER, 0, "..." + getString(R.string.search_by) + " " + composer);
			}
		} catch (RemoteException e) {}
		
		menu.add(Menu.NONE, SEARCH_TITLE, 0, _trackName.getText());
		menu.add(Menu.NONE, SEARCH_ARTIST, 0, _artistName.getText());
		menu.add(Menu.NONE, SEARCH_ALBUM, 0, _albumName.getText());
		
		menu.add(Menu.NONE, SEARCH_TITLE_AND_ARTIST, 0, _trackName.getText() + " " + _artistName.getText());
		menu.add(Menu.NONE, SEARCH_ALBUM_AND_ARTIST, 0, _albumName.getText() + " " + _artistName.getText());
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Search entries set the query on this media-search intent and share the chooser below;
		// the action entries return early.
		Intent intent = new Intent();
		intent.setAction(android.provider.MediaStore.INTENT_ACTION_MEDIA_SEARCH);
		switch(item.getItemId()) {
		case SEARCH_LYRIC:
			// The lyric entry toggles between album art and the lyric web view.
			switchContent();
			return true;
			
		case SEARCH_ALBUM_ART:
			searchAlbumArt(false);
			return true;
			
		case SEARCH_ALBUM_ART_COMPOSER:
			searchAlbumArt(true);
			return true;
			
		case SEARCH_TITLE:
			intent.putExtra("query", _trackName.getText());
			break;
			
		case SEARCH_ARTIST:
			intent.putExtra("query", _artistName.getText());
			break;
			
		case SEARCH_ALBUM:
			intent.putExtra("query", _albumName.getText());
			break;
			
		case SEARCH_TITLE_AND_ARTIST:
			intent.putExtra("query", _trackName.getText() + " " + _artistName.getText());
			break;
		
		case SEARCH_ALBUM_AND_ARTIST:
			intent.putExtra("query", _albumName.getText() + " " + _artistName.getText());
			break;
			
		case LAUNCH_INSTANT_LYRICS:
			// Asks InstantLyricsAPI for the current artist and title.
			InstantLyricsAPI api = new InstantLyricsAPI(this);
			try {
				api.getLyric(mService.getArtistName(), mService.getTrackName());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return true;
		}
		
		startActivity(Intent.createChooser(intent, getString(R.string.search_by)));
		return true;
	}

	public Context getContext() {
		return this;
	}
	
	/**
	 * Builds the artwork request from the album plus either the artist, blanked when unknown, or
	 * the composer, passes album name and folder to the search screen, and closes this one; any
	 * failure shows a toast instead.
	 */
	private void searchAlbumArt(boolean byComposer) {
		try {
			Intent intent = new Intent(this, SearchAlbumArtActivity.class);
			String albumName = mService.getAlbumName();
			String parentPath = new File(mService.getPath()).getParent();
			Uri uri;
			if(!byComposer) {
				String artistName = mService.getArtistName();
				if(artistName.equalsIgnoreCase(MediaStore.UNKNOWN_STRING)) {
					artistName = "";
				}
				uri = SearchAlbumArtActivity.getRequestUri(albumName, artistName);
			} else {
				String composerName = mService.getComposerName();
				uri = SearchAlbumArtActivity.getRequestUri(albumName, composerName);
			}
			intent.setData(uri);
			intent.putExtra("album_name", albumName);
			intent.putExtra("parent_path", parentPath);
			startActivity(intent);
			finish();
		} catch (Exception e) {
			Log.e("Meridian", "Error to search album art", e);
			Utils.showToast(this, "Error when trying to get song information.");
		}
	}
	
	@Override
	public IMusicPlaybackService getService() {
		return mService;
	}
	
	private void startLrcTimer() {
		if(mLrcManager != null) {
			try {
				// The old timer is cancelled and replaced, as a cancelled Timer cannot schedule
				// again; the new one ticks from its start and then every 100 ms.
				mLrcTimer.cancel();
				mLrcTimer = new Timer();
				mLrcTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						mHandler.sendEmptyMessage(UPDATE_LRC);
					}
				}, 0, 100);
				// The lyric text colour comes from preferences, white by default.
				_lrcText.setTextColor(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
						.getInt("pref_lyric_color_key", Color.WHITE));
			} catch(IllegalStateException ex) {
				Log.e("Meridian", "", ex);
			}
		}
	}
	
	/**
	 * Only acts when lyrics were loaded; it clears the shown line and cancels the ticker.
	 */
	private void stopLrcTimer() {
		if(mLrcManager.isReady()) {
			try {
				_lrcText.setText("");
				mLrcTimer.cancel();
			} catch(IllegalStateException ex) {
				Log.e("Meridian", "", ex);
			}
		}
	}

	private void updateLrcTimer() {
		if(mLrcManager.isReady()) {
			try {
				// Lines advance only while playing, so a paused track keeps its last line; any
				// error clears the text and stops the ticker.
				if(mService !=null && mService.isPlaying()) {
					_lrcText.setText(mLrcManager.getText((int) mService.position()));
				}
			} catch (Exception e) {
				_lrcText.setText("");
				stopLrcTimer();
				Log.e("Meridian", "error when update lrc timer", e);
			}
		}		
	}

	@Override
	public void refresh() {
		MQueue q = MQueue.getCurrentQueue();
		// Same header format as updateTrackInfo, used when the queue changes without a track
		// change.
		_playlistName.setText((MQueue.getCurrentQueueName() == null ? "" : MQueue.getCurrentQueueName()) + " - " + (q.getCurrentPosition()+1) + "/" + q.getSize());
	}
	
	/**
	 * Decodes artwork on the worker looper so bitmap loading stays off the main thread, then hands
	 * results to mHandler.
	 */
	class AlbumArtHandler extends Handler {
		/**
		 * Id of the artwork last delivered; a repeat request for the same non-negative id is
		 * skipped.
		 */
		private int mAlbumId = -1;

		public AlbumArtHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			int albumid = msg.arg1;
				// Negative ids are always processed, so the default artwork is refreshed each
				// time.
				if (msg.what == GET_ALBUM_ART && (mAlbumId != albumid || albumid < 0)) {
					// clear the artwork shortly unless the decoded art arrives first
					Message artMsg = mHandler.obtainMessage(ALBUM_ART_DECODED, null);
					// The delayed null clears the old artwork after 300 ms; a decode that finishes
					// first removes it and posts the bitmap instead.
					mHandler.removeMessages(ALBUM_ART_DECODED);
					mHandler.sendMessageDelayed(artMsg, 300);
					Bitmap bm = Utils.getArtwork(StandardMusicPlayActivity.this, albumid);
					if(bm == null) {
						// album art not found, fall back to the default artwork
						bm = Utils.getArtwork(StandardMusicPlayActivity.this, -1);
						// Recording -1 after a fallback means the real id is not cached, so the
						// next request for that album tries to decode it again.
						albumid = -1;
					}
					if(bm != null) {
						artMsg = mHandler.obtainMessage(ALBUM_ART_DECODED, bm);
						mHandler.removeMessages(ALBUM_ART_DECODED);
						mHandler.sendMessage(artMsg);
					}
					mAlbumId = albumid;
				}
			}
	}

	
	/**
	 * Downloads a lyric search page off the main thread and shows it in the web view; any
	 * exception yields a failure text instead.
	 */
	private class LoadLyricTask extends AsyncTask<Void, Integer, String> {
		@Override
		protected String doInBackground(Void... params) {
			try {
				if(!mPreventGetLyric) {
					String artistName = Uri.encode(mService.getArtistName());
					String songName = Uri.encode(mService.getTrackName());
					// Unknown artist or title are dropped from the query; a known artist is
					// followed by a colon, so the query reads artist:title.
					if(artistName.equalsIgnoreCase(MediaStore.UNKNOWN_STRING)) {
						artistName = "";
					} else {
						artistName += ":";
					}
					if(songName.equalsIgnoreCase(MediaStore.UNKNOWN_STRING)) {
						songName = "";
					}
					
					URL url = new URL("http://lyrics.wikia.com/Special:Search?search=" + artistName + songName);

					// The whole response is read in chunks of up to 8096 characters and appended
					// to mLyricData.
					BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

					mLyricData = "";
					int count;
					char[] buf = new char[8096];
					count = in.read(buf);
					while (count > 0) {
						mLyricData += new String(buf, 0, count);
						count = in.read(buf);
					}

					in.close();

					// When both content markers are present, only the part between them is kept.
					if (mLyricData.contains("<!-- start content -->")) {
						int start = mLyricData.indexOf("<!-- start content -->");
						int end = mLyricData.indexOf("<!-- end content -->");
						if (start >= 0 && end >= 0) {
							mLyricData = mLyricData.substring(start, end);
						}
					}
				}

				return mLyricData;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "Connection Failed.";
		}
		
	    @Override
	    protected void onPostExecute(String result) {
			// Runs on the main thread, replacing the loading placeholder with the fetched text.
			_DirectLyric.loadDataWithBaseURL(null, result, null, "UTF-8", "about:blank");
	    }
	}
}
