/*
 * Shows the library's bookmarks as one list that can be sorted A-Z or by firstSeen or lastSeen
 * time, and lets the user open, edit, select or randomly pick entries. refreshList drives
 * buildList, which reads the bookmarks from the database. In A-Z order it installs a
 * SectionedListAdapter with an alphabet index; for the time sorts it installs a flat
 * ComplexListAdapter whose titles carry a timestamp. The sort method and direction live in
 * LibrarySettings arrays at slot sortingMethodCount, which updateSortLabel, showSortDialog,
 * buildList and both comparators all read. Selection state is kept in pendingAction and
 * selectedBookmarks, which onItemToggled and onSelectionChanged update.
 */
package com.quabevel.mobilesheetspro.actions;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.adapter.ComplexListAdapter;
import com.quabevel.mobilesheetspro.adapter.SectionedListAdapter;
import com.quabevel.mobilesheetspro.adapter.SectionedListBuilder;
import com.quabevel.mobilesheetspro.adapter.SelectableListAdapter;
import com.quabevel.mobilesheetspro.adapter.SongEntry;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.MenuResources;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.ActionBarItem;
import com.quabevel.mobilesheetspro.core.ActionMenu;
import com.quabevel.mobilesheetspro.core.MainActivity;
import com.quabevel.mobilesheetspro.database.ListEntry;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.Sortable;
import com.quabevel.mobilesheetspro.dialogs.BookmarkDialog;
import com.quabevel.mobilesheetspro.dialogs.SortGroupDialog;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;

public class LibraryBookmarkPage extends BaseSongListFragment implements AlphabetListHandler.AlphabetSelectionListener, SelectableListAdapter.SelectionListener {
    /**
     * Holds whichever adapter buildList last installed: a SectionedListAdapter for A-Z order, or a
     * ComplexListAdapter for the two time orders. The click, selection and alphabet handlers all
     * read it.
     */
    SelectableListAdapter adapter;
    /**
     * Bookmarks not yet offered by pickRandomBookmark. Each pick is removed from it, and
     * refreshList sets it to null so the next pick rebuilds it from the current list.
     */
    ArrayList<ListEntry> randomPool;
    AlphabetListHandler alphabetHandler = null;
    /**
     * Bookmarks behind the currently selected rows. onItemToggled keeps it in step, and
     * onSelectionChanged rebuilds it.
     */
    ArrayList<ListEntry> selectedBookmarks = new ArrayList<>();
    ActionBarItem sortMenuItem = null;
    /**
     * Entry count the random pool was built from. A different count on the next pick forces a
     * rebuild.
     */
    int randomPoolSize = 0;
    /**
     * Number of bookmarks the database returned in the last buildList, which getItemCount also
     * reports.
     */
    int libraryCount = 0;

    @Override
    public boolean hasItems() {
        // Reports items only while in select mode, and in that case it also restores the action
        // title as a side effect of the query.
        if (!this.inSelectMode) {
            return false;
        }
        restoreActionTitle();
        return true;
    }

    @Override
    public int getLayoutResId() {
        return LayoutIds.library_song_layout;
    }

    @Override
    protected void setupAdapter() {
        // A new handler is created on each setupAdapter call. With leftHandAlphabetList set, the
        // index list view is removed and re-added as child 0 of the song list layout, so it sits
        // before the list.
        this.alphabetHandler = new AlphabetListHandler((ListView) this.rootView.findViewById(ViewIds.libraryAlphabetView), null, this, true);
        if (LibrarySettings.leftHandAlphabetList) {
            LinearLayout linearLayout = (LinearLayout) this.rootView.findViewById(ViewIds.songListLayout);
            linearLayout.removeView(this.alphabetHandler.listView);
            linearLayout.addView(this.alphabetHandler.listView, 0);
        }
    }

