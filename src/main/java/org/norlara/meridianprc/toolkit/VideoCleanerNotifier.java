/*
 * Asks the platform media scanner to scan one file and reports completion to an optional listener.
 * The constructor stores the path and MIME type, creates a connection with itself as client and
 * executes itself, so connect runs in doInBackground. The connected callback requests the scan,
 * and the completion callback sets the flag, notifies the listener and disconnects.
 */
package org.norlara.meridianprc.toolkit;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

public class VideoCleanerNotifier extends AsyncTask<Void, Void, Void> implements
		MediaScannerConnectionClient {
	private static final String TAG = "MediaCleanerScanner";
	private MediaScannerConnection mConnection;
	private String mPath;
	private VideoCleanCompletedListener mListener;
	private boolean mScanCompleted = false;
	private String mMimeType;

	public interface VideoCleanCompletedListener {
		public void onComplete(Uri uri);
	}

	public VideoCleanerNotifier(Context context, String path, String mimeType) {
		this(context, path, mimeType, null);
	}

	public VideoCleanerNotifier(Context context, String path, String mimeType,
			VideoCleanCompletedListener listener) {
		// A null or empty MIME type, or a path containing "/.", returns before any connection
		// exists or the task runs, so no scan happens and the listener is never called.
		if (mimeType == null || "".equals(mimeType) || path.contains("/.")) {
			return;
		}
		Log.i("Meridian", "Scanning " + mimeType + ": " + path);
		this.mPath = path;
		this.mMimeType = mimeType;
		this.mListener = listener;
		mConnection = new MediaScannerConnection(context, this);
		execute();
	}

	public void onMediaScannerConnected() {
		mConnection.scanFile(mPath, mMimeType);
	}

	public boolean isScanCompleted() {
		return mScanCompleted;
	}

	public void onScanCompleted(String path, Uri uri) {
		Log.i(TAG, "Completed scanning " + path);
		mScanCompleted = true;
		if (mListener != null)
			mListener.onComplete(uri);
		mConnection.disconnect();
	}

	@Override
	protected Void doInBackground(Void... params) {
		mConnection.connect();
		return null;
	}
}
