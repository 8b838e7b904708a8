/*
 * Handles the end of a CloudDownloadTask. A downloaded CSV is paired with a same-named PDF in the
 * first chosen file's remote folder and handed to the controller's cloud lookup, and any other
 * file opens the folder import. On error, the message is shown on the UI thread and the
 * controller's driveChooser field is cleared.
 */
package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.export.CloudDownloadTask;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import group.pals.android.lib.ui.filechooser.remote.ChooserFile;

import java.io.File;
import java.util.List;

class CsvImportCallback implements CloudDownloadTask.DownloadCallback {

    private final MainScreenController _owner;
    private final List _files;

    CsvImportCallback(final MainScreenController owner, final List files) {
        _owner = owner;
        _files = files;
    }

    @Override
    public void onFinished(List<String> importPaths) {
        // Only the first path is read, and _files.get(0) must be a ChooserFile for the cast below.
        String csv = importPaths.get(0);
        String ext = FileUtils.getFileExtension(csv);
        if (ext.equalsIgnoreCase("csv")) {
            // The base name drops the extension, so "list.csv" looks for "list.pdf" beside the
            // chosen file.
            String pdfName = FileUtils.getBaseName(new File(csv).getName(), false) + ".pdf";
            ChooserFile file = (ChooserFile)_files.get(0);
            String parentPath = file.getParent();
            _owner.lookupDropboxFile(csv, pdfName, parentPath);
        } else {
            _owner.showFolderImport(csv);
        }
    }

    @Override
    public void onError(String errorMessage) {
        AppUtils.showDialogOnUiThread(_owner.activity, errorMessage);
        _owner.driveChooser = null;
    }
}
