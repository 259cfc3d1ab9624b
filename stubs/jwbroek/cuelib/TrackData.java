package jwbroek.cuelib;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cue sheet library's TrackData: one TRACK of a FILE entry. Title and performer
 * are the track's own (null when the track has none).
 */
public class TrackData {
	private final FileData parent;
	private final int number;
	private final List<Index> indices = new ArrayList<Index>();
	String title, performer;

	public TrackData(FileData parent, int number) {
		this.parent = parent;
		this.number = number;
	}

	public FileData getParent() { return parent; }
	public List<Index> getIndices() { return indices; }
	public String getTitle() { return title; }
	public String getPerformer() { return performer; }
	public int getNumber() { return number; }
}
