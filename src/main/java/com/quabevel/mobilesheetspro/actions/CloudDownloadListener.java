/*
 * Handles the result of a cloud download started by a CloudFileLookupTask. On success it opens the
 * folder import at the task's path. On error it shows the message in a dialog. In both cases it
 * then clears the controller's localChooser.
 */
package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.export.CloudDownloadTask;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.util.List;

class CloudDownloadListener implements CloudDownloadTask.DownloadCallback {
    final MainScreenController.CloudFileLookupTask holder;

    CloudDownloadListener(MainScreenController.CloudFileLookupTask holder) {
        this.holder = holder;
    }

    @Override
    public void onFinished(List<String> files) {
        // controllerRef may yield null, in which case the result is ignored and localChooser stays
        // as it is.
        MainScreenController controller = this.holder.controllerRef.get();
        if (controller != null) {
            // The downloaded file list is not read; the import opens holder.path.
            controller.showFolderImport(this.holder.path);
            controller.localChooser = null;
        }
    }

    @Override
    public void onError(String message) {
        MainScreenController controller = this.holder.controllerRef.get();
        if (controller != null) {
            AppUtils.showDialogOnUiThread(controller.activity, message);
            controller.localChooser = null;
        }
    }
}
