/*
 * Runs full-screen video playback over a static shared queue, sQueue, which VQueueManager fills
 * and playVideo reads to get the URI it hands to MeridianVideoView. Touch, keys, gestures, menu,
 * on-screen buttons and a play/pause broadcast all lead into the same play, pause, prev, next,
 * shift and mute methods. Four java.util.Timer objects tick on background threads and only post
 * codes to mHandler, so view updates run on the UI thread. Positions are bookmarked per file path
 * through Resumer on pause and stop and are applied once the player is prepared. A sibling .srt
 * file, when present, is parsed by SubtitleManager and polled every 700 ms.
 */
package org.norlara.meridianprc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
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
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.norlara.meridianprc.core.MeridianVideoView;
import org.norlara.meridianprc.core.Resumer;
import org.norlara.meridianprc.core.ThemeManager;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.core.gesture.VideoControlGestureListener;
import org.norlara.meridianprc.database.MConfig;
import org.norlara.meridianprc.external.AnalyticsManager;

public class VideoPlayActivity extends Activity implements VideoControlGestureListener.IVideoControlGestureCallback, MediaPlayer.OnErrorListener {

	/**
	 * Shared by every instance and by VQueueManager, and set to null in onDestroy. Several methods
	 * rebuild it from the launching intent's URI through VQueueManager.oneshot when they find it
	 * null.
	 */
	public static VQueue sQueue;

	// Handler message codes
	private static final int MESSAGE_TIMER_EVENT = 0;
	/**
	 * Timer tasks send these from background threads, and handleMessage switches on them, so the
	 * resulting view changes happen on the thread that owns mHandler.
	 */
	private static final int PROGRESS_TIMER_EVENT = 1;
	private static final int PANEL_TIMER_EVENT = 2;
	private static final int SUBTITLE_TIMER_EVENT = 3;

	// Gesture command codes
	private static final int VG_PLAYPAUSE = 1;
	/**
	 * These values are stored as strings in the per-gesture preference
	 * pref_gesture_setting_video_<name>_key and parsed in onGestureDone. The default "0" matches
	 * none of them, so an unassigned gesture runs no command.
	 */
	private static final int VG_PREV = 2;
	private static final int VG_NEXT = 3;
	private static final int VG_EXIT = 4;
	private static final int VG_SEEK_TO_BEGIN = 5;
	private static final int VG_SHOW_PANEL = 6;
	private static final int VG_MUTE = 7;
	private static final int VG_PORTRAIT = 8;
	private static final int VG_LANDSCAPE = 9;
	private static final int VG_SETTING = 10;
	
	private MeridianVideoView _player;
	private ViewGroup _panel;
	private TextView _current;
	private TextView _duration;
	private TextView _uriPath;
	private SeekBar _slider;
	private RepeatingImageButton _PrevButton;
	private ImageButton _PauseButton;
	private RepeatingImageButton _NextButton;
	private ImageButton _ShuffleButton;
	private ImageButton _RepeatButton;
	private TextView _subtitle;
	private GestureDrawerView _GestureDrawer;

	/**
	 * A cancelled Timer rejects further schedule calls, so each cancel elsewhere is followed by a
	 * new Timer, and the schedule calls catch IllegalStateException.
	 */
	private Timer mMessageTimer = new Timer();
	private Timer mPanelTimer = new Timer();
	private Timer mProgressTimer = new Timer();
	private Timer mSubtitleTimer = new Timer();

	/**
	 * Resume position in milliseconds. playVideo sets it to -1, and onResume treats zero or less
	 * as "read the stored bookmark instead".
	 */
	private int mPausedAt;
	private boolean mIsMute = false;
	/**
	 * onDestroy unmutes, clears sQueue and stops subtitles only while this is false.
	 */
	private boolean mAuthAction = false;
	private VideoControlGestureListener mGestureListener;
	private ThemeManager mThemeManager;
	private SubtitleManager mSubtitleManager;

