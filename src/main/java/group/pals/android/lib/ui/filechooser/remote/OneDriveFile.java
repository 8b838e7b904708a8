/*
 * Wraps a OneDrive item as a ChooserFile. A node built from an id alone stays unloaded until
 * attachService fetches the item through the service. A node built from an item is loaded at once
 * through loadItem, which copies the name, modification time, folder flag and root flag. An
 * explicit parentId wins over the item's parent reference, and getParentFile fetches the parent
 * item lazily and caches it. Parcel and stream forms carry the id, parent id and name.
 */
package group.pals.android.lib.ui.filechooser.remote;

import android.os.Parcel;
import android.os.Parcelable;

import cloud.onedrive.api.exception.OneDriveException;
import cloud.onedrive.api.item.OneDriveItem;

import group.pals.android.lib.ui.filechooser.services.OneDriveService;
import group.pals.android.lib.ui.filechooser.util.TaskRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Adapter class for {@link OneDriveItem}.
 */
public class OneDriveFile implements ChooserFile {
    /**
     * Item id, or the alias "root" until attachService resolves it; isSameFile compares it.
     */
    String absolutePath = "";
    WeakReference<OneDriveService> service;
    OneDriveItem item;
    long lastModifiedTime;
    boolean directory = false;
    boolean loaded = false;
    /**
     * Explicit parent id; getParent and getParentFile prefer it when it is non-empty.
     */
    String parentId = "";
    OneDriveFile parent;
    String itemName = "";
    boolean root = false;
    boolean deleted = false;

    /**
     * Name restored from a parcel or stream, shown while the node is unloaded.
     */
    String savedName;

    public OneDriveFile(String pathOrId) {
        absolutePath = pathOrId;
        loaded = false;
    }

    /**
     * An item that isn't there yet, such as a folder to be made: its name, its folder's id and the
     * service that makes it.
     */
    public OneDriveFile(String name, String parentId, OneDriveService svc) {
        this(name);
        this.parentId = parentId;
        service = new WeakReference<>(svc);
    }

    public OneDriveFile(String pathOrId, OneDriveService svc) {
        absolutePath = pathOrId;
        attachService(svc);
    }

    public OneDriveFile(OneDriveItem item, OneDriveService svc) {
        service = new WeakReference<>(svc);
        absolutePath = item.id;
        loadItem(item);
    }

    private void loadItem(OneDriveItem item) {
        // The service must already be set, because the root check reads its root id.
        root = absolutePath.equals("root") || absolutePath.equals(service.get().getRootId());
        this.item = item;
        itemName = item.name;
        lastModifiedTime = item.lastModifiedDateTime.getTimeInMillis();
        directory = this.item.folder != null;
        loaded = true;
    }

