/*
 * Steps back one entry in the activity's navigation history. It finds the entry before the current
 * location, dropping entries for the same file, and navigates there. On success it updates the
 * back and forward buttons and records the new location in the full history.
 */
package group.pals.android.lib.ui.filechooser;

import android.view.View;

import group.pals.android.lib.ui.filechooser.remote.ChooserFile;

class BackClickListener implements View.OnClickListener {
	final FileChooserActivity activity;
	BackClickListener(FileChooserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		ChooserFile currentDir = activity.getCurrentLocation(), file = null;
		if (currentDir != null) {
			file = activity.history.prevOf(currentDir);
			// An entry for the current directory would make the click do nothing, so such entries
			// are removed until a different predecessor or null remains.
			while (currentDir.isSameFile(file)) {
				activity.history.remove(file);
				file = activity.history.prevOf(currentDir);
			}
		}
		if (file != null)
			activity.navigateTo(file, (ok, data) -> {
				if (!ok)
					return;

				activity.backButton.setEnabled(activity.history.prevOf(activity.getCurrentLocation()) != null);
				activity.forwardButton.setEnabled(true);

				activity.fullHistory.push((ChooserFile) data);
			});
		else
			activity.backButton.setEnabled(false);
	}
}
