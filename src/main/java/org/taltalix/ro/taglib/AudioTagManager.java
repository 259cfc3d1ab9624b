/*
 * Builds AudioTagCursor objects from two sources: main rows from MediaStore through the
 * ContentResolver, and extra rows from the mp3_index table through a static MediaDatabaseAdapter.
 * It also writes single values into that table. The adapter is one static field shared by every
 * method: openAdapter replaces it with a newly opened one, and closeAdapter closes and clears it.
 * Methods that query mp3_index need openAdapter before them and closeAdapter after, unless they
 * open it themselves, as the _openDB and _openExtraDB variants do. fetchIndex and listIndexes use
 * only MediaStore.
 */
package org.taltalix.ro.taglib;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;

import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.database.Constants;
import org.norlara.meridianprc.database.MediaDatabaseAdapter;

public class AudioTagManager {

    /**
     * Null until openAdapter runs and again after closeAdapter.
     */
    static MediaDatabaseAdapter sAdapter;
    /** Batch retrieve tag for file system files.
     * 
     * @param ctx
     * @param paths
     * @return AudioTagCursor
     */
    public static AudioTagCursor getTag(Context ctx, String[] paths) {
        // Builds one placeholder per path, so three paths give DATA IN (?,?,?), with the paths
        // bound as arguments instead of written into the SQL.
        String selection = MediaStore.Audio.Media.DATA + " IN (";
        for (int i=0 ; i< paths.length ; i++) {
            selection += "?,";
        }
        if (selection.endsWith(",")) {
            selection = selection.substring(0, selection.length() - 1);
        }
        selection = selection + ")";
        
        // Sorted by DATA ascending so AudioTagCursor.moveToPath can binary-search the rows. A null
        // main cursor returns null before mp3_index is queried.
        Cursor main  = getMainCursor(ctx, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection, paths, MediaStore.Audio.Media.DATA + " ASC");
        if (main == null) {
            return null;
        }
        Cursor extra = getExtraCursor(ctx, paths);
        
        return new AudioTagCursor(ctx, main, extra);
    }
    
    /** Complex retrieve tag.
     * 
     * @param ctx
     * @param uri
     * @param whereClause
     * @param selectionArgs
     * @param orderBy
     * @return AudioTagCursor
     */
    public static AudioTagCursor getTag(Context ctx, Uri uri, String whereClause, String[] selectionArgs, String orderBy) {
        Cursor main  = getMainCursor(ctx, uri, whereClause, selectionArgs, orderBy);
        if (main == null) {
            return null;
        }
        // Loads the whole mp3_index table so any main row can find its extra row through the
        // constructor's path map.
        Cursor extra = getWholeExtraCursor();
        return new AudioTagCursor(ctx, main, extra);
    }
    
    public static AudioTagCursor getTag(Context ctx, String whereClause, String[] selectionArgs, String orderBy) {
        return getTag(ctx, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, whereClause, selectionArgs, orderBy);
    }
    
    /************************   Main and extra cursors   ************************/
    
    static Cursor getMainCursor(Context ctx, Uri uri, String whereClause, String[] selectionArgs, String orderBy) {
        // Returns null when the resolver gives null or throws UnsupportedOperationException. The
        // null projection asks for every column, which AudioTagCursor needs for its index lookups.
        ContentResolver resolver = ctx.getContentResolver();
        try {
            Cursor c = resolver.query(uri, null, whereClause, selectionArgs, orderBy);
            if (c != null) {
                return c;
            }
        } catch (UnsupportedOperationException e) {
            //NOOP
        }
        
        return null;
    }
    
    static Cursor getWholeExtraCursor() {
        return sAdapter.query("mp3_index", null, null, null, null);
    }
    
    static Cursor getExtraCursor(Context ctx, String[] selectionArgs) {
        // Same placeholder scheme as getTag, matched against the path column of mp3_index.
        String ex_selection = "path IN (";
        for (int i=0 ; i< selectionArgs.length ; i++) {
            ex_selection += "?,";
        }
        if (ex_selection.endsWith(",")) {
            ex_selection = ex_selection.substring(0, ex_selection.length() - 1);
        }
        ex_selection = ex_selection + ")";
        return sAdapter.query("mp3_index", null, ex_selection, selectionArgs, null);
    }
    
    /************************   Single Tag   ************************/
    /** No open.
     * 
     * @param ctx
     * @param path
     * @return AudioTagCursor
     */
    public static AudioTagCursor getSingleTag_noOpenDB(Context ctx, String path) {
        // The constructor leaves the main cursor before its first row, so moveToNext moves it onto
        // the match and aligns the extra cursor. With no match, the getters return their defaults.
        AudioTagCursor ret = new AudioTagCursor(ctx, getSingleMainCursor(ctx,path), getSingleExtraCursor(ctx,path));
        ret.moveToNext();
        return ret;
    }
    /** Open.
     * 
     * @param ctx
     * @param path
     * @return AudioTagCursor
     */
    public static AudioTagCursor getSingleTag_openDB(Context ctx, String path) {
        // The adapter is open only for the lookup and is closed again before returning.
        openAdapter(ctx);
        AudioTagCursor ret = getSingleTag_noOpenDB(ctx, path); 
        closeAdapter();
        return ret;
    }
    
