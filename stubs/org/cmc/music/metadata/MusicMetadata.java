/*
 * Keeps one tag's values in public fields; fillFrom takes another object's value only where this
 * one's is null, or its comments where these are empty.
 */
package org.cmc.music.metadata;

import java.util.List;
import java.util.Vector;

/**
 * Stand-in for the ID3 library's metadata: plain fields behind IMusicMetadata.
 */
public class MusicMetadata implements IMusicMetadata {
	public String title, artist, album, composer, genre;
	public Number track, duration;
	public Vector<String> comments = new Vector<String>();

	public String getSongTitle() { return title; }
	public String getArtist() { return artist; }
	public String getAlbum() { return album; }
	public String getComposer() { return composer; }
	public String getGenreName() { return genre; }
	public List<String> getComments() { return comments; }
	public Number getDurationSeconds() { return duration; }
	public Number getTrackNumberNumeric() { return track; }

	public void setSongTitle(String s) { title = s; }
	public void setArtist(String s) { artist = s; }
	public void setAlbum(String s) { album = s; }
	public void setComposer(String s) { composer = s; }
	public void setGenreName(String s) { genre = s; }
	public void clearGenre() { genre = null; }
	public void clearTrackNumber() { track = null; }
	public void setTrackNumberNumeric(Number n) { track = n; }
	public void setComments(Vector<String> c) { comments = c == null ? new Vector<String>() : c; }

	/** Fills the values still absent here from o. */
	void fillFrom(IMusicMetadata o) {
		if (o == null)
			return;
		if (title == null) title = o.getSongTitle();
		if (artist == null) artist = o.getArtist();
		if (album == null) album = o.getAlbum();
		if (composer == null) composer = o.getComposer();
		if (genre == null) genre = o.getGenreName();
		if (track == null) track = o.getTrackNumberNumeric();
		if (duration == null) duration = o.getDurationSeconds();
		if (comments.isEmpty()) comments.addAll(o.getComments());
	}
}
