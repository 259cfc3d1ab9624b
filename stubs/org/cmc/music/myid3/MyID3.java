/*
 * Reads and writes the ID3 tags of an MP3 file. read looks for an ID3v2.3 or 2.4 header at the
 * start, reads a tag body of the header's syncsafe size and parses its frames into a MusicMetadata
 * plus a list of raw frames. Unless setSkipId3v1 was called, it then looks for a TAG block in the
 * last 128 bytes, and it returns null when neither tag is found. write needs src and dst to be
 * different files: it builds ID3v2.3 frames from values and from each raw frame in set whose id is
 * not in VALUE_FRAMES. It finds the audio in src by skipping a leading ID3 tag with its footer,
 * and a trailing TAG block when ID3v1 is not skipped. It then writes the header, the frames and
 * that audio range to dst, followed by a new 128-byte ID3v1.1 tag when values is given and ID3v1
 * is not skipped.
 */
package org.cmc.music.myid3;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cmc.music.common.ID3ReadException;
import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.id3v2.ID3v2FrameFlags;
import org.cmc.music.myid3.id3v2.MyID3v2Frame;
import org.cmc.music.myid3.id3v2.MyID3v2FrameData;

/**
 * Small replacement for the ID3 library's reader/writer. Reads ID3v2.3/2.4 frames (text, COMM,
 * TLEN and any other frame as raw bytes) and ID3v1/1.1; writes an ID3v2.3 tag from the given
 * values plus the set's other raw frames (e.g. POPM), and an ID3v1.1 tag unless setSkipId3v1().
 */
public class MyID3 {
	/** The text frames kept in IMusicMetadata; on write they come from the values, not raw frames. */
	private static final List<String> VALUE_FRAMES = Arrays.asList("TIT2", "TPE1", "TALB", "TCOM", "TCON", "TRCK", "COMM");
	/** ID3v1 genres 0-79. */
	private static final List<String> GENRES = Arrays.asList(("Blues,Classic Rock,Country,Dance,Disco,Funk,Grunge,"
			+ "Hip-Hop,Jazz,Metal,New Age,Oldies,Other,Pop,R&B,Rap,Reggae,Rock,Techno,Industrial,Alternative,Ska,"
			+ "Death Metal,Pranks,Soundtrack,Euro-Techno,Ambient,Trip-Hop,Vocal,Jazz+Funk,Fusion,Trance,Classical,"
			+ "Instrumental,Acid,House,Game,Sound Clip,Gospel,Noise,AlternRock,Bass,Soul,Punk,Space,Meditative,"
			+ "Instrumental Pop,Instrumental Rock,Ethnic,Gothic,Darkwave,Techno-Industrial,Electronic,Pop-Folk,"
			+ "Eurodance,Dream,Southern Rock,Comedy,Cult,Gangsta,Top 40,Christian Rap,Pop/Funk,Jungle,"
			+ "Native American,Cabaret,New Wave,Psychadelic,Rave,Showtunes,Trailer,Lo-Fi,Tribal,Acid Punk,"
			+ "Acid Jazz,Polka,Retro,Musical,Rock & Roll,Hard Rock").split(","));

	private boolean skipV1;

	public void setSkipId3v1() {
		skipV1 = true;
	}

	/** The tags of f, or null when it has neither a readable ID3v2 tag nor (unless skipped) ID3v1. */
	public MusicMetadataSet read(File f) throws IOException, ID3ReadException {
		RandomAccessFile in = new RandomAccessFile(f, "r");
		try {
			ID3Tag.V2 v2 = null;
			ID3Tag.V1 v1 = null;
			byte[] h = new byte[10];
			if (in.length() >= 10) {
				in.readFully(h);
				if (h[0] == 'I' && h[1] == 'D' && h[2] == '3' && (h[3] == 3 || h[3] == 4)) {
					int size = syncsafe(h, 6);
					if (size > in.length() - 10)
						throw new ID3ReadException("ID3v2 tag larger than file");
					byte[] body = new byte[size];
					in.readFully(body);
					v2 = parseV2(h[3], h[4], h[5], body);
				}
			}
			if (!skipV1 && in.length() >= 128) {
				byte[] t = new byte[128];
				in.seek(in.length() - 128);
				in.readFully(t);
				if (t[0] == 'T' && t[1] == 'A' && t[2] == 'G')
					v1 = parseV1(t);
			}
			if (v1 == null && v2 == null)
				return null;
			return MusicMetadataSet.factoryMethod(v1, v2, f.getName(), f.getParent());
		} finally {
			in.close();
		}
	}

