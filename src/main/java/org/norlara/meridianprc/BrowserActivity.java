/*
 * Shows one media list, such as files, artists, albums, all songs, videos, playlists, a PlayQ
 * queue or a cue sheet, and sends the user's picks on to playback, playlists, queues, tag editing
 * or file operations. onCreate first rewrites the launching intent's extras so that initBrowser
 * can read a uniform "browser_type" and "playlist". initBrowser then picks the layout, builds
 * mBrowser, runs it and registers the context menu. The browser objects are built with this
 * activity as their callback, and the public hooks such as onFilePicked, setBrowserListAdapter and
 * setWorking serve that role. onCreateContextMenu records mSelectedPosition and mSelectedPath,
 * which the menu handlers, the dialogs and onActivityResult all read later. The static flags and
 * PlayQPicker's picking state, checked in onRestart and onResume, decide whether the list is
 * rebuilt, reloaded for one row or left as it is.
 */
package org.norlara.meridianprc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.taltalix.ro.intimate.IntimatePlaylist;
import org.taltalix.ro.taglib.AudioTagManager;
import org.taltalix.ro.taglib.MediaScannerNotifier;
import org.norlara.meridianprc.core.AllSongsMQueue;
import org.norlara.meridianprc.core.CueMQueue;
import org.norlara.meridianprc.core.FileListMQueue;
import org.norlara.meridianprc.core.MQueue;
import org.norlara.meridianprc.core.MusicController;
import org.norlara.meridianprc.core.RatingDialog;
import org.norlara.meridianprc.core.Resumer;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.core.browser.BrowserFactory;
import org.norlara.meridianprc.core.browser.FileBrowser;
import org.norlara.meridianprc.core.browser.FreeBrowser;
import org.norlara.meridianprc.core.browser.MeridianBrowser;
import org.norlara.meridianprc.core.browser.RapidFileBrowser;
import org.norlara.meridianprc.core.browser.VideoGalleryBrowser;
import org.norlara.meridianprc.core.index.PlaylistIndex;
import org.norlara.meridianprc.core.index.MeridianIndex;
import org.norlara.meridianprc.database.MConfig;
import org.norlara.meridianprc.database.MimeCursor;
import org.norlara.meridianprc.mediainfo.MediaInfo;
import org.norlara.meridianprc.mediainfo.MediaInfoAdapter;
import org.norlara.meridianprc.musicactv.StandardMusicPlayActivity;
import org.norlara.meridianprc.playq.PlayQ;
import org.norlara.meridianprc.playq.PlayQPicker;

/**
 * Implements the browser, rapid file list and rating dialog callbacks; the browsers and the
 * RatingDialog are handed this activity directly.
 */
