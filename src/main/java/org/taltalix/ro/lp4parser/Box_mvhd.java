/*
 * Turns an mvhd payload into a duration in whole seconds. The version byte chooses 32- or 64-bit
 * time fields, the timescale follows the two timestamps, and the raw duration is divided by it.
 */
package org.taltalix.ro.lp4parser;

import java.io.IOException;
import java.io.RandomAccessFile;

public class Box_mvhd
{
	public int version;
	public int duration_sec;
	
	public Box_mvhd(RandomAccessFile in, Box box)
	{
		try
		{
			in.seek(box.offset);
			version = in.read();
			if(version == 1)
			{
				in.skipBytes(19); // * flags (3bytes) + creation time (8bytes) + modification time (8bytes)
			}
			else
			{
				in.skipBytes(11); // * flags (3bytes) + creation time (4bytes) + modification time (4bytes)
			}
			
			// Box.buf is a static 4-byte buffer shared with the other readers, so it holds valid
			// data only right after each read.
			in.read(Box.buf);
			int scale = Tools.b4toi(Box.buf);
			
			long rawduration = 0;
			
			if(version == 1)
			{
				byte[] buf = new byte[8];
				in.read(buf);
				rawduration = Tools.btol(buf);
			}
			else
			{
				in.read(Box.buf);
				rawduration = Tools.b4toi(Box.buf);
			}
			
			// Integer division truncates, so a duration of 9500 at timescale 1000 gives 9; a zero
			// timescale yields 0.
			if(scale != 0)
				duration_sec = (int) (rawduration / scale);
			else
				duration_sec = 0;
			
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
