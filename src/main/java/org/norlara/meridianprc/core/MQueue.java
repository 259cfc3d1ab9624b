package org.norlara.meridianprc.core;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.norlara.meridianprc.MusicPlaybackService;
import org.norlara.meridianprc.R;
import org.norlara.meridianprc.database.MConfig;

/**
 * The music queue: a cursor (mCurrent) over the subclass's items, moved by next()/prev() in
 * list or shuffle order under the repeat mode. The current queue is MusicPlaybackService.sQueue;
 * subclasses save it to getFilesDir()/LastMQueue.txt (mode, name, position, payload) and
 * restore() rebuilds it from there.
 * Modes: 0 file list, 1 cue sheet, 2 all songs. Shuffle 0 off, 1 on. Repeat 0 none, 1 all,
 * 2 current (the service replays the track itself; an explicit next/prev moves like repeat 1).
 */
public abstract class MQueue {

	/** Positions for isSongAt(); NEXT and PREV are never "at". */
	public static final int NEXT = 0, PREV = 1, FIRST = 2, LAST = 3;

	private static final String STORE_FILE = "LastMQueue.txt";
	private static final String EXTRA_INFO_KEY = "MQueue.extraInfo";

	protected Context ctx;
	protected String mName;
	protected int mMode;
	protected int mCurrent = 0;

	private int mShuffleMode = 0;
	private int mRepeatMode = 0;
	private ArrayList<Integer> mShuffleOrder = new ArrayList<Integer>();
	private String mExtraInfo;

	protected MQueue(Context ctx, String name) {
		this.ctx = ctx;
		mName = name;
	}

	/** Index of the last item, -1 when empty. */
	protected abstract int getLastIndex();

	public abstract void store(Context ctx);

	/** Last step of every subclass constructor: applies the saved shuffle and repeat modes. */
	protected void initAfterLoading() {
		mShuffleMode = Integer.parseInt(MConfig.get(ctx, MConfig.SHUFFLE_MODE_MUSIC, "0"));
		mRepeatMode = Integer.parseInt(MConfig.get(ctx, MConfig.REPEAT_MODE_MUSIC, "0"));
		if (mShuffleMode == 1)
			generateShuffleList();
	}

	/************************   the current queue   ************************/

	public static boolean isReady() {
		return MusicPlaybackService.sQueue != null;
	}

	public static MQueue getCurrentQueue() {
		return MusicPlaybackService.sQueue;
	}

	public static String getCurrentQueueName() {
		MQueue q = MusicPlaybackService.sQueue;
		return q == null ? null : q.getName();
	}

	public static boolean isStored(Context ctx) {
		return new File(ctx.getFilesDir(), STORE_FILE).exists();
	}

