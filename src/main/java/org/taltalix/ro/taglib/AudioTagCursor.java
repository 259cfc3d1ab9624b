/*
 * Pairs a MediaStore audio cursor (main) with a cursor over the mp3_index table (extra), whose
 * rows hold a path and a rating, and keeps the two aligned. Every move on the main cursor looks up
 * the current file path in mSyncHash and, when found, moves the extra cursor to that row and sets
 * mHasExtra. Getters read the main cursor's current row through helpers that requery after
 * StaleDataException and return defaults instead of throwing, while getRating reads the aligned
 * extra row. Column indices are static, so the last instance built with a main cursor sets them
 * for every instance.
 */
package org.taltalix.ro.taglib;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.StaleDataException;
import android.provider.MediaStore;
import android.util.Log;

import java.util.HashMap;

import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.mediainfo.MediaInfo;

public class AudioTagCursor {
    
	private Context ctx;
    /**
     * Either cursor may be null; the main rows come from MediaStore audio and the extra rows from
     * mp3_index.
     */
    private Cursor mMainCursor, mExtraCursor;

    /**
     * Shared by every instance and overwritten by each constructor that gets a non-null main
     * cursor.
     */
    private static int sIndexData = -1;
    private static int sIndexMIME = -1;
    private static int sIndexId = -1;
    private static int sIndexTitle = -1;
    private static int sIndexAlbum = -1;
    private static int sIndexArtist = -1;
    private static int sIndexComposer = -1;
    private static int sIndexDuration = -1;
    private static int sIndexTrack = -1;
    private static int sIndexDisplayName = -1;
    private static int sIndexArtistId = -1;
    private static int sIndexAlbumId = -1;
    
