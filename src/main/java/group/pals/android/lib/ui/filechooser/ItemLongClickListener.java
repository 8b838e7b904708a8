/*
 * Long-pressing a file item opens the activity's selection menu for that one file, which is read
 * from the view's tag.
 */
package group.pals.android.lib.ui.filechooser;

import android.view.View;

import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.services.FileChooserModes;

class ItemLongClickListener implements View.OnLongClickListener {
    final FileChooserActivity activity;

    ItemLongClickListener(FileChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View view) {
        // Skipped in files-only mode and in the save dialog; the press then falls through
        // unconsumed.
        if (FileChooserModes.SelectionMode.FilesOnly.equals(activity.fileProvider.getSelectionMode()) ||
                activity.saveDialog)
            return false;

        ChooserFile file = (ChooserFile) view.getTag();
        activity.showSelectionMenu(new ChooserFile[] { file });
        // Returns false even after showing the menu, so the long press is not reported as
        // consumed.
        return false;
    }
}
