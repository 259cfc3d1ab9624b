package org.norlara.meridianprc.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own SQLite database: mp3_index (per-file rating) and audiobook_index (last file and
 * position of each book).
 * All adapters share one connection that stays open for the process. close() only ends this
 * adapter's use of it, so cursors handed out earlier keep working (a closed SQLiteDatabase
 * could not refill their windows), and adapters on other threads are not disturbed.
 */
public class MediaDatabaseAdapter {

	private static final String DB_NAME = "meridian.db";
	private static final int DB_VERSION = 1;

	private static DatabaseHelper sHelper;
	private static Context sHelperContext;

	private Context ctx;
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE mp3_index (path TEXT UNIQUE, rating INTEGER)");
			db.execSQL("CREATE TABLE audiobook_index (path TEXT UNIQUE, last_media TEXT, pause_at INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public MediaDatabaseAdapter(Context ctx) {
		this.ctx = ctx;
	}

	private static synchronized DatabaseHelper getHelper(Context ctx) {
		Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		if (sHelper == null || sHelperContext != app) {
			sHelper = new DatabaseHelper(app);
			sHelperContext = app;
		}
		return sHelper;
	}

	public MediaDatabaseAdapter open() {
		mDb = getHelper(ctx).getWritableDatabase();
		return this;
	}

	public void close() {
		mDb = null;
	}

	public boolean isOpen() {
		return mDb != null && mDb.isOpen();
	}

	public Cursor query(String table, String[] cols, String selection, String[] args, String orderBy) {
		return mDb.query(table, cols, selection, args, null, null, orderBy);
	}

	public Cursor query(String table, String[] cols, String selection, String[] args, String groupBy,
			String having, String orderBy) {
		return mDb.query(table, cols, selection, args, groupBy, having, orderBy);
	}

	public long insert(String table, ContentValues values) {
		return mDb.insert(table, null, values);
	}

	public int update(String path, String table, ContentValues values) {
		return mDb.update(table, values, "path=?", new String[] { path });
	}

	public long replaceOrThrow(String table, String nullColumnHack, ContentValues values) {
		return mDb.replaceOrThrow(table, nullColumnHack, values);
	}

	public Cursor getIndex(String path, String table, String[] cols) {
		// AudioTagManager asks for a null path too (nothing opened yet); SQLite cannot bind null.
		if (path == null)
			return mDb.query(table, cols, "path IS NULL", null, null, null, null);
		return mDb.query(table, cols, "path=?", new String[] { path }, null, null, null);
	}
}
