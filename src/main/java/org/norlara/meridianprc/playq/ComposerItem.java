/*
 * Play-queue item that lists the file paths of all media whose composer column equals the given
 * name, sorted by album and then by track ascending. It uses a single query with no id lookup and
 * no music-only filter. The result is empty when nothing matches or the query returns null.
 */
package org.norlara.meridianprc.playq;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

import org.norlara.meridianprc.core.Utils;

public class ComposerItem extends PlayItem{
	
	private Context ctx;
	private String mFetch;
	public ComposerItem(Context ctx, String composer)
	{
		this.ctx = ctx;
		mFetch = composer;
		mType = ItemType.Composer;
	}
	
	@Override
	public ArrayList<String> getAudioPathList() {
		ArrayList<String> ret = new ArrayList<String>();
		String dataKey = MediaStore.Audio.Media.DATA,
			   composerKey = MediaStore.Audio.AudioColumns.COMPOSER;
		String sortOrder = MediaStore.Audio.AudioColumns.ALBUM+","+" "+MediaStore.Audio.AudioColumns.TRACK;
		// The composer name is passed into the folder parameters, and their args fill the composer
		// placeholder together with the appended folder clause.
		Utils.QueryParam param = Utils.getMediaFolderParam(ctx, new String[]{mFetch});
		Cursor c = ctx.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] {dataKey},
				composerKey+"=?"+param.clause,
				param.args,
				sortOrder+" ASC");
		if(c!=null)
		{
			if(c.moveToFirst())
			{
				// The do-while form is used because moveToFirst has already placed the cursor on
				// the first row.
				do
				{
					ret.add(c.getString(0));
				}
				while(c.moveToNext());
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
