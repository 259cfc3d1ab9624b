package org.cmc.music.common;

/**
 * Stand-in for the ID3 library's write error: a tag that cannot be written.
 */
public class ID3WriteException extends Exception {
	public ID3WriteException(String msg) {
		super(msg);
	}
}
