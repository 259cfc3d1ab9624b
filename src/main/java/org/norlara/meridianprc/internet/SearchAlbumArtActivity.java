package org.norlara.meridianprc.internet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.norlara.meridianprc.R;
import org.norlara.meridianprc.core.Tutorial;
import org.norlara.meridianprc.core.Utils;

/**
 * Web album-art search. Started with the request Uri from {@link #getRequestUri} and extras
 * "album_name" and "parent_path": loads the result page from the search address (preference
 * "album_art_search_url", default below), shows the linked images in a grid and saves the one
 * tapped as /sdcard/AlbumArt/&lt;album&gt;.jpg.
 */
public class SearchAlbumArtActivity extends Activity {
	/** Preference holding the image-search address the search terms are appended to. */
	public static final String PREF_SEARCH_URL = "album_art_search_url";
	public static final String DEFAULT_SEARCH_URL = "https://www.google.com/search?tbm=isch&q=";
	private static final int MAX_IMAGES = 24, THUMB_SIZE = 120;
	private static final Pattern LINK_PATTERN = Pattern.compile(
			"<img[^>]*?\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']|href\\s*=\\s*[\"']([^\"']+?\\.(?:jpe?g|png))[\"']",
			Pattern.CASE_INSENSITIVE);

	private String mAlbum, mParentPath;
	private ArrayList<String> mLinks = new ArrayList<String>();
	private ArrayList<Bitmap> mThumbs = new ArrayList<Bitmap>();
	private SearchTask mTask;

	private BaseAdapter mAdapter = new BaseAdapter() {
		public int getCount() {
			return mThumbs.size();
		}

		public Object getItem(int position) {
			return mLinks.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView v = (ImageView)convertView;
			if (v == null) {
				v = new ImageView(SearchAlbumArtActivity.this);
				v.setScaleType(ImageView.ScaleType.CENTER_CROP);
				v.setLayoutParams(new AbsListView.LayoutParams(THUMB_SIZE, THUMB_SIZE));
			}
			v.setImageBitmap(mThumbs.get(position));
			return v;
		}
	};

	/**
	 * The image-search address for an album; the artist (or composer) narrows it when known.
	 */
	public static Uri getRequestUri(String album, String artistOrComposer) {
		String terms = album == null ? "" : album;
		if (artistOrComposer != null && !MediaStore.UNKNOWN_STRING.equals(artistOrComposer))
			terms = (terms + " " + artistOrComposer).trim();
		return Uri.parse(DEFAULT_SEARCH_URL + Uri.encode(terms));
	}

