/*
 * Keeps the media rows in an in-memory SQLite database and fills them by walking a file tree,
 * reading mp3 ID3v2 tags and the duration fields in the files' own headers.
 */
package org.norlara.host;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

/**
 * The host's stand-in for the device's media provider (authority "media"), for Robolectric runs,
 * which have none. Register it with Robolectric.setupContentProvider(MediaStoreStandIn.class,
 * "media"). Rows live in an in-memory SQLite database; every volume (external, internal,
 * external_primary) serves the same rows. Selections and sort orders are run as SQL as given.
 * call("scan_file", path) is the media scanner: it adds, refreshes or drops one file's row and
 * answers the row Uri under Intent.EXTRA_STREAM, as MediaScannerConnection expects.
 */
public class MediaStoreStandIn extends ContentProvider {

	/**
	 * Path under the volume; table or view read; table written (null = read-only); column the
	 * number in the path (segment 3) selects; default order.
	 */
	private static final String[][] ROUTES = {
		{ "audio/media", "audio", "audio", null, null },
		{ "audio/media/#", "audio", "audio", "_id", null },
		{ "video/media", "video", "video", null, null },
		{ "video/media/#", "video", "video", "_id", null },
		{ "images/media", "images", "images", null, null },
		{ "images/media/#", "images", "images", "_id", null },
		{ "audio/albums", "albums", null, null, "album_key" },
		{ "audio/albums/#", "albums", null, "_id", null },
		{ "audio/artists", "artists", null, null, "artist_key" },
		{ "audio/artists/#", "artists", null, "_id", null },
		{ "audio/genres", "genres_v", "genres", null, "name" },
		{ "audio/genres/#", "genres_v", "genres", "_id", null },
		{ "audio/genres/#/members", "genre_members", "genre_map", "genre_id", "title_key" },
		{ "audio/playlists", "playlists", "playlists", null, "name" },
		{ "audio/playlists/#", "playlists", "playlists", "_id", null },
		{ "audio/playlists/#/members", "playlist_members", "playlist_map", "playlist_id", "play_order" },
		{ "audio/albumart", "album_art", "album_art", null, null },
		{ "audio/albumart/#", "album_art", "album_art", "album_id", null },
	};
	private static final String[] KINDS = { "audio", "video", "images" };
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private static final HashMap<String, String> MIME = new HashMap<String, String>();
	static {
		for (int i = 0; i < ROUTES.length; i++) {
			sMatcher.addURI("media", "*/" + ROUTES[i][0], i);
		}
		String[] t = ("mp3 audio/mpeg m4a audio/mp4 aac audio/aac ogg audio/ogg oga audio/ogg"
				+ " wav audio/x-wav flac audio/flac wma audio/x-ms-wma amr audio/amr mid audio/midi"
				+ " midi audio/midi ape audio/x-ape wv audio/x-wavpack mpc audio/x-musepack"
				+ " mp4 video/mp4 m4v video/mp4 3gp video/3gpp 3gpp video/3gpp 3g2 video/3gpp2"
				+ " avi video/avi mkv video/x-matroska wmv video/x-ms-wmv flv video/x-flv"
				+ " webm video/webm mov video/quicktime mpg video/mpeg mpeg video/mpeg ts video/mp2ts"
				+ " jpg image/jpeg jpeg image/jpeg png image/png gif image/gif bmp image/x-ms-bmp"
				+ " webp image/webp").split(" ");
		for (int i = 0; i < t.length; i += 2) {
			MIME.put(t[i], t[i + 1]);
		}
	}

