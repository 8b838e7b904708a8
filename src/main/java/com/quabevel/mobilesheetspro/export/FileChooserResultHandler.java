package com.quabevel.mobilesheetspro.export;

import android.app.Activity;

import group.pals.android.lib.ui.filechooser.DropboxAuthenticator;

/**
 * File chooser result handler. a runs failureAction only. b runs successAction first, then starts
 * connect with both actions.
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
        if (successAction != null) {
            successAction.run();
        }
        cloudFileManager.connect(activity, successAction, failureAction);
    }
}