    /**
     * Maps a path to the row position of the extra cursor holding it; with duplicate paths the
     * later row wins.
     */
    private HashMap<String,Integer> mSyncHash = new HashMap<String,Integer>();
    /**
     * Counts consecutive StaleDataException retries across all three safe readers; any successful
     * read resets it to 0.
     */
    private int mStaleRetryCount = 0;
    /**
     * When false, getRating returns 0 without touching the extra cursor.
     */
    private boolean mHasExtra = false;

    
    /**
     * Neither cursor is positioned on a row afterwards, so a move call must come before any
     * getter. The hash index counts from 0 and follows moveToNext, so it matches row positions
     * only if the extra cursor is still before its first row. After the loop the extra cursor is
     * past its last row, and only mSyncHash can bring it back to a matching row.
     */
    public AudioTagCursor(Context ctx, Cursor main, Cursor extra) {
    	this.ctx = ctx;
    	this.mMainCursor = main;
    	this.mExtraCursor = extra;
    	
    	if (main != null) {
    		// getColumnIndex gives -1 for a column the cursor lacks, as with the column-less empty
    		// cursor built for a null path.
    		sIndexData = mMainCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
    		sIndexMIME = mMainCursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);
    		sIndexId = mMainCursor.getColumnIndex(MediaStore.Audio.Media._ID);
    		sIndexTitle = mMainCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
    		sIndexAlbum = mMainCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
    		sIndexArtist = mMainCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
    		sIndexComposer = mMainCursor.getColumnIndex(MediaStore.Audio.Media.COMPOSER);
    		sIndexDuration = mMainCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
    		sIndexTrack = mMainCursor.getColumnIndex(MediaStore.Audio.Media.TRACK);
    		sIndexDisplayName = mMainCursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
    		sIndexArtistId = mMainCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
    		sIndexAlbumId = mMainCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
    		
            if (extra != null) {
                mSyncHash = new HashMap<String,Integer>();
                int pathCol = mExtraCursor.getColumnIndex("path");
                
                int index = 0;
                while (mExtraCursor.moveToNext()) {
                    String path = mExtraCursor.getString(pathCol);
                    mSyncHash.put(path,index);
                    index++;
                }
            }
    	}
    }
    
    /**
     * Puts the main cursor on its first row and rebuilds mSyncHash from the first extra row only.
     * mHasExtra turns true whenever the extra cursor has a row, without comparing that row's path
     * to the main row. MediaInfo.makeAudioInfo reads this object while the adapter is open.
     * Afterwards the adapter and both cursors are closed, so this instance can't be moved or read
     * again. mExtraCursor must be non-null.
     */
    public MediaInfo makeMediaInfo_openExtraDB() {
    	mMainCursor.moveToFirst();
    	
        AudioTagManager.openAdapter(ctx);
        mSyncHash = new HashMap<String,Integer>();
        if (mExtraCursor.moveToFirst()) {
        	int pathCol = mExtraCursor.getColumnIndex("path");
        	
            mSyncHash.put(mExtraCursor.getString(pathCol),0);
            mHasExtra = true;
        } else {
        	mHasExtra = false;
        }
        
        MediaInfo ret = MediaInfo.makeAudioInfo(ctx,this);
        
        AudioTagManager.closeAdapter();
        mMainCursor.close();
        mExtraCursor.close();
        
        return ret;
    }

    public MediaInfo makeMediaInfo_noOpenExtraDB() {
    	// The indices are looked up again in case the constructor got a null main cursor;
    	// getColumnIndexOrThrow throws if the column is missing.
    	if (sIndexData < 0) {
    		sIndexData = mMainCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
    	}
    	if (sIndexMIME < 0) {
    		sIndexMIME = mMainCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE);
    	}
    	
        // Reads the current row, so the main cursor must already be on one. MIME types that
        // Utils.isAudioDatabasableMime accepts get tag info read from this cursor. Any other type
        // gets info built from only its path and MIME type.
        String mime = mMainCursor.getString(sIndexMIME); 
        MediaInfo ret = null;
        if (Utils.isAudioDatabasableMime(mime)) {
            ret = MediaInfo.makeAudioInfo(ctx, this);
        } else {
        	String path = mMainCursor.getString(sIndexData); 
        	ret = MediaInfo.makeNonAudioInfo_noOpenDB(ctx, path, mime);
        }
        
        return ret;
    }

    public boolean moveToFirst() {
        if (mMainCursor == null) {
            return false;
        }
        
        if (!mMainCursor.moveToFirst()) {
        	return false;
        }
        
        // When the path is absent from mSyncHash, the extra cursor stays where it was, but
        // mHasExtra is cleared so getRating ignores it.
        String path = mMainCursor.getString(mMainCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        
        /* Sync cursors*/
        if (mSyncHash.containsKey(path)) {
            mExtraCursor.moveToPosition(mSyncHash.get(path));
            mHasExtra = true;
        } else {
        	mHasExtra = false;
        }
        return true;
    }

    public boolean moveToNext() {
        
        if (mMainCursor == null){
            return false;
        }

        //Keeps for failing to initialize.
        if (sIndexData < 0) {
            sIndexData= mMainCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        }
        
        /* Next test */
        if (mMainCursor == null) {
        	return false;
        } else if (!mMainCursor.moveToNext()) {
            return false;
        }

        // Same path-based alignment as moveToFirst, using the cached DATA index.
        String path = mMainCursor.getString(sIndexData);
        
        /* Sync cursors*/
        if  (mSyncHash.containsKey(path)) {
            mExtraCursor.moveToPosition(mSyncHash.get(path));
            mHasExtra = true;
        } else {
        	mHasExtra = false;
        }
        
        return true;
    }
    
    /**
     * Binary search by _ID, so it finds a row only when the main rows are sorted by ascending _ID.
     * Example with ids 3,7,9,12 and a target of 9: cur 1 reads 7 and left becomes 2, then cur 2
     * reads 9 and matches. On a miss the cursor stays on the last row probed and the method
     * returns false.
     */
    public boolean moveToId(long id) {
        int index = mMainCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        int index_path = mMainCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        
        // An empty cursor returns false here, before right is set to the last row.
        if (!mMainCursor.moveToFirst()) {
        	return false;
        }
        
        int left = 0, right = mMainCursor.getCount() -1, cur;
        while (true) {
        	cur = left + (right - left)/2;
        	mMainCursor.moveToPosition(cur);
        	long currentId = mMainCursor.getLong(index);
        	if (currentId == id) {
        		String path = mMainCursor.getString(index_path);
                
                /* Sync cursors*/
                if (mSyncHash.containsKey(path)) {
                    mExtraCursor.moveToPosition(mSyncHash.get(path));
                    mHasExtra = true;
                } else {
                	mHasExtra = false;
                }
                
        		return true;
        	}
        	if (id < currentId) {
        		right = cur - 1;
        	}
        	if (id > currentId) {
        		left = cur + 1;
        	}
        	// The loop ends once the range is empty, for example left 3 and right 2.
        	if (left > right || right < left) {
        		return false;
        	}
        }
    }

    /**
     * Binary search over DATA with String.compareTo, so it works only when rows are in ascending
     * path order by that comparison. getTag(ctx, paths) requests DATA ASC for this. path must be
     * non-null.
     */
    public boolean moveToPath(String path) {
    	if (mMainCursor == null || mMainCursor.getCount() == 0) {
    		return false;
    	}
    	
    	
        int index_path = mMainCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        
        int left = 0, right = mMainCursor.getCount() -1, cur;
        while (true) {
        	cur = left + (right - left)/2;
        	mMainCursor.moveToPosition(cur);
        	
        	// A negative comp means the wanted path sorts before the probed row, so the search
        	// moves to the left half.
        	int comp = path.compareTo(mMainCursor.getString(index_path));
        	if (comp == 0) {
                
                /* Sync cursors*/
                if (mSyncHash.containsKey(path)) {
                    mExtraCursor.moveToPosition(mSyncHash.get(path));
                    mHasExtra = true;
                } else {
                	mHasExtra = false;
                }
                
        		return true;
        	} else if (comp < 0) {
        		right = cur - 1;
        	} else if (comp > 0) {
        		left = cur + 1;
        	}
        	if (left > right || right < left) {
        		return false;
        	}
        }
    }

    
    /**
     * Only the cursors are closed; the static column indices keep their values.
     */
    public void close() {
    	if (mMainCursor != null) {
    		mMainCursor.close();
    	}
    	if (mExtraCursor != null) {
    		mExtraCursor.close();
    	}
    }

    
    /** requery moves a cursor before its first row, so it is put back on the row it was on. */
    private static void requeryInPlace(Cursor c) {
        int position = c.getPosition();
        c.requery();
        c.moveToPosition(position);
    }

    /**
     * A StaleDataException triggers a requery, back to the same row, and a recursive retry. The
     * counter resets on any success, and the 11th consecutive failure returns "". A null column
     * value also returns "".
     */
    private String safeStringRequest(int columnIndex) {
    	if (mMainCursor == null) {
    		return "";
    	}
    	
    	try {
    		String ret;
    		// An empty cursor has no row to read, so the default is returned without a read.
    		if (mMainCursor.getCount() == 0) {
    			ret = "";
    		} else {
    			ret = mMainCursor.getString(columnIndex);
    		}
    		mStaleRetryCount = 0;
    		return ret != null? ret : "";
    	} catch (StaleDataException e) {
    		mStaleRetryCount ++;
    		if (mStaleRetryCount > 10) {
    			mStaleRetryCount = 0;
    			return "";
    		} else {
        		requeryInPlace(mMainCursor);
        		return safeStringRequest(columnIndex);
    		}
    	} catch (CursorIndexOutOfBoundsException e) {
    		Log.w("MeridianPlayer", "", e);
			mStaleRetryCount = 0;
			return "";
		}
    }
    
    /**
     * Uses the same retry scheme as safeStringRequest, with -1 as the fallback, so a failed read
     * looks the same as a stored -1. Example: ten consecutive stale reads each requery and
     * recurse, and the eleventh resets the counter and returns -1.
     */
    private long safeLongRequest(int columnIndex) {
    	if (mMainCursor == null) {
    		return -1;
    	}
    	
    	try {
    		long ret;
    		if (mMainCursor.getCount() == 0) {
    			ret = -1;
    		} else {
    			ret = mMainCursor.getLong(columnIndex);
    		}
    		
    		mStaleRetryCount = 0;
    		return ret;
    	} catch (StaleDataException e) {
    		mStaleRetryCount ++;
    		if (mStaleRetryCount > 10) {
    			mStaleRetryCount = 0;
    			return -1;
    		} else {
        		requeryInPlace(mMainCursor);
        		return safeLongRequest(columnIndex);
    		}
    	} catch (CursorIndexOutOfBoundsException e) {
    		Log.w("MeridianPlayer", "", e);
			mStaleRetryCount = 0;
			return -1;
		}
    }
    
    /**
     * Integer variant of the same scheme, falling back to 0, which getTrack passes on unchanged.
     */
    private int safeIntegerRequest(int columnIndex) {
    	if (mMainCursor == null) {
    		return 0;
    	}
    	
    	try {
    		int ret;
    		if (mMainCursor.getCount() == 0) {
    			ret = 0;
    		} else {
    			ret = mMainCursor.getInt(columnIndex);
    		}
    		
    		mStaleRetryCount = 0;
    		return ret;
    	} catch (StaleDataException e) {
    		mStaleRetryCount ++;
    		if (mStaleRetryCount > 10) {
    			mStaleRetryCount = 0;
    			return 0;
    		} else {
        		requeryInPlace(mMainCursor);
        		return safeIntegerRequest(columnIndex);
    		}
    	} catch (CursorIndexOutOfBoundsException e) {
    		Log.w("MeridianPlayer", "", e);
			mStaleRetryCount = 0;
			return 0;
		}
    }
    
    public String getPath() {
    	return safeStringRequest(sIndexData);
    }
    
    public long getId() {
    	return safeLongRequest(sIndexId);
    }
    
    /**
     * A null or empty TITLE falls back to DISPLAY_NAME; both reads go through safeStringRequest,
     * so the result is never null.
     */
    public String getTitle() {
    	String ret = safeStringRequest(sIndexTitle);
    	if ("".equals(ret)) {
			ret = safeStringRequest(sIndexDisplayName);
    	}
    	return ret;
    }
    
    public String getAlbum() { 
    	return safeStringRequest(sIndexAlbum);
    }
    
    public long getAlbumId() {
    	return safeLongRequest(sIndexAlbumId);
    }
    
    public String getArtist() {
    	return safeStringRequest(sIndexArtist);
    }
    
    public long getArtistId() {
    	return safeLongRequest(sIndexArtistId);
    }
    
    public String getComposer() {
    	return safeStringRequest(sIndexComposer);
    }
    
    public long getDuration() {
    	return safeLongRequest(sIndexDuration);
    }
    
    public int getTrack() {
    	return safeIntegerRequest(sIndexTrack);
    }

    public String getMime() {
        return safeStringRequest(sIndexMIME);
    }
    
    /**
     * Returns 0 unless the last move aligned the extra cursor. A stale extra cursor gets one
     * requery and a second read, and a second StaleDataException still yields 0.
     */
    public int getRating() {
        int ret = 0; 
        if (!mHasExtra) {
            return ret;
        }
        
        try {
	        if (mExtraCursor == null){
	            return ret;
	        } else if (mExtraCursor.getCount() == 0) {
	    	    return ret;
	        } else {
	            ret = mExtraCursor.getInt(mExtraCursor.getColumnIndex("rating"));
	        }
        } catch (StaleDataException e1) {
            try {
                requeryInPlace(mExtraCursor);
                ret = mExtraCursor.getInt(mExtraCursor.getColumnIndex("rating"));
            } catch (StaleDataException e2) {
                ;//do nothing
            }
        }
        return ret;
    }
    
    /**
     * Does anything only when the main cursor has exactly one row, and reads the path at its
     * current position, so a move must come first. The rating is written to mp3_index and a fresh
     * extra cursor for that path replaces the old one, so a following getRating sees the new
     * value. mSyncHash is not rebuilt.
     */
    public void setRatingWithSingleCursor(int rating) {
        if (mMainCursor.getCount() == 1) {
            AudioTagManager.openAdapter(ctx);
            String path = mMainCursor.getString(mMainCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            AudioTagManager.updateOrInsertOneIndex_noOpenExtraDB(ctx, path, "rating", rating);
            
            mExtraCursor.close();
            mExtraCursor = AudioTagManager.getExtraCursor(ctx, new String[]{path});
            mExtraCursor.moveToFirst();
            mHasExtra = true;
            AudioTagManager.closeAdapter();
        }
    }
    
    /**
     * Counts main rows only; mMainCursor must be non-null.
     */
    public int getCount() {
    	return mMainCursor.getCount();
    }
}
