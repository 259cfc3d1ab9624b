/*
 * Lists maintenance tools and sends each tap to the matching tool. onCreate builds rows of four
 * strings (a tool id, a second value, a title and a description), turns them into a cursor with
 * PicDescRowAdapter.getCursor, and shows them through that adapter. onListItemClick switches on
 * the clicked item id against the TOOLKIT_ constants; each tool either opens an activity, calls a
 * static helper, or sends a storage rescan broadcast. The duplicate resolver asks for
 * confirmation, then clears the audio media table on a background task before requesting a rescan.
 */
package org.norlara.meridianprc;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.mediainfo.PicDescRowAdapter;
import org.norlara.meridianprc.toolkit.DLMissingArtsActivity;
import org.norlara.meridianprc.toolkit.MediaCleaner;
import org.norlara.meridianprc.toolkit.RatingSynchronizer;

public class ToolkitListActivity extends ListActivity{
	/**
	 * Tool ids written into the first field of each row and compared with the clicked id, so the
	 * on-screen order (sync rating is second) can differ from their numeric order.
	 */
	private static final int TOOLKIT_DOWNLOAD_MISSING_ARTS = 0;
	private static final int TOOLKIT_CLEAN_VIDEO = 1;
	private static final int TOOLKIT_CLEAN_GENRE = 2;
	private static final int TOOLKIT_SYNC_RATING = 3;
	private static final int TOOLKIT_RESCAN_SD = 4;
	private static final int TOOLKIT_RESOLVE_DUPLICATE =5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.toolkit);
        ArrayList<String[]> values = new ArrayList<String[]>();
        values.add(new String[] {String.valueOf(TOOLKIT_DOWNLOAD_MISSING_ARTS),String.valueOf(-1),
        		getResources().getString(R.string.download_missing_album_arts)
        		,getResources().getString(R.string.download_missing_album_arts_desc)});
        values.add(new String[] {String.valueOf(TOOLKIT_SYNC_RATING),String.valueOf(-1),
        		getResources().getString(R.string.sync_ratings)
        		,getResources().getString(R.string.sync_ratings_desc)});
        values.add(new String[] {String.valueOf(TOOLKIT_CLEAN_VIDEO),String.valueOf(-1),
        		getResources().getString(R.string.clean_video)
        		,getResources().getString(R.string.clean_video_desc)});
        values.add(new String[] {String.valueOf(TOOLKIT_CLEAN_GENRE),String.valueOf(-1),
        		getResources().getString(R.string.clean_genre)
        		,getResources().getString(R.string.clean_genre_desc)});
        values.add(new String[] {String.valueOf(TOOLKIT_RESCAN_SD),String.valueOf(-1),
        		getResources().getString(R.string.sd_rescan)
        		,getResources().getString(R.string.sd_rescan_desc)});
        values.add(new String[] {String.valueOf(TOOLKIT_RESOLVE_DUPLICATE),String.valueOf(-1),
        		getResources().getString(R.string.resolve_duplicate)
        		,getResources().getString(R.string.resolve_duplicate_desc)});
        // The hint row carries -1 and -2 where tool rows carry an id and -1; no TOOLKIT_ case
        // equals -1, so selecting it does nothing.
        values.add(new String[] {String.valueOf(-1),String.valueOf(-2),
        				getResources().getString(R.string.tabs_hint)
        				,getResources().getString(R.string.tabs_hint_desc)});
        Cursor c = PicDescRowAdapter.getCursor(values);
        PicDescRowAdapter adapter = new PicDescRowAdapter(this,
        		R.layout.listitem_pic_desc,
        		c,
        		new String[] {},
                new int[] {});
        getListView().setAdapter(adapter);
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l,View v,int position,long id)
	{
		// Taps on disabled row views are ignored.
		if(v.isEnabled()){
		switch((int)id)
		{
		case TOOLKIT_DOWNLOAD_MISSING_ARTS:
			startActivity(new Intent(this,DLMissingArtsActivity.class));
			break;
		case TOOLKIT_CLEAN_VIDEO:
			MediaCleaner.cleanVideo(this);
			break;
		case TOOLKIT_CLEAN_GENRE:
			MediaCleaner.cleanGenre(this);
			break;
		case TOOLKIT_SYNC_RATING:
			RatingSynchronizer.exec(this);
			break;
		case TOOLKIT_RESCAN_SD:
			// Broadcasting ACTION_MEDIA_MOUNTED for the external storage root requests a media
			// rescan of it, and the toast tells the user that the scan runs on its own.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,	Uri.parse("file://" + Environment.getExternalStorageDirectory())));
			Utils.showToast(this, R.string.sd_rescan_hint, Toast.LENGTH_LONG);
			break;
		case TOOLKIT_RESOLVE_DUPLICATE:
			resolveDuplicated();
			break;
		default:
			break;
		}}
	}
	/**
	 * After confirmation, deletes every row from the external audio media table (a null selection
	 * matches all rows), then requests a rescan so that entries are rebuilt from the files on
	 * storage. The progress dialog stays up from the positive click until onPostExecute, which
	 * runs on the UI thread, sends the rescan broadcast and dismisses the dialog. Cancel only
	 * closes the prompt.
	 */
	private void resolveDuplicated()
	{
		new AlertDialog.Builder(this)
		.setTitle(R.string.resolve_duplicate)
		.setMessage(R.string.clean_music_hint)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				 final ProgressDialog d = ProgressDialog.show(ToolkitListActivity.this,
						 getString(R.string.working),
						 getString(R.string.please_wait));
				 // The deletion runs off the UI thread, so the dialog shows while it works.
				 new AsyncTask<Void, Void, Void>() {
					 @Override
					 protected Void doInBackground(Void... params) {
						 getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
						 return null;
					 }

					 @Override
					 protected void onPostExecute(Void result) {
						 sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
								 Uri.parse("file://" + Environment.getExternalStorageDirectory())));
						 d.dismiss();
						 Utils.showToast(ToolkitListActivity.this, R.string.sd_rescan_hint, Toast.LENGTH_LONG);
					 }
				 }.execute();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}})
			.create().show();
	}
	
}
