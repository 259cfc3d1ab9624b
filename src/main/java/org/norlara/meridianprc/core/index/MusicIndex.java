/*
 * Builds the lists that the index screens show from the Android MediaStore: distinct artist,
 * composer or genre names, or albums, either all of them or those under one parent name held in
 * mTopFetch. The constructor picks a render method by type. Each render method queries the media
 * provider, keeps distinct values and stores one ListAdapter in mAdapter, switching to picker
 * adapters with a text filter while PlayQPicker is picking. getFetch turns a row into its text and
 * records it through Resumer, and seekToLastUsed later reads that record to reselect the row.
 * onItemClicked uses getFetch and then opens either a deeper IndexActivity or a BrowserActivity.
 */
package org.norlara.meridianprc.core.index;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.norlara.meridianprc.BrowserActivity;
import org.norlara.meridianprc.IndexActivity;
import org.norlara.meridianprc.R;
import org.norlara.meridianprc.core.Resumer;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.core.browser.MeridianBrowser;
import org.norlara.meridianprc.database.MConfig;
import org.norlara.meridianprc.mediainfo.PicRowAdapter;
import org.norlara.meridianprc.mediainfo.SimpleRowAdapter;
import org.norlara.meridianprc.playq.PlayQPicker;

/**
 * An abstraction for indexing all music information in the Android Media DB, including Artist, Album
 * names etc.
 *
 */
public class MusicIndex extends MeridianIndex {
	/**
	 * Intent extra that carries the chosen artist, composer or genre name into an album-level
	 * index. That name becomes mTopFetch there.
	 */
	public static final String EXTRA_TOP_FETCH = "top_fetch";
	private int mType;
	/**
	 * Stays empty when the two-argument constructor is used. Only the album-level render methods
	 * and the "all songs" branch of onItemClicked read it.
	 */
	private String mTopFetch = "";
	private Context ctx;
	/**
	 * Stays null for types that init has no case for, such as PLAYQ or INDEX_MEDIA_SEARCH. It also
	 * stays null when a render method returns early on a null or empty cursor, so callers of
	 * getAdapter must allow for null.
	 */
	private ListAdapter mAdapter;
	/**
	 * Rows are laid out as {album id, art path, album name, artist}; the filter matches on index
	 * 2. It is null for the name lists, and mFilterQueryProvider uses that null to choose name
	 * matching.
	 */
	ArrayList<String[]> mAlbumList;
	/** Rows of the artist, composer and genre lists, which have no mAlbumList. */
	ArrayList<String> mNameList;
	
	/**
	 * Rendering happens in the constructor, so the adapter reflects the media store and the
	 * picking state at construction time only.
	 */
	public MusicIndex(Context con, int index_type) {
		ctx = con;
		mType = index_type;
		init();
	}
	
	/**
	 * Create a new <code>MusicIndex</code> with a specified top fetch string. 
	 * @param con - A {@link Context} to use.
	 * @param index_type - Index type, should be {@link #INDEX_ARTIST_ALBUMS}, {@link #INDEX_COMPOSER_ALBUMS} or {@link #INDEX_GENRE_ALBUMS}. 
	 * @param topfetch - Top fetch string for rendering.
	 */
	public MusicIndex(Context con, int index_type, String topfetch) {
		// mTopFetch must be set before init(), because the album-level render methods read it
		// while building their query and their "all songs" row.
		ctx = con;
		mType = index_type;
		mTopFetch = topfetch;
		init();
	}
	
	/**
	 * Dispatches on mType to the matching render method. Types without a case leave mAdapter
	 * unset.
	 */
	private void init(){
		if (MConfig.isDebugFor(Log.INFO))
			Log.d("Meridian", "init(), mType=" + mType);
		switch(mType){
		case INDEX_ARTIST:
			renderArtist();
			break;
		case INDEX_ALBUM:
			renderAlbum();
			break;
		case INDEX_COMPOSER:
			renderComposer();
			break;
		case INDEX_ARTIST_ALBUMS:
			renderArtistAlbums();
			break;
		case INDEX_GENRE:
			renderGenre();
			break;
		case INDEX_COMPOSER_ALBUMS:
			renderComposerAlbums();
			break;
		case MeridianIndex.INDEX_GENRE_ALBUMS:
			renderGenreAlbums();
			break;
		}
	}
	