    /**
     * Associate with a service and load the item attributes.
     * @param svc Remote API service
     */
    public void attachService(OneDriveService svc) {
        service = new WeakReference<>(svc);
        // The service is rebound even for a loaded node, but nothing is fetched again.
        if (loaded) return;

        // The "root" alias is resolved from the service's cached root entry when one exists,
        // avoiding a fetch by id.
        if (absolutePath.equals("root") && svc.getRootEntry() != null) {
            absolutePath = svc.getRootId();
            loadItem(svc.getRootEntry().item);
        } else {
            loadItem(service.get().getItem(absolutePath));
        }
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * Did we finish call file attributes API?
     * @return Result
     */
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public boolean canRead() {
        return true;
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    @Override
    public ChooserFile clone() {
        // A loaded clone is rebuilt from the same item and service; an unloaded clone has no
        // service and needs attachService. The parent is shared, not cloned.
        OneDriveFile f;

        if (loaded)
            f = new OneDriveFile(item, service.get());
        else
            f = new OneDriveFile(absolutePath);

        f.parent = parent;
        f.parentId = parentId;

        return f;
    }

    @Override
    public boolean delete() {
        // Only OneDriveException is caught; deleted is set only after the call returns.
        if (!loaded) return false;

        try {
            service.get().deleteItem(absolutePath);

        } catch (OneDriveException e) {
            e.printStackTrace();
            return false;
        }

        deleted = true;

        return true;
    }

    /**
     * Item ID
     * @return Item ID
     */
    /** The service that this file was listed through. */
    public OneDriveService getService() {
        return service.get();
    }

    public String getItemId() {
        return absolutePath;
    }

    @Override
    public boolean exists() {
        // Requires a loaded item that has not been deleted through this instance.
        return !deleted && loaded && (item != null);
    }

    @Override
    public String getAbsolutePath() throws SecurityException {
        return absolutePath;
    }

    @Override
    public String getName() {
        // Before loading, a saved name is preferred over the raw id.
        if (!loaded) {
            return savedName != null ? savedName : absolutePath;
        }

        return itemName;
    }

    @Override
    public String getParent() {
        if (parentId != null && parentId.length() > 0) {
            return parentId;
        }

        if (parent != null) {
            return parent.getAbsolutePath();
        }

        // the root node has no parent
        if (root) {
            return "";
        }

        if (!loaded) {
            return "";
        }

        // A loaded item without a parent reference yields null, not the empty string returned
        // above.
        return item != null && item.parentReference != null ? item.parentReference.id : null;
    }

    @Override
    public ChooserFile getParentFile() {
        if (parent != null) {
            return parent;
        }

        // the root node has no parent
        if (root) {
            return null;
        }

        if (!loaded) {
            return null;
        }

        String parentId;

        // An explicit parentId is used before the item's own parent reference.
        if ((this.parentId != null) && (this.parentId.length() > 0)) {
            parentId = this.parentId;

        } else if (item == null) {
            return null;

        } else if (item.parentReference == null) {
            return null;

        } else {
            parentId = item.parentReference.id;
        }

        if (TaskRunner.isMainThread()) {
            // Exceptions inside the task become null; the fetch goes through
            // TaskRunner.callDelayed with 10000L.
            OneDriveItem i = TaskRunner.callDelayed(() -> {
                try {
                    return service.get().getItem(parentId);
                } catch (Exception e) {
                    return null;
                }
            }, 10000L);
            if (i != null) {
                // Caches the parent and replaces parentId with the fetched item's id, so later
                // calls return at the first check.
                this.parentId = i.id;
                parent = new OneDriveFile(i, service.get());
                return parent;
            }

        } else {
            try {
                OneDriveItem i = service.get().getItem(parentId);
                if (i != null) {
                    this.parentId = i.id;
                    parent = new OneDriveFile(i, service.get());
                    return parent;
                }
            } catch (Exception ignored) {}
        }

        return null;
    }

    @Override
    public boolean isDirectory() throws SecurityException {
        return directory;
    }

    @Override
    public boolean isFile() throws SecurityException {
        return !directory;
    }

    @Override
    public long lastModified() throws SecurityException {
        return lastModifiedTime;
    }

    @Override
    public long length() throws SecurityException {
        if (loaded && (item != null)) {
            Long s = item.size;
            return s == null ? 0 : s.longValue();

        } else {
            return 0;
        }
    }

    @Override
    public boolean mkdir() {
        // Works on an unloaded node as long as a service was given, as with the (name, parentId,
        // service) constructor.
        if (service == null) return false;

        try {
            // The parent's id is passed as the container, along with this node's name.
            service.get().createFolder(getParent(), getName());

        } catch (OneDriveException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public boolean isSameFile(ChooserFile file) {
        if (!(file instanceof OneDriveFile))
            return false;

        OneDriveFile od = (OneDriveFile)file;
        return absolutePath.equals(od.absolutePath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor below.
        dest.writeString(getAbsolutePath());
        dest.writeString(parentId);
        dest.writeString(getName());
    }

    public static final Parcelable.Creator<OneDriveFile> CREATOR = new Parcelable.Creator<OneDriveFile>() {
        @Override
        public OneDriveFile createFromParcel(Parcel source) {
            return new OneDriveFile(source);
        }

        @Override
        public OneDriveFile[] newArray(int size) {
            return new OneDriveFile[size];
        }
    };

    private OneDriveFile(Parcel in) {
        this(in.readString());

        parentId = in.readString();
        savedName = in.readString();
    }

    @Override
    public void writeToStream(DataOutputStream writer) throws IOException {
        // Writes a type tag and the id first; readFromStream starts at the parent id, so those two
        // must already have been read.
        writer.writeUTF("OneDriveFile");
        writer.writeUTF(getAbsolutePath());
        writer.writeUTF(parentId);
        writer.writeUTF(getName());
    }

    public void readFromStream(DataInputStream reader) throws IOException {
        // Fills an existing instance; the name goes into savedName for display while the node is
        // unloaded.
        parentId = reader.readUTF();
        savedName = reader.readUTF();
    }
}
