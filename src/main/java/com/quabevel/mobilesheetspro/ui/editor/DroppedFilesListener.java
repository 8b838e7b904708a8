/*
 * Handles the result of a DriveDownloadTask. When openDirectly is set, each downloaded path is
 * opened in the activity; otherwise each path is checked with canAddFile, imported and added as a
 * document file. A download error is shown as a dialog on the UI thread.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import com.quabevel.mobilesheetspro.export.DriveDownloadTask;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.io.File;
import java.util.List;

class DroppedFilesListener implements DriveDownloadTask.DownloadCallback {
    final SongEditorActivity activity;
    final boolean openDirectly;
    DroppedFilesListener(SongEditorActivity activity, boolean openDirectly) {
        this.activity = activity;
        this.openDirectly = openDirectly;
    }

    @Override
    public void onFinished(List<String> filePaths) {
        // This turns true at the first path that canAddFile rejects, so the calls up to that one
        // get true as their second argument and every later call gets false.
        boolean alreadyShown = false;
        for (String s : filePaths) {
            if (!openDirectly) {
                if (!activity.editorManager.canAddFile(s, !alreadyShown)) {
                    alreadyShown = true;
                    continue;
                }
                String newName = activity.importFile(s, "", true, false);
                // An empty name from importFile means nothing is added for this path.
                if (newName.length() > 0) {
                    activity.editorManager.addDocumentFile(s, newName);
                }
            } else {
                activity.openFile(new File(s));
            }
        }
    }

    @Override
    public void onError(String message) {
        AppUtils.showDialogOnUiThread(activity, message);
    }

}
