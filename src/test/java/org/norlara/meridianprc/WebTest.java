/*
 * Robolectric tests of WebBrowserActivity, each started with the intent the main screen's help
 * menu item fires, captured fresh in setUp. back() builds back-key events with a chosen hold time,
 * so short and long presses can be told apart. The tests check that the help URL loads and can be
 * handed to an outside viewer, and that short backs walk page history before closing. They also
 * check that a long back asks first, that a non-http scheme closes at once, and that resource-load
 * progress polling stops with the screen.
 */
package org.norlara.meridianprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlara.meridianprc.internet.EmbeddedWebView;
import org.norlara.meridianprc.internet.WebBrowserActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The in-app browser, opened for help from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
	/**
	 * Its data is an http or https URL, which the first test asserts.
	 */
	Intent help;

	@Before
	public void setUp() {
		Host.setUp("cn");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_help);
		help = shadowOf(main).getNextStartedActivity();
	}

	static KeyEvent back(int action, long heldMs) {
		long now = SystemClock.uptimeMillis();
		// The down time is heldMs before the event time, so the event reports a press held that
		// long: 0 for a short press, 1500 for a long one.
		return new KeyEvent(now - heldMs, now, action, KeyEvent.KEYCODE_BACK, 0);
	}

	@Test
	public void showsHelpGoesBackAndOpensInBrowser() {
		WebBrowserActivity web = Robolectric.buildActivity(WebBrowserActivity.class, help).setup().get();
		EmbeddedWebView view = web.findViewById(R.id.webview);
		assertTrue(help.getData().getScheme().startsWith("http"));
		assertEquals(help.getData().toString(), shadowOf(view).getLastLoadedUrl());

		shadowOf(web).clickMenuItem(0); // open in browser
		// The menu item hands the same URL to a VIEW intent.
		Intent browser = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(help.getData(), browser.getData());

		// A short back steps back through the pages, then closes.
		shadowOf(view).pushEntryToHistory(help.getData().toString()); // the host's page history
		// With two history entries, one short back returns to the help page and leaves the screen
		// open. The second back, sent as key-up only, finds nothing to go back to and finishes the
		// screen.
		shadowOf(view).pushEntryToHistory("http://127.0.0.1/next");
		web.onKeyDown(KeyEvent.KEYCODE_BACK, back(KeyEvent.ACTION_DOWN, 0));
		web.onKeyUp(KeyEvent.KEYCODE_BACK, back(KeyEvent.ACTION_UP, 0));
		assertEquals(help.getData().toString(), view.getOriginalUrl());
		assertFalse(web.isFinishing());
		web.onKeyUp(KeyEvent.KEYCODE_BACK, back(KeyEvent.ACTION_UP, 0));
		assertTrue(web.isFinishing());
	}

	@Test
	public void progressPollingEndsWithTheScreen() throws Exception {
		// Threads alive before the screen starts are ignored, so only Timer threads it creates are
		// checked; java.util.Timer names its threads Timer-N by default.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<WebBrowserActivity> ctl = Robolectric.buildActivity(WebBrowserActivity.class, help).setup();
		EmbeddedWebView view = ctl.get().findViewById(R.id.webview);
		// Two resource loads start the polling that destroy must stop.
		ctl.get().onWebViewLoadResource(view, "http://127.0.0.1/a.css");
		ctl.get().onWebViewLoadResource(view, "http://127.0.0.1/b.js");
		ctl.pause().stop().destroy();
		// Each new Timer thread gets up to 2000 ms to end after destroy.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (before.contains(t) || !t.getName().startsWith("Timer-")) continue;
			t.join(2000);
			assertFalse(t.isAlive());
		}
	}

	@Test
	public void longBackAsksBeforeClosingAndOtherSchemesClose() {
		WebBrowserActivity web = Robolectric.buildActivity(WebBrowserActivity.class, help).setup().get();
		// A 1500 ms hold on key-down shows the back_confirm dialog instead of going back;
		// confirming and idling the looper then finishes the screen.
		web.onKeyDown(KeyEvent.KEYCODE_BACK, back(KeyEvent.ACTION_DOWN, 1500));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(web.getString(R.string.back_confirm), shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(web.isFinishing());

		// The same help intent with an ftp URL makes the screen finish during setup.
		Intent ftp = new Intent(help).setData(Uri.parse("ftp://127.0.0.1/file"));
		assertTrue(Robolectric.buildActivity(WebBrowserActivity.class, ftp).setup().get().isFinishing());
	}
}
