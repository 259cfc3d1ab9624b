/*
 * Creates an empty playlist or list file under a name the user picks, and returns it to the
 * caller. onCreate proposes the first numbered name not already taken; a text watcher keeps the
 * create button enabled only for a non-empty name and labels it "overwrite" when the name exists.
 * create() then either finds or inserts the MediaStore playlist row, or writes an empty file, and
 * finishes with the result. exists() and getListFile() both branch on mMode, so the name check and
 * the write always target the same store.
 */
package org.norlara.meridianprc;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.taltalix.ro.intimate.IntimatePlaylist;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.playq.PlayQ;

/**
 * Asks for a name and creates an empty list. Extra "mode": 0 Android playlist (result data =
 * the new playlist row Uri), 1 video playlist (.mip), 2 play queue (.mpq); for 1 and 2 the result
 * carries the String extra "name". An existing name is overwritten (emptied).
 */
public class CreatePlaylistActivity extends Activity {
	/**
	 * 0 uses MediaStore; 1 uses a .mip file; any other value uses a .mpq file in the play queue
	 * folder.
	 */
	private int mMode;
	private EditText mPlaylist;
	private Button mCreate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_playlist);
		mMode = getIntent().getIntExtra("mode", 0);
		setTitle(mMode == 2 ? R.string.new_playq : R.string.new_playlist);

		((TextView)findViewById(R.id.prompt)).setText(R.string.create_playlist_create_text_prompt);
		mPlaylist = (EditText)findViewById(R.id.playlist);
		mCreate = (Button)findViewById(R.id.create);
		mCreate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				create();
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		mPlaylist.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateButton();
			}

			public void afterTextChanged(Editable s) {
			}
		});

		// Tries template names 1, 2, 3... until one is free; after the 9999th try the loop stops
		// and keeps that name even if it exists.
		int template = mMode == 2 ? R.string.new_playq_name_template : R.string.new_playlist_name_template;
		String name;
		int num = 1;
		do {
			name = getString(template, num++);
		} while (exists(name) && num < 10000);
		// setText fires onTextChanged, which calls updateButton, so the button is set up without a
		// direct call.
		mPlaylist.setText(name); // the watcher sets the button
		mPlaylist.setSelection(name.length());
	}

	/** Empty names cannot be created; an existing name turns the button into "overwrite". */
	private void updateButton() {
		// Trimmed, so a name of only spaces disables the button.
		String name = mPlaylist.getText().toString().trim();
		mCreate.setEnabled(name.length() > 0);
		mCreate.setText(exists(name) ? R.string.create_playlist_overwrite_text
				: R.string.create_playlist_create_text);
	}

	private File getListFile(String name) {
		return mMode == 1 ? new File(IntimatePlaylist.MIP_PATH, name + ".mip")
				: new File(PlayQ.QUEUE_DIR, name + ".mpq");
	}

	private boolean exists(String name) {
		// An empty name never counts as existing, so the button shows "create" (disabled) rather
		// than "overwrite".
		if (name.length() == 0) return false;
		if (mMode == 0) return getPlaylistId(name) >= 0;
		return getListFile(name).exists();
	}

	/**
	 * Returns -1 when no playlist has exactly this name or the query fails; otherwise the _id of
	 * the first matching row.
	 */
	private long getPlaylistId(String name) {
		long id = -1;
		Cursor c = getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Playlists._ID }, MediaStore.Audio.Playlists.NAME + "=?",
				new String[] { name }, null);
		if (c != null) {
			if (c.moveToFirst()) id = c.getLong(0);
			c.close();
		}
		return id;
	}

	private void create() {
		String name = mPlaylist.getText().toString().trim();
		if (name.length() == 0) return;
		Intent result = new Intent();
		if (mMode == 0) {
			Uri uri;
			long id = getPlaylistId(name);
			// An existing playlist is emptied and reused under its own _id instead of adding a
			// second row with the same name.
			if (id >= 0) {
				Utils.clearPlaylist(this, (int)id);
				uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id);
			} else {
				ContentValues values = new ContentValues(1);
				values.put(MediaStore.Audio.Playlists.NAME, name);
				uri = getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
			}
			// insert can return null; the caller then gets a cancel instead of a Uri.
			if (uri == null) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			result.setData(uri);
		} else {
			File f = getListFile(name);
			try {
				// Opening a FileOutputStream creates the file or truncates it to zero length,
				// which is how an existing list is emptied.
				f.getParentFile().mkdirs();
				new FileOutputStream(f).close();
			} catch (IOException e) {
				Utils.showToast(this, R.string.access_denied);
				return;
			}
			result.putExtra("name", name);
		}
		setResult(RESULT_OK, result);
		finish();
	}
}
