/*
 * Passes every downloaded path to the controller's importPaths. An error instead shows the message
 * in a dialog on the UI thread. Both outcomes release the controller's chooser reference, so no
 * chooser is left pointing at a finished download.
 */
package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.export.CloudDownloadTask;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.util.List;

class FileChooserCallback implements CloudDownloadTask.DownloadCallback {

    private final MainScreenController controller;

    FileChooserCallback(MainScreenController controller) {
        this.controller = controller;
    }

    @Override
    public void onFinished(List<String> importPaths) {
        controller.importPaths(importPaths);
        controller.dropboxChooser = null;
    }

    @Override
    public void onError(String errorMessage) {
        AppUtils.showDialogOnUiThread(controller.activity, errorMessage);
        controller.dropboxChooser = null;
    }
}
