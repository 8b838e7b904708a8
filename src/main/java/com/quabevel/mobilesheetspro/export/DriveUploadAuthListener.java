/*
 * Passes Google Drive sign-in results to a CloudTransferManager through two flags: ready on
 * success, cancelled on failure.
 */
package com.quabevel.mobilesheetspro.export;

import group.pals.android.lib.ui.filechooser.GoogleDriveAuthManager;

/**
 * onAuthorized marks the uploader ready; onAuthFailed only sets its cancelled flag.
 */
class DriveUploadAuthListener implements GoogleDriveAuthManager.AuthListener {
    final CloudTransferManager uploader;

    DriveUploadAuthListener(CloudTransferManager uploader) {
        this.uploader = uploader;
    }

    @Override
    public void onAuthorized(GoogleDriveAuthManager authManager) {
        // Neither flag is ever reset here, so a later failure would leave ready set alongside
        // cancelled.
        uploader.ready = true;
    }

    @Override
    public void onAuthFailed(GoogleDriveAuthManager authManager) {
        uploader.cancelled = true;
    }
}
