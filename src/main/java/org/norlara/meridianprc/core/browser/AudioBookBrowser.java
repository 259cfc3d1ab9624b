/*
 * Lists the tracks of one audiobook and starts playback from the chosen track. execFill reads the
 * book's paths, fetches their tags in a single cursor query, adds one MediaInfo per row to the
 * inherited list and then renders. doFileSelection loads the whole book as a named play queue
 * before launching the player at the picked file.
 */
package org.norlara.meridianprc.core.browser;

import android.content.Context;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import org.taltalix.ro.taglib.AudioTagCursor;
import org.taltalix.ro.taglib.AudioTagManager;
import org.norlara.meridianprc.R;
import org.norlara.meridianprc.core.AudioBook;
import org.norlara.meridianprc.core.FileListMQueue;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.mediainfo.MediaInfo;
import org.norlara.meridianprc.musicactv.StandardMusicPlayActivity;

public class AudioBookBrowser extends MeridianBrowser {
	private Context ctx;
	private AudioBook mBook;
	public AudioBookBrowser(Context c, IBrowserCallback parent, ListView list, AudioBook book) {
		super(c, parent, list);
		ctx = c;
		mBook = book;
	}
	
	@Override
	protected void execFill() {
		AudioTagManager.openAdapter(ctx);
		ArrayList<String> pathList = mBook.getPathList(ctx);
		String[] paths = new String[pathList.size()];
		// Copied into an array because the tag query takes a String array rather than a list.
		for(int i = 0; i< pathList.size(); i++) paths[i] = pathList.get(i);
		AudioTagCursor tag = AudioTagManager.getTag(ctx, paths);
		// One list entry per cursor row, in the order the cursor returns them.
		while(tag.moveToNext()) {
			mMediaList.add(MediaInfo.makeAudioInfo(ctx, tag));
		}
		tag.close();
		AudioTagManager.closeAdapter();
		render();
	}
	@Override
	protected void doFileSelection(File file, int position) {
		ArrayList<String> paths = mBook.getPathList(ctx);
		// A book with no paths only shows a toast; no queue is built and nothing is launched.
		if(paths.size()==0) Utils.showToast(ctx, R.string.empty_dir);
		else {
			// The queue is named like the factory's list name, the audiobook label plus the title,
			// and holds every path of the book, so playback can continue past the chosen file.
			FileListMQueue q = FileListMQueue.load(ctx, ctx.getString(R.string.audiobook)+": "+mBook.getTitle(), paths);
			q.setExtraInfo(Utils.getPathWorkAround(ctx, mBook.getFile()));
			StandardMusicPlayActivity.launchAt(ctx, Utils.getPathWorkAround(ctx, file),0L);
		}
	}
	
}
