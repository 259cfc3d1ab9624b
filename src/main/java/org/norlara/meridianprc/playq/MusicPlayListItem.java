/*
 * Queue entry for a MediaStore playlist on external storage, saved by its numeric id and resolved
 * to member tracks only when asked, so playlist edits made elsewhere show up on the next call.
 */
package org.norlara.meridianprc.playq;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

public class MusicPlayListItem extends PlayItem {
	private long mId;
	private Context ctx;

	public MusicPlayListItem(Context ctx, long id) {
		mId = id;
		this.ctx = ctx;
		mType = ItemType.MusicPlayList;
	}

	@Override
	public ArrayList<String> getAudioPathList() {
		ArrayList<String> ret = new ArrayList<String>();
		String[] ccols = new String[] { MediaStore.Audio.Media.DATA };
		// Member file paths come back sorted by play order; a null cursor leaves the list empty.
		Cursor cursor = ctx.getContentResolver().query(
				MediaStore.Audio.Playlists.Members.getContentUri("external",
						mId), ccols, null, null,
				MediaStore.Audio.Playlists.Members.PLAY_ORDER);
		if (cursor != null) {
			int colidx;
			try {
				colidx = cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
			} catch (IllegalArgumentException e) {
				colidx = cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
			}
			while (cursor.moveToNext()) {
				ret.add(cursor.getString(colidx));
			}
			cursor.close();
		}
		return ret;
	}

	@Override
	public ArrayList<Uri> getVideoUriList() {
		ArrayList<Uri> ret = new ArrayList<Uri>();
		// The same audio paths are reused as file Uris, so video mode gets the same tracks in the
		// same order.
		ArrayList<String> paths = getAudioPathList();
		for (String path : paths) {
			ret.add(Uri.fromFile(new File(path)));
		}
		return ret;
	}

	@Override
	public String toString() {
		String ret = "";
		ret += mType.name();
		ret += SEPERATOR;
		ret += String.valueOf(mId);
		return ret;
	}

	@Override
	public String getTitle() {
		String[] ccols = new String[] { MediaStore.Audio.Media.TITLE };
		Cursor cursor = ctx.getContentResolver().query(
				MediaStore.Audio.Playlists.Members.getContentUri("external",
						mId), ccols, null, null,
				MediaStore.Audio.Playlists.Members.PLAY_ORDER);
		// The title is that of the first member in play order, or an empty string when the
		// playlist has no members or the query returns null.
		String ret = "";
		if (cursor != null) {
			if (cursor.moveToNext()) {
				ret = cursor.getString(0);
			}
			cursor.close();
		}
		return ret;
	}

}
