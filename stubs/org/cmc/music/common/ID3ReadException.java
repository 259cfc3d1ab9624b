package org.cmc.music.common;

/**
 * Stand-in for the ID3 library's read error: a tag that cannot be parsed.
 */
public class ID3ReadException extends Exception {
	public ID3ReadException(String msg) {
		super(msg);
	}
}
