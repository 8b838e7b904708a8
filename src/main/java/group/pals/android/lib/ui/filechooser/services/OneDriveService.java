/*
 * Wraps the OneDrive client set by setClient and keeps a map of the OneDriveFile entries it has
 * built, keyed by each entry's absolute path. The root entry is fetched on first use and cached.
 * Listing, child lookup and folder creation each add the entries they build to the map, and
 * deleteItem removes the id it deleted. setClient must come before any call that uses the client.
 */
package group.pals.android.lib.ui.filechooser.services;

import c.f.a.c.b_2;
import c.f.a.d.r;
import c.f.a.d.w;
import cloud.onedrive.api.item.OneDriveItem;

import group.pals.android.lib.ui.filechooser.remote.OneDriveFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in OneDrive client of the chooser and the cloud file manager, with the entries seen
 * so far by id.
 */
public class OneDriveService {

    r client;
    OneDriveFile rootFile;
    /**
     * Filled by addFile under getAbsolutePath; a later entry with the same key replaces the
     * earlier one.
     */
    final Map<String, OneDriveFile> files = new HashMap<>();

    public void setClient(r client) {
        this.client = client;
    }

    public r getClient() {
        return client;
    }

    public OneDriveFile getRootEntry() {
        // Fetched once by the "root" id; later calls return the cached entry, which setRootFile
        // can replace.
        if (rootFile == null)
            rootFile = new OneDriveFile(client.d().b("root").a().get(), this);
        return rootFile;
    }

    public String getRootId() {
        return getRootEntry().getItemId();
    }

    public String getRootPath() {
        return getRootId();
    }

    public OneDriveFile getRootFile() {
        return rootFile;
    }

    public void setRootFile(OneDriveFile rootFile) {
        this.rootFile = rootFile;
    }

    public OneDriveItem getItem(String id) throws b_2 {
        return client.d().b(id).a().get();
    }

    public void deleteItem(String id) throws b_2 {
        client.d().b(id).a().delete();
        // The map entry is removed only when the delete call returned without throwing.
        files.remove(id);
    }

    /** The children of a folder, each registered by id. */
    public List<OneDriveFile> listChildren(OneDriveFile parent) throws b_2 {
        List<OneDriveFile> result = new ArrayList<>();
        // The parent is addressed by its getAbsolutePath value, and every child is registered in
        // the map before it is added to the result.
        for (w item : client.d().b(parent.getAbsolutePath()).children()) {
            OneDriveFile f = new OneDriveFile(item, this);
            addFile(f);
            result.add(f);
        }
        return result;
    }

    /** The child of a folder at a path below it, or null. */
    public OneDriveFile getChild(OneDriveFile parent, String childPath) {
        try {
            // Any failure, a missing child included, gives null instead of an exception, and
            // nothing is registered.
            OneDriveFile f = new OneDriveFile(client.d().b(parent.getAbsolutePath()).a(childPath).a().get(), this);
            addFile(f);
            return f;
        } catch (Exception e) {
            return null;
        }
    }

    public OneDriveFile createFolder(String parentId, String name) throws b_2 {
        OneDriveFile f = new OneDriveFile(client.d().b(parentId).createFolder(name), this);
        addFile(f);
        return f;
    }

    public void addFile(OneDriveFile file) {
        // Keyed by the entry's absolute path, the same key that deleteItem removes by id.
        files.put(file.getAbsolutePath(), file);
    }
}
