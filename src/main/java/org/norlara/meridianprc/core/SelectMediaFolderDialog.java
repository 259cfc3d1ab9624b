/*
 * A dialog that lists the directories directly under /sdcard/ with checkboxes and stores the
 * checked names in the "media_folders" preference, joined with "::". The initial checks come from
 * that preference; when it has never been set, every folder starts checked. Select-all and
 * select-none only change the checks. OK saves them, shows a toast and closes the dialog, while
 * cancel closes it without saving.
 */
package org.norlara.meridianprc.core;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

import org.norlara.meridianprc.R;
import org.norlara.meridianprc.database.MConfig;

public class SelectMediaFolderDialog extends Dialog {

	private ListView mList;
	private Context ctx;

	public SelectMediaFolderDialog(Context context) {
		super(context);
		ctx = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_media_folder_dialog);
		mList = findViewById(R.id.list);

		// get existing folders
		File root = new File("/sdcard/");
		// The filter keeps subdirectories only, so plain files on the card never appear as
		// choices.
		String[] folders = root.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				if (new File(dir.getPath() + "/" + filename).isDirectory()) {
					return true;
				} else {
					return false;
				}
			}
		});

		// File.list gives null when the root cannot be listed, and the dialog closes at once
		// instead of showing an empty list.
		if (folders == null) {
			dismiss();
			return;
		}

		// sort folders, "Video" first and "Music" second
		Arrays.sort(folders, new Comparator<String>() {

			@Override
			public int compare(String sa, String sb) {
				// Video is tested before Music, so both rank ahead of the alphabetical rest.
				// Example: [music, Apps, video] sorts to [video, music, Apps].
				if (sa.equalsIgnoreCase("Video")) {
					return -1;
				} else if (sb.equalsIgnoreCase("Video")) {
					return 1;
				}

				if (sa.equalsIgnoreCase("Music")) {
					return -1;
				} else if (sb.equalsIgnoreCase("Music")) {
					return 1;
				}

				int nCmp = sa.compareToIgnoreCase(sb);
				if (nCmp == 0) {
					if (!sa.equals(sb)) {
						return -1;
					}
				}

				return nCmp;
			}
		});

		// Multiple-choice mode is what lets getCheckedItemPositions in the OK handler report each
		// row's state.
		mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		ArrayAdapter<String> adp = new ArrayAdapter<String>(ctx,
				android.R.layout.simple_list_item_multiple_choice, folders);
		mList.setAdapter(adp);

		String folderstring = PreferenceManager.getDefaultSharedPreferences(
				ctx).getString("media_folders", null);
		if (folderstring == null) {
			for (int i = 0; i < mList.getCount(); i++) {
				mList.setItemChecked(i, true);
			}
		} else {
			// Saved names are matched ignoring case, so "music" checks the folder "Music", and
			// saved names with no folder on the card are ignored.
			String[] selected = folderstring.split("::");
			for (int i = 0; i < folders.length; i++) {
				String f = folders[i];
				boolean checked = false;
				for (String s : selected) {
					if (f.equalsIgnoreCase(s)) {
						checked = true;
						break;
					}
				}
				mList.setItemChecked(i, checked);
			}
		}

		((Button) findViewById(R.id.selectall))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						for (int i = 0; i < mList.getCount(); i++) {
							mList.setItemChecked(i, true);
						}
					}
				});
		((Button) findViewById(R.id.selectnone))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						for (int i = 0; i < mList.getCount(); i++) {
							mList.setItemChecked(i, false);
						}
					}
				});

		((Button) findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SparseBooleanArray sels = mList.getCheckedItemPositions();
				// Builds "a::b::c" and strips the trailing separator. With nothing checked it
				// stores an empty string, which stays distinct from the unset null that checks
				// every folder next time.
				String selstring = "";
				for (int i = 0; i < mList.getCount(); i++) {
					if (sels.get(i)) {
						selstring += mList.getAdapter().getItem(i) + "::";
					}
				}
				if (selstring.endsWith("::")) {
					selstring = selstring.substring(0, selstring.length() - 2);
				}
				PreferenceManager.getDefaultSharedPreferences(ctx).edit()
						.putString("media_folders", selstring).commit();
				if (MConfig.isDebugFor(3))
					Log.i("Meridian", "Folder set to " + selstring);
				Utils.showToast(ctx, R.string.folder_set);
				dismiss();
			}
		});

		((Button) findViewById(R.id.cancel))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						dismiss();
					}
				});
	}
}
