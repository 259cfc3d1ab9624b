package jwbroek.cuelib;

/**
 * Stand-in for the cue sheet library's Index: one INDEX line of a track.
 */
public class Index {
	private final Position position;

	public Index(Position position) {
		this.position = position;
	}

	public Position getPosition() { return position; }
}
