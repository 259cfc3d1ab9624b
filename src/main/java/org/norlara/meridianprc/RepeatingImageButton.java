package org.norlara.meridianprc;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * An ImageButton that, once held past the long-press timeout, calls its RepeatListener every
 * interval until released, and a last time with repeat count -1 on release. A short tap is a
 * normal click.
 */
public class RepeatingImageButton extends ImageButton {

	public interface RepeatListener {
		/**
		 * @param v the button
		 * @param heldMs time since the repeating started
		 * @param repeatCount 0, 1, 2... while held; -1 on release
		 */
		void onRepeat(View v, long heldMs, int repeatCount);
	}

	private RepeatListener mListener;
	private long mInterval = 500;
	private long mStartTime;
	private int mRepeatCount;
	private boolean mRepeating = false;

	private final Runnable mRepeater = new Runnable() {
		public void run() {
			doRepeat(false);
			if (isPressed()) {
				postDelayed(this, mInterval);
			}
		}
	};

	public RepeatingImageButton(Context context) {
		this(context, null);
	}

	public RepeatingImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setLongClickable(true);
	}

	public void setRepeatListener(RepeatListener l, long intervalMs) {
		mListener = l;
		mInterval = intervalMs;
	}

	@Override
	public boolean performLongClick() {
		if (mListener == null) {
			return super.performLongClick();
		}
		// Consuming the long click keeps the release from also counting as a click.
		mStartTime = SystemClock.elapsedRealtime();
		mRepeatCount = 0;
		mRepeating = true;
		post(mRepeater);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			removeCallbacks(mRepeater);
			if (mRepeating) {
				doRepeat(true);
				mRepeating = false;
			}
		}
		return super.onTouchEvent(event);
	}

	private void doRepeat(boolean last) {
		if (mListener != null) {
			mListener.onRepeat(this, SystemClock.elapsedRealtime() - mStartTime,
					last ? -1 : mRepeatCount++);
		}
	}
}
