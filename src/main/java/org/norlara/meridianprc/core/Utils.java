/*
 * Static helpers for a media player: binding to the playback service and sharing its interface
 * through a static field, querying and deleting MediaStore rows and files, loading album artwork
 * with caching and file fallbacks, formatting times and sizes, and building SQL selections for the
 * configured media folders. Callers share static state here: sService, the shared toast, the
 * progress dialog, the artwork caches and the decided /mnt prefix. bindToService must come before
 * unbindFromService for the same Context, and sService stays null until the connection callback
 * runs. The artwork path goes MediaStore album art first, then /sdcard/AlbumArt files, then image
 * files beside the tracks, then the bundled default image.
 */
package org.norlara.meridianprc.core;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.norlara.meridianprc.IMusicPlaybackService;
import org.norlara.meridianprc.MusicPlaybackService;
import org.norlara.meridianprc.R;
import org.norlara.meridianprc.database.MConfig;

public class Utils {
	
	static final int LOADING_NOTIFICATION = 1;
	
	public static final String CLIENT_ID = "YOUR_CLIENT_ID";
	public static final String CHANNEL_ID = "YOUR_CHANNEL_ID";
	public static final String KEYWORDS = "android,music,video,mobile,Taiwan";
	
	public static final String TAG = "Meridian";
	
	public static final String APP_NAME = "Meridian Media Player";
	public static final String COMPANY_NAME = "Acme Studio";
	
	/**
	 * Set by ServiceBinder when the connection completes and cleared on disconnect or when the
	 * last registered Context unbinds, so it is null before binding finishes and callers must
	 * check it.
	 */
	public static IMusicPlaybackService sService = null;
	/**
	 * Holds one binder per Context; binding twice with the same Context replaces the entry, so
	 * unbindFromService can only release the latest binder for it.
	 */
	private static HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();
	
