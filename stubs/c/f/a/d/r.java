/* Stand-in for the OneDrive SDK's client requests (a cloud service that can't be had), on a local
   folder: d() is the drive, b(id) an item ("root" or a path from the folder), a(name) its child,
   a() its request, getContent() its content, a(descriptor) an upload session. */
package c.f.a.d;

import cloud.onedrive.api.item.OneDriveItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class r {
    final File root;

    r(File root) {
        this.root = root;
    }

    public Drive d() {
        return new Drive();
    }

    String id(File file) {
        String path = root.toURI().relativize(file.toURI()).getPath();
        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path.isEmpty() ? "root" : path;
    }

    File file(String id) {
        return id == null || id.isEmpty() || id.equals("root") || id.equals("/") ? root : new File(root, id);
    }

    w item(File file) {
        if (!file.exists())
            return null;
        w item = new w();
        item.id = id(file);
        item.name = file.equals(root) ? "root" : file.getName();
        item.lastModifiedDateTime = Calendar.getInstance();
        item.lastModifiedDateTime.setTimeInMillis(file.lastModified());
        item.size = file.isDirectory() ? 0L : file.length();
        if (file.isDirectory()) {
            item.folder = new OneDriveItem.Folder();
            String[] names = file.list();
            item.folder.childCount = names != null ? names.length : 0;
        }
        if (!file.equals(root)) {
            item.parentReference = new OneDriveItem.Reference();
            item.parentReference.id = id(file.getParentFile());
        }
        return item;
    }

    public class Drive {
        public Items b(String id) {
            return new Items(file(id));
        }
    }

    public class Items {
        final File file;

        Items(File file) {
            this.file = file;
        }

        /** The child at path. */
        public Items a(String path) {
            return new Items(new File(file, path));
        }

        public Items a() {
            return this;
        }

        /** The item, or null when there is none. */
        public w get() {
            return item(file);
        }

        public Content getContent() {
            return new Content(file);
        }

        public Session a(b_2 descriptor) {
            return new Session(file);
        }

        /** The folder's children. */
        public List<w> children() {
            List<w> items = new ArrayList<>();
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files)
                    items.add(item(f));
            }
            return items;
        }

        /** Makes the folder name in this one. */
        public w createFolder(String name) {
            File folder = new File(file, name);
            if (!folder.isDirectory() && !folder.mkdirs())
                throw new c.f.a.c.b_2("The folder can't be made: " + name, null);
            return item(folder);
        }

        /** Deletes the item with what it holds. */
        public void delete() {
            if (!deleteAll(file))
                throw new c.f.a.c.b_2("The item can't be deleted: " + id(file), null);
        }

        boolean deleteAll(File f) {
            File[] files = f.listFiles();
            if (files != null) {
                for (File child : files)
                    deleteAll(child);
            }
            return f.delete() || !f.exists();
        }
    }

    public class Content {
        final File file;

        Content(File file) {
            this.file = file;
        }

        public Content a() {
            return this;
        }

        public InputStream get() {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new c.f.a.c.b_2("The item can't be read: " + id(file), e);
            }
        }

        /** Writes the content. */
        public w a(byte[] data) {
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(data);
            } catch (IOException e) {
                throw new c.f.a.c.b_2("The item can't be written: " + id(file), e);
            }
            return item(file);
        }
    }

    public class Session {
        final File file;

        Session(File file) {
            this.file = file;
        }

        public Session a() {
            return this;
        }

        /** Starts the upload session. */
        public L d() {
            return new L(r.this, file);
        }
    }
}
