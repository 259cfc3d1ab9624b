/*
 * Play-queue item that expands a genre name into the file paths of its music tracks. The first
 * query resolves the name to a genre id and uses only the first match. The second reads that
 * genre's members table, keeping rows marked as music that pass the media-folder clause. The order
 * follows the "pref_order_by_key" preference. If the genre is not found, the result is an empty
 * list.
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

public class GenreItem extends PlayItem{
	
	private Context ctx;
	private String mFetch;
	public GenreItem(Context ctx, String name)
	{
		this.ctx = ctx;
		mFetch = name;
		mType = ItemType.Genre;
	}
	
	@Override
	public ArrayList<String> getAudioPathList() {
		ArrayList<String> ret = new ArrayList<String>();
		String genreIdKey = MediaStore.Audio.Genres._ID;
		String genreNameKey = MediaStore.Audio.GenresColumns.NAME;
		String dataKey = MediaStore.Audio.Media.DATA;
		Cursor c = ctx.getContentResolver().query(
				MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
				new String[]{genreIdKey},
				genreNameKey+"=?",
				new String[]{mFetch},
				null);
		if(c!=null)
		{
			if(c.moveToFirst())
			{
				long genreId = c.getLong(c.getColumnIndex(MediaStore.Audio.Genres._ID));
				c.close();
				
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
				// The preference defaults to "0"; only "3" switches the order from title to album
				// and then track.
				String orderBy = preferences.getString("pref_order_by_key", "0");
				String sortOrder = MediaStore.Audio.AudioColumns.TITLE;
				if(orderBy.equals("3"))
				{
					String albumKey = MediaStore.Audio.AudioColumns.ALBUM;
					String trackKey = MediaStore.Audio.AudioColumns.TRACK;
					sortOrder = albumKey+","+" "+trackKey;
				}
				
				// No extra args are passed here, because the genre id is carried in the members
				// URI rather than in a placeholder.
				Utils.QueryParam param = Utils.getMediaFolderParam(ctx);
				String genreWhere = MediaStore.Audio.AudioColumns.IS_MUSIC+"=1";
				genreWhere+=param.clause;
				c = ctx.getContentResolver().query(
						MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
						new String[] {dataKey},
						genreWhere,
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
