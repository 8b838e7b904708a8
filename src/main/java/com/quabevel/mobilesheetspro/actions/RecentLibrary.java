/*
 * Shows the recently opened songs and setlists as one library tab, passing the database's recents
 * through the view controller's filter into a ComplexListAdapter that is rebuilt on each refresh.
 * A tap loads a song or displays a setlist, and a long press opens a contextual action bar. While
 * it is open, checks are counted in pendingAction and stored in selectedSongs or selectedSetlists,
 * depending on songMode, and checks of the other kind are refused. handleContextAction turns
 * action bar ids into setlist operations, such as edit, copy, rename, delete, export, print and
 * load, or into list operations on the combined songs of the selected setlists.
 */
package com.quabevel.mobilesheetspro.actions;

import android.util.SparseBooleanArray;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.adapter.ComplexListAdapter;
import com.quabevel.mobilesheetspro.adapter.SectionedListBuilder;
import com.quabevel.mobilesheetspro.adapter.SelectableListAdapter;
import com.quabevel.mobilesheetspro.adapter.SongEntry;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.MenuResources;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.ActionBarItem;
import com.quabevel.mobilesheetspro.core.ActionMenu;
import com.quabevel.mobilesheetspro.database.Collection;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.database.Sortable;
import com.quabevel.mobilesheetspro.dialogs.NameDialog;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.util.ArrayList;

/**
 * The adapter reports selection changes through the SelectionListener callbacks,
 * onSelectionChanged and onItemToggled.
 */
public class RecentLibrary extends BaseSongListFragment implements SelectableListAdapter.SelectionListener {
    /**
     * Checked setlists in the order they were checked; single-item actions always act on element
     * 0, so they need at least one entry.
     */
    ArrayList<Setlist> selectedSetlists = new ArrayList<>();
    /**
     * Chooses whether checked entries are read as Song or as Setlist; onItemToggled rejects a
     * check of the other kind.
     */
    boolean songMode = false;

    /**
     * Replaced on every refreshRecentList and null before the first one, which is why getSongIndex
     * and getSongAt check it.
     */
    ComplexListAdapter recentAdapter;

    /**
     * Left empty because refreshRecentList creates the adapter each time the list is refreshed.
     */
    @Override
    protected void setupAdapter() {
    }

    /**
     * Opens a name dialog filled with the first selected setlist's name; CopySetlistNameListener
     * receives the chosen name together with the source setlist.
     */
    protected void showCopySetlistDialog() {
        SongList setlist = selectedSetlists.get(0);
        String groupName = this.mainActivity.getString(StringResourceIds.setlist);
        NameDialog dialog = new NameDialog(this.mainActivity,
                setlist.toString(), groupName, false, true);
        dialog.setOkListener(new CopySetlistNameListener(this, setlist, groupName));
        dialog.show();
    }

    /**
     * Deletes the first selected setlist and reports success or failure in a dialog. The tabs are
     * refreshed afterwards in both cases.
     */
    protected void deleteSelectedSetlist() {
        Setlist setlists = selectedSetlists.get(0);
        if (super.libraryState.database.deleteSetlist2(setlists)) {
            AppUtils.showFormattedDialog(this.mainActivity, StringResourceIds.delete_group_success, setlists.getTitle(this.mainActivity), setlists.name);
        }
        else {
            AppUtils.showFormattedDialog(this.mainActivity, StringResourceIds.delete_group_failed, setlists.getTitle(this.mainActivity), setlists.name);
        }
        this.controller.refreshSelectedTabs();

        // An identity comparison: native memory is released only when the layout engine holds this
        // same setlist object.
        if (this.libraryState.layoutEngine.getSetlist() == setlists) {
            this.libraryState.layoutEngine.releaseNativeMemory();
        }
    }

    /**
     * Each selected setlist is removed through the callback passed to GroupDialogs.deleteItems,
     * and the tabs are refreshed once after the whole batch.
     */
    protected void deleteSelectedSetlists() {
        GroupDialogs.deleteItems(this.mainActivity, this.libraryState.database, this.selectedSetlists, (db, item) -> {
            return this.libraryState.database.deleteSetlist2((Setlist) item);
        });
        this.controller.refreshSelectedTabs();
    }

