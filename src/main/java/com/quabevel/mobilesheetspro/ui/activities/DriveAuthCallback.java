/*
 * Continues or abandons a BatchImportActivity import based on the Google Drive authorization
 * result. On success it stores the helper's Drive service in authResult before calling
 * startImport, so the import finds it ready. On failure it clears the keep-screen-on flag and
 * dismisses the progress dialog.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import android.view.WindowManager;

import com.quabevel.mobilesheetspro.storage.AppUtils;

import group.pals.android.lib.ui.filechooser.GoogleDriveAuthManager;

class DriveAuthCallback implements GoogleDriveAuthManager.AuthListener {
    final BatchImportActivity activity;

    DriveAuthCallback(BatchImportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAuthorized(GoogleDriveAuthManager source) {
        activity.authResult = activity.authHelper.getDriveService();
        activity.startImport();
    }

    @Override
    public void onAuthFailed(GoogleDriveAuthManager source) {
        // Let the screen turn off again
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Dismissal is attempted only while the dialog is still showing.
        if (activity.progressDialog.isShowing())
            AppUtils.dismissSafely(activity.progressDialog);
    }
}
