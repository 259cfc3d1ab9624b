/*
 * Tests the settings screen reached from MainActivity's menu: stored defaults, the colour, folder
 * and gesture dialogs, the widget and tab switches, and the search over settings. Tests share the
 * default SharedPreferences and the MainActivity controller from setUp. openSettings pauses the
 * main screen as leaving it would, and the tab check later resumes it to see the restart. click
 * performs a preference click and then drains the main looper, so posted dialogs and writes finish
 * before any assertion.
 */
package org.norlara.meridianprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.youmi.android.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlara.meridianprc.widget.WidgetProvider4x4;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/** Every key the other classes read. */
	static final String[] KEYS = { "pref_order_by_key", "pref_orientation_browser_key", "pref_orientation_music_key",
			"pref_orientation_video_key", "pref_button_style_key", "pref_use_gestures_music_key",
			"pref_use_gestures_video_key", "pref_headset_key", "pref_skip_prev_sound_key", "pref_resume_after_call_key",
			"pref_keep_screen_on_key", "pref_scrobble_key", "pref_lyric_encoding_key", "pref_subtitle_size_key",
			"pref_subtitle_background_key", "pref_tap_for_panel_key", "pref_exit_on_end_key", "pref_resume_rewind_key",
			"pref_rapid_browser_key", "pref_rapid_list_key", "pref_rapid_video_list_key", "pref_album_level_key",
			"pref_list_noart_key", "pref_video_gallery_key", "pref_audiobook_folder_key", "pref_vibration_key",
			"pref_disable_notification_sound_key", "pref_usetab_audiobook_key" };
	/** The booleans the readers default to true; every other is false. */
	static final List<String> TRUE = Arrays.asList("pref_resume_after_call_key", "pref_use_gestures_music_key",
			"pref_use_gestures_video_key", "pref_headset_key", "pref_skip_prev_sound_key", "pref_video_gallery_key",
			"pref_album_level_key", "pref_subtitle_background_key", "pref_vibration_key", "pref_usetab_file_key",
			"pref_usetab_video_key", "pref_usetab_music_key", "pref_usetab_playq_key", "pref_usetab_toolkit_key",
			"default_gestures_set", "pref_widgets_1x2_key", "pref_widgets_1x4_key", "pref_widgets_2x4_key",
			"pref_widgets_3x4_key", "pref_widgets_4x3_key", "pref_widgets_4x4_key");
	Application app;
	SharedPreferences prefs;
	ActivityController<MainActivity> main;

	@Before
	public void setUp() {
		app = Host.setUp("cn");
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		main = Robolectric.buildActivity(MainActivity.class).setup();
	}

	SettingsActivity openSettings() {
		// The menu starts SettingsActivity by intent; the test takes that intent and builds the
		// screen from it.
		shadowOf(main.get()).clickMenuItem(R.id.menu_preference);
		main.pause();
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		return Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
	}

	static void click(SettingsActivity s, String key) {
		s.findPreference(key).performClick(s.getPreferenceScreen());
		// Click handlers may post their work, so the looper runs before callers read dialogs or
		// preferences.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensWithEveryPreferenceAndTheirDefaults() {
		SettingsActivity s = openSettings();
		// Each key read elsewhere needs a preference on the screen; a null result fails with the
		// key as message.
		for (String key : KEYS) assertNotNull(key, s.findPreference(key));
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			// By now the defaults are stored; each stored boolean must be true exactly when TRUE
			// lists it.
			if (e.getValue() instanceof Boolean) assertEquals(e.getKey(), TRUE.contains(e.getKey()), e.getValue());
		}
		assertEquals("0", prefs.getString("pref_order_by_key", null));
		assertEquals("2", prefs.getString("pref_orientation_video_key", null));
		assertEquals("1", prefs.getString("pref_button_style_key", null));
		assertEquals("/sdcard/AudioBook/", prefs.getString("pref_audiobook_folder_key", null));
		ViewGroup content = s.findViewById(android.R.id.content);
		// The ad view is added as the last child of the content frame.
		assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof AdView);

		// A widget switch disables and enables its provider.
		ComponentName widget = new ComponentName(app, WidgetProvider4x4.class);
		click(s, "pref_widgets_4x4_key");
		// The first click turns the switch from its default true to false and disables the 4x4
		// provider; the second enables it again.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(widget));
		click(s, "pref_widgets_4x4_key");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(widget));

		// A changed tab restarts the app from its start screen when the main screen comes back.
		click(s, "pref_usetab_audiobook_key");
		// Resuming the paused main screen after a tab change starts StartupActivity and finishes
		// the old main screen.
		main.resume();
		assertEquals(StartupActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void colourAndFolderDialogsStoreTheChoice() {
		SettingsActivity s = openSettings();
		for (String key : new String[] { "pref_subtitle_color_key", "pref_lyric_color_key" }) {
			click(s, key);
			Dialog d = ShadowDialog.getLatestDialog();
			// The picker is the content's first child; its child 0 holds the swatches, red at
			// index 4, and child 3 is OK.
			ViewGroup picker = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
			((ViewGroup) picker.getChildAt(0)).getChildAt(4).performClick(); // the red swatch
			picker.getChildAt(3).performClick(); // OK
			// The colour is stored as an int under the preference's own key, and OK closes the
			// dialog.
			assertEquals(key, Color.RED, prefs.getInt(key, 0));
			assertFalse(d.isShowing());
		}

		click(s, "pref_media_folder_key");
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = d.findViewById(R.id.list);
		// Select none first, so Music is the only folder chosen and the stored value is just its
		// name.
		d.findViewById(R.id.selectnone).performClick();
		shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText("Music"));
		d.findViewById(R.id.ok).performClick();
		assertEquals("Music", prefs.getString("media_folders", null));
		assertEquals(app.getString(R.string.folder_set), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Collects leaf keys depth first in screen order, descending into categories and sub-screens,
	 * to show which settings a search kept.
	 */
	static List<String> keys(PreferenceGroup g, List<String> out) {
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			Preference p = g.getPreference(i);
			if (p instanceof PreferenceGroup) keys((PreferenceGroup) p, out);
			else out.add(p.getKey());
		}
		return out;
	}

	@Test
	public void searchKeepsMatchingSettingsOnly() {
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Colour");
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, search).setup();
		SettingsActivity s = c.get();
		// The subtitle screen's summary names colour too, so all of it stays.
		assertEquals(Arrays.asList("pref_search_pref", "pref_lyric_color_key", "pref_subtitle_background_key",
				"pref_subtitle_size_key", "pref_subtitle_color_key"),
				keys(s.getPreferenceScreen(), new ArrayList<String>()));
		// The title echoes the query lowercased, and the search entry stays first so the search
		// can be cleared.
		assertEquals(app.getString(R.string.searching, "colour"), s.findPreference("pref_search_pref").getTitle());

		// Tapping the search entry brings every setting back; a new search matches list entries too.
		click(s, "pref_search_pref");
		assertEquals(app.getString(R.string.search_preference_title), s.findPreference("pref_search_pref").getTitle());
		assertNotNull(s.findPreference("pref_scrobble_key"));
		// The second search reaches the running screen through newIntent and filters the list just
		// restored.
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "sensor"));
		assertEquals(Arrays.asList("pref_search_pref", "pref_orientation_browser_key", "pref_orientation_music_key",
				"pref_orientation_video_key"), keys(s.getPreferenceScreen(), new ArrayList<String>()));
	}

	/** Gesture → command label, as the gesture screen shows it. */
	static List<String> bindings(SettingsActivity s, String screen) {
		List<String> out = new ArrayList<String>();
		PreferenceGroup g = (PreferenceGroup) s.findPreference(screen);
		// String.valueOf turns a missing summary into the text null instead of failing.
		for (int i = 0; i < g.getPreferenceCount(); i++) out.add(String.valueOf(g.getPreference(i).getSummary()));
		return out;
	}

	@Test
	public void gestureListsShowAndChangeBindings() {
		SettingsActivity s = openSettings();
		List<String> music = bindings(s, "pref_gesture_setting_music_key");
		// One entry per gesture value defined for music.
		assertEquals(app.getResources().getStringArray(R.array.gestures_music_values).length, music.size());
		List<String> commands = Arrays.asList(app.getResources().getStringArray(R.array.commands_music_labels));
		assertEquals(commands.get(1), music.get(0)); // a tap pauses or resumes
		// The first-run defaults give every music command a gesture and previous video one too.
		assertTrue(music.containsAll(commands.subList(1, commands.size())));
		assertTrue(bindings(s, "pref_gesture_setting_video_key").contains("Previous"));

		ListPreference up = (ListPreference) s.findPreference("pref_gesture_setting_music_U_key");
		up.performClick(s.getPreferenceScreen());
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the fourth command, position 3, whose stored value is the string 3.
		list.getListView().performItemClick(null, 3, 3);
		list.dismiss(); // the dismiss the list posts to its window, which the host leaves unrun
		// Runs the posted dismiss and the preference write before the value is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3", prefs.getString("pref_gesture_setting_music_U_key", null));
		assertEquals(commands.get(3), up.getSummary());
		// a stored command past the list's end (a shorter list) opens as the first command
		prefs.edit().putString("pref_gesture_setting_music_U_key", "99").commit();
		// A new screen is built so the stored 99 is read afresh.
		s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(commands.get(0), s.findPreference("pref_gesture_setting_music_U_key").getSummary());
		// Opening the screen rewrote the out-of-range 99 to 0, the first command's value.
		assertEquals("0", prefs.getString("pref_gesture_setting_music_U_key", null));
	}
}
