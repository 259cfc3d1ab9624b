/*
 * Sits over a play screen, draws the finger's path and passes every touch on to a gesture
 * recogniser. One of the two setup methods chooses the recogniser; attach wraps it in a touch
 * listener that first updates the trail and redraws, then hands the event over. onDraw turns the
 * trail into one stroked path.
 */
package org.norlara.meridianprc;

import java.util.ArrayList;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.norlara.meridianprc.core.gesture.GestureListener;
import org.norlara.meridianprc.core.gesture.MusicControlGestureListener;
import org.norlara.meridianprc.core.gesture.VideoControlGestureListener;

/**
 * Transparent overlay that takes the touches of a play screen, feeds them to a gesture
 * recogniser and draws the finger trail until the finger lifts.
 */
public class GestureDrawerView extends View {

	/**
	 * Finger positions since the last ACTION_DOWN, in view coordinates.
	 */
	private final ArrayList<Point> mTrail = new ArrayList<Point>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();

	public GestureDrawerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.argb(160, 255, 220, 0));
		mPaint.setStyle(Paint.Style.STROKE);
		// 6 dp converted to pixels, e.g. 12 px at density 2.
		mPaint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setupAudioListener(GestureListener.IROGestureCallback cb) {
		attach(new MusicControlGestureListener(getContext(), cb));
	}

	public void setupVideoListener(VideoControlGestureListener.IVideoControlGestureCallback cb) {
		attach(new VideoControlGestureListener(getContext(), cb));
	}

	/**
	 * setOnTouchListener replaces any earlier listener, so only the recogniser of the last setup
	 * call is used.
	 */
	private void attach(final View.OnTouchListener recogniser) {
		setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mTrail.clear();
					addPoint(ev);
					break;
				case MotionEvent.ACTION_MOVE:
					addPoint(ev);
					break;
				// Up, cancel and any other action clear the trail, so the line vanishes when the
				// finger lifts.
				default:
					mTrail.clear();
					break;
				}
				invalidate();
				// The recogniser's return value decides whether the touch is consumed.
				return recogniser.onTouch(v, ev);
			}
		});
	}

	private void addPoint(MotionEvent ev) {
		Point p = new Point();
		p.x = ev.getX();
		p.y = ev.getY();
		mTrail.add(p);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With fewer than two points there is no segment to draw.
		if (mTrail.size() < 2) {
			return;
		}
		mPath.reset();
		mPath.moveTo(mTrail.get(0).x, mTrail.get(0).y);
		for (int i = 1; i < mTrail.size(); i++) {
			mPath.lineTo(mTrail.get(i).x, mTrail.get(i).y);
		}
		canvas.drawPath(mPath, mPaint);
	}
}
