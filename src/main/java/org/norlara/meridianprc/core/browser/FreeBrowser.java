/*
 * Fills a list of MediaInfo entries from one of several sources, picked by the mode given at
 * construction: a MediaStore playlist, all or recently added songs or videos, an intimate
 * playlist, a PlayQ, or a cue sheet. execFill sends control to one fill method, renders the shared
 * mMediaList from the base class, then selects the row whose path matches the last resumed path.
 * All songs without the rapid list goes through AllSongsFillTask instead: the first 500 rows load
 * on the UI thread and the rest load in the background, with progress updates. setListListener
 * gives PlayQ and cue modes their own click handlers, which hand picks to parent callbacks.
 */
package org.norlara.meridianprc.core.browser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import jwbroek.cuelib.CueSheet;
import jwbroek.cuelib.FileData;
import jwbroek.cuelib.Position;
import jwbroek.cuelib.TrackData;

import org.taltalix.ro.intimate.IntimatePlaylist;
import org.taltalix.ro.lp4parser.VideoInfoManager;
import org.taltalix.ro.taglib.AudioTagCursor;
import org.taltalix.ro.taglib.AudioTagManager;
import org.taltalix.ro.taglib.MediaScannerNotifier;
import org.taltalix.romulus.meridian.plugin.andless.AndlessInterface;
import org.norlara.meridianprc.IndexActivity;
import org.norlara.meridianprc.R;
import org.norlara.meridianprc.core.CueMQueue;
import org.norlara.meridianprc.core.MQueue;
import org.norlara.meridianprc.core.Resumer;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.core.index.MeridianIndex;
import org.norlara.meridianprc.database.MimeCursor;
import org.norlara.meridianprc.mediainfo.MediaInfo;
import org.norlara.meridianprc.playq.DirectoryItem;
import org.norlara.meridianprc.playq.PlayItem;
import org.norlara.meridianprc.playq.PlayQ;

public class FreeBrowser extends MeridianBrowser {

	/**
	 * Mode values that execFill and setListListener switch on. ANDROID_MUSIC_PLAYLIST is 0, which
	 * is also mMode's default value.
	 */
	public static final int ANDROID_MUSIC_PLAYLIST = 0;
	public static final int ALL_SONGS = 1;
	public static final int ALL_VIDEOS = 2;
	public static final int RECENTLY_ADDED_SONGS = 3;
	public static final int RECENTLY_ADDED_VIDEOS = 4;
	public static final int INTIMATE = 5;
	public static final int PLAYQ = 6;
	public static final int CUE = 7;
	
	public static final String KEY_LIST_NAME = "list_name";
	public static final String KEY_LIST_ID = "playlist";

	/**
	 * The playlist-ID constructor leaves this null when the ID is -1 or -2. Every other
	 * constructor sets it.
	 */
	private Context ctx;
	protected int mPlaylistID;
	protected int mMode;
	protected PlayQ mPlayQ = null;
	protected String mCuePath;
	/**
	 * Static, so it is shared by all instances and holds only the task most recently started by
	 * fillAudio.
	 */
	public static AllSongsFillTask sFillTask;
	
	public FreeBrowser(Context context, IBrowserCallback parent, ListView list, int playlistID) {
		super(context, parent, list);
		mPlaylistID = playlistID;
		// For IDs -1 and -2, neither mMode nor ctx is assigned here, so mMode keeps its default of
		// 0.
		if (mPlaylistID != -1 && mPlaylistID != -2) {
			mMode = ANDROID_MUSIC_PLAYLIST;
			ctx = context;
		}
	}
	
	public FreeBrowser(int mode, Context context, IBrowserCallback parent, ListView list, String listname) {
		super(context, parent, list);
		mListName = listname;
		mMode = mode;
		ctx = context;
	}
	
	public FreeBrowser(int mode, Context context, IBrowserCallback parent, ListView list) {
		super(context, parent, list);
		mMode = mode;
		ctx = context;
	}
	
	public static FreeBrowser ALL_VIDEOS(Context ctx, IBrowserCallback parent, ListView view, String listname) {
		FreeBrowser ret = new FreeBrowser(ALL_VIDEOS, ctx, parent, view, listname);
		return ret;
	}
	
