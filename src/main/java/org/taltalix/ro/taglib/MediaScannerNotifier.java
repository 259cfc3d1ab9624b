package org.taltalix.ro.taglib;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

/*** Asks the media scanner to index a single file. The scan is started from
 * the constructor when a MIME type is given and the path is not hidden; the
 * optional listener is called when the file has been indexed.*/
public class MediaScannerNotifier extends AsyncTask<Void, Void, Void>
										implements MediaScannerConnection.MediaScannerConnectionClient {

	public interface ScanCompletedListener {
		public void onComplete(Uri uri);
	}

	private MediaScannerConnection mConnection;
	private String mPath;
	private String mMimeType;
	private ScanCompletedListener mListener;
	private boolean mScanCompleted = false;

	public MediaScannerNotifier(Context context, String path, String mimeType) {
		this(context, path, mimeType, null);
	}

	public MediaScannerNotifier(Context context, String path, String mimeType,
														ScanCompletedListener listener) {
		// With no MIME type, or a path containing "/." (a hidden file or directory), nothing is
		// connected or executed and isScanCompleted stays false.
		if (mimeType == null || "".equals(mimeType) || path.contains("/.")) return;
		Log.i("Meridian", "Scanning " + mimeType + ": " + path);
		mPath = path;
		mMimeType = mimeType;
		mListener = listener;
		Context appContext = context.getApplicationContext();
		// The connection is built on the application context rather than the context passed in.
		mConnection = new MediaScannerConnection(appContext, this);
		execute();
	}

	@Override
	public void onMediaScannerConnected() {
		mConnection.scanFile(mPath, mMimeType);
	}

	public boolean isScanCompleted() {
		return mScanCompleted;
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		Log.i("Meridian", "Completed scanning " + path);
		mScanCompleted = true;
		if (mListener != null) {
			mListener.onComplete(uri);
		}
		// Disconnects only after the listener has run.
		mConnection.disconnect();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Only the connect happens in the background; the scan itself is requested from
		// onMediaScannerConnected.
		mConnection.connect();
		return null;
	}

}
