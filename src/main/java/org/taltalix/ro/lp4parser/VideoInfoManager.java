/*
 * Builds display data for videos from a MediaStore query opened in the constructor. The caller
 * steps rows with moveToNext, then calls one of the make methods or isHidden for the current row,
 * and finally close. MP4-family files are also opened with LightMP4Parser to add codec and size
 * details.
 */
package org.taltalix.ro.lp4parser;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.MediaStore.Video;

import java.io.File;
import java.util.ArrayList;

import org.norlara.meridianprc.BrowserActivity;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.mediainfo.MediaInfo;
import org.norlara.meridianprc.mediainfo.PlayableJudge;

public class VideoInfoManager
{
	public  static final String PATH_PLAYLIST = "*playlist*";
	
	private Cursor  mCursor;
	private Context ctx;
	
	public VideoInfoManager(Context ctx, String where, String[] selectionsArg, String orderBy)
	{
		this.ctx = ctx;
		// The cursor starts before the first row, so moveToNext must succeed before any row
		// accessor is used.
		this.mCursor = this.ctx.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, null, where, selectionsArg, orderBy);
	}
	
	public ArrayList<MediaInfo> makeInherent()
	{
		ArrayList<MediaInfo> ret = new ArrayList<MediaInfo>();

		return ret;
	}
	
	public boolean moveToNext()
	{
		return this.mCursor.moveToNext();
	}

	/**
	 * Fills a MediaInfo for the current row, choosing text by file extension. WMV and other types
	 * use only MediaStore values, while MP4-family extensions also take codecs, frame size and a
	 * fallback duration from the parser.
	 */
	public MediaInfo makeMediaInfo()
	{
		MediaInfo ret = new MediaInfo(ctx); 

		String filepath = mCursor.getString(mCursor.getColumnIndex(Video.Media.DATA));
		ret.path= filepath;
		ret.line1L = mCursor.getString(mCursor.getColumnIndex(Video.Media.TITLE));
		ret.line1LColor = MediaInfo.COLOR_VIDEO;

		long size = mCursor.getLong(mCursor.getColumnIndex(Video.Media.SIZE));
		// A nonpositive stored size falls back to the file length on disk.
		if(size <= 0)
			size = new File(filepath).length();
		
		String sizeText = Utils.parseFilesize(size);
		String ext = Utils.getExtension(filepath);
		if(ext.equalsIgnoreCase("wmv"))
		{
			int duration = (int)mCursor.getLong(mCursor.getColumnIndex(Video.Media.DURATION));
			if(duration <= 0)
			{
				ret.line1R = "";
				ret.line2R = "";
			}
			else
			{
				// size is in bytes and duration in milliseconds, so 8 * size / duration is
				// kilobits per second: 1,000,000 bytes over 8000 ms gives 1000kbps.
				ret.line2R = String.valueOf(8 * size / duration) +"kbps";
			}

			ret.line2L = "Windows Media Video "+sizeText;


			ret.line3L = "";
		}
		else if(ext.equalsIgnoreCase("mp4") || ext.equalsIgnoreCase("m4v") || ext.equalsIgnoreCase("m4a")
				|| ext.equalsIgnoreCase("3gp") || ext.equalsIgnoreCase("3gpp") || ext.equalsIgnoreCase("m4p")
				|| ext.equalsIgnoreCase("3g2") || ext.equalsIgnoreCase("mp4v"))
		{
			// The file is parsed on every call, which reads it from disk even when MediaStore
			// already has a duration.
			MP4Information mp4info = LightMP4Parser.parse(filepath);

			int duration = (int)mCursor.getLong(mCursor.getColumnIndex(Video.Media.DURATION));
			// The parser reports whole seconds, so 95 becomes 95000 ms here.
			if(duration <= 0)
				duration = mp4info.duration * 1000;

			if(duration > 0)
			{
				ret.line2R = String.valueOf(8 * size / duration) +"kbps";
				ret.line1R = Utils.MSecToHMMSS(duration);
			}
			else
			{
				ret.line2R = "";
				ret.line1R = "";
			}

			String bstring = "";
			
			// A positive bookmark (a resume position in milliseconds) is appended to the third
			// line.
			int bookmark = mCursor.getInt(mCursor.getColumnIndexOrThrow(Video.Media.BOOKMARK));
			if(bookmark > 0)
				bstring = ", @" + Utils.MSecToHMMSS(bookmark);

			ret.line2L = mp4info.codec_v+"/"+mp4info.codec_a + " codec, "+mp4info.width +"x"+mp4info.height+" "+sizeText;

			ret.line3L = PlayableJudge.judgeMP4(filepath, mp4info) + bstring;
		}
		else
		{
			// Remaining extensions show only the stored size and bitrate.
			int duration = (int)mCursor.getLong(mCursor.getColumnIndex(Video.Media.DURATION));
			if(duration <= 0)
			{
				ret.line1R = "";
				ret.line2R = "";
			}
			else
			{
				ret.line2R = String.valueOf(8 * size / duration) +"kbps";
			}

			ret.line2L = "Device-supporting Video "+sizeText;
		}

		return ret;
	}
	
	/**
	 * Fast variant that reads only cursor columns and never opens the file. It shows the file
	 * name, duration, size, MIME type and bookmark.
	 */
	public MediaInfo makeRapidInfo()
	{
		MediaInfo ret = new MediaInfo(ctx);
		
		String filepath = mCursor.getString(mCursor.getColumnIndex(Video.Media.DATA));
		ret.path= filepath;
		ret.line1L = new File(filepath).getName();
		
		int duration = (int)mCursor.getLong(mCursor.getColumnIndex(Video.Media.DURATION));
		
		if(duration <= 0)
		{
			ret.line1R = "";
			ret.line2R = "";
		}
		else
		{
			ret.line1R = Utils.MSecToHMMSS(duration);
			// Dividing by duration + 1 before multiplying by 8 truncates first: 4,000,000 bytes
			// over 9999 ms gives 400 * 8 = 3200kbps.
			ret.line2R = String.valueOf(mCursor.getLong(mCursor.getColumnIndex(Video.Media.SIZE)) / (duration+1) * 8) +"kbps";
		}
		
		String bstring = "";
		
		int bookmark = mCursor.getInt(mCursor.getColumnIndexOrThrow(Video.Media.BOOKMARK));
		if(bookmark > 0)
			bstring = ", @"+Utils.MSecToHMMSS(bookmark);
		
		ret.line2L = Utils.parseFilesize(mCursor.getLong(mCursor.getColumnIndex(Video.Media.SIZE)));
		ret.line3L = mCursor.getString(mCursor.getColumnIndex(Video.Media.MIME_TYPE)) + bstring;
		
		ret.line1LColor = Color.rgb(255, 175, 220);
		
		return ret;
	}
	
	/**
	 * Returns {path, row id, title, duration text, description} for the current row. The duration
	 * text stays empty for WMV files or when no duration is known.
	 */
	public String[] makeGalleryInfo()
	{
		String id = String.valueOf(this.mCursor.getLong(this.mCursor.getColumnIndexOrThrow(Video.Media._ID)));
		String filepath = this.mCursor.getString(this.mCursor.getColumnIndexOrThrow(Video.Media.DATA));
		
		String bitrate;
		String dstring = "";
		String desc;
		
		long size = mCursor.getLong(mCursor.getColumnIndex(Video.Media.SIZE));
		if(size <= 0)
			size = new File(filepath).length();
		String sizeText = Utils.parseFilesize(size);
		
		// The suffix test is case-sensitive, so only all-lowercase or all-uppercase wmv endings
		// take this branch; every other file goes through the MP4 parser.
		if(filepath.endsWith("wmv") || filepath.endsWith("WMV"))
		{
			desc = "Windows Media, " + sizeText;
		}
		else
		{
			MP4Information mp4info = LightMP4Parser.parse(filepath);
			
			int duration = (int)mCursor.getLong(mCursor.getColumnIndex(Video.Media.DURATION));
			if(duration <= 0)
				duration = mp4info.duration * 1000;
			
			bitrate = "";
			if(duration > 0)
			{
				bitrate = String.valueOf(8 * size / duration) +"kbps";
				dstring = Utils.MSecToHMMSS(duration);
			}
			
			String bstring = "";
			
			int bookmark = mCursor.getInt(mCursor.getColumnIndexOrThrow(Video.Media.BOOKMARK));
			if(bookmark > 0)
				bstring = ", @" + Utils.MSecToHMMSS(bookmark);
			
			desc = mp4info.codec_v+"/"+mp4info.codec_a+" "+bitrate+", "+mp4info.width +"x"+mp4info.height+", "+sizeText + bstring;
		}
		
		return new String[]{mCursor.getString(mCursor.getColumnIndex(Video.Media.DATA)),
				            id,
				            mCursor.getString(mCursor.getColumnIndexOrThrow(Video.Media.TITLE)),
				            dstring,
				            desc};
	}
	
	/**
	 * True when the current row's path begins with BrowserActivity.HIDDEN_DIR.
	 */
	public boolean isHidden()
	{
		return mCursor.getString(mCursor.getColumnIndex(Video.Media.DATA)).startsWith(BrowserActivity.HIDDEN_DIR, 0);
	}
	
	/**
	 * Releases the cursor; no other method may be called afterwards.
	 */
	public void close()
	{
		this.mCursor.close();
	}
}
