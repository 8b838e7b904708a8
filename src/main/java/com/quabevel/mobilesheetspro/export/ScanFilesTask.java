/*
 * Copies each picked remote file into the app cache directory on a background thread, then reports
 * the local paths or an error on the UI thread. The task holds the activity weakly: it needs it
 * for the cache directory and error text, and its callbacks run only while it is still alive.
 * doInBackground records a failure in the error field, and onPostExecute reads it to choose which
 * callback runs.
 */
package com.quabevel.mobilesheetspro.export;

import android.app.Activity;
import android.os.AsyncTask;

import com.quabevel.mobilesheetspro.common.StringResourceIds;

import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.remote.OneDriveFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the picked OneDrive files into the app cache directory and reports their local paths:
 * the OneDrive counterpart of CloudDownloadTask (Dropbox) and DriveDownloadTask (Drive).
 */
public class ScanFilesTask extends AsyncTask<ChooserFile, Void, List<String>> {
    public interface ScanCallback {
        void onFinished(List<String> filePaths);

        void onError(String error);
    }

    /** The picker's form of the callback: the chosen local paths, or the message of a failure. */
    public interface Callback {
        void onFilesSelected(List<String> selectedFiles);

        void onErrorMessage(String errorMessage);
    }

    /**
     * Weak, so the running task does not keep the activity alive; once it is gone, no file is
     * copied and no callback runs.
     */
    final WeakReference<Activity> activityRef;
    final ScanCallback callback;
    /**
     * Set on the background thread and read in onPostExecute; each failure overwrites it, so only
     * the last failed file's message is kept.
     */
    String error = null;

    public ScanFilesTask(Activity activity, ScanCallback callback) {
        this.activityRef = new WeakReference<>(activity);
        this.callback = callback;
    }

    /**
     * execute takes varargs, hence the array; returning this lets the caller keep the task.
     */
    public ScanFilesTask start(List<ChooserFile> files) {
        execute(files.toArray(new ChooserFile[0]));
        return this;
    }

    @Override
    protected List<String> doInBackground(ChooserFile... files) {
        Activity activity = activityRef.get();
        ArrayList<String> paths = new ArrayList<>();
        if (activity == null) {
            return paths;
        }
        File cacheDir = FileUtils.getCacheDirectory(activity);
        // One 64 KiB buffer is reused for every file.
        byte[] buffer = new byte[64 * 1024];
        for (ChooserFile file : files) {
            // Cancellation is checked only between files; a copy already under way runs to its
            // end.
            if (isCancelled()) {
                break;
            }
            // Every file passed must be a OneDriveFile.
            OneDriveFile source = (OneDriveFile) file;
            // The name is cleaned by replaceIllegalChars, so two files whose cleaned names match
            // are written to the same cache file, and the later one replaces the earlier.
            File outFile = new File(cacheDir, FileUtils.replaceIllegalChars(source.getName(), false, false));
            try (InputStream in = source.getService().getClient().d().b(source.getItemId()).getContent().a().get();
                 OutputStream out = new FileOutputStream(outFile)) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                // A path is added only after its whole stream was copied without an exception.
                paths.add(outFile.getAbsolutePath());
            } catch (Exception e) {
                // A failed file is left out of paths, and the loop goes on to the next file.
                error = activity.getString(StringResourceIds.unable_to_load_file, source.getName());
            }
        }
        return paths;
    }

    @Override
    protected void onPostExecute(List<String> paths) {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // An error wins even when other files were copied; with no error and an empty list,
        // neither callback runs.
        if (error != null) {
            callback.onError(error);
        } else if (!paths.isEmpty()) {
            callback.onFinished(paths);
        }
    }
}
