/*
 * Reads an ftyp payload: the first four bytes become major_brand and the next four an integer
 * version. Every later four-byte group is added as a compatible brand.
 */
package org.taltalix.ro.lp4parser;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class Box_ftyp
{
	public String                major_brand;
	public int                   version;
	public ArrayList<String>     compatible_brands=new ArrayList<String>();
	
	@Override
	public String toString()
	{
		String cbs = "";
		for(String s : compatible_brands)
		{
			cbs += s + ", ";
		}
		
		return "major_brand=" + major_brand + ", version=" + version + ", compatiable_brands=" + cbs; 
				 
	}
	
	public Box_ftyp(RandomAccessFile in, Box box)
	{
		try
		{
			in.seek(box.offset);
			
			byte[] buf = new byte[4];
			
			// The loop covers the size - 8 payload bytes in 4-byte steps. For size 24 it reads at
			// k = 0, 4, 8 and 12, which gives the brand, the version and two compatible brands.
			for(long k=0; k<box.size-8; k+=4)
			{
				in.read(buf);
				
				switch((int)k)
				{
				case 0:
					major_brand = new String(buf);
					break;
				case 4:
					version = Tools.b4toi(buf);
					break;
				default:
					compatible_brands.add(new String(buf));
					break;
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
