/*
 * Persists what the player needs to resume later. Paths, browse position, fetch value, index and
 * pause positions go to the default SharedPreferences, with each setter committing synchronously.
 * Per-book audiobook state lives in the "audiobook_index" table, opened and closed through
 * MediaDatabaseAdapter on every call. Video bookmarks go to the BOOKMARK column of the MediaStore
 * external video table, matched by file path. pushLastMedia keeps a two-slot history of media
 * types that isLastMusicOrAudiobook reads. Music and audiobooks share one pause position, which
 * both path setters reset to zero.
 */
package org.norlara.meridianprc.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Video.Media;
import android.util.Log;

import java.io.File;

import org.norlara.meridianprc.database.MConfig;
import org.norlara.meridianprc.database.MediaDatabaseAdapter;

public class Resumer {

	private static final String LAST_MUSIC = "Resumer.LastMusic";

	private static final String LAST_MUSIC_PAUSED_AT = "Resumer.LastMusicPausedAt";

	private static final String LAST_VIDEO = "Resumer.LastVideo";

	private static final String LAST_VIDEO_PAUSED_AT = "Resumer.LastVideoPausedAt";

	private static final String LAST_ITEM_BROWSED = "Resumer.LastItemBrowsed";

	private static final String LAST_DIR_BROWSED = "Resumer.LastDirBrowsed";

	private static final String LAST_AUDIOBOOK = "Resumer.LastAudiobook";

	private static final String LAST_FETCH = "Resumer.LastFetch";

	/**
	 * LAST1 holds the most recent media type and LAST2 the one before it; both read as -1 until
	 * first written.
	 */
	private static final String LAST1_MEDIA_TYPE = "Resumer.Last1MediaType";

	private static final String LAST2_MEDIA_TYPE = "Resumer.Last2MediaType";

	/**
	 * Values stored under LAST1/LAST2 by pushLastMedia; isLastMusicOrAudiobook tests only music
	 * and audiobook, so a video entry falls through to the next slot.
	 */
	private static final int MEDIA_MUSIC = 0;
	private static final int MEDIA_VIDEO = 1;
	private static final int MEDIA_AUDIOBOOK = 2;

	private static final String LAST_INDEX = "Resumer.LastIndex";

	/**
	 * The previous type moves into LAST2 only when the new type differs, so repeats keep the older
	 * different type visible. Example: pushing music (0), audiobook (2), audiobook (2) leaves
	 * LAST1=2 and LAST2=0. A repeated type writes nothing.
	 */
	public static void pushLastMedia(int type, Context context) {
		int oldType = PreferenceManager.getDefaultSharedPreferences(context)
				.getInt(LAST1_MEDIA_TYPE, -1);
		if (oldType != type) {
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putInt(LAST2_MEDIA_TYPE, oldType).commit();
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putInt(LAST1_MEDIA_TYPE, type).commit();
		}
	}

	// true unless an audiobook was played more recently than music
	public static boolean isLastMusicOrAudiobook(Context context) {
		// Checks the newest slot first and the older one second. Example: LAST1=1 (video) and
		// LAST2=2 gives false. If neither slot holds music or audiobook, including both unset, it
		// falls through to true.
		if (PreferenceManager.getDefaultSharedPreferences(context).getInt(
				LAST1_MEDIA_TYPE, -1) == MEDIA_MUSIC) {
			return true;
		} else if (PreferenceManager.getDefaultSharedPreferences(context).getInt(
				LAST1_MEDIA_TYPE, -1) == MEDIA_AUDIOBOOK) {
			return false;
		} else if (PreferenceManager.getDefaultSharedPreferences(context).getInt(
				LAST2_MEDIA_TYPE, -1) == MEDIA_MUSIC) {
			return true;
		} else if (PreferenceManager.getDefaultSharedPreferences(context).getInt(
				LAST2_MEDIA_TYPE, -1) == MEDIA_AUDIOBOOK) {
			return false;
		}

		return true;
	}

	public static void setLastIndex(int lastIndex, Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt(LAST_INDEX, lastIndex).commit();
	}

