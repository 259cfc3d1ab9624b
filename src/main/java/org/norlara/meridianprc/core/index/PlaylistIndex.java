package org.norlara.meridianprc.core.index;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SubMenu;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.norlara.meridianprc.BrowserActivity;
import org.norlara.meridianprc.R;
import org.norlara.meridianprc.core.Resumer;
import org.norlara.meridianprc.core.browser.MeridianBrowser;

/**
 * Index of the Android (MediaStore) music playlists. The built-in lists "all songs" and
 * "recently added" come first, then one row per playlist, by name.
 */
public class PlaylistIndex extends MeridianIndex {
	/** Menu item id for "new playlist"; playlist items use PLAYLIST_MENU_BASE + _id. */
	public static final int CMENU_NEW_PLAYLIST = 999999, PLAYLIST_MENU_BASE = 1000000;

	/** Labels of the built-in rows, listed before the playlists. */
	public static List<String> INHERENT_LISTS;
	/** Number of built-in rows. */
	public static final int INHERENT_LISTS_SIZE = 2;

	private Context ctx;
	private ArrayAdapter<String> mAdapter;
	private ArrayList<Long> mIds = new ArrayList<Long>();
	/** All rows; the adapter's own list shrinks while the text filter is on. */
	private ArrayList<String> mRows;

	public PlaylistIndex(Context context) {
		ctx = context;
		INHERENT_LISTS = new ArrayList<String>();
		INHERENT_LISTS.add(ctx.getString(R.string.all_songs));
		INHERENT_LISTS.add(ctx.getString(R.string.recently_added));

		mRows = new ArrayList<String>(INHERENT_LISTS);
		Cursor c = queryPlaylists(ctx);
		if (c != null) {
			while (c.moveToNext()) {
				mIds.add(c.getLong(0));
				mRows.add(c.getString(1));
			}
			c.close();
		}
		mAdapter = new ArrayAdapter<String>(ctx, R.layout.listitem_simplerow, mRows);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Playlist _id of the n-th playlist, counted after the built-in rows.
	 */
	public long getPlaylistIDAt(int indexAfterInherent) {
		return mIds.get(indexAfterInherent);
	}

	@Override
	public void seekToLastUsed(ListView listing) {
		String fetch = Resumer.getLastFetch("", ctx);
		for (int i = 0; i < mAdapter.getCount(); i++) {
			if (mAdapter.getItem(i).equals(fetch)) {
				listing.setSelection(i);
				return;
			}
		}
	}

	@Override
	public void onItemClicked(int position) {
		String name = mAdapter.getItem(position);
		int row = mRows.indexOf(name);
		Resumer.setLastIndex(ANDROID_PLAYLIST, ctx);
		Resumer.setLastFetch(name, ctx);
		Intent intent = new Intent(ctx, BrowserActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (row == 0) {
			intent.putExtra(MeridianBrowser.KEY_TYPE, MeridianBrowser.LIST_MUSIC); // all songs
		} else if (row == 1) {
			intent.putExtra(MeridianBrowser.KEY_TYPE, MeridianBrowser.RECENTLY_ADDED_MUSIC); // recently added
		} else {
			intent.putExtra(MeridianBrowser.KEY_TYPE, MeridianBrowser.ANDROID_MUSIC_PLAYLIST);
			intent.putExtra("playlist", String.valueOf(getPlaylistIDAt(row - INHERENT_LISTS_SIZE)));
		}
		ctx.startActivity(intent);
	}

	/** _id and name of every playlist, by name. */
	private static Cursor queryPlaylists(Context ctx) {
		return ctx.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME },
				null, null, MediaStore.Audio.Playlists.NAME);
	}

	/**
	 * Fills a submenu with "new playlist" (id 999999) and one item per playlist (id 1000000 + _id).
	 */
	public static void makePlaylistMenu(Context ctx, SubMenu sub) {
		sub.add(0, CMENU_NEW_PLAYLIST, 0, R.string.new_playlist);
		Cursor c = queryPlaylists(ctx);
		if (c != null) {
			while (c.moveToNext()) {
				sub.add(0, PLAYLIST_MENU_BASE + c.getInt(0), 0, c.getString(1));
			}
			c.close();
		}
	}

	/**
	 * Appends the songs to the end of the playlist, keeping their order.
	 */
	public static void addToPlaylist(Context ctx, int[] audioIds, long playlistId) {
		ContentResolver res = ctx.getContentResolver();
		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
		int base = 0;
		Cursor c = res.query(uri, new String[] { MediaStore.Audio.Playlists.Members.PLAY_ORDER },
				null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
		if (c != null) {
			if (c.moveToLast()) base = c.getInt(0) + 1;
			c.close();
		}
		ContentValues[] values = new ContentValues[audioIds.length];
		for (int i = 0; i < audioIds.length; i++) {
			values[i] = new ContentValues(2);
			values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioIds[i]);
			values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
		}
		res.bulkInsert(uri, values);
	}
}
