/*
 * Reconciles track ratings between the app's media database and the POPM frame in each music
 * file's ID3v2 tag. exec offers a choice: the file button starts SyncTask preferring file ratings,
 * and the neutral button starts it preferring stored ratings. In onPreExecute, SyncTask opens the
 * tag adapter and a cursor of music rows limited by the media folder clause. doInBackground walks
 * that cursor and reads each file's POPM value, then either stores it in the mp3_index table or
 * writes the stored rating back into the file. Each row advances a cancelable progress dialog,
 * which closes itself when it reaches the row count.
 */
package org.norlara.meridianprc.toolkit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.ID3Tag;
import org.cmc.music.myid3.MyID3;
import org.cmc.music.myid3.id3v2.ID3v2FrameFlags;
import org.cmc.music.myid3.id3v2.MyID3v2Frame;
import org.cmc.music.myid3.id3v2.MyID3v2FrameData;
import org.taltalix.ro.taglib.AudioTagCursor;
import org.taltalix.ro.taglib.AudioTagManager;
import org.norlara.meridianprc.R;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.database.MediaDatabaseAdapter;
import org.norlara.meridianprc.external.AnalyticsManager;

public class RatingSynchronizer {
	
	public static void exec(final Activity act) {
		new AlertDialog.Builder(act)
		.setTitle(R.string.sync_ratings)
		.setMessage(R.string.sync_ratings_hint)
		.setPositiveButton(R.string.file, new DialogInterface.OnClickListener() {
			
			
			public void onClick(DialogInterface dialog, int which) {
				new SyncTask(act, true).execute();
				
			}
		})
		.setNeutralButton(R.string.meridian, new DialogInterface.OnClickListener() {
			
			
			public void onClick(DialogInterface dialog, int which) {
				new SyncTask(act, false).execute();
				
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
				
			}
		})
		.create().show();
		
	}
	
	static class SyncTask extends AsyncTask<Void, Integer, Void> {

		Activity act;
		AudioTagCursor tag;
		ProgressDialog pd;
		/**
		 * When true, a positive file rating overwrites the stored one even if the stored rating is
		 * non-zero.
		 */
		boolean conflictUseFile;
		public SyncTask(Activity act, boolean conflictUseFile) {
			this.act = act;
			this.conflictUseFile = conflictUseFile;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The adapter opened here is closed in doInBackground after the loop; any failure in
			// this block is only logged.
			try {
				AnalyticsManager.trackPageView(act.getApplicationContext(), "/toolkit/SyncRatings");
				AudioTagManager.openAdapter(act.getApplicationContext());
				Utils.QueryParam param = Utils.getMediaFolderParam(act.getApplicationContext());
				tag = AudioTagManager.getTag(act.getApplicationContext(), "is_music=1 " + param.clause, param.args, null);
				pd = new ProgressDialog(act);
				pd.setMessage(act.getString(R.string.rebuilding_message));
				pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pd.setCancelable(true);
				pd.setMax(tag.getCount());
				// Cancel sets the task's cancelled flag, which doInBackground checks after each
				// row, so the row in progress still finishes.
				pd.setButton(DialogInterface.BUTTON_NEUTRAL, act.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {

						pd.cancel();
						Utils.showToast(act, R.string.canceled);
						SyncTask.this.cancel(true);
						
					}
				});
				
				pd.show();
			}
			
			catch (Exception e) {
				Log.w("Meridian", "Error in syncing POPM", e);
			}
		}

		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Each row's POPM rating is read through the path returned by
				// Utils.getPathWorkAround. If the stored rating is 0 or conflictUseFile is set, a
				// file rating above 0 goes to mp3_index through replaceOrThrow, keyed by path.
				// Otherwise a differing stored rating is written into the file; for example,
				// stored 3 with file 0 writes POPM byte 128.
				tag.moveToFirst();