	/**
	 * Launches the VideoPlayActivity given a particular (non-null) URI.
	 * 
	 * @param ctx
	 *            the context from which the VideoPlayActivity is to be launched.
	 */
	public static void launch(Context ctx, Uri uri) {
		Intent i = new Intent(ctx, VideoPlayActivity.class);
		i.setData(uri);
		// Starting an activity from a context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK, which lets ctx be any context.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		mThemeManager = new ThemeManager(getApplicationContext());
		
		// Window features have to be requested before setContentView below, or the platform
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// When the service connects, music_stopper pauses any music that service is playing, so it
		// does not play over the video.
		Utils.bindToService(this, music_stopper);
		setContentView(R.layout.videoplay);
		// initViews must run before playVideo, which uses _player and _uriPath. initData first
		// points the shared queue at the intent's URI.
		initViews();
		initData();
		if (savedInstanceState != null)
			mPausedAt = savedInstanceState.getInt("currentPosition");

		playVideo();

		AnalyticsManager.trackPageView(getApplicationContext(), "/feature/VideoPlay");
		
		// adding Broadcast Receiver for Watch
	    IntentFilter filter = new IntentFilter(
	            "com.smartmadsoft.openwatch.command.BUTTON_PLAYPAUSE");
	    // onDestroy unregisters this receiver, inside a try because unregistering a receiver that
	    // is not registered throws.
	    registerReceiver(mReceiver, filter);		
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                // Toggles on the player's current state, like doPauseResume but without its
                // duration check or button image refresh.
                if(intent.getAction().equals("com.smartmadsoft.openwatch.command.BUTTON_PLAYPAUSE")) {
                        if(_player.isPlaying()) {
                            pause();
                        }
                        else {
                            play();
                        }
                }          
        }
	};

	
	private static ServiceConnection music_stopper = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName classname, IBinder service) {
			// The binder is wrapped as the music service interface. The pause runs only when
			// Utils.sService is set and the service reports that it is playing. A RemoteException
			// is printed and otherwise ignored.
			IMusicPlaybackService musicService = IMusicPlaybackService.Stub.asInterface(service);
			if (Utils.sService != null)
				try {
					if (musicService.isPlaying())
						musicService.pause();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {

		}
	};

	/**
	 * Created as a field, so it is bound to the looper of the thread that builds the activity. The
	 * timer threads post here instead of touching views.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case MESSAGE_TIMER_EVENT:
					hideMessage();
					break;
				case PROGRESS_TIMER_EVENT:
					updateProgressTimer();
					break;
				case PANEL_TIMER_EVENT:
					hidePanel();
					break;
				case SUBTITLE_TIMER_EVENT:
					updateSubtitleTimer();
					break;
				default:
					break;
			}
		}
	};

	private View.OnClickListener mShuffleListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			toggleShuffle();
		}
	};

	private View.OnClickListener mRepeatListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			cycleRepeat();
		}
	};

	private View.OnClickListener mPauseListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			doPauseResume();
		}
	};

	private View.OnClickListener mPrevListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			prev();
		}
	};

	private View.OnClickListener mNextListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			next();
		}
	};

	@Override
	protected void onDestroy() {

		// Resets the music stream mute that switchMute may have left on.
		if (!mAuthAction) {
			if (_player != null) {
				((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_MUSIC, false);
			}
			// With the queue cleared, the next launch rebuilds a one-item queue from its own
			// intent, unless other code sets a new queue first.
			sQueue = null;
			stopSubtitleTimer();
		}

        try {
                unregisterReceiver(mReceiver);
        } catch(Exception ex) {
                Log.e("Meridian", "", ex);
        }
        // Turns notification muting off and releases the service binding made in onCreate.
        Utils.muteNotification(getApplicationContext(), false);
		Utils.unbindFromService(this);

		super.onDestroy();
	}

	@Override
	protected void onPause() {

		/*
		 * Record the position of the current video
		 */
		if (_player != null && _player.getCurrentPosition() > 0 && _player.getCurrentPosition() < _player.getDuration() - 7000) {
			// The enclosing check skips position 0 and the last 7 s. For a 60000 ms video, 50000
			// is saved, but 55000 is not, because 55000 is not below 53000.
			if (sQueue != null) {
				Resumer.setVideoBookmark(this, sQueue.getCurrentUri().getPath(), _player.getCurrentPosition());
			}
			mPausedAt = _player.getCurrentPosition();
		}

		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();
		if (_player != null) {
			decideOrientation();
			if (mPausedAt <= 0) {
				// With no position held in memory, falls back to the bookmark stored for the
				// current file's path.
				mPausedAt = (int) Resumer.getVideoBookmark(this, sQueue.getCurrentUri().getPath());
				if (MConfig.isDebugFor(3))
					Log.v("Meridian", "onResume(), mPausedAt set as " + mPausedAt);
			}
			if (mPausedAt > 0) {
				// Seeking must wait until the media is prepared, so the resume seek is deferred to
				// this callback.
				_player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {

						if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("pref_resume_rewind_key", false)) {
							// Rewinds 3 s and clamps at zero: a bookmark of 10000 resumes at 7000,
							// and one of 2000 resumes at 0.
							new SafeSeek(_player, mPausedAt - 3000 < 0 ? 0 : mPausedAt - 3000);
						} else {
							new SafeSeek(_player, mPausedAt);
						}
					}
				});
			}
			// Refreshes the button images from the current queue modes and reapplies the subtitle
			// size and color preferences.
			setButtons();
			setupSubtitle();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		/*
		 * On Nexus One the video may turn white after rotation, so the current
		 * position is bookmarked before the orientation is re-applied and
		 * playback is relaunched.
		 */
		if (_player != null && Utils.isNexusOne()) {
			Resumer.setVideoBookmark(this, sQueue.getCurrentUri().getPath(), _player.getCurrentPosition());
		}
		super.onConfigurationChanged(newConfig);
		// Reapplies the orientation preference, which on the device matched by Utils.isNexusOne()
		// also replays the video, then refreshes the buttons.
		decideOrientation();
		setButtons();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Up and down report the key as handled whether or not the gesture preference lets them
		// change the music volume.
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_use_gestures_video_key", true)) {
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				}
				handled = true;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_use_gestures_video_key", true)) {
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				}
				handled = true;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// Left and right jump 5 s from the current position. startMessageTimer then
				// dismisses the lasting seek message from shift after about a second.
				shift(_player.getCurrentPosition(), -5000);
				startMessageTimer();
				handled = true;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				shift(_player.getCurrentPosition(), +5000);
				startMessageTimer();
				handled = true;
				break;
			case KeyEvent.KEYCODE_SEARCH:
				// Looks up the media store title for this exact file path and offers a media
				// search for it. The cursor is closed on both branches. A file absent from the
				// store leaves the key unhandled.
				Cursor c = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Video.Media.TITLE }, "_data=?", new String[] { sQueue.getCurrentUri().getPath() }, null);
				if (c.moveToFirst()) {
					String title = c.getString(0);
					c.close();
					Intent intent = new Intent();
					intent.setAction(MediaStore.INTENT_ACTION_MEDIA_SEARCH);
					intent.putExtra(SearchManager.QUERY, title);
					startActivity(Intent.createChooser(intent, getString(R.string.search_by)));
					handled = true;
				} else {
					c.close();
					handled = false;
				}
				break;
			case KeyEvent.KEYCODE_BACK:
				// Falls through, so the default back-key handling still runs after the message is
				// shown.
				showMessage(R.string.vp_message_exiting);
			default:
				handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private void initViews() {

		final Context ctx = getApplicationContext();
		// One listener receives touches from the video view and, through onTouchEvent, from the
		// activity. It reports back through this activity's callback methods.
		mGestureListener = new VideoControlGestureListener(getApplicationContext(), this);
		_player = (MeridianVideoView) findViewById(R.id.videoplay);
		_player.setOnTouchListener(mGestureListener);
		_player.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// When gestures are on and tap-for-panel is off, a tap pauses or resumes.
				// Otherwise the tap shows or hides the control panel.
				if (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_use_gestures_video_key", true)
						&& !PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_tap_for_panel_key", false)) {
					doPauseResume();
				} else {
					switchPanelDisplay();
				}
			}
		});
		_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				if (sQueue != null){
                    try {
                        // Clears the finished file's bookmark. A failure here is only logged, so
                        // the exit-or-advance step below still runs.
                        Resumer.resetVideoBookmark(getApplicationContext(), sQueue.getCurrentUri().getPath());
                    } catch (Exception e) {
                            Log.e("Meridian", "", e);
                    }
                }
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("pref_exit_on_end_key", false))
					stop_and_back();
				else
					next();
			}

		});
		_player.setOnErrorListener(this);

		_slider = (SeekBar) findViewById(R.id.slider);
		_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

				// The bar runs from 0 to 10000. Progress 2500 on a 200000 ms video gives 2500 ×
				// 200000 / 10000 = 50000 ms. The long cast keeps the product in range: 10000 ×
				// 7200000 for a 2 h video exceeds int.
				int position = (int) ((long) progress * _player.getDuration() / 10000);
				_current.setText(Utils.MSecToHMMSS(position));
				if (fromTouch) {
					_player.seekTo(position);
					// Drops the pending 5 s auto-hide while the user drags. The fresh Timer lets a
					// later startPanelTimer schedule again.
					mPanelTimer.cancel();
					mPanelTimer = new Timer();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		_current = (TextView) findViewById(R.id.current);
		_duration = (TextView) findViewById(R.id.duration);
		_uriPath = (TextView) findViewById(R.id.uriparh);

		_PrevButton = (RepeatingImageButton) findViewById(R.id.prev);
		_PrevButton.setOnClickListener(mPrevListener);
		_PrevButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				// Shows the pressed image on down and restores it on up. Returning false leaves
				// the event unconsumed, so the click listener still fires.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					_PrevButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_PREV_PRESSED));
				else if (event.getAction() == MotionEvent.ACTION_UP)
					_PrevButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_PREV));
				return false;
			}
		});

		_PauseButton = (ImageButton) findViewById(R.id.pause);
		_PauseButton.requestFocus();
		_PauseButton.setOnClickListener(mPauseListener);
		_PauseButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN)
					setPauseButtonImagePressed();
				else if (event.getAction() == MotionEvent.ACTION_UP)
					setPauseButtonImage();
				// As with prev, the touch is not consumed, so mPauseListener still toggles
				// playback.
				return false;
			}
		});

		_NextButton = (RepeatingImageButton) findViewById(R.id.next);
		_NextButton.setOnClickListener(mNextListener);
		_NextButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN)
					_NextButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_NEXT_PRESSED));
				else if (event.getAction() == MotionEvent.ACTION_UP)
					_NextButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_NEXT));
				return false;
			}
		});

		_ShuffleButton = ((ImageButton) findViewById(R.id.shuffle));
		_ShuffleButton.setOnClickListener(mShuffleListener);
		_RepeatButton = ((ImageButton) findViewById(R.id.repeat));
		_RepeatButton.setOnClickListener(mRepeatListener);
		_panel = (LinearLayout) findViewById(R.id.vp_panel);
		// An empty click listener makes the panel clickable, so taps on it are taken by the panel
		// and do not fall through to what lies beneath.
		_panel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		_subtitle = (TextView) findViewById(R.id.subtitle);
		_GestureDrawer = (GestureDrawerView) findViewById(R.id.gesture);
		// Passes this activity to the gesture drawer as its callback for video gestures.
		_GestureDrawer.setupVideoListener(this);
	}

	private void initData() {

		// Ensures a queue exists, moves its cursor to the launching URI (index 0 if the URI is
		// absent), then restores the stored repeat and shuffle modes. moveToUri comes first, so a
		// regenerated shuffle order starts with that URI.
		if (sQueue == null)
			VQueueManager.oneshot(getIntent().getData());
		sQueue.moveToUri(getIntent().getData());
		sQueue.setRepeatMode(getApplicationContext(), MConfig.get(getApplicationContext(), MConfig.REPEAT_MODE_VIDEO, VQueue.REPEAT_NONE));
		sQueue.setShuffleMode(getApplicationContext(), MConfig.get(getApplicationContext(), MConfig.SHUFFLE_MODE_VIDEO, VQueue.SHUFFLE_NONE));
	}
	
	private void setupSubtitle() {

		_subtitle = (TextView) findViewById(R.id.subtitle);
		float size = -1;
		try {
			// A missing or unparsable size leaves -1, and only positive sizes are applied, so the
			// layout's size stays otherwise.
			size = Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("pref_subtitle_size_key", "-1"));
		} catch (NumberFormatException e) {

		}
		if (size > 0)
			_subtitle.setTextSize(size);
		// Integer.MIN_VALUE stands for "no color chosen" and leaves the layout's text color in
		// place.
		int color = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("pref_subtitle_color_key", Integer.MIN_VALUE);
		if (MConfig.isDebugFor(3))
			Log.v("Meridian", "Subtitle color set as " + color);
		if (color != Integer.MIN_VALUE) {
			_subtitle.setTextColor(color);
		}
	}

	/**
	 * Starts playing the queue's current video, falling back to the intent's
	 * video URI.
	 */
	private void playVideo() {

		// Rebuilds a one-item queue from the intent when there is no queue or it is empty, because
		// getCurrentUri throws on an empty list.
		if (sQueue == null)
			VQueueManager.oneshot(getIntent().getData());
		if (sQueue.getUriList().size() == 0)
			VQueueManager.oneshot(getIntent().getData());
		Uri uri = sQueue.getCurrentUri();

		if (uri == null) {
			uri = getIntent().getData();
			if (uri == null)
				return;
		}
		// Clears any in-memory resume position for the item about to load.
		mPausedAt = -1;
		_player.setVideoURI(uri);
		_player.start();
		Utils.muteNotification(getApplicationContext(), true);
		if (_uriPath != null && uri != null)
			_uriPath.setText(uri.getPath());
				
		/**
		 * Load subtitle
		 */
		String scheme = uri.getScheme();
		// Subtitles and resume-from-bookmark apply only to file URIs, since both work from a
		// filesystem path.
		if (scheme != null && scheme.equals("file")) {
			mSubtitleManager = new SubtitleManager(uri.getPath());
			if (mSubtitleManager.hasSubtitle)
				startSubtitleTimer();
			String lastFile = Resumer.getLastVideoPath("", getApplicationContext());
			// Reopening the file recorded as last played seeks to its bookmark once prepared, but
			// only inside the same window used when saving: above 0 and below duration − 7000. Any
			// other file becomes the new last file, and its paused-at value is reset to 0. prev
			// and next blank the last path first, so items reached through them take the else
			// branch.
			if (lastFile.equals(uri.getPath())) {
				try {
					_player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {

							mPausedAt = (int) Resumer.getVideoBookmark(getApplicationContext(), sQueue.getCurrentUri().getPath());
							if (MConfig.isDebugFor(3))
								Log.v("Meridian", "onResume(), mPausedAt set as " + mPausedAt);
							if (mPausedAt < _player.getDuration() - 7000 && mPausedAt > 0) {
								new SafeSeek(_player, mPausedAt);
							}
						}
					});

				} catch (NullPointerException npe) {
				}
			} else {
				Resumer.setLastVideo(uri.getPath(), getApplicationContext());
				Resumer.setVideoPausedAt(0L, getApplicationContext());
			}
		}
		
	}

	/**
	 * Applies the orientation preference and relaunches playback on Nexus One
	 * after the orientation is changed.
	 */
	private void decideOrientation() {

		int orientation = this.getRequestedOrientation();
		// The preference string maps 0 to landscape, 1 to portrait, 2 (the default) to sensor and
		// 3 to unspecified. A non-numeric value throws NumberFormatException here.
		switch (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_orientation_video_key", "2"))) {
			case 0:
				// Fixed orientations are requested, and the video replayed, only when not already
				// in effect. Sensor and unspecified are reapplied on every call.
				if (orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					fixNexusOneRotateIntoWhite();
				}
				break;
			case 1:
				if (orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					fixNexusOneRotateIntoWhite();
				}
				break;
			case 2:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				fixNexusOneRotateIntoWhite();
				break;
			case 3:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				fixNexusOneRotateIntoWhite();
			default:
				break;
		}
	}

	private void fixNexusOneRotateIntoWhite() {

		// Otherwise rotate screen failed to replay
		if (Utils.isNexusOne()) {
			playVideo();
		}
	}

	private void showPanel() {

		// Refreshes labels and buttons, then starts the 1 s progress ticks and schedules the
		// auto-hide 5 s later.
		setButtons();
		_duration.setText(Utils.MSecToHMMSS(_player.getDuration()));
		_uriPath.setText(sQueue.getSafeUri().getPath());
		_panel.setVisibility(View.VISIBLE);
		startProgressTimer();
		startPanelTimer();
	}

	private void hidePanel() {

		_panel.setVisibility(View.INVISIBLE);
		// Progress ticks only matter while the panel is visible, so they stop with it.
		stopProgressTimer();
	}

	/**
	 * Switch the display of the panel. If the panel is visible, it will be
	 * hidden. If the panel is not visible, it will be shown.
	 */
	@Override
	public void switchPanelDisplay() {

		if (_panel.getVisibility() == View.VISIBLE)
			hidePanel();
		else {
			showPanel();

			/*
			 * Video progress bar is not updated if pause() is called on video,
			 * so call immediately here.
			 */
			updateProgressTimer();
		}
	}

	private void startPanelTimer() {

		try {
			// Each call adds another one-shot hide task to the same timer. A schedule on a
			// cancelled timer throws and is ignored here.
			mPanelTimer.schedule(new TimerTask() {

				public void run() {

					mHandler.sendEmptyMessage(PANEL_TIMER_EVENT);
				}

			}, 5000);
		} catch (IllegalStateException ise) {

		}
	}

	public MeridianVideoView getVideoView() {

		return _player;
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

	}

	public void doPauseResume() {

		// A duration of zero or less means nothing playable is loaded, so the toggle does nothing.
		if (_player.getDuration() > 0) {
			if (_player.isPlaying())
				pause();
			else
				play();
			setPauseButtonImage();
		}
	}

	public void stop() {

		// The bookmark, stopPlayback and the unmute all sit inside one window check, above 0 and
		// below duration − 7000. A position outside it leaves the player as it is.
		if (_player != null && _player.getCurrentPosition() > 0 && _player.getCurrentPosition() < _player.getDuration() - 7000) {
	        Resumer.setVideoBookmark(this, sQueue.getCurrentUri().getPath(), _player.getCurrentPosition());
			
			_player.stopPlayback();
			Utils.muteNotification(getApplicationContext(), false);
		}
	}

	public void stop_and_back() {

		// Shows the exit message, saves the position through stop, then finishes the activity.
		showMessage(R.string.vp_message_exiting);
		stop();
		finish();
	}

	private void prev() {

		showMessage(getString(R.string.vp_message_prev));
		// Blanking the last-played path makes playVideo record the new item as last, instead of
		// resuming it from a bookmark.
		Resumer.setLastVideo("", getApplicationContext());
		if (sQueue == null)
			VQueueManager.oneshot(getIntent().getData());
		sQueue.prev();
		// Subtitles stop before playVideo, which starts them again only if the new file has a
		// .srt.
		stopSubtitleTimer();
		playVideo();
	}

	private void next() {

		Resumer.setLastVideo("", getApplicationContext());
		if (sQueue == null)
			VQueueManager.oneshot(getIntent().getData());
		// A null from the queue means the end was reached with repeat off. The player then exits
		// or just stops, depending on the exit-on-end preference.
		if (sQueue.next() == null) {
			if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("pref_exit_on_end_key", false))
				stop_and_back();
			else
				stop();
		} else {
			showMessage(getString(R.string.vp_message_next));
			stopSubtitleTimer();
			playVideo();
		}
	}

	public void deletePlaying() {

		_player.stopPlayback();
		Utils.muteNotification(getApplicationContext(), false);
		// Only file URIs are deleted from storage. The browser flag is raised either way before
		// the activity finishes.
		if (sQueue.getCurrentUri().getScheme().equals("file")) {
			File f = new File(sQueue.getCurrentUri().getPath());
			Utils.deleteFile(getApplicationContext(), f.getPath());
		}
		BrowserActivity.sFlagRerender = true;
		finish();
	}

	public void seek_to_begin() {

		if (_player.getDuration() > 0) {
			// Within the first 5 s this steps back an item instead. At 3000 ms it calls prev; at
			// 20000 ms it restarts at 0.
			if (_player.getCurrentPosition() < 5000)
				prev();
			else {
				showMessage(R.string.vp_message_reset);
				_player.seekTo(0);
			}
		}
	}

	public void switchMute(Context c) {

		AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		// mIsMute mirrors the last mute request made here. onPrepareOptionsMenu reads it for the
		// menu item.
		if (mIsMute) {
			showMessage(R.string.vp_message_mute_off);
			am.setStreamMute(AudioManager.STREAM_MUSIC, false);
			mIsMute = false;
		} else {
			showMessage(R.string.vp_message_mute_on);
			am.setStreamMute(AudioManager.STREAM_MUSIC, true);
			mIsMute = true;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		if (_player != null) {
			// onCreate reads currentPosition back from this bundle.
			outState.putInt("currentPosition", _player.getCurrentPosition());
			outState.putBoolean("isPlaying", _player.isPlaying());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// Activity-level touches go through the same gesture listener as the video view, with
		// _player as the target view.
		return mGestureListener.onTouch(_player, ev);
	}

	@Override
	public void onGestureCancel() {

	}

	@Override
	public void onGestureHold() {

		showMessage(R.string.gesture_hold);
	}

	@Override
	public void onGestureDone(String gest) {

		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_use_gestures_video_key", true)) {
			// The gesture name picks a preference key whose value is one of the VG_ command codes.
			// A non-numeric value throws NumberFormatException.
			int command = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("pref_gesture_setting_video_" + gest + "_key", "0"));
			boolean vibrate = true;
			switch (command) {
				case VG_PLAYPAUSE:
					doPauseResume();
					break;
				case VG_PREV:
					prev();
					break;
				case VG_NEXT:
					next();
					break;
				case VG_EXIT:
					stop_and_back();
					break;
				case VG_SEEK_TO_BEGIN:
					seek_to_begin();
					break;
				case VG_SHOW_PANEL:
					vibrate = false;
					this.switchPanelDisplay();
					break;
				case VG_MUTE:
					switchMute(this);
					break;
				case VG_PORTRAIT:
					PreferenceManager.getDefaultSharedPreferences(this).edit().putString("pref_orientation_video_key", "1").commit();
					showMessage(R.string.patriot);
					decideOrientation();
					break;
				case VG_LANDSCAPE:
					PreferenceManager.getDefaultSharedPreferences(this).edit().putString("pref_orientation_video_key", "0").commit();
					showMessage(R.string.landscape);
					decideOrientation();
					break;
				case VG_SETTING:
					Intent intent = new Intent();
					intent.setClass(this, SettingsActivity.class);
					startActivity(intent);
					break;
			}
			// Gesture names starting with S also switch playback on after the mapped command, and
			// the play message replaces any other.
			if (gest.startsWith("S")) {
				hideMessage();
				showMessage(R.string.vp_message_play);
				if (!_player.isPlaying()) {
					play();
				}
			}
			// Every command vibrates except showing or hiding the panel.
			if (vibrate)
				Utils.vibrate(getApplicationContext());
		}
	}

	@Override
	public void holdshift(float dX) {

		Window w = getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		// A screenBrightness of -1 means no override, so the first adjustment lands on the 0.01
		// floor: -1 + 0.2 = -0.8 is clamped to 0.01. Otherwise the value stays in [0.01, 1]; for
		// example, 0.95 + 0.1 becomes 1.
		lp.screenBrightness += dX;
		if (lp.screenBrightness < 0.01)
			lp.screenBrightness = 0.01f;
		else if (lp.screenBrightness > 1)
			lp.screenBrightness = 1;
		w.setAttributes(lp);
	}

	public void startSubtitleTimer() {

		if (mSubtitleManager != null && mSubtitleManager.hasSubtitle) {
			try {
				// Cancels and replaces the subtitle timer, so repeated calls keep a single 700 ms
				// poll that starts at once.
				mSubtitleTimer.cancel();
				mSubtitleTimer = new Timer();
				mSubtitleTimer.schedule(new TimerTask() {

					public void run() {

						mHandler.sendEmptyMessage(SUBTITLE_TIMER_EVENT);
					}

				}, 0, 700);
			} catch (IllegalStateException ise) {

			}
		}
	}

	public void stopSubtitleTimer() {

		try {
			// Clears the shown cue so no stale text stays on screen after stopping.
			_subtitle.setText("");
			mSubtitleTimer.cancel();
		} catch (IllegalStateException ise) {

		}
	}

	public void updateSubtitleTimer() {

		try {
			// Cues update only while playing. Any exception from the lookup, such as one from an
			// empty cue list, clears the text and stops polling.
			if (_player != null && _player.isPlaying())
				_subtitle.setText(mSubtitleManager.getText(_player.getCurrentPosition()));
		} catch (Exception e) {
			_subtitle.setText("");
			stopSubtitleTimer();
		}
	}

	private void showMessage(int resId) {

		showMessage(getString(resId));
	}

	private void showMessage(String message) {

		// The popup view is looked up on each call instead of being kept in a field.
		TextView _message = (TextView) findViewById(R.id.popup_message);
		_message.setText(message);
		_message.setVisibility(View.VISIBLE);
		startMessageTimer();
	}

	private void showLastingMessage(String message) {

		// Like showMessage but without starting the dismiss timer, so the text stays until
		// hideMessage runs.
		TextView _message = (TextView) findViewById(R.id.popup_message);
		_message.setText(message);
		_message.setVisibility(View.VISIBLE);
	}

	private void hideMessage() {

		TextView _message = (TextView) findViewById(R.id.popup_message);
		if (_message != null) {
			_message.setText("");
			_message.setVisibility(View.GONE);
		}
	}

	/**
	 * Start message timer.
	 */
	public void startMessageTimer() {

		try {
			// The task runs at once and then every second. Its first run only arms it; its second,
			// about 1 s later, calls updateMessageTimer. Repeated calls add tasks to the same
			// timer, and the first one to reach its second run cancels them all.
			mMessageTimer.schedule(new DismissTimeTask(), 0, 1000);
		} catch (IllegalStateException ise) {

		}
	}

	/**
	 * Update message timer.
	 */
	public void updateMessageTimer() {

		try {
			// A new Timer replaces the cancelled one so later schedule calls work. The hide is
			// posted so it runs on the UI thread.
			mMessageTimer.cancel();
			mMessageTimer = new Timer();
			mHandler.sendEmptyMessage(MESSAGE_TIMER_EVENT);
		} catch (IllegalStateException ise) {

		}
	}

	public void startProgressTimer() {

		try {
			mProgressTimer.cancel();
			mProgressTimer = new Timer();
			// Ticks every second from time 0 but posts an update only while the player is playing.
			mProgressTimer.schedule(new TimerTask() {

				public void run() {

					if (_player.isPlaying())
						mHandler.sendEmptyMessage(PROGRESS_TIMER_EVENT);
				}

			}, 0, 1000);
		} catch (IllegalStateException ise) {

		}
	}

	public void stopProgressTimer() {

		try {
			mProgressTimer.cancel();
		} catch (IllegalStateException ise) {

		}
	}

	public void updateProgressTimer() {

		_current.setText(Utils.MSecToHMMSS(_player.getCurrentPosition()));
		_duration.setText(Utils.MSecToHMMSS(_player.getDuration()));
		// Dividing by (double) 1 makes the ratio floating point before it is scaled to the 0–10000
		// bar: 30000 of 120000 ms gives 0.25 × 10000 = 2500.
		_slider.setProgress((int) (_player.getCurrentPosition() / (double) 1 / _player.getDuration() * 10000));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_videoplay, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.menu_preference:
				Intent intent = new Intent();
				intent.setClass(this, SettingsActivity.class);
				startActivity(intent);
				return true;
			case R.id.menu_play_pause:
				doPauseResume();
				return true;
			case R.id.menu_mute:
				switchMute(this);
				return true;
			case R.id.menu_seekbar:
				this.switchPanelDisplay();
				return true;
			case R.id.menu_delete:
				// Deleting needs a confirmation; only the positive button calls deletePlaying, and
				// the negative one just closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.confirm_delete);
				builder.setTitle(R.string.delete);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						deletePlaying();
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				builder.show();
				return true;
		}
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Icons and titles follow the current state each time the menu opens, so they never need
		// updating elsewhere.
		menu.findItem(R.id.menu_mute).setIcon(mIsMute ? R.drawable.menu_mute_off : R.drawable.menu_mute_on);
		menu.findItem(R.id.menu_mute).setTitle(mIsMute ? "Mute OFF" : "Mute ON");
		menu.findItem(R.id.menu_play_pause).setIcon(_player.isPlaying() ? R.drawable.menu_pause : R.drawable.menu_play);
		menu.findItem(R.id.menu_play_pause).setTitle(_player.isPlaying() ? "Pause" : "Play");
		return true;
	}

	public void play() {

		// Starting also mutes notifications and restarts subtitle polling. pause undoes both.
		if (!_player.isPlaying()) {
			showMessage(R.string.vp_message_play);
			_player.start();
			Utils.muteNotification(getApplicationContext(), true);
			startSubtitleTimer();
		}
	}

	public void pause() {
		if (_player.isPlaying()) {
			showMessage(R.string.vp_message_paused);
			_player.pause();
			// Bookmarks the exact pause position, with no 7 s end window here.
			Resumer.setVideoBookmark(this, sQueue.getCurrentUri().getPath(), _player.getCurrentPosition());
			stopSubtitleTimer();
			Utils.muteNotification(getApplicationContext(), false);
		}
	}

	@Override
	public void shift(int base, int shift) {

		int pos = _player.getCurrentPosition();
		// The target is the current position plus shift, and the message shows the offset from
		// base. With base 60000, current 60000 and shift −5000, the target is 55000 and the offset
		// −5000, so no "+" is added.
		String sign = pos + shift - base < 0 ? "" : "+";
		showLastingMessage(getString(R.string.vp_message_seekto) + " " + Utils.MSecToHMMSS(pos + shift) + " (" + sign + Utils.MSecToMMSS(pos + shift - base) + ")");
		_player.seekTo(pos + shift);
	}

	@Override
	public int getCurrentPosition() {

		return _player.getCurrentPosition();
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {

		// With any repeat mode on, an error shows a toast and exits instead of going on. The
		// method then always returns false.
		if (sQueue.getRepeatMode() != VQueue.REPEAT_NONE) {
			Utils.showToast(getApplicationContext(), R.string.error_video);
			stop_and_back();
		}
		switch (what) {
			default:
				return false;
		}
	}

	private void toggleShuffle() {

		int shuffle = sQueue.getShuffleMode();
		// Turning shuffle on converts repeat-current to repeat-all, and cycleRepeat turns shuffle
		// off when it enters repeat-current. These two toggles therefore never leave shuffle and
		// repeat-current on together.
		if (shuffle == VQueue.SHUFFLE_NONE) {
			sQueue.setShuffleMode(getApplicationContext(), VQueue.SHUFFLE_NORMAL);
			if (sQueue.getRepeatMode() == VQueue.REPEAT_CURRENT) {
				sQueue.setRepeatMode(getApplicationContext(), VQueue.REPEAT_ALL);
				setRepeatButtonImage();
			}
			Utils.showToast(getApplicationContext(), getString(R.string.shuffle_on_notify));
		} else if (shuffle == VQueue.SHUFFLE_NORMAL) {
			sQueue.setShuffleMode(getApplicationContext(), VQueue.SHUFFLE_NONE);
			Utils.showToast(getApplicationContext(), getString(R.string.shuffle_off_notify));
		} else {
			Log.e("MeridianPlayer StandardMusicPlayActivity", "Invalid shuffle mode: " + shuffle);
		}
		setShuffleButtonImage();
	}

	private void cycleRepeat() {

		int mode = sQueue.getRepeatMode();
		// Cycles none → all → current → none. Each step is stored through setRepeatMode.
		if (mode == VQueue.REPEAT_NONE) {
			sQueue.setRepeatMode(getApplicationContext(), VQueue.REPEAT_ALL);
			Utils.showToast(getApplicationContext(), getString(R.string.repeat_all_notify));
		} else if (mode == VQueue.REPEAT_ALL) {
			sQueue.setRepeatMode(getApplicationContext(), VQueue.REPEAT_CURRENT);
			if (sQueue.getShuffleMode() != VQueue.SHUFFLE_NONE) {
				sQueue.setShuffleMode(getApplicationContext(), VQueue.SHUFFLE_NONE);
				setShuffleButtonImage();
			}
			Utils.showToast(getApplicationContext(), getString(R.string.repeat_one_notify));
		} else {
			sQueue.setRepeatMode(getApplicationContext(), VQueue.REPEAT_NONE);
			Utils.showToast(getApplicationContext(), getString(R.string.repeat_none_notify));
		}
		setRepeatButtonImage();
	}

	private void setButtons() {

		// Makes the mode buttons visible and resets every control image from the current theme and
		// state.
		_RepeatButton.setVisibility(View.VISIBLE);
		_ShuffleButton.setVisibility(View.VISIBLE);
		setRepeatButtonImage();
		setShuffleButtonImage();
		setPauseButtonImage();
		_PrevButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_PREV));
		_NextButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_NEXT));
	}

	private void setRepeatButtonImage() {

		// Ensures a queue exists, because this can run before initData has made one.
		if (sQueue == null)
			VQueueManager.oneshot(getIntent().getData());
		switch (sQueue.getRepeatMode()) {
			case VQueue.REPEAT_ALL:
				_RepeatButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_REPEAT_ALL));
				break;
			case VQueue.REPEAT_CURRENT:
				_RepeatButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_REPEAT_SINGLE));
				break;
			default:
				_RepeatButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_REPEAT_OFF));
				break;
		}
	}

	private void setShuffleButtonImage() {

		if (sQueue == null)
			VQueueManager.oneshot(getIntent().getData());
		switch (sQueue.getShuffleMode()) {
			case VQueue.SHUFFLE_NONE:
				_ShuffleButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_SHUFFLE_OFF));
				break;
			default:
				_ShuffleButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_SHUFFLE_ON));
				break;
		}
	}

	private void setPauseButtonImage() {

		if (_player.isPlaying())
			_PauseButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_PAUSE));
		else
			_PauseButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_PLAY));
	}

	private void setPauseButtonImagePressed() {

		// Inverted compared with setPauseButtonImage: while pressed, the button shows the state a
		// click will switch to.
		if (!_player.isPlaying())
			_PauseButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_PAUSE_PRESSED));
		else
			_PauseButton.setImageResource(mThemeManager.getButtonResId(ThemeManager.INDEX_PLAY_PRESSED));
	}

	@Override
	public Context getContext() {

		return this;
	}

	/**
	 * Its first run only sets cnt, so the hide happens on the second run, one period later.
	 */
	class DismissTimeTask extends TimerTask {

		int cnt = 0;

		@Override
		public void run() {

			if (cnt == 0)
				cnt = 1;
			else
				updateMessageTimer();
		}
	}
	
	/**
	 * Polls every 50 ms on its own timer thread. A tick that finds the view playing seeks and
	 * cancels; a tick that finds it stopped starts it and seeks, then keeps polling, so the seek
	 * is applied again once playback runs. A negative target does nothing, and a scheduling
	 * failure hides the resuming message.
	 */
	class SafeSeek {
	
		Timer timer = new Timer();
		
		SafeSeek(final MeridianVideoView v, final int seekTo) {
			if(seekTo >= 0) {
				try {
					showMessage(R.string.vp_message_resuming);
					timer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							if(v.isPlaying()) {
								v.seekTo(seekTo);
								timer.cancel();
							}
							else {
								v.start();
								Utils.muteNotification(getApplicationContext(), true);
								v.seekTo(seekTo);
							}	
						}
					}, 0, 50);			
				} catch(IllegalStateException ise) {
					hideMessage();		
				}
			}
		}
	}

	/**
	 * Static access point for replacing or inspecting the shared sQueue.
	 */
	public static class VQueueManager {

		public static boolean exists() {

			return sQueue != null;
		}

		public static void set(Context ctx, String name, List<Uri> list) {

			sQueue = new VQueue(name, list);
		}

		public static void set(Context ctx, String name, Uri[] list) {

			sQueue = new VQueue(name, list);
		}

		/**
		 * Replaces any existing queue with a single-item queue holding uri.
		 */
		public static void oneshot(Uri uri) {

			sQueue = new VQueue("", new Uri[] { uri });
		}

		public static String getName() {

			return sQueue.getListName();
		}
	}

	/**
	 * Loads cues from a .srt file beside the video into a list that getText searches by position.
	 * hasSubtitle tells callers whether loading finished.
	 */
	private class SubtitleManager {

		ArrayList<Subtitle> mSubtitles;
		String mSubtitlePath;
		boolean hasSubtitle = false;

		public SubtitleManager(String videopath) {

			if (videopath != null) {
				// Swaps the extension for .srt: /sdcard/a.mp4 gives /sdcard/a.srt. A path with no
				// dot, or a dot only at index 0, loads nothing.
				int dot = videopath.lastIndexOf('.');
				if (dot > 0) {
					mSubtitlePath = videopath.substring(0, dot) + ".srt";
				} else {
					return;
				}
				File srtfile = new File(mSubtitlePath);
				if (!srtfile.exists()) {
					return;
				} else {
					try {
						// When this preference is false, the subtitle view gets an opaque black
						// background.
						if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("pref_subtitle_background_key", true)) {
							_subtitle.setBackgroundColor(Color.argb(255, 0, 0, 0));
						}
						int start;
						int end;
						mSubtitles = new ArrayList<Subtitle>();
						BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(mSubtitlePath), "UTF-8"), 8192);
						String line = in.readLine();
						String text = null;
						while (line != null) {
							if (line.contains("-->")) {
								try {
									// Fixed offsets read "00:01:02,500 --> 00:01:05,250" as start
									// 60000 + 2000 + 500 = 62500 and end 65250. A '-' at index 11
									// means one-digit milliseconds, so each later offset moves
									// left by 2. A line that fails to parse is skipped.
									int leftshift = line.charAt(11) == '-' ? 2 : 0;
									start = Integer.parseInt(line.substring(0, 2)) * 3600000 + Integer.parseInt(line.substring(3, 5)) * 60000 + Integer.parseInt(line.substring(6, 8)) * 1000
											+ Integer.parseInt(line.substring(9, 12 - leftshift));
									end = Integer.parseInt(line.substring(17 - leftshift, 19 - leftshift)) * 3600000 + Integer.parseInt(line.substring(20 - leftshift, 22 - leftshift)) * 60000
											+ Integer.parseInt(line.substring(23 - leftshift, 25 - leftshift)) * 1000 + Integer.parseInt(line.substring(26 - leftshift));
								} catch (StringIndexOutOfBoundsException sioobe) {
									line = in.readLine();
									continue;
								} catch (NumberFormatException nfe) {
									line = in.readLine();
									continue;
								}
								// Cue text is every following line up to a blank line or the end
								// of the file, each line ending with "\n".
								StringBuilder b = new StringBuilder();
								line = in.readLine();
								while (true) {
									if (line.length() <= 0)
										break;
									b.append(line + "\n");
									line = in.readLine();
									if (line == null)
										break;
								}
								text = b.toString();
								mSubtitles.add(new Subtitle(start, end, text));
							}
							// The inner loop may already have hit the end of the file. Otherwise
							// readLine here steps past the blank separator or a non-timing line.
							if (line == null)
								break;
							line = in.readLine();
						}
						in.close();
						// Set only after the whole file is read, so any exception above leaves it
						// false.
						hasSubtitle = true;
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		}

		/**
		 * Finds the subtitle text at the given position by binary search.
		 */
		public String getText(int pos) {

			// A binary search that assumes cues sorted by start time and not overlapping. For cues
			// 0–1000, 2000–3000 and 4000–5000: pos 2500 hits the middle cue, while pos 1500
			// narrows to index 0, fails the check below and returns "".
			int left = 0, right = mSubtitles.size() - 1;
			while (true) {
				if (left == right)
					break;
				int cursor = (left + right) / 2;
				Subtitle sub = mSubtitles.get(cursor);
				if (sub.startTime <= pos && sub.endTime >= pos)
					return sub.text;
				else if (sub.startTime > pos) {
					right = cursor - 1;
					// Clamping keeps left and right equal rather than crossed, which ends the
					// loop.
					if (right < left)
						right = left;
				} else if (sub.endTime < pos) {
					left = cursor + 1;
					if (left > right)
						left = right;
				}
			}

			// The loop ends with left equal to right. This last candidate is returned only if it
			// covers pos.
			Subtitle sub = mSubtitles.get(left);
			if (sub.startTime <= pos && sub.endTime >= pos) {
				return sub.text;
			} else {
				return "";
			}
		}

		private class Subtitle {

			int startTime;
			int endTime;
			String text;

			Subtitle(int start, int end, String text) {

				this.startTime = start;
				this.endTime = end;
				this.text = text;
			}
		}

	}

	/**
	 * A cursor (mCurrent) over a list of URIs, with repeat and shuffle modes. In shuffle mode,
	 * navigation follows positions in mShuffleOrder, which holds list indices.
	 */
	public static class VQueue {

		public static final int NEXT = 0;
		public static final int PREV = 1;
		public static final int FIRST = 2;
		public static final int LAST = 3;

		public static final int REPEAT_NONE = 0;
		public static final int REPEAT_ALL = 1;
		public static final int REPEAT_CURRENT = 2;

		public static final int SHUFFLE_NONE = 0;
		public static final int SHUFFLE_NORMAL = 1;

		private String mListName;
		private int mCurrent = 0;
		private List<Uri> mUriList;

		private int mRepeatMode = REPEAT_NONE;
		private int mShuffleMode = SHUFFLE_NONE;
		private ArrayList<Integer> mShuffleOrder;

		public VQueue(String listname, List<Uri> urilist) {

			mListName = listname;
			// Keeps the caller's list itself, so later changes to it show here. The array
			// constructor copies into a new list.
			mUriList = urilist;
		}

		public VQueue(String listname, Uri[] urilist) {

			mListName = listname;
			mUriList = new ArrayList<Uri>();
			for (Uri uri : urilist) {
				mUriList.add(uri);
			}
		}

		public void moveToUri(Uri uri) {

			// A URI that is not in the list puts the cursor on the first item, the one getSafeUri
			// serves.
			mCurrent = Math.max(0, mUriList.indexOf(uri));
		}

		public Uri getCurrentUri() {

			return getSafeUri();
		}

		public Uri next() {

			Uri uri = null;
			// Repeat-current returns the same item and resets an out-of-range cursor to 0. At the
			// last item, repeat-all wraps to the first and repeat-none returns null without
			// moving.
			if (mRepeatMode == REPEAT_CURRENT) {
				if (mCurrent >= mUriList.size())
					mCurrent = 0;
				uri = mUriList.get(mCurrent);
			} else if (isCursorAt(LAST)) {
				switch (mRepeatMode) {
					case REPEAT_ALL:
						mCurrent = getIndex(FIRST);
						uri = mUriList.get(mCurrent);
						break;
					case REPEAT_NONE:
					default:
						break;
				}
			} else {
				mCurrent = getIndex(NEXT);
				uri = getSafeUri();
			}
			return uri;
		}

		public Uri prev() {

			Uri uri = null;
			// At the first item, repeat-current stays put. Every other mode, repeat-none included,
			// wraps to the last.
			if (isCursorAt(FIRST)) {
				switch (mRepeatMode) {
					case REPEAT_CURRENT:
						uri = mUriList.get(mCurrent);
						break;
					case REPEAT_ALL:
					default:
						mCurrent = getIndex(LAST);
						uri = mUriList.get(mCurrent);
						break;
				}
			} else {
				mCurrent = getIndex(PREV);
				uri = getSafeUri();
			}
			return uri;
		}

		private Uri getSafeUri() {

			// Clamps the cursor. A negative index yields the first item, and an index past the end
			// yields the last. An empty list throws.
			return mCurrent >= 0 && mCurrent < mUriList.size() ? mUriList.get(mCurrent) : mCurrent < 0 ? mUriList.get(0) : mUriList.get(mUriList.size() - 1);
		}

		private int getIndex(int where) {

			// Shuffle mode steps through mShuffleOrder, so it relies on generateShuffleList having
			// run. Plain mode uses list indices. An unknown mode or direction gives -1.
			switch (mShuffleMode) {
				case SHUFFLE_NORMAL:
					switch (where) {
						case NEXT:
							// For order [2, 0, 3, 1] with the cursor on 0, its position is 1, so
							// NEXT gives 3 and PREV gives 2.
							return mShuffleOrder.get(mShuffleOrder.indexOf(mCurrent) + 1);
						case PREV:
							return mShuffleOrder.get(mShuffleOrder.indexOf(mCurrent) - 1);
						case FIRST:
							return mShuffleOrder.get(0);
						case LAST:
							return mShuffleOrder.get(mShuffleOrder.size() - 1);
						default:
							return -1;
					}
				case SHUFFLE_NONE:
					switch (where) {
						case NEXT:
							return mCurrent + 1;
						case PREV:
							return mCurrent - 1;
						case FIRST:
							return 0;
						case LAST:
							return mUriList.size() - 1;
						default:
							return -1;
					}
				default:
					return -1;
			}
		}

		public boolean isCursorAt(int where) {

			switch (where) {
				case LAST:
					switch (mShuffleMode) {
						case SHUFFLE_NORMAL:
							// In shuffle mode, "first" and "last" refer to positions in the
							// shuffle order, not to list indices.
							return (mShuffleOrder.indexOf(mCurrent) >= mUriList.size() - 1);
						case SHUFFLE_NONE:
							return (mCurrent >= mUriList.size() - 1);
						default:
							return false;
					}
				case FIRST:
					switch (mShuffleMode) {
						case SHUFFLE_NORMAL:
							return mShuffleOrder.indexOf(mCurrent) <= 0;
						case SHUFFLE_NONE:
							return mCurrent <= 0;
						default:
							return false;
					}
				case NEXT:
				case PREV:
				default:
					return false;
			}
		}

		private void generateShuffleList() {

			// Shuffles the indices, then swaps the current index to the front so play goes on from
			// the current item. For size 4, current 2 and a shuffle of [3, 0, 2, 1], the result is
			// [2, 0, 3, 1].
			mShuffleOrder = new ArrayList<Integer>(mUriList.size());
			if (mUriList.size() > 0) {
				for (int i = 0; i < mUriList.size(); i++)
					mShuffleOrder.add(i);
				Collections.shuffle(mShuffleOrder);
				if (mCurrent >= 0) {
					int index = mShuffleOrder.indexOf(mCurrent);
					int temp = mShuffleOrder.get(0);
					mShuffleOrder.set(0, mCurrent);
					mShuffleOrder.set(index, temp);
				}
			}
		}

		public String getListName() {

			return mListName;
		}

		public int getRepeatMode() {

			return mRepeatMode;
		}

		public void setRepeatMode(Context ctx, int repeatMode) {

			mRepeatMode = repeatMode;
			// Each change is also persisted through MConfig, which initData reads on the next
			// launch.
			MConfig.update(ctx, MConfig.REPEAT_MODE_VIDEO, repeatMode);
		}

		public int getShuffleMode() {

			return mShuffleMode;
		}

		public List<Uri> getUriList() {

			return mUriList;
		}

		public void setShuffleMode(Context ctx, int shuffleMode) {

			mShuffleMode = shuffleMode;
			// Every switch to shuffle builds a fresh order starting at the current item.
			if (shuffleMode == SHUFFLE_NORMAL) {
				generateShuffleList();
			}
			MConfig.update(ctx, MConfig.SHUFFLE_MODE_VIDEO, shuffleMode);
		}

		public Uri[] getPlaylistArray() {

			// Copies the list into a new array sized to it.
			Uri[] ret = new Uri[mUriList.size()];
			mUriList.toArray(ret);
			return ret;
		}
	}
	
}
