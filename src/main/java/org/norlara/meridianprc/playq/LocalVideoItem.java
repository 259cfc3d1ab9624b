/*
 * Queue entry for one video kept as a Uri; its path is treated as a local file, and both playback
 * lists hold the entry only while that file exists.
 */
package org.norlara.meridianprc.playq;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

public class LocalVideoItem extends PlayItem {
	private Uri mUri;

	public LocalVideoItem(Uri uri) {
		mUri = uri;
		mType = ItemType.LocalVideo;
	}

	@Override
	public ArrayList<String> getAudioPathList() {
		ArrayList<String> ret = new ArrayList<String>();
		String path = mUri.getPath();
		File f = new File(path);
		if (f.exists()) {
			ret.add(path);
		}
		return ret;
	}

	@Override
	public ArrayList<Uri> getVideoUriList() {
		ArrayList<Uri> ret = new ArrayList<Uri>();
		File f = new File(mUri.getPath());
		if (f.exists()) {
			ret.add(mUri);
		}
		return ret;
	}

	@Override
	public String toString() {
		String ret = "";
		ret += mType.name();
		ret += SEPERATOR;
		ret += mUri.toString();
		return ret;
	}

	@Override
	public String getTitle() {
		// The title is the last path segment, so for a Uri whose path is /v/clip.mp4 it is
		// clip.mp4.
		return new File(mUri.getPath()).getName();
	}
	
	String getPath() {
		return mUri.getPath();
	}
}
