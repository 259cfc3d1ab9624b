package org.taltalix.ro.lp4parser;

import java.io.IOException;
import java.io.RandomAccessFile;

public class Box
{
	/**
	 * size counts the 8-byte header, so the payload spans offset to offset + size - 8 (offset + size
	 * - 16 when a 64-bit size follows the type).
	 */
	public long   size;
	public String type;
	public long   offset;
	
	/**
	 * Shared scratch buffer for every 4-byte read in the package; each read overwrites it, so copy
	 * the value out before the next read.
	 */
	public  static byte[] buf = new byte[4];
	
	@Override
	public String toString()
	{
		return "size=" + this.size + ", type=" + this.type;
	}
	
	public Box(long size, String type, long offset)
	{
		this.size   = size;
		this.type   = type;
		this.offset = offset;
	}
	
	public static Box readBox(RandomAccessFile in)
	{
		Box box = null;
		
		try
		{
			int ret = in.read(buf);
			if(ret < 0)
				return box;
			
			int size = Tools.b4toi(buf);
			// Sizes 0 and 2 to 7 end parsing as if at end of file; size 1 means a 64-bit size
			// follows the type.
			if(size >= 0 && size < 8 && size != 1)
				return null;
			
			in.read(buf);
			
			String type = new String(buf);
			if(size == 1)
			{
				// 64-bit size, counting the 16-byte header
				byte[] large = new byte[8];
				in.read(large);
				long realsize = Tools.btol(large);
				if(realsize < 16)
					return null;
				long offset = in.getFilePointer();
				in.seek(offset + realsize - 16);
				box = new Box(realsize, type, offset);
			}
			else if(size < 0)
			{
				// 32-bit size above Integer.MAX_VALUE, read back as unsigned
				long realsize = (long)size + 0x100000000L;
				long offset = in.getFilePointer();
				in.seek(offset + realsize - 8);
				box = new Box(realsize, type, offset);
			}
			else
			{
				// Points just past the header, at the first payload byte.
				long offset = in.getFilePointer();
				
				in.skipBytes(size - 8);
				box = new Box(size, type, offset);
			}

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return box;
	}
}