	private static final String AUDIO_COLUMNS = "_data TEXT, _display_name TEXT, _size INTEGER,"
			+ " mime_type TEXT, title TEXT, title_key TEXT, album TEXT, album_key TEXT,"
			+ " album_id INTEGER, artist TEXT, artist_key TEXT, artist_id INTEGER, composer TEXT,"
			+ " genre TEXT, duration INTEGER, track INTEGER, year INTEGER, is_music INTEGER,"
			+ " is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER, is_podcast INTEGER,"
			+ " date_added INTEGER, date_modified INTEGER, bookmark INTEGER";
	private static final String ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		// Member views show every audio column next to their own.
		StringBuilder cols = new StringBuilder();
		for (String c : AUDIO_COLUMNS.split(", ")) {
			String name = c.trim().substring(0, c.trim().indexOf(' '));
			cols.append(", a.").append(name).append(" AS ").append(name);
		}
		mDb = SQLiteDatabase.create(null);
		String[] schema = {
			"CREATE TABLE audio (" + ID + AUDIO_COLUMNS + ")",
			"CREATE TABLE video (" + ID + "_data TEXT, _display_name TEXT, _size INTEGER,"
					+ " mime_type TEXT, title TEXT, duration INTEGER, date_added INTEGER,"
					+ " date_modified INTEGER, bookmark INTEGER)",
			"CREATE TABLE images (" + ID + "_data TEXT, _display_name TEXT, _size INTEGER,"
					+ " mime_type TEXT, title TEXT, date_added INTEGER, date_modified INTEGER)",
			// Album and artist ids outlive their songs, so a rescan finds the same ids again.
			"CREATE TABLE album_info (" + ID + "album TEXT UNIQUE, album_key TEXT)",
			"CREATE TABLE artist_info (" + ID + "artist TEXT UNIQUE, artist_key TEXT)",
			"CREATE TABLE genres (" + ID + "name TEXT)",
			"CREATE TABLE genre_map (" + ID + "audio_id INTEGER, genre_id INTEGER)",
			"CREATE TABLE playlists (" + ID + "name TEXT, _data TEXT, date_added INTEGER,"
					+ " date_modified INTEGER)",
			"CREATE TABLE playlist_map (" + ID + "audio_id INTEGER, playlist_id INTEGER,"
					+ " play_order INTEGER)",
			"CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)",
			"CREATE VIEW albums AS SELECT i._id AS _id, i.album AS album, i.album_key AS album_key,"
					+ " MIN(a.artist) AS artist, MIN(a.artist_id) AS artist_id, COUNT(*) AS numsongs,"
					+ " MIN(a.year) AS minyear, MAX(a.year) AS maxyear, (SELECT _data FROM album_art"
					+ " WHERE album_id=i._id) AS album_art FROM album_info i JOIN audio a"
					+ " ON a.album_id=i._id GROUP BY i._id",
			"CREATE VIEW artists AS SELECT i._id AS _id, i.artist AS artist,"
					+ " i.artist_key AS artist_key, COUNT(DISTINCT a.album_id) AS number_of_albums,"
					+ " COUNT(*) AS number_of_tracks FROM artist_info i JOIN audio a"
					+ " ON a.artist_id=i._id GROUP BY i._id",
			"CREATE VIEW genres_v AS SELECT _id, name FROM genres"
					+ " WHERE _id IN (SELECT genre_id FROM genre_map)",
			"CREATE VIEW genre_members AS SELECT a._id AS _id, a._id AS audio_id,"
					+ " g.genre_id AS genre_id" + cols + " FROM genre_map g JOIN audio a"
					+ " ON a._id=g.audio_id",
			"CREATE VIEW playlist_members AS SELECT m._id AS _id, m.audio_id AS audio_id,"
					+ " m.playlist_id AS playlist_id, m.play_order AS play_order" + cols
					+ " FROM playlist_map m JOIN audio a ON a._id=m.audio_id",
			"CREATE TRIGGER audio_gone AFTER DELETE ON audio BEGIN DELETE FROM genre_map"
					+ " WHERE audio_id=old._id; DELETE FROM playlist_map WHERE audio_id=old._id; END",
			"CREATE TRIGGER genre_gone AFTER DELETE ON genres BEGIN DELETE FROM genre_map"
					+ " WHERE genre_id=old._id; END",
			"CREATE TRIGGER playlist_gone AFTER DELETE ON playlists BEGIN DELETE FROM playlist_map"
					+ " WHERE playlist_id=old._id; END",
		};
		for (String sql : schema) {
			mDb.execSQL(sql);
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int r = sMatcher.match(uri);
		if (r < 0) {
			return null;
		}
		Cursor c = mDb.query(ROUTES[r][1], projection, where(r, selection),
				args(r, uri, selectionArgs), null, null, sortOrder != null ? sortOrder : ROUTES[r][4]);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// This stub answers null for every Uri, whereas Android's media provider gives directory
		// and item MIME types for its audio, video, image, album, artist, genre and playlist Uris.
		return null;
	}