    @Override
    public boolean filterMenu(ActionMenu actionMenu) {
        actionMenu.inflate(MenuResources.ab_library_bookmarks_menu);
        if (this.mainActivity != null && this.quickImportItem == null) {
            setupQuickImportItem(this.mainActivity.getActionMode());
        }
        // sortMenuItem must be found before updateSortLabel runs, because updateSortLabel
        // dereferences it.
        this.sortMenuItem = actionMenu.findItem(ViewIds.ab_sort);
        updateSortLabel();
        return true;
    }

    protected void updateSortLabel() {
        Resources resources = getResources();
        // A method other than 0, 1 or 2 leaves the label unchanged but still hides the alphabet
        // index.
        int i = LibrarySettings.sortingMethodCount;
        int sortMethod = LibrarySettings.sortingMethods[i];
        switch (LibrarySettings.sortingMethods[i]) {
            // Each known method sets a text label and clears any icon.
            case 0:
                this.sortMenuItem.setLabel(resources.getString(StringResourceIds.sort_az));
                this.sortMenuItem.setIcon((Drawable) null);
                break;
            case 1:
                this.sortMenuItem.setLabel(resources.getString(StringResourceIds.sort_date_created));
                this.sortMenuItem.setIcon((Drawable) null);
                break;
            case 2:
                this.sortMenuItem.setLabel(resources.getString(StringResourceIds.sort_date_modified));
                this.sortMenuItem.setIcon((Drawable) null);
                break;
        }
        // The alphabet index is only shown for A-Z sorting
        this.alphabetHandler.listView.setVisibility(sortMethod == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean filterItem(ActionBarItem actionBarItem) {
        int id = actionBarItem.getId();
        // Only the sort item is handled here; every other id goes to the base class.
        if (id != ViewIds.ab_sort) {
            return super.filterItem(actionBarItem);
        }
        showSortDialog();
        return true;
    }

    protected void showSortDialog() {
        final int i = LibrarySettings.sortingMethodCount;
        new SortGroupDialog(getActivity(), LibrarySettings.sortingMethods[i], LibrarySettings.groupAscending[i], new SortGroupDialog.SortDialogCallback() {
            @Override
            public void onSortSet(int sortMethod, boolean ascending) {
                // Settings and preferences are written only when the method or the direction
                // changed. The keys end in the slot index, so slot 2 writes sorting_method_2 and
                // group_ascending_2.
                if (sortMethod != LibrarySettings.sortingMethods[i] || LibrarySettings.groupAscending[i] != ascending) {
                    LibrarySettings.sortingMethods[i] = sortMethod;
                    LibrarySettings.groupAscending[i] = ascending;
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(LibraryBookmarkPage.this.mainActivity).edit();
                    edit.putInt("sorting_method_" + i, sortMethod);
                    edit.putBoolean("group_ascending_" + i, ascending);
                    AppUtils.applyPreferences(edit);
                    LibraryBookmarkPage.this.updateSortLabel();
                    // The list is rebuilt without keeping the scroll position, since the order has
                    // changed.
                    LibraryBookmarkPage.this.refreshList(false);
                }
            }
        }, ResourceIds.group_tab_sort_options).show();
    }

    @Override
    protected boolean isActionModeEnabled() {
        return false;
    }

    /**
     * Returns the number of bookmarks listed. libraryCount keeps the raw bookmark count for the tab
     * badge.
     */
    protected int buildList() {
        int i = LibrarySettings.sortingMethodCount;
        ArrayList<ListEntry> bookmarks = this.libraryState.database.getLibraryBookmarks();
        // Recorded before any sorting, so it always holds the database's full bookmark count.
        this.libraryCount = bookmarks.size();
        // Bookmarks are first turned into entries in the chosen direction. The time sorts then
        // take these entries and order them again with their own comparator.
        SectionedListBuilder builder = this.libraryState.viewController.buildFileItems(bookmarks, LibrarySettings.groupAscending[i]);
        int sortMethod = LibrarySettings.sortingMethods[i];
        // Methods 1 and 2 return early with a flat list; any other value falls through to the
        // sectioned A-Z layout.
        if (sortMethod == 1) {
            return buildSectionsByDateAdded(builder);
        }
        if (sortMethod == 2) {
            return buildSectionsByDateModified(builder);
        }
        SectionedListAdapter sectionedListAdapter = new SectionedListAdapter(this.mainActivity);
        this.adapter = sectionedListAdapter;
        builder.buildSections(this.mainActivity, sectionedListAdapter, LayoutIds.list_complex, ViewIds.list_complex_title, ViewIds.list_complex_caption, 0, 0, false, LibrarySettings.libraryTextSize, true, false);
        this.listView.setAdapter(this.adapter);
        // Only this path gives the alphabet index its items, which matches updateSortLabel showing
        // the index only for method 0.
        this.alphabetHandler.setItems(this.adapter.items, true, LibrarySettings.groupAscending[i]);
        return builder.items.size();
    }

    protected int buildSectionsByDateAdded(SectionedListBuilder sectionedListBuilder) {
        ArrayList<SongEntry> entries = sectionedListBuilder.items;
        // The entries are taken out of the builder, and its field is set to null.
        sectionedListBuilder.items = null;
        final Date date = new Date();
        // One Date and one formatter are reused for every entry. Each entry with a song gets its
        // firstSeen time formatted in the app locale and prefixed to its title; entries without a
        // song keep their title unchanged.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]  -  ", AppSettings.appLocale);
        Iterator<SongEntry> it = entries.iterator();
        while (it.hasNext()) {
            SongEntry songEntry = it.next();
            Sortable song = songEntry.getSong();
            if (song != null) {
                date.setTime(((ListEntry) song).firstSeen);
                songEntry.title = simpleDateFormat.format(date).concat(songEntry.title);
            }
        }
        Collections.sort(entries, new Comparator<SongEntry>() {
            @Override
            public int compare(SongEntry songEntry, SongEntry otherSongEntry) {
                // Entries without a song sort after those with one. For two times, the result is
                // flipped: with firstSeen 100 and 200 and groupAscending true, i is -1 and the
                // return is -1 * -1 * 1 = 1, so the later time comes first. With groupAscending
                // false, the earlier time comes first.
                Sortable song = songEntry.getSong();
                Sortable otherSong = otherSongEntry.getSong();
                int i = 1;
                if (song == null) {
                    return 1;
                }
                if (otherSong == null) {
                    return -1;
                }
                ListEntry entry = (ListEntry) song;
                ListEntry otherEntry = (ListEntry) otherSong;
                long time = entry.firstSeen;
                long otherTime = otherEntry.firstSeen;
                if (time == otherTime) {
                    // Equal times return 0, so the stable Collections.sort keeps their incoming
                    // order.
                    return 0;
                }
                if (time < otherTime) {
                    i = -1;
                } else if (time <= otherTime) {
                    i = 0;
                }
                // The direction is read from settings on every comparison, not captured when the
                // sort starts.
                return i * (-1) * (LibrarySettings.groupAscending[LibrarySettings.sortingMethodCount] ? 1 : -1);
            }
        });
        // The time layout has no sections, so a plain ComplexListAdapter shows the retitled
        // entries.
        this.adapter = new ComplexListAdapter(this.mainActivity, entries, LibrarySettings.libraryTextSize);
        this.listView.setAdapter(this.adapter);
        return entries.size();
    }

    protected int buildSectionsByDateModified(SectionedListBuilder sectionedListBuilder) {
        // Follows the same steps as buildSectionsByDateAdded, but both the title prefix and the
        // sort key use lastSeen instead of firstSeen.
        ArrayList<SongEntry> entries = sectionedListBuilder.items;
        sectionedListBuilder.items = null;
        final Date date = new Date();
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]  -  ", AppSettings.appLocale);
        Iterator<SongEntry> it = entries.iterator();
        while (it.hasNext()) {
            SongEntry songEntry = it.next();
            Sortable song = songEntry.getSong();
            if (song != null) {
                date.setTime(((ListEntry) song).lastSeen);
                songEntry.title = simpleDateFormat.format(date).concat(songEntry.title);
            }
        }
        Collections.sort(entries, new Comparator<SongEntry>() {
            @Override
            public int compare(SongEntry songEntry, SongEntry otherSongEntry) {
                // Uses the same ordering rule as the firstSeen comparator, applied to lastSeen.
                // Entries without a song go last, and groupAscending true puts the larger time
                // first.
                Sortable song = songEntry.getSong();
                Sortable otherSong = otherSongEntry.getSong();
                int i = 1;
                if (song == null) {
                    return 1;
                }
                if (otherSong == null) {
                    return -1;
                }
                ListEntry entry = (ListEntry) song;
                ListEntry otherEntry = (ListEntry) otherSong;
                long time = entry.lastSeen;
                long otherTime = otherEntry.lastSeen;
                if (time == otherTime) {
                    return 0;
                }
                if (time < otherTime) {
                    i = -1;
                } else if (time <= otherTime) {
                    i = 0;
                }
                return i * (-1) * (LibrarySettings.groupAscending[LibrarySettings.sortingMethodCount] ? 1 : -1);
            }
        });
        this.adapter = new ComplexListAdapter(this.mainActivity, entries, LibrarySettings.libraryTextSize);
        this.listView.setAdapter(this.adapter);
        return entries.size();
    }

    @Override
    SelectableListAdapter getActionMode() {
        // The current list adapter also serves as the selection source.
        return this.adapter;
    }

    @Override
    protected void onListItemClick(int i) {
        Sortable sortable;
        SelectableListAdapter selectableListAdapter = this.adapter;
        // The two adapter types expose their rows differently, so the song is read through
        // getItemAt for the sectioned adapter and getItem otherwise. Rows without a song are
        // ignored.
        if (selectableListAdapter instanceof SectionedListAdapter) {
            sortable = ((SectionedListAdapter) selectableListAdapter).getItemAt(i).getSong();
        } else {
            sortable = ((SongEntry) selectableListAdapter.getItem(i)).getSong();
        }
        if (sortable != null) {
            ListEntry listEntry = (ListEntry) sortable;
            // In select mode, a tap opens the bookmark editor. Otherwise the tap opens the
            // bookmark only when its sourceId is 0 or greater.
            if (this.inSelectMode) {
                restoreActionTitle();
                showBookmarkDialog(listEntry);
            } else if (listEntry.sourceId >= 0) {
                openBookmark(listEntry);
            }
        }
    }

    @Override
    public int refreshList(boolean keepScrollPosition) {
        if (this.actionMenu != null) {
            // Any open action menu is closed before the rows are rebuilt.
            this.mainActivity.getLibraryPanel().closeCab();
        }
        this.randomPool = null;
        this.forceReload = false;
        // The first visible row is captured before buildList installs a new adapter, which resets
        // the ListView's scroll. A value of -1 means no restore is wanted.
        int firstVisiblePosition = keepScrollPosition ? this.listView.getFirstVisiblePosition() : -1;
        // selectedPosition holds the last listed count here. The tab title is updated only when
        // the new count from buildList differs, for example going from 12 to 11.
        int previousCount = this.selectedPosition;
        this.selectedPosition = buildList();
        if (keepScrollPosition && firstVisiblePosition >= 0) {
            this.listView.setSelectionFromTop(firstVisiblePosition, 0);
        }
        if (previousCount != this.selectedPosition) {
            this.controller.libraryTabs.updateTabTitle(this, this.selectedPosition, this.libraryCount);
        }
        return this.selectedPosition;
    }

    @Override
    public void onSelectionChanged() {
        // pendingAction is the selection count shown in the title. Here it is set from
        // the adapter's selected items.
        ArrayList<SongEntry> selectedItems = this.adapter.getSelectedItems();
        this.pendingAction = selectedItems.size();
        this.mainActivity.getLibraryPanel().setTitle(String.valueOf(this.pendingAction));
        // selectedBookmarks is cleared and rebuilt from the adapter's selected items, skipping
        // rows that have no song.
        this.selectedBookmarks.clear();
        Iterator<SongEntry> it = selectedItems.iterator();
        while (it.hasNext()) {
            Sortable song = it.next().song;
            if (song != null) {
                this.selectedBookmarks.add((ListEntry) song);
            }
        }
        ActionBarItem editItem = this.actionMenu.findItem(ViewIds.ab_edit_bookmark);
        if (editItem != null) {
            // Editing is offered only when exactly one bookmark is selected. The menu view is then
            // refreshed to show the change.
            editItem.setEnabled(this.pendingAction == 1);
        }
        this.actionMenu.getMenuView().refresh();
    }

    @Override
    public void onLetterSelected(AlphabetListHandler alphabetListHandler, String letter) {
        // '?' picks a random bookmark
        if (letter.charAt(0) == '?') {
            pickRandomBookmark(this.adapter.items);
            return;
        }
        int i = LibrarySettings.sortingMethodCount;
        // The cast relies on the alphabet index being visible only for method 0, where buildList
        // installs a SectionedListAdapter. A negative position means no section exists for that
        // letter, and the list stays where it is.
        int sectionPosition = ((SectionedListAdapter) this.adapter).getSectionPosition(letter, LibrarySettings.groupAscending[i]);
        if (sectionPosition < 0) {
            return;
        }
        this.listView.setSelectionFromTop(sectionPosition, 0);
    }

    @Override
    public void onSongSelected(AlphabetListHandler alphabetListHandler, SongEntry songEntry) {
        // Scrolls so the chosen entry's row is at the top; the row is found by the entry's
        // position in the sectioned adapter's items.
        this.listView.setSelectionFromTop(((SectionedListAdapter) this.adapter).items.indexOf(songEntry), 0);
    }

    protected void pickRandomBookmark(final ArrayList<SongEntry> entries) {
        ListEntry picked;
        // The pool is rebuilt from every entry with a song when it is missing, empty, or was built
        // from a different entry count. Otherwise earlier picks stay excluded, so repeated picks
        // work through every bookmark before any repeats.
        if (this.randomPool == null || this.randomPoolSize != entries.size() || this.randomPool.size() == 0) {
            this.randomPool = new ArrayList<>();
            Iterator<SongEntry> it = entries.iterator();
            while (it.hasNext()) {
                Sortable sortable = it.next().song;
                if (sortable != null) {
                    this.randomPool.add((ListEntry) sortable);
                }
            }
            this.randomPoolSize = entries.size();
        }
        // A random index is drawn only when there are two or more candidates, and a single
        // remaining one is taken directly. An empty pool here means no entry has a song, and an
        // error toast is shown instead.
        if (this.randomPool.size() > 1) {
            picked = this.randomPool.remove(new Random().nextInt(this.randomPool.size()));
        } else if (this.randomPool.size() == 1) {
            picked = this.randomPool.remove(0);
        } else {
            picked = null;
        }
        final ListEntry listEntry = picked;
        if (listEntry == null) {
            MainActivity mainActivity = this.mainActivity;
            AppUtils.showLongToast(mainActivity, mainActivity.getString(StringResourceIds.random_selection_error));
            return;
        }
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(this.mainActivity);
        Resources resources = this.mainActivity.getResources();
        builder.setMessage(resources.getString(StringResourceIds.open_bookmark_confirm, listEntry.displayText));
        builder.setTitle(resources.getString(StringResourceIds.confirm_selection));
        builder.setPositiveButton(resources.getString(StringResourceIds.okText), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                LibraryBookmarkPage.this.openBookmark(listEntry);
            }
        });
        builder.setNeutralButton(resources.getString(StringResourceIds.tryAgain), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Try again calls this method with the same entries, so the next pick comes from
                // what remains in the pool.
                LibraryBookmarkPage.this.pickRandomBookmark(entries);
            }
        });
        builder.setNegativeButton(resources.getString(StringResourceIds.cancelText), null);
        builder.show();
    }

    protected void openBookmark(ListEntry listEntry) {
        Song song = this.libraryState.database.songsById.get(listEntry.sourceId);
        // Nothing happens when the bookmark's sourceId has no song in songsById.
        if (song != null) {
            MainScreenController mainScreenController = this.controller;
            // The controller's navigation list, filter and index are reset before displaySong
            // receives the song and the bookmark's order value.
            mainScreenController.navigationList = null;
            mainScreenController.currentFilter = null;
            mainScreenController.navigationIndex = -1;
            mainScreenController.displaySong(song, listEntry.order);
        }
    }

    void showBookmarkDialog(ListEntry listEntry) {
        Song song = this.libraryState.database.songsById.get(listEntry.sourceId);
        if (song != null) {
            // Song data is loaded before the check, which reads song.pages. A missing song, or one
            // with no pages, shows a toast instead of the dialog.
            this.libraryState.database.loadSongData(song);
        }
        if (song == null || song.pages.size() == 0) {
            MainActivity mainActivity = this.mainActivity;
            AppUtils.showLongToast(mainActivity, mainActivity.getString(StringResourceIds.song_has_no_pages));
            return;
        }
        new BookmarkDialog(this.mainActivity, song, listEntry, listEntry.order, new BookmarkEditListener(this)).show();
    }

    @Override
    protected void onListItemLongClick(ListView listView, int i) {
        Sortable sortable;
        SelectableListAdapter selectableListAdapter = this.adapter;
        if (selectableListAdapter instanceof SectionedListAdapter) {
            sortable = ((SectionedListAdapter) selectableListAdapter).getItemAt(i).getSong();
        } else {
            sortable = ((SongEntry) selectableListAdapter.getItem(i)).getSong();
        }
        // Long-pressing a row without a song does nothing; otherwise enterCab gets callbacks that
        // hold this page and the pressed row index.
        if (sortable == null) {
            return;
        }
        this.mainActivity.getLibraryPanel().enterCab(new BookmarkMenuCallbacks(this, i));
    }

    @Override
    public void onItemToggled(SongEntry songEntry, int i, boolean selected) {
        if (selected) {
            // pendingAction counts selected rows, one step per toggle. At zero the menu is closed,
            // and the method returns before selectedBookmarks or the edit item are touched.
            this.pendingAction++;
        } else {
            this.pendingAction--;
        }
        this.mainActivity.getLibraryPanel().setTitle(String.valueOf(this.pendingAction));
        if (this.pendingAction == 0) {
            this.mainActivity.getLibraryPanel().closeCab();
            return;
        }
        ListEntry listEntry = (ListEntry) songEntry.song;
        if (!selected) {
            this.selectedBookmarks.remove(listEntry);
        } else {
            this.selectedBookmarks.add(listEntry);
        }
        ActionBarItem editItem = this.actionMenu.findItem(ViewIds.ab_edit_bookmark);
        if (editItem != null) {
            editItem.setEnabled(this.pendingAction == 1);
        }
        this.actionMenu.getMenuView().refresh();
    }

    @Override
    public int getSongIndex(Song song) {
        return -1;
    }

    @Override
    public Song getSongAt(int i) {
        return null;
    }

    @Override
    public int getItemCount() {
        // Reports the raw bookmark count from the last buildList, not the number of rows shown.
        return this.libraryCount;
    }
}
