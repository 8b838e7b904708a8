package group.pals.android.lib.ui.filechooser;

class DropboxAuthCallbacks implements DropboxAuthenticator.DropboxAuthListener {

    final FileChooserActivity activity;

    DropboxAuthCallbacks(FileChooserActivity act) {
        activity = act;
    }

    @Override
    public void onAuthFailed(DropboxAuthenticator sender) {
        // The pending cloud request is cleared before the result is delivered. onCloudAuthResult
        // gets 0 for failure and 1 for success.
        activity.pendingCloudRequest = -1;
        activity.onCloudAuthResult(0);
    }

    @Override
    public void onAuthSucceeded(DropboxAuthenticator sender) {
        activity.pendingCloudRequest = -1;
        activity.onCloudAuthResult(1);
    }
}
