/*
 * Long-pressing opens a picker over the full history with the current location marked. After it
 * closes, back/forward entries absent from the full history are dropped, and a picked entry, if
 * any, is navigated to.
 */
package group.pals.android.lib.ui.filechooser;

import android.view.View;

import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.utils.ui.ItemPickerDialog;

class SelectAllLongClickListener implements View.OnLongClickListener {
	final FileChooserActivity activity;
	SelectAllLongClickListener(FileChooserActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onLongClick(View v) {
		ItemPickerDialog.show(
				activity, activity.fullHistory,
				activity.getCurrentLocation(),
				(ok, data) -> {
			// Runs before the choice is checked and whatever the dialog result, so history keeps
			// only entries still in the full history.
			activity.history.removeMatching(item -> activity.fullHistory.indexOf(item) < 0);

			if (data instanceof ChooserFile)
				activity.navigateTo((ChooserFile) data,
						(ok2, data2) -> {
					if (!ok2)
						return;

					// Navigation here does not push onto history, so listeners are just told it
					// changed.
					activity.history.notifyChanged();
				});
			else if (activity.history.isEmpty()) {
				// With no pick and an emptied history, the current location is pushed again to
				// both stacks.
				activity.history.push(activity.getCurrentLocation());
				activity.fullHistory.push(activity.getCurrentLocation());
			}
		});
		return false;
	}
}
