/*
 * Robolectric tests of the six music widget providers. Each widget is placed through
 * ShadowAppWidgetManager, the start requests it sends go to a MusicPlaybackService bound in setUp,
 * and the resulting views are read back. One test plays two scanned mp3 files and checks the song
 * data shown and that each button's click reaches the service. The other checks that a widget
 * shows empty title and position text when no queue is saved. tearDown stops the service and
 * deletes the song folder.
 */
package org.norlara.meridianprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.norlara.meridianprc.MusicServiceTest.mp3;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlara.host.MediaStoreStandIn;
import org.norlara.meridianprc.core.FileListMQueue;
import org.norlara.meridianprc.database.MConfig;
import org.norlara.meridianprc.widget.WidgetProvider1x2;
import org.norlara.meridianprc.widget.WidgetProvider1x4;
import org.norlara.meridianprc.widget.WidgetProvider2x4;
import org.norlara.meridianprc.widget.WidgetProvider3x4;
import org.norlara.meridianprc.widget.WidgetProvider4x3;
import org.norlara.meridianprc.widget.WidgetProvider4x4;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/** The six music widgets on a home screen, updated by MusicPlaybackService. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * Only the first test creates this folder; tearDown deletes it either way.
	 */
	private final File dir = new File("/sdcard/Music/WidgetTest");
	private Application app;
	private MusicPlaybackService service;
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() {
		app = Host.setUp("cn");
		service = Host.bindMusicService(app);
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	@After
	public void tearDown() {
		service.stop();
		SongFiles.delete(dir);
	}

	/** Places a widget; its update request reaches the service. */
	private View place(Class<? extends AppWidgetProvider> cls, int layout) {
		// Creating the widget runs the provider's update, whose requests wait until deliverStarts
		// hands them to the service; only then does getViewFor return the filled view.
		int id = widgets.createWidget(cls, layout);
		Host.deliverStarts(app, service);
		return widgets.getViewFor(id);
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	/**
	 * Delivering the starts and idling the looper lets the service act and push new widget views
	 * before the caller checks them.
	 */
	private void click(View widget, int id) {
		widget.findViewById(id).performClick();
		Host.deliverStarts(app, service);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void widgetsShowTheSongAndSendCommands() throws Exception {
		dir.mkdirs();
		String a = mp3(dir, "a.mp3", "Song A", "Artist A", "Album A", 20);
		String b = mp3(dir, "b.mp3", "Song B", "Artist B", "Album B", 20);
		MediaStoreStandIn.scanTree(app, dir);
		// Loading a two-song queue is what makes the position read "1/2" for the first song.
		FileListMQueue.load(app, "WidgetTest", new String[] { a, b });
		service.open(a, false);
		service.play();

		// The 4x4 widget is kept apart because artist, album and position are read only from it;
		// others[0] is the 1x2 widget.
		View w4x4 = place(WidgetProvider4x4.class, R.layout.widget_4x4_control);
		View[] others = { place(WidgetProvider1x2.class, R.layout.widget_1x2_control),
				place(WidgetProvider1x4.class, R.layout.widget_1x4_control),
				place(WidgetProvider2x4.class, R.layout.widget_2x4_control),
				place(WidgetProvider3x4.class, R.layout.widget_3x4_control),
				place(WidgetProvider4x3.class, R.layout.widget_4x3_control) };
		for (View w : others) assertEquals("Song A", text(w, R.id.title));
		assertEquals("Artist A", text(w4x4, R.id.artist));
		assertEquals("Album A", text(w4x4, R.id.album));
		assertEquals("1/2", text(w4x4, R.id.playlist_position));

		// Next switches the service to b, after which both the 4x4 and 1x2 views show Song B.
		click(w4x4, R.id.next);
		assertEquals(b, service.getPath());
		assertEquals("Song B", text(w4x4, R.id.title));
		assertEquals("Song B", text(others[0], R.id.title));
		click(w4x4, R.id.play_pause);
		assertTrue(!service.isPlaying());
		click(w4x4, R.id.prev);
		assertEquals(a, service.getPath());
		// Shuffle is checked through the stored MConfig value, read with "0" as default; repeat is
		// checked through the service's mode.
		click(w4x4, R.id.shuffle);
		assertEquals("1", MConfig.get(app, MConfig.SHUFFLE_MODE_MUSIC, "0"));
		click(w4x4, R.id.repeat);
		assertEquals(1, service.getRepeatMode());
		click(w4x4, R.id.stop);
		assertTrue(!service.isPlaying());
	}

	@Test
	public void widgetWithoutASavedQueueShowsNothing() {
		// With no queue and shuffle stored as on, placing a widget must leave the title and
		// position text empty.
		MusicPlaybackService.sQueue = null;
		MConfig.update(app, MConfig.SHUFFLE_MODE_MUSIC, "1");
		View w = place(WidgetProvider2x4.class, R.layout.widget_2x4_control);
		assertEquals("", text(w, R.id.title));
		assertEquals("", text(w, R.id.playlist_position));
	}
}
