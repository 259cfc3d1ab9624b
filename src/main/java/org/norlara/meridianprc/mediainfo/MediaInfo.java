/*
 * Turns a file path, an audio tag or a media-store cursor row into the text, colours and rating
 * shown for one entry of a media list. Factory methods pick the source: audio mimes go through the
 * tag database, and everything else goes through the path constructor. That constructor tests, in
 * order, for a directory, video, image, cue, lossless audio, other file, URL and queue item.
 * getRow flattens an entry into the column order of MediaInfoAdapter.getCursor. compareTo sorts
 * entries by the order chosen in shared preferences, falling back to later keys on ties.
 */
package org.norlara.meridianprc.mediainfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Audio.AudioColumns;

import java.io.File;
import java.util.HashMap;

import org.taltalix.ro.lp4parser.LightMP4Parser;
import org.taltalix.ro.lp4parser.MP4Information;
import org.taltalix.ro.taglib.AudioTagCursor;
import org.taltalix.ro.taglib.AudioTagManager;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.database.MimeCursor;

public class MediaInfo implements Comparable<MediaInfo> {
    /**
     * Colours for line1L by kind of entry. They travel to the adapter as decimal strings inside
     * each row.
     */
    public static int COLOR_VIDEO  = Color.rgb(195, 195, 225);
    public static int COLOR_MP3    = Color.rgb(195, 225, 225);
    public static int COLOR_DIR    = Color.rgb(225, 195, 195);
    public static int COLOR_IMAGE  = Color.rgb(180, 225, 190);
    public static int COLOR_CUE    = Color.rgb(160, 225, 225);
    public static int COLOR_URL    = Color.rgb(190, 225, 185);
    public static int COLOR_ANDLESS= Color.rgb(225, 195, 225);
    public static int COLOR_PARENT = Color.rgb(225, 190, 150);

    public static class Factory {
        /**
         * Expects a cursor whose projection is COLUMNS_RAPID_LIST.
         */
        public static MediaInfo makeRapidAudio(Context ctx, Cursor c) {
            MediaInfo ret = new MediaInfo(ctx);

            // this is correspond to the order of COLUMNS_RAPID_LIST
            ret.path   = c.getString(0);
            ret.line1L = c.getString(1);
            ret.line1LColor = COLOR_MP3;
            ret.line2L = c.getString(2);
            ret.line3L = c.getString(3);
            // Duration in milliseconds. Zero or a negative value leaves the right column empty.
            int duration = c.getInt(4);

            ret.line1R = duration > 0 ? Utils.MSecToMMMSS(duration) : "";

            return ret;
        }
    }

    public static String[] COLUMNS_RAPID_LIST = new String[] {
        AudioColumns.DATA,
        AudioColumns.TITLE,
        AudioColumns.ARTIST,
        AudioColumns.ALBUM,
        AudioColumns.DURATION,
    };

    public String line1L    = "";
    public String line1R    = "";
    public String line2R    = "";
    public String line2L    = "";
    public String line3L    = "";
    public String path      = "";
    /**
     * -1 is 0xFFFFFFFF as an ARGB colour, so entries that never set a colour draw line1L in opaque
     * white.
     */
    public int line1LColor = -1;
    public int line2LColor = -1;
    public int rating      = 0;
    /**
     * Defaults to path order. The path constructor changes it only for directories.
     */
    public int sort_order  = ORDER_BY_PATH;
    public static final String DELETED  = "Deleted";

    /**
     * Kept apart from line3L so that album-and-track sorting compares the bare album name, not the
     * combined display text.
     */
    private String album    = "";
    private int track       = 0;
    /**
     * Needed by compareTo to read the sort preference.
     */
    private Context ctx;

    /**
     * Values of the "pref_order_by_key" preference, which stores them as strings.
     */
    private static final int ORDER_BY_TITLE      = 0;
    private static final int ORDER_BY_DATE_ADDED = 1;
    private static final int ORDER_BY_PATH       = 2;
    private static final int ORDER_BY_ALBUM_TRACK= 3;

    public static MediaInfo makeInfo_openDB(Context ctx, String filepath) {
        // The mime is looked up first. Only audio mimes the database can hold are read through a
        // tag cursor, which is closed once the entry is built.
        String mime = MimeCursor.getSingleMime(ctx, filepath);

        MediaInfo ret;
        if (Utils.isAudioDatabasableMime(mime)) {
            AudioTagCursor tag = AudioTagManager.getSingleTag_openDB(ctx, filepath);
            ret = tag.makeMediaInfo_openExtraDB();
            tag.close();
        } else {
            ret = new MediaInfo(ctx, filepath, mime);
        }

        return ret;
    }

    // also sort of a factory.
    public static MediaInfo makeNonAudioInfo_noOpenDB(Context ctx, String filepath, String mime) {
        return new MediaInfo(ctx, filepath, mime);
    }

