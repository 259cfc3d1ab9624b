/*
 * Builds the settings screen from the settings layout and wires handlers for search, the color and
 * folder dialogs, widget toggles and gesture-to-command lists. It can also filter that screen in
 * place to match a search query. onCreate loads the preferences and snapshots the rapid-browser
 * and sort-order values through setStatus. It then calls init to attach listeners, and if it was
 * started by a search intent it prunes the tree with recursiveRemovePreference. Clicking the
 * search entry after a search reinflates the whole screen and calls init again, because removeAll
 * drops every listener. On pause and destroy, checkStatus compares the snapshot with the stored
 * values and sets BrowserActivity.sFlagRerender when either has changed.
 */
package org.norlara.meridianprc;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import net.youmi.android.AdView;

import org.norlara.meridianprc.core.ColorPickerDialog;
import org.norlara.meridianprc.core.ColorPickerDialog.OnColorChangedListener;
import org.norlara.meridianprc.core.SelectMediaFolderDialog;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.database.MConfig;
import org.norlara.meridianprc.external.AnalyticsManager;
import org.norlara.meridianprc.widget.WidgetProvider1x2;
import org.norlara.meridianprc.widget.WidgetProvider1x4;
import org.norlara.meridianprc.widget.WidgetProvider2x4;
import org.norlara.meridianprc.widget.WidgetProvider3x4;
import org.norlara.meridianprc.widget.WidgetProvider4x3;
import org.norlara.meridianprc.widget.WidgetProvider4x4;

