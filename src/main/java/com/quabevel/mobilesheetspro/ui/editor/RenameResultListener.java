/*
 * Finishes the rename choice of a FileNameConflictDialog. The renamed file is added as a document
 * or collection media file under the dialog's original fileName. Both a rename and a cancel end
 * with onConflictResolved, so the activity goes on either way.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import com.quabevel.mobilesheetspro.dialogs.RenameDialog;

import java.io.File;

class RenameResultListener implements RenameDialog.RenameCallback {
    final FileNameConflictDialog conflictDialog;
    RenameResultListener(FileNameConflictDialog conflictDialog) {
        this.conflictDialog = conflictDialog;
    }

    @Override
    public void onRenamed(File resultFile) {
        if (!conflictDialog.inCollection) {
            conflictDialog.activity.editorManager.addDocumentFile(conflictDialog.fileName, resultFile.getAbsolutePath());
        } else {
            conflictDialog.activity.editorManager.addMediaFile(conflictDialog.collectionId, conflictDialog.collectionName, conflictDialog.fileName, resultFile, 1, 0, 0, 0);
        }
        conflictDialog.activity.onConflictResolved(conflictDialog.inCollection);
    }

    @Override
    public void onCancel() {
        // A cancel adds nothing but still reports the conflict as resolved.
        conflictDialog.activity.onConflictResolved(conflictDialog.inCollection);
    }
}
