/*
 * Carries a Drive sign-in result back to the cloud file manager, keeping the activity and both
 * actions for the later connect call.
 */
package com.quabevel.mobilesheetspro.export;

import android.app.Activity;

import group.pals.android.lib.ui.filechooser.GoogleDriveAuthManager;

/**
 * The cloud file manager's Drive sign-in listener. onAuthorized fetches the drive service from the
 * chooser and then connects. onAuthFailed runs failureAction only.
 */
class DriveConnectAuthListener implements GoogleDriveAuthManager.AuthListener {
    final CloudFileManager cloudFileManager;
    final Runnable failureAction;
    final Activity activity;
    final Runnable successAction;

    DriveConnectAuthListener(CloudFileManager cloudFileManager, Runnable failureAction, Activity activity, Runnable successAction) {
        this.cloudFileManager = cloudFileManager;
        this.failureAction = failureAction;
        this.activity = activity;
        this.successAction = successAction;
    }

    @Override
    public void onAuthorized(GoogleDriveAuthManager sender) {
        // The drive service is stored on the manager before connect runs, so connect sees the
        // newly authorized service; both actions are handed to connect rather than run here.
        this.cloudFileManager.driveHelper = this.cloudFileManager.driveChooser.getDriveService();
        this.cloudFileManager.connect(this.activity, this.successAction, this.failureAction);
    }

    @Override
    public void onAuthFailed(GoogleDriveAuthManager sender) {
        // failureAction may be null, in which case a failed sign-in does nothing.
        if (this.failureAction != null) {
            this.failureAction.run();
        }
    }
}