    /**
     * Returns the number of entries in the new adapter, or 0 and leaves the current adapter in
     * place when the state, view controller or database is missing.
     */
    protected int refreshRecentList() {
        if (this.libraryState != null && this.libraryState.viewController != null && this.libraryState.database != null) {
            SearchFilterPanel panel = this.libraryState.viewController;
            SectionedListBuilder songList = panel.buildFilteredItems(this.libraryState.database.recents);
            ArrayList<SongEntry> items = songList.items;
            // The builder drops its reference to the list, so the new adapter holds the only one
            // shown here.
            songList.items = null;
            recentAdapter = new ComplexListAdapter(this.mainActivity,items, LibrarySettings.libraryTextSize);
            // Row actions from the adapter go to onSongSelected.
            recentAdapter.setOnItemActionListener(this::onSongSelected);
            this.listView.setAdapter(recentAdapter);
            return items.size();
        }
        else {
            return 0;
        }
    }

    /**
     * Asks for confirmation before clearing the recents list; Cancel closes the dialog without
     * doing anything.
     */
    protected void showClearRecentDialog() {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(this.mainActivity);
        builder.setTitle(this.mainActivity.getString(StringResourceIds.clear_recent_title));
        builder.setMessage(this.mainActivity.getString(StringResourceIds.clear_recent_message));
        builder.setPositiveButton(this.mainActivity.getString(StringResourceIds.okText), (dialog, which) -> {
            // The list is rebuilt only when clearRecents reports success, and false means the
            // scroll position is not kept.
            if (libraryState.database != null && libraryState.database.clearRecents()) {
                refreshList(false);
            }
        });
        builder.setNegativeButton(this.mainActivity.getString(StringResourceIds.cancelText), null);
        builder.show();
    }

    @Override
    public boolean filterMenu(ActionMenu menu) {
        // The quick import item is created only once, the first time the menu is filtered.
        if (this.mainActivity != null && quickImportItem == null) {
            setupQuickImportItem(this.mainActivity.getActionMode());
        }
        menu.inflate(MenuResources.ab_library_recent_menu);
        return true;
    }

    /**
     * Rebuilds the selection from scratch from the adapter's selected items, using pendingAction
     * as the count of checked entries that have an object.
     */
    @Override
    public void onSelectionChanged() {
        this.pendingAction = 0;
        ArrayList<SongEntry> entries = recentAdapter.getSelectedItems();
        if (this.songMode) {
            this.selectedSongs.clear();

            for (SongEntry entry : entries) {
                if (entry.song != null &&
                        entry.checked) {
                    this.selectedSongs.add((Song) entry.song);
                    ++this.pendingAction;
                }
            }

            // configureContextMenu receives the song only when exactly one is checked and null
            // otherwise.
            configureContextMenu(this.actionMenu, this.pendingAction == 1 ? this.selectedSongs.get(0) : null, this.pendingAction);
        } else {
            this.selectedSetlists.clear();

            for (SongEntry entry : entries) {
                if (entry.song != null &&
                        entry.checked) {
                    this.selectedSetlists.add((Setlist) entry.song);
                    ++this.pendingAction;
                }
            }

            // Loading needs exactly one setlist, so both load entries are disabled for zero or
            // several.
            this.actionMenu.findItem(ViewIds.ab_load_setlist_last).setEnabled(this.pendingAction == 1);
            this.actionMenu.findItem(ViewIds.ab_load_setlist_start).setEnabled(this.pendingAction == 1);
            LibraryGroupPage.setGroupMenuState(this.actionMenu, this.pendingAction);
        }

        // The library panel title shows the number of checked entries.
        this.mainActivity.getLibraryPanel().setTitle(String.valueOf(this.pendingAction));
    }

    @Override
    protected void onListItemClick(int position) {
        // Entries with no object are ignored. In select mode a tap opens the matching editor
        // instead of loading.
        Sortable obj = ((SongEntry) this.listView.getAdapter().getItem(position)).getSong();
        if (obj != null) {
            if (obj instanceof Song) {
                Song song = (Song) obj;
                if (this.inSelectMode) {
                    this.restoreActionTitle();
                    openSongEditor(song);
                } else {
                    this.loadSong((Object) song);
                }
            } else {
                Setlist setlist = (Setlist) obj;
                if (this.inSelectMode) {
                    this.restoreActionTitle();
                    GroupDialogs.openGroupEditor(this.mainActivity, setlist.getTypeId(), setlist.id);
                } else if (setlist.songs.size() > 0) {
                    if (LibrarySettings.autoReloadLastPage) {
                        // When autoReloadLastPage is set, the setlist's saved display and sort
                        // modes are restored; otherwise both are 0.
                        this.controller.displaySetlist(setlist, setlist.displayMode, setlist.sortMode);
                    } else {
                        this.controller.displaySetlist(setlist, 0, 0);
                    }
                } else {
                    AppUtils.showLongToast(this.mainActivity, this.mainActivity.getString(StringResourceIds.group_empty));
                }
            }
        }
    }

