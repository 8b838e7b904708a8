/*
 * Loads song entries for an import index dialog off the main thread, choosing the PDF bookmark
 * loader or the CSV index loader by file extension. Back on the main thread it either fills the
 * dialog's song list with a selectable adapter, or shows the dialog's error message and closes the
 * dialog once that message is acknowledged.
 */
package com.quabevel.mobilesheetspro.dialogs;

import com.quabevel.mobilesheetspro.adapter.SongListAdapter;
import com.quabevel.mobilesheetspro.common.BackgroundTask;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.storage.AppUtils;

class ExportTask extends BackgroundTask<Void, Void, Boolean> {
    final ImportIndexDialog owner;

    ExportTask(ImportIndexDialog owner) {
        this.owner = owner;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        final String ext = FileUtils.getFileExtension(owner.pdfPath);
        if (ext.equalsIgnoreCase("pdf")) {
            return owner.loadPdfBookmarks();
        } else if (ext.equalsIgnoreCase("csv")) {
            return owner.loadIndexFile();
        }
        // Any other extension, including none, counts as a failure.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // dismiss the progress dialog
        try {
            AppUtils.dismissSafely(owner.progressDialog);
        } catch (Exception ex) {}
        if (success) {
            owner.adapter = new SongListAdapter(owner.context, owner.songs, owner.showPagesBox.isChecked(), owner.showDetailsBox.isChecked());
            owner.songList.setAdapter(owner.adapter);
            owner.adapter.enableSelection(owner.songList, -1, owner);
        } else {
            AppUtils.showOkDialog(owner.context, owner.errorMessage, (di, i) -> owner.dialog.dismiss());
        }
    }
}
