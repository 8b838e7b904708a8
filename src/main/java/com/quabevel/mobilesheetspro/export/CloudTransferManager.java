/*
 * Uploads local files to Google Drive and keeps the target file name and parent folder id used for
 * the next upload. connect starts authorization, whose callback stores the Drive client and sets
 * ready. uploadFile, called off the UI thread, waits for that and then replaces any same-named
 * file in the parent folder. It uploads in chunks with progress reported to a listener and checks
 * that the file now exists. Named entries in a SparseArray let callers save and restore name and
 * parent pairs by integer id.
 */
package com.quabevel.mobilesheetspro.export;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.SparseArray;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.model.FileList;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;

import group.pals.android.lib.ui.filechooser.GoogleDriveAuthManager;
import group.pals.android.lib.ui.filechooser.services.GoogleDriveClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class CloudTransferManager
{
	Activity activity;
	GoogleDriveAuthManager authHelper;
	GoogleDriveClient driveHelper;
	ProgressDialog progressDialog;
	
	String fileName;
	String parentId;
	String uploadedName;
	
	public GoogleDriveAuthManager getAuthHelper()
	{
		return authHelper;
	}
	
	public String getFileName()
	{
		return fileName;
	}
	
	public String getParentId()
	{
		return parentId;
	}
	
	public String getUploadedName()
	{
		return uploadedName;
	}
	
	/**
	 * Resets the flags and starts authorization without waiting; ready becomes true only when the
	 * callback gets a non-null Drive client. The return value is always true.
	 */
	public boolean connect()
	{
		ready = false;
		cancelled = false;
		
		authHelper.authorize(() -> {
			driveHelper = authHelper.getDriveService();
			ready = (driveHelper != null);
		});
		
		return true;
	}
	
	/**
	 * ready and cancelled are checked by uploadFile; cancelRequested is set by cancel and checked
	 * during upload progress.
	 */
	boolean ready = false, cancelled = false, cancelRequested = false;
	
	public boolean needsAuth()
	{			
		// True while authorization is running and no Drive client has been obtained yet.
		return (driveHelper==null && authHelper.isAuthInProgress());
	}
	
	public void setFileName(String name)
	{
		fileName = name;
	}
	
	public void setFileAndParent(String file, String parent)
	{
		fileName = file;
		parentId = parent;
	}	

	public class Entry
	{
		public String entryName;
		public String entryParentId;
	}
	
	/**
	 * Keyed by caller-chosen int ids; loadEntry copies an entry into the current fileName and
	 * parentId.
	 */
	SparseArray<Entry> entries = new SparseArray<Entry>();
	
	public void loadEntry(int id)
	{
		Entry entry = entries.get(id);
		if(entry!=null)
		{
			fileName = entry.entryName;
			parentId = entry.entryParentId;
		}
	}
	
	/**
	 * Does nothing if no entry exists for id; use putEntry to create one.
	 */
	public void setEntryName(int id, String entryName)
	{
		Entry entry = entries.get(id);
		if(entry!=null)
		{
			entry.entryName = entryName;
		}
	}
	
	public void putEntry(int id, String entryName, String entryParentId)
	{
		// Creates the entry on first use and overwrites both fields for an existing id.
		Entry entry = entries.get(id);
		if(entry==null)
		{
			entry = new Entry();
			entries.put(id, entry);
		}
		
		entry.entryName = entryName;
		entry.entryParentId = entryParentId;
	}
	
	public void restoreParentId(int entryId)
	{		
		// Fills parentId from the stored entry only when the current parent is null or empty, so
		// an explicit parent is never replaced.
		if(parentId == null || parentId.length() == 0)
		{
			Entry entry = entries.get(entryId);
			if(entry!=null)
			{
				parentId = entry.entryParentId;
			}
		}
	}
	
	public interface ProgressListener
	{
		void onProgress(double progress);
	}
	
	public CloudTransferManager(Activity activity)
	{
		this.activity = activity;
		authHelper = new GoogleDriveAuthManager(activity, new DriveUploadAuthListener(this));
	}
	
	/**
	 * Returns "success" or null, and never throws. It blocks while authorization is in progress,
	 * so it must not run on the UI thread.
	 */
	final String uploadFile(File file, String name, String parent, ProgressListener lis)
	{
		if(cancelled)
			return null;
		
		// Polls every 50 ms while sign-in is in progress and not yet ready. Interruption gives null.
		while(!ready && authHelper.isAuthInProgress())
		{
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return null;
			}
		}
		
		// Authorization ended without a Drive client, or the upload was cancelled.
		if(cancelled || !ready)
			return null;
		
		InputStream istream;
		
		try {
			FileList result = null;
			
			try {
				// Backslashes are escaped before quotes so the backslash added for a quote is not
				// doubled: O'Brien becomes O\'Brien in the query.
				result = driveHelper.getDrive().files().list().setQ(
						"name='" + name.replace("\\", "\\\\").replace("'", "\\'") + "' and '" + parent + "' in parents and trashed=false").execute();
				
				// Deletes the first existing non-trashed file of that name in the parent so the
				// upload replaces it rather than adding a duplicate. Errors in this lookup are
				// ignored, and the upload still goes ahead.
				if(result != null && result.getFiles().size() > 0)
				{
					com.google.api.services.drive.model.File old = result.getFiles().get(0);
					driveHelper.getDrive().files().delete(old.getId()).execute();		
				}
			} catch (Exception ea) {
				
			}
			
			istream = SafFileUtils.openFileInputStream(activity, file);					
		} catch (Exception e) {
			return null;
		}
		
		try {
			com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
			ArrayList<String> parents = new ArrayList<String>();
			// An empty parent sets no parents, so the file is created in the Drive default
			// location.
			if(parent.length() > 0)
			{
				parents.add(parent);
				fileMetadata.setParents(parents);
			}
		    fileMetadata.setName(name);
		    
		    String mimeType = FileUtils.getMimeType(file);
		    if(mimeType!=null)
		    	fileMetadata.setMimeType(mimeType);
		    
		    final BufferedInputStream buffered = new BufferedInputStream(istream);
		    final InputStream stream = istream;
		    com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener progAdapter = new com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener() {

				@Override
				public void progressChanged(MediaHttpUploader uploader) throws IOException {
					switch(uploader.getUploadState())
					{
					case NOT_STARTED:
						break;
					case INITIATION_STARTED:
						break;
					case INITIATION_COMPLETE:
						break;
					case MEDIA_IN_PROGRESS:
						if(lis!=null)
							lis.onProgress(uploader.getProgress());
						break;
					case MEDIA_COMPLETE:
						break;
					default:
						break;
					
					}
					
					// Closing the streams makes the uploader's next read fail, so execute throws
					// and uploadFile returns null; cancel therefore acts only at the next progress
					// callback.
					if(cancelRequested)
					{
						buffered.close();
						stream.close();
					}
				}
		    	
		    };
		    
		    uploadedName = name;
		    
		    InputStreamContent in_content = new InputStreamContent(FileUtils.getMimeType(file), buffered);
		    in_content.setLength(file.length());
		    AbstractGoogleClientRequest request = driveHelper.getDrive().files().create(fileMetadata, in_content);
		    request.getMediaHttpUploader().setProgressListener(progAdapter);
		    // 2 MB
		    request.getMediaHttpUploader().setChunkSize(1024 * 1024 * 2);
		    if(lis!=null)
		    	lis.onProgress(0);
		    
		    request.execute();
		    
		    try
		    {		    
				// After the upload, the file is listed again by name and parent; if none is found,
				// the result is null. A failed check is ignored and still counts as success.
				FileList result = driveHelper.getDrive().files().list().setQ(
						"name='" + name.replace("\\", "\\\\").replace("'", "\\'") + "' and '" + parent + "' in parents and trashed=false").execute();

				if(result == null || result.getFiles().size() == 0)
				{
					return null;
				}
		    }
		    catch(Exception ea)
		    {}
		} catch (Exception e) {			
			return null;
		} finally {
			try {
				istream.close();
			} catch (Exception e) {}
			
			try {
				// Files under the app cache directory are treated as temporary exports and deleted
				// whatever the outcome; other files are kept.
				File cacheFolder = FileUtils.getCacheDirectory(activity);
				if(file.getAbsolutePath().startsWith(cacheFolder.getAbsolutePath()))
				{
					file.delete();
				}
			} catch (Exception e) {}
		}
		
		return "success";
	}
	
	public String upload(File file, ProgressListener lis)
	{
		return uploadFile(file, fileName, parentId, lis);
	}
	
	public String upload(File file, String name, String parent, ProgressListener lis)
	{
		return uploadFile(file, name, parent, lis);
	}
	
	public void startUploadTask(File file)
	{
		ExportUploadTask task = new ExportUploadTask(this, file);
		task.execute();
	}
	
	/**
	 * Only requests a stop; see the progress listener in uploadFile for when it takes effect.
	 */
	public void cancel()
	{
		cancelRequested = true;
	}
}
