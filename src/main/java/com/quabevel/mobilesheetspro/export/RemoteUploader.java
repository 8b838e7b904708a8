/*
 * Logs in through a OneDriveSession and uploads a local file to a named item under a remote
 * folder. connect resets ready and cancelled, and the login callbacks set them. doUpload, reached
 * through upload, uploadTo or the UploadTask started by uploadInBackground, polls these flags
 * before sending anything. fileName and folderId hold the current target, while the entries map
 * keeps name and folder pairs by position that restoreEntry and restoreFolderId copy back into
 * that target. doUpload returns "success" or null, and afterwards deletes the uploaded file when
 * it lies in the cache directory.
 */
package com.quabevel.mobilesheetspro.export;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.SparseArray;

import c.f.a.d.L;
import c.f.a.d.w;
import c.f.a.h.c_2;

import com.quabevel.mobilesheetspro.storage.SafFileUtils;

import group.pals.android.lib.ui.filechooser.OneDriveSession;
import group.pals.android.lib.ui.filechooser.services.OneDriveService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collections;

public class RemoteUploader {
    public static interface ProgressListener {
        void onProgress(double progress);
    }

    /**
     * Name and folder id pair kept per position in entries.
     */
    public class Entry {
        public String name;
        public String folderId;
    }

    OneDriveSession chooser;
    Activity activity;
    OneDriveService chooserService;
    ProgressDialog progressDialog;
    /**
     * ready becomes true only in the login success callback and cancelled only in the login cancel
     * callback; connect clears both before logging in.
     */
    boolean ready = false;
    boolean cancelled = false;
    boolean stopped = false;
    SparseArray<Entry> entries = new SparseArray();
    String fileName;
    String parentId;
    String folderId;

    public RemoteUploader(Activity activity) {
        this.activity = activity;
        this.chooser = new OneDriveSession(activity);
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getFolderId() {
        return this.folderId;
    }

    public void connect(final Runnable successCallback) {
        this.ready = false;
        this.cancelled = false;
        this.chooser.login(new Runnable(){

            @Override
            public void run() {
                // The service is stored before ready is set and before the optional callback runs,
                // so that callback can write and upload through it.
                RemoteUploader.this.chooserService = RemoteUploader.this.chooser.getService();
                RemoteUploader.this.ready = true;
                if (successCallback != null) {
                    successCallback.run();
                }
            }
        }, new Runnable(){

            @Override
            public void run() {
                RemoteUploader.this.cancelled = true;
            }
        });
    }

    public void restoreFolderId(int pos) {
        // Only fills a null or empty folderId; a known folder is kept, and an unknown position
        // changes nothing.
        if (this.folderId == null || this.folderId.length() == 0) {
            RemoteUploader.Entry e = this.entries.get(pos);
            if (e != null) {
                this.folderId = e.folderId;
            }
        }
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setEntryName(int pos, String name) {
        RemoteUploader.Entry e = this.entries.get(pos);
        if (e != null) {
            e.name = name;
        }
    }

    public String getParentId() {
        return this.parentId;
    }

    final String doUpload(File uploadFile, String uploadName, String parentFolderId, final ProgressListener progressListener) {
        if (this.cancelled) {
            return null;
        }
        // Polls every 50 ms while the chooser's login is in progress, until connect has finished or
        // the session is cancelled; the check below rejects a cancelled or unfinished login.
        while (!this.ready && !this.cancelled && this.chooser.isLoginInProgress()) {
            try {
                Thread.sleep(50);
            }
            catch (InterruptedException e) {
                return null;
            }
        }
        // Reaching here without ready, for example when login stopped being in progress without
        // succeeding, also fails with null.
        if (this.cancelled || !this.ready) {
            return null;
        }
        try {
            InputStream uploadStream = SafFileUtils.openFileInputStream(this.activity, uploadFile);
            this.parentId = uploadName;
            long fileSize = uploadFile.length();
            // Larger files are sent in larger chunks
            int chunkSize = 1310720;
            if (fileSize > 268435456) {
                chunkSize = 41943040;
            } else if (fileSize > 134217728) {
                chunkSize = 20971520;
            } else if (fileSize > 67108864) {
                chunkSize = 10485760;
            }
            // Asks the service to replace an existing item with the same name instead of failing
            // on the conflict.
            c_2 nvp = new c_2("@name.conflictBehavior", "replace");
            UploadProgressListener wrapperListener = new UploadProgressListener(this, progressListener, uploadStream);
            // An empty file is written in one content request with a zero-length body instead of a
            // chunked session.
            if (fileSize == 0) {
                this.chooserService.getClient().d().b(parentFolderId).a(uploadName).getContent().a().a(new byte[0]);
            } else {
                L uploader = this.chooserService.getClient().d().b(parentFolderId).a(uploadName).a(new c.f.a.d.b_2()).a().d();
                new ChunkedUploader<>(uploader, this.chooserService.getClient(), uploadStream, fileSize, w.class).upload(Collections.singletonList(nvp), wrapperListener, chunkSize, 3);
            }
            // The item is fetched back by folder and name; a null result counts as failure.
            w item = this.chooserService.getClient().d().b(parentFolderId).a(uploadName).a().get();
            if (item == null) {
                return null;
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            // Remove the temporary copy if it was written to the cache directory
            try {
                File cacheDir = FileUtils.getCacheDirectory(this.activity);
                // Files outside the cache directory are left in place; any error while deleting is
                // ignored.
                if (uploadFile.getAbsolutePath().startsWith(cacheDir.getAbsolutePath())) {
                    uploadFile.delete();
                }
            }
            catch (Exception fileException) {}
        }
        return "success";
    }

    public void setFileAndFolder(String fileName, String folderId) {
        this.fileName = fileName;
        this.folderId = folderId;
    }

    public void putEntry(int pos, String fileName, String folderId) {
        // Creates the entry on first use of a position and otherwise overwrites both of its
        // fields.
        RemoteUploader.Entry e = this.entries.get(pos);
        if (e == null) {
            e = new RemoteUploader.Entry();
            this.entries.put(pos, e);
        }
        e.name = fileName;
        e.folderId = folderId;
    }

    public String upload(File uploadFile, final ProgressListener progressListener) {
        // Uses the current fileName and folderId, as set by setFileAndFolder or restoreEntry.
        return this.doUpload(uploadFile, this.fileName, this.folderId, progressListener);
    }

    public String uploadTo(File uploadFile, String uploadName, String parentFolderId, final ProgressListener progressListener) {
        return this.doUpload(uploadFile, uploadName, parentFolderId, progressListener);
    }

    public void cancel() {
        this.stopped = true;
    }

    public void uploadInBackground(File uploadFile) {
        // Runs the upload in an UploadTask built from this uploader and the file.
        new UploadTask(this, uploadFile).execute(new Void[0]);
    }

    public void restoreEntry(int pos) {
        // An unknown position leaves the current target unchanged; a known one replaces both name
        // and folder id, unlike restoreFolderId.
        RemoteUploader.Entry e = this.entries.get(pos);
        if (e != null) {
            this.fileName = e.name;
            this.folderId = e.folderId;
        }
    }
}
