/*
 * Abstract base for browsers that show a list of media entries and hand picked files back to an
 * IBrowserCallback parent. A subclass fills mMediaList in execFill(); exec() then removes entries
 * rated under the preferred threshold, renders, and sets the rendered flag. Rendering asks the
 * parent to install the list adapter and then attaches a click listener, which sends each row to
 * directory or file selection. The path and URI list methods build playlists from mMediaList. The
 * MIME-based ones walk a MimeCursor in step with that list.
 */
package org.norlara.meridianprc.core.browser;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.norlara.meridianprc.R;
import org.norlara.meridianprc.core.Resumer;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.database.MimeCursor;
import org.norlara.meridianprc.mediainfo.MediaInfo;
import org.norlara.meridianprc.mediainfo.MediaInfoAdapter;
import org.norlara.meridianprc.playq.PlayQ;
import org.norlara.meridianprc.playq.PlayQPicker;

public abstract class MeridianBrowser {
	/**
	 * Browser type identifiers 0 to 13, all distinct; MusicBrowser switches on the four INDEX_
	 * values.
	 */
	public static final int FILE_BROWSER = 0;
	public static final int INDEX_ARTIST = 1;
	public static final int INDEX_ALBUM = 2;
	public static final int INDEX_COMPOSER = 3;
	public static final int ANDROID_MUSIC_PLAYLIST = 4;
	public static final int LIST_VIDEO = 5;
	public static final int LIST_MUSIC = 6;
	public static final int RECENTLY_ADDED_MUSIC = 7;
	public static final int RECENTLY_ADDED_VIDEO = 8;
	public static final int INTIMATE = 9;
	public static final int PLAYQ = 10;
	public static final int INDEX_GENRE = 11;
	public static final int CUE = 12;
	public static final int AUDIOBOOK = 13;
	
	public static final String KEY_TYPE = "browser_type";
	public static final String EXTRA_FETCH = "extra_fetch";
	public static final String EXTRA_INDEX = "extra_index";
	/**
	 * Entries in display order; positions given to doFileSelection, getFilePathAt and reloadSingle
	 * index into this list, so it has to line up with the rows shown.
	 */
	protected ArrayList<MediaInfo> mMediaList = new ArrayList<MediaInfo>();
	/**
	 * Set by exec() once the list has been filled and rendered, and cleared by rerender().
	 */
	protected boolean mIsRendered = false;
	protected String mListName;
	protected Context ctx; 
	ListView mList;

	public MeridianBrowser(Context ctx, IBrowserCallback parent, ListView list) {
		super();
		this.mParent = parent;
		this.ctx = ctx;
		this.mList = list;
	}
	
	/**
	 * Rebinds the browser to a new context, callback and list view while keeping the loaded
	 * entries.
	 */
	public void setParent(Context ctx, IBrowserCallback parent, ListView list){
		this.mParent = parent;
		this.ctx = ctx;
		this.mList = list;
	}
	
	protected void doDirectorySelection(File f, int position){};
	
	/**
	 * A null file with a non-negative position takes its path from mMediaList; a null file with a
	 * negative position does nothing. The pick is stored with Resumer before the parent hears of
	 * it.
	 */
	protected void doFileSelection(File f, int position){
		if (f==null&&position>=0){
			f = new File(mMediaList.get(position).path);
		}
			
		if (f!=null){
			Resumer.setLastItemBrowsed(Utils.getPathWorkAround(ctx, f), ctx);
			mParent.onFilePicked(f, position);
		}
	};
	
	public List<MediaInfo> getMediaList(){
		return mMediaList;
	};
	
	/**
	 * Keeps only entries whose MIME is audio that can go in the database or an Andless type,
	 * looking all paths up in one MimeCursor.
	 */
	public ArrayList<String> getMusicPathList(){
		ArrayList<String> ret = new ArrayList<String>();
		String[] filepaths = new String[mMediaList.size()];
		for (int k = 0; k < mMediaList.size(); k++) {
			filepaths[k] = mMediaList.get(k).path;
		}
		MimeCursor mc = new MimeCursor(ctx, filepaths);

		// The cursor moves one row per list entry, so the k-th MIME is read as belonging to the
		// k-th entry; this relies on the cursor returning rows in the order of filepaths.
		for (MediaInfo containee : mMediaList) {
			String mime = mc.getMime();

			if (Utils.isAudioDatabasableMime(mime)||Utils.isAndlessMime(mime)) {
				ret.add(containee.path);
			}
			mc.moveToNext();
		}
		mc.close();
		return ret;
	}
	
