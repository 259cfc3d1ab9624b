/*
 * Holds an ordered list of play entries tied to one queue file under QUEUE_DIR and keeps that file
 * in sync. Factories either load an existing file or pick a fresh name; adds go through addItem,
 * which writes the whole file unless PlayQPicker reports picking, while moves and removals only
 * change memory until save runs. The file is a mode line followed by one serialized entry per
 * line, and load rebuilds entries through PlayItem.parse. Playback code reads the queue flattened
 * or grouped per entry.
 */
package org.norlara.meridianprc.playq;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SubMenu;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;

import org.norlara.meridianprc.R;

public class PlayQ {
	public static final Uri URI = Uri.parse("plaq://external");
	public static final String INTENT_TYPE = "org.norlara.meridianprc/playq";
	public static final int MODE_VIDEO = 0;
	public static final int MODE_AUDIO = 1;
	public static final int CMENU_NEW = 701;
	public static final int CMENU_EXISTED = 702;
	public static final String QUEUE_DIR = "/sdcard/PlayQueues/";

	/**
	 * Set by load or makeNowPlayingPlayQ; save and getName need it, so a queue built with the bare
	 * constructor must not call them first.
	 */
	private String mFilePath;
	private ArrayList<PlayItem> mQueue;
	private int mMode = MODE_VIDEO; 

	private Context ctx;

	public PlayQ(Context ctx) {
		mQueue = new ArrayList<PlayItem>();
		this.ctx = ctx;
	}

	public static PlayQ loadFrom(Context ctx, String filepath) {
		PlayQ ret = new PlayQ(ctx);
		// Returns null when the file cannot be read or its mode line is not a number.
		return ret.load(filepath) ? ret : null;
	}
	
	public static PlayQ loadForName(Context ctx, String name) {
		String prefix = ctx.getString(R.string.playq) + ": ";
		// Menu labels may carry the localized playq string plus ": " in front; it is stripped so
		// only the queue name maps to QUEUE_DIR + name + ".mpq".
		String s = name.startsWith(prefix)?name.substring(prefix.length()):name;
		PlayQ ret = new PlayQ(ctx);
		return ret.load(QUEUE_DIR + s + ".mpq") ? ret : null;
	}
	
	public static PlayQ makeNowPlayingPlayQ(Context ctx) {
		PlayQ ret = new PlayQ(ctx);
		ret.ctx = ctx;
		// Use the first "Now Playing (n)" file name that is not taken yet
		for(int i=1;i<100000;i++) {
			// With Now Playing (1) and (2) taken, the loop stops at (3); if every number up to
			// 99999 is taken, the last candidate is kept.
			ret.mFilePath = QUEUE_DIR + "Now Playing (" + i + ").mpq";
			if(!new File(ret.mFilePath).exists()) {
				break;
			}
		}
		ret.mMode = MODE_AUDIO;
		return ret;
	}
	
	public static ArrayList<File> listQFiles() {
		ArrayList<File> ret = new ArrayList<File>();
		File dir = new File(QUEUE_DIR);
		if(dir.exists()) {
			File[] files = dir.listFiles();
			if(files!=null) {
				for(File f: files) {
					if(f.isFile() && f.getName().endsWith(".mpq")) {
						ret.add(f);
					}
				}
				// Sorted by File's natural order, i.e. by path, which within one directory orders
				// by file name.
				Collections.sort(ret);
			}
		}
		return ret;
	}
	
	public static void delete(String name) {
		File f = new File(QUEUE_DIR + name + ".mpq");
		f.delete();
	}
	
	public static void renameTo(CharSequence oldname, CharSequence newname) {
		File of = new File(QUEUE_DIR + oldname + ".mpq");
		File nf = new File(QUEUE_DIR + newname + ".mpq");
		of.renameTo(nf);
	}
	
	public static void makeSubMenu(Context ctx, SubMenu sub) {
		sub.add(0, CMENU_NEW, 0, R.string.new_playq);
		ArrayList<File> fs = PlayQ.listQFiles();
		for(File f:fs) {
			// Dropping four characters removes the .mpq suffix that listQFiles guarantees.
			sub.add(0, CMENU_EXISTED, 0, f.getName().substring(0, f.getName().length()-4));
		}
	}

	public void addLocalVideo(Uri uri) {
		PlayItem item = new LocalVideoItem(uri);
		addItem(item);
	}

	public void addLocalAudio(String filepath) {
		PlayItem item = new LocalAudioItem(filepath);
		addItem(item);
	}
	
	public void addLocalAudio(int location, String filepath) {
		PlayItem item = new LocalAudioItem(filepath);
		addItem(location, item);
	}

	public void addRemoteAddress(Uri uri) {
		PlayItem item = new RemoteAddressItem(uri);
		addItem(item);
	}

	public void addDirectory(File dir, boolean recursively) {
		PlayItem item = new DirectoryItem(ctx, dir, recursively);
		addItem(item);
	}

	public void addMusicPlayList(long id) {
		PlayItem item = new MusicPlayListItem(ctx, id);
		addItem(item);
	}

	public void addIntimate(String name) {
		PlayItem item = new IntimateItem(name);
		addItem(item);
	}

	public void addArtist(String fetch) {
		PlayItem item = new ArtistItem(ctx, fetch);
		addItem(item);
	}

	public void addAlbum(String fetch) {
		PlayItem item = new AlbumItem(ctx, fetch);
		addItem(item);
	}
	
	public void addGenre(String fetch) {
		PlayItem item = new GenreItem(ctx, fetch);
		addItem(item);
	}
	
	public void addComposer(String fetch) {
		PlayItem item = new ComposerItem(ctx, fetch);
		addItem(item);
	}

