/*
 * Wraps one stream Uri as a queue item; the video list, the audio path list and the title all give
 * back that single address, as a Uri or as its string.
 */
package org.norlara.meridianprc.playq;

import android.net.Uri;

import java.util.ArrayList;

/**
 * A stream address (http://, rtsp://, ...) in a PlayQ. It is never checked for existence.
 */
public class RemoteAddressItem extends PlayItem {
	private Uri mUri;

	public RemoteAddressItem(Uri uri) {
		mUri = uri;
		mType = ItemType.RemoteAddress;
	}

	@Override
	public ArrayList<Uri> getVideoUriList() {
		ArrayList<Uri> ret = new ArrayList<Uri>();
		ret.add(mUri);
		return ret;
	}

	@Override
	public ArrayList<String> getAudioPathList() {
		ArrayList<String> ret = new ArrayList<String>();
		ret.add(mUri.toString());
		return ret;
	}

	@Override
	public String getTitle() {
		return mUri.toString();
	}

	@Override
	public String toString() {
		// The type name, the separator, then the address.
		return mType.name() + SEPERATOR + mUri.toString();
	}
}
