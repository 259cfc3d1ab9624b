package org.taltalix.ro.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The MP3 frame-header bitrate and the tag cursor's row keeping. */
@RunWith(RobolectricTestRunner.class)
public class TagLibTest {

	/** A file of the given length: an MPEG frame header (0xFF, b1, b2, 0), 32 bytes of side information, then tail. */
	private static String mp3(int b1, int b2, int length, ByteBuffer tail) throws IOException {
		byte[] data = new byte[length];
		data[0] = (byte) 0xFF; data[1] = (byte) b1; data[2] = (byte) b2;
		System.arraycopy(tail.array(), 0, data, 36, tail.position());
		File f = File.createTempFile("frame", ".mp3");
		f.deleteOnExit();
		Files.write(f.toPath(), data);
		return f.getPath();
	}

	@Test
	public void bitrateFromTheHeaderOrTheVbrTag() throws IOException {
		// MPEG-1 Layer II, bitrate bits 1100: 256 kbps (Layer I's column says 384)
		assertEquals(256, MP3HeaderParser.getBitrate(mp3(0xFD, 0xC0, 417, ByteBuffer.allocate(0))));
		// VBRI: version, delay, quality, byte count, then 1000 frames, 26 s at 44.1 kHz
		assertEquals(-128, MP3HeaderParser.getBitrate(mp3(0xFB, 0x90, 425984, ByteBuffer.allocate(20)
				.put("VBRI".getBytes()).putShort((short) 1).putInt(0).putInt(425984).putInt(1000).putShort((short) 100))));
		// a Xing tag of 10 frames, under a second: the header's 128 kbps
		assertEquals(128, MP3HeaderParser.getBitrate(mp3(0xFB, 0x90, 417,
				ByteBuffer.allocate(12).put("Xing".getBytes()).putInt(1).putInt(10))));
	}

	@Test
	public void cursorKeepsItsRowOrFindsNone() {
		MatrixCursor main = new MatrixCursor(new String[] { "_id", "_data" });
		assertFalse(new AudioTagCursor(RuntimeEnvironment.getApplication(), main, null).moveToId(5));

		main.addRow(new Object[] { 5, "/sdcard/a.mp3" });
		Cursor extra = SQLiteDatabase.create(null).rawQuery("SELECT '/sdcard/a.mp3' AS path, 3 AS rating", null);
		AudioTagCursor tag = new AudioTagCursor(RuntimeEnvironment.getApplication(), main, extra);
		assertTrue(tag.moveToId(5));
		extra.deactivate(); // stale: read again after a requery
		assertEquals(3, tag.getRating());
	}
}
