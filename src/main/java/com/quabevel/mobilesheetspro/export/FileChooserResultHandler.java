package com.quabevel.mobilesheetspro.export;

import android.app.Activity;

import group.pals.android.lib.ui.filechooser.DropboxAuthenticator;

/**
 * File chooser result handler. a runs failureAction only. b connects with both actions, which sets
 * the Dropbox client, then runs successAction, which may start work that uses the client.
 */
class FileChooserResultHandler implements DropboxAuthenticator.DropboxAuthListener {
    final CloudFileManager cloudFileManager;
    final Runnable failureAction;
    final Runnable successAction;
    final Activity activity;

    FileChooserResultHandler(CloudFileManager cloudFileManager, Runnable failureAction, Runnable successAction, Activity activity) {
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
