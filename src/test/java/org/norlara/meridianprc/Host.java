package org.norlara.meridianprc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Field;

import org.norlara.host.MediaMountedReceiver;
import org.norlara.host.MediaStoreStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part, shared by the launcher and the tests: a device in China with external storage
 * mounted at /sdcard, the media provider stand-in under "media", and media durations for
 * MediaPlayer.
 */
public class Host {
	public static final File SDCARD = new File("/sdcard");

	public static Application setUp(String country) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setNetworkCountryIso(country);
		SDCARD.mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		app.registerReceiver(new MediaMountedReceiver(), MediaMountedReceiver.filter(), Context.RECEIVER_EXPORTED);
		ShadowMediaPlayer.setMediaInfoProvider(source ->
				new ShadowMediaPlayer.MediaInfo((int) MediaStoreStandIn.durationOf(pathOf(source)), 0));
		return app;
	}

	/** The path or Uri text a MediaPlayer data source was made from. */
	static String pathOf(DataSource source) {
		try {
			Field f = DataSource.class.getDeclaredField("dataSource");
			f.setAccessible(true);
			String s = (String) f.get(source);
			return s.startsWith("file://") ? s.substring(7) : s;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets bindService reach an in-process MusicPlaybackService; returns its binder. */
	public static IBinder bindMusicService(Application app) {
		MusicPlaybackService s = Robolectric.buildService(MusicPlaybackService.class).create().get();
		IBinder binder = s.onBind(new Intent(app, MusicPlaybackService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MusicPlaybackService.class), binder);
		return binder;
	}
}
