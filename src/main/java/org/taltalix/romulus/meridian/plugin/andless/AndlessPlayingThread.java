/*
 * Plays lossless files through the Andless native calls on one shared thread object created when
 * the class loads. Static methods called from other threads set the path, start position and
 * listeners on that instance and send pause, resume, stop, seek and volume calls to its native
 * context. Meanwhile run() loops: it plays the file, replays from a new second when a seek is
 * pending, reports errors and completion, then marks itself stopped and waits until play()
 * signals. The first play() starts the thread and later ones wake it, with mPlayStatus and sSeekTo
 * shared between the caller threads and the playing thread.
 */
package org.taltalix.romulus.meridian.plugin.andless;

import android.os.Process;
import android.util.Log;

import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.database.MConfig;

/**
 * Playing thread.
 *
 */
public class AndlessPlayingThread extends Thread {
	
	/**
	 * INIT lasts until the first play() starts the thread; run() sets PLAYING and STOP, and the
	 * pause, resume and stop methods set PAUSED, PLAYING and STOP from the caller's thread.
	 */
	private static final int STATE_INIT = 0;
	private static final int STATE_STOP = 1;
	private static final int STATE_PAUSED = 2;
	private static final int STATE_PLAYING = 3;
	
	private String mPath;
	/**
	 * Start offset in whole seconds, passed to the native play call and added to the reported
	 * position; it is kept across plays, so the next play() reuses it unless it is set again.
	 */
	private int mStartPosition = 0;
	
	private int ctx = 0;
	/**
	 * Built at class loading, so audioInit runs then; every static method acts on this instance.
	 */
	private static AndlessPlayingThread sInstance = new AndlessPlayingThread();
	private int mPlayStatus = STATE_INIT;
	/**
	 * Set by play() after a stop, under this instance's lock, so a play() that comes before run()
	 * reaches its wait is not lost.
	 */
	private boolean mPlayRequested = false;
	/**
	 * Pending seek in seconds; run() acts only on values above zero, and -1 means none.
	 */
	private static int sSeekTo = -1;
	
	public AndlessPlayingThread() {
		// ctx starts at 0 and takes audioInit's result; nothing in this class changes it later,
		// and 0 or less keeps run() from playing at all.
		ctx = AndlessInterface.audioInit(ctx, AndlessInterface.MODE_LIBMEDIA);
		Log.d("Meridian", "audioInit()");
	}
	
	@Override
	public void run() {
		if (MConfig.isDebugFor(5))
			Log.v("Meridian", "thread starts, id=" + currentThread().getId());
		Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
		while (ctx > 0) {
			int result;
			do {
				if (MConfig.isDebugFor(5))
					Log.v("Meridian", "thread goes to play, id=" + currentThread().getId());
				mPlayStatus = STATE_PLAYING;
				
				// The extension chooses the decoder, and m4a is played as ALAC. An unsupported
				// extension is reported as a format error.
				String ext = Utils.getExtension(mPath);
				if (ext.equalsIgnoreCase("flac")) {
					result = AndlessInterface.flacPlay(ctx, mPath, mStartPosition);
				} else if (ext.equalsIgnoreCase("ape")) {
					result = AndlessInterface.apePlay(ctx, mPath, mStartPosition);
				} else if (ext.equalsIgnoreCase("wv")) {
					result = AndlessInterface.wvPlay(ctx, mPath, mStartPosition);
				} else if (ext.equalsIgnoreCase("mpc")) {
					result = AndlessInterface.mpcPlay(ctx, mPath, mStartPosition);
				} else if (ext.equalsIgnoreCase("m4a")) {
					result = AndlessInterface.alacPlay(ctx, mPath, mStartPosition);
				} else if (ext.equalsIgnoreCase("wav")) {
					result = AndlessInterface.wavPlay(ctx, mPath, mStartPosition);
				} else {
					Log.e("Meridian", "Not a supported lossless filename.");
					result = AndlessInterface.LIBLOSSLESS_ERR_FORMAT;
					break;
				}
				
				if (MConfig.isDebugFor(5))
					Log.v("Meridian", "thread finishes play, status=" + mPlayStatus
							+ ", seekto=" + sSeekTo + ", id=" + currentThread().getId());
				
				// A seek while playing stops the native call, and this stored second becomes the
				// new start for replaying the same file. Without one the loop ends, as after a
				// normal end or stopPlayback, which clears sSeekTo first.
				if (sSeekTo > 0) {
					//Seek the file when Andless is playing native library
					mStartPosition = sSeekTo;
					sSeekTo = -1;
				}
				else {
					break;
				}
			} while (true);
			
			// Any nonzero result, including the format error for an unknown extension, goes to the
			// error listener, and the completion listener may then get the same result.
			if (result != 0 && mErrorListener != null) {
				mErrorListener.onError(result, mPath);
			}
			
			// stopPlayback sets STOP before stopping the native call, so a caller's stop gets no
			// completion callback, while an ended track or an error does.
			if (mCompleteListener != null && mPlayStatus != STATE_STOP) {
				mCompleteListener.onComplete(result);
			}
			mPlayStatus = STATE_STOP;
			try {
				synchronized(this) {
					// Looping guards against spurious wake-ups, and clearing the flag makes the
					// next stop wait for a fresh play().
					while (!mPlayRequested)
						wait();
					mPlayRequested = false;
				}
			} catch (InterruptedException e) {
				Log.w("Meridian", "", e);
			}
		}
		
		// Reached only when ctx was not positive from the start.
		Log.e("Meridian", "Andless context is zero.");
		AndlessInterface.audioExit(ctx);
		Log.d("Meridian", "audioExit()");
	}
	
