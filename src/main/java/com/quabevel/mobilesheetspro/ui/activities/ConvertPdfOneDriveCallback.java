/*
 * Receives a file scan result for ConvertPdfActivity. On success it clears the file name field and
 * the current PDF list, then adds every returned path. On error it shows the message in a dialog.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import com.quabevel.mobilesheetspro.export.ScanFilesTask;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.io.File;
import java.util.List;

class ConvertPdfOneDriveCallback implements ScanFilesTask.ScanCallback {
    final ConvertPdfActivity activity;

    ConvertPdfOneDriveCallback(ConvertPdfActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFinished(List<String> entries) {
        activity.fileNameText.setText("");
        activity.pdfEntries.clear();

        for (String entry : entries) {
            // The display name is the path's last component from File.getName, so "/a/b/song.pdf"
            // is listed as "song.pdf".
            activity.addFile(entry, new File(entry).getName(), false);
        }
    }

    @Override
    public void onError(String message) {
        AppUtils.showDialogOnUiThread(activity, message);
    }
}
