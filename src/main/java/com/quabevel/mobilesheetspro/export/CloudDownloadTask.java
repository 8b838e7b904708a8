/*
 * Downloads a list of Dropbox files into the app's cache directory in the background, showing a
 * progress dialog and returning the local paths through a callback. onPreExecute sets up Dropbox
 * authorization and the client, and sets the volatile ready flag, which
 * DropboxDownloadAuthListener may also set later. doInBackground waits on that flag, then calls
 * downloadFile for each file. downloadFile streams the file through copyFile, which feeds
 * publishProgress and so onProgressUpdate. Optionally, matching audio files are also fetched.
 * Paths are recorded under a lock so that cancelling the dialog can delete what was already saved.
 */
package com.quabevel.mobilesheetspro.export;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.SearchBuilder;
import com.dropbox.core.v2.files.SearchMatch;
import com.dropbox.core.v2.files.SearchMode;
import com.dropbox.core.v2.files.SearchResult;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import group.pals.android.lib.ui.filechooser.DropboxAuthenticator;
import group.pals.android.lib.ui.filechooser.remote.dropbox.DropboxFile;
import group.pals.android.lib.ui.filechooser.remote.ChooserFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CloudDownloadTask extends AsyncTask<ChooserFile, Integer, List<String>> {
	/**
	 * Held weakly so a running download does not keep a closed activity alive; each method that
	 * needs the activity first checks that it still resolves and gives up if it does not.
	 */
	final WeakReference<Activity> activityRef;
	/**
	 * When true, and the library setting for automatic audio association is on, each downloaded
	 * file is followed by a Dropbox search for audio files with the same base name.
	 */
	boolean syncToDropbox;
	DropboxAuthenticator chooser;
	
	public DropboxAuthenticator getChooser() {
		return chooser;
	}
	
	/**
	 * Runs the task with the list copied into an array in list order, and returns this task so the
	 * caller can keep a reference in the same expression.
	 */
	public CloudDownloadTask start(List<ChooserFile> files)
	{
		execute(toArray(files));
		return this;
	}
	
	public interface DownloadCallback
	{
		void onFinished(List<String> downloadedPaths);
		void onError(String error);
	}
	
	/**
	 * Lets the dialog's cancel listener in onPreExecute cancel this task.
	 */
	final CloudDownloadTask self;
	final DownloadCallback callback;
	/**
	 * Written by the worker thread and read by the dialog cancel listener on the UI thread, so
	 * both access it only while holding its own lock.
	 */
	final ArrayList<String> downloadedPaths = new ArrayList<>();
	/**
	 * Name of the file being transferred, read by onProgressUpdate to build the dialog message.
	 */
	String currentName = "";
	final String progressFormat;
	
	DbxClientV2 dropboxClient = null;
	
	ProgressDialog progressDialog = null;
	
	public CloudDownloadTask(Activity activity, DownloadCallback callback)
	{
		activityRef = new WeakReference<Activity>(activity);
		self = this;
		this.callback = callback;
		progressFormat = activity.getString(StringResourceIds.cloud_transfer_pct);
	}
	
	public CloudDownloadTask(Activity activity, DownloadCallback callback, boolean syncToDropbox)
	{
		this(activity, callback);
		this.syncToDropbox = syncToDropbox;
	}
	
	/**
	 * Set on the UI thread, by onPreExecute or by the auth listener, and read by the worker loop,
	 * hence volatile.
	 */
	volatile boolean ready = false;
	
	@Override
	protected List<String> doInBackground(ChooserFile... files) {
		// Polls every 50 ms until authorization completes or the task is cancelled, for example by
		// the auth-failed callback; interruption ends the task with a null result.
		while(!ready && !this.isCancelled())
		{
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return null;
			}
		}
		
		// Reached here without ready only when the task was cancelled, so null is returned and
		// onFinished is never called.
		if(!ready)
			return null;
		
		List<String> results = new ArrayList<>();
		for(ChooserFile f : files)
		{
			String path = downloadFile(f);
			// On cancellation the paths gathered so far are returned, and the file in progress is
			// not recorded.
			if(this.isCancelled())
			{
				return results;
			}
			
			// An empty path means the activity was gone or the download failed and was already
			// reported.
			if(path.length() > 0)
			{
				synchronized(this.downloadedPaths)
				{
					results.add(path);
					downloadedPaths.add(path);
				}
				
				if(syncToDropbox && LibrarySettings.associateAudioAutomatically)
				{

					try
					{
						// Tries each audio extension in turn; an exception in any search or
						// download is swallowed and skips all remaining extensions for this file.
						for(int i = 0; i < FileUtils.audioExtensions.length; i++) {
							String ext = FileUtils.audioExtensions[i];
							Metadata audioMatch = null;
							String name = FileUtils.getBaseName(f.getName(), false);
							name = name + ext;

							SearchBuilder audio = dropboxClient.files().searchBuilder(f.getParent(), name);
							audio.withStart(0L);
							audio.withMaxResults(100L);
							audio.withMode(SearchMode.FILENAME);
							SearchResult audioResult = audio.start();
							boolean hasMore = true;
							while (hasMore) {
								hasMore = audioResult.getMore();
								for (SearchMatch m : audioResult.getMatches()) {
									Metadata meta = m.getMetadata();
									if (meta == null)
										continue;

									// Keeps the first match, but any later match whose path lies
									// under the document's folder replaces it. Example: for
									// /Songs/a.pdf, matches /Other/a.mp3 then /Songs/live/a.mp3
									// leave the second as the fallback.
									if (audioMatch == null || meta.getPathLower().startsWith(FileUtils.getParentPath(f.getAbsolutePath()).toLowerCase(AppSettings.appLocale)))
										audioMatch = meta;

									String parent = FileUtils.getParentPath(meta.getPathLower());
									// A match in exactly the same folder is downloaded at once;
									// clearing audioMatch prevents a second download below, and
									// paging stops.
									if (parent.equalsIgnoreCase(FileUtils.getParentPath(f.getAbsolutePath()))) {
										downloadFile(new DropboxFile(meta));
										audioMatch = null;
										hasMore = false;
										break;
									}
								}

								// Fetches the next page of up to 100 results, starting from the
								// offset the previous result reports.
								if (hasMore) {
									audio.withStart(audioResult.getStart());
									audioResult = audio.start();
								} else
									break;
							}

							// something showed up
							if (audioMatch != null) {
								// Only reached when no same-folder match was found; the fallback
								// chosen above is downloaded instead.
								downloadFile(new DropboxFile(audioMatch));
							}
						}
					}
					catch(Exception er)
					{

					}
				}
			}
		}
		
		return results;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		
		// values holds bytes done and total; adding 0.5 before the int cast rounds, so 3 of 8
		// bytes gives 37.5 + 0.5 = 38 percent.
		progressDialog.setMessage(String.format(progressFormat, currentName, (int)((float)values[0] * 100.0 / (double)values[1] + 0.5)));
		super.onProgressUpdate(values);
	}
	
	/**
	 * Copies a Dropbox file to local file storage
	 * @param fromPath
	 * @param out_file
	 * @param fileSize
	 * @param task
	 * @throws DbxException
	 * @throws IOException
	 */
	public static void copyFile(DbxClientV2 dropboxClient, String fromPath, FileOutputStream out_file, long fileSize, CloudDownloadTask task) throws DbxException, IOException
	{
		// Streams the Dropbox file at fromPath into out_file and reports progress through task
		// when one is given. The output stream is always closed here, so callers must not reuse
		// it.
		InputStream in = null;
		try
		{
			byte[] buf;		
			// Buffer size grows with the file: for example, a 12 MB file exceeds 10 MB and gets a
			// 4 MB buffer, and files of 1 MB or less get just under 64 KB.
			if(fileSize > 50 * 1024 * 1024)
			{
				buf = new byte[10 * 1024 * 1024];
			}
			else if(fileSize > 10 * 1024 * 1024)
			{
				buf = new byte[4 * 1024 * 1024];
			}
			else if(fileSize > 4 * 1024 * 1024)
			{
				buf = new byte[1024 * 1024];
			}
			else if(fileSize > 1024 * 1024)
			{
				buf = new byte[256 * 1024];
			}
			else
			{
				buf = new byte[64 * 1024 - 1];
			}
	
			long totalBytes = 0;
			int len;
			
			// A size of zero takes the SDK's direct download into the stream, which publishes no
			// progress, so no division by a zero total happens in onProgressUpdate.
			if(fileSize != 0)
			{
				in = dropboxClient.files().download(fromPath).getInputStream();
				while ((len = in.read(buf,0,buf.length)) > 0)
		        {
					out_file.write(buf,0,len);
		        	
					totalBytes += len;
						
					if(task != null)
					{
						// report progress
						task.publishProgress((int)totalBytes, (int)fileSize);
					}
		        }
			}
			else
			{
				dropboxClient.files().download(fromPath).download(out_file);
			}
		}
		finally
		{
			try
			{
				// Close failures are ignored so that they cannot hide an exception from the
				// transfer itself.
				out_file.close();
				if(in != null)
					in.close();
			}
			catch(Exception ex)
			{
				
			}
		}
        	
    	
	}
	
	/**
	 * Downloads a specific Dropbox file to a local path
	 * @param file
	 * @return
	 */
	String downloadFile(ChooserFile file)
	{
		// Returns the local path of the saved copy, or "" if the activity is gone or the transfer
		// fails. Failures are reported through the callback from the worker thread.
		Activity activity = activityRef.get();
		if(activity == null)
			return "";
		
		try
		{
		   	String out_file = FileUtils.getCacheDirPath(activity) + "/";
			{
				// Files whose cleaned names are equal write to the same cache path, so a later one
				// overwrites an earlier one; an empty cleaned name falls back to tempFile.
				String name = FileUtils.replaceIllegalChars(file.getName(), false, false);
				currentName = name;
				if(name.length() > 0)
					out_file += name;
				else
					out_file += "tempFile";
			}

			FileOutputStream out_stream = new FileOutputStream(out_file);

			long fileSize = file.length();		
			copyFile(dropboxClient, file.getAbsolutePath(), out_stream, fileSize, this);
			File file_out = new File(out_file);
			// Copies the remote modification time onto the local file.
			file_out.setLastModified(file.lastModified());
			
			return out_file;
	    }
        catch (Exception e)
        {
        	// Errors caused by cancelling mid-transfer are not reported.
        	if(!this.isCancelled())
        		reportError(activity.getString(StringResourceIds.cloud_file_error, file, e.toString(), activity.getString(StringResourceIds.ab_dropbox_file)));
        }
		
		return "";
	}
	
	@Override
	protected void onPostExecute(List<String> results)
	{
		// AsyncTask calls onCancelled instead of this after cancel, and a finishing activity skips
		// it too, so the dialog is dismissed only on a normal finish.
		Activity activity = activityRef.get();
		if(activity == null)
			return;
		
		if(activity.isFinishing())
			return;
		
		AppUtils.dismissSafely(progressDialog);
		
		// An empty result list is not passed to the callback, so callers get no notice when every
		// file failed apart from the per-file errors.
		if(results != null && results.size() > 0)
		{
			callback.onFinished(results);
		}

		super.onPostExecute(results);
	}
	
	void reportError(String message)
	{
		if(callback!=null)
		{
			callback.onError(message);
		}
	}
	
	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before the worker starts. It reuses an existing authenticator, and
		// if authorization is still pending it leaves ready false for the listener to set later.
		Activity activity = activityRef.get();
		if(activity == null)
			return;
		
		try {
			if(chooser == null)
			{
				chooser = new DropboxAuthenticator(activity, new DropboxDownloadAuthListener(this));
			}
			
			chooser.checkForDropboxAuth();
			
			dropboxClient = chooser.getDbxClient();
			
			// Without a client the task is cancelled and no dialog is shown; the worker's wait
			// loop then sees isCancelled and returns null.
			if(dropboxClient == null)
			{
				this.cancel(false);
				ready = false;
				return;
			}
			
			// May stay false until DropboxDownloadAuthListener.onAuthSucceeded sets it.
			ready = chooser.isAuthorized();
		} catch (Exception e) {
			// On a setup error the task is cancelled and no dialog is created.
			this.reportError(e.toString());
			this.cancel(true);
			return;
		}

		// Create ProgressDialog
		progressDialog = ProgressDialog.show(
				activity,
				activity.getString(StringResourceIds.starting_cloud_download, activity.getString(StringResourceIds.ab_dropbox_file)),
				activity.getString(StringResourceIds.initiating_cloud_connection, activity.getString(StringResourceIds.ab_dropbox_file)),
				false,
                true,
                dialog -> {
					// Cancelling the dialog stops the task and deletes every file already
					// recorded, holding the same lock the worker uses to add paths.
					self.cancel(true);
					// delete all files
					synchronized (downloadedPaths) {
						for (String path : downloadedPaths) {
							File file = new File(path);
							file.delete();
						}
					}
				});

		// Only the back button or explicit cancel can close the dialog, so an accidental tap does
		// not delete downloads.
		progressDialog.setCanceledOnTouchOutside(false);
		
		super.onPreExecute();
	}
	
	public static ChooserFile[] toArray(List<ChooserFile> files)
	{
		ChooserFile[] array = new ChooserFile[files.size()];
		
		int ii=0;
		for(ChooserFile f : files)
		{
			array[ii++] = f;
		}
		
		return array;
	}
}
