package org.norlara.meridianprc;

import java.io.File;

import org.norlara.host.MediaStoreStandIn;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.taltalix.romulus.meridian.plugin.andless.AndlessInterface;

/**
 * The host's plain stand-in for the lossless plug-in's native library: a play call opens the file,
 * takes its length from it and lasts that long in real time without decoding, until it ends or is
 * stopped; pause, resume, position, duration (whole seconds) and volume act as the library's.
 */
@Implements(AndlessInterface.class)
public class ShadowAndlessInterface {
	/** The last volume set, -1 for none. */
	public static int sVolume = -1;
	private static long sDuration, sLength, sPlayed, sResumedAt;
	private static boolean sPaused, sStopped;

	@Implementation
	protected static int audioInit(int ctx, int mode) {
		return 1;
	}

	@Implementation
	protected static int flacPlay(int ctx, String path, int start) {
		return play(path, start);
	}

	@Implementation
	protected static int apePlay(int ctx, String path, int start) {
		return play(path, start);
	}

	@Implementation
	protected static int wvPlay(int ctx, String path, int start) {
		return play(path, start);
	}

	@Implementation
	protected static int mpcPlay(int ctx, String path, int start) {
		return play(path, start);
	}

	@Implementation
	protected static int wavPlay(int ctx, String path, int start) {
		return play(path, start);
	}

	@Implementation
	protected static int alacPlay(int ctx, String path, int start) {
		return play(path, start);
	}

	/** Returns when the file has played to its end (0) or was stopped (0), or with an error. */
	private static synchronized int play(String path, int start) {
		if (!new File(path).isFile()) {
			return AndlessInterface.LIBLOSSLESS_ERR_NOFILE;
		}
		sDuration = MediaStoreStandIn.durationOf(path);
		sLength = sDuration - start * 1000L;
		sPlayed = 0;
		sResumedAt = System.currentTimeMillis();
		sPaused = sStopped = false;
		try {
			while (!sStopped && played() < sLength) {
				ShadowAndlessInterface.class.wait(sPaused ? 0 : sLength - played());
			}
		} catch (InterruptedException e) {
			return AndlessInterface.LIBLOSSLESS_ERR_IO_WRITE;
		}
		return 0;
	}

	private static long played() {
		return sPlayed + (sPaused ? 0 : System.currentTimeMillis() - sResumedAt);
	}

	@Implementation
	protected static synchronized boolean audioPause(int ctx) {
		sPlayed = played();
		sPaused = true;
		return true;
	}

	@Implementation
	protected static synchronized boolean audioResume(int ctx) {
		sResumedAt = System.currentTimeMillis();
		sPaused = false;
		ShadowAndlessInterface.class.notifyAll();
		return true;
	}

	@Implementation
	protected static synchronized boolean audioStop(int ctx) {
		sStopped = true;
		ShadowAndlessInterface.class.notifyAll();
		return true;
	}

	@Implementation
	protected static synchronized int audioGetCurPosition(int ctx) {
		return (int) (Math.min(played(), sLength) / 1000);
	}

	@Implementation
	protected static int audioGetDuration(int ctx) {
		return (int) (sDuration / 1000);
	}

	@Implementation
	protected static boolean audioExit(int ctx) {
		return true;
	}

	@Implementation
	protected static boolean audioSetVolume(int ctx, int volume) {
		sVolume = volume;
		return true;
	}

	@Implementation
	protected static int[] extractFlacCUE(String path) {
		return null;
	}
}