	/**
	 * Obtain the <code>ListAdapter</code> that renders this <code>Index</code>.
	 * @return - A <code>ListAdapter</code>.
	 */
	public ListAdapter getAdapter(){
		return mAdapter;
	}
	
	private void renderComposer() {
		final ContentResolver res = ctx.getContentResolver();
		ArrayList<String> values = new ArrayList<String>();
		// param adds the media-folder restriction: its clause is appended after "is_music=1 " and
		// its args are bound to that clause.
		final Utils.QueryParam param = Utils.getMediaFolderParam(ctx);
		Cursor ac = res.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
			MediaStore.Audio.Media.COMPOSER
		}, "is_music=1 " + param.clause, param.args, MediaStore.Audio.Media.COMPOSER + " ASC");
		// Rows arrive sorted by composer, and contains() keeps only the first copy of each name,
		// so the list stays sorted. Null composers are dropped. Each lookup scans the whole list,
		// so the cost grows with the square of the row count.
		if (ac != null){
			while (ac.moveToNext()){
				String composer = ac.getString(0);					
				if (composer != null && !values.contains(composer)){
					values.add(composer);
				}
			}
			ac.close();
		}
		Cursor csr = SimpleRowAdapter.getCursor(values);
		ListAdapter ada;
		// In picking mode a cursor-backed adapter with the filter is used, and mNameList is kept
		// for that filter. Otherwise a plain ArrayAdapter of Strings is used, and mNameList stays
		// null.
		if (PlayQPicker.isPicking()){
			ada = new SimpleRowAdapter(SimpleRowAdapter.MODE_PICKER_COMPOSER, ctx, R.layout.listitem_simplerow_picking, csr, new String[] {}, new int[] {});
			((SimpleRowAdapter)ada).setFilterQueryProvider(mFilterQueryProvider);
			mNameList = values;
		}
		else ada = new ArrayAdapter<String>(ctx, R.layout.listitem_simplerow, values);
		mAdapter = ada;
	}
	
	private void renderArtist() {
		ContentResolver res = ctx.getContentResolver();
		ArrayList<String> values = new ArrayList<String>();
		final Utils.QueryParam param = Utils.getMediaFolderParam(ctx);
		Cursor ac = res.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
			MediaStore.Audio.Media.ARTIST
		}, "is_music=1 " + param.clause, param.args, MediaStore.Audio.Media.ARTIST + " ASC");
		// Same distinct-and-sorted collection as renderComposer, applied to the artist column.
		if (ac != null){
			while (ac.moveToNext()){
				String artist = ac.getString(0);					
				if (artist != null && !values.contains(artist)){
					values.add(artist);
				}
			}
			ac.close();
		}
		Cursor csr = SimpleRowAdapter.getCursor(values);
		ListAdapter ada;
		// As in renderComposer, only picking mode sets mNameList and attaches the filter provider.
		if (PlayQPicker.isPicking()){
			ada = new SimpleRowAdapter(SimpleRowAdapter.MODE_PICKER_ARTIST, ctx, R.layout.listitem_simplerow_picking, csr, new String[] {}, new int[] {});
			((SimpleRowAdapter)ada).setFilterQueryProvider(mFilterQueryProvider);
			mNameList = values;
		}
		else ada = new ArrayAdapter<String>(ctx, R.layout.listitem_simplerow, values);
		mAdapter = ada;
	}
	
	private void renderAlbum(){
		ContentResolver res = ctx.getContentResolver();
		mAlbumList = new ArrayList<String[]>();
		ArrayList<Long> albumids = new ArrayList<Long>();
		final Utils.QueryParam param = Utils.getMediaFolderParam(ctx);
		Cursor ac = res.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
				MediaStore.Audio.Media.ALBUM_ID
			}, "is_music=1 " + param.clause, param.args, null);
		// First pass: collect each distinct album id among the music rows that the folder
		// restriction lets through.
		if (ac != null){
			while (ac.moveToNext()){
				long id = ac.getLong(0);					
				if (!albumids.contains(id)){
					albumids.add(id);
				}
			}
			ac.close();
		}
		// buildMultipleClause turns the id list into a series of query parameters, and each one is
		// run as its own query against the Albums table. Rows are sorted by ALBUM_KEY within each
		// query only, so results from later queries follow earlier ones.
		ArrayList<Utils.QueryParam> params = Utils.buildMultipleClause(MediaStore.Audio.Albums._ID, albumids.toArray());
		for (Utils.QueryParam p : params){
			Cursor c = res.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] {
				MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART,
				MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST
			}, p.clause, p.args, MediaStore.Audio.Albums.ALBUM_KEY);
			// A null cursor abandons the whole render, leaving mAdapter unset and mAlbumList
			// partly filled.
			if (c == null) return;
			while (c.moveToNext()){
				mAlbumList.add(new String[] {
						String.valueOf(c.getLong(0)),
						c.getString(1),
						c.getString(2),
						c.getString(3)
					});
			}
			c.close();
		}
		Cursor csr = PicRowAdapter.getCursor(mAlbumList);
		PicRowAdapter ada;
		if (PlayQPicker.isPicking()) ada = new PicRowAdapter(PicRowAdapter.MODE_PICKER, ctx, R.layout.listitem_picrow_picking, csr, new String[]{}, new int[]{});
		else ada = new PicRowAdapter(PicRowAdapter.MODE_NORMAL, ctx, R.layout.listitem_picrow, csr, new String[]{}, new int[]{});
		// Album lists always get the filter, picking or not, because mAlbumList is filled in both
		// modes.
		ada.setFilterQueryProvider(mFilterQueryProvider);
		mAdapter = ada;
	}
	
	private void renderComposerAlbums(){
		ContentResolver res = ctx.getContentResolver();
		ArrayList<Long> albumIDs = new ArrayList<Long>();
		// mTopFetch is passed into getMediaFolderParam so that the args can bind the COMPOSER=?
		// placeholder, which comes before param.clause in the selection.
		final Utils.QueryParam param = Utils.getMediaFolderParam(ctx, new String[]{mTopFetch});
		Cursor ac = res.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
			MediaStore.Audio.Media.ALBUM_ID
		}, "is_music=1 AND " + MediaStore.Audio.Media.COMPOSER + "=? " + param.clause, param.args, MediaStore.Audio.Media.ALBUM + " ASC");
		if (ac != null){
			while (ac.moveToNext()){
				Long album = ac.getLong(0);
				if (!albumIDs.contains(album)){
					albumIDs.add(album);
				}
			}
			ac.close();
		}
		mAlbumList = new ArrayList<String[]>();
		// The synthetic first row uses id "-2", no art, and the "all songs" text. Its artist slot
		// holds the parent name. onItemClicked detects this row by its text.
		mAlbumList.add(new String[]{"-2", "", ctx.getString(R.string.all_songs), mTopFetch});
		// Query the albums in chunks of at most 500 ids
		int marker = 0;
		while (marker < albumIDs.size()){
			String selection = MediaStore.Audio.Albums._ID + " IN (";
			int old_marker = marker;
			// The args array takes the smaller of the remaining count and 500. For example, 1203
			// ids give batches of 500, 500 and 203.
			String[] selectionArgs = new String[albumIDs.size()-marker < 500 ? albumIDs.size()-marker : 500];
			// marker advances once per id, while old_marker keeps the batch start, so i -
			// old_marker indexes 0 to 499 within the batch.
			for (int i = marker; i < albumIDs.size() && i < marker + 500; i++){
				selection += "?,";
				selectionArgs[i - old_marker] = String.valueOf(albumIDs.get(i));
				marker++;
			}
			// The loop always writes at least one "?,", so trimming the last comma gives a list
			// such as "_id IN (?,?,?)".
			if (selection.endsWith(",")) selection = selection.substring(0, selection.length() - 1);
			selection += ")";
			Cursor c = ctx.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] {
				MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, 
				MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.ARTIST
			}, selection, selectionArgs, MediaStore.Audio.Albums.ALBUM_KEY);
			if (c == null) return;
			while (c.moveToNext()){
				// Columns are read by name because the projection order here differs from the row
				// layout. The row is still stored as {id, art, album, artist}.
				mAlbumList.add(new String[] {
						String.valueOf(c.getLong(c.getColumnIndexOrThrow(
								MediaStore.Audio.Albums._ID))),
						c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART)),
						c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM)),
						c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST))
					});
			}
			c.close();
		}
		Cursor csr = PicRowAdapter.getCursor(mAlbumList);
		PicRowAdapter ada;
		if (PlayQPicker.isPicking()) ada = new PicRowAdapter(PicRowAdapter.MODE_PICKER, ctx, R.layout.listitem_picrow_picking, csr, new String[]{}, new int[]{});
		else ada = new PicRowAdapter(PicRowAdapter.MODE_NORMAL, ctx, R.layout.listitem_picrow, csr, new String[]{}, new int[]{});
		ada.setFilterQueryProvider(mFilterQueryProvider);
		mAdapter = ada;
	}
	
	private void renderGenreAlbums(){
		// Genre albums first look up the genre's id by its exact name. A missing genre, or a null
		// cursor, leaves mAdapter unset.
		Cursor c = ctx.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Genres._ID},
				MediaStore.Audio.Genres.NAME + "=?", new String[]{mTopFetch}, null);
		if (c != null){
			if (!c.moveToFirst()) { c.close(); return; }
			long genreId = c.getLong(0);
			// Member rows of that genre are then queried through its Members URI on the "external"
			// volume, instead of filtering the Media table by a column.
			Uri genreUri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
			c.close();
			ContentResolver res = ctx.getContentResolver();
			ArrayList<Long> albumIDs = new ArrayList<Long>();
			// Unlike the artist and composer variants, mTopFetch is not among these args, because
			// the genre is already fixed by the URI.
			final Utils.QueryParam param = Utils.getMediaFolderParam(ctx);
			Cursor ac = res.query(genreUri, new String[] {
					MediaStore.Audio.Media.ALBUM_ID
				}, "is_music=1 " + param.clause, param.args, MediaStore.Audio.Media.ALBUM + " ASC");
			if (ac != null){
				while (ac.moveToNext()){
					Long album = ac.getLong(0);
					if (!albumIDs.contains(album)){
						albumIDs.add(album);
					}
				}
				ac.close();
			}
			mAlbumList = new ArrayList<String[]>();
			mAlbumList.add(new String[]{"-2", "", ctx.getString(R.string.all_songs), mTopFetch});
			// Query the albums in chunks of at most 500 ids
			int marker = 0;
			while (marker < albumIDs.size()){
				String selection = MediaStore.Audio.Albums._ID + " IN (";
				int old_marker = marker;
				String[] selectionArgs = new String[albumIDs.size()-marker < 500 ? albumIDs.size()-marker : 500];
				for (int i = marker; i < albumIDs.size() && i < marker + 500; i++){
					selection += "?,";
					selectionArgs[i - old_marker] = String.valueOf(albumIDs.get(i));
					marker++;
				}
				if (selection.endsWith(",")) selection = selection.substring(0, selection.length() - 1);
				selection += ")";
				// c is reused for each batch cursor after the genre cursor was closed above.
				c = ctx.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] {
					MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, 
					MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.ARTIST
				}, selection, selectionArgs, MediaStore.Audio.Albums.ALBUM_KEY);
				if (c == null) return;
				while (c.moveToNext()){
					mAlbumList.add(new String[] {
							String.valueOf(c.getLong(c.getColumnIndexOrThrow(
									MediaStore.Audio.Albums._ID))),
							c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART)),
							c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM)),
							c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST))
						});
				}
				c.close();
			}
			Cursor csr = PicRowAdapter.getCursor(mAlbumList);
			PicRowAdapter ada;
			if (PlayQPicker.isPicking()) ada = new PicRowAdapter(PicRowAdapter.MODE_PICKER, ctx, R.layout.listitem_picrow_picking, csr, new String[]{}, new int[]{});
			else ada = new PicRowAdapter(PicRowAdapter.MODE_NORMAL, ctx, R.layout.listitem_picrow, csr, new String[]{}, new int[]{});
			ada.setFilterQueryProvider(mFilterQueryProvider);
			mAdapter = ada;
		}
	}
	
	private void renderArtistAlbums(){
		ContentResolver res = ctx.getContentResolver();
		ArrayList<Long> albumIDs = new ArrayList<Long>();
		// mTopFetch is handed to getMediaFolderParam to bind the ARTIST=? placeholder, which
		// precedes param.clause.
		final Utils.QueryParam param = Utils.getMediaFolderParam(ctx, new String[]{mTopFetch});
		Cursor ac = res.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
			MediaStore.Audio.Media.ALBUM_ID
		}, "is_music=1 AND " + MediaStore.Audio.Media.ARTIST + "=? " + param.clause, param.args, MediaStore.Audio.Media.ALBUM + " ASC");
		if (ac != null){
			while (ac.moveToNext()){
				Long album = ac.getLong(0);
				if (!albumIDs.contains(album)){
					albumIDs.add(album);
				}
			}
			ac.close();
		}
		mAlbumList = new ArrayList<String[]>();
		// Same "all songs" first row as the other album-level lists. Its text is what
		// onItemClicked compares against.
		mAlbumList.add(new String[]{"-2", "", ctx.getString(R.string.all_songs), mTopFetch});
		// Query the albums in chunks of at most 500 ids
		int marker = 0;
		while (marker < albumIDs.size()){
			String selection = MediaStore.Audio.Albums._ID + " IN (";
			int old_marker = marker;
			String[] selectionArgs = new String[albumIDs.size()-marker < 500 ? albumIDs.size()-marker : 500];
			for (int i = marker; i < albumIDs.size() && i < marker + 500; i++){
				selection += "?,";
				selectionArgs[i - old_marker] = String.valueOf(albumIDs.get(i));
				marker++;
			}
			if (selection.endsWith(",")) selection = selection.substring(0, selection.length() - 1);
			selection += ")";
			Cursor c = ctx.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] {
				MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, 
				MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.ARTIST
			}, selection, selectionArgs, MediaStore.Audio.Albums.ALBUM_KEY);
			if (c == null) return;
			while (c.moveToNext()){
				mAlbumList.add(new String[] {
						String.valueOf(c.getLong(c.getColumnIndexOrThrow(
								MediaStore.Audio.Albums._ID))),
						c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART)),
						c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM)),
						c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST))
					});
			}
			c.close();
		}
		Cursor csr = PicRowAdapter.getCursor(mAlbumList);
		PicRowAdapter ada;
		if (PlayQPicker.isPicking()) ada = new PicRowAdapter(PicRowAdapter.MODE_PICKER, ctx, R.layout.listitem_picrow_picking, csr, new String[]{}, new int[]{});
		else ada = new PicRowAdapter(PicRowAdapter.MODE_NORMAL, ctx, R.layout.listitem_picrow, csr, new String[]{}, new int[]{});
		ada.setFilterQueryProvider(mFilterQueryProvider);
		mAdapter = ada;
	}
	
	private void renderGenre(){
		Cursor c = ctx.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, 
				new String[]{MediaStore.Audio.Genres.NAME}, null, null, MediaStore.Audio.Genres.NAME);
		// Genre names come from the Genres table directly, with no media-folder restriction and no
		// removal of duplicates. Rows are kept in name order, as returned.
		if (c != null){
			ArrayList<String> values = new ArrayList<String>();
			while (c.moveToNext()) values.add(c.getString(0));
			c.close();
			Cursor csr = SimpleRowAdapter.getCursor(values);
			ListAdapter ada;
			if (PlayQPicker.isPicking()){
				ada = new SimpleRowAdapter(SimpleRowAdapter.MODE_PICKER_GENRE, ctx, R.layout.listitem_simplerow_picking, csr, new String[]{}, new int[]{});
				((SimpleRowAdapter)ada).setFilterQueryProvider(mFilterQueryProvider);
				mNameList = values;
			}
			else ada = new ArrayAdapter<String>(ctx, R.layout.listitem_simplerow, values);			
			mAdapter = ada;
		}
	}
	
	public String getFetch(int position){
		// Items are Strings when an ArrayAdapter is in use, and cursors positioned at the row for
		// the cursor adapters. For cursors, the text is read from their "Text" column.
		Object item = mAdapter.getItem(position);
		String fetch;
		if (item instanceof String){
			fetch = (String)item;
		}
		else{
			Cursor c = (Cursor) item;
			fetch = c.getString(c.getColumnIndex("Text"));
		}
		// Every call records the index type and the row text, so reading a row counts as using it
		// for seekToLastUsed.
		Resumer.setLastIndex(mType, ctx);
		Resumer.setLastFetch(fetch, ctx);
		return fetch;
	}

	public String getTopFetch(){
		return mTopFetch;
	}
	
	public void seekToLastUsed(ListView listView) {
		try{
			if (mAdapter != null){
				// An empty default means nothing was recorded, and it matches only a row whose
				// text is empty.
				String fetch = Resumer.getLastFetch("", ctx);
				// The scan selects the first row whose text equals the recorded fetch. Only the
				// text is compared, not the index type that was stored alongside it.
				if (!(mAdapter instanceof ArrayAdapter)){//Album and picking Indecies use CursorAdapters
					for (int i = 0; i < mAdapter.getCount(); i++){
						Cursor c = (Cursor) mAdapter.getItem(i);
						if (c.getString(c.getColumnIndex("Text")).equals(fetch)){
							listView.setSelection(i);
							return;
						}
					}
				}
				else{//Other indecies are expected to hold plain Strings
					for (int i = 0; i < mAdapter.getCount(); i++){
						if (((String)mAdapter.getItem(i)).equals(fetch)){
							listView.setSelection(i);
							return;
						}
					}
				}
			}
		}catch(Exception e){}
	}

	public void onItemClicked(int position){
		// getFetch also stores the clicked row through Resumer before any navigation starts.
		String fetch = getFetch(position);
		switch(mType){
		case MeridianIndex.INDEX_ARTIST:
			// "pref_album_level_key", true by default, sends the name to an album-level
			// IndexActivity. When it is off, the browser opens directly on all tracks for that
			// name.
			if (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_album_level_key", true)){
				Intent intent = new Intent(ctx, IndexActivity.class);
				// NEW_TASK lets startActivity work when ctx is not an Activity context.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(KEY, INDEX_ARTIST_ALBUMS);
				intent.putExtra(EXTRA_TOP_FETCH, fetch);
				ctx.startActivity(intent);
			}
			else{
				Intent intent = new Intent(ctx, BrowserActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(MeridianBrowser.KEY_TYPE, MeridianBrowser.INDEX_ARTIST);
				intent.putExtra("key_fetch", fetch);
				ctx.startActivity(intent);
			}
			break;
		case MeridianIndex.INDEX_GENRE:
			if (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_album_level_key", true)){
				Intent intent = new Intent(ctx, IndexActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(KEY, INDEX_GENRE_ALBUMS);
				intent.putExtra(EXTRA_TOP_FETCH, fetch);
				ctx.startActivity(intent);
			}
			else{
				Intent intent = new Intent(ctx, BrowserActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(MeridianBrowser.KEY_TYPE, MeridianBrowser.INDEX_GENRE);
				intent.putExtra("key_fetch", fetch);
				ctx.startActivity(intent);
			}
			break;
		case MeridianIndex.INDEX_COMPOSER:
			if (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_album_level_key", true)){
				Intent intent = new Intent(ctx, IndexActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(KEY, INDEX_COMPOSER_ALBUMS);
				intent.putExtra(EXTRA_TOP_FETCH, fetch);
				ctx.startActivity(intent);
			}
			else{
				Intent intent = new Intent(ctx, BrowserActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(MeridianBrowser.KEY_TYPE, MeridianBrowser.INDEX_COMPOSER);
				intent.putExtra("key_fetch", fetch);
				ctx.startActivity(intent);
			}
			break;
		default:
			int browserType = -1;
			// The "all songs" row browses every track of the parent name (mTopFetch), with
			// browser_type chosen per album-level type. browserType stays -1 for any other type.
			if (ctx.getString(R.string.all_songs).equals(fetch)){
				switch(mType){
				case INDEX_ARTIST_ALBUMS:
					browserType = MeridianBrowser.INDEX_ARTIST;
					break;
				case INDEX_COMPOSER_ALBUMS:
					browserType = MeridianBrowser.INDEX_COMPOSER;
					break;
				case INDEX_GENRE_ALBUMS:
					browserType = MeridianBrowser.INDEX_GENRE;
					break;
				}
				Intent intent = new Intent(ctx, BrowserActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(MeridianBrowser.KEY_TYPE, browserType);
				intent.putExtra("key_fetch", mTopFetch);
				ctx.startActivity(intent);
			}
			else{
				// A plain album row browses that album. For album-level lists, extra_index and
				// extra_fetch also pass the parent column and name, so the browser can narrow to
				// tracks that match both. INDEX_ALBUM sends neither extra.
				Intent intent = new Intent(ctx, BrowserActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(MeridianBrowser.KEY_TYPE, MeridianBrowser.INDEX_ALBUM);
				intent.putExtra("key_fetch", fetch);
				switch(mType){
				case INDEX_ARTIST_ALBUMS:
					intent.putExtra("extra_index", MediaStore.Audio.Media.ARTIST);
					intent.putExtra("extra_fetch", mTopFetch);
					break;
				case INDEX_COMPOSER_ALBUMS:
					intent.putExtra("extra_index", MediaStore.Audio.Media.COMPOSER);
					intent.putExtra("extra_fetch", mTopFetch);
					break;
				case INDEX_GENRE_ALBUMS:
					// For genres, the class name string of MediaStore.Audio.Genres is sent as the
					// extra_index marker in place of a column name.
					intent.putExtra("extra_index", MediaStore.Audio.Genres.class.toString());
					intent.putExtra("extra_fetch", mTopFetch);
					break;
				}
				ctx.startActivity(intent);
			}
			break;
		}
	}
	
	/**
	 * A transformation from index type to browser type.
	 * @see MusicIndex#KEY
	 */
	static int getBrowserType(int indexType){
		// Types without a case come back unchanged. For example, INDEX_COMPOSER_ALBUMS returns its
		// own value, while INDEX_GENRE becomes MeridianBrowser.INDEX_GENRE and INDEX_ARTIST_ALBUMS
		// becomes MeridianBrowser.INDEX_ALBUM.
		int ret = indexType;
		switch(indexType){
		case MusicIndex.INDEX_ARTIST:
		case MusicIndex.INDEX_ALBUM:
		case MusicIndex.INDEX_COMPOSER:
			break;
		case MusicIndex.INDEX_GENRE:
			ret = MeridianBrowser.INDEX_GENRE;
			break;
		case MusicIndex.INDEX_ARTIST_ALBUMS:
			ret = MeridianBrowser.INDEX_ALBUM;
			break;
		}
		return ret;
	}	
	
	/**
	 * Case-insensitive substring match on the album name (index 2) of each row in mAlbumList, or
	 * on the names of mNameList for the lists without albums. An empty constraint matches every
	 * row, including "all songs". Each call builds a new cursor from the matches.
	 */
	FilterQueryProvider mFilterQueryProvider = new FilterQueryProvider(){
		@Override
		public Cursor runQuery(CharSequence constraint) {
			// Name lists get here only in picking mode, since only then do the render methods set
			// mNameList and attach this provider.
			if (mAlbumList == null){
				ArrayList<String> names = new ArrayList<String>();
				for (String s : mNameList){
					if (s.toLowerCase().contains(constraint.toString().toLowerCase())) names.add(s);
				}
				return SimpleRowAdapter.getCursor(names);
			}
			ArrayList<String[]> arr = new ArrayList<String[]>();
			for (String[] s : mAlbumList){
				// The constraint is lowercased anew for each row. For example, "roc" keeps "Rock
				// Anthems" but drops the "all songs" row unless its text contains "roc".
				if (s[2].toLowerCase().contains(constraint.toString().toLowerCase())) arr.add(s);
			}
			return PicRowAdapter.getCursor(arr);
		}	
	};
}
