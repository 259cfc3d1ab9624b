/*
 * Queue entry for one audio file on disk; both playback lists hold that file only while it exists,
 * which is checked again on each call.
 */
package org.norlara.meridianprc.playq;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

public class LocalAudioItem extends PlayItem {
	private File mFile;

	public LocalAudioItem(String filepath) {
		mFile = new File(filepath);
		mType = ItemType.LocalAudio;
	}

	@Override
	public ArrayList<String> getAudioPathList() {
		ArrayList<String> ret = new ArrayList<String>();
		if (mFile.exists()) {
			ret.add(mFile.getPath());
		}
		return ret;
	}

	@Override
	public ArrayList<Uri> getVideoUriList() {
		ArrayList<Uri> ret = new ArrayList<Uri>();
		if (mFile.exists()) {
			ret.add(Uri.fromFile(mFile));
		}
		return ret;
	}

	@Override
	public String toString() {
		String ret = "";
		ret += mType.name();
		ret += SEPERATOR;
		ret += Uri.fromFile(mFile).toString();
		return ret;
	}

	@Override
	public String getTitle() {
		return mFile.getName();
	}
	
	String getPath() {
		return mFile.getPath();
	}
}