	public static void setDataSource(final String path) {
		sInstance.mPath = path;
	}
	
	public static void pausePlayback() {
		// Each native control call runs with the caller's thread raised to urgent-audio priority,
		// then restored to its previous priority.
		int priority = Process.getThreadPriority(Process.myTid());
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		AndlessInterface.audioPause(sInstance.ctx);
		Process.setThreadPriority(priority);
		sInstance.mPlayStatus = STATE_PAUSED;
	}
	
	public static void resumePlayback() {
		int priority = Process.getThreadPriority(Process.myTid());
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		AndlessInterface.audioResume(sInstance.ctx);
		Process.setThreadPriority(priority);
		sInstance.mPlayStatus = STATE_PLAYING;
	}
	
	public static void stopPlayback() {
		if (MConfig.isDebugFor(5))
			Log.v("Meridian", "stop, status=" + sInstance.mPlayStatus);
		// Before the first play() there is nothing to stop, and clearing sSeekTo keeps run() from
		// restarting after the stop.
		if (sInstance.mPlayStatus != STATE_INIT) {
			sInstance.mPlayStatus = STATE_STOP;
			sSeekTo = -1;
			int priority = Process.getThreadPriority(Process.myTid());
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			AndlessInterface.audioStop(sInstance.ctx);
			Process.setThreadPriority(priority);
		}
	}
	
	public static boolean isPlaying() {
		return sInstance.mPlayStatus == STATE_PLAYING;
	}
	
	public static void play() {
		if (MConfig.isDebugFor(5))
			Log.v("Meridian", "Going to play, status=" + sInstance.mPlayStatus);
		// STOP wakes the waiting run() loop to play the current path from mStartPosition, and
		// PLAYING is left as it is.
		switch (sInstance.mPlayStatus) {
		case STATE_INIT:
			sInstance.start();
			break;
		case STATE_STOP:
			String path = sInstance.mPath;
			OnCompleteListener listener = sInstance.mCompleteListener;
			OnErrorListener errorListener = sInstance.mErrorListener;
			sInstance.mPath = path;
			sInstance.mCompleteListener = listener;
			sInstance.mErrorListener = errorListener;
			synchronized(sInstance) {
				sInstance.mPlayRequested = true;
				sInstance.notifyAll();
			}
			break;
		case STATE_PAUSED:
			resumePlayback();
			break;
		default:
			break;
		}
	}
	
	public synchronized static void seek(final long whereto) {
		if (MConfig.isDebugFor(5))
			Log.v("Meridian", "seek() called, status=" + sInstance.mPlayStatus);
		// When not playing, the millisecond target only sets the start for the next play; 125,400
		// ms gives second 125.
		if (sInstance.mPlayStatus != STATE_PLAYING) {
			sSeekTo = -1;
			setStartPosition(whereto);
		}
		else {
			/**Stops the native playback; run() restarts it from sSeekTo.*/
			sSeekTo = (int) (whereto / 1000);
			// run() counts only positive values as a pending seek, so any target under 1000 ms
			// restarts at second 1.
			if (sSeekTo == 0) sSeekTo = 1;
			int priority = Process.getThreadPriority(Process.myTid());
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			AndlessInterface.audioStop(sInstance.ctx);
			Process.setThreadPriority(priority);
		}
	}
	
	public static long getDuration() {
		int priority = Process.getThreadPriority(Process.myTid());
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		long ret = AndlessInterface.audioGetDuration(sInstance.ctx);
		Process.setThreadPriority(priority);
		return 1000L * ret;
	}
	
	public static long getPosition() {
		int priority = Process.getThreadPriority(Process.myTid());
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		long ret = AndlessInterface.audioGetCurPosition(sInstance.ctx);
		Process.setThreadPriority(priority);
		// The native position is counted from where playback began, so the start second is added:
		// start 125 and native 10 give 135,000 ms.
		return 1000L * (sInstance.mStartPosition + ret);
	}
	
	public static void setStartPosition(final long pos) {
		sInstance.mStartPosition = (int) (pos / 1000);
	}
	
	public static void setVolume(final float vol) {
		int priority = Process.getThreadPriority(Process.myTid());
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		// The float is truncated toward zero, so 75.9 becomes 75.
		AndlessInterface.audioSetVolume(sInstance.ctx, (int) vol);
		Process.setThreadPriority(priority);
	}
	
	/** Implements when playback completes. */
	public interface OnCompleteListener {
		/**
		 * @param playResult Native code playing result
		 */
		void onComplete(int playResult);
	}
	
	/** Implements when playback error occurred. */
	public interface OnErrorListener {
		/**
		 * @param playResult Native code playing result, a AndlessInterface.LIBLOSSLESS_ERR_* value
		 * @param path File path
		 */
		void onError(int playResult, String path);
	}
	
	private OnCompleteListener mCompleteListener;
	private OnErrorListener mErrorListener;
	
	public static void setOnCompleteListener(OnCompleteListener listener) {
		sInstance.mCompleteListener = listener;
	}
	
	public static void setOnErrorListener(OnErrorListener listener) {
		sInstance.mErrorListener = listener;
	}

}