	/**
	 * Same lockstep MIME walk as getMusicPathList, keeping video entries and returning them as
	 * file URIs.
	 */
	public ArrayList<Uri> getVideoUriList() {
		ArrayList<Uri> ret = new ArrayList<Uri>();
		String[] filepaths = new String[mMediaList.size()];
		for (int k = 0; k < mMediaList.size(); k++) {
			filepaths[k] = mMediaList.get(k).path;
		}
		MimeCursor mc = new MimeCursor(ctx, filepaths);

		for (MediaInfo containee : mMediaList) {
			String mime = mc.getMime();

			if (Utils.isVideoMime(mime)) {
				ret.add(Uri.fromFile(new File(containee.path)));
			}
			mc.moveToNext();
		}
		mc.close();
		return ret;
	}
	
	public ArrayList<String> getPathList(){
		ArrayList<String> ret = new ArrayList<String>();
		for (MediaInfo mi:mMediaList){
			ret.add(mi.path);
		}
		return ret;
	}
	
	public ArrayList<Uri> getUriList(){
		ArrayList<Uri> ret = new ArrayList<Uri>();
		String[] uris = new String[mMediaList.size()];
		for (int k = 0; k < mMediaList.size(); k++) {
			uris[k] = mMediaList.get(k).path;
		}
		
		// A path that exists on disk becomes a file URI; any other path is parsed as a URI string,
		// so non-file locations still get an entry.
		for (MediaInfo containee : mMediaList) {
			File f = new File(containee.path);
			if (f.exists()){
				ret.add(Uri.fromFile(f));
			}
			else ret.add(Uri.parse(containee.path));
		}
		return ret;
	}
	
	public String getFilePathAt(int position){
		return mMediaList.get(position).path;
	}
	
	public boolean isRendered(){
		return mIsRendered;
	}
	
	public void rerender(){
		mIsRendered = false;
	}
	
	public String getListName(){
		return mListName;
	}
	
	public void setSelection(int position){
		mList.setSelection(position);
	}

	/**
	 * Out-of-range locations are ignored; otherwise the entry's metadata is re-read from the
	 * database, the list is re-rendered and scrolled back to that row.
	 */
	public void reloadSingle(int location) {
		if (location >= 0 && location < mMediaList.size()) {
			mMediaList.set(location, MediaInfo.makeInfo_openDB(ctx,
					mMediaList.get(location).path));
			render();
			mList.setSelection(location);
		}
	}
	
	public interface IBrowserCallback{
		public void setBrowserListAdapter();
		public void onFilePicked(File f, int position);
		public void setWorking(boolean show, int progress);
		public void onCueItemPicked(String mediaPath, long startpos);
		public void onPlayQItemPicked(PlayQ playq, String path);
		public void changeAdapterCursor(Cursor newCsr);
	}

	IBrowserCallback mParent;
	
	class SingleFilelistOnItemClickListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View list, int position,
				long id) {
			// The row is read from the adapter's cursor rather than mMediaList, and its Path
			// column decides between directory and file handling.
			MatrixCursor item = (MatrixCursor) parent.getItemAtPosition(position);
			File f = new File(item.getString(item.getColumnIndexOrThrow("Path")));
			if (f.isDirectory()) {
				doDirectorySelection(f, position);
			} else {
				doFileSelection(f,position);
			}
		}
	}
	
	protected void setListListener() {
		mList.setOnItemClickListener(new SingleFilelistOnItemClickListener());
	}
	


	public MatrixCursor getCursor() {
		return MediaInfoAdapter.getCursor(mMediaList);
	}

	/**
	 * While PlayQPicker is picking, rows use the picking layout and the adapter registers a
	 * content observer; otherwise the plain layout with no flags.
	 */
	public SimpleCursorAdapter getAdapter() {
		Cursor csr = getCursor();
		SimpleCursorAdapter adp;
		if (PlayQPicker.isPicking()) {
			adp = new MediaInfoAdapter(ctx, R.layout.listitem_picking, csr,
					new String[] {}, new int[] {},
					SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		} else {
			adp = new MediaInfoAdapter(ctx, R.layout.list_item, csr,
					new String[] {}, new int[] {}, 0);
		}
		return adp;
	}
	
	/**
	 * Order matters: fill, then filter, then render. With threshold 3, entries rated 1 or 2 are
	 * removed, while rating 0 and ratings of 3 or more stay; threshold 0 keeps everything.
	 */
	public void exec(){
		execFill();
		int threshold = 
				PreferenceManager.getDefaultSharedPreferences(ctx).getInt("pref_rating_threshold_key", 0);
		if (threshold>0){
			ArrayList<MediaInfo> purged = new ArrayList<MediaInfo>();
			for (MediaInfo mi:mMediaList){
				if (mi.rating>0&&mi.rating<threshold){
					purged.add(mi);
				}
			}
			// A ConcurrentModificationException from removeAll is swallowed and rendering goes
			// ahead.
			try{
				mMediaList.removeAll(purged);
			}
			catch (ConcurrentModificationException cme){
				
			}
		}
		render();
		mIsRendered = true;
	}
	
	public void render(){
		mParent.setBrowserListAdapter();
		setListListener();
	}
	
	/**
	 * Runs first in exec(), before the rating filter and render.
	 */
	protected abstract void execFill();
}
