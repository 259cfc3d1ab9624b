package org.norlara.meridianprc.widget;

import org.norlara.meridianprc.R;

/**
 * The 1x4 music widget (layout widget_1x4_control); the logic is in WidgetProviderBase.
 */
public class WidgetProvider1x4 extends WidgetProviderBase {

	private static WidgetProvider1x4 sInstance;

	public static synchronized WidgetProvider1x4 getInstance() {
		if (sInstance == null) {
			sInstance = new WidgetProvider1x4();
		}
		return sInstance;
	}

	@Override
	protected int getLayout() {
		return R.layout.widget_1x4_control;
	}
}
