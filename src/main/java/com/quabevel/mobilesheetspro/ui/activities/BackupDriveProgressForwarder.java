/*
 * Adapts CloudTransferManager's progress callback to BackupActivity.BackupTask: onProgress hands
 * each value unchanged to onTransferProgress, with no scaling, filtering or thread switch in
 * between.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import com.quabevel.mobilesheetspro.export.CloudTransferManager;

// Forwards transfer progress to the backup task.
public final class BackupDriveProgressForwarder implements CloudTransferManager.ProgressListener {
    private final BackupActivity.BackupTask callback;

    public BackupDriveProgressForwarder(BackupActivity.BackupTask callback) {
        this.callback = callback;
    }

    @Override
    public final void onProgress(double progress) {
        callback.onTransferProgress(progress);
    }
}