    /**
     * The nested negative checks work as a dispatch: mss export ids export only the first setlist,
     * msf ids export all selected setlists, file export ids export their songs without duplicates,
     * and any other id is handled in the innermost branch.
     */
    protected void handleContextAction(int id) {
        Setlist impl;
        if (id == ViewIds.ab_edit_group) {
            impl = selectedSetlists.get(0);
            GroupDialogs.openGroupEditor(this.mainActivity, 0, impl.id);
        } else if (id == ViewIds.ab_copy_group) {
            showCopySetlistDialog();
        } else if (id == ViewIds.ab_rename_group) {
            impl = selectedSetlists.get(0);
            GroupDialogs.renameGroup(this.mainActivity, this.libraryState.database, impl, this.mainActivity.getString(StringResourceIds.setlist), () -> {
                refreshList(true);
            });
        } else if (id == ViewIds.ab_delete_group) {
            impl = selectedSetlists.get(0);
            // One selection is deleted through the single-item path and several through the batch
            // path; with zero nothing happens.
            if (super.pendingAction == 1) {
                GroupDialogs.confirmDeleteGroup(this.mainActivity, impl, this.mainActivity.getString(StringResourceIds.setlist), () -> {
                    deleteSelectedSetlist();
                    this.libraryState.viewController.refresh(false);
                }, this.libraryState.database);
            } else if (super.pendingAction > 1) {
                // The copy keeps the list given to the dialog fixed even if the selection changes
                // before the user confirms.
                ArrayList<Setlist> deleteGroups = new ArrayList<>(this.selectedSetlists);
                GroupDialogs.confirmDeleteGroups(this.mainActivity, deleteGroups, () -> {
                    deleteSelectedSetlists();
                    this.libraryState.viewController.refresh(false);
                }, this.libraryState.database);
            }
        } else if (id != ViewIds.ab_export_mss_local
                && id != ViewIds.ab_export_mss_dropbox
                && id != ViewIds.ab_export_mss_drive
                && id != ViewIds.ab_export_mss_onedrive) {
            if (id != ViewIds.ab_export_msf_local
                    && id != ViewIds.ab_export_msf_dropbox
                    && id != ViewIds.ab_export_msf_drive
                    && id != ViewIds.ab_export_msf_onedrive) {
                if (id != ViewIds.ab_export_files_local
                        && id != ViewIds.ab_export_files_dropbox
                        && id != ViewIds.ab_export_files_drive
                        && id != ViewIds.ab_export_files_onedrive) {
                    if (id == ViewIds.ab_print) {
                        // Songs of all selected setlists are joined in selection order, and
                        // duplicates are kept. The PDF is named after the first setlist, and
                        // nothing is printed when the selected setlists contain no songs.
                        ArrayList<Song> setlists = new ArrayList<>();

                        for (SongList set : selectedSetlists) {
                            setlists.addAll(set.songs);
                        }

                        if (setlists.size() > 0) {
                            new PdfExporter(this.mainActivity, this.libraryState.database, setlists, selectedSetlists.get(0).toString() + ".pdf", this.libraryState.annotationCache, true);
                        }
                    } else if (id == ViewIds.ab_load_setlist_last) {
                        impl = selectedSetlists.get(0);
                        this.controller.displaySetlist(impl, impl.displayMode, impl.sortMode);
                    } else if (id == ViewIds.ab_load_setlist_start) {
                        impl = selectedSetlists.get(0);
                        this.controller.displaySetlist(impl, 0, 0);
                    } else {
                        // The combined songs, duplicates included, are the input for the add,
                        // remove and create operations below; an id that matches none of them does
                        // nothing.
                        ArrayList<Song> setlists = new ArrayList<>();

                        for (SongList set : selectedSetlists) {
                            setlists.addAll(set.songs);
                        }

                        if (id == ViewIds.ab_add_songs_to_setlist) {
                            BaseSongListFragment.showSelectListDialog(this.mainActivity, setlists, this.libraryState.database, StringResourceIds.select_setlist_title, this.libraryState.database.setlists);
                        } else if (id == ViewIds.ab_add_songs_to_collection) {
                            BaseSongListFragment.showSelectListDialog(this.mainActivity, setlists, this.libraryState.database, StringResourceIds.select_collection_title, this.libraryState.database.collections);
                        } else if (id == ViewIds.ab_remove_songs_from_setlist) {
                            this.removeSongsFromList(setlists, this.libraryState.database.setlists, 0);
                        } else if (id == ViewIds.ab_remove_songs_from_collection) {
                            this.removeSongsFromList(setlists, this.libraryState.database.collections, 1);
                        } else if (id == ViewIds.ab_create_setlist_from_songs) {
                            this.showCreateNamedListDialog(this.mainActivity.getString(StringResourceIds.setlist), Setlist.setlistTable, 0, setlists);
                        } else if (id == ViewIds.ab_create_collection_from_songs) {
                            this.showCreateNamedListDialog(this.mainActivity.getString(StringResourceIds.collection), Collection.schema, 1, setlists);
                        }
                    }
                } else {
                    // Collect the songs of all selected setlists without duplicates
                    SparseBooleanArray processed = new SparseBooleanArray();
                    ArrayList<Song> setlists = new ArrayList<>();

                    for (SongList set : selectedSetlists) {
                        for (Song song : set.songs) {
                            // Songs are keyed by their index field, so for setlists A with [s1,
                            // s2] and B with [s2, s3] the result is s1, s2, s3.
                            if (!processed.get(song.index, false)) {
                                setlists.add(song);
                                processed.put(song.index, true);
                            }
                        }
                    }

                    // No single source SongList is passed, because the songs can come from several
                    // setlists.
                    this.exportSongs((SongList) null, setlists, false, this.getExportMode(id));
                }
            } else {
                // A copy of the selection is passed so that later changes to selectedSetlists do
                // not affect the export.
                ArrayList<Setlist> setlists = new ArrayList<>(this.selectedSetlists);
                SetlistLibrary.exportSetlists(this.controller, setlists, this.getExportMode(id));
            }
        } else {
            // Only the first selected setlist is exported here, which is why onItemToggled enables
            // the mss entries only for a single selection.
            SetlistLibrary.exportSetlist(this.controller, this.selectedSetlists.get(0), this.getExportMode(id));
        }
    }

