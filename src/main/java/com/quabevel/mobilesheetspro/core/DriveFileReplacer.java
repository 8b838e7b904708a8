/*
 * Receives the result of a Drive download and replaces the file behind the stored PdfHandle with
 * the first item returned. Failures are reported in a dialog on the UI thread.
 */
package com.quabevel.mobilesheetspro.core;

import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.export.DriveDownloadTask;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.util.List;

class DriveFileReplacer implements DriveDownloadTask.DownloadCallback {

    final MainActivity activity;

    final PdfHandle handle;

    DriveFileReplacer(MainActivity mainActivity, PdfHandle handle) {
        this.activity = mainActivity;
        this.handle = handle;
    }

    @Override
    public void onFinished(List<String> fileUris) {
        // Any entries after the first are ignored; an empty list makes get(0) throw.
        String display_name = fileUris.get(0);
        this.activity.mainController.replaceSongFile(this.handle, display_name);
    }

    @Override
    public void onError(String error_str) {
        AppUtils.showDialogOnUiThread(this.activity, error_str);
    }
}
