/*
 * Turns a file path and parsed MP4 codec names into a playability label, and maps labels to row
 * background colours by prefix.
 */
package org.norlara.meridianprc.mediainfo;

import android.graphics.Color;

import org.taltalix.ro.lp4parser.MP4Information;

/**
 * Classifies a media file's playability from its extension and codecs,
 * and maps each playability string to a display colour.
 */
public class PlayableJudge {

	public static String judgeMP4(String filepath, MP4Information info) {
		String ret;
		// The extension is matched as a plain suffix and wins over any codec; for example,
		// "clip.mkv" gives "Playable on some devices".
		if (filepath.endsWith("avi")||filepath.endsWith("mkv")||filepath.endsWith("wmv")) {
			ret="Playable on some devices";
		} else {
			if (info.codec_v.equals("mp4v")||
				info.codec_v.equals("s263")||
				info.codec_v.equals("avc1"))  {
				ret="Playable";
			} else {
				// Example: an empty video codec with audio "samr" gives "Audio Only"; any other
				// mix gives "Unknown".
				if (info.codec_v.equals("")&&
						(info.codec_a.equals("mp4a")
						||info.codec_a.equals("samr")))
					ret="Audio Only";
				else ret="Unknown";
			}
		}	
			
		return ret;
	}
	
	public static int getColor(String playableString) {
		// The first matching prefix wins, so "Playable on some devices" gets the same colour as
		// "Playable".
		if(playableString==null) return Color.WHITE;
		if(playableString.startsWith("Playable"))
			return 0xffd2f0d2;
		if(playableString.startsWith("Non-media"))
			return 0xffffd0d0;
		if(playableString.startsWith("Warning"))
			return 0xffffffd0;
		if(playableString.startsWith("Unknown"))
			return 0xffffd0ff;
		if(playableString.startsWith("Audio Only"))
			return 0xffd0ffff;
		if(playableString.startsWith("Video Only"))
			return 0xffd0ffd0;
		if(playableString.startsWith("Deleted"))
			return 0xffffd0ff;
		return Color.WHITE;
	}
	
}
