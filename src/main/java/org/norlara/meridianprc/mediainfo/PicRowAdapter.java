/*
 * Binds album-style rows (id, art URI, text, title) to list views and loads each row's artwork by
 * one of three paths. When the art column is empty, it looks for an image file named after the row
 * text and decodes it on a background task; if there is no such file, it starts a background
 * artwork lookup by the id in column 0. Otherwise it takes cached artwork by that id at once.
 * newView finds the views once and holds them in a ViewHolder tag, which also keeps the row's
 * running art task so a later bind can cancel it. In picker mode each row also shows where its
 * text sits in the play-queue picker.
 */
package org.norlara.meridianprc.mediainfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.norlara.meridianprc.R;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.playq.PlayQPicker;

public class PicRowAdapter extends SimpleCursorAdapter {

	public static final String _ID 	 	= "_id";
	public static final String ARTURI 	= "ArtUri";
	public static final String TEXT	 	= "Text";
	public static final String TITLE 	= "Title";
	static String buf;

	/**
	 * Column 0 holds the id and is read by position, so cursors must keep the id first, as
	 * getCursor does.
	 */
	public static final int INDEX_ARTURI = 1;
	public static final int INDEX_TEXT 	 = 2;
	public static final int INDEX_TITLE  = 3;

	private final BitmapDrawable mDefaultAlbumIcon;

	private int mMode;
	public static final int MODE_NORMAL			  =0;
	public static final int MODE_PICKER			  =1;
	
	public PicRowAdapter(int mode, Context context, int layout, Cursor cursor, String[] from, int[] to) {
		super(context, layout, cursor, from, to);
		mMode = mode;
        // A default icon is decoded once per adapter and handed to every cached-artwork lookup.
        mDefaultAlbumIcon = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown_album));
        mDefaultAlbumIcon.setFilterBitmap(false);
        mDefaultAlbumIcon.setDither(false);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v=super.newView(context, cursor, parent);
		ViewHolder vh=new ViewHolder();

		// The inlist view is only looked up in picker mode, and bindView only touches it in that
		// mode.
		if (mMode==MODE_PICKER) vh.inlist = (TextView)v.findViewById(R.id.inlist);
		vh.image = (ImageView)v.findViewById(R.id.row_image);
		vh.text = (TextView)v.findViewById(R.id.row_text);
		vh.title = (TextView)v.findViewById(R.id.title);

		v.setTag(vh);

		return(v);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder vh=(ViewHolder)view.getTag();

		String text = cursor.getString(INDEX_TEXT);
		if (text!=null) vh.text.setText(text);
		
		if (mMode==MODE_PICKER) {

			// The shown number is the picker index plus one, so index 0 shows "1". A negative
			// index shows "--" in light grey.
			int index = PlayQPicker.indexOf(context, 2, text);
			if (index>=0) {
				vh.inlist.setText(String.valueOf(index+1));
				vh.inlist.setTextColor(Color.WHITE);
			} else {
				vh.inlist.setText("--");
				vh.inlist.setTextColor(Color.LTGRAY);
			}
		}

		String title = cursor.getString(INDEX_TITLE);
		if (title!=null) {
			if("null".equals(title)||title.length()==0) 
				vh.title.setVisibility(View.GONE);
			else {
				vh.title.setText(title);
				vh.title.setVisibility(View.VISIBLE);
			}
			
		} else vh.title.setVisibility(View.GONE);

		ImageView iv = vh.image;
		// A recycled row's art task must not set its late result on this row.
		if (vh.task != null) vh.task.cancel(false);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// With the no-art preference on, the image is hidden and no task is started; the cancel
		// above has already run.
		if (pref.getBoolean("pref_list_noart_key", false)) {
			iv.setVisibility(View.GONE);
			return;
		}

		String art = cursor.getString(INDEX_ARTURI);
		if(art==null||art.length()==0) {

			// Custom art is looked for as a .jpg, then a .png, then a .bmp named after the row
			// text, and the first one that exists is used.
			File customArt=new File("/sdcard/AlbumArt/"+text+".jpg");
			if(!customArt.exists())
				customArt=new File("/sdcard/AlbumArt/"+text+".png");
			if(!customArt.exists())
				customArt=new File("/sdcard/AlbumArt/"+text+".bmp");
			if(customArt.exists()) {
				vh.task = new CustArtSetter(iv).execute(customArt.getPath());
			} else 
				vh.task = new DefaultArtSetter(context, iv).execute(cursor.getInt(0), vh);
		} else {
			int artIndex = 0;
			artIndex = cursor.getInt(0);
			// When the art column is not empty, artwork is fetched on the calling thread by id;
			// the URI text itself is only checked for emptiness.
			iv.setImageDrawable(Utils.getCachedArtwork(context,artIndex, mDefaultAlbumIcon));
		}

	}

	class ViewHolder {
		TextView text;
		TextView title;
		TextView inlist;
		ImageView image;
		AsyncTask<?, ?, ?> task;
	}

	/**
	 * Expects params as (album id, ViewHolder), the id read from column 0 when the row is bound.
	 * The artwork is sized to the image view's current width and height.
	 */
	class DefaultArtSetter extends AsyncTask<Object, Void, Bitmap> {
		Context context;
		private ImageView iv;

		DefaultArtSetter(Context context, ImageView iv) {
			this.context = context;
			this.iv      = iv;
		}
		
		@Override
		protected Bitmap doInBackground(Object... params) {
			ViewHolder vh = (ViewHolder)params[1];
			return Utils.getArtworkQuick(context, (Integer)params[0], vh.image.getWidth(), vh.image.getHeight());
		}
		
		@Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                iv.setImageBitmap(result);
            } else {
                // When the lookup gives no bitmap, the unknown-album drawable is shown instead.
                iv.setImageDrawable(context.getResources().getDrawable(R.drawable.unknown_album));
            }
            super.onPostExecute(result);
        }
	}
	
	class CustArtSetter extends AsyncTask<String, Void, Bitmap> {
		private ImageView iv;

		CustArtSetter(ImageView iv) {
			this.iv      = iv;
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			String path = params[0];
			// Decoding runs off the UI thread, and the file is decoded without sampling options.
			return BitmapFactory.decodeFile(path);
		}
		
		@Override
        protected void onPostExecute(Bitmap result) {
            iv.setImageBitmap(result);
            super.onPostExecute(result);
        }
	}

	/**
	 * Each array must hold id, art URI, text and title in that order. A null list gives an empty
	 * cursor.
	 */
	public static MatrixCursor getCursor(List<String[]> data) {
		String[] cols = new String[]{_ID, ARTURI, TEXT, TITLE};
		MatrixCursor ret = new MatrixCursor(cols);
		if (data==null) return ret;
		for (String[] d : data) {
			ret.addRow(d);
		}
		return ret;
	}

}
