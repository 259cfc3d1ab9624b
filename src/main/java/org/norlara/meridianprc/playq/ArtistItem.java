/*
 * Play-queue item that expands an artist name into the file paths of that artist's music tracks.
 * The first query resolves the name to an artist id and uses only the first match. The second
 * lists music with that artist id. The order of that list follows the "pref_order_by_key"
 * preference. If no artist matches, the result is an empty list.
 */
package org.norlara.meridianprc.playq;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

import org.norlara.meridianprc.core.Utils;

public class ArtistItem extends PlayItem{
	
	private Context ctx;
	private String mFetch;
	public ArtistItem(Context ctx, String art)
	{
		this.ctx = ctx;
		mFetch = art;
		mType = ItemType.Artist;
	}
	
	@Override
	public ArrayList<String> getAudioPathList() {
		ArrayList<String> ret = new ArrayList<String>();
		String artistIdKey = MediaStore.Audio.Artists._ID;
		String artistNameKey = MediaStore.Audio.ArtistColumns.ARTIST;
		String dataKey = MediaStore.Audio.Media.DATA;
		Cursor c = ctx.getContentResolver().query(
				MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
				new String[]{artistIdKey},
				artistNameKey+"=?",
				new String[]{mFetch},
				null);
		if(c!=null)
		{
			if(c.moveToFirst())
			{
				long artistId = c.getLong(c.getColumnIndex(MediaStore.Audio.Artists._ID));
				c.close();
				
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
				// The preference defaults to "0" when unset; only the value "3" changes the
				// ordering.
				String orderBy = preferences.getString("pref_order_by_key", "0");
				String sortOrder = MediaStore.Audio.AudioColumns.TITLE;
				// With "3", tracks are sorted by album and then by track number, for example album
				// A tracks 1 and 2 before album B track 1; any other value sorts by title.
				if(orderBy.equals("3"))
				{
					sortOrder = MediaStore.Audio.AudioColumns.ALBUM+","+" "+MediaStore.Audio.AudioColumns.TRACK;
				}
				
				// The artist id goes through Utils.getMediaFolderParam, whose clause is appended
				// and whose args serve as the selection args for the combined filter.
				Utils.QueryParam param = Utils.getMediaFolderParam(ctx, new String[]{String.valueOf(artistId)});
				String artistWhere = MediaStore.Audio.AudioColumns.IS_MUSIC+"=1 AND "+MediaStore.Audio.AudioColumns.ARTIST_ID+"=?";
				artistWhere+=param.clause;
				c = ctx.getContentResolver().query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						new String[] {dataKey},
						artistWhere,
						param.args,
						sortOrder+" ASC");
				while(c.moveToNext())
				{
					ret.add(c.getString(0));
				}
				c.close();				
			}
			else
			{
				c.close();
			}
		}
		return ret;
	}

	@Override
	public ArrayList<Uri> getVideoUriList() {
		ArrayList<Uri> ret = new ArrayList<Uri>();
		for(String path:getAudioPathList())
		{
			ret.add(Uri.fromFile(new File(path)));
		}
		return ret;
	}

	/**
	 * Type name, separator, artist name.
	 */
	@Override
	public String toString() {
		String ret = "";
		ret += mType.name();
		ret += SEPERATOR;
		ret += mFetch;
		return ret;
	}
	
	@Override
	public String getTitle()
	{
		return mFetch;
	}
	
}
