/*
 * Steps forward one entry in the activity's navigation history, mirroring the back button. It
 * takes the entry after the current location, removing entries for the same file, and navigates
 * there. On success it enables back, sets forward by whether a further entry exists, and records
 * the location in the full history.
 */
package group.pals.android.lib.ui.filechooser;

import android.view.View;

import group.pals.android.lib.ui.filechooser.remote.ChooserFile;

class ForwardClickListener implements View.OnClickListener {
    final FileChooserActivity activity;

    ForwardClickListener(FileChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ChooserFile currentDir = activity.getCurrentLocation(), file = null;
        // Loops only while a current directory exists; each entry equal to it is removed and the
        // next one fetched, so file ends as the first different successor or null.
        while (currentDir != null) {
            file = activity.history.nextOf(currentDir);
            if (currentDir.isSameFile(file))
                activity.history.remove(file);
            else
                break;
        }
        // With no current directory or no successor, file stays null and the forward button is
        // just disabled.
        if (file != null)
            activity.navigateTo(file, (ok, data) -> {
                if (!ok)
                    return;

                activity.backButton.setEnabled(true);
                activity.forwardButton.setEnabled(activity.history.nextOf(activity.getCurrentLocation()) != null);

                activity.fullHistory.push((ChooserFile) data);
            });
        else
            activity.forwardButton.setEnabled(false);
    }
}
