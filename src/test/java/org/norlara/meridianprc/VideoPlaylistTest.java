package org.norlara.meridianprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlara.host.MediaStoreStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Video playlists (.mip files): made, filled and edited from the lists, and played. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlaylistTest {
	/**
	 * tearDown deletes only the files directly in DIR and then DIR itself, so DIR must stay flat;
	 * setUp must also have created it, or listFiles returns null.
	 */
	private static final File DIR = new File(Host.SDCARD, "Video/VideoPlaylistTest");
	private static final String NAME = "VideoPlaylistTest";
	/**
	 * The name typed into the create screen, and NAME + "2" typed by the rename test, must match
	 * these two paths, or the assertions read the wrong file.
	 */
	private static final File MIP = new File("/sdcard/VideoPlaylist/" + NAME + ".mip");
	private static final File RENAMED = new File("/sdcard/VideoPlaylist/" + NAME + "2.mip");
	private Application app;
	private File a, b, c;

	@Before
	public void setUp() throws Exception {
		app = Host.setUp("cn");
		DIR.mkdirs();
		// The tests below expect rows 0 and 2 of the scanned list to be a and c.
		a = video("a.mp4");
		b = video("b.mp4");
		c = video("c.mp4");
		MediaStoreStandIn.scanTree(app, DIR);
	}

	@After
	public void tearDown() {
		for (File f : DIR.listFiles()) f.delete();
		DIR.delete();
		MIP.delete();
		RENAMED.delete();
	}

	private File video(String name) throws Exception {
		File f = new File(DIR, name);
		// Opening and closing a stream makes an empty file; the tests check only paths and URIs,
		// never content.
		new FileOutputStream(f).close();
		return f;
	}

	private static String uri(File f) {
		return Uri.fromFile(f).toString();
	}

	private static List<String> mip(File f) throws Exception {
		return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
	}

	private BrowserActivity browser(Intent i) {
		// idleMainLooper runs work the activity posted while starting, and populateItems makes the
		// ListView create row views, so getChildAt in longPress finds one.
		BrowserActivity act = Robolectric.buildActivity(BrowserActivity.class, i).setup().get();
		ShadowLooper.idleMainLooper();
		shadowOf(act.getListView()).populateItems();
		return act;
	}

	/** Long press on a row, then the menu item of that title (looked for in submenus too). */
	private static void longPress(Activity act, ListView list, int pos, String... titles) {
		Menu menu = new ContextMenuBuilder(act);
		// The row view, position and id all come from pos, so the activity sees the same number as
		// position and id.
		act.onCreateContextMenu((ContextMenuBuilder) menu, list,
				new AdapterView.AdapterContextMenuInfo(list.getChildAt(pos), pos, pos));
		MenuItem item = null;
		// Titles form a path: each is looked up in the current menu, and a hit that owns a submenu
		// becomes the menu for the next title. Only the last hit is selected, for example the
		// add-to-playlist item followed by a playlist name in its submenu.
		for (String title : titles) {
			item = null;
			for (int k = 0; k < menu.size() && item == null; k++)
				if (title.equals(menu.getItem(k).getTitle().toString())) item = menu.getItem(k);
			assertNotNull(title, item);
			if (item.hasSubMenu()) menu = item.getSubMenu();
		}
		act.onContextItemSelected(item);
	}

	@Test
	public void createAddAndPlayFromTheIndex() throws Exception {
		BrowserActivity all = browser(new Intent(app, BrowserActivity.class).putExtra("browser_type", 5));
		ListView list = all.getListView();
		// Choosing New playlist on row 0 starts the create screen for a result, with mode 1 in its
		// intent.
		longPress(all, list, 0, app.getString(R.string.cmenu_addtoplaylist), app.getString(R.string.new_playlist));
		ShadowActivity.IntentForResult ask = shadowOf(all).getNextStartedActivityForResult();
		assertEquals(1, ask.intent.getIntExtra("mode", -1));
		CreatePlaylistActivity create = Robolectric.buildActivity(CreatePlaylistActivity.class, ask.intent).setup().get();
		((EditText) create.findViewById(R.id.playlist)).setText(NAME);
		create.findViewById(R.id.create).performClick();
		assertTrue(create.isFinishing());
		// Handing the create screen's result back lets the browser write the new playlist, holding
		// only row 0's video a.
		shadowOf(all).receiveResult(ask.intent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
		assertEquals(Arrays.asList(uri(a)), mip(MIP));

		// Picking the now-existing NAME from the same submenu appends row 2's video c.
		longPress(all, list, 2, app.getString(R.string.cmenu_addtoplaylist), NAME);
		assertEquals(Arrays.asList(uri(a), uri(c)), mip(MIP));

		// The index lists it after the built-in rows and opens it in the browser.
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class,
				new Intent(app, IndexActivity.class).putExtra("index_type", 5)).setup().get();
		// Built-in rows come first, so the playlist's row must be above 0.
		int row = position(index.getListView(), NAME);
		assertTrue(row > 0);
		shadowOf(index.getListView()).performItemClick(row);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(9, opened.getIntExtra("browser_type", -1));
		BrowserActivity playlist = browser(opened);
		// Row 1 is c: the player intent carries c, while the queue holds the whole playlist in
		// file order.
		shadowOf(playlist.getListView()).performItemClick(1);
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.fromFile(c), play.getData());
		assertEquals(Arrays.asList(Uri.fromFile(a), Uri.fromFile(c)), VideoPlayActivity.sQueue.getUriList());
	}

	/**
	 * Adapter items are compared to text with equals, so this finds only String items; -1 means no
	 * row matched.
	 */
	private static int position(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text.equals(list.getAdapter().getItem(i))) return i;
		return -1;
	}

	@Test
	public void entriesRemovedAndMovedKeepingStreamsAndMissingFiles() throws Exception {
		String web = "http://127.0.0.1:8080/clip.mp4";
		String gone = uri(new File(DIR, "gone.mp4"));
		Files.write(MIP.toPath(), Arrays.asList(uri(a), web, gone, uri(b), uri(c)), StandardCharsets.UTF_8);
		BrowserActivity act = browser(new Intent(app, BrowserActivity.class).putExtra("browser_type", 9)
				.putExtra("playlist", NAME));
		assertEquals(3, act.getListView().getAdapter().getCount());
		longPress(act, act.getListView(), 2, app.getString(R.string.move_up));
		assertEquals(Arrays.asList(uri(a), web, gone, uri(c), uri(b)), mip(MIP));
		longPress(act, act.getListView(), 0, app.getString(R.string.move_down));
		assertEquals(Arrays.asList(uri(c), web, gone, uri(a), uri(b)), mip(MIP));
		longPress(act, act.getListView(), 2, app.getString(R.string.move_top));
		assertEquals(Arrays.asList(uri(b), web, gone, uri(a), uri(c)), mip(MIP));
		longPress(act, act.getListView(), 0, app.getString(R.string.move_bottom));
		assertEquals(Arrays.asList(uri(c), web, gone, uri(a), uri(b)), mip(MIP));
		longPress(act, act.getListView(), 1, app.getString(R.string.delete_from_playlist));
		assertEquals(Arrays.asList(uri(c), web, gone, uri(b)), mip(MIP));
		assertEquals(2, act.getListView().getAdapter().getCount());
	}

	@Test
	public void renameAndDeleteFromTheIndex() throws Exception {
		Files.write(MIP.toPath(), Arrays.asList(uri(a)), StandardCharsets.UTF_8);
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class,
				new Intent(app, IndexActivity.class).putExtra("index_type", 5)).setup().get();
		// The rename dialog opens filled with the current name; confirming with NAME + "2" moves
		// the file and keeps its lines.
		longPress(index, index.getListView(), position(index.getListView(), NAME), app.getString(R.string.rename));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) dialog.findViewById(R.id.input);
		assertEquals(NAME, input.getText().toString());
		input.setText(NAME + "2");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets any work queued by the click finish before the files are
		// checked.
		ShadowLooper.idleMainLooper();
		assertFalse(MIP.exists());
		assertEquals(Arrays.asList(uri(a)), mip(RENAMED));

		longPress(index, index.getListView(), position(index.getListView(), NAME + "2"), app.getString(R.string.delete));
		// Delete asks first; confirming removes both the file and its row from the index list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(RENAMED.exists());
		assertEquals(-1, position(index.getListView(), NAME + "2"));
	}
}
