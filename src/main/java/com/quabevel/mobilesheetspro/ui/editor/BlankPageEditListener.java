/*
 * Changes the page count of an existing blank-page entry at a fixed index in the song being
 * edited. The entry is taken out of the song, its range path and display name are rewritten, and
 * it is put back at the same index. Picking the count it already has only refreshes the viewer.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import android.view.View;

import com.quabevel.mobilesheetspro.common.StringResources;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.dialogs.InputNumberDialog;

class BlankPageEditListener implements InputNumberDialog.Listener {
    final SongEditorFilesFragment owner;
    final PdfHandle page;
    final int pageIndex;

    BlankPageEditListener(SongEditorFilesFragment owner, PdfHandle page, int pageIndex) {
        this.owner = owner;
        this.page = page;
        this.pageIndex = pageIndex;
    }

    @Override
    public void onDismissed() {

    }

    @Override
    public void onValueChanged(View view, int newValue) {
        if(newValue != page.getPageCount()) {
            // The entry is removed, its path changed, then inserted again at the same pageIndex,
            // so it keeps its place among the song's files. filePaths and newFilePaths are
            // overwritten at that index rather than appended to, so they stay aligned.
            owner.editorManager.song.removeSong(pageIndex);
            owner.onFileAdded(page);
            page.setPdfPath("1-" + newValue);
            String name = owner.editorManager.activity.getResources().getQuantityString(StringResources.blank_page_desc, newValue, newValue);
            owner.editorManager.filePaths.set(pageIndex, name);
            owner.editorManager.newFilePaths.set(pageIndex, name);
            owner.editorManager.song.insertSong(page, pageIndex, false);
            owner.onFileAppended(page);
        } else
            owner.pageViewer.refreshView(false);
    }
}
