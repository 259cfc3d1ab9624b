/*
 * Lists the queue files from PlayQ.listQFiles as plain text rows. A click opens BrowserActivity in
 * play-queue mode and passes the chosen name in the "playlist" extra.
 */
package org.norlara.meridianprc.playq;

import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import org.norlara.meridianprc.BrowserActivity;
import org.norlara.meridianprc.R;
import org.norlara.meridianprc.core.browser.MeridianBrowser;
import org.norlara.meridianprc.core.index.MeridianIndex;

/**
 * Index of the saved play queues (.mpq files); rows are the queue names without extension.
 */
public class PlayQIndex extends MeridianIndex {

	private Context ctx;
	private ArrayAdapter<String> mAdapter;

	public PlayQIndex(Context context) {
		ctx = context;
		ArrayList<String> names = new ArrayList<String>();
		for (File f : PlayQ.listQFiles()) {
			// Drops the last four characters, the ".mpq" extension, so "road.mpq" becomes "road".
			names.add(f.getName().substring(0, f.getName().length() - 4));
		}
		mAdapter = new ArrayAdapter<String>(ctx, R.layout.listitem_simplerow, names);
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
		Intent i = new Intent(ctx, BrowserActivity.class);
		// NEW_TASK is needed because ctx may be any Context.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra(MeridianBrowser.KEY_TYPE, MeridianBrowser.PLAYQ);
		// The name is prefixed with the play-queue label and ": ".
		i.putExtra("playlist", ctx.getString(R.string.playq) + ": " + mAdapter.getItem(position));
		ctx.startActivity(i);
	}
}
