package org.cmc.music.myid3.id3v2;

/**
 * Stand-in for the ID3 library's ID3v2 frame: the four-letter id and the frame body as stored.
 */
public abstract class MyID3v2Frame {
	public String frameID;
	public byte[] dataBytes;

	protected MyID3v2Frame(String frameID, byte[] dataBytes) {
		this.frameID = frameID;
		this.dataBytes = dataBytes;
	}
}
