package com.quabevel.mobilesheetspro.export;

import group.pals.android.lib.ui.filechooser.GoogleDriveAuthManager;

/**
 * a lets doInBackground stop waiting; b cancels the task without interrupting it.
 */
class ChooserReadyListener implements GoogleDriveAuthManager.AuthListener {
    final DriveDownloadTask task;

    ChooserReadyListener(DriveDownloadTask task) {
        this.task = task;
    }

    @Override
    public void onAuthorized(GoogleDriveAuthManager authManager) {
        task.chooserReady = true;
    }

    @Override
    public void onAuthFailed(GoogleDriveAuthManager authManager) {
        task.cancel(false);
    }
}
