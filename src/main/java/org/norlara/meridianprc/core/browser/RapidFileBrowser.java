/*
 * Browses the file system one directory at a time, keeping its own list of RapidFile entries.
 * fill(File) lists a directory, sorts folders before files and by name ignoring case, puts a
 * parent-directory row first except at the root, and selects the last played file if it is in that
 * folder. Clicking a folder refills the list in place and records it with Resumer. Clicking a file
 * stores its folder under last_dir and passes the file to the RapidIFileListCallback, which also
 * installs the adapter on render.
 */
package org.norlara.meridianprc.core.browser;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.norlara.meridianprc.R;
import org.norlara.meridianprc.core.Resumer;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.database.MConfig;
import org.norlara.meridianprc.database.MimeCursor;

public class RapidFileBrowser extends FileBrowser {
	/**
	 * Separate from the inherited mMediaList; the methods in this class read this list.
	 */
	private List<RapidFile> mMediaList = new ArrayList<RapidFile>();
	private RapidIFileListCallback parent; 
	

	public RapidFileBrowser(Context ctx, RapidIFileListCallback parent, ListView list) {
		super(ctx, parent,list);
		this.parent = parent;
	}

	@Override
	public void setParent(Context ctx, IBrowserCallback parent, ListView list) {
		// The callback has to implement RapidIFileListCallback, or this cast throws
		// ClassCastException.
		this.parent = (RapidIFileListCallback) parent;
		this.ctx = ctx;
		this.mList = list;
	}

	/**
	 * A File with a display label; folders get a " <DIR>" suffix. compareTo puts folders before
	 * files and then compares names ignoring case, so "zz <DIR>" sorts ahead of "A.mp3".
	 */
	private static class RapidFile extends File {
		private static final long serialVersionUID = -6378148787908956209L;
		private String displayname = null;

		public RapidFile(File file) {
			super(file.getPath());
			if (file.isDirectory()) {
				this.displayname = file.getName() + " <DIR>";
			} else {
				this.displayname = file.getName();
			}

		}

		/**
		 * Used for the parent-directory row, whose label replaces the folder name.
		 */
		public RapidFile(File file, String displayname) {
			super(file.getPath());
			this.displayname = displayname;
		}

		public RapidFile(String path) {
			this(new File(path));
		}

		public String getDisplayName() {
			return this.displayname;
		}

		@Override
		public int compareTo(File other) {
			if (!isDirectory() && other.isDirectory()) {
				return 1;
			} else if (isDirectory() && !other.isDirectory()) {
				return -1;
			} else {
				return this.getName().compareToIgnoreCase(other.getName());
			}
		}

	}

	public interface RapidIFileListCallback extends IBrowserCallback {
		public void setRapidBrowserListAdapter();
	}

	/**
	 * last_dir is stored for folders as well, but only plain files reach onFilePicked.
	 */
	@Override
	protected void doFileSelection(File f, int position) {
		if (f == null && position >= 0)
			f = mMediaList.get(position);
		if (f != null) {
			MConfig.update(ctx, "last_dir", f.getParent());
			if (f.isFile())
				parent.onFilePicked(f, position);
		}
	}

	public List<String> getDisplayList() {
		ArrayList<String> ret = new ArrayList<String>(mMediaList.size());
		for (RapidFile f : mMediaList) {
			ret.add(f.getDisplayName());
		}
		return ret;
	}

	@Override
	protected void fill(File file) {

		this.mListName = Utils.getPathWorkAround(ctx, file);
		mMediaList.clear();
		ArrayList<RapidFile> temp = new ArrayList<RapidFile>();
		String lastFile_music = Resumer.getLastMusicPath("",ctx);
		String lastFile_video = Resumer.getLastVideoPath("",ctx);
		String lastFile = "";
		// The last music path is used only when its parent is the folder shown; otherwise the last
		// video path is tried. An empty music path has no parent, so nothing is marked.
		String lastParent = new File(lastFile_music).getParent();
		if (lastParent==null)
			lastFile = "";
		else
		if (lastParent.equals(Utils.getPathWorkAround(ctx, file))){
			lastFile = lastFile_music;
		}
		else
			lastFile = lastFile_video;
				
		int lastposition = -1;

		File[] items = file.listFiles();
		if (items != null) {
			for (File item : file.listFiles()) {
				temp.add(new RapidFile(item));
			}
		}

		Collections.sort(temp);

		// The root has no parent, so it gets no parent row. The row is added after sorting so it
		// stays at position 0.
		if (!file.equals(new File("/"))) {
			mMediaList.add(new RapidFile(new File(file.getParent()), "<"
					+ ctx.getString(R.string.parent_directory) + ">"));
		}
		mMediaList.addAll(temp);
		// locate the last played file in the final, sorted list
		for (int i = 0; i < mMediaList.size(); i++) {
			if (Utils.getPathWorkAround(ctx, mMediaList.get(i)).equals(lastFile)){
				lastposition = i;
			}
		}
		render();
		if (lastposition>=0) mList.setSelection(lastposition);
	}

	/**
	 * Appends without clearing and adds no parent row, so earlier entries stay and are sorted in
	 * with the new ones.
	 */
	protected void fill(List<String> listfile) {
		for (String s : listfile) {
			mMediaList.add(new RapidFile(s));
		}
		Collections.sort(mMediaList);
		render();
	}

	@Override
	protected void setListListener() {
		mList.setOnItemClickListener(new SingleFilelistOnItemClickListener());
	}

	class SingleFilelistOnItemClickListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View list, int position,
				long id) {
			// The row comes from this class's list by position, not from the adapter cursor.
			File f = mMediaList.get(position);
			if (f.isDirectory()) {
				fill(f);
				Resumer.setLastDirBrowsed(Utils.getPathWorkAround(ctx, f),ctx);
			} else {
				doFileSelection(f,position);
			}

		}
	}

	/**
	 * Only isAudioDatabasableMime passes here, while the base version also accepts Andless types.
	 * Each path goes through Utils.getPathWorkAround both for the lookup and for the result.
	 */
	@Override
	public ArrayList<String> getMusicPathList() {
		ArrayList<String> ret = new ArrayList<String>();
		String[] filepaths = new String[mMediaList.size()];
		for (int k = 0; k < mMediaList.size(); k++) {
			filepaths[k] = Utils.getPathWorkAround(ctx, mMediaList.get(k));
		}
		MimeCursor mc = new MimeCursor(ctx, filepaths);

		for (RapidFile containee : mMediaList) {
			String mime = mc.getMime();

			if (Utils.isAudioDatabasableMime(mime)) {
				ret.add(Utils.getPathWorkAround(ctx, containee));
			}
			mc.moveToNext();
		}
		mc.close();
		return ret;
	}

	@Override
	public String getFilePathAt(int position) {
		return Utils.getPathWorkAround(ctx, mMediaList.get(position));
	}
	
	@Override
	public void render() {
		parent.setRapidBrowserListAdapter();
		setListListener();
	}
}