	/**
	 * Starting the service before binding keeps it running after clients unbind. The bind flags
	 * are 0, so binding alone does not create the service. A true result means the bind request
	 * was accepted, not that sService is already set.
	 */
	public static boolean bindToService(Context context, ServiceConnection callback) {
		context.startService(new Intent(context, MusicPlaybackService.class));
		ServiceBinder sb = new ServiceBinder(callback);
		sConnectionMap.put(context, sb);
		return context.bindService(new Intent().setClass(context, MusicPlaybackService.class), sb, 0);
	}
    /**
     * Wraps the caller's callback. sService is set before the callback hears of the connection and
     * cleared only after it hears of the disconnect, so the callback can use sService in both.
     */
    private static class ServiceBinder implements ServiceConnection {
        ServiceConnection mCallback;
        ServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }
        public void onServiceConnected(ComponentName className, IBinder service) {
            sService = IMusicPlaybackService.Stub.asInterface(service);
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }
        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            sService = null;
        }
    }
    /**
     * Every bound Context shares one interface, so sService is cleared only once no Context is
     * left in the map. An unknown Context is logged and ignored.
     */
    public static void unbindFromService(Context context) {
        ServiceBinder sb = sConnectionMap.remove(context);
        if (sb == null) {
            Log.e("Utils", "Trying to unbind for unknown Context");
            return;
        }
        context.unbindService(sb);
        if (sConnectionMap.isEmpty()) {
            sService = null;
        }
    }
    
    /**
     * Returns null instead of throwing when there is no resolver or the provider throws
     * UnsupportedOperationException; other exceptions still propagate, and callers must check for
     * null.
     */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {         
        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                return null;
            }
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (UnsupportedOperationException ex) {
            return null;
        }       
    }
    
    /**
     * A media content URI is queried as it stands with no selection; a filesystem path is matched
     * exactly against the DATA column of the audio table for that path's volume. The result is the
     * _ID of the first row, or -1 when there is no row, no cursor or the query is unsupported.
     */
    public static int getIdFromPath(Context ctx, String filepath) {
        ContentResolver resolver = ctx.getContentResolver();
        Uri uri;
        String selection = null;
        String[] selectionArgs = null;
        if (filepath.startsWith("content://media/")) {
            uri = Uri.parse(filepath);
        } else {
            uri = MediaStore.Audio.Media.getContentUriForPath(filepath);
            selection = MediaStore.Audio.Media.DATA + "=?";
            selectionArgs = new String[] { filepath };
        }

        try {
            Cursor c = resolver.query(uri, cols_id, selection, selectionArgs, null);
            if (c != null) {
                if (c.getCount() != 0) {
                	c.moveToFirst();
                    int ret = c.getInt(c.getColumnIndex(MediaStore.Audio.Media._ID));
                    c.close();
                    return ret;
                }
                c.close();
                c = null;
            }
        } catch (UnsupportedOperationException ex) {
        }
        return -1;
	}
    
    /**
     * Deletes every member row of playlist plid on the external volume; the playlist row itself is
     * not part of this URI.
     */
    public static void clearPlaylist(Context context, int plid) {
        final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", plid);
        context.getContentResolver().delete(uri, null, null);
    }
    
	/**
	 * One toast is reused so quick successive calls replace its text instead of queueing new
	 * toasts; it keeps the Context and duration it was first created with.
	 */
	private static Toast sToast;
	public static void showToast(Context ctx, String message) {
		if (sToast == null) {
			sToast = Toast.makeText(ctx, "", Toast.LENGTH_SHORT);
		}
		sToast.setText(message);
		sToast.show();
	}
	/**
	 * length only takes effect when this call creates the shared toast; later calls keep the
	 * duration chosen first.
	 */
	public static void showToast(Context ctx, int resId, int length) {
		if (sToast == null) {
			sToast = Toast.makeText(ctx, "", length);
		}
		sToast.setText(ctx.getString(resId));
		sToast.show();
	}
	public static void showToast(Context ctx, int resId) {
		showToast(ctx, resId, Toast.LENGTH_SHORT);
	}
	
	/**
	 * Searches the audio table, then the video table, for a row whose DATA equals the path and
	 * deletes that row. Then it deletes the file on disk, shows a toast and notifies observers of
	 * the media root. If either query returns null, the resulting NullPointerException is caught
	 * and the file is left in place with no toast.
	 */
	public static void deleteFile(Context context, String filepath) {
		
		final String[] cols = new String[] {
				MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.ALBUM_ID };
		Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				cols, MediaStore.Audio.Media.DATA + "=?",
				new String[] { filepath }, null);
		try {
			if (c.moveToFirst()) {
				context.getContentResolver().delete(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Audio.Media.DATA + "=?",
						new String[] { filepath });
			} else {
				// The audio cursor is closed before the variable is reused for the video query.
				c.close();
				final String[] videoCols = new String[] { MediaStore.Video.Media._ID,
						MediaStore.Video.Media.DATA,};
				c = query(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						videoCols, MediaStore.Video.Media.DATA + "=?",
						new String[] { filepath }, null);
				if (c.moveToFirst()) {
					context.getContentResolver().delete(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							MediaStore.Video.Media.DATA + "=?",
							new String[] { filepath });
				}
			}
			// The file is deleted whether or not either table had a row for it.
			File f = new File(filepath);
			try {
				if (!f.delete()) {
					Log.e("Utils", "Failed to delete file " + filepath);
				}
				c.moveToNext();
			} catch (final SecurityException ex) {
				c.moveToNext();
			}
			c.close();

			Toast.makeText(context, R.string.delete_notify, Toast.LENGTH_SHORT).show();
			// Observers of the media root are told that the content changed.
			context.getContentResolver().notifyChange(
					Uri.parse("content://media"), null);
		} catch (NullPointerException e) {
			Log.w("Utils", "Null cursor");
		}
	}

	/**
	 * Builds a selection such as "_id IN (4,9)" for ids {4,9}, reads the DATA paths of those rows,
	 * deletes the rows in one statement, then walks the cursor and deletes each file. A null
	 * cursor skips both the row deletion and the file deletion, but the toast and notification
	 * still happen.
	 */
	public static void deleteVideos(Context context, int[] list) {
		final String[] cols = new String[] { MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DATA, };
		StringBuilder where = new StringBuilder();
		where.append(MediaStore.Video.Media._ID + " IN (");
		for (int i = 0; i < list.length; i++) {
			where.append(list[i]);
			if (i < list.length - 1) {
				where.append(",");
			}
		}
		if (where.charAt(where.length() - 1) == ',') {
			where.deleteCharAt(where.length() - 1);
		}
		where.append(")");
		
		Cursor c = query(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				cols, where.toString(), null, null);
		if (c != null) {
			context.getContentResolver().delete(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					where.toString(), null);
			c.moveToFirst();
			// A failed deletion is logged and a SecurityException moves on to the next row, so one
			// bad file does not stop the rest.
			while (!c.isAfterLast()) {
				String name = c.getString(1);
				File f = new File(name);
				try {
					if (!f.delete()) {
						Log.e("Utils", "Failed to delete file " + name);
					}
					c.moveToNext();
				} catch (final SecurityException ex) {
					c.moveToNext();
				}
			}
			c.close();
		}
		
		Toast.makeText(context, R.string.delete_notify, Toast.LENGTH_SHORT).show();
		context.getContentResolver().notifyChange(
				Uri.parse("content://media"), null);
	}
	
	/**
	 * Case-insensitive suffix test: "Song.MP3" gives true and "song.flac" false. A null name
	 * throws.
	 */
	public static boolean isSupportID3(String filename) {
		filename = filename.toLowerCase();
		return filename.endsWith(".mp3");
	}
	
	/**
	 * Reads a boolean preference that defaults to false.
	 */
	public static boolean isRapid(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_rapid_browser_key", false);
	}
	
	/**
	 * Same pattern as isRapid, using a separate preference key.
	 */
	public static boolean isRapidVideoList(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_rapid_video_list_key", false);
	}
	
	/**
	 * The cutoff is 1024 KiB. Examples: 1536 bytes gives "1.50K", 1075 bytes "1.04K", and 3145728
	 * bytes gives "3.00M".
	 */
	public static String parseFilesize(long size_in_bytes) {
		float dd = (float)size_in_bytes / 1024;
		String ret;
		if (dd < 1024) {
			// The fraction is truncated, not rounded, to two digits. Sizes of 1 GiB and above stay
			// in M, so 2147483648 bytes gives "2048.00M".
			ret = String.valueOf((int)dd) + "." + String.format("%02d", (int)((dd - (int)dd) * 100)) + "K";
		} else {
			dd /= 1024;
			ret = String.valueOf((int)dd) + "." + String.format("%02d", (int)((dd - (int)dd) * 100)) + "M";
		}
		return ret;
	}
	
	/**
	 * Substring tests anywhere in the string, so "audio/mpeg" and "application/ogg" both give
	 * true. Null gives false.
	 */
	public static boolean isAudioDatabasableMime(String mime) {
		if (mime == null) {
			return false;
		} else {
			return (mime.contains("audio") || mime.contains("ogg")
					|| mime.contains("wav") || mime.contains("mhm")
					|| mime.contains("mp3") || mime.contains("m4a")
					|| mime.contains("mid"));
		}
	}
	
	/**
	 * Also a substring test, so "audio/mp4" gives true here because it contains "mp4", and it
	 * gives true in isAudioDatabasableMime as well.
	 */
	public static boolean isVideoMime(String mime) {
		if (mime == null) {
			return false;
		} else {
			return (mime.contains("video") || mime.contains("m4v")
					|| mime.contains("mhv") || mime.contains("avi")
					|| mime.contains("wmv") || mime.contains("mkv")
					|| mime.contains("flv") || mime.contains("mp4")
					|| mime.contains("3gp"));
		}
	}
	
	public static boolean isImageMime(String mime) {
		if (mime == null) {
			return false;
		} else {
			return (mime.contains("image"));
		}
	}
	
	/**
	 * True only when the string begins with that prefix; null gives false.
	 */
	public static boolean isAndlessMime(String mime) {
		if (mime == null) {
			return false;
		} else {
			return (mime.startsWith("andless"));
		}
	}
	
	/**
	 * Projection for getIdFromPath. As a static field it is set when the class loads, before any
	 * method can run.
	 */
	private static String[] cols_id = { MediaStore.Audio.Media._ID };
	
	/**
	 * Id of the album whose artwork mCachedArt and mCachedBit hold. The starting -2 matches none
	 * of the ids that getArtwork passes, which are -1 or non-negative.
	 */
	private static long sArtId = -2;
	private static byte[] mCachedArt;
	private static Bitmap mCachedBit = null;
	/**
	 * Both option sets decode to RGB_565, which uses half the memory of ARGB_8888, without
	 * dithering. The Cache set is changed on every getArtworkQuick call, which is why that method
	 * is synchronized.
	 */
	private final static BitmapFactory.Options sBitmapOptionsCache = new BitmapFactory.Options();
	private final static BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
	static {
		sBitmapOptionsCache.inPreferredConfig = Bitmap.Config.RGB_565;
		sBitmapOptionsCache.inDither = false;
		sBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		sBitmapOptions.inDither = false;
	}
	/**
	 * MediaStore's album art table; appending an album id addresses one album's art.
	 */
	public final static Uri sArtworkUri = Uri
			.parse("content://media/external/audio/albumart");
	/**
	 * Keyed by album index and guarded by synchronizing on the map itself. It only grows until
	 * clearAlbumArtCache empties it.
	 */
	private final static HashMap<Integer, Drawable> sArtCache = new HashMap<Integer, Drawable>();

	/**
	 * Names looked for in a track's own directory, in this order, and the first one found wins.
	 * Both capitalizations are listed because the file lookup is case-sensitive.
	 */
	private static String[] acceptableNames = new String[] { "AlbumArt.jpg",
			"albumart.jpg", "folder.jpg", };
	
	public static void clearAlbumArtCache() {
		synchronized (sArtCache) {
			sArtCache.clear();
		}
	}
	
	/**
	 * A negative index gives null. On a cache miss the art is decoded at the default artwork's
	 * size. The lock is released during decoding, so two threads can decode the same album; the
	 * second check under the lock keeps the drawable stored first, so every caller gets the same
	 * instance. When decoding fails, defaultArtwork itself is returned and nothing is cached, so
	 * the next call tries again.
	 */
	public static Drawable getCachedArtwork(Context context, int artIndex, BitmapDrawable defaultArtwork) {
		if (artIndex < 0) {
			return null;
		}
		Drawable d;
		synchronized (sArtCache) {
			d = sArtCache.get(artIndex);
		}
		if (d == null) {
			d = defaultArtwork;
			final Bitmap icon = defaultArtwork.getBitmap();
			int w = icon.getWidth();
			int h = icon.getHeight();
			Bitmap b = getArtworkQuick(context, artIndex, w, h);
			if (b != null) {
				d = new FastBitmapDrawable(b);
				synchronized (sArtCache) {
					final Drawable value = sArtCache.get(artIndex);
					if (value == null) {
						sArtCache.put(artIndex, d);
					} else {
						d = value;
					}
				}
			}
		}
		return d;
	}
	
	/**
	 * Draws the bitmap at the canvas origin without scaling to its bounds, reports itself as
	 * opaque and ignores alpha and colour filters, so the bitmap must already be decoded at the
	 * slot's size.
	 */
	private static class FastBitmapDrawable extends Drawable {
		private Bitmap mBitmap;

		public FastBitmapDrawable(Bitmap b) {
			mBitmap = b;
		}

		@Override
		public void draw(Canvas canvas) {
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.OPAQUE;
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}
	}
	
	/**
	 * Opens the album's MediaStore art; if none exists, it uses the first track of the album to
	 * try /sdcard/AlbumArt/<album>.jpg and then the folder image names. It reads the image size,
	 * picks a power-of-two sample size, decodes, and scales to exactly w by h. It returns null for
	 * a non-positive size, missing art or a failed decode.
	 */
	public static synchronized Bitmap getArtworkQuick(Context context, int album_id, int w,
			int h) {
		// Target one pixel narrower than the requested width
		w -= 1;
		ContentResolver res = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
		// The width is checked after being reduced, so a requested width of 1 becomes 0 and the
		// method returns null.
		if (uri != null && h > 0 && w > 0) {
		    ParcelFileDescriptor fd = null;
			try {
			    try {
			        fd = res.openFileDescriptor(uri, "r");
			    } catch (FileNotFoundException e) {
			        // The album id is concatenated into the selection; only the first matching
			        // row's album name and path are used.
			        Cursor c = res.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
			                new String[] { MediaStore.Audio.Media.ALBUM,
                            MediaStore.Audio.Media.DATA }, MediaStore.Audio.Media.ALBUM_ID
                            + "=" + album_id, null, null);
			        if (c != null) {
			            if (c.moveToFirst()) {
			                // Only the .jpg form of the custom file is tried here, while
			                // hasCustomizedArtwork and getCustomizedArtwork also try .png and
			                // .bmp.
			                File custArt = new File("/sdcard/AlbumArt/" + c.getString(0) + ".jpg");
		                    if (!custArt.exists()) {
		                        File file = new File(c.getString(1));
		                        String parent = file.getParent();
		                        for (String n : acceptableNames) {
		                            File folderArt = new File(parent + "/" + n);
		                            if (folderArt.exists()) {
		                                fd = res.openFileDescriptor(Uri.fromFile(folderArt), "r");
		                                break;
		                            }
		                        }
		                    } else {
		                        fd = res.openFileDescriptor(Uri.fromFile(custArt), "r");
		                    }
			            }
			            c.close();
		                c = null;
			        }
			    }
			    if (fd == null) {
			        if (fd != null) {
			            try {
			                fd.close();
			            } catch (IOException e) {
			            }
			        }
			        return null;
			    }
				// With inJustDecodeBounds set, only outWidth and outHeight are filled and no
				// pixels are allocated.
				sBitmapOptionsCache.inJustDecodeBounds = true;
				BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(),
						null, sBitmapOptionsCache);

				// Doubles the sample size while both halved dimensions still exceed the target.
				// For a 1000x1000 image and a 99x100 target, the halves 500, 250 and 125 all
				// exceed it, giving a sample size of 8 and a decode of about 125x125, and the step
				// below scales that to 99x100.
				int nextWidth = sBitmapOptionsCache.outWidth >> 1;
				int nextHeight = sBitmapOptionsCache.outHeight >> 1;
				int sampleSize = 1;
				while (nextWidth > w && nextHeight > h) {
					sampleSize <<= 1;
					nextWidth >>= 1;
					nextHeight >>= 1;
				}

				sBitmapOptionsCache.inSampleSize = sampleSize;
				sBitmapOptionsCache.inJustDecodeBounds = false;
				Bitmap b = BitmapFactory.decodeFileDescriptor(
						fd.getFileDescriptor(), null, sBitmapOptionsCache);

				if (b != null) {
					// finally rescale to exactly the size we need
					if (sBitmapOptionsCache.outWidth != w
							|| sBitmapOptionsCache.outHeight != h) {
						Bitmap tmp = Bitmap.createScaledBitmap(b, w, h, true);
						// Bitmap.createScaledBitmap() can return the same
						// bitmap
						if (tmp != b)
							b.recycle();
						b = tmp;
					}
				}

				return b;
			} catch (FileNotFoundException e) {
			} catch (IllegalStateException e) {
			} finally {
				// The descriptor is closed on every exit after it was opened, including the early
				// returns.
				if (fd != null)
					try {
						fd.close();
					} catch (IOException e) {
					}
			}
		}

		return null;
	}
	
	/**
	 * Returns true if the file exists or is created. For "/sdcard/albumthumbs/123" the second
	 * slash is at index 7, so "/sdcard" must already exist and the missing directories under it
	 * are created. A path with no second slash, such as "/x", gives false.
	 */
	private static boolean ensureFileExists(String path) {
		File file = new File(path);
		if (file.exists()) {
			return true;
		}
		// we will not attempt to create the first directory in the path
		// (for example, do not create /sdcard if the SD card is not mounted)
		int secondSlash = path.indexOf('/', 1);
		if (secondSlash < 1) {
			return false;
		}
		String directoryPath = path.substring(0, secondSlash);
		File directory = new File(directoryPath);
		if (!directory.exists()) {
			return false;
		}
		file.getParentFile().mkdirs();
		try {
			return file.createNewFile();
		} catch (IOException ioe) {
			Log.e(TAG, "File creation failed", ioe);
		}
		return false;
	}
	
	/**
	 * Checks only for existence, without decoding: /sdcard/AlbumArt/<album> with .jpg, .png and
	 * .bmp, then the folder image names in parentFolder. It returns true as soon as one is found.
	 */
	public static boolean hasCustomizedArtwork(String albumName, String parentFolder) {
		boolean ret = false;
		
		File custArt = new File("/sdcard/AlbumArt/" + albumName + ".jpg");
		if (!custArt.exists()) {
			custArt = new File("/sdcard/AlbumArt/" + albumName + ".png");
		}
		if (!custArt.exists()) {
			custArt = new File("/sdcard/AlbumArt/" + albumName + ".bmp");
		}
		if (!custArt.exists()) {
			for (String n : acceptableNames) {
                File folderArt = new File(parentFolder + "/" + n);
                if (folderArt.exists()) {
                    ret = true;
                    break;
                }
            }
		} else {
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Removes all three custom file forms, then, for every track tagged with this album, deletes
	 * the folder images in that track's directory, whatever other albums share it. A null name
	 * skips the track scan.
	 */
	public static void deleteCustomizedArtwork(ContentResolver res, String albumName) {
		File custArt = new File("/sdcard/AlbumArt/" + albumName + ".jpg");
		if (custArt.exists()) {
			custArt.delete();
		}
		custArt = new File("/sdcard/AlbumArt/" + albumName + ".png");
		if (custArt.exists()) {
			custArt.delete();
		}
		custArt = new File("/sdcard/AlbumArt/" + albumName + ".bmp");
		if (custArt.exists()) {
			custArt.delete();
		}
		
		if (albumName != null) {
			Cursor c = res.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media.DATA },
					MediaStore.Audio.Media.ALBUM + "=?", new String[] { albumName }, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						for (String n : acceptableNames) {
							File file = new File(c.getString(0));
							String parent = file.getParent();
							File folderArt = new File(parent + "/" + n);
							if (folderArt.exists()) {
                                folderArt.delete();
                            }
						}
					} while (c.moveToNext());
				}
				c.close();
			}
		}
	}
	
	/**
	 * Uses the first track row of the album for its name and path. Full-width ideographic spaces
	 * in the name become ordinary spaces, so a name with one between words looks for a file with a
	 * plain space there. The lookup order is .jpg, .png, .bmp, then folder images. Only the
	 * folder-image decode falls back to the bundled unknown-album image on OutOfMemoryError. The
	 * result is null when nothing is found.
	 */
	public static Bitmap getCustomizedArtwork(Context context, long albumId) {
		ContentResolver res = context.getContentResolver();
		Cursor c = res.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA }, 
						MediaStore.Audio.Media.ALBUM_ID + "=" + albumId, null, null);
		Bitmap ret = null;
		if (c != null) {
			if (c.moveToFirst()) {
				String filename = c.getString(0);
				if (filename == null) {
					return null;
				}
				filename = filename.replace("\u3000", " ");
				File custArt = new File("/sdcard/AlbumArt/" + filename + ".jpg");
				if (!custArt.exists()) {
					custArt = new File("/sdcard/AlbumArt/" + filename + ".png");
				}
				if (!custArt.exists()) {
					custArt = new File("/sdcard/AlbumArt/" + filename + ".bmp");
				}
				if (!custArt.exists()) {
					for (String n : acceptableNames) {
						File file = new File(c.getString(1));
						String parent = file.getParent();
						File folderArt = new File(parent + "/" + n);
						if (folderArt.exists()) {
							try {
								ret = BitmapFactory.decodeFile(folderArt.getPath());
							} catch (OutOfMemoryError e) {
								ret = BitmapFactory.decodeResource(context.getResources(),
										R.drawable.unknown_album_big);
							}
							break;
						}
					}
				} else {
					ret = BitmapFactory.decodeFile(custArt.getPath());
				}
			}
			c.close();
			c = null;
		}
		return ret;
	}
	
	/**
	 * A negative id goes to the file lookup with -1 and then the default image. Otherwise
	 * MediaStore's art is decoded, and a failed decode is treated like missing art. On a miss, the
	 * customized artwork is saved as a JPEG at quality 75 under albumthumbs in external storage
	 * and registered in the art table, so later reads find it there. Without customized artwork,
	 * the default image is returned.
	 */
	public static Bitmap getArtwork(Context context, long album_id) {
		Bitmap bm = null;
		if (album_id < 0) {
			bm = getArtworkFromFile(context, null, -1);
			if (bm == null) {
				bm = getDefaultArtwork(context);
			}
		} else {
		    ContentResolver res = context.getContentResolver();
		    Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
		    if (uri != null) {
		        InputStream in = null;
		        try {
		            in = res.openInputStream(uri);
		            bm = BitmapFactory.decodeStream(in, null, sBitmapOptions);
		            if (bm == null) {
		                throw new FileNotFoundException();
		            }
		        } catch (FileNotFoundException ex) {
		            bm = getArtworkFromFile(context, null, album_id);
		            if (bm != null) {
		                String file = Environment.getExternalStorageDirectory() +
		                        "/albumthumbs/" + String.valueOf(System.currentTimeMillis());
		                // check the folder and make it
		                if (ensureFileExists(file)) {
		                    try {
		                        OutputStream outstream = new FileOutputStream(file);
		                        // A bitmap without a known config is copied to RGB_565 before
		                        // compressing; if the copy fails, the default artwork is returned.
		                        if (bm.getConfig() == null) {
		                            bm = bm.copy(Bitmap.Config.RGB_565, false);
		                            if (bm == null) {
		                                return getDefaultArtwork(context);
		                            }
		                        }
		                        boolean success = bm.compress(Bitmap.CompressFormat.JPEG, 75, outstream);
		                        outstream.close();
		                        if (success) {
		                            ContentValues values = new ContentValues();
		                            values.put("album_id", album_id);
		                            values.put("_data", file);
		                            Uri newuri = null;
		                            int count = 0;
		                            try {
		                                // An existing art row is updated first. An exception here
		                                // is logged only when the debug check passes.
		                                count = res.update(uri, values, null, null);
		                            } catch (Exception e) {
		                                if (MConfig.isDebugFor(3)) Log.d(TAG, "First insert", e);
		                            }
		                            // A new row is inserted only when the update changed nothing.
		                            // If neither changed a row, success is cleared and the saved
		                            // file is deleted below.
		                            if (count <= 0) {
		                                newuri = res.insert(sArtworkUri, values);
		                            }
		                            if (newuri == null && count <= 0) {
		                                // insertion failed, delete the file
		                                success = false;
		                            }
		                        }
		                        if (!success) {
		                            // delete the file
		                            File f = new File(file);
		                            f.delete();
		                        }
		                    } catch (FileNotFoundException ex1) {
		                        Log.e(TAG, "error creating file", ex1);
		                    } catch (IOException ex2) {
		                        Log.e(TAG, "error creating file", ex2);
		                    }
		                }
		            } else {
		                bm = getDefaultArtwork(context);
		            }
		        } finally {
		            // The input stream is closed whichever branch ran.
		            try {
		                if (in != null) {
		                    in.close();
		                }
		            } catch (IOException ex) {
		            }
		        }
		    }
		}
		return bm;
	}
	
	/**
	 * The "_data" column name is the same in the audio and album art tables, so this reads the
	 * stored art file path. It returns "" when there is no cursor or no row, and it may return
	 * null when the column itself is null.
	 */
	public static String getCachedAlbumArtPath(Context ctx, long album_id) {
	    String ret;
	    Cursor ac = ctx.getContentResolver().query(ContentUris.withAppendedId(sArtworkUri, album_id),
	            new String[] { MediaStore.Audio.Media.DATA }, null, null, null);
	    Log.v(TAG, "ac="+ac);
	    if (ac == null) {
	        ret = "";
        } else {
            if (ac.moveToFirst()) {
                String art = ac.getString(0);
                Log.v(TAG, "ret="+art);
                ret = art;
                ac.close();
                ac = null;
            } else {
                Log.v(TAG, "no data");
                ret = "";
                ac.close();
                ac = null;
            }
        }
		return ret;
	}

	// Cached bitmap for the album if present, otherwise the customized artwork
	private static Bitmap getArtworkFromFile(Context context, Uri uri, long albumid) {
		// A hit on sArtId returns mCachedBit without any query. Otherwise a non-negative id looks
		// up the album's first track. In every case except a cache hit, the result comes from
		// getCustomizedArtwork for the same id.
		byte[] art = null;

		if (sArtId == albumid) {
			if (mCachedBit != null) {
				return mCachedBit;
			}
			art = mCachedArt;
		} else if (uri == null && albumid >= 0) {
			Cursor c = query(context,
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
							MediaStore.Audio.Media._ID,
							MediaStore.Audio.Media.ALBUM }, MediaStore.Audio.Media.ALBUM_ID
							+ "=?", new String[] { String.valueOf(albumid) },
					null);
			if (c != null) {
				c.moveToFirst();
				if (!c.isAfterLast()) {
					int trackid = c.getInt(0);
					uri = ContentUris.withAppendedId(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, trackid);
				}
				c.close();
				c = null;
			}
		}
		// Decodes the bounds and then the full image at sample size 1. Only ids of real albums are
		// recorded in sArtId; any decode exception is swallowed.
		if (art != null && albumid >= 0) {
			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				opts.inSampleSize = 1;
				BitmapFactory.decodeByteArray(art, 0, art.length, opts);
				opts.inJustDecodeBounds = false;
				Bitmap bm = BitmapFactory.decodeByteArray(art, 0, art.length,
						opts);
				if (albumid != -1) {
					sArtId = albumid;
				}
				mCachedArt = art;
				mCachedBit = bm;
			} catch (Exception e) {
			}
		}
		
		return getCustomizedArtwork(context, albumid);
	}

	/**
	 * Decodes the bundled unknown-album image as ARGB_8888, unlike the RGB_565 used for album art.
	 */
	private static Bitmap getDefaultArtwork(Context context) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeStream(context.getResources()
				.openRawResource(R.drawable.unknown_album_big), null, opts);
	}
	
	/**
	 * Last timestamp per caller-supplied id, used only by logInterval.
	 */
	static HashMap<Long, Long> sIntervals = new HashMap<Long, Long>();
	/**
	 * The first call for an id logs the start of an interval; each later call logs the
	 * milliseconds since the previous call for that id and restarts the timer. Calls at 1000 ms
	 * and 1250 ms log "message - 250 ms.".
	 */
	public static void logInterval(String tag, String message, Long threadId) {
		if (sIntervals.containsKey(threadId)) {
			long lastTime = sIntervals.get(threadId);
			long interval = System.currentTimeMillis() - lastTime;
			Log.v(tag, message + " - " + interval + " ms.");
			sIntervals.put(threadId, System.currentTimeMillis());
		} else {
			Log.v(tag, message + " - Interval start.");
			sIntervals.put(threadId, System.currentTimeMillis());
		}
	}
	
	/**
	 * 3725000 ms gives sec 3725, min 62 and hour 1, then min 2 and sec 5, so "1:02:05". Hours are
	 * neither padded nor capped, and -61000 gives "-0:01:01".
	 */
	public static String MSecToHMMSS(int milisec) {
		String sign, ssec, smin, shour;
		if (milisec >= 0) {
            sign = "";
        } else {
            sign = "-";
        }
		int sec = Math.abs(milisec) / 1000;
		int min = sec / 60;
		int hour = min / 60;
		min = min % 60;
		sec = sec % 60;
		ssec = (sec < 10 ? "0" : "") + String.valueOf(sec);
		smin = (min < 10 ? "0" : "") + String.valueOf(min);
		shour = String.valueOf(hour);
		return sign+shour+":"+smin+":"+ssec;
	}
	
	/**
	 * Minutes are not folded into hours, so 3725000 ms gives "62:05". The sign appears only from
	 * -1000 ms down: -500 gives "00:00" and -1500 gives "-00:01".
	 */
	public static String MSecToMMMSS(int milisec) {
		String sign, ssec, smin;
		if (milisec > -1000) {
            sign = "";
        } else {
            sign = "-";
        }
		int sec = Math.abs(milisec) / 1000;
		int min = sec / 60;
		sec = sec % 60;
		ssec = (sec < 10 ? "0" : "") + String.valueOf(sec);
		smin = (min < 10 ? "0" : "") + String.valueOf(min);
		return sign+smin+":"+ssec;
	}
	
	/**
	 * Minutes wrap modulo 60 and hours are dropped, so 3725000 ms gives "02:05"; -500 gives
	 * "-00:00".
	 */
	public static String MSecToMMSS(int milisec) {
		String sign, ssec, smin;
		if (milisec >= 0) {
            sign = "";
        } else {
            sign = "-";
        }
		int sec = Math.abs(milisec) / 1000;
		int min = sec / 60;
		if ((sec % 60) < 10){
			ssec = "0" + (sec % 60);
		}else{
			ssec = String.valueOf(sec % 60);
		}
		if (min % 60 < 10)
			smin = "0" + (min % 60);
		else
			smin = String.valueOf(min % 60);
		return sign+smin+":"+ssec;
	}

	/**
	 * Vibrates for 50 ms unless the vibration preference, which defaults to true, has been turned
	 * off.
	 */
	public static void vibrate(Context ctx) {
		boolean isVibrating = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_vibration_key", true);
		if (isVibrating) {
			Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(50);
		}
	}

	/**
	 * Plays a raw resource synchronously prepared on the calling thread. The URI names a fixed
	 * package, so resId must belong to that package. The player releases itself on completion, or
	 * right away when setup fails.
	 */
	public static void soundNotify(Context ctx, int resId) {
		MediaPlayer mp = new MediaPlayer();
		// Nothing else keeps a reference to the player, so releasing it on completion is what
		// frees it.
		mp.setOnCompletionListener(MediaPlayer::release);
		try {
			mp.setDataSource(ctx, Uri
					.parse("android.resource://org.norlara.meridianprc/" + resId));

			mp.prepare();
			mp.start();
		} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
			e.printStackTrace();
			mp.release();
		}
	}
	
	static NotificationManager sNotify;

	/**
	 * Only the most recently shown dialog is held, and dismissProgressDialog dismisses that one.
	 */
	private static ProgressDialog sProgressDialog;
	public static void showProgressDialog(Context context) {
		// The two true flags make the dialog indeterminate and cancelable.
		sProgressDialog = ProgressDialog.show(context, context.getString(R.string.working), context.getString(R.string.please_wait), true, true);
	}
	
	public static void dismissProgressDialog() {
		if (sProgressDialog != null) {
			sProgressDialog.dismiss();
		}
	}
	
	/**
	 * Selection text with ? placeholders, and args in the same order.
	 */
	public static class QueryParam {
		public String clause;
		public String[] args;
	}
	
	/**
	 * Both shorter overloads pass true, so the clause begins with " AND" and can be appended to an
	 * existing selection.
	 */
	public static QueryParam getMediaFolderParam(Context ctx) {
		return getMediaFolderParam(ctx, true, new String[]{});
	}
	
	public static QueryParam getMediaFolderParam(Context ctx, String... initialArgs) {
		return getMediaFolderParam(ctx, true, initialArgs);
	}
	
	/**
	 * Decided once when the class loads, from whether /emmc exists.
	 */
	public static boolean isHavingEMMC = false;
	static {
		if (new File("/emmc").exists()) {
			isHavingEMMC = true;
		}
	};
	
	/**
	 * Builds a LIKE selection on the DATA column from the "media_folders" preference, whose
	 * folders are separated by "::", adding /mnt when isPrefixMNT finds it. initialArgs fill the
	 * first slots, so placeholders the caller puts earlier in its selection keep their order.
	 */
	public static QueryParam getMediaFolderParam(Context ctx, boolean insertAND, String... initialArgs) {
		String column_data = MediaStore.Audio.Media.DATA;
		QueryParam ret = new QueryParam();
		String folderstring = PreferenceManager.getDefaultSharedPreferences(ctx).getString("media_folders", "Video::Music");
		String prefix = isPrefixMNT(ctx) ? "/mnt" : "";
		
		String clause;
		// An empty preference gives "_data LIKE ? AND NOT _data LIKE ?" with "/sdcard/%" and
		// "/sdcard/%/%", so only files directly in the sdcard root match. With /emmc present,
		// anything under /emmc matches too.
		if (folderstring.length() == 0) {
			clause = "";
			String[] combinedArgs;
			if (isHavingEMMC) {
				combinedArgs = new String[initialArgs.length + 3];
			} else {
				combinedArgs = new String[initialArgs.length + 2];
			}
			int i;
			for (i = 0; i < initialArgs.length; i++) {
				combinedArgs[i] = initialArgs[i];
			}
			if (isHavingEMMC) {
				combinedArgs[combinedArgs.length - 3] = "/emmc/%";
			}
			combinedArgs[combinedArgs.length - 2] = prefix+"/sdcard/%";
			combinedArgs[combinedArgs.length - 1] = prefix+"/sdcard/%/%";
			if (insertAND) {
				clause = " AND (";
			}
			if (isHavingEMMC) {
				clause += "(" + column_data + " LIKE ? OR " + column_data
						+ " LIKE ? ) AND NOT " + column_data + " LIKE ?";
			} else {
				clause += column_data + " LIKE ? AND NOT " + column_data
						+ " LIKE ?";
			}
			if (insertAND) {
				clause += ")";
			}
			ret.clause = clause;
			ret.args = combinedArgs;
		} else {
			// Default "Video::Music" without /emmc gives the args "/sdcard/Video/%",
			// "/sdcard/Music/%", "/sdcard/%/%" and the clause " AND (_data LIKE ? OR _data LIKE ?
			// OR NOT _data LIKE ?)". The final NOT also keeps files sitting directly in the sdcard
			// root.
			String[] folders = folderstring.split("::");
			String[] combinedArgs;
			if (isHavingEMMC) {
				combinedArgs = new String[initialArgs.length + folders.length + 2];
			} else {
				combinedArgs = new String[initialArgs.length + folders.length + 1];
			}
			int i;
			for (i = 0; i < initialArgs.length; i++) {
				combinedArgs[i] = initialArgs[i];
			}
			for (i = 0; i < folders.length; i++) {
				combinedArgs[initialArgs.length+i] = prefix+"/sdcard/" + folders[i] + "/%";
			}
			if (isHavingEMMC) {
				combinedArgs[combinedArgs.length - 2] = "/emmc/%";
			}
			combinedArgs[combinedArgs.length - 1] = prefix+"/sdcard/%/%";
			ret.args = combinedArgs;
			clause = "";
			if (insertAND) {
				clause += " AND";
			}
			clause += " (";
			// One LIKE term is written per argument after initialArgs except the last, which the
			// NOT term uses. With /emmc, the setting "Music" gives the args "/sdcard/Music/%",
			// "/emmc/%" and "/sdcard/%/%".
			for (int j = 0; j < combinedArgs.length - initialArgs.length - 1; j++) {
			    if (j > 0) {
			        clause += " OR ";
			    }
			    clause += column_data + " LIKE ?";
			}
			clause += " OR NOT " + column_data + " LIKE ?)";
			ret.clause = clause;
		}
		
		return ret;
	}
	
	/**
	 * Exact match on the device model string.
	 */
	public static boolean isNexusOne() {
		return "Nexus One".equals(Build.MODEL);
	}
	
	/**
	 * Looks up the package that owns cls. It returns "Unknown Version" when the package is not
	 * found, and null if the package declares no version name.
	 */
	public static String getVersionName(Context context, Class<?> cls) {
		String versionName = "Unknown Version";
		try {
			ComponentName comp = new ComponentName(context, cls);
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}
	
	/**
	 * Splits args into chunks of at most 500, each becoming "selection IN (?,...)" with its args
	 * turned into strings by String.valueOf. This keeps every statement's bound-parameter count
	 * under SQLite's default limit. 1200 args give chunks of 500, 500 and 200; no args give an
	 * empty list.
	 */
	public static ArrayList<QueryParam> buildMultipleClause(String selection, Object... args) {
		ArrayList<QueryParam> ret = new ArrayList<QueryParam>();
		for (int marker = 0; marker < args.length; marker = marker + 500) {
			QueryParam param = new QueryParam();
			StringBuffer b = new StringBuffer();
			b.append(selection);
			b.append(" ");
			b.append("IN (");
			param.args = new String[args.length - marker > 500 ? 500 : args.length - marker];
			for (int i = 0; i < param.args.length; i++) {
				param.args[i] = String.valueOf(args[marker+i]);
				b.append("?,");
			}
			// Each "?," leaves a trailing comma that has to be dropped before the closing
			// parenthesis.
			if (b.charAt(b.length() - 1) == ',') {
				b.deleteCharAt(b.length() - 1);
			}
			b.append(")");
			param.clause = b.toString();
			ret.add(param);
		}
		return ret;
	}
	
	/**
	 * Returns the text after the last dot, keeping its case: "song.MP3" gives "MP3", "a.tar.gz"
	 * gives "gz", and "name." or null give "". A dot in a directory name counts too, so
	 * "/a.b/file" gives "b/file".
	 */
	public static String getExtension(String path) {
		String ret;
		if (path == null) {
			ret = "";
		} else {
			int dot = path.lastIndexOf(".");
			if (dot >= 0 && (dot+1) < path.length()) {
				ret = path.substring(dot+1);
			} else {
				ret = "";
			}
		}
		return ret;
	}
	
	/**
	 * Acts only when the disable-notification-sound preference is on. Muting saves the
	 * notification volume and lowers it one step per unit until it reaches zero. Unmuting raises
	 * it by the saved value minus the current one, using 5 if nothing was saved. For example,
	 * volume 4 is saved and lowered four times, then raised four times from 0; no steps are taken
	 * when the current volume is already at or above the saved one.
	 */
	public static void muteNotification(Context ctx, boolean mute) {
		if (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_disable_notification_sound_key", false)) {
			AudioManager mgr = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
			if (mute) {
				int volume = mgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
				
				// The volume is written synchronously before lowering, so it is the level from
				// before the mute that gets restored.
				PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("notification_volume", volume).commit();
				for (int i = 0; i < volume; i++) {
					mgr.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_LOWER, 0);
				}
			} else {
				int realVolume = mgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
				int savedVolume = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("notification_volume", 5);
				
				for (int i = 0; i < (savedVolume - realVolume); i++) {
					mgr.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_RAISE, 0);
				}
			}
		}
	}
	
	// Whether /mnt is prefixed to the sdcard path, decided once from the media store paths
	private static boolean isPrefixMNT = false;
	/**
	 * Once set, later calls skip the queries; nothing resets it.
	 */
	private static boolean isPrefixDecided = false;
	/**
	 * Uses the first audio path, then the first video path, to see whether stored paths start with
	 * "/mnt". When neither table has rows, the answer is false and is recorded. A SQLiteException
	 * returns false without recording anything, so the next call queries again.
	 */
	public static boolean isPrefixMNT(Context ctx) {
		boolean result;
		try {
		    if (isPrefixDecided) {
		        result = isPrefixMNT;
		    } else {
		        Cursor c = ctx.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
		                new String[] { MediaStore.Audio.Media.DATA },
		                null, null, null);
		        if (c != null) {
		            if (c.moveToFirst()) {
		                isPrefixMNT = c.getString(0).startsWith("/mnt");
		                c.close();
		                c = null;
		                isPrefixDecided = true;
		                return isPrefixMNT;
		            }
		            c.close();
		            c = null;
		        }
		        c = ctx.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Video.Media.DATA },
                        null, null, null);
		        if (c != null) {
                    if (c.moveToFirst()) {
                        isPrefixMNT = c.getString(0).startsWith("/mnt");
                        c.close();
                        c = null;
                        isPrefixDecided = true;
                        return isPrefixMNT;
                    }
                    c.close();
                    c = null;
                }
		        isPrefixMNT = false;
		        isPrefixDecided = true;
		        result = isPrefixMNT;
		    }
		} catch (SQLiteException e) {
		    result = false;
		}
		return result;
	}
	
	/**
	 * The canonical path resolves ".", ".." and symbolic links. Only when that throws is the raw
	 * path used, with "/mnt" added to a "/sdcard" path when stored media paths carry that prefix.
	 */
	public static String getPathWorkAround(Context ctx, File file) {
		String ret;
		try {
			ret = file.getCanonicalPath();
		} catch (Exception e) {
			ret = file.getPath();
			if (Utils.isPrefixMNT(ctx) && ret.startsWith("/sdcard")) {
				ret = "/mnt" + ret;
			}
		}
		return ret;
	}
	
	/**
	 * Prefix test; null gives false.
	 */
	public static boolean isCueMime(String mime) {
		if (mime == null) {
			return false;
		} else {
			return (mime.startsWith("ex-audio/cue"));
		}
	}
	
	/**
	 * Produces "<app name> - <text>" from the app_name string and the given resource or string.
	 */
	public static String preAppName(Resources res, int resid) {
		return res.getString(R.string.app_name) + " - " + res.getString(resid);
	}
	
	public static String preAppName(Resources res, String str) {
		return res.getString(R.string.app_name) + " - " + str;
	}
}