    @Override
    public int refreshList(boolean forceRefresh) {
        // Any open contextual action bar is closed first, because rebuilding the adapter clears
        // the checked entries it refers to.
        if (actionMenu != null) {
            this.mainActivity.getLibraryPanel().closeCab();
        }
        if (this.listView == null) {
            return 0;
        }
        else {
            forceReload = false;
            int selected = -1;
            // With forceRefresh the first visible row is remembered and restored, so the list does
            // not jump back to the top.
            if (forceRefresh) {
                selected = this.listView.getFirstVisiblePosition();
            }
            int oldPos = this.selectedPosition;
            // selectedPosition stores the entry count returned by refreshRecentList, not a
            // selected row.
            selectedPosition = refreshRecentList();
            if (forceRefresh && selected >= 0) {
                listView.setSelectionFromTop(selected, 0);
            }

            // The tab title is updated only when the count changes, for example from 5 to 0 after
            // clearing the recents.
            if (oldPos != selectedPosition && controller != null && controller.libraryTabs != null) {
                controller.libraryTabs.updateTabTitle(this, this.selectedPosition, getItemCount());
            }

            return selectedPosition;
        }
    }

    /**
     * The recents adapter handles selection for the action mode.
     */
    @Override
    SelectableListAdapter getActionMode() {
        return recentAdapter;
    }

    @Override
    public int getLayoutResId() {
        return LayoutIds.library_recent_layout;
    }

    /**
     * Counts the unfiltered recents in the database, so it can differ from the number of entries
     * in the filtered adapter.
     */
    @Override
    public int getItemCount() {
        if (this.libraryState != null && this.libraryState.database != null) {
            return this.libraryState.database.recents.size();
        }

        return 0;
    }

