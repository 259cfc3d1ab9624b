/*
 * Gathers codec, duration, bitrate and video size for an MP4 file. It uses the native lmp4p
 * library when it loaded; otherwise it walks top-level boxes itself, keeping moov for later
 * queries and the mdat size for the bitrate. parse is the entry point, running exec and then
 * getMP4Information on a fresh instance.
 */
package org.taltalix.ro.lp4parser;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class LightMP4Parser
{
	private Box_moov  _moov;
	private long      mediasize;
	
	MP4Information mp4info = new MP4Information();
	
	/**
	 * Set once by the static block below; it decides the path for both exec and getMP4Information.
	 */
	static boolean hasNative = false;
	
	static
	{
		try
		{
			System.loadLibrary("lmp4p");
			hasNative = true;
		}
		catch(UnsatisfiedLinkError e)
		{
			Log.w("Meridian", "Load lmp4p failed.");
			hasNative = false;
		}
	}
	
	public void exec(String filepath)
	{
		// A missing file gives an all-empty result instead of calling the native code.
		if(hasNative)
		{
			File f = new File(filepath);
			if(f.exists())
				native_parse(filepath, this.mp4info);
			else
				this.mp4info = new MP4Information("", "", 0, 0, 0, 0);
				
			return;
		}
		
		try
		{
			long offset = 0;
			RandomAccessFile in = new RandomAccessFile(filepath, "r");
			while(true)
			{
				in.seek(offset);
				Box box = Box.readBox(in);
				
				// end of file or an unreadable box
				if(box == null)
				{
					break;
				}

				// Top-level boxes are visited by their sizes from offset 0. A null from readBox,
				// whether at end of file or from a bad size, stops the walk.
				offset += box.size;

				if(box.type.equals("moov"))
				{
					_moov = new Box_moov(in, box);
				}
				else if(box.type.equals("mdat"))
				{
					// With several mdat boxes only the last size is kept.
					mediasize = box.size;
				}
			}
			
			in.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public int getBitrate()
	{
		if(this._moov._mvhd == null || this._moov._mvhd.duration_sec == 0)
			return 0;
		// mediasize is in bytes, so dividing by seconds and by 128 (1024 / 8) gives kilobits per
		// second: 12,800,000 bytes over 100 s yields 1000.
		return (int) (this.mediasize / this._moov._mvhd.duration_sec / 128);
	}
	
	private MP4Information getMP4Information()
	{
		MP4Information ret;
		if(hasNative)
		{
			ret = this.mp4info;
		}
		else
		{
			if(this._moov == null)
				ret = new MP4Information("", "", 0, 0, 0, 0);
			else
				ret = new MP4Information(this._moov.getVideoCodec(),
						                 this._moov.getAudioCodec(),
					                     this._moov.getDuration(),
					                     this.getBitrate(),
					                     this._moov.getVideoSize()[0],
					                     this._moov.getVideoSize()[1]);
		}
		
		return ret;
	}
	
	public static MP4Information parse(String filepath)
	{
		LightMP4Parser parser = new LightMP4Parser();
		parser.exec(filepath);
		return parser.getMP4Information();
	}
	
	private native void native_parse(String filepath, MP4Information mp4info);
	
}
