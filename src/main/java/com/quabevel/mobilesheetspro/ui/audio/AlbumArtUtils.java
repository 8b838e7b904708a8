/*
 * Looks up a song's MediaStore album id and loads album art bitmaps, keeping the results in static
 * fields shared by every caller. getAlbumId resolves a file path to an album id and also fills
 * artistName and mediaId. getAlbumArt then opens the media provider's album art stream for that
 * id. When the id is negative or the stream fails, it falls back to loadAlbumArt's single-entry
 * cache and finally to the bundled unknown-art bitmap, which is decoded once and reused.
 */
package com.quabevel.mobilesheetspro.ui.audio;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.quabevel.mobilesheetspro.common.DrawableIds;
import com.quabevel.mobilesheetspro.export.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AlbumArtUtils
{
	/**
	 * Album id of the bitmap held in cachedBitmap; starting at -2 keeps it from matching any id
	 * before the first store, and loadAlbumArt never stores -1 here.
	 */
	private static int cachedAlbumId = -2;
	private static Bitmap cachedBitmap;

	private final static BitmapFactory.Options rgbOptions = new BitmapFactory.Options();
	private final static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	static {
		// Use 16-bit color without dithering
		rgbOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		rgbOptions.inDither = false;

		decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		decodeOptions.inDither = false;
	}


	/**
	 * Base content Uri for album art; getAlbumArt appends the album id to it to form the per-album
	 * Uri.
	 */
	private static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
    /**
     * Set by each getAlbumId call to the matched row's artist, with the provider's "<unknown>"
     * placeholder turned into an empty string; it is empty when no row is found.
     */
    public static String artistName = "";
    /**
     * MediaStore _ID of the row the last getAlbumId call matched, or -1 when that lookup failed.
     */
    public static int mediaId = -1;

    /**
     * String form of the external audio content Uri; loadAlbumArt uses it as a prefix to tell
     * content Uri strings from plain file paths.
     */
    private static final String mediaContentUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();

    /**
     * Returns the album id for a file path, or -1 when no media row matches or the lookup throws.
     * It first queries the file Uri directly and, if that gives no row, queries the external audio
     * table for a row whose DATA column equals the canonical path.
     */
    public static int getAlbumId(Context context, String fileName) {
        ContentResolver res = context.getContentResolver();

        Cursor c = res.query(Uri.fromFile(new File(fileName)), new String[] {
                android.provider.MediaStore.Audio.AudioColumns.ALBUM_ID,
                android.provider.MediaStore.Audio.AudioColumns.ARTIST,
                android.provider.BaseColumns._ID },
                null, null, null);

        try {
            int albumId = -1;
            // A null cursor or an empty result from the file Uri query triggers the DATA-column
            // fallback; the first cursor is closed before c is reassigned.
            if (c == null || !c.moveToFirst()) {
                if (c != null)
                    c.close();

                String canonicalPath = FileUtils.getCanonicalPathSafe(new File(fileName));
                c = context.getContentResolver()
                        .query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                new String[]{android.provider.MediaStore.Audio.AudioColumns.ALBUM_ID, android.provider.MediaStore.Audio.AudioColumns.ARTIST,
                                        android.provider.MediaStore.Audio.AudioColumns._ID, }, android.provider.MediaStore.Audio.AudioColumns.DATA + "=?",
                                new String[]{canonicalPath},
                                null);

                // Neither query matched, so the shared artist and media id are cleared and no
                // longer describe the previous file.
                if (c == null || !c.moveToFirst()) {
                    if (c != null)
                        c.close();
                    artistName = "";
                    mediaId = -1;
                    return albumId;
                }
            }

            int columnidx = c.getColumnIndexOrThrow(android.provider.MediaStore.Audio.AudioColumns.ALBUM_ID);
            int artistIdx = c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST);
            albumId = c.getInt(columnidx);
            artistName = c.getString(artistIdx);
            if (artistName.equalsIgnoreCase("<unknown>"))
                artistName = "";

            mediaId = c.getInt(c.getColumnIndex(android.provider.BaseColumns._ID));

            c.close();
            return albumId;
        } catch (Exception e) {
            artistName = "";
            mediaId = -1;
            if (c != null)
                c.close();
            return -1;
        }
    }


    static Bitmap unknownArt = null;

	// Load the album art from the album
	public static Bitmap getAlbumArt(Context context, int albumAlbumId, int maxEdge) {
        int id = albumAlbumId;
        // A negative id has no album art Uri, so only the cached bitmap or the unknown art can be
        // returned.
        if (id < 0)
        {
			// Try the cached album art
			Bitmap retVal = loadAlbumArt(context, null, -1, maxEdge);
			if (retVal != null)
				return retVal;

            return getUnknownAlbumArt(context);
        }

		ContentResolver res = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(albumArtUri, id);
		if (uri != null) {
			InputStream in = null;
			try {
				in = res.openInputStream(uri);
				return BitmapFactory.decodeStream(in, null, decodeOptions);
			} catch (Exception e) {
				// Failed to load album art from the album, fall back to the cached or unknown art
				Bitmap retVal = loadAlbumArt(context, null, albumAlbumId, maxEdge);
                if (retVal == null)
                    retVal = getUnknownAlbumArt(context);
                return retVal;
            } finally {
				// Closing runs on both the success and the fallback path after the return value is
				// computed; close errors are ignored.
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException ex) {
				}
			}
		}
		return null;
	}

	/**
	 * Returns the cached bitmap when aid matches the single-entry cache; otherwise it reads an
	 * AlbumArt.jpg beside the song. A media content Uri string is first resolved to its DATA path.
	 * With song null no file is read, so the result is either a cache hit or null.
	 */
	private static Bitmap loadAlbumArt(Context context, String song, int aid, int maxEdge) {
		if (cachedAlbumId == aid && cachedBitmap != null)
			return cachedBitmap;

		final String debugPathMarker = "AlbumArt.jpg";
		FileInputStream in = null;

		byte[] imageBytes = null;
		if (song != null) {
			if (song.startsWith(mediaContentUri)) {
				String[] MEDIA_FILE_DATA = new String[] {MediaStore.MediaColumns.DATA};
				Cursor c = context.getContentResolver().query(Uri.parse(song), MEDIA_FILE_DATA, null, null, null);
				if (c != null) {
					c.moveToFirst();
					if (!c.isAfterLast()) {
						song = c.getString(0);
					}

					c.close();
				}
			}
			// For /music/a/song.mp3, i is 8 and the file checked is /music/a/AlbumArt.jpg; i > 0
			// skips paths with no directory part or only a leading slash.
			int i = song.lastIndexOf('/');
			if (i > 0) {
				// check if there is a album art file in this directory
				String album_path = song.substring(0, i+1) + debugPathMarker;
				File myFile = new File(album_path);
				if (myFile.exists()) {
					imageBytes = new byte[(int) myFile.length()];
					try {
						// Read in the data for the file
						in = new FileInputStream(myFile);
						in.read(imageBytes);
					} catch (IOException e) {
						imageBytes = null;
					} finally {
						try {
							if (in != null)
								in.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}

		// Decode the album art file
		Bitmap retVal = null;
		if (imageBytes != null) {
			// Decoding exceptions are swallowed, so the method then returns null.
			try {
				// Just get the dimensions
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				opt.inSampleSize = 1;
				BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, opt);

				// Scale down the image if it's too big
				int height = 320;
				int width = 320;
				// Halving until both sides fit within 320: a 1000x800 image gives 500x400 at
				// inSampleSize 2, then 250x200 at 4, so the decoder keeps every fourth pixel in
				// each direction.
				while (opt.outHeight > height || opt.outWidth > width) {
					opt.outHeight /= 2;
					opt.outWidth /= 2;
					opt.inSampleSize *= 2;
				}

				// Decode it into an image
				opt.inJustDecodeBounds = false;
				retVal = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, opt);

				// Cache it!
				if (aid != -1)
					cachedAlbumId = aid;
				cachedBitmap = retVal;

			} catch (Exception ex) {
			}
		}

		return retVal;
	}

    /**
     * Decodes the bundled unknown-art drawable once as ARGB_8888 and hands the same bitmap to
     * every later caller; a decode that returns null is retried on the next call.
     */
    public static Bitmap getUnknownAlbumArt(Context mContext)
    {
        if (unknownArt == null){
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            unknownArt = BitmapFactory.decodeResource(mContext.getResources(),
                    DrawableIds.albumart_mp_unknown, opt);
        }

        return unknownArt;
    }

}