public class BrowserActivity extends ListActivity implements MeridianBrowser.IBrowserCallback,
	RapidFileBrowser.RapidIFileListCallback, RatingDialog.IRatingDialog_Callback
{	
	/**
	 * Set from outside to force a full rebuild; rerenderBrowser rebuilds with initBrowser and then
	 * clears it.
	 */
	static public boolean sFlagRerender = false;
	/**
	 * Asks rerenderBrowser to reload only the row whose position onCreateContextMenu saved in
	 * MConfig; onRating sets it after writing a rating.
	 */
	static public boolean sFlagReload = false;
	
	/**
	 * Request codes for CreatePlaylistActivity; onActivityResult uses them to tell which kind of
	 * list was just created.
	 */
	private static final int NEW_PLAYLIST		= 4095;	
	private static final int NEW_INTIMATE		= 4096;
	private static final int NEW_PLAYQ			= 4097;
	
	/**
	 * Options menu item ids, handled in onOptionsItemSelected.
	 */
	private static final int MENU_STAR_THRESHOLD = 90;
	private static final int MENU_REFRESH		= 91;
	private static final int MENU_EDIT_PLAYLIST	= 92;
	private static final int MENU_BACK_TO_MAIN 	= 93;
	private static final int MENU_PLAYLIST		= 94;
	private static final int MENU_ADD_URL		= 95;
	private static final int MENU_PLAYQ_PICKER	= 96;
	
	/**
	 * Context menu item ids. They share one switch with the dynamic ids from PlayQ,
	 * IntimatePlaylist and PlaylistIndex, and Java rejects duplicate case labels, so a clash would
	 * not compile.
	 */
	private static final int CMENU_ADD_TO_PLAYLIST	= 1;
	private static final int CMENU_EDIT_TAG			= 2;
	private static final int CMENU_SET_RATING		= 3;
	private static final int CMENU_DELETE			= 4;
	private static final int CMENU_OPEN_RINGDROID	= 5;
	private static final int CMENU_ONESHOT_MUSIC	= 6;
	private static final int CMENU_ADD_TO_INTIMATE	= 7;
	private static final int CMENU_DELETE_FROM_PLAYLIST	= 8;
	private static final int CMENU_MOVE_UP				= 9;
	private static final int CMENU_MOVE_DOWN			= 10;
	private static final int CMENU_MOVE_TO_TOP			= 11;
	private static final int CMENU_MOVE_TO_BOTTOM		= 12;
	private static final int CMENU_RECUR_DIRECTORY		= 13;
	private static final int CMENU_HIDE_VIDEO			= 14;
	private static final int CMENU_ONESHOT_VIDEO_ID		= 18;
	private static final int CMENU_PLAY_AS_MUSIC		= 19;
	private static final int CMENU_SEND					= 20;
	private static final int CMENU_ADD_TO_PLAYQ			= 21;
	private static final int CMENU_RENAME				= 22;
	private static final int CMENU_REMOVE_FROM_PLAYQ	= 23;
	private static final int CMENU_INSERT_TO_CURRENT_MQUEUE	= 25;
	private static final int CMENU_DETAILED_INFO		= 26;
	
	/**
	 * Both ids build a RatingDialog; mDialog remembers which one was prepared so onRating knows
	 * what the chosen number means.
	 */
	private static final int DIALOG_ID_RATING				= 0;
	private static final int DIALOG_ID_RATING_THRESHOLD	= 1;

	/**
	 * Where hideVideo moves videos to. It is static and mutable, so once hideVideo switches it to
	 * the /mnt prefix it stays that way for the rest of the process.
	 */
	public static String HIDDEN_DIR = "/sdcard/HiddenVideo/";
	
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast mToast;
	
	// Place in the browser's list and path of the item the context menu was opened for
	private int 		mSelectedPosition = -1;
	/**
	 * Set by onCreateContextMenu and read later by the item handlers, the dialog buttons and
	 * onActivityResult, which all run after the menu has closed.
	 */
	private String		mSelectedPath = "";
	
	/**
	 * Replaced on every initBrowser call, so any reference to an older browser goes stale after a
	 * refresh.
	 */
	private MeridianBrowser mBrowser;
	/**
	 * The "browser_type" extra, read again on every initBrowser call; it decides the layout, the
	 * browser class and which menu items appear.
	 */
	private int				mType;
	/**
	 * Id of the dialog last prepared; onRating branches on it.
	 */
	private int				mDialog;
	/**
	 * Picking state as of the last rebuild; onResume compares it with PlayQPicker to spot a
	 * change.
	 */
	private boolean			mPickingPlayQ;
	/**
	 * Used only for inserting a file into the playing queue from the context menu.
	 */
	private MusicController	mMusicController;
	
	/**
	 * Case-insensitive substring match on line1L over the browser's full media list. An empty
	 * constraint matches every item. Each row keeps its place in the full list as its id.
	 */
	FilterQueryProvider mFilterQueryProvider = new FilterQueryProvider()
	{
		@Override
		public Cursor runQuery(CharSequence constraint)
		{
			// Starts from an empty cursor that has the adapter's columns, so the filtered rows fit
			// the same SimpleCursorAdapter.
			MatrixCursor ret = MediaInfoAdapter.getCursor(new ArrayList<MediaInfo>());
			List<MediaInfo> all = mBrowser.getMediaList();
			for (int k = 0; k < all.size(); k++)
			{
				// With constraint "be", a line1L of "Beat It" matches, and so does "maybe",
				// because both sides are lowercased before the contains test.
				if (all.get(k).line1L.toLowerCase()
					.contains(constraint.toString().toLowerCase()))
				{
					// Passing k keeps the row id equal to the index in the full list, which
					// onCreateContextMenu relies on to map a filtered row back to mBrowser.
					ret.addRow(all.get(k).getRow(k));
				}
			}
			return ret;
		}
	};
	

    /**
     * Normalizes the launch intent for the two outside entry types, then builds the list;
     * initBrowser reads only the extras set here or by the caller.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mMusicController = new MusicController(getApplicationContext());
        
        Intent i = getIntent();
        
        // For Android playlists:
        if ("vnd.android.cursor.dir/playlist".equals(i.getType()))
        {
        	i.putExtra("browser_type", MeridianBrowser.ANDROID_MUSIC_PLAYLIST);
        	i.putExtra("playlist", i.getStringExtra("playlist"));
        }
        
        // For PlayQ:
        else if ("org.norlara.meridianprc/playq".equals(i.getType()))
        {
        	// Type 10 builds the PlayQ browser with the playq layout. The name gets the prefix the
        	// PlayQ index gives it, which Edit and Picker cut off again.
        	i.putExtra("browser_type", MeridianBrowser.PLAYQ);
        	String prefix = getString(R.string.playq) + ": ";
        	// A queue opened by file URI takes its name from the last path segment. With no data
        	// URI, getPathSegments throws NullPointerException and the catch takes the name from
        	// the "playq" extra instead.
        	try
        	{
	        	List<String> paths = i.getData().getPathSegments();
	        	String filename = paths.get(paths.size() - 1);
	        	// Drops the last four characters, the queue file's extension, so a data path
	        	// ending in "Road.mpq" gives the queue name "PlayQ: Road".
	        	filename = filename.substring(0, filename.length() - 4);
	        	i.putExtra("playlist", prefix + filename);
        	}
        	catch (NullPointerException e)
        	{
        		// Same prefix as the URI branch, so both routes give a name of the form "<playq>:
        		// name".
        		i.putExtra("playlist", prefix + i.getStringExtra("playq"));
        	}
        }
        
        initBrowser();
    }

    
    /**
     * Coming back to a stopped activity: apply any pending rerender or reload first, then rebuild
     * if there is no browser yet or it has not finished rendering.
     */
    public void onRestart()
    {
    	super.onRestart();
    	if (MConfig.isDebugFor(5))
    		Log.d("Meridian", "onRestart()");
    	rerenderBrowser();
    	if (mBrowser == null || !mBrowser.isRendered())
    		initBrowser();
    }

    
    /**
     * A change in PlayQ picking mode needs a full rebuild, because taps, the context menu and the
     * options menu all behave differently while picking.
     */
    public void onResume()
    {
        super.onResume();
        if (MConfig.isDebugFor(5))
            Log.d("Meridian", "BrowserAct onResume()");
        
        // True exactly when the current picking state differs from the one recorded at the last
        // rebuild, whichever way it changed.
        if ((PlayQPicker.isPicking() && !mPickingPlayQ)
        	|| (!PlayQPicker.isPicking() && mPickingPlayQ))
        {
        	mPickingPlayQ = PlayQPicker.isPicking();
        	this.initBrowser();
        }
        else
        {
        	// With no change in picking mode, handle the static flags and rebuild only if the
        	// browser is not rendered or a rerender is still pending.
        	this.rerenderBrowser();
	        if (!mBrowser.isRendered() || sFlagRerender)
	        initBrowser();
        }
        
    }
		
	
	/**
	 * Drops the adapter before the activity is torn down, so the list stops holding it and its
	 * cursor.
	 */
	protected void onDestroy()
	{
		this.setListAdapter(null);
		super.onDestroy();
	}
	
	
    /**
     * sFlagRerender takes priority over sFlagReload, and when neither is set nothing happens. A
     * reload reads the position saved under "BrowserActivity.mSelectedPosition" (default "0") and
     * refreshes that one row. sFlagReload is cleared only after a successful reload, so after a
     * parse or null failure the next resume tries again.
     */
    private void rerenderBrowser()
    {
    	if (sFlagRerender)
        {
    		this.initBrowser();
    		sFlagRerender = false;
    	}
    	else if (sFlagReload)
    	{
    		// The rapid browser is rebuilt in full instead of having a single row reloaded.
    		if (isRapid())
    		{
    			this.initBrowser();
    		}
    		else
    		{
	    		try
				{
					mBrowser.reloadSingle(Integer.parseInt(MConfig.get(this, "BrowserActivity.mSelectedPosition", "0")));
					sFlagReload = false;
				}
	    		catch (NullPointerException e)
				{
	    			Log.e("MeridianBrowser", "NullPointer", e);
				}
	    		catch (NumberFormatException e)
	    		{
	    			Log.e("MeridianBrowser", "NumberFormat", e);
	    		}
    		}
    	}
    }
    
    
    /**
     * Builds everything from the intent: the content view (the playq layout for PlayQ, browser
     * otherwise), the header, the browser for mType, its first run, the context menu registration
     * and the now-playing selection. It is called again for every refresh, delete, rename and
     * picking change, and each call sets a new content view, so the views are looked up afresh
     * every time.
     */
    private void initBrowser()
    {	
    	Intent i = getIntent();
    	Bundle extras = i.getExtras();
        
        mType = extras.getInt("browser_type");
        if (mType == MeridianBrowser.PLAYQ)
        	setContentView(R.layout.playq);
        else
        	setContentView(R.layout.browser);
  
        
        // label_listname is used below without a null check, so both layouts must contain it;
        // label_back is null-checked on the non-file path.
        final TextView listnamelabel = (TextView) findViewById(R.id.label_listname);
        final ImageView backlabel = (ImageView) findViewById(R.id.label_back);
        // In the file browser, tapping the list name or the arrow goes up to the parent directory.
        if (mType == MeridianBrowser.FILE_BROWSER) // FileIndex
        {
        	View.OnClickListener goParent = new View.OnClickListener()
        	{
				@Override
				public void onClick(View v)
				{
					((FileBrowser) mBrowser).backToParent();
				}
        	};
        	
        	// Tints both labels while a finger is down and restores the background on release. It
        	// returns false so the touch is not consumed and the click listener still fires.
        	View.OnTouchListener touchLis = new View.OnTouchListener()
        	{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						listnamelabel.setBackgroundColor(Color.rgb(170, 170, 40));
						backlabel.setBackgroundColor(Color.rgb(170, 170, 40));
					}
					else if (event.getAction() == MotionEvent.ACTION_UP)
					{
						listnamelabel.setBackgroundResource(R.drawable.text_background);
						backlabel.setBackgroundResource(R.drawable.text_background);
					}
					return false;
				}
        	};

        	listnamelabel.setOnClickListener(goParent);
        	backlabel.setOnClickListener(goParent);
        	
        	listnamelabel.setOnTouchListener(touchLis);
        	backlabel.setOnTouchListener(touchLis);
        	
        	backlabel.setImageResource(android.R.drawable.arrow_up_float);
        }
        else
        	if (backlabel != null)
        		backlabel.setVisibility(View.GONE);
        
        
        HashMap<String, String> param = new HashMap<String,String>();
        param.put("mType", String.valueOf(mType));
        
        // Hidden by default; only the file browser shows it, and setDirBar writes the list name
        // only while it is visible.
        listnamelabel.setVisibility(View.GONE);
        
        switch (mType)
        {
        	case MeridianBrowser.FILE_BROWSER:
        	{
        		// The rapid file browser is given the application context, while the regular
        		// FileBrowser gets this activity.
        		if (isRapid())
        			mBrowser = new RapidFileBrowser(getApplicationContext(), this, getListView());
        		else
        			mBrowser = new FileBrowser(this, this, getListView());
        		listnamelabel.setVisibility(View.VISIBLE);
        		break;
        	}
            case MeridianBrowser.INDEX_ARTIST:
            case MeridianBrowser.INDEX_ALBUM:
            case MeridianBrowser.INDEX_COMPOSER:
            case MeridianBrowser.INDEX_GENRE:
            	// When "extra_index" is present, it and "extra_fetch" go to the factory as the
            	// selection and its argument; otherwise both are passed as null.
            	if (i.hasExtra("extra_index"))
            	{
            		String selection = i.getStringExtra("extra_index");
                	String selectionArg = i.getStringExtra("extra_fetch");
            		mBrowser = BrowserFactory.makeMusicBrowser(getApplicationContext(), this,
        	                getListView(), mType, getIntent().getExtras().getString("key_fetch"),
        	                selection, selectionArg);
            	}
            	// Normal condition
            	else
            		mBrowser = BrowserFactory.makeMusicBrowser(getApplicationContext(), this,
            			getListView(), mType, getIntent().getExtras().getString("key_fetch"),
            			null, null);
                break;
            // The "playlist" extra must hold the playlist id as a decimal string, because it is
            // parsed with Integer.parseInt.
            case MeridianBrowser.ANDROID_MUSIC_PLAYLIST:
            	mBrowser = BrowserFactory.makeAndroidPlaylistBrowser(getApplicationContext(),
                        this, getListView(), Integer.parseInt(getIntent().getExtras().getString("playlist")));
            	break;
            case MeridianBrowser.LIST_VIDEO:
            	// The gallery view is used only when the preference is on (default true), the
            	// platform is at least Eclair, and the rapid video list is off; otherwise a plain
            	// list of all videos is shown.
            	if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
        			getBoolean("pref_video_gallery_key", true)
        			&& Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR
        			&& !Utils.isRapidVideoList(getApplicationContext()))
            		mBrowser = BrowserFactory.makeVideoGalleryBrowser(getApplicationContext(),
            				this, getListView());
            	else
            		mBrowser = FreeBrowser.ALL_VIDEOS(getApplicationContext(),
            				this, getListView(), getString(R.string.all_videos));
            	break;
            case MeridianBrowser.LIST_MUSIC:
            mBrowser = BrowserFactory.makeAllSongsBrowser(getApplicationContext(),
                    this, getListView());
            	break;
            case MeridianBrowser.RECENTLY_ADDED_MUSIC:
            mBrowser = BrowserFactory.makeRecentlyAddedMusicBrowser(getApplicationContext(),
            	this, getListView(), getString(R.string.recently_added));
            	break;

            case MeridianBrowser.RECENTLY_ADDED_VIDEO:
            	mBrowser = new FreeBrowser(FreeBrowser.RECENTLY_ADDED_VIDEOS,
        			getApplicationContext(), this, getListView(), getString(R.string.recently_added));
            	break;
            case MeridianBrowser.INTIMATE:
            	mBrowser = new FreeBrowser(getApplicationContext(), this,
            		getListView(), getIntent().getExtras().getString("playlist"),
            		FreeBrowser.INTIMATE);
            	break;
            case MeridianBrowser.PLAYQ:
            	mBrowser = BrowserFactory.makePlayQBrowser(getApplicationContext(),
            		this, getListView(), getIntent().getExtras().getString("playlist"));
            	break;
            // Cue and audiobook browsers read the file path from the intent's data URI, as set by
            // onFilePicked when it opens a .cue file.
            case MeridianBrowser.CUE:
            	mBrowser = BrowserFactory.makeCueBrowser(this, this, getListView(), getIntent().getData().getPath());
            	break;
            case MeridianBrowser.AUDIOBOOK:
            	mBrowser = BrowserFactory.makeAudioBookBrowser(this, this, getListView(), getIntent().getData().getPath());
            	break;
            // An unknown type returns early: no browser is built, the old mBrowser is kept, and no
            // adapter is set.
            default:
              return;
        }
        
        // Filter when typing
        this.getListView().setTextFilterEnabled(true);
        
        // A NullPointerException while the browser runs is reported in the title as an unreachable
        // SD card, and the rest of setup still goes on.
        try
        {
        	mBrowser.exec();
        }
        catch (NullPointerException ex)
        {
        	setTitle("Can't access SD card.");
        	Log.e("MeridianBrowser", "NullPointer", ex);
        }
    	// Extra for PlayQueue
        if (mType == MeridianBrowser.PLAYQ)
        {
        	String type;
    		if (((FreeBrowser) mBrowser).getPlayQ().getMode() == PlayQ.MODE_VIDEO)
    			type = getString(R.string.video);
    		else
    			type = getString(R.string.audio);
    		((TextView) findViewById(R.id.queuetype)).setText(type);
        }
        
        
        // The context menu is registered for every list except the rapid file browser.
        if (!Utils.isRapid(getApplicationContext()) || mType != MeridianBrowser.FILE_BROWSER)
        	this.registerForContextMenu(this.getListView());
        
        selectNowPlaying();
    }
    
    
    /**
     * Scrolls the list to the track that is now playing. It does this only when a queue is ready
     * and music is actually playing, and only for file-list, all-songs and cue queues. The first
     * list entry whose path equals the playing path exactly is selected; with no match the
     * selection is left as it was.
     */
    private void selectNowPlaying()
    {
    	if (!MQueue.isReady())
    		return;
    	AudioManager manager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
		if (!manager.isMusicActive())
    		return;
    
    	String path;
    	MQueue q = MQueue.getCurrentQueue();
    	// An AllSongsMQueue is read through the FileListMQueue cast, so both kinds take their path
    	// from getCurrentPath.
    	if (q instanceof FileListMQueue || q instanceof AllSongsMQueue)
    		path = ((FileListMQueue)q).getCurrentPath();
    	else if (q instanceof CueMQueue)
    		path = ((CueMQueue)q).currentMediaPath();
    	else
    		return;
    	if (path == null)
    		return;
    	
    	List<MediaInfo> items = mBrowser.getMediaList();
    	for(int i = 0; i < items.size(); i++)
    	{
    		if (path.equals(items.get(i).path))
    		{
    			this.getListView().setSelection(i);
    			return;
    		}
    	}
    }
    /**
     * Looks up the audio store _ID of the selected file and adds that one id to the given Android
     * playlist. If the store has no row for the path, nothing is added. The path comes from
     * mSelectedPosition, the index into the browser's full list.
     */
    private void addToPlayList(int playlist_id)
    {
    	Cursor cursor = getContentResolver().query
    	(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID},
    			MediaStore.Audio.Media.DATA + "=?", new String[]{mBrowser.getFilePathAt(mSelectedPosition)}, null);
    	if (cursor.moveToFirst())
		{
    		PlaylistIndex.addToPlaylist(this.getApplicationContext(),
    			new int[] { cursor.getInt(0) } , playlist_id);
		}
    	cursor.close();
    }
    
    /**
     * Handles a tap on a list entry. While picking, the tap toggles the file's membership in the
     * queue being edited. Otherwise the file is played or opened according to the browser type and
     * its MIME type.
     */
    public void onFilePicked(File f, int position)
    {
    	if (PlayQPicker.isPicking())
    	{
    		String path = Utils.getPathWorkAround(getApplicationContext(), f);
    		int index = PlayQPicker.indexOf(path);
    		PlayQ queue = PlayQPicker.getPlayQ();
    		// A path not yet in the queue is added with no toast; a path already in it is removed
    		// by its index. Either way the rows are redrawn.
    		if (index < 0)
    		{
    			addToPlayQ(queue, path, false);
    			getListView().invalidateViews();
    		}
    		else
    		{
    			queue.removeItem(index);
    			getListView().invalidateViews();
    		}
    	}
    	else if (mType == MeridianBrowser.LIST_VIDEO)
    	{
    		VideoPlayActivity.VQueueManager.set(getApplicationContext(), mBrowser.getListName(), mBrowser.getUriList());
    		VideoPlayActivity.launch
    		(getApplicationContext(), Uri.fromFile(f));
    	}
		else if (mType == MeridianBrowser.LIST_MUSIC)
    	{
			AllSongsMQueue.load(getApplicationContext());
			StandardMusicPlayActivity.launch(getApplicationContext(),
				Utils.getPathWorkAround(getApplicationContext(), f));
    	}
    	else
    	{
    		
    		// The MIME type comes from MimeCursor first. An empty result falls back to the file
    		// extension, so "clip.mp4" is looked up as "mp4". A media type found this way also
    		// triggers a scan so the media store learns the file. A name with no dot keeps the
    		// empty type.
    		String mime = MimeCursor.getSingleMime(getApplicationContext(),
    				Utils.getPathWorkAround(getApplicationContext(), f));
    		if ("".equals(mime))
    		{
    			MimeTypeMap map = MimeTypeMap.getSingleton();
    			int idx = f.getName().lastIndexOf('.');
    			if (idx >= 0)
    			{
	    			String ext = f.getName().substring(idx + 1);
	    			mime = map.getMimeTypeFromExtension(ext);
	    			if (Utils.isAudioDatabasableMime(mime)
	    				|| Utils.isVideoMime(mime) || Utils.isImageMime(mime))
	    			new MediaScannerNotifier(getApplicationContext(),
	    					Utils.getPathWorkAround(getApplicationContext(), f), mime);
    			}
    		}

	    	if (Utils.isCueMime(mime))
	    	{
	    		// Path of a cue track is "<cue file path>/<track index>"
	    		String path = f.getPath();
	    		int last_slash = path.lastIndexOf('/');
	    		// For "/sdcard/show.cue/3", last_slash points before "3", so the index is 3 and
	    		// the cue file is "/sdcard/show.cue". Any failure while parsing or loading is
	    		// logged and nothing plays.
	    		int index = Integer.parseInt(path.substring(last_slash + 1));
	    		String real_path = path.substring(0, last_slash);
	    		try
	    		{
		    		CueMQueue q = CueMQueue.load(
		    				getApplicationContext(), new File(real_path));
					q.moveToIndex(index);
					onCueItemPicked(q.currentMediaPath(), q.currentTrackStartPosition());
	    		}
	    		catch (Exception ex)
	    		{
	    			Log.e("Meridian", "MQueue is not set correctly", ex);
	    		}
	    	}
			else if (Utils.isAudioDatabasableMime(mime) || Utils.isAndlessMime(mime))
			{
				FileListMQueue.load(getApplicationContext(),
					mBrowser.getListName(),
					mBrowser.getMusicPathList());
				StandardMusicPlayActivity.launch(getApplicationContext(),
					Utils.getPathWorkAround(getApplicationContext(), f));
			}
			else if (Utils.isVideoMime(mime))
			{
				// Inside an intimate playlist the video queue is the playlist itself; elsewhere it
				// is the browser's video URIs, named after the file's folder.
				if (mType == MeridianBrowser.INTIMATE)
					VideoPlayActivity.VQueueManager.set(getApplicationContext(), mBrowser.getListName(), mBrowser.getUriList());
				else
				{
					File dir = f.getParentFile();
					VideoPlayActivity.VQueueManager.set(getApplicationContext(), dir.getName(), mBrowser.getVideoUriList());
				}
				VideoPlayActivity.launch(getApplicationContext(), Uri.fromFile(f));
			}
			else if (f.getName().endsWith(".cue") || f.getName().endsWith(".CUE"))
			{
				Intent i = new Intent(this, BrowserActivity.class);
				i.putExtra("browser_type", MeridianBrowser.CUE);
				i.setData(Uri.fromFile(f));
				startActivity(i);
			}
			else
			{
	    		// Anything else goes to any app that can view the URI and type; when none exists,
	    		// ACTION_VIEW throws and a toast is shown instead.
	    		Intent i = new Intent();
	        	i.setAction(android.content.Intent.ACTION_VIEW);
	        	i.setDataAndType(Uri.fromFile(f), mime);
	        	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	
	        	try
	        	{
					startActivity(i);
				}
	        	catch (ActivityNotFoundException e)
				{
	        		Utils.showToast(this, R.string.no_app);
				}
			}
    	}
    }
    
    
    /**
     * Plays a queue entry according to the queue's mode; a mode other than video or audio does
     * nothing. In video mode, paths starting with "http:" or "rtsp:" are parsed as URLs and
     * everything else is treated as a local file.
     */
    public void onPlayQItemPicked(PlayQ queue, String path)
    {
    	switch (queue.getMode())
    	{
	    	case PlayQ.MODE_VIDEO: // video
	    	{
				VideoPlayActivity.VQueueManager.set(getApplicationContext(), mBrowser.getListName(), mBrowser.getUriList());
				if (path.startsWith("http:") || path.startsWith("rtsp:"))
					VideoPlayActivity.launch(getApplicationContext(), Uri.parse(path));
				else
					VideoPlayActivity.launch(getApplicationContext(), Uri.fromFile(new File(path)));
				break;
	    	}
	    	case PlayQ.MODE_AUDIO: // audio
	    	{
				// Audio mode loads getPathList, every path in the list, rather than the music-only
				// list used in onFilePicked.
				FileListMQueue.load(getApplicationContext(),
					mBrowser.getListName(),
					mBrowser.getPathList());
			    StandardMusicPlayActivity.launch(getApplicationContext(), path);
				break;
	    	}
    	}
	}

	
	/**
	 * seekTo is passed to the player unchanged; onFilePicked passes the cue track's start
	 * position.
	 */
	public void onCueItemPicked(String mediaPath, long seekTo)
	{
    	StandardMusicPlayActivity.launchAt(
			getApplicationContext(), mediaPath, seekTo);
	}
    
    
    /**
     * Only the non-rapid adapter gets mFilterQueryProvider, so text filtering goes through line1L
     * matching there.
     */
    public void setBrowserListAdapter()
    {
        SimpleCursorAdapter ada = mBrowser.getAdapter();
        if (!isRapid())
            ada.setFilterQueryProvider(mFilterQueryProvider);
        this.setListAdapter(ada);	
        setDirBar();
    }
    
    /**
     * Swaps the cursor under the current list adapter. With no adapter set, the
     * NullPointerException is swallowed and nothing changes.
     */
    public void changeAdapterCursor(Cursor newCursor)
    {
    	try
    	{
    		((MediaInfoAdapter) this.getListAdapter()).changeCursor(newCursor);
    	}
    	catch (NullPointerException e){}
    }
    
    
    /**
     * The rapid list shows plain strings, which is why onCreateContextMenu reads its header title
     * as a String instead of a cursor row.
     */
    public void setRapidBrowserListAdapter()
    {
    	List<String> list = ((RapidFileBrowser) mBrowser).getDisplayList();
        ArrayAdapter<String> ada = new ArrayAdapter<String>(
        		this, R.layout.listitem_simplerow, list);
        this.setListAdapter(ada);
        setDirBar();
    }
    
    /**
     * The window title is set only when the activity stands alone; when hosted in a parent, the
     * parent owns the title.
     */
    private void setDirBar()
    {
    	if (this.getParent() == null)
    		setTitle(Utils.preAppName(getResources(), mBrowser.getListName()));
    	TextView browse = (TextView) this.findViewById(R.id.label_listname);
    	if (browse.getVisibility() == View.VISIBLE)
    		((TextView) this.findViewById(R.id.label_listname))
    			.setText(mBrowser.getListName());
    }
    
    /**
     * Plays every audio file found under the selected directory in depth-first order. For a folder
     * holding sub "A" with "x.mp3", plus "b.txt" and "c.mp3", the scan gives A/x.mp3, b.txt,
     * c.mp3; the filter keeps x.mp3 and c.mp3, and playback starts at x.mp3. The directory is then
     * remembered as the last one browsed. An empty scan or a scan with no audio shows the same
     * toast.
     */
    private void recurPlayDir()
    {
    	ArrayList<String> list = recur_scan(new File(mSelectedPath));
    	if (list.size() != 0)
    	{
    		String[] emptyArray = {};
    		String[] paths = list.toArray(emptyArray);
    		// One MIME type is read per path, with the cursor advanced in step, so the n-th row is
    		// taken as the type of the n-th path.
    		MimeCursor c = new MimeCursor(getApplicationContext(), paths);
    		list.clear();
    		for (String s : paths)
    		{
    			String mime = c.getMime();
    			if (Utils.isAudioDatabasableMime(mime))
    				list.add(s);
    			c.moveToNext();
    		}
    		c.close();
    		if (list.size() != 0)
	    	{
		    	FileListMQueue.load(getApplicationContext(), mSelectedPath,
		    			list);
		    	StandardMusicPlayActivity.launch(getApplicationContext(), list.get(0));
		    	Resumer.setLastDirBrowsed(mSelectedPath, getApplicationContext());
	    	}
	    	else
    			Utils.showToast(getApplicationContext(), R.string.no_music_in_dir);
    	}
    	else
    		Utils.showToast(getApplicationContext(), R.string.no_music_in_dir);
    }
    
    
    /**
     * Returns the file paths under dir, visiting sorted subdirectories first and then the sorted
     * files at that level. Sorting uses String.compareTo, which is case-sensitive, so "Z.mp3"
     * comes before "a.mp3". When listFiles returns null, as for a directory that cannot be read,
     * the result is empty. Entries that are neither file nor directory are skipped.
     */
    private ArrayList<String> recur_scan(File dir)
    {
    	ArrayList<String> ret = new ArrayList<String>();
    	File[] filelist = dir.listFiles();

    	if (filelist != null)
    	{
	    	ArrayList<File> dirs = new ArrayList<File>();
	    	ArrayList<File> files = new ArrayList<File>();
	    	
	    	for(File file : filelist)
	    	{
	    		if (file.isDirectory())
	    			dirs.add(file);
	    		else if (file.isFile())
	    			files.add(file);
	    	}
	    	
	    	Comparator<File> comp = new Comparator<File>()
	    	{
				@Override
				public int compare(File o1, File o2)
				{
					return o1.getName().compareTo(o2.getName());
				}
	    	};
	    	
	    	Collections.sort(dirs, comp);
	    	Collections.sort(files, comp);
	    	
	    	for(File file : dirs)
	    	{
	    		ret.addAll(recur_scan(file));
	    	}
	       	
	    	for(File file : files)
	    	{
	    		ret.add(Utils.getPathWorkAround(getApplicationContext(),file));
	    	}
    	}
    	
    	return ret;
    }
    
    
    /**
     * Hides the selected video. For example, "/sdcard/DCIM/a.mp4" is moved to
     * "<HIDDEN_DIR>a.mp4.mhv". Then the store row for the old path is deleted, the new path is
     * scanned, and the list is rebuilt without the file. The target directory is created first if
     * it is missing.
     */
    private void hideVideo()
    {
    	if (Utils.isPrefixMNT(getApplicationContext()))
    		HIDDEN_DIR = "/mnt/sdcard/HiddenVideo/";
    	File dir = new File(HIDDEN_DIR);
    	if (!dir.exists())
    		dir.mkdirs();
    	File f = new File(mSelectedPath);
    	File dest = new File(HIDDEN_DIR + f.getName() + ".mhv");
    	f.renameTo(dest);
    	Utils.showToast(getApplicationContext(), R.string.hide_notify);
    	getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
    		MediaStore.Video.Media.DATA + "=?",
    		new String[]{Utils.getPathWorkAround(getApplicationContext(), f)});
    	new MediaScannerNotifier(getApplicationContext(),
    		Utils.getPathWorkAround(getApplicationContext(), dest),
    		"vnd.android.cursor.dir/video");
    	initBrowser();
    }
    
    
    private boolean isRapid()
    {
    	return Utils.isRapid(this);
    }

    
    // onContextMenu
    public void onCreateContextMenu(ContextMenu menu, View view,
        ContextMenu.ContextMenuInfo menuInfoIn) 
    {
    	// Builds the item menu and captures what it applies to. mSelectedPosition starts as the
    	// adapter position and, for cursor lists other than the gallery, becomes the row id, the
    	// index in the browser's full list. The rapid file browser is handled separately because
    	// its rows are strings. A browser of the wrong kind for the current rapid setting gives an
    	// empty menu.
    	mSelectedPosition = ((AdapterView.AdapterContextMenuInfo) menuInfoIn).position;
    	
    	
		// For RapidFileBrowser
		if (isRapid() && mType == MeridianBrowser.FILE_BROWSER) 
		{
			if (!mBrowser.getClass().equals(RapidFileBrowser.class))
			{
				return;
			}
			
			mSelectedPath = ((RapidFileBrowser)mBrowser)
					.getFilePathAt(mSelectedPosition);
		}
		else 
		{
			if (mBrowser.getClass().equals(RapidFileBrowser.class))
				return;
			else
			{
				// The item at the position is the adapter's cursor moved to that row, so its
				// "Path" column is the selected file.
				MatrixCursor item = (MatrixCursor) ((ListView) view)
					.getItemAtPosition(mSelectedPosition);
				mSelectedPath = item.getString(item
					.getColumnIndexOrThrow("Path"));				
				// A MediaInfo row's id is its place in the browser's list, also when the list
				// is filtered; gallery row ids are store ids.
				if (!(mBrowser instanceof VideoGalleryBrowser))
					mSelectedPosition = (int) ((AdapterView.AdapterContextMenuInfo) menuInfoIn).id;
			}
		}
		
		// Not for cue files or the cue browser
		if (!mSelectedPath.endsWith(".cue") && mType != MeridianBrowser.CUE)
		{
			// While picking, offer only the toggle that fits the file's current membership;
			// otherwise offer a submenu of queues filled by PlayQ.
			if (PlayQPicker.isPicking())
			{
				if (PlayQPicker.indexOf(mSelectedPath) >= 0)
				{
					menu.add(0, CMENU_REMOVE_FROM_PLAYQ, 2, R.string.remove_from_playq);
				}
				else
				{
					menu.add(0, CMENU_ADD_TO_PLAYQ, 2, R.string.cmenu_add_to_playq);
				}
			}
			else
			{
				SubMenu sub = menu.addSubMenu(0, CMENU_ADD_TO_PLAYQ, 2,
					R.string.cmenu_add_to_playq);
				PlayQ.makeSubMenu(getApplicationContext(), sub);
			}
		}
		
		
		// A directory gets the recursive-play entry; files get the type-specific items below.
		if (new File(mSelectedPath).isDirectory())
			menu.add(0, CMENU_RECUR_DIRECTORY, 1, R.string.recur_directory);
		else
		{
			// Saved so that rerenderBrowser can later reload just this row after a rating is set.
			MConfig.update(this, "BrowserActivity.mSelectedPosition", String.valueOf(mSelectedPosition));
			String mime = MimeCursor
			.getSingleMime(getApplicationContext(), mSelectedPath);
			if (Utils.isAudioDatabasableMime(mime))
			{
				  // Dynamic Menu for Android Standard PlayLists
				SubMenu sub = menu.addSubMenu(0,
					CMENU_ADD_TO_PLAYLIST, 3, R.string.cmenu_addtoplaylist);
				// The playlist submenu is filled only when the file has a row in the audio store,
				// because addToPlayList needs that row's _ID; otherwise it stays empty.
				Cursor c = getContentResolver().query
				(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID},
					MediaStore.Audio.Media.DATA + "=?", new String[]{mSelectedPath}, null);
				if (c.getCount() > 0)
					PlaylistIndex.makePlaylistMenu(
						getApplicationContext(), sub);
				c.close();
				
				if (Utils.isSupportID3(mSelectedPath))
				{
					menu.add(0, CMENU_EDIT_TAG, 3, R.string.cmenu_edit_id3_tag);
					menu.add(0, CMENU_OPEN_RINGDROID, 3, R.string.cmenu_ringdroid);
				}
				
				// Order values group the entries: intimate reorder items (0), recursive play (1),
				// PlayQ (2), playlists and tag tools (3), playback (5) and file operations (9),
				// since a menu sorts its items by order.
				menu.add(0, CMENU_SET_RATING, 5, R.string.set_rating);
				menu.add(0, CMENU_ONESHOT_MUSIC, 5, R.string.play_oneshot);
				menu.add(0, CMENU_INSERT_TO_CURRENT_MQUEUE, 5, R.string.insert_to_current);
			}
	
			else if (Utils.isVideoMime(mime))
			{
				SubMenu sub = menu.addSubMenu(0, CMENU_ADD_TO_INTIMATE, 3,
					R.string.cmenu_addtoplaylist);
	    		IntimatePlaylist.makePlaylistMenu(getApplicationContext(), sub);
				
	    		menu.add(0, CMENU_ONESHOT_VIDEO_ID, 5, R.string.play_oneshot);
	    		
	    		if (mType == MeridianBrowser.LIST_VIDEO)
	    			menu.add(0, CMENU_HIDE_VIDEO, 5, R.string.hide);
	    		
	    		menu.add(0, CMENU_PLAY_AS_MUSIC, 5, R.string.play_as_music);
			}
			
	    	// Reorder entries go in group 1 and are offered only inside an intimate playlist,
	    	// where the position indexes that playlist.
	    	if (mType == MeridianBrowser.INTIMATE)
	    	{
	    		menu.add(1, CMENU_DELETE_FROM_PLAYLIST, 0, R.string.delete_from_playlist);
	    		menu.add(1, CMENU_MOVE_UP, 0, R.string.move_up);
	    		menu.add(1, CMENU_MOVE_DOWN, 0, R.string.move_down);
	    		menu.add(1, CMENU_MOVE_TO_TOP, 0, R.string.move_top);
	    		menu.add(1, CMENU_MOVE_TO_BOTTOM, 0, R.string.move_bottom);
	    	}
	    	
			menu.add(0, CMENU_SEND, 9, R.string.cmenu_send);
			menu.add(0, CMENU_RENAME, 9, R.string.rename);
	    	menu.add(0, CMENU_DETAILED_INFO, 9, R.string.detailed_information);
	    	menu.add(0, CMENU_DELETE, 9, R.string.cmenu_delete);
	    	
			// The header reads the row at the adapter position, not the id, since
			// getItemAtPosition takes a position. The gallery's name is in "text"; other cursor
			// lists use "line1L".
			if (isRapid() && mType == MeridianBrowser.FILE_BROWSER)
				menu.setHeaderTitle((String) this.getListView()
						.getItemAtPosition(mSelectedPosition));
			else
			{
				MatrixCursor row = (MatrixCursor) this.getListView()
						.getItemAtPosition(((AdapterView.AdapterContextMenuInfo) menuInfoIn).position);
				if (mBrowser instanceof VideoGalleryBrowser)
	    			menu.setHeaderTitle(row.getString(row
	    					.getColumnIndex("text")));
				else
	    			menu.setHeaderTitle(row.getString(row
	    					.getColumnIndex("line1L")));
			}
		}
    }

	
    // onContextItemSelected
    public boolean onContextItemSelected(MenuItem item)
    {
    	// Item ids in this range are Android playlist ids offset by 1000000
    	if (item.getItemId() >= PlaylistIndex.PLAYLIST_MENU_BASE && item.getItemId() <= 2000000)
    	{
    		// The dynamic Android playlist ids are handled before the switch. An item id of
    		// PLAYLIST_MENU_BASE + 7 adds the file to playlist 7.
    		int playlist_id = item.getItemId() - PlaylistIndex.PLAYLIST_MENU_BASE;
    		addToPlayList(playlist_id);
			return true;
    	}
		
		switch (item.getItemId())
		{
			// The submenu header itself is consumed; its children carry the real actions.
			case CMENU_ADD_TO_PLAYLIST :
			{
				return true;
			}
			
			case CMENU_EDIT_TAG :
			{
				// The file's folder and path are stored with Resumer before the tag editor opens.
				File file = new File(mSelectedPath);
				Resumer.setLastDirBrowsed(file.getParent(), getApplicationContext());
				Resumer.setLastMusic(Utils.getPathWorkAround(getApplicationContext(), file),
						getApplicationContext());
				
				Intent i = new Intent(this, ID3EditActivity.class);
				i.putExtra("filepath", Utils.getPathWorkAround(getApplicationContext(),file));
				startActivity(i);
							
				return true;
			}
			case CMENU_SET_RATING :
			{
				// The rating dialog opens only for a valid position; the chosen value comes back
				// through onRating.
				if (mSelectedPosition >= 0)
					showDialog(DIALOG_ID_RATING);
				return true;
			}
			
			// Asks for confirmation, then deletes the file, stores its parent under "last_dir",
			// rebuilds the list and selects one row up. From position 5 the selection moves to 4;
			// positions 0 and 1 leave it alone.
			case CMENU_DELETE:
			{
				AlertDialog.Builder b = new AlertDialog.Builder(this);
	            b.setMessage(R.string.confirm_delete);
	            b.setTitle(R.string.delete);

	            b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    	File file = new File(mSelectedPath);
                        MConfig.update(getApplicationContext(), "last_dir",
                                		file.getParent());
                        Utils.deleteFile(getApplicationContext(), file.getPath());
                        initBrowser();
                        if (mSelectedPosition > 1)
                        	mBrowser.setSelection(mSelectedPosition - 1);
                        Utils.showToast(BrowserActivity.this, R.string.delete_notify);
                    }
	            });
	            b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
	            {
	            	public void onClick(DialogInterface dialog, int whichButton)
	            	{
	                }
	            });
	           	b.show();
	           	
				return true;
			}
			
			// Opens the external editor by explicit component with the path as data; if that app
			// is missing, a toast says so.
			case CMENU_OPEN_RINGDROID:
			{
				try
				{
					Intent ring = new Intent("android.intent.action.EDIT",
						Uri.parse(mSelectedPath));
					ring.setClassName("com.ringdroid", "com.ringdroid.RingdroidEditActivity");
					startActivity(ring);
				}
				catch (ActivityNotFoundException e)
				{
					this.showToast("Ringdroid is not installed.");
				}
				return true;
			}
			
			// Both entries play the single file as a one-item queue, even a video picked with
			// play-as-music.
			case CMENU_PLAY_AS_MUSIC:
			case CMENU_ONESHOT_MUSIC:
			{
				MQueue.oneshot(getApplicationContext(), mSelectedPath);
	        	StandardMusicPlayActivity.launch(getApplicationContext(), mSelectedPath);
				return true;
			}
			
			// Each playlist edit is followed by a full rebuild so the list shows the new contents
			// and order.
			case CMENU_DELETE_FROM_PLAYLIST:
			{
				IntimatePlaylist.deleteFromPlaylist(this.getApplicationContext(),
					mSelectedPosition, mBrowser.getListName());
				this.initBrowser();
				return true;
			}
			case CMENU_MOVE_UP:
			{
				IntimatePlaylist.moveUriInPlaylist(this.getApplicationContext(),
					mSelectedPosition, mBrowser.getListName(), -1);
				this.initBrowser();
				return true;
			}
			case CMENU_MOVE_DOWN:
			{
				IntimatePlaylist.moveUriInPlaylist(this.getApplicationContext(),
					mSelectedPosition, mBrowser.getListName(), +1);
				this.initBrowser();
				return true;
			}
			case CMENU_MOVE_TO_TOP:
			{
				IntimatePlaylist.moveUriInPlaylist(this.getApplicationContext(),
					mSelectedPosition, mBrowser.getListName(), -99);
				this.initBrowser();
				return true;
			}
			case CMENU_MOVE_TO_BOTTOM:
			{
				IntimatePlaylist.moveUriInPlaylist(this.getApplicationContext(),
					mSelectedPosition, mBrowser.getListName(), 99);
				this.initBrowser();
				return true;
			}
			
			case CMENU_RECUR_DIRECTORY:
			{
				recurPlayDir();
				return true;
			}
			
			case CMENU_HIDE_VIDEO:
			{
				hideVideo();
				return true;
			}
			
			case CMENU_ONESHOT_VIDEO_ID:
			{
				Uri uri = Uri.fromFile(new File(mSelectedPath));
        		// The video queue is set to only this file before playback starts.
        		VideoPlayActivity.VQueueManager.oneshot(uri);
        		VideoPlayActivity.launch(getApplicationContext(), uri);
				return true;
			}
			
			// Shares the file. For audio, video and images, the stream is the store's content URI
			// built from the row id, for example "<EXTERNAL_CONTENT_URI>/42"; it is put only when
			// the store has a row for the path. Any other type is shared as a file URI. With no
			// receiving app, a toast is shown.
			case CMENU_SEND:
			{
    	        Intent intent = new Intent();
    	        intent.setAction(android.content.Intent.ACTION_SEND);
    	        String mime = MimeCursor.getSingleMime(getApplicationContext(), mSelectedPath);
    	        intent.setType(mime);
    	        if (Utils.isAudioDatabasableMime(mime))
    	        {
    	        	Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
    	        			null, MediaStore.Audio.Media.DATA + "=?",
    	        			new String[]{mSelectedPath}, null);
    	        	if (c.moveToFirst())
    	        		intent.putExtra(Intent.EXTRA_STREAM,
    	        			Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + "/"
    	        				+ c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID))));
    	        	c.close();
    	        }
    	        else if (Utils.isVideoMime(mime))
    	        {
    	        	Cursor c = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
    	        			null, MediaStore.Video.Media.DATA + "=?",
    	        			new String[]{mSelectedPath}, null);
    	        	if (c.moveToFirst())
    	        		intent.putExtra(Intent.EXTRA_STREAM,
    	        			Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString() + "/"
    	        				+ c.getLong(c.getColumnIndex(MediaStore.Video.Media._ID))));
    	        	c.close();
    	        }
    	        else if (Utils.isImageMime(mime))
    	        {
    	        	Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
    	        			null, MediaStore.Images.Media.DATA + "=?",
    	        			new String[]{mSelectedPath}, null);
    	        	if (c.moveToFirst())
    	        		intent.putExtra(Intent.EXTRA_STREAM,
    	        			Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/"
    	        				+ c.getLong(c.getColumnIndex(MediaStore.Images.Media._ID))));
    	        	c.close();
    	        }
    	        else
    	        	intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mSelectedPath)));
    	        try
    	        {
    	        	startActivity(intent);
    	        }
    	        catch (ActivityNotFoundException e)
    	        {
    	        	Utils.showToast(this, "No app for sharing.");
    	        }
				
				return true;
			}
			
			case CMENU_ADD_TO_PLAYQ:
			{
				// Acts only while picking; outside picking this id is the submenu, whose children
				// are handled below.
				if (PlayQPicker.isPicking())
					addToPlayQ(PlayQPicker.getPlayQ(), mSelectedPath, false);
				return true;
			}
			
			// Renames the file to the typed name in the same folder. The dialog starts with the
			// current name selected.
			case CMENU_RENAME:
			{
				final File selfile = new File(mSelectedPath);
				
		        AlertDialog.Builder b = new AlertDialog.Builder(this);
		        
		        LayoutInflater inflater = (LayoutInflater)
		        	getSystemService(LAYOUT_INFLATER_SERVICE);
		        View v = inflater.inflate(R.layout.single_line_input, null);
		        final EditText _input = (EditText) v.findViewById(R.id.input);
		        _input.setText(selfile.getName());
		        _input.selectAll();
		        b.setView(v);
		        
		        b.setTitle(R.string.rename);
		        
		        b.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener()
		        {
		        	public void onClick(DialogInterface dialog, int whichButton)
		        	{
		        		// The MIME type is read before renaming, while the store still knows the
		        		// old path. That row is then deleted, and the new path is scanned with the
		        		// same type.
		        		String path = Utils.getPathWorkAround(getApplicationContext(), selfile);
		        		String mime = MimeCursor
		        			.getSingleMime(getApplicationContext(), path);
		        		File newFile = new File(selfile.getParent()
		            			+ "/" + _input.getText().toString());
                    	selfile.renameTo(newFile);
		        		if (Utils.isAudioDatabasableMime(mime))
		        		{
		                	getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
		                			MediaStore.Audio.Media.DATA + "=?", new String[]{path});
		        		}
		        		else if (Utils.isVideoMime(mime))
		                {
		                	getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
		                			MediaStore.Video.Media.DATA + "=?", new String[]{path});
		                }
		        		new MediaScannerNotifier(getApplicationContext(),
		        			newFile.getPath(), mime);
		        		initBrowser();
		        		// Same reselection rule as delete: one row up, but only from position 2 or
		        		// later.
		        		if (mSelectedPosition > 1)
                        	mBrowser.setSelection(mSelectedPosition - 1);
	                    Utils.showToast(BrowserActivity.this, R.string.rename_notify);
		        	}
		        });
		        b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		        {
		        	public void onClick(DialogInterface dialog, int whichButton)
		        	{
		        	}
		        });
		        b.show();
				
				return true;
			}
			
			case CMENU_REMOVE_FROM_PLAYQ:
			{
				PlayQ q = PlayQPicker.getPlayQ();
				// The queue is searched for the selected path to find the index to remove.
				q.removeItem(q.indexOf(mSelectedPath));
				getListView().invalidateViews();
				return true;
			}
			
			case CMENU_INSERT_TO_CURRENT_MQUEUE:
			{
				mMusicController.insertToCurrentMQueue(mSelectedPath);
				return true;
			}
			
			case CMENU_DETAILED_INFO:
			{
				showDetail(mSelectedPath);
				return true;
			}
			
			
			// Dynamic Menu ItemIds for ContextMenu
			case PlayQ.CMENU_NEW: // new PlayQ
	    	{
	    		Intent intent = new Intent();
	    		intent.setClass(this, CreatePlaylistActivity.class);
	    		intent.putExtra("mode", 2);
	    		startActivityForResult(intent, NEW_PLAYQ);
				return true;
	    	}
			
			case PlayQ.CMENU_EXISTED: // existing PlayQ
			{
				// The item title is the queue name, used to load the queue the file is added to,
				// with a toast.
				PlayQ queue = PlayQ.loadForName(getApplicationContext(), item.getTitle().toString());
				addToPlayQ(queue, mSelectedPath, true);
				return true;
			}
			
			case IntimatePlaylist.CMENU_NEW_INTIMATE_ID: // new intimate playlist
			{
				Intent intent = new Intent();
				intent.setClass(this, CreatePlaylistActivity.class);
				intent.putExtra("mode", 1);
				startActivityForResult(intent, NEW_INTIMATE);
				return true;
			}
			
			case IntimatePlaylist.CMENU_INTIMATE_ID: // existing intimate playlist
			{
				// The item title is the name of the intimate playlist the file URI is added to.
				IntimatePlaylist.addToPlaylist(this.getApplicationContext(),
						Uri.fromFile(new File(mSelectedPath)), item.getTitle().toString());
				return true;
			}
			
			case PlaylistIndex.CMENU_NEW_PLAYLIST: // new Android playlist
	    	{
	    		Intent intent = new Intent();
	    		intent.setClass(this, CreatePlaylistActivity.class);
	    		intent.putExtra("mode", 0);
	    		startActivityForResult(intent, NEW_PLAYLIST);
				return true;
	    	}
			
			default:
				// Unknown ids go to the framework handler.
				return super.onContextItemSelected(item);
		}
    }

    
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	super.onCreateOptionsMenu(menu);
    	return renderNormalMenu(menu); 
    }
	
	
    /**
     * Switches between the picking menu (menu_ok/menu_cancel) and the normal menu as picking
     * starts or ends. While picking inside MainActivity, the menu is left alone and true is
     * returned. Which menu is showing is judged by whether the first item is menu_ok.
     * MainActivity.sFlagRerenderMenu asks for the normal items to be added once more and is then
     * cleared.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	super.onPrepareOptionsMenu(menu);
    	
    	if (PlayQPicker.isPicking())
    	{
    		Activity parent = getParent();
    		
    		if (parent != null && parent instanceof MainActivity)
    			return true;
    	}
    	
    	
    	boolean isPickingMenu;
    	if (menu.getItem(0).getItemId() == R.id.menu_ok)
    		isPickingMenu = true;
    	else
    		isPickingMenu = false;
    	
    	MenuInflater inflater = getMenuInflater();
    	
		if (PlayQPicker.isPicking() && !isPickingMenu)
		{
			menu.clear();
			inflater.inflate(R.menu.menu_picking, menu);
		}
		else if (!PlayQPicker.isPicking() && isPickingMenu)
		{
			Activity parent = getParent();
			// The menu is cleared only when standalone, because inside MainActivity the menu can
			// also hold the parent's items.
			if (parent == null || !(parent instanceof MainActivity))
			{
				menu.clear();
			}
			renderNormalMenu(menu);
		}
		else if (MainActivity.sFlagRerenderMenu)
		{
			renderNormalMenu(menu);
			MainActivity.sFlagRerenderMenu = false;
		}
		
		return true;
    }
	
	
    /**
     * Always offers refresh. PlayQ gets add-URL; the video list gets playlists; every other type
     * gets the star threshold and back-to-main. Android playlists and PlayQ also get edit, and
     * PlayQ alone gets the picker.
     */
    private boolean renderNormalMenu(Menu menu)
    {
    	menu.add(0, MENU_REFRESH, 0, R.string.refresh);
        menu.findItem(MENU_REFRESH).setIcon(R.drawable.menu_refresh);
        
		if (mType == MeridianBrowser.PLAYQ)
        {
        	menu.add(0, MENU_ADD_URL, 0, R.string.add_url);
            menu.findItem(MENU_ADD_URL).setIcon(R.drawable.menu_open_url);
        }
        else if (mType != MeridianBrowser.LIST_VIDEO)
        {
        	menu.add(0, MENU_STAR_THRESHOLD, 0, R.string.star_threshold);
            menu.findItem(MENU_STAR_THRESHOLD).setIcon(R.drawable.menu_star);
        	menu.add(0, MENU_BACK_TO_MAIN, 0, R.string.back_to_main);
        	menu.findItem(MENU_BACK_TO_MAIN).setIcon(R.drawable.menu_back);
        }
        else if (mType == MeridianBrowser.LIST_VIDEO)
        {
        	menu.add(0, MENU_PLAYLIST, 0, R.string.playlist);
        	menu.findItem(MENU_PLAYLIST).setIcon(R.drawable.ic_mp_playlist_playback);
        }
        
        if (mType == MeridianBrowser.ANDROID_MUSIC_PLAYLIST
        	|| mType == MeridianBrowser.PLAYQ)
        {
        	menu.add(0, MENU_EDIT_PLAYLIST, 0, R.string.edit);
        	menu.findItem(MENU_EDIT_PLAYLIST).setIcon(R.drawable.menu_edit);
        }
        if (mType == MeridianBrowser.PLAYQ)
        {
        	menu.add(0, MENU_PLAYQ_PICKER, 0, R.string.picker);
        	menu.findItem(MENU_PLAYQ_PICKER).setIcon(R.drawable.menu_picker);
        }
        return true;
    }

    
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
      	super.onOptionsItemSelected(item);
    	switch(item.getItemId())
    	{
    		case MENU_REFRESH:
    		{
    			initBrowser();
                return true;
    		}
    		case MENU_STAR_THRESHOLD:
            {
                showDialog(DIALOG_ID_RATING_THRESHOLD);
                return true;
            }
            case MENU_BACK_TO_MAIN:
            {
            	Intent i = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(i);
                return true;
            }
            case MENU_PLAYLIST:
            {
            	Intent intent = new Intent(getApplicationContext(), IndexActivity.class);
            	intent.putExtra("index_type", MeridianIndex.INTIMATE);
            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	startActivity(intent);
            	return true;
            }

            // Edit for an Android playlist sends the playlist id as a string. Edit for PlayQ
            // rebuilds the queue file from the list name: "PlayQ: Road" becomes "Road" (two
            // characters after the colon) and then "/sdcard/PlayQueues/Road.mpq", which onCreate
            // turns back into "PlayQ: Road".
            case MENU_EDIT_PLAYLIST:
            {
            	switch (mType)
            	{
	        		case MeridianBrowser.ANDROID_MUSIC_PLAYLIST:
	        		{
	        			Intent i = new Intent(Intent.ACTION_EDIT);
		        		i.setDataAndType(Uri.EMPTY,"vnd.android.cursor.dir/track");
		        		i.putExtra("playlist",
			        		Long.valueOf(((FreeBrowser)mBrowser).getPlaylistId()).toString());
		                startActivity(i);
		                break;
	        		}
	        		case MeridianBrowser.PLAYQ:
	        		{
	        			Intent i = new Intent(Intent.ACTION_EDIT);
	        			String listname = ((FreeBrowser) mBrowser).getListName();
		        		i.setDataAndType(Uri.fromFile(new File("/sdcard/PlayQueues/"
		        			+ listname.substring(listname.indexOf(":") + 2)
		        			+ ".mpq")),
		        			"org.norlara.meridianprc/playq");
		                startActivity(i);
	        		}
            	}
                return true;
            }
            case MENU_ADD_URL:
            {
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                View v = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                		.inflate(R.layout.single_line_input, null);
                final EditText _input = (EditText) v.findViewById(R.id.input);
                _input.setText("rtsp://");
                        
                b.setPositiveButton(R.string.add_url, new DialogInterface.OnClickListener()
                {
                    public void onClick(
                    		DialogInterface dialog, int whichButton)
                    {
                    	onInputed(_input.getText().toString());
                    }
                });
                b.setView(v);
                b.setTitle(R.string.add_url);
                b.show();
                return true;
            }
            // Starts picking for this queue, with the name stripped of its prefix as in edit. The
            // returned title goes on the parent when hosted, and the activity then finishes.
            case MENU_PLAYQ_PICKER:
            {
            	String listname = ((FreeBrowser) mBrowser).getListName();
            	String queuename = listname.substring(listname.indexOf(":") + 2);
            	Activity parent = this.getParent();
            	String title = PlayQPicker.startPicking(getApplicationContext(),
            		queuename, parent);
            	if (parent == null)
            		setTitle(title);
            	else
            		parent.setTitle(title);
            	finish();
                return true;
            }
            // Ends picking. Saving and resetting the title happen only when standalone; the list
            // is rebuilt either way so rows lose their picking state.
            case R.id.menu_ok:
            {
            	Activity parent = getParent();
            	if (parent == null)
            	{
	            	setTitle(R.string.app_name);
	            	PlayQPicker.savePicking(this);
            	}
				this.initBrowser();
				return true;
            }
            case R.id.menu_cancel:
            {
            	Activity parent = getParent();
            	if (parent == null)
            	{
	            	PlayQPicker.cancelPicking(this);
	            	setTitle(R.string.app_name);
            	}
            	this.initBrowser();
				return true;
            }
    	}
    	
    	// Ids not handled here report false.
    	return false;
    }
	
	/**
	 * Both rating ids share one RatingDialog class; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id)
	{
		RatingDialog dialog = null;
		switch (id)
		{
			case DIALOG_ID_RATING:
			case DIALOG_ID_RATING_THRESHOLD:

				dialog = new RatingDialog(this, this);
				
				break;

		}
		return dialog;
	}
	
	/**
	 * Records the id because showDialog can reuse a cached dialog and onRating receives only the
	 * number. A rating starts at 0; the threshold starts at the stored preference, 0 by default.
	 */
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		mDialog = id;
		switch (id)
		{
			case DIALOG_ID_RATING:
			{
				RatingDialog d = (RatingDialog) dialog;
				d.setMessage(getString(R.string.set_rating));
				d.setDefaultRating(0);
				break;
			}
			
			case DIALOG_ID_RATING_THRESHOLD:
			{
				RatingDialog d = (RatingDialog) dialog;
				d.setMessage(getString(R.string.star_threshold));
				d.setDefaultRating(
					PreferenceManager.getDefaultSharedPreferences(
					this.getApplicationContext()).getInt(
					"pref_rating_threshold_key", 0));
				break;
			}
		}
	}

		/**
		 * Finishes the "new list" flows started from the context menu by adding mSelectedPath to
		 * the list that was just created.
		 */
		protected void onActivityResult(
			int requestCode, int resultCode, Intent intent)
    {
    	Bundle bundle = null;
    	switch (requestCode)
        {
            case NEW_PLAYLIST :
            {
                if (resultCode == RESULT_OK)
                {
                	// The new playlist's id is the last URI segment, so ".../playlists/12" adds
                	// the file to playlist 12; a null URI adds nothing.
                	Uri uri = intent.getData();
                	if (uri != null)
                		addToPlayList(Integer.valueOf(uri.getLastPathSegment()));
                }
                break;
            }
            case NEW_INTIMATE:
            {
                if (resultCode == RESULT_OK)
                {
                	bundle = intent.getExtras();
                	IntimatePlaylist.addToPlaylist(this.getApplicationContext(),
						Uri.fromFile(new File(mSelectedPath)), bundle.getString("name"));
                }
                break;
            }
            case NEW_PLAYQ:
            {
                if (resultCode == RESULT_OK)
                {
                	bundle = intent.getExtras();
                	final PlayQ queue = PlayQ.loadForName
                	(getApplicationContext(), bundle.getString("name"));
                	// show() does not block, so addToPlayQ runs right away, before either mode
                	// button is pressed; the button only sets the queue's mode afterwards.
                	AlertDialog.Builder b = new AlertDialog.Builder(this);
                	b.setMessage(R.string.msg_playq_mode);
                	b.setTitle(R.string.new_playq);
		            b.setPositiveButton(R.string.video, new DialogInterface.OnClickListener()
					{
		            	public void onClick(DialogInterface dialog, int whichButton)
		            	{
		            		queue.setMode(PlayQ.MODE_VIDEO);
		            	}
		            });
		            b.setNegativeButton(R.string.audio, new DialogInterface.OnClickListener()
		            {
		            	public void onClick(DialogInterface dialog, int whichButton)
		            	{
		            		queue.setMode(PlayQ.MODE_AUDIO);
		            	}
		            });
                	b.show();
                	addToPlayQ(queue, mSelectedPath, true);
                }
                break;
            }
        }
    }

	/**
	 * Adds a path to a queue according to what it is. For a directory, the user is asked whether
	 * to recurse, and the toast is shown either way. Videos go in as file URIs. Audio and Andless
	 * types go in as paths. Anything else is refused, with a toast only when showToast is set.
	 */
	private void addToPlayQ(final PlayQ queue, String path, boolean showToast)
	{
		final File file = new File(path);
		String mime = MimeCursor.getSingleMime(getApplicationContext(), path);

		if (file.isDirectory())
		{
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setMessage(R.string.is_recursive);
			b.setTitle(R.string.cmenu_add_to_playq);

			b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					queue.addDirectory(file, true);
					Utils.showToast(getApplicationContext(),
							R.string.added_to_playq);
					if (PlayQPicker.isPicking())
						getListView().invalidateViews();
				}
			});
			b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					queue.addDirectory(file, false);
					Utils.showToast(getApplicationContext(),
							R.string.added_to_playq);
					if (PlayQPicker.isPicking())
						getListView().invalidateViews();
				}
			});
			b.show();
		} else if (Utils.isVideoMime(mime))
		{
			queue.addLocalVideo(Uri.fromFile(new File(path)));
			if (showToast)
				Utils.showToast(this, R.string.added_to_playq);
		} else if (Utils.isAudioDatabasableMime(mime) || Utils.isAndlessMime(mime))
		{
			queue.addLocalAudio(path);
			if (showToast)
				Utils.showToast(this, R.string.added_to_playq);
		}
		else
		{
			if (showToast)
				Utils.showToast(this, R.string.cannot_add);
		}
	}

	/**
	 * Shows name, size, folder and MIME type, plus store fields when the media store has a row.
	 * Store dates are in seconds and are multiplied by 1000 into the milliseconds Date expects.
	 * Audio adds its kind flags and any cached album art file; video adds the bookmark, formatted
	 * as H:MM:SS from milliseconds.
	 */
	private void showDetail(String path)
	{
		File file = new File(path);
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
	    ad.setTitle(R.string.detailed_information);
	    StringBuffer buf = new StringBuffer();
	    buf.append("- " + file.getName() + "\n");
	    buf.append("- " + Utils.parseFilesize(file.length()) + "\n");
	    buf.append("- " + file.getParent() + "\n");
	    buf.append("\n");  
	    String mime = MimeCursor.getSingleMime(this.getApplicationContext(), path);
	    buf.append(mime + "\n");
	    SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	    
	    if (Utils.isAudioDatabasableMime(mime))
	    {
		    Cursor c = getContentResolver().query
			(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,	MediaStore.Audio.Media.DATA + "=?",
			new String[]{path}, null);
		    if (c.moveToFirst())
		    {	
		    	buf.append("Added: "
		    		+ df.format(new Date(c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED))
		    		* 1000)) + "\n");
		    	buf.append("Modified: "
		    		+ df.format(new Date(c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED))
		    				* 1000)) + "\n");
	
		    	if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC)) > 0)
		    		buf.append("Music  ");
		    	if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) > 0)
		    		buf.append("Ringtone ");
		    	if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) > 0)
		    		buf.append("Notification ");
		    	if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) > 0)
		    		buf.append("Alarm ");
		    	buf.append("\n");
		    	String filepath = Utils.getCachedAlbumArtPath(this, c
		    		.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)));
		    	// An empty path means no cached art, so the line is omitted.
		    	if (filepath.length() > 0)
		    		buf.append("Album Art Filename: " + filepath + "\n");
		    }
		    c.close();
	    } 
	    else if (Utils.isVideoMime(mime))
	    {
	    	Cursor c = getContentResolver().query
			(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.Media.DATA + "=?",
			new String[]{path}, null);
		    if (c.moveToFirst())
		    {	
		    	buf.append("Added: "
		    		+ df.format(new Date(c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED))
		    		* 1000)) + "\n");
		    	buf.append("Modified: "
		    		+ df.format(new Date(c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED))
		    				* 1000)) + "\n");

		    	buf.append("Bookmark: "
		    		+ Utils.MSecToHMMSS(c.getInt(c.getColumnIndexOrThrow(MediaStore.Video.Media.BOOKMARK))) + "\n");
		    }
		    c.close();
	    }
	    
	    ad.setMessage(buf.toString());
	    ad.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
	    {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
            }
	    });
	    ad.create().show();
	}

	
	/**
	 * For a song rating, the value is written to the "rating" field of the file at
	 * mSelectedPosition, and sFlagReload plus rerenderBrowser refresh just that row from the
	 * position saved in MConfig. For the threshold, the preference is stored, a toast confirms it,
	 * and the whole list is rebuilt so it reflects the new threshold.
	 */
	public void onRating(int rating)
	{
		switch (mDialog)
		{
			case DIALOG_ID_RATING:
			{
				
				AudioTagManager.updateOrInsertOneIndex_openExtraDB(getApplicationContext(),
				mBrowser.getFilePathAt(mSelectedPosition), "rating", rating);
				sFlagReload = true;
				rerenderBrowser();
				break;
			}
			
			case DIALOG_ID_RATING_THRESHOLD:
			{
				PreferenceManager.getDefaultSharedPreferences(this)
					.edit().putInt("pref_rating_threshold_key", rating)
				.commit();
				showToast(getString(R.string.star_threshold_set_notify)
						+ " " + rating + ".");
				this.initBrowser();
				break;
			}
		}
	}
	
	
	/**
	 * Creates the shared toast on first use and then only replaces its text.
	 */
	private void showToast(String mes)
	{
		if (mToast == null)
			mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		mToast.setText(mes);
		mToast.show();
	}

	public void doRename(String oldname, String newname)
	{
	}
	
	/**
	 * Adds a typed URL as a remote entry to the queue named by this list and confirms it with a
	 * toast.
	 */
	public void onInputed(CharSequence url)
	{
		PlayQ queue = PlayQ.loadForName
    		(getApplicationContext(), mBrowser.getListName());
		queue.addRemoteAddress(Uri.parse(String.valueOf(url)));
		Utils.showToast(getApplicationContext(), R.string.added_to_playq);
		// Builds the browser again, which loads the queue anew, so the new URL appears in the
		// list; the browser's own copy was loaded before the URL was added.
		initBrowser();
	}


	/**
	 * With progress 0, show decides whether the working bar is visible. Any other progress leaves
	 * visibility alone and only updates the text, for example the working string followed by
	 * "...45%".
	 */
	public void setWorking(boolean show, int progress)
	{
		LinearLayout working = (LinearLayout) findViewById(R.id.working);
		if (progress == 0)
		{
			if (show)
				working.setVisibility(View.VISIBLE);
			else
				working.setVisibility(View.GONE);
		}
		else
		{
			TextView t = (TextView) findViewById(R.id.working_text);
			t.setText(getString(R.string.working) + "..." + progress + "%");
		}
	}

	
	/**
	 * When hosted, search is handed to the parent activity so it handles the request.
	 */
	public boolean onSearchRequested()
	{
		if (getParent() != null)
			return getParent().onSearchRequested();
		else
			return super.onSearchRequested();
	}
}
