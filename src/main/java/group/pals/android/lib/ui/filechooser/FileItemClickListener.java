/*
 * Handles a tap on a list row. A directory is always opened. For a file, the save dialog first
 * copies its name into the name field, then the outcome depends on the mode flags: in double-tap
 * mode nothing else happens, in advanced selection the row's selected flag toggles, in save mode
 * the name is confirmed, and otherwise the single file is returned if canSelect allows it.
 */
package group.pals.android.lib.ui.filechooser;

import java.util.Collections;
import android.view.View;
import android.widget.AdapterView;

import group.pals.android.lib.ui.filechooser.remote.ChooserFile;

class FileItemClickListener implements AdapterView.OnItemClickListener {

    final FileChooserActivity activity;

    FileItemClickListener(FileChooserActivity act) {
        activity = act;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        FileItem fi = activity.fileAdapter.getItem(position);
        if (fi.getFile().isDirectory()) {
            activity.openDirectory(fi.getFile());
        } else {
            if (activity.saveDialog) {
                activity.txtFileName.setText(fi.getFile().getName());
            }

            // select this file
            if (!activity.doubleTapToChoose) { // not in double-tap selection mode
                // In advanced mode a tap only toggles the row, and notifyDataSetChanged redraws
                // the list. The selection is read later when it is confirmed.
                if (activity.advancedSelection) { // advanced select mode
                    if (activity.canSelect(fi)) {
                        fi.setSelected(!fi.isSelected());
                        activity.fileAdapter.notifyDataSetChanged();
                    }
                } else {
                    // The name was already copied into txtFileName above, so confirmSaveAs
                    // receives the same name the user sees.
                    if (activity.saveDialog) { // from save mode
                        activity.confirmSaveAs(fi.getFile().getName());
                    } else {
                        if (activity.canSelect(fi)) {
                            activity.returnSelectedFiles(Collections.singletonList(fi.getFile()));
                        }
                    }
                }
            }
        }
    }
}
