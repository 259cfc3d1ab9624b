/*
 * Keeps one activity's title in step with playback broadcasts. While playing it shows the track
 * name passed through Utils.preAppName, and otherwise it shows the plain app name. register and
 * unregister must be paired on the same activity.
 */
package org.norlara.meridianprc.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.norlara.meridianprc.R;

public class TitleBarListener extends BroadcastReceiver {

	private Activity mActivity;

	public TitleBarListener(Activity activity) {
		mActivity = activity;
	}

	public void register() {
		IntentFilter f = new IntentFilter();
		f.addAction("org.norlara.meridianprc.metachanged");
		f.addAction("org.norlara.meridianprc.playstatechanged");
		f.addAction("org.norlara.meridianprc.playbackcomplete");
		// Registered against the activity itself, so unregister must be called before the activity
		// goes away.
		mActivity.registerReceiver(this, f);
	}

	public void unregister() {
		mActivity.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The track extra may be absent and is then passed to preAppName as null.
		String trackname = intent.getStringExtra("track");
		if (action.equals("org.norlara.meridianprc.metachanged")) {
			mActivity.setTitle(Utils.preAppName(context.getResources(), trackname));

		} else if (action.equals("org.norlara.meridianprc.playbackcomplete")
				|| action.equals("org.norlara.meridianprc.playstatechanged")) {
			// status 1 means playing; a missing status counts as playing
			int status = intent.getIntExtra("status", 1);
			// Any status other than 1, such as a pause or completed playback, restores the plain
			// app name.
			if (status == 1) {
				mActivity.setTitle(Utils.preAppName(context.getResources(), trackname));
			} else {
				mActivity.setTitle(R.string.app_name);
			}
		}

	}

}