	public FreeBrowser(Context context, IBrowserCallback parent, ListView list, String listname, int mode) {
		super(context, parent, list);
		mMode = mode;
		mListName = listname;
		ctx = context;
	}
	
	/**
	 * Returns the int ID widened to long.
	 */
	public long getPlaylistId() {
		return mPlaylistID;
	}
	
	@Override
	protected void execFill() {
		switch (mMode) {
		case ANDROID_MUSIC_PLAYLIST:
			fillAndroidMusicPlaylist();
			break;
		case ALL_SONGS:
			fillAudio();
			break;
		case ALL_VIDEOS:
			fillVideo();
			break;
		case RECENTLY_ADDED_SONGS:
			fillRecentlyAddedAudio();
			break;
		case RECENTLY_ADDED_VIDEOS:
			fillRecentlyAddedVideo();
			break;
		case INTIMATE:
			fillIntimate();
			break;
		case PLAYQ:
			fillPlayQ();
			break;
		case CUE:
			fillCue();
			break;
		}

		// ALL_SONGS is left out because fillAudio renders by itself, either after the rapid query
		// or from the fill task's onPreExecute.
		if (mMode != ALL_SONGS)
			render();

		// Uses an exact string match against the resumed path, and an empty path selects nothing.
		// In the ALL_SONGS task path, only the rows added so far are searched, so onPostExecute
		// repeats the search over the full list.
		String last = "";
		switch (mMode) {
		case ANDROID_MUSIC_PLAYLIST:
		case ALL_SONGS:
			last = Resumer.getLastMusicPath("", ctx);
			if (last.length() > 0) {
				for (int i = 0; i < mMediaList.size(); i ++) {
					if (mMediaList.get(i).path.equals(last)) {
						setSelection(i);
						break;
					}
				}
			}
			break;
			
		case ALL_VIDEOS:
			last = Resumer.getLastVideoPath("", ctx);
			if (last.length() > 0) {
				for (int i = 0; i < mMediaList.size(); i ++) {
					if (mMediaList.get(i).path.equals(last)) {
						setSelection(i);
						break;
					}
				}
			}
			
			break;
			
		default:
			break;
		}
	}

