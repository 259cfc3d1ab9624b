/*
 * Drives the album art features as a user would. One album with one track is put in the media
 * store, the album index is opened, and its context menu starts the art search.
 * savesPickedImageAsAlbumArt follows a picked image through to the saved file, the artwork loader
 * and the list row, then removes the art. The other test checks the two searches that find
 * nothing, and waitFor covers the steps that finish later.
 */
package org.norlara.meridianprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.norlara.meridianprc.ToolkitTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlara.host.ImageSearchStandIn;
import org.norlara.host.MediaStoreStandIn;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.internet.SearchAlbumArtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Album art from the web image search (the stand-in server), from the album list's menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumArtTest {
	static final File MUSIC = new File("/sdcard/Music/AlbumArtTest");
	static final String ALBUM = "AlbumArtTest Album";
	/**
	 * The path the saved art is expected at, named after the album; tearDown deletes it because it
	 * lies outside MUSIC.
	 */
	static final File ART = new File("/sdcard/AlbumArt/" + ALBUM + ".jpg");
	Application app;

	@Before
	public void setUp() throws Exception {
		app = Host.setUp("cn");
		// Points the art search at the address that ImageSearchStandIn.start() returns.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(SearchAlbumArtActivity.PREF_SEARCH_URL, ImageSearchStandIn.start()).commit();
		ToolkitTest.mp3(new File(MUSIC, "a.mp3"), ALBUM, null, null);
		MediaStoreStandIn.scanTree(app, MUSIC);
	}

	@After
	public void tearDown() {
		SongFiles.delete(MUSIC);
		ART.delete();
	}

	IndexActivity albums() {
		// Index type 2 opens the album list used by both tests.
		return Robolectric.buildActivity(IndexActivity.class,
				new Intent(app, IndexActivity.class).putExtra("index_type", 2)).setup().get();
	}

	/** Long-press on the first album, then the context item with this title. */
	void longPressFirst(IndexActivity index, int title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(index);
		// Menu info for position 0 makes the menu act on the first row.
		index.onCreateContextMenu(menu, index.getListView(), new AdapterView.AdapterContextMenuInfo(null, 0, 0));
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Every item with a matching title is selected, not just the first.
			if (app.getString(title).equals(String.valueOf(item.getTitle()))) index.onContextItemSelected(item);
		}
	}

	static boolean isGreen(int c) {
		// Each channel must be within 15 of 0x33, 0xAA and 0x55; the margin absorbs JPEG loss and
		// scaling.
		return Math.abs(Color.red(c) - 0x33) < 16 && Math.abs(Color.green(c) - 0xAA) < 16 && Math.abs(Color.blue(c) - 0x55) < 16;
	}

	@Test
	public void savesPickedImageAsAlbumArt() throws Exception {
		IndexActivity index = albums();
		longPressFirst(index, R.string.search_album_art);
		Intent search = shadowOf(index).getNextStartedActivity();
		// Choosing search closes the index screen and hands the album name and its folder to the
		// search screen.
		assertTrue(index.isFinishing());
		assertEquals(ALBUM, search.getStringExtra("album_name"));
		assertEquals(MUSIC.getPath(), search.getStringExtra("parent_path"));

		SearchAlbumArtActivity act = Robolectric.buildActivity(SearchAlbumArtActivity.class, search).setup().get();
		GridView grid = (GridView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
		// The title ends with the album once the search result has arrived.
		waitFor(() -> String.valueOf(act.getTitle()).endsWith(ALBUM));
		assertEquals(3, grid.getAdapter().getCount()); // the link that is no image is left out
		// Picks the second image, then confirms the save dialog.
		shadowOf(grid).performItemClick(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(act::isFinishing);
		assertEquals(app.getString(R.string.album_art_saved), ShadowToast.getTextOfLatestToast());
		assertTrue(ART.length() > 0);

		Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { "album_id" }, "album=?", new String[] { ALBUM }, null);
		c.moveToFirst();
		int albumId = c.getInt(0);
		c.close();
		// Reading the art back for the album's id must give the saved green image.
		assertTrue(isGreen(Utils.getArtworkQuick(app, albumId, 41, 40).getPixel(5, 5)));
		IndexActivity list = albums();
		ImageView row = list.getListView().getChildAt(0).findViewById(R.id.row_image);
		// The row image appears later, so the test waits for a bitmap.
		waitFor(() -> row.getDrawable() instanceof BitmapDrawable);
		Bitmap shown = ((BitmapDrawable) row.getDrawable()).getBitmap();
		assertTrue(isGreen(shown.getPixel(5, 5)));

		// Removing the art deletes the file, and the same lookup then finds none.
		longPressFirst(list, R.string.remove_album_art);
		assertFalse(ART.exists());
		assertNull(Utils.getArtworkQuick(app, albumId, 41, 40));
	}

	@Test
	public void searchWithoutTermsOrComposerFindsNothing() throws Exception {
		IndexActivity index = albums();
		// The track was made without a composer, so the composer search stops at a toast and
		// starts nothing.
		longPressFirst(index, R.string.by_composer); // the track has no composer tag
		assertEquals(app.getString(R.string.no_composer), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(index).getNextStartedActivity());

		Intent empty = new Intent(app, SearchAlbumArtActivity.class)
				.setData(SearchAlbumArtActivity.getRequestUri("", null)).putExtra("album_name", "");
		SearchAlbumArtActivity act = Robolectric.buildActivity(SearchAlbumArtActivity.class, empty).setup().get();
		waitFor(() -> app.getString(R.string.failed_get_image).equals(ShadowToast.getTextOfLatestToast()));
		// The grid stays empty after the failure toast.
		assertEquals(0, ((GridView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0)).getCount());
	}
}
