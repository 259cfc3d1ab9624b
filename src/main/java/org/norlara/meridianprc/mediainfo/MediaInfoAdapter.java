/*
 * Binds MediaInfo rows to list item views through SimpleCursorAdapter. getCursor builds a
 * MatrixCursor from a list using MediaInfo.getRow. newView looks up each item's child views once
 * and keeps them in a ViewHolder tag, and bindView fills those views from the cursor columns. The
 * mode chosen at construction adds an icon in edit mode or a queue position in picker mode.
 */
package org.norlara.meridianprc.mediainfo;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.List;

import org.norlara.meridianprc.R;
import org.norlara.meridianprc.playq.PlayQPicker;

public class MediaInfoAdapter extends SimpleCursorAdapter {
    /**
     * Column names of the cursor built by getCursor. _ID reuses the media-store "_id" name, which
     * cursor adapters require.
     */
    public static final String         _ID            = MediaStore.Audio.AudioColumns._ID;
    public static final String         PATH           = "Path";
    public static final String         LINE1L          = "line1L";
    public static final String         LINE1R          = "line1R";
    public static final String         LINE2R          = "line2R";
    public static final String         LINE2L          = "line2L";
    public static final String         LINE3L          = "line3L";
    public static final String         LINE1LCOLOR     = "line1LColor";
    public static final String         LINE2LCOLOR     = "line2LColor";
    public static final String         RATING         = "Rating";
    public static final int            MODE_NORMAL    = 0;
    public static final int            MODE_EDIT      = 1;
    public static final int            MODE_PICKER    = 2;

    /**
     * Drawable shown on every row in edit mode. It stays 0 when the shorter constructor is used.
     */
    private int                     mIconResource = 0;
    private int                     mMode;

    class ViewHolder {
        /**
         * Each of these is only looked up in newView for its matching mode, and bindView touches
         * it only in that same mode.
         */
        ImageView icon;             // Optional
        TextView inlist;            // Optional
        TextView line1L;
        TextView line1R;
        TextView line2R;
        TextView line2L;
        TextView line3L;
        RatingBar rating;
    }

    public MediaInfoAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int mode, int iconResource) {
        super(context, layout, cursor, from, to);

        mMode = mode;
        mIconResource = iconResource;
    }

    public MediaInfoAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int mode) {
        this(context, layout, cursor, from, to, mode, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = super.newView(context, cursor, parent);

        MediaInfoAdapter.ViewHolder vh = new MediaInfoAdapter.ViewHolder();

        if (mMode == MODE_EDIT) {
            vh.icon  = (ImageView) v.findViewById(R.id.icon);
        } else
        if (mMode == MODE_PICKER) {
            vh.inlist = (TextView) v.findViewById(R.id.inlist);
        }

        vh.line1L = (TextView) v.findViewById(R.id.line1L);
        vh.line1R = (TextView) v.findViewById(R.id.line1R);
        vh.line2L = (TextView) v.findViewById(R.id.line2L);
        vh.line2R = (TextView) v.findViewById(R.id.line2R);
        vh.line3L = (TextView) v.findViewById(R.id.line3L);
        vh.rating           = (RatingBar)v.findViewById(R.id.rating);

        // Tagging the holder lets bindView skip findViewById on every recycled row.
        v.setTag(vh);
        return v;
    }

    /**
     * Static, so it is shared by all adapters and holds only the last line2R text bound.
     */
    static String line2RText;

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        MediaInfoAdapter.ViewHolder vh = (MediaInfoAdapter.ViewHolder) view.getTag();

        if (mMode == MODE_EDIT) {
            vh.icon.setVisibility(View.VISIBLE);
            vh.icon.setImageResource(mIconResource);
        }
        if (mMode == MODE_PICKER) {
            // The picker's index is zero-based, so a hit at index 0 shows "1". A miss shows "--"
            // in light grey.
            int index = PlayQPicker.indexOf( cursor.getString(cursor.getColumnIndexOrThrow(PATH)) );
            if (index >= 0) {
                vh.inlist.setText(String.valueOf(index+1));
                vh.inlist.setTextColor(Color.WHITE);
            } else {
                vh.inlist.setText("--");
                vh.inlist.setTextColor(Color.LTGRAY);
            }
        }

        vh.line1L.setText(cursor.getString(cursor.getColumnIndex(LINE1L)));
        vh.line1R.setText(cursor.getString(cursor.getColumnIndex(LINE1R)));
        line2RText = cursor.getString(cursor.getColumnIndex(LINE2R));
        vh.line2R.setText(line2RText);
        // Text starting with "VBR" is drawn light orange, and anything else light green.
        if (line2RText.startsWith("VBR")) {
            vh.line2R.setTextColor(Color.rgb(255,210,150));
        } else {
            vh.line2R.setTextColor(0xFFB0E090);
        }
        vh.line2L.setText(cursor.getString(cursor.getColumnIndex(LINE2L)));
        vh.line2L.setTextColor(Color.WHITE);
        String playableString = cursor.getString(cursor.getColumnIndex(LINE3L));
        vh.line3L.setText(playableString);
        // The line3L text, such as a playability note or "Deleted", picks its own colour through
        // PlayableJudge.
        vh.line3L.setTextColor(PlayableJudge.getColor(playableString));
		
		// The colour was stored as a decimal string by getRow, so it is parsed back here. For
		// example, "-1" gives white.
		vh.line1L.setTextColor(Integer.parseInt(cursor.getString(cursor.getColumnIndex(LINE1LCOLOR))));

        // rating
        int rating = cursor.getInt(cursor.getColumnIndex(RATING));
        // Zero means unrated, so the bar is hidden rather than drawn with no stars.
        if ( rating > 0 ) {
            vh.rating.setRating(rating);
            vh.rating.setVisibility(View.VISIBLE);
        } else {
            vh.rating.setVisibility(View.GONE);
        }
    }

    /**
     * Row ids run 0, 1, 2 and so on in list order, so a row's _id is its position in videoList.
     */
    public static MatrixCursor getCursor(List<MediaInfo> videoList) {
        // Declare the same order as in the MediaInfo.getRow()
        String[] cols = new String[]{_ID, LINE1L, LINE1R, LINE2R, LINE2L, LINE3L, LINE1LCOLOR, RATING, PATH, LINE2LCOLOR };
        MatrixCursor ret = new MatrixCursor(cols);

        int id = 0;
        int count = videoList.size();
        MediaInfo mi;
        for (int i = 0; i < count; i++ ) {
            mi = videoList.get(i);
            ret.addRow( mi.getRow(id) );
            id++;
        }

        return ret;
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // CursorAdapter calls this when a row must become text, for example during filtering. Here
        // that text is the first line.
        return cursor.getString(cursor.getColumnIndex(LINE1L));
    }

}
