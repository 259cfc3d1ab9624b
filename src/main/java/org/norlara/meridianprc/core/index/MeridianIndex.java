package org.norlara.meridianprc.core.index;

import android.widget.ListAdapter;
import android.widget.ListView;

public abstract class MeridianIndex {
	
	/**
	 * All possible index types this component can offer.
	 */
	public static final int INDEX_ARTIST = 1, INDEX_ALBUM = 2, INDEX_COMPOSER = 3, ANDROID_PLAYLIST = 4, INTIMATE = 5, PLAYQ = 6,
			INDEX_GENRE = 7, 
			INDEX_ARTIST_ALBUMS = 8, INDEX_COMPOSER_ALBUMS = 9, INDEX_GENRE_ALBUMS = 10, 
			INDEX_MEDIA_SEARCH = 11;
	
	/**
	 * Every index type except INDEX_MEDIA_SEARCH is listed here.
	 */
	public static final int[] INDECIES = new int[]{INDEX_ARTIST, INDEX_ALBUM, INDEX_COMPOSER,
			ANDROID_PLAYLIST, INTIMATE, PLAYQ, INDEX_GENRE, INDEX_ARTIST_ALBUMS, INDEX_COMPOSER_ALBUMS, INDEX_GENRE_ALBUMS};
	
	/**
	 * An <code>int</code> extra under <code>Intent</code>, describing what index type is shown.
	 */
	public static final String KEY = "index_type";
	
	/**
	 * A {@link ListAdapter} that is used to render a {@link MeridianIndex} in a {@link ListView}.
	 * @return The appropriate listadapter for the current index.
	 */
	public abstract ListAdapter getAdapter();
	
	/**
	 * Scrolls the given list to the entry chosen last, if it is still present.
	 */
	public abstract void seekToLastUsed(ListView listing);
	
	/**
	 * Handles a tap on the row at the given adapter position.
	 */
	public abstract void onItemClicked(int position);
}
