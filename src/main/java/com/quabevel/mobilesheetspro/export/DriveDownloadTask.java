/*
 * Downloads Google Drive files into the app's cache directory on a background thread while a
 * progress dialog is shown. onPreExecute, on the UI thread, starts Drive authorization, whose
 * completion sets fileService and then chooserReady. doInBackground waits on that flag before
 * downloading each file, and may also fetch audio files sharing the file's base name from the same
 * folder. Progress flows from the Drive downloader through publishProgress to the dialog, and
 * onPostExecute passes the saved paths to the callback. savedPaths is shared with the dialog's
 * cancel listener, which deletes those files.
 */
package com.quabevel.mobilesheetspro.export;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.GoogleDriveAuthManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DriveDownloadTask extends AsyncTask<ChooserFile, Double, List<String>> {
    public interface DownloadCallback {
        void onFinished(List<String> filePaths);

        void onError(String error);
    }

    final WeakReference<Activity> activityRef;
    /**
     * The task itself, used by the dialog's cancel listener to cancel it.
     */
    final DriveDownloadTask self;
    final String progressFormat;
    final DownloadCallback callback;

    /**
     * Every main file saved so far, guarded by its own lock because the background thread adds to
     * it while the UI thread may delete its files on cancel.
     */
    final ArrayList<String> savedPaths = new ArrayList<>();

    /**
     * Written by the authorization callback and read on the background thread, hence volatile;
     * chooserReady is set after fileService, so a reader that sees the flag also sees the service.
     */
    volatile group.pals.android.lib.ui.filechooser.services.GoogleDriveClient fileService;
    GoogleDriveAuthManager chooser;
    volatile boolean chooserReady = false;
    /**
     * When true, and the library setting for automatic audio association is on, each download also
     * pulls matching audio files from the same folder.
     */
    boolean searchSiblings;
    ProgressDialog progressDialog = null;
    /**
     * Name of the file being downloaded, set on the background thread and shown in each progress
     * message.
     */
    String currentName = "";

    public DriveDownloadTask(Activity activity, DownloadCallback callback) {
    this(activity, callback, false);
}

    public DriveDownloadTask(Activity activity, DownloadCallback callback, boolean deep) {
        this.activityRef = new WeakReference<>(activity);
        this.self = this;
        this.callback = callback;
        this.progressFormat = activity.getString(StringResourceIds.cloud_transfer_pct);
        searchSiblings = deep;
    }

    public GoogleDriveAuthManager getChooser() {
        return this.chooser;
    }

    /**
     * Runs the task on the given files, copied into an array for the varargs execute.
     */
    public DriveDownloadTask start(List<ChooserFile> fileRoots) {
        execute(toArray(fileRoots));
        return this;
    }

    @Override
    protected void onPostExecute(List<String> files) {
        Activity activity = activityRef.get();
        // If the activity has gone or is finishing, nothing further happens, not even dismissing
        // the dialog.
        if(activity == null || activity.isFinishing()) {
            return;
        }
        AppUtils.dismissSafely(progressDialog);

        // A null or empty result calls neither callback method.
        if (files != null && files.size() > 0) {
            callback.onFinished(files);
        }
        super.onPostExecute(files);
    }

    @Override
    protected void onPreExecute() {
        Activity activity = activityRef.get();
        if(activity == null) {
            return;
        }

        try {
            // Created once and exposed through getChooser; DriveDownloadAuthListener receives this
            // task.
            if (chooser == null) {
                chooser = new GoogleDriveAuthManager(activity, new DriveDownloadAuthListener(this));
            }
            chooser.authorize(() -> {
                fileService = chooser.getDriveService();
                chooserReady = true;
            });
        } catch (Exception ex) {
            String message = ex.toString();
            reportError(message);
            cancel(true);
            return;
        }

        // The back button can cancel the dialog but touching outside cannot; cancelling stops the
        // task with interruption and deletes each file in savedPaths.
        progressDialog = ProgressDialog.show(activity
        , activity.getString(StringResourceIds.starting_cloud_download, activity.getString(StringResourceIds.ab_drive_file))
        , activity.getString(StringResourceIds.initiating_cloud_connection
        , activity.getString(StringResourceIds.ab_drive_file)), false, true
        , dialog -> {
            self.cancel(true);
            synchronized (savedPaths)
            {
                for(String filePath : savedPaths) {
                    new File(filePath).delete();
                }
            }
        });
        progressDialog.setCanceledOnTouchOutside(false);
        super.onPreExecute();
    }

    public static ChooserFile[] toArray(List<ChooserFile> files) {
        int size = files.size();
        ChooserFile[] arr = new ChooserFile[size];
        for(int i=0; i<size; ++i) {
            arr[i] = files.get(i);
        }
        return arr;
    }

    void reportError(String msg) {
        if(callback != null) {
            callback.onError(msg);
        }
    }

    @Override
    protected List<String> doInBackground(ChooserFile... files) {
        // Polls every 50 ms until authorization finishes or the task is cancelled; an interrupt
        // ends the task with a null result.
        while(!chooserReady&&!isCancelled()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return null;
            }
        }
        if(!chooserReady) {
            return null;
        }

        ArrayList<String> newPaths = new ArrayList<>();
        for(ChooserFile file : files) {
            String downloadedFile = downloadFile(file);
            // Checked after each download so a file finished during cancellation is not recorded.
            if(isCancelled()) {
                break;
            }

            // downloadFile returns an empty path on failure, so a failed file is skipped and the
            // rest continue.
            if (downloadedFile.length() > 0) {
                synchronized (savedPaths) {
                    newPaths.add(downloadedFile);
                    savedPaths.add(downloadedFile);
                }
                // Audio files found here are saved to the cache but added to neither list, so they
                // are not passed to the callback.
                if(searchSiblings
                        && LibrarySettings.associateAudioAutomatically) {
                    // Any failure in the search or in these extra downloads is ignored and never
                    // affects the main result.
                    try {
                        String parentId = file.getParent();
                        // escape backslashes and quotes for the Drive query string
                        String cleanFileName = FileUtils.getBaseName(file.getName(), false)
                                .replace("\\", "\\\\").replace("'", "\\'");
                        Drive.Files.List request = fileService.getDrive().files().list();

                        // Builds '<parent>' in parents and trashed=false and (name =
                        // '<base><ext0>' or name = '<base><ext1>' ...), with one name test per
                        // audioExtensions entry appended directly to the base name.
                        StringBuilder query = new StringBuilder();
                        query.append("'");
                        query.append(parentId);
                        query.append("'");
                        query.append(" in parents and trashed=false");
                        query.append(" and (");
                        query.append("name = '");
                        query.append(cleanFileName);
                        query.append(FileUtils.audioExtensions[0]);
                        query.append("'");
                        for(int i=1; i < FileUtils.audioExtensions.length; ++i) {
                            query.append(" or ");
                            query.append("name = '");
                            query.append(cleanFileName);
                            query.append(FileUtils.audioExtensions[i]);
                            query.append("'");
                        }
                        query.append(")");
                        request.setQ(query.toString());
                        // Only the listed metadata fields are requested for each match.
                        request.setFields("files(capabilities/canEdit,createdTime,id,mimeType,modifiedTime,name,parents,shared,size,starred,trashed)");

                        FileList filelist = request.execute();
                        List<com.google.api.services.drive.model.File> items = filelist.getFiles();
                        for (com.google.api.services.drive.model.File child : items) {
                            downloadFile(new group.pals.android.lib.ui.filechooser.remote.GoogleDriveFile(child, fileService));
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return newPaths;
    }

    @Override
    protected void onProgressUpdate(Double... values) {
        // Converts the downloader's 0..1 fraction to a rounded percent: 0.426 becomes 43.
        int percentage = (int)(100.0*values[0] + 0.5);
        progressDialog.setMessage(String.format(progressFormat, currentName, percentage));
        super.onProgressUpdate(values);
    }

    /**
     * Saves one Drive file to the cache directory under its name with illegal characters replaced,
     * or tempFile when nothing is left, and returns that path. Returns an empty string when the
     * activity is gone or the download fails, reporting the failure to the callback unless the
     * task was cancelled.
     */
    String downloadFile(ChooserFile file) {
        Activity activity = activityRef.get();
        if(activity == null) {
            return "";
        }
        try {
            // A ChooserFile that is not a GoogleDriveFile fails this cast and takes the error path
            // below.
            group.pals.android.lib.ui.filechooser.remote.GoogleDriveFile driveFile = (group.pals.android.lib.ui.filechooser.remote.GoogleDriveFile)file;
            driveFile.attachService(fileService);

            String localPath = FileUtils.getCacheDirPath(activity) + "/";
            currentName = FileUtils.replaceIllegalChars(driveFile.getName(), false, false);
            localPath += currentName.length() > 0 ? currentName : "tempFile";
            final String fLocalPath = localPath;

            try (FileOutputStream fos = new FileOutputStream(localPath)) {
            // The chooser file's absolute path is passed as the Drive file id.
            Drive.Files.Get request = fileService.getDrive().files().get(driveFile.getAbsolutePath());

            // On completion the local file takes the Drive file's modification time; while in
            // progress each fraction is published to the dialog.
            request.getMediaHttpDownloader().setProgressListener((MediaHttpDownloader downloader) -> {
                switch(downloader.getDownloadState()) {
                    case MEDIA_COMPLETE:
                        new File(fLocalPath).setLastModified(driveFile.lastModified());
                        break;
                    case MEDIA_IN_PROGRESS:
                        publishProgress(downloader.getProgress());
                        break;
                }
            });
            // Resets the dialog to 0% under the new file name before any bytes arrive.
            publishProgress(0.0);
            // Downloads in 8 MiB chunks.
            request.getMediaHttpDownloader().setChunkSize(8 * 1024 * 1024);
            request.executeMediaAndDownloadTo(fos);
            }
            return localPath;
        } catch(Exception e) {
            if(!isCancelled()) {
                String msg = activity.getString(StringResourceIds.cloud_file_error
                        , currentName, e.toString()
                        , activity.getString(StringResourceIds.ab_drive_file));
                reportError(msg);
            }
        }
        return "";
    }
}
