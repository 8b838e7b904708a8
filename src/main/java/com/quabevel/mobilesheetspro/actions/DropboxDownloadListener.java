package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.export.CloudDownloadTask;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.util.List;

class DropboxDownloadListener implements CloudDownloadTask.DownloadCallback {
    final MainScreenController.DropboxLookupTask holder;

    DropboxDownloadListener(MainScreenController.DropboxLookupTask holder) {
        this.holder = holder;
    }

    @Override
    public void onFinished(List<String> files) {
        // The downloaded list is not read, and
        // holder.filePath is opened for import.
        MainScreenController controller = this.holder.controllerRef.get();
        if (controller != null) {
            controller.showFolderImport(this.holder.path);
            controller.dropboxChooser = null;
        }
    }

    @Override
    public void onError(String message) {
        MainScreenController controller = this.holder.controllerRef.get();
        if (controller != null) {
            // The message is shown in a dialog and
            // dropboxChooser is cleared.
            AppUtils.showDialogOnUiThread(controller.activity, message);
            controller.dropboxChooser = null;
        }
    }
}
