/*
 * Builds the app's main tabbed screen and routes incoming search and view intents to the matching
 * player, browser or index screen. On creation it applies one-time preference setup, reads six tab
 * switches from shared preferences, adds one tab per enabled switch and reopens the last-used tab
 * stored under "main_tab". The tab switches are snapshotted in tabstatus on pause and compared on
 * resume, so a change made elsewhere restarts the app through StartupActivity. The options menu
 * swaps between a main menu and a picking menu depending on PlayQPicker state, and search or view
 * intents are handled both at creation and when delivered to the running activity.
 */
package org.norlara.meridianprc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TabHost;

import net.youmi.android.AdManager;

import org.norlara.meridianprc.core.MQueue;
import org.norlara.meridianprc.core.SelectMediaFolderDialog;
import org.norlara.meridianprc.core.TitleBarListener;
import org.norlara.meridianprc.core.browser.MeridianBrowser;
import org.norlara.meridianprc.core.index.MeridianIndex;
import org.norlara.meridianprc.database.MConfig;
import org.norlara.meridianprc.external.AnalyticsManager;
import org.norlara.meridianprc.internet.WebBrowserActivity;
import org.norlara.meridianprc.musicactv.StandardMusicPlayActivity;
import org.norlara.meridianprc.playq.PlayQ;
import org.norlara.meridianprc.playq.PlayQPicker;

/**
 * A TabActivity whose tabs each host a separate activity, started from the Intent given to its
 * TabSpec.
 */
public class MainActivity extends TabActivity {
    static {
        /*
         * Initialize the ad service
         */
        AdManager.init("YOUR_AD_APP_ID", "YOUR_AD_APP_SECRET", 30, false, "1.0");
    }

    /** Set when the main menu has been re-inflated after picking ended */
    static boolean sFlagRerenderMenu = false;
    
    /**
     * Id passed to showDialog; onCreateDialog maps it to a SelectMediaFolderDialog, and the
     * activity then manages the dialog it returns.
     */
    private static final int DIALOG_SELECT_MEDIA_FOLDER = 0;

