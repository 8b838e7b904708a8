/*
 * Receives the outcome of a OneDrive login started by OneDriveSession.login and writes it into
 * that session's fields, doing nothing if the session's activity is gone and otherwise working on
 * the UI thread. On success the session gets a new OneDriveService holding the result; on failure
 * a dialog is shown and the failure runnable waits for its OK button.
 */
package group.pals.android.lib.ui.filechooser;

import android.app.Activity;
import android.app.AlertDialog;

import c.f.a.c.b_2;
import c.f.a.d.r;

import group.pals.android.lib.ui.filechooser.services.OneDriveService;

class LoginCallback extends OneDriveSession.Callback<r> {
	final OneDriveSession owner;
	final Runnable successRunnable;
	final Runnable failureRunnable;

	LoginCallback(OneDriveSession owner, Runnable successRunnable,
			Runnable failureRunnable) {
		this.owner = owner;
		this.successRunnable = successRunnable;
		this.failureRunnable = failureRunnable;
	}

	@Override
	public void a(r result) {
		Activity activity = owner.activityRef.get();
		if (activity == null)
			return;

		activity.runOnUiThread(() -> {
			// loggedIn and service are both set before successRunnable runs, so the runnable sees
			// isLoggedIn() return true.
			owner.loggedIn = true;
			owner.service = new OneDriveService();
			owner.service.setClient(result);
			owner.loginInProgress = false;
			if (successRunnable != null) {
				successRunnable.run();
			}
		});
	}

	@Override
	public void a(final b_2 error) {
		Activity activity = owner.activityRef.get();
		if (activity == null)
			return;

		activity.runOnUiThread(() -> {
			// drive_connection_failed_title
			new AlertDialog.Builder(activity)
					.setMessage(ResourceIds.drive_connection_failed_title)
					.setPositiveButton(
							activity.getString(android.R.string.ok),
							(dialog, which) -> {
								owner.loggedIn = false;
								if (failureRunnable != null) {
									failureRunnable.run();
								}
							})
					.show();
			// Cleared right after show() returns, without waiting for the dialog; loggedIn and
			// failureRunnable change only when OK is pressed.
			owner.loginInProgress = false;
		});
	}
};