    public static MediaInfo makeAudioInfo(Context ctx, AudioTagCursor tag) {
        MediaInfo ret = new MediaInfo(ctx);
        ret.setAudio(tag);

        return ret;
    }

    // for Factory
    public MediaInfo(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Branch order matters. A directory wins over its mime, and the cue test goes by name only.
     * The isFile test catches any remaining existing file before URLs and queue items are
     * considered. A path that matches nothing is shown by name and marked DELETED.
     */
    public MediaInfo(Context ctx, String data, String mime) {
        this.ctx = ctx;

        File file = new File(data);
        this.path = data;

        if (file.isDirectory())
        {
            this.setDir(file);

            if ("parent_directory".equals(mime)) {
                this.sort_order = ORDER_BY_TITLE;
            } else {
                this.sort_order = ORDER_BY_DATE_ADDED;
            }
        } else
        if (Utils.isVideoMime(mime)) {
            this.setMP4(file);
        } else
        if (Utils.isImageMime(mime)) {
            this.setImage(file);
        } else
        if (file.getName().endsWith(".cue") || file.getName().endsWith(".CUE")) {
            this.setCue(file);
        } else
        if (Utils.isAndlessMime(mime)) {
            this.setAndless(data);
        } else
        if (file.isFile()) {
            this.setOtherFile(file);
        } else
        if (data.startsWith("http:") || data.startsWith("rtsp:")) {
            this.setURL(data);
        } else
        if (mime.startsWith("playq/")) {
            // Drops the six-character "playq/" prefix, so "playq/stream" gives the type "stream".
            this.setPlayQItem(mime.substring(6));
        } else {
            this.line1L = file.getName();
            this.line3L = DELETED;
        }
    }

    private void setDir(File file) {
        this.line1L = file.getName();
        this.line1R = "<DIR>";
        this.line1LColor = COLOR_DIR;
    }

    private void setAudio(AudioTagCursor tag) {
        this.path = tag.getPath();

        String title = tag.getTitle();
        // An empty title falls back to the file name, so untitled tracks still show something on
        // the first line.
        if (title.length() == 0) {
            title= new File(tag.getPath()).getName();
        }

        this.line1L = title;
        this.line1LColor = COLOR_MP3;
        this.line2L = tag.getArtist();
        this.album = tag.getAlbum();
        this.line3L = this.album;
        this.track = tag.getTrack();
        if (this.track > 0) {
            // For example, album "Blue", track 3 and composer "Bach" give line3L "Blue - Track 3 -
            // Bach". A zero track leaves out the track part, and an empty composer leaves out the
            // last part.
            this.line3L += " - Track " + this.track;
        }

        String composer = tag.getComposer();
        if (composer.length() > 0) this.line3L += " - " + composer;

        int duration = (int) tag.getDuration();
        this.line1R = duration > 0 ? Utils.MSecToMMMSS(duration) : "";

        // line2R
        String mime = tag.getMime();
        int slash = mime.indexOf('/');

        if (slash < 0) {
            this.line2R = mime;
        } else {
            String submime = mime.substring(slash+1);

            if (submime.equals("mpeg")) {
                this.line2R = "mp3";
            } else {
                this.line2R = submime;
            }
        }

        this.rating = tag.getRating();
    }

    private void setMP4(File file) {
        if (! file.exists()) {
            this.line1L    = file.getName();
            this.line3L = DELETED;
            return;
        }

        // The duration here is in whole seconds, hence the factor of 1000 for the millisecond
        // formatter.
        MP4Information mp4info = LightMP4Parser.parse(file.getPath());
        String filename = file.getName();
        filename = filename.substring(0,filename.lastIndexOf('.'));
        this.line1L    = filename;
        this.line1R = Utils.MSecToHMMSS(mp4info.duration * 1000);

        if (mp4info.duration > 0) {
            // Bytes times 8, divided by seconds and then by 1000, gives kilobits per second: a
            // 10,000,000-byte file lasting 100 s gives "800kbps". The label is skipped when the
            // duration is zero, to avoid dividing by it.
            this.line2R = String.valueOf(file.length() * 8 / mp4info.duration / 1000) + "kbps";
        }
        String filesize = Utils.parseFilesize(file.length());
        this.line2L = mp4info.codec_v + "/" + mp4info.codec_a + " codec, " + mp4info.width + "x" + mp4info.height + " " + filesize;
        // line3L carries the playability text, which the adapter also uses to pick that line's
        // colour.
        this.line3L = PlayableJudge.judgeMP4(file.getPath(), mp4info);
        this.line1LColor = COLOR_VIDEO;
    }

    private void setImage(File file) {
        String filename = file.getName();

        this.line1R = Utils.parseFilesize(file.length());
        this.line2L    = "Image File";
        this.line1LColor = COLOR_IMAGE;
        // A dot at index 0, as in ".hidden", is not treated as an extension. The whole name stays,
        // and line2R keeps its default.
        if (filename.lastIndexOf('.') > 0) {
            this.line1L = filename.substring(0, filename.lastIndexOf('.'));
            this.line2R = filename.substring(filename.lastIndexOf('.') + 1);
        } else {
            this.line1L = filename;
        }


    }

    private void setCue(File file) {
        String filename = file.getName();
        this.line1LColor = COLOR_CUE;
        // The constructor only sends names ending in ".cue" or ".CUE" here, so a dot is always
        // found.
        this.line1L = filename.substring(0, filename.lastIndexOf('.'));
        this.line1R = Utils.parseFilesize(file.length());
        this.line2L = "Cue File";
        this.line2R = "cue";
    }

    private void setPlayQItem(String type) {
        // Queue items show their path as the title and the type taken from the mime on the second
        // line.
        this.line1L = this.path;
        this.line2L = type;
    }

    private void setAndless(String path) {
        File file = new File(path);
        String filename = file.getName();
        int dot = filename.lastIndexOf(".");

        // With no dot, or a leading dot, in the file name, line1L shows the full path rather than
        // a split name.
        if ((dot <= 0) || (dot >= path.length() - 1)) {
            this.line1L = path;
        } else {
            this.line1L = filename.substring(0, dot);
            this.line2R  =   filename.substring(dot+1);
        }

        this.line1LColor = COLOR_ANDLESS;
        this.line1R = Utils.parseFilesize(file.length());
        this.line2L = "Lossless Audio";
    }

    private void setOtherFile(File file) {
        String filename = file.getName();
        String filetype = "";

        this.line1L = filename;
        this.line1R = Utils.parseFilesize(file.length());
        if (filename.lastIndexOf('.') > 0) {
            this.line1L = filename.substring(0, filename.lastIndexOf('.'));
            filetype = filename.substring(filename.lastIndexOf('.') + 1);
            this.line2R = filetype;
        } else {
            this.line1L = filename;
        }

        // Maps upper-cased extensions to a hint shown in line3L. Matching ignores case, so
        // "song.wma" gets the WMA warning. Any other extension, or none, gives "Non-media file".
        HashMap<String,String> hash = new HashMap<String,String>();
        hash.put("WMA", "Warning - WMA is supported only up to 8");
        hash.put("WMV", "Warning - WMV is supported only up to 8");
        hash.put("MOV", "Video Only");
        hash.put("OGG", "Refresh to scan media");
        hash.put("MP3", "Refresh to scan media");  // case it's already scanned but failed
        this.line3L = hash.get(filetype.toUpperCase()) == null ? "Non-media file" : hash.get(filetype.toUpperCase());
    }

    private void setURL(String url) {
        this.line1L     = url;
        this.line1LColor = COLOR_URL;
        this.line2R     = "URL";
    }

    /**
     * id becomes the row's _id. The values line up with the columns built in getCursor, with the
     * colours and rating turned into decimal strings.
     */
    public String[] getRow(int id) {
        // Declare the same order as in the MediaInfoAdapter.getCursor()
        return new String[]{
                String.valueOf(id), this.line1L, this.line1R, this.line2R, this.line2L, this.line3L,
                String.valueOf(this.line1LColor), String.valueOf(this.rating), this.path, String.valueOf(line2LColor)
        };
    }

    @Override
    public int compareTo(MediaInfo another) {
        int ret;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Read on every comparison. The stored string is parsed as an int, and unknown values fall
        // to the default branch and sort by title.
        int order = Integer.parseInt(preferences.getString("pref_order_by_key", String.valueOf(ORDER_BY_TITLE)));

        // each ordering falls through to the next one on a tie
        switch (order) {
        // Album comes first, then track number. For example, tracks 2 and 5 of the same album give
        // -3, so track 2 sorts first.
        case ORDER_BY_ALBUM_TRACK:
            ret = this.album.compareTo(another.album);
            if (ret != 0) break;
            ret = this.track - another.track;
            if (ret != 0) break;
        default:
        case ORDER_BY_TITLE:
            // An empty title sorts before any non-empty one; two empty titles tie.
            if (this.line1L.equals("") && !another.line1L.equals("")) {
                ret = -1;
                break;
            }
            if (another.line1L.equals("") && !this.line1L.equals("")) {
                ret = 1;
                break;
            }
            ret = this.line1L.compareToIgnoreCase(another.line1L);
            if (ret != 0) break;
        case ORDER_BY_DATE_ADDED:
            File f1 = new File(this.path);
            File f2 = new File(another.path);
            // The long difference is reduced to -1, 0 or 1 rather than being cast to the int
            // result.
            long diff = f1.lastModified() - f2.lastModified();
            ret = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
            if (ret != 0) break;
        case ORDER_BY_PATH:
            // This is the last tie-breaker and it ignores case, so only paths that differ just in
            // case compare as equal.
            ret = this.path.compareToIgnoreCase(another.path);
            break;
        }

        return ret;
    }

}
