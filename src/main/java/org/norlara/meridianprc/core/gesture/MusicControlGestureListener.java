/*
 * Turns a touch stream into a gesture string of direction letters for music control and reports it
 * to the callback when the finger lifts. A press resets the inherited tracking state. Each move
 * classifies its step's direction and then extends the current segment or closes it. The lift
 * flushes the last segment and then cancels or delivers the string.
 */
package org.norlara.meridianprc.core.gesture;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

public class MusicControlGestureListener extends GestureListener {
	
	public static int Threshold_SeekMovement = 5;
	private Point initpos;
	
	protected IROGestureCallback caller; 

	public MusicControlGestureListener(Context ctx, IROGestureCallback caller) {
		super(ctx, caller);
		this.caller = caller;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startGesture(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			identify(ev);			
			break;
		case MotionEvent.ACTION_UP:
			if(mMovement > 12.0F)
				updateGestureString();
			
			// mEventTime is refreshed on every move, so this measures the pause since the last
			// move or the press, not the whole gesture; a pause over one second cancels.
			if (ev.getEventTime() - mEventTime > 1000) {
				mGestureString = "";
				caller.onGestureCancel();
			}
			else {
				// a long horizontal travel doubles a single-direction gesture
				Point pos = new Point((int)mX,(int)mY);
				// Compares the last move position with the press point and checks only the x
				// distance; only a single-letter string is doubled, e.g. "R" with 150 px of x
				// travel becomes "RR".
				if (Math.abs(pos.x - initpos.x) > 140) {
					if (mGestureString.equals("R"))
						mGestureString = "RR";
					else if (mGestureString.equals("L"))
						mGestureString = "LL";
					else if (mGestureString.equals("U"))
						mGestureString = "UU";
					else if (mGestureString.equals("D"))
						mGestureString = "DD";
				}
				caller.onGestureDone(mGestureString);
			}
			
			break;
		}
		return true;
	}

	@Override
	protected void startGesture(MotionEvent ev) {
		mX = ev.getX();
		mY = ev.getY();
		initpos = new Point((int)mX,(int)mY);
		
		mMovement = 0;
		mGestureString = "";
		mCurrentDirection = -1;
		mEventTime = ev.getEventTime();
	}

	@Override
	protected void identify(MotionEvent ev) {
		int dir = -1;
		float dx = ev.getX() - mX;
		float dy = ev.getY() - mY;
		
		if (dx == 0) {
			if (dy < 0) {
				dir = 0;
			} else if (dy > 0) {
				dir = 1;
			}
		} else {
			float tan = dy / dx;
			// Direction codes are 0 up, 1 down, 2 left, 3 right; slopes between 0.7 and 1.2 in
			// magnitude leave dir at -1, e.g. dx 10 and dy 10 give tan 1 and no direction.
			if (tan < 0.7 && tan > -0.7) {
				dir = dx > 0 ? 3 : 2;
			} else if(tan > 1.2 || tan < -1.2) {
				dir = dy > 0 ? 1 : 0;
			}
		}
		
		mX = ev.getX();
		mY = ev.getY();
		mEventTime = ev.getEventTime();
		float movement = (float) Math.sqrt(dx * dx + dy * dy);
		
		// A change after a segment of more than 12 px closes that segment; a shorter segment is
		// treated as jitter.
		if (dir != mCurrentDirection && mCurrentDirection != -1) {
			if (mMovement > 12.0F) {
				updateGestureString();
				mCurrentDirection = dir;
				mMovement = movement;
			} else {
				if(mGestureString.length() == 0) {
					mCurrentDirection = -1;
					mMovement = movement;
				} else {
					switch (mGestureString.charAt(mGestureString.length() - 1)) {
					case 'U':
						mCurrentDirection = 0;
						break;
					case 'D':
						mCurrentDirection = 1;
						break;
					case 'L':
						mCurrentDirection = 2;
						break;
					case 'R':
						mCurrentDirection = 3;
						break;
					}
					
					// Reopens the previous segment: its letter is removed and its direction
					// restored, and 13 puts it back over the 12 px threshold so the next change or
					// the lift commits it again.
					mGestureString = mGestureString.substring(0, mGestureString.length() - 1);
					mMovement = 13.0F;
				}
			}
		} else {
			mCurrentDirection = dir;
			mMovement += movement;
		}
	}
	
}
