package org.norlara.host;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URLDecoder;

import javax.imageio.ImageIO;

/**
 * The host's stand-in for the web image search behind the album-art screens, which cannot be
 * reached here: a tiny HTTP server on 127.0.0.1 (an ephemeral port), for this machine only.
 * GET /search?q=terms answers an HTML page of img links: first /img/broken.png (text, no image),
 * then /img/1.png to /img/3.png, squares it draws itself. Empty terms find nothing; other paths
 * are 404. start() runs one server per process and returns the address the search terms are
 * appended to; runs and tests store it in the preference "album_art_search_url".
 */
public class ImageSearchStandIn {
	private static final int[] COLORS = { 0xCC3333, 0x33AA55, 0x3366CC };
	private static String sAddress;

	public static synchronized String start() throws IOException {
		if (sAddress == null) {
			sAddress = "http://127.0.0.1:" + LoopbackHttp.serve("ImageSearchStandIn", ImageSearchStandIn::answer)
					+ "/search?q=";
		}
		return sAddress;
	}

	private static void answer(String path, Socket s) throws IOException {
		String type = "text/html; charset=UTF-8";
		byte[] body;
		int status = 200;
		if (path.startsWith("/search?q=")) {
			String terms = URLDecoder.decode(path.substring(10), "UTF-8").trim();
			StringBuilder page = new StringBuilder("<html><body>");
			if (terms.length() > 0) {
				page.append("<img src=\"/img/broken.png\">");
				for (int i = 1; i <= COLORS.length; i++) {
					page.append("<a href=\"#\"><img src=\"/img/").append(i).append(".png\"></a>");
				}
			}
			body = page.append("</body></html>").toString().getBytes("UTF-8");
		} else if (path.matches("/img/[1-" + COLORS.length + "]\\.png")) {
			BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 160; x++) {
				for (int y = 0; y < 160; y++) {
					img.setRGB(x, y, COLORS[path.charAt(5) - '1'] ^ (x < 80 == y < 80 ? 0 : 0x202020));
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			body = png.toByteArray();
			type = "image/png";
		} else if (path.equals("/img/broken.png")) {
			body = "not an image".getBytes("UTF-8");
			type = "image/png";
		} else {
			body = "not found".getBytes("UTF-8");
			status = 404;
		}
		LoopbackHttp.respond(s, status, type, body);
	}
}
