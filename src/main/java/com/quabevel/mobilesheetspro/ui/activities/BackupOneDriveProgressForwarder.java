/*
 * Adapts RemoteUploader's progress callback to BackupActivity.BackupTask: onProgress hands each
 * value unchanged to onUploadProgress, with no scaling, filtering or thread switch in between.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import com.quabevel.mobilesheetspro.export.RemoteUploader;

// Forwards upload progress to the backup task.
public final class BackupOneDriveProgressForwarder implements RemoteUploader.ProgressListener {
    private final BackupActivity.BackupTask callback;

    public BackupOneDriveProgressForwarder(BackupActivity.BackupTask callback) {
        this.callback = callback;
    }

    @Override
    public final void onProgress(double progress) {
        callback.onUploadProgress(progress);
    }
}
