/*
 * Lets a long press on a directory return it at once, but only in a plain picking session that
 * accepts directories.
 */
package group.pals.android.lib.ui.filechooser;

import java.util.Collections;
import android.view.View;
import android.widget.AdapterView;

import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.services.FileChooserModes.SelectionMode;

class FileItemLongClickListener implements AdapterView.OnItemLongClickListener {

    final FileChooserActivity activity;

    FileItemLongClickListener(FileChooserActivity act) {
        activity = act;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        FileItem fi = activity.fileAdapter.getItem(position);
        // All three flags must be off: no double-tap mode, no save dialog and no advanced
        // selection. The row must be a directory, and the mode must be DirectoriesOnly,
        // FilesAndDirectories or DirectoriesAndViewFiles. FilesOnly never returns from a long
        // press.
        if (!activity.doubleTapToChoose && !activity.saveDialog && !activity.advancedSelection
                && fi.getFile().isDirectory()
                && (SelectionMode.DirectoriesOnly.equals(activity.fileProvider.getSelectionMode())
                || SelectionMode.FilesAndDirectories.equals(activity.fileProvider.getSelectionMode())
                || SelectionMode.DirectoriesAndViewFiles
                .equals(activity.fileProvider.getSelectionMode()))) {
            activity.returnSelectedFiles(Collections.singletonList(fi.getFile()));
        }
        // The result is true even when nothing was returned, which consumes the long press, so no
        // item click follows it.
        return true;
    }

}
