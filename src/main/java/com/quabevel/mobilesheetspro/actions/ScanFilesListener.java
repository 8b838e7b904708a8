package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.export.ScanFilesTask;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.util.List;

class ScanFilesListener implements ScanFilesTask.ScanCallback {
    final MainScreenController.DropboxLookupTask holder;

    ScanFilesListener(MainScreenController.DropboxLookupTask holder) {
        this.holder = holder;
    }

    @Override
    public void onListChanged(List<String> files) {
        // onListChanged is treated as completion. The scanned list is not read, and
        // holder.filePath is opened for import.
        MainScreenController controller = this.holder.owner.get();
        if (controller != null) {
            controller.showFolderImport(this.holder.filePath);
            controller.dropboxChooser = null;
        }
    }

    @Override
    public void onStringChanged(String message) {
        MainScreenController controller = this.holder.owner.get();
        if (controller != null) {
            // onStringChanged is treated as failure, so the message is shown in a dialog and
            // dropboxChooser is cleared.
            AppUtils.showDialogOnUiThread(controller.activity, message);
            controller.dropboxChooser = null;
        }
    }
}