	private void fillAndroidMusicPlaylist() {
        String[] ccols = new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID};
        Cursor cursor;
		// Looks up the playlist name by _id. The list title becomes the localized "playlist"
		// label, then ": ", then the name.
		cursor = ctx.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Playlists.NAME}, "_id=" + mPlaylistID, null, null);
		if (cursor.moveToFirst())
			mListName = ctx.getString(R.string.playlist) + ": " + cursor.getString(0);
		cursor.close();
        try {
        	// Members come back in PLAY_ORDER. A null cursor or an IllegalStateException returns
        	// with mMediaList left unchanged.
        	cursor = ctx.getContentResolver().query(
	                MediaStore.Audio.Playlists.Members.getContentUri("external", mPlaylistID),
	                ccols, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        	if (null == cursor) return;
        }
        catch (IllegalStateException ise) {
        	return;
        }
        ArrayList<Integer> songList = new ArrayList<Integer>(cursor.getCount());
        int colidx;
        // Falls back to the _ID column when the cursor has no AUDIO_ID column.
        try {
            colidx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);
        } catch (IllegalArgumentException ex) {
            colidx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members._ID);
        }
        while (cursor.moveToNext()) {
        	songList.add(Integer.valueOf(cursor.getInt(colidx)));
        }
        cursor.close();

        AudioTagManager.openAdapter(ctx);
        
        // Builds a literal ID list. Songs 4, 9 and 2 give "_id IN (4,9,2)", and an empty playlist
        // gives "_id IN ()".
        StringBuilder where = new StringBuilder();
        where.append("_id IN (");
        for (int i = 0; i < songList.size(); i ++) {
        	where.append(songList.get(i));
        	if (i < songList.size() - 1)
        		where.append(",");
        }
		if (where.charAt(where.length() - 1) == ',')
			where.deleteCharAt(where.length() - 1);
        where.append(")");
        // The tag cursor comes back sorted by _ID, not in playlist order.
        AudioTagCursor tag = AudioTagManager.getTag(ctx, where.toString(), null, MediaStore.Audio.Playlists.Members._ID + " ASC");
        if (tag == null) {
        	Utils.showToast(ctx, R.string.empty_playlist);
        	AudioTagManager.closeAdapter();
        	return;
        }
        // Walking songList and moving to each ID puts the rows back in PLAY_ORDER. An ID that
        // appears twice in the playlist adds two entries.
        for (Integer id : songList) {
        	tag.moveToId(id);
        	mMediaList.add(tag.makeMediaInfo_noOpenExtraDB());
        }

        tag.close();

        AudioTagManager.closeAdapter();
	}

	private void fillIntimate() {
		ArrayList<Uri> uris = IntimatePlaylist.getUriList(mListName);
		ArrayList<String> files = new ArrayList<String>();
		
		// Only file: URIs are kept, as plain paths. URIs with no scheme or any other scheme are
		// dropped.
		for (Uri uri : uris) {
			if (uri.getScheme() != null)
				if (uri.getScheme().equals("file"))
					files.add(uri.getPath());
		}

		// One placeholder per file, each bound through args. Three files build "?,?,?," and the
		// trailing comma is then removed.
		StringBuilder where = new StringBuilder();
		String[] args = new String[files.size()];
        where.append(MediaStore.Video.Media.DATA + " IN (");
        for (int i = 0; i < files.size(); i ++) {
        	where.append("?,");
        	args[i] = files.get(i);
        }
		if (where.charAt(where.length() - 1) == ',')
			where.deleteCharAt(where.length() - 1);
        where.append(")");
		VideoInfoManager manager = new VideoInfoManager(ctx, where.toString(), args, null);
		ArrayList<MediaInfo> temp = new ArrayList<MediaInfo>();
		while (manager.moveToNext()) {
			// The rapid-list setting picks the lighter makeRapidInfo entry for each row.
			if (Utils.isRapidVideoList(ctx)) {
				temp.add(manager.makeRapidInfo());
				continue;
			}
			temp.add(manager.makeMediaInfo());
		}

		// Puts the results back in playlist order by exact path match. Files that MediaStore
		// doesn't know are dropped, and a file listed twice adds the same MediaInfo object twice.
		for (String f : files) {
			for (MediaInfo info : temp) {
				if (info.path.equals(f)) {
					mMediaList.add(info);
					break;
				}
			}
		}

		manager.close();
	}

	private void fillAudio() {
		String orderBy;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		// The preference is parsed as an int, and Integer.parseInt throws on non-numeric text. 1
		// means newest first, 2 sorts by path, 3 sorts by album, track and title, and anything
		// else sorts by title key.
		switch (Integer.parseInt(pref.getString("pref_order_by_key", "0"))) {
		case 1:
			orderBy = "date_added DESC";
			break;
		case 2:
			orderBy = "_data ASC";
			break;
		case 3:
			orderBy = "album ASC, track ASC, title ASC";
			break;
			
		case 0:
		default:
			orderBy = MediaStore.Audio.Media.TITLE_KEY;
			break;
		}

		// The rapid list queries MediaStore directly and renders at once. Otherwise the tag cursor
		// is handed to the background fill task.
		if (pref.getBoolean("pref_rapid_list_key", false)) {
			Utils.QueryParam param = Utils.getMediaFolderParam(ctx);
			Cursor c = ctx.getContentResolver()
						.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
								MediaInfo.COLUMNS_RAPID_LIST, 
								"is_music=1 " + param.clause,
								param.args, 
								orderBy);
			
			if (c == null) {
				render();
				return;
			}
			
			while (c.moveToNext())
				mMediaList.add(MediaInfo.Factory.makeRapidAudio(ctx, c));
			
			c.close();
			render();

		}
		else {
			// The adapter opened here is closed by the task, in onPreExecute when the tag is null
			// and otherwise in onPostExecute.
			AudioTagManager.openAdapter(ctx);
			Utils.QueryParam param = Utils.getMediaFolderParam(ctx);
			AudioTagCursor tag = AudioTagManager.getTag(ctx, 
													"is_music=1 " + param.clause, 
													param.args, 
													orderBy);

			sFillTask = new AllSongsFillTask(tag);
			sFillTask.execute();

		}
	}

	private void fillVideo() {
		String orderby;
		
		// Video ordering has no case 3, so the value 3 falls through to title order.
		switch (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_order_by_key", "0"))) {
		case 1:
			orderby = "date_added DESC";
			break;
		case 2:
			orderby = MediaStore.MediaColumns.DATA + " ASC";
			break;
		case 0:
		default:
			orderby = MediaStore.MediaColumns.TITLE;
			break;
		}
		
		Utils.QueryParam param = Utils.getMediaFolderParam(ctx, false, new String[0]);
		VideoInfoManager manager = new VideoInfoManager(ctx, param.clause, param.args, orderby);
		
		// Entries from makeInherent come before any query rows.
		for (MediaInfo mi : manager.makeInherent())
			mMediaList.add(mi);
		
		while (manager.moveToNext()) {
			// Hidden rows are skipped in this mode only, not in recently added videos.
			if (manager.isHidden())
				continue;
			if (Utils.isRapidVideoList(ctx)) {
				mMediaList.add(manager.makeRapidInfo());
				continue;
			}
			mMediaList.add(manager.makeMediaInfo());
		}
		
		manager.close();
	}
	
	private void fillRecentlyAddedAudio() {
		String orderby = "date_added DESC";
		AudioTagManager.openAdapter(ctx);
		// The cutoff is the current time in seconds minus 1209600, which is 14 × 86400. At
		// 1,700,000,000 s it is 1,698,790,400. It fills the "date_added>?" placeholder, which
		// comes before param.clause.
		Utils.QueryParam param = Utils.getMediaFolderParam(ctx, 
													new String[]{String.valueOf(
															(Calendar.getInstance().getTimeInMillis() / 1000) - 1209600
																				)}/*14 days=1209600*/);
		AudioTagCursor tag = AudioTagManager.getTag(ctx, "is_music=1 AND date_added>?"
													+ param.clause,
												param.args, orderby);
		
		// A null tag cursor leaves the list empty. The adapter is closed on both paths.
		if (tag != null) {
			while (tag.moveToNext())
				mMediaList.add(tag.makeMediaInfo_noOpenExtraDB());
			tag.close();
			AudioTagManager.closeAdapter();
			return;
		}
		
		AudioTagManager.closeAdapter();
	}
	
	private void fillRecentlyAddedVideo() {
		String orderby = MediaStore.Video.Media.DATE_ADDED + " DESC";
		
		// Unlike fillVideo, there is no folder filter and no hidden-row check here.
		VideoInfoManager manager = new VideoInfoManager(ctx, MediaStore.Video.Media.DATE_ADDED + ">?", 
															new String[]{String.valueOf(
																(Calendar.getInstance().getTimeInMillis() / 1000) - 1209600
															)}/*14 days=1209600*/, orderby);
		
		while (manager.moveToNext()) {
			if (Utils.isRapidVideoList(ctx)) {
				mMediaList.add(manager.makeRapidInfo());
				continue;
			}
			mMediaList.add(manager.makeMediaInfo());
		}

		manager.close();
	}
	
	/**
	 * The queue is loaded by name once and then cached. Clearing first keeps repeated fills from
	 * adding duplicate rows.
	 */
	private void fillPlayQ() {
		if (mPlayQ == null)
			mPlayQ = PlayQ.loadForName(ctx, mListName);
		mMediaList.clear();
		fillPlayQSeperated();
	}

	/**
	 * Flattens the queue's groups of paths, resolves each path to a MediaInfo in batches of 500,
	 * and sorts each group on its own before appending it. The groups stay in queue order, while
	 * the items within a group are sorted.
	 */
	private void fillPlayQSeperated() {
		@SuppressWarnings("unchecked")
		ArrayList<ArrayList<String>> groupPaths = new ArrayList();
		if (mPlayQ != null)
			switch (mPlayQ.getMode()) {
			// Mode 0 holds video URIs. file: URIs become their paths, and every other URI keeps
			// its full string form.
			case 0:
				for (ArrayList<Uri> uris : mPlayQ.getSeperatedVQueueList()) {
					ArrayList<String> paths = new ArrayList<String>();
					for (Uri uri : uris) {
						if (uri.getScheme() != null) {
							if (uri.getScheme().equals("file"))
								paths.add(uri.getPath());
							else
								paths.add(uri.toString());
						}
						else
							paths.add(uri.toString());
					}
					groupPaths.add(paths);
				}
				break;
				
			case 1:
				groupPaths = mPlayQ.getSeperatedMQueueList();
				break;
				
			// Any other queue mode leaves groupPaths empty, so nothing is added.
			default:
				break;
			}
		else
			return;

		int i = 0;
		for (ArrayList<String> list : groupPaths)
			i += list.size();
		String[] filepaths = new String[i];
		
		// Records the running end index of each group. Group sizes 2, 0 and 3 give 2, 2 and 5,
		// which leaves [2,5]: the contains check drops the empty group's repeated 2, and i > 0
		// skips leading empty groups. When any paths exist, the last separator equals
		// filepaths.length, so every item ends up in a flushed group.
		ArrayList<Integer> item_seperators = new ArrayList<Integer>();
		i = 0;
		for (ArrayList<String> list : groupPaths) {
			for (String s : list) {
				filepaths[i] = s;
				i ++;
			}
			if (!item_seperators.contains(i)
					&& i > 0)
				item_seperators.add(i);
		}

		// Advanced once per path at the end of the inner loop, so its current row always matches
		// the path at index marker + k.
		MimeCursor mc = new MimeCursor(ctx, filepaths);
		AudioTagCursor ac;
		String mime;
		MediaInfo mi;
		
		ArrayList<MediaInfo> group = new ArrayList<MediaInfo>();
		// Works in batches of 500. For example, 1,234 paths give batches starting at 0, 500 and
		// 1000, with lengths 500, 500 and 234. With 500 paths or fewer, the whole array is used
		// directly.
		for (int marker = 0; marker < filepaths.length; marker += 500) {
			AudioTagManager.openAdapter(ctx);
			String[] subpaths = filepaths;
			if (filepaths.length > 500) {
				int length = 500;
				if (filepaths.length - marker > 500)
					length = 500;
				else
					length = filepaths.length - marker;
				
				subpaths = new String[length];
				System.arraycopy(filepaths, marker, subpaths, 0, length);
			}
			ac = AudioTagManager.getTag(ctx, subpaths);
			
			for (int k = 0; k < subpaths.length; k++) {
				String path = subpaths[k];
				File file = new File(path);
				// Streams get a non-audio entry with an empty mime type and skip the tag lookup.
				if (path.startsWith("http:", 0)
						|| path.startsWith("rtsp:", 0)) {
					mi = MediaInfo.makeNonAudioInfo_noOpenDB(ctx, path, "");
				}
				else {
					if (ac != null
							&& ac.moveToPath(path)) {
						mi = MediaInfo.makeAudioInfo(ctx, ac);
					}
					else {
						// With no tag row, the mime type comes from MimeCursor. If that is empty,
						// it is guessed from the file extension and the media scanner is notified.
						// A name with no dot keeps the empty mime type.
						mime = mc.getMime();
						if ("".equals(mime)) {
							MimeTypeMap map = MimeTypeMap.getSingleton();
							int idx = file.getName().lastIndexOf('.');
							if (idx >= 0) {
								String ext = file.getName().substring(idx + 1);
								mime = map.getMimeTypeFromExtension(ext);
								new MediaScannerNotifier(ctx, Utils.getPathWorkAround(ctx, file), mime);
							}
						}
						mi = MediaInfo.makeNonAudioInfo_noOpenDB(ctx, Utils.getPathWorkAround(ctx, file),mime);
					}
				}
				group.add(mi);
				// When the absolute position marker + k + 1 reaches the next separator, the
				// current group is complete, so it is sorted and appended. With [2,5], the first
				// flush comes after the second path.
				if (item_seperators.get(0) == marker + k + 1) {
					item_seperators.remove(0);
					Collections.sort(group);
					mMediaList.addAll(group);
					group = new ArrayList<MediaInfo>();
				}
				mc.moveToNext();
			}

			if (ac != null)
				ac.close();

		}
		mc.close();
		AudioTagManager.closeAdapter();
	}
	
	/**
	 * Builds one row per PlayQ item, not per file, and needs mPlayQ to be loaded first. Items that
	 * are themselves queues or playlists are skipped.
	 */
	public void fillPlayQItems() {
		mMediaList.clear();
		AudioTagManager.openAdapter(ctx);
		for (int i = 0; i < mPlayQ.size(); i ++) {
			PlayItem item = mPlayQ.getItem(i);
			String path, mime;
			// Integer.MAX_VALUE marks "no color". Only album, artist, composer and genre rows set
			// a color.
			int color = Integer.MAX_VALUE;
			boolean isLocalAudio = false;

			switch (item.getType()) {
			case PlayQ:
			case MusicPlayList:
			case Intimate:
				continue;
			case LocalAudio:
				try{
					path = item.getAudioPathList().get(0);
				}
				catch(IndexOutOfBoundsException e)
				{
					continue;
				}
				// Audio formats supported by the Andless plugin get an "andless/unknown" entry and
				// skip the tag read.
				if (AndlessInterface.isSupported(path)) {
					mime = "andless/unknown";
					break;
				}
				mime = "audio/unknown";
				isLocalAudio = true;
				break;

			case LocalVideo:
				try{
					path = item.getVideoUriList().get(0).getPath();
					mime = "video/unknown";
				}
				catch(IndexOutOfBoundsException e)
				{
					continue;
				}
				break;
			case RemoteAddress:
				mime = "stream/unknown";
				path = item.getAudioPathList().get(0);
				break;
			case Directory:
				mime = "playq/" + ctx.getString(R.string.directory);
				path = ((DirectoryItem)item).getDirPath();
				break;
			case Album:
				mime = "playq/" + ctx.getString(R.string.album);
				path = item.getTitle();	
				color = Color.rgb(190, 250, 160);
				break;
			case Artist:
				mime = "playq/" + ctx.getString(R.string.artist);
				path = item.getTitle();
				color = Color.rgb(160, 250, 190);
				break;
			case Composer:
				mime = "playq/" + ctx.getString(R.string.composer);
				path = item.getTitle();
				color = Color.rgb(190, 160, 250);
				break;
			case Genre:
				mime = "playq/" + ctx.getString(R.string.genre);
				path = item.getTitle();
				color = Color.rgb(250, 230, 160);
				break;
			case CueFile:
				mime = "playq/" + ctx.getString(R.string.cuefile);
				path = item.getAudioPathList().get(0);
				break;
			default:
				// An unlisted item type ends the method at once, so closeAdapter and render are
				// not reached.
				return;
			}
			
			MediaInfo mi;
			if (isLocalAudio) {
				final AudioTagCursor tag = AudioTagManager.getSingleTag_noOpenDB(ctx, path);
				mi = MediaInfo.makeAudioInfo(ctx, tag);
				tag.close();
			}
			else {
				mi = MediaInfo.makeNonAudioInfo_noOpenDB(ctx, path, mime);
			}
			if (color != Integer.MAX_VALUE) {
				mi.line1LColor = color;
				mi.line2LColor = color;
			}
			mMediaList.add(mi);
		}
		AudioTagManager.closeAdapter();
		
		render();
	}
	
	/**
	 * Shows one row per cue track. Each row's path holds the track's index among all tracks, which
	 * CueOnItemClickListener parses back.
	 */
	private void fillCue() {
		File f = new File(mCuePath);
		CueMQueue q = CueMQueue.load(ctx, f);
		mMediaList.clear();

		CueSheet sheet = q.getCueSheet();
		mListName = sheet.getTitle();
		for (FileData fd : sheet.getFileData()) {
			for (TrackData t : fd.getTrackData()) {
				MediaInfo m = new MediaInfo(ctx);
				m.path = String.valueOf(sheet.getAllTrackData().indexOf(t));
				m.line1L = t.getTitle();
				m.line2L = t.getPerformer();
				m.line3L = "Track " + t.getNumber() + " - " + fd.getFile();
				// Formats the track's first index position as MM'SS"FF with zero padding. 3
				// minutes, 7 seconds and 45 frames show as 03'07"45.
				Position p = t.getIndices().get(0).getPosition();
				String dispM = p.getMinutes() > 9 ? p.getMinutes() + "" : "0" + p.getMinutes();
				dispM += "'";
				String dispS = p.getSeconds() > 9 ? p.getSeconds() + "" : "0" + p.getSeconds();
				dispS += "\"";
				String dispF = p.getFrames() > 9 ? p.getFrames() + "" : "0" + p.getFrames();
				m.line1R = dispM + dispS + dispF;
				// The fixed text "cue_track" fills the second right-hand line.
				m.line2R = "cue_track";
				
				m.line1LColor = Color.rgb(180, 210, 255);
				mMediaList.add(m);
			}
		}
		
		render();
	}

	public PlayQ getPlayQ() { return mPlayQ; }
	
	@Override
	protected void setListListener() {
		switch (mMode) {
		case PLAYQ:
			mList.setOnItemClickListener(new PlayQOnItemClickListener());
			break;
		case CUE:
			mList.setOnItemClickListener(new CueOnItemClickListener());
			break;
		default:
			mList.setOnItemClickListener(new FreePlaylistOnItemClickListener());
		}
	}

	@Override
	public ArrayList<String> getMusicPathList() {
		ArrayList<String> ret = new ArrayList<String>();
		if (mMode == ALL_SONGS) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			String orderBy;
			switch (Integer.parseInt(pref.getString("pref_order_by_key", "0"))) {
			case 1:
				orderBy = "date_added DESC";
				break;
			case 2:
				orderBy = "_data ASC";
				break;
			case 3:
				orderBy = "album ASC, track ASC, title ASC";
				break;
				
			case 0:
			default:
				orderBy = MediaStore.Audio.Media.TITLE_KEY;
				break;
			}
			Utils.QueryParam param = Utils.getMediaFolderParam(ctx);
			Cursor c = ctx.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
												new String[]{"_data"}, 
												"is_music=1 " + param.clause, 
												param.args, 
												orderBy);
			while (c.moveToNext()) {
				ret.add(c.getString(0));
			}
			c.close();

			return ret;
		}
		else
			return super.getMusicPathList();
	}
	
	/**
	 * The adapter and the tag cursor are handed over from fillAudio, and onPostExecute closes
	 * both.
	 */
	class AllSongsFillTask extends AsyncTask<Void, Integer, Void> {

		private String mLastPath = "";
		private MediaInfo mLastMediaInfo = null;
		private AudioTagCursor mTag;

		public AllSongsFillTask(AudioTagCursor tag) {
			super();
			mTag = tag;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Cancelling before doInBackground means the background work is skipped and
			// onCancelled clears the working indicator.
			if (mTag == null) {
				this.cancel(false);
				AudioTagManager.closeAdapter();
				Utils.showToast(ctx, R.string.access_denied);
				return;
			}
			
			mLastPath = Resumer.getLastMusicPath("", ctx);
			// process first 500 items directly
			process(0, 500);
			render();
			if (mTag.getCount() > 500)
				mParent.setWorking(true, 0);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// The cursor carries on from where onPreExecute stopped, because process reads it only
			// with moveToNext.
			process(500, mTag.getCount());

			return null;
		}

		/**
		 * Counts cursor rows, not added entries, so start must equal the number of rows already
		 * consumed. Any exception is logged and stops the fill.
		 */
		private void process(int start, int end) {
			try {
				int threshold = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("pref_rating_threshold_key", 0);
				if (threshold > 0) {
					for (int marker = start; marker < end; marker += 500) {
						for (int k = marker; k < mTag.getCount() && k < marker + 500; k++) {
							mTag.moveToNext();
							int rating = mTag.getRating();
							// Unrated rows (rating 0) are kept. With a threshold of 3, ratings 1
							// and 2 are skipped, and 0, 3 and higher are kept.
							if (rating > 0 && rating < threshold)
								continue;
							mMediaList.add(MediaInfo.makeAudioInfo(ctx, mTag));
						}
						
						if (this.isCancelled())
							return;
						
						// No progress is published for the first block. marker is the number of
						// rows read before this block.
						if (marker > 0)
							this.publishProgress(marker);
						
					}
				}
				else {
					for (int marker = start; marker < end; marker += 500) {
						for (int k = marker; k < mTag.getCount() && k < marker + 500; k++) {
							mTag.moveToNext();
							mMediaList.add(MediaInfo.makeAudioInfo(ctx, mTag));
						}
						
						if (this.isCancelled())
							return;
						
						if (marker > 0)
							this.publishProgress(marker);
						
					}
				}
			} catch (Exception ex) {
				Log.e("Meridian", "", ex);
			}

		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			mParent.changeAdapterCursor(getCursor());
			// The percentage is marker × 100 / count, so 1000 of 4000 rows shows 25.
			mParent.setWorking(true, values[0] * 100 / mTag.getCount());
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			AudioTagManager.closeAdapter();
			mParent.setWorking(false, 0);
			// The loop doesn't break, so when paths repeat, the last matching entry's setSelection
			// call is the one that stays.
			for (MediaInfo mi : mMediaList) {
				if (mLastPath.equals(mi.path)) {
					mLastMediaInfo = mi;
					int index = mMediaList.indexOf(mLastMediaInfo);
					if (index >= 0)
						setSelection(index);
				}
			}
			
			mTag.close();
			AudioTagManager.closeAdapter();
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			mParent.setWorking(false, 0);
			super.onCancelled();
		}
		
	}
	
	class CueOnItemClickListener extends MeridianBrowser.SingleFilelistOnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			MatrixCursor item = (MatrixCursor) parent.getItemAtPosition(position);
			// The Path column holds the track index string written by fillCue.
			int index = Integer.parseInt(item.getString(item.getColumnIndexOrThrow("Path")));
			
			try {
				// When the current queue is missing or isn't a CueMQueue, the exception is logged
				// and the click does nothing.
				CueMQueue q = (CueMQueue) MQueue.getCurrentQueue();
				q.moveToIndex(index);
				mParent.onCueItemPicked(q.currentMediaPath(), q.currentTrackStartPosition());
			}
			catch (Exception ex) {
				Log.e("Meridian", "MQueue is not set correctly", ex);
			}
		}
		
	}
	
	class FreePlaylistOnItemClickListener extends MeridianBrowser.SingleFilelistOnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MatrixCursor item = (MatrixCursor) parent.getItemAtPosition(position);
			String path;
			File file;
			
			path = item.getString(item.getColumnIndexOrThrow("Path"));

			// The "*playlist*" path opens the index screen at the intimate section.
			// FLAG_ACTIVITY_NEW_TASK lets startActivity work when ctx is not an Activity.
			if ("*playlist*".equals(path)) {
				Intent intent = new Intent(ctx, IndexActivity.class);
				intent.putExtra(MeridianIndex.KEY, MeridianIndex.INTIMATE);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(intent);
				return;
			}

			file = new File(path);
			// Clicking the first row clears the stored last music path or last video path, chosen
			// by the file's mime type.
			if (position == 0) {
				if (Utils.isAudioDatabasableMime(MimeCursor.getSingleMime(ctx, Utils.getPathWorkAround(ctx, file))))
					Resumer.setLastMusic("", ctx);
				else
					Resumer.setLastVideo("", ctx);
			}
			
			if (file.isDirectory()) {
				doDirectorySelection(file, position);
			}
			else
				doFileSelection(file, position);
		}
		
	}
	
	class PlayQOnItemClickListener extends MeridianBrowser.SingleFilelistOnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			MatrixCursor item = (MatrixCursor) parent.getItemAtPosition(position);
			String path = item.getString(item.getColumnIndexOrThrow("Path"));
			
			// The queue is reloaded by name on every click rather than taken from mPlayQ.
			PlayQ queue = PlayQ.loadForName(ctx, mListName);
			mParent.onPlayQItemPicked(queue, path);
		}
		
	}
}
