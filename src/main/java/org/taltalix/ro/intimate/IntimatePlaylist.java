package org.taltalix.ro.intimate;

import android.content.Context;
import android.net.Uri;
import android.view.SubMenu;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.norlara.meridianprc.R;
import org.norlara.meridianprc.core.Utils;

/**
 * Playlists are text files under MIP_PATH named "<name>.mip", holding one Uri string per line.
 */
public class IntimatePlaylist {

    /**
     * Application's context menu identifiers
     */
    public static final int CMENU_NEW_INTIMATE_ID = 921;
    public static final int CMENU_INTIMATE_ID = 922;
    
    /**
     * The root path holding intimate playlist files
     */
    public static final String MIP_PATH = "/sdcard/VideoPlaylist";

    /**
     * Filename of the temporary mip
     */
    private static final String TEMP_FILENAME = "sys_temp.mip";

    /**
     * Switch to control move operation
     */
    public static final int
        MOVE_TO_TOP = -99,
        MOVE_UP = -1,
        MOVE_DOWN = 1,
        MOVE_TO_BOTTOM = 99;

    /**
     * Fill the playlist submenu of the context menu
     * @param ctx Application's context
     * @param sub Intimate menu base
     */
    public static void makePlaylistMenu(Context ctx, SubMenu sub) {
        sub.add(0, CMENU_NEW_INTIMATE_ID, 0, R.string.new_playlist);

        ArrayList<String> list = IntimatePlaylist.list();
        for (String name : list) {
            // Every playlist item shares CMENU_INTIMATE_ID, so only the item title, which is the
            // playlist name, tells them apart.
            sub.add(0, CMENU_INTIMATE_ID, 0, name);
        }
    }

