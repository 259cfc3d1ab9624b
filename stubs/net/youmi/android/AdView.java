package net.youmi.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for an ad service's banner view. No ads are shown: it is a thin empty bar.
 */
public class AdView extends View {

	public AdView(Context context, int bgColor, int textColor, int alpha) {
		super(context);
		setBackgroundColor(bgColor);
		setMinimumHeight(1);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMinimumHeight(1);
	}
}
