/*
 * Wraps either a Drive file record or one of two virtual folder nodes ("Shared with me",
 * "Starred") as a ChooserFile, so the chooser can list, walk upward, delete and create folders. A
 * node built from an id is lightweight until attachService fetches its metadata, while one built
 * from a fetched File is loaded at once. The loaded flag gates most behaviour: unloaded nodes fall
 * back to an empty parent, a length of zero, and the saved name or raw id. Parent lookups fill
 * parentFile and parentPath lazily and cache them. Parcel and stream forms carry the id, parent
 * path, shared and starred flags and display name, and rebuilt nodes come back unloaded.
 */
package group.pals.android.lib.ui.filechooser.remote;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import group.pals.android.lib.ui.filechooser.services.GoogleDriveClient;
import group.pals.android.lib.ui.filechooser.util.TaskRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Adapter class for {@link File}.
 */
public class GoogleDriveFile implements ChooserFile {
    /**
     * Virtual id of all files shared with us
     */
    public static String SHARED_WITH_ME_ID = "Shared with me";
    /**
     * Virtual id of all starred files
     */
    public static String STARRED_ID = "Starred";

    /**
     * Starts as the id passed in (possibly the alias "root" or a virtual id) and is replaced by
     * the fetched record's id on load; equality, hashing and list queries all use it.
     */
    String absolutePath = "";
    /**
     * Held weakly so this node does not keep the client alive; service.get() returns null once the
     * client has been collected.
     */
    WeakReference<GoogleDriveClient> service;
    File driveFile;
    boolean directory = false;
    /**
     * Set by the File constructor, by a successful attachService fetch, or by attachService for a
     * virtual node.
     */
    boolean loaded = false;
    /**
     * An explicit parent id; when non-empty it wins over every other source in getParent.
     */
    String parentPath = "";
    GoogleDriveFile parentFile;
    String name;
    boolean root = false;
    boolean deleted = false;

    /**
     * Name restored from a parcel or stream, shown by getName while the node is unloaded.
     */
    String savedName;
    boolean virtualSharedWithMe = false; // is *Shared with me* node
    boolean virtualStarred = false; // is *Starred* node
    /**
     * Set only through markSharedWithMe; used when a record has no parents, to give it the virtual
     * "Shared with me" node as its parent.
     */
    boolean sharedWithMe = false;
    boolean starred = false;

    /**
     * Appends an extension matching mimeType when the name's last dot suffix, lowercased, does not
     * already match. For example, "scan" with application/pdf becomes "scan.pdf", while
     * "Photo.JPEG" with image/jpeg stays as it is because ".jpeg" is accepted. Other MIME types
     * leave the name unchanged.
     */
    protected void appendMimeExtension(String mimeType) {
        if (name == null) return;

        String ext = "";
        int posDot = name.lastIndexOf(".");
        if (posDot >= 0) {
            ext = name.substring(posDot).toLowerCase();
        }
        if ((mimeType.equals("application/pdf")) && (!ext.equals(".pdf"))) {
            name = name.concat(".pdf");

        } else if ((mimeType.equals("image/jpeg")) && (!ext.equals(".jpg")) &&
                (!ext.equals(".jpeg"))) {
            name = name.concat(".jpg");

        } else if ((mimeType.equals("image/png")) && (!ext.equals(".png"))) {
            name = name.concat(".png");

        } else if ((mimeType.equals("image/bmp")) && (!ext.equals(".bmp"))) {
            name = name.concat(".bmp");

        } else if ((mimeType.equals("image/gif")) && (!ext.equals(".gif"))) {
            name = name.concat(".gif");
        }
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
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
        // Only a loaded record's canEdit capability can deny writing; unloaded nodes, and records
        // without capabilities, report true.
        if ((loaded) && (driveFile != null) && (driveFile.getCapabilities() != null)) {
            return driveFile.getCapabilities().getCanEdit();
        }

        return true;
    }

    /**
     * Is root?
     * @return Result
     */
    public boolean isRoot() {
        return root;
    }

