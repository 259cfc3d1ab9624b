/*
 * Walks the children of a moov box, building a Box_mvhd from the mvhd child and a Box_trak from
 * each trak child, then answers codec, frame size and duration queries from them. The child
 * parsers move the file pointer themselves, so the loop keeps its own running offset and seeks
 * back to the next sibling after each child.
 */
package org.taltalix.ro.lp4parser;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class Box_moov
{
	public Box_mvhd         _mvhd   = null;
	public ArrayList<Box_trak>  a_trak = new ArrayList<Box_trak>();
	
	public Box_moov(RandomAccessFile in, Box box)
	{
		long offset = box.offset;
		
		try
		{
			in.seek(offset);
			while(in.getFilePointer() < box.offset + box.size-8)
			{
				Box child = Box.readBox(in);
				if(child == null)
				{
					break;
				}
				
				if(child.type.equals("mvhd"))
				{
					_mvhd = new Box_mvhd(in, child);
				}
				else if(child.type.equals("trak"))
				{
					a_trak.add(new Box_trak(in, child));
				}
				
				// Children sit back to back starting at the moov payload, and child.size includes
				// its header, so this sum is the next sibling's header position.
				offset += child.size;
				
				in.seek(offset);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public String getVideoCodec()
	{
		// Only the first track whose handler type is vide is used, and the same first-match rule
		// applies to soun below.
		for(Box_trak trak : this.a_trak)
		{
			if(trak.mediaType.equals("vide"))
				return trak.codec;
		}
		
		return "";
	}
	
	public String getAudioCodec()
	{
		for(Box_trak trak : this.a_trak)
		{
			if(trak.mediaType.equals("soun"))
				return trak.codec;
		}
		return "";
	}
	
	public int[] getVideoSize()
	{
		for(Box_trak trak : this.a_trak)
		{
			if(trak.mediaType.equals("vide"))
				return new int[]{trak.width, trak.height};
		}
		
		// With no video track the result is {0, 0}.
		return new int[2];
	}
	
	public int getDuration()
	{
		if(_mvhd == null)
			return 0;
		return _mvhd.duration_sec;
	}
}
