package org.cmc.music.myid3.id3v2;

/**
 * Stand-in for the ID3 library's raw data frame (any frame kept as bytes, e.g. POPM).
 */
public class MyID3v2FrameData extends MyID3v2Frame {
	public final ID3v2FrameFlags flags;

	public MyID3v2FrameData(String frameID, byte[] dataBytes, ID3v2FrameFlags flags) {
		super(frameID, dataBytes);
		this.flags = flags;
	}
}