    @Override
    public boolean delete() {
        // Virtual nodes and unloaded nodes have no record to delete.
        if (!loaded || virtualSharedWithMe || virtualStarred) return false;

        try {
            // Deletes by the record's id; any exception leaves deleted false and returns false.
            service.get().getDrive().files().delete(driveFile.getId()).execute();
            // From here on exists() reports false for this instance.
            deleted = true;
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Is shared with me?
     * @return Result
     */
    public boolean isSharedWithMe() {
        return sharedWithMe;
    }

    @Override
    public boolean equals(Object obj) {
        // Two nodes are equal when their ids match, whatever their loaded state, which keeps this
        // consistent with hashCode.
        if (obj == null) return false;
        if (obj instanceof GoogleDriveFile) {
            GoogleDriveFile file = (GoogleDriveFile)obj;
            return absolutePath.equals(file.absolutePath);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return absolutePath.hashCode();
    }

    @Override
    public boolean exists() {
        // A virtual node counts as existing once attached, even though it has no driveFile.
        return !deleted && loaded && (virtualSharedWithMe || virtualStarred || (driveFile != null));
    }

    /**
     * Is a virtual *Shared with me* node?
     * @return Result
     */
    public boolean isVirtualSharedWithMe() {
        return virtualSharedWithMe;
    }

    /**
     * Is starred?
     * @return Result
     */
    public boolean isStarred() {
        return starred;
    }

    @Override
    public String getAbsolutePath() {
        return absolutePath;
    }

    @Override
    public String getName() {
        // Before loading there is no fetched name, so a name saved from a parcel or stream is
        // preferred over the raw id; an unattached "Starred" node with no saved name reports
        // "Starred".
        if (!loaded || virtualSharedWithMe || virtualStarred) {
            return savedName != null ? savedName : absolutePath;
        }

        if (name != null) {
            return name;
        }

        return driveFile.getName();
    }

    @Override
    public String getParent() {
        // Sources are checked in this order: explicit parentPath, cached parentFile, an empty
        // string for root, virtual or unloaded nodes, and finally the record's parents.
        if (parentPath != null && parentPath.length() > 0) {
            return parentPath;
        }

        if (parentFile != null) {
            return parentFile.getAbsolutePath();
        }

        if (root || virtualSharedWithMe || virtualStarred) {
            return "";
        }

        if (!loaded) {
            return "";
        }

        if ((driveFile.getParents() == null) || (driveFile.getParents().size() == 0)) {
            // A record with no parents is given a virtual parent node according to its flags; that
            // node is cached, so later calls return at the parentPath check.
            if (sharedWithMe) {
                parentFile = new GoogleDriveFile(SHARED_WITH_ME_ID);
                parentPath = SHARED_WITH_ME_ID;

                return parentPath;

            } else if (starred) {
                parentFile = new GoogleDriveFile(STARRED_ID);
                parentPath = STARRED_ID;

                return parentPath;
            }

            return "";

        } else {
            // Only the first parent id is used.
            return driveFile.getParents().get(0);
        }
    }

    /**
     * Is a virtual *Starred* node?
     * @return Result
     */
    public boolean isVirtualStarred() {
        return virtualStarred;
    }

    @Override
    public boolean isDirectory() throws SecurityException {
        return directory;
    }

    @Override
    public boolean isFile() throws SecurityException {
        return !directory;
    }

    /**
     * Indicate node is *Shared with me*
     */
    public void markSharedWithMe() {
        sharedWithMe = true;
    }

    /**
     * Indicate node is *Starred*
     */
    public void markStarred() {
        starred = true;
    }

    @Override
    public long lastModified() throws SecurityException {
        if (loaded && (driveFile != null)) {
            DateTime dateTime = driveFile.getModifiedTime();
            if (dateTime != null)
                return dateTime.getValue();
        }

        return 0;
    }

    @Override
    public long length() throws SecurityException {
        if (loaded && (driveFile != null)) {
            Long s = driveFile.getSize();
            return s == null ? 0 : s.longValue();

        } else {
            return 0;
        }
    }

    @Override
    public boolean mkdir() {
        // The node itself describes the folder to create: a folder named getName() is created
        // under getParent(). Success does not change this node's own state.
        if (!loaded) return false;

        File f = new File();
        f.setName(getName());
        f.setMimeType("application/vnd.google-apps.folder");
        ArrayList<String> arr = new ArrayList<>();
        arr.add(getParent());
        f.setParents(arr);

        try {
            service.get().getDrive().files().create(f).execute();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Build list query string.
     * @return List query string
     */
    public String buildListQuery() {
        // Drive list query strings; for an id "abc" this gives "'abc' in parents and
        // trashed=false".
        if (virtualSharedWithMe) {
            return "sharedWithMe and trashed=false";

        } else if (virtualStarred) {
            return "starred and trashed=false";

        } else
            return "'" + absolutePath + "' in parents and trashed=false";
    }

    @Override
    public ChooserFile clone() {
        GoogleDriveFile item;

        // A loaded clone reuses driveFile (or, for a virtual node, its loaded state) and the
        // client without a request. An unloaded clone needs attachService again. The parent is
        // shared, not cloned.
        if (loaded && driveFile != null) {
            item = new GoogleDriveFile(driveFile, service.get());
        } else {
            item = new GoogleDriveFile(absolutePath);
            item.service = service;
            item.loaded = loaded;
        }

        item.parentFile = parentFile;
        item.parentPath = parentPath;
        return item;
    }

    /**
     * Associate parent.
     * @param f Parent
     */
    public void setParentFile(GoogleDriveFile f) {
        // A null parent maps parentPath to the alias "root".
        parentFile = f;
        parentPath = parentFile == null ? "root" : parentFile.getAbsolutePath();
    }

    /**
     * Associate with a service, so it may call remote API.
     * <br>
     * Call this method after {@link #GoogleDriveFile(String)}.
     *
     * @param client Remote API client
     * @throws GoogleAuthIOException If auth issue
     */
    public void attachService(GoogleDriveClient client) throws GoogleAuthIOException {
        // The client is rebound even when the node is already loaded, and no request is made in
        // that case.
        service = new WeakReference<>(client);
        if (loaded) return;

        try {
            // Virtual nodes need no request; they become loaded directories with no record.
            if (virtualStarred || virtualSharedWithMe) {
                loaded = true;
                directory = true;
                root = false;
                driveFile = null;
                return;
            }

            // Fetches only the fields the other methods read.
            driveFile = client.getDrive().files().get(absolutePath)
                    .setFields("capabilities/canEdit,createdTime,id,mimeType,modifiedTime,name,parents,shared,size,starred,trashed")
                    .execute();
            // An empty id or a trashed record leaves the node unloaded with an empty path, so
            // exists() reports false.
            if (driveFile.getId().length() <= 0 || driveFile.getTrashed()) {
                driveFile = null;
                absolutePath = "";
                loaded = false;
                return;
            }

            loaded = true;
            // The "root" alias must be checked before absolutePath is overwritten by the real id
            // below, or the alias would be lost.
            if (absolutePath.equals("root")) root = true;
            absolutePath = driveFile.getId();
            String ext = driveFile.getFileExtension();
            String mimeType = driveFile.getMimeType();
            // A node counts as a directory only when it has the folder MIME type and no file
            // extension.
            directory = mimeType.equals("application/vnd.google-apps.folder") &&
                    ((ext == null) || (ext.length() == 0));
            // A node is also treated as root when its id equals the client's root id.
            root |= absolutePath.equals(service.get().getRootId());
            name = driveFile.getName();

            appendMimeExtension(mimeType);

        } catch (GoogleAuthIOException e) {
            // Authentication failures reset the node and propagate to the caller; other exceptions
            // are printed and swallowed, leaving the node unloaded.
            loaded = false;
            driveFile = null;

            throw e;

        } catch (Exception e) {
            e.printStackTrace();
            loaded = false;
            driveFile = null;
        }
    }

    /**
     * Create a {@link GoogleDriveFile} instance and load its attributes from Google Drive.
     *
     * @param pathOrId Full path of file or directory on Google Drive
     * @param client Remote API client
     * @throws GoogleAuthIOException If auth issue
     */
    public GoogleDriveFile(String pathOrId, GoogleDriveClient client) throws GoogleAuthIOException {
        absolutePath = pathOrId;
        // Virtual ids are recognised by exact string match before attachService runs, so
        // attachService can take its no-request path.
        virtualSharedWithMe = absolutePath.equals(SHARED_WITH_ME_ID);
        virtualStarred = !virtualSharedWithMe && absolutePath.equals(STARRED_ID);
        directory = virtualSharedWithMe || virtualStarred;

        attachService(client);
    }

    /**
     * Create a lightweight {@link GoogleDriveFile} instance.
     * <br>
     * Remember to call {@link #attachService(GoogleDriveClient)} otherwise it will be disabled.
     *
     * @param pathOrId Full path of file or directory on Google Drive
     */
    public GoogleDriveFile(String pathOrId) {
        // Leaves service null, so a later attachService is required before any remote call.
        absolutePath = pathOrId;
        loaded = false;
        virtualSharedWithMe = absolutePath.equals(SHARED_WITH_ME_ID);
        virtualStarred = !virtualSharedWithMe && absolutePath.equals(STARRED_ID);
        directory = virtualSharedWithMe || virtualStarred;
    }

    /**
     * Instantiate with a {@link File}.
     * @param file File
     * @param client Remote API client
     */
    public GoogleDriveFile(File file, GoogleDriveClient client) {
        service = new WeakReference<>(client);
        driveFile = file;
        // A null file leaves the node unloaded with an empty path.
        if (driveFile == null) return;

        absolutePath = driveFile.getId();
        String ext = driveFile.getFileExtension();
        virtualSharedWithMe = absolutePath.equals(SHARED_WITH_ME_ID);
        virtualStarred = !virtualSharedWithMe && absolutePath.equals(STARRED_ID);
        name = driveFile.getName();
        if (virtualSharedWithMe || virtualStarred) {
            directory = true;
            root = false;

        } else {
            String mimeType = driveFile.getMimeType();
            directory = mimeType.equals("application/vnd.google-apps.folder") &&
                    ((ext == null) || (ext.length() == 0));
            // The client must be non-null here because the root check reads its root id.
            root = absolutePath.equals("root") || absolutePath.equals(service.get().getRootId());

            appendMimeExtension(mimeType);
        }
        loaded = true;
    }

    @Override
    public ChooserFile getParentFile() {
        // Checked in this order: cached parent, no parent for root or virtual nodes, no parent
        // while unloaded, then a virtual parent for parentless records, then a fetch of the first
        // parent.
        if (parentFile != null) {
            return parentFile;
        }

        if (root || virtualSharedWithMe || virtualStarred) {
            return null;
        }

        if (!loaded) {
            return null;
        }

        if ((driveFile.getParents() == null) || (driveFile.getParents().size() == 0)) {
            if (sharedWithMe) {
                parentFile = new GoogleDriveFile(SHARED_WITH_ME_ID);
                parentPath = SHARED_WITH_ME_ID;

            } else if (starred) {
                parentFile = new GoogleDriveFile(STARRED_ID);
                parentPath = STARRED_ID;

            } else
                return null;

            // no real parent to look up, the virtual node is the parent
            return parentFile;
        }

        // Both branches cache a fetched, non-trashed parent; a null result, a trashed parent or an
        // IOException returns null and caches nothing, so the next call tries again. The
        // main-thread path hands the fetch to TaskRunner.callDelayed with 10000L.
        if (TaskRunner.isMainThread()) {
            // do it in another thread
            File file = TaskRunner.callDelayed(() -> (File)service.get().getDrive().files().get(driveFile.getParents().get(0))
                    .setFields("capabilities/canEdit,createdTime,id,mimeType,modifiedTime,name,parents,shared,size,starred,trashed")
                    .execute(), 10000L);
            if ((file != null) && (!file.getTrashed())) {
                parentFile = new GoogleDriveFile(file, service.get());
                parentPath = parentFile.getAbsolutePath();
                return parentFile;
            }

        } else {
            try {
                GoogleDriveClient client = service.get();
                if (client == null) return null;

                Drive drive = client.getDrive();
                if (drive == null) return null;

                File file = drive.files().get(driveFile.getParents().get(0))
                        .setFields("capabilities/canEdit,createdTime,id,mimeType,modifiedTime,name,parents,shared,size,starred,trashed")
                        .execute();
                if ((file != null) && (!file.getTrashed())) {
                    parentFile = new GoogleDriveFile(file, client);
                    parentPath = parentFile.getAbsolutePath();
                    return parentFile;
                }

            } catch (IOException ignored) {}
        }

        return null;
    }

    private GoogleDriveFile(Parcel in) {
        // Reads values in the same order writeToParcel writes them; the node stays unloaded until
        // attachService is called.
        this(in.readString());

        parentPath = in.readString();
        sharedWithMe = in.readByte() > 0;
        starred = in.readByte() > 0;
        savedName = in.readString();
    }

    @Override
    public boolean isSameFile(ChooserFile file) {
        // Compares ids the same way equals does; nodes of any other ChooserFile type never match.
        if (file instanceof GoogleDriveFile) {
            GoogleDriveFile gf = (GoogleDriveFile)file;
            return absolutePath.equals(gf.absolutePath);
        }

        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor; getName() is stored so the name can be shown
        // before the node is reloaded.
        dest.writeString(getAbsolutePath());
        dest.writeString(parentPath);
        dest.writeByte((byte)(sharedWithMe ? 1 : 0));
        dest.writeByte((byte)(starred ? 1 : 0));
        dest.writeString(getName());
    }

    public static final Parcelable.Creator<GoogleDriveFile> CREATOR = new Parcelable.Creator<GoogleDriveFile>() {
        @Override
        public GoogleDriveFile createFromParcel(Parcel source) {
            return new GoogleDriveFile(source);
        }

        @Override
        public GoogleDriveFile[] newArray(int size) {
            return new GoogleDriveFile[size];
        }
    };

    @Override
    public void writeToStream(DataOutputStream writer) throws IOException {
        // Writes a type tag and the id first. readFromStream starts at the parent path, so the tag
        // and id must be read before it is called.
        writer.writeUTF("GoogleDriveFile");
        writer.writeUTF(getAbsolutePath());
        writer.writeUTF(parentPath);
        writer.writeByte((byte)(sharedWithMe ? 1 : 0));
        writer.writeByte((byte)(starred ? 1 : 0));
        writer.writeUTF(getName());
    }

    /**
     * Fills an existing instance; the name goes into savedName, which getName uses while the node
     * is unloaded.
     */
    public void readFromStream(DataInputStream reader) throws IOException {
        parentPath = reader.readUTF();
        sharedWithMe = reader.readByte() > 0;
        starred = reader.readByte() > 0;
        savedName = reader.readUTF();
    }
}
