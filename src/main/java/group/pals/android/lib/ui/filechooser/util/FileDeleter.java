package group.pals.android.lib.ui.filechooser.util;

import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.remote.dropbox.DropboxFile;
import group.pals.android.lib.ui.filechooser.services.DropboxFileProvider;
import group.pals.android.lib.ui.filechooser.services.FileChooserModes;

import java.util.List;

/**
 * Delete a file/directory recursively
 */
final class FileDeleter extends Thread {

    final ChooserFile file;
    final FileChooserModes service;

    /**
     * Class constructor
     *
     * @param file    the file to delete
     * @param service the FileChooserModes service
     */
    FileDeleter(ChooserFile file, FileChooserModes service) {
        super();
        this.file = file;
        this.service = service;
    }// FileDeleter()

    /**
     * Delete a file/directory
     *
     * @param path the path to the file to delete
     */
    private void deleteRecursively(ChooserFile path) {
        // Interruption is checked before each entry, so a stopped delete can leave part of the
        // tree behind.
        if (isInterrupted()) {
            return;
        }

        if (path.isFile()) {
            path.delete();// delete file
            return;
        }

        // An entry that is neither a file nor a directory, such as one that no longer exists, is
        // left untouched.
        if (!path.isDirectory()) {
            return;
        }

        try {
            List<ChooserFile> list = service.listFiles(path, null);

            // A null listing deletes the directory without visiting children.
            if (list == null) {
                path.delete();// no children listed, just delete the directory
                return;
            }

            // Children go first, so the directory can be empty when it is deleted.
            for (ChooserFile f : list) {
                if (isInterrupted()) {
                    return;
                }

                if (f.isFile()) {
                    f.delete();// delete each sub file
                } else if (f.isDirectory()) {
                    // recursively process sub directory
                    deleteRecursively(f);
                }
            }

            // finally, delete current directory (should be empty by now)
            path.delete();

        } catch (Throwable t) {

        }
    }// deleteRecursively()

    @Override
    public void run() {
        // The provider's own delete is used only when both the file and the service are of its
        // types. Everything else is walked recursively.
        if (file instanceof DropboxFile && service instanceof DropboxFileProvider) {
            ((DropboxFileProvider) service).deleteFile((DropboxFile) file);
        } else {
            deleteRecursively(file);
        }
    }

}// cls
