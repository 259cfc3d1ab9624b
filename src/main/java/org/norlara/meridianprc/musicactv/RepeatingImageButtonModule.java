package org.norlara.meridianprc.musicactv;

import android.os.RemoteException;
import android.os.SystemClock;
import android.view.View;

import org.norlara.meridianprc.IMusicPlaybackService;
import org.norlara.meridianprc.RepeatingImageButton;

/**
 * Rewind and fast-forward for held prev/next buttons: scans from the position at the start of the
 * hold with a step that grows the longer the button is held, seeks the service at most every
 * 250 ms and keeps the target in the position override so the screen shows it meanwhile.
 */
public class RepeatingImageButtonModule {

	public interface IRepeatingImageButtonCallback {
		/** Redraws time and progress; returns ms until the next refresh is due. */
		long refreshNow();
		IMusicPlaybackService getService();
		/** Current playback position in ms, -1 without a service. */
		int getCurrentPosition();
	}

	private IRepeatingImageButtonCallback mCallback;
	private long mStartSeekPos = 0;
	private long mLastSeekEventTime = 0;
	private long mPosOverride = -1;

	public RepeatingImageButton.RepeatListener rewindListener = new RepeatingImageButton.RepeatListener() {
		public void onRepeat(View v, long heldMs, int repeatCount) {
			scan(-1, heldMs, repeatCount);
		}
	};

	public RepeatingImageButton.RepeatListener ffwdListener = new RepeatingImageButton.RepeatListener() {
		public void onRepeat(View v, long heldMs, int repeatCount) {
			scan(1, heldMs, repeatCount);
		}
	};

	public RepeatingImageButtonModule(IRepeatingImageButtonCallback cb) {
		mCallback = cb;
	}

	public long getPositionOverride() {
		return mPosOverride;
	}

	public void setPositionOverride(long pos) {
		mPosOverride = pos;
	}

	public long getLastSeekEventTime() {
		return mLastSeekEventTime;
	}

	public void setLastSeekEventTime(long time) {
		mLastSeekEventTime = time;
	}

	/**
	 * @param dir -1 rewind, 1 fast forward
	 * @param repeatCount 0 at the start of a hold, -1 on release
	 */
	private void scan(int dir, long heldMs, int repeatCount) {
		IMusicPlaybackService service = mCallback.getService();
		if (service == null) {
			return;
		}
		try {
			if (repeatCount == 0) {
				mStartSeekPos = mCallback.getCurrentPosition();
				mLastSeekEventTime = 0;
				return;
			}
			// 10x speed for the first 5 s of holding, 40x after that
			long step = heldMs < 5000 ? heldMs * 10 : 50000 + (heldMs - 5000) * 40;
			long newpos = mStartSeekPos + dir * step;
			long duration = service.duration();
			if (newpos < 0) {
				newpos = 0;
			} else if (duration > 0 && newpos > duration) {
				newpos = duration;
			}
			long now = SystemClock.elapsedRealtime();
			if (repeatCount < 0 || now - mLastSeekEventTime > 250) {
				mLastSeekEventTime = now;
				service.seek(newpos);
			}
			mPosOverride = repeatCount < 0 ? -1 : newpos;
			mCallback.refreshNow();
		} catch (RemoteException ex) {
		}
	}
}