	/**
	 * Member rows get their playlist or genre from the path. The answer is the Uri plus the new
	 * row id, or the Uri itself when it already names the row (album art).
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int r = writable(uri);
		ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		if (ROUTES[r][3] != null) {
			v.put(ROUTES[r][3], uri.getPathSegments().get(3));
		}
		if ("playlists".equals(ROUTES[r][2]) && !v.containsKey("date_added")) {
			long now = System.currentTimeMillis() / 1000;
			v.put("date_added", now);
			v.put("date_modified", now);
		}
		long id = mDb.insertWithOnConflict(ROUTES[r][2], null, v, SQLiteDatabase.CONFLICT_REPLACE);
		if (id < 0) {
			return null;
		}
		notifyChange(uri);
		return ROUTES[r][0].endsWith("#") ? uri : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int r = writable(uri);
		int n = mDb.update(ROUTES[r][2], values, where(r, selection), args(r, uri, selectionArgs));
		if (n > 0) {
			notifyChange(uri);
		}
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int r = writable(uri);
		int n = mDb.delete(ROUTES[r][2], where(r, selection), args(r, uri, selectionArgs));
		if (n > 0) {
			notifyChange(uri);
		}
		return n;
	}

	/**
	 * Album art .../audio/albumart/<album_id>: the file its album_art row names, read-only.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = null;
		int r = sMatcher.match(uri);
		// Art comes only from a file named in an album_art row; Android's media provider can also
		// extract art embedded in the album's audio when no such file exists, which this stub
		// never does.
		if (r >= 0 && "audio/albumart/#".equals(ROUTES[r][0])) {
			path = stringFor("SELECT _data FROM album_art WHERE album_id=?",
					uri.getPathSegments().get(3));
		}
		if (path == null || !new File(path).isFile()) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/**
	 * "scan_file" with an absolute path: the bundle holds the row Uri under Intent.EXTRA_STREAM,
	 * or nothing when the file is gone or is no media file (its rows are then dropped).
	 */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method) || arg == null) {
			return super.call(method, arg, extras);
		}
		Bundle b = new Bundle();
		Uri row = scanFile(arg);
		if (row != null) {
			b.putParcelable(Intent.EXTRA_STREAM, row);
		}
		return b;
	}

	/**
	 * Scans every media file under root (folders holding .nomedia are skipped) through the
	 * provider registered as "media", and drops the rows of files under root that are gone.
	 */
	public static void scanTree(Context ctx, File root) {
		ContentResolver cr = ctx.getContentResolver();
		try {
			root = root.getCanonicalFile();
		} catch (IOException e) {
		}
		ArrayList<String> gone = new ArrayList<String>();
		for (String kind : KINDS) {
			Cursor c = cr.query(Uri.parse("content://media/external/" + kind + "/media"),
					new String[] { "_data" }, "_data LIKE ?", new String[] { root.getPath() + "/%" },
					null);
			while (c != null && c.moveToNext()) {
				if (!new File(c.getString(0)).exists()) {
					gone.add(c.getString(0));
				}
			}
			if (c != null) {
				c.close();
			}
		}
		for (String path : gone) {
			cr.call("media", "scan_file", path, null);
		}
		walk(cr, root);
	}

	private static void walk(ContentResolver cr, File dir) {
		File[] files = dir.listFiles();
		if (files == null || new File(dir, ".nomedia").exists()) {
			return;
		}
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				walk(cr, f);
			} else if (MIME.containsKey(extension(f.getName()))) {
				cr.call("media", "scan_file", f.getPath(), null);
			}
		}
	}

	private synchronized Uri scanFile(String path) {
		File f = new File(path);
		try {
			f = f.getCanonicalFile();
			path = f.getPath();
		} catch (IOException e) {
		}
		String mime = MIME.get(extension(path));
		String kind = mime == null || !f.isFile() ? null
				: mime.startsWith("audio/") ? "audio" : mime.startsWith("video/") ? "video" : "images";
		// Rows of this path elsewhere (file gone, or of another kind) are dropped.
		for (String k : KINDS) {
			if (!k.equals(kind) && mDb.delete(k, "_data=?", new String[] { path }) > 0) {
				notifyChange(Uri.parse("content://media/external/" + k + "/media"));
			}
		}
		if (kind == null) {
			return null;
		}
		ContentValues v = new ContentValues();
		String name = f.getName();
		v.put("_data", path);
		v.put("_display_name", name);
		v.put("_size", f.length());
		v.put("mime_type", mime);
		v.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
		v.put("date_modified", f.lastModified() / 1000);
		if (!"images".equals(kind)) {
			v.put("duration", durationOf(path));
		}
		String genre = "audio".equals(kind) ? putAudioTags(f, v) : null;
		long id = longFor("SELECT _id FROM " + kind + " WHERE _data=?", path);
		if (id < 0) {
			v.put("date_added", System.currentTimeMillis() / 1000);
			id = mDb.insert(kind, null, v);
		} else {
			mDb.update(kind, v, "_id=?", new String[] { String.valueOf(id) });
		}
		if ("audio".equals(kind)) {
			mDb.delete("genre_map", "audio_id=?", new String[] { String.valueOf(id) });
			if (!TextUtils.isEmpty(genre)) {
				ContentValues g = new ContentValues();
				g.put("audio_id", id);
				g.put("genre_id", idFor("genres", "name", genre));
				mDb.insert("genre_map", null, g);
			}
		}
		Uri base = Uri.parse("content://media/external/" + kind + "/media");
		notifyChange(base);
		return ContentUris.withAppendedId(base, id);
	}

	/**
	 * Audio columns from the ID3v2 tag of an mp3, else the file name gives the title and artist
	 * and album are "<unknown>". Folder names set the ringtone/notification/alarm/podcast flags;
	 * the first three keep a file out of music. Returns the genre name.
	 */
	private String putAudioTags(File f, ContentValues v) {
		IMusicMetadata m = null;
		// Only mp3 files have their tags read here, so other audio keeps its file-name title and
		// "<unknown>" artist and album, unlike Android's scanner, which reads tags from formats
		// such as m4a, ogg and flac too.
		if ("mp3".equals(extension(f.getName()))) {
			try {
				MusicMetadataSet set = new MyID3().read(f);
				m = set == null ? null : set.getSimplified();
			} catch (Exception e) {
				// An unreadable tag leaves the names from the file.
			}
		}
		String artist = m == null ? null : m.getArtist();
		String album = m == null ? null : m.getAlbum();
		artist = TextUtils.isEmpty(artist) ? "<unknown>" : artist;
		album = TextUtils.isEmpty(album) ? "<unknown>" : album;
		if (m != null && !TextUtils.isEmpty(m.getSongTitle())) {
			v.put("title", m.getSongTitle());
		}
		v.put("title_key", key(v.getAsString("title")));
		v.put("artist", artist);
		v.put("artist_key", key(artist));
		v.put("artist_id", idFor("artist_info", "artist", artist));
		v.put("album", album);
		v.put("album_key", key(album));
		// Albums are matched here by name alone, so same-named albums by different artists or in
		// different folders share one album_id, while Android's provider keeps such albums apart.
		v.put("album_id", idFor("album_info", "album", album));
		v.put("composer", m == null ? null : m.getComposer());
		Number track = m == null ? null : m.getTrackNumberNumeric();
		v.put("track", track == null ? 0 : track.intValue());
		Number seconds = m == null ? null : m.getDurationSeconds();
		if (v.getAsLong("duration") == 0 && seconds != null) {
			v.put("duration", seconds.longValue() * 1000);
		}
		String p = f.getPath().toLowerCase(Locale.ROOT);
		int ring = p.contains("/ringtones/") ? 1 : 0;
		int notif = p.contains("/notifications/") ? 1 : 0;
		int alarm = p.contains("/alarms/") ? 1 : 0;
		v.put("is_ringtone", ring);
		v.put("is_notification", notif);
		v.put("is_alarm", alarm);
		v.put("is_podcast", p.contains("/podcasts/") ? 1 : 0);
		v.put("is_music", ring + notif + alarm == 0 ? 1 : 0);
		String genre = m == null ? null : m.getGenreName();
		v.put("genre", genre);
		return genre;
	}

	/** The id of the row whose column holds value, made when missing. */
	private long idFor(String table, String column, String value) {
		long id = longFor("SELECT _id FROM " + table + " WHERE " + column + "=?", value);
		if (id < 0) {
			ContentValues v = new ContentValues();
			v.put(column, value);
			if (!"name".equals(column)) {
				v.put(column + "_key", key(value));
			}
			id = mDb.insert(table, null, v);
		}
		return id;
	}

	/**
	 * These keys are just trimmed lower case, whereas Android fills title_key, artist_key and
	 * album_key from MediaStore.Audio.keyFor, which builds collation keys and also drops leading
	 * articles such as "the" and some punctuation, so sorting and matching on keys can differ.
	 */
	private static String key(String s) {
		return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
	}

	private long longFor(String sql, String arg) {
		try {
			return DatabaseUtils.longForQuery(mDb, sql, new String[] { arg });
		} catch (SQLiteDoneException e) {
			return -1;
		}
	}

	private String stringFor(String sql, String arg) {
		try {
			return DatabaseUtils.stringForQuery(mDb, sql, new String[] { arg });
		} catch (SQLiteDoneException e) {
			return null;
		}
	}

	private int writable(Uri uri) {
		int r = sMatcher.match(uri);
		if (r < 0 || ROUTES[r][2] == null) {
			throw new UnsupportedOperationException("Cannot write " + uri);
		}
		return r;
	}

	/** The selection behind the test of the path's number, whose arg comes first. */
	private static String where(int r, String selection) {
		String col = ROUTES[r][3];
		if (col == null) {
			return selection;
		}
		return TextUtils.isEmpty(selection) ? col + "=?" : col + "=? AND (" + selection + ")";
	}

	private static String[] args(int r, Uri uri, String[] args) {
		if (ROUTES[r][3] == null) {
			return args;
		}
		String[] all = new String[args == null ? 1 : args.length + 1];
		all[0] = uri.getPathSegments().get(3);
		if (args != null) {
			System.arraycopy(args, 0, all, 1, args.length);
		}
		return all;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	private static String extension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	/**
	 * Duration in ms as the file's own headers tell it: MP3 (Xing/Info or VBRI frame count, else
	 * the first frame's bitrate over the audio bytes), WAV, FLAC and the MP4 family (mvhd).
	 * 0 for other formats and for unreadable files.
	 */
	public static long durationOf(String path) {
		// Ogg, aac, wma and the other listed formats not parsed below get a duration of 0 here,
		// while Android's scanner reports their real length.
		RandomAccessFile f = null;
		try {
			f = new RandomAccessFile(path, "r");
			byte[] h = new byte[12];
			f.readFully(h);
			if (is(h, 0, "RIFF") && is(h, 8, "WAVE")) {
				return wavDuration(f);
			} else if (is(h, 0, "fLaC")) {
				f.seek(8);
				byte[] s = new byte[18];
				f.readFully(s);
				long rate = be(s, 10, 3) >> 4;
				long samples = (be(s, 13, 1) & 0x0f) << 32 | be(s, 14, 4);
				return rate > 0 ? samples * 1000 / rate : 0;
			} else if (is(h, 4, "ftyp") || is(h, 4, "moov")) {
				return mp4Duration(f);
			} else if (is(h, 0, "ID3") || "mp3".equals(extension(path))) {
				return mp3Duration(f, h);
			}
		} catch (IOException e) {
		} finally {
			if (f != null) {
				try {
					f.close();
				} catch (IOException e) {
				}
			}
		}
		return 0;
	}

	private static long wavDuration(RandomAccessFile f) throws IOException {
		long pos = 12, byteRate = 0;
		byte[] c = new byte[16];
		while (pos + 8 <= f.length()) {
			f.seek(pos);
			f.readFully(c, 0, 8);
			long size = le(c, 4, 4);
			if (is(c, 0, "fmt ")) {
				f.readFully(c, 0, 12);
				byteRate = le(c, 8, 4);
			} else if (is(c, 0, "data")) {
				return byteRate > 0 ? Math.min(size, f.length() - pos - 8) * 1000 / byteRate : 0;
			}
			pos += 8 + size + (size & 1);
		}
		return 0;
	}

	/** Walks the boxes into moov and reads mvhd's time scale and duration. */
	private static long mp4Duration(RandomAccessFile f) throws IOException {
		long pos = 0, end = f.length();
		byte[] b = new byte[32];
		while (pos + 8 <= end) {
			f.seek(pos);
			f.readFully(b, 0, 8);
			long size = be(b, 0, 4), head = 8;
			if (size == 1) {
				f.readFully(b, 8, 8);
				size = be(b, 8, 8);
				head = 16;
			} else if (size == 0) {
				size = end - pos;
			}
			if (size < head) {
				return 0;
			}
			if (is(b, 4, "moov")) {
				end = pos + size;
				pos += head;
			} else if (is(b, 4, "mvhd")) {
				f.readFully(b, 0, 32);
				boolean v1 = b[0] == 1;
				long scale = be(b, v1 ? 20 : 12, 4), duration = be(b, v1 ? 24 : 16, v1 ? 8 : 4);
				return scale > 0 ? duration * 1000 / scale : 0;
			} else {
				pos += size;
			}
		}
		return 0;
	}

	private static final int[][] MP3_KBPS = {
		{ 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 }, // MPEG1 layer I
		{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 }, // MPEG1 layer II
		{ 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 }, // MPEG1 layer III
		{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 }, // MPEG2/2.5 layer I
		{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 }, // MPEG2/2.5 II, III
	};

	/** The first valid frame header after any ID3v2 tag, looked for in the next 64 KiB. */
	private static long mp3Duration(RandomAccessFile f, byte[] h) throws IOException {
		long start = 0;
		if (is(h, 0, "ID3")) {
			start = 10 + ((h[6] & 0x7f) << 21 | (h[7] & 0x7f) << 14 | (h[8] & 0x7f) << 7
					| (h[9] & 0x7f)) + ((h[5] & 0x10) != 0 ? 10 : 0);
		}
		byte[] b = new byte[65536];
		f.seek(start);
		int n = Math.max(f.read(b), 0);
		for (int i = 0; i + 4 <= n; i++) {
			if ((b[i] & 0xff) != 0xff || (b[i + 1] & 0xe0) != 0xe0) {
				continue;
			}
			int ver = (b[i + 1] >> 3) & 3, layer = (b[i + 1] >> 1) & 3;
			int bi = (b[i + 2] >> 4) & 15, si = (b[i + 2] >> 2) & 3;
			if (ver == 1 || layer == 0 || bi == 0 || bi == 15 || si == 3) {
				continue;
			}
			boolean v1 = ver == 3;
			long rate = new int[] { 44100, 48000, 32000 }[si] >> (v1 ? 0 : ver == 2 ? 1 : 2);
			long kbps = MP3_KBPS[v1 ? 3 - layer : layer == 3 ? 3 : 4][bi];
			long samples = layer == 3 ? 384 : layer == 1 && !v1 ? 576 : 1152;
			boolean mono = (b[i + 3] & 0xc0) == 0xc0;
			int x = i + 4 + (v1 ? (mono ? 17 : 32) : (mono ? 9 : 17));
			long frames = 0;
			if (x + 12 <= n && (is(b, x, "Xing") || is(b, x, "Info")) && (b[x + 7] & 1) != 0) {
				frames = be(b, x + 8, 4);
			} else if (i + 54 <= n && is(b, i + 36, "VBRI")) {
				frames = be(b, i + 50, 4);
			}
			if (frames > 0) {
				return frames * samples * 1000 / rate;
			}
			long bytes = f.length() - start - i;
			if (f.length() >= 128) {
				f.seek(f.length() - 128);
				if (f.read() == 'T' && f.read() == 'A' && f.read() == 'G') {
					bytes -= 128;
				}
			}
			return bytes * 8 / kbps;
		}
		return 0;
	}

	private static boolean is(byte[] b, int at, String s) {
		if (at + s.length() > b.length) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (b[at + i] != s.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private static long be(byte[] b, int at, int n) {
		long v = 0;
		for (int i = 0; i < n; i++) {
			v = v << 8 | (b[at + i] & 0xff);
		}
		return v;
	}

	private static long le(byte[] b, int at, int n) {
		long v = 0;
		for (int i = n - 1; i >= 0; i--) {
			v = v << 8 | (b[at + i] & 0xff);
		}
		return v;
	}
}
