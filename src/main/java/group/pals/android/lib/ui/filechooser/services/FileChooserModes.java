package group.pals.android.lib.ui.filechooser.services;

import group.pals.android.lib.ui.filechooser.remote.ChooserFile;

import java.util.List;
import java.util.regex.Pattern;

/**
 * The file provider as the chooser, the deleter and the cloud file manager use it: what may be
 * selected, how entries are sorted, and the listing of a folder.
 */
public interface FileChooserModes {

    /** What the chooser lets the user select. */
    enum SelectionMode {
        FilesOnly, DirectoriesOnly, FilesAndDirectories, DirectoriesAndViewFiles
    }

    /** The key that entries are sorted by. */
    enum SortType {
        SortByName, SortBySize, SortByDate
    }

    enum SortOrder {
        Ascending, Descending
    }

    SelectionMode getSelectionMode();

    void setSelectionMode(SelectionMode selectionMode);

    /** A regular expression that file names must match; null lets every file through. */
    void setFilterPattern(String filterPattern);

    void setSearchPattern(Pattern searchPattern);

    void setFlags(int flags);

    void setDisplayHiddenFiles(boolean display);

    void setSortType(SortType sortType);

    void setSortOrder(SortOrder sortOrder);

    /** True when the entry fits the selection mode, the filter, the search and the hidden flag. */
    boolean accept(ChooserFile file);

    ChooserFile getRoot();

    ChooserFile getFile(String path);

    /**
     * The children of a folder that {@link #accept} lets through, sorted; null if unreadable.
     * hasMoreFiles, when given, gets true in its first cell if the listing stopped at the limit.
     */
    List<ChooserFile> listFiles(ChooserFile parent, boolean[] hasMoreFiles);

    /** Every child of a folder, unfiltered; null if it can't be listed. */
    List<ChooserFile> listChildren(ChooserFile parent) throws Exception;
}
