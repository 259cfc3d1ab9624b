/*
 * Big-endian byte-to-number helpers used to decode box headers and fields.
 */
package org.taltalix.ro.lp4parser;

public class Tools
{
	public static int b4toi(byte[] buf)
	{
		return ((buf[0]<0?buf[0]+256:buf[0]) << 24)+ 
			   ((buf[1]<0?buf[1]+256:buf[1]) << 16)+
			   ((buf[2]<0?buf[2]+256:buf[2]) << 8) +
			   ((buf[3]<0?buf[3]+256:buf[3]));
	}
	
	public static long btol(byte[] buf)
	{
		long ret = 0;
		
		for(int i=0; i<buf.length; i++)
		{
			// Each byte is taken unsigned and shifted by its distance from the end: {0x01, 0x02}
			// gives 256 + 2 = 258.
			ret += ((long)(buf[i]<0?buf[i]+256:buf[i]) << ((buf.length-1-i)*8));
		}
		
		return ret;
	}
	
}
