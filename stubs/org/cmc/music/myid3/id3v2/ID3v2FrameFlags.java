package org.cmc.music.myid3.id3v2;

/**
 * Stand-in for the ID3 library's frame flags. Frames are always written with no flags set.
 */
public class ID3v2FrameFlags {
}
