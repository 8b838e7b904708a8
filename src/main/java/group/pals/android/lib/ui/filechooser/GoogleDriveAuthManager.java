/*
 * Runs Google Drive sign-in for an activity held by weak reference. authorize() builds an OAuth2
 * account credential from a saved account name, opens the account picker when none is saved, and
 * creates the Drive client once online. Picker, consent and Play Services screens report back
 * through onActivityResult(), which the caller forwards. handleAuthException() turns recoverable
 * errors thrown later into those screens. When the client is ready the stored pending action runs,
 * or else the listener hears onAuthorized; failures call onAuthFailed.
 */
package group.pals.android.lib.ui.filechooser;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;

import group.pals.android.lib.ui.filechooser.services.GoogleDriveClient;
import group.pals.android.lib.ui.filechooser.utils.ui.DialogUtils;

import java.lang.ref.WeakReference;
import java.util.Collections;

/**
 * Handles Google account selection, authorization and Google Play Services
 * checks needed to access Google Drive.
 */
public class GoogleDriveAuthManager {
    /**
     * The three codes must differ so the switch in onActivityResult() can tell which screen
     * returned.
     */
    private static final int REQUEST_CODE_ACCOUNT_PICKER = 1000;
    private static final int REQUEST_CODE_AUTHORIZATION = 1001;
    private static final int REQUEST_CODE_PLAY_SERVICES = 1002;

    /**
     * Null until an account is selected while online, which keeps isReady() false.
     */
    GoogleDriveClient driveService;
    /**
     * Set while a picker or consent screen may be pending; cleared after a result is handled or
     * when authorize() completes.
     */
    boolean authInProgress = false;
    GoogleAccountCredential credential;
    /**
     * Action from authorize(), kept across the picker round trip and run in place of
     * listener.onAuthorized once the client exists.
     */
    Runnable pendingAction;

    /**
     * Weak so this manager does not keep the activity alive; methods here dereference get()
     * directly, so they are meant to be called while the activity exists.
     */
    WeakReference<Activity> activityRef;
    AuthListener listener;


    /**
     * Receives the overall outcome; onAuthorized is not called when a pending action runs instead.
     */
    public interface AuthListener {
        void onAuthorized(GoogleDriveAuthManager auth);
        void onAuthFailed(GoogleDriveAuthManager auth);
    }

    public GoogleDriveAuthManager(Activity activity, AuthListener listener) {
        this.activityRef = new WeakReference<>(activity);
        this.listener = listener;
    }

    public GoogleDriveClient getDriveService() {
        return driveService;
    }

    public boolean isReady() {
        // The same test guards the fast path of authorize().
        return credential != null && driveService != null;
    }

    public boolean isAuthInProgress() {
        return authInProgress;
    }

