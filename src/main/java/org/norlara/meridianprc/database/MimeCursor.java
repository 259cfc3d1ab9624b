/*
 * Maps a list of file paths to MIME types by looking each one up in the MediaStore video, audio
 * and image tables on external storage, querying in batches of at most DIVIDE_LIMIT paths. The
 * constructor runs every query up front and keeps the cursors open. It records for each path which
 * table matched and where its row sits. Callers then step through the paths in their original
 * order with getMime and moveToNext, and must call close when done. Paths found in no table get a
 * type guessed from the file extension by getOtherMime, which getSingleMime also uses for one-off
 * lookups.
 */
package org.norlara.meridianprc.database;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.taltalix.romulus.meridian.plugin.andless.AndlessInterface;

public class MimeCursor {

  /**
   * Batch size, and also the stride used to encode a position: position / DIVIDE_LIMIT gives the
   * batch (cursor list index) and position % DIVIDE_LIMIT gives the row within that batch's
   * cursor.
   */
  private final static int DIVIDE_LIMIT = 500; 
  /**
   * One entry per input path, at the same index as in paths.
   */
  private MimePointer[] mMimePointer;
  /**
   * One cursor per batch, so list index i is batch i; a null query result is still added so the
   * indexes stay aligned.
   */
  private ArrayList<Cursor> mVideoCursor;
  private ArrayList<Cursor> mAudioCursor;
  private ArrayList<Cursor> mImageCursor;
  /**
   * Keyed by the path's global index, filled only for paths no table matched.
   */
  private HashMap<Integer, String> mOtherPaths;
  /**
   * Index into mMimePointer of the current path; it starts at 0, so the first getMime reads the
   * first path before any moveToNext.
   */
  private int mPointerCursor = 0;
  
  /**
   * Type codes stored in MimePointer.type and dispatched on in getMime.
   */
  static final int TYPE_VIDEO = 0;
  static final int TYPE_AUDIO = 1;
  static final int TYPE_IMAGE = 2;
  static final int TYPE_OTHERS = 3;
  
  public static enum MimeCategory {
    Audio, Video, Image
  }

  private class MimePointer {
    int type;
    int position;

    public MimePointer(int type, int position) {
      this.type = type;
      this.position = position;
    }
  }

