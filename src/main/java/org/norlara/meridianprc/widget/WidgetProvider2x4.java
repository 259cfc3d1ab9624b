package org.norlara.meridianprc.widget;

import org.norlara.meridianprc.R;

/**
 * The 2x4 music widget (layout widget_2x4_control); the logic is in WidgetProviderBase.
 */
public class WidgetProvider2x4 extends WidgetProviderBase {

	private static WidgetProvider2x4 sInstance;

	public static synchronized WidgetProvider2x4 getInstance() {
		if (sInstance == null) {
			sInstance = new WidgetProvider2x4();
		}
		return sInstance;
	}

	@Override
	protected int getLayout() {
		return R.layout.widget_2x4_control;
	}
}
