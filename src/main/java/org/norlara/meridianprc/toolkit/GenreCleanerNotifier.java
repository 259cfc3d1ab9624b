package org.norlara.meridianprc.toolkit;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

/**
 * Rebuilds genres by asking the media scanner to rescan every audio file of the given rows
 * (columns _data, mime_type; the cursor is read and closed by the constructor). The listener hears
 * once per row, also for rows that cannot be scanned, so a progress count reaches the row count.
 * Scan callbacks may arrive on a scanner thread.
 */
public class GenreCleanerNotifier extends AsyncTask<Void, Void, Void> implements
		MediaScannerConnectionClient {
	private static final String TAG = "MediaCleanerScanner";

	public interface GenreCleanCompletedListener {
		void onFileScanned();
	}

	private MediaScannerConnection mConnection;
	private GenreCleanCompletedListener mListener;
	private ArrayList<String> mPaths = new ArrayList<String>();
	private ArrayList<String> mMimes = new ArrayList<String>();
	private int mPending;

	public GenreCleanerNotifier(Context context, Cursor audioRows, GenreCleanCompletedListener listener) {
		mListener = listener;
		int skipped = 0;
		if (audioRows != null) {
			int dataColumn = audioRows.getColumnIndex("_data");
			int mimeColumn = audioRows.getColumnIndex("mime_type");
			while (audioRows.moveToNext()) {
				String path = audioRows.getString(dataColumn);
				String type = audioRows.getString(mimeColumn);
				// Same rule as the other notifiers: no type or a hidden path is not scanned
				if (path == null || type == null || "".equals(type) || path.contains("/.")) {
					skipped++;
				} else {
					mPaths.add(path);
					mMimes.add(type);
				}
			}
			audioRows.close();
		}
		for (int i = 0; i < skipped; i++) notifyScanned();
		mPending = mPaths.size();
		if (mPending == 0) return;
		mConnection = new MediaScannerConnection(context, this);
		execute();
	}

	private void notifyScanned() {
		if (mListener != null) mListener.onFileScanned();
	}

	public void onMediaScannerConnected() {
		for (int i = 0; i < mPaths.size(); i++) {
			mConnection.scanFile(mPaths.get(i), mMimes.get(i));
		}
	}

	public void onScanCompleted(String path, Uri uri) {
		Log.i(TAG, "Completed scanning " + path);
		notifyScanned();
		boolean done;
		synchronized (this) {
			done = --mPending == 0;
		}
		if (done) mConnection.disconnect();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Only the connect runs in the background; the scans start in onMediaScannerConnected.
		mConnection.connect();
		return null;
	}
}
