package jwbroek.cuelib;

/**
 * Stand-in for the cue sheet library's Position: a time as minutes, seconds and frames (75 a second).
 */
public class Position {
	private final int minutes, seconds, frames;

	public Position(int minutes, int seconds, int frames) {
		this.minutes = minutes;
		this.seconds = seconds;
		this.frames = frames;
	}

	public int getMinutes() { return minutes; }
	public int getSeconds() { return seconds; }
	public int getFrames() { return frames; }
}
