/*
 * Shows one-time hint dialogs selected by type. The album-art hint appears on every call until its
 * OK button is tapped, which sets tutorial_search_album_art to true. Type values without a case
 * show nothing.
 */
package org.norlara.meridianprc.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.norlara.meridianprc.R;

public class Tutorial {

	public static final int SEARCH_ALBUM_ART = 0;

	public static void showDialog(final Context context, int type) {
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		switch (type) {
		case SEARCH_ALBUM_ART:
			// The flag is set only in the OK handler, so dismissing the dialog any other way
			// leaves it false and the hint appears again on the next call.
			if (!p.getBoolean("tutorial_search_album_art", false)) {
				b.setTitle(R.string.search_album_art);
				b.setMessage(R.string.search_album_art_hint);
				b.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						p.edit().putBoolean(
								"tutorial_search_album_art", true)
								.commit();
					}
				});
				b.show();
			}
			break;
		}
	}

}
