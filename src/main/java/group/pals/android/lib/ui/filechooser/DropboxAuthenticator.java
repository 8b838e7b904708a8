package group.pals.android.lib.ui.filechooser;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import group.pals.android.lib.ui.filechooser.storage.DropboxTokenStore;
import group.pals.android.lib.ui.filechooser.util.NetworkChecker;
import group.pals.android.lib.ui.filechooser.util.TaskRunner;

import java.lang.ref.WeakReference;

/**
 * <p>
 * <b>Functions:</b><br>
 * <li>Manage Dropbox authentication</li>
 * 
 */
public class DropboxAuthenticator {

  /**
   * Listener notified when Dropbox authentication has finished.
   */
  public interface DropboxAuthListener {

    /**
     * Notified when Dropbox authentication has been completed <b>successfully</b>.
     *
     * @param sender
     *          The {@link DropboxAuthenticator} object
     */
    void onAuthSucceeded(DropboxAuthenticator sender);

    /**
     * Notified when Dropbox authentication has been completed <b>unsuccessfully</b>.
     *
     * @param sender
     *          The {@link DropboxAuthenticator} object
     */
    void onAuthFailed(DropboxAuthenticator sender);
  }

  /**
   * True indicates Dropbox authentication is started.
   *
   */
  boolean authStarted = false;

  /**
   * The reference to a Context object.
   *
   */
  WeakReference<Context> contextRef;

  /**
   * Becomes true once a token is known to be accepted: after a sign-in result arrives in
   * finishDropboxAuth, or when the check of a stored token succeeds.
   */
  volatile boolean authorized = false;

  /**
   * Built from the stored token or the newly received one; null until one of those exists.
   */
  private DbxClientV2 dbxClient;

  /**
   * Only a weak reference to the context is kept, so holding this object does not keep the context
   * from being collected.
   */
  public DropboxAuthenticator(Context context, DropboxAuthListener listener) {
    contextRef = new WeakReference<Context>(context);
    this.listener = listener;
  }

  DropboxAuthListener listener;

  /**
   * Returns whether Dropbox authentication is started.
   *
   * @return True indicates Dropbox authentication is started.
   */
  public boolean isAuthStarted() {
    return authStarted;
  }

  /**
   * <p> Check for Dropbox authentication. If authentication is done, then returns TRUE; or else
   * FALSE and the authentication is started.
   *
   * @return TRUE if Dropbox authentication has already been done.
   */
  public boolean checkForDropboxAuth() {
    final Context context = contextRef.get();

    // A collected context also yields true. Nothing is shown and no sign-in starts.
    if (authorized || context == null) {
      // YES, already authenticated
      return true;
    }

    if (!NetworkChecker.isNetworkAvailable(context)) {
      Toast.makeText(context, ResourceIds.afc_msg_dropbox_no_internet_connection, Toast.LENGTH_LONG)
          .show();
      return false;
    }

    // (try to) retrieve access token from the last authentication
    try {
      String accessToken = DropboxTokenStore.getAccessToken(context);

      String appKey = DropboxConfig.appKey;

      if (accessToken != null) {
        // YES, retrieved from the last authentication

        // Create Dropbox client
          dbxClient = createClient(context, accessToken);

        // check whether the stored token is still accepted, on another thread, waiting for the
        // answer 60 s at most
        TaskRunner.runDelayed(() -> {
          try {
            // Any exception from this call leaves authorized unchanged.
            dbxClient.users().getCurrentAccount();
            authorized = true;
          } catch (Exception ex) {}
        }, 60000L);

        // A token that isn't accepted (or no answer in time) starts a new sign-in.
        if (authorized) {
          return true;
        } else { // not authenticated
          // begin authenticating Dropbox
          authStarted = true;
          // authStarted is already true at this point, so the next finishDropboxAuth call reads
          // the result. Without it, that call only reports failure.
          Auth.startOAuth2Authentication(context, appKey);
          return false;
        }
      } else {
        // NO, not retrieved

        // begin authenticating Dropbox
        authStarted = true;
        Auth.startOAuth2Authentication(context, appKey);
        return false;
      }
    } catch (Exception e) {
      // Errors are logged and end as false, the same value returned while a sign-in is in
      // progress, so callers cannot tell the two apart.
      Log.e("mbs_pro", "Error While Authorizing Dropbox() - checkForDropboxAuth() - exception: " + e,
          e);
    }

    return false;
  }

  /**
   * The Dropbox client for a token. The setting "server_url" of "dropbox_settings" (such as
   * "http://127.0.0.1:8080/"), when given, points it at that server instead of Dropbox's.
   */
  static DbxClientV2 createClient(Context context, String token) {
    DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder("MobileSheetsPro");
    String server = context.getSharedPreferences("dropbox_settings", 0).getString("server_url", null);
    if (server == null) {
      builder.withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()));
      return new DbxClientV2(builder.build(), token);
    }
    HttpUrl url = HttpUrl.get(server);
    // The client names its hosts with https and no port; the requests go to the server's scheme
    // and port.
    OkHttpClient client = OkHttp3Requestor.defaultOkHttpClient().newBuilder()
        .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
            .url(chain.request().url().newBuilder().scheme(url.scheme()).port(url.port()).build()).build()))
        .build();
    builder.withHttpRequestor(new OkHttp3Requestor(client));
    return new DbxClientV2(builder.build(), token, new DbxHost(url.host(), url.host(), url.host(), url.host()));
  }

  public DbxClientV2 getDbxClient() {
    return dbxClient;
  }

  public boolean isAuthorized() {
    return authorized;
  }

  /**
   * Completes a sign-in begun by checkForDropboxAuth: stores the token, builds the client and
   * reports success, or reports failure. authStarted is cleared first, so a repeated call reports
   * failure instead of reading the result again.
   */
  public void finishDropboxAuth() {

    if (authStarted) {
      try {
        authStarted = false;

        String token = Auth.getOAuth2Token();
        if (token != null) { // user has just authenticated Dropbox
          // The token is stored before the client is built, so a later checkForDropboxAuth finds
          // it.
          DropboxTokenStore.saveAccessToken(contextRef.get(), token);
          authorized = true;

          dbxClient = createClient(contextRef.get(), token);

          if (listener != null) {
            listener.onAuthSucceeded(this);
          }
        } else {
          listener.onAuthFailed(this);
        }
      } catch (IllegalStateException e) {
        // An IllegalStateException from reading the result is shown in a dialog, and failure is
        // reported only after OK is tapped.
        new AlertDialog.Builder(contextRef.get())
            .setMessage(ResourceIds.afc_msg_dropbox_auth_failed).setPositiveButton("OK", (dialog , which) -> {
          {
            dialog.dismiss();
            if (listener != null) {
              listener.onAuthFailed(this);
            }
          }
        }).show();
      }
    } else {
      if (listener != null) {
        listener.onAuthFailed(this);
      }
    }
  }
}
