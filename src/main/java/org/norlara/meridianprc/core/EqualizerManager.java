/*
 * Holds one process-wide Equalizer attached to an audio session and, when started, restores either
 * a stored preset or stored custom band levels from preferences. The preference pref_eq_preset_key
 * links the two: a value below the preset count selects that preset, while recordCustomized stores
 * the preset count itself, which start() reads as meaning the custom bands apply.
 */
package org.norlara.meridianprc.core;

import android.content.Context;
import android.media.audiofx.Equalizer;
import android.preference.PreferenceManager;
import android.util.Log;

public class EqualizerManager {
	private static Equalizer sEqualizer = null;
	private static Context ctx = null;
	public static Equalizer getInstance()
	{
		return sEqualizer;
	}
	
	public static void start(Context context, int sessionID)
	{
		ctx = context;
		// A session id of 0 or below leaves sEqualizer unchanged. The other static methods, stop()
		// aside, need a created sEqualizer.
		if (sessionID <= 0)
		{
			Log.w("Meridian","Equalizer is not available.");
			return ;
		}
		sEqualizer = new Equalizer(0, sessionID);
		sEqualizer.setEnabled(true);
		short preset = (short)PreferenceManager.getDefaultSharedPreferences(ctx).getInt("pref_eq_preset_key", 0);
		if (preset < sEqualizer.getNumberOfPresets()){
			try{
			sEqualizer.usePreset(preset);
			}
			catch(Exception e){
				// A preset the device rejects is reset to 0 in preferences, so the next start
				// selects preset 0.
				PreferenceManager.getDefaultSharedPreferences(ctx).
					edit().putInt("pref_eq_preset_key", 0).commit();
			}
		}else {
			for (short band = 0 ; band < sEqualizer.getNumberOfBands() ; ++band)
			{
				short level = (short)PreferenceManager.getDefaultSharedPreferences(ctx).getInt("pref_eq_custband_"+band+"_key", 0);
				sEqualizer.setBandLevel(band, level);
			}
		}
	}
	
	public static void stop(){
		// start() may have left no equalizer (no audio session)
		if (sEqualizer != null)
			sEqualizer.release();
		sEqualizer = null;
	}
	
	public static void setBandLevel(short band, short level){
		sEqualizer.setBandLevel(band, level);
	}
	
	public static void usePreset(short preset)
	{
		sEqualizer.usePreset(preset);
		PreferenceManager.getDefaultSharedPreferences(ctx).
			edit().putInt("pref_eq_preset_key", preset).commit();
	}
	
	public static void recordCustomized(){
		for (short band = 0 ; band < sEqualizer.getNumberOfBands() ; ++band)
		{
			// Each band level is saved under its own key, e.g. band 2 under
			// pref_eq_custband_2_key, which is the key start() reads back.
			short level = sEqualizer.getBandLevel(band) ;
			PreferenceManager.getDefaultSharedPreferences(ctx).
			edit().putInt("pref_eq_custband_"+band+"_key", level).commit();
		}
		PreferenceManager.getDefaultSharedPreferences(ctx).
		edit().putInt("pref_eq_preset_key", sEqualizer.getNumberOfPresets()).commit();
		
	}
}
