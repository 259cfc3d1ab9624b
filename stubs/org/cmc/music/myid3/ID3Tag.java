package org.cmc.music.myid3;

import java.util.Vector;

import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.myid3.id3v2.MyID3v2Frame;

/**
 * Stand-in for the ID3 library's tag holders: the values read from an ID3v1 or ID3v2 tag.
 */
public abstract class ID3Tag {
	public IMusicMetadata values;

	protected ID3Tag(IMusicMetadata values) {
		this.values = values;
	}

	public static class V1 extends ID3Tag {
		public V1(IMusicMetadata values) {
			super(values);
		}
	}

	/** An ID3v2 tag: version, the tag body as read, the decoded values and every frame in order. */
	public static class V2 extends ID3Tag {
		public byte major, minor;
		public byte[] bytes;
		public Vector<MyID3v2Frame> frames;

		public V2(byte major, byte minor, byte[] bytes, IMusicMetadata values, Vector<MyID3v2Frame> frames) {
			super(values);
			this.major = major;
			this.minor = minor;
			this.bytes = bytes;
			this.frames = frames;
		}
	}
}
