/*
 * Reacts to the text display settings dialog for the files fragment's viewer. Applying refreshes
 * the annotation of the given file handle, while cancelling and saving both re-render the viewer.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.dialogs.TextDisplaySettingsDialog;

class PageSelectionListener implements TextDisplaySettingsDialog.Listener {
    final SongEditorFilesFragment owner;

    PageSelectionListener(SongEditorFilesFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onApply(Song song, PdfHandle pdf) {
        owner.pageViewer.refreshPageAnnotation(pdf);
    }

    @Override
    public void onCancel() {
        owner.pageViewer.refreshRender(false);
    }

    @Override
    public void onSave() {
        owner.pageViewer.refreshRender(false);
    }

}
