package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.export.CloudDownloadTask;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.util.List;

class ExportFileCallback implements CloudDownloadTask.DownloadCallback {

    private final MainScreenController controller;

    ExportFileCallback(MainScreenController controller) {
        this.controller = controller;
    }

    @Override
    public void onFinished(List<String> importPaths) {
        // Imports the downloaded paths and drops localChooser. Errors drop it as well.
        controller.importPaths(importPaths);
        controller.localChooser = null;
    }

    @Override
    public void onError(String errorMessage) {
        AppUtils.showDialogOnUiThread(controller.activity, errorMessage);
        controller.localChooser = null;
    }
}