	public static int getLastIndex(int defaultSetting, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
				LAST_INDEX, defaultSetting);

	}

	public static void setLastFetch(String lastFetch, Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(LAST_FETCH, lastFetch).commit();
	}

	public static String getLastFetch(String defaultSetting,
			Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				LAST_FETCH, defaultSetting);
	}

	public static void setLastDirBrowsed(String dir, Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(LAST_DIR_BROWSED, dir).commit();
	}

	public static String getLastDirBrowsed(String dir, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				LAST_DIR_BROWSED, dir);
	}

	public static void setLastItemBrowsed(String path, Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(LAST_ITEM_BROWSED, path).commit();
	}

	public static String getLastItemBrowsed(String defPath, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				LAST_ITEM_BROWSED, defPath);
	}

	/**
	 * Writing a new music path zeroes the shared pause position, so any setMusicPausedAt for the
	 * new track must come after this call or it is lost.
	 */
	public static void setLastMusic(String path, Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(LAST_MUSIC, path).commit();
		setMusicPausedAt(0, context);
	}

	public static String getLastMusicPath(String defPath, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				LAST_MUSIC, defPath);
	}

	/**
	 * Stores the path as returned by Utils.getPathWorkAround rather than the raw argument, and
	 * getLastVideoPath hands back that stored form. Unlike setLastMusic, this leaves the video
	 * pause position untouched.
	 */
	public static void setLastVideo(String path, Context context) {
		File lastVideo = new File(path);
		String cpath = Utils.getPathWorkAround(context, lastVideo);
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(LAST_VIDEO, cpath).commit();
	}

	public static String getLastVideoPath(String defPath, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				LAST_VIDEO, defPath);
	}

	/**
	 * One pause position shared by music and audiobooks: setLastMusic and setLastAudiobookPath
	 * both write 0 here.
	 */
	public static void setMusicPausedAt(long ms, Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putLong(LAST_MUSIC_PAUSED_AT, ms).commit();
	}

	public static long getMusicPausedAt(long defValue, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(
				LAST_MUSIC_PAUSED_AT, defValue);
	}

	public static void setVideoPausedAt(long ms, Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putLong(LAST_VIDEO_PAUSED_AT, ms).commit();
	}

	public static long getVideoPausedAt(long defValue, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(
				LAST_VIDEO_PAUSED_AT, defValue);
	}

	public static void setLastAudiobookPath(String path, Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(LAST_AUDIOBOOK, path).commit();
		setMusicPausedAt(0, context);
	}

	public static String getLastAudiobookPath(String defPath, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				LAST_AUDIOBOOK, defPath);
	}

	/**
	 * Reads last_media from the first audiobook_index row whose path equals bookpath, or returns
	 * defaultPath when no row matches. Both branches close the cursor and adapter before
	 * returning.
	 */
	public static String getLastAudiobookMedia(String bookpath,
			String defaultPath, Context context) {
		MediaDatabaseAdapter adp = new MediaDatabaseAdapter(context);
		adp.open();

		Cursor c = adp.query("audiobook_index", new String[] {
				"last_media" },
				"path=?",
				new String[] { bookpath }, null, null, null);

		if (c.moveToFirst()) {
			String lastMedia = c.getString(0);
			c.close();
			adp.close();
			if (MConfig.isDebugFor(4)) {
				Log.v("Meridian", "bookpath=" + bookpath);
			}
			Log.v("Meridian", "get lastABpath=" + lastMedia);
			return lastMedia;
		} else {
			c.close();
			adp.close();
			return defaultPath;
		}
	}

	/**
	 * Writes path, last_media and pause_at together as one row through replaceOrThrow, so a book's
	 * file and position are saved in a single call.
	 */
	public static void setAudiobookPausedAt(String bookpath, String lastMedia,
			long ms, Context context) {
		MediaDatabaseAdapter adp = new MediaDatabaseAdapter(context);
		adp.open();
		ContentValues v = new ContentValues();
		v.put("path", bookpath);
		v.put("last_media", lastMedia);
		v.put("pause_at", ms);
		adp.replaceOrThrow("audiobook_index", null, v);
		adp.close();
		if (MConfig.isDebugFor(4)) {
			Log.v("Meridian", "bookpath=" + bookpath);
			Log.v("Meridian", "set lastABpath=" + lastMedia);
			Log.v("Meridian", "set lastABpausdAt=" + ms);
		}

	}

	/**
	 * Same keyed lookup as getLastAudiobookMedia but reads pause_at, and returns defaultMs when
	 * the book has no row.
	 */
	public static long getAudiobookPausedAt(String bookpath, long defaultMs,
			Context context) {
		MediaDatabaseAdapter adp = new MediaDatabaseAdapter(context);
		adp.open();

		Cursor c = adp.query("audiobook_index", new String[] {
				"pause_at" }, "path=?",
				new String[] { bookpath }, null, null, null);

		if (c.moveToFirst()) {
			long pausedAt = c.getLong(0);
			c.close();
			adp.close();
			if (MConfig.isDebugFor(4)) {
				Log.v("Meridian", "bookpath=" + bookpath);
				Log.v("Meridian", "get lastABpauseAt=" + pausedAt);
			}
			return pausedAt;
		} else {
			c.close();
			adp.close();
			return defaultMs;
		}
	}

	/**
	 * Updates BOOKMARK on every MediaStore video row whose DATA equals path and returns how many
	 * rows changed. The result is 0 when nothing matched or an SQLiteException was caught.
	 */
	public static int setVideoBookmark(Context context, String path, long ms) {
		int rows = 0;
		try {
			ContentValues v = new ContentValues();
			v.put(Media.BOOKMARK, ms);

			rows = context.getContentResolver().update(
					Media.EXTERNAL_CONTENT_URI, v, Media.DATA + "=?",
					new String[] { path });
			if (MConfig.isDebugFor(1))
				Log.v("Meridian", rows + " rows affected - saveVideoBookmark");
		} catch (SQLiteException e) {
			rows = 0;
		}
		return rows;

	}

	/**
	 * Return codes let callers tell failures apart: -1 for a null cursor or an SQLiteException, -2
	 * when no row has this path, otherwise the stored bookmark of the first matching row.
	 */
	public static long getVideoBookmark(Context context, String path) {
		try {
			Cursor c = context.getContentResolver().query(
					Media.EXTERNAL_CONTENT_URI, new String[] { Media.BOOKMARK },
					Media.DATA + "=?", new String[] { path }, null);
			if (c == null) {
				return -1;
			} else if (c.getCount() == 0) {
				c.close();
				return -2;
			}
			c.moveToFirst();
			long ms = c.getLong(0);
			c.close();
			return ms;
		} catch (SQLiteException e) {
			return -1;
		}
	}

	/**
	 * Same update as setVideoBookmark with 0, but an SQLiteException here is not caught and
	 * reaches the caller.
	 */
	public static void resetVideoBookmark(Context context, String path) {
		ContentValues v = new ContentValues();
		v.put(Media.BOOKMARK, 0);
		int rows = context.getContentResolver().update(
				Media.EXTERNAL_CONTENT_URI, v, Media.DATA + "=?",
				new String[] { path });
		if (MConfig.isDebugFor(1))
			Log.v("Meridian", rows + " rows affected - resetVideoBookmark");
	}

}
