/*
 * Tracks the OneDrive login for one activity and starts it on request. login reports success at
 * once when an earlier attempt already produced a service, shows a toast and stops when there is
 * no network, or else sets the in-progress flags and passes a LoginCallback along with the
 * activity. That callback later fills in service and the flags on the UI thread, and isLoggedIn
 * needs both a service and the loggedIn flag.
 */
package group.pals.android.lib.ui.filechooser;

import android.app.Activity;
import android.widget.Toast;

import c.f.a.b.c_2;
import c.f.a.c.d_2;
import c.f.a.d.G;

import group.pals.android.lib.ui.filechooser.util.FileTaskBase;
import group.pals.android.lib.ui.filechooser.util.NetworkChecker;
import group.pals.android.lib.ui.filechooser.services.OneDriveService;

import java.lang.ref.WeakReference;

public class OneDriveSession {
	/**
	 * Has no members of its own; LoginCallback extends it with r as the type argument.
	 */
	public static class Callback<T> implements c_2<T> {
	}

	WeakReference<Activity> activityRef;
	OneDriveService service;

	boolean loggedIn = false;
	boolean loginInProgress = false;
	boolean loginAttempted = false;

	public OneDriveSession(Activity activity) {
		this.activityRef = new WeakReference<>(activity);
	}

	public OneDriveService getService() {
		return service;
	}

	public boolean isLoggedIn() {
		return service != null && loggedIn;
	}

	public boolean isLoginInProgress() {
		return loginInProgress;
	}

	public void login(final Runnable successRunnable,
			final Runnable failureRunnable) {
		Activity activity = activityRef.get();
		// service is set on success by LoginCallback, so this shortcut runs after a successful
		// login, while a failed attempt leaves service null and the next call tries again.
		if (loginAttempted && service != null) {
			if (successRunnable != null) {
				successRunnable.run();
			}
			return;
		}
		// Without a network a toast is shown and the method returns without touching any flag or
		// runnable.
		if (!NetworkChecker.isNetworkAvailable(activity)) {
			Toast.makeText(
					activity,
					ResourceIds.afc_msg_dropbox_no_internet_connection,
					Toast.LENGTH_LONG).show();
			return;
		}

		d_2 authConfig = FileTaskBase
				.createClientConfig(new OneDriveAuthConfig(this));
		LoginCallback callback = new LoginCallback(
					this, successRunnable, failureRunnable);
		// Flags are set before the login is handed off, so isLoginInProgress() reads true until
		// LoginCallback clears it.
		loginAttempted = true;
		loginInProgress = true;
		G.a_2 builder = new G.a_2();
		builder.a(authConfig);
		builder.a(activityRef.get(), callback);
	}
};
