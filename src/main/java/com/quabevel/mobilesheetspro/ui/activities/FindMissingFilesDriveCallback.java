/*
 * Takes a Drive download result for FindMissingFilesActivity and uses its first path to replace
 * the file of the selected entry. Errors are shown in a dialog on the UI thread.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import com.quabevel.mobilesheetspro.export.DriveDownloadTask;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.util.List;

class FindMissingFilesDriveCallback implements DriveDownloadTask.DownloadCallback {
    final FindMissingFilesActivity activity;

    FindMissingFilesDriveCallback(FindMissingFilesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFinished(List<String> entries) {
        // This needs at least one path, and only the first is used, so an empty list would throw
        // IndexOutOfBoundsException.
        String filePath = entries.get(0);
        activity.replaceFile(activity.selectedEntry, filePath);
    }

    @Override
    public void onError(String message) {
        AppUtils.showDialogOnUiThread(activity, message);
    }
}
