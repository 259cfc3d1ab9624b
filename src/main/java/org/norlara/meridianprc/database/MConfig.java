package org.norlara.meridianprc.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small key/value store of the app's own settings (queue modes, browser position), kept in its
 * own SharedPreferences file apart from the user preferences, plus the log level switch.
 */
public class MConfig {

	private static final String FILE = "MConfig";

	/** Music modes are stored as Strings ("0".."2"), video modes as ints. */
	public static final String SHUFFLE_MODE_MUSIC = "shuffle_mode_music";
	public static final String REPEAT_MODE_MUSIC = "repeat_mode_music";
	public static final String SHUFFLE_MODE_VIDEO = "shuffle_mode_video";
	public static final String REPEAT_MODE_VIDEO = "repeat_mode_video";

	/** Logs of a level up to this one are written; 0 turns debug logs off. */
	public static int debugLevel = 1;

	public static boolean isDebugFor(int level) {
		return level <= debugLevel;
	}

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	public static String get(Context ctx, String key, String def) {
		return prefs(ctx).getString(key, def);
	}

	public static int get(Context ctx, String key, int def) {
		return prefs(ctx).getInt(key, def);
	}

	public static void update(Context ctx, String key, String value) {
		prefs(ctx).edit().putString(key, value).commit();
	}

	public static void update(Context ctx, String key, int value) {
		prefs(ctx).edit().putInt(key, value).commit();
	}
}
