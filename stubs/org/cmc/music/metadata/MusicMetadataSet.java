package org.cmc.music.metadata;

import org.cmc.music.myid3.ID3Tag;

/**
 * Stand-in for the ID3 library's set of tags read from one file. id3v2Clean is the ID3v2 values.
 */
public class MusicMetadataSet {
	public ID3Tag.V1 id3v1Raw;
	public ID3Tag.V2 id3v2Raw;
	public IMusicMetadata id3v2Clean;

	public static MusicMetadataSet factoryMethod(ID3Tag.V1 v1, ID3Tag.V2 v2, String fileName, String parentDir) {
		MusicMetadataSet set = new MusicMetadataSet();
		set.id3v1Raw = v1;
		set.id3v2Raw = v2;
		set.id3v2Clean = v2 == null ? null : v2.values;
		return set;
	}

	/** A new metadata object: ID3v2 values, with ID3v1 values where ID3v2 has none. */
	public IMusicMetadata getSimplified() {
		MusicMetadata m = new MusicMetadata();
		if (id3v2Raw != null) m.fillFrom(id3v2Raw.values);
		if (id3v1Raw != null) m.fillFrom(id3v1Raw.values);
		return m;
	}
}
