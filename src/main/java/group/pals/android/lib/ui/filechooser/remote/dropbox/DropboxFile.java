/*
 * Wraps Dropbox metadata, or a bare path, as a chooser entry, caching path, name, size and
 * modification time in fields. A path-only instance is always created as a directory with
 * synthesized metadata, while the metadata constructor takes directory status from the metadata
 * subtype and takes size and time only from file metadata. Parent navigation creates new path-only
 * entries by cutting the path at its last slash. Parceling writes path, time, size and the
 * directory flag, and restores them through the path constructor.
 */
package group.pals.android.lib.ui.filechooser.remote.dropbox;

import android.os.Parcel;
import android.os.Parcelable;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

import group.pals.android.lib.ui.filechooser.remote.ChooserFile;

import java.io.DataOutputStream;

import java.io.File;
import java.io.IOException;

/**
 * A chooser entry backed by Dropbox metadata.
 * 
 */
public class DropboxFile implements ChooserFile {

  private Metadata metadata;
  String path;
  boolean directory = false;
  String name = "";
  long modifiedTime = 0;
  long size = 0;
  boolean root = false;
  private boolean exists = true;

  public DropboxFile(Metadata metadata) {
    // Starts from the root defaults of the path constructor, then overwrites them from the real
    // metadata.
    this("");
    this.metadata = metadata;
    name = this.metadata.getName();
    path = this.metadata.getPathDisplay();
    // An empty display path means the Dropbox root, which is normalised to "/".
    if (path.length() == 0) {
      path = "/";
      root = true;
      name = "/";
      directory = true;
    } else {
      root = false;
      directory = metadata instanceof FolderMetadata;
      if (this.metadata instanceof FileMetadata) {
        FileMetadata fm = (FileMetadata) this.metadata;
        modifiedTime = fm.getServerModified().getTime();
        size = fm.getSize();
      }
    }
  }
  
  public DropboxFile(String path) {
    // Both "" and "/" count as root; any other path takes its last segment as the name, so
    // "/a/b.txt" gives "b.txt".
    if (path.length() == 0) {
      path = "/";
      root = true;
    } else if (path.equals("/"))
      root = true;
    this.path = path;
    if (root)
      name = "/";
    else
      name = new File(path).getName();
    metadata = new Metadata(name, path.toLowerCase(), path, null);
    // Always true here; clone and the Parcel constructor restore the real flag afterwards.
    directory = true;
  }

  @Override
  public boolean isDirectory() {
    return directory;
  }

  @Override
  public boolean isFile() {
    return (metadata != null && !directory);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getParent() {
    if (metadata == null)
      return null;
    else if (root)
      return "";
    else {
      // For example, "/a/b" gives "/a", while "/a" has its slash at index 0 and so gives "/".
      int pos = path.lastIndexOf('/');
      return pos < 1 ? "/" : path.substring(0, pos);
    }
  }

  @Override
  public ChooserFile getParentFile() {
    String parentName = getParent();
    // Root yields "", so it has no parent entry.
    return (parentName == null || parentName.length() == 0) ?
        null : new DropboxFile(parentName);
  }

  @Override
  public boolean equals(Object o) {
    // Identity only; isSameFile compares absolute paths as exact, case-sensitive strings.
    return this == o;
  }

  @Override
  public boolean isSameFile(ChooserFile f) {
    return f == null ? false : getAbsolutePath().equals(f.getAbsolutePath());
  }

  @Override
  public ChooserFile clone() {
    // The copy gets synthesized metadata and the default exists flag; only directory, time and
    // size are copied over.
    DropboxFile f = new DropboxFile(getAbsolutePath());
    f.directory = directory;
    f.modifiedTime = modifiedTime;
    f.size = size;
    return f;
  }

  @Override
  public String getAbsolutePath() {
    return metadata == null ? "" : path;    
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(getAbsolutePath());
    dest.writeLong(modifiedTime);
    dest.writeLong(size);
    dest.writeInt(directory ? 1 : 0);
  }

  public static final Parcelable.Creator<DropboxFile> CREATOR = new Parcelable.Creator<DropboxFile>() {
    public DropboxFile createFromParcel(Parcel source) {
      return new DropboxFile(source);
    }

    public DropboxFile[] newArray(int size) {
      return new DropboxFile[size];
    }
  };

  private DropboxFile(Parcel in) {
    // Reads the values in the same order writeToParcel wrote them.
    this(in.readString());

    modifiedTime = in.readLong();
    size = in.readLong();
    directory = in.readInt() != 0;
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
  public boolean exists() {
    return exists;
  }

  @Override
  public boolean mkdir() {
    return false;
  }

  @Override
  public boolean delete() {
    return false;
  }

  @Override
  public long lastModified() {
    return modifiedTime;
  }

  @Override
  public long length() {
    return size;
  }

  public void setExists(boolean te) {
    exists = te;
  }

  @Override
  public void writeToStream(DataOutputStream writer) throws IOException {
    // Only the path is written, not size, time or the directory flag.
    writer.writeUTF(getAbsolutePath());
  }
}
