package jwbroek.cuelib;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cue sheet library's CueSheet: the sheet title and its FILE entries in order.
 */
public class CueSheet {
	private final List<FileData> files = new ArrayList<FileData>();
	String title;

	public List<FileData> getFileData() { return files; }

	/** Every track of every FILE entry, in sheet order. */
	public List<TrackData> getAllTrackData() {
		List<TrackData> all = new ArrayList<TrackData>();
		for (FileData f : files)
			all.addAll(f.getTrackData());
		return all;
	}

	public String getTitle() { return title; }
}
