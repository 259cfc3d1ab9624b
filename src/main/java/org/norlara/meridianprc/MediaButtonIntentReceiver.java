/*
 * Turns headset and media-key broadcasts into command intents for MusicPlaybackService, and does
 * nothing while a call is active. An audio-becoming-noisy broadcast pauses playback at once and
 * starts a 3-second window in which media buttons are dropped. Key presses are tracked from one
 * call to the next in static fields. A held Next or Previous repeats fast-forward or rewind, quick
 * taps of the headset hook skip forward or back, and any other handled release sends the key's
 * mapped command. With no queue ready, a release opens the last player screen instead.
 */
package org.norlara.meridianprc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import org.norlara.meridianprc.core.MQueue;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.database.MConfig;
import org.norlara.meridianprc.musicactv.StandardMusicPlayActivity;

public class MediaButtonIntentReceiver extends BroadcastReceiver {

	/**
	 * How long, in ms, a play/pause key must stay down before the delayed MSG_LONGPRESS_TIMEOUT
	 * message reaches mHandler; releasing earlier removes the message.
	 */
	private static final int LONG_PRESS_DELAY = 1000;
	private static final int MSG_LONGPRESS_TIMEOUT = 1;
	
	/**
	 * Event time, on the KeyEvent's uptime clock rather than wall time, of the last release that
	 * sent its plain command. The next headset-hook release compares against it to detect double
	 * taps, and it is reset to 0 once a skip is sent.
	 */
	private static long mLastClickTime = 0;	
	/**
	 * True from the first ACTION_DOWN of a press until its ACTION_UP, so repeated ACTION_DOWN
	 * events for a held key arrive while it is already true. Like the other fields it is static,
	 * so the state is shared by every instance of the receiver rather than tied to one object.
	 */
	private static boolean mDown = false;
	/**
	 * Wall-clock time of the first down of a press, moved forward each time a repeat fires so that
	 * repeats come at most once every 1.5 s.
	 */
	private static long mPressedTime = 0;
	/**
	 * Held time recorded when a long press fires. Any value of 1500 or more makes the following
	 * ACTION_UP send nothing, and that release then clears it to 0.
	 */
	private static long mLongPressedTime = 0;
	/**
	 * Wall-clock time of the last AUDIO_BECOMING_NOISY broadcast, used to drop media keys for 3000
	 * ms after it.
	 */
	private static long sBecomeNoisyTime = 0;
	
