/*
 * Binds a four-column cursor (id, image, text, description) to list rows whose picture slot holds
 * either a drawable resource or a no-picture marker. newView looks up the row's views once and
 * stores them in a ViewHolder tag, together with the layout's starting text colours. bindView
 * reuses that holder on every bind and resets those colours before applying the row's state.
 * getCursor builds a matching MatrixCursor from string arrays.
 */
package org.norlara.meridianprc.mediainfo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.List;

import org.norlara.meridianprc.R;

public class PicDescRowAdapter extends SimpleCursorAdapter {

	protected Context ctx;

	public static final String _ID 	 	= "_id";
	public static final String IMAGE 	= "image";
	public static final String TEXT	 	= "text";
	public static final String DESC		= "desc";
	static String buf;

	public static final int INDEX_ID 	 = 0;
	public static final int INDEX_IMAGE	 = 1;
	public static final int INDEX_TEXT 	 = 2;
	public static final int INDEX_DESC	 = 3;

	/**
	 * These markers are read from the image column in place of a resource id. Any value above zero
	 * is taken as a drawable resource.
	 */
	public static final int NOPIC_ENABLED 	=-1;
	public static final int NOPIC_DISABLED 	=-2;

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v=super.newView(context, cursor, parent);
		ViewHolder vh=new ViewHolder();

		vh.image = (ImageView)v.findViewById(R.id.row_image);
		vh.text = (TextView)v.findViewById(R.id.row_text);
		vh.desc = (TextView)v.findViewById(R.id.row_desc);
		// The colours are captured here, before any bind changes them, so bindView can reset a
		// recycled row.
		vh.textColors = vh.text.getTextColors();
		vh.descColors = vh.desc.getTextColors();

		v.setTag(vh);

		return(v);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder vh=(ViewHolder)view.getTag();

		String text = cursor.getString(INDEX_TEXT);
		if (text!=null) vh.text.setText(text);
		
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

		// Example: an image cell of "-2" gives NOPIC_DISABLED, which means no picture, grey text
		// and a disabled row. Zero, or any non-positive value other than the two markers, just
		// hides the picture and leaves the row enabled.
		int art = cursor.getInt(INDEX_IMAGE);
		// A recycled view may come from a no-picture or disabled row: start from the layout's state.
		vh.text.setTextColor(vh.textColors);
		vh.desc.setTextColor(vh.descColors);
		view.setEnabled(true);
		if(art>0) {
			iv.setImageResource(art);
			iv.setVisibility(View.VISIBLE);
			return;
		}
		vh.image.setVisibility(View.GONE);
		
		switch (art) {
		case NOPIC_DISABLED : 
			vh.text.setTextColor(Color.rgb(100, 100, 100));
			vh.desc.setTextColor(Color.rgb(80, 120, 100));
			
			view.setEnabled(false);
			break;
		case NOPIC_ENABLED :
			view.setEnabled(true);
			break;
		}

	}

	public PicDescRowAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		ctx = context;
	}

	class ViewHolder {
		TextView text;
		TextView desc;
		ImageView image;
		ColorStateList textColors, descColors;
	}

	public static MatrixCursor getCursor(List<String[]> data) {
		String[] cols = new String[]{_ID, IMAGE, TEXT, DESC};
		MatrixCursor ret = new MatrixCursor(cols);
		if (data==null) return ret;
		// Each array must hold four values in column order. A null list yields an empty cursor.
		for (String[] d : data) {
			ret.addRow(d);
		}
		return ret;
	}

}
