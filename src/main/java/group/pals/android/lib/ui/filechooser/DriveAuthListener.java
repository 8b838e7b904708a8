/*
 * Reacts to the Drive authorization result on the activity. Success takes the Drive client, lists
 * files only outside the save dialog, clears the pending provider and switches to provider 2.
 * Failure clears it and falls back to provider 0.
 */
package group.pals.android.lib.ui.filechooser;

class DriveAuthListener implements GoogleDriveAuthManager.AuthListener {
	final FileChooserActivity activity;
	DriveAuthListener(FileChooserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAuthorized(GoogleDriveAuthManager auth) {
		activity.driveClient = activity.driveAuthManager.getDriveService();
		activity.driveClient.setIncludeFiles(!activity.saveDialog);
		activity.pendingProvider = -1;
		activity.switchProvider(2);
	}

	@Override
	public void onAuthFailed(GoogleDriveAuthManager auth) {
		activity.pendingProvider = -1;
		activity.switchProvider(0);
	}
}
