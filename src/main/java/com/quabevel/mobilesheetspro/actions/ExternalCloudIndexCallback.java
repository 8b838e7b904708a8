/*
 * Handles the end of a CloudDownloadTask for a CSV index. The PDF path is the chosen file's
 * absolute path with its extension replaced by ".pdf", so the full path is kept rather than just a
 * name. Non-CSV downloads open the folder import. Errors show a dialog on the UI thread and clear
 * the controller's localChooser.
 */
package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.export.CloudDownloadTask;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import group.pals.android.lib.ui.filechooser.remote.ChooserFile;

import java.util.List;

class ExternalCloudIndexCallback implements CloudDownloadTask.DownloadCallback {

    private final MainScreenController _owner;
    private final List _files;

    ExternalCloudIndexCallback(final MainScreenController owner, final List files) {
        _owner = owner;
        _files = files;
    }

    @Override
    public void onFinished(List<String> importPaths) {
        String csv = importPaths.get(0);
        String ext = FileUtils.getFileExtension(csv);
        if (ext.equalsIgnoreCase("csv")) {
            // For example, a chosen "/music/set.csv" gives "/music/set.pdf"; the first chosen file
            // must be a ChooserFile.
            String base = FileUtils.removeFileExtension(((ChooserFile)_files.get(0)).getAbsolutePath());
            String pdfName = base + ".pdf";
            _owner.lookupExternalCloudFile(csv, pdfName);
        } else {
            _owner.showFolderImport(csv);
        }
    }

    @Override
    public void onError(String errorMessage) {
        AppUtils.showDialogOnUiThread(_owner.activity, errorMessage);
        _owner.localChooser = null;
    }
}
