/*
 * Runs after navigating to a new entry. On success it cuts the back/forward history after the
 * location saved when the callback was created, then pushes the new entry onto that history and
 * the full history.
 */
package group.pals.android.lib.ui.filechooser;

import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.utils.ui.ResultCallback;

class PushCallback implements ResultCallback {
	final FileChooserActivity activity;
	final ChooserFile entry;
	ChooserFile currentEntry;
	PushCallback(FileChooserActivity activity, ChooserFile entry) {
		this.activity = activity;
		this.entry = entry;
		// Read at construction, not in onFinish, so truncation uses the location current when the
		// callback was built.
		currentEntry = activity.getCurrentLocation();
	}

	@Override
	public void onFinish(boolean ok, Object data) {
		if (!ok)
			return;
		activity.history.truncateAfter(currentEntry);
		activity.history.push(entry);
		activity.fullHistory.push(entry);
	}
}
