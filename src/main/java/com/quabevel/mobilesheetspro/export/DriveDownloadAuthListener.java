/*
 * Passes the result of Google Drive sign-in to a waiting download task, either setting its
 * chooserReady flag or cancelling it.
 */
package com.quabevel.mobilesheetspro.export;

import group.pals.android.lib.ui.filechooser.GoogleDriveAuthManager;

/**
 * onAuthorized lets doInBackground stop waiting; onAuthFailed cancels the task without interrupting it.
 */
class DriveDownloadAuthListener implements GoogleDriveAuthManager.AuthListener {
    /**
     * The download task whose state both callbacks change; it is set once in the constructor.
     */
    final DriveDownloadTask task;

    DriveDownloadAuthListener(DriveDownloadTask task) {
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
