package org.norlara.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The tiny HTTP/1.0 server under the host's web stand-ins: one daemon thread on 127.0.0.1 (an
 * ephemeral port), for this machine only, answering one GET a connection.
 */
class LoopbackHttp {
	interface Site {
		/** Answers the request's target (a path, or a whole address when sent to a proxy). */
		void answer(String target, Socket s) throws IOException;
	}

	/** Starts serving and returns the port. */
	static int serve(String name, final Site site) throws IOException {
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try (Socket s = server.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
						String[] request = String.valueOf(in.readLine()).split(" ");
						for (String h = in.readLine(); h != null && h.length() > 0; h = in.readLine()) {
						}
						site.answer(request.length > 1 ? request[1] : "/", s);
					} catch (IOException e) {
						// the next request is served anyway
					}
				}
			}
		}, name);
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	static void respond(Socket s, int status, String type, byte[] body) throws IOException {
		OutputStream out = s.getOutputStream();
		out.write(("HTTP/1.0 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: "
				+ type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
				.getBytes("ISO-8859-1"));
		out.write(body);
		out.flush();
	}
}
