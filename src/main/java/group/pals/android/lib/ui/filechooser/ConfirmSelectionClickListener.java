/*
 * Runs when the user confirms a selection, and returns a list of ChooserFile objects to
 * FileChooserActivity.returnSelectedFiles. It first keeps the adapter's selected items that fit
 * the provider's SelectionMode. If nothing qualifies in a directory mode, it falls back to the
 * current location, but refuses the Drive virtual "shared with me" and "starred" folders with a
 * message. Several results are sorted by name before they are handed back.
 */
package group.pals.android.lib.ui.filechooser;

import android.view.View;

import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.remote.GoogleDriveFile;
import group.pals.android.lib.ui.filechooser.services.FileChooserModes.SelectionMode;
import group.pals.android.lib.ui.filechooser.utils.ui.DialogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class ConfirmSelectionClickListener implements View.OnClickListener {

    final FileChooserActivity activity;

    ConfirmSelectionClickListener(FileChooserActivity act) {
        activity = act;
    }

    @Override
    public void onClick(View v) {
        // With no provider there is no selection mode to apply, so the click does nothing.
        if (activity.fileProvider == null)
            return;

        SelectionMode selectionMode = activity.fileProvider.getSelectionMode();
        // Both directory modes require directories and FilesOnly requires files. Any other mode,
        // such as FilesAndDirectories, leaves both flags false and accepts every selected item.
        boolean forDir = SelectionMode.DirectoriesOnly.equals(selectionMode)
                || SelectionMode.DirectoriesAndViewFiles
                .equals(selectionMode);
        boolean forFileOnly = SelectionMode.FilesOnly
                .equals(selectionMode);

        List<ChooserFile> selectedFiles = new ArrayList<ChooserFile>();

        // add all selected files/dirs
        final List<FileItem> items = ((FileAdapter) activity.fileListView.getAdapter())
                .getSelectedItems();
        for (int i = 0, size = items.size(); i < size; i++) {
            FileItem item = items.get(i);
            // Items the adapter reports are checked again, and any that are not flagged selected
            // are skipped.
            if (!item.isSelected()) {
                continue;
            }

            if ((!forDir && !forFileOnly)
                    || (forDir && item.getFile().isDirectory())
                    || (forFileOnly && item.getFile().isFile())) {
                // add this selected file to the result list
                selectedFiles.add(item.getFile());
            }
        }

        // still NO selection. Add the current location to selection
        if (selectedFiles.isEmpty()
                && (!activity.advancedSelection && SelectionMode.DirectoriesOnly.equals(selectionMode)
                || SelectionMode.DirectoriesAndViewFiles.equals(selectionMode))) {
            // This point is reached only when the list is empty and either DirectoriesAndViewFiles
            // is active or DirectoriesOnly is active without advanced selection. For example, in
            // DirectoriesOnly with nothing ticked, the folder being viewed becomes the result.
            ChooserFile dir = activity.getCurrentLocation();
            if (dir != null) {
                if (SelectionMode.DirectoriesOnly.equals(selectionMode)
                        || SelectionMode.DirectoriesAndViewFiles.equals(selectionMode)) {
                    // cannot save/select to shared files
                    if (dir instanceof GoogleDriveFile
                            && ((GoogleDriveFile) dir).isVirtualSharedWithMe()) {
                        // Returning here sends no result, so the chooser stays open on the refused
                        // folder.
                        DialogUtils.showMessage(activity,
                                activity.getString(ResourceIds.cannot_save_to_shared_with_me), 0);
                        return;
                    }
                    // cannot save/select to My Starred Files
                    if (dir instanceof GoogleDriveFile
                            && ((GoogleDriveFile) dir).isVirtualStarred()) {
                        DialogUtils.showMessage(activity,
                                activity.getString(ResourceIds.cannot_save_to_starred),
                                0);
                        return;
                    }
                }

                // A null current location adds nothing, and an empty list is then returned.
                selectedFiles.add(dir);
            }
        }

        // Null entries sort after all others, and the rest sort by getName().
        if (selectedFiles.size() > 1) {
            Collections.sort(selectedFiles,
                    new Comparator<ChooserFile>() {
                        @Override
                        public int compare(ChooserFile lhs, ChooserFile rhs) {
                            if (lhs == null)
                                return 1;
                            if (rhs == null)
                                return -1;
                            return lhs.getName().compareTo(
                                    rhs.getName());
                        }
                    });
        }
        // The list may be empty, for example in FilesOnly when nothing is selected.
        activity.returnSelectedFiles(selectedFiles);
    }

}
