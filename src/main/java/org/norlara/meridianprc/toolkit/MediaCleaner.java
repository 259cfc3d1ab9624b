/*
 * Offers two media-store repair actions, each behind a confirmation dialog. Confirming the genre
 * clean deletes every external audio genre row. It then hands a query of all external audio paths
 * and MIME types to GenreCleanerNotifier, while a horizontal progress dialog counts each scanned
 * file. Confirming the video clean queries every external video row and runs CleanTask in the
 * background, which drops rows for missing files and has the rest rescanned through
 * VideoCleanerNotifier. The video path shares the static sProgressDialog between the setup method
 * and the task, so that dialog must be built before the task starts.
 */
package org.norlara.meridianprc.toolkit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import org.norlara.meridianprc.R;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.external.AnalyticsManager;

public final class MediaCleaner {
	
	
	/**
	 * Built by execCleanVideo and read by CleanTask, which shows it in onPreExecute and advances
	 * and dismisses it on the UI thread.
	 */
	private static ProgressDialog sProgressDialog;
	
	public static void cleanGenre(final Activity act) {
		new AlertDialog.Builder(act)
	    .setTitle(R.string.clean_genre)
	    .setMessage(R.string.clean_genre_hint)
	    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				execCleanGenre(act);
				
			}})
	    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				
			}})
	    .create().show();
	}
	
	/**
	 * The delete passes no selection, so all genre rows under the external genre URI are removed
	 * before any rescan starts. The progress maximum is the number of audio rows in the cursor,
	 * and the listener advances the bar by one for each file the notifier reports scanned.
	 */
	private static void execCleanGenre(final Activity act) {
		AnalyticsManager.trackPageView(act.getApplicationContext(), "/toolkit/CleanGenre");
		act.getContentResolver().delete(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, null, null);
		Toast.makeText(act, "Deleted, regenerating genre information...", Toast.LENGTH_SHORT).show();
		Cursor c = act.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.MIME_TYPE}, null, null, null);
		final ProgressDialog pd = new ProgressDialog(act);
		pd.setMessage(act.getString(R.string.rebuilding_message));
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setCancelable(true);
		pd.setMax(c.getCount());

		new GenreCleanerNotifier(act.getApplicationContext(), c, new GenreCleanerNotifier.GenreCleanCompletedListener() {
			
			public void onFileScanned() {
					pd.incrementProgressBy(1);
					
				}
			});
		
		pd.setButton(DialogInterface.BUTTON_NEUTRAL, act.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {

				pd.cancel();
				
			}
		});
		

		pd.show();
	}
	
	/**
	 * The page view is recorded when the confirmation is shown, not when the clean runs; only the
	 * positive button starts execCleanVideo.
	 */
	public static void cleanVideo(final Activity act) {
		AnalyticsManager.trackPageView(act, "/toolkit/CleanVideo");
		new AlertDialog.Builder(act)
	    .setTitle(R.string.clean_video)
	    .setMessage(R.string.clean_video_hint)
	    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				execCleanVideo(act);
				
			}})
	    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				
			}})
	    .create().show();
	}
	
	/**
	 * A null cursor stops here with a toast and the dialog is never shown. Otherwise the maximum
	 * is the number of video rows, and progress starts at zero so CleanTask's equality check
	 * against the maximum can mark completion.
	 */
	private static void execCleanVideo(final Activity act) {
		sProgressDialog = new ProgressDialog(act);
		sProgressDialog.setTitle("Cleaning...");
		sProgressDialog.setMessage("Cleaning your video list...");
		sProgressDialog.setCancelable(true);
		sProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		ContentResolver res = act.getContentResolver();
		Cursor c = res.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		if (c == null) {
			Utils.showToast(act, "Bad cursor");
		}
		else {
			sProgressDialog.setMax(c.getCount());
			sProgressDialog.setProgress(0);
			new CleanTask(act).execute(c);
		}
	}
	
	/**
	 * Walks the video cursor off the UI thread and reports one progress unit per row it finishes.
	 * The unit comes at once for rows whose file is missing, or later through mListener when the
	 * rescan of an existing file completes.
	 */
	static class CleanTask extends AsyncTask<Cursor, Integer, Void> {

		/**
		 * Called by VideoCleanerNotifier when a rescan finishes; publishProgress posts the unit to
		 * onProgressUpdate on the UI thread.
		 */
		private VideoCleanerNotifier.VideoCleanCompletedListener mListener = new VideoCleanerNotifier.VideoCleanCompletedListener() {
			
			public void onComplete(Uri uri) {
				publishProgress(1);
				
			}
		};
		private Activity mAct;
		
		public CleanTask(Activity act) {
			mAct = act;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			sProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Cursor... params) {
			final Cursor c = params[0];
			// A leftover file at the fixed temp path is renamed with the current time in
			// milliseconds appended, so the path is free before any video is moved onto it.
			final File temp = new File("/sdcard/video_cleaning_temp");
			if (temp.exists())
				temp.renameTo(new File("/sdcard/video_cleaning_temp" + System.currentTimeMillis()));
			ContentResolver res = mAct.getContentResolver();
			while (c.moveToNext()) {
				long id = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));
				File f = new File(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
				// A row whose file no longer exists is deleted by its id and counted at once.
				if (!f.exists()) {
					res.delete(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id), null, null);
					publishProgress(1);
				}
				else {
					// An existing file is moved to the temp path while its row is deleted, then
					// moved back and handed to VideoCleanerNotifier with the row's MIME type so
					// the scanner adds it again. If the first move fails, the whole loop stops and
					// the remaining rows are left as they are.
					if (!f.renameTo(temp)) {
						Log.e("Meridian", "Scan failed! Cannot rename" + f.getPath());
						break;
					}
					else {
						res.delete(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id), null, null);
						temp.renameTo(f);
						new VideoCleanerNotifier(mAct.getApplicationContext(), f.getPath(), 
								c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)), mListener);
					}
				}
				
			}
			// Reached after the loop ends normally and also after a failed rename breaks out of
			// it.
			c.close();
			return null;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Progress is compared for equality with the maximum, so the dialog closes and the
			// done toast appears only when the count lands exactly on the row count; with 3 rows,
			// the third unit dismisses it.
			sProgressDialog.incrementProgressBy(values[0]);
			if (sProgressDialog.getProgress() == sProgressDialog.getMax()) {
				sProgressDialog.dismiss();
				Toast.makeText(mAct, R.string.done, Toast.LENGTH_SHORT).show();
			}
			super.onProgressUpdate(values);
		}
		
	}
}
