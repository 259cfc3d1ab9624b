package org.cmc.music.metadata;

import java.util.List;
import java.util.Vector;

/**
 * Stand-in for the ID3 library's metadata interface. Getters return null when a value is absent.
 */
public interface IMusicMetadata {
	String getSongTitle();
	String getArtist();
	String getAlbum();
	String getComposer();
	String getGenreName();
	List<String> getComments();
	Number getDurationSeconds();
	Number getTrackNumberNumeric();

	void setSongTitle(String s);
	void setArtist(String s);
	void setAlbum(String s);
	void setComposer(String s);
	void setGenreName(String s);
	void clearGenre();
	void clearTrackNumber();
	void setTrackNumberNumeric(Number n);
	void setComments(Vector<String> comments);
}
