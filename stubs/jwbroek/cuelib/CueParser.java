package jwbroek.cuelib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Small replacement for the cue sheet library's parser. Reads FILE, TRACK, TITLE, PERFORMER and
 * INDEX lines (UTF-8, values quoted or not). A TITLE before the first TRACK is the sheet title; a
 * sheet-level PERFORMER is not copied to tracks. REM and other commands are skipped.
 */
public class CueParser {

	public static CueSheet parse(File file) throws IOException {
		CueSheet sheet = new CueSheet();
		FileData fd = null;
		TrackData track = null;
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.replace("\uFEFF", "").trim();
				List<String> w = words(line);
				if (w.isEmpty())
					continue;
				String cmd = w.get(0).toUpperCase();
				if (cmd.equals("FILE") && w.size() > 1) {
					// An unquoted name with spaces spans every word but the trailing type.
					String name = w.size() > 3 && !line.substring(4).trim().startsWith("\"")
							? line.substring(4, line.lastIndexOf(' ')).trim() : w.get(1);
					fd = new FileData(name);
					sheet.getFileData().add(fd);
					track = null;
				} else if (cmd.equals("TRACK") && w.size() > 1 && fd != null) {
					track = new TrackData(fd, parseInt(w.get(1)));
					fd.getTrackData().add(track);
				} else if (cmd.equals("INDEX") && w.size() > 2 && track != null) {
					String[] p = w.get(2).split(":");
					if (p.length == 3)
						track.getIndices().add(new Index(new Position(parseInt(p[0]), parseInt(p[1]), parseInt(p[2]))));
				} else if (cmd.equals("TITLE") || cmd.equals("PERFORMER")) {
					String v = value(line, cmd.length());
					if (track != null) {
						if (cmd.equals("TITLE")) track.title = v; else track.performer = v;
					} else if (cmd.equals("TITLE")) {
						sheet.title = v;
					}
				}
			}
		} finally {
			in.close();
		}
		return sheet;
	}

	/** The rest of the line after the command: inside the quotes if quoted, else as written. */
	private static String value(String line, int start) {
		String v = line.substring(start).trim();
		if (v.startsWith("\"")) {
			int end = v.indexOf('"', 1);
			return end < 0 ? v.substring(1) : v.substring(1, end);
		}
		return v;
	}

	/** Splits on blanks, keeping "quoted text" as one word without its quotes. */
	private static List<String> words(String line) {
		List<String> w = new ArrayList<String>();
		int i = 0, n = line.length();
		while (i < n) {
			char c = line.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '"') {
				int end = line.indexOf('"', i + 1);
				if (end < 0) end = n;
				w.add(line.substring(i + 1, end));
				i = end + 1;
			} else {
				int end = i;
				while (end < n && !Character.isWhitespace(line.charAt(end))) end++;
				w.add(line.substring(i, end));
				i = end;
			}
		}
		return w;
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
