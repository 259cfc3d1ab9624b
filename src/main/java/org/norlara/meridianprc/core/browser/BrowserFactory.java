/*
 * Static helpers that each build one browser subclass. Where a constructor does not take every
 * needed value, the helper sets fields on the new object before returning it: the cue path, the
 * play queue or the list name. Callers get a browser that is configured but not yet filled.
 */
package org.norlara.meridianprc.core.browser;

import android.content.Context;
import android.widget.ListView;

import java.io.File;

import org.norlara.meridianprc.R;
import org.norlara.meridianprc.core.AudioBook;
import org.norlara.meridianprc.playq.PlayQ;

public class BrowserFactory {
	public static VideoGalleryBrowser makeVideoGalleryBrowser(Context ctx, MeridianBrowser.IBrowserCallback parent, ListView view) {
		return new VideoGalleryBrowser(ctx, parent, view);
	}
	public static MusicBrowser makeMusicBrowser(Context context, MeridianBrowser.IBrowserCallback parent, ListView list, int type, String fetch, String extraSelection, String extraSelectionArg){
		return new MusicBrowser(context, parent, list, type, fetch, extraSelection, extraSelectionArg);
	}
	public static FreeBrowser makeCueBrowser(Context context, MeridianBrowser.IBrowserCallback parent, ListView list, String cuePath){
		// The cue path is not a constructor argument, so it is set on the returned browser.
		FreeBrowser ret = new FreeBrowser(FreeBrowser.CUE, context,parent, list);
		ret.mCuePath = cuePath;
		return ret;
	}
	public static AudioBookBrowser makeAudioBookBrowser(Context context, MeridianBrowser.IBrowserCallback parent, ListView list, String dirPath){
		// The book is built from the directory, and its title feeds the list name below.
		AudioBook book = AudioBook.makeDirBook(context, new File(dirPath));
		AudioBookBrowser ret = new AudioBookBrowser(context, parent, list, book);
		// Same "label: title" format that AudioBookBrowser uses to name its play queue.
		ret.mListName = context.getString(R.string.audiobook)+": "+book.getTitle();
		return ret;
	}
	public static FreeBrowser makeAllSongsBrowser(Context context, MeridianBrowser.IBrowserCallback parent, ListView list){
		// This constructor takes the type constant first and the list name last.
		return new FreeBrowser(FreeBrowser.ALL_SONGS, context, parent, list, context.getString(R.string.all_songs));
	}
	public static FreeBrowser makePlayQBrowser(Context context, MeridianBrowser.IBrowserCallback parent, ListView listview, String queueName){
		// Here the queue name comes before the PLAYQ constant, unlike the type-first constructor
		// used for all songs and recently added.
		return new FreeBrowser(context, parent, listview, queueName, FreeBrowser.PLAYQ);
	}
	public static FreeBrowser makePlayQBrowser(Context context, MeridianBrowser.IBrowserCallback parent, ListView listview, PlayQ playq){
		// The name argument is null because the queue object is handed over directly in mPlayQ,
		// and the list name is built from it below.
		FreeBrowser ret = new FreeBrowser(context, parent, listview, null, FreeBrowser.PLAYQ);
		ret.mPlayQ = playq;
		ret.mListName = context.getResources().getString(R.string.playq)+": "+playq.getName();
		return ret;
	}
	
	/**
	 * If playlistID is -1, returns all songs
	 */
	public static FreeBrowser makeAndroidPlaylistBrowser(Context context, MeridianBrowser.IBrowserCallback parent, ListView list, int playlistID){
		// Any other ID, including other negative values, goes to the playlist constructor.
		return playlistID == -1 ? makeAllSongsBrowser(context, parent, list) : 
				new FreeBrowser(context, parent, list, playlistID);
	}
	
	public static FreeBrowser makeRecentlyAddedMusicBrowser(Context context, MeridianBrowser.IBrowserCallback parent, ListView list, String listname) {
		// The caller supplies the list name instead of a string resource.
		return new FreeBrowser(FreeBrowser.RECENTLY_ADDED_SONGS, context, parent, list, listname);
	}

}
