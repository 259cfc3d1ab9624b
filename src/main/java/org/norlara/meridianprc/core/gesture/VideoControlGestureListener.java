/*
 * Interprets touches on a video view as seek, hold-adjust or direction-letter gestures; when the
 * gesture preference is off, a press only toggles the panel. A press resets tracking. Each move
 * can start a hold ("H") after a pause or a horizontal seek ("S") from the press point, feed an
 * active S or H mode to the callback, or fall through to the same segment tracking used for letter
 * gestures. The lift flushes the last segment and delivers the string.
 */
package org.norlara.meridianprc.core.gesture;

import android.content.Context;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.norlara.meridianprc.core.Utils;

public class VideoControlGestureListener extends GestureListener {
	
	public static int Threshold_SeekMovement = 5;
	private Point initpos;
	private int seekBase;
 
	public interface IVideoControlGestureCallback extends IROGestureCallback {
		int getCurrentPosition();
		void switchPanelDisplay();
		void shift(int basis, int offset);
		void holdshift(float fps);
		void onGestureHold();
		Context getContext();
	}
	
	protected IVideoControlGestureCallback caller; 

	public VideoControlGestureListener(Context ctx, IVideoControlGestureCallback caller) {
		super(ctx, caller);
		this.ctx = ctx;
		this.caller = caller;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		final int motion = ev.getAction();
		
		// The preference counts as true when unset; when it is off, moves and lifts are consumed
		// without any tracking.
		if(!PreferenceManager.getDefaultSharedPreferences(ctx)
				.getBoolean("pref_use_gestures_video_key", true)) {
			if (motion == MotionEvent.ACTION_DOWN) {
				caller.switchPanelDisplay();
			}
			return true;
		}
		
		switch (motion) {
		case MotionEvent.ACTION_DOWN:
			startGesture(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			identify(ev);			
			break;
		case MotionEvent.ACTION_UP:
			if(mMovement > 12.0F)
				updateGestureString();
			
			// Unlike the music listener, there is no timeout and no doubling, so the string,
			// possibly "S" or "H", is delivered as it is.
			caller.onGestureDone(mGestureString);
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
			// Same classification as the music listener: a |tan| under 0.7 is horizontal, one over
			// 1.2 is vertical, and anything between leaves -1.
			float tan = dy / dx;
			if (tan < 0.7 && tan > -0.7) {
				dir = dx > 0 ? 3 : 2;
			} else if(tan > 1.2 || tan < -1.2) {
				dir = dy > 0 ? 1 : 0;
			}
		}
		
			float movement = (float) Math.sqrt(dx * dx + dy * dy);
		
		// Only a step over 1.8 px refreshes the timer, so a hold needs the finger nearly still for
		// 700 ms while no gesture has begun; the early return leaves mX and mY at the earlier
		// point.
		if (movement > 1.8)
			mEventTime = ev.getEventTime();		
		else if (ev.getEventTime() - mEventTime >= 700 && "".equals(mGestureString)) {
			mGestureString = "H";
			caller.onGestureHold();
			Utils.vibrate(ctx);
			return;
		}
		
		mX = ev.getX();
		mY = ev.getY();	
		
		/* Start seeking from the current position */
		if ("".equals(mGestureString) && (dir == 2 || dir == 3)) {
			float dx_init = ev.getX() - initpos.x;
			float dy_init = ev.getY() - initpos.y;
			float movementFromStart = (float) Math.sqrt(dx_init * dx_init + dy_init * dy_init);
			float tan;
			if(dx_init == 0) tan = 999;
			else tan = dy_init/dx_init;
			// Measured from the press point: e.g. 6 px right and 2 px down give a distance of
			// about 6.3, which is over 5, and a tan of 0.33, so S starts and the current position
			// becomes the fixed base.
			if(movementFromStart > Threshold_SeekMovement && tan < 0.7 && tan > -0.7) {
				mGestureString = "S";
				seekBase = caller.getCurrentPosition();
			}
		}
		
		/* S gesture move forward/backward */
		if(mGestureString.equals("S")){
			if(movement < 1) 
				return;
			
			int offset = 0;
			float doffset = 0;
			switch(dir) {
				case 2:
					doffset = -movement;
					break;
				case 3:
					doffset = movement;
					break;
				// Vertical or ambiguous steps are ignored while seeking.
				default:
					return;
			}
			
			// Each step maps 1 px to 500 units, e.g. 3 px right gives 1500; the offset comes from
			// this step alone while the base stays fixed.
			offset = (int) (doffset / 2.0F * 1000.0F);
			
			caller.shift(seekBase,offset);
			return;
		}
		
		/* H gesture moves the cursor */
		else if (mGestureString.equals("H")) {
			if (movement < 0.6) 
				return;
			float dpos = 0;
			switch(dir) {
				case 0:
					dpos = movement;
					break;
				case 1:
					dpos = -movement;
					break;	
			}
			// A horizontal or ambiguous step in hold mode falls through to the segment tracking
			// below.
			if (dpos != 0) {
				// Up is positive; e.g. 6 px up passes 6/120 = 0.05.
				caller.holdshift(dpos/(2.0f * 60.0f));
				return;
			}
		}
		
		// Segment tracking mirrors the music listener: a direction change after 12 px or less
		// counts as jitter, and the previous letter is reopened at 13 so it stays over the
		// threshold.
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
