package com.quabevel.mobilesheetspro.storage;

import android.content.Context;

import com.quabevel.mobilesheetspro.export.DocumentFileWrapper;
import com.quabevel.mobilesheetspro.settings.StorageSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file of the library's storage, as StorageFile is, reached through a cached document tree:
 * under the SD card root, when the app writes there through its granted tree, the document found
 * (or, with create, made) by walking the tree from the given root; elsewhere the plain File. With
 * create, a missing directory or an empty file is made when the task is built; tryCreate tells
 * whether that file is there, and createNow clears such a probe away again.
 */
public class FileDeleteTask {
    final File file;
    final boolean isDir;
    final DocumentFileWrapper root;
    DocumentFileWrapper document;

    public FileDeleteTask(File file, boolean isDir, boolean create, DocumentFileWrapper root) {
        this.file = file;
        this.isDir = isDir;
        this.root = root;
        String path = file.getAbsolutePath();
        if (root != null && StorageSettings.useSdCardUri && StorageSettings.sdCardRoot != null
                && StorageSettings.sdCardRoot.length() > 0 && path.startsWith(StorageSettings.sdCardRoot)) {
            document = resolve(path.substring(StorageSettings.sdCardRoot.length()), create);
        } else if (create) {
            if (isDir) {
                file.mkdirs();
            } else {
                try {
                    File parent = file.getParentFile();
                    if (parent != null)
                        parent.mkdirs();
                    file.createNewFile();
                } catch (IOException ignored) {
                }
            }
        }
    }

    DocumentFileWrapper resolve(String relativePath, boolean create) {
        DocumentFileWrapper current = root;
        String[] names = relativePath.split("/");
        for (int i = 0; i < names.length && current != null; i++) {
            if (names[i].length() == 0)
                continue;
            DocumentFileWrapper child = current.getChildByName(names[i]);
            if (child == null && create) {
                boolean last = i == names.length - 1;
                child = last && !isDir ? current.createChildWithName("application/octet-stream", names[i])
                        : current.createChild(names[i]);
            }
            current = child;
        }
        return current;
    }

    public boolean isDocumentBased() {
        return document != null;
    }

    public DocumentFileWrapper getDocumentFile() {
        return document;
    }

    public File getFile() {
        return file;
    }

    public File getDirectory() {
        return isDir ? file : file.getParentFile();
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    public boolean tryCreate() {
        return document != null || file.exists();
    }

    public boolean createNow() {
        return delete();
    }

    public boolean delete() {
        return document != null ? document.delete() : file.delete();
    }

    public FileDeleteTask getParentTask() {
        File parent = file.getParentFile();
        return parent == null ? null : new FileDeleteTask(parent, true, false, root);
    }

    public OutputStream openOutputStream(Context context) throws FileNotFoundException {
        if (document != null)
            return context.getContentResolver().openOutputStream(document.getUri(), "wt");
        return new FileOutputStream(file, false);
    }

    public InputStream openInputStream(Context context) throws FileNotFoundException {
        if (document != null)
            return context.getContentResolver().openInputStream(document.getUri());
        return new FileInputStream(file);
    }
}
