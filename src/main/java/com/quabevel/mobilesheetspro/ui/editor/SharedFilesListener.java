/*
 * Handles the result of a CloudDownloadTask. When openDirectly is set, each downloaded path is
 * opened in the activity; otherwise each path is checked with canAddFile, imported and added as a
 * document file. A download error is shown as a dialog on the UI thread.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import com.quabevel.mobilesheetspro.export.CloudDownloadTask;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.io.File;
import java.util.List;

class SharedFilesListener implements CloudDownloadTask.DownloadCallback {
    final SongEditorActivity activity;
    final boolean openDirectly;
    SharedFilesListener(SongEditorActivity activity, boolean openDirectly) {
        this.activity = activity;
        this.openDirectly = openDirectly;
    }

    @Override
    public void onFinished(List<String> filePaths) {
        // This turns true at the first path that canAddFile rejects, so every later canAddFile
        // call gets false as its second argument.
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
