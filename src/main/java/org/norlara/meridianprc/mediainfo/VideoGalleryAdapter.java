/*
 * Lists videos with a title, a second line, an optional description and a thumbnail fetched from
 * the MediaStore by video id. getCursor reorders each input array so the numeric id comes first.
 * bindView reads that id and starts a MakeThumbnailTask on the row's image view, keeping the task
 * in the row's ViewHolder tag. The task shows a placeholder first and loads a micro thumbnail in
 * the background through the adapter's stored context. It replaces the placeholder only if a
 * bitmap arrives.
 */
package org.norlara.meridianprc.mediainfo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.commonsware.cwac.task.AsyncTaskEx;

import java.util.List;

import org.norlara.meridianprc.R;

public class VideoGalleryAdapter extends SimpleCursorAdapter {

	/**
	 * The context is held for the thumbnail task, which needs a ContentResolver on its background
	 * thread.
	 */
	protected Context ctx;

	public static final String _ID 	 	= "_id";
	public static final String IMAGE 	= "image";
	public static final String PATH 	= "Path";
	public static final String TEXT	 	= "text";
	public static final String TEXT2	 	= "text2";
	public static final String DESC		= "desc";

	public static final int INDEX_ID 	 = 0;
	public static final int INDEX_IMAGE	 = 1;
	public static final int INDEX_TEXT 	 = 2;
	public static final int INDEX_TEXT2 	 = 3;
	public static final int INDEX_DESC	 = 4;

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v=super.newView(context, cursor, parent);
		ViewHolder vh=new ViewHolder();

		vh.image = (ImageView)v.findViewById(R.id.row_image);
		vh.text = (TextView)v.findViewById(R.id.row_text);
		vh.text2 = (TextView)v.findViewById(R.id.row_text2);
		vh.desc = (TextView)v.findViewById(R.id.row_desc);

		v.setTag(vh);

		return(v);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder vh=(ViewHolder)view.getTag();

		String text = cursor.getString(INDEX_TEXT);
		vh.text.setText(text);
		
		String text2 = cursor.getString(INDEX_TEXT2);
		vh.text2.setText(text2);
		
		String desc = cursor.getString(INDEX_DESC);
		if (desc!=null) {
			// The literal text "null" is treated like an empty description and hides the line.
			if("null".equals(desc)||desc.length()==0)
				vh.desc.setVisibility(View.GONE);
			else {
				vh.desc.setText(desc);
				vh.desc.setVisibility(View.VISIBLE);
			}
		} else {
			vh.desc.setVisibility(View.GONE);
		}

		ImageView iv = vh.image;

		// Column 0 holds the MediaStore video id that getCursor parsed.
		long videoId   = cursor.getLong(INDEX_ID);
		
		// A new thumbnail task starts on every bind, including for recycled rows. The row's earlier
		// task is cancelled so its late result can't replace this item's thumbnail.
		if (vh.task != null) vh.task.cancel(false);
		vh.task = new MakeThumbnailTask(iv);
		vh.task.execute(videoId);
	}

	public VideoGalleryAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		ctx = context;
	}

	class ViewHolder {
		TextView text;
		TextView text2;
		TextView desc;
		ImageView image;
		MakeThumbnailTask task;
	}

	public static MatrixCursor getCursor(List<String[]> data) {
		String[] cols = new String[]{_ID, PATH, TEXT, TEXT2, DESC};
		MatrixCursor ret = new MatrixCursor(cols);
		if (data==null) return ret;
		for (String[] d : data) {
			// Input order is path, id, text, text2, desc, and the id moves to column 0. Example:
			// {"/v.mp4","42","a","b","c"} gives the row (42, "/v.mp4", "a", "b", "c"). A
			// non-numeric id throws NumberFormatException.
			ret.addRow(new Object[]{Long.parseLong(d[1]), d[0], d[2], d[3], d[4]});
		}
		return ret;
	}

	//// thumbnail maker
	
	class MakeThumbnailTask extends AsyncTaskEx<Long, Void, Bitmap> {
		ImageView mView;
		
		public MakeThumbnailTask(ImageView iv) {
			mView = iv;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The placeholder is set before the background load, so a recycled row shows it rather
			// than the previous thumbnail while waiting.
			mView.setImageResource(R.drawable.popup_background);
		}
		
		@Override
		protected Bitmap doInBackground(Long... params) {
			ContentResolver crThumb = ctx.getContentResolver();    
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inSampleSize = 1;
			Bitmap curThumb = null;
			try {
				// Micro-kind thumbnails are used, and an inSampleSize of 1 asks for no extra
				// downscaling.
				curThumb = MediaStore.Video.Thumbnails.getThumbnail(crThumb, params[0], MediaStore.Video.Thumbnails.MICRO_KIND, options);
			} catch (IllegalArgumentException e) {
				// A failed lookup is logged and yields null, which leaves the placeholder in
				// place.
				Log.w("Meridian", "Videogallery get thumbnail failed.");
			}
			return curThumb;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			
			if (result!=null) {
				mView.setImageBitmap(result);
			}
		}
		
	}

}
