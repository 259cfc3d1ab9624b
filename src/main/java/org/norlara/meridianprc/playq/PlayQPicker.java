package org.norlara.meridianprc.playq;

import android.app.Activity;
import android.content.Context;

import org.norlara.meridianprc.R;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.core.index.MeridianIndex;

/**
 * One picking session at a time: the lists add and remove rows of one PlayQ in memory (PlayQ
 * skips its save while picking), then the user saves or cancels.
 */
public class PlayQPicker {

	private static volatile PlayQ sPlayQ;

	public static boolean isPicking() {
		return sPlayQ != null;
	}

	public static PlayQ getPlayQ() {
		return sPlayQ;
	}

	/**
	 * Loads the named queue for picking and returns the window title to show. The callers set
	 * the title on the parent themselves. A queue that cannot be loaded starts nothing.
	 */
	public static String startPicking(Context ctx, String queueName, Activity parent) {
		sPlayQ = PlayQ.loadForName(ctx, queueName);
		if (sPlayQ == null)
			return ctx.getString(R.string.app_name);
		return ctx.getString(R.string.start_picking, sPlayQ.getName());
	}

	public static int indexOf(String path) {
		PlayQ q = sPlayQ;
		return q == null ? -1 : q.indexOf(path);
	}

	/**
	 * Position of the index row (artist, album, composer or genre named text, by index type)
	 * in the picked queue, or -1.
	 */
	public static int indexOf(Context ctx, int indexType, String text) {
		PlayQ q = sPlayQ;
		if (q == null)
			return -1;
		PlayItem item;
		switch (indexType) {
		case MeridianIndex.INDEX_ARTIST:
			item = new ArtistItem(ctx, text);
			break;
		case MeridianIndex.INDEX_ALBUM:
		case MeridianIndex.INDEX_ARTIST_ALBUMS:
		case MeridianIndex.INDEX_COMPOSER_ALBUMS:
		case MeridianIndex.INDEX_GENRE_ALBUMS:
			item = new AlbumItem(ctx, text);
			break;
		case MeridianIndex.INDEX_COMPOSER:
			item = new ComposerItem(ctx, text);
			break;
		case MeridianIndex.INDEX_GENRE:
			item = new GenreItem(ctx, text);
			break;
		default:
			return -1;
		}
		return q.indexOf(item);
	}

	public static void savePicking(Context ctx) {
		PlayQ q = sPlayQ;
		sPlayQ = null;
		if (q != null && q.save())
			Utils.showToast(ctx, R.string.playq_saved);
	}

	public static void cancelPicking(Context ctx) {
		sPlayQ = null;
	}
}
