/*
 * Implements the setlist library page, which is multi-select and shows an open setlist through an
 * editable numbered adapter. When a row's number is edited, onNumberChanged moves the song in the
 * setlist and saves the change. loadSongList builds the rows, stores the display order in
 * sortedSongs, and sets up setlistAdapter/libraryAdapter, which onGroupChanged, onListItemClick
 * and findPositionFor read later. In those rows, position 0 is a non-song row whose item is null,
 * and songs start at 1. Clicks are mapped back to setlist positions so that either one song or the
 * whole setlist opens. The menu actions cover export, print and loading.
 */
package com.quabevel.mobilesheetspro.actions;

import android.app.Activity;
import android.util.SparseBooleanArray;
import android.view.View;

import com.quabevel.mobilesheetspro.common.MenuResources;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.ActionBarItem;
import com.quabevel.mobilesheetspro.core.ActionMenu;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.adapter.NumberedEditableAdapter;
import com.quabevel.mobilesheetspro.adapter.SectionedListBuilder;
import com.quabevel.mobilesheetspro.dialogs.NotesDialog;
import com.quabevel.mobilesheetspro.dialogs.PositionDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class SetlistLibrary extends LibraryGroupPage implements NumberedEditableAdapter.NumberChangeListener {
    /**
     * Holds the adapter from the most recent loadSongList; it stays null until a setlist has been
     * shown with an activity.
     */
    NumberedEditableAdapter setlistAdapter;

    @Override
    public void showCreatePlaceholderDialog() {
        if (selectedGroup == null) {
            // With no setlist open, the base placeholder dialog is used; with one open, a
            // PositionDialog seeded with the current song count lets the user pick the slot.
            super.showCreatePlaceholderDialog();
        } else {
            // Allow the user to enter a position for the placeholder
            final Setlist selectedSetlist = (Setlist) selectedGroup;
            new PositionDialog(mainActivity, mainActivity.getString(StringResourceIds.create_placeholder_title), selectedSetlist.songs.size(), (songName, position) -> {
                Song songToAdd = new Song();
                songToAdd.title = songName;
                // The placeholder is a new Song with one PdfHandle built from fixed values, and it
                // is locked before copySong stores it.
                songToAdd.addSong(new PdfHandle("", -1, 5, "1-1", 0L, 0L), false);
                songToAdd.locked = true;

                // Save the song in the database
                Song realSong = libraryState.database.copySong(songToAdd);
                // A position at or past the end appends the song through addAttachmentTo; anything
                // smaller is inserted and the whole list is saved. For example, with 4 songs,
                // position 4 appends and position 1 makes it the second song.
                if (position >= selectedSetlist.songs.size()) {
                    // add it to the end of this set list
                    libraryState.database.addAttachmentTo(selectedGroup, realSong);
                } else {
                    // insert the song at the right position
                    selectedSetlist.insertSong(realSong, position);
                    libraryState.database.saveItem((SongList) selectedSetlist);
                }

                controller.clearTabSelection();
            }).show();
        }
    }

    @Override
    protected int getMenuResId() {
        return MenuResources.ab_library_setlist_menu;
    }

    @Override
    protected int getLibrarySortMode() {
        return 0;
    }

    @Override
    protected int getGroupSortMode() {
        return 0;
    }

    @Override
    public String getTitleText() {
        return mainActivity.getString(StringResourceIds.setlist);
    }

    @Override
    public boolean isMultiSelect() {
        return true;
    }

    @Override
    protected void deleteGroup() {
        Setlist deletingSetlist = (Setlist) selectedGroups.get(0);

        // The deleteSetlist2 result chooses the success or failure dialog text.
        if (libraryState.database.deleteSetlist2(deletingSetlist)) {
            AppUtils.showFormattedDialog(mainActivity, StringResourceIds.delete_group_success, deletingSetlist.getTitle(mainActivity), deletingSetlist.name);
        } else {
            AppUtils.showFormattedDialog(mainActivity, StringResourceIds.delete_group_failed, deletingSetlist.getTitle(mainActivity), deletingSetlist.name);
        }

        // Here the tabs are refreshed rather than calling refreshList as the other group pages do.
        controller.refreshSelectedTabs();

        // Unload the setlist if it is currently loaded
        if (libraryState.layoutEngine.getSetlist() == deletingSetlist) {
            libraryState.layoutEngine.releaseNativeMemory();
        }
    }

    @Override
    protected void deleteGroups() {
        GroupDialogs.deleteItems(mainActivity, libraryState.database, selectedGroups,
                (SongDatabase db, SongList item) -> libraryState.database.deleteSetlist2((Setlist) item));

        // The tabs are refreshed right after deleteItems returns.
        controller.refreshSelectedTabs();
    }

    @Override
    protected SongList createGroup(String name) {
        SongDatabase d = libraryState.database;
        // Returns null instead of throwing when the database is not loaded.
        return d != null ? d.createSetlist(name) : null;
    }

    @Override
    protected boolean isNameTaken(String name) {
        return libraryState.database.findItemByColumn(Setlist.setlistTable, name, 0) != null;
    }

    @Override
    protected int loadSongList() {
        // not showing anything
        if (selectedGroup == null) {
            // With no setlist open, the adapter is cleared and 0 is returned.
            if (libraryListView != null)
                libraryListView.setAdapter(null);
            return 0;
        }

        // get the list of items that need to be shown
        int listIndex = 0;
        int sortMode = selectedGroup.sortOrder;

        // Sort orders 3 and 4 hand the whole job to the date-based loaders, so the steps below do
        // not run for them.
        if (sortMode == 3)
            return loadSongsByDateCreated();
        else if (sortMode == 4)
            return loadSongsByDateModified();

        Setlist selectedSetlist = (Setlist) selectedGroup;

        ArrayList<Song> songs = getGroupSongs();

        // random order uses the shuffled songs
        if (selectedSetlist.sortOrder == 2) {
            if (selectedSetlist.shuffledSongs == null)
                selectedSetlist.shuffle();

            songs = selectedSetlist.shuffledSongs;
        }

        ArrayList songObjs;
        if (libraryState.viewController != null) {
            // The builder's items become the adapter's row list, and builder.items is set to null
            // so the builder no longer references them.
            SectionedListBuilder builder = libraryState.viewController.buildSongList(songs, true, selectedSetlist.sortOrder == 1, selectedSetlist.ascending, false);
            songObjs = builder.items;
            builder.items = null;
            // The returned index is the last row of the built list; with no viewController the
            // list is empty and 0 is returned.
            listIndex = songObjs.size() - 1;
        } else {
            songObjs = new ArrayList<>();
            listIndex = 0;
        }

        // Descending order, except sort order 1, is produced by reversing the rows and then moving
        // the header back to the front. For example, [H, A, B, C] reverses to [C, B, A, H] and
        // ends as [H, C, B, A].
        if ((!selectedGroup.ascending && (selectedSetlist.sortOrder != 1)) && songObjs.size() > 1) {
            Collections.reverse(songObjs);
            // Keep the last item of the reversed list at the top
            songObjs.add(0, songObjs.remove(songObjs.size() - 1));
        }

        // set the ordered list
        selectedSetlist.sortedSongs = AppUtils.extractSongItems(songObjs);
        // set the list adapter
        if (mainActivity != null) {
            // This page is passed as the NumberChangeListener. onGroupChanged must run after
            // setlistAdapter is assigned so that edit mode is computed from the new row count.
            setlistAdapter = new NumberedEditableAdapter(mainActivity, songObjs, LibrarySettings.libraryTextSize, SetlistLibrary.this);
            libraryAdapter = setlistAdapter;
            onGroupChanged();
            libraryListView.setAdapter(libraryAdapter);
        } else {
            libraryListView.setAdapter(null);
        }

        // setup the alphabet list if needed
        if (libraryAlphabetScroller != null && libraryAdapter != null) {
            // The scroller is given the rows and the ascending flag, although setupAdapter hides
            // its list view.
            libraryAlphabetScroller.setItems(libraryAdapter.items, false, selectedSetlist.ascending);
        }

        return listIndex;
    }

    @Override
    protected void onGroupChanged() {
        // see if this needs to enable edit mode
        if (setlistAdapter != null) {
            // Edit mode is on only for sort order 0 when the adapter has exactly one row more than
            // the setlist has songs. For example, 5 songs and 6 rows enables it, while a
            // date-sorted or shuffled list does not.
            setlistAdapter.setEditMode(selectedGroup != null && selectedGroup.sortOrder == 0 && setlistAdapter.getCount() == selectedGroup.songs.size() + 1);
        }
    }

    @Override
    protected void onListItemClick(int pos) {
        Object item = getItemAt(pos);
        // A null item with no setlist open does nothing.
        if (item == null && selectedGroup == null)
            return;

        // No group is open, so the item is a group
        if (selectedGroup == null) {
            SongList songList = (SongList) item;
            // With skipOneSongGroups set, a setlist holding exactly one song opens that song
            // directly.
            if (LibrarySettings.skipOneSongGroups && songList.songs.size() == 1) {
                loadSong(songList.songs.get(0));
            } else {
                openGroup(songList);
            }
        } else {
            int inPos = -1;
            int listIndex;
            Setlist selectedSetlist = (Setlist) selectedGroup;

            // Check if we got a song to load
            if (item != null && !LibrarySettings.loadEntireSetlist) {
                Song selectedSong = (Song) item;

                // Used to set first or previous song
                controller.navigationList = getSelectedSongs();
                controller.currentFilter = selectedGroup;
                // If getSelectedSongs returns null, the index comes from findPositionFor;
                // otherwise indexOf gives the first occurrence of the song, even when it appears
                // more than once.
                if (controller.navigationList == null)
                    controller.navigationIndex = findPositionFor(selectedSetlist, item, pos);
                else
                    controller.navigationIndex = controller.navigationList.indexOf(selectedSong);

                // Load the song, at its last viewed page if enabled
                if (LibrarySettings.autoReloadLastPage) {
                    listIndex = selectedSong.currentPage;
                    controller.displaySong(selectedSong, listIndex);
                } else {
                    controller.displaySong(selectedSong, 0);
                }
            }
            // Check if the user clicked the setlist icon
            else if (LibrarySettings.autoReloadLastPage && item == null) {
                // Clicking the null header row with autoReloadLastPage set passes the setlist's
                // stored displayMode and sortMode to displaySetlist.
                controller.displaySetlist(selectedSetlist, selectedSetlist.displayMode, selectedSetlist.sortMode);
            }
            // Load the whole setlist, find the place in the setlist
            else {
                if (selectedGroup.songs.size() > 0) {
                    inPos = findPositionFor(selectedSetlist, item, pos);

                    // A song row opens at its last viewed page only when the row count is not
                    // exactly songs plus one; the header, or that layout, starts at page 0.
                    if (item != null && libraryAdapter.getCount() - 1 != selectedSetlist.songs.size()) {
                        // load the song's last viewed page if enabled
                        int page = LibrarySettings.autoReloadLastPage ? ((Song) item).currentPage : 0;
                        controller.displaySetlist(selectedSetlist, inPos, page);
                    } else {
                        controller.displaySetlist(selectedSetlist, inPos, 0);
                    }
                } else {
                    // nothing to load in an empty setlist
                    AppUtils.showLongToast(mainActivity, mainActivity.getString(StringResourceIds.setlist_empty));
                }
            }
        }
    }

    @Override
    protected void handleGroupAction(int action) {
        // The four MSS actions share one path and differ only in the mode from getExportMode. Only
        // the first selected setlist is exported.
        if (action == ViewIds.ab_export_mss_local || action == ViewIds.ab_export_mss_dropbox
                || action == ViewIds.ab_export_mss_drive || action == ViewIds.ab_export_mss_onedrive) {
            // export this setlist to MSS
            if (selectedGroups.size() > 0) {
                exportSetlist(controller, (Setlist) selectedGroups.get(0), getExportMode(action));
            }
        } else if (action == ViewIds.ab_export_msf_local || action == ViewIds.ab_export_msf_dropbox
                || action == ViewIds.ab_export_msf_drive || action == ViewIds.ab_export_msf_onedrive) {
            // export the selected setlists to MSF
            if (selectedGroups.size() > 0) {
                // MSF export takes every selected setlist, cast to Setlist, in selection order.
                ArrayList<Setlist> setlistsToExport = new ArrayList<Setlist>();

                for (SongList songList : selectedGroups) {
                    setlistsToExport.add((Setlist) songList);
                }

                exportSetlists(controller, setlistsToExport, getExportMode(action));
            }
        } else if (action == ViewIds.ab_export_files_local || action == ViewIds.ab_export_files_dropbox
        || action == ViewIds.ab_export_files_drive || action == ViewIds.ab_export_files_onedrive) {
            // A SparseBooleanArray keyed by song.index drops songs shared between setlists and
            // keeps the order in which they were first seen. For example, setlists [A, B] and [B,
            // C] export A, B, C.
            SparseBooleanArray songHm = new SparseBooleanArray();
            ArrayList<Song> exportSongs = new ArrayList<Song>();
            for (SongList songList : selectedGroups) {
                for (Song song : songList.songs) {
                    if (!songHm.get(song.index, false)) {
                        exportSongs.add(song);
                        songHm.put(song.index, true);
                    }
                }
            }
            // A group is passed only when exactly one setlist is selected; otherwise null is
            // passed.
            exportSongs(selectedGroups.size() == 1 ? selectedGroups.get(0) : null, exportSongs, false, getExportMode(action));
        } else if (action == ViewIds.ab_print) {
            // Printing does not remove duplicates, and the file name comes from the first selected
            // setlist's toString plus ".pdf".
            ArrayList<Song> printSongs = new ArrayList<Song>();
            for (SongList songList : selectedGroups) {
                printSongs.addAll(songList.songs);
            }
            if (printSongs.size() > 0) {
                new PdfExporter(mainActivity, libraryState.database, printSongs, selectedGroups.get(0).toString()+".pdf", libraryState.annotationCache, true);
            }
        } else if (action == ViewIds.ab_load_setlist_last) {
            // Load setlist at last viewed page
            if (selectedGroups.size() > 0) {
                Setlist selectedSetlist = (Setlist) selectedGroups.get(0);
                // Loading at the last viewed place passes displayMode and sortMode in the same way
                // as the header click in onListItemClick.
                controller.displaySetlist(selectedSetlist, selectedSetlist.displayMode, selectedSetlist.sortMode);
            }
        } else if (action == ViewIds.ab_load_setlist_start) {
            // Load setlist from the beginning
            if (selectedGroups.size() > 0) {
                controller.displaySetlist((Setlist) selectedGroups.get(0), 0, 0);
            }
        } else {
            super.handleGroupAction(action);
        }
    }

    @Override
    protected SectionedListBuilder loadSongsForSort(boolean ascending) {
        if (libraryState != null && libraryState.viewController != null && libraryState.database != null)
            return libraryState.viewController.buildSetlistItems(libraryState.database.setlists, ascending);
        // Returns an empty builder instead of failing when the state, view controller or database
        // is missing.
        return new SectionedListBuilder();
    }

    @Override
    public int getItemCount() {
        if (selectedGroup != null)
            return selectedGroup.songs.size();
        else if (libraryState != null && libraryState.database != null)
            return libraryState.database.setlists.size();

        return 0;
    }

    @Override
    public void setupAdapter() {
        super.setupAdapter();

        // After the base setup, the alphabet scroller's list view is hidden, so
        // libraryAlphabetScroller must already exist at this point.
        libraryAlphabetScroller.listView.setVisibility(View.GONE);
    }

    /**
     * Called after a new number has been set for a song.
     * We need to rearrange the song.
     */
    @Override
    public void onNumberChanged(int oldNumber, int newNumber) {
        if (selectedGroup != null && libraryState != null && libraryState.database != null) {
            // keep the new number within the song rows
            if (newNumber > setlistAdapter.getCount() - 2)
                newNumber = setlistAdapter.getCount() - 2;

            Activity activity = getActivity();
            // Manual reordering applies only to sort order 0; any other order shows a message and
            // leaves the list unchanged.
            if (selectedGroup.sortOrder != 0) {
                if (activity != null) {
                    AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.modify_alpha_sort));
                }
                return;
            }

            // find the right setlist position
            if (!selectedGroup.ascending) {
                // In a descending list, displayed numbers are mirrored into stored indexes. With 5
                // songs, displayed 0 becomes stored 4, and this mirroring happens after the clamp.
                oldNumber = selectedGroup.songs.size() - oldNumber - 1;
                newNumber = selectedGroup.songs.size() - newNumber - 1;
            }

            SongList origList = selectedGroup;

            // move the song in the list
            origList.moveSong(oldNumber, newNumber);

            // update the UI
            refreshList(true);

            if (libraryState.layoutEngine != null) {
                // When a layout engine exists, saving is handed to MoveSongTask along with both
                // numbers, the list and the activity.
                libraryState.layoutEngine.execute(new MoveSongTask(this, origList, newNumber, oldNumber, activity), true);
            } else {
                // Rearrange the songs, check for write errors
                if (!libraryState.database.saveItem(origList)) {
                    // If saving fails, the song is moved back from newNumber to oldNumber, an
                    // error is shown, and the list is redrawn.
                    synchronized (this) {
                        // on error, go back to the original order
                        origList.moveSong(newNumber, oldNumber);
                        if (activity != null) {
                            AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.db_update_failed));
                        }
                        // update the UI
                        refreshList(true);
                    }
                }
            }

        }
    }

    @Override
    protected void updateMenuVisibility(ActionMenu actionMenu) {
        // The two load items are used without a null check, so the menu must contain them, while
        // the share and MSS export items may be absent. All four are enabled only when
        // pendingAction is 1.
        ActionBarItem item = actionMenu.findItem(ViewIds.ab_load_setlist_last);
        item.setEnabled(pendingAction == 1);
        item = actionMenu.findItem(ViewIds.ab_load_setlist_start);
        item.setEnabled(pendingAction == 1);
        item = actionMenu.findItem(ViewIds.ab_share_mss);
        if (item != null)
            item.setEnabled(pendingAction == 1);
        item = actionMenu.findItem(ViewIds.ab_export_mss_menu);
        if (item != null)
            item.setEnabled(pendingAction == 1);

        super.updateMenuVisibility(actionMenu);
    }

    @Override
    public void onSongSelectedHandler(SongList songList, int id, Song song) {
        if (id == ViewIds.ab_edit_notes) {
            // Getting notes
            Setlist selectedSetlist = (Setlist) this.selectedGroup;
            // Setlist song notes are loaded from the database only the first time, while
            // songStyles is still null.
            if (selectedSetlist != null && selectedSetlist.songStyles == null) {
                libraryState.database.loadSetlistSongNotes(selectedSetlist);
            }

            new NotesDialog(mainActivity, selectedSetlist, song, libraryState.database).show();
        } else {
            // allow the default
            super.onSongSelectedHandler(songList, id, song);
        }
    }

    /**
     * Get the position in the setlist for the item at the given list position,
     * or -1 without a setlist.
     */
    protected int findPositionFor(Setlist setlist, Object item, int pos) {
        // Without a setlist the method returns -1. Otherwise the count is read from selectedGroup,
        // not from the setlist argument, and an empty group also returns -1.
        if (setlist == null)
            return -1;

        int inPos = -1;
        if (selectedGroup.songs.size() > 0) {
            // Because && binds tighter than ||, the direct mapping is used when the item is null,
            // or when there is exactly one extra row and the list is not shuffled. A song row then
            // maps to pos - 1, and the header maps to 0.
            if (item == null || libraryAdapter.getCount() - 1 == setlist.songs.size() && setlist.sortOrder != 2) {
                inPos = item != null ? pos - 1 : 0;
            } else {
                int songOccurrenceNum = 0;
                // since the item is an adapter item, we need to find which occurrence of the song it is in the
                // actual list of songs in the setlist, given the position
                for (int i = 1; i < pos; i++) {
                    if (getItemAt(i) == item)
                        songOccurrenceNum++;
                }

                inPos = setlist.indexOfOccurrence((Song) item, songOccurrenceNum);

                // find the right setlist index
                if (!setlist.ascending)
                    inPos = setlist.songs.size() - inPos - 1;
            }
        }

        return inPos;
    }

    public static void exportSetlist(MainScreenController controller, Setlist oldSetlist, int mode) {
        // The setlist's toString is sanitised to build the .mss file name, which is passed to the
        // controller along with the mode.
        String fileName = FileUtils.sanitizeFileName(oldSetlist.toString()) + ".mss";
        controller.delegateSetlistImport(fileName, oldSetlist, mode);
    }

    public static void exportSetlists(MainScreenController controller, ArrayList<Setlist> setlists, int mode) {
        String fileName;
        if (setlists.size() == 1) {
            fileName = FileUtils.sanitizeFileName(setlists.get(0).toString()) + ".msf";
        } else {
            // Several setlists share one .msf file named with a prefix and the current date,
            // formatted as MM_dd_yyyy in the app's locale.
            fileName = "ms_files-" + new SimpleDateFormat("MM_dd_yyyy", AppSettings.appLocale).format(new Date()) + ".msf";
        }

        // The setlists are copied into a new list, so later changes to the caller's list do not
        // alter what is handed over.
        final ArrayList<Setlist> setlistArr = new ArrayList<Setlist>(setlists);
        controller.delegateSetlistListImport(fileName, setlistArr, mode);
    }
}
