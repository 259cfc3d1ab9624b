/*
 * Shows one text column per row and, in any picker mode, a second label giving the text's place in
 * the play-queue picker. getCursor numbers the strings as ids so the list has the _id column the
 * adapter needs. newView caches the views in a ViewHolder tag, which bindView reads.
 */
package org.norlara.meridianprc.mediainfo;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.norlara.meridianprc.R;
import org.norlara.meridianprc.playq.PlayQPicker;

public class SimpleRowAdapter extends SimpleCursorAdapter {

	public static final String _ID 	 	= "_id";
	public static final String TEXT	 	= "Text";

	private int mMode;
	public static final int MODE_NORMAL			  =0;
	/**
	 * Picker mode values are passed unchanged to PlayQPicker.indexOf.
	 */
	public static final int MODE_PICKER_ARTIST	  =1;
	public static final int MODE_PICKER_COMPOSER  =3;
	public static final int MODE_PICKER_GENRE	  =7;
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v=super.newView(context, cursor, parent);
		ViewHolder vh=new ViewHolder();

		if (mMode!=MODE_NORMAL) vh.inlist = (TextView)v.findViewById(R.id.inlist);
		vh.text = (TextView)v.findViewById(R.id.text);

		v.setTag(vh);

		return(v);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder vh=(ViewHolder)view.getTag();

		// The text column is found by name, so cursors need not place it second.
		String text = cursor.getString(cursor.getColumnIndex(SimpleRowAdapter.TEXT));
		if (text!=null) vh.text.setText(text);
		
		if (mMode!=MODE_NORMAL) {

			int index = PlayQPicker.indexOf(context, mMode, text);
			if (index>=0) {
				// Index 0 shows as "1", and a negative index shows "--" in light grey.
				vh.inlist.setText(String.valueOf(index+1));
				vh.inlist.setTextColor(Color.WHITE);
			} else {
				vh.inlist.setText("--");
				vh.inlist.setTextColor(Color.LTGRAY);
			}
		}
	}

	class ViewHolder {
		TextView text;
		TextView inlist;
	}

	public SimpleRowAdapter(int mode, Context context, int layout, Cursor cursor, String[] from, int[] to) {
		super(context, layout, cursor, from, to);
		mMode = mode;
	}


	public static MatrixCursor getCursor(ArrayList<String> data) {
		String[] cols = new String[]{_ID, TEXT};
		MatrixCursor ret = new MatrixCursor(cols);
		int c = 0;
		for (String d : data) {
			// Example: ["Rock", "Jazz"] gives the rows (0, Rock) and (1, Jazz).
			ret.addRow(new String[]{String.valueOf(c++), d});
		}
		return ret;
	}

}
