/*
 * Holds one audio file's tag fields as plain strings and numbers and writes edits back into the
 * same file. The two-argument constructor, used by MyID3Tool.readTag, copies the ID3v2 values when
 * present and otherwise the set's simplified metadata, turning missing text into "" and a missing
 * track into 0. Setters store blank text as null. writeToFile pushes every field into the metadata
 * object kept from construction and rewrites the file through MyID3, so it needs an instance built
 * by that constructor.
 */
package org.taltalix.ro.taglib;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Vector;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

/**
 * 本地目錄資訊及ID3等內容。
 *
 */
public class MP3Information {
	/**
	 * rating and thumb are only stored for callers; neither the constructor nor writeToFile
	 * touches them.
	 */
	private int rating;
	/**
	 * 音像
	 */
	private String thumb;
	/**
	 * 來源音檔資訊
	 */
	private MusicMetadataSet src_set;
	/**
	 * id3v*Raw資訊(如有ID3v2)
	 */
	private IMusicMetadata meta;
	
	/**
	 * 本地目錄
	 */
	private String path;
	
	/**
	 * Set only by the constructor, true when the source tag has a title; setTitle leaves it
	 * unchanged.
	 */
	private boolean hasTitle;
	
	//MP3info
	private String title;
	private String artist;
	private String album;
	private String composer;
	private String genre;
	private String comment;
	private int bitrate;
	private boolean vbr;
	private int duration;
	private int nowtrack;
	
	
	public MP3Information(){
	}
	
	/**
	 * 讀ID3建立MP3Information
	 * @param id3_set id3*Raw檔案
	 * @param filepath 檔案路徑
	 */
	public MP3Information(MusicMetadataSet id3_set ,String filepath){
		src_set = id3_set;
		// When an ID3v2 tag was read, its own values object is the one edited and later written
		// back.
		if(id3_set.id3v2Raw != null)
			meta = id3_set.id3v2Raw.values;
		else
			meta =id3_set.getSimplified();
		path = filepath;
		
		//title 如 v1又v2來源有空白字串的話?
		if(meta.getSongTitle() == null){
			hasTitle = false;
			title="";
		}else{
			hasTitle = true;
			title = meta.getSongTitle();
		}
		
		artist = meta.getArtist() == null ? "" : meta.getArtist();
		album = meta.getAlbum() == null ? "" : meta.getAlbum();
		composer = meta.getComposer() == null ? "" : meta.getComposer();
		genre = meta.getGenreName() == null ? "" :meta.getGenreName();
		// Each comment gets a trailing newline, so comments "a" and "b" become "a\nb\n";
		// writeToFile trims the ends before saving.
		if(meta.getComments().size() > 0){
			comment = "";
			for(String c : (List<String>) meta.getComments()){
				comment+=c + "\n";
			}
		}else
			comment = "";
		
		
		//FIXME 需要從mp3計算bitrate
		bitrate = 128;
				
		//FIXME 需要從mp3計算duration之預測
		vbr = false;
		// Without a stored duration, seconds are estimated from file size as bytes/128/bitrate
		// plus 6 with integer division: 5,120,000 bytes gives 40,000, then 312, then 318.
		if(meta.getDurationSeconds() == null)
			duration = (int)(new File(path).length()/128/bitrate)+(vbr?0:6);
		else
			duration = meta.getDurationSeconds().intValue();
		// A missing track number becomes 0, which getNowtrack shows as an empty string.
		nowtrack = meta.getTrackNumberNumeric() == null ? 0 : meta.getTrackNumberNumeric().intValue();
	}
	
	
	/**
	 * @return whether the tag was written and the file swapped in
	 */
	public boolean writeToFile(){
		meta.setSongTitle(title);
		meta.setArtist(artist);
		meta.setAlbum(album);
		meta.setComposer(composer);
		// Genre and track are cleared before being set, so a null genre (blank input to setGenre)
		// leaves no genre, and a track of 0 is still written as a number.
		meta.clearGenre();
		if(genre != null)
			meta.setGenreName(genre);
		meta.clearTrackNumber();
		meta.setTrackNumberNumeric(nowtrack);
		Vector<String> comments = new Vector<String>();
		// All comment lines go back as one trimmed entry; a null comment is written as an empty
		// string.
		comments.add(comment==null?"":comment.trim());
		meta.setComments(comments);
		
		try {
			File src = new File(path);
			MyID3 my = new MyID3();
			my.setSkipId3v1();
			// The file is written to a temporary file beside it, on the same volume, then swapped
			// in. The original moves to a backup and the temp file takes the original name; if that
			// fails the backup is moved back. The backup is deleted only if a file exists at the
			// original path afterwards.
			File temp = new File(path + ".tmp");
			my.write(src, temp, src_set, meta);
			File backup = new File(path + ".orig");
			boolean saved = false;
			if (temp.exists() && src.renameTo(backup)) {
				saved = temp.renameTo(src);
				if (!saved)
					backup.renameTo(src);
			}
			// After a successful swap the temp name no longer exists, so this only removes a temp
			// file left by a failed rename.
			temp.delete();
			if (src.exists())
				backup.delete();
			return saved;
		} catch (UnsupportedEncodingException e1) {
			// Failures are printed and reported as not saved.
			e1.printStackTrace();
		} catch (ID3WriteException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	public boolean hasTitle(){
		return hasTitle;
	}
	public String getShortFilename(){
		String ret =  new File(path).getName();
		// Drops only the last extension: "a.b.mp3" gives "a.b", a name with no dot is returned
		// whole, and ".mp3" gives "".
		return ret.substring(0,ret.lastIndexOf('.')>=0 ? ret.lastIndexOf('.') : ret.length());
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		// Setters store blank or whitespace-only text as null, which writeToFile passes on; a null
		// argument throws NullPointerException from trim().
		this.title = title.trim().equals("")?null : title;
	}
	public String getArtist() {
		return artist;
	}
	public void setArtist(String artist) {
		this.artist = artist.trim().equals("")?null : artist;
	}
	public String getAlbum() {
		return album;
	}
	public void setAlbum(String album) {
		this.album = album.trim().equals("")?null : album;
	}
	public String getGenre() {
		return genre;
	}
	public void setGenre(String genre) {
		this.genre = genre.trim().equals("")?null : genre;
	}
	public String getComposer() {
		return composer;
	}
	public void setComposer(String composer) {
		this.composer = composer.trim().equals("")?null : composer;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment.trim().equals("")?null : comment;
	}
	public int getBitrate() {
		return bitrate;
	}
	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}
	public boolean isVBR() {
		return vbr;
	}
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public String getNowtrack() {
		return nowtrack == 0 ? "" :String.valueOf(nowtrack);
	}
	public void setNowtrack(String nowtrack) {
		// An empty string keeps the current track, and text that isn't an integer, such as "3/12",
		// is ignored, so the track can't be reset to 0 here.
		if(nowtrack.length()>0){
			try{
				this.nowtrack = Integer.parseInt(nowtrack);
			}catch(NumberFormatException e){}
		}
	}
	public String getThumb() {
		return thumb;
	}
	public void setThumb(String thumb) {
		this.thumb = thumb;
	}
	public int getRating() {
		return rating;
	}
	public void setRating(int rating) {
		this.rating = rating;
	}
}
