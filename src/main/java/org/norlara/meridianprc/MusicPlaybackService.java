/*
 * Runs a background Android service that plays audio files from a shared queue, sending each file
 * to either the platform MediaPlayer or the Andless player thread through the inner MultiPlayer.
 * Commands arrive through the bound IMusicPlaybackService stub, through start intents dispatched
 * in handleServiceStart, and through broadcasts and phone-state callbacks that are turned into
 * Handler messages. Playback state lives in the static sPlayer and sQueue plus the instance fields
 * mFileToPlay and mTag. A data source must be set through open or openCurrent before play can
 * start, and next and prev move the queue cursor before reopening. State changes go out through
 * notifyChange, and the service stops itself after an idle delay when nothing is playing, bound or
 * pending.
 */
package org.norlara.meridianprc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.taltalix.ro.taglib.AudioTagCursor;
import org.taltalix.ro.taglib.AudioTagManager;
import org.taltalix.romulus.meridian.plugin.andless.AndlessInterface;
import org.taltalix.romulus.meridian.plugin.andless.AndlessPlayingThread;
import org.norlara.meridianprc.core.AllSongsMQueue;
import org.norlara.meridianprc.core.CueMQueue;
import org.norlara.meridianprc.core.EqualizerManager;
import org.norlara.meridianprc.core.FileListMQueue;
import org.norlara.meridianprc.core.MQueue;
import org.norlara.meridianprc.core.Resumer;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.database.MConfig;
import org.norlara.meridianprc.external.AnalyticsManager;
import org.norlara.meridianprc.musicactv.StandardMusicPlayActivity;
import org.norlara.meridianprc.widget.WidgetProvider1x2;
import org.norlara.meridianprc.widget.WidgetProvider1x4;
import org.norlara.meridianprc.widget.WidgetProvider2x4;
import org.norlara.meridianprc.widget.WidgetProvider3x4;
import org.norlara.meridianprc.widget.WidgetProvider4x3;
import org.norlara.meridianprc.widget.WidgetProvider4x4;

/**
 * The player and queue are static, so staticIsPlaying and other classes can read them without a
 * service instance, while tag data, the current path and the flags below belong to the running
 * instance.
 */
public class MusicPlaybackService extends Service {
	/**
	 * Start-intent actions dispatched by handleServiceStart; ACTION_PAUSE is also registered with
	 * mReceiver, so it works as a plain broadcast too.
	 */
	public static final String ACTION_START = "org.norlara.meridianprc.musicservicecommand.start";
	public static final String ACTION_PAUSE = "org.norlara.meridianprc.musicservicecommand.pause";
	public static final String ACTION_STOP = "org.norlara.meridianprc.musicservicecommand.stop";
	
	public static final String ASYNC_OPEN_COMPLETE = "org.norlara.meridianprc.asyncopencomplete";

	/**
	 * Actions passed to notifyChange; each broadcast carries artist, album and track extras and a
	 * status of 1 while playing or 0 otherwise.
	 */
	public static final String PLAYSTATE_CHANGED = "org.norlara.meridianprc.playstatechanged";
	public static final String META_CHANGED = "org.norlara.meridianprc.metachanged";
	public static final String QUEUE_CHANGED = "org.norlara.meridianprc.queuechanged";

	/**
	 * Sent when next runs past the queue end or gives up after too many missing files, and when a
	 * track ends with mOneShot set.
	 */
	public static final String PLAYBACK_COMPLETE = "org.norlara.meridianprc.playbackcomplete";

	/**
	 * A widget update intent carries EXTRA_APPWIDGET_IDS plus a "customInfo" extra that names the
	 * provider class to refresh.
	 */
	public static final String ACTION_WIDGET_UPDATE = "org.norlara.meridianprc.musicservicecommand.widgetupdate";
	
	public static final String ACTION_PLAY_PAUSE = "org.norlara.meridianprc.musicservicecommand.play_pause";
	public static final String ACTION_NEXT = "org.norlara.meridianprc.musicservicecommand.next";
	public static final String ACTION_NEXT_AND_START = "org.norlara.meridianprc.musicservicecommand.nextandstart";
	public static final String ACTION_PREVIOUS = "org.norlara.meridianprc.musicservicecommand.previous";
	public static final String ACTION_FASTFORWARD = "org.norlara.meridianprc.musicservicecommand.fastforward";
	public static final String ACTION_REWIND = "org.norlara.meridianprc.musicservicecommand.rewind";
	public static final String ACTION_SWITCH_SHUFFLE = "org.norlara.meridianprc.musicservicecommand.switchshuffle";
	public static final String ACTION_CYCLE_REPEAT = "org.norlara.meridianprc.musicservicecommand.cyclerepeat";
	

	/**
	 * Message codes only need to be distinct within the handler that reads them; PHONE_CHANGED
	 * goes to mPhoneHandler, the others to mMediaplayerHandler.
	 */
	private static final int TRACK_ENDED = 6;
	private static final int RELEASE_WAKELOCK = 2;
	private static final int FADEIN = 4;
	/**
	 * Milliseconds the service waits while idle before mDelayedStopHandler tries to stop it.
	 */
	private static final int IDLE_DELAY = 60000; // 60 seconds
	private static final int PHONE_CHANGED = 1;
	/**
	 * Notification id shared by the foreground status notification and the cancel calls in
	 * onCreate and stopForegroundCompat.
	 */
	public static final int PLAYBACKSERVICE_STATUS = 2705;
	private static final int HANDLE_META_CHANGED = 5;
	private static final int SERVER_DIED = 3;
	
	private int mMediaMountedCount = 0;
	/**
	 * Counts consecutive failed opens in open(); it is reset to 0 on a good open and limits
	 * automatic skipping to ten tries.
	 */
	private int mOpenFailedCounter = 0;
	/**
	 * Latest start id; stopSelf(mServiceStartId) stops the service only if no newer start request
	 * has arrived since.
	 */
	private int mServiceStartId = -1;
	/**
	 * True while a client is bound; it blocks the idle stop in mDelayedStopHandler.
	 */
	private boolean mServiceInUse = false;
	private boolean mResumeAfterCall = false;
	/**
	 * Set by play and cleared by stop and pause; after a media server crash it decides between
	 * moving on with next(true) and just reopening the current file.
	 */
	private boolean mWasPlaying = false;
	/**
	 * Set by next, prev and MultiPlayer.seek so the following play() skips restoring the saved
	 * pause position once.
	 */
	private boolean mSeeked = false;

	/**
	 * Written by PhoneListener on the telephony callback and read later by mPhoneHandler.
	 */
	public static int sPhoneState;

	/**
	 * Tag cursor for the current file; it is closed before each reopen, and every getter falls
	 * back to "" or -1 while it is null.
	 */
	private AudioTagCursor mTag;
	private AudioManager mAudioManager;
	private PowerManager.WakeLock mWakeLock;
	private NotificationManager mNM;
	private PhoneStateListener mPhoneStateListener;
	private ComponentName mMediaButtonIntentReceiver;

	private static MultiPlayer sPlayer;
	public static MQueue sQueue;
	/**
	 * Path of the current file; it stays null until the first open and makes play and safePlay
	 * fall back to the last stored path.
	 */
	private String mFileToPlay;
	/**
	 * When true, TRACK_ENDED announces PLAYBACK_COMPLETE instead of advancing the queue.
	 */
	private boolean mOneShot;

	/**
	 * Widget provider singletons; notifyChange refreshes all six on every state change.
	 */
	private WidgetProvider1x4 mWidgetProvider1x4 = WidgetProvider1x4.getInstance();
	private WidgetProvider2x4 mWidgetProvider2x4 = WidgetProvider2x4.getInstance();
	private WidgetProvider4x3 mWidgetProvider4x3 = WidgetProvider4x3.getInstance();
	private WidgetProvider4x4 mWidgetProvider4x4 = WidgetProvider4x4.getInstance();
	private WidgetProvider1x2 mWidgetProvider1x2 = WidgetProvider1x2.getInstance();
	private WidgetProvider3x4 mWidgetProvider3x4 = WidgetProvider3x4.getInstance();	

