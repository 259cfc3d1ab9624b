/*
 * Tests the toolkit's rating sync between a song's rating in the tag database and the rating in
 * its file, driving the real activity and its dialog. Each test creates one MP3 under DIR, and
 * rate sets its database rating. sync then runs with the dialog button that picks a side, and
 * rating reads the database value back. AsyncTasks run inline and the main looper is idled, so
 * each sync has finished before the next line runs.
 */
package org.norlara.meridianprc.toolkit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlara.host.MediaStoreStandIn;
import org.norlara.meridianprc.Host;
import org.norlara.meridianprc.SongFiles;
import org.norlara.meridianprc.ToolkitListActivity;
import org.taltalix.ro.taglib.AudioTagCursor;
import org.taltalix.ro.taglib.AudioTagManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class RatingSynchronizerTest {
	private static final File DIR = new File("/sdcard/Music/RatingSynchronizerTest");
	private Application app;
	private ToolkitListActivity toolkit;
	private String path;

	@Before
	public void setUp() throws Exception {
		app = Host.setUp("cn");
		path = SongFiles.mp3(new File(DIR, "r.mp3"), "R").getPath();
		MediaStoreStandIn.scanTree(app, DIR);
		// Runs every AsyncTask on the calling thread, so work the sync starts in the background is
		// done by the time the click returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		toolkit = Robolectric.buildActivity(ToolkitListActivity.class, new Intent()).setup().get();
	}

	@After
	public void tearDown() {
		SongFiles.delete(DIR);
	}

	/** Toolkit > Sync ratings, answering "File" (positive) or "Meridian" (neutral). */
	private void sync(int button) {
		shadowOf(toolkit.getListView()).performItemClick(1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		// Runs the messages posted to the main thread during the sync before the test goes on.
		ShadowLooper.idleMainLooper();
	}

	private void rate(int rating) {
		AudioTagManager.updateOrInsertOneIndex_openExtraDB(app, path, "rating", rating);
	}

	private int rating() {
		AudioTagManager.openAdapter(app);
		AudioTagCursor c = AudioTagManager.getSingleTag_noOpenDB(app, path);
		int r = c.getRating();
		c.close();
		AudioTagManager.closeAdapter();
		return r;
	}

	@Test
	public void ratingIsWrittenToFileAndReadBack() {
		rate(4);
		sync(DialogInterface.BUTTON_NEUTRAL);
		// The sync must leave only the song in the folder, with no extra file beside it.
		assertEquals(1, DIR.list().length);
		rate(0);
		sync(DialogInterface.BUTTON_POSITIVE);
		assertEquals(4, rating());
	}

	@Test
	public void conflictKeepsTheChosenSide() {
		rate(4);
		sync(DialogInterface.BUTTON_NEUTRAL);
		rate(2);
		sync(DialogInterface.BUTTON_POSITIVE);
		assertEquals(4, rating());
		rate(2);
		sync(DialogInterface.BUTTON_NEUTRAL);
		rate(0);
		// The database holds 0 and Meridian is chosen, yet the test expects the file's 2 back, so
		// a zero rating does not replace the file's rating.
		sync(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(2, rating());
	}
}
