/*
 * Wraps three cloud storage back ends (Dropbox, Google Drive and OneDrive) behind one object. The
 * mode flags set by setMode pick which client each path lookup, download, upload and delete goes
 * to. connect must run first in the chosen mode: it signs in and builds the fileProvider and
 * client fields the other methods read, and for Dropbox and OneDrive it may finish later through a
 * callback. Path lookups go through getFileByPath, getChildFile and resolvePath, which consult an
 * optional map of resolved entries keyed by path, and uploads add or drop entries in that map so
 * later lookups see the new file. Downloads stream remote content into a local file and copy the
 * remote modification time onto it.
 */
package com.quabevel.mobilesheetspro.export;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.core.DbxException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.UploadSessionLookupErrorException;
import com.dropbox.core.v2.files.WriteMode;
import c.f.a.d.L;
import c.f.a.d.b_2;
import c.f.a.d.w;
import cloud.onedrive.api.item.OneDriveItem;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import group.pals.android.lib.ui.filechooser.DropboxAuthenticator;
import group.pals.android.lib.ui.filechooser.GoogleDriveAuthManager;
import group.pals.android.lib.ui.filechooser.OneDriveSession;
import group.pals.android.lib.ui.filechooser.remote.dropbox.DropboxFile;
import group.pals.android.lib.ui.filechooser.remote.GoogleDriveFile;
import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.remote.OneDriveFile;
import group.pals.android.lib.ui.filechooser.services.DropboxFileProvider;
import group.pals.android.lib.ui.filechooser.services.GoogleDriveFileProvider;
import group.pals.android.lib.ui.filechooser.services.OneDriveFileProvider;
import group.pals.android.lib.ui.filechooser.services.GoogleDriveClient;
import group.pals.android.lib.ui.filechooser.services.FileProviderService;
import group.pals.android.lib.ui.filechooser.services.FileChooserModes;
import group.pals.android.lib.ui.filechooser.services.OneDriveService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CloudFileManager {
    	/**
    	 * Dropbox sign-in helper, created once by connect and kept so onActivityResult and
    	 * finishDropboxAuth can complete a sign-in it started.
    	 */
    	DropboxAuthenticator dropboxChooser;
    	/**
    	 * Dropbox client taken from dropboxChooser after authorization, used directly for
    	 * metadata, download and upload calls.
    	 */
    	DbxClientV2 dropboxClient;

    	/**
    	 * After setMode(1), setMode(2) or setMode(4) exactly one of these three flags is true; any
    	 * other value clears all three, and the dispatching methods then fall through to
    	 * fileProvider or return false or null.
    	 */
    	boolean dropboxMode = false;
    	boolean driveMode = false;
    	boolean oneDriveMode = false;
    	/**
    	 * Polled by the upload methods: once true, Dropbox and OneDrive uploads return false and
    	 * the Drive upload listener closes its input streams.
    	 */
    	boolean cancelled = false;

    	/**
    	 * Reset to empty at the start of each upload; only the Dropbox upload fills it, with a
    	 * localized message when remote storage is full.
    	 */
    	String lastError = "";
    	/**
    	 * Provider built by connect for the active mode; listing, folder creation and lookups
    	 * outside the three cloud modes go through it.
    	 */
    	FileProviderService fileProvider;
    	GoogleDriveAuthManager driveChooser;
    	OneDriveSession oneDriveChooser;
    	OneDriveService oneDriveClient;
    	/**
    	 * Drive client from driveChooser; it holds the root file and root id that root lookups
    	 * return without a request.
    	 */
    	GoogleDriveClient driveHelper;

        /**
         * Set by the constructor only when SD card URI storage is configured, otherwise null;
         * passed to SafFileUtils for every local read and write.
         */
        DocumentFileWrapper cacheStore;

		/**
		 * Maps normalized path strings, and for Drive and OneDrive also each entry's absolute
		 * path, to resolved entries; it exists only when caching was enabled, and connect empties
		 * it.
		 */
		HashMap<String, ChooserFile> entryCache;
		boolean cacheEnabled;

        public GoogleDriveClient getDriveHelper() {
		    return driveHelper;
        }

    	/**
    	 * 1 selects Dropbox, 2 Drive and 4 OneDrive; for example setMode(3) leaves all three flags
    	 * false.
    	 */
    	public void setMode(int mode)
    	{
    		dropboxMode = mode == 1;
    		driveMode = mode ==2;
    		oneDriveMode = mode == 4;
    	}

		public OneDriveService getOneDriveClient() {
			return oneDriveClient;
		}

		/**
		 * Runs only while the Drive client has no root: it takes the provider's root, attaches the
		 * client and stores it as root, so getFileByPath("root") can answer without a request.
		 * connect must have succeeded in Drive mode first, since driveHelper and fileProvider come
		 * from it; an auth failure during attach is swallowed and leaves the root unset.
		 */
		public void authenticateDrive() {
			if(driveHelper.getRootFile() == null)
	    	{
	    		GoogleDriveFile dr = (GoogleDriveFile)fileProvider.getRoot();
	    		try {
					dr.attachService(driveHelper);
					driveHelper.setRootFile(dr);
				} catch (GoogleAuthIOException e) {
				}
	    	}
		}

        /**
         * Same root setup for OneDrive, without catching errors from attachService.
         */
        public void authenticateOneDrive() {
            if(oneDriveClient.getRootFile() == null)
            {
                OneDriveFile dr = (OneDriveFile)fileProvider.getRoot();
                dr.attachService(oneDriveClient);
                oneDriveClient.setRootFile(dr);
            }
        }

	    public boolean isDriveMode() {
	    	return driveMode;
	    }

	    public boolean isDropboxMode() {
	    	return dropboxMode;
	    }

		public boolean isOneDriveMode() {
			return oneDriveMode;
		}

		// Dropbox creates missing folders on upload, so a folder sync may start before its folder exists.
		public boolean isRootOptional() {
			return dropboxMode;
		}

	    /**
	     * Forwards an activity result to whichever sign-in is in progress; a started Dropbox
	     * sign-in takes priority and is finished without looking at the result codes.
	     */
	    public void onActivityResult(int requestCode, int resultCode, Intent data)
	    {
		    if(dropboxChooser!=null && dropboxChooser.isAuthStarted())
		    	dropboxChooser.finishDropboxAuth();
		    else if(driveChooser!=null && driveChooser.isAuthInProgress())
		    {
		    	driveChooser.onActivityResult(requestCode, resultCode, data);
		    }
	    }

	    /** A Dropbox sign-in that connect started runs in its own screen and returns to the caller's, which finishes it on resume. */
	    public void finishDropboxAuth()
	    {
		    if(dropboxChooser!=null && dropboxChooser.isAuthStarted())
		    	dropboxChooser.finishDropboxAuth();
	    }

	    /**
	     * Returns the entry at path and creates any missing folders along the way. A path without
	     * '/' that does not exist gives null, and a failure at any level stops with null.
	     */
	    public ChooserFile resolvePath(String path)
	    {
	    	path = normalizePath(path);

	    	ChooserFile file = getFileByPath(path);
	    	if(file != null)
	    		return file;
	    	else if(path.lastIndexOf('/')>=0)
	    	{
	    		String[] pathEntries = path.split("/");
	    		// The first segment serves as the starting parent. For "/Music/Jazz" the split
	    		// gives ["", "Music", "Jazz"], so the first call is getOrCreateChild("", "Music"),
	    		// which combines to "/Music".
	    		file = getOrCreateChild(pathEntries[0],pathEntries[1]);
	    		if(file==null)
	    			return null;

	    		for(int i=2;i<pathEntries.length;i++)
	    		{
	    			String pathEntry = pathEntries[i];
	    			// Each step continues from the absolute path of the entry just found, which
	    			// for Drive and OneDrive is an item id rather than a name path.
	    			file = getOrCreateChild(file.getAbsolutePath(),pathEntry);

	    			if(file==null)
	    				return null;
	    		}

	    		return file;
	    	}

	    	return null;
	    }

	    /**
	     * Order of checks: cache hit, then the root of Drive or OneDrive, then the Drive or
	     * OneDrive resolver (which caches on its own), then Dropbox metadata or the provider. This
	     * method caches only non-null results.
	     */
	    public ChooserFile getFileByPath(String path)
	    {
	    	path = normalizePath(path);

	    	if(cacheEnabled ) {
	    		ChooserFile cachedFile = entryCache.get(path);
	    		if (cachedFile != null)
	    			return cachedFile;
			}

	    	// "root" and the client's root id both return the stored root file, so
	    	// authenticateDrive or authenticateOneDrive must have run or the result is null.
	    	if(driveMode && (path.equals("root")
	    			|| path.equals(driveHelper.getRootId())))
	    	{
	    		return driveHelper.getRootFile();
	    	}
	    	else if(oneDriveMode && (path.equals("root")
					|| path.equals(oneDriveClient.getRootId())))
	    	{
	    		return oneDriveClient.getRootFile();
			}
	    	else if(driveMode)
	    	{
	    		return fetchDriveFile(path);
	    	}
	    	else if (oneDriveMode)
			{
				return resolveOneDrivePath(path);
			}
	    	ChooserFile file = null;
	    	if(dropboxMode)
	    	{
	    		// The Dropbox root is built locally without a metadata request; any metadata
	    		// error, including not found, returns null and is not cached.
	    		if(path.equals("/"))
	    		{
	    			file = new DropboxFile("/");
				}
				else {
					try {
						Metadata dropboxEntry = dropboxClient.files().getMetadata(path);
						if (dropboxEntry == null)
							return null;
						file = new DropboxFile(dropboxEntry);
					} catch (Exception ex) {
						return null;
					}
				}
	    	}
	    	else {
	    		file = fileProvider.getFile(path);
			}

	    	if(cacheEnabled && file != null)
	    		entryCache.put(path, file);

	    	return file;
	    }

	    /**
	     * Resolves a OneDrive path whose segments are item ids or names, in stages: first through
	     * a cached parent, then by resolving the parent chain and asking for the child by name,
	     * and last by treating the final segment as an item id. Each success is cached under both
	     * its absolute path and the requested path. A path without '/' is looked up directly as an
	     * item id, with the root as parent.
	     */
	    private ChooserFile resolveOneDrivePath(String path) {

			if(path.equals(oneDriveClient.getRootId()))
				return oneDriveClient.getRootFile();

	    	// The first attempt splits at the first '/': "P/C/D" gives parent "P" and child "C/D",
	    	// and it is tried only when "P" is already cached.
	    	int lastIndex = path.indexOf('/');
			if(lastIndex>=0)
			{
				String parentPath = path.substring(0,lastIndex);
				String childPath = path.substring(lastIndex+1);

				try
				{
					ChooserFile parentFile = entryCache.get(parentPath);
					if(parentFile != null){
						OneDriveFile file = oneDriveClient.getChild((OneDriveFile)parentFile, childPath);
						if(file != null){
							file.setParentId(parentPath);
							if(cacheEnabled) {
								entryCache.put(file.getAbsolutePath(), file);
								entryCache.put(path, file);
							}
							return file;
						}
					}
				}
				catch (Exception ignored)
				{
				}

				// The second attempt splits at the last '/': "P/C/D" gives parent "P/C" and child
				// "D"; with no '/' the parent is the root id.
				lastIndex = path.lastIndexOf('/');
				parentPath = oneDriveClient.getRootId();
				if(lastIndex>=0)
				{
					parentPath = path.substring(0, lastIndex);
				}
				childPath = path;
				if(lastIndex>=0)
					childPath = path.substring(lastIndex+1);

		        //check if parent has a / as well
				if(parentPath.lastIndexOf('/')>=0)
				{
					// A multi-segment parent is walked from its first two segments onward so that
					// each intermediate folder is resolved and cached. For "P/C/E" this resolves
					// "P/C", then "<id of C>/E", and parentPath becomes the deepest folder's
					// absolute path.
					String[] pathEntries = parentPath.split("/");
		    		ChooserFile file = resolveOneDrivePath(pathEntries[0]+"/"+pathEntries[1]);
		    		if(file==null)
		    			return null;

		    		for(int i=2;i<pathEntries.length;i++)
		    		{
		    			String pathEntry = pathEntries[i];
		    			file = resolveOneDrivePath(file.getAbsolutePath()+"/"+pathEntry);

		    			if(file==null)
		    				return null;
		    		}

					parentPath = file.getAbsolutePath();
				}

				try
				{
					// With caching off this always takes the else branch, which resolves the
					// parent again by recursion.
					ChooserFile parentFile = cacheEnabled ? entryCache.get(parentPath) : null;
					if(parentFile != null){
						OneDriveFile file = oneDriveClient.getChild((OneDriveFile)parentFile, childPath);
						if(file != null){
							file.setParentId(parentPath);
							if(cacheEnabled) {
								entryCache.put(file.getAbsolutePath(), file);
								entryCache.put(path, file);
							}
							return file;
						}

					}
					else
					{
						//we may not have the parent in the cache
						ChooserFile pFile = resolveOneDrivePath(parentPath);
						if(pFile != null){
							OneDriveFile file = oneDriveClient.getChild((OneDriveFile)pFile, childPath);
							if(file != null){
								file.setParentId(parentPath);
								if(cacheEnabled) {
									entryCache.put(file.getAbsolutePath(), file);
									entryCache.put(path, file);
								}
								return file;
							}
						}
					}
				}
				catch (Exception ignored)
				{
				}

				try{
					// Last resort: the final segment is treated as an item id and given the parent
					// path computed above.
					OneDriveItem item = oneDriveClient.getItem(childPath);
					if(item!=null){
						OneDriveFile file = new OneDriveFile(item,oneDriveClient);
						file.setParentId(parentPath);
						if(cacheEnabled) {
							entryCache.put(file.getAbsolutePath(), file);
							entryCache.put(path, file);
						}
						return file;
					}
				}
				catch(Exception ex)
				{

				}

				return null;
			}

			//no parent in the path, look the item up directly
			try{
				OneDriveItem item = oneDriveClient.getItem(path);
				if(item!=null){
					OneDriveFile file = new OneDriveFile(item,oneDriveClient);
					// The parent is set to the root id because the path names no other parent.
					file.setParentId(oneDriveClient.getRootId());
					if(cacheEnabled) {
						entryCache.put(file.getAbsolutePath(), file);
						entryCache.put(path, file);
					}
					return file;
				}
			}
			catch(Exception ex)
			{

			}

			return null;

    	}

	    /**
	     * Only in OneDrive mode, replaces every "./" with "/", so "root/Vol./a.pdf" becomes
	     * "root/Vol/a.pdf". This matches getOrCreateChild dropping a trailing '.' from new
	     * OneDrive folder names; other modes return the path unchanged.
	     */
	    public String normalizePath(String path) {
	    	if(oneDriveMode)
	    		return path.replace("./", "/");

	    	return path;
	    }

	    /**
	     * Clears the cache, then signs in for the current mode and builds the provider. True means
	     * ready now: Dropbox already authorized, Drive authorized at once (onSuccess also runs),
	     * or no mode selected, in which case no provider is built. False means sign-in continues
	     * elsewhere and the listeners or onAuth report the outcome; OneDrive always returns false.
	     */
	    public boolean connect(Activity context, final Runnable onSuccess, final Runnable onFailure)
	    {
			if(cacheEnabled)
				this.entryCache.clear();
	    	if(dropboxMode)
	    	{
	    		if(dropboxChooser==null)
	    		{
	    			// The authenticator is created only once, so its listener keeps the first
	    			// call's runnables; later connect calls do not replace them.
	    			dropboxChooser = new DropboxAuthenticator(context,new DropboxConnectAuthListener(this,onFailure,onSuccess,context));

	    		}

	    		// Without a Dropbox authorization yet, the client and provider stay unset until a
	    		// later connect call gets past this check.
	    		if(!dropboxChooser.checkForDropboxAuth())
	    			return false;

	    		dropboxClient = dropboxChooser.getDbxClient();
	    		DropboxFileProvider provider = new DropboxFileProvider();
	    		provider.setDropboxApi(dropboxClient);
	    		fileProvider = provider;
	    	}
	    	else if(driveMode)
	    	{
	    		if(driveChooser == null)
	    		{
	    			driveChooser = new GoogleDriveAuthManager(context, new DriveConnectAuthListener(this, onFailure,context, onSuccess));
	    		}

		    	// authorize either completes at once or starts an interactive flow; while that
		    	// flow runs this returns false, and onActivityResult forwards the result to it.
		    	driveChooser.authorize(null);
		    	if(driveChooser.isAuthInProgress())
		    		return false;

		        driveHelper = driveChooser.getDriveService();
		        GoogleDriveFileProvider provider = new GoogleDriveFileProvider();
		        provider.setDriveClient(driveHelper);
	    		fileProvider = provider;
	    		if(onSuccess!=null)
	    			onSuccess.run();
	    	}
			else if(oneDriveMode)
			{
				if(oneDriveChooser == null)
				{
					oneDriveChooser = new OneDriveSession(context);
				}

				// The OneDrive client and provider are assigned only inside this callback, so they
				// stay unset until login reports success.
				Runnable onAuth = () -> {
					oneDriveClient = oneDriveChooser.getService();
					OneDriveFileProvider provider = new OneDriveFileProvider();
					provider.setOneDriveHelper(oneDriveClient);
					fileProvider = provider;
					if(onSuccess!=null)
						onSuccess.run();
				};

				oneDriveChooser.login(onAuth, onFailure);
                return false;
			}
	    	return true;
	    }

	    /**
	     * Copies the remote content into localFile in 8 KB blocks, closes both streams, then sets
	     * the local modification time to the remote one. Any exception, including a chooserFile
	     * that is not a OneDriveFile, gives false.
	     */
	    boolean downloadFromOneDrive(Context context, ChooserFile chooserFile,
				String localFile) {

			try {
				OneDriveFile file = (OneDriveFile) chooserFile;
				InputStream inputStream = null;
				OutputStream outputStream = SafFileUtils.openOutputStreamWrapped(context,localFile,cacheStore);
				try {
					byte[] buffer = new byte[8192];
					inputStream = oneDriveClient.getClient().d().b(file.getItemId()).getContent().a().get();

					int bytesRead;
					// A read that returns 0 also ends the copy, not only -1.
					while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) > 0) {
						outputStream.write(buffer, 0, bytesRead);
					}
				} finally {
					try {
						outputStream.close();
						if (inputStream != null)
							inputStream.close();
					} catch (Exception e2) {

					}
				}

				(new File(localFile)).setLastModified(file.lastModified());
				return true;
			} catch (Exception err) {

			}

			return false;
		}

		/**
		 * Dispatches to the download for the active mode; with no mode selected it returns false.
		 */
		public boolean downloadFile(Context context, ChooserFile fromFile, String localFile) {
	    	if(dropboxMode)
	    		return downloadFromDropbox(context,fromFile, localFile);
	    	else if(driveMode)
	    		return downloadFromDrive(context,fromFile, localFile);
			else if(oneDriveMode)
				return downloadFromOneDrive(context,fromFile,localFile);

	    	return false;
		}

		/**
		 * Deletes a file directly. For a folder it deletes each child, recursing into subfolders,
		 * then the folder itself; a null listing deletes the folder as it is. Entries that are
		 * neither file nor folder are left alone, and any error stops the walk silently.
		 */
		private void deleteRecursively(ChooserFile file) {
			if(file.isFile())
				file.delete();
			else if(file.isDirectory())
			{
				try {
					final List<ChooserFile> files = fileProvider.listChildren(file);
					if (files == null) {
						file.delete();
						return;
					}
					for (ChooserFile chooserFile : files) {
						if (chooserFile.isFile()) {
							chooserFile.delete();
						} else if (chooserFile.isDirectory()) {
							deleteRecursively(chooserFile);
						}
					}

					file.delete();
				} catch (Throwable ignored) {
				}
			}
		}

	    /**
	     * Looks the child up first and asks the active provider to create a folder only when it is
	     * missing. It then looks the path up again through getFileByPath, so the result is the
	     * back end's real entry, or null if creation failed.
	     */
	    public ChooserFile getOrCreateChild(String parentPath, String child) {
	    	parentPath = normalizePath(parentPath);
	    	ChooserFile file = getChildFile(parentPath,child);
	    	if(file != null)
	            return file;

	        if(driveMode)
	        {
	            GoogleDriveFileProvider googleProvider = (GoogleDriveFileProvider)fileProvider;
	            googleProvider.createFolder(parentPath, child);
	        }
	        else if(dropboxMode)
	        {
	            DropboxFileProvider dropboxProvider = (DropboxFileProvider)fileProvider;
	            // Dropbox folders are created by full path: parent "/Music" and child "Jazz" give
	            // "/Music/Jazz".
	            dropboxProvider.createFolder(new DropboxFile(parentPath+"/"+child));
	        }
	        else if(oneDriveMode)
	        {
	            OneDriveFileProvider od = (OneDriveFileProvider)fileProvider;
				// A trailing '.' is dropped from OneDrive folder names, so "Vol." is created as
				// "Vol" and the lookup below uses the trimmed name.
				if(child.endsWith("."))
					child = child.substring(0,child.length()-1);
	            od.createFolder(parentPath, child);
	        }


	        return getFileByPath(parentPath+"/"+child);
	    }

		/**
		 * Resolves a Drive path whose segments are file ids or names, caching results under both
		 * the absolute path and the requested path. For "root/Scores/a.pdf", parent "root/Scores"
		 * is resolved first, giving the id of Scores. Then "a.pdf" is tried as a file id and, when
		 * that fails, searched by name within that parent, taking the first match.
		 */
		public ChooserFile fetchDriveFile(String path)
	    {
			if(path.equals(driveHelper.getRootId()))
				return driveHelper.getRootFile();

	    	int lastIndex = path.lastIndexOf('/');
			// A path without '/' is a bare id or name directly under the root.
			String parentPath = driveHelper.getRootId();
			if(lastIndex>=0)
				parentPath = path.substring(0,lastIndex);

			String childPath = path;
			if(lastIndex>=0)
				childPath = path.substring(lastIndex+1);

	        //check if parent has a / as well
			if(parentPath.lastIndexOf('/')>=0)
			{
				String[] pathEntries = parentPath.split("/");
	    		ChooserFile file = fetchDriveFile(pathEntries[0]+"/"+pathEntries[1]);
	    		if(file==null)
	    			return null;

	    		for(int i=2;i<pathEntries.length;i++)
	    		{
	    			String pathEntry = pathEntries[i];
	    			file = fetchDriveFile(file.getAbsolutePath()+"/"+pathEntry);

	    			if(file==null)
	    				return null;
	    		}

				parentPath = file.getAbsolutePath();
			}

			com.google.api.services.drive.model.File file = null;
			try {
				// files.get treats the segment as a file id; an IOException leaves file null and
				// falls through to the name search.
				file = driveHelper.getDrive().files().get(childPath)
						.setFields("capabilities/canEdit,createdTime,id,mimeType,modifiedTime,name,parents,shared,size,starred,trashed").execute();
			} catch (IOException e) {

			}

			if(file!=null)
			{
				GoogleDriveFile dFile = new GoogleDriveFile(file, driveHelper);
				dFile.setParentPath(parentPath);
				if(cacheEnabled) {
					entryCache.put(dFile.getAbsolutePath(), dFile);
					entryCache.put(path, dFile);
				}
				return dFile;
			}
			//if the value is not a file ID, treat it as a name and search for it
			childPath = childPath.replace("\\", "\\\\").replace("'", "\\'");
			try
			{
				// For the shared-with-me and starred pseudo folders, the search filters on that
				// property instead of on a parent, and the result is marked to match.
				if (parentPath.equals(GoogleDriveFile.SHARED_WITH_ME_ID)) {
					List<com.google.api.services.drive.model.File> files = driveHelper.getDrive().files().list()
							.setQ("sharedWithMe and trashed=false and name='" + childPath +"'")
							.setFields("files(capabilities/canEdit,createdTime,id,mimeType,modifiedTime,name,parents,shared,size,starred,trashed)").execute().getFiles();
					// When several files share the name, the first one returned is used.
					if (files != null && files.size() > 0) {
						com.google.api.services.drive.model.File dFile = files.get(0);
						GoogleDriveFile gFile = new GoogleDriveFile(dFile, driveHelper);
						gFile.setParentPath(GoogleDriveFile.SHARED_WITH_ME_ID);
						gFile.markSharedWithMe();
						if(cacheEnabled) {
							entryCache.put(gFile.getAbsolutePath(), gFile);
							entryCache.put(path, gFile);
						}
						return gFile;
					}
				} else if (parentPath.equals(GoogleDriveFile.STARRED_ID)) {
					List<com.google.api.services.drive.model.File> files = driveHelper.getDrive().files().list()
							.setQ("starred and trashed=false and name='" + childPath +"'")
							.setFields("files(capabilities/canEdit,createdTime,id,mimeType,modifiedTime,name,parents,shared,size,starred,trashed)").execute().getFiles();
					if (files != null && files.size() > 0) {
						com.google.api.services.drive.model.File dFile = files.get(0);
						GoogleDriveFile gFile = new GoogleDriveFile(dFile, driveHelper);
						gFile.setParentPath(GoogleDriveFile.STARRED_ID);
						gFile.markStarred();
						if(cacheEnabled) {
							entryCache.put(gFile.getAbsolutePath(), gFile);
							entryCache.put(path, gFile);
						}
						return gFile;
					}
				} else {
					FileList res = driveHelper.getDrive().files().list()
							.setQ("'" + parentPath + "' in parents and trashed=false and name='" + childPath + "'")
							.setFields("files(capabilities/canEdit,createdTime,id,mimeType,modifiedTime,name,parents,shared,size,starred,trashed)").execute();
					if (res != null && res.getFiles().size() > 0) {
						com.google.api.services.drive.model.File dFile = res.getFiles().get(0);
						GoogleDriveFile gFile = new GoogleDriveFile(dFile, driveHelper);
						gFile.setParentPath(parentPath);
						if(cacheEnabled) {
							entryCache.put(gFile.getAbsolutePath(), gFile);
							entryCache.put(path, gFile);
						}
						return gFile;
					}
				}
			}
			catch(Exception ex)
			{

			}

			return null;
	    }

	  public String getLastError() {
			return lastError;
		}

        /**
         * Returns a raw content stream for the active back end, passing the file's absolute path
         * as Drive id, Dropbox path or OneDrive identifier; the caller must close it. Errors
         * propagate as exceptions, and with no mode selected it returns null.
         */
        public InputStream openInputStream(ChooserFile file) throws IOException, DbxException
        {
            if(driveMode) {
				return driveHelper.getDrive().files().get(file.getAbsolutePath()).executeMediaAsInputStream();
			}
            else if(dropboxMode)
                return dropboxClient.files().download(file.getAbsolutePath()).getInputStream();
			else if(oneDriveMode)
				return oneDriveClient.getClient().d().b(file.getAbsolutePath()).getContent().a().get();

            return null;
        }

	    /**
	     * When the reported remote length is non-zero, reads the download stream in 8 KB blocks;
	     * when it is zero, lets the SDK write the download straight into the output. It then sets
	     * the local modification time, and any error gives false.
	     */
	    boolean downloadFromDropbox(Context context, ChooserFile chooserFile,
				String localFile) {

			try {
				OutputStream outputStream = SafFileUtils.openOutputStreamWrapped(context,localFile,cacheStore);
				InputStream drIn = null;
				try {
					long remoteLength = chooserFile.length();
					byte[] buffer = new byte[8192];
					int bytesRead = 0;
					if(remoteLength != 0) {
                        drIn = dropboxClient.files().download(chooserFile.getAbsolutePath()).getInputStream();
                        while ((bytesRead = drIn.read(buffer, 0, buffer.length)) > 0) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    } else {
					    dropboxClient.files().download(chooserFile.getAbsolutePath()).download(outputStream);
                    }
				} finally {
					try {
						outputStream.close();
						if (drIn != null){
							drIn.close();
						}

					} catch (Exception e2) {

					}
				}

				(new File(localFile)).setLastModified(chooserFile.lastModified());
				return true;
			} catch (Exception err) {

			}

			return false;
		}

		/**
		 * Joins folderPath and filePath with '/' and normalizes the result before the cache check.
		 * The root short cut applies only when both arguments are the root, e.g. ("root", "root").
		 * The provider branch caches its result even when null, and the get above treats that as a
		 * miss.
		 */
		public ChooserFile getChildFile(String folderPath, String filePath) {
			String combinedPath = normalizePath(folderPath+"/"+filePath);
			if(cacheEnabled) {
				ChooserFile cachedFile = entryCache.get(combinedPath);
				if (cachedFile != null)
					return cachedFile;
			}

            if(driveMode && (folderPath.equals("root")
                    || folderPath.equals(driveHelper.getRootId())) && (filePath.equals(folderPath)))
            {
                return driveHelper.getRootFile();
            }
            else if(oneDriveMode && (folderPath.equals("root")
					|| folderPath.equals(oneDriveClient.getRootId())) && (filePath.equals(folderPath)))
			{
				return oneDriveClient.getRootFile();
			}

			ChooserFile file = null;
			if(dropboxMode) {
				try {
					Metadata dropboxEntry = dropboxClient.files().getMetadata(combinedPath);
					if (dropboxEntry == null)
						return null;
					file = new DropboxFile(dropboxEntry);
				} catch (Exception ex) {
					return null;
				}
			}
			else if(driveMode)
				return fetchDriveFile(combinedPath);
			else if(oneDriveMode)
				return resolveOneDrivePath(combinedPath);
			else {
				file = fileProvider.getFile(combinedPath);
			}
			if(cacheEnabled)
				entryCache.put(combinedPath, file);

			return file;
	    }

	    /**
	     * Drive takes the destination's absolute path as folder id and childPath as the file name.
	     * Dropbox builds a full path without a doubled slash: "/" with "a.pdf" gives "/a.pdf", and
	     * "/Music" gives "/Music/a.pdf".
	     */
	    public boolean uploadFile(Context context, File fileToUpload, String childPath, ChooserFile destinationPath)
	    {
	    	if(driveMode)
	    	{
	    		return uploadToDrive(context, fileToUpload, childPath, destinationPath.getAbsolutePath());
	    	}
	    	else if(dropboxMode)
	    	{
	    		String dropboxPath = "";
	    		if(destinationPath.getAbsolutePath().equals("/"))
	    			dropboxPath = destinationPath.getAbsolutePath()+childPath;
	    		else
	    			dropboxPath = destinationPath.getAbsolutePath()+"/"+childPath;
	    		return uploadToDropbox(context, fileToUpload,dropboxPath);
	    	}
			else if(oneDriveMode)
			{
				return uploadToOneDrive(context,fileToUpload,destinationPath,childPath);
			}

	    	return false;
	    }

	    /**
	     * First deletes the first same-name, non-trashed file in the folder, ignoring errors. It
	     * then uploads with a parent set only when folderID is non-empty, and records the result
	     * in the cache under folderID + "/" + title. Any exception returns false; the local stream
	     * is closed on both paths.
	     */
	    boolean uploadToDrive(Context context, File fileToUpload, String title, String folderID)
	    {
			this.lastError = "";
			//check if file exists
			try {
				FileList list = driveHelper.getDrive().files().list()
						.setQ("name='" + title.replace("\\", "\\\\").replace("'", "\\'") + "' and '" + folderID + "' in parents and trashed=false")
						.execute();
				if(list != null && list.getFiles().size() > 0)
					driveHelper.getDrive().files().delete(list.getFiles().get(0).getId()).execute();
			} catch (Exception e) {
				//ignored, the upload goes ahead anyway
			}

			InputStream localIn;
			try {
				localIn = SafFileUtils.openFileInputStreamWrapped(context,fileToUpload,cacheStore);
				try {
					com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
					ArrayList<String> parents = new ArrayList<>();

					if(folderID.length()>0)
					{
						parents.add(folderID);
						body.setParents(parents);
					}

					body.setName(title);
					String mime = FileUtils.getMimeType(fileToUpload);
					if(mime != null)
						body.setMimeType(mime);

	                final BufferedInputStream is = new BufferedInputStream(localIn);
					// On each progress callback after cancellation, closes the buffered stream and
					// its source so further reads of the content fail and execute ends with an
					// exception.
					MediaHttpUploaderProgressListener mediaUploadProgressListener =
							uploader -> {
								if(cancelled){
									is.close();
									localIn.close();
								}
							};

					InputStreamContent isc = new InputStreamContent(FileUtils.getMimeType(fileToUpload), is);
					isc.setLength(fileToUpload.length());

					Drive.Files.Create req = driveHelper.getDrive().files().create(body, isc);
					req.setFields("capabilities/canEdit,createdTime,id,mimeType,modifiedTime,name,parents,shared,size,starred,trashed");
					req.getMediaHttpUploader().setProgressListener(mediaUploadProgressListener);
					// 2 MB chunks; the Google client library requires upload chunk sizes that are
					// multiples of 256 KB.
					req.getMediaHttpUploader().setChunkSize(2*1024*1024);
					com.google.api.services.drive.model.File uploadedFile = req.execute();
					if(cacheEnabled) {
						String cacheKey = folderID + "/" + title;
						if(uploadedFile != null)
							entryCache.put(folderID + "/" + title, new GoogleDriveFile(uploadedFile, driveHelper));
						else
							entryCache.remove(cacheKey);
					}
				} catch (Throwable t) {
					// Closes the input and rethrows so the outer catch returns false.
					try {
						localIn.close();
					} catch (Exception e2) {
					}
					throw t;
				}
			} catch (Exception e1) {
				return false;
			}
			try {
				localIn.close();
			} catch (Exception e1) {
			}
			return true;
		}

		  /**
		   * Files smaller than the chunk size go in one overwrite request; larger ones use an
		   * upload session that starts with one chunk, appends whole chunks and finishes with the
		   * rest. Each of at most five attempts reopens the local file and skips to the current
		   * offset, so a retry resumes where the previous attempt left off. A zero-length file
		   * always takes the single-request path.
		   */
		  boolean uploadToDropbox(Context context, File fileToUpload, String childPath ) {
				try {
					this.lastError = "";
					if(cancelled)
						return false;

					long length = fileToUpload.length();

					// Chunk size is 4 MB, 16 MB above 64 MB and 32 MB above 128 MB. A 100 MB file
					// uses 16 MB: the start sends 16 MB, five appends bring the offset to 96 MB,
					// and the finish sends the last 4 MB.
					long CHUNK_TAKE = 4*1024*1024;
					if(length > 128*1024*1024)
						CHUNK_TAKE = 32*1024*1024;
					else if(length > 64*1024*1024)
						CHUNK_TAKE = 16*1024*1024;


					String REMOTE_QUOTA_EXCEEDED = "insufficient_space";

					String session_id = null;
					long offset = 0;
					int count = 0;

					while (count < 5) {
						try (InputStream localIn = SafFileUtils.openFileInputStreamWrapped(context,fileToUpload,cacheStore)){
							long remaining = CHUNK_TAKE;
							if(offset>0)
								localIn.skip(offset);
							//small files are sent in a single request
							if(CHUNK_TAKE > length)
							{
								UploadBuilder appender = dropboxClient.files().uploadBuilder(childPath);
								appender.withMode(WriteMode.OVERWRITE);
								appender.withClientModified(new Date(fileToUpload.lastModified()));
								appender.uploadAndFinish(localIn);
								offset+=length;
								if(this.cacheEnabled)
									entryCache.remove(childPath);
								return true;
							}
							else if(session_id == null)
							{
								// The start request sends the first CHUNK_TAKE bytes; a retry with
								// the session already open skips it and resumes at offset. A file
								// of exactly 4 MB is sent entirely here and then finished with 0
								// bytes.
								session_id = dropboxClient.files().uploadSessionStart().uploadAndFinish(localIn, remaining).getSessionId();
								offset += remaining;
								if(cancelled)
									return false;
							}

							// remaining starts at CHUNK_TAKE only to enter the loop; each pass
							// recomputes it as the bytes left after offset.
							while (remaining > 0) {
								remaining = length - offset;
								if (remaining <= CHUNK_TAKE) { //last uploaded piece
									Metadata file = dropboxClient.files().uploadSessionFinish(new UploadSessionCursor(session_id, offset),
											new CommitInfo(childPath, WriteMode.OVERWRITE, false, new Date(fileToUpload.lastModified()),
													false, null, false)).uploadAndFinish(localIn, remaining);
									if(!cancelled && cacheEnabled)
									{
										if(file != null)
											entryCache.put(childPath, new DropboxFile(file));
										else
											entryCache.remove(childPath);
									}
									// A cancellation during the final request still returns false
									// and leaves the cache untouched.
									return !cancelled && file != null;
								} else {
									dropboxClient.files().uploadSessionAppendV2(new UploadSessionCursor(session_id, offset)).uploadAndFinish(localIn, CHUNK_TAKE);
									offset += CHUNK_TAKE;
									if(cancelled)
										return false;
								}
							}
						} catch(UploadErrorException ex){
							String errMessage = ex.getMessage();
							if(errMessage.contains(REMOTE_QUOTA_EXCEEDED)){
								this.lastError = context.getString(StringResourceIds.cloud_insufficient_space, context.getString(StringResourceIds.ab_dropbox_file));
							}
							return false;
						} catch (RetryException ex) {
							AppUtils.sleepQuietly(ex.getBackoffMillis());
						} catch (NetworkIOException ex) {
							//retry on the next attempt
						} catch (UploadSessionLookupErrorException ex) {
							// The server reports the offset it actually holds, so the next attempt
							// skips to that point in a freshly opened stream.
							if(ex.errorValue.isIncorrectOffset())
								offset = ex.errorValue.getIncorrectOffsetValue().getCorrectOffset();
							else
								return false;
						} catch (UploadSessionFinishErrorException ex) {
							if(ex.errorValue.isLookupFailed() && ex.errorValue.getLookupFailedValue().isIncorrectOffset())
								offset = ex.errorValue.getLookupFailedValue().getIncorrectOffsetValue().getCorrectOffset();
							else
								return false;
						} catch (Exception ex) {
							return false;
						}

						count++;
					}

					return false;
				} catch (Exception ex) {
					return false;
				}

			}

	    /**
	     * Chunk sizes are multiples of 320 KB: 1.25 MB by default, 10 MB above 64 MB, 20 MB above
	     * 128 MB and 40 MB above 256 MB. Zero-byte files skip the chunked upload. cancelled is
	     * checked only before the upload starts.
	     */
	    public boolean uploadToOneDrive(Context context, File fileToUpload, ChooserFile destinationFolder, String fileName)
	    {
			this.lastError = "";
			try {
				if(cancelled)
					return false;

				InputStream is = SafFileUtils.openFileInputStreamWrapped(context,fileToUpload,cacheStore);
				int fileSize = (int)fileToUpload.length();

				// larger files are sent in larger chunks
				int chunkSize = 320*1024*4;
				if(fileSize>256*1024*1024)
					chunkSize = 320*1024*128;
				else if(fileSize>128*1024*1024)
					chunkSize = 320*1024*64;
				else if(fileSize>64*1024*1024)
					chunkSize = 320*1024*32;

				// The "@name.conflictBehavior" = "replace" pair is the only option passed to the
				// chunked upload below.
				c.f.a.h.c_2 option = new c.f.a.h.c_2("@name.conflictBehavior", "replace");
				OneDriveFile folder = ((OneDriveFile)destinationFolder);
				// The stream is passed to the callback, which closes it; an empty file closes it here.
				StreamCloseCallback callback = new StreamCloseCallback(this, is);

				if (fileSize == 0) {
					//empty files are written directly instead of through an upload session
					is.close();
					oneDriveClient.getClient().d().b(folder.getItemId()).a(fileName).getContent().a().a(new byte[0]);
				} else {
					L r = oneDriveClient.getClient().d().b(folder.getItemId()).a(fileName).a(new b_2()).a().d();

					ChunkedUploader uploader = new ChunkedUploader<w>(r, oneDriveClient.getClient(), is, fileSize, w.class);
					uploader.upload(Collections.singletonList(option), callback, chunkSize, 3);
			    }
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

		    // True only means that the upload calls threw no exception; every caught exception
		    // prints a stack trace and returns false.
		    return true;
		}

	    /**
	     * Downloads into the app cache directory under the remote name with illegal characters
	     * replaced, using "tempFile" when that leaves nothing, and returns the same status as the
	     * download methods.
	     */
	    public boolean downloadToTempFile(Context context, ChooserFile remoteFile) {
	        String targetDir = FileUtils.getCacheDirPath(context)+"/";
	        String tempFileName = FileUtils.replaceIllegalChars(remoteFile.getName(),false,false);
	        if(tempFileName.length()<=0)
	        	tempFileName = "tempFile";
	        String tempFile = targetDir+tempFileName;

	        if(dropboxMode)
	    		return downloadFromDropbox(context,remoteFile, tempFile);
	    	else if(driveMode)
	    		return downloadFromDrive(context,remoteFile,tempFile);
			else if(oneDriveMode)
				return downloadFromOneDrive(context,remoteFile,tempFile);

	        return false;
	    }

	  /**
	   * Attaches the Drive client to the file and downloads into the output stream in 8 MB chunks,
	   * closing the stream afterwards. The progress listener sets the local modification time once
	   * the download reports completion; any exception gives false.
	   */
	  boolean downloadFromDrive(Context context, ChooserFile cloudFile, final String localFile) {

		try
		{
			final GoogleDriveFile file = (GoogleDriveFile)cloudFile;
			file.attachService(driveHelper);

	        OutputStream os = SafFileUtils.openOutputStreamWrapped(context,localFile,cacheStore);

			Drive.Files.Get request = driveHelper.getDrive().files().get(file.getAbsolutePath());
			request.getMediaHttpDownloader().setProgressListener(downloader -> {
				switch (downloader.getDownloadState()) {
					case MEDIA_COMPLETE:
						(new File(localFile)).setLastModified(file.lastModified());
						break;
				}
			});
			request.getMediaHttpDownloader().setChunkSize(8*1024*1024);
			try {
				request.executeMediaAndDownloadTo(os);
			} finally {
				os.close();
			}
		}
		catch(Exception ex)
		{
			return false;
		}

		return true;
	}

		/**
		 * cacheStore is set only in SD card URI mode with a document present. The cache map exists
		 * only when enableCache is true, and the cacheEnabled flag guards its use.
		 */
		public CloudFileManager(boolean enableCache) {
			if(StorageSettings.useSdCardUri && StorageSettings.sdCardDocument != null) {
				cacheStore = new DocumentFileWrapper(StorageSettings.sdCardDocument);
			}
		this.cacheEnabled = enableCache;
		if(this.cacheEnabled)
				this.entryCache = new HashMap<>();
		}

		/**
		 * A Dropbox entry deletes through the Dropbox provider in one call when that provider is
		 * active; anything else is removed by walking the tree with deleteRecursively.
		 */
		public void deleteFile(ChooserFile attachment) {
	        if(attachment instanceof DropboxFile && fileProvider instanceof  DropboxFileProvider){
	        	DropboxFileProvider dProvider = (DropboxFileProvider)fileProvider;
	            dProvider.deleteFile((DropboxFile)attachment);
            }
	        else
				deleteRecursively(attachment);
	    }

		/**
		 * Needs a provider, so connect must have built one first.
		 */
		public void configureProvider(FileChooserModes.SelectionMode selectionMode, final String filterPattern) {
			fileProvider.setSelectionMode(selectionMode);
			fileProvider.setFilterPattern(filterPattern);
		}

		public void setProviderFlags(int fChooserFlags) {
			fileProvider.setFlags(fChooserFlags);
		}

		/**
		 * Passes straight to the provider; the onlyFile array goes through unchanged.
		 */
		public List<ChooserFile> listChildren(ChooserFile parent, boolean[] onlyFile) throws Exception {
			return fileProvider.listFiles(parent, onlyFile);
		}
	}
