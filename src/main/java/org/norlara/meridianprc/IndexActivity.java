/*
 * Lists one kind of media index, chosen by the launching intent, and acts on its rows through
 * option and context menus. The kinds are artists, albums, composers, genres, albums of one
 * artist, composer or genre, media search results, device playlists, intimate playlists and play
 * queues. onCreate fixes mType, and initViews builds the matching MeridianIndex and binds its
 * adapter; onResume rebuilds or rebinds it depending on picking state and sFlagReload.
 * onCreateContextMenu filters items through a DecisionTable keyed by index type and menu id, and
 * records mSelectedPosition and mSelectedPlaylistName. onContextItemSelected, the dialogs,
 * onActivityResult and addToPlayQ later read those two fields, while picking mode is global state
 * read through PlayQPicker.
 */
package org.norlara.meridianprc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import org.taltalix.ro.intimate.IntimateIndex;
import org.taltalix.ro.intimate.IntimatePlaylist;
import org.taltalix.ro.taglib.AudioTagCursor;
import org.taltalix.ro.taglib.AudioTagManager;
import org.norlara.meridianprc.core.DecisionTable;
import org.norlara.meridianprc.core.Resumer;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.core.index.MeridianIndex;
import org.norlara.meridianprc.core.index.MusicIndex;
import org.norlara.meridianprc.core.index.PlaylistIndex;
import org.norlara.meridianprc.core.index.SearchIndex;
import org.norlara.meridianprc.database.MConfig;
import org.norlara.meridianprc.external.AnalyticsManager;
import org.norlara.meridianprc.internet.SearchAlbumArtActivity;
import org.norlara.meridianprc.playq.PlayQ;
import org.norlara.meridianprc.playq.PlayQIndex;
import org.norlara.meridianprc.playq.PlayQPicker;

/**
 * Shows a {@link MeridianIndex} and handles its option and context menus.
 */
