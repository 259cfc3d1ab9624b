/*
 * Extracts a track's media type, codec and, for video, pixel size from a trak box. It scans the
 * trak children, remembering where tkhd's payload starts, and inside mdia reads the hdlr handler
 * type and, via dig, the first sample entry of minf/stbl/stsd. Once both hdlr and minf have been
 * handled it stops. Video tracks then reread tkhd for width and height.
 */
package org.taltalix.ro.lp4parser;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class Box_trak
{
	public  int width     = 0;
	public  int height    = 0;
	public  String codec;
	public  String mediaType = "";
	/**
	 * Payload start of the tkhd child, saved during the scan and read only after it for video
	 * tracks.
	 */
	private long hdoffset;
	
	public Box_trak(RandomAccessFile in, Box box)
	{
		long outoffset = box.offset;
		
		try
		{
			in.seek(outoffset);
			
			// Counts handled hdlr and minf boxes; reaching 2 ends both loops early.
			int got = 0;
			
			while(in.getFilePointer() < box.offset + box.size-8)
			{
				in.seek(outoffset);
				Box child = Box.readBox(in);
				if(child == null)
				{
					return;
				}
				
				outoffset += child.size;
				
				if(child.type.equals("tkhd"))
				{
					hdoffset = child.offset;
				}
				
				if(child.type.equals("mdia"))
				{
					long localoffset = child.offset;
					in.seek(localoffset);
					
					while(in.getFilePointer() < child.offset + child.size-8)
					{
						Box sub = Box.readBox(in);
						if(sub == null)
							break;
						localoffset += sub.size;
						
						if(sub.type.equals("hdlr"))
						{
							in.seek(sub.offset);
							in.skipBytes(8); // Version (8bit) + Flags (24bit) + PreDefined (32bit)
							in.read(Box.buf);
							mediaType = new String(Box.buf);
							// A handler other than vide or soun leaves the track with that
							// mediaType, a null codec and zero size.
							if(!mediaType.equals("vide") && !mediaType.equals("soun"))
								return;
							got ++;
							if(got == 2)
								break;
						}
						else if(sub.type.equals("minf"))
						{
							// The path is consumed front to back by dig: first stbl inside minf,
							// then stsd inside stbl.
							ArrayList<String> targetQueue = new ArrayList<String>(4);
							targetQueue.add("stbl"); targetQueue.add("stsd");
							
							Box leaf = this.dig(in, sub, targetQueue);
							
							if(leaf != null)
							{
								// stsd's payload holds version/flags (4 bytes), entry count (4)
								// and the first entry's size (4), so offset + 12 is that entry's
								// four-character format.
								in.seek(leaf.offset + 12);
								in.read(Box.buf);
								codec = new String(Box.buf);
							}
							got ++;
							if(got == 2)
								break;
						}
						
						in.seek(localoffset);
					}
				}
				
				if(got == 2)
					break;
			}  // while
			
			if(!mediaType.equals("vide"))
				return;
			
			// Version 0 uses 4-byte times and duration, giving 75 bytes instead of 87 before the
			// width field.
			in.seek(hdoffset);
			int version = in.read();
			if(version == 1)
				in.skipBytes(87);// flags (3bytes) + creation time (8bytes) + modification time (8bytes) + trackid (4bytes) +
							    // rsvd (4bytes) + duration (8bytes) + rsvd1 (8bytes) + layer (2bytes) + alternate group (2bytes)
							    // + volume (2bytes) + rsvd2 (2bytes) + matrix (4x9=36bytes)
			else
				in.skipBytes(75);
			
			byte[] buff = new byte[2];
			in.read(buff);
			
			// Width and height are 16.16 fixed-point; the top two bytes give the integer pixel
			// count and the two fraction bytes are skipped.
			this.width = (int)Tools.btol(buff);
			
			in.skipBytes(2);
			
			in.read(buff);
			this.height = (int)Tools.btol(buff);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Searches parent's direct children for the first name in targetQueue and recurses into the
	 * match with the rest of the queue. It returns the box matching the last name, or null if any
	 * level lacks its target. The queue is modified in place.
	 */
	private Box dig(RandomAccessFile in, Box parent, ArrayList<String> targetQueue)
	{
		String target = targetQueue.remove(0);
		
		try
		{
			long offset = parent.offset;
			in.seek(offset);
			while(in.getFilePointer() < parent.offset + parent.size-8)
			{
				Box child = Box.readBox(in);
				if(child == null)
					return null;
				if(child.type.equals(target))
				{
					if(targetQueue.size() == 0)
						return child;
					else
						return dig(in, child, targetQueue);
				}
				offset += child.size;
				in.seek(offset);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
			
		return null;
	}
	
}