	/**
	 * Rebuilds the saved queue and makes it current. File-list queues are moved to the last
	 * played music when it is in them, since the saved position is the one at load time.
	 * Returns false, leaving the current queue as it was, if nothing usable was saved.
	 */
	public static boolean restore(Context ctx) {
		MQueue old = MusicPlaybackService.sQueue;
		MQueue q = null;
		int pos;
		try {
			BufferedReader in = new BufferedReader(new FileReader(new File(ctx.getFilesDir(), STORE_FILE)), 8192);
			try {
				int mode = Integer.parseInt(in.readLine());
				String name = in.readLine();
				pos = Integer.parseInt(in.readLine());
				switch (mode) {
				case 0:
					ArrayList<String> paths = new ArrayList<String>();
					String line;
					while ((line = in.readLine()) != null) {
						if (line.length() > 0)
							paths.add(line);
					}
					if (paths.isEmpty())
						return false;
					q = new FileListMQueue(ctx, name, paths);
					break;
				case 1:
					String cue = in.readLine();
					if (cue == null || !new File(cue).isFile())
						return false;
					q = new CueMQueue(ctx, name, new File(cue));
					if (((CueMQueue) q).getCueSheet() == null)
						return false;
					break;
				case 2:
					// The song list is not saved: run the all-songs query again.
					q = AllSongsMQueue.load(ctx);
					if (((FileListMQueue) q).getPathlist().isEmpty()) {
						MusicPlaybackService.sQueue = old;
						return false;
					}
					break;
				default:
					return false;
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return false;
		} catch (NumberFormatException e) {
			return false;
		}
		q.mCurrent = pos;
		if (q instanceof FileListMQueue)
			((FileListMQueue) q).moveToFile(Resumer.getLastMusicPath(null, ctx));
		if (q.getShuffleMode() == 1)
			q.generateShuffleList();
		q.mExtraInfo = MConfig.get(ctx, EXTRA_INFO_KEY, null);
		MusicPlaybackService.sQueue = q;
		return true;
	}

	/** No saved queue: all songs in random order, current at the first of them. */
	public static void firstLaunchShuffle(Context ctx) {
		Collections.shuffle(AllSongsMQueue.load(ctx).getPathlist());
	}

	/** A random path of the current file-list queue, null if there is none. */
	public static String randomPickPath() {
		MQueue q = MusicPlaybackService.sQueue;
		if (!(q instanceof FileListMQueue))
			return null;
		ArrayList<String> list = ((FileListMQueue) q).getPathlist();
		return list.isEmpty() ? null : list.get(new Random().nextInt(list.size()));
	}

	/** Makes a queue of this one file current; a file:// Uri string is turned into its path. */
	public static void oneshot(Context ctx, String path) {
		if (path.startsWith("file://"))
			path = Uri.parse(path).getPath();
		FileListMQueue.load(ctx, path, new String[] { path });
	}

	/************************   instance   ************************/

	public int getMode() {
		return mMode;
	}

	public int getType() {
		return mMode;
	}

	public String getName() {
		return mName;
	}

	public boolean isPlayQ() {
		return mName != null && mName.startsWith(ctx.getString(R.string.playq) + ": ");
	}

	public String getNameWithoutPrefix() {
		return isPlayQ() ? mName.substring(ctx.getString(R.string.playq).length() + 2) : mName;
	}

	/** The audiobook folder of an audiobook queue; kept in MConfig so restore() brings it back. */
	public String getExtraInfo() {
		return mExtraInfo;
	}

	public void setExtraInfo(String info) {
		mExtraInfo = info;
		MConfig.update(ctx, EXTRA_INFO_KEY, info);
	}

	public int getSize() {
		return getLastIndex() + 1;
	}

	public int getCurrentPosition() {
		return mCurrent;
	}

	/**
	 * At the end, repeat none moves past the last item (no current path: playback completes);
	 * otherwise it wraps to the first.
	 */
	public void next() {
		int last = getLastIndex();
		if (last < 0)
			return;
		if (isAt(LAST, last))
			mCurrent = mRepeatMode == 0 ? last + 1 : indexOf(FIRST, last);
		else
			mCurrent = indexOf(NEXT, last);
	}

	/** At the first item, repeat none stays there; otherwise it wraps to the last. */
	public void prev() {
		int last = getLastIndex();
		if (last < 0)
			return;
		if (mCurrent > last)
			mCurrent = indexOf(LAST, last);
		else if (isAt(FIRST, last))
			mCurrent = mRepeatMode == 0 ? indexOf(FIRST, last) : indexOf(LAST, last);
		else
			mCurrent = indexOf(PREV, last);
	}

	public boolean isSongAt(int where) {
		return isAt(where, getLastIndex());
	}

	/** Cue sheets play their tracks in order within each file, so they are never shuffled. */
	private boolean shuffling() {
		return mShuffleMode == 1 && mMode != 1;
	}

	private void checkShuffleList(int last) {
		if (mShuffleOrder.size() != last + 1)
			generateShuffleList();
	}

	private boolean isAt(int where, int last) {
		switch (where) {
		case FIRST:
			if (shuffling()) {
				checkShuffleList(last);
				return mShuffleOrder.indexOf(mCurrent) <= 0;
			}
			return mCurrent <= 0;
		case LAST:
			if (mCurrent > last)
				return true;
			if (shuffling()) {
				checkShuffleList(last);
				return mShuffleOrder.indexOf(mCurrent) >= last;
			}
			return mCurrent >= last;
		default:
			return false;
		}
	}

	private int indexOf(int where, int last) {
		if (shuffling()) {
			checkShuffleList(last);
			switch (where) {
			case NEXT:
				return mShuffleOrder.get(mShuffleOrder.indexOf(mCurrent) + 1);
			case PREV:
				return mShuffleOrder.get(mShuffleOrder.indexOf(mCurrent) - 1);
			case FIRST:
				return mShuffleOrder.get(0);
			default:
				return mShuffleOrder.get(last);
			}
		}
		switch (where) {
		case NEXT:
			return mCurrent + 1;
		case PREV:
			return mCurrent - 1;
		case FIRST:
			return 0;
		default:
			return last;
		}
	}

	/** A new random order of all items with the current item first. */
	public void generateShuffleList() {
		if (mMode == 1)
			return;
		int size = getLastIndex() + 1;
		mShuffleOrder = new ArrayList<Integer>(size);
		for (int i = 0; i < size; i++)
			mShuffleOrder.add(i);
		Collections.shuffle(mShuffleOrder);
		int index = mShuffleOrder.indexOf(mCurrent);
		if (index > 0) {
			mShuffleOrder.set(index, mShuffleOrder.get(0));
			mShuffleOrder.set(0, mCurrent);
		}
	}

	public int getShuffleMode() {
		return mShuffleMode;
	}

	public void setShuffleMode(int mode) {
		mShuffleMode = mode;
		if (mode == 1)
			generateShuffleList();
	}

	public int getRepeatMode() {
		return mRepeatMode;
	}

	public void setRepeatMode(int mode) {
		mRepeatMode = mode;
	}

	/** Widget action: shuffle on/off, saved like the player's setting. */
	public void switchShuffle() {
		setShuffleMode(mShuffleMode == 0 ? 1 : 0);
		MConfig.update(ctx, MConfig.SHUFFLE_MODE_MUSIC, String.valueOf(mShuffleMode));
	}

	/** Widget action: repeat none, all, current, none..., saved like the player's setting. */
	public void cycleRepeat() {
		setRepeatMode((mRepeatMode + 1) % 3);
		MConfig.update(ctx, MConfig.REPEAT_MODE_MUSIC, String.valueOf(mRepeatMode));
	}
}
