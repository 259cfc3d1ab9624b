package org.norlara.meridianprc.core;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import jwbroek.cuelib.CueParser;
import jwbroek.cuelib.CueSheet;
import jwbroek.cuelib.FileData;
import jwbroek.cuelib.Index;
import jwbroek.cuelib.Position;
import jwbroek.cuelib.TrackData;

import org.norlara.meridianprc.MusicPlaybackService;

/**
 * Mode 1 queue. mCurrent indexes all tracks of the cue sheet across every FILE entry.
 */
public class CueMQueue extends MQueue {
	private File mCueFile;
	private CueSheet mCueSheet;
	
	public static CueMQueue load(Context ctx, File cueFile){
		CueMQueue q =  new CueMQueue(ctx, cueFile.getName().substring(0, cueFile.getName().length()-4), cueFile);
		// A cue file that cannot be read leaves the current queue and its saved copy as they were.
		if (q.mCueSheet == null)
			return q;
		MusicPlaybackService.sQueue = q;
		q.store(ctx);
		return q;
	}
	
	protected CueMQueue(Context context, String queueName, File cueFile) {
		super(context, queueName);
		mCueFile = cueFile;
		try {
			// When parsing fails, mCueSheet stays null, and every method that reads it will throw
			// NullPointerException; load() then does not make the queue current.
			mCueSheet = CueParser.parse(cueFile);
		} catch (IOException e) {
			Log.e("Meridian", "Failed to parse Cue file", e);
		}
		mMode = 1;
		initAfterLoading();
	}
	
	public String getCuePath(){
		return mCueFile.getPath();
	}

	@Override
	protected int getLastIndex() {
		return mCueSheet.getAllTrackData().size()-1;
	}

	@Override
	public void store(Context ctx) {
		File dir=ctx.getFilesDir();
		try (BufferedWriter out = new BufferedWriter(
					new FileWriter(new File(Utils.getPathWorkAround(ctx,dir)+"/"+ "LastMQueue.txt")),8192)) {
			
			out.write(mMode + "\n");
			out.write(mName + "\n");
			out.write(mCurrent + "\n");
			// The fourth line holds the cue file path, after mode, name and position.
			out.write(Utils.getPathWorkAround(ctx,mCueFile) + "\n");
			
			out.close();
		} catch (IOException e) {
			Log.e("Meridian","Failed to store MQueue",e);
		}
	}
	
	public CueSheet getCueSheet(){
		return mCueSheet;
	}
	
	public String currentMediaPath(){
		String mediaPath = null;
		if (!(mCurrent <0 || mCurrent >= mCueSheet.getAllTrackData().size())){
			TrackData track = mCueSheet.getAllTrackData().get(mCurrent);
			mediaPath = track.getParent().getFile();
			// A relative FILE entry is resolved against the directory of this queue's cue file.
			if (!mediaPath.startsWith("/")){
				// perform relative path fixing
				mediaPath = mCueFile.getParent() + "/"+ mediaPath;
			}
		}
		return mediaPath;
	}
	
	public long currentTrackStartPosition(){
		// A track starts at its first INDEX entry. mCurrent must be in range.
		TrackData track = mCueSheet.getAllTrackData().get(mCurrent);
		return positionToMiliSec(track.getIndices().get(0).getPosition());
	}
	
	public long currentTrackEndPosition(){
		// The end is the start of the next track, or -1 when the current track is the last one.
		long end = -1;
		try{
 		TrackData track = mCueSheet.getAllTrackData().get(mCurrent+1);
 		end = positionToMiliSec(track.getIndices().get(0).getPosition());
		}catch(IndexOutOfBoundsException e){}
		return end;
	}
	
	/**
	 * Example: 03:25:60 gives 180000 + 25000 + 780 = 205780 ms, where the exact value is 205800.
	 */
	public static long positionToMiliSec(Position p){
		// 1 frame = 1000/75 millisecond = 13.333.., approximated as 13
		// 1 minute = 60,000ms
		long minP = p.getMinutes()*60000;
		long secP = p.getSeconds()*1000;
		long frmP = p.getFrames()*13;
		return minP+secP+frmP;
	}
	
	public String currentPerformer(){
		String performer = "";
		if (!(mCurrent <0 || mCurrent >= mCueSheet.getAllTrackData().size())){
			TrackData track = mCueSheet.getAllTrackData().get(mCurrent);
			performer = track.getPerformer();
		}
		return performer;
	}
	
	public String currentTitle(){
		String title = "";
		if (!(mCurrent <0 || mCurrent >= mCueSheet.getAllTrackData().size())){
			TrackData track = mCueSheet.getAllTrackData().get(mCurrent);
			title = track.getTitle();
		}
		return title;
	}
	
	public void moveToIndex(int indexForAllTrack){
		mCurrent = indexForAllTrack;
	}
	
	/**
	 * Selects the last track of the matching FILE entry that starts at or before whereto, and
	 * stores its index among all tracks. Returns -1 when no FILE entry matches or the track is
	 * unchanged. If the file's first track starts after whereto, the index stays 0.
	 */
	public int moveToPosition(String filename, long whereto){
		for (FileData f: mCueSheet.getFileData()){
			// The caller passes the bare file name, so only the FILE entry's name is compared.
			if (new File(f.getFile()).getName().equals(filename)){
				int index = 0;
				for (TrackData t: f.getTrackData()){
					if (positionToMiliSec(t.getIndices().get(0).getPosition()) > whereto){
						break;
					}
					index = mCueSheet.getAllTrackData().indexOf(t);
				}
				if (mCurrent == index)
					return -1;
				mCurrent = index;
				return mCurrent;
			}
		}
		return -1;
	}
	
}