  public MimeCursor(Context context, String[] paths) {
    boolean dividedQuery = true;
    int quriedCount = 0;
    // Instantiation
    mMimePointer = new MimePointer[paths.length];
    mVideoCursor = new ArrayList<Cursor>();
    mAudioCursor = new ArrayList<Cursor>();
    mImageCursor = new ArrayList<Cursor>();
    mOtherPaths = new HashMap<Integer, String>();
    // Each pass handles one batch, numbered by quriedCount, and repeats while the paths run past
    // the current batch's end; 1200 paths give three passes covering 500, 500 and 200 paths.
    while (dividedQuery) {
      dividedQuery = false;
      // Construct selection condition of IN
      StringBuffer sbWhere = new StringBuffer();
      sbWhere.append(" IN (");
      for (int i=quriedCount*DIVIDE_LIMIT; i<paths.length; i++) {
        sbWhere.append("?,");
        if (i >= (quriedCount+1)*DIVIDE_LIMIT) {
          // Divide query more than the SQLite can handle
          dividedQuery = true;
          // Delete the extra last ","
          sbWhere.deleteCharAt(sbWhere.length()-1);
          break;
        }
      }
      if (sbWhere.charAt(sbWhere.length()-1) == ',') {
        // Delete the last ","
        sbWhere.deleteCharAt(sbWhere.length()-1);
      }
      sbWhere.append(")");

      // Construct selection
      String[] strSelection = 
          new String[Math.min(DIVIDE_LIMIT, paths.length - quriedCount*DIVIDE_LIMIT)];
      // Copies this batch's slice as the bind arguments; in the second pass over 1200 paths this
      // is paths[500..999].
      System.arraycopy(paths, quriedCount*DIVIDE_LIMIT, strSelection, 0, 
          Math.min(DIVIDE_LIMIT, paths.length - quriedCount*DIVIDE_LIMIT));
      
      // Query Video table(s)
      ArrayList<String> video_paths = new ArrayList<String>();
      mVideoCursor.add(context.getContentResolver().query(
          MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
          new String[] {
              MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE
          }, 
          MediaStore.Video.Media.DATA + sbWhere.toString(), 
          strSelection, null));
      // If the query returned null, nothing is recorded, so every path in the batch falls through
      // to the later tables.
      if(mVideoCursor.get(quriedCount) != null){
        // video_paths keeps the cursor's row order, so an index found in it later is the cursor
        // row getMime moves to.
        while(mVideoCursor.get(quriedCount).moveToNext()){
          // Record paths stored in Video.Media
          video_paths.add(mVideoCursor.get(quriedCount).getString(0));
        }
      }

      // Query Audio table(s)
      ArrayList<String> audio_paths = new ArrayList<String>();
      mAudioCursor.add(context.getContentResolver().query(
          MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
          new String[] { 
              MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.MIME_TYPE 
          }, 
          MediaStore.Audio.Media.DATA + sbWhere.toString(), strSelection, 
          null));
      if(mAudioCursor.get(quriedCount) != null){
        while(mAudioCursor.get(quriedCount).moveToNext()){
          // Record paths stored in Audio.Media
          audio_paths.add(mAudioCursor.get(quriedCount).getString(0));
        }
      }
      
      // Query Image table(s)
      ArrayList<String> image_paths = new ArrayList<String>();
      mImageCursor.add(context.getContentResolver().query(
          MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
          new String[] {
              MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE
          }, 
          MediaStore.Images.Media.DATA + sbWhere.toString(), 
          strSelection, null));
      if(mImageCursor.get(quriedCount)!= null){
        while(mImageCursor.get(quriedCount).moveToNext()){
          // Record paths stored in Images.Media
          image_paths.add(mImageCursor.get(quriedCount).getString(0));
        }
      }

      // To set the type and position for use directly
      for(int i = 0; i < strSelection.length; i++){
        // The indexOf method only checks the strings in the list if they are equal to the specified 
        // object, this check fulfills the requirement
        int video_index = video_paths.indexOf(strSelection[i]);
        // Video is checked first, then audio, then image, so a path present in more than one table
        // takes the first match; a path of batch 1 found at row 7 gets position 507, which getMime
        // splits back into batch 1, row 7.
        if(video_index >= 0){
          mMimePointer[quriedCount*DIVIDE_LIMIT + i] =
              new MimePointer(TYPE_VIDEO, quriedCount*DIVIDE_LIMIT + video_index);
        }
        else{
          int audio_index = audio_paths.indexOf(strSelection[i]);
          if(audio_index >= 0){
            mMimePointer[quriedCount*DIVIDE_LIMIT + i] =
                new MimePointer(TYPE_AUDIO, quriedCount*DIVIDE_LIMIT + audio_index);
          }
          else{
            int image_index = image_paths.indexOf(strSelection[i]);
            if(image_index >= 0){
              mMimePointer[quriedCount*DIVIDE_LIMIT + i] =
                  new MimePointer(TYPE_IMAGE, quriedCount*DIVIDE_LIMIT + image_index);
            }
            else{
              // Unmatched paths use their global index as position, and mOtherPaths stores the
              // path under that same key for getMime.
              mMimePointer[quriedCount*DIVIDE_LIMIT + i] =
                  new MimePointer(TYPE_OTHERS, quriedCount*DIVIDE_LIMIT + i);
              // There should be also be path if the mp3/jpg files can not be found in the database
              mOtherPaths.put(quriedCount*DIVIDE_LIMIT + i, strSelection[i]);
            }
          }
        }
      }
      // Moves the next pass's start to quriedCount*DIVIDE_LIMIT.
      quriedCount++;
    }
  }

  /**
   * This function provide an easy way to get mime of single file
   * @param context
   * @param filePath
   * @return MIME of file
   */
  public static String getSingleMime(Context context, String filePath){
    Cursor mCursor; 
    String strMime; 
    // Tries video, then audio, then images, each on an exact DATA match, closing each cursor
    // before moving on, and returns the first MIME found.
    mCursor = context.getContentResolver().query(
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
        new String[] {
            MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE 
        }, 
        MediaStore.Video.Media.DATA + "=?",
        new String[] { filePath }, null); 

    if (mCursor != null) {
      if(mCursor.moveToFirst()){
        strMime = mCursor.getString(
            mCursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
        mCursor.close();
        return strMime;
      }
      else{
        mCursor.close();
      }
    }
    
    mCursor = context.getContentResolver().query(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
        new String[] {
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.MIME_TYPE 
        },
        MediaStore.Audio.Media.DATA + "=?",
        new String[] { filePath }, null); 

    if (mCursor != null) {
      if(mCursor.moveToFirst()){
        strMime = mCursor.getString(
            mCursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE));
        mCursor.close();
        return strMime;
      }
      else{
        mCursor.close();
      }
    }
    
    mCursor = context.getContentResolver().query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
        new String[] {
            MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE 
        }, 
        MediaStore.Images.Media.DATA + "=?",
        new String[] { filePath }, null);

