/*
 * When the rename dialog confirms a path, asks the files fragment to create a file at that path's
 * absolute form. Cancelling does nothing.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import com.quabevel.mobilesheetspro.dialogs.RenameDialog;

import java.io.File;

class FilePickedListener implements RenameDialog.RenameCallback {
    final SongEditorFilesFragment owner;

    FilePickedListener(SongEditorFilesFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onRenamed(File newFilePath) {
        owner.createFileAt(newFilePath.getAbsolutePath());
    }
}