				MediaDatabaseAdapter db = new MediaDatabaseAdapter(act.getApplicationContext()).open();
				do {
					int rating = tag.getRating();
					String path = Utils.getPathWorkAround(act.getApplicationContext(), new File(tag.getPath()));
					int pop = readPOPMRating(path);
					if (rating == 0 || conflictUseFile) {
						if (pop > 0) {
							ContentValues values = new ContentValues();
							values.put("path", path);
							values.put("rating", pop);
							db.replaceOrThrow("mp3_index", null, values);
						}
					}
					else {
						if (rating != pop)
							writePOPMRating(path, rating);
					}
					
					// One unit per row, whether or not anything was written, so the count reaches
					// the cursor's count only when every row is visited.
					publishProgress(1);

				}
				while (!isCancelled() && tag.moveToNext());
				// These closes run only when the loop ends without an exception.
				db.close();
				tag.close();
				AudioTagManager.closeAdapter();
			}
			catch (Exception e) {
				Log.w("Meridian", "Error in syncing POPM", e);
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Adds 1 regardless of the published value; reaching the maximum exactly closes the
			// dialog.
			pd.incrementProgressBy(1);
			if (pd.getProgress() == pd.getMax()) {
				pd.dismiss();
				Utils.showToast(act, R.string.done);
			}
			super.onProgressUpdate(values);
		}

		/**
		 * Returns a rating from 0 to 5 taken from the first POPM frame. It returns 0 for a null
		 * path, an unreadable file, no ID3v2 tag, no POPM frame, an unrecognised owner prefix, or
		 * any exception.
		 */
		private int readPOPMRating(String path) {
			if (path == null)
				return 0;
			File file = new File(path);
			try {
				MyID3 id3 = new MyID3();
				MusicMetadataSet src_set = id3.read(file);
				if (src_set == null)
					return 0;
				if (src_set.id3v2Raw == null) {
					return 0;
				}
				else {
					Vector<MyID3v2Frame> id3v2_frames = src_set.id3v2Raw.frames;

					if (id3v2_frames.size() > 0) {
						for (MyID3v2Frame frame : id3v2_frames) {
							if ("POPM".equals(frame.frameID)) {
								// The frame bytes are turned into a string with the platform
								// charset only to test the owner prefix.
								String emailrating = new String(frame.dataBytes);
								if (emailrating.startsWith("no@email")) {
									// Byte 9 holds the rating for this owner. Java bytes are
									// signed, so 256 is added to negatives: byte -60 becomes 196,
									// which falls in 168 to 218 and gives 4.
									int pop = frame.dataBytes[9];
									if (pop < 0)
										pop += 256;
									return 
											pop == 0 ? 0 
											: pop == 1 ? 1
											: pop >= 2 && pop <= 8 ? 0
											: pop >= 9 && pop <= 28 ? 1
											: pop == 29 ? 2
											: pop >= 30 && pop <= 49 ? 1
											: pop >= 50 && pop <= 113 ? 2
											: pop >= 114 && pop <= 167 ? 3
											: pop >= 168 && pop <= 218 ? 4
											: pop >= 219 && pop <= 255 ? 5
											: 0;
								}
								else if (emailrating.startsWith("Windows Media Player")) {
									// This owner keeps the rating in the last byte; only the five
									// values also listed in WMP_POPM map to ratings, so 200 reads
									// as 0.
									int pop = frame.dataBytes[frame.dataBytes.length - 1];
									if (pop < 0)
										pop += 256;
									switch (pop) {
										case 1:
											return 1; // 1
										case 64:
											return 2; // 2
										case 128:
											return 3; // 3
										case 196:
											return 4; // 4
										case 255:
											return 5; // 5
										default:
											return 0; // not rated
									}
								}
								else
									return 0;
							}
						}
						
						return 0;
					}
					
				}
			}
			catch (Exception e) {
				Log.w("Meridian", "Error in reading POPM", e);
			}
			return 0;
		}
		
		// POPM byte written by Windows Media Player, indexed by rating
		private byte[] WMP_POPM = new byte[] 
		                                          {0, 
				1,
				64, 
				(byte) 128, 
				(byte) 196, 
				(byte) 255 
		                                         };
		
		/**
		 * Rewrites the file's tag with a fresh POPM frame holding WMP_POPM[rating]; a rating
		 * outside 0 to 5 throws inside the try and is only logged. A file with no ID3v2 tag first
		 * gets an empty version 3 tag built from its simplified metadata.
		 */
		private void writePOPMRating(String path, int rating) {
			try {
				MyID3 id3 = new MyID3();
				File file;
				MusicMetadataSet src_set = id3.read(new File(path));
				if (src_set == null)
					return; 
				if (src_set.id3v2Raw == null) {
					file = new File(path);
					ID3Tag.V2 id3_v2_raw = new ID3Tag.V2((byte) 3, (byte)0, new byte[0], src_set.getSimplified(), new Vector<MyID3v2Frame>()); 
					src_set = MusicMetadataSet.factoryMethod(src_set.id3v1Raw, id3_v2_raw, file.getName(), file.getParent());
				}
				Vector<MyID3v2Frame> id3v2_frames = src_set.id3v2Raw.frames;
				MyID3v2Frame target = null;
				if (id3v2_frames.size() > 0) {
					for (MyID3v2Frame frame : id3v2_frames) {
						if ("POPM".equals(frame.frameID)) {
							target = frame;
							break;
						}
					}
				}
				
				// Only the first POPM frame found is removed before the new one is appended.
				if (target != null)
					id3v2_frames.remove(target);
					
					// The owner string ends in two spaces: the first becomes the 0 terminator and
					// the second the rating byte, so rating 5 stores (byte) 255.
					byte[] data_bytes = "Windows Media Player 9 Series  ".getBytes("ASCII");
					data_bytes[data_bytes.length - 2] = 0;
					data_bytes[data_bytes.length - 1] = WMP_POPM[rating];
					MyID3v2FrameData newframe = new MyID3v2FrameData("POPM", data_bytes, new ID3v2FrameFlags());
					id3v2_frames.add(newframe);
					
					
					File original = new File(path);
					File temp = new File(path + "_temp.mp3");
					// The original is renamed aside, and the new tag is written from that copy
					// back to the original path. The copy is deleted only if the new file exists
					// and exceeds 10 bytes; otherwise, or when the write fails, the copy goes back
					// to the original path.
					if (original.renameTo(temp)) {
						try {
							id3.write(temp, original, src_set, src_set.id3v2Clean);
						} catch (Exception e) {
							Log.w("Meridian", "Error in writing POPM", e);
							// Deleting the partial output lets the check below restore the renamed
							// copy.
							original.delete();
						}
						if (!original.exists() || original.length() <= 10) {
							original.delete();
							temp.renameTo(original);
						}
						else
							temp.delete();
					}
					else
						Log.w("Meridian", "Failed to copy original file, stop writing back");
					
			} catch (Exception e) {
				Log.w("Meridian", "Error in writing POPM", e);
			}
			
		}
	}
	
	
}
