/*
 * Receives the paths chosen through a ScanFilesTask. When openDirectly is set, each path is opened
 * in the activity; otherwise it is checked with canAddFile, imported and added as a document file.
 * Error messages are shown in a dialog on the UI thread.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import com.quabevel.mobilesheetspro.export.ScanFilesTask;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.io.File;
import java.util.List;

class PickedFilesListener implements ScanFilesTask.Callback {
    final SongEditorActivity activity;
    final boolean openDirectly;

    PickedFilesListener(SongEditorActivity activity, boolean openDirectly) {
        this.activity = activity;
        this.openDirectly = openDirectly;
    }

    @Override
    public void onFilesSelected(List<String> selectedFiles) {
        // This turns true at the first path that canAddFile rejects, so only the calls up to that
        // one get true as their second argument.
        boolean alreadyShown = false;
        for (String s : selectedFiles) {
            if (!openDirectly) {
                if (!activity.editorManager.canAddFile(s, !alreadyShown)) {
                    alreadyShown = true;
                    continue;
                }
                String newName = activity.importFile(s, "", true, false);
                // An empty name from importFile means no document entry is added for this path.
                if (newName.length() > 0) {
                    activity.editorManager.addDocumentFile(s, newName);
                }
            } else {
                activity.openFile(new File(s));
            }
        }
    }


    @Override
    public void onErrorMessage(String errorMessage) {
        AppUtils.showDialogOnUiThread(activity, errorMessage);
    }


}
