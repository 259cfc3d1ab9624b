/*
 * Shows the music library's home screen: buttons that open category indexes or the full song list,
 * and a now-playing bar for the current queue. The layout is inflated again on every resume and
 * configuration change, which replaces all views, so initViews must reattach each listener and
 * refresh the bar. A receiver registered in onCreate and unregistered in onDestroy calls
 * setNowPlaying again whenever track metadata changes. setNowPlaying restores the queue if needed
 * and reads the current title from the cue queue or from audio tags. It shows a storage or
 * empty-queue message instead when one applies.
 */
package org.norlara.meridianprc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.taltalix.ro.taglib.AudioTagCursor;
import org.taltalix.ro.taglib.AudioTagManager;
import org.norlara.meridianprc.core.CueMQueue;
import org.norlara.meridianprc.core.FileListMQueue;
import org.norlara.meridianprc.core.MQueue;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.core.browser.MeridianBrowser;
import org.norlara.meridianprc.core.index.MeridianIndex;
import org.norlara.meridianprc.database.MConfig;
import org.norlara.meridianprc.external.AnalyticsManager;
import org.norlara.meridianprc.musicactv.StandardMusicPlayActivity;

public class MusicLibraryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered for the whole activity lifetime, not only while visible, so the bar is also
		// refreshed while the activity is in the background; onDestroy removes it.
		registerReceiver(mStatusListener, new IntentFilter("org.norlara.meridianprc.metachanged"));
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (MConfig.isDebugFor(5))
			Log.d("Meridian", "MusicLibAct onResume()");
		// Rebuilds the layout on every resume so the now-playing bar reflects the queue as it is
		// now.
		reloadLayout();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mStatusListener);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Inflating again picks the layout resource that matches the new configuration, such as
		// orientation, because the activity is not recreated when this callback runs.
		reloadLayout();
	}
	
	private void reloadLayout() {
		// Replaces the whole view tree, so views and listeners from an earlier call are discarded
		// and initViews must run after it.
		setContentView(R.layout.music_library);
		initViews();
	}
	
	private void initViews() {
		// Each category button opens IndexActivity with its MeridianIndex type in the "index_type"
		// extra; the tracks button instead opens the song browser.
		findViewById(R.id.artists_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), IndexActivity.class);
				intent.putExtra("index_type", MeridianIndex.INDEX_ARTIST);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.albums_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), IndexActivity.class);
				intent.putExtra("index_type", MeridianIndex.INDEX_ALBUM);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.composers_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), IndexActivity.class);
				intent.putExtra("index_type", MeridianIndex.INDEX_COMPOSER);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.genres_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), IndexActivity.class);
				intent.putExtra("index_type", MeridianIndex.INDEX_GENRE);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.tracks_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				launchAllSongs();
			}
		});
		
		findViewById(R.id.playlists_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), IndexActivity.class);
				intent.putExtra("index_type", MeridianIndex.ANDROID_PLAYLIST);
				startActivity(intent);
			}
		});
		
		
		// Filled last, after the buttons are wired, because it may return early after hiding the
		// bar.
		setNowPlaying();
	}

	private void launchAllSongs() {
		// Opens BrowserActivity listing all music in a new task, then records the page view with
		// the analytics manager.
		Intent intent = new Intent(getApplicationContext(), BrowserActivity.class);
		intent.putExtra("browser_type", MeridianBrowser.LIST_MUSIC);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		
		AnalyticsManager.trackPageView(getApplicationContext(), "/index/allsongs");
	}

	private void setNowPlaying() {							
		if (MConfig.isDebugFor(5)) {
			Log.v("Meridian", "setNowPlaying()");
		}

        RelativeLayout vNowPlaying = (RelativeLayout) findViewById(R.id.now_playing);
        TextView vTitle = (TextView) findViewById(R.id.title);
        TextView vArtist = (TextView) findViewById(R.id.artist);
        TextView vPlaylist = (TextView) findViewById(R.id.playlist);
        TextView vAlbum = (TextView) findViewById(R.id.album);

        try {
            boolean noQueue = false;
            // When no queue is loaded yet, one restore attempt is made; if that also fails, the
            // bar is hidden.
            if (!MQueue.isReady() && !MQueue.restore(getApplicationContext())) {
                noQueue = true;
            }
            if (!noQueue) {
                MQueue q = MQueue.getCurrentQueue();
                CharSequence playlistName = q.getName();
                CharSequence titleName = null;
                CharSequence artistName = null;
                CharSequence albumName = null;
                // Mode 1 is treated as a CueMQueue, whose current title and performer come from
                // the queue itself, with the queue's name shown as the album. Any other mode is
                // treated as a FileListMQueue, and the tags of its current file are read.
                switch(q.getMode()) {
                    case 1:
                        CueMQueue cq = (CueMQueue)q;
                        titleName = cq.currentTitle();
                        artistName = cq.currentPerformer();
                        albumName = cq.getName();
                        break;
                    default:
                        FileListMQueue fq = (FileListMQueue)q;
                        String p = fq.getCurrentPath();
                        // With no current file there is nothing to show, so the bar is hidden and
                        // the rest, including the click listener, is skipped.
                        if (p == null) {
                            vNowPlaying.setVisibility(View.GONE);
                            return;
                        }
                        // Tags come from a cursor for this one path, which is closed once the
                        // three values are copied.
                        AudioTagCursor c = AudioTagManager.getSingleTag_openDB(
                                getApplicationContext(), p);
                        titleName = c.getTitle();
                        artistName = c.getArtist();
                        albumName = c.getAlbum();
                        c.close();
                        break;
                }

                CharSequence errorState = null;

                // Storage problems come before the track. A shared or unmounted card and a removed
                // card each replace the track with a message, and only when storage is available
                // does a null title show the empty-playlist text.
                String status = Environment.getExternalStorageState();
                if (status.equals(Environment.MEDIA_SHARED)
                        || status.equals(Environment.MEDIA_UNMOUNTED)) {
                    errorState = getText(R.string.sdcard_busy_title);
                } else if (status.equals(Environment.MEDIA_REMOVED)) {
                    errorState = getText(R.string.sdcard_missing_title);
                } else if (titleName == null) {
                    errorState = getText(R.string.emptyplaylist);
                }
                vNowPlaying.setVisibility(View.VISIBLE);
                if (errorState != null) {
                    // The title is made INVISIBLE rather than GONE so the layout keeps its space,
                    // and the message is shown in the artist line.
                    vTitle.setVisibility(View.INVISIBLE);
                    vArtist.setText(errorState);
                } else {
                    vTitle.setVisibility(View.VISIBLE);
                    if (titleName != null) {
                        vTitle.setText(titleName);
                        vArtist.setText(artistName);
                        vPlaylist.setText(playlistName);
                        vAlbum.setText(albumName);                            
                    }
                } 

                // Tapping the bar opens the player only when StandardMusicPlayActivity.launchLast
                // returns true. The intent then brings StandardMusicPlayActivity forward in a new
                // task with CLEAR_TOP, which removes activities above an existing instance, and
                // marks the launch with the IntraIntent extra.
                vNowPlaying.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        Utils.logInterval("Meridian", "NowPlaying pressed.", Thread.currentThread().getId());
                        if (StandardMusicPlayActivity.launchLast(getApplicationContext())) {
                        	Utils.logInterval("Meridian", "Launch last.", Thread.currentThread().getId());
                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(), StandardMusicPlayActivity.class);
                            intent.putExtra("StandardMusicPlayActivity.IntraIntent", true);
                            intent.setFlags(
                            		Intent.FLAG_ACTIVITY_NEW_TASK |
                            		Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            Utils.logInterval("Meridian", "Last launched.", Thread.currentThread().getId());
                        } else {
                        	Utils.logInterval("Meridian", "No launch last.", Thread.currentThread().getId());
                        }
                    }
                });
            } else {
                vNowPlaying.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            // Any exception while reading the queue or tags is logged and hides the bar instead of
            // ending the activity.
            Log.e("Meridian", "Set Now Playing failed", ex);
            vNowPlaying.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the now-playing bar whenever "org.norlara.meridianprc.metachanged" is broadcast.
     */
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("org.norlara.meridianprc.metachanged")) {
                // Runs on the main thread, as receivers registered without a handler do, so it can
                // update the views directly.
                setNowPlaying();
            }
        }      
    };
    
    @Override
    public boolean onSearchRequested() {
            // When this activity is embedded as a child of another activity, the search request
            // goes to that parent so its search handling is used.
            return getParent() != null ? getParent().onSearchRequested() :
                    super.onSearchRequested();
    }
}
