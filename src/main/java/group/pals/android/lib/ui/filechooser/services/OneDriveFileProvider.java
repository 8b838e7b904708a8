/*
 * Lists OneDrive through the OneDriveService that setOneDriveHelper must provide first, with item
 * ids as paths. getFile returns the fetched item when there is one, or else an unsaved entry split
 * from a "folder id/name" path. Listing and folder creation are passed to the service.
 */
package group.pals.android.lib.ui.filechooser.services;

import cloud.onedrive.api.item.OneDriveItem;

import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.remote.OneDriveFile;

import java.util.ArrayList;
import java.util.List;

/** Lists a OneDrive account through its service. */
public class OneDriveFileProvider extends FileProviderService {

    OneDriveService service;

    public void setOneDriveHelper(OneDriveService service) {
        this.service = service;
    }

    @Override
    public ChooserFile getRoot() {
        return service.getRootEntry();
    }

    @Override
    public ChooserFile getFile(String id) {
        OneDriveItem item = null;
        try {
            // Any failure leaves item null, and the code falls through to build an unsaved entry.
            item = service.getItem(id);
        } catch (Exception ignored) {
        }
        if (item != null)
            return new OneDriveFile(item, service);
        // None yet, such as a new save name: "folder id/name" gives the name and the folder.
        int slash = id.lastIndexOf('/');
        // Example: "abc/Song.pdf" gives name "Song.pdf" in folder "abc"; "Song.pdf" has slash -1,
        // so the whole string is the name and the folder is empty; "/x" has slash 0 and also gets
        // an empty folder.
        return new OneDriveFile(id.substring(slash + 1), slash > 0 ? id.substring(0, slash) : "", service);
    }

    @Override
    public List<ChooserFile> listChildren(ChooserFile parent) throws Exception {
        // Copied into a list of the ChooserFile element type; the cast requires the parent to be a
        // OneDriveFile.
        return new ArrayList<>(service.listChildren((OneDriveFile) parent));
    }

    public boolean createFolder(String parentId, String name) {
        try {
            service.createFolder(parentId, name);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
