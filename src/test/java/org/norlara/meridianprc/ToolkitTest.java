package org.norlara.meridianprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.ID3Tag;
import org.cmc.music.myid3.MyID3;
import org.cmc.music.myid3.id3v2.ID3v2FrameFlags;
import org.cmc.music.myid3.id3v2.MyID3v2Frame;
import org.cmc.music.myid3.id3v2.MyID3v2FrameData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlara.host.ImageSearchStandIn;
import org.norlara.host.MediaStoreStandIn;
import org.norlara.meridianprc.database.MediaDatabaseAdapter;
import org.norlara.meridianprc.internet.SearchAlbumArtActivity;
import org.norlara.meridianprc.mediainfo.PicDescRowAdapter;
import org.norlara.meridianprc.toolkit.DLMissingArtsActivity;
import org.norlara.meridianprc.toolkit.RatingSynchronizer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The toolkit list and each of its tools. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolkitTest {
	/**
	 * These are test-only subfolders, so tearDown can delete them whole without touching other
	 * media.
	 */
	static final File MUSIC = new File("/sdcard/Music/ToolkitTest"), VIDEO = new File("/sdcard/Video/ToolkitTest");
	/**
	 * The art download is expected to save the album's picture here, named after the album the
	 * songs carry.
	 */
	static final File ART = new File("/sdcard/AlbumArt/ToolkitTest Album.jpg");
	Application app;
	ToolkitListActivity toolkit;

	@Before
	public void setUp() {
		app = Host.setUp("cn");
		toolkit = Robolectric.buildActivity(ToolkitListActivity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		for (File dir : new File[] { MUSIC, VIDEO }) SongFiles.delete(dir);
		ART.delete();
	}


	/** An mp3 with a few silent frames and an ID3v2 tag (artist "Tester"), plus a POPM frame when given. */
	static File mp3(File f, String album, String genre, byte[] popm) throws Exception {
		f.getParentFile().mkdirs();
		// The tag writer copies a source file to f with the tag added, so the bare audio goes to a
		// side file first and is deleted afterwards.
		File raw = new File(f.getPath() + ".raw");
		// Eight 417-byte frames, each starting with the same four header bytes and zero after: for
		// i = 0 the header fills bytes 0–3, and the next fills 417–420.
		byte[] audio = new byte[417 * 8];
		for (int i = 0; i < audio.length; i += 417) {
			audio[i] = (byte) 0xFF; audio[i + 1] = (byte) 0xFB; audio[i + 2] = (byte) 0x90; audio[i + 3] = 0x64;
		}
		Files.write(raw.toPath(), audio);
		MusicMetadata m = new MusicMetadata();
		m.setSongTitle(f.getName());
		m.setArtist("Tester");
		m.setAlbum(album);
		m.setGenreName(genre);
		Vector<MyID3v2Frame> frames = new Vector<MyID3v2Frame>();
		// A POPM frame goes in only when bytes are given, so plain songs carry no rating at all.
		if (popm != null) frames.add(new MyID3v2FrameData("POPM", popm, new ID3v2FrameFlags()));
		new MyID3().write(raw, f, MusicMetadataSet.factoryMethod(null,
				new ID3Tag.V2((byte) 3, (byte) 0, new byte[0], m, frames), null, null), m);
		raw.delete();
		return f;
	}

	/** Idles the main looper until the condition holds (background tasks run on real threads). */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of idle plus a 20 ms sleep, about ten seconds, before the last check
		// fails with timed out.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One more idle after the loop, so anything posted just as the condition turned true has
		// run before the caller's asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", done.getAsBoolean());
	}

	static int count(Application app, Uri uri, String sel, String... args) {
		Cursor c = app.getContentResolver().query(uri, null, sel, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	void clickRow(int text) {
		ListView list = toolkit.getListView();
		// Idles first so the list has laid out its rows before the text is searched, then again so
		// the click's posted work runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText(app.getString(text))));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadsMissingAlbumArt() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(SearchAlbumArtActivity.PREF_SEARCH_URL, ImageSearchStandIn.start()).commit();
		mp3(new File(MUSIC, "a.mp3"), "ToolkitTest Album", null, null);
		MediaStoreStandIn.scanTree(app, MUSIC);
		clickRow(R.string.download_missing_album_arts);
		Intent next = shadowOf(toolkit).getNextStartedActivity();
		assertEquals(DLMissingArtsActivity.class.getName(), next.getComponent().getClassName());

		DLMissingArtsActivity dl = Robolectric.buildActivity(DLMissingArtsActivity.class, next).setup().get();
		TextView message = dl.findViewById(R.id.message);
		// The prompt ends with a line holding this test's album.
		assertTrue(message.getText().toString().endsWith("\nToolkitTest Album"));
		dl.findViewById(R.id.button).performClick();
		waitFor(() -> message.getText().toString().startsWith(app.getString(R.string.download_completed)));
		// (1/1) means one album was done out of the one that was missing.
		assertEquals(app.getString(R.string.download_completed) + " (1/1)", message.getText());
		assertTrue(ART.length() > 0);
		// The album has art now, so it is no longer missing.
		dl = Robolectric.buildActivity(DLMissingArtsActivity.class, next).setup().get();
		assertFalse(dl.findViewById(R.id.button).isEnabled());
	}

	@Test
	public void cancelledDownloadSavesNothing() throws Exception {
		mp3(new File(MUSIC, "a.mp3"), "ToolkitTest Album", null, null);
		MediaStoreStandIn.scanTree(app, MUSIC);
		ArrayList<Runnable> held = new ArrayList<Runnable>();
		// Tasks are collected instead of run, so the Cancel press lands before the download has
		// started.
		ShadowPausedAsyncTask.overrideExecutor((Executor) held::add);
		DLMissingArtsActivity dl = Robolectric.buildActivity(DLMissingArtsActivity.class).setup().get();
		dl.findViewById(R.id.button).performClick();
		Button ok = dl.findViewById(R.id.ok);
		assertEquals(app.getString(R.string.cancel), ok.getText());
		ok.performClick();
		// The held task runs only now, so it finds itself cancelled: nothing is saved and the
		// message reads cancelled.
		held.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.download_cancelled), ((TextView) dl.findViewById(R.id.message)).getText());
		assertFalse(ART.exists());
		// The first press cancels and leaves the screen open; the same button, pressed again,
		// closes it.
		assertFalse(dl.isFinishing());
		ok.performClick();
		assertTrue(dl.isFinishing());
	}

	static byte[] popm(String email, int value) {
		byte[] e = email.getBytes();
		// POPM layout is the email, a zero terminator, then the rating byte, with no play counter.
		// "no@email" is 8 bytes, so d has 10, d[8] stays 0 and d[9] takes the value.
		byte[] d = new byte[e.length + 2];
		System.arraycopy(e, 0, d, 0, e.length);
		d[e.length + 1] = (byte) value;
		return d;
	}

	static int dbRating(Application app, File f) {
		Cursor c = new MediaDatabaseAdapter(app).open().query("mp3_index", new String[] { "rating" }, "path=?",
				new String[] { f.getPath() }, null);
		// A song with no row in mp3_index reads 0, the same as an unrated one.
		int r = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return r;
	}

	void sync(int button) throws Exception {
		MediaStoreStandIn.scanTree(app, MUSIC);
		clickRow(R.string.sync_ratings);
		// The rating-sync choice is answered with the given button, and the run counts as ended
		// when the done toast appears.
		BrowserFixture.press(button);
		waitFor(() -> app.getString(R.string.done).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void syncsRatingsBothWays() throws Exception {
		File rated = mp3(new File(MUSIC, "rated.mp3"), "A", null, popm("no@email", 200));
		File plain = mp3(new File(MUSIC, "plain.mp3"), "A", null, null);
		ContentValues v = new ContentValues();
		v.put("path", plain.getPath());
		// The plain song starts with rating 4 only in the database, and the rated song only in its
		// file (200).
		v.put("rating", 4);
		new MediaDatabaseAdapter(app).open().replaceOrThrow("mp3_index", null, v);
		sync(AlertDialog.BUTTON_NEUTRAL); // Meridian keeps the database rating
		// Keeping database ratings still fills gaps both ways: the file-only 200 arrives in the
		// database as 4, and the database-only 4 goes into the plain file as POPM 196.
		assertEquals(4, dbRating(app, rated));
		byte[] written = null;
		for (MyID3v2Frame f : new MyID3().read(plain).id3v2Raw.frames) if ("POPM".equals(f.frameID)) written = f.dataBytes;
		assertEquals((byte) 196, written[written.length - 1]);
	}

	@Test
	public void popmValuesMapToStars() throws Exception {
		int[] values = { 1, 5, 29, 40, 64, 120, 128, 150, 196, 255 };
		int[] stars = { 1, 0, 2, 1, 2, 3, 3, 3, 4, 5 }; // 2-8 read 0 and 30-49 read 1
		// One song per value, named p<value>.mp3, all under the same email; the expected stars
		// line up with the values by index.
		for (int v : values) mp3(new File(MUSIC, "p" + v + ".mp3"), "A", null, popm("no@email", v));
		mp3(new File(MUSIC, "wmp.mp3"), "A", null, popm("Windows Media Player 9 Series", 128));
		sync(AlertDialog.BUTTON_POSITIVE); // the file's rating wins
		for (int i = 0; i < values.length; i++)
			assertEquals("POPM " + values[i], stars[i], dbRating(app, new File(MUSIC, "p" + values[i] + ".mp3")));
		// A POPM from another email at 128 also reads 3, the same as no@email at 128.
		assertEquals(3, dbRating(app, new File(MUSIC, "wmp.mp3")));
	}

	/** Songs of MUSIC with a rating in the database. */
	static int rated(Application app) {
		int n = 0;
		// Counts every entry of MUSIC by name; the tests that call this keep only songs there.
		for (String f : MUSIC.list()) if (dbRating(app, new File(MUSIC, f)) > 0) n++;
		return n;
	}

	/** Presses Cancel on the sync's progress dialog once a song's rating is in the database. */
	public static class CancelOnFirstRating extends Activity {
		@Override
		public Context getApplicationContext() {
			// On each call, checks whether the newest dialog is a showing ProgressDialog with a
			// rating already stored, and only then presses its neutral button and idles.
			Dialog d = ShadowDialog.getLatestDialog();
			if (d instanceof ProgressDialog && d.isShowing() && rated(getApplication()) > 0) {
				((ProgressDialog) d).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
				shadowOf(Looper.getMainLooper()).idle();
			}
			return super.getApplicationContext();
		}
	}

	@Test
	public void cancelledSyncStopsAtTheSongItIsOn() throws Exception {
		for (String n : new String[] { "a", "b", "c" }) mp3(new File(MUSIC, n + ".mp3"), "A", null, popm("no@email", 200));
		MediaStoreStandIn.scanTree(app, MUSIC);
		// Runnable::run makes the sync work on the test thread within the button press below, so
		// the dialog checks happen while it works.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		RatingSynchronizer.exec(Robolectric.buildActivity(CancelOnFirstRating.class).setup().get());
		BrowserFixture.press(AlertDialog.BUTTON_POSITIVE); // the file's rating wins
		Thread.interrupted(); // the cancel interrupts the thread that ran the sync, here the test's
		// Two of the three songs end rated, so the sync stopped before the last one.
		assertEquals(2, rated(app));
	}

	@Test
	public void reusedToolkitRowsShowTheirOwnState() {
		ListView list = toolkit.getListView();
		ListAdapter ad = list.getAdapter();
		// Row 0's text colour is the reference for a normal row.
		int colour = ((TextView) ad.getView(0, null, list).findViewById(R.id.row_text)).getCurrentTextColor();
		View v = ad.getView(0, ad.getView(6, null, list), list); // the greyed hint row's view, reused
		assertEquals(colour, ((TextView) v.findViewById(R.id.row_text)).getCurrentTextColor());
		// a row with a picture and a description, on the view of a row without either
		PicDescRowAdapter pics = new PicDescRowAdapter(toolkit, R.layout.listitem_pic_desc, PicDescRowAdapter.getCursor(Arrays.asList(
				new String[] { "1", "-2", "Off", "" }, new String[] { "2", String.valueOf(R.drawable.unknown_album), "On", "Desc" })),
				new String[] {}, new int[] {});
		// Row 1 drawn onto row 0's view must bring back its image and description and be enabled.
		v = pics.getView(1, pics.getView(0, null, list), list);
		assertEquals(View.VISIBLE, v.findViewById(R.id.row_image).getVisibility());
		assertEquals(View.VISIBLE, v.findViewById(R.id.row_desc).getVisibility());
		assertTrue(v.isEnabled());
	}

	@Test
	public void cleansVideoList() throws Exception {
		File kept = new File(VIDEO, "kept.mp4"), gone = new File(VIDEO, "gone.mp4");
		VIDEO.mkdirs();
		Files.write(kept.toPath(), new byte[64]);
		Files.write(gone.toPath(), new byte[64]);
		MediaStoreStandIn.scanTree(app, VIDEO);
		// gone keeps its store row after its file is deleted, which is what the cleaning has to
		// find.
		gone.delete();
		clickRow(R.string.clean_video);
		BrowserFixture.press(AlertDialog.BUTTON_POSITIVE);
		ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> !pd.isShowing());
		// Progress 2 means both rows were checked, not only the missing one.
		assertEquals(2, pd.getProgress());
		Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		assertEquals(1, count(app, videos, "_data=?", kept.getPath()));
		assertEquals(0, count(app, videos, "_data=?", gone.getPath()));
		assertTrue(kept.exists());
	}

	@Test
	public void cleansGenres() throws Exception {
		mp3(new File(MUSIC, "jazz.mp3"), "A", "Jazz", null);
		// A hidden path is not scanned but still counts, so the progress ends.
		mp3(new File(MUSIC, ".hidden/rock.mp3"), "A", "Rock", null);
		MediaStoreStandIn.scanTree(app, MUSIC);
		Uri genres = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
		assertEquals(2, count(app, genres, null));
		clickRow(R.string.clean_genre);
		BrowserFixture.press(AlertDialog.BUTTON_POSITIVE);
		ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Waits on progress instead of the dialog: the run is done once both songs are counted.
		waitFor(() -> pd.getProgress() == 2);
		assertEquals(2, pd.getMax());
		assertEquals(1, count(app, genres, "name=?", "Jazz"));
		assertEquals(0, count(app, genres, "name=?", "Rock"));
	}

	@Test
	public void rescansCard() throws Exception {
		// Points external storage at MUSIC so the rescan covers the new file, which was never
		// scanned.
		ShadowEnvironment.setExternalStorageDirectory(MUSIC.toPath());
		File f = mp3(new File(MUSIC, "new.mp3"), "A", null, null);
		clickRow(R.string.sd_rescan);
		assertEquals(app.getString(R.string.sd_rescan_hint), ShadowToast.getTextOfLatestToast());
		assertEquals(1, count(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?", f.getPath()));
	}

	@Test
	public void resolvesDuplicates() throws Exception {
		ShadowEnvironment.setExternalStorageDirectory(MUSIC.toPath());
		File f = mp3(new File(MUSIC, "dup.mp3"), "A", null, null);
		MediaStoreStandIn.scanTree(app, MUSIC);
		Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		ContentValues v = new ContentValues();
		v.put("_data", f.getPath());
		v.put("is_music", 1);
		// A second row for the same path creates the duplicate the tool has to remove.
		app.getContentResolver().insert(audio, v);
		assertEquals(2, count(app, audio, "_data=?", f.getPath()));
		ArrayList<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor((Executor) held::add);
		clickRow(R.string.resolve_duplicate);
		BrowserFixture.press(AlertDialog.BUTTON_POSITIVE);
		ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(pd.isShowing()); // the deletion waits for its worker, off the UI thread
		// The held worker runs only now; idling delivers its end, which closes the dialog and
		// shows the rescan hint.
		held.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pd.isShowing());
		assertEquals(1, count(app, audio, "_data=?", f.getPath()));
		assertEquals(app.getString(R.string.sd_rescan_hint), ShadowToast.getTextOfLatestToast());
	}
}
