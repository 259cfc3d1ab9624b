package org.norlara.meridianprc.widget;

import org.norlara.meridianprc.R;

/**
 * The 1x2 music widget (layout widget_1x2_control); the logic is in WidgetProviderBase.
 */
public class WidgetProvider1x2 extends WidgetProviderBase {

	private static WidgetProvider1x2 sInstance;

	public static synchronized WidgetProvider1x2 getInstance() {
		if (sInstance == null) {
			sInstance = new WidgetProvider1x2();
		}
		return sInstance;
	}

	@Override
	protected int getLayout() {
		return R.layout.widget_1x2_control;
	}
}
