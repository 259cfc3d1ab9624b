package org.norlara.meridianprc.widget;

import org.norlara.meridianprc.R;

/**
 * The 3x4 music widget (layout widget_3x4_control); the logic is in WidgetProviderBase.
 */
public class WidgetProvider3x4 extends WidgetProviderBase {

	private static WidgetProvider3x4 sInstance;

	public static synchronized WidgetProvider3x4 getInstance() {
		if (sInstance == null) {
			sInstance = new WidgetProvider3x4();
		}
		return sInstance;
	}

	@Override
	protected int getLayout() {
		return R.layout.widget_3x4_control;
	}
}