    /**
     * Saves the tag of each newly selected tab so initViews can reopen it next launch. Tags are
     * localized string resource values, so a change of language makes the saved tag match no tab.
     */
    private TabHost.OnTabChangeListener mTabChangeListener = new TabHost.OnTabChangeListener() {
		
		@Override
		public void onTabChanged(String tabId) {
			PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext()).edit().putString("main_tab", tabId)
					.commit();
		}
	};
	
	/**
	 * Created and registered in onCreate and unregistered in onDestroy; the two calls must stay
	 * paired.
	 */
	private TitleBarListener mStatusListener;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        
        // Defaults to true, so the page view is sent only on the first run, after which the flag
        // is stored as false.
        if (PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean("new_user", true)) {
        	// track new user
			AnalyticsManager.trackPageView(getApplicationContext(), "/NewUser");
			
			PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext()).edit().putBoolean("new_user", false)
					.commit();
		}
        
        // The flag is written only after both gesture maps are committed, so an interrupted first
        // run writes the defaults again on the next launch.
        if (!PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean("default_gestures_set", false)) {
        	// Each key names a gesture stroke sequence and each value is an action code stored as
        	// a string; the video map uses fewer keys and a different numbering.
        	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext());
        	// default music gestures
        	p.edit().putString("pref_gesture_setting_music__key", "1")
					.putString("pref_gesture_setting_music_U_key", "2")
        			.putString("pref_gesture_setting_music_UR_key", "3")
        			.putString("pref_gesture_setting_music_D_key", "4")
        			.putString("pref_gesture_setting_music_DR_key", "5")
        			.putString("pref_gesture_setting_music_UL_key", "6")
        			.putString("pref_gesture_setting_music_LD_key", "7")
        			.putString("pref_gesture_setting_music_R_key", "8")
        			.putString("pref_gesture_setting_music_RR_key", "9")
        			.putString("pref_gesture_setting_music_L_key", "10")
        			.putString("pref_gesture_setting_music_LL_key", "11")
        			.putString("pref_gesture_setting_music_LR_key", "12")
        			.putString("pref_gesture_setting_music_RL_key", "13")
        			.putString("pref_gesture_setting_music_DL_key", "14")
        			.putString("pref_gesture_setting_music_UD_key", "15")
					.commit();

        	// default video gestures
        	p.edit().putString("pref_gesture_setting_video__key", "1")
					.putString("pref_gesture_setting_video_UL_key", "2")
        			.putString("pref_gesture_setting_video_UR_key", "3")
        			.putString("pref_gesture_setting_video_DR_key", "4")
        			.putString("pref_gesture_setting_video_D_key", "6")
        			.putString("pref_gesture_setting_video_U_key", "7")
        			.putString("pref_gesture_setting_video_DU_key", "8")
        			.putString("pref_gesture_setting_video_DL_key", "9")
        			.putString("pref_gesture_setting_video_UD_key", "10")
					.commit();
        	
    		PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext()).edit().putBoolean("default_gestures_set", true)
					.commit();
		}

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Taken before onResume runs so its first comparison has a baseline of the same length as
        // getTabPref's result.
        tabstatus = getTabPref();
        
        decideOrientation();
        
        // requestWindowFeature only works before setContentView, so the title bar is dropped here,
        // before the layout is set, when the display is rotated 90 degrees.
        if (getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_90) {
        	
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        
        setContentView(R.layout.tab_main);
        
        // Needs the content view in place, since getTabHost looks up the TabHost from the tab_main
        // layout.
        initViews();
        
        // handle media folder for old style
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
        		getBoolean("media_folders_old_style", true)) {
        	
        	// remove old settings
        	PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext()).edit().remove("media_folders")
					.commit();
        	// flag so not execute again
        	PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext()).edit().putBoolean(
							"media_folders_old_style", 
							false).commit();
        }
        
        // Runs after the migration above, so a user coming from the old folder format always has
        // media_folders removed and sees the folder picker.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
        		getString("media_folders", null) == null){
        	showDialog(DIALOG_SELECT_MEDIA_FOLDER);
        }
        
        mStatusListener = new TitleBarListener(this);
        mStatusListener.register();

		// Only the intent that created the activity is handled here; later intents to a running
		// instance arrive in onNewIntent.
		Intent queryIntent = getIntent();
		String queryAction = queryIntent.getAction();
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			doSearchWithIntent(queryIntent);
		} else if (Intent.ACTION_VIEW.equals(queryAction)) {
			doViewWithIntent(queryIntent);
		}
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		if (MConfig.isDebugFor(5)) {
			
			Log.d("Meridian", "MainAct onResume()");
		}

		// If any tab switch differs from the snapshot taken in onPause, for example after one is
		// turned off in settings, the tabs cannot be rebuilt in place, so the app restarts from
		// StartupActivity in a new task and this instance finishes.
		boolean[] now = getTabPref();
		for (int i = 0; i < now.length; i++) {
			if(now[i] != tabstatus[i]){
				Intent intent = new Intent(getApplicationContext(),
						StartupActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
				return;
			}
		}
		 
        decideOrientation();
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		
		// Snapshot taken on leaving, so the next onResume can tell whether the tab settings
		// changed while the activity was hidden.
		tabstatus = getTabPref();
	}
    
	@Override
	protected void onDestroy() {
		
		mStatusListener.unregister();
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		
		// Re-applies the preferred orientation, which matters when this activity handles
		// configuration changes itself instead of being recreated.
		decideOrientation();
		
	}
    
    private boolean[] tabstatus = new boolean[4];
    /**
     * Returns six flags in a fixed order: file browser, video, music, play queue, audiobook,
     * toolkit. All default to true except audiobook. onResume and initViews both read them by
     * position, so the order must not change.
     */
    private boolean[] getTabPref() {
    	boolean use_filebrowser = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean
    			("pref_usetab_file_key", true);
		boolean use_video = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean
				("pref_usetab_video_key", true);
		boolean use_music = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean
				("pref_usetab_music_key", true);
		boolean use_playq = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean
				("pref_usetab_playq_key", true);
		boolean use_audiobook = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean
				("pref_usetab_audiobook_key", false);
		boolean use_toolkit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean
				("pref_usetab_toolkit_key", true);

		return new boolean[]{ use_filebrowser,use_video,use_music,use_playq,use_audiobook,use_toolkit};
	}

	private void initViews() {
    	
		TabHost tabHost = getTabHost(); // The activity TabHost
		
		boolean[] tabPref = getTabPref();
		boolean use_filebrowser = tabPref[0];
		boolean use_video = tabPref[1];
		boolean use_music = tabPref[2];
		boolean use_playq = tabPref[3];
		boolean use_audiobook = tabPref[4];
		boolean use_toolkit = tabPref[5];
		
		// Keeps the file browser as a fallback when the other media tabs are all off; the toolkit
		// switch is not part of this check, so with only the toolkit on, the file browser is still
		// added.
		if (!use_filebrowser && !use_music && !use_video && !use_playq && !use_audiobook) {
			use_filebrowser = true;
		}
		
        // tracking is disabled while the tabs are created
        IndexActivity.sTrackEnabled = false;
        
    	// Tabs are added in the order play queue, folder, video, music, audiobook, toolkit, which
    	// sets their order on screen.
    	TabHost.TabSpec spec; // Reusable TabSpec for each tab
    	Intent intent;// Reusable Intent for each tab
    	if (use_playq) {
    		intent = new Intent(this, IndexActivity.class);
    		intent.putExtra("index_type", MeridianIndex.PLAYQ);
    		spec = tabHost.newTabSpec(getString(R.string.playq)).setIndicator(getString(R.string.playq), 
    				getResources().getDrawable(R.drawable.tab_playq)).setContent(intent);
    		tabHost.addTab(spec);
    	}
    		
		if (use_filebrowser) {
			intent = new Intent(this, BrowserActivity.class);
			intent.putExtra("browser_type", MeridianBrowser.FILE_BROWSER);
			spec = tabHost.newTabSpec(getString(R.string.folder)).setIndicator(getString(R.string.folder), 
					getResources().getDrawable(R.drawable.tab_browser)).setContent(intent);
			tabHost.addTab(spec);
		}
		
		if (use_video) {
            intent = new Intent(this, BrowserActivity.class);
            intent.putExtra("browser_type", MeridianBrowser.LIST_VIDEO);
            spec = tabHost.newTabSpec(getString(R.string.video)).setIndicator(getString(R.string.video),// add video tag
            		getResources().getDrawable(R.drawable.tab_video)).setContent(intent);
            tabHost.addTab(spec);
		}
		
		if (use_music) {
            // indexed music library tab
            spec = tabHost.newTabSpec(getString(R.string.music)).setIndicator(getString(R.string.music),// add music tag
            		getResources().getDrawable(R.drawable.tab_music)).setContent(new Intent(this, MusicLibraryActivity.class));
            tabHost.addTab(spec);
		}
		
		if (use_audiobook) {
			intent = new Intent(this, AudioBookListActivity.class);
			spec = tabHost.newTabSpec(getString(R.string.audiobook)).setIndicator(getString(R.string.audiobook), 
					getResources().getDrawable(R.drawable.tab_audiobook)).setContent(intent);
			tabHost.addTab(spec);
		}
		
		if (use_toolkit) {
			// toolkit tab
			intent = new Intent(this, ToolkitListActivity.class);
			spec = tabHost.newTabSpec(getString(R.string.toolkit)).setIndicator(getString(R.string.toolkit), 
					getResources().getDrawable(R.drawable.tab_toolkit)).setContent(intent);
			tabHost.addTab(spec);
		}
		
		// Tracking is turned back on only after every tab is added, so any IndexActivity created
		// while the tabs are set up sees it off.
		IndexActivity.sTrackEnabled = true;
		tabHost.setOnTabChangedListener(mTabChangeListener);
		
		// The default tag is the folder tab, so a first launch opens the file browser if that tab
		// exists.
		try {
			String lastTab = PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext()).getString("main_tab",
					getString(R.string.folder));
			tabHost.setCurrentTabByTag(lastTab);
			
			// track the last tab when startup
			if (getString(R.string.music).equals(lastTab)) {
				AnalyticsManager.trackPageView(getApplicationContext(), "/last_tab/Music");
			} else if (getString(R.string.folder).equals(lastTab)) { 
				AnalyticsManager.trackPageView(getApplicationContext(), "/last_tab/Folder");
			} else if (getString(R.string.video).equals(lastTab)) { 
				AnalyticsManager.trackPageView(getApplicationContext(), "/last_tab/Video");
			} else if (getString(R.string.playq).equals(lastTab)) {
				AnalyticsManager.trackPageView(getApplicationContext(), "/last_tab/PlayQ");
			} else if (getString(R.string.audiobook).equals(lastTab)) {
				AnalyticsManager.trackPageView(getApplicationContext(), "/last_tab/AudioBook");
			} else if (getString(R.string.toolkit).equals(lastTab)) {
				AnalyticsManager.trackPageView(getApplicationContext(), "/last_tab/Toolkit");
			}
		} catch (Exception e) {
			Log.e("Meridian", "Failed to set current tab", e);
			
			PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext()).edit().putString("main_tab",
					tabHost.getCurrentTabTag()).commit();
		}
	}
    
    private void decideOrientation() {
    	
		// The preference holds a numeric string: "0" landscape, "1" portrait, "2" or missing
		// follows the sensor. Any other number matches no case and leaves the requested
		// orientation unchanged.
		switch (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).
				getString("pref_orientation_browser_key",
						"2"))) {
		
		case 0:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case 1:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case 2:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);
		
		getMenuInflater().inflate(R.menu.menu_main, menu);

		return true;
	}
	
	/**
	 * Runs before each display of the menu and swaps menus only on a mismatch. For example,
	 * picking started while the main menu shows leads to clear and inflate menu_picking; once
	 * picking ends, menu_main is restored and sFlagRerenderMenu is set.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		super.onPrepareOptionsMenu(menu);
		
		boolean isPickingMenu = false;
		// Tells which menu is showing by its first item, so menu_picking must keep menu_ok as its
		// first item and menu_main must not start with it.
		if (menu.getItem(0).getItemId() == R.id.menu_ok) {
			isPickingMenu = true; // the picking menu begins with menu_ok
		}
		
		if (PlayQPicker.isPicking() && !isPickingMenu) {
			
			menu.clear();
			getMenuInflater().inflate(R.menu.menu_picking, menu);
		} else if (!PlayQPicker.isPicking() && isPickingMenu) {
			
			menu.clear();
			getMenuInflater().inflate(R.menu.menu_main, menu);
			
			sFlagRerenderMenu = true;
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = true;
		
		switch (item.getItemId()) {
		
		case R.id.menu_preference:
			Intent intent = new Intent();
            intent.setClass(this, SettingsActivity.class);
            startActivity(intent);
            break;
		case R.id.menu_open_url:
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View v = factory.inflate(R.layout.single_line_input, null);
			final EditText input = (EditText) v.findViewById(R.id.input);
			input.setText("rtsp://");
			b.setPositiveButton(R.string.open_url,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							onInputed(input.getText().toString());
						}
					});
			b.setView(v);
			b.setTitle(R.string.open_url);
			b.show();
			break;
		// Both picking actions end picking through PlayQPicker and reset the title, so the next
		// onPrepareOptionsMenu swaps back to the main menu.
		case R.id.menu_ok: // menu specified for picking
			PlayQPicker.savePicking(this);
			setTitle(R.string.app_name);
			break;
		case R.id.menu_cancel: // menu specified for picking
			PlayQPicker.cancelPicking(this);
			setTitle(R.string.app_name);
			break;
		case R.id.menu_help:
			// The help page opens in the app's own WebBrowserActivity instead of an external
			// browser.
			Intent i = new Intent(this, WebBrowserActivity.class);
			i.setData(Uri.parse(URL_HELP));
			startActivity(i);
			break;
		default:
			// Returning false for any other id lets the system or the tab activities handle the
			// item.
			result = false;
			break;
		}
		
		return result;
	}
	
	private static final String URL_HELP = "http://docs.example/player-help";
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_SELECT_MEDIA_FOLDER: // choose folders for searching media
			dialog = new SelectMediaFolderDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	public void onInputed(CharSequence url) {
		
		playVideo(Uri.parse(String.valueOf(url)));
	}
	
	private void playVideo(Uri uri){

		VideoPlayActivity.launch(this, uri);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);
		
		// Handles the same two actions as onCreate for an intent delivered to the running
		// activity.
		String queryAction = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			doSearchWithIntent(intent);
		} else if (Intent.ACTION_VIEW.equals(queryAction)) {
			doViewWithIntent(intent);
		}
	}
	
	/**
	 * Dispatches on which content URI the data starts with: video plays directly, an audio track
	 * is resolved to its file path, an artist or album to its name, and a play queue URI to its
	 * playlist name. A null or unmatched URI does nothing.
	 */
	private void doViewWithIntent(Intent intent) {

		AnalyticsManager.trackPageView(getApplicationContext(), "/activity/MainOpenFromSearch");
		
		Uri uri = intent.getData();
		
		String suri = uri == null ? null : uri.toString();
		Cursor c;
		if (suri != null) {
			if (suri.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
				
				// Sets a queue holding only this video before launching the player.
				VideoPlayActivity.VQueueManager.oneshot(uri);
				VideoPlayActivity.launch(getApplication(), uri);
			} else if (suri.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {

				c = getContentResolver().query(uri, new String[] {
					MediaStore.Audio.Media.DATA
				}, null, null, null);
				
				// Column 0 is the single projected column, the file path. A URI that matches no
				// row, such as a deleted track, opens nothing.
				if (!c.moveToFirst()) {
					c.close();
					return;
				}
				String filepath = c.getString(0);
				c.close();
				
				MQueue.oneshot(getApplicationContext(), filepath);
				StandardMusicPlayActivity.launch(getApplicationContext(), filepath);
			} else if (suri.startsWith(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI.toString())) {

				// The artist name is looked up from the URI, and pref_album_level_key chooses
				// between an artist-to-albums index view and a flat artist browser, both keyed by
				// that name.
				c = getContentResolver().query(uri, new String[] {
					MediaStore.Audio.Artists.ARTIST
				}, null, null, null);
				
				// An artist with no matching row opens nothing, as for tracks.
				if (!c.moveToFirst()) {
					c.close();
					return;
				}
				String fetch = c.getString(0);
				c.close();
				
				if (PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).getBoolean("pref_album_level_key", true)) {
					Intent i = new Intent(getApplicationContext(), IndexActivity.class);
	            	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            	i.putExtra("index_type", MeridianIndex.INDEX_ARTIST_ALBUMS);
	            	i.putExtra("top_fetch", fetch);
	            	
	            	startActivity(i);
				} else {

		        	Intent i = new Intent(getApplicationContext(), BrowserActivity.class);
		        	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	i.putExtra("browser_type", MeridianBrowser.INDEX_ARTIST);
		        	i.putExtra("key_fetch", fetch);
		
		        	startActivity(i);
				}

			} else if (suri.startsWith(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI.toString())) {

				c = getContentResolver().query(uri, new String[] {
					MediaStore.Audio.Albums.ALBUM
				}, null, null, null);
				
				// An album with no matching row opens nothing; otherwise the browser is keyed by
				// the album title.
				if (!c.moveToFirst()) {
					c.close();
					return;
				}
				String fetch = c.getString(0);
				c.close();

	        	Intent i = new Intent(getApplicationContext(), BrowserActivity.class);
	        	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	i.putExtra("browser_type", MeridianBrowser.INDEX_ALBUM);
	        	i.putExtra("key_fetch", fetch);

	        	startActivity(i);

			} else if (suri.startsWith(PlayQ.URI.toString())) {

	        	// The playlist name is the URI text after the base URI and one separator
	        	// character. If the base were "X" and the URI "X/Road", the extra becomes the play
	        	// queue label, then ": Road". The URI must have at least one character after the
	        	// base.
	        	Intent i = new Intent(getApplicationContext(), BrowserActivity.class);
	        	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	i.putExtra("browser_type", MeridianBrowser.PLAYQ);
	        	i.putExtra("playlist",
						getString(R.string.playq) + ": " +
								suri.substring(PlayQ.URI.toString().length() + 1));

	        	startActivity(i);
			}
		}
	}
	
	private void doSearchWithIntent(Intent queryIntent) {

		// If the intent has no query extra, the query passed on is null.
		doSearchWithQuery(queryIntent.getStringExtra(SearchManager.QUERY));
	}
	
	private void doSearchWithQuery(String query) {

		// Searches run in a separate IndexActivity in media search mode, not inside one of the
		// tabs.
		Intent i = new Intent(this, IndexActivity.class);
    	i.putExtra("index_type", MeridianIndex.INDEX_MEDIA_SEARCH);
    	i.putExtra("query", query);
    	
    	startActivity(i);
	}
}
