/*
 * Play-queue item backed by a named IntimatePlaylist. Audio paths are the path part of each
 * playlist URI, and the video list is the playlist's URI list returned as is.
 */
package org.norlara.meridianprc.playq;

import android.net.Uri;

import java.util.ArrayList;

import org.taltalix.ro.intimate.IntimatePlaylist;

public class IntimateItem extends PlayItem{
	
	private String mName;
	public IntimateItem(String name)
	{
		mName = name;
		mType = ItemType.Intimate;
	}

	@Override
	public ArrayList<String> getAudioPathList() {
		ArrayList<String> ret = new ArrayList<String>();
		for(Uri u:IntimatePlaylist.getUriList(mName))
		{
			ret.add(u.getPath());
		}
		return ret;
	}

	@Override
	public ArrayList<Uri> getVideoUriList() {
		return IntimatePlaylist.getUriList(mName);
	}

	@Override
	public String toString() {
		String ret = "";
		ret += mType.name();
		ret += SEPERATOR;
		ret += mName;
		return ret;
	}

	@Override
	public String getTitle() {
		return mName;
	}
	
}