    private static Cursor getSingleMainCursor(Context ctx, String path) {
        Cursor ret;
        // A null path yields an empty cursor with no columns instead of null.
        if (path == null) {
            ret = new MatrixCursor(new String[]{});
        } else {
            ContentResolver resolver = ctx.getContentResolver();
            Uri uri;
            String where;
            String[] selectionArgs;
            if (path.startsWith("content://media/")) {
                uri = Uri.parse(path);
                where = null;
                selectionArgs = null;
            } else {
                uri = MediaStore.Audio.Media.getContentUriForPath(path);
                where = MediaStore.Audio.Media.DATA + "=?";
                selectionArgs = new String[] {path};
            }
            try {
                ret = resolver.query(uri, null, where, selectionArgs, null);
            } catch (UnsupportedOperationException ex) {
                Log.e("Meridian", ex.toString(), ex);
                ret =  null;
            }
        }
        return ret;
    }
    
    static Cursor getSingleExtraCursor(Context ctx, String path) {
        // Looks up path in mp3_index through the adapter's getIndex with the Constants.COLS_MP3
        // columns; the adapter must be open.
        return sAdapter.getIndex(path, "mp3_index", Constants.COLS_MP3);
    }
    
    
    /************************   utilities   ************************/
    
    public static void openAdapter(Context ctx) {
        // An adapter still open is closed before it is replaced, so two calls in a row leave only
        // the newer one open.
        if (sAdapter != null && sAdapter.isOpen()) {
            sAdapter.close();
        }
        sAdapter = new MediaDatabaseAdapter(ctx);
        sAdapter.open();
    }
    public static void closeAdapter() {
        if (sAdapter != null) {
            sAdapter.close();
        }
        sAdapter = null;
    }
    
    public static Cursor fetchIndex(Context ctx, String index, String value) {
        // Returns only _ID for rows where the given column equals value, narrowed by the extra
        // clause and arguments that Utils.getMediaFolderParam builds.
        final String[] PROJECTION = {MediaStore.Audio.Media._ID}; 
        Utils.QueryParam param = Utils.getMediaFolderParam(ctx, new String[] {value});
        ContentResolver resolver = ctx.getContentResolver();
        return resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION, index + "=?" + param.clause, param.args, null);
    }
    
    public static void updateOrInsertOneIndex_openExtraDB(Context ctx
            , String path, String column, int value) {
        openAdapter(ctx);
        ContentValues content = new ContentValues();
        
        //check: update or insert?
        boolean isInDB = false;

        
        // An empty projection is enough, because only the row count decides between update and
        // insert.
        Cursor c = sAdapter.query("mp3_index",new String[]{}, "path=?",new String[]{path}, null);
        isInDB = c != null && c.getCount() > 0;
        c.close();

        if (isInDB) {
            content.put(column, value);
            // update finds the row by path; insert has to store the path itself so later lookups
            // by path find the new row.
            sAdapter.update(path, "mp3_index",content);
        } else {
            content.put("path", path);
            content.put(column,value);
            sAdapter.insert("mp3_index",content);
        }
        
        closeAdapter();
    }

    /**
     * Same as the _openExtraDB variant, but the caller must already have called openAdapter and
     * still owns the closeAdapter call.
     */
    public static void updateOrInsertOneIndex_noOpenExtraDB(Context ctx
            , String path, String column, int value) {
        ContentValues content = new ContentValues();
        
        //check: update or insert?
        boolean isInDB = false;
        
        Cursor c = sAdapter.query("mp3_index",new String[]{}, "path=?",new String[]{path}, null);
        isInDB = c != null && c.getCount() > 0;
        c.close();

        if (isInDB) {
            content.put(column, value);
            sAdapter.update(path, "mp3_index",content);
        } else {
            content.put("path", path);
            content.put(column,value);
            sAdapter.insert("mp3_index",content);
        }
        
    }

    /**
     * Collects the values of one column, skipping nulls and any value equal to the one just added,
     * so only adjacent duplicates are removed. With orderBy on that column, a,a,b gives a,b;
     * unsorted, a,b,a gives a,b,a.
     */
    public static ArrayList<String> listIndexes(Context ctx, String index, String orderBy) {
        ArrayList<String>ret = new ArrayList<String>();
        String element, distinct = "";
        Cursor c = ctx.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                , new String[]{index}, null, null, orderBy);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    element = c.getString(c.getColumnIndex(index));
                    if (element != null && !element.equals(distinct)) {
                        distinct = element;
                        ret.add(element);
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
        return ret;
    }
}
