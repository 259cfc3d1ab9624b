package org.norlara.host;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;

/**
 * The host's stand-in for the lyrics site behind the now-playing screen's "Search lyric", which
 * cannot be reached here: a tiny HTTP server on 127.0.0.1 (an ephemeral port), for this machine
 * only, that the host sends the app's plain HTTP to as its proxy. A request whose query has
 * search=artist:title is answered with an HTML page holding the text of the file
 * "artist - title.txt" of the folder given to start(), between the markers
 * "<!-- start content -->" and "<!-- end content -->"; no such file, and any other request, is 404.
 * start() runs one server per process, points it at the folder and returns its port.
 */
public class LyricsSiteStandIn {
	private static volatile File sFolder;
	private static int sPort;

	public static synchronized int start(File folder) throws IOException {
		sFolder = folder;
		if (sPort == 0) sPort = LoopbackHttp.serve("LyricsSiteStandIn", LyricsSiteStandIn::answer);
		return sPort;
	}

	/** Through a proxy the target is the whole address: http://host/path?query. */
	private static void answer(String target, Socket s) throws IOException {
		int q = target.indexOf("?search=");
		// The artist and the title are encoded apart, so the first plain ':' splits them.
		String search = q < 0 ? "" : target.substring(q + 8).split("&")[0];
		int colon = search.indexOf(':');
		File lyrics = colon < 0 ? null : new File(sFolder, URLDecoder.decode(search.substring(0, colon), "UTF-8")
				+ " - " + URLDecoder.decode(search.substring(colon + 1), "UTF-8") + ".txt");
		if (lyrics != null && lyrics.isFile()) {
			String text = new String(Files.readAllBytes(lyrics.toPath()), "UTF-8").replace("&", "&amp;")
					.replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br/>\n");
			LoopbackHttp.respond(s, 200, "text/html; charset=UTF-8", ("<html><body><h1>Lyrics</h1>\n"
					+ "<!-- start content -->\n" + text + "<!-- end content -->\n</body></html>").getBytes("UTF-8"));
		} else {
			LoopbackHttp.respond(s, 404, "text/html; charset=UTF-8", "not found".getBytes("UTF-8"));
		}
	}
}
