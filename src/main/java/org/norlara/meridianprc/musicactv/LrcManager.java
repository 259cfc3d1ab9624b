package org.norlara.meridianprc.musicactv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Synced lyrics: reads the .lrc file beside a local audio file ("song.mp3" -> "song.lrc") in the
 * charset chosen by the pref_lyric_encoding_key preference, and gives the line for a playback
 * time. Lines may carry several [mm:ss.xx] time tags; other tags ([ar:...]) are skipped.
 */
public class LrcManager {

	private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]");

	private final TreeMap<Integer, String> mLines = new TreeMap<Integer, String>();

	/** Returns true when lyrics for the file were found and loaded. */
	public boolean load(Context ctx, String audioPath) {
		mLines.clear();
		if (audioPath == null || audioPath.indexOf("://") >= 0) {
			return false;
		}
		int dot = audioPath.lastIndexOf('.');
		String base = dot > audioPath.lastIndexOf('/') ? audioPath.substring(0, dot) : audioPath;
		File lrc = new File(base + ".lrc");
		if (!lrc.isFile()) {
			return false;
		}
		Charset cs;
		try {
			cs = Charset.forName(PreferenceManager.getDefaultSharedPreferences(ctx)
					.getString("pref_lyric_encoding_key", "UTF-8"));
		} catch (Exception e) {
			cs = Charset.forName("UTF-8");
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(lrc), cs));
			String line;
			while ((line = reader.readLine()) != null) {
				parseLine(line.replace("\uFEFF", ""));
			}
		} catch (IOException e) {
			Log.e("Meridian", "cannot read " + lrc, e);
			mLines.clear();
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (IOException e) {
			}
		}
		return isReady();
	}

	private void parseLine(String line) {
		Matcher m = TIME_TAG.matcher(line);
		ArrayList<Integer> times = new ArrayList<Integer>();
		int end = 0;
		while (m.region(end, line.length()).lookingAt()) {
			int ms = (Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 1000;
			String frac = m.group(3);
			if (frac != null) {
				// ".5" = 500 ms, ".05" = 50 ms, ".005" = 5 ms
				frac = (frac + "00").substring(0, 3);
				ms += Integer.parseInt(frac);
			}
			times.add(ms);
			end = m.end();
		}
		String text = line.substring(end).trim();
		for (Integer t : times) {
			mLines.put(t, text);
		}
	}

	public boolean isReady() {
		return !mLines.isEmpty();
	}

	/** The lyric line sung at the given time, "" before the first one. */
	public String getText(int positionMs) {
		Map.Entry<Integer, String> e = mLines.floorEntry(positionMs);
		return e == null ? "" : e.getValue();
	}
}
