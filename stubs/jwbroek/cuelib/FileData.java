package jwbroek.cuelib;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cue sheet library's FileData: one FILE entry, its name as written, and its tracks.
 */
public class FileData {
	private final String file;
	private final List<TrackData> tracks = new ArrayList<TrackData>();

	public FileData(String file) {
		this.file = file;
	}

	public String getFile() { return file; }
	public List<TrackData> getTrackData() { return tracks; }
}
