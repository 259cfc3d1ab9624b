package org.taltalix.romulus.meridian.plugin.andless;

import android.util.Log;

import org.norlara.meridianprc.core.Utils;

/**
 * Presents JNI methods and to load Andless library.
 *
 */
public class AndlessInterface {
	
	/** Indicates whether the Andless native library was loaded. */
	public static boolean hasNative;
	
	/** Initializes Andless class. */
	static {
		// Catching Error lets the class load even without the native library. Callers must check
		// hasNative, because calling a native method that was never loaded throws
		// UnsatisfiedLinkError.
		try {
			System.loadLibrary("andless");
			// Set only after the load returns without throwing.
			hasNative = true;
		} catch (Error err) {
			// Logged rather than rethrown, so only hasNative shows the failure.
			Log.e("Meridian", "Load Andless failed.", err);
			hasNative = false;
		}
	}
	
	/** Indicates there is no Andless context. */
	public static final int LIBLOSSLESS_ERR_NOCTX = 1;
	/** Indicates error in processing arguments. */
	public static final int LIBLOSSLESS_ERR_INV_PARM = 2;
	/** Indicates the necessary file does not exist. */
	public static final int LIBLOSSLESS_ERR_NOFILE = 3;
	/** Indicates unsupported data format. */
	public static final int LIBLOSSLESS_ERR_FORMAT = 4;
	/** Indicates error in getting the audio configuration. */
	public static final int LIBLOSSLESS_ERR_AU_GETCONF = 6;
	/** Indicates error in setting the audio configuration. */
	public static final int LIBLOSSLESS_ERR_AU_SETCONF = 7;
	/** Indicates error in allocate the audio buffer. */
	public static final int LIBLOSSLESS_ERR_AU_BUFF = 8;
	/** Indicates error in setup audio track. */
	public static final int LIBLOSSLESS_ERR_AU_SETUP = 9;
	/** Indicates error in starting audio output. */
	public static final int LIBLOSSLESS_ERR_AU_START = 10;
	/** Indicates error in writing into output stream. */
	public static final int LIBLOSSLESS_ERR_IO_WRITE = 11;
	/** Indicates error in reading data. */
	public static final int LIBLOSSLESS_ERR_IO_READ = 12;
	/** Indicates error in decompress the music. */
	public static final int LIBLOSSLESS_ERR_DECODE = 13;
	/** Indicates seek out of the music length. */
	public static final int LIBLOSSLESS_ERR_OFFSET = 14;
	/** Indicates error in allocate memory. */
	public static final int LIBLOSSLESS_ERR_NOMEM = 15;
	
	/**Playback mode: none.*/
	public static final int MODE_NONE = 0;
	/**Playback mode: direct.*/
	public static final int MODE_DIRECT = 1;
	/**Playback mode: libmedia.*/
	public static final int MODE_LIBMEDIA = 2;
	
	/**
	 * Initializes the Andless Android device configuration.<br />
	 * Call this method before audio playing.
	 * @param ctx the context of Andless
	 * @param mode one of the MODE_* values
	 * @return ctx the context; 0 if initialization failed
	 */
	public static native int audioInit(int ctx, int mode);
	/**
	 * Start to play APE music.
	 * @param ctx the context of Andless
	 * @param filepath file path
	 * @param start start position (seconds)
	 */
	public static native int apePlay(int ctx, String filepath, int start);
	/**
	 * Start to play WavPack music.
	 * @param ctx the context of Andless
	 * @param filepath file path
	 * @param start start position (seconds)
	 */
	public static native int wvPlay(int ctx, String filepath, int start);
	/**
	 * Start to play Musepack music.
	 * @param ctx the context of Andless
	 * @param filepath file path
	 * @param start start position (seconds)
	 */
	public static native int mpcPlay(int ctx, String filepath, int start);
	/**
	 * Start to play FLAC music.
	 * @param ctx the context of Andless
	 * @param filepath file path
	 * @param start start position (seconds)
	 */
	public static native int flacPlay(int ctx, String filepath, int start);
	/**
	 * Start to play WAV music.
	 * @param ctx the context of Andless
	 * @param filepath file path
	 * @param start start position (seconds)
	 */
	public static native int wavPlay(int ctx, String filepath, int start);
	/**
	 * Start to play ALAC music.
	 * @param ctx the context of Andless
	 * @param filepath file path
	 * @param start start position (seconds)
	 */
	public static native int alacPlay(int ctx, String filepath, int start);
	/**
	 * Pause playing.
	 * @param ctx the context of Andless
	 */
	public static native boolean audioPause(int ctx);
	/**
	 * Resume audio playing.
	 * @param ctx the context of Andless
	 */
	public static native boolean audioResume(int ctx);
	/**
	 * Stop current playing music.
	 * @param ctx the context of Andless
	 */
	public static native boolean audioStop(int ctx);
	/**
	 * Get the playing time.
	 * @param ctx the context of Andless
	 * @return int the seconds
	 */
	public static native int audioGetCurPosition(int ctx);
	/**
	 * Get the duration of current playing music.
	 * @param ctx the context of Andless
	 * @return int the seconds
	 */
	public static native int audioGetDuration(int ctx);
	/**
	 * Frees system resources.<br />
	 * Call this method after all audio playing is finished.
	 * @param ctx the context of Andless
	 */
	public static native boolean audioExit(int ctx);
	/**
	 * Sets volume.
	 * @param ctx the context of Andless
	 * @param volume
	 */
	public static native boolean audioSetVolume(int ctx, int volume);
	/**
	 * Gets CUE information of FLAC music.
	 * @param path file path of FLAC music
	 * @return the CUE information
	 */
	public static native int[] extractFlacCUE(String path);
	
	/**
	 * Body is empty; calls have no effect.
	 */
	public static void updateTrackLen(final int time) {
	}
	
	/**
	 * Is the filename supported by Andless Player.
	 * @param filename
	 * @return True if it is supported; otherwise false
	 */
	public static boolean isSupported(String filename) {
		// The comparison ignores case. wav and m4a are not listed here; isDuplicatedExt reports
		// them, although the playing thread can play both.
		String ext = Utils.getExtension(filename);
		return "flac".equalsIgnoreCase(ext) || "ape".equalsIgnoreCase(ext)
			|| "mpc".equalsIgnoreCase(ext) || "wv".equalsIgnoreCase(ext)
			|| "alac".equalsIgnoreCase(ext);
	}
	
	/**
	 * True for wav and m4a, the extensions the playing thread handles through wavPlay and alacPlay
	 * that isSupported excludes.
	 */
	public static boolean isDuplicatedExt(String filename) {
		String ext = Utils.getExtension(filename);
		return "wav".equalsIgnoreCase(ext) || "m4a".equalsIgnoreCase(ext);
	}
	
}
