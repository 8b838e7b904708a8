/*
 * Passes a finished rename from RenameDialog to the song editor's onFileRenamed.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import com.quabevel.mobilesheetspro.dialogs.RenameDialog;

import java.io.File;

class SongEditorFileListener implements RenameDialog.RenameCallback {
    final SongEditorActivity editor;

    SongEditorFileListener(SongEditorActivity editor) {
        this.editor = editor;
    }

    /**
     * Cancelling calls nothing, so the editor stays as it was.
     */
    @Override
    public void onCancel() {
    }

    @Override
    public void onRenamed(File newFile) {
        editor.onFileRenamed(newFile);
    }
}
