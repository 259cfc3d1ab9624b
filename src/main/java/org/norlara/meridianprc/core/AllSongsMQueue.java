/*
 * Builds a queue of every MediaStore music file, narrowed by the media folder clause, in the order
 * chosen by the pref_order_by_key preference, and installs it as MusicPlaybackService.sQueue. It
 * reuses FileListMQueue's path list and navigation but tags itself with mode 2. It saves only the
 * mode, name and current index, so the saved file holds no paths.
 */
package org.norlara.meridianprc.core;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.norlara.meridianprc.MusicPlaybackService;
import org.norlara.meridianprc.R;

public class AllSongsMQueue extends FileListMQueue {

	protected AllSongsMQueue(Context context, ArrayList<String> files) {
		super(context, context.getString(R.string.all_songs), files);
		mMode = 2;
	}

	/**
	 * Builds the all-songs queue from the MediaStore in the preferred order
	 */
	public static AllSongsMQueue load(Context ctx)
	{
		ArrayList<String> files = new ArrayList<String>();
		
		String orderby;
		// The preference is a numeric string: 0 sorts by title key, 1 puts the newest added first,
		// 2 sorts by file path, and 3 sorts by album, then track, then title; any other number
		// falls back to title order.
		switch (Integer.parseInt(
				PreferenceManager.getDefaultSharedPreferences(ctx).
				getString("pref_order_by_key", "0"))){
		case 0:
			orderby = MediaStore.Audio.Media.TITLE_KEY;
			break;
		case 1:
			orderby = MediaStore.Audio.Media.DATE_ADDED + " DESC";
			break;
		case 2:
			orderby = MediaStore.Audio.Media.DATA + " ASC";
			break;
		case 3:
			orderby = MediaStore.Audio.Media.ALBUM + " ASC, " +
						MediaStore.Audio.Media.TRACK + " ASC, " +
						MediaStore.Audio.Media.TITLE + " ASC";
			break;
		default:
			orderby = MediaStore.Audio.Media.TITLE_KEY;
			break;
		}
		
		Utils.QueryParam param = Utils.getMediaFolderParam(ctx);
		Cursor c = ctx.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				new String[]{MediaStore.Audio.Media.DATA}, 
				MediaStore.Audio.Media.IS_MUSIC + "=1 " + param.clause, 
				param.args,
				orderby);
		// A null cursor still yields an empty queue that becomes current, but that queue is not
		// stored, so LastMQueue.txt keeps its previous contents.
		if (c != null){
			while(c.moveToNext()){
				files.add(c.getString(0));
			}
			c.close();
			AllSongsMQueue queue = new AllSongsMQueue(ctx, files);
			MusicPlaybackService.sQueue = queue;
			queue.store(ctx);
			return queue;
		}else{
			AllSongsMQueue queue = new AllSongsMQueue(ctx, files);
			MusicPlaybackService.sQueue = queue;
			return queue;
		}
	}
	
	@Override
	protected int getLastIndex(){		
		return getPathlist().size()-1;
	}

	@Override
	public void store(Context ctx){
		File dir=ctx.getFilesDir();
		try (BufferedWriter out = new BufferedWriter(new FileWriter(new File(Utils.getPathWorkAround(ctx,dir)+"/"+ "LastMQueue.txt")),8192)) {
			
			out.write(mMode + "\n");
			out.write(mName + "\n");
			out.write(mCurrent + "\n");
			
			out.close();
		} catch (IOException e) {
			Log.e("Meridian","Failed to store MQueue",e);
		}
	}
}
