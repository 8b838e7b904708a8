/*
 * Binds the activity to its file provider service. On connect it takes the provider from the local
 * binder and, by the provider's class, hands it the matching client: Dropbox, Google Drive,
 * OneDrive or storage-access helper. It then shows a hint for directory-picking modes and calls
 * setupProvider(). On disconnect it clears the provider, so later code sees null.
 */
package group.pals.android.lib.ui.filechooser;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import group.pals.android.lib.ui.filechooser.services.DropboxFileProvider;
import group.pals.android.lib.ui.filechooser.services.FileChooserModes;
import group.pals.android.lib.ui.filechooser.services.FileProviderService;
import group.pals.android.lib.ui.filechooser.services.GoogleDriveFileProvider;
import group.pals.android.lib.ui.filechooser.services.OneDriveFileProvider;
import group.pals.android.lib.ui.filechooser.services.SafFileProvider;
import group.pals.android.lib.ui.filechooser.utils.ui.DialogUtils;

/** Connection to the file provider service. */
class ProviderServiceConnection implements ServiceConnection {
    final FileChooserActivity activity;

    ProviderServiceConnection(FileChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // Get the file provider from the binder and hand it its client
        try {
            // The binder must be a FileProviderService.LocalBinder; any throwable here, including
            // a failed cast, is logged and leaves fileProvider as it was.
            activity.fileProvider = ((FileProviderService.LocalBinder) service)
                    .getService();
            // Each backend receives its client as the activity field holds it at connect time,
            // possibly null; a provider of any other class receives none.
            if (activity.fileProvider instanceof DropboxFileProvider)
                ((DropboxFileProvider) activity.fileProvider)
                        .setDropboxApi(activity.dropboxApi);
            else if (activity.fileProvider instanceof GoogleDriveFileProvider)
                ((GoogleDriveFileProvider) activity.fileProvider)
                        .setDriveClient(activity.driveClient);
            else if (activity.fileProvider instanceof OneDriveFileProvider)
                ((OneDriveFileProvider) activity.fileProvider)
                        .setOneDriveHelper(activity.oneDriveHelper);
            else if (activity.fileProvider instanceof SafFileProvider)
                ((SafFileProvider) activity.fileProvider)
                        .setSafHelper(activity.safHelper);
        } catch (Throwable t) {
            Log.e(FileChooserActivity.TAG, "mServiceConnection.onServiceConnected() -> " + t);
        }
        // The && binds before ||, so the hint shows for single-select DirectoriesOnly, or for
        // DirectoriesAndViewFiles regardless of multi-selection. Example: multi-selection with
        // DirectoriesOnly shows nothing, but with DirectoriesAndViewFiles it shows the hint.
        if (activity.fileProvider != null &&
                (!activity.isMultiSelection && FileChooserModes.SelectionMode.DirectoriesOnly.equals(activity.fileProvider.getSelectionMode())
                || FileChooserModes.SelectionMode.DirectoriesAndViewFiles.equals(activity.fileProvider.getSelectionMode())))
            DialogUtils.showToast(activity, ResourceIds.afc_hint_hold_to_select_file, Toast.LENGTH_LONG);
        // Called even when the provider could not be obtained above.
        activity.setupProvider();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Other code checks for null; the search listeners, for example, then skip their work.
        activity.fileProvider = null;
    }
}
