/*
 * Builds the track list for one album, artist, composer or genre named by mFetch. execFill() picks
 * a fill method by mType. Each method resolves the name through MediaStore or the composer index
 * and then queries AudioTagManager for music tracks, limited by the media-folder clause from
 * Utils. AudioTagManager's adapter is opened before each tag query and closed after it. Album
 * lists can also be narrowed by an extra column and value, or by a genre.
 */
package org.norlara.meridianprc.core.browser;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

import org.taltalix.ro.taglib.AudioTagCursor;
import org.taltalix.ro.taglib.AudioTagManager;
import org.norlara.meridianprc.R;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.mediainfo.MediaInfo;

public class MusicBrowser extends MeridianBrowser{
	public static final String KEY_FETCH = "key_fetch";
	/**
	 * The index value being looked up, such as an album or artist name; fillAlbum swaps it while
	 * filtering by genre.
	 */
	private String mFetch;
	private int mType;
	/**
	 * Extra column for album queries: null means no extra filter, and the Genres class name string
	 * means genre filtering, with mExtraSelectionArg as the genre name.
	 */
	private String mExtraSelection = null;
	private String mExtraSelectionArg;

	public MusicBrowser(Context ctx,
			IBrowserCallback parent, ListView list, int musicIndexType,
			String fetch, String extraSelection, String extraSelectionArg) {
		super(ctx, parent, list);
		this.mType = musicIndexType;
		this.mFetch = fetch;
		this.mExtraSelection = extraSelection;
		this.mExtraSelectionArg = extraSelectionArg;
	}

	@Override
	protected void execFill() {
		String listnameprefix = null;
		// A fresh list replaces the old one, so repeated exec() calls do not pile up entries.
		mMediaList = new ArrayList<MediaInfo>();
		switch (mType) {
		case INDEX_ALBUM:
			listnameprefix = ctx.getString(R.string.album)+": ";
			fillAlbum();
			break;
		case INDEX_ARTIST:
			listnameprefix = ctx.getString(R.string.artist)+": ";
			fillArtist();
			break;
		case INDEX_COMPOSER:
			listnameprefix = ctx.getString(R.string.composer)+": ";
			fillComposer();
			break;
		case INDEX_GENRE:
			listnameprefix = ctx.getString(R.string.genre)+": ";
			fillGenre(-1);
			break;
		}
		mListName = listnameprefix + mFetch;
		render();
	}

	/**
	 * Several albums can share a name, so each matching album id is processed in turn and its
	 * tracks are appended in track order.
	 */
	private void fillAlbum() {
		Cursor c = ctx.getContentResolver().query(
				MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				new String[] { "_id" }, "album" + "=?",
				new String[] { mFetch }, null);
		
		if (c != null) {
			while (c.moveToNext()) {
				long albumid = c.getLong(0);
				if (mExtraSelection==null){
					AudioTagManager.openAdapter(ctx);
					// The album id is given here so param.args can fill the album_id placeholder
					// ahead of any placeholders in param.clause.
					Utils.QueryParam param = Utils.getMediaFolderParam(ctx, new String[] { String.valueOf(albumid) });
					AudioTagCursor tag = AudioTagManager.getTag(
							ctx,
							"is_music" + "=1 AND "+ "album_id" + "=?" + param.clause, 
							param.args, "track"+ " ASC");
					
					while (tag.moveToNext()) {
						mMediaList.add(tag.makeMediaInfo_noOpenExtraDB());
					}
					tag.close();
					AudioTagManager.closeAdapter();
				}
				else if (MediaStore.Audio.Genres.class.toString().equals(mExtraSelection)){
					// fillGenre() looks the genre up by mFetch, so mFetch is switched to the genre
					// name for the call and back to the album name after it.
					String album = mFetch;
					this.mFetch = mExtraSelectionArg;
					fillGenre(albumid);
					this.mFetch = album;
				}
				else{
					AudioTagManager.openAdapter(ctx);
					// The extra column name is spliced into the SQL text, while its value is bound
					// as the argument after the album id.
					Utils.QueryParam param = Utils.getMediaFolderParam(ctx, new String[] { String.valueOf(albumid),mExtraSelectionArg });
					AudioTagCursor tag = AudioTagManager.getTag(
							ctx,
							"is_music" + "=1 AND "+ "album_id" + "=? AND "+mExtraSelection+"=?" + param.clause, 
							param.args, "track"+ " ASC");
					
					while (tag.moveToNext()) {
						mMediaList.add(tag.makeMediaInfo_noOpenExtraDB());
					}
					tag.close();
					AudioTagManager.closeAdapter();					
				}
			}
			c.close();
		}
	}

