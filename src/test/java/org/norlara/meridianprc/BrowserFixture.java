package org.norlara.meridianprc;

import android.app.Application;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.myid3.MyID3;
import org.norlara.host.MediaStoreStandIn;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Test media under a folder of the calling test class, and reading BrowserActivity's rows. */
class BrowserFixture {

	/** An empty folder, made anew. */
	static File dir(String path) {
		File d = new File(path);
		SongFiles.delete(d);
		d.mkdirs();
		return d;
	}


	static File write(File dir, String name, String text) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	/** An mp3 (one silent MPEG-1 layer III frame) with an ID3v2 tag. */
	static File mp3(File dir, String name, String title, String artist, String album, String composer,
			String genre, int track) throws Exception {
		dir.mkdirs();
		File raw = new File(dir, name + ".raw");
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90;
		FileOutputStream out = new FileOutputStream(raw);
		out.write(frame);
		out.close();
		MusicMetadata m = new MusicMetadata();
		m.title = title; m.artist = artist; m.album = album; m.composer = composer; m.genre = genre;
		m.track = track;
		File f = new File(dir, name);
		MyID3 id3 = new MyID3();
		id3.setSkipId3v1();
		id3.write(raw, f, null, m);
		raw.delete();
		return f;
	}

	static void scan(Context ctx, File dir) {
		MediaStoreStandIn.scanTree(ctx.getApplicationContext(), dir);
	}

	static BrowserActivity open(Intent i) {
		BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, i).setup().get();
		settle();
		return a;
	}

	/** The host, with background tasks run at once on the calling thread. */
	static Application setUp() {
		Application app = Host.setUp("cn");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return app;
	}

	/** Lets posted results (fill tasks' ends, clicks) reach the main thread. */
	static void settle() {
		ShadowLooper.idleMainLooper();
	}

	/** Each row's column (line1L, Path, text ...), or the row text of a plain list. */
	static List<String> rows(ListActivity a, String column) {
		ArrayList<String> ret = new ArrayList<String>();
		ListAdapter ad = a.getListAdapter();
		for (int i = 0; ad != null && i < ad.getCount(); i++) {
			Object o = ad.getItem(i);
			ret.add(o instanceof Cursor ? ((Cursor) o).getString(((Cursor) o).getColumnIndexOrThrow(column))
					: String.valueOf(o));
		}
		return ret;
	}

	/** The context menu BrowserActivity builds for a row. */
	static ContextMenuBuilder contextMenu(BrowserActivity a, int pos) {
		ContextMenuBuilder m = new ContextMenuBuilder(a);
		ListView l = a.getListView();
		a.onCreateContextMenu(m, l, new AdapterView.AdapterContextMenuInfo(null, pos, l.getItemIdAtPosition(pos)));
		return m;
	}

	/** Picks the context menu item of a row by id, or by title when one is given. */
	static void choose(BrowserActivity a, int pos, int id, String title) {
		MenuItem item = find(contextMenu(a, pos), id, title);
		if (item == null) throw new AssertionError("no menu item " + id + " " + title);
		a.onContextItemSelected(item);
		settle();
	}

	static MenuItem find(Menu m, int id, String title) {
		for (int i = 0; i < m.size(); i++) {
			MenuItem item = m.getItem(i);
			if (item.getItemId() == id && (title == null || title.equals(String.valueOf(item.getTitle()))))
				return item;
			MenuItem sub = item.hasSubMenu() ? find(item.getSubMenu(), id, title) : null;
			if (sub != null) return sub;
		}
		return null;
	}

	/** Ids of the options menu an activity builds and prepares. */
	static List<Integer> optionIds(android.app.Activity a) {
		RoboMenu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < m.size(); i++) ids.add(m.getItem(i).getItemId());
		return ids;
	}

	/** Presses a button of the latest alert dialog. */
	static void press(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		settle();
	}

	static void tap(ListActivity a, int pos) {
		ListView l = a.getListView();
		l.performItemClick(null, pos, l.getItemIdAtPosition(pos));
		settle();
	}
}
