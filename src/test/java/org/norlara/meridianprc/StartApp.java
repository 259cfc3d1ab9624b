/*
 * Runs the app's start once on the host and prints what a person would see instead of asserting
 * it. Before the launcher intent, the test seeds the media store from the host SD card, points
 * album-art search at ImageSearchStandIn and binds the music service, so the screens open with
 * data. show prints an activity's visible texts through print and saves a PNG of its window.
 * showTab builds a tab's activity itself from the tab's intent.
 */
package org.norlara.meridianprc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlara.host.ImageSearchStandIn;
import org.norlara.host.MediaStoreStandIn;
import org.norlara.meridianprc.internet.SearchAlbumArtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start on its host, for a person to look at: `mvn -q test -Dtest=StartApp`. Starts
 * StartupActivity with the launcher intent, follows the activity it starts, opens the current
 * tab's screen, prints titles, tab labels and visible rows, and writes screenshots under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowAndlessInterface.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = Host.setUp("cn");
		MediaStoreStandIn.scanTree(app, Host.SDCARD);
		PreferenceManager.getDefaultSharedPreferences(app).edit() // album-art searches go to the stand-in
				.putString(SearchAlbumArtActivity.PREF_SEARCH_URL, ImageSearchStandIn.start()).commit();
		Host.bindMusicService(app);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, StartupActivity.class);
		// setup runs the startup activity through resume; any activity it asks to start is only
		// recorded, and getNextStartedActivity hands back that intent or null.
		Activity start = Robolectric.buildActivity(StartupActivity.class, launch).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		if (next == null) {
			System.out.println("StartupActivity started nothing");
			return;
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		show("main", main);
		TabHost tabs = main.getTabHost();
		StringBuilder labels = new StringBuilder();
		// Labels are read in this fixed tab order, and a tag with no tab is left out.
		for (int id : new int[] { R.string.playq, R.string.folder, R.string.video, R.string.music,
				R.string.audiobook, R.string.toolkit }) {
			TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(app.getString(id));
			if (spec != null) labels.append('[').append(shadowOf(spec).getIndicatorLabel()).append("] ");
		}
		System.out.println("Tabs: " + labels);
		// A dialog opened during the start is printed and dismissed before the tabs are shown.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog shown:");
			print(dialog.getWindow().getDecorView(), "  ");
			dialog.dismiss();
		}
		String current = tabs.getCurrentTabTag();
		System.out.println("Current tab: " + current);
		showTab(tabs, current);
		// The play queue tab is shown as well when another tab is current, so both appear in the
		// output.
		if (!current.equals(app.getString(R.string.playq))) showTab(tabs, app.getString(R.string.playq));
	}

	/** Starts a tab's activity from its tab intent, as the host's TabHost starts none. */
	private static void showTab(TabHost tabs, String tag) throws Exception {
		TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(tag);
		if (spec == null) return;
		Intent tabIntent = shadowOf(spec).getContentAsIntent();
		// The tab intent names its activity class as a string; asSubclass fails at once if that
		// class is not an Activity.
		Class<? extends Activity> cls = Class.forName(tabIntent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// \W removes every character outside ASCII letters, digits and underscore, so a tag such
		// as Play Queue gives tab-PlayQueue.png.
		show("tab-" + tag.replaceAll("\\W", ""), Robolectric.buildActivity(cls, tabIntent).setup().get());
	}

	private static void show(String name, Activity a) throws Exception {
		System.out.println("== " + a.getClass().getSimpleName() + ": " + a.getTitle());
		View root = a.getWindow().getDecorView();
		print(root, "  ");
		// A window that has not been laid out has width or height 0, which createBitmap rejects,
		// so each side is at least 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   screenshot: " + png.getAbsolutePath());
	}

	/** Prints the text of each shown TextView, one line per row of a list. */
	private static void print(View v, String indent) {
		// Anything not VISIBLE, whether gone or invisible, is skipped along with its whole
		// subtree.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) System.out.println(indent + t);
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			// A list's children are the rows it has laid out, and each is printed under its own
			// row heading with a deeper indent.
			boolean list = v instanceof android.widget.AbsListView;
			for (int i = 0; i < g.getChildCount(); i++) {
				if (list) System.out.println(indent + "row " + i + ":");
				print(g.getChildAt(i), list ? indent + "  " : indent);
			}
		}
	}
}
