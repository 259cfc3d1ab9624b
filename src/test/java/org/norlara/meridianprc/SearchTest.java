/*
 * Tests media search end to end against a folder built by IndexActivityTest.media and one play
 * queue file named Q. It covers the suggestion provider named in MainActivity's searchable
 * metadata, and the search action MainActivity turns into an index screen of type 11. It also
 * covers the view intents each result row sends back through MainActivity to a player, the browser
 * or an artist index. setUp writes the folder and queue file and tearDown removes both, so each
 * test starts from the same media.
 */
package org.norlara.meridianprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlara.host.MediaStoreStandIn;
import org.norlara.meridianprc.core.FileListMQueue;
import org.norlara.meridianprc.core.MQueue;
import org.norlara.meridianprc.musicactv.StandardMusicPlayActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Media search: the suggestion provider, MainActivity's routing and the search index (type 11). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * Name of the queue file written in setUp; hits keeps only play queues ending in it, so queues
	 * from other tests do not change the expected lists.
	 */
	static final String Q = "SearchTest Alpha";
	Application app;
	File dir;

	@Before
	public void setUp() throws Exception {
		app = Host.setUp("cn");
		dir = IndexActivityTest.media(app, "SearchTest");
		// The queue holds the line "1" and one LocalAudio entry for a.mp3 in the test folder; the
		// Alpha in its name lets the queue itself match the query Al.
		Files.write(new File("/sdcard/PlayQueues/" + Q + ".mpq").toPath(),
				Arrays.asList("1", "LocalAudio<>file://" + dir + "/a.mp3"));
	}

	@After
	public void tearDown() {
		SongFiles.delete(dir);
		new File("/sdcard/PlayQueues/" + Q + ".mpq").delete();
	}

	/** Text and Uri of each row; play queues of other names are left out. */
	static List<String> hits(Cursor c, String text, String uri) {
		List<String> r = new ArrayList<String>();
		while (c.moveToNext()) {
			String u = c.getString(c.getColumnIndex(uri));
			// Rows whose Uri starts with plaq: are play queues; of these only the one ending in Q
			// is kept, while every other row passes.
			if (!u.startsWith("plaq:") || u.endsWith(Q)) r.add(c.getString(c.getColumnIndex(text)) + " " + u);
		}
		c.close();
		return r;
	}

	@Test
	public void suggestionsComeFromTheSearchableProvider() throws Exception {
		// Follows MainActivity's manifest metadata to its searchable XML, so the test uses the
		// same authority, selection and intent action as the system search dialog.
		int xml = app.getPackageManager().getActivityInfo(new ComponentName(app, MainActivity.class),
				PackageManager.GET_META_DATA).metaData.getInt("android.app.searchable");
		XmlResourceParser p = app.getResources().getXml(xml);
		while (p.getName() == null || !p.getName().equals("searchable")) p.next();
		String ns = "http://schemas.android.com/apk/res/android";
		String authority = p.getAttributeValue(ns, "searchSuggestAuthority");
		assertEquals(Intent.ACTION_VIEW, p.getAttributeValue(ns, "searchSuggestIntentAction"));
		// As the search dialog asks: the typed text as the selection's argument.
		Uri uri = Uri.parse("content://" + authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "?limit=50");
		String sel = p.getAttributeValue(ns, "searchSuggestSelection");
		Cursor c = app.getContentResolver().query(uri, null, sel, new String[] { "Al" }, null);
		// Hits come as video, then songs, albums and play queues, each with a Uri naming the item
		// so the suggestion's view intent can open it.
		assertEquals(Arrays.asList("Alpha Clip content://media/external/video/media/1",
				"Alpha Song content://media/external/audio/media/1",
				"First Album content://media/external/audio/albums/1",
				"Second Album content://media/external/audio/albums/2",
				"Third Album content://media/external/audio/albums/3",
				Q + " plaq://external/" + Q),
				hits(c, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA));
		c = app.getContentResolver().query(uri, null, sel, new String[] { "bob" }, null);
		// Lowercase bob still finds the artist Bob.
		assertEquals(Arrays.asList("Bob content://media/external/audio/artists/2"),
				hits(c, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA));
	}

	@Test
	public void searchIndexListsHitsAndEachOpensItsScreen() {
		Intent search = new Intent(Intent.ACTION_SEARCH).setClass(app, MainActivity.class)
				.putExtra(SearchManager.QUERY, "Al");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, search).setup();
		// MainActivity does not list results itself; it starts the index screen with type 11 and
		// the query.
		Intent i = IndexActivityTest.next();
		assertEquals(11, i.getIntExtra("index_type", 0));
		IndexActivity results = Robolectric.buildActivity(IndexActivity.class, i).setup().get();
		assertEquals("Meridian - Searching for \"Al\"", results.getTitle().toString());
		List<String> rows = IndexActivityTest.rows(results);
		assertEquals(Arrays.asList("Alpha Clip", "Alpha Song", "First Album"), rows.subList(0, 3));
		// Clears earlier dialogs so the null check sees only what the long press opened.
		ShadowDialog.reset();
		IndexActivityTest.longPress(results, "Alpha Song"); // no menu for search rows
		assertNull(ShadowDialog.getLatestDialog());

		String[][] expect = { { "Alpha Clip", VideoPlayActivity.class.getName(), "content://media/external/video/media/1" },
				{ "Alpha Song", StandardMusicPlayActivity.class.getName(), "file://" + dir + "/a.mp3" },
				{ "Second Album", BrowserActivity.class.getName(), "Second Album" },
				{ Q, BrowserActivity.class.getName(), "PlayQ: " + Q } };
		for (String[] e : expect) {
			IndexActivityTest.tap(results, e[0]);
			Intent view = IndexActivityTest.next();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			// MainActivity routes each view intent: video Uri to the video player, song to the
			// music player by file path, album to the browser by key_fetch, play queue to the
			// browser by its playlist name.
			main.newIntent(view);
			Intent opened = IndexActivityTest.next();
			assertEquals(e[1], opened.getComponent().getClassName());
			String data = opened.getDataString() != null ? opened.getDataString()
					: opened.hasExtra("key_fetch") ? opened.getStringExtra("key_fetch") : opened.getStringExtra("playlist");
			assertEquals(e[2], data);
		}
		// Opening the song made a file-list queue current at that track.
		assertEquals(dir + "/a.mp3", ((FileListMQueue) MQueue.getCurrentQueue()).getCurrentPath());

		main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/audio/artists/1")));
		Intent artist = IndexActivityTest.next();
		// An artist Uri opens the index of type 8 filtered by that artist's name.
		assertEquals(8, artist.getIntExtra("index_type", 0));
		assertEquals("Ann", artist.getStringExtra("top_fetch"));
		// a track deleted since it was found opens nothing
		main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/audio/media/999")));
		assertNull(IndexActivityTest.next());
	}

	@Test
	public void oneCharacterAndUnmatchedQueriesShowEmptyLists() throws Exception {
		IndexActivityTest.song(dir, "song.mp3", "歌", "Ann", "First Album", "Cole", "Jazz");
		MediaStoreStandIn.scanTree(app, dir);
		// After the one-character title is added and scanned, the letter a and an unmatched phrase
		// give empty lists while that title finds itself.
		assertEquals(Arrays.asList(), IndexActivityTest.rows(search("a")));
		assertEquals(Arrays.asList(), IndexActivityTest.rows(search("no such title")));
		assertEquals(Arrays.asList("歌"), IndexActivityTest.rows(search("歌")));
	}

	private IndexActivity search(String query) {
		return Robolectric.buildActivity(IndexActivity.class, new Intent(app, IndexActivity.class)
				.putExtra("index_type", 11).putExtra("query", query)).setup().get();
	}
}
