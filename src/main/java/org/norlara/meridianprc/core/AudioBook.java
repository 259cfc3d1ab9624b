/*
 * Describes an audiobook either as a single cue sheet or as a directory of audio files. For
 * directory books it rebuilds the playback order from MediaStore, plus a MIME check on the files
 * MediaStore does not list. The factory methods set the mode, and only makeDirBook keeps a
 * Context, which addFilesRecursively uses to normalise paths. A background task asks the media
 * scanner to index the files directly inside a folder.
 */
package org.norlara.meridianprc.core;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.taltalix.ro.taglib.MediaScannerNotifier;
import org.norlara.meridianprc.database.MimeCursor;

/**
 * Building block of Audiobook Database<br>
 * AudioBook is a virtual MediaStore item
 */
public class AudioBook {
	private Context ctx;
	public static final int MODE_CUE = 0;
	public static final int MODE_DIR = 1;
	private File mFile;
	private String mTitle;
	private int mMode;
	
	public static String getAudiobookRoot(Context ctx){
		// The default root is used when the preference is unset, and a missing trailing slash is
		// added, e.g. /x/AB becomes /x/AB/.
		String ret = PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_audiobook_folder_key", "/sdcard/AudioBook/");
		if (!ret.endsWith("/"))
			ret = ret + "/";
		return ret;
	}
	
	public static AudioBook makeCueBook(final File file){
		AudioBook ret = new AudioBook();
		ret.mMode = MODE_CUE;
		ret.mFile = file;
		// Drops the last four characters, the extension, e.g. book.cue gives the title book.
		ret.mTitle = file.getName().substring(0,file.getName().length()-4);
		return ret;
	}
	
	public static AudioBook makeDirBook(Context ctx, final File file){
		AudioBook ret = new AudioBook();
		ret.mMode = MODE_DIR;
		ret.mFile = file;
		ret.mTitle = file.getName();
		ret.ctx = ctx;
		return ret;
	}
	
	public File getFile(){
		return mFile;
	}
	
	public String getTitle(){
		return mTitle;
	}
	
	public int getMode(){
		return mMode;
	}
	
	/**
	 * Re-generating sorted path list for 
	 * AB_MODE_CUE: not supported, returns null
	 * AB_MODE_DIR: Perform a scan and sort 
	 */
	public ArrayList<String> getPathList(Context ctx){
		if (mMode == MODE_CUE)
			return null;
		if (mMode == MODE_DIR){
			ArrayList<String> ret = new ArrayList<String>();
			ArrayList<String> files = new ArrayList<String>();
			addFilesRecursively(mFile,files);
			// Builds one placeholder per file, e.g. three files give DATA IN (?,?,?), with the
			// paths passed as bound arguments.
			String query = MediaStore.Audio.Media.DATA + " IN (";
			String[] pParams = new String[files.size()];
			for (int i = 0 ; i < files.size() ; ++i){
				query += "?,";
				pParams[i] = files.get(i);
			}
			if (query.endsWith(","))
				query = query.substring(0,query.length()-1);
			query += ")";
			Cursor c = ctx.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
					new String[]{
						MediaStore.Audio.Media.DATA
					}, 
					query, 
					pParams, 
					MediaStore.Audio.Media.TRACK + " ASC");
			// Files that MediaStore knows are taken in track order and removed from files, leaving
			// only the unindexed ones.
			while(c != null && c.moveToNext()){
				ret.add(c.getString(0));
				files.remove(c.getString(0));
			}
			if (c != null) c.close();
			// Unindexed files are put in descending path order. remnant copies this order so the
			// loop below reads MimeCursor rows in step with the entries of files.
			Collections.sort(files);
			Collections.reverse(files);
			String[] remnant = new String[files.size()];
			for (int i = 0 ; i < files.size(); ++i)
				remnant[i] = files.get(i);
			MimeCursor mc = new MimeCursor(ctx,remnant);
			for (String s: files){
				String mime = mc.getMime();
				if (Utils.isAudioDatabasableMime(mime))
					ret.add(s);
				mc.moveToNext();
			}
			mc.close();
			return ret;
		}
		return null;
	}
	
	private void addFilesRecursively(File dir, ArrayList<String> files){
		for (File f:dir.listFiles()){
			if (f.isFile()){
				if (ctx!=null)
					files.add(Utils.getPathWorkAround(ctx, f));
				else
					files.add(f.getPath());
			}else if (f.isDirectory()){
				addFilesRecursively(f,files);
			}
		}
	}
	
	static class AudiobookMarkingTask extends AsyncTask<File, Void, Void>
	{
		private Context mCtx;
		public AudiobookMarkingTask(Context ctx){mCtx = ctx;}
		@Override
		protected Void doInBackground(File... params) {
			// Only files directly inside the folder are sent to the scanner, with a generic audio
			// MIME type; subfolders are not entered.
			for (File f: params[0].listFiles()){
				if (f.isFile()){
					String path = Utils.getPathWorkAround(mCtx, f);
					new MediaScannerNotifier(mCtx,path,"audio/unknown");
				}
			}
			return null;
		}
	}
}
