/*
 * Answers search-suggestion queries by matching the typed text against device media and saved play
 * queues, and returns one combined cursor. query runs four MediaStore lookups in turn: video
 * titles, audio titles, artist names and album names. It then scans play-queue files by name. Each
 * hit is appended as a row with a subtitle, an icon resource and an intent-data URI. Insert,
 * update, delete and getType change nothing and return 0 or null.
 */
package org.norlara.meridianprc;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.playq.PlayQ;

public class MediaSearchProvider extends ContentProvider {
	/**
	 * Content URI whose last segment is the standard search-suggest query path.
	 */
	public static final Uri URI = Uri.parse("content://org.norlara.meridianprc.mediasearch/search_suggest_query");
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
        // The typed text arrives as the first selection argument; the URI and the other parameters
        // are not used.
        String q = selectionArgs[0];
        
        Cursor ret = null;
        // An empty query returns null rather than an empty cursor.
        if (q.length() == 0) return null;
        // A single character below 'z' in char order returns null. So one letter like "a" or a
        // digit like "5" gives no suggestions, while "z", "{" or a non-ASCII letter still
        // searches.
        if (q.length() == 1 && q.charAt(0) < 'z') return null;
        
        // Rows use the search framework's suggestion columns: the main line, a second line, an
        // icon resource id and the data handed to the suggestion's intent.
        ret = new MatrixCursor(new String[] { 
        		"_id", SearchManager.SUGGEST_COLUMN_TEXT_1,
        		SearchManager.SUGGEST_COLUMN_TEXT_2,
        		SearchManager.SUGGEST_COLUMN_ICON_1,
        		SearchManager.SUGGEST_COLUMN_INTENT_DATA
        	});

        // A running row id shared by all five sections, so _id stays unique and increasing across
        // the combined cursor.
        long id = 0;    
        // Wraps the text in % wildcards for LIKE, so "love" matches any title containing it, such
        // as "Lovers Rock", because SQLite's LIKE ignores ASCII case.
        String blurredQuery = '%' + q+ '%';
        Cursor c = getContext().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DURATION },
                MediaStore.Video.Media.TITLE + " LIKE ?",
                new String[] { blurredQuery }, 
                null);
        // A null cursor skips this section and leaves the rows of the other sections unaffected.
        if (c != null) {
            // Each video row shows its duration in milliseconds, passed through Utils.MSecToHMMSS.
            // It points at the item's MediaStore URI, built from the base URI plus its _id.
            while (c.moveToNext()) {
                long mid = c.getLong(0);
                String title = c.getString(1);
            	((MatrixCursor)ret).addRow(new Object[]{id, title, 
            			Utils.MSecToHMMSS(c.getInt(2)), 
            			R.drawable.search_video, 
            			MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + mid});
                id++;
            }
            c.close();
        }
        
        c = getContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM },
                MediaStore.Audio.Media.TITLE + " LIKE ?",
                new String[] { blurredQuery }, 
                null);
        if (c != null) {
            // Audio rows show "artist - album" as the second line.
            while (c.moveToNext()) {
                long mid = c.getLong(0);
                String title = c.getString(1);
            	((MatrixCursor)ret).addRow(new Object[]{id, title, 
            			c.getString(2) + " - " + c.getString(3), 
            			R.drawable.ic_mp_screen_tracks, 
            			MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + mid});
                id++;
            }
            c.close();
        }

        c = getContext().getContentResolver().query(
                MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[] { 
                        MediaStore.Audio.Artists._ID, 
                        MediaStore.Audio.Artists.ARTIST,
                        MediaStore.Audio.Artists.NUMBER_OF_ALBUMS, 
                        MediaStore.Audio.Artists.NUMBER_OF_TRACKS },
                MediaStore.Audio.Artists.ARTIST + " LIKE ?",
                new String[] { blurredQuery }, 
                null);
        if (c != null) {
            // The artist subtitle fills R.string.artist_info with the album count and then the
            // track count.
            while (c.moveToNext()) {
                long mid = c.getLong(0);
                String title = c.getString(1);
            	((MatrixCursor)ret).addRow(new Object[]{id, title, 
            			getContext().getString(R.string.artist_info, 
            					c.getInt(2), c.getInt(3)), 
            			R.drawable.ic_mp_screen_artists, 
            			MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI + "/" + mid});
                id++;
            }
            c.close();
        }

        c = getContext().getContentResolver().query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[] {
                        MediaStore.Audio.Albums._ID,
                        MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Albums.ARTIST,
                        MediaStore.Audio.Albums.NUMBER_OF_SONGS },
                MediaStore.Audio.Albums.ALBUM + " LIKE ?",
                new String[] { blurredQuery }, 
                null);
        if (c != null) {
            // The album subtitle is the album artist followed by R.string.song_count filled with
            // the song count.
            while (c.moveToNext()) {
                long mid = c.getLong(0);
                String title = c.getString(1);
            	((MatrixCursor)ret).addRow(new Object[]{id, title, 
            			c.getString(2) + " - " + 
            			getContext().getString(R.string.song_count, c.getInt(3)), 
            			R.drawable.ic_mp_screen_albums, 
            			MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI + "/" + mid});
                id++;
            }
            c.close();
        }

        // Play queues are matched on the file name, ignoring case, and a file is loaded only when
        // it matches. The row shows the name the loaded queue reports and links to PlayQ.URI plus
        // that name.
        for (File f : PlayQ.listQFiles()) {
        	if (f.getName().toLowerCase().contains(q.toLowerCase())) {
        		PlayQ pq = PlayQ.loadFrom(getContext(), Utils.getPathWorkAround(getContext(), f));
            	((MatrixCursor)ret).addRow(new Object[]{id, pq.getName(), 
            			getContext().getString(R.string.item_count, pq.size()), 
            			R.drawable.shortcut_playq, 
            			PlayQ.URI + "/" + pq.getName()});
                id++;
        	}
        }
		
		// Returns the filled cursor, which holds no rows when nothing matched.
		return ret;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