	private static ID3Tag.V2 parseV2(byte major, byte minor, byte flags, byte[] body) {
		boolean v4 = major == 4;
		byte[] b = !v4 && (flags & 0x80) != 0 ? unsync(body) : body;
		int pos = 0;
		if ((flags & 0x40) != 0) // extended header
			pos = v4 ? syncsafe(b, 0) : 4 + int32(b, 0);
		MusicMetadata m = new MusicMetadata();
		Vector<MyID3v2Frame> frames = new Vector<MyID3v2Frame>();
		while (pos + 10 <= b.length && b[pos] != 0) {
			String id = new String(b, pos, 4);
			int size = v4 ? syncsafe(b, pos + 4) : int32(b, pos + 4);
			int fmt = b[pos + 9];
			pos += 10;
			if (size < 0 || pos + size > b.length)
				break;
			byte[] d = Arrays.copyOfRange(b, pos, pos + size);
			pos += size;
			if (v4 && (fmt & 0x02) != 0) d = unsync(d);
			if (v4 && (fmt & 0x01) != 0) d = Arrays.copyOfRange(d, Math.min(4, d.length), d.length);
			if ((fmt & (v4 ? 0x0C : 0xC0)) != 0) // compressed or encrypted: dropped
				continue;
			frames.add(new MyID3v2FrameData(id, d, new ID3v2FrameFlags()));
			if (d.length == 0)
				continue;
			if (id.equals("COMM") && d.length > 4) {
				int text = skipString(d, 4, d[0]);
				m.comments.add(text(d, text, d[0]));
			} else if (id.startsWith("T")) {
				String s = text(d, 1, d[0]);
				if (id.equals("TIT2")) m.title = s;
				else if (id.equals("TPE1")) m.artist = s;
				else if (id.equals("TALB")) m.album = s;
				else if (id.equals("TCOM")) m.composer = s;
				else if (id.equals("TCON")) m.genre = genre(s);
				else if (id.equals("TRCK")) m.track = number(s);
				else if (id.equals("TLEN") && number(s) != null) m.duration = number(s) / 1000;
			}
		}
		return new ID3Tag.V2(major, minor, body, m, frames);
	}

	private static ID3Tag.V1 parseV1(byte[] t) {
		MusicMetadata m = new MusicMetadata();
		m.title = latin1(t, 3, 30);
		m.artist = latin1(t, 33, 30);
		m.album = latin1(t, 63, 30);
		boolean v11 = t[125] == 0 && t[126] != 0;
		String c = latin1(t, 97, v11 ? 28 : 30);
		if (c != null) m.comments.add(c);
		if (v11) m.track = t[126] & 0xFF;
		int g = t[127] & 0xFF;
		if (g < GENRES.size()) m.genre = GENRES.get(g);
		return new ID3Tag.V1(m);
	}