	/**
	 * Only the first matching artist row is used. Tracks sort by title unless pref_order_by_key is
	 * "3", which sorts by album and then track.
	 */
	private void fillArtist() {
		Cursor c = ctx
				.getContentResolver()
				.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
						new String[] { "artist" }, "artist" + "=?",
						new String[] { mFetch }, null);

		if (c != null && c.moveToFirst()) {
			String artist = c.getString(0);
			String orderBy = "title";
			String orderIndex = PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_order_by_key", "0");
			if (orderIndex.equals("3")) {
				orderBy = "album, track";
			}
			c.close();
			AudioTagManager.openAdapter(ctx);
			Utils.QueryParam param = Utils.getMediaFolderParam(ctx, new String[] { artist });
			AudioTagCursor tag = AudioTagManager.getTag(
					ctx,
					"is_music" + "=1 AND "+ "artist" + "=?" + param.clause, 
					param.args, orderBy+ " ASC");
			while (tag.moveToNext()) {
				mMediaList.add(tag.makeMediaInfo_noOpenExtraDB());
			}
			tag.close();
			AudioTagManager.closeAdapter();
		}
		else if (c != null) c.close();
	}
	
	/**
	 * albumid of 0 or more limits the genre's members to that album; execFill passes -1 for the
	 * whole genre. The query runs on the members URI of the genre id found by name.
	 */
	private void fillGenre(long albumid) {
		Cursor c = ctx
				.getContentResolver()
				.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
						new String[] { "_id" }, "name" + "=?",
						new String[] { mFetch }, null);

		if (c != null && c.moveToFirst()) {
			long genreId = c.getLong(c.getColumnIndex("_id"));
			String orderBy = "title";
			String orderIndex = PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_order_by_key", "0");
			if (orderIndex.equals("3")) {
				orderBy = "album, track";
			}
			c.close();
			AudioTagManager.openAdapter(ctx);
			Utils.QueryParam param = Utils.getMediaFolderParam(ctx);
			AudioTagCursor tag;
			// The album id is written into the clause as a number, so param.args only has to carry
			// the folder arguments.
			if (albumid>=0){
				tag = AudioTagManager.getTag(
						ctx,
						MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
						"is_music"+"=1" + " AND "+"album_id"+"="+albumid +param.clause, 
						param.args, orderBy+ " ASC");
			}	
			else{
				tag = AudioTagManager.getTag(
						ctx,
						MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
						"is_music"+"=1"  +param.clause, 
						param.args, orderBy+ " ASC");
			}
			while (tag.moveToNext()) {
				mMediaList.add(tag.makeMediaInfo_noOpenExtraDB());
			}
			tag.close();
			AudioTagManager.closeAdapter();
		}
		else if (c != null) c.close();
	}


	/**
	 * Runs in two passes: the composer index gives track ids, and an "_id IN (...)" query then
	 * fetches the music tracks among them. For ids 4 and 9 the clause starts "_id IN (4,9)". The
	 * result is sorted by MediaInfo's natural order.
	 */
	private void fillComposer() {
		ArrayList<Long> songList = new ArrayList<Long>();
		AudioTagManager.openAdapter(ctx);
		Cursor c = AudioTagManager.fetchIndex(ctx,"composer", mFetch);
		if (c!=null){
			if (c.moveToFirst()){
			do {
				songList.add(c.getLong(c.getColumnIndex("_id")));
			} while (c.moveToNext());
			}
			c.close();
			AudioTagManager.closeAdapter();
			StringBuilder where = new StringBuilder();
			where.append(MediaStore.MediaColumns._ID).append(" ").append("IN").append(" (");
			for (int i = 0; i < songList.size(); i++) {
				where.append(songList.get(i));
				if (i < songList.size() - 1) {
					where.append(",");
				}
			}
			if (where.charAt(where.length()-1)==','){
				where.deleteCharAt(where.length()-1);
			}
			where.append(")");
			AudioTagManager.openAdapter(ctx);
			Utils.QueryParam param = Utils.getMediaFolderParam(ctx);
			AudioTagCursor tag = AudioTagManager.getTag(
					ctx,
					where.toString()+" AND "+"is_music"+"=1" +param.clause, 
					param.args, "title_key");
			while (tag.moveToNext()) {
				mMediaList.add(tag.makeMediaInfo_noOpenExtraDB());
			}
			tag.close();
			AudioTagManager.closeAdapter();
			Collections.sort(mMediaList);
		}
	}
	
	/**
	 * Every entry comes from a music-only query, so all paths are returned without the base
	 * class's MIME check.
	 */
	@Override
	public ArrayList<String> getMusicPathList() {
		ArrayList<String> ret = new ArrayList<String>();
		for (MediaInfo mi:mMediaList){
			ret.add(mi.path);
		}
		return ret;
	}
}
