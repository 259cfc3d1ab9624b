package org.norlara.meridianprc.musicactv;

import android.app.Activity;

import org.norlara.meridianprc.IMusicPlaybackService;

/**
 * Base of the music play screen: holds the bound playback service. Everything else is plain
 * Activity behaviour.
 */
public class BaseMusicPlayActivity extends Activity {

	/** Set when the playback service connects; null before that. */
	protected IMusicPlaybackService mService;
}