    if (mCursor != null) {
      if(mCursor.moveToFirst()){
        strMime = mCursor.getString(
            mCursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
        mCursor.close();
        return strMime;
      }
      else{
        mCursor.close();
      }
    }
    
    // Reached when no table matched or every query returned null.
    return MimeCursor.getOtherMime(filePath);
  }
  
  public boolean moveToNext() {
    // Only advances the index; walking past the last path surfaces in getMime, where the array
    // index error is caught and an empty string is returned.
    mPointerCursor++;
    // TODO: Find a way to determine whether it is end
    return true;
  }

  public String getMime() {
    String strMime;
    try{
      // Decodes the position stored by the constructor into batch and row.
      int queryNumber = mMimePointer[mPointerCursor].position/DIVIDE_LIMIT;
      int cursorNumber = mMimePointer[mPointerCursor].position%DIVIDE_LIMIT;
      switch(mMimePointer[mPointerCursor].type){
      case TYPE_VIDEO:
        // The row must be set on every call because the same cursor serves many paths.
        mVideoCursor.get(queryNumber).moveToPosition(cursorNumber);
        strMime = mVideoCursor.get(queryNumber).getString(
            mVideoCursor.get(queryNumber).getColumnIndexOrThrow(
                MediaStore.Video.Media.MIME_TYPE));
        break;
      case TYPE_AUDIO:
        mAudioCursor.get(queryNumber).moveToPosition(cursorNumber);
        strMime = mAudioCursor.get(queryNumber).getString(
            mAudioCursor.get(queryNumber).getColumnIndexOrThrow(
                MediaStore.Audio.Media.MIME_TYPE));
        break;
      case TYPE_IMAGE:
        mImageCursor.get(queryNumber).moveToPosition(cursorNumber);
        strMime = mImageCursor.get(queryNumber).getString(
            mImageCursor.get(queryNumber).getColumnIndexOrThrow(
                MediaStore.Images.Media.MIME_TYPE));
        break;
      case TYPE_OTHERS:
      default:
        // mPointerCursor equals the path's global index, the same key the constructor used when
        // filling mOtherPaths.
        strMime = MimeCursor.getOtherMime(mOtherPaths.get(mPointerCursor));
        break;
      }
      
      // A null MIME column is turned into an empty string.
      if (strMime == null) {
        strMime = "";
      }
    } catch (CursorIndexOutOfBoundsException e) {
      // An out-of-range cursor row or an index past the last path both give an empty string
      // instead of an exception.
      Log.w("Meridian", "getMime() failed");
      strMime = "";
    } catch(ArrayIndexOutOfBoundsException e){
      Log.w("Meridian", "getMime() failed");
      strMime = "";
    }
    
    return strMime;
  }
  
  private static String getOtherMime(String path){
    String strMime = "";
    // TODO: Use a more flexible mime type determine, or use look up table
    int lastPeriodPos = path.lastIndexOf(".");
    if(lastPeriodPos >= 0 && lastPeriodPos + 1 < path.length()){
      String ext = path.substring(lastPeriodPos + 1);

      // The whole path, not just the extension, is passed to AndlessInterface.isSupported to
      // choose the "andless/" prefix.
      if (AndlessInterface.isSupported(path)) {
        strMime = "andless/" + ext;
      }
      else{
        strMime = "application/x-" + ext;
      }
    }

    return strMime;
  }

  /**
   * Closes every batch cursor of each type, skipping batches whose query returned null.
   * mOtherPaths holds only strings and needs no closing.
   */
  public void close() {
    if(mVideoCursor != null){
      for(Cursor c : mVideoCursor){
        if(c != null){
          c.close();
        }
      }
    }
    
    if(mAudioCursor != null){
      for(Cursor c : mAudioCursor){
        if(c != null){
          c.close();
        }
      }
    }
    
    if(mImageCursor != null){
      for(Cursor c : mImageCursor){
        if(c != null){
          c.close();
        }
      }
    }
  }
}
