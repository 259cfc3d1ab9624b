/*
 * Lists videos as a gallery. execFill() sorts by pref_order_by_key, queries VideoInfoManager with
 * the media-folder clause, and keeps rows that are not hidden as string arrays in mVideoList. It
 * then renders and selects the last played video if it is in the list. getAdapter and getUriList
 * read mVideoList rather than mMediaList.
 */
package org.norlara.meridianprc.core.browser;

import android.content.Context;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import org.taltalix.ro.lp4parser.VideoInfoManager;
import org.norlara.meridianprc.R;
import org.norlara.meridianprc.core.Resumer;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.mediainfo.VideoGalleryAdapter;

public class VideoGalleryBrowser extends MeridianBrowser {

	/**
	 * Each row is a gallery record from makeGalleryInfo(); index 0 holds the file path, which
	 * getUriList and the last-video lookup rely on.
	 */
	private ArrayList<String[]> mVideoList = new ArrayList<String[]>();

	public VideoGalleryBrowser(Context ctx,
			IBrowserCallback parent, ListView list) {
		super(ctx, parent, list);
	}

	@Override
	protected void execFill() {
		String orderIndex = PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("pref_order_by_key", "0");
		String orderBy;
		// "1" sorts newest first by date added, "2" by file path, and any other number by title; a
		// non-numeric value makes parseInt throw NumberFormatException.
		switch (Integer.parseInt(orderIndex)) {
		case 1:
			orderBy = "date_added" + " DESC";
			break;
		case 2:
			orderBy = "_data" + " ASC";
			break;
		default:
			orderBy = "title";
			break;
		}

		Utils.QueryParam param = Utils.getMediaFolderParam(ctx, false, new String[] {});
		VideoInfoManager manager = new VideoInfoManager(ctx, param.clause, param.args, orderBy);

		while (manager.moveToNext()) {
			if (!manager.isHidden()){
				mVideoList.add(manager.makeGalleryInfo());
			}
		}
		manager.close();
		render();

		// The empty default means no video is remembered, so the search is skipped; otherwise the
		// first row with that path is selected.
		String last = Resumer.getLastVideoPath("",ctx);
		if (last.length()>0){
			for (int i = 0; i < mVideoList.size(); i++){
				if (mVideoList.get(i)[0].equals(last)){
					setSelection(i);
					break;
				}
			}
		}
	}

	
	@Override
	public VideoGalleryAdapter getAdapter() {
		return new VideoGalleryAdapter(ctx,
				R.layout.listitem_video_gallery,
				VideoGalleryAdapter.getCursor(mVideoList), new String[] {},
				new int[] {});
	}
	
	@Override
	public ArrayList<Uri> getUriList(){
		ArrayList<Uri> ret = new ArrayList<Uri>();
		// the first entry of each gallery row is the file path
		for (String[] containee : mVideoList) {
			File f = new File(containee[0]);
			if (f.exists()){
				ret.add(Uri.fromFile(f));
			}
			else ret.add(Uri.parse(containee[0]));
		}
		return ret;
	}
	
	class SingleFilelistOnItemClickListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View list, int position,
				long id) {
			MatrixCursor item = (MatrixCursor) parent.getItemAtPosition(position);
			File f = new File(item.getString(item.getColumnIndexOrThrow("Path")));
			doFileSelection(f, position);
		}
	}
	
}