	/**
	 * Receives MSG_LONGPRESS_TIMEOUT with the receiving Context in msg.obj, which handleMessage
	 * casts back in order to read the preference. The message is posted only on the first down of
	 * a play/pause key and removed on ACTION_UP, so it is delivered only when that key is held
	 * past LONG_PRESS_DELAY.
	 */
	private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
                // No long-press action is performed; only the preference is read.
                if (PreferenceManager.getDefaultSharedPreferences((Context)msg.obj).getBoolean("pref_headset_key", true)) {
                    switch (msg.what) {
                        case MSG_LONGPRESS_TIMEOUT:
                            break;

                        default:
                            break;
                    }
                }
        }
	};
	
	@Override
	public void onReceive(Context context, Intent intent) {
        if (MConfig.isDebugFor(1)) Log.v("Meridian", "onReceive(), action=" + intent.getAction());
        
        // Media buttons are only handled while no call is active.
        if (MusicPlaybackService.sPhoneState == TelephonyManager.CALL_STATE_IDLE) {
                String intentAction = intent.getAction();

                // Noisy output, such as headphones being unplugged, pauses playback instead of
                // toggling it. The method returns before key parsing because this broadcast is not
                // a key event.
                if ("android.media.AUDIO_BECOMING_NOISY".equals(intentAction)) {
                	sBecomeNoisyTime = System.currentTimeMillis();
                	Intent i = new Intent(context, MusicPlaybackService.class);
                	i.setAction("org.norlara.meridianprc.musicservicecommand.pause");
                	context.startService(i);
                	return;
                }
                
                // If received ACTION_MEDIA_BUTTON just after BECOMING_NOISY, ignore it.
                if ((System.currentTimeMillis() - sBecomeNoisyTime) < 3000) return;
                
                // event is null when the intent has no EXTRA_KEY_EVENT. Every extra is logged
                // first, and then such an intent is ignored.
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                for (String s: intent.getExtras().keySet()) {
                    Log.v("Meridian", "Extra " + s + "=" + intent.getExtras().get(s).toString());
                }

                if (event == null) {
                    return;
                }
                
                int keycode = event.getKeyCode();
                int action = event.getAction();
                long eventtime = event.getEventTime();
                
                if (MConfig.isDebugFor(1)) 
                	Log.v("Meridian", "keycode=" + keycode + ", action=" + action + ", eventtime=" + eventtime);

                // Only if we want to deal with the media key ourselves.
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_headset_key", true)) {
        	        // Maps each handled key code to a service command. Any other key leaves
        	        // command null, so the intent is neither handled nor aborted and passes on to
        	        // other receivers.
        	        String command = null;
        	        switch (keycode) {
        	            case KeyEvent.KEYCODE_HEADSETHOOK:
        	            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        	            	command = "org.norlara.meridianprc.musicservicecommand.play_pause";
        	            	break;
    	                case KeyEvent.KEYCODE_MEDIA_STOP:
    	                	command = "org.norlara.meridianprc.musicservicecommand.stop";
    	                	break;
    	                case KeyEvent.KEYCODE_MEDIA_NEXT:
    	                	command = "org.norlara.meridianprc.musicservicecommand.nextandstart";
    	                	break;
    	                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
    	                	command = "org.norlara.meridianprc.musicservicecommand.previous";
    	                	break;
    	                case KeyEvent.KEYCODE_MEDIA_REWIND:
    	                	command = "org.norlara.meridianprc.musicservicecommand.rewind";
    	                	break;
    	                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
    	                	command = "org.norlara.meridianprc.musicservicecommand.fastforward";
    	                	break;
        	        }
        	        if (command != null) {
        	            switch (action) {
        	                case KeyEvent.ACTION_DOWN:
        	                	if (!mDown) {
        	                		if ("org.norlara.meridianprc.musicservicecommand.play_pause".equals(command)) {
        	                			// Only the play/pause keys (headset hook and
        	                			// MEDIA_PLAY_PAUSE) arm the delayed long-press message,
        	                			// and only on the first down of a press.
        	                			mHandler.sendMessageDelayed(
        	                					mHandler.obtainMessage(MSG_LONGPRESS_TIMEOUT, context),
        	                					LONG_PRESS_DELAY);
        	                		}
        	                		mPressedTime = System.currentTimeMillis();
        	                	}
        	                	// This branch handles a repeated down for a held key. Once more
        	                	// than 1500 ms have passed since mPressedTime, Next sends
        	                	// fastforward and Previous sends rewind, and mPressedTime restarts
        	                	// so the next repeat waits another 1500 ms. Example: Next held for
        	                	// 3.2 s fires at about 1.5 s and again at about 3.0 s. Other keys
        	                	// only record mLongPressedTime.
        	                	if (mDown) {
        	                		long held = System.currentTimeMillis() - mPressedTime;
        	                		if (held > 1500) { // Long press threshold.
        	                			mLongPressedTime = held;
        	                			mPressedTime = System.currentTimeMillis();
        	                			Intent i = new Intent(context, MusicPlaybackService.class);
        	                            if (keycode == KeyEvent.KEYCODE_MEDIA_NEXT) {
        	                                i.setAction("org.norlara.meridianprc.musicservicecommand.fastforward");
        	                                context.startService(i);
        	                            } else if (keycode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
        	                                i.setAction("org.norlara.meridianprc.musicservicecommand.rewind");
        	                                context.startService(i);
        	                            }
        	                		}
        	                	}
        	                	// Set after the checks above, so the first down of a press takes
        	                	// the !mDown branch and only later repeats reach the long-press
        	                	// branch.
        	                	mDown = true;
        	                	break;
        	                case KeyEvent.ACTION_UP:
        	                	// A release cancels the pending long-press message, so a press
        	                	// shorter than LONG_PRESS_DELAY never delivers it.
        	                	mHandler.removeMessages(MSG_LONGPRESS_TIMEOUT);

                                // With no queue ready, the key opens the last player screen
                                // instead of sending a command. The press state is still
                                // cleared, so the next ACTION_DOWN counts as a fresh press.
                                if (!MQueue.isReady()) {
                                    mDown = false;
                                    mLongPressedTime = 0;
                                    StandardMusicPlayActivity.launchLast(context);
                                    abortBroadcast();
                                    return;
                                }

        	                	// A release that ends a long press sends nothing, so a held Next
        	                	// yields only fast-forward steps and no extra skip.
        	                	if (mLongPressedTime < 1500) { // Long press threshold.
                	                Intent i = new Intent(context, MusicPlaybackService.class);
                	                // Headset-hook double tap works as follows. The first release
                	                // sends play_pause and stores its event time. A second release
                	                // less than 300 ms later skips to the next track, one between
                	                // 400 and 1000 ms later goes to the previous track, and gaps
                	                // of 300 to 400 ms or of 1000 ms and more send play_pause
                	                // again. Example: releases at 5000 and 5250 give play_pause
                	                // then nextandstart; releases at 5000 and 5600 give play_pause
                	                // then previous.
                	                if (keycode == KeyEvent.KEYCODE_HEADSETHOOK && ((eventtime - mLastClickTime) < 300)) {
                	                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_skip_prev_sound_key", true)) {
                	                        Utils.soundNotify(context, R.raw.se_next);
                	                    }
                	                    i.setAction("org.norlara.meridianprc.musicservicecommand.nextandstart");
                	                    context.startService(i);
                	                    // Cleared so that a third quick tap does not pair with
                	                    // this one and instead starts a new sequence.
                	                    mLastClickTime = 0;
                	                } else if (keycode == KeyEvent.KEYCODE_HEADSETHOOK && ((eventtime - mLastClickTime) > 400) && ((eventtime - mLastClickTime) < 1000)) {
                	                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_skip_prev_sound_key", true)) {
                	                        Utils.soundNotify(context, R.raw.se_prev);
                	                    }
                    	                i.setAction("org.norlara.meridianprc.musicservicecommand.previous");
                	                    context.startService(i);
                	                    mLastClickTime = 0;
                	                } else {
                                        i.setAction(command);
                                        context.startService(i);
                                        // Stored for every key that reaches this point, not only
                                        // the headset hook, but only a later headset-hook release
                                        // compares against it.
                                        mLastClickTime = eventtime;
        	                        }
        	                	}
    	                        // Reset on every release, including one that sent nothing, so the
    	                        // next press starts fresh.
    	                        mDown = false;
    	                        mLongPressedTime = 0;
        	                	break;
        	            }
        	            // Once this key has been handled, this stops the ordered broadcast from
        	            // reaching lower-priority receivers.
        	            abortBroadcast();
        	        }
                }
        }
	}

}
