/*
 * Play-queue item that expands an album name into the file paths of its music tracks using two
 * MediaStore queries. The first query finds the album id by exact name and uses only the first
 * match. The second lists music in that album, sorted by track number ascending. If no album
 * matches, the result is an empty list.
 */
package org.norlara.meridianprc.playq;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

import org.norlara.meridianprc.core.Utils;

public class AlbumItem extends PlayItem{
	
	private Context ctx;
	private String mFetch;
	public AlbumItem(Context ctx, String name)
	{
		this.ctx = ctx;
		mFetch = name;
		mType = ItemType.Album;
	}
	
	@Override
	public ArrayList<String> getAudioPathList() {
		ArrayList<String> ret = new ArrayList<String>();
		String albumIdKey = MediaStore.Audio.Albums._ID;
		String albumNameKey = MediaStore.Audio.Albums.ALBUM;
		String dataKey = MediaStore.Audio.Media.DATA;
		Cursor c = ctx.getContentResolver().query(
				MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				new String[]{albumIdKey},
				albumNameKey+"=?",
				new String[]{mFetch},
				null);
		if(c!=null)
		{
			if(c.moveToFirst())
			{
				long albumId = c.getLong(c.getColumnIndex(MediaStore.Audio.Albums._ID));
				c.close();
				
				String sortOrder = MediaStore.Audio.AudioColumns.TRACK;
				
				// The album id goes through Utils.getMediaFolderParam, whose clause is appended to
				// the filter and whose args become the selection args for the whole filter.
				Utils.QueryParam param = Utils.getMediaFolderParam(ctx, new String[]{String.valueOf(albumId)});
				String albumWhere = MediaStore.Audio.AudioColumns.IS_MUSIC+"=1 AND "+MediaStore.Audio.AudioColumns.ALBUM_ID+"=?";
				albumWhere+=param.clause;
				c = ctx.getContentResolver().query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						new String[] {dataKey},
						albumWhere,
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
		// Each audio path is wrapped as a file URI, so this list matches getAudioPathList one for
		// one.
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
