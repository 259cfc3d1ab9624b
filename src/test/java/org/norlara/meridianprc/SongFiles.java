/*
 * Builds the whole file in memory before writing it and returns the file's canonical path; delete
 * removes a directory tree depth first, children before their parent.
 */
package org.norlara.meridianprc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Small test media: an MP3 of silent frames under an ID3v2.3 title tag. */
public class SongFiles {

	public static File mp3(File f, String title) throws IOException {
		f.getParentFile().mkdirs();
		byte[] t = ("\0" + title).getBytes("ISO-8859-1");
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// The tag size in the header's last byte counts the 10-byte frame header plus the title
		// bytes, so it fits only while that sum stays within one byte.
		o.write(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) (10 + t.length) });
		o.write(new byte[] { 'T', 'I', 'T', '2', 0, 0, 0, (byte) t.length, 0, 0 });
		o.write(t);
		for (int i = 0; i < 20; i++) {
			o.write(new byte[] { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64 });
			o.write(new byte[413]);
		}
		FileOutputStream out = new FileOutputStream(f);
		o.writeTo(out);
		out.close();
		return f.getCanonicalFile();
	}

	public static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null)
			for (File c : files)
				delete(c);
		f.delete();
	}
}
