package group.pals.android.lib.ui.filechooser;

class DropboxAuthCallbacks implements DropboxAuthenticator.DropboxAuthListener {

    final FileChooserActivity activity;

    DropboxAuthCallbacks(FileChooserActivity act) {
        activity = act;
    }

    @Override
    public void onAuthFailed(DropboxAuthenticator sender) {
        // The pending cloud request is cleared before the result is delivered. switchProvider
        // gets 0 (back to local storage) for failure and 1 (Dropbox) for success.
        activity.pendingProvider = -1;
        activity.switchProvider(0);
    }

    @Override
    public void onAuthSucceeded(DropboxAuthenticator sender) {
        activity.pendingProvider = -1;
        activity.switchProvider(1);
    }
}
