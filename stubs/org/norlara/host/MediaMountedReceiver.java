package org.norlara.host;

import java.io.File;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

/**
 * The host's stand-in for the device scanner's answer to ACTION_MEDIA_MOUNTED, for Robolectric
 * runs: a provider cannot declare a receiver, so the launcher and tests register this one at run
 * time with {@link #filter()}. It scans the mounted tree (the intent's file path, else /sdcard)
 * into MediaStoreStandIn.
 */
public class MediaMountedReceiver extends BroadcastReceiver {

	/** ACTION_MEDIA_MOUNTED with file: data, as the app sends it. */
	public static IntentFilter filter() {
		IntentFilter f = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		f.addDataScheme("file");
		return f;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
			return;
		}
		Uri data = intent.getData();
		String path = data != null && data.getPath() != null ? data.getPath() : "/sdcard";
		MediaStoreStandIn.scanTree(context, new File(path));
	}
}
