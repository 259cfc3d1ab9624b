/*
 * Base type for queue entries: each subclass expands itself into audio paths or video Uris and
 * serializes to one line, and parse rebuilds an entry from such a line.
 */
package org.norlara.meridianprc.playq;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public abstract class PlayItem {
	public static String SEPERATOR = "<>";

	protected ItemType mType;
	
	public static PlayItem parse(Context ctx, String literal) {
		PlayItem item = null;
		// A line is the type name, SEPERATOR, then its arguments; "MusicPlayList<>42" splits into
		// ["MusicPlayList", "42"], while Directory lines carry the recursive flag before the path.
		String[] s = literal.split(SEPERATOR);
		try {
			switch (ItemType.valueOf(s[0])) {
			case LocalVideo:
				item = new LocalVideoItem(Uri.parse(s[1]));
				break;
			case LocalAudio:
				item = new LocalAudioItem(Uri.parse(s[1]).getPath());
				break;
			case RemoteAddress:
				item = new RemoteAddressItem(Uri.parse(s[1]));
				break;
			case Directory:
				item = new DirectoryItem(ctx, new File(s[2]), Boolean
						.parseBoolean(s[1]));
				break;
			case MusicPlayList:
				item = new MusicPlayListItem(ctx, Long.parseLong(s[1]));
				break;
			case Intimate:
				item = new IntimateItem(s[1]);
				break;
			case Album:
				item = new AlbumItem(ctx, s[1]);
				break;
			case Artist:
				item = new ArtistItem(ctx, s[1]);
				break;
			case Composer:
				item = new ComposerItem(ctx, s[1]);
				break;
			case Genre:
				item = new GenreItem(ctx, s[1]);
				break;
			}
		} catch (Exception e) {
			// An unknown type name, a missing field or a bad number ends here and yields null, so
			// callers skip the line.
			Log.w("Meridian", "playQ load failed, literal=" + literal, e);
			item = null;
		}
		return item;
	}

	public ItemType getType() {
		return mType;
	}

	abstract public ArrayList<Uri> getVideoUriList();

	abstract public ArrayList<String> getAudioPathList();

	abstract public String getTitle();

	@Override
	abstract public String toString();
}
