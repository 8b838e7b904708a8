/*
 * Copies the data behind a content URI into a file in the app's cache directory on a background
 * thread and passes that file's path to a callback. onPreExecute shows a cancelable progress
 * dialog. doInBackground reads the provider's display name and size, picks the cache path and
 * copies the stream. onPostExecute dismisses the dialog. Cancelling only sets a flag that keeps
 * the callback from running; the copy itself continues. Any exception during lookup or copy yields
 * a null path.
 */
package com.quabevel.mobilesheetspro.export;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.quabevel.mobilesheetspro.common.BackgroundTask;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.Entry;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.io.FileOutputStream;
import java.io.InputStream;

final class ContentUriCopyTask extends BackgroundTask<Void, Void, String> {
	final Context context;
	final Uri uri;
	final FileUtils.PathCallback callback;
	ProgressDialog progressDialog;
	boolean cancelled = false;

	ContentUriCopyTask(Context context, Uri uri, FileUtils.PathCallback callback) {
		this.context = context;
		this.uri = uri;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(context, context.getString(StringResourceIds.copying_file_title),
				context.getString(StringResourceIds.copying_file_msg), true, true,
				dialog -> cancelled = true);
	}

	@Override
	protected String doInBackground(Void... voids) {
		String fileName = null;
		try {
			String[] projection = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
			Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
			long size = 0;
			if (cursor != null) {
				try {
				final int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				final int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
				if (nameIndex != -1) {
					cursor.moveToFirst();
					// Only the part after the last slash is kept, so "scores/a.pdf" becomes
					// "a.pdf" and the file is created directly in the cache directory.
					fileName = lastPathSegment(cursor.getString(nameIndex));
					size = cursor.getLong(sizeIndex);

					// A name that getFileType doesn't recognize, other than msf or mss, gets an
					// extension from the provider's MIME type, e.g. "song" with application/pdf
					// becomes "song.pdf".
					if (fileName != null && Entry.getFileType(fileName) == -1) {
						// Unrecognized file type, so
						final String ext = FileUtils.getFileExtension(fileName);
						if (!ext.equals("msf") && !ext.equals("mss")) {
							// try to get the extension from the MIME type of the URI
							String mimeType = context.getContentResolver().getType(uri);
							final String mimeExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
							if (mimeExt != null) {
								fileName += "." + mimeExt;
							}
						}
					}
				}
				} finally {
					cursor.close();
				}
			}
			String path = FileUtils.getCacheDirPath(context) + "/";
			// An empty or missing name, including "." or ".." reduced to "" by lastPathSegment,
			// falls back to tempFile.
			path += fileName == null || fileName.length() <= 0 ? "tempFile" : fileName;
			final InputStream input = context.getContentResolver().openInputStream(uri);
			final FileOutputStream output = new FileOutputStream(path);
			// Size stays 0 when there was no cursor or no name column, or the provider reported 0;
			// the copy then runs to the end of the stream.
			if (size == 0) {
				// Size unknown
				FileUtils.copyStream(input, output);
			} else {
				FileUtils.copyStream(input, size, output);
			}
			return path;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String lastPathSegment(String name) {
		if (name == null) {
			return null;
		}
		final String base = name.substring(name.lastIndexOf('/') + 1);
		return base.equals(".") || base.equals("..") ? "" : base;
	}

	@Override
	protected void onPostExecute(String path) {
		AppUtils.dismissSafely(progressDialog);
		progressDialog = null;
		if (!cancelled && callback != null) {
			callback.onPathReady(path);
		}
	}
}
