package org.norlara.meridianprc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import org.norlara.host.LyricsSiteStandIn;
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
		// statics outlive a test in the host's class loader: a fresh device has no current queues
		MusicPlaybackService.sQueue = null;
		VideoPlayActivity.sQueue = null;
		SDCARD.mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		app.registerReceiver(new MediaMountedReceiver(), MediaMountedReceiver.filter(), Context.RECEIVER_EXPORTED);
		ShadowMediaPlayer.setMediaInfoProvider(source ->
				new ShadowMediaPlayer.MediaInfo((int) MediaStoreStandIn.durationOf(pathOf(source)), 0));
		return app;
	}

	/**
	 * Registers MusicPlaybackService's binder for bindService, as a device would, and returns the
	 * service.
	 */
	public static MusicPlaybackService bindMusicService(Application app) {
		MusicPlaybackService service = Robolectric.buildService(MusicPlaybackService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MusicPlaybackService.class), service.onBind(new Intent()));
		return service;
	}

	/**
	 * Starts the lyrics site's stand-in on the lyrics files of this folder and sends the JVM's
	 * plain HTTP to it as the proxy, as a device's network would; 127.0.0.1 stays direct.
	 */
	public static void lyricsSite(File folder) throws IOException {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(LyricsSiteStandIn.start(folder)));
	}

	private static int sStartId;

	/** Hands the start requests made so far to the service, as a device would. */
	public static void deliverStarts(Application app, Service service) {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (service.getClass().getName().equals(i.getComponent().getClassName())) {
				service.onStartCommand(i, 0, ++sStartId);
			}
		}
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
}
