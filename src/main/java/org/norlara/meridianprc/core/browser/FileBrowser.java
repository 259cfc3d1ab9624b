/*
 * Browses one directory and lists its subfolders, tagged audio files and other files, remembering
 * the last folder and item through Resumer. fill cancels the shared static FillTask, clears the
 * list and starts a new task. The task lists the directory and handles the first 100 entries on
 * the UI thread so something renders at once. It handles the rest in the background in batches of
 * 100, re-sorting after every batch, and finally selects the last browsed item. Because sFillTask
 * is static, starting a fill in any instance cancels a fill running in another.
 */
package org.norlara.meridianprc.core.browser;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.taltalix.ro.taglib.AudioTagCursor;
import org.taltalix.ro.taglib.AudioTagManager;
import org.taltalix.ro.taglib.MediaScannerNotifier;
import org.norlara.meridianprc.BrowserActivity;
import org.norlara.meridianprc.R;
import org.norlara.meridianprc.core.Resumer;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.database.MimeCursor;
import org.norlara.meridianprc.mediainfo.MediaInfo;

/**
 * Designed for use by the traditional file browser. For browsing a directory consisting of video/audio files.
 *
 */
public class FileBrowser extends MeridianBrowser {

	public static final String EXTRA_FROM_PATH = "from";
	/**
	 * These are static, so every constructor call overwrites them. They hold canonical forms so
	 * that they can be compared directly with MediaInfo.path.
	 */
	private static String video_canonical,  music_canonical, audiobook_canonical;
	private File mCurrentDir;
	public FileBrowser(Context c, IBrowserCallback parent, ListView list){
		super(c, parent, list);
		video_canonical = Utils.getPathWorkAround(c, new File("/sdcard/Video"));
		music_canonical = Utils.getPathWorkAround(c, new File("/sdcard/Music"));
		audiobook_canonical = Utils.getPathWorkAround(c, new File("/sdcard/AudioBook"));
	}
	protected void fill(File dir) {
		// A missing directory is created before listing it, so listFiles can return entries rather
		// than failing on a missing path.
		if(!dir.exists()) dir.mkdirs();
		this.mListName = Utils.getPathWorkAround(ctx, dir);
		mCurrentDir = dir;
		// The old task is interrupted, and its later list additions are skipped by its isCancelled
		// checks.
		if(sFillTask!=null) sFillTask.cancel(true);
		mMediaList.clear();
		sFillTask = new FillTask(dir);
		sFillTask.execute();
	}
	@Override
	protected void doDirectorySelection(File dir, int position) {
		// The directory being left is stored as the last item browsed. When returning to its
		// parent, FillTask finds that path and selects it.
		if(mCurrentDir != null) Resumer.setLastItemBrowsed(Utils.getPathWorkAround(ctx, mCurrentDir), ctx);
		fill(dir);
		Resumer.setLastDirBrowsed(Utils.getPathWorkAround(ctx, dir),ctx);
	}
	@Override
	protected void execFill() {
		// Without mounted external storage, the browser falls back to the filesystem root.
		if(!android.os.Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			fill(new File("/"));
		else{
			try{
				String path = Resumer.getLastDirBrowsed(null, ctx);
				if(path == null)   path = "/sdcard/Video"; 
				// A saved path that no longer exists is still used, because fill recreates it.
				// Only the default Video folder is created here.
				if(!new File(path).exists()) {
					File f= new File("/sdcard/Video");
					if(!f.exists()) f.mkdirs();
				}
				fill(new File(path));
			
			}
			catch(NullPointerException e){
				fill(new File("/"));
			}
		}
	}
	/**
	 * Moves the Video, Music and AudioBook folders to the top in that order. The other entries
	 * keep their relative order.
	 */
	protected void floatFreqDirs() {
		ArrayList<MediaInfo> floats = new ArrayList<MediaInfo>(), others = new ArrayList<MediaInfo>();
		for(MediaInfo mi : mMediaList){
			if(mi.path.equals(video_canonical) || mi.path.equals(music_canonical) || mi.path.equals(audiobook_canonical)) floats.add(mi);
			else others.add(mi);
		}
		Collections.sort(floats,new Comparator<MediaInfo>() {
			@Override
			public int compare(MediaInfo object1, MediaInfo object2) {
				if(object1.equals(object2)) return 0;
				MediaInfo[] info = {object1, object2}; int[] priority= new int[2];
				for(int i =0; i< 2; i++){
					// Example: Music against Video gives priorities 1 and 0, so compare returns 1
					// and Video sorts first.
					if(info[i].path.equals(video_canonical)) priority[i] = 0;
					if(info[i].path.equals(music_canonical)) priority[i] = 1;
					if(info[i].path.equals(audiobook_canonical)) priority[i] = 2;
				}
				return priority[0] < priority[1] ? -1 : 1;	
			}
		});
		mMediaList.clear();
		mMediaList.addAll(floats);
		mMediaList.addAll(others);
	}

	public static FillTask sFillTask;
	/**
	 * Fills the shared list for one directory. onPreExecute runs the first batch, doInBackground
	 * runs the rest, and onPostExecute restores the selection.
	 */
	class FillTask extends AsyncTask<Void,Integer,Void>{
		private File[] mFiles;
		private File mDir;
		private MediaInfo mLastMediaInfo;
		private String mLastPath = "";
		public FillTask(File dir){
			mDir = dir;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AudioTagManager.openAdapter(ctx);
			mFiles = mDir.listFiles();
			// listFiles returns null when the directory cannot be read. The task is then
			// cancelled, the tag adapter is closed and an access-denied toast is shown.
			if(mFiles == null) {
				cancel(false);
				AudioTagManager.closeAdapter();
				Utils.showToast(ctx, R.string.access_denied);
			}else{ 
				mLastPath = Resumer.getLastItemBrowsed("", ctx);
				// The first 100 entries are handled synchronously so the first screen renders
				// before any background work starts.
				process(0,100);
				render();
				// Only large folders show progress, starting at the share already done. For
				// example, 400 entries gives 10000/400 = 25 percent.
				if(mFiles.length > 100) mParent.setWorking(true, 10000/mFiles.length);
			}
			
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Starts at marker 100, because the first batch was done in onPreExecute.
			process(100,mFiles.length);
			return null;
		}
		
	// Processes the directory entries in batches of 100, starting at start.
	private void process(int start, int end){
		try{
			for(int marker = start; marker < end; marker+=100){
					ArrayList<String> musicFiles = new ArrayList<String>();
			        ArrayList<String[]> otherFiles = new ArrayList<String[]>();
			        
			        // The last batch can be short. For example, with 250 entries and marker 200,
			        // partsize is 50.
			        int partsize = (mFiles.length - marker > 100) ? 100 :    mFiles.length -marker;
			        String[] filepaths = new String[partsize];
			        for(int q = 0; q < partsize; q++) filepaths[q] = Utils.getPathWorkAround(ctx, mFiles[marker+q]);
			        MimeCursor mc = new MimeCursor(ctx, filepaths);
			        int k = marker;
			        for(k = marker;   k < mFiles.length && k < marker + 100 ; k++){
			            File file = mFiles[k];
			            if(file.isDirectory()){
			            	MediaInfo info = new MediaInfo(ctx, Utils.getPathWorkAround(ctx, file),"");
			            	if(Utils.getPathWorkAround(ctx, file).equals(mLastPath)) mLastMediaInfo = info;
			            	if(!isCancelled()) mMediaList.add(info);
			            }
			            else if(file.isFile()){
			                String mime = mc.getMime();
			                if(Utils.isAudioDatabasableMime(mime)) musicFiles.add(Utils.getPathWorkAround(ctx, file));
			                else  otherFiles.add(new String[]{Utils.getPathWorkAround(ctx, file), mime});
			            }
			            // The mime cursor advances once per entry, directories included, so each
			            // row stays aligned with mFiles[k].
			            mc.moveToNext();
			        }
			        mc.close();
			        // A cancelled task stops after the mime cursor is closed, before any tag query
			        // runs.
			        if(isCancelled()) {
			        	return;
			        }
			       
			        // Builds one placeholder per music file. For example, three files give DATA IN
			        // (?,?,?), and the trailing comma is removed.
			        StringBuilder where= new StringBuilder();
					where.append(MediaStore.Audio.AudioColumns.DATA+" IN (");
					for(k =0; k< musicFiles.size(); k++) where.append("?,");
					if(where.charAt(where.length()-1) == ',') where.deleteCharAt(where.length()-1);
					where.append(")");
					
					// Tag rows come back ordered by title key.
					AudioTagCursor tag = AudioTagManager.getTag(ctx,
			        		where.toString(), musicFiles.toArray(new String[0]), 
			        		MediaStore.Audio.AudioColumns.TITLE_KEY);
			        if(tag != null){
			        	boolean fileMissing = false;
			        	// Fewer rows than files means some audio files have no tag entry. Files
			        	// that are found are removed, so only the missing ones remain.
			        	if(musicFiles.size() != tag.getCount()) fileMissing = true;
			            while(tag.moveToNext()){
			            	MediaInfo info = tag.makeMediaInfo_noOpenExtraDB();
			            	if(info.path.equals(mLastPath)) mLastMediaInfo = info;
			            	if(!isCancelled()) mMediaList.add(info);
			                if(fileMissing)
			                    musicFiles.remove(tag.getPath());
			            }
			            if(fileMissing){
			                for(String path : musicFiles){
			                    int dotIndex = path.lastIndexOf('.');
			                    if(dotIndex >= 0 && dotIndex < path.length() -1){
			                        // Untagged audio is treated as a generic file, so "a.flac"
			                        // gets the mime type "application/x-flac". Paths with no
			                        // extension, or ending in a dot, are dropped.
			                        otherFiles.add(new String[]{path, "application/x-"+path.substring(dotIndex+1)});
			                    }
			                }
			            }
			            tag.close();
			        }
			        
			        for(String[] file: otherFiles){
				           String path = file[0], mime = file[1];
				           // Generic mime types under the hidden directory become video/hidden.
				           // Otherwise the extension is looked up, and audio or video files are
				           // handed to the media scanner.
				           if(mime.startsWith("application/x")){
				        	  if(path.startsWith(BrowserActivity.HIDDEN_DIR)) mime = "video/hidden";
					           else{
					        	   MimeTypeMap map = MimeTypeMap.getSingleton();
								   int idx = path.lastIndexOf('.');
								   if(idx >= 0){
						    		   String ext = path.substring(idx+1);
						    		   mime = map.getMimeTypeFromExtension(ext);
						    		   if(Utils.isAudioDatabasableMime(mime) || Utils.isVideoMime(mime)){
						    			   new MediaScannerNotifier(ctx, path, mime);
						    		   }
								   }
							   }
				           }
				           
				           MediaInfo mi = MediaInfo.makeNonAudioInfo_noOpenDB(ctx, path, mime);
							if(!isCancelled()){
				            	if(path.equals(mLastPath)) mLastMediaInfo = mi;
				            	mMediaList.add(mi);
				            }
			        }
			        
			        if(!isCancelled()){
			        	 // The whole list is re-sorted after every batch: first by sort_order,
			        	 // then by the natural MediaInfo order.
			        	 Collections.sort(mMediaList, new Comparator<MediaInfo>() {
				        	public int compare(MediaInfo o1, MediaInfo o2) {
				        		if(o1.equals(o2)) return 0;
				        		return o1.sort_order != o2.sort_order ? o1.sort_order - o2.sort_order : o1.compareTo(o2);
				        	}
				        });
				        String sdcard_canonical = Utils.getPathWorkAround(ctx, new File("/sdcard")); 
				        // In /sdcard the favourite folders are floated to the top. At the root,
				        // /sdcard is moved first and everything else follows in sorted order.
				        if(Utils.getPathWorkAround(ctx, mDir).equals(sdcard_canonical)){
				        	floatFreqDirs();
				        }else if(Utils.getPathWorkAround(ctx, mDir).equals("/")){
				        	ArrayList<MediaInfo> temp = new ArrayList<MediaInfo>();
				        	for(MediaInfo mi: mMediaList){
				        		if(mi.path.equals(sdcard_canonical)) {
				        			
				        			temp.add(mi);
				        			break;
				        		}
				        	}
				        	for(MediaInfo mi: mMediaList){
				        		if(!mi.path.equals(sdcard_canonical)) temp.add(mi);
				        	}
				        	// The field now refers to a new list object rather than the sorted
				        	// one.
				        	mMediaList = temp;
				        }
				        // Only background batches publish progress, because the first batch
				        // already rendered directly.
				        if(marker > 0) publishProgress(marker);
			        }
			        else return;
			}
		}catch(Exception ex){
			Log.e("Meridian","",ex);
		}
		
	}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			mParent.changeAdapterCursor(getCursor());
			// Percent done from the batch start. For example, marker 200 of 400 entries gives 50.
			mParent.setWorking(true, values[0]*100/mFiles.length);
			super.onProgressUpdate(values);
		}
		@Override
		protected void onPostExecute(Void result) {
			// Closes the adapter opened in onPreExecute, hides the progress indicator, then
			// selects the entry whose path matched the saved last item.
			AudioTagManager.closeAdapter();
			mParent.setWorking(false,0);
			if(mLastMediaInfo!= null){
				int index = mMediaList.indexOf(mLastMediaInfo);
				if(index >= 0) setSelection(index);
			}
			super.onPostExecute(result);
		}
		@Override
		protected void onCancelled() {
			mParent.setWorking(false,0);
			super.onCancelled();
		}
		
	}

	
	/**
	 * At a root with no parent, or before any fill, this does nothing. It goes through
	 * doDirectorySelection so the child folder is saved and then selected in the parent listing.
	 */
	public void backToParent(){
		if(mCurrentDir != null) 
			if(mCurrentDir.getParent() != null){
				doDirectorySelection(mCurrentDir.getParentFile(), 0);
			}
	}
	
}
