/*
 * Handles results of a pending file operation. Each result passed to a(w) is wrapped in a
 * OneDriveFile tied to the activity's OneDrive helper and added to that same helper.
 */
package group.pals.android.lib.ui.filechooser;

import c.f.a.b.c_2;
import group.pals.android.lib.ui.filechooser.remote.OneDriveFile;
import c.f.a.c.b_2;
import c.f.a.d.w;

class RemoteFileCallback implements c_2<w> {
    final FileChooserActivity.PendingFileOperation owner;
    final FileChooserActivity activity;

    RemoteFileCallback(FileChooserActivity.PendingFileOperation owner, FileChooserActivity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void a(w result) {
        // The same helper instance is passed into the new file and then records it.
        OneDriveFile entry = new OneDriveFile(
                result, activity.oneDriveHelper);
        activity.oneDriveHelper.addFile(entry);
    }

    @Override
    public void a(b_2 ex) {
    }
}
