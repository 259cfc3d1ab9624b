package org.norlara.meridianprc.core.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Base of the touch gesture recognisers. Subclasses track the finger in startGesture/identify
 * and build mGestureString from the directions passed (U, D, L, R); the callback gets the
 * finished string.
 */
public abstract class GestureListener implements View.OnTouchListener {

	/** Receives the recognised gesture, e.g. "UR", or a cancel. */
	public interface IROGestureCallback {
		void onGestureCancel();
		void onGestureDone(String gesture);
	}

	protected Context ctx;
	protected float mX, mY, mMovement;
	protected String mGestureString = "";
	/** 0 up, 1 down, 2 left, 3 right, -1 none yet. */
	protected int mCurrentDirection = -1;
	protected long mEventTime;

	public GestureListener(Context ctx, IROGestureCallback callback) {
		this.ctx = ctx;
	}

	protected abstract void startGesture(MotionEvent ev);

	protected abstract void identify(MotionEvent ev);

	/** Appends the letter of the current direction; nothing when there is none. */
	protected void updateGestureString() {
		switch (mCurrentDirection) {
		case 0:
			mGestureString += "U";
			break;
		case 1:
			mGestureString += "D";
			break;
		case 2:
			mGestureString += "L";
			break;
		case 3:
			mGestureString += "R";
			break;
		}
	}
}
