/*
 * Plain holder for an MP4 summary filled either by the Java parser or by native_parse. duration is
 * in seconds, width and height in pixels, and the codec strings are four-character sample entry
 * names.
 */
package org.taltalix.ro.lp4parser;

public class MP4Information
{
	public String codec_v;
	public String codec_a;
	public int    duration;
	public int    bitrate;
	public int    width;
	public int    height;
	
	/**
	 * Left with null codecs and zero numbers until native code or a caller fills the fields.
	 */
	public MP4Information(){}
	
	public MP4Information(String codec_v, String codec_a, int duration, int bitrate, int width, int height)
	{
		this.codec_v = codec_v;
		this.codec_a = codec_a;
		this.duration= duration;
		this.bitrate = bitrate;
		this.width   = width;
		this.height  = height;
	}
}
