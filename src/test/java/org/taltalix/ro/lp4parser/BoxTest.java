package org.taltalix.ro.lp4parser;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Box headers with sizes past 32 signed bits. */
@RunWith(RobolectricTestRunner.class)
public class BoxTest {

	private static File file(ByteBuffer b) throws IOException {
		File f = File.createTempFile("box", ".mp4");
		f.deleteOnExit();
		Files.write(f.toPath(), b.array());
		return f;
	}

	@Test
	public void largeSizes() throws IOException {
		// a media data box of 2^31 bytes: the payload starts after its 8-byte header
		RandomAccessFile in = new RandomAccessFile(file(ByteBuffer.allocate(8).putInt(0x80000000).put("mdat".getBytes())), "r");
		Box box = Box.readBox(in);
		in.close();
		assertEquals(0x80000000L, box.size);
		assertEquals(8, box.offset);

		// ftyp, a media data box with a 64-bit size (16-byte header + 8 bytes), then moov: 3000 / 1000 = 3 s
		File f = file(ByteBuffer.allocate(156).putInt(16).put("ftypM4A ".getBytes()).putInt(0)
				.putInt(1).put("mdat".getBytes()).putLong(24).putLong(0)
				.putInt(116).put("moov".getBytes()).putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0)
				.putInt(1000).putInt(3000));
		assertEquals(3, LightMP4Parser.parse(f.getPath()).duration);
	}
}
