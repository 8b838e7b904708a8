/*
 * Lists folders of a Dropbox account through the DbxClientV2 handed to setDropboxApi, which must
 * be called before any listing, lookup, create or delete. Paths use the chooser's form with "/" as
 * the root, and apiPath turns that root into the API's empty string. A failed lookup comes back as
 * a DropboxFile marked as not existing instead of an exception.
 */
package group.pals.android.lib.ui.filechooser.services;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.remote.dropbox.DropboxFile;

import java.util.ArrayList;
import java.util.List;

/** Lists a Dropbox account through its client. */
public class DropboxFileProvider extends FileProviderService {

    DbxClientV2 client;

    public void setDropboxApi(DbxClientV2 client) {
        this.client = client;
    }

    /** The API names the root "", the chooser "/". */
    static String apiPath(String path) {
        // Null and "/" both map to ""; any other path, such as "/Music", is passed on unchanged.
        return path == null || path.equals("/") ? "" : path;
    }

    @Override
    public ChooserFile getRoot() {
        return new DropboxFile("/");
    }

    @Override
    public ChooserFile getFile(String path) {
        // The root is built locally, so no metadata request is made for it.
        if (apiPath(path).length() == 0)
            return getRoot();
        try {
            return new DropboxFile(client.files().getMetadata(path));
        } catch (Exception e) {
            // Any failure, whether a missing path or a network error, yields an entry at the asked
            // path with exists set to false, so the caller still gets an entry for that path.
            DropboxFile f = new DropboxFile(path);
            f.setExists(false);
            return f;
        }
    }

    @Override
    public List<ChooserFile> listChildren(ChooserFile parent) throws Exception {
        List<ChooserFile> result = new ArrayList<>();
        // The first page comes from listFolder; while getHasMore is true, listFolderContinue
        // fetches the next page by the previous page's cursor, and the entries of every page go
        // into one list before it is returned.
        ListFolderResult page = client.files().listFolder(apiPath(parent.getAbsolutePath()));
        while (true) {
            for (Metadata m : page.getEntries())
                result.add(new DropboxFile(m));
            if (!page.getHasMore())
                return result;
            page = client.files().listFolderContinue(page.getCursor());
        }
    }

    /**
     * Errors are caught, so false tells the caller only that the folder was not created, not why.
     */
    public boolean createFolder(DropboxFile folder) {
        try {
            client.files().createFolderV2(folder.getAbsolutePath());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean deleteFile(DropboxFile file) {
        try {
            client.files().deleteV2(file.getAbsolutePath());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
