/*
 * Wraps a java.io.File so that device storage entries pass through the chooser's ChooserFile
 * interface, and every query and file operation goes to the wrapped File. Identity rests on the
 * File's path, because equals and hashCode both use it, so two wrappers of the same path collapse
 * into one in sets and maps. Only the absolute path leaves the object: it is written as UTF to a
 * stream or as one string to a Parcel, and CREATOR rebuilds a wrapper from that string.
 */
package group.pals.android.lib.ui.filechooser.remote;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * A file or folder of this device's storage, as the chooser lists and returns it.
 */
public class LocalFile implements ChooserFile, Serializable {

    final File file;

    public LocalFile(String path) {
        file = new File(path);
    }

    public LocalFile(File file) {
        this.file = file;
    }

    @Override
    public ChooserFile getParentFile() {
        // File.getParentFile gives null at the filesystem root or for a one-part relative path,
        // and that null is passed on rather than wrapped.
        File parent = file.getParentFile();
        return parent == null ? null : new LocalFile(parent);
    }

    @Override
    public void writeToStream(DataOutputStream writer) throws IOException {
        writer.writeUTF(file.getAbsolutePath());
    }

    @Override
    public boolean isSameFile(ChooserFile other) {
        // Only another LocalFile can match, so an entry of another ChooserFile kind with the same
        // path text never counts as the same file; File.equals compares path strings, not the
        // object on disk.
        return other instanceof LocalFile && file.equals(((LocalFile) other).file);
    }

    @Override
    public boolean equals(Object o) {
        // Any ChooserFile is accepted here but judged by isSameFile, so a non-local entry is never
        // equal.
        return o instanceof ChooserFile && isSameFile((ChooserFile) o);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public boolean canRead() {
        return file.canRead();
    }

    @Override
    public boolean canWrite() {
        return file.canWrite();
    }

    @Override
    public ChooserFile clone() {
        return new LocalFile(file.getAbsolutePath());
    }

    @Override
    public boolean delete() {
        return file.delete();
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public String getParent() {
        return file.getParent();
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public boolean isFile() {
        return file.isFile();
    }

    @Override
    public long lastModified() {
        return file.lastModified();
    }

    @Override
    public long length() {
        return file.length();
    }

    @Override
    public boolean mkdir() {
        return file.mkdir();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel carries just the absolute path, which createFromParcel reads back with
        // readString; the two must write and read the same single string.
        dest.writeString(file.getAbsolutePath());
    }

    public static final Parcelable.Creator<LocalFile> CREATOR = new Parcelable.Creator<LocalFile>() {
        public LocalFile createFromParcel(Parcel source) {
            return new LocalFile(source.readString());
        }

        public LocalFile[] newArray(int size) {
            return new LocalFile[size];
        }
    };
}
