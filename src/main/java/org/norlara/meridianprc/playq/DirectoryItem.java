/*
 * Play-queue item for a directory, either its direct entries or its whole tree, that keeps only
 * files whose MIME type is audio or video, or that the Andless plugin supports. Paths go through
 * Utils.getPathWorkAround before use and in toString. toString stores the recursion flag as well
 * as the path, so both parts are kept.
 */
package org.norlara.meridianprc.playq;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import org.taltalix.romulus.meridian.plugin.andless.AndlessInterface;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.database.MimeCursor;

public class DirectoryItem extends PlayItem{
	
	private Context ctx;
	private File mDir; private boolean mRecursively;
	public DirectoryItem(Context ctx, File f, boolean recursive)
	{
		this.ctx = ctx;
		mDir = f; mRecursively = recursive;
		mType = ItemType.Directory;
	}
	
	/**
	 * Depth-first walk that collects plain files only; a directory whose listing fails, giving
	 * null, adds nothing.
	 */
	private ArrayList<File> getFilesRecursively(File dir)
	{
		ArrayList<File> ret = new ArrayList<File>();
		File[] files = dir.listFiles();
		if(files!=null)
		{
			for(File f:files)
			{
				if(f.isFile()) {
					ret.add(f);
				}
				else if(f.isDirectory()) {
					ret.addAll(getFilesRecursively(f));
				}
			}
		}
		return ret;
	}
	@Override
	public ArrayList<String> getAudioPathList() {
		ArrayList<String> ret = new ArrayList<String>();
		if(mRecursively)
		{
			ArrayList<File> files = getFilesRecursively(mDir);
			String[] paths = new String[files.size()];
			for(int i=0;i<files.size();i++)
			{
				paths[i] = Utils.getPathWorkAround(ctx, files.get(i));
			}
			// MimeCursor holds one row per path; the loop below walks the tree again and advances
			// the cursor once per file. This pairing depends on both walks returning the same
			// files in the same order.
			MimeCursor c = new MimeCursor(ctx, paths);
			for(File f:getFilesRecursively(mDir))
			{
				if(Utils.isAudioDatabasableMime(c.getMime()) || Utils.isVideoMime(c.getMime()) || AndlessInterface.isSupported(Utils.getPathWorkAround(ctx, f)))
					ret.add(Utils.getPathWorkAround(ctx, f));
				c.moveToNext();
			}
			c.close();
		}
		else
		{
			// list() also returns subdirectory names, so they are prefixed and checked like files,
			// and are kept only if one of the type checks accepts them.
			String[] paths = mDir.list();
			if(paths!=null)
			{
				String dir = Utils.getPathWorkAround(ctx, mDir);
				dir += "/";
				for(int i=0;i<paths.length;i++)
				{
					paths[i] = dir+paths[i];
				}
				MimeCursor c = new MimeCursor(ctx, paths);
				for(String s:paths)
				{
					// Each entry is matched against the cursor row at the same index, so
					// moveToNext must run for every entry, whether or not it is kept.
					if(Utils.isAudioDatabasableMime(c.getMime()) || Utils.isVideoMime(c.getMime()) || AndlessInterface.isSupported(s))
						ret.add(s);
					c.moveToNext();
				}
				c.close();
			}
		}
		return ret;
	}

	/**
	 * Unlike getAudioPathList, this applies no type filter: every plain file found becomes a URI.
	 */
	@Override
	public ArrayList<Uri> getVideoUriList() {
		ArrayList<Uri> ret = new ArrayList<Uri>();
		if(mRecursively)
		{
			for(File f:getFilesRecursively(mDir))
				ret.add(Uri.fromFile(f));
		}
		else
		{
			File[] files = mDir.listFiles();
			if(files!=null)
			{
				for(File f:files)
				{
					if(f.isFile()) {
						ret.add(Uri.fromFile(f));
					}
				}
			}
		}
		return ret;
	}

	@Override
	public String toString() {
		// Type name, recursion flag, then directory path, joined by the separator.
		String ret = "";
		ret += mType.name();
		ret += SEPERATOR;
		ret += String.valueOf(mRecursively);
		ret += SEPERATOR;
		ret += Utils.getPathWorkAround(ctx, mDir);
		return ret;
	}
	
	@Override
	public String getTitle()
	{
		return mDir.getName();
	}
	
	public String getDirPath()
	{
		return Utils.getPathWorkAround(ctx, mDir);
	}
	
}