	/**
	 * Pauses when a call rings or is answered and resumes with a fade-in when the line goes idle
	 * again.
	 */
	private Handler mPhoneHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PHONE_CHANGED:
				if (sPhoneState == TelephonyManager.CALL_STATE_RINGING) {
					// The OR keeps the flag set across ringing then off-hook: at off-hook the
					// player is already paused, so isPlaying() alone would clear it and lose the
					// resume.
					mResumeAfterCall = isPlaying() || mResumeAfterCall;
					pause();
				} else if (sPhoneState == TelephonyManager.CALL_STATE_OFFHOOK) {
					mResumeAfterCall = isPlaying() || mResumeAfterCall;
					pause();
				} else if (sPhoneState == TelephonyManager.CALL_STATE_IDLE) {
					if (mResumeAfterCall) {
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						if (sp.getBoolean("pref_resume_after_call_key", true))
							startAndFadeIn();
						// Cleared even when the preference disables resuming, so a later call
						// cannot resume stale playback.
						mResumeAfterCall = false;
					}
				}
				break;
			}
		}
	};

	private static boolean sAndlessUsed = false;
	
	private Handler mMediaplayerHandler = new Handler() {
		// Kept across FADEIN messages so each step adds to the volume reached by the step before.
		float mCurrentVolume = 1.0f;

		@Override
		public void handleMessage(Message msg) {
			if (MConfig.isDebugFor(5))
				Log.v("Meridian", "handleMessage() called, msg what="
						+ msg.what + ", msg=" + msg.toString());
			switch (msg.what) {
			// The first message starts playback at volume 0; each later one adds 0.01 and reposts
			// after 10 ms, so about 100 steps reach 1.0 in roughly one second, where the volume is
			// clamped and the reposting ends.
			case FADEIN:
				if (!isPlaying()) {
					mCurrentVolume = 0f;
					sPlayer.setVolume(mCurrentVolume);
					play();
					// If play() did not get playback going, the next message lands in this branch
					// again and retries from volume 0.
					mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
				} else {
					mCurrentVolume += 0.01f;
					if (mCurrentVolume < 1.0f) {
						mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
					} else {
						mCurrentVolume = 1.0f;
					}
					sPlayer.setVolume(mCurrentVolume);
				}
				break;
			// Posted by MultiPlayer's error listener two seconds after it replaced a crashed
			// MediaPlayer.
			case SERVER_DIED:
				if (mWasPlaying) {
					next(true);
				} else {
					openCurrent();
				}
				break;
			case HANDLE_META_CHANGED:
				notifyChange(META_CHANGED);
				break;
			// Queued right after TRACK_ENDED by the completion listeners, so the 30-second wake
			// lock is released only after the next track has been handled.
			case RELEASE_WAKELOCK:
				mWakeLock.release();
				break;
			case TRACK_ENDED:
				// repeat mode 2 repeats the current track
				if (sQueue.getRepeatMode() == 2) {
					seek(0);
					play();
				} else if (!mOneShot) {
					next(true);
				} else {
					notifyChange(PLAYBACK_COMPLETE);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Registered in onCreate for an external play/pause command action and for ACTION_PAUSE; play
	 * goes through safePlay so a queue is restored when none is open.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			 if (action.equals("com.smartmadsoft.openwatch.command.BUTTON_PLAYPAUSE")) {
				 if(isPlaying())
					 pause();
				 else
					 safePlay();
			}
			if (action.equals(ACTION_PAUSE)) {
				pause();
			}
	
		}
	};

	/**
	 * Stops the service only when nothing plays, no call resume is pending, no client is bound and
	 * no TRACK_ENDED is queued, since that message would start the next track.
	 */
	private Handler mDelayedStopHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isPlaying() && !mResumeAfterCall && !mServiceInUse
					&& !mMediaplayerHandler.hasMessages(TRACK_ENDED)) {
				stopSelf(mServiceStartId);
			}
		}
	};

	/**
	 * Replaced by scheduleNextCueUpdate on each use, because a cancelled java.util.Timer cannot
	 * schedule new tasks.
	 */
	private Timer mCueUpdateTimer = new Timer();

	/**
	 * Thin delegation to the service's methods; prev goes through handlePrev, next always
	 * autoplays, and openfile opens as one-shot.
	 */
	private final IMusicPlaybackService.Stub mBinder = new IMusicPlaybackService.Stub() {

		public void openfile(String path) {
			MusicPlaybackService.this.open(path, true);
		}

		public boolean isPlaying() {
			return MusicPlaybackService.this.isPlaying();
		}

		public void stop() {
			MusicPlaybackService.this.stop();
		}

		public void pause() {
			MusicPlaybackService.this.pause();
		}

		public void play() {
			MusicPlaybackService.this.play();
		}

		public void prev() {
			MusicPlaybackService.this.handlePrev();
		}

		public void next() {
			MusicPlaybackService.this.next(true);
		}

		public String getTrackName() {
			return MusicPlaybackService.this.getTrackName();
		}

		public String getAlbumName() {
			return MusicPlaybackService.this.getAlbumName();
		}

		public String getArtistName() {
			return MusicPlaybackService.this.getArtistName();
		}

		public String getPath() {
			return MusicPlaybackService.this.getPath();
		}

		public long position() {
			return MusicPlaybackService.this.position();

		}

		public long duration() {
			return MusicPlaybackService.this.duration();
		}

		public long seek(long pos) {
			return MusicPlaybackService.this.seek(pos);
		}

		public void setShuffleMode(int shufflemode) {
			MusicPlaybackService.this.setShuffleMode(shufflemode);
		}

		public int getShuffleMode() {
			return MusicPlaybackService.this.getShuffleMode();
		}

		public void setRepeatMode(int repeatmode) {
			MusicPlaybackService.this.setRepeatMode(repeatmode);
		}

		public int getRepeatMode() {
			return MusicPlaybackService.this.getRepeatMode();
		}

		public int getMediaMountedCount() {
			return MusicPlaybackService.this.getMediaMountedCount();
		}

		public String getComposerName() throws RemoteException {
			return MusicPlaybackService.this.getComposerName();
		}

		// Queue mode 1 is the cue-sheet queue, which has no per-track tag, so it reports no
		// rating.
		public int getRating() throws RemoteException {
			switch (sQueue.getMode()) {
			case 1:
				return 0;
			}
			return mTag == null ? 0 : mTag.getRating();
		}

		public void setRating(int rating) throws RemoteException {
			if (mTag != null)
				mTag.setRatingWithSingleCursor(rating);
		}

		// Unlike the service's own getAlbumId, this also returns -1 when the album name is
		// "<unknown>" in any letter case.
		public long getAlbumId() throws RemoteException {
			switch (sQueue.getMode()) {
			case 1:
				return -1;
			}
			long ret = mTag == null ? -1 : mTag.getAlbumId();
			if ("<unknown>".equalsIgnoreCase(getAlbumName())) {
				ret = -1;
			}
			return ret;
		}

		@Override
		public void setStopTime(long delay) throws RemoteException {
			MusicPlaybackService.this.setStopTime(delay);
		}

		@Override
		public void setQueue(int type, String fetch, String[] filepaths)
				throws RemoteException {
			MusicPlaybackService.this.setQueue(type, fetch, filepaths);
		}

		@Override
		public long getAudioId() throws RemoteException {
			return MusicPlaybackService.this.getAudioId();
		}

		@Override
		public long getArtistId() throws RemoteException {
			return MusicPlaybackService.this.getArtistId();
		}
		
		@Override
		public int getAudioSessionId() throws RemoteException {
			return MusicPlaybackService.this.getAudioSessionId();
		}
	};
	
	/**
	 * Returns false before any onCreate has created the player.
	 */
	public static boolean staticIsPlaying() {
		return sPlayer == null?false:sPlayer.isPlaying();
	}

	/**
	 * The 10 ms delay hands the start to mMediaplayerHandler, whose FADEIN branch begins playback
	 * at zero volume.
	 */
	private void startAndFadeIn() {
		mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The service carries on only when the network country is "cn", or when there is no
		// network country and the configured locale's country is CN. Otherwise it shows a toast
		// and stops before any field is set, which leaves mAudioManager null for onDestroy and
		// handleServiceStart to test.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String simLocale = tm.getNetworkCountryIso();
		if (!simLocale.equalsIgnoreCase("cn")) {
			if (!(simLocale.equals("") && this.getResources().getConfiguration().locale
					.getCountry().equalsIgnoreCase("CN"))) {
				Utils.showToast(this,R.string.only_china , Toast.LENGTH_LONG);
				stopSelf();
				return;
			}
		}
		
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mMediaButtonIntentReceiver = new ComponentName(getPackageName(),
				MediaButtonIntentReceiver.class.getName());
		
		// Created before the reflection lookups; the MultiPlayer constructor already attaches the
		// equalizer to its audio session.
		sPlayer = new MultiPlayer();
		sPlayer.setHandler(mMediaplayerHandler);
		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Clears any status notification left behind by an earlier instance.
		mNM.cancel(PLAYBACKSERVICE_STATUS);
		// A null method here sends startForegroundCompat and stopForegroundCompat down their
		// fallback path.
		try {
			mStartForeground = getClass().getMethod("startForeground",
					mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground",
					mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			mStopForeground = mStartForeground = null;
		}

		mPhoneStateListener = new PhoneListener();
		((TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		// The wake lock type follows the keep-screen-on preference, matching the wake mode
		// MultiPlayer gives its MediaPlayer.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean(
				"pref_keep_screen_on_key", false)) {
			mWakeLock = pm.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this
							.getClass().getName());
		} else {
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					this.getClass().getName());
		}
		// Not reference counted, so one release() undoes any number of acquire(30000) calls from
		// the completion listeners.
		mWakeLock.setReferenceCounted(false);
		
		IntentFilter filter = new IntentFilter("com.smartmadsoft.openwatch.command.BUTTON_PLAYPAUSE");
		filter.addAction(ACTION_PAUSE);
		this.registerReceiver(mReceiver, filter);
	}

	@Override
	public void onDestroy() {
		if (mAudioManager == null) {
			// refused by the country check in onCreate: nothing was set up
			super.onDestroy();
			return;
		}
		((TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, 0);

		// Pausing first stores the resume position through pause() before the player goes away.
		if (isPlaying()) {
			pause();
		}
		mWakeLock.release();
		if (mTag != null) {
			mTag.close();
		}
		this.unregisterReceiver(mReceiver);
		unregisterRemoteControl();
		muteNotification(false);
		
		// Build.VERSION.SDK is a string and is parsed here; the equalizer is only stopped on the
		// same versions where MultiPlayer started it.
		if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD) {
			EqualizerManager.stop();
		}

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding cancels any pending idle stop.
		mDelayedStopHandler.removeCallbacksAndMessages(null);
		mServiceInUse = true;
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		mDelayedStopHandler.removeCallbacksAndMessages(null);
		mServiceInUse = true;
	}

	/**
	 * Shared by onStartCommand and onStart. Each start cancels the idle stop, registers the media
	 * button receiver, runs the action and then re-arms the 60-second idle stop.
	 */
	private void handleServiceStart(Intent intent, int startId) {
		// After a failed country check onCreate set nothing up and the service is stopping.
		if (mAudioManager == null)
			return;
		mServiceStartId = startId;
		mDelayedStopHandler.removeCallbacksAndMessages(null);
		registerRemoteControl();
		// A sticky restart delivers a null intent; "" matches no action, so only the receiver
		// registration and idle timer take effect.
		String action = intent == null ? "" : intent.getAction();
		if (MConfig.isDebugFor(1))
			Log.v("Meridian", "Service start, action=" + action + ", intent=" + intent);
		if (ACTION_NEXT.equals(action)) {
			// Keeps the current state: the next track starts only if something was already
			// playing.
			next(isPlaying());
		} else if (ACTION_NEXT_AND_START.equals(action)) {
			next(true);
		} else if (ACTION_PLAY_PAUSE.equals(action)) {
			if (isPlaying()) {
				pause();
			} else {
				safePlay();
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			handlePrev();
		} else if (ACTION_FASTFORWARD.equals(action)) {
			// Steps of 4000 ms; seek clamps the result, so rewinding from 2500 ms asks for -1500
			// and lands at 0.
			seek(sPlayer.position() + 4000);
		} else if (ACTION_REWIND.equals(action)) {
			seek(sPlayer.position() - 4000);
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_START.equals(action)) {
			safePlay();
		} else if (ACTION_WIDGET_UPDATE.equals(action)) {
			// With no tag open, the queue and last music path are restored and opened, so the
			// widgets show real track data and not empty text.
			if (mTag == null) {
				if (!MQueue.isReady())
					MQueue.restore(getApplicationContext());
				if (mFileToPlay == null) {
					mFileToPlay = Resumer.getLastMusicPath(null, getApplicationContext());
					if (sQueue != null && getShuffleMode() == 1)
						sQueue.generateShuffleList();
				}
				openCurrent();
			}
			int[] appWidgetIds = intent
					.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			String cls = intent
					.getStringExtra("customInfo");
			// Class.toString yields "class " followed by the full name, which is what the sender
			// is expected to put in "customInfo"; a value that matches no provider refreshes
			// nothing.
			if (WidgetProvider1x4.class.toString().equals(cls)) {
				mWidgetProvider1x4.performUpdate(this, appWidgetIds);
			} else if (WidgetProvider2x4.class.toString().equals(cls)) {
				mWidgetProvider2x4.performUpdate(this, appWidgetIds);
			} else if (WidgetProvider4x3.class.toString().equals(cls)) { 			
				mWidgetProvider4x3.performUpdate(this, appWidgetIds); 
			} else if (WidgetProvider4x4.class.toString().equals(cls)) { 			
				mWidgetProvider4x4.performUpdate(this, appWidgetIds); 
			} else if (WidgetProvider1x2.class.toString().equals(cls)) { 			
				mWidgetProvider1x2.performUpdate(this, appWidgetIds); 
			} else if (WidgetProvider3x4.class.toString().equals(cls)) { 			
				mWidgetProvider3x4.performUpdate(this, appWidgetIds); 
			}

		}else if (ACTION_SWITCH_SHUFFLE.equals(action)) {
			// Only the four larger providers are told about shuffle and repeat changes here.
			if (sQueue!=null)
				sQueue.switchShuffle();
			mWidgetProvider2x4.notifyChange(this, PLAYSTATE_CHANGED);
			mWidgetProvider4x3.notifyChange(this, PLAYSTATE_CHANGED);
			mWidgetProvider4x4.notifyChange(this, PLAYSTATE_CHANGED);
			mWidgetProvider3x4.notifyChange(this, PLAYSTATE_CHANGED);
		}else if (ACTION_CYCLE_REPEAT.equals(action)) {
			if (sQueue!=null)
				sQueue.cycleRepeat();
			mWidgetProvider2x4.notifyChange(this, PLAYSTATE_CHANGED);
			mWidgetProvider4x3.notifyChange(this, PLAYSTATE_CHANGED);
			mWidgetProvider4x4.notifyChange(this, PLAYSTATE_CHANGED);
			mWidgetProvider3x4.notifyChange(this, PLAYSTATE_CHANGED);
		}

		mDelayedStopHandler.removeCallbacksAndMessages(null);
		// Each start request re-arms the idle stop, so the service lingers 60 seconds after the
		// last command.
		mDelayedStopHandler.sendMessageDelayed(mDelayedStopHandler.obtainMessage(), IDLE_DELAY);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleServiceStart(intent, startId);
		// START_STICKY lets the system restart the service after it is killed, with a null intent.
		return START_STICKY;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleServiceStart(intent,startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		mServiceInUse = false;

		// A queued TRACK_ENDED means the next track is about to start, so the stop is deferred by
		// IDLE_DELAY instead of happening now.
		if (!isPlaying() && !mResumeAfterCall) {
			if (mMediaplayerHandler.hasMessages(TRACK_ENDED)) {
				// there is still possibly a playing thread
				mDelayedStopHandler.sendMessageDelayed(mDelayedStopHandler.obtainMessage(), IDLE_DELAY);
			} else {
				stopSelf(mServiceStartId);
			}
		}
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	private void notifyChange(String what) {
		Intent i = new Intent(what);
		i.putExtra("artist", getArtistName());
		i.putExtra("album", getAlbumName());
		i.putExtra("track", getTrackName());

		i.putExtra("status", (this.isPlaying() ? 1 : 0));
		sendBroadcast(i);
		
		mWidgetProvider1x4.notifyChange(this, what);
		mWidgetProvider2x4.notifyChange(this, what);
		mWidgetProvider4x3.notifyChange(this, what); 
		mWidgetProvider4x4.notifyChange(this, what); 
		mWidgetProvider1x2.notifyChange(this, what); 
		mWidgetProvider3x4.notifyChange(this, what); 
		
		// Only metadata changes rebuild the status notification; play and pause leave it as it is.
		if (META_CHANGED.equals(what)) {
			setNotificationBar();			
		}
	}
	/**
	 * Reopens mFileToPlay without moving the queue; next, prev, play and the widget update rely on
	 * it after setting the path.
	 */
	private void openCurrent() {
		synchronized (this) {
			try {
				if (mTag != null) {
					mTag.close();
				}
				if (mFileToPlay == null) {
					Log.v("Meridian", "mFileToPlay is null in openCurrent()");
				} else {
					mTag = AudioTagManager.getSingleTag_openDB(
							getApplicationContext(), mFileToPlay);

					sPlayer.setDataSource(mFileToPlay);
				}
			} catch (NullPointerException e) {
				stop(true);
			}
		}
	}

	/**
	 * Sets path as the current file, refreshes its tag, positions file-list queues on it and sets
	 * the player's data source, retrying with following tracks when that fails.
	 */
	public void open(final String path, boolean oneshot) {
		synchronized (this) {
			if (path == null)
				return;
			// Without a loaded queue the service cannot advance, so the player activity is
			// launched to load the last queue and nothing is opened.
			if (!MQueue.isReady()) {
				Log.d("Meridian", "MQueue not ready in open()");
				StandardMusicPlayActivity.launchLast(getApplicationContext());
				return;
			}

			if (mTag != null) {
				mTag.close();
			}
			// Tags are read only in modes 0 and 2; in cue mode the getters take their data from
			// the cue queue.
			switch (sQueue.getMode()) {
			case 0:
			case 2:
				mTag = AudioTagManager.getSingleTag_openDB(
						getApplicationContext(), path);
				break;
			}

			if ((mFileToPlay != null)) {
				if (sPlayer != null) {
					if (sPlayer.isPlaying()) {
						pause();
					}
				}
			}

			mFileToPlay = path;
			sPlayer.setDataSource(mFileToPlay);
			// In mode 0 the queue cursor is moved to the opened file, so next and prev continue
			// from it.
			switch (sQueue.getMode()) {
			case 0:
				((FileListMQueue) sQueue).moveToFile(path);
				break;
			}
			// Trace of a failed open with the counter at 0: the test 0<10 passes, the counter
			// becomes 1 and next(true) is tried; if the player is still uninitialized, the counter
			// goes back to 0 and the failure toast is shown.
			if (sPlayer.isInitialized()) {
				mOpenFailedCounter = 0;
			} else {
				stop(true);
				if(mOpenFailedCounter++<10)
					next(true);
				if (!sPlayer.isInitialized() && mOpenFailedCounter != 0) {
					mOpenFailedCounter = 0;
					Toast.makeText(this, R.string.playback_failed,
							Toast.LENGTH_SHORT).show();
				}
			}
			// The shuffle order is rebuilt after each open while shuffle mode is 1.
			if (this.getShuffleMode() == 1)
				sQueue.generateShuffleList();
		}
	}

	/**
	 * if the last played music do not exists when clicking the play button, we
	 * will navigate to open last played file.
	 */
	private void safePlay() {
		// A queue is restored only when none is loaded and the last thing played was music or an
		// audiobook.
		if (!MQueue.isReady() && Resumer.isLastMusicOrAudiobook(MusicPlaybackService.this)) {
			MQueue.restore(getApplicationContext());
		}
		if (mFileToPlay == null) {
			if (isAudiobook())
				open(Resumer.getLastAudiobookMedia(sQueue.getExtraInfo(), "", getApplicationContext()), false);
			else
				open(Resumer.getLastMusicPath(null,getApplicationContext()),false);
		}

		play();
	}
	/**
	 * Static, so the analytics page view is sent once per process, not once per service instance.
	 */
	private static boolean sFirstOpened = true;
	public void play() {
		if (sFirstOpened) {
			sFirstOpened = false;
			AnalyticsManager.trackPageView(getApplicationContext(), "/feature/MusicPlay");
		}
		// The stack trace is logged to show which caller reached play() without opening a file
		// first.
		if (mFileToPlay == null) {
			Log.e("Meridian", "mFileToPlay is not opened yet.", new Throwable());
			open(Resumer.getLastMusicPath("",getApplicationContext()), false);
		}
		if (sPlayer.isInitialized()) {
			// Restoring the pause position only applies when the file is the last stored one; e.g.
			// with duration 200000 and a stored 195000, 195000 is not below 190000, so playback
			// starts from the current position.
			if (mSeeked) {
				mSeeked = false;
			} else if (Resumer.getLastMusicPath("",getApplicationContext()).equals(mFileToPlay)) {
				long position = Resumer.getMusicPausedAt(0,getApplicationContext());
				if (position > 0
						&& position < sPlayer.duration() - 10 * 1000) {
					sPlayer.seek(position);
				}
			}
			// Progress is written before starting, so a crash during playback still leaves a
			// resume point.
			if (isAudiobook()) {
				Resumer.setAudiobookPausedAt(sQueue.getExtraInfo(), mFileToPlay,
						sPlayer.position(),getApplicationContext());
			} else {
				Resumer.setLastMusic(mFileToPlay, getApplicationContext());
			}
			if (PreferenceManager.getDefaultSharedPreferences(this)
					.getBoolean("pref_scrobble_key", false)
					&& !isAudiobook()) {
				Intent i = new Intent("net.jjc1138.android.scrobbler.action.MUSIC_STATUS");
				i.putExtra("playing", true);
				i.putExtra("artist", getArtistName());
				i.putExtra("track", getTrackName());
				i.putExtra("album", getAlbumName());
				// The duration is sent in whole seconds; 183500 ms becomes 183.
				i.putExtra("secs", (int)(sPlayer.duration()/1000));
				sendBroadcast(i);
			}
		
			// Notification sounds are muted while playing; stop, pause and onDestroy undo it.
			muteNotification(true);
			sPlayer.start();
			mWasPlaying = true;

			// schedule the next cue song
			if (sQueue.getMode() == 1) {
				scheduleNextCueUpdate();
			}

			setNotificationBar();
			notifyChange(PLAYSTATE_CHANGED);
		} else {
			openCurrent();
			if (sPlayer.isInitialized()) {
				play();
				notifyChange(META_CHANGED);
				notifyChange(PLAYSTATE_CHANGED);
			} else {
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						next(true);
					}
				}, 10);
			}

		}
	}

	private void stop(boolean remove_status_icon) {
		if (sPlayer.isInitialized()) {
			// An audiobook position is saved only while it is actually playing, so a pause already
			// stored is not overwritten.
			if (sPlayer.isPlaying() && isAudiobook()) {
				if (MConfig.isDebugFor(3)) {
					Log.v("Meridian", "extrainfo=" + sQueue.getExtraInfo());
					Log.v("Meridian", "Audiobook paused at " + sPlayer.position());
				}
				Resumer.setAudiobookPausedAt(sQueue.getExtraInfo(), mFileToPlay,
						sPlayer.position(), getApplicationContext());
			}
			sPlayer.stop();
			muteNotification(false);
			if (PreferenceManager.getDefaultSharedPreferences(this)
					.getBoolean("pref_scrobble_key", false)) {
				Intent i = new Intent("net.jjc1138.android.scrobbler.action.MUSIC_STATUS");
				i.putExtra("playing", false);
				sendBroadcast(i);
			}
		}
		// next, prev and setQueuePosition pass false, which keeps the foreground notification and
		// skips arming the idle stop between tracks.
		if (remove_status_icon) {
			gotoIdleState();
		}
		notifyChange(PLAYSTATE_CHANGED);
		mWasPlaying = false;
	}

	public void stop() {
		stop(true);
	}

	public void pause() {
		// Does nothing when not playing, so repeated pauses do not overwrite the saved position.
		if (isPlaying()) {
			if (isAudiobook()) {
				if (MConfig.isDebugFor(3)) {
					Log.v("Meridian", "extrainfo=" + sQueue.getExtraInfo());
					Log.v("Meridian", "Audiobook paused at " + sPlayer.position());
				}
				Resumer.setAudiobookPausedAt(sQueue.getExtraInfo(), mFileToPlay,
						sPlayer.position(),getApplicationContext());
			} else {
				if (MConfig.isDebugFor(3)) {
					Log.v("Meridian", "Music paused at " + sPlayer.position());
				}
				Resumer.setMusicPausedAt(sPlayer.position(),getApplicationContext());
			}
			sPlayer.pause();
			gotoIdleState();
			mWasPlaying = false;
			mSeeked = false;
			if (PreferenceManager.getDefaultSharedPreferences(this)
					.getBoolean("pref_scrobble_key", false)) {
				Intent i = new Intent("net.jjc1138.android.scrobbler.action.MUSIC_STATUS");
				i.putExtra("playing", false);
				sendBroadcast(i);
			}
			muteNotification(false);
			notifyChange(PLAYSTATE_CHANGED);
		}
	}

	public boolean isPlaying() {
		// Returns false while no data source is set, not whatever state the backend holds.
		if (sPlayer.isInitialized()) {
			return sPlayer.isPlaying();
		}
		return false;
	}

	/**
	 * This is a special handling of the previous key. If it has played more
	 * than 7 seconds, you can back to the head of the music. Or, it'll call
	 * prev(), which will play the previous music.
	 */
	public void handlePrev() {
		// Trace: in a cue track starting at 120000 ms, position 125000 gives 5000 < 7000 and goes
		// to prev; position 130000 seeks back to 120000 and plays. With no queue nothing happens.
		if (sQueue != null) {
			long base;
			switch (sQueue.getMode()) {
			case 1:
				base = ((CueMQueue) sQueue).currentTrackStartPosition();
				break;
			default:
				base = 0;
			}

			if (sPlayer.position() - base < 7000) {
				prev(true);
			} else {
				sPlayer.seek(base);
				play();
			}
		}
	}

	/**
	 * Switch to the Previous music or cuesheet song. If it's the first music,
	 * then we will select the last music in the queue.
	 */
	public void prev(boolean autoplay) {
		synchronized (this) {
			// Setting mSeeked keeps play() from jumping to the stored pause position of the newly
			// opened file.
			mSeeked = true;
			// When no queue is loaded, the saved one is restored or a first-launch shuffle queue
			// is built.
			if (sQueue == null) {
				if (!MQueue.restore(getApplicationContext())) {
					MQueue.firstLaunchShuffle(getApplicationContext());
				}
			}
			
			sQueue.prev();

			String prevfile = null;
			switch (sQueue.getMode()) {
			case 1:
				prevfile = ((CueMQueue) sQueue).currentMediaPath();
				break;
			default:
				prevfile = ((FileListMQueue) sQueue).getCurrentPath();
			}
			// A null path leaves the current playback untouched.
			if (prevfile == null) {
				Log.w("Meridian", "Get null file in prev()");
			} else if (new File(prevfile).exists()) {
				// stop(false) keeps the service in the foreground while the next file opens.
				stop(false);
				mFileToPlay = prevfile;
				openCurrent();

				if (sQueue.getMode() == 1) {
					// cuesheet specifics
					long track_start = ((CueMQueue) sQueue)
							.currentTrackStartPosition();
					seek(track_start);

					scheduleNextCueUpdate();
				}

				if (autoplay) {
					play();
				}
				notifyChange(META_CHANGED);
			} else {
				// Missing files are skipped by recursing backwards until an existing file is found
				// or the queue reports its first entry, where it returns without playing anything.
				if (sQueue.isSongAt(MQueue.FIRST)) {
					return;
				} else {
					prev(autoplay);
				}
			}
		}
	}
	
	/**
	 * Get next file in queue. In cue mode, it gets next song. In normal mode,
	 * it gets next file in file list.
	 */
	public void next(final boolean autoplay) {
		// Moves the queue forward, skips missing files, reopens the new file, aligns cue tracks
		// and starts playback when autoplay is set.
		synchronized (this) {
			mSeeked = true;
			if (sQueue == null) {
				if (!MQueue.restore(getApplicationContext())) {
					MQueue.firstLaunchShuffle(getApplicationContext());
				}
			}
			sQueue.next();
			String nextfile = null;
			switch (sQueue.getMode()) {
			case 1:
				nextfile = ((CueMQueue) sQueue).currentMediaPath();
				break;
			case 2:
				nextfile = ((AllSongsMQueue) sQueue).getCurrentPath();
				break;
			default:
				nextfile = ((FileListMQueue) sQueue).getCurrentPath();
			}
			// A null path is treated as the end of the queue.
			if (nextfile == null) {
				stop(true);
				gotoIdleState();
				notifyChange(PLAYBACK_COMPLETE);
				return;
			}
			if (!new File(nextfile).exists()) {
				// With at most one entry, skipping would loop back to the same missing file, so it
				// returns without changes.
				if (sQueue.getSize() <= 1) {
					return;
				}
				// Skips entries whose files do not exist and plays the first existing one. It
				// gives up with PLAYBACK_COMPLETE at the queue end or after more than 20 skips.
				int skipCount = 0;
				while (!new File(nextfile).exists()) {
					sQueue.next();
					switch (sQueue.getMode()) {
					case 1:
						nextfile = ((CueMQueue) sQueue).currentMediaPath();
						break;
					default:
						nextfile = ((FileListMQueue) sQueue)
								.getCurrentPath();
					}
					if (nextfile == null) {
						stop(true);
						gotoIdleState();
						notifyChange(PLAYBACK_COMPLETE);
						return;
					}
					skipCount++;
					if (skipCount > 20) {
						stop(true);
						gotoIdleState();
						notifyChange(PLAYBACK_COMPLETE);
						return;
					}
				}
			}
			// The old file is stopped only once a playable one is found, so a failed skip leaves
			// the current track untouched.
			stop(false);
			mFileToPlay = nextfile;
			if (MConfig.isDebugFor(5)) {
				Log.v("Meridian", "next=" + nextfile);
			}

			openCurrent();
			// In cue mode several tracks share one file, so the player seeks to the track start
			// and the boundary timer is re-armed.
			if (sQueue.getMode() == 1) {
				// cuesheet specifics
				long track_start = ((CueMQueue) sQueue)
						.currentTrackStartPosition();
				seek(track_start);
				
				scheduleNextCueUpdate();
			}
			if (autoplay) {
				play();
			}
			notifyChange(META_CHANGED);
		}
	}

	private void setNotificationBar() {
		// Returns early when not playing, so the notification never shows a stopped track.
		if (!isPlaying()) {
			return;
		}
		
		final RemoteViews views = new RemoteViews(getPackageName(),
				R.layout.notificationbar);
		views.setImageViewResource(R.id.icon, R.drawable.icon);
		views.setTextViewText(R.id.notifbar_queue, sQueue.getName());
		views.setTextViewText(R.id.notifbar_trackname, getTrackName());
		views.setTextViewText(R.id.notifbar_artist, getArtistName()+" - "+getAlbumName());

		Intent statusintent = new Intent(getApplicationContext(),
				StandardMusicPlayActivity.class);
		// CLEAR_TOP with the intra-intent extra brings back an existing player activity instead of
		// stacking a new one.
		statusintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		statusintent.putExtra("StandardMusicPlayActivity.IntraIntent", true);
		Notification status = new Notification();
		status.contentView = views;
		status.flags |= Notification.FLAG_ONGOING_EVENT;
		status.icon = R.drawable.ic_notify_playing;
		status.contentIntent = PendingIntent.getActivity(this, 0, statusintent,
				0);

		startForegroundCompat(PLAYBACKSERVICE_STATUS, status);
	}

	/**
	 * This method will call notifyChange() in [time-of-endposition -
	 * time-of-current-position + 1000] ms.
	 */
	private void scheduleNextCueUpdate() {
		// Trace: track end 180000 and position 170000 give 11000 ms, firing one second after the
		// boundary; a result under 1000 means the position is already past the end, so nothing is
		// scheduled.
		mCueUpdateTimer.cancel();
		mCueUpdateTimer = new Timer();

		long delay = ((CueMQueue) sQueue).currentTrackEndPosition()
				- sPlayer.position() + 1000;
		if (MConfig.isDebugFor(2))
			Log.v("Meridian", "scheduleNextCueUpdate() called, delay=" + delay);
		if (delay >= 1000) {
			mCueUpdateTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					if (MConfig.isDebugFor(2))
						Log.v("Meridian", "mCueUpdateTimer runs.");
					((CueMQueue) sQueue).moveToPosition(new File(mFileToPlay)
							.getName(), sPlayer.position());
					// The metadata change is posted to mMediaplayerHandler so notifyChange runs on
					// the handler's thread, not the timer thread.
					mMediaplayerHandler.sendEmptyMessage(HANDLE_META_CHANGED);
					scheduleNextCueUpdate();

				}

			}, delay);
		}
	}

	private void gotoIdleState() {
		// Leaves the foreground, re-arms the 60-second idle stop and drops any pending cue
		// boundary update.
		stopForegroundCompat(PLAYBACKSERVICE_STATUS);
		mDelayedStopHandler.removeCallbacksAndMessages(null);
		mDelayedStopHandler.sendMessageDelayed(mDelayedStopHandler.obtainMessage(), IDLE_DELAY);
		mCueUpdateTimer.cancel();
	}

	private void muteNotification(boolean mute) {
		Utils.muteNotification(getApplicationContext(), mute);
	}

	private boolean isAudiobook() {
		if(sQueue==null)
			return false;
		// A queue counts as an audiobook when its name starts with the localized audiobook string.
		return sQueue.getName().startsWith(getString(R.string.audiobook));
	}

	public void setShuffleMode(int shufflemode) {
		if (sQueue == null)
			return;

		synchronized (this) {

			// Persists and applies the mode only when it differs; with no queue the call is
			// ignored.
			if (sQueue.getShuffleMode() != shufflemode) {
				MConfig.update(getApplicationContext(),MConfig.SHUFFLE_MODE_MUSIC, String.valueOf(shufflemode));
				sQueue.setShuffleMode(shufflemode);
				return;
			}
		}
	}

	public int getShuffleMode() {
		if (sQueue == null)
			return Integer.parseInt(MConfig.get(getApplicationContext(), MConfig.SHUFFLE_MODE_MUSIC, "0"));
		return sQueue.getShuffleMode();
	}

	public void setRepeatMode(int repeatmode) {

		if (sQueue != null) {
			synchronized (this) {
				sQueue.setRepeatMode(repeatmode);
				MConfig.update(getApplicationContext(), MConfig.REPEAT_MODE_MUSIC, String.valueOf(repeatmode));
			}
		}
	}

	public int getRepeatMode() {
		if (sQueue == null)
			return Integer.parseInt(MConfig.get(getApplicationContext(), MConfig.REPEAT_MODE_MUSIC, "0"));
		return sQueue.getRepeatMode();
	}

	public int getMediaMountedCount() {
		return mMediaMountedCount;
	}

	public String getPath() {
		return mFileToPlay;
	}

	public int getQueuePosition() {
		// Both queue queries return -1 when no queue is loaded.
		return sQueue == null ? -1 : sQueue.getCurrentPosition();
	}

	public int getQueueSize() {
		return sQueue == null ? -1 : sQueue.getSize();
	}
	
	
	protected void setQueue(int type, String fetch, String[] filepaths){
		ArrayList<String> files = new ArrayList<String>();
		for (String s : filepaths) {
			files.add(s);
		}

		// Type 0 uses fetch as the queue name, types 1 to 3 prefix a localized album, artist or
		// playlist label, and any other type loads nothing.
		switch (type) {
		case 0:
			FileListMQueue.load(this, fetch, files);
			break;
		case 1:
			FileListMQueue.load(this, getString(R.string.album) + ": "
					+ fetch, files);
			break;
		case 2:
			FileListMQueue.load(this, getString(R.string.artist) + ": "
					+ fetch, files);
			break;
		case 3:
			FileListMQueue.load(this, getString(R.string.playlist) + ": "
					+ fetch, files);
			break;
		}
	}
	
	public void setQueuePosition(final int pos) {
		synchronized (this) {
			// Restarts the current file from a stopped state without leaving the foreground, then
			// plays it and announces new metadata.
			stop(false);
			openCurrent();
			
			play();
			notifyChange(META_CHANGED);
		}
	}

	public String getArtistName() {
		if (sQueue == null) {
			return "";
		}
		// In cue mode the performer comes from the cue sheet; otherwise from the tag, with "" when
		// no tag is open.
		switch (sQueue.getMode()) {
		case 1:
			return ((CueMQueue) sQueue).currentPerformer();
		}
		return mTag == null ? "" : mTag.getArtist();
	}


	public long getArtistId() {
		if (sQueue == null) {
			return -1;
		}
		// Cue tracks have no database ids, so artist, audio and album ids are -1 in mode 1.
		switch (sQueue.getMode()) {
		case 1:
			return -1;
		}
		return mTag == null ? -1 : mTag.getArtistId();
	}
	
	public long getAudioId() {
		if (sQueue == null) {
			return -1;
		}
		switch (sQueue.getMode()) {
		case 1:
			return -1;
		}
		return mTag == null ? -1 : mTag.getId();
	}

	public long getAlbumId() {
		if (sQueue == null) {
			return -1;
		}
		switch (sQueue.getMode()) {
		case 1:
			return -1;
		}
		return mTag == null?-1:mTag.getAlbumId();
	}

	public String getAlbumName() {
		if (sQueue == null) {
			return "";
		}
		// In cue mode the album is shown as the media file's name.
		switch (sQueue.getMode()) {
		case 1:
			String name = ((CueMQueue) sQueue).currentMediaPath();
			return name == null ? "" : new File(name).getName();
		}
		
		return mTag == null?"":mTag.getAlbum();
	}
	public String getTrackName() {
		if (sQueue == null) {
			return "";
		}		

		switch (sQueue.getMode()) {
		case 1:
			return ((CueMQueue) sQueue).currentTitle();
		}
		
		// Falls back to the file name when no tag is open or the tag title is empty.
		if (mTag == null) {
			return mFileToPlay == null ? "" : new File(mFileToPlay).getName();
		} else {
			String ret = mTag.getTitle();
			return ret.length() == 0 ? new File(mFileToPlay).getName() : ret;
		}
	}

	public String getComposerName() {
		if (sQueue == null) {
			return "";
		}

		switch (sQueue.getMode()) {
		case 1:
			return "";
		}		
		
		return mTag == null ? "" : mTag.getComposer();
	}

	public int getTrackNumber() {
		if (sQueue == null) {
			return -1;
		}
		
		switch (sQueue.getMode()) {
		case 1:
			return -1;
		}
		
		return mTag == null?-1:mTag.getTrack();
	}

	public long duration() {
		// duration and position report -1 until a data source is set.
		if (sPlayer.isInitialized()) {
			return sPlayer.duration();
		}
		return -1;
	}

	public long position() {
		if (sPlayer.isInitialized()) {
			return sPlayer.position();
		}
		return -1;
	}

	public long seek(long pos) {
		if (sPlayer.isInitialized()) {
			if (pos < 0)
				pos = 0;
			// Trace: duration 180000 and pos 200000 clamp to 180000; when the duration is 0 or
			// unknown, only the lower bound at 0 applies.
			if (pos > sPlayer.duration() && sPlayer.duration() > 0)
				pos = sPlayer.duration();
			return sPlayer.seek(pos);
		}
		return -1;
	}

	public void setStopTime(long delay) {
		// Each call starts its own Timer thread that pauses once after delay ms; earlier calls are
		// not cancelled and still fire.
		new Timer().schedule(new TimerTask(){
			public void run() {
				MusicPlaybackService.this.pause();
			}
		}, delay);
	}

	/**
	 * Parameter types used to look up startForeground(int, Notification) and
	 * stopForeground(boolean) by reflection.
	 */
	private static final Class<?>[] mStartForegroundSignature = new Class[] {
			int.class, Notification.class };
	private static final Class<?>[] mStopForegroundSignature = new Class[] { boolean.class };

	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * Argument arrays reused on every reflective call.
	 */
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	

	private class PhoneListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// The state is handed to mPhoneHandler so pause and resume run on the handler's
			// thread.
			sPhoneState = state;
			mPhoneHandler.sendEmptyMessage(PHONE_CHANGED);
		}

	}

	/**
	 * Looked up once when the class loads; they stay null on platforms without the methods, which
	 * makes registration a no-op.
	 */
	private static Method mRegisterMediaButtonEventReceiver;
	private static Method mUnregisterMediaButtonEventReceiver;
	static {
		initializeRemoteControlRegistrationMethods();
	}

	private static void initializeRemoteControlRegistrationMethods() {
		try {
			if (mRegisterMediaButtonEventReceiver == null) {
				mRegisterMediaButtonEventReceiver = AudioManager.class
						.getMethod("registerMediaButtonEventReceiver",
								new Class[] { ComponentName.class });
			}
			if (mUnregisterMediaButtonEventReceiver == null) {
				mUnregisterMediaButtonEventReceiver = AudioManager.class
						.getMethod("unregisterMediaButtonEventReceiver",
								new Class[] { ComponentName.class });
			}
		} catch (NoSuchMethodException nsme) {
			// Silently fail when the platform lacks these methods
		}
	}

	protected int getAudioSessionId() {
		return sPlayer.getAudioSessionId();
	}
	
	
	/**
	 * Forwards each call to the MediaPlayer or the static Andless thread according to mMode;
	 * mIsInitialized turns true only after setDataSource succeeds.
	 */
	private class MultiPlayer {
		private static final int MODE_NORMAL = 0;
		private static final int MODE_ANDLESS = 1;
		private int mMode;
		private MediaPlayer mMediaPlayer = new MediaPlayer();
		private Handler mHandler;
		private boolean mIsInitialized = false;

		
		/**
		 * Backend requested for setDataSource; PLAYER_DECIDE picks Andless when it supports the
		 * path and its native part is present.
		 */
		private final int PLAYER_DECIDE =0;
		private final int PLAYER_ANDROID =1;
		private final int PLAYER_ANDLESS =2;
		
		public MultiPlayer() {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MusicPlaybackService.this.getApplicationContext());

			// The wake mode follows the same preference as the service's wake lock.
			if(sp.getBoolean("pref_keep_screen_on_key", false)){
				mMediaPlayer.setWakeMode(MusicPlaybackService.this,
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK);
			} else {
				mMediaPlayer.setWakeMode(MusicPlaybackService.this,
						PowerManager.PARTIAL_WAKE_LOCK);
			}
			// mMode is still its default MODE_NORMAL here, so the equalizer gets the new
			// MediaPlayer's session id.
			if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD) {
				EqualizerManager.start(getApplicationContext(), getAudioSessionId());
			}
		}

		public void setDataSource(String path) {
			setDataSource(path,PLAYER_DECIDE);
		}
		
		public void setDataSource(String path,int playerMode) {
			
			if (playerMode == PLAYER_ANDLESS || (playerMode == PLAYER_DECIDE && AndlessInterface.isSupported(path) && AndlessInterface.hasNative)) {
				// Any current Andless playback is stopped before the new path is set, and playback
				// restarts from position 0.
				AndlessPlayingThread.stopPlayback();
				AndlessPlayingThread.setDataSource(path);
				AndlessPlayingThread.setStartPosition(0);
				AndlessPlayingThread.setOnCompleteListener(mAndlessCompleteListener);
				AndlessPlayingThread.setOnErrorListener(mAndlessErrorListener);
				mMode = MODE_ANDLESS;
				if (!sAndlessUsed) {
					AnalyticsManager.trackPageView(MusicPlaybackService.this, "/plugin/Andless");
					sAndlessUsed = true;
				}
			}			
			else {
				try {
					mMediaPlayer.reset();
					mMediaPlayer.setOnPreparedListener(null);
					if (path.startsWith("content://")) {
						mMediaPlayer.setDataSource(MusicPlaybackService.this,
								Uri.parse(path));
					} else {
						mMediaPlayer.setDataSource(path);
					}
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					// prepare() is synchronous, so a bad file fails here with IOException.
					mMediaPlayer.prepare();
				} catch (IOException e) {
					// The m4a/wav retry happens only under PLAYER_DECIDE and with the plug-in's
					// native part present. A retry already forced to one player cannot bounce back.
					if (playerMode == PLAYER_DECIDE && AndlessInterface.hasNative) {
						// m4a and wav files get a second try with Andless
						String ext = Utils.getExtension(path);
						if ("m4a".equalsIgnoreCase(ext) || "wav".equalsIgnoreCase(ext)) {
							setDataSource(path,PLAYER_ANDLESS);
							return;
						}
					}
					// On failure mMode keeps its old value and only the initialized flag is
					// cleared.
					mIsInitialized = false;
					return;
				} catch (IllegalArgumentException e) {
					mIsInitialized = false;
					return;
				}
				// Listeners are attached only after a successful prepare.
				mMediaPlayer.setOnErrorListener(errorListener);
				mMediaPlayer.setOnCompletionListener(completeListener);
				mMode = MODE_NORMAL;
			}
			// Both success paths reach this line; the failure paths return before it.
			mIsInitialized = true;
		}

		public boolean isInitialized() {
			return mIsInitialized;
		}

		public void start() {
			switch (mMode) {
			case MODE_NORMAL:
				mMediaPlayer.start();
				break;
			case MODE_ANDLESS:
				AndlessPlayingThread.play();
				break;
			}
		}

		public void stop() {
			switch (mMode) {
			case MODE_NORMAL:
				mMediaPlayer.reset();
				mIsInitialized = false;
				break;
			case MODE_ANDLESS:
				AndlessPlayingThread.stopPlayback();
				break;
			}
		}

		public void pause() {
			switch (mMode) {
			case MODE_NORMAL:
				mMediaPlayer.pause();
				break;
			case MODE_ANDLESS:
				AndlessPlayingThread.pausePlayback();
				break;
			}
		}

		public boolean isPlaying() {
			switch (mMode) {
			case MODE_NORMAL:
				return mMediaPlayer.isPlaying();
			case MODE_ANDLESS:
				return AndlessPlayingThread.isPlaying();
			}
			return false;
		}

		MediaPlayer.OnCompletionListener completeListener = new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// The 30-second wake lock keeps the device awake until the handler has opened and
				// started the next track.
				mWakeLock.acquire(30000);
				mHandler.sendEmptyMessage(TRACK_ENDED);
				mHandler.sendEmptyMessage(RELEASE_WAKELOCK);
			}
		};
		
		AndlessPlayingThread.OnCompleteListener mAndlessCompleteListener = new AndlessPlayingThread.OnCompleteListener() {

			@Override
			public void onComplete(int playResult) {
				Log.d("Meridian","Andless onComplete(), playResult="+playResult);
				mWakeLock.acquire(30000);
				mHandler.sendEmptyMessage(TRACK_ENDED);
				mHandler.sendEmptyMessage(RELEASE_WAKELOCK);
			}
			
		};
		AndlessPlayingThread.OnErrorListener mAndlessErrorListener = new AndlessPlayingThread.OnErrorListener() {
			@Override
			public void onError(int errorCode, String path) {
				// A positive error code stops Andless and reopens the file with PLAYER_ANDROID,
				// which cannot fall back to Andless again.
				if (errorCode > 0) {
					Log.w("Meridian", "Andless error, code=" + errorCode);
						
					stop();
					setDataSource(path, PLAYER_ANDROID);
				}
			}
		};		
		
		MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					// A crashed media server leaves the MediaPlayer unusable, so it is released
					// and replaced and recovery is posted two seconds later.
					mIsInitialized = false;
					mMediaPlayer.release();
					mMediaPlayer = new MediaPlayer();
					mMediaPlayer.setWakeMode(MusicPlaybackService.this,
							PowerManager.PARTIAL_WAKE_LOCK);
					mHandler.sendMessageDelayed(mHandler
							.obtainMessage(SERVER_DIED), 2000);
					// Returning true marks the error handled, so MediaPlayer does not also call
					// the completion listener.
					return true;
				default:
					break;
				}
				return false;
			}
		};

		public void setHandler(Handler handler) {
			mHandler = handler;
		}

		public int getAudioSessionId() {
			// Returns 0 in Andless mode, or when the platform lacks getAudioSessionId or the
			// reflective call throws.
			int ret = 0;
			switch (mMode) {
			case MODE_NORMAL:
				try {
					Class<?> c = Class.forName("android.media.MediaPlayer");
					Method getid = c.getMethod("getAudioSessionId");
					ret = (Integer) getid.invoke(mMediaPlayer);
				}catch (Exception e) {}
				break;
			case MODE_ANDLESS:
				break;
			}
			return ret;
			
		}
		
		
		public long duration() {
			// Andless reports its own duration and position; every other mode reads the
			// MediaPlayer.
			switch (mMode) {
			case MODE_ANDLESS:
				return AndlessPlayingThread.getDuration();
			}			
			return mMediaPlayer.getDuration();
		}

		public long position() {
			switch (mMode) {
			case MODE_ANDLESS:
				return AndlessPlayingThread.getPosition();
			}
			return mMediaPlayer.getCurrentPosition();
		}

		/**
		 * If this method is executed, the click of next might be ignored. Take
		 * care of this behavior.
		 * 
		 * @param whereto
		 *            position to seek to
		 * @return The parameter. It does not give a correct feedback.
		 */
		public long seek(long whereto) {
			switch (mMode) {
			case MODE_ANDLESS:
				AndlessPlayingThread.seek(whereto);
				break;
			default:
				// Only the MediaPlayer branch sets mSeeked and realigns the cue queue to the new
				// position, announcing the track and re-arming the boundary timer.
				mSeeked = true;
				mMediaPlayer.seekTo((int) whereto);
				/*
				 * The cue queue identifies the music file by its name, so it
				 * has to be told the new position in the current file.
				 */
				if (sQueue.getMode() == 1) {
					((CueMQueue) sQueue).moveToPosition(new File(mFileToPlay)
							.getName(), whereto);
					notifyChange(META_CHANGED);
					scheduleNextCueUpdate();
				}
			}
			return whereto;
		}

		public void setVolume(float vol) {
			switch (mMode) {
			case MODE_NORMAL:
				// The same level goes to both channels, so the fade-in keeps the balance
				// unchanged.
				mMediaPlayer.setVolume(vol, vol);
				break;
			case MODE_ANDLESS:
				AndlessPlayingThread.setVolume(vol);
				break;
			}		
		}
	}

	/**
	 * Calls startForeground(int, Notification) through reflection, falling
	 * back on setForeground() where that method is missing.
	 */
	void startForegroundCompat(int id, Notification notification) {
		if (mStartForeground != null) {
			// The argument array is filled on each call because the same array serves every
			// invocation.
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			try {
				mStartForeground.invoke(this, mStartForegroundArgs);
			} catch (InvocationTargetException e) {
				Log.w("Meridian",
						"Unable to invoke startForeground", e);
			} catch (IllegalAccessException e) {
				Log.w("Meridian",
						"Unable to invoke startForeground", e);
			}
			return;
		}

		// Fall back on the old API.
		setForeground(true);
		mNM.notify(id, notification);
	}

	void stopForegroundCompat(int id) {
		if (mStopForeground != null) {
			// TRUE asks stopForeground to also remove the notification; the fallback cancels it by
			// id before clearing the foreground flag.
			mStopForegroundArgs[0] = Boolean.TRUE;
			try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			} catch (InvocationTargetException e) {
				Log.w("Meridian",
						"Unable to invoke stopForeground", e);
			} catch (IllegalAccessException e) {
				Log.w("Meridian",
						"Unable to invoke stopForeground", e);
			}
			return;
		}
		mNM.cancel(id);
		setForeground(false);
	}

	/**
	 * Registers the media button receiver with the AudioManager through
	 * reflection, if the platform has the method.
	 */
	private void registerRemoteControl() {
		// Called on every start request; an exception thrown inside the platform call is unwrapped
		// and rethrown as unchecked.
		try {
			if (mRegisterMediaButtonEventReceiver != null) {
				mRegisterMediaButtonEventReceiver.invoke(mAudioManager,
						mMediaButtonIntentReceiver);
			}
		} catch (InvocationTargetException ite) {
			// Unpack original exception when possible
			Throwable cause = ite.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			} else {
				// Unexpected checked exception; wrap and re-throw
				throw new RuntimeException(ite);
			}
		} catch (IllegalAccessException ie) {
			Log.e("Meridian", "unexpected " + ie);
		}
	}

	/**
	 * Unregisters the media button receiver from the AudioManager.
	 * 
	 * @see registerRemoteControl
	 */
	private void unregisterRemoteControl() {
		// Called from onDestroy with the same component registered in handleServiceStart.
		try {
			if (mUnregisterMediaButtonEventReceiver != null) {
				mUnregisterMediaButtonEventReceiver.invoke(mAudioManager,
						mMediaButtonIntentReceiver);
			}
		} catch (InvocationTargetException ite) {
			// Unpack original exception when possible
			Throwable cause = ite.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			} else {
				// Unexpected checked exception; wrap and re-throw
				throw new RuntimeException(ite);
			}
		} catch (IllegalAccessException ie) {
			Log.e("Meridian", "unexpected " + ie);
		}

	}

}
