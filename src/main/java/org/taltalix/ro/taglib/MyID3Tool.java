package org.taltalix.ro.taglib;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.cmc.music.common.ID3ReadException;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class MyID3Tool {

	/**
	 * Tool function.<br />
	 * 
	 * Reads the ID3 tag of a local file.
	 * @param filepath file path
	 * @return the tag information, or null if it can't be read
	 */
	public static MP3Information readTag(String filepath){
		// Returns null both when the library finds no tag and on read errors, including running
		// out of memory on large files.
		MyID3 my= new MyID3();
		MusicMetadataSet src_set;
		
		try {
			File file = new File(filepath);
			src_set = my.read(file);
			if(src_set != null){
				return new MP3Information(src_set,filepath);
			}
				
		} catch (IOException e) {
			Log.w("Meridian", "Error while reading tag", e);
		} catch (ID3ReadException e1) {
			Log.w("Meridian", "Error while reading tag", e1);
		} catch(OutOfMemoryError e2){
			Log.w("Meridian",  "Error while reading tag", e2);
		}
		
		return null;
	}

	
	/**
	 * Two uppercase hex digits, e.g. 171 gives "AB". Only 0 to 255 give valid digits; 256 gives
	 * "G0".
	 */
	String d2h(int dex){
		int high = dex/16;
		int low = dex%16;
		char chigh;
		char clow;
		if (high>9){
			chigh=(char) (high+65-10);
		}else{
			chigh=(char) (high+48);
		}
		if (low>9){
			clow=(char) (low+65-10);
		}else{
			clow=(char) (low+48);
		}
		char[] carray=new char[2];
		carray[0]=chigh;
		carray[1]=clow;
		return new String(carray);
	}
}
