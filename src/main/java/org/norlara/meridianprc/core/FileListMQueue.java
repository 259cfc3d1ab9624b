/*
 * A queue backed by an ordered list of file paths, with mode 0, that tracks the current entry by
 * index. The load methods build the queue, make it MusicPlaybackService.sQueue and write it to
 * LastMQueue.txt in the app files folder. That file holds the mode, name and current index, one
 * per line, followed by one path per line.
 */
package org.norlara.meridianprc.core;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.norlara.meridianprc.MusicPlaybackService;

public class FileListMQueue extends MQueue {

	private ArrayList<String> mPathList;
	
	
	FileListMQueue(Context context, String listname, ArrayList<String> pathlist) {
		super(context, listname);
		mPathList = pathlist;
		mMode = 0;
		initAfterLoading();
	}
	
	/**
	 * Copies the array into a new list, so later changes to the caller's array do not reach the
	 * queue.
	 */
	FileListMQueue(Context context, String listname, String[] pathlist) {
		super(context, listname);
		mPathList = new ArrayList<String>();
		for (String s: pathlist)
			mPathList.add(s);
		mMode = 0;
		initAfterLoading();
	}
	
	public boolean moveToFile(String path)
	{
		// Matches by exact string and takes the first occurrence when a path is listed twice; an
		// unknown path leaves the current index as it was.
		int index = mPathList.indexOf(path);
		if (index >= 0)
			mCurrent = index;
		else
			return false;
		return true;
	}

	@Override
	protected int getLastIndex() {
		return mPathList.size()-1;
	}
	
	public ArrayList<String> getPathlist() {
		return mPathList;
	}
	
	public String getCurrentPath(){
		return (mCurrent>=0 && mCurrent < mPathList.size()) ? mPathList.get(mCurrent) : null;
	}
	
	public String[] getPlaylistArray(){
		String[] ret = new String[mPathList.size()];
		mPathList.toArray(ret);
		return ret;
	}

	public static FileListMQueue load(Context ctx, String name, ArrayList<String> list){
		FileListMQueue q = new FileListMQueue(ctx, name, list);
		MusicPlaybackService.sQueue = q;
		q.store(ctx);
		return q;
	}
	
	public static FileListMQueue load(Context ctx, String name, String[] list){
		FileListMQueue q = new FileListMQueue(ctx, name, list);
		MusicPlaybackService.sQueue = q;
		q.store(ctx);
		return q;
	}

	@Override
	public void store(Context ctx) {
		File dir=ctx.getFilesDir();
		try (BufferedWriter out = new BufferedWriter(
					new FileWriter(new File(Utils.getPathWorkAround(ctx,dir)+"/"+ "LastMQueue.txt")),8192)) {
			
			out.write(mMode + "\n");
			out.write(mName + "\n");
			out.write(mCurrent + "\n");
			for (String s:mPathList)
			{
				out.write(s+"\n");
			}
			
			out.close();
		} catch (IOException e) {
			Log.e("Meridian","Failed to store MQueue",e);
		}
		
	}

}
