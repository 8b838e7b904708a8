package com.quabevel.mobilesheetspro.ui.activities;

import com.quabevel.mobilesheetspro.storage.AppUtils;

import group.pals.android.lib.ui.filechooser.ka;

class FileChooserDirCallback implements ka.a_2 {
    final BatchImportActivity activity;

    FileChooserDirCallback(BatchImportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(ka source) {
        // authResult is assigned before startImport is called.
        activity.authResult = activity.authHelper.getResult();
        activity.startImport();
    }

    @Override
    public void b(ka source) {
        // Let the screen turn off again
        activity.getWindow().clearFlags(128);
        // The dialog is dismissed only if it is still showing.
        if (activity.progressDialog.isShowing())
            AppUtils.dismissSafely(activity.progressDialog);
    }
}
