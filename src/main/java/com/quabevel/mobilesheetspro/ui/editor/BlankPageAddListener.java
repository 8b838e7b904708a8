/*
 * Adds a blank-page entry to the song being edited once the user picks a page count in a number
 * dialog. The name goes into both path lists, the handle is added to the song, and the fragment is
 * told about the new file. Dismissing the dialog does nothing.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import android.view.View;

import com.quabevel.mobilesheetspro.common.StringResources;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.dialogs.InputNumberDialog;

class BlankPageAddListener implements InputNumberDialog.Listener {
    final SongEditorFilesFragment owner;

    BlankPageAddListener(SongEditorFilesFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onDismissed() {

    }

    @Override
    public void onValueChanged(View view, int newValue) {
        // The handle's path is the range string "1-N", so 3 pages give "1-3". The same count picks
        // the plural form of the display name below.
        PdfHandle dummy = new PdfHandle("", -1, 5, "1-"+newValue, 0, 0);
        String name = owner.editorManager.activity.getResources().getQuantityString(StringResources.blank_page_desc, newValue, newValue);
        owner.editorManager.filePaths.add(name);
        owner.editorManager.newFilePaths.add(name);
        owner.editorManager.song.addSong(dummy, false);
        owner.onFileAppended(dummy);
    }
}
