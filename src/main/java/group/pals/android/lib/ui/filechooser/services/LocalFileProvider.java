/*
 * Lists device storage, starting at the external storage directory, by wrapping java.io.File
 * entries in LocalFile. listChildren goes by the parent's absolute path, so any ChooserFile with a
 * local path can be listed.
 */
package group.pals.android.lib.ui.filechooser.services;

import android.os.Environment;

import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.remote.LocalFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Lists this device's storage. */
public class LocalFileProvider extends FileProviderService {

    @Override
    public ChooserFile getRoot() {
        return new LocalFile(Environment.getExternalStorageDirectory());
    }

    @Override
    public ChooserFile getFile(String path) {
        return new LocalFile(path);
    }

    @Override
    public List<ChooserFile> listChildren(ChooserFile parent) {
        File[] files = new File(parent.getAbsolutePath()).listFiles();
        // File.listFiles gives null when the path is not a directory or cannot be read; that null
        // is passed on, and FileProviderService.listFiles then returns null too.
        if (files == null)
            return null;
        List<ChooserFile> result = new ArrayList<>(files.length);
        for (File f : files)
            result.add(new LocalFile(f));
        return result;
    }
}
