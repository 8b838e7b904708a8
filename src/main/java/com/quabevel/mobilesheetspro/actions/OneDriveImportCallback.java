/*
 * Handles the end of a OneDrive scan. The resulting paths go straight to the controller's
 * importPaths, and an error message is shown in a dialog posted to the UI thread.
 */
package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.export.ScanFilesTask;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.util.List;

class OneDriveImportCallback implements ScanFilesTask.ScanCallback {

    private final MainScreenController controller;

    OneDriveImportCallback(MainScreenController controller) {
        this.controller = controller;
    }

    @Override
    public void onFinished(List<String> importPaths) {
        // Imports the paths downloaded from OneDrive.
        controller.importPaths(importPaths);
    }

    @Override
    public void onError(String errorMessage) {
        // Only the message is shown. No controller state is changed on error.
        AppUtils.showDialogOnUiThread(controller.activity, errorMessage);
    }
}
