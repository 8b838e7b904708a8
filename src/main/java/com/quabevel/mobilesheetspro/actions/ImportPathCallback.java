/*
 * Sends every path from a finished DriveDownloadTask to the controller's importPaths, or shows the
 * error in a dialog on the UI thread. Either way, the controller's driveChooser is cleared
 * afterwards.
 */
package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.export.DriveDownloadTask;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.util.List;

class ImportPathCallback implements DriveDownloadTask.DownloadCallback {

    private final MainScreenController controller;

    ImportPathCallback(MainScreenController controller) {
        this.controller = controller;
    }

    @Override
    public void onFinished(List<String> importPaths) {
        controller.importPaths(importPaths);
        controller.driveChooser = null;
    }

    @Override
    public void onError(String errorMessage) {
        AppUtils.showDialogOnUiThread(controller.activity, errorMessage);
        controller.driveChooser = null;
    }
}