    /**
     * Files in MIP_PATH which represent playlists
     * @return ArrayList containing playlist names
     */
    public static ArrayList <String> list() {
        ArrayList<String> ret = new ArrayList();
        File dir = new File(MIP_PATH);

        // A missing directory or a failed listing yields an empty list, never null.
        if (dir.exists()) {
            File[] files = dir.listFiles();

            if (files != null) {
                // Order is whatever File.listFiles returns, which is not guaranteed to be sorted.
                for (File f : files) {
                    if ( (f.getName().endsWith(".mip") || f.getName().endsWith(".MIP"))) {

                        // Drops the four-character extension: "Road.mip" becomes "Road".
                        ret.add(f.getName().substring(0,f.getName().length() - 4));
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Add an Uri to a playlist (E.g. mip)
     * @param ctx Application's context
     * @param uri The Uri
     * @param listname The name of the playlist, should exist
     */
    public static void addToPlaylist(Context ctx, Uri uri, String listname) {
        try {
            BufferedReader in = new BufferedReader(new FileReader(MIP_PATH + "/" + listname + ".mip"), 8192);
            // Edits are written to a temporary file that then replaces the playlist, so a failure
            // while copying leaves the original file intact.
            BufferedWriter out = new BufferedWriter(new FileWriter(MIP_PATH + "/" + TEMP_FILENAME), 8192);

            String line = in.readLine();
            while(line != null) {
                out.write(line + "\n");
                line = in.readLine();
            }

            // The new Uri becomes the last line of the playlist.
            out.write(uri.toString() + "\n");

            // Closing flushes the buffered writer; the temporary file must be complete before it
            // replaces the playlist.
            out.close();
            in.close();

            File mip = new File(MIP_PATH + "/" + listname + ".mip");

            // renameTo may refuse to overwrite an existing file, so the old playlist is removed
            // first.
            mip.delete();
            new File(MIP_PATH + "/" + TEMP_FILENAME).renameTo(mip);

            Utils.showToast(ctx, ctx.getString(R.string.playlist_notify));
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete any uri from a playlist.
     * @param ctx Application's context
     * @param position The position of the uri among the listed entries
     * @param listname Name of the playlist
     */
    public static void deleteFromPlaylist(Context ctx, int position, String listname) {
        try {
            BufferedReader in = new BufferedReader(new FileReader(MIP_PATH + "/" + listname + ".mip"), 8192);
            BufferedWriter out = new BufferedWriter(new FileWriter(MIP_PATH + "/" + TEMP_FILENAME), 8192);

            String line = in.readLine();
            int line_num = 0;

            while(line != null) {
                // Here position counts only the listed entries, those whose path is an existing
                // local file; a position past the end copies every line unchanged.
                if (!new File(Uri.parse(line).getPath()).exists() || line_num++ != position)
                    out.write(line + "\n");

                line = in.readLine();
            }

            out.close();
            in.close();

            File mip = new File(MIP_PATH + "/" + listname + ".mip");

            mip.delete();
            new File(MIP_PATH + "/" + TEMP_FILENAME).renameTo(mip);

            Utils.showToast(ctx, ctx.getString(R.string.deleted_from_playlist));
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Move an uri in an Intimate file.
     * @param ctx Application's context
     * @param position The position of the Uri among the listed entries
     * @param listname Intimate name
     * @param direction Switch that controls where to move the Uri
     */
    public static void moveUriInPlaylist(Context ctx, int position, String listname, int direction) {
        try {
            BufferedReader in = new BufferedReader(new FileReader(MIP_PATH + "/" + listname + ".mip"), 8192);
            BufferedWriter out = new BufferedWriter(new FileWriter(MIP_PATH + "/" + TEMP_FILENAME), 8192);

            String line;
            ArrayList<String> files = new ArrayList<String>();
            ArrayList<String> lines = new ArrayList<String>();
            String temp;

            line = in.readLine();

            while (line != null) {
                // Only entries whose path is an existing local file are listed, so position
                // indexes this filtered list; the other lines are written back in their places.
                if (new File(Uri.parse(line).getPath()).exists())
                    files.add(line);
                lines.add(line);

                line = in.readLine();
            }

            // Any other direction value rewrites the list in its original order.
            switch (direction) {
                case MOVE_UP:
                    // MOVE_UP at the first entry leaves the order unchanged, as does MOVE_DOWN at
                    // the last.
                    if (position > 0) {
                        temp = files.get(position-1);
                        files.set(position - 1, files.get(position));
                        files.set(position, temp);
                    }

                    break;
                case MOVE_TO_TOP:
                    // Swaps with the first entry rather than shifting the rest: for [a, b, c] and
                    // position 2 the result is [c, b, a].
                    temp = files.get(0);
                    files.set(0, files.get(position));
                    files.set(position, temp);

                    break;
                case MOVE_DOWN:
                    if (position < files.size() - 1) {
                        temp = files.get(position+1);
                        files.set(position + 1, files.get(position));
                        files.set(position, temp);
                    }

                    break;
                case MOVE_TO_BOTTOM:
                    // Same swap with the last entry: for [a, b, c] and position 0 the result is
                    // [c, b, a].
                    temp = files.get(files.size()-1);
                    files.set(files.size()-1, files.get(position));
                    files.set(position, temp);

                    break;
            }

            int k = 0;
            for (String s : lines)
                out.write((new File(Uri.parse(s).getPath()).exists() ? files.get(k++) : s) + "\n");

            out.close();
            in.close();

            File mip = new File(MIP_PATH + "/" + listname + ".mip");

            mip.delete();
            new File(MIP_PATH + "/" + TEMP_FILENAME).renameTo(mip);

            Utils.showToast(ctx, ctx.getString(R.string.moved));
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Return an array of URIs from a playlist file.
     * @param name Intimate name
     * @return ArrayList containing the prepared Uris
     */
    public static ArrayList<Uri> getUriList(String name) {
        ArrayList<Uri> ret = new ArrayList();
        File mip = new File(MIP_PATH + "/" + name + ".mip");

        try {
            BufferedReader in = new BufferedReader(new FileReader(mip), 8192);
            String line;

            line = in.readLine();

            while (line != null) {
                Uri uri = Uri.parse(line);

                // We dont want file uris which no longer exists
                if ("file".equals(uri.getScheme())) {
                    if (new File(uri.getPath()).exists()) {
                        ret.add(uri);
                    }
                }
                // But its absolutely OK with us to by-pass HTTP uris
                else {
                    ret.add(uri);
                }

                line = in.readLine();
            }

            in.close();

            return ret;
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // A missing or unreadable playlist yields an empty list.
        return new ArrayList<Uri>();
    }
    
    /**
     * Delete an intimate by file.
     * @param name Intimate name
     */
    public static void delete(String name) {
        new File(MIP_PATH + "/" + name + ".mip").delete();
    }

    /**
     * Rename an intimate
     */
    public static void rename(String oldName, String newName) {
        new File(MIP_PATH + "/" + oldName + ".mip")
                .renameTo(new File(MIP_PATH + "/" + newName + ".mip"));
    }

}
