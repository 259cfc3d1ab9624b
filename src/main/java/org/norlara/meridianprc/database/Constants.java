package org.norlara.meridianprc.database;

/**
 * Table projections of the app database (see MediaDatabaseAdapter).
 */
public class Constants {

	/** Columns of mp3_index read by AudioTagCursor. */
	public static String[] COLS_MP3 = new String[] { "path", "rating" };
}