	/** Copies src to dst with a new ID3v2.3 tag (and ID3v1.1 tag unless skipped) in front/behind the audio. */
	public void write(File src, File dst, MusicMetadataSet set, IMusicMetadata values)
			throws UnsupportedEncodingException, ID3WriteException, IOException {
		if (src.getCanonicalFile().equals(dst.getCanonicalFile()))
			throw new ID3WriteException("source and destination are the same file");
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		if (values != null) {
			textFrame(frames, "TIT2", values.getSongTitle());
			textFrame(frames, "TPE1", values.getArtist());
			textFrame(frames, "TALB", values.getAlbum());
			textFrame(frames, "TCOM", values.getComposer());
			textFrame(frames, "TCON", values.getGenreName());
			Number n = values.getTrackNumberNumeric();
			textFrame(frames, "TRCK", n == null ? null : String.valueOf(n.intValue()));
			for (String c : values.getComments()) {
				if (c == null || c.length() == 0)
					continue;
				byte enc = encoding(c);
				ByteArrayOutputStream d = new ByteArrayOutputStream();
				d.write(enc);
				d.write("eng".getBytes("ISO-8859-1"));
				d.write(encode("", enc, true));
				d.write(encode(c, enc, false));
				frame(frames, "COMM", d.toByteArray());
			}
		}
		if (set != null && set.id3v2Raw != null)
			for (MyID3v2Frame f : set.id3v2Raw.frames)
				if (!VALUE_FRAMES.contains(f.frameID))
					frame(frames, f.frameID, f.dataBytes);

		long start = 0, end = src.length();
		RandomAccessFile in = new RandomAccessFile(src, "r");
		try {
			byte[] h = new byte[10];
			if (end >= 10) {
				in.readFully(h);
				if (h[0] == 'I' && h[1] == 'D' && h[2] == '3')
					start = Math.min(end, 10 + syncsafe(h, 6) + ((h[5] & 0x10) != 0 ? 10 : 0));
			}
			if (!skipV1 && end - start >= 128) {
				in.seek(end - 128);
				in.readFully(h, 0, 3);
				if (h[0] == 'T' && h[1] == 'A' && h[2] == 'G')
					end -= 128;
			}
		} finally {
			in.close();
		}

		OutputStream out = new FileOutputStream(dst);
		InputStream audio = new FileInputStream(src);
		try {
			int size = frames.size();
			out.write(new byte[] {'I', 'D', '3', 3, 0, 0,
					(byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F), (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F)});
			frames.writeTo(out);
			long skip = start;
			while (skip > 0)
				skip -= audio.skip(skip);
			byte[] buf = new byte[8192];
			long left = end - start;
			while (left > 0) {
				int r = audio.read(buf, 0, (int) Math.min(buf.length, left));
				if (r < 0)
					break;
				out.write(buf, 0, r);
				left -= r;
			}
			if (!skipV1 && values != null)
				out.write(v1Tag(values));
		} finally {
			audio.close();
			out.close();
		}
	}

	private static byte[] v1Tag(IMusicMetadata v) {
		byte[] t = new byte[128];
		t[0] = 'T'; t[1] = 'A'; t[2] = 'G';
		putLatin1(t, 3, 30, v.getSongTitle());
		putLatin1(t, 33, 30, v.getArtist());
		putLatin1(t, 63, 30, v.getAlbum());
		if (!v.getComments().isEmpty())
			putLatin1(t, 97, 28, v.getComments().get(0));
		Number n = v.getTrackNumberNumeric();
		if (n != null && n.intValue() > 0 && n.intValue() < 256)
			t[126] = (byte) n.intValue();
		int g = v.getGenreName() == null ? -1 : GENRES.indexOf(v.getGenreName());
		t[127] = (byte) (g < 0 ? 255 : g);
		return t;
	}

	private static void textFrame(OutputStream out, String id, String s) throws IOException {
		if (s == null || s.length() == 0)
			return;
		byte enc = encoding(s);
		byte[] t = encode(s, enc, false);
		byte[] d = new byte[t.length + 1];
		d[0] = enc;
		System.arraycopy(t, 0, d, 1, t.length);
		frame(out, id, d);
	}

