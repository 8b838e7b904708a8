/*
 * Represents a Google Drive item, or one of two pseudo folders identified by their title strings,
 * as a chooser entry. An instance is built either from an id, which stays unloaded until
 * loadMetadata fetches the Drive file, or from an already-fetched Drive File, which is loaded at
 * once. The directory, root, loaded and pseudo-folder flags are set in each constructor and in
 * loadMetadata, and the other methods branch on them. Parent lookup prefers a cached parentPath or
 * parentFile, then falls back to a pseudo folder for items with no parents, and otherwise fetches
 * the first parent from Drive. Only the id, parent path and the two "in" flags are parceled, so a
 * restored instance needs loadMetadata again.
 */
package group.pals.android.lib.ui.filechooser.io;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import group.pals.android.lib.ui.filechooser.services.GoogleDriveService;
import group.pals.android.lib.ui.filechooser.utils.ThreadUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GoogleDriveFile implements IFile {
  /**
   * Id of the pseudo folder "Shared with me".
   * It will be translated to query condition, "sharedWithMe"
   */
  public static String sharedWithMeTitle = "Shared with me";
  /**
   * Id of the pseudo folder "Starred".
   * It will be translated to query condition, "starred"
   */
  public static String starredTitle = "Starred";
  
  /**
   * The original Drive file
   */
  File driveFile;
  /**
   * Id = file id
   */
  String fileId = "";

  /**
   * Is this a directory?
   */
  boolean directory = false;

  /**
   * Did we retrieve the server for the file info
   */
  boolean loaded = false;
  
  /**
   * Absolute parent path
   */
  String parentPath = "";
  
  /**
   * Hold the reference to the service object (for communication to the server)
   */
  WeakReference<GoogleDriveService> serviceRef;

  /**
   * Is this "root"?
   */
  boolean root = false;

  /**
   * Is this a deleted file?
   */
  boolean deleted = false;
  
  /**
   * Is this "Shared With Me"?
   */
  boolean sharedWithMe = false;
  
  /**
   * Is this "Starred"?
   */
  boolean starred = false;
  
  /**
   * Is this file "in" Shared With Me ?
   */
  boolean inSharedWithMe = false;
  
  /**
   * Is this file "in" Starred ?
   */
  boolean inStarred = false;
  
  /**
   * Cached parent file.
   */
  GoogleDriveFile parentFile;
  
  /**
   * Builds an unloaded entry from an id alone, with no service reference; the two pseudo-folder
   * titles are marked as directories, and any other id stays a non-directory until loadMetadata
   * runs.
   */
  public GoogleDriveFile(String id) {
    fileId = id;
    loaded = false;
    sharedWithMe = fileId.equals(sharedWithMeTitle);
    starred = !sharedWithMe && fileId.equals(starredTitle);
    directory = sharedWithMe || starred ? true : false;
  }
  
  /**
   * Applies the same id handling as the one-argument constructor, then fetches metadata at once;
   * loaded stays false if the fetch fails for any reason other than the two rethrown exceptions.
   */
  public GoogleDriveFile(String id, GoogleDriveService credential)
      throws UserRecoverableAuthIOException {
    fileId = id;
    sharedWithMe = fileId.equals(sharedWithMeTitle);
    starred = !sharedWithMe && fileId.equals(starredTitle);
    directory = sharedWithMe || starred ? true : false;
    
    loadMetadata(credential);
  }

  /**
   * A null gdFile leaves the entry unloaded with an empty id and default flags.
   */
  public GoogleDriveFile(File gdFile, GoogleDriveService credential) {
    serviceRef = new WeakReference<GoogleDriveService>(credential);
    driveFile = gdFile;
    if (driveFile != null) {
      fileId = driveFile.getId();
      String ext = driveFile.getFileExtension();

      sharedWithMe = fileId.equals(sharedWithMeTitle);
      starred = !sharedWithMe && fileId.equals(starredTitle);
      if (sharedWithMe || starred) {
        directory = true;
        root = false;
      } else {
        // A Drive item counts as a directory only when its MIME type is the folder type and it has
        // no file extension.
        directory = driveFile.getMimeType().equals(
            "application/vnd.google-apps.folder")
            && (ext == null || ext.length() == 0) ? true : false;
        root = fileId.equals("root") || fileId.equals(serviceRef.get().getRootFolderId()) ? true
            : false;
      }
      loaded = true;
    }
  }

  /**
   * Only applicable for pseudo folder "Shared With Me"
   * @return True if this is "Shared With Me" (root).
   */
  public boolean getSharedWithMe() {
    return sharedWithMe;
  }

  /**
   * Only applicable for pseudo folder "Starred" 
   * @return True if this is "Starred" (root)
   */
  public boolean getStarred() {
    return starred;
  }
  
  /**
   * @return True if this is "in" Shared With Me
   */
  public boolean getInSharedWithMe() {
    return inSharedWithMe;
  }
  
  /**
   * @return True if this is "in" Starred
   */
  public boolean getInStarred() {
    return inStarred;
  }
  
  /**
   * Mark this is "in" Shared With Me folder
   * @param value
   */
  public void setInSharedWithMe(boolean value) {
    inSharedWithMe = value;
  }
  
  /**
   * Mark this is "in" Starred folder
   * @param value
   */
  public void setInStarred(boolean value) {
    inStarred = value;
  }
  
  public boolean getRoot() {
    return root;
  }
  
  /**
   * Set the parent file (instead of looking up server for the parent file)
   * @param parent
   */
  public void setParentFile(GoogleDriveFile parent) {
    // A null parent records the literal path "root" rather than an empty string, so getParent then
    // returns "root".
    parentFile = parent; 
    if (parentFile == null)
      parentPath = "root";
    else 
      parentPath = parentFile.getAbsolutePath();
  }
  
  /**
   * Set parent path.
   * @param parent
   */
  public void setParentPath(String parent) {
    parentPath = parent;
  }
  
  public boolean getLoaded() {
    return loaded;
  }
  
  /**
   * Replaces the service reference on every call, but queries Drive only while loaded is false;
   * pseudo folders are marked loaded without any network call.
   */
  public void loadMetadata(GoogleDriveService credential)
      throws UserRecoverableAuthIOException {
    serviceRef = new WeakReference<GoogleDriveService>(credential);
    if (!loaded) {
      try {
        if (starred || sharedWithMe) {
          loaded = true;
          directory = true;
          root = false;
          driveFile = null;
        } else {
          driveFile = credential.getDrive()
              .files().get(fileId).execute();
          // A response with an empty id is treated as not found, and the entry is reset to
          // unloaded with an empty id.
          if (driveFile.getId().length() > 0) {
            loaded = true;
            // "root" is an alias id, so root is recorded before fileId is replaced by the real id
            // Drive returns; that real id is then also compared with the service's root folder id.
            if (fileId.equals("root"))
              root = true;
            fileId = driveFile.getId();
  
            String ext = driveFile.getFileExtension();
            directory = driveFile.getMimeType().equals(
                "application/vnd.google-apps.folder")
                && (ext == null || ext.length() == 0) ? true : false;
            
            root |= fileId.equals(serviceRef.get().getRootFolderId());
          } else {
            driveFile = null;
            fileId = "";
            loaded = false;
          }
        }
      } catch (GooglePlayServicesAvailabilityIOException e) {
         loaded = false;
         driveFile = null;
         throw e;
      } catch (UserRecoverableAuthIOException e) {
        loaded = false;
        driveFile = null;
        throw e;
      } catch (Exception e) {
        e.printStackTrace();   
        loaded = false;
        driveFile = null;
      }
    }
  }

  @Override
  public boolean isDirectory() {
    return directory;
  }

  @Override
  public boolean isFile() {
    return !directory;
  }

  @Override
  public String getName() {
    // Unloaded entries and pseudo folders have no Drive title, so their id is shown instead.
    if (!loaded || sharedWithMe || starred)
      return fileId;
    else
      return driveFile.getTitle();
  }
  
  @Override
  public String getParent() {
    // Precedence: an explicit parentPath wins, then a cached parent; root, pseudo and unloaded
    // entries give ""; a parentless item inside a pseudo folder gets that folder, cached for later
    // calls; otherwise the first parent reference is used, so parents [A, B] give "A".
    String parent = "";
    if (parentPath != null && parentPath.length() > 0)
      parent = parentPath;
    else if (parentFile != null)
      parent = parentFile.getAbsolutePath();
    else if (root || sharedWithMe || starred)
      parent = "";
    else if (!loaded)
      parent = "";
    else if (driveFile.getParents() == null || driveFile.getParents().size() == 0) {
      if (inSharedWithMe) {
        parentFile = new GoogleDriveFile(sharedWithMeTitle);
        parentPath = sharedWithMeTitle;
        parent = parentPath;
      } else if (inStarred) {
        parentFile = new GoogleDriveFile(starredTitle);
        parentPath = starredTitle;
        parent = parentPath;
      } else
        parent = "";
    } else
      parent = driveFile.getParents().get(0).getId();
    return parent;
  }

  @Override
  public IFile getParentFile() {
    // Follows the same precedence as getParent, but returns an entry object, fetching it from
    // Drive when nothing is cached.
    IFile result = null;
    if (parentFile != null)
      result = parentFile;
    else if (root || sharedWithMe || starred)
      result = null;
    else if (!loaded)
      result = null;
    else {
      if (driveFile.getParents() == null || driveFile.getParents().size() == 0) {
        if (inSharedWithMe) {
          parentFile = new GoogleDriveFile(sharedWithMeTitle);
          parentPath = sharedWithMeTitle;
        } else if (inStarred) {
          parentFile = new GoogleDriveFile(starredTitle);
          parentPath = starredTitle;
        } else
          return null;
        // The pseudo folder has no parent reference to look up
        return parentFile;
      }
      
      // On the main thread the fetch goes through GoogleDriveParentLoader with a 10000 ms timeout;
      // a null result returns null and nothing is cached.
      if (ThreadUtils.isMainThread()) {
        File fileInfo = ThreadUtils.runWithTimeout(new GoogleDriveParentLoader(this),
            10000L);
        if (fileInfo == null)
          return null;
        parentFile = new GoogleDriveFile(fileInfo, serviceRef.get());
        parentPath = parentFile.getAbsolutePath();
        result = parentFile;
      } else {
        // Off the main thread the first parent is fetched directly; a collected service, a null
        // Drive client or an IOException each give null.
        try {
          GoogleDriveService service = serviceRef.get();
          if (service == null)
            return null;
          Drive drive = service.getDrive();
          if (drive == null)
            return null;
  
          File parentFileInfo = drive
              .files().get(driveFile.getParents().get(0).getId()).execute();
          parentFile = new GoogleDriveFile(parentFileInfo, service);
          parentPath = parentFile.getAbsolutePath();
          result = parentFile;
        } catch (IOException e) {
          result = null;
        } 
      }
    }
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || ! (o instanceof GoogleDriveFile))
      return false;
    
    GoogleDriveFile odf = (GoogleDriveFile) o;
    // Equality uses only fileId, so a loaded and an unloaded entry with the same id are equal;
    // hashCode matches this.
    return fileId.equals(odf.fileId);
  }

  @Override
  public int hashCode() {
    return fileId.hashCode();
  }
  
  @Override
  public boolean equalsToPath(IFile f) {
    return f instanceof GoogleDriveFile ?
        fileId.equals(((GoogleDriveFile) f).fileId) :
          false;
  }
  
  @Override
  public IFile cloneFile() {
    GoogleDriveFile fCopy;
    // A loaded copy shares the same Drive File object; an unloaded copy is rebuilt from the id.
    // Only the parent fields are copied after that, so the "in" flags and the deleted flag are not
    // carried over.
    if (loaded)
      fCopy = new GoogleDriveFile(driveFile, serviceRef.get());
    else
      fCopy = new GoogleDriveFile(fileId);
    
    fCopy.parentFile = parentFile;
    fCopy.parentPath = parentPath;
    
    return fCopy;
  }
  
  @Override
  public Object clone() {
    return cloneFile();
  }

  @Override
  public String getAbsolutePath() {
    return fileId;
  }
  
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Writes the id, parentPath and the two "in" flags as bytes; the Parcel constructor must read
    // them in this same order.
    dest.writeString(getAbsolutePath());
    dest.writeString(parentPath);
    dest.writeByte((byte) (inSharedWithMe ? 1 : 0));
    dest.writeByte((byte) (inStarred ? 1 : 0));
  }

  public static final Parcelable.Creator<GoogleDriveFile> CREATOR = new Parcelable.Creator<GoogleDriveFile>() {
    public GoogleDriveFile createFromParcel(Parcel source) {
      return new GoogleDriveFile(source);
    }

    public GoogleDriveFile[] newArray(int size) {
      return new GoogleDriveFile[size];
    }
  };

  private GoogleDriveFile(Parcel in) {
    // The id goes through the one-argument constructor, so the restored entry is unloaded and has
    // no service reference until loadMetadata is called.
    this(in.readString());
    parentPath = in.readString();
    inSharedWithMe = in.readByte() > 0 ? true : false; 
    inStarred = in.readByte() > 0 ? true : false; 
  }

  @Override
  public boolean canRead() {
    return true;
  }

  @Override
  public boolean canWrite() {
    // Unloaded entries and pseudo folders report writable; loaded Drive items use Drive's editable
    // flag.
    return !loaded || driveFile == null ? true : driveFile
        .getEditable().booleanValue();
  }

  @Override
  public boolean exists() {
    // A successful delete overrides everything; unloaded entries report false, and pseudo folders
    // exist without a Drive file.
    return deleted ? false : 
      (!loaded ? false : (sharedWithMe || starred || driveFile != null));
  }

  @Override
  public boolean mkdir() {
    // Inserts a new Drive folder titled with this entry's name under the id returned by getParent;
    // returns false when unloaded or when any exception occurs.
    if (!loaded)
      return false;
    
    File nf = new File();
    nf.setTitle(getName());
    nf.setMimeType("application/vnd.google-apps.folder");    
    List<ParentReference> parents = new ArrayList<ParentReference>();
    ParentReference parent_ = new ParentReference();
    parent_.setId(getParent());
    parents.add(parent_);
    nf.setParents(parents);
    try {
      Drive drive = serviceRef.get().getDrive();
      drive.files().insert(nf).execute();
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  @Override
  public boolean delete() {
    // Pseudo folders cannot be deleted. On success only the deleted flag changes, which makes
    // exists() return false.
    if (!loaded || sharedWithMe || starred)
      return false;

    try {
      Drive drive = serviceRef.get().getDrive();
      drive.files().delete(driveFile.getId()).execute();
      deleted = true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  @Override
  public long lastModified() {
    // Returns Drive's modified time in milliseconds, or 0 when it is unknown.
    if (!loaded || driveFile == null)
      return 0;
    else {
      DateTime dt = driveFile.getModifiedDate();
      return dt == null ? 0 : dt.getValue();
    }
  }

  @Override
  public long length() {
    if (!loaded || driveFile == null)
      return 0;
    else {
      Long fsize = driveFile.getFileSize();
      return fsize == null ? 0 : fsize.longValue();
    }
  }
  
  @Override
  public IFile createFile(String path, String parentPath) {
    return null;
  }

  /**
   * Build query string for listing the children of this folder.
   * @return
   */
  public String getListQuery() {
    // Builds a Drive search query for the children; for example, fileId "abc" gives "'abc' in
    // parents and trashed=false".
    if (sharedWithMe)
      return "sharedWithMe and trashed=false";
    else if (starred)
      return "starred and trashed=false";
    else
      return "'" + fileId + "' in parents and trashed=false";
  }

}