    /**
     * Fast path: with a credential and client already built, the action runs at once and no auth
     * state changes. Otherwise the action is recorded and auth marked in progress; a null runnable
     * means the listener is told instead.
     */
    public void authorize(Runnable runnable) {
        if (credential != null && driveService != null) {
            if (runnable != null) {
                runnable.run();
            }
            return;
        }

        pendingAction = runnable;
        authInProgress = true;

        Context appContext = activityRef.get();
        // The credential is built once and reused. It asks for the Drive scope, retries with
        // exponential back-off and preselects the account name saved in drive_settings, which may
        // be null.
        if (credential == null) {
            SharedPreferences sprefs = appContext.getSharedPreferences("drive_settings", 0);
            credential = GoogleAccountCredential.usingOAuth2(appContext,
                    Collections.singletonList("https://www.googleapis.com/auth/drive")).setBackOff(new ExponentialBackOff())
                    .setSelectedAccountName(sprefs.getString("drive account_name", null));
        }

        // if we already have a selected account name, don't ask the user again
        if (credential.getSelectedAccount() == null) {
            // The picker result arrives in onActivityResult(); authorize() returns here with
            // authInProgress still true.
            requestAccountPicker();
            return;
        }

        // Without a connection no client is created, so a later authorize() call tries again.
        if (isNetworkConnected()) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
            driveService = GoogleDriveClient.create(
                    appContext, transport, jsonFactory, credential);
            // A pending action replaces the listener call, so a caller passing a runnable gets no
            // onAuthorized.
            if (pendingAction != null)
                pendingAction.run();
            else if (listener != null)
                listener.onAuthorized(this);
            // Cleared only after the action or listener has run, so code they call still sees auth
            // in progress.
            authInProgress = false;
        }
        else {
            // The pending action is not run without a connection
            Toast.makeText(appContext, ResourceIds.afc_msg_dropbox_no_internet_connection,
                    Toast.LENGTH_LONG).show();
            authInProgress = false;
            // Failure reaches the listener whether or not a pending action was given.
            if (listener != null)
                listener.onAuthFailed(this);
        }
    }

    /**
     * Runs on the UI thread so it can be called from any thread. The dialog's result returns under
     * REQUEST_CODE_PLAY_SERVICES; it is not shown while the activity is finishing, and errors from
     * show() are swallowed.
     */
    void showPlayServicesError(int connectionStatusCode) {
        activityRef.get().runOnUiThread(() -> {
            Dialog alert = GoogleApiAvailability.getInstance().getErrorDialog(
                    activityRef.get(), connectionStatusCode,
                    REQUEST_CODE_PLAY_SERVICES);
            if (!activityRef.get().isFinishing()) {
                try {
                    alert.show();
                } catch (Exception ex) {
                    // ignored
                }
            }
        });
    }

    /**
     * False when there is no connectivity service or no active connected network; both
     * client-creating paths then skip creating the client.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) activityRef.get()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * For an unresolvable status no dialog is shown here and false is returned, leaving any
     * message to the caller.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int status = availability.isGooglePlayServicesAvailable(activityRef.get());
        if (availability.isUserResolvableError(status)) {
            showPlayServicesError(status);
            return false;
        }
        // True only for status 0. When availability.isUserResolvableError(status) holds, the error
        // dialog is shown and false returned.
        return status == 0;
    }

    /**
     * Starts the credential's account chooser, whose result returns as
     * REQUEST_CODE_ACCOUNT_PICKER. If launching throws, the error dialog appears whenever
     * checkPlayServices() returns false, including right after it showed its own resolution
     * dialog.
     */
    private void requestAccountPicker() {
        try {
            activityRef.get().startActivityForResult(
                    credential.newChooseAccountIntent(), REQUEST_CODE_ACCOUNT_PICKER);
        }
        catch (Exception ex) {
            if (!checkPlayServices()) {
                DialogUtils.showErrorDialog(activityRef.get(),
                        "Unable to find Google Play Services on the device. This is required to connect to Google Drive.",
                        (DialogInterface.OnCancelListener) null);
            }
        }
    }

    /**
     * Request codes other than the three below change nothing except authInProgress, which is
     * cleared after every call.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_PLAY_SERVICES:
                if (resultCode != Activity.RESULT_OK) {
                    // Check Google Play Services availability again.
                    checkPlayServices();
                }
                break;

            case REQUEST_CODE_ACCOUNT_PICKER:
                // The chosen name is set on the credential and saved so the next authorize() skips
                // the picker. Then, if online, the client is built and the pending action or
                // listener runs as in authorize().
                if (resultCode == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName = data.getStringExtra(
                            AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        credential.setSelectedAccountName(accountName);

                        // Save the account name of the logged in user
                        SharedPreferences settings = activityRef.get().getSharedPreferences("drive_settings", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("drive account_name", accountName);
                        editor.apply();

                        // Offline after picking, the name is still saved, but neither the pending
                        // action nor the listener is called.
                        if (isNetworkConnected()) {
                            HttpTransport transport = AndroidHttp.newCompatibleTransport();
                            GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
                            driveService = GoogleDriveClient.create(
                                    activityRef.get(), transport, jsonFactory, credential);
                            if (pendingAction != null)
                                pendingAction.run();
                            else if (listener != null)
                                listener.onAuthorized(this);
                        }
                    }
                }
                else if (resultCode == Activity.RESULT_CANCELED) {
                    // Only an explicit cancel reports failure; RESULT_OK with missing data or name
                    // reports nothing.
                    if (listener != null)
                        listener.onAuthFailed(this);
                }
                break;

            case REQUEST_CODE_AUTHORIZATION:
                // Consent screens started by handleAuthException() return here.
                if (resultCode != Activity.RESULT_OK) {
                    // User denied access -> choose the account again.
                    requestAccountPicker();
                }
                else {
                    // No new client is built here; the pending action or listener runs with
                    // whatever client exists.
                    authInProgress = false;
                    if (pendingAction != null)
                        pendingAction.run();
                    else if (listener != null)
                        listener.onAuthorized(this);
                }
                break;
        }
        // Runs after every branch, including right after requestAccountPicker() in the denied
        // case.
        authInProgress = false;
    }

    /**
     * Returns true when the error became a Play Services dialog or a consent screen, whose outcome
     * arrives in onActivityResult(); false leaves the error to the caller.
     */
    public boolean handleAuthException(Throwable e) {
        if (e instanceof GooglePlayServicesAvailabilityIOException) {
            showPlayServicesError(((GooglePlayServicesAvailabilityIOException) e).getConnectionStatusCode());
            return true;
        }
        else if (e instanceof UserRecoverableAuthIOException) {
            // Stays set until onActivityResult() handles REQUEST_CODE_AUTHORIZATION.
            authInProgress = true;
            activityRef.get().startActivityForResult(
                    ((UserRecoverableAuthIOException) e).getIntent(),
                    REQUEST_CODE_AUTHORIZATION);
            return true;
        }
        return false;
    }
}
