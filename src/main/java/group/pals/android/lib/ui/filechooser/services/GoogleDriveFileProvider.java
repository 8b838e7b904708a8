/*
 * Lists Drive folders through the GoogleDriveClient that setDriveClient must provide first.
 * getFile loads an entry by path; when none loads and the path has a slash, it returns an unsaved
 * child named by the last segment, under the folder before it. listChildren runs the query the
 * parent builds, pages through all results and links each child to its parent. createFolder turns
 * API failures into false.
 */
package group.pals.android.lib.ui.filechooser.services;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.remote.GoogleDriveFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Lists a Drive account through its client. */
public class GoogleDriveFileProvider extends FileProviderService {

    /**
     * Drive marks folders by this mime type; it filters listings down to folders and tags new
     * folders.
     */
    static final String FOLDER = "application/vnd.google-apps.folder";
    /**
     * Field mask for each listing request: nextPageToken drives the paging, and the file fields
     * are the ones fetched for every child.
     */
    static final String FIELDS = "nextPageToken, files(id, name, mimeType, parents, size, modifiedTime, starred, trashed, shared)";
    GoogleDriveClient client;

    public void setDriveClient(GoogleDriveClient client) {
        this.client = client;
    }

    @Override
    public ChooserFile getRoot() {
        return getFile("root");
    }

    @Override
    public ChooserFile getFile(String path) {
        GoogleDriveFile file;
        try {
            // Loading through the client can throw; the fallback builds an entry from the path
            // alone, and isLoaded below tells the two cases apart.
            file = new GoogleDriveFile(path, client);
        } catch (Exception e) {
            file = new GoogleDriveFile(path);
        }
        // None yet, such as a new save name: "folder id/name" gives the name and the folder.
        int slash = path.lastIndexOf('/');
        // Example: "abc/Song.pdf" that fails to load gives a child named "Song.pdf" with parent
        // path "abc"; a path with no slash is returned as it was built.
        if (file.isLoaded() || slash < 0)
            return file;
        GoogleDriveFile child = new GoogleDriveFile(path.substring(slash + 1));
        child.setParentPath(path.substring(0, slash));
        return child;
    }

    @Override
    public List<ChooserFile> listChildren(ChooserFile parent) throws Exception {
        // The cast requires the parent to be a GoogleDriveFile.
        String query = ((GoogleDriveFile) parent).buildListQuery();
        if (!client.isIncludeFiles())
            query += " and mimeType='" + FOLDER + "'";
        List<ChooserFile> result = new ArrayList<>();
        String pageToken = null;
        do {
            FileList page = client.getDrive().files().list().setQ(query).setFields(FIELDS)
                    .setPageToken(pageToken).execute();
            for (File f : page.getFiles()) {
                GoogleDriveFile child = new GoogleDriveFile(f, client);
                // Each child is linked to the very parent object that was listed.
                child.setParentFile((GoogleDriveFile) parent);
                result.add(child);
            }
            // The first request is sent with a null token, and a null next token marks the last
            // page.
            pageToken = page.getNextPageToken();
        } while (pageToken != null);
        return result;
    }

    /** Creates a folder named child in the folder with the given id. */
    public boolean createFolder(String parentId, String child) {
        // The new folder gets the given id as its only parent.
        File f = new File().setName(child).setMimeType(FOLDER).setParents(Collections.singletonList(parentId));
        try {
            client.getDrive().files().create(f).execute();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