    @Override
    public boolean hasItems() {
        // Restores the action title when select mode is on; outside select mode it reports no
        // items.
        if (inSelectMode) {
            restoreActionTitle();
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean filterItem(ActionBarItem item) {
        // Only the clear recent item is handled here; every other item goes to the superclass.
        if (item.getId() == ViewIds.clear_recent_item) {
            this.showClearRecentDialog();
            return true;
        } else {
            return super.filterItem(item);
        }
    }

    @Override
    protected void onListItemLongClick(ListView listView, int position) {
        // A long press on an entry with no object does nothing; otherwise the contextual action
        // bar opens with callbacks for that object and position.
        Sortable obj = ((SongEntry) recentAdapter.getItem(position)).getSong();
        if (obj == null) {
            return;
        }
        this.mainActivity.getLibraryPanel().enterCab(new SongMenuCallbacks(this, obj, position));
    }

    /**
     * Incremental counterpart of onSelectionChanged: pendingAction goes up or down by one for each
     * toggle instead of being recounted.
     */
    @Override
    public void onItemToggled(SongEntry item, int position, boolean checked) {
        if (checked) {
            // Songs and setlists cannot be selected together
            boolean isSong = item.song instanceof Song;
            // A check of the wrong kind is undone and the list redrawn before any counter or list
            // changes, so pendingAction stays as it was.
            if ((!isSong && songMode) || (isSong && !songMode)) {
                AppUtils.showLongToast(this.mainActivity, this.mainActivity.getString(StringResourceIds.cant_select_song_setlist));
                item.checked = false;
                recentAdapter.notifyDataSetChanged();
                return;
            }
        }
        if (checked) {
            ++this.pendingAction;
        } else {
            --this.pendingAction;
        }

        this.mainActivity.getLibraryPanel().setTitle(String.valueOf(this.pendingAction));
        // When the count drops to 0, the contextual action bar is closed and the menus are not
        // updated.
        if (this.pendingAction == 0) {
            this.mainActivity.getLibraryPanel().closeCab();
        } else if (this.songMode) {
            Song song = (Song) item.song;
            if (!checked) {
                this.selectedSongs.remove(song);
                song = null;
            } else {
                this.selectedSongs.add(song);
            }

            this.configureContextMenu(this.actionMenu, this.pendingAction > 1 ? null : song, this.pendingAction);
        } else {
            Setlist setlist = (Setlist) item.song;
            if (!checked) {
                this.selectedSetlists.remove(setlist);
            } else {
                this.selectedSetlists.add(setlist);
            }

            // Loading, sharing and mss export act only on the first setlist, so they are enabled
            // only when exactly one is checked.
            this.actionMenu.findItem(ViewIds.ab_load_setlist_last).setEnabled(this.pendingAction == 1);
            this.actionMenu.findItem(ViewIds.ab_load_setlist_start).setEnabled(this.pendingAction == 1);
            this.actionMenu.findItem(ViewIds.ab_share_mss).setEnabled(this.pendingAction == 1);
            this.actionMenu.findItem(ViewIds.ab_export_mss_menu).setEnabled(this.pendingAction == 1);
            LibraryGroupPage.setGroupMenuState(this.actionMenu, this.pendingAction);
        }
    }

    @Override
    public int getSongIndex(Song song) {
        if (recentAdapter != null) {
            int size = recentAdapter.items.size();

            for (int i = 0; i < size; ++i) {
                if (recentAdapter.items.get(i).song == song) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public Song getSongAt(int i) {
        if (recentAdapter == null) {
            return null;
        }
        else {
            SongEntry entry = recentAdapter.items.get(i);

            if (entry != null && entry.song != null &&
                    entry.song instanceof Song) {
                Song song = (Song) entry.song;
                int size = recentAdapter.items.size();

                int j;
                for (j = i + 1; j < size; ++j) {
                    Sortable other = recentAdapter.items.get(j).song;
                    if (other != null && other != song && other instanceof Song) {
                        return (Song) other;
                    }
                }

                for (j = 0; j < i; ++j) {
                    Sortable other = recentAdapter.items.get(j).song;
                    if (other != null && other != song && other instanceof Song) {
                        return (Song) other;
                    }
                }

                return null;
            } else {
                return null;
            }
        }
    }

    @Override
    protected void loadSong(Object object) {
        if (this.controller != null &&
                super.libraryState != null &&
                super.libraryState.database != null) {
            ArrayList<Song> list = new ArrayList<>();

            for (SongEntry entry : this.recentAdapter.items) {
                if (entry != null &&
                        entry.song != null &&
                        entry.song instanceof Song) {
                    list.add((Song) entry.song);
                }
            }

            this.controller.navigationList = list;
            this.controller.currentFilter = null;
            // For entries [setlist, s1, s2], loading s2 gives the list [s1, s2] and index 1; a
            // non-Song object or a song not in the list gives -1.
            this.controller.navigationIndex = object instanceof Song ? list.indexOf((Song) object) : -1;
        }

        // A null object still resets the navigation state when the controller and database are
        // present, but nothing is loaded.
        if (object != null) {
            super.loadSong(object);
        }
    }
}