public class SettingsActivity extends PreferenceActivity{

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog, so each must stay
	 * distinct.
	 */
	private static final int DIALOG_PICK_SUBTITLE_COLOR = 0;
	private static final int DIALOG_MEDIA_FOLDER = 1;
	private static final int DIALOG_PICK_LYRIC_COLOR = 2;
	/**
	 * Values of pref_rapid_browser_key and pref_order_by_key recorded by setStatus; checkStatus
	 * compares them with the stored values to detect changes made while this screen was open.
	 */
	private boolean rapidbrowser;
	private String sortorder;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.app_name) + " " + Utils.getVersionName(getApplicationContext(),getClass()));
		// Unhandled key presses start a local search, which comes back to this activity as a
		// search intent.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		addPreferencesFromResource(R.layout.settings);
		// An ad banner is added as an extra content view alongside the preference list.
		mAdView = new AdView(this, Color.GRAY, Color.WHITE, 100);
		mAdView.setPadding(0, 0, 0, 0);
		addContentView(mAdView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
												LayoutParams.WRAP_CONTENT));

		// Must run before the first checkStatus call, since checkStatus calls equals on sortorder.
		setStatus();

		init();
		AnalyticsManager.trackPageView(getApplicationContext(), "/activity/Preference");
		
		//Search support
		// Verify the intent that launched this activity was a search action
		Intent queryIntent = getIntent();
		String queryAction = queryIntent.getAction();
		// When launched by a search, the freshly inflated screen is pruned down to the entries
		// that match.
		if(Intent.ACTION_SEARCH.equals(queryAction))
		{
			doSearchWithIntent(queryIntent);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Both onPause and onDestroy check; after a detected change setStatus refreshes the
		// snapshot, so the second call fires again only if the values changed once more.
		checkStatus();
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		checkStatus();
		super.onPause();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// A new search prunes whatever screen is currently shown, so removals from an earlier
		// search are not undone here.
		if(Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			doSearchWithIntent(intent);
		}
	}
	
	/**
	 * Attaches listeners to the current preference objects and rebuilds the gesture screens; call
	 * it again whenever the tree is reinflated from R.layout.settings, because the new objects
	 * carry no listeners.
	 */
	private void init()
	{
		final Preference search = findPreference("pref_search_pref");
		search.setOnPreferenceClickListener(new OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				String title = String.valueOf(search.getTitle());
				// The title equals the default text only while no search is active, because
				// recursiveRemovePreference retitles this entry. A click therefore either opens
				// the search box or resets the screen by reinflating the full layout.
				if(title.equals(getString(R.string.search_preference_title)))
					startSearch(null,false,null,false);
				else
				{
					getPreferenceScreen().removeAll();
					addPreferencesFromResource(R.layout.settings);
					// Flags a browser rerender if rapid browser or sort order changed while the
					// filtered screen was shown, before the listeners are attached again.
					checkStatus();
					init();
				}
				return true;
			}});

		findPreference("pref_try_queek_key").setOnPreferenceClickListener(new OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Opens a store listing through a market URI; startActivity throws
				// ActivityNotFoundException when no app handles that scheme.
				intent.setData(Uri.parse("market://details?id=org.norlara.queek"));
				startActivity(intent);
				return true;
				}});
		
		findPreference("pref_subtitle_color_key").setOnPreferenceClickListener(new OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// showDialog calls onCreateDialog only the first time for an id and reuses that
				// dialog afterwards, so the initial color is read once per activity instance.
				showDialog(DIALOG_PICK_SUBTITLE_COLOR);
				return false;
			}});

		findPreference("pref_lyric_color_key").setOnPreferenceClickListener(new OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_PICK_LYRIC_COLOR);
				return false;
			}});

		findPreference("pref_media_folder_key").setOnPreferenceClickListener(new OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_MEDIA_FOLDER);
				return false;
			}});
		
		setupGesturePref();
		setupWidgetPref();
	}
	/**
	 * Each widget checkbox enables or disables the matching widget provider component in the
	 * package manager.
	 */
	private void setupWidgetPref()
	{
		setWidgetEnability("pref_widgets_1x4_key",WidgetProvider1x4.class.getName());
		setWidgetEnability("pref_widgets_2x4_key",WidgetProvider2x4.class.getName());
		setWidgetEnability("pref_widgets_4x3_key",WidgetProvider4x3.class.getName());
		setWidgetEnability("pref_widgets_4x4_key",WidgetProvider4x4.class.getName());
		setWidgetEnability("pref_widgets_1x2_key",WidgetProvider1x2.class.getName());
		setWidgetEnability("pref_widgets_3x4_key",WidgetProvider3x4.class.getName());
	}
	private void setWidgetEnability(String pref_key,String cls)
	{
		final ComponentName cn = new ComponentName("org.norlara.meridianprc",cls);
		CheckBoxPreference p = (CheckBoxPreference) this.findPreference(pref_key);
		p.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// The component state follows the new checkbox value, and DONT_KILL_APP keeps the
				// process running while it changes. Returning true lets the checkbox save the
				// value.
				SettingsActivity.this.getPackageManager().setComponentEnabledSetting(cn, 
						((Boolean)newValue) ?PackageManager.COMPONENT_ENABLED_STATE_ENABLED 
									:PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
									PackageManager.DONT_KILL_APP);
				Log.i("Meridian","Changed "+String.valueOf(cn)+" to "+newValue);
				return true;
			}
			
		});
	}
	/**
	 * Fills two gesture screens, music then video, with one ListPreference per gesture value. The
	 * key is composed from that value; for example, a value "up" gives
	 * pref_gesture_setting_music_up_key. ges_values and ges_labels are read at the same index, so
	 * ges_labels must be at least as long as ges_values.
	 */
	private void setupGesturePref()
	{
		Resources res = getResources();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		PreferenceScreen gestureScreen = (PreferenceScreen)findPreference("pref_gesture_setting_music_key");
		// Clears the children so each call starts from an empty screen, whether they came from the
		// layout or from a previous call.
		gestureScreen.removeAll();
		
		String[] ges_values = res.getStringArray(R.array.gestures_music_values);
		String[] ges_labels = res.getStringArray(R.array.gestures_music_labels);
		String[] cmd_labels = res.getStringArray(R.array.commands_music_labels);
		
		for(int i=0;i<ges_values.length;i++)
		{
			ListPreference pref = new ListPreference(gestureScreen.getContext());
			final String key = "pref_gesture_setting_music_"+ges_values[i]+"_key";
			pref.setKey(key);
			pref.setTitle(ges_labels[i]);
			// The stored value is a label index kept as a string; the default "0" is the first
			// command. commands_music_values must be "0".."n-1" in label order. An out-of-range
			// stored index is reset to "0" and persisted; a non-numeric value still throws.
			try{
			pref.setSummary(cmd_labels[Integer.parseInt(sp.getString(key, "0"))]);
			}catch(IndexOutOfBoundsException io)
			{
				sp.edit().putString(key, "0").commit();
				pref.setSummary(cmd_labels[0]);
			}
			pref.setEntries(R.array.commands_music_labels);
			pref.setEntryValues(R.array.commands_music_values);
			// The listener shows the label at the chosen index as the summary; for example,
			// choosing "2" shows cmd_labels[2].
			final String[] labels = cmd_labels;
			pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){

				@Override
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					preference.setSummary(labels[Integer.parseInt((String)newValue)]);
					return true;
				}});
			gestureScreen.addPreference(pref);
		}
		
		// Same construction for video gestures, using the video arrays and the video key prefix.
		gestureScreen = (PreferenceScreen)findPreference("pref_gesture_setting_video_key");
		gestureScreen.removeAll();
		
		ges_values = res.getStringArray(R.array.gestures_video_values);
		ges_labels = res.getStringArray(R.array.gestures_video_labels);
		cmd_labels = res.getStringArray(R.array.commands_video_labels);
		
		for(int i=0;i<ges_values.length;i++)
		{
			ListPreference pref = new ListPreference(gestureScreen.getContext());
			final String key = "pref_gesture_setting_video_"+ges_values[i]+"_key";
			pref.setKey(key);
			pref.setTitle(ges_labels[i]);
			try{
			pref.setSummary(cmd_labels[Integer.parseInt(sp.getString(key, "0"))]);
			}catch(IndexOutOfBoundsException io)
			{
				sp.edit().putString(key, "0").commit();
				pref.setSummary(cmd_labels[0]);
			}
			pref.setEntries(R.array.commands_video_labels);
			pref.setEntryValues(R.array.commands_video_values);
			final String[] labels = cmd_labels;
			pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
				@Override
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					preference.setSummary(labels[Integer.parseInt((String)newValue)]);
					return true;
				}});
			
			gestureScreen.addPreference(pref);
		}
	}
	/**
	 * Sets the static rerender flag when either value differs from the snapshot, then refreshes
	 * the snapshot. The defaults (false and "0") match those in setStatus, so a key that is still
	 * unset never counts as a change.
	 */
	private void checkStatus()
	{
		if(rapidbrowser != PreferenceManager.getDefaultSharedPreferences(this)
		.getBoolean("pref_rapid_browser_key",false) || 
		!sortorder.equals(PreferenceManager.getDefaultSharedPreferences(this)
				.getString("pref_order_by_key","0")))
		{
			BrowserActivity.sFlagRerender = true;
			setStatus();
		}
	}
	private void setStatus()
	{
		rapidbrowser = PreferenceManager.getDefaultSharedPreferences(this)
		.getBoolean("pref_rapid_browser_key",false);
		sortorder = PreferenceManager.getDefaultSharedPreferences(this)
		.getString("pref_order_by_key","0");
	}
	
	/**
	 * Writes the picked color under the same key the dialog reads its initial color from; the log
	 * line appears only when MConfig.isDebugFor(3) returns true.
	 */
	OnColorChangedListener mSubtitleColorListener = new OnColorChangedListener(){
		@Override
		public void colorChanged(int color) {
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
			.putInt("pref_subtitle_color_key", color).commit();
			if(MConfig.isDebugFor(3))
				Log.i("Meridian","Set subtitle color as "+color);
		}
	};
	OnColorChangedListener mLyricColorListener = new OnColorChangedListener(){
		@Override
		public void colorChanged(int color) {
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
			.putInt("pref_lyric_color_key", color).commit();
			if(MConfig.isDebugFor(3))
				Log.i("Meridian","Set lyric color as "+color);
		}
	};


	/**
	 * ColorPickerDialog starts from the stored color, or LTGRAY for subtitles and WHITE for lyrics
	 * when none is stored. Ids not handled here fall back to the superclass.
	 */
	protected Dialog onCreateDialog(int id) {
		switch(id)
		{
		case DIALOG_PICK_SUBTITLE_COLOR:
			int current = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
						.getInt("pref_subtitle_color_key", Color.LTGRAY);
			return new ColorPickerDialog(this, mSubtitleColorListener, current);
		case DIALOG_PICK_LYRIC_COLOR:
			current = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
						.getInt("pref_lyric_color_key", Color.WHITE);
			return new ColorPickerDialog(this,mLyricColorListener,current);
		case DIALOG_MEDIA_FOLDER:
			return new SelectMediaFolderDialog(this);
		default:
			return super.onCreateDialog(id);
		}
	}

	/** Try to open search manager */
	@Override
	public boolean onSearchRequested()
	{
		// Same call the search entry uses: no initial query and no global search. Returning true
		// marks the request as handled.
		startSearch(null, false, null, false);
		return true;
	}

	/**
	 * Handle the SearchManager call.
	 * 
	 * @param queryIntent
	 *            The intent with the search query, from SearchManager
	 */
	private void doSearchWithIntent(Intent queryIntent)
	{
		doSearchWithQuery(queryIntent.getStringExtra(SearchManager.QUERY));
	}
	private void doSearchWithQuery(String queryString)
	{
		recursiveRemovePreference(getPreferenceScreen(),queryString);
	}
	/**
	 * Prunes root in place. It keeps entries whose title or summary contains the lowercased query,
	 * groups that still have children after recursion, and list preferences with a matching choice
	 * label. index advances only when an entry is kept, because removePreference shifts the later
	 * children down. Example: the query "Color" becomes "color", so "Lyric color" stays, a plain
	 * "Sort order" checkbox is removed, and a category left empty is removed too.
	 */
	private void recursiveRemovePreference(PreferenceGroup root,String query)
	{
		String s = query.toLowerCase();
		int index = 0;
		while(index < root.getPreferenceCount())
		{
			Preference p = root.getPreference(index);
			// The search entry is always kept and retitled to show the query; init reads this
			// changed title to decide between searching and resetting.
			if("pref_search_pref".equals(p.getKey())){
				p.setTitle(getString(R.string.searching,s));
				p.setSummary(R.string.reset_search);
				index ++;
				continue;
			}
			String title = String.valueOf(p.getTitle()).toLowerCase();
			String summary = String.valueOf(p.getSummary()).toLowerCase();
			// An unset key becomes the string "null" through String.valueOf. Entries keyed
			// "padding" are always kept.
			String key = String.valueOf(p.getKey());
			if(title.contains(s) || summary.contains(s) || key.equals("padding"))
			{
				index ++;
				continue;
			}
			if(p instanceof PreferenceCategory)
			{
				// A group whose own title or summary matches is kept whole, because that check
				// runs before recursion.
				recursiveRemovePreference((PreferenceCategory)p,s);
				if(((PreferenceCategory)p).getPreferenceCount() == 0)
					root.removePreference(p);
				else
					index ++;
			}
			else if (p instanceof PreferenceScreen)
			{
				recursiveRemovePreference((PreferenceScreen)p,s);
				if(((PreferenceScreen)p).getPreferenceCount() == 0)
					root.removePreference(p);
				else
					index ++;
			}
			else if (p instanceof ListPreference)
			{
				boolean contains = false;
				// Matching against choice labels keeps a gesture list when the query names one of
				// its commands.
				for(CharSequence entry:((ListPreference)p).getEntries())
				{
					if(String.valueOf(entry).toLowerCase().contains(s)){
						contains = true;
						break;
					}
				}
				if(contains)
					index ++;
				else
					root.removePreference(p);
			}
			else 
				root.removePreference(p);
		}
	}
	AdView mAdView;

}
