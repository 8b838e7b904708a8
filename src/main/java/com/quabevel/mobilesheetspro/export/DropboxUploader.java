/*
 * Uploads a local file to Dropbox through a DbxClientV2 that it takes from a DropboxAuthenticator,
 * which the constructor wires to a DropboxUploadAuthListener. Callers register remote targets by
 * version number and choose one with selectEntry, setTarget or resolveFilePath. refreshState must
 * copy the client and the ready flag from the authenticator before upload can send anything.
 * upload sends small files in one request and larger ones in fixed-size chunks through an upload
 * session, reports progress, and retries up to five times from the last confirmed byte offset. The
 * volatile flags let a cancel or state refresh from another thread reach the uploading loop.
 */
package com.quabevel.mobilesheetspro.export;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.SparseArray;

import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.UploadSessionLookupErrorException;
import com.dropbox.core.v2.files.WriteMode;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;

import group.pals.android.lib.ui.filechooser.DropboxAuthenticator;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

public class DropboxUploader {
    DbxClientV2 service;
    DropboxAuthenticator fileChooser;
    Activity activity;
    String fileName;
    String filePath;
    String remoteFolder;
    /**
     * ready and stopped are written only by refreshState here, and upload returns null unless
     * ready is true and stopped is false once its wait ends.
     */
    volatile boolean ready = false;
    volatile boolean stopped = false;
    volatile boolean cancelled = false;

    public DropboxAuthenticator getFileChooser() {
        return fileChooser;
    }
    ProgressDialog progressDialog;
    String progressText;
    /**
     * Remote targets keyed by version number, with at most one Entry per version.
     */
    SparseArray<Entry> entries = new SparseArray<Entry>();

    public interface ProgressListener {
        /**
         * Receives a two-element array of bytes sent and total bytes, e.g. {16777216, 104857600}
         * after the first 16 MiB chunk of a 100 MiB file.
         */
        void onProgress(Long[] progressState);
    }

