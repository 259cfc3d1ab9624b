package org.norlara.meridianprc.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that takes all the room its parent gives it instead of keeping the video's aspect
 * ratio, so the video fills the screen.
 */
public class MeridianVideoView extends VideoView {

	public MeridianVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));
	}
}
