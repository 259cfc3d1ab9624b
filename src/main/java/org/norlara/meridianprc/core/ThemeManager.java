/*
 * Maps each player and widget button role to a drawable for the user's chosen button style. The
 * constructor reads the style number from the string preference pref_button_style_key and forces
 * it back to 1 when it is too large. getButtonResId then uses the INDEX_* constant as the row and
 * the style as the column of mResources.
 */
package org.norlara.meridianprc.core;

import android.content.Context;
import android.preference.PreferenceManager;

import org.norlara.meridianprc.R;

public class ThemeManager {

	// one row per INDEX_*, one column per button style
	private int[][] mResources = {
			{ R.drawable.ic_mp_play_btn, R.drawable.meridian9_play_blk },
			{},
			{
					R.drawable.ic_mp_play_pressed_btn,
					R.drawable.meridian9_play_pr },
			{ R.drawable.ic_mp_pause_btn, R.drawable.meridian9_pause_blk },
			{},
			{ R.drawable.ic_mp_pause_pressed_btn, R.drawable.meridian9_pause_pr },
			{ R.drawable.ic_mp_prev_btn, R.drawable.meridian9_prev_blk },
			{},
			{ R.drawable.ic_mp_prev_pressed_btn, R.drawable.meridian9_prev_pr },
			{ R.drawable.ic_mp_next_btn, R.drawable.meridian9_next_blk },
			{},
			{ R.drawable.ic_mp_next_pressed_btn, R.drawable.meridian9_next_pr },

			{
					R.drawable.ic_mp_repeat_off_btn,
					R.drawable.meridian9_repeat_off },
			{
					R.drawable.ic_mp_repeat_all_btn,
					R.drawable.meridian9_repeat_on },
			{
					R.drawable.ic_mp_repeat_single_btn,
					R.drawable.meridian9_repeat_on_one },
			{
					R.drawable.ic_mp_shuffle_on_btn,
					R.drawable.meridian9_shuffle_on },
			{
					R.drawable.ic_mp_shuffle_off_btn,
					R.drawable.meridian9_shuffle_off },

			{ R.drawable.musicwidget_play, R.drawable.musicwidget_meridian9_play },
			{
					R.drawable.musicwidget_pause,
					R.drawable.musicwidget_meridian9_pause },
			{ R.drawable.musicwidget_prev, R.drawable.musicwidget_meridian9_prev },
			{ R.drawable.musicwidget_next, R.drawable.musicwidget_meridian9_next },
			{ R.drawable.musicwidget_stop, R.drawable.musicwidget_meridian9_stop }

	};

	/**
	 * Each INDEX_* is a row number in mResources, so their order must match the table's rows. For
	 * example, INDEX_REPEAT_OFF is 12 and INDEX_WIDGET_STOP is 21, the last of 22 rows. The
	 * *_FOCUSED rows hold no entries, so looking one up throws ArrayIndexOutOfBoundsException.
	 */
	public static int INDEX_PLAY = 0;
	public static int INDEX_PLAY_FOCUSED = INDEX_PLAY + 1;
	public static int INDEX_PLAY_PRESSED = INDEX_PLAY_FOCUSED + 1;
	public static int INDEX_PAUSE = INDEX_PLAY_PRESSED + 1;
	public static int INDEX_PAUSE_FOCUSED = INDEX_PAUSE + 1;
	public static int INDEX_PAUSE_PRESSED = INDEX_PAUSE_FOCUSED + 1;
	public static int INDEX_PREV = INDEX_PAUSE_PRESSED + 1;
	public static int INDEX_PREV_FOCUSED = INDEX_PREV + 1;
	public static int INDEX_PREV_PRESSED = INDEX_PREV_FOCUSED + 1;
	public static int INDEX_NEXT = INDEX_PREV_PRESSED + 1;
	public static int INDEX_NEXT_FOCUSED = INDEX_NEXT + 1;
	public static int INDEX_NEXT_PRESSED = INDEX_NEXT_FOCUSED + 1;
	public static int INDEX_REPEAT_OFF = INDEX_NEXT_PRESSED + 1;
	public static int INDEX_REPEAT_ALL = INDEX_REPEAT_OFF + 1;
	public static int INDEX_REPEAT_SINGLE = INDEX_REPEAT_ALL + 1;
	public static int INDEX_SHUFFLE_ON = INDEX_REPEAT_SINGLE + 1;
	public static int INDEX_SHUFFLE_OFF = INDEX_SHUFFLE_ON + 1;
	public static int INDEX_WIDGET_PLAY = INDEX_SHUFFLE_OFF + 1;
	public static int INDEX_WIDGET_PAUSE = INDEX_WIDGET_PLAY + 1;
	public static int INDEX_WIDGET_PREV = INDEX_WIDGET_PAUSE + 1;
	public static int INDEX_WIDGET_NEXT = INDEX_WIDGET_PREV + 1;
	public static int INDEX_WIDGET_STOP = INDEX_WIDGET_NEXT + 1;

	/**
	 * Columns per row; styles 0 and 1 are the only ones the table serves.
	 */
	private static final int THEME_AMOUNT = 2;
	private int mButtonStyle;

	public ThemeManager(Context context) {
		// The style is stored as a string, so a non-numeric value makes parseInt throw. Only
		// values of THEME_AMOUNT or more are reset: a stored "5" is rewritten as "1" and used as
		// 1.
		mButtonStyle = Integer.parseInt(PreferenceManager
				.getDefaultSharedPreferences(context).getString(
						"pref_button_style_key", "1"));
		if (mButtonStyle >= THEME_AMOUNT) {
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putString("pref_button_style_key", "1").commit();
			mButtonStyle = 1;
		}
	}

	/**
	 * Style 0 selects the ic_mp_* or plain musicwidget_* drawables, and style 1 selects the
	 * meridian9 ones.
	 */
	public int getButtonResId(int id) {
		return mResources[id][mButtonStyle];
	}
}