	public void importPlaylist(long id) {
		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(
					MediaStore.Audio.Playlists.Members.getContentUri(
							"external", id),
					new String[] { MediaStore.Audio.Media.DATA }, null, null,
					MediaStore.Audio.Playlists.Members.PLAY_ORDER);
			if (cursor == null) {
				return;
			}
		} catch (IllegalStateException e) {
			return;
		}
		while (cursor.moveToNext()) {
			// Each member becomes its own LocalAudioItem, so outside picking mode the file is
			// rewritten once per track.
			addLocalAudio(cursor.getString(0));
		}
		cursor.close();
	}

	private void addItem(PlayItem item) {
		mQueue.add(item);
		// While PlayQPicker reports picking, additions stay in memory only and need a later
		// save().
		if (!PlayQPicker.isPicking()) {
			save();
		}
	}

	private void addItem(int location, PlayItem item) {
		mQueue.add(location, item);
		if (!PlayQPicker.isPicking()) {
			save();
		}
	}
	
	public PlayItem getItem(int location) {
		return mQueue.get(location);
	}
	
	public void moveItem(int from, int to) {
		// Removing first shifts later items down, so to is an index into the shortened list;
		// neither this nor removeItem saves.
		PlayItem item = mQueue.remove(from);
		mQueue.add(to, item);
	}
	
	public void removeItem(int location) {
		mQueue.remove(location);
	}
	
	public int getMode() {
		return mMode;
	}
	
	public void setMode(int mode) {
		mMode = mode;
		save();
	}
	
	public String getName() {
		File f = new File(mFilePath);
		// Drops everything after the last dot: "Now Playing (3).mpq" becomes "Now Playing (3)".
		return f.getName().substring(0, f.getName().lastIndexOf("."));
	}
	
	public int size() {
		return mQueue.size();
	}

	public ArrayList<Uri> getWholeVQueueList() {
		ArrayList<Uri> ret = new ArrayList<Uri>();
		for (PlayItem item : mQueue) {
			for (Uri uri : item.getVideoUriList()) {
				ret.add(uri);
			}
		}
		return ret;
	}

	/**
	 * One inner list per entry, keeping entry boundaries that getWholeVQueueList flattens away; an
	 * entry whose files are gone contributes an empty list.
	 */
	public ArrayList<ArrayList<Uri>> getSeperatedVQueueList() {
		ArrayList<ArrayList<Uri>> ret = new ArrayList<ArrayList<Uri>>();
		for (PlayItem item : mQueue) {
			ret.add(item.getVideoUriList());
		}
		return ret;
	}

	public ArrayList<String> getWholeMQueueList() {
		ArrayList<String> ret = new ArrayList<String>();
		for (PlayItem item : mQueue) {
			for (String path : item.getAudioPathList()) {
				ret.add(path);
			}
		}
		return ret;
	}

	public ArrayList<ArrayList<String>> getSeperatedMQueueList() {
		ArrayList<ArrayList<String>> ret = new ArrayList<ArrayList<String>>();
		for (PlayItem item : mQueue) {
			ret.add(item.getAudioPathList());
		}
		return ret;
	}

	public boolean save() {
		if (!new File(QUEUE_DIR).exists()) {
			new File(QUEUE_DIR).mkdirs();
		}
		File sav = new File(mFilePath);
		try (FileOutputStream stream = new FileOutputStream(sav)) {
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
					stream, "UTF-8"), 8096);
			out.write(String.valueOf(mMode));
			out.newLine();
			for (PlayItem item : mQueue) {
				out.write(item.toString());
				out.newLine();
			}
			out.close();
			stream.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean load(String filepath) {
		mFilePath = filepath;
		// The queue is replaced, not appended to, so a failed read leaves it empty or partly
		// filled.
		mQueue = new ArrayList<PlayItem>();
		File file = new File(mFilePath);
		try (FileInputStream stream = new FileInputStream(file)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					stream, "UTF-8"), 8096);
			String modeLine = in.readLine();
			// An empty file keeps the current mode and loads no entries but still counts as
			// success.
			if(modeLine!=null) {
				mMode = Integer.parseInt(modeLine);
			}
			String line = in.readLine();
			while (line != null) {
				PlayItem item = PlayItem.parse(ctx, line);
				// Lines PlayItem.parse rejects are skipped rather than failing the load.
				if(item!=null) {
					mQueue.add(item);
				}
				line = in.readLine();
			}
			in.close();
			stream.close();
			return true;
		} catch (IOException | NumberFormatException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Only local audio, local video and directory entries are matched by path; other kinds are
	 * never found and the result is -1.
	 */
	public int indexOf(String path) {
		for(int i=0;i<mQueue.size();i++) {
			PlayItem item = mQueue.get(i);
			if(item instanceof LocalAudioItem) {
				if(((LocalAudioItem)item).getPath().equals(path)) {
					return i;
				} 
			} else if(item instanceof LocalVideoItem) {
				if(((LocalVideoItem)item).getPath().equals(path)) {
					return i;
				} 
			} else if(item instanceof DirectoryItem) {
				if(((DirectoryItem)item).getDirPath().equals(path)) {
					return i;
				} 
			}
		}
		return -1;
	}
	
	public int indexOf(PlayItem item) {
		for(int i=0;i<mQueue.size();i++) {
			PlayItem comp = mQueue.get(i);
			// Entries are equal when their serialized lines match, so two separately built items
			// for the same file or id find each other.
			if(comp.toString().equals(item.toString())) {
				return i;
			} 
		}
		return -1;
	}
	
	public boolean isAllSingleMusicFile() {
		for(PlayItem p: mQueue) {
			// An empty queue also counts as all single music files.
			if(!(p instanceof LocalAudioItem)) {
				return false;
			}
		}
		return true;
	}
}
