package com.quabevel.mobilesheetspro.export;

import android.app.Activity;

import group.pals.android.lib.ui.filechooser.DropboxAuthenticator;

/**
 * The cloud file manager's Dropbox sign-in listener. onAuthFailed runs failureAction only.
 * onAuthSucceeded connects with both actions, which sets the Dropbox client, then runs
 * successAction, which may start work that uses the client.
 */
class DropboxConnectAuthListener implements DropboxAuthenticator.DropboxAuthListener {
    final CloudFileManager cloudFileManager;
    final Runnable failureAction;
    final Runnable successAction;
    final Activity activity;

    DropboxConnectAuthListener(CloudFileManager cloudFileManager, Runnable failureAction, Runnable successAction, Activity activity) {
        this.cloudFileManager = cloudFileManager;
        this.failureAction = failureAction;
        this.successAction = successAction;
        this.activity = activity;
    }

    @Override
    public void onAuthFailed(DropboxAuthenticator sender) {
        if (failureAction != null) {
            failureAction.run();
        }
    }

    @Override
    public void onAuthSucceeded(DropboxAuthenticator sender) {
        cloudFileManager.connect(activity, successAction, failureAction);
        if (successAction != null) {
            successAction.run();
        }
    }
}