public class IndexActivity extends ListActivity {
	/** When <code>true</code>, the views are reloaded on resume */
	public static boolean sFlagReload = false;
	/** Constants of context menu */
	private static final int
			CMENU_DELETE_PLAYLIST = 0,
			CMENU_EDIT_PLAYLIST = 1,
			CMENU_RENAME_PLAYLIST = 2,
			CMENU_ADD_TO_PLAYQ = 3,
			CMENU_PLAYQ_PICKER = 4,
			CMENU_REMOVE_FROM_PICKING_PLAYQ = 5,
			CMENU_ADD_TO_PICKING_PLAYQ = 6,
			CMENU_EXPORT_TO_PLAYQ = 7,
			CMENU_EXPORT_TO_PLAYLIST = 8,
			CMENU_SEARCH_ALBUM_ART = 9,
			CMENU_SEARCH_ALBUM_ART_BY_COMPOSER = 10,
			CMENU_REMOVE_ALBUM_ART = 11;
	/** Constants of option menu */
	private static final int
			MENU_REFRESH = 91,
			MENU_PREFERENCE = 92,
			MENU_BACK_TO_MAIN = 93,
			MENU_ADD = 95,
			MENU_CLEAN_GENRE = 96;
	/**
	 * Request code for CreatePlaylistActivity. onActivityResult matches it to load the newly
	 * created queue and add the selected row to it.
	 */
	private static final int NEW_PLAYQ = 4097;
	/**
	 * Columns of the DecisionTable built in onCreateContextMenu. The two picking ids (remove from
	 * and add to the picking queue) are not columns; they are added directly while picking.
	 */
	private final int[] CMENUS = {CMENU_DELETE_PLAYLIST,
			CMENU_EDIT_PLAYLIST,
			CMENU_RENAME_PLAYLIST,
			CMENU_ADD_TO_PLAYQ,
			CMENU_PLAYQ_PICKER,
			CMENU_EXPORT_TO_PLAYQ,
			CMENU_EXPORT_TO_PLAYLIST,
			CMENU_SEARCH_ALBUM_ART,
			CMENU_SEARCH_ALBUM_ART_BY_COMPOSER,
			CMENU_REMOVE_ALBUM_ART,
	};
	/** {@link MeridianIndex} manager */
	private MeridianIndex mIndex;
	/** Whether the adapter is already set since the last resume */
	private boolean isRendered = false;
	/**
	 * Picking state seen at the last resume. onResume compares it with PlayQPicker.isPicking() and
	 * rebuilds the views when the two differ.
	 */
	private boolean mPickingPlayQ;
	/** Index filter: type of {@link MeridianIndex} */
	private int mType;
	/**
	 * Row of the last long-pressed item, set in onCreateContextMenu. The context actions, the
	 * delete dialog and onActivityResult all read it after the menu has closed.
	 */
	private int mSelectedPosition;
	/**
	 * Row text captured only when the rename item is offered. The rename dialog prefills it, and
	 * onInputed passes it as the old name.
	 */
	private String mSelectedPlaylistName;
	/**
	 * True when launched with ACTION_CREATE_SHORTCUT. The list then shows play queues, a row click
	 * returns a shortcut result, and the option and context menus stay empty.
	 */
	private boolean mCreateShortcut = false;
	public static boolean sTrackEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index);
		Intent intent = getIntent();

		// A shortcut request always lists play queues. Any other launch must carry an "index_type"
		// int extra, so getExtras() must not be null here.
		if (Intent.ACTION_CREATE_SHORTCUT.equals(intent.getAction())) {
			mCreateShortcut = true;
			mType = MeridianIndex.PLAYQ;
		} else {
			mCreateShortcut = false;
			mType = intent.getExtras().getInt("index_type");
		}

		// Builds the index, binds its adapter and sets isRendered, so the first onResume does not
		// bind again.
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (MConfig.isDebugFor(5))
			Log.d("Meridian", "IndexAct onResume()");
		// When picking started or stopped since the last resume, the index is rebuilt from scratch
		// and mPickingPlayQ takes the new state; otherwise the existing index is reused.
		if (PlayQPicker.isPicking() && !mPickingPlayQ || !PlayQPicker.isPicking() && mPickingPlayQ) {
			mPickingPlayQ = PlayQPicker.isPicking();
			initViews();
		} else {
			// Rebuild when a reload was requested globally or no index exists yet. sFlagReload is
			// only read here, not reset.
			if (sFlagReload || mIndex == null) initViews();
			// onPause clears isRendered, so after a pause the existing adapter is bound again
			// exactly once. When initViews has just run, isRendered is already true and this is
			// skipped.
			if (!isRendered) setListAdapter(mIndex.getAdapter());
			isRendered = true;

			// Resumer returns -1 when no last index is stored. Only when the stored type equals
			// this one does the list scroll to the last used row.
			if (Resumer.getLastIndex(-1, getApplicationContext()) == mType)
				mIndex.seekToLastUsed(getListView());
		}
	}

	@Override
	protected void onPause() {
		// Forces onResume to rebind the adapter the next time this activity comes back.
		isRendered = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Detaches the adapter from the list before the activity is torn down.
		setListAdapter(null);
		super.onDestroy();
	}

	/**
	 * Log event tracking.
	 *
	 * @param pageTag
	 * 		Page track event
	 */
	private void track(String pageTag) {
		AnalyticsManager.trackPageView(getApplicationContext(), pageTag);
	}

	/**
	 * Initialize views. Respectively set appearance of {@link #mIndex}.
	 */
	private void initViews() {
		// Each case sets the title through Utils.preAppName, builds the index for mType and logs a
		// page view. The play queue case sets no title here.
		switch (mType) {
		case MeridianIndex.INDEX_ARTIST:
			setTitle(Utils.preAppName(getResources(), R.string.artist));

			mIndex = new MusicIndex(getApplicationContext(), mType);

			// Log Event tracking
			track("/index/Artists");
			break;
		case MeridianIndex.INDEX_ALBUM:
			setTitle(Utils.preAppName(getResources(), R.string.album));

			mIndex = new MusicIndex(getApplicationContext(), mType);

			track("/index/Albums");
			break;
		case MeridianIndex.INDEX_COMPOSER:
			setTitle(Utils.preAppName(getResources(), R.string.composer));

			mIndex = new MusicIndex(getApplicationContext(), mType);

			track("/index/Composers");
			break;
		case MeridianIndex.INTIMATE:
			setTitle(Utils.preAppName(getResources(), R.string.playlist));

			mIndex = new IntimateIndex(getApplicationContext());
			track("/index/Intimates");
			break;
		case MeridianIndex.PLAYQ:
			mIndex = new PlayQIndex(getApplicationContext());
			track("/index/PlayQs");
			break;
		case MeridianIndex.INDEX_GENRE:
			setTitle(Utils.preAppName(getResources(), R.string.genre));
			mIndex = new MusicIndex(getApplicationContext(), mType);
			track("/index/Genres");
			break;

		// Top fetch integrated index
		case MeridianIndex.INDEX_ARTIST_ALBUMS:
			// The "top_fetch" extra names the artist whose albums are shown; it serves both as the
			// title and as the filter passed to MusicIndex.
			String topFetch = getIntent().getStringExtra("top_fetch");
			setTitle(Utils.preAppName(getResources(), topFetch));
			mIndex = new MusicIndex(getApplicationContext(), mType, topFetch);
			track("/index/Artist_Albums");
			break;
		case MeridianIndex.INDEX_COMPOSER_ALBUMS:
			String composer = getIntent().getStringExtra("top_fetch");
			setTitle(Utils.preAppName(getResources(), composer));
			mIndex = new MusicIndex(getApplicationContext(), mType, composer);
			track("/index/Composer_Albums");
			break;
		case MeridianIndex.INDEX_GENRE_ALBUMS:
			String genre = getIntent().getStringExtra("top_fetch");
			setTitle(Utils.preAppName(getResources(), genre));
			mIndex = new MusicIndex(getApplicationContext(), mType, genre);
			track("/index/Genre_Albums");
			break;

		case MeridianIndex.INDEX_MEDIA_SEARCH:
			// The "query" extra fills the searching title. SearchIndex receives this activity
			// itself rather than the application context.
			String query = getIntent().getStringExtra("query");
			setTitle(Utils.preAppName(getResources(), getString(R.string.searching, query)));
			mIndex = new SearchIndex(this, query);
			track("/index/SearchMedia");
			break;

		// Any type not matched above shows the device playlists.
		default:
			setTitle(Utils.preAppName(getResources(), R.string.playlist));
			mIndex = new PlaylistIndex(getApplicationContext());
			track("/index/AndroidPlaylists");
			break;
		}

		// The fresh adapter replaces any earlier one, so Refresh and the rebuilds after delete or
		// rename show current data.
		setListAdapter(mIndex.getAdapter());

		// Resume state
		if (Resumer.getLastIndex(-1, getApplicationContext()) == mType)
			mIndex.seekToLastUsed(getListView());

		// Others
		getListView().setTextFilterEnabled(true);
		// Marks the adapter as bound so onResume does not set it a second time.
		isRendered = true;

		// Context menu ready
		registerForContextMenu(getListView());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// In shortcut mode the clicked row's text is the play queue name. The result holds a VIEW
		// intent with the play queue MIME type and a "playq" extra, plus that name as label and an
		// icon; finish() hands it back to the caller.
		if (mCreateShortcut) {
			// Shortcut creation
			String qname = String.valueOf(getListAdapter().getItem(position));
			Intent shortcut = new Intent();
			shortcut.setAction(Intent.ACTION_VIEW);
			shortcut.setDataAndType(Uri.EMPTY, "org.norlara.meridianprc/playq");
			shortcut.putExtra("playq", qname);

			Intent resultIntent = new Intent();
			resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);
			resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, qname);
			resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this,
					R.drawable.shortcut_playq));
			setResult(RESULT_OK, resultIntent);
			finish();
			return;
		}

		// Outside shortcut mode the index itself decides what a click does.
		mIndex.onItemClicked(position);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Shortcut mode adds no items, but returning true still lets the options menu be created.
		if (!mCreateShortcut) {
			super.onCreateOptionsMenu(menu);

			return renderNormalMenu(menu);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (!mCreateShortcut) {
			super.onPrepareOptionsMenu(menu);
			// While picking inside MainActivity, the menu is left unchanged here.
			if (PlayQPicker.isPicking()) {
				Activity parent = getParent();
				if (parent != null && parent instanceof MainActivity) return true;
			}
			// The current menu content is recognised by its first item: menu_ok first means the
			// picking menu is showing. In normal mode onCreateOptionsMenu has already added
			// Refresh, so the menu has a first item.
			boolean isPickingMenu = menu.getItem(0).getItemId() == R.id.menu_ok;
			MenuInflater inflater = getMenuInflater();
			// Picking started: replace everything with the OK/Cancel picking menu.
			if (PlayQPicker.isPicking() && !isPickingMenu) {
				menu.clear();
				inflater.inflate(R.menu.menu_picking, menu);
			} else if (!PlayQPicker.isPicking() && isPickingMenu) {
				Activity parent = getParent();
				if (parent == null || !(parent instanceof MainActivity)) menu.clear();
				renderNormalMenu(menu);
			} else if (MainActivity.sFlagRerenderMenu) {
				renderNormalMenu(menu);
				MainActivity.sFlagRerenderMenu = false;
			}
		}
		return true;
	}

	/**
	 * Render normal menu options. Static options are made dynamic, so they can be easily changed.
	 */
	private boolean renderNormalMenu(Menu menu) {
		// Items are added in code instead of from a menu resource, so each index type can get its
		// own set.
		menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.refresh);
		menu.findItem(MENU_REFRESH).setIcon(R.drawable.menu_refresh);

		// Every type except play queues gets Preferences. Play queues get Add instead of Back to
		// main.
		if (mType != MeridianIndex.PLAYQ) {
			menu.add(Menu.NONE, MENU_PREFERENCE, Menu.NONE, R.string.preference);
			menu.findItem(MENU_PREFERENCE).setIcon(R.drawable.menu_preference);
		}

		if (mType == MeridianIndex.PLAYQ) {
			// Drops the open-URL item if it is present in this menu.
			menu.removeItem(R.id.menu_open_url);
			menu.add(Menu.NONE, MENU_ADD, Menu.NONE, R.string.add);
			menu.findItem(MENU_ADD).setIcon(R.drawable.menu_add);
		} else {
			menu.add(Menu.NONE, MENU_BACK_TO_MAIN, Menu.NONE, R.string.back_to_main);
			menu.findItem(MENU_BACK_TO_MAIN).setIcon(R.drawable.menu_back);
		}

		// Genres and the albums of a genre
		if (mType == MeridianIndex.INDEX_GENRE || mType == MeridianIndex.INDEX_GENRE_ALBUMS){
			menu.add(Menu.NONE, MENU_CLEAN_GENRE, Menu.NONE, R.string.clean_genre);
			menu.findItem(MENU_CLEAN_GENRE).setIcon(R.drawable.menu_delete_music);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass is called first, but its result is ignored; handled alone decides the
		// return value.
		super.onOptionsItemSelected(item);

		boolean handled = true;
		switch (item.getItemId()) {
		// Refresh rebuilds the index and binds a new adapter.
		case MENU_REFRESH:
			initViews();
			break;
		case MENU_BACK_TO_MAIN:
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
			break;
		// Opens CreatePlaylistActivity with "mode" 2. Its result comes back to onActivityResult
		// under NEW_PLAYQ.
		case MENU_ADD:
			if (mType == MeridianIndex.PLAYQ) {
				Intent intent = new Intent();
				intent.setClass(this, CreatePlaylistActivity.class);
				intent.putExtra("mode", 2);
				startActivityForResult(intent, NEW_PLAYQ);
			}
			break;
		case MENU_CLEAN_GENRE:
			// getApplicationInfo throws NameNotFoundException when the cleaner app is not
			// installed, which sends control to the market page below; otherwise its main activity
			// is launched by component.
			try {
				getPackageManager().getApplicationInfo("org.norlara.mediacleaner", 0);
				Intent intent = new Intent();
				intent.setComponent(new ComponentName("org.norlara.mediacleaner", "org.norlara.mediacleaner.MainActivity"));
				startActivity(intent);
			} catch (PackageManager.NameNotFoundException e) {
				// Not installed: open its market page
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=org.norlara.mediacleaner"));
				startActivity(intent);
			}
			break;
		case MENU_PREFERENCE:
			Intent intent = new Intent();
			intent.setClass(this, SettingsActivity.class);
			startActivity(intent);
			break;
		// Picking confirmed. A standalone activity saves the picking and resets its title; inside
		// a parent only the views are rebuilt here.
		case R.id.menu_ok:
			Activity parent = getParent();
			if (parent == null) {
				PlayQPicker.savePicking(this);
				setTitle(R.string.app_name);
			}
			initViews();
			break;
		// Picking cancelled, with the same standalone/parent split as OK.
		case R.id.menu_cancel:
			parent = getParent();
			if (parent == null) {
				PlayQPicker.cancelPicking(this);
				setTitle(R.string.app_name);
			}
			initViews();
			break;
		default:
			handled = false;
		}

		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {
		// The search index (type 11) is no row of the table below: its rows have no menu.
		if (mCreateShortcut || mType == MeridianIndex.INDEX_MEDIA_SEARCH) return;
		// Captured now because the item callbacks fire after the menu closes and no longer get the
		// row.
		mSelectedPosition = ((AdapterView.AdapterContextMenuInfo)menuInfoIn).position;

		// Rows are the index types in MeridianIndex.INDECIES, columns the ids in CMENUS.
		// Add-to-queue is switched on for all rows and then off for device playlists, intimate
		// playlists and play queues. For example, INDEX_ALBUM ends up with add-to-queue and the
		// three album-art items, and PLAYQ with edit, picker, rename, delete and export.
		DecisionTable table = new DecisionTable(MeridianIndex.INDECIES, CMENUS);
		table.enableColumn(CMENU_ADD_TO_PLAYQ);
		table.disable(MeridianIndex.ANDROID_PLAYLIST, CMENU_ADD_TO_PLAYQ);
		table.disable(MeridianIndex.INTIMATE, CMENU_ADD_TO_PLAYQ);
		table.disable(MeridianIndex.PLAYQ, CMENU_ADD_TO_PLAYQ);
		table.enable(MeridianIndex.ANDROID_PLAYLIST, CMENU_EDIT_PLAYLIST);
		table.enable(MeridianIndex.ANDROID_PLAYLIST, CMENU_DELETE_PLAYLIST);
		table.enable(MeridianIndex.ANDROID_PLAYLIST, CMENU_EXPORT_TO_PLAYQ);
		table.enable(MeridianIndex.INTIMATE, CMENU_RENAME_PLAYLIST);
		table.enable(MeridianIndex.INTIMATE, CMENU_DELETE_PLAYLIST);
		table.enable(MeridianIndex.PLAYQ, CMENU_EDIT_PLAYLIST);
		table.enable(MeridianIndex.PLAYQ, CMENU_PLAYQ_PICKER);
		table.enable(MeridianIndex.PLAYQ, CMENU_RENAME_PLAYLIST);
		table.enable(MeridianIndex.PLAYQ, CMENU_DELETE_PLAYLIST);
		table.enable(MeridianIndex.PLAYQ, CMENU_EXPORT_TO_PLAYLIST);
		table.enable(MeridianIndex.INDEX_ALBUM, CMENU_SEARCH_ALBUM_ART);
		table.enable(MeridianIndex.INDEX_ALBUM, CMENU_SEARCH_ALBUM_ART_BY_COMPOSER);
		table.enable(MeridianIndex.INDEX_ALBUM, CMENU_REMOVE_ALBUM_ART);

		// While picking, one item adds the row to or removes it from the queue being picked,
		// depending on whether PlayQPicker.indexOf finds it (>= 0). Otherwise a submenu of queues
		// is built, and its items arrive as PlayQ.CMENU_NEW or PlayQ.CMENU_EXISTED.
		if (table.get(mType, CMENU_ADD_TO_PLAYQ)) {
			if (PlayQPicker.isPicking()) {
				if (PlayQPicker.indexOf(getApplicationContext(), mType, getTextOn(mSelectedPosition)) >= 0) menu.add(0,
						CMENU_REMOVE_FROM_PICKING_PLAYQ, 2, R.string.remove_from_playq);
				else menu.add(0, CMENU_ADD_TO_PICKING_PLAYQ, 2, R.string.cmenu_add_to_playq);
			} else {
				SubMenu submenu = menu.addSubMenu(0, CMENU_ADD_TO_PLAYQ, 0, R.string.cmenu_add_to_playq);
				PlayQ.makeSubMenu(getApplicationContext(), submenu);
			}
		}

		// Device playlists past the inherent lists get an export submenu under the
		// CMENU_ADD_TO_PLAYQ id, so its items take the same path as add-to-queue, and addToPlayQ
		// imports the playlist.
		if (table.get(mType, CMENU_EXPORT_TO_PLAYQ) && !PlayQPicker.isPicking()
				&& mSelectedPosition >= PlaylistIndex.INHERENT_LISTS_SIZE) {
			SubMenu submenu = menu.addSubMenu(0, CMENU_ADD_TO_PLAYQ, 0, R.string.export_to_playq);
			PlayQ.makeSubMenu(getApplicationContext(), submenu);
		}

		// Edit is offered for device playlists only past the inherent lists; play queues always
		// get it.
		if (table.get(mType, CMENU_EDIT_PLAYLIST))
			if (mType == MeridianIndex.ANDROID_PLAYLIST) {
				if (mSelectedPosition >= PlaylistIndex.INHERENT_LISTS_SIZE)
					menu.add(0, CMENU_EDIT_PLAYLIST, 0, R.string.edit);
			} else menu.add(0, CMENU_EDIT_PLAYLIST, 0, R.string.edit);

		// For inherent rows of device or intimate playlists the method stops here, so picker,
		// export, rename and delete are not offered. A NullPointerException from an unset list is
		// caught, and the method then goes on.
		try {
			if (mType == MeridianIndex.ANDROID_PLAYLIST && mSelectedPosition < PlaylistIndex.INHERENT_LISTS.size()) return;
		} catch (NullPointerException e) {
			// Inherent lists are not initialized
		}
		try {
			if (mType == MeridianIndex.INTIMATE && mSelectedPosition < IntimateIndex.INHERENT_LISTS.size()) return;
		} catch (NullPointerException e) {
			// Inherent lists are not initialized
		}

		if (table.get(mType, CMENU_PLAYQ_PICKER)) menu.add(0, CMENU_PLAYQ_PICKER, 0, R.string.picker);
		if (table.get(mType, CMENU_EXPORT_TO_PLAYLIST)) menu.add(0, CMENU_EXPORT_TO_PLAYLIST, 0,
				R.string.export_to_playlist);
		// The name is cached now because the rename dialog and onInputed need the old name after
		// the menu has closed.
		if (table.get(mType, CMENU_RENAME_PLAYLIST)) {
			menu.add(0, CMENU_RENAME_PLAYLIST, 0, R.string.rename);
			mSelectedPlaylistName = (String)mIndex.getAdapter().getItem(mSelectedPosition);
		}
		// Device playlists can be deleted only past their inherent lists; other types with the
		// cell on always can.
		if (table.get(mType, CMENU_DELETE_PLAYLIST)) {
			if (mType == MeridianIndex.ANDROID_PLAYLIST) {
				if (mSelectedPosition >= PlaylistIndex.INHERENT_LISTS.size())
					menu.add(0, CMENU_DELETE_PLAYLIST, 0, R.string.delete);
			} else menu.add(0, CMENU_DELETE_PLAYLIST, 0, R.string.delete);
		}

		// Both album-art search items are gated by the same search-art cell of the table.
		if (table.get(mType, CMENU_SEARCH_ALBUM_ART)) menu.add(0, CMENU_SEARCH_ALBUM_ART, 0,
				R.string.search_album_art);
		if (table.get(mType, CMENU_SEARCH_ALBUM_ART)) menu.add(0, CMENU_SEARCH_ALBUM_ART_BY_COMPOSER, 0,
				R.string.by_composer);
		if (table.get(mType, CMENU_REMOVE_ALBUM_ART)) menu.add(0, CMENU_REMOVE_ALBUM_ART, 0,
				R.string.remove_album_art);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Deletion waits for confirmation. Yes deletes by type: play queues and intimate playlists
		// by their row name, device playlists by MediaStore row, then a toast is shown and the
		// views are rebuilt. No only dismisses the dialog.
		case CMENU_DELETE_PLAYLIST:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.confirm_delete);
			builder.setTitle(R.string.delete);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (mType) {
					case MeridianIndex.PLAYQ:
						PlayQ.delete((String)mIndex.getAdapter().getItem(mSelectedPosition));
						break;
					case MeridianIndex.INTIMATE:
						IntimatePlaylist.delete((String)mIndex.getAdapter().getItem(mSelectedPosition));
						break;
					case MeridianIndex.ANDROID_PLAYLIST:
						// The playlist id is the row position minus the inherent list count; with
						// 3 inherent lists, position 5 maps to playlist index 2.
						getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
								MediaStore.Audio.Playlists._ID + "="
										+ ((PlaylistIndex)mIndex).getPlaylistIDAt(mSelectedPosition
												- PlaylistIndex.INHERENT_LISTS.size()), null);
						break;
					}
					Utils.showToast(getApplicationContext(), getString(R.string.playlist_deleted));
					initViews();
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
			handled = true;
			break;
		// A play queue opens ACTION_EDIT on its file /sdcard/PlayQueues/<name>.mpq with the play
		// queue MIME type. A device playlist opens the track editor with its MediaStore id as a
		// string extra. Other types start nothing but still count as handled.
		case CMENU_EDIT_PLAYLIST:
			Intent intent = null;
			switch (mType) {
			case MeridianIndex.PLAYQ:
				intent = new Intent(Intent.ACTION_EDIT);
				intent.setDataAndType(Uri.fromFile(new File(
						"/sdcard/PlayQueues/" + (String)mIndex.getAdapter().getItem(mSelectedPosition) + ".mpq")),
						"org.norlara.meridianprc/playq");
				startActivity(intent);
				break;
			case MeridianIndex.ANDROID_PLAYLIST:
				intent = new Intent(Intent.ACTION_EDIT);
				intent.setDataAndType(Uri.EMPTY, "vnd.android.cursor.dir/track");
				intent.putExtra("playlist", String.valueOf(((PlaylistIndex)mIndex)
						.getPlaylistIDAt(mSelectedPosition - PlaylistIndex.INHERENT_LISTS.size())));
				startActivity(intent);
				break;
			}
			handled = true;
			break;
		// The rename dialog inflates a one-line input, prefills the cached name and selects it
		// all. OK passes the text to onInputed; there is no negative button.
		case CMENU_RENAME_PLAYLIST:
			builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.single_line_input, null);

			final EditText input = (EditText)layout.findViewById(R.id.input);
			input.setText(mSelectedPlaylistName);
			input.selectAll();
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onInputed(input.getText().toString());
				}
			});
			builder.setTitle(R.string.rename);
			builder.setView(layout);
			builder.show();
			handled = true;
			break;
		case PlayQ.CMENU_NEW: // sub-menu item: create a new play queue
			intent = new Intent();
			intent.setClass(this, CreatePlaylistActivity.class);
			intent.putExtra("mode", 2);
			startActivityForResult(intent, NEW_PLAYQ);
			handled = true;
			break;
		case PlayQ.CMENU_EXISTED: // sub-menu item: an existing play queue, named by the item title
			// The submenu item's title is the queue name, so it is used to load that queue.
			PlayQ queue = PlayQ.loadForName(getApplicationContext(), item.getTitle().toString());
			addToPlayQ(queue, mSelectedPosition, true);
			handled = true;
			break;
		// The row's index in the picking queue is looked up again and removed. invalidateViews
		// redraws the visible rows.
		case CMENU_REMOVE_FROM_PICKING_PLAYQ: {
			queue = PlayQPicker.getPlayQ();
			queue.removeItem(PlayQPicker.indexOf(getApplicationContext(), mType, getTextOn(mSelectedPosition)));
			getListView().invalidateViews();
			handled = true;
			break;
		}
		// Picking is checked again, since it may have ended after the menu was built.
		case CMENU_ADD_TO_PICKING_PLAYQ:
			if (PlayQPicker.isPicking()) {
				addToPlayQ(PlayQPicker.getPlayQ(), mSelectedPosition, false);
				getListView().invalidateViews();
			}
			handled = true;
			break;
		case CMENU_EXPORT_TO_PLAYLIST:
			exportToPlaylist((String)mIndex.getAdapter().getItem(mSelectedPosition));
			handled = true;
			break;
		case CMENU_SEARCH_ALBUM_ART:
			searchAlbumArt(false);
			handled = true;
			break;
		case CMENU_SEARCH_ALBUM_ART_BY_COMPOSER:
			searchAlbumArt(true);
			handled = true;
			break;
		case CMENU_REMOVE_ALBUM_ART:
			removeCustomizedAlbumArt();
			handled = true;
			break;
		// Starts picking into the selected queue. The returned title goes to the parent when
		// hosted, else to this activity.
		case CMENU_PLAYQ_PICKER:
			String queuename = (String)mIndex.getAdapter().getItem(mSelectedPosition);
			Activity parent = getParent();
			String title = PlayQPicker.startPicking(getApplicationContext(), queuename, parent);
			if (parent == null) setTitle(title);
			else parent.setTitle(title);
			handled = true;
		}

		// Ids not handled here fall through to the superclass.
		return handled ? handled : super.onContextItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// On RESULT_OK the new queue is loaded by the "name" extra and a dialog asks for video or
		// audio mode. show() does not block, so the selected row is added to the queue before the
		// user answers. Other results and request codes are ignored.
		switch (requestCode) {
		case NEW_PLAYQ:
			if (resultCode == RESULT_OK) {
				final PlayQ queue = PlayQ.loadForName(getApplicationContext(), intent.getExtras().getString("name"));
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage(R.string.msg_playq_mode);
				dialog.setTitle(R.string.new_playq);
				dialog.setPositiveButton(R.string.video, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						queue.setMode(PlayQ.MODE_VIDEO);
					}
				});
				dialog.setNegativeButton(R.string.audio, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						queue.setMode(PlayQ.MODE_AUDIO);
					}
				});
				dialog.show();
				addToPlayQ(queue, mSelectedPosition, true);
			}
			break;
		}
	}

	/**
	 * Album-like types add by album name, and the composer, artist and genre indexes add by row
	 * text. Device playlists are imported by MediaStore id, computed from mSelectedPosition rather
	 * than the parameter. Other types add nothing, though the toast still shows when requested.
	 */
	private void addToPlayQ(PlayQ queue, int selectedPosition, boolean showToast) {
		switch (mType) {
		case MeridianIndex.INDEX_ALBUM:
		case MeridianIndex.INDEX_ARTIST_ALBUMS:
		case MeridianIndex.INDEX_COMPOSER_ALBUMS:
		case MeridianIndex.INDEX_GENRE_ALBUMS:
			queue.addAlbum(getTextOn(selectedPosition));
			break;
		case MeridianIndex.INDEX_COMPOSER:
			queue.addComposer(getTextOn(selectedPosition));
			break;
		case MeridianIndex.INDEX_ARTIST:
			queue.addArtist(getTextOn(selectedPosition));
			break;
		case MeridianIndex.ANDROID_PLAYLIST:
			queue.importPlaylist(((PlaylistIndex)mIndex).getPlaylistIDAt(mSelectedPosition
					- PlaylistIndex.INHERENT_LISTS.size()));
			break;
		case MeridianIndex.INDEX_GENRE:
			queue.addGenre(getTextOn(selectedPosition));
			break;
		}

		if (showToast) Utils.showToast(getApplicationContext(), R.string.added_to_playq);
	}

	/**
	 * An adapter item is either a String or a MatrixCursor positioned on the row, whose "Text"
	 * column is read; getColumnIndexOrThrow throws when that column is missing.
	 */
	private String getTextOn(int selectedPosition) {
		Object item = getListAdapter().getItem(selectedPosition);
		if (item instanceof String) item = (String)item;
		else {
			MatrixCursor cursor = (MatrixCursor)item;
			item = cursor.getString(cursor.getColumnIndexOrThrow("Text"));
		}
		return (String)item;
	}

	/**
	 * Called from the rename dialog with the new name. Intimate playlists and play queues are
	 * renamed from the cached old name, other types are untouched, and the views are rebuilt in
	 * every case.
	 */
	public void onInputed(CharSequence newName) {
		switch (mType) {
		case MeridianIndex.INTIMATE:
			IntimatePlaylist.rename(mSelectedPlaylistName, newName.toString());
			break;
		case MeridianIndex.PLAYQ:
			PlayQ.renameTo(mSelectedPlaylistName, newName);
			break;
		}
		initViews();
	}

	@Override
	public boolean onSearchRequested() {
		// When hosted, for example inside a tab, the search request goes to the parent activity.
		return getParent() != null ? getParent().onSearchRequested() : super.onSearchRequested();
	}

	/**
	 * Copy the selected play queue into playlist.
	 * 
	 * @param qname
	 *            The play queue name
	 */
	private void exportToPlaylist(String qname) {
		// The queue's paths come grouped, and each group is resolved to track ids between
		// openAdapter and closeAdapter. A MediaStore playlist with the queue's name is then reused
		// and cleared, or created, and the ids are added to it.
		PlayQ q = PlayQ.loadForName(getApplicationContext(), qname);
		ArrayList<ArrayList<String>> pathLists = q.getSeperatedMQueueList();

		AudioTagManager.openAdapter(getApplicationContext());
		ArrayList<Integer> trackIds = new ArrayList<Integer>();
		for (ArrayList<String> list : pathLists) {
			String[] paths = list.toArray(new String[0]);
			AudioTagCursor cursor = AudioTagManager.getTag(this, paths);
			// The current row is read before moveToNext, so the first row counts; ids below zero
			// are skipped.
			do {
				int id = (int)cursor.getId();
				if (id >= 0) trackIds.add(id);
			} while (cursor.moveToNext());
			cursor.close();
		}
		AudioTagManager.closeAdapter();

		ContentResolver resolver = getContentResolver();
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Playlists._ID }, MediaStore.Audio.Playlists.NAME + "=?",
				new String[] { qname }, MediaStore.Audio.Playlists.NAME);
		// -1 marks that no playlist by this name exists; when several match, only the first row is
		// used.
		int id = -1;
		if (cursor != null) {
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) id = cursor.getInt(0);
			cursor.close();
		}
		Uri uri;
		if (id >= 0) {
			uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id);
			Utils.clearPlaylist(this, id);
		} else {
			ContentValues values = new ContentValues(1);
			values.put(MediaStore.Audio.Playlists.NAME, qname);
			uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
		}

		// Unboxes the collected ids into the int[] that addToPlaylist takes.
		int[] ids = new int[trackIds.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = trackIds.get(i);
		// parseId takes the playlist id from the URI, whether it came from withAppendedId or from
		// insert.
		PlaylistIndex.addToPlaylist(getApplicationContext(), ids, ContentUris.parseId(uri));
		Utils.showToast(this, R.string.playlist_notify);
	}

	/**
	 * Search the album art online. The request is made of the album name plus its composer or artist.
	 * 
	 * @param byComposer
	 *            Using composer tag rather than artist tag
	 */
	private void searchAlbumArt(boolean byComposer) {
		// getFetch gives the album name of the row, and only the first matching track is used.
		// With no tracks nothing happens, and a missing composer shows a toast and stops.
		// Otherwise SearchAlbumArtActivity gets the request URI, the album name and the track's
		// folder, and this activity finishes.
		String albumName = ((MusicIndex)mIndex).getFetch(mSelectedPosition);
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.MediaColumns.DATA,
				MediaStore.Audio.Media.COMPOSER,
				MediaStore.Audio.Media.ARTIST }, MediaStore.Audio.Media.ALBUM + "=?",
				new String[] { albumName }, null);
		if (cursor != null) {
			if (!cursor.moveToFirst()) {
				cursor.close();
				return;
			}
			String parentPath = new File(cursor.getString(0)).getParent();

			Uri uri;
			if (byComposer) {
				String composerName = cursor.getString(1);
				if (composerName == null) {
					Utils.showToast(this, R.string.no_composer);
					cursor.close();
					return;
				}
				uri = SearchAlbumArtActivity.getRequestUri(albumName, composerName);
			} else {
				uri = SearchAlbumArtActivity.getRequestUri(albumName, cursor.getString(2));
			}
			cursor.close();
			Intent intent = new Intent(this, SearchAlbumArtActivity.class);
			intent.setData(uri);
			intent.putExtra("album_name", albumName);
			intent.putExtra("parent_path", parentPath);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Deletes the album's customized artwork and calls SearchAlbumArtActivity.postWork for the
	 * album, then rebuilds the list.
	 */
	private void removeCustomizedAlbumArt() {
		String albumName = ((MusicIndex)mIndex).getFetch(mSelectedPosition);
		Utils.deleteCustomizedArtwork(getContentResolver(), albumName);
		SearchAlbumArtActivity.postWork(this, getContentResolver(), albumName);
		Utils.showToast(this, R.string.art_removed);
		initViews(); // Update
	}
}
