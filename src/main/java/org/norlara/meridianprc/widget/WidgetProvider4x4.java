package org.norlara.meridianprc.widget;

import org.norlara.meridianprc.R;

/**
 * The 4x4 music widget (layout widget_4x4_control); the logic is in WidgetProviderBase.
 */
public class WidgetProvider4x4 extends WidgetProviderBase {

	private static WidgetProvider4x4 sInstance;

	public static synchronized WidgetProvider4x4 getInstance() {
		if (sInstance == null) {
			sInstance = new WidgetProvider4x4();
		}
		return sInstance;
	}

	@Override
	protected int getLayout() {
		return R.layout.widget_4x4_control;
	}
}