	/** An ID3v2.3 frame: id, 32-bit size, no flags, data. */
	private static void frame(OutputStream out, String id, byte[] d) throws IOException {
		int n = d.length;
		out.write(id.getBytes("ISO-8859-1"));
		out.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n, 0, 0});
		out.write(d);
	}

	/** 0 (ISO-8859-1) for ASCII text, else 1 (UTF-16 with BOM). */
	private static byte encoding(String s) {
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) > 0x7F)
				return 1;
		return 0;
	}

	private static byte[] encode(String s, byte enc, boolean terminated) throws UnsupportedEncodingException {
		byte[] b = s.getBytes(enc == 0 ? "ISO-8859-1" : "UTF-16");
		if (!terminated)
			return b;
		return Arrays.copyOf(b, b.length + (enc == 0 ? 1 : 2));
	}

	private static String charset(byte enc) {
		return enc == 1 ? "UTF-16" : enc == 2 ? "UTF-16BE" : enc == 3 ? "UTF-8" : "ISO-8859-1";
	}

	/** Text of d from off up to its terminator; null when empty. */
	private static String text(byte[] d, int off, byte enc) {
		int end = terminator(d, off, enc);
		if (end <= off)
			return null;
		try {
			return new String(d, off, end - off, charset(enc));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/** Offset just past the string starting at off. */
	private static int skipString(byte[] d, int off, byte enc) {
		int end = terminator(d, off, enc);
		return Math.min(d.length, end + (enc == 1 || enc == 2 ? 2 : 1));
	}

	private static int terminator(byte[] d, int off, byte enc) {
		boolean wide = enc == 1 || enc == 2;
		int i = off;
		while (wide ? i + 1 < d.length && (d[i] != 0 || d[i + 1] != 0) : i < d.length && d[i] != 0)
			i += wide ? 2 : 1;
		return Math.min(i, d.length);
	}

	/** "(17)" or "17" as the genre name, "(17)Rock" as "Rock"; other text as is. */
	private static String genre(String s) {
		Matcher m = Pattern.compile("\\((\\d+)\\)(.*)|(\\d+)").matcher(s == null ? "" : s);
		if (!m.matches())
			return s;
		if (m.group(2) != null && m.group(2).length() > 0)
			return m.group(2);
		Integer n = number(m.group(1) != null ? m.group(1) : m.group(3));
		return n != null && n < GENRES.size() ? GENRES.get(n) : s;
	}

	/** The leading number of s ("3/12" gives 3), or null. */
	private static Integer number(String s) {
		if (s == null)
			return null;
		int i = 0;
		s = s.trim();
		while (i < s.length() && Character.isDigit(s.charAt(i)))
			i++;
		try {
			return i == 0 ? null : Integer.valueOf(s.substring(0, i));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String latin1(byte[] t, int off, int len) {
		int end = off;
		while (end < off + len && t[end] != 0)
			end++;
		try {
			String s = new String(t, off, end - off, "ISO-8859-1").trim();
			return s.length() == 0 ? null : s;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	private static void putLatin1(byte[] t, int off, int len, String s) {
		if (s == null)
			return;
		try {
			byte[] b = s.getBytes("ISO-8859-1");
			System.arraycopy(b, 0, t, off, Math.min(len, b.length));
		} catch (UnsupportedEncodingException e) {
		}
	}

	/** Removes the 0x00 inserted after each 0xFF by unsynchronisation. */
	private static byte[] unsync(byte[] b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(b.length);
		for (int i = 0; i < b.length; i++) {
			out.write(b[i]);
			if ((b[i] & 0xFF) == 0xFF && i + 1 < b.length && b[i + 1] == 0)
				i++;
		}
		return out.toByteArray();
	}

	private static int syncsafe(byte[] b, int o) {
		return (b[o] & 0x7F) << 21 | (b[o + 1] & 0x7F) << 14 | (b[o + 2] & 0x7F) << 7 | (b[o + 3] & 0x7F);
	}

	private static int int32(byte[] b, int o) {
		return (b[o] & 0xFF) << 24 | (b[o + 1] & 0xFF) << 16 | (b[o + 2] & 0xFF) << 8 | (b[o + 3] & 0xFF);
	}
}
