/*
 * Handles the Dropbox authentication outcome for BatchImportActivity. Success calls startImport
 * directly, and failure drops the keep-screen-on flag and dismisses the progress dialog if it is
 * showing.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import android.view.WindowManager;

import com.quabevel.mobilesheetspro.storage.AppUtils;

import group.pals.android.lib.ui.filechooser.DropboxAuthenticator;

class DropboxAuthCallback implements DropboxAuthenticator.DropboxAuthListener {
    final BatchImportActivity activity;

    DropboxAuthCallback(BatchImportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAuthFailed(DropboxAuthenticator source) {
        // Let the screen turn off again
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (activity.progressDialog.isShowing())
            AppUtils.dismissSafely(activity.progressDialog);
    }

    @Override
    public void onAuthSucceeded(DropboxAuthenticator source) {
        // Unlike the Drive path, no service object is stored before the import starts.
        activity.startImport();
    }
}
