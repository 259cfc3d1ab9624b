/*
 * Runs MediaSearchProvider inside this process rather than through a ContentResolver, and copies
 * each suggestion row into an in-memory cursor. That cursor is bound to a list row with a picture
 * and two lines of text. Clicks read the same cursor by position, so adapter rows and mRows rows
 * always match.
 */
package org.norlara.meridianprc.core.index;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import org.norlara.meridianprc.MainActivity;
import org.norlara.meridianprc.MediaSearchProvider;
import org.norlara.meridianprc.R;

/**
 * Media search results (index type 11): the rows MediaSearchProvider suggests for the query
 * (videos, songs, artists, albums, play queues). A tap views the row's Uri through MainActivity,
 * as a picked search suggestion does.
 */
public class SearchIndex extends MeridianIndex {
	/**
	 * SimpleCursorAdapter needs the "_id" column. Column 4 keeps the Uri string that onItemClicked
	 * reads back.
	 */
	private static final String[] COLS = { "_id", "Text", "Desc", "Icon", "Uri" };

	private Context ctx;
	private MatrixCursor mRows = new MatrixCursor(COLS);
	private SimpleCursorAdapter mAdapter;

	public SearchIndex(Context context, String query) {
		ctx = context;
		if (query != null) {
			MediaSearchProvider provider = new MediaSearchProvider();
			// A provider built with new has no context until attachInfo gives it the application
			// context.
			provider.attachInfo(ctx.getApplicationContext(), null);
			// The query is passed as the only selection argument. With a null query, no lookup
			// runs and the list stays empty.
			Cursor c = provider.query(MediaSearchProvider.URI, null, null, new String[] { query }, null);
			if (c != null) {
				int text1 = c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
				int text2 = c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2);
				int icon = c.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
				int data = c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA);
				while (c.moveToNext()) {
					// Column 0 of the suggestion cursor becomes the row id. The icon is stored as
					// an int for the image view.
					mRows.addRow(new Object[] { c.getLong(0), c.getString(text1), c.getString(text2),
							c.getInt(icon), c.getString(data) });
				}
				c.close();
			}
		}
		mAdapter = new SimpleCursorAdapter(ctx, R.layout.listitem_pic_desc, mRows,
				new String[] { "Icon", "Text", "Desc" },
				new int[] { R.id.row_image, R.id.row_text, R.id.row_desc });
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void seekToLastUsed(ListView listing) {
	}

	@Override
	public void onItemClicked(int position) {
		// A position with no row is ignored.
		if (!mRows.moveToPosition(position)) return;
		Intent intent = new Intent(ctx, MainActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(mRows.getString(4)));
		// NEW_TASK is needed because ctx does not have to be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
}
