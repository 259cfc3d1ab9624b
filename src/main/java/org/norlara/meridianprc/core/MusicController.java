package org.norlara.meridianprc.core;

import android.content.Context;

import java.util.ArrayList;

import org.norlara.meridianprc.R;
import org.norlara.meridianprc.playq.PlayQ;

/**
 * This class ease the control on intra-music events<br>
 * E.g. add to current playq
 */
public class MusicController {
	
	private Context ctx;
	public MusicController(Context ctx){
		this.ctx = ctx;
	}
	
	/**
	 * Add a single track to current music queue and play it next
	 * If current queue is a playq, do some extra job to replace the queue view 
	 */
	public void insertToCurrentMQueue(String path){
		MQueue queue = MQueue.getCurrentQueue();
		// Only mode 0 file-list queues accept an insert. Modes 1 and 2 only show a toast.
		switch(queue.getMode()){
		case 0:
			PlayQ pq;
			if (queue.isPlayQ()){ 
				pq = PlayQ.loadForName(ctx, queue.getNameWithoutPrefix());
				/* We only accept the queue to be modified if it consists of single songs */
				if (pq == null || !pq.isAllSingleMusicFile()){
					pq = PlayQ.makeNowPlayingPlayQ(ctx);
				}
			}else{
				pq = PlayQ.makeNowPlayingPlayQ(ctx);
			}
			int current = queue.getCurrentPosition();
			ArrayList<String> paths = ((FileListMQueue)queue).getPathlist();
			int i;
			// A PlayQ loaded above already holds the list: the new path goes in after current.
			// Otherwise the list is rebuilt as paths up to current, then the new path, then the
			// rest. E.g. current 1 in [a,b,c] gives [a,b,x,c].
			if (pq.size() > 0)
				pq.addLocalAudio(current + 1, path);
			else {
				for (i = 0 ; i <= current ; ++i)
					pq.addLocalAudio(paths.get(i));
				pq.addLocalAudio(path);
				for (i = current+1 ; i < paths.size(); ++i)
					pq.addLocalAudio(paths.get(i));
			}
			FileListMQueue.load(
					ctx, 
					ctx.getString(R.string.playq)+": "+pq.getName(),
					pq.getWholeMQueueList());
			queue = MQueue.getCurrentQueue();
			// The new path sits at current + 1, even when it also appears earlier in the list.
			queue.mCurrent = current + 1;
			queue.prev();
			
			Utils.showToast(ctx, R.string.added_to_playq);			
			break;
		case 1:
		case 2:
			Utils.showToast(ctx, R.string.cue_not_support);
			break;
		}
	}
}