    public DropboxUploader(Activity activity) {
        this.activity = activity;
        fileChooser = new DropboxAuthenticator(this.activity, new DropboxUploadAuthListener(this));
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getRemoteFolder() {
        return remoteFolder;
    }

    /**
     * Must run before upload, since service and ready are taken from the authenticator only here;
     * a failed auth check also sets stopped, which makes upload return null at once.
     */
    public boolean refreshState() {
        boolean isConnected = fileChooser.checkForDropboxAuth();
        service = fileChooser.getDbxClient();
        this.ready = fileChooser.isAuthorized();
        stopped = !isConnected;
        return isConnected;
    }

    public boolean isBusy() {
        return fileChooser.isAuthorized() || fileChooser.isAuthStarted();
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Only fills filePath when it is unset, by putting fileName in the folder of the version's
     * entry; e.g. "/Music/old.pdf" with fileName "new.pdf" gives "/Music/new.pdf". With no entry
     * for the version, filePath stays empty.
     */
    public void resolveFilePath(int version) {
        if (this.filePath == null || this.filePath.length() == 0) {
            Entry entry = entries.get(version);
            if (entry != null) {
                String parent = new File(entry.path).getParent();
                // A file at the root has parent "/", so the separator is not added again, which
                // would give "//new.pdf".
                if (parent.equals("/")) {
                    filePath = "/" + this.fileName;
                } else {
                    filePath = parent + "/" + this.fileName;
                }
            }
        }
    }

    public void setTarget(String fileName, String filePath) {
        this.fileName = fileName;
        this.filePath = filePath;
    }

    /**
     * A repeated version reuses its Entry and overwrites its name and path.
     */
    public void addEntry(int version, String name, String remotePath) {
        Entry e = entries.get(version);
        if (e == null) {
            e = new Entry();
            entries.put(version, e);
        }
        e.name = name;
        e.path = remotePath;
    }

    /**
     * Returns "success" when the upload finished and the remote file could be read back. Returns
     * null when stopped, cancelled, not ready, the read-back finds nothing or every retry fails,
     * and otherwise an error message for display.
     */
    final String upload(File currFile, String cloudPath, String remotePath, ProgressListener listener) {
        if (stopped) return null;

        long max_chunk_size;

        // wait while the connection is still being established
        while (!stopped && !ready && !fileChooser.isAuthorized() && fileChooser.isAuthStarted()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return null;
            }
        }
        if (stopped || !ready) return null;

        try {
            if (cancelled) {
                return null;
            }

            // upload in chunks if the file is large enough
            String uploadId = null;
            long finalLength = currFile.length();
            // Picks the chunk size from the file size: over 128 MiB uses 32 MiB, over 64 MiB uses
            // 16 MiB, anything else 4 MiB.
            if (finalLength > 1024*1024*128) max_chunk_size = 1024*1024*32;
            else if (finalLength > 1024*1024*64) max_chunk_size = 1024*1024*16;
            else max_chunk_size = 1024*1024*4;
            long cursor = 0;

            // Holds the cloudPath argument, which getRemoteFolder returns afterwards.
            remoteFolder = cloudPath;

            // try to upload
            int retries = 0;
            // uploadId and cursor live outside this loop, so each retry goes on with the same
            // session from the last known offset.
            while (retries < 5) {
                String message = "success";
                try (InputStream is = SafFileUtils.openFileInputStream(activity, currFile)) {
                    // resume where the previous attempt stopped
                    if (cursor > 0) {
                        // Each attempt reopens the stream, so bytes the server already has are
                        // skipped to line it up with cursor.
                        is.skip(cursor);
                    }

                    // small file
                    if (max_chunk_size > finalLength) {
                        UploadBuilder uploader = service.files().uploadBuilder(remotePath);
                        uploader.withMode(WriteMode.OVERWRITE);
                        uploader.withClientModified(new Date(currFile.lastModified()));
                        uploader.uploadAndFinish(is);
                        cursor += finalLength;

                        if (listener != null) {
                            listener.onProgress(new Long[]{cursor, finalLength});
                        }

                        Metadata fileInfo = service.files().getMetadata(remotePath);
                        if (fileInfo == null) {
                            message = null;
                        }
                        return message;
                    }

                    // Start the upload session
                    if (uploadId == null) {
                        uploadId = service.files().uploadSessionStart().uploadAndFinish(is, max_chunk_size).getSessionId();
                        // cursor advances only after a chunk call returns, so a chunk that fails
                        // partway is sent again from its start.
                        cursor += max_chunk_size;
                        if (cancelled) {
                            return null;
                        }
                        if (listener != null) {
                            listener.onProgress(new Long[]{cursor, finalLength});
                        }
                    }

                    while (true) {
                        long remaining = finalLength - cursor;
                        // For a 100 MiB file with 16 MiB chunks, the start and five appends bring
                        // cursor to 96 MiB, and the last 4 MiB are sent here with the commit.
                        if (remaining <= max_chunk_size) {
                            // last chunk, commit the session
                            DbxUserFilesRequests uploadManager = service.files();
                            UploadSessionCursor sessionCursor = new UploadSessionCursor(uploadId, cursor);
                            WriteMode mode = WriteMode.OVERWRITE;
                            Date date = new Date(currFile.lastModified());
                            uploadManager.uploadSessionFinish(sessionCursor,
                                    new CommitInfo(remotePath, mode, false, date, false, null, false))
                                    .uploadAndFinish(is, remaining);
                            cursor += remaining;
                            if (cancelled) {
                                return null;
                            }
                            if (listener != null) {
                                listener.onProgress(new Long[]{cursor, finalLength});
                            }
                            Metadata fileInfo = service.files().getMetadata(remotePath);
                            if (fileInfo == null) {
                                message = null;
                            }
                            return message;
                        }

                        // A middle chunk; cancel is checked only between chunks, so a chunk
                        // already being sent always finishes first.
                        service.files().uploadSessionAppendV2(new UploadSessionCursor(uploadId, cursor)).uploadAndFinish(is, max_chunk_size);
                        cursor += max_chunk_size;
                        if (cancelled) {
                            return null;
                        }
                        if (listener != null) {
                            listener.onProgress(new Long[]{cursor, finalLength});
                        }
                    }
                } catch (RetryException e) {
                    // Waits for the delay the server asked for before the next attempt, which
                    // still counts toward the five.
                    AppUtils.sleepQuietly(e.getBackoffMillis());
                } catch (NetworkIOException e) {
                    // retry
                } catch (UploadSessionLookupErrorException e) {
                    if (e.errorValue.isIncorrectOffset()) {
                        // The server reports the offset it actually holds, and the next attempt
                        // skips to there.
                        cursor = e.errorValue.getIncorrectOffsetValue().getCorrectOffset();
                    } else {
                        return null;
                    }
                } catch (UploadSessionFinishErrorException e) {
                    if (e.errorValue.isLookupFailed() && e.errorValue.getLookupFailedValue().isIncorrectOffset()) {
                        cursor = e.errorValue.getLookupFailedValue().getIncorrectOffsetValue().getCorrectOffset();
                    } else {
                        return null;
                    }
                }
                retries++;
            }
            // All five attempts failed.
            return null;
        } catch (UploadErrorException e) {
            // Reached when an UploadErrorException escapes the retry loop, which does not catch
            // it; the lack of space is found by a substring of the message.
            if (e.getMessage().contains("insufficient_space")) {
                return activity.getString(StringResourceIds.cloud_insufficient_space,
                        activity.getString(StringResourceIds.ab_dropbox_file));
            }
            return e.getMessage();
        } catch (Exception e) {
            // getMessage can be null, so callers can get null here as well as on the documented
            // paths.
            return e.getMessage();
        } finally {
            // Runs on every return, success included, so a cached copy is deleted even after a
            // cancel or failure.
            cleanupCache(currFile);
        }
    }

    private void cleanupCache(File currFile) {
        try {
            File cacheDir = FileUtils.getCacheDirectory(activity);
            // A plain prefix match on absolute paths; files outside the cache directory are never
            // deleted, and any error is swallowed so cleanup cannot replace the upload's result.
            if (currFile.getAbsolutePath().startsWith(cacheDir.getAbsolutePath())) {
                currFile.delete();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces the last path segment by joining FileUtils.getParentPath of the old path with
     * newName; unknown versions are ignored.
     */
    public void renameEntry(int version, String newName) {
        Entry entry = entries.get(version);
        if (entry != null) {
            entry.name = newName;
            entry.path = FileUtils.getParentPath(entry.path) + "/" + newName;
        }
    }

    /**
     * Copies the entry into fileName and filePath, which the two-argument transfer uploads to.
     */
    public void selectEntry(int version) {
        Entry entry = entries.get(version);
        if (entry != null) {
            this.fileName = entry.name;
            this.filePath = entry.path;
        }
    }

    public String transfer(File currFile, ProgressListener listener) {
        return upload(currFile, fileName, filePath, listener);
    }

    public String transfer(File currFile, String fileName, String filePath, ProgressListener listener) {
        // fileName is passed as cloudPath, so remoteFolder ends up holding the name.
        return upload(currFile, fileName, filePath, listener);
    }

    public void startTransfer(File currFile) {
        this.progressText = activity.getString(StringResourceIds.cloud_transfer_pct);
        // progressText is set before the task is built, and the task receives this uploader and
        // the file.
        new CloudUploadTask(this, currFile).execute(new Void[0]);
    }

    /**
     * Nothing in this class clears the flag, so every later upload on this instance returns null
     * at its first cancel check.
     */
    public void cancel() {
        this.cancelled = true;
    }

    /**
     * Inner class, so each Entry holds a reference to the uploader that made it.
     */
    public class Entry {
        public String name;
        public String path;
    }
}
