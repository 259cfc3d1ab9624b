/*
 * Cursor over an in-memory byte array offering bounds-checked skips and whole-block reads; offset
 * only moves forward and never passes the array length.
 */
package org.taltalix.ro.lp4parser;

public class ByteInputStream
{
	private int    offset = 0;
	private byte[] context;
	
	public ByteInputStream(byte[] context)
	{
		this.context = context;
	}
	
	public boolean isEOF()
	{
		return offset >= context.length;
	}
	
	/**
	 * Return actual skipping length.
	 * @param length, length to skip
	 */
	public long skip(long length)
	{
		// A skip past the end is clamped: with 10 bytes and offset 7, skip(5) moves to 10 and
		// returns 3.
		if(offset + length > context.length)
		{
			long skipped = context.length - offset;
			offset = context.length;
			return skipped;
		}
		
		offset += length;
		return length;
	}
	
	public int read(byte[] ret)
	{
		// A read that does not fit copies nothing and leaves offset unchanged, unlike skip.
		if(ret.length + offset > context.length)
		{
			return -1;
		}
		
		System.arraycopy(context, offset, ret, 0, ret.length);
		offset += ret.length;
		
		return ret.length;
	}
	
	public byte[] read(int size)
	{
		if(offset + size > context.length)
			return null;
		
		byte[] ret =  new byte[size];
		System.arraycopy(context, offset, ret, 0, ret.length);
		offset += size;
		
		return ret;
	}
}
