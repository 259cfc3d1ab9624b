/*
 * Finds the albums without art once, in onCreate, then fetches art for them in a background task
 * that reads the same list. The list is filled before the start button can be enabled, so the task
 * never sees it change. While the task runs, the ok button works as cancel; it goes back to ok in
 * onCancelled or onPostExecute.
 */
package org.norlara.meridianprc.toolkit;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.norlara.meridianprc.R;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.internet.SearchAlbumArtActivity;

/**
 * Toolkit screen: lists the albums that have no art (none in the media store, none under
 * /sdcard/AlbumArt, no folder image) and, on start, fetches art for each one from the album-art
 * search (the first result that is an image). "ok" cancels a running download, else closes.
 */
public class DLMissingArtsActivity extends Activity {
	/** Rows of {album, artist, folder of the first track}. */
	private ArrayList<String[]> mMissing = new ArrayList<String[]>();
	private TextView mMessage;
	private Button mStart, mOk;
	/**
	 * Null until start is tapped; the ok and destroy handlers check it before cancelling.
	 */
	private DownloadTask mTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dl_missing_arts);
		setTitle(Utils.preAppName(getResources(), R.string.download_missing_album_arts));
		mMessage = (TextView)findViewById(R.id.message);
		mStart = (Button)findViewById(R.id.button);
		mOk = (Button)findViewById(R.id.ok);
		mStart.setText(R.string.start_download);

		findMissing();
		StringBuilder sb = new StringBuilder(getString(R.string.missing_albums_hint));
		for (String[] row : mMissing) sb.append('\n').append(row[0]);
		mMessage.setText(sb);
		// With no missing album there is nothing to fetch, so start stays disabled.
		mStart.setEnabled(mMissing.size() > 0);

		mStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disabling start keeps one task per screen; it is never enabled again.
				mStart.setEnabled(false);
				mOk.setText(R.string.cancel);
				mTask = new DownloadTask();
				mTask.execute();
			}
		});
		mOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// cancel(false) does not interrupt a download in progress; the task sees
				// isCancelled between links and between albums, and onCancelled then resets the
				// button.
				if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) mTask.cancel(false);
				else finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (mTask != null) mTask.cancel(false);
		super.onDestroy();
	}

	private void findMissing() {
		Cursor c = getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
						MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ALBUM_ART },
				null, null, MediaStore.Audio.Albums.ALBUM);
		if (c == null) return;
		while (c.moveToNext()) {
			String album = c.getString(1);
			// Albums without a name, and albums whose media store art column is set, are skipped.
			if (album == null || !TextUtils.isEmpty(c.getString(3))) continue;
			Cursor tracks = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media.DATA }, MediaStore.Audio.Media.ALBUM_ID + "=?",
					new String[] { String.valueOf(c.getLong(0)) }, null);
			String parent = null;
			if (tracks != null) {
				// Only the first track's folder is taken as the album's folder.
				if (tracks.moveToFirst()) parent = new File(tracks.getString(0)).getParent();
				tracks.close();
			}
			// An album with no readable track gives no folder and is left out of the list.
			if (parent != null && !Utils.hasCustomizedArtwork(album, parent))
				mMissing.add(new String[] { album, c.getString(2), parent });
		}
		c.close();
	}

	private class DownloadTask extends AsyncTask<Void, String, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			Context ctx = getApplicationContext();
			int saved = 0;
			for (int i = 0; i < mMissing.size() && !isCancelled(); i++) {
				String[] row = mMissing.get(i);
				// For the third of seven albums the message reads the downloading text, then
				// (3/7), then the album name on its own line.
				publishProgress(getString(R.string.downloading_arts) + " (" + (i + 1) + "/" + mMissing.size()
						+ ")\n" + row[0]);
				try {
					String address = SearchAlbumArtActivity.getSearchAddress(ctx,
							SearchAlbumArtActivity.getRequestUri(row[0], row[1]));
					for (String link : SearchAlbumArtActivity.fetchImageLinks(address)) {
						if (isCancelled()) break;
						try {
							// The break after a save means each album counts at most once; a
							// failed link falls through to the next link, and a failed search
							// moves on to the next album.
							if (SearchAlbumArtActivity.saveArt(ctx, SearchAlbumArtActivity.download(link), row[0], row[2])) {
								saved++;
								break;
							}
						} catch (IOException e) {
						}
					}
				} catch (IOException e) {
				}
			}
			return saved;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			mMessage.setText(values[0]);
		}

		@Override
		protected void onCancelled() {
			mMessage.setText(R.string.download_cancelled);
			mOk.setText(R.string.ok);
		}

		@Override
		protected void onPostExecute(Integer saved) {
			// Albums saved over albums listed, e.g. (5/7) when two albums got no art.
			mMessage.setText(getString(R.string.download_completed) + " (" + saved + "/" + mMissing.size() + ")");
			mOk.setText(R.string.ok);
		}
	}
}
