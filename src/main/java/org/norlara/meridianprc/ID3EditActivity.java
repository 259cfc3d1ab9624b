/*
 * Edits the ID3 tag of one file. onCreate reads the tag once into mInfo and copies its fields into
 * the text views; the buttons then work on those views only. save() copies every view back into
 * mInfo, writes it to the file, and only on success triggers a media rescan and a browser reload
 * before closing. The view fields are set only after a tag was read, so save() never runs without
 * them.
 */
package org.norlara.meridianprc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.taltalix.ro.taglib.MP3Information;
import org.taltalix.ro.taglib.MediaScannerNotifier;
import org.taltalix.ro.taglib.MyID3Tool;
import org.norlara.meridianprc.core.Utils;

/**
 * ID3 tag editor for the file in extra "filepath". Save writes the tag, rescans the file and asks
 * BrowserActivity to reload the edited row; discard just closes.
 */
public class ID3EditActivity extends Activity {
	private MP3Information mInfo;
	private TextView mTitle, mArtist, mAlbum, mGenre, mComposer, mTrack, mComments;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra("filepath");
		// No extra or no readable tag ends the activity before any layout is set.
		mInfo = path == null ? null : MyID3Tool.readTag(path);
		if (mInfo == null) {
			Utils.showToast(this, "No ID3 tag could be read from this file.");
			finish();
			return;
		}
		setContentView(R.layout.tagedit);
		setTitle(Utils.preAppName(getResources(), R.string.cmenu_edit_id3_tag));

		((TextView)findViewById(R.id.edit_filename)).setText(path);
		mTitle = (TextView)findViewById(R.id.edit_title);
		mArtist = (TextView)findViewById(R.id.edit_artist);
		mAlbum = (TextView)findViewById(R.id.edit_album);
		mGenre = (TextView)findViewById(R.id.edit_genre);
		mComposer = (TextView)findViewById(R.id.edit_composer);
		mTrack = (TextView)findViewById(R.id.edit_nowtrack);
		mComments = (TextView)findViewById(R.id.edit_comments);

		mTitle.setText(mInfo.getTitle());
		mArtist.setText(mInfo.getArtist());
		mAlbum.setText(mInfo.getAlbum());
		mGenre.setText(mInfo.getGenre());
		mComposer.setText(mInfo.getComposer());
		mTrack.setText(mInfo.getNowtrack());
		// Only the comment is trimmed for display.
		mComments.setText(mInfo.getComment().trim());

		findViewById(R.id.edit_use_filename_as_tag).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Changes only the title field; nothing is written until Save.
				mTitle.setText(mInfo.getShortFilename());
			}
		});
		findViewById(R.id.edit_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.edit_discard).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void save() {
		mInfo.setTitle(mTitle.getText().toString());
		mInfo.setArtist(mArtist.getText().toString());
		mInfo.setAlbum(mAlbum.getText().toString());
		mInfo.setGenre(mGenre.getText().toString());
		mInfo.setComposer(mComposer.getText().toString());
		// The track number is trimmed; the other fields are stored exactly as typed.
		mInfo.setNowtrack(mTrack.getText().toString().trim());
		mInfo.setComment(mComments.getText().toString());
		// On failure the screen stays open with the edits intact.
		if (!mInfo.writeToFile()) {
			Utils.showToast(this, "The tag could not be saved.");
			return;
		}

		// Created only for its side effect: the file is rescanned as audio/mpeg so the media
		// library shows the new tags.
		new MediaScannerNotifier(getApplicationContext(), mInfo.getPath(), "audio/mpeg");
		// Set only after a successful write.
		BrowserActivity.sFlagReload = true;
		Utils.showToast(this, R.string.tag_saved_notify);
		finish();
	}
}
