/*
 * Lists the audiobook folders and, on a tap, either resumes the book in the player or opens it in
 * the browser. onResume rebuilds the folder list and the adapter's names together, in the same
 * order, so a clicked position picks the matching folder. A book resumes only when its saved last
 * file still exists and is still part of the book's file list; then a queue of the book's files is
 * made current before the player starts.
 */
package org.norlara.meridianprc;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.norlara.meridianprc.core.AudioBook;
import org.norlara.meridianprc.core.FileListMQueue;
import org.norlara.meridianprc.core.Resumer;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.core.browser.MeridianBrowser;
import org.norlara.meridianprc.musicactv.StandardMusicPlayActivity;

/**
 * Audiobook tab: one row per book folder under the audiobook root. Tapping a book played before
 * resumes it where it was paused; other books open the book's file list.
 */
public class AudioBookListActivity extends ListActivity {
	/**
	 * Same order as the adapter rows, so a list position indexes this list directly; cleared and
	 * refilled on each resume.
	 */
	private ArrayList<File> mBooks = new ArrayList<File>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getListView() installs the default list layout first; the empty text is added over it
		ListView list = getListView();
		TextView empty = new TextView(this);
		empty.setText(R.string.empty_dir);
		addContentView(empty, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		list.setEmptyView(empty);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mBooks.clear();
		ArrayList<String> names = new ArrayList<String>();
		// listFiles gives null when the root is missing or unreadable; the list then stays empty
		// and the empty text shows.
		File[] files = new File(AudioBook.getAudiobookRoot(this)).listFiles();
		if (files != null) {
			// File ordering compares path names, so books appear sorted by name within the same
			// root.
			Arrays.sort(files);
			for (File f : files) {
				// Plain files and hidden folders never become rows.
				if (f.isDirectory() && !f.isHidden()) {
					mBooks.add(f);
					names.add(f.getName());
				}
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, R.layout.listitem_simplerow, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File dir = mBooks.get(position);
		Context ctx = getApplicationContext();
		String bookPath = Utils.getPathWorkAround(ctx, dir);
		// Null when no file of this book was saved as last played.
		String last = Resumer.getLastAudiobookMedia(bookPath, null, ctx);
		if (last != null && new File(last).exists()) {
			AudioBook book = AudioBook.makeDirBook(ctx, dir);
			ArrayList<String> paths = book.getPathList(ctx);
			// A saved file that exists but is no longer in the book's list falls through to
			// browsing.
			if (paths.contains(last)) {
				// Same queue as AudioBookBrowser builds when a file of the book is played
				FileListMQueue q = FileListMQueue.load(ctx, getString(R.string.audiobook) + ": " + book.getTitle(), paths);
				q.setExtraInfo(bookPath);
				// Starts at the saved pause position, 0 when none was saved.
				StandardMusicPlayActivity.launchAt(ctx, last, Resumer.getAudiobookPausedAt(bookPath, 0, ctx));
				return;
			}
		}
		browse(dir);
	}

	private void browse(File bookDir) {
		Intent intent = new Intent(this, BrowserActivity.class);
		intent.putExtra("browser_type", MeridianBrowser.AUDIOBOOK);
		intent.setData(Uri.fromFile(bookDir));
		startActivity(intent);
	}

	@Override
	public boolean onSearchRequested() {
		// Inside a tab host the parent activity handles the search key; alone, the default search
		// runs.
		return getParent() != null ? getParent().onSearchRequested() : super.onSearchRequested();
	}
}