	/**
	 * The address fetched for a request: the configured search address plus the request's terms.
	 */
	public static String getSearchAddress(Context ctx, Uri request) {
		String terms = request.getQueryParameter("q");
		String base = PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREF_SEARCH_URL,
				DEFAULT_SEARCH_URL);
		return base + Uri.encode(terms == null ? "" : terms);
	}

	/**
	 * Loads a page and returns the absolute addresses of its images (&lt;img src&gt; and links
	 * ending in .jpg/.jpeg/.png), in page order, without duplicates.
	 */
	public static ArrayList<String> fetchImageLinks(String address) throws IOException {
		String page = new String(download(address), "UTF-8");
		URL base = new URL(address);
		ArrayList<String> ret = new ArrayList<String>();
		Matcher m = LINK_PATTERN.matcher(page);
		while (m.find() && ret.size() < MAX_IMAGES) {
			String link = (m.group(1) != null ? m.group(1) : m.group(2)).replace("&amp;", "&");
			if (link.startsWith("data:")) continue;
			try {
				link = new URL(base, link).toString();
			} catch (IOException e) {
				continue;
			}
			if (!ret.contains(link)) ret.add(link);
		}
		return ret;
	}

	public static byte[] download(String address) throws IOException {
		HttpURLConnection conn = (HttpURLConnection)new URL(address).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(20000);
		conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + address);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Saves image bytes as /sdcard/AlbumArt/&lt;album&gt;.jpg (or AlbumArt.jpg in parentPath when
	 * that fails) and refreshes the cached art. False when the bytes are no image or nothing could
	 * be written.
	 */
	public static boolean saveArt(Context ctx, byte[] image, String album, String parentPath) {
		Bitmap bm = BitmapFactory.decodeByteArray(image, 0, image.length);
		if (bm == null || album == null) return false;
		File[] targets = { new File("/sdcard/AlbumArt/" + album + ".jpg"),
				parentPath == null ? null : new File(parentPath, "AlbumArt.jpg") };
		for (File f : targets) {
			if (f == null) continue;
			try {
				f.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(f);
				boolean ok = bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				if (ok) {
					postWork(ctx, ctx.getContentResolver(), album);
					return true;
				}
			} catch (IOException e) {
			}
		}
		return false;
	}

	/**
	 * After album art was added or removed: drops the in-memory art cache and the media store's
	 * cached art of that album so the new art is looked up again.
	 */
	public static void postWork(Context ctx, ContentResolver res, String albumName) {
		Utils.clearAlbumArtCache();
		if (albumName == null) return;
		Cursor c = res.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Albums._ID }, MediaStore.Audio.Albums.ALBUM + "=?",
				new String[] { albumName }, null);
		if (c != null) {
			while (c.moveToNext()) {
				try {
					res.delete(ContentUris.withAppendedId(Utils.sArtworkUri, c.getLong(0)), null, null);
				} catch (RuntimeException e) {
					// the store may refuse; the files are looked up anyway
				}
			}
			c.close();
		}
		res.notifyChange(Uri.parse("content://media"), null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAlbum = getIntent().getStringExtra("album_name");
		mParentPath = getIntent().getStringExtra("parent_path");
		setTitle(Utils.preAppName(getResources(), R.string.searching_art));

		GridView grid = new GridView(this);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setColumnWidth(THUMB_SIZE);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				confirmDownload(mLinks.get(position));
			}
		});
		setContentView(grid);

		Tutorial.showDialog(this, Tutorial.SEARCH_ALBUM_ART);
		mTask = new SearchTask();
		mTask.execute(getSearchAddress(this, getIntent().getData()));
	}

	@Override
	protected void onDestroy() {
		mTask.cancel(false);
		super.onDestroy();
	}

	private void confirmDownload(final String link) {
		new AlertDialog.Builder(this)
			.setTitle(R.string.download_album_art)
			.setMessage(R.string.download_album_art_confirm)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new SaveTask().execute(link);
				}
			})
			.setNegativeButton(R.string.no, null)
			.show();
	}

	/** Small preview decoded from image bytes, or null when they are no image. */
	private static Bitmap decodeThumb(byte[] data) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= THUMB_SIZE && opts.outHeight / (sample * 2) >= THUMB_SIZE)
			sample *= 2;
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	/** Fetches the result page, then a preview of each image found. */
	private class SearchTask extends AsyncTask<String, Object, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			ArrayList<String> links;
			try {
				links = fetchImageLinks(params[0]);
			} catch (IOException e) {
				return 0;
			}
			int found = 0;
			for (String link : links) {
				if (isCancelled()) break;
				try {
					Bitmap b = decodeThumb(download(link));
					if (b != null) {
						publishProgress(link, b);
						found++;
					}
				} catch (IOException e) {
				}
			}
			return found;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			mLinks.add((String)values[0]);
			mThumbs.add((Bitmap)values[1]);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Integer found) {
			setTitle(Utils.preAppName(getResources(), String.valueOf(mAlbum)));
			if (found == 0) Utils.showToast(SearchAlbumArtActivity.this, R.string.failed_get_image);
		}
	}

	/** Downloads the chosen image and saves it as the album's art. */
	private class SaveTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				return saveArt(getApplicationContext(), download(params[0]), mAlbum, mParentPath);
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean saved) {
			if (saved) {
				Utils.showToast(SearchAlbumArtActivity.this, R.string.album_art_saved);
				finish();
			} else {
				Utils.showToast(SearchAlbumArtActivity.this, R.string.failed_get_image);
			}
		}
	}
}
