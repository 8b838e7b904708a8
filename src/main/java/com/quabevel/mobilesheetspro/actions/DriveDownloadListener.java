/*
 * Handles the result of a Drive download started by a DriveLookupTask. On success it opens the
 * folder import at the task's path. On error it shows the message in a dialog. In both cases it
 * then clears the controller's driveChooser.
 */
package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.export.DriveDownloadTask;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.util.List;

class DriveDownloadListener implements DriveDownloadTask.DownloadCallback {
    final MainScreenController.DriveLookupTask holder;

    DriveDownloadListener(MainScreenController.DriveLookupTask holder) {
        this.holder = holder;
    }

    @Override
    public void onFinished(List<String> files) {
        // controllerRef may yield null, in which case the result is ignored and driveChooser stays
        // as it is.
        MainScreenController controller = this.holder.controllerRef.get();
        if (controller != null) {
            // The downloaded file list is not read; the import opens holder.path.
            controller.showFolderImport(this.holder.path);
            controller.driveChooser = null;
        }
    }

    @Override
    public void onError(String message) {
        MainScreenController controller = this.holder.controllerRef.get();
        if (controller != null) {
            AppUtils.showDialogOnUiThread(controller.activity, message);
            controller.driveChooser = null;
        }
    }
}
