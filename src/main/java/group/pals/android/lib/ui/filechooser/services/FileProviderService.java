package group.pals.android.lib.ui.filechooser.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.util.FileEntryComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A file provider as a bound service: the chooser binds the provider of its location (local,
 * SD card, Dropbox, Drive, OneDrive) and lists folders through it. The cloud file manager creates
 * providers directly. Subclasses list one folder and find one path.
 */
public abstract class FileProviderService extends Service implements FileChooserModes {

    /** Hands the bound provider to the chooser. */
    public class LocalBinder extends Binder {
        public FileProviderService getService() {
            return FileProviderService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    SelectionMode selectionMode = SelectionMode.FilesOnly;
    Pattern filterPattern;
    Pattern searchPattern;
    /** The most entries one listing returns. */
    int flags = 1024;
    boolean displayHiddenFiles;
    SortType sortType = SortType.SortByName;
    SortOrder sortOrder = SortOrder.Ascending;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public SelectionMode getSelectionMode() {
        return selectionMode;
    }

    @Override
    public void setSelectionMode(SelectionMode selectionMode) {
        this.selectionMode = selectionMode;
    }

    @Override
    public void setFilterPattern(String filterPattern) {
        this.filterPattern = filterPattern == null || filterPattern.length() == 0 ? null
                : Pattern.compile(filterPattern);
    }

    @Override
    public void setSearchPattern(Pattern searchPattern) {
        this.searchPattern = searchPattern;
    }

    @Override
    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public void setDisplayHiddenFiles(boolean display) {
        displayHiddenFiles = display;
    }

    @Override
    public void setSortType(SortType sortType) {
        this.sortType = sortType;
    }

    @Override
    public void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public boolean accept(ChooserFile file) {
        if (file == null)
            return false;
        String name = file.getName();
        if (!displayHiddenFiles && name.startsWith("."))
            return false;
        if (searchPattern != null && !searchPattern.matcher(name).find())
            return false;
        // Folders are shown in every mode so the user can walk into them; only files are filtered.
        if (file.isDirectory())
            return true;
        if (selectionMode == SelectionMode.DirectoriesOnly)
            return false;
        return filterPattern == null || filterPattern.matcher(name).matches();
    }

    @Override
    public List<ChooserFile> listFiles(ChooserFile parent, boolean[] hasMoreFiles) {
        List<ChooserFile> children;
        try {
            children = listChildren(parent);
        } catch (Exception e) {
            return null;
        }
        if (children == null)
            return null;
        List<ChooserFile> result = new ArrayList<>();
        for (ChooserFile f : children) {
            if (!accept(f))
                continue;
            if (result.size() >= flags) {
                if (hasMoreFiles != null && hasMoreFiles.length > 0)
                    hasMoreFiles[0] = true;
                break;
            }
            result.add(f);
        }
        Collections.sort(result, new FileEntryComparator(sortType, sortOrder));
        return result;
    }
}
