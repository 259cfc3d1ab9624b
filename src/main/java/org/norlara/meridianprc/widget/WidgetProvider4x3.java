package org.norlara.meridianprc.widget;

import org.norlara.meridianprc.R;

/**
 * The 4x3 music widget (layout widget_4x3_control); the logic is in WidgetProviderBase.
 */
public class WidgetProvider4x3 extends WidgetProviderBase {

	private static WidgetProvider4x3 sInstance;

	public static synchronized WidgetProvider4x3 getInstance() {
		if (sInstance == null) {
			sInstance = new WidgetProvider4x3();
		}
		return sInstance;
	}

	@Override
	protected int getLayout() {
		return R.layout.widget_4x3_control;
	}
}
